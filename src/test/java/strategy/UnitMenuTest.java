/*
 * Plays stage 1 from a new game through the unit menu: one unit walks a cell and stops, the class
 * 4 unit attacks and then heals it, and it then rests. Each step drives the game with key presses
 * and waits on the screen mode or unit fields, so the steps must run in this order.
 */
package strategy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The unit menu: move, attack, skill, info and rest. */
public class UnitMenuTest {
    @Test
    public void moveAttackSkillRest() {
        Phone.start();
        Phone.newGame(1);
        Phone.waitFor("the picker", () -> GameScreen.mode == 23);
        Unit advisor = Unit.activeUnit;
        // Each RIGHT press is expected to move the picker's active unit on, stopping at the class
        // 4 unit.
        while (advisor.classId != 4) {
            Phone.key(Phone.RIGHT);
        }
        Phone.toMap();
        // The fighter is whichever of the first two player units is not the advisor.
        Unit fighter = Unit.playerUnits[0] == advisor ? Unit.playerUnits[1] : Unit.playerUnits[0];

        // move one cell right, then stop
        int x = fighter.tilex, y = fighter.tiley;
        Phone.cursorTo(x, y);
        Phone.key(Phone.SELECT);
        Phone.choose(0);
        assertEquals(6, GameScreen.mode);
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.SELECT);
        Phone.waitFor("the walk", () -> GameScreen.mode == 3 && !fighter.scrolling);
        assertEquals(x + 1, fighter.tilex);
        assertFalse("no target in reach", Phone.screen().playermenu.enabled[0]);
        Phone.key(Phone.SELECT);
        Phone.waitFor("stop", () -> fighter.acted);

        // attack an enemy next to the advisor
        Unit enemy = Unit.enemyUnits[0];
        int hp = enemy.hp;
        Phone.attack(advisor, enemy);
        assertTrue(enemy.hp < hp);
        Phone.waitFor("the enemy turn", () -> !GameScreen.youTurn);
        Phone.toMap();

        // skills: heal always offered, the ranged one greyed with no enemy near
        advisor.level = 3;
        advisor.recalcStats();
        Phone.place(enemy, 0, 0);
        fighter.hp = 10;
        Phone.cursorTo(advisor.tilex, advisor.tiley);
        Phone.key(Phone.SELECT);
        Phone.choose(2);
        Phone.waitFor("the skill menu", () -> Phone.screen().playermenu.itemCount == 2);
        Menu skills = Phone.screen().playermenu;
        assertEquals("HEAL", skills.labels[0]);
        assertFalse(skills.enabled[1]);
        Phone.key(Phone.SELECT);
        Phone.waitFor("allies in range", () -> GameScreen.mode == 7);
        Phone.cursorTo(fighter.tilex, fighter.tiley);
        Phone.key(Phone.SELECT);
        Phone.waitFor("the heal", () -> fighter.hp > 10);

        // rest
        Phone.waitFor("the map", () -> GameScreen.mode == 4);
        fighter.hp = 10;
        Phone.cursorTo(fighter.tilex, fighter.tiley);
        Phone.key(Phone.SELECT);
        Phone.choose(4);
        // Resting should add a fifth of maxHp, rounded down: with maxHp 100 the fighter goes from
        // 10 to 30.
        Phone.waitFor("the rest", () -> fighter.hp == 10 + fighter.maxHp / 5);
    }
}
