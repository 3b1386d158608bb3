/**
 * Runs the human player's betting turn and the between-hands result banner for a card table kept
 * in the shared gameState. updateInput is called each tick and returns true while the turn is
 * still open. Before reading keys it runs any step queued in eventId once the bankrollBase delay
 * has run out. It then moves through stepState 0 (choose an action), 1 (set a raise amount with
 * repeating keys) and 2 to 4 (yes/no prompts toggled through confirming). drawBetPanel paints the
 * same stepState from player.amount, raiseTotal and the blink counters, mostly only while
 * needsRedraw is set. A second loop of setPhase, then updateTimers and updateScroll each frame,
 * slides a banner in through pageCount, walks the seats using cameraY as a resume index, shows
 * each seat's result through the cameraOffset steps and slides out.
 */
public final class Engine extends Rng {

	public static boolean musicEnabled;
	static int currentLevel2;
	static int frameCounter2;
	static Bitmap[] menuSprites;
	static Bitmap[] hudSprites;
	static Bitmap[] fonts;
	Painter painter;
	public String[] labels3;
	public static boolean soundOn;
	public static boolean paused;
	public byte variant;
	public boolean confirming;
	public int[] counters;
	public int[] values;
	public int baseValue;
	public boolean enabled;
	public int currentMode;
	public int nextMode;
	public byte phase;
	public byte subPhase;
	/**
	 * Current step of the turn, read by both updateInput and drawBetPanel: 0 chooses an action, 1
	 * sets a raise amount, 2 to 4 are prompts.
	 */
	public byte stepState;
	/**
	 * Step that prompt 2 goes back to when it is cancelled or declined.
	 */
	public byte returnState;
	public int raiseTotal;
	public static Table gameState;
	public Seat player;
	public boolean dirty;
	public int selection;
	public byte tabIndex;
	public boolean softKeyDown;
	public String message;
	public boolean visible;
	public boolean needsRedraw;
	public boolean clearBackground;
	public boolean autoPlay;
	public boolean exitRequested;
	public int frameTimer;
	/**
	 * Slide offset of the banner: -80 is fully out and 0 fully in, changed by 10 per frame.
	 */
	public int pageCount;
	/**
	 * Set when a slide or a seat's result sequence finishes, which lets updateTimers move on.
	 */
	public boolean canBuy;
	public int[] buttonStates;
	/**
	 * Delay timer; updateState3 subtracts Rng.elapsed and runs the queued eventId step once it
	 * drops below zero.
	 */
	public int bankrollBase;
	public int bankrollDelta;
	/**
	 * Queued step number, or -1 when none is queued; it is copied into stepState when the delay
	 * ends.
	 */
	public int eventId;
	public int globalTick;
	public boolean helpShown;
	public static String hintText;
	public static boolean demoMode2;
	public static boolean showBanner;
	public static int bestScore2;
	public static int lives;
	public static int highScoreTimer2;
	public static boolean bossActive;
	/**
	 * Counts ticks while a bet key is held in step 1; -1 blocks any change to the amount until the
	 * bet keys are released and it returns to 0.
	 */
	static int cooldownTimer;
	int charIndex;
	int focusY;
	static int lastInput;
	int baseY;
	/**
	 * Seat index where advanceToNextItem resumes its scan; 0 means the scan has not started.
	 */
	int cameraY;
	/**
	 * Step of the per-seat result sequence: updateScroll advances it from 0, 2, 3 and 5, and
	 * updateTimers advances it from 1 and 4 after a wait.
	 */
	int cameraOffset;
	int cursorH;
	public static int blinkCount;
	public static boolean autoScroll;
	public static int infoIndex;
	public static boolean cancelPressed;
	public static boolean boardDirty;
	public static boolean debugMode2;
	public static boolean bossFightActive;
	boolean gridActive = false;
	private static long lastInputTime;
	static boolean timedOut;
	/**
	 * Pending request handled by step 0 of updateInput; values 1 to 4 take different paths, and it
	 * is reset to 0 once handled.
	 */
	byte inputMode = 0;

