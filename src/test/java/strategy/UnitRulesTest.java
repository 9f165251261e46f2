/*
 * Checks Unit's rules directly on the four units of the stage 1 battle that StageOneBattle starts
 * once for the class, and on fresh units built by unit. The shared units carry state from test to
 * test, so several tests put back the hp, acted flags or state they changed, while positions set
 * by Phone.place stay.
 */
package strategy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Unit's rules, on the units of a running stage 1 battle. */
public class UnitRulesTest extends StageOneBattle {
    /**
     * Only class, level and spawnDay vary; the other stat bytes are fixed so the expected values
     * below can be worked out by hand.
     */
    static Unit unit(int classId, int level, int spawnDay) {
        return new Unit((byte) 20, "t", (byte) classId, (byte) 70, (byte) 70, (byte) 60, (byte) level, 0, 0, spawnDay);
    }

    @Test
    public void statsByClassLevelAndDifficulty() {
        Unit veteran = unit(0, 8, 100);
        assertEquals("promoted past level 5", 6, veteran.classId);
        // The expected value adds 16 for each of five levels and 25 for each of three: 100 + 80 +
        // 75 = 255.
        assertEquals(100 + 5 * 16 + 3 * 25, veteran.maxHp);
        assertEquals(20 + 5 * 2 + 3 * 4, veteran.attack);
        assertEquals(20 + 5 * 3 + 3 * 5, veteran.defense);
        assertEquals(20, veteran.power);
        Unit advisor = unit(4, 3, 100);
        assertEquals(2, advisor.magic);
        assertEquals((20 + 3 * 3) * 100 / 100, advisor.power);
        int normal = unit(1, 3, 0).maxHp;
        // With extraSetting 0 a unit built with spawnDay 0 gets three quarters of the maxHp, one
        // with spawnDay 100 the full value; extraSetting is then set to 1.
        Master.extraSetting = 0;
        assertEquals(normal * 3 / 4, unit(1, 3, 0).maxHp);
        assertEquals(normal, unit(1, 3, 100).maxHp);
        Master.extraSetting = 1;
        veteran.enterGuardMode();
        // Guard mode raises defense by 30%, from 50 to 65, and resetState brings it back to 50.
        assertEquals(50 * 13 / 10, veteran.defense);
        veteran.resetState();
        assertEquals(50, veteran.defense);
    }

    @Test
    public void promotionAtLevelSix() {
        Unit u = unit(2, 5, 100);
        u.experience = 130;
        // 130 experience at level 5 is one level: the unit reaches 6 with 30 left and class 2
        // becomes 8, six higher.
        assertTrue(Unit.tryPromote(u));
        assertEquals(6, u.level);
        assertEquals(8, u.classId);
        assertEquals(30, u.experience);
        Unit skipper = unit(3, 4, 100);
        skipper.experience = 300;
        assertTrue(Unit.tryPromote(skipper));
        assertEquals(7, skipper.level);
        assertEquals("a gain past 6 promotes too", 9, skipper.classId);
        Unit capped = unit(0, 20, 100);
        capped.experience = 150;
        // At level 20 no level is gained and experience is held at 99; a unit built with spawnDay
        // 0 is not promoted either.
        assertFalse(Unit.tryPromote(capped));
        assertEquals(99, capped.experience);
        Unit enemy = unit(0, 5, 0);
        enemy.experience = 200;
        assertFalse(Unit.tryPromote(enemy));
    }

    @Test
    public void damageHealCounterAndStatus() {
        Unit.activeUnit = p0;
        // The base is twice p0's attack less e0's defense; each roll must stay within 81% to 119%
        // of it, and be at least 1.
        int base = p0.attack * 2 - e0.defense;
        for (int i = 0; i < 20; i++) {
            e0.hp = 10000;
            int dealt = e0.rollAttackDamage();
            assertTrue(dealt >= Math.max(1, base * 81 / 100) && dealt <= Math.max(1, base * 119 / 100));
            assertEquals(10000 - Math.max(1, dealt), e0.hp);
        }
        // With attack 0 the base is negative, so the hit is floored at 1, taking e0 from 2 to 1;
        // recalcStats then restores p0's attack so the next roll kills.
        e0.hp = 2;
        p0.attack = 0;
        e0.rollAttackDamage();
        assertEquals("at least 1 damage", 1, e0.hp);
        p0.recalcStats();
        int exp = p0.experience;
        e0.rollAttackDamage();
        assertEquals(0, e0.hp);
        assertEquals("2 for the hit, 13 for the kill", exp + 15, p0.experience);
        // The kill is queued in deadUnits, which is emptied so later tests start without it.
        assertSame(e0, Unit.deadUnits.lastElement());
        Unit.deadUnits.removeAllElements();

        p1.hp = 1;
        int healed = p1.heal();
        assertEquals(p1.maxHp * p0.power / 100, healed);
        p1.hp = p1.maxHp - 1;
        p1.heal();
        assertEquals(p1.maxHp, p1.hp);

        // Each counter strike deals exactly p0's power; up to 30 tries are made until one leaves
        // e1 in ACTION_HEAVY with actionState ACTION_ATTACK.
        boolean stunned = false;
        for (int i = 0; i < 30 && !stunned; i++) {
            e1.hp = 10000;
            e1.resetState();
            e1.rollCounterStrike();
            assertEquals(10000 - p0.power, e1.hp);
            stunned = e1.state == Unit.ACTION_HEAVY && e1.actionState == Unit.ACTION_ATTACK;
        }
        assertTrue(stunned);
        e1.resetState();
        e1.startCharge();
        assertEquals(Unit.ACTION_HEAVY, e1.state);
        e1.resetState();
        int attack = e1.attack;
        e1.enterFuryMode();
        // Fury mode sets state 4 and raises attack by 30%, so 40 becomes 52.
        assertEquals(4, e1.state);
        assertEquals(attack * 13 / 10, e1.attack);
        e1.resetState();
        e0.hp = e0.maxHp;
    }

