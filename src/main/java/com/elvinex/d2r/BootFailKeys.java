package com.elvinex.d2r;

/**
 * Pure decisions for the boot failure page: which failure offers Restore/Share, and what
 * gamepad A and a restore lead to.
 */
final class BootFailKeys {

    static final int NONE = 0;
    static final int RESTORE = 1;
    static final int SHARE = 2;

    /** afterRestore outcomes. */
    static final int RELAUNCH = 1;
    static final int STAY = 2;

    /** Boot failure code of a graphics initialisation failure. */
    static final int GRAPHICS = -6;

    private BootFailKeys() { }

    /** Only the graphics failure gets the Restore/Share page; other codes keep the plain text page. */
    static boolean offersActions(int bootFailure) {
        return bootFailure == GRAPHICS;
    }

    /** The driver setting is already automatic (0); -1 (unknown) and any other mode are not. */
    static boolean alreadyAuto(int mode) {
        return mode == 0;
    }

    /**
     * Pick the button for A: the focused one if it is available, otherwise RESTORE, then SHARE,
     * then NONE.
     */
    static int aTarget(int focused, boolean canRestore, boolean canShare) {
        if (focused == RESTORE && canRestore) return RESTORE;
        if (focused == SHARE && canShare) return SHARE;
        if (canRestore) return RESTORE;
        return canShare ? SHARE : NONE;
    }

    /** A failed restore (result < 0) keeps the page with its note; anything else relaunches. */
    static int afterRestore(int result) {
        return result < 0 ? STAY : RELAUNCH;
    }

    /** RESTORE runs onRestore and SHARE runs onShare. NONE or any other value runs nothing. */
    static void dispatch(int target, Runnable onRestore, Runnable onShare) {
        if (target == RESTORE) onRestore.run();
        else if (target == SHARE) onShare.run();
    }
}
