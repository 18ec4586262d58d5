package com.elvinex.d2r.host;

// Stand-in: the host's part for Robolectric, standing in for what Android gives and Robolectric
// lacks. On Android, Bitmap.copyPixelsToBuffer copies the pixels of a bitmap of any config;
// Robolectric's (legacy graphics) Bitmap copies only 4-byte pixels and throws for ALPHA_8, whose
// bytes TouchOverlay reads to grey the socket art's well. This shadow keeps Robolectric's own and
// copies an ALPHA_8 bitmap as one alpha byte a pixel. Registered in robolectric.properties.

import android.graphics.Bitmap;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowLegacyBitmap;

@Implements(value = Bitmap.class, isInAndroidSdk = false)
public class HostBitmap extends ShadowLegacyBitmap {
  @RealObject private Bitmap bitmap;

  @Implementation
  @Override
  protected void copyPixelsToBuffer(Buffer dst) {
    if (bitmap.getConfig() != Bitmap.Config.ALPHA_8 || !(dst instanceof ByteBuffer)) {
      super.copyPixelsToBuffer(dst);
      return;
    }
    int w = bitmap.getWidth(), h = bitmap.getHeight();
    int[] pixels = new int[w * h];
    bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
    for (int p : pixels) ((ByteBuffer) dst).put((byte) (p >>> 24));
  }
}
