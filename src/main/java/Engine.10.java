/**
 * Runs a card game's menus, confirm dialogs, deal-result pages and save record, one frame at a
 * time. drawStatusScreen2 is the per-frame entry point: it reads one key into lastInput, handles
 * resuming from demo mode, then routes on screenState to a drawing helper plus an input handler,
 * and sends the yes/no dialog states to updateState2. Page navigation is a stack in stateStack,
 * where stackDepth points at the current page and index 0 is the root. Progress is kept in the
 * saveData byte array: settings and an unlock mask in bytes 0–8, an 8-byte name at 9, 28
 * little-endian card-data ints from 17, and counters at 723–728. buildSaveData writes this layout
 * and loadGameData/readCardData read it back.
 */
public final class Engine extends Rng {

	public static boolean musicEnabled;
	static int currentLevel2;
	static int frameCounter2;
	public static final int[][] layoutTable;
	static Bitmap[] frameSprites;
	static Bitmap[] fonts;
	public static boolean soundOn;
	public static boolean paused;
	public int selectedIndex;
	public boolean confirming;
	public StringBuffer textBuffer;
	public byte inputLength;
	public int[] counters;
	public int[] extraCounters;
	public int cursorPos;
	public int screenState;
	public byte phase;
	public byte lastButton = -1;
	public byte subPhase;
	public byte stage;
	public byte exitStep;
	public byte failCount;
	public int scrollOffset;
	public int scoreCounter;
	public static Table gameState;
	public int bonus;
	public int bonusB;
	public int attemptIndex;
	public Seat player;
	public Seat discardDeck;
	public byte[] energyBars;
	public boolean dirty;
	public String message2;
	public boolean animating;
	public boolean needsRedraw;
	public boolean clearBackground;
	public int dealStage;
	public boolean gameOver;
	public boolean started;
	public boolean cancelled2;
	public boolean active2;
	public boolean autoPlay;
	static int levelCounter;
	static int animFrame;
	static int progressCounter;
	static int stageCounter;
	static int roundCounter;
	public boolean highlightOn;
	public int frameTimer;
	public int menuHeight;
	public int animFrame3;
	public boolean canBuy;
	public int[] itemValues;
	public byte cursorX = 0;
	public byte cursorY = 0;
	public byte attackState = 0;
	public byte defaultLane = -1;
	public byte defaultSlot = -1;
	public byte cursorA = -1;
	public byte cursorB = -1;
	public byte cursorC = -1;
	public Bitmap activeItem = null;
	public Bitmap[] portraits;
	Actor backdrop = null;
	public int idleTimer = 0;
	public int blinkTimer = 0;
	public int dealX;
	public int dealY;
	public int dealIndex;
	public boolean tableShown;
	public boolean selectionShown;
	public int resourceCount;
	public boolean dataReady;
	public Actor dealerActor;
	public int rankCount;
	public int bestRank;
	public int[] scores2;
	public int[] bestRankValues;
	public int checkpoint;
	public int anteTotal;
	public int[] armorIds;
	public int[] armorMods;
	public int bonusTotal;
	public int cursorY2;
	public int[] extraSuits;
	public int[] extraFlags;
	public int bestScore;
	public int baseValue;
	/**
	 * Cached copy of the saved record; buildSaveData reuses it when asked and rewrites it on every
	 * call.
	 */
	public byte[] saveData;
	public static boolean demoMode2;
	public static int bestScore2;
	static boolean hasCards;
	/**
	 * stateStack[stackDepth] is always the current page, so stackDepth is the index of the top
	 * entry, not a count; charIndex and actionCount pick among the current page's menu items.
	 */
	int stateStack[],
			stackDepth,
			charIndex,
			actionCount;
	/**
	 * Rows are indexed by page or item id: column 3 holds an item type, column 5 is -1 when back
	 * must not pop the page, and columns from 6 list the page's item ids.
	 */
	static final short menuTable[][];
	/**
	 * 32-bit unlock mask, stored little-endian in save bytes 5–8 and extended by saveCardState and
	 * updateDealPhase.
	 */
	static int cheatCounter;
	String actionLabels[];
	int prevMask;
	/**
	 * Per-seat arrays of 28 ints, serialized as 112 bytes right after the 8-byte name.
	 */
	int cardData[][];
	int currentSeat;
	/**
	 * Key code for the current frame, or -1 once consumed; code also writes 19 into it so
	 * handleKeyAction runs its handling for that key.
	 */
	static int lastInput;
	static int columnCount3;
	static int columnCount4;
	static int cursorX2;
	static int cursorY3;
	static int maxLimit;
	static int scrollY;
	int lastY;
	int retryCount;
	boolean needsRedraw3 = false;
	int dealStep;
	int fadeCount = 0;
	int menuOffset = -4;
	static boolean autoScroll2;
	static boolean dataLoaded;
	static boolean confirmBuy;
	static int languageIndex;
	static boolean cheatsDisabled;
	public static int gridLeft;
	public static int gridTop;
	public static byte difficulty;
	public static boolean debugMode;
	public static boolean inPreview;
	public static boolean bonusActive;
	public static boolean cancelPressed;
	public static int flags2;
	public static boolean actorMoving;
	public static boolean exitFlag;
	public static boolean insurance;
	public static boolean bossFightActive;
	/**
	 * Compared against the clock in updateState2: a timed-out dialog confirms itself once more
	 * than 500 ms have passed since this time.
	 */
	private static long lastInputTime;
	static boolean timedOut;
	public static boolean finishedLevel;

