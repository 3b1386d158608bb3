/*
 * Runs a nine-seat card table and a numbered option list. Static arrays hold each seat's bet,
 * stack, chip frame and two hole cards, plus a five-card board, and helper methods change them. An
 * action is applied to the chips with applyAction and announced with announceAction, which builds
 * its text from string ids and sets tableState. Chip moves, chip collection and dealing set
 * tableState and reset animTick, or finish at once when bit 0x40 of flags is set. Drawing helpers
 * render the option list, moving chips and a popup that widens over thirteen frames, and a
 * quicksort orders list entries by their text.
 */
import javax.microedition.lcdui.Graphics;

public final class Engine extends Rng {

	public static boolean musicEnabled;

	static int frameCount;

	public static final int[][] layoutTable;

	static Bitmap[] backgroundImages;
	static Bitmap[] chipImages;
	static Bitmap[] cardImages;
	static Bitmap[] avatarImages;
	static Bitmap[] fonts;
	static Bitmap[] iconImages;
	static Bitmap[] effectImages;

	public int currentScreen;
	public boolean paused;

	static int menuIndex;
	static int menuTop;
	static int menuCount;

	public boolean active;
	public int selection;
	public boolean ready;
	public int[] values;

	public byte mode = 0;
	public byte subMode = 0;
	public byte phase = 0;
	public byte lastKey = -1;
	public byte pendingKey = -1;

	public int timer;
	int animFrame;
	int animStep;

	int animDelay = 0;

	boolean animating = false;

	int offsetX;
	int offsetY;

	int scroll = 0;
	int scrollStep = -4;

	boolean dragging = false;

	boolean released = false;

	static boolean needsLayout;
	public static int flags;
	public static int animTick;
	public static int tableState;
	public static boolean handOver;
	public static int lastAction;
	public static int lastSeat;
	public static int lastAmount;

	private static int cursorIndex;
	private static int[] chosenOrder;
	private static boolean answersRevealed;
	private static int[] correctOrder;
	private static String[] optionTexts;
	private static boolean[] optionMarked;
	private static boolean showRanking;
	private static boolean multiSelect;

	public static int[] revealMasks;
	public static int[] highlightMasks;
	private static int dirtyFlags;

	public static Sprite[] markerSprites;
	public static int dealerSeat;
	public static int smallBlindSeat;
	public static int bigBlindSeat;
	public static int raiseCount;
	public static boolean roundStarted;
	public static boolean roundFinished;
	public static int currentBet;
	public static int smallBlind;
	public static int bigBlind;
	public static Tile[][] holeCards;
	public static Tile[] boardCards;
	public static int boardCount;
	public static int[] bets;
	public static int[] stacks;
	public static int[] chipFrames;
	public static String[] playerNames;
	public static int activeMask;
	public static int foldedMask;
	public static int winnerSeat;
	public static int pendingMask;
	public static int chipFrom;
	public static int chipTo;
	public static int chipFrame;
	public static int potAmount;
	public static int dealSeat;
	public static boolean dealing;
	public static int revealTimer;
	public static int revealDelay;
	public static int revealDuration;
	private static int rowHeight;
	public static boolean showdown;
	private static int popupType;
	private static String popupText;
	private static int blinkCounter;
	private static int popupWidth;
	private static int popupHeight;
	public static short[][] sortedEntries;
	public static int entryCount;
	private static int listMargin;
	public static final short[] actionTextIds;
	public static final short[] entryTextIds;
	public static int entryMask;
	public static int entryCursor;
	public static int popupStep;
	public static boolean keepSoftkeys;
	static final int[] dealerButtonPositions;
	static final int[] seatPositions;
	public static Bitmap[] panelImages;
	public static Bitmap[] spriteImages;

	/**
	 * Builds a bar from four frames of panelImages[17]. frame is the base, +4 or +8 picks the
	 * highlighted or plain body, and +12 is the right cap at x + width. The first draw is clipped
	 * to width + 2 columns so it cannot spill past the cap, and then the full 480×800 clip is
	 * restored.
	 */
	private static void drawRowBar(int frame, int x, int y, int width, boolean highlighted) {
		Rng.screenGraphics.setClip(x, y, width + 2, 800);
		panelImages[17].drawFrame(Rng.screenGraphics, frame, x + 1, y, 0);
		Rng.screenGraphics.setClip(0, 0, 480, 800);
		if (highlighted) {
			panelImages[17].drawFrame(Rng.screenGraphics, frame + 4, x, y, 0);
		} else {
			panelImages[17].drawFrame(Rng.screenGraphics, frame + 8, x, y, 0);
		}
		panelImages[17].drawFrame(Rng.screenGraphics, frame + 12, x + width + 0, y, 0);
	}

