/**
 * Drives the menu layer of the game: handleKeyAction reacts to confirm and back inputs, and
 * handleSelection reacts to the step inputs (codes 3, 10, 4, 12) on the highlighted entry. Both
 * read the static lastInput code and the page description in menuTable. Open menus form a stack:
 * stateStack holds page ids up to stackDepth, and enterPage or pressKey change what is shown.
 * Starting a level or returning to a menu is indirect: the handler fills static fields such as
 * worldIndex, levelIndex, nextState and loadStep, then calls setState(25) and leaves the rest to
 * that state. Nearly every branch that changes the display sets needsRedraw, and most play a short
 * sound on channel 1 at volume 100 or 0 depending on soundOn.
 */
public final class Engine extends Rng {
    public static boolean globalFlag;
    static int currentLevel2;
    static int frameCounter2;
    public static final int[][] LEVEL_TABLE;
    public static final int[][] costTable;
    public static final int[][] layoutTable;
    static Actor[] actors;
    public String[] labels3;
    public static boolean soundOn;
    public static boolean paused;
    public byte mode;
    public int selectedIndex;
    public StringBuffer textBuffer;
    public byte inputLength;
    public int[] counters;
    public boolean loaded;
    public int screenState;
    public byte chosenMode;
    public byte lastButton = -1;
    public byte pendingKey;
    public int scrollOffset;
    public int extraValue;
    public static GameState gameState;
    public int totalSpent;
    public int auxValue;
    public Player player;
    public Player otherPlayer;
    public byte[] extraData;
    public boolean highlighted;
    public byte selection;
    public boolean confirmed;
    public boolean needsRedraw;
    public int dealStage;
    public boolean cancelled2;
    public boolean demoMode;
    public boolean autoPlay;
    public byte firstOptionCount = 0;
    public byte secondOptionCount = 0;
    public byte thirdOptionCount = 0;
    public byte modelId = -1;
    public byte shownOption = -1;
    public byte firstOption = -1;
    public byte secondOption = -1;
    public byte thirdOption = -1;
    public int tickValue;
    public boolean resumeFlag;
    public int roundValue;
    public int[] roundData;
    public int bonusValue;
    public int turnValue;
    public int[] markerList;
    public int[] slotList;
    public int stepValue;
    public int limitValue;
    static boolean[] flags;
    /**
     * Page ids of the open menus; the entry at stackDepth is the current page, and the entries
     * below it are the pages the back input returns to.
     */
    int[] stateStack;
    /**
     * Index of the current page in stateStack; the confirm path only runs while it is below 10,
     * and the back path pops it by one.
     */
    int stackDepth;
    /**
     * Page requested before a prerequisite page (name entry 64 or settings 57) was put in front of
     * it; -1 means none, and the prerequisite page continues to this page once it is done.
     */
    int pendingAction = -1;
    /**
     * Highlighted entry on the current page, used as an offset from column 6 of that page's
     * menuTable row.
     */
    int charIndex;
    /**
     * Number of entries on the current page; zero turns off confirm and selection handling of
     * entries.
     */
    int charCount;
    /**
     * One row per page or entry: column 0 is the action code tested in the switches, column 1 a
     * label id, column 3 the kind, column 5 is -1 on pages the back input may not leave, and
     * columns from 6 on hold child page ids.
     */
    static final short[][] menuTable;
    int boxY;
    int[][] cardData;
    int currentSeat;
    static boolean needsRedraw2;
    static int lastInput;
    static int cooldown;
    static int columnCount;
    static int dialogFirstLabel;
    static int dialogSecondLabel;
    /**
     * Together with retryCount, saved from currentLevel2 and frameCounter2 before a
     * not-enough-funds message, and handed back to setPanelIcons when that message is dismissed.
     */
    int lastY;
    int retryCount;
    boolean navigationActive = false;
    int fadeStep;
    /**
     * Vertical offset chosen on screen 3 from the signs of Rng.bar entries; starts at -4.
     */
    int bottomOffset = -4;
    boolean musicStarted = false;
    /**
     * When set on platform 9, the next confirm on screen 46, or back on screens 6, 45 or 4, starts
     * channel 0 music if none is playing, and the flag is then cleared.
     */
    boolean menuMusicPending = false;
    /**
     * Must stay equal to the length of languageSuffixes, because languageIndex wraps at this count
     * and then indexes that array.
     */
    int languageCount = 7;
    static int languageIndex;
    static String langCode;
    String[] languageSuffixes = {"/EN", "/DE", "/FR", "/IT", "/ES", "/BR", "/PT"};
    public static byte difficulty;
    public static boolean returnToMenu;
    public static boolean inPreview;
    public static int loadStep;
    public static int listIndex;
    public static int stateFlags;
    /**
     * With levelIndex, holds the level chosen in the menus: worldIndex picks the group and
     * levelIndex the level within it, checked against codeKinds when advancing to the next level.
     */
    private static int worldIndex;
    private static int levelIndex;
    private static int displayFlags;
    public static int bannerStep;
    /**
     * Only its length is read here: fonts.length - 1 is the group index used for the screen 59
     * list and for action codes 84 to 91.
     */
    static final int[] fonts;
    static final byte[] codeKinds;
    public static boolean animFlag;
    public static boolean exitFlag;
    public static boolean musicPaused;
    public static boolean insurance;
    /**
     * With confirmPending, a pending confirm only fires once more than 500 ms have passed since
     * this time.
     */
    private static long lastAction;
    static boolean confirmPending;
    public static boolean dialogShown;
    public static int animTick;
    public static long bannerMs;
    /**
     * State that the transition state 25 moves on to; it is set together with loadStep before
     * setState(25).
     */
    static int nextState;
    /**
     * State to return to when a dialog closes (action 93, or back on screen 92); it is reset to -1
     * after use.
     */
    static int lastStateFlag;

