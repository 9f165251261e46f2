/*
 * A vertical list menu where each item has a label, an optional submenu, an enabled flag and a
 * byte action code. The menu is built by constructing it with a fixed size and then calling
 * addItem once per row, using current as the fill cursor. Once laid out, current becomes the
 * selection. measure and setWidth size the menu and reset current to 0. paint draws the rows and
 * the highlight, selectNext and selectPrevious skip disabled items with wraparound, and activate
 * either returns a submenu or sends the item's action to Master and its screens.
 */
package strategy;

import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

public class Menu {

    public String[] labels;
    public Menu[] subMenus;
    public boolean[] enabled;
    public byte[] action;
    public Menu parent = null;
    public int itemCount;
    public int current = 0;
    public int w = 0;
    public int h = 0;
    public int fontHeight = 0;
    public int padding = 3;
    public int borderColor = 0xBB000000;
    public int bgColor = 0x77000000;
    public int R = 34;
    public int G = 34;
    public int B = 204;
    public boolean laidOut;
    public boolean selDraw = false;

    /**
     * The array lengths are fixed at length, every item starts enabled, and labels stay null until
     * addItem fills them.
     */
    public Menu(final int length) {
        this.itemCount = length;
        this.labels = new String[this.itemCount];
        this.enabled = new boolean[this.itemCount];
        this.subMenus = new Menu[this.itemCount];
        this.action = new byte[this.itemCount];
        for (int i = 0; i < this.itemCount; i++) {
            this.enabled[i] = true;
        }
    }

    /**
     * Clears the label and submenu references and the parent link, but itemCount and the array
     * sizes are unchanged.
     */
    public final void delitems() {
        for (int i = 0; i < this.itemCount; i++) {
            this.labels[i] = null;
            this.subMenus[i] = null;
        }
        this.parent = null;
    }

    /**
     * Writes at index current and then advances it, so items must be added before anything moves
     * the selection. More than itemCount calls throw ArrayIndexOutOfBoundsException. A non-null
     * target gets this menu as its parent.
     */
    public final void addItem(final String label, final Menu target, final byte action) {
        this.labels[this.current] = label;
        this.action[this.current] = action;
        this.subMenus[this.current] = target;
        if (this.subMenus[this.current] != null) {
            this.subMenus[this.current].parent = this;
        }
        this.current++;
    }

    /**
     * measure ends in setWidth, which resets current to 0, so the selection is saved and restored
     * around it.
     */
    public final void relayout() {
        final int i = this.current;
        this.measure();
        this.current = i;
    }

    public final void onShow() {
        this.selectFirst();
    }

    public final void dismiss() {
    }

    /**
     * The width is the widest label plus 2, plus padding on both sides. A widest label of 40 with
     * padding 3 gives 42 + 6 = 48.
     */
    public final void measure() {
        this.w = 0;
        for (int i = 0; i < this.itemCount; i++) {
            if (GameCanvas.getTextWidth(this.labels[i]) + 2 > this.w) {
                this.w = GameCanvas.getTextWidth(this.labels[i]) + 2;
            }
        }
        this.w += 2 * this.padding;
        this.setWidth(this.w);
    }

    /**
     * The height is one row of fontHeight + 2 * padding per item, plus 1. With fontHeight 10,
     * padding 3 and 4 items, that is 16 * 4 + 1 = 65.
     */
    public final void setWidth(final int w) {
        this.w = w;
        this.fontHeight = GameCanvas.font.frameHeight;
        this.h = (this.fontHeight + 2 * this.padding) * this.itemCount + 1;
        this.current = 0;
        this.laidOut = true;
    }

    /**
     * Stops on the first enabled item. If none are enabled, it stops on the last index.
     */
    public final void selectFirst() {
        this.current = 0;
        while (!this.enabled[this.current] && this.current < this.itemCount - 1) {
            this.current++;
        }
    }

    /**
     * Steps back with wrap from 0 to the last item. After itemCount steps it has gone full circle,
     * so with no enabled items it ends where it started.
     */
    public final void selectPrevious() {
        int count = 0;
        do {
            count++;
            this.current--;
            if (this.current < 0) {
                this.current = this.itemCount - 1;
            }
        } while (!this.enabled[this.current] && count < this.itemCount);
    }

