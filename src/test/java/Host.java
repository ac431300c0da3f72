/*
 * Test helpers sharing one GameScreen: start launches and waits for the language menu, key and tap
 * send a press and release with pauses so the game loop sees both, waitFor polls the state, and
 * paint with pixel renders the screen off-screen for colour checks.
 */
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/** Starts the game once in MicroEmulator's headless runner and drives it as a player would. */
final class Host
{
    static GameScreen screen;

    static synchronized void start() {
        if (screen == null) {
            Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "240", "320", "SimsApp" });
            // State 19 is the language menu, which startApp opens first.
            waitFor(19);
            sleep(500);
            screen = GameScreen.instance;
        }
    }

    static void sleep(final long millis) {
        try {
            Thread.sleep(millis);
        }
        catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    // Holds the key for a few frames, then lets go.
    static void key(final int keyCode) {
        screen.keyPressed(keyCode);
        // 150 ms spans about three frames of the 50 ms game loop.
        sleep(150);
        screen.keyReleased(keyCode);
        sleep(150);
    }

    static void tap(final int x, final int y) {
        GameScreen.lastPointerTime = 0;
        screen.pointerPressed(x, y);
        sleep(150);
        screen.pointerReleased(x, y);
        sleep(150);
    }

    static void waitFor(final int state) {
        // Polls up to 100 times at 50 ms, about five seconds, before failing with the state
        // actually reached.
        for (int i = 0; i < 100 && (SimsApp.instance == null || SimsApp.instance.state != state); ++i) {
            sleep(50);
        }
        if (SimsApp.instance.state != state) {
            throw new AssertionError("state " + SimsApp.instance.state + " instead of " + state);
        }
    }

    static Image paint() {
        final Image image = Image.createImage(240, 320);
        screen.paint(image.getGraphics());
        return image;
    }

    static int pixel(final Image image, final int x, final int y) {
        final int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Drops the alpha byte, leaving 0xRRGGBB.
        return rgb[0] & 0xFFFFFF;
    }
}