	/**
	 * Draws each option as a row bar. Palette 5 marks the cursor row until answers are revealed.
	 * The bar frame l defaults to 5 and becomes 2 on the cursor. Once revealed, it becomes 4 for a
	 * right result and 3 for a wrong or missed one while revealTimer is below revealDelay.
	 */
	private static void drawOrderList(Graphics g) {
		int k = 0;
		rowHeight = fonts[0].getLineHeight() - 4;
		// Start y leaves room for four rows above 710. For example, a rowHeight of 20 gives 710 -
		// 32*4 = 582, and each row then moves down rowHeight + 12.
		int j = 710 - (12 + rowHeight) * 4;
		if (optionTexts.length == 2) {
			// With only two options, the list starts 14 pixels lower.
			j += 14;
		}
		// Reveal timing is fixed at 300 before updateRevealTimer runs. Result frames show only
		// while revealTimer stays below revealDelay.
		revealDelay = 300;
		revealDuration = 300;
		updateRevealTimer();

		for (int i = 0; i < optionTexts.length; i++) {
			if (i == cursorIndex && !answersRevealed) {
				fonts[0].setPalette(5);
			} else {
				fonts[0].setPalette(0);
			}

			int l = 5;

			// k requests the chip icon at the row's right and is cleared as soon as that icon is
			// drawn.
			if (multiSelect && optionMarked[i]) {
				k = 1;
			}

			if (!answersRevealed) {
				if (i == cursorIndex) {
					l = 2;
				}

			} else if (multiSelect) {
				int i1;

				// Linear search: i1 ends at correctOrder.length when option i is not among the
				// correct ones.
				for (i1 = 0; i1 < correctOrder.length && correctOrder[i1] != i; i1++);

				if (i1 != correctOrder.length) {
					k = 1;

					// In multi-select, frame 4 means correct and marked, and frame 3 means correct
					// but unmarked. A marked wrong option also gets 3.
					if (revealTimer < revealDelay) {
						if (optionMarked[i]) {
							l = 4;
						} else {
							l = 3;
						}
					}
				} else {
					k = 0;

					if (optionMarked[i] && revealTimer < revealDelay) {
						l = 3;
					}
				}
			} else if (i == chosenOrder[0]) {
				// In single-select only chosenOrder[0] counts. A right pick gets frame 4 during
				// the reveal period, and a wrong pick gets frame 3 with no timer check.
				if (chosenOrder[0] == correctOrder[0]) {
					if (revealTimer < revealDelay) {
						if (revealTimer < revealDelay) {
							l = 4;
						}
					}
				} else {
					l = 3;
				}

			} else if (i == correctOrder[0] && chosenOrder[0] != correctOrder[0]) {
				// When the correct option was not picked, it is also shown with frame 4 during the
				// reveal period.
				if (revealTimer < revealDelay) {
					l = 4;
				}
			}

			int y = 0;

			// In ranking mode chosenOrder lists picks in order and ends at -1. The pick at
			// position j1 is right when correctOrder[j1] equals i. y records a mismatch so the
			// correct rank drawn later uses palette 4.
			if (showRanking) {
				for (int j1 = 0; j1 < chosenOrder.length && chosenOrder[j1] != -1; j1++) {
					if (chosenOrder[j1] == i) {
						if (answersRevealed) {
							if (i != correctOrder[j1]) {
								y = 1;
							}

							if (revealTimer < revealDelay) {
								if (i != correctOrder[j1]) {
									l = 3;
								} else {
									l = 4;
								}
							} else {
								l = 5;
							}
						}

						break;
					}
				}

			}

			// The bar's top is drawn 3 pixels above the text position j, from x 15 with width 445.
			drawRowBar(l, 15, j - 6 + 3, 445, true);

			if (showRanking) {
				for (int k1 = 0; k1 < chosenOrder.length && chosenOrder[k1] != -1; k1++) {
					if (chosenOrder[k1] == i) {
						// Shows the 1-based rank the player gave this option at x 432.
						fonts[0].drawString(g, (new StringBuffer()).append(k1 + 1).append(".").toString(), 432, j, 17);
						break;
					}
				}

			}

			if (k != 0) {
				k = 0;
				chipImages[0].drawFrame(g, 6, 432, j - 6 + rowHeight, 0);
			}

			fonts[0].drawString(g, optionTexts[i], 252, j, 17);
			fonts[0].drawString(g, (new StringBuffer()).append("").append(i + 1).append(".").toString(), 23, j, 17);

			// After reveal, the correct 1-based rank is drawn at x 456. It uses palette 4 when the
			// player's rank differed and palette 0 otherwise.
			if (answersRevealed && showRanking) {
				int l1;

				for (l1 = 0; l1 < correctOrder.length && correctOrder[l1] != i; l1++);

				if (l1 != correctOrder.length) {
					if (y != 0) {
						fonts[0].setPalette(4);
					} else {
						fonts[0].setPalette(0);
					}
					fonts[0].drawString(g, (new StringBuffer()).append(l1 + 1).append(".").toString(), 456, j, 17);
				}
			}

			j += rowHeight + 12;
		}

	}

