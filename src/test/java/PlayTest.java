/*
 * Drives the game through a Host harness frame by frame and key by key, then checks its state and
 * drawn pixels across the level menu, the intro, movement, walls, ramps, pickups, the switch and
 * gate, the HUD, the map, and the death, time-up and exit sequences. Positions in the game are in
 * units of 300 per cell, so `place` and direct `playerX`/`playerY` writes pick a spot inside a
 * cell. Most tests start with `playing(0)`, which leaves the intro over and the player on level
 * 1's start cell.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Level 1: start (5,5), a coin at (4,5), a block at (10,8), the east ramp at (15,6) and the west
 * ramp at (16,10) between rooms A (x 3-14) and B (x 17-26), the switch at (12,24), its gate at
 * (12,32)-(13,32), the exit at (18,41). */
public class PlayTest {

	@Test
	public void levelMenuChangesTheLevelDrawsItsPreviewAndPlaysIt() throws Exception {
		Host host = new Host().started();
		host.press(Host.FIRE);
		host.settle();
		// Fire on the main menu leads to menu state 32, where level 1's ground is the preview
		// source.
		assertEquals(32, host.state());
		assertSame(host.game.level1Ground, host.game.groundSource);
		host.press(Host.RIGHT);
		assertEquals(1, host.game.currentLevel);
		assertSame(host.game.level2Ground, host.game.groundSource);
		// The preview needs some frames to draw before its pixels can be read.
		host.frames(48);
		// Preview at (60, 148), a pixel a cell: level 2's start cell is walkable, its corner a wall.
		assertEquals(0x0000ff, host.pixel(60 + 40, 148 + 6));
		assertEquals(0x555555, host.pixel(60, 148));
		host.press(Host.LEFT);
		assertEquals(0, host.game.currentLevel);
		host.press(Host.SOFT_LEFT);
		assertFalse(host.inMenus());
		host.frames(2);
		// The left soft key leaves the menus and starts the intro, so its timer is already running
		// down.
		assertTrue(host.game.introTimer < 100);
	}

	@Test
	public void introLooksAtTheExitAndWaitsForTheLeftSoftKeyOnEachPanel() throws Exception {
		Host host = new Host().started();
		host.press(Host.FIRE);
		host.settle();
		host.press(Host.SOFT_LEFT);
		host.frames(15);
		// After 15 frames the view is aimed at level 1's exit.
		assertEquals(18, host.game.targetTileX);
		assertEquals(41, host.game.targetTileY);
		assertEquals(79, host.game.introTimer);
		host.press(Host.SOFT_LEFT);
		host.frames(40);
		assertEquals(19, host.game.introTimer);
		host.press(Host.SOFT_LEFT);
		host.frames(40);
		assertEquals(0, host.game.introTimer);
		// Once the last panel is answered, the player shows and the object map holds 1 on the
		// start cell.
		assertTrue(host.game.playerVisible);
		assertEquals(1, host.screen.getCell(host.game.objectMap, 5, 5));
	}

	@Test
	public void rightSoftKeySkipsTheIntro() throws Exception {
		Host host = new Host().playing(0);
		assertEquals(0, host.game.introTimer);
		assertEquals(5, host.game.tileX);
		assertEquals(5, host.game.tileY);
	}

	@Test
	public void arrowsAccelerateAndAWallKnockCostsHealthOncePerCooldown() throws Exception {
		Host host = new Host().playing(0);
		MazeGame game = host.game;
		// (11,5) is three cells short of x 14, the east edge of room A.
		host.place(11, 5);
		host.hold(Host.RIGHT, 1);
		// One held frame from rest gives a velocity of 6.
		assertEquals(6, game.velocityX);
		// This runs at most 20 frames, stopping on the first frame that costs health.
		for (int i = 0; i < 20 && game.health == 100; i++) {
			host.hold(Host.RIGHT, 1);
		}
		assertTrue(game.health < 100);
		assertTrue(game.hitCooldown > 0);
		// The knock reverses the velocity and keeps the player at x 14, inside the wall.
		assertTrue(game.velocityX < 0);
		assertEquals(14, game.tileX);
		int health = game.health;
		// Six more frames into the wall cost nothing while the cooldown lasts.
		host.hold(Host.RIGHT, 6);
		assertEquals(health, game.health);
	}

	@Test
	public void wallsAndBlockingObjectsAreNotWalkable() throws Exception {
		Host host = new Host().playing(0);
		MazeGame game = host.game;
		assertTrue(game.isWalkable(0, 1) && game.isWalkable(24, 12) && game.isWalkable(29, 10));
		assertFalse(game.isWalkable(0, 4) || game.isWalkable(0, 6) || game.isWalkable(1, 1) || game.isWalkable(3, 1)
				|| game.isWalkable(30, 1));
		// Right beside the block at (10,8), facing it.
		game.playerX = 9 * 300 + 250;
		game.playerY = 8 * 300 + 280;
		assertTrue(game.isDirectionBlocked(3));
		assertFalse(game.isDirectionBlocked(2));
	}

	@Test
	public void rampsHopEastAndWestOverTheWall() throws Exception {
		Host host = new Host().playing(0);
		host.place(13, 6);
		// 22 frames of holding carry the player from (13,6) over the east ramp into room B without
		// a knock.
		host.hold(Host.RIGHT, 22);
		assertTrue(host.game.tileX >= 17);
		assertEquals(100, host.game.health);
		// From (19,10) in room B the west ramp at (16,10) hops back into room A.
		host.place(19, 10);
		host.hold(Host.LEFT, 22);
		assertTrue(host.game.tileX <= 14);
		assertEquals(100, host.game.health);
	}

