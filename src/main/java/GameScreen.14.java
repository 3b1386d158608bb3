/**
 * Runs a card-game screen as a numbered byte state machine. setState moves into a state, priming
 * flags, cursor, menu indices and sounds for it, and tick, called per frame, repaints the shared
 * layers only while needsRedraw or animating2 ask for it, then runs the logic of the current
 * state. finishRound turns the score and rule type held in the shared GameState into the next
 * state, reading level rows picked by stateFlags[6]. startStage and runStage spread resource
 * loading over numbered steps, one step per call, and unloadResources drops what those steps
 * built. Most fields are static, so every GameScreen shares them.
 */
public final class GameScreen extends GameCanvas {
    public static boolean soundOn;
    /**
     * Forces the success branch of finishRound once, whatever the score, and is cleared there.
     */
    public static boolean cheatFlagF;
    static Sprite[] bgSprites;
    static Sprite[] buttonSprites;
    static Sprite[] textSprites;
    public static boolean blinkPhase;
    public boolean confirmPending;
    public int[] cellValues;
    /**
     * Entry 6 selects the row of levelDataTable and levelTable used by finishRound, and entry 4
     * switches between advance rules there.
     */
    public int[] stateFlags;
    public int bonusLevel;
    public boolean finished;
    public int command;
    public int combo;
    /**
     * Current state; setState compares it with the requested state before assigning, so entry work
     * such as counting or recording a result runs only on a real change.
     */
    public byte state;
    public byte byteS = -1;
    /**
     * setState sets this to -1 or 5, always paired with a matching menu index call.
     */
    public byte subState;
    public byte actionPending;
    public byte byteW;
    public byte byteX;
    public int energy;
    public static GameState game;
    public int intAB;
    public int elapsed;
    public int bonusCount;
    public int animFrame;
    public PlayerData player;
    public boolean canSkip;
    public boolean actionPending2;
    public int cursorX;
    public byte byteAL;
    public boolean cancelled;
    public String message;
    public String pageText;
    public boolean animating;
    public boolean autoPlay;
    /**
     * tick clears this at the end of each frame except in state 1, where it stays set so the
     * shared layers are painted every frame.
     */
    public boolean needsRedraw;
    public boolean animating2;
    /**
     * Together with cheatEnabled, suppresses player info, soft keys and table drawing in tick.
     */
    public boolean abortRequested;
    public boolean cheatEnabled;
    public boolean ended;
    public boolean active;
    public boolean armed;
    public boolean awaitingInput;
    public boolean finished2;
    public byte byteAQ;
    public int cursorIndex;
    public int cursorY;
    public int delay;
    /**
     * Countdown for state 9: setState starts it at 52 and tick takes 10 off per frame while it is
     * non-negative.
     */
    public int intAV;
    /**
     * Lower bound applied on entering state 3, depending on the game phase.
     */
    public int intAW;
    public int intAX;
    public boolean blink;
    /**
     * Entry 0 counts transitions into state 1 from another state; entries 8 and 9 count phase-6
     * results in setState.
     */
    public int[] counters;
    public int bonus;
    public int bonusBase;
    public static GameScreen instance;
    public static boolean busy;
    public static boolean layoutFlag;
    public static int selection;
    public static String statusText;
    public static String titleText;
    public static boolean optionChosen;
    static boolean timeoutPending;
    static String loadingText;
    static int loadCount;
    static boolean stageReady;
    static boolean panelsReady;
    static int tableSize;
    /**
     * Row activeCard, column 1, is compared with a level requirement in finishRound.
     */
    int[][] cardTable;
    int activeCard;
    static boolean canContinue = false;
    static String currentResource;
    int dealIndex;
    /**
     * Cleared or set by setState depending on the state being entered.
     */
    public static boolean autoAdvance = true;
    /**
     * Summed from frameDelta in checkTimeout and reset on entering states 18, 21 and 22.
     */
    public static int idleTicks;
    public static boolean busyFlag = false;
    public static boolean exitFlag = false;
    public static boolean exitRequested = false;
    /**
     * While negative, entering state 1 resets dealIndex to 0; a non-negative value keeps the
     * current deal position.
     */
    public static byte pendingDeal = -1;
    /**
     * The event fields below are set by startStage and advanced by runStage.
     */
    public static int eventType;
    public static int eventStep;
    public static int eventLength;
    public static boolean eventActive;
    public static boolean eventDone;
    public static boolean eventVisible;
    public static boolean clearScreen;
    /**
     * Nine slots, all set to null by unloadResources.
     */
    public static Button[] buttons = new Button[9];
    public static boolean battleOver;
    public static Sprite[] badgeSprites;
    public static Sprite[] extraImages;