	// Resolves the %E, %H and %Y markers of a text; %H and %Y keep or drop their part depending on the seat.
	private static String getActionText(int i, int j) {
		// Each pass re-finds the first remaining '%', so every handled marker must remove its own
		// '%' from s1.
		String s1 = getString(i);
		int j1;
		for (int k = s1.indexOf("%"); k != -1; k = s1.indexOf("%")) {
			j1 = charCodeAt(s1, k + 1);
		switch (j1) {
		default:
			break;

		// For seat 0, %H drops everything from the marker up to the next '%' and keeps that '%'
		// for a later pass. Other seats lose only the two marker characters. For example,
		// "a%Hxx%Yyy" for seat 0 becomes "a%Yyy" and then "ayy".
		case 72: // 'H'
			if (j == 0) {
				int l1 = s1.indexOf("%", k + 1);
				s1 = (new StringBuffer()).append(s1.substring(0, k)).append(s1.substring(l1)).toString();
			} else {
				s1 = (new StringBuffer()).append(s1.substring(0, k)).append(s1.substring(k + 2)).toString();
			}
			break;

		// %Y mirrors %H: seat 0 keeps the text, and other seats drop it up to the next '%'.
		case 89: // 'Y'
			if (j == 0) {
				s1 = (new StringBuffer()).append(s1.substring(0, k)).append(s1.substring(k + 2)).toString();
			} else {
				int i1 = s1.indexOf("%", k + 1);
				s1 = (new StringBuffer()).append(s1.substring(0, k)).append(s1.substring(i1)).toString();
			}
			break;

		// %E is simply deleted; the two branches differ only in whether any text follows it.
		case 69: // 'E'
			if (s1.length() > k + 2) {
				s1 = (new StringBuffer()).append(s1.substring(0, k)).append(s1.substring(k + 2)).toString();
			} else {
				s1 = s1.substring(0, k);
			}
			break;
		}
		}

		return s1;
	}

	/**
	 * Shows the announcement for seat i doing action j with amount k. It then stores the action in
	 * lastAction, lastSeat and lastAmount and sets tableState to 9, overriding the 5 or 0 that
	 * showMessage leaves. Actions 9 and 6 use their own texts, and 6 also appends string k and
	 * reveals the hand. Actions 7 and 8 share text 194 and add the blind amount.
	 */
	private static void announceAction(int i, int j, int k) {
		pendingMask = 0;
		setActiveSeat(i);

		String s2 = (new StringBuffer()).append(getString(155 + i)).append(" ").toString();

		String s1;
	if (j == 9) {
			s1 = (new StringBuffer()).append(s2).append(getActionText(202, i)).toString();
		}
	else if (j == 6) {
			s1 = (new StringBuffer()).append(s2).append(getActionText(203, i)).append(" ").append(getString(k)).toString();
			revealHand(i);
		}
	else {
			String text;

			if (j != 7 && j != 8) {
				text = getActionText(actionTextIds[j], i);
			} else {
				text = getActionText(194, i);
			}

			if (j == 0) {
				// Action 0 amounts are relative to the previous bet. A previous bet of 20 and k of
				// 40 shows 60, the same total applyAction stores in bets.
				s1 = (new StringBuffer()).append(s2).append(text).append(" ").append(getString(204)).append(" ").append(formatMoney(getPreviousBet(i) + k)).toString();
			} else if (j == 1) {
				s1 = (new StringBuffer()).append(s2).append(text).append(" ").append(formatMoney(k)).toString();
			} else if (j == 7) {
				s1 = (new StringBuffer()).append(s2).append(text).append(" ").append(formatMoney(smallBlind)).append(" (").append(getString(109)).append(")").toString();
			} else if (j == 8) {
				s1 = (new StringBuffer()).append(s2).append(text).append(" ").append(formatMoney(bigBlind)).append(" (").append(getString(108)).append(")").toString();
			} else {
				s1 = (new StringBuffer()).append(s2).append(text).toString();
			}
		}

		showMessage(s1, fonts[0]);
		lastAction = j;
		lastSeat = i;
		lastAmount = k;
		tableState = 9;
	}