	/**
	 * Draws the yes/no dialog and acts on it. Dialog states 94–96 take their three strings from
	 * getLocalizedString and Rng.getText, while other states use getString.
	 */
	private void updateState2() throws Exception {
		if (screenState == 94 || screenState == 95 || screenState == 96) {
			drawConfirmDialog(getLocalizedString(columnCount3), Rng.getText(columnCount4),
					Rng.getText(cursorX2), confirming);
		} else {
			drawConfirmDialog("" + getString(columnCount3),
					getString(columnCount4), getString(cursorX2), confirming);
		}

		// Repaints only when a redraw was requested, then clears the request so later frames skip
		// the flush until input sets it again.
		if (clearBackground || needsRedraw) {
			flushScreen();
		}

		needsRedraw = false;
		// Keys 1, 2, 8 and 14 flip between yes and no. Returning here means a toggle never
		// executes the dialog in the same frame.
		if (lastInput == 1 || lastInput == 2 || lastInput == 8
				|| lastInput == 14) {
			confirming = !confirming;
			clearBackground = true;
			needsRedraw = true;
			SoundPlayer.play(1, 16, 1, soundOn ? 100 : 0, 0);
			return;
		}

		// Executes on select (5 or 11), or on its own after a timeout older than 500 ms; lastInput
		// is reset so the key is not handled a second time.
		if ((timedOut && (System.currentTimeMillis() - lastInputTime > 500)
				|| lastInput == 5 || lastInput == 11)) {
			// execute menu option
			timedOut = false;
			lastInput = -1;
			SoundPlayer.play(1, 17, 1, soundOn ? 100 : 0, 0);
			if (columnCount3 == 338 || columnCount3 == 361) {
				// Yes on dialog 338 goes ahead only when save byte 135 equals counters[4] and,
				// when counters[4] is 1, byte 148 also equals currentSeat; any mismatch restarts
				// at page 0.
				if (confirming && columnCount3 == 338) {
					if (saveData[135] == counters[4]) {
						if (counters[4] != 1 || saveData[148] == currentSeat) {
							confirmOverwrite();
						} else {
							restartPage(0);
							needsRedraw = true;
						}
					} else {
						restartPage(0);
						needsRedraw = true;
					}
				} else {
					// No on 338, or any answer on 361, chains into dialog 350 shown on page 34.
					setDialog(350, 235, 236);
					enterPage(34);
					needsRedraw = true;
				}
			} else if (columnCount3 == 350) {
				if (!confirming) {
					// No on 350 pops both the dialog page and the page that opened it, then shows
					// what is left on top.
					stackDepth -= 2;
					goToPage(stateStack[stackDepth]);
					needsRedraw = true;
				} else {
					// Yes on 350 clears save byte 129, rewrites the record and pops one page. It
					// then opens page 53 with an empty text buffer for name entry if the current
					// seat has no label, or page 26 otherwise.
					saveData[129] = 0;
					getSaveData();
					stackDepth--;
					if (getLabel(currentSeat).length() == 0) {
						textBuffer = new StringBuffer();
						inputLength = 0;
						goToPage(53);
					} else {
						goToPage(26);
					}
					needsRedraw = true;
				}
			} else {
				if (confirming) {
					// Only yes reaches these cases; no falls through to the simulated key 19
					// below, and yes on an unlisted state does nothing.
					switch (screenState) {
						case -1 : {
							setState(20);
							return;
						}
						case 20 :
						case 19 :
						case 21 :
						case 22 :
							resetScreen(currentSeat);
							lastInput = 19;
							handleKeyAction();
							Rng.clearInput();
							return;
						case 18 : {
							getSaveData();
							stackDepth = 0;
							goToPage(0);
							needsRedraw = true;
							return;
						}
						case 47 :
						// With counters[5] == 1 the player's chips become the bonus and dealStage
						// is 2, otherwise the bonus is 0 and dealStage is 3; state 47 then forces
						// dealStage 4. In mode 1, phases 3–10, 21 and 22 turn on the bonus round
						// when variant is not 1, and only phases 3–10 are copied into difficulty.
						case 25 : {
							animFrame = 0;
							if (counters[5] == 1) {
								bonus = player.getChips();
								dealStage = 2;
								computeStats();
							} else {
								bonus = 0;
								dealStage = 3;
							}
							if (screenState == 47) {
								dealStage = 4;
							}
							if (gameState.mode == 1) {
								saveState(true);
								if (gameState.variant != 1
										&& ((phase >= 3 && phase <= 10)
												|| phase == 22 || phase == 21)) {
									bonusActive = true;
									if (phase != 22 && phase != 21) {
										difficulty = phase;
									}
								}
							}
							cursorPos = 0;
							needsRedraw = true;
							if (!bonusActive) {
								if (bossFightActive) {
									bossFightActive = false;
								}
							}
							if (cancelPressed) {
								cancelPressed = false;
							}
							setState(8);
							return;
						}
						case 96 :
							setState(20);
							return;
						case 95 :
						case 94 : {
							// State 95 sets exitFlag; state 94 clears it and sets insurance. Both
							// then clear the preview, moving and finished flags and bit 0x2000 of
							// flags2 before dealStage 5.
							if (screenState == 95) {
								exitFlag = true;
							} else {
								exitFlag = false;
								insurance = true;
							}
							// debugMode is one-shot here. In mode 1, difficulty 3–10 starts the
							// bonus round when variant is not 1, and variant 1 instead banks the
							// chips and writes the save.
							if (debugMode) {
								debugMode = false;
								if (gameState.mode == 1) {
									if (gameState.variant != 1
											&& (difficulty >= 3 && difficulty <= 10)) {
										bonusActive = true;
									} else if (gameState.variant == 1) {
										bonus = player.getChips();
										computeStats();
										saveCardState();
										buildSaveData(true);
									}
								}
							}
							if (inPreview) {
								inPreview = false;
							}
							if (actorMoving) {
								actorMoving = false;
							}
							finishedLevel = false;
							flags2 &= ~0x2000;
							dealStage = 5;
							needsRedraw = true;
							setState(8);
							return;
						}
					}
					return;
				}
				lastInput = 19;
				handleKeyAction();
				Rng.clearInput();
				return;
			}
		} else if (lastInput == 19) {
			handleKeyAction();
			return;
		}
	}

