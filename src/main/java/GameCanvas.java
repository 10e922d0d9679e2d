/*
 * Drives the game on a full-screen Nokia canvas through Display.callSerially: run picks the screen
 * region for the current mode, asks for its repaint and queues itself again, and paint then draws
 * that same mode. Both methods check the modes in one order: intro black frames, loading, active
 * scene, HUD refresh, then gameplay. Screen size, drawing offsets and the intro counter are static
 * and shared. A pause request is handled in paint, which flags an exit and restarts the black
 * intro frames.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements Runnable {
	public Display display;

	public MazeGame game;

	public GameScreen renderer;

	public static int screenWidth;

	public static int screenHeight;

	public static int offsetX;

	public static int offsetY;

	/**
	 * Black frames left before drawing resumes; run counts it down, so from 3 two full-screen
	 * repaints stay black and the third, at 0, repaints the game area.
	 */
	public static int introFrames = 3;

	public boolean looping;

	public final void keyPressed(int keyCode) {
		renderer.onKeyPressed(keyCode);
	}

	public final void keyReleased(int keyCode) {
		renderer.onKeyReleased(keyCode);
	}

	public GameCanvas(Display display) {
		this.display = display;
		screenWidth = getWidth();
		screenHeight = getHeight();
	}

	public final void startLoop() {
		repaintRegion(0, 0, screenWidth, screenHeight);
		// A resume calls this again; the loop that the first call started runs on.
		if (!looping) {
			looping = true;
			display.callSerially(this);
		}
	}

	public final void paint(Graphics graphics) {
		// Published statically so GameScreen's static draw helpers use this frame's Graphics.
		GameScreen.graphics = graphics;
		if (MainClass.pauseRequested) {
			renderer.exitRequested = true;
			MainClass.pauseRequested = false;
			introFrames = 3;
		}
		if (introFrames != 0) {
			GameScreen.setColor(0);
			GameScreen.fillRectSafe(0, 0, screenWidth, screenHeight);
		} else {
			// Game drawing is shifted by the offsets, while the black fill in the intro branch
			// covers the whole unshifted screen.
			graphics.translate(offsetX, offsetY);
			if (renderer.loading) {
				// Each paint while loading runs one more loading step.
				renderer.showLoading(game.loadNextStep());
			} else if (game.scene != null && game.scene.active) {
				game.scene.tick();
				renderer.resetKeys();
				renderer.waitFrame();
			} else if (MazeGame.needsRepaint) {
				game.renderHud();
			} else {
				// Gameplay frames start from a 50-millisecond delay; runFrame sets 80 when the logic
				// runs twice.
				renderer.frameDelay = 50;
				game.runFrame();
				renderer.resetKeys();
				renderer.waitFrame();
			}
		}
	}

	public final void repaintRegion(int x, int y, int w, int h) {
		repaint(x, y, w, h);
	}

	public final void run() {
		if (introFrames != 0) {
			introFrames--;
			if (introFrames != 0) {
				repaintRegion(0, 0, screenWidth, screenHeight);
			} else {
				repaintRegion(offsetX, offsetY, renderer.width, renderer.height);
			}
			display.callSerially(this);
		} else if (renderer.loading) {
			repaintRegion(offsetX, offsetY, renderer.width, renderer.height);
			display.callSerially(this);
		} else if (game.scene != null && game.scene.active) {
			// In scene state 0 with no refresh pending only the list area is repainted; otherwise
			// the whole game area is.
			if (game.scene.state == 0 && !renderer.needsRefresh) {
				repaintRegion(offsetX + renderer.listX, offsetY + renderer.listY, renderer.listWidth,
						renderer.listHeight);
			} else {
				repaintRegion(offsetX, offsetY, renderer.width, renderer.height);
			}
			display.callSerially(this);
		} else if (MazeGame.needsRepaint) {
			repaintRegion(offsetX + renderer.hudX, offsetY + renderer.hudY, renderer.hudWidth,
					renderer.hudHeight);
			display.callSerially(this);
		} else {
			repaintRegion(offsetX + renderer.panelX, offsetY + renderer.panelY, renderer.panelWidth,
					renderer.panelHeight);
			display.callSerially(this);
		}
	}
}
