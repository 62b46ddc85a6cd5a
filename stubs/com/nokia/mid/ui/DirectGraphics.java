// Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: drawPixels in format 4444
// with the flips, drawn as a MIDP 2.0 RGB image (MicroEmulator 2.0.4's Graphics.drawRGB ignores the
// translation, the clip and the alpha).
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectGraphics {
    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    /**
     * Rotations and the format argument are ignored here; Nokia's drawPixels honours both.
     */
    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format) {
        int[] rgb = new int[width * height];
        for (int row = 0; row < height; ++row) {
            int sourceRow = (manipulation & 16384) != 0 ? height - 1 - row : row; // flip vertical
            for (int col = 0; col < width; ++col) {
                int sourceCol = (manipulation & 8192) != 0 ? width - 1 - col : col; // flip horizontal
                int p = pixels[offset + sourceRow * scanlength + sourceCol];
                // each 4-bit channel n becomes n * 17 (0xf -> 0xff)
                rgb[row * width + col] = ((p >> 12 & 15) * 17) << 24 | ((p >> 8 & 15) * 17) << 16 | ((p >> 4 & 15) * 17) << 8 | (p & 15) * 17;
            }
        }
        this.g.drawImage(Image.createRGBImage(rgb, width, height, transparency), x, y, Graphics.TOP | Graphics.LEFT);
    }
}
