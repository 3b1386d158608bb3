/*
 * Runs the player's turn on a betting table screen and a per-player sequence of slot screens.
 * processTurn and updateTable read key states once per frame, changing subState, phase, the
 * player's action and stake, and timers. drawTable, updatePanel and drawCardArea then draw
 * whatever those values describe, with needsRedraw, blink and dirtyFlags passing redraw requests
 * between input and drawing. The slot sequence walks game.players, loads each slot image from a
 * pack on first use, and shows a header, rows and then a footer for it before moving on.
 * countAction, countPosition and setHistory update the statistics counters and keep the best
 * balance seen.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds the screen's state in fields shared by the turn, deal and drawing methods; the sprite
 * arrays and several flags are static, so every instance sees the same values.
 */
public final class GameScreen extends GameCanvas {
	public static boolean soundOn;
	/** Cores de fundo do painel de mensagens, por mesa */
	static int[] palette = {
		0x18b070, 0xa01010, 0x18b070, 0x305098, 0xa07840, 0xa01010, 0xa01010, 0x305098
	};
	/** Índice da cor de fundo */
	int colorIndex = 0;

	/**
	 * Only index 2 is used here, for the greyed left arrow shown when the stake is already at its
	 * minimum.
	 */
	static Sprite[] menuSprites;
	/**
	 * Index 0 supplies arrow frames 7 and 8 of the bet chooser, index 7 the action-panel backdrop
	 * and index 9 the message-panel frame.
	 */
	static Sprite[] bgSprites;
	/**
	 * Indices 6 and 7 are painted into the background buffer by drawBackdrop.
	 */
	static Sprite[] buttonSprites;
	/** Fontes de texto */
	static Sprite[] textSprites;
	/** Imagens carregadas por posição da mesa */
	static Sprite[] effectSprites;

	/** Textos da tela do jogo */
	public String[] labels;
	/**
	 * Selects the fourth argument of every SoundPlayer.playSound call here: 100 when true, 0
	 * otherwise.
	 */
	public static boolean isFirstSide;
	/** Opção marcada no diálogo de confirmação */
	public boolean confirmPending;
	/**
	 * Only element 4 is read here; a value of 2 selects text 8 instead of text 9 for the opening
	 * deal message.
	 */
	public int[] stateFlags;

	/**
	 * drawTable draws nothing while this is 4, 13, 14, 15 or 18 through 22.
	 */
	public byte screenMode;
	/** Subestado das mensagens e da distribuição */
	public byte phase;
	/** Subestado da seleção de ação */
	public byte subState;
	/** Subestado a restaurar ao fechar o diálogo de saída */
	public byte actionPending;
	/** Valor da aposta atual */
	public int callAmount;
	/** Referência ao estado do jogo */
	public static GameState game;
	/** Estado do jogador atual */
	public PlayerData player;
	public PlayerData cellB;
	public byte[] bars;
	public boolean canSkip;
	/**
	 * Set on entry to action selection or to the bet chooser, and cleared whenever a move is sent,
	 * so the first-entry setup in processTurn runs once per visit.
	 */
	public boolean actionPending2;
	public int cursorX;
	public byte titleHeight;
	/**
	 * Tracks key 6 in the bet chooser: a press sets it, a release clears it, and each change asks
	 * for a redraw.
	 */
	public boolean cancelled;
	/** Mensagem atual da tela de jogo */
	public String message;
	/** Marca necessidade de redesenhar o painel */
	public boolean needsRedraw;
	/**
	 * Set each time a confirmation dialog toggles its highlighted option.
	 */
	public boolean animating2;
	/**
	 * Either this or busy makes updatePanel return at once, and it also stops drawTable from
	 * drawing.
	 */
	public boolean ended;
	/**
	 * Stops drawTable from drawing while true.
	 */
	public boolean active;
	/**
	 * Picks counters[5] when nonzero or counters[6] when zero for action 0 in countAction.
	 */
	public byte playerState;
	/** Tempo acumulado na fase atual */
	public int cursorIndex;
	/** Posição do painel de mensagens */
	public int panelY;
	/** Indica que a fase atual terminou */
	public boolean blink;
	/** Contadores de estatísticas */
	public int[] counters;
	public int bonusBase;
	/**
	 * Highest first value accepted by setHistory; any later call with a smaller value is ignored.
	 */
	public int bankBalance;
	/**
	 * Second value stored together with bankBalance by setHistory.
	 */
	public int bonusLevel2;
	/**
	 * Receives five values from setHistory, so it must hold at least five elements, as must
	 * valuesArrayB.
	 */
	public int[] valuesArrayA;
	public int[] valuesArrayB;
	public int cardIndex;
	public int bettingRound;
	/** Jogada aguardando confirmação, -1 se nenhuma */
	public int pendingMove;
	/** Referência para a tela de jogo */
	public static GameScreen instance;
	public byte[] saveData;
	public int dealCount;
	public int[] drawParams;
	public boolean dirty;
	public static String statusText;
	/**
	 * Hides the idle label in drawTable and stops updatePanel while true.
	 */
	public static boolean busy;
	/**
	 * Skips the action-panel backdrop in drawTable while true.
	 */
	public static boolean panelHidden;
	/** Tempo de tecla segurada, acelera a alteração da aposta */
	static int actionTimer;
	/** Flags de redesenho */
	static int dirtyFlags = 1;
	/** Última tecla lida */
	static int lastKey;
	/**
	 * Element 0 is multiplied into drawRows' line step after each drawLabelOffset call, so it acts
	 * as the number of extra line steps that text took.
	 */
	short[] clipBuffer;
	/**
	 * Horizontal centre of a 208-pixel layout; centerX - 104 is its left edge, which is 0 at the
	 * default.
	 */
	int centerX = 104;
	/** Posição vertical inicial dos textos da posição */
	int textTop;
	/** Próximo índice de jogador a percorrer */
	int dealIndex;
	/**
	 * Sub-step of phase 5. updatePanel advances steps 0, 2 and 3 after one draw each, updateTable
	 * waits 8500 time units on steps 1 and 4, and step 5 sets blink. Rows are drawn below step 3
	 * and the footer from step 3 on.
	 */
	int dealStep;
	/** Posição da mesa exibida no momento */
	int currentSlot;
	/**
	 * Cleared while the player is choosing and set again when the turn ends through a dialog or a
	 * finished move; drawTable shows label 2 only while it is set.
	 */
	public static boolean autoAdvance = true;

