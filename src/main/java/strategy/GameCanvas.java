/*
 * Runs a fixed-rate game loop and provides shared drawing helpers for subclasses. init caches the
 * screen size and loads the bitmap font once. startThread starts run, which paints a frame, waits
 * for that paint to finish, then calls updateFrame, aiming for about 66 ms per frame until
 * stopThread clears the thread reference. updateFrame calls the subclass tick and, once a pause
 * has lasted more than eight frames, calls loadResources on each frame after that. paint draws
 * nothing until the first update, draws a line pattern while paused, and otherwise calls render.
 */
package strategy;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

abstract class GameCanvas extends FullCanvas implements Runnable {

    /**
     * Acts as the stop flag: run keeps looping only while this still refers to its own thread, so
     * stopThread or a later startThread ends the older loop.
     */
    private volatile Thread currentThread = null;
    // set once a frame has been updated; painting waits for it
    private boolean ticked = false;
    // screen size
    public static short screenWidth = -1, screenHeight = -1;
    public static short centerX = -1, centerY = -1;
    // frames counted since the pause started
    private static int pauseFrames = 0;
    private static int clipOffsetY = 30;
    public boolean paused = false;
    public boolean loading = false;
    public boolean cmoving = false;
    public byte invertColors = 0;
    boolean loadingShown = false;
    //options menu
    static Menu optionMenu = null;
    //thread timing
    long start;
    long frametime;
    long wait;
    int touchitem = 0;
    int softa = 0;
    public static FrameSet font = null;
    public static int charSpacing = 1;

    public final void init() {
        // The -1 sentinel means only the first canvas sets the shared statics and loads the font;
        // later instances reuse them.
        if (screenWidth == -1) {
            screenWidth = (short) getWidth();
            screenHeight = (short) getHeight();
            centerX = (short) (screenWidth / 2);
            centerY = (short) (screenHeight / 2);
            Master.classRef = getClass();
            font = new FrameSet("/fnt_m.png", 51);
        }
    }

    final synchronized void startThread() {
        paused = false;
        loading = false;
        start = System.currentTimeMillis();
        wait = start;
        currentThread = new Thread(this);
        currentThread.start();
    }

    final synchronized void stopThread() {
        currentThread = null;
        ticked = false;
    }

    public final void pause() {
        if (!paused) {
            paused = true;
            pauseFrames = 0;
        }
    }

    public final void run() {
        final Thread thread = Thread.currentThread();
        try {
            long t1;
            while (thread == currentThread) {
                t1 = System.currentTimeMillis();
                repaint(0, 0, screenWidth, screenHeight);
                // serviceRepaints blocks until paint has finished, so painting and updating take
                // turns on this thread instead of overlapping.
                serviceRepaints();
                updateFrame();
                t1 = System.currentTimeMillis() - t1;
                // sleep out the rest of a 66 ms frame
                if (t1 < 66) {
                    // Waiting on this monitor releases the lock, so the synchronized startThread
                    // and stopThread can still run; for example, a 20 ms frame then waits 46 ms.
                    synchronized (this) {
                        wait(66 - t1);
                        continue;
                    }
                }
                // the frame took too long, just give away the cpu
                Thread.yield();
            }
        } catch (InterruptedException e) {
        }
    }

    private synchronized void updateFrame() {
        final long now = System.currentTimeMillis();
        frametime = (now - start);
        start = now;
        // Every 300 ms or more, 1 - pending swaps a 0 and a 1, giving a slow on/off toggle.
        if ((now - wait) > 300) {
            wait = now;
            Master.pending = 1 - Master.pending;
        }
        Master.updateFade();
        tick();
        // after 8 paused frames, switch to loading
        if (paused) {
            pauseFrames++;
            // loading becomes true on the ninth paused frame and stays set until startThread
            // clears it.
            if (pauseFrames > 8) {
                loading = true;
            }
        }
        if (loading) {
            loadResources();
        }
        ticked = true;
    }

