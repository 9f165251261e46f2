/*
 * Works through each item of the in-game menu in one battle. Save (0) shows a notice and sets the
 * save flags, and load (1) rebuilds a new GameScreen from that save. Options (3) opens the shared
 * option menu, and exit (4) answered with item 1 stays on the map. Rest all (2) passes the turn to
 * the enemy.
 */
package strategy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The in-game menu: save, load, options, exit with ok/cancel, rest all. */
public class GameMenuTest {
    @Test
    public void saveLoadOptionsExitRestAll() {
        Phone.battle();
        Unit unit = Unit.playerUnits[0];
        int hp = unit.hp;
        Phone.gameMenu(0);
        assertEquals(22, GameScreen.mode);
        assertEquals("game saved", Phone.screen().boardtext);
        assertEquals(1, Master.saveData[4]);
        assertTrue(Master.saveLoaded);
        Phone.waitFor("the map", () -> GameScreen.mode == 4);

        // Damaged after the save, so seeing the old hp on the loaded unit proves the save was read
        // back.
        unit.hp = 1;
        GameScreen before = Phone.screen();
        Phone.gameMenu(1);
        Phone.waitFor("the saved battle", () -> Phone.shown() instanceof GameScreen && Phone.shown() != before);
        assertEquals(hp, Unit.playerUnits[0].hp);
        Phone.toMap();

        Phone.gameMenu(3);
        assertSame(GameCanvas.optionMenu, Phone.screen().playermenu);
        Phone.key(Phone.RIGHT_SOFT);
        Phone.key(Phone.RIGHT_SOFT);
        assertEquals(4, GameScreen.mode);

        Phone.gameMenu(4);
        // Item 1 of the exit prompt keeps the game on the map in mode 4.
        Phone.choose(1);
        assertEquals(4, GameScreen.mode);

        Phone.gameMenu(2);
        Phone.waitFor("the enemy turn", () -> !GameScreen.youTurn);
        // Once the enemy turn has started, no player unit is the active one.
        for (int i = 0; i < Unit.playerCount; i++) {
            assertNotSame(Unit.playerUnits[i], Unit.activeUnit);
        }
    }
}
