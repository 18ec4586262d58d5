/*
 * Checks BootFailKeys by running dispatch with runnables that record which action ran, so each
 * pressA result shows what gamepad A would trigger.
 */
package com.elvinex.d2r;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BootFailKeysTest {
  private final StringBuilder ran = new StringBuilder();

  /** Gamepad A as DmActivity.dispatchKeyEvent joins it: aTarget(focused, true, canShare). */
  private String pressA(int focused, boolean canShare) {
    ran.setLength(0);
    // canRestore is always true here, so focus on SHARE picks share only when canShare holds.
    // Focus 0, or an unavailable share, falls back to restore.
    BootFailKeys.dispatch(BootFailKeys.aTarget(focused, true, canShare),
        () -> ran.append("restore"), () -> ran.append("share"));
    return ran.toString();
  }

  @Test
  public void aActsOnFocusedButtonElseRestoreElseShare() {
    assertEquals("share", pressA(2, true));
    assertEquals("restore", pressA(1, true));
    assertEquals("restore", pressA(0, true));
    assertEquals("restore", pressA(2, false));
    // The pad hint's choice (updateBootPadHint) with no restore button, and with nothing.
    assertEquals(2, BootFailKeys.aTarget(1, false, true));
    assertEquals(0, BootFailKeys.aTarget(0, false, false));
    ran.setLength(0);
    BootFailKeys.dispatch(0, () -> ran.append("restore"), () -> ran.append("share"));
    assertEquals("", ran.toString());
  }

  @Test
  public void onlyGraphicsFailureOffersActionsAndFailedRestoreStays() {
    assertTrue(BootFailKeys.offersActions(-6));
    assertFalse(BootFailKeys.offersActions(-2));
    assertTrue(BootFailKeys.alreadyAuto(0));
    assertFalse(BootFailKeys.alreadyAuto(-1));
    assertFalse(BootFailKeys.alreadyAuto(1));
    // A negative result gives STAY (2); results 0 and 1 both relaunch.
    assertEquals(2, BootFailKeys.afterRestore(-1));
    assertTrue(BootFailKeys.afterRestore(0) != 2 && BootFailKeys.afterRestore(1) != 2);
  }
}