	/**
	 * Per-frame dispatcher; every screenState case draws its screen and handles the key read here.
	 */
	private void drawStatusScreen2() throws Exception {
		// Coming back from a pause resets the dialog to no and forces a full repaint.
		if (Rng.resumed) {
			confirming = false;
			needsRedraw = true;
			clearBackground = true;
		}
		if (frameSprites[0] != null) {
			frameSprites[0] = null;
		}
		lastInput = Rng.readKey();
		// While in demo mode, checkResume may end it. If so, and on states 20–22 with
		// currentLevel2 1 and frameCounter2 -1, key 19 is injected once; the rest of the frame is
		// skipped until Rng.resumed is set.
		if (demoMode2) {
			bestScore2 = 0;
			checkResume();
			if (!demoMode2) {
				if (screenState >= 20 && screenState <= 22 && currentLevel2 == 1
						&& frameCounter2 == -1) {
					lastInput = 19;
					handleKeyAction();
					Rng.clearInput();
				}
				setPanelIcons(lastY, retryCount);
			}
			if (!Rng.resumed) {
				return;
			}
		}
		switch (screenState) {
			case 36 :
				drawOptionList();
				moveCursor();
				// On the language list, keys 18, 5 or 11 apply the choice while stackDepth is
				// below 10. When cheatsDisabled is set, the stack is rebuilt from the root and
				// state 4 is entered, and the flag is cleared so this happens only once.
				if ((lastInput == 18 || lastInput == 5 || lastInput == 11)
						&& stackDepth < 10) {
					switchLanguage();
					if (cheatsDisabled) {
						initStack();
						restartPage(0);
						needsRedraw = true;
						setState(4);
						cheatsDisabled = false;
					} else {
						lastInput = 19;
						handleKeyAction();
						Rng.clearInput();
					}
				} else if (lastInput == 19 && stackDepth > 0
						&& menuTable[stateStack[stackDepth]][5] != -1) {
					stackDepth--;
					goToPage(stateStack[stackDepth]);
					needsRedraw = true;
				}
				break;
			// Input is handled before painting so the page reflects this frame's key. Screens 23
			// and 41 (only while autoPlay is off, and 41 only when Rng.screenId is 16), together
			// with 4 and 34–39, return without the shared page paint.
			default :
				checkCharInput();
				handleSelection();
				moveCursor();
				handleKeyAction();
				if (!autoPlay && screenState == 23
						|| !autoPlay && screenState == 41
						&& Rng.screenId == 16 || screenState == 4
						|| screenState == 34 || screenState == 37
						|| screenState == 39 || screenState == 38
						|| screenState == 35) {
					if (screenState == 4) {
						drawPageExtras();
					}
					return;
				}
				// These states paint themselves, so the shared paintPage is skipped for them.
				if (screenState != 2 && screenState != 26
						&& screenState != 27 && screenState != 36
						&& screenState != 17 && screenState != -1
						&& screenState != 47) {
					paintPage();
					if (needsRedraw3) {
						drawOverlay();
					}
					needsRedraw = false;
				}
				if (screenState == 17) {
					Rng.graphics.setColor(0x00080000);
					Rng.graphics.fillRect(0, 0, 480, 800);
				}
				if (screenState == 12) {
					drawLetterGrid();
				}
				break;
			case 3 :
				handleKeyAction();
				animateSlide();
				break;
			case 2 :
				// Flush failures are printed and ignored so the rest of the frame still runs.
				try {
					flushScreen();
				} catch (Exception ex22) {
					ex22.printStackTrace();
				}
				adjustCounterA();
				handleKeyAction();
				break;
			case 26 :
				try {
					flushScreen();
				} catch (Exception ex23) {
					ex23.printStackTrace();
				}
				adjustCounterB();
				handleKeyAction();
				break;
			case 27 :
				try {
					flushScreen();
				} catch (Exception ex24) {
					ex24.printStackTrace();
				}
				drawHelpText();
				handleKeyAction();
				break;
			case 4 :
				updateState();
				break;
			case 19 :
			case 20 :
			case 21 :
			case 22 :
			case 18 :
			case -1 :
			case 25 :
			case 47 :
			case 94 :
			case 95 :
			case 96 :
				// The background behind a dialog is redrawn only on request: the frame when
				// Rng.screenId is 9, the page for states 94–96 when it is 28, and the HUD
				// otherwise.
				if (needsRedraw)
					if (Rng.screenId == 9) {
						drawFrame();
					} else if (Rng.screenId == 28
							&& (screenState == 94 || screenState == 95 || screenState == 96))
						paintPage();
					else
						drawHud();
				updateState2();
				// If the dialog has just opened page 34, the frame ends here, before the demo idle
				// reset.
				if (needsRedraw && stateStack[stackDepth] == 34)
					return;
				break;
			case 34 :
				drawGraphPanel();
				handleKeyAction();
				break;
			case 35 :
				drawEquipmentSlots();
				handleKeyAction();
				break;
			case 38 :
				drawSubItemList();
				moveCursor();
				handleKeyAction();
				break;
			case 39 :
				redrawAll(false);
				handleKeyAction();
				break;
		}
		if (demoMode2) {
			resetIdle2();
		}
	}

