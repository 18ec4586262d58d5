/*
 * Tests SaveCopy's import helpers: a stream copy with a byte cap, the name under which a picked
 * file is stored, and a budget of bytes and files.
 */
package com.elvinex.d2r;

import static com.elvinex.d2r.SaveCopy.pickName;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import org.junit.Test;

public class SaveCopyTest {
  @Test public void copyStopsPastTheCapWithoutWritingTheChunk() throws IOException {
    byte[] in = new byte[100_000];
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    assertTrue(SaveCopy.copy(new ByteArrayInputStream(in), out, in.length));
    assertEquals(in.length, out.size());
    out.reset();
    // With the cap one byte short, the first 64 KiB chunk (65,536 bytes) is written, and the
    // second chunk, which would pass 99,999, is not.
    assertFalse(SaveCopy.copy(new ByteArrayInputStream(in), out, in.length - 1));
    assertEquals(64 * 1024, out.size());
    assertFalse(SaveCopy.copy(null, out, 1));
  }

  @Test public void pickNameKeepsPlainSaveNamesOnly() {
    // Plain .d2s and .d2i names keep their name in any case; paths, dot-names and other types fall
    // back to .bin, or to .zip when the MIME type (in any case) or the extension says zip, or when
    // nothing is known.
    assertEquals("Hero.D2S", pickName("Hero.D2S", null));
    assertEquals("s.d2i", pickName("s.d2i", "application/octet-stream"));
    assertEquals("save_import_pick.bin", pickName("dir/a.d2s", null));
    assertEquals("save_import_pick.bin", pickName(".a.d2s", null));
    assertEquals("save_import_pick.bin", pickName("a.txt", "text/plain"));
    assertEquals("save_import_pick.zip", pickName("a.txt", "Application/ZIP"));
    assertEquals("save_import_pick.zip", pickName("b.Zip", null));
    assertEquals("save_import_pick.zip", pickName(null, null));
  }

  @Test public void budgetLimitsBytesAndFiles() {
    SaveCopy.Budget b = new SaveCopy.Budget(10);
    assertTrue(b.fits(10));
    assertFalse(b.fits(11));
    assertFalse(b.fits(-1));
    b.spend(4);
    assertFalse(b.fits(7));
    // A negative spend gives no bytes back (still 6) but still uses up a file, so after two spends
    // MAX_FILES - 2 remain.
    b.spend(-5);
    assertEquals(6, b.bytesLeft());
    assertEquals(SaveCopy.Budget.MAX_FILES - 2, b.filesLeft());
    while (b.filesLeft() > 0) b.spend(0);
    assertFalse(b.fits(0));
  }
}