    // Handles the confirm and back keys on the current menu page.
    private void handleKeyAction() throws Exception {
        // Runs on every call before any input handling, so the navigation overlay and the stage
        // list on screen 49 are drawn even when no key has arrived.
        if(this.navigationActive) {
            this.drawNavigation();
        }

        if(this.screenState == 49) {
            this.drawStageList();
        }

        // On screen 3, bottomOffset is -4 when bar entries 1, 8, 2 and 14 are all non-negative, -8
        // when only 1 and 8 are, and 8 when entry 1 or entry 8 is negative.
        if(this.screenState == 3) {
            if(Rng.bar[1] >= 0 && Rng.bar[8] >= 0) {
                if(Rng.bar[2] >= 0 && Rng.bar[14] >= 0) {
                    this.bottomOffset = -4;
                } else {
                    this.bottomOffset = -8;
                }
            } else {
                this.bottomOffset = 8;
            }
        }

        // Confirm fires when a pending confirm has waited over 500 ms, when input 18 arrives on a
        // screen outside the listed ones, or on input 5 or 11, and only while fewer than 10 pages
        // are stacked. Input 19 on any screen but 23 is handled as back in the else branch.
        if((Engine.confirmPending && System.currentTimeMillis() - Engine.lastAction > 500L || Engine.lastInput == '\u0012' && this.screenState != 0 && this.screenState != 4 && this.screenState != 23 && this.screenState != 8 && this.screenState != 24 && this.screenState != 1 && this.screenState != 9 && this.screenState != 49 && this.screenState != 50 && this.screenState != 59 && this.screenState != 59 && this.screenState != 52 && this.screenState != 53 && this.screenState != 54 && this.screenState != 55 && this.screenState != 48 && this.screenState != 92 || Engine.lastInput == 5 || Engine.lastInput == 11) && this.stackDepth < 10) {
            // Cleared first so that a delayed confirm fires only once.
            Engine.confirmPending = false;
            // needsRedraw2 is set by the sound toggle after that toggle has already played its
            // click, so this skips a second click; the flag is then cleared.
            if(!Engine.needsRedraw2) {
                SoundPlayer.play(1, 17, 1, soundOn ? 100 : 0, 0);
            }

            Engine.needsRedraw2 = false;
            // On platform 9, confirming screen 46 starts channel 0 music if it is not playing and
            // menuMusicPending is set.
            if(Rng.platform == 9 && this.screenState == 46 && !SoundPlayer.isPlaying(0) && this.menuMusicPending) {
                SoundPlayer.play(0, 0, 1, soundOn ? 100 : 0, 0);
                this.menuMusicPending = false;
            }

            // Screens 46 and 40 do not use the entry list; confirming there resets the stack in
            // the else branch below.
            if(this.screenState != 46 && this.screenState != 40) {
                // Needs at least one entry and a highlighted index inside the list; otherwise
                // confirm does nothing.
                if(this.charCount != 0 && this.charCount > this.charIndex) {
                    if(Engine.currentLevel2 != -1) {
                        // A highlighted child of kind 2 plays sound 16, except on screens 4 and 6;
                        // everything else plays sound 17.
                        if(this.screenState != 4 && this.charIndex < this.charCount && Engine.menuTable[Engine.menuTable[this.stateStack[this.stackDepth]][6 + this.charIndex]][3] == 2 && this.screenState != 6) {
                            SoundPlayer.play(1, 16, 1, soundOn ? 100 : 0, 0);
                        } else {
                            SoundPlayer.play(1, 17, 1, soundOn ? 100 : 0, 0);
                        }
                    }

                    // The even list screens 48 to 58 act as toggles. Screen s maps to offset s -
                    // 48; for example, screen 52 gives 4, which opens page 95 and clears flags[2].
                    switch(this.screenState) {
                    case 48:
                    case 50:
                    case 52:
                    case 54:
                    case 56:
                    case 58: {
                        int menuAction5 = this.screenState - 48;
                        // Pops the list page before opening the target, so back from the target
                        // returns past the list.
                        --this.stackDepth;
                        this.enterPage(91 + menuAction5);
                        this.needsRedraw = true;
                        Engine.flags[menuAction5 >> 1] = false;
                        // Persists the changed flags at once; these flags decide whether action
                        // codes 48 to 58 open their list page directly (see below).
                        this.saveFlagBits();
                        Engine.listIndex = 0;
                        return;
                    }
                    default: {
                        // On screen 9, an entry whose action code is 10 first resets the selection
                        // and rebuilds the shown seat, then the normal page change follows.
                        if(this.screenState == 9) {
                            short entry = Engine.menuTable[this.stateStack[this.stackDepth]][6 + this.charIndex];
                            if(Engine.menuTable[entry][0] == 10) {
                                this.initSelection();
                                this.setupSelectedSeat();
                            }
                        }

                        int page;
                        // Screen 4 works on a choice: selectedIndex 0 picks page 31 or 33
                        // depending on boxY, and any other value picks row selectedIndex - 1 of
                        // layoutTable.
                        if(this.screenState == 4) {
                            if(this.selectedIndex == 0) {
                                page = this.boxY == 0?31:33;
                                this.selectedIndex = -15;
                            } else {
                                this.counters[0] = this.selectedIndex - 1;
                                // With counters[4] at 0, the row is only recorded and the game
                                // goes straight to state 12.
                                if(this.counters[4] == 0) {
                                    this.setState(12);
                                    return;
                                }

                                int menuAction = this.counters[0];
                                // boxY picks a pair of columns: boxY 0 reads columns 2 and 3, and
                                // boxY 1 reads columns 4 and 5. A first value of 0 means the price
                                // comes from costTable; the second value is the row.
                                this.counters[5] = Engine.layoutTable[menuAction][2 + (this.boxY << 1)];
                                this.counters[6] = Engine.layoutTable[menuAction][2 + (this.boxY << 1) + 1];
                                if(this.counters[5] == 0) {
                                    // Column 5 of costTable is the price, compared with
                                    // cardData[currentSeat][1]; for example, a price of 300
                                    // against 200 fails the check.
                                    if(Engine.costTable[this.counters[6]][5] > this.cardData[this.currentSeat][1]) {
                                        // Row 0 passes even when the price is too high: the price
                                        // goes into fadeStep and state 12 follows, with no
                                        // deduction here.
                                        if(this.counters[6] == 0) {
                                            this.fadeStep = Engine.costTable[this.counters[6]][5];
                                            this.checkResume();
                                            this.setState(12);
                                            return;
                                        }

                                        // Saves these two values so that dismissing the message
                                        // (back with autoPlay at depth 0) can restore the panel
                                        // icons.
                                        this.lastY = Engine.currentLevel2;
                                        this.retryCount = Engine.frameCounter2;
                                        this.setPanelIcons(1, -1);
                                        this.showMessage(Rng.getText(308), false);
                                        this.needsRedraw = true;
                                        return;
                                    }

                                    // When the price is affordable, fadeStep holds it, checkResume
                                    // runs, and slot 1 is reduced by the price unless cancelled2
                                    // is set; for example, slot 1 at 500 and a price of 300 leaves
                                    // 200.
                                    this.fadeStep = Engine.costTable[this.counters[6]][5];
                                    this.checkResume();
                                    if(!this.cancelled2) {
                                        this.setSlotValue(1, this.getSlotValue(1) - this.fadeStep);
                                    }

                                    this.setState(12);
                                    return;
                                }

                                // For a non-zero first value, the price is column 4 of
                                // LEVEL_TABLE, compared the same way. A successful check leads to
                                // page 72 with the price in fadeStep, and nothing is deducted
                                // here.
                                if(Engine.LEVEL_TABLE[this.counters[6]][4] > this.cardData[this.currentSeat][1]) {
                                    this.lastY = Engine.currentLevel2;
                                    this.retryCount = Engine.frameCounter2;
                                    this.setPanelIcons(1, -1);
                                    this.showMessage(Rng.getText(308), false);
                                    this.needsRedraw = true;
                                    return;
                                }

                                page = 72;
                                this.fadeStep = Engine.LEVEL_TABLE[this.counters[6]][4];
                            }
                        } else {
                            // Screen 45 sets counters[4] to 2 and reshuffles the slots before
                            // moving to state 12.
                            if(this.screenState == 45) {
                                this.counters[4] = 2;
                                this.shuffleSlots();
                                this.setState(12);
                                return;
                            }

                            if(this.screenState == 41) {
                                // On platform 16, confirming screen 41 completes a purchase of
                                // fadeStep. The amount is added to totalSpent, charged to the
                                // player, and taken from slot 1 and scrollOffset, and the player
                                // is stored in gameState at index 0 and committed before the state
                                // switch.
                                if(Rng.platform == 16) {
                                    Rng.loadTexts(Engine.langCode, 3);
                                    this.autoPlay = false;
                                    this.needsRedraw = true;
                                    this.totalSpent += this.fadeStep;
                                    this.player.pay(this.fadeStep);
                                    this.player.refresh();
                                    this.player.state = 1;
                                    this.setSlotValue(1, this.getSlotValue(1) - this.fadeStep);
                                    this.scrollOffset -= this.fadeStep;
                                    Engine.gameState.setPlayer(this.player, 0);
                                    // Commit follows setPlayer, so the stored player already
                                    // carries the payment.
                                    Engine.gameState.commit();
                                    this.pendingKey = -1;
                                    this.setPanelIcons(4, -1);
                                    this.switchState((byte)1);
                                    return;
                                }

                                // On other platforms, screen 41 only runs checkResume and moves to
                                // state 12.
                                this.checkResume();
                                this.setState(12);
                                return;
                            }

                            if(this.screenState == 40) {
                                page = 69;
                            } else if(this.screenState == 10) {
                                // Screen 10 saves its settings and pops itself. A pending page
                                // from an earlier prerequisite redirect opens next; otherwise one
                                // more page is popped and page 56 opens.
                                this.storeTableSettings();
                                --this.stackDepth;
                                if(this.pendingAction != -1) {
                                    page = this.pendingAction;
                                    this.pendingAction = -1;
                                } else {
                                    --this.stackDepth;
                                    page = 56;
                                }
                            } else {
                                // Default case: the target page is the highlighted child of the
                                // current page.
                                page = Engine.menuTable[this.stateStack[this.stackDepth]][6 + this.charIndex];
                            }
                        }

                        // Column 3 of the target row decides the handling: kinds 0, 8 and 11
                        // dispatch on the action code in column 0 and then open the page, kind 7
                        // only redraws, and other kinds go to the default chain.
                        switch(Engine.menuTable[page][3]) {
                        case 0:
                        case 8:
                        case 11:
                            switch(Engine.menuTable[page][0]) {
                            case -1:
                                // Action -1 and the other setMenuCodes cases only store dialog
                                // text ids before the page opens; platform 16 uses ids 1, 5 and 6
                                // here.
                                if(Rng.platform != 16) {
                                    Engine.setMenuCodes(234, 235, 236);
                                } else {
                                    Engine.setMenuCodes(1, 5, 6);
                                }
                                break;
                            case 4:
                            case 6:
                                // Actions 4 and 6 need a non-empty label 0 and stored settings
                                // first. If either is missing, the requested page is kept in
                                // pendingAction, and the name entry page 64 (with an empty buffer)
                                // or the settings page 57 opens instead.
                                if(this.getLabel(0).length() == 0) {
                                    this.pendingAction = page;
                                    page = 64;
                                    this.textBuffer = new StringBuffer();
                                } else if(!this.hasStoredSettings()) {
                                    this.pendingAction = page;
                                    page = 57;
                                    this.initSelection();
                                }

                                // This test uses the possibly replaced page, so a redirect to page
                                // 64 or 57 skips the save restore. With action 4, counters[4]
                                // becomes 1 and a saved hand is restored; initFromSave runs only
                                // if the restore leaves counters[4] at 1 and counters[5] at 0.
                                if(Engine.menuTable[page][0] == 4) {
                                    this.counters[4] = 1;
                                    if(this.hasSaveData()) {
                                        this.restoreHandState();
                                        if(this.counters[4] == 1 && this.counters[5] == 0) {
                                            this.initFromSave();
                                        }
                                    }
                                }
                                break;
                            case 5:
                                this.loadResources();
                                return;
                            case 12:
                                // Action 12 starts text editing with the buffer prefilled from the
                                // current label, then opens the page and returns.
                                this.textBuffer = new StringBuffer(this.getLabel(0));
                                this.enterPage(page);
                                this.needsRedraw = true;
                                return;
                            case 17:
                                // Action 17 leaves for state 49 through the transition state 25.
                                // Off platform 9 it sets returnToMenu and either ends a preview or
                                // copies chosenMode into difficulty (21 is never copied); on
                                // platform 9 it sets lastStateFlag to 8 instead.
                                Engine.nextState = 49;
                                Engine.loadStep = 1;
                                if(Rng.platform != 9) {
                                    Engine.returnToMenu = true;
                                    if(Engine.inPreview) {
                                        Engine.inPreview = false;
                                    } else if(this.chosenMode != 21) {
                                        Engine.difficulty = this.chosenMode;
                                    }
                                } else {
                                    Engine.lastStateFlag = 8;
                                }

                                this.setState(25);
                                Engine.animTick = -1;
                                break;
                            case 18:
                                Engine.setMenuCodes(233, 235, 236);
                                break;
                            case 19:
                                Engine.setMenuCodes(113, 235, 236);
                                break;
                            case 25:
                                Engine.setMenuCodes(4, 5, 6);
                                break;
                            case 47:
                                Engine.setMenuCodes(0, 5, 6);
                                break;
                            case 48:
                            case 50:
                            case 52:
                            case 54:
                            case 56:
                            case 58: {
                                // Action codes 48 to 58 need the same name and settings
                                // prerequisites as actions 4 and 6, and redirect to page 64 or 57
                                // the same way.
                                if(this.getLabel(0).length() == 0) {
                                    this.pendingAction = page;
                                    page = 64;
                                    this.textBuffer = new StringBuffer();
                                    break;
                                }

                                if(!this.hasStoredSettings()) {
                                    this.pendingAction = page;
                                    page = 57;
                                    this.initSelection();
                                    break;
                                }

                                int slot = Engine.menuTable[page][0] - 48;
                                // A cleared flag for slot >> 1 opens list page 91 + slot directly,
                                // with listIndex reset; a set flag falls through and opens the
                                // action page itself. For example, code 52 gives slot 4 and checks
                                // flags[2].
                                if(!Engine.flags[slot >> 1]) {
                                    this.enterPage(91 + slot);
                                    this.needsRedraw = true;
                                    Engine.listIndex = 0;
                                    return;
                                }
                                break;
                            }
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
                                // Even action codes 62 to 82 start a level through state 33, or
                                // through state 42 from screen 59. Code 62 takes the level from
                                // the list position: screen s gives group (s - 51) >> 1, so screen
                                // 57 gives (6) >> 1 = 3, and listIndex gives the level. Other
                                // codes map to a group and level through getRankGroup and
                                // getPairGroup.
                                if(Engine.menuTable[page][0] == 62) {
                                    // The 4000 ms banner time is set only for code 62.
                                    Engine.bannerMs = 4000L;
                                    if(this.screenState == 59) {
                                        Engine.worldIndex = Engine.fonts.length - 1;
                                        Engine.levelIndex = Engine.listIndex;
                                        Engine.nextState = 42;
                                    } else {
                                        Engine.worldIndex = this.screenState - 51 >> 1;
                                        Engine.levelIndex = Engine.listIndex;
                                        Engine.nextState = 33;
                                    }
                                } else {
                                    Engine.worldIndex = Engine.getRankGroup(Engine.menuTable[page][0]);
                                    Engine.levelIndex = getPairGroup(Engine.menuTable[page][0]);
                                    Engine.nextState = 33;
                                }

                                // Common tail for level starts: loading begins at step 1,
                                // navigation is turned off, state 25 is entered, and musicPaused
                                // and insurance are raised.
                                Engine.loadStep = 1;
                                this.navigationActive = false;
                                this.setState(25);
                                Engine.animTick = -1;
                                Engine.musicPaused = true;
                                Engine.insurance = true;
                                break;
                            case 63:
                            case 65:
                            case 67:
                            case 69:
                            case 71:
                            case 73:
                            case 75:
                            case 77:
                            case 79:
                            case 81:
                            case 83:
                                // Odd codes 63 to 83 pick the group and level the same way as the
                                // even codes but go to state 35, and no banner time is set.
                                if(Engine.menuTable[page][0] == 63) {
                                    Engine.worldIndex = this.screenState - 51 >> 1;
                                    Engine.levelIndex = Engine.listIndex;
                                } else {
                                    Engine.worldIndex = Engine.getRankGroup(Engine.menuTable[page][0]);
                                    Engine.levelIndex = getPairGroup(Engine.menuTable[page][0]);
                                }

                                Engine.nextState = 35;
                                Engine.loadStep = 1;
                                this.navigationActive = false;
                                this.setState(25);
                                Engine.animTick = -1;
                                Engine.musicPaused = true;
                                Engine.insurance = true;
                                break;
                            case 84:
                            case 85:
                            case 86:
                            case 87:
                            case 88:
                            case 89:
                            case 90:
                            case 91:
                                // Codes 84 to 91 use the last group (fonts.length - 1), with the
                                // level from getFlagIndex, and go to state 42.
                                Engine.worldIndex = Engine.fonts.length - 1;
                                Engine.levelIndex = getFlagIndex(Engine.menuTable[page][0]);
                                Engine.nextState = 42;
                                Engine.loadStep = 1;
                                this.setState(25);
                                Engine.animTick = -1;
                                break;
                            case 93:
                                // Action 93 closes the dialog. The OR with 0xffffffff sets every
                                // bit, so displayFlags ends with all bits set except the bit with
                                // value 8192. It then returns to lastStateFlag and resets that
                                // field to -1; back on screen 92 does the same.
                                Engine.dialogShown = false;
                                Engine.displayFlags |= 0xffffffff;
                                Engine.displayFlags |= 768;
                                Engine.displayFlags |= 256;
                                Engine.displayFlags |= 512;
                                Engine.displayFlags &= -8193;
                                Engine.displayFlags |= 2;
                                this.setState(Engine.lastStateFlag);
                                Engine.lastStateFlag = -1;
                                break;
                            case 94:
                                // Actions 94 to 96 choose dialog text ids, all sharing 540 and 541
                                // as the two labels.
                                Engine.setMenuCodes(539, 540, 541);
                                break;
                            case 95:
                                Engine.setMenuCodes(538, 540, 541);
                                break;
                            case 96:
                                Engine.setMenuCodes(25, 540, 541);
                                break;
                            case 98:
                                // Action 98 moves to the next level if one remains. With
                                // codeKinds[worldIndex] = 3 and levelIndex 1, 1 + 1 < 3, so
                                // levelIndex becomes 2 and state 25 leads to state 33. At
                                // levelIndex 2 the group is finished: bit 8192 of stateFlags is
                                // cleared and state 8 opens with dealStage 5.
                                if(Engine.levelIndex + 1 >= Engine.codeKinds[Engine.worldIndex]) {
                                    Engine.dialogShown = false;
                                    Engine.stateFlags &= -8193;
                                    this.dealStage = 5;
                                    Engine.exitFlag = false;
                                    this.needsRedraw = true;
                                    this.setState(8);
                                } else {
                                    Engine.dialogShown = false;
                                    ++Engine.levelIndex;
                                    Engine.nextState = 33;
                                    Engine.animFlag = true;
                                    Engine.bannerStep = 0;
                                    Engine.animTick = 0;
                                    this.setState(25);
                                }
                                break;
                            case 99:
                                // Action 99 goes to state 35 through state 25 without touching
                                // loadStep.
                                Engine.nextState = 35;
                                this.setState(25);
                                break;
                            default:
                                // Among the remaining codes, only pages 1 and 2 reset counters:
                                // page 1 sets counters[4] to 0 and page 2 sets it to 2, and both
                                // zero counters[5] and counters[1] and set counters[3] to 1.
                                if(page != 1 && page != 2) {
                                    break;
                                }

                                if(page != 1) {
                                    this.counters[4] = 2;
                                } else {
                                    this.counters[4] = 0;
                                }

                                this.counters[5] = 0;
                                this.counters[3] = 1;
                                this.counters[1] = 0;
                                break;
                            }

                            // Every case above that breaks instead of returning opens its page
                            // here, possibly the redirected one.
                            this.enterPage(page);
                            break;
                        case 7:
                            // Kind 7 with action 17 advances cooldown by one modulo 22: (c + 23) %
                            // 22, so 21 wraps to 0.
                            if(Engine.menuTable[page][0] == 17) {
                                Engine.cooldown = (Engine.cooldown + 22 + 1) % 22;
                            }

                            this.needsRedraw = true;
                            return;
                        default:
                            // Other kinds: kind 2 with label 82 or 267 opens the page, action 6
                            // zeroes counters[4] and opens page 26, action 38 records
                            // selectedIndex - 1 in counters[0], action 5 loads resources, and
                            // action 41 opens the page.
                            if(Engine.menuTable[page][3] == 2 && (Engine.menuTable[page][1] == 82 || Engine.menuTable[page][1] == 267)) {
                                this.enterPage(page);
                            } else if(Engine.menuTable[page][0] == 6) {
                                this.counters[4] = 0;
                                this.needsRedraw = true;
                                this.enterPage(26);
                                return;
                            } else if(Engine.menuTable[page][0] == 38) {
                                this.counters[0] = this.selectedIndex - 1;
                                this.enterPage(page);
                            } else if(Engine.menuTable[page][0] == 5) {
                                this.loadResources();
                                return;
                            } else if(Engine.menuTable[page][0] == 41) {
                                this.enterPage(page);
                            } else if(Engine.menuTable[page][3] == 9 && this.textBuffer.length() > 2) {
                                if(Engine.menuTable[page][0] == 12) {
                                    // The first name is stored with setTabState together with
                                    // inputLength; later edits overwrite label 0.
                                    if(this.getLabel(0).length() == 0) {
                                        this.setTabState(this.currentSeat, this.textBuffer.toString(), this.inputLength);
                                    } else {
                                        this.setLabel(this.textBuffer.toString(), 0);
                                    }

                                    // After the name is saved: with no pending page, the stack
                                    // pops back; if settings are still missing, page 57 opens;
                                    // otherwise the pending page opens and a saved hand is
                                    // restored as for action 4.
                                    if(this.pendingAction == -1) {
                                        --this.stackDepth;
                                        this.pressKey(this.stateStack[this.stackDepth]);
                                    } else if(!this.hasStoredSettings()) {
                                        this.pressKey(57);
                                        this.initSelection();
                                    } else {
                                        this.pressKey(this.pendingAction);
                                        this.pendingAction = -1;
                                        this.counters[4] = 1;
                                        if(this.hasSaveData()) {
                                            this.restoreHandState();
                                            if(this.counters[4] == 1 && this.counters[5] == 0) {
                                                this.initFromSave();
                                            }
                                        }
                                    }

                                }
                            } else {
                                // Any other kind returns without requesting a redraw.
                                return;
                            }
                        }
                        this.needsRedraw = true;
                        return;
                    }
                    }
                }

            } else {
                // Screens 46 and 40 reset the stack to depth 2 with page 26, then call
                // restartPage(0).
                this.stackDepth = 2;
                this.enterPage(26);
                this.restartPage(0);
                this.needsRedraw = true;
            }
        } else if(Engine.lastInput == 19 && this.screenState != 23) {
            this.navigationActive = false;
            if(Rng.platform == 9 && (this.screenState == 6 || this.screenState == 45 || this.screenState == 4) && !SoundPlayer.isPlaying(0) && this.menuMusicPending) {
                SoundPlayer.play(0, 0, 1, soundOn ? 100 : 0, 0);
                this.menuMusicPending = false;
            }

            // Leaving screen 10 saves its settings and forgets any pending page; leaving screen 12
            // also drops the text buffer.
            if(this.screenState == 10) {
                this.saveTableSettings();
                this.pendingAction = -1;
            }

            if(this.screenState == 12) {
                this.pendingAction = -1;
                this.textBuffer = null;
            }

            // Screen 92 closes the same way as action 93 and returns at once, without popping the
            // stack.
            if(this.screenState == 92) {
                Engine.dialogShown = false;
                Engine.displayFlags |= 0xffffffff;
                Engine.displayFlags |= 768;
                Engine.displayFlags |= 256;
                Engine.displayFlags |= 512;
                Engine.displayFlags &= -8193;
                Engine.displayFlags |= 2;
                this.setState(Engine.lastStateFlag);
                Engine.lastStateFlag = -1;
                return;
            }

            // Back is ignored on screen 41 on platform 16.
            if(this.screenState == 41 && Rng.platform == 16) {
                return;
            }

            // Pops one page if the current page allows it (column 5 is not -1). Leaving a page
            // with action 2 or 24 reloads text set 2 or 3, and action 3 stops all channels;
            // pressKey then shows the page below.
            if(this.stackDepth > 0 && Engine.menuTable[this.stateStack[this.stackDepth]][5] != -1) {
                SoundPlayer.play(1, 18, 1, soundOn ? 100 : 0, 0);
                if(Engine.menuTable[this.stateStack[this.stackDepth]][0] == 2) {
                    Rng.loadTexts(Engine.langCode, 2);
                }

                if(Engine.menuTable[this.stateStack[this.stackDepth]][0] == 24) {
                    Rng.loadTexts(Engine.langCode, 3);
                }

                if(Engine.menuTable[this.stateStack[this.stackDepth]][0] == 3) {
                    SoundPlayer.stop(-1);
                }

                --this.stackDepth;
                this.pressKey(this.stateStack[this.stackDepth]);
                this.needsRedraw = true;
            } else if(this.autoPlay && this.stackDepth == 0) {
                SoundPlayer.play(1, 18, 1, soundOn ? 100 : 0, 0);
                this.setPanelIcons(this.lastY, this.retryCount);
                this.autoPlay = false;
                this.needsRedraw = true;
            }

            // Any back input resets cooldown to 0.
            Engine.cooldown = 0;
        }

    }

