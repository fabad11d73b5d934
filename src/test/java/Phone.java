import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * The running MIDlet in MicroEmulator's headless mode, as the tests see it: its classes come from the MIDlet's
 * own class loader, keys go to the canvas, and GameCanvas's static fields are read and set by name.
 */
public final class Phone {
    private static ClassLoader loader;

    public static synchronized void start() throws Exception {
        if (loader != null) {
            return;
        }
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--appclasspath", "target/classes", "--resizableDevice", "320", "240", "GloftBFWH"});
        for (int i = 0; i < 200 && MIDletBridge.getCurrentMIDlet() == null; i++) {
            Thread.sleep(50);
        }
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        waitFor("the canvas thread", () -> get("GloftBFWH", "canvas") != null && ((Integer) get("frameCounter")) > 0);
    }

    /** Ends the running MIDlet as its Exit does, and starts it again in the same phone. */
    public static void restart() throws Exception {
        Object old = MIDletBridge.getCurrentMIDlet();
        set("runFlags", getInt("runFlags") & ~1);
        waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != old);
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        waitFor("the MIDlet to start", () -> MIDletBridge.getCurrentMIDlet() != null
                && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("GloftBFWH")
                && MIDletBridge.getCurrentMIDlet() != old);
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        waitFor("the canvas thread", () -> get("GloftBFWH", "canvas") != null && getInt("frameCounter") > 0);
    }

    public static Class<?> type(String name) throws Exception {
        return Class.forName(name, true, loader);
    }

    private static Field field(String className, String name) throws Exception {
        Field field = type(className).getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    public static Object get(String className, String name) throws Exception {
        return field(className, name).get(null);
    }

    /** A static field of GameCanvas. */
    public static Object get(String name) throws Exception {
        return get("GameCanvas", name);
    }

    public static int getInt(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    /** One element of a static GameCanvas array. */
    public static int at(String name, int index) throws Exception {
        return ((Number) Array.get(get(name), index)).intValue();
    }

    public static void set(String name, Object value) throws Exception {
        field("GameCanvas", name).set(null, value);
    }

    public static Object call(String className, String method, Object... args) throws Exception {
        for (Method m : type(className).getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(className + "." + method);
    }

    /** The command the frame loop runs now. */
    public static int command() throws Exception {
        return at("commandQueue", getInt("currentMenu"));
    }

    /** Waits until the frame loop runs command cmd. */
    public static void reach(int cmd) throws Exception {
        waitFor("command " + cmd, () -> command() == cmd);
        frames(1);
    }

    /** The text that one frame of the current command draws (the frame loop is held meanwhile). */
    public static String screenText() throws Exception {
        int flags = getInt("runFlags");
        set("runFlags", flags | 2);
        Thread.sleep(200);
        TextRecorder recorder = new TextRecorder();
        set("screenGraphics", recorder);
        set("keyState", 0);
        call("GameCanvas", "dispatchCommand", 1);
        set("runFlags", flags);
        return recorder.toString();
    }

    /** Holds a key down for n frames. */
    public static void hold(int keyCode, int n) throws Exception {
        key("keyPressed", keyCode);
        frames(n);
        key("keyReleased", keyCode);
        frames(2);
    }

    /** Presses and releases a key on the canvas, a frame apart. */
    public static void press(int keyCode) throws Exception {
        key("keyPressed", keyCode);
        frames(2);
        key("keyReleased", keyCode);
        frames(2);
    }

    public static void key(String callback, int keyCode) throws Exception {
        Object canvas = get("GloftBFWH", "canvas");
        Method m = canvas.getClass().getDeclaredMethod(callback, int.class);
        m.setAccessible(true);
        m.invoke(canvas, keyCode);
    }

    /** Goes from the start through the title screen to the main menu. */
    public static void toMainMenu() throws Exception {
        reach(52);
        press(-5);
        reach(2);
    }

    /** Waits until n more frames have been painted. */
    public static void frames(int n) throws Exception {
        final int target = getInt("frameCounter") + n;
        waitFor(n + " frames", () -> getInt("frameCounter") >= target);
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    public static void waitFor(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
    }
}
