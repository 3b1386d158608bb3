/*
 * Drives a card-table game through numbered states and draws the sliding panels that appear over
 * the table. setState moves `phase` from one state to another, resetting per-state flags, setting
 * the soft-key panel icons and requesting a redraw. startLevel decides after a round starts
 * whether play goes on, a bonus attempt is granted or the game ends. beginSlide, updateSlideMenu
 * and updateSlideUp move a panel by menuCount per update, and drawMainMenu and drawInfoPanel
 * render it at centerX. These parts share static state: gameState, the Rng.keys array (a negative
 * entry counts as an active key) and flags on Table.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Inherits key state, frameDelta, randomInt and the drawing helpers from Rng. Nearly all
 * cross-method coordination runs through the fields below rather than through parameters.
 */
public final class Engine extends Rng {

    public static boolean sharedFlag;
    public static boolean cheatOptionC;
    /**
     * Rows are selected by counters[6]. startLevel reads column 4 as a cost and compares it
     * against cardData[currentSeat][1].
     */
    public static final int[][] LEVEL_TABLE;
    /**
     * Rows are selected by counters[6]. Column 6 caps the attempt number, and columns 7+2k and
     * 8+2k hold the bonus and bonusB pair for attempt k+1.
     */
    public static final int[][] costTable;
    static Bitmap[] hudSprites;
    static Bitmap[] frameSprites;
    static Bitmap[] fonts;
    static Bitmap[] buttonSprites;
    static Bitmap[] barSprites;
    public String[] labels3;
    public static boolean soundOn;
    public static boolean paused;
    public byte mode;
    /**
     * Only entries 4 and 6 are read here. Entry 6 picks the table row, and entry 4 changes the
     * bonus-attempt rules in startLevel.
     */
    public int[] counters;
    public boolean confirmed;
    public int screenState;
    public int columnCount;
    /**
     * Current state number, written only by setState and checkTimeout. States 7 to 9 are the only
     * ones from which beginSlide will open a panel.
     */
    public byte phase;
    /**
     * Holds -1 when only the left soft key is shown and 5 when both are shown. setState(8) also
     * treats the value 1 specially.
     */
    public byte choiceState;
    public byte exitStep;
    public byte failCount;
    public static Table gameState;
    public int bonus;
    public int bonusB;
    public int attemptIndex;
    public Seat player;
    public byte[] energyBars;
    public boolean isAnimating;
    public boolean dirty;
    public int animFrame4;
    public byte lastKey;
    public boolean fireHeld;
    public boolean needsRedraw;
    public boolean clearBackground;
    public boolean gameOver;
    public boolean active2;
    public boolean autoPlay;
    public boolean exitRequested;
    public boolean bossDefeated;
    public boolean backPressed;
    public boolean cancelled;
    public byte direction;
    public int frameTimer;
    public int frameLimit;
    public int frameGoal;
    public int animFrame3;
    public int minTier;
    public int columnCount2;
    public boolean canBuy;
    /**
     * Entry 0 counts real entries into state 1. Entries 8 and 9 are tallies bumped when a round is
     * settled in state 12.
     */
    public int[] cardRanks;
    public int blindAmount;
    public int doubles;
    public static boolean demoMode2;
    public static boolean bossActive;
    static boolean demoMode;
    static int sharedCounter;
    /**
     * Declared alongside stackDepth, but neither is touched by the code in this class.
     */
    int[] stateStack;
    int stackDepth;
    int pendingAction = -1;
    int charIndex;
    int actionCount;
    int basePosY;
    int[][] cardData;
    int currentSeat;
    static boolean idleReturn;
    int cooldownTimer;
    public static boolean actionEnabled;
    public static int elapsedTicks;
    public static int currentLevel;
    public static int leftSoftCount;
    public static int menuCursor;
    /**
     * Besides its role in setState(1), this holds the phase saved by beginSlide, which the slide
     * handlers restore when the panel finishes sliding back out.
     */
    public static byte difficulty;
    public static boolean debugMode;
    /**
     * Horizontal anchor of the sliding panel's text. It starts at SaveLayout.startX and is clamped
     * near SaveLayout.endX.
     */
    public static int centerX;
    public static int menuSelection;
    /**
     * Signed step applied each update. A value of 32 slides the panel in, because centerX falls;
     * -32 slides it back out until centerX passes SaveLayout.startX.
     */
    public static int menuCount;
    public static int buttonCount;
    public static int[] buttonLabelIds;
    public static int[] buttonIconIds;
    public static String[] buttonLabels;
    public static int[] buttonStates;
    /**
     * Set to -1 while the info panel shows its button list. Otherwise it is the index of the
     * button whose details are shown.
     */
    public static int infoIndex;
    public static boolean cancelPressed;
    public static int entryMode;
    /**
     * Tier chosen by tierOf. tierIndex reads it, so tierOf must run first.
     */
    private static int levelIndex;
    private static int worldIndex;
    /**
     * Number of levels in each of the first three tiers, summed in order by tierOf and tierIndex.
     */
    static final byte[] LEVELS_PER_TIER;
    private static long lastInputTime;
    /**
     * When set, the selected menu entry blinks. Input is then honoured only within 500 ms of
     * lastInputTime; after that the slide handlers treat the current choice as confirmed.
     */
    static boolean timedOut;
    public static Bitmap[] panelSprites;
    public static int currentIndex;
    /**
     * Set to 33 just before switching to screen 25 when the first main-menu choice is taken.
     */
    static int nextState;