    /**
     * Per-frame work in a fixed order: force redraw flags, paint the shared layers, run the
     * per-state switch, then draw the table and soft keys and clear needsRedraw. The table and
     * soft keys come last so they sit above what the state-specific code painted.
     */
    private void tick() throws Exception {
        // A special turn in states 7 to 9, or a refresh request from the game, turns on both
        // redraw flags so the shared layers below repaint this frame.
        if (state >= 7 && state <= 9 && game.getTurn().isSpecial()) {
            needsRedraw = true;
            animating2 = true;
        }
        if (game.needsRefresh()) {
            needsRedraw = true;
            animating2 = true;
        }
        if (needsRedraw) {
            if (ended) {
                return;
            }
            if (ended) {
                return;
            }
            animating2 = true;
            drawFrame();
            // abortRequested and cheatEnabled suppress player info here and the soft keys and
            // table further down, so finishRound can call tick for a partial repaint.
            if (!abortRequested && !cheatEnabled) {
                drawPlayerInfo();
            }
            // The stage update runs only on special turns in states 7 to 9, and only while blink
            // is false, except that state 8 ignores blink; a tall layout first adds one frame of
            // wait.
            if ((state == 7 || state == 8 || state == 9) && game.getTurn().isSpecial() && (!blink || state == 8)) {
                if (game.tallLayout) {
                    addWait(GameCanvas.frameDelta);
                }
                updateStage();
            }
            if (cancelled || state == 2) {
                game.drawOverlay(GameCanvas.graphics);
            }
            // While busy, a message is drawn in place of the sub-step update.
            if (busy) {
                drawMessage();
            } else {
                updateSubStep();
            }
            drawHeaderLabel();
            // The panel needs an unlocked player and either a state from 3 to 11 other than 4 with
            // phase above 1, or an online player in state 11 or 12. It is drawn at y 199, or 206
            // on a tall layout.
            if (!player.isLocked() && (state >= 3 && state <= 11 && game.phase > 1 && state != 4 || player.isOnline() && (state == 11 || state == 12))) {
                int y = 199;
                if (game.tallLayout) {
                    y = 206;
                }
                drawPanel(132, y, canSkip, cursorX);
            }
        }
        switch (state) {
            case 1:
                if (active) {
                    updatePanel(true);
                    drawSoftKeys();
                }
                break;
            case 3:
                // State 3 acts only in phases 3 to 5: without awaitingInput it redraws everything
                // every frame, with it only when a redraw was requested.
                if (!ended && game.phase > 2 && game.phase < 6) {
                    if (!awaitingInput) {
                        redrawAll();
                        break;
                    } else {
                        if (needsRedraw) {
                            redrawAll();
                        }
                        break;
                    }
                }
                break;
            case 5:
            case 6:
                if (game.phase > 2 && game.phase < 6) {
                    if (needsRedraw) {
                        redrawAll();
                    }
                    drawItemList();
                }
                break;
            case 9:
                // Non-special turns set blink at once. On a special turn, starting from 52 the
                // value goes 42, 32, 22, 12, 2 and then -8 over six frames, and the seventh frame
                // sets blink, which lets the stage update in the block above resume.
                if (game.getTurn().isSpecial()) {
                    if (intAV >= 0) {
                        intAV -= 10;
                        break;
                    } else {
                        blink = true;
                        break;
                    }
                } else {
                    blink = true;
                    break;
                }
            case 12:
                if (needsRedraw) {
                    // Result banner: fills a 40-pixel band from y 3 with color 12296, then paints
                    // frames 6 and 7 centered horizontally at y 2 and y 42; the clip is restored
                    // to the full screen so the later drawing is not cut off.
                    Sprite badge = badgeSprites[18];
                    GameCanvas.graphics.setClip(0, 3, GameCanvas.screenWidth(), 40);
                    GameCanvas.graphics.setColor(12296);
                    GameCanvas.graphics.fillRect(0, 3, GameCanvas.screenWidth(), 40);
                    GameCanvas.graphics.setClip(0, 0, GameCanvas.screenWidth(), GameCanvas.screenHeight());
                    badge.selectPalette(1);
                    badge.paintFrame(GameCanvas.graphics, 6, (GameCanvas.screenWidth() >> 1) + 0, 2, 1);
                    badge.paintFrame(GameCanvas.graphics, 7, (GameCanvas.screenWidth() >> 1) + 0, 42, 1);
                    int textWidth = GameCanvas.screenWidth() - 8;
                    int lineIndex = 0;
                    String text;
                    if ((text = game.resultText) != null) {
                        // When the first entry of the wrap result is above 2, the style is shifted
                        // right by 3 for this draw and then put back, so other text drawn with
                        // this sprite keeps its style.
                        short[] lineCounts = textSprites[4].wrapText(text, textWidth);
                        int savedStyle = textSprites[4].getStyle();
                        if (lineCounts[0] > 2) {
                            textSprites[4].setStyle(savedStyle >> 3);
                        }
                        this.drawLabelOffset(textSprites[4], lineIndex, text, GameCanvas.screenWidth() >> 1, 20, textWidth, 32, 0, 3);
                        if (lineCounts[0] > 2) {
                            textSprites[4].setStyle(savedStyle);
                        }
                        game.drawResult(GameCanvas.graphics);
                    }
                }
                break;
            case 13:
            case 14:
                // States 13 and 14 wait until no message is busy before starting the phase, so the
                // phase begins only after the message is gone.
                if (!busy) {
                    startPhase();
                }
                break;
            case 15:
                if (!ended) {
                    drawDialog(GameCanvas.getText(64), GameCanvas.getText(5), GameCanvas.getText(6), confirmPending);
                }
                break;
            case 18:
                // States 18 to 20 are static screens: the menu indices are set every frame, but
                // the screen is painted only once per redraw request, and needsRedraw is cleared
                // right after.
                setMenuIndices(1, -1);
                if (needsRedraw) {
                    Sprite title = textSprites[0];
                    Sprite caption = textSprites[4];
                    Sprite pointer = textSprites[3];
                    Sprite pointerSheet = buttonSprites[7];
                    Sprite frame = badgeSprites[18];
                    GameCanvas.fillBackground(0);
                    GameCanvas.drawBox(0, 20, GameCanvas.screenWidth(), 185);
                    pointerSheet.selectPalette(0);
                    pointerSheet.paintRegion(GameCanvas.graphics, 0, 104, 79, 0, 0, 0);
                    frame.selectPalette(1);
                    frame.paintRegion(GameCanvas.graphics, 4, 104, 76, 0, 0, 0);
                    frame.paintRegion(GameCanvas.graphics, 5, 104, 113, 0, 0, 0);
                    bgSprites[7].paintRegion(GameCanvas.graphics, 0, 113, 78, 0, 0, 0);
                    String label1 = GameCanvas.getText(28);
                    caption.drawString(GameCanvas.graphics, label1, 88, 74, 3);
                    String label2 = GameCanvas.getText(26);
                    caption.drawString(GameCanvas.graphics, label2, 139, 74, 3);
                    String label3 = GameCanvas.getText(31);
                    caption.drawString(GameCanvas.graphics, label3, 113, 59, 3);
                    String label4 = GameCanvas.getText(30);
                    caption.drawString(GameCanvas.graphics, label4, 113, 91, 3);
                    drawLabel(pointer, 4, GameCanvas.getText(10), 104, 36, 33);
                    drawLabelOffset(title, 1, GameCanvas.getText(11), 5, 31, 203, GameCanvas.screenHeight(), 0, 20);
                    drawLabelOffset(title, 0, GameCanvas.getText(12), 5, 104, 203, GameCanvas.screenHeight(), 0, 20);
                    if (!abortRequested && !cheatEnabled) {
                        drawSoftKeys();
                    }
                    needsRedraw = false;
                }
                break;
            case 19:
                setMenuIndices(1, -1);
                if (needsRedraw) {
                    Sprite title = textSprites[0];
                    Sprite caption = textSprites[3];
                    Sprite pointerSheet = buttonSprites[7];
                    Sprite frame = badgeSprites[18];
                    GameCanvas.fillBackground(0);
                    GameCanvas.drawBox(0, 35, GameCanvas.screenWidth(), 110);
                    pointerSheet.selectPalette(0);
                    // The clip limits the pointer sheet to the band from y 35, 114 pixels high,
                    // and is then reset to the full screen before the frames and labels are drawn.
                    GameCanvas.setClipArea(0, 35, GameCanvas.screenWidth(), 114);
                    pointerSheet.paintRegion(GameCanvas.graphics, 0, 104, 35, 0, 0, 0);
                    GameCanvas.setClipArea(0, 0, GameCanvas.screenWidth(), GameCanvas.screenHeight());
                    frame.selectPalette(1);
                    frame.paintRegion(GameCanvas.graphics, 4, 104, 70, 0, 0, 0);
                    frame.paintRegion(GameCanvas.graphics, 5, 104, 67, 0, 0, 0);
                    drawLabel(caption, 4, GameCanvas.getText(243), 7, 30, 36);
                    drawLabelOffset(title, 0, GameCanvas.getText(244), 16, 25, 186, 84, 0, 3);
                    if (!abortRequested && !cheatEnabled) {
                        drawSoftKeys();
                    }
                    needsRedraw = false;
                }
                break;
            case 20:
                setMenuIndices(1, -1);
                if (needsRedraw) {
                    Sprite title = textSprites[0];
                    Sprite caption = textSprites[3];
                    Sprite pointerSheet = buttonSprites[7];
                    Sprite frame = badgeSprites[18];
                    GameCanvas.fillBackground(0);
                    GameCanvas.drawBox(0, 35, GameCanvas.screenWidth(), 110);
                    pointerSheet.selectPalette(0);
                    GameCanvas.setClipArea(0, 35, GameCanvas.screenWidth(), 114);
                    pointerSheet.paintRegion(GameCanvas.graphics, 0, 104, 35, 0, 0, 0);
                    GameCanvas.setClipArea(0, 0, GameCanvas.screenWidth(), GameCanvas.screenHeight());
                    frame.selectPalette(1);
                    frame.paintRegion(GameCanvas.graphics, 4, 104, 70, 0, 0, 0);
                    frame.paintRegion(GameCanvas.graphics, 5, 104, 67, 0, 0, 0);
                    drawLabel(caption, 4, GameCanvas.getText(243), 7, 30, 36);
                    // State 20 matches state 19 except that its body text is entry 245 instead of
                    // 244.
                    drawLabelOffset(title, 0, GameCanvas.getText(245), 16, 25, 186, 84, 0, 3);
                    if (!abortRequested && !cheatEnabled) {
                        drawSoftKeys();
                    }
                    needsRedraw = false;
                }
                break;
            default:
                break;
        }
        // The table is drawn from state 2 on, or in state 1 once it has been entered more than
        // once, that is when counters[0] is above 1.
        if ((needsRedraw || animating2) && (state > 1 || counters[0] > 1) && !abortRequested && !cheatEnabled) {
            drawTable();
        }
        if (needsRedraw) {
            if (!abortRequested && !cheatEnabled) {
                drawSoftKeys();
            }
            // State 1 keeps needsRedraw set, so its panel and the shared layers repaint on every
            // frame.
            if (state != 1) {
                needsRedraw = false;
            }
        }
    }

