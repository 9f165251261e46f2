/*
 * Boots the game and checks that it goes through the logo splash (gameState -2) and the intro
 * (gameState -1, not yet revealed) whose text scrolls upward, then reaches the main menu after the
 * right soft key.
 */
package strategy;

import static org.junit.Assert.assertSame;

import org.junit.Test;

/** Logo splash, intro text scrolling over the title art, main menu. */
public class StartTest {
    @Test
    public void splashThenScrollingIntroThenMainMenu() throws Exception {
        Phone.boot();
        Phone.waitFor("the logo splash", () -> Master.gameState == -2);
        Phone.waitFor("the intro", () -> Master.gameState == -1
                && Phone.field(Master.currentScreen, "revealed").equals(Boolean.FALSE));
        // The starting slideY is read once, so the next wait can detect scrolling as a smaller
        // value.
        int top = (Integer) Phone.field(Master.currentScreen, "slideY");
        Phone.waitFor("the text to scroll", () -> (Integer) Phone.field(Master.currentScreen, "slideY") < top);
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitFor("the main menu", Phone::inMainMenu);
        assertSame(Phone.field(Master.currentScreen, "mainMenu"), Phone.field(Master.currentScreen, "currentMenu"));
    }
}
