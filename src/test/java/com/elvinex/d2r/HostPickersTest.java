/*
 * Tests the document pickers the host opens. Each entry point is called, then HostCalls.answer
 * plays the system picker with a Downloads file or a cancel, and the result is read from the
 * host's call log. Copies land under files/temp. Each answer names the picked document as
 * primary:Download/ followed by its relative path.
 */
package com.elvinex.d2r;

import static com.elvinex.d2r.HostCallsTest.await;
import static com.elvinex.d2r.HostCallsTest.host;
import static com.elvinex.d2r.HostCallsTest.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import com.elvinex.d2r.host.Host;
import com.elvinex.d2r.host.HostCalls;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The document pickers that the native host opens, answered as the system's picker would. */
@RunWith(RobolectricTestRunner.class)
public class HostPickersTest {
  /**
   * Each test sets this from running(); pick needs it to answer the picker.
   */
  private Host h;

  /** The entry point opens its picker; the user picks a file or folder of Downloads (null: cancels). */
  private Intent pick(String entryPoint, Object arg, String picked) throws Exception {
    if (arg == null) host(entryPoint); else host(entryPoint, arg);
    // Answers the picker the entry point just started, and returns that request's intent.
    return HostCalls.answer(h, picked == null ? null : new File(h.downloads, picked));
  }

  private static String[] picked(String calls, int nth) {
    // Matches the path and the quoted docId of each nativeSavePickedFrom call. Failures show up as
    // a path such as !io or !limit.
    Matcher m = Pattern.compile("nativeSavePickedFrom\\(path=\"([^\"]*)\", docId=(\\S*)\\)").matcher(calls);
    // Advances to the nth match, counting from zero, and fails if the log has fewer matches.
    for (int i = 0; i <= nth; i++) assertTrue(calls, m.find());
    return new String[] {m.group(1), m.group(2)};
  }

  @Test
  public void savePickCopiesTheDocumentOrAnswersIoOrCancelled() throws Exception {
    h = HostCallsTest.running();
    write(new File(h.downloads, "Hero.d2s"), "save bytes");
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick("savePick", null, "Hero.d2s").getAction());
    String[] got = picked(await(h, "nativeSavePickedFrom("), 0);
    assertEquals("\"primary:Download/Hero.d2s\"", got[1]);
    // The copy sits two levels below temp/save_pick.
    assertEquals(new File(h.app.getFilesDir(), "temp/save_pick"), new File(got[0]).getParentFile().getParentFile());
    assertEquals("save bytes", new String(Files.readAllBytes(new File(got[0]).toPath())));
    pick("savePick", null, "gone.d2s");
    // Picking a document that does not exist answers !io in the second such call, and the answer
    // still names its id.
    assertArrayEquals(new String[] {"!io", "\"primary:Download/gone.d2s\""}, picked(await(h, "!io"), 1));
    pick("savePick", null, null);
    await(h, "nativeSavePicked(path=null)");
  }

  @Test
  public void folderPickCopiesTheSaveFolderOrAnswersLimit() throws Exception {
    h = HostCallsTest.running();
    write(new File(h.downloads, "game/save/Hero.d2s"), "hero");
    write(new File(h.downloads, "game/notes.txt"), "not a save");
    // Writes MAX_FILES + 1 files, one more than the budget allows.
    for (int i = 0; i <= SaveCopy.Budget.MAX_FILES; i++) write(new File(h.downloads, "many/f" + i), "");
    Intent asked = pick("savePickFolder", null, "game");
    assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, asked.getAction());
    String[] got = picked(await(h, "nativeSavePickedFrom("), 0);
    assertEquals("\"primary:Download/game\"", got[1]);
    // Only the save folder is copied; notes.txt beside it is left out.
    assertArrayEquals(new String[] {"save"}, new File(got[0]).list());
    assertEquals("hero", new String(Files.readAllBytes(new File(got[0], "save/Hero.d2s").toPath())));

    pick("savePickFolder", null, "many");
    assertArrayEquals(new String[] {"!limit", "\"primary:Download/many\""}, picked(await(h, "!limit"), 1));
    // After the limit is hit, the import tree temp folder is left empty.
    assertEquals(0, new File(h.app.getFilesDir(), "temp/save_import_tree").list().length);
  }

  @Test
  public void saveExportWritesTheArchiveIntoTheCreatedDocument() throws Exception {
    h = HostCallsTest.running();
    File archive = new File(h.app.getFilesDir(), "dm/saves-export.zip");
    write(archive, "PK zip bytes");
    new File(h.downloads, "out").mkdirs();
    Intent asked = pick("saveExport", archive.getPath(), "out/saves.zip");
    // The create-document request suggests the archive's own file name.
    assertEquals("saves-export.zip", asked.getStringExtra(Intent.EXTRA_TITLE));
    await(h, "nativeSaveExported(ok=true)");
    assertEquals("PK zip bytes", new String(Files.readAllBytes(new File(h.downloads, "out/saves.zip").toPath())));
    pick("saveExport", archive.getPath(), null);
    await(h, "nativeSaveExported(ok=false)");
  }

  @Test
  public void gpuDriverZipIsUnpackedFlatAndItsOutcomeHandedToTheHost() throws Exception {
    h = HostCallsTest.running();
    // Each entry holds its own name as content. Only the top-level .so file should be staged.
    zip(new File(h.downloads, "driver.zip"), "libvulkan_test.so", "lib/nested.so", ".hidden");
    zip(new File(h.downloads, "nothing.zip"), "lib/nested.so");
    pick("gpuDriverPick", null, "driver.zip");
    pick("gpuDriverPick", null, "nothing.zip");
    pick("gpuDriverPick", null, null);
    // The three picks must yield outcomes 1, 2 and 0. Outcome 1 lists only libvulkan_test.so, and
    // the staging folder is gone afterward.
    String c = await(h, "nativeGpuDriverStaged(outcome=0)");
    c = await(h, "nativeGpuDriverStaged(outcome=2)");
    assertTrue(c, c.contains("nativeGpuDriverStaged(outcome=1) files: libvulkan_test.so -> true"));
    assertFalse(new File(h.app.getFilesDir(), "gpu-driver/staging").exists());
  }

  private static void zip(File f, String... names) throws Exception {
    f.getParentFile().mkdirs();
    try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
      for (String n : names) {
        z.putNextEntry(new ZipEntry(n));
        z.write(n.getBytes());
      }
    }
  }
}