    /**
     * Same as selectPrevious but forward, wrapping from the last item back to 0.
     */
    public final void selectNext() {
        int count = 0;
        do {
            count++;
            this.current++;
            if (this.current >= this.itemCount) {
                this.current = 0;
            }
        } while (!this.enabled[this.current] && count < this.itemCount);
    }

    /**
     * When gameState is -1, a submenu is returned for the caller to show and no action runs.
     * Otherwise the submenu becomes secondaryScreen.playermenu, the item's action still executes,
     * and this menu is returned.
     */
    public final Menu activate() {
        if (this.subMenus[this.current] != null) {
            if (Master.gameState == -1) {
                return this.subMenus[this.current];
            }
            Master.secondaryScreen.playermenu = this.subMenus[this.current];
        }
        this.executeAction();
        return this;
    }

    public final void paint(final Graphics g) {
        // The first paint only lays the menu out and draws nothing that frame.
        if (!this.laidOut) {
            this.relayout();
            return;
        }
        final int ox = g.getTranslateX();
        final int oy = g.getTranslateY();
        // Scales the highlight colour by (fadeLevel / 2 + 128) / 256. With fadeLevel 0, R 34
        // becomes 17. With fadeLevel 255, the factor is 255 / 256 and R becomes 33.
        final int fadedR = (this.R * (Master.fadeLevel / 2 + 128)) / 256;
        final int fadedG = (this.G * (Master.fadeLevel / 2 + 128)) / 256;
        final int fadedB = (this.B * (Master.fadeLevel / 2 + 128)) / 256;
        g.setClip(0, 0, this.w, this.h);
        final DirectGraphics d = DirectUtils.getDirectGraphics(g);
        d.setARGBColor(this.bgColor);
        g.fillRect(0, 0, this.w, this.h);
        g.setFont(Master.font);
        for (int i = 0; i < this.itemCount; i++) {
            d.setARGBColor(this.borderColor);
            // The translation moves down one row per pass, so each border and label is drawn at
            // local y 0. The two translate calls together add fontHeight + 2 * padding.
            g.drawRect(0, 0, this.w - 1, this.fontHeight + this.padding * 2);
            final int hAns = (this.w - GameCanvas.getTextWidth(this.labels[i])) / 2;
            g.translate(hAns, this.padding);
            d.setARGBColor(0xffffffff);
            GameCanvas.drawText(g, this.labels[i]);
            g.translate(-hAns, this.fontHeight + this.padding);
        }
        // Moves back up by all rows so the shading and highlight use offsets from the menu top.
        g.translate(0, -this.itemCount * (this.fontHeight + this.padding * 2));
        // shade disabled items
        d.setARGBColor(0x77000000);
        for (int i = 0; i < this.itemCount; i++) {
            if (!this.enabled[i]) {
                g.fillRect(1, i * (this.fontHeight + this.padding * 2) + 1, this.w - 2, this.fontHeight + this.padding * 2 - 1);
            }
        }
        // When selDraw is set, no highlight bar or repeated label is drawn.
        if (!this.selDraw) {
            // Packs the faded components into the red, green and blue bytes.
            g.setColor(0xFF000000 + fadedR * 0x10000 + fadedG * 0x100 + fadedB);
            g.fillRect(1, this.current * (this.fontHeight + this.padding * 2) + 1, this.w - 2, this.fontHeight + this.padding * 2 - 1);
            final int hAns = (this.w - GameCanvas.getTextWidth(this.labels[this.current])) / 2;
            g.translate(hAns, this.current * (this.fontHeight + this.padding * 2) + this.padding);
            GameCanvas.drawText(g, this.labels[this.current]);
            g.translate(-hAns, 0);
        }
        // Restores the translation that was in effect on entry, whatever the row loops left
        // behind.
        g.translate(-g.getTranslateX() + ox, -g.getTranslateY() + oy);
    }

