import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * A bitmap font as /touchpad/fnt stores it, each font in turn: an unsigned byte height, an
 * unsigned short glyph count, then per glyph its char, an unsigned byte width (the spacing
 * after it included) and one unsigned short per row whose bit n is column n.
 */
public final class BitmapFont
{
    /**
     * Each load replaces every font loaded before; forIndex takes an index below the count of the
     * latest load.
     */
    private static BitmapFont[] loaded;
    public int height;
    private final int[] widths;
    private final char[][] rows;
    
    private BitmapFont() {
        // Glyph tables cover chars 0 to 255 only, so the file must hold no glyph char above 255 or
        // storing it throws.
        this.widths = new int[256];
        this.rows = new char[256][];
    }
    
    public static final void load(final InputStream inputStream, final int count) throws IOException {
        final DataInputStream dataInputStream = new DataInputStream(inputStream);
        BitmapFont.loaded = new BitmapFont[count];
        for (int i = 0; i < count; ++i) {
            final BitmapFont font = new BitmapFont();
            font.height = dataInputStream.readUnsignedByte();
            for (int glyphs = dataInputStream.readUnsignedShort(); glyphs > 0; --glyphs) {
                final char c = dataInputStream.readChar();
                font.widths[c] = dataInputStream.readUnsignedByte();
                // A glyph stored twice keeps its last rows and width.
                font.rows[c] = new char[font.height];
                for (int row = 0; row < font.height; ++row) {
                    font.rows[c][row] = dataInputStream.readChar();
                }
            }
            BitmapFont.loaded[i] = font;
        }
        // Closing the wrapper also closes the stream passed in.
        dataInputStream.close();
    }
    
    public static final BitmapFont forIndex(final int index) {
        return BitmapFont.loaded[index];
    }
    
    // Characters the font lacks are drawn as '?'.
    private int glyph(final char c) {
        if (c < 256 && this.rows[c] != null) {
            return c;
        }
        // The font must hold a '?' glyph, or drawing an unknown char reads null rows and throws.
        return '?';
    }
    
    public final int charsWidth(final char[] chars, final int offset, final int length) {
        int width = 0;
        for (int i = offset; i < offset + length; ++i) {
            width += this.widths[this.glyph(chars[i])];
        }
        return width;
    }
    
    public final int stringWidth(final String s) {
        return this.charsWidth(s.toCharArray(), 0, s.length());
    }
    
    /**
     * Draws, in the current colour, the part of the text box that starts at srcX, srcY and is
     * width x height, with that part's top-left at dstX, dstY.
     */
    public final void drawClipped(final Graphics graphics, final char[] chars, final int offset, final int length, final int srcX, final int srcY, final int width, final int height, final int dstX, final int dstY) {
        if (width <= 0 || height <= 0) {
            return;
        }
        int penX = 0;
        // Glyphs left of srcX still move the pen; drawing stops once the pen passes the box's
        // right edge.
        for (int i = offset; i < offset + length && penX < srcX + width; ++i) {
            final int c = this.glyph(chars[i]);
            // Rows at or past the font height stay blank.
            for (int row = srcY; row < srcY + height && row < this.height; ++row) {
                final char bits = this.rows[c][row];
                for (int column = 0; column < this.widths[c]; ++column) {
                    final int x = penX + column;
                    // Bit 0 is the leftmost column: bits 0b101 with width 3 light columns 0 and 2.
                    if ((bits >> column & 0x1) != 0x0 && x >= srcX && x < srcX + width) {
                        // Each lit pixel is one 1x1 fill, moved by the source origin to the
                        // destination.
                        graphics.fillRect(dstX + x - srcX, dstY + row - srcY, 1, 1);
                    }
                }
            }
            penX += this.widths[c];
        }
    }
}
