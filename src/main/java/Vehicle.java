/*
 * Models the player's paddle in 8.8 fixed point, with x at its centre and y at its top, and works
 * directly on BlockBreakerCanvas's static ball arrays. accelerate and fire change speed and start
 * powers. update advances one tick: it moves a held ball with the paddle, applies speed, clamps to
 * the play bounds, then runs the magnet timer and the shots. render draws the paddle in two
 * halves. Bits in flags choose the sprite frame and enable features: 8 enables the upward shots
 * and 16 the magnet.
 */
import javax.microedition.lcdui.Graphics;

class Vehicle {
    int x = 16384; // 64 px, the middle of the field
    int y = 29696;
    int speed;
    int width;
    int flags;
    int renderTick;
    int frame;
    static SpriteSheet sprites;
    int heldBall;
    static boolean activeFlag;
    static boolean pausedFlag;
    boolean moved;
    int slideTimer;
    int slideStep = 1;
    int lengthIndex = 2;
    /**
     * Four shot slots per side in fixed point; a y of -1 marks a free slot.
     */
    static int[] leftMarkerX = new int[4];
    static int[] leftMarkerY = new int[4];
    static int[] rightMarkerX = new int[4];
    static int[] rightMarkerY = new int[4];
    static int magnetTimer;
    int animCounter;
    static long lastBeepTime = 0L;
    static boolean toggleSide = false;

    Vehicle() {
        this.frame = 2;
        this.width = BlockBreakerCanvas.paddleLengths[this.lengthIndex] << 8;
        this.renderTick = 0;
        this.heldBall = -1;
    }

    void accelerate(boolean forward) {
        // Paces acceleration: calls with animCounter at 3 and 4 only count, and the call at 5
        // resets it and accelerates, so after the first burst three of every five calls add speed.
        if (this.animCounter >= 3 && this.animCounter < 5) {
            ++this.animCounter;
        } else {
            if (this.animCounter == 5) {
                this.animCounter = 0;
            }

            // A longer paddle has a lower top speed: length 40 gives 2304 - 400 = 1904, about 7.4
            // px per tick. Reversing flips the sign first, so speed is kept and then grows by 640
            // in the new direction.
            int maxSpeed = 2304 - BlockBreakerCanvas.paddleLengths[this.lengthIndex] * 10;
            if (this.speed * (forward ? 1 : -1) < 0) {
                this.speed = -this.speed;
            }

            if (forward) {
                if (this.speed == 0) {
                    this.speed = 640;
                } else {
                    this.speed += 640;
                }

                if (this.speed > maxSpeed) {
                    this.speed = maxSpeed;
                }
            } else {
                if (this.speed == 0) {
                    this.speed = -640;
                } else {
                    this.speed -= 640;
                }

                if (this.speed < -maxSpeed) {
                    this.speed = -maxSpeed;
                }
            }

            ++this.animCounter;
        }
    }

    /**
     * heldBall must be set. The horizontal value grows with the ball's offset from the paddle
     * centre and equals the saved vertical speed at an edge, since half the width times 2 over the
     * width is 1.
     */
    void release() {
        BlockBreakerCanvas.ballDy[this.heldBall] = BlockBreakerCanvas.ballSavedDy[this.heldBall];
        BlockBreakerCanvas.moveBall(this.heldBall, (BlockBreakerCanvas.ballX[this.heldBall] - this.x) * 2 * BlockBreakerCanvas.ballSavedDy[this.heldBall] / this.width, this.speed >> 2, true);
        this.heldBall = -1;
        BlockBreakerCanvas.playSound(10, 1);
    }

    void update() {
        // While a ball is held, ballDx is its offset from the paddle centre, clamped so the ball
        // stays inside the paddle's 2304 to 30464 bounds.
        if (this.heldBall >= 0) {
            if (this.x + BlockBreakerCanvas.ballDx[this.heldBall] + BlockBreakerCanvas.ballSize[this.heldBall] >= 30464) {
                BlockBreakerCanvas.ballDx[this.heldBall] = 30464 - this.x - BlockBreakerCanvas.ballSize[this.heldBall] - 256;
            }

            if (this.x + BlockBreakerCanvas.ballDx[this.heldBall] - BlockBreakerCanvas.ballSize[this.heldBall] < 2304) {
                BlockBreakerCanvas.ballDx[this.heldBall] = 2304 - this.x + BlockBreakerCanvas.ballSize[this.heldBall];
            }

            BlockBreakerCanvas.ballX[this.heldBall] = this.x + BlockBreakerCanvas.ballDx[this.heldBall];
            BlockBreakerCanvas.ballY[this.heldBall] = this.y - BlockBreakerCanvas.ballSize[this.heldBall] + 512;
            if ((this.flags & 2) != 0) {
                BlockBreakerCanvas.ballY[this.heldBall] -= 768;
            }
        }

        this.width = BlockBreakerCanvas.paddleLengths[this.lengthIndex] << 8;
        this.x += this.speed;
        this.clampPosition();
        // Speed is cleared as soon as no keys are held, so the paddle moves only while a key is
        // down.
        if (BlockBreakerCanvas.heldKeys == 0 && this.speed != 0) {
            this.speed = 0;
        }

        this.updatePowers();
    }

