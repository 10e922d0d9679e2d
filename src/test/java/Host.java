import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.ui.EventDispatcher;

/** Starts the MIDlet the way MicroEmulator's headless host does, and drives its frames and keys. */
public final class Host {

	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	public final MainClass midlet;

	public final GameCanvas canvas;

	public final GameScreen screen;

	public final MazeGame game;

	public final Image frame;

	/**
	 * The emulator is set up once for each JVM, with records kept in memory, so a record lasts
	 * across Hosts but not across test runs.
	 */
	private static boolean deviceReady;

	/** The previous start, whose song is stopped on a machine with sound. */
	private static Host last;

	/** A new start with no saved record. */
	public Host() throws Exception {
		this(false);
	}

	public Host(boolean keepRecord) throws Exception {
		if (!deviceReady) {
			Common emulator = (Common) field(new Headless(), Headless.class, "emulator");
			List<String> args = new ArrayList<String>();
			args.add("--rms");
			args.add("memory");
			emulator.initParams(args, new DeviceEntry("Default device", null,
					"org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
			deviceReady = true;
		}
		if (!keepRecord) {
			try {
				// The store the game saves to.
				RecordStore.deleteRecordStore("valeria");
			} catch (RecordStoreException e) {
				// no record yet
			}
		}
		if (last != null) {
			// Stops the last start's song, so players do not pile up.
			last.screen.stopAndClear();
		}
		// Both are static, so every start resets them.
		MazeGame.loadStep = 0;
		GameCanvas.introFrames = 3;
		midlet = new MainClass();
		midlet.startApp();
		canvas = midlet.canvas;
		screen = canvas.renderer;
		game = midlet.game;
		frame = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
		last = this;
	}

	/** Paints one frame as the host would; the frame pacing is not waited for. */
	public void frame() {
		// With a start time of 0 the wait is negative, so waitFrame never sleeps.
		screen.lastFrameTime = 0;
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
		// At most 40 frames, so a start that never finishes fails its test instead of hanging.
		for (int i = 0; i < 40 && (screen.loading || screen.transition > 0 || GameCanvas.introFrames > 0); i++) {
			frame();
		}
		frame();
		return this;
	}

	/** Starts the given level from the main menu, past its intro. */
	public Host playing(int level) {
		started();
		press(FIRE);
		settle();
		for (int i = 0; i < level; i++) {
			press(RIGHT);
		}
		press(SOFT_LEFT);
		frames(2);
		press(SOFT_RIGHT);
		frames(2);
		return this;
	}

	/** A key pressed and released, then one frame. */
	public void press(int keyCode) {
		canvas.keyPressed(keyCode);
		canvas.keyReleased(keyCode);
		frame();
	}

	/** A key held down for some frames. */
	public void hold(int keyCode, int count) {
		canvas.keyPressed(keyCode);
		frames(count);
		canvas.keyReleased(keyCode);
	}

	/** Waits out a screen transition. */
	public void settle() {
		for (int i = 0; i < 10 && screen.transition > 0; i++) {
			frame();
		}
	}

	/** Puts the player at rest at the given cell's usual spot (its middle column, lower part). */
	public void place(int tileX, int tileY) {
		// A cell is 300 units on a side: cell 2 gives x 770.
		game.playerX = tileX * 300 + 170;
		game.playerY = tileY * 300 + 280;
		game.velocityX = 0;
		game.velocityY = 0;
	}

	public int state() {
		return game.scene.state;
	}

	public boolean inMenus() {
		return game.scene.active;
	}

	public int pixel(int x, int y) {
		int[] rgb = new int[1];
		frame.getRGB(rgb, 0, 1, x, y, 1, 1);
		// Drops the alpha.
		return rgb[0] & 0xffffff;
	}

	/** How many of the canvas's frame loops wait in its display's event queue, with that queue's thread held. */
	public int queuedLoops() throws Exception {
		final CountDownLatch held = new CountDownLatch(1), release = new CountDownLatch(1);
		// Blocks the event thread, so the queue can be walked while nothing drains it.
		midlet.display.callSerially(new Runnable() {
			public void run() {
				held.countDown();
				try {
					release.await();
				} catch (InterruptedException e) {
				}
			}
		});
		held.await();
		try {
			int count = 0;
			Object queue = field(midlet.display, Display.class, "eventDispatcher");
			for (Object event = field(queue, EventDispatcher.class, "head"); event != null;
					event = field(event, EventDispatcher.Event.class, "next")) {
				if (event.getClass().getSimpleName().equals("RunnableEvent")
						&& field(event, event.getClass(), "runnable") == canvas) {
					count++;
				}
			}
			return count;
		} finally {
			// Always lets the event thread go, even when the walk throws.
			release.countDown();
		}
	}

	private static Object field(Object owner, Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}
}
