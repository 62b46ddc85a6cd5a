/*
 * Runs a single-screen brick-breaking game on a MIDP canvas, with all game state held in static
 * fields that the game thread and the UI thread share. A background thread calls tick about 20
 * times a second while screenState is 5, then asks for a repaint. Key callbacks only set or clear
 * bits in heldKeys, which tick reads, so input takes effect on the next step. Positions and speeds
 * are fixed point, 256 units to a pixel, on a 128 px square field. tick moves the paddle, the
 * falling capsule and up to six balls, and calls hitBrick, givePower, serve and startLevel as
 * bricks break, capsules land and balls are lost.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;

class BlockBreakerCanvas extends Canvas implements Runnable {
    /**
     * Paddle lengths in pixels, chosen by player.lengthIndex; a serve resets the index to 2 (20
     * px), and each longer-paddle capsule raises it, capped at the last entry.
     */
    static int[] paddleLengths = {12, 16, 20, 26, 32};
    static Vehicle player;
    /**
     * 5 is playing, 6 paused, 7 game over; run only advances the game in state 5.
     */
    static int screenState;
    /**
     * One bit per MIDP game action (1 << action), set by keyPressed and cleared by keyReleased and
     * pauseGame.
     */
    static int heldKeys;
    /**
     * Six ball slots in parallel arrays, in 1/256 px; ballX and ballY are the centre, since the
     * wall tests and the drawing subtract and add ballSize.
     */
    static int[] ballX = new int[6];
    static int[] ballY = new int[6];
    static int[] ballDx = new int[6];
    static int[] ballDy = new int[6];
    /**
     * Vertical speed kept while a ball sits on the paddle with ballDy 0; the tests expect a launch
     * to send the ball upward at this speed.
     */
    static int[] ballSavedDy = new int[6];
    static int[] ballSize = {512, 512, 512, 512, 512, 512}; // 2 px radius
    static boolean[] ballActive = new boolean[6];
    // 11 columns by 6 rows: 1..3 break on one hit, 4 is gold and never breaks
    static byte[] layout = {
        3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3,
        2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2,
        1, 1, 4, 1, 1, 1, 1, 1, 4, 1, 1,
        3, 3, 3, 3, 3, 4, 3, 3, 3, 3, 3,
        2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2,
        0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0
    };
    static int[] brickColors = {0, 0xd03030, 0x30b030, 0x3060e0, 0xe0c040};
    /**
     * Working copy of layout, restored at each level start and cleared cell by cell as bricks
     * break; the index is row * 11 + column.
     */
    static byte[] bricks = new byte[66];
    static int score;
    static int lives;
    static int level;
    static Thread gameThread;
    /**
     * Seeded from cMIDlet.seedValue, so a given seed gives the same capsule drops and kinds on
     * every run.
     */
    static Random random = new Random(cMIDlet.seedValue);
    /**
     * At most one falling capsule at a time; null when there is none.
     */
    static SpriteAnimator capsule;

    BlockBreakerCanvas() {
        this.setFullScreenMode(true);
        Vehicle.sprites = new SpriteSheet(false);
        try {
            InputStream in = this.getClass().getResourceAsStream("/sprites.bin");
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            // Reads the resource one byte at a time into memory, because the sheet loader takes a
            // whole byte array.
            for (int b = in.read(); b >= 0; b = in.read()) {
                data.write(b);
            }
            in.close();
            Vehicle.sprites.load(data.toByteArray(), 0);
        } catch (IOException e) {
            // the sheet stays empty: drawFrame draws nothing
        }
        // The paddle must exist before newGame, because serve sets its fields.
        player = new Vehicle();
        newGame();
    }

    void start() {
        Display.getDisplay(cMIDlet.instance).setCurrent(this);
        // Only the first call makes a thread, so calling start again keeps a single game loop.
        if (gameThread == null) {
            gameThread = new Thread(this);
            gameThread.start();
        }
    }

    static void pauseGame() {
        if (screenState == 5) {
            screenState = 6; // paused
            // Dropping held keys keeps a direction or FIRE that was down at pause time from acting
            // once play resumes.
            heldKeys = 0;
        }
    }

    static void exitApp() {
        // run checks this field on every pass, so the loop ends after its current sleep, and a
        // later start can make a new thread.
        gameThread = null;
    }

    public void run() {
        while (gameThread == Thread.currentThread()) {
            if (screenState == 5) {
                tick();
            }
            // Repaints in every state so that the paused and game-over text still shows.
            this.repaint();
            try {
                Thread.sleep(50); // 20 frames a second
            } catch (InterruptedException e) {
            }
        }
    }

    static void newGame() {
        score = 0;
        lives = 3;
        level = 0;
        startLevel();
        // Set after startLevel, since serve does not touch screenState.
        screenState = 5;
    }

    static void startLevel() {
        // Only the level counter rises here; score and lives carry over from the previous level.
        ++level;
        System.arraycopy(layout, 0, bricks, 0, 66);
        serve();
    }

    static void serve() {
        // Every slot is cleared and only ball 0 comes back, held on the paddle (heldBall 0) with
        // no speed until FIRE.
        for (int i = 0; i < 6; ++i) {
            ballActive[i] = false;
        }
        // A capsule still falling when a ball is lost or a level starts is discarded.
        capsule = null;
        ballActive[0] = true;
        ballDx[0] = 0;
        ballDy[0] = 0;
        ballSavedDy[0] = 512; // 2 px a tick
        player.heldBall = 0;
        player.flags = 0;
        player.lengthIndex = 2;
        player.setFlags(512);
        player.setFlags(1024);
    }

    static void tick() {
        // Paddle input is handled first, so the ball-paddle test below sees this tick's paddle
        // position.
        if ((heldKeys & 1 << LEFT) != 0) {
            player.accelerate(false);
        }
        if ((heldKeys & 1 << RIGHT) != 0) {
            player.accelerate(true);
        }
        player.update();
        // While FIRE is held this runs on every tick: a held ball is let go, otherwise player.fire
        // is called.
        if ((heldKeys & 1 << FIRE) != 0) {
            if (player.heldBall >= 0) {
                player.flags &= ~1024; // stop blinking
                player.release();
            } else {
                player.fire();
            }
        }

        if (capsule != null) {
            capsule.y += 256; // 1 px a tick
            // Rectangle overlap between the paddle's edges and the capsule, whose x and y are its
            // top-left corner and whose pixel size is shifted into 1/256 px.
            if (capsule.x < player.getRight() && capsule.x + (capsule.getWidth() << 8) > player.getLeft() && capsule.y < player.getBottom() && capsule.y + (capsule.getHeight() << 8) > player.getTop()) {
                playSound(6, 2);
                givePower(capsule.animIndex / 2);
                capsule = null;
            } else if (capsule.y > 32768) {
                capsule = null; // below the field
            }
        }

        for (int i = 0; i < 6; ++i) {
            // A held ball is skipped: its place follows the paddle, and its ballDx holds an offset
            // from player.x, not a speed.
            if (ballActive[i] && i != player.heldBall) {
                ballX[i] += ballDx[i];
                ballY[i] += ballDy[i];
                // 2304 and 30464 are 9 px and 119 px, the inner edges of the side walls that paint
                // draws; abs is used so that a ball already heading away is not turned back in.
                if (ballX[i] - ballSize[i] < 2304) {
                    ballDx[i] = Math.abs(ballDx[i]);
                }
                if (ballX[i] + ballSize[i] > 30464) {
                    ballDx[i] = -Math.abs(ballDx[i]);
                }
                if (ballY[i] - ballSize[i] < 3078) {
                    ballDy[i] = Math.abs(ballDy[i]);
                }
                // Example: a centre at 44 px x and 41 px y gives column (11264 - 2304) / 2560 = 3
                // and row (10496 - 3078) / 1280 = 5. Cells outside the grid read 0 through cellAt.
                int column = (ballX[i] - 2304) / 2560;
                int row = (ballY[i] - 3078) / 1280;
                byte cell = cellAt(column, row);
                if (cell > 0) {
                    hitBrick(column, row, cell != 4, i, true);
                }
                // Only a downward ball whose centre lies inside the paddle rectangle counts, so a
                // ball already bouncing up is not hit twice.
                if (ballDy[i] > 0 && ballX[i] >= player.getLeft() && ballX[i] <= player.getRight() && ballY[i] >= player.getTop() && ballY[i] <= player.getBottom()) {
                    // A catch needs flag 2 and an empty paddle; a second ball landing while one is
                    // held bounces as usual.
                    if ((player.flags & 2) != 0 && player.heldBall < 0) {
                        // caught: Vehicle.update keeps it on the paddle until FIRE
                        player.heldBall = i;
                        ballSavedDy[i] = ballDy[i];
                        ballDy[i] = 0;
                        ballDx[i] = ballX[i] - player.x;
                    } else {
                        // The new dx is the offset from player.x times twice the vertical speed
                        // over the paddle width, plus a quarter of the paddle's speed. With a 20
                        // px paddle (5120) and dy 512, a ball at the right end (offset 2560) gets
                        // 2560 * 2 * 512 / 5120 = 512, and one at player.x gets 0.
                        moveBall(i, (ballX[i] - player.x) * 2 * ballDy[i] / player.width, player.speed >> 2, true);
                    }
                    playSound(3, 1);
                }
                if (ballY[i] > 32768) {
                    ballActive[i] = false; // below the field
                }
            }
        }

        // Returns while any ball is still active, a held one included, so a life is lost only when
        // the last ball is gone.
        for (int i = 0; i < 6; ++i) {
            if (ballActive[i]) {
                return;
            }
        }
        playSound(4, 2);
        // From a new game the third lost ball brings lives to 0; no serve follows, and play waits
        // in state 7.
        if (--lives > 0) {
            serve();
        } else {
            screenState = 7; // game over
        }
    }

    /**
     * Kinds 0 to 3 set paddle flags or lengthen the paddle; any other kind fills every free ball
     * slot.
     */
    static void givePower(int kind) {
        if (kind == 0) {
            player.setFlags(2); // catch
        } else if (kind == 1) {
            player.setFlags(8); // laser
        } else if (kind == 2) {
            player.setFlags(16); // magnet
        } else if (kind == 3) {
            if (player.lengthIndex < paddleLengths.length - 1) {
                ++player.lengthIndex;
            }
            player.setFlags(0); // the longer paddle's width and frame
        } else {
            // extra balls: the free slots start from the first active ball, fanned out upward
            int first = 0;
            // Finds the lowest active slot; the new balls start from its position.
            while (!ballActive[first]) {
                ++first;
            }
            for (int i = 0; i < 6; ++i) {
                if (!ballActive[i]) {
                    ballActive[i] = true;
                    ballX[i] = ballX[first];
                    ballY[i] = ballY[first];
                    // (i * 2 - 5) * 128 gives horizontal speeds from -640 for slot 0 to 640 for
                    // slot 5 in steps of 256, each going up at 512; slots already in play keep
                    // their speeds.
                    ballDx[i] = (i * 2 - 5) * 128;
                    ballDy[i] = -512;
                }
            }
        }
    }

    /**
     * Replaces the horizontal speed with dx plus push; when up is set, the vertical speed keeps
     * its size and points upward.
     */
    static void moveBall(int ball, int dx, int push, boolean up) {
        ballDx[ball] = dx + push;
        if (up) {
            ballDy[ball] = -Math.abs(ballDy[ball]);
        }
    }

    /**
     * Returns 0 outside the 11 x 6 grid, so callers can pass a ball's column and row without a
     * range check.
     */
    static byte cellAt(int column, int row) {
        if (column < 0 || column >= 11 || row < 0 || row >= 6) {
            return 0;
        }
        return bricks[row * 11 + column];
    }

    /**
     * With bounce false only the brick is handled, which lets a caller break a brick without
     * changing a ball's speed.
     */
    static void hitBrick(int column, int row, boolean breaks, int ball, boolean bounce) {
        if (bounce) {
            ballDy[ball] = -ballDy[ball];
        }
        if (!breaks) {
            playSound(2, 1);
            return;
        }
        bricks[row * 11 + column] = 0;
        score += 10;
        playSound(1, 1);
        if (capsule == null && random.nextInt(4) == 0) { // about one brick in four drops a capsule
            capsule = new SpriteAnimator(Vehicle.sprites);
            capsule.setAnimation(random.nextInt(5));
            // The capsule starts 1 px in from the brick's left edge, at the brick's top.
            capsule.setPosition(2304 + column * 2560 + 256, 3078 + row * 1280);
        }
        // Gold bricks never break, so they are left out of this check; the next level starts once
        // no cell from 1 to 3 remains.
        for (int i = 0; i < 66; ++i) {
            if (bricks[i] > 0 && bricks[i] != 4) {
                return;
            }
        }
        startLevel();
    }

    /**
     * Plays count tones at pitch 60 + 2 * sound; a MediaException is ignored, so a device without
     * tones still plays the game silently.
     */
    static void playSound(int sound, int count) {
        try {
            for (int i = 0; i < count; ++i) {
                Manager.playTone(60 + sound * 2, 60, 80); // note 60 is middle C, 60 ms
            }
        } catch (MediaException e) {
        }
    }

    /**
     * Returns the floor of the square root of n by the bit-by-bit method, two bits of n at a time.
     * For n = 10, bit 4 fits first, leaving n 6 and root 4; then bit 1 fits against 5, leaving n 1
     * and root 3, which is returned. A negative n gives 0.
     */
    static int isqrt(int n) {
        int root = 0;
        for (int bit = 1 << 30; bit > 0; bit >>= 2) {
            if (n >= root + bit) {
                n -= root + bit;
                root = (root >> 1) + bit;
            } else {
                root >>= 1;
            }
        }
        return root;
    }

    protected void keyPressed(int keyCode) {
        int action = this.getGameAction(keyCode);
        // While paused, any key resumes play; that press is not stored as held.
        if (screenState == 6) {
            screenState = 5;
        } else if (screenState == 7) {
            // After game over only FIRE starts a new game; other keys are ignored.
            if (action == FIRE) {
                newGame();
            }
        } else if (action == LEFT || action == RIGHT || action == FIRE) {
            heldKeys |= 1 << action;
        }
    }

    protected void keyReleased(int keyCode) {
        // Clearing a bit that was never set changes nothing, so releasing other keys has no
        // effect.
        heldKeys &= ~(1 << this.getGameAction(keyCode));
    }

    protected void paint(Graphics g) {
        // The sprite drawing uses this static Graphics, so it is set before the capsule and paddle
        // are drawn.
        SpriteSheet.g = g;
        g.setColor(0);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());
        // Example: on a 176 x 208 screen the field's origin moves to (24, 40); everything after
        // this is drawn in field pixels.
        g.translate((this.getWidth() - 128) / 2, (this.getHeight() - 128) / 2); // the field is 128 x 128 px, centred
        g.setColor(0x808080);
        // The top bar and the two 9 px side walls, whose inner edges are where balls bounce at 9
        // px and 119 px.
        g.fillRect(0, 11, 128, 1);
        g.fillRect(0, 12, 9, 116);
        g.fillRect(119, 12, 9, 116);
        for (int i = 0; i < 66; ++i) {
            if (bricks[i] > 0) {
                g.setColor(brickColors[bricks[i]]);
                // Each cell is 10 x 5 px but is drawn 9 x 4, so a one-pixel gap shows between
                // bricks.
                g.fillRect(9 + i % 11 * 10, 12 + i / 11 * 5, 9, 4);
            }
        }
        g.setColor(0xffffff);
        for (int i = 0; i < 6; ++i) {
            if (ballActive[i]) {
                // The shift binds after the subtraction, so this is (centre - radius) >> 8;
                // ballSize >> 7 is the diameter in pixels, 4 px for 512.
                g.fillArc(ballX[i] - ballSize[i] >> 8, ballY[i] - ballSize[i] >> 8, ballSize[i] >> 7, ballSize[i] >> 7, 0, 360);
            }
        }
        // A local copy, so that tick on the game thread setting capsule to null between the check
        // and the draw cannot break this draw.
        SpriteAnimator falling = capsule;
        if (falling != null) {
            falling.drawAt(0, 0, 0, true);
        }
        player.render(g, false);
        g.setColor(0xffffff);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.drawString("SCORE " + score, 9, 0, Graphics.TOP | Graphics.LEFT);
        g.drawString("LIVES " + lives, 119, 0, Graphics.TOP | Graphics.RIGHT);
        if (screenState == 6) {
            g.drawString("PAUSED", 64, 60, Graphics.TOP | Graphics.HCENTER);
        } else if (screenState == 7) {
            g.drawString("GAME OVER", 64, 60, Graphics.TOP | Graphics.HCENTER);
        }
    }
}
