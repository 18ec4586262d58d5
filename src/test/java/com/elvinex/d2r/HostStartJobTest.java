package com.elvinex.d2r;

import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import com.elvinex.d2r.host.Host;
import java.io.File;
import java.io.IOException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HostStartJobTest {
  /**
   * An installed pack without game data: nativeStart's -2 shows its error page. With the data
   * there, coming back starts the host: the overlay shows its controls over the game surface,
   * and a touch, a gamepad key and the stick reach the host.
   */
  @Test
  public void hostStartsWithOverlayAndTakesInput() throws IOException {
    Host h = new Host(true);
    JobInputs.pack(new File(h.app.getFilesDir(), "dm"));
    h.launch();
    h.settle(30_000);
    assertTrue(h.text(), h.text().equals(h.app.getString(R.string.dmAndroidMissingData) + "\n"));
    assertTrue(h.calls(), h.calls().matches("(?s).*dm: nativeStart\\([^\\n]*\\) -> -2\\n.*"));

    new File(h.downloads, "S2X/D2R Mobile Plus/data").mkdirs();
    h.comeBack();
    h.settle(30_000);
    assertTrue(h.calls(), h.calls().matches("(?s).*dm: nativeStart\\([^\\n]*\\) -> 0\\n.*"));
    assertTrue(h.text(), h.text().contains(h.app.getString(R.string.dmAndroidMap)));
    h.tap(231, 390);
    h.key(KeyEvent.KEYCODE_BUTTON_A);
    h.stick(0.5f, -0.25f);
    String calls = h.calls();
    assertTrue(calls, calls.contains("dm: nativeTouch(count=1, [0:"));
    assertTrue(calls, calls.matches("(?s).*dm: nativeEvent\\(type=down, [^\\n]*\\) -> attack\\n.*"));
    assertTrue(calls, calls.contains("keycode=96, down=true) -> true"));
    assertTrue(calls, calls.contains("l=0.50,-0.25"));
  }
}