	/**
	 * Runs in two phases. First, black bars grow 10 px per frame until they cover a quarter of the
	 * height: on an 800 px screen 195 becomes 205, which is clamped to 200 on the next frame, and
	 * canBuy is then set. Second, once more than 20 ms have piled up, menuHeight moves by
	 * menuOffset, and reaching fadeCount injects key 19.
	 */
	private void animateSlide() throws Exception {
		if (!canBuy) {
			if (animFrame3 < Rng.getScreenHeight() >> 2)
				animFrame3 += 10;
			else {
				animFrame3 = Rng.getScreenHeight() >> 2;
				canBuy = true;
			}
		} else {
			frameTimer += Rng.frameDelta;
			if (frameTimer > 20) {
				menuHeight += menuOffset;
				// With the default step of -4 nothing is clamped; any other step keeps menuHeight
				// between fadeCount and 600.
				if (menuOffset != -4) {
					if (menuHeight > 600) {
						menuHeight = 600;
					} else if (menuHeight <= fadeCount) {
						menuHeight = fadeCount;
					}
				}
				if (menuHeight <= fadeCount) {
					lastInput = 19;
					handleKeyAction();
					Rng.clearInput();
				}
				frameTimer = 0;
			}
		}
		needsRedraw = true;
		drawStatusScreen();
		if (canBuy)
			drawCenteredText(message2, menuHeight);
		Rng.setColor(0);
		// bars closing in from the top and bottom edges
		Rng.fillRect(0, 0, Rng.getScreenWidth(), animFrame3);
		Rng.fillRect(0, Rng.getScreenHeight() - animFrame3, Rng.getScreenWidth(),
				animFrame3);
		flushScreen();
	}

