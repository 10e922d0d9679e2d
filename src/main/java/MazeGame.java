/**
 * Runs a tile-based maze level with assets loaded over several calls, two 48 by 48 tile grids per
 * level, momentum movement with wall collision and ramp hops, and the drawing of the world, HUD, a
 * level-menu preview, a minimap and an unlockable picture grid. loadNextStep is called repeatedly
 * until it returns true, after which runFrame drives each frame through tickFrame, updateGame
 * (called twice when doubleUpdate is set) and renderWorld. updateGame checks a chain of countdown
 * phases (intro, level end, death, exit, unlock) that each return early, so normal movement runs
 * only while all five timers are zero. Player positions are kept in sub-tile units, 300 to a tile,
 * and toPixels turns them into pixels for drawing and grid lookups. State is shared with
 * GameScreen and GameScene through public fields, and the static flags needsRepaint and
 * pictureDirty signal when the HUD or the picture grid must be redrawn.
 */
public final class MazeGame {

    public GameScreen renderer;
    public MainClass mainApp;
    /**
     * Stage counter for loadNextStep; it is static and advances by one after each of stages 0 to
     * 8.
     */
    public static int loadStep;
    /**
     * Set when the picture grid drawn by updateInventory must be redrawn; updateInventory clears
     * it at the end of each call.
     */
    public static boolean pictureDirty;
    /**
     * Advanced once per tickFrame call without wrapping.
     */
    public byte frameCount;
    /**
     * flashPhase and the five byte phases below are stepped once per tickFrame call and wrap:
     * flashPhase over 0..1, spritePhase 0..2, tilePhase 0..3, wavePhase 0..4, pulsePhase 0..5 and
     * cyclePhase 0..9.
     */
    public static byte flashPhase;
    public byte spritePhase;
    public byte tilePhase;
    public byte wavePhase;
    public byte pulsePhase;
    public byte cyclePhase;
    public int frameNumber;
    /**
     * Static flag set whenever health, coins, timer or HUD layout change; renderHud clears it
     * after drawing.
     */
    public static boolean needsRepaint;
    public PngDecoder assetLoader;
    /**
     * Milliseconds between the last two tickFrame calls, clamped to 0..100.
     */
    public int frameDelta;
    public long lastFrameTime;
    /**
     * Running total of frameDelta, reset to 0 once it passes 1000.
     */
    public int elapsedMs;
    public static byte[] palette;
    /**
     * Static decoder opened on the text resource; drawScriptText reads numbered lines from it for
     * panels, menus and the level selector.
     */
    public static PngDecoder textTable;
    public GameScene scene;
    /**
     * Three images from loadHudImages; null means released, and tickFrame loads them again.
     */
    public Sprite[] hudImages;
    public Sprite levelImage;
    /**
     * groundTiles (35 entries), objectTiles (49) and overlayTiles (4) are indexed by the cell
     * values of groundMap, objectMap and tileFlags; several entries are aliases of
     * characterSprites set in load stage 8 and swapped every frame in renderWorld.
     */
    public Sprite[] groundTiles;
    public Sprite[] objectTiles;
    public Sprite[] overlayTiles;
    public Sprite[] characterSprites;
    /**
     * Zero-based index into the six level blocks, levelTimeLimits and the 56-cell slices of
     * inventorySlots.
     */
    public byte currentLevel;
    public byte levelCount;
    public int coinCount;
    public int health;
    /**
     * Counted up during normal play; reaching levelTimeLimits[currentLevel] starts the level-end
     * phase.
     */
    public int levelTicks;
    public int[] levelTimeLimits;
    /**
     * Steps left during which a wall hit costs no health; a damaging hit sets it to 30.
     */
    public int hitCooldown;
    public Sprite mainFont;
    public Sprite panelFont;
    /**
     * When true after the first updateGame, runFrame calls updateGame again in the same frame.
     */
    public boolean doubleUpdate;
    /**
     * 1 selects the 17-pixel HUD strip used during cut-scene phases, 0 the full 41-pixel strip.
     */
    public int shortHudFlag;
    /**
     * playerX, playerY and hopY are in sub-tile units where 300 is one tile; hopY is 0 on the
     * ground and negative while in the air.
     */
    public int playerX;
    public int playerY;
    public int hopY;
    /**
     * Pixel versions of playerX, playerY and hopY, refreshed by toPixels after each move.
     */
    public int playerScreenX;
    public int playerScreenY;
    public int hopOffset;
    /**
     * Grid cell under the player's pixel position, used for object pickups, the unlock trigger and
     * the minimap marker.
     */
    public int tileX;
    public int tileY;
    /**
     * Movement per update step in sub-tile units, clamped to -40..40 after input.
     */
    public int velocityX;
    public int velocityY;
    /**
     * Vertical speed of a hop in sub-tile units; 999 means a hop has started but no arc has been
     * set yet.
     */
    public int hopSpeed;
    /**
     * Pixel corners of the last box tested by isDirectionBlocked; the ramp checks in updateGame
     * read cornerLeft and cornerRight right after that call.
     */
    public int cornerLeft;
    public int cornerTop;
    public int cornerRight;
    public int cornerBottom;
    /**
     * 0 up, 1 down, 2 left, 3 right, matching the direction numbers of isDirectionBlocked and the
     * first four characterSprites.
     */
    public int facing;
    public boolean hopping;
    /**
     * Whether the leading edge touched ramp ground 30 (eastRamp) or 31 (westRamp) on the last
     * update step.
     */
    public boolean eastRamp;
    public boolean westRamp;
    /**
     * runFrame sets this true each frame; the intro and exit phases hide the player by clearing
     * it.
     */
    public boolean playerVisible;
    /**
     * Pixel offset added to world coordinates when drawing; updateCamera keeps it between minus
     * (map size in pixels minus panel size) and 0.
     */
    public int cameraX;
    public int cameraY;
    /**
     * Per-level working copies of the chosen source blocks, so grid edits during play leave the
     * levelN arrays intact for the next loadLevel.
     */
    public byte[] groundLayer;
    public byte[] upperLayer;
    public byte[] groundSource;
    public byte[] upperSource;
    /**
     * Raw ground and upper blocks for each of the six levels, read in load stage 0.
     */
    public byte[] level1Ground;
    public byte[] level1Upper;
    public byte[] level2Ground;
    public byte[] level2Upper;
    public byte[] level3Ground;
    public byte[] level3Upper;
    public byte[] level4Ground;
    public byte[] level4Upper;
    public byte[] level5Ground;
    public byte[] level5Upper;
    public byte[] level6Ground;
    public byte[] level6Upper;
    /**
     * Pairs of drawing offsets per object image: x at index 2*i and y at 2*i+1; alignSprites
     * resolves the 100 and 101 markers, and renderWorld adjusts some entries each frame before
     * handing the table to renderer.tileOffsets.
     */
    public byte[] spriteTable;
    /**
     * groundMap, objectMap and tileFlags are renderer grids read and written only through getCell
     * and setCell.
     */
    public byte[] groundMap;
    public byte[] objectMap;
    /**
     * Per-cell overlay index (1, 2 or 3) computed by markTileFlags and drawn with overlayTiles.
     */
    public byte[] tileFlags;
    public int mapWidth;
    public int mapHeight;
    public int tileSize;
    /**
     * Vertical bob of 0, 1, 2, 1 pixels derived from animTick in renderWorld.
     */
    public byte walkFrame;
    /**
     * runFrame sets this true each frame; the death and unlock phases clear it, which freezes
     * animTick and the level timer.
     */
    public boolean animating;
    public int animTick;
    /**
     * Countdown for the unlock sequence; unlockTileX and unlockTileY name the left of the two
     * ground cells it opens.
     */
    public int unlockTimer;
    public int unlockTileX;
    public int unlockTileY;
    /**
     * Cut-scene countdowns; a non-zero value runs that phase in updateGame instead of normal
     * movement.
     */
    public int introTimer;
    public int exitTimer;
    public int deathTimer;
    public int levelEndTimer;
    /**
     * runFrame clears this each frame; a phase that sets it makes updateCamera aim at targetTileX
     * and targetTileY.
     */
    public boolean cameraLocked;
    /**
     * True while a phase waits for key 5; renderWorld then draws nothing, so the shown panel stays
     * on screen.
     */
    public boolean showingPrompt;
    /**
     * Cell of the first object 15 found during the intro; used by camera locks, the exit phase and
     * the minimap marker.
     */
    public int targetTileX;
    public int targetTileY;
    public int[] collisionOffsets;
    /**
     * inventoryData is the raw block of 56 bytes per level; inventorySlots is the working copy
     * that purchases clear.
     */
    public byte[] inventoryData;
    public byte[] inventorySlots;
    /**
     * Picture-grid cursor, column 0..7 and row 0..6.
     */
    public byte cursorX;
    public byte cursorY;
    /**
     * Picture-grid layout values computed on every updateInventory call.
     */
    public int headerHeight;
    public int gridHeight;
    public int roomHeight;
    /**
     * True when the picture grid was opened from the exit phase; only then do cursor moves,
     * purchases and saving happen.
     */
    public boolean inInventory;

