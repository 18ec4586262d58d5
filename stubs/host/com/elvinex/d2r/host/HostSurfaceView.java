package com.elvinex.d2r.host;

// Stand-in: the host's part for Robolectric, standing in for what Android gives and Robolectric
// lacks. Android's window system gives a SurfaceView's holder a Surface and calls the holder's
// callbacks as the surface is made, resized and taken away; Robolectric's holder has no Surface
// and calls nothing. This shadow gives the holder a valid Surface (new Surface(new
// SurfaceTexture(0))) once the view is attached and laid out, calls surfaceCreated and
// surfaceChanged (posted, as the next frame would), surfaceChanged again on a new size, and
// surfaceDestroyed when the view leaves the window. Registered in robolectric.properties.

import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import java.util.ArrayList;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class HostSurfaceView extends ShadowSurfaceView {
  private final Holder holder = new Holder();
  private boolean watching;

  @Implementation
  @Override
  protected SurfaceHolder getHolder() {
    return holder;
  }

  @Override
  public FakeSurfaceHolder getFakeSurfaceHolder() {
    return holder;
  }

  @Implementation
  @Override
  protected void onAttachedToWindow() {
    if (!watching) {
      watching = true;
      realView.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> later());
      realView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
        @Override public void onViewAttachedToWindow(View v) { later(); }
        @Override public void onViewDetachedFromWindow(View v) { holder.destroy(); }
      });
    }
    later();
  }

  private void later() {
    new Handler(Looper.getMainLooper()).post(holder::update);
  }

  /** The holder of one SurfaceView: its Surface and the calls the system makes on its callbacks. */
  public class Holder extends FakeSurfaceHolder {
    private Surface surface;
    private int width, height;

    @Override
    public Surface getSurface() {
      // Android's holder always has a Surface object; it is valid only while the surface exists.
      if (surface == null) {
        surface = new Surface();
        surface.release();
      }
      return surface;
    }

    void update() {
      int w = realView.getWidth(), h = realView.getHeight();
      if (!realView.isAttachedToWindow() || w <= 0 || h <= 0) return;
      boolean made = surface == null || !surface.isValid();
      if (!made && w == width && h == height) return;
      if (made) surface = new Surface(new SurfaceTexture(0));
      width = w;
      height = h;
      for (SurfaceHolder.Callback c : new ArrayList<>(getCallbacks())) {
        if (made) c.surfaceCreated(this);
        c.surfaceChanged(this, PixelFormat.RGBA_8888, w, h);
      }
    }

    void destroy() {
      if (surface == null || !surface.isValid()) return;
      for (SurfaceHolder.Callback c : new ArrayList<>(getCallbacks())) c.surfaceDestroyed(this);
      surface.release();
    }
  }
}
