/*
 * Checks GameScreen's lower rules on a separate instance: the per-frame key status and its
 * history, the 500 ms gap between taps, loading string tables, and how text is anchored, clipped
 * and outlined. The text tests draw on a white image from blank() and measure the black pixels
 * with inked(), comparing that box with the anchor point, the font's width and height, and the
 * clip.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, on a GameScreen of its own so that the running loop does not touch it. */
public class RulesTest
{
    private static GameScreen screen;

    @BeforeClass
    public static void start() {
        Host.start();
        screen = new GameScreen();
    }

    @Test
    public void keyStatusFollowsTheThreeFrameHistory() {
        // Both key tests call updateKeyState(true) before any press, and the statuses they expect
        // count from there.
        screen.updateKeyState(true);
        screen.keyPressed(-6);
        // Code -6 maps to bit 256; its status goes 1 on the press frame, 2 then 8 on the next
        // updates, and 4 after release.
        assertEquals(1, screen.getKeyStatus(256));
        screen.updateKeyState(false);
        assertEquals(2, screen.getKeyStatus(256));
        assertTrue(screen.isKeyHeld(256));
        screen.updateKeyState(false);
        assertEquals(8, screen.getKeyStatus(256));
        screen.keyReleased(-6);
        screen.updateKeyState(false);
        assertEquals(4, screen.getKeyStatus(256));
        // Pressed and released within one frame is seen in that frame only.
        screen.keyPressed(48);
        screen.keyReleased(48);
        // A press and a release before an update still show the key for one frame.
        assertEquals(2, screen.getKeyStatus(2048));
        screen.updateKeyState(false);
        assertEquals(1, screen.getKeyStatus(2048));
        // BACK, -7, is game action 1024, and an unknown code gives 0.
        assertEquals(1024, screen.getGameAction(-7));
        assertEquals(0, screen.getGameAction(0));
    }

    @Test
    public void tapsCloserThan500MillisecondsAreDropped() {
        screen.updateKeyState(true);
        // Zero puts the first tap far enough from the last one to count.
        GameScreen.lastPointerTime = 0;
        screen.pointerPressed(10, 10);
        screen.pointerReleased(10, 10);
        screen.pointerPressed(200, 250);
        // The second press comes within 500 ms and is dropped, so the mask and pointerX still hold
        // the first tap.
        assertEquals(32768, GameScreen.pendingKeyMask);
        assertEquals(10, screen.pointerX);
        screen.updateKeyState(false);
        assertEquals(1, screen.getKeyStatus(32768 | 1024));
    }

    @Test
    public void stringTablesLoadInBothFormsAndMissingIndicesGiveNa() {
        screen.loadStrings("de");
        // German lacks index 16, which reads as n/a.
        assertEquals("Zur\u00fcck", screen.getString(8));
        assertEquals("n/a", screen.getString(16));
        screen.loadStrings("es");
        assertEquals("Atr\u00e1s", screen.getString(8));
        assertEquals("Hablar", screen.getString(15));
        assertEquals("n/a", screen.getString(16));
        assertEquals("n/a", screen.getString(-1));
    }

    private static int[] inked(final Image image) {
        // 999 and -1 stay put when no pixel is black, as the last clip check relies on.
        int left = 999, right = -1, top = 999, bottom = -1;
        for (int y = 0; y < image.getHeight(); ++y) {
            for (int x = 0; x < image.getWidth(); ++x) {
                if (Host.pixel(image, x, y) == 0) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        return new int[] { left, right, top, bottom };
    }

    private static Image blank() {
        final Image image = Image.createImage(100, 40);
        final Graphics graphics = image.getGraphics();
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, 100, 40);
        graphics.setColor(0);
        // drawText uses the current font, here font 1.
        GameScreen.setCurrentFont(GameScreen.getFont(1));
        return image;
    }

    @Test
    public void textIsAnchoredAndClipped() {
        final int width = GameScreen.measureText(1, "HHH");
        final int height = GameScreen.getFontHeight(1);
        Image image = blank();
        // Anchor 8 | 0x20 is RIGHT | BOTTOM, so the ink ends left of x 60 and above y 30.
        GameScreen.drawText(image.getGraphics(), "HHH", 60, 30, 8 | 0x20);
        int[] ink = inked(image);
        assertTrue(ink[1] < 60 && ink[0] >= 60 - width && ink[3] < 30 && ink[2] >= 30 - height);
        image = blank();
        // 1 | 2 centres the text on (50, 20).
        GameScreen.drawText(image.getGraphics(), "HHH", 50, 20, 1 | 2);
        ink = inked(image);
        assertTrue(ink[0] >= 50 - width / 2 && ink[1] <= 50 + width / 2 && ink[2] >= 20 - height / 2);
        image = blank();
        Graphics graphics = image.getGraphics();
        graphics.setClip(0, 0, 53, 27);
        GameScreen.drawText(graphics, "HHH", 50, 20, 20);
        ink = inked(image);
        // With a 53 by 27 clip, the right edge lands between 50 and 52 and the bottom on row 26,
        // the last row inside the clip.
        assertTrue(ink[1] >= 50 && ink[1] < 53 && ink[3] == 26);
        image = blank();
        graphics = image.getGraphics();
        graphics.setClip(0, 0, 40, 40);
        GameScreen.drawText(graphics, "HHH", 60, 10, 20);
        // Text starting at x 60 lies wholly outside a 40-wide clip and draws nothing.
        assertEquals(-1, inked(image)[1]);
    }

    @Test
    public void outlineIsDrawnUnlessTheTextIsBlack() {
        Image image = blank();
        GameScreen.drawText(image.getGraphics(), "H", 10, 10, 20);
        final int[] plain = inked(image);
        image = blank();
        // With the text in white, its black outline widens the ink by one pixel left, right and
        // top.
        GameScreen.drawAligned(image.getGraphics(), "H", 1, 10, 10, 20, 16777215);
        final int[] outline = inked(image);
        assertTrue(outline[0] == plain[0] - 1 && outline[1] == plain[1] + 1 && outline[2] == plain[2] - 1);
        image = blank();
        // Black text gets no outline and matches plain drawText pixel for pixel.
        GameScreen.drawAligned(image.getGraphics(), "H", 1, 10, 10, 20, 0);
        assertArrayEquals(plain, inked(image));
    }
}
