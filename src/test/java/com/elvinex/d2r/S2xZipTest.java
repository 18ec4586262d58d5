/*
 * Tests S2xZip: finding a pack archive in a folder, planning which entries to extract, and
 * extracting them with progress and cancellation. Archives are built on the fly from name/content
 * pairs, and cen patches central-directory fields to fake a bad CRC or a symlink mode. Each test
 * plans first, passes the Plan to extract, and checks both the plan's fields and the destination
 * folder.
 */
package com.elvinex.d2r;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class S2xZipTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * A complete pack at the archive root, as name/content pairs in which every file is one byte.
   */
  static final String[] FULL = {"ExeFS/main", "m", "ExeFS/sdk", "s", "data/build.config", "b",
      "data/build_manifest.psv", "p", "data/00-12345678.data", "d"};

  /**
   * nc alternates entry name and UTF-8 content, so it must have an even length.
   */
  static File zip(File f, String... nc) throws IOException {
    try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
      for (int i = 0; i < nc.length; i += 2) {
        z.putNextEntry(new ZipEntry(nc[i]));
        z.write(nc[i + 1].getBytes(UTF_8));
      }
    }
    return f;
  }

  /** Overwrites 4 bytes at {@code off} in the central header of {@code name}. */
  static void cen(File f, String name, int off, int v) throws IOException {
    // Only central headers are changed and the whole file is written back, so the local headers
    // keep the true values.
    byte[] b = Files.readAllBytes(f.toPath()), n = name.getBytes(UTF_8);
    // A central header is 46 fixed bytes followed by the name, so the scan stops where a header
    // plus the name no longer fits.
    for (int i = 0; i + 46 + n.length <= b.length; i++) {
      // Matches the central header signature PK\1\2 followed by the name; every matching header is
      // patched.
      if (b[i] == 0x50 && b[i + 1] == 0x4b && b[i + 2] == 1 && b[i + 3] == 2
          && Arrays.equals(Arrays.copyOfRange(b, i + 46, i + 46 + n.length), n)) {
        // Stored little-endian, as ZIP fields are: byte k takes bits 8k to 8k+7 of v.
        for (int k = 0; k < 4; k++) b[i + off + k] = (byte) (v >>> 8 * k);
      }
    }
    Files.write(f.toPath(), b);
  }

  static List<String> paths(S2xZip.Plan p) {
    List<String> out = new ArrayList<>();
    for (S2xZip.Entry e : p.files) out.add(e.path);
    return out;
  }

  static String read(File f) throws IOException {
    return new String(Files.readAllBytes(f.toPath()), UTF_8);
  }

  /**
   * find returns null for a missing or empty folder, skips a directory that has a pack name,
   * matches names in any case, and prefers "D2R Mobile.zip" once it exists.
   */
  @Test public void findTakesPackNamesInOrderAnyCaseFilesOnly() throws IOException {
    File d = tmp.newFolder();
    assertNull(S2xZip.find(new File(d, "absent")));
    assertNull(S2xZip.find(d));
    new File(d, "S2X.zip").mkdir();
    new File(d, "d2r mobile plus.ZIP").createNewFile();
    assertEquals("d2r mobile plus.ZIP", S2xZip.find(d).getName());
    new File(d, "D2R Mobile.zip").createNewFile();
    assertEquals("D2R Mobile.zip", S2xZip.find(d).getName());
  }

  @Test public void planStripsPrefixKeepsHiddenBuildConfigAndExtracts() throws IOException {
    File z = zip(tmp.newFile("a.zip"), "pack/v1/ExeFS/main", "m", "pack/v1/ExeFS/sdk", "s",
        "pack/v1/data/.build.config", "hidden", "pack/v1/data/build.config", "plain",
        "pack/v1/data/build_manifest.psv", "p", "pack/v1/data/00-1.data", "dd",
        "pack/v1/data/.DS_Store", "x", "pack/v1/other/f", "x", "elsewhere/data/f", "x");
    // pack/v1/ becomes the prefix; "other/f", "elsewhere/..." and .DS_Store are left out, and the
    // hidden .build.config is kept instead of the plain one.
    S2xZip.Plan p = S2xZip.plan(z);
    assertEquals("pack/v1/", p.prefix);
    assertTrue(p.ok());
    assertEquals(Arrays.asList("ExeFS/main", "ExeFS/sdk", "data/.build.config",
        "data/build_manifest.psv", "data/00-1.data"), paths(p));
    // Only planned bytes count: 1 + 1 + 6 + 1 + 2 = 11, while entryCount counts all 9 entries in
    // the archive.
    assertEquals(11, p.totalBytes);
    assertEquals(9, p.entryCount);
    File dst = tmp.newFolder();
    long[] last = new long[2];
    // The last progress call reports done == total == 11.
    assertEquals(S2xZip.Result.OK, S2xZip.extract(p, dst, (done, total, path) -> {
      last[0] = done;
      last[1] = total;
    }, null));
    assertEquals("hidden", read(new File(dst, "data/.build.config")));
    assertArrayEquals(new long[] {11, 11}, last);
  }

  @Test public void prefixLimitsAndMissingInputs() throws IOException {
    // A three-folder prefix is not taken, so every required input is missing, listed in this
    // order.
    S2xZip.Plan p = S2xZip.plan(zip(tmp.newFile(), "a/b/c/ExeFS/main", "m", "a/b/c/ExeFS/sdk", "s"));
    assertEquals("", p.prefix);
    assertEquals(Arrays.asList("ExeFS/main", "ExeFS/sdk", "data/.build.config", "data/*.data",
        "data/build_manifest.psv"), p.missing);
    // Top folders that differ share no prefix.
    p = S2xZip.plan(zip(tmp.newFile(), "x/ExeFS/main", "m", "y/ExeFS/sdk", "s"));
    assertEquals("", p.prefix);
    p = S2xZip.plan(zip(tmp.newFile(), "ExeFS/main", "m", "data/x/00-1.data", "d"));
    assertEquals(Arrays.asList("ExeFS/sdk", "data/.build.config", "data/*.data",
        "data/build_manifest.psv"), p.missing);
    File dst = tmp.newFolder();
    // With inputs missing, extract fails and writes nothing.
    assertEquals(S2xZip.Result.FAILED, S2xZip.extract(p, dst, null, null));
    assertEquals(0, dst.list().length);
    try {
      S2xZip.plan(new File(dst, "none.zip"));
      fail();
    } catch (IOException expected) {
    }
  }

  @Test public void unsafeNamesAndLinksRejectTheWholeArchive() throws IOException {
    // One unsafe name added to an otherwise complete archive rejects all of it: no files are
    // planned and nothing is written.
    for (String bad : new String[] {"../x", "/abs", "\\abs", "C:x", "data\\..\\..\\x"}) {
      String[] nc = Arrays.copyOf(FULL, FULL.length + 2);
      nc[FULL.length] = bad;
      nc[FULL.length + 1] = "x";
      S2xZip.Plan p = S2xZip.plan(zip(tmp.newFile(), nc));
      assertNotNull(bad, p.reject);
      assertTrue(p.files.isEmpty());
      File dst = tmp.newFolder();
      assertEquals(S2xZip.Result.FAILED, S2xZip.extract(p, dst, null, null));
      assertEquals(0, dst.list().length);
    }
    File z = zip(tmp.newFile(), FULL);
    // Offset 38 of a central header is the external-attributes field, whose high 16 bits hold a
    // Unix mode; this mode must be read as a symbolic link.
    cen(z, "ExeFS/main", 38, 0xa1ff0000);
    assertEquals("symbolic link: ExeFS/main", S2xZip.plan(z).reject);
    z = tmp.newFile();
    // The same mode, given only in an extra field on the entry, is caught as well.
    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(z))) {
      ZipEntry e = new ZipEntry("ExeFS/main");
      // ASi extra: CRC(4) mode(2) sizdev(4) uid(2) gid(2)
      e.setExtra(new byte[] {0x6e, 0x75, 14, 0, 0, 0, 0, 0, (byte) 0xff, (byte) 0xa1,
          0, 0, 0, 0, 0, 0, 0, 0});
      out.putNextEntry(e);
      out.write('m');
    }
    assertEquals("symbolic link: ExeFS/main", S2xZip.plan(z).reject);
  }

  @Test public void crcMismatchFailsAndLeavesNoPart() throws IOException {
    File z = zip(tmp.newFile(), FULL);
    // Offset 16 of a central header holds the CRC-32, so the manifest's stored value no longer
    // matches its data.
    cen(z, "data/build_manifest.psv", 16, 0x12345678);
    File dst = tmp.newFolder();
    assertEquals(S2xZip.Result.FAILED, S2xZip.extract(S2xZip.plan(z), dst, null, null));
    // Files planned before the manifest stay extracted, with the plain build.config written under
    // its hidden name; the manifest leaves no .part file and the .data after it is never written.
    assertEquals("m", read(new File(dst, "ExeFS/main")));
    assertEquals(Arrays.asList(".build.config"), Arrays.asList(new File(dst, "data").list()));
  }

  @Test public void cancelKeepsDoneFilesAndRerunResumes() throws IOException {
    // 2 << 20 = 2,097,152 bytes, so writing the .data file produces progress calls, and the cancel
    // flag is set during them.
    char[] big = new char[2 << 20];
    Arrays.fill(big, 'a');
    String[] nc = Arrays.copyOf(FULL, FULL.length);
    nc[FULL.length - 1] = new String(big);
    S2xZip.Plan p = S2xZip.plan(zip(tmp.newFile(), nc));
    File dst = tmp.newFolder();
    AtomicBoolean cancel = new AtomicBoolean();
    assertEquals(S2xZip.Result.CANCELLED, S2xZip.extract(p, dst, (done, total, path) -> {
      if (path.endsWith(".data")) cancel.set(true);
    }, cancel));
    File main = new File(dst, "ExeFS/main"), sdk = new File(dst, "ExeFS/sdk");
    assertTrue(main.isFile());
    assertFalse(new File(dst, "data/00-12345678.data").exists());
    assertFalse(new File(dst, "data/00-12345678.data.part").exists());
    // Only what is still to be extracted counts: the 2,097,152-byte data file plus MARGIN.
    assertEquals(big.length + S2xZip.MARGIN, S2xZip.spaceNeeded(p, dst));
    // On the rerun, main, whose content is unchanged, is left alone, so its time survives; sdk has
    // the same size but different content, so it is rewritten.
    main.setLastModified(1000000L);
    Files.write(sdk.toPath(), "X".getBytes(UTF_8));
    assertEquals(S2xZip.Result.OK, S2xZip.extract(p, dst, null, new AtomicBoolean()));
    assertEquals(1000000L, main.lastModified());
    assertEquals("s", read(sdk));
    assertEquals(big.length, new File(dst, "data/00-12345678.data").length());
  }
}