	// Runs the queued step once its delay timer has run out.
	private boolean updateState3() {
		boolean result = true;
		// While the delay stays non-negative, the method only asks for a redraw and returns true.
		bankrollBase -= Rng.elapsed;
		if (bankrollBase < 0) {
			stepState = (byte) eventId;
			byte action;
			switch (stepState) {
			case 0:
				// bankrollDelta 1 ends the turn without touching mode; otherwise the second
				// offered action becomes the mode and ends the turn, unless that action is 5.
				if (bankrollDelta == 1) {
					result = false;
					break;
				}
				if ((action = player.getAction(1)) != 5) {
					player.mode = action;
					// Action 2 carries the amount still owed to match currentBet, capped at the
					// chips left. Example: currentBet 100, spent 40 and chips 30 give 30.
					if (action == 2) {
						int toCall = gameState.currentBet - player.spent;
						int chips = player.getChips();
						int amount;
						if (toCall > chips) {
							amount = chips;
						} else {
							amount = toCall;
						}

						player.amount = amount;
					}

					result = false;
				}

				needsRedraw = true;
				break;
			case 1:
				// bankrollDelta 4 ends the turn; 1 opens a minimum raise of the amount owed plus
				// minRaise; any other value uses presetBet. Both amounts are capped at the chips.
				if (bankrollDelta == 4) {
					result = false;
				} else if (bankrollDelta == 1) {
					int target = gameState.currentBet - player.spent + gameState.minRaise;
					if (player.getChips() <= target) {
						player.amount = player.getChips();
					} else {
						player.amount = target;
					}

					// A single left icon is used only when the frame counter or the level is 11
					// and Table.singleIcon is set.
					if (frameCounter2 != 11 && currentLevel2 != 11 || !Table.singleIcon) {
						setPanelIcons(4, 5);
					} else {
						setLeftIcon(4);
					}
				} else {
					if (player.getChips() - gameState.presetBet >= 0) {
						player.amount = gameState.presetBet;
					} else {
						player.amount = player.getChips();
					}
				}

				needsRedraw = true;
				break;
			// Steps 2 to 4 reopen their prompt with confirming cleared and a full background
			// repaint.
			case 2:
				confirming = false;
				needsRedraw = true;
				clearBackground = true;
				bossFightActive = true;
				break;
			case 3:
				confirming = false;
				needsRedraw = true;
				clearBackground = true;
				bossFightActive = true;
				break;
			case 4:
				confirming = false;
				needsRedraw = true;
				clearBackground = true;
				bossFightActive = true;
				break;
			// Same as step 0 without the bankrollDelta check, followed by a return to step 0.
			case 6:
				if ((action = player.getAction(1)) != 5) {
					player.mode = action;
					if (action == 2) {
						int toCall = gameState.currentBet - player.spent;
						int chips = player.getChips();
						int amount;
						if (toCall > chips) {
							amount = chips;
						} else {
							amount = toCall;
						}

						player.amount = amount;
					}

					result = false;
				}

				needsRedraw = true;
				stepState = 0;
				break;
			// Step 8 applies the second action even when it is 5, and always ends the turn.
			case 8:
				action = player.getAction(1);
				player.mode = action;
				if (action == 2) {
					int toCall = gameState.currentBet - player.spent;
					int chips = player.getChips();
					int amount;
					if (toCall > chips) {
						amount = chips;
					} else {
						amount = toCall;
					}

					player.amount = amount;
				}

				result = false;
				needsRedraw = true;
				stepState = 0;
				break;
			case 9:
				stepState = 0;
				result = false;
				break;
			default:
				break;
			}

			// Clearing eventId lets the next updateInput call go back to reading keys.
			eventId = -1;
		} else {
			needsRedraw = true;
		}
		return result;
	}

