/*
 * Checks that DiagProvider serves a file from the external files folder through a content URI,
 * returning its bytes, display name and size. It also checks that files elsewhere in the app's
 * data are refused, both when uriFor builds a URI and when a hand-made path with a parent step is
 * opened.
 */
package com.elvinex.d2r;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DiagProviderTest {
  @Test
  public void sharedFileOpensWithItsBytesNameAndSizeAndPathsOutsideAreRefused() throws Exception {
    Context app = RuntimeEnvironment.getApplication();
    ContentResolver cr = app.getContentResolver();
    byte[] bytes = {80, 75, 5, 6, 0};
    // The space in the name checks that the display name comes back exactly as written, not
    // URL-encoded.
    File f = new File(app.getExternalFilesDir(null), "share/gen log.zip");
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), bytes);

    Uri uri = DiagProvider.uriFor(app, f);
    try (InputStream in = cr.openInputStream(uri)) {
      assertArrayEquals(bytes, in.readAllBytes());
    }
    try (Cursor c = cr.query(uri, null, null, null, null)) {
      c.moveToFirst();
      assertEquals("gen log.zip", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
      assertEquals(bytes.length, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
    }

    // shared_prefs lies beside the files folder, outside what the provider serves, so uriFor gives
    // null for it.
    File prefs = new File(app.getFilesDir().getParentFile(), "shared_prefs/p.xml");
    prefs.getParentFile().mkdirs();
    Files.write(prefs.toPath(), bytes);
    assertNull(DiagProvider.uriFor(app, prefs));
    try {
      // The URI is built by hand because uriFor refuses this file; the .. segment tries to climb
      // out of files into shared_prefs.
      cr.openInputStream(Uri.parse("content://com.elvinex.d2r.diag/files/../shared_prefs/p.xml"));
      fail("a path outside the app's folders was served");
    } catch (FileNotFoundException expected) {
    }
  }
}