	/**
	 * Reads bits 7 and 6 of the seat's masks for its hole cards and bits 5 down to 1 for the
	 * board, so bit 0 is unused. All cards are dimmed first, so only cards with a reveal bit end
	 * up undimmed. Every board card and both of the seat's hole cards must exist here.
	 */
	private static void revealHand(int i) {
		resetCardStates(true);
		int bit = 7;
		for (int j = 0; j < 2; j++) {
			if ((revealMasks[i] >> bit & 1) == 1) {
				holeCards[i][j].setFaceUp(true);
				holeCards[i][j].setDimmed(false);
			}

			if ((highlightMasks[i] >> bit & 1) == 1) {
				holeCards[i][j].setHighlighted(true);
			}
			bit--;
		}

		for (int k = 0; k < 5; k++) {
			if ((revealMasks[i] >> bit & 1) == 1) {
				boardCards[k].setFaceUp(true);
				boardCards[k].setDimmed(false);
			}

			if ((highlightMasks[i] >> bit & 1) == 1) {
				boardCards[k].setHighlighted(true);
			}
			bit--;
		}

		dirtyFlags |= 0x400;
	}

	/**
	 * Clears highlights and sets dimming to flag on every existing card. Null slots are skipped,
	 * so this also works before any cards are dealt.
	 */
	private static void resetCardStates(boolean flag) {
		for (int i = 0; i < 5; i++) {
			if (boardCards[i] != null) {
				boardCards[i].setHighlighted(false);
				boardCards[i].setDimmed(flag);
			}
		}

		dirtyFlags |= 0x400;
		for (int j = 0; j < 9; j++) {
			for (int k = 0; k < 2; k++) {
				if (holeCards[j][k] != null) {
					holeCards[j][k].setHighlighted(false);
					holeCards[j][k].setDimmed(flag);
				}
			}
		}
	}

	/**
	 * bets[i] is the seat's total in front of it this round, so the stack pays only the
	 * difference. Action 4 folds and hides both hole cards, 5 moves the whole stack into bets, 3
	 * stores -1, and 6 clears dimming. chipFrames[i] is always recomputed from the new bet.
	 */
	private static void applyAction(int i, int j, int k) {
		pendingMask &= ~(1 << i);
		if (j == 4) {
			foldedMask |= 1 << i;
			holeCards[i][0].setVisible(false);
			holeCards[i][1].setVisible(false);
			holeCards[i][0].setFaceUp(false);
			holeCards[i][1].setFaceUp(false);
		} else if (j == 0) {
			// Example for action 0: a previous bet of 20, k of 40 and an own bet of 10 give a
			// total of 60, and the stack pays 50.
			int l = getPreviousBet(i) + k;
			stacks[i] -= l - bets[i];
			bets[i] = l;
		} else if (j == 1) {
			bets[i] = k;
			stacks[i] -= k;
		} else if (j == 2) {
			// Action 2 matches the nearest earlier non-zero bet. With an earlier bet of 40 and an
			// own bet of 10, the stack pays 30.
			int i1 = getPreviousBet(i);
			stacks[i] -= i1 - bets[i];
			bets[i] = i1;
		} else if (j == 5) {
			bets[i] = stacks[i];
			stacks[i] = 0;
		} else if (j == 7) {
			// A blind of 0 means no preset amount, so k is charged instead.
			bets[i] = smallBlind == 0 ? k : smallBlind;
			stacks[i] -= smallBlind == 0 ? k : smallBlind;
		} else if (j == 8) {
			bets[i] = bigBlind == 0 ? k : bigBlind;
			stacks[i] -= bigBlind == 0 ? k : bigBlind;
		} else if (j == 3) {
			bets[i] = -1;
		} else if (j == 6) {
			resetCardStates(false);
		}
		chipFrames[i] = getChipFrame(bets[i]);
	}

	// Returns the nearest non-zero bet of the seats before the given one.
	private static int getPreviousBet(int i) {
		int j = i;
		// Walks backwards at most nine steps, wrapping from 0 to 8, so the last step checks seat i
		// itself. A -1 left by action 3 counts as non-zero and is returned.
		for (int k = 0; k < 9; k++) {
			j--;
			if (j == -1) {
				j = 8;
			}

			if (bets[j] != 0) {
				return bets[j];
			}
		}

		return 0;
	}

