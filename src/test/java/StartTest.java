import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

	@Test
	public void loadsTheResourcesAndReachesTheMainMenu() throws Exception {
		Host host = new Host().started();
		assertFalse(host.screen.firstFrame);
		assertTrue(host.game.gameScreen.active);
		assertEquals(0, host.state());
		assertEquals(9, MazeGame.spriteSheet.tableCount);
		assertEquals(48 * 48, host.game.level6Upper.length);
		assertEquals("Play", label(1));
	}

	static String label(int id) {
		int length = MazeGame.spriteSheet.readEntryName(id, 0);
		return new String(MazeGame.spriteSheet.charBuf, 0, length);
	}
}
