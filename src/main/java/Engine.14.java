/**
 * Runs the table game one frame at a time as a state machine keyed on phase. updateState4 reads
 * the input slots in Rng.iB (negative entries trigger actions), advances gameState and moves
 * between phases through setState. renderState then draws whatever the current phase shows. The
 * two methods share the needsRedraw and clearBackground flags: the update raises them, and the
 * render consumes them, clearing needsRedraw at its end except in phase 1. One-shot requests
 * (Table.bg, Table.bf, lastButton, forceReload) are cleared as soon as they are served, so each
 * acts once.
 */
public final class Engine extends Rng {

	/**
	 * Handles the interrupt flag Rng.iu first, then, unless autoPlay is on, shared input handling
	 * and one phase step. When autoPlay is on, only updateTimers runs, and a pending animating
	 * flag forces exactly one redraw.
	 */
	private void updateState4() throws Exception {
		if (Table.bh && !autoPlay && !cancelPressed && (phase >= 7 && phase <= 9)) {
			setRightIcon(11);
			drawPanels();
		}
		// Table.bg is cleared right after loading so the bankroll is read once per request.
		if (Table.bg) {
			loadBankroll();
			Table.bg = false;
		}
		// An interrupt switches to autoPlay and restarts page 42, except in phases 13–16 and
		// 18–20, in phase 8 with subState 2–4, or when already in autoPlay. currentLevel2 and
		// frameCounter2 are saved into lastY and retryCount first, and showBanner keeps the old
		// demoMode2 value.
		if (Rng.iu) {
			interrupted = true;
			SoundPlayer.a();
			if (phase != 13 && phase != 14 && phase != 15 && phase != 16 && phase != 18 && phase != 19 && phase != 20 && (phase != 8 || (subState != 2 && subState != 3 && subState != 4)) && !autoPlay) {
				animating = true;
				lastY = currentLevel2;
				retryCount = frameCounter2;
				autoPlay = true;
				showBanner = demoMode2;
				demoMode2 = false;
				restartPage(42);
			}
			if (autoPlay) {
				skipUnavailableOptions();
			}
			elapsedTicks = 0;
			confirming = false;
			needsRedraw = true;
			needsRedraw = false;
			clearBackground = true;
		}
		if (!autoPlay) {
			if (cancelled && SoundPlayer.e(0) && SoundPlayer.f(0) == 3) {
				SoundPlayer.d(0);
			}
			if (!demoMode2) {
				// Shared input only applies in phases 2–10 and 12 while gameState.af is between 2
				// and 6.
				if ((phase > 1 && phase < 11 || phase == 12) && gameState.af >= 2 && gameState.af <= 6) {
					if (subState == -1 || subState == 0 || subState == 5 || subState == 1) {
						// animFrame4 moves in steps of 2 and is clamped to 0..4, so a full swing
						// takes two frames (0→2→4). A redraw is requested only while it is not
						// already at the limit it is heading for.
						if (Rng.iB[5] > 0 || Rng.iB[11] > 0 || paused) {
							if (animFrame4 < 4) {
								needsRedraw = true;
							}
							animFrame4 += 2;
							if (animFrame4 > 4) {
								animFrame4 = 4;
							}
						} else {
							if (animFrame4 > 0) {
								needsRedraw = true;
							}
							animFrame4 -= 2;
							if (animFrame4 < 0) {
								animFrame4 = 0;
							}
						}
						if (animFrame4 > 0 || gameState.ax) {
							isAnimating = true;
						} else {
							isAnimating = false;
						}
						// fireHeld latches on when Rng.l(6) is true and is released only by
						// Rng.m(6) while latched. Phases 3 and 6 leave it untouched.
						if (phase != 3 && phase != 6) {
							if (Rng.l(6)) {
								fireHeld = true;
								needsRedraw = true;
							} else if (Rng.m(6) && fireHeld) {
								fireHeld = false;
								needsRedraw = true;
							}
						}
					}
					// A cancel in phases 7–9 counts only when gameState.x().o() holds. Zeroing
					// frameLimit makes phase 8's timer test pass on its next tick, and canBuy lets
					// phase 7 proceed at once.
					if (phase >= 7 && phase <= 9) {
						if (Rng.iB[4] < 0 || Rng.iB[12] < 0) {
							if (gameState.x().o()) {
								cancelled = true;
								frameLimit = 0;
								canBuy = true;
							}
						} else if (!bossFightActive && Rng.iB[19] < 0) {
							beginSlide();
						}
					}
				}
				// Returns before the phase switch so no phase step runs on the frame autoPlay
				// starts.
				if (phase >= 1 && phase <= 12 && Rng.iB[18] < 0 && !bossFightActive) {
					autoPlay = true;
					needsRedraw = true;
					lastY = currentLevel2;
					retryCount = frameCounter2;
					restartPage(42);
					SoundPlayer.a();
					return;
				}
				if (subState == -1 || subState == 1 || subState == 0) {
					initActorImages();
				}
			} else {
				updateMessageTimer();
			}
			switch (phase) {
			case 1: {
				// Waits while updateTimersIsPlaying reports true, then builds the label and moves
				// to state 2.
				if (exitRequested) {
					if (updateTimersIsPlaying()) {
						if (!canBuy && subPhase != 5) {
							needsRedraw = true;
						}
					} else {
						buildLabel();
						gameState.q();
						setState((byte) 2);
						exitRequested = false;
					}
					cachedId = 0;
					holdReleased = false;
					break;
				}
				// While gameState.B is 1, state is saved every fifth frame: cachedId climbs 0→4
				// over four frames, and the fifth frame saves and resets it. holdReleased is true
				// only on that saving frame.
				if (gameState.B == 1) {
					if (cachedId == 4) {
						saveState(true);
						cachedId = 0;
						holdReleased = true;
					} else {
						cachedId++;
						holdReleased = false;
					}
				}
				// lastButton is a one-shot phase override; -1 means none.
				if (lastButton != -1) {
					phase = lastButton;
					lastButton = -1;
				}
				if (gameState.q()) {
					setState((byte) 2);
					Table.h(11);
					break;
				}
				break;
			}
			case 2: {
				if (Rng.iB[4] < 0 || Rng.iB[12] < 0) {
					cancelled = true;
				}
				setState((byte) 3);
				frameTimer = 0;
				break;
			}
			// Stays here until af becomes 2 or canBuy is set. gameState.L then selects state 6
			// (after r()) instead of state 5.
			case 3: {
				gameState.ax = false;
				updateMode();
				if (gameState.af != 2 && !canBuy) break;
				if (gameState.q()) {
					if (!gameState.L) {
						setState((byte) 5);
						break;
					}
					gameState.r();
					setState((byte) 6);
					break;
				}
				break;
			}
			case 4: {
				// activeSlot -1 means this phase was reached from phase 12, so time is fed through
				// c(Rng.ix). Otherwise s() is called and the phase hands over to activeSlot once
				// t() holds or a cancel input arrives.
				if (activeSlot == -1) {
					gameState.c(Rng.ix);
				} else {
					gameState.s();
				}
				if (!gameState.t() && Rng.iB[4] >= 0 && Rng.iB[12] >= 0) {
					needsRedraw = true;
					return;
				}
				if (activeSlot != -1) {
					setState(activeSlot);
					return;
				}
				// forceReload makes startLevel run with a false second argument once, then clears
				// itself.
				if (forceReload) {
					startLevel(true, false);
					forceReload = false;
					return;
				} else {
					startLevel(true, true);
				}
				return;
			}
			// A cancel skips straight to state 6. Otherwise b(Rng.ix) advances until af leaves 1.
			case 5: {
				if (Rng.iB[4] < 0 || Rng.iB[12] < 0) {
					cancelled = true;
					gameState.r();
					setState((byte) 6);
					return;
				}
				if (!bossFightActive && Rng.iB[19] < 0) {
					beginSlide();
				}
				gameState.b(Rng.ix);
				if (gameState.af != 1) {
					setState((byte) 6);
					break;
				}
				needsRedraw = true;
				break;
			}
			case 6: {
				// When af is not 2 and no cancel is held, this waits until frameTimer reaches
				// frameGoal and canBuy is set.
				if (gameState.af != 2) {
					frameTimer += Rng.ix;
					if (Rng.iB[4] >= 0 && Rng.iB[12] >= 0) {
						if (frameTimer < frameGoal) break;
						if (!canBuy) break;
					}
				}
				updateUnits();
				// Another turn (Q at least 1, boss not defeated) goes to state 7; otherwise the
				// round ends in state 10.
				if (!bossDefeated && gameState.Q >= 1) {
					gameState.n();
					setState((byte) 7);
					break;
				}
				setState((byte) 10);
				break;
			}
			case 7: {
				// For an x().o() turn, x().b() runs before state 8. For an x().p() turn, canBuy is
				// forced, player.M is set to 6 and a sound plays on channel 1 at volume 100 (0
				// when sound is off).
				if (gameState.x().p()) {
					canBuy = true;
				}
				if (canBuy) {
					if (gameState.x().o()) {
						gameState.x().b();
					} else if (gameState.x().p()) {
						subState = 0;
						player.M = 6;
						SoundPlayer.a(1, 15, 1, soundOn ? 100 : 0, 0);
					}
					setState((byte) 8);
					if (!gameState.x().p()) break;
					Table.h(12);
					break;
				}
				break;
			}
			case 8: {
				// An x().o() turn ends once frameTimer exceeds frameLimit; after a cancel it ends
				// immediately and skips the result sound.
				if (gameState.x().o()) {
					frameTimer += Rng.ix;
					if (frameTimer > frameLimit || cancelled) {
						gameState.o();
						if (!cancelled) {
							playResultSound(false);
						}
						frameTimer = 0;
						cycleSelection();
						setState((byte) 9);
						break;
					}
					break;
				}
				// An x().p() turn goes to state 18 when autoScroll2 is off; otherwise it finishes
				// once updateInput returns false.
				if (gameState.x().p()) {
					needsRedraw = true;
					if (!autoScroll2) {
						setState((byte) 18);
						break;
					}
					if (!updateInput()) {
						if (player.m() > 0 && player.I == player.m() && player.M != 4) {
							player.M = 5;
						}
						gameState.o();
						countMove();
						playResultSound(true);
						cancelled = false;
						subState = -1;
						setState((byte) 9);
					}
				}
				break;
			}
			case 9: {
				// After a cancel, the remaining turns are fast-forwarded in this loop while R
				// exceeds 1. x().o() turns are resolved inline with b() and o(), and the loop
				// stops at the first x().p() turn (state 7) or when the round or game ends (state
				// 10 or 11).
				if (cancelled) {
					if (gameState.x().o()) {
						hideMessageBox();
						if (gameState.L) {
							resetIdle();
						}
					}
					while (gameState.R > 1) {
						if (!bossDefeated && gameState.l()) {
							gameState.n();
							if (gameState.x().o()) {
								gameState.x().b();
								gameState.o();
								continue;
							}
							direction = player.M;
							cancelled = false;
							setState((byte) 7);
							return;
						}
						// With Q at most 1, the loop ends in state 10 unless player.t() holds, in
						// which case it continues with bossDefeated set.
						if (gameState.Q <= 1) {
							if (!player.t()) {
								cancelled = false;
								bossDefeated = false;
								setState((byte) 10);
								return;
							}
							bossDefeated = true;
						}
						gameState.p();
						countCombo();
						if (gameState.af == 6) {
							gameState.B();
							setState((byte) 11);
							return;
						}
						gameState.q();
						updateUnits();
						if (!gameState.m()) {
							bossDefeated = true;
							continue;
						}
						gameState.n();
						if (gameState.x().o()) {
							gameState.x().b();
							gameState.o();
							continue;
						}
						direction = player.M;
						cancelled = false;
						bossDefeated = false;
						setState((byte) 7);
						return;
					}
					setState((byte) 11);
					break;
				}
				// In the normal path, the message box appears once more than 1000 accumulated
				// ticks pass while not busy. A positive betAmount keeps canBuy false so the phase
				// waits.
				if (gameState.x().o()) {
					if (!busy) {
						frameTimer += Rng.ix;
						if (frameTimer > 1000) {
							showMessageBox();
						}
					}
					if (betAmount > 0) {
						canBuy = false;
						break;
					}
					hideMessageBox();
					if (gameState.L) {
						resetIdle();
					}
				}
				// canBuy is set by renderState's phase 9 branch, so this decision runs only after
				// that countdown finishes.
				if (canBuy) {
					if (gameState.R <= 1) {
						setState((byte) 11);
						break;
					}
					if (gameState.l()) {
						if (gameState.x().p()) {
							direction = player.M;
						}
						gameState.n();
						setState((byte) 7);
						break;
					}
					if (gameState.Q <= 1) {
						bossDefeated = true;
					}
					setState((byte) 10);
					break;
				}
				break;
			}
			// activeSlot records where phase 4 should go next: 3 normally, 11 when af is 6. With
			// gameState.L set, phase 4 is skipped and that state is entered directly.
			case 10: {
				gameState.c();
				gameState.u();
				gameState.p();
				countCombo();
				if (gameState.af != 6) {
					if (!gameState.m()) {
						bossDefeated = true;
					}
					backPressed = bossDefeated || cancelled;
					activeSlot = 3;
				} else {
					gameState.q();
					activeSlot = 11;
				}
				if (gameState.L) {
					setState(activeSlot);
					break;
				}
				setState((byte) 4);
				break;
			}
			// Table.bf is a one-shot save request, cleared once served.
			case 11: {
				if (gameState.L) {
					gameState.x().f(0);
					scrollRight(0);
				}
				setState((byte) 12);
				if (Table.bf) {
					saveBankroll();
					Table.bf = false;
				}
				startLevel(false, true);
				if (gameState.B == 1) {
					saveState(true);
					break;
				}
				break;
			}
			case 12: {
				// frameTimer does not advance while ax is set, so the 5000 timeout below is paused
				// during that step.
				if (!gameState.ax) {
					frameTimer += Rng.ix;
				}
				// The first qualifying input sets ax and calls a() with arguments chosen by af:
				// stage 2 gives (0, 5), 3 gives (3, 2), 4 gives (4, 1).
				if (player.t() && gameState.af < 5) {
					if ((Rng.iB[2] < 0 || Rng.iB[14] < 0 || Rng.n(14)) && !gameState.ax) {
						needsRedraw = true;
						gameState.ax = true;
						byte stage = gameState.af;
						if (stage == 2) {
							gameState.a(0, 5);
						} else if (stage == 3) {
							gameState.a(3, 2);
						} else if (stage == 4) {
							gameState.a(4, 1);
						}
					}
					if (!gameState.ax) {
						Bitmap font = fonts[4];
						String last = Rng.z(41);
						updateCardButtons();
						// With L set, both text lines move down by 189 (520→709, 575→764).
						int top = gameState.L ? 189 : 0;
						fonts[4].a(Rng.ip, labels3[2], 240, 520 + top, 3);
						font.a(Rng.ip, last, 240, 575 + top, 3);
						setPanelIcons(4, 11);
						subState = 5;
					}
				}
				if (gameState.ax) {
					setPanelIcons(4, 11);
					subState = 5;
				}
				// Keys 5 and 11 end this phase only while ax is clear; keys 4 and 12 or a
				// frameTimer of 5000 always end it.
				if ((Rng.iB[4] < 0 || Rng.iB[12] < 0 || ((Rng.iB[5] < 0 || Rng.iB[11] < 0) && !gameState.ax) || frameTimer >= 5000)) {
					gameState.ax = false;
					gameState.y();
					// A non-null K means another message follows, so the timer restarts and the
					// phase stays to draw it.
					if (gameState.K != null) {
						frameTimer = 0;
						needsRedraw = true;
						break;
					}
					gameState.c();
					gameState.v();
					// activeSlot -1 makes phase 4 use c(Rng.ix), and forceReload makes its
					// startLevel call use a false second argument.
					activeSlot = -1;
					if (gameState.L) {
						startLevel(true, false);
						return;
					}
					setState((byte) 4);
					forceReload = true;
					break;
				}
				if (Rng.iB[19] < 0) {
					beginSlide();
				}
				break;
			}
			case 13: 
			case 14: {
				updateResults();
				return;
			}
			case 15: {
				// With none of keys 1, 8, 2 or 14 pressed, only key 19 acts, unless key 18, 5 or
				// 11 is pressed or the timeout has run more than 500 ms. Then the choice in
				// confirming is applied. Pressing any of 1, 8, 2 or 14 instead toggles confirming.
				if (Rng.iB[1] >= 0 && Rng.iB[8] >= 0 && Rng.iB[2] >= 0 && Rng.iB[14] >= 0) {
					if (Rng.iB[18] >= 0 && Rng.iB[5] >= 0 && Rng.iB[11] >= 0
							&& (!timedOut || System.currentTimeMillis() - lastInputTime <= 500L)) {
						if (Rng.iB[19] < 0) {
							computeStats();
							dealStage = 2;
							needsRedraw = true;
							setPanelIcons(-1, -1);
							openMenu(8);
							return;
						}
						break;
					}
					timedOut = false;
					inputMode = 0;
					if (confirming) {
						// The threshold is column 4 of the LEVEL_TABLE row chosen by options[6].
						// When options[4] is 1 and the card's level reaches it, autoPlay starts
						// page 80; otherwise menu 8 opens.
						int minLevel = LEVEL_TABLE[options[6]][4];
						if (options[4] == 1) {
							if (cardData[cardIndex][1] >= minLevel) {
								autoPlay = true;
								needsRedraw = true;
								lastY = currentLevel2;
								requiredLevel = LEVEL_TABLE[options[6]][4];
								Rng.b(pendingMessage, 2);
								restartPage(80);
								break;
							}
							dealStage = 2;
							openMenu(8);
							break;
						}
						needsRedraw = true;
						// The player receives 100 times gameState.N before the seat is registered
						// and play restarts at state 1.
						player.b(100 * gameState.N);
						player.k();
						player.L = 1;
						gameState.a(player, 0);
						gameState.a();
						setState((byte) 1);
						return;
					}
					dealStage = 2;
					setPanelIcons(-1, -1);
					needsRedraw = true;
					computeStats();
					openMenu(8);
					return;
				}
				confirming = !confirming;
				clearBackground = true;
				break;
			}
			case 16: {
				// Waits while demoMode2 is on, then draws one final frame before opening menu 12.
				if (demoMode2) break;
				setState((byte) 1);
				gameOver = true;
				needsRedraw = true;
				renderState();
				openMenu(12);
				break;
			}
			case 18: 
			case 19: 
			case 20: {
				checkTimeout();
				break;
			}
			case 21: {
				updateSlideMenu();
				break;
			}
			case 22: {
				updateSlideUp();
				break;
			}
			default: {
				break;
			}
			}
			return;
		}
		updateTimers();
		if (animating) {
			needsRedraw = true;
			animating = false;
			return;
		}
	}

