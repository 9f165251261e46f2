/*
 * Saves a battle with one unit at 7 hp and the backlight off, then restarts the MIDlet with
 * startApp and loads the save from the main menu. It checks that the options, the unit on its
 * cell, the day and the enemy count all come back.
 */
package strategy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Load game from the main menu after a new start, from a save made in battle. */
public class LoadTest {
    @Test
    public void loadABattleSaveAfterANewStart() throws Exception {
        Phone.battle();
        Unit unit = Unit.playerUnits[0];
        unit.hp = 7;
        Master.lightsEnabled = false;
        Phone.gameMenu(0);
        Phone.waitFor("the map", () -> GameScreen.mode == 4);
        int x = unit.tilex, y = unit.tiley, kind = unit.kind, enemies = Unit.enemyCount;

        // lightsEnabled is set against the saved value, so only reading the save again can turn it
        // off.
        Master.saveLoaded = false;
        Master.lightsEnabled = true;
        Master.instance.startApp();
        assertFalse("the options come back with the save", Master.lightsEnabled);
        Phone.waitFor("the main menu", Phone::inMainMenu, 20000, Phone.RIGHT_SOFT);
        Menu main = (Menu) Phone.field(Master.currentScreen, "mainMenu");
        // Load game, item 1, is enabled once a save exists, so a single down reaches it.
        assertTrue(main.enabled[1]);
        Phone.key(Phone.DOWN);
        assertEquals(1, main.current);
        Phone.key(Phone.SELECT);
        Phone.waitFor("the saved battle", () -> Phone.shown() instanceof GameScreen, 20000, 0);
        Unit loaded = Unit.grid[y][x];
        assertEquals(kind, loaded.kind);
        assertEquals(7, loaded.hp);
        assertEquals(1, GameScreen.days);
        assertEquals(enemies, Unit.enemyCount);
        Phone.toMap();
    }
}
