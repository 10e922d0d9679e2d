/*
 * Wraps an image loaded from a resource path and draws it through the static GameScreen.graphics,
 * which must be set before draw is called.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * An image that draws itself on the current screen graphics.
 */
public final class Sprite {

	public Image image;

	public Sprite() {
	}

	public Sprite(String resource) {
		try {
			image = Image.createImage(resource);
		} catch (IOException e) {
			// A missing or unreadable resource becomes an unchecked error carrying the path.
			throw new RuntimeException(resource);
		}
	}

	public final int getWidth() {
		return image.getWidth();
	}

	public final int getHeight() {
		return image.getHeight();
	}

	public final void draw(int x, int y, int anchor) {
		GameScreen.graphics.drawImage(image, x, y, anchor);
	}
}