	/** Imagem de fundo pré-desenhada */
	protected static Image background;
	/** Gráficos da imagem de fundo */
	protected static Graphics bufferGraphics;
	/**
	 * Cleared whenever any confirmation dialog is answered or closed.
	 */
	public static boolean battleOver;
	/**
	 * Index 18 supplies the header badge and the frames of the buffered backdrop.
	 */
	public static Sprite[] badgeSprites;

	/**
	 * Trata as teclas durante a vez do jogador
	 */
	private boolean processTurn() {
		// Jogada aguardando confirmação
		if (pendingMove != -1) {
			// While a move waits for confirmation, updateMove alone decides the result; when it
			// reports false the turn ends and autoAdvance is restored.
			if (updateMove()) {
				return true;
			} else {
				autoAdvance = true;
				return false;
			}
		}

		// Sai se o jogador não tem fichas
		if (player.getChips() <= 0) {
			// Action 5 is also what the bet chooser assigns when the stake reaches all the chips,
			// and countAction tallies it in counters[7].
			player.action = 5;
			return false;
		}

		// Option value 6 marks an empty slot: it is neither drawn by drawTable nor handled below.
		byte a0 = player.getOption(0);
		byte a1 = player.getOption(1);
		byte a2 = player.getOption(2);

		// With all three slots empty there is nothing to choose, so the turn ends.
		if (a0 == 6 && a1 == 6 && a2 == 6) {
			return false;
		}

		switch (subState) {
			// Seleção de ação
			case 0:
				// Primeira seleção de ação
				if (!actionPending2) {
					// Hiding the idle label and forcing a redraw happen once per entry, guarded by
					// actionPending2.
					autoAdvance = false;

					needsRedraw = true;
					actionPending2 = true;
					int dealStep = 0;
					int pot = 0;
				}

				// A negative state on key 1 or key 8 skips to the exit-dialog branch at the end of
				// this case.
				if (GameCanvas.keyStates[1] >= 0 && GameCanvas.keyStates[8] >= 0) {
					// A negative key 3 or key 10 while actionTimer is 0, or a call that is already
					// confirmed, falls through to the call-or-check branch below.
					if ((GameCanvas.keyStates[3] >= 0 && GameCanvas.keyStates[10] >= 0 || actionTimer != 0)
							&& !game.callConfirmed) {
						if (GameCanvas.keyStates[4] >= 0 && GameCanvas.keyStates[12] >= 0) {
							if (GameCanvas.keyStates[2] >= 0 && GameCanvas.keyStates[14] >= 0) {
								break;
							}
							// Key 2 or key 14 picks action 4. If the player still owes chips and
							// is not all-in, the move is sent at once. Otherwise the case-3 dialog
							// opens with confirmPending cleared, so it starts on the declining
							// option.
							player.action = 4;

							if (game.currentBet - player.committed != 0 && !player.isAllIn()) {
								if (actionPending2) {
									actionPending2 = false;
								}
								setMove(0, 1);
								break;
							}
							confirmPending = false;
							setMove(3, 1);
							break;
						}

						// Keys 4 and 12 open the bet chooser only when slot 0 offers 0 or 1. The
						// opening stake is the amount owed plus the minimum raise: with currentBet
						// 100, committed 40 and minRaise 20, c is 80. A player holding 80 or fewer
						// chips instead stakes them all with action 5.
						if (a0 == 0 || a0 == 1) {
							int c = game.currentBet - player.committed + game.minRaise;
							if (player.getChips() <= c) {
								player.action = 5;
								player.bet = player.getChips();
							} else {
								player.action = a0;
								player.bet = c;
							}
							subState = 1;	// Passa para a escolha do valor
							// callAmount adds baseBet so the chooser shows a full total.
							// actionTimer -1 blocks the arrow keys until one is released, because
							// the release check at the end of this method resets the timer to 0.
							callAmount = c + player.baseBet;
							actionTimer = -1;

							setMenuIndex(4);
						}
						needsRedraw = true;
						break;
					}

					// Call ou Check, quando aplicável
					if (a1 != 6) {
						System.out.println("ACTION CALL OR CHECK = " + a1);
						if (!game.allInWarning && !game.betWarning || game.callConfirmed) {
							if (actionPending2) {
								actionPending2 = false;
							}
							game.callConfirmed = false;
							setMove(subState, 2);
							break;
						}
						setMove(4, 2);
					}
					break;
				}

				// Records the current sub-state in actionPending, so declining or closing the exit
				// dialog returns here.
				if (a0 != 6) {
					actionPending = subState;
					setMove(2, 0);
				}
			break;

			// Escolha do valor da aposta
			case 1:
				// Acelera a alteração da aposta enquanto a tecla é segurada
				if (GameCanvas.isKeyDown(3) || GameCanvas.isKeyDown(10)
						|| GameCanvas.isKeyDown(4) || GameCanvas.isKeyDown(12)) {
					// Counts calls made while an arrow key is held; a value of -1 stays frozen
					// until that key is released.
					if (actionTimer >= 0) {
						actionTimer++;
					}
				}

				if (!actionPending2) {
					actionPending2 = true;
				}

				int amount = 0;	// Valor a ser acrescentado à aposta
				// Step by hold time: below 10 uses smallStep, 10 to 19 uses bigStep, then 2, 4 and
				// 8 times bigStep at 20, 40 and 80. With bigStep 50, a hold of 45 calls moves the
				// stake by 200 per step.
				if (actionTimer < 10) {
					amount = game.smallStep;
				} else if (actionTimer < 20) {
					amount = game.bigStep;
				} else if (actionTimer < 40) {
					amount = game.bigStep << 1;
				} else if (actionTimer < 80) {
					amount = game.bigStep << 2;
				} else {
					amount = game.bigStep << 3;
				}

				// Keys 3 and 10 lower the stake. A key acts when its state is negative, or nonzero
				// with the low two bits clear, which produces repeats while it is held.
				if (((GameCanvas.keyStates[3] != 0 && (GameCanvas.keyStates[3] < 0 || (GameCanvas.keyStates[3] & 3) == 0))
						|| (GameCanvas.keyStates[10] != 0 && (GameCanvas.keyStates[10] < 0 || (GameCanvas.keyStates[10] & 3) == 0)))
						&& actionTimer >= 0) {
					// A fresh negative state restarts acceleration from the smallest step.
					if (GameCanvas.keyStates[3] < 0 || GameCanvas.keyStates[10] < 0) {
						actionTimer = 0;
					}

					GameCanvas.onKeyRepeat();

					// The stake never drops below the opening minimum b, and lowering it at b
					// leaves the chooser through resetAction. With b 80, bet 100 and step 50: 50
					// is not above 80 and 100 is above 80, so bet is clamped to 80.
					int b = game.currentBet - player.committed + game.minRaise;
					if (player.bet - amount > b) {
						player.addBet(-amount);
					} else {
						if (player.bet <= b) {
							// Volta para a seleção de ação
							resetAction();
						} else {
							player.bet = b;
						}
					}

					needsRedraw = true;
				} else if (((GameCanvas.keyStates[4] != 0 && (GameCanvas.keyStates[4] < 0 || (GameCanvas.keyStates[4] & 3) == 0))
						|| (GameCanvas.keyStates[12] != 0 && (GameCanvas.keyStates[12] < 0 || (GameCanvas.keyStates[12] & 3) == 0)))
						&& actionTimer >= 0) {
					if (GameCanvas.keyStates[4] < 0 || GameCanvas.keyStates[12] < 0) {
						actionTimer = 0;
					}

					GameCanvas.onKeyRepeat();

					// Raising is capped at maxRaise above the amount owed and at the player's
					// chips. With chips 500, m 300 and step 50: bet 280 gives 330, which is not
					// below m but is below 500, so bet becomes 300. Bet 480 gives 530, which
					// passes the chips, so all 500 are staked.
					int m = game.currentBet - player.committed + game.maxRaise;
					if ((player.bet + amount < m && player.bet + amount < player.getChips())) {
						player.addBet(amount);
					} else {
						if ((player.bet + amount < player.getChips())) {
							player.bet = m;
						} else {
							player.bet = player.getChips();
						}
					}

					needsRedraw = true;
				} else if (GameCanvas.keyStates[1] >= 0 && GameCanvas.keyStates[8] >= 0) {
					if (GameCanvas.keyStates[2] >= 0 && GameCanvas.keyStates[14] >= 0) {
						if (GameCanvas.keyStates[5] < 0 || GameCanvas.keyStates[11] < 0) {
							setMenuIndices(4, -1);
							System.out.println("ACTION RAISE OR BET = " + a0);

							if (actionPending2) {
								actionPending2 = false;
							}

							// Envia para a confirmação da ação
							setMove(1, 4);
						}
					} else {
						setMove(1, 1);
					}
				} else {
					// Key 1 or key 8 takes option 0 only under the same maxStake test that decides
					// whether drawTable shows its title in the chooser.
					int b = game.currentBet - player.committed + game.minRaise;

					if (game.maxStake > game.bigStep + game.smallStep && game.maxStake >= b) {
						setMove(1, 0);
					}
				}

				if (GameCanvas.isKeyPressed(6)) {
					cancelled = true;
					needsRedraw = true;
				} else if (GameCanvas.isKeyReleased(6) && cancelled) {
					cancelled = false;
					needsRedraw = true;
				}
			break;

			// Diálogo de saída
			case 2:
				// Any negative state on keys 1, 8, 2 or 14 toggles the highlighted option.
				// Otherwise key 19 closes the dialog, and key 18, 5 or 11 answers it.
				if (GameCanvas.keyStates[1] >= 0 && GameCanvas.keyStates[8] >= 0
						&& GameCanvas.keyStates[2] >= 0 && GameCanvas.keyStates[14] >= 0) {
					if (GameCanvas.keyStates[18] >= 0 && GameCanvas.keyStates[5] >= 0
							&& GameCanvas.keyStates[11] >= 0) {
						// Fecha o diálogo
						if (GameCanvas.keyStates[19] < 0) {
							SoundPlayer.playSound(0, 19, 1, isFirstSide ? 100 : 0, 0);
							pendingMove = -1;
							subState = actionPending;
							needsRedraw = true;
							battleOver = false;
						}
						break;
					}

					battleOver = false;

					// Confirming gives up the hand by staking all chips with action 5 and counting
					// it in GameState.foldCount; declining restores the sub-state saved in
					// actionPending.
					if (confirmPending) {
						SoundPlayer.playSound(0, 18, 1, isFirstSide ? 100 : 0, 0);
						if (actionPending2) {
							actionPending2 = false;
						}

						autoAdvance = true;
						subState = 0;
						player.bet = player.getChips();
						player.action = 5;
						GameState.foldCount++;
						return false;
					}

					SoundPlayer.playSound(0, 19, 1, isFirstSide ? 100 : 0, 0);
					pendingMove = -1;
					subState = actionPending;
					needsRedraw = true;
				} else {
					// Alterna a opção marcada
					confirmPending = !confirmPending;
					animating2 = true;
					SoundPlayer.playSound(0, 17, 1, isFirstSide ? 100 : 0, 0);
				}
			break;

			case 3:
				// Same key layout as case 2, but confirming ends the turn with the action already
				// set, and declining or closing returns to action selection.
				if (GameCanvas.keyStates[1] >= 0 && GameCanvas.keyStates[8] >= 0
						&& GameCanvas.keyStates[2] >= 0 && GameCanvas.keyStates[14] >= 0) {
					if (GameCanvas.keyStates[18] >= 0 && GameCanvas.keyStates[5] >= 0
							&& GameCanvas.keyStates[11] >= 0) {
						if (GameCanvas.keyStates[19] < 0) {
							SoundPlayer.playSound(0, 19, 1, isFirstSide ? 100 : 0, 0);
							pendingMove = -1;
							subState = 0;
							needsRedraw = true;
							battleOver = false;
						}
						break;
					}

					battleOver = false;

					if (confirmPending) {
						SoundPlayer.playSound(0, 18, 1, isFirstSide ? 100 : 0, 0);
						if (actionPending2) {
							actionPending2 = false;
						}
						autoAdvance = true;
						return false;
					}

					SoundPlayer.playSound(0, 19, 1, isFirstSide ? 100 : 0, 0);
					pendingMove = -1;
					subState = 0;
					needsRedraw = true;
				} else {
					confirmPending = !confirmPending;
					animating2 = true;
					SoundPlayer.playSound(0, 17, 1, isFirstSide ? 100 : 0, 0);
				}
			break;

			case 4:
				// Same key layout again; confirming sets callConfirmed and action 2 and ends the
				// turn.
				if (GameCanvas.keyStates[1] >= 0 && GameCanvas.keyStates[8] >= 0
						&& GameCanvas.keyStates[2] >= 0 && GameCanvas.keyStates[14] >= 0) {
					if (GameCanvas.keyStates[18] >= 0 && GameCanvas.keyStates[5] >= 0
							&& GameCanvas.keyStates[11] >= 0) {
						if (GameCanvas.keyStates[19] < 0) {
							SoundPlayer.playSound(0, 19, 1, isFirstSide ? 100 : 0, 0);
							pendingMove = -1;
							subState = 0;
							needsRedraw = true;
							battleOver = false;
						}
						break;
					}

					battleOver = false;

					if (confirmPending) {
						SoundPlayer.playSound(0, 18, 1, isFirstSide ? 100 : 0, 0);
						if (actionPending2) {
							actionPending2 = false;
						}

						game.callConfirmed = true;
						autoAdvance = true;
						player.action = 2;

						return false;
					}

					SoundPlayer.playSound(0, 19, 1, isFirstSide ? 100 : 0, 0);
					pendingMove = -1;
					subState = 0;
					needsRedraw = true;
				} else {
					confirmPending = !confirmPending;
					animating2 = true;

					SoundPlayer.playSound(0, 17, 1, isFirstSide ? 100 : 0, 0);
				}
			break;

			default:
			break;
		}

		// Releasing any bet arrow key resets acceleration and also lifts the -1 block set when the
		// chooser opened.
		if (GameCanvas.isKeyReleased(3) || GameCanvas.isKeyReleased(10)
				|| GameCanvas.isKeyReleased(4) || GameCanvas.isKeyReleased(12)) {
			actionTimer = 0;
		}

		return true;
	}

