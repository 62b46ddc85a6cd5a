/*
 * Loads a packed image resource of palettes, 4-byte frame records, per-frame pixel data and
 * animation sequences, and draws its frames. drawFrame decodes a frame's palette indices into a
 * 16-bit pixel array and passes it to DirectGraphics drawPixels on the static Graphics g, which
 * must be set first. renderFrame instead copies pixels straight into a caller's array. selectFrame
 * maps a sequence step to a frame number kept in static fields shared by every instance.
 * measureText and drawText treat frames as glyphs indexed by byte value.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

class SpriteSheet {
    static short[] pixelBuffer = new short[6144];
    short pixelFormat;
    int paletteCount;
    int paletteIndex;
    short[][] palettes;
    byte[][] pixelData;
    /**
     * Four bytes per frame: unsigned width and height, then signed x and y offsets that are
     * subtracted from the draw position.
     */
    byte[] frameInfo;
    byte[] sequenceData;
    byte[] spare = null;
    short[] sequenceIndex;
    int[] frameOffsets;
    boolean singleFrame;
    static DirectGraphics directGraphics;
    static Graphics g;
    static int frameOffset;
    static int pixelCursor;
    static int frameWidth;
    static int frameHeight;
    static int currentSequence;
    static int frame;
    static int sequencePos;
    int drawFlags;
    static int totalWidth;
    static int lineHeight;

    SpriteSheet(boolean singleFrame) {
        frame = 0;
        currentSequence = 0;
        sequencePos = 0;
        this.singleFrame = singleFrame;
    }

    int getWidth() {
        return (this.singleFrame ? this.frameInfo[0] : this.frameInfo[4 * frame]) & 255;
    }

    int getHeight() {
        return (this.singleFrame ? this.frameInfo[1] : this.frameInfo[4 * frame + 1]) & 255;
    }

    /**
     * Byte 0 of the step's 4-byte entry is the frame number; a single-frame sheet always uses
     * frame 0.
     */
    void selectFrame(int sequence, int step) {
        if (!this.singleFrame) {
            sequencePos = (this.sequenceIndex[sequence + 1] + step) * 4;
            frame = this.sequenceData[sequencePos] & 255;
        } else {
            sequencePos = 0;
            frame = 0;
        }
    }

    /**
     * Copies one frame into target at (x, y) minus the frame's offsets, one byte per pixel through
     * palette 0 whatever pixelFormat is. Nothing is clipped, so target must cover every row the
     * frame touches at the given stride. A negative step keeps the frame from the last selectFrame
     * call.
     */
    void renderFrame(short[] target, int step, int x, int y, int stride, int flags) {
        if (step >= 0) {
            this.selectFrame(currentSequence, step);
        }

        frameWidth = this.frameInfo[frame * 4] & 255;
        frameHeight = this.frameInfo[frame * 4 + 1] & 255;
        frameOffset = this.frameOffsets[frame];
        pixelCursor = 0;
        int left = x - this.frameInfo[frame * 4 + 2];
        int top = y - this.frameInfo[frame * 4 + 3];
        byte[] pixels = this.pixelData[frame];
        int src = 0;

        for (int row = 0; row < frameHeight; ++row) {
            int dst = left + (row + top) * stride;

            for (int col = 0; col < frameWidth; ++dst) {
                short color = this.palettes[0][pixels[src++] & 255];
                // only pixels with a non-zero alpha nibble are copied
                if ((color & 0xf000) > 0) {
                    target[dst] = color;
                }

                ++col;
            }
        }

    }

    /**
     * Every 16-bit field is read low byte first and cast to short; the sequence arrays are
     * replaced only when their count is positive.
     */
    void load(byte[] data, int pos) {
        System.gc();
        this.pixelFormat = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
        pos += 2; // a 16-bit header field that nothing reads
        this.paletteCount = data[pos++] & 255;
        int count = data[pos++] & 255;
        // Eight palette slots are allocated, but only the first paletteCount are filled, each with
        // count colours.
        this.palettes = new short[8][];

        int i;
        int j;
        for(i = 0; i < this.paletteCount; ++i) {
            this.palettes[i] = new short[count];

            for(j = 0; j < count; ++j) {
                this.palettes[i][j] = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
            }
        }

        count = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
        this.frameOffsets = new int[count];
        this.frameInfo = new byte[count * 4];
        System.arraycopy(data, pos, this.frameInfo, 0, this.frameInfo.length);
        pos += this.frameInfo.length;
        this.pixelData = new byte[count][];

        for(j = 0; j < count; ++j) {
            short length = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
            this.pixelData[j] = new byte[length];
            System.arraycopy(data, pos, this.pixelData[j], 0, length);
            pos += length;
            // running sum of the widths of the preceding frames
            if (j == 0) {
                this.frameOffsets[j] = 0;
            } else {
                // Example: widths 10 and 12 give offsets 0, 10 and 22 for the first three frames.
                this.frameOffsets[j] = this.frameOffsets[j - 1] + (this.frameInfo[j * 4 - 4] & 255);
            }
        }

        int entries;
        if ((entries = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8))) > 0) {
            this.sequenceData = new byte[entries * 4];
            System.arraycopy(data, pos, this.sequenceData, 0, this.sequenceData.length);
            pos += this.sequenceData.length;
        }

        if ((entries = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8))) > 0) {
            this.sequenceIndex = new short[entries * 2];

            for(j = 0; j < entries; ++j) {
                this.sequenceIndex[j * 2 + 0] = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                this.sequenceIndex[j * 2 + 1] = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
            }
        }

        System.gc();
    }

    void drawFrame(int frameIndex, int x, int y, int transform, short[] target) {
        // Nothing is drawn when no frames are loaded, the index is out of range, the frame is
        // empty, it lies wholly outside the clip, or the current palette slot is empty.
        if (this.frameInfo == null) {
            return;
        }

        if (frameIndex < 0 || frameIndex >= this.frameInfo.length / 4) {
            return;
        }

        int base = frameIndex * 4;
        int width = this.frameInfo[base + 0] & 255;
        int height = this.frameInfo[base + 1] & 255;
        if (width <= 0 || height <= 0) {
            return;
        }

        // Bit 1 of transform measures the x offset from the right edge: width 20 with offset 4
        // places the image 16 px left of x instead of 4.
        x -= (transform & 1) != 0 ? width - this.frameInfo[base + 2] : this.frameInfo[base + 2];
        y -= this.frameInfo[base + 3];
        if (x + width >= g.getClipX() && y + height >= g.getClipY() && x < g.getClipX() + g.getClipWidth() && y < g.getClipY() + g.getClipHeight()) {
            short[] palette;
            if ((palette = this.palettes[this.paletteIndex]) == null) {
                return;
            }

            if (target == null) {
                // The shared pixelBuffer holds 6144 pixels, so frames decoded into it need width *
                // height no larger than that.
                target = pixelBuffer;
            }
            int src = 0;
            byte[] pixels;
            int dst;
            if (this.pixelFormat == 512) {
                pixels = this.pixelData[frameIndex];

                // Each pass unpacks eight 1-bit pixels from one byte, high bit first; the seven
                // dst++ plus the loop's ++dst advance dst by eight.
                for(dst = src = 0; dst < width * height; ++dst) {
                    target[dst++] = palette[pixels[src] >> 7 & 1];
                    target[dst++] = palette[pixels[src] >> 6 & 1];
                    target[dst++] = palette[pixels[src] >> 5 & 1];
                    target[dst++] = palette[pixels[src] >> 4 & 1];
                    target[dst++] = palette[pixels[src] >> 3 & 1];
                    target[dst++] = palette[pixels[src] >> 2 & 1];
                    target[dst++] = palette[pixels[src] >> 1 & 1];
                    target[dst] = palette[pixels[src] & 1];
                    ++src;
                }
            } else if (this.pixelFormat == 1024) {
                pixels = this.pixelData[frameIndex];

                // Four 2-bit pixels per byte, high bits first.
                for(dst = src = 0; dst < width * height; ++dst) {
                    target[dst++] = palette[pixels[src] >> 6 & 3];
                    target[dst++] = palette[pixels[src] >> 4 & 3];
                    target[dst++] = palette[pixels[src] >> 2 & 3];
                    target[dst] = palette[pixels[src] & 3];
                    ++src;
                }
            } else if (this.pixelFormat == 5632) {
                pixels = this.pixelData[frameIndex];

                // Two 4-bit pixels per byte, high nibble first.
                for(dst = src = 0; dst < width * height; ++dst) {
                    target[dst++] = palette[pixels[src] >> 4 & 15];
                    target[dst] = palette[pixels[src] & 15];
                    ++src;
                }
            } else if (this.pixelFormat == 22018) {
                for(dst = 0; dst < width * height; ++dst) {
                    target[dst] = palette[this.pixelData[frameIndex][dst] & 255];
                }
            } else if (this.pixelFormat == 9985) {
                // run-length encoded: a code above 127 repeats the next palette entry (code - 128) times
                pixels = this.pixelData[frameIndex];
                dst = 0;

                // Example: bytes 0x83 0x05 write palette[5] three times, while a lone 0x05 writes
                // palette[5] once.
                while(dst < width * height) {
                    int code = pixels[src++] & 255;
                    if (code > 127) {
                        short color = palette[pixels[src++] & 255];
                        code -= 128;

                        while(code-- > 0) {
                            target[dst++] = color;
                        }
                        continue;
                    }

                    target[dst++] = palette[code];
                }
            }

            // drawFlags goes in as the manipulation argument, so callers set it before drawing and
            // reset it afterwards.
            DirectUtils.getDirectGraphics(g).drawPixels(target, true, 0, width, x, y, width, height, drawFlags, 4444);
        }
    }

    /**
     * Sets static totalWidth to the advance of text[start..end) and lineHeight to frame 0's
     * height. Code 0 advances by frame 0's width plus the spacing in frame 0's x-offset byte. Any
     * other glyph advances by its width minus its own x offset plus that spacing, and the trailing
     * spacing is removed. Example: spacing 1 and two glyphs of width 5 and offset 0 give 6 + 6 - 1
     * = 11.
     */
    void measureText(byte[] text, int start, int end) {
        totalWidth = 0;
        lineHeight = this.frameInfo[1];
        int width = 0;

        for(int i = start; i < end; ++i) {
            int glyph;
            if ((glyph = text[i] & 255) == 0) {
                width += this.frameInfo[0] + this.frameInfo[2];
            } else {
                // glyph <<= 2 turns the code into the offset of its frame record, reused for the
                // x-offset byte at glyph + 2.
                width += (this.frameInfo[glyph <<= 2] & 255) - this.frameInfo[glyph + 2] + this.frameInfo[2];
            }
        }

        if (width > totalWidth) {
            totalWidth = width;
        }

        if (totalWidth > 0) {
            totalWidth -= this.frameInfo[2];
        }

    }

    void drawText(byte[] text, int start, int end, int x, int y, int anchor) {
        y -= this.frameInfo[3];
        // Text is measured only for right, centred or bottom anchors; a top-left anchor draws
        // straight from x, with y raised by frame 0's y-offset byte.
        if ((anchor & (Graphics.BOTTOM | Graphics.RIGHT | Graphics.VCENTER | Graphics.HCENTER)) != 0) {
            this.measureText(text, start, end);
            if ((anchor & Graphics.RIGHT) != 0) {
                x -= totalWidth;
            } else if ((anchor & Graphics.HCENTER) != 0) {
                x -= totalWidth / 2;
            }

            if ((anchor & Graphics.BOTTOM) != 0) {
                y -= lineHeight;
            } else if ((anchor & Graphics.VCENTER) != 0) {
                y -= lineHeight / 2;
            }
        }

        for(int penX = x; start < end; ++start) {
            int glyph;
            if ((glyph = text[start] & 255) == 0) {
                penX += this.frameInfo[0] + this.frameInfo[2];
            } else {
                this.drawFrame(glyph, penX, y, 0, null);
                penX += (this.frameInfo[glyph <<= 2] & 255) - this.frameInfo[glyph + 2] + this.frameInfo[2];
            }
        }

    }
}
