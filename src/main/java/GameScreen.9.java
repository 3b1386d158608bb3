/*
 * Runs the per-frame menu, dialog and board-preview screens of a canvas game. paintScreen reads
 * the keys into the shared static keyCode and dispatches on screenId to a routine that draws and
 * handles input. Routines mark a key as used by writing -1 into keyCode, or force a path by
 * writing 19 or 18 into it before calling processInput. Menus are kept as a stack of actionTable
 * rows (menuStack, menuDepth), and cellWidth picks the selected entry. updateScreen resolves the
 * dialogs set up by setDialogText into exit codes and state changes, while saveCardStats,
 * restoreRecord and readSave move the results into and out of the per-card table and the stored
 * record.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas {
    static int frameCounter;
    public static boolean soundOn;

    static int homeX;
    static int homeY;
    int colorIndex = 0;
    static Sprite[] tiles;
    /**
     * Slots 5, 6 and 7 are drawn as an overlay by paintScreen, and slot 0 is dropped there on
     * every frame.
     */
    static Sprite[] panels;
    static Sprite[] textFonts;
    Layer listener;
    public static boolean isFirstSide;
    public static boolean isSecondSide;
    public int itemCount;
    public boolean confirmPending;
    public int[] itemValues;
    public StringBuffer inputBuffer;
    public byte difficulty;
    public int[] settings;
    public int maxItems;
    public int bonusLevel;
    public boolean finished;
    public int screenId;
    public byte rank;
    public byte phase;
    public byte rowCount;
    public byte actionPending;
    public byte topIndex;
    public byte bottomIndex;
    public int energy;
    public int callAmount;
    public static GameState game;
    public int bonusCount;
    public int elapsed;
    public int animFrame;

    public PlayerData player;
    public String message;
    public String pageText;

    public boolean autoPlay;
    public boolean needsRedraw;

    public boolean animating2;
    public int exitCode;
    public boolean autoFill;
    public boolean declined;
    public boolean ended;
    static int blinkTimer;

    static boolean blinkOn;

    static int phase2 = 0;
    static int bonusC = 0;
    static int footerPhase;

    public int menuValue;
    public int stateValue;
    public int displayValue;
    public int extraValue;
    public boolean blink;
    public int[] counters;
    /**
     * Number of choices for frameChoice, variantChoice and baseSlotB; setupBoardSelection or
     * action 418 sets them, and handleCursorCommand wraps each index with % by these counts, so
     * they must be nonzero first or an ArithmeticException is thrown.
     */
    public byte frameChoiceCount = 0;
    public byte variantChoiceCount = 0;
    public byte transformChoiceCount = 0;
    /**
     * Board tile being previewed, with 5 subtracted to index frameArray (tile 5 gives slot 0, tile
     * 8 gives slot 3).
     */
    public byte baseTile = -1;
    public byte baseSlotA = -1;
    public byte frameChoice = -1;
    public byte variantChoice = -1;
    public byte baseSlotB = -1;
    public Sprite currentFrame = null;
    public Sprite[] frameArray;
    /**
     * Layer the chosen board sprite is added to; it is positioned in setupBoardSelection, driven
     * by animateBoard and released in clearBoard.
     */
    Layer preview = null;
    /**
     * Time accumulated by animateBoard toward the next step of a non-idle preview animation, in
     * frameDelta units.
     */
    public int charIndex = 0;
    /**
     * Time spent on idle frame 27; animateBoard starts a random animation after it passes 1000,
     * and showSelectedFrame resets it so a fresh choice restarts the wait.
     */
    public int idleTime = 0;
    public int bonus;
    public int optionValue;
    public boolean optionFlag;
    public Layer activeView;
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
    public int resultBase;
    public int resultCount;
    public int averageRate;
    public byte[] saveData;

    public static boolean busy;
    public static boolean messageFlag;
    public static int bestTime;
    static boolean resetFlag;

    /**
     * Stack of actionTable row ids with menuStack[menuDepth] as the open menu; returning lowers
     * menuDepth and re-pushes the entry now on top.
     */
    int[] menuStack;
    int menuDepth;
    /**
     * Index of the selected entry in the open menu; the entry's item id is in column 6 + cellWidth
     * of the menu's row, and cellHeight bounds it, so cellHeight 0 means no entry can be acted on.
     */
    int cellWidth;
    int cellHeight;
    /**
     * Bit set of unlocked levels, OR-ed with elapsed in saveCardStats, with a level bit in
     * advanceStep, and loaded from record bytes 5 to 8.
     */
    static int unlockFlags;
    /**
     * paintScreen sets bit 0 whenever it draws the panel overlay.
     */
    static int dirtyFlags = 1;
    String[] nameTable;
    /**
     * Card flags saved just before saveCardStats merges elapsed into them, so hasNewFlags can tell
     * which bits are new.
     */
    int previousFlags;
    /**
     * Per-card rows: column 0 holds flags, and columns 5, 11 and 17 each begin a best-result group
     * followed by five packed entries.
     */
    int[][] cardTable;
    int activeCard;
    /**
     * Key state for the current frame, shared by every routine here; -1 means the key has been
     * used, and 19 or 18 are written in to make processInput or the confirm code act as if that
     * key came in.
     */
    static int keyCode;
    /**
     * Text ids shown by the open dialog; updateScreen also branches on dialogTitleId 327, 350 and
     * 339.
     */
    static int dialogTitleId;
    static int dialogLine1Id;
    static int dialogLine2Id;
    /**
     * Bounds for itemCount in the list screens: with listSize 4 the selection stays between 0 and
     * 3.
     */
    static int listSize;
    static int listTitleId;
    static int listOption;
    int savedX;
    int savedY;
    /**
     * Step of the result sequence run by advanceStep, from 0 to 3; it ends once it passes 3.
     */
    int stepCounter;
    boolean soundPending = false;
    static boolean firstRun2 = true;
    static boolean canContinue = false;
    static boolean savedOption = false;
    static int recordHeader;
    static boolean restartRequested;
    public static boolean busyFlag = false;
    public static boolean exitRequested = false;
    public static boolean pendingResult = false;
    public static boolean exitFlag = false;
    public static byte savedRank = -1;
    protected static Image background;
    protected static Graphics bufferGraphics;

    public static boolean returnPending = false;
    public static boolean continueSelected;
    public static boolean clearPending;
    public static boolean battleOver;

    /**
     * Applies the current key to the selected entry when column 3 of the entry is 2 or 8; column 1
     * holds the action code. The key must be non-negative, so a key already used by
     * checkSpecialItem only reaches action -2.
     */
    private void handleCursorCommand() {
        if (this.cellHeight != 0 && this.cellWidth < this.cellHeight) {
            // Item ids of the open menu start at column 6 of its row, so cellWidth 0 reads column
            // 6.
            short itemId = actionTable[this.menuStack[this.menuDepth]][6 + this.cellWidth];
            if (actionTable[itemId][3] == 2 || actionTable[itemId][3] == 8) {
                if (keyCode >= 0 || actionTable[itemId][1] == -2) {
                    switch (actionTable[itemId][1]) {
                        case -2:
                            this.adjustEntryValue(itemId);
                            break;
                        case 93:
                        case 105:
                                // Any of keys 4, 3, 10, 12, 11, 5 or 18 toggles this option; other
                                // keys leave it unchanged.
                                if (keyCode == 4
                                        || keyCode == 3
                                        || keyCode == 10
                                        || keyCode == 12
                                        || keyCode == 11
                                        || keyCode == 5
                                        || (keyCode == 18)) {
                                    this.isSecondSide = !this.isSecondSide;
                                    this.needsRedraw = true;
                                    if (this.isSecondSide) {
                                        // Vibration only happens when the flag turns on, not when
                                        // it turns off.
                                        BaseCanvas.vibrate(100);
                                    }
                                    // The fourth argument to playSound is 100 when isFirstSide is
                                    // set and 0 otherwise, the same as every other playSound call
                                    // here.
                                    SoundPlayer.playSound(0, 17, 1, this.isFirstSide ? 100 : 0, 0);
            
                                }
                            break;
                        case 15:
                        case 92:
                        case 104:
                                if (keyCode == 4
                                        || keyCode == 3
                                        || keyCode == 10
                                        || keyCode == 12
                                        || keyCode == 11
                                        || keyCode == 5
                                        || (keyCode == 18)) {
                                    // The key is marked used before toggling so the rest of this
                                    // frame does not act on it again.
                                    keyCode = -1;
                                    this.isFirstSide = !this.isFirstSide;
                                    this.needsRedraw = true;
                                    // Turning the flag off stops all sound and returns at once, so
                                    // the request for action 92 below runs only when the flag is
                                    // turned on.
                                    if (!this.isFirstSide) {
                                        SoundPlayer.stopAll();
                                        return;
                                    } else {
                                        SoundPlayer.playSound(0, 18, 1, this.isFirstSide ? 100 : 0, 0);
                                     }
                                    if (actionTable[itemId][1] == 92) {
                                            this.soundPending = false;
                                            SoundPlayer.requestSound(0);
                                    }
                                }
                            break;
                        case 232:
                            this.cycleOption(5, 2);
                            break;
                        case 233:
                            this.cycleOption(1, 3);
                            break;
                        case 234:
                            this.toggleMode();
                            break;

                        case 228:
                            if (keyCode == 4
                                    || keyCode == 3
                                    || keyCode == 10
                                    || keyCode == 12
                                    || keyCode == 11
                                    || keyCode == 5
                                    || (keyCode == 18)) {
                                // Masking with 1 makes difficulty alternate between 0 and 1: 0
                                // becomes 1, and 1 becomes 2 & 1 = 0.
                                this.difficulty = (byte) ((this.difficulty + 1) & 1);
                                this.needsRedraw = true;
                            }
                            break;
                        case 418:
                        case 419:
                        case 420:
                        case 421:
                            // Keys 4 and 12 step the chosen board setting forward; keys 3 and 10
                            // step it back in the branch below.
                            if (keyCode == 4 || keyCode == 12) {
                                switch (actionTable[itemId][1]) {
                                case 419:
                                    this.frameChoice++;
                                    // Wraps forward: with frameChoiceCount 2, choice 1 becomes 2
                                    // and then 0.
                                    this.frameChoice %= this.frameChoiceCount;
                                    this.baseSlotA = this.frameChoice;
                                    this.showSelectedFrame();
                                    SoundPlayer.playSound(0, 17, 1, this.isFirstSide ? 100 : 0, 0);
                                    break;
                                case 420:
                                    this.variantChoice++;
                                    this.variantChoice %= this.variantChoiceCount;
                                    // isWideTile is tested on the old tile, so a wide tile maps to
                                    // 5 + variant and any other tile to 7 + variant; with
                                    // variantChoiceCount 1 the variant stays 0.
                                    this.baseTile = (byte) (PlayerData.isWideTile(this.baseTile) ? 5 + this.variantChoice : 7 + this.variantChoice);
                                    this.baseSlotA = this.frameChoice;
                                    this.showSelectedFrame();
                                    SoundPlayer.playSound(0, 17, 1, this.isFirstSide ? 100 : 0, 0);
                                    break;
                                case 421:
                                    this.baseSlotB++;
                                    this.baseSlotB %= this.transformChoiceCount;
                                    this.baseSlotA = this.frameChoice;
                                    this.showSelectedFrame();
                                    SoundPlayer.playSound(0, 17, 1, this.isFirstSide ? 100 : 0, 0);
                                    break;
                                case 418:
                                    // Action 418 moves the tile by 2 in either direction,
                                    // depending on whether it is wide, and then clamps every
                                    // choice index to the reset counts.
                                    this.baseTile = (byte) (PlayerData.isWideTile(this.baseTile) ? this.baseTile + 2 : this.baseTile - 2);
                                    this.frameChoiceCount = (byte) (PlayerData.isWideTile(this.baseTile) ? 2 : 2);
                                    this.variantChoiceCount = (byte) (PlayerData.isWideTile(this.baseTile) ? 1 : 1);
                                    this.transformChoiceCount = 6;
                                    this.frameChoice %= this.frameChoiceCount;
                                    this.variantChoice %= this.variantChoiceCount;
                                    this.baseSlotB %= this.transformChoiceCount;
                                    this.baseSlotA = this.frameChoice;
                                    this.showSelectedFrame();
                                    SoundPlayer.playSound(0, 17, 1, this.isFirstSide ? 100 : 0, 0);
                                    break;
                                }
                            } else if (keyCode == 3 || keyCode == 10) {
                                switch (actionTable[itemId][1]) {
                                case 419:
                                    this.frameChoice--;
                                    // Byte arithmetic lets the index reach -1, which wraps to the
                                    // last choice; with count 2, choice 0 goes to -1 and then to
                                    // 1.
                                    if (this.frameChoice == -1) {
                                        this.frameChoice = (byte) (this.frameChoiceCount - 1);
                                    }
                                    this.frameChoice %= this.frameChoiceCount;
                                    this.baseSlotA = this.frameChoice;
                                    this.showSelectedFrame();
                                    SoundPlayer.playSound(0, 17, 1, this.isFirstSide ? 100 : 0, 0);
                                    break;
                                case 420:
                                    this.variantChoice--;
                                    if (this.variantChoice == -1) {
                                        this.variantChoice = (byte) (this.variantChoiceCount - 1);
                                    }
                                    this.baseTile = (byte) (PlayerData.isWideTile(this.baseTile) ? 5 + this.variantChoice : 7 + this.variantChoice);
                                    this.baseSlotA = this.frameChoice;
                                    this.showSelectedFrame();
                                    SoundPlayer.playSound(0, 17, 1, this.isFirstSide ? 100 : 0, 0);
                                    break;
                                case 421:
                                    this.baseSlotB--;
                                    if (this.baseSlotB == -1) {
                                        this.baseSlotB = (byte) (this.transformChoiceCount - 1);
                                    }
                                    this.baseSlotB %= this.transformChoiceCount;
                                    this.baseSlotA = this.frameChoice;
                                    this.showSelectedFrame();
                                    SoundPlayer.playSound(0, 17, 1, this.isFirstSide ? 100 : 0, 0);
                                    break;
                                case 418:
                                    this.baseTile = (byte) (PlayerData.isWideTile(this.baseTile) ? this.baseTile + 2 : this.baseTile - 2);
                                    this.frameChoiceCount = (byte) (PlayerData.isWideTile(this.baseTile) ? 2 : 2);
                                    this.variantChoiceCount = (byte) (PlayerData.isWideTile(this.baseTile) ? 1 : 1);
                                    this.transformChoiceCount = 6;
                                    this.frameChoice %= this.frameChoiceCount;
                                    this.variantChoice %= this.variantChoiceCount;
                                    this.baseSlotB %= this.transformChoiceCount;
                                    this.baseSlotA = this.frameChoice;
                                    this.showSelectedFrame();
                                    SoundPlayer.playSound(0, 17, 1, this.isFirstSide ? 100 : 0, 0);
                                    break;
                                }
                            }
                            break;
                    }

                }

            }
        }
    }

    /**
     * Only stores the three ids; updateScreen reads them on the next frame to draw and resolve the
     * dialog.
     */
    private static void setDialogText(int titleId, int line1Id, int line2Id) {
        dialogTitleId = titleId;
        dialogLine1Id = line1Id;
        dialogLine2Id = line2Id;
    }

    /**
     * Draws the open dialog and resolves it. Keys 1, 2, 8 and 14 toggle confirmPending, which is
     * the yes or no choice. Keys 18, 5 and 11 act on that choice. Key 19 alone goes to
     * processInput.
     */
    private void updateScreen() throws Exception {
        switch (screenId) {
        case 86:
        case 87:
        case 88:
            // Dialog screens 86 to 88 take their title from getLabel2 and their lines from
            // BaseCanvas.getText; every other screen uses getString for all three.
            this.showDialog(this.getLabel2(dialogTitleId), BaseCanvas.getText(dialogLine1Id), BaseCanvas.getText(dialogLine2Id), this.confirmPending);
            break;
        default:
            this.showDialog("" + this.getString(dialogTitleId), this.getString(dialogLine1Id), this.getString(dialogLine2Id), this.confirmPending);
        }

        // Soft keys are drawn again only when the choice changed or a redraw was requested.
        if (this.animating2 || this.needsRedraw) {
            this.drawSoftKeys();
        }

        this.needsRedraw = false;

        if (keyCode == 1
                || keyCode == 2
                || keyCode == 8
                || keyCode == 14)
        {
            this.confirmPending = !this.confirmPending;
            this.animating2 = true;
            this.needsRedraw = true;

        } else if (keyCode == 18
                || keyCode == 5
                || keyCode == 11) {
            // The confirm key is used here so the state entered below does not see it again.
            keyCode = -1;
            if (dialogTitleId == 327 || dialogTitleId == 350) {
                    if (confirmPending && dialogTitleId == 327) {
                        // Confirming dialog 327 resumes the game only if saved byte 135 matches
                        // settings[4] and, in mode 1, saved byte 148 also matches the active card;
                        // any mismatch sends the player back to root menu 0.
                        if (this.saveData[135] == this.settings[4]) {
                            if (this.settings[4] == 1 && this.saveData[148] != this.activeCard) {
                                this.resetAndOpenMenu(0);
                                this.needsRedraw = true;
                            } else {
                                 this.resumeGame();
                            }
                        } else {
                            this.resetAndOpenMenu(0);
                            this.needsRedraw = true;
                        }
                        return;
                    } else {
                        // Declining 327, or confirming or declining 350, opens dialog 339 in
                        // submenu 34; paintScreen then ends the frame early because menu 34 is on
                        // top.
                        setDialogText(339, 224, 225);
                        this.openSubMenu(34);
                        this.needsRedraw = true;
                    }
                return;
            } else if (dialogTitleId == 339) {
                if (!confirmPending) {
                    // Declining 339 removes two stack levels, the dialog and the menu under it,
                    // and re-opens what is left; with menuDepth 3 it re-opens menuStack[1].
                    this.menuDepth -= 2;
                    this.pushMenu(this.menuStack[this.menuDepth]);
                    this.needsRedraw = true;
                return;
                } else {
                    // Confirming 339 clears saved byte 129 and reloads, then opens name entry
                    // (menu 53, empty buffer, difficulty 0) when the active card has no label, or
                    // menu 26 when it has one.
                    this.saveData[129] = 0x00;
                    this.readSave();
                    this.menuDepth--;
                    if (this.getLabel(this.activeCard).length() == 0) {
                        this.inputBuffer = new StringBuffer();
                        this.difficulty = 0;
                        this.pushMenu(53);
                    } else {
                        this.pushMenu(26);
                    }
                    this.needsRedraw = true;
                    return;
                }
            }
            
            // Declining any other dialog acts like key 19 through processInput, then flushes input
            // so the key is not repeated.
            if (!confirmPending) {
                keyCode = 19;
                this.processInput();
                BaseCanvas.flushInput();
            } else {
                switch (screenId) {
                case 19:
                case 20:
                case 21:
                case 22:
                    // Screens 19 to 22 clear the active card's cell before going back the same way
                    // as a decline.
                    this.clearCell(this.activeCard);
                    keyCode = 19;
                    this.processInput();
                    BaseCanvas.flushInput();
                    break;
                case 25:
                case 47:
                    phase2 = 0;
                    // Mode settings[5] 1 gives bonusCount from the player level and exitCode 2;
                    // any other mode gives bonus 0 and exitCode 3. Screen 47 then replaces either
                    // with 4.
                    if (this.settings[5] == 1) {
                        this.bonusCount = this.player.getLevel();
                        this.exitCode = 2;
                        this.computeStats();
                    } else {
                        this.bonusCount = 0;
                        this.exitCode = 3;
                    }
                    if (screenId == 47) {
                        this.exitCode = 4;
                    }
                    if (game.isFirstSide == 1) {
                        this.setSaveFlag(true);
                        if (game.isSecondSide != 1) {
                            // Ranks 3 to 10, 21 and 22 set exitFlag, but only ranks 3 to 10 are
                            // kept in savedRank; rank 22 sets the flag and leaves savedRank
                            // unchanged.
                            if ((rank >= 3 && rank <= 10) || rank == 22 || rank == 21) {
                                exitFlag = true;
                                if (rank != 22 && rank != 21) {
                                    savedRank = rank;
                                }
                            }
                        }
                    }
                    this.bonusLevel = 0;
                    this.needsRedraw = true;
                    // battleOver is cleared only when no exit was flagged above.
                    if (!exitFlag && battleOver == true) {
                        battleOver = false;
                    }
                    if (pendingResult == true) {
                        pendingResult = false;
                    }
                    this.setState(8);
                    break;
                case 86:

                case 87:
                    // Screen 86 falls through to this case: 87 sets continueSelected, while 86
                    // clears it and sets clearPending. Both then go to state 8 with exitCode 5.
                    if (screenId == 87) {
                        continueSelected = true;
                    } else {
                        continueSelected = false;
                        clearPending = true;
                    }
                    if (busyFlag == true) {
                        busyFlag = false;
                        if (game.isFirstSide == 1) {
                            if (game.isSecondSide != 1) {
                                // Unlike screens 25 and 47, this path flags an exit only for ranks
                                // 3 to 10, never for 21 or 22.
                                if (rank >= 3 && rank <= 10) {
                                    exitFlag = true;
                                }
                            }
                        }
                    }
                    if (exitRequested == true) {
                        exitRequested = false;
                    }
                    if (returnPending == true) {
                        returnPending = false;
                    }
                    this.exitCode = 5;
                    this.needsRedraw = true;
                    this.setState(8);
                    break;
                case 88:
                    this.setState(20);
                    break;
                case 18:
                    // Screen 18 reloads the saved data and rebuilds the stack with root menu 0
                    // alone.
                    this.readSave();
                    this.menuDepth = 0;
                    this.pushMenu(0);
                    this.needsRedraw = true;
                    break;
                case -1:
                    this.setState(20);
                    break;
                }
            }
        } else {
            if (keyCode == 19) {
                this.processInput();
            }
        }

    }

    /**
     * Runs one frame: draws the overlay for the key from the last frame, reads new keys, runs the
     * message box while busy, dispatches on screenId, and finally draws the message on top.
     */
    private void paintScreen() throws Exception {

        // keyCode still holds last frame's value here, because readKeys runs only below; the
        // overlay is skipped on the screens listed.
        if ((keyCode == 19 || keyCode == 5 || keyCode == 11 || keyCode == 18) && screenId != 23 && screenId != 47 && screenId != 25 && screenId != -1
                && screenId != 24 && screenId != 4) {
            if (panels[6] != null && panels[7] != null && panels[5] != null) {
                // screenWidth() >> 1 halves the width, so the two panels are centered across the
                // screen.
                panels[6].drawSprite(bufferGraphics, 0, BaseCanvas.screenWidth() >> 1, 76, 0);
                panels[7].drawSprite(bufferGraphics, 0, BaseCanvas.screenWidth() >> 1, 76, 0);
                panels[5].drawSprite(bufferGraphics, 0, 104, 74, 0);
            }

            GameScreen.dirtyFlags |= 1;
        }
        // A full redraw resets the dialog choice to its first state and forces every part to be
        // drawn again.
        if (BaseCanvas.fullRedraw) {
            confirmPending = false;
            needsRedraw = true;
            animating2 = true;
        }

        if (panels[0] != null) {
            panels[0] = null;
        }
        keyCode = BaseCanvas.readKeys();
        // While a message is showing, bestTime is zeroed and the message updated; the screen below
        // is skipped unless a full redraw is pending.
        if (GameScreen.busy) {
            GameScreen.bestTime = 0;
            this.updateMessage();
            // On the frame the message closes, screens 20 to 22 with home position (1, -1) act as
            // if key 19 were pressed, and then the saved menu indices are restored.
            if (!GameScreen.busy) {
                if (screenId >= 20 && screenId <= 22) {
                    if (homeX == 1 && homeY == -1) {
                        keyCode = 19;
                        this.processInput();
                        BaseCanvas.flushInput();
                    }
                }
                setMenuIndices(savedX, savedY);
            }
            if (!BaseCanvas.fullRedraw) {
                return;
            }
        }
        switch (this.screenId) {
        case 38:
            this.drawOptionsScreen();
            this.skipDisabledEntries();
            this.processInput();
            break;
        case 25:
        case 47:
        case -1:
        case 18:
        case 19:
        case 20:
        case 21:
        case 22:
        case 86:
        case 87:
        case 88:
            if (this.needsRedraw) {
                // Background for the dialog screens: the stored image on active screen 9, the menu
                // behind it on screen 28 for dialogs 86 to 88, and otherwise a rectangle filled in
                // color 0.
                if (BaseCanvas.activeScreen == 9) {
                    BaseCanvas.graphics.drawImage(background, 0, 0, 0);
                } else if (BaseCanvas.activeScreen == 28
                        && (screenId == 86 || screenId == 87 || screenId == 88)) {
                    drawMenu();
                } else {
                    BaseCanvas.selectColor(0);
                    BaseCanvas.fillScreenRect(0, 0, BaseCanvas.screenWidth(), BaseCanvas.screenHeight());
                }

            }
            this.updateScreen();
            // updateScreen may have just opened submenu 34; returning here ends the frame without
            // drawing the message overlay.
            if (this.needsRedraw && this.menuStack[this.menuDepth] == 34) {
                return;
            }
            break;
        case 26:
            drawScrollListScreen();
            this.processInput();

            break;
        case 2:
            drawListScreen();
            this.processInput();
            break;
        case 3:
            this.processInput();
            this.drawSplash();
            break;
        case 4:
            this.updateFrame();
            break;
        case 34:
            this.drawChart();
            this.processInput();
            break;
        case 27:
            drawChoiceScreen();
            this.processInput();
            break;
        case 39:
            this.handleStep(false);
            this.processInput();
            break;
        case 35:
            this.drawSettingsScreen();
            this.processInput();
            break;
        case 36:
            drawResultScreen();
            this.skipDisabledEntries();
            // Confirm selects the item only while menuDepth is below 10. A restart request
            // reinitializes the menus and enters state 4; anything else goes back like key 19.
            if (keyCode == 18 || keyCode == 5 || keyCode == 11) {
                if (menuDepth < 10) {
                    this.selectMenuItem();
                    if (restartRequested) {
                        this.initMenuData();
                        this.resetAndOpenMenu(0);
                        this.needsRedraw = true;
                        this.setState(4);
                        restartRequested = false;
                    } else {
                        keyCode = 19;
                        this.processInput();
                        BaseCanvas.flushInput();
                    }
                }
            } else if (keyCode == 19) {
                if (menuDepth > 0) {
                    // Key 19 leaves this screen only when column 5 of the open menu is not -1, and
                    // never below depth 0.
                    if (actionTable[this.menuStack[this.menuDepth]][5] != -1) {
                        this.menuDepth--;
                        this.pushMenu(this.menuStack[this.menuDepth]);
                        this.needsRedraw = true;
                    }
                }
            }
            break;
        default:
            // Name entry runs first because it may set keyCode to -1, which keeps
            // handleCursorCommand from acting on the same key.
            checkSpecialItem();
            handleCursorCommand();
            this.skipDisabledEntries();
            this.processInput();
            // && binds tighter than ||, so the ended check applies only to screens 23 and 41.
            // screenId is read again after the calls above, and these screens return without
            // drawing the menu; screen 4 also calls handleScreenEnd.
            if (!ended && screenId == 23 || !ended && screenId == 41 && BaseCanvas.activeScreen == 16 || screenId == 4
                    || screenId == 34 || screenId == 37 || screenId == 39 || screenId == 38 || this.screenId == 35) {
                if (screenId == 4) {
                    this.handleScreenEnd();
                }
                return;
            }
             if (screenId != 2 && screenId != 26 && screenId != 27 && screenId != 36
                && screenId != 17 && screenId != -1 && screenId != 47) {
                this.drawMenu();
                this.needsRedraw = false;

            }
             // Screen 17 is covered with a 208 by 208 fill in color 0x080000 after the menu code
             // has run.
             if (screenId == 17) {
                BaseCanvas.graphics.setColor(0x080000);
                BaseCanvas.graphics.fillRect(0, 0, 208, 208);
            }

            break;
        }

        if (GameScreen.busy) {
             this.drawMessage();
        }
    }

    private void drawSplash() throws Exception {
        BaseCanvas.graphics.drawImage(GameScreen.background, 0, 0, 0);
        drawLabel(textFonts[3], 4, BaseCanvas.getText(12), 104, 23, 33);
        drawPageHeader(pageText);
        drawSoftKeys();
    }

    private static void setListParams(int size, int titleId, int option) {
        listSize = size;
        listTitleId = titleId;
        listOption = option;
    }

    /**
     * Keys 1 and 8 move the selection back and keys 2 and 14 move it forward, clamped to 0 through
     * listSize - 1. A sound plays only when the selection moves, but a redraw is requested even at
     * either end.
     */
    private void drawListScreen() throws Exception {
        if (keyCode == 1
                || keyCode == 8) {
            if (this.itemCount > 0) {
                this.itemCount--;
                SoundPlayer.playSound(0, 17, 1, this.isFirstSide ? 100 : 0, 0);
            }
            this.needsRedraw = true;
        } else if (keyCode == 2
                || keyCode == 14) {
            // If listSize is 0 the bound is -1, so the selection cannot move forward.
            if (this.itemCount < listSize - 1) {
                this.itemCount++;
                SoundPlayer.playSound(0, 17, 1, this.isFirstSide ? 100 : 0, 0);
            }
            this.needsRedraw = true;
        }
        if (this.needsRedraw) {
            BaseCanvas.graphics.drawImage(GameScreen.background, 0, 0, 0);
            this.drawSoftKeys();
        }
        // The item is drawn on every frame, while the background and soft keys are drawn only on
        // redraw.
        drawListItem(BaseCanvas.getText(listTitleId), pageText, itemCount, listOption);
        this.needsRedraw = false;
    }

    /**
     * Same movement and clamping as drawListScreen; only the final call differs, drawing the list
     * in scrolled form.
     */
    private void drawScrollListScreen() throws Exception {
        if (keyCode == 1
                || keyCode == 8) {
            if (this.itemCount > 0) {
                this.itemCount--;
                SoundPlayer.playSound(0, 17, 1, this.isFirstSide ? 100 : 0, 0);
            }
            this.needsRedraw = true;
        } else if (keyCode == 2
                || keyCode == 14) {
            if (this.itemCount < listSize - 1) {
                this.itemCount++;
                SoundPlayer.playSound(0, 17, 1, this.isFirstSide ? 100 : 0, 0);
            }
            this.needsRedraw = true;
        }
        if (this.needsRedraw) {
            BaseCanvas.graphics.drawImage(GameScreen.background, 0, 0, 0);
            this.drawSoftKeys();
        }
        drawListItemScrolled(BaseCanvas.getText(listTitleId), pageText, itemCount, listOption);
        this.needsRedraw = false;
    }

    private void drawChoiceScreen() throws Exception {
        if (needsRedraw) {
            BaseCanvas.graphics.drawImage(GameScreen.background, 0, 0, 0);
            this.drawTitleText(BaseCanvas.getText(160));
            this.drawSoftKeys();
        }
        // Text ids 37 to 40 are placed left (x 79), right (x 130), above (y 158) and below (y 190)
        // tile 7, which is drawn at (104, 173).
        Sprite label = textFonts[4];
        tiles[7].drawSpriteOffset(BaseCanvas.graphics, 0, 104, 173, 0, 0, 0);
        String leftLabel = BaseCanvas.getText(37);
        label.drawText(BaseCanvas.graphics, leftLabel, 79, 174, 3);
        String rightLabel = BaseCanvas.getText(38);
        label.drawText(BaseCanvas.graphics, rightLabel, 130, 174, 3);
        String topLabel = BaseCanvas.getText(39);
        label.drawText(BaseCanvas.graphics, topLabel, 104, 158, 3);
        String bottomLabel = BaseCanvas.getText(40);
        label.drawText(BaseCanvas.graphics, bottomLabel, 104, 190, 3);
         drawLabelOffset(textFonts[0], 0, BaseCanvas.getText(111), (BaseCanvas.screenWidth() >> 1), 89, BaseCanvas.screenWidth() - 0, BaseCanvas.screenHeight(), 0, 3);
        needsRedraw = false;
    }

    /**
     * When the selected entry has type 9 in column 3, it runs name entry and marks the key as used
     * if updateNameEntry returns true, so the later handlers this frame ignore it.
     */
    private void checkSpecialItem() {
        if (this.cellHeight != 0 && this.cellWidth < this.cellHeight) {
            short itemId = actionTable[this.menuStack[this.menuDepth]][6 + this.cellWidth];
            if (actionTable[itemId][3] == 9) {
                this.inputBuffer.length();
                if (this.updateNameEntry()) {
                    keyCode = -1;
                }
            }
            return;
        }
        return;
    }

    /**
     * Builds the menu stack with root menu 0 at index 0 and the requested menu at index 1, leaving
     * menuDepth pointing at it; the post-increment is what places the second entry at index 1.
     */
    private void setStartMenu(int menuType) {
        switch (menuType) {
        case 0:
        default:
            resetAndOpenMenu(0);
            break;
        case 2:
            this.menuDepth = 0;
            this.menuStack[this.menuDepth++] = 0;
            this.menuStack[this.menuDepth] = 2;
            this.enterMenu(this.menuStack[this.menuDepth]);
            break;
        case 1:
            this.menuDepth = 0;
            this.menuStack[this.menuDepth++] = 0;
            this.menuStack[this.menuDepth] = 1;
            // When animFrame is 1 and the next level exists, menu 26 is stacked on top: level
            // index 2 with a table of 5 rules gives 3 <= 5, so depth 2 becomes menu 26.
            int activeLevelIdx1 = getLevelIndex() + 1;
            if (this.animFrame == 1) {
                if (activeLevelIdx1 <= levelRuleTable.length) {
                    this.menuDepth++;
                    this.menuStack[this.menuDepth] = 26;
                }
            }
            this.enterMenu(this.menuStack[this.menuDepth]);
            break;
        case 26:
            this.menuDepth = 0;
            this.menuStack[this.menuDepth++] = 0;
            this.menuStack[this.menuDepth] = 26;
            this.enterMenu(this.menuStack[this.menuDepth]);
            break;
        case 91:
            this.menuDepth = 0;
            this.menuStack[this.menuDepth++] = 0;
            this.menuStack[this.menuDepth] = 91;
            this.enterMenu(this.menuStack[this.menuDepth]);
            break;
        }
    }

    private void resetMenuIndices() {
        this.stepCounter = 0;
        setMenuIndices(3, -1);
    }

    /**
     * Reports new flag bits only in modes settings[4] other than 0 and 2. With elapsed 0b110 and
     * previousFlags 0b011, the AND gives 0b010 and the XOR 0b100, so the result is true.
     */
    private boolean hasNewFlags() {
        if (this.settings[4] != 0x0 && this.settings[4] != 0x2) {
            // true when the elapsed flags contain bits not present before
            if ((this.elapsed ^ this.previousFlags & this.elapsed) != 0x0) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Runs result steps 0 and 1 through handleStep and step 2 through drawChart; at step 3 it
     * writes key 18 itself, so the sequence ends in that same call.
     */
    private void advanceStep()
            throws
                Exception {
        keyCode = BaseCanvas.readKeys();
        if (this.stepCounter == 0) {
            this.handleStep(false);
        } else if (this.stepCounter == 1) {
            this.handleStep(true);
        } else if (this.stepCounter == 2) {
            this.drawChart();
        } else {
            keyCode = 18;
        }
        if (keyCode == 5 || keyCode == 11 || keyCode == 18) {
            keyCode = -1;
            this.needsRedraw = true;
            ++this.stepCounter;
            // Step 2 (the chart) is shown only in mode 1 when column 2 of the active card is above
            // 1; otherwise it is skipped. In mode 0, steps go 0, 1, 3 and then finish.
            if (this.stepCounter == 2) {
                if (this.settings[4] == 1) {
                    this.setResultParams(this.resultCount, this.averageRate);
                    if (this.cardTable[this.activeCard][2] <= 1) {
                        ++this.stepCounter;
                    }
                } else {
                    ++this.stepCounter;
                }
            }
            if (this.stepCounter > 3) {
                if (this.settings[4] == 0) {
                    if (this.animFrame <= 3 && GameScreen.resetFlag) {
                        this.saveData[129] = 0x0;
                    }
                    if (this.animFrame == 1) {
                        int activeLevelIdx1 = getLevelIndex() + 1;
                        if (activeLevelIdx1 <= levelRuleTable.length) {
                            // Addition binds before <<, so this sets bit (index - 1): level index
                            // 2 gives 3 and sets 1 << 2 = 4. Past the end of the table, animFrame
                            // is reset to 0.
                            unlockFlags |= 1 << 0 + activeLevelIdx1 - 1;
                        } else {
                            this.animFrame = 0;
                        }
                    }
                    // Only mode 0 rebuilds the save data before state 9 is entered and the current
                    // menu is opened again.
                    this.buildSaveData(false);
                }
                this.setState(9);
                this.enterMenu(this.menuStack[this.menuDepth]);
            }
        }
    }

    /**
     * Merges one game's results into the active card: the flags first, then cell 1 with the bonus,
     * then three best-result groups, each replaced only when the new value is better.
     */
    private void saveCardStats() {
        GameScreen.unlockFlags |= this.elapsed;
        // The flags are copied before the OR so that hasNewFlags can compare against the old bits.
        this.previousFlags = this.cardTable[this.activeCard][0];
        this.cardTable[this.activeCard][0] |= this.elapsed;
        // The bonus may be negative, but cell 1 never goes below 0: with 5 and bonusCount -8 the
        // sum is -3, so 0 is stored. Energy grows only in mode 1 and only when the sum is not
        // negative.
        if (this.getCellValue(1) + this.bonusCount >= 0) {
            this.adjustRight(1, this.getCellValue(1) + this.bonusCount);
            if (this.settings[5] == 1) {
                this.energy += this.bonusCount;
            }
        } else {
            this.adjustRight(1, 0);
        }
        // each entry packs a 13-bit value with a 2-bit value above it
        final int scoreValue = this.getCellValue(5);
        // A higher bonusBase replaces group 5. For example, x 100 and y 2 pack to 100 | 2 << 13 =
        // 16484, and x values above 8191 lose their upper bits.
        if (scoreValue < this.bonusBase) {
            this.cardTable[this.activeCard][5] = this.bonusBase;
            for (int slot = 0; slot < 5; ++slot) {
                final int masked = 0 | (this.bonusXs[slot] & 0x1FFF);
                final int packed = masked | (this.bonusYs[slot] & 0x3) << 0xD;
                this.cardTable[this.activeCard][5 + slot + 1] = packed;
            }
        }
        final int bankValue = this.getCellValue(3);
        // Group 11 is replaced by a larger bankBalance, with entries in columns 12 to 16.
        if (bankValue < this.bankBalance) {
            this.adjustRight(3, this.bankBalance);
            this.cardTable[this.activeCard][0xB] = this.bonusLevel2;
            for (int slot = 0; slot < 5; ++slot) {
                final int masked = 0 | (this.animFrames[slot] & 0x1FFF);
                final int packed = masked | (this.enemyYs[slot] & 0x3) << 0xD;
                this.cardTable[this.activeCard][0xB + slot + 1] = packed;
            }
        }
        final int bonusValue = this.getCellValue(4);
        // Group 17 is replaced by a smaller bestTime2, so lower counts as better here; its entries
        // go in columns 18 to 22.
        if (bonusValue > this.bestTime2) {
            this.adjustRight(4, this.bestTime2);
            this.cardTable[this.activeCard][0x11] = this.bestTimeValue;
            for (int slot = 0; slot < 5; ++slot) {
                final int masked = 0 | (this.colors[slot] & 0x1FFF);
                final int packed = masked | (this.counters2[slot] & 0x3) << 0xD;
                this.cardTable[this.activeCard][0x11 + slot + 1] = packed;
            }
        }
    }

    /**
     * Shows the chosen frame and transform on the selected tile's sprite in the preview and
     * restarts the idle animation. baseTile must be at least 5 so that the slot index is not
     * negative.
     */
    private void showSelectedFrame() {
        final int tileIndex = this.baseTile - 5;
        this.frameArray[tileIndex].setFrameIndex(this.baseSlotA);
        this.frameArray[tileIndex].setTransform(this.baseSlotB);
        this.preview.addSprite(this.frameArray[tileIndex]);
        this.preview.setFrame(27, -1);
        this.idleTime = 0;
    }

    /**
     * Plays the preview animation clipped to the band from y 117 to y 210, then restores the full
     * 208 by 208 clip so other drawing is not cut off.
     */
    private void animateBoard() throws Exception {
        // after a second idle, play a random animation
        if (this.idleTime > 1000) {
            // A random offset from randomInt(0, 8) is added to 28, so frame 27, the idle frame, is
            // never picked.
            final int randomDelay = BaseCanvas.randomInt(0, 8);
            this.preview.setFrame(randomDelay + 27 + 1, 1);
            this.idleTime = 0;
        }
        if (this.preview.isAtEnd()) {
            this.preview.setFrame(27, -1);
        } else if (this.preview.getFrame() != 27) {
            // A running animation moves one step each time charIndex reaches frameCount * 80; with
            // 4 frames that is every 320 frameDelta units.
            this.charIndex += BaseCanvas.frameDelta;
            if (this.charIndex >= this.preview.frameCount() * 80) {
                this.charIndex = 0;
                this.preview.advance(1);
            }
        }
        // Only time spent on the idle frame counts toward the next random animation.
        if (this.preview.getFrame() == 27) {
            this.idleTime += BaseCanvas.frameDelta;
        }
        BaseCanvas.graphics.setClip(0, 117, 208, 93);
        this.currentFrame.drawSprite(BaseCanvas.graphics, 0, 0, 199, 0);
        this.preview.paint();
        BaseCanvas.graphics.setClip(0, 0, 208, 208);
    }

    /**
     * Prepares the board preview for the current tile and must run before actions 418 to 421,
     * which divide by the counts set here. Wide tiles give variantChoice baseTile - 5 and other
     * tiles baseTile - 7, so tile 7 gives 0.
     */
    private void setupBoardSelection() {
        this.charIndex = 0;
        this.idleTime = 0;
        this.frameChoiceCount = (byte) (PlayerData.isWideTile(this.baseTile) ? 2 : 2);
        this.variantChoiceCount = (byte) (PlayerData.isWideTile(this.baseTile) ? 1 : 1);
        this.transformChoiceCount = 6;
        this.frameChoice = this.baseSlotA;
        this.variantChoice = (byte) (this.baseTile - (PlayerData.isWideTile(this.baseTile) ? 5 : 7));
        this.preview.setPosition(39, 145);
        this.preview.addSprite(this.frameArray[this.baseTile - 5]);
        final Layer preview = this.preview;
        preview.flags |= 1;
        this.preview.setFrame(27, -1);
    }

    /**
     * Drops the preview, the background frame and frameArray slots 0 to 3. setupBoardSelection and
     * animateBoard then need these rebuilt before they can run.
     */
    private void clearBoard() {
        this.preview = null;
        this.currentFrame = null;
        for (int slot = 0; slot < 4; ++slot) {
            this.frameArray[slot] = null;
        }
    }

    /**
     * Maps 64 to 0, 68 to 1 and 72 to 2; any other value also gives 0, the same as 64.
     */
    private static int indexForKey(final int key) {
        int result = 0;
        switch (key) {
        case 64:
            result = 0;
            break;
        case 68:
            result = 1;
            break;
        case 72:
            result = 2;
            break;
        default:
            break;
        }
        return result;
    }

    private static int zeroValue() {
        return 0;
    }

    /**
     * Loads the shared flags, the name and the card table from the stored record, and leaves every
     * value unchanged if the record is missing. The record must reach past offset 725, or the
     * fixed-offset reads throw.
     */
    private void restoreRecord() {
        final byte[] record;
        if ((record = BaseCanvas.readRecord("GL_POKER2008")) == null) {
            return;
        }
        GameScreen.recordHeader = record[0];
        // Bytes 1, 2 and 4 mean true when equal to 1, but byte 3 means true for firstRun2 when it
        // is 0.
        GameScreen.canContinue = ((record[1] & 0xFF) == 0x1);
        GameScreen.savedOption = ((record[2] & 0xFF) == 0x1);
        GameScreen.firstRun2 = ((record[3] & 0xFF) == 0x0);
        // unlock flags are stored little-endian at offset 5
        GameScreen.unlockFlags = (record[5] & 0xFF);
        GameScreen.unlockFlags |= (record[6] & 0xFF) << 8;
        GameScreen.unlockFlags |= (record[7] & 0xFF) << 16;
        GameScreen.unlockFlags |= (record[8] & 0xFF) << 24;
        this.topIndex = record[723];
        this.bottomIndex = record[724];
        this.energy = BaseCanvas.readIntAt(record, 725);
        
        this.isSecondSide = (record[4] & 0xFF) == 0x1;
        for (int i = 0; i < 1; i++) {
            // The name comes from 8 bytes at offset 9, decoded with the platform's default
            // charset, with padding removed by trim.
            this.nameTable[0] = new String(record, 9, 8).trim();
        }
        for (int i = 0; i < 1; i++) {
            // The card table is read starting at offset 17, just after the name bytes.
            loadCardTable(0, 17, record);
        }
        this.autoFill = false;
        this.declined = false;
    }

    /**
     * Calls buildSaveData with true and returns its array; the callers in updateScreen ignore the
     * result.
     */
    private byte[] readSave() {
        return buildSaveData(true);
    }
}
