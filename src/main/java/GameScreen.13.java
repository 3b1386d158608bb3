/**
 * Runs a per-frame state machine for one hand of a betting game and keeps the session statistics
 * shown afterwards. updatePhase2 reads GameCanvas key states and the interruption flag, then moves
 * the byte `state` through dealing (1–6), turns (7–9), bet collection (10), showdown (11–12) and
 * end screens (13–18). Each step calls into the shared static GameState `game`. cursorIndex serves
 * as a frame-time accumulator for the waits between steps, and needsRedraw asks for a repaint.
 * setLastRank and offerTopScore keep five-entry best records, resetStats clears them with -1
 * markers, and computeStats turns the counters into percentages before screen 8 opens.
 */
public final class GameScreen extends GameCanvas {

    static int frameCounter;
    public static boolean soundOn;
    static int homeX;
    static int homeY;

    static int[] palette = new int[]{
        0x18B070, 0xA01010, 0x18B070,
        0x305098, 0xA07840, 0xA01010,
        0xA01010, 0x305098
    };
    int colorIndex = 0;
    int cursorY2 = -1;

    static GloftMHM2 midlet;

    static Sprite[] menuSprites;
    static Sprite[] bgSprites;
    static Sprite[] bgSprites2;
    static Sprite[] buttonSprites;
    static Sprite[] textSprites;
    static Sprite[] effectSprites;
    static Sprite[] badgeSprites2;

    Layer listener;


    public static boolean isFirstSide;
    public static boolean isSecondSide;
    public int countD;
    public boolean confirmPending;

    public int[] cellValues;
    public StringBuffer textBuffer;

    public int[] stateFlags;
    public int[] stateLimits;
    public int handIndex;
    public int bonusLevel;
    public boolean finished;
    public int combo;
    public byte state;
    /**
     * -1 means nothing is queued; the non-active path of case 1 copies a queued value into state
     * and then clears it back to -1.
     */
    public byte pendingState = -1;
    public byte phase;
    public byte subState;
    public int callAmount;

    public static GameState game;
    public int elapsed;
    public PlayerData player;

    public boolean canSkip;
    public boolean actionPending;
    public int cursorX;
    public boolean cancelled;
    public boolean animating;
    public boolean suspended;
    public boolean needsRedraw;
    public boolean animating2;
    public int exitCode;
    public boolean abortRequested;
    public boolean declined;
    public boolean ended;
    public boolean active;

    static int phase2 = 0;
    public boolean armed;
    public boolean awaitingInput;
    public boolean finished2;
    public byte lastPlayerStatus;
    public int cursorIndex;
    public int cursorY;
    public int delay;
    public boolean blink;

    public int[] counters;
    public byte auxMode = 0;
    public byte auxState = 0;
    public int bonusBase;
    public int[] bonusXs;
    public int[] bonusYs;
    public int bankBalance;
    public int bonusLevel2;
    public int[] animFrames;
    public int[] enemyYs;
    public int bestTime2;
    public int bestTimeValue;
    public int[] colors;
    public int[] counters2;

    public int statTotal;
    public int comboCount;
    public int activePercent;
    public int firstPercent;
    public int secondPercent;
    public int thirdPercent;
    public int activePercentShown;
    public int averageRate;

    public int bettingRound;
    public int dealCount;
    public int[] drawParams;
    public boolean dirty;
    /**
     * Shared by all instances. busy routes each frame to updateMessage instead of input handling,
     * and savedBusy keeps its value while an interruption opens the menu.
     */
    public static String statusText;
    public static boolean busy;
    public static boolean savedBusy;
    public static int bestTime;
    public static int selectedChoice;
    public static int choiceCount;
    public static String infoText;
    public static String hintText;
    public static boolean hintShown;

