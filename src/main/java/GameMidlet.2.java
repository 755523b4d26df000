import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class GameMidlet extends MIDlet {

	public static GameMidlet instance;

	// Per font slot (two slots): [0 + slot] mode, [2 + slot] char spacing,
	// [4 + slot] baseline offset, [6 + slot] sprite slot of the glyphs
	public static int[] fontData = new int[8];
	private static final byte[][] nNativeF = new byte[2][];
	private static final byte[][] charmap = new byte[2][];
	private static final Font[] nativeF = new Font[2];
	private static final byte[] soundTypes = new byte[20];
	private static final Object[] sound = new Object[20];
	private static int preSound;
	private static final short[][] shapes = new short[4][];
	private static final byte[][] banks = new byte[4][];
	/**
	 * Grid of each sprite slot, indexed by resId - 6. registerFont overwrites the row count of a
	 * font sprite.
	 */
	public static final int[] spriteRows = { 10, 2, 3, 1 };
	public static final int[] spriteColumns = { 1, 2, 1, 13 };
	// Per sprite slot (four slots): [0 + slot] header (0 = not loaded), [4 + slot] columns,
	// [8 + slot] rows, [12 + slot] frame width, [16 + slot] frame height, [20 + slot] image
	private static final int[] spriteData = new int[24];
	private static final int[] mainMenuIds = { 0, 1, 2, 3, 4, 5 };
	private static final int[] settingsMenuIds = { 41, 42, 43 };
	private static final String[] DIFFICULTY_LABELS = { "\u041b\u0435\u0433\u043a\u043e",
			"\u0421\u043b\u043e\u0436\u043d\u043e", "\u0422\u044f\u0436\u0435\u043b\u043e" };
	/**
	 * Parallel to DIFFICULTY_LABELS.
	 */
	private static final int[] DIFFICULTY_IDS = { 97, 98, 99 };
	private static int screenMainMenu;
	private static int screenSettings;
	private static final int[] tempValues = new int[8];
	public static int state;
	public static int stateTime;
	public static String[] textLines;
	public static int textLineCount;
	public static boolean mSound;
	public static boolean mMusic;
	public static boolean mVibration;
	public static final int[] keyFlags = new int[6];
	public static byte[] mapBytes;
	public static byte[] mapFlags;
	public static byte[] mapTypes;
	public static int[] mapColors;
	public static int mapWidth;
	public static final int[] cameraBounds = new int[3];
	public static int viewX;
	public static int viewY;
	public static short[][] tileShapes;
	public static int[][] tileTable;
	public static byte[] tileKinds;
	public static int worldX;
	public static int worldY;
	public static int worldAngle;
	public static Entity player;
	public static int score;
	public static int lives;
	public static int ammo;
	public static int health;
	public static int timer;
	public static int levelIndex;
	public static int difficulty;
	public static boolean isLevelProgress;
	public static int targetIndex;
	public static Entity target;
	public static int enemyCount;
	public static int[] enemyX;
	public static int[] enemyY;
	public static int[] enemyAngle;
	public static int[] enemyState;
	public static int[] enemyTimer;
	public static final int[] weaponAmmo = new int[3];
	public static Entity[] enemies;
	public static byte[] itemTypes;
	public static byte[] itemFlags;
	public static short[] itemPositions;
	public static byte[] doorStates;
	public static boolean[] levelUnlocked;

	// ── Font ──
	private static final int FONT_IMAGE = -2;
	private static final int FONT_NATIVE = -1;
	private static final int FONT_NONE = 0;

	private static void registerFont(int slot, int resId, int charSpacing, int lineSpacing,
			byte[] charWidths, byte[] charIndexMap) {
		fontData[2 + slot] = charSpacing;
		fontData[4 + slot] = lineSpacing;
		nNativeF[slot] = charWidths;
		charmap[slot] = charIndexMap;
		// Must run before loadSprite below, because loadSpriteSlot reads spriteRows[slot] to split
		// the image. The font sprite gets one row per entry in the width table, and its slot is
		// resId - 6.
		spriteRows[resId - 6] = charWidths.length;
		fontData[6 + slot] = loadSprite(resId);
		fontData[slot] = FONT_IMAGE;
	}

	private static final void loadFont(int slot, int resId) {
		try {
			InputStream is;
			// The system font is created only when openResource returns null. When a stream opens,
			// it is closed and the slot keeps its current mode.
			if ((is = openResource(resId)) != null) {
				is.close();
				return;
			}
			createSystemFont(slot, resId);
		} catch (Exception ex) {
		}
	}

	private static void unloadFont(int slot) {
		// The mode is read before it is cleared, so only an image font releases its sprite.
		int mode = fontData[slot];
		fontData[slot] = FONT_NONE;
		nativeF[slot] = null;
		if (mode == FONT_IMAGE) unloadSprite(fontData[6 + slot]);
	}

	private static final int getCharWidth(int slot) {
		if (fontData[slot] == FONT_IMAGE) return getFrameWidth(fontData[6 + slot]);
		return 0;
	}

	private static final int getCharHeight(int slot) {
		if (fontData[slot] == FONT_IMAGE) return getFrameHeight(fontData[6 + slot]);
		return 0;
	}

	private static int getStringWidth(int slot, String str) {
		if (fontData[slot] == FONT_NATIVE) return nativeF[slot].stringWidth(str);
		// Without a width table the font is monospaced: every character is one frame wide, and no
		// spacing is added.
		if (nNativeF[slot] == null) return str.length() * getCharWidth(slot);
		// n characters get n - 1 gaps. For example, 3 characters with spacing 2 add 4 to the glyph
		// widths.
		int w = (str.length() - 1) * fontData[2 + slot];
		int i = str.length();
		while (--i >= 0)
			w += getCharacterWidth(slot, str.charAt(i));
		return w;
	}

	private static int getCharacterWidth(int slot, char c) {
		if (fontData[slot] == FONT_NATIVE) return nativeF[slot].charWidth(c);
		if (nNativeF[slot] == null) return getCharWidth(slot);
		int index;
		if ((index = getIndex(slot, c)) != -1) return nNativeF[slot][index];
		return 0;
	}

	private static int getFontHeight(int slot) {
		if (fontData[slot] == FONT_NATIVE) return nativeF[slot].getHeight();
		return getCharHeight(slot);
	}

	private static int getFontSpace(int slot) {
		return fontData[2 + slot];
	}

	private static int getFontOffset(int slot) {
		return fontData[4 + slot];
	}

	private static final int getIndex(int slot, char c) {
		// Both lookups start at the space character. Codes below 32, or past the end of the map,
		// give -1.
		int ci = c - 32;
		if (charmap[slot] != null) {
			if (ci >= 0 && ci < charmap[slot].length) return charmap[slot][ci];
			return -1;
		}
		if (ci >= 0) return ci;
		return -1;
	}

	private static void drawText(int slot, Graphics g, String str, int x, int y,
			int anchor) {
		if (fontData[slot] == FONT_NATIVE) {
			// VCENTER (2) is not accepted by Graphics.drawString, so y is moved up half a line and
			// the anchor becomes TOP (16).
			if ((anchor & 2) != 0) {
				y -= getFontHeight(slot) >> 1;
				anchor = (anchor & ~2) | 16;
			}
			g.setFont(nativeF[slot]);
			g.drawString(str, x, y, anchor);
			return;
		}
		// Anchor bits follow Graphics: 8 RIGHT, 1 HCENTER, 32 BOTTOM, 64 BASELINE, and 2 VCENTER.
		// The baseline shift uses the offset stored at [4 + slot].
		if ((anchor & 8) != 0) x -= getStringWidth(slot, str);
		else if ((anchor & 1) != 0) x -= getStringWidth(slot, str) >> 1;
		if ((anchor & 32) != 0) y -= getFontHeight(slot);
		else if ((anchor & 64) != 0) y -= getFontOffset(slot);
		else if ((anchor & 2) != 0) y -= getFontHeight(slot) >> 1;
		for (int i = 0, len = str.length(); i < len; i++) {
			char c = str.charAt(i);
			int index;
			// Characters without a glyph are skipped and do not advance x.
			if ((index = getIndex(slot, c)) != -1 && fontData[slot] == FONT_IMAGE) {
				drawSpriteFrame(fontData[6 + slot], g, index, x, y);
				x += getCharacterWidth(slot, c) + fontData[2 + slot];
			}
		}
	}

	private static int allocFontSlot(int resId) {
		// resId 58 maps to slot 0 and 59 to slot 1. The font is loaded only while its slot is
		// FONT_NONE.
		int slot = resId - 58;
		if (fontData[slot] == FONT_NONE) loadFont(slot, resId);
		return slot;
	}

	private static void freeFontSlot(int resId) {
		unloadFont(resId - 58);
	}

	private static int read_int(InputStream inputstream)
			throws IOException {
		// Big-endian. At end of stream each missing byte reads as 0xff after masking.
		return ((inputstream.read() & 0xff) << 24
				| (inputstream.read() & 0xff) << 16
				| (inputstream.read() & 0xff) << 8 | inputstream.read() & 0xff);
	}

	private static Image createImage(byte[] data, int offset, int length) {
		return Image.createImage(data, offset, length);
	}

	private static short[] read_short(InputStream inputstream)
			throws IOException {
		DataInputStream in = new DataInputStream(inputstream);
		short[] values = new short[in.readUnsignedShort()];
		for (int i = 0; i < values.length; i++)
			values[i] = in.readShort();

		return values;
	}

	// Expands 4-bit-per-channel colors to 8 bits per channel
	private static int[] iColor(short[] packed) {
		int[] colors = new int[packed.length];
		int i = colors.length;
		while (--i >= 0) {
			int color = packed[i] & 65535;
			colors[i] = ((color & 61440) << 12 | (color & 3840) << 8 | (color & 240) << 4 | ((color & 15) << 0));
			// Copies each nibble into both halves of its byte. For example, 0x1234 becomes
			// 0x11223344 in ARGB, with the top nibble as alpha.
			colors[i] |= (colors[i] << 4);
		}
		return colors;
	}

	// ── 16.16 fixed point ──
	private static int floor(int i) {
		// Negative values round toward minus infinity. For example, -1.5 (0xFFFE8000) becomes -2.0
		// (0xFFFE0000).
		return i & ~0xffff;
	}

	public static final int mul(int a, int b) {
		// The long product keeps the high bits. For example, 2.0 * 3.0 is 131072 * 196608 >> 16 =
		// 393216, which is 6.0.
		return (int) ((long) a * b >> 16);
	}

	private static int square(int i) {
		return (int) ((long) i * i >> 16);
	}

	public static final int div(int a, int b) {
		// A zero divisor throws ArithmeticException.
		return (int) (((long) a << 16) / b);
	}

	/**
	 * 1073741824 is 2^30, so 2^30 / (i >> 2) is 2^32 / i, which is 1/x in 16.16. For example, 2.0
	 * (131072) gives 32768, which is 0.5. Any input whose i >> 2 is zero divides by zero.
	 */
	private static int inverse(int i) {
		return 1073741824 / (i >> 2);
	}

	private static int lerp(int from, int to, int t) {
		// t is 16.16: 0 yields from and 65536 yields to.
		return from + (int) ((long) (to - from) * t >> 16);
	}

	// Newton iteration until the step is below 1/16
	private static int sqrt(int i) {
		int root = i;
		int previous;
		do {
			previous = root;
		} while ((root = (int) (root + ((long) i << 16) / root >> 1)) - previous > 4096 || root - previous < -4096);
		return root;
	}

	// Angles are fixed point degrees; 5898240 is 90 degrees
	public static final int sin(int angle) {
		int index;
		// Each table step is 90/64 degrees, 256 steps per turn, and the other three quarters
		// mirror the first one. 64 * angle overflows an int once |angle| exceeds 33554431, which
		// is about 512 degrees.
		if ((index = wrap(64 * angle / 5898240, 0, 256)) <= 64) return sinTable[index];
		if (index <= 128) return sinTable[128 - index];
		if (index <= 192) return -sinTable[index - 128];
		return -sinTable[256 - index];
	}

	public static final int cos(int angle) {
		return sin(angle + 5898240);
	}

	private static int acos(int value) {
		boolean negative = value < 0;
		int abs = Math.abs(clamp(value, -65536, 65536));
		int index;
		// Finds the first table step whose sine reaches |value|. 1.0 gives index 64, which is 0
		// degrees, and 0 gives index 0, which is 90 degrees. The result has 90/64-degree
		// resolution.
		for (index = 0; sinTable[index] < abs; index++) {}
		if (negative) return (64 + index) * 5898240 / 64;
		return (64 - index) * 5898240 / 64;
	}

	private static int acosSigned(int sign, int value) {
		if (sign >= 0) return acos(value);
		return -acos(value);
	}

	// ── Sound ──
	private static final void createSound(int idx, int id, String type) {
		try {
			// A fresh stream is opened here because reading the type in getAMRType consumed the
			// first four bytes.
			Player player = Manager.createPlayer(openResource(id), type);
			sound[idx] = player;
		} catch (Exception ex) {
		}
	}

	// 1 for MIDI ("MThd"), 6 for AMR ("#!AM"), 0 otherwise
	private static byte getAMRType(InputStream is) throws IOException {
		DataInputStream dis = new DataInputStream(is);
		int value = dis.readInt();
		if (value == 0x4d546864) return 1;
		else if (value == 0x2321414d) return 6;
		return 0;
	}

	private static void loadSound(int idx, int id) {
		try {
			byte type = getAMRType(openResource(id));
			if (type == 1) createSound(idx, id, "audio/midi");
			else if (type == 6) createSound(idx, id, "audio/amr");
			// Unrecognised types are stored as 0, so getSound retries loading on every call. An
			// exception here also leaves the type at 0.
			soundTypes[idx] = type;
		} catch (Exception ex) {
		}
	}

	private static final void playSound(int idx, int loop) {
		try {
			if (preSound >= 0 && sound[preSound] != null && idx != preSound) preSound = -1;

			// Stop comes first because setLoopCount is rejected while a Player is started. Each
			// step has its own try, so a failure there still lets start run.
			try {
				((Player) sound[idx]).stop();
			} catch (Exception ex) {
			}
			try {
				((Player) sound[idx]).setLoopCount(loop);
			} catch (Exception ex) {
			}
			((Player) sound[idx]).start();
			preSound = idx;
		} catch (Exception ex) {
		}
	}

	private static void playSoundLoop(int idx, int loop) {
		playSound(idx, loop);
	}

	private static void playSoundOnce(int idx) {
		playSoundLoop(idx, 1);
	}

	private static void stopSound(int idx) {
		if (sound[idx] != null) try {
			((Player) sound[idx]).stop();
		} catch (Exception ex) {
		}
		if (preSound == idx) preSound = -1;
	}

	public static final void stopAllSounds() {
		int i = 20;
		while (--i >= 0)
			stopSound(i);
	}

	private static int getSound(int resId) {
		// resId 68 maps to sound slot 0. The sound arrays hold 20 slots.
		int idx = resId - 68;
		if (soundTypes[idx] == 0) loadSound(idx, resId);
		return idx;
	}

	// ── Tilesets ──
	private static final void readTileset(int tilesetIndex, InputStream is) throws IOException {
		DataInputStream dis = new DataInputStream(is);

		// The layout is shape count (u16), bank size (u16), then two u16 values per shape, then
		// the bank bytes. Values above 32767 read back negative from the short array.
		shapes[tilesetIndex] = new short[dis.readUnsignedShort() << 1];
		banks[tilesetIndex] = new byte[dis.readUnsignedShort()];
		for (int i = 0; i < shapes[tilesetIndex].length; i++)
			shapes[tilesetIndex][i] = (short) dis.readUnsignedShort();

		dis.readFully(banks[tilesetIndex]);
	}

	private static final void loadTileset(int tilesetIndex, int resId) {
		try {
			InputStream is = openResource(resId);

			readTileset(tilesetIndex, is);

			is.close();
		} catch (Exception ex) {
		}
	}

	public static final int getShapeValue(int tilesetIndex, int shape) {
		return shapes[tilesetIndex][shape << 1];
	}

	public static final int getShapeByte(int tilesetIndex, int shape, int offset) {
		// The second short of a shape is its starting offset into the bank.
		return banks[tilesetIndex][shapes[tilesetIndex][(shape << 1) + 1] + offset];
	}

	public static final int getTileset(int resId) {
		int tilesetIndex = resId - 54;
		// A failed load leaves shapes null, so the next call tries again.
		if (shapes[tilesetIndex] == null) loadTileset(tilesetIndex, resId);
		return tilesetIndex;
	}

	// ── Text ──
	private static String[] split(String s, char c) {
		int splitCount = 1;
		int i = s.length();

		while (--i >= 0) {
			if (s.charAt(i) == c) {
				splitCount++;
			}
		}

		// There is one entry per separator plus one. Entries after a trailing separator stay null,
		// and an empty string gives one null entry.
		String[] names = new String[splitCount];
		int currentChar = 0;
		i = 0;
		while (currentChar < s.length()) {
			int tmp;
			if ((tmp = s.indexOf(c, currentChar)) == (-1)) {
				names[i] = s
						.substring(currentChar, s.length());

				break;
			}

			names[i] = s.substring(currentChar, tmp);
			currentChar = tmp + 1;
			i++;
		}

		return names;
	}

	// Word-wraps one line of text to the given width
	private static final String wrapLine(String s, int slot, int maxWidth) {
		StringBuffer sbuffer = new StringBuffer(s.length());
		int lineWidth = 0;
		int end = 0;
		int spacing = getFontSpace(slot);
		for (int start = 0; start < s.length();) {
			for (; start < s.length() && " \t\n\r".indexOf(s.charAt(start)) != -1; start++);
			if ((end = indexOfAny(s, " \t\n\r", start)) == -1)
				end = s.length();
			// A word wider than maxWidth is cut here. The rest becomes the next word, because
			// start moves to end.
			while (getStringWidth(slot,
					s.substring(start, end)) > maxWidth)
				end--;

			// The gap between words is one space plus spacing on both sides.
			int gap = (lineWidth <= 0) ? 0 : (getCharacterWidth(slot, ' ') + spacing * 2);
			int wordWidth;
			if (lineWidth + gap + (wordWidth = getStringWidth(slot,
					s.substring(start, end))) > maxWidth) {
				sbuffer.append('\n');
				lineWidth = 0;
			}
			if (lineWidth > 0) {
				sbuffer.append(' ');
				lineWidth += gap;
			}
			sbuffer.append(s.substring(start, end));
			lineWidth += wordWidth;
			start = end;
		}

		return sbuffer.toString();
	}

	private static String wrapText(String s, int slot, int maxWidth) {
		StringBuffer sbuffer = new StringBuffer(s.length());
		int start = 0;
		// Using <= keeps an empty last line after a trailing newline. Explicit newlines are copied
		// through unchanged.
		while (start <= s.length()) {
			int end;
			if ((end = s.indexOf('\n', start)) == -1)
				end = s.length();
			sbuffer.append(wrapLine(
					s.substring(start, end), slot, maxWidth));
			if (end < s.length())
				sbuffer.append(s.charAt(end));
			start = end + 1;
		}

		return sbuffer.toString();
	}

	private static int indexOfAny(String s, String chars, int from) {
		for (int first = s.length(), k = chars.length(); --k >= 0;) {
			int found;
			if ((found = s.indexOf(chars.charAt(k), from)) > 0)
				first = Math.min(found, first);
		}

		return (first < s.length()) ? first : -1;
	}

	private static String replace(String s, String target, String replacement) {
		int index;
		// Replacement text is not rescanned. target must not be empty.
		if ((index = s.indexOf(target)) < 0)
			return s;
		else
			return new StringBuffer().append(s.substring(0, index))
					.append(replacement).append(replace(s.substring(index + target.length()), target, replacement))
					.toString();
	}

	private static String pad(String s, int width, char c) {
		StringBuffer sbuffer = new StringBuffer(width);
		// Pads on the left, and longer strings come back unchanged. For example, pad("7", 3, '0')
		// gives "007".
		int count = width - s.length();
		while (--count >= 0)
			sbuffer.append(c);

		return sbuffer.append(s).toString();
	}

	private static String inject(String s, String s1) {
		// "%%" is collapsed first, so "%%1" also ends up substituted.
		return replace(
				replace(s, "%%",
						"%"),
				"%1", s1);
	}

	// ── Sprites ──
	private static final void setupSprite(int slot, int image, int columns,
			int rows) {
		spriteData[20 + slot] = image;
		spriteData[4 + slot] = columns;
		spriteData[8 + slot] = rows;
		// Integer division drops leftover pixels at the right and bottom edges.
		spriteData[12 + slot] = getImageWidth(image) / columns;
		spriteData[16 + slot] = getImageHeight(image) / rows;
	}

	private static final void loadSpriteSlot(int slot, int resId) {
		try {
			InputStream is = openResource(resId);
			// The header comes from the first four bytes. A nonzero value marks the slot as loaded
			// for getSprite.
			spriteData[slot] = read_int(is);
			is.close();
			setupSprite(slot, loadImage(resId), spriteColumns[slot], spriteRows[slot]);
		} catch (Exception ex) {
		}
	}

	private static int loadSprite(int resId) {
		int slot;
		loadSpriteSlot(slot = resId - 6, resId);
		return slot;
	}

	private static void unloadSprite(int slot) {
		// Clearing the header makes getSprite load the slot again.
		spriteData[slot] = 0;
		unloadImage(spriteData[20 + slot]);
	}

	private static int getFrameWidth(int slot) {
		return spriteData[12 + slot];
	}

	private static int getFrameHeight(int slot) {
		return spriteData[16 + slot];
	}

	private static void drawSpriteFrame(int slot, Graphics g, int frameIndex, int x, int y) {
		// Frames are numbered row by row. For example, with 13 columns, frame 15 is column 2 of
		// row 1.
		int frameX = frameIndex % spriteData[4 + slot] * spriteData[12 + slot];
		int frameY = frameIndex / spriteData[4 + slot] * spriteData[16 + slot];
		// 20 is TOP | LEFT.
		drawImageFrame(spriteData[20 + slot], g, frameX, frameY,
				spriteData[12 + slot], spriteData[16 + slot], x, y, 20);
	}

	private static int getSprite(int resId) {
		int slot = resId - 6;
		if (spriteData[slot] == 0) loadSpriteSlot(slot, resId);
		return slot;
	}

	private static void freeSprite(int resId) {
		unloadSprite(resId - 6);
	}

	private static void vibrate(int time) {
		Display.getDisplay(instance).vibrate(time);
	}

	// ── Menus ──
	private static void showTitleScreen() {
		isLevelProgress = false;
		showScreen(createTitleScreen());
	}

	private static void showResultScreen(boolean won) {
		playMusic(68);
		showScreen(createResultScreen(2, won));
	}

	private static void showDefeatScreen() {
		playMusic(68);
		showScreen(createTextScreen(0, "\u0412\u0441\u0442\u0440\u0435\u0447\u043d\u043e\u0435 \u043d\u0430\u0441\u0442\u0443\u043f\u0430\u0442\u0435\u043b\u044c\u043d\u043e\u0435 \u043d\u0430\u043f\u0430\u0434\u0435\u043d\u0438\u0435 \u0431\u044b\u043b\u043e \u043f\u043e\u043b\u043d\u044b\u043c \u043f\u0440\u043e\u0432\u0430\u043b\u043e\u043c. \u0411\u043e\u043b\u044c\u0448\u0438\u043d\u0441\u0442\u0432\u043e \u0431\u043e\u0435\u0432\u044b\u0445 \u043a\u0440\u0435\u0439\u0441\u0435\u0440\u043e\u0432 \u043f\u043e\u043f\u0430\u043b\u0438 \u0432 \u0440\u0443\u043a\u0438 \u0432\u0440\u0430\u0433\u043e\u0432, \u0432 \u0442\u043e \u0432\u0440\u0435\u043c\u044f \u043a\u0430\u043a \u043e\u0441\u0442\u0430\u043b\u044c\u043d\u044b\u0435 \u043e\u0442\u0441\u0442\u0443\u043f\u0430\u043b\u0438, \u0447\u0442\u043e\u0431\u044b \u043f\u0435\u0440\u0435\u0433\u0440\u0443\u043f\u043f\u0438\u0440\u043e\u0432\u0430\u0442\u044c\u0441\u044f. "));
	}

	private static void showIntroScreen() {
		showScreen(createTextScreen(1, "\u041a\u0440\u0435\u0439\u0441\u0435\u0440 UFSS \"\u041d\u041e\u0412\u0410\", \u043d\u0430 \u043a\u043e\u0442\u043e\u0440\u043e\u043c \u0432\u044b \u0441\u043b\u0443\u0436\u0438\u0442\u0435, \u0431\u044b\u043b \u0437\u0430\u0445\u0432\u0430\u0447\u0435\u043d \u0432\u0440\u0430\u0436\u0435\u0441\u043a\u0438\u043c\u0438 \u0441\u0438\u043b\u0430\u043c\u0438. \u0412\u0430\u0448 \u0435\u0434\u0438\u043d\u0441\u0442\u0432\u0435\u043d\u043d\u044b\u0439 \u0432\u044b\u0445\u043e\u0434 - \u043d\u0430\u0439\u0442\u0438 \u043f\u043e\u0441\u043b\u0435\u0434\u043d\u044e\u044e \u044d\u0432\u0430\u043a\u0443\u0430\u0446\u0438\u043e\u043d\u043d\u0443\u044e \u043a\u0430\u043f\u0441\u0443\u043b\u0443 \u0438 \u043f\u0440\u0438\u0437\u0435\u043c\u043b\u0438\u0442\u044c\u0441\u044f \u0432 \u0441\u0442\u0430\u0440\u043e\u0439 \u043a\u043e\u043b\u043e\u043d\u0438\u0438."));
	}

	// The entry with id 0 is shown only when a saved game exists
	private static final void buildMainMenuItems() {
		int length = mainMenuIds.length;
		// Assumes exactly one entry has id 0. mainMenuLabels must be parallel to mainMenuIds.
		if (!hasSavedGame()) length--;
		String[] items = new String[length];
		int[] ids = new int[length];
		int k = 0;
		for (int i = 0; i < mainMenuLabels.length; i++) {
			if (mainMenuIds[i] != 0 || hasSavedGame()) {
				items[k] = mainMenuLabels[i];
				ids[k] = mainMenuIds[i];
				k++;
			}
		}
		setMenuItems(items, ids);
	}

	private static void showMainMenu(boolean resetFirst) {
		playMusic(68);
		int s = allocScreen(3);
		if (resetFirst) resetSession();
		screenMainMenu = allocList(3);
		buildMainMenuItems();
		attachList(s, screenMainMenu);
		addCommand(s, 1, "\u041d\u0430\u0437\u0430\u0434", 10);
		showScreen(s);
	}

	private static final void buildSettingsMenu() {
		setMenuItems(new String[] {
				inject("\u0417\u0432\u0443\u043a: %1",
						mSound ? "\u0432\u043a\u043b." : "\u0432\u044b\u043a\u043b."),
				inject("\u041c\u0443\u0437\u044b\u043a\u0430: %1",
						mMusic ? "\u0432\u043a\u043b." : "\u0432\u044b\u043a\u043b."),
				inject("\u0412\u0438\u0431\u0440\u0430: %1",
						mVibration ? "\u0432\u043a\u043b." : "\u0432\u044b\u043a\u043b.") },
				settingsMenuIds);
	}

	private static void showSettingsMenu() {
		int s = allocScreen(5);
		screenSettings = allocList(5);

		buildSettingsMenu();

		attachList(s, screenSettings);
		addCommand(s, 1, "\u041d\u0430\u0437\u0430\u0434", 10);
		showScreen(s);
	}

	private static void showDifficultyMenu(int selected) {
		int s = allocScreen(8);
		int list = allocList(8);
		setTitle("\u0412\u044b\u0431\u043e\u0440 \u0441\u043b\u043e\u0436\u043d\u043e\u0441\u0442\u0438");
		setMenuItems(DIFFICULTY_LABELS, DIFFICULTY_IDS);
		selectItem(s, selected);
		attachList(s, list);
		addCommand(s, 1, "\u041d\u0430\u0437\u0430\u0434", 10);
		showScreen(s);
	}

	private static void showLevelMenu() {
		int s = allocScreen(4);
		int list = allocList(4);
		setTitle("\u0412\u044b\u0431\u043e\u0440 \u0443\u0440\u043e\u0432\u043d\u044f");

		String[] items = new String[8];
		int[] ids = new int[8];
		int i = 8;
		while (--i >= 0) {
			items[i] = (i + 1) + ". " + getLevelName(i);
			// Level i is reported as id 100 + i.
			ids[i] = 100 + i;
		}
		setMenuItems(items, ids);

		attachList(s, list);
		addCommand(s, 1, "\u041d\u0430\u0437\u0430\u0434", 10);
		showScreen(s);
	}
}
