import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The game's engine: screen layout, drawing, bitmap text, the menu screens, keys, frame pacing,
 * grids, particles, the saved record and music.
 */
public final class GameScreen {

	/** Menu item ids, which are also their label lines in section 0 of the text table. */
	public static final int ITEM_PLAY = 1;

	public static final int ITEM_MUSIC = 2;

	public static final int ITEM_HELP = 4;

	public static final int ITEM_ABOUT = 5;

	public static final int ITEM_EXIT = 7;

	public static final int ITEM_CONTINUE = 9;

	public static final int ITEM_MAIN_MENU = 10;

	/**
	 * applyScreen shows these items for screen 10, and the main items for every other screen.
	 */
	public static final int[] PAUSE_ITEMS = { ITEM_CONTINUE, ITEM_MAIN_MENU, ITEM_EXIT };

	/** Frames that a non-immediate screen switch takes. */
	public static final int TRANSITION_FRAMES = 4;

	public static Graphics graphics;

	public MazeGame game;

	public GameScene scene;

	public PngDecoder textTable;

	public int width;

	public int height;

	public int panelX;

	public int panelY;

	public int panelWidth;

	public int panelHeight;

	public int hudX;

	public int hudY;

	public int hudWidth;

	public int hudHeight;

	public int contentTop;

	public boolean loading = true;

	/**
	 * The minimum frame length in milliseconds; waitFrame sleeps off whatever part of it a frame
	 * has not used, so at 50 the game runs at most 20 frames a second.
	 */
	public long frameDelay = 50;

	public long lastFrameTime;

	public boolean exitRequested;

	public boolean needsRefresh;

	/**
	 * Only directions 1 to 4 are latched here; pressedKey takes every mapped key and keeps it
	 * until resetKeys.
	 */
	public int heldKey;

	public int pressedKey;

	public byte[] blockData;

	public Sprite fontImage;

	public byte fontHeight;

	/** Left edge of each glyph in the font strip, for characters 32 to 127, and the strip's end. */
	public int[] glyphX;

	public int rowGap;

	public int rowPadding;

	public int rowLimit;

	public int rowHeight;

	public int rowStart;

	public int rowPitch;

	public int rowCount;

	public int baseY;

	public int listX;

	public int listY;

	public int listWidth;

	public int listHeight;

	public int selectorX;

	public int[] mainItems;

	public int[] menuItems;

	public int selection;

	public int pendingAction;

	public int page;

	public boolean endOfScript;

	public int transition;

	public int nextState;

	public byte[] tileOffsets;

	public int spriteMargin;

	public Sprite[] particleFrames;

	/** Per particle: x, y, vx, vy, ax, ay, first frame, last frame, life, age. */
	public int[][] particles;

	public int particleCount;

	public int particleOriginX;

	public int particleOriginY;

	public String recordName;

	public byte[] buffer;

	public int bufferPos;

	public boolean musicEnabled = true;

	public int soundMode;

	public Player player;

	/**
	 * -1 means no song is started, so any slot passed to playSong starts one.
	 */
	public int songSlot = -1;

	public GameScreen(MazeGame mazeGame) {
		game = mazeGame;
	}

	public final void initLayout() {
		width = GameCanvas.screenWidth;
		height = GameCanvas.screenHeight;
		panelX = 0;
		panelY = 0;
		panelWidth = width;
		hudX = 0;
		hudWidth = width;
		contentTop = 20;
	}

	public final void resetMenus() {
		mainItems = new int[] { ITEM_PLAY, ITEM_MUSIC, ITEM_HELP, ITEM_ABOUT, ITEM_EXIT };
		menuItems = mainItems;
		selection = 0;
		pendingAction = 0;
		page = 0;
		endOfScript = false;
	}

	public final void initRows() {
		// Needs fontHeight, so call it after readFontData.
		rowHeight = fontHeight + rowGap;
	}

	// Drawing

	public static final void setColor(int rgb) {
		graphics.setColor(rgb);
	}

	public static final void fillRectSafe(int x, int y, int w, int h) {
		if (w > 0 && h > 0) {
			graphics.fillRect(x, y, w, h);
		}
	}

	public static final void drawFrame(int x, int y, int w, int h) {
		graphics.drawRect(x, y, w, h);
	}

