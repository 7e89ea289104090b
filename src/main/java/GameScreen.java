/*
 * Runs the whole game as a set of numbered screens, from the splash and menus through loading,
 * driving, results and name entry. A background thread calls step() once per animDelay and then
 * repaints. Key events arrive on another thread: keyPressed and keyReleased set held-key flags and
 * queue key codes, and step() drains the queue into handleKey, which dispatches on screenState.
 * Every screen change goes through enter(), which sets up that screen's menu and state. load()
 * queues a run's images, state 900 loads them one per step, and startRun() then builds the board
 * and car and enters state 1000, where stepRun() applies the rules. Results are ranked into score
 * tables that saveSettings() keeps in the record store together with the options.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.rms.RecordStore;

/**
 * The game's controller: screen flow, menus, keys, the game loop and the rules of a run. Drawing
 * is done by GameScreenView.
 */
public final class GameScreen extends GameScreenView implements Runnable {
    /**
     * Set by the constructor; the statics let other classes read the run state without holding a
     * reference.
     */
    public static GameScreen instance;
    /**
     * screenState is the code of the open screen (500 the main menu, 900 loading, 1000 a run, 1100
     * results, 1200 name entry) and stays -1 until the constructor enters 200; lastScreen is the
     * code before the latest enter(). gameMode holds the rules chosen in the menus: 0 a track, 2
     * survival, 3 and 4 several players, 5 crash mode, 6 the tutorial.
     */
    public static int screenState = -1, lastScreen, gameMode;
    /**
     * backToMenuPending is set the first time hideNotify moves a run to the pause screen, so a
     * later interruption does not repeat that.
     */
    public static boolean paused, running, initialized, backToMenuPending;
    /** The current player's clock and the wall clock of this step, in ms. */
    public static long gameTime, nowTime;
    /** The sound option: NO SOUNDS, SOUND FX, MUSIC. */
    public static final int SOUND_OFF = 0, SOUND_FX = 1, SOUND_MUSIC = 2;
    /**
     * An index into SOUND_ITEMS, stored straight from selectedItem by screens 200 and 521.
     */
    public static int soundSetting = SOUND_OFF;
    /** Vibration on or off. */
    public static final int OPTION_ON = 0, OPTION_OFF = 1;
    public static int vibrationSetting = OPTION_ON;
    /** Key configuration: AUTO GAS, GAS UP, GAS OK. */
    public static int keyConfig, language;
    /**
     * levelChoice picks the track resource and levelIndex picks the tile sheet and sprites; in
     * modes 0 and 3 nine choices share three levels, so levelIndex is levelChoice / 3.
     * unlockedLevels is the highest open choice in mode 0 and is saved.
     */
    public static int levelIndex, levelChoice, unlockedLevels;
    public static boolean levelUnlocked, finalLevel;
    /**
     * slotCount is the number of players (1, or 2 to 4 on screen 610); countSetting (3 to 6)
     * becomes the board's level count in mode 4; sortedIndex walks sortedSlots during name entry.
     */
    public static int slotCount = 1, currentSlot, sortedIndex, countSetting = 3;
    /**
     * The players in result order: those still in the race by time, then those who dropped out.
     */
    public static int[] sortedSlots = new int[4];
    /**
     * lastResult is 1 when the run produced a result that may enter a score table and 0 when it
     * did not.
     */
    public static int score, lastResult;
    public static long shotTime;
    /**
     * One block of MAX_SCORE_COUNT entries per table: TARGET_COUNT track tables, ARENA_COUNT crash
     * tables, then one survival table, with table t starting at t * MAX_SCORE_COUNT. An entry of 0
     * means empty.
     */
    public static long[] hiScoreTimes = new long[(TARGET_COUNT + ARENA_COUNT + 1) * MAX_SCORE_COUNT];
    /**
     * Parallel to hiScoreTimes; filled with "" so writeUTF in saveSettings never receives a null.
     */
    public static String[] hiScoreNames = new String[hiScoreTimes.length];
    public static int menuCursor;
    public static StringBuffer nameInput = new StringBuffer();
    public static int nameScroll;
    /**
     * actionB and moveRightReleased are copied from the held keys on every driving step; crashing
     * lasts from crash() until stepCrash() finishes.
     */
    public static boolean crashing, spinning, actionB, moveRightReleased;
    public static long crashStart;
    public static int spinFrame;

    /**
     * Each player's clock, saved when their turn ends and restored by nextSlot.
     */
    public long[] slotTimes = new long[4];
    /**
     * Lives per player, 0 to 3; -1 marks a slot that is not in the race or has dropped out.
     */
    public int[] shotsLeft = new int[4];
    /**
     * frozen holds a multiplayer run until FIRE is pressed; tutorialShown halts the run until the
     * lesson's key is pressed.
     */
    public boolean frozen, countdownActive, tutorialShown, loadOk;
    public int countdownSeconds;
    /**
     * Index 0 is nitro, which is fired by hand; indexes 1 to 4 switch a vehicle gear on and expire
     * after 28000 ms of game time.
     */
    public boolean[] powerUps = new boolean[6];
    public long[] powerUpTimes = new long[6];
    /**
     * Crash-mode geometry (jump point and target, in pixels) and the measured jump.
     */
    public int startPos, startY, endPos, endY, jumpLength, jumpHeight, accuracy;
    public int introStep, introProgress, introOffset, marqueeX, marqueeY;

