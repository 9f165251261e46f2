package strategy;

import org.junit.BeforeClass;

/** Rule tests that run on the units of a stage 1 battle, started once per test class. */
abstract class StageOneBattle {
    static Unit p0, p1, e0, e1;

    @BeforeClass
    public static void battle() {
        // Started once for the whole class, so each test puts back the units it changes.
        Phone.battle();
        p0 = Unit.playerUnits[0];
        p1 = Unit.playerUnits[1];
        e0 = Unit.enemyUnits[0];
        e1 = Unit.enemyUnits[1];
    }
}