    private void executeAction() {
        // action codes from 17 upward select an entry by index
        if (this.action[this.current] >= 17) {
            Master.secondaryScreen.useSkill(this.action[this.current] - 17);
            return;
        }
        switch (this.action[this.current]) {
        case Menu.MMA_BATTLE:
            Master.secondaryScreen.startmove();
            break;
        case Menu.MMA_ATTACK:
            Master.secondaryScreen.startAttackSelect();
            break;
        case Menu.MMA_SET_MODE_CONFIRM:
            Master.secondaryScreen.setMode(16);
            break;
        case MMA_SET_MODE_UNIT_DETAIL:
            Master.secondaryScreen.setMode(18);
            break;
        case MMA_OPEN_UNIT_MENU:
            Master.secondaryScreen.setMode(12);
            break;
        case MMA_OPEN_MAIN_MENU:
            Master.secondaryScreen.removeiddd1();
            break;
        case MMA_OPEN_SETTINGS:
            // Saves the selected row index before pausing the current screen.
            Master.extraSetting = this.current;
            Unit.clearPlayerUnits();
            Master.currentScreen.pause();
            break;
        case MMA_SHOW_SAVED:
            Master.secondaryScreen.saveGame();
            break;
        case MMA_EXIT:
            Master.applySave();
            if (Master.secondaryScreen != null) {
                Master.secondaryScreen.pause();
            } else {
                Master.currentScreen.pause();
            }
            break;
        case MMA_EXIT_GAME:
            Master.instance.destroyApp(true);
            break;
        case MMA_POP_MODE:
            Master.secondaryScreen.stack();
            break;
        case 12:
            Master.secondaryScreen.openSkillMenu();
            break;
        case MMA_TOGGLE_SOUND:
            Master.soundEnabled = !Master.soundEnabled;
            // The option menu labels sit at fixed indices 0, 1 and 2. relayout recomputes the
            // width for the new text and keeps the selection.
            GameCanvas.optionMenu.labels[0] = "Sound:" + (Master.soundEnabled ? "on" : "off");
            GameCanvas.optionMenu.relayout();
            break;
        case MMA_TOGGLE_VIBRATE:
            Master.vibrateEnabled = !Master.vibrateEnabled;
            GameCanvas.optionMenu.labels[1] = "Vib:" + (Master.vibrateEnabled ? "on" : "off");
            GameCanvas.optionMenu.relayout();
            break;
        case MMA_TOGGLE_LIGHT:
            Master.lightsEnabled = !Master.lightsEnabled;
            GameCanvas.optionMenu.labels[2] = "B.Light:" + (Master.lightsEnabled ? "on" : "off");
            GameCanvas.optionMenu.relayout();
            // Backlight level 100 when on, 0 when off.
            DeviceControl.setLights(0, Master.lightsEnabled ? 100 : 0);
            break;
        case MMA_QUIT:
            // The thread is stopped before the screen is released, and only then is the game
            // screen shown.
            Master.gameState = 12;
            Master.instance.currentScreen.stopThread();
            Master.instance.currentScreen.release();
            Master.instance.showGameScreen();

        }

    }
    /**
     * Code 12 has no named constant here and is handled as a literal. Codes 17 and above are skill
     * indices.
     */
    public static final byte MMA_BATTLE = 1;
    public static final byte MMA_ATTACK = 2;
    public static final byte MMA_SET_MODE_CONFIRM = 3;
    public static final byte MMA_SET_MODE_UNIT_DETAIL = 4;
    public static final byte MMA_OPEN_UNIT_MENU = 5;
    public static final byte MMA_OPEN_MAIN_MENU = 6;
    public static final byte MMA_OPEN_SETTINGS = 7;
    public static final byte MMA_SHOW_SAVED = 8;
    public static final byte MMA_EXIT = 9;
    public static final byte MMA_EXIT_GAME = 10;
    public static final byte MMA_POP_MODE = 11;
    public static final byte MMA_TOGGLE_SOUND = 13;
    public static final byte MMA_TOGGLE_VIBRATE = 14;
    public static final byte MMA_TOGGLE_LIGHT = 15;
    public static final byte MMA_QUIT = 16;
}
