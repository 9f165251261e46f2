/*
 * Stand-in for the Nokia UI API's DirectUtils, which no registry serves: mutable images filled
 * with a colour, and the DirectGraphics view of a Graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {

    /**
     * A mutable image of the given size filled with argb. MIDP's mutable images are opaque, so
     * the alpha byte is dropped.
     */
    public static Image createImage(int width, int height, int argb) {
        Image image = Image.createImage(width, height);
        Graphics g = image.getGraphics();
        g.setColor(argb & 0xFFFFFF);
        g.fillRect(0, 0, width, height);
        return image;
    }

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }
}