	/**
	 * Returns false once the turn is decided, with mode and amount set, and true while it should
	 * be called again. A queued eventId step takes priority over keys, and autoScroll is set when
	 * that step ends the turn.
	 */
	private boolean updateInput() {
		if (eventId != -1) {
			if (this.updateState3()) {
				return true;
			}
			autoScroll = true;
			return false;
		}
		// A player with no chips can't act, so mode 5 is set and the turn ends at once.
		if (player.getChips() <= 0) {
			player.mode = 5;
			return false;
		}
		byte firstAction = player.getAction(0);
		byte secondAction = player.getAction(1);
		byte thirdAction = player.getAction(2);
		// 6 is the value drawBetPanel treats as an absent action; with all three slots at 6 there
		// is nothing to choose.
		if (firstAction == 6 && secondAction == 6 && thirdAction == 6) {
			return false;
		}
		switch (stepState) {
		case 0:
			if (!gameState.roundStarted) {
				gameState.startRound();
			}

			// dirty makes this setup run only once per entry into step 0.
			if (!dirty) {
				autoScroll = false;
				needsRedraw = true;
				blinkCount = 0;
				dirty = true;
				int maxIz = 0;
				int count2 = 0;
				// boardDirty becomes true when at least one hidden seat is neither eliminated nor
				// split. Example: three hidden seats, two of them eliminated, give 3 != 2, so it
				// is true. It enables the blinking row and the key 17 slide.
				for (int i = 0; i < gameState.seats.length; i++) {
					final Seat seat;
					if ((seat = gameState.seats[i]) != null && seat.isHidden()) {
						count2++;
						if (seat.isEliminated() || seat.isSplit()) {
							maxIz++;
						}
					}
				}

				if (count2 == maxIz) {
					boardDirty = false;
				} else {
					boardDirty = true;
				}
			}

			// returnState keeps the current step so that prompt 2 can return to it.
			if (inputMode == 1) {
				inputMode = 0;
				if (firstAction != 6) {
					returnState = stepState;
					setTarget(2, 0);
					gameState.selectAction(5);
				}
			} else if (inputMode == 2 && cooldownTimer == 0 || gameState.actionConfirmed) {
				inputMode = 0;
				if (secondAction != 6) {
					gameState.selectAction(secondAction);
					// A warning diverts to prompt 4 unless it was already confirmed there;
					// actionConfirmed is cleared once used.
					if (gameState.primaryWarning || gameState.secondaryWarning) {
						if (!gameState.actionConfirmed) {
							setTarget(4, 2);
							break;
						}
					}

					if (dirty) {
						dirty = false;
					}

					gameState.actionConfirmed = false;
					setTarget(stepState, 2);
				}
			} else if (inputMode == 3) {
				// Opening the raise panel starts at the minimum raise; if that would take all the
				// chips, the player goes all in with mode 5.
				inputMode = 0;
				if (firstAction == 0 || firstAction == 1) {
					int target = gameState.currentBet - player.spent + gameState.minRaise;
					if (player.getChips() <= target) {
						player.mode = 5;
						player.amount = player.getChips();
					} else {
						player.mode = firstAction;
						player.amount = target;
					}

					gridActive = false;
					stepState = 1;
					// raiseTotal is the target plus what was already put in this turn, which is
					// the total shown in the panel.
					raiseTotal = target + player.turnTotal;
					// -1 stops the key that opened the panel from changing the amount until the
					// bet keys are released.
					cooldownTimer = -1;
					if (frameCounter2 != 11 && currentLevel2 != 11 || !Table.singleIcon) {
						setPanelIcons(4, 5);
					} else {
						setLeftIcon(4);
					}
				}

				needsRedraw = true;
			} else if (inputMode == 4) {
				inputMode = 0;
				player.mode = 4;
				// If nothing is owed or the player is already all in, prompt 3 is used.
				if (gameState.currentBet - player.spent == 0 || player.isAllIn()) {
					confirming = false;
					setTarget(3, 1);
					break;
				}

				if (dirty) {
					dirty = false;
				}

				setTarget(0, 1);
			} else if (Rng.keyStates[17] < 0 && !cancelPressed && !bossFightActive && boardDirty) {
				infoIndex = -1;
				cancelPressed = true;
				layoutButtons();

				try {
					beginSlide();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			break;
		case 1: {
			// The counter only grows while it is not -1.
			if ((Rng.isKeyHeld(3) || Rng.isKeyHeld(10) || Rng.isKeyHeld(4) || Rng.isKeyHeld(12))
					&& cooldownTimer >= 0) {
				++cooldownTimer;
			}

			if (!dirty) {
				dirty = true;
			}

			// The step grows the longer a bet key is held.
			int step;
			// Example: bigBlind 20 and cooldownTimer 30 fall in the third band, so step is 20 << 1
			// = 40; after 80 ticks it is 160.
			if (cooldownTimer < 10) {
				step = gameState.smallBlind;
			} else if (cooldownTimer < 20) {
				step = gameState.bigBlind;
			} else if (cooldownTimer < 40) {
				step = gameState.bigBlind << 1;
			} else if (cooldownTimer < 80) {
				step = gameState.bigBlind << 2;
			} else {
				step = gameState.bigBlind << 3;
			}

			// A key fires when its state is negative, or positive with its low two bits clear, so
			// a held key repeats on every fourth count. A fresh press restarts the speed-up from
			// 0.
			if ((Rng.keyStates[3] != 0 && (Rng.keyStates[3] < 0 || (Rng.keyStates[3] & 3) == 0)
					|| Rng.keyStates[10] != 0 && (Rng.keyStates[10] < 0 || (Rng.keyStates[10] & 3) == 0))
					&& cooldownTimer >= 0) {
				if (Rng.keyStates[3] < 0 || Rng.keyStates[10] < 0) {
					cooldownTimer = 0;
				}

				Rng.resetKeyRepeat();
				// Lowering stops at the minimum raise. Example: limit 40, amount 60, step 30
				// clamps the amount to 40; a further press at 40 leaves the panel through
				// resetBet.
				int limit = gameState.currentBet - player.spent + gameState.minRaise;
				if (player.amount - step > limit) {
					player.addBet(-step);
				} else if (player.amount <= limit) {
					resetBet();
				} else {
					player.amount = limit;
				}
				needsRedraw = true;
			} else if ((Rng.keyStates[4] != 0 && (Rng.keyStates[4] < 0 || (Rng.keyStates[4] & 3) == 0)
					|| Rng.keyStates[12] != 0 && (Rng.keyStates[12] < 0 || (Rng.keyStates[12] & 3) == 0))
					&& cooldownTimer >= 0) {
				if (Rng.keyStates[4] < 0 || Rng.keyStates[12] < 0) {
					cooldownTimer = 0;
				}

				Rng.resetKeyRepeat();
				// Raising is capped by the amount owed plus maxRaise and by the chips; once a step
				// would reach the chips, the bet becomes all the chips.
				int limit = gameState.currentBet - player.spent + gameState.maxRaise;
				if (player.amount + step < limit && player.amount + step < player.getChips()) {
					player.addBet(step);
				} else if (player.amount + step < player.getChips()) {
					player.amount = limit;
				} else {
					player.amount = player.getChips();
				}
				needsRedraw = true;
			} else if (Rng.keyStates[1] >= 0 && Rng.keyStates[8] >= 0) {
				if (Rng.keyStates[2] >= 0 && Rng.keyStates[14] >= 0) {
					if (Rng.keyStates[5] >= 0 && Rng.keyStates[11] >= 0) {
						if (Rng.keyStates[19] < 0) {
							setPanelIcons(4, -1);
							resetBet();
						}
					} else {
						setPanelIcons(4, -1);
						if (dirty) {
							dirty = false;
						}

						setTarget(1, 4);
						gameState.selectAction(firstAction);
					}
				} else {
					setTarget(1, 1);
				}
			} else {
				int limit = gameState.currentBet - player.spent + gameState.minRaise;
				if (gameState.presetBet > gameState.bigBlind + gameState.smallBlind
						&& gameState.presetBet >= limit) {
					setTarget(1, 0);
				}
			}

			// Soft key 6 only toggles softKeyDown for drawing and never ends the turn.
			if (Rng.isKeyPressed(6)) {
				softKeyDown = true;
				needsRedraw = true;
				break;
			}

			if (Rng.isKeyReleased(6) && softKeyDown) {
				softKeyDown = false;
				needsRedraw = true;
			}
			break;
		}
		case 2:
			// In the prompts, keys 1, 8, 2 and 14 flip the highlighted choice; 18, 5 or 11, or
			// more than 500 ms after a timeout, accept it; 19 backs out.
			if (Rng.keyStates[1] >= 0 && Rng.keyStates[8] >= 0 && Rng.keyStates[2] >= 0
					&& Rng.keyStates[14] >= 0) {
				if (Rng.keyStates[18] >= 0 && Rng.keyStates[5] >= 0 && Rng.keyStates[11] >= 0
						&& !(timedOut && System.currentTimeMillis() - lastInputTime > 500L)) {
					if (Rng.keyStates[19] < 0) {
						SoundPlayer.play(1, 18, 1, soundOn ? 100 : 0, 0);
						eventId = -1;
						stepState = returnState;
						needsRedraw = true;
						bossFightActive = false;
					}
					break;
				}

				timedOut = false;
				inputMode = 0;
				bossFightActive = false;
				// Accepting with confirming set ends the turn with all chips in mode 5 and
				// increments Table.foldCount; otherwise the prompt returns to returnState.
				if (confirming) {
					SoundPlayer.play(1, 17, 1, soundOn ? 100 : 0, 0);
					if (dirty) {
						dirty = false;
					}

					autoScroll = true;
					stepState = 0;
					player.amount = player.getChips();
					player.mode = 5;
					++Table.foldCount;
					return false;
				}

				SoundPlayer.play(1, 18, 1, soundOn ? 100 : 0, 0);
				eventId = -1;
				stepState = returnState;
				needsRedraw = true;
			} else {
				confirming = !confirming;
				clearBackground = true;
				SoundPlayer.play(1, 16, 1, soundOn ? 100 : 0, 0);
			}
			break;
		case 3:
			if (Rng.keyStates[1] >= 0 && Rng.keyStates[8] >= 0 && Rng.keyStates[2] >= 0
					&& Rng.keyStates[14] >= 0) {
				if (Rng.keyStates[18] >= 0 && Rng.keyStates[5] >= 0 && Rng.keyStates[11] >= 0
						&& !(timedOut && System.currentTimeMillis() - lastInputTime > 500L)) {
					if (Rng.keyStates[19] < 0) {
						SoundPlayer.play(1, 18, 1, soundOn ? 100 : 0, 0);
						eventId = -1;
						stepState = 0;
						needsRedraw = true;
						bossFightActive = false;
					}
					break;
				}

				timedOut = false;
				inputMode = 0;
				bossFightActive = false;
				// Accepting keeps the mode 4 that was set when this prompt opened, and ends the
				// turn.
				if (confirming) {
					SoundPlayer.play(1, 17, 1, soundOn ? 100 : 0, 0);
					if (dirty) {
						dirty = false;
					}

					autoScroll = true;
					return false;
				}

				SoundPlayer.play(1, 18, 1, soundOn ? 100 : 0, 0);
				eventId = -1;
				stepState = 0;
				needsRedraw = true;
			} else {
				confirming = !confirming;
				clearBackground = true;
				SoundPlayer.play(1, 16, 1, soundOn ? 100 : 0, 0);
			}
			break;
		case 4:
			if (Rng.keyStates[1] >= 0 && Rng.keyStates[8] >= 0 && Rng.keyStates[2] >= 0
					&& Rng.keyStates[14] >= 0) {
				if (Rng.keyStates[18] >= 0 && Rng.keyStates[5] >= 0 && Rng.keyStates[11] >= 0
						&& !(timedOut && System.currentTimeMillis() - lastInputTime > 500L)) {
					if (Rng.keyStates[19] < 0) {
						SoundPlayer.play(1, 18, 1, soundOn ? 100 : 0, 0);
						eventId = -1;
						stepState = 0;
						needsRedraw = true;
						bossFightActive = false;
					}
					break;
				}

				timedOut = false;
				inputMode = 0;
				bossFightActive = false;
				if (confirming) {
					SoundPlayer.play(1, 17, 1, soundOn ? 100 : 0, 0);
					if (dirty) {
						dirty = false;
					}

					// actionConfirmed lets step 0 apply the second action without asking about the
					// warning again.
					gameState.actionConfirmed = true;
					autoScroll = true;
					player.mode = 2;
					return false;
				}

				SoundPlayer.play(1, 18, 1, soundOn ? 100 : 0, 0);
				eventId = -1;
				stepState = 0;
				needsRedraw = true;
			} else {
				confirming = !confirming;
				clearBackground = true;
				SoundPlayer.play(1, 16, 1, soundOn ? 100 : 0, 0);
			}
			break;
		default:
			break;
		}

		// Releasing any bet key resets cooldownTimer to 0, which also re-enables changes after the
		// -1 set when the panel opened.
		if (Rng.isKeyReleased(3) || Rng.isKeyReleased(10) || Rng.isKeyReleased(4) || Rng.isKeyReleased(12)) {
			cooldownTimer = 0;
		}
		return true;
	}

	/**
	 * Leaves the raise panel by returning to the second action at currentBet minus spent, in step
	 * 0.
	 */
	private void resetBet() {
		player.mode = player.getAction(1);
		player.amount = gameState.currentBet - player.spent;
		stepState = 0;
		needsRedraw = true;
		setPanelIcons(4, -1);
	}

	/**
	 * Prompt steps draw on every call; steps 0 and 1 draw only while needsRedraw is set, although
	 * step 0 keeps counting its blink on every call.
	 */
	private void drawBetPanel() throws Exception {
		Bitmap hudSprite = hudSprites[0];
		Bitmap font = fonts[4];
		if (!autoPlay && !exitRequested && phase != 15
				&& phase != 13 && phase != 4 && phase != 14 && phase != 21
				&& phase != 22
				&& phase != 18 && phase != 19 && phase != 20) {
			int offsetY = 0;
			// The tall layout moves every panel row down by 189 pixels.
			if (gameState.tallLayout) {
				offsetY = 189;
			}

			if (needsRedraw) {
				if (!bossActive && stepState != 2 && stepState != 3
						&& stepState != 4) {
					updateCardButtons();
				}

				if (autoScroll && !demoMode2 && phase != 12) {
					fonts[4].drawString(Rng.graphics, labels3[2], 240, 520 + offsetY, 3);
				}
			}

			font.setPalette(0);
			switch (stepState) {
			case 0: {
				int blink = 0;
				if (player.getChips() <= 0) {
					return;
				}

				if (boardDirty) {
					// The blink lasts 30 calls: the row shows while blinkCount % 15 is below 10,
					// with redraws requested at 15 and 30. After that it stays on.
					if (blinkCount < 30) {
						++blinkCount;
						if (blinkCount % 15 < 10) {
							blink = 1;
							if (blinkCount % 15 == 0) {
								needsRedraw = true;
							}
						}
					} else {
						blink = 1;
					}
				}

				if (needsRedraw) {
					// The row is also skipped when globalTick - 1 is a multiple of 3 and
					// globalTick is above 1, for example at 4 or 7.
					if (blink != 0
							&& (globalTick <= 1 || (globalTick - 1) % 3 != 0)) {
						drawCardRow(0, 0, 1, 0, 1,
								hudSprites[8].getFrameHeight(1),
								hudSprites[8].getFrameWidth(1));
						fonts[4].drawString(Rng.graphics, Rng.text(20), 20, 10, 20);
					}

					byte[] actions;
					if ((actions = player.actions)[0] != 6
							&& isTargetReady(0)) {
						String label = Rng.text(37);
						font.drawString(Rng.graphics, label, 240, 465 + offsetY, 3);
					}

					if ((actions[0] == 0 || actions[0] == 1)
							&& isTargetReady(3)) {
						// Action labels are text 32 plus the action number.
						String label = Rng.text(32 + actions[0]);
						font.drawString(Rng.graphics, label, 350, 518 + offsetY, 3);
					}

					if (actions[1] != 6) {
						String label = Rng.text(32 + actions[1]);
						boolean wide = false;
						font.measure(label);
						// A label whose half width reaches 130 is drawn from the left edge at x 1
						// instead of around x 130.
						if (Bitmap.measuredWidth() >> 1 >= 130) {
							wide = true;
						}

						if (actions[1] == 2) {
							if (isTargetReady(2)) {
								int toCall = gameState.currentBet - player.spent;
								int chips = player.getChips();
								int amount;
								if (toCall > chips) {
									amount = chips;
								} else {
									amount = toCall;
								}

								// The call amount, capped at chips, goes under the label when it
								// fits; otherwise amounts above 9999 are drawn from x 1.
								font.measure(getLoadingLabel(amount));
								if (Bitmap.measuredWidth() >> 1 < 130) {
									if (wide) {
										font.drawString(Rng.graphics, label, 1,
												524 + offsetY, 36);
									} else {
										font.drawString(Rng.graphics, label, 130,
												524 + offsetY, 33);
									}

									font.drawString(Rng.graphics, getLoadingLabel(amount), 130, 519 + offsetY,
											17);
								} else {
									if (wide) {
										font.drawString(Rng.graphics, label, 1,
												518 + offsetY, 6);
									} else {
										font.drawString(Rng.graphics, label, 130,
												518 + offsetY, 3);
									}

									String amountText = getLoadingLabel(amount);
									if (amount > 9999) {
										font.drawString(Rng.graphics, amountText, 1,
												521 + offsetY, 20);
									} else {
										font.drawString(Rng.graphics, amountText, 132,
												521 + offsetY, 17);
									}
								}
							}
						} else if (isTargetReady(2)) {
							if (wide) {
								font.drawString(Rng.graphics, label, 1,
										520 + offsetY, 6);
							} else {
								font.drawString(Rng.graphics, label, 130,
										518 + offsetY, 3);
							}
						}
					}

					if (actions[2] != 6 && isTargetReady(1)) {
						String label = Rng.text(32 + actions[2]);
						font.drawString(Rng.graphics, label, 240, 575 + offsetY, 3);
					}
				}
				break;
			}
			case 1: {
				if (!needsRedraw) {
					break;
				}

				// minTarget is the same raise floor used in updateInput, so the down arrow uses
				// frame 8 only while the amount can still go down.
				int minTarget = gameState.currentBet - player.spent + gameState.minRaise;
				String betLabel = Rng.text(38);
				String raiseLabel = Rng.text(40);
				Rng.text(45);
				Rng.text(43);
				// The amount shown is the bet plus turnTotal, which is the player's total for the
				// turn.
				String amountText = getLoadingLabel(player.amount + player.turnTotal);
				if (gameState.presetBet > gameState.bigBlind + gameState.smallBlind
						&& gameState.presetBet >= minTarget && isTargetReady(0)) {
					font.drawString(Rng.graphics, betLabel, 240, 460 + offsetY, 3);
				}

				font.measure(amountText);
				if (player.amount > minTarget) {
					hudSprite.drawFrame(Rng.graphics, 8, 161, 520 + offsetY, 0);
				} else {
					menuSprites[2].drawFrame(Rng.graphics, 0, 161, 520 + offsetY, 0);
				}

				// The up arrow is hidden once the bet equals all the chips.
				if (player.amount != player.getChips()) {
					hudSprite.drawFrame(Rng.graphics, 7, 324, 520 + offsetY, 0);
				}

				if (isTargetReady(4)) {
					font.drawString(Rng.graphics, amountText, 240, 520 + offsetY, 3);
					font.measure(amountText);
				}

				if (isTargetReady(1)) {
					font.drawString(Rng.graphics, raiseLabel, 240, 585 + offsetY, 33);
					font.drawString(Rng.graphics, getLoadingLabel(raiseTotal), 239,
							580 + offsetY, 17);
				}
				break;
			}
			case 2:
				drawPrompt(Rng.text(66), Rng.text(5),
						Rng.text(6), confirming);
				break;
			case 3: {
				String title;
				// The title depends on whether the player is all in; step 4's title depends on
				// which warning was raised.
				if (player.isAllIn()) {
					title = Rng.text(65);
				} else {
					title = Rng.text(64);
				}

				drawPrompt(title, Rng.text(5),
						Rng.text(6), confirming);
				break;
			}
			case 4: {
				String title;
				if (gameState.primaryWarning) {
					title = Rng.text(68);
				} else {
					title = Rng.text(67);
				}

				drawPrompt(title, Rng.text(5),
						Rng.text(6), confirming);
				break;
			}
			default:
				break;
			}
		}
	}

	/**
	 * Finds the next seat from cameraY, skipping empty seats and slots 5 to 9, and starts its
	 * result display with setPhase 5. cameraY is left one past that seat so the next call
	 * continues from there; the method returns false when no seat is left.
	 */
	private boolean advanceToNextItem() {
		Seat[] seats = gameState.seats;

		for (int i = cameraY; i < seats.length; i++) {
			Seat player;

			if (seats[i] == null || (player = seats[i]).slot == 9)
				continue;

			if (player.slot >= 5 && player.slot <= 8)
				continue;

			cameraY = i + 1;

			// On the short layout, the previous seat's button is cleared when the slot changes.
			if (!gameState.tallLayout && cursorH != player.slot)
				clearButton(cursorH);

			cursorH = player.slot;

			setPhase((byte) 5, null);

			return true;
		}

		return false;
	}

	/**
	 * With cameraY at 0 this only probes. If a seat exists, sub-phase 1 replaces the probe's
	 * sub-phase 5 and shows text 8 when counters[4] is 2, or text 9 otherwise. If no seat exists,
	 * the banner slides out through sub-phase 3. A later call rewinds cameraY and starts the first
	 * seat.
	 */
	private void restartStage() {
		if (cameraY == 0) {
			if (advanceToNextItem()) {
				if (counters[4] != 2) {
					setPhase((byte) 1, Rng.text(9));
				} else {
					setPhase((byte) 1, Rng.text(8));
				}
			} else {
				setPhase((byte) 3, (String) null);
			}

		} else {
			cameraY = 0;
			advanceToNextItem();
		}
	}

	/**
	 * Per-frame logic for the banner sub-phases, running alongside updateScroll, which animates
	 * and sets canBuy. Returns false when the banner is done or key 19 dismisses it.
	 */
	private boolean updateTimers() {
		lastInput = Rng.readKey();
		if (lastInput == 19) {
			setPhase((byte) 7, (String) null);
			setPanelIcons(4, -1);
			if (!gameState.tallLayout) {
				clearButton(cursorH);
			}

			return false;
		} else {
			// Keys 5 and 11 skip the current wait.
			if (lastInput == 5 || lastInput == 11) {
				// Setting the timer to its limit lets the next positive elapsed value carry it
				// past the limit.
				if (subPhase == 1) {
					frameTimer = 2500;
				} else if (subPhase == 5) {
					frameTimer = 8500;
				}
			}

			switch (subPhase) {
			case 0:
				if (canBuy) {
					setPhase((byte) 1, message);
				}
				break;
			case 1:
				// Sub-phase 1 shows its message for 2500 ms and then calls restartStage.
				frameTimer += Rng.elapsed;
				if (frameTimer > 2500) {
					restartStage();
				}
				break;
			case 2:
			case 4:
			default:
				break;
			case 3:
				if (canBuy) {
					if (!gameState.tallLayout) {
						clearButton(cursorH);
					}

					setPanelIcons(4, -1);
					return false;
				}
				break;
			case 5:
				// Only steps 1 and 4 wait, 8500 ms each, so a seat runs through steps 0 to 6 with
				// canBuy set at step 5. After that the next seat begins, or sub-phase 7 starts
				// when none is left.
				if (cameraOffset == 1 || cameraOffset == 4) {
					frameTimer += Rng.elapsed;
					if (frameTimer > 8500) {
						++cameraOffset;
						frameTimer = 0;
					}
				}

				if (canBuy && !advanceToNextItem()) {
					setPhase((byte) 7, (String) null);
				}
				break;
			case 7:
				// Sub-phase 7 hands over to the slide-out.
				setPhase((byte) 3, (String) null);
			}

			// The key is consumed so it is not read again next frame.
			Rng.clearKey();
			return true;
		}
	}

	/**
	 * Skipped entirely in autoplay or demo mode, in which case this method never sets canBuy.
	 */
	private void updateScroll(boolean full) throws Exception {
		if (!autoPlay && !demoMode2) {
			switch (subPhase) {
			case 0:
				// The slide-in moves from -80 in steps of 10, reaching 0 after eight frames.
				if (pageCount < 0) {
					pageCount += 10;
					drawTitle(null, full);
					return;
				}

				pageCount = 0;
				canBuy = true;
				drawTitle(null, full);
				return;
			case 1:
				drawTitle(message, full);
				return;
			case 2:
			case 4:
			default:
				return;
			case 3:
				// The slide-out mirrors the slide-in, stops drawing and clamps at -80.
				if (pageCount > -80) {
					pageCount -= 10;
					drawTitle(null, full);
				} else {
					pageCount = -80;
					canBuy = true;
				}
				break;
			case 5:
				int lineHeight = fonts[0].getLineHeight();
				// Steps 0, 2 and 3 set baseY to an eighth of the screen height plus four lines and
				// advance; step 5 does the same and marks the sequence finished.
				if (cameraOffset == 0 || cameraOffset == 3 || cameraOffset == 2) {
					baseY = (Rng.screenHeight() >> 3) + (lineHeight << 2);
					++cameraOffset;
				} else if (cameraOffset == 5) {
					baseY = (Rng.screenHeight() >> 3) + (lineHeight << 2);
					++cameraOffset;
					canBuy = true;
				}
				drawResult(cursorH);
			}
		}
	}

	/**
	 * Draws frame 0 of hudSprites[10] placed by pageCount and, when text is given, centres it in a
	 * 60-high box to the right of that frame's width.
	 */
	private void drawTitle(String txt, boolean bool) throws Exception {
		hudSprites[10].drawFrameTransformed(Rng.graphics, 0, pageCount, Rng.screenHeight(), 0, 0, 20);
		if (txt != null) {
			drawTextCentered(txt, hudSprites[10].getFrameWidth(0), 650,
					Rng.screenWidth() - hudSprites[10].getFrameWidth(0), 60, 0, 3);
		}

	}

	/**
	 * Prepares the state a sub-phase starts from, then stores it in subPhase; any other value
	 * changes only subPhase.
	 */
	private void setPhase(byte sub, String msg) {
		switch (sub) {
		case 0:
			message = msg;
			// Starting fully out at -80 lets updateScroll slide the banner in.
			pageCount = -80;
			canBuy = false;
			break;
		case 1:
			frameTimer = 0;
			message = msg;
			pageCount = 0;
			break;
		case 2:
		case 4:
		default:
			break;
		case 3:
			needsRedraw = true;
			pageCount = 0;
			canBuy = false;
			break;
		case 5:
			frameTimer = 0;
			cameraOffset = 0;
			// Example: a screen height of 800 gives baseY 800 - 100 - 30 = 670.
			baseY = Rng.screenHeight() - (Rng.screenHeight() >> 3) - 30;
			canBuy = false;
		}

		subPhase = sub;

	}
}
