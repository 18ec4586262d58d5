/*
 * Tests StartupDecision: whether a pack folder is complete for a product, which of IMPORT, BOOT
 * and GENERATE decide picks from the bundle, conf and prev folders, and how generation failures
 * are counted per key. pack builds a complete layout, and each test then breaks one part of it.
 */
package com.elvinex.d2r;

import static com.elvinex.d2r.StartupDecision.Action.*;
import static com.elvinex.d2r.StartupDecision.decide;
import static com.elvinex.d2r.StartupDecision.contentReady;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StartupDecisionTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  static final String P = "3.3.94012-r47";

  static void put(File f, String s) throws IOException {
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), s.getBytes(UTF_8));
  }

  /** A complete pack layout of {@code product} in {@code d}. */
  static File pack(File d, String product) throws IOException {
    for (String m : StartupDecision.MODULES) put(new File(d, "out/" + m), "x");
    put(new File(d, "shaders/a.xgs"), "x");
    new File(d, "overlay").mkdirs();
    put(new File(d, "derived.tsv"), "x");
    // There are two PRODUCT lines, the first ending in \r\n; only the first counts, with the \r
    // dropped, so P matches and "old" does not.
    put(new File(d, "pack_info.txt"), "X=1\nPRODUCT=" + product + "\r\nPRODUCT=old\n");
    return d;
  }

  @Test public void contentReadyNeedsEveryPartAndTheProduct() throws IOException {
    File d = pack(tmp.newFolder(), P);
    assertTrue(contentReady(d, P));
    assertFalse(contentReady(d, "old"));
    assertFalse(contentReady(d, null));
    // Either the PENDING marker or an import.part entry, even a directory, makes the folder not
    // ready.
    File marker = new File(d, PackGenerator.PENDING), part = new File(d, "import.part");
    marker.createNewFile();
    assertFalse(contentReady(d, P));
    marker.delete();
    part.mkdir();
    assertFalse(contentReady(d, P));
    part.delete();
    File xgs = new File(d, "shaders/a.xgs"), other = new File(d, "shaders/a.spv");
    // A shader must be .xgs; the same file named .spv does not count.
    xgs.renameTo(other);
    assertFalse(contentReady(d, P));
    other.renameTo(xgs);
    new File(d, "overlay").delete();
    assertFalse(contentReady(d, P));
    new File(d, "overlay").mkdir();
    new File(d, "out/sdk.gates.tsv").delete();
    assertFalse(contentReady(d, P));
  }

  @Test public void decideImportsNewBundleOtherwiseBootsOrGenerates() throws IOException {
    File bundle = tmp.newFolder(), conf = tmp.newFolder(), prev = tmp.newFolder();
    assertEquals(GENERATE, decide(null, conf, prev, P, false));
    put(new File(bundle, "pack_info.txt"), "PRODUCT=" + P + "\n");
    // A bundle whose pack_info names this product is imported into an empty conf, unless the last
    // argument is true, which forces GENERATE.
    assertEquals(IMPORT, decide(bundle, conf, prev, P, false));
    assertEquals(GENERATE, decide(bundle, conf, prev, P, true));
    pack(conf, P);
    // A ready conf still imports while its pack_info differs from the bundle's; once the bundle's
    // file is replaced by a copy of conf's, decide boots.
    assertEquals(IMPORT, decide(bundle, conf, prev, P, false));
    Files.copy(new File(conf, "pack_info.txt").toPath(), new File(bundle, "pack_info.txt").toPath(),
        java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    assertEquals(BOOT, decide(bundle, conf, prev, P, false));
    put(new File(bundle, "pack_info.txt"), "PRODUCT=other\n");
    // A bundle for another product is not imported, and a ready conf boots.
    assertEquals(BOOT, decide(bundle, conf, prev, P, false));
    assertEquals(GENERATE, decide(bundle, conf, prev, P, true));
  }

  @Test public void decideFallbackAndInterruptedInstalls() throws IOException {
    File bundle = tmp.newFolder(), conf = tmp.newFolder(), prev = pack(tmp.newFolder(), P);
    String info = "PRODUCT=" + P + "\n";
    put(new File(bundle, "pack_info.txt"), info);
    put(new File(conf, "pack_info.txt"), info);
    // conf holds no pack content, but prev is complete and bundle and conf have the same
    // pack_info, so the answer is BOOT.
    assertEquals(BOOT, decide(bundle, conf, prev, P, false));
    File part = new File(conf, "import.part");
    part.mkdir();
    // With import.part left in conf, a bundle is imported again; without a bundle, the answer is
    // GENERATE.
    assertEquals(IMPORT, decide(bundle, conf, prev, P, false));
    assertEquals(GENERATE, decide(null, conf, prev, P, false));
    new File(conf, PackGenerator.PENDING).createNewFile();
    // The PENDING marker forces GENERATE even when a bundle exists.
    assertEquals(GENERATE, decide(bundle, conf, prev, P, false));
    new File(conf, PackGenerator.PENDING).delete();
    part.delete();
    put(new File(conf, "out/main.patched.bin"), "x");
    // A conf that holds only one output file generates rather than booting prev.
    assertEquals(GENERATE, decide(bundle, conf, prev, P, false));
  }

  @Test public void attemptBudgetCountsFailuresPerKey() {
    int t = 0;
    for (int i = 0; i < StartupDecision.GEN_TRIES_MAX; i++) {
      // Each of the GEN_TRIES_MAX failures with matching keys (7, 7) adds one try, and the limit
      // is reached only after the last one.
      assertFalse(StartupDecision.generationLimitReached(7, 7, t));
      t = StartupDecision.genTriesNext(StartupDecision.GenOutcome.FAILED, 7, 7, t);
    }
    assertTrue(StartupDecision.generationLimitReached(7, 7, t));
    // A changed key (7, 8) is under the limit, and a failure there starts again at 1; RETRY and
    // READY reset the count to 0.
    assertFalse(StartupDecision.generationLimitReached(7, 8, t));
    assertEquals(1, StartupDecision.genTriesNext(StartupDecision.GenOutcome.FAILED, 7, 8, t));
    assertEquals(0, StartupDecision.genTriesNext(StartupDecision.GenOutcome.RETRY, 7, 7, t));
    assertEquals(0, StartupDecision.genTriesNext(StartupDecision.GenOutcome.READY, 7, 7, t));
  }
}
