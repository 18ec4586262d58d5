/*
 * Finds a pack archive in a directory, builds a Plan from its entries, and extracts that plan into
 * a destination tree. plan() lists entries through ZipFile and finds a shared folder prefix in
 * front of ExeFS/main or ExeFS/sdk. It also scans the raw central directory for symbolic-link
 * modes and rejects the whole archive on any unsafe name; otherwise it keeps only ExeFS/ and data/
 * files and records any required paths that are missing. extract() accepts only a Plan whose ok()
 * holds, streams each entry to a ".part" file, checks its size and CRC-32 before moving it over
 * the target, and then re-verifies every target. spaceNeeded() and Reporter support the caller
 * with a free-space estimate and throttled progress events.
 */
package com.elvinex.d2r;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Finds and safely extracts an S2X-compatible pack zip.
 *
 * <p>The central directory is also parsed directly, including ZIP64 records, so that POSIX and
 * ASI symbolic-link metadata can be inspected. Extraction writes only regular files under
 * {@code ExeFS/} and {@code data/}, rejects unsafe paths and symbolic links, and stages every
 * entry before replacing the destination file.</p>
 */
final class S2xZip {
  /**
   * Array order is the search priority in find(), and matching ignores case, so "s2x.zip" is
   * accepted.
   */
  static final String[] PACK_NAMES = {
      "S2X.zip",
      "D2R Mobile.zip",
      "D2R Mobile Plus.zip"};

  interface Progress {
    /**
     * done and total are byte counts; path is the plan path of the current entry, after prefix
     * removal and the build.config renaming.
     */
    void onProgress(long done, long total, String path);
  }

  enum Result {
    OK,
    CANCELLED,
    FAILED
  }

  /**
   * zipName is the raw archive name used for lookup in extract(); path is the destination-relative
   * key; size and crc come from the entry header and are checked after writing.
   */
  static final class Entry {
    final String zipName;
    final String path;
    final long size;
    final long crc;

    private Entry(String zipName, String path, long size, long crc) {
      this.zipName = zipName;
      this.path = path;
      this.size = size;
      this.crc = crc;
    }
  }

  /**
   * When reject is set, files and missing are empty and totalBytes is 0, so only reject makes ok()
   * false; entryCount counts every raw entry, including directories and skipped ones.
   */
  static final class Plan {
    final File zip;
    final String prefix;
    final List<Entry> files;
    final List<String> missing;
    final String reject;
    final long totalBytes;
    final int entryCount;

    private Plan(File zip, String prefix, List<Entry> files, List<String> missing,
                 String reject, long totalBytes, int entryCount) {
      this.zip = zip;
      this.prefix = prefix;
      this.files = files;
      this.missing = missing;
      this.reject = reject;
      this.totalBytes = totalBytes;
      this.entryCount = entryCount;
    }

    boolean ok() {
      return reject == null && missing.isEmpty();
    }
  }

  /**
   * 200 MiB (200 × 2^20 bytes) of headroom added by spaceNeeded(); BUFFER is 64 KiB, used for both
   * copying and checksumming.
   */
  static final long MARGIN = 200L << 20;
  static final int BUFFER = 64 << 10;
  static final long REPORT_BYTES = 1L << 20;
  static final long REPORT_MS = 200L;
  /**
   * A detected prefix may hold at most this many slashes: "a/b/ExeFS/main" gives "a/b/" (two
   * slashes) and is accepted, while "a/b/c/ExeFS/main" is ignored.
   */
  static final int MAX_PREFIX_LEVELS = 2;

  private S2xZip() {
  }

  /**
   * The outer loop runs over PACK_NAMES, so an earlier wanted name wins whatever the directory
   * order; among case variants of one name, the sorted-first regular file wins. Returns null for a
   * null or unlistable directory.
   */
  static File find(File directory) {
    if (directory == null) {
      return null;
    }
    String[] names = directory.list();
    if (names == null) {
      return null;
    }
    Arrays.sort(names);
    for (String wanted : PACK_NAMES) {
      for (String actual : names) {
        if (actual.equalsIgnoreCase(wanted)) {
          File candidate = new File(directory, actual);
          if (candidate.isFile()) {
            return candidate;
          }
        }
      }
    }
    return null;
  }