	@Test
	public void aRampStartsOnlyWhenFacingItsWay() throws Exception {
		Host host = new Host().playing(0);
		// A west ramp east of the player is only a wall to someone facing east.
		host.screen.setCell(host.game.groundMap, 13, 4, 31);
		host.place(11, 4);
		host.hold(Host.RIGHT, 12);
		assertFalse(host.game.hopping);
		// The player stops at x 12 against the ramp's cell without hopping.
		assertEquals(12, host.game.tileX);
	}

	@Test
	public void aCoinIsCountedOnceAndBursts() throws Exception {
		Host host = new Host().playing(0);
		host.place(4, 5);
		host.frame();
		// One frame on the coin's cell counts it and clears its object cell to 1.
		assertEquals(1, host.game.coinCount);
		assertEquals(1, host.screen.getCell(host.game.objectMap, 4, 5));
		// The burst adds 8 particles.
		assertEquals(8, host.screen.particleCount);
		host.frames(3);
		assertEquals(1, host.game.coinCount);
	}

	@Test
	public void theSwitchOpensTheGateInItsColumnFromTheMiddleOfItsCell() throws Exception {
		Host host = new Host().playing(0);
		MazeGame game = host.game;
		// The left third of the switch's cell does nothing.
		game.playerX = 12 * 300 + 30;
		game.playerY = 24 * 300 + 280;
		host.frame();
		assertEquals(0, game.unlockTimer);
		host.place(12, 24);
		host.frame();
		assertTrue(game.unlockTimer > 0);
		// The gate opened is (12,32), in the switch's column.
		assertEquals(12, game.unlockTileX);
		assertEquals(32, game.unlockTileY);
		host.frames(60);
		assertEquals(0, game.unlockTimer);
		// After 60 frames both gate cells are ground 0, and the object map holds 22 at (12,32).
		assertEquals(0, host.screen.getCell(game.groundMap, 12, 32));
		assertEquals(0, host.screen.getCell(game.groundMap, 13, 32));
		assertEquals(22, host.screen.getCell(game.objectMap, 12, 32));
	}

	@Test
	public void hudShowsTheTimeBarWhenFlagged() throws Exception {
		Host host = new Host().playing(0);
		host.frames(3);
		// 1025 ticks fill the bar up to at least x 106 and leave it gray from x 110.
		host.game.levelTicks = 1025;
		// The flag makes the next frame redraw the HUD and clear it.
		MazeGame.needsRepaint = true;
		host.frame();
		assertFalse(MazeGame.needsRepaint);
		int y = host.screen.hudY + 8;
		assertEquals(0xec0000, host.pixel(40, y));
		assertEquals(0xec0000, host.pixel(38 + 68, y));
		assertEquals(0x3c3c3c, host.pixel(38 + 72, y));
	}

	@Test
	public void fireShowsTheMapAndAnyKeyReturnsToTheLevel() throws Exception {
		Host host = new Host().playing(0);
		host.press(Host.FIRE);
		assertTrue(host.inMenus());
		host.settle();
		host.frame();
		// Fire during play leads to menu state 31, the map.
		assertEquals(31, host.state());
		// Map at (16, 38), three pixels a cell: (4,4) is floor, (0,0) wall.
		assertEquals(0x0000ff, host.pixel(16 + 12, 38 + 12));
		assertEquals(0x555555, host.pixel(16, 38));
		host.press(Host.DOWN);
		// Any key, here down, leaves the map and asks for a full repaint.
		assertFalse(host.inMenus());
		assertTrue(MazeGame.needsRepaint);
	}

	@Test
	public void deathLeadsThroughItsPanelsToTheMainMenu() throws Exception {
		Host host = new Host().playing(0);
		// With 1 health left, the first wall knock kills.
		host.game.health = 1;
		host.place(11, 5);
		for (int i = 0; i < 20 && host.game.deathTimer == 0; i++) {
			host.hold(Host.RIGHT, 1);
		}
		assertTrue(host.game.deathTimer > 0);
		finishSequence(host);
		assertEquals(0, host.state());
		assertNotNull(host.game.scene.sprites);
	}

	@Test
	public void timeUpComesAtTheLevelsLimitAndLeadsToTheMainMenu() throws Exception {
		Host host = new Host().playing(1);
		// From 1797 ticks, one frame does not end level 2 and the next starts the end sequence.
		host.game.levelTicks = 1800 - 3;
		host.frame();
		assertEquals(0, host.game.levelEndTimer);
		host.frame();
		assertTrue(host.game.levelEndTimer > 0);
		finishSequence(host);
		assertEquals(0, host.state());
	}

	@Test
	public void theExitFromItsUpperPartLeadsToTheShop() throws Exception {
		Host host = new Host().playing(0);
		MazeGame game = host.game;
		host.place(18, 41);
		host.frame();
		// `place` alone on the exit cell leaves the exit untouched.
		assertEquals(0, game.exitTimer);
		// 41 * 300 + 150 is halfway down the exit cell, which does set the exit off.
		game.playerY = 41 * 300 + 150;
		host.frame();
		assertTrue(game.exitTimer > 0);
		host.frames(60);
		assertTrue(host.inMenus());
		// After 60 frames the shop opens as menu state 30, with the inventory flag set.
		assertEquals(30, host.state());
		assertTrue(game.inInventory);
		host.frame();
	}

	/** Answers each panel of a closing sequence with the left soft key until the menus open. */
	static void finishSequence(Host host) {
		// Capped at 300 steps: each step either answers a showing prompt or runs a frame. One more
		// frame after the menus open lets them draw.
		for (int i = 0; i < 300 && !host.inMenus(); i++) {
			if (host.game.showingPrompt) {
				host.press(Host.SOFT_LEFT);
			} else {
				host.frame();
			}
		}
		host.frame();
	}
}
