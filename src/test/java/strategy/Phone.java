package strategy;

import static org.junit.Assert.fail;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Starts strategy.Master headless in MicroEmulator, once per test JVM, and drives it with the
 * phone's key codes.
 */
final class Phone {
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, SELECT = -5, UP = -1, DOWN = -2, LEFT = -3,
            RIGHT = -4;

    private static boolean started;

    static synchronized void start() {
        if (started) {
            return;
        }
        started = true;
        Thread t = new Thread(() -> org.microemu.app.Main.main(new String[] { "--headless",
                "--usesystemclassloader", "--rms", "memory", "strategy.Master" }));
        t.setDaemon(true);
        t.start();
        waitFor("the main menu", () -> Master.gameState == -1 && shown() instanceof IntroScreen
                && field(Master.currentScreen, "revealed").equals(Boolean.TRUE), 20000, RIGHT_SOFT);
    }

    static Displayable shown() {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        return display == null ? null : display.getCurrent();
    }

    static void key(int code) {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(code);
        display.keyReleased(code);
        pause(150);
    }

    static void keys(int... codes) {
        for (int code : codes) {
            key(code);
        }
    }

    /** Waits for the condition, pressing the key (when not 0) every half second meanwhile. */
    static void waitFor(String what, Callable<Boolean> condition, long millis, int key) {
        long end = System.currentTimeMillis() + millis;
        long next = System.currentTimeMillis() + 500;
        while (System.currentTimeMillis() < end) {
            try {
                if (condition.call()) {
                    return;
                }
            } catch (Exception e) {
                // not there yet
            }
            pause(30);
            if (key != 0 && System.currentTimeMillis() > next) {
                key(key);
                next = System.currentTimeMillis() + 500;
            }
        }
        fail("timed out waiting for " + what);
    }

    static void waitFor(String what, Callable<Boolean> condition) {
        waitFor(what, condition, 10000, 0);
    }

    static Object field(Object owner, String name) throws Exception {
        java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
