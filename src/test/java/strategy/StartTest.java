package strategy;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void newGameReachesStageOneBattle() {
        Phone.start();
        Phone.key(Phone.SELECT); // new game
        Phone.key(Phone.DOWN);
        Phone.key(Phone.SELECT); // normal
        assertEquals(1, Master.extraSetting);
        Phone.waitFor("stage 1 story", () -> Master.gameState == 1 && Phone.shown() instanceof IntroScreen, 10000, 0);
        Phone.waitFor("the battle", () -> Phone.shown() instanceof GameScreen, 60000, Phone.RIGHT_SOFT);
    }
}