    /**
     * Each case resets the flags its state relies on and sets phase, almost always as the last
     * step. States with no case here (17, 19, 20) leave phase unchanged, so they can only be
     * reached by assigning phase directly, as checkTimeout does.
     */
    private void setState(byte state) throws Exception {
        // leaving the round-setup state stops its effect channel
        if (phase == 12 && SoundPlayer.isActive(0)
                && SoundPlayer.getState(0) == 3) {
            SoundPlayer.stop(0);
        }
        switch (state) {
            case 1:
                isAnimating = false;
                animFrame4 = 0;
                dirty = false;
                autoPlay = false;
                needsRedraw = true;
                bossActive = false;
                bossDefeated = false;
                cancelled = false;
                lastKey = 0;
                choiceState = -1;
                frameGoal = 2000;
                // The counter rises only on a real transition into state 1, because phase still
                // holds the old state at this point. Re-entering state 1 from itself does not
                // count.
                if (phase != state) {
                    cardRanks[0]++;
                }
                direction = 6;
                // Panel icons are set only while the counter is at most 1, that is, on the first
                // entry. The right icon is 2 if an exit was requested and 11 otherwise.
                if (cardRanks[0] <= 1) {
                    if (exitRequested) {
                        setPanelIcons(4, 2);
                    } else {
                        setPanelIcons(4, 11);
                    }
                }
                if (difficulty < 0) {
                    cooldownTimer = 0;
                }
                // Assigned after the comparison above so that the comparison sees the previous
                // phase.
                phase = state;
                break;
            case 2:
                bossDefeated = false;
                cancelled = false;
                frameLimit = 0;
                backPressed = true;
                frameTimer = 0;
                needsRedraw = true;
                phase = state;
                break;
            case 3:
                columnCount2 = 0;
                if (!backPressed) {
                }
                canBuy = true;
                // Stages 3 to 5 only raise minTier to a floor of 0, 3 or 4 and never lower it.
                // Every other stage resets it to 0. For example, stage 4 with minTier 1 gives 3,
                // while minTier 5 stays 5.
                if (gameState.stage == 3) {
                    if (minTier < 0) {
                        minTier = 0;
                    }
                } else if (gameState.stage == 4) {
                    if (minTier < 3) {
                        minTier = 3;
                    }
                } else if (gameState.stage == 5) {
                    if (minTier < 4) {
                        minTier = 4;
                    }
                } else {
                    minTier = 0;
                }
                fireHeld = false;
                if (gameState.stage > 1) {
                    actionEnabled = false;
                }
                frameTimer = 0;
                needsRedraw = true;
                buildLabel();
                // From stage 3 on, the right soft key is removed and only the left icon 4 remains.
                if (gameState.stage >= 3) {
                    choiceState = -1;
                    setLeftIcon(4);
                }
                phase = state;
                break;
            case 4:
                needsRedraw = true;
                // A single unsplit hand needs only the left key. Several hands, or a split, show
                // both icons so the player can choose, and the same test is repeated in states 5
                // and 6.
                if (gameState.handCount <= 1 && player.isSplit() != true) {
                    choiceState = -1;
                    setLeftIcon(4);
                } else {
                    choiceState = 5;
                    setPanelIcons(4, 11);
                }
                phase = state;
                break;
            case 5:
                if (gameState.stage == 1) {
                    if (gameState.handCount <= 1 && player.isSplit() != true) {
                        choiceState = -1;
                        setLeftIcon(4);
                    } else {
                        choiceState = 5;
                        setPanelIcons(4, 11);
                    }
                }
                actionEnabled = true;
                needsRedraw = true;
                phase = state;
                break;
            case 6:
                frameTimer = 0;
                if (!backPressed) {
                }
                canBuy = true;
                fireHeld = false;
                needsRedraw = true;
                if (gameState.stage >= 3) {
                    if (gameState.handCount <= 1 && player.isSplit() != true) {
                        choiceState = -1;
                        setLeftIcon(4);
                    } else {
                        choiceState = 5;
                        setPanelIcons(4, 11);
                    }
                }
                phase = state;
                break;
            case 7:
                // When the active hand is hidden and not cancelled, buying is switched off and
                // both keys are offered. A cancelled hidden hand instead keeps buying on.
                if (gameState.activeHand().isHidden()) {
                    if (cancelled != true) {
                        animFrame3 = 0;
                        canBuy = false;
                        choiceState = 5;
                        setPanelIcons(4, 11);
                    } else {
                        canBuy = true;
                    }
                    // Draws a fresh blindAmount with randomInt(0, 3) each time state 7 is entered
                    // with a hidden hand.
                    blindAmount = randomInt(0, 3);
                    frameLimit = blindAmount * 0;
                } else {
                    animFrame3 = 0;
                    frameLimit = 0;
                    canBuy = false;
                }
                needsRedraw = true;
                phase = state;
                break;
            case 8:
                frameTimer = 0;
                if (gameState.activeHand().isHidden()) {
                    if (cancelled != true) {
                        choiceState = 5;
                        setPanelIcons(4, 11);
                    }
                } else {
                    actionEnabled = false;
                    // A choiceState of 1 keeps right icon 5. Any other value leaves only the left
                    // icon.
                    if (choiceState == 1) {
                        setPanelIcons(4, 5);
                    } else {
                        setLeftIcon(4);
                    }
                }
                needsRedraw = true;
                phase = state;
                break;
            case 9:
                if (gameState.activeHand().isHidden()) {
                    if (cancelled != true) {
                        // State 9 starts animFrame3 at 52, where state 7 starts it at 0.
                        animFrame3 = 52;
                        canBuy = false;
                        choiceState = 5;
                        setPanelIcons(4, 11);
                    } else {
                        canBuy = true;
                    }
                } else {
                    animFrame3 = 52;
                    canBuy = false;
                }
                needsRedraw = true;
                phase = state;
                break;
            case 10:
                needsRedraw = true;
                if (gameState.stage > 5) {
                    choiceState = -1;
                    setLeftIcon(4);
                }
                phase = state;
                break;
            case 11:
                fireHeld = false;
                needsRedraw = true;
                choiceState = -1;
                setLeftIcon(4);
                phase = state;
                break;
            case 12:
                // The round is settled, tallied and given a sound only on the first entry into
                // state 12. Re-entering it just refreshes the icons and the redraw.
                if (phase != 12) {
                    frameTimer = 0;
                    gameState.settleRound();
                    if (gameState.stage == 6 && player.isSplit() != true) {
                        cardRanks[8]++;
                    }
                    // A marked player plays sound 20 and, at stage 6, also bumps cardRanks[9].
                    // Otherwise sound 21 plays. In both cases the volume is 100 or 0 depending on
                    // soundOn.
                    if (player.isMarked() == true) {
                        if (gameState.stage == 6) {
                            cardRanks[9]++;
                        }
                        SoundPlayer.play(1, 20, 1,
                                soundOn ? 100 : 0, 0);
                    } else {
                        SoundPlayer.play(1, 21, 1,
                                soundOn ? 100 : 0, 0);
                    }
                }
                if (gameState.autoMode) {
                    actionEnabled = true;
                }
                needsRedraw = true;
                choiceState = 5;
                setPanelIcons(4, 11);
                phase = state;
                break;
            // States 13 and 14 share one body. Unlike most cases, phase is set before
            // startNextAction and computeStats run, and bossActive is raised before computeStats.
            case 13:
            case 14:
                actionEnabled = false;
                Table.slideRequested = false;
                needsRedraw = true;
                phase = state;
                startNextAction();
                choiceState = -1;
                setPanelIcons(1, -1);
                bossActive = true;
                computeStats();
                break;
            case 15:
                needsRedraw = true;
                clearBackground = true;
                demoMode2 = false;
                setPanelIcons(1, 6);
                phase = state;
                break;
            case 16:
                needsRedraw = true;
                actionEnabled = false;
                choiceState = -1;
                phase = state;
                setPanelIcons(-1, -1);
                String msg;
                // Picks message 72 when more than one winner is reported and message 71 otherwise.
                // A leading newline is added only when a non-empty title text is present.
                if (gameState.getWinnerCount() > 1) {
                    msg = getText(72);
                } else {
                    msg = getText(71);
                }
                if (getTitleText() == null || getTitleText().length() < 1) {
                    showMessage(msg, false);
                } else {
                    showMessage(new StringBuffer().append("\n").append(
                            msg).toString(), false);
                }
                break;
            case 18:
                // States 18, 21 and 22 all zero elapsedTicks, so the idle count in checkTimeout
                // restarts whenever one of these panels opens.
                elapsedTicks = 0;
                setPanelIcons(-1, -1);
                phase = state;
                needsRedraw = true;
                clearBackground = true;
                break;
            case 21:
                elapsedTicks = 0;
                phase = state;
                needsRedraw = true;
                clearBackground = true;
                // Unlike states 18 and 22, state 21 also clears pending key state on entry and
                // leaves the panel icons as they were.
                clearKeys();
                break;
            case 22:
                elapsedTicks = 0;
                setPanelIcons(-1, 5);
                phase = state;
                needsRedraw = true;
                clearBackground = true;
                break;
        }
    }

