package com.elvinex.d2r;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import com.elvinex.d2r.host.Host;
import java.io.File;
import java.io.IOException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GenerateJobTest {
  static final String SERVICE = GenForegroundService.class.getName();

  /** Game files without a pack: generated and installed in the foreground service, host starts. */
  @Test
  public void generatesInstallsAndStartsTheHost() throws IOException {
    Host h = new Host(true);
    File base = new File(h.downloads, "S2X/D2R Mobile Plus");
    JobInputs.game(base, "ui/a.png|1|x\nui/b.png|2|y\n");
    h.launch();
    h.settle(120_000);
    assertTrue(StartupDecision.contentReady(new File(h.app.getFilesDir(), "dm"), JobInputs.PRODUCT));
    assertTrue(h.calls(), h.calls().matches("(?s).*dm: nativeStart\\([^\\n]*\\) -> 0\\n.*"));
    // The overlay draws the pack's art and the HUD: level, then life and mana, from glyph images.
    String digits = "( vital_\\d\\.png)+", ratio = digits + " vital_slash\\.png" + digits;
    assertTrue(h.text(), h.text().matches("(?s).*贴图：dm_mobile_socket\\.png .* lv_L\\.png lv_V\\.png"
        + "( lv_\\d\\.png)+ lv_pct\\.png" + ratio + ratio + ".*"));
    assertTrue(h.events.toString(), h.events.contains("服务运行：" + SERVICE + "（前台，通知："
        + h.app.getString(R.string.dmAndroidGenServiceTitle) + "）"));
    assertTrue(h.events.toString(), h.events.contains("服务停止：" + SERVICE));
  }

  /**
   * Missing inputs, too little space and a failed step end on the failure page with Share;
   * coming back retries; the second failed run for this build brings the limit page, whose
   * Share sends the zip of logs and whose Retry runs again.
   */
  @Test
  public void failuresShowSharePageThenTheLimit() throws IOException {
    Host h = new Host(true);
    File base = new File(h.downloads, "S2X/D2R Mobile Plus"), files = h.app.getFilesDir();
    JobInputs.game(base, null);
    h.launch();
    h.settle(30_000);
    assertPage(h, R.string.dmAndroidGenFailFiles,
        h.app.getString(R.string.dmAndroidGenNeedFiles, "data/build_manifest.psv"));
    JobInputs.write(new File(base, "data/build_manifest.psv"), "no separators\n");
    Host.space(files, 1L << 30);
    h.comeBack();
    h.settle(30_000);
    assertPage(h, R.string.dmAndroidGenFailSpace, null);
    Host.space(files, files.getUsableSpace());
    String step = h.app.getString(R.string.dmAndroidGenFailInternalNext,
        h.app.getString(R.string.dmAndroidGenStepAssets));
    for (int run = 0; run < 2; run++) {
      h.comeBack();
      h.settle(60_000);
      assertPage(h, R.string.dmAndroidGenFailInternal, step);
    }
    h.comeBack();
    h.settle(30_000);
    assertPage(h, R.string.dmAndroidGenFailed, h.app.getString(R.string.dmAndroidGenLimit, 2));
    h.click(h.app.getString(R.string.dmAndroidGenShare));
    h.settle(10_000);
    Intent send = h.opened.get(h.opened.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    assertEquals("application/zip", send.getType());
    assertEquals("content", send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class).getScheme());
    h.click(h.app.getString(R.string.dmAndroidGenRetry));
    h.settle(60_000);
    assertPage(h, R.string.dmAndroidGenFailInternal, step);
  }

  static void assertPage(Host h, int title, String body) {
    String t = h.text();
    assertTrue(t, t.startsWith(h.app.getString(title) + "\n" + (body == null ? "" : body + "\n")));
    assertTrue(t, t.contains("[" + h.app.getString(R.string.dmAndroidGenShare) + "]"));
  }
}
