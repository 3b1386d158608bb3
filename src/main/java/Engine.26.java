/**
 * Turns touch input into the key events that the key-driven menus and screens already handle, and
 * draws an on-screen letter keyboard for typing a short name. pointerReleased stores the release
 * point and clears the live pointer position. handleInput2 then dispatches on
 * Painter.currentScreen and, for some screens, on screenState. For each button rectangle it either
 * moves the highlight (charIndex plus needsRedraw) while the pointer is over it, or acts on a
 * release inside it by sending keyPressed/keyReleased pairs or by setting timedOut and
 * lastInputTime. The release point is shared static state, so clearPointer must run once a release
 * is consumed or a later check will act on the same tap.
 */
public final class Engine extends Painter {
	/**
	 * Rows are indexed by menu state. For the current state, stateStack[stackDepth], the entry at
	 * 5 is passed to setPanelIcons and the i-th child state sits at 5 + 1 + i; child rows are
	 * tested at columns 1, 2 and 3.
	 */
	static final short[][] menuTable;

	public static boolean playSnakeMusic;
	static int currentLevel2;
	static int frameCounter2;
	static Bitmap[] hudSprites;
	static Bitmap[] fonts;
	static Bitmap[] barSprites;
	public static boolean soundOn;

	public boolean confirming;
	public StringBuffer textBuffer;
	public int screenState;
	public boolean needsRedraw;
	public boolean autoPlay;

	static int blinkCounter;
	public byte cursorC = (byte) -1;

	public Bitmap activeItem = null;

	/**
	 * The top entry, stateStack[stackDepth], is the menu state used to index menuTable.
	 */
	int[] stateStack;
	int stackDepth;
	/**
	 * Index of the highlighted list entry. A release on the entry that is already highlighted
	 * confirms it, and a release on any other entry only moves the highlight.
	 */
	int charIndex;
	/**
	 * Number of list entries the per-screen loops scan and hit-test.
	 */
	int actionCount;

	int counter;
	boolean needsRedraw3 = false;

	public static int gridLeft;
	public static int gridTop;
	public static int blinkCount;
	public static boolean autoScroll;
	public static boolean gameOver2;
	public static int elapsedTicks;
	public static int currentLevel;
	public static int leftSoftCount;
	public static int menuCursor;
	public static byte difficulty;
	public static boolean debugMode;
	public static boolean inPreview;
	public static boolean bonusActive;
	public static int centerX;
	public static int menuSelection;
	public static int[] buttonLabelIds;
	public static int[] buttonIconIds;
	public static String[] buttonLabels;
	public static boolean boardDirty;

	public static int dragX;
	public static int dragY;
	public static int dragSpeed;

	private static int choiceIndex;
	private static String[] itemNames;
	private static String[] altSymbolNames;
	private static boolean anchorMode;
	private static int dirtyMask;
	public static int chosenSlot;
	private static int rowHeight;
	public static int optionIndex;
	public static int itemCount;

	boolean gridActive = false;
	/**
	 * Hold the pixel x and y of the key last under the pointer, not a grid index; drawLetterGrid
	 * compares them with each key's position to draw that key pressed.
	 */
	int gridHitRow = -1;
	int gridHitCol = -1;
	static final char[][] letterGrid;
	/**
	 * Column and row of the letter key last touched, both -1 when no key is pending.
	 */
	static int lastKey2;
	static int lastAction;
	public boolean pendingPress = false;
	/**
	 * Set together with timedOut whenever a release confirms the highlighted entry.
	 */
	private static long lastInputTime;
	static boolean timedOut;
	/**
	 * Height of one list button, also the minimum horizontal travel that counts as a hold in
	 * updateHoldState.
	 */
	static int buttonHeight;
	int baseX = 0;
	boolean holdPending = false;
	boolean holdDone = false;
	static int hintCount;
	static int missCount;
	static int hitCount;
	int itemTop = 0;
	int bottomTop = 0;

	/**
	 * Last release point, written by pointerReleased and reset to -1 by clearPointer so the
	 * release is acted on once.
	 */
	static int releaseX;
	static int releaseY;
	static int pressX;
	static int pressY;
	static int dragStartX;
	static int dragEndX;
	static int dragEndY;

	/**
	 * Live pointer position; pointerReleased sets both to -1, which fails pointerInRect for any
	 * rectangle with x at or above -1.
	 */
	public static int pointerX;
	public static int pointerY;

	boolean dragRelease = false;
	boolean pendingRelease = false;

