/*
 * Checks the options, controls, high-score tables, help, saved settings, sound and pause handling
 * of the game, each test on a MIDlet of its own. The first test that starts the emulator sets its
 * folder, so user.home is pointed at a JUnit temporary folder before any test. Only the options
 * test keeps the record store on disk, where it quits and starts again to read its settings back;
 * the rest use memory. After each test the game is told to exit if it is still current. The
 * helpers walk menus by key presses and wait for GameScreen's screen state. They read sound
 * through SoundManager's static players array and the MMAPI player states.
 */
import static org.junit.Assert.*;

import java.lang.reflect.*;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.microemu.MIDletBridge;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/** Options, controls, tables, help, settings kept in the record store, sound and the phone's interruption. */
public class OptionsTest {
    @ClassRule
    public static TemporaryFolder home = new TemporaryFolder();
    /**
     * The MMAPI value of Player.STARTED, which getState returns while a player runs.
     */
    static final int STARTED = 400;

    @BeforeClass
    public static void emulatorHome() {
        // The emulator fixes its folder at the first start: keep it in the temp folder.
        System.setProperty("user.home", home.getRoot().getAbsolutePath());
    }

    @After
    public void exit() throws Exception {
        Object midlet = MIDletBridge.getCurrentMIDlet();
        // The options test has already quit the game itself, so exitApp is called only while the
        // game MIDlet is still current.
        if (midlet.getClass().getName().equals("JTCMIDlet")) Emulator.invoke(midlet, "exitApp");
    }

    static void await(Emulator.Condition condition) throws Exception {
        Emulator.waitFor(condition, 30000);
    }

    /**
     * Presses once and waits up to 30 s for the given screen state.
     */
    static void go(int key, int state) throws Exception {
        Emulator.press(key);
        Emulator.waitForState(state, 30000);
    }

    /**
     * Moves down the given number of items and confirms, for example pick(2, 520) from the main
     * menu opens the options.
     */
    static void pick(int downs, int state) throws Exception {
        for (int i = 0; i < downs; i++) Emulator.press(Emulator.DOWN);
        go(Emulator.FIRE, state);
    }

    static Object get(String field) throws Exception {
        return Emulator.get("GameScreen", field);
    }

    static void set(String field, Object value) throws Exception {
        Emulator.set("GameScreen", field, value);
    }

    /**
     * Calls a static SoundManager method found by name and argument count, through the game's
     * class loader.
     */
    static Object sound(String method, Object... args) throws Exception {
        return Emulator.invoke("SoundManager", method, args);
    }

    static Object[] players() throws Exception {
        return (Object[]) Emulator.get("SoundManager", "players");
    }

    /**
     * Music is the player in slot 0; players stays null until a first track plays, and the nested
     * null checks cover that.
     */
    static boolean music() throws Exception {
        return players() != null && players()[0] != null && Emulator.invoke(players()[0], "getState").equals(STARTED);
    }

    static Object current() throws Exception {
        return Emulator.invoke(Emulator.get("JTCMIDlet", "display"), "getCurrent");
    }

    /**
     * From the main menu, three FIREs pass the screens 560, 580 and 900; loading the run (1000)
     * may take up to 60 s.
     */
    static void toRace() throws Exception {
        pick(0, 560);
        pick(0, 580);
        go(Emulator.FIRE, 900);
        Emulator.waitForState(1000, 60000);
    }

    @Test
    public void optionsTakeEffectAndOutliveARestart() throws Exception {
        String folder = home.getRoot().getAbsolutePath();
        // On disk under the temporary folder, so the second start reads the same record store.
        Emulator.start(folder);
        Emulator.toMainMenu(0);
        pick(2, 520);
        // The sound menu opens on the current setting, so one DOWN from NO SOUNDS (0) gives 1.
        pick(0, 521);
        pick(1, 520);
        assertEquals("SOUND FX", 1, get("soundSetting"));
        pick(1, 522);
        pick(1, 520);
        assertEquals("vibration off", 1, get("vibrationSetting"));
        pick(2, 1233);
        pick(2, 520);
        assertEquals("GAS OK", 2, get("keyConfig"));
        // UP from the item after FIRE selects the language entry.
        Emulator.press(Emulator.UP);
        pick(0, 550);
        pick(3, 520);
        assertEquals(3, get("language"));
        go(Emulator.SOFT_RIGHT, 500);
        pick(4, 530);
        // Text 67 is read after the language change, so it is compared in the chosen language with
        // the controls screen's second item.
        final String gasOk = ((String[]) Emulator.get("GameScreenView", "texts"))[67];
        await(() -> {
            String[] items = (String[]) Emulator.get("GameScreenView", "itemTexts");
            return items != null && gasOk.equals(items[1]);
        });
        go(Emulator.SOFT_RIGHT, 500);
        // Tables and open tracks are saved on exit too.
        ((long[]) get("hiScoreTimes"))[9 * 5] = 4321;
        ((String[]) get("hiScoreNames"))[9 * 5] = "ANNA";
        set("unlockedLevels", 5);
        go(Emulator.SOFT_RIGHT, 600);
        // SOFT_LEFT on the exit screen (600) quits; the wait ends when the emulator no longer runs
        // the game MIDlet.
        Emulator.press(Emulator.SOFT_LEFT);
        await(() -> !MIDletBridge.getCurrentMIDlet().getClass().getName().equals("JTCMIDlet"));

        Emulator.start(folder);
        Emulator.waitForState(200, 30000);
        // The sound question (200) preselects the saved setting.
        assertEquals("SOUND FX preselected", 1, Emulator.get("GameScreenView", "selectedItem"));
        assertEquals(1, get("vibrationSetting"));
        assertEquals(2, get("keyConfig"));
        assertEquals(3, get("language"));
        assertEquals(5, get("unlockedLevels"));
        assertEquals(4321L, ((long[]) get("hiScoreTimes"))[9 * 5]);
        assertEquals("ANNA", ((String[]) get("hiScoreNames"))[9 * 5]);
    }

