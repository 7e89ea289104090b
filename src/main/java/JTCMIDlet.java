import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Root MIDlet.  Shows the splash screen and creates the game screen
 * on first construction.
 */
public class JTCMIDlet extends MIDlet {
    /** The global game screen. */
    public static GameScreen   game = null;
    /** The MIDlet display. */
    public static Display      display = null;
    public static String       statusText     = null;
    public SplashCanvas splash = null;
    /** Logging gates. */
    public static boolean infoLogging = false;
    public static boolean debugLogging = false;

    /**
     * Constructor.  Binds the display, shows the splash screen and
     * creates the game screen if it has not been created yet.
     */
    public JTCMIDlet() {
        display = Display.getDisplay(this);
        try {
            splash = new SplashCanvas();
            display.setCurrent(splash);
            // The splash switches the display to the static game at its 25th frame, so the game
            // screen must exist by then.
            new Thread(splash).start();
            // Only the first construction creates the game screen; a later one shows the splash
            // again and reuses the existing static screen. The state is set before construction
            // starts.
            if (GameScreen.screenState != -1) return;
                GameScreen.screenState = 200;
                game = new GameScreen(this);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * MIDP lifecycle callback invoked when the MIDlet is activated.
     * Setup is done in the constructor.
     */
    public final void startApp() { }

    /**
     * Invoked when the phone interrupts the game (e.g. incoming call).
     * Notifies the game screen and signals pause to the VM.
     */
    public final void pauseApp() {
        // game is still null if construction threw before it was assigned.
        if (game != null) game.hideNotify();
        notifyPaused();
    }

    /**
     * MIDP lifecycle callback invoked on destroy.  Shutdown is handled
     * in {@link #exitApp()}.
     */
    public final void destroyApp(boolean unconditional) { }

    /**
     * Handles clean shutdown.  Stops the game loop, saves settings,
     * and notifies the framework to destroy the MIDlet.
     */
    public final void exitApp() {
        // Stop background work
        GameScreen.running = false;

        // Settings are saved here because destroyApp does nothing.
        GameScreen.saveSettings();

        // Tell the VM we're done
        notifyDestroyed();
    }
    
    /** Logging helper for info messages. */
    public static final void logInfo(String message) {
        if (infoLogging) System.out.println(message);
    }
    
    /** Logging helper for debug messages. */
    public static final void logDebug(String message) {
        if (debugLogging) System.out.println(message);
    }
}
