/*
 * Creates the game canvas once in the constructor and forwards the platform's start, pause and
 * destroy calls to it, reporting destruction after exit.
 */
import javax.microedition.midlet.MIDlet;

public class cMIDlet extends MIDlet {
    public static cMIDlet instance;
    public static BlockBreakerCanvas game;
    public static long seedValue = 305419896L;

    public cMIDlet() {
        instance = this;
        game = new BlockBreakerCanvas();
    }

    public void startApp() {
        game.start();
    }

    public void pauseApp() {
        BlockBreakerCanvas.pauseGame();
    }

    public void destroyApp(boolean unconditional) {
        BlockBreakerCanvas.exitApp();
        this.notifyDestroyed();
    }
}