	/**
	 * When bit 0x40 of flags is set, no message opens and tableState becomes 0. Otherwise the text
	 * opens and tableState becomes 5; showMessageAt follows the same rule.
	 */
	private static void showMessageById(int i, Bitmap font) {

		if ((flags & 0x40) != 0) {
			tableState = 0;
			return;
		}

		openMessage(getString(i), font);
		tableState = 5;
	}

	private static void showMessage(String s1, Bitmap font) {
		showMessageAt(s1, 0, 13, font);
	}

	private static void showMessageAt(String s1, int x, int y, Bitmap font) {

		if ((flags & 0x40) != 0) {
			tableState = 0;
			return;
		}

		openMessageAt(s1, x, y, font);
		tableState = 5;
	}

	/**
	 * markerSprites must exist before setDealer, which positions markerSprites[0]. activeMask is
	 * still 0 at that point, so the small blind seat becomes 0 and the big blind seat -1.
	 * popupType 3 is the closed popup state.
	 */
	private static void initTable() {
		tableState = 0;

		markerSprites = new Sprite[2];
		markerSprites[0] = new Sprite();
		markerSprites[0].setBitmap(spriteImages[3]);
		markerSprites[0].setAnimation(0, -1);
		markerSprites[1] = new Sprite();
		markerSprites[1].setBitmap(spriteImages[5]);
		markerSprites[1].setAnimation(-1, 1);

		setDealer(0);
		boardCount = 0;
		bets = new int[9];
		stacks = new int[9];
		playerNames = new String[9];
		handOver = false;
		activeMask = 0;
		foldedMask = 0;
		pendingMask = 0;
		potAmount = 0;
		raiseCount = 0;
		smallBlind = 0;
		bigBlind = 0;
		currentBet = 0;
		winnerSeat = -1;
		holeCards = new Tile[9][2];
		boardCards = new Tile[5];
		chipFrames = new int[9];
		showdown = false;

		popupType = 3;
		// -5 equals ~4, so this clears only bit 0x4 of flags.
		flags = flags & -5;
	}

	/**
	 * Drops the sprites, cards and chip frames. bets, stacks and playerNames stay allocated.
	 */
	private static void releaseTable() {
		markerSprites = null;
		holeCards = (Tile[][]) null;
		boardCards = null;
		chipFrames = null;
	}

	/**
	 * Starts a new hand with empty card arrays and zeroed bets, stacks and chip frames. activeMask
	 * and the dealer and blind seats are kept.
	 */
	private static void clearTable() {
		foldedMask = 0;
		holeCards = new Tile[9][2];
		boardCards = new Tile[5];
		boardCount = 0;
		roundStarted = false;
		roundFinished = false;
		raiseCount = 0;
		currentBet = 0;
		for (int i = 0; i < 9; i++) {
			bets[i] = 0;
			stacks[i] = 0;
			chipFrames[i] = 0;
		}

		dirtyFlags |= 0x400;
	}

	/**
	 * Stores a new face-down tile in board slot i, re-creating the array when releaseTable has
	 * cleared it.
	 */
	private static void setBoardCard(int i, int j, int k) {
		if (boardCards == null) {
			boardCards = new Tile[5];
		}

		boardCards[i] = new Tile((byte) j, (byte) k);
		boardCards[i].setFaceUp(false);
	}

	/**
	 * Both hole cards start face down and hidden until startDeal or revealHand changes them.
	 */
	private static void setHoleCards(int i, int j, int k, int l, int i1) {
		if (holeCards == null) {
			holeCards = new Tile[9][2];
		}

		holeCards[i][0] = new Tile((byte) j, (byte) k);
		holeCards[i][0].setFaceUp(false);
		holeCards[i][0].setVisible(false);
		holeCards[i][1] = new Tile((byte) l, (byte) i1);
		holeCards[i][1].setFaceUp(false);
		holeCards[i][1].setVisible(false);
	}

	/**
	 * With more than two active players, the small blind is the next active seat after the dealer;
	 * with two or fewer, the dealer posts it. For example, with seats 0, 3 and 5 active and dealer
	 * 0, the blinds are 3 and 5. A dealer of -1 leaves the button sprite in place.
	 */
	private static void setDealer(int i) {
		dealerSeat = i;
		smallBlindSeat = dealerSeat;
		if (countActivePlayers() > 2) {
			smallBlindSeat = nextActiveSeat(dealerSeat);
		}

		bigBlindSeat = nextActiveSeat(smallBlindSeat);
		if (dealerSeat >= 0) {
			markerSprites[0].setPosition(dealerButtonPositions[dealerSeat * 2 + 0], dealerButtonPositions[dealerSeat * 2 + 1]);
		}

	}