    public MazeGame() {
        // Four groups of four offsets, one group per direction: left x, top y, right x, bottom y,
        // added to the player's sub-tile position. Group 0 (up) spans x-40..x+40 and y-90..y-70, a
        // strip 80 wide and 20 tall above the feet; groups 2 and 3 reach 90 units left or right.
        collisionOffsets = new int[]{
            -40, -90, 40, -70, -40, -20, 40, 0,
            -90, -20, 0, 0, 0, -20, 90, 0
        };
        // Level length in update steps, indexed by currentLevel; with two updateGame calls per
        // frame the timer advances twice per frame.
        levelTimeLimits = new int[]{
            2050, 1800, 6000, 4136, 7500, 3631
        };
        levelCount = 6;
        currentLevel = 0;
        frameDelta = 0;
        // The renderer keeps a reference back to this object; asset loading waits for
        // loadNextStep.
        renderer = new GameScreen(this);
        renderer.initLayout();
        renderer.resetMenus();
        renderer.soundMode = 2;
    }

    /**
     * For each object image from index 2 up to the first null entry, replaces offset marker 100
     * with tileSize minus the image size (align to the far edge) and 101 with half of that
     * (center). Example: tileSize 24 and image width 10 give 14 for 100 and 7 for 101. It needs
     * tileSize set first and rewrites spriteTable in place.
     */
    public void alignSprites() {
        for (int i = 2; objectTiles[i] != null; i++) {
            if (spriteTable[i * 2] == 100) {
                spriteTable[i * 2] = (byte) (tileSize - objectTiles[i].getWidth());
            }
            if (spriteTable[i * 2] == 101) {
                spriteTable[i * 2] = (byte) ((tileSize - objectTiles[i].getWidth()) / 2);
            }
            if (spriteTable[i * 2 + 1] == 100) {
                spriteTable[i * 2 + 1] = (byte) (tileSize - objectTiles[i].getHeight());
            }
            if (spriteTable[i * 2 + 1] == 101) {
                spriteTable[i * 2 + 1] = (byte) ((tileSize - objectTiles[i].getHeight()) / 2);
            }
        }

    }

    /**
     * Does one loading stage per call and returns false after advancing loadStep; stage 9 creates
     * the scene and returns true without advancing. Stages 1 to 7 keep assetLoader open between
     * calls, so a stage that continues reading depends on the stage before it having run.
     */
    public boolean loadNextStep() {
        switch (loadStep) {
            case 0:
                setHudLayout();
                // Drops any earlier text decoder and asks for a collection before opening a new
                // one.
                textTable = null;
                System.gc();
                textTable = new PngDecoder(renderer);
                textTable.open("/a");
                textTable.readTables();
                assetLoader = new PngDecoder(renderer);
                assetLoader.open("/b");
                // Each read returns the offset of the next chunk, so these reads must stay in this
                // exact order. The results are taken from renderer.blockData straight after each
                // read, because the next read replaces that field.
                int nextChunk = renderer.readFontData(null, assetLoader, 0);
                nextChunk = renderer.readBlock(assetLoader, nextChunk);
                level1Ground = renderer.blockData;
                nextChunk = renderer.readBlock(assetLoader, nextChunk);
                level1Upper = renderer.blockData;
                nextChunk = renderer.readBlock(assetLoader, nextChunk);
                level2Ground = renderer.blockData;
                nextChunk = renderer.readBlock(assetLoader, nextChunk);
                level2Upper = renderer.blockData;
                nextChunk = renderer.readBlock(assetLoader, nextChunk);
                level3Ground = renderer.blockData;
                nextChunk = renderer.readBlock(assetLoader, nextChunk);
                level3Upper = renderer.blockData;
                nextChunk = renderer.readBlock(assetLoader, nextChunk);
                level4Ground = renderer.blockData;
                nextChunk = renderer.readBlock(assetLoader, nextChunk);
                level4Upper = renderer.blockData;
                nextChunk = renderer.readBlock(assetLoader, nextChunk);
                level5Ground = renderer.blockData;
                nextChunk = renderer.readBlock(assetLoader, nextChunk);
                level5Upper = renderer.blockData;
                nextChunk = renderer.readBlock(assetLoader, nextChunk);
                level6Ground = renderer.blockData;
                nextChunk = renderer.readBlock(assetLoader, nextChunk);
                level6Upper = renderer.blockData;
                nextChunk = renderer.readBlock(assetLoader, nextChunk);
                spriteTable = renderer.blockData;
                nextChunk = renderer.readBlock(assetLoader, nextChunk);
                inventoryData = renderer.blockData;
                // The block reader is released once every block has been copied out of
                // renderer.blockData.
                assetLoader = null;
                mainFont = new Sprite("/c");
                panelFont = new Sprite("/d");
                // mainFont is the default; showLevelPanel swaps in panelFont only while drawing
                // its text.
                renderer.fontImage = mainFont;
                break;

            case 1:
                // Ground images are read across stages 1 and 2 from the same decoder; stage 2
                // reads from the decoder stage 1 left in assetLoader and then releases it.
                groundTiles = new Sprite[35];
                assetLoader = new PngDecoder(renderer);
                assetLoader.openWithPalette("/g", true);
                assetLoader.readImages(groundTiles, 0, 17);
                break;

            case 2:
                assetLoader.readImages(groundTiles, 18, 34);
                assetLoader = null;
                break;

            case 3:
                // overlayTiles is only allocated here; its entries are filled by aliases in stage
                // 8.
                objectTiles = new Sprite[49];
                overlayTiles = new Sprite[4];
                assetLoader = new PngDecoder(renderer);
                assetLoader.openWithPalette("/h", false);
                assetLoader.readImages(objectTiles, 0, 26);
                break;

            case 4:
                assetLoader.readImages(objectTiles, 27, 45);
                assetLoader = null;
                break;

            case 5:
                // The 72 character images are spread over stages 5 to 7, each continuing from the
                // decoder the previous stage opened.
                characterSprites = new Sprite[72];
                assetLoader = new PngDecoder(renderer);
                assetLoader.openWithPalette("/e", true);
                assetLoader.readImages(characterSprites, 0, 25);
                break;

            case 6:
                assetLoader.readImages(characterSprites, 26, 49);
                break;

            case 7:
                assetLoader.readImages(characterSprites, 50, 71);
                assetLoader = null;
                break;

            case 8:
                // Index 0 of the ground, object and overlay tables all point to one image, and
                // several object slots reuse neighbouring images or the first frame of an
                // animation that renderWorld cycles later.
                objectTiles[0] = groundTiles[0] = overlayTiles[0] = characterSprites[35];
                objectTiles[17] = objectTiles[16];
                objectTiles[26] = objectTiles[25];
                objectTiles[28] = objectTiles[29] = objectTiles[30] = objectTiles[27];
                objectTiles[36] = objectTiles[34];
                objectTiles[42] = objectTiles[41];
                objectTiles[46] = objectTiles[2];
                objectTiles[47] = objectTiles[5];
                objectTiles[9] = characterSprites[38];
                objectTiles[12] = characterSprites[30];
                objectTiles[15] = characterSprites[40];
                objectTiles[24] = characterSprites[40];
                objectTiles[35] = characterSprites[51];
                objectTiles[44] = characterSprites[64];
                objectTiles[45] = characterSprites[68];
                overlayTiles[2] = characterSprites[56];
                overlayTiles[3] = characterSprites[58];
                // tileSize must be known before alignSprites, which computes offsets from it.
                tileSize = groundTiles[0].getWidth();
                alignSprites();
                renderer.initParticles(16, characterSprites);
                // Copies 56 bytes per level (336 for six levels) so that purchases in
                // updateInventory change the copy and leave inventoryData as read.
                inventorySlots = new byte[56 * levelCount];
                for (int i = 0; i < 56 * levelCount; i++) {
                    inventorySlots[i] = inventoryData[i];
                }

                break;

            case 9:
                scene = new GameScene(this);
                scene.active = true;
                return true;
        }
        loadStep++;
        return false;
    }