	public static int difficulty2;
	static int phase2;

	/**
	 * Keys start at (75, 285) and step 70 px across and 59 px down, with odd rows moved right by
	 * half a key width. For a key 60 px wide, row 1, column 2 is drawn at x = 75 + 30 + 140 = 245,
	 * y = 344.
	 */
	private void drawLetterGrid() throws Exception {
		int targetY = 0;

		int width = hudSprites[8].frameWidth(3);
		int height = hudSprites[8].frameHeight(3);
		int padding = 75;
		int defY = 285;
		for (int row = 0; row < letterGrid.length; row++) {
			// odd rows are shifted by half a key
			int offX = row % 2 == 0 ? padding : padding + (width >> 1);
			for (int col = 0; col < letterGrid[row].length; col++) {

				int animation = 3;

				// A key is drawn with frame 2 only if its position equals the stored hit position;
				// every other key uses frame 3.
				if (gridActive) {
					if (gridHitRow == offX && gridHitCol == defY)
						animation = 2;
					else
						animation = 3;
				} else {
					animation = 3;
					gridActive = false;
				}

				// The key under the pointer becomes the pending key, whose column and row
				// takeSelectedLetter later uses to test the release.
				if (pointerInRect(offX, defY, width, height)) {
					gridActive = true;
					lastKey2 = col;
					lastAction = row;
					gridHitRow = offX;
					gridHitCol = defY;
					System.currentTimeMillis();
					animation = 2;
				}

				hudSprites[8].drawFrame(Painter.graphics, animation, offX, defY, 0, 0, 0);

				// the last key shows an icon instead of a letter
				if (row == letterGrid.length - 1
						&& col == letterGrid[row].length - 1) {
					hudSprites[8].drawFrame(Painter.graphics, 8, offX + (width >> 1),
							defY + (height >> 1), 0, 0, 0);
				} else
					drawText(fonts[0], 0, String.valueOf(letterGrid[row][col]),
							offX + (width >> 1), defY + (height >> 1), 3);
				// The step is a fixed 70 px whatever the frame width, so takeSelectedLetter must
				// use the same 70 and 59 to find a key again.
				offX += 70;
			}

			defY += 59;
		}
	}

	/**
	 * Rebuilds the pending key's rectangle with drawLetterGrid's layout and returns that key's
	 * character if the release fell inside it, else -1. A hit consumes the release and clears the
	 * pending key, so a second call on the same tap returns -1.
	 */
	private int takeSelectedLetter() {
		int width = hudSprites[8].frameWidth(3);
		int height = hudSprites[8].frameHeight(3);

		int x = 0;
		int y = 0;
		int padding = 75;

		// No key has been touched since the last one was taken.
		if (lastKey2 == -1 || lastAction == -1) {
			return -1;
		}

		// For lastAction 1 and lastKey2 2 the tested rectangle starts at x = 75 + width/2 + 140
		// and y = 285 + 59.
		x = lastAction % 2 == 0 ? padding : padding + (width >> 1);
		y = 285;

		if (isReleasedIn(x + 70 * lastKey2, y + 59 * lastAction, width, height)) {
			// deactivate grid and return pressed key
			int col = lastKey2;
			int row = lastAction;
			clearPointer();
			lastKey2 = -1;
			lastAction = -1;
			return letterGrid[row][col];
		}

		return -1;
	}

	/**
	 * Letters A to Z are appended up to 8 characters, and '#' deletes the last one. A letter typed
	 * at full length still returns true without being added. Any other code, and -1, returns
	 * false.
	 */
	private boolean typeLetter(int k) {
		boolean changed = false;

		if (k == -1)
			return false;

		if (k >= 'A' && k <= 'Z') {
			if (textBuffer.length() < 8) {
				textBuffer.append((char) k);
			}
			changed = true;
		}

		else if (k == '#' && textBuffer.length() > 0
				&& textBuffer.length() <= 8) {
			textBuffer.deleteCharAt(textBuffer.length() - 1);
			changed = true;
		}

		if (changed)

		{
			// Only lengths 2 and 3 touch the panel icons. Typing a third letter, or deleting back
			// from 4 to 3, passes 12; deleting down to 2 passes -1. Both use the current state's
			// column 5.
			if (textBuffer.length() == 2 || textBuffer.length() == 3) {
				needsRedraw = true;
				if (textBuffer.length() == 3) {
					setPanelIcons(12, menuTable[stateStack[stackDepth]][5]);
				} else if (textBuffer.length() == 2) {
					setPanelIcons(-1, menuTable[stateStack[stackDepth]][5]);
				}
			}
		}
		return changed;
	}

