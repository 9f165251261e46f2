/*
 * Holds a strip of equally sized animation frames as arrays of 16-bit pixels in Nokia's 4444
 * format and draws them through DirectGraphics. One constructor makes blank mutable Images for the
 * caller to paint into, and buil() then copies their pixels into the arrays and drops each Image.
 * The other constructor reads the pixels directly from a .bin resource. releaseUnused nulls frames
 * that are not needed, and the drawFrame variants blit one frame, catching any exception so a
 * released frame draws nothing.
 */
package strategy;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class FrameSet {

    short[][] pixels = null;    // [frame][y * frameWidth + x], 4444 pixels
    short frameWidth;
    short frameHeight;
    short frameCount;
    public Image[] frames = null;

    /**
     * Creates count blank images, each filled with ARGB 0x00ffffff (zero alpha). The pixel arrays
     * are allocated but stay all zero until buil() captures what was drawn into the images.
     */
    public FrameSet(final int count, final int width, final int height) {
        frameCount = (short) count;
        frameWidth = (short) width;
        frameHeight = (short) height;
        pixels = new short[frameCount][frameWidth * frameHeight];
        frames = new Image[frameCount];
        for (int i = 0; i < frameCount; i++) {
            frames[i] = DirectUtils.createImage(frameWidth, frameHeight, 0xffffff);
        }
    }

    /**
     * Call only after the frames have been painted. getPixels with scanlength frameWidth places
     * row y at offset y * frameWidth, and format 4444 converts the pixels to 16 bits. Each Image
     * is then set to null, so the frames array cannot be used again.
     */
    public final void buil() {
        for (int i = 0; i < frameCount; i++) {
            DirectUtils.getDirectGraphics(frames[i].getGraphics()).getPixels(pixels[i], 0, frameWidth, 0, 0, frameWidth, frameHeight, 4444);
            frames[i] = null;
        }
    }

    /**
     * The last three characters of the name become "bin", so "units.png" loads "units.bin".
     */
    public FrameSet(final String fileName, final int frameCount) {

        final String f = fileName.substring(0, fileName.length() - 3).concat("bin");
        this.frameCount = (short) frameCount;
        try {
            final InputStream s = getClass().getResourceAsStream(f);
            final DataInputStream d = new DataInputStream(s);
            final int i = Master.toUnsigned(d.readByte());
            final int j = Master.toUnsigned(d.readByte());
            final int k = Master.toUnsigned(d.readByte());
            final int l = Master.toUnsigned(d.readByte());
            // The header is four unsigned bytes: a big-endian total strip width, then the height.
            // A 96-pixel strip with frameCount 4 gives frameWidth 24. Integer division drops any
            // remainder.
            int m = k * 256 + l;
            int n = (i * 256 + j) / this.frameCount;
            this.frameWidth = (short) n;
            this.frameHeight = (short) m;
            this.pixels = new short[frameCount][frameWidth * frameHeight];
            // rows are stored interleaved: one row of every frame, then the next row
            for (int y = 0; y < frameHeight; y++) {
                for (int frame = 0; frame < frameCount; frame++) {
                    for (int x = 0; x < frameWidth; x++) {
                        // readShort reads big-endian, two bytes per pixel.
                        pixels[frame][y * frameWidth + x] = d.readShort();
                    }
                }
            }
            d.close();
            s.close();
        } catch (final IOException e) {
        }
    }

    /**
     * Keeps only the frame indices found in the first count entries of list and nulls the pixel
     * arrays of all other frames. Duplicate indices are harmless, but an index outside
     * 0..frameCount-1 throws ArrayIndexOutOfBoundsException.
     */
    public final void releaseUnused(final int[] list, final int count) {
        final boolean[] keep = new boolean[this.frameCount];
        for (int i = 0; i < keep.length; i++) {
            keep[i] = false;
        }
        for (int i = 0; i < count; i++) {
            keep[list[i]] = true;
        }
        int freed = 0;
        for (int i = 0; i < keep.length; i++) {
            if (!keep[i]) {
                this.pixels[i] = null;
                freed++;
            }
        }
    }

    /**
     * Draws the frame at the translated origin with transparency on and no manipulation.
     */
    final void drawFrame(final Graphics g, final int i) {
        try {
            DirectUtils.getDirectGraphics(g).drawPixels(pixels[i], true, 0, frameWidth, 0, 0, frameWidth, frameHeight, 0, 4444);
        } catch (final Exception e) {
        }
    }

    final void drawFrame(final Graphics g, final int i, final int x, final int y) {
        try {
            DirectUtils.getDirectGraphics(g).drawPixels(pixels[i], true, 0, frameWidth, x, y, frameWidth, frameHeight, 0, 4444);
        } catch (final Exception exception) {
        }
    }

    /**
     * transform is passed straight through as DirectGraphics manipulation flags, such as flips or
     * rotations.
     */
    final void drawFrame(final Graphics g, final int i, final int x, final int y, final int transform) {
        try {
            DirectUtils.getDirectGraphics(g).drawPixels(pixels[i], true, 0, frameWidth, x, y, frameWidth, frameHeight, transform, 4444);
        } catch (final Exception exception) {
        }
    }

    /**
     * mirror selects FLIP_HORIZONTAL; otherwise the frame is drawn unchanged.
     */
    final void drawFrame(final Graphics g, final int i, final int x, final int y, final boolean mirror) {
        try {
            DirectUtils.getDirectGraphics(g).drawPixels(pixels[i], true, 0, frameWidth, x, y, frameWidth, frameHeight, mirror ? DirectGraphics.FLIP_HORIZONTAL : 0, 4444);
        } catch (final Exception exception) {
        }
    }

}
