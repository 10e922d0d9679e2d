import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Image;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/** Starts the MIDlet the way MicroEmulator's headless host does, and drives its frames. */
public final class Host {

	public final MainClass midlet;

	public final GameCanvas canvas;

	public final GameScreen screen;

	public final MazeGame game;

	private final Image frame;

	private static boolean deviceReady;

	public Host() throws Exception {
		if (!deviceReady) {
			Field field = Headless.class.getDeclaredField("emulator");
			field.setAccessible(true);
			Common emulator = (Common) field.get(new Headless());
			List<String> args = new ArrayList<String>();
			args.add("--rms");
			args.add("memory");
			emulator.initParams(args, new DeviceEntry("Default device", null,
					"org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
			deviceReady = true;
		}
		MazeGame.loadStep = 0;
		GameCanvas.introFrames = 3;
		midlet = new MainClass();
		midlet.startApp();
		canvas = midlet.canvas;
		screen = canvas.renderer;
		game = midlet.game;
		frame = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
	}

	/** Paints one frame as the host would: the canvas's run step, then its paint. */
	public void frame() {
		canvas.paint(frame.getGraphics());
		if (GameCanvas.introFrames > 0) {
			GameCanvas.introFrames--;
		}
	}

	public void frames(int count) {
		for (int i = 0; i < count; i++) {
			frame();
		}
	}

	/** Paints until loading ends and the main menu's transition has played. */
	public Host started() {
		for (int i = 0; i < 40 && (screen.firstFrame || screen.transition > 0 || GameCanvas.introFrames > 0); i++) {
			frame();
		}
		return this;
	}

	/** A key pressed and released, then one frame. */
	public void press(int keyCode) {
		canvas.keyPressed(keyCode);
		canvas.keyReleased(keyCode);
		frame();
	}

	/** Waits out a screen transition. */
	public void settle() {
		for (int i = 0; i < 10 && screen.transition > 0; i++) {
			frame();
		}
	}

	public int state() {
		return game.gameScreen.state;
	}
}
