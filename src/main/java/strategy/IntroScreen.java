/*
 * Builds and runs the screens shown outside play, chosen by the state number passed in: a timed
 * logo, the scrolling title and main menu with its submenus, and story screens that fade a title
 * in and out and then scroll a word-wrapped message. The constructor reads the title, subtitle,
 * message and the section texts that follow for that state from a resource of '\r'-terminated
 * 16-bit character records. It draws the message into an image off screen and stores the section
 * texts on the shared Master instance. tick advances timers, fades and scrolling, render draws by
 * Master.gameState and phase, and the key handlers skip, speed up or move through menus. A
 * finished screen calls pause; loadResources, once loadingShown is set, releases this screen and
 * picks the next one from Master.gameState.
 */
package strategy;

import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class IntroScreen extends BaseScreen {
    private Image textBuffer = null;

    private FrameSet sprite = null;

    private String text = null;

    private String titleLine = null;

    private String subtitleLine = null;

    /**
     * 0 is left only by the logo path; 1 is the fading title card, 2 the scrolling message. The
     * constructor jumps straight to 2 when the title record reads "null".
     */
    private int phase = 0;

    private Menu mainMenu = null;

    private Menu difficultyMenu = null;

    private Menu currentMenu = null;

    private int pad = 0;

    /**
     * In the menu state, true once the intro text has scrolled past or been skipped and the title
     * and menu are showing.
     */
    private boolean revealed = false;

    /**
     * Countdown in ticks. Only positive values count down, so both the initial -1 and the 0 left
     * by clearTimer never fire.
     */
    private int timer = -1;

    /**
     * Slow scrolling moves the text 1 pixel on every fourth increment of this counter.
     */
    int scrollTick =  0;
    boolean   fastSlide =  false;
    boolean  fadeIn =  true;
    boolean  fadeOut =  false;
    /**
     * Top of the text image. It starts near the screen bottom and decreases as the text scrolls
     * up; in the revealed menu it is reused as the title's 0..15 slide-down offset.
     */
    int  slideY;
    /**
     * Scrolling ends once slideY drops below this negative value.
     */
    int   slideLimit =  0;
    /**
     * Gray level 0..255 of the title and subtitle during phase 1.
     */
    int   brightness  = 0;
    int   fadeDelta =  15;
    int  tickThreshold = 1;
    /**
     * -2 only loads the logo image with a 2-second timer and returns. -1 and 0 build the menus and
     * read record group 0; any other value reads its own group. Both paths then share the reading
     * and layout below.
     */
    public IntroScreen(int index) {
        int k = 0;
        init();
        invertColors = 0;
        if ((index == -2))
        {
            invertColors = 1;
            this.sprite = new FrameSet("/renderoc.png", 1);
            this.setTimer(2000);
            return;
        }
        if ((index == -1) || (index == 0)) {
            this.sprite = new FrameSet("/splash.png", 6);
            this.slideY = (BaseScreen.screenHeight - 10);
            this.difficultyMenu = new Menu(3);
            this.difficultyMenu.addItem("easy", null, (byte) 7);
            this.difficultyMenu.addItem("normal", null, (byte) 7);
            this.difficultyMenu.addItem("hard", null, (byte) 7);
            this.difficultyMenu.setWidth(BaseScreen.screenWidth - 20);
            initOptionsMenu();
            BaseScreen.optionMenu.setWidth(BaseScreen.screenWidth - 20);
            this.mainMenu = new Menu(5);
            // Items that carry a submenu return it from activate, which keyPressed then makes
            // current.
            this.mainMenu.addItem("new game", this.difficultyMenu, (byte) 0);
            this.mainMenu.addItem("load game", null, (byte) 9);
            this.mainMenu.addItem("options", BaseScreen.optionMenu, (byte) 0);
            this.mainMenu.addItem("instructions", null, (byte) 16);
            this.mainMenu.addItem("exit", null, (byte) 10);
            this.mainMenu.setWidth(BaseScreen.screenWidth - 20);
            // Load game is selectable only after loadSave found a record whose state byte is
            // positive.
            this.mainMenu.enabled[1] = Master.saveLoaded;
            this.currentMenu = this.mainMenu;
            // State 0 opens straight onto the revealed menu; -1 scrolls the text first and is
            // mapped to group 0 so that both read the same records.
            if (index == 0) {
                Master.gameState = -1;
                this.revealed = true;
                this.slideY = 15;
            } else {
                index = 0;
            }
        }
        String lines[] = null;
        int lineCount = 0;

        Class c = this.getClass();
        try {
            InputStream input = c.getResourceAsStream("/txt.bin");
            DataInputStream dataInput = new DataInputStream(input);
            // Skip the lines of the earlier screens; every line ends with '\r'
            int index2 = (index * 6);
            // Example: index 3 skips 3 * 6 + 2 = 20 records before its title.
            if (index > 1) {
                index2 += 2;
            }
            for (int i = 0; i < index2; ++i) {
                char ch;
                do {
                    ch = (char) dataInput.readUnsignedShort();
                } while (ch != '\r');
            }
            StringBuffer title = new StringBuffer();
            // Each record starts with a 16-bit value that is read and discarded before its
            // characters.
            int i = dataInput.readUnsignedShort();
            char ch;
            do {
                ch = (char) dataInput.readUnsignedShort();
                if (ch != '\r') {
                    title.append(ch);
                }
            } while (ch != '\r');
            this.titleLine = title.toString();
            StringBuffer subtitle = new StringBuffer();
            i = dataInput.readUnsignedShort();
            do {
                ch = (char) dataInput.readUnsignedShort();
                if (ch != '\r') {
                    subtitle.append(ch);
                }
            } while (ch != '\r');
            this.subtitleLine = subtitle.toString();
            StringBuffer msg = new StringBuffer();
            // State 6 puts an outcome sentence chosen by Master.retreated in front of the message.
            // Its trailing "@@" forces two breaks, which leaves an empty line before the record
            // text.
            if (Master.gameState == 6) {
                if (Master.retreated) {
                    msg.append("Although Pang Tong successfully retreats, he is severely injured and must rest for a while. @@");
                } else {
                    msg.append("Pang Tong unfortunately died from the enemy\u2019s ambush. @@");
                }
            }
            i = dataInput.readUnsignedShort();
            do {
                ch = (char) dataInput.readUnsignedShort();
                if (ch != '\r') {
                    msg.append(ch);
                }
            } while (ch != '\r');
            // Word-wrap the message; '@' forces a line break
            StringBuffer line = new StringBuffer();
            // wordStart marks the first character of the pending word; lineWidth is the pixel
            // width already placed on the current line.
            int wordStart = 0;
            int column = 0;
            int lineWidth = 0;
            int textLength = msg.toString().length();
            for (i = wordStart; i < textLength; ++i) {
                if (msg.charAt(i) == '@') {
                    // The lines array grows by one slot for each line, copying the earlier entries
                    // across.
                    String lines2[] = lines;
                    lines = new String[lineCount + 1];
                    for (int j = 0; j < lineCount; ++j) {
                        lines[j] = lines2[j];
                    }
                    lines[lineCount++] = line.toString();
                    line = new StringBuffer();
                    lineWidth = 0;
                    wordStart = i + 1;
                    continue;
                }
                // A word ends at a space or at the last character; any other character just
                // extends the pending word.
                if ((msg.charAt(i) != ' ') && (i != (textLength - 1))) {
                    continue;
                }
                // At the last character the index is stepped past it so the copy below includes
                // it, which also ends the loop.
                if (i == (textLength - 1)) {
                    ++i;
                }
                char[] word = new char[i - wordStart];
                msg.getChars(wordStart, i, word, 0);
                // The width counts one extra cell for the space appended after the word. Example:
                // with 6-pixel cells a 5-letter word takes 36 pixels; on a 128-pixel screen the
                // limit is 98, so the word starts a new line once 63 pixels are already used.
                int wordWidth = ((i - wordStart + 1) * BaseScreen.font.frameWidth);
                if ((lineWidth + wordWidth) > (BaseScreen.screenWidth - 30)) {
                    String lines2[] = lines;
                    lines = new String[lineCount + 1];
                    for (int j = 0; j < lineCount; ++j) {
                        lines[j] = lines2[j];
                    }
                    lines[lineCount++] = line.toString();
                    line = new StringBuffer();
                    lineWidth = 0;
                }
                line.append(word);
                line.append(' ');
                lineWidth += wordWidth;
                wordStart = i + 1;
            }
            // The last line is added even when empty, so lineCount is at least 1 once the message
            // has been read.
            String lines2[] = lines;
            lines = new String[lineCount + 1];
            for (int j = 0; j < lineCount; ++j) {
                lines[j] = lines2[j];
            }
            lines[lineCount++] = line.toString();
            // State 1 reads four section records after its message; every other state reads two.
            int sectionCount = 2;
            if (Master.gameState == 1) {
                sectionCount = 4;
            }
            // These shared arrays are replaced for each screen built, and every lineCounts entry
            // starts at zero.
            Master.instance.sectionTexts = new String[sectionCount];
            Master.instance.lineCounts = new int[sectionCount];
            Master.instance.sectionIndices = new int[sectionCount];
            for (k = 0; k < sectionCount; ++k) {
                int wordLength = 0;
                int lineLength = 0;
                StringBuffer sectionLine = new StringBuffer();
                StringBuffer wordBuffer = new StringBuffer();
                i = dataInput.readUnsignedShort();
                // The first character of a section encodes its index ('A' = 0)
                char alpha = (char) dataInput.readUnsignedShort();
                Master.instance.sectionIndices[k] = alpha - 65;
                char currentChar;
                // Sections are wrapped again for lines of at most 21 characters using '\n'.
                // lineCounts[k] counts the breaks inserted, so a section has one line more than
                // its count.
                while ((currentChar = (char) dataInput.readUnsignedShort()) != '\r') {
                    if (currentChar == ' ') {
                        sectionLine.append(wordBuffer);
                        sectionLine.append(' ');
                        lineLength += wordLength + 1;
                        wordLength = 0;
                        wordBuffer = new StringBuffer();
                    } else {
                        wordBuffer.append(currentChar);
                        ++wordLength;
                        // '@' stays in the text and ends the line after it.
                        if (currentChar == '@') {
                            ++Master.instance.lineCounts[k];
                            sectionLine.append(wordBuffer);
                            sectionLine.append('\n');
                            lineLength = 0;
                            wordLength = 0;
                            wordBuffer = new StringBuffer();
                        }
                        // Lines hold at most 21 characters
                        if ((lineLength + wordLength) > 21) {
                            // The break is appended while the word is still buffered, so the
                            // overflowing word begins the next line. Example: with 18 characters
                            // on the line, the fourth letter of a word makes 22 and breaks before
                            // that word.
                            ++Master.instance.lineCounts[k];
                            sectionLine.append('\n');
                            lineLength = 0;
                        }
                    }
                }
                // The last word has no space after it, so it is added after the loop.
                sectionLine.append(wordBuffer);
                Master.instance.sectionTexts[k] = sectionLine.toString();
            }
            dataInput.close();
            input.close();
        } catch (IOException ioEx) {
        }
        if (lineCount > 0) {
            final int spacing = 5;
            // Each line takes the font height plus 5 pixels, with one extra line step. Example: 10
            // lines in an 8-pixel font give 11 * 13 = 143, so the image is 143 pixels tall and
            // slideLimit starts at -143.
            this.slideLimit = -((lineCount + 1) * (BaseScreen.font.frameHeight + spacing));
            // Opaque black, 10 pixels narrower than the screen.
            this.textBuffer = DirectUtils.createImage(BaseScreen.screenWidth - 10, -this.slideLimit, -16777216);
            final Graphics g = this.textBuffer.getGraphics();
            for (k = 0; k < lineCount; ++k) {
                BaseScreen.drawText(g, lines[k]);
                // Each line is drawn at the origin, and the graphics are then shifted down one
                // line step.
                g.translate(0, (BaseScreen.font.frameHeight + spacing));
            }
        }
        // This replaces any sprite set earlier, so the menu states also end up with the splash
        // frames.
        if (Master.gameState < 11) {
            this.sprite = new FrameSet("/splash.png", 6);
        } else {
            this.sprite = new FrameSet("/face.png", 7);
        }
        // Example: with 143 pixels of text and a 30-pixel sprite, scrolling stops once slideY
        // falls below -93.
        this.slideLimit += (20 + this.sprite.frameHeight);
        this.brightness = 0;
        this.slideY = (BaseScreen.screenHeight - 10);
        // The title is compared with the literal string "null", which marks a screen without a
        // title card.
        if (!this.titleLine.equals("null")) {
            this.phase = 1;
        } else {
            this.phase = 2;
        }
    }

    /**
     * Stores softa and touchitem for the base-class key checks, then acts by state. On the logo a
     * key cancels the timer and pauses. In the menu state it reveals or speeds the intro, then
     * moves through the menus. On story screens it skips the title card, or speeds up or leaves
     * the scrolling text.
     */
    public final void keyPressed(final int keyCode) {
        softa = this.getGameAction(keyCode);
        this.touchitem = keyCode;
        if (Master.gameState == -2) {
            this.clearTimer();
            this.pause();
        }
        if (Master.gameState == -1) {
            // Before the reveal, the right soft key jumps straight to the menu; any other key
            // scrolls fast until it is released.
            if (!this.revealed) {
                if (this.isRight()) {
                    this.revealed = true;
                    this.slideY = 0;
                } else {
                    this.fastSlide = true;
                }
                return;
            }
            if (this.isRight()) {
                // The right soft key steps back to the parent menu and does nothing at the top
                // menu.
                if (this.currentMenu.parent != null) {
                    this.currentMenu = this.currentMenu.parent;
                }
            } else if (softa == UP) {
                this.currentMenu.selectPrevious();
            } else if (softa == DOWN) {
                this.currentMenu.selectNext();
            } else if (this.hold1()) {
                this.currentMenu = this.currentMenu.activate();
            }
            return;
        }
        // On the title card a key cancels the hold timer and starts the fade-out from the current
        // brightness.
        if (this.phase < 2) {
            this.clearTimer();
            this.fadeIn = false;
            this.fadeOut = true;
        } else if (this.phase == 2) {
            if (this.isRight()) {
                this.pause();
            } else {
                this.fastSlide = true;
            }
        }
    }

    /**
     * Releasing any key ends fast scrolling.
     */
    public final void keyReleased(final int keyCode) {
        this.fastSlide = false;
    }

    /**
     * Converts to ticks at ten per second: 2000 ms gives 20.
     */
    private void setTimer(final int millis) {
        this.timer = millis * 10 / 1000;
    }

    public final void clearTimer() {
        this.timer = 0;
    }

    /**
     * Runs the countdown first, then advances the fade or scroll of a story screen. The logo and
     * menu states return early; the menu's scroll runs in render instead.
     */
    final void tick() {
        if (this.timer > 0) {
            --this.timer;
            // Expiry fires only on the step from 1 to 0.
            if (this.timer == 0) {
                if (Master.gameState == -2) {
                    this.pause();
                } else {
                    this.fadeOut = true;
                }
            }
        }
        if (Master.gameState == -2) {
            return;
        }
        if (Master.gameState == -1) {
            return;
        }
        // The step fields are reset on every tick, so fades always move 20 per tick.
        final int tickThreshold = 1;
        this.tickThreshold = tickThreshold;
        final int fadeDelta = 20;
        this.fadeDelta = fadeDelta;
        if (this.phase < 2) {
            // Fade-in reaches the cap on the 13th tick (13 * 20 = 260, clamped to 255), then holds
            // for the 2-second timer, whose expiry sets fadeOut.
            if (this.fadeIn) {
                this.brightness += this.fadeDelta;
                if (this.brightness > 255) {
                    this.brightness = 255;
                    this.fadeIn = false;
                    this.setTimer(2000);
                }
            } else if (this.fadeOut) {
                // Fade-out ends when brightness goes negative, 13 ticks down from 255. It then
                // moves to the next phase with fadeIn set again.
                this.brightness -= this.fadeDelta;
                if (this.brightness < 0) {
                    this.clearTimer();
                    this.brightness = 0;
                    ++this.phase;
                    this.fadeIn = true;
                    this.fadeOut = false;
                }
            }
        } else if (this.phase == 2) {
            // Without a text image only the loading flag is set.
            if (this.textBuffer == null) {
                loading = true;
            } else {
                // Fast scrolling moves 5 pixels per tick; slow scrolling moves 1 pixel every 4
                // ticks.
                if (this.fastSlide) {
                    this.slideY -= 5;
                } else {
                    ++this.scrollTick;
                    if (this.scrollTick > 3) {
                        --this.slideY;
                        this.scrollTick = 0;
                    }
                }
                // Past slideLimit the screen pauses, or only sets loading when there is no sprite.
                if (this.slideY < this.slideLimit) {
                    if (this.sprite == null) {
                        loading = true;
                    } else {
                        this.pause();
                    }
                }
            }
        }
    }

    /**
     * Deletes the menu items and drops the menus, image and strings; loadResources calls this
     * before it builds the next screen.
     */
    public final void release() {
        if (this.mainMenu != null) {
            this.mainMenu.delitems();
            this.mainMenu = null;
        }
        if (this.difficultyMenu != null) {
            this.difficultyMenu.delitems();
            this.difficultyMenu = null;
        }
        if (this.currentMenu != null) {
            this.currentMenu.delitems();
            this.currentMenu = null;
        }
        this.textBuffer = null;
        this.text = null;
        this.sprite = null;
        this.titleLine = null;
        this.subtitleLine = null;
    }

    /**
     * Does nothing until loadingShown is set. It then stops this screen's thread, releases it and
     * chooses the next screen from Master.gameState.
     */
    final void loadResources() {
        if (!loadingShown) {
            return;
        }
        this.stopThread();
        this.release();
        // The logo moves on to the menu state -1 through a new screen of this class.
        if (Master.gameState == -2) {
            ++Master.gameState;
            Master.instance.showGameScreen();
        } else if (Master.gameState == -1) {
            // In the menu state, inMenu leads to the gameplay screen; otherwise state 1 is built
            // as a story screen.
            if (Master.inMenu) {
                Master.instance.showMenuScreen();
            } else {
                Master.gameState = 1;
                Master.instance.showGameScreen();
            }
        } else if (Master.gameState == 11) {
            Master.gameState = -2;
            Master.instance.showGameScreen();
        } else if (Master.gameState == 12) {
            Master.gameState = 0;
            Master.instance.showGameScreen();
        } else if (Master.restartPending) {
            Master.instance.showGameScreen();
            Master.restartPending = false;
        } else {
            Master.instance.showMenuScreen();
        }
    }

    /**
     * Clears to black, then draws by state and phase. Anchor 17 is TOP|HCENTER, so images and
     * strings are centered on the given x with their top at the given y.
     */
    final void render(final Graphics graphics) {
        BaseScreen.killfont(graphics);
        graphics.setColor(-16777216);
        graphics.fillRect(0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);
        if (Master.gameState == -2) {
            graphics.setColor(-1);
            graphics.fillRect(0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);
            this.sprite.drawFrame(graphics, 0, (BaseScreen.screenWidth - this.sprite.frameWidth) / 2, (BaseScreen.screenHeight - this.sprite.frameHeight) / 2);
        } else if (Master.gameState == -1) {
            // In the menu state the intro text scrolls here rather than in tick, so its speed
            // follows the paint rate; passing slideLimit reveals the menu.
            if (!this.revealed) {
                if (this.fastSlide) {
                    this.slideY -= 5;
                } else {
                    ++this.scrollTick;
                    if (this.scrollTick > 3) {
                        --this.slideY;
                        this.scrollTick = 0;
                    }
                }
                if (this.slideY < this.slideLimit) {
                    this.revealed = true;
                    this.slideY = 0;
                }
            } else {
                // After the reveal, slideY rises by one per frame up to 15, sliding the title
                // down. From then on the side bars and frames 4 and 5 are drawn as well.
                ++this.slideY;
                if (this.slideY >= 15) {
                    graphics.setColor(-6741470);
                    graphics.fillRect(0, 0, 5, BaseScreen.screenHeight);
                    graphics.fillRect(8, 0, 2, BaseScreen.screenHeight);
                    graphics.fillRect(BaseScreen.screenWidth - 10, 0, 2, BaseScreen.screenHeight);
                    graphics.fillRect(BaseScreen.screenWidth - 6, 0, 5, BaseScreen.screenHeight);
                    this.sprite.drawFrame(graphics, 4, BaseScreen.centerX - this.sprite.frameWidth, 5);
                    this.sprite.drawFrame(graphics, 5, BaseScreen.centerX, 5);
                    this.slideY = 15;
                }
            }
            final FrameSet sprite = this.sprite;
            // Frame 0 is drawn ending at centerX and frame 1 starting at it.
            final int leftX = BaseScreen.centerX - sprite.frameWidth;
            int slideY;
            if (!this.revealed) {
                slideY = 0;
            } else {
                slideY = this.slideY;
            }
            sprite.drawFrame(graphics, 0, leftX, 10 + slideY);
            this.sprite.drawFrame(graphics, 1, BaseScreen.centerX, 10 + slideY);
            if (this.revealed) {
                // The menu is centered horizontally, 50 pixels down. The right button appears only
                // in submenus.
                graphics.translate((BaseScreen.screenWidth - this.currentMenu.w) / 2, 50);
                this.currentMenu.paint(graphics);
                BaseScreen.killfont(graphics);
                lft(graphics);
                if (this.currentMenu != this.mainMenu) {
                    drawRightButton(graphics);
                }
            } else {
                drawRightButton(graphics);
                // The clip keeps the text between 10 pixels below the sprite and 10 pixels above
                // the screen bottom.
                graphics.setClip(0, 10 + this.sprite.frameHeight + 10, BaseScreen.screenWidth, BaseScreen.screenHeight - 10 - this.sprite.frameHeight - 20);
                graphics.drawImage(this.textBuffer, BaseScreen.centerX, this.slideY, 17);
            }
        } else if (this.phase == 1) {
            // Adding b * 65536, b * 256 and b sets all three channels to b, and subtracting
            // 16777216 sets the alpha byte. Example: b = 128 gives 0xFF808080.
            final int color = this.brightness * 65536 + this.brightness * 256 + this.brightness - 16777216;
            graphics.setColor(color);
            graphics.setFont(Master.font);
            graphics.drawString(this.titleLine, BaseScreen.centerX, BaseScreen.centerY - 20, 17);
            graphics.drawString(this.subtitleLine, BaseScreen.centerX, BaseScreen.centerY, 17);
        } else {
            drawRightButton(graphics);
            if ((this.sprite != null) && (Master.gameState != 12)) {
                // State 11 draws three frames across the top; states 5 and up, except 10, draw
                // frame 3 centered; all others draw frame 2.
                if (Master.gameState == 11) {
                    this.sprite.drawFrame(graphics, 0, 20, 10);
                    this.sprite.drawFrame(graphics, 5, (BaseScreen.screenWidth - 20) / 2, 10);
                    this.sprite.drawFrame(graphics, 6, BaseScreen.screenWidth - 20 - 20, 10);
                } else if ((Master.gameState >= 5) && (Master.gameState != 10)) {
                    this.sprite.drawFrame(graphics, 3, (BaseScreen.screenWidth - this.sprite.frameWidth) / 2, 10);
                } else {
                    this.sprite.drawFrame(graphics, 2, (BaseScreen.screenWidth - this.sprite.frameWidth) / 2, 10);
                }
                graphics.setClip(0, 10 + this.sprite.frameHeight + 10, BaseScreen.screenWidth, BaseScreen.screenHeight - 10 - this.sprite.frameHeight - 20);
                graphics.drawImage(this.textBuffer, BaseScreen.centerX, this.slideY, 17);
            } else {
                // Without a sprite, or in state 12, the text uses the full height less 10-pixel
                // margins, and nothing more is drawn if no text image was built.
                if (this.textBuffer == null) {
                    return;
                }
                graphics.setClip(0, 10, BaseScreen.screenWidth, BaseScreen.screenHeight - 20);
                graphics.drawImage(this.textBuffer, BaseScreen.centerX, this.slideY, 17);
            }
        }
    }
}