  static boolean shouldOffer(List<String> missing, File zip) {
    return missing != null && !missing.isEmpty() && zip != null;
  }

  /**
   * Throws when the file is not a regular file, when ZipFile cannot open it, or when the raw
   * central-directory read fails.
   */
  static Plan plan(File zip) throws IOException {
    if (zip == null || !zip.isFile()) {
      throw new IOException("no zip: " + zip);
    }
    try (ZipFile archive = new ZipFile(zip)) {
      ArrayList<ZipEntry> raw = new ArrayList<>();
      Enumeration<? extends ZipEntry> enumeration = archive.entries();
      while (enumeration.hasMoreElements()) {
        raw.add(enumeration.nextElement());
      }

      // The prefix is computed from all raw entries before filtering, so entries outside it are
      // dropped below.
      String prefix = detectPrefix(raw);
      Set<String> symlinks = symlinkNames(zip);
      LinkedHashMap<String, Entry> selected = new LinkedHashMap<>();
      for (ZipEntry found : raw) {
        String name = norm(found.getName());
        // Every entry is screened on its normalized name, including directories and entries that
        // would later be skipped, so one bad name rejects the whole archive.
        String reject = unsafe(name, symlinks.contains(name));
        if (reject != null) {
          return new Plan(
              zip, prefix, new ArrayList<>(), new ArrayList<>(), reject, 0L, raw.size());
        }
        if (found.isDirectory() || name.endsWith("/")) {
          continue;
        }
        if (!prefix.isEmpty()) {
          if (!name.startsWith(prefix)) {
            continue;
          }
          name = name.substring(prefix.length());
        }
        String relative = stripDotSlash(name);
        if (relative.isEmpty() || junk(relative)) {
          continue;
        }
        if (!relative.startsWith("ExeFS/") && !relative.startsWith("data/")) {
          continue;
        }
        // data/build.config is stored as data/.build.config; an entry that came from a hidden
        // .build.config is never replaced.
        String key = relative.equals("data/build.config") ? "data/.build.config" : relative;
        // For a repeated key the later entry replaces the earlier one, but the LinkedHashMap keeps
        // the key's first position in extraction order.
        Entry old = selected.get(key);
        if (old != null && norm(old.zipName).endsWith("/.build.config")) {
          continue;
        }
        selected.put(key, new Entry(
            found.getName(), key, Math.max(0L, found.getSize()), found.getCrc()));
      }

      List<Entry> files = new ArrayList<>(selected.values());
      boolean hasMain = false;
      boolean hasSdk = false;
      boolean hasBuild = false;
      boolean hasData = false;
      for (Entry entry : files) {
        if (entry.path.equals("ExeFS/main")) {
          hasMain = true;
        } else if (entry.path.equals("ExeFS/sdk")) {
          hasSdk = true;
        } else if (entry.path.equals("data/.build.config")) {
          hasBuild = true;
        }
        // indexOf('/', 5) searches after the five characters of "data/", so "data/a.data" counts
        // and "data/x/a.data" does not.
        if (entry.path.startsWith("data/") && entry.path.endsWith(".data")
            && entry.path.indexOf('/', 5) < 0) {
          hasData = true;
        }
      }

      // Missing paths are listed as the four fixed requirements first, then each
      // PackGenerator.INPUTS path absent from files, without duplicates.
      ArrayList<String> missing = new ArrayList<>();
      if (!hasMain) {
        missing.add("ExeFS/main");
      }
      if (!hasSdk) {
        missing.add("ExeFS/sdk");
      }
      if (!hasBuild) {
        missing.add("data/.build.config");
      }
      if (!hasData) {
        missing.add("data/*.data");
      }
      for (String path : PackGenerator.INPUTS) {
        boolean present = false;
        for (Entry entry : files) {
          if (entry.path.equals(path)) {
            present = true;
            break;
          }
        }
        if (!present && !missing.contains(path)) {
          missing.add(path);
        }
      }

      long total = 0L;
      for (Entry entry : files) {
        total += entry.size;
      }
      return new Plan(zip, prefix, files, missing, null, total, raw.size());
    }
  }

