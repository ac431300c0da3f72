/*
 * Runs the game as a MIDlet: a thread calls update, repaints and refreshes keys about every 50 ms,
 * and update dispatches on state to the language menu (19), intro windows (14), main menu (5),
 * look choice (7), play (9, 10, 12) and pause menu (17). Static fields carry what the screen draws
 * and what can be tapped, and enter and openMenu clear the touch regions, so a state sets its own
 * regions after calling them. Needs drain each play frame, while an action marked by flag bit 0x4
 * raises one need or skill over 40 frames.
 */
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class SimsApp extends MIDlet implements Runnable
{
    public static SimsApp instance;
    public static Image backgroundImage;
    public static Image previousBackgroundImage;
    public static Image flagsImage;
    /**
     * Indexed regions; tappedRegion reports the index of the one hit, and null turns taps off.
     */
    public static TouchRegion[] touchRegions;
    public static Image[] primaryIcons;
    public static int[][] primaryIconPositions;
    public static Image[] secondaryIcons;
    public static int[][] secondaryIconPositions;
    public static boolean overlaysHidden;
    public static boolean phoneHidden;
    public static Image sceneImage;
    public static int sceneX;
    public static int sceneY;
    public static Image[] sceneLayers;
    public static int[][] sceneLayerPositions;
    public static Image[] sceneOverlays;
    public static int[][] sceneOverlayPositions;
    /**
     * Labels of the action box opened in state 9; menuMode holds their count and menuSelection the
     * highlighted one.
     */
    public static Vector menuItems;
    public static int menuMode;
    public static int menuSelection;
    public int state;
    public int subState;
    /**
     * Bit 0x4 is set from startAction until endAction.
     */
    public int flags;
    public String statusText;
    public Sprite player;
    public Sprite partner;
    public int phoneFrame;
    /**
     * Runs from 0 to 10 while a skill's gauge fills.
     */
    public byte skillGaugeLevel;
    /**
     * Slots 17 and 18 hold the two intro windows of state 14.
     */
    public Window[] windows;
    // Needs 0 to 5 (0 to 5120) and skills 6 to 10 (0 to 5) share one index space.
    private final int[] stats;
    private Thread thread;
    private boolean firstStart;
    private int action;
    private int actionFrames;
    // The need or skill each action raises, by string index from Eat (10) to Talk (15).
    private static final int[] actionStats = { 0, 6, 1, 4, 7, 5 };
    // The character strip holds this many looks.
    private static final int LOOKS = 4;
    
    public SimsApp() {
        this.windows = new Window[19];
        this.stats = new int[11];
        this.firstStart = true;
    }
    
    public final void startApp() {
        // Only the first call builds the screen, HUD, splash image and language menu; later calls,
        // after a pause, only resume the loop.
        if (SimsApp.instance == null) {
            SimsApp.instance = this;
            GameScreen.instance = new GameScreen();
            Hud.load();
            SimsApp.backgroundImage = Gfx.loadImage("splashscreens/Sims2Logo", true);
            GameScreen.instance.paintEnabled = true;
            this.openLanguageMenu(Strings.languageNames);
            Display.getDisplay(this).setCurrent(GameScreen.instance);
        }
        this.resume();
    }
    
    public final void pauseApp() {
        this.pause(false);
    }
    
    public final void destroyApp(final boolean unconditional) {
        this.pause(false);
    }
    
    // Keys pressed while hidden are cleared before the loop can read them.
    public final void resume() {
        GameScreen.instance.updateKeyState(true);
        if (this.thread == null) {
            // A fresh thread each time, since the old loop ends once the field no longer names it.
            this.thread = new Thread(this);
            this.thread.start();
        }
    }
    
    // Stops the loop; openMenu opens the pause menu first when the game is in play.
    public final void pause(final boolean openMenu) {
        if (openMenu && (this.state == 9 || this.state == 10 || this.state == 12)) {
            this.openPauseMenu();
        }
        // The loop checks this field against its own thread, so clearing it ends the loop after
        // the current frame.
        this.thread = null;
    }
    
    public final int getNeed(final int index) {
        return this.stats[index];
    }
    
    public final int getSkillLevel(final int index) {
        return this.stats[index];
    }
    
    public final void run() {
        while (this.thread == Thread.currentThread()) {
            final long start = System.currentTimeMillis();
            this.update();
            // The whole 240x320 screen: paint clears all of it, not only the 240x260 canvas.
            GameScreen.instance.repaint(0, 0, 240, 320);
            GameScreen.instance.serviceRepaints();
            GameScreen.instance.updateKeyState(false);
            try {
                // Aims at 50 ms a frame: if update and paint take 30 ms the thread sleeps 20, and
                // if they take longer than 50 it still sleeps 1.
                Thread.sleep(Math.max(1L, 50L - (System.currentTimeMillis() - start)));
            }
            catch (InterruptedException e) {}
        }
    }
    
    private void openLanguageMenu(final String[] items) {
        this.openMenu(19, items);
        // Set after openMenu, which clears them; regions 0 to 4 are the flags in languageNames
        // order and region 5, a 52x52 box at 0,208, confirms, with anchor 20 keeping each x, y as
        // top-left.
        SimsApp.touchRegions = new TouchRegion[] {
            TouchRegion.create(90, 83, 60, 42, 20), TouchRegion.create(15, 31, 60, 42, 20),
            TouchRegion.create(165, 31, 60, 42, 20), TouchRegion.create(15, 135, 60, 42, 20),
            TouchRegion.create(165, 135, 60, 42, 20), TouchRegion.create(0, 208, 52, 52, 20)
        };
    }
    
    // A state with a list; the list's rows become its touch regions when Hud.paint draws them.
    private void openMenu(final int state, final String[] items) {
        this.state = state;
        this.subState = 0;
        Hud.menu = new Menu(items);
        // Cleared so a previous state's regions can't be hit before Hud.paint builds one region
        // per item.
        SimsApp.touchRegions = null;
    }
    
    private void enter(final int state) {
        this.state = state;
        Hud.menu = null;
        SimsApp.touchRegions = null;
    }
    
    private void openMainMenu() {
        final GameScreen screen = GameScreen.instance;
        this.openMenu(5, new String[] { screen.getString(0), screen.getString(1), screen.getString(2) });
    }
    
    private void openPauseMenu() {
        this.openMenu(17, new String[] { GameScreen.instance.getString(3), GameScreen.instance.getString(4) });
    }
    
    private static boolean pressed(final int mask) {
        return GameScreen.instance.isKeyHeld(mask);
    }
    
    // The touch region under this frame's tap, or -1.
    private static int tappedRegion() {
        final TouchRegion[] regions = SimsApp.touchRegions;
        // Only while mask 32768 is held; the first region containing the pointer wins and null
        // entries are skipped.
        if (regions != null && SimsApp.pressed(32768)) {
            for (int i = 0; i < regions.length; ++i) {
                if (regions[i] != null && regions[i].contains(GameScreen.instance.pointerX, GameScreen.instance.pointerY)) {
                    return i;
                }
            }
        }
        return -1;
    }
    
    // UP and DOWN move round the Hud menu's items; gives the item chosen by FIRE or a tap, or -1.
    private static int menuChoice() {
        final Menu menu = Hud.menu;
        final int count = menu.items.length;
        if (SimsApp.pressed(1)) {
            // Adding count-1 wraps upward: with 3 items, index 0 goes to 2.
            menu.selectedIndex = (menu.selectedIndex + count - 1) % count;
        }
        if (SimsApp.pressed(2)) {
            menu.selectedIndex = (menu.selectedIndex + 1) % count;
        }
        final int tapped = SimsApp.tappedRegion();
        if (tapped >= 0) {
            // A region index is taken as an item index, which holds because Hud.paint builds the
            // regions in item order.
            menu.selectedIndex = tapped;
            return tapped;
        }
        return SimsApp.pressed(256) ? menu.selectedIndex : -1;
    }
    
    private void update() {
        switch (this.state) {
            case 19: {
                this.updateLanguage();
                break;
            }
            case 14: {
                // On the first frame the panels load and the first window gives way to the second;
                // from the next frame any key in mask 65535 closes it and opens the main menu.
                if (this.windows[17] != null) {
                    GameScreen.instance.loadPanels();
                    this.windows[17] = null;
                    this.windows[18] = new Window(20, 200, 200, 40, GameScreen.instance.getString(6));
                }
                else if (SimsApp.pressed(65535)) {
                    this.windows[18] = null;
                    this.openMainMenu();
                }
                break;
            }
            case 5: {
                final int choice = SimsApp.menuChoice();
                if (choice == 0) {
                    this.newGame();
                }
                else if (choice == 1) {
                    final String[] items = new String[7];
                    // The five language names followed by two more strings; this seven-item length
                    // is what lets mask 1024 back out in updateLanguage.
                    System.arraycopy(Strings.languageNames, 0, items, 0, 5);
                    items[5] = GameScreen.instance.getString(7);
                    items[6] = GameScreen.instance.getString(8);
                    this.openLanguageMenu(items);
                }
                else if (choice == 2) {
                    this.destroyApp(true);
                    this.notifyDestroyed();
                }
                break;
            }
            case 7: {
                final int tapped = SimsApp.tappedRegion();
                if (SimsApp.pressed(4) || tapped == 2) {
                    // Steps back through the looks with wrap: frame 0 becomes 3; region 2 is the
                    // arrow_left icon set up in newGame.
                    this.player.frame = (this.player.frame + SimsApp.LOOKS - 1) % SimsApp.LOOKS;
                }
                if (SimsApp.pressed(8) || tapped == 3) {
                    this.player.frame = (this.player.frame + 1) % SimsApp.LOOKS;
                }
                // Region 0 confirms and region 1 backs out, as newGame lays them out.
                if (SimsApp.pressed(256) || tapped == 0) {
                    this.enter(9);
                }
                else if (SimsApp.pressed(1024) || tapped == 1) {
                    this.openMainMenu();
                }
                break;
            }
            case 9:
            case 10:
            case 12: {
                this.updatePlay();
                break;
            }
            case 17: {
                final int choice = SimsApp.menuChoice();
                // Mask 1024 resumes play as well as the first item.
                if (choice == 0 || SimsApp.pressed(1024)) {
                    this.enter(9);
                }
                else if (choice == 1) {
                    this.openMainMenu();
                }
                break;
            }
        }
    }
    
    private void updateLanguage() {
        final Menu menu = Hud.menu;
        final int tapped = SimsApp.tappedRegion();
        if (SimsApp.pressed(4) || SimsApp.pressed(1)) {
            // Adding 4 steps back one over five; keys and taps move the highlight only among the
            // five languages, never onto the extra items.
            menu.selectedIndex = (menu.selectedIndex + 4) % 5;
        }
        if (SimsApp.pressed(8) || SimsApp.pressed(2)) {
            menu.selectedIndex = (menu.selectedIndex + 1) % 5;
        }
        if (tapped >= 0 && tapped < 5) {
            menu.selectedIndex = tapped;
        }
        if (SimsApp.pressed(256) || tapped == 5) {
            GameScreen.instance.loadStrings(Strings.languageCodes[menu.selectedIndex]);
            // The first confirm leads into the intro windows and drops the splash image; later
            // confirms return to the main menu.
            if (this.firstStart) {
                this.firstStart = false;
                this.enter(14);
                SimsApp.backgroundImage = null;
                this.windows[17] = new Window(20, 200, 200, 40, GameScreen.instance.getString(5));
            }
            else {
                this.openMainMenu();
            }
        }
        else if (SimsApp.pressed(1024) && menu.items.length == 7) {
            this.openMainMenu();
        }
    }
    
    private void newGame() {
        for (int i = 0; i < 11; ++i) {
            // Needs start at 2560, half their 5120 cap, and lose one a play frame, so untouched a
            // need empties after 2560 frames, about 128 seconds at 50 ms; skills start at 0.
            this.stats[i] = (i < 6) ? 2560 : 0;
        }
        this.skillGaugeLevel = 0;
        this.flags &= ~0x4;
        final Image image = Gfx.loadImage("world/character", true);
        this.player = new Sprite(image, 20);
        // Both use the same character strip; the partner must exist before new Game, which reads
        // it.
        this.partner = new Sprite(image, 20);
        this.partner.frame = 1;
        Game.current = new Game();
        // enter clears the touch regions, so the icons and regions are set after it.
        this.enter(7);
        SimsApp.primaryIcons[0] = Gfx.loadImage("hud/arrow_left", true);
        SimsApp.secondaryIcons[0] = Gfx.loadImage("hud/arrow_right", true);
        // Region 1 has anchor 24 (right plus top), so x 240 with width 52 becomes a box from 188;
        // regions 2 and 3 take the arrow icons' sizes at the positions set in the static block.
        SimsApp.touchRegions = new TouchRegion[] {
            TouchRegion.create(0, 208, 52, 52, 20), TouchRegion.create(240, 208, 52, 52, 24),
            TouchRegion.create(SimsApp.primaryIconPositions[0][0], SimsApp.primaryIconPositions[0][1], SimsApp.primaryIcons[0].getWidth(), SimsApp.primaryIcons[0].getHeight(), 20),
            TouchRegion.create(SimsApp.secondaryIconPositions[0][0], SimsApp.secondaryIconPositions[0][1], SimsApp.secondaryIcons[0].getWidth(), SimsApp.secondaryIcons[0].getHeight(), 20)
        };
    }
    
    // States 9, 10 and 12: the world, the action box over it and the talk scene.
    private void updatePlay() {
        final Game game = Game.current;
        if (this.state == 9) {
            if (SimsApp.pressed(4) || SimsApp.pressed(1)) {
                game.selectNext(-1);
            }
            if (SimsApp.pressed(8) || SimsApp.pressed(2)) {
                game.selectNext(1);
            }
            if (SimsApp.pressed(32768)) {
                game.selectAt(GameScreen.instance.pointerX, GameScreen.instance.pointerY);
            }
            // FIRE opens the action box only once the camera has reached the selected object and
            // that object has actions.
            if (SimsApp.pressed(256) && game.selectedObject != null && game.selectionActive && game.targetCameraX == game.cameraX && game.targetCameraY == game.cameraY && game.getActions(game.selectedObject) != null) {
                final int[] actions = game.getActions(game.selectedObject);
                SimsApp.menuItems = new Vector();
                for (int i = 0; i < actions.length; ++i) {
                    SimsApp.menuItems.addElement(GameScreen.instance.getString(actions[i]));
                }
                // Holding the count lets DOWN jump straight to the last action.
                SimsApp.menuMode = actions.length;
                SimsApp.menuSelection = 0;
                this.enter(10);
            }
            else if (SimsApp.pressed(2048)) {
                GameScreen.instance.togglePanelOrder();
            }
            else if (SimsApp.pressed(1024)) {
                this.openPauseMenu();
            }
        }
        else if (this.state == 10) {
            final int tapped = SimsApp.tappedRegion();
            if (SimsApp.pressed(1)) {
                SimsApp.menuSelection = 0;
            }
            if (SimsApp.pressed(2)) {
                SimsApp.menuSelection = SimsApp.menuMode - 1;
            }
            // Region i from 2 up picks action i-2 and starts it at once; region 0 starts the
            // highlighted one and region 1 cancels.
            if (tapped >= 2) {
                SimsApp.menuSelection = tapped - 2;
            }
            if (SimsApp.pressed(256) || tapped == 0 || tapped >= 2) {
                this.startAction(game.getActions(game.selectedObject)[SimsApp.menuSelection]);
            }
            else if (SimsApp.pressed(1024) || tapped == 1) {
                this.enter(9);
            }
        }
        else if (SimsApp.pressed(1024)) {
            this.endAction();
        }
        // Runs in all three play states; the drain comes before continueAction, so a need being
        // raised gains 127 a frame net.
        game.update();
        for (int i = 0; i < 6; ++i) {
            this.stats[i] = Math.max(0, this.stats[i] - 1);
        }
        if ((this.flags & 0x4) != 0x0) {
            this.continueAction();
        }
    }
    
    // Replaces any action under way; the player steps to the tile below the selected object.
    private void startAction(final int action) {
        final Sprite object = Game.current.selectedObject;
        // The player steps onto the tile below the object, e.g. tile 9,5 for the bed.
        this.player.tileX = object.tileX;
        this.player.tileY = object.tileY + 1;
        this.statusText = GameScreen.instance.getString(action);
        this.action = action;
        this.actionFrames = 0;
        this.skillGaugeLevel = 0;
        this.flags |= 0x4;
        // Only Talk opens the scene; every other action goes back to the world with the action
        // running.
        if (action == 15) {
            this.enter(12);
            SimsApp.sceneImage = Gfx.loadImage("scenes/talk", true);
            // Centred across the 240-pixel width: an image 200 wide starts at x 20.
            SimsApp.sceneX = (240 - SimsApp.sceneImage.getWidth()) / 2;
            SimsApp.sceneY = 20;
            SimsApp.sceneLayers[0] = Gfx.loadImage("scenes/bubble", true);
            SimsApp.sceneLayerPositions[0][0] = 44;
            // The bubble's bottom edge sits at y 100, and its copy as overlay ends at x 216 on the
            // same row.
            SimsApp.sceneLayerPositions[0][1] = 100 - SimsApp.sceneLayers[0].getHeight();
            SimsApp.sceneOverlays[0] = SimsApp.sceneLayers[0];
            SimsApp.sceneOverlayPositions[0][0] = 216 - SimsApp.sceneOverlays[0].getWidth();
            SimsApp.sceneOverlayPositions[0][1] = SimsApp.sceneLayerPositions[0][1];
        }
        else {
            this.enter(9);
        }
    }
    
    // A need rises 128 a frame up to 5120; a skill's gauge fills over 40 frames, then the skill
    // rises by one up to 5.
    private void continueAction() {
        // Read is string 14, so it looks up index 4 and raises stat 7, a skill.
        final int stat = SimsApp.actionStats[this.action - 10];
        ++this.actionFrames;
        if (stat < 6) {
            this.stats[stat] = Math.min(5120, this.stats[stat] + 128);
        }
        else {
            // Integer division gives 5 at frame 20 and 10 at frame 40.
            this.skillGaugeLevel = (byte)(this.actionFrames * 10 / 40);
        }
        if (this.actionFrames >= 40) {
            if (stat >= 6) {
                // Skills stop at 5; a need stays where its per-frame rise left it.
                this.stats[stat] = Math.min(5, this.stats[stat] + 1);
            }
            this.endAction();
        }
    }
    
    private void endAction() {
        this.skillGaugeLevel = 0;
        this.flags &= ~0x4;
        // Only the talk scene closes; in states 9 and 10 the state stays as it is.
        if (this.state == 12) {
            this.enter(9);
        }
    }
    
    static {
        // One slot each for the left and right icons, and six scene slots of which startAction
        // fills slot 0.
        SimsApp.primaryIcons = new Image[1];
        SimsApp.primaryIconPositions = new int[][] { { 72, 54 } };
        SimsApp.secondaryIcons = new Image[1];
        SimsApp.secondaryIconPositions = new int[][] { { 148, 54 } };
        SimsApp.sceneLayers = new Image[6];
        SimsApp.sceneLayerPositions = new int[6][2];
        SimsApp.sceneOverlays = new Image[6];
        SimsApp.sceneOverlayPositions = new int[6][2];
        SimsApp.instance = null;
    }
}
