/*
 * These tests finish level 1 to reach the picture shop, page the gallery from the main menu, check
 * that bought pieces and the music setting persist in the "valeria" record across a restart, that
 * without a record the shipped shop data and music on are kept, and which song slot plays where.
 * The helper inShop puts the player near the level's exit and runs 60 frames until the shop opens.
 * moveCursorTo walks a cursor over rows of eight slots, for example slot 13 takes five RIGHT
 * presses and one DOWN.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class PicturesTest {

	@Test
	public void theShopSellsAPieceOnlyForEnoughCoins() throws Exception {
		Host host = inShop();
		MazeGame game = host.game;
		int slot = moveCursorTo(host, 1);
		game.coinCount = 0;
		host.press(Host.FIRE);
		// With no coins the piece stays unsold.
		assertEquals(1, game.inventorySlots[slot]);
		game.coinCount = 3;
		host.press(Host.FIRE);
		assertEquals(0, game.inventorySlots[slot]);
		// Three coins buy it and one is spent, so a piece costs one coin.
		assertEquals(2, game.coinCount);
		// A piece already shown is not sold again.
		host.press(Host.FIRE);
		assertEquals(2, game.coinCount);
		host.press(Host.SOFT_RIGHT);
		assertEquals(0, host.state());
	}

	@Test
	public void theGalleryPagesThroughTheLevelsPictures() throws Exception {
		Host host = new Host().started();
		// Item 17 on the main menu opens the gallery, the same state 30 as the shop but without
		// the inventory flag.
		MenuTest.choose(host, 17);
		assertEquals(30, host.state());
		assertFalse(host.game.inInventory);
		host.press(Host.RIGHT);
		host.press(Host.RIGHT);
		assertEquals(2, host.game.currentLevel);
		host.press(Host.LEFT);
		assertEquals(1, host.game.currentLevel);
		host.game.coinCount = 100;
		host.press(Host.FIRE);
		// The gallery does not sell, so the coins are unchanged.
		assertEquals(100, host.game.coinCount);
		host.press(Host.SOFT_RIGHT);
		assertEquals(0, host.state());
	}

	@Test
	public void boughtPiecesAndTheMusicSettingSurviveARestart() throws Exception {
		Host host = inShop();
		int slot = moveCursorTo(host, 1);
		host.game.coinCount = 1;
		host.press(Host.FIRE);
		host.press(Host.SOFT_RIGHT);
		host.settle();
		MenuTest.choose(host, 2);
		assertFalse(host.screen.musicEnabled);

		// Passing true keeps the record, so this start reads back what the first one saved.
		Host again = new Host(true).started();
		assertEquals(0, again.game.inventorySlots[slot]);
		assertFalse(again.screen.musicEnabled);
		// The record: 56 shop bytes a level, then the music byte.
		RecordStore store = RecordStore.openRecordStore("valeria", false);
		byte[] record = store.getRecord(1);
		store.closeRecordStore();
		// Six levels of 56 bytes give 336, plus the music byte makes 337.
		assertEquals(56 * 6 + 1, record.length);
		assertEquals(0, record[slot]);
		assertEquals(again.game.inventoryData[slot + 1], record[slot + 1]);
		// The music byte is 0 because music was switched off.
		assertEquals(0, record[56 * 6]);
	}

	@Test
	public void withNoRecordTheShippedShopAndMusicOnAreKept() throws Exception {
		Host host = new Host().started();
		// The record was deleted by Host, so none is found.
		assertFalse(host.screen.loadRecord("valeria"));
		for (int i = 0; i < 56 * 6; i++) {
			assertEquals(host.game.inventoryData[i], host.game.inventorySlots[i]);
		}
		assertTrue(host.screen.musicEnabled);
	}

	@Test
	public void theMenusPlayTheirSongAndALevelItsOwnUnlessMusicIsOff() throws Exception {
		Host host = new Host().started();
		assertEquals(1, host.screen.songSlot);
		host.press(Host.FIRE);
		host.settle();
		host.press(Host.SOFT_LEFT);
		host.frames(2);
		// Entering the level's intro stops the menu song.
		assertEquals(-1, host.screen.songSlot);
		host.press(Host.SOFT_RIGHT);
		host.frames(2);
		assertEquals(0, host.screen.songSlot);

		Host quiet = new Host().started();
		MenuTest.choose(quiet, 2);
		quiet.frames(2);
		assertEquals(-1, quiet.screen.songSlot);
		quiet.screen.playSong("/b2", 0);
		// With music off playSong returns before touching the slot.
		assertEquals(-1, quiet.screen.songSlot);
	}

	/** Finishes level 1 through its exit. */
	static Host inShop() throws Exception {
		Host host = new Host().playing(0);
		// Cell (18, 41) in hundredths of a pixel, with 300 a cell.
		host.game.playerX = 18 * 300 + 170;
		host.game.playerY = 41 * 300 + 150;
		host.frames(60);
		assertEquals(30, host.state());
		assertTrue(host.game.inInventory);
		return host;
	}

	/** Moves the shop's cursor to the first of level 1's pieces that holds the item; returns its slot. */
	static int moveCursorTo(Host host, int item) {
		int slot = 0;
		while (host.game.inventorySlots[slot] != item) {
			slot++;
		}
		// Columns first, then rows, for a shop eight slots wide.
		for (int i = 0; i < slot % 8; i++) {
			host.press(Host.RIGHT);
		}
		for (int i = 0; i < slot / 8; i++) {
			host.press(Host.DOWN);
		}
		return slot;
	}
}
