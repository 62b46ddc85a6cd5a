/**
 * Plays one animation of a shared SpriteSheet at an 8.8 fixed-point position, where x and y
 * shifted right by 8 give pixels. setAnimation picks a sequence, advance steps through its frames
 * by per-step delays, and drawAt or renderInto select the current frame on the sheet and draw it.
 * Frame selection goes through the sheet's static frame field, so SpriteSheet.frame is read right
 * after each selectFrame call. With oneShot set, drawing stops once the sequence has wrapped.
 */
class SpriteAnimator {
    SpriteSheet sprite;
    int x;
    int y;
    int animIndex;
    int frameIndex;
    int tickCount;
    int frame;
    int transform;
    boolean finished;
    boolean oneShot;
    static int frameDelay;

    SpriteAnimator(SpriteSheet sprite) {
        this.sprite = sprite;
    }

    void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /**
     * The index is doubled because sequenceIndex holds two shorts per animation, the step count
     * and then the first step. Choosing the same animation again keeps its progress.
     */
    void setAnimation(int animation) {
        if (animation * 2 != this.animIndex) {
            this.tickCount = 0;
            this.frameIndex = 0;
            this.finished = false;
        }

        this.animIndex = animation * 2;
        this.frame = 0;
    }

    void advance(boolean animate) {
        this.sprite.selectFrame(this.animIndex, this.frameIndex);
        this.frame = SpriteSheet.frame;
        if (animate) {
            // Byte 1 of the step's 4-byte entry is its delay in calls: a delay of 3 moves on every
            // third call, and 0 holds the step forever.
            if ((frameDelay = this.sprite.sequenceData[(this.sprite.sequenceIndex[this.animIndex + 1] + this.frameIndex) * 4 + 1] & 255) != 0) {
                ++this.tickCount;
                if (this.tickCount < frameDelay) {
                    return;
                }

                this.tickCount = 0;
                ++this.frameIndex;
                if (this.frameIndex < this.sprite.sequenceIndex[this.animIndex]) {
                    this.sprite.selectFrame(this.animIndex, this.frameIndex);
                    this.frame = SpriteSheet.frame;
                } else {
                    this.frameIndex = 0;
                    this.finished = true;
                    this.sprite.selectFrame(this.animIndex, this.frameIndex);
                    this.frame = SpriteSheet.frame;
                }
            }

        }
    }

    int getWidth() {
        return this.sprite.frameInfo[4 * this.frame] & 255;
    }

    int getHeight() {
        return this.sprite.frameInfo[4 * this.frame + 1] & 255;
    }

    void drawAt(int offsetX, int offsetY, int transform, boolean animate) {
        if (animate) {
            this.advance(animate);
        } else {
            this.sprite.selectFrame(this.animIndex, this.frameIndex);
        }

        if (!this.oneShot || !this.finished) {
            if (this.transform != 0) {
                transform = this.transform;
            }

            this.sprite.drawFrame(SpriteSheet.frame, (this.x >> 8) - offsetX, (this.y >> 8) - offsetY, transform, null);
        }
    }

    void renderInto(short[] target, int offsetX, int offsetY, int stride, int flags) {
        this.sprite.selectFrame(this.animIndex, this.frameIndex);
        if (!this.oneShot || !this.finished) {
            this.sprite.renderFrame(target, -1, (this.x >> 8) - offsetX, (this.y >> 8) - offsetY, stride, flags);
        }

    }
}
