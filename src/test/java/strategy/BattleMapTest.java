/*
 * Drives a stage 1 battle with Phone's key presses and checks the map state that GameScreen and
 * Unit keep in static fields. The cursor starts on the active unit, and moving it to row 0 scrolls
 * the view up and clamps at the edge. Resting on a unit fills the hover panel, and key 1 moves to
 * another unit. Keys 3 and 9 switch GameScreen.mode, and select returns it to 4.
 */
package strategy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The battle map's cursor, scrolling, hover panel, and keys 1, 3 and 9. */
public class BattleMapTest {
    @Test
    public void cursorPanelAndKeys() {
        Phone.battle();
        GameScreen screen = Phone.screen();
        Unit first = Unit.activeUnit;
        assertSame(first, Unit.grid[GameScreen.cursor.tiley][GameScreen.cursor.tilex]);
        int scrollY = GameScreen.scrolldxdy.currentY;
        Phone.cursorTo(first.tilex, 0);
        assertTrue("the view follows the cursor up", GameScreen.scrolldxdy.currentY < scrollY);
        assertEquals(0, GameScreen.cursor.tiley);
        Phone.key(Phone.UP);
        assertEquals("the cursor stays on the map", 0, GameScreen.cursor.tiley);
        Unit.needsRedraw = false;
        Phone.cursorTo(first.tilex, first.tiley);
        // The panel counts as shown once the screen has a buffer and noticew is 103.
        Phone.waitFor("the hover panel", () -> screen.buff != null && screen.noticew == 103);
        Phone.key(Phone.KEY1);
        assertNotSame(first, Unit.activeUnit);
        // Key 1 changes the active unit before the cursor has glided there, so the test waits for
        // the cursor rather than asserting at once.
        Phone.waitFor("the cursor on the next unit", () -> GameScreen.cursor.tilex == Unit.activeUnit.tilex
                && GameScreen.cursor.tiley == Unit.activeUnit.tiley);
        Phone.key(Phone.KEY3);
        assertEquals(9, GameScreen.mode);
        Phone.key(Phone.SELECT);
        assertEquals(4, GameScreen.mode);
        Phone.cursorTo(first.tilex, first.tiley);
        // With the cursor back on the first unit, key 9 sets mode 1 and records that unit in
        // wannasee.
        Phone.key(Phone.KEY9);
        assertEquals(1, GameScreen.mode);
        assertSame(first, screen.wannasee);
        Phone.key(Phone.SELECT);
        assertEquals(4, GameScreen.mode);
        assertNotNull(Unit.curMess);
    }
}