	/**
	 * Returns from the bet chooser to action selection with slot 1's option and a stake equal to
	 * the amount owed, paired with the setMenuIndex(4) call made when the chooser opened.
	 */
	private void resetAction() {
		player.action = player.getOption(1);
		player.bet = (game.currentBet - player.committed);
		subState = 0;
		needsRedraw = true;

		setMenuIndices(4, -1);
	}

	// Desenha o painel de ações do jogador
	private void drawTable() throws Exception {
		Sprite actionMarkerSpr = bgSprites[0];
		Sprite panelSpr = bgSprites[7];
		Sprite textSpr = textSprites[4];

		// In any of these screen modes, or once ended or active is set, nothing is drawn.
		if (ended || active || screenMode == 15 || screenMode == 13
				|| screenMode == 4 || screenMode == 14 || screenMode == 21 || screenMode == 22
				|| screenMode == 18 || screenMode == 19 || screenMode == 20) {
			return;
		}

		// The backdrop goes to bufferGraphics normally and straight to graphics when
		// game.lowMemory is set.
		if (needsRedraw) {
			if (!panelHidden) {
				if (!game.lowMemory) {
					panelSpr.drawFrameAligned(bufferGraphics, 0, 41, 185, 0, 0, 0);
				} else {
					panelSpr.drawFrameAligned(graphics, 0, 41, 185, 0, 0, 0);
				}
			}

			if (autoAdvance && !busy && !labelsHidden) {
				textSprites[4].drawString(graphics, labels[2], 66, 187, Graphics.VCENTER | Graphics.HCENTER);
			}
		}

		textSpr.setStyle(0);

		switch (subState) {
			// Seleção de ação
			case 0:
				if (needsRedraw) {
					byte[] actions = player.options;

					// Each slot's text is drawn only when blinkIfSelected allows its index; slot 0
					// also shows text 26 plus its option in mid-panel when that option is 0 or 1.
					if (actions[0] != 6 && blinkIfSelected(0)) {
						String ac = getText(31);
						textSpr.drawString(graphics, ac, 41, 171, Graphics.VCENTER | Graphics.HCENTER);
					}

					if ((actions[0] == 0 || actions[0] == 1) && blinkIfSelected(3)) {
						String ac = getText(26 + actions[0]);
						textSpr.drawString(graphics, ac, 66, 185, Graphics.VCENTER | Graphics.HCENTER);
					}

					if (actions[1] != 6) {
						String action = getText(26 + actions[1]);
						boolean d = false;	// Texto largo, alinhado à esquerda

						textSpr.measureString(action);
						// Texts 36 pixels or wider (half width 18 or more) are left-aligned at x 1
						// instead of centred at x 18.
						if ((Sprite.measuredWidth() >> 1) >= 18) {
							d = true;
						}

						// Mostra também o valor a pagar
						if (actions[1] == 2) {
							// For option 2 the amount owed is shown, capped at the player's chips,
							// so owing 150 with 90 chips shows 90. A narrow amount sits below the
							// label, a wide one moves both lines, and amounts above 9999 are
							// left-aligned.
							if (blinkIfSelected(2)) {
								int b = (game.currentBet - player.committed);
								int b2 = player.getChips();
								if (b > b2) {
									b = b2;
								}

								textSpr.measureString(formatNumber(b));

								if ((Sprite.measuredWidth() >> 1) < 18) {
									if (d) {
										textSpr.drawString(graphics, action, 1, 189, Graphics.BOTTOM | Graphics.LEFT);
									} else {
										textSpr.drawString(graphics, action, 18, 189, Graphics.BOTTOM | Graphics.HCENTER);
									}

									textSpr.drawString(graphics, formatNumber(b), 18, 184, Graphics.TOP | Graphics.HCENTER);
								} else {
									if (d) {
										textSpr.drawString(graphics, action, 1, 183, Graphics.VCENTER | Graphics.LEFT);
									} else {
										textSpr.drawString(graphics, action, 18, 183, Graphics.VCENTER | Graphics.HCENTER);
									}

									if (b > 9999) {
										textSpr.drawString(graphics, formatNumber(b), 1, 186, Graphics.TOP | Graphics.LEFT);
									} else {
										textSpr.drawString(graphics, formatNumber(b), 18, 186, Graphics.TOP | Graphics.HCENTER);
									}
								}
							}
						} else if (blinkIfSelected(2)) {
							if (d) {
								textSpr.drawString(graphics, action, 1, 185, Graphics.VCENTER | Graphics.LEFT);
							} else {
								textSpr.drawString(graphics, action, 18, 183, Graphics.VCENTER | Graphics.HCENTER);
							}
						}
					}
					if (actions[2] != 6 && blinkIfSelected(1)) {
						String ac = getText(26 + actions[2]);
						textSpr.drawString(graphics, ac, 41, 201, Graphics.VCENTER | Graphics.HCENTER);
					}
				}
			break;

			// Escolha do valor da aposta
			case 1:
				if (needsRedraw) {
					int b = game.currentBet - player.committed + game.minRaise;
					String title = getText(32);
					String betHeading = getText(34);
					getText(39);
					getText(37);

					// The shown value is the stake plus baseBet, the same basis as callAmount.
					String textArr = formatNumber(player.bet + player.baseBet);

					if (game.maxStake > game.bigStep + game.smallStep && game.maxStake >= b) {
						if (blinkIfSelected(0)) {
							textSpr.drawString(graphics, title, 41, 171, Graphics.VCENTER | Graphics.HCENTER);
						}
					}

					textSpr.measureString(textArr);
					int a = Sprite.measuredWidth();

					// Setas afastadas conforme a largura do valor
					int offset = a > 37 ? 8 : 2;
					int d = 19 - offset;
					int e = 60 + offset;

					// Seta esquerda, diminui a aposta
					if (player.bet > b) {
						// The left arrow is active while the stake can still be lowered and greyed
						// otherwise; the right arrow disappears once all chips are staked.
						actionMarkerSpr.drawFrame(graphics, 8, d, 189, 0);
					} else {
						menuSprites[2].drawFrame(graphics, 0, d, 189, 0);
					}

					// Seta direita, aumenta a aposta
					if (player.bet != player.getChips()) {
						actionMarkerSpr.drawFrame(graphics, 7, e, 189, 0);
					}

					if (blinkIfSelected(4)) {
						textSpr.drawString(graphics, textArr, 41, 186, Graphics.VCENTER | Graphics.HCENTER);
						textSpr.measureString(textArr);
					}

					if (blinkIfSelected(1)) {
						textSpr.drawString(graphics, betHeading, 41, 201, Graphics.VCENTER | Graphics.HCENTER);
						// callAmount is drawn beside text 34.
						textSpr.drawString(graphics, formatNumber(callAmount), 52, 195, Graphics.TOP | Graphics.LEFT);
					}
				}
			break;

			// Confirmação de saída
			case 2:
				drawDialog(getText(60), getText(5), getText(6), confirmPending);
				return;

			case 4:
				String heading;
				// The case-4 heading depends on which warning raised the dialog.
				if (game.allInWarning) {
					heading = getText(62);
				} else {
					heading = getText(61);
				}
				drawDialog(heading, getText(5), getText(6), confirmPending);
			break;

			case 3:
				if (player.isAllIn()) {
					heading = getText(59);
				} else {
					heading = getText(58);
				}

				drawDialog(heading, getText(5), getText(6), confirmPending);
			break;

			default:
			break;
		}
	}

