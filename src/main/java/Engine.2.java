/**
 * Runs a card table's per-frame HUD drawing and a hidden digit-code input. Key presses become
 * digits in a rolling five-digit buffer, and a confirm key matches the buffer against fixed codes
 * that set static flags. Panel drawing reads two static icon slots, currentLevel2 on the left and
 * frameCounter2 on the right, which the icon setters write; demo and boss modes override them for
 * one draw and then restore them. A 60-entry history feeds a line graph, and a score list slides
 * in through a static animFrame state machine whose size comes from measured names and chip
 * amounts. Progress bars, paged text with arrows and tile star rows share static sprite and font
 * arrays.
 */
public final class Engine extends Rng {
	// Clears every cheat flag and sets the limit so that the buffer keeps the last five digits.
	private static void resetCheatState() {
		musicEnabled = false;
		cheatOptionA = false;
		cheatOptionB = false;
		cheatOptionC = false;

		Engine.cheatAllIn = false;
		Engine.cheatBuffer = 0;
		Engine.cheatLimit = 1;
		for (int i = 1; i < 5; i++) {
			cheatLimit *= 10;
		}
	}

	/**
	 * Trims the buffer below cheatLimit before shifting, so with cheatLimit 10000 it keeps at most
	 * five digits: buffer 12345 plus digit 6 gives 12345 % 10000 = 2345, then 23456. A cheatLimit
	 * of 0 would divide by zero, which is why checkCheatKeys returns early in that case.
	 */
	private static void appendCheatDigit(int i) {
		cheatBuffer %= cheatLimit;
		cheatBuffer = cheatBuffer * 10 + i;
	}

	// Applies the cheat code typed so far, then clears the buffer.
	private void applyCheat() {
		// Only an exact match of the whole buffer does anything. Any other value falls through
		// with no effect, and the buffer is still cleared below.
		switch (Engine.cheatBuffer) {
			case 13137:
				cheatOptionA = false;
				cheatOptionB = true;
				break;
			case 14321:
				cheatOptionA = true;
				cheatOptionB = false;
				break;
			case 71398:
				cheatOptionC = true;
				break;
			case 19731:
				musicEnabled = true;
				break;
			case 12341:
				// The loop body runs once and needs cardData[0] to exist with at least two
				// entries. It sets the low 24 bits of the first value and overwrites the second.
				Engine.cheatCounter = -1;
				for (int i = 0; i < 1; i++) {
					cardData[0][0] |= 0xffffff;
					cardData[0][1] = 10000000;
				}
				break;
			case 35719: {
				cheatAllIn = !cheatAllIn;
				new StringBuffer().append("CHEAT :: ALL_IN: ").append(cheatAllIn).toString();
				break;
			}
		}
		// The buffer is cleared after every confirm, even a failed one, so each code must be typed
		// again from scratch.
		Engine.cheatBuffer = 0;
	}

	/**
	 * Does nothing until resetCheatState has set a non-zero limit, which also avoids a modulo by
	 * zero in appendCheatDigit. Keys are tested in a fixed order, so several keys pressed in one
	 * call append their digits in ascending order, and the confirm check runs last. Keys 1 to 4
	 * give the same digits as keys 8, 10, 12 and 14.
	 */
	private void checkCheatKeys() {
		if (Engine.cheatLimit == 0) {
			return;
		}
		if (isKeyPressed(6)) {
			appendCheatDigit(0);
		}
		if (isKeyPressed(7)) {
			appendCheatDigit(1);
		}
		if (isKeyPressed(8) || isKeyPressed(1)) {
			appendCheatDigit(2);
		}
		if (isKeyPressed(9)) {
			appendCheatDigit(3);
		}
		if (isKeyPressed(10) || isKeyPressed(3)) {
			appendCheatDigit(4);
		}
		if (isKeyPressed(11)) {
			appendCheatDigit(5);
		}
		if (isKeyPressed(12) || isKeyPressed(4)) {
			appendCheatDigit(6);
		}
		if (isKeyPressed(13)) {
			appendCheatDigit(7);
		}
		if (isKeyPressed(14) || isKeyPressed(2)) {
			appendCheatDigit(8);
		}
		if (isKeyPressed(15)) {
			appendCheatDigit(9);
		}
		if (isKeyPressed(16)) {
			applyCheat();
		}
	}

	/**
	 * When cheatsDisabled is set, the right slot is forced to -1, which drawPanels treats as
	 * empty. The left slot is never overridden this way.
	 */
	private static void setPanelIcons(int left, int right) {
		if (cheatsDisabled) {
			right = -1;
		}
		Engine.currentLevel2 = left;
		Engine.frameCounter2 = right;
	}

