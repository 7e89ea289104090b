/*
 * Plays the tutorial through the emulator, checking each lesson's footer and that only its named
 * key moves it on. waitForLesson polls the shared game object until the given step is shown,
 * pressing FIRE whenever the game is frozen so the run continues. answer builds on it, pressing a
 * wrong key and then the right one. game is set after the run starts and must be set before either
 * helper is used.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The tutorial job: every lesson waits for the key its footer names, the last one leads back. */
public class TutorialTest {
    private static Object game;

    private static void waitForLesson(final int lesson) throws Exception {
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                // Past each checkpoint the run waits for OK, as between the attempts of a race.
                if ((Boolean) Emulator.field(game, "frozen")) Emulator.press(Emulator.FIRE);
                // Both the step number and the shown flag must match, so a step that has been
                // reached but not yet displayed does not count.
                return (Integer) Emulator.field(game, "tutorialStep") == lesson && (Boolean) Emulator.field(game, "tutorialShown");
            }
        }, 60000);
    }

    /** A wrong key leaves the lesson waiting, the named one goes on. */
    private static void answer(int lesson, int footer, int wrongKey, int rightKey) throws Exception {
        waitForLesson(lesson);
        String[] texts = (String[]) Emulator.get("GameScreenView", "texts");
        assertEquals(texts[footer], Emulator.field(game, "footerText"));
        // A wrong key must leave tutorialShown true, and only the right key clears it.
        Emulator.press(wrongKey);
        assertTrue((Boolean) Emulator.field(game, "tutorialShown"));
        Emulator.press(rightKey);
        assertEquals(false, Emulator.field(game, "tutorialShown"));
    }

    @Test
    public void everyLessonWaitsForItsKey() throws Exception {
        Emulator.start(null);
        Emulator.toMainMenu(0);
        Emulator.press(Emulator.FIRE);
        for (int i = 0; i < 3; i++) Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForState(540, 5000);
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitForState(1000, 30000);
        game = Emulator.game();
        String[] texts = (String[]) Emulator.get("GameScreenView", "texts");
        waitForLesson(0);
        // The first lesson's header is text 151.
        assertEquals("auto gas", texts[151], Emulator.field(game, "headerText"));
        answer(0, 161, Emulator.DOWN, Emulator.FIRE);
        answer(1, 164, Emulator.UP, Emulator.FIRE);
        answer(2, 167, Emulator.FIRE, Emulator.LEFT);
        answer(3, 161, Emulator.LEFT, Emulator.FIRE);
        answer(4, 168, Emulator.FIRE, Emulator.SOFT_LEFT);
        assertEquals("the nitro handed over burns", true, Emulator.field(Emulator.field(game, "vehicle"), "braking"));
        answer(5, 161, Emulator.DOWN, Emulator.FIRE);
        answer(6, 161, Emulator.DOWN, Emulator.FIRE);
        // FIRE on lesson 7 keeps the state at 1000, and SOFT_LEFT then leads to state 560.
        waitForLesson(7);
        Emulator.press(Emulator.FIRE);
        assertEquals(1000, Emulator.state());
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitForState(560, 5000);
    }
}