    /**
     * Steps counters[stateIdx] through 0 to optionCount - 1 with wrap-around: inputs 3 and 10 go
     * down, 4 and 12 go up. Adding optionCount before the modulo keeps the value non-negative;
     * with 3 options, 0 steps down to (0 + 3 - 1) % 3 = 2, and 2 steps up to (2 + 3 + 1) % 3 = 0.
     */
    private void cycleOption(int stateIdx, int optionCount) {
        if(Engine.lastInput == 3 || Engine.lastInput == 10) {
            this.counters[stateIdx] = (this.counters[stateIdx] + optionCount - 1) % optionCount;
            this.needsRedraw = true;
            SoundPlayer.play(1, 16, 1, soundOn ? 100 : 0, 0);
        } else if(Engine.lastInput == 4 || Engine.lastInput == 12) {
            this.counters[stateIdx] = (this.counters[stateIdx] + optionCount + 1) % optionCount;
            this.needsRedraw = true;
            SoundPlayer.play(1, 16, 1, soundOn ? 100 : 0, 0);
        }

    }

    /**
     * Flips mode between 9 and 6 on any step input; both directions do the same, and any value
     * other than 9 becomes 9.
     */
    private void toggleMode() {
        if(Engine.lastInput == 3 || Engine.lastInput == 10) {
            if(this.mode == 9) {
                this.mode = 6;
            } else {
                this.mode = 9;
            }

            this.needsRedraw = true;
            SoundPlayer.play(1, 16, 1, soundOn ? 100 : 0, 0);
        } else if(Engine.lastInput == 4 || Engine.lastInput == 12) {
            if(this.mode == 9) {
                this.mode = 6;
            } else {
                this.mode = 9;
            }

            this.needsRedraw = true;
            SoundPlayer.play(1, 16, 1, soundOn ? 100 : 0, 0);
        }

    }

