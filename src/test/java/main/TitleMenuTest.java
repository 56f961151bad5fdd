/*
 * Drives the title menu of a running MIDlet through a Phone helper and checks each entry's screen
 * and the way back from it. choose moves the shared menuCursor with side keys until it matches the
 * entry, then fires; each test then waits for the game state number that screen sets. The last
 * test pauses the canvas by showing another screen and checks that only the right soft key resumes
 * frames.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The title's own jobs: settings, help, about and exit, and pause and resume. */
public class TitleMenuTest {

    /**
     * Set by each test from Phone.toTitle and read by choose.
     */
    private Phone phone;

    /** Slides the title cursor to entry and selects it. */
    private void choose(int entry) {
        // Entries above 2 are reached with LEFT, the rest with RIGHT.
        int key = entry > 2 ? Phone.LEFT : Phone.RIGHT;
        while (phone.game.menuCursor != entry) {
            phone.press(key);
            // The cursor is read again only after moveLocked clears, waiting up to 3000 ms per
            // step.
            Phone.waitUntil("the label slide", () -> !phone.game.moveLocked, 3000);
        }
        phone.press(Phone.FIRE);
    }

    @Test
    public void settingsTogglesMusic() {
        phone = Phone.toTitle(Phone.RIGHT_SOFT);
        choose(1);
        phone.waitForState(14, 1000);
        phone.press(Phone.RIGHT);
        assertEquals("on", 0, phone.game.musicChoice);
        assertEquals(2, phone.game.music.mode);
        phone.press(Phone.RIGHT);
        assertEquals("off", 1, phone.game.musicChoice);
        // LEFT brings the choice back to 0 before FIRE confirms it, so the value checked after
        // leaving is on.
        phone.press(Phone.LEFT);
        phone.press(Phone.FIRE);
        phone.waitForState(5, 1000);
        assertEquals("music stays on", 0, phone.game.musicChoice);
    }

    @Test
    public void helpPagesTurn() {
        phone = Phone.toTitle(Phone.RIGHT_SOFT);
        choose(2);
        phone.waitForState(13, 1000);
        int[] lines = new int[4];
        // Reads lineCount before each RIGHT: with three pages, the fourth reading matches the
        // first.
        for (int i = 0; i < 4; i++) {
            lines[i] = phone.canvas.lineCount;
            phone.press(Phone.RIGHT);
        }
        assertNotEquals(lines[0], lines[1]);
        assertNotEquals(lines[1], lines[2]);
        assertNotEquals(lines[2], lines[0]);
        assertEquals("three pages, then the first again", lines[0], lines[3]);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForState(5, 1000);
    }

    @Test
    public void aboutReturns() {
        phone = Phone.toTitle(Phone.RIGHT_SOFT);
        choose(3);
        phone.waitForState(15, 1000);
        phone.press(Phone.FIRE);
        phone.waitForState(5, 1000);
        assertEquals(3, phone.game.menuCursor);
    }

    @Test
    public void exitEndsTheMidlet() {
        phone = Phone.toTitle(Phone.RIGHT_SOFT);
        choose(4);
        Phone.waitUntil("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != phone.midlet, 3000);
    }

    @Test
    public void pauseAndResume() {
        phone = Phone.toTitle(Phone.RIGHT_SOFT);
        Display display = Display.getDisplay(phone.midlet);
        // Showing another Displayable is what pauses the canvas here.
        display.setCurrent(new Form("call"));
        Phone.waitUntil("the pause", () -> phone.canvas.paused, 1000);
        display.setCurrent(phone.canvas);
        phone.frames(1);
        int tick = phone.game.tickCounter;
        // FIRE while paused must change neither paused nor tickCounter.
        phone.press(Phone.FIRE);
        assertTrue("only the right soft key resumes", phone.canvas.paused);
        assertEquals("frames stand still", tick, phone.game.tickCounter);
        phone.press(Phone.RIGHT_SOFT);
        assertFalse(phone.canvas.paused);
        assertNotEquals("frames run again", tick, phone.game.tickCounter);
        assertEquals(5, phone.game.state);
    }
}