    public static final void killfont(final Graphics g) {
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    public final void paint(Graphics g) {
        // The loading text is drawn before the ticked check, so it can appear even before the
        // first update.
        if (loading) {
            g.setColor(0xffffff);
            g.setFont(Master.font);
            g.drawString("Loading...please wait", centerX, centerY - 10, Graphics.TOP | Graphics.HCENTER);
            loadingShown = true;
        }

        // only paint if ticked
        if (!ticked) {
            return;
        }
        if (paused) {
            if (!loadingShown) {
                if (invertColors == 0) {
                    g.setColor(0x000000);
                } else {
                    g.setColor(0xffffff);
                }
                // Lines are drawn every 8 pixels starting at row pauseFrames, so the pattern moves
                // down one pixel per paused frame; it is skipped once the loading text has been
                // shown.
                for (int i = pauseFrames; i < screenHeight; i += 8) {
                    g.drawLine(0, i, screenWidth, i);
                }
            }
        } else {// if we aren't paused, paint!
            render(g);
            if (cmoving) {
                Master.secondaryScreen.paintOverlay(g);
            }
        }
    }

    abstract void tick();

    abstract void render(Graphics g);

    abstract void loadResources();

    final boolean hold1() {
        return touchitem == -6 || touchitem == -5 || softa == FIRE;
    }

    final boolean isRight() {
        return touchitem == -7 || touchitem == KEY_NUM7;
    }

    public static final int getTextWidth(final String text) {
        // Assumes each glyph has the same width; a newline counts as a character, so multi-line
        // text is measured as one line.
        return text.length() * (charSpacing + font.frameWidth);
    }

    public static final void drawText(final Graphics g, final String text) {
        int frameIndex;
        final int ox = g.getTranslateX(), oy = g.getTranslateY();
        for (int i = 0; i < text.length(); i++) {
            final char c = text.charAt(i);
            if (c == '\n') {
                // Sets the x offset back to its starting value and moves down one glyph row plus
                // spacing.
                g.translate((-g.getTranslateX()) + ox, font.frameHeight + charSpacing);
                continue;
            } else if (c == ' ') {
                g.translate(font.frameWidth + charSpacing, 0);
                continue;
            }

            // Upper and lower case letters share frames 18 to 43, and the characters '(' through
            // '9' map to frames 0 to 17. The remaining punctuation uses frames 44 to 50, matching
            // the 51 frames loaded in init. Any other character is skipped without moving the
            // cursor.
            if (c > '@' && c < '[') {
                frameIndex = 18 + (c - 65);
            } else if (c > '`' && c < '{') {
                frameIndex = 18 + (c - 97);
            } else if (c > '\'' && c < ':') {
                frameIndex = c - 40;
            } else if (c == ':') {
                frameIndex = 44;
            } else if (c == '!') {
                frameIndex = 45;
            } else if (c == '?') {
                frameIndex = 46;
            } else if (c == '=') {
                frameIndex = 47;
            } else if (c == '\"') {
                frameIndex = 48;
            } else if (c == '\'') {
                frameIndex = 49;
            } else if (c == '$') {
                frameIndex = 50;
            } else {
                continue;
            }

            font.drawFrame(g, frameIndex);
            g.translate(font.frameWidth + charSpacing, 0);
        }
        // Restores the translation the caller had before drawing started.
        g.translate((-g.getTranslateX()) + ox, (-g.getTranslateY() + oy));
    }

    final void lft(final Graphics g) {
        Master.starBackground.drawFrame(g, 5, 3, screenHeight - 11);
    }

    final void drawRightButton(final Graphics g) {
        Master.starBackground.drawFrame(g, 6, screenWidth - 13, screenHeight - 11);
    }

    final void initOptionsMenu() {
        optionMenu = new Menu(3);
        optionMenu.addItem("Sound:" + (Master.soundEnabled ? "on" : "off"), null, (byte) 13);
        optionMenu.addItem("Vib:" + (Master.vibrateEnabled ? "on" : "off"), null, (byte) 14);
        optionMenu.addItem("B.Light:" + (Master.lightsEnabled ? "on" : "off"), null, (byte) 15);
        optionMenu.current = 0;
    }
}
