/*
 * Paints a framed text box: the inside is filled, the frame sprite's cells are tiled along each
 * edge, the four corners go on last, and the text is centred in font 1.
 */
import javax.microedition.lcdui.Graphics;

public final class Window
{
    private final int x;
    private final int y;
    private final int width;
    private final int height;
    private final String text;
    
    public Window(final int x, final int y, final int width, final int height, final String text) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.text = text;
    }
    
    // The box is filled inside its border, then edged and cornered with Hud.frameSprite cells.
    public final void paint(final Graphics graphics) {
        final int border = Hud.frameSprite.getFrameWidth(0);
        // right and bottom are where the last border cells start; a 200x40 box with 10-pixel cells
        // gets 18 cells on top and bottom and 2 on each side.
        final int right = this.x + this.width - border;
        final int bottom = this.y + this.height - border;
        graphics.setColor(7043526);
        graphics.fillRect(this.x + border, this.y + border, this.width - 2 * border, this.height - 2 * border);
        for (int edgeX = this.x + border; edgeX < right; edgeX += border) {
            Hud.frameSprite.drawFrame(graphics, 1, edgeX, this.y, true, 20);
            Hud.frameSprite.drawFrame(graphics, 6, edgeX, bottom, true, 20);
        }
        for (int edgeY = this.y + border; edgeY < bottom; edgeY += border) {
            Hud.frameSprite.drawFrame(graphics, 3, this.x, edgeY, true, 20);
            Hud.frameSprite.drawFrame(graphics, 4, right, edgeY, true, 20);
        }
        // Corners come after the edges, so they cover any edge cell that runs past the last full
        // step.
        Hud.frameSprite.drawFrame(graphics, 0, this.x, this.y, true, 20);
        Hud.frameSprite.drawFrame(graphics, 2, right, this.y, true, 20);
        Hud.frameSprite.drawFrame(graphics, 5, this.x, bottom, true, 20);
        Hud.frameSprite.drawFrame(graphics, 7, right, bottom, true, 20);
        // Anchor 3 is HCENTER plus VCENTER, centring the text both ways on the box's middle.
        GameScreen.drawAligned(graphics, this.text, 1, this.x + this.width / 2, this.y + this.height / 2, 3, 16777215);
    }
}