    /**
     * Maps the active hand's status to a mark: statuses 0 to 2 add 3, status 3 adds 2, and
     * statuses 4 and 5 add their own value. In autoMode the same value is also passed to
     * scrollRight, and any other status does nothing.
     */
    private void cycleSelection() {
        switch (gameState.activeHand().status) {
            case 0:
            case 1:
            case 2:
                gameState.activeHand().markAdd(3);
                if (gameState.autoMode) {
                    scrollRight(3);
                    break;
                }
                break;
            case 3:
                gameState.activeHand().markAdd(2);
                if (gameState.autoMode) {
                    scrollRight(2);
                    break;
                }
                break;
            case 4:
                gameState.activeHand().markAdd(4);
                if (gameState.autoMode) {
                    scrollRight(4);
                    break;
                }
                break;
            case 5:
                gameState.activeHand().markAdd(5);
                if (gameState.autoMode) {
                    scrollRight(5);
                    break;
                }
                break;
        }
    }

    private void checkTimeout() throws Exception {
        // The idle count must reach 500 and key 5 or key 11 must be active before anything
        // happens. Until then each call adds Rng.frameDelta; for example, with a delta of 50 the
        // threshold is reached on the tenth call.
        if (elapsedTicks >= 500 && (Rng.keys[5] < 0 || Rng.keys[11] < 0)) {
            setPanelIcons(-1, -1);
            clearBackground = true;
            elapsedTicks = 0;
            needsRedraw = true;
            // Phases 18 and 19 simply step forward to 19 and 20. Any other phase marks an idle
            // return, builds save data and drops to state 8.
            if (phase == 18) {
                phase = 19;
            } else if (phase == 19) {
                phase = 20;
            } else {
                idleReturn = true;
                buildSaveData(false);
                setState((byte) 8);
                // Screen 12 is shown only when the active hand is visible. Otherwise the table
                // stays in state 8 without a screen switch.
                if (gameState.activeHand().isVisible()) {
                    Table.showScreen(12);
                }
            }
        } else {
            elapsedTicks += Rng.frameDelta;
            // Once the threshold is crossed, every further call requests a full redraw with a
            // cleared background until a key press resets the count.
            if (elapsedTicks >= 500) {
                needsRedraw = true;
                clearBackground = true;
            }
        }
    }