	public static final void setClipRect(int x, int y, int w, int h) {
		graphics.setClip(x, y, w, h);
	}

	public final void setClipClamped(int x, int y, int w, int h) {
		// The right and bottom edges come from the unclamped x and y, so a clip at x = -10 with w
		// = 30 becomes x 0, width 20.
		int right = Math.min(x + w, width);
		int bottom = Math.min(y + h, height);
		x = Math.max(x, 0);
		y = Math.max(y, 0);
		setClipRect(x, y, right - x, bottom - y);
	}

	/** Draws the loading progress; the last step ends the loading frames. */
	public final void showLoading(boolean done) {
		setColor(0);
		fillRectSafe(0, 0, width, height);
		setColor(0xffffff);
		drawFrame(width / 2 - 40, height / 2 - 4, 80, 8);
		// Multiplying before dividing keeps small steps visible: step 3 fills 77 * 3 / 9 = 25
		// pixels, and step 9 fills all 77.
		fillRectSafe(width / 2 - 38, height / 2 - 2, 77 * MazeGame.loadStep / 9, 5);
		if (done) {
			loading = false;
		}
	}

	// Frames and keys

	public final void waitFrame() {
		// A frame that already took longer than frameDelay gets no sleep, and the next frame is
		// not shortened to catch up.
		long wait = frameDelay - (System.currentTimeMillis() - lastFrameTime);
		if (wait > 0) {
			try {
				Thread.sleep(wait);
			} catch (InterruptedException e) {
			}
		}
		// Taken after the sleep, so the next frame is timed from when this one really starts.
		lastFrameTime = System.currentTimeMillis();
	}

	/** 1 left, 2 right, 3 up, 4 down, 5 fire or left soft key, 6 right soft key, 0 any other. */
	public static final int mapKey(int keyCode) {
		switch (keyCode) {
		case -1:
			return 3;
		case -2:
			return 4;
		case -3:
			return 1;
		case -4:
			return 2;
		case -5:
		// The left soft key acts exactly like fire.
		case -6:
			return 5;
		case -7:
			return 6;
		default:
			return 0;
		}
	}

	public final void onKeyPressed(int keyCode) {
		int key = mapKey(keyCode);
		if (key == 0) {
			return;
		}
		if (key <= 4) {
			heldKey = key;
		}
		pressedKey = key;
	}

	public final void onKeyReleased(int keyCode) {
		// Releasing some other key leaves the latched direction held.
		if (mapKey(keyCode) == heldKey) {
			heldKey = 0;
		}
	}

	public final void resetKeys() {
		pressedKey = 0;
	}

	public final void handleExitRequest() {
		if (exitRequested) {
			exitRequested = false;
			scene.active = true;
			// Opens the pause dialog at once, with no transition.
			scene.setState(10, false);
		}
	}

	// Screens

	public final void showScreen(int id, boolean immediate) {
		if (immediate) {
			transition = 0;
			applyScreen(id);
			return;
		}
		// The whole screen repaints while the transition plays.
		needsRefresh = true;
		nextState = id;
		transition = TRANSITION_FRAMES;
	}

	public final void applyScreen(int id) {
		needsRefresh = true;
		pendingAction = 0;
		scene.state = id;
		scene.frameCount = 0;
		if (id == -1) {
			scene.active = false;
			return;
		}
		// Reopening a menu always puts the selection, the page and the script end back at the
		// start.
		menuItems = id == 10 ? PAUSE_ITEMS : mainItems;
		selection = 0;
		page = 0;
		endOfScript = false;
		// Screen 32 reloads the level before it is shown.
		if (id == 32) {
			game.reloadLevel();
		}
	}