	/**
	 * Checks the eight other seats in rising order, wrapping with % 9, so seat i is never
	 * returned. The result is -1 when none is active. For example, i of 7 with only seat 2 active
	 * visits 8, 0, 1 and then returns 2.
	 */
	private static int nextActiveSeat(int i) {
		int j = 0;
		for (int k = 1; k < 9; k++) {
			int l = (i + k) % 9;
			if ((activeMask & 1 << l) != 0) {
				return l;
			}
		}

		return -1;
	}

	private static int countActivePlayers() {
		int i = 0;
		for (int j = 0; j < 9; j++) {
			if ((activeMask & 1 << j) != 0) {
				i++;
			}
		}

		return i;
	}

	/**
	 * Records a chip move from seat i to seat j drawn with frame k. Any index of 9 or more means
	 * the table centre at (240, 168).
	 */
	private static void startChipMove(int i, int j, int k) {
		if ((flags & 0x40) != 0) {
			tableState = 0;
			return;
		}

		chipFrom = i;
		chipTo = j;
		chipFrame = k;
		tableState = 3;
		animTick = 0;
	}

	/**
	 * Interpolates by i/j in integer math, so j must be non-zero. For example, x 40 to 240 at step
	 * 3 of 4 gives 40 + 200*3/4 = 190. In state 6 each seat's own chipFrames value replaces
	 * chipFrame.
	 */
	private static void drawChipMove(Graphics g, int i, int j) {

		int k = chipFrame;
		int l;
		int i1;

		if (chipFrom < 9) {
			l = seatPositions[chipFrom * 2 + 0];
			i1 = seatPositions[chipFrom * 2 + 1];
		} else {
			l = 240;
			i1 = 168;
		}

		int j1;
		int k1;
		if (chipTo < 9) {
			j1 = seatPositions[chipTo * 2 + 0];
			k1 = seatPositions[chipTo * 2 + 1];
		} else {
			j1 = 240;
			k1 = 168;
		}

		if (tableState == 6) {
			k = chipFrames[chipFrom];
		}

		chipImages[0].drawFrame(g, 0 + k, l + (j1 - l) * i / j, i1 + (k1 - i1) * i / j, 0);
	}

	/**
	 * With bit 0x40 set, this calls drawCollectChips with step 1 of 1, which zeroes every bet and
	 * chip frame at once. Otherwise tableState 6 starts the collection.
	 */
	private static void startCollectChips() {
		if ((flags & 0x40) != 0) {
			chipTo = 9;
			drawCollectChips(Rng.screenGraphics, 1, 1);
			return;
		}

		chipTo = 9;
		tableState = 6;
		animTick = 0;
	}

	/**
	 * Draws every seat's chips at progress i/j. When i equals j the move is complete and the
	 * seat's bet and chip frame are cleared; outside state 6 all chips use frame 1.
	 */
	private static void drawCollectChips(Graphics g, int i, int j) {
		chipFrame = 1;
		for (int k = 0; k < 9; k++) {
			chipFrom = k;
			drawChipMove(g, i, j);
			if (i == j) {
				chipFrames[k] = 0;
				bets[k] = 0;
			}
		}

	}

	/**
	 * With bit 0x40 set, dealing finishes at once. Starting at the small blind, each active seat
	 * gets visible face-down cards, built from 13 and 4 when missing, until countActivePlayers
	 * seats are done. Otherwise tableState 7 starts the animated deal from the small blind.
	 */
	private static void startDeal() {
		if ((flags & 0x40) != 0) {
			dealSeat = smallBlindSeat;
			int l = 0;
			int i2 = 0;
			do {
				if (holeCards[dealSeat][0] == null || holeCards[dealSeat][1] == null) {
					holeCards[dealSeat][0] = new Tile((byte) 13, (byte) 4);
					holeCards[dealSeat][1] = new Tile((byte) 13, (byte) 4);
				}
				holeCards[dealSeat][0].setFaceUp(false);
				holeCards[dealSeat][0].setVisible(true);
				holeCards[dealSeat][1].setFaceUp(false);
				holeCards[dealSeat][1].setVisible(true);
				dealSeat = nextActiveSeat(dealSeat);
				i2++;
				if (i2 == countActivePlayers()) {
					l = 1;
				}
			} while (l == 0);
			dealing = false;

			return;
		}

		tableState = 7;
		animTick = 0;
		dealSeat = smallBlindSeat;
	}