    /**
     * With retry false, the method only computes bonus values and flags; the state changes, sounds
     * and screen switches below all require retry. startRound is told to start fresh only on a
     * first attempt that is not a retry.
     */
    private void startLevel(boolean retry, boolean firstAttempt)
            throws Exception {
        gameState.startRound(!retry && firstAttempt);
        // Java precedence reads this as (chips > 0 and strikes < 2) or cheatOptionC. The flag is
        // cleared on use, so it forces this branch only once.
        if (player.getChips() > 0 && gameState.strikes < 2 || cheatOptionC) {
            if (cheatOptionC) {
                cheatOptionC = false;
            }
            if (gameState.variant == 0) {
                attemptIndex = 1;
                if (gameState.gameType == 1) {
                    // A new game of type 1 on variant 0 takes the first attempt's pair from
                    // columns 7 and 8 and counts it in exitStep.
                    int tier = counters[6];
                    bonus = costTable[tier][7];
                    bonusB = costTable[tier][8];
                    exitStep++;
                }
                // For type 2, a first attempt against an opponent seat with no chips sets bonus to
                // 1.
                if (gameState.gameType == 2 && gameState.seats[1].getChips() == 0
                        && firstAttempt) {
                    bonus = 1;
                }
            } else if (gameState.gameType == 1 && gameState.variant == 1) {
                bonus = player.getChips();
            }
            if (retry) {
                setState((byte) 13);
                SoundPlayer.play(0, 1, 1, soundOn ? 100 : 0,
                        0);
            }
            columnCount = 1;
        } else if (player.getChips() > 0) {
            exitRequested = false;
            if (retry) {
                gameState.finish();
                if (gameState.isComplete()) {
                    setState((byte) 16);
                    return;
                }
            }
            // When another round exists, the renderer is flagged and called directly. On a retry
            // the method also returns to state 1 and switches to screen 12.
            if (gameState.hasNextRound()) {
                if (retry) {
                    setState((byte) 1);
                }
                active2 = true;
                needsRedraw = true;
                renderState();
                if (retry) {
                    switchScreen(12);
                }
            } else if (retry) {
                setState((byte) 1);
            }
        } else {
            boolean extra = false;
            // For a non-zero variant with no chips left, counters[4] == 1 and a seat value below
            // the LEVEL_TABLE cost lead to state 14 without finishing the game. Otherwise the game
            // is finished and state 15 follows.
            if (gameState.variant != 0) {
                if (counters[4] == 1) {
                    int cost = LEVEL_TABLE[counters[6]][4];
                    if (cardData[currentSeat][1] < cost) {
                        if (retry) {
                            setState((byte) 14);
                            SoundPlayer.play(0, 2,
                                    1, soundOn ? 100 : 0, 0);
                        }
                        return;
                    }
                }
                exitRequested = false;
                if (retry) {
                    gameState.finish();
                    setState((byte) 15);
                }
                return;
            }
            if (gameState.gameType == 1) {
                // The current attemptIndex picks the bonus pair, provided it does not exceed the
                // column-6 cap. For example, attemptIndex 2 reads columns 9 and 10, and a value
                // above the cap counts a failure instead. attemptIndex is not advanced here.
                if (!firstAttempt) {
                    int tier = counters[6];
                    int maxTier = costTable[tier][6];
                    if (attemptIndex <= maxTier) {
                        bonus = costTable[tier][7 + (attemptIndex - 1) * 2];
                        bonusB = costTable[tier][7 + (attemptIndex - 1) * 2
                                + 1];
                        extra = true;
                    }
                    if (extra) {
                        exitStep++;
                    } else {
                        failCount++;
                    }
                }
            } else {
                // Other game types allow a further attempt while attemptIndex is at most 3. When
                // counters[4] is 2 only attempt 1 qualifies, and a type-2 first attempt also
                // clears bonus.
                if (gameState.gameType == 2 && firstAttempt) {
                    bonus = 0;
                }
                if (attemptIndex <= 3) {
                    if (counters[4] == 2) {
                        if (attemptIndex == 1) {
                            extra = true;
                        }
                    } else {
                        extra = true;
                    }
                }
            }
            // A granted attempt leads to state 13 with sound 1, and a refused one to state 14 with
            // sound 2. Both happen only on retry.
            if (extra) {
                if (retry) {
                    setState((byte) 13);
                    SoundPlayer.play(0, 1, 1, soundOn ? 100 : 0,
                            0);
                }
            } else if (retry) {
                setState((byte) 14);
                SoundPlayer.play(0, 2, 1, soundOn ? 100 : 0,
                        0);
            }
            columnCount = 1;
        }
    }

