/*
 * Starts a normal game and passes the profession picker with two selects. On each story page it
 * checks that uiflip counts down from 4 to 1 and that the active unit's kind matches that page's
 * section index. It then ends day 1 with rest all and waits, pressing nothing, for the enemy turn
 * to open the day 2 hint in mode 24.
 */
package strategy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The stage's dialogue panels, and the tutorial hints of stage 1. */
public class DialogueTest {
    @Test
    public void storyPanelsThenHintOnDayTwo() throws Exception {
        Phone.start();
        Phone.newGame(1);
        Phone.waitFor("the picker", () -> GameScreen.mode == 23);
        Phone.key(Phone.SELECT);
        Phone.key(Phone.SELECT);
        Phone.waitFor("the story", () -> GameScreen.mode == 24);
        // Page 4 is shown first, so uiflip counts down and page p reads sectionIndices[p - 1].
        for (int page = 4; page > 0; page--) {
            assertEquals(page, Phone.field(Phone.screen(), "uiflip"));
            assertEquals(Master.instance.sectionIndices[page - 1], Unit.activeUnit.kind);
            Phone.key(Phone.SELECT);
        }
        Phone.waitFor("day 1", () -> GameScreen.mode == 20 && GameScreen.days == 1);
        Phone.toMap();
        Phone.endTurn();
        Phone.key(Phone.RIGHT_SOFT);
        Phone.choose(2);
        // Key 0 means nothing is pressed during the wait, so the hint panel cannot be passed
        // before it is checked.
        Phone.waitFor("the hint", () -> GameScreen.mode == 24 && !GameScreen.youTurn, 30000, 0);
        assertEquals(2, GameScreen.days);
        assertTrue(Master.instance.sectionTexts[0].startsWith("Press 1 for next unit."));
        assertEquals(1, Unit.activeUnit.kind);
    }
}
