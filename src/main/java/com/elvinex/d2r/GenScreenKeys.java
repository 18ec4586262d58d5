package com.elvinex.d2r;

/**
 * Pure decisions for gen-screen presses: A = share, B = retry.
 */
final class GenScreenKeys {

    static final int NONE = 0;
    static final int SHARE = 1;
    static final int RETRY = 2;

    /** USB vendor id of Sony controllers. */
    static final int VENDOR_SONY = 0x054C;

    private GenScreenKeys() { }

    /**
     * RETRY runs onB and SHARE runs onA. NONE or any other value runs nothing.
     */
    static void dispatch(int action, Runnable onA, Runnable onB) {
        if (action == RETRY) onB.run();
        else if (action == SHARE) onA.run();
    }

    /**
     * Only the Sony vendor id gets a symbol. Every other or unknown vendor is shown the letter
     * "A".
     */
    static String aGlyph(int vendor) {
        return vendor == VENDOR_SONY ? "\u2715" : "A";
    }

    /**
     * Pick the action for the A button: the preferred one if it is available,
     * otherwise RETRY, then SHARE, then NONE.
     */
    static int aTarget(int preferred, boolean canShare, boolean canRetry) {
        if (preferred == SHARE && canShare) return SHARE;
        if (preferred == RETRY && canRetry) return RETRY;
        // If the preferred action is unavailable, RETRY is picked over SHARE whenever both are
        // possible.
        if (canRetry) return RETRY;
        return canShare ? SHARE : NONE;
    }
}
