/*
 * Draws the menu and status screens through Rng.graphics using the static sprite arrays, so those
 * arrays must be filled before any draw method runs. drawFrame and drawStatusScreen lay down the
 * backdrop, and the item methods then draw rows of menuTable on top of it. Each row's column 1
 * picks its text and the other columns pick hints, layout and suffix style. The row in use is
 * stateStack[stackDepth], and screenState, lastStateFlag and Rng.lastKey decide which branch
 * draws. blinkTimer2 and Rng's blink drive every pulsing marker. bestStars holds the per-item
 * ratings that the navigation and stage list read.
 */
import javax.microedition.lcdui.Image;

public final class Engine extends Rng {

	public static boolean gameStarted;
	static int globalCounter;
	public static final int[][] levelGrid;
	static Sprite[] menuSprites;
	static Sprite[] hudSprites;
	static Sprite[] frameSprites;
	static Sprite[] fonts;
	static Sprite[] effectSprites;
	static Sprite[] iconSprites;
	public String[] textLines;
	public static boolean soundOn;
	public static boolean paused;
	public byte mode;
	public StringBuffer textBuffer;
	public byte inputLength;
	public int[] counters;
	public int[] scores;
	public int selectedIndex;
	public int screenState;
	public byte optionValue;
	public byte stageNumber;
	public byte levelNumber;
	public int scrollX;
	public int scrollY;
	public int scrollStep;
	public boolean needsRedraw;
	public boolean showHelp;
	public boolean showPause;
	public boolean showResult;
	public boolean showConfirm;
	public boolean showIntro;
	static int loadStep;
	static boolean loading;
	static int loadTotal;
	static int startTime;
	static int elapsedTime;
	/**
	 * The lane and cursors start at -1, and drawItemDetail shows each cursor plus one, so an unset
	 * cursor displays as 0.
	 */
	public byte defaultLane = -1;
	public byte cursorA = -1;
	public byte cursorB = -1;
	public byte cursorC = -1;
	/**
	 * The entry at stackDepth is the current menuTable row index, which drawStageList, showMessage
	 * and showStageHint all read.
	 */
	int[] stateStack;
	int stackDepth;
	int charIndex;
	int focusY;
	static final short[][] menuTable;
	static int animTick;
	/**
	 * Wraps over 0..119, and drawNavigation and drawStageList each advance it once per call.
	 * Because 120 divides by both 20 and 30, the %20 and %30 pulse phases don't jump when it
	 * wraps.
	 */
	int blinkTimer2 = 0;
	static boolean dataLoaded;
	short[] levelData;
	static String[] labels;
	/**
	 * drawOptionList draws one row per suffix and reads labels at 2i and 2i+1, so with 7 entries
	 * labels needs at least 14 strings.
	 */
	String[] languageSuffixes = {"/EN", "/DE", "/FR", "/IT", "/ES", "/BR", "/PT"};
	public static int currentPage;
	public static byte[] bestStars;
	protected static Image backBuffer2;
	static final short[][] levelStars;
	static final short[] lookupTable;
	public static boolean musicPaused;
	public static Sprite[] extraSprites;
	public static int difficulty2;
	static int lastStateFlag;