    /**
     * Opens a slide panel only from phases 7 to 9, and only when a slide was requested or cancel
     * was pressed. The current phase is saved in difficulty so the panel can return to it later.
     */
    private void beginSlide() throws Exception {
        if ((!Table.slideRequested && cancelPressed != true)
                || phase < 7 || phase > 9) {
            return;
        }
        menuCursor = 0;
        difficulty = phase;
        // Cancel takes priority and opens state 22. A slide request opens state 21.
        if (cancelPressed == true) {
            setState((byte) 22);
        } else if (!Table.slideRequested) {
            return;
        } else {
            setState((byte) 21);
            // In the leftSoftCount 1 layout the panel only moves horizontally, so menuSelection is
            // left untouched. Both paths start at SaveLayout.startX with a step of 32.
            if (leftSoftCount == 1) {
                centerX = SaveLayout.startX;
                menuCount = 32;
                return;
            }
        }
        centerX = SaveLayout.startX;
        menuSelection = SaveLayout.startY;
        menuCount = 32;
    }

    /**
     * Draws nothing unless needsRedraw is set. The leftSoftCount 1 layout shows a three-choice
     * prompt for the current level, and the other layout shows that level's information text, both
     * anchored at centerX so the text moves with the slide.
     */
    private void drawMainMenu(Graphics g) throws Exception {
        if (needsRedraw) {
            Bitmap spr_sel = frameSprites[7];
            Bitmap spr_menu1 = panelSprites[18];
            Bitmap font1 = fonts[0];
            Bitmap spr_hud1 = panelSprites[8];
            int clip_w = screenWidth() - 30;
            String title;
            if (leftSoftCount == 1) {
                setColor(0);
                fillRect(0, 240 - 90, screenWidth(), 100);
                spr_sel.setPalette(0);
                g.setClip(0, 240 - 115, screenWidth(), 462);
                spr_sel.drawFrame(g, 0, 240, 100, 0, 0, 0);
                g.setClip(0, 0, screenWidth(), screenHeight());
                spr_menu1.setPalette(1);
                spr_menu1.drawFrame(g, 4, 240, 320, 0, 0, 0);
                spr_menu1.drawFrame(g, 5, 240, 375, 0, 0, 0);
                spr_menu1.drawFrame(g, 3, 240, 100 + 191, 0, 0, 0);
                // The prompt texts are offset from level 11; for example, currentLevel 12 gives
                // idx 1 and text 368. That name is then substituted into template 382.
                int idx = currentLevel - 11;
                String title2 = getText(367 + idx);
                title = getText(354);
                String msg2 = formatTemplate(getText(382), new String[]{title2});
                short[] cache = font1.wrapText(msg2, clip_w);
                drawLabel(fonts[3], 4, title, 50, 230, 36);
                font1.setPalette(1);
                font1.drawWrapped(g, msg2, cache, centerX, SaveLayout.titleY - 55, 0,
                        -1, 17);
                drawCardRow(240, SaveLayout.listY - 40, 3, 6, 7,
                        hudSprites[8].frameWidth(7), hudSprites[8].frameHeight(7));
                // Entries sit 45 pixels apart starting at listY - 40, so entry 2 is drawn at listY
                // + 50. The entry at menuCursor uses palette 1.
                for (int i = 0; i < 3; ++i) {
                    if (i == menuCursor) {
                        font1.setPalette(1);
                    } else {
                        font1.setPalette(0);
                    }
                    String tmp = getText(383 + i);
                    // the selected entry blinks while the timeout is running
                    if ((!timedOut) || i != menuCursor || blink(100)) {
                        font1.drawString(g, tmp, centerX,
                                SaveLayout.listY - 40 + i * 45, 17);
                    }
                }
            } else {
                setColor(0);
                fillRect(0, 240 - 90, screenWidth(), 100);
                spr_sel.setPalette(0);
                g.setClip(0, 240 - 115, screenWidth(), 462);
                spr_sel.drawFrame(g, 0, 240, 100, 0, 0, 0);
                g.setClip(0, 0, screenWidth(), screenHeight());
                spr_menu1.setPalette(1);
                spr_menu1.drawFrame(g, 4, 240, 320, 0, 0, 0);
                spr_menu1.drawFrame(g, 5, 240, 375, 0, 0, 0);
                // In this layout the HUD frame follows menuSelection, which the slide handlers
                // move along with centerX.
                spr_hud1.drawFrame(g, 1, menuSelection, 820, 0);
                title = getText(355);
                String msg = getText(356 + currentLevel);
                String msg2 = getText(408 + currentLevel);
                short[] cache = font1.wrapText(msg2, clip_w);
                drawLabel(fonts[3], 4, title, 50, 230, 36);
                font1.setPalette(1);
                font1.drawString(g, msg, centerX - 30, SaveLayout.titleY + 15, 17);
                font1.setPalette(0);
                font1.drawWrapped(g, msg2, cache, centerX - 30, SaveLayout.bodyY + 25, 0,
                        -1, 17);
                // An exception while drawing the blinking prompt is printed rather than thrown to
                // the caller.
                try {
                    if (blink(500)) {
                        drawLabelAt(fonts[0], 0, getText(464),
                                screenWidth() >> 1, 640 - 4, screenWidth() - 16, 50, 0, 17);
                    }
                } catch (Exception dex) {
                    dex.printStackTrace();
                }
            }
        }
    }

