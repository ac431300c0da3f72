import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Hud
{
    public static Sprite frameSprite;
    public static Image buttonsImage;
    public static Menu menu;
    
    public static final void load() {
        Hud.frameSprite = new Sprite(Gfx.loadImage("hud/frame", true), 10);
        Hud.buttonsImage = Gfx.loadImage("hud/buttons", true);
    }
    
    /**
     * Draws the menu's items one a row, top to bottom, and makes each row a touch region so that a
     * tap chooses it; with no menu nothing is drawn and the touch regions stay as they are.
     */
    public static final void paint(final Graphics graphics) {
        if (Hud.menu == null) {
            return;
        }
        // Items go to fixed rows in this order, so a menu may hold at most four items.
        final int[] rows = { GameScreen.row1Y, GameScreen.row0Y, GameScreen.row2Y, GameScreen.row3Y };
        final int height = GameScreen.getFontHeight(1);
        final TouchRegion[] regions = new TouchRegion[Hud.menu.items.length];
        for (int i = 0; i < regions.length; ++i) {
            // Anchor 17 is HCENTER and TOP at x 120, the screen's middle.
            GameScreen.drawAligned(graphics, Hud.menu.items[i], 1, 120, rows[i], 17, (i == Hud.menu.selectedIndex) ? 5890657 : 16777215);
            // A full-width box 17 pixels taller than the text, centred on the text's middle.
            regions[i] = TouchRegion.create(0, rows[i] + height / 2, 240, height + 17, 2);
        }
        // Replaced on every paint, so region index always equals item index.
        SimsApp.touchRegions = regions;
    }
}
