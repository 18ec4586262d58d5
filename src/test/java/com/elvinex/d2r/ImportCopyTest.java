/*
 * Unit tests of ImportCopy.copyTree and treeSize against a temporary folder. A listener sums the
 * copied bytes and records each rejected entry as name:reason. Copies use a 4-byte buffer, so a
 * 5-byte file needs two reads.
 */
package com.elvinex.d2r;

import static com.elvinex.d2r.StartupDecisionTest.put;
import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ImportCopyTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  final List<String> rejected = new ArrayList<>();
  final long[] bytes = new long[1];
  final ImportCopy.Listener listener = new ImportCopy.Listener() {
    @Override public void bytes(long delta) {
      bytes[0] += delta;
    }

    @Override public void rejected(File src, String reason) {
      rejected.add(src.getName() + ":" + reason);
    }
  };

  void copy(File src, File dst, long max) throws IOException {
    ImportCopy.copyTree(src, dst, new byte[4], listener, max);
  }

  @Test public void linksAreRefusedAtTopAndSkippedBelow() throws IOException {
    File src = tmp.newFolder(), outside = tmp.newFolder(), dst = new File(tmp.getRoot(), "dst");
    put(new File(src, "a/f"), "12345");
    put(new File(outside, "secret"), "0123456789");
    // Creates one link to a folder inside a, and one link to a file at the top level.
    Files.createSymbolicLink(new File(src, "a/ln").toPath(), outside.toPath());
    Files.createSymbolicLink(new File(src, "fl").toPath(), new File(outside, "secret").toPath());
    // Links are not followed, so only the 5 bytes of a/f count.
    assertEquals(5, ImportCopy.treeSize(src));
    copy(src, dst, ImportCopy.MAX_BYTES);
    assertEquals("12345", StartupDecision.readText(new File(dst, "a/f")));
    assertFalse(new File(dst, "a/ln").exists() || new File(dst, "fl").exists());
    java.util.Collections.sort(rejected);
    assertEquals(java.util.Arrays.asList("fl:symbolic link", "ln:symbolic link"), rejected);
    // Only the bytes of a/f were reported; linked content is never copied.
    assertEquals(5, bytes[0]);
    try {
      // A link given as the source itself is refused with an IOException. It is still recorded,
      // which makes three rejections.
      copy(new File(src, "a/ln"), new File(tmp.getRoot(), "d2"), ImportCopy.MAX_BYTES);
      fail();
    } catch (IOException expected) {
    }
    assertEquals(3, rejected.size());
  }

  @Test public void depthLimitCountsLevelsBelowTheSource() throws IOException {
    File src = tmp.newFolder();
    StringBuilder p = new StringBuilder();
    // MAX_DEPTH - 1 folders plus the file reach the deepest level that still copies.
    for (int i = 1; i < ImportCopy.MAX_DEPTH; i++) p.append("d/");
    put(new File(src, p + "f"), "ok");
    copy(src, new File(tmp.getRoot(), "o1"), ImportCopy.MAX_BYTES);
    assertEquals(2, ImportCopy.treeSize(src));
    put(new File(src, p + "d/f"), "deep");
    // The size stays 2 because the file one level deeper is not counted. Copying that file fails
    // on depth.
    assertEquals(2, ImportCopy.treeSize(src));
    try {
      copy(src, new File(tmp.getRoot(), "o2"), ImportCopy.MAX_BYTES);
      fail();
    } catch (IOException e) {
      assertTrue(e.getMessage().startsWith("depth limit"));
    }
  }

  void tooBig(File src, File dst, long max) throws IOException {
    try {
      copy(src, dst, max);
      fail();
    } catch (IOException e) {
      assertTrue(e.getMessage().startsWith("size limit"));
    }
  }

  @Test public void sizeLimitCountsTheWholeTree() throws IOException {
    File src = tmp.newFolder(), o = new File(tmp.getRoot(), "o");
    put(new File(src, "a"), "123456");
    copy(src, new File(tmp.getRoot(), "ok"), 6);
    tooBig(src, o, 5);
    // The size check fails before any file is written.
    assertFalse(new File(o, "a").exists());
    put(new File(src, "b"), "7");
    // One more byte makes 7 bytes, over the limit of 6, which shows the whole tree is counted.
    tooBig(src, new File(tmp.getRoot(), "o2"), 6);
  }
}
