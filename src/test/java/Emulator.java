import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;

/**
 * Starts the game's MIDlet in MicroEmulator in this JVM, presses its keys and reads its state.
 * The emulator loads the game with a class loader of its own, so state is read by reflection
 * through that loader.
 */
public final class Emulator {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /** Starts the MIDlet on a record store in memory, or on disk under the given folder. */
    public static void start(String rmsFolder) throws Exception {
        String classes = System.getProperty("game.classes", "target/classes");
        String[] args = rmsFolder == null
                ? new String[]{"--rms", "memory", "--appclasspath", new java.io.File(classes).getAbsolutePath() + "/", "JTCMIDlet"}
                : new String[]{"--rms", "file", "--appclasspath", new java.io.File(classes).getAbsolutePath() + "/", "JTCMIDlet"};
        if (rmsFolder != null) System.setProperty("user.home", rmsFolder);
        org.microemu.app.Headless.main(args);
        waitFor(new Condition() {
            public boolean holds() throws Exception {
                return MIDletBridge.getCurrentMIDlet() != null && get("GameScreen", "instance") != null;
            }
        }, 20000);
        // The splash screen takes the keys until it hands the display to the game.
        waitFor(new Condition() {
            public boolean holds() throws Exception {
                Object display = get("JTCMIDlet", "display");
                return call(display, "getCurrent", new Class[0]) == game();
            }
        }, 20000);
    }

    public static ClassLoader loader() {
        return MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
    }

    public static Class<?> type(String name) throws Exception {
        return Class.forName(name, true, loader());
    }

    /** A static field of a game class. */
    public static Object get(String className, String field) throws Exception {
        Field f = type(className).getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    public static void set(String className, String field, Object value) throws Exception {
        Field f = type(className).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** A field of an object, looked up through its class and superclasses. */
    public static Object field(Object target, String name) throws Exception {
        return find(target, name).get(target);
    }

    /** Sets a field of an object, looked up as {@link #field} does. */
    public static void put(Object target, String name, Object value) throws Exception {
        find(target, name).set(target, value);
    }

    private static Field find(Object target, String name) throws Exception {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look further up
            }
        }
        throw new NoSuchFieldException(name);
    }

    public static Object call(Object target, String name, Class<?>[] types, Object... args) throws Exception {
        Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
        Method m = c.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(target instanceof Class ? null : target, args);
    }

    /** A method of a game class or object, found by its name and number of arguments. */
    public static Object invoke(Object target, String name, Object... args) throws Exception {
        Class<?> c = target instanceof String ? type((String) target) : target.getClass();
        for (; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target instanceof String ? null : target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** A new object of a game class, by the constructor with this many arguments. */
    public static Object create(String className, Object... args) throws Exception {
        for (java.lang.reflect.Constructor<?> c : type(className).getDeclaredConstructors()) {
            if (c.getParameterTypes().length == args.length) {
                c.setAccessible(true);
                try {
                    return c.newInstance(args);
                } catch (IllegalArgumentException otherTypes) {
                    // try the next constructor of this length
                }
            }
        }
        throw new NoSuchMethodException(className);
    }

    public static Object game() throws Exception {
        return get("GameScreen", "instance");
    }

    public static int state() throws Exception {
        return (Integer) get("GameScreen", "screenState");
    }

    public static void press(int key) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        Thread.sleep(150);
    }

    public static void hold(int key) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
    }

    public static void release(int key) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    public static void waitFor(Condition condition, long timeout) throws Exception {
        long end = System.currentTimeMillis() + timeout;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(50);
        }
    }

    public static void waitForState(final int state, long timeout) throws Exception {
        try {
            waitFor(new Condition() {
                public boolean holds() throws Exception {
                    return state() == state;
                }
            }, timeout);
        } catch (AssertionError e) {
            throw new AssertionError("screen " + state() + " instead of " + state);
        }
    }

    /** From the start to the main menu: the sound option, then any key skips the logos and intro. */
    public static void toMainMenu(int soundItem) throws Exception {
        waitForState(200, 10000);
        // The saved sound option comes preselected.
        int from = (Integer) get("GameScreenView", "selectedItem");
        for (int i = 0; i < (soundItem - from + 3) % 3; i++) press(DOWN);
        press(FIRE);
        waitForState(250, 5000);
        press(FIRE);
        waitForState(500, 5000);
    }
}
