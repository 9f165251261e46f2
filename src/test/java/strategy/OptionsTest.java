/*
 * Captures standard output while switching sound, vibration and backlight off in the main menu's
 * options. It checks the three flags, the printed backlight call, and that an attack plays no
 * tone. It also checks that a save made in battle stores all three settings as 0 in saveData 0 to
 * 2.
 */
package strategy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** Sound, vibration and backlight toggles reach the phone and are saved. */
public class OptionsTest {
    @Test
    public void togglesReachThePhoneAndTheSave() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // The text checks below read what the run prints, so output goes to a buffer with
        // autoflush on.
        System.setOut(new PrintStream(printed, true));
        try {
            Phone.start();
            // Down and select open the options; each later select toggles the item under the
            // cursor, starting with sound.
            Phone.key(Phone.DOWN);
            Phone.key(Phone.SELECT);
            Phone.key(Phone.SELECT);
            Phone.key(Phone.DOWN);
            Phone.key(Phone.SELECT);
            Phone.key(Phone.DOWN);
            Phone.key(Phone.SELECT);
            assertFalse(Master.soundEnabled);
            assertFalse(Master.vibrateEnabled);
            assertFalse(Master.lightsEnabled);
            assertTrue(printed.toString().contains("lights 0: 0"));
            Phone.key(Phone.RIGHT_SOFT);
            Phone.key(Phone.UP);
            Phone.newGame(1);
            Phone.toMap();
            Phone.attack(Unit.playerUnits[0], Unit.enemyUnits[0]);
            assertFalse("no tone with sound off", printed.toString().contains("sound:"));
            Phone.waitFor("the map", () -> GameScreen.mode == 4 && GameScreen.youTurn);
            Phone.gameMenu(0);
            assertEquals(0, Master.saveData[0]);
            assertEquals(0, Master.saveData[1]);
            assertEquals(0, Master.saveData[2]);
        } finally {
            // Standard output is restored even when an assertion fails.
            System.setOut(out);
        }
    }
}
