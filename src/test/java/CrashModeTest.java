/*
 * Drives the emulated game through one crash-mode jump, then checks the crash measurement
 * directly. One emulator is started and taken to the main menu once for the whole class. Both
 * tests share the game object it returns and read and write its fields by name through Emulator.
 * Methods run in name order, so the key-driven run in the a_ test comes first, before the b_ test
 * overwrites the jump fields and calls measureCrash by hand.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Crash mode (mode 5): a jump by keys measured, scored and ranked, then its formulas. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CrashModeTest {
    /**
     * Game instance from the emulator, set once in start and used by get and by the field writes
     * and calls of the b_ test.
     */
    static Object game;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start(null);
        Emulator.toMainMenu(0);
        game = Emulator.game();
    }

    static int get(String name) throws Exception {
        return (Integer) Emulator.field(game, name);
    }

    static int score() throws Exception {
        return (Integer) Emulator.get("GameScreen", "score");
    }

    @Test
    public void a_theCarJumpsAtTheMarkerAndTheJumpIsMeasuredScoredAndRanked() throws Exception {
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForState(580, 5000);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForState(1000, 30000);
        assertEquals(5, Emulator.get("GameScreen", "gameMode"));
        assertEquals(1, Emulator.get("GameScreen", "levelChoice"));
        assertTrue("jump point before the target", get("startPos") > 0 && get("startPos") < get("endPos"));
        // Auto gas drives up to the jump point; the car flies off it and crashes on the plain.
        Emulator.waitForState(1200, 60000);
        assertEquals(1, Emulator.get("GameScreen", "lastResult"));
        assertTrue("length", get("jumpLength") > 0);
        assertTrue("height", get("jumpHeight") > 0);
        assertTrue("near the target", get("accuracy") > 50);
        int score = score();
        // The score is length times 10 plus height times 100 plus accuracy times 10, the same rule
        // the b_ test checks with fixed numbers.
        assertEquals(get("jumpLength") * 10 + get("jumpHeight") * 100 + get("accuracy") * 10, score);
        Emulator.press('3');
        Emulator.press(Emulator.FIRE);
        Emulator.waitForState(1100, 5000);
        // Index 50 of the high-score tables is the entry this run is expected to fill with the
        // score and the name D.
        int first = (9 + 1) * 5;
        assertEquals(score, ((long[]) Emulator.get("GameScreen", "hiScoreTimes"))[first]);
        assertEquals("D", ((String[]) Emulator.get("GameScreen", "hiScoreNames"))[first]);
    }

    @Test
    public void b_precisionFallsLinearlyToTheFlagsAndPointsAddUp() throws Exception {
        // With takeoff at 900, a peak of 100 and the target at 1000, landing at 1000 gives length
        // 100 / 12 = 8 and height 100 / 24 = 4, so 80 + 400 + 1000 points.
        Emulator.put(game, "crashTakeoff", 900);
        Emulator.put(game, "crashPeak", 100);
        Emulator.put(game, "endPos", 1000);
        Emulator.invoke(game, "measureCrash", 1000);
        assertEquals("12 px units", 8, get("jumpLength"));
        assertEquals("24 px units", 4, get("jumpHeight"));
        assertEquals("on the target", 100, get("accuracy"));
        assertEquals(80 + 400 + 1000, score());
        // Landing 80 short gives accuracy 50, so accuracy reaches zero 160 from the target, and
        // length drops to 20 / 12 = 1.
        Emulator.invoke(game, "measureCrash", 920);
        assertEquals("half way to a flag", 50, get("accuracy"));
        assertEquals(10 + 400 + 500, score());
        Emulator.invoke(game, "measureCrash", 1080);
        assertEquals("past the target alike", 50, get("accuracy"));
        // Landing 170 past the target is beyond that point and gives 0, while length (1170 - 900)
        // / 12 = 22 adds 220 to the unchanged 400.
        Emulator.invoke(game, "measureCrash", 1170);
        assertEquals("beyond the flag", 0, get("accuracy"));
        assertEquals(22 * 10 + 400, score());
    }
}