    /**
     * Each case sets the fields for the new state and assigns state before returning. Cases 13, 14
     * and 16 assign it before calling preparePhase, updateLayout or showMessage, so those calls
     * see the new state, while case 3 calls computeStats before the assignment, so it still sees
     * the old one.
     */
    private void setState(byte newState) throws Exception {
        // Whenever the current state is 12, including re-entry into 12, sound 3 on player 0 is
        // stopped before the switch.
        if (state == 12 && SoundPlayer.isPlayerReady(0) && SoundPlayer.getCurrentSound() == 3) {
            SoundPlayer.stopSound(0);
        }

        switch (newState) {
            case 1:
                canSkip = false;
                cursorX = 0;
                actionPending2 = false;
                ended = false;
                needsRedraw = true;
                optionChosen = false;
                armed = false;
                finished2 = false;
                byteAL = 0;
                subState = -1;
                delay = 2000;
                // The count rises only on a change into state 1, and while it is at most 1 the
                // menu indices become (4, 2) when active, otherwise (4, 11).
                if (state != newState) {
                    counters[0]++;
                }

                byteAQ = 6;
                if (counters[0] <= 1) {
                    if (active) {
                        this.setMenuIndices(4, 2);
                    } else {
                        this.setMenuIndices(4, 11);
                    }
                }

                if (pendingDeal < 0) {
                    dealIndex = 0;
                }

                state = newState;
                return;
            case 2:
                armed = false;
                finished2 = false;
                cursorY = 0;
                awaitingInput = true;
                cursorIndex = 0;
                needsRedraw = true;
                state = newState;
                return;
            case 3:
                intAX = 0;
                if (!awaitingInput) {
                    ;
                }

                blink = true;
                // intAW is raised to a floor for the phase: 0 in phase 3, 3 in phase 4, 4 in phase
                // 5, and any other phase forces it to 0. For example, 1 becomes 3 in phase 4,
                // while 5 stays 5.
                if (game.phase == 3) {
                    if (intAW < 0) {
                        intAW = 0;
                    }
                } else if (game.phase == 4) {
                    if (intAW < 3) {
                        intAW = 3;
                    }
                } else if (game.phase == 5) {
                    if (intAW < 4) {
                        intAW = 4;
                    }
                } else {
                    intAW = 0;
                }

                cancelled = false;
                if (game.phase > 1) {
                    autoAdvance = false;
                }

                cursorIndex = 0;
                needsRedraw = true;
                computeStats();
                if (game.phase >= 3) {
                    subState = -1;
                    setMenuIndex(4);
                }

                state = newState;
                return;
            case 4:
                needsRedraw = true;
                // Recurring rule: with more than one remaining or an online player, subState
                // becomes 5 with menu (4, 11); otherwise subState is -1 with menu index 4.
                if (game.remaining > 1 || player.isOnline()) {
                    subState = 5;
                    this.setMenuIndices(4, 11);
                    state = newState;
                    return;
                }

                subState = -1;
                this.setMenuIndex(4);
                state = newState;
                return;
            case 5:
                // State 5 applies the remaining/online rule only in phase 1, but sets autoAdvance
                // and requests a redraw in every phase.
                if (game.phase == 1) {
                    if (game.remaining > 1 || player.isOnline()) {
                        subState = 5;
                        this.setMenuIndices(4, 11);
                        autoAdvance = true;
                        needsRedraw = true;
                        state = newState;
                        return;
                    }

                    subState = -1;
                    this.setMenuIndex(4);
                }

                autoAdvance = true;
                needsRedraw = true;
                state = newState;
                return;
            case 6:
                cursorIndex = 0;
                if (!awaitingInput) {
                    ;
                }

                blink = true;
                cancelled = false;
                needsRedraw = true;
                if (game.phase >= 3) {
                    if (game.remaining > 1 || player.isOnline()) {
                        subState = 5;
                        this.setMenuIndices(4, 11);
                        state = newState;
                        return;
                    }

                    subState = -1;
                    this.setMenuIndex(4);
                }

                state = newState;
                return;
            case 7:
                // On a special turn, unless finished2 is set, the countdown, blink and menu are
                // reset; bonus gets a fresh value from randomInt(0, 3) either way.
                if (game.getTurn().isSpecial()) {
                    if (!finished2) {
                        intAV = 0;
                        blink = false;
                        subState = 5;
                        this.setMenuIndices(4, 11);
                    } else {
                        blink = true;
                    }

                    bonus = GameCanvas.randomInt(0, 3);
                    cursorY = bonus * 0;
                } else {
                    intAV = 0;
                    cursorY = 0;
                    blink = false;
                }

                needsRedraw = true;
                state = newState;
                return;
            case 8:
                cursorIndex = 0;
                if (game.getTurn().isSpecial()) {
                    if (!finished2) {
                        subState = 5;
                        this.setMenuIndices(4, 11);
                    }
                } else {
                    autoAdvance = false;
                    // On a normal turn the menu index is set only when subState is not 1, so a
                    // subState of 1 is left as it is.
                    if (subState != 1) {
                        this.setMenuIndex(4);
                    }
                }

                needsRedraw = true;
                state = newState;
                return;
            case 9:
                if (game.getTurn().isSpecial()) {
                    if (!finished2) {
                        // Starts the state 9 countdown in tick at 52; with finished2 set on a
                        // special turn blink is set at once and the countdown is skipped.
                        intAV = 52;
                        blink = false;
                        subState = 5;
                        this.setMenuIndices(4, 11);
                    } else {
                        blink = true;
                    }
                } else {
                    intAV = 52;
                    blink = false;
                }

                needsRedraw = true;
                state = newState;
                return;
            case 10:
                needsRedraw = true;
                // The menu is changed only after phase 5, so earlier phases keep their menu in
                // state 10.
                if (game.phase > 5) {
                    subState = -1;
                    this.setMenuIndex(4);
                }

                state = newState;
                return;
            case 11:
                cancelled = false;
                needsRedraw = true;
                subState = -1;
                this.setMenuIndex(4);
                state = newState;
                return;
            case 12:
                // Only on first entry into 12 is the result recorded, so re-entry records it once.
                // Offline phase-6 games add to counters[8], and phase-6 wins, online or not, add
                // to counters[9]. Sound 21 plays for a win and 22 otherwise, with the fourth
                // argument 100 or 0 chosen by blinkPhase.
                if (state != 12) {
                    cursorIndex = 0;
                    game.recordResult();
                    if (game.phase == 6 && !player.isOnline()) {
                        counters[8]++;
                    }

                    if (player.hasWon()) {
                        if (game.phase == 6) {
                            counters[9]++;
                        }

                        SoundPlayer.playSound(0, 21, 1, blinkPhase ? 100 : 0, 0);
                    } else {
                        SoundPlayer.playSound(0, 22, 1, blinkPhase ? 100 : 0, 0);
                    }
                }

                if (game.tallLayout) {
                    autoAdvance = true;
                }

                needsRedraw = true;
                subState = 5;
                this.setMenuIndices(4, 11);
                state = newState;
                return;
            case 13:
            case 14:
                // State 13 or 14 is assigned before preparePhase and updateLayout, and
                // optionChosen is set so the chosen option is flagged for what follows.
                autoAdvance = false;
                needsRedraw = true;
                state = newState;
                preparePhase();
                subState = -1;
                setMenuIndices(1, -1);
                optionChosen = true;
                updateLayout();
                return;
            case 15:
                needsRedraw = true;
                animating2 = true;
                // busy is cleared so tick draws the dialog of state 15 and not a message.
                busy = false;
                this.setMenuIndices(1, 6);
                state = newState;
                return;
            case 16:
                needsRedraw = true;
                autoAdvance = false;
                subState = -1;
                state = newState;
                setMenuIndices(-1, -1);
                Object none = null;
                String text;
                // Entry 66 is used when the game count is above 1 and entry 65 otherwise; a
                // newline is put in front when a non-empty message already exists.
                if (game.getCount() > 1) {
                    text = GameCanvas.getText(66);
                } else {
                    text = GameCanvas.getText(65);
                }

                if (this.getMessage() != null && this.getMessage().length() >= 1) {
                    this.showMessage("\n" + text, false);
                    return;
                }

                this.showMessage(text, false);
                return;
            case 18:
                idleTicks = 0;
                setMenuIndices(-1, -1);
                state = newState;
                needsRedraw = true;
                animating2 = true;
                return;
            case 21:
                idleTicks = 0;
                setMenuIndices(1, -1);
                state = newState;
                needsRedraw = true;
                animating2 = true;
                // State 21 also clears pending input, so keys pressed before the switch are not
                // applied to the new screen.
                GameCanvas.resetInput();
                return;
            case 22:
                idleTicks = 0;
                setMenuIndices(1, 5);
                state = newState;
                needsRedraw = true;
                animating2 = true;
                break;
            default:
                break;
        }
    }