    /**
     * The abstract keys returned by keyOf; 0 stands for any other key.
     */
    private static final int KEY_UP = 1, KEY_DOWN = 2, KEY_LEFT = 3, KEY_RIGHT = 4, KEY_FIRE = 5, KEY_SOFT_LEFT = 6,
            KEY_SOFT_RIGHT = 7;
    /**
     * Multi-tap letters per digit, indexed by keyCode - '0': 0 gives a space and 1 a period.
     */
    private static final String[] KEY_LETTERS = {" ", ".", "ABC", "DEF", "GHI", "JKL", "MNO", "PQRS", "TUV", "WXYZ"};
    private static final int[] MENU_IMAGES = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 57, 62, 75, 82};
    private static final int[] SOUND_ITEMS = {31, 32, 33};
    /**
     * Text indexes of the main menu entries; select() maps each one to its screen.
     */
    private static final int[] MAIN_ITEMS = {1, 7, 13, 15, 14, 19, 16, 70};
    private JTCMIDlet midlet;
    private Random random = new Random();
    /**
     * Filled on the event thread and drained by the loop thread; at most 16 codes wait, and later
     * ones are dropped until step() drains them.
     */
    private int[] keyQueue = new int[16];
    private int keyCount;
    /**
     * Updated directly on the event thread and read by stepRun, so holding a key acts even between
     * queued presses.
     */
    private boolean gasHeld, brakeHeld, leftHeld, rightHeld;
    private long stateTime, countdownTime, nitroTime;
    /**
     * Multi-tap state: the last digit, how many times it was tapped, and when.
     */
    private int lastKey, keyTaps;
    private long lastTapTime;
    /**
     * pendingScoreType is the wheelie in progress (-1 for none), started at pendingScoreX (16.16).
     * crashTakeoff is the x where the crash-mode jump left the ground (-1 before take-off) and
     * crashPeak its greatest height.
     */
    private int pendingScoreType = -1, crashTakeoff, crashPeak;
    private long pendingScoreX;
    private boolean nitroActive, airborne;
    /** Track 0 belongs to this screen: the menus outside a run. */
    private boolean menuMusic;
    private int tutorialStep;
    /** The twelve particle emitters of the run, updated every step. */
    private ParticleEmitter[] emitters;

    public GameScreen(JTCMIDlet midlet) {
        this.midlet = midlet;
        instance = this;
        game = this;
        // Names start as "" before loadSettings, which overwrites them when a record exists.
        for (int i = 0; i < hiScoreNames.length; i++) {
            hiScoreNames[i] = "";
        }
        loadSettings();
        // The strings depend on the language read by loadSettings, so they are fetched after it.
        texts = ResourcePack.getStrings(language);
        ResourcePack.loadImages(MENU_IMAGES, false);
        cellSize = 16;
        // The logo's resting y is below image 2, so that image is loaded first.
        logoY = ResourcePack.getImage(2).getHeight() + labelFontSize;
        marqueeY = labelFontSize / 2;
        vehicle = new Vehicle(0);
        // The first screen is the sound question; the loop thread starts only after the screen is
        // fully set up.
        enter(200);
        running = true;
        new Thread(this).start();
    }

    // ------------------------------------------------------------------ loop

    public final void run() {
        // One pass is one step followed by a repaint; an exception in step() is printed and the
        // loop goes on with the next step.
        while (running) {
            long start = System.currentTimeMillis();
            nowTime = start;
            try {
                step();
            } catch (Exception e) {
                e.printStackTrace();
            }
            repaint();
            serviceRepaints();
            // The sleep fills up the rest of animDelay, with at least 5 ms: with an animDelay of
            // 80, a 30 ms step sleeps 50 ms and a 78 ms step sleeps 5 ms.
            long wait = animDelay - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 5 ? wait : 5);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private void step() {
        int key;
        // Every key queued since the last step is handled first, so a screen change takes effect
        // before the state advances.
        while ((key = nextKey()) != 0) {
            handleKey(key);
        }
        long elapsed = nowTime - stateTime;
        switch (screenState) {
            // Screens 250 and 300 each show for 1.5 s and then lead to the intro.
            case 250:
                if (elapsed > 1500) enter(300);
                break;
            case 300:
                if (elapsed > 1500) enter(400);
                break;
            case 400:
                stepIntro();
                break;
            case 900:
                // One queued image loads per step, and progress drives the loading bar; once the
                // queue is empty the run is built.
                if (ResourcePack.loadNextQueued()) {
                    progress++;
                } else {
                    startRun();
                }
                break;
            case 1000:
                stepRun();
                break;
            case 1200:
                // The clock keeps counting while a name is entered.
                gameTime += animDelay;
                break;
            default:
                break;
        }
    }

    /** The background rises, the car drives in, then the logo drops to its place. */
    private void stepIntro() {
        // Four phases: 0 lowers the background offset to 0, 1 drives the car to mid-screen, 2
        // drops the logo to logoY, and 3 holds for 1 s before the main menu. With a labelFontSize
        // of 12 and a screenHeight of 320, phase 0 moves 160 pixels at 6 per step, about 27 steps.
        if (introStep == 0) {
            introOffset -= labelFontSize / 2;
            if (introOffset <= 0) {
                introOffset = 0;
                introStep = 1;
            }
        } else if (introStep == 1) {
            introProgress += labelFontSize / 3;
            placeMenuCar(introProgress);
            if (introProgress >= screenWidth / 2) {
                introProgress = 0;
                introStep = 2;
            }
        } else if (introStep == 2) {
            introProgress += labelFontSize / 3;
            if (introProgress >= logoY) {
                introProgress = logoY;
                introStep = 3;
                stateTime = nowTime;
            }
        } else if (nowTime - stateTime > 1000) {
            enter(500);
        }
    }

    private void placeMenuCar(int x) {
        // Parks the menu car above the bottom bar at x and marks it ready to draw.
        vehicle.placeAt(x, screenHeight - bottomBarHeight - labelFontSize * 2, 15, 10, -15, 10);
        loadOk = true;
    }

    /** Moves the image drifting over the menu background, wrapping at the left edge. */
    public final void updateMarquee() {
        marqueeX--;
        // When the image has fully left the left edge it re-enters at the right edge.
        if (marqueeX < -ResourcePack.getImage(4).getWidth()) {
            marqueeX = screenWidth;
        }
    }

    // ------------------------------------------------------------------ keys

    protected final void keyPressed(int keyCode) {
        int key = keyOf(keyCode);
        // The gas and brake mapping follows keyConfig: 0 (AUTO GAS) brakes on FIRE, 1 (GAS UP)
        // gasses on UP, 2 (GAS OK) gasses on FIRE. A press that is not this config's key clears
        // the flag.
        if (key == KEY_UP) gasHeld = keyConfig == 1;
        if (key == KEY_FIRE) {
            gasHeld = keyConfig == 2;
            brakeHeld = keyConfig == 0;
        }
        if (key == KEY_DOWN) brakeHeld = true;
        if (key == KEY_LEFT) leftHeld = true;
        if (key == KEY_RIGHT) rightHeld = true;
        // Locked because nextKey shifts the same array from the loop thread.
        synchronized (keyQueue) {
            if (keyCount < keyQueue.length) {
                keyQueue[keyCount++] = keyCode;
            }
        }
    }

    protected final void keyReleased(int keyCode) {
        int key = keyOf(keyCode);
        // Release clears gas on UP or FIRE and brake on FIRE or DOWN, whatever the configuration.
        if (key == KEY_UP || key == KEY_FIRE) gasHeld = false;
        if (key == KEY_FIRE || key == KEY_DOWN) brakeHeld = false;
        if (key == KEY_LEFT) leftHeld = false;
        if (key == KEY_RIGHT) rightHeld = false;
    }

    private int nextKey() {
        synchronized (keyQueue) {
            if (keyCount == 0) return 0;
            int key = keyQueue[0];
            // First in, first out: the rest of the queue moves down by one.
            System.arraycopy(keyQueue, 1, keyQueue, 0, --keyCount);
            return key;
        }
    }

    /** Phone keys: the joystick and OK, the soft keys, and the digits 2, 4, 5, 6, 8 as a joystick. */
    private static int keyOf(int keyCode) {
        // Negative codes are the joystick, OK and soft keys; digit keys arrive as their
        // characters.
        switch (keyCode) {
            case -1: case '2': return KEY_UP;
            case -2: case '8': return KEY_DOWN;
            case -3: case '4': return KEY_LEFT;
            case -4: case '6': return KEY_RIGHT;
            case -5: case '5': return KEY_FIRE;
            case -6: return KEY_SOFT_LEFT;
            case -7: return KEY_SOFT_RIGHT;
            default: return 0;
        }
    }

    private void handleKey(int keyCode) {
        int key = keyOf(keyCode);
        switch (screenState) {
            // Any key skips the splash and intro screens straight to the main menu.
            case 250:
            case 300:
            case 400:
                enter(500);
                return;
            case 510:
                if (key == KEY_LEFT && menuCursor > 0) menuCursor--;
                // The cursor runs from 0 to TARGET_COUNT + ARENA_COUNT, one page per score table
                // including survival.
                if (key == KEY_RIGHT && menuCursor < TARGET_COUNT + ARENA_COUNT) menuCursor++;
                if (key == KEY_SOFT_RIGHT || key == KEY_SOFT_LEFT || key == KEY_FIRE) enter(500);
                return;
            case 530:
                if (key == KEY_SOFT_RIGHT || key == KEY_SOFT_LEFT || key == KEY_FIRE) enter(500);
                return;
            case 575:
            case 576:
                if (key == KEY_UP && scrollIndex > 0) scrollIndex--;
                // Scrolling stops once the last line is visible.
                if (key == KEY_DOWN && scrollIndex < totalLines - visibleLines) scrollIndex++;
                if (key == KEY_SOFT_RIGHT || key == KEY_SOFT_LEFT || key == KEY_FIRE) enter(500);
                return;
            case 540:
                // The tutorial screen starts mode 6 on level 0.
                if (key == KEY_SOFT_LEFT || key == KEY_FIRE) {
                    gameMode = 6;
                    levelIndex = 0;
                    load();
                }
                if (key == KEY_SOFT_RIGHT) enter(560);
                return;
            case 600:
            case 605:
            case 607:
                if (key == KEY_SOFT_LEFT) confirm(true);
                if (key == KEY_SOFT_RIGHT) confirm(false);
                return;
            case 610:
                // Two to four players.
                if (key == KEY_LEFT && slotCount > 2) slotCount--;
                if (key == KEY_RIGHT && slotCount < 4) slotCount++;
                menuChanged = true;
                // Mode 3 goes on to the track list and mode 4 to the checkpoint-count list.
                if (key == KEY_SOFT_LEFT || key == KEY_FIRE) enter(gameMode == 3 ? 580 : 595);
                if (key == KEY_SOFT_RIGHT) enter(565);
                return;
            case 1000:
                keyInRun(key, keyCode);
                return;
            case 1200:
                keyInName(key, keyCode);
                return;
            default:
                break;
        }
        // Only screens with a menu go on; the others ignore every key not handled above.
        if (menuItems == null) return;
        if (screenState == 595 && key == KEY_LEFT && countSetting > 3) countSetting--;
        if (screenState == 595 && key == KEY_RIGHT && countSetting < 6) countSetting++;
        if (key == KEY_UP || key == KEY_DOWN) {
            // UP adds length - 1, which is one step back with wrap-around: with 8 items, UP at 0
            // gives 7.
            selectedItem = (selectedItem + (key == KEY_UP ? menuItems.length - 1 : 1)) % menuItems.length;
            // Keeps the selection inside the visible window of visibleItems rows.
            if (selectedItem < scrollTop) scrollTop = selectedItem;
            if (selectedItem >= scrollTop + visibleItems) scrollTop = selectedItem - visibleItems + 1;
            // On the track list three choices share a level, so the background follows the cursor.
            if (screenState == 580 && gameMode != 5) levelIndex = selectedItem / 3;
        }
        menuChanged = true;
        if (key == KEY_FIRE || key == KEY_SOFT_LEFT) {
            select(menuItems[selectedItem]);
        } else if (key == KEY_SOFT_RIGHT) {
            back();
        }
    }

    /** A chosen menu item, by its text index. */
    private void select(int item) {
        // Option screens store the selected index itself, not the item's text number.
        switch (screenState) {
            case 200:
            case 521:
                soundSetting = selectedItem;
                SoundManager.stopTrack();
                // The first-launch question leads on to the splash; from the options the choice is
                // saved and the menu music restarts if the menu owns the track.
                if (screenState == 200) {
                    enter(250);
                } else {
                    saveSettings();
                    if (menuMusic) SoundManager.playTrack(SoundManager.TRACK_MUSIC, -1);
                    back();
                }
                return;
            case 522:
                vibrationSetting = selectedItem;
                saveSettings();
                back();
                return;
            case 1233:
                keyConfig = selectedItem;
                saveSettings();
                back();
                return;
            case 550:
                language = selectedItem;
                texts = ResourcePack.getStrings(language);
                saveSettings();
                back();
                return;
            case 580:
                // Crash mode has three tracks, one level each; the other modes accept only choices
                // up to unlockedLevels, and a locked choice does nothing.
                if (gameMode == 5) {
                    levelChoice = selectedItem;
                    levelIndex = selectedItem;
                } else if (selectedItem <= unlockedLevels) {
                    levelChoice = selectedItem;
                    levelIndex = selectedItem / 3;
                } else {
                    return;
                }
                load();
                return;
            case 590:
            case 595:
                levelIndex = selectedItem;
                load();
                return;
            case 1100:
                // Item 23 moves to the next track and item 21 replays the same one; levelIndex is
                // recomputed for both. In mode 0 a levelChoice of 4 becomes 5, giving levelIndex
                // 1.
                if (item == 23) levelChoice++;
                if (item == 23 || item == 21) {
                    levelIndex = gameMode == 5 ? levelChoice : gameMode == 0 || gameMode == 3 ? levelChoice / 3 : levelIndex;
                    load();
                } else if (item == 22) {
                    // Item 22 goes back to the list the run was chosen from.
                    enter(gameMode == 2 ? 590 : gameMode == 4 ? 595 : 580);
                } else {
                    enter(500);
                }
                return;
            default:
                break;
        }
        // Plain menu items, by text index, open their screen or start their mode.
        switch (item) {
            case 1: enter(560); break;
            case 7: enter(565); break;
            case 13: enter(520); break;
            case 15: menuCursor = 0; enter(510); break;
            case 14: enter(530); break;
            case 19: enter(576); break;
            case 16: enter(575); break;
            case 70: enter(600); break;
            // Single-player modes reset slotCount to 1.
            case 2: gameMode = 0; slotCount = 1; enter(580); break;
            case 5: gameMode = 2; slotCount = 1; enter(590); break;
            case 6: gameMode = 5; slotCount = 1; enter(580); break;
            case 20: enter(540); break;
            case 4: gameMode = 3; enter(610); break;
            case 8: gameMode = 4; enter(610); break;
            case 17: enter(521); break;
            case 18: enter(522); break;
            case 147: enter(1233); break;
            case 36: enter(550); break;
            case 40: resume(); break;
            case 21: load(); break;
            case 24: enter(605); break;
            default: break;
        }
    }

    private void back() {
        switch (screenState) {
            case 500: enter(600); break;
            // The options reached from the pause screen go back to it.
            case 520: enter(paused ? 570 : 500); break;
            case 521: case 522: case 1233: case 550: enter(520); break;
            case 570: resume(); break;
            case 580: enter(gameMode == 3 ? 610 : 560); break;
            case 590: enter(560); break;
            case 595: enter(610); break;
            case 1100: enter(500); break;
            default: enter(500); break;
        }
    }

    /** YES or NO on a question screen. */
    private void confirm(boolean yes) {
        // 600 asks whether to quit, 605 whether to leave the run, and 607 whether to skip the
        // name: YES skips to the next ranked player and NO returns to the entry.
        if (screenState == 600) {
            if (yes) {
                midlet.exitApp();
            } else {
                enter(500);
            }
        } else if (screenState == 605) {
            if (yes) {
                paused = false;
                enter(500);
            } else {
                enter(570);
            }
        } else if (yes) {
            nextName();
        } else {
            enter(1200);
        }
    }

    // ------------------------------------------------------------------ screens

    private void setMenu(int[] items, int left, int right) {
        menuItems = items;
        // -1 means no soft-key label.
        topText = left < 0 ? null : texts[left];
        bottomText = right < 0 ? null : texts[right];
    }

    /** Opens a screen: its menu, soft-key labels and whatever it must have before it draws. */
    private void enter(int state) {
        // Every screen starts with the first item selected, the list at its top and a full redraw;
        // stateTime starts the timers of timed screens.
        lastScreen = screenState;
        screenState = state;
        stateTime = nowTime;
        selectedItem = 0;
        scrollTop = 0;
        menuChanged = true;
        needsHudRedraw = true;
        indented = false;
        switch (state) {
            case 200:
                setMenu(SOUND_ITEMS, 71, -1);
                // The question opens on the current setting.
                selectedItem = soundSetting;
                wrappedLines = splitText(2, texts[30], '|', screenWidth - labelFontSize);
                break;
            case 250:
            case 300:
                setMenu(null, -1, -1);
                break;
            case 400:
                setMenu(null, -1, -1);
                introStep = 0;
                introProgress = 0;
                // The intro starts with the background half a screen down and the marquee off the
                // right edge.
                introOffset = screenHeight / 2;
                marqueeX = screenWidth;
                menuMusic = true;
                SoundManager.playTrack(SoundManager.TRACK_MUSIC, -1);
                break;
            case 500:
                paused = false;
                placeMenuCar(screenWidth / 2);
                setMenu(MAIN_ITEMS, 71, 70);
                menuMusic = true;
                SoundManager.playTrack(SoundManager.TRACK_MUSIC, -1);
                break;
            case 560:
                setMenu(new int[]{2, 5, 6, 20}, 71, 72);
                break;
            case 565:
                setMenu(new int[]{4, 8}, 71, 72);
                break;
            case 520:
                setMenu(new int[]{17, 18, 147, 36}, 71, 72);
                break;
            case 521:
                setMenu(SOUND_ITEMS, 71, 72);
                selectedItem = soundSetting;
                break;
            case 522:
                setMenu(new int[]{34, 35}, 71, 72);
                selectedItem = vibrationSetting;
                break;
            case 1233:
                setMenu(new int[]{148, 149, 150}, 71, 72);
                selectedItem = keyConfig;
                break;
            case 550:
                setMenu(new int[]{43, 44, 45, 46, 47}, 71, 72);
                selectedItem = language;
                break;
            case 510:
            case 530:
                setMenu(null, -1, 72);
                break;
            case 575:
                setMenu(null, -1, 72);
                setList(labelFontSize / 2, labelFontSize / 2, screenWidth - labelFontSize, screenHeight - bottomBarHeight - labelFontSize,
                        new int[]{2, 0, 0, 0}, new String[]{texts[103], texts[104], texts[105], texts[106]});
                break;
            case 576:
                setMenu(null, -1, 72);
                setList(labelFontSize / 2, labelFontSize / 2, screenWidth - labelFontSize, screenHeight - bottomBarHeight - labelFontSize,
                        new int[]{0}, new String[]{texts[196]});
                break;
            case 540:
                setMenu(null, 71, 72);
                break;
            case 580:
                if (gameMode == 5) {
                    setMenu(new int[]{87, 88, 89}, 71, 72);
                } else {
                    setMenu(new int[]{78, 79, 80, 81, 82, 83, 84, 85, 86}, 71, 72);
                    // Matches selectedItem 0 so the first level's background shows.
                    levelIndex = 0;
                }
                break;
            case 590:
            case 595:
                setMenu(new int[]{94, 95, 96}, 71, 72);
                break;
            case 610:
                // The multiplayer count screen needs at least two players.
                if (slotCount < 2) slotCount = 2;
                setMenu(null, 71, 72);
                break;
            case 570:
                paused = true;
                setMenu(new int[]{40, 21, 13, 24}, 71, 72);
                break;
            case 600:
            case 605:
            case 607:
                setMenu(null, 74, 75);
                break;
            case 900:
                setMenu(null, -1, -1);
                break;
            case 1000:
                setMenu(null, -1, 73);
                break;
            case 1100:
                paused = false;
                // The result menu depends on the outcome of the run.
                setMenu(resultItems(), 71, -1);
                break;
            case 1200:
                setMenu(null, 77, 72);
                break;
            default:
                break;
        }
    }

    // ------------------------------------------------------------------ run

    private static final int[] RUN_IMAGES = {22, 23, 52, 53, 59, 60, 61, 80, 81, 83, 84, 85, 86, 87, 88, 89, 90, 92, 93,
            94, 95, 96, 97, 98};
    /** Vehicle.setGear numbers of the power-ups SUPER BRAKES, AIR CONTROL, SPEEDY, GRAVITY BUSTER. */
    private static final int[] GEARS = {0, 3, 2, 1, 4};
    /** One game step, animDelay ms, as 16.16 seconds. */
    public static long STEP = (animDelay << 16) / 500;

    /** The loading screen of a run of gameMode: queues the images the run needs. */
    private void load() {
        // Menu music stops before loading.
        paused = false;
        menuMusic = false;
        SoundManager.stopTrack();
        // Room for the common images, two level images and up to 41 level sprites.
        int[] images = new int[RUN_IMAGES.length + 43];
        System.arraycopy(RUN_IMAGES, 0, images, 0, RUN_IMAGES.length);
        images[RUN_IMAGES.length] = 14 + levelIndex;
        images[RUN_IMAGES.length + 1] = 99 + levelIndex;
        for (int i = 0; i < spritesPerLevel; i++) {
            images[RUN_IMAGES.length + 2 + i] = 102 + spritesPerLevel * levelIndex + i;
        }
        // The controls are shown while loading the first run, tips afterwards.
        initialized = lastResult == -1;
        lastResult = 0;
        // >>> 1 clears the sign so the remainder is 0 to 3.
        variant = (random.nextInt() >>> 1) % 4;
        // queueImages gives the number of images to load, the maximum of the loading bar.
        setProgressMax(ResourcePack.queueImages(images, false));
        enter(900);
    }

    /** Builds the board, the car and the particles of the run, then counts down. */
    private void startRun() {
        // Tracks come from resources by mode; modes 2 and 4 pass no track data.
        byte[] track = null;
        if (gameMode == 0 || gameMode == 3) {
            track = ResourcePack.getResource(64 + levelChoice);
        } else if (gameMode == 5) {
            track = ResourcePack.getResource(229 + levelChoice);
        } else if (gameMode == 6) {
            track = ResourcePack.getResource(232);
        }
        terrainSprites = new ParticleEmitter(ResourcePack.getImage(22));
        wheelSprites = new ParticleEmitter(ResourcePack.getImage(22));
        trailSprites = new ParticleEmitter(ResourcePack.getImage(53));
        foregroundSprites = new ParticleEmitter(ResourcePack.getImage(53));
        topSprites = new ParticleEmitter(ResourcePack.getImage(23));
        bottomSprites = new ParticleEmitter(ResourcePack.getImage(23));
        sideSprites = new ParticleEmitter(ResourcePack.getImage(23));
        frameSprites = new ParticleEmitter(ResourcePack.getImage(52));
        markerSprites = new ParticleEmitter(ResourcePack.getImage(52));
        gridSprites = new ParticleEmitter(ResourcePack.getImage(52));
        pointerSprites = new ParticleEmitter(ResourcePack.getImage(52));
        iconSprites = new ParticleEmitter(ResourcePack.getImage(52));
        // The twelve emitters are kept in one array so stepParticles can update them all in one
        // loop.
        emitters = new ParticleEmitter[]{terrainSprites, wheelSprites, trailSprites, foregroundSprites, topSprites,
                bottomSprites, sideSprites, frameSprites, markerSprites, gridSprites, pointerSprites, iconSprites};
        // Only modes 3 and 4 keep several players.
        if (gameMode != 3 && gameMode != 4) slotCount = 1;
        for (int i = 0; i < 4; i++) {
            slotTimes[i] = 0;
            // With two players this gives {3, 3, -1, -1}.
            shotsLeft[i] = i < slotCount ? 3 : -1;
        }
        currentSlot = 0;
        score = 0;
        levelUnlocked = false;
        finalLevel = false;
        crashing = false;
        spinning = false;
        nitroActive = false;
        airborne = false;
        crashTakeoff = -1;
        pendingScoreType = -1;
        tutorialStep = 0;
        tutorialShown = false;
        jumpLength = jumpHeight = accuracy = 0;
        board = new ScrollingLevel(track);
        if (gameMode == 4) board.levelCount = countSetting;
        board.setTileSheet(ResourcePack.getImage(14 + levelIndex));
        // The board's view ends above the HUD image at the bottom.
        topBarY = screenHeight - bottomBarHeight - ResourcePack.getImage(88).getHeight();
        board.setViewSize(screenWidth, topBarY);
        vehicle = new Vehicle(0);
        board.attachHost(vehicle);
        layoutHud();
        setHint(null, false);
        if (gameMode == 5) {
            // Crash mode takes its jump point from flag 2 and its target from flag 3; x is in
            // pixels and is shifted to 16.16 for toScreenY.
            startPos = board.flagToX(2);
            startY = board.toScreenY((long) startPos << 16);
            endPos = board.flagToX(3);
            endY = board.toScreenY((long) endPos << 16);
        }
        enter(1000);
        // A multiplayer run waits for player 1 to press FIRE, the tutorial opens lesson 0, and any
        // other run counts down at once.
        frozen = slotCount > 1;
        if (frozen) {
            setHint(ResourcePack.formatString(texts[137], new String[]{"1"}), true);
        } else if (gameMode == 6) {
            showLesson(0);
        } else {
            startCountdown();
        }
    }

    private void startCountdown() {
        countdownActive = true;
        countdownSeconds = 3;
        countdownTime = nowTime;
    }

    private void stepRun() {
        // Nothing moves while paused, frozen or in a lesson; menuChanged stays true during a
        // lesson so it keeps redrawing.
        if (paused || frozen || tutorialShown) {
            menuChanged = tutorialShown;
            return;
        }
        if (countdownActive) {
            // One tick per second: 3, 2, 1, then driving starts at 0. countdownActive clears a
            // second later, and until then nitro stays blocked.
            if (nowTime - countdownTime >= 1000) {
                countdownTime = nowTime;
                if (countdownSeconds == 0) {
                    countdownActive = false;
                } else {
                    countdownSeconds--;
                }
            }
            if (countdownSeconds > 0) return;
        }
        if (crashing) {
            stepCrash();
            return;
        }
        // gameTime advances only on driving steps, so each player's clock stops during the
        // countdown, pauses and crashes.
        gameTime += animDelay;
        actionB = brakeHeld;
        moveRightReleased = !rightHeld;
        if (brakeHeld) {
            vehicle.updateCoasting(STEP);
        } else if (gasHeld || keyConfig == 0) {
            vehicle.updateBraking(STEP);
        }
        vehicle.applySteer(STEP, leftHeld ? -1 : rightHeld ? 1 : 0);
        // A change of board.lastIndex over the step means a checkpoint was passed.
        int checkpoint = board.lastIndex;
        if (spinning) stepSpin();
        long impact = vehicle.simulateStep(board, STEP);
        boolean onTrack = board.handlePointer(vehicle.rearWheel.position);
        if (board.lastIndex != checkpoint) SoundManager.playTrack(SoundManager.TRACK_CHECKPOINT, 1);
        // Airborne counts only with both wheels off the ground.
        airborne = vehicle.rearWheel.airborne && vehicle.frontWheel.airborne;
        stepParticles();
        stepTricks(impact);
        if (!crashing && (onHazard(vehicle.rearWheel) || onHazard(vehicle.frontWheel))) crash();
        if (gameMode == 6) stepTutorial();
        // Power-ups 1 to 4 expire after 28 s of game time; redrawIcons stays set while any is
        // active so its icon keeps updating.
        for (int i = 1; i < 5; i++) {
            if (powerUps[i] && gameTime - powerUpTimes[i] > 28000L) {
                powerUps[i] = false;
                vehicle.setGear(GEARS[i], false);
            }
            redrawIcons |= powerUps[i];
        }
        // Nitro lasts 10 s of game time.
        if (nitroActive && gameTime - nitroTime > 10000L) {
            nitroActive = false;
            vehicle.setBraking(false);
        }
        // A hint shows for 2 s; pendingText is read first and then shown in its place.
        if (hintText != null && gameTime - lastTime > 2000L) {
            String next = pendingText;
            setHint(null, false);
            if (next != null) setHint(next, false);
        }
        // The pointer leaving the track on a step without a crash means the finish was passed.
        if (!onTrack && !crashing) endOfTrack();
    }

    /** A wheel standing on a trap. */
    private boolean onHazard(Body wheel) {
        // Flag 1 under a grounded wheel is a trap.
        return !wheel.airborne && wheel.flag == 1;
    }

    /** Jumps, wheelies and spins: survival points, crash-mode measuring, a crash on landing in a spin. */
    private void stepTricks(long impact) {
        if (gameMode == 5) {
            // The jump starts once the car's middle passes the jump point in the air; the height is
            // the most the front wheel rose above the ground under it.
            int x = (vehicle.frontWheel.position.getX() + vehicle.rearWheel.position.getX()) / 2;
            if (airborne && x > startPos && crashTakeoff < 0) {
                crashTakeoff = x;
                crashPeak = 0;
            }
            if (crashTakeoff >= 0) {
                // Screen y grows downward, so the ground's y under the front wheel minus the
                // wheel's y is positive above the ground.
                int height = board.toScreenY(vehicle.frontWheel.position.x) - vehicle.frontWheel.position.getY();
                if (height > crashPeak) crashPeak = height;
                // Landing ends a crash-mode attempt: the jump is measured and then the car
                // crashes, which leads to the results through stepCrash.
                if (!airborne) {
                    measureCrash(x);
                    crash();
                    return;
                }
            }
        }
        if (spinning && !airborne) {
            crash();
            return;
        }
        // Long.MAX_VALUE means no impact this step; in survival a landing with vehicle.phase above
        // 2 scores phase * 10, so 40 for phase 4.
        if (impact != Long.MAX_VALUE && vehicle.phase > 2 && gameMode == 2) {
            addPoints(vehicle.phase * 10, texts[132] + vehicle.phase * 10);
        }
        if (pendingScoreType >= 0 && vehicle.rearWheel.slip == 0 && vehicle.frontWheel.slip == 0) {
            // Positions are 16.16, hence >> 16. A wheelie over 96 pixels with a labelFontSize of
            // 12 has length 8 and scores 80.
            int length = (int) ((vehicle.frontWheel.position.x - pendingScoreX) >> 16) / labelFontSize;
            if (length > 0 && gameMode == 2) addPoints(length * 10, texts[133 + pendingScoreType] + length * 10);
            pendingScoreType = -1;
        }
    }

    /** A spin shows the 8 frames of sheet 62, one a step; the whole turn scores in survival. */
    private void stepSpin() {
        // Frames advance one per step; after the eighth the spin is complete.
        if (++spinFrame >= 8) {
            spinning = false;
            if (gameMode == 2) addPoints(500, texts[136]);
        }
    }

    private void addPoints(int points, String hint) {
        score += points;
        setHint(hint, false);
    }

    /** A wheelie (0) or nose wheelie (1) starting at x. */
    public final void setPendingScore(int type, long x) {
        // Only the first wheelie is kept until it is scored or lost.
        if (pendingScoreType < 0) {
            pendingScoreType = type;
            pendingScoreX = x;
        }
    }

    /** The car turned past upright in the air: held LEFT or RIGHT make it a 360 spin. */
    public final void updateScoreBonus(boolean nose) {
        // A spin starts only while LEFT or RIGHT is held and no spin is already running.
        if ((leftHeld || rightHeld) && !spinning) {
            spinning = true;
            spinFrame = 0;
        }
    }

    /**
     * Crash mode: length in labelFontSize / 2 units from the take-off, height in labelFontSize
     * units, precision by the target's flags.
     */
    private void measureCrash(int landX) {
        // With a labelFontSize of 12, a take-off at 100 and a landing at 220 give a length of 20;
        // a peak of 60 gives a height of 5. With a tile sheet 64 high, range is 80, so landing 40
        // from endPos gives 50 %. The score is 200 + 500 + 500 = 1200.
        jumpLength = (landX - crashTakeoff) / (labelFontSize / 2);
        jumpHeight = crashPeak / labelFontSize;
        // The flags either side of the target stand ten tiles away; landing past them scores 0 %.
        int range = 10 * ResourcePack.getImage(14 + levelIndex).getHeight() / 8;
        accuracy = 100 - abs(landX - endPos) * 100 / range;
        if (accuracy < 0) accuracy = 0;
        score = jumpLength * 10 + jumpHeight * 100 + accuracy * 10;
        lastResult = 1;
    }

    private void stepParticles() {
        // Dust comes from both wheels on the ground when gameTime is a multiple of 160.
        if (!airborne && gameTime % 160 == 0) {
            terrainSprites.moveTo(vehicle.frontWheel.position);
            terrainSprites.spawn();
            wheelSprites.moveTo(vehicle.rearWheel.position);
            wheelSprites.spawn();
        }
        // While braking, three emitters spray from the front wheel.
        if (vehicle.braking) {
            topSprites.moveTo(vehicle.frontWheel.position);
            topSprites.spawn();
            sideSprites.moveTo(vehicle.frontWheel.position);
            sideSprites.spawn();
            bottomSprites.moveTo(vehicle.frontWheel.position);
            bottomSprites.spawn();
        }
        for (int i = 0; i < emitters.length; i++) {
            emitters[i].update();
        }
    }

    /** The car explodes: the debris flies, a life is lost, the phone vibrates. */
    private void crash() {
        // A second crash during a crash is ignored.
        if (crashing) return;
        crashing = true;
        crashStart = nowTime;
        board.startExplosion(nowTime);
        spinning = false;
        if (pendingScoreType >= 0 && gameMode == 2) setHint(texts[135], false);
        pendingScoreType = -1;
        // Crash mode and the tutorial cost no life.
        if (gameMode != 5 && gameMode != 6) shotsLeft[currentSlot]--;
        redrawBar = true;
        SoundManager.vibrate(300);
        SoundManager.playTrack(SoundManager.TRACK_CRASH, 1);
        ParticleEmitter[] debris = {frameSprites, markerSprites, gridSprites, pointerSprites, iconSprites};
        Vector2 velocity = new Vector2();
        for (int i = 0; i < debris.length; i++) {
            debris[i].moveTo(vehicle.camera);
            // The five pieces fan out with x velocities -2 to 2 and y velocities -3, -4, -5, -3,
            // -4; each emitter spawns two.
            velocity.setPixels(i - 2, -3 - i % 3);
            debris[i].setVelocity(velocity);
            debris[i].spawn();
            debris[i].spawn();
        }
    }

    private void stepCrash() {
        if (!board.exploding) {
            // Modes 3 and 4: a checkpoint was reached, the turn passes on after the hint.
            if (nowTime - crashStart > 1500L) {
                crashing = false;
                board.onCrash();
                vehicle.reloadSprites(currentSlot);
            }
            return;
        }
        // The explosion runs for 2 s, then the outcome is decided.
        board.advanceTime(nowTime);
        stepParticles();
        if (nowTime - crashStart < 2000L) return;
        crashing = false;
        nitroActive = false;
        if (gameMode == 5) {
            showResults();
        } else if (shotsLeft[currentSlot] > 0) {
            board.restart();
        } else if (gameMode == 3 || gameMode == 4) {
            // Out of the race: the others drive this checkpoint or the next; it ends after the
            // last one or when nobody is left.
            shotsLeft[currentSlot] = -1;
            lastResult = 0;
            for (int i = 0; i < slotCount; i++) {
                if (shotsLeft[i] != -1) lastResult = 1;
            }
            // The race ends when nobody is left, or when no player after this one remains and the
            // last checkpoint was reached; otherwise the next turn starts.
            if (nextPlayer() < 0 && (lastResult == 0 || board.lastIndex == board.levelCount - 1)) {
                showResults();
            } else {
                board.onCrash();
                vehicle.reloadSprites(currentSlot);
            }
        } else {
            lastResult = 0;
            showResults();
        }
    }

    /** The first player after the current one still playing, or -1. */
    private int nextPlayer() {
        // Searches only after currentSlot; nextSlot sets currentSlot to -1 to search from slot 0.
        for (int i = currentSlot + 1; i < slotCount; i++) {
            if (shotsLeft[i] != -1) return i;
        }
        return -1;
    }

    /** Ends this player's attempt at the checkpoint; false once every player has driven it. */
    public final boolean nextSlot() {
        // Saves this player's clock, then moves on to the next player still racing, wrapping to
        // the first one when none follows, and restores that player's clock. It returns false on
        // the wrap, when the round is over.
        slotTimes[currentSlot] = gameTime;
        int next = nextPlayer();
        boolean more = next >= 0;
        if (!more) {
            currentSlot = -1;
            next = nextPlayer();
        }
        currentSlot = next < 0 ? 0 : next;
        gameTime = slotTimes[currentSlot];
        redrawBar = true;
        return more;
    }

    /** Past the finish of the last segment. */
    private void endOfTrack() {
        // In a multiplayer race with players still to drive, the finish passes the turn on instead
        // of ending the run.
        if ((gameMode == 3 || gameMode == 4) && nextPlayer() >= 0) {
            board.onCrash();
            vehicle.reloadSprites(currentSlot);
            return;
        }
        slotTimes[currentSlot] = gameTime;
        shotTime = gameTime;
        lastResult = 1;
        SoundManager.playTrack(SoundManager.TRACK_FINISH, 1);
        if (gameMode == 6) {
            enter(560);
            return;
        }
        // A crash-mode run that never took off has no result.
        if (gameMode == 5 && crashTakeoff < 0) {
            lastResult = 0;
        }
        // Finishing the newest open track opens the next one, and finishing the last one marks the
        // final level.
        if (gameMode == 0 && levelChoice == unlockedLevels && unlockedLevels < TARGET_COUNT) {
            unlockedLevels++;
            levelUnlocked = true;
            finalLevel = unlockedLevels == TARGET_COUNT;
            saveSettings();
        }
        showResults();
    }

    /** The score table of this run: a track's times, a crash track's or the survival scores. */
    private static int scoreTable() {
        // Track tables are indexed by the choice, crash tables follow them, and survival is the
        // last; -1 (modes 4 and 6) means no table and no name entry.
        if (gameMode == 2) return TARGET_COUNT + ARENA_COUNT;
        if (gameMode == 5) return TARGET_COUNT + levelChoice;
        return gameMode == 0 || gameMode == 3 ? levelChoice : -1;
    }

    /** Ranks the players, then asks for names where results rank, then the results. */
    private void showResults() {
        int ranked = 0;
        // Pass 0 insertion-sorts the players still in the race by ascending time; pass 1 appends
        // those out of it in slot order. Times {5000, 4000} give sortedSlots {1, 0}.
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < slotCount; i++) {
                if ((shotsLeft[i] != -1) == (pass == 0)) {
                    int at = ranked++;
                    while (at > 0 && pass == 0 && slotTimes[sortedSlots[at - 1]] > slotTimes[i]) {
                        sortedSlots[at] = sortedSlots[at - 1];
                        at--;
                    }
                    sortedSlots[at] = i;
                }
            }
        }
        // The winner's 1-based number.
        choice = sortedSlots[0] + 1;
        sortedIndex = -1;
        if (gameMode == 0) {
            firstName = ResourcePack.formatString(texts[179], new String[]{texts[78 + levelChoice]});
        } else if (gameMode == 2 || gameMode == 5) {
            firstName = ResourcePack.formatString(texts[180], new String[]{texts[gameMode == 2 ? 5 : 87 + levelChoice]});
        }
        nextName();
    }

    /** The next result that ranks goes to the name entry; after the last one the results show. */
    private void nextName() {
        int table = scoreTable();
        // Resumes after the last asked player; only a run with a result, or survival, asks for
        // names.
        while (++sortedIndex < slotCount && table >= 0 && (lastResult != 0 || gameMode == 2)) {
            int slot = sortedSlots[sortedIndex];
            int rank = formatTimeIndex(resultValue(slot), table);
            if (shotsLeft[slot] != -1 || gameMode == 2) {
                if (rank >= 0) {
                    nameInput.setLength(0);
                    nameScroll = 0;
                    String place = texts[186 + rank];
                    if (gameMode == 3) firstName = ResourcePack.formatString(texts[182], new String[]{Integer.toString(slot + 1)});
                    secondName = gameMode == 3
                            ? ResourcePack.formatString(texts[184], new String[]{Integer.toString(slot + 1), place})
                            : ResourcePack.formatString(texts[183], new String[]{place});
                    enter(1200);
                    return;
                }
            }
        }
        sortedIndex = 0;
        if (gameMode == 3) {
            firstName = ResourcePack.formatString(texts[181], new String[]{Integer.toString(choice)});
            secondName = ResourcePack.formatString(texts[185], new String[]{Integer.toString(choice)});
        }
        enter(1100);
    }

    private long resultValue(int slot) {
        // Survival and crash mode rank the score, mode 3 each player's time, and the others the
        // finishing time.
        return gameMode == 2 || gameMode == 5 ? score : gameMode == 3 ? slotTimes[slot] : shotTime;
    }

    /** The result's place in its table, 0 for the best, or -1. Times rank low, scores high. */
    public static final int formatTimeIndex(long value, int table) {
        // A value of 0 or less never ranks. An empty entry takes the value at its place: track
        // entries {3000, 4000, 0} give 3500 place 1 and 5000 place 2.
        if (value <= 0) return -1;
        for (int i = 0; i < MAX_SCORE_COUNT; i++) {
            long entry = hiScoreTimes[table * MAX_SCORE_COUNT + i];
            if (entry == 0 || (table < TARGET_COUNT ? value <= entry : value >= entry)) return i;
        }
        return -1;
    }

    private void keyInName(int key, int keyCode) {
        if (keyCode >= '0' && keyCode <= '9') {
            String letters = KEY_LETTERS[keyCode - '0'];
            // The same digit again within 1 s cycles the last letter: '2' tapped three times gives
            // C. Otherwise a new letter is added, up to 10 characters.
            if (keyCode == lastKey && nowTime - lastTapTime < 1000L && nameInput.length() > 0) {
                keyTaps = (keyTaps + 1) % letters.length();
                nameInput.setCharAt(nameInput.length() - 1, letters.charAt(keyTaps));
            } else if (nameInput.length() < 10) {
                keyTaps = 0;
                nameInput.append(letters.charAt(0));
            }
            lastKey = keyCode;
            lastTapTime = nowTime;
        } else if (key == KEY_FIRE && nameInput.length() > 0) {
            int table = scoreTable();
            int slot = sortedSlots[sortedIndex];
            // The rank is computed again from the unchanged table; lower entries move down one
            // place and the last one drops out.
            int rank = formatTimeIndex(resultValue(slot), table);
            int first = table * MAX_SCORE_COUNT;
            for (int i = first + MAX_SCORE_COUNT - 1; i > first + rank; i--) {
                hiScoreTimes[i] = hiScoreTimes[i - 1];
                hiScoreNames[i] = hiScoreNames[i - 1];
            }
            hiScoreTimes[first + rank] = resultValue(slot);
            hiScoreNames[first + rank] = nameInput.toString();
            saveSettings();
            nextName();
        } else if (key == KEY_SOFT_LEFT && nameInput.length() > 0) {
            nameInput.setLength(nameInput.length() - 1);
            // Clearing lastKey makes the next tap start a new letter.
            lastKey = 0;
        } else if (key == KEY_SOFT_RIGHT) {
            enter(607);
        }
        nameScroll = 0;
    }

    private int[] resultItems() {
        // After the final level only item 41 is offered; in mode 0, item 23 (next track) appears
        // when a further open track exists.
        if (finalLevel) return new int[]{41};
        if (gameMode == 0 && lastResult != 0 && levelChoice < unlockedLevels && levelChoice < TARGET_COUNT - 1) {
            return new int[]{23, 21, 22, 41};
        }
        return gameMode == 6 ? new int[]{41} : new int[]{21, 22, 41};
    }

    private void keyInRun(int key, int keyCode) {
        if (key == KEY_SOFT_RIGHT) {
            enter(570);
        } else if (frozen && key == KEY_FIRE) {
            frozen = false;
            setHint(null, false);
            startCountdown();
        } else if (tutorialShown) {
            keyInLesson(key, keyCode);
        } else if ((key == KEY_SOFT_LEFT || keyCode == '1') && powerUps[0] && !countdownActive && !crashing) {
            fireNitro();
        }
    }

    private void fireNitro() {
        powerUps[0] = false;
        redrawIcons = true;
        nitroActive = true;
        nitroTime = gameTime;
        vehicle.setBraking(true);
    }

    private void resume() {
        paused = false;
        // The current player is carried across enter(1000).
        int slot = currentSlot;
        enter(1000);
        currentSlot = slot;
    }

    /** A pick-up: a power-up, a life or points. */
    public final void applyMenuChoice(int type) {
        // Type 6 and above gives points (200, 500 or 1000), 5 a life up to three, and 0 to 4 a
        // power-up. A gear switches on only on the first pick-up, while a repeat pick-up renews
        // the timer.
        if (type < 0) return;
        SoundManager.playTrack(SoundManager.TRACK_PICKUP, 1);
        trailSprites.setPosition(board.hitX, board.hitY);
        trailSprites.spawn();
        if (type >= 6) {
            addPoints(type == 6 ? 200 : type == 7 ? 500 : 1000, texts[116 + type]);
        } else if (type == 5) {
            if (shotsLeft[currentSlot] < 3) {
                shotsLeft[currentSlot]++;
                redrawBar = true;
                setHint(texts[121], false);
            } else {
                setHint(texts[125], false);
            }
        } else {
            if (type > 0 && !powerUps[type]) vehicle.setGear(GEARS[type], true);
            powerUps[type] = true;
            powerUpTimes[type] = gameTime;
            redrawIcons = true;
            setHint(texts[116 + type], false);
        }
    }

    // ------------------------------------------------------------------ tutorial

    /** Lesson texts; the first one depends on the key configuration. */
    private static final int[] LESSONS = {151, 154, 155, 156, 157, 158, 159, 160};

    /** Lesson n waits for its key, the flags 16 to 22 of the tutorial track start lessons 1 to 7. */
    private void stepTutorial() {
        int flag = board.flagAt(vehicle.rearWheel.position.getX());
        // Flag 16 opens lesson 1, up to flag 22 for lesson 7; only a lesson past the current one
        // opens.
        if (flag >= 16 && flag - 15 > tutorialStep) showLesson(flag - 15);
    }

    private void showLesson(int lesson) {
        tutorialStep = lesson;
        tutorialShown = true;
        menuChanged = true;
        // Lesson 0's text is 151 + keyConfig, so each configuration gets its own explanation.
        int header = lesson == 0 ? LESSONS[0] + keyConfig : LESSONS[lesson];
        setHeaderFooter(header, lessonKey(lesson));
        // Lesson 4 hands over nitro so its key can be practised.
        if (lesson == 4) {
            powerUps[0] = true;
            redrawIcons = true;
        }
    }

    /** The footer naming the key that continues a lesson in this key configuration. */
    private static int lessonKey(int lesson) {
        switch (lesson) {
            case 1: return 164 + keyConfig;
            case 2: return 167;
            case 4: return 168;
            case 7: return 169;
            default: return 161 + keyConfig;
        }
    }

    private void keyInLesson(int key, int keyCode) {
        int footer = lessonKey(tutorialStep);
        boolean right;
        // Each footer accepts its own key: steering, nitro on the soft key or '1', the left soft
        // key, the brake key or the gas key of this configuration.
        if (footer == 167) {
            right = key == KEY_LEFT || key == KEY_RIGHT;
        } else if (footer == 168) {
            right = key == KEY_SOFT_LEFT || keyCode == '1';
        } else if (footer == 169) {
            right = key == KEY_SOFT_LEFT;
        } else if (footer >= 164) {
            right = keyConfig == 0 ? key == KEY_FIRE : key == KEY_DOWN;
        } else {
            right = keyConfig == 1 ? key == KEY_UP : key == KEY_FIRE;
        }
        if (!right) return;
        tutorialShown = false;
        // The right key in lesson 4 also fires the nitro; the last lesson returns to the mode menu
        // and lesson 0 starts the countdown.
        if (tutorialStep == 4) fireNitro();
        if (tutorialStep == LESSONS.length - 1) {
            enter(560);
        } else if (tutorialStep == 0) {
            startCountdown();
        }
    }

    /** "mm:ss:hh": minutes, seconds and hundredths, each two digits. */
    public static final String formatTime(long time, boolean minutes, boolean hundredths) {
        StringBuffer text = new StringBuffer();
        if (minutes) {
            // 83456 ms gives "01:23:45".
            appendTwo(text, time / 60000L).append(':');
        }
        appendTwo(text, time / 1000L % 60L);
        if (hundredths) {
            appendTwo(text.append(':'), time / 10L % 100L);
        }
        return text.toString();
    }

    private static StringBuffer appendTwo(StringBuffer text, long value) {
        // Zero-pads values below 10 to two digits.
        if (value < 10) text.append('0');
        return text.append(value);
    }

    // ------------------------------------------------------------------ settings

    /** Writes the options, the open tracks and the score tables to the record store. */
    public static final void saveSettings() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // The record is five ints followed by a long and a UTF name for each score entry;
            // loadSettings reads the same order, so both must change together.
            out.writeInt(soundSetting);
            out.writeInt(vibrationSetting);
            out.writeInt(keyConfig);
            out.writeInt(language);
            out.writeInt(unlockedLevels);
            for (int i = 0; i < hiScoreTimes.length; i++) {
                out.writeLong(hiScoreTimes[i]);
                out.writeUTF(hiScoreNames[i]);
            }
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("settings", true);
            // The whole state lives in record 1, added the first time and overwritten afterwards.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void loadSettings() {
        try {
            RecordStore store = RecordStore.openRecordStore("settings", true);
            if (store.getNumRecords() > 0) {
                // Reads in exactly the order saveSettings writes; without a record the defaults
                // stay.
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                soundSetting = in.readInt();
                vibrationSetting = in.readInt();
                keyConfig = in.readInt();
                language = in.readInt();
                unlockedLevels = in.readInt();
                for (int i = 0; i < hiScoreTimes.length; i++) {
                    hiScoreTimes[i] = in.readLong();
                    hiScoreNames[i] = in.readUTF();
                }
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** The phone interrupted the game, e.g. a call: sound stops, and play stops behind the pause screen. */
    public final void hideNotify() {
        SoundManager.stopTrack();
        // Only a run is paused, and only once; its screen moves to the pause menu while a
        // PauseCanvas is displayed.
        if (screenState == 1000 && !backToMenuPending) {
            backToMenuPending = true;
            enter(570);
            JTCMIDlet.display.setCurrent(new PauseCanvas());
        }
    }

    /** Shown again: the menu music resumes. */
    protected final void showNotify() {
        // Only screens that own the menu music ask the sound manager.
        if (menuMusic) SoundManager.isReady();
    }
}
