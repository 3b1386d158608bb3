/*
 * Lays out and draws paged dialog text, and fills choice lists from string tables. initLayout
 * resets the box geometry and a shared buffer of four-short draw commands. addText and
 * addTaggedText append commands while advancing yOffset, and commitPage copies the buffer into
 * menuPages (page mode 0) or savedPages (page mode 1). drawPage replays one stored page; in mode 1
 * it reveals the text a little on each call, scrolls it past nine lines and sets flags2 bits that
 * updateCursors reads to choose which arrow sprites to draw. All state lives in static fields, so
 * initLayout must run before any text is added and drawn for a box.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Engine extends Rng {
	public static boolean musicEnabled;

	static int frameCounter2;

	static Bitmap[] hudSprites;
	static Bitmap[] hudSprites2;
	static Bitmap[] fonts;
	static Bitmap[] buttonSprites;
	static int curFrame;
	static int animFrame2;
	static int cardWidth;
	static int cardHeight;
	static int creditsDisplay;
	static int lastTab;

	public boolean bossDefeated;
	public boolean backPressed;
	public boolean cancelled;
	public byte direction;
	public int scores2[];

	int buttonX1 = 0;
	int arrowRight = 0;
	int buttonY = 0;
	static int savedState;
	String actionLabels[];
	boolean hudVisible = false;

	public static boolean debugMode;
	public static int blinkTick;
	public static int flags2;

	/**
	 * Bit i is set when slot i, counted among the first pressedCount slots, is already taken;
	 * pickFreeSlot only returns clear bits.
	 */
	private static int pressedMask;
	private static int pressedCount;
	private static int worldIndex;
	private static int levelIndex;
	private static int cursorLast;

	// for each entry of the taken list, the slot it was placed in
	private static int[] chosenItems;
	/**
	 * Row of PAGE_SIZES, and of isCompressed, that buildStringTable and decodeString read entries
	 * from.
	 */
	private static byte currentSet;
	/**
	 * When set, extraA2 holds one short per table entry and is reordered along with the strings by
	 * buildStringTable.
	 */
	private static boolean hasExtraShort;
	private static short extraA2[];
	/**
	 * A value of -1 disables the effectParams array; any other value makes buildStringTable
	 * reorder it with the strings.
	 */
	private static short effectKind;
	private static short effectParams[];

	private static int textColor; // current colour of text
	private static int dirtyMask;

	protected static Image backBuffer2;
	protected static Graphics backGraphics3;

	private static short[][] savedPages;
	private static int choiceCount2; // number of pages built in page mode 1
	private static String pageLines[]; // labels of the pages built in page mode 1
	private static String currentText;
	private static byte lineKinds[];
	private static short[][] menuPages;
	private static int itemTotal; // number of pages built in page mode 0
	private static String menuLabels[]; // labels of the pages built in page mode 0
	private static int originX, originY, width, height; // current dialog box properties

	// four values per command: kind, x, y, label index
	private static short[] drawCommands;
	private static int commandCount;
	private static int itemCount2;
	private static int yOffset;
	private static boolean layoutPending;
	private static int lineSpacing2;
	private static int lineExtra;
	private static int firstLine;
	private static int alignMode; // 0: lines start at originX, 1: lines are centred
	private static int pendingState;

	private static Sprite[] cursors;

	public static int moveDirection;
	public static int charIndex2;
	/**
	 * Highest page index whose text has been fully revealed; pages at or below it are shown whole
	 * at once.
	 */
	public static int anchorIndex;
	public static boolean canUndo;
	public static boolean canRedo;
	public static boolean autoPlay2;
	/**
	 * Number of lines the revealed text is scrolled up by; choiceMax is how far it can go.
	 */
	public static int choiceSelected;
	public static int choiceMax;
	public static boolean overflowSet;
	public static boolean isLastVisible;
	public static int[] keyHistory;
	public static int historyLength;

	public static final short glyphSetC[];
	public static final short glyphSetD[];
	static final boolean[] isCompressed;
	static final short PAGE_SIZES[][];
	static final int[][][] FRAME_TABLE;

	public static boolean finishedLevel;
	public static String currentLabel;
	public static int currentIndex;

	/**
	 * Fills in slots with strings from the current set. With avoid[0] != -1, avoid lists the
	 * entries in slot order and chosenItems maps each take entry to its position in avoid.
	 * Otherwise the take entries, then the avoid entries, go to random empty slots, and the rest
	 * are filled with random entries not yet used. A table entry is never placed twice.
	 */
	private static String[] buildStringTable(byte[] take, byte[] avoid, int in) {
		String[] out = new String[in];
		boolean[] used = new boolean[PAGE_SIZES[currentSet].length];
		int remaining = in;
		short[] out2 = null, out3 = null;
		if (hasExtraShort)
			out2 = new short[in];
		if (effectKind != -1)
			out3 = new short[in];
		int k;
		for (k = 0; k < PAGE_SIZES[currentSet].length; k++)
			used[k] = false;
		for (k = 0; k < out.length; k++)
			out[k] = null;
		// Each chosenItems entry starts at -1, so the first step of the walk below lands on slot
		// 0.
		for (k = 0; k < chosenItems.length; k++)
			chosenItems[k] = -1;
		int j;
		if (avoid[0] != -1) {
			// fixed order: entries are placed in the given slots
			for (k = 0; k < avoid.length && avoid[k] != -1; k++) {
				out[k] = decodeString(avoid[k]);
				if (hasExtraShort)
					out2[k] = extraA2[avoid[k]];
				if (effectKind != -1)
					out3[k] = effectParams[avoid[k]];
				used[avoid[k]] = true;
			}
			// A take entry that does not appear in avoid keeps -1 in chosenItems.
			for (k = 0; k < take.length; k++) {
				if (take[k] != -1) {
					for (int l = 0; l < avoid.length; l++) {
						if (take[k] == avoid[l]) {
							chosenItems[k] = l;
							break;
						}
					}
				}
			}
		} else {
			for (k = 0; k < take.length; k++) {
				if (take[k] != -1) {
					// Walks j + 1 steps, skipping filled slots, so the entry lands in the (j+1)-th
					// empty slot; with out = [A, null, null, null] and j = 1 the walk stops at
					// slot 2.
					j = Rng.random(0, remaining);
					int l = 0;
					while (l <= j) {
						chosenItems[k]++;
						while (out[chosenItems[k]] != null) {
							chosenItems[k]++;
						}
						l++;
					}
					out[chosenItems[k]] = decodeString(take[k]);

					if (hasExtraShort)
						out2[chosenItems[k]] = extraA2[take[k]];
					if (effectKind != -1)
						out3[chosenItems[k]] = effectParams[take[k]];
					remaining--;
					used[take[k]] = true;
				}
			}
			for (k = 0; avoid[k] != -1 && k < avoid.length; k++) {
				j = Rng.random(0, remaining);
				int l = -1;
				for (int n = 0; n <= j; n++) {
					l++;
					while (out[l] != null)
						l++;
				}
				out[l] = decodeString(avoid[k]);
				if (hasExtraShort)
					out2[l] = extraA2[avoid[k]];
				if (effectKind != -1)
					out3[l] = effectParams[avoid[k]];
				remaining--;
				used[avoid[k]] = true;
			}
			// fill the remaining slots with random unused entries
			for (k = 0; k < in; k++) {
				if (out[k] == null) {
					// in - remaining is the number of entries used so far, so j picks among the
					// table entries still unused, and the walk below skips the used ones.
					j = Rng.random(0, PAGE_SIZES[currentSet].length - (in - remaining));
					int l = -1;
					for (int n = 0; n <= j; n++) {
						l++;
						while (used[l])
							l++;
					}
					out[k] = decodeString(l);
					if (hasExtraShort)
						out2[k] = extraA2[l];
					if (effectKind != -1)
						out3[k] = effectParams[l];
					used[l] = true;
					remaining--;
				}
			}
		}
		// From here on extraA2 and effectParams are indexed by output slot rather than by table
		// entry.
		if (hasExtraShort)
			extraA2 = out2;
		if (effectKind != -1)
			effectParams = out3;
		return out;
	}

	private static String decodeString(int n) {

		// A compressed set stores the value itself, which is returned as its decimal string;
		// otherwise the short is a text id.
		if (isCompressed[currentSet])
			return PAGE_SIZES[currentSet][n] + "";
		return getString(PAGE_SIZES[currentSet][n]);
	}

	/**
	 * Entries are prefixed by one unsigned length byte, so a length byte of 5 at index 0 puts the
	 * next entry at index 6.
	 */
	private static int nextEntryOffset(int idx, byte[] blob) {
		int len = blob[idx] & 0xFF;
		return idx + len + 1;
	}

	/**
	 * Counts the length-prefixed entries of one raw table by hopping from prefix to prefix; the
	 * pack is opened for the read and closed again afterwards.
	 */
	private static int countEntries(int rawTableId) {
		int ptr = 0, count = 0;
		openPack("/4");
		byte[] data = Rng.readEntry(rawTableId);
		while (ptr < data.length) {
			ptr = nextEntryOffset(ptr, data);
			count++;
		}
		Rng.closePack();
		return count;
	}

	/**
	 * Picks a random clear bit of pressedMask. For pressedCount 4 and mask 0101, avail is 2; a
	 * pick of 1 skips slot 0, lands on 1, then skips 2 and returns 3.
	 */
	private static int pickFreeSlot() {
		int avail = pressedCount;
		int slot = -1;
		for (int i = 0; i < pressedCount; i++)
			if ((pressedMask & (1 << i)) != 0)
				avail--;
		int pick = Rng.random(0, avail);
		for (int found = 0; found <= pick; found++) {
			slot++;
			while ((pressedMask & (1 << slot)) != 0)
				slot++;
		}
		return slot;
	}

	/**
	 * Chooses an icon string from a score built from the frame position and rng; the higher the
	 * score, the lower the glyphSetD index.
	 */
	private static String pickIcon(int rng, int frame, boolean first) {
		// The division happens first and truncates: for a level with 4 frames, 12800 / 1024 is 12,
		// so frame 2 gives 12 * 512 = 6144, and v is 24.
		int step = 12800 / (FRAME_TABLE[worldIndex][levelIndex].length << 8) * (frame << 8);
		int v = step >> 8;
		int base = v + (rng >> 1);
		int idx = 9;
		if (base == 100)
			idx = 0;
		else if (base > 90)
			idx = 1;
		else if (base > 80)
			idx = 2;
		else if (base > 70)
			idx = 3;
		else if (base > 60)
			idx = 4;
		else if (base > 50)
			idx = 5;
		else if (base > 40)
			idx = 5;
		else if (base > 30)
			idx = 7;
		else if (base > 20)
			idx = 8;
		if (first)
			return getString(glyphSetD[idx]);
		// On the level's last frame the string following the bucket's text id is used instead.
		if (cursorLast == FRAME_TABLE[worldIndex][levelIndex].length - 1)
			return getString(glyphSetD[idx] + 1);
		else
			return getString(glyphSetD[idx]);
	}

	private static String getString(int idx) {
		return Rng.text(idx);
	}

	private static String getStringAfterOffset(int idx) {
		return Rng.text(542 + idx + 1);
	}

	// replaces "%?N" placeholders (N a digit) with arg[N]
	private static String formatTemplate(String t, String[] arg) {
		String out = "";
		int p;
		if ((p = t.indexOf('%')) < 0)
			return t;
		int last = 0;
		p = 0;
		do {
			// The character after '%' is ignored and the one after that must be a digit; with arg
			// {"Bo"}, "Hi %s0!" becomes "Hi Bo!". A '%' that is not followed by a digit is copied
			// through unchanged, and scanning resumes just past it.
			if ((p = t.indexOf('%', p)) >= 0 && p != t.length() - 1) {
				int c = charAt(t, p + 1);
				c = charAt(t, p + 1);
				if ((c = charAt(t, p + 2) - '0') >= 0 && c <= 9) {
					out += t.substring(last, p);
					out += arg[c];
					// Text is copied from last on the next append, so the three placeholder
					// characters are dropped.
					last = p + 3;
					p = last;
				} else
					p++;
			} else {
				out += t.substring(last);
				p = -1;
			}
		} while (p >= 0);
		return out;
	}

	public static int charAt(String s, int i) {
		return s.charAt(i);
	}

	/**
	 * Negative amounts put the sign before the dollar sign, so -1234567 becomes "-$1,234,567".
	 */
	private static String formatMoney(int amount) {
		String s;
		if (amount < 0) {
			s = "-$" + groupDigits(Math.abs(amount));
		} else {
			s = "$" + groupDigits(amount);
		}
		return s;
	}

	// inserts a comma between every group of three digits
	private static String groupDigits(int value) {
		String s;
		// Commas are inserted from the right end leftwards, so each insertion leaves the positions
		// still to be visited unchanged: "1234567" becomes "1234,567" at i = 4, then "1,234,567"
		// at i = 1.
		for (int i = (s = "" + value).length() - 3; i > 0; i -= 3) {
			s = s.substring(0, i) + "," + s.substring(i);
		}
		return s;
	}

	private static void setTextColor(int color) {
		// The alpha byte is dropped, keeping only the RGB part.
		textColor = color & 0xFFFFFF;
	}

	private static void drawWithClip(int x, int y, int w, int h) {
		int ox = Rng.clipX(), oy = Rng.clipY(), ow = Rng.clipWidth(), oh = Rng
				.clipHeight();
		// The clip is narrowed to where the requested rectangle overlaps the current clip, and the
		// old clip is restored at the end.
		Rng.screenGraphics.setClip(x > ox ? x : ox, y > oy ? y : oy, (x + w < ox + ow ? x + w : ox + ow)
				- (x > ox ? x : ox),
				(y + h < oy + oh ? y + h : oy + oh) - (y > oy ? y : oy));
		int c = Rng.currentColor();
		Rng.screenGraphics.setColor(textColor);
		Rng.screenGraphics.setColor(c);
		Rng.screenGraphics.setClip(ox, oy, ow, oh);
	}

	/**
	 * The buffer is created once and kept until releaseBuffer clears both references.
	 */
	private static void ensureBuffer(int width, int height) {
		if (backBuffer2 == null)
			backBuffer2 = Image.createImage(width, height);
		if (backGraphics3 == null)
			backGraphics3 = backBuffer2.getGraphics();
	}

	private static void releaseBuffer() {
		backBuffer2 = null;
		backGraphics3 = null;
	}

	/**
	 * Resets a dialog box at (x, y) of size w by h for page mode 0 or 1. Each mode keeps at most
	 * 20 pages and 40 labels, and the command buffer holds 40 commands of four shorts. The four
	 * cursor sprites are created once and bound to backBuffer2 as it stands at that first call;
	 * the two arrow cursors are moved to each new box.
	 */
	private static void initLayout(int x, int y, int w, int h, int pageMode) {

		if (pageMode == 0) {
			menuPages = new short[20][];
			itemTotal = 0;
			menuLabels = new String[40];
		} else {
			savedPages = new short[20][];
			lineKinds = new byte[20];
			pageLines = new String[40];
			currentText = null;
			blinkTick = 0;
			choiceCount2 = 0;
		}

		originX = x;
		originY = y;
		Engine.width = w;
		Engine.height = h;
		anchorIndex = -1;

		drawCommands = new short[160];

		itemCount2 = 0;
		commandCount = 0;
		yOffset = 0;

		layoutPending = false;
		alignMode = 0;
		pendingState = -1;

		currentLabel = null;
		currentIndex = 0;

		if (cursors == null) {
			cursors = new Sprite[4];
			cursors[0] = new Sprite(hudSprites[0], 0, 0);
			cursors[1] = new Sprite(hudSprites[0], 0, 0);
			cursors[2] = new Sprite(hudSprites[0], 0, 0);
			cursors[3] = new Sprite(hudSprites[0], 0, 0);
			cursors[0].setFrame(0, -1);
			cursors[1].setFrame(1, -1);
			cursors[2].setFrame(2, -1);
			cursors[3].setFrame(3, -1);
			cursors[0].setTarget(backBuffer2, 0, 0);
			cursors[1].setTarget(backBuffer2, 0, 0);
			cursors[2].setTarget(backBuffer2, 0, 0);
			cursors[3].setTarget(backBuffer2, 0, 0);
			cursors[0].setPosition(187, 792);
			cursors[1].setPosition(293, 792);
		}

		// place the up/down arrows at the top centre of the box
		cursors[2].setPosition(originX + (Engine.width >> 1), originY);
		cursors[3].setPosition(originX + (Engine.width >> 1) + 0 + 25,
				originY - 1 + 0);
		dirtyMask |= 1 << 12;

	}

	/**
	 * Releases only the arrays of the given mode; drawPage returns early for a mode whose page
	 * array is null.
	 */
	private static void clearPages(int pageMode) {
		if (pageMode == 0) {
			if (menuPages != null)
				for (int i = 0; i < 20; i++) {
					menuPages[i] = null;
				}
			menuPages = null;
			menuLabels = null;
			itemTotal = 0;
		} else {
			if (savedPages != null)
				for (int i = 0; i < 20; i++) {
					savedPages[i] = null;
				}
			savedPages = null;
			pageLines = null;
			currentText = null;
			choiceCount2 = 0;
		}
	}

	/**
	 * Flushing before switching lets flushLayout shift only the lines that were added while
	 * alignMode was 1.
	 */
	private static void startRightAlign() {
		if (alignMode == 0 && layoutPending)
			flushLayout();
		Engine.alignMode = 1;
	}

	private static void startLeftAlign() {
		if (alignMode == 1 && layoutPending)
			flushLayout();
		Engine.alignMode = 0;
	}

	/**
	 * Pending lines are flushed first, so their spacing is added before the extra amount.
	 */
	private static void advanceY(int amount) {
		if (layoutPending)
			flushLayout();
		yOffset += amount;
	}

	/**
	 * Wraps text to the box width and appends one kind-0 command of x, y and label index, then
	 * moves yOffset down by the wrapped block's height. Text that contains "\B" after its first
	 * character goes to addTaggedText instead. Any exception, such as overrunning the command
	 * buffer, is printed and the text is skipped.
	 */
	private static void addText(String text, int pageMode) {
		try {
			if (text.indexOf("\\B") > 0) {
				addTaggedText(text);
				return;
			}
			if (layoutPending)
				flushLayout();
			Bitmap font;
			currentLabel = (font = fonts[0]).wrap(text, width);
			font.prepare(currentLabel);
			int lineHeight = Bitmap.lineHeight() + font.lineGap();
			drawCommands[commandCount++] = 0;
			if (alignMode == 0) {
				drawCommands[commandCount++] = (short) originX;
			} else if (alignMode == 1) {
				// Bitmap.textWidth() reflects the label just passed to prepare, so the block is
				// centred in the box width.
				drawCommands[commandCount++] = (short) (originX + (width - Bitmap.textWidth() >> 1));
			}
			drawCommands[commandCount++] = (short) (originY + yOffset);
			drawCommands[commandCount++] = (short) itemCount2;
			if (pageMode == 0) {
				menuLabels[itemCount2++] = currentLabel;
			} else {
				pageLines[itemCount2++] = currentLabel;
			}
			yOffset += lineHeight;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// a heading followed by "\B...\E" bullet entries, each indented by 10 pixels
	private static void addTaggedText(String text) {
		String tempS;
		if (layoutPending)
			flushLayout();
		// Every "\B" must be closed by a later "\E"; text between an "\E" and the next "\B" is
		// dropped. "Tips\Bone\E\Btwo\E" gives the heading "Tips" and the entries "one" and "two".
		int secondIndex = text.indexOf("\\B");
		System.out.println("second index is" + secondIndex);
		int lineHeight;
		tempS = text;

		currentLabel = fonts[0].wrap(text.substring(0, secondIndex), width);
		fonts[0].prepare(currentLabel);
		lineHeight = Bitmap.lineHeight() + fonts[0].lineGap();
		// Kind 3 marks a tagged page, which drawPage hands to drawPageLines; the labels always go
		// into pageLines, the mode 1 array.
		drawCommands[commandCount++] = 3;
		drawCommands[commandCount++] = (short) (originX);
		drawCommands[commandCount++] = (short) (originY + yOffset);
		drawCommands[commandCount++] = (short) itemCount2;
		pageLines[itemCount2++] = currentLabel;
		yOffset += lineHeight;

		do {
			int x;

			tempS = tempS.substring(secondIndex + 2);

			x = tempS.indexOf("\\E");

			String temp2 = tempS.substring(0, x);
			tempS = tempS.substring(x + 2);
			currentLabel = fonts[0].wrap(temp2, width - 10);
			fonts[0].prepare(currentLabel);
			lineHeight = Bitmap.lineHeight() + fonts[0].lineGap();

			drawCommands[commandCount++] = 4;
			drawCommands[commandCount++] = (short) (originX + 10);
			drawCommands[commandCount++] = (short) (originY + yOffset);
			drawCommands[commandCount++] = (short) itemCount2;
			pageLines[itemCount2++] = currentLabel;
			yOffset += lineHeight;

		} while ((secondIndex = tempS.indexOf("\\B")) >= 0);

	}

	/**
	 * Draws every line of a tagged page at once, adds hudSprites[0] frame 24 just left of each
	 * kind-4 entry, then the page counter. Anchor 20 is TOP|LEFT and 33 is BOTTOM|HCENTER in MIDP
	 * Graphics.
	 */
	private static void drawPageLines(short[] page, int pageIndex) {
		String s;
		int i = 0;
		short lineX, lineY, labelIndex;
		boolean isText = false;
		while (i < page.length) {
			int drawCommand = page[i];
			isText = false;
			if (drawCommand == 4) {
				isText = true;
			}
			i++;
			lineX = page[i];
			i++;
			lineY = page[i];
			i++;
			labelIndex = page[i];
			s = pageLines[labelIndex];
			currentText = s;

			fonts[0].drawString(Rng.screenGraphics, currentText, lineX, lineY, 20);

			i++;

			// bullet mark in front of the entry
			if (isText) {
				hudSprites[0].drawFrame(Rng.screenGraphics, 24,
						lineX - 7, lineY, 0);
			}

		}
		fonts[0].drawString(Rng.screenGraphics, Integer
				.toString(pageIndex + 1) + "/" + choiceCount2, 240, 799, 33);

	}

	/**
	 * In centred mode, shifts the x of every command from firstLine onward by half of width -
	 * lineExtra, then adds the line spacing and closes the pending group.
	 */
	private static void flushLayout() {
		if (alignMode == 1)
			for (int i = firstLine; i < commandCount / 4; i++)
				drawCommands[i * 4 + 1] += width - lineExtra >> 1;
		yOffset += lineSpacing2 + fonts[0].lineGap();
		layoutPending = false;
	}

	/**
	 * Copies the used part of the command buffer into a new page of the given mode and empties the
	 * buffer for the next page. In mode 1 the page's lineKinds entry takes pendingState unless it
	 * already holds 100, and a pendingState of 100 is reset to -1 once it has been stored.
	 */
	private static void commitPage(int pageMode) {
		if (pageMode == 0) {
			menuPages[itemTotal] = new short[commandCount];
			for (int i = 0; i < commandCount; i++)
				menuPages[itemTotal][i] = drawCommands[i];
			commandCount = 0;
			yOffset = 0;
		} else {
			if (lineKinds[choiceCount2] != 100)
				lineKinds[choiceCount2] = (byte) pendingState;
			if (pendingState == 100)
				pendingState = -1;
			savedPages[choiceCount2] = new short[commandCount];
			for (int i = 0; i < commandCount; i++)
				savedPages[choiceCount2][i] = drawCommands[i];
			commandCount = 0;
			yOffset = 0;
		}

		if (pageMode == 0)
			itemTotal++;
		else
			choiceCount2++;

	}

	private static void drawPage(int pageIndex, boolean footer, int pageMode) {
		if ((menuPages == null && pageMode == 0)
				|| (savedPages == null && pageMode == 1))
			return;

		short[] page;
		int count = 0;
		int textBottom = 0;
		if (pageMode == 0)
			page = menuPages[pageIndex];
		else
			page = savedPages[pageIndex];
		if (page == null)
			return;
		// Tagged pages, which start with command kind 3, are drawn whole without the reveal below.
		if (page[0] == 3) {
			drawPageLines(page, pageIndex);
			return;
		}

		// Only kind-0 commands are drawn here; any other command is skipped as four shorts.
		while (count < page.length) {
			if (page[count] == 0) {
				count++;
				short dstX = page[count++];
				short dstY = page[count++];
				short frag[] = null;
				String sub;
				if (pageMode == 0) {
					sub = menuLabels[page[count]];
				} else {

					// Flag bit 512, or no loaded text, reloads the line and resets the reveal, the
					// scroll and the overflow state.
					if ((flags2 & 512) != 0
							|| currentText == null) {
						currentText = pageLines[page[count]];
						if (debugMode
								&& (pageIndex + 1) == (pageMode == 0 ? itemTotal
										: choiceCount2))
							currentText = " ";

						currentText = parseColorTags(currentText);
						flags2 &= ~512;
						charIndex2 = 0;
						moveDirection = currentText.length();
						canRedo = true;
						autoPlay2 = false;
						choiceSelected = 0;
						// A page already reached is shown whole at once instead of being revealed.
						canUndo = anchorIndex >= pageIndex;
						choiceMax = 0;
						overflowSet = false;
					}

					// Flag bit 16 removes the first '#' so the reveal can go on past it; the
					// stripped text is stored back unless bit 256 is set.
					if ((flags2 & 16) != 0) {

						currentText = stripMarker(currentText);
						moveDirection = currentText.length();
						if ((flags2 & 256) == 0)
							pageLines[page[count]] = currentText;
						flags2 &= ~16;
						canRedo = true;
					}

					isLastVisible = false;
					// text is revealed two characters per call up to the next '#'
					int end = currentText.indexOf('#');
					// With no '#' left, the whole text is the stop point; once it is fully shown,
					// the next call marks the page as seen by raising anchorIndex.
					if (end == -1) {
						end = currentText.length();

						if (!canUndo && !canRedo) {
							canUndo = true;
							if (pageIndex > anchorIndex)
								anchorIndex = pageIndex;
						}
					}
					if (canUndo)
						charIndex2 = end;
					else
						charIndex2 += 2;
					if (charIndex2 >= end) {
						isLastVisible = true;
						charIndex2 = end;
						canRedo = false;
					}
					sub = currentText;

					// isLastVisible stays true only when stopped at a '#'. For "Hello#World" the
					// stop is 5; the third call gives 6, clamped to 5, so "Hello" is drawn. A stop
					// just after a backslash moves one further so the two-character escape is not
					// cut.
					if (charIndex2 < moveDirection) {
						if (charAt(sub, charIndex2 - 1) == '\\') {
							charIndex2++;

						}
						sub = sub.substring(0, charIndex2);
					} else {

						isLastVisible = false;
					}

					int startY = dstY;
					final int WRAP_W = Engine.width;
					// height of nine visible lines
					final int EFF_W = (fonts[0].glyphHeight() + fonts[0].lineGap()) * 9;
					// frag[0] is the number of wrapped lines; textBottom is where the last of them
					// ends.
					frag = fonts[0].layoutLines(sub, WRAP_W);

					textBottom = dstY + frag[0] * (fonts[0].glyphHeight() + fonts[0].lineGap());
					// Past nine lines the text can scroll by the extra lines, and dirtyMask bit 9
					// is raised only once per loaded text.
					if (frag[0] > 9) {
						choiceMax = frag[0] - 9;
						autoPlay2 = true;
						if (!overflowSet) {
							overflowSet = true;
							dirtyMask |= 1 << 9;
						}
					} else
						autoPlay2 = false;
					fonts[0].prepare(sub);

					// Cursor 2 shows at the top line, adjusted for scroll, while paused at a '#',
					// or at the foot of the nine-line window when more lines lie below a finished
					// reveal; flag bit 128 tells updateCursors to draw it.
					if (isLastVisible) {
						final int LINE_H = fonts[0].baseHeight()
								+ fonts[0].lineGap();
						final int LINE_A = startY + (Bitmap.lineHeight() + 2) - LINE_H
								* choiceSelected;
						cursors[2].setPosition(originX + (width >> 1) + 25,
								LINE_A);
						flags2 |= 128;
					} else if (autoPlay2 && choiceSelected < choiceMax && !canRedo) {
						cursors[2].setPosition(originX + (width >> 1) + 0 + 25,
								startY + EFF_W + 4 + 0);
						flags2 |= 128;
					} else {
						flags2 &= ~128;
					}
					// Flag bit 131072 enables cursor 3 once the text has been scrolled down.
					if (autoPlay2 && choiceSelected > 0) {
						flags2 |= 131072;
					} else {
						flags2 &= ~131072;
					}
				}

				// Draws at most nine lines starting at scroll line choiceSelected, with anchor
				// TOP|LEFT.
				fonts[0].drawLines(Rng.screenGraphics, sub, frag, dstX + 0, dstY + 10,
						choiceSelected, 9, 20);
				count++;
			} else {
				count += 4;
			}
		}
		if (footer) {
			int total = pageMode == 0 ? itemTotal : choiceCount2;

			fonts[0].drawString(Rng.screenGraphics, Integer.toString(pageIndex + 1) + "/"
					+ total, 240, 799, 33);

			// In game state 34, on the last page once its text is fully shown, a prompt is drawn
			// after blinkTick passes 9; blinkTick is not changed here.
			if (Rng.gameState == 34
					&& (pageIndex + 1) == total
					&& charIndex2 == currentText.length()) {
				if (blinkTick > 9) {
					final int SRC_Y;
					String pageNum;
					final int WIDE = textBottom;
					final int PAGE_Y = (WIDE + 20);
					short[] offset;
					final int RATIO = (Rng.screenWidth() >> 1);
					// The prompt is centred between the text and the bottom at y 800: with
					// textBottom 300, PAGE_Y is 320 and SRC_Y is 300 + 240 = 540.
					SRC_Y = WIDE
							+ ((800 - PAGE_Y) >> 1);

					pageNum = getString(24);
					final String SAVE_T = pageNum;
					offset = fonts[3].layoutLines(SAVE_T, RATIO);
					fonts[3].drawLines(Rng.screenGraphics, SAVE_T, offset, 320,
							SRC_Y + 0, 0, -1, 3);
					return;

				}
				if (blinkTick == 0) {
					dirtyMask |= 1 << 0 | 1 << 6;
				}
			}
		}
	}

	/**
	 * Advances the cursor animations and draws the arrows that apply: cursor 0 when a page lies
	 * before index and open is false, cursor 1 when more pages follow, and cursors 2 and 3 from
	 * flags2 bits 128 and 131072. Returns true if any was drawn.
	 */
	private static boolean updateCursors(int index, int pageMode, boolean open) {
		boolean atMax = false;
		if (cursors != null) {
			if (!isDialogActive()) {
				if (!finishedLevel) {
					cursors[0].tick(1);
					cursors[1].tick(1);
					cursors[2].tick(1);
					cursors[3].tick(1);
				}
			}

			if (index > 0 && !open) {
				cursors[0].draw();
				atMax = true;
			}

			// && binds tighter than ||, so each page mode is compared with its own page count.
			if ((pageMode == 1) && (index < (choiceCount2 - 1)) || (pageMode == 0) && (index < itemTotal - 1)) {
				cursors[1].draw();
				atMax = true;
			}

			if ((flags2 & 128) != 0) {
				cursors[2].draw();
				atMax = true;
			}

			if ((flags2 & 131072) != 0) {
				cursors[3].draw();
				atMax = true;
			}
		}

		return atMax;
	}

	/**
	 * Removes only the first '#', so "ab#cd#e" becomes "abcd#e".
	 */
	private static String stripMarker(String s) {
		int i = s.indexOf('#');
		if (i < 0)
			return s;
		return s.substring(0, i) + s.substring(i + 1);
	}

	// turns every "\GNN" tag into "\0" (NN == 0) or "\1", recording NN - 1 in keyHistory
	private static String parseColorTags(String text) {
		int i = text.indexOf("\\G");
		int vk;
		String tag;
		String t2 = text;

		historyLength = 0;
		while (i != -1) {
			i += 2;

			// The two characters after "\G" must be decimal digits, or parseInt throws
			// NumberFormatException.
			tag = t2.substring(i, i + 2);
			vk = Integer.parseInt(tag, 10);

			if (vk != 0) {
				// Only values below glyphSetC.length are recorded, at most seven per text;
				// "a\G03b" gives "a\1b" with keyHistory[0] = 2.
				if (vk < glyphSetC.length
						&& historyLength < 7) {
					keyHistory[historyLength] = vk - 1;
					historyLength++;
				}
				t2 = t2.substring(0, i - 2) + "\\1"
						+ t2.substring(i + 2);
			} else
				t2 = t2.substring(0, i - 2) + "\\0"
						+ t2.substring(i + 2);

			// The search restarts from the beginning; this ends because each replaced tag no
			// longer contains "\G".
			i = t2.indexOf("\\G");
		}

		return t2;
	}
}