	private void resetSelection() {
		// Marks drag start and press point as unset and drops any stored release.
		dragStartX = -1;

		pressX = -1;
		pressY = -1;

		clearPointer();
	}

	// true while the pointer is inside the given rectangle
	private static boolean pointerInRect(int x, int y, int w, int h) {
		// Left and top edges are excluded and right and bottom edges included; for x 75 and w 330,
		// pointerX 75 misses and 405 hits.
		return pointerX > x && pointerX <= x + w && pointerY > y
				&& pointerY <= y + h;
	}

	/**
	 * Two stacked 330 px buttons at x 75. The upper starts at bottomTop - 16 and the lower one
	 * buttonHeight below it. Hovering the upper sets the flag true and hovering the lower sets it
	 * false: soundOn on screen 5, confirming elsewhere. The release test sits in the last else
	 * branch, so it runs only while the pointer is over neither button, as after pointerReleased.
	 */
	private void handleTopButtons() {
		{
			if (pointerInRect(75, bottomTop - 6 - 10, 330, buttonHeight)) {
				if (Painter.currentScreen == 5)
					soundOn = true;
				else
					confirming = true;
			} else if (pointerInRect(75, bottomTop + buttonHeight - 6 - 10, 330,
					buttonHeight)) {
				if (Painter.currentScreen == 5)
					soundOn = false;
				else
					confirming = false;
			} else if (isReleasedIn(75, bottomTop - 6 - 10, 330, buttonHeight)
					|| isReleasedIn(75, bottomTop + buttonHeight - 6 - 10, 330,
							buttonHeight)) {
				timedOut = true;
				lastInputTime = System.currentTimeMillis();
				clearPointer();
			}

		}
	}

	// a drag shorter than one button height does not count as a hold
	private void updateHoldState() {
		if (!holdDone && holdPending) {
			// Once holdDone is set this check is skipped. With buttonHeight 50, a drag from x 100
			// to 130 moves 30 px and clears holdPending.
			if (Painter.abs(dragEndX - dragStartX) < buttonHeight) {
				holdPending = false;
				return;
			}
			holdDone = true;
		}
	}