	/**
	 * Returns true while a switch's transition plays; otherwise runs and draws the screens this
	 * class owns (menu, pause dialog, text pages) and returns false.
	 */
	public final boolean tickScreen() {
		if (transition > 0) {
			transition--;
			setColor(0);
			// The black fill grows from the top, a quarter of the height each frame, and covers
			// the whole screen on the frame the new screen is applied.
			fillRectSafe(0, 0, width, height * (TRANSITION_FRAMES - transition) / TRANSITION_FRAMES);
			if (transition == 0) {
				applyScreen(nextState);
			}
			return true;
		}
		int state = scene.state;
		if (state == 0 || state == 10) {
			if (needsRefresh) {
				scene.drawBackdrop();
				needsRefresh = false;
			}
			if (state == 0) {
				scene.drawMenuBox();
				drawItems(listX + rowPadding, selectorX, listY + rowPadding, rowHeight);
			} else {
				scene.drawDialog();
				drawItems(width / 2 - 56, width / 2, baseY, rowPitch);
			}
			scene.handleMenu();
		} else if (state == 2 || state == 3) {
			// The right soft key always leaves; fire or the left soft key turns the page and
			// leaves from the last page.
			if (pressedKey == 6 || (pressedKey == 5 && endOfScript)) {
				scene.setState(0, false);
			} else if (pressedKey == 5) {
				page++;
				needsRefresh = true;
			}
			if (needsRefresh) {
				// Screen 2 shows text section 1 and screen 3 shows section 2; section 0 holds the
				// menu labels.
				drawPage(state - 1);
				needsRefresh = false;
			}
		}
		return false;
	}

	/** Draws one page of a text section in the rows that the page's box has set. */
	public final void drawPage(int section) {
		scene.drawOverlay();
		// Lines in the section: the next section's start, or the table's end for the last section,
		// minus this one's start.
		int count = (section + 1 < textTable.sectionCount ? textTable.sectionStarts[section + 1] : textTable.lineCount)
				- textTable.sectionStarts[section];
		for (int i = 0; i < rowCount && page * rowCount + i < count; i++) {
			// Anchor 17 is HCENTER | TOP.
			drawScriptText(textTable, page * rowCount + i, section, width / 2, baseY + i * rowPitch, 17);
		}
		endOfScript = (page + 1) * rowCount >= count;
	}

	public final void drawItems(int markX, int x, int y, int pitch) {
		for (int i = 0; i < menuItems.length; i++) {
			int label = menuItems[i];
			if (label == ITEM_MUSIC && !musicEnabled) {
				label = ITEM_MUSIC + 1;
			}
			drawScriptText(textTable, label, 0, x, y + i * pitch, 17);
			if (i == selection) {
				drawChar('>', markX, y + i * pitch);
			}
		}
	}

	/** Places the main menu's list box for the current items. */
	public final void initMenu() {
		listWidth = 110;
		// Sized for the items at the time of the call, so call it again after insertMenuItem. With
		// 5 items, rows of 12 and padding of 4, the box is 68 high.
		listHeight = menuItems.length * rowHeight + 2 * rowPadding;
		listX = (width - listWidth) / 2;
		listY = contentTop + 26;
		selectorX = width / 2;
	}

	public final void insertMenuItem(int id, int position) {
		for (int i = 0; i < menuItems.length; i++) {
			// An id already in the list is never added twice.
			if (menuItems[i] == id) {
				return;
			}
		}
		int[] items = new int[menuItems.length + 1];
		// position must be between 0 and the current length, or arraycopy throws.
		System.arraycopy(menuItems, 0, items, 0, position);
		items[position] = id;
		System.arraycopy(menuItems, position, items, position + 1, menuItems.length - position);
		// If the main menu is showing, its saved list grows as well, so applyScreen keeps the new
		// item.
		if (menuItems == mainItems) {
			mainItems = items;
		}
		menuItems = items;
	}

	/** Lays out rows in the height below the top; the left edge is unused, since rows are centred. */
	public final void setRows(int left, int top, int height, int rows) {
		rowStart = top;
		rowCount = rows;
		// Integer division leaves the remainder unused at the bottom: 100 / 6 gives rows 16 apart.
		// rows must not be 0.
		rowPitch = height / rows;
	}