    /**
     * Draws only when needsRedraw is set. With infoIndex at -1 it lists buttonCount labels for the
     * cursor to move through; otherwise it shows the icon text, state text and label of the
     * selected button.
     */
    private void drawInfoPanel(Graphics g) throws Exception {
        if (needsRedraw) {
            Bitmap spr_sel = frameSprites[7];
            Bitmap spr_menu1 = panelSprites[18];
            Bitmap font1 = fonts[0];
            Bitmap spr_hud1 = panelSprites[8];
            // Character spacing is cut to one eighth for this panel, for example 16 to 2, and
            // restored at the end of the method.
            int msg_w = font1.getSpacing();
            font1.setSpacing(msg_w >> 3);
            setColor(0);
            fillRect(0, 240 - 115, screenWidth(), 368 >> 1);
            spr_sel.setPalette(0);
            spr_sel.drawFrame(g, 0, 240, 100, 0, 0, 0);
            g.setClip(0, 0, screenWidth(), screenHeight());
            spr_menu1.setPalette(1);
            spr_menu1.drawFrame(g, 4, 240, 320, 0, 0, 0);
            spr_menu1.drawFrame(g, 5, 240, 375 + 88, 0, 0, 0);
            int clip_w = screenWidth();
            clip_w -= 2;
            spr_hud1.drawFrame(g, 1, menuSelection, 814, 0);
            String msg;
            String title = getText(386);
            drawLabel(fonts[3], 4, title, 5, 230, 36);
            if (infoIndex == -1) {
                msg = getText(387);
                short[] cache = font1.wrapText(msg, clip_w);
                font1.setPalette(0);
                font1.drawWrapped(g, msg, cache, centerX - 30, SaveLayout.titleY + 2 - 50,
                        0, -1, 17);
                for (int i = 0; i < buttonCount; ++i) {
                    font1.wrapText(getText(buttonLabelIds[i]), clip_w);
                }
                drawCardRow(centerX - 195 + (hudSprites[8].frameHeight(10) >> 1) - 47,
                        480 - 143, buttonCount, 6, 10, 37, 320);
                int msg_x = centerX - 195;
                int msg_y = 480 - 139;
                // Rows begin at y 341 and step down by 43 pixels each. Each row wraps to a width
                // of 478, and the selected row blinks while timedOut is set.
                for (int i = 0; i < (buttonCount); ++i) {
                    if (i == (menuCursor)) {
                        font1.setPalette(1);
                    } else {
                        font1.setPalette(0);
                    }
                    msg = getText(buttonLabelIds[i]);
                    short[] cache_1 = font1.wrapText(msg, 640 - 162);
                    if (!timedOut || i != (menuCursor) || blink(100)) {
                        font1.drawWrapped(g, msg, cache_1, msg_x - 10,
                                msg_y, 0, -1, 16);
                    }
                    msg_y += 43;
                }
            } else {
                spr_menu1.drawFrame(g, 3, 240, 165, 0, 0, 0);
                msg = getText(buttonIconIds[infoIndex]);
                short[] cache = font1.wrapText(msg, clip_w);
                font1.setPalette(0);
                font1.drawWrapped(g, msg, cache, centerX - 30,
                        SaveLayout.titleY + 20, 0, -1, 3);
                font1.setPalette(0);
                // The detail line joins the button's state text, a space and its label, and is
                // drawn 60 pixels below the icon text.
                msg = new StringBuffer().append(getText(buttonStates[infoIndex])).append(
                        " ").append(buttonLabels[infoIndex]).toString();
                font1.drawWrapped(g, msg, font1.wrapText(msg, clip_w),
                        centerX - 30, SaveLayout.titleY + 80, 0, -1, 3);
            }
            font1.setSpacing(msg_w);
        }
    }

