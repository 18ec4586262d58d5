/*
 * Tests TouchDispatch, which gives each pointer the lowest free finger slot and sends events in
 * points (pixels divided by density) for contacts that start inside the picture. It also reports
 * raw contacts scaled to the view, or to the picture once one is set. Events are recorded as
 * "type/finger@x,y": 0 down, 1 move, 2 up, 3 cancel.
 */
package com.elvinex.d2r;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

public class TouchDispatchTest {
  final List<String> events = new ArrayList<>();
  /**
   * The last raw report: the count, then slot:x,y for each contact.
   */
  String raw;
  /** Density 2; the picture is x < 1000, points map unchanged. */
  final TouchDispatch t = new TouchDispatch(2f, new TouchDispatch.Out() {
    @Override public void event(int type, int finger, float px, float py) {
      events.add(type + "/" + finger + "@" + px + "," + py);
    }

    @Override public void raw(int count, int[] ids, float[] xs, float[] ys) {
      StringBuilder b = new StringBuilder().append(count);
      for (int i = 0; i < count; i++) b.append(' ').append(ids[i]).append(':').append(xs[i]).append(',').append(ys[i]);
      raw = b.toString();
    }
  }, (vx, vy, out) -> {
    out[0] = vx;
    out[1] = vy;
    return vx < 1000;
  });

  @Test public void slotsFollowPointersLowestFreeFirst() {
    assertTrue(t.down(5, 100, 40));
    assertTrue(t.down(9, 200, 60));
    // A repeated pointer id, or a point outside the picture (x >= 1000), is refused; once a
    // contact is down, a move outside the picture is still sent.
    assertFalse(t.down(9, 200, 60));
    assertFalse(t.down(3, 2000, 0));
    t.move(5, 3000, 80);
    t.up(5, 120, 40);
    // Up freed slot 0, so pointer 3 takes it: the lowest free slot is used.
    assertTrue(t.down(3, 300, 20));
    assertEquals(Arrays.asList("0/0@50.0,20.0", "0/1@100.0,30.0", "1/0@1500.0,40.0",
        "2/0@60.0,20.0", "0/0@150.0,10.0"), events);
    for (int i = 0; i < TouchDispatch.MAX; i++) t.down(100 + i, 1, 1);
    assertEquals(TouchDispatch.MAX, t.active());
    events.clear();
    // reset drops all MAX contacts without sending any events.
    t.reset();
    assertEquals(0, t.active());
    assertTrue(events.isEmpty());
  }

  @Test public void pictureChangeCancelsContactsAndScalesRaw() {
    t.setViewSize(400, 800);
    t.down(7, 100, 200);
    assertEquals("1 0:0.25,0.25", raw);
    // A new picture returns true and cancels every contact, sending type 3 at the last point and
    // leaving no contact active.
    assertTrue(t.updatePicture(new float[] {0, 0, 200, 400}));
    assertEquals(Arrays.asList("0/0@50.0,100.0", "3/0@50.0,100.0"), events);
    assertEquals(0, t.active());
    // Raw is now scaled by the picture's 200x400, so 100,200 becomes 0.5,0.5; by the view's
    // 400x800 it was 0.25,0.25.
    t.down(8, 100, 200);
    assertEquals("1 0:0.5,0.5", raw);
    // A 0.4 shift is ignored and the contact stays, while a 0.5 change in size counts.
    assertFalse(t.updatePicture(new float[] {0.4f, 0, 200.4f, 400}));
    assertEquals(1, t.active());
    assertTrue(t.updatePicture(new float[] {0, 0, 200.5f, 400}));
    assertTrue(t.updatePicture(new float[] {0, 0, 0.5f, 0.5f}));
    t.setViewSize(0, 0);
    t.down(9, 1, 1);
    // With the view size at zero, raw reports no contacts.
    assertEquals("0", raw);
    assertTrue(t.updatePicture(new float[] {0, 0, 0.5f, 0.5f}));
  }
}