	/** Moves the selection and acts on the chosen item; the chosen id stays in pendingAction. */
	public final void handleAction() {
		// Cleared every call, so an id is held only on the frame that fire chose it.
		pendingAction = 0;
		if (pressedKey == 3 && selection > 0) {
			selection--;
		}
		if (pressedKey == 4 && selection < menuItems.length - 1) {
			selection++;
		}
		if (pressedKey != 5) {
			return;
		}
		pendingAction = menuItems[selection];
		switch (pendingAction) {
		case ITEM_PLAY:
		case ITEM_CONTINUE:
			scene.setState(-1, false);
			break;
		case ITEM_MUSIC:
			musicEnabled = !musicEnabled;
			// The music setting is saved the moment it changes.
			scene.saveGame();
			break;
		case ITEM_HELP:
			scene.setState(2, false);
			break;
		case ITEM_ABOUT:
			scene.setState(3, false);
			break;
		case ITEM_MAIN_MENU:
			scene.setState(0, false);
			break;
		case ITEM_EXIT:
			game.mainApp.notifyDestroyed();
			break;
		default:
			break;
		}
	}

	// Bitmap text

	/**
	 * Reads the font height and the glyph widths for characters 32 to 127; the font strip itself is
	 * set in fontImage by the caller.
	 */
	public final int readFontData(Sprite font, PngDecoder source, int offset) {
		fontHeight = source.data[offset];
		glyphX = new int[97];
		// glyphX[0] stays 0 and each entry adds one width: widths 3 and 5 give 0, 3, 8. Uses 97
		// bytes, the height and then 96 widths.
		for (int i = 0; i < 96; i++) {
			glyphX[i + 1] = glyphX[i] + source.data[offset + 1 + i];
		}
		return offset + 97;
	}

	/** The glyph's width in the strip, or -1 for a character the font lacks. */
	public final int glyphWidth(char c) {
		if (c < 32 || c > 127) {
			return -1;
		}
		return glyphX[c - 31] - glyphX[c - 32];
	}

	/** Draws one glyph and returns the advance, one pixel wider than the glyph. */
	public final int drawChar(char c, int x, int y) {
		int w = glyphWidth(c);
		if (w > 0) {
			graphics.drawRegion(fontImage.image, glyphX[c - 32], 0, w, fontHeight, 0, x, y, 0);
		}
		// A missing character returns -1 and so advances 0; a zero-width glyph still advances 1.
		return w + 1;
	}

	public final void drawText(char[] chars, int length, int x, int y, int anchor) {
		int textWidth = 0;
		for (int i = 0; i < length; i++) {
			// Uses the same advance as drawChar, so the width includes the gap after the last
			// glyph: "Play" is 4 * 6 = 24 wide, and centred on 88 it starts at 76.
			textWidth += glyphWidth(chars[i]) + 1;
		}
		if ((anchor & Graphics.HCENTER) != 0) {
			x -= textWidth / 2;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x -= textWidth;
		}
		for (int i = 0; i < length; i++) {
			x += drawChar(chars[i], x, y);
		}
	}

	/** Draws one line of the text table: line `line` of section `section`. */
	public final void drawScriptText(PngDecoder table, int line, int section, int x, int y, int anchor) {
		int length = table.readLine(line, section);
		drawText(table.charBuf, length, x, y, anchor);
	}

	public final void drawNumber(int value, int x, int y, int anchor, int digits) {
		String text = String.valueOf(value);
		// Pads with zeros up to digits characters; a longer number is drawn in full.
		while (text.length() < digits) {
			text = "0" + text;
		}
		drawText(text.toCharArray(), text.length(), x, y, anchor);
	}

	// Resources