    static boolean debugOn;
    static int frameTimer;
    static boolean debugHud;
    public boolean animating3;
    /**
     * Used as a bit set: bit 1 is set when a hand is reset (case 12) or a confirm is taken (case
     * 15), and bit 8 when the quit key opens the menu.
     */
    static int dirtyFlags = 1;
    int[][] cardTable;
    int activeCard;
    int savedX;
    int savedY;
    int baseCost;
    /**
     * While false, a human turn in case 8 goes to state 18, where checkTimeout runs every frame.
     */
    static boolean canContinue = false;
    static String currentResource;
    /**
     * -1 makes case 4 advance the animation by frame time and then call finishRound. Any other
     * value makes case 4 call game.skipAnimation and jump to that state. The byte field starts at
     * 0, so case 10 or 12 must set it before state 4 is used.
     */
    byte nextState;
    /**
     * Counted down by updateSubStep. In stage 1 it is decremented whatever its value, so it can
     * drop below zero.
     */
    public static int pendingBonusRounds = 0;
    public static int idleTicks;
    public static boolean menuLocked = false;
    public static boolean fastMode = false;
    public static boolean battleOver;


    /**
     * Keeps the lowest time seen. A time equal to the stored one still replaces it, together with
     * its five value and extra entries. Both arrays must hold at least five elements, and colors
     * and counters2 must already exist. After resetStats sets bestTime2 to 0, only a time of 0 or
     * less is accepted.
     */
    public final void setLastRank(int time, int value, int[] values, int[] extras) {
        if (time > this.bestTime2) {
            return;
        }
        this.bestTime2 = time;
        this.bestTimeValue = value;
        for (int i = 0; i < 5; i++) {
            this.colors[i] = values[i];
            this.counters2[i] = extras[i];
        }
    }

    /**
     * A score below bonusBase is rejected at once. Otherwise compareRanks decides, and
     * compareKickers against the stored five values breaks a tie. The record is replaced only when
     * the comparison is negative, so a result of 0 keeps the existing entry. The five values and
     * five extras are then copied from the arguments.
     */
    public final void offerTopScore(int score, int[] values, int[] extras) {
        if (score < this.bonusBase) {
            return;
        }
        int cmp;
        if ((cmp = GameState.compareRanks(this.bonusBase, score)) == 0) {
            cmp = GameState.compareKickers(this.bonusXs, values, this.bonusBase);
        }
        if (cmp >= 0) {
            return;
        }
        this.bonusBase = score;
        for (int i = 0; i < 5; i++) {
            this.bonusXs[i] = values[i];
            this.bonusYs[i] = extras[i];
        }
    }

    /**
     * Zeroes every counter and marks each five-slot record array with -1 as empty. The time and
     * score fields go back to 0, so the next offerTopScore accepts any non-negative score.
     */
    private void resetStats() {
        for (int i = 0; i < this.counters.length; i++) {
            this.counters[i] = 0;
        }
        this.bonusBase = 0;
        for (int i = 0; i < 5; i++) {
            this.bonusXs[i] = -1;
            this.bonusYs[i] = -1;
        }
        this.bankBalance = 0;
        this.bonusLevel2 = 0;
        for (int i = 0; i < 5; i++) {
            this.animFrames[i] = -1;
            this.enemyYs[i] = -1;
        }
        this.bestTime2 = 0;
        this.bestTimeValue = 0;
        for (int i = 0; i < 5; i++) {
            this.colors[i] = -1;
            this.counters2[i] = -1;
        }
    }

