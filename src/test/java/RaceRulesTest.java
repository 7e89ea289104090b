/*
 * Starts one race before all tests and checks the rules under it: the drive key, timed power-ups,
 * nitro, lives, traps, crashes, unlocking, time formats and table ranking, and two physics steps.
 * The tests share that race and run in name order (a_ to j_). The crash test leaves the results
 * screen, and later tests call GameScreen's methods and read its statics directly instead of
 * driving. Positions and forces are fixed-point with 16 fractional bits, so 1 << 16 is one unit.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Rules a race rests on: times and their tables, key configurations, power-ups, lives, unlocking. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceRulesTest {
    /**
     * The GameScreen instance of the race started once for all tests.
     */
    private static Object game;

    @BeforeClass
    public static void startRace() throws Exception {
        Emulator.start(null);
        Emulator.toMainMenu(0);
        // Key configuration 1, set before the run starts, makes UP the gas (tested first).
        Emulator.set("GameScreen", "keyConfig", 1);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForState(1000, 30000);
        game = Emulator.game();
        // Keys do nothing useful before the countdown ends, so the tests wait for it.
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                return !(Boolean) Emulator.field(game, "countdownActive");
            }
        }, 10000);
    }

    private static Object vehicle() throws Exception {
        return Emulator.field(game, "vehicle");
    }

    /**
     * The rear wheel's x read through its position's getX.
     */
    private static int rearX() throws Exception {
        return (Integer) Emulator.invoke(Emulator.field(Emulator.field(vehicle(), "rearWheel"), "position"), "getX");
    }

    /**
     * A null class name reads a field of the game object; otherwise it reads a static field of
     * that class.
     */
    private static void waitUntil(final String className, final String field, final Object value) throws Exception {
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                return value.equals(className == null ? Emulator.field(game, field) : Emulator.get(className, field));
            }
        }, 20000);
    }

    @Test
    public void a_gasUpConfigurationDrivesOnlyWhileUpIsHeld() throws Exception {
        // Without UP the car moves under 10 units in 1.5 s; holding UP for 2 s must move it past
        // 40.
        int before = rearX();
        Thread.sleep(1500);
        assertTrue(rearX() - before < 10);
        Emulator.hold(Emulator.UP);
        Thread.sleep(2000);
        Emulator.release(Emulator.UP);
        assertTrue(rearX() - before > 40);
    }

    @Test
    public void b_timedPowerUpsTuneTheCarUntilTheyRunOut() throws Exception {
        // Choice 1 raises tractionLimit from 104857 to 126702; choice 4 lowers damping from 144179
        // to 124519.
        Emulator.invoke(game, "applyMenuChoice", 1);
        assertEquals(104857L + 21845L, Emulator.get("Vehicle", "tractionLimit"));
        Emulator.invoke(game, "applyMenuChoice", 4);
        assertEquals(144179L - 19660L, Emulator.get("Body", "damping"));
        long[] taken = (long[]) Emulator.field(game, "powerUpTimes");
        // Backdating both pick-up times by 29 s makes them expire within the 5 s wait, and the
        // values return to their bases.
        taken[1] -= 29000;
        taken[4] -= 29000;
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                boolean[] held = (boolean[]) Emulator.field(game, "powerUps");
                return !held[1] && !held[4];
            }
        }, 5000);
        assertEquals(104857L, Emulator.get("Vehicle", "tractionLimit"));
        assertEquals(144179L, Emulator.get("Body", "damping"));
    }

    @Test
    public void c_nitroIsHeldUntilFiredThenBurnsTenSeconds() throws Exception {
        // Choice 0 stores the nitro. SOFT_LEFT fires it, which sets the vehicle's braking flag and
        // empties the stored slot.
        Emulator.invoke(game, "applyMenuChoice", 0);
        assertFalse((Boolean) Emulator.field(vehicle(), "braking"));
        Emulator.press(Emulator.SOFT_LEFT);
        assertTrue((Boolean) Emulator.field(vehicle(), "braking"));
        assertFalse(((boolean[]) Emulator.field(game, "powerUps"))[0]);
        Emulator.invoke(game, "applyMenuChoice", -1);
        long now = (Long) Emulator.get("GameScreen", "gameTime");
        // Backdating the start 10.5 s exceeds the ten-second burn, so nitroActive falls and
        // braking is off again.
        Emulator.put(game, "nitroTime", now - 10500);
        waitUntil(null, "nitroActive", false);
        assertFalse((Boolean) Emulator.field(vehicle(), "braking"));
    }

    @Test
    public void d_extraLifeStopsAtThree() throws Exception {
        String[] texts = (String[]) Emulator.get("GameScreenView", "texts");
        int[] lives = (int[]) Emulator.field(game, "shotsLeft");
        assertEquals(3, lives[0]);
        // At three lives, choice 5 shows hint text 125 and adds nothing; at two it restores the
        // third.
        Emulator.invoke(game, "applyMenuChoice", 5);
        assertEquals(3, lives[0]);
        assertEquals(texts[125], Emulator.field(game, "hintText"));
        lives[0] = 2;
        Emulator.invoke(game, "applyMenuChoice", 5);
        assertEquals(3, lives[0]);
    }

    @Test
    public void e_aWheelOnATrapCrashesOnlyOnTheGround() throws Exception {
        // A body at (0, 0) with flag 1 counts as on a trap until it is marked airborne.
        Object wheel = Emulator.create("Body", 0L, 0L);
        Emulator.put(wheel, "flag", 1);
        assertEquals(true, Emulator.invoke(game, "onHazard", wheel));
        Emulator.put(wheel, "airborne", true);
        assertEquals(false, Emulator.invoke(game, "onHazard", wheel));
    }

    @Test
    public void f_crashCostsALifeAndRespawnsAtTheCheckpointUntilGameOver() throws Exception {
        int[] lives = (int[]) Emulator.field(game, "shotsLeft");
        // Test d left three lives, so one crash leaves two and starts the explosion. The board is
        // rebuilt near the start (x below 200).
        Emulator.invoke(game, "crash");
        assertEquals(2, lives[0]);
        assertTrue((Boolean) Emulator.field(Emulator.field(game, "board"), "exploding"));
        waitUntil("GameScreen", "crashing", false);
        assertEquals(1000, Emulator.state());
        assertTrue("back at the checkpoint", rearX() < 200);
        lives[0] = 1;
        // Crashing on the last life goes to results (1100) with lastResult 0 and the three menu
        // items listed.
        Emulator.invoke(game, "crash");
        Emulator.waitForState(1100, 10000);
        assertEquals(0, Emulator.get("GameScreen", "lastResult"));
        assertArrayEquals(new int[]{21, 22, 41}, (int[]) Emulator.get("GameScreenView", "menuItems"));
    }

    @Test
    public void g_onlyTheNewestTrackUnlocksAndTheLastOneEndsTheGame() throws Exception {
        // With the current track choice and unlockedLevels 3, finishing does not unlock a track.
        Emulator.set("GameScreen", "unlockedLevels", 3);
        Emulator.invoke(game, "endOfTrack");
        assertEquals(3, Emulator.get("GameScreen", "unlockedLevels"));
        assertEquals(false, Emulator.get("GameScreen", "levelUnlocked"));
        // Finishing track 8 while 8 are open unlocks the ninth and marks the final level.
        Emulator.set("GameScreen", "levelChoice", 8);
        Emulator.set("GameScreen", "unlockedLevels", 8);
        Emulator.invoke(game, "endOfTrack");
        assertEquals(9, Emulator.get("GameScreen", "unlockedLevels"));
        assertEquals(true, Emulator.get("GameScreen", "finalLevel"));
    }

    @Test
    public void h_timesFormatAndRankLowScoresRankHigh() throws Exception {
        // 61234 ms is 1 minute, 1 second and 23 hundredths; the thousandth is dropped.
        assertEquals("01:01:23", Emulator.invoke("GameScreen", "formatTime", 61234L, true, true));
        long[] tables = (long[]) Emulator.get("GameScreen", "hiScoreTimes");
        java.util.Arrays.fill(tables, 0L);
        // Zero entries count as empty, so in [10000, 20000, 0, ...] 15000 ranks at 1 and 25000 at
        // 2. A tie ranks ahead at 0.
        tables[0] = 10000;
        tables[1] = 20000;
        assertEquals(1, Emulator.invoke("GameScreen", "formatTimeIndex", 15000L, 0));
        assertEquals("a tie takes the older one's place", 0, Emulator.invoke("GameScreen", "formatTimeIndex", 10000L, 0));
        assertEquals(2, Emulator.invoke("GameScreen", "formatTimeIndex", 25000L, 0));
        // A full table from 1000 to 5000 has no place for 9000, so the index is -1.
        for (int i = 0; i < 5; i++) tables[i] = 1000 * (i + 1);
        assertEquals(-1, Emulator.invoke("GameScreen", "formatTimeIndex", 9000L, 0));
        // In table 12 (survival) a longer time ranks higher: 1000 goes before 900, 800 after it,
        // and 0 gets no place.
        int survival = 12 * 5;
        tables[survival] = 900;
        assertEquals(0, Emulator.invoke("GameScreen", "formatTimeIndex", 1000L, 12));
        assertEquals(1, Emulator.invoke("GameScreen", "formatTimeIndex", 800L, 12));
        assertEquals(-1, Emulator.invoke("GameScreen", "formatTimeIndex", 0L, 12));
    }

    /**
     * The ground height at a fixed-point x.
     */
    private static long height(Object board, long x) throws Exception {
        return (Long) Emulator.invoke(board, "mapHeightAt", x);
    }

    @Test
    public void i_onAnUphillTheDrivePushesAWheelUpTheSlope() throws Exception {
        Object board = Emulator.field(game, "board");
        // Steps x by one unit from two units in, until the ground at x is higher up than two units
        // behind. Smaller y is up. The walk gives up at 2000 units.
        long behind = 2 * (Long) Emulator.get("Body", "unit");
        long x = behind;
        while (height(board, x) >= height(board, x - behind) && x < 2000L << 16) x += 1 << 16;
        Object wheel = Emulator.create("Body", x, height(board, x));
        // One update on the slope with both arguments set to one unit must push forward and up.
        Emulator.invoke(wheel, "update", board, 65536L, 65536L);
        Object drive = Emulator.field(wheel, "acceleration");
        assertTrue((Long) Emulator.field(drive, "x") > 0);
        assertTrue("up, toward smaller y", (Long) Emulator.field(drive, "y") < 0);
    }

    @Test
    public void j_aWheelieEasesTowardItsLimit() throws Exception {
        Object board = Emulator.field(game, "board");
        long x = 100L << 16;
        // Looks for ground flat from 12 units behind x to 30 ahead, where the car stands on one
        // height.
        while ((height(board, x - (12L << 16)) != height(board, x + (30L << 16))
                || height(board, x) != height(board, x + (30L << 16))) && x < 2000L << 16) x += 1 << 16;
        long ground = height(board, x);
        // The front wheel stands at x and the rear 30 units ahead, both on the ground, with the
        // front slip at three quarters of slipLimit.
        Object car = Emulator.create("Vehicle", 40);
        Object front = Emulator.field(car, "frontWheel");
        Emulator.invoke(Emulator.field(front, "position"), "set", x, ground);
        Emulator.invoke(Emulator.field(Emulator.field(car, "rearWheel"), "position"), "set", x + (30L << 16), ground);
        long limit = (Long) Emulator.field(car, "slipLimit");
        Emulator.put(front, "slip", limit * 3 / 4);
        // steer and speed are both set to one unit for the step.
        Emulator.put(car, "steer", 65536L);
        Emulator.put(car, "speed", 65536L);
        // One simulation step of the game's STEP length.
        long dt = (Long) Emulator.get("GameScreen", "STEP");
        Emulator.invoke(car, "simulateStep", board, dt);
        // At three quarters of the limit the wheel rises by (1 - 3/4) / 2 of a step.
        assertEquals(limit * 3 / 4 + (8192L * dt * 50 >> 16), Emulator.field(front, "slip"));
    }
}
