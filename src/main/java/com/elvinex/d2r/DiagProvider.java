/*
 * Serves the app's own files to other apps, read-only, through content URIs whose first segment
 * picks a root: "files" for the internal files dir, "external" for the external files dir. uriFor
 * turns a file into such a URI and fileFor turns a URI back into a file. Both compare canonical
 * paths against the root, so a path that leads outside its root gets no URI and no file. query
 * reports only a name and a size, and getType guesses the MIME type from the extension. openFile
 * opens a file only in mode "r", while insert, delete and update always throw.
 */
package com.elvinex.d2r;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Lets a share target read the app's own files, read-only: content://com.elvinex.d2r.diag/files/...
 * under the files dir and .../external/... under the external files dir. Any other path is
 * refused.
 */
public final class DiagProvider extends ContentProvider {
  private static final String AUTHORITY = "com.elvinex.d2r.diag";
  private static final String[] COLUMNS = {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};

  /** The URI that serves f, or null when f lies outside the app's folders. */
  static Uri uriFor(Context c, File f) {
    // names[i] pairs with roots(c)[i], and fileFor relies on the same order: "files" is index 0
    // and "external" is index 1.
    String[] names = {"files", "external"};
    File[] roots = roots(c);
    try {
      String path = f.getCanonicalPath();
      for (int i = 0; i < roots.length; i++) {
        // getExternalFilesDir may return null when external storage is unavailable, so that root
        // is skipped.
        if (roots[i] == null) continue;
        // The trailing separator stops a sibling folder from matching. For example,
        // /data/x/files2/a does not start with /data/x/files/. The root folder itself also fails
        // the check and gets no URI.
        String root = roots[i].getCanonicalPath() + File.separator;
        if (path.startsWith(root)) {
          Uri.Builder b =
              new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath(names[i]);
          for (String s : path.substring(root.length()).split(File.separator)) b.appendPath(s);
          return b.build();
        }
      }
    } catch (IOException e) {
      // An unreadable path is served by no URI.
    }
    return null;
  }

  private static File[] roots(Context c) {
    return new File[] {c.getFilesDir(), c.getExternalFilesDir(null)};
  }

  /** The file a URI names, or null when it is not one of the app's own files. */
  private File fileFor(Uri uri) {
    List<String> seg = uri.getPathSegments();
    // A URI needs the root segment plus at least one name, so a bare .../files naming the root is
    // refused.
    if (seg.size() < 2) return null;
    int i = "files".equals(seg.get(0)) ? 0 : "external".equals(seg.get(0)) ? 1 : -1;
    File root = i < 0 ? null : roots(getContext())[i];
    if (root == null) return null;
    try {
      File f = new File(root, String.join(File.separator, seg.subList(1, seg.size())));
      // The canonical path settles ".." and links that lead out of the folder.
      String path = f.getCanonicalPath();
      return path.startsWith(root.getCanonicalPath() + File.separator) ? new File(path) : null;
    } catch (IOException e) {
      return null;
    }
  }

  @Override
  public boolean onCreate() {
    return true;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
    File f = fileFor(uri);
    if (f == null) return null;
    // A null projection asks for both default columns. A requested column that is neither name nor
    // size stays null in the single row.
    String[] cols = projection != null ? projection : COLUMNS;
    Object[] row = new Object[cols.length];
    for (int i = 0; i < cols.length; i++) {
      if (OpenableColumns.DISPLAY_NAME.equals(cols[i])) row[i] = f.getName();
      else if (OpenableColumns.SIZE.equals(cols[i])) row[i] = f.length();
    }
    MatrixCursor c = new MatrixCursor(cols, 1);
    c.addRow(row);
    return c;
  }

  @Override
  public String getType(Uri uri) {
    String name = uri.getLastPathSegment();
    // A name without a dot gives an empty extension. For example, "Crash.LOG" looks up "log". Any
    // extension with no known type falls back to application/octet-stream.
    int dot = name == null ? -1 : name.lastIndexOf('.');
    String ext = dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
    return type != null ? type : "application/octet-stream";
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    File f = fileFor(uri);
    // Only the exact mode "r" is served; "rw", "w" or "wt" all throw.
    if (f == null || !"r".equals(mode)) {
      throw new FileNotFoundException("拒绝：" + uri + "（" + mode + "）");
    }
    return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    throw new UnsupportedOperationException("只读");
  }

  @Override
  public int delete(Uri uri, String selection, String[] args) {
    throw new UnsupportedOperationException("只读");
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] args) {
    throw new UnsupportedOperationException("只读");
  }
}
