package strategy;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The enemy's choice of action: heal, rest or skill, through GameScreen's own turn steps. */
public class EnemyRulesTest extends StageOneBattle {
    /** The turn steps are run by the test alone. */
    @BeforeClass
    public static void stopTheGameThread() {
        // With the game thread stopped, only tick() in step() advances the modes, so no other
        // thread changes them between ticks.
        Phone.screen().stopThread();
        Phone.pause(200);
    }

    @Before
    public void enemyTurn() {
        GameScreen.youTurn = false;
        Phone.place(p0, 2, 12);
        Phone.place(e0, 8, 8);
        Phone.place(e1, 8, 9);
        // recalcStats makes maxHp and power match the new class and level.
        e0.classId = 4;
        e0.level = 3;
        e0.recalcStats();
        e0.hp = e0.maxHp;
        e1.hp = e1.maxHp;
        p0.hp = p0.maxHp;
        Unit.activeUnit = e0;
    }

    /** Runs the enemy turn's steps from mode 13 until the mode is no longer 13. */
    static int decide() {
        GameScreen.mode = 13;
        return step();
    }

    /** Ticks until the mode changes, and returns the new one. */
    static int step() {
        int mode = GameScreen.mode;
        // The loop is capped at 100 ticks, so a mode that never changes ends the loop instead of
        // hanging the test.
        for (int i = 0; i < 100 && GameScreen.mode == mode; i++) {
            Phone.screen().tick();
        }
        return GameScreen.mode;
    }

    @Test
    public void anAdvisorHealsAnAllyBelowAThird() {
        // This is one below a third of max hp. At exactly a third no heal is chosen.
        e1.hp = e1.maxHp / 3 - 1;
        assertEquals(26, decide());
        step();
        // The heal adds maxHp * power / 100 in integer math. For example, maxHp 60 with power 25
        // heals 15.
        assertEquals(e1.maxHp / 3 - 1 + e1.maxHp * e0.power / 100, e1.hp);
        e1.hp = e1.maxHp / 3;
        assertEquals("no heal at a third", 16, decide());
    }

    @Test
    public void aWeakEnemyRests() {
        Unit.activeUnit = e1;
        // Below a fifth the enemy rests (mode 16, then 12), which restores maxHp / 5.
        e1.hp = e1.maxHp / 5 - 1;
        assertEquals(16, decide());
        assertEquals(12, step());
        assertEquals(e1.maxHp / 5 - 1 + e1.maxHp / 5, e1.hp);
    }

    @Test
    public void anAdvisorCastsOnThePlayerInReach() {
        Phone.place(p0, 8, 6);
        assertEquals(27, decide());
        step();
        // Damage is power * 12 / 10. For example, power 20 deals 24.
        assertEquals(p0.maxHp - e0.power * 12 / 10, p0.hp);
    }
}
