/*
 * Moves through the main menu starting from item 0, where down skips the disabled load item. Up
 * wraps around, select on item 2 opens the shared option menu, and right soft returns from it.
 * Item 3 shows the instructions screen (gameState 12), and the right soft key then leads back to
 * the main menu.
 */
package strategy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/** The main menu's items, moved through with up and down, left with the right soft key. */
public class MainMenuTest {
    @Test
    public void upDownSelectAndBack() throws Exception {
        Phone.start();
        IntroScreen intro = Master.currentScreen;
        Menu main = (Menu) Phone.field(intro, "mainMenu");
        Phone.key(Phone.DOWN);
        assertEquals("load game is disabled without a save", 2, main.current);
        Phone.key(Phone.UP);
        // From item 2, up skips item 1 to reach 0, and the next up wraps to 4.
        Phone.key(Phone.UP);
        assertEquals(4, main.current);
        Phone.key(Phone.DOWN);
        // From item 4, down wraps to 0 and then skips the disabled item 1 to land on 2, the
        // options.
        Phone.key(Phone.DOWN);
        Phone.key(Phone.SELECT);
        assertSame(GameCanvas.optionMenu, Phone.field(intro, "currentMenu"));
        Phone.key(Phone.RIGHT_SOFT);
        assertSame(main, Phone.field(intro, "currentMenu"));
        Phone.key(Phone.DOWN);
        Phone.key(Phone.SELECT);
        Phone.waitFor("the instructions", () -> Master.gameState == 12);
        Phone.waitFor("the main menu again", Phone::inMainMenu, 10000, Phone.RIGHT_SOFT);
    }
}