	/**
	 * True only in phase 4 with activeSlot -1, the state phase 12 leaves when it ends with no
	 * pending message and L off.
	 */
	public final boolean isReady() {
		if (phase == 4 && activeSlot == -1) {
			return true;
		}
		return false;
	}

	/**
	 * Acts on ticks where globalTick - 1 is a multiple of 3. Multiples of 6 draw the history graph
	 * and the rest draw the score list; globalTick 7 draws the graph and 4 or 10 draw the list.
	 * gridTop counts down on each such tick while af is 1 or gridTop is positive.
	 */
	private void updateAnimation() throws Exception {
		if (globalTick > 1 && (globalTick - 1) % 3 == 0) {
			if (gameState.af == 1 || gridTop > 0) {
				--gridTop;
				if ((globalTick - 1) % 6 == 0) {
					drawHistoryGraph();
				} else if (phase != 15) {
					if (animFrame == 4) {
						animFrame = 0;
					}
					drawScoreList();
				}
			} else if ((globalTick - 1) % 6 != 0) {
				// animFrame steps 2→3→4 here, and 4 is reached only in phase 15. The other branch
				// returns it from 4 to 0.
				if (animFrame == 2) {
					animFrame = 3;
				}
				if (animFrame == 3) {
					if (phase == 15) {
						animFrame = 4;
					} else {
						drawScoreList();
					}
				}
			}
		}
	}