	// Avança para o próximo jogador com posição a exibir
	private boolean dealNextCard() {
		PlayerData[] players = game.players;
		// Scans from dealIndex for the first present player whose status is not 9 and lies outside
		// 5 to 8; that status becomes the shown slot. With statuses [6, 2, 9], index 1 is chosen,
		// the slot is 2 and dealIndex becomes 2.
		for (int i = dealIndex; i < players.length; i++) {
			if (players[i] != null) {
				if (players[i].status != 9 && (players[i].status < 5 || players[i].status > 8)) {
					dealIndex = i + 1;

					if (!game.lowMemory) {
						// Libera a imagem anterior
						if (currentSlot != players[i].status) {
							clearSlot(currentSlot);
						}
					}
					currentSlot = players[i].status;

					// Enters phase 5, which resets the timer and dealStep for this slot.
					setPhase((byte)5, null);
					return true;
				}
			}
		}

		return false;
	}

	private void advanceDeal() {
		// On the first call the scan moves dealIndex past the first shown player, and phase 1 then
		// shows the opening message, or phase 3 follows if no player qualifies. The next call
		// therefore restarts the scan from 0, so that first player is shown in phase 5, and sets
		// dirty flag 8 so the backdrop is rebuilt.
		if (dealIndex == 0) {
			if (dealNextCard()) {
				if (stateFlags[4] != 2) {
					setPhase((byte)1, getText(9));
				} else {
					setPhase((byte)1, getText(8));
				}
			} else {
				setPhase((byte)3, null);
			}
		} else {
			dealIndex = 0;
			dealNextCard();
			dirtyFlags |= 8;
		}
	}

