/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: ARGB colours (alpha
 * kept) and 4444 pixel arrays (one short per pixel, 4 bits each of alpha, red, green, blue) drawn
 * into and read back from a MIDP Graphics.
 */
package com.nokia.mid.ui;

import java.awt.Color;
import java.awt.Graphics2D;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.device.DisplayGraphics;
import org.microemu.device.j2se.J2SEDisplayGraphics;

public class DirectGraphics {

    public static final int FLIP_HORIZONTAL = 0x2000;
    public static final int FLIP_VERTICAL = 0x4000;
    public static final int ROTATE_90 = 90;
    public static final int ROTATE_180 = 180;
    public static final int ROTATE_270 = 270;
    public static final int TYPE_USHORT_4444_ARGB = 4444;

    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    /**
     * Sets the colour with its alpha: MIDP's setColor drops alpha, so the colour it sets on the
     * java.awt.Graphics2D that MicroEmulator draws with gets the alpha back, and the next fills
     * and outlines are translucent.
     */
    public void setARGBColor(int argb) {
        graphics.setColor(argb & 0xFFFFFF);
        Graphics2D awt = ((J2SEDisplayGraphics) graphics).getGraphics();
        awt.setColor(new Color(awt.getColor().getRGB() & 0xFFFFFF | argb & 0xFF000000, true));
    }

    /**
     * Draws width x height pixels of a 4444 array at x, y. The flips are applied first, then the
     * rotation, counter-clockwise in steps of 90 degrees. Drawn as an RGB image, so the
     * Graphics' translation, clip and alpha blending apply.
     */
    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
            int x, int y, int width, int height, int manipulation, int format) {
        // format is ignored and the array is always read as 4444, unlike Nokia's DirectGraphics,
        // which reads the format given.
        int[] argb = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int p = pixels[offset + row * scanlength + col];
                int sx = (manipulation & FLIP_HORIZONTAL) != 0 ? width - 1 - col : col;
                int sy = (manipulation & FLIP_VERTICAL) != 0 ? height - 1 - row : row;
                int a = transparency ? ((p >> 12) & 0xF) * 17 : 255;
                argb[sy * width + sx] = a << 24 | ((p >> 8) & 0xF) * 0x110000
                        | ((p >> 4) & 0xF) * 0x1100 | (p & 0xF) * 0x11;
            }
        }
        int w = width, h = height;
        for (int turn = (manipulation & 0x1FF) / 90; turn > 0; turn--) {
            int[] turned = new int[w * h];
            for (int row = 0; row < h; row++) {
                for (int col = 0; col < w; col++) {
                    turned[(w - 1 - col) * h + row] = argb[row * w + col];
                }
            }
            argb = turned;
            int t = w;
            w = h;
            h = t;
        }
        Image image = Image.createRGBImage(argb, w, h, true);
        graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Reads the pixels of the mutable image this Graphics draws into, as 4444.
     */
    public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width,
            int height, int format) {
        // format is ignored here too, so the result is always 4444.
        Image image = ((DisplayGraphics) graphics).getImage();
        int[] argb = new int[width * height];
        image.getRGB(argb, 0, width, x, y, width, height);
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int p = argb[row * width + col];
                pixels[offset + row * scanlength + col] = (short) ((p >>> 28) << 12
                        | ((p >> 20) & 0xF) << 8 | ((p >> 12) & 0xF) << 4 | ((p >> 4) & 0xF));
            }
        }
    }
}
