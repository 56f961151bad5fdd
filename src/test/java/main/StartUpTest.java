/*
 * Launches the game on a simulated phone and steps through its start screens: the music prompt's
 * answer sets music.mode and musicChoice, and 0 presses skip the intro until the title (state 5).
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The start: logo, music prompt, loading phase 0, the intro (0 skips it) and the title menu. */
public class StartUpTest {

    @Test
    public void startsToTheTitleWithMusicOn() {
        Phone phone = Phone.toTitle(Phone.LEFT_SOFT);
        assertNotNull("phase 0 built the scene", phone.game.battleState);
        assertNotNull("phase 0 loaded the title labels", phone.game.menuTextImages);
        assertEquals(2, phone.game.music.mode);
        assertEquals("settings page shows on", 0, phone.game.musicChoice);
    }

    @Test
    public void startsToTheTitleWithMusicOff() {
        Phone phone = Phone.toTitle(Phone.RIGHT_SOFT);
        assertNotNull("phase 0 built the scene", phone.game.battleState);
        assertEquals(0, phone.game.music.mode);
        assertEquals("settings page shows off", 1, phone.game.musicChoice);
    }

    @Test
    public void zeroSkipsTheIntro() {
        Phone phone = Phone.start();
        phone.waitForState(2, 5000);
        // The right soft key answers the music prompt at state 2 as toTitle's music-off run does,
        // reaching the intro (4).
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForState(4, 5000);
        phone.press(Phone.KEY_0);
        assertEquals("first 0 stays in part 0", 0, phone.game.introPart);
        assertTrue("first 0 shows the whole part", phone.game.introTimer > 55);
        phone.press(Phone.KEY_0);
        assertEquals("second 0 ends the part", 1, phone.game.introPart);
        // Six more presses carry the intro through to the title, which must follow within a
        // second.
        for (int i = 0; i < 6; i++) {
            phone.press(Phone.KEY_0);
        }
        phone.waitForState(5, 1000);
    }
}
