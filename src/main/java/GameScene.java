/**
 * Runs the menu-side scenes: setState switches the renderer's screen and loads sprites on demand,
 * and tick, called each frame by the canvas while the scene is active, dispatches on state to
 * gallery, minimap and level-menu code in MazeGame. The draw methods build panels, menus and
 * bottom bars from tiled sprites. The constructor links itself into the shared renderer, sets its
 * row layout, loads saved progress and enters state 0.
 */
public final class GameScene {

	public MazeGame game;

	public boolean active;

	public GameScreen renderer;

	public int state;

	public boolean showingOverlay;

	public Sprite[] sprites;

	public Sprite currentTile;

	public Sprite backgroundTile;

	public Sprite panelTile;

	public boolean barsVisible;

	public int leftLabelId;

	public int rightLabelId;

	public int frameCount;

	public GameScene(MazeGame mazeGame) {
		showingOverlay = false;
		frameCount = 0;
		game = mazeGame;
		renderer = game.renderer;
		renderer.textTable = MazeGame.textTable;
		renderer.scene = this;
		renderer.rowGap = 4;
		renderer.rowPadding = 5;
		renderer.rowLimit = 31;
		renderer.initRows();
		loadGame();
		setState(0, false);
	}

	public final void saveGame() {
		// Record layout: 56 bytes per level from inventorySlots, then one music byte; loadGame
		// reads the same order, so both must change together.
		renderer.initBuffer("valeria");
		renderer.ensureCapacity(56 * game.levelCount);
		for (int i = 0; i < 56 * game.levelCount; i++) {
			renderer.writeByte(game.inventorySlots[i]);
		}
		if (renderer.musicEnabled) {
			renderer.writeByte((byte) 1);
		} else {
			renderer.writeByte((byte) 0);
		}
		renderer.saveRecord();
	}

	public final void loadGame() {
		// With no saved record the inventory and music setting keep their current values.
		if (!renderer.loadRecord("valeria")) {
			return;
		}
		for (int i = 0; i < 56 * game.levelCount; i++) {
			game.inventorySlots[i] = renderer.readByte();
		}
		if (renderer.readByte() == 1) {
			renderer.musicEnabled = true;
		} else {
			renderer.musicEnabled = false;
		}
		renderer.clearBuffer();
	}

	public final void drawMenuBox() {
		renderer.initMenu();
		int top = renderer.listY - 26;
		drawPanel(renderer.listX, top, renderer.listWidth, renderer.listHeight + 26);
		renderer.drawScriptText(MazeGame.textTable, 8, 0, renderer.selectorX, top + 4, 1);
	}

	public final void handleMenu() {
		renderer.handleAction();
	}

	public final void setState(int stateId, boolean immediate) {
		// Sprites load lazily on any switch into state 0, 30 or 10 while they are unloaded, after
		// HUD images are released to free memory.
		if ((stateId == 0 || stateId == 30 || stateId == 10) && sprites == null) {
			game.releaseHudImages();
			loadSprites();
		}
		// Asking to play from state 0 opens the level menu (32) first, with a transition.
		if (stateId == -1 && state == 0) {
			stateId = 32;
			immediate = false;
		}
		renderer.setRows(10, renderer.contentTop, renderer.height - renderer.contentTop, 8);
		setBars(false, -1, -1);
		renderer.showScreen(stateId, immediate);
		frameCount = 0;
		// State is read after showScreen has run; item 17 is added whenever state is then 0, and
		// tick acts on it through pendingAction.
		switch (state) {
		case 0:
			renderer.insertMenuItem(17, 1);
			break;
		default:
			break;
		}
	}

	public final void tick() {
		// When tickScreen returns true, the state logic and the frame counter are both skipped for
		// this frame.
		if (renderer.tickScreen()) {
			return;
		}
		switch (state) {
		case 0:
			renderer.playSong("/c2", 1);
			if (!renderer.musicEnabled) {
				renderer.stopAndClear();
			}
			if (renderer.pendingAction == 17) {
				// Item 17 opens the picture gallery at the first level.
				game.currentLevel = 0;
				game.inInventory = false;
				setState(30, true);
			}
			break;
		case 2:
		case 3:
			if (renderer.endOfScript) {
				// When the script ends, the right label's id is copied into the left one before
				// the bars are redrawn.
				leftLabelId = rightLabelId;
				drawBars();
			}
			break;
		case 30:
			game.updateInventory();
			break;
		case 31:
			game.drawMinimap();
			break;
		case 32:
			game.drawLevelMenu();
			break;
		default:
			break;
		}
		frameCount++;
	}