	public final byte[] readResource(String name) {
		try {
			InputStream in = getClass().getResourceAsStream(name);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] chunk = new byte[1024];
			int n;
			while ((n = in.read(chunk)) > 0) {
				out.write(chunk, 0, n);
			}
			in.close();
			return out.toByteArray();
		} catch (IOException e) {
			// Any read error becomes an unchecked error that carries the resource name.
			throw new RuntimeException(name);
		}
	}

	/** Reads a block (a little-endian 16-bit length, then the bytes) into blockData. */
	public final int readBlock(PngDecoder source, int offset) {
		// The bytes 0x10 and 0x01 give a length of 16 + 256 = 272. The return value is the offset
		// of the next block.
		int length = (source.data[offset] & 255) + ((source.data[offset + 1] & 255) << 8);
		blockData = new byte[length];
		System.arraycopy(source.data, offset + 2, blockData, 0, length);
		return offset + 2 + length;
	}

	// Grids: the cells, then the width and the height in the last two bytes

	public final byte[] newGrid(int w, int h) {
		byte[] grid = new byte[w * h + 2];
		// Sizes are stored as signed bytes, so each must stay below 128 or it reads back negative.
		grid[w * h] = (byte) w;
		grid[w * h + 1] = (byte) h;
		return grid;
	}

	public final int gridWidth(byte[] grid) {
		return grid[grid.length - 2];
	}

	public final int gridHeight(byte[] grid) {
		return grid[grid.length - 1];
	}

	/** Outside the grid every cell reads 1: a wall on the ground, empty above. */
	public final byte getCell(byte[] grid, int x, int y) {
		if (x < 0 || y < 0 || x >= gridWidth(grid) || y >= gridHeight(grid)) {
			return 1;
		}
		return grid[y * gridWidth(grid) + x];
	}

	public final void setCell(byte[] grid, int x, int y, int value) {
		// Writes outside the grid are ignored.
		if (x >= 0 && y >= 0 && x < gridWidth(grid) && y < gridHeight(grid)) {
			grid[y * gridWidth(grid) + x] = (byte) value;
		}
	}

	public final void copyGrid(byte[] grid, byte[] cells) {
		// cells must hold at least width * height bytes; the size bytes at the end are kept.
		System.arraycopy(cells, 0, grid, 0, grid.length - 2);
	}

	public final void fillGrid(byte[] grid, int value) {
		for (int i = 0; i < grid.length - 2; i++) {
			grid[i] = (byte) value;
		}
	}

	public final int indexOfValue(byte[] grid, int value) {
		for (int i = 0; i < grid.length - 2; i++) {
			// The index is y * width + x.
			if (grid[i] == value) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Draws each cell's tile that falls in the play panel. With spriteMargin set (the object
	 * pass), tiles are shifted by tileOffsets and cells up to the margin outside are drawn too.
	 */
	public final void drawGrid(byte[] grid, Sprite[] tiles, int camX, int camY) {
		int size = game.tileSize;
		// Clamped to the grid, so a camera partly off the map draws only cells that exist.
		int x0 = Math.max(0, (panelX - camX - spriteMargin) / size);
		int y0 = Math.max(0, (panelY - camY - spriteMargin) / size);
		int x1 = Math.min(gridWidth(grid) - 1, (panelX + panelWidth - camX + spriteMargin) / size);
		int y1 = Math.min(gridHeight(grid) - 1, (panelY + panelHeight - camY + spriteMargin) / size);
		for (int y = y0; y <= y1; y++) {
			for (int x = x0; x <= x1; x++) {
				int value = grid[y * gridWidth(grid) + x];
				// Negative values and values without a tile leave the cell undrawn.
				if (value < 0 || value >= tiles.length || tiles[value] == null) {
					continue;
				}
				int dx = camX + x * size;
				int dy = camY + y * size;
				if (spriteMargin != 0) {
					// tileOffsets holds an x and a y byte for each tile value.
					dx += tileOffsets[value * 2];
					dy += tileOffsets[value * 2 + 1];
				}
				tiles[value].draw(dx, dy, 0);
			}
		}
	}

	public final int stepToward(int value, int target, int rate) {
		// Moves by 1/rate of the distance but by at least 1, so it lands exactly on the target
		// without overshooting: 0 toward 10 at rate 4 gives 2, and 9 gives 10. rate must not be 0.
		int step = (target - value) / rate;
		if (step == 0) {
			step = target > value ? 1 : target < value ? -1 : 0;
		}
		return value + step;
	}

	public final int clampValue(int value, int min, int max) {
		return value < min ? min : value > max ? max : value;
	}

	public final int absolute(int value) {
		// Integer.MIN_VALUE comes back unchanged, still negative.
		return value < 0 ? -value : value;
	}

	// Particles, in hundredths of a pixel

	public final void initParticles(int max, Sprite[] frames) {
		particleFrames = frames;
		particles = new int[max][10];
		resetParticles();
	}

	public final void addParticle(int x, int y, int vx, int vy, int ax, int ay, int firstFrame, int lastFrame,
			int life, int flags) {
		for (int i = 0; i < particles.length; i++) {
			int[] s = particles[i];
			// A slot whose life is 0 or less is free; when no slot is free the new particle is
			// dropped.
			if (s[8] <= 0) {
				s[0] = x;
				s[1] = y;
				s[2] = vx;
				s[3] = vy;
				s[4] = ax;
				s[5] = ay;
				s[6] = firstFrame;
				s[7] = lastFrame;
				s[8] = life;
				s[9] = 0;
				particleCount++;
				return;
			}
		}
	}

	public final void updateParticles() {
		particleCount = 0;
		for (int i = 0; i < particles.length; i++) {
			int[] s = particles[i];
			if (s[8] <= 0) {
				continue;
			}
			// Spreads the frames evenly over the life: frames 2 to 5 over a life of 8 show 2 at
			// age 0, 4 at age 4 and 5 at age 7.
			int frame = s[6] + s[9] * (s[7] - s[6] + 1) / s[8];
			particleFrames[frame].draw(particleOriginX + s[0] / 100, particleOriginY + s[1] / 100, Graphics.HCENTER
					| Graphics.VCENTER);
			// Drawn before moving, so the first frame appears at the spawn point. Velocity changes
			// after position, so the acceleration first shows on the second move.
			s[0] += s[2];
			s[1] += s[3];
			s[2] += s[4];
			s[3] += s[5];
			s[9]++;
			if (s[9] >= s[8]) {
				s[8] = 0;
			} else {
				// Counts only the particles that are still alive after this step.
				particleCount++;
			}
		}
	}

	public final void resetParticles() {
		for (int i = 0; i < particles.length; i++) {
			particles[i][8] = 0;
		}
		particleCount = 0;
	}

	// The saved record

	public final void initBuffer(String name) {
		recordName = name;
		buffer = new byte[0];
		bufferPos = 0;
	}

	public final void ensureCapacity(int count) {
		if (bufferPos + count > buffer.length) {
			// Grows to exactly the size needed, copying only the bytes written so far.
			byte[] grown = new byte[bufferPos + count];
			System.arraycopy(buffer, 0, grown, 0, bufferPos);
			buffer = grown;
		}
	}

	public final void writeByte(byte value) {
		ensureCapacity(1);
		buffer[bufferPos++] = value;
	}

	/** Writes the buffer as the store's only record. */
	public final void saveRecord() {
		try {
			RecordStore store = RecordStore.openRecordStore(recordName, true);
			if (store.getNumRecords() == 0) {
				store.addRecord(buffer, 0, bufferPos);
			} else {
				// The record is always kept under id 1, the id the first addRecord gives.
				store.setRecord(1, buffer, 0, bufferPos);
			}
			store.closeRecordStore();
		} catch (RecordStoreException e) {
		}
		// The buffer is dropped whether or not the write worked, so call initBuffer before writing
		// again.
		clearBuffer();
	}

	/** Reads the store's record into the buffer; false when there is none. */
	public final boolean loadRecord(String name) {
		try {
			// A store that does not exist throws and returns false; the buffer is then left as it
			// was.
			RecordStore store = RecordStore.openRecordStore(name, false);
			boolean found = store.getNumRecords() > 0;
			if (found) {
				buffer = store.getRecord(1);
				bufferPos = 0;
			}
			store.closeRecordStore();
			return found;
		} catch (RecordStoreException e) {
			return false;
		}
	}

	public final byte readByte() {
		return buffer[bufferPos++];
	}

	public final void clearBuffer() {
		buffer = null;
		bufferPos = 0;
	}

	// Music

	/** Starts the slot's song, looping, unless music is off or that song was already started. */
	public final void playSong(String resource, int slot) {
		if (!musicEnabled || songSlot == slot) {
			return;
		}
		stopAndClear();
		// Set before the player is made, so a device without sound does not retry the song every
		// frame.
		songSlot = slot;
		try {
			player = Manager.createPlayer(getClass().getResourceAsStream(resource), "audio/midi");
			// -1 loops the song until it is stopped.
			player.setLoopCount(-1);
			player.start();
		} catch (Throwable e) {
			// A device without sound plays on in silence.
			player = null;
		}
	}

	public final void stopAndClear() {
		songSlot = -1;
		if (player != null) {
			try {
				player.stop();
			} catch (Throwable e) {
			}
			// Closed even if stop threw.
			player.close();
			player = null;
		}
	}
}
