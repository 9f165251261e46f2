/*
 * Sets gameState to 10 before winning a stage 1 battle, so the victory leads to the ending screen
 * titled The End. The right soft key, pressed every half second, then leads on to gameState -2.
 */
package strategy;

import org.junit.Test;

/** The ending after stage 10, then back to the splash. */
public class EndingTest {
    @Test
    public void endingThenSplash() {
        Phone.battle();
        Master.gameState = 10;
        VictoryTest.win();
        Phone.key(Phone.SELECT);
        Phone.waitFor("the ending", () -> Master.gameState == 11 && Phone.shown() instanceof IntroScreen
                && "The End".equals(Phone.field(Phone.shown(), "titleLine")));
        Phone.waitFor("the splash", () -> Master.gameState == -2, 30000, Phone.RIGHT_SOFT);
    }
}
