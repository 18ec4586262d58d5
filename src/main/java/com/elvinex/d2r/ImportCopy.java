/*
 * Copies a file or directory tree, skipping nested symbolic links and other non-regular entries,
 * and throws an IOException when nesting goes past MAX_DEPTH or copied bytes pass a limit.
 * treeSize sums regular file lengths under the same depth and link rules without throwing.
 * copyTree starts the recursive copy, which passes one two-slot counter array through every call
 * and reports each written chunk and each skipped entry to the Listener.
 */
package com.elvinex.d2r;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;

/**
 * Bounded recursive tree copy with limits on nesting depth [MAX_DEPTH] and total
 * copied bytes [MAX_BYTES]. Symbolic links are refused.
 */
final class ImportCopy {

    /** Maximum directory nesting depth. */
    static final int MAX_DEPTH = 32;

    /** Default limit on total copied bytes (4 GiB). */
    static final long MAX_BYTES = 4L * 1024L * 1024L * 1024L;

    /**
     * bytes receives the size of each chunk as it is written, while rejected does nothing by
     * default, so an implementor only has to supply bytes.
     */
    interface Listener {
        void bytes(long delta);

        default void rejected(File src, String reason) {
        }
    }

    private ImportCopy() {}

    /** True if the file is a symbolic link. */
    private static boolean isLink(File f) {
        return Files.isSymbolicLink(f.toPath());
    }

    static long treeSize(File src) {
        return treeSize(src, 0);
    }

    private static long treeSize(File src, int depth) {
        Path p = src.toPath();
        // Links, and anything deeper than MAX_DEPTH, count as zero here instead of failing, unlike
        // copy, which throws at the depth limit.
        if (depth > MAX_DEPTH || Files.isSymbolicLink(p)) return 0;
        if (Files.isRegularFile(p, LinkOption.NOFOLLOW_LINKS)) return src.length();
        if (!Files.isDirectory(p, LinkOption.NOFOLLOW_LINKS)) return 0;
        File[] kids = src.listFiles();
        // listFiles returns null when a directory cannot be read, so such a directory adds nothing
        // to the total.
        if (kids == null) return 0;
        long total = 0;
        for (File k : kids) total += treeSize(k, depth + 1);
        return total;
    }

    static void copyTree(File src, File dest, byte[] buf, Listener listener) throws IOException {
        copyTree(src, dest, buf, listener, MAX_BYTES);
    }

    static void copyTree(File src, File dest, byte[] buf, Listener listener, long maxBytes)
            throws IOException {
        // Reject a top-level source that is itself a link.
        if (isLink(src)) {
            listener.rejected(src, "symbolic link");
            throw new IOException("refuse link " + src.getName());
        }
        // total[0] = bytes copied so far, total[1] = limit
        long[] total = new long[] {0L, maxBytes};
        copy(src, dest, buf, listener, 0, total);
    }

    private static void copy(File src, File dest, byte[] buf, Listener listener, int depth,
            long[] total) throws IOException {
        // depth is 0 at the root, so entries up to 32 levels below it are copied and one level
        // deeper throws.
        if (depth > MAX_DEPTH)
            throw new IOException("depth limit " + MAX_DEPTH + " at " + src.getName());
        Path sp = src.toPath();
        // A nested link is skipped and reported instead of failing the copy, while a top-level
        // link throws in copyTree.
        if (Files.isSymbolicLink(sp)) {
            listener.rejected(src, "symbolic link");
            return;
        }
        if (Files.isDirectory(sp, LinkOption.NOFOLLOW_LINKS)) {
            if (!dest.isDirectory() && !dest.mkdirs())
                throw new IOException("mkdir " + dest.getName());
            File[] kids = src.listFiles();
            if (kids == null) throw new IOException("list " + src.getName());
            for (File k : kids) {
                copy(k, new File(dest, k.getName()), buf, listener, depth + 1, total);
            }
            return;
        }
        if (!Files.isRegularFile(sp, LinkOption.NOFOLLOW_LINKS)) {
            listener.rejected(src, "not a regular file");
            return;
        }
        // This pre-check uses the file's current length, so with a 100 byte limit, 60 bytes
        // already copied and a 50 byte file, 110 > 100 throws before the destination is opened.
        if (total[0] + src.length() > total[1])
            throw new IOException("size limit " + total[1] + " bytes exceeded at " + src.getName());
        File parent = dest.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs())
            throw new IOException("mkdir " + parent.getName());
        try (InputStream in = new FileInputStream(src);
                OutputStream out = new FileOutputStream(dest)) {
            int n;
            while ((n = in.read(buf)) > 0) {
                total[0] += n;
                // The limit is checked again per chunk because the file can grow after length()
                // was read. The chunk that crosses the limit is counted but never written or
                // reported to the listener.
                if (total[0] > total[1]) {
                    throw new IOException(
                            "size limit " + total[1] + " bytes exceeded at " + src.getName());
                }
                out.write(buf, 0, n);
                listener.bytes(n);
            }
        }
    }
}
