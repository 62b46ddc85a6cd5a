/*
 * Checks how SpriteSheet decodes pixel data by building a small sheet in memory, drawing a frame
 * into an 8 x 1 image and comparing each pixel with the palette colour of the expected index. load
 * writes the binary layout that the loader reads, color gives every palette index its own opaque
 * colour, and assertDrawn turns the 4444 entries into RGB for the comparison.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class SpriteSheetTest {
    @BeforeClass
    public static void startMIDlet() throws Exception {
        BlockBreakerTest.startMIDlet(); // MIDP's images need the emulator's device
    }

    // palette entry i (4444 ARGB): 0 is transparent, the others opaque and distinct
    static int color(int i) {
        // For i up to 254, i << 4 can reach into the red nibble, and 15 - (i & 15) fills blue, so
        // no two indices share a colour.
        return i == 0 ? 0 : 0xf000 | i << 4 | 15 - (i & 15);
    }

    // a sheet of 201 frames of 8 x 1 with the same pixels, 255 colours, and one sequence showing frame 200
    static SpriteSheet load(int format, int... pixels) {
        // Byte count: 6 header bytes, 255 two-byte colours, a 2-byte frame count, 4 header bytes
        // per frame, then per frame a 2-byte length and the pixels, then the sequence tables; the
        // pixel count must fit in one byte.
        byte[] data = new byte[6 + 510 + 2 + 201 * (6 + pixels.length) + 2 + 4 + 2 + 4];
        int pos = 0;
        data[pos++] = (byte) format;
        // The format is written as two bytes, low byte first.
        data[pos++] = (byte) (format >> 8);
        pos += 2;
        data[pos++] = 1; // one palette
        data[pos++] = (byte) 255; // of 255 colours
        for (int i = 0; i < 255; ++i) {
            data[pos++] = (byte) color(i);
            data[pos++] = (byte) (color(i) >> 8);
        }
        data[pos++] = (byte) 201; // frames
        pos++;
        for (int frame = 0; frame < 201; ++frame) {
            data[pos++] = 8;
            data[pos++] = 1;
            pos += 2;
        }
        for (int frame = 0; frame < 201; ++frame) {
            data[pos++] = (byte) pixels.length;
            pos++;
            for (int i = 0; i < pixels.length; ++i) {
                data[pos++] = (byte) pixels[i];
            }
        }
        data[pos++] = 1; // one sequence step: frame 200
        pos++;
        data[pos] = (byte) 200;
        pos += 4;
        data[pos] = 1; // one sequence of one step from step 0
        SpriteSheet sheet = new SpriteSheet(false);
        sheet.load(data, 0);
        return sheet;
    }

    // draws frame 0 of an 8 x 1 sheet in the format and checks each pixel's colour against the palette indices
    static void assertDraws(int format, int[] indices, int... pixels) {
        Image image = Image.createImage(8, 1);
        SpriteSheet sheet = load(format, pixels);
        SpriteSheet.g = image.getGraphics();
        sheet.drawFrame(0, 0, 0, 0, null);
        assertDrawn(image, indices);
    }

    static void assertDrawn(Image image, int[] indices) {
        int[] drawn = new int[8];
        image.getRGB(drawn, 0, 8, 0, 0, 8, 1);
        int[] expected = new int[8];
        for (int i = 0; i < 8; ++i) {
            int c = color(indices[i]);
            // Each 4-bit channel n becomes 0x11 * n in 8 bits; index 0 is transparent, so the
            // mutable image's initial white shows through.
            expected[i] = indices[i] == 0 ? 0xffffff : (c >> 8 & 15) * 0x110000 | (c >> 4 & 15) * 0x1100 | (c & 15) * 0x11;
            drawn[i] &= 0xffffff;
        }
        assertArrayEquals(expected, drawn);
    }

    @Test
    public void packedFormatsReadTheirBitsHighFirst() {
        // 0xb2 is 10110010 in binary, which is the expected index row read from the top bit down.
        assertDraws(512, new int[] {1, 0, 1, 1, 0, 0, 1, 0}, 0xb2);
        assertDraws(1024, new int[] {3, 0, 1, 2, 2, 1, 0, 3}, 0xc6, 0x93);
        assertDraws(5632, new int[] {15, 0, 9, 2, 3, 12, 7, 1}, 0xf0, 0x92, 0x3c, 0x71);
    }

    @Test
    public void byteFormatTakesOneIndexAPixel() {
        assertDraws(22018, new int[] {5, 0, 14, 3, 3, 8, 1, 0}, 5, 0, 14, 3, 3, 8, 1, 0);
        // Indices of 128 and up check that pixel bytes are read as unsigned.
        assertDraws(22018, new int[] {200, 0, 128, 3, 254, 8, 1, 0}, 200, 0, 128, 3, 254, 8, 1, 0);
    }

    @Test
    public void framesAbove127AreReachedByTextAndSequences() {
        Image image = Image.createImage(8, 1);
        SpriteSheet sheet = load(5632, 0xf0, 0x92, 0x3c, 0x71);
        SpriteSheet.g = image.getGraphics();
        // (byte) 200 is negative as a Java byte; the expected pixels show it is still taken as
        // frame 200.
        sheet.drawText(new byte[] {(byte) 200}, 0, 1, 0, 0, 0);
        assertDrawn(image, new int[] {15, 0, 9, 2, 3, 12, 7, 1});

        sheet.selectFrame(0, 0);
        assertEquals(200, SpriteSheet.frame);
    }

    @Test
    public void runLengthFormatMixesRunsAndSingleIndices() {
        // 128 + 3 followed by 6 gives three pixels of index 6, while 2 and 0 each give one pixel.
        assertDraws(9985, new int[] {6, 6, 6, 2, 0, 11, 11, 11}, 128 + 3, 6, 2, 0, 128 + 3, 11);
    }
}