	private static void setLeftIcon(int i) {
		Engine.currentLevel2 = i;
	}

	private static void setRightIcon(int i) {
		if (cheatsDisabled) {
			i = -1;
		}
		Engine.frameCounter2 = i;
	}

	/**
	 * Draws only while the hint is visible, play is manual, cancel is not pressed, and phase is 7
	 * to 9. While hintTimer is non-negative it counts down once per call, and the icon is hidden
	 * whenever the remainder mod 30 is below 9. For example, 10 becomes 9 and the icon is drawn,
	 * while 9 becomes 8 and it is hidden. Going from 0 to -1 also hides it, because Java's
	 * remainder of -1 is -1. After that, the icon is drawn steadily.
	 */
	private void drawStatusIcon(boolean right) throws Exception {
		if (!Table.hintVisible) {
			return;
		}
		if (autoPlay || cancelPressed) {
			return;
		}
		if (phase < 7 || phase > 9) {
			return;
		}
		drawCardRow(screenWidth() - 64, screenHeight() - 54, 1, 0, 3, (hudSprites[8].getFrameHeight(1)), hudSprites[8].getFrameWidth(1));
		if (Table.hintTimer >= 0) {
			Table.hintTimer--;
			// blinking: hidden for part of every 30 ticks
			if (Table.hintTimer % 30 < 9) {
				return;
			}
		} else {
			if (!right) {
				hudSprites[0].drawFrame(Rng.graphics, 28, 1, screenHeight() - 1, 0, 0, 0);
			} else {
				hudSprites[0].drawFrame(Rng.graphics, 28, screenWidth() - (hudSprites[0].getFrameWidth(5) + 1), screenHeight() - 1, 0, 0, 0);
			}
			return;
		}
		if (!right) {
			hudSprites[0].drawFrame(Rng.graphics, 28, 1, screenHeight() - 1, 0, 0, 0);
		} else {
			hudSprites[0].drawFrame(Rng.graphics, 28, screenWidth() - (hudSprites[0].getFrameWidth(5) + 1), screenHeight() - 1, 0, 0, 0);
		}
	}

