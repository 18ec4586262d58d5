package com.elvinex.d2r;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.view.KeyEvent;
import com.elvinex.d2r.host.Host;
import com.elvinex.d2r.server.StandInServer;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommunityJobTest {
  /**
   * While the load page runs (an extraction, then a generation) it shows the manifest that the compiled mirror serves (the
   * stand-in server with TLS on 443); pad A copies its code, the manifest is cached.
   */
  @Test
  public void loadPageShowsTheMirrorsManifestAndCopiesItsCode() throws IOException {
    Path manifest = Files.createTempFile("latest", ".json");
    Files.writeString(manifest, "{\"code\":\"246810\",\"used\":7,\"total\":50}");
    StandInServer server = new StandInServer(Files.createTempDirectory("standin"), manifest, 4096);
    server.start(443, Path.of(System.getProperty("d2r.tlsKeystore")));
    try {
      Host h = new Host(true);
      String in = ZipJobTest.IN;
      ZipJobTest.zip(new File(h.downloads, "S2X.zip"), 2L << 30, in + "ExeFS/main", "main",
          in + "ExeFS/sdk", "sdk", in + "data/0.data", null, in + "data/build.config", "x",
          in + "data/build_manifest.psv", "ui/a.png|1|x\n");
      h.launch();
      assertTrue(h.waitFor("玩家群 246810", 60_000).contains("7/50 人"));
      h.key(KeyEvent.KEYCODE_BUTTON_A);
      h.waitFor("已复制", 10_000);
      assertEquals("246810", h.app.getSystemService(ClipboardManager.class).getPrimaryClip()
          .getItemAt(0).getText().toString());
      assertEquals(Files.readString(manifest),
          Files.readString(new File(h.app.getFilesDir(), "community_manifest.json").toPath()));
      h.settle(120_000); // the extraction and generation end here, not in the next test
    } finally {
      server.stop();
    }
  }
}
