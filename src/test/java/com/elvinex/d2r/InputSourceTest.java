/*
 * Checks InputSource.isPad: a source counts as a pad only when it carries every bit of a pad
 * source, or when the flag is true.
 */
package com.elvinex.d2r;

import static com.elvinex.d2r.InputSource.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class InputSourceTest {
  @Test public void padNeedsAllBitsOfAPadSource() {
    assertFalse(isPad(SOURCE_KEYBOARD, false));
    assertFalse(isPad(0x0001 | 0x0010, false));
    assertTrue(isPad(SOURCE_GAMEPAD, false));
    assertTrue(isPad(SOURCE_JOYSTICK, false));
    assertTrue(isPad(SOURCE_DPAD | SOURCE_KEYBOARD, false));
    assertTrue(isPad(SOURCE_KEYBOARD, true));
  }
}