	private boolean updateTable() {
		lastKey = readKey();
		// Key 19 abandons the whole sequence, frees the shown image and reports that it has
		// finished.
		if (lastKey == 19) {
			setPhase((byte)7, null);
			setMenuIndices(4, -1);

			if (!game.lowMemory) {
				clearSlot(currentSlot);
			}

			dirtyFlags |= 1;
			return false;
		}

		// Encerra a espera da fase atual
		if (lastKey == 5 || lastKey == 11) {
			if (phase == 1) {
				cursorIndex = 2500;
			} else if (phase == 5) {
				cursorIndex = 8500;
			}
		}

		switch (phase) {
			case 0:
				if (blink) {
					setPhase((byte)1, message);
				}
			break;

			case 1:
				// Phase 1 shows its message for 2500 units of accumulated frameTime.
				cursorIndex += frameTime;

				if (cursorIndex > 2500) {
					advanceDeal();
				}
			break;

			case 3:
				// Phase 3 ends once updatePanel has set blink, and false tells the caller the
				// sequence is over.
				if (blink) {
					if (!game.lowMemory) {
						clearSlot(currentSlot);
					}

					setMenuIndices(4, -1);

					return false;
				}
			break;

			case 5:
				if (dealStep == 1 || dealStep == 4) {
					cursorIndex += frameTime;

					if (cursorIndex > 8500) {
						dealStep++;
						cursorIndex = 0;
					}
				}

				// blink is set by updatePanel at dealStep 5; then the next player is shown, or the
				// sequence closes through phase 7.
				if (blink) {
					if (!dealNextCard()) {
						dirtyFlags |= 1;
						setPhase((byte)7, null);
					}
				}
			break;

			case 7:
				// Phase 7 lasts a single call before phase 3.
				setPhase((byte)3, null);
			break;

			default:
			break;
		}

		updateKeys();

		return true;
	}

