/*
 * Drives multiplayer races through the emulator and checks the turn order, the ghost replay, the
 * per-player colours, the times and the results table. It then calls the ranking and slot-change
 * rules directly on the same running game. All tests share one emulator started in startGame. The
 * static arrays are filled by drive and read by the race tests. Name order puts race1 and race2
 * before rules1 and rules2, so the rule tests may overwrite GameScreen statics freely, because no
 * race follows them.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Multiplayer race (mode 3) and random race (mode 4); the rule tests run last, after a race. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MultiplayerTest {
    /**
     * One pixel per slot: getRGB writes the body image's top-left pixel into colours[slot], since
     * the offset is slot, the scansize is 1 and the region is 1x1 at (0,0).
     */
    private static int[] colours = new int[4];
    /**
     * The column heights seen on entering each checkpoint index, saved while the first player
     * crosses it, so a later turn that starts there can be compared; eight entries bound the
     * index.
     */
    private static short[][] segments = new short[8][];
    /**
     * Both are reset by each drive call; mapsMatch only turns false, and ghostSeen only turns
     * true.
     */
    private static boolean ghostSeen, mapsMatch;

    @BeforeClass
    public static void startGame() throws Exception {
        // null keeps the record store in memory, so no tables or settings saved by an earlier run
        // are loaded.
        Emulator.start(null);
        Emulator.toMainMenu(0);
        // A step every 10 ms instead of 40: the same steps, keys and rules, a quarter of the time.
        Emulator.set("BaseCanvas", "animDelay", 10L);
    }

    /**
     * Reads an instance field of the current GameScreen object, looking through its superclasses
     * as well.
     */
    private static Object game(String field) throws Exception {
        return Emulator.field(Emulator.game(), field);
    }

    private static int slot() throws Exception {
        return (Integer) Emulator.get("GameScreen", "currentSlot");
    }

    /**
     * Drives the run to its end: OK starts each turn; slowSlot brakes (DOWN) for a second of each
     * attempt; outSlot, down to its last life, holds RIGHT to tip over (mostly at once: the tip is
     * timed by the wall clock). Turns come as "slot@checkpoint", "g" with a ghost.
     */
    private static List<String> drive(int slowSlot, int outSlot) throws Exception {
        // Polls the running screen (state 1000) until it leaves, for example to results (1100) or
        // name entry (1200).
        List<String> turns = new ArrayList<String>();
        ghostSeen = false;
        mapsMatch = true;
        int held = 0;
        while (Emulator.state() == 1000) {
            Object board = game("board");
            int index = (Integer) Emulator.field(board, "currentIndex");
            int last = (Integer) Emulator.field(board, "lastIndex");
            boolean replaying = (Boolean) Emulator.get("ScrollingLevel", "replaying");
            // A frozen board is a turn waiting for OK. That is the one moment to log the turn, to
            // drop the last turn's key and to set up the next one.
            if ((Boolean) game("frozen")) {
                if (held != 0) Emulator.release(held);
                held = 0;
                int slot = slot();
                // For example, "1@2g" is slot 1 starting from checkpoint 2 while the ghost
                // replays.
                turns.add(slot + "@" + last + (replaying ? "g" : ""));
                // Checkpoint 0 is skipped: segments[0] is never saved, because the index only
                // changes after the start.
                if (last > 0) mapsMatch &= Arrays.equals(segments[last], (short[]) Emulator.field(board, "columnHeights"));
                // Cutting the out slot to one life makes its tip-over crash its last one, so the
                // game drops it from the race.
                if (slot == outSlot) ((int[]) game("shotsLeft"))[slot] = 1;
                Emulator.press(Emulator.FIRE);
                // Sampled after FIRE, so the body image shows this slot's colour.
                Emulator.invoke(Emulator.field(game("vehicle"), "bodyImage"), "getRGB", colours, slot, 1, 0, 0, 1, 1);
                // With slowSlot and outSlot both -1 or not matching, no key is held and the slot
                // drives as it is.
                held = slot == slowSlot ? Emulator.DOWN : slot == outSlot ? Emulator.RIGHT : 0;
                if (held != 0) Emulator.hold(held);
            } else if ((Boolean) Emulator.get("GameScreen", "crashing") && index != last && !(Boolean) Emulator.field(board, "exploding")) {
                // At a checkpoint: the segment entered.
                segments[index] = ((short[]) Emulator.field(board, "columnHeights")).clone();
            } else if (held == Emulator.DOWN && (Long) Emulator.get("GameScreen", "gameTime") - ((long[]) game("slotTimes"))[slot()] > 1000) {
                // gameTime minus the slot's stored total is the time of this attempt, because the
                // clock resumes from that total (see rules2). With a total of 4000 the key is
                // released once gameTime passes 5000.
                Emulator.release(held);
                held = 0;
            }
            // A ghostX of 0 does not count, so a replay that never places the ghost leaves
            // ghostSeen false.
            ghostSeen |= replaying && (Integer) Emulator.field(board, "ghostX") != 0;
            Thread.sleep(20);
        }
        return turns;
    }

    @Test
    public void race1TwoPlayersOnATrackTakeTurnsAndTheFasterWins() throws Exception {
        // Leaves the count screen (610). The assertion checks that after one RIGHT and two LEFTs
        // the count rests at its lower bound of 2.
        toPlayerCount(0);
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.LEFT);
        Emulator.press(Emulator.LEFT);
        assertEquals("2 to 4 players", 2, Emulator.get("GameScreen", "slotCount"));
        Emulator.press(Emulator.FIRE);
        Emulator.waitForState(580, 5000);
        // DOWN to track 2 and FIRE: the screen stays at 580 because that track is locked. UP
        // returns to track 1 and starts it.
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertEquals("track 2 is locked", 580, Emulator.state());
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForState(1000, 30000);

        // Slot 0 brakes for a second of each attempt and no one goes out, so slot 1 should finish
        // faster.
        List<String> turns = drive(0, -1);
        // Three checkpoints, each taken by slot 0 and then by slot 1 against slot 0's ghost.
        assertEquals(Arrays.asList("0@0", "1@0g", "0@1", "1@1g", "0@2", "1@2g"), turns);
        assertTrue("the ghost is drawn", ghostSeen);
        assertTrue("the segment of each checkpoint", mapsMatch);
        assertNotEquals("player 2 in another colour", colours[0], colours[1]);

        long[] times = (long[]) game("slotTimes");
        // The message numbers the players from 1, so "player 1" is slot 0, which was the one
        // holding DOWN.
        assertTrue("player 1 braked", times[1] < times[0]);
        assertEquals(2, game("choice"));
        // Both times rank in track 1's empty table: the winner's name first.
        Emulator.waitForState(1200, 5000);
        // The prompt for the second name entry is text 184 filled with "2" and text 186.
        assertEquals(Emulator.invoke("ResourcePack", "formatString", texts(184), new String[]{"2", texts(186)}), game("secondName"));
        // A character code sent as a key, then FIRE ends the first name. The next entry is
        // signalled by sortedIndex moving to 1 while the screen stays at name entry (1200).
        Emulator.press('2');
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                return (Integer) Emulator.get("GameScreen", "sortedIndex") == 1;
            }
        }, 5000);
        assertEquals(1200, Emulator.state());
        Emulator.press('3');
        Emulator.press(Emulator.FIRE);
        Emulator.waitForState(1100, 5000);
        // Track 1's table is empty in the in-memory store, so the faster slot 1 ranks first and
        // slot 0 second.
        long[] table = (long[]) Emulator.get("GameScreen", "hiScoreTimes");
        assertEquals(times[1], table[0]);
        assertEquals(times[0], table[1]);
        assertEquals("D", ((String[]) Emulator.get("GameScreen", "hiScoreNames"))[1]);
        // After both names, secondName holds text 185 filled with "2".
        assertEquals(Emulator.invoke("ResourcePack", "formatString", texts(185), new String[]{"2"}), game("secondName"));
        // Two DOWNs and FIRE lead from the results back to the main menu (500).
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForState(500, 5000);
    }

    /** MULTIPLAYER, then RACE (0) or RANDOM RACE (1). */
    private static void toPlayerCount(int item) throws Exception {
        // From the main menu: DOWN and FIRE open the multiplayer menu (565), and the optional DOWN
        // picks the random race before the player-count screen (610).
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForState(565, 5000);
        if (item > 0) Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForState(610, 5000);
    }

    private static String texts(int index) throws Exception {
        return ((String[]) Emulator.get("GameScreenView", "texts"))[index];
    }

    /** A trap (flag 1) on the first two segments. */
    private static boolean hazardAhead() throws Exception {
        // Both flag rows print as text, and the regex finds any element printed as 1: "[0, 1, 0]"
        // matches, "[10, 11]" does not. A -1 would match too, since '-' is not a word character.
        Object board = game("board");
        String flags = Arrays.toString((byte[]) Emulator.field(board, "columnFlags"))
                + Arrays.toString((byte[]) Emulator.field(board, "columnFlagsBack"));
        return flags.matches(".*\\b1\\b.*");
    }

    @Test
    public void race2RandomRaceOfThreeCheckpointsGoesOnWithoutAPlayerOutOfLives() throws Exception {
        // One RIGHT on the count screen; the expected turns use slots 0 to 2, so three players
        // race.
        toPlayerCount(1);
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForState(595, 5000);
        // Four RIGHTs hit the top of 6 checkpoints; three LEFTs then give the 3 that levelCount
        // shows below.
        for (int i = 0; i < 4; i++) Emulator.press(Emulator.RIGHT);
        assertEquals("6 checkpoints at most", 6, Emulator.get("GameScreen", "countSetting"));
        for (int i = 0; i < 3; i++) Emulator.press(Emulator.LEFT);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForState(1000, 30000);
        assertEquals(1, Emulator.get("GameScreen", "levelIndex"));
        // A trap the plain drive cannot jump: the pause menu's RESTART draws another track.
        while (!(Boolean) game("frozen") || hazardAhead()) {
            if ((Boolean) game("frozen")) {
                Emulator.press(Emulator.SOFT_RIGHT);
                Emulator.waitForState(570, 5000);
                Emulator.press(Emulator.DOWN);
                Emulator.press(Emulator.FIRE);
                Emulator.waitForState(1000, 30000);
            }
            Thread.sleep(50);
        }
        assertEquals(3, Emulator.field(game("board"), "levelCount"));

        // Player 2 brakes; player 3, the last in turn, tips over on its last life and is out.
        List<String> turns = drive(1, 2);
        List<String> expected = new ArrayList<String>();
        for (int leg = 0; leg < 3; leg++) {
            expected.addAll(Arrays.asList("0@" + leg, "1@" + leg + "g"));
            // Whether slot 2 raced a leg depends on when its tip-over lands, so the expected list
            // takes slot 2's legs from the actual turns. The order must still hold.
            if (turns.contains("2@" + leg + "g")) expected.add("2@" + leg + "g");
        }
        assertEquals(expected, turns);
        assertTrue("the next checkpoint's segment after player 3 went out", mapsMatch);
        assertEquals(1100, Emulator.state());
        assertEquals(1, Emulator.get("GameScreen", "lastResult"));
        // A slot that is out keeps -1 as its lives.
        assertEquals(-1, ((int[]) game("shotsLeft"))[2]);
        assertTrue(colours[0] != colours[1] && colours[1] != colours[2] && colours[0] != colours[2]);
        long[] times = (long[]) game("slotTimes");
        // Slot 0 did not brake, so its total is below slot 1's.
        assertTrue(times[0] < times[1]);
        // Slot 2 is out, so it sorts after the others whatever its time.
        assertArrayEquals("player 3 is out: last", new int[]{0, 1, 2},
                Arrays.copyOf((int[]) Emulator.get("GameScreen", "sortedSlots"), 3));
        assertEquals(1, game("choice"));
    }

    @Test
    public void rules1RankingByTotalTimeWithPlayersOutLast() throws Exception {
        // Sets up four players directly and calls showResults, without racing.
        Emulator.set("GameScreen", "gameMode", 4);
        Emulator.set("GameScreen", "slotCount", 4);
        Emulator.set("GameScreen", "lastResult", 1);
        // Slot 3 has the best time (6000) but is out (-1 lives), so it ranks last. Slots 1 (7000,
        // with 0 lives but not out), 2 and 0 follow by time, giving {1, 2, 0, 3}.
        System.arraycopy(new long[]{9000, 7000, 8000, 6000}, 0, game("slotTimes"), 0, 4);
        System.arraycopy(new int[]{3, 0, 3, -1}, 0, game("shotsLeft"), 0, 4);
        Emulator.invoke(Emulator.game(), "showResults");
        assertArrayEquals(new int[]{1, 2, 0, 3}, (int[]) Emulator.get("GameScreen", "sortedSlots"));
        assertEquals(2, game("choice"));
    }

    @Test
    public void rules2NextSlotKeepsEachPlayersTotalTime() throws Exception {
        // Slot 0 is running at 5000. Slot 1 is out and slot 2 has a total of 4000.
        Emulator.set("GameScreen", "slotCount", 3);
        Emulator.set("GameScreen", "currentSlot", 0);
        Emulator.set("GameScreen", "gameTime", 5000L);
        long[] times = (long[]) game("slotTimes");
        System.arraycopy(new long[]{2000, 3000, 4000, 0}, 0, times, 0, 4);
        System.arraycopy(new int[]{3, -1, 1, -1}, 0, game("shotsLeft"), 0, 4);
        // true means the checkpoint still has a player to go. Slot 1 is skipped and slot 0's clock
        // is stored as its total.
        assertTrue((Boolean) Emulator.invoke(Emulator.game(), "nextSlot"));
        assertEquals("player 2 is out", 2, slot());
        assertEquals(5000L, times[0]);
        assertEquals("player 3's clock goes on from its total", 4000L, Emulator.get("GameScreen", "gameTime"));
        // Slot 2 ends its turn at 6500. No slot is left, so nextSlot returns false, wraps to slot
        // 0 and reloads its 5000.
        Emulator.set("GameScreen", "gameTime", 6500L);
        assertFalse("every player has done the checkpoint", (Boolean) Emulator.invoke(Emulator.game(), "nextSlot"));
        assertEquals(6500L, times[2]);
        assertEquals(0, slot());
        assertEquals(5000L, Emulator.get("GameScreen", "gameTime"));
    }
}