    /**
     * A HUD height of 17 is used while shortHudFlag is 1, and 41 otherwise. The play panel takes
     * the height left above the HUD strip, which starts where the panel ends.
     */
    public void setHudLayout() {
        renderer.hudHeight = 41;
        if (shortHudFlag == 1) {
            renderer.hudHeight = 17;
        }
        renderer.panelHeight = renderer.height - renderer.hudHeight;
        renderer.hudY = renderer.height - renderer.hudHeight;
    }

    /**
     * Index 2 is the HUD background drawn by renderHud; indices 0 and 1 are the panel backdrops
     * drawn by showLevelPanel.
     */
    public void loadHudImages() {
        hudImages = new Sprite[3];
        hudImages[0] = new Sprite("/j");
        hudImages[1] = new Sprite("/i");
        hudImages[2] = new Sprite("/r");
    }

    /**
     * tickFrame loads the images again on its next call, since it checks for null.
     */
    public void releaseHudImages() {
        hudImages = null;
        System.gc();
    }

    /**
     * Rebuilds the current level from its source blocks, discarding grid edits and resetting
     * player state and timers.
     */
    public void reloadLevel() {
        loadLevel();
    }

    /**
     * Sets every cell to 1, then to 2 where ground 0 sits below a cell that is not 0, 24 or 29, or
     * to 3 where ground 29 sits below such a cell. Example: ground 0 under a cell holding 5 gets
     * flag 2. It is run after loading and again after the unlock changes ground cells, so the
     * overlay follows edits.
     */
    public void markTileFlags() {
        for (int tx = 0; tx < mapWidth; tx++) {
            for (int ty = 0; ty < mapHeight; ty++) {
                byte cell = renderer.getCell(groundMap, tx, ty);
                byte above = renderer.getCell(groundMap, tx, ty - 1);
                renderer.setCell(tileFlags, tx, ty, 1);
                if (cell == 0) {
                    if (above != 0 && above != 24 && above != 29) {
                        renderer.setCell(tileFlags, tx, ty, 2);
                    }
                }
                if (cell == 29 && above != 0 && above != 24 && above != 29) {
                    renderer.setCell(tileFlags, tx, ty, 3);
                }
            }
        }
    }

    /**
     * Both grids are fixed at 48 by 48, so 2304 cells are copied from each source block; a
     * currentLevel outside 0..5 leaves the previous sources in place.
     */
    public void loadLevel() {
        mapWidth = 48;
        mapHeight = 48;
        int count = mapWidth * mapHeight;
        groundLayer = new byte[count];
        upperLayer = new byte[count];
        switch (currentLevel) {
            case 0:
                groundSource = level1Ground;
                upperSource = level1Upper;
                break;

            case 1:
                groundSource = level2Ground;
                upperSource = level2Upper;
                break;

            case 2:
                groundSource = level3Ground;
                upperSource = level3Upper;
                break;

            case 3:
                groundSource = level4Ground;
                upperSource = level4Upper;
                break;

            case 4:
                groundSource = level5Ground;
                upperSource = level5Upper;
                break;

            case 5:
                groundSource = level6Ground;
                upperSource = level6Upper;
                break;
        }
        for (int i = 0; i < count; i++) {
            groundLayer[i] = groundSource[i];
            upperLayer[i] = upperSource[i];
        }

        groundMap = renderer.newGrid(mapWidth, mapHeight);
        objectMap = renderer.newGrid(mapWidth, mapHeight);
        tileFlags = renderer.newGrid(mapWidth, mapHeight);
        renderer.copyGrid(groundMap, groundLayer);
        renderer.copyGrid(objectMap, upperLayer);
        // markTileFlags below overwrites every cell, so this fill only sets a starting value.
        renderer.fillGrid(tileFlags, 1);
        tileSize = groundTiles[0].getWidth();
        markTileFlags();
        facing = 3;
        // The first object cell holding 24 is the start tile; it is replaced with 34 so it is not
        // found again. If none exists, playerX and playerY keep their earlier values and still get
        // the offsets below.
        int found = renderer.indexOfValue(objectMap, 24);
        if (found != -1) {
            tileX = found % mapWidth;
            tileY = found / mapWidth;
            playerX = tileX * 300;
            playerY = tileY * 300;
            renderer.setCell(objectMap, tileX, tileY, 34);
        }
        // Moves the position to the tile center plus 20 right and 130 down. Example: start tile
        // (3,5) gives playerX 900+170 = 1070 and playerY 1500+280 = 1780.
        playerX += 150;
        playerY += 150;
        playerX += 20;
        playerY += 130;
        playerScreenX = toPixels(playerX);
        playerScreenY = toPixels(playerY);
        hopping = false;
        hopY = 0;
        velocityX = 0;
        velocityY = 0;
        hopSpeed = 0;
        // Starting the 100-step intro countdown hands the next updateGame calls to the intro
        // phase.
        introTimer = 100;
        exitTimer = 0;
        deathTimer = 0;
        levelEndTimer = 0;
        needsRepaint = true;
        coinCount = 0;
        health = 100;
        levelTicks = 0;
        hitCooldown = 0;
        renderer.resetParticles();
    }

    /**
     * Scales a sub-tile value to pixels with integer division. Example: tileSize 24 and value 1070
     * give 25680 / 300 = 85.
     */
    public int toPixels(int tile) {
        return tile * tileSize / 300;
    }