    @Test
    public void highscoreTablesPageBothWaysAndHelpScrollsToItsEnd() throws Exception {
        Emulator.start(null);
        Emulator.toMainMenu(0);
        pick(3, 510);
        // 14 RIGHTs and 13 LEFTs are more than the 12 steps, so the cursor stops at both ends
        // instead of wrapping.
        for (int i = 0; i < 14; i++) Emulator.press(Emulator.RIGHT);
        await(() -> get("menuCursor").equals(12)); // survival, the last of 9 + 3 + 1 tables
        for (int i = 0; i < 13; i++) Emulator.press(Emulator.LEFT);
        await(() -> get("menuCursor").equals(0));
        go(Emulator.SOFT_RIGHT, 500);

        pick(5, 576);
        final Object game = Emulator.game();
        int total = (Integer) Emulator.field(game, "totalLines");
        // One DOWN more than there are lines proves the scroll stops at total minus visibleLines.
        for (int i = 0; i <= total; i++) Emulator.press(Emulator.DOWN);
        final int end = total - (Integer) Emulator.field(game, "visibleLines");
        assertTrue("more lines than fit", end > 0);
        await(() -> Emulator.field(game, "scrollIndex").equals(end));
        Emulator.press(Emulator.UP);
        await(() -> Emulator.field(game, "scrollIndex").equals(end - 1));
        // The lists' own wrapping: many short lines, and a first word wider than the line.
        StringBuilder many = new StringBuilder("A");
        for (int i = 1; i < 1000; i++) many.append("|A");
        // splitText gives a start and a length per line. 1000 lines separated by '|' give 2000
        // ints.
        assertEquals(2000, ((int[]) Emulator.invoke(game, "splitText", 0, many.toString(), '|', 100)).length);
        // With width 30, "AAAAAAAAAA" stays whole as line (0, 10) though it does not fit, and "BB"
        // becomes (11, 2).
        assertArrayEquals(new int[]{0, 10, 11, 2}, (int[]) Emulator.invoke(game, "splitText", 0, "AAAAAAAAAA BB", '|', 30));
        go(Emulator.SOFT_RIGHT, 500);
    }

    @Test
    public void musicInMenusAndSoundFxInARunPlayThroughTheStandIn() throws Exception {
        Emulator.start(null);
        // Sound item 2 is the music setting, so the main menu should start track 0.
        Emulator.toMainMenu(2);
        await(() -> music());
        toRace();
        await(() -> !music());
        go(Emulator.SOFT_RIGHT, 570);
        pick(2, 520);
        pick(0, 521);
        // UP from the preselected 2 picks SOUND FX (1).
        Emulator.press(Emulator.UP);
        go(Emulator.FIRE, 520);
        assertEquals("SOUND FX", 1, get("soundSetting"));
        go(Emulator.SOFT_RIGHT, 570);
        go(Emulator.FIRE, 1000);
        // A pick-up, as ScrollingLevel reports it: its sound is a WAV clip on the silent mixer.
        Emulator.invoke(Emulator.game(), "applyMenuChoice", 3);
        assertEquals(2, Emulator.get("SoundManager", "currentTrack"));
        assertNotNull(Emulator.field(players()[2], "clip"));
        go(Emulator.SOFT_RIGHT, 570);
        pick(3, 605);
        go(Emulator.SOFT_LEFT, 500);
        Thread.sleep(500);
        assertEquals("no music with SOUND FX", 2, Emulator.get("SoundManager", "currentTrack"));
        pick(2, 520);
        pick(0, 521);
        // One DOWN from SOUND FX sets music again, and the menu music restarts.
        pick(1, 520);
        await(() -> music());
    }

    @Test
    public void aSoundEffectThatTheHostClosedAtItsEndPlaysInTheNextRun() throws Exception {
        Emulator.start(null);
        Emulator.toMainMenu(1);
        toRace();
        // The finish sound, a MIDI played once: the host closes its player at the end.
        sound("playTrack", 4, 1);
        await(() -> Emulator.invoke(players()[4], "getState").equals(0)); // Player.CLOSED
        go(Emulator.SOFT_RIGHT, 570);
        // The pause menu's second item restarts the run (900 then 1000). Playing track 4 again
        // must give a started player despite the closed one.
        pick(1, 900);
        Emulator.waitForState(1000, 60000);
        sound("playTrack", 4, 1);
        assertEquals(STARTED, Emulator.invoke(players()[4], "getState"));
    }

