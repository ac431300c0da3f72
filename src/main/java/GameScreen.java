/*
 * Draws every game frame into an off-screen buffer and turns key and touch input into one bitmask
 * shared with the rest of the game. paint picks its drawing by SimsApp.instance.state: world, HUD,
 * cut scenes, menus and windows. It then copies the finished buffer to the screen. keyPressed,
 * keyReleased and the pointer handlers set bits in a three-slot key history, and updateKeyState
 * shifts that history once per frame so getKeyStatus can compare the last two frames. The class
 * also loads fonts and localized strings, draws outlined bitmap text, and slides the needs and
 * skills panels over the softkey bar.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas
{
    /**
     * Lazy per-slot cache of the two fonts; loadFonts allocates it, and getFont fills each slot on
     * first use.
     */
    public static BitmapFont[] fonts;
    public static BitmapFont currentFont;
    /**
     * Created on the first paint at getWidth by getHeight (240 by 260), then reused for every
     * frame.
     */
    private Image backBuffer = null;
    /**
     * While false, paint skips all game drawing and only clears the screen and blits the old
     * buffer contents.
     */
    public boolean paintEnabled;
    private String[] strings;
    /**
     * Key bit history: slot 2 is the live mask that input events change, slot 1 the mask from the
     * last frame and slot 0 the one before it; updateKeyState shifts them down.
     */
    public int[] keyState;
    /**
     * Bits pressed or released since the last updateKeyState, so a key that goes down and up
     * within one frame is still seen.
     */
    private int keysPressed;
    private int keysReleased;
    public int pointerX;
    public int pointerY;
    /**
     * Direction of the panel slide: when true, updatePanelOffset raises the needs panel into view
     * and lowers the skills panel; when false, the reverse.
     */
    private boolean panelOrderSwapped;
    private Image needsBgImage;
    private Image skillsBgImage;
    private Image softkeyImage;
    private Image needsBarsImage;
    private Image beadImage;
    private Image gaugeImage;
    private Image phoneImage;
    /**
     * How far the needs panel has risen, kept between 0 and the needs background height; the
     * skills panel is lowered by the same amount.
     */
    private int needsPanelOffset;
    /**
     * When set, a tap in the bottom-right corner outside state 9 is reported as a plain pointer
     * event instead of BACK.
     */
    public static boolean pointerLocked;
    /**
     * Left x and bottom y of each of the six need bars, relative to the left edge and top of the
     * needs background.
     */
    private static final int[][] needsBarPositions = {
        { 22, 28 }, { 52, 28 }, { 78, 28 },
        { 106, 28 }, { 137, 28 }, { 166, 28 }
    };
    /**
     * Left x and bottom y of each of the five skill beads, relative to the skills background,
     * indexed by skill number minus 6.
     */
    private static final int[][] skillBeadPositions = {
        { 25, 28 }, { 58, 28 }, { 95, 28 },
        { 130, 28 }, { 164, 28 }
    };
    /**
     * Text row positions computed in the constructor from the height of font 1; they stay 0 if
     * font loading fails.
     */
    public static int row1Y;
    public static int row0Y;
    public static int row2Y;
    public static int row3Y;
    public static int leftMargin;
    public static int bottomY;
    public static int row1LabelY;
    public static int row0LabelY;
    public static int row2LabelY;
    public static int row3LabelY;
    public static int menuX;
    public static int menuRight;
    public static int menuRightButtonX;
    /**
     * Bit pressed by the last touch, so pointerReleased knows which bit to clear; only one touch
     * bit is tracked at a time.
     */
    public static int pendingKeyMask;
    /**
     * Time of the last accepted tap in milliseconds, used by pointerPressed to drop taps that come
     * less than 500 ms later.
     */
    public static long lastPointerTime;
    public static String languageCode;
    public static GameScreen instance;
    /**
     * Scratch clip rectangle shared by every drawChars call, holding the visible part of the text.
     */
    private static int clipX;
    private static int clipY;
    private static int clipW;
    private static int clipH;
    
    public GameScreen() {
        // Passing false to GameCanvas leaves key events unsuppressed, so keyPressed and
        // keyReleased keep receiving them.
        super(false);
        this.panelOrderSwapped = false;
        this.needsPanelOffset = 0;
        this.setFullScreenMode(true);
        this.keyState = new int[3];
        try {
            loadFonts();
            // For a font height of 12: row0Y = 168, row1Y = 168 - 17 - 12 = 139, row2Y = 197,
            // row3Y = 226, and each label row sits 15 pixels above its row.
            GameScreen.row0Y = 180 - getFontHeight(1);
            GameScreen.row1Y = GameScreen.row0Y - 17 - getFontHeight(1);
            GameScreen.row2Y = GameScreen.row0Y + 17 + getFontHeight(1);
            GameScreen.row3Y = GameScreen.row2Y + 17 + getFontHeight(1);
            GameScreen.leftMargin = 16;
            GameScreen.bottomY = 136;
            GameScreen.row1LabelY = GameScreen.row1Y - 15;
            GameScreen.row0LabelY = GameScreen.row0Y - 15;
            GameScreen.row2LabelY = GameScreen.row2Y - 15;
            GameScreen.row3LabelY = GameScreen.row3Y - 15;
        }
        catch (Exception e) {
            // On failure the stack trace is printed and construction goes on with the rows left at
            // their defaults.
            e.printStackTrace();
        }
    }
    
    public static final void setCurrentFont(final BitmapFont currentFont) {
        GameScreen.currentFont = currentFont;
    }
    
    /**
     * Draws a whole string with currentFont, which must already be set, for example by
     * drawOutlinedText.
     */
    public static final void drawText(final Graphics graphics, final String s, int x, int y, final int anchor) {
        drawChars(graphics, s.toCharArray(), 0, s.length(), x, y, anchor);
    }
    
    /**
     * Turns the MIDP anchor into a top-left position, clips the text box to the current clip and
     * lets the font draw only the visible part.
     */
    public static final void drawChars(final Graphics graphics, final char[] array, final int offset, final int length, int x, int y, final int anchor) {
        final int width = GameScreen.currentFont.charsWidth(array, offset, length);
        final int height = GameScreen.currentFont.height;
        // RIGHT (8) moves the text left by its full width and HCENTER (1) by half; RIGHT wins if
        // both are set.
        if (0x0 != (anchor & 0x8)) {
            x -= width;
        }
        else if (0x0 != (anchor & 0x1)) {
            x -= width / 2;
        }
        // BOTTOM (32) or BASELINE (64) both lift the text by its full height, since the font has
        // no separate baseline here; VCENTER (2) lifts it by half.
        if (0x0 != (anchor & 0x60)) {
            y -= height;
        }
        else if (0x0 != (anchor & 0x2)) {
            y -= height / 2;
        }
        // Intersects the text box with the clip. Example: clip from 0 to 240, x = -10, width 50
        // gives clipX = 0 and clipW = min(240, 40) - 0 = 40.
        GameScreen.clipX = Math.max(graphics.getClipX(), x);
        GameScreen.clipY = Math.max(graphics.getClipY(), y);
        GameScreen.clipW = Math.min(graphics.getClipX() + graphics.getClipWidth(), x + width) - GameScreen.clipX;
        GameScreen.clipH = Math.min(graphics.getClipY() + graphics.getClipHeight(), y + height) - GameScreen.clipY;
        // The source offset clipX - x (10 in the example) skips the glyph pixels that fall left of
        // or above the clip.
        GameScreen.currentFont.drawClipped(graphics, array, offset, length, GameScreen.clipX - x, GameScreen.clipY - y, GameScreen.clipW, GameScreen.clipH, GameScreen.clipX, GameScreen.clipY);
    }
    
    /**
     * Loads two fonts from one resource and then allocates a new empty cache, so fonts are rebuilt
     * by getFont afterwards; it must run before any getFont call.
     */
    public final void loadFonts() throws IOException {
        BitmapFont.load(this.getClass().getResourceAsStream("/touchpad/fnt"), 2);
        GameScreen.fonts = new BitmapFont[2];
    }
    
    /**
     * Returns the cached font for index 0 or 1, creating it through BitmapFont.forIndex on first
     * use, or null for any other index.
     */
    public static final BitmapFont getFont(final int index) {
        // Masking to the low 16 bits drops the 0x10000 no-outline flag, so a flagged index from
        // drawOutlinedText still finds its slot.
        final int slot = index & 0xFFFF;
        if (slot >= 0 && slot < 2) {
            if (GameScreen.fonts[slot] == null) {
                GameScreen.fonts[slot] = BitmapFont.forIndex(slot);
            }
            return GameScreen.fonts[slot];
        }
        return null;
    }
    
    public static final int getFontHeight(final int index) {
        final BitmapFont font = getFont(index);
        if (font != null) {
            return font.height;
        }
        return 0;
    }
    
    public static final int measureText(final int index, final String s) {
        final BitmapFont font = getFont(index);
        if (font != null) {
            return font.stringWidth(s);
        }
        return 0;
    }
    
    public static final void drawAligned(final Graphics graphics, final String s, final int fontIndex, final int x, final int y, final int anchor, final int color) {
        drawOutlinedText(graphics, s, fontIndex, x, y, anchor, color, 0);
    }
    
    /**
     * Draws s with font fontIndex at the anchored position, first stamping it in outlineColor one
     * pixel left, right, up and down, then drawing it in color on top.
     */
    public static final void drawOutlinedText(final Graphics graphics, final String s, int fontIndex, int x, int y, final int anchor, final int color, final int outlineColor) {
        // flag 0x10000 suppresses the outline
        if (color == 0) {
            fontIndex |= 0x10000;
        }
        // The flag has to be removed before the lookup; getFont masks it too, but index is used as
        // the clean slot number.
        final int index = fontIndex & ~0x10000;
        final BitmapFont font = getFont(index);
        if (font == null) {
            return;
        }
        final int width = font.stringWidth(s);
        final int height = font.height;
        if ((anchor & 0x1) != 0x0) {
            x -= width / 2;
        }
        if ((anchor & 0x8) != 0x0) {
            x -= width;
        }
        if ((anchor & 0x2) != 0x0) {
            y -= height / 2;
        }
        // Only BOTTOM (0x20) is handled vertically here; a BASELINE anchor has no effect, unlike
        // in drawChars.
        if ((anchor & 0x20) != 0x0) {
            y -= height;
        }
        setCurrentFont(font);
        // The position is already top-left, so each drawText call uses anchor 20 (TOP|LEFT) to
        // avoid shifting the text twice.
        if ((fontIndex & 0x10000) == 0x0) {
            graphics.setColor(outlineColor);
            drawText(graphics, s, x - 1, y, 20);
            drawText(graphics, s, x + 1, y, 20);
            drawText(graphics, s, x, y - 1, 20);
            drawText(graphics, s, x, y + 1, 20);
        }
        graphics.setColor(color);
        drawText(graphics, s, x, y, 20);
    }
    
    /**
     * Loads the panel, gauge and phone images that paintPanels needs, and starts the panels with
     * the needs panel fully raised.
     */
    public final void loadPanels() {
        this.needsBgImage = Gfx.loadImage("panels/NeedsPanel_BG", true);
        this.skillsBgImage = Gfx.loadImage("panels/SkillsPanel_BG", true);
        this.softkeyImage = Gfx.loadImage("panels/softkey_panel", true);
        this.needsBarsImage = Gfx.loadImage("panels/Needs_bars_ALL", true);
        this.beadImage = Gfx.loadImage("panels/Skills_Bead_all", true);
        this.gaugeImage = Gfx.loadImage("panels/Skill_Gauge_strip", true);
        this.phoneImage = Gfx.loadImage("in_game_menus/phone", true);
        // swapped = true with the offset at full height means updatePanelOffset keeps the needs
        // panel at its clamp, fully raised.
        this.panelOrderSwapped = true;
        this.needsPanelOffset = this.needsBgImage.getHeight();
    }
    
    /**
     * Called once per frame after input is read: shifts the key history one slot and resets the
     * per-frame pressed and released masks.
     */
    public final void updateKeyState(final boolean clear) {
        for (int i = 0; i < 2; ++i) {
            this.keyState[i] = this.keyState[i + 1];
        }
        // With clear false, keys still physically down stay in slot 2, so they show as held in the
        // next frames.
        if (clear) {
            this.keyState[2] = 0;
        }
        // Both masks are reset, so the same-frame press and release case in getKeyStatus lasts for
        // one frame only.
        this.keysPressed = 0;
        this.keysReleased = 0;
    }
    
    /**
     * Classifies mask against the last two frames: 2 = just pressed (or pressed and released
     * within a frame), 8 = down in both, 4 = just released, 1 = up in both.
     */
    public final int getKeyStatus(final int mask) {
        // A key tapped between two updates leaves both its pressed and released bits set even
        // though slot 2 no longer holds it, and is still reported as a fresh press.
        if ((this.keysPressed & this.keysReleased & mask) != 0x0) {
            return 2;
        }
        final boolean inLastFrame = (this.keyState[1] & mask) != 0x0;
        final boolean inOldestFrame = (this.keyState[0] & mask) != 0x0;
        // Example: slot 0 has the bit and slot 1 does not, so the key was down two frames ago and
        // is up now, giving 4.
        if (inOldestFrame) {
            if (inLastFrame) {
                return 8;
            }
            return 4;
        }
        else {
            if (inLastFrame) {
                return 2;
            }
            return 1;
        }
    }
    
    /**
     * Maps a raw key code to one action bit; numeric keys and the listed negative codes are tried
     * first, so they win over the platform's game-action mapping.
     */
    public final int getGameAction(final int keyCode) {
        int action = 0;
        // The bits line up with the touch masks used by pointerPressed: 1024 is the BACK bit, 256
        // the FIRE bit, 2048 the KEY_NUM0 bit.
        switch (keyCode) {
            case -7: {
                action = 1024;
                break;
            }
            case -6:
            case Canvas.KEY_NUM5: {
                action = 256;
                break;
            }
            case -4:
            case Canvas.KEY_NUM6: {
                action = 8;
                break;
            }
            case -3:
            case Canvas.KEY_NUM4: {
                action = 4;
                break;
            }
            case -2:
            case Canvas.KEY_NUM8: {
                action = 2;
                break;
            }
            case -1:
            case Canvas.KEY_NUM2: {
                action = 1;
                break;
            }
            case Canvas.KEY_NUM3: {
                action = 32;
                break;
            }
            case Canvas.KEY_POUND: {
                action = 4096;
                break;
            }
            case Canvas.KEY_STAR: {
                action = 8192;
                break;
            }
            case Canvas.KEY_NUM0: {
                action = 2048;
                break;
            }
            case Canvas.KEY_NUM1: {
                action = 16;
                break;
            }
            case Canvas.KEY_NUM7: {
                action = 64;
                break;
            }
            case Canvas.KEY_NUM9: {
                action = 128;
                break;
            }
        }
        // Only codes left unmapped by the switch above are passed to the platform, so a code
        // missing from both tables gives 0 and does not change any key state.
        if (action == 0) {
            switch (super.getGameAction(keyCode)) {
                // Maps Canvas game actions to the same bits as the keypad codes, for example DOWN
                // to 2 and RIGHT to 8, so both input paths yield one mask.
                case Canvas.UP: {
                    action = 1;
                    break;
                }
                case Canvas.LEFT: {
                    action = 4;
                    break;
                }
                case Canvas.DOWN: {
                    action = 2;
                    break;
                }
                case Canvas.RIGHT: {
                    action = 8;
                    break;
                }
                case Canvas.GAME_A: {
                    action = 16;
                    break;
                }
                case Canvas.GAME_B: {
                    action = 32;
                    break;
                }
                case Canvas.GAME_C: {
                    action = 64;
                    break;
                }
                case Canvas.GAME_D: {
                    action = 128;
                    break;
                }
                case Canvas.FIRE: {
                    action = 256;
                    break;
                }
                default: {
                    action = 0;
                    break;
                }
            }
        }
        return action;
    }
    
    /**
     * True only when getKeyStatus reports 2, that is, the first frame of a press and not later
     * frames while the key stays down.
     */
    public final boolean isKeyHeld(final int mask) {
        return this.getKeyStatus(mask) == 2;
    }
    
    /**
     * Fills the string table for a language from either a binary resource (a short count followed
     * by modified-UTF-8 strings) or a little-endian UTF-16 text file of exactly 352 lines.
     */
    public final void loadStrings(final String language) {
        GameScreen.languageCode = language;
        DataInputStream textStream = null;
        try {
            // Strings.usesTextFile chooses the format; each branch builds its resource name from
            // the language code set just above.
            if (!Strings.usesTextFile(language)) {
                final DataInputStream binaryStream = new DataInputStream(this.getClass().getResourceAsStream("/" + GameScreen.languageCode + "_s"));
                // The count read from the stream sets the table size, so getString's bounds follow
                // the resource contents.
                this.strings = new String[binaryStream.readShort()];
                for (int i = 0; i < this.strings.length; ++i) {
                    this.strings[i] = binaryStream.readUTF();
                }
                binaryStream.close();
            }
            else {
                textStream = new DataInputStream(this.getClass().getResourceAsStream("/" + GameScreen.languageCode + ".txt"));
                // Two bytes are skipped before the first character is read.
                textStream.skipBytes(2);
                // The text format has no count, so the table always has 352 entries; a file with
                // fewer lines ends in an exception that the empty catch swallows, leaving later
                // entries null.
                this.strings = new String[352];
                for (int j = 0; j < 352; ++j) {
                    final StringBuffer sb = new StringBuffer();
                    char c;
                    // Lines end at '\n' only; any other character, including '\r', is kept in the
                    // string.
                    while ((c = readChar(textStream)) != '\n') {
                        sb.append(c);
                    }
                    this.strings[j] = sb.toString();
                }
            }
        }
        catch (Exception ex) {}
        finally {
            // Only the text stream is closed here; the binary stream is closed in its own branch
            // after the last read.
            try {
                if (textStream != null) {
                    textStream.close();
                }
            }
            catch (IOException ex2) {}
        }
    }
    
    // reads one little-endian UTF-16 character
    public static final char readChar(final DataInputStream dataInputStream) throws IOException {
        final int unsignedShort = dataInputStream.readUnsignedShort();
        // readUnsignedShort is big-endian, so the bytes are swapped. Example: bytes 0x41 0x00 read
        // as 0x4100, which the swap turns into 0x0041, 'A'.
        return (char)(unsignedShort >> 8 | (unsignedShort & 0xFF) << 8);
    }
    
    /**
     * Returns "n/a" for an index out of range or an entry left null by a partly failed load.
     */
    public final String getString(final int index) {
        if (index < 0 || index >= this.strings.length || this.strings[index] == null) {
            return "n/a";
        }
        return this.strings[index];
    }
    
    /**
     * Draws the frame for the current state into the back buffer, then clears the physical screen
     * and copies the buffer over it.
     */
    public final synchronized void paint(final Graphics graphics) {
        // The buffer size comes from the overridden getWidth and getHeight, so it is 240 by 260
        // whatever the real display is.
        if (this.backBuffer == null) {
            this.backBuffer = Image.createImage(this.getWidth(), this.getHeight());
        }
        final Graphics buffer = this.backBuffer.getGraphics();
        try {
            if (this.paintEnabled) {
                // The stored background goes underneath everything except in states 0, 9, 10 and
                // 18, which draw their own full scene or none.
                if (SimsApp.backgroundImage != null && SimsApp.instance.state != 9 && SimsApp.instance.state != 0 && SimsApp.instance.state != 10 && SimsApp.instance.state != 18) {
                    buffer.drawImage(SimsApp.backgroundImage, 0, 0, 20);
                }
                switch (SimsApp.instance.state) {
                    // There is no break after this case, so state 7 also runs Hud.paint below
                    // after drawing the player, its two buttons and the two icons.
                    case 7: {
                        if (SimsApp.instance.player != null) {
                            SimsApp.instance.player.draw(buffer, 108, 40);
                            if (SimsApp.touchRegions != null) {
                                buffer.drawRegion(Hud.buttonsImage, 0, 0, 52, 52, 0, SimsApp.touchRegions[0].x, SimsApp.touchRegions[0].y, 0);
                                buffer.drawRegion(Hud.buttonsImage, 52, 0, 52, 52, 0, SimsApp.touchRegions[1].x, SimsApp.touchRegions[1].y, 0);
                            }
                        }
                        buffer.drawImage(SimsApp.primaryIcons[0], SimsApp.primaryIconPositions[0][0], SimsApp.primaryIconPositions[0][1], 20);
                        buffer.drawImage(SimsApp.secondaryIcons[0], SimsApp.secondaryIconPositions[0][0], SimsApp.secondaryIconPositions[0][1], 20);
                    }
                    case 5:
                    case 6:
                    case 17: {
                        Hud.paint(buffer);
                        break;
                    }
                    // Order matters: world, then the panels from paintPanels, then objects, so
                    // objects overlap the panels; state 10 shows the menu boxes instead of the
                    // HUD.
                    case 9:
                    case 10: {
                        Game.current.paintWorld(buffer);
                        GameScreen.instance.paintPanels(buffer);
                        Game.current.paintObjects(buffer);
                        // State 10 draws the menu boxes instead of the HUD; state 9 draws the HUD.
                        if (SimsApp.instance.state == 10) {
                            this.paintMenus(buffer);
                        }
                        else {
                            Hud.paint(buffer);
                        }
                        // The status text is drawn with anchor 40 (BOTTOM|RIGHT) at (236, 202), so
                        // it ends 4 pixels from the right edge.
                        if ((SimsApp.instance.flags & 0x4) != 0x0 && !SimsApp.overlaysHidden) {
                            Gfx.drawString(buffer, SimsApp.instance.statusText, 236, 202, 16510213, 40);
                        }
                        break;
                    }
                    // States 11 to 13 draw a scene image and then up to six layer and overlay
                    // pairs; null entries are skipped one by one.
                    case 11:
                    case 12:
                    case 13: {
                        if (SimsApp.sceneImage != null) {
                            buffer.drawImage(SimsApp.sceneImage, SimsApp.sceneX, SimsApp.sceneY, 20);
                        }
                        for (int i = 0; i < 6; ++i) {
                            if (SimsApp.sceneLayers[i] != null) {
                                buffer.drawImage(SimsApp.sceneLayers[i], SimsApp.sceneLayerPositions[i][0], SimsApp.sceneLayerPositions[i][1], 20);
                            }
                            if (SimsApp.sceneOverlays[i] != null) {
                                buffer.drawImage(SimsApp.sceneOverlays[i], SimsApp.sceneOverlayPositions[i][0], SimsApp.sceneOverlayPositions[i][1], 20);
                            }
                        }
                        // Only states 12 and 13 add the two characters, at x = 20 and x = 220.
                        if (SimsApp.instance.state == 12 || SimsApp.instance.state == 13) {
                            SimsApp.instance.player.draw(buffer, 20, 100);
                            SimsApp.instance.partner.draw(buffer, 220, 100);
                        }
                        Hud.paint(buffer);
                        break;
                    }
                    case 19: {
                        this.paintMenus(buffer);
                        break;
                    }
                }
                // State 14 loads the logo as its background if none is set and paints only windows
                // 17 and 18.
                if (SimsApp.instance.state == 14) {
                    if (SimsApp.backgroundImage == null) {
                        // This branch runs only when backgroundImage is null, so the saved
                        // previous image is null.
                        SimsApp.previousBackgroundImage = SimsApp.backgroundImage;
                        SimsApp.backgroundImage = Gfx.loadImage("splashscreens/Sims2Logo", true);
                    }
                    if (SimsApp.instance.windows[17] != null) {
                        SimsApp.instance.windows[17].paint(buffer);
                    }
                    if (SimsApp.instance.windows[18] != null) {
                        SimsApp.instance.windows[18].paint(buffer);
                    }
                }
                else {
                    // Windows 16, 12 and 13 go first and are skipped by the loop below, so every
                    // other window is drawn over them.
                    if (!SimsApp.overlaysHidden) {
                        if (SimsApp.instance.windows[16] != null) {
                            SimsApp.instance.windows[16].paint(buffer);
                        }
                        if (SimsApp.instance.windows[12] != null) {
                            SimsApp.instance.windows[12].paint(buffer);
                        }
                        if (SimsApp.instance.windows[13] != null) {
                            SimsApp.instance.windows[13].paint(buffer);
                        }
                    }
                    // All nineteen window slots are checked, but in state 5 with subState 0 none
                    // of the loop's windows is drawn.
                    for (int j = 0; j < 19; ++j) {
                        if (SimsApp.instance.windows[j] != null && j != 13 && j != 16 && j != 12 && (SimsApp.instance.state != 5 || SimsApp.instance.subState != 0)) {
                            SimsApp.instance.windows[j].paint(buffer);
                        }
                    }
                }
            }
        }
        catch (Exception ex) {}
        // Exceptions from game drawing are swallowed above, so a partly drawn buffer is still
        // shown; the black fill covers screen parts outside the 240 by 260 buffer, up to 240 by
        // 320.
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        graphics.drawImage(this.backBuffer, 0, 0, 0);
    }
    
    /**
     * Adds the action bit to both the live mask and the per-frame pressed mask.
     */
    public final void keyPressed(final int keyCode) {
        final int gameAction = this.getGameAction(keyCode);
        this.keysPressed |= gameAction;
        this.keyState[2] |= gameAction;
    }
    
    /**
     * Clears the bit from the live mask but records it as released, so a press and release within
     * one frame is still seen by getKeyStatus.
     */
    public final void keyReleased(final int keyCode) {
        final int gameAction = this.getGameAction(keyCode);
        this.keysReleased |= gameAction;
        this.keyState[2] &= ~gameAction;
    }
    
    /**
     * Fixed logical size; the panel code subtracts 260 from this height, so its extraHeight is
     * always 0 here.
     */
    public final int getHeight() {
        return 260;
    }
    
    public final int getWidth() {
        return 240;
    }
    
    /**
     * Turns a tap into the same bitmask a key would set; in state 9 the bottom strips act as soft
     * keys, elsewhere only the bottom-right corner does.
     */
    public final void pointerPressed(final int x, final int y) {
        // ignore taps that follow the previous one too closely
        if (System.currentTimeMillis() - GameScreen.lastPointerTime < 500L) {
            return;
        }
        GameScreen.lastPointerTime = System.currentTimeMillis();
        this.pointerX = x;
        this.pointerY = y;
        // In state 9, y at or above 238 is the bottom strip, split at x = 120 into a FIRE half on
        // the left and a BACK half on the right.
        if (SimsApp.instance.state == 9) {
            if (this.pointerY >= 238 && this.pointerX >= 120) {
                this.pressVirtualKey(x, y, 1024, "BACK");
                return;
            }
            // FIRE needs an active selection with actions and a camera that has reached its
            // target; if any of these fails, a tap at (50, 250) falls past the next check, since y
            // is not below 238, and becomes a POINTER event.
            if (this.pointerY >= 238 && this.pointerX < 120 && Game.current.selectedObject != null && Game.current.selectionActive && Game.current.targetCameraX == Game.current.cameraX && Game.current.targetCameraY == Game.current.cameraY && Game.current.getActions(Game.current.selectedObject) != null) {
                this.pressVirtualKey(x, y, 256, "FIRE");
                return;
            }
            // Taps in the band from y = 205 to 237 act as the KEY_NUM0 bit; the x > 0 test leaves
            // out only column 0.
            if (this.pointerY >= 205 && this.pointerY < 238 && this.pointerX > 0) {
                this.pressVirtualKey(x, y, 2048, "KEY_NUM0");
                return;
            }
            this.pressVirtualKey(x, y, 32768, "POINTER");
        }
        else {
            // Outside state 9 only the 52-pixel corner from x = 188 and y = 208 can be BACK; every
            // other tap is a POINTER event.
            if (this.pointerY < 208 || this.pointerX < 188) {
                this.pressVirtualKey(x, y, 32768, "POINTER");
                return;
            }
            // In these states, or while pointerLocked is set, the corner is a plain POINTER event
            // as well.
            if ((SimsApp.instance.state == 5 && SimsApp.instance.subState == 0) || SimsApp.instance.state == 7 || GameScreen.pointerLocked) {
                this.pressVirtualKey(x, y, 32768, "POINTER");
                return;
            }
            this.pressVirtualKey(x, y, 1024, "BACK");
        }
    }
    
    /**
     * Releases the bit of the last virtual key press, whatever the release position; the bit is
     * cleared from the live mask and recorded as released.
     */
    public final void pointerReleased(final int x, final int y) {
        this.keysReleased |= GameScreen.pendingKeyMask;
        this.keyState[2] &= ~GameScreen.pendingKeyMask;
    }
    
    /**
     * Only keyMask is used; the position is already stored in pointerX and pointerY by
     * pointerPressed.
     */
    public final void pressVirtualKey(final int x, final int y, final int keyMask, final String keyName) {
        this.keysPressed |= keyMask;
        this.keyState[2] |= keyMask;
        GameScreen.pendingKeyMask = keyMask;
    }
    
    public final void showNotify() {
        SimsApp.instance.resume();
    }
    
    /**
     * Pauses the app on hide unless in state 15, then lets the current game react if one exists.
     */
    public final void hideNotify() {
        if (SimsApp.instance.state != 15) {
            SimsApp.instance.pause(true);
        }
        if (Game.current != null) {
            Game.current.onHide();
        }
    }
    
    /**
     * Reverses the slide direction; the panels then move 2 pixels per painted frame until they
     * reach their clamp.
     */
    public final void togglePanelOrder() {
        this.panelOrderSwapped = !this.panelOrderSwapped;
    }
    
    /**
     * Moves the slide one step and draws the gauge, both panels and the softkey bar; whichever
     * panel is drawn second covers the other, and the softkey bar covers both.
     */
    public final void paintPanels(final Graphics graphics) {
        this.updatePanelOffset();
        // The gauge is drawn before the panels, so a panel can overlap it.
        this.paintSkillGauge(graphics);
        if (this.panelOrderSwapped) {
            this.paintNeedsBars(graphics);
            this.paintSkillBeads(graphics);
        }
        else {
            this.paintSkillBeads(graphics);
            this.paintNeedsBars(graphics);
        }
        this.paintPhoneIcon(graphics);
    }
    
    /**
     * Draws the needs background with its bottom at panelY (anchor 36, BOTTOM|LEFT) and one bar
     * frame per need, picked from a strip of 7-pixel-wide frames.
     */
    private void paintNeedsBars(final Graphics graphics) {
        int extraHeight = GameScreen.instance.getHeight() - 260;
        if (extraHeight < 0) {
            extraHeight = 0;
        }
        // Example with needs height 40 and softkey height 20: at offset 40 the bottom is at 260 -
        // 20 = 240, right on the softkey bar; at offset 0 it is at 280, and the bar covers the
        // panel.
        final int panelY = 260 + this.needsBgImage.getHeight() - this.needsPanelOffset - this.softkeyImage.getHeight() + extraHeight;
        graphics.drawImage(this.needsBgImage, 0, panelY, 36);
        for (int i = 0; i <= 5; ++i) {
            final int need = SimsApp.instance.getNeed(i);
            // Rounds need*10/5120 up and subtracts 1: need 2560 gives 5 - 1 = 4, need 600 gives 2
            // - 1 = 1, and need 1 gives frame 0, which the next check does not draw.
            final int frame = (need * 10 + 5120 - 1) / 5120 - 1;
            if (frame > 0 && frame <= 10) {
                final int[] clip = Gfx.getClip(graphics);
                final int x = GameScreen.needsBarPositions[i][0];
                // Offsets are from the panel's top edge, so each bar's 21-pixel box starts 28 - 21
                // = 7 pixels below that edge.
                final int y = panelY - this.needsBgImage.getHeight() + GameScreen.needsBarPositions[i][1] - 21;
                graphics.setClip(x, y, 7, 21);
                // Shifting the strip left by frame*7 under a 7 by 21 clip shows just that frame;
                // the old clip is restored so later drawing is not cut.
                graphics.drawImage(this.needsBarsImage, x - frame * 7, y, 20);
                graphics.setClip(clip[0], clip[1], clip[2], clip[3]);
            }
        }
    }
    
    /**
     * Draws one 4 by 11 frame of the gauge strip above the player, placed from the player's tile,
     * minus the camera offset, plus the sprite's draw offset.
     */
    private void paintSkillGauge(final Graphics graphics) {
        int extraHeight = GameScreen.instance.getHeight() - 260;
        if (extraHeight < 0) {
            extraHeight = 0;
        }
        final byte level = SimsApp.instance.skillGaugeLevel;
        final Sprite player = SimsApp.instance.player;
        // Converting from tile to world and then subtracting the camera gives screen space, so the
        // gauge follows the player as the camera scrolls.
        final int[] position = Gfx.tileToScreen(player.tileX, player.tileY);
        position[0] -= Game.current.cameraX;
        position[1] -= Game.current.cameraY;
        final int[] drawOffset = player.getDrawOffset();
        final int x = drawOffset[0] + position[0];
        // The gauge sits 75 pixels above the sprite's draw point; levels outside 0 to 9 draw
        // nothing.
        final int y = drawOffset[1] + position[1] - 75 + extraHeight;
        if (level >= 0 && level < 10) {
            final int[] clip = Gfx.getClip(graphics);
            graphics.setClip(x, y, 4, 11);
            graphics.drawImage(this.gaugeImage, x - level * 4, y, 20);
            graphics.setClip(clip[0], clip[1], clip[2], clip[3]);
        }
    }
    
    /**
     * Draws the skills background and a bead for each skill numbered 6 to 10, from a strip of
     * 9-pixel-wide frames.
     */
    private void paintSkillBeads(final Graphics graphics) {
        int extraHeight = GameScreen.instance.getHeight() - 260;
        if (extraHeight < 0) {
            extraHeight = 0;
        }
        // Moves opposite to the needs panel: at offset 0 its bottom is at 260 minus the softkey
        // height, and it sinks as the needs panel rises.
        final int panelY = 260 + this.needsPanelOffset - this.softkeyImage.getHeight() + extraHeight;
        graphics.drawImage(this.skillsBgImage, 0, panelY, 36);
        for (int i = 6; i <= 10; ++i) {
            // Skill level 1 gives frame 0; level 0 gives -1 and draws no bead, and levels above 5
            // are also skipped.
            final int frame = SimsApp.instance.getSkillLevel(i) - 1;
            if (frame >= 0 && frame < 5) {
                final int[] clip = Gfx.getClip(graphics);
                final int x = GameScreen.skillBeadPositions[i - 6][0];
                final int y = panelY - this.skillsBgImage.getHeight() + GameScreen.skillBeadPositions[i - 6][1] - 25;
                graphics.setClip(x, y, 9, 25);
                graphics.drawImage(this.beadImage, x - frame * 9, y, 20);
                graphics.setClip(clip[0], clip[1], clip[2], clip[3]);
            }
        }
    }
    
    /**
     * Draws the softkey bar with its bottom at 260 and the current phone frame from a strip of
     * 25-pixel-wide frames.
     */
    private void paintPhoneIcon(final Graphics graphics) {
        int extraHeight = GameScreen.instance.getHeight() - 260;
        if (extraHeight < 0) {
            extraHeight = 0;
        }
        graphics.drawImage(this.softkeyImage, 0, 260 + extraHeight, 36);
        final int phoneFrame = SimsApp.instance.phoneFrame;
        // 245 - 3 puts the 15-pixel phone box at y = 242, inside the bottom of the softkey bar.
        final int y = 245 + extraHeight - 3;
        final int[] clip = Gfx.getClip(graphics);
        graphics.setClip(211, y, 25, 15);
        // The clip is set and restored even when the phone is hidden; only the image draw is
        // skipped.
        if (!SimsApp.phoneHidden) {
            graphics.drawImage(this.phoneImage, 211 - phoneFrame * 25, y, 20);
        }
        graphics.setClip(clip[0], clip[1], clip[2], clip[3]);
    }
    
    /**
     * Moves the needs panel 2 pixels per call toward fully raised or fully lowered, then clamps it
     * to the range 0 to the needs background height.
     */
    private void updatePanelOffset() {
        if (this.panelOrderSwapped) {
            this.needsPanelOffset += 2;
        }
        else {
            this.needsPanelOffset -= 2;
        }
        if (this.needsPanelOffset < 0) {
            this.needsPanelOffset = 0;
        }
        if (this.needsPanelOffset > this.needsBgImage.getHeight()) {
            this.needsPanelOffset = this.needsBgImage.getHeight();
        }
    }
    
    /**
     * Draws the menu screens for states 10 and 19 and, for state 10, rebuilds SimsApp.touchRegions
     * to match what was drawn.
     */
    private void paintMenus(final Graphics graphics) {
        switch (SimsApp.instance.state) {
            case 10: {
                int boxWidth = 160;
                final int border = Hud.frameSprite.getFrameWidth(0);
                int boxX;
                // Menu modes 0 and 1 get the single-box layout below; any other mode gets two
                // stacked boxes at y = 23 and y = 66, each 40 high.
                if (SimsApp.menuMode != 1 && SimsApp.menuMode != 0) {
                    SimsApp.touchRegions = new TouchRegion[4];
                    // Widens the box 10 pixels at a time until the text fits between the borders.
                    // Example with border 8 and text 150 wide: 160 leaves 144, so it grows to 170,
                    // which leaves 154.
                    while (measureText(1, SimsApp.menuItems.elementAt(0).toString()) > boxWidth - 2 * border) {
                        boxWidth += 10;
                    }
                    while (measureText(1, SimsApp.menuItems.elementAt(1).toString()) > boxWidth - 2 * border) {
                        boxWidth += 10;
                    }
                    // Centres the box on the 240-pixel width; 170 gives boxX = 35.
                    boxX = (240 - boxWidth) / 2;
                    graphics.setColor(7043526);
                    graphics.fillRect(boxX + border, 23 + border, boxWidth - 2 * border, 40 - 2 * border);
                    graphics.fillRect(boxX + border, 66 + border, boxWidth - 2 * border, 40 - 2 * border);
                    // Edge tiles start one border in, and the last tile can run into the corner
                    // space; the corners are drawn after the loops, so they cover that overlap.
                    final int horizontalTiles = (boxWidth - border) / border;
                    final int verticalTiles = (40 - border) / border;
                    int topEdgeX1 = boxX + border;
                    int sideY1 = 23 + border;
                    int bottomEdgeY1 = 63 - border;
                    int rightX1 = boxX + boxWidth - border;
                    int topEdgeX2 = boxX + border;
                    int sideY2 = 66 + border;
                    int bottomEdgeY2 = 106 - border;
                    int rightX2 = boxX + boxWidth - border;
                    for (int i = 0; i < horizontalTiles; ++i) {
                        Hud.frameSprite.drawFrame(graphics, 1, topEdgeX1, 23, true, 20);
                        Hud.frameSprite.drawFrame(graphics, 6, topEdgeX1, bottomEdgeY1, true, 20);
                        topEdgeX1 += border;
                        Hud.frameSprite.drawFrame(graphics, 1, topEdgeX2, 66, true, 20);
                        Hud.frameSprite.drawFrame(graphics, 6, topEdgeX2, bottomEdgeY2, true, 20);
                        topEdgeX2 += border;
                    }
                    for (int j = 0; j < verticalTiles; ++j) {
                        Hud.frameSprite.drawFrame(graphics, 3, boxX, sideY1, true, 20);
                        Hud.frameSprite.drawFrame(graphics, 4, rightX1, sideY1, true, 20);
                        sideY1 += border;
                        Hud.frameSprite.drawFrame(graphics, 3, boxX, sideY2, true, 20);
                        Hud.frameSprite.drawFrame(graphics, 4, rightX2, sideY2, true, 20);
                        sideY2 += border;
                    }
                    Hud.frameSprite.drawFrame(graphics, 0, boxX, 23, true, 20);
                    Hud.frameSprite.drawFrame(graphics, 2, boxX + boxWidth - border, 23, true, 20);
                    Hud.frameSprite.drawFrame(graphics, 5, boxX, 63 - border, true, 20);
                    Hud.frameSprite.drawFrame(graphics, 7, boxX + boxWidth - border, 63 - border, true, 20);
                    Hud.frameSprite.drawFrame(graphics, 0, boxX, 66, true, 20);
                    Hud.frameSprite.drawFrame(graphics, 2, boxX + boxWidth - border, 66, true, 20);
                    Hud.frameSprite.drawFrame(graphics, 5, boxX, 106 - border, true, 20);
                    Hud.frameSprite.drawFrame(graphics, 7, boxX + boxWidth - border, 106 - border, true, 20);
                    if (SimsApp.menuSelection == 0) {
                        // Anchor 33 (BOTTOM|HCENTER) lifts the text by its full height, so a y of
                        // 43 + h/2 centres it on y = 43, the middle of the first box; the selected
                        // item gets the highlight colour and the other white.
                        drawAligned(graphics, SimsApp.menuItems.elementAt(0).toString(), 1, boxX + boxWidth / 2, 43 + getFontHeight(1) / 2, 33, 5890657);
                        drawAligned(graphics, SimsApp.menuItems.elementAt(1).toString(), 1, boxX + boxWidth / 2, 86 + getFontHeight(1) / 2, 33, 16777215);
                    }
                    else {
                        drawAligned(graphics, SimsApp.menuItems.elementAt(0).toString(), 1, boxX + boxWidth / 2, 43 + getFontHeight(1) / 2, 33, 16777215);
                        drawAligned(graphics, SimsApp.menuItems.elementAt(1).toString(), 1, boxX + boxWidth / 2, 86 + getFontHeight(1) / 2, 33, 5890657);
                    }
                    // Slots 2 and 3 are the two boxes' tap areas, while slots 0 and 1 below are
                    // the bottom buttons; the array is replaced on every paint.
                    SimsApp.touchRegions[2] = TouchRegion.create(boxX, 23, boxWidth, 40, 20);
                    SimsApp.touchRegions[3] = TouchRegion.create(boxX, 66, boxWidth, 40, 20);
                }
                else {
                    // A three-slot array: the two bottom buttons plus one 40-pixel box at y = 45,
                    // whose text centres on y = 65.
                    SimsApp.touchRegions = new TouchRegion[3];
                    while (measureText(1, SimsApp.menuItems.elementAt(0).toString()) > boxWidth - 2 * border) {
                        boxWidth += 10;
                    }
                    boxX = (240 - boxWidth) / 2;
                    graphics.setColor(7043526);
                    graphics.fillRect(boxX + border, 45 + border, boxWidth - 2 * border, 40 - 2 * border);
                    final int horizontalTiles = (boxWidth - border) / border;
                    final int verticalTiles = (40 - border) / border;
                    int topEdgeX = boxX + border;
                    int sideY = 45 + border;
                    int bottomEdgeY = 85 - border;
                    int rightX = boxX + boxWidth - border;
                    for (int k = 0; k < horizontalTiles; ++k) {
                        Hud.frameSprite.drawFrame(graphics, 1, topEdgeX, 45, true, 20);
                        Hud.frameSprite.drawFrame(graphics, 6, topEdgeX, bottomEdgeY, true, 20);
                        topEdgeX += border;
                    }
                    for (int l = 0; l < verticalTiles; ++l) {
                        Hud.frameSprite.drawFrame(graphics, 3, boxX, sideY, true, 20);
                        Hud.frameSprite.drawFrame(graphics, 4, rightX, sideY, true, 20);
                        sideY += border;
                    }
                    Hud.frameSprite.drawFrame(graphics, 0, boxX, 45, true, 20);
                    Hud.frameSprite.drawFrame(graphics, 2, boxX + boxWidth - border, 45, true, 20);
                    Hud.frameSprite.drawFrame(graphics, 5, boxX, 85 - border, true, 20);
                    Hud.frameSprite.drawFrame(graphics, 7, boxX + boxWidth - border, 85 - border, true, 20);
                    drawAligned(graphics, SimsApp.menuItems.elementAt(0).toString(), 1, boxX + boxWidth / 2, 65 + getFontHeight(1) / 2, 33, 5890657);
                    SimsApp.touchRegions[2] = TouchRegion.create(boxX, 45, boxWidth, 40, 20);
                }
                // The new bounds are stored so menuRightButtonX stays 52 pixels in from the right
                // edge of the box.
                GameScreen.menuX = boxX;
                GameScreen.menuRight = boxX + boxWidth;
                GameScreen.menuRightButtonX = GameScreen.menuRight - 52;
                graphics.drawRegion(Hud.buttonsImage, 0, 0, 52, 52, 0, GameScreen.menuX, 130, 20);
                // The right button is drawn at menuRightButtonX, so it ends at menuRight like its
                // touch region, which uses menuRight with anchor 24 (TOP|RIGHT).
                graphics.drawRegion(Hud.buttonsImage, 52, 0, 52, 52, 0, GameScreen.menuRightButtonX, 130, 20);
                SimsApp.touchRegions[0] = TouchRegion.create(GameScreen.menuX, 130, 52, 52, 20);
                // Anchor 24 (TOP|RIGHT) makes this region's right edge menuRight, matching the
                // right button drawn 52 pixels to its left.
                SimsApp.touchRegions[1] = TouchRegion.create(GameScreen.menuRight, 130, 52, 52, 24);
                return;
            }
            case 19: {
                // The flags image is loaded on first use and kept in SimsApp for later frames.
                if (SimsApp.flagsImage == null) {
                    SimsApp.flagsImage = Gfx.loadImage("touchpad/flags", true);
                }
                graphics.drawRegion(SimsApp.flagsImage, 0, 0, 60, 42, 0, 90, 83, 20);
                graphics.drawRegion(SimsApp.flagsImage, 60, 0, 60, 42, 0, 15, 31, 20);
                graphics.drawRegion(SimsApp.flagsImage, 120, 0, 60, 42, 0, 165, 31, 20);
                graphics.drawRegion(SimsApp.flagsImage, 180, 0, 60, 42, 0, 15, 135, 20);
                graphics.drawRegion(SimsApp.flagsImage, 240, 0, 60, 42, 0, 165, 135, 20);
                graphics.drawRegion(Hud.buttonsImage, 0, 0, 52, 52, 0, 0, 208, 20);
                // The right button is drawn only when the menu has exactly seven items.
                if (Hud.menu.items.length == 7) {
                    graphics.drawRegion(Hud.buttonsImage, 52, 0, 52, 52, 0, 188, 208, 20);
                }
                final int white = 16777215;
                // Each label is centred under its flag with anchor 17 (TOP|HCENTER): the centre
                // flag's label at y = 127, the corner flags' labels at y = 75 and 179.
                drawAligned(graphics, Strings.languageNames[0], 1, 240 / 2, 127, 17, white);
                drawAligned(graphics, Strings.languageNames[1], 1, 45, 75, 17, white);
                drawAligned(graphics, Strings.languageNames[2], 1, 195, 75, 17, white);
                drawAligned(graphics, Strings.languageNames[3], 1, 45, 179, 17, white);
                drawAligned(graphics, Strings.languageNames[4], 1, 195, 179, 17, white);
                graphics.setColor(5890657);
                // Highlights the selected flag with three nested rectangles; drawRect(90, 83, 59,
                // 41) covers the 60 by 42 flag's edge exactly, and the other two sit 1 and 2
                // pixels outside it.
                switch (Hud.menu.selectedIndex) {
                    case 0: {
                        graphics.drawRect(90, 83, 59, 41);
                        graphics.drawRect(89, 82, 61, 43);
                        graphics.drawRect(88, 81, 63, 45);
                        break;
                    }
                    case 1: {
                        graphics.drawRect(15, 31, 59, 41);
                        graphics.drawRect(14, 30, 61, 43);
                        graphics.drawRect(13, 29, 63, 45);
                        break;
                    }
                    case 2: {
                        graphics.drawRect(165, 31, 59, 41);
                        graphics.drawRect(164, 30, 61, 43);
                        graphics.drawRect(163, 29, 63, 45);
                        break;
                    }
                    case 3: {
                        graphics.drawRect(15, 135, 59, 41);
                        graphics.drawRect(14, 134, 61, 43);
                        graphics.drawRect(13, 133, 63, 45);
                        break;
                    }
                    case 4: {
                        graphics.drawRect(165, 135, 59, 41);
                        graphics.drawRect(164, 134, 61, 43);
                        graphics.drawRect(163, 133, 63, 45);
                        break;
                    }
                }
                break;
            }
        }
    }
    
    static {
        // Default menu bounds give menuRightButtonX = 200 - 52 = 148 before any menu is painted.
        GameScreen.pointerLocked = false;
        GameScreen.menuX = 40;
        GameScreen.menuRight = 200;
        GameScreen.menuRightButtonX = GameScreen.menuRight - 52;
        GameScreen.pendingKeyMask = 0;
        GameScreen.lastPointerTime = 0L;
        GameScreen.languageCode = "en";
        GameScreen.instance = null;
    }
}
