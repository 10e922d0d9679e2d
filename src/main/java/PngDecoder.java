/*
 * Reads packed resources through GameScreen.readResource for two kinds of callers: image entries,
 * each rebuilt into a complete PNG byte stream and turned into a Sprite, and text tables, where
 * readTables indexes zero-terminated lines and sections before readLine copies one line into a
 * shared char buffer. Image decoding advances the field pos and text reading uses readPos, both
 * over the data array loaded by open or openWithPalette.
 */
import javax.microedition.lcdui.Image;

/**
 * PNG and resource decoder.
 */
public final class PngDecoder {

	public GameScreen owner;

	public byte[] data;

	public byte[] pngBuffer;

	public int pos;

	public int entryLength;

	public int lineCount;

	public int sectionCount;

	public boolean skipCompressed;

	public static final byte[] PNG_HEADER = { -119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0,
			34, 0, 0, 0, 96, 4, 3, 0, 0, 0, -118, -7, -67, -106, 0, 0, 0, 48, 80, 76, 84, 69 };

	public static final byte[] TRNS_CHUNK = { 0, 0, 0, 1, 116, 82, 78, 83, 0, 64, -26, -40, 102 };

	public static final byte[] IEND_CHUNK = { 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126 };

	public PngDecoder(GameScreen renderer) {
		owner = renderer;
	}

	/**
	 * With withPalette true the first 768 bytes become the global palette and pos skips them; with
	 * false, readImage depends on a palette set earlier.
	 */
	public final void openWithPalette(String name, boolean withPalette) {
		data = owner.readResource(name);
		pngBuffer = new byte[3026];
		if (withPalette) {
			MazeGame.palette = new byte[768];
			for (int i = 0; i < 768; i++) {
				MazeGame.palette[i] = data[i];
			}
			pos += 768;
		}
	}

	// Rebuilds a 4-bit paletted PNG in memory from a packed resource entry
	public final Sprite readImage() {
		// A zero length pair marks an empty slot and yields null after skipping the pair.
		if (data[pos] == 0 && data[pos + 1] == 0) {
			pos += 2;
			return null;
		}
		// Example: length bytes 1 and 5 give 128 + 5 = 133, and pos ends 133 bytes past the end of
		// the pair.
		entryLength = (data[pos + 0] << 7) + data[pos + 1];
		pos += 2;
		if (skipCompressed) {
			pos += entryLength;
			return null;
		}
		for (int i = 0; i < 41; i++) {
			pngBuffer[i] = PNG_HEADER[i];
		}
		pngBuffer[19] = data[2 + pos];
		pngBuffer[23] = data[3 + pos];
		pngBuffer[29] = data[4 + pos];
		pngBuffer[30] = data[5 + pos];
		pngBuffer[31] = data[6 + pos];
		pngBuffer[32] = data[7 + pos];
		int bytesWritten = 41;
		boolean hasTransparentPixel = false;
		for (int paletteIndex = 0; paletteIndex < 16; paletteIndex++) {
			// Each of the 16 entry bytes picks a colour in the 256-entry palette; a negative byte
			// is lifted into 0 to 255, so -1 reads colour 255 at palette offset 765.
			int colourIndex = data[12 + paletteIndex + pos];
			if (colourIndex < 0) {
				colourIndex += 256;
			}
			if (paletteIndex == 0 && colourIndex == 0) {
				hasTransparentPixel = true;
			}
			pngBuffer[41 + 3 * paletteIndex] = MazeGame.palette[3 * colourIndex];
			pngBuffer[41 + 3 * paletteIndex + 1] = MazeGame.palette[3 * colourIndex + 1];
			pngBuffer[41 + 3 * paletteIndex + 2] = MazeGame.palette[3 * colourIndex + 2];
		}
		bytesWritten += 48;
		pngBuffer[89] = data[8 + pos];
		pngBuffer[90] = data[9 + pos];
		pngBuffer[91] = data[10 + pos];
		pngBuffer[92] = data[11 + pos];
		bytesWritten += 4;
		// The 13-byte transparency chunk is added only when palette slot 0 uses colour 0.
		if (hasTransparentPixel) {
			for (int i = 0; i < 13; i++) {
				pngBuffer[93 + i] = TRNS_CHUNK[i];
			}
			bytesWritten += 13;
		}
		// Copies the IDAT chunk from offset 28 of the entry; its packed length follows the entry's.
		int idatLength = (data[pos] << 7) + data[1 + pos];
		for (int i = 0; i < idatLength; i++) {
			pngBuffer[bytesWritten + i] = data[28 + i + pos];
		}
		int totalLength = bytesWritten + idatLength;
		// The whole stream, 41 + 48 + 4, plus 13 if transparent, plus idatLength + 12 bytes, must
		// fit the 3026-byte buffer.
		for (int i = 0; i < 12; i++) {
			pngBuffer[totalLength + i] = IEND_CHUNK[i];
		}
		totalLength += 12;
		Sprite sprite = new Sprite();
		sprite.image = Image.createImage(pngBuffer, 0, totalLength);
		pos += entryLength;
		return sprite;
	}

	public final void readImages(Sprite[] sprites, int startIdx, int endIdx) {
		int i = startIdx;
		while (i <= endIdx) {
			sprites[i] = readImage();
			i++;
		}
	}

	public final void open(String name) {
		data = owner.readResource(name);
	}

	public int readPos;

	public short[] lineOffsets;

	public short[] sectionStarts;

	public char[] charBuf;

	public final int readString() {
		int start = readPos;
		while (data[readPos] != 0) {
			readPos++;
		}
		readPos++;
		return start;
	}

	// A plain little-endian int, summed from each byte's seven high bits and its low bit
	public final int readInt32(int pos) {
		// Example: bytes 5, 0, 0, 0 give (2 << 1) + 1 = 5.
		return ((((data[pos] >> 1 & 127) << 0) + ((data[pos + 1] >> 1 & 127) << 8)
				+ ((data[pos + 2] >> 1 & 127) << 16) + ((data[pos + 3] >> 1 & 127) << 24)) << 1)
				+ (((data[pos] & 1) << 0) + ((data[pos + 1] & 1) << 8) + ((data[pos + 2] & 1) << 16)
						+ ((data[pos + 3] & 1) << 24));
	}

	public final void readTables() {
		int count = 0;
		lineCount = readInt32(0);
		lineOffsets = new short[lineCount];
		sectionCount = readInt32(4);
		sectionStarts = new short[sectionCount];
		readPos = 8;
		for (int i = 0; i < lineCount; i++) {
			// A leading 1 byte marks the first line of a section and is skipped before its string.
			if (data[readPos] == 1) {
				sectionStarts[count] = (short) i;
				count++;
				readPos++;
			}
			lineOffsets[i] = (short) readString();
		}
		charBuf = new char[128];
	}

	public final int readLine(int line, int section) {
		byte b;
		int length = 0;
		// The line number counts from the start of the given section; the line's characters plus a
		// terminating 0 must fit the 128-char buffer.
		int offset = lineOffsets[line + sectionStarts[section]];
		while ((b = data[offset + length]) != 0) {
			charBuf[length] = (char) (b & 127);
			if (b < 0) {
				charBuf[length] += 128;
			}
			length++;
		}
		charBuf[length] = 0;
		return length;
	}
}