    /**
     * Returns true for the walkable case. The ground must be 0, 24 or 29, and the object flag
     * must not be 4 or 6. Callers read a false result as blocked.
     */
    public boolean isWalkable(int tile, int flags) {
        if (tile == 0 || tile == 24 || tile == 29) {
            if (flags != 4) {
                return flags != 6;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Tests a box in front of the player for direction dir (0 up, 1 down, 2 left, 3 right). The
     * box corners come from collisionOffsets[dir*4 .. dir*4+3]. It returns true if any corner
     * fails isWalkable. As a side effect it leaves the corner pixels in cornerLeft, cornerTop,
     * cornerRight and cornerBottom, which updateGame reads straight afterwards.
     */
    public boolean isDirectionBlocked(int dir) {
        cornerLeft = toPixels(playerX + collisionOffsets[dir * 4 + 0]);
        cornerTop = toPixels(playerY + collisionOffsets[dir * 4 + 1]);
        cornerRight = toPixels(playerX + collisionOffsets[dir * 4 + 2]);
        cornerBottom = toPixels(playerY + collisionOffsets[dir * 4 + 3]);
        // Pixel corners divided by tileSize give grid cells; each corner needs both its ground and
        // object values to pass isWalkable.
        byte gTopLeft = renderer.getCell(groundMap, cornerLeft / tileSize, cornerTop / tileSize);
        byte gTopRight = renderer.getCell(groundMap, cornerRight / tileSize, cornerTop / tileSize);
        byte gBottomLeft = renderer.getCell(groundMap, cornerLeft / tileSize, cornerBottom / tileSize);
        byte gBottomRight = renderer.getCell(groundMap, cornerRight / tileSize, cornerBottom / tileSize);
        byte oTopLeft = renderer.getCell(objectMap, cornerLeft / tileSize, cornerTop / tileSize);
        byte oTopRight = renderer.getCell(objectMap, cornerRight / tileSize, cornerTop / tileSize);
        byte oBottomLeft = renderer.getCell(objectMap, cornerLeft / tileSize, cornerBottom / tileSize);
        byte oBottomRight = renderer.getCell(objectMap, cornerRight / tileSize, cornerBottom / tileSize);
        return !isWalkable(gTopLeft, oTopLeft) || !isWalkable(gTopRight, oTopRight) || !isWalkable(gBottomLeft, oBottomLeft) || !isWalkable(gBottomRight, oBottomRight);
    }

    /**
     * Returns 4 for the left third of the current tile, 1 for the middle third and 8 for the right
     * third; getYZone uses 16, 2 and 32 so the two results are distinct bit values. Example:
     * tileSize 24 and playerScreenX % 24 = 10 give 1, because 10 is at least 8 and below 16.
     */
    public int getXZone() {
        int zone = 0;
        if (playerScreenX % tileSize < tileSize / 3) {
            zone += 4;
        } else if (playerScreenX % tileSize < tileSize * 2 / 3) {
            zone++;
        } else {
            zone += 8;
        }
        return zone;
    }

    public int getYZone() {
        int zone = 0;
        if (playerScreenY % tileSize < tileSize / 3) {
            zone += 16;
        } else if (playerScreenY % tileSize < tileSize * 2 / 3) {
            zone += 2;
        } else {
            zone += 32;
        }
        return zone;
    }

    /**
     * Aims to center the player in the panel, half a tile low, and leads against the velocity:
     * velocityX 30 with tileSize 24 shifts the target 48 pixels. Later overrides win, so a camera
     * lock beats the unlock view and the intro shift.
     */
    public void updateCamera() {
        int targetX = -playerScreenX + renderer.panelWidth / 2;
        int targetY = -playerScreenY + renderer.panelHeight / 2 + tileSize / 2;
        int camX = targetX - (velocityX * tileSize) / 15;
        int camY = targetY - (velocityY * tileSize) / 15;
        // Between unlock steps 79 and 41 the camera aims at the boundary between the two cells the
        // unlock opens.
        if (unlockTimer > 40 && unlockTimer < 80) {
            camX = -(unlockTileX + 1) * tileSize + renderer.panelWidth / 2;
            camY = -unlockTileY * tileSize + renderer.panelHeight / 2;
        }
        if (introTimer > 0) {
            camY -= tileSize * 2;
        }
        if (cameraLocked) {
            camX = -targetTileX * tileSize + renderer.panelWidth / 2;
            camY = -targetTileY * tileSize + renderer.panelHeight / 2;
        }
        // The camera eases toward the aim through stepToward, then is clamped so the view stays
        // inside the map.
        cameraX = renderer.stepToward(cameraX, camX, 8);
        cameraY = renderer.stepToward(cameraY, camY, 8);
        cameraX = renderer.clampValue(cameraX, -mapWidth * tileSize + renderer.panelWidth, 0);
        cameraY = renderer.clampValue(cameraY, -mapHeight * tileSize + renderer.panelHeight, 0);
    }

    /**
     * Draws a backdrop image and a white box with a black border at x 63, 110 wide and 86 tall,
     * ending 12 pixels above the panel bottom, with corner images 42 to 45 rounding it. Five text
     * lines come from entry 5*textPage onward, centered vertically: with a line height of 12 the
     * first line starts (86-60)/2 = 13 pixels down.
     */
    public void showLevelPanel(int imageIndex, int textPage) {
        hudImages[imageIndex].draw(0, renderer.panelHeight, 36);
        int top = renderer.panelHeight - 98;
        int innerLeft = 63 + characterSprites[42].getWidth();
        int innerWidth = 110 - characterSprites[42].getWidth() - characterSprites[43].getWidth();
        int innerTop = top + characterSprites[42].getHeight();
        int innerHeight = 86 - characterSprites[42].getHeight() - characterSprites[44].getHeight();
        // The two black fills form a cross inset by the corner sizes, and the white fills one
        // pixel smaller leave a one-pixel black outline.
        GameScreen.setColor(0);
        GameScreen.fillRectSafe(innerLeft, top, innerWidth, 86);
        GameScreen.fillRectSafe(63, innerTop, 110, innerHeight);
        GameScreen.setColor(0xffffff);
        GameScreen.fillRectSafe(innerLeft, top + 1, innerWidth, 84);
        GameScreen.fillRectSafe(64, innerTop, 108, innerHeight);
        characterSprites[42].draw(63, top, 0);
        characterSprites[43].draw(173, top, 24);
        characterSprites[44].draw(63, top + 86, 36);
        characterSprites[45].draw(173, top + 86, 40);
        characterSprites[46].draw(64, top + 72, 24);
        byte lineHeight = renderer.fontHeight;
        int textTop = (86 - 5 * lineHeight) / 2;
        renderer.fontImage = panelFont;
        for (int line = 0; line < 5; line++) {
            renderer.drawScriptText(textTable, 5 * textPage + line, 7, 118, top + textTop + line * lineHeight, 17);
        }
        renderer.fontImage = mainFont;
        needsRepaint = true;
    }

    /**
     * Spawns eight particles at the player's pixel position, passed multiplied by 100 like the
     * velocity pairs; the directions are 45 degrees apart and the horizontal speeds reach 833
     * against 416 vertically, so the ring spreads wider than tall.
     */
    public void spawnBurst() {
        int px = playerScreenX * 100;
        int py = playerScreenY * 100;
        renderer.addParticle(px, py, 0, -416, 0, 0, 34, 34, 6, 0);
        renderer.addParticle(px, py, 583, -291, 0, 0, 34, 34, 6, 0);
        renderer.addParticle(px, py, 833, 0, 0, 0, 34, 34, 6, 0);
        renderer.addParticle(px, py, 583, 291, 0, 0, 34, 34, 6, 0);
        renderer.addParticle(px, py, 0, 416, 0, 0, 34, 34, 6, 0);
        renderer.addParticle(px, py, -583, 291, 0, 0, 34, 34, 6, 0);
        renderer.addParticle(px, py, -833, 0, 0, 0, 34, 34, 6, 0);
        renderer.addParticle(px, py, -583, -291, 0, 0, 34, 34, 6, 0);
    }

    public void updateGame() {
        // Kept so a wall hit can put the player back where this step began.
        int prevX = playerX;
        int prevY = playerY;
        doubleUpdate = true;
        // Intro phase: key 6 jumps to the final step. The countdown shows text page 0 at 80 and
        // waits at 79 for key 5, shows page 1 at 20 and waits at 19, then at 18 raises object
        // image 35 before revealing the player at 1.
        if (introTimer > 0) {
            playerVisible = false;
            if (renderer.pressedKey == 6) {
                renderer.pressedKey = 0;
                introTimer = 1;
                cameraX = -playerScreenX + renderer.panelWidth / 2;
                cameraY = -playerScreenY + renderer.panelHeight / 2;
            }
            // On the first intro frame, the camera looks at the exit tile (object 15) and the HUD
            // switches to its short strip.
            if (introTimer == 100) {
                int found = renderer.indexOfValue(objectMap, 15);
                targetTileX = found % mapWidth;
                targetTileY = found / mapWidth;
                cameraX = -targetTileX * tileSize + renderer.panelWidth / 2;
                cameraY = -targetTileY * tileSize + renderer.panelHeight / 2;
                // spriteTable[71] is the y offset of object image 35 (index 35*2+1); it starts at
                // 32 here.
                objectTiles[35] = characterSprites[51];
                spriteTable[71] = 32;
                shortHudFlag = 1;
                setHudLayout();
                renderer.stopAndClear();
                needsRepaint = true;
            }
            if (introTimer > 60) {
                cameraLocked = true;
            }
            if (introTimer == 80) {
                showLevelPanel(0, 0);
                introTimer--;
            }
            if (introTimer == 79) {
                showingPrompt = true;
                // Returning before the decrement holds the timer at 79 on every call until key 5
                // arrives.
                if (renderer.pressedKey != 5) {
                    return;
                }
                showingPrompt = false;
                needsRepaint = true;
            }
            if (introTimer == 20) {
                showLevelPanel(1, 1);
                introTimer--;
            }
            if (introTimer == 19) {
                showingPrompt = true;
                if (renderer.pressedKey != 5) {
                    return;
                }
                showingPrompt = false;
                needsRepaint = true;
            }
            // Moves object image 35 up one pixel per call from 32 to -12 (44 calls) while swapping
            // its frame every 2 ticks, then jumps to step 1.
            if (introTimer == 18) {
                objectTiles[35] = characterSprites[49 + (animTick / 2) % 2];
                if (spriteTable[71] > -12) {
                    spriteTable[71]--;

                    return;
                }
                introTimer = 1;
            }
            // Clears the start marker and the cell below it to 1.
            if (introTimer == 1) {
                renderer.setCell(objectMap, tileX, tileY + 0, 1);
                renderer.setCell(objectMap, tileX, tileY + 1, 1);
                playerVisible = true;
                needsRepaint = true;
            }
            introTimer--;
            updateCamera();
            return;
        }
        // Level-end phase, started when the level timer runs out. Key 6 jumps to step 1. Between
        // 179 and 120 and again below 60 the camera locks on the target tile; text pages 4, 5 and
        // 3 appear at 140, 80 and 20, each waiting for key 5 one step later. Step 1 returns
        // control to the scene.
        if (levelEndTimer > 0) {
            if (renderer.pressedKey == 6) {
                renderer.pressedKey = 0;
                levelEndTimer = 1;
            }
            if (levelEndTimer == 200) {
                shortHudFlag = 1;
                setHudLayout();
                needsRepaint = true;
                renderer.stopAndClear();
                velocityX = 0;
                velocityY = 0;
            }
            if (levelEndTimer < 180) {
                cameraLocked = true;
            }
            if (levelEndTimer == 140) {
                showLevelPanel(0, 4);
                levelEndTimer--;
            }
            if (levelEndTimer == 139) {
                showingPrompt = true;
                if (renderer.pressedKey != 5) {
                    return;
                }
                showingPrompt = false;
                needsRepaint = true;
            }
            if (levelEndTimer < 120) {
                cameraLocked = false;
            }
            if (levelEndTimer == 80) {
                showLevelPanel(1, 5);
                levelEndTimer--;
            }
            if (levelEndTimer == 79) {
                showingPrompt = true;
                if (renderer.pressedKey != 5) {
                    return;
                }
                showingPrompt = false;
                needsRepaint = true;
            }
            if (levelEndTimer < 60) {
                cameraLocked = true;
            }
            if (levelEndTimer == 20) {
                showLevelPanel(0, 3);
                levelEndTimer--;
            }
            if (levelEndTimer == 19) {
                showingPrompt = true;
                if (renderer.pressedKey != 5) {
                    return;
                }
                showingPrompt = false;
                needsRepaint = true;
            }
            if (levelEndTimer == 1) {
                scene.active = true;
                scene.setState(0, true);
                return;
            }
            levelEndTimer--;
            updateCamera();
            return;
        }
        // Death phase, started when health drops to 0 or below. Key 6 jumps to step 20, which
        // returns control to the scene; pages 2 and 3 appear at 80 and 40, each waiting for key 5
        // one step later.
        if (deathTimer > 0) {
            animating = false;
            if (renderer.pressedKey == 6) {
                renderer.pressedKey = 0;
                deathTimer = 20;
            }
            if (deathTimer == 100) {
                shortHudFlag = 1;
                setHudLayout();
                needsRepaint = true;
                renderer.stopAndClear();
                velocityX = 0;
                velocityY = 0;
            }
            if (deathTimer == 80) {
                showLevelPanel(1, 2);
                deathTimer--;
            }
            if (deathTimer == 79) {
                showingPrompt = true;
                if (renderer.pressedKey != 5) {
                    return;
                }
                showingPrompt = false;
                needsRepaint = true;
            }
            if (deathTimer < 60) {
                cameraLocked = true;
            }
            if (deathTimer == 40) {
                showLevelPanel(0, 3);
                deathTimer--;
            }
            if (deathTimer == 39) {
                showingPrompt = true;
                if (renderer.pressedKey != 5) {
                    return;
                }
                showingPrompt = false;
                needsRepaint = true;
            }
            if (deathTimer == 20) {
                scene.active = true;
                scene.setState(0, true);
                return;
            }
            deathTimer--;
            updateCamera();
            return;
        }
        // Exit phase, started by stepping onto object 15. Key 6 jumps to step 50. At 100 the
        // player is placed on the target tile and that cell cleared; at 80 the cells become 36
        // with 35 above; at 79 object image 35 rises from 12 to -20 one pixel per call; at 50 the
        // picture grid opens with purchases enabled.
        if (exitTimer > 0) {
            playerVisible = false;
            if (renderer.pressedKey == 6) {
                renderer.pressedKey = 0;
                exitTimer = 50;
            }
            if (exitTimer == 100) {
                playerScreenX = targetTileX * tileSize + tileSize / 2;
                playerScreenY = targetTileY * tileSize + tileSize / 6;
                velocityX = 0;
                velocityY = 0;
                renderer.stopAndClear();
                renderer.setCell(objectMap, targetTileX, targetTileY, 1);
            }
            if (exitTimer > 80) {
                playerVisible = true;
            }
            if (exitTimer == 80) {
                renderer.setCell(objectMap, targetTileX, targetTileY, 36);
                renderer.setCell(objectMap, targetTileX, targetTileY - 1, 35);
                spriteTable[71] = 12;
            }
            if (exitTimer == 79) {
                objectTiles[35] = characterSprites[49 + (animTick / 2) % 2];
                if (spriteTable[71] > -20) {
                    spriteTable[71]--;
                    return;
                }
            }
            if (exitTimer == 50) {
                scene.active = true;
                inInventory = true;
                scene.setState(30, true);
            }
            exitTimer--;
            updateCamera();
            return;
        }
        // Unlock phase, started from object 10. tileX and tileY still name the cell that started
        // it, because movement does not run in this phase. At 60 the two target cells become
        // ground 0 with objects 22 and 23, and the flags are recomputed; at 20 the timer jumps to
        // 1, skipping steps 19 to 2.
        if (unlockTimer > 0) {
            animating = false;
            if (unlockTimer == 100) {
                renderer.setCell(objectMap, tileX, tileY, 11);
            }
            if (unlockTimer == 60) {
                renderer.setCell(objectMap, tileX, tileY, 1);
                renderer.setCell(groundMap, unlockTileX, unlockTileY, 0);
                renderer.setCell(groundMap, unlockTileX + 1, unlockTileY, 0);
                renderer.setCell(objectMap, unlockTileX, unlockTileY, 22);
                renderer.setCell(objectMap, unlockTileX + 1, unlockTileY, 23);
                markTileFlags();
            }
            if (unlockTimer == 20) {
                unlockTimer = 1;
            }
            updateCamera();
            unlockTimer--;
            return;
        }
        renderer.playSong("/b2", 0);
        doubleUpdate = true;
        // Back in normal play, the full HUD strip replaces the short one a phase may have left.
        if (shortHudFlag == 1) {
            shortHudFlag = 0;
            setHudLayout();
            needsRepaint = true;
        }
        int moveX = 0;
        int moveY = 0;
        // While not hopping, the arrow keys add 3 per step up to a speed of 30, then 1 per step.
        // Releasing a key eases that axis back toward 0. A blocked direction gets no push.
        if (!hopping) {
            if (renderer.heldKey == 3) {
                if (!isDirectionBlocked(0)) {
                    if (velocityY > -30) {
                        velocityY -= 3;
                    } else {
                        velocityY--;
                    }
                    facing = 0;
                }
            } else if (velocityY < 0) {
                velocityY = renderer.stepToward(velocityY, 0, 16);
            }
            if (renderer.heldKey == 4) {
                if (!isDirectionBlocked(1)) {
                    if (velocityY < 30) {
                        velocityY += 3;
                    } else {
                        velocityY++;
                    }
                    facing = 1;
                }
            } else if (velocityY > 0) {
                velocityY = renderer.stepToward(velocityY, 0, 16);
            }
            if (renderer.heldKey == 1) {
                if (!isDirectionBlocked(2)) {
                    if (velocityX > -30) {
                        velocityX -= 3;
                    } else {
                        velocityX--;
                    }
                    facing = 2;
                }
            } else if (velocityX < 0) {
                velocityX = renderer.stepToward(velocityX, 0, 16);
            }
            if (renderer.heldKey == 2) {
                if (!isDirectionBlocked(3)) {
                    if (velocityX < 30) {
                        velocityX += 3;
                    } else {
                        velocityX++;
                    }
                    facing = 3;
                }
            } else if (velocityX > 0) {
                velocityX = renderer.stepToward(velocityX, 0, 16);
            }
        }
        velocityX = renderer.clampValue(velocityX, -40, 40);
        velocityY = renderer.clampValue(velocityY, -40, 40);
        playerX += velocityX;
        playerY += velocityY;
        // The wall test uses the facing direction after moving, and its stored corners feed the
        // ramp checks below.
        boolean hitWall = isDirectionBlocked(facing);
        // Ramp tiles are checked at the leading edge, using the corners that isDirectionBlocked
        // has just stored. Ground 30 starts a hop only when facing east, and 31 only when facing
        // west.
        eastRamp = renderer.getCell(groundMap, cornerRight / tileSize, playerScreenY / tileSize) == 30;
        westRamp = renderer.getCell(groundMap, cornerLeft / tileSize, playerScreenY / tileSize) == 31;
        // A hop starts only from the ground and only when moving up the ramp in the direction it
        // faces.
        if (!hopping && ((eastRamp && facing == 3) || (westRamp && facing == 2))) {
            hopping = true;
            // 999 marks a hop that has begun but has no arc yet.
            hopSpeed = 999;
        }
        // Walls are ignored while hopping. On a ramp tile the hop offset follows the position
        // within the tile; once off it, hopSpeed acts as a vertical speed that grows by 2 each
        // step. The hop ends when the offset climbs back above 0.
        if (hopping) {
            hitWall = false;
            byte rampTile = renderer.getCell(groundMap, toPixels(playerX) / tileSize, toPixels(playerY) / tileSize);
            boolean onRamp = rampTile == 30 || rampTile == 31;
            // Leaving the ramp while the speed along the facing is below 40 ends the hop on this
            // step; a speed of 40 carries it on through the arc.
            if (facing == 3 && velocityX < 40) {
                velocityX += 3;
                if (!onRamp) {
                    hopping = false;
                }
            }
            if (facing == 2 && velocityX > -40) {
                velocityX -= 3;
                if (!onRamp) {
                    hopping = false;
                }
            }
            // Example for ground 30: 200 units into the tile gives hopY -50, and velocityX 40
            // gives hopSpeed -10. After leaving the ramp hopY goes -60, -68, -74, -78, -80, -80,
            // -78 and back up, passing 0 on the fifteenth step, where the hop ends.
            if (rampTile == 30) {
                hopY = -(playerX % 300) / 4;
                hopSpeed = -velocityX / 4;
            } else if (rampTile == 31) {
                hopY = -(300 - (playerX % 300)) / 4;
                hopSpeed = velocityX / 4;
            } else if (hopSpeed != 999) {
                hopY += hopSpeed;
                hopSpeed += 2;
            }
            if (hopY > 0) {
                hopY = 0;
                hopping = false;
            }
        }
        // Bounces off the wall with reversed velocity. Damage is a fifth of the summed speed when
        // that sum is over 10 and no cooldown runs: velocityX 30 and velocityY 0 cost 6 health and
        // start a 30-step cooldown.
        if (hitWall) {
            playerX = prevX;
            playerY = prevY;
            int impact = renderer.absolute(velocityX) + renderer.absolute(velocityY);
            if (impact > 10 && hitCooldown == 0) {
                health -= impact / 5;
                needsRepaint = true;
                hitCooldown = 30;
                if (health <= 0) {
                    deathTimer = 100;
                }
            }
            velocityX = -velocityX;
            velocityY = -velocityY;
        }
        if (hitCooldown > 0) {
            hitCooldown--;
        }
        playerScreenX = toPixels(playerX);
        playerScreenY = toPixels(playerY);
        hopOffset = toPixels(hopY);
        tileX = playerScreenX / tileSize;
        tileY = playerScreenY / tileSize;
        int xZone = getXZone();
        int yZone = getYZone();
        // Object 10 opens the lowest ground-3 cell in the player's column when standing in the
        // middle third across and outside the top third; object 12 is collected with a burst and a
        // coin; object 15 starts the exit unless the player is in the bottom third.
        switch (renderer.getCell(objectMap, tileX, tileY)) {
            case 10:
                if (xZone == 1) {
                    if (yZone != 16) {
                        unlockTimer = 120;
                        velocityX = 0;
                        velocityY = 0;
                        // The scan keeps the last match, so the lowest row with ground 3 wins;
                        // with no match the unlock cells keep their previous values.
                        for (int row = 0; row < mapHeight; row++) {
                            if (renderer.getCell(groundMap, tileX, row) == 3) {
                                unlockTileX = tileX;
                                unlockTileY = row;
                            }
                        }

                    }
                }
                break;

            case 12:
                renderer.setCell(objectMap, tileX, tileY, 1);
                spawnBurst();
                coinCount++;
                needsRepaint = true;
                break;

            case 15:
                if (yZone != 32) {
                    exitTimer = 100;
                }
                break;
        }
        // The level timer counts only during normal animated play, and the HUD is marked for
        // repaint every 50 ticks so the timer bar grows.
        if (animating && introTimer == 0 && exitTimer == 0) {
            levelTicks++;
            if (levelTicks % 50 == 0) {
                needsRepaint = true;
            }
            if (levelTicks >= levelTimeLimits[currentLevel]) {
                levelEndTimer = 200;
            }
        }
        // Key 5 during play hands control to the scene in state 31.
        if (renderer.pressedKey == 5) {
            scene.active = true;
            scene.setState(31, false);
        }
        updateCamera();
    }

    /**
     * Draws ground, the overlay grid one pixel higher, the player, a shadow bar, a
     * facing-dependent extra sprite, the object grid with offsets and the particles; nothing at
     * all is drawn while a prompt waits, so the panel stays visible.
     */
    public void renderWorld() {
        if (showingPrompt) {
            return;
        }
        if (animating) {
            animTick++;
        }
        // animTick/8%4 gives 0..3, and mapping 3 to 1 yields the bob sequence 0, 1, 2, 1.
        walkFrame = (byte) ((animTick / 8) % 4);
        if (walkFrame == 3) {
            walkFrame = 1;
        }
        renderer.drawGrid(groundMap, groundTiles, cameraX, cameraY);
        renderer.drawGrid(tileFlags, overlayTiles, cameraX, cameraY - 1);
        if (playerVisible) {
            int spriteIndex = facing;
            // The walk frame alternates every 4 ticks only when moving faster than 20 along the
            // facing; a hop uses the second frame throughout.
            if (!hopping && ((facing == 0 && velocityY < -20) || (facing == 1 && velocityY > 20) || (facing == 2 && velocityX < -20) || (facing == 3 && velocityX > 20))) {
                spriteIndex += 4 * ((animTick / 4) % 2);
            }
            if (hopping) {
                spriteIndex += 4;
            }
            characterSprites[spriteIndex].draw(cameraX + playerScreenX, cameraY + playerScreenY + hopOffset + walkFrame, 33);
        }
        // The shadow bar is drawn at the ground position, without hopOffset, while the player is
        // airborne off the ramp.
        if (hopping && !eastRamp && !westRamp) {
            GameScreen.setColor(0);
            GameScreen.fillRectSafe(cameraX + playerScreenX - 8, cameraY + playerScreenY, 16, 3);
        }
        if (playerVisible && deathTimer == 0) {
            if (!hopping) {
                switch (facing) {
                    case 0:
                        characterSprites[10 + ((animTick / 2) % 2)].draw(cameraX + playerScreenX, cameraY + playerScreenY + 2, 33);
                        break;

                    case 1:
                        characterSprites[14 + ((animTick / 2) % 2)].draw(cameraX + playerScreenX, cameraY + playerScreenY, 33);
                        break;

                    case 2:
                        characterSprites[18 + ((animTick / 2) % 4)].draw(cameraX + playerScreenX + 16, cameraY + playerScreenY + 2, 33);
                        break;

                    case 3:
                        characterSprites[22 + ((animTick / 2) % 4)].draw(cameraX + playerScreenX - 16, cameraY + playerScreenY + 2, 33);
                        break;
                }
            }
        }
        // Animation frames are swapped into the tables after the ground and overlay grids are
        // drawn, so those two grids show the new frame on the next call, while object images
        // change before the object grid below.
        groundTiles[0] = characterSprites[35 + ((animTick / 6) % 2)];
        groundTiles[24] = characterSprites[52 + ((animTick / 6) % 2)];
        groundTiles[29] = characterSprites[54 + ((animTick / 6) % 2)];
        overlayTiles[2] = characterSprites[56 + ((animTick / 6) % 2)];
        overlayTiles[3] = characterSprites[58 + ((animTick / 6) % 2)];
        objectTiles[12] = characterSprites[30 + ((animTick / 2) % 4)];
        objectTiles[9] = characterSprites[38 + ((animTick / 16) % 2)];
        objectTiles[15] = characterSprites[40 + ((animTick / 2) % 2)];
        objectTiles[44] = characterSprites[64 + ((animTick / 2) % 2)];
        objectTiles[45] = characterSprites[68 + ((animTick / 2) % 2)];
        // Adds the bob to the y offsets of object images 4, 6, 7, 34 and 36 for this draw only;
        // the matching subtractions after drawing restore the loaded values, so the two blocks
        // must stay paired.
        spriteTable[9] += walkFrame;
        spriteTable[13] += walkFrame;
        spriteTable[15] += walkFrame;
        spriteTable[69] += walkFrame;
        spriteTable[73] += walkFrame;
        // Entries 88 and 90 are the x offsets of object images 44 and 45, recomputed from tileSize
        // every frame.
        spriteTable[88] = (byte) (-(tileSize / 2));
        spriteTable[90] = (byte) (tileSize / 2 + tileSize);
        // The modulo binds before the multiply, giving 0..4*(tileSize-1), folded into a triangle
        // wave from 0 to 2*tileSize. Example: tileSize 24 and animTick 160 give 16*4 = 64, folded
        // to 32, so image 44's offset becomes -12+32 = 20 and image 45's becomes 36-32 = 4.
        int wave = (animTick / 4) % tileSize * 4;
        if (wave >= tileSize * 2) {
            wave = tileSize * 2 - (wave - tileSize * 2);
            objectTiles[44] = characterSprites[66 + ((animTick / 2) % 2)];
        } else {
            objectTiles[45] = characterSprites[70 + ((animTick / 2) % 2)];
        }
        spriteTable[88] += wave;
        spriteTable[90] -= wave;
        renderer.tileOffsets = spriteTable;
        // The margin is set only for the object grid and reset to 0 before anything else draws.
        renderer.spriteMargin = tileSize;
        renderer.drawGrid(objectMap, objectTiles, cameraX, cameraY);
        renderer.spriteMargin = 0;
        spriteTable[9] -= walkFrame;
        spriteTable[13] -= walkFrame;
        spriteTable[15] -= walkFrame;
        spriteTable[69] -= walkFrame;
        spriteTable[73] -= walkFrame;
        // Particles are drawn relative to the camera so they stay fixed to world positions.
        renderer.particleOriginX = cameraX;
        renderer.particleOriginY = cameraY;
        renderer.updateParticles();
        if (introTimer == 0 && deathTimer == 0 && levelEndTimer == 0) {
            characterSprites[61].draw(6, renderer.panelHeight, 36);
        }
    }

    /**
     * During intro, death and level-end phases only the scene's bars are drawn, with label 18 on
     * the left while a prompt waits; otherwise it draws the HUD background, health, coins and the
     * timer bar.
     */
    public void renderHud() {
        if (introTimer > 0 || deathTimer > 0 || levelEndTimer > 0) {
            scene.setBars(true, -1, 20);
            if (showingPrompt) {
                scene.leftLabelId = 18;
            }
            scene.drawBars();
            needsRepaint = false;
            return;
        }
        hudImages[2].draw(0, renderer.hudY, 0);
        renderer.drawNumber(health, 99, renderer.hudY + 18, 24, 0);
        renderer.drawNumber(coinCount, 171, renderer.hudY + 18, 24, 0);
        // The timer bar's width is in proportion to levelTicks over this level's limit. Example:
        // half the limit fills half of (hudWidth - 38).
        int barWidth = (levelTicks * (renderer.hudWidth - 38)) / levelTimeLimits[currentLevel];
        GameScreen.setColor(0xec0000);
        GameScreen.fillRectSafe(38, renderer.hudY + 7, barWidth, 4);
        characterSprites[63].draw(59, renderer.hudY + 35, 17);
        characterSprites[62].draw(157, renderer.hudY + 35, 17);
        needsRepaint = false;
    }

    /**
     * Values 1 to 4 cost 1, 6, 50 and 90 coins; any other value costs 0, so such a slot can be
     * cleared with no coins.
     */
    public int getItemCost(int item) {
        switch (item) {
            case 1:
                return 1;
            case 2:
                return 6;
            case 3:
                return 50;
            case 4:
                return 90;
        }
        return 0;
    }

    /**
     * Loads the picture revealed by the grid for the current level; an index outside 0..5 leaves
     * the previous picture.
     */
    public void loadLevelImage() {
        switch (currentLevel) {
            case 0:
                levelImage = new Sprite("/f1.img");
                break;
            case 1:
                levelImage = new Sprite("/f2.img");
                break;
            case 2:
                levelImage = new Sprite("/f3.img");
                break;
            case 3:
                levelImage = new Sprite("/f4.img");
                break;
            case 4:
                levelImage = new Sprite("/f5.img");
                break;
            case 5:
                levelImage = new Sprite("/f6.img");
                break;
        }
        pictureDirty = true;
    }

    /**
     * Shows the level number and count around text entry 15 on the bottom bar, with arrows only
     * where a neighbouring level exists.
     */
    public void drawLevelSelector() {
        int centerX = renderer.width / 2;
        int rowY = renderer.height - 17 + 3;
        renderer.drawNumber(currentLevel + 1, centerX - 17, rowY, 0, 0);
        renderer.drawScriptText(textTable, 15, 0, centerX, rowY, 17);
        renderer.drawNumber(levelCount, centerX + 10, rowY, 0, 0);
        if (currentLevel > 0) {
            renderer.drawChar('<', centerX - 28, rowY);
        }
        if (currentLevel < levelCount - 1) {
            renderer.drawChar('>', centerX + 20, rowY);
        }
    }

    /**
     * Runs one frame of the picture grid: input, layout, purchase and exit handling, then redraws
     * the grid only when pictureDirty is set or particles are alive. Slot index is currentLevel*56
     * + cursorY*8 + cursorX: level 2, row 3, column 5 gives 112+24+5 = 141.
     */
    public void updateInventory() {
        if (levelImage == null) {
            loadLevelImage();
        }
        if (inInventory) {
            if (renderer.pressedKey == 3 && cursorY > 0) {
                cursorY--;
                pictureDirty = true;
            }
            if (renderer.pressedKey == 4 && cursorY < 6) {
                cursorY++;
                pictureDirty = true;
            }
            if (renderer.pressedKey == 1 && cursorX > 0) {
                cursorX--;
                pictureDirty = true;
            }
            if (renderer.pressedKey == 2 && cursorX < 7) {
                cursorX++;
                pictureDirty = true;
            }
        }
        int slot = currentLevel * 56 + cursorY * 8 + cursorX;
        int cost = getItemCost(inventorySlots[slot]);
        renderer.playSong("/c2", 1);
        gridHeight = levelImage.getHeight() + 6;
        headerHeight = scene.sprites[5].getHeight();
        // The header is dropped if it does not fit above the grid and the 17-pixel bottom bar.
        // Example: height 208 and picture height 150 give gridHeight 156; a 30-pixel header fits
        // under 35, so roomHeight is 161 and the grid starts at 30+2 = 32.
        if (headerHeight > renderer.height - 17 - gridHeight) {
            headerHeight = 0;
        }
        roomHeight = renderer.height - headerHeight - 17;
        int gridTop = headerHeight + (roomHeight - gridHeight) / 2;
        int centerX = renderer.width / 2;
        // Cells are one pixel narrower and shorter than their sprite, so neighbouring cells share
        // a border line.
        int cellW = scene.sprites[9].getWidth() - 1;
        int cellH = scene.sprites[9].getHeight() - 1;
        int gridX = centerX - cellW * 8 / 2;
        int gridY = gridTop + 1;
        // Buying clears the slot and takes its cost in coins, only when enough coins are held.
        if (inInventory && renderer.pressedKey == 5 && inventorySlots[slot] > 0) {
            if (coinCount >= cost) {
                inventorySlots[slot] = 0;
                coinCount -= cost;
                pictureDirty = true;
            }
        }
        if (renderer.pressedKey == 6) {
            if (inInventory) {
                scene.saveGame();
            }
            scene.setState(0, true);
            levelImage = null;
            System.gc();
        }
        if (!inInventory) {
            if (renderer.pressedKey == 2 && currentLevel < levelCount - 1) {
                currentLevel++;
                loadLevelImage();
            }
            if (renderer.pressedKey == 1 && currentLevel > 0) {
                currentLevel--;
                loadLevelImage();
            }
            if (renderer.pressedKey == 6) {
                scene.setState(0, true);
            }
        }
        if (pictureDirty || renderer.particleCount > 0) {
            scene.drawOverlay();
        }
        if (headerHeight > 0) {
            scene.drawStatusIcons(1);
        }
        if (pictureDirty || renderer.particleCount > 0) {
            // The whole picture is drawn at the grid origin clipped to each cleared cell, so each
            // cleared cell shows its matching part; the clip is reset to the full screen after
            // each cell.
            for (int cell = 0; cell < 56; cell++) {
                int cellX = gridX + (cell % 8) * cellW;
                int cellY = gridY + (cell / 8) * cellH;
                if (inventorySlots[currentLevel * 56 + cell] == 0) {
                    GameScreen.setClipRect(cellX, cellY, cellW, cellH);
                    levelImage.draw(gridX + 2, gridY + 2, 0);
                    GameScreen.setClipRect(0, 0, renderer.width, renderer.height);
                }
            }
        }
        if (pictureDirty || renderer.particleCount > 0) {
            GameScreen.setColor(0);
            GameScreen.drawFrame(gridX, gridY, cellW * 8, cellH * 7);
            GameScreen.drawFrame(gridX + 1, gridY + 1, cellW * 8 - 2, cellH * 7 - 2);
        }
        if (pictureDirty || renderer.particleCount > 0) {
            for (int cell = 0; cell < 56; cell++) {
                int cellX = gridX + (cell % 8) * cellW;
                int cellY = gridY + (cell / 8) * cellH;
                byte slotValue = inventorySlots[currentLevel * 56 + cell];
                // Occupied cells draw scene sprite 8 plus the slot value over the picture.
                if (slotValue > 0) {
                    scene.sprites[8 + slotValue].draw(cellX, cellY, 0);
                }
            }
        }
        scene.setBars(true, -1, 12);
        // The buy label appears only when the cell under the cursor has a non-zero cost the coins
        // can cover.
        if (inInventory && cost > 0 && coinCount >= cost) {
            scene.leftLabelId = 11;
        }
        if (inInventory) {
            scene.rightLabelId = 12;
        } else {
            scene.rightLabelId = 14;
        }
        scene.drawBars();
        int footerY = renderer.height - 17 + 3;
        if (inInventory) {
            int iconX = centerX - 10;
            scene.sprites[13].draw(iconX, footerY, 0);
            iconX += 25;
            renderer.drawNumber(coinCount, iconX, footerY, 0, 0);
        }
        if (!inInventory) {
            drawLevelSelector();
        }
        if (inInventory) {
            scene.sprites[14].draw(gridX + cursorX * cellW + 2, gridY + cursorY * cellH + 10, 0);
        }
        pictureDirty = false;
    }

    /**
     * Draws the map at 3 pixels per cell, or 2 below a screen height of 182, centered on screen:
     * width 176 at scale 3 gives originX (176-144)/2 = 16. The map itself is drawn only when
     * scene.frameCount is 0, while the player and target markers blink every 4 frames on every
     * call.
     */
    public void drawMinimap() {
        int scale = 3;
        int margin = 6;
        if (renderer.height < 182) {
            scale = 2;
        } else if (renderer.height < 198) {
            margin = 1;
        }
        int originX = (renderer.width - mapWidth * scale) / 2;
        int originY = (renderer.height - mapHeight * scale) / 2;
        if (scene.frameCount == 0) {
            scene.setBars(true, 14, 14);
            scene.drawOverlay();
            scene.drawMenu(originX - margin, originY - margin - 17, mapWidth * scale + margin * 2, mapHeight * scale + margin * 2 + 17, 8, 19);
            GameScreen.setColor(0x555555);
            GameScreen.fillRectSafe(originX, originY, mapWidth * scale, mapHeight * scale);
            for (int tx = 0; tx < mapWidth; tx++) {
                for (int ty = 0; ty < mapHeight; ty++) {
                    byte groundTile = renderer.getCell(groundMap, tx, ty);
                    byte objTile = renderer.getCell(objectMap, tx, ty);
                    // Walkable cells are blue, coin objects (12) get a yellow dot, ground 3 is
                    // cyan and ramp ground 30 or 31 grey; later fills cover earlier ones in the
                    // same cell.
                    if (isWalkable(groundTile, objTile)) {
                        GameScreen.setColor(0xff);
                        GameScreen.fillRectSafe(originX + tx * scale, originY + ty * scale, scale, scale);
                    }
                    if (objTile == 12) {
                        GameScreen.setColor(0xffff00);
                        GameScreen.fillRectSafe(originX + tx * scale + scale / 2, originY + ty * scale + scale / 2, 1, 1);
                    }
                    if (groundTile == 3) {
                        GameScreen.setColor(0xffff);
                        GameScreen.fillRectSafe(originX + tx * scale, originY + ty * scale, scale, scale);
                    }
                    if (groundTile == 30 || groundTile == 31) {
                        GameScreen.setColor(0xbbbbbb);
                        GameScreen.fillRectSafe(originX + tx * scale, originY + ty * scale, scale, scale);
                    }
                }
            }

        }
        GameScreen.setColor(0xffffff);
        if (scene.frameCount / 4 % 2 == 0) {
            GameScreen.setColor(0xff);
        }
        GameScreen.fillRectSafe(originX + tileX * scale, originY + tileY * scale, scale, scale);
        GameScreen.setColor(0xff0000);
        if (scene.frameCount / 4 % 2 == 0) {
            GameScreen.setColor(0xff);
        }
        GameScreen.fillRectSafe(originX + targetTileX * scale, originY + targetTileY * scale, scale, scale);
        // Any key closes the minimap; the key is consumed so play does not react to it too.
        if (renderer.pressedKey != 0) {
            renderer.pressedKey = 0;
            scene.active = false;
            needsRepaint = true;
        }
    }

    /**
     * Left and right change level and rebuild it, resetting scene.frameCount so the static parts
     * are drawn again and the preview restarts.
     */
    public void drawLevelMenu() {
        if (renderer.pressedKey == 1 && currentLevel > 0) {
            currentLevel--;
            loadLevel();
            scene.frameCount = 0;
        }
        if (renderer.pressedKey == 2 && currentLevel < levelCount - 1) {
            currentLevel++;
            loadLevel();
            scene.frameCount = 0;
        }
        int extra = 24;
        if (renderer.height < 182) {
            extra = 0;
        }
        int menuY = 4 + extra;
        if (scene.frameCount == 0) {
            GameScreen.setClipRect(0, 0, renderer.width, renderer.height);
            scene.drawOverlay();
            if (extra != 0) {
                scene.drawStatusIcons(0);
            }
            // The text box height is clamped to 66..90; its three lines come from entries
            // currentLevel*3 to currentLevel*3+2, spread by a quarter of the row space clamped to
            // 14..99.
            int menuHeight = renderer.clampValue(renderer.height - 102 - extra, 66, 90);
            scene.drawMenu(renderer.width / 2 - 70, menuY, 140, menuHeight, 3, 22 + currentLevel);
            int rowsHeight = menuHeight - 17;
            for (int row = 0; row < 3; row++) {
                int rowY = menuY + 17 + rowsHeight / 2;
                if (row == 0) {
                    rowY -= renderer.clampValue(rowsHeight / 4, 14, 99);
                }
                if (row == 2) {
                    rowY += renderer.clampValue(rowsHeight / 4, 14, 99);
                }
                renderer.drawScriptText(textTable, currentLevel * 3 + row, 8, renderer.width / 2, rowY - renderer.fontHeight / 2, 17);
            }
            int panelX = renderer.width / 2 - 30;
            int panelY = renderer.height - 92;
            scene.drawMenu(panelX, panelY, 60, 70, 3, 29);
            scene.setBars(true, 16, 14);
            scene.drawBars();
            drawLevelSelector();
        }
        int barX = renderer.width / 2 - 28;
        int barY = renderer.height - 72;
        // preview map is drawn one row per frame
        if (scene.frameCount < mapHeight) {
            GameScreen.setColor(0x555555);
            GameScreen.fillRectSafe(barX, barY + scene.frameCount, mapWidth, 1);
            for (int cellX = 0; cellX < mapWidth; cellX++) {
                if (isWalkable(renderer.getCell(groundMap, cellX, scene.frameCount), renderer.getCell(objectMap, cellX, scene.frameCount))) {
                    GameScreen.setColor(0xff);
                    GameScreen.fillRectSafe(barX + cellX, barY + scene.frameCount, 1, 1);
                }
            }

        }
        // Both keys release the level picture before changing scene state: key 5 to state -1 and
        // key 6 to state 0.
        if (renderer.pressedKey == 5) {
            levelImage = null;
            System.gc();
            scene.setState(-1, true);
        }
        if (renderer.pressedKey == 6) {
            levelImage = null;
            System.gc();
            scene.setState(0, true);
        }
    }

    /**
     * Frame bookkeeping: reloads HUD images if released, measures the frame time and steps the
     * phase counters. The first call measures from time 0, so its delta clamps to 100; a clock
     * that moves back gives 0.
     */
    public void tickFrame() {
        frameNumber++;
        if (hudImages == null) {
            scene.unloadSprites();
            loadHudImages();
        }
        long currentTimeMillis = System.currentTimeMillis();
        frameDelta = (int) (currentTimeMillis - lastFrameTime);
        if (frameDelta < 0) {
            frameDelta = 0;
        }
        if (frameDelta > 100) {
            frameDelta = 100;
        }
        lastFrameTime = currentTimeMillis;
        elapsedMs += frameDelta;
        if (elapsedMs > 1000) {
            elapsedMs = 0;
        }
        // Clips drawing to the play panel so the world cannot spill into the HUD strip.
        GameScreen.setClipRect(renderer.panelX, renderer.panelY, renderer.panelWidth, renderer.panelHeight);
        frameCount++;
        flashPhase++;
        if (flashPhase > 1) {
            flashPhase = 0;
        }
        spritePhase++;
        if (spritePhase > 2) {
            spritePhase = 0;
        }
        tilePhase++;
        if (tilePhase > 3) {
            tilePhase = 0;
        }
        wavePhase++;
        if (wavePhase > 4) {
            wavePhase = 0;
        }
        pulsePhase++;
        if (pulsePhase > 5) {
            pulsePhase = 0;
        }
        cyclePhase++;
        if (cyclePhase > 9) {
            cyclePhase = 0;
        }
    }

    /**
     * Resets the per-frame flags before updateGame so each phase sets again only what it needs on
     * that call.
     */
    public void runFrame() {
        tickFrame();
        animating = true;
        playerVisible = true;
        showingPrompt = false;
        cameraLocked = false;
        updateGame();
        // updateGame sets doubleUpdate on entry, so this second call happens unless something it
        // calls clears the flag.
        if (doubleUpdate) {
            updateGame();
            renderer.frameDelay = 80L;
        }
        renderWorld();
        renderer.handleExitRequest();
    }

}