    /**
     * Advances the slide by menuCount each call. When sliding out pushes centerX past
     * SaveLayout.startX, centerX is reset there and setState restores the phase saved by
     * beginSlide. Sliding in stops at SaveLayout.endX, or endX + 30 in the second layout.
     */
    private void updateSlideMenu() throws Exception {
        centerX -= menuCount;
        if (leftSoftCount == 1) {
            if (centerX <= SaveLayout.endX) {
                centerX = SaveLayout.endX;
            } else if (centerX > SaveLayout.startX) {
                centerX = SaveLayout.startX;
                setState(difficulty);
            }
            needsRedraw = true;
        } else {
            if (centerX <= SaveLayout.endX + 30) {
                centerX = SaveLayout.endX + 30;
            } else if (centerX > SaveLayout.startX) {
                centerX = SaveLayout.startX;
                setState(difficulty);
            }
            // menuSelection moves opposite to centerX and is kept between SaveLayout.startY and
            // 30.
            menuSelection += menuCount;
            if (menuSelection >= 30) {
                menuSelection = 30;
            } else if (menuSelection < SaveLayout.startY) {
                menuSelection = SaveLayout.startY;
            }
            needsRedraw = true;
        }
        // While keys 18, 5 and 11 are all inactive, and the timeout window has not lapsed, only
        // navigation happens. Keys 1 or 8 move the cursor up and keys 2 or 14 move it down,
        // wrapping within 0 to 2.
        if (Rng.keys[18] >= 0 && Rng.keys[5] >= 0 && Rng.keys[11] >= 0
                && (!timedOut || (System.currentTimeMillis() - lastInputTime) <= 500L)) {
            if (Rng.keys[1] >= 0 && Rng.keys[8] >= 0) {
                if (Rng.keys[2] < 0 || Rng.keys[14] < 0) {
                    clearKeys();
                    menuCursor++;
                    if (menuCursor > 2) {
                        menuCursor = 0;
                    }
                    needsRedraw = true;
                }
            } else {
                clearKeys();
                menuCursor--;
                if (menuCursor < 0) {
                    menuCursor = 2;
                }
                needsRedraw = true;
            }
            return;
        }
        // Otherwise the current choice is confirmed: keys are cleared, the slide request is
        // dropped and Table.returnMode is set to 3.
        clearKeys();
        Table.returnMode = 3;
        Table.slideRequested = false;
        if (leftSoftCount == 1) {
            // Choice 0 marks the level as seen, saves, and leaves through screen 25 without
            // sliding back. Choice 1 marks it declined, and choice 2 marks it seen and asks for a
            // save. Both of those slide the panel out.
            if (menuCursor == 0) {
                debugMode = true;
                // Each level owns one bit; for example, currentLevel 12 sets bit value 4096.
                int mask = 1 << currentLevel;
                Table.seenMask |= mask;
                saveBankroll();
                int idx = currentLevel - 11;
                // tierOf must run before tierIndex, because tierIndex reads the levelIndex that
                // tierOf's result is stored in.
                levelIndex = tierOf(idx);
                worldIndex = tierIndex(idx);
                nextState = 33;
                entryMode = 1;
                switchScreen(25);
                currentIndex = -1;
            } else {
                if (menuCursor == 1) {
                    int mask = 1 << currentLevel;
                    Table.declinedMask |= mask;
                } else {
                    int mask = 1 << currentLevel;
                    Table.seenMask |= mask;
                    Table.saveRequested = true;
                }
                menuCount = -32;
            }
        } else {
            menuCount = -32;
        }
        timedOut = false;
    }