	/**
	 * Sets the item count, the text id and the scroll value that adjustCounterA and adjustCounterB
	 * use.
	 */
	private static void setLimits(int i,
			int j, int k) {
		cursorY3 = i;
		maxLimit = j;
		scrollY = k;
	}

	/**
	 * Up keys (1, 8) and down keys (2, 14) move selectedIndex within 0..cursorY3-1. The click
	 * plays only when the index actually moves, but any direction key repaints the frame.
	 */
	private void adjustCounterA() throws Exception {
		if (lastInput == 1 || lastInput == 8) {
			if (selectedIndex > 0) {
				selectedIndex--;
				SoundPlayer.play(1, 16, 1, soundOn ? 100 : 0, 0);
			}
			needsRedraw = true;
		} else if (lastInput == 2 || lastInput == 14) {
			if (selectedIndex < cursorY3 - 1) {
				selectedIndex++;
				SoundPlayer.play(1, 16, 1, soundOn ? 100 : 0, 0);
			}
			needsRedraw = true;
		}
		if (needsRedraw) {
			drawFrame();
			flushScreen();
		}
		drawTextEntry(Rng.getText(maxLimit), message2,
				selectedIndex, scrollY);
		needsRedraw = false;
	}

	/**
	 * Same as adjustCounterA except that it draws the entry with drawTextEntryClipped.
	 */
	private void adjustCounterB() throws Exception {
		if (lastInput == 1 || lastInput == 8) {
			if (selectedIndex > 0) {
				selectedIndex--;
				SoundPlayer.play(1, 16, 1, soundOn ? 100 : 0, 0);
			}
			needsRedraw = true;
		} else if (lastInput == 2 || lastInput == 14) {
			if (selectedIndex < cursorY3 - 1) {
				selectedIndex++;
				SoundPlayer.play(1, 16, 1, soundOn ? 100 : 0, 0);
			}
			needsRedraw = true;
		}
		if (needsRedraw) {
			drawFrame();
			flushScreen();
		}
		drawTextEntryClipped(Rng.getText(maxLimit), message2,
				selectedIndex, scrollY);
		needsRedraw = false;
	}

	/**
	 * Text 171 is drawn only on a redraw frame, while the result screen is drawn every frame.
	 */
	private void drawHelpText() throws Exception {
		if (needsRedraw) {
			drawFrame();
			showMessage(Rng.getText(171));
			flushScreen();
		}
		drawResultScreen(37, 38, 39, 40, 41, 42, 117, 116, 0);
		needsRedraw = false;
	}

	/**
	 * Looks up the current page's item at charIndex and, when that item is of letter type, feeds
	 * it the selected letter; the key is consumed only when typeLetter accepts it.
	 */
	private void checkCharInput() {
		if (actionCount != 0 && charIndex < actionCount) {
			short s = menuTable[stateStack[stackDepth]][6
					+ charIndex];
			// menu items of type 9 take letter input
			if (menuTable[s][3] == 9) {
				textBuffer.length();
				if (typeLetter(takeSelectedLetter()))
					lastInput = -1;
			}
		}
	}

	/**
	 * Rebuilds the page stack as the root page 0 plus one page. In mode 1, if attemptIndex is 1
	 * and the next unlock slot exists, page 26 is pushed on top: with 2 unlocked items, next is 3,
	 * and with at least 3 layouts the stack is [0, 1, 26] with stackDepth 2.
	 */
	private void setScreenMode(int i) {
		switch (i) {
			case 1 : {
				stackDepth = 0;
				stateStack[stackDepth++] = 0;
				stateStack[stackDepth] = 1;
				int next = countUnlockedItems() + 1;
				if (attemptIndex == 1 && next <= layoutTable.length) {
					stackDepth++;
					stateStack[stackDepth] = 26;
				}
				showPage(stateStack[stackDepth]);
				break;
			}
			case 2 :
				stackDepth = 0;
				stateStack[stackDepth++] = 0;
				stateStack[stackDepth] = 2;
				showPage(stateStack[stackDepth]);
				break;
			case 26 :
				stackDepth = 0;
				stateStack[stackDepth++] = 0;
				stateStack[stackDepth] = 26;
				showPage(stateStack[stackDepth]);
				break;
			case 91 :
				stackDepth = 0;
				stateStack[stackDepth++] = 0;
				stateStack[stackDepth] = 91;
				showPage(stateStack[stackDepth]);
				break;
			default :
				restartPage(0);
				break;
		}
	}

	private void resetDealCounter() {
		dealStep = 0;
		setPanelIcons(3, -1);
	}

