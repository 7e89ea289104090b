/*
 * Drives one race through the emulator, from the main menu to the highscore table, and checks game
 * fields along the way. The two helpers read the rear wheel's x position and the board's last
 * checkpoint index from the live game object. The anonymous conditions poll those helpers until a
 * timeout. The steps must run in this order, because each key press acts on whatever state the
 * wait before it reached.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The race job: a track chosen, driven to its finish, the time entered into its table. */
public class RaceTest {
    /**
     * Reads x through the position object's getX method so the wheel's progress can be compared
     * before and after the countdown.
     */
    private static int rearX() throws Exception {
        Object wheel = Emulator.field(Emulator.field(Emulator.game(), "vehicle"), "rearWheel");
        return (Integer) Emulator.invoke(Emulator.field(wheel, "position"), "getX");
    }

    /**
     * The race waits for this index to reach 1, the first checkpoint counted after the start.
     */
    private static int checkpoint() throws Exception {
        return (Integer) Emulator.field(Emulator.field(Emulator.game(), "board"), "lastIndex");
    }

    @Test
    public void raceFromTrackChoiceToHighscoreTable() throws Exception {
        Emulator.start(null);
        Emulator.toMainMenu(0);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForState(560, 5000);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForState(580, 5000);

        // Pressing FIRE on the entry below the first must leave the state at 580. UP then returns
        // to the first entry before the race starts.
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertEquals("the second track is locked", 580, Emulator.state());
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForState(1000, 30000);
        assertTrue("counting down", (Boolean) Emulator.field(Emulator.game(), "countdownActive"));
        // The position is taken while the countdown still runs. Once the wheel moves more than 100
        // units past it, the countdown flag must be cleared.
        final int start = rearX();
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                return rearX() > start + 100;
            }
        }, 30000);
        assertFalse((Boolean) Emulator.field(Emulator.game(), "countdownActive"));
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                return checkpoint() == 1;
            }
        }, 60000);
        // onCrash counts the checkpoint before it loads the next segment and shows its hint.
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                // startsWith is used, so a hint that adds text after entry 130 of the view's table
                // still matches.
                return String.valueOf(Emulator.field(Emulator.game(), "hintText")).startsWith(
                        ((String[]) Emulator.get("GameScreenView", "texts"))[130]);
            }
        }, 5000);

        Emulator.waitForState(1200, 120000);
        // The time is kept so it can be compared with the table's first row once the name is
        // entered.
        long time = (Long) Emulator.get("GameScreen", "shotTime");
        assertTrue(time > 20000);
        // In phone keypad style, two presses of 2 give B. The pause ends that letter, and one
        // press of 3 then gives D.
        Emulator.press('2');
        Emulator.press('2');
        Thread.sleep(1200);
        Emulator.press('3');
        Emulator.press(Emulator.FIRE);
        Emulator.waitForState(1100, 5000);
        // Name and time are checked at index 0 of the two parallel arrays, so both must describe
        // the same row.
        assertEquals("BD", ((String[]) Emulator.get("GameScreen", "hiScoreNames"))[0]);
        assertEquals(time, ((long[]) Emulator.get("GameScreen", "hiScoreTimes"))[0]);
        assertEquals("the next track opened", 1, Emulator.get("GameScreen", "unlockedLevels"));
        assertEquals(23, ((int[]) Emulator.get("GameScreenView", "menuItems"))[0]);
    }
}
