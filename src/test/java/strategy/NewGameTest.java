/*
 * Starts a hard game from the main menu, then rebuilds each stage 1 enemy at normal difficulty to
 * compare. On hard an enemy has 13/10 of the normal max hp and 11/10 of the normal attack. Each
 * enemy also starts at half its max hp with the standard move delay.
 */
package strategy;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** New game at a difficulty, stage 1's title and story, then its battle. */
public class NewGameTest {
    @Test
    public void hardMakesEnemiesStronger() throws Exception {
        Phone.start();
        Phone.key(Phone.SELECT);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.SELECT);
        Phone.waitFor("stage 1's title", () -> Master.gameState == 1 && Master.currentScreen != null
                && "Stage 1".equals(Phone.field(Master.currentScreen, "titleLine")));
        Phone.waitFor("the battle", () -> Phone.shown() instanceof GameScreen, 30000, Phone.RIGHT_SOFT);
        assertEquals(2, Master.extraSetting);
        for (int i = 0; i < Unit.enemyCount; i++) {
            Unit e = Unit.enemyUnits[i];
            // The copy is built with extraSetting at 1, then the setting is put back to 2.
            Master.extraSetting = 1;
            Unit normal = new Unit(e.kind, "", e.classId, e.strength, e.dexterity, e.intelligence, e.level, 0, 0, 0);
            Master.extraSetting = 2;
            // Integer math: a normal max hp of 45 gives 45 * 13 / 10 = 58 on hard.
            assertEquals(normal.maxHp * 13 / 10, e.maxHp);
            assertEquals(normal.attack * 11 / 10, e.attack);
            assertEquals("stage 1 enemies start at half hp", e.maxHp / 2, e.hp);
            assertEquals(Unit.DELAY_CONSTANT, e.moveDelay);
        }
    }
}
