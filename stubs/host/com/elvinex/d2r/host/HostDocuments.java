package com.elvinex.d2r.host;

// Stand-in: the host's part for Robolectric, standing in for what Android gives and Robolectric
// lacks. On Android the system's document pickers answer with URIs of the external storage
// documents provider (authority com.android.externalstorage.documents, document ids
// "primary:<path under the shared storage>", trees for a picked folder); Robolectric has no such
// provider. This one serves the shared storage folder the same way: a document or a tree's
// children (id, name, type, size), the type, and the file opened for reading or writing.

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.List;
import org.robolectric.Robolectric;

public class HostDocuments extends ContentProvider {
  static final String AUTHORITY = "com.android.externalstorage.documents";

  /** Makes the provider available, as the system always has it. */
  public static void install() {
    Robolectric.setupContentProvider(HostDocuments.class, AUTHORITY);
  }

  /** What the picker answers for a picked (or, for CREATE_DOCUMENT, a created) file or folder. */
  public static Uri uri(File f, boolean tree) {
    String id = "primary:" + root().toPath().relativize(f.toPath());
    return tree ? DocumentsContract.buildTreeDocumentUri(AUTHORITY, id)
        : DocumentsContract.buildDocumentUri(AUTHORITY, id);
  }

  /** The shared storage: the folder that holds Downloads. */
  private static File root() {
    return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getParentFile();
  }

  /** document/ID, tree/ID, tree/T/document/ID and tree/T/document/ID/children. */
  private static File file(Uri u) {
    List<String> p = u.getPathSegments();
    String id = p.get(p.size() > 2 ? 3 : 1);
    return new File(root(), id.substring(id.indexOf(':') + 1));
  }

  @Override
  public boolean onCreate() {
    return true;
  }

  @Override
  public Cursor query(Uri u, String[] cols, String sel, String[] args, String order) {
    File f = file(u);
    File[] rows = u.getPathSegments().size() == 5 ? f.listFiles() : new File[] {f};
    MatrixCursor c = new MatrixCursor(cols);
    if (rows == null || !rows[0].exists()) return c;
    Arrays.sort(rows);
    for (File r : rows) {
      Object[] v = new Object[cols.length];
      for (int i = 0; i < cols.length; i++)
        v[i] = cols[i].equals(Document.COLUMN_DOCUMENT_ID) ? "primary:" + root().toPath().relativize(r.toPath())
            : cols[i].equals(Document.COLUMN_MIME_TYPE) ? (r.isDirectory() ? Document.MIME_TYPE_DIR : type(r))
            : cols[i].equals(Document.COLUMN_SIZE) ? r.length() : r.getName();
      c.addRow(v);
    }
    return c;
  }

  @Override
  public String getType(Uri u) {
    return type(file(u));
  }

  private static String type(File f) {
    return f.getName().endsWith(".zip") ? "application/zip" : "application/octet-stream";
  }

  @Override
  public ParcelFileDescriptor openFile(Uri u, String mode) throws FileNotFoundException {
    File f = file(u);
    if (mode.startsWith("r") && !f.isFile()) throw new FileNotFoundException(u.toString());
    return ParcelFileDescriptor.open(f, ParcelFileDescriptor.parseMode(mode));
  }

  @Override
  public Uri insert(Uri u, ContentValues v) {
    return null;
  }

  @Override
  public int delete(Uri u, String sel, String[] args) {
    return 0;
  }

  @Override
  public int update(Uri u, ContentValues v, String sel, String[] args) {
    return 0;
  }
}
