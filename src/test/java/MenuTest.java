/*
 * Each test starts a fresh MIDlet through Host, which deletes the saved record, then presses keys
 * and paints frames and checks the menu list, the selection, screen states and transitions, the
 * pause dialog, the number of queued frame loops and the pixels of bitmap text. The helper choose
 * presses DOWN until the wanted item id is selected, presses FIRE, waits out the transition and
 * paints one more frame so the new screen has drawn.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;

public class MenuTest {

	@Test
	public void mainMenuHoldsItsItemsAndTheSelectionStopsAtEitherEnd() throws Exception {
		Host host = new Host().started();
		// Play, Pictures, Music, Help, About, Exit
		assertArrayEquals(new int[] { 1, 17, 2, 4, 5, 7 }, host.screen.menuItems);
		// UP at index 0 leaves the selection alone, since it only moves up while above zero.
		host.press(Host.UP);
		assertEquals(0, host.screen.selection);
		// Eight presses overshoot the six items; the selection stops at index 5, the list's last.
		for (int i = 0; i < 8; i++) {
			host.press(Host.DOWN);
		}
		assertEquals(5, host.screen.selection);
		host.press(Host.UP);
		assertEquals(4, host.screen.selection);
	}

	@Test
	public void playOpensTheLevelMenuAfterATransition() throws Exception {
		Host host = new Host().started();
		host.press(Host.FIRE);
		assertTrue(host.screen.transition > 0);
		// While frames remain, tickScreen only darkens the screen and returns true; the state
		// changes only when the count reaches zero.
		assertTrue(host.screen.tickScreen());
		assertEquals(0, host.state());
		host.settle();
		assertEquals(32, host.state());
		assertTrue(host.inMenus());
	}

	@Test
	public void helpPagesToItsLastPageAndGoesBack() throws Exception {
		Host host = new Host().started();
		choose(host, 4);
		assertEquals(2, host.state());
		assertEquals(0, host.screen.page);
		assertFalse(host.screen.endOfScript);
		// SOFT_LEFT maps to the same key as FIRE, so on a text page it turns to the next page.
		host.press(Host.SOFT_LEFT);
		host.press(Host.SOFT_LEFT);
		assertEquals(2, host.screen.page);
		assertTrue(host.screen.endOfScript);
		// Back on both soft keys.
		assertEquals(14, host.game.scene.leftLabelId);
		// On the last page the same key goes back to the main menu through a timed switch, hence
		// settle.
		host.press(Host.SOFT_LEFT);
		host.settle();
		assertEquals(0, host.state());
	}

	@Test
	public void aboutGoesBackOnTheRightSoftKey() throws Exception {
		Host host = new Host().started();
		choose(host, 5);
		assertEquals(3, host.state());
		// About's lines fit on its first page, so it is already at the end of its text.
		assertTrue(host.screen.endOfScript);
		host.press(Host.SOFT_RIGHT);
		host.settle();
		assertEquals(0, host.state());
		// Leaving any screen other than the pause dialog restores the main list.
		assertArrayEquals(new int[] { 1, 17, 2, 4, 5, 7 }, host.screen.menuItems);
	}

	@Test
	public void exitEndsTheMidlet() throws Exception {
		Host host = new Host().started();
		// Other tests' MIDlets live in this JVM too: make this one the thread's, as its host would.
		MIDletContext context = MIDletBridge.getMIDletContext(host.midlet);
		MIDletAccess access = context.getMIDletAccess();
		MIDletBridge.setThreadMIDletContext(context);
		choose(host, 7);
		// Told that the MIDlet is destroyed, the host has destroyed it and let go of its display.
		assertNull(access.getDisplayAccess());
	}

	@Test
	public void pauseOpensTheDialogAndContinueReturnsToTheLevel() throws Exception {
		Host host = new Host().playing(0);
		// Moving first gives the player a position that the pause must keep.
		host.hold(Host.RIGHT, 4);
		host.midlet.pauseApp();
		host.frames(5);
		assertTrue(host.inMenus());
		int x = host.game.playerX;
		host.settle();
		host.frames(3);
		assertEquals(10, host.state());
		// Continue, Main menu and Exit.
		assertArrayEquals(new int[] { 9, 10, 7 }, host.screen.menuItems);
		assertEquals(x, host.game.playerX);
		host.press(Host.FIRE);
		host.settle();
		assertFalse(host.inMenus());
		host.hold(Host.RIGHT, 3);
		// Continue sets state -1, which leaves the menus, so the level runs again.
		assertTrue(host.game.playerX > x);
	}

	@Test
	public void resumeKeepsOneFrameLoop() throws Exception {
		Host host = new Host().started();
		host.midlet.pauseApp();
		host.frame();
		// The host starts the MIDlet again on resume.
		host.midlet.startApp();
		// Starting again after a pause must not add a second frame loop to the display's queue.
		assertEquals(1, host.queuedLoops());
	}

	@Test
	public void pauseDialogLeadsToTheMainMenu() throws Exception {
		Host host = new Host().playing(0);
		host.midlet.pauseApp();
		host.frames(5);
		host.settle();
		// Index 1 of the pause list is Main menu.
		host.press(Host.DOWN);
		host.press(Host.FIRE);
		host.settle();
		assertEquals(0, host.state());
		assertTrue(host.inMenus());
	}

	@Test
	public void pauseDuringTheIntroKeepsItsPrompt() throws Exception {
		Host host = new Host().started();
		host.press(Host.FIRE);
		host.settle();
		host.press(Host.SOFT_LEFT);
		host.frames(15);
		// Fifteen frames into the intro its timer stands at 79; the pause and the return must
		// leave it there.
		assertEquals(79, host.game.introTimer);
		host.midlet.pauseApp();
		host.frames(5);
		host.settle();
		assertEquals(10, host.state());
		host.press(Host.FIRE);
		host.settle();
		host.frames(3);
		assertEquals(79, host.game.introTimer);
		host.press(Host.SOFT_LEFT);
		assertTrue(host.game.introTimer < 79);
	}

	@Test
	public void textIsDrawnFromTheFontStripAtItsAnchor() throws Exception {
		Host host = new Host().started();
		GameScreen screen = host.screen;
		GameScreen.graphics = host.frame.getGraphics();
		GameScreen.setColor(0);
		GameScreen.fillRectSafe(0, 0, screen.width, screen.height);
		// "Play": four glyphs of 5 pixels, each advancing 6; centred on 88, right-aligned to 170.
		screen.drawScriptText(MazeGame.textTable, 1, 0, 88, 10, 17);
		// Anchor 24 is right and top: "007" is 18 pixels wide, so it starts at 152 and its last
		// glyph ends at 168, leaving 169 as the gap.
		screen.drawNumber(7, 170, 30, 24, 3);
		assertEquals(0, host.pixel(75, 12));
		assertEquals(0xffffff, host.pixel(76, 12));
		// The glyphs span 76 to 80, 82 to 86 and so on, so 81 is the gap after the first glyph and
		// 99 the gap after the last.
		assertEquals(0, host.pixel(81, 12));
		assertEquals(0xffffff, host.pixel(98, 12));
		assertEquals(0, host.pixel(99, 12));
		assertEquals(0xffffff, host.pixel(152, 35));
		assertEquals(0xffffff, host.pixel(168, 35));
		assertEquals(0, host.pixel(169, 35));
	}

	static void choose(Host host, int item) {
		while (host.screen.menuItems[host.screen.selection] != item) {
			host.press(Host.DOWN);
		}
		host.press(Host.FIRE);
		host.settle();
		host.frame();
	}
}
