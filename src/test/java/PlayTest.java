/*
 * Drives one running game through the test host with keys, taps and pause events, then reads back
 * the app's states, menus, needs, skills and screen pixels. JUnit runs the methods in name order,
 * so the prefixes set the sequence, and renaming, skipping or reordering one test breaks every
 * test after it. The app is started once for the class and reached through its static instance.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The jobs in the order a player meets them: each test goes on from where the last one left the game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest
{
    /**
     * FIRE and KEY0 are the MIDP codes of the 5 and 0 keys; the negative values are raw device
     * codes handed to the screen as they are.
     */
    private static final int FIRE = 53, BACK = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, KEY0 = 48;

    @BeforeClass
    public static void start() {
        Host.start();
    }

    private static SimsApp app() {
        return SimsApp.instance;
    }

    @Test
    public void a1_startShowsTheLanguageScreen() {
        assertEquals(19, app().state);
        assertEquals(5, Hud.menu.items.length);
        // Rows lie row1, row0, row2 from the top; later taps aim two pixels below them.
        assertTrue(GameScreen.row1Y < GameScreen.row0Y && GameScreen.row0Y < GameScreen.row2Y);
        assertEquals(5890657, Host.pixel(Host.paint(), 88, 81));
    }

    @Test
    public void a2_languageHighlightFollowsKeysAndTaps() {
        Host.key(RIGHT);
        assertEquals(1, Hud.menu.selectedIndex);
        Host.key(UP);
        assertEquals(0, Hud.menu.selectedIndex);
        Host.key(LEFT);
        // LEFT from the first of five choices wraps to the last, index 4.
        assertEquals(4, Hud.menu.selectedIndex);
        // Taps pick a choice by position: (40, 150) gives index 3.
        Host.tap(40, 150);
        assertEquals(3, Hud.menu.selectedIndex);
        assertEquals(5890657, Host.pixel(Host.paint(), 13, 133));
        Host.tap(120, 100);
        assertEquals(0, Hud.menu.selectedIndex);
    }

    @Test
    public void a3_okLoadsTheLanguageAndTheTitleGoesOn() {
        Host.tap(20, 230);
        Host.waitFor(14);
        // Polls up to 40 times at 50 ms, about two seconds, for window slot 18 to fill.
        for (int i = 0; i < 40 && app().windows[18] == null; ++i) {
            Host.sleep(50);
        }
        assertNull(app().windows[17]);
        assertNotNull(app().windows[18]);
        assertEquals("Press any key", Host.screen.getString(6));
        Host.tap(100, 100);
        Host.waitFor(5);
        assertNull(app().windows[18]);
        assertEquals("New game", Hud.menu.items[0]);
    }

    @Test
    public void a4_mainMenuOpensTheLanguageScreenWithItsBackButton() {
        // Item 1 of the main menu opens the language screen, now with seven choices and a red back
        // button.
        Host.key(DOWN);
        Host.key(FIRE);
        Host.waitFor(19);
        assertEquals(7, Hud.menu.items.length);
        assertEquals(0xA03030, Host.pixel(Host.paint(), 200, 230));
        Host.tap(200, 230);
        Host.waitFor(5);
        // The row0Y tap reopens it, and two steps RIGHT pick the German table.
        Host.tap(120, GameScreen.row0Y + 2);
        Host.waitFor(19);
        Host.key(RIGHT);
        Host.key(RIGHT);
        Host.key(FIRE);
        Host.waitFor(5);
        assertEquals("Neues Spiel", Hud.menu.items[0]);
        Host.tap(120, GameScreen.row0Y + 2);
        Host.waitFor(19);
        // Firing at once restores English, which the later tests compare against.
        Host.key(FIRE);
        Host.waitFor(5);
        assertEquals("New game", Hud.menu.items[0]);
    }

    @Test
    public void b1_newGameMakesACharacter() {
        Host.key(UP);
        assertEquals(2, Hud.menu.selectedIndex);
        Host.key(DOWN);
        Host.key(FIRE);
        Host.waitFor(7);
        // A new character starts with need 0 at 2560 and skill 6 at level 0.
        assertEquals(2560, app().getNeed(0));
        assertEquals(0, app().getSkillLevel(6));
        Host.key(RIGHT);
        assertEquals(1, app().player.frame);
        Host.tap(SimsApp.primaryIconPositions[0][0] + 5, SimsApp.primaryIconPositions[0][1] + 5);
        assertEquals(0, app().player.frame);
        // Leaves for the main menu, comes back through the row1Y item and confirms into play,
        // state 9.
        Host.tap(220, 230);
        Host.waitFor(5);
        Host.tap(120, GameScreen.row1Y + 2);
        Host.waitFor(7);
        Host.tap(20, 230);
        Host.waitFor(9);
    }

    @Test
    public void b2_fireIsRefusedWithoutASettledSelection() {
        final Game game = Game.current;
        Host.key(FIRE);
        assertEquals(9, app().state);
        // LEFT and FIRE are held together for 150 ms; even then FIRE opens nothing and the state
        // stays 9.
        Host.screen.keyPressed(LEFT);
        Host.screen.keyPressed(FIRE);
        Host.sleep(150);
        Host.screen.keyReleased(LEFT);
        Host.screen.keyReleased(FIRE);
        Host.sleep(400);
        assertEquals(9, app().state);
        // The selected object offers action 15 first, while the player offers none.
        assertEquals(15, game.getActions(game.selectedObject)[0]);
        assertNull(game.getActions(app().player));
        final int before = app().getNeed(0);
        Host.sleep(300);
        // Need 0 falls by itself while play runs.
        assertTrue(app().getNeed(0) < before);
    }

    @Test
    public void b3_cookFillsTheGaugeAndRaisesTheSkill() {
        Host.key(RIGHT);
        Host.sleep(400);
        Host.key(FIRE);
        Host.waitFor(10);
        assertEquals(2, SimsApp.menuMode);
        Host.key(DOWN);
        assertEquals(1, SimsApp.menuSelection);
        Host.key(FIRE);
        Host.waitFor(9);
        assertEquals("Cook", app().statusText);
        // Bit 4 of the flags is set while an action runs and cleared when it ends.
        assertEquals(4, app().flags & 4);
        assertEquals(Game.current.selectedObject.tileY + 1, app().player.tileY);
        Host.sleep(600);
        assertTrue(app().skillGaugeLevel > 0);
        Host.sleep(2000);
        assertEquals(0, app().flags & 4);
        // When Cook ends, the gauge returns to 0 and skill 6 goes from 0 to 1.
        assertEquals(0, app().skillGaugeLevel);
        assertEquals(1, app().getSkillLevel(6));
    }

    @Test
    public void b4_tappedBoxesStartANeedActionUpToItsLimit() {
        final Game game = Game.current;
        // The bed: tile 9, 4, its 24x32 cell standing on the tile's bottom.
        Host.tap(9 * 24 + 12 - game.cameraX, 4 * 24 - game.cameraY);
        Host.sleep(400);
        assertEquals(12, game.getActions(game.selectedObject)[0]);
        Host.tap(60, 250);
        Host.waitFor(10);
        assertEquals(1, SimsApp.menuMode);
        assertEquals(3, SimsApp.touchRegions.length);
        Host.tap(120, 60);
        Host.waitFor(9);
        assertEquals("Sleep", app().statusText);
        Host.sleep(2500);
        assertEquals(0, app().flags & 4);
        // Need 1 must end above 5000 and no higher than 5120, the limit the action stops at.
        assertTrue(app().getNeed(1) > 5000 && app().getNeed(1) <= 5120);
    }

    @Test
    public void b5_panelsSwapByKeyAndTap() {
        assertEquals(0x2E4A6B, Host.pixel(Host.paint(), 2, 205));
        // The panels slide 2 pixels a frame, 40 pixels in all: 20 frames of 50 ms.
        Host.key(KEY0);
        // 1200 ms leaves room beyond the 1000 ms slide.
        Host.sleep(1200);
        assertEquals(0x4A2E6B, Host.pixel(Host.paint(), 2, 205));
        Host.tap(2, 220);
        Host.sleep(1200);
        assertEquals(0x2E4A6B, Host.pixel(Host.paint(), 2, 205));
    }

    @Test
    public void b6_readingRaisesTheSkillToFiveAtMost() {
        Host.key(RIGHT);
        Host.key(RIGHT);
        Host.sleep(400);
        for (int i = 0; i < 6; ++i) {
            Host.key(FIRE);
            Host.waitFor(10);
            Host.key(FIRE);
            Host.waitFor(9);
            assertEquals("Read", app().statusText);
            Host.sleep(2200);
            // Each read adds a level until 5; the sixth pass, i = 5, expects min(5, 6) = 5.
            assertEquals(Math.min(5, i + 1), app().getSkillLevel(7));
        }
    }

    @Test
    public void c1_talkShowsTheSceneAndBackEndsIt() {
        Host.key(RIGHT);
        Host.sleep(400);
        Host.key(FIRE);
        Host.waitFor(10);
        final int social = app().getNeed(5);
        Host.key(FIRE);
        Host.waitFor(12);
        assertNotNull(SimsApp.sceneImage);
        assertNotNull(SimsApp.sceneLayers[0]);
        assertNotNull(SimsApp.sceneOverlays[0]);
        Host.sleep(300);
        assertTrue(app().getNeed(5) > social);
        // BACK ends the scene at once, back in state 9 with bit 4 clear.
        Host.key(BACK);
        Host.waitFor(9);
        assertEquals(0, app().flags & 4);
        Host.key(FIRE);
        Host.waitFor(10);
        Host.key(FIRE);
        Host.waitFor(12);
        // Left alone, a second talk ends by itself within 2.2 seconds.
        Host.sleep(2200);
        assertEquals(9, app().state);
    }

    @Test
    public void c2_pauseMenuByBackAndByHiding() {
        Host.tap(200, 250);
        Host.waitFor(17);
        assertEquals("Resume", Hud.menu.items[0]);
        Host.key(FIRE);
        Host.waitFor(9);
        Host.key(RIGHT);
        // Hiding the screen mid-move pauses the game into state 17 and puts the camera at its
        // target.
        Host.screen.hideNotify();
        Host.waitFor(17);
        assertEquals(Game.current.targetCameraX, Game.current.cameraX);
        Host.key(DOWN);
        // Keys do nothing while hidden; after showNotify, DOWN moves the highlight again.
        assertEquals(0, Hud.menu.selectedIndex);
        Host.screen.showNotify();
        Host.key(DOWN);
        assertEquals(1, Hud.menu.selectedIndex);
        // Item 1 of the pause menu returns to the main menu, state 5.
        Host.key(FIRE);
        Host.waitFor(5);
    }

    @Test
    public void c3_exitEndsTheMidlet() {
        Host.key(DOWN);
        Host.key(DOWN);
        Host.key(FIRE);
        Host.sleep(300);
        // Once the midlet has ended, keys no longer move the highlight.
        final int selected = Hud.menu.selectedIndex;
        Host.key(DOWN);
        assertEquals(selected, Hud.menu.selectedIndex);
    }
}