	private void updatePanel(boolean force) throws Exception {
		if (ended || busy) {
			return;
		}

		switch (phase) {
			case 0:
				// Setting blink lets updateTable move on to phase 1 with the stored message.
				panelY = 0;
				blink = true;

				drawMessage(null, force);
			break;

			case 1:
				drawMessage(message, force);
			break;

			case 3:
				// Setting blink here is what updateTable waits for to end phase 3.
				panelY = -80;	// Esconde o painel
				blink = true;
			break;

			case 5:
				int h = textSprites[0].lineHeight();

				// Steps 0, 2 and 3 advance after a single draw, 1 and 4 wait for updateTable's
				// timer, and 5 sets blink to finish the slot. textTop sits an eighth of the screen
				// plus four line heights down: a screen 208 high with line height 10 gives 26 + 40
				// = 66.
				if (dealStep == 0 || dealStep == 3 || dealStep == 2) {
					textTop = (screenHeight() >> 3) + (h << 2);

					dealStep++;
				} else if (dealStep == 5) {
					textTop = (screenHeight() >> 3) + (h << 2);
					dealStep++;
					blink = true;
				}

				drawCardArea(currentSlot);
			break;

			default:
			break;
		}
	}

	private void drawMessage(String message, boolean needsRedraw) throws Exception {
		// Limpa o fundo do painel
		if (needsRedraw) {
			if (!game.lowMemory) {
				graphics.setColor(palette[game.tableColor]);
			} else {
				graphics.setColor(Palette.colors[colorIndex]);
			}

			graphics.fillRect(0, 162, 208, 46);
		}

		// panelY offsets the frame vertically; phases 0 and 3 use -80.
		bgSprites[9].drawFrameAligned(graphics, 0, panelY, screenHeight(), 0, 0, Graphics.TOP | Graphics.LEFT);

		if (message != null) {
			// Text starts right of the frame and wraps within the remaining width.
			drawWrappedText(message, bgSprites[9].frameWidth(0), 168,
				screenWidth() - bgSprites[9].frameWidth(0), 40, 0, 3);
		}
	}

