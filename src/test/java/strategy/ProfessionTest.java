/*
 * Starts a normal game and works the profession picker in mode 23. Right and left cycle the first
 * recruit's class, wrapping from 0 to 5. Select fixes class 1, sets spawnCode 100 and full hp,
 * lowers totalnewjob and moves on to the next recruit. Selecting for that recruit leads to the
 * story in mode 24.
 */
package strategy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;

/** The profession picker for each new recruit. */
public class ProfessionTest {
    @Test
    public void cycleAndPick() {
        Phone.start();
        Phone.newGame(1);
        Phone.waitFor("the picker", () -> GameScreen.mode == 23);
        assertEquals(2, GameScreen.totalnewjob);
        Unit first = Unit.activeUnit;
        // Right is pressed until the class is 0, whatever class the recruit starts with.
        while (first.classId != 0) {
            Phone.key(Phone.RIGHT);
        }
        Phone.key(Phone.LEFT);
        assertEquals("left from the first class wraps to the last", 5, first.classId);
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.SELECT);
        assertEquals(1, first.classId);
        assertEquals(100, first.spawnCode);
        assertEquals(first.maxHp, first.hp);
        assertEquals(1, GameScreen.totalnewjob);
        assertNotSame(first, Unit.activeUnit);
        Phone.key(Phone.SELECT);
        Phone.waitFor("the stage's story", () -> GameScreen.mode == 24);
    }
}