    @Test
    public void interruptionStopsPlayAndEndsInThePauseMenu() throws Exception {
        Emulator.start(null);
        Emulator.toMainMenu(2);
        await(() -> music());
        // A call in the menus stops the music; the menu shown again resumes it.
        MIDletBridge.getMIDletAccess().pauseApp();
        await(() -> !music());
        Object display = Emulator.get("JTCMIDlet", "display");
        // Built through the game's class loader by its one-argument constructor, with "call" as
        // its argument.
        final Object call = Emulator.create("javax.microedition.lcdui.Form", "call");
        Emulator.invoke(display, "setCurrent", call);
        await(() -> current() == call);
        Emulator.invoke(display, "setCurrent", Emulator.game());
        await(() -> music());

        toRace();
        await(() -> (Long) get("gameTime") > 400);
        MIDletBridge.getMIDletAccess().pauseApp();
        // Pausing during a run shows the pause canvas. gameTime must not move over the next
        // second.
        await(() -> current().getClass().getName().equals("PauseCanvas"));
        Thread.sleep(500);
        Object time = get("gameTime");
        Thread.sleep(1000);
        assertEquals("play stopped", time, get("gameTime"));
        // FIRE leaves the pause canvas for the game's pause menu (570), still with time stopped
        // and no music; FIRE again resumes.
        Emulator.press(Emulator.FIRE);
        await(() -> current() == Emulator.game());
        Thread.sleep(1000);
        assertEquals("the pause menu, not the run", 570, Emulator.state());
        assertEquals(time, get("gameTime"));
        assertFalse("no music in a run", music());
        go(Emulator.FIRE, 1000);
    }

    @Test
    public void settingsRecordIsReadBackAsWritten() throws Exception {
        Emulator.start(null);
        long[] times = (long[]) get("hiScoreTimes");
        String[] names = (String[]) get("hiScoreNames");
        for (int i = 0; i < times.length; i++) {
            times[i] = 1000 + i;
            // Non-ASCII names check that the record keeps characters outside ASCII.
            names[i] = "Имя" + i;
        }
        Object[] values = {2, 1, 1, 4, 7};
        String[] fields = {"soundSetting", "vibrationSetting", "keyConfig", "language", "unlockedLevels"};
        for (int i = 0; i < fields.length; i++) set(fields[i], values[i]);
        Emulator.invoke("GameScreen", "saveSettings");
        // Every value is cleared before loading, so each assertion sees only what loadSettings
        // read.
        for (int i = 0; i < fields.length; i++) set(fields[i], 0);
        java.util.Arrays.fill(times, 0);
        java.util.Arrays.fill(names, "");
        Emulator.invoke("GameScreen", "loadSettings");
        for (int i = 0; i < fields.length; i++) assertEquals(fields[i], values[i], get(fields[i]));
        for (int i = 0; i < times.length; i++) {
            assertEquals(1000L + i, times[i]);
            assertEquals("Имя" + i, names[i]);
        }
    }

    @Test
    public void soundManagerPlaysOnlyTheTracksOfTheSettingAndVibratesOnlyWhenOn() throws Exception {
        Emulator.start(null);
        // The setting is expected to start at NO SOUNDS, and nothing may even create the players
        // array.
        sound("playTrack", 0, -1);
        sound("playTrack", 2, 1);
        assertNull("NO SOUNDS creates no player", players());
        set("soundSetting", 1);
        // SOUND FX skips music (track 0) but plays track 2. MUSIC then skips effect 3 and plays
        // track 0.
        sound("playTrack", 0, -1);
        assertNull(players());
        sound("playTrack", 2, 1);
        assertEquals(2, Emulator.get("SoundManager", "currentTrack"));
        set("soundSetting", 2);
        sound("playTrack", 3, 1);
        assertEquals("MUSIC plays no sound", 2, Emulator.get("SoundManager", "currentTrack"));
        sound("playTrack", 0, -1);
        assertTrue(music());

        final Device device = DeviceFactory.getDevice();
        final int[] vibrations = {0};
        Field field = DeviceFactory.class.getDeclaredField("device");
        field.setAccessible(true);
        // Swaps DeviceFactory's static device for a proxy that counts vibrate calls and forwards
        // every call to the real device.
        field.set(null, Proxy.newProxyInstance(Device.class.getClassLoader(), new Class[]{Device.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("vibrate")) vibrations[0]++;
                    return method.invoke(device, args);
                }));
        // The first call runs with the initial setting and is counted. Setting 1 means off, as in
        // the options test, so the second call is not counted.
        sound("vibrate", 300);
        set("vibrationSetting", 1);
        sound("vibrate", 300);
        // The real device is put back before the assertion, so a failure leaves the emulator
        // unchanged.
        field.set(null, device);
        assertEquals("only while vibration is on", 1, vibrations[0]);
    }
}