    /**
     * Maps the turn mode: modes 0 to 2 become 3, mode 3 becomes 2, and modes 4 and 5 are set again
     * as they are; other modes do nothing. Each handled mode redraws the current player and ORs
     * flags into playerFlags, and on a tall layout starts the animation for the new mode.
     */
    private void chooseOption() {
        switch (game.getTurn().mode) {
            case 0:
            case 1:
            case 2:
                game.getTurn().setMode(3);
                game.drawPlayer(GameCanvas.graphics, 2, game.currentPlayer);
                // The hand value modulo 9 is ORed in; for a non-negative value the result is 0 to
                // 8, so a hand value of 23 adds 5, which sets bits 0 and 2.
                GameState.playerFlags[game.currentPlayer] |= game.players[game.currentPlayer].hand.value() % 9;
                if (game.tallLayout) {
                    setAnimation(3);
                    return;
                }
                break;
            case 3:
                game.getTurn().setMode(2);
                game.drawPlayer(GameCanvas.graphics, 2, game.currentPlayer);
                GameState.playerFlags[game.currentPlayer] |= game.players[game.currentPlayer].hand.value() % 9;
                if (game.tallLayout) {
                    setAnimation(2);
                    return;
                }
                break;
            case 4:
                game.getTurn().setMode(4);
                game.drawPlayer(GameCanvas.graphics, 4, game.currentPlayer);
                // Mode 4 ORs a fixed high bit instead of a hand-derived value, and draws with 4 in
                // place of 2.
                GameState.playerFlags[game.currentPlayer] |= 0x40000;
                if (game.tallLayout) {
                    setAnimation(4);
                    return;
                }
                break;
            case 5:
                game.getTurn().setMode(5);
                game.drawPlayer(GameCanvas.graphics, 2, game.currentPlayer);
                GameState.playerFlags[game.currentPlayer] |= game.players[game.currentPlayer].hand.value() % 9;
                if (game.tallLayout) {
                    setAnimation(5);
                }
                break;
            default:
                break;
        }
    }

