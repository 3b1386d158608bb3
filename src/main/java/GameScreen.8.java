/*
 * Handles the menu level of the screen, where each menu is a row of actionTable whose columns from
 * 6 on hold the row indices of its entries. menuStack[menuDepth] is the menu on show, cellWidth is
 * the cursor and cellHeight the entry count. skipDisabledEntries moves the cursor on up and down
 * keys and skips rows by their column 3 type. getEntryText and getEntryHint build labels from each
 * row's column 0 kind, and adjustEntryValue changes values on left and right keys. processInput
 * sends confirm and back keys to sub-menus, state changes or the start of play; all of these read
 * pressedKey and command and set needsRedraw.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends GameCanvas {

	// this file contains the menu-item level of GameScreen: cursor movement,
	// labels, formatting, and input that moves between menus or triggers actions.

	public static boolean visible;
	static int homeX;
	static int homeY;
	public static boolean blinkPhase;
	public byte difficulty;
	public int scrollOffset;
	public StringBuffer textBuffer;
	public byte textStyle;
	public int[] stateFlags;
	public int rowCount;
	public int columnCount;
	public int command;
	public byte currentScreen;
	public byte screenPhase;
	public byte subState;
	public byte transitionStep;
	public byte animationStep;
	public int energy;
	public static Game game;
	public int totalSpent;
	public int frameCount;
	public Player player;
	public boolean loading;
	public int timer;
	public boolean needsRedraw;
	public int elapsed;
	public boolean autoFill;
	public boolean ended;
	public int originX;
	public int originY;
	public int originDepth;
	DataBlock dataBlock = null;
	public int pendingCount = 0;
	public int scoreValue;
	public int stageIndex;
	public int[] stageData;
	public int itemIndex;
	public int itemCount;
	public int[] itemList;
	public int[] itemValues;
	public int selection;
	public static boolean busy;
	/**
	 * Counts calls made while a left or right key is held on a kind 41 entry, and picks the step
	 * size in adjustEntryValue; it is reset to 0 on a fresh press or on release.
	 */
	static int actionTimer;
	/**
	 * Indexed by slot >> 1 for commands and kinds 48 to 56, so the even slots 0 to 8 map onto
	 * entries 0 to 4.
	 */
	static boolean[] cellLocked;
	/**
	 * Stack of actionTable row indices; menuDepth indexes the top, and processInput acts on
	 * confirm keys only while menuDepth is below 10.
	 */
	int[] menuStack;
	int menuDepth;
	/**
	 * Row to return to once text entry (row 64) or settings (row 57) finish; -1 means none, and
	 * back on commands 10 or 12 clears it.
	 */
	int pendingMenu = -1;
	/**
	 * Cursor index into the current menu's entries, kept against cellHeight, the entry count, so 6
	 * + cellWidth is the column to read.
	 */
	int cellWidth;
	int cellHeight;
	int textCursor;
	/**
	 * Wraps around in processInput for command 3, so with listCount 5, moving left from 0 gives 4.
	 */
	static int listCount = 0;
	static int listIndex = 0;
	int levelMode;
	static int dirtyFlags = 1;
	/**
	 * Column 1 of cardTable[activeCard] caps baseCost and is checked against each level's minimum
	 * before play may start.
	 */
	int[][] cardTable;
	int activeCard;
	/**
	 * Key code read by every method here; processInput returns at once when it is negative.
	 */
	static int pressedKey;
	static int slotIndex;
	int savedX;
	int savedY;
	boolean cursorBlinking = false;
	/**
	 * Set from a level table when a level is chosen, then stepped by adjustEntryValue between
	 * columns 4 and 5 of levelTable[stateFlags[6]].
	 */
	int baseCost;
	boolean allowExit = false;
	static String currentResource;
	public static boolean exitRequested = false;
	public static boolean skipReturn = false;
	public static byte returnScreen = -1;
	public static int groupStage;
	private static int renderFlags;
	protected static Graphics bufferGraphics;
	public static boolean clearPending;
	public static int cursorBlinkMode;
	static int groupScreen;
	static int nextState;
	private static int configSlot;
	private static int configIndex;

	// -------- cursor and input towards the menu and menu entries --------
	private void skipDisabledEntries () {

		// First pass: look for any entry whose column 3 type is 0 or 2. If there is none, the
		// method returns without moving, so the recursive skip below never runs on such a menu.
		boolean entryEnabled = false;
		int entrySlot = 0;

		while (entryEnabled == false && entrySlot < cellHeight) {
			short val = actionTable[actionTable[menuStack[menuDepth]][6+entrySlot]][3];
			if (val == 0 || val == 2) {
				entryEnabled = true;
			}
			entrySlot++;
		}

		if (entryEnabled == false) {
			return;
		}

		// Up keys 1 and 8 step the cursor back, wrapping from 0 to the last entry (cellHeight 4
		// gives 3). One extra step passes a kind 5 entry with column 1 at -2 while no save exists,
		// and another passes a type 3 entry.
		if (pressedKey == 1 || pressedKey == 8) {

			if (cellWidth > 0) {
				cellWidth--;

				if (actionTable[actionTable[menuStack[menuDepth]][6+cellWidth]][1] == -2 &&
						actionTable[actionTable[menuStack[menuDepth]][6+cellWidth]][0] == 5 && !SaveStore.hasSave()) {
					cellWidth--;
				}

				if (actionTable[actionTable[menuStack[menuDepth]][6+cellWidth]][3] == 3) {
					cellWidth--;
					if (cellWidth < 0) {
						cellWidth = cellHeight - 1;
					}
				}

			} else {
				cellWidth = cellHeight - 1;
			}

			needsRedraw = true;

			// Commands 36 and 38 leave the cursor on whatever entry it lands on, with no skipping
			// and no call to setMenuIndices.
			if (command == 36 || command == 38) {
				return;
			}

			// if not a selectable menu item, continue in the proper direction
			if (actionTable[actionTable[menuStack[menuDepth]][6+cellWidth]][1] == -1 || actionTable[actionTable[menuStack[menuDepth]][6+cellWidth]][3] == 4 ||
					actionTable[actionTable[menuStack[menuDepth]][6+cellWidth]][3] == 10 || actionTable[actionTable[menuStack[menuDepth]][6+cellWidth]][3] == 5 ||
					actionTable[actionTable[menuStack[menuDepth]][6+cellWidth]][3] == 6 || actionTable[actionTable[menuStack[menuDepth]][6+cellWidth]][3] == 13 ||
					actionTable[actionTable[menuStack[menuDepth]][6+cellWidth]][3] == 1 || actionTable[actionTable[menuStack[menuDepth]][6+cellWidth]][3] == 14) {
				skipDisabledEntries();
			}
		}

		// Down keys 2 and 14 mirror the up branch, wrapping from the last entry to 0.
		if (pressedKey == 2 || pressedKey == 14) {

			if (cellWidth < cellHeight - 1) {
				cellWidth++;

				if (actionTable[actionTable[menuStack[menuDepth]][6+cellWidth]][1] == -2 &&
						actionTable[actionTable[menuStack[menuDepth]][6+cellWidth]][0] == 5 && !SaveStore.hasSave()) {
					cellWidth++;
				}

				if (actionTable[actionTable[menuStack[menuDepth]][6+cellWidth]][3] == 3) {
					cellWidth++;
				}

			} else {
				cellWidth = 0;
			}

			needsRedraw = true;

			if (command == 36 || command == 38) {
				return;
			}

			// if not a selectable menu item, continue in the proper direction
			if (actionTable[actionTable[menuStack[menuDepth]][6+cellWidth]][1] == -1 || actionTable[actionTable[menuStack[menuDepth]][6+cellWidth]][3] == 4 ||
					actionTable[actionTable[menuStack[menuDepth]][6+cellWidth]][3] == 10 || actionTable[actionTable[menuStack[menuDepth]][6+cellWidth]][3] == 5 ||
					actionTable[actionTable[menuStack[menuDepth]][6+cellWidth]][3] == 6 || actionTable[actionTable[menuStack[menuDepth]][6+cellWidth]][3] == 13 ||
					actionTable[actionTable[menuStack[menuDepth]][6+cellWidth]][3] == 1 || actionTable[actionTable[menuStack[menuDepth]][6+cellWidth]][3] == 14) {
				skipDisabledEntries();
			}
		}

		// jumping to a menu item in this menu (not a sub-menu)
		if (needsRedraw) {

			if (command == 36) {
				return;
			}

			// A type 9 entry, a text-entry confirm, passes 1 once textBuffer holds more than two
			// characters and -1 otherwise. processInput accepts type 9 only under that same length
			// rule.
			if (cellWidth < cellHeight && actionTable[actionTable[menuStack[menuDepth]][6+cellWidth]][3] == 9) {
				if (textBuffer.length() > 2) {
					setMenuIndices(1, actionTable[menuStack[menuDepth]][5]);
				} else {
					setMenuIndices(-1, actionTable[menuStack[menuDepth]][5]);
				}
				return;
			}

			// in all other menus
			if (busy == false) {
				// Otherwise columns 4 and 5 of the current menu row go to setMenuIndices, unless
				// busy is set.
				setMenuIndices(actionTable[menuStack[menuDepth]][4], actionTable[menuStack[menuDepth]][5]);
			}
		}

	}

	/**
	 * Builds the label for actionTable row index from its column 0 kind, using text ids through
	 * GameCanvas.getText and numbers through formatNumber. Kinds 17 and 62 also write the column 3
	 * type of rows 22 and 105. Type 14 is one that skipDisabledEntries passes over, so kind 62
	 * makes row 105 unreachable while isReady is false.
	 */
	private String getEntryText(int index) {
		String label = "";

		switch (actionTable[index][0]) {

			case 6:
				// Kind 6 splits on whether stateFlags[5] is 1, the same split that getEntryHint
				// and adjustEntryValue use.
				if (stateFlags[5] != 1) {
					label = GameCanvas.getText(237);
				} else {
					label = GameCanvas.getText(236);
				}
				break;

			// Kinds 14 to 16 read label slots 0 to 2 (kind minus 14) and fall back to a fixed text
			// when the label is null or empty.
			case 14:
			case 15:
			case 16:
				label = getLabel(actionTable[index][0]-14);
				if (label == null || label.length() == 0) {
					label = GameCanvas.getText(79);
				}
				break;

			case 17:
				label = GameCanvas.getText(102);
				actionTable[22][3] = 0;
				break;

			case 19:
				// The fallback adds a 1-based number, so slotIndex 2 shows the text followed by "
				// 3".
				label = getLabel(slotIndex);
				if (label.length() == 0) {
					label = GameCanvas.getText(81) + " " + (slotIndex+1);
				}
				break;

			case 20:
			case 21:
			case 22:
				label = getLabel(actionTable[index][0]-20);
				if (label == null || label.length() == 0) {
					label = GameCanvas.getText(81);
				}
				break;

			case 29:
				label = "(LEVEL INFO)";
				break;
			case 30:
				// Kinds 30 to 32 show cell values 1, 3 and 4 in turn.
				label = formatNumber(getCellValue(1));
				break;
			case 31:
				label = formatNumber(getCellValue(3));
				break;
			case 32:
				label = formatNumber(getCellValue(4));
				break;

			case 41:
				// With stateFlags[5] at 0 the label ends with the raw baseCost, not passed through
				// formatNumber.
				if (stateFlags[5] == 0) {
					label = GameCanvas.getText(292) +baseCost;
				} else {
					label = GameCanvas.getText(313);
				}
				break;

			case 43:
				// Shows the same bounds, columns 4 and 5 of levelTable[stateFlags[6]], that
				// adjustEntryValue keeps baseCost between.
				label = "(" + formatNumber(levelTable[stateFlags[6]][4]) + " - " + formatNumber(levelTable[stateFlags[6]][5]) + ")";
				break;

			case 44:
				if (GameCanvas.screenMode != 16) {
					label = GameCanvas.getText(295) + " " + formatNumber(cardTable[activeCard][1]);
				} else {
					label = GameCanvas.getText(295) + " " + formatNumber(cardTable[activeCard][1]);
				}
				break;

			case 48:
				// Picks the text by command, with 50, 52, 54 and 56 each getting their own and
				// anything else, 48 included, the default.
				switch (command) {
					case 50:
						label = GameCanvas.getText(353);
						break;
					case 52:
						label = GameCanvas.getText(354);
						break;
					case 54:
						label = GameCanvas.getText(355);
						break;
					case 56:
						label = GameCanvas.getText(356);
						break;
					default:
						label = GameCanvas.getText(352);
						break;
				}
				break;
			case 60:
				// Each pair of commands moves the text id by 3, and cursorBlinkMode picks within
				// it; command 55 gives (55 - 51) >> 1 = 2, so 384 + 6 + cursorBlinkMode.
				label = GameCanvas.getText(384 + 3 * ((command - 51) >> 1) + cursorBlinkMode);
				break;
			case 61:
				label = GameCanvas.getText(358 + 3 * ((command - 51) >> 1) + cursorBlinkMode);
				break;
			case 62:
				label = GameCanvas.getText(405);
				if (isReady()) {
					actionTable[105][3] = 0;
				} else {
					actionTable[105][3] = 14;
				}
				break;
			case 63:
				label = GameCanvas.getText(404);
				break;

			case 90:
				label = stageTitleText();
				break;

			default:
				// Kinds not listed get a placeholder.
				label = "(DYNAMIC ENTRY)";
				break;
		}

		return label;
	}

	/**
	 * Builds the " < value >" suffix for entries changed with left and right keys, that is kinds 6
	 * and 41; every other kind gets a placeholder.
	 */
	private String getEntryHint(int index) {
		String hint = "";

		switch (actionTable[index][0]) {

			case 6:
				if (stateFlags[5] != 1) {
					// cycleOption(3, 2) keeps stateFlags[3] in 0 to 1 and cycleOption(7, 3) keeps
					// stateFlags[7] in 0 to 2, so ids 244 to 245 or 246 to 248 come out when the
					// values start in range.
					hint = " < " + GameCanvas.getText(244+stateFlags[3]) + " >";
				} else {
					hint = " < " + GameCanvas.getText(246+stateFlags[7]) + " >";
				}
				break;

			case 41:
				hint = " < " + formatNumber(baseCost) + " >";
				// Building the kind 41 hint also clears the message when a game exists and its
				// state is 1.
				if (game != null && game.state == 1) {
					clearMessage();
				}
				break;

			default:
				hint = " <(TBD)>";
				break;
		}

		return hint;
	}

	/**
	 * Changes the value of the entry under the cursor: kind 6 cycles an option in stateFlags, kind
	 * 41 steps baseCost, and any other kind does nothing.
	 */
	private void adjustEntryValue(int index) {
		int i = 0, j = 0, k = 0;

		switch (actionTable[index][0]) {

			case 6:
				// cycle the current selection up/down
				if (pressedKey >= 0) {
					if (stateFlags[5] != 1) {
						cycleOption(3, 2);
					} else {
						cycleOption(7, 3);
					}
				}
				break;

			case 41:
				// Bounds i and j come from columns 4 and 5 of the current level row, and the base
				// step from its column 7.
				i = levelTable[stateFlags[6]][4];
				j = levelTable[stateFlags[6]][5];
				// actionTimer rises once per call while any of keys 3, 10, 4 or 12 is held, unless
				// it is negative.
				if (GameCanvas.isKeyHeld(3) || GameCanvas.isKeyHeld(10) || GameCanvas.isKeyHeld(4) || GameCanvas.isKeyHeld(12)) {
					if (actionTimer >= 0) {
						actionTimer++;
					}
				}

				// the longer the key is held, the bigger the step
				if (actionTimer < 10) {
					// Below 10 the step is the base, then x2, x4, x8 and x16 past 80; with base 5
					// and actionTimer 25 the step is 20.
					k = levelTable[stateFlags[6]][7];
				} else if (actionTimer < 20) {
					k = levelTable[stateFlags[6]][7] << 1;
				} else if (actionTimer < 40) {
					k = levelTable[stateFlags[6]][7] << 2;
				} else if (actionTimer < 80) {
					k = levelTable[stateFlags[6]][7] << 3;
				} else {
					k = levelTable[stateFlags[6]][7] << 4;
				}

				// cap the upper bound at the active card's value
				if (j > cardTable[activeCard][1]) {
					j = cardTable[activeCard][1];
				}

				// Left (3 or 10) fires on a negative key state or on a nonzero one whose low two
				// bits are clear. A negative state restarts actionTimer, and the result is clamped
				// to i: baseCost 100, step 20, i 90 gives 90.
				if ((((GameCanvas.keyStates[3] != 0) && (GameCanvas.keyStates[3] < 0 || ((GameCanvas.keyStates[3] & 3) == 0))) || ((GameCanvas.keyStates[10] != 0) && (GameCanvas.keyStates[10] < 0 || ((GameCanvas.keyStates[10] & 3) == 0)))) && actionTimer >= 0) {
					if (GameCanvas.keyStates[3] < 0 || GameCanvas.keyStates[10] < 0) {
						actionTimer = 0;
					}
					GameCanvas.consumeKey();
					baseCost -= k;
					if (baseCost < i) {
						baseCost = i;
					}
					needsRedraw = true;
				} else if ((((GameCanvas.keyStates[4] != 0) && (GameCanvas.keyStates[4] < 0 || ((GameCanvas.keyStates[4] & 3) == 0))) || ((GameCanvas.keyStates[12] != 0) && (GameCanvas.keyStates[12] < 0 || ((GameCanvas.keyStates[12] & 3) == 0)))) && actionTimer >= 0) {
					if (GameCanvas.keyStates[4] < 0 || GameCanvas.keyStates[12] < 0) {
						actionTimer = 0;
					}
					GameCanvas.consumeKey();
					baseCost += k;
					if (baseCost > j) {
						baseCost = j;
					}
					needsRedraw = true;
				}

				// Releasing any of the four keys restarts the hold count, so the next hold begins
				// with single steps.
				if (GameCanvas.isKeyReleased(3) || GameCanvas.isKeyReleased(10) || GameCanvas.isKeyReleased(4) || GameCanvas.isKeyReleased(12)) {
					actionTimer = 0;
				}
				break;

		}
	}

	// do menu actions based on keys
	private void processInput () throws Exception {

		// Sets bit 1 of dirtyFlags except for the listed commands, and sets bit 0x10 on every
		// call.
		if (command != 23 && command != 47 && command != 25 && command != -1 && command != 24) {
			dirtyFlags |= 1;
		}
		dirtyFlags |= 0x10;
		if (cursorBlinking == true) {
			drawBlinkCursor();
		}

		// The list under command 3 moves on key states before the pressedKey check, so it works
		// even when pressedKey is negative.
		if (command == 3) {
			if (GameCanvas.keyStates[3] > 0 || GameCanvas.keyStates[10] > 0) {
				GameCanvas.consumeKey();
				listIndex--;
				if (listIndex < 0) {
					listIndex = listCount - 1;
				}
			} else if (GameCanvas.keyStates[4] > 0 || GameCanvas.keyStates[12] > 0) {
				GameCanvas.consumeKey();
				listIndex++;
				if (listIndex >= listCount){
					listIndex = 0;
				}
			}
		}

		if (pressedKey < 0) {
			return;
		}

		// Confirm keys 18, 5 and 11 are handled here and back key 19 in the later branch.
		if ((pressedKey == 18 || pressedKey == 5 || pressedKey == 11) && menuDepth < 10) {
			// Plays sound 0 only on screen mode 9, and clears allowExit so it plays once until the
			// flag is set again.
			if (GameCanvas.screenMode == 9 && command == 46 && !SoundPlayer.isPlaying(0) && allowExit) {
				SoundPlayer.play(0, 0, 1, blinkPhase ? 100 : 0, 0);
				allowExit = false;
			}


			if (command == 46 || command == 40) {
				menuDepth = 2;
				openSubMenu(26);
				resetAndOpenMenu(0);
				needsRedraw = true;
				return;
			}

			// Nothing is confirmed when the menu is empty or the cursor is past its last entry.
			if (cellHeight == 0 || cellHeight <= cellWidth) {
				return;
			}

			int t;

			switch (command) {

				case 48:
				case 50:
				case 52:
				case 54:
				case 56:
					// Even commands 48 to 56 give slot 0 to 8; command 52 gives slot 4, opens row
					// 95 and unlocks cellLocked[2], after first taking menuDepth down by one.
					int slot = command - 48;
					menuDepth--;
					openSubMenu(91 + slot);
					needsRedraw = true;
					cellLocked[slot >> 1] = false;
					cursorBlinkMode = 0;
					return;

				default:

					if (command == 9) {
						if (actionTable[actionTable[menuStack[menuDepth]][6+cellWidth]][0] == 10) {
							clearInput();
							flushBuffer();
						}
					}

					// Command 4 works in two presses. The first, with scrollOffset at 0, picks row
					// 31 or 33 by levelMode and sets scrollOffset to -15; later presses use
					// scrollOffset - 1 as the levelRuleTable row.
					if (command == 4) {
						if (scrollOffset == 0) {
							if (levelMode == 0) {
								t = 31;
							} else {
								t = 33;
							}
							scrollOffset = -15;
						} else {

							stateFlags[0] = scrollOffset - 1;
							if (stateFlags[4] != 0) {

								// set the parameters based on the level rules table
								stateFlags[5] = levelRuleTable[stateFlags[0]][2+(levelMode << 1)];
								stateFlags[6] = levelRuleTable[stateFlags[0]][2+(levelMode << 1)+1];

								// Rule 0 compares levelDataTable column 5 with the card value. Too
								// high still starts state 12 when stateFlags[6] is 0; otherwise
								// the home position is saved and a message shown. An affordable
								// cost is taken from cell 1 unless autoFill is set.
								if (stateFlags[5] == 0) {
									if (levelDataTable[stateFlags[6]][5] > cardTable[activeCard][1]) {
										if (stateFlags[6] == 0) {
											baseCost = levelDataTable[stateFlags[6]][5];
											checkResume();
											setState(12);
											return;
										} else {
											savedX = homeX;
											savedY = homeY;
											setMenuIndices(1, -1);
											showMessage(GameCanvas.getText(297), false);
											needsRedraw = true;
											return;
										}
									} else {
										baseCost = levelDataTable[stateFlags[6]][5];
										checkResume();
										if (autoFill == false) {
											setCellValue(1, getCellValue(1)-baseCost);
										}
										setState(12);
										return;
									}
								} else {
									// The other rule needs the card value to reach levelTable
									// column 4. baseCost then starts at that minimum and row 72
									// opens, where kind 41 lets the player raise it.
									if (levelTable[stateFlags[6]][4] > cardTable[activeCard][1]) {
										savedX = homeX;
										savedY = homeY;
										setMenuIndices(1, -1);
										showMessage(GameCanvas.getText(297), false);
										needsRedraw = true;
										return;
									} else {
										t = 72;
										baseCost = levelTable[stateFlags[6]][4];
									}
								}
							} else {
								setState(12);
								return;
							}
						}
					} else if (command == 45) {
						// Command 45 sets stateFlags[4] to 2 and shuffles the levels before state
						// 12.
						stateFlags[4] = 2;
						shuffleLevels();
						setState(12);
						return;
					} else if (command == 41) {
						// On screen mode 16 the chosen baseCost is charged to totalSpent, the
						// player, cell 1 and energy, and the player is added to the game before
						// the mode changes.
						if (GameCanvas.screenMode == 16) {
							GameCanvas.playResource(currentResource, 3);

							ended = false;
							needsRedraw = true;

							totalSpent += baseCost;
							player.pay(baseCost);
							player.refresh();
							player.status = 1;
							setCellValue(1, getCellValue(1)-baseCost);
							energy -= baseCost;
							game.addPlayer(player, 0);
							game.update();
							subState = -1;
							setMenuIndices(4, -1);
							setGameMode((byte)1);
							return;
						}
						checkResume();
						setState(12);
						return;
					} else if (command == 40) {
						t = 69;
					} else if (command == 10) {
						// After settings are saved, the cursor returns to pendingMenu if one was
						// stored. Otherwise menuDepth drops a second level and row 56 opens.
						saveSettings();
						menuDepth--;
						if (pendingMenu != -1) {
							t = pendingMenu;
							pendingMenu = -1;
						} else {
							menuDepth--;
							t = 56;
						}
					} else {
						t = actionTable[menuStack[menuDepth]][6+cellWidth];
					}

					// Types 0, 8 and 11 act on the row's kind and then open t, which may have been
					// redirected. Type 7 only sets needsRedraw, and other types go through the
					// checks under default.
					switch (actionTable[t][3]) {


						case 0:
						case 8:
						case 11:
							switch (actionTable[t][0]) {
								case -1:
									if (GameCanvas.screenMode != 16) {
										triggerAction(223, 224, 225);
									} else {
										triggerAction(1, 5, 6);
									}
									break;

								case 4:
								// Kinds 4 and 6 send the player to text entry (row 64) or settings
								// (row 57) first, keeping t in pendingMenu so the flow can come
								// back to it.
								case 6:

									// no label yet: open the text entry first
									if (getLabel(0).length() == 0) {
										pendingMenu = t;
										t = 64;
										textBuffer = new StringBuffer();
									} else if (hasSettings() == false) {

										// come back when settings are finished
										pendingMenu = t;
										t = 57;
										clearInput();
									}

									// Tests the redirected t, so the saved state is restored only
									// when no redirect happened and the row's kind is 4.
									if (actionTable[t][0] == 4) {
										stateFlags[4] = 1;
										if (hasSaveState() == true) {
											restoreFlags();
											if (stateFlags[4] == 1 && stateFlags[5] == 0) {
												resumeGame();
											}
										}
									}
									break;

								// start the game
								case 5:
									startGame();
									return;

								case 12:
									// Seeds textBuffer with the current label 0 so that it can be
									// edited.
									textBuffer = new StringBuffer(getLabel(0));
									openSubMenu(t);
									needsRedraw = true;
									return;

								case 17:

									// Outside screen mode 9, currentScreen is kept as returnScreen
									// unless skipReturn is set, which is used up once, or the
									// screen is 21. On mode 9 nextState is set to 8 instead.
									groupScreen = 42;
									groupStage = 1;

									if (GameCanvas.screenMode != 9) {
										exitRequested = true;
										if (skipReturn) {
											skipReturn = false;
										} else if (currentScreen != 21) {
											returnScreen = currentScreen;
										}
									} else {
										nextState = 8;
									}
									setState(25);
									break;

								case 18:
									triggerAction(222, 224, 225);
									break;

								case 19:
									triggerAction(109, 224, 225);
									break;

								case 25:
									triggerAction(4, 5, 6);
									break;

								case 47:
									triggerAction(0, 5, 6);
									break;

								case 48:
								case 50:
								case 52:
								case 54:
								case 56:
									// Uses the same label and settings redirect as kinds 4 and 6.
									// With both present and the slot unlocked, kind 50 (j = 2)
									// opens row 93 if cellLocked[1] is false; a locked slot falls
									// through to openSubMenu(t).
									if (getLabel(0).length() == 0) {
										pendingMenu = t;
										t = 64;
										textBuffer = new StringBuffer();
									} else if (hasSettings() == false) {

										// come back when settings are finished
										pendingMenu = t;
										t = 57;
										clearInput();
									} else {
										int j = actionTable[t][0] - 48;
										if (cellLocked[j >> 1] == false) {
											openSubMenu(91 + j);
											needsRedraw = true;
											cursorBlinkMode = 0;
											return;
										}
									}
									break;
								case 62:
								case 64:
								case 66:
								case 68:
								case 70:
								case 72:
								case 74:
								case 76:
								case 78:
								case 80:
								case 82:
									// Kind 62 takes its slot from the command and its index from
									// cursorBlinkMode, while the other kinds derive both from the
									// row. The 208 by 208 buffer is then filled with black before
									// state 25.
									if (actionTable[t][0] == 62) {
										configSlot = (command - 51) >> 1;
										configIndex = cursorBlinkMode;
										groupScreen = 33;
									} else {
										configSlot = toCellIndex(actionTable[t][0]);
										configIndex = readBlinkIndex();
										groupScreen = 33;
									}
									groupStage = 1;
									cursorBlinking = false;
									setState(25);
									clearPending = true;
									bufferGraphics.setColor(0x00000000);
									bufferGraphics.fillRect(0, 0, 208, 208);
									break;

								case 85:
									// Sets the same render bits as the back key on command 84
									// does, then moves to nextState and resets it to -1.
									renderFlags |= 0xffffffff;
									renderFlags |= 0x300;
									renderFlags |= 0x100;
									renderFlags |= 0x200;
									renderFlags &= ~0x2000;
									renderFlags |= 2;
									setState(nextState);
									nextState = -1;
									break;

								case 86:
									triggerAction(539, 540, 541);
									break;

								case 87:
									triggerAction(538, 540, 541);
									break;

								case 88:
									triggerAction(25, 540, 541);
									break;

								default:
									// Rows 1 and 2 reset stateFlags 5, 3 and 1, and set
									// stateFlags[4] to 0 for row 1 or 2 for row 2.
									if (t == 1 || t == 2) {

										if (t != 1) {
											stateFlags[4] = 2;
										} else {
											stateFlags[4] = 0;
										}

										stateFlags[5] = 0;
										stateFlags[3] = 1;
										stateFlags[1] = 0;
									}
									break;
							}
							openSubMenu(t);
							needsRedraw = true;
							return;

						case 7:
							needsRedraw = true;
							return;

						default:
							// Among the other types, a type 2 row whose column 1 is 80 or 256
							// opens directly, and kind 6 resets stateFlags[4] and goes to row 26.
							if (actionTable[t][3] == 2 && (actionTable[t][1] == 80 || actionTable[t][1] == 256)) {
								openSubMenu(t);
								needsRedraw = true;
								return;
							} else if (actionTable[t][0] == 6) {
								stateFlags[4] = 0;
								needsRedraw = true;
								openSubMenu(26);
								return;

							} else if (actionTable[t][0] == 38) {
								// Kind 38 takes stateFlags[0] from scrollOffset in the same way
								// command 4 does.
								stateFlags[0] = scrollOffset - 1;
								openSubMenu(t);
								needsRedraw = true;
								return;

							} else if (actionTable[t][0] == 5) {
								startGame();
								return;
							} else if (actionTable[t][0] == 41) {
								openSubMenu(t);
								needsRedraw = true;
								return;
							} else if (actionTable[t][3] == 9 && textBuffer.length() > 2) {

								// Stores the typed text, as the card's text when label 0 is empty
								// and as label 0 otherwise. It then goes on to settings (keeping
								// pendingMenu), to pendingMenu, or back one level.
								if (actionTable[t][0] == 12) {
									if (getLabel(0).length() == 0) {
										setCellText(activeCard, textBuffer.toString(), textStyle);
									} else {
										setLabel(textBuffer.toString(), 0);
									}
									if (pendingMenu != -1) {
										if (hasSettings() == false) {
											pushMenu(57);
											clearInput();
										} else {
											pushMenu(pendingMenu);
											pendingMenu = -1;
											stateFlags[4] = 1;
											if (hasSaveState() == true) {
												restoreFlags();
												if (stateFlags[4] == 1 && stateFlags[5] == 0) {
													resumeGame();
												}
											}
										}
									} else {
										menuDepth--;
										pushMenu(menuStack[menuDepth]);
									}
								}

								needsRedraw = true;
								return;
							}
					}
			}
		} else if (pressedKey == 19) {
			// Back key 19: command 10 discards the settings and command 12 drops textBuffer. Both
			// clear pendingMenu, so no later confirm returns to the redirected row.
			cursorBlinking = false;
			if (GameCanvas.screenMode == 9 && (command == 6 || command == 45 || command == 4) && !SoundPlayer.isPlaying(0) && allowExit) {
				SoundPlayer.play(0, 0, 1, blinkPhase ? 100 : 0, 0);
				allowExit = false;
			}

			if (command == 10) {
				discardSettings();
				pendingMenu = -1;
			}

			if (command == 12) {
				pendingMenu = -1;
				textBuffer = null;
			}

			if (command == 84) {
				renderFlags |= 0xffffffff;
				renderFlags |= 0x300;
				renderFlags |= 0x100;
				renderFlags |= 0x200;
				renderFlags &= ~0x2000;
				renderFlags |= 2;
				setState(nextState);
				nextState = -1;
				return;
			}

			// On screen mode 16, back is ignored for command 41.
			if (command == 41 && GameCanvas.screenMode == 16) {
				return;
			}

			// go back one menu level
			if (menuDepth > 0 && actionTable[menuStack[menuDepth]][5] != -1) {
				// Pops only when the menu's column 5 is not -1, playing resource 2 or 3 for kinds
				// 2 and 24 and stopping sound for kind 3. At depth 0 after ended, the home
				// position saved before the message is restored.
				if (actionTable[menuStack[menuDepth]][0] == 2) {
					GameCanvas.playResource(currentResource, 2);
				}
				if (actionTable[menuStack[menuDepth]][0] == 24) {
					GameCanvas.playResource(currentResource, 3);
				}
				if (actionTable[menuStack[menuDepth]][0] == 3) {
					SoundPlayer.stop(-1);
				}
				menuDepth--;
				pushMenu(menuStack[menuDepth]);
				needsRedraw = true;
			} else if (ended && menuDepth == 0) {
				setMenuIndices(savedX, savedY);
				ended = false;
				needsRedraw = true;
			}

			// Every back press resets slotIndex to 0.
			slotIndex = 0;
		}
	}

	private void cycleOption(int index, int count) {

		if (pressedKey == 3 || pressedKey == 10) {
			// Adding count keeps the result non-negative: value 0 with count 3 gives (0 + 3 - 1) %
			// 3 = 2, and going right from 2 gives 0.
			stateFlags[index] = (stateFlags[index] + count - 1) % count;
			needsRedraw = true;
		} else if (pressedKey == 4 || pressedKey == 12) {
			stateFlags[index] = (stateFlags[index] + count + 1) % count;
			needsRedraw = true;
		}
	}

	private void toggleMode() {

		// Both directions flip difficulty between 9 and 6, and any value other than 9 becomes 9.
		if (pressedKey == 3 || pressedKey == 10) {
			if (difficulty == 9) {
				difficulty = 6;
			} else {
				difficulty = 9;
			}
			needsRedraw = true;
			SoundPlayer.play(0, 17, 1, blinkPhase ? 100 : 0, 0);

		} else if (pressedKey == 4 || pressedKey == 12) {
			if (difficulty == 9) {
				difficulty = 6;
			} else {
				difficulty = 9;
			}
			needsRedraw = true;
			SoundPlayer.play(0, 17, 1, blinkPhase ? 100 : 0, 0);
		}
	}
}
