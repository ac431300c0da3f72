/*
 * Small drawing helpers: loading a PNG resource from a bare path, reading the clip rectangle as
 * one array, turning tile coordinates into world pixels and drawing text with font 0.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Gfx
{
    public static final Image loadImage(final String path, final boolean required) {
        try {
            // A path such as "hud/frame" becomes "/hud/frame.png"; on an IOException the trace is
            // printed and the caller gets null.
            return Image.createImage("/" + path + ".png");
        }
        catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
    
    public static final int[] getClip(final Graphics graphics) {
        return new int[] { graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight() };
    }
    
    // Tiles are squares of 24 pixels; gives the world pixel of the tile's top-left corner.
    public static final int[] tileToScreen(final int tileX, final int tileY) {
        return new int[] { tileX * 24, tileY * 24 };
    }
    
    public static final void drawString(final Graphics graphics, final String s, final int x, final int y, final int color, final int anchor) {
        // Passes the colour last and always uses font 0.
        GameScreen.drawAligned(graphics, s, 0, x, y, anchor, color);
    }
}