    /**
     * Turns the raw counters into integer percentages, which truncate. counters[0] is the total, 9
     * over 8 gives comboCount, 10 over 0 gives activePercent, and 11–13 over 10 give the three
     * shares. counters[0] must be non-zero whenever counters[10] is positive, or the division
     * throws ArithmeticException.
     */
    private void computeStats() {
        this.statTotal = this.counters[0];
        if (this.counters[8] > 0) {
            this.comboCount = this.counters[9] * 100 / this.counters[8];
        } else {
            this.comboCount = 0;
        }
        if (this.counters[10] > 0) {
            this.activePercent = this.counters[10] * 100 / this.counters[0];
        } else {
            this.activePercent = 0;
        }
        if (this.counters[10] > 0) {
            this.firstPercent = this.counters[11] * 100 / this.counters[10];
            this.secondPercent = this.counters[12] * 100 / this.counters[10];
            this.thirdPercent = this.counters[13] * 100 / this.counters[10];
            int total;
            // give the rounding remainder to one share so the three add up to 100
            if ((total = this.firstPercent + this.secondPercent + this.thirdPercent) < 100) {
                // The remainder goes to the third share unless it is zero. Example: 3 shares of 1
                // each give 33+33+33=99, so third becomes 34. With 2,1,0 the result 66+33+0=99
                // puts the remainder on second, giving 34.
                if (this.thirdPercent > 0) {
                    this.thirdPercent += 100 - total;
                } else {
                    this.secondPercent += 100 - total;
                }
            }
        } else {
            this.firstPercent = 0;
            this.secondPercent = 0;
            this.thirdPercent = 0;
        }
        this.activePercentShown = this.activePercent;
        if (this.counters[14] > 0) {
            int total;
            // averageRate is counters 4–7 summed, times 100, over counters[14] minus counters[1].
            // Example: 14=10, 1=2, sum 4 gives 400/8=50. A difference of zero or less yields 0
            // instead of dividing.
            int diff = (total = this.counters[14]) - this.counters[1];
            int sum = this.counters[4] + this.counters[5] + this.counters[6] + this.counters[7];
            if (diff > 0) {
                this.averageRate = sum * 100 / diff;
                return;
            }
            this.averageRate = 0;
            return;
        }
        this.averageRate = 0;
    }

    /**
     * Picks string 15 + (stage - 3), so stages 3, 4 and 5 map to strings 15, 16 and 17. When
     * animations are skipped, the string goes to startMessage with extra arguments 16 and 8
     * instead of showMessage. Setting dirty lets checkResultState avoid starting the message
     * again.
     */
    private void showTitleMessage() {
        if (game.skipAnimations) {
            startMessage(GameCanvas.getString(15 + (game.stage - 3)), 16, 8,
                textSprites[4]);
        } else {
            showMessage(GameCanvas.getString(15 + (game.stage - 3)),
                textSprites[4]);
        }
        dirty = true;
    }

    /**
     * Acts only for stages 3 to 5. In fastMode dirty stays set, so the message starts only on the
     * first call and blink is cleared, which makes case 3 return early. Otherwise dirty is cleared
     * right away, so each call restarts the message, and blink is set so case 3 may continue.
     */
    private void checkResultState() {
        if (game.stage > 2 && game.stage < 6) {
            if (!dirty) {
                showTitleMessage();
            }
            if (!fastMode) {
                dirty = false;
                needsRedraw = true;
                blink = true;
                return;
            }
            needsRedraw = true;
            blink = false;
            return;
        }
    }

