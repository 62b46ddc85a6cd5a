import static org.junit.Assert.assertArrayEquals;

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
        return i == 0 ? 0 : 0xf000 | i << 8 | (15 - i) << 4 | i / 2;
    }

    // draws an 8 x 1 frame in the format and checks each pixel's colour against the palette indices
    static void assertDraws(int format, int[] indices, int... pixels) {
        byte[] data = new byte[8 + 32 + 4 + 2 + pixels.length + 4];
        int pos = 0;
        data[pos++] = (byte) format;
        data[pos++] = (byte) (format >> 8);
        pos += 2;
        data[pos++] = 1; // one palette
        data[pos++] = 16; // of 16 colours
        for (int i = 0; i < 16; ++i) {
            data[pos++] = (byte) color(i);
            data[pos++] = (byte) (color(i) >> 8);
        }
        data[pos++] = 1; // one frame
        pos++;
        data[pos++] = 8;
        data[pos++] = 1;
        pos += 2;
        data[pos++] = (byte) pixels.length;
        pos++;
        for (int i = 0; i < pixels.length; ++i) {
            data[pos++] = (byte) pixels[i];
        }
        SpriteSheet sheet = new SpriteSheet(false);
        sheet.load(data, 0);

        Image image = Image.createImage(8, 1);
        SpriteSheet.g = image.getGraphics();
        sheet.drawFrame(0, 0, 0, 0, null);
        int[] drawn = new int[8];
        image.getRGB(drawn, 0, 8, 0, 0, 8, 1);
        int[] expected = new int[8];
        for (int i = 0; i < 8; ++i) {
            int c = color(indices[i]);
            expected[i] = indices[i] == 0 ? 0xffffff : (c >> 8 & 15) * 0x110000 | (c >> 4 & 15) * 0x1100 | (c & 15) * 0x11;
            drawn[i] &= 0xffffff;
        }
        assertArrayEquals(expected, drawn);
    }

    @Test
    public void packedFormatsReadTheirBitsHighFirst() {
        assertDraws(512, new int[] {1, 0, 1, 1, 0, 0, 1, 0}, 0xb2);
        assertDraws(1024, new int[] {3, 0, 1, 2, 2, 1, 0, 3}, 0xc6, 0x93);
        assertDraws(5632, new int[] {15, 0, 9, 2, 3, 12, 7, 1}, 0xf0, 0x92, 0x3c, 0x71);
    }

    @Test
    public void byteFormatTakesOneIndexAPixel() {
        assertDraws(22018, new int[] {5, 0, 14, 3, 3, 8, 1, 0}, 5, 0, 14, 3, 3, 8, 1, 0);
    }

    @Test
    public void runLengthFormatMixesRunsAndSingleIndices() {
        assertDraws(9985, new int[] {6, 6, 6, 2, 0, 11, 11, 11}, 128 + 3, 6, 2, 0, 128 + 3, 11);
    }
}