    /**
     * Moves like the second layout of updateSlideMenu. Finishing the slide-out hands the saved
     * phase to changeState instead of setState and clears cancelPressed.
     */
    private void updateSlideUp() throws Exception {
        centerX -= menuCount;
        if (centerX <= SaveLayout.endX + 30) {
            centerX = SaveLayout.endX + 30;
        } else if (centerX > SaveLayout.startX) {
            centerX = SaveLayout.startX;
            changeState(difficulty, true);
            cancelPressed = false;
        }
        menuSelection += menuCount;
        if (menuSelection >= 30) {
            menuSelection = 30;
        } else if (menuSelection < SaveLayout.startY) {
            menuSelection = SaveLayout.startY;
        }
        needsRedraw = true;
        if (Rng.keys[5] >= 0 && Rng.keys[11] >= 0
                && (!timedOut || (System.currentTimeMillis() - lastInputTime) <= 500L)) {
            // With key 19 inactive, keys 1/8 and 2/14 move the cursor within 0 to buttonCount - 1,
            // wrapping at both ends. With key 19 active, the list slides out and a detail view
            // returns to the list.
            if (Rng.keys[19] >= 0) {
                if (Rng.keys[1] >= 0 && Rng.keys[8] >= 0) {
                    if (Rng.keys[2] < 0 || Rng.keys[14] < 0) {
                        menuCursor++;
                        if (menuCursor > buttonCount - 1) {
                            menuCursor = 0;
                        }
                        needsRedraw = true;
                    }
                } else {
                    menuCursor--;
                    if (menuCursor < 0) {
                        menuCursor = buttonCount - 1;
                    }
                    needsRedraw = true;
                }
            } else if (infoIndex == -1) {
                menuCount = -32;
            } else {
                infoIndex = -1;
            }
            return;
        }
        // Confirming from the list opens the details of the button under the cursor. Confirming
        // from the details slides the panel out.
        if (infoIndex == -1) {
            infoIndex = menuCursor;
        } else {
            menuCount = -32;
        }
        timedOut = false;
    }

    // tier that a global level index falls into
    private static int tierOf(int globalIdx) {
        // Index values are compared against running sums of LEVELS_PER_TIER. For example, with
        // tiers of 4 and 5 levels, index 6 falls in tier 1. Negative indexes and those beyond the
        // third tier give 0.
        int t = 0;
        if (globalIdx >= 0) {
            if (globalIdx < LEVELS_PER_TIER[0])
                t = 0;
            else if (globalIdx < LEVELS_PER_TIER[0] + LEVELS_PER_TIER[1])
                t = 1;
            else if (globalIdx < (LEVELS_PER_TIER[0] + LEVELS_PER_TIER[1]
                    + LEVELS_PER_TIER[2]))
                t = 2;
        }
        return t;
    }

    // position of a global level index within the current tier
    private static int tierIndex(int globalIdx) {
        // Subtracts the sizes of the tiers before levelIndex. Continuing the example, tier 1 and
        // index 6 give 6 - 4 = 2; a levelIndex outside 0 to 2 yields 0.
        int idx = 0;
        if (levelIndex == 0)
            idx = globalIdx;
        else if (levelIndex == 1)
            idx = globalIdx - LEVELS_PER_TIER[0];
        else if (levelIndex == 2)
            idx = globalIdx - (LEVELS_PER_TIER[0] + LEVELS_PER_TIER[1]);
        return idx;
    }

}
