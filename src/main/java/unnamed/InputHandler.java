/*
 * Key state shared by the canvas (which forwards raw MIDP key codes) and the game thread (which
 * polls once per frame). Each key is one bit: digits 0-9 are bits 0-9, '*' 10, '#' 11, up 12,
 * down 13, left 14, right 15, left soft key 16, right soft key 17, fire 18. The codes are the
 * common MIDP ones, which are also what MicroEmulator's default and resizable devices send.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

public final class InputHandler {

    /**
     * True while a key is down or a key event has not been polled yet.
     */
    public static volatile boolean pendingInput;

    /** Keys down now. */
    private static int down;
    /** Keys pressed since the last poll, so a press and release between two polls still counts. */
    private static int latched;
    private static int pressedMask;
    private static int heldMask;
    /** Polls each key has been held for. */
    private static final int[] holdFrames = new int[19];

    private InputHandler() {
    }

    public static synchronized void keyPressed(int keyCode) {
        int bit = bitOf(keyCode);
        if (bit < 0) {
            return;
        }
        if ((down & (1 << bit)) == 0) {
            latched |= 1 << bit;
        }
        down |= 1 << bit;
        pendingInput = true;
    }

    public static synchronized void keyReleased(int keyCode) {
        int bit = bitOf(keyCode);
        if (bit < 0) {
            return;
        }
        down &= ~(1 << bit);
        pendingInput = true;
    }

    /**
     * Takes this frame's key state: the keys pressed since the last poll and the keys held.
     */
    public static synchronized void pollKeys() {
        pressedMask = latched;
        heldMask = down | latched;
        latched = 0;
        for (int i = 0; i < holdFrames.length; i++) {
            holdFrames[i] = (heldMask & (1 << i)) != 0 ? holdFrames[i] + 1 : 0;
        }
        pendingInput = down != 0;
    }

    /**
     * Forgets this frame's presses and holds; keys still down count again at the next poll.
     */
    public static synchronized void clearKeys() {
        pressedMask = 0;
        heldMask = 0;
        latched = 0;
        for (int i = 0; i < holdFrames.length; i++) {
            holdFrames[i] = 0;
        }
    }

    /**
     * True if a key in mask went down since the previous poll; it stays the same all frame.
     */
    public static synchronized boolean pressed(int mask) {
        return (pressedMask & mask) != 0;
    }

    public static synchronized boolean held(int mask) {
        return (heldMask & mask) != 0;
    }

    /**
     * Auto-repeat: true every poll once a key in mask has been held for more than n polls.
     */
    public static synchronized boolean repeated(int mask, int n) {
        for (int i = 0; i < holdFrames.length; i++) {
            if ((mask & (1 << i)) != 0 && holdFrames[i] > n) {
                return true;
            }
        }
        return false;
    }

    /**
     * Lets go of every key, as when the canvas is hidden.
     */
    public static synchronized void releaseAll() {
        down = 0;
        latched = 0;
        for (int i = 0; i < holdFrames.length; i++) {
            holdFrames[i] = 0;
        }
    }

    public static synchronized void reset() {
        pressedMask = 0;
        heldMask = 0;
        for (int i = 0; i < holdFrames.length; i++) {
            holdFrames[i] = 0;
        }
        pendingInput = false;
    }

    private static int bitOf(int keyCode) {
        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
            return keyCode - Canvas.KEY_NUM0;
        }
        switch (keyCode) {
            case Canvas.KEY_STAR:
                return 10;
            case Canvas.KEY_POUND:
                return 11;
            case -1:
                return 12;
            case -2:
                return 13;
            case -3:
                return 14;
            case -4:
                return 15;
            case -6:
                return 16;
            case -7:
                return 17;
            case -5:
                return 18;
            default:
                return -1;
        }
    }
}