	/**
	 * Maps a score to a grade where higher scores give lower numbers: bands of ten down to 60,
	 * then bands of five, and 12 below 25. For example, 57 gives 5 and 80 gives 2.
	 */
	private static int getScoreGrade(int i) {
		if (i >= 95) {
			return 0;
		}

		if (i >= 90) {
			return 0;
		}

		if (i >= 80) {
			return 2;
		}

		if (i >= 70) {
			return 3;
		}

		if (i >= 60) {
			return 4;
		}

		if (i >= 55) {
			return 5;
		}

		if (i >= 50) {
			return 6;
		}
		if (i >= 45) {
			return 7;
		}

		if (i >= 40) {
			return 8;
		}

		if (i >= 35) {
			return 9;
		}

		if (i >= 30) {
			return 10;
		}

		if (i >= 25) {
			return 11;
		} else {
			return 12;
		}
	}

	/**
	 * Chooses the chip image by bet size: 80 and up gives 3, 40–79 gives 2, 20–39 gives 1, 1–19
	 * gives 4, and 0 or less, including action 3's -1, gives 0.
	 */
	private static int getChipFrame(int i) {
		if (i >= 80) {
			return 3;
		}

		if (i >= 40) {
			return 2;
		}

		if (i >= 20) {
			return 1;
		}

		return i <= 0 ? 0 : 4;
	}

	/**
	 * Opens popup type i with text j wrapped at 162, where flag picks getString over
	 * getFormattedString. Type 0 is refused while input is locked. The box is the measured text
	 * plus 8, and every type except 2 gets one extra line of height. popupStep 0 restarts the
	 * widening.
	 */
	private static void openPopup(int i, int j, boolean flag) {
		if (i == 0 && isInputLocked()) {
			return;
		}

		popupStep = 0;

		if (!flag) {
			popupText = fonts[0].wrapText(getFormattedString(j), 162);
		} else {
			popupText = fonts[0].wrapText(getString(j), 162);
		}

		fonts[0].measure(popupText);

		popupHeight = Bitmap.getMeasuredHeight() + 8;
		if (i != 2) {
			popupHeight += fonts[0].getLineHeight() + fonts[0].getLineSpacing();
		}

		popupWidth = Bitmap.getMeasuredWidth() + 8;
		popupType = i;
	}

	// Draws the popup, widening it step by step until it is fully open.
	private static void drawPopup(Graphics g) {
		if (isPopupOpen() && popupText != null) {
			// The visible width grows linearly: popupWidth 130 at step 5 gives 130*5/13 = 50
			// pixels, centred on x 240 by the clip.
			int i = (popupWidth * popupStep) / 13;
			if (popupStep == 13) {

				g.setClip(0, 0, 480, 800);
				setFillColor(-939524096);
				fillTranslucentRect(240 - (popupWidth >> 1), 90 - (popupHeight >> 1), popupWidth, popupHeight);
				g.setColor(0xffffff);
				Rng.drawRect(240 - (popupWidth >> 1), 90 - (popupHeight >> 1), popupWidth, popupHeight);
				fonts[0].drawString(g, popupText, 240, 90 - (popupHeight >> 1) + 4, 17);
				// Once fully open, types 0 and 1 blink string 24 under the box. When blinkCounter
				// % 26 is above 13, the string shows with right icon 9. Otherwise the icon is
				// cleared unless keepSoftkeys is set.
				if (popupType != 0 && popupType != 1 || blinkCounter % 26 <= 13) {
					if (!keepSoftkeys) {
						setRightIcon(-1);
						dirtyFlags |= 0x41;
					}
				} else {
					fonts[0].drawString(g, getString(24), 240, 90 + (popupHeight >> 1), 33);
					setRightIcon(9);
				}
			} else {
				g.setClip(240 - (i >> 1), 0, i, 800);

				setFillColor(-939524096);
				fillTranslucentRect(240 - (popupWidth >> 1), 90 - (popupHeight >> 1), popupWidth, popupHeight);
				g.setColor(0xffffff);
				Rng.drawRect(240 - (popupWidth >> 1), 90 - (popupHeight >> 1), popupWidth, popupHeight);
				fonts[0].drawString(g, popupText, 240, 90 - (popupHeight >> 1) + 4, 17);
				if ((popupType == 0 || popupType == 1) && (blinkCounter % 26) > 13) {
					fonts[0].drawString(g, getString(24), 240, 90 + (popupHeight >> 1), 33);
				}

				g.setClip(0, 0, 480, 800);
				popupStep++;
			}

			blinkCounter++;
		}
	}