    /**
     * Keeps both edges strictly inside 2304 to 30464 (9 to 119 px), stepping back one more pixel
     * and stopping; a 32 px paddle at the left ends with x = 4096 + 2304 + 256 = 6656.
     */
    void clampPosition() {
        if (this.x - this.width / 2 <= 2304) {
            this.x = this.width / 2 + 2304 + 256;
            this.speed = 0;
        }

        if (this.x + this.width / 2 >= 30464) {
            this.x = 30464 - this.width / 2 - 256;
            this.speed = 0;
        }

    }

    void updatePowers() {
        // Balls are redirected only on the tick when magnetTimer is still 10, right after fire set
        // it; ten ticks of countdown pass before fire can set it again.
        if (magnetTimer == 10) {
            // steer every active ball towards the player, keeping its speed
            for(int i = 0; i < 6; ++i) {
                if (BlockBreakerCanvas.ballActive[i]) {
                    int dx = BlockBreakerCanvas.player.x - BlockBreakerCanvas.ballX[i];
                    int dy = BlockBreakerCanvas.player.y - BlockBreakerCanvas.ballY[i];
                    int distance = BlockBreakerCanvas.isqrt(dx * dx + dy * dy);
                    int ballSpeed = BlockBreakerCanvas.isqrt(BlockBreakerCanvas.ballDx[i] * BlockBreakerCanvas.ballDx[i] + BlockBreakerCanvas.ballDy[i] * BlockBreakerCanvas.ballDy[i]);
                    if (distance == 0) {
                        return;
                    }

                    // Example: dx 768 and dy 1024 give distance 1280, and a speed of 512 becomes
                    // (307, 409) after truncating division.
                    BlockBreakerCanvas.ballDx[i] = dx * ballSpeed / distance;
                    BlockBreakerCanvas.ballDy[i] = dy * ballSpeed / distance;
                }
            }
        }

        if (magnetTimer > 0) {
            --magnetTimer;
        }

        for(int i = 0; i < 4; ++i) {
            moveMarker(leftMarkerX, leftMarkerY, i);
            moveMarker(rightMarkerX, rightMarkerY, i);
        }
    }

    void drawMarkers(Graphics graphics) {
        if ((this.flags & 8) != 0) {
            for(int i = 0; i < 4; ++i) {
                int markerY;
                // Shots at 12 px or higher up are not drawn; each is a 6 px stroke, yellow in the
                // middle with red on both sides.
                if ((markerY = leftMarkerY[i]) > 0 && markerY >> 8 > 12) {
                    graphics.setColor(255, 255, 0);
                    graphics.drawLine(leftMarkerX[i] >> 8, markerY >> 8, leftMarkerX[i] >> 8, (markerY >> 8) + 5);
                    graphics.setColor(255, 0, 0);
                    graphics.drawLine(1 + (leftMarkerX[i] >> 8), markerY >> 8, 1 + (leftMarkerX[i] >> 8), (markerY >> 8) + 5);
                    graphics.drawLine(-1 + (leftMarkerX[i] >> 8), markerY >> 8, -1 + (leftMarkerX[i] >> 8), (markerY >> 8) + 5);
                }

                if ((markerY = rightMarkerY[i]) > 0 && markerY >> 8 > 12) {
                    graphics.setColor(255, 255, 0);
                    graphics.drawLine(rightMarkerX[i] >> 8, markerY >> 8, rightMarkerX[i] >> 8, (markerY >> 8) + 5);
                    graphics.setColor(255, 0, 0);
                    graphics.drawLine(1 + (rightMarkerX[i] >> 8), markerY >> 8, 1 + (rightMarkerX[i] >> 8), (markerY >> 8) + 5);
                    graphics.drawLine(-1 + (rightMarkerX[i] >> 8), markerY >> 8, -1 + (rightMarkerX[i] >> 8), (markerY >> 8) + 5);
                }
            }
        }

    }