    /**
     * While slots 5, 11 and 18 are all non-negative, idle time builds up; once it reaches 300, for
     * example after six frames of 50, the menu indices are set to (1, -1) on each call. If any
     * slot is negative, the menu is cleared, a redraw is requested, canContinue is set, save data
     * is built and the screen moves to state 8.
     */
    private void checkTimeout() throws Exception {
        if (GameCanvas.slotValues[5] >= 0 && GameCanvas.slotValues[11] >= 0 && GameCanvas.slotValues[18] >= 0) {
            idleTicks += GameCanvas.frameDelta;
            if (idleTicks >= 300) {
                setMenuIndices(1, -1);
            }

            return;
        }

        setMenuIndices(-1, -1);
        animating2 = true;
        idleTicks = 0;
        needsRedraw = true;
        canContinue = true;
        buildSaveData(false);
        setState((byte) 8);
    }

    /**
     * Three outcomes: success when the score is positive with fewer than two attempts, or when
     * cheatFlagF is set; a score of zero or less; or a positive score with two or more attempts.
     * With changeState false only the fields change and no state or sound is set, except that the
     * last branch still repaints.
     */
    private void finishRound(boolean changeState, boolean passed) throws Exception {
        // The game update gets true only for a passed round when no state change is requested.
        game.update(!changeState && passed);
        // && binds tighter than ||, so cheatFlagF alone is enough to take this branch.
        if (player.getScore() > 0 && game.attempts < 2 || cheatFlagF) {
            if (cheatFlagF) {
                cheatFlagF = false;
            }

            if (game.gameType == 0) {
                animFrame = 1;
                if (game.ruleType == 1) {
                    // ruleType 1 reads elapsed and bonusCount from columns 7 and 8 of the level
                    // row, the first step pair, and counts the step in byteW.
                    int levelIndex = stateFlags[6];
                    elapsed = levelDataTable[levelIndex][7];
                    bonusCount = levelDataTable[levelIndex][8];
                    byteW++;
                }

                // ruleType 2 sets elapsed to 1 when the second player scored nothing on a passed
                // round.
                if (game.ruleType == 2 && game.players[1].getScore() == 0 && passed) {
                    elapsed = 1;
                }
            } else if (game.ruleType == 1 && game.gameType == 1) {
                elapsed = player.getScore();
            }

            if (changeState) {
                setState((byte) 13);
                SoundPlayer.playSound(0, 1, 1, blinkPhase ? 100 : 0, 0);
            }

            combo = 1;
        } else if (player.getScore() <= 0) {
            int advance = 0;
            if (game.gameType == 0) {
                if (game.ruleType == 1) {
                    if (!passed) {
                        // Column 6 of the level row holds the step count, and each step is a pair
                        // starting at column 7: (elapsed, bonusCount) sit at 7 + (animFrame - 1) *
                        // 2 and the column after. With animFrame 2 and a step count of at least 2,
                        // columns 9 and 10 are read and byteW rises; beyond the step count byteX
                        // rises instead. A passed round under ruleType 1 changes neither and
                        // leaves advance at 0.
                        int levelIndex = stateFlags[6];
                        int stepCount = levelDataTable[levelIndex][6];
                        if (animFrame <= stepCount) {
                            elapsed = levelDataTable[levelIndex][7 + (animFrame - 1) * 2];
                            bonusCount = levelDataTable[levelIndex][7 + (animFrame - 1) * 2 + 1];
                            advance = 1;
                        }

                        if (advance != 0) {
                            byteW += 1;
                        } else {
                            byteX += 1;
                        }
                    }
                } else {
                    if (game.ruleType == 2 && passed) {
                        elapsed = 0;
                    }

                    // For other rule types the first three frames advance, except when
                    // stateFlags[4] is 2, where only frame 1 advances.
                    if (animFrame <= 3) {
                        if (stateFlags[4] != 2) {
                            advance = 1;
                        } else if (animFrame == 1) {
                            advance = 1;
                        } else {
                            advance = 0;
                        }
                    }
                }

                // Advancing moves to state 13 with sound 1, and not advancing moves to state 14
                // with sound 2.
                if (advance != 0) {
                    if (changeState) {
                        setState((byte) 13);
                        SoundPlayer.playSound(0, 1, 1, blinkPhase ? 100 : 0, 0);
                    }
                } else if (changeState) {
                    setState((byte) 14);
                    SoundPlayer.playSound(0, 2, 1, blinkPhase ? 100 : 0, 0);
                }

                combo = 1;
            } else {
                // Outside game type 0 the round ends, moving to state 15 after game.advance,
                // unless stateFlags[4] is 1 and the active card's column 1 is still below column 4
                // of levelTable for the level; in that case it moves to state 14 with sound 2.
                int required = levelTable[stateFlags[6]][4];
                if (stateFlags[4] != 1 || cardTable[activeCard][1] >= required) {
                    active = false;
                    if (changeState) {
                        game.advance();
                        setState((byte) 15);
                    }

                    return;
                }

                if (changeState) {
                    setState((byte) 14);
                    SoundPlayer.playSound(0, 2, 1, blinkPhase ? 100 : 0, 0);
                }
            }
        } else {
            // Positive score with two or more attempts: the screen goes inactive, and when the
            // game is over after advancing, state 16 takes over.
            active = false;
            if (changeState) {
                game.advance();
                if (game.isOver()) {
                    setState((byte) 16);
                    return;
                }
            }

            if (game.hasNext()) {
                if (changeState) {
                    setState((byte) 1);
                }

                // cheatEnabled is set, even without a state change, so the tick just below
                // repaints without player info, soft keys or table; state 12 is queued only after
                // that frame.
                cheatEnabled = true;
                needsRedraw = true;
                tick();
                if (changeState) {
                    queueState(12);
                }
            } else if (changeState) {
                setState((byte) 1);
            }
        }

    }