	/**
	 * Consumes the redraw flags set by updateState4. With needsRedraw and autoPlay both on, it
	 * returns before the phase drawing and leaves needsRedraw set.
	 */
	private void renderState() throws Exception {
		int n;
		int n2;
		Bitmap bitmap;
		Bitmap bitmap2;
		Bitmap bitmap3;
		Bitmap bitmap4;
		// Turns of type x().o() in phases 7–9, or gameState.z(), force a full redraw every frame.
		if (phase >= 7 && phase <= 9 && gameState.x().o()) {
			needsRedraw = true;
			clearBackground = true;
		}
		if (gameState.z()) {
			needsRedraw = true;
			clearBackground = true;
		}
		if (needsRedraw) {
			if (autoPlay) {
				return;
			}
			if (autoPlay) {
				return;
			}
			clearBackground = true;
			drawHud();
			if (!gameOver && !active2) {
				drawPlayerPanels();
			}
			// The message animation advances by Rng.ix only on frames that redraw.
			if ((phase == 7 || phase == 8 || phase == 9) && gameState.x().o() && (!canBuy || phase == 8)) {
				if (gameState.L) {
					addTurnTime(Rng.ix);
				}
				updateMessageAnim(Rng.ix);
			}
			if (fireHeld || phase == 2) {
				gameState.b(Rng.ip);
			}
			if (demoMode2) {
				drawMessageBox();
			} else {
				updateAnimation();
			}
			drawWarning();
			// The player board sits at y 760, or 619 when gameState.L is set.
			if (!player.s() && (phase >= 3 && phase <= 11 && gameState.af > 1 && phase != 4 || player.t() && (phase == 11 || phase == 12))) {
				n = 760;
				if (gameState.L) {
					n = 619;
				}
				drawPlayerBoard(240, n, isAnimating, animFrame4);
			}
		}
		switch (phase) {
		case 1: {
			if (exitRequested) {
				updateScroll(true);
				drawPanels();
				break;
			}
			break;
		}
		case 3: {
			// Unless backPressed is set, the background layer is repainted every frame; with it
			// set, only on full redraws.
			if (autoPlay || gameState.af <= 2 || gameState.af >= 6) break;
			if (!backPressed) {
				drawBackgroundLayer();
				break;
			}
			if (!needsRedraw) break;
			drawBackgroundLayer();
			break;
		}
		case 5: 
		case 6: {
			if (gameState.af > 2 && gameState.af < 6) {
				if (needsRedraw) {
					drawBackgroundLayer();
				}
				drawRevealedItems();
				break;
			}
			break;
		}
		case 9: {
			// animFrame3 drops by 10 per frame while non-negative: from 25 it goes 15, 5, -5, and
			// canBuy is set on the next frame. Phase 9 of the update waits for this.
			if (gameState.x().o()) {
				if (animFrame3 >= 0) {
					animFrame3 -= 10;
					break;
				}
				canBuy = true;
				break;
			}
			canBuy = true;
			break;
		}
		case 12: {
			if (!needsRedraw) break;
			bitmap = frameSprites[7];
			bitmap2 = extraSprites[18];
			Rng.ip.setClip(0, 5, Rng.u(), 110);
			bitmap.h(0);
			bitmap.a(Rng.ip, 0, Rng.u() >> 1, -100, 0);
			Rng.ip.setClip(0, 0, Rng.u(), Rng.v());
			bitmap2.h(1);
			bitmap2.a(Rng.ip, 6, (Rng.u() >> 1) + 0, 227, 1);
			bitmap2.a(Rng.ip, 7, (Rng.u() >> 1) + 0, 230, 1);
			n2 = Rng.u() - 8;
			short[] label;
			String close = gameState.K;
			// No message means nothing more is drawn for phase 12.
			if (close == null) break;
			label = fonts[4].a(close, n2);
			n = fonts[4].e();
			// long messages are drawn with tighter line spacing
			if (label[0] > 2) {
				fonts[4].g(n >> 3);
			}
			drawLabelAt(fonts[4], 0, close, Rng.u() >> 1, 70, n2, 102, 0, 3);
			// Restores the spacing read before, so later fonts[4] text is unaffected.
			if (label[0] > 2) {
				fonts[4].g(n);
			}
			gameState.d(Rng.ip);
			break;
		}
		case 13: 
		case 14: {
			if (demoMode2) break;
			drawResults();
			break;
		}
		case 15: {
			if (autoPlay) break;
			drawPrompt(Rng.z(70), Rng.z(5), Rng.z(6), confirming);
			break;
		}
		case 18: {
			if (needsRedraw) {
				bitmap = fonts[3];
				bitmap2 = frameSprites[7];
				bitmap3 = extraSprites[18];
				bitmap4 = extraSprites[17];
				Rng.x(0);
				Rng.c(0, 50, Rng.u(), 462);
				bitmap2.h(0);
				bitmap2.a(Rng.ip, 0, 240, 158, 0, 0, 0);
				bitmap3.h(1);
				bitmap3.a(Rng.ip, 4, 240, 300, 0, 0, 0);
				bitmap3.a(Rng.ip, 5, 240, 522, 0, 0, 0);
				bitmap4.a(Rng.ip, 18, 240, 300, 0, 0, 0);
				drawResultScreen(34, 32, 37, 36, 38, 40, 13, 11, 0);
				drawLabel(bitmap, 4, Rng.z(10), 150, 208, 36);
				if (!gameOver && !active2) {
					drawPanels();
				}
				needsRedraw = false;
			}
			// The static screen is drawn only on redraw frames, while the blinking prompt is
			// checked every frame.
			if (!blink(500)) break;
			drawLabelAt(fonts[0], 0, Rng.z(464), Rng.u() >> 1, 636, Rng.u() - 16, 50, 0, 17);
			break;
		}
		case 19: {
			if (needsRedraw) {
				bitmap = fonts[0];
				bitmap2 = fonts[3];
				bitmap3 = frameSprites[7];
				bitmap4 = extraSprites[18];
				Rng.x(0);
				Rng.c(0, 145, Rng.u(), 462);
				bitmap3.h(0);
				Rng.a(0, 150, Rng.u(), 466);
				bitmap3.a(Rng.ip, 0, 240, 150, 0, 0, 0);
				Rng.a(0, 0, Rng.u(), Rng.v());
				bitmap4.h(1);
				bitmap4.a(Rng.ip, 4, 240, 293, 0, 0, 0);
				bitmap4.a(Rng.ip, 5, 240, 463, 0, 0, 0);
				drawLabel(bitmap2, 4, Rng.z(249), 37, 207, 36);
				drawLabelAt(bitmap, 0, Rng.z(250), 240, 340, 430, 325, 0, 3);
				extraSprites[8].a(Rng.ip, 1, 30, 800, 0);
				if (!gameOver && !active2) {
					drawPanels();
				}
				needsRedraw = false;
				// Here the blinking prompt is drawn only on the same frame as the full redraw.
				if (blink(500)) {
					drawLabelAt(fonts[0], 0, Rng.z(464), Rng.u() >> 1, 636, Rng.u() - 16, 50, 0, 17);
				}
			}
			break;
		}
		case 20: {
			if (needsRedraw) {
				bitmap = fonts[0];
				bitmap2 = fonts[3];
				bitmap3 = frameSprites[7];
				bitmap4 = extraSprites[18];
				Rng.x(0);
				Rng.c(0, 145, Rng.u(), 462);
				bitmap3.h(0);
				Rng.a(0, 150, Rng.u(), 462);
				bitmap3.a(Rng.ip, 0, 240, 150, 0, 0, 0);
				Rng.a(0, 0, Rng.u(), Rng.v());
				bitmap4.h(1);
				bitmap4.a(Rng.ip, 4, 240, 293, 0, 0, 0);
				bitmap4.a(Rng.ip, 5, 240, 463, 0, 0, 0);
				drawLabel(bitmap2, 4, Rng.z(249), 37, 207, 36);
				drawLabelAt(bitmap, 0, Rng.z(251), 240, 340, 430, 325, 0, 3);
				extraSprites[8].a(Rng.ip, 1, 30, 800, 0);
				if (!gameOver && !active2) {
					drawPanels();
				}
				needsRedraw = false;
			}
			if (!blink(500)) break;
			drawLabelAt(fonts[0], 0, Rng.z(464), Rng.u() >> 1, 636, Rng.u() - 16, 50, 0, 17);
			break;
		}
		case 21: {
			drawMainMenu(Rng.ip);
			break;
		}
		case 22: {
			drawInfoPanel(Rng.ip);
			break;
		}
		}
		// The full render also waits until phase 1 has passed or roundCounts[0] exceeds 1.
		if ((needsRedraw || clearBackground) && (phase > 1 || roundCounts[0] > 1) && !gameOver && !active2) {
			render();
		}
		if (!gameOver && !active2) {
			drawPanels();
		}
		// Phase 1 keeps its redraw request across frames.
		if (phase != 1) {
			needsRedraw = false;
		}
	}