    @Test
    public void splashHitsTheTargetsSide() {
        Unit.activeUnit = p0;
        Phone.place(e0, 8, 8);
        Phone.place(e1, 9, 8);
        Phone.place(p1, 8, 9);
        e0.hp = e1.hp = p1.hp = 500;
        Unit.focusUnit = e0;
        // The focus unit e0 takes 80% of p0's power, the adjacent enemy e1 the full power, and the
        // adjacent ally p1 nothing.
        e0.splashDamage();
        assertEquals(500 - p0.power * 8 / 10, e0.hp);
        assertEquals(500 - p0.power, e1.hp);
        assertEquals("the other side is spared", 500, p1.hp);
        e0.hp = e0.maxHp;
        e1.hp = e1.maxHp;
        p1.hp = p1.maxHp;
    }

    @Test
    public void rangeMarksOneSideByStepsAndSortsByHp() {
        Unit.activeUnit = p0;
        Phone.place(p0, 5, 5);
        Phone.place(e0, 6, 6);
        Phone.place(e1, 7, 7);
        Phone.place(p1, 5, 6);
        e0.hp = 50;
        e1.hp = 20;
        // Distance is steps along x plus steps along y: e0 at 6, 6 is 2 from p0 at 5, 5 and e1 at
        // 7, 7 is 4, so range 3 finds only e0 and range 4 both.
        Unit.markRange(3, false);
        assertEquals("diagonal 2+2 is out of range 3", 1, Unit.rangeCount);
        assertSame(e0, Unit.rangeList[0]);
        Unit.markRange(4, false);
        assertEquals(2, Unit.rangeCount);
        // The lower hp comes first, e1 at 20 ahead of e0 at 50.
        Unit.sortRangeByHp();
        assertSame(e1, Unit.rangeList[0]);
        // With true the allied side is marked: p1 is 1 step away and p0 itself counts too.
        Unit.markRange(1, true);
        assertEquals("the unit itself and its ally", 2, Unit.rangeCount);
        e0.hp = e0.maxHp;
        e1.hp = e1.maxHp;
    }

    @Test
    public void nextAndNearestUnitSkipTheDoneAndTheCharged() {
        Phone.place(p0, 5, 5);
        Phone.place(p1, 10, 10);
        p0.acted = false;
        p1.acted = false;
        // A unit in ACTION_HEAVY is passed over by both glebliner and getnextmess, and once p0 has
        // acted getnextmess leaves activeUnit null.
        p1.state = Unit.ACTION_HEAVY;
        Unit.glebliner();
        assertSame(p0, Unit.activeUnit);
        Unit.getnextmess();
        assertSame("the charged unit is skipped", p0, Unit.activeUnit);
        p0.acted = true;
        Unit.getnextmess();
        assertNull(Unit.activeUnit);
        p1.resetState();
        Unit.activeUnit = p0;
        // selectNearestUnit should pick the other player unit still to act, and null when none is
        // left.
        Unit.selectNearestUnit();
        assertSame(p1, Unit.activeUnit);
        p1.acted = true;
        Unit.selectNearestUnit();
        assertNull(Unit.activeUnit);
        p0.acted = p1.acted = false;
    }

    @Test
    public void theDeadLeaveTheBoard() {
        Unit.deadUnits.removeAllElements();
        // Counts are saved first; one enemy and p1 are queued, and each removeDeadUnit call takes
        // the last queued unit, so p1 goes first and the enemy second.
        int enemies = Unit.enemyCount, deployed = Unit.deployedCount;
        Unit last = Unit.enemyUnits[enemies - 1];
        Unit.deadUnits.addElement(Unit.enemyUnits[0]);
        Unit.deadUnits.addElement(p1);
        Unit.removeDeadUnit();
        assertEquals(Unit.ACTION_NONE, p1.state);
        assertEquals(deployed - 1, Unit.deployedCount);
        assertNull(Unit.grid[p1.tiley][p1.tilex]);
        Unit dead = (Unit) Unit.deadUnits.lastElement();
        Unit.removeDeadUnit();
        assertEquals(enemies - 1, Unit.enemyCount);
        // Removing the enemy at index 0 moves the last enemy into its slot rather than shifting
        // the rest.
        assertSame("the last enemy fills the gap", last, Unit.enemyUnits[0]);
        assertNull(Unit.grid[dead.tiley][dead.tilex]);
    }
}