	/**
	 * True only when bonusB has bits not already in prevMask, and never when counters[4] is 0 or
	 * 2. For example bonusB 0b110 and prevMask 0b010 give 0b110 ^ 0b010 = 0b100, which is true.
	 */
	private boolean isHighlightChanged() {
		if (counters[4] == 0 || counters[4] == 2)
			return false;
		else if ((bonusB ^ (prevMask & bonusB)) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Steps 0 and 1 show the table without and with the flag, step 2 shows the graph, and step 3
	 * advances at once by faking key 18.
	 */
	private void updateDealPhase() throws Exception {
		lastInput = Rng.readKey();
		if (dealStep == 0) {
			try {
				flushScreen();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			redrawAll(false);
		} else if (dealStep == 1) {
			try {
				flushScreen();
			} catch (Exception ex2) {
				ex2.printStackTrace();
			}
			redrawAll(true);
		} else if (dealStep == 2) {
			drawGraphPanel();
		} else {
			lastInput = 18;
		}
		if (lastInput == 5 || lastInput == 11 || lastInput == 18) {
			lastInput = -1;
			needsRedraw = true;
			dealStep++;
			// Step 2 is skipped unless counters[4] is 1 and the seat's cardData[2] is above 1; in
			// mode 1 the packed best score is pushed before that check.
			if (dealStep == 2) {
				if (counters[4] == 1) {
					pushPackedValue(bestScore, baseValue);
					if (cardData[currentSeat][2] <= 1)
						dealStep++;
				} else
					dealStep++;
			}
			// After the last step in mode 0, the unlock bit is set and the record saved. With i =
			// unlocked + 1, the shift is 1 << (i - 1), so 2 unlocked items give i = 3 and bit 2
			// (value 4); when no layout is left, attemptIndex drops to 0.
			if (dealStep > 3) {
				if (counters[4] == 0) {
					if (attemptIndex <= 3 && hasCards)
						saveData[129] = 0;
					if (attemptIndex == 1) {
						int i = 0;
						if ((i = countUnlockedItems() + 1) <= layoutTable.length)
							cheatCounter |= (1 << 0 + i - 1);
						else
							attemptIndex = 0;
					}
					buildSaveData(false);
				}
				setState(9);

				showPage(stateStack[stackDepth]);
			}
		}
	}

	/**
	 * prevMask keeps the seat's flags from before bonusB is merged in, which is what lets
	 * isHighlightChanged spot new bits. Slot 1 gains the bonus but never goes negative: 50 plus a
	 * bonus of -80 is stored as 0.
	 */
	private void saveCardState() {
		cheatCounter |= bonusB;
		prevMask = cardData[currentSeat][0];
		cardData[currentSeat][0] |= bonusB;
		if (getSlotValue(1) + bonus >= 0) {
			setSlotValue(1, getSlotValue(1)
					+ bonus);
			if (counters[5] == 1)
				scrollOffset += bonus;
		} else
			setSlotValue(1, 0);
		// each stored card: 13-bit id plus 2 flag bits at bit 13
		int seatValue5;
		// Three best-hand records are kept. Slot 5 and slot 3 replace theirs when the new value is
		// higher, and slot 4 replaces its own when the new value is lower. Each record writes a
		// value followed by five packed cards: id 0x0A5 with flag 2 becomes 0x0A5 | (2 << 13) =
		// 0x40A5.
		if ((seatValue5 = getSlotValue(5)) < bestRank) {
			cardData[currentSeat][5] = bestRank;
			for (int j = 0; j < 5; j++) {
				int l = (scores2[j] & 0x1fff)
						| 0;
				l &= 0x1fff;
				l |= (bestRankValues[j] & 3) << 13;
				cardData[currentSeat][5 + j + 1] = l;
			}
		}
		int seatValue8;
		if ((seatValue8 = getSlotValue(3)) < checkpoint) {
			setSlotValue(3, checkpoint);
			cardData[currentSeat][11] = anteTotal;
			for (int k = 0; k < 5; k++) {
				int k1 = (armorIds[k] & 0x1fff)
						| 0;
				k1 &= 0x1fff;
				k1 |= (armorMods[k] & 3) << 13;
				cardData[currentSeat][11 + k + 1] = k1;
			}

		}
		int seatValue11;
		if ((seatValue11 = getSlotValue(4)) > bonusTotal) {
			setSlotValue(4, bonusTotal);
			cardData[currentSeat][17] = cursorY2;
			for (int i2 = 0; i2 < 5; i2++) {
				int l2 = (extraSuits[i2] & 0x1fff)
						| 0;
				l2 &= 0x1fff;
				l2 |= (extraFlags[i2] & 3) << 13;
				cardData[currentSeat][17 + i2 + 1] = l2;
			}

		}
	}

	/**
	 * Maps codes 64–69 to 0, 70–75 to 1 and 76–81 to 2; any other code gives 0.
	 */
	private static int getRankGroup(int i) {
		int j = 0;
		switch (i) {
			case 76 :
			case 77 :
			case 78 :
			case 79 :
			case 80 :
			case 81 :
				j = 2;
				break;

			case 64 :
			case 65 :
			case 66 :
			case 67 :
			case 68 :
			case 69 :
				j = 0;
				break;

			case 70 :
			case 71 :
			case 72 :
			case 73 :
			case 74 :
			case 75 :
				j = 1;
				break;
		}
		return j;
	}

	/**
	 * Within each block of six codes, offsets 0–1 give 0, offsets 2–3 give 1 and offsets 4–5 give
	 * 2; 82 and 83 give 0, and unknown codes also give 0.
	 */
	private static int getPairGroup(int i) {
		int j = 0;
		switch (i) {
			case 64 :
			case 65 :
			case 70 :
			case 71 :
			case 76 :
			case 77 :
			case 82 :
			case 83 :
				j = 0;
				break;
			case 66 :
			case 67 :
			case 72 :
			case 73 :
			case 78 :
			case 79 :
				j = 1;
				break;

			case 68 :
			case 69 :
			case 74 :
			case 75 :
			case 80 :
			case 81 :
				j = 2;
				break;
		}
		return j;
	}

	/**
	 * Returns 1 only for 85; 84 and every other value give 0.
	 */
	private static int getFlagIndex(int i) {
		int j = 0;
		switch (i) {
			case 84 :
				j = 0;
				break;
			case 85 :
				j = 1;
				break;
		}
		return j;
	}

	/**
	 * defaultLane must be at least 5, since portraits are indexed from lane 5. Animation 27 with
	 * -1 is the looping idle, and blinkTimer restarts so a random idle does not fire at once.
	 */
	private void setupSelectedSeat() {
		int i = defaultLane - 5;
		portraits[i].setFrame(defaultSlot);
		portraits[i].setPalette(cursorC);
		backdrop.setSprite(portraits[i]);
		backdrop.setAnimation(27, -1);
		blinkTimer = 0;
	}

	private void drawTable() throws Exception {
		// after 4 seconds idle, play one of the random idle animations
		if (blinkTimer > 4000) {
			// Animations from 28 up are one-shot idles chosen at random; when one finishes, the
			// backdrop returns to loop 27.
			int i = Rng.random(0, 8);
			backdrop.setAnimation(i + 27 + 1, 1);
			blinkTimer = 0;
		}
		if (backdrop.isFinished()) {
			backdrop.setAnimation(27, -1);
		} else if (backdrop.getAnimation() != 27) {
			idleTimer += Rng.frameDelta;
			// A non-idle animation advances one frame each time idleTimer reaches frameCount × 80
			// ms.
			if (idleTimer >= backdrop.getFrameCount() * 80) {
				idleTimer = 0;
				backdrop.advance(1);
			}
		}
		if (backdrop.getAnimation() == 27) {
			blinkTimer += Rng.frameDelta;
		}
		// Drawing is clipped to the band starting at y 450, and the full 480×800 clip is restored
		// afterwards so other screens are not cut off.
		Rng.graphics.setClip(0, 450, 480, 355);
		activeItem.draw(Rng.graphics, 0, -2, 811, 0);
		backdrop.paint();
		flushScreen();
		Rng.graphics.setClip(0, 0, 480, 800);
	}

	private void initSelection() {
		idleTimer = 0;
		blinkTimer = 0;
		if (Seat.isAllowed(defaultLane)) {}
		cursorX = 5;
		if (Seat.isAllowed(defaultLane)) {}
		cursorY = 2;
		attackState = 6;
		cursorA = defaultSlot;
		// cursorB is the lane minus 5 when Seat.isAllowed accepts the lane, and minus 7 otherwise.
		cursorB = (byte) (defaultLane - (Seat.isAllowed(defaultLane) ? 5 : 7));
		backdrop.setPosition(75, 701);
		backdrop.setSprite(portraits[defaultLane - 5]);
		backdrop.flags |= 1;
		backdrop.setAnimation(27, -1);
	}

	/**
	 * Drops the backdrop, item and first four portrait references so they can be reclaimed.
	 */
	private void releaseResources() {
		backdrop = null;
		activeItem = null;
		for (int i = 0; i < 4; i++) {
			portraits[i] = null;
		}
	}

	/**
	 * A missing record leaves every field unchanged. Byte 3 is stored inverted, so 0 means
	 * autoScroll2 is on, and bytes 5–8 rebuild the unlock mask with the low byte first.
	 */
	private void loadGameData() {
		byte[] data;
		if ((data = Rng.loadRecord("GL_POKER2008")) == null) {
			return;
		}
		languageIndex = data[0];
		dataLoaded = data[1] == 1;
		confirmBuy = data[2] == 1;
		autoScroll2 = data[3] == 0 ? true : false;
		cheatCounter = data[5] & 0xff;
		cheatCounter |= (data[6] & 0xff) << 8;
		cheatCounter |= (data[7] & 0xff) << 16;
		cheatCounter |= (data[8] & 0xff) << 24;
		exitStep = data[723];
		failCount = data[724];
		scrollOffset = Rng
				.readInt(data, 725);
		paused = data[4] == 1;
		for (int j = 0; j < 1; j++) {
			// The trimmed 8-byte name must be set before readCardData, which reads the seat's card
			// data only when this label is non-empty.
			actionLabels[0] = new String(
					data, 9, 8).trim();
		}
		for (int k = 0; k < 1; k++) {
			readCardData(0, 17, data);
		}
		cancelled2 = false;
		active2 = false;
	}

	private byte[] getSaveData() {
		return buildSaveData(true);
	}

	private byte[] buildSaveData(boolean flag) {
		// With flag false, the stored record is always reloaded first; with flag true, the cached
		// array is reused when present, and a new zeroed array is made when none is stored.
		if (saveData == null || !flag) {
			saveData = Rng.loadRecord("GL_POKER2008");
			if (saveData == null) {
				saveData = new byte[SaveLayout.recordSize];
			}
		}
		saveData[0] = (byte) languageIndex;
		saveData[1] = (byte) (dataLoaded ? 1 : 0);
		saveData[2] = (byte) (confirmBuy ? 1 : 0);
		// Inverted to match loadGameData's reading of byte 3.
		saveData[3] = (byte) (autoScroll2 ? 0 : 1);
		saveData[4] = (byte) (Engine.paused ? 1 : 0);
		saveData[5] = (byte) (cheatCounter & 0xff);
		saveData[6] = (byte) ((cheatCounter & 0xff00) >> 8);
		saveData[7] = (byte) ((cheatCounter & 0xff0000) >> 16);
		saveData[8] = (byte) ((cheatCounter & 0xff000000) >> 24);
		Rng.writeInt(saveData, SaveLayout.valueOffset,
				Table.storedValue);
		if (flag) {
			// 8-byte player name, then 28 ints of card data
			int i = 9;
			for (int j = 0; j < 1; j++) {
				int k = 0;
				if (actionLabels[0] != null) {
					byte bytes[] = actionLabels[0].getBytes();
					for (; k < bytes.length; k++)
						saveData[i++] = bytes[k];

				}
				for (; k < 8; k++)
					saveData[i++] = 0;

			}

			// A seat with no label skips its 112 bytes; otherwise the 28 ints are written low byte
			// first, followed by the counters at 723–728.
			for (int l = 0; l < 1; l++)
				if (actionLabels[l] != null) {
					for (int l1 = 0; l1 < 28; l1++) {
						saveData[i++] = (byte) (cardData[l][l1] & 0xff);
						saveData[i++] = (byte) ((cardData[l][l1] & 0xff00) >> 8);
						saveData[i++] = (byte) ((cardData[l][l1] & 0xff0000) >> 16);
						saveData[i++] = (byte) ((cardData[l][l1] & 0xff000000) >> 24);
					}

					saveData[723] = exitStep;
					saveData[724] = failCount;
					Rng.writeInt(saveData, 725, scrollOffset);
				} else {
					i += 112;
				}

		}
		// The record is written back on every call, whichever flag is passed.
		Rng.saveRecord("GL_POKER2008", saveData);
		return saveData;
	}

	/**
	 * Returns the offset just past the seat's data: 28 ints × 4 bytes = 112, so starting at 17
	 * gives 129, whether the ints were read or skipped for an empty label.
	 */
	private int readCardData(int i, int j, byte[] data) {
		if (actionLabels[i].length() != 0) {
			for (int k = 0; k < 28; k++) {
				cardData[i][k] = data[j++] & 0xff;
				cardData[i][k] |= (data[j++] & 0xff) << 8;
				cardData[i][k] |= (data[j++] & 0xff) << 16;
				cardData[i][k] |= (data[j++] & 0xff) << 24;
			}
		} else {
			j += 112;
		}
		return j;
	}

	/**
	 * Replaces the cached array with the stored record, which is null when nothing has been saved
	 * yet.
	 */
	private void loadRecordStore() {
		saveData = Rng.loadRecord("GL_POKER2008");
	}
}