	/**
	 * Slot values select what is drawn. -1 draws nothing. 4 draws frame 29 or 12 depending on
	 * whether the pointer is over the panel, and is skipped in phases 18 to 20. 9 draws frame 5
	 * and 11 draws the blinking status icon, both over a background. Any other value is used as an
	 * index into labels3, so it must be in range. In demo mode, or in a boss fight on screen 16
	 * without autoplay, the slots are saved and then overwritten for this draw only. In demo mode,
	 * the default case returns early before any setter runs, so skipping the restore there leaves
	 * the slots unchanged.
	 */
	private void drawPanels() throws Exception {
		int _currentLevel = -1;
		int _frameCounter = -1;
		if (demoMode2) {
			_currentLevel = currentLevel2;
			_frameCounter = frameCounter2;
			switch (phase) {
				case 0:
				case 17:
				case 21:
				case 22: {
					setPanelIcons(-1, 2);
					break;
				}
				case -1: {
					break;
				}
				default: {
					if (roundState == 1) {
						setPanelIcons(-1, 5);
						break;
					}
					return;
				}
			}
		} else if (bossFightActive && Rng.activeScreen == 16 && !autoPlay) {
			_currentLevel = currentLevel2;
			_frameCounter = frameCounter2;
			if (roundState == (byte) 2 || roundState == (byte) 4 || roundState == (byte) 3) {
				setPanelIcons(-1, 5);
			} else {
				setPanelIcons(1, 5);
			}
		}
		// insurance empties both slots and clears itself, so it acts on a single draw. Outside the
		// two saving modes nothing restores the slots, so they stay at -1 after this call.
		if (insurance) {
			setPanelIcons(-1, -1);
			insurance = false;
		}
		if (!(currentLevel2 <= -1)) {
			if (currentLevel2 == 9 || currentLevel2 == 11) {
				drawCardRow(0, screenHeight() - 54, 1, 0, 3, (hudSprites[8].getFrameHeight(3)), hudSprites[8].getFrameWidth(3));
			}

			if (currentLevel2 == 4) {
				if (phase != 18 && phase != 19 && phase != 20) {
					if (pointerInRect(0, screenHeight() - 54, 64, hudSprites[8].getFrameWidth(3))) {
						hudSprites[0].drawFrame(Rng.graphics, 29, 32 - (hudSprites[0].getFrameWidth(29) >> 1), (screenHeight() - 54) + 27 + (hudSprites[0].getFrameHeight(29) >> 1) + 1, 0, 0, 0);

					} else {
						hudSprites[0].drawFrame(Rng.graphics, 12, 32 - (hudSprites[0].getFrameWidth(29) >> 1), (screenHeight() - 54) + 27 + (hudSprites[0].getFrameHeight(29) >> 1) + 1, 0, 0, 0);
					}
				}
			} else if (currentLevel2 == 9) {
				hudSprites[0].drawFrame(Rng.graphics, 5, 32 - (hudSprites[0].getFrameWidth(5) >> 1), (screenHeight() - 54) + 27 + (hudSprites[0].getFrameHeight(5) >> 1) + 1, 0, 0, 0);
			} else {
				if (currentLevel2 == 11) {
					drawStatusIcon(false);
				} else {
					drawCardRow(0, screenHeight() - 52, 1, 0, 22, (hudSprites[8].getFrameHeight(22)), (hudSprites[8].getFrameWidth(22)));
					drawLabel(fonts[3], 1, labels3[currentLevel2], 85, (screenHeight() - 26) + 4, 3);
				}
			}
		}
		if (!(frameCounter2 <= -1)) {
			if (frameCounter2 == 4 || frameCounter2 == 9) {
				drawCardRow(screenWidth() - 64, screenHeight() - 54, 1, 0, 3, (hudSprites[8].getFrameHeight(1)), hudSprites[8].getFrameWidth(1));
			}
			if (frameCounter2 == 4) {
				if (phase != 18 && phase != 19 && phase != 20) {
					hudSprites[0].drawFrame(Rng.graphics, 29, ((screenWidth() - 0) - 1) - hudSprites[0].getFrameWidth(29), screenHeight() - 1, 0, 0, 0);
				}
			} else if (frameCounter2 == 9) {
				hudSprites[0].drawFrame(Rng.graphics, 5, 32 + (screenWidth() - 64) - (hudSprites[0].getFrameWidth(5) >> 1), (screenHeight() - 54) + 27 + (hudSprites[0].getFrameHeight(5) >> 1) + 1, 0, 0, 0);
			} else if (frameCounter2 == 11) {
				drawStatusIcon(true);
			} else {
				drawCardRow(screenWidth() - 171, screenHeight() - 52, 1, 0, 22, (hudSprites[8].getFrameHeight(22)), hudSprites[8].getFrameWidth(22));
				drawLabel(fonts[3], 1, labels3[frameCounter2], ((screenWidth() - 0) - 0) - 85, ((screenHeight() - 0) - 56) + 30, 3);
			}
		}
		// This condition must match the one used when saving. Otherwise the override would
		// persist, or stale saved values would replace slots set elsewhere.
		if (demoMode2) {
			currentLevel2 = _currentLevel;
			frameCounter2 = _frameCounter;
		} else if (bossFightActive && Rng.activeScreen == 16 && !autoPlay) {
			currentLevel2 = _currentLevel;
			frameCounter2 = _frameCounter;
		}
	}