    /**
     * Resets the event counters and stores the type; type 1 sets its length to 32, and every type,
     * type 1 included by falling through, sets eventVisible and clearScreen. Other types keep the
     * previous eventLength.
     */
    private static void startStage(int stage) {
        eventDone = false;
        eventActive = true;
        eventStep = 0;
        eventType = stage;
        switch (eventType) {
            case 1:
                eventLength = 32;
            default:
                eventVisible = true;
                clearScreen = true;
        }
    }

    /**
     * Runs one step of the type-1 loading script per call. Each step reads from whichever resource
     * is open, so the order is fixed: /2 is open for steps 0 to 5, /17 for 6 to 7, /13 for 8 to
     * 11, /9 for 12 to 17, /10 for 18 to 25, and /7 and /8 open and close within steps 27 and 29.
     * Unlisted steps load nothing but still repaint and wait.
     */
    private void runStage() {
        if (eventType == 1) {
            switch (eventStep) {
                case 0:
                    // Step 0 clears exitRequested and, with it, battleOver.
                    if (exitRequested) {
                        exitRequested = false;
                        if (battleOver) {
                            battleOver = false;
                        }
                    }

                    // Without busyFlag or exitFlag the menu state is reset, otherwise resources
                    // are released; exceptions from either are ignored so loading goes on.
                    if (!busyFlag && !exitFlag) {
                        try {
                            resetMenuState();
                        } catch (Exception ignored) {
                        }
                    } else {
                        try {
                            releaseResources(true);
                        } catch (Exception ignored) {
                        }
                    }
                    GameCanvas.openResource("/2");
                    break;
                case 3:
                    textSprites[3].load(GameCanvas.readResource(3), 0);
                    textSprites[3].configure(7, 1, 26, -1);
                    break;
                case 4:
                    textSprites[0].load(GameCanvas.readResource(0), 0);
                    // A single loaded sprite is shared as textSprites[0], textSprites[4] and
                    // badgeSprites[2], so releasing it in unloadResources affects all three slots.
                    badgeSprites[2] = textSprites[0];
                    textSprites[4] = textSprites[0];
                    break;
                case 5:
                    GameCanvas.closeResource();
                    break;
                case 6:
                    GameCanvas.openResource("/17");
                    extraImages[3] = new Sprite();
                    extraImages[3].load(GameCanvas.readResource(1), 0);
                    break;
                case 7:
                    GameCanvas.closeResource();
                    break;
                case 8:
                    GameCanvas.openResource("/13");
                    badgeSprites[14] = new Sprite();
                    badgeSprites[14].load(GameCanvas.readResource(0), 0);
                    badgeSprites[14].selectPalette(0);
                    break;
                case 9:
                    badgeSprites[15] = new Sprite();
                    badgeSprites[15].load(GameCanvas.readResource(4), 0);
                    badgeSprites[15].selectPalette(1);
                    badgeSprites[16] = new Sprite();
                    badgeSprites[16].load(GameCanvas.readResource(3), 0);
                    badgeSprites[16].selectPalette(0);
                    break;
                case 11:
                    // Unlike most steps this loads into an existing object, so badgeSprites[18]
                    // must already exist; the same holds for textSprites[3], textSprites[0] and
                    // buttonSprites[7] and [5].
                    badgeSprites[18].load(GameCanvas.readResource(8), 0);
                    GameCanvas.closeResource();
                    break;
                case 12:
                    GameCanvas.openResource("/9");
                    badgeSprites[22] = new Sprite();
                    badgeSprites[22].load(GameCanvas.readResource(4), 0);
                    break;
                case 13:
                    bgSprites[8] = new Sprite();
                    bgSprites[8].load(GameCanvas.readResource(8), 0);
                    break;
                case 14:
                    badgeSprites[23] = new Sprite();
                    badgeSprites[23].load(GameCanvas.readResource(1), 0);
                    badgeSprites[23].selectPalette(0);
                    break;
                case 15:
                    badgeSprites[24] = new Sprite();
                    badgeSprites[24].load(GameCanvas.readResource(2), 0);
                    break;
                case 16:
                    bgSprites[0] = new Sprite();
                    bgSprites[0].load(GameCanvas.readResource(0), 0);
                    break;
                case 17:
                    badgeSprites[20] = new Sprite();
                    badgeSprites[20].load(GameCanvas.readResource(6), 0);
                    badgeSprites[20].selectPalette(0);
                    GameCanvas.closeResource();
                    break;
                case 18:
                    GameCanvas.openResource("/10");
                    badgeSprites[37] = new Sprite();
                    badgeSprites[37].load(GameCanvas.readResource(5), 0);
                    break;
                case 20:
                    badgeSprites[39] = new Sprite();
                    badgeSprites[39].load(GameCanvas.readResource(7), 0);
                    break;
                case 22:
                    // Palettes 0 and 1 come from entries 9 and 10 here and from 19 and 20 for
                    // badgeSprites[39] below, and are skipped when the sprite was not created.
                    if (badgeSprites[37] != null) {
                        for (int palette = 0; palette < 2; ++palette) {
                            byte[] data = GameCanvas.readResource(9 + palette);
                            badgeSprites[37].loadPalette(palette, data);
                        }
                    }
                    break;
                case 24:
                    if (badgeSprites[39] != null) {
                        for (int palette = 0; palette < 2; ++palette) {
                            byte[] data = GameCanvas.readResource(19 + palette);
                            badgeSprites[39].loadPalette(palette, data);
                        }
                    }
                    break;
                case 25:
                    GameCanvas.closeResource();
                    break;
                case 26:
                    initPanels();
                    break;
                case 27:
                    GameCanvas.openResource("/7");
                    badgeSprites[21] = new Sprite();
                    badgeSprites[21].load(GameCanvas.readResource(1), 0);
                    badgeSprites[21].selectPalette(0);
                    GameCanvas.closeResource();
                    break;
                case 29:
                    GameCanvas.openResource("/8");
                    buttonSprites[7].load(GameCanvas.readResource(7), 0);
                    buttonSprites[5].load(GameCanvas.readResource(5), 0);
                    GameCanvas.closeResource();
                    break;
                case 30:
                    try {
                        // A failed text load is printed and not rethrown, so the step sequence
                        // still finishes.
                        GameCanvas.loadText(currentResource, 1);
                    } catch (Exception error) {
                        System.out.println("Error loading text : " + error.getMessage());
                    }
                default:
            }

            try {
                // Each type-1 step repaints and sleeps 20 ms, so the 32 steps take at least about
                // 640 ms of sleep.
                GameCanvas.repaintNow();
                Thread.sleep(20L);
            } catch (Exception ignored) {
            }
        }

        // The step counter advances for any event type, and eventDone is set once it reaches
        // eventLength, which for type 1 is after 32 calls.
        if (!eventDone) {
            ++eventStep;
            if (eventStep >= eventLength) {
                eventDone = true;
            }
        }

    }

