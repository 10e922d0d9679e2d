/*
 * Creates the canvas and game and shares the game's renderer with the canvas; startApp shows the
 * canvas and starts its loop, and pauseApp only sets a flag that GameCanvas.paint handles.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainClass extends MIDlet {
	public Display display;

	public GameCanvas canvas;

	public MazeGame game;

	public static boolean pauseRequested;

	public MainClass() {
		display = Display.getDisplay(this);
		canvas = new GameCanvas(display);
		game = new MazeGame();
		game.mainApp = this;
		canvas.renderer = game.renderer;
		canvas.game = game;
	}

	public final void startApp() {
		display.setCurrent(canvas);
		canvas.startLoop();
	}

	public final void pauseApp() {
		pauseRequested = true;
	}

	public final void destroyApp(boolean unconditional) {
	}
}
