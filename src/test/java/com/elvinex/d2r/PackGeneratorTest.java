/*
 * Unit tests of PackGenerator's pure steps and its script runner. They cover installing a
 * generated pack into the runtime folder and parsing the script's @progress, @summary and @fail
 * lines. They also cover classifying exit codes and logs into failures, scrubbing logs, marking a
 * pack stale, and unzipping. File layouts come from StartupDecisionTest.put and pack.
 */
package com.elvinex.d2r;

import static com.elvinex.d2r.PackGenerator.Failure.*;
import static com.elvinex.d2r.StartupDecisionTest.put;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PackGeneratorTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  static String text(File f) {
    return StartupDecision.readText(f);
  }

  @Test public void installSwapsItemsDropsStaleOptionalAndClearsMarker() throws IOException {
    File out = tmp.newFolder(), rt = tmp.newFolder();
    // An output holding only derived.tsv is incomplete, so install must throw and leave no pending
    // marker.
    put(new File(out, "derived.tsv"), "x");
    try {
      PackGenerator.install(out, rt);
      fail();
    } catch (IOException expected) {
    }
    assertFalse(new File(rt, PackGenerator.PENDING).exists());
    StartupDecisionTest.pack(out, "new");
    // The out/ folder is replaced as a whole: extra.bin arrives and old.bin goes.
    put(new File(out, "out/extra.bin"), "n");
    put(new File(rt, "out/old.bin"), "o");
    put(new File(rt, "overlay_variants/v"), "o");
    put(new File(rt, "import.part/left"), "o");
    PackGenerator.install(out, rt);
    assertTrue(StartupDecision.contentReady(rt, "new"));
    assertTrue(new File(rt, "out/extra.bin").isFile());
    assertFalse(new File(rt, "out/old.bin").exists());
    // overlay_variants is optional; when the output lacks it, it is removed from the runtime
    // folder.
    assertFalse(new File(rt, "overlay_variants").exists());
    assertFalse(PackGenerator.installPending(rt));
    StartupDecisionTest.pack(out, "next");
    put(new File(out, "overlay_variants/w"), "n");
    PackGenerator.install(out, rt);
    assertEquals("n", text(new File(rt, "overlay_variants/w")));
    // Installed items are moved out of the output folder, leaving it empty.
    assertEquals(0, out.list().length);
  }

  @Test public void runKillsTheScriptWhenItsWorkerIsInterrupted() throws Exception {
    File log = tmp.newFile();
    java.util.Deque<String> tail = PackGenerator.newTail();
    int[] code = {-1};
    Thread worker = new Thread(() -> {
      try {
        // Runs an endless shell loop, with TMPDIR pointing into the temp folder.
        code[0] = PackGenerator.run(Arrays.asList("sh", "-c", "while :; do echo line; sleep 0.05; done"),
            Collections.singletonMap("TMPDIR", tmp.newFolder().getPath()), tmp.getRoot(), log,
            new PackGenerator.State(), tail);
      } catch (IOException | InterruptedException e) {
        throw new RuntimeException(e);
      }
    });
    worker.start();
    while (log.length() == 0) Thread.sleep(20);
    worker.interrupt();
    worker.join(5000);
    assertFalse("the script still runs", worker.isAlive());
    // The exit code and the collected tail must classify as INTERRUPTED.
    assertEquals(INTERRUPTED, PackGenerator.classify(code[0], List.copyOf(tail)));
  }

  @Test public void stateParsesProgressSummaryAndFirstFail() {
    PackGenerator.State s = new PackGenerator.State();
    assertFalse(s.accept("plain output"));
    // Plain lines and unknown progress words are not accepted, and they leave the step at PREPARE.
    assertFalse(s.accept("@progress bogus"));
    assertEquals(PackGenerator.Step.PREPARE, s.step);
    // The trailing space after the product is dropped.
    assertTrue(s.accept("@progress product 3.3.94012-r47 "));
    assertEquals("3.3.94012-r47", s.product);
    String[] words = {"patch", "assets", "overlay", "packs", "finish"};
    PackGenerator.Step[] steps = {PackGenerator.Step.PATCH, PackGenerator.Step.ASSETS,
        PackGenerator.Step.OVERLAY, PackGenerator.Step.PACKS, PackGenerator.Step.FINISH};
    for (int i = 0; i < words.length; i++) {
      assertTrue(s.accept("@progress " + words[i]));
      assertEquals(steps[i], s.step);
      // Entering a step sets the percent to that step's from value.
      assertEquals(steps[i].from, s.percent());
    }
    assertTrue(s.accept("@progress shaders /a dir/with space"));
    assertEquals("/a dir/with space", s.shaderDir);
    s.shadersMade = 3465;
    // With 3465 shaders made the percent is 66; a huge count is capped at 97.
    assertEquals(66, s.percent());
    s.shadersMade = 99999;
    assertEquals(97, s.percent());
    assertTrue(s.accept("@summary 已生成 10 个"));
    assertTrue(s.accept("@fail files"));
    // Only the first @fail kind is kept.
    assertTrue(s.accept("@fail space"));
    assertEquals(Arrays.asList("已生成 10 个"), s.summary);
    assertEquals("files", s.failKind);
  }

  @Test public void classifyTrustsExitFailKindThenLog() {
    List<String> none = Collections.emptyList();
    List<String> missing = Arrays.asList("缺少输入：", "  - 游戏文件 ExeFS/main（在 ExeFS 里）",
        "  - 游戏文件 data/build_manifest.psv");
    // Each indented item yields its path without the note in parentheses, and the paths are joined
    // by commas. A lone unindented item with no header gives an empty detail.
    assertEquals("ExeFS/main, data/build_manifest.psv", PackGenerator.missingDetail(missing));
    assertEquals("", PackGenerator.missingDetail(Arrays.asList("- 游戏文件 x")));
    // Exit 0 gives NONE whatever the log says; for other codes a known fail kind decides.
    assertEquals(NONE, PackGenerator.classify(0, missing, "files"));
    assertEquals(BAD_FILES, PackGenerator.classify(1, none, "files"));
    assertEquals(VERSION, PackGenerator.classify(1, none, "version"));
    assertEquals(NO_SPACE, PackGenerator.classify(1, none, "space"));
    // An internal kind falls back on the exit code: 1 gives STEP_FAILED and 2 gives NEED_FILES,
    // even with missing-file lines present.
    assertEquals(STEP_FAILED, PackGenerator.classify(1, missing, "internal"));
    assertEquals(NEED_FILES, PackGenerator.classify(2, missing, "internal"));
    List<String> full = Arrays.asList(missing.get(1), "OSError: [Errno 28] x");
    // Without a kind, the log decides: Errno 28 gives NO_SPACE, missing-file lines give
    // NEED_FILES, and an empty log gives STEP_FAILED. Exit 137 gives INTERRUPTED.
    assertEquals(NO_SPACE, PackGenerator.classify(1, full));
    assertEquals(NEED_FILES, PackGenerator.classify(1, missing));
    assertEquals(STEP_FAILED, PackGenerator.classify(1, none));
    assertEquals(INTERRUPTED, PackGenerator.classify(137, none));
  }

  @Test public void markStaleReplacesFirstProductOrPrepends() {
    // Only the first PRODUCT line is replaced; when there is none, a line is prepended.
    assertEquals("X=1\nPRODUCT=stale-overlay\nPRODUCT=b\n",
        PackGenerator.markStale("X=1\nPRODUCT=a\nPRODUCT=b\n"));
    assertEquals("PRODUCT=stale-overlay\nX=1", PackGenerator.markStale("X=1"));
  }

  @Test public void scrubLogRemovesPathsAndPackage() {
    String pkg = "com.elvinex.d2r";
    String line = "/data/app/~~k/base.apk /data/user/0/" + pkg + "/files /data/data/" + pkg
        + " /storage/emulated/10/Download /sdcard/x " + pkg + ".ui /g/ame/a";
    // The apk folder becomes <apk>; app-data, storage, sdcard and game paths become ~; the package
    // name becomes <app-id>.
    assertEquals("<apk>/base.apk ~/files ~ ~/Download ~/x <app-id>.ui ~/a",
        PackGenerator.scrubLog(line, "/data/app/~~k", "/g/ame", pkg));
    // Root prefixes and an empty package name leave the text unchanged.
    assertEquals("/a/b", PackGenerator.scrubLog("/a/b", "/", "/", ""));
  }

  @Test public void unzipCreatesParentsAndRefusesEntriesOutside() throws IOException {
    File root = tmp.newFolder("dest");
    PackGenerator.unzip(new ByteArrayInputStream(zip("a/b/c.txt")), root);
    assertEquals("a/b/c.txt", text(new File(root, "a/b/c.txt")));
    // A parent escape, a sibling folder that shares the dest prefix, and the root itself are all
    // refused.
    for (String bad : new String[] {"../x", "../dest-x/y", "./"}) {
      try {
        PackGenerator.unzip(new ByteArrayInputStream(zip(bad)), root);
        fail(bad);
      } catch (IOException expected) {
      }
    }
    assertFalse(new File(tmp.getRoot(), "x").exists());
    assertFalse(new File(tmp.getRoot(), "dest-x").exists());
  }

  static byte[] zip(String name) throws IOException {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    try (ZipOutputStream z = new ZipOutputStream(b)) {
      z.putNextEntry(new ZipEntry(name));
      // Each entry's content is its own name.
      z.write(name.getBytes(UTF_8));
    }
    return b.toByteArray();
  }
}
