/*
 * Checks which button gamepad A acts on, how dispatch routes it, and which glyph labels A for a
 * controller vendor.
 */
package com.elvinex.d2r;

import static com.elvinex.d2r.GenScreenKeys.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class GenScreenKeysTest {
  /**
   * The first flag allows Share and the second allows Retry; the focused button wins if allowed,
   * else Retry, else Share.
   */
  @Test public void aTargetPrefersFocusedThenRetryThenShare() {
    assertEquals(SHARE, aTarget(SHARE, true, true));
    assertEquals(RETRY, aTarget(SHARE, false, true));
    assertEquals(RETRY, aTarget(NONE, true, true));
    assertEquals(SHARE, aTarget(RETRY, true, false));
    assertEquals(NONE, aTarget(SHARE, false, false));
  }

  @Test public void dispatchRunsTheMatchingButtonAndGlyphFollowsVendor() {
    StringBuilder ran = new StringBuilder();
    // NONE and 7 match no button, so only Share and Retry append.
    for (int a : new int[] {SHARE, RETRY, NONE, 7}) dispatch(a, () -> ran.append('A'), () -> ran.append('B'));
    assertEquals("AB", ran.toString());
    assertEquals("\u2715", aGlyph(VENDOR_SONY));
    // A vendor id other than Sony's gets the plain letter.
    assertEquals("A", aGlyph(0x045e));
  }
}