    // Per-frame update of the hand's state machine.
    private void updatePhase2() throws Exception {
    // In states 7 to 9 a menu request opens sub-menu 11, unless the hand has ended or the menu is
    // locked.
    if (GameState.menuRequested && !ended && !menuLocked && state >= 7 && state <= 9) {
        setMenuSubIndex(11);
        drawSoftKeys();
    }
    // On interruption all sound stops. Unless the state is one of the end or timeout states, or
    // case 8 is mid-action in subState 2 to 4, the screen then saves the home position and busy
    // and opens menu 42. Setting ended makes later frames run updateMenu only.
    if (GameCanvas.interrupted) {
        suspended = true;
        Sound.stopAll();
        if (state != 13 && state != 14 && state != 15 && state != 16 && state != 18 && state != 19 && state != 20
                && (state != 8 || subState != 2 && subState != 3 && subState != 4) && !ended) {
            animating = true;
            savedX = homeX;
            savedY = homeY;
            ended = true;
            savedBusy = busy;
            busy = false;
            resetAndOpenMenu(42);
        }
        if (ended) {
            findFirstVisibleItem();
        }
        idleTicks = 0;
        confirmPending = false;
        needsRedraw = true;
        needsRedraw = false;
        animating2 = true;
    }
    if (!ended) {
        // While turns are being fast-forwarded, sound 3 on player 0 is stopped.
        if (finished2 && Sound.isPlayerReady(0) && Sound.getCurrentSound() == 3) {
            Sound.stopSound(0);
        }
        if (!busy) {
            if ((state > 1 && state < 11 || state == 12) && game.stage >= 2 && game.stage <= 6) {
                if (subState == -1 || subState == 0 || subState == 5 || subState == 1) {
                    // cursorX rises one step per frame while key 5 or 11 has a positive state or
                    // an action is pending, and falls one step otherwise. It is clamped to 0..4,
                    // and a redraw is requested only when it moves. Example: held for six frames
                    // from 0 gives 1, 2, 3, 4, 4, 4.
                    if (GameCanvas.keyStates[5] <= 0 && GameCanvas.keyStates[11] <= 0 && !this.actionPending) {
                        if (cursorX > 0) {
                            needsRedraw = true;
                        }
                        cursorX--;
                        if (cursorX < 0) {
                            cursorX = 0;
                        }
                    } else {
                        if (cursorX < 4) {
                            needsRedraw = true;
                        }
                        ++cursorX;
                        if (cursorX > 4) {
                            cursorX = 4;
                        }
                    }
                    // Skipping stays possible while cursorX is above 0 or cards are being
                    // revealed.
                    if (cursorX <= 0 && !game.revealing) {
                        canSkip = false;
                    } else {
                        canSkip = true;
                    }
                    // States 3 and 6 ignore key 6. Elsewhere a press sets cancelled, and a release
                    // clears it only if a press set it.
                    if (state != 3 && state != 6) {
                        if (GameCanvas.keyPressed(6)) {
                            cancelled = true;
                            needsRedraw = true;
                        } else if (GameCanvas.keyReleased(6) && cancelled) {
                            cancelled = false;
                            needsRedraw = true;
                        }
                    }
                }
                // A key 4 or 12 press during a computer turn starts fast-forward. cursorY is
                // cleared so case 8 stops waiting, and blink is set.
                if (state >= 7 && state <= 9 && (GameCanvas.keyStates[4] < 0 || GameCanvas.keyStates[12] < 0) && game.currentPlayer().isComputer()) {
                    finished2 = true;
                    cursorY = 0;
                    blink = true;
                }
            }
            // The quit key opens menu 42 and sets bit 8 in dirtyFlags. It is ignored once
            // battleOver is set. The return skips the state switch for this frame.
            if (state >= 1 && state <= 12 && GameCanvas.keyStates[18] < 0 && !this.battleOver) {
                ended = true;
                needsRedraw = true;
                savedX = homeX;
                savedY = homeY;
                resetAndOpenMenu(42);
                Sound.stopAll();
                dirtyFlags |= 8;
                return;
            }
            // Input is handled only in subStates -1, 0 and 1. Other subStates, such as 5 from the
            // reveal prompt, leave keys to the switch below.
            if (subState == -1 || subState == 1 || subState == 0) {
                handleInput();
            }
        } else {
            updateMessage();
        }
        switch (state) {
            case 1: {
                // While active, the screen waits until isReadyForInput is false, repeating sound 4
                // + countD whenever player 0 is free. The fourth argument is 100 or 0 depending on
                // isFirstSide. It then shows the title, steps the game and moves to state 2.
                if (this.active) {
                    if (!this.isReadyForInput()) {
                        this.showTitleMessage();
                        game.step();
                        this.setState((byte)2);
                        this.active = false;
                    } else {
                        if (!Sound.isPlayerReady(0)) {
                            Sound.playSound(0, 4 + this.countD, 1, GameScreen.isFirstSide ? 100 : 0, 15);
                        }
                        if (!this.blink && this.phase != 5) {
                            this.needsRedraw = true;
                        }
                    }
                    frameTimer = 0;
                    debugHud = false;
                } else {
                    // In mode 1 frameTimer counts 0 to 4, and on the frame it equals 4 setSaveFlag
                    // runs and the count restarts, so a save is flagged once every five frames.
                    if (game.mode == 1) {
                        if (frameTimer == 4) {
                            this.setSaveFlag(true);
                            frameTimer = 0;
                            debugHud = true;
                        } else {
                            ++frameTimer;
                            debugHud = false;
                        }
                    }
                    if (this.pendingState != -1) {
                        this.state = this.pendingState;
                        this.pendingState = -1;
                    }
                    if (!game.step()) break;
                    this.setState((byte)2);
                    return;
                }
                break;
            }
            case 2: {
                // A skip key held at this point makes the rest of the hand fast-forward.
                // cursorIndex is cleared because state 3 onwards use it as a timer.
                if (GameCanvas.keyStates[4] < 0 || GameCanvas.keyStates[12] < 0) {
                    finished2 = true;
                }
                setState((byte)3);
                cursorIndex = 0;
                return;
            }
            case 3: {
                game.revealing = false;
                this.checkResultState();
                // Outside stage 2 the screen waits while blink is false, which checkResultState
                // decides. Once game.step succeeds, the deal is either animated in state 5 or
                // finished at once.
                if (game.stage != 2 && !this.blink) {
                    return;
                }
                if (!game.step()) break;
                if (!game.skipAnimations) {
                    this.setState((byte)5);
                    return;
                }
                game.finishDeal();
                this.setState((byte)6);
                return;
            }
            case 4: {
                if (this.nextState == -1) {
                    game.updateAnimation(GameCanvas.frameTime);
                } else {
                    game.skipAnimation();
                }
                // Waits for the animation unless key 4 or 12 is pressed. animating3 is set only by
                // case 12, which gives the end-of-hand call finishRound(true, false). Other runs
                // with nextState -1 call finishRound(true, true).
                if (!game.isAnimationDone() && GameCanvas.keyStates[4] >= 0 && GameCanvas.keyStates[12] >= 0) {
                    this.needsRedraw = true;
                    return;
                }
                if (this.nextState != -1) {
                    this.setState(this.nextState);
                    return;
                }
                if (this.animating3) {
                    this.finishRound(true, false);
                    this.animating3 = false;
                    return;
                }
                this.finishRound(true, true);
                return;
            }
            case 5: {
                // While no skip key is pressed, the deal advances by frame time and stays here
                // only while stage is 1. A press finishes the deal, sets fast-forward and moves
                // on.
                if (GameCanvas.keyStates[4] >= 0 && GameCanvas.keyStates[12] >= 0) {
                    game.updateDeal(GameCanvas.frameTime);
                    if (game.stage != 1) {
                        this.setState((byte)6);
                    } else {
                        this.needsRedraw = true;
                    }
                    return;
                }
                this.finished2 = true;
                game.finishDeal();
                this.setState((byte)6);
                return;
            }
            case 6: {
                if (game.stage != 2) {
                    this.cursorIndex += GameCanvas.frameTime;
                    // Proceeds once a skip key is pressed, or once cursorIndex has reached delay
                    // and blink is set.
                    if (GameCanvas.keyStates[4] >= 0 && GameCanvas.keyStates[12] >= 0 && (this.cursorIndex < this.delay || !this.blink)) {
                        return;
                    }
                }
                GameScreen.tickObjects();
                // A turn starts only when play is not armed and at least one player can act;
                // otherwise bets are collected in state 10.
                if (!this.armed && game.playersToAct >= 1) {
                    game.startTurn();
                    this.setState((byte)7);
                    return;
                }
                this.setState((byte)10);
                return;
            }
            case 7: {
                // A human turn always proceeds. A computer turn waits here until blink is set.
                // Status 6 and sound 16 mark the start of the human's turn.
                if (game.currentPlayer().isHuman()) {
                    this.blink = true;
                }
                if (this.blink) {
                    if (game.currentPlayer().isComputer()) {
                        game.currentPlayer().think();
                    } else if (game.currentPlayer().isHuman()) {
                        this.subState = 0;
                        this.player.status = 6;
                        Sound.playSound(0, 16, 1, GameScreen.isFirstSide ? 100 : 0, 0);
                    }
                    this.setState((byte)8);
                    return;
                }
                break;
            }
            case 8: {
                // The computer waits until cursorIndex passes cursorY, unless fast-forwarding, and
                // plays the action sound only on normal speed. chooseOption then runs before the
                // pause in state 9.
                if (game.currentPlayer().isComputer()) {
                    this.cursorIndex += GameCanvas.frameTime;
                    if (this.cursorIndex <= this.cursorY && !this.finished2) break;
                    game.endTurn();
                    if (!this.finished2) {
                        this.playItemSound(false);
                    }
                    this.cursorIndex = 0;
                    this.chooseOption();
                    this.setState((byte)9);
                    return;
                }
                if (!game.currentPlayer().isHuman()) break;
                this.needsRedraw = true;
                if (!GameScreen.canContinue) {
                    this.setState((byte)18);
                    return;
                }
                boolean processed;
                // processTurn returning false means the human has acted. A bet equal to all
                // remaining chips sets status 5, unless status is already 4 or the player has no
                // chips. Clearing finished2 ends any fast-forward.
                if (!(processed = this.processTurn())) {
                    if (this.player.getChips() > 0 && this.player.totalBet == this.player.getChips() && this.player.status != 4) {
                        this.player.status = 5;
                    }
                    game.endTurn();
                    this.countAction();
                    this.playItemSound(true);
                    this.finished2 = false;
                    this.subState = -1;
                    this.setState((byte)9);
                    return;
                }
                break;
            }
            case 9: {
                if (this.finished2) {
                    if (game.currentPlayer().isComputer() && game.skipAnimations) {
                        this.clearPending();
                    }
                    // fast-forward through the remaining turns
                    while (game.playersInHand > 1) {
                        // Computer turns are resolved inside the loop with think and endTurn. A
                        // human turn leaves the loop to state 7, with the previous status kept in
                        // lastPlayerStatus.
                        if (!this.armed && game.hasNextActor()) {
                            game.startTurn();
                            if (game.currentPlayer().isComputer()) {
                                game.currentPlayer().think();
                                game.endTurn();
                                continue;
                            }
                            this.lastPlayerStatus = this.player.status;
                            this.finished2 = false;
                            this.setState((byte)7);
                            return;
                        }
                        // When one or no player is left to act, play becomes armed, or the hand
                        // goes to collection in state 10 if the human is out.
                        if (game.playersToAct <= 1) {
                            if (!this.player.isInHand()) {
                                this.finished2 = false;
                                this.armed = false;
                                this.setState((byte)10);
                                return;
                            }
                            this.armed = true;
                        }
                        game.nextStage();
                        this.countPosition();
                        // Each new stage is stepped and its objects ticked in the same frame.
                        // Stage 6 ends the loop at showdown in state 11.
                        if (game.stage != 6) {
                            game.step();
                            GameScreen.tickObjects();
                            if (game.canAct()) {
                                game.startTurn();
                                if (game.currentPlayer().isComputer()) {
                                    game.currentPlayer().think();
                                    game.endTurn();
                                    continue;
                                }
                                this.lastPlayerStatus = this.player.status;
                                this.finished2 = false;
                                this.armed = false;
                                this.setState((byte)7);
                                return;
                            }
                            this.armed = true;
                            continue;
                        }
                        this.setState((byte)11);
                        return;
                    }
                    this.setState((byte)11);
                    return;
                }
                // Normal speed pauses until cursorIndex reaches 1000, clearing blink meanwhile. It
                // then waits for blink and for the acting player's animation frame to be a
                // multiple of 9 before the next turn or collection.
                this.cursorIndex += GameCanvas.frameTime;
                if (this.cursorIndex < 1000) {
                    this.blink = false;
                    return;
                }
                boolean flag = true;
                if (game.currentPlayer().animation != null) {
                    flag = game.currentPlayer().animation.getFrame() % 9 == 0;
                }
                if (!this.blink || !flag) break;
                if (game.playersInHand <= 1) {
                    this.setState((byte)11);
                    return;
                }
                if (game.hasNextActor()) {
                    if (game.currentPlayer().isHuman()) {
                        this.lastPlayerStatus = this.player.status;
                    }
                    game.startTurn();
                    this.setState((byte)7);
                    return;
                }
                if (game.playersToAct <= 1) {
                    this.armed = true;
                }
                this.setState((byte)10);
                return;
            }
            case 10: {
                // Bets are collected and the stage advances. Stage 6 goes to showdown (11); any
                // other stage deals again (3), armed if nobody can act. With animations on, state
                // 4 runs first and, because nextState is set, it skips the animation and jumps
                // there.
                game.collectBets();
                game.resetBets();
                game.nextStage();
                this.countPosition();
                if (game.stage != 6) {
                    if (!game.canAct()) {
                        this.armed = true;
                    }
                    this.awaitingInput = this.armed || this.finished2;
                    this.nextState = 3;
                } else {
                    game.step();
                    this.nextState = 11;
                }
                if (game.skipAnimations) {
                    this.setState(this.nextState);
                    return;
                }
                this.setState((byte)4);
                return;
            }
            case 11: {
                // setState runs before finishRound, so finishRound sees state 12. In mode 1 the
                // save flag is set and the frame ends.
                if (game.skipAnimations) {
                    game.currentPlayer().setPose(0);
                    this.setAnimation(0);
                }
                this.setState((byte)12);
                this.finishRound(false, true);
                if (game.mode == 1) {
                    this.setSaveFlag(true);
                    return;
                }
                break;
            }
            case 12: {
                // The showdown timer does not run while cards are being revealed.
                if (!game.revealing) {
                    this.cursorIndex += GameCanvas.frameTime;
                }
                if (this.player.isInHand() && game.stage < 5) {
                    if ((GameCanvas.keyStates[2] < 0 || GameCanvas.keyStates[14] < 0 || GameCanvas.keyRepeated(14)) && !game.revealing) {
                        this.needsRedraw = true;
                        game.revealing = true;
                        byte playerPhase;
                        // Each stage reveals up to index 4: stage 2 reveals 5 cards from 0, stage
                        // 3 reveals 2 from 3, and stage 4 reveals 1 from 4.
                        if ((playerPhase = game.stage) == 2) {
                            game.revealCards(0, 5);
                        } else if (playerPhase == 3) {
                            game.revealCards(3, 2);
                        } else if (playerPhase == 4) {
                            game.revealCards(4, 1);
                        }
                    }
                    if (!game.revealing) {
                        Sprite label = textSprites[4];
                        String text = GameCanvas.getString(35);
                        label.drawString(GameCanvas.graphics, text, 41, 201, 3);
                        this.setMenuIndices(4, 11);
                        this.subState = 5;
                    }
                }
                if (game.revealing) {
                    this.setMenuIndices(4, 11);
                    this.subState = 5;
                }
                // Stays until key 4 or 12 is pressed, key 5 or 11 is pressed while not revealing,
                // or cursorIndex reaches 3000.
                if (GameCanvas.keyStates[4] >= 0 && GameCanvas.keyStates[12] >= 0 && (GameCanvas.keyStates[5] >= 0 && GameCanvas.keyStates[11] >= 0 || game.revealing) && this.cursorIndex < 3000) {
                    break;
                }
                game.revealing = false;
                game.nextHand();
                // With no pending result the hand is reset and finishRound follows, either
                // directly or after the state-4 animation via animating3. Otherwise the timer
                // restarts and the showdown stays in state 12.
                if (game.pendingResult == null) {
                    game.collectBets();
                    game.resetHand();
                    this.nextState = -1;
                    dirtyFlags |= 1;
                    if (game.skipAnimations) {
                        this.finishRound(true, false);
                        return;
                    }
                    this.setState((byte)4);
                    this.animating3 = true;
                    return;
                }
                this.cursorIndex = 0;
                this.needsRedraw = true;
                return;
            }
            case 13:
            case 14: {
                this.updatePhase();
                return;
            }
            case 15: {
                // Any of keys 1, 8, 2 or 14 toggles confirmPending. With none of those, pressing
                // 18, 5 or 11 acts on the current choice. With none of those either, key 19 goes
                // straight to the stats screen.
                if (GameCanvas.keyStates[1] >= 0 && GameCanvas.keyStates[8] >= 0 && GameCanvas.keyStates[2] >= 0 && GameCanvas.keyStates[14] >= 0) {
                    if (GameCanvas.keyStates[18] >= 0 && GameCanvas.keyStates[5] >= 0 && GameCanvas.keyStates[11] >= 0) {
                        if (GameCanvas.keyStates[19] < 0) {
                            computeStats();
                            exitCode = 2;
                            needsRedraw = true;
                            setMenuIndices(-1, -1);
                            openScreen(8);
                            return;
                        }
                        break;
                    }
                    if (this.confirmPending) {
                        dirtyFlags |= 1;
                        // When stateFlags[4] is 1, the value at cardTable[activeCard][1] is
                        // checked against column 4 of the level row. Reaching it loads
                        // currentResource and opens menu 80; otherwise screen 8 opens.
                        int limit = levelTable[stateFlags[6]][4];
                        if (stateFlags[4] == 1) {
                            if (cardTable[activeCard][1] >= limit) {
                                ended = true;
                                needsRedraw = true;
                                savedX = homeX;
                                baseCost = levelTable[stateFlags[6]][4];
                                GameCanvas.loadResource(currentResource, 2);
                                resetAndOpenMenu(80);
                                return;
                            }
                            exitCode = 2;
                            openScreen(8);
                            return;
                        }
                        needsRedraw = true;
                        // A restart gives the player 100 stake units, for example 500 chips when
                        // stakeUnit is 5. The player is seated at index 0 and the state machine
                        // restarts at state 1.
                        player.setChips(100 * game.stakeUnit);
                        player.reset();
                        player.seatState = 1;
                        game.addPlayer(player, 0);
                        game.startGame();
                        setState((byte)1);
                        return;
                    }
                    exitCode = 2;
                    setMenuIndices(-1, -1);
                    needsRedraw = true;
                    computeStats();
                    openScreen(8);
                    return;
                }
                confirmPending = !confirmPending;
                animating2 = true;
                return;
            }
            case 16: {
                // Waits until no message is running, then returns to state 1 and opens screen 12.
                if (busy) break;
                setState((byte)1);
                abortRequested = true;
                needsRedraw = true;
                tick();
                openScreen(12);
                return;
            }
            case 18: {
                checkTimeout();
                break;
            }
            default:
                break;
        }
        return;
    }
    // Runs only once the hand has ended. animating asks for one extra redraw and is then cleared.
    updateMenu();
    if (animating) {
        needsRedraw = true;
        animating = false;
    }
}

/**
 * True only while state 4 is running the frame-timed animation with no target state, which is the
 * run that ends in finishRound.
 */
public final boolean isIdle() {
    if (this.state == 4 && this.nextState == -1) {
        return true;
    }
    return false;
}

private void updateSubStep() throws Exception {
    // Acts when dealCount is 4, 7, 10, 13 and so on. Counts 7, 13, 19 and so on, where (dealCount
    // - 1) is a multiple of 6, draw the history graph in stage 1. Counts 4, 10, 16 and so on draw
    // the item table in stage 1 and wrap phase2 from 4 to 0.
    if (this.dealCount > 1 && (this.dealCount - 1) % 3 == 0) {
        if (game.stage == 1 || GameScreen.pendingBonusRounds > 0) {
            --GameScreen.pendingBonusRounds;
            if ((this.dealCount - 1) % 6 == 0) {
                if (game.stage == 1) {
                    this.drawHistoryGraph();
                    return;
                }
                // Outside stage 1, pending rounds are cleared after the decrement above.
                GameScreen.pendingBonusRounds = 0;
                return;
            }
            if (GameScreen.phase2 == 4) {
                GameScreen.phase2 = 0;
            }
            if (game.stage == 1) {
                this.drawItemTable();
                return;
            }
            GameScreen.pendingBonusRounds = 0;
            return;
        }
        // When neither stage 1 nor pending rounds apply, counts 4, 10, 16 and so on move phase2
        // from 2 to 3.
        if ((this.dealCount - 1) % 6 != 0 && GameScreen.phase2 == 2) {
            GameScreen.phase2 = 3;
        }
    }
}

}
