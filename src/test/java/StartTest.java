/*
 * Runs the start sequence in the emulator: it waits through the states in order and picks the
 * second option on the first screen. It then checks the main menu's cursor movement, wrap-around
 * and scroll position, and leaves through the exit screen. The current MIDlet is compared before
 * and after the final key to show that the game stopped and was replaced.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The start job: splash, sound option, logos, intro, main menu; and the exit job. */
public class StartTest {
    @Test
    public void startsThroughLogosAndIntroToMenuThenExits() throws Exception {
        Emulator.start(null);
        Emulator.waitForState(200, 10000);
        // DOWN and then FIRE choose the second entry, which sets soundSetting to 1.
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertEquals("SOUND FX", 1, Emulator.get("GameScreen", "soundSetting"));
        Emulator.waitForState(250, 5000);
        Emulator.waitForState(300, 5000);
        Emulator.waitForState(400, 5000);
        Emulator.waitForState(500, 10000);

        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        assertEquals(2, Emulator.get("GameScreenView", "selectedItem"));
        Emulator.press(Emulator.UP);
        assertEquals(1, Emulator.get("GameScreenView", "selectedItem"));
        // From item 1, two UPs pass item 0 and wrap to the last item, 7, which leaves the list's
        // top row at 5.
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.UP);
        assertEquals("wraps to EXIT", 7, Emulator.get("GameScreenView", "selectedItem"));
        assertEquals(5, Emulator.get("GameScreenView", "scrollTop"));

        Emulator.press(Emulator.FIRE);
        Emulator.waitForState(600, 2000);
        // SOFT_RIGHT takes 600 back to 500 and takes 500 to 600 again. Only SOFT_LEFT in 600 stops
        // the game.
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitForState(500, 2000);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitForState(600, 2000);
        // Saved before the last key so the test can see that a different MIDlet is current once
        // running turns false.
        final Object midlet = MIDletBridge.getCurrentMIDlet();
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                return !(Boolean) Emulator.get("GameScreen", "running");
            }
        }, 2000);
        assertTrue(MIDletBridge.getCurrentMIDlet() != midlet);
    }
}