	private void setPhase(byte newPhase, String message) {
		// Each phase resets what its updates depend on. Phase 1 restarts the message timer, and
		// phase 5 restarts the timer and dealStep and puts textTop near the bottom. Phases 0 and 3
		// clear blink so they wait for updatePanel to set it.
		switch (newPhase) {
			case 0:
				this.message = message;

				panelY = -80;
				blink = false;
			break;

			case 1:
				cursorIndex = 0;

				this.message = message;
				panelY = 0;
			break;

			case 3:
				needsRedraw = true;
				panelY = 0;
				blink = false;
			break;

			case 5:
				cursorIndex = 0;
				dealStep = 0;
				textTop = screenHeight() - (screenHeight() >> 3) - 35;
				blink = false;
			break;

			default:
			break;
		}

		phase = newPhase;
	}

	private void drawHeader(int d) throws Exception {
		Sprite badgeSprite = badgeSprites[18];
		// x is the layout's left edge, and the badge is clipped to begin there.
		int x = centerX - 104;
		graphics.setClip(x, 0, screenWidth(), screenHeight());

		badgeSprite.setStyle(1);
		badgeSprite.drawFrameAligned(graphics, 8, centerX, 38, 0, 0, 0);
		graphics.setClip(0, 0, screenWidth(), screenHeight());

		// Título numa só linha
		String title = getText(251 + (d * 5));
		// Only the first newline is replaced, so "A\nB" becomes "A  B".
		int index = title.indexOf("\n");
		if (index != -1) {
			title = title.substring(0, index) + "  " + title.substring(index + 1);
		}

		// Slot texts come in groups of five from 251: +0 is the title, +3 the description, and +1,
		// +2 and +4 are rows; d = 4 uses 271 to 275.
		String desc = getText(251 + (d * 5) + 3);

		drawLabel(textSprites[3], 4, title,
			x + 3, 51, 36);

		drawLabel(textSprites[0], 0, desc,
			screenWidth() - 3, 34,
			24);
	}

	private void drawRows(int d) throws Exception {
		int h = textSprites[0].lineHeight();
		int c = textSprites[0].spacing();
		int y = textTop + (h << 2) - 68;
		int x = centerX - (h << 1) - 12;

		// Rótulos e textos das linhas 1, 2 e 4
		for (int i = 1; i < 5; i++) {
			// i skips 3, so rows 1, 2 and 4 get labels 247, 248 and 250.
			if (i == 3) {
				i++;
			}
			drawLabel(textSprites[0], 1, getText(246 + i), x, y, 20);
			y += (h + c);

			drawLabelOffset(textSprites[0], 0, getText(251 + (d * 5) + i), x, y,
				screenWidth() - x, (screenHeight() << 1) / 3,
				0,
				20);
			// Moves y past the label and the text's line steps before the next row.
			y += (h + c) * (clipBuffer[0] + 1);
		}
	}

	private void drawFooter(int d) throws Exception {
		int h = textSprites[0].lineHeight();
		int y = textTop + (h << 2) - h - 33;

		int lineWrap = (screenHeight() << 1) / 3;

		// Spacing rises by 2 only for this text and is restored afterwards, because textSprites[0]
		// is shared with the other drawing methods.
		textSprites[0].setSpacing(textSprites[0].spacing() + 2);
		drawLabelOffset(textSprites[0], 0, getText(306 + d),
			104, y - 26, 208,
			lineWrap, 0, Graphics.TOP | Graphics.HCENTER);
		textSprites[0].setSpacing(textSprites[0].spacing() - 2);
	}

