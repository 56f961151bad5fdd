package main;

import static org.junit.Assert.assertSame;

import org.junit.Test;

/** The start: the MIDlet builds the one canvas and shows it. */
public class StartTest {

    @Test
    public void startShowsTheGameCanvas() {
        Phone phone = Phone.start();
        assertSame(phone.canvas, phone.game.canvas);
    }
}
