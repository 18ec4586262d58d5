/*
 * Decides whether a device counts as a controller: it does when the sources bitfield holds every
 * bit of the gamepad, joystick or D-pad constant, or when the caller already flags it as a
 * gamepad.
 */
package com.elvinex.d2r;

/** Pure classification of Android InputDevice.SOURCE_* flags. */
final class InputSource {

    static final int SOURCE_KEYBOARD = 0x0101;
    static final int SOURCE_DPAD = 0x0201;
    static final int SOURCE_GAMEPAD = 0x0401;
    static final int SOURCE_JOYSTICK = 0x1000010;

    private InputSource() { }

    static boolean isPad(int sources, boolean deviceIsGamepad) {
        return has(sources, SOURCE_GAMEPAD) || has(sources, SOURCE_JOYSTICK)
            || has(sources, SOURCE_DPAD) || deviceIsGamepad;
    }

    /**
     * All mask bits are required, so a 0x0101 bitfield fails the 0x0201 check.
     */
    private static boolean has(int flags, int mask) {
        return (flags & mask) == mask;
    }
}