    /**
     * Handles step inputs on the highlighted entry of the current page: list screens 51 to 59 move
     * listIndex, and entries of kind 2 or 8 change the setting named by their label in column 1.
     */
    private void handleSelection() {
        if(this.charCount != 0 && this.charIndex < this.charCount) {
            short menuAction = Engine.menuTable[this.stateStack[this.stackDepth]][6 + this.charIndex];
            // List length is 3 entries, 2 on screen 53 and 8 on screen 59.
            if(this.screenState == 51 || this.screenState == 53 || this.screenState == 55 || this.screenState == 57 || this.screenState == 59) {
                int menuAction2 = 3;
                if(this.screenState == 59) {
                    menuAction2 = 8;
                } else if(this.screenState == 53) {
                    --menuAction2;
                }

                // Moving down stops at 0 and moving up stops at length - 1, so the modulo never
                // wraps; for example, length 3 and listIndex 2 moving down gives (2 + 2) % 3 = 1.
                // charIndex is set to 4 on each move.
                if(Engine.lastInput == 3 || Engine.lastInput == 10) {
                    if(Engine.listIndex != 0) {
                        Engine.listIndex = (Engine.listIndex + (menuAction2 - 1)) % menuAction2;
                        this.charIndex = 4;
                        SoundPlayer.play(1, 16, 1, soundOn ? 100 : 0, 0);
                        this.needsRedraw = true;
                    }
                } else if((Engine.lastInput == 4 || Engine.lastInput == 12) && Engine.listIndex != menuAction2 - 1) {
                    this.charIndex = 4;
                    Engine.listIndex = (Engine.listIndex + 1) % menuAction2;
                    SoundPlayer.play(1, 16, 1, soundOn ? 100 : 0, 0);
                    this.needsRedraw = true;
                }

            } else if((Engine.menuTable[menuAction][3] == 2 || Engine.menuTable[menuAction][3] == 8) && (Engine.lastInput >= 0 || Engine.menuTable[menuAction][1] == -2)) {
                switch(Engine.menuTable[menuAction][1]) {
                case -2:
                    this.handleEntryInput(menuAction);
                    break;
                case 15:
                case 94:
                case 110:
                    // Sound toggle: any of the six step or confirm inputs flips soundOn. Turning
                    // it off stops all sound; turning it on plays the click and sets needsRedraw2
                    // so that handleKeyAction skips its own click. Label 94 also clears
                    // musicStarted.
                    if(Engine.lastInput == 4 || Engine.lastInput == 3 || Engine.lastInput == 10 || Engine.lastInput == 12 || Engine.lastInput == 11 || Engine.lastInput == 5) {
                        // Clears lastInput so that later tests of it see no key.
                        Engine.lastInput = -1;
                        soundOn = !soundOn;
                        this.needsRedraw = true;
                        if(!soundOn) {
                            SoundPlayer.stopAll();
                        } else if(Engine.menuTable[menuAction][1] == 94) {
                            Engine.needsRedraw2 = true;
                            this.musicStarted = false;
                            SoundPlayer.play(1, 17, 1, soundOn ? 100 : 0, 0);
                        } else {
                            Engine.needsRedraw2 = true;
                            SoundPlayer.play(1, 17, 1, soundOn ? 100 : 0, 0);
                        }
                    }
                    break;
                case 95:
                case 111:
                    // Labels 95 and 111 toggle paused, with input 18 also accepted here;
                    // vibrate(100) runs only when pausing.
                    if(Engine.lastInput == 4 || Engine.lastInput == 3 || Engine.lastInput == 10 || Engine.lastInput == 12 || Engine.lastInput == 11 || Engine.lastInput == 5 || Engine.lastInput == 18) {
                        Engine.paused = !Engine.paused;
                        this.needsRedraw = true;
                        if(Engine.paused) {
                            Rng.vibrate(100);
                        }

                        SoundPlayer.play(1, 16, 1, soundOn ? 100 : 0, 0);
                    }
                    break;
                case 101:
                    // Language selection cycles languageIndex through 0 to 6 and reloads texts
                    // with the matching suffix.
                    if(Engine.lastInput == 4 || Engine.lastInput == 3 || Engine.lastInput == 10 || Engine.lastInput == 12 || Engine.lastInput == 11 || Engine.lastInput == 5) {
                        Engine.lastInput = -1;
                        this.needsRedraw = true;
                        ++Engine.languageIndex;
                        if(Engine.languageIndex > this.languageCount - 1) {
                            Engine.languageIndex = 0;
                        }

                        try {
                            Engine.langCode = this.languageSuffixes[Engine.languageIndex];
                            Rng.loadTexts(Engine.langCode, 0);

                            // Text ids 0 to 17 are copied into labels3 after set 0 loads, so
                            // labels3 needs at least 18 slots; set 2 is loaded afterwards.
                            for(int index = 0; index < 18; ++index) {
                                this.labels3[index] = Rng.getText(0 + index);
                            }

                            Rng.loadTexts(Engine.langCode, 2);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case 239:
                    if(Engine.lastInput == 4 || Engine.lastInput == 3 || Engine.lastInput == 10 || Engine.lastInput == 12 || Engine.lastInput == 11 || Engine.lastInput == 5 || Engine.lastInput == 18) {
                        // Flips inputLength between 0 and 1: (1 + 1) & 1 = 0 and (0 + 1) & 1 = 1.
                        this.inputLength = (byte)(this.inputLength + 1 & 1);
                        this.needsRedraw = true;
                        SoundPlayer.play(1, 16, 1, soundOn ? 100 : 0, 0);
                    }
                    break;
                case 243:
                    // Label 243 cycles counters[5] over 2 values, and label 244 cycles counters[1]
                    // over 3.
                    this.cycleOption(5, 2);
                    break;
                case 244:
                    this.cycleOption(1, 3);
                    break;
                case 245:
                    this.toggleMode();
                    break;
                case 429:
                    if(Engine.lastInput == 4 || Engine.lastInput == 12 || Engine.lastInput == 3 || Engine.lastInput == 10) {
                        // Label 429 moves modelId by 2 (up if Player.isAllowed accepts it,
                        // otherwise down), sets the option counts to 5, 2 and 6, reduces each
                        // option modulo its count and rebuilds the seat.
                        this.modelId = (byte)(Player.isAllowed(this.modelId) ? this.modelId + 2 : this.modelId - 2);
                        this.firstOptionCount = (byte)(Player.isAllowed(this.modelId) ? 5 : 5);
                        this.secondOptionCount = (byte)(Player.isAllowed(this.modelId) ? 2 : 2);
                        this.thirdOptionCount = 6;
                        this.firstOption %= this.firstOptionCount;
                        this.secondOption %= this.secondOptionCount;
                        this.thirdOption %= this.thirdOptionCount;
                        this.shownOption = this.firstOption;
                        this.setupSelectedSeat();
                        SoundPlayer.play(1, 17, 1, soundOn ? 100 : 0, 0);
                    }
                    break;
                case 430:
                    if(Engine.lastInput == 4 || Engine.lastInput == 12) {
                        // The first option steps with wrap-around; stepping down from 0 gives -1,
                        // which is replaced by count - 1 before the modulo.
                        ++this.firstOption;
                        this.firstOption %= this.firstOptionCount;
                        this.shownOption = this.firstOption;
                        this.setupSelectedSeat();
                        SoundPlayer.play(1, 17, 1, soundOn ? 100 : 0, 0);
                    } else if(Engine.lastInput == 3 || Engine.lastInput == 10) {
                        --this.firstOption;
                        if(this.firstOption == -1) {
                            this.firstOption = (byte)(this.firstOptionCount - 1);
                        }

                        this.firstOption %= this.firstOptionCount;
                        this.shownOption = this.firstOption;
                        this.setupSelectedSeat();
                        SoundPlayer.play(1, 17, 1, soundOn ? 100 : 0, 0);
                    }
                    break;
                case 431:
                    if(Engine.lastInput == 4 || Engine.lastInput == 12) {
                        // The second option also sets modelId: 5 + option when Player.isAllowed
                        // accepts the current model, otherwise 7 + option.
                        ++this.secondOption;
                        this.secondOption %= this.secondOptionCount;
                        if(Player.isAllowed(this.modelId)) {
                            this.modelId = (byte)(5 + this.secondOption);
                        } else {
                            this.modelId = (byte)(7 + this.secondOption);
                        }

                        this.shownOption = this.firstOption;
                        this.setupSelectedSeat();
                        SoundPlayer.play(1, 17, 1, soundOn ? 100 : 0, 0);
                    } else if(Engine.lastInput == 3 || Engine.lastInput == 10) {
                        --this.secondOption;
                        if(this.secondOption == -1) {
                            this.secondOption = (byte)(this.secondOptionCount - 1);
                        }

                        if(Player.isAllowed(this.modelId)) {
                            this.modelId = (byte)(5 + this.secondOption);
                        } else {
                            this.modelId = (byte)(7 + this.secondOption);
                        }

                        this.shownOption = this.firstOption;
                        this.setupSelectedSeat();
                        SoundPlayer.play(1, 17, 1, soundOn ? 100 : 0, 0);
                    }
                    break;
                case 432:
                    if(Engine.lastInput == 4 || Engine.lastInput == 12) {
                        // The third option wraps the same way, and shownOption still follows
                        // firstOption.
                        ++this.thirdOption;
                        this.thirdOption %= this.thirdOptionCount;
                        this.shownOption = this.firstOption;
                        this.setupSelectedSeat();
                        SoundPlayer.play(1, 17, 1, soundOn ? 100 : 0, 0);
                    } else if(Engine.lastInput == 3 || Engine.lastInput == 10) {
                        --this.thirdOption;
                        if(this.thirdOption == -1) {
                            this.thirdOption = (byte)(this.thirdOptionCount - 1);
                        }

                        this.thirdOption %= this.thirdOptionCount;
                        this.shownOption = this.firstOption;
                        this.setupSelectedSeat();
                        SoundPlayer.play(1, 17, 1, soundOn ? 100 : 0, 0);
                    }
                    break;
                default:
                    break;
                }
            }

        }
    }

    /**
     * Stores the dialog text id and two label ids in static fields; columnCount receives the text
     * id.
     */
    private static void setMenuCodes(int textId, int firstLabel, int secondLabel) {
        Engine.columnCount = textId;
        Engine.dialogFirstLabel = firstLabel;
        Engine.dialogSecondLabel = secondLabel;
    }
}