  static Result extract(Plan plan, File destination, Progress progress, AtomicBoolean cancel)
      throws IOException {
    // A plan that is not ok() yields FAILED rather than an exception.
    if (plan == null || plan.reject != null || !plan.missing.isEmpty() || destination == null) {
      return Result.FAILED;
    }
    // The canonical root lets inside() compare resolved paths; isDirectory is checked again after
    // mkdirs in case the directory appeared meanwhile.
    File root = destination.getCanonicalFile();
    if (!root.isDirectory() && !root.mkdirs() && !root.isDirectory()) {
      return Result.FAILED;
    }

    Reporter reporter = new Reporter(progress, plan.totalBytes);
    long completed = 0L;
    byte[] buffer = new byte[BUFFER];
    try (ZipFile archive = new ZipFile(plan.zip)) {
      for (Entry entry : plan.files) {
        if (cancelled(cancel)) {
          return Result.CANCELLED;
        }

        // Canonicalization in inside() resolves links that already exist in the destination, so a
        // target that leads out of root fails.
        File target = new File(root, entry.path);
        if (!inside(root, target)) {
          return Result.FAILED;
        }
        // A target that already matches size and CRC is counted as done without rewriting, so an
        // interrupted run can resume.
        if (complete(target, entry)) {
          completed += entry.size;
          reporter.update(completed, entry.path, false);
          continue;
        }

        File parent = target.getParentFile();
        if (parent != null && !(parent.isDirectory() || parent.mkdirs() || parent.isDirectory())) {
          return Result.FAILED;
        }

        // The staging file sits beside the target, so the move stays within one directory; a
        // leftover ".part" from an earlier run is overwritten.
        File staging = new File(parent, target.getName() + ".part");
        // Looked up by the original archive name, since entry.path may be renamed or have its
        // prefix stripped.
        ZipEntry source = archive.getEntry(entry.zipName);
        if (source == null) {
          return Result.FAILED;
        }

        CRC32 checksum = new CRC32();
        long written = 0L;
        boolean stopped = false;
        try (InputStream input = archive.getInputStream(source);
             OutputStream output = new FileOutputStream(staging)) {
          while (true) {
            // Cancellation is polled before each read of up to 64 KiB.
            if (cancelled(cancel)) {
              stopped = true;
              break;
            }
            int read = input.read(buffer);
            if (read < 0) {
              break;
            }
            output.write(buffer, 0, read);
            checksum.update(buffer, 0, read);
            written += read;
            reporter.update(completed + written, entry.path, false);
          }
        } catch (IOException error) {
          delete(staging);
          throw error;
        }

        if (stopped) {
          delete(staging);
          return Result.CANCELLED;
        }
        // The target is replaced only by content whose byte count and CRC-32 match the header.
        if (written != entry.size || checksum.getValue() != entry.crc) {
          delete(staging);
          return Result.FAILED;
        }

        Files.move(staging.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        completed += entry.size;
        reporter.update(completed, entry.path, false);
      }
    }

    // Every target is reread from disk, so OK means all files match at this point, at the cost of
    // reading every byte again.
    for (Entry entry : plan.files) {
      File target = new File(root, entry.path);
      if (!target.isFile() || target.length() != entry.size || crc32(target) != entry.crc) {
        return Result.FAILED;
      }
    }
    // Sends a final total/total event with the last path, or "" for an empty plan.
    reporter.finish(plan.files.isEmpty() ? "" : plan.files.get(plan.files.size() - 1).path);
    return Result.OK;
  }

  /**
   * Example: totalBytes of 1024 MiB with 300 MiB already complete gives 724 + 200 = 924 MiB; a
   * null plan gives only MARGIN. Each existing target is read in full to check its CRC.
   */
  static long spaceNeeded(Plan plan, File destination) {
    long recoverable = 0L;
    if (plan != null && destination != null) {
      for (Entry entry : plan.files) {
        if (complete(new File(destination, entry.path), entry)) {
          recoverable += entry.size;
        }
      }
    }
    long additional = (plan == null ? 0L : plan.totalBytes) - recoverable;
    if (additional < 0L) {
      additional = 0L;
    }
    return additional + MARGIN;
  }

  /**
   * Each entry named "ExeFS/main" or "ExeFS/sdk", or ending in "/" plus one of them, yields the
   * text before the marker; e.g. "Pack/ExeFS/main" gives "Pack/". Two different results give "",
   * and so does finding none, so entries are then used from the archive top level.
   */
  private static String detectPrefix(List<ZipEntry> entries) {
    String prefix = null;
    for (ZipEntry entry : entries) {
      String name = norm(entry.getName());
      if (name.startsWith("__MACOSX/")) {
        continue;
      }
      String found = null;
      for (String marker : new String[] {"ExeFS/main", "ExeFS/sdk"}) {
        if (!name.equals(marker) && !name.endsWith("/" + marker)) {
          continue;
        }
        // The candidate keeps its trailing slash, so plan() can strip it with a plain substring.
        String candidate = name.substring(0, name.length() - marker.length());
        int slashes = 0;
        for (int i = 0; i < candidate.length(); i++) {
          if (candidate.charAt(i) == '/') {
            slashes++;
          }
        }
        if (slashes <= MAX_PREFIX_LEVELS) {
          found = candidate;
        }
      }
      if (found == null) {
        continue;
      }
      if (prefix == null) {
        prefix = found;
      } else if (!prefix.equals(found)) {
        return "";
      }
    }
    return prefix == null ? "" : prefix;
  }

  /**
   * Returns a reason string or null. The drive-letter test also catches "C:foo"; ".." in any
   * segment is rejected, even in "a/../a", while "." segments pass.
   */
  private static String unsafe(String name, boolean symlink) {
    if (name.isEmpty()) {
      return "empty entry name";
    }
    if (name.startsWith("/") || name.startsWith("\\")) {
      return "absolute path: " + name;
    }
    if (name.length() >= 2 && Character.isLetter(name.charAt(0)) && name.charAt(1) == ':') {
      return "absolute path: " + name;
    }
    for (String segment : name.split("/")) {
      if (segment.equals("..")) {
        return "parent path: " + name;
      }
    }
    if (symlink) {
      return "symbolic link: " + name;
    }
    return null;
  }

  /**
   * Any structural inconsistency returns the set gathered so far instead of throwing, so plan()
   * then treats the remaining entries as ordinary files.
   */
  private static Set<String> symlinkNames(File zip) throws IOException {
    Set<String> symlinks = new HashSet<>();
    try (RandomAccessFile file = new RandomAccessFile(zip, "r")) {
      long fileLength = file.length();
      // End record (22 bytes) plus the largest possible archive comment.
      int searchLength = (int) Math.min(fileLength, 0xffffL + 22L);
      byte[] tail = new byte[searchLength];
      long tailOffset = fileLength - searchLength;
      file.seek(tailOffset);
      file.readFully(tail);

      int end = -1;
      // Scanning backwards from the last offset where a 22-byte record fits finds the end record
      // nearest the end of the file.
      for (int offset = tail.length - 22; offset >= 0; offset--) {
        if (readU32(tail, offset) == 0x06054b50L) {
          end = offset;
          break;
        }
      }
      if (end < 0) {
        return symlinks;
      }

      // In the end-of-central-directory record, offsets 10, 12 and 16 hold the total entry count,
      // the directory size and the directory start.
      long centralCount = readU16(tail, end + 10);
      long centralSize = readU32(tail, end + 12);
      long centralOffset = readU32(tail, end + 16);
      // All-ones values mean the real figures live in the ZIP64 end record, found through the
      // 20-byte locator just before this record.
      if (centralCount == 0xffff || centralSize == 0xffffffffL
          || centralOffset == 0xffffffffL) {
        long eocdOffset = tailOffset + end;
        if (eocdOffset >= 20L) {
          byte[] locator = new byte[20];
          file.seek(eocdOffset - 20L);
          file.readFully(locator);
          if (readU32(locator, 0) == 0x07064b50L) {
            long zip64EndOffset = readU64(locator, 8);
            // readU64 gives a negative long when the top bit is set, so the >= 0 test rejects such
            // offsets.
            if (zip64EndOffset >= 0L && zip64EndOffset + 56L <= fileLength) {
              byte[] zip64End = new byte[56];
              file.seek(zip64EndOffset);
              file.readFully(zip64End);
              if (readU32(zip64End, 0) == 0x06064b50L) {
                centralCount = readU64(zip64End, 32);
                centralSize = readU64(zip64End, 40);
                centralOffset = readU64(zip64End, 48);
              }
            }
          }
        }
      }
      // The whole directory must fit in one array and lie inside the file.
      if (centralCount <= 0L || centralSize <= 0L || centralSize > Integer.MAX_VALUE
          || centralOffset < 0L || centralOffset + centralSize > fileLength) {
        return symlinks;
      }

      byte[] directory = new byte[(int) centralSize];
      file.seek(centralOffset);
      file.readFully(directory);
      int offset = 0;
      for (long entryIndex = 0; entryIndex < centralCount; entryIndex++) {
        if (offset + 46 > directory.length
            || readU32(directory, offset) != 0x02014b50L) {
          return symlinks;
        }
        // The upper 16 bits of the external attributes hold the Unix mode; file-type bits 0xa000
        // under mask 0xf000 mark a symbolic link. The header is 46 bytes, with name, extra and
        // comment lengths at 28, 30 and 32.
        int mode = (int) (readU32(directory, offset + 38) >>> 16);
        int nameLength = readU16(directory, offset + 28);
        int extraLength = readU16(directory, offset + 30);
        int commentLength = readU16(directory, offset + 32);
        int nameOffset = offset + 46;
        int extraOffset = nameOffset + nameLength;
        if (extraOffset + extraLength > directory.length) {
          return symlinks;
        }

        boolean symlink = (mode & 0xf000) == 0xa000 || asiSymlink(directory, extraOffset, extraLength);
        if (symlink) {
          // Names are decoded as UTF-8 whatever the entry flags, then normalized as in plan() so
          // set lookups match.
          String name = new String(directory, nameOffset, nameLength, StandardCharsets.UTF_8);
          symlinks.add(norm(name));
        }
        // The comment length is not bounds-checked here; the next iteration's offset + 46 test
        // stops an overrun.
        offset = extraOffset + extraLength + commentLength;
      }
    }
    return symlinks;
  }

  /**
   * Walks extra-field blocks of (id, size, data); an ASi Unix block (id 0x756e) carries the mode
   * after a 4-byte CRC, hence dataOffset + 4. A truncated block ends the walk with false.
   */
  private static boolean asiSymlink(byte[] bytes, int offset, int length) {
    int cursor = offset;
    int limit = offset + length;
    while (cursor + 4 <= limit) {
      int headerId = readU16(bytes, cursor);
      int dataSize = readU16(bytes, cursor + 2);
      int dataOffset = cursor + 4;
      if (dataOffset + dataSize > limit) {
        return false;
      }
      if (headerId == 0x756e && dataSize >= 6 && (readU16(bytes, dataOffset + 4) & 0xf000) == 0xa000) {
        return true;
      }
      cursor = dataOffset + dataSize;
    }
    return false;
  }

  /**
   * Little-endian reads, as the ZIP format uses.
   */
  private static int readU16(byte[] bytes, int offset) {
    return (bytes[offset] & 0xff) | ((bytes[offset + 1] & 0xff) << 8);
  }

  private static long readU32(byte[] bytes, int offset) {
    return (bytes[offset] & 0xffL) | ((bytes[offset + 1] & 0xffL) << 8)
        | ((bytes[offset + 2] & 0xffL) << 16) | ((bytes[offset + 3] & 0xffL) << 24);
  }

  private static long readU64(byte[] bytes, int offset) {
    return readU32(bytes, offset) | (readU32(bytes, offset + 4) << 32);
  }

  /**
   * Turns null into "", backslashes into slashes and strips any number of leading "./".
   */
  private static String norm(String name) {
    name = name == null ? "" : name.replace('\\', '/');
    return stripDotSlash(name);
  }

  private static String stripDotSlash(String value) {
    while (value.startsWith("./")) {
      value = value.substring(2);
    }
    return value;
  }

  /**
   * Skips macOS metadata folders and .DS_Store files at any depth.
   */
  private static boolean junk(String relative) {
    if (relative.startsWith("__MACOSX/")) {
      return true;
    }
    int slash = relative.lastIndexOf('/');
    String name = slash >= 0 ? relative.substring(slash + 1) : relative;
    return name.equals(".DS_Store");
  }

  private static boolean cancelled(AtomicBoolean cancel) {
    return cancel != null && cancel.get();
  }

  private static boolean inside(File root, File target) {
    try {
      String parent = root.getCanonicalPath();
      String child = target.getCanonicalPath();
      // Appending the separator keeps "/dest2" from counting as inside "/dest"; a canonicalization
      // error counts as outside.
      return child.equals(parent) || child.startsWith(parent + File.separator);
    } catch (IOException error) {
      return false;
    }
  }

  /**
   * The cheap length check runs first, so the full CRC read happens only for same-sized files; a
   * read error counts as incomplete.
   */
  private static boolean complete(File target, Entry entry) {
    if (!target.isFile() || target.length() != entry.size) {
      return false;
    }
    try {
      return crc32(target) == entry.crc;
    } catch (IOException error) {
      return false;
    }
  }

  private static long crc32(File file) throws IOException {
    CRC32 checksum = new CRC32();
    byte[] buffer = new byte[BUFFER];
    try (InputStream input = Files.newInputStream(file.toPath())) {
      int read;
      while ((read = input.read(buffer)) > 0) {
        checksum.update(buffer, 0, read);
      }
    }
    return checksum.getValue();
  }

  /**
   * Errors are swallowed, so a staging file may remain after a failure.
   */
  private static void delete(File file) {
    try {
      Files.deleteIfExists(file.toPath());
    } catch (IOException ignored) {
    }
  }

  /**
   * An event is sent when forced, after at least 1 MiB since the last report, or when the count
   * changed and 200 ms have passed. With the last report at 5 MiB, 5.5 MiB after 250 ms reports
   * and 5.5 MiB after 100 ms does not. lastMs starts at construction, so a report within the first
   * 200 ms needs 1 MiB.
   */
  private static final class Reporter {
    private final Progress cb;
    private final long total;
    private long lastBytes;
    private long lastMs = System.currentTimeMillis();

    Reporter(Progress callback, long total) {
      this.cb = callback;
      this.total = total;
    }

    void update(long completed, String path, boolean force) {
      if (cb == null) {
        return;
      }
      long now = System.currentTimeMillis();
      if (!force && completed - lastBytes < REPORT_BYTES
          && (completed == lastBytes || now - lastMs < REPORT_MS)) {
        return;
      }
      lastBytes = completed;
      lastMs = now;
      cb.onProgress(completed, total, path);
    }

    void finish(String path) {
      if (cb != null) {
        cb.onProgress(total, total, path);
      }
    }
  }
}
