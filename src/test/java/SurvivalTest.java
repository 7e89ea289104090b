/*
 * Tests survival mode, first with a run driven by keys and then by calling the game's scoring
 * methods directly on the same game object. The methods run in name order, a_ to h_: a_ ends in
 * GAME OVER with the table filled, and the later tests reuse that game and reset the score
 * themselves. game and texts are captured once at class start and shared by every test. rank wraps
 * formatTimeIndex to find a value's row in a table.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Survival (mode 2): a run by keys to GAME OVER and the survival table, then its scoring rules. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SurvivalTest {
    /**
     * Table 12 has 5 rows, so its entries start at TABLE * ROWS = 60 in the flat score arrays.
     */
    static final int TABLE = 9 + 3, ROWS = 5;
    static Object game;
    static String[] texts;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start(null);
        Emulator.toMainMenu(0);
        game = Emulator.game();
        texts = (String[]) Emulator.get("GameScreenView", "texts");
    }

    static int score() throws Exception {
        return (Integer) Emulator.get("GameScreen", "score");
    }

    @Test
    public void a_spinsScoreAndLosingEveryLifeEndsInGameOverAndTheTable() throws Exception {
        // The two FIRE and DOWN sequences lead to mode 2 and level 1, which the asserts below
        // confirm.
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForState(590, 5000);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForState(1000, 30000);
        assertEquals(2, Emulator.get("GameScreen", "gameMode"));
        assertEquals("desert", 1, Emulator.get("GameScreen", "levelIndex"));
        // Every (re)start drops the car onto the ground. RIGHT held from the start turns it past
        // upright in the air: one spin ends before the landing, the next one is cut short by it.
        Emulator.hold(Emulator.RIGHT);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                return score() > 0;
            }
        }, 30000);
        // The first points are a whole turn worth 500, shown with text 136.
        assertEquals("a whole turn", 500, score());
        assertEquals(texts[136], Emulator.field(game, "hintText"));
        Emulator.waitForState(1200, 60000);
        Emulator.release(Emulator.RIGHT);
        assertEquals(0, ((int[]) Emulator.field(game, "shotsLeft"))[0]);
        assertEquals("GAME OVER", 0, Emulator.get("GameScreen", "lastResult"));
        int score = score();
        // Three turns of 500, one per life, make 1500 when the last life is gone.
        assertEquals("a spin a life", 1500, score);
        // Key 8 gives T in phone keypad style, the name checked below.
        Emulator.press('8');
        Emulator.press(Emulator.FIRE);
        Emulator.waitForState(1100, 5000);
        long[] times = (long[]) Emulator.get("GameScreen", "hiScoreTimes");
        String[] names = (String[]) Emulator.get("GameScreen", "hiScoreNames");
        assertEquals(score, times[TABLE * ROWS]);
        assertEquals("T", names[TABLE * ROWS]);
        // Zeroing the entry and reloading the settings must bring the score back, so it was
        // stored.
        times[TABLE * ROWS] = 0;
        Emulator.invoke("GameScreen", "loadSettings");
        assertEquals("saved", score, times[TABLE * ROWS]);
    }

    @Test
    public void b_aJumpScoresItsLengthOnLandingAndShortHopsNothing() throws Exception {
        Emulator.set("GameScreen", "score", 0);
        Object vehicle = Emulator.field(game, "vehicle");
        // With phase 6, a step given Long.MAX_VALUE scores nothing, and a step given 1000 scores
        // 60 with text 132. After phase 2, the same step adds nothing.
        Emulator.put(vehicle, "phase", 6);
        Emulator.invoke(game, "stepTricks", Long.MAX_VALUE);
        assertEquals("still in the air", 0, score());
        Emulator.invoke(game, "stepTricks", 1000L);
        assertEquals(60, score());
        assertEquals(texts[132] + 60, Emulator.field(game, "hintText"));
        Emulator.put(vehicle, "phase", 2);
        Emulator.invoke(game, "stepTricks", 1000L);
        assertEquals(60, score());
    }

    @Test
    public void c_wheeliesScoreTheirLengthOnceBothWheelsAreDownAndFailOnACrash() throws Exception {
        Emulator.set("GameScreen", "score", 0);
        Object vehicle = Emulator.field(game, "vehicle");
        // Both wheels get zero slip. Slot 0 is set 5*24 units (16.16) behind the front wheel and
        // slot 1 at the wheel, giving 50. That works out to 10 points per 24 units, so slot 1
        // moved back 3*24 adds 30.
        Emulator.put(Emulator.field(vehicle, "rearWheel"), "slip", 0L);
        Emulator.put(Emulator.field(vehicle, "frontWheel"), "slip", 0L);
        long x = (Long) Emulator.field(Emulator.field(Emulator.field(vehicle, "frontWheel"), "position"), "x");
        Emulator.invoke(game, "setPendingScore", 0, x - (5 * 24 << 16));
        Emulator.invoke(game, "setPendingScore", 1, x);
        Emulator.invoke(game, "stepTricks", Long.MAX_VALUE);
        assertEquals("the first one started counts", 50, score());
        assertEquals(texts[133] + 50, Emulator.field(game, "hintText"));
        Emulator.invoke(game, "setPendingScore", 1, x - (3 * 24 << 16));
        Emulator.invoke(game, "stepTricks", Long.MAX_VALUE);
        assertEquals(80, score());
        assertEquals(texts[134] + 30, Emulator.field(game, "hintText"));
        ((int[]) Emulator.field(game, "shotsLeft"))[0] = 3;
        Emulator.invoke(game, "setPendingScore", 0, x - (5 * 24 << 16));
        Emulator.invoke(game, "crash");
        Emulator.set("GameScreen", "crashing", false);
        Emulator.invoke(game, "stepTricks", Long.MAX_VALUE);
        assertEquals(80, score());
        assertEquals(texts[135], Emulator.field(game, "hintText"));
    }

    @Test
    public void d_aSpinNeedsAKeyScoresAWholeTurnAndCrashesWhenTheCarLandsInIt() throws Exception {
        Emulator.set("GameScreen", "score", 0);
        // Called with true while no key is held, updateScoreBonus must not start a spin. The test
        // waits until the game sees LEFT held, then calls it with false, which sets spinning.
        Emulator.invoke(game, "updateScoreBonus", true);
        assertFalse("no key held", (Boolean) Emulator.get("GameScreen", "spinning"));
        Emulator.hold(Emulator.LEFT);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                return (Boolean) Emulator.field(game, "leftHeld");
            }
        }, 5000);
        Emulator.invoke(game, "updateScoreBonus", false);
        Emulator.release(Emulator.LEFT);
        assertTrue((Boolean) Emulator.get("GameScreen", "spinning"));
        // Seven steps leave the score at 0 and the eighth ends the spin with 500, so a whole turn
        // takes eight stepSpin calls.
        for (int i = 0; i < 7; i++) Emulator.invoke(game, "stepSpin");
        assertEquals(0, score());
        Emulator.invoke(game, "stepSpin");
        assertFalse((Boolean) Emulator.get("GameScreen", "spinning"));
        assertEquals(500, score());
        ((int[]) Emulator.field(game, "shotsLeft"))[0] = 3;
        // Setting spinning before stepTricks lands the car mid-spin: the game crashes and
        // shotsLeft drops from 3 to 2.
        Emulator.set("GameScreen", "spinning", true);
        Emulator.invoke(game, "stepTricks", Long.MAX_VALUE);
        assertTrue("landed in the spin", (Boolean) Emulator.get("GameScreen", "crashing"));
        assertEquals(2, ((int[]) Emulator.field(game, "shotsLeft"))[0]);
        Emulator.set("GameScreen", "crashing", false);
    }

    @Test
    public void e_bonusBoxesAddTheirPoints() throws Exception {
        Emulator.set("GameScreen", "score", 0);
        // Types 6, 7 and 8 add 200, 500 and 1000 in turn, and each shows text 116 + type, that is
        // 122 to 124.
        int[] points = {200, 500, 1000};
        int total = 0;
        for (int type = 6; type <= 8; type++) {
            Emulator.invoke(game, "applyMenuChoice", type);
            total += points[type - 6];
            assertEquals(total, score());
            assertEquals(texts[116 + type], Emulator.field(game, "hintText"));
        }
    }

    @Test
    public void f_scoresRankHighTimesRankLow() throws Exception {
        long[] times = (long[]) Emulator.get("GameScreen", "hiScoreTimes");
        long[] saved = times.clone();
        // The survival table gets 3000, 2000, 1000 and two empty rows, while table 0 gets times
        // rising from 1000. In the survival table, 2500 ranks 1, a tie with 3000 takes row 0, 10
        // takes empty row 3, and 0 gives -1. In table 0, 2500 follows 1000 and 2000 at row 2. Once
        // the empty rows hold 500, a value of 100 no longer fits.
        System.arraycopy(new long[]{3000, 2000, 1000, 0, 0}, 0, times, TABLE * ROWS, ROWS);
        System.arraycopy(new long[]{1000, 2000, 3000, 0, 0}, 0, times, 0, ROWS);
        assertEquals(1, rank(2500, TABLE));
        assertEquals("a tie goes above", 0, rank(3000, TABLE));
        assertEquals("a free row", 3, rank(10, TABLE));
        assertEquals("no points", -1, rank(0, TABLE));
        assertEquals("times: lower first", 2, rank(2500, 0));
        times[TABLE * ROWS + 3] = times[TABLE * ROWS + 4] = 500;
        assertEquals("below a full table", -1, rank(100, TABLE));
        // Restores every row, because the table saved by a_ lives in this shared array.
        System.arraycopy(saved, 0, times, 0, times.length);
    }

    @Test
    public void g_aRespawnBeforeTheNextCheckpointDoesNotPassItAgain() throws Exception {
        Object board = Emulator.field(game, "board");
        int last = (Integer) Emulator.field(board, "lastIndex");
        // With currentIndex one past lastIndex and finishReached set, restart must return to
        // lastIndex's segment without counting that checkpoint again.
        Emulator.put(board, "currentIndex", last + 1);
        Emulator.put(board, "finishReached", true);
        Emulator.invoke(board, "restart");
        assertEquals("back in the checkpoint's segment", last, Emulator.field(board, "currentIndex"));
        assertEquals(last, Emulator.field(board, "lastIndex"));
    }

    @Test
    public void h_randomSegmentsComeFromEveryMapSlot() throws Exception {
        Object board = Emulator.field(game, "board");
        // Clearing usedSlots lets pickSlot draw from every slot. Six picks from 0 must cover slots
        // 0 to 5, and ten picks from 25 must cover 17 to 26, so no slot repeats within those
        // picks.
        Emulator.put(board, "usedSlots", null);
        java.util.Set<Object> first = new java.util.TreeSet<Object>(), top = new java.util.TreeSet<Object>();
        for (int i = 0; i < 6; i++) first.add(Emulator.invoke(board, "pickSlot", 0));
        for (int i = 0; i < 10; i++) top.add(Emulator.invoke(board, "pickSlot", 25));
        assertEquals("[0, 1, 2, 3, 4, 5]", first.toString());
        assertEquals("the top third of 27", "[17, 18, 19, 20, 21, 22, 23, 24, 25, 26]", top.toString());
    }

    /**
     * Returns the row the value would take in the given table, or -1 when it ranks nowhere.
     */
    static int rank(long value, int table) throws Exception {
        return (Integer) Emulator.invoke("GameScreen", "formatTimeIndex", value, table);
    }
}
