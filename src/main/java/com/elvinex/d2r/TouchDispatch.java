package com.elvinex.d2r;

import java.util.Arrays;

/**
 * Multitouch state machine. Up to {@link #MAX} concurrent pointers are tracked by slot;
 * each pointer's point comes from the {@link Projection}.
 *
 * <p>Android-free: coordinates are passed in and events surface through {@link Out},
 * so the slot lifecycle (down/move/up/cancel) is unit-testable without Android classes.
 */
final class TouchDispatch {
  /** Contacts tracked at once — fingers beyond this are ignored. */
  static final int MAX = 16;

  /**
   * One contact event: (type, slot, x, y), where (x, y) are the projected point divided
   * by density. Types: 0 down, 1 move, 2 up, 3 cancel.
   */
  interface Out {
    void event(int type, int slot, float x, float y);

    /**
     * Raw contacts normalized to the picture (or view) size. Arrays are length
     * {@link #MAX}; only the first count entries are meaningful.
     */
    void raw(int count, int[] ids, float[] xs, float[] ys);
  }

  /** Map a view coordinate into {@code out}; false = outside the picture. */
  interface Projection {
    boolean map(float vx, float vy, float[] out);
  }

  private final float density;
  private final Out out;
  private final Projection projection;
  private final int[] ids = new int[MAX]; // pointer id per slot, -1 = free
  private final float[] px = new float[MAX]; // last projected position per slot
  private final float[] py = new float[MAX];
  private final int[] rawIds = new int[MAX];
  private final float[] rawXs = new float[MAX];
  private final float[] rawYs = new float[MAX];
  private final float[] rect = new float[4];
  private final float[] pt = new float[2];
  private int viewW, viewH;
  private boolean rectValid;

  TouchDispatch(float density, Out out, Projection projection) {
    // The negated test also rejects NaN; send divides by density.
    if (!(density > 0f)) throw new IllegalArgumentException("density " + density);
    if (out == null || projection == null) throw new IllegalArgumentException("out / projection");
    this.density = density;
    this.out = out;
    this.projection = projection;
    Arrays.fill(ids, -1);
  }

  void setViewSize(int w, int h) {
    viewW = Math.max(0, w);
    viewH = Math.max(0, h);
  }

  /**
   * Store a new picture rectangle. An unchanged rectangle (all edges within half a
   * pixel) is ignored and returns false; a changed one cancels every active contact.
   */
  boolean updatePicture(float[] next) {
    if (next == null || next.length < 4) return false;
    // The first rectangle always counts as changed; otherwise a move below half a pixel, e.g.
    // width 1080.0 to 1080.4, is ignored.
    boolean changed =
        !rectValid
            || Math.abs(next[0] - rect[0]) >= 0.5f
            || Math.abs(next[1] - rect[1]) >= 0.5f
            || Math.abs(next[2] - rect[2]) >= 0.5f
            || Math.abs(next[3] - rect[3]) >= 0.5f;
    if (!changed) return false;

    // Already-down fingers carry coordinates from the old rectangle; end them.
    cancel();
    rect[0] = next[0];
    rect[1] = next[1];
    rect[2] = next[2];
    rect[3] = next[3];
    // A rectangle under one pixel wide or high stays invalid, so raw output falls back to the view
    // size and the next update always counts as changed.
    rectValid = next[2] >= 1f && next[3] >= 1f;
    publishRaw();
    return true;
  }

  /**
   * A new finger goes down. Returns whether it got a slot: an untracked pointer whose
   * point maps inside the picture takes the lowest free slot; otherwise it is ignored.
   */
  boolean down(int pointerId, float x, float y) {
    boolean taken = false;
    // An already tracked pointer, a point outside the picture, or all MAX slots in use leaves the
    // finger untracked.
    if (slot(pointerId) < 0 && projection.map(x, y, pt)) {
      for (int i = 0; i < MAX; i++) {
        if (ids[i] < 0) {
          ids[i] = pointerId;
          px[i] = pt[0];
          py[i] = pt[1];
          send(0, i);
          taken = true;
          break;
        }
      }
    }
    publishRaw();
    return taken;
  }

  /** A tracked finger moved; its slot takes the newly projected point. */
  void move(int pointerId, float x, float y) {
    int s = slot(pointerId);
    if (s >= 0) {
      // The map result is ignored here, so a finger dragged outside the picture stays tracked.
      projection.map(x, y, pt);
      px[s] = pt[0];
      py[s] = pt[1];
      send(1, s);
    }
    publishRaw();
  }

  /** A lifted finger gives its slot back for the next contact. */
  void up(int pointerId, float x, float y) {
    int s = slot(pointerId);
    if (s >= 0) {
      projection.map(x, y, pt);
      px[s] = pt[0];
      py[s] = pt[1];
      send(2, s);
      // The slot is freed only after the up event, which still reads its position.
      ids[s] = -1;
    }
    publishRaw();
  }

  /** Cancels and releases every active slot. */
  void cancel() {
    for (int i = 0; i < MAX; i++) {
      if (ids[i] >= 0) {
        send(3, i);
        ids[i] = -1; // the slot is RELEASED, not merely muted
      }
    }
    publishRaw();
  }

  /** Clears the slot mapping without sending any cancellation. */
  void reset() {
    // No events and no raw publish; positions in px and py are left as they were.
    Arrays.fill(ids, -1);
  }

  int active() {
    int n = 0;
    for (int id : ids) if (id >= 0) n++;
    return n;
  }

  private int slot(int pointerId) {
    for (int i = 0; i < MAX; i++) if (ids[i] == pointerId) return i;
    return -1;
  }

  private void send(int type, int slot) {
    // Example: density 2.0 and px 300 gives x 150.
    out.event(type, slot, px[slot] / density, py[slot] / density);
  }

  private void publishRaw() {
    float w = rectValid ? rect[2] : viewW;
    float h = rectValid ? rect[3] : viewH;
    int n = 0;
    // A zero width or height publishes count 0 even with fingers down.
    if (w > 0f && h > 0f) {
      for (int i = 0; i < MAX; i++) {
        if (ids[i] >= 0) {
          // Entries are packed in slot order and hold slot indices, not pointer ids; slots 0 and 3
          // active give ids [0, 3] and count 2.
          rawIds[n] = i;
          rawXs[n] = px[i] / w;
          rawYs[n] = py[i] / h;
          n++;
        }
      }
    }
    out.raw(n, rawIds, rawXs, rawYs);
  }
}