	// Carrega a imagem da posição ou a desenha se já carregada
	private void drawSlot(int d) throws Exception {
		// The first call for a slot only loads entry d of pack /12 and draws nothing; later calls
		// draw frame 19 at x centerX + 68, which is 172 when centerX is 104.
		if (effectSprites[0 + d] == null) {
			Sprite s;
			// The pack is open only while the sprite loads, so openPack and closePack stay paired.
			GameCanvas.openPack("/12");
			s = effectSprites[0 + d] = new Sprite();

			s.load(GameCanvas.getEntry(0 + d), 0);
			s.configure(0, 0, 0, -1);
			s.finishLoading();

			GameCanvas.closePack();
		} else {
			effectSprites[0 + d].drawFrame(graphics, 19, centerX - (-104) - 36, 17, 0);
		}
	}

	/**
	 * Dropping the reference makes the next drawSlot for this slot load the image again.
	 */
	private static void clearSlot(int d) {
		effectSprites[0 + d] = null;
	}

	// Desenha o fundo fixo e a imagem da posição
	private void drawBackdrop(int cardCount) throws Exception {
		int x = centerX;
		Sprite arrowSpr = buttonSprites[6];
		Sprite panelSpr = buttonSprites[7];
		Sprite bgSprite;

		bgSprite = badgeSprites[18];
		bgSprite.setStyle(1);

		// Redesenha o fundo fixo na imagem de buffer
		if ((dirtyFlags & 8) == 8) {
			arrowSpr.setStyle(0);
			arrowSpr.drawFrame(bufferGraphics, 0,
				screenWidth() >> 1, 57, 0);

			bgSprite.drawFrame(bufferGraphics, 6, x, 86, 1);

			selectColor(0);
			bufferGraphics.fillRect(centerX - 104, 68, 208, 142);

			panelSpr.drawFrame(bufferGraphics, 0, x, 57, 0);

			bgSprite.drawFrame(bufferGraphics, 7, x, 177, 1);

			bufferGraphics.setClip(0, 0, screenWidth(), background.getHeight());

			dirtyFlags &= (~8);
		}

		graphics.drawImage(background, 0, 0, 0);

		// The slot image is confined to the top 68 rows, above the area filled in the buffer.
		graphics.setClip(0, 0, screenWidth(), 68);
		if (cardCount != -1 && cardCount < 5 && phase == 5) {
			drawSlot(cardCount);
		}
		graphics.setClip(0, 0, screenWidth(), screenHeight());
	}

	private void drawCardArea(int cardCount) throws Exception {
		drawBackdrop(cardCount);

		// A posição 2 usa os textos da posição 4
		if (cardCount == 2) {
			cardCount += 2;
		}

		if (cardCount != -1 && cardCount < 5 && phase == 5) {
			drawHeader(cardCount);

			setViewClip(0, 50, 208, 133);

			// Rows are shown during dealSteps 0 to 2, and the footer from step 3 on.
			if (dealStep < 3) {
				drawRows(cardCount);
			} else {
				drawFooter(cardCount);
			}

			setViewClip(0, 0, screenWidth(), screenHeight());
		}

		bgSprites[9].drawFrameAligned(graphics, 0, 0, screenHeight(), 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	// Conta a ação escolhida pelo jogador
	private void countAction() {
		// Actions 1 to 4 map to counters 4 down to 1, action 5 to counter 7, and action 0 splits
		// into counter 5 or 6 by playerState. Every counted action, including unknown values, also
		// adds to counters[14], while action 6 counts nothing, so counters needs at least 15
		// elements.
		switch (player.action) {
			case 0:
				if (playerState != 0)
					counters[5]++;
				else
					counters[6]++;
				break;

			case 1:
				counters[4]++;
				break;

			case 2:
				counters[3]++;
				break;

			case 3:
				counters[2]++;
				break;

			case 4:
				counters[1]++;
				break;

			case 5:
				counters[7]++;
				break;

			case 6:
				return;

			default:
				break;
		}

		counters[14]++;
	}

	// Conta a colocação final do jogador
	private void countPosition() {
		// Only finishing at stage 3 still in the game counts, in counters[10]. A zero firstPlace
		// then adds to counter 11, otherwise a zero secondPlace adds to 12, and anything else adds
		// to 13.
		if (game.stage == 3 && !player.isOut()) {
			counters[10]++;
			if (game.firstPlace == 0) {
				counters[11]++;
			} else if (game.secondPlace == 0) {
				counters[12]++;
			} else {
				counters[13]++;
			}
		}
	}

	/**
	 * Guarda os valores se o primeiro não for menor que o já guardado
	 */
	public final void setHistory(int p0, int p1, int[] valuesArr0, int[] valuesArr1) {
		// Equal values still replace the stored ones: with 500 stored, p0 500 is copied and p0 499
		// changes nothing.
		if (p0 < bankBalance) {
			return;
		}

		bankBalance = p0;
		bonusLevel2 = p1;
		// Both source arrays are read for five elements, so each needs at least five.
		for (int i = 0; i < 5; i++) {
			valuesArrayA[i] = valuesArr0[i];
			valuesArrayB[i] = valuesArr1[i];
		}
	}
}
