/*
 * Checks the import path end to end under Robolectric. A pack placed in the game folder's android/
 * subfolder is imported into files/dm, and then nativeStart returns 0.
 */
package com.elvinex.d2r;

import static org.junit.Assert.assertTrue;

import com.elvinex.d2r.host.Host;
import java.io.File;
import java.io.IOException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImportJobTest {
  /** A pack bundle in the game folder's android/: imported into files/dm, then the host starts. */
  @Test
  public void bundleIsImportedThenTheHostStarts() throws IOException {
    Host h = new Host(true);
    File base = new File(h.downloads, "S2X/D2R Mobile Plus");
    JobInputs.pack(new File(base, "android"));
    new File(base, "data").mkdirs();
    h.launch();
    h.settle(60_000);
    File dm = new File(h.app.getFilesDir(), "dm");
    assertTrue(StartupDecision.contentReady(dm, JobInputs.PRODUCT));
    // The import.part staging folder is gone once the import finishes.
    assertTrue(!new File(dm, "import.part").exists());
    assertTrue(h.calls(), h.calls().matches("(?s).*dm: nativeStart\\([^\\n]*\\) -> 0\\n.*"));
  }
}