	public final void loadSprites() {
		// Slots 0 to 15 come from the packed resource /f, decoded with the palette already held in
		// MazeGame.palette; slot 3 is then replaced by /k.
		sprites = new Sprite[16];
		game.assetLoader = new PngDecoder(renderer);
		game.assetLoader.openWithPalette("/f", false);
		game.assetLoader.readImages(sprites, 0, 15);
		game.assetLoader = null;
		sprites[3] = new Sprite("/k");
		backgroundTile = new Sprite("/s");
		panelTile = new Sprite("/t");
		currentTile = backgroundTile;
	}

	public final void unloadSprites() {
		sprites = null;
		System.gc();
	}

	public final void drawBackdrop() {
		sprites[3].draw(0, renderer.height, 36);
		sprites[0].draw(0, 0, 0);
		drawDialog();
	}

	public final void drawDialog() {
		if (showingOverlay) {
			drawPanel(renderer.listX, renderer.listY - 8, renderer.listWidth, renderer.listHeight + 10);
		} else if (state == 0) {
			sprites[4].draw(83, renderer.height - 83, 0);
		} else if (state == 10) {
			drawMenu(renderer.width / 2 - 60, renderer.height / 2 - 40, 120, 60, 3, 30);
		}
	}

	public final void drawPanel(int x, int y, int w, int h) {
		// The clip extends one pixel past the width and height; it is reset to the full screen
		// once the frame is drawn.
		renderer.setClipClamped(x, y, w + 1, h + 1);
		// Tiles the panel tile inside the panel, then restores the background tile for later
		// full-screen draws.
		currentTile = panelTile;
		drawBackground();
		currentTile = backgroundTile;
		GameScreen.setColor(0xffffff);
		GameScreen.drawFrame(x, y, w, h);
		GameScreen.setClipRect(0, 0, renderer.width, renderer.height);
	}

	public final void drawBackground() {
		if (currentTile == null) {
			GameScreen.setColor(0);
			GameScreen.fillRectSafe(0, 0, renderer.width, renderer.height);
			return;
		}
		// Tiles the current tile from the top-left; the last row and column may be partly off screen.
		for (int x = 0; x < renderer.width; x += currentTile.getWidth()) {
			for (int y = 0; y < renderer.height; y += currentTile.getHeight()) {
				currentTile.draw(x, y, 0);
			}
		}
	}

	public final void drawMenu(int x, int y, int w, int h, int nItems, int titleId) {
		drawPanel(x, y, w, h);
		if (titleId != -1) {
			// With a title, rows begin 23 pixels down with 26 pixels less height: at y 28 and h
			// 100, rows run from 51 over 74 pixels.
			drawPanel(x, y, w, 17);
			renderer.drawScriptText(MazeGame.textTable, titleId, 0, x + 4, y + 3, 0);
			renderer.setRows(0, y + 17 + 3 + 3, h - 17 - 3 - 3 - 3, nItems);
			renderer.baseY = renderer.rowStart;
			return;
		}
		renderer.setRows(0, y + 3, h - 3 - 3, nItems);
	}

	public final void setBars(boolean visible, int leftId, int rightId) {
		barsVisible = visible;
		leftLabelId = leftId;
		rightLabelId = rightId;
	}

	public final void drawBars() {
		if (!barsVisible) {
			return;
		}
		// Labels sit 3 pixels below the top of the 17-pixel bar.
		int y = renderer.height - 17 + 3;
		// The panel starts at x -1 and is two pixels wider and one taller than the visible
		// 17-pixel bar, so it overlaps each screen edge it touches.
		drawPanel(-1, renderer.height - 17, renderer.width + 2, 18);
		if (leftLabelId != -1) {
			renderer.drawScriptText(MazeGame.textTable, leftLabelId, 0, 4, y, 0);
		}
		if (rightLabelId != -1) {
			// Anchor 24 aligns the right label's right edge 4 pixels from the screen edge.
			renderer.drawScriptText(MazeGame.textTable, rightLabelId, 0, renderer.width - 4, y, 24);
		}
	}

	public final void drawStatusIcons(int portraitIdx) {
		sprites[5].draw(renderer.width, 0, 24);
		sprites[6 + portraitIdx].draw(0, 19, 36);
	}

	public final void drawOverlay() {
		drawBackground();
		if (state == 2) {
			drawStatusIcons(2);
			// The menu's bottom sits 25 pixels above the screen bottom, clear of the 17-pixel bar;
			// states 2 and 3 differ only in the title text id.
			drawMenu(8, 28, renderer.width - 16, renderer.height - 16 - 17 - 20, 7, 28);
			setBars(true, 18, 14);
		}
		if (state == 3) {
			drawStatusIcons(2);
			drawMenu(8, 28, renderer.width - 16, renderer.height - 16 - 17 - 20, 7, 6);
			setBars(true, 18, 14);
		}
		drawBars();
	}
}
