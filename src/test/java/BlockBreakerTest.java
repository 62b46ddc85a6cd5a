/*
 * Tests the game through the real MIDlet running headless in MicroEmulator, stepping it by calling
 * tick directly instead of waiting for the game thread. Each test starts from the shared static
 * state that newGameWithoutThread resets, with the thread stopped and the paddle centred. Tests
 * use press and release to go through the canvas's own key handlers, flyBall to put ball 0 in
 * flight, catchCapsule to grant a power and paint to render into an offscreen image. The few tests
 * that let the thread run wait on it with bounded sleeps and stop it again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class BlockBreakerTest {
    static BlockBreakerCanvas game;

    // the real MIDlet, started once by MicroEmulator without a window
    static void startMIDlet() throws Exception {
        // The emulator is started only for the first test that runs; later calls reuse the MIDlet
        // it made.
        if (cMIDlet.instance == null) {
            org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "cMIDlet"});
        }
        // Waits up to 100 x 50 ms = 5 s for the MIDlet to put a screen on the display.
        for (int i = 0; i < 100 && Display.getDisplay(cMIDlet.instance).getCurrent() == null; ++i) {
            Thread.sleep(50);
        }
        game = cMIDlet.game;
    }

    // the game thread is stopped so that each test steps the game itself
    @Before
    public void newGameWithoutThread() throws Exception {
        startMIDlet();
        // Stopping the thread first keeps it from running tick while the test changes the static
        // fields; heldKeys is cleared because static state carries from one test to the next.
        stopThread();
        BlockBreakerCanvas.heldKeys = 0;
        BlockBreakerCanvas.newGame();
        BlockBreakerCanvas.player.x = 64 << 8; // the paddle in the middle
    }

    static void stopThread() throws Exception {
        Thread thread = BlockBreakerCanvas.gameThread;
        // exitApp nulls gameThread, so the loop ends after its current 50 ms sleep; the join waits
        // at most 2 s.
        BlockBreakerCanvas.exitApp();
        if (thread != null) {
            thread.join(2000);
            assertFalse(thread.isAlive());
        }
    }

    static void ticks(int count) {
        for (int i = 0; i < count; ++i) {
            BlockBreakerCanvas.tick();
        }
    }

    static void press(int action) {
        // Maps the action to a key code and back through keyPressed, so the canvas's own
        // getGameAction mapping is exercised as well.
        game.keyPressed(game.getKeyCode(action));
    }

    static void release(int action) {
        game.keyReleased(game.getKeyCode(action));
    }

    static void launch() {
        // FIRE is down for exactly one tick, so a held ball is released once.
        press(Canvas.FIRE);
        ticks(1);
        release(Canvas.FIRE);
    }

    // puts ball 0 in flight at a pixel position, as after a launch
    static void flyBall(int x, int y, int dx, int dy) {
        // Clearing heldBall lets tick move ball 0; clearing flag 1024 matches what a launch does.
        BlockBreakerCanvas.player.heldBall = -1;
        BlockBreakerCanvas.player.flags &= ~1024;
        BlockBreakerCanvas.ballX[0] = x << 8;
        BlockBreakerCanvas.ballY[0] = y << 8;
        BlockBreakerCanvas.ballDx[0] = dx;
        BlockBreakerCanvas.ballDy[0] = dy;
    }

    // a capsule of that kind just above the paddle, caught on the next tick
    static void catchCapsule(int kind) {
        SpriteAnimator capsule = new SpriteAnimator(Vehicle.sprites);
        capsule.setAnimation(kind);
        // x - 1024 puts the capsule's left edge 4 px left of player.x; after the tick's 1 px fall
        // it overlaps the paddle, so it is caught and set to null.
        capsule.setPosition(BlockBreakerCanvas.player.x - 1024, 114 << 8);
        BlockBreakerCanvas.capsule = capsule;
        ticks(1);
        assertNull(BlockBreakerCanvas.capsule);
    }

    static Image paint() {
        // A mutable image the size of the canvas, so paint's centring is the same as on the
        // screen.
        Image image = Image.createImage(game.getWidth(), game.getHeight());
        game.paint(image.getGraphics());
        return image;
    }

    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The mask drops the alpha byte so that colours compare as 0xRRGGBB.
        return rgb[0] & 0xffffff;
    }

    @Test
    public void startShowsTheGameAndRunsOneThread() throws Exception {
        // The second startApp must keep the thread made by the first; holding RIGHT then has to
        // move the paddle on that running thread within 40 x 50 ms.
        cMIDlet.instance.startApp();
        Thread thread = BlockBreakerCanvas.gameThread;
        assertSame(game, Display.getDisplay(cMIDlet.instance).getCurrent());
        cMIDlet.instance.startApp();
        assertSame(thread, BlockBreakerCanvas.gameThread);
        int x = BlockBreakerCanvas.player.x;
        press(Canvas.RIGHT);
        for (int i = 0; i < 40 && BlockBreakerCanvas.player.x == x; ++i) {
            Thread.sleep(50);
        }
        assertTrue(BlockBreakerCanvas.player.x > x);
        stopThread();
    }

    @Test
    public void arrowsMoveThePaddleWithinTheWalls() {
        Vehicle player = BlockBreakerCanvas.player;
        press(Canvas.RIGHT);
        ticks(60);
        // After 60 held ticks the paddle stops at the right wall, its right edge at 30464 - 256
        // (118 px), one pixel inside the wall.
        assertEquals(30464 - 256, player.getRight());
        release(Canvas.RIGHT);
        ticks(1);
        assertEquals(0, player.speed);
        press(Canvas.LEFT);
        ticks(60);
        assertEquals(2304 + 256, player.getLeft());
        assertEquals(player.x, BlockBreakerCanvas.ballX[0]); // the served ball rides along
    }

    @Test
    public void paddleIsDrawnWholeAtItsPlace() {
        // Clearing the flags stops the blink, so the paddle is drawn on this frame.
        BlockBreakerCanvas.player.flags = 0; // not blinking
        Image image = paint();
        int left = (game.getWidth() - 128) / 2 + (BlockBreakerCanvas.player.getLeft() >> 8);
        int top = (game.getHeight() - 128) / 2 + 118; // 2 px below the paddle's y
        assertTrue(pixel(image, left, top) != 0);
        // The first and last paddle columns are lit and the columns just outside them are black,
        // so exactly the 20 px of paddleLengths[2] is drawn.
        assertTrue(pixel(image, left + BlockBreakerCanvas.paddleLengths[2] - 1, top) != 0);
        assertEquals(0, pixel(image, left - 1, top));
        assertEquals(0, pixel(image, left + BlockBreakerCanvas.paddleLengths[2], top));
    }

    @Test
    public void fireLaunchesTheServedBallUpward() {
        Vehicle player = BlockBreakerCanvas.player;
        assertEquals(0, player.heldBall);
        assertTrue((player.flags & 1024) != 0);
        launch();
        assertEquals(-1, player.heldBall);
        assertEquals(0, player.flags & 1024);
        assertEquals(-512, BlockBreakerCanvas.ballDy[0]);
        int y = BlockBreakerCanvas.ballY[0];
        ticks(1);
        // One tick moves the launched ball up 512, which is 2 px.
        assertEquals(y - 512, BlockBreakerCanvas.ballY[0]);
    }

    @Test
    public void ballBreaksBricksAndScores() {
        // x 44 px (11264) gives column (11264 - 2304) / 2560 = 3; y 43 px moves to 41 px (10496)
        // in the tick, giving row (10496 - 3078) / 1280 = 5.
        flyBall(9 + 3 * 10 + 5, 12 + 6 * 5 + 1, 0, -512); // under column 3 of row 5
        ticks(1);
        assertEquals(0, BlockBreakerCanvas.cellAt(3, 5));
        assertEquals(10, BlockBreakerCanvas.score);
        assertEquals(512, BlockBreakerCanvas.ballDy[0]);
    }

    @Test
    public void goldBrickStaysAndTurnsTheBall() {
        // x 64 px (16384) gives column 5; y 33 px moves to 31 px (7936), giving row (7936 - 3078)
        // / 1280 = 3, a gold cell in the layout. The score stays 0, yet the ball still turns.
        flyBall(9 + 5 * 10 + 5, 12 + 4 * 5 + 1, 0, -512); // under the gold brick in column 5 of row 3
        ticks(1);
        assertEquals(4, BlockBreakerCanvas.cellAt(5, 3));
        assertEquals(0, BlockBreakerCanvas.score);
        assertEquals(512, BlockBreakerCanvas.ballDy[0]);
    }

    @Test
    public void ballBouncesOffWallsAndPaddle() {
        // At 11 px moving left the ball reaches 10 px, and 2560 - 512 = 2048 is below 2304, so dx
        // turns positive; at 117 px moving right it reaches 118 px, and 30208 + 512 = 30720 is
        // past 30464.
        flyBall(11, 80, -512, -512);
        ticks(1);
        assertEquals(512, BlockBreakerCanvas.ballDx[0]);
        flyBall(117, 80, 512, 512);
        ticks(1);
        assertEquals(-512, BlockBreakerCanvas.ballDx[0]);
        flyBall(60, 14, 0, -512);
        // At 60 px the ball is in column 5 of row 0; that brick is removed so that only the top
        // bound turns the ball, because a brick hit there would flip dy back.
        BlockBreakerCanvas.bricks[5] = 0; // column 5 of row 0
        ticks(1);
        assertEquals(512, BlockBreakerCanvas.ballDy[0]);
        // off the paddle's right end the ball heads up and to the right
        Vehicle player = BlockBreakerCanvas.player;
        // With the paddle at 64 px and 20 px long, its right end is at 74 px; the ball at 73 px is
        // 2304 from player.x, so dx = 2304 * 2 * 512 / 5120 = 460 while the paddle is still.
        flyBall((player.x + player.width / 2 >> 8) - 1, 115, 0, 512);
        ticks(1);
        assertEquals(-512, BlockBreakerCanvas.ballDy[0]);
        assertTrue(BlockBreakerCanvas.ballDx[0] > 256);
    }

    @Test
    public void lostBallsCostLivesUntilGameOverThenFireStartsAgain() {
        for (int life = 2; life >= 0; --life) {
            // y 127 px plus the 2 px move is 129 px, past the 128 px bottom, so the only active
            // ball is lost in one tick.
            flyBall(20, 127, 0, 512);
            ticks(1);
            assertEquals(life, BlockBreakerCanvas.lives);
            assertEquals(life > 0 ? 0 : -1, BlockBreakerCanvas.player.heldBall); // a serve while lives remain
        }
        assertEquals(7, BlockBreakerCanvas.screenState);
        // During game over, a key other than FIRE must leave the state at 7.
        press(Canvas.LEFT);
        assertEquals(7, BlockBreakerCanvas.screenState);
        press(Canvas.FIRE);
        assertEquals(5, BlockBreakerCanvas.screenState);
        assertEquals(3, BlockBreakerCanvas.lives);
        assertEquals(0, BlockBreakerCanvas.score);
        assertEquals(1, BlockBreakerCanvas.level);
    }

    @Test
    public void clearingTheBricksStartsTheNextLevel() {
        for (int i = 0; i < 66; ++i) {
            // Leaves only the gold bricks and column 3 of row 5, so the next break clears the
            // level.
            if (BlockBreakerCanvas.bricks[i] != 4 && i != 5 * 11 + 3) {
                BlockBreakerCanvas.bricks[i] = 0;
            }
        }
        flyBall(9 + 3 * 10 + 5, 12 + 6 * 5 + 1, 0, -512);
        ticks(1);
        assertEquals(2, BlockBreakerCanvas.level);
        // A new level restores the layout, serves a ball onto the paddle and keeps the lives.
        assertEquals(3, BlockBreakerCanvas.cellAt(0, 0));
        assertEquals(0, BlockBreakerCanvas.player.heldBall);
        assertEquals(3, BlockBreakerCanvas.lives);
    }

    @Test
    public void pauseStopsPlayUntilAKey() throws Exception {
        launch();
        press(Canvas.RIGHT);
        // pauseApp is expected to pause the game and drop the held RIGHT; startApp then makes a
        // new thread, since the setup stopped the old one.
        cMIDlet.instance.pauseApp();
        assertEquals(6, BlockBreakerCanvas.screenState);
        assertEquals(0, BlockBreakerCanvas.heldKeys);
        cMIDlet.instance.startApp();
        int y = BlockBreakerCanvas.ballY[0];
        Thread.sleep(300);
        // While paused, the thread repaints without ticking, so the ball stays still for 300 ms.
        assertEquals(y, BlockBreakerCanvas.ballY[0]);
        // Any key resumes play; UP is not a key the game stores as held.
        press(Canvas.UP);
        for (int i = 0; i < 40 && BlockBreakerCanvas.ballY[0] == y; ++i) {
            Thread.sleep(50);
        }
        assertEquals(5, BlockBreakerCanvas.screenState);
        assertTrue(BlockBreakerCanvas.ballY[0] < y);
        stopThread();
    }

    @Test
    public void brokenBricksDropCapsulesThatFallToThePaddle() {
        // Breaks bricks without bouncing until the seeded random drops a capsule, skipping gold
        // cells, which cannot break.
        for (int i = 0; i < 66 && BlockBreakerCanvas.capsule == null; ++i) {
            if (BlockBreakerCanvas.bricks[i] != 4) {
                BlockBreakerCanvas.hitBrick(i % 11, i / 11, true, 0, false);
            }
        }
        SpriteAnimator capsule = BlockBreakerCanvas.capsule;
        int y = capsule.y;
        ticks(1);
        assertEquals(y + 256, capsule.y);
        capsule.setAnimation(3); // the longer paddle
        // Puts the paddle under the capsule; 120 ticks of 1 px leave time for it to reach the
        // paddle.
        BlockBreakerCanvas.player.x = capsule.x + 1024;
        ticks(120);
        assertNull(BlockBreakerCanvas.capsule);
        assertEquals(3, BlockBreakerCanvas.player.lengthIndex);
        // one that the paddle misses is gone below the field, and a serve takes a falling one away
        BlockBreakerCanvas.capsule = capsule;
        // 32 px right of the paddle at 100 px, it passes 128 px within 30 ticks of 1 px and is
        // dropped.
        capsule.setPosition(BlockBreakerCanvas.player.x + 8192, 100 << 8);
        ticks(30);
        assertNull(BlockBreakerCanvas.capsule);
        BlockBreakerCanvas.capsule = capsule;
        // At 50 px it is still falling when the ball lost in the next tick forces a serve, which
        // clears it.
        capsule.setPosition(BlockBreakerCanvas.player.x + 8192, 50 << 8);
        flyBall(20, 127, 0, 512);
        ticks(1);
        assertNull(BlockBreakerCanvas.capsule);
    }

    @Test
    public void catchHoldsTheFallingBallUntilFire() {
        launch();
        catchCapsule(0);
        Vehicle player = BlockBreakerCanvas.player;
        // 3 px right of player.x; the tick moves it 1 px further right, so it is held 4 px from
        // the centre and keeps that offset while the paddle moves.
        flyBall((player.x >> 8) + 3, 115, 256, 512);
        ticks(1);
        assertEquals(0, player.heldBall);
        // The downward speed at the moment of the catch is kept for the launch.
        assertEquals(512, BlockBreakerCanvas.ballSavedDy[0]);
        press(Canvas.RIGHT);
        ticks(10);
        release(Canvas.RIGHT);
        assertEquals(player.x + 1024, BlockBreakerCanvas.ballX[0]); // rides along, 4 px right of the centre
        assertEquals(player.y - 768, BlockBreakerCanvas.ballY[0]);
        launch();
        assertEquals(-1, player.heldBall);
        assertEquals(-512, BlockBreakerCanvas.ballDy[0]);
    }

    @Test
    public void laserShotsBreakBricksStopAtGoldAndThePaddleRecoils() {
        // Parked with no speed, so it is neither lost nor in the shots' path.
        flyBall(20, 90, 0, 0); // a ball out of the way
        catchCapsule(1);
        // Column 5 then holds a brick in row 5, an empty row 4 and the gold brick in row 3.
        BlockBreakerCanvas.bricks[4 * 11 + 5] = 0; // column 5: a brick in row 5, then the gold one in row 3
        Vehicle.lastBeepTime = 0;
        launch();
        // The test expects firing to set slideTimer to -3, and four painted frames to bring it
        // back to 0 with the paddle at y 29696 (116 px).
        assertEquals(-3, BlockBreakerCanvas.player.slideTimer);
        ticks(25);
        assertEquals(10, BlockBreakerCanvas.score);
        assertEquals(0, BlockBreakerCanvas.cellAt(5, 5));
        Vehicle.lastBeepTime = 0;
        launch();
        ticks(25);
        // The second shot passes the emptied cells and stops at gold, so the score is unchanged
        // and row 2 above the gold brick is still there.
        assertEquals(10, BlockBreakerCanvas.score);
        assertEquals(4, BlockBreakerCanvas.cellAt(5, 3));
        assertEquals(1, BlockBreakerCanvas.cellAt(5, 2));
        for (int frame = 0; frame < 4; ++frame) {
            paint();
        }
        assertEquals(0, BlockBreakerCanvas.player.slideTimer);
        assertEquals(29696, BlockBreakerCanvas.player.y);
    }

    @Test
    public void magnetTurnsTheBallsTowardThePaddle() {
        // The ball heads up and to the right; after the magnet capsule and a fire, one tick is
        // expected to have it heading down toward the paddle.
        flyBall(20, 60, 512, -512);
        catchCapsule(2);
        launch();
        ticks(1);
        assertTrue(BlockBreakerCanvas.ballDx[0] > 0);
        assertTrue(BlockBreakerCanvas.ballDy[0] > 0);
    }

    @Test
    public void longerPaddleGrowsUpToTheLongest() {
        catchCapsule(3);
        // lengthIndex goes from 2 to 3, which is 26 px; two more capsules reach index 4 and stay
        // at 32 px, the last entry.
        assertEquals(26 << 8, BlockBreakerCanvas.player.width);
        catchCapsule(3);
        catchCapsule(3);
        assertEquals(32 << 8, BlockBreakerCanvas.player.width);
        assertEquals(4, BlockBreakerCanvas.player.frame);
    }

    @Test
    public void extraBallsFanOutFromTheFirstBall() {
        launch();
        catchCapsule(4);
        for (int i = 1; i < 6; ++i) {
            assertTrue(BlockBreakerCanvas.ballActive[i]);
            // The new balls copy ball 0's position before the same tick's ball loop moves each one
            // by its own speed, so position minus speed matches for every slot.
            assertEquals(BlockBreakerCanvas.ballX[0] - BlockBreakerCanvas.ballDx[0], BlockBreakerCanvas.ballX[i] - BlockBreakerCanvas.ballDx[i]);
            assertEquals(BlockBreakerCanvas.ballY[0] - BlockBreakerCanvas.ballDy[0], BlockBreakerCanvas.ballY[i] - BlockBreakerCanvas.ballDy[i]);
            assertTrue(BlockBreakerCanvas.ballDy[i] < 0);
            assertTrue(BlockBreakerCanvas.ballDx[i] != BlockBreakerCanvas.ballDx[i - 1]);
        }
    }
}