	/**
	 * Keys 5 and 11 close only types 0 and 1, and only after the popup has fully opened.
	 */
	private void handlePopupKey(int i) {
		  if ((popupType == 0 || popupType == 1) && (i == 5||i==11) && popupStep >= 13) closePopup();
	}

	/**
	 * Closing type 0 queues event (4, 9). popupType 3 is the closed state that isPopupOpen tests.
	 */
	private void closePopup() {
		if (popupType == 0) {
			queueEvent(4, 9);
		}
		popupType = 3;
		popupText = null;
	}

	private static boolean isPopupOpen() {

		if (popupType != 3) {
			return true;
		}
		return false;
	}

	/**
	 * Builds (text id, original index) pairs once and sorts them by text. The result stays cached
	 * while sortedEntries is non-null.
	 */
	private static void sortEntries() {
		if (sortedEntries == null) {
			sortedEntries = new short[entryTextIds.length][2];
			for (int i = 0; i < entryTextIds.length; i++) {
				sortedEntries[i][0] = entryTextIds[i];
				sortedEntries[i][1] = (short) i;
			}

			sort(sortedEntries);
		}
	}

	/**
	 * Hands initList the sorted ids with entryMask bits cleared, then centres the list. The widest
	 * entry text sets a margin of half the free width, at least 18. On a 480 screen, a width of
	 * 300 gives 90, and 460 leaves 20, so the margin is 18.
	 */
	private static void layoutEntries() {
		int i[] = new int[entryTextIds.length];
		for (int j = 0; j < i.length; j++) {
			i[j] = sortedEntries[j][0];
			i[j] &= ~entryMask;
		}

		initList(10, i, 3, false);
		int k = 0;
		for (int l = 0; l < entryTextIds.length; l++) {
			String s1 = getString(entryTextIds[l]);
			fonts[2].measure(s1);
			if (Bitmap.measuredWidth > k) {
				k = Bitmap.measuredWidth;
			}
		}

		int i1;
		if ((i1 = Rng.getScreenWidth() - k) < 36) {
			listMargin = 18;
		} else {
			listMargin = i1 >> 1;
		}
		entryCursor = 0;
		// This relies on at least one entry being enabled whenever entryCount is positive.
		if (entryCount > 0) {
			while (!isEntryEnabled(entryCursor)) {
				entryCursor++;
			}
		}
	}

	/**
	 * Ordering follows toSortKey of each string rather than the raw text.
	 */
	private static boolean textLessOrEqual(int i, int j) {
		String s1 = getString(i);
		String s2 = getString(j);
		if (toSortKey(s1).compareTo(toSortKey(s2)) <= 0) {
			return true;
		} else {
			return false;
		}
	}

	private static void sort(short aword0[][]) {
		quickSort(aword0, 0, aword0.length - 1);
	}

	/**
	 * Ranges of zero or one row return at once, including an empty array, where j is -1.
	 */
	private static void quickSort(short aword0[][], int i, int j) {
		if (j <= i) {
			return;
		} else {
			int k = partition(aword0, i, j);
			quickSort(aword0, i, k - 1);
			quickSort(aword0, k + 1, j);
			return;
		}
	}

	// Partitions the rows around the text of the last row and returns its final index.
	private static int partition(short aword0[][], int i, int j) {
		// l scans up for a row whose text sorts after the pivot, and k scans down for one sorting
		// before it. Such pairs are swapped until the scans cross, and then the pivot row moves to
		// l.
		int l = i - 1;
		int k = j;
		while (k > l) {
			do {
				l++;
			} while (textLessOrEqual(aword0[l][0], aword0[j][0]) && l < j);
			short pivot;
			do {
				pivot = aword0[j][0];
				k--;
			} while (textLessOrEqual(pivot, aword0[k][0]) && k > i && k != i);

			if (l >= k) {
				break;
			}
			swap(aword0, l, k);
		}

		swap(aword0, l, j);
		return l;
	}

	/**
	 * Swaps row references, so each text id keeps its original index.
	 */
	private static void swap(short aword0[][], int i, int j) {
		short aword1[] = aword0[i];
		aword0[i] = aword0[j];
		aword0[j] = aword1;
	}
}
