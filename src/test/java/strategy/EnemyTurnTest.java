/*
 * Ends two turns with rest all and checks that the day count rises each time. A player unit set to
 * state 4 with an action count of 1 is back in state 1 after one turn. The first enemy's Manhattan
 * distance to its nearest player unit has shrunk by day 3.
 */
package strategy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The enemy turn: enemies approach, the day counts, status effects count down. */
public class EnemyTurnTest {
    /**
     * Manhattan distance to the closest of the first playerCount player units; 1000 stays as the
     * result when there are none.
     */
    static int nearest(Unit enemy) {
        int best = 1000;
        for (int i = 0; i < Unit.playerCount; i++) {
            Unit p = Unit.playerUnits[i];
            best = Math.min(best, Math.abs(p.tilex - enemy.tilex) + Math.abs(p.tiley - enemy.tiley));
        }
        return best;
    }

    @Test
    public void enemiesApproachAndDaysPass() {
        Phone.battle();
        Unit enemy = Unit.enemyUnits[0];
        int distance = nearest(enemy);
        Unit furious = Unit.playerUnits[0];
        furious.state = 4;
        furious.actionState = 1;
        Phone.endTurn();
        assertEquals(2, GameScreen.days);
        assertEquals("fury ends when its count runs out", 1, furious.state);
        Phone.endTurn();
        assertEquals(3, GameScreen.days);
        assertTrue("an enemy past its spawn day approaches", nearest(enemy) < distance);
    }
}
