package com.elvinex.d2r;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;
import com.elvinex.d2r.host.Host;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileAccessJobTest {
  /**
   * No all-files access: the permission page with its music (the mute button fades it out and
   * pauses it, a second tap plays it again); a tap and gamepad A open the settings screen.
   */
  @Test
  public void permissionPageOpensSettingsAndGoesOnOnceGranted() {
    Host h = new Host(false);
    h.launch();
    h.settle(20_000);
    assertTrue(h.text(), h.text().contains(LoadPageView.ui("dmLoadPermBody")));
    h.tap(276, 36);                               // the mute button
    h.waitFor("音乐：暂停，音量 0.00", 5_000);
    h.tap(276, 36);
    h.waitFor("音乐音量 0.55", 5_000);
    assertEquals("[音乐：播放，音量 0.09, 音乐音量 0.55, 音乐：暂停，音量 0.00, 音乐：播放，音量 0.09, "
        + "音乐音量 0.55]", h.events.toString());
    h.tap(160, 235);
    h.key(KeyEvent.KEYCODE_BUTTON_A);
    assertEquals(2, h.opened.size());
    for (Intent i : h.opened) {
      assertEquals("android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION", i.getAction());
      assertEquals("package:com.elvinex.d2r", i.getDataString());
    }
    // Granted in Settings: back in the app the start goes on (here to the missing game files).
    h.access(true);
    h.comeBack();
    h.settle(20_000);
    assertTrue(h.text(), h.text().contains(h.app.getString(R.string.dmAndroidGenFailFiles)));
  }
}