	/**
	 * The musicPaused case is one-shot: it blacks out the full 480x800 area and clears the flag,
	 * so the next call draws the normal backdrop again.
	 */
	private void drawFrame() throws Exception {

		if (musicPaused ) {
			musicPaused = false;
			Rng.graphics.setColor(0);
			Rng.graphics.fillRect(0, 0, 480, 800);
		} else {
			frameSprites[7].setFrame(0);
			// frameSprites[6] is optional. Without it the screen is cleared and frameSprites[7] is
			// drawn a second time, 164 px lower. frameSprites[7] is drawn at y 288 in both cases.
			if (frameSprites[6] != null) {

				frameSprites[6].draw(Rng.graphics, 0, Rng.screenWidth() >> 1,

				288, 0);
			} else {
				Rng.graphics.setColor(0);
				Rng.graphics.fillRect(0, 0, 480, 800);

				int y = 0;
				frameSprites[7].draw(Rng.graphics, 0,

				Rng.screenWidth() >> 1, 288 + 164, 3);
			}
			frameSprites[7].draw(Rng.graphics, 0, Rng.screenWidth() >> 1,
					288, 0);

		}

		// Only the even states 48 to 58 fall through to the blinking prompt. Every other state
		// gets just the backdrop.
		switch (screenState) {

		case 48:
		case 50:
		case 52:
	
		case 54:
	
		case 56:
			
		case 58:
			
			try {
				if (blink(500)) {
					
					// Resets the clip to the full screen so a clip left by earlier drawing cannot
					// cut off the prompt.
					Rng.graphics.setClip(0, 0, 480, 800);
					
					
					drawLabelAt(fonts[0],0,
					
					
							Rng.getText(1), Rng.screenWidth() >> 1, 590,
							Rng.screenWidth() - 16,
							50,0,
							
									17);
				}
					
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			break;
		}

	}

	/**
	 * Centres all of Sprite.glyphs horizontally at row y, passing the whole range from 0 to its
	 * length.
	 */
	private static void drawCenteredText(String text, int y) {

		fonts[0].draw(Rng.graphics, text, Sprite.glyphs, Rng
				.screenWidth() >> 1, y, 0, Sprite.glyphs.length, 17);

	}

	/**
	 * State 59 rates row 3 of bestStars and can page up to lookupTable.length - 1. Other states
	 * use row (screenState - 51) >> 1 with at most 2 pages, or 1 page in state 53. For example, 53
	 * gives (53 - 51) >> 1 = 1.
	 */
	private void drawNavigation() throws Exception {
		int w = Rng.screenWidth();
		int w1 = w >> 3;
		int w2 = w - (w >> 4);
		int x;
		int y;

		blinkTimer2 = (blinkTimer2 + 1) % 120;
		int maxPage = 2;
		if (screenState == 59) {
			maxPage = lookupTable.length - 1;
			byte value = bestStars[globalIndex(3, currentPage)];

			// A rating of 0 means none yet, so a marker blinks instead of stars. blinkTimer2 % 20
			// > 6 shows frame 12 for 13 of every 20 ticks and frame 28 for the other 7.
			if (value == 0) {
				x = w2 - 31 - 70;
				if (blinkTimer2 % 20 > 6) {
					menuSprites[2].draw(Rng.graphics, 12, x, 480,
							0);
				} else {
					menuSprites[2].draw(Rng.graphics, 28, x, 480,
							0);
				}
			} else {
				drawStars(w2 - 10 - 20, 458, value);
			}
		} else {

			if (screenState == 53) {
				maxPage = 1;
			}
			// If the flag for this row and page is clear, only the blinking marker is shown at y
			// 457. Otherwise frame 13 is drawn, with the rating or the blinking marker lower down.
			if (!isFlagSet((screenState - 51) >> 1,
					currentPage)) {
				x = w2 - 31 - 70;

				if (blinkTimer2 % 20 > 6) {
					menuSprites[2].draw(Rng.graphics, 12, x, 457,
							0);
				} else {
					menuSprites[2].draw(Rng.graphics, 28, x, 457,
							0);
				}
			} else {
				menuSprites[2].draw(Rng.graphics, 13, w2 - 25, 435, 0);

				byte value = bestStars[globalIndex(
						(screenState - 51) >> 1, currentPage)];

				if (value == 0) {
					x = w2 - 31 - 70;
					if (blinkTimer2 % 20 > 6) {
						menuSprites[2].draw(Rng.graphics, 12, x, 517,
								0);
					} else {
						menuSprites[2].draw(Rng.graphics, 28, x, 517,
								0);
					}
				} else {
					drawStars(w2 - 10 - 20, 495, value);
				}
			}
		}

		drawPanels();

		y = (Rng.screenHeight() >> 1) - 70;

		// Page arrows pulse while more pages lie in that direction.
		if (currentPage != 0) {
			boolean pulse = (blinkTimer2 % 30) > 14;
			if (pulse) {
				menuSprites[2].draw(Rng.graphics, 2, w1 >> 2, y, 0);
			} else {
				menuSprites[2].draw(Rng.graphics, 3, w1 >> 2, y, 0);
			}
		}

		// The right arrow is hidden on the last page, just as the left one is on page 0.
		if (currentPage != maxPage) {
			boolean pulse = (blinkTimer2 % 30) > 14;
			if (pulse) {
				menuSprites[2].draw(Rng.graphics, 4, w2, y, 0);
			} else {
				menuSprites[2].draw(Rng.graphics, 5, w2, y, 0);
			}
		}
	}

	/**
	 * Draws one completion marker per list row. The row count is the current menuTable row's
	 * length minus 6, and the top is centred on the plain line height. Example: height 800, 4 rows
	 * and h + baseline of 40 give a top of (800 - 160) >> 1 = 320.
	 */
	private void drawStageList() throws Exception {

		int h = fonts[3].getHeight();
		int baseline = fonts[3].getBaseline();

		int w = Rng.screenWidth();
		int w2 = w - (w >> 4);
		int h1 = Rng.screenHeight();
		int listLen = menuTable[stateStack[stackDepth]].length - 6;
		int listTop = (h1 - (listLen * (h + baseline)))
				>> 1;
		int x, y;

		listTop += 0;
		y = listTop;
		blinkTimer2 = (blinkTimer2 + 1) % 120;

		for (int i = 0; i < listLen; i++) {
			if (isStageComplete(i)) {
				// Markers sit 53 px above each row's y, and rows advance by the line height plus
				// 20, so the block runs a little below true centre.
				menuSprites[2].draw(Rng.graphics, 13, w2 - 25, y + 7 - 60, 0);

			} else {
				x = w2 - 31 - 60 + 8;
				if (blinkTimer2 % 20 > 6) {
					menuSprites[2].draw(Rng.graphics, 12, x, y + 7 - 60, 0);
				} else {
					menuSprites[2].draw(Rng.graphics, 28, x, y + 7 - 60, 0);
				}

			}
			y += (h + baseline) + 20;
		}

	}

	/**
	 * Returns true only when every bestStars entry of the row is non-zero. Row 3 checks
	 * lookupTable.length pages, rows 0 to 2 check levelStars[row].length, and any other row checks
	 * 3. The loop stops at the first zero.
	 */
	private boolean isStageComplete(int item) {
		int page2upper = 3;
		int i = item;
		if (i == 3) {
			page2upper = lookupTable.length;
			i = 3;
		} else if (i < 3) {
			page2upper = levelStars[i].length;
		}

		boolean missingStar = false;
		for (int j = 0; j < page2upper && !missingStar; j++) {
			byte v = bestStars[globalIndex(i, j)];
			if (v == 0)
				missingStar = true;
		}
		if (missingStar) {
			return false;
		} else {
			return true;
		}

	}

	/**
	 * Maps a rating to a sprite frame from 15 (95 or more) to 27 (below 25). Bands are 5 wide
	 * under 60 and wider above it. For example, 72 gives frame 18 and 24 gives frame 27.
	 */
	private static void drawStars(int x, int y, int value)
			throws Exception {
		if (value >= 95) {
			menuSprites[2].draw(Rng.graphics, 15, x, y, 0);
		} else if (value >= 90) {
			menuSprites[2].draw(Rng.graphics, 16, x, y, 0);
		} else if (value >= 80) {
			menuSprites[2].draw(Rng.graphics, 17, x, y, 0);
		} else if (value >= 70) {
			menuSprites[2].draw(Rng.graphics, 18, x, y, 0);
		} else if (value >= 60) {
			menuSprites[2].draw(Rng.graphics, 19, x, y, 0);
		} else if (value >= 55) {
			menuSprites[2].draw(Rng.graphics, 20, x, y, 0);
		} else if (value >= 50) {
			menuSprites[2].draw(Rng.graphics, 21, x, y, 0);
		} else if (value >= 45) {
			menuSprites[2].draw(Rng.graphics, 22, x, y, 0);
		} else if (value >= 40) {
			menuSprites[2].draw(Rng.graphics, 23, x, y, 0);
		} else if (value >= 35) {
			menuSprites[2].draw(Rng.graphics, 24, x, y, 0);
		} else if (value >= 30) {
			menuSprites[2].draw(Rng.graphics, 25, x, y, 0);
		} else if (value >= 25) {
			menuSprites[2].draw(Rng.graphics, 26, x, y, 0);
		} else {
			menuSprites[2].draw(Rng.graphics, 27, x, y, 0);
		}
	}

	private void drawRefreshBackground() throws Exception {


		drawFrame();

	}

	/**
	 * Uses the reported screen size rather than the fixed 480x800. Frames 0 and 2 are anchored at
	 * the top centre, frame 1 at the bottom edge, and text 455 sits 15 px above the bottom.
	 */
	private static void drawLoadingScreen() throws Exception {
		Rng.graphics.setColor(0); 
		Rng.graphics.fillRect(0, 0, Rng.screenWidth(), Rng
				.screenHeight());
		frameSprites[0].draw(Rng.graphics, 0, Rng.screenWidth() >> 1, 0, 0);

	
		frameSprites[0].draw(Rng.graphics, 2, Rng.screenWidth() >> 1,

		0, 0);
		frameSprites[0].draw(Rng.graphics, 1, Rng.screenWidth() >> 1,

		Rng.screenHeight(), 0);
	
		fonts[0].draw(Rng.graphics, Rng.getText(455),
				Rng.screenWidth() >> 1, Rng.screenHeight() - 15, 3);
	
	}

	private void drawTitle(int y) throws Exception {
		drawTitleAt(y, false);
	}

	/**
	 * Compact titles use frames 11 and 13, normal ones 12 and 14, and states 1 and 10 take the
	 * second of the pair. animTick is static and holds the last vertical position drawn. For
	 * example, y 100 with h 30 and b 10 gives 100 + 10 + 1 = 111.
	 */
	private void drawTitleAt(int y, boolean compact) throws Exception {
		int h = fonts[3].getHeight();
		int b = fonts[3].getBaseline();

		int frame1;

		int frame2;
		if (compact) {
			frame1 = 11;
			frame2 = 13;
		} else {

			frame1 = 12;
			frame2 = 14;
		}

		animTick = (y + ((h - b) >> 1) + 1);
		animTick += 0;

		if (screenState == 1 || screenState == 10) {
			extraSprites[18].draw(Rng.graphics, frame2,
					Rng.screenWidth() >> 1, animTick, 0);
		} else {
			
			extraSprites[18].draw(Rng.graphics, frame1,
					Rng.screenWidth() >> 1, animTick, 0);
		}
	}

	/**
	 * Branches are tried in order and the first match wins, so reordering them changes which
	 * screen appears. State 93 with lastStateFlag -1 draws nothing at all.
	 */
	private void drawStatusScreen() throws Exception {
		if (screenState == 93 && lastStateFlag == -1)
			return;
		{

			if (Rng.lastKey == 28 || lastStateFlag == 33
					|| lastStateFlag == 35 || lastStateFlag == 42) {

				// When the first condition holds but backBuffer2 is null, the else-if chain is
				// already taken, so nothing is drawn.
				if (backBuffer2 != null) {
					Rng.setClipRect(0, 0, Rng.screenWidth(), Rng.screenHeight());

					Rng.graphics.drawImage(backBuffer2, 0, 0,0);
					return;
				}

			} else if (screenState == 41 && Rng.lastKey == 16) {

				drawFrame();
			
				return;

			} else if (screenState == 46 && Rng.lastKey == 9) {

				drawFrame();

				showMessage(Rng.getText(299));

				return;
			}

			else if ((Rng.lastKey == 39 && difficulty2 == 1)
					|| (Rng.lastKey == 28 && screenState == 41)) {
		
				drawFrame();

				return;
			} else if (Rng.lastKey == 9 && screenState == 4) {
		
				drawFrame();

				String message = null;
				
				// counters[4] picks the message: 1 gives text 4, 0 gives text 3, and anything else
				// gives text 5.
				if (counters[4] == 1) {
					message = Rng.getText(4);
				} else if (counters[4] == 0) {
					message = Rng.getText(3);
				} else {
					message = Rng.getText(5);
				}
				showMessage(message);
				return;
			} else if (Rng.lastKey == 22 || screenState == 35
					|| screenState == 34) {
				clearScreenBlack();

				drawFrame();
				return;
			} else if (Rng.lastKey == 16) {
				drawHud();
				

			} else {
				drawFrame();
				return;
			}
		}

	}

	/**
	 * The null check lets this run before any stack exists. In menu row 53 a trailing space is
	 * added. The text is set on fonts[3] first so that the measurements below reflect it.
	 */
	private void showMessage(String message) throws Exception {
		if (stateStack != null && stateStack[stackDepth] == 53)
			fonts[3].setText(new StringBuffer().append(message)
					.append(" ").toString());
		else
			fonts[3].setText(message);
		int ws = fonts[3].getBaseline() << 1;

		// The vertical position comes from half the text width plus 38 plus the baseline. For
		// example, width 200 and baseline 10 give 100 + 38 + 10 = 148.
		int height2 = fonts[3].getWidth() >> 1;

		height2 += 38;
		Rng.setColor(0);

		if (frameSprites[5] != null) {
			frameSprites[5].setFrame(0);
			frameSprites[5].draw(Rng.graphics, 0, 480 >> 1, 288, 0);
		}

		drawLabel(fonts[3], 4, message, 480 >> 1,
				height2 + (ws >> 1), 17);


	}

	/**
	 * Column 2 of the current row holds the hint id, and values of 0 or below show nothing. In
	 * state 35 the fixed help text replaces the hint.
	 */
	private void showStageHint() throws Exception {
		int hintIdx = menuTable[stateStack[stackDepth]][2];

		if (hintIdx > 0) {
			String hint = Rng.getText(hintIdx);
			if ((screenState == 35)) {
				showHelpMessage();
				return;
			}

			showMessage(hint);
		}
	}

	/**
	 * Like the other item methods, column 1 of the row decides the text: -1 skips the row, -2 asks
	 * getEntryText, and any other value is a text id.
	 */
	private void drawItemText(int index, int y) throws Exception {

		String text;
		if (menuTable[index][1] == -1) {
			return;
		} else if (menuTable[index][1] == -2) {
			text = getEntryText(index);
		} else {
			text = Rng.getText(menuTable[index][1]);
		}
		drawLabelAt(fonts[2],0,text, Rng.screenWidth() >> 1, y
				, Rng.screenWidth(), Rng.screenHeight(),0,
				17);

	}

	private void drawItemLabel(int index, int y, int type) throws Exception {
		String text;
		if (menuTable[index][1] == -1) {
			return;
		} else if (menuTable[index][1] == -2) {
			text = getEntryText(index);
		} else {
			text = Rng.getText(menuTable[index][1]);
		}

		drawLabel(fonts[2], type, text, Rng.screenWidth() >> 1, y,
				17);

	}

	private void drawItemValue(int index, int y, int type) throws Exception {
		String text = "";
		boolean prominent = false;
		if (menuTable[index][1] == -1) {
			return;
		} else if (menuTable[index][1] == -2) {
			int menuIdx;

			// Rows whose column 0 is 5 show IgpChecker.status(). -1 hides the row, while 0, 1 and
			// 2 pick texts 8, 9 and 10. Any other status draws an empty string that is still
			// prominent.
			if (menuTable[index][0] == 5) {
				menuIdx = IgpChecker.status();
				if (menuIdx == -1) {
					return;
				} else {

					if (menuIdx == 2) {
						text = Rng.getText(10);
					} else if (menuIdx == 0) {
						text = Rng.getText(8);
					} else if (menuIdx == 1) {
						text = Rng.getText(9);
					}
					prominent = true;
				}
			} else {
				text = getEntryText(index);
			}
		} else {
			text = Rng.getText(menuTable[index][1]);
		}

		drawLabelLine(text, y, type, prominent);

	}

	private void drawItemNote(int index, int y) throws Exception {

		String text;
		if (menuTable[index][1] == -1) {
			return;
		} else if (menuTable[index][1] == -2) {
			text = getEntryText(index);
		} else {
			text = Rng.getText(menuTable[index][1]);
		}

		int w = Rng.screenWidth();
		int w2 = w - (w >> 4);

		fonts[2].setText(text);

		// The note marker uses frame 14 at a fixed x, 90 px left of the right margin.
		drawLabel(fonts[3], 0, text, 480 >> 1, y, 17);

		menuSprites[2].draw(Rng.graphics, 14, w2 - 10 - 80, y, 0);

	}

	private void drawLabelLine(String text, int y, int type, boolean special)
			throws Exception {

		fonts[3].setText(text);
		int mode;

		mode = type;

		// A prominent line always draws with mode 2, whatever type the caller passed.
		if ((special)) {
			mode = 2;
		}
		drawLabel(fonts[3], mode, text, 480 >> 1, y, 17);

	}

	private void drawItemBox(int index, int y, int type) throws Exception {

		String text;
		if (menuTable[index][1] == -1) {
			return;
		} else if (menuTable[index][1] == -2) {
			text = getEntryText(index);
		} else {
			text = Rng.getText(menuTable[index][1]);
		}

		fonts[2].setText(text);
		// A selected box (type 1) also gets the title sprite behind it. The text area is the
		// screen width minus 16, and its height is three fonts[3] lines.
		if (type == 1) {

			drawTitle(y);
		}
		int h = fonts[3].getHeight();
		int baseline = fonts[3].getBaseline();

		drawLabelAt(fonts[2],type,text,Rng.screenWidth() >> 1,y,Rng.screenWidth() - 16,
				3 * (h + baseline),0,17);

	}

	private void drawItemDetail(int index, int y, int type) throws Exception {

		String text;
		if (menuTable[index][1] == -1) {
			return;
		} else if (menuTable[index][1] == -2) {
			text = getEntryText(index);
		} else {
			text = Rng.getText(menuTable[index][1]);
		}

		fonts[2].setText(text);
		// Value shown after the label, such as the option's current setting.
		String suffixes = "";
		// The row's text id picks the suffix, usually as " < value > ". Case 245 prints the byte
		// field mode. Cases 244 and 243 offset the text id by a counter, so counters[1] = 2 gives
		// text 254.
		switch (menuTable[index][1]) {

		case 15:
			suffixes = new StringBuffer().append(" < ")
					.append(soundOn ? Rng.getText(20)
							: Rng.getText(21))
					.append(" >").toString();
			break;

		case 111:

			suffixes = new StringBuffer().append(" < ")
					.append(paused ? Rng.getText(115)
							: Rng.getText(116))
					.append(" >").toString();
			break;
		case 110:

			suffixes = new StringBuffer().append(" < ")
					.append(soundOn ? Rng.getText(115)
							: Rng.getText(116))
					.append(" >").toString();
			break;

		case 245:
			suffixes = new StringBuffer().append(" < ").append(mode)
					.append(" >").toString();
			break;
		case 239:
			suffixes = new StringBuffer().append(" < ")
					.append(inputLength == 0 ? Rng.getText(240)
							: Rng.getText(241)).append(" >")
					.toString();
			break;
		case 244:
			suffixes = new StringBuffer().append(" < ")
					.append(Rng.getText(252 + counters[1]))
					.append(" >").toString();
			break;
		case 243:
			suffixes = new StringBuffer().append(" < ")
					.append(Rng.getText(250 + counters[5]))
					.append(" >").toString();
			break;

		case 429:
			suffixes = new StringBuffer().append(" < ")
					.append(((((Seat.isAllowed(defaultLane)))) ? Rng.getText(435)
							: Rng.getText(436))).append(" >").toString();
			break;
		case 430:
			suffixes = new StringBuffer().append(" < ")
					.append(cursorA + 1).append(" >").toString();
			break;
		case 431:
			suffixes = new StringBuffer().append(" < ")
					.append(cursorB + 1).append(" >").toString();
			break;
		case 432:
			suffixes = new StringBuffer().append(" < ")
					.append(cursorC + 1).append(" >").toString();
			break;



		case 101:
			suffixes = new StringBuffer().append("<")
					.append(Rng.getText(100)).append(">")
					.toString();
			break;

		case 95:
			suffixes = 
			new StringBuffer().append(" < ")
					.append(paused ? Rng.getText(98)
							: Rng.getText(99))
					.append(" >").toString();

			break;
			
		case 94:
			suffixes = 
			new StringBuffer().append(" < ")
					.append(soundOn ? Rng.getText(98)
							: Rng.getText(99))
					.append(" >").toString();

			break;

		case -2:
			suffixes = getEntrySuffix(index);
			break;
		}

		// Column 3 equal to 3 strips the brackets and trims, so " < On > " becomes "On".
		if (menuTable[index][3] == 3) {
			suffixes = suffixes.replace('<', ' ');

			suffixes = suffixes.replace('>', ' ');
			suffixes = suffixes.trim();

		}

		int align;

		if (text != "") {

			// && binds tighter than ||. Label and suffix are drawn as one centred string either in
			// state 92, or when lastKey is 16 outside state 41. Otherwise the label is anchored
			// left and the suffix right.
			if (Rng.lastKey == 16 && screenState != 41 || screenState == 92) {
				drawLabel(fonts[3], type, new StringBuffer()
						.append(text).append(suffixes).toString(), 480 >> 1,
						y, 17);
			} else {

				if (screenState == 1 || screenState == 10)
					drawLabel(fonts[3], type, text, 45,
						y, 20);
				else
					drawLabel(fonts[3], type, text, 40 + 45,
						y, 20);
				if (type == 1) {

					align = 1;
				} else {
					align = 0;
				}

			
				// States 1 and 10 shift both the label and the suffix 45 px further right than the
				// other states do.
				if (screenState == 1 || screenState == 10)
				drawLabel(fonts[2], align, suffixes,
					Rng.screenWidth() - 85
					+ 45, y + 1, 24);
				else
					drawLabel(fonts[2], align, suffixes,
							Rng.screenWidth() - 85, y + 1, 24);
			}
		} else {

			drawLabel(fonts[2], type, suffixes, Rng
					.screenWidth() >> 1, y, 20);
		}

	}

	/**
	 * Returns the extra height the text needs beyond its first line: (h + b) * (levelData[0] - 1),
	 * halved when mode centres the block. With h + b of 30 and levelData[0] of 4 this is 90, or 45
	 * when centred. It returns 0 when levelData is null.
	 */
	private int drawItemBlock(int index, int y, int w, boolean mode)
			throws Exception {

		String text;

		int h = fonts[0].getHeight();
		int b = fonts[0].getBaseline();
		int modeValue = 0;
		if (menuTable[index][1] == -2) {
			text = getEntryText(index);
		} else if (menuTable[index][1] == 44) {
			text = getLocalizedString(menuTable[index][1]);
		} else {
			text = Rng.getText(menuTable[index][1]);
		}
		int align = 17;
		if (mode) {
			align = 3;
		}

		drawLabelAt(fonts[0],0,text, Rng.screenWidth() >> 1, y, w,
				 Rng
				.screenHeight() - (y), 0,align);
		if (levelData != null) {
			modeValue = (h + b) * (levelData[0] - 1);
			if (mode)
				modeValue >>= 1;

		}

		return modeValue;
	}

	/**
	 * Draws a 230 px black box centred horizontally, with a white outline starting 1 px higher,
	 * and textBuffer inside it.
	 */
	private void drawInfoPanel(int y, boolean showMarker) throws Exception {
		int h = fonts[0].getHeight();
		int b = fonts[0].getBaseline();

		Rng.setColor(0); 

		Rng.fillRect((Rng.screenWidth() - 230)
				>> 1, y, 230,

		(h + b) + 11);

		Rng.setColor(0xFFFFFF);
		Rng.drawRect((Rng.screenWidth() - 230) >> 1,
				y - 1, 230, (h + b)
						+ 11);

		y += b >> 1;


		drawLabel(fonts[0], 0, textBuffer.toString(), Rng.screenWidth() >> 1,
				y + 5, 17);
		
		// Setting the text after drawing lets Sprite.width() below measure textBuffer. With width
		// 480 and text width 100 the marker goes at (480 + 100) / 2 + 2 = 292.
		fonts[0].setText(textBuffer.toString());
		if (showMarker == true) {
			int x = (Rng.screenWidth() + Sprite.width())
					>> 1;

			x += 2;
			drawSelectionRect(x, y + 2, fonts[0].getHeight() + 4);

		}

	}

	private void drawItemHeader(int index, int y, int type) throws Exception {
		drawItemValue(index, y, type);

		// Box 0 goes left and box 1 goes right, each 30 px wide and each just outside the span
		// Sprite.width() reports, centred on the screen.
		drawBox(0, ((Rng.screenWidth() - Sprite.width()
				) >> 1) - 30, y + (fonts[2].getBaseline() >> 2),

		30, 0xFFFFFF);

		drawBox(1, ((Rng.screenWidth() + Sprite.width()
				) + 30) >> 1, y + (fonts[2].getBaseline() >> 2),

		30, 0xFFFFFF);

	}

	private void drawOptionList() throws Exception {

		int h = fonts[3].getHeight();
		int baseline = fonts[3].getBaseline();
		// Draws only when needsRedraw is set and then clears it, so the list is painted once until
		// something sets the flag again. The row at charIndex is drawn with align 1.
		if (needsRedraw) {


			drawStatusScreen();

			drawLabel(fonts[2], 0, labels[(charIndex << 1) + 1],
					Rng.screenWidth() >> 1, Rng.screenHeight() >> 4, 17);


			drawPanels();
			int y = Rng.screenHeight() >> 2;
			int i = 0;
			for (i = 0; i < languageSuffixes.length; i++) {
				int align = 0;
				if (charIndex == i)
					align = 1;
				drawLabelLine(labels[(i << 1)], y, align, false);

				y += h + baseline;
			}

			needsRedraw = false;
		}

	}

	private void drawCursorHint() throws Exception {
		// A focusY of -1 means no cursor. The marker shows while blink(500) is false, the opposite
		// phase to drawFrame's prompt.
		if (focusY != -1 && dataLoaded == true) {

			if (!blink(500)) {
				menuSprites[2].draw(Rng.graphics, 12, 405, focusY, 0);
			}
			return;
		}

	}

	private void showHelpMessage() throws Exception {
		showMessage(Rng.getText(282));
	}

	/**
	 * Needs stars to hold at least min(filledCount, 5) entries.
	 */
	private void drawStarRow(int y, Tile[] stars, int filledCount)
			throws Exception {

		if (needsRedraw) {
			int starsCount = 5;
			int sy = y + (menuSprites[1].getFrameHeight(0) >> 1);
			// Five slots are spaced by 1.25 frame widths and centred. With a frame width of 40,
			// width is 200 + 40 = 240 and the first centre is (480 - 240) / 2 + 20 = 140.
			int width = (menuSprites[1].getFrameWidth(0) * starsCount)
					+ ((menuSprites[1].getFrameWidth(0) >> 2) * (starsCount - 1));
			int sx = ((Rng.screenWidth() - width
					) >> 1) + (menuSprites[1].getFrameWidth(0) >> 1);

			int star;

			int i;

			for (i = 0; i < 5; i++)

			{

				// Slots at or beyond filledCount get the empty frame 3. Filled slots use frame
				// column * 4 + row, and a negative frame is skipped.
				if (i >= filledCount) {
					hudSprites[4].draw(Rng.graphics, 3, sx, sy, 0,
							0, 0);
				} else {
					star = (stars[i].column * 4)
							+ stars[i].row;
					if (star >= 0)
						menuSprites[1].draw(Rng.graphics, star, sx,
								sy, 0,0,0);
				}

				sx += menuSprites[1].getFrameWidth(0)
						+ (menuSprites[1].getFrameWidth(0) >> 2);

			}

		}

	}

}