	/**
	 * With resetLayout set, panel icons are reset and a full redraw is requested before switching
	 * state.
	 */
	private void changeState(byte newState, boolean resetLayout) throws Exception {
		if (resetLayout) {
			setPanelIcons(4, 11);
			drawPanels();
			needsRedraw = true;
			clearBackground = true;
		}
		setState(newState);
	}


	public static boolean musicEnabled;
	static int currentLevel2;
	static int frameCounter2;
	public static final int[][] LEVEL_TABLE;
	public static final int[][] layoutTable;
	static GloftMHM2 midlet;
	static Bitmap[] menuSprites;
	static Bitmap[] hudSprites;
	static Bitmap[] hudSprites2;
	static Bitmap[] frameSprites;
	static Bitmap[] fonts;
	static Bitmap[] bitmapsUnits;
	static Bitmap[] buttonSprites;
	static Bitmap[] barSprites;
	public String[] labels3;
	public static boolean soundOn;
	public static boolean vibrationOn;
	public byte gameMode;
	public int doubles;
	public boolean confirming;
	public int[] options;
	public int[] positions;
	public int cursorPos;
	public boolean active;
	public int selectedIndex;
	public int gameType;
	/**
	 * Current step of the state machine, values 1–22; both updateState4 and renderState dispatch
	 * on it.
	 */
	public byte phase;
	public byte lastButton = -1;
	public byte subPhase;
	public byte subState;
	public byte exitStep;
	public byte menuStep;
	public int itemCount;
	public static Table gameState;
	public int colCount;
	public int currentSeat;
	public Seat player;
	public Seat discardDeck;
	public long lastTick;
	public boolean isAnimating;
	public boolean paused;
	/**
	 * Ranges over 0..4 in steps of 2 and is passed to drawPlayerBoard.
	 */
	public int animFrame4;
	public boolean fireHeld;
	public boolean animating;
	public boolean interrupted;
	public boolean needsRedraw;
	public boolean clearBackground;
	public int dealStage;
	public boolean gameOver;
	public boolean active2;
	public boolean autoPlay;
	public boolean exitRequested;
	static int animFrame;
	public boolean bossDefeated;
	public boolean backPressed;
	public boolean cancelled;
	public byte direction;
	/**
	 * Accumulates Rng.ix per frame and is compared with frameGoal, frameLimit, 1000 and 5000
	 * depending on phase.
	 */
	public int frameTimer;
	public int frameLimit;
	public int frameGoal;
	public int animFrame3;
	public boolean canBuy;
	public int[] roundCounts;
	public byte pendingState = -1;
	Dealer dealer = null;
	public int idleTimer = 0;
	public int blinkTimer = 0;
	public int betAmount;
	public boolean busy;
	public int chipsMin;
	public int chipsMax;
	public int modeSub;
	public int globalTick;
	public static String hintText;
	public static boolean demoMode2;
	public static boolean showBanner;
	public static int bestScore;
	static String cachedText;
	static int cachedId;
	static boolean holdReleased;
	static boolean confirmed;
	static int cooldownTimer;
	public boolean forceReload;
	static boolean[] unlocked;
	int[] counters;
	int[] slotValues;
	int currentA;
	int cursorA = -1;
	int prevB;
	int lastA;
	int swapped;
	int[][] cardData;
	int cardIndex;
	int lastY;
	int retryCount;
	int requiredLevel;
	static boolean autoScroll2;
	static String pendingMessage;
	/**
	 * Target state phase 4 switches to; -1 makes phase 4 start a level instead.
	 */
	byte activeSlot;
	public static int gridTop;
	public static int elapsedTicks;
	public static boolean cancelPressed;
	public static boolean speedCmdOn;
	public static boolean bossFightActive;
	/**
	 * Compared against System.currentTimeMillis in phase 15 to allow 500 ms after a timeout.
	 */
	private static long lastInputTime;
	static boolean timedOut;
	byte inputMode = 0;
	public static Bitmap[] extraSprites;

}
