/*
 * Drives the front end from the loading pictures through the main menu and its sub-screens,
 * checking state numbers, the texts in items and what reaches the record store. choose steps the
 * cursor by taps and presses FIRE, and screen waits for a state number, so each test is a fixed
 * path of menu indices from state 6.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class MenuTest extends GameTestCase {
    @Test
    public void startShowsLoadingPicturesTitleThenMenu() throws Exception {
        start(null);
        until("the first picture", () -> game.state == 2);
        // Loading must already report 100 by the time the first picture, state 2, shows.
        assertEquals(100, game.loadProgress);
        tap('#');
        // There is no wait here: the '#' tap alone, within the two ticks it sleeps, must move the
        // state from 2 to 3.
        assertEquals(3, game.state);
        until("the title", () -> game.state == 5);
        assertNotNull(game.items[0].image);
        until("the main menu", () -> game.state == 6);
        assertEquals(6, game.menuData[5]);
    }

    @Test
    public void cursorSkipsGreyedEntryAndChoiceSlidesToScreen() throws Exception {
        startToMenu();
        assertEquals(0, game.selectedIndex);
        // The waving label is painted on an offscreen 176 by 208 image only to run that paint
        // path; nothing about it is asserted.
        TextWidget label = new TextWidget(game);
        label.setWrappedText("A", 5, 80);
        label.waving = true;
        label.paint(Image.createImage(176, 208).getGraphics(), 0, 0);
        // A single DOWN tap from entry 0 must land on entry 2, passing over entry 1.
        tap(code(Canvas.DOWN));
        until("the cursor", () -> game.selectedIndex == 2);
        tap(code(Canvas.FIRE));
        // The timer is checked right after FIRE, before state 12 shows, so the choice first starts
        // a timed slide.
        assertTrue(game.actionTimer != 0);
        screen(12);
    }

    @Test
    public void optionsToggleSoundAndMusicAndSaveAtOnce() throws Exception {
        startToMenu();
        choose(2);
        screen(12);
        assertEquals("Mute sound: off", text(3));
        choose(1);
        until("sound off", () -> (game.flags & 1) != 0);
        // The record's second byte holds the flags and must match them right after the toggle,
        // before the screen is left.
        assertEquals(game.flags, savedRecord()[1]);
        settle();
        assertEquals("Mute sound: on", text(3));
        choose(2);
        until("music off", () -> (game.flags & 2) != 0);
        settle();
        assertEquals("Mute music: on", text(4));
        choose(1);
        until("sound on", () -> (game.flags & 1) == 0);
    }

    @Test
    public void controlsRebindSwapRestoreAndShowInHelp() throws Exception {
        startToMenu();
        choose(2);
        screen(12);
        choose(3);
        screen(13);
        assertNotNull("ten entries scroll", game.items[0]);
        choose(0);
        until("a key to be asked", () -> game.awaitingKey == 1);
        // While a key is awaited the entry shows an underscore. Tapping '9' binds Up to 9 and
        // rewrites the text.
        assertEquals("Up: _", text(2));
        tap('9');
        assertEquals(9, game.keyBindings[0]);
        assertEquals("Up: 9", text(2));
        choose(1);
        until("a key to be asked", () -> game.awaitingKey == 1);
        tap('9');
        assertEquals(9, game.keyBindings[1]);
        // Down's default key is 8 (see the defaults at the end). Giving 9 to Down, which Up held,
        // swaps the two, so Up gets 8.
        assertEquals("the action that had 9 gets 8", 8, game.keyBindings[0]);
        choose(7);
        screen(12);
        // Leaving the controls screen saves them. The bindings start at record byte 2, as in
        // startWithSave, so byte 3 is Down's key.
        assertEquals(9, savedRecord()[3]);
        choose(4);
        screen(6);
        choose(3);
        screen(14);
        assertTrue(text(2).startsWith("Walk with 4 and 6") && text(2).contains("8 climbs"));
        choose(1);
        screen(15);
        settle();
        tap(code(Canvas.LEFT));
        choose(1);
        screen(14);
        choose(1);
        screen(15);
        choose(2);
        screen(16);
        choose(2);
        screen(17);
        choose(2);
        screen(6);
        choose(2);
        screen(12);
        choose(3);
        screen(13);
        choose(8);
        // Entry 8 restores the defaults. The wait watches Up change from the swapped 8 back to 2.
        until("the defaults", () -> game.keyBindings[0] == 2);
        assertArrayEquals(new byte[] {2, 8, 4, 6, 5, 0, 11}, game.keyBindings);
    }

    @Test
    public void collectionShowsFoundPickupsWithCodes() throws Exception {
        startToMenu();
        choose(4);
        screen(21);
        tap('#');
        screen(22);
        // The collection lists the found pickups in slot order, 0 then 1, with -1 after them. The
        // two ticks give the name box time to update.
        assertArrayEquals(new byte[] {0, 1, -1}, new byte[] {game.gameView.inventory[0], game.gameView.inventory[1], game.gameView.inventory[2]});
        ticks(2);
        assertEquals("Small medipack", new String(game.gameView.nameBox.chars));
        assertTrue(new String(game.gameView.labelBox.chars).startsWith("GN"));
        tap(code(Canvas.RIGHT));
        assertEquals(1, game.gameView.selectedSlot);
        // A second RIGHT tap leaves the cursor on slot 1, the last filled slot.
        tap(code(Canvas.RIGHT));
        assertEquals(1, game.gameView.selectedSlot);
        ticks(2);
        assertEquals("Large medipack", new String(game.gameView.nameBox.chars));
        tap(code(Canvas.FIRE));
        screen(6);
    }

    @Test
    public void exitScrollsGoodbyeSavesAndEnds() throws Exception {
        startToMenu();
        // No record exists before the exit; savedRecord returns null when opening or reading the
        // store fails.
        assertNull(savedRecord());
        choose(5);
        screen(20);
        tap('#');
        // The MIDlet must end by itself after '#', without a destroyApp call from the test.
        until("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != game);
        assertNotSame(game, MIDletBridge.getCurrentMIDlet());
        assertNotNull(savedRecord());
    }
}
