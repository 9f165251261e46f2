/*
 * Wins stage 1 and loses stage 2: win sets each enemy to 1 hp and has a player unit attack it,
 * then the test checks level, promotion and save data, walks to stage 2, lets the enemies finish
 * every player, and expects stage 2 to restart on a new screen.
 */
package strategy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;

/** Victory with experience, promotion and save, then the next stage; defeat repeats it. */
public class VictoryTest {
    /** Wins the stage: every enemy at 1 hp, attacked by the deployed players. */
    static void win() {
        // The enemies are copied first because each kill can shrink enemyUnits and move its last
        // entry into a gap; player i attacks enemy i, so there must be at least as many player
        // units as enemies.
        Unit[] enemies = new Unit[Unit.enemyCount];
        System.arraycopy(Unit.enemyUnits, 0, enemies, 0, enemies.length);
        for (int i = 0; i < enemies.length; i++) {
            enemies[i].hp = 1;
            Phone.attack(Unit.playerUnits[i], enemies[i]);
        }
        Phone.waitFor("the end of the battle", () -> GameScreen.mode == 2);
    }

    @Test
    public void winPromoteSaveThenLose() {
        Phone.battle();
        Unit veteran = Unit.playerUnits[0];
        // Level 5 with 20 experience lets the victory's experience lift the unit to 6 and promote
        // its class by 6.
        veteran.level = 5;
        veteran.experience = 20;
        byte classId = veteran.classId;
        win();
        assertEquals(6, veteran.level);
        assertEquals(classId + 6, veteran.classId);
        assertEquals(2, Master.gameState);
        assertEquals(2, Master.saveData[4]);
        assertEquals(6, Master.saveData[10 + 4]);
        Phone.key(Phone.SELECT);
        assertEquals("the promotion panel", 19, GameScreen.mode);
        Phone.waitFor("stage 2's story", () -> Phone.shown() instanceof IntroScreen, 10000, Phone.SELECT);
        Phone.waitFor("stage 2's battle", () -> Phone.shown() instanceof GameScreen, 30000, Phone.RIGHT_SOFT);
        Phone.toMap();

        GameScreen stage2 = Phone.screen();
        for (int i = 0; i < Unit.playerCount; i++) {
            Phone.place(Unit.enemyUnits[i], Unit.playerUnits[i].tilex + 1, Unit.playerUnits[i].tiley);
        }
        Phone.gameMenu(2);
        Phone.waitFor("the enemy turn", () -> !GameScreen.youTurn);
        for (int i = 0; i < Unit.playerCount; i++) {
            Unit.playerUnits[i].hp = 1;
        }
        Phone.waitFor("the defeat", () -> GameScreen.mode == 2, 30000, 0);
        assertEquals(0, Unit.deployedCount);
        Phone.waitFor("stage 2 again", () -> Phone.shown() instanceof GameScreen && Phone.shown() != stage2,
                30000, Phone.RIGHT_SOFT);
        assertEquals(2, Master.gameState);
        assertNotSame(stage2, Phone.screen());
    }
}