    /**
     * Undoes runStage: the shared text sprite is released and its badgeSprites[2] slot cleared,
     * frames of sprites that are kept are freed with releaseSprite, sprites created during loading
     * are set to null, and then the tables, the nine buttons and the screen are cleared or
     * repainted.
     */
    private static void unloadResources() {
        textSprites[0].release();
        badgeSprites[2] = null;
        releaseSprite(textSprites[3], 6);
        releaseSprite(textSprites[3], 3);
        releaseSprite(textSprites[3], 5);
        releaseSprite(textSprites[0], 11);
        releaseSprite(textSprites[0], 7);
        extraImages[3] = null;
        releaseSprite(badgeSprites[18], 0);
        releaseSprite(badgeSprites[18], 2);
        releaseSprite(badgeSprites[18], 3);
        releaseSprite(buttonSprites[7], 1);
        releaseSprite(buttonSprites[7], 2);
        releaseSprite(buttonSprites[7], 3);
        releaseSprite(buttonSprites[5], 1);
        bgSprites[8] = null;
        bgSprites[0] = null;
        badgeSprites[22] = null;
        badgeSprites[23] = null;
        badgeSprites[24] = null;
        badgeSprites[37] = null;
        badgeSprites[38] = null;
        badgeSprites[39] = null;
        badgeSprites[40] = null;
        badgeSprites[21] = null;
        badgeSprites[20] = null;
        badgeSprites[14] = null;
        badgeSprites[15] = null;
        badgeSprites[16] = null;
        clearTables();

        for (int index = 0; index < 9; ++index) {
            buttons[index] = null;
        }

        try {
            GameCanvas.repaintNow();
        } catch (Exception ignored) {
        }

    }

    private static String getString(int index) {
        return GameCanvas.getText(index);
    }

    private static String getShiftedString(int index) {
        // Offsets into the text table by 543, so index 0 reads entry 543.
        return GameCanvas.getText(index + 542 + 1);
    }

    public static int charCodeAt(String str, int index) {
        // Returns the UTF-16 code unit at index as an int; an index outside the string throws
        // StringIndexOutOfBoundsException.
        return str.charAt(index);
    }

    private static String buildFileName(int index) {
        // Joins the formatted index, the fixed suffix from getSuffix and a trailing "$".
        return new StringBuffer().append(formatThousands(index)).append(getSuffix()).append("$").toString();
    }

    private static String getSuffix() {
        // Builds the same three fixed characters on every call.
        return new StringBuffer().append(String.valueOf('\u00e2')).append(String.valueOf('\u0098')).append(String.valueOf('\u00ba')).toString();
    }
}
