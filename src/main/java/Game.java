/*
 * Builds a room of 12x10 tiles, places the four furniture sprites and the partner on it, moves a
 * camera toward whichever of them is selected, and paints floor, objects, player and a selection
 * outline. The constructor reads the player and partner from SimsApp.instance, so they must exist
 * before it runs. Keys (selectNext) and taps (selectAt) both end in select, which sets only the
 * camera's target; update then moves the camera 8 pixels a frame toward it. screenBox turns tile
 * positions into camera-relative screen boxes and is shared by hit-testing and painting, so a tap
 * lands on the cell that is drawn there.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game
{
    public static Game current;
    public int cameraX;
    public int cameraY;
    public int targetCameraX;
    public int targetCameraY;
    public Sprite selectedObject;
    public boolean selectionActive;
    // The fridge, the bed, the television, the bookshelf, then the partner.
    private final Sprite[] objects;
    /**
     * Tile column and row of each object in objects order; for example the bed at tile 9,4 sits at
     * world pixel 216,96.
     */
    private static final int[][] objectTiles = {
        { 1, 4 }, { 9, 4 }, { 5, 5 }, { 10, 7 }, { 3, 7 }
    };
    // String indices of each object's actions: Eat and Cook, Sleep, Watch TV, Read, Talk.
    private static final int[][] objectActions = {
        { 10, 11 }, { 12 }, { 13 }, { 14 }, { 15 }
    };
    
    public Game() {
        final Image image = Gfx.loadImage("world/objects", true);
        this.objects = new Sprite[5];
        // The furniture sheet has cells 24 wide, and object i shows cell i.
        for (int i = 0; i < 4; ++i) {
            this.objects[i] = new Sprite(image, 24);
            this.objects[i].frame = i;
        }
        // The partner comes from SimsApp and joins the furniture in selection, hit-testing and
        // painting.
        this.objects[4] = SimsApp.instance.partner;
        for (int i = 0; i < 5; ++i) {
            this.objects[i].tileX = Game.objectTiles[i][0];
            this.objects[i].tileY = Game.objectTiles[i][1];
        }
        // The player is not in objects, so it can never be selected and getActions gives null for
        // it.
        SimsApp.instance.player.tileX = 6;
        SimsApp.instance.player.tileY = 8;
    }
    
    public final int[] getActions(final Sprite object) {
        for (int i = 0; i < 5; ++i) {
            // Matched by identity, so only the very sprites in objects have actions.
            if (this.objects[i] == object) {
                return Game.objectActions[i];
            }
        }
        return null;
    }
    
    // Steps the selection through the objects, round from the last to the first and back.
    public final void selectNext(final int step) {
        // With nothing selected the loop leaves this start value: step 1 gives (-1+1+5)%5 = 0, the
        // first object, and step -1 gives (0-1+5)%5 = 4, the last.
        int index = (step > 0) ? -1 : 0;
        for (int i = 0; i < 5; ++i) {
            if (this.objects[i] == this.selectedObject) {
                index = i;
            }
        }
        // Adding 5 keeps the sum non-negative before the modulo, e.g. index 0 with step -1 gives
        // 4.
        this.select(this.objects[(index + step + 5) % 5]);
    }
    
    public final void selectAt(final int x, final int y) {
        // Every object under the point is selected in turn, so where boxes overlap the last in
        // array order wins; a tap on no object leaves the selection as it was.
        for (int i = 0; i < 5; ++i) {
            final int[] box = this.screenBox(this.objects[i]);
            if (x >= box[0] && x < box[0] + box[2] && y >= box[1] && y < box[1] + box[3]) {
                this.select(this.objects[i]);
            }
        }
    }
    
    // The camera's target centres the object in the 240x200 view, kept inside the 288x240 room.
    private void select(final Sprite object) {
        this.selectedObject = object;
        this.selectionActive = true;
        final int[] position = Gfx.tileToScreen(object.tileX, object.tileY);
        // For the bookshelf at tile 10,7 the world pixel is 240,168: x gives 240+12-120 = 132,
        // clamped to 48, and y gives 168+12-100 = 80, clamped to 40.
        this.targetCameraX = Math.max(0, Math.min(48, position[0] + 12 - 120));
        this.targetCameraY = Math.max(0, Math.min(40, position[1] + 12 - 100));
    }
    
    public final void update() {
        this.cameraX = Game.step(this.cameraX, this.targetCameraX);
        this.cameraY = Game.step(this.cameraY, this.targetCameraY);
    }
    
    /**
     * Moves at most 8 pixels a frame and lands exactly on the target, never past it; going from 0
     * to 48 takes 6 frames.
     */
    private static int step(final int from, final int to) {
        if (from < to) {
            return Math.min(from + 8, to);
        }
        return Math.max(from - 8, to);
    }
    
    /**
     * Jumps the camera straight to its target, so the glide is skipped.
     */
    public final void onHide() {
        this.cameraX = this.targetCameraX;
        this.cameraY = this.targetCameraY;
    }
    
    // x, y, width and height of the sprite's cell on screen.
    private int[] screenBox(final Sprite sprite) {
        final int[] position = Gfx.tileToScreen(sprite.tileX, sprite.tileY);
        final int[] offset = sprite.getDrawOffset();
        // The camera is subtracted here, so the same box serves for tap tests and for drawing.
        return new int[] { position[0] + offset[0] - this.cameraX, position[1] + offset[1] - this.cameraY, sprite.getFrameWidth(sprite.frame), sprite.getFrameHeight() };
    }
    
    // A room of 12x10 tiles as a two-colour checkerboard.
    public final void paintWorld(final Graphics graphics) {
        for (int tileY = 0; tileY < 10; ++tileY) {
            for (int tileX = 0; tileX < 12; ++tileX) {
                // Tile parity picks one of the two colours, alternating along rows and columns.
                graphics.setColor(((tileX + tileY) % 2 == 0) ? 13150820 : 11045448);
                graphics.fillRect(tileX * 24 - this.cameraX, tileY * 24 - this.cameraY, 24, 24);
            }
        }
    }
    
    public final void paintObjects(final Graphics graphics) {
        for (int i = 0; i < 5; ++i) {
            final int[] box = this.screenBox(this.objects[i]);
            this.objects[i].draw(graphics, box[0], box[1]);
        }
        // The player is drawn after the objects, so it appears over them.
        final int[] box = this.screenBox(SimsApp.instance.player);
        SimsApp.instance.player.draw(graphics, box[0], box[1]);
        if (this.selectionActive && this.selectedObject != null) {
            final int[] selected = this.screenBox(this.selectedObject);
            graphics.setColor(5890657);
            // drawRect covers width+1 pixels, so starting one pixel out with width+1 leaves a
            // one-pixel margin round the cell on every side.
            graphics.drawRect(selected[0] - 1, selected[1] - 1, selected[2] + 1, selected[3] + 1);
        }
    }
}