	/**
	 * First forwards taps on the bottom-left and bottom-right bars as menu keys, then handles the
	 * current screen. Cases that break fall to the final clearPointer; cases that return decide on
	 * their own whether to clear.
	 */
	public final void handleInput2() {

		// The left bar is live only when currentLevel2 is not negative and not 4. Screen 39
		// handles it itself.
		if (currentLevel2 != 4 && currentLevel2 > -1
				&& isReleasedIn(0, 748, 171, 52)) {
			if (Painter.currentScreen != 39) {
				sendLeftMenu();
				clearPointer();
			}
		}

		// The right bar sits 52 px above the bottom of the screen. Screen 34 handles its own
		// corners.
		if (frameCounter2 != 11 && frameCounter2 > -1
				&& isReleasedIn(309, Painter.screenHeight() - 52, 171, 52)) {
			if (Painter.currentScreen != 34) {
				sendRightMenu();
				clearPointer();
			}
		}


		switch (Painter.currentScreen) {
		case 5:
			handleTopButtons();
			break;

		case 7:
			// Any release acts as the select key. With no release the method returns without
			// clearing.
			if (isReleased()) {
				sendSelectKey();
				break;
			}
			return;

		case 9:

			// The two 50 px side buttons at y 322 respond only while needsRedraw3 is set.
			if(needsRedraw3) {
			if (isReleasedIn(0, 322, 50, 50)) {
				sendLeftSoft();
			}

			if (isReleasedIn(430, 322, 50, 50)) {
				sendRightSoft();
			}
			}

			// State 12 returns before clearPointer, so the release stays stored.
			if (screenState == 12) {
				return;
			}
			switch (screenState) {
			case -1:
				handleTopButtons();
				break;

			case 0: {
				// When the checker reports -1, entry 5 is skipped and fix stays -1, so later
				// entries move up one row. Each row is font height + 20 + spacing tall; with
				// height 30 and spacing 4, entry 6 lands at baseX + 5 * 54.
				int fix = 0;
				for (int i = 0; i < actionCount; i++) {
					// the entry at index 5 is skipped when the checker reports -1
					if (IgpChecker.getStatus() == -1 && i == 5) {
						fix = -1;
						continue;
					}

					updateHoldState();

					int width = fonts[2].getHeight() + 20;
					int height = fonts[2].getSpacing();
					int offX = 75;
					int offY = baseX + (i+fix) * width + (i+fix) * height;

					// Hovering highlights an entry while the finger is down. Because the pointer
					// is reset on release, lifting on that same entry reaches this branch with
					// charIndex == i and confirms it.
					if (isReleasedIn(offX, offY, 330, buttonHeight)) {
						if (charIndex == i) {
							timedOut = true;
							lastInputTime = System.currentTimeMillis();
							break;
						}
						charIndex = i;
						needsRedraw = true;
					}

					if(pointerInRect(offX, offY, 330, buttonHeight)) {
						charIndex = i;
						needsRedraw = true;
					}
				}
			}
			break;

			// Wider rows at x 30 and 420 px across. Unplayable entries are skipped. Confirming
			// sends the select key only when the child's column 3 is 2. A pending press is sent
			// once, on the first pass of the loop.
			case 1:
				for (int i = 0; i < actionCount; i++) {
					if (pendingPress) {
						sendSelectKey();
						pendingPress = false;
					}

					updateHoldState();
					if (!isCardPlayable(i)) {
						continue;
					}

					int width = fonts[2].getHeight() + 20;
					int height = fonts[2].getSpacing();
					int offX = 30;
					int offY = baseX + i * width + i * height;

					if (isReleasedIn(offX, offY, 420, buttonHeight)) {
						if (charIndex == i) {
							lastInputTime = System.currentTimeMillis();
							timedOut = true;

							short child = menuTable[stateStack[stackDepth]][5
									+ 1 + i];
							if (menuTable[child][3] == 2) {
								sendSelectKey();
							}
							break;
						}
						charIndex = i;
						needsRedraw = true;
						clearPointer();
					}

					if(isCardPlayable(i)&&pointerInRect(offX, offY, 420, buttonHeight)) {
						charIndex = i;
						needsRedraw = true;
						clearPointer();
					}
				}
				break;

			case 4:
				handleMenuTaps();
				break;

			// Each entry is handled by at most one branch, and the loop stops there.
			// handleStartTap runs on every pass that does not break, and only when there are four
			// entries.
			case 8: {
				for (int i = 0; i < actionCount; i++) {

					if (isCardPlayable(i)) {

						updateHoldState();

						int width = fonts[2].getHeight() + 20;
						int height = fonts[2].getSpacing();
						int offX = 75;
						int offY = baseX + i * width + i * height;

						if (isReleasedIn(offX, offY, 330, buttonHeight)) {
							if (charIndex == i) {
								lastInputTime = System.currentTimeMillis();
								timedOut = true;

								break;
							}
							charIndex = i;
							needsRedraw = true;
							clearPointer();
							break;
						} else if(pointerInRect(offX, offY, 330, buttonHeight)) {
							charIndex = i;
							needsRedraw = true;
							clearPointer();
							break;
						}
					}

					if (actionCount == 4) {
						handleStartTap();
					}
				}
				break;
			}

			case 2:
			case 26: {
				handleSideTaps();

			}
				break;

			// Three entries use the arrow handler. Otherwise rows sit at a fixed buttonHeight
			// pitch from itemTop with targets 5 px taller, so neighbouring targets overlap.
			// Children whose column 2 is -1 are ignored.
			case 7:
				if (actionCount == 3) {
					handleArrowTaps();
				} else {
					for (int i = 0; i < actionCount; i++) {
						short child = menuTable[stateStack[stackDepth]][5 + 1
								+ i];
						if (menuTable[child][2] != -1) {
							updateHoldState();

							if (isReleasedIn(75, itemTop + i * buttonHeight,
									330, buttonHeight + 5)) {
								if (charIndex == i) {
									sendSelectKey();
									break;
								}
								charIndex = i;
								needsRedraw = true;
							}

							if (pointerInRect(75, itemTop + i * buttonHeight,
									330, buttonHeight+5)) {
								charIndex = i;
								needsRedraw = true;
							}
						}
					}
				}
				break;


			case 49:
			case 9:
				for (int i = 0; i < actionCount; i++) {

					updateHoldState();

					int width = fonts[2].getHeight() + 20;
					int height = fonts[2].getSpacing();
					int offX = 75;
					int offY = baseX + i * width + i * height;

					if (isReleasedIn(offX, offY, 330, buttonHeight)) {
						if (charIndex == i) {
							lastInputTime = System.currentTimeMillis();
							timedOut = true;

							break;
						}
						charIndex = i;
						needsRedraw = true;
					}
					if (pointerInRect(offX, offY, 330, buttonHeight)) {
						charIndex = i;
						needsRedraw = true;
					}
				}
				break;

			// Only children with column 3 equal to 2 respond. A second release on the highlighted
			// entry sends the right soft key, and charIndex is still set afterwards.
			case 6:
			case 45:
				for (int i = 0; i < actionCount; i++) {
					if (pendingPress) {
						sendSelectKey();
						pendingPress = false;
					}
					short child = menuTable[stateStack[stackDepth]][5 + 1 + i];
					if (menuTable[child][3] != 2) {
						continue;
					}
					updateHoldState();

					int width = fonts[2].getHeight() + 20;
					int height = fonts[2].getSpacing();
					int offX = 75;
					int offY = baseX + i * width + i * height;

					if (isReleasedIn(offX, offY, 330, buttonHeight)) {
						if (charIndex == i) {
							sendRightSoft();
						}
						charIndex = i;
						needsRedraw = true;
					}

					if (pointerInRect(offX, offY, 330, buttonHeight)) {
						charIndex = i;
						needsRedraw = true;
					}
				}
				break;

			// Same as states 6 and 45 but with the wide 420 px rows, and the loop stops after the
			// soft key is sent.
			case 10:
				for (int i = 0; i < actionCount; i++) {
					if (pendingPress) {
						sendSelectKey();
						pendingPress = false;
					}
					short child = menuTable[stateStack[stackDepth]][5 + 1 + i];
					if (menuTable[child][3] != 2) {
						continue;
					}
					updateHoldState();

					int width = fonts[2].getHeight() + 20;
					int height = fonts[2].getSpacing();
					int offX = 30;
					int offY = baseX + i * width + i * height;

					if (isReleasedIn(offX, offY, 420, buttonHeight)) {
						if (charIndex == i) {
							sendRightSoft();
							break;
						}
						charIndex = i;
						needsRedraw = true;
					}

					if (pointerInRect(offX, offY, 420, buttonHeight)) {
						charIndex = i;
						needsRedraw = true;
					}
				}
				break;
			case 41:
				// Acts on the press rather than the release, with two 50 px buttons at y 374.
				if (isPressedIn(130, 800 - 426, 50, 50)) {
					clearPointer();
					sendLeftSoft();
				}

				if (isPressedIn(310, 800 - 426, 50, 50)) {
					clearPointer();
					sendRightSoft();
				}
				break;

			case 48:
			case 58:
			case 50:
			case 52:
			case 54:
			case 56: {
				// Any release above the 52 px bottom bar confirms. The pointer is then cleared
				// whether or not it hit.
				if (isReleasedIn(0, 0, 480, 748)) {
					timedOut = true;
					lastInputTime = System.currentTimeMillis();
				}
				clearPointer();
				return;
			}

			case 59:
			case 53:
			case 55:
			case 51: {

				// Row 0 of these states sits at baseY + 2 - 65, so 137 for states 51, 53 and 55
				// and 146 for 59. Only children whose column 3 is 0 respond.
				int baseY = 0;

				switch (screenState) {
				case 51:
				case 53:
				case 55:
					baseY = 200;
					break;

				case 59:
					baseY = 209;
					break;
				}

				for (int i = 0; i < actionCount; i++) {

					short child = menuTable[stateStack[stackDepth]][5 + 1 + i];
					if (menuTable[child][3] != 0) {
						continue;
					}

					updateHoldState();

					int width = fonts[2].getHeight() + 20;
					int height = fonts[2].getSpacing();
					int offX = 75;
					int offY = baseY + 2 + i * width + i * height - 65;

					if (isReleasedIn(offX, offY, 330, buttonHeight)) {
						if (charIndex == i) {
							timedOut = true;
							lastInputTime = System.currentTimeMillis();
							break;
						}
						charIndex = i;
						needsRedraw = true;
					}

					if (pointerInRect(offX, offY, 330, buttonHeight)) {
						charIndex = i;
						needsRedraw = true;
					}
				}
				break;
			}

			case 19:
				handleTopButtons();
				break;
			}

			// Every screen 9 state that breaks ends here.
			clearPointer();
			return;

		case 13:
			// Any release sends the select key.
			if (isReleased()) {
				clearPointer();
				sendSelectKey();
				return;
			}
			return;

		case 16: {
			// Without autoPlay, touch on this screen goes to handleStateInput.
			if (autoPlay) {

				switch (screenState) {
				case -1:
				case 47:
					handleTopButtons();
					break;

				case 2:
				case 26: {
					handleSideTaps();
				}
					break;

				case 8: {
					handleStartTap();
				}


					break;

				case 23:
				case 24:
					// Children with column 1 equal to -1, or column 3 equal to 4, take no touch.
					for (int i = 0; i < actionCount; i++) {
						short child = menuTable[stateStack[stackDepth]][5 + 1
								+ i];
						if (menuTable[child][1] == -1)
						{
							continue;
						}
						if (menuTable[child][3] == 4) {
							continue;
						}
						if (pendingPress) {
							sendSelectKey();
							pendingPress = false;
						}
						updateHoldState();

						int width = fonts[2].getHeight() + 20;
						int height = fonts[2].getSpacing();
						int offX = 75;
						int offY = baseX + i * width + i * height;

						if (isReleasedIn(offX, offY, 330, buttonHeight)) {
							if (charIndex == i) {
								lastInputTime = System.currentTimeMillis();
								timedOut = true;

								short child2 = menuTable[stateStack[stackDepth]][5
										+ 1 + i];
								if (menuTable[child2][3] == 2) {
									sendSelectKey();
								}
								break;
							}
							charIndex = i;
							needsRedraw = true;
						}


						if (pointerInRect(offX, offY, 330, buttonHeight)) {
							charIndex = i;
							needsRedraw = true;
						}
					}
				}

				// Unlike the top check, this right-bar test runs when either counter is
				// non-negative.
				if ((currentLevel2 > -1 || frameCounter2 > -1)
						&& isReleasedIn(309, Painter.screenHeight() - 52, 171, 52)) {
					sendRightMenu();
				}

				clearPointer();
				return;
			}

			handleStateInput();
			return;
		}

		case 22:
			if (currentLevel2 > -1 && isReleasedIn(0, 748, 171, 52)) {
				sendLeftMenu();
			}
			break;

		case 28: {
			int fix = 0;
			// These three states use the two stacked buttons and return with the release still
			// stored.
			switch (screenState) {
			case 95:
			case 94:
			case 96:
				handleTopButtons();
				return;
			}

			for (int i = 0; i < actionCount; i++) {
				if (pendingPress) {
					sendSelectKey();
					pendingPress = false;
				}

				updateHoldState();

				int width = fonts[2].getHeight() + 20;
				int height = fonts[2].getSpacing();
				int offX = 75;
				int offY = baseX + (i + fix) * width + (i + fix) * height;

				if (isReleasedIn(offX, offY, 330, buttonHeight)) {
					if (charIndex == i) {
						lastInputTime = System.currentTimeMillis();
						timedOut = true;

						short child = menuTable[stateStack[stackDepth]][5 + 1
								+ i];
						if (menuTable[child][3] == 2) {
							sendSelectKey();
						}
						break;
					}
					charIndex = i;
					needsRedraw = true;
				}

				if (pointerInRect(offX, offY, 330, buttonHeight)) {
					charIndex = i;
					needsRedraw = true;
				}
			}
		}
			break;

		case 39: {
			// In mode 0, a release anywhere sends the right menu key.
			if (difficulty2 == 0 && isReleasedIn(0, 0, 480, 800)) {
				sendRightMenu();
			}

			// Three option rows 41 px apart from y 582. Hovering row i sets optionIndex one past
			// it and sends up when optionIndex is below i, otherwise one before it and sends down.
			// A release on a row selects it and confirms.
			if (difficulty2 == 1) {
				int fix = 0;
				for (int i = 0; i < 3; i++) {
					if (pointerInRect(196, 550 + i * 41 + 32, 280, 42)) {
						if (optionIndex < i) {
							optionIndex = i + 1;
							sendUp();
						} else {
							optionIndex = i - 1;
							sendDown();
						}
					}

					if (isReleasedIn(196, 550 + i * 41 + 32, 280, 42)) {
						optionIndex = i;
						timedOut = true;
						lastInputTime = System.currentTimeMillis();
					}
					needsRedraw = true;
				}
			}
		}
			break;

		case 44: {
			// Outside phase 1, a release above the bottom bar selects.
			if (phase2 != 1) {
				if (isReleasedIn(0, 0, 480, 748)) {
					sendSelectKey();
				}
			}
			else {
				// The item list is anchored 4 rows above y 710, and two items move it down 14 px.
				// With rowHeight 20 the first row is at 582 and later rows are 32 px apart.
				int y = 710 - (12 + rowHeight) * 4;
				if (itemNames.length == 2)
					y += 14;

				for (int i = 0; i < itemNames.length; i++) {
					if (isReleasedIn(15, y - 6 + 3, 448, 28)) {
						// A second tap on the chosen item selects it. Otherwise the item becomes
						// chosen and bit 16384 of dirtyMask is set.
						if (choiceIndex == i) {
							sendSelectKey();
						} else {
							choiceIndex = i % itemNames.length;
							dirtyMask |= 16384;
						}
					}

					y += rowHeight + 12;
				}
			}

			if (currentLevel2 > -1 || frameCounter2 > -1) {
				// Here the corner targets are only 64 px wide.
				if (isReleasedIn(0, 748, 64, 52)) {
					sendLeftMenu();
				}

				if (isReleasedIn(416, Painter.screenHeight() - 52, 64, 52)) {
					sendRightMenu();
				}
			}

			// Two 38 px buttons at y 761 send the right and left soft keys.
			if (isReleasedIn(274, 761, 38, 38)) {
				sendRightSoft();
			}

			if (isReleasedIn(167, 761, 38, 38)) {
				sendLeftSoft();
			}
		}
			clearPointer();
			return;

		case 43:
			if (isReleasedIn(0, 0, 480, 800)) {
				sendSelectKey();
			}
			clearPointer();
			return;

		case 37:
			// Left and right corners are tested separately, each gated by its own counter.
			if (currentLevel2 > -1 && isReleasedIn(0, 748, 64, 52)) {
				sendLeftMenu();
			}

			if (frameCounter2 > -1 && isReleasedIn(416, 748, 64, 52)) {
				sendRightMenu();
			}

			switch (phase2) {
			case 3: {
				int y = 710 - (12 + rowHeight) * 4;

				// Rows are centred on hintCount with a 14 px margin each side and start at
				// missCount. With hintCount 240 and hitCount 100 the target spans x 176 to 304.
				if (anchorMode) {
					int width = fonts[0].getSpacing() - 4;
					int height = missCount;

					for (int i = 0; i < altSymbolNames.length; i++) {
						if (isReleasedIn(hintCount - (hitCount >> 1) - 14,
								height - 6 + 3, hitCount + 28, 33)) {
							if (choiceIndex == i) {
								sendSelectKey();
								break;
							} else {
								choiceIndex = i % altSymbolNames.length;
								dirtyMask |= 16384;
								// A change of choice is applied straight away as well as being
								// marked dirty.
								applyEffect();
							}
						}
						height += width + 12;
					}
				} else {
					if (itemNames.length == 2)
						y += 14;

					for (int i = 0; i < itemNames.length; i++) {
						if (isReleasedIn(15, y - 6 + 3, 448, 30)) {
							if (choiceIndex == i) {
								sendSelectKey();
								break;
							} else {
								choiceIndex = i % itemNames.length;
								dirtyMask |= 16384;
								applyEffect();
							}
						}
						y += rowHeight + 12;
					}
				}
			}
				break;

			case 5:
				if (isReleasedIn(0, 0, 480, 748)) {
					sendSelectKey();
				}
				break;

			case 6:
				if (isReleasedIn(0, 0, 480, 748)) {
					sendSelectKey();
				}
				break;

			case 7: {
				if (isReleasedIn(0, 0, 480, 748)) {
					sendSelectKey();
				}

				// A release in the strip at y 580, or any chosen slot, feeds key 17 through press,
				// release and updateState.
				if (isReleasedIn(0, 580, 480, 30) || chosenSlot != -1) {
					keyPressed(17);
					keyReleased(17);
					updateState(17);

				}
			}
				break;
			}

			clearPointer();
			return;

		case 41:

			if (isReleasedIn(274, 761, 38, 38)) {
				sendRightSoft();
			}

			if (isReleasedIn(167, 761, 38, 38)) {
				sendLeftSoft();
			}

			clearPointer();
			return;

		case 34:
			// Any release above the bar selects. The 50 px button at x 285 also selects, and the
			// one at x 155 sends the left soft key.
			if (isReleasedIn(0, 0, 480, 748)) {
				sendSelectKey();
			}

			if (currentLevel2 > -1 || frameCounter2 > -1) {
				if (isReleasedIn(0, 748, 64, 52)) {
					sendLeftMenu();
				}

				if (isReleasedIn(416, Painter.screenHeight() - 52, 64, 52)) {
					sendRightMenu();
				}
			}

			if (isReleasedIn(285, 750, 50, 50)) {
				sendSelectKey();
			}

			if (isReleasedIn(155, 750, 50, 50)) {
				sendLeftSoft();
			}

			clearPointer();
			return;

		case 48: {

			int fix = 0;
			for (int i = 0; i < 3; i++) {
				// Same option rows as screen 39 mode 1 but starting at y 590.
				if (pointerInRect(196, 590 + i * 41, 280, 42)) {
					if (optionIndex < i) {
						optionIndex = i + 1;
						sendUp();
					} else {
						optionIndex = i - 1;
						sendDown();
					}
				}

				if (isReleasedIn(196, 590 + i * 41, 280, 42)) {
					optionIndex = i;
					timedOut = true;
					lastInputTime = System.currentTimeMillis();
				}
				needsRedraw = true;
			}
			clearPointer();
			return;
		}

		case 50:
			if (isReleased()) {
				sendSelectKey();
				clearPointer();
			}
			// falls through to the list handling of screen 51

		case 51: {
			// Starting at -9 puts the three tap rows at y 292, 332 and 372. The top row steps up,
			// the bottom row down, and the middle row acts only when optionIndex is at either end
			// of the list.
			int addField = 0;
			addField -= 9;

			// 100 px arrow areas above and below the list send up and down directly.
			if (isReleasedIn(212, 183, 100, 100)) {
				sendUp();
				clearPointer();
			}
			if (isReleasedIn(212, 437, 100, 100)) {
				sendDown();
				clearPointer();
			}

			for (int pos = 0; pos < 3; pos++) {
				if (isReleasedIn(0, 315 + addField - 14, 480, 40)) {
					if (pos == 0) {
						if (optionIndex == itemCount - 1) {
							optionIndex--;
							sendUp();
						}
						if (optionIndex != 0) {
							sendUp();
						}
					}

					else if (pos == 1) {
						if (optionIndex == 0) {
							sendDown();
						}
						if (optionIndex == itemCount - 1) {
							sendUp();
						}
					}

					else if (pos == 2) {
						if (optionIndex == 0) {
							optionIndex++;
							sendDown();
						}
						if (optionIndex != itemCount - 1) {
							sendDown();
						}
					}
					clearPointer();
				}
				addField += 40;
			}
			// The release is cleared only when one of the areas above was hit.
			return;
		}

		default:
			return;
		}

		// Reached only by screen cases that break out of the switch.
		clearPointer();
	}

