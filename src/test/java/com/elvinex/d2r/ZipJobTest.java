/*
 * Robolectric tests, driven through Host, of the zip extraction as the user sees it. An S2X.zip
 * placed in Downloads is either extracted on the load page or ends on a failure page. Pages are
 * checked by their text, using strings from the app's resources.
 */
package com.elvinex.d2r;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import com.elvinex.d2r.host.Host;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZipJobTest {
  /**
   * Entries sit under this folder in the archive, and extraction writes them under the same path
   * in Downloads.
   */
  static final String IN = "S2X/D2R Mobile Plus/";

  /** S2X.zip with these entries (name, text); "*.data" entries hold `big` zero bytes. */
  static void zip(File zip, long big, String... entries) throws IOException {
    try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
      // The fastest level keeps gigabytes of zeros quick to compress.
      z.setLevel(Deflater.BEST_SPEED);
      byte[] zeros = new byte[1 << 20];
      for (int i = 0; i < entries.length; i += 2) {
        z.putNextEntry(new ZipEntry(entries[i]));
        // A .data entry gets big zero bytes written in 1 MiB blocks, rounded up to whole blocks;
        // its text is ignored, so it may be null.
        if (entries[i].endsWith(".data"))
          for (long n = 0; n < big; n += zeros.length) z.write(zeros);
        else z.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
      }
    }
  }

  /**
   * Extraction on the load page with progress; gamepad B pauses it, coming back keeps the paused
   * page and Resume goes on to the end, though the generator's inputs (extracted first) exist.
   */
  @Test
  public void extractsWithProgressPausesAndResumes() throws IOException {
    Host h = new Host(true);
    // 3 << 30 = 3,221,225,472 bytes, which the page shows as 3.2 GB.
    zip(new File(h.downloads, "S2X.zip"), 3L << 30, IN + "ExeFS/main", "main", IN + "ExeFS/sdk",
        "sdk", IN + "data/build.config", "x", IN + "data/build_manifest.psv", "ui/a.png|1\n",
        IN + "data/00-00000000.data", null);
    h.launch();
    // B is pressed while extraction runs, and waitFor gives the paused page up to 20 s to appear.
    h.key(KeyEvent.KEYCODE_BUTTON_B);
    h.waitFor(h.app.getString(R.string.dmAndroidZipPausedBody), 20_000);
    h.comeBack();
    h.click(h.app.getString(R.string.dmAndroidZipResume));
    h.settle(120_000);
    String pages = String.join("\n", h.pages);
    // The load page draws its title and progress as separate strings, which Host joins with " | ";
    // the path is followed by a full-width colon.
    assertTrue(pages, pages.contains(h.app.getString(R.string.dmAndroidZipTitle) + " | "));
    assertTrue(pages, pages.contains("data/00-00000000.data：") && pages.contains(" / 3.2 GB"));
    File base = new File(h.downloads, IN);
    assertEquals(3L << 30, new File(base, "data/00-00000000.data").length());
    // The plain build.config from the archive ends up as .build.config.
    assertTrue(new File(base, "data/.build.config").isFile());
  }

  /** An unsafe zip, then (replaced) an incomplete one, end on the failure page with the reason. */
  @Test
  public void unsafeOrIncompleteZipEndsOnFailurePage() throws IOException {
    Host h = new Host(true);
    File zip = new File(h.downloads, "S2X.zip");
    // The ../../../x entry is rejected, and the reason names it by its full path inside the
    // archive.
    zip(zip, 0, IN + "ExeFS/main", "main", IN + "../../../x", "x");
    h.launch();
    h.settle(20_000);
    assertTrue(h.text(), h.text().startsWith(h.app.getString(R.string.dmAndroidZipFailTitle) + "\n"
        + h.app.getString(R.string.dmAndroidZipReject, "parent path: " + IN + "../../../x")));
    // After coming back, the replaced zip is checked, and the need-files message lists the three
    // missing inputs in the plan's order.
    zip(zip, 0, IN + "ExeFS/main", "main", IN + "ExeFS/sdk", "sdk");
    h.comeBack();
    h.settle(20_000);
    assertTrue(h.text(), h.text().contains(h.app.getString(R.string.dmAndroidZipNeedFiles,
        "data/.build.config, data/*.data, data/build_manifest.psv")));
  }
}
