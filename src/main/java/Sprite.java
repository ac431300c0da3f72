import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite
{
    private final Image image;
    private final int frameWidth;
    public int frame;
    public int tileX;
    public int tileY;
    
    // The image is a row of equal cells, each frameWidth wide and as high as the image.
    public Sprite(final Image image, final int frameWidth) {
        this.image = image;
        this.frameWidth = frameWidth;
    }
    
    /**
     * Every cell has the same width, whatever the frame.
     */
    public final int getFrameWidth(final int frame) {
        return this.frameWidth;
    }
    
    public final int getFrameHeight() {
        return this.image.getHeight();
    }
    
    public final void drawFrame(final Graphics graphics, final int frame, final int x, final int y, final boolean visible, final int anchor) {
        // Cell n starts at x n * frameWidth; transform 0 draws it as stored.
        graphics.drawRegion(this.image, frame * this.frameWidth, 0, this.frameWidth, this.image.getHeight(), 0, x, y, anchor);
    }
    
    public final void draw(final Graphics graphics, final int x, final int y) {
        this.drawFrame(graphics, this.frame, x, y, true, 20);
    }
    
    // From a tile's top-left to the cell's top-left, so that the cell stands centred on the
    // tile's bottom edge.
    public final int[] getDrawOffset() {
        // A cell 20 wide and 40 high gives 2, -16: it overhangs the tile upward.
        return new int[] { (24 - this.frameWidth) / 2, 24 - this.image.getHeight() };
    }
}
