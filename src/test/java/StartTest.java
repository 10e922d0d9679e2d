/*
 * Checks start-up and input plumbing through a Host harness. It covers the loading screen with its
 * progress drawing, the resource tables and level grids loaded by the time the main menu appears,
 * how key codes map to key numbers and the held direction, and frame pacing by the frame delay.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

	@Test
	public void loadsTheResourcesWithProgressAndReachesTheMainMenu() throws Exception {
		Host host = new Host();
		host.frames(4);
		assertTrue(host.screen.loading);
		// While loading, a point 40 pixels left of centre is white.
		assertEquals(0xffffff, host.pixel(host.screen.width / 2 - 40, host.screen.height / 2));
		host.started();
		assertFalse(host.screen.loading);
		assertTrue(host.inMenus());
		assertEquals(0, host.state());
		assertEquals("Play", label(1));
		assertEquals(9, MazeGame.textTable.sectionCount);
		// Level grids are rows of 48 cells, so 5 * 48 + 5 is cell (5,5), the start.
		assertEquals(24, host.game.level1Upper[5 * 48 + 5]);
		assertEquals(15, host.game.level6Upper[4 * 48 + 14]);
		assertEquals(16, host.game.tileSize);
	}

	@Test
	public void keysMapToDirectionsFireAndSoftKeys() throws Exception {
		GameScreen screen = new Host().screen;
		int[] codes = { Host.LEFT, Host.RIGHT, Host.UP, Host.DOWN, Host.FIRE, Host.SOFT_LEFT, Host.SOFT_RIGHT };
		// Fire and the left soft key both map to key 5.
		int[] keys = { 1, 2, 3, 4, 5, 5, 6 };
		for (int i = 0; i < codes.length; i++) {
			screen.onKeyPressed(codes[i]);
			assertEquals(keys[i], screen.pressedKey);
		}
		// The held direction stays through fire and soft keys, and goes when it is released.
		assertEquals(4, screen.heldKey);
		screen.onKeyReleased(Host.LEFT);
		assertEquals(4, screen.heldKey);
		screen.onKeyReleased(Host.DOWN);
		assertEquals(0, screen.heldKey);
		screen.resetKeys();
		assertEquals(0, screen.pressedKey);
		// A code that maps to no key leaves pressedKey at 0.
		screen.onKeyPressed(Host.DOWN + 100);
		assertEquals(0, screen.pressedKey);
	}

	@Test
	public void framesAreHeldToTheFrameDelay() throws Exception {
		GameScreen screen = new Host().screen;
		screen.frameDelay = 60;
		// The first call sets the starting point, and the second must wait out the 60 ms delay,
		// less a 5 ms allowance for the clock.
		screen.waitFrame();
		long start = System.currentTimeMillis();
		screen.waitFrame();
		assertTrue(System.currentTimeMillis() - start >= 55);
	}

	static String label(int id) {
		// `readLine` fills `charBuf` with line `id` and returns its length.
		int length = MazeGame.textTable.readLine(id, 0);
		return new String(MazeGame.textTable.charBuf, 0, length);
	}
}
