/*
 * Builds IntroScreen for chosen screen indices and checks how it reads txt.bin, through its
 * private fields and the sections it leaves on Master.instance. It checks titles found by index, a
 * null title starting at phase 2, message wrapping to 2 lines, and each section's speaker index,
 * text and line count.
 */
package strategy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** IntroScreen's reading of txt.bin: the screen index, wrapping, @ breaks, sections and speakers. */
public class IntroScreenRulesTest {
    @BeforeClass
    public static void phone() {
        Phone.start();
    }

    /**
     * The constructor runs with gameState equal to the index, and the finally block restores the
     * old value even if it throws.
     */
    static IntroScreen screen(int index) {
        int state = Master.gameState;
        Master.gameState = index;
        try {
            return new IntroScreen(index);
        } finally {
            Master.gameState = state;
        }
    }

    static int textLines(IntroScreen s) throws Exception {
        // The text buffer is one line taller than the text, and each line takes frameHeight + 5
        // pixels; for example, frameHeight 10 and a 45-pixel buffer give 3 - 1 = 2 lines.
        return ((Image) Phone.field(s, "textBuffer")).getHeight() / (GameCanvas.font.frameHeight + 5) - 1;
    }

    @Test
    public void screensAreFoundByIndex() throws Exception {
        IntroScreen stage5 = screen(5);
        assertEquals("Stage 5", Phone.field(stage5, "titleLine"));
        assertEquals("The Pass", Phone.field(stage5, "subtitleLine"));
        assertEquals(1, Phone.field(stage5, "phase"));
        assertEquals("Stage 10", Phone.field(screen(10), "titleLine"));
        IntroScreen instructions = screen(12);
        assertEquals("a null title skips to the scroll", 2, Phone.field(instructions, "phase"));
    }

    @Test
    public void messagesWrapAtTheWidthAndBreakAtAt() throws Exception {
        assertEquals(2, textLines(screen(4)));
        assertEquals(2, textLines(screen(11)));
    }

    @Test
    public void sectionsKeepTheirSpeakersAndLines() {
        screen(1);
        assertArrayEquals(new int[] { 1, 0, 1, 0 }, Master.instance.sectionIndices);
        // Section texts keep the @ and the newline as stored.
        assertEquals("The road is ours@\nagain by nightfall.", Master.instance.sectionTexts[0]);
        assertArrayEquals(new int[] { 1, 1, 1, 1 }, Master.instance.lineCounts);
        screen(9);
        assertArrayEquals(new int[] { 4, 0 }, Master.instance.sectionIndices);
        assertEquals("One more push and the \nhills are ours.", Master.instance.sectionTexts[1]);
        assertEquals(1, Master.instance.lineCounts[1]);
    }
}