	/**
	 * Every send method delivers a full press then release, so key handlers see a complete tap. 53
	 * is the character code of '5'.
	 */
	private void sendSelectKey() {
		keyPressed(53);
		keyReleased(53);
	}

	private void sendHashKey() {
		keyPressed(35);
		keyReleased(35);
	}

	private void sendLeftSoft() {
		keyPressed(KeyCode.leftSoft);
		keyReleased(KeyCode.leftSoft);
	}

	private void sendRightSoft() {
		keyPressed(KeyCode.rightSoft);
		keyReleased(KeyCode.rightSoft);
	}

	private void sendUp() {
		keyPressed(KeyCode.up);
		keyReleased(KeyCode.up);
	}

	private void sendDown() {
		keyPressed(KeyCode.down);
		keyReleased(KeyCode.down);
	}

	private void sendLeftMenu() {
		keyPressed(KeyCode.leftMenu);
		keyReleased(KeyCode.leftMenu);
	}

	private void sendRightMenu() {
		keyPressed(KeyCode.rightMenu);
		keyReleased(KeyCode.rightMenu);
	}

	// forgets the last release so it is handled only once
	private static void clearPointer() {
		releaseX = -1;
		releaseY = -1;
		// dragEndY is reset too; pointerReleased sets it to 1.
		dragEndY = -1;
	}

	protected final void pointerReleased(int horizontal, int vertical) {
		// A finished drag or a pending list touch is handled before the new release point is
		// stored, and at most one of them runs per release.
		if (dragRelease) {
			dragRelease = false;
			finishDrag();
		} else if (pendingRelease) {
			pendingRelease = false;
			handleListTouch();
		}

		releaseX = horizontal;
		releaseY = vertical;
		dragStartX = 0;
		dragEndX = 0;
		dragEndY = 1;

		// The checker receives the release at half scale, so (480, 800) becomes (240, 400).
		IgpChecker.onPointerReleased(horizontal >> 1, vertical >> 1);
		// Clearing the live position stops hover tests from matching after the finger lifts.
		pointerX = -1;
		pointerY = -1;
	}

}