    void fire() {
        if ((this.flags & 8) != 0) {
            for(int i = 0; i < 4; ++i) {
                // A slot is reused only when both its shots are free, and shots are at least 200
                // ms apart.
                if (leftMarkerY[i] == -1 && rightMarkerY[i] == -1 && System.currentTimeMillis() - lastBeepTime > 200L) {
                    BlockBreakerCanvas.playSound(5, 1);
                    lastBeepTime = System.currentTimeMillis();
                    int left = (this.x >> 8) - BlockBreakerCanvas.paddleLengths[this.lengthIndex] / 2;
                    int right = (this.x >> 8) + BlockBreakerCanvas.paddleLengths[this.lengthIndex] / 2;
                    // Addition binds tighter than the shift, so this is (left + 5) << 8: shots
                    // start 5 px inside the left end or 7 px inside the right end.
                    leftMarkerX[i] = left + 5 << 8;
                    rightMarkerX[i] = right - 7 << 8;
                    toggleSide = !toggleSide;
                    leftMarkerY[i] = -1;
                    rightMarkerY[i] = -1;
                    // Sides alternate between shots, and a left shot starts 6 px above the paddle
                    // top.
                    if (toggleSide) {
                        leftMarkerY[i] = this.y - 1536;
                    } else {
                        rightMarkerY[i] = this.y;
                    }

                    this.moved = true;
                    // Starts a recoil that render plays out: slideTimer goes from -3 to -2, -1 and
                    // 0, drawing the paddle 2 px and then 1 px lower before it is back in place.
                    this.slideTimer = -3;
                    return;
                }
            }
        }

        if ((this.flags & 16) != 0 && magnetTimer == 0) {
            if ((this.flags & 2) != 0 && this.heldBall >= 0) {
                return;
            }

            magnetTimer = 10;
        }

    }

    /**
     * Flags only accumulate here, and the frame is rebuilt from them: bit 8 with lengthIndex 3
     * gives 2 + 5 + 1 = 8. Flag 512 also frees every shot slot.
     */
    void setFlags(int flag) {
        if (flag == 512) {
            for(int i = 0; i < 4; ++i) {
                leftMarkerY[i] = -1;
                rightMarkerY[i] = -1;
            }
        }

        this.width = BlockBreakerCanvas.paddleLengths[this.lengthIndex] << 8;
        this.flags |= flag;
        this.frame = 2;
        if ((this.flags & 2) != 0) {
            this.frame += 10;
        }

        if ((this.flags & 8) != 0) {
            this.frame += 5;
        }
        this.frame += this.lengthIndex - 2;
    }

    void render(Graphics graphics, boolean top) {
        // blinking while the 0x400 flag is set during play
        if (BlockBreakerCanvas.screenState == 5 && (this.flags & 1024) != 0) {
            // Uses a 104-tick cycle: ticks 0-11 and 52-63 flicker every 3 ticks, 12-51 are hidden
            // and 64-103 are shown.
            if (++this.renderTick % 104 < 12) {
                if (this.renderTick % 6 < 3) {
                    return;
                }
            } else if (this.renderTick % 104 < 52) {
                return;
            } else if (this.renderTick % 104 < 64 && this.renderTick % 6 < 3) {
                return;
            }
        }

        int offset = 0;
        if (this.moved) {
            this.moved = false;
            this.slideTimer += this.slideStep;
            offset = this.slideTimer << 8;
        } else if (this.slideTimer != 0) {
            this.slideTimer += this.slideStep;
            offset = this.slideTimer << 8;
        }

        // The top variant pins y to 14 px; in screen states 52 and 53 the bottom paddle's y is
        // left unchanged.
        if (top) {
            this.y = 3584 - offset;
            Vehicle.sprites.drawFlags = 16384;
        }  else {
            Vehicle.sprites.drawFlags = 0;
            if (BlockBreakerCanvas.screenState != 53 && BlockBreakerCanvas.screenState != 52) {
                this.y = 29696 - offset;
            }
        }

        // left half, then the mirrored right half
        Vehicle.sprites.drawFrame(this.frame, this.x >> 8, this.y >> 8, 0, null);
        Vehicle.sprites.drawFlags |= 8192;
        Vehicle.sprites.drawFrame(this.frame, (this.x >> 8) + (this.width >> 9), this.y >> 8, 0, null);

        Vehicle.sprites.drawFlags = 0;
        if (BlockBreakerCanvas.screenState == 5) {
            this.drawMarkers(graphics);
        }

    }

    public final int getLeft() {
        return this.x - this.width / 2;
    }

    public final int getRight() {
        return this.x + this.width / 2;
    }

    public final int getTop() {
        return this.y;
    }

    public final int getBottom() {
        return this.y + 2560;
    }

    /**
     * Moves a live shot up 5 px and tests the cell under it, with 10 px columns from x = 2304 and
     * 5 px rows from y = 3078. Example: x 10240 and y 5120 give column 3, row 1. A hit on any
     * positive cell frees the slot, with cell 4 passing false to hitBrick. A shot at y <= 0 is
     * freed.
     */
    static void moveMarker(int[] markerX, int[] markerY, int index) {
        if (markerY[index] > 0) {
            markerY[index] -= 1280;
            int column = (markerX[index] - 2304) / 2560;
            int row = (markerY[index] - 3078) / 1280;
            byte cell = BlockBreakerCanvas.cellAt(column, row);
            if (cell > 0 && cell != 4) {
                BlockBreakerCanvas.hitBrick(column, row, true, 0, false);
                markerY[index] = -1;
            } else if (cell > 0 && cell == 4) {
                BlockBreakerCanvas.hitBrick(column, row, false, 0, false);
                markerY[index] = -1;
            }
        } else {
            markerY[index] = -1;
        }

    }
}
