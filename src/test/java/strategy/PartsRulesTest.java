/*
 * Exercises three helpers on the game's own images. FrameSet loads a strip into one short array of
 * pixels per frame and frees the frames not kept. Menu moves past disabled items, wraps, opens a
 * submenu and toggles an option. SmoothCursor clamps tile moves to the map and glides its pixel
 * position toward the target.
 */
package strategy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/** FrameSet's strips, Menu's selection and SmoothCursor's clamping, on the game's own data. */
public class PartsRulesTest {
    @Test
    public void aStripIsReadRowByRowAcrossFrames() {
        // The strip holds 7 frames; each frame is one array of frameWidth * frameHeight entries,
        // so 80 for these 10 by 8 frames, with the last at index 79.
        FrameSet stars = new FrameSet("/stars.png", 7);
        assertEquals(10, stars.frameWidth);
        assertEquals(8, stars.frameHeight);
        assertEquals((short) 0xFC33, stars.pixels[6][0]);
        assertEquals((short) 0xF3C3, stars.pixels[5][10 * 8 - 1]);
        // Only the first 2 entries of the list, frames 0 and 2, are kept; frame 5 is listed but
        // past the count, so it is freed.
        stars.releaseUnused(new int[] { 0, 2, 5 }, 2);
        assertNotNull(stars.pixels[0]);
        assertNotNull(stars.pixels[2]);
        assertNull("only the first count entries are kept", stars.pixels[5]);
        assertNull(stars.pixels[1]);
    }

    @Test
    public void menusSkipDisabledItemsAndOpenSubmenus() {
        GameCanvas.font = new FrameSet("/fnt_m.png", 51);
        GameCanvas.optionMenu = new Menu(3);
        GameCanvas.optionMenu.addItem("Sound:on", null, Menu.MMA_TOGGLE_SOUND);
        GameCanvas.optionMenu.addItem("Vib:on", null, Menu.MMA_TOGGLE_VIBRATE);
        GameCanvas.optionMenu.addItem("B.Light:on", null, Menu.MMA_TOGGLE_LIGHT);
        Menu menu = new Menu(4);
        menu.addItem("a", GameCanvas.optionMenu, (byte) 0);
        menu.addItem("b", null, (byte) 0);
        menu.addItem("c", null, (byte) 0);
        menu.addItem("d", null, (byte) 0);
        menu.measure();
        menu.enabled[1] = false;
        menu.enabled[2] = false;
        // With items 1 and 2 disabled, next from 0 lands on 3, and next again wraps to 0.
        menu.selectNext();
        assertEquals(3, menu.current);
        menu.selectNext();
        assertEquals("wraps to the top", 0, menu.current);
        menu.selectPrevious();
        assertEquals(3, menu.current);
        // activate runs as it would from the main menu, in gameState -1.
        Master.gameState = -1;
        menu.current = 0;
        // An item that has a submenu returns that submenu from activate.
        assertSame(GameCanvas.optionMenu, menu.activate());
        GameCanvas.optionMenu.measure();
        GameCanvas.optionMenu.current = 1;
        // A toggle item returns its own menu, flips vibrateEnabled and rewrites its label.
        assertSame(GameCanvas.optionMenu, GameCanvas.optionMenu.activate());
        assertFalse(Master.vibrateEnabled);
        assertEquals("Vib:off", GameCanvas.optionMenu.labels[1]);
        for (int i = 0; i < 4; i++) {
            menu.enabled[i] = false;
        }
        // With every item disabled, next walks one full lap and stops where it began.
        menu.selectNext();
        assertEquals("with nothing enabled it stops after a lap", 0, menu.current);
    }

    @Test
    public void theCursorStaysOnTheMap() {
        // A 16 by 12 map whose tiles are 16 pixels wide, as the pixel checks below rely on.
        GameScreen.world_w = 16;
        GameScreen.world_h = 12;
        GameScreen.tiles = new FrameSet("/terrain.png", 36);
        SmoothCursor c = new SmoothCursor();
        c.snapTo(1, 11);
        // From (1, 11), each step of (-1, +1) is clamped: x reaches 0 and stays there, and y stays
        // at 11.
        c.deltaForward(-1, 1);
        c.deltaForward(-1, 1);
        assertEquals(0, c.tilex);
        assertEquals(11, c.tiley);
        // moveTo clamps far targets to the last column, 15, and the first row, 0.
        c.moveTo(40, -3);
        assertEquals(15, c.tilex);
        assertEquals(0, c.tiley);
        // One step moves the pixel position 15 toward the target on each axis: x from 16 to 31,
        // and y from 176 to 161.
        c.animate();
        assertEquals(16 + 15, c.currentX);
        assertEquals(11 * 16 - 15, c.currentY);
        // Twenty more steps let both axes reach the target, which ends the scrolling.
        for (int i = 0; i < 20; i++) {
            c.animate();
        }
        assertEquals(15 * 16, c.currentX);
        assertEquals(0, c.currentY);
        assertFalse(c.scrolling);
    }
}
