package strategy;

import static org.junit.Assert.fail;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Starts strategy.Master headless in MicroEmulator, once per test JVM, and drives it with the
 * phone's key codes as its user does.
 */
final class Phone {
    /**
     * These are MIDP key codes: soft and arrow keys are negative, and number keys are their
     * characters, '1' being 49.
     */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, SELECT = -5, UP = -1, DOWN = -2, LEFT = -3,
            RIGHT = -4, KEY1 = 49, KEY3 = 51, KEY9 = 57;

    /**
     * One MIDlet per JVM. Every test after the first reuses it.
     */
    private static boolean booted;

    /** Starts the MIDlet; it shows the logo splash first. */
    static synchronized void boot() {
        if (booted) {
            return;
        }
        booted = true;
        // The emulator runs on a daemon thread so it does not keep the JVM alive. With "--rms
        // memory", saves last only as long as this JVM.
        Thread t = new Thread(() -> org.microemu.app.Main.main(new String[] { "--headless",
                "--usesystemclassloader", "--rms", "memory", "strategy.Master" }));
        t.setDaemon(true);
        t.start();
        waitFor("the MIDlet", () -> shown() != null);
    }

    /** Starts the MIDlet and skips the splash and the intro to the main menu. */
    static void start() {
        boot();
        // Right soft, every half second, skips the splash and the intro.
        waitFor("the main menu", () -> inMainMenu(), 20000, RIGHT_SOFT);
    }

    static boolean inMainMenu() throws Exception {
        // revealed must also be true, not just an IntroScreen at state -1.
        return Master.gameState == -1 && shown() instanceof IntroScreen
                && field(shown(), "revealed").equals(Boolean.TRUE);
    }

    /** From the main menu: new game at a difficulty (0 easy, 1 normal, 2 hard) to the battle. */
    static void newGame(int difficulty) {
        key(SELECT);
        // The difficulty menu starts at easy, so one DOWN per level.
        for (int i = 0; i < difficulty; i++) {
            key(DOWN);
        }
        key(SELECT);
        waitFor("the stage 1 battle", () -> shown() instanceof GameScreen, 30000, RIGHT_SOFT);
    }

    /** Picks the offered professions, passes the story and the day panel to the player's map. */
    static void toMap() {
        // This returns true only on the player's map with the cursor at rest. Each of the listed
        // panels is passed with one select per poll.
        waitFor("the player's turn", () -> {
            if (GameScreen.mode == 4 && GameScreen.youTurn && !screen().cmoving) {
                return true;
            }
            if (GameScreen.mode == 23 || GameScreen.mode == 24 || GameScreen.mode == 20
                    || GameScreen.mode == 2 || GameScreen.mode == 19) {
                key(SELECT);
            }
            return false;
        }, 60000, 0);
    }

    /** Starts a normal new game and goes to the player's map on stage 1. */
    static void battle() {
        start();
        newGame(1);
        toMap();
    }

    static GameScreen screen() {
        // The battle screen is read from Master.secondaryScreen even while another screen is
        // shown.
        return Master.secondaryScreen;
    }

    /** Moves the map cursor with the arrow keys. */
    static void cursorTo(int x, int y) {
        // One arrow press per pass, x first and then y.
        while (GameScreen.cursor.tilex != x || GameScreen.cursor.tiley != y) {
            key(GameScreen.cursor.tilex < x ? RIGHT : GameScreen.cursor.tilex > x ? LEFT
                    : GameScreen.cursor.tiley < y ? DOWN : UP);
        }
        // This also waits for the map scroll, and for the hover unit to match the cell, which is
        // null for an empty cell.
        waitFor("the cursor to settle", () -> !GameScreen.cursor.scrolling
                && !GameScreen.scrolldxdy.scrolling && Unit.curMess == Unit.grid[y][x]);
    }

    /** Opens the menu shown by select (unit menu or game menu) and activates item index. */
    static void choose(int index) {
        waitFor("a menu", () -> GameScreen.mode == 3);
        Menu menu = screen().playermenu;
        // The loop is bounded by itemCount, so an unreachable index still ends it.
        for (int i = 0; menu.current != index && i < menu.itemCount; i++) {
            key(DOWN);
        }
        key(SELECT);
    }

    /** Opens the in-game menu with the right soft key and activates item index. */
    static void gameMenu(int index) {
        key(RIGHT_SOFT);
        choose(index);
    }

    /** Puts a unit on a cell of the grid, as the game keeps it. */
    static void place(Unit unit, int x, int y) {
        // The old cell is cleared first, or the grid would hold the unit twice.
        Unit.grid[unit.tiley][unit.tilex] = null;
        unit.snapTo(x, y);
        Unit.grid[y][x] = unit;
    }

    /** The player unit attacks the enemy next to it through the unit menu. */
    static void attack(Unit player, Unit enemy) {
        // The enemy goes to the right of the player, so the player must not be on the last column.
        place(enemy, player.tilex + 1, player.tiley);
        cursorTo(player.tilex, player.tiley);
        key(SELECT);
        choose(1);
        waitFor("targets", () -> GameScreen.mode == 7);
        cursorTo(enemy.tilex, enemy.tiley);
        key(SELECT);
        // It is done once none of modes 7, 10 and 15 is showing.
        waitFor("the attack", () -> GameScreen.mode != 7 && GameScreen.mode != 10
                && GameScreen.mode != 15, 10000, 0);
    }

    /** Ends the player's turn with rest all and waits until it is the player's turn again. */
    static void endTurn() {
        key(RIGHT_SOFT);
        choose(2);
        // toMap then passes the new day's panels.
        waitFor("the enemy turn", () -> !GameScreen.youTurn);
        toMap();
    }

    static Displayable shown() {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        // This is null until the MIDlet has a display, which boot waits for.
        return display == null ? null : display.getCurrent();
    }

    /** Presses and releases a key, and waits until the phone has handled both. */
    static void key(int code) {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(code);
        display.keyReleased(code);
        CountDownLatch handled = new CountDownLatch(1);
        // callSerially runs after the queued key events, so its countdown means both are handled.
        // The wait is at most 5 seconds.
        display.getDisplay().callSerially(handled::countDown);
        try {
            handled.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        pause(100);
    }

    /** Waits for the condition, pressing the key (when not 0) every half second meanwhile. */
    static void waitFor(String what, Callable<Boolean> condition, long millis, int key) {
        long end = System.currentTimeMillis() + millis;
        long next = System.currentTimeMillis() + 500;
        while (System.currentTimeMillis() < end) {
            try {
                // Exceptions while polling, such as a missing screen or field, count as not yet.
                if (condition.call()) {
                    return;
                }
            } catch (Exception e) {
                // not there yet
            }
            pause(30);
            // The first key goes after half a second, then every half second.
            if (key != 0 && System.currentTimeMillis() > next) {
                key(key);
                next = System.currentTimeMillis() + 500;
            }
        }
        // fail throws, so a timeout stops the test with the awaited thing's name.
        fail("timed out waiting for " + what);
    }

    static void waitFor(String what, Callable<Boolean> condition) {
        waitFor(what, condition, 10000, 0);
    }

    static Object field(Object owner, String name) throws Exception {
        // getDeclaredField sees only fields declared by the runtime class, not inherited ones.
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