	/**
	 * Any exception thrown while drawing the panels is printed and swallowed, so the rest of the
	 * frame still draws.
	 */
	private void safeDrawPanels() {
		try {
			drawPanels();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private static void clearScreenBlack() {
		Rng.setDrawColor(0);
		Rng.setClipRect(0, 0, Rng.screenWidth(), Rng.screenHeight());
		Rng.fillRect(0, 0, Rng.screenWidth(), Rng.screenHeight());
	}

	private static void clearScreenLight() {
		Rng.setDrawColor(0x00f8f8f8);
		Rng.setClipRect(0, 0, Rng.screenWidth(), Rng.screenHeight());
		Rng.fillRect(0, 0, Rng.screenWidth(), Rng.screenHeight());
	}

	/**
	 * Allocates the 60 slots on first use and fills them with -1, the empty marker at which
	 * drawHistoryGraph stops. It also resets the entry count. It must run before recordHistory,
	 * which does not allocate the array.
	 */
	final void resetHistory() {
		if (history == null) {
			history = new int[60];
		}
		for (int i = 0; i < 60; i++) {
			history[i] = -1;
		}
		globalTick = 0;
	}

	/**
	 * globalTick is the number of stored entries. When all 60 are full, the array shifts left to
	 * drop the oldest value before appending, so it always holds the latest 60. A recorded value
	 * of -1 would look like an empty slot and cut the graph short.
	 */
	public final void recordHistory(int i) {
		if (globalTick == 60) {
			System.arraycopy(history, 1, history, 0, 59);
			globalTick--;
		}
		history[globalTick] = i;
		globalTick++;
	}

	private void drawHistoryGraph() throws Exception {
		int xi = 8;
		int width = 94;
		int height = 30;
		drawLabel(fonts[0], 0, Rng.getText(323), 8, 0xb, 20);

		int yi = 14 + fonts[0].getLineHeight();
		Rng.setDrawColor(0);
		Rng.fillRect(xi, yi, width, height);
		Rng.setDrawColor(0x00ffffff);
		Rng.drawLine(xi, height + yi, width + xi, height + yi);
		drawLabel(fonts[0], 0, "0", 8, (height + yi) + 1, 17);
		for (int i = 1; i <= 2; i++) {
			int xp = xi + ((width * i) / 2);
			Rng.drawLine(xp, height + yi, xp, (height + yi) - 3);
			// Tick labels show (globalTick - 1) / 2 times i. With 11 entries, the middle tick
			// reads 5 and the end tick reads 10.
			drawLabel(fonts[0], 0, new StringBuffer().append("").append((globalTick - 1 >> 1) * i).toString(), xp, (height + yi) + 1, 17);
		}
		Rng.drawLine(xi - 3, yi, xi, yi);
		Rng.drawLine(xi, yi, xi, height + yi);
		// A single entry would make the step below divide by zero, so only the axes are drawn.
		if (globalTick == 1) {
			return;
		}
		// horizontal step in fixed point
		int _xi = Rng.toFixed(width) / (globalTick - 1);
		int xp = -1;
		int yp = -1;
		int _max = -1;
		int _i = 0;
		// The largest value is found first so it maps to the top edge of the plot and 0 maps to
		// the bottom edge.
		for (int i = 0; i < globalTick; i++) {
			if (history[i] > _max) {
				_max = history[i];
			}
		}
		Rng.setDrawColor(0x00ff0000);
		Rng.graphics.setClip(xi + 1, 14 + fonts[0].getLineHeight(), width - 1, height);
		for (int i = 0; i < globalTick; i++) {
			// Stops drawing at the first empty slot.
			if (history[i] == -1) {
				return;
			}
			int _x = xi + Rng.fromFixed(_xi * i);
			int _y = (yi + height) - (history[i] * height / _max);
			// The first point only sets the previous position. Lines start from the second point.
			if (xp != -1 && yp != -1 && _x != -1 && _y != -1) {
				Rng.drawLine(xp, yp, _x, _y);
			}
			xp = _x;
			yp = _y;
		}
		// Resets the clip to a fixed 480 by 800 area rather than to the screen size.
		Rng.graphics.setClip(0, 0, 480, 800);
	}

	/**
	 * animFrame drives the panel. 0 measures the content and goes straight to 2, because
	 * creditsDisplay is set to -cardWidth and then overwritten with 0. 1 slides the panel right by
	 * 4 pixels per call until x reaches 0. 2 draws the panel in place. 3 moves the panel
	 * off-screen to the left and switches to 4, which stops all drawing. When active is set, one
	 * call is used up clearing it without changing state.
	 */
	private void drawScoreList() throws Exception {
		if (counters[4] == 2) {
			return;
		}
		Bitmap font = fonts[0];
		int topW = hudSprites[12].getFrameWidth(0);
		int topH = hudSprites[12].getFrameHeight(0);
		int midW = hudSprites[12].getFrameWidth(2);
		int botW = hudSprites[12].getFrameWidth(3);
		// Despite their names, these four values are widths of frames 4 to 7. They are used as
		// horizontal steps for the header and footer tiles.
		int midH = hudSprites[12].getFrameWidth(4);
		int topHeight = hudSprites[12].getFrameWidth(5);
		int botHeight = hudSprites[12].getFrameWidth(6);
		int botWidth = hudSprites[12].getFrameWidth(7);
		gameState.refresh();

		if (active) {
			active = false;
		} else {
			switch (animFrame) {
				case 4:
					return;
				case 3: {
					creditsDisplay = -cardWidth;
					animFrame = 4;
					break;
				}
				case 0: {
					// measure the widest name and amount to size the panel
					int _maxWidthLeft = 0;
					int _maxWidthRight = 0;
					cardHeight = 0;
					// Counts seats from seatOrder[8] downward and stops at the first empty seat or
					// seat with zero chips. Pending chips are ignored here, unlike in the drawing
					// loops.
					for (int _j = 8; _j >= 0; _j--) {
						if (gameState.players[Table.seatOrder[_j]] == null || gameState.players[Table.seatOrder[_j]].getChips() == 0) {
							break;
						}
						cardHeight++;

						font.measure(gameState.players[Table.seatOrder[_j]].name);
						if (_maxWidthLeft < Bitmap.lastWidth) {
							_maxWidthLeft = Bitmap.lastWidth;
						}
						font.measure(new StringBuffer().append("").append(getLoadingLabel(gameState.players[Table.seatOrder[_j]].getChips())).toString());
						if (_maxWidthRight < Bitmap.lastWidth) {
							_maxWidthRight = Bitmap.lastWidth;
						}
					}
					// The left column gets one tile more than the widest name divides into. For
					// example, a 70-pixel name with 32-pixel tiles gives 2 + 1 = 3 tiles. The
					// right column adds middle tiles only when the widest amount plus a 10-pixel
					// margin is wider than the end cap.
					curFrame = _maxWidthLeft / topW;
					curFrame += 1;
					if (_maxWidthRight > botW) {
						Engine.animFrame2 = ((_maxWidthRight + 10) - botW) / hudSprites[12].getFrameWidth(2);
						Engine.animFrame2 += 1;
					} else {
						Engine.animFrame2 = 1;
					}
					cardWidth = (curFrame * topW);
					cardWidth = (cardWidth + hudSprites[12].getFrameWidth(1));
					cardWidth = (cardWidth + (Engine.animFrame2 * hudSprites[12].getFrameWidth(2)));
					cardWidth = (cardWidth + botW);
					creditsDisplay = -cardWidth;
					creditsDisplay = 0;
					animFrame = 2;
					break;
				}

				case 1: {
					creditsDisplay = creditsDisplay + 4;
					if (creditsDisplay >= 0) {
						creditsDisplay = 0;
						animFrame = 2;
					}
					break;
				}
			}
		}
		int x = Engine.creditsDisplay;
		int y = Engine.lastTab;
		// The header repeats frame 4 across the width left after the cap. For example, a width of
		// 200, a cap of 20 and a tile of 30 give 6 tiles.
		int _z = (cardWidth - topHeight) / midH;
		for (int _j = 0; _j < _z; _j++) {
			hudSprites[12].drawFrame(Rng.graphics, 4, x, y, 0, 0, 0);
			x += midH;
		}
		hudSprites[12].drawFrame(Rng.graphics, 5, x, y, 0, 0, 0);
		y += hudSprites[12].getFrameHeight(4);
		// Draws one background row per seat index that has chips or pending chips. The text loop
		// below applies the same filter in seatOrder order, so the number of rows matches the
		// number of text lines.
		for (int _j = 0; _j < 9; _j++) {
			if (gameState.players[_j] == null || gameState.players[_j].getChips() <= 0 && gameState.players[_j].pendingChips <= 0) {
				continue;
			}
			int xx = Engine.creditsDisplay;
			for (int _k = 0; _k < curFrame; _k++) {
				hudSprites[12].drawFrame(Rng.graphics, 0, xx, y, 0, 0, 0);
				xx += topW;
			}
			hudSprites[12].drawFrame(Rng.graphics, 1, xx, y, 0, 0, 0);
			xx += hudSprites[12].getFrameWidth(1);
			for (int i = 0; i < Engine.animFrame2; i++) {
				hudSprites[12].drawFrame(Rng.graphics, 2, xx, y, 0, 0, 0);
				xx += midW;
			}
			hudSprites[12].drawFrame(Rng.graphics, 3, xx, y, 0, 0, 0);
			y += topH;
		}
		_z = (cardWidth - botWidth) / botHeight;
		x = Engine.creditsDisplay;
		for (int i = 0; i < _z; i++) {
			hudSprites[12].drawFrame(Rng.graphics, 6, x, y, 0, 0, 0);
			x += botHeight;
		}
		hudSprites[12].drawFrame(Rng.graphics, 7, x, y, 0, 0, 0);
		drawLabel(font, 1, Rng.getText(342), Engine.creditsDisplay + (cardWidth >> 1), Engine.lastTab + 0, 17);
		// ____x is where the amount column starts, and ___x is its width minus a 10-pixel margin.
		// Right-aligned amounts are anchored at their sum.
		int ____x = Engine.creditsDisplay + curFrame * topW + hudSprites[12].getFrameWidth(1) + 0;
		y = Engine.lastTab + (topH >> 1) + hudSprites[12].getFrameHeight(4);
		y -= 2;
		int ___x = Engine.animFrame2 * midW + botW - 10;
		for (int _j = 8; _j >= 0; _j--) {
			if (gameState.players[Table.seatOrder[_j]] == null || gameState.players[Table.seatOrder[_j]].getChips() <= 0 && gameState.players[Table.seatOrder[_j]].pendingChips <= 0) {
				continue;
			}
			// Highlighted players are drawn in font style 1, and all others in style 0.
			int i = (gameState.players[Table.seatOrder[_j]].isHighlighted() ? 1 : 0);
			drawLabel(font, i, gameState.players[Table.seatOrder[_j]].name, Engine.creditsDisplay + 0 + 8, y - 1, 6);
			String josij = getLoadingLabel(gameState.players[Table.seatOrder[_j]].getChips());
			// amounts ending in '$' are right-aligned
			if (charAt(josij, josij.length() - 1) == '\u0024') {
				drawLabel(font, i, josij, ___x + ____x, y - 1, 10);
			} else {
				drawLabel(font, i, josij, ____x + 5, y - 1, 6);
			}
			y += topH;
		}
	}

	private void drawProgressBar(int current, int target, boolean completed) throws Exception {
		// Draws a 90-pixel bar centred at y 755, filling (90 / target) * current pixels. Because
		// of integer division, 6 of 7 gives 12 * 6 = 72 pixels, and the bar only becomes fully
		// filled once current reaches target.
		if (completed) {
			int x = 0;
			int y = 0;
			x = (screenWidth() - 90) >> 1;
			if (current >= target) {
				Rng.setDrawColor(0x00ffcf03);
				Rng.fillRect(x, 755, 90, 3);
			} else {
				Rng.setDrawColor(0x00d1d1d1);
				Rng.fillRect(x, 755, 90, 3);
				Rng.setDrawColor(0x00ffcf03);
				Rng.fillRect(x, 755, (90 / target) * current, 3);
			}
		} else {
			Bitmap carSprite = Engine.extraSprites[18];
			Bitmap fontSprite = fonts[3];
			Bitmap lightSprite = Engine.menuSprites[4];
			if (carSprite != null) {
				carSprite.setStyle(1);
				carSprite.drawFrame(Rng.graphics, 9, 240, 670, 0, 0, 0);
			}
			creditText = loadingText(languageIndex);
			if (fontSprite != null && creditText != null) {
				fontSprite.setStyle(4);
				fontSprite.drawString(Rng.graphics, creditText, 476, 689, 40);
			}
			// animFrame5 advances once per call and wraps to 0 at the animation's frame count.
			if (lightSprite != null) {
				lightSprite.drawAnimation(Rng.graphics, 0, Engine.animFrame5, screenWidth() >> 1, 389, 0);
				Engine.animFrame5++;
				if (Engine.animFrame5 >= lightSprite.getFrameCount(0)) {
					Engine.animFrame5 = 0;
				}
			}
		}
	}

	/**
	 * Draws only when needsRedraw is set. The up arrow shows for index 1 to count - 1 and the down
	 * arrow for index below count - 1, and each page scrolls the text by 20.
	 */
	private void drawTextEntry(String key, String text, int index, int count) throws Exception {
		if (!needsRedraw) {
			return;
		}
		if (index > 0) {
			if (index < count) {
				drawArrowHead(2, 445, 130, 30, 0x00ffffff);
			}
		}
		if (index >= 0) {
			if (index < count - 1) {
				drawArrowHead(3, 445, 715, 30, 0x00ffffff);
			}
		}

		int _dx=index * 20;
		showMessage(key);
		drawWrappedLabel(fonts[0], 0, text, 10, 150, 457, 630, _dx, 20, 20);
	}

	private void drawTextEntryClipped(String entryLabel, String editText, int currentPage, int pageCount) throws Exception {
		if (!needsRedraw) {
			return;
		}
		if (currentPage > 0) {
			if (currentPage < pageCount) {
				drawArrowHead(2, 445, 150, 30, 0x00ffffff);
			}
		}
		if (currentPage >= 0) {
			if (currentPage < pageCount - 1) {
				drawArrowHead(3, 445, 715, 30, 0x00ffffff);
			}
		}
		int _dx=currentPage * 20;
		showMessage(entryLabel);
		// The clip leaves out the bottom 142 pixels, so the scrolled text cannot overlap the star
		// rows. It is restored to the full screen before those rows are drawn.
		Rng.graphics.setClip(0, 0, screenWidth(), screenHeight() - 142);
		fonts[0].resetState();
		drawScrolledLabel(fonts[0], 0, editText, 10, 150, 457, 650, _dx, 20);

		Rng.graphics.setClip(0, 0, screenWidth(), screenHeight());
		menuSprites[1].setStyle(0);
		showLevelStats(currentPage * 20);
	}

	private void showLevelStats(int scrollPos) throws Exception {
		// Only offsets 0, 20 and 40 draw rows, so any other page shows text without star rows.
		switch (scrollPos) {
			case 0:
				drawStarRow(200, buildStatLines(207), 5);
				drawStarRow(315, buildStatLines(208), 5);
				drawStarRow(430, buildStatLines(209), 4);
				drawStarRow(550, buildStatLines(210), 5);
				break;
			case 20:
				drawStarRow(200, buildStatLines(211), 5);
				drawStarRow(315, buildStatLines(212), 5);
				drawStarRow(430, buildStatLines(213), 3);
				drawStarRow(550, buildStatLines(214), 4);
				break;
			case 40:
				drawStarRow(200, buildStatLines(215), 2);
				drawStarRow(315, buildStatLines(216), 1);
				break;
		}
	}

	/**
	 * Always returns five entries. An index outside 207 to 216 returns an array of nulls.
	 */
	private static Tile[] buildStatLines(int index) {
		Tile[] str = new Tile[]{
				null, null, null, null, null
		};
		switch (index) {
			case 207:
				str[0] = new Tile((byte) 12, (byte) 2);
				str[1] = new Tile((byte) 11, (byte) 2);
				str[2] = new Tile((byte) 10, (byte) 2);
				str[3] = new Tile((byte) 9, (byte) 2);
				str[4] = new Tile((byte) 8, (byte) 2);
				break;
			case 208:
				str[0] = new Tile((byte) 9, (byte) 2);
				str[1] = new Tile((byte) 8, (byte) 2);
				str[2] = new Tile((byte) 7, (byte) 2);
				str[3] = new Tile((byte) 6, (byte) 2);
				str[4] = new Tile((byte) 5, (byte) 2);
				break;
			case 209:
				str[0] = new Tile((byte) 12, (byte) 2);
				str[1] = new Tile((byte) 12, (byte) 0);
				str[2] = new Tile((byte) 12, (byte) 1);
				str[3] = new Tile((byte) 12, (byte) 3);
				str[4] = new Tile((byte) 11, (byte) 2);
				break;
			case 210:
				str[0] = new Tile((byte) 12, (byte) 2);
				str[1] = new Tile((byte) 12, (byte) 0);
				str[2] = new Tile((byte) 12, (byte) 1);
				str[3] = new Tile((byte) 11, (byte) 3);
				str[4] = new Tile((byte) 11, (byte) 0);
				break;
			case 211:
				str[0] = new Tile((byte) 10, (byte) 1);
				str[1] = new Tile((byte) 8, (byte) 1);
				str[2] = new Tile((byte) 5, (byte) 1);
				str[3] = new Tile((byte) 4, (byte) 1);
				str[4] = new Tile((byte) 0, (byte) 1);
				break;
			case 212:
				str[0] = new Tile((byte) 9, (byte) 2);
				str[1] = new Tile((byte) 8, (byte) 0);
				str[2] = new Tile((byte) 7, (byte) 0);
				str[3] = new Tile((byte) 6, (byte) 1);
				str[4] = new Tile((byte) 5, (byte) 3);
				break;
			case 213:
				str[0] = new Tile((byte) 11, (byte) 2);
				str[1] = new Tile((byte) 11, (byte) 0);
				str[2] = new Tile((byte) 11, (byte) 1);
				str[3] = new Tile((byte) 5, (byte) 3);
				str[4] = new Tile((byte) 6, (byte) 3);
				break;
			case 214:
				str[0] = new Tile((byte) 11, (byte) 1);
				str[1] = new Tile((byte) 11, (byte) 2);
				str[2] = new Tile((byte) 10, (byte) 0);
				str[3] = new Tile((byte) 10, (byte) 3);
				str[4] = new Tile((byte) 8, (byte) 1);
				break;
			case 215:
				str[0] = new Tile((byte) 10, (byte) 2);
				str[1] = new Tile((byte) 10, (byte) 1);
				str[2] = new Tile((byte) 7, (byte) 0);
				str[3] = new Tile((byte) 3, (byte) 3);
				str[4] = new Tile((byte) 2, (byte) 0);
				break;
			case 216:
				str[0] = new Tile((byte) 11, (byte) 1);
				str[1] = new Tile((byte) 6, (byte) 0);
				str[2] = new Tile((byte) 4, (byte) 3);
				str[3] = new Tile((byte) 2, (byte) 3);
				str[4] = new Tile((byte) 1, (byte) 0);
				break;
		}
		return str;
	}

	private void drawTextCentered(String str, int dx, int dy, int width, int height, int anchor, int maxLines) throws Exception {
		Bitmap font = fonts[0];
		int cursorY = (height >> 1) + dy;
		levelData = font.wrap(str, width);
		// more lines than fit: shift the text down
		if (levelData[0] > maxLines) {
			anchor *= maxLines;
			cursorY += height / maxLines;
		}
		drawWrappedLabel(font, 0, str, dx + (width >> 1), cursorY, width, height, anchor, maxLines, 3);
	}

	/**
	 * The bars are centred horizontally at the top and bottom edges. They are drawn instead of the
	 * actors, not on top of them.
	 */
	private void drawHud() throws Exception {
		if (!gameState.showBars) {
			drawActors();
		} else {
			Bitmap bar1 = hudSprites2[9];
			Bitmap bar2 = hudSprites2[5];
			bar1.drawFrame(Rng.graphics, 0, screenWidth() / 2, 0, 0, 0, 0);
			bar2.drawFrame(Rng.graphics, 0, screenWidth() / 2, (screenHeight() - bar2.getFrameHeight(0)), 0, 0, 0);

		}
		// Autoplay and phases 18 to 22 show only the background layer. The overlay appears only
		// for stages 3 to 6 outside phases 5 and 6, and the table is always drawn last.
		if (autoPlay || phase >= 18 && phase <= 22) {
			return;
		}
		if (phase != 6 && phase != 5 && !gameState.overlayHidden && gameState.stage >= 3 && gameState.stage <= 6) {
			gameState.drawOverlay(Rng.graphics);
		}
		gameState.draw(Rng.graphics);
	}

	private void drawWarning() throws Exception {
		if (phase == 12) {
			return;
		}
		// In phases up to 5 at stages up to 2, after the hold has been released, a prompt
		// alternates between styles 0 and 1 as blink(500) changes. All other cases draw a fixed
		// string.
		if (holdReleased) {
			if (phase <= 5 && gameState.stage <= 2) {
				int i;
				if (blink(500)) {
					i = 0;
				} else {
					i = 1;
				}
				drawLabel(fonts[0], i, Rng.getText(345), 480, 7, 10);
				return;
			}
		}
		drawLabel(fonts[4], 0, getLocalizedString(47), 480, 7, 10);
	}

	/**
	 * cheatLimit stays 0 until resetCheatState runs, which keeps key input from being collected.
	 */
	static int cheatBuffer;
	static int cheatLimit;

	public static boolean musicEnabled;
	public static boolean cheatOptionA;
	public static boolean cheatOptionB;
	public static boolean cheatOptionC;
	public static boolean cheatAllIn;

	/**
	 * These are the left and right panel slots read by drawPanels, where -1 means empty.
	 */
	static int currentLevel2;
	static int frameCounter2;

	public static final int[][] layoutTable;
	static Bitmap[] menuSprites;
	static Bitmap[] hudSprites;
	static Bitmap[] hudSprites2;
	static Bitmap[] fonts;

	static Bitmap[] buttonSprites;
	static Bitmap[] barSprites;

	public String[] labels3;

	public static boolean paused;
	public int bonusCount;
	public byte mode;
	public int selectedIndex;
	public boolean confirming;
	public int[] scores;
	public StringBuffer textBuffer;
	public byte inputLength;
	public int[] counters;
	public int[] itemCounts;
	public int baseIndex;
	public int cursorPos;
	public boolean confirmed;

	public int screenState;
	public int columnCount;
	public byte phase;
	public byte lastButton = -1;
	public byte roundState;

	public byte exitStep;

	public static Table gameState;

	public int animFrame4;

	public boolean active;
	public boolean needsRedraw;
	public boolean autoPlay;

	/**
	 * These hold the score-list state (0 to 4) and its left and right tile counts and measured
	 * size. They persist across calls.
	 */
	static int animFrame;
	static int curFrame;
	static int animFrame2;
	static int cardWidth;
	static int cardHeight;
	/**
	 * creditsDisplay is the score list's current x offset, and lastTab is its top y.
	 */
	static int creditsDisplay;
	static int lastTab;
	public static Engine instance;

	/**
	 * Holds the count of valid history entries, from 0 to 60, and is the next write position.
	 */
	public int globalTick;
	public int[] history;

	public static boolean demoMode2;
	static boolean holdReleased;

	static int cheatCounter;
	int[][] cardData;
	short[] levelData;

	static String creditText;

	/**
	 * Holds the current frame of the loading light animation.
	 */
	static byte animFrame5;
	static int languageIndex;

	/**
	 * Blocks the right panel slot in both setters.
	 */
	static boolean cheatsDisabled;

	public static boolean cancelPressed;

	public static boolean insurance;

	public static boolean bossFightActive;
	public static Bitmap[] extraSprites;
}
