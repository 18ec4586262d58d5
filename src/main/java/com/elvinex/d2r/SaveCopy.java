package com.elvinex.d2r;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Bounded bookkeeping for the save-import path: per-pick staging directories with
 * cleanup, hard size/count budgets, the single serial picker executor, and the picker
 * filter set.
 *
 * <p>Kept Android-free so the budgets and directory lifecycle are unit-testable.
 */
final class SaveCopy {
  private SaveCopy() {}

  /** Hard cap (320 MiB) on the bytes copied from one picked file. */
  static final long PICK_MAX = 320L * 1024L * 1024L;

  /** SINGLE-THREAD executor: only one picked file is copied at a time. */
  static final ExecutorService PICKS =
      Executors.newSingleThreadExecutor(
          r -> {
            Thread t = new Thread(r, "dm-save-pick");
            // A daemon thread does not keep the process alive when only picker work is left.
            t.setDaemon(true);
            return t;
          });

  private static final AtomicLong SEQ = new AtomicLong();

  /**
   * A fresh per-pick staging directory. Every previous entry under {@code base} is
   * recursively deleted BEFORE the new one is created, so leftovers can never accumulate.
   */
  static File freshDir(File base) throws IOException {
    File[] old = base.listFiles();
    // listFiles returns null when base is missing or not a directory; nothing is deleted then and
    // mkdirs below creates it.
    if (old != null) for (File f : old) deleteTree(f);
    // SEQ restarts at zero in each process, so nanoTime is what keeps names apart across restarts.
    File d = new File(base, "p" + SEQ.incrementAndGet() + "-" + System.nanoTime());
    // mkdirs also returns false when the directory already exists, so a name clash fails instead
    // of reusing a directory.
    if (!d.mkdirs()) throw new IOException("mkdir " + d);
    return d;
  }

  static void deleteTree(File f) {
    // A plain file lists as null, which ends the recursion.
    File[] children = f.listFiles();
    if (children != null) for (File c : children) deleteTree(c);
    f.delete();
  }

  /**
   * Stream {@code in} to {@code out}, aborting (returning false) the moment the copied
   * size would exceed {@code max} — the hard size cap. Neither stream is closed.
   */
  static boolean copy(InputStream in, OutputStream out, long max) throws IOException {
    // A missing stream is reported as a failed copy, not an exception.
    if (in == null || out == null) return false;
    byte[] buf = new byte[64 * 1024];
    long total = 0;
    for (int n; (n = in.read(buf)) > 0; ) {
      total += n;
      // Checked before writing, so out never gets the chunk that crosses max, though earlier
      // chunks are already written. A stream of exactly max bytes succeeds.
      if (total > max) return false;
      out.write(buf, 0, n);
    }
    out.flush();
    return true;
  }

  /** The picker MIME types offered for a save import: zip variants and octet-stream. */
  static final String[] PICK_MIME = {
    "application/zip",
    "application/x-zip-compressed",
    "application/x-zip",
    "application/octet-stream",
  };

  /**
   * The import file name to hand native code: the real display name when it is a plain
   * file name with a d2s/d2i extension, otherwise a fixed name carrying ".zip" (zip name
   * or zip MIME type, or no name at all) or ".bin".
   */
  static String pickName(String displayName, String mime) {
    String lower = displayName == null ? null : displayName.toLowerCase(Locale.ROOT);
    // Kept as given only with no slash and no leading dot; the extension test ignores case, so
    // "A.D2S" passes unchanged.
    if (lower != null
        && !displayName.contains("/")
        && !displayName.startsWith(".")
        && (lower.endsWith(".d2s") || lower.endsWith(".d2i"))) {
      return displayName;
    }
    // A null name always falls through to the zip name. For example "a.txt" with "text/plain"
    // gives .bin, but with "application/zip" gives .zip.
    if (lower != null
        && !lower.endsWith(".zip")
        && (mime == null || !mime.toLowerCase(Locale.ROOT).contains("zip"))) {
      return "save_import_pick.bin";
    }
    return "save_import_pick.zip";
  }

  /** The per-pick file-count and byte counters. */
  static final class Budget {
    static final int MAX_FILES = 4096;
    private int files = MAX_FILES;
    private long bytes;

    Budget(long total) {
      bytes = total;
    }

    /** Whether one more entry of {@code total} bytes still fits the remaining budget. */
    boolean fits(long total) {
      // A negative size never fits; a size equal to the remaining bytes does.
      return total >= 0 && files > 0 && total <= bytes;
    }

    /**
     * spend does not check fits, so calling it alone can drive files and bytes below zero.
     */
    void spend(long total) {
      files--;
      // A negative size still uses up one file but no bytes.
      bytes -= total >= 0 ? total : 0;
    }

    int filesLeft() {
      return files;
    }

    long bytesLeft() {
      return bytes;
    }
  }
}
