/*
 * Runs one interactive board screen: paintScreen draws each frame from a cached backdrop and then
 * steps whichever timed animation delayTicks names, and updateState moves a phase machine (phase2)
 * forward once per key poll. Nearly all state is static and shared between the two paths.
 * updateState starts animations or scripts and then waits for delayTicks to return to zero.
 * paintScreen advances stateTimer and clears delayTicks when an animation ends. Scripts are
 * parallel arrays of command bytes and int arguments, run one command per call through runScript,
 * with clipState as the cursor and -1 meaning no script is in progress.
 */
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frame timing (Rng.frameTime) and text lookup (Rng.getText) come from the superclass. Because the
 * working state is static, every instance shares one screen state.
 */
public final class Engine extends Rng
{
    public static boolean enabled;
    
    public static final int[][] layoutTable;
    
    static GloftMHM2 midlet;
    
    static Bitmap[] menuSprites;
    static Bitmap[] hudSprites;
    
    static Bitmap[] fonts;
    static Bitmap[] buttonSprites;
    
    public static boolean soundOn;
    
    public static boolean paused;
    
    public boolean dirty;
    
    public boolean needsRedraw;
    public boolean autoPlay;
    public boolean exitRequested;
    static int blinkCounter;
    static boolean animating2;
    static int animFrame;
    static int animFrame2;
    static int cardWidth;
    public int columnCount2;
    public int[] activeSlots;
    public byte cursorX = 0;
    public int[] scores2;
    public int[] history;
    static int cheatCounter;
    static int choiceCount;
    static int firstChoice;
    static int animState;
    int cursorX3;
    int cursorY4;
    int boxWidth;
    int boxHeight;
    int boxX;
    int boxY;
    int holdTimer;
    int blinkPhase;
    Vector choiceList;
    static int posX;
    static int posY;
    boolean needsRedraw3 = false;
    int columnCount4;
    int fadeStep;
    int fadeCount = 0;
    int menuOffset = -4;
    /**
     * Set to zero when phase 3 is entered from phase 2.
     */
    public static int blinkTick;
    public static int flags2;
    /**
     * Counts frames since the current timed animation or phase step began. paintScreen adds one
     * per frame unless gameOver3 is set, and the animations derive their progress from it.
     */
    public static int stateTimer;
    /**
     * Selects which animation paintScreen advances each frame. Zero means none is running, and
     * runCommand and runScript will not issue a new command until it is zero again.
     */
    public static int delayTicks;
    public static int argA;
    public static int argB;
    public static int argC;
    public static boolean inputLocked2;
    private static int blinkCount2;
    private static int pressedMask;
    private static int pressedCount;
    public static int elapsedMs;
    private static int attempts;
    /**
     * Counts correct rounds; see recordResult.
     */
    private static int elapsedTime;
    private static int comboCount;
    private static int scoreB;
    private static int worldIndex;
    private static int levelIndex;
    /**
     * Index into the current frameTable row. -1 means no entry has been taken yet.
     */
    private static int cursorLast;
    private static int choiceIndex;
    /**
     * Position being filled in anchor mode. -1 means the next confirm picks a position rather than
     * a symbol.
     */
    private static int anchorIndex2;
    /**
     * The player's answers, compared entry by entry with chosenItems. An entry of -1 marks a
     * position still unfilled.
     */
    private static int[] chosenSequence;
    private static boolean cleared;
    private static boolean isFinalRound;
    private static int chosenCount;
    private static int[] chosenItems;
    private static String[] itemNames;
    private static String[] altSymbolNames;
    private static boolean[] itemEnabled;
    private static boolean hasFlagA;
    private static boolean bannerShown;
    private static boolean anchorMode;
    private static boolean hasExtraShort;
    private static short[] extraA2;
    private static short effectKind;
    private static short[] effectParams;
    private static byte[] eventTimes;
    private static byte[] eventKinds;
    /**
     * Points one past the event whose per-event script is pending, which is why lookups use
     * eventIndex - 1.
     */
    private static byte eventIndex;
    private static byte[] keyTableB;
    private static byte[] keyRowsB;
    private static int[] keyValuesB;
    /**
     * Cursor into the script currently run by runScript. Callers must set it to 0 before starting
     * a script, and -1 means idle.
     */
    private static int clipState;
    private static byte[] groupIds;
    private static int[] groupValues;
    private static byte[] groupIdsB;
    private static int[] groupValuesB;
    private static byte[][] cellIdsA;
    private static int[][] cellValuesA;
    private static byte[][] altScripts;
    private static int[][] altArgs;
    public static boolean hintShown;
    public static boolean showTutorial;
    public static int elapsedTicks2;
    /**
     * Counts frames spent in phase 7; past 130 the phase continues by itself.
     */
    private static int stallCounter;
    /**
     * Bit flags shared by painting and state code. paintScreen rebuilds the backdrop when 0x100 or
     * 0x400 is set and then clears both. 0x2000 sends the rest of the frame to the back buffer.
     * 0x4000 is set whenever the selection changes.
     */
    private static int dirtyMask;
    protected static Image backBuffer2;
    protected static Graphics backGraphics3;
    public static Sprite[] animations;
    public static int pendingCount;
    public static boolean pendingFlag;
    public static int currentBoard;
    public static int focusSlot;
    public static int chosenSlot;
    public static int activeSlot2;
    public static int nextSlot;
    public static boolean blinkOn;
    public static int extraA;
    public static int extraB;
    /**
     * Two tiles per slot; column 1 is used in altMode and column 0 otherwise.
     */
    public static Tile[][] cellTable;
    /**
     * Panel tiles, created on first use with fixed constructor arguments per index, so each index
     * keeps the same tile across reopenings.
     */
    public static Tile[] menuItems;
    public static int activeMask;
    public static int filledMask;
    public static int lastSlot;
    /**
     * One bit per slot to highlight; selectRow and applyEffect rewrite it.
     */
    public static int dirtyBits;
    public static int modeId;
    public static int cursorSlot;
    public static int[] buttonStates2;
    public static boolean animating3;
    public static boolean altMode;
    public static int blinkTick2;
    public static int blinkOn2;
    public static Sprite[] itemPool;
    public static boolean gameOver3;
    public static boolean actorMoving;
    public static String bannerSub;
    public static String bannerSubAlt;
    /**
     * Read in pairs per slot; element slot*2 is the base animation frame for that slot's pooled
     * sprite.
     */
    static final int[] offsetLinks;
    /**
     * For each world and level, the ordered entries that advanceSequence walks through using
     * cursorLast.
     */
    static final int[][][] frameTable;
    public static int returnState;
    /**
     * Read as x,y pairs per slot (slot*2 and slot*2+1) and used as endpoints when icons are moved
     * between slots.
     */
    static final int[] colorG;
    public static boolean finishedLevel;
    public static int currentIndex;
    public static long timerMs;
    /**
     * Holds the caller's Graphics while drawing is redirected into backGraphics3.
     */
    private static Graphics savedGraphics;
    static int phase2;
    static int frameTick;
    static int lastStateFlag;
    
    

    /**
     * Draws in this order: cached backdrop, the slot layer behind the labels, menu items, icons,
     * message, the nine slot labels, the score line, the slot layer in front, the active animation
     * step, and the dialog. Early frames are held back by elapsedTicks2. For example, with
     * elapsedTicks2 at 4500 and frameTime at 100, slots appear on the fifth frame (4000 is no
     * longer above 4000) and menu items on the fifteenth.
     */
    private static void paintScreen(Graphics g3) {
        if (Engine.finishedLevel) {
            return;
        }
        // Rebuilds the backdrop into backBuffer2 through backGraphics3. The caller's Graphics is
        // saved first so it can be restored once the backdrop is drawn.
        if ((Engine.dirtyMask & 0x100) != 0x0 || (Engine.dirtyMask & 0x400) != 0x0) {
            if (g3 != Engine.backGraphics3) {
                Engine.savedGraphics = g3;
                g3 = Engine.backGraphics3;
            }
            g3.setClip(0, 0, 480, 420);
            g3.setColor(0);
            g3.fillRect(0, 0, 480, 800);
            drawBackdrop(g3);
            if (g3 == Engine.backGraphics3) {
                g3 = Engine.savedGraphics;
            }
            // Clearing both bits means the backdrop is drawn once per request instead of every
            // frame.
            Engine.dirtyMask &= 0xFFFFFEFF;
            Engine.dirtyMask &= 0xFFFFFBFF;
        }
        if ((Engine.dirtyMask & 0x2000) != 0x0 && g3 != Engine.backGraphics3) {
            Engine.savedGraphics = g3;
            g3 = Engine.backGraphics3;
        }
        g3.setClip(0, 0, 480, 420);
        // Each frame starts by copying the cached backdrop instead of redrawing it.
        g3.drawImage(Engine.backBuffer2, 0, 0, 0);
        // Counts down by real frame time and stops once negative. updateState reads a negative
        // value to mean the intro delay is over.
        if (Engine.elapsedTicks2 >= 0) {
            Engine.elapsedTicks2 -= Rng.frameTime;
        }
        if (Engine.animating3) {
            Engine.hudSprites[9].drawAnimFrame(g3, Engine.cursorSlot + 1, getSlotValue(), 240, 150, 0);
        }
        else {
            Engine.hudSprites[9].drawFrame(g3, 0, 240, 150, 0, 0, 0);
        }
        if (Engine.elapsedTicks2 > 4000 && !Engine.animating3) {
        }
        else {
            drawSlots(g3, false);
        }
        if (Engine.elapsedTicks2 > 3000) {
        }
        else {
            drawMenuItems(g3);
        }
        updateAnimA();
        drawIcons(g3);
        drawMessage(g3);
        for (int i = 0; i < 9; ++i) {
            boolean highlight = false;
            // Blinks the selected row's label when flags2 bit 0x20 is set. It is lit while
            // frameTick % 600 is between 301 and 599, which is the second half of each cycle.
            if ((Engine.flags2 & 0x20) != 0x0 && i == Engine.lastSlot && Engine.frameTick % 600 > 300) {
                highlight = true;
            }
            drawSlotLabel(g3, i, highlight);
            drawSlotState(g3, i);
        }
        drawScoreLine(g3);
        // recordResult sets this lock after a correct answer. It lasts until one frame has been
        // drawn.
        if (Engine.inputLocked2) {
            Engine.inputLocked2 = false;
        }
        if (Engine.elapsedTicks2 > 4000) {
        }
        else {
            drawSlots(g3, true);
        }
        updateAnimB();
        switch (Engine.delayTicks) {
            case 1: {
                updateChoice();
                break;
            }
            case 2: {
                // stateTimer encodes panel*10 + step. Steps 0–4 show the panel closed and steps
                // 5–9 show it open; panels 3 and 4 have no closed stage because the first branch
                // needs panel < 3. For example, openThreePanels starts at 0, shows panel 2 closed
                // at stateTimer 20, opens it at 25, and finishes there because panel + 1 equals
                // modeId 3.
                int panel = Engine.stateTimer / 10;
                int step;
                if ((step = Engine.stateTimer % 10) < 5 && panel < 3) {
                    if (panel == 0 && Engine.menuItems[panel] == null) {
                        Engine.menuItems[panel] = new Tile((byte)10, (byte)3);
                    }
                    else if (panel == 1 && Engine.menuItems[panel] == null) {
                        Engine.menuItems[panel] = new Tile((byte)8, (byte)2);
                    }
                    else if (panel == 2 && Engine.menuItems[panel] == null) {
                        Engine.menuItems[panel] = new Tile((byte)7, (byte)3);
                    }
                    Engine.menuItems[panel].setVisible(true);
                    Engine.menuItems[panel].setOpen(false);
                }
                else if (step >= 5) {
                    // Tiles for panels 3 and 4 are created here on first use. Panels 0–2 were
                    // already created in the closed stage.
                    if (panel == 3 && Engine.menuItems[panel] == null) {
                        Engine.menuItems[panel] = new Tile((byte)1, (byte)2);
                    }
                    else if (panel == 4 && Engine.menuItems[panel] == null) {
                        Engine.menuItems[panel] = new Tile((byte)8, (byte)1);
                    }
                    Engine.menuItems[panel].setVisible(true);
                    Engine.menuItems[panel].setOpen(true);
                    // The animation ends when the last panel for the current modeId opens. It then
                    // requests a backdrop rebuild (0x400) and sets 0x800 again, which
                    // openThreePanels had cleared.
                    if (panel + 1 == Engine.modeId) {
                        Engine.delayTicks = 0;
                        Engine.dirtyMask |= 0x400;
                        Engine.dirtyMask |= 0x800;
                    }
                    break;
                }
                break;
            }
            case 3: {
                // Reveals the text over frames 0 to 19 and ends the animation on frame 19.
                showTextAt2(g3, Engine.stateTimer, 19);
                if (Engine.stateTimer == 19) {
                    Engine.delayTicks = 0;
                    break;
                }
                break;
            }
            case 5: {
                if (!Engine.finishedLevel) {
                    drawBanner(g3);
                }
                // The banner stays up until gameOver3 is cleared elsewhere. Until then stateTimer
                // is frozen, because it only advances when gameOver3 is false.
                if (!Engine.gameOver3) {
                    Engine.delayTicks = 0;
                    break;
                }
                break;
            }
            case 6: {
                drawAllSlots(g3, Engine.stateTimer, 19);
                if (Engine.stateTimer == 19) {
                    Engine.delayTicks = 0;
                    break;
                }
                break;
            }
            case 7:
            case 8: {
                // Makes sure the cursor slot's tile in the current column exists, is closed and is
                // visible. Nothing happens while cursorSlot is negative.
                if (Engine.cursorSlot >= 0) {
                    final int column = (!Engine.altMode) ? 0 : 1;
                    if (Engine.cellTable[Engine.cursorSlot][column] == null) {
                        Engine.cellTable[Engine.cursorSlot][column] = new Tile((byte)13, (byte)4);
                        Engine.cellTable[Engine.cursorSlot][column].setOpen(false);
                        Engine.cellTable[Engine.cursorSlot][column].setVisible(true);
                    }
                    else {
                        if (Engine.cellTable[Engine.cursorSlot][column].isOpen()) {
                            Engine.cellTable[Engine.cursorSlot][column].setOpen(false);
                        }
                        if (!Engine.cellTable[Engine.cursorSlot][column].isVisible()) {
                            Engine.cellTable[Engine.cursorSlot][column].setVisible(true);
                        }
                    }
                    break;
                }
                break;
            }
            case 9: {
                if (!Engine.finishedLevel) {
                    drawBanner(g3);
                }
                if (!Engine.gameOver3) {
                    // Same as case 5, except that once the banner ends the deferred prompt is
                    // shown with the saved arguments.
                    showPrompt2(Engine.argB, Engine.argA, Engine.argC);
                    Engine.delayTicks = 0;
                    break;
                }
                break;
            }
            case 10: {
                // First stage of the selector: waits for the intro animation, then switches to
                // animation 3 + focusSlot and restarts the timer for the moving stage (11).
                if (Engine.animations[1].isFinished()) {
                    Engine.delayTicks = 11;
                    Engine.animations[1].setAnimation(3 + Engine.focusSlot, 1);
                    Engine.stateTimer = 0;
                    break;
                }
                break;
            }
            case 11: {
                moveSelectorIcon();
                if (Engine.animations[1].isFinished()) {
                    Engine.delayTicks = 0;
                    // Clears bit 8 of activeMask, which beginSelect set for the duration of the
                    // selector.
                    Engine.activeMask &= ~8;
                    break;
                }
                break;
            }
        }
        drawDialog(g3);
        if (!Engine.gameOver3) {
            ++Engine.stateTimer;
        }
        // Widens the clip back to the full screen for any drawing done after this method.
        g3.setClip(0, 0, 480, 800);
    }
    
    /**
     * Moves the selection to slot. The previously selected sprite goes back to its base frame
     * (offsetLinks[slot*2]) and the new one plays base + 1. dirtyBits is rebuilt to hold only the
     * new slot's bit; for slot 3 it becomes 8, and for -1 it stays 0. -1 and 255 both mean no
     * sprite to animate.
     */
    private static void selectRow(final int slot) {
        int frame = 0;
        if (Engine.lastSlot >= 0 && Engine.lastSlot != 255) {
            frame = Engine.offsetLinks[Engine.lastSlot * 2 + 0];
            Engine.itemPool[Engine.lastSlot].setAnimation(frame + 0, 2);
        }
        Engine.lastSlot = slot;
        Engine.dirtyBits = 0;
        if (Engine.lastSlot > -1) {
            Engine.dirtyBits |= 1 << Engine.lastSlot;
        }
        if (Engine.lastSlot >= 0 && Engine.lastSlot != 255) {
            frame = Engine.offsetLinks[Engine.lastSlot * 2 + 0];
            Engine.itemPool[Engine.lastSlot].setAnimation(frame + 1, 2);
        }
    }
    
    /**
     * Sets modeId to 3. With flags2 bit 0x40 set, panels 0–2 open at once and a backdrop rebuild
     * is requested. Otherwise the case-2 animation in paintScreen opens them one after another
     * from stateTimer 0.
     */
    private static void openThreePanels() {
        Engine.modeId = 3;
        if ((Engine.flags2 & 0x40) != 0x0) {
            for (int i = 0; i < Engine.modeId; ++i) {
                if (i == 0 && Engine.menuItems[i] == null) {
                    Engine.menuItems[i] = new Tile((byte)10, (byte)3);
                }
                else if (i == 1 && Engine.menuItems[i] == null) {
                    Engine.menuItems[i] = new Tile((byte)8, (byte)2);
                }
                else if (i == 2 && Engine.menuItems[i] == null) {
                    Engine.menuItems[i] = new Tile((byte)7, (byte)3);
                }
                Engine.menuItems[i].setVisible(true);
                Engine.menuItems[i].setOpen(true);
            }
            Engine.dirtyMask |= 0x100;
            Engine.dirtyMask |= 0x800;
        }
        else {
            Engine.delayTicks = 2;
            Engine.stateTimer = 0;
            // Clears 0x800; the case-2 animation sets it again when the last panel opens.
            Engine.dirtyMask &= 0xFFFFF7FF;
        }
    }
    
    /**
     * Adds a fourth panel. The animated path starts stateTimer at 30, so case 2 of paintScreen
     * does nothing for steps 30–34 and opens panel 3 at 35, which ends the animation because 3 + 1
     * equals modeId 4.
     */
    private static void openFourPanels() {
        Engine.modeId = 4;
        if ((Engine.flags2 & 0x40) != 0x0) {
            if (Engine.menuItems[Engine.modeId - 1] == null) {
                Engine.menuItems[Engine.modeId - 1] = new Tile((byte)1, (byte)2);
            }
            Engine.menuItems[Engine.modeId - 1].setVisible(true);
            Engine.menuItems[Engine.modeId - 1].setOpen(true);
            Engine.dirtyMask |= 0x100;
        }
        else {
            Engine.delayTicks = 2;
            Engine.stateTimer = 30;
        }
    }
    
    /**
     * Same as openFourPanels for the fifth panel. Starting at 40 makes panel 4 open at stateTimer
     * 45.
     */
    private static void openFivePanels() {
        Engine.modeId = 5;
        if ((Engine.flags2 & 0x40) != 0x0) {
            if (Engine.menuItems[Engine.modeId - 1] == null) {
                Engine.menuItems[Engine.modeId - 1] = new Tile((byte)1, (byte)2);
            }
            Engine.menuItems[Engine.modeId - 1].setVisible(true);
            Engine.menuItems[Engine.modeId - 1].setOpen(true);
            Engine.dirtyMask |= 0x100;
        }
        else {
            Engine.delayTicks = 2;
            Engine.stateTimer = 40;
        }
    }
    
    /**
     * Starts the icon-move animation (delayTicks 1), which updateChoice advances. pendingFlag
     * picks animation 1 or 2, and pendingCount says how many moves run back to back.
     */
    private static void startChoice(final boolean pendingFlag, final int pendingCount) {
        Engine.pendingFlag = pendingFlag;
        Engine.pendingCount = pendingCount;
        if (Engine.pendingFlag) {
            Engine.animations[0].setAnimation(1, 1);
        }
        else {
            Engine.animations[0].setAnimation(2, 1);
        }
        Engine.delayTicks = 1;
        Engine.stateTimer = 0;
    }
    
    /**
     * Moves icon 0 from currentBoard toward activeSlot2 each frame. When its animation finishes,
     * it goes back to animation 0 and selects a slot: activeSlot2 if more than two slots are
     * occupied, otherwise nextSlot. For example, pendingCount 3 runs three moves because each
     * finish restarts startChoice while the count stays above zero.
     */
    private static void updateChoice() {
        moveIcon(0, Engine.currentBoard, Engine.activeSlot2);
        if (Engine.animations[0].isFinished()) {
            Engine.animations[0].setAnimation(0, -1);
            Engine.delayTicks = 0;
            if (countOccupied() > 2) {
                selectSlot(Engine.activeSlot2);
            }
            else {
                selectSlot(Engine.nextSlot);
            }
            --Engine.pendingCount;
            if (Engine.pendingCount > 0) {
                startChoice(Engine.pendingFlag, Engine.pendingCount);
            }
        }
    }
    
    /**
     * Linear move over 11 steps after a 3-frame wait. stateTimer 4–14 gives step 1–11, and outside
     * that range the position is left unchanged. For example, from (100,200) to (320,200) at
     * stateTimer 8, step is 5 and x = 100 + 220*5/11 = 200.
     */
    private static void moveIcon(final int spriteIndex, final int fromSlot, final int toSlot) {
        final int fromX = Engine.colorG[fromSlot * 2 + 0];
        final int fromY = Engine.colorG[fromSlot * 2 + 1];
        final int toX = Engine.colorG[toSlot * 2 + 0];
        final int toY = Engine.colorG[toSlot * 2 + 1];
        int step = Engine.stateTimer;
        if ((step -= 3) > 11) {
            step = 0;
        }
        if (step > 0) {
            Engine.animations[spriteIndex].setPosition(fromX + (toX - fromX) * step / 11, fromY + (toY - fromY) * step / 11);
        }
    }
    
    /**
     * Starts the two-stage selector animation at (240,100). It is skipped entirely when flags2 bit
     * 0x40 is set, so activeMask bit 8 is not raised then.
     */
    private static void beginSelect(final int focusSlot) {
        if ((Engine.flags2 & 0x40) == 0x0) {
            Engine.activeMask |= 8;
            Engine.focusSlot = focusSlot;
            Engine.animations[1].setAnimation(0 + Engine.focusSlot, 1);
            Engine.animations[1].setPosition(240, 100);
            Engine.delayTicks = 10;
            Engine.stateTimer = 0;
        }
    }
    
    /**
     * Targets currentBoard for focusSlot 0, activeSlot2 for 1 and nextSlot otherwise. The icon
     * moves from (240,100) over three frames per animation frame; for example, with 4 animation
     * frames the duration is 12, so at stateTimer 6 the icon is halfway.
     */
    private static void moveSelectorIcon() {
        int index = 0;
        int currentBoard;
        if (Engine.focusSlot == 0) {
            currentBoard = Engine.currentBoard;
        }
        else if (Engine.focusSlot == 1) {
            currentBoard = Engine.activeSlot2;
        }
        else {
            currentBoard = Engine.nextSlot;
        }
        final int targetX = Engine.colorG[currentBoard * 2 + 0];
        final int targetY = Engine.colorG[currentBoard * 2 + 1];
        final int stateTimer = Engine.stateTimer;
        final int duration = Engine.animations[1].getFrameCount() * 3;
        if (stateTimer < duration) {
            Engine.animations[1].setPosition(240 + (targetX - 240) * stateTimer / duration, 100 + (targetY - 100) * stateTimer / duration);
        }
    }
    
    /**
     * Gives the per-level text at 490 + worldIndex*3 + levelIndex + 1 when worldIndex is not 3 and
     * levelIndex is not 2, and text 489 otherwise. For example, world 1 and level 0 give text 494.
     */
    private static String levelTitle() {
        Rng.getText(489);
        if (Engine.worldIndex != 3 && Engine.levelIndex != 2) {
            return Rng.getText(490 + (Engine.worldIndex * 3 + Engine.levelIndex + 1));
        }
        return Rng.getText(489);
    }
    
    /**
     * Moves to the next entry of the current frameTable row, or calls setState(38) once the row is
     * used up. Consecutive equal entries share pressedMask, so pickFreeSlot avoids slots already
     * used for that entry. For example, a row {2,2,5} keeps the mask across both 2s and resets it
     * at 5.
     */
    private void advanceSequence() {
        int previous = -1;
        if (Engine.cursorLast != -1) {
            previous = Engine.frameTable[Engine.worldIndex][Engine.levelIndex][Engine.cursorLast];
        }
        ++Engine.cursorLast;
        if (Engine.cursorLast >= Engine.frameTable[Engine.worldIndex][Engine.levelIndex].length) {
            setState(38);
        }
        else {
            final int entry = Engine.frameTable[Engine.worldIndex][Engine.levelIndex][Engine.cursorLast];
            if (entry != previous || Engine.cursorLast == -1) {
                Engine.pressedMask = 0;
                Engine.pressedCount = 0;
            }
            // pressedCount is refilled from countEntries only after a reset, so a run of equal
            // entries keeps one count.
            if (Engine.pressedCount == 0) {
                Engine.pressedCount = countEntries(entry);
            }
            final int nextSymbolSlot = pickFreeSlot();
            Engine.pressedMask |= 1 << nextSymbolSlot;
            Engine.elapsedMs = 0;
            loadLevel(nextSymbolSlot);
        }
    }
    
    /**
     * Phase machine, called with the current key code. Phase 1 is the intro banner, 2 runs scripts
     * and events, 3 is player selection, 4 runs result scripts, 5 and 7 are the result screens,
     * and 6 waits before the next round. Keys 5 and 11 act as confirm throughout.
     */
    private void updateState(final int key) {
        switch (Engine.phase2) {
            case 0: {
                Engine.phase2 = 4;
                break;
            }
            case 1: {
                if (!Engine.actorMoving) {
                    // Runs once per visit to phase 1: loads the two banner strings, doubles
                    // timerMs and shows the first string.
                    Engine.actorMoving = true;
                    Engine.bannerSub = getString(516 + Engine.worldIndex);
                    Engine.bannerSubAlt = getString(530 + globalIndex(Engine.worldIndex, Engine.levelIndex));
                    final long timerMs = Engine.timerMs << 1;
                    Engine.timerMs = timerMs;
                    showTextAt(Engine.bannerSub, 0, 13, Engine.fonts[3]);
                }
                // Any key other than 5, 11 or 19 lets the banner time out through timerMs. Those
                // three keys skip it immediately. Both exits reset the panel icons and enter phase
                // 2.
                if (key != 5 && key != 11 && key != 19) {
                    Engine.timerMs -= Rng.frameTime;
                    if (Engine.timerMs <= 0L) {
                        final boolean gameOver3 = false;
                        Engine.actorMoving = gameOver3;
                        Engine.gameOver3 = gameOver3;
                        setPanelIcons(4, -1);
                        setState2(2);
                        break;
                    }
                    break;
                }
                else {
                    final boolean gameOver4 = false;
                    Engine.actorMoving = gameOver4;
                    Engine.gameOver3 = gameOver4;
                    setPanelIcons(4, -1);
                    setState2(2);
                    break;
                }
            }
            case 2: {
                // The group script runs first; break keeps the phase here until runScript reports
                // completion.
                if (Engine.groupIds != null) {
                    if (!runScript(Engine.groupIds, Engine.groupValues)) {
                        break;
                    }
                    Engine.groupIds = null;
                }
                if (Engine.eventTimes == null) {
                    if (Engine.elapsedTicks2 >= 0) {
                        break;
                    }
                    setState2(3);
                    Engine.stallCounter = 0;
                    Engine.blinkTick = 0;
                    break;
                }
                else {
                    // clipState other than -1 means the previous event's script (cellIdsA row for
                    // eventKinds[eventIndex-1]) is pending. It starts only when no animation is
                    // running, and events with no script just clear clipState.
                    if (Engine.clipState != -1) {
                        if (Engine.delayTicks != 0) {
                            break;
                        }
                        if (Engine.cellIdsA[Engine.eventKinds[Engine.eventIndex - 1]] != null) {
                            if (!runScript(Engine.cellIdsA[Engine.eventKinds[Engine.eventIndex - 1]], Engine.cellValuesA[Engine.eventKinds[Engine.eventIndex - 1]])) {
                                break;
                            }
                            Engine.clipState = -1;
                            break;
                        }
                        else {
                            Engine.clipState = -1;
                            break;
                        }
                    }
                    else {
                        // Events are consumed by tickEvents one call at a time. Phase 3 begins
                        // once all events are done and elapsedTicks2 has gone negative.
                        if (Engine.eventIndex < Engine.eventKinds.length) {
                            tickEvents();
                            break;
                        }
                        if (Engine.elapsedTicks2 < 0) {
                            setState2(3);
                            Engine.stallCounter = 0;
                            Engine.blinkTick = 0;
                            break;
                        }
                        break;
                    }
                }
            }
            case 3: {
                // Selection waits until the intro countdown has reached zero.
                if (Engine.elapsedTicks2 > 0) {
                    break;
                }
                if (!Engine.cleared) {
                    if (key == 5 || key == 11) {
                        if (Engine.elapsedTicks2 > 0) {
                            Engine.elapsedTicks2 = -1;
                            break;
                        }
                        // Ordered-pick mode: each confirm appends the current item and marks it
                        // used. When the pick count equals the number of non -1 entries in
                        // chosenItems, the picks are compared position by position.
                        if (Engine.hasFlagA) {
                            Engine.chosenSequence[Engine.chosenCount++] = Engine.choiceIndex;
                            Engine.itemEnabled[Engine.choiceIndex] = true;
                            int required = 0;
                            for (int i = 0; i < Engine.chosenItems.length; ++i) {
                                if (Engine.chosenItems[i] != -1) {
                                    ++required;
                                }
                            }
                            if (Engine.chosenCount == required) {
                                Engine.isFinalRound = true;
                                for (int j = 0; j < Engine.chosenItems.length; ++j) {
                                    if (Engine.chosenItems[j] != -1 && Engine.chosenItems[j] != Engine.chosenSequence[j]) {
                                        final boolean isFinalRound = false;
                                        Engine.isFinalRound = isFinalRound;
                                        break;
                                    }
                                }
                                setPanelIcons(4, -1);
                                Engine.cleared = true;
                            }
                            else {
                                setPanelIcons(4, 10);
                                // Moves the cursor from 0 to the first item not yet used.
                                for (Engine.choiceIndex = 0; Engine.itemEnabled[Engine.choiceIndex]; Engine.choiceIndex = (Engine.choiceIndex + 1) % Engine.itemNames.length) {}
                            }
                            Engine.dirtyMask |= 0x4000;
                        }
                        else if (Engine.bannerShown) {
                            // Toggle mode: confirm flips the current item. Key 19 later submits
                            // the set.
                            Engine.itemEnabled[Engine.choiceIndex] = !Engine.itemEnabled[Engine.choiceIndex];
                            Engine.dirtyMask |= 0x4000;
                        }
                        else if (Engine.anchorMode) {
                            // Anchor mode takes two confirms. The first fixes a position
                            // (anchorIndex2), and the second places the current symbol there. The
                            // round completes when the number of filled positions equals
                            // itemNames.length.
                            if (Engine.anchorIndex2 == -1) {
                                Engine.anchorIndex2 = Engine.choiceIndex;
                                Engine.choiceIndex = 0;
                            }
                            else {
                                Engine.chosenSequence[Engine.anchorIndex2] = Engine.choiceIndex;
                                Engine.itemEnabled[Engine.choiceIndex] = true;
                                int placed = 0;
                                for (int k = 0; k < Engine.chosenSequence.length; ++k) {
                                    if (Engine.chosenSequence[k] != -1) {
                                        ++placed;
                                    }
                                }
                                if (placed == Engine.itemNames.length) {
                                    Engine.isFinalRound = true;
                                    for (int l = 0; l < Engine.chosenItems.length; ++l) {
                                        if (Engine.chosenItems[l] != Engine.chosenSequence[l]) {
                                            final boolean isFinalRound2 = false;
                                            Engine.isFinalRound = isFinalRound2;
                                        }
                                    }
                                    setPanelIcons(4, -1);
                                    Engine.cleared = true;
                                    Engine.dirtyMask |= 0x4000;
                                }
                                else {
                                    setPanelIcons(4, 10);
                                    // Returns the cursor to the position just filled and moves the
                                    // anchor to the first still-empty position.
                                    Engine.choiceIndex = Engine.anchorIndex2;
                                    int slot = 0;
                                    while (slot < Engine.chosenSequence.length && Engine.chosenSequence[slot] != -1) {
                                        ++slot;
                                    }
                                    if (slot < Engine.chosenSequence.length) {
                                        Engine.anchorIndex2 = slot;
                                    }
                                }
                            }
                            Engine.dirtyMask |= 0x4000;
                        }
                        else {
                            // Single-pick mode: one confirm ends the round, and it is correct when
                            // the choice equals chosenItems[0].
                            Engine.chosenSequence[0] = Engine.choiceIndex;
                            Engine.cleared = true;
                            Engine.isFinalRound = false;
                            if (Engine.chosenSequence[0] == Engine.chosenItems[0]) {
                                Engine.isFinalRound = true;
                            }
                        }
                        if (Engine.cleared) {
                            recordResult();
                        }
                    }
                    // Keys 14, 10 and 2 step forward, wrapping. After an anchor is set, the cursor
                    // cycles over altSymbolNames instead of itemNames. In ordered mode, used items
                    // are skipped.
                    if (key == 14 || key == 10 || key == 2) {
                        if (Engine.anchorMode && Engine.anchorIndex2 != -1) {
                            Engine.choiceIndex = (Engine.choiceIndex + 1) % Engine.altSymbolNames.length;
                        }
                        else {
                            Engine.choiceIndex = (Engine.choiceIndex + 1) % Engine.itemNames.length;
                        }
                        if (Engine.hasFlagA) {
                            while (Engine.itemEnabled[Engine.choiceIndex]) {
                                Engine.choiceIndex = (Engine.choiceIndex + 1) % Engine.itemNames.length;
                            }
                        }
                        Engine.dirtyMask |= 0x4000;
                        applyEffect();
                    }
                    // Keys 1, 8 and 12 step backward with the same wrapping and skipping rules.
                    if (key == 1 || key == 8 || key == 12) {
                        if (Engine.anchorMode && Engine.anchorIndex2 != -1) {
                            Engine.choiceIndex = ((Engine.choiceIndex == 0) ? (Engine.altSymbolNames.length - 1) : (Engine.choiceIndex - 1));
                        }
                        else {
                            Engine.choiceIndex = ((Engine.choiceIndex == 0) ? (Engine.itemNames.length - 1) : (Engine.choiceIndex - 1));
                        }
                        if (Engine.hasFlagA) {
                            while (Engine.itemEnabled[Engine.choiceIndex]) {
                                Engine.choiceIndex = ((Engine.choiceIndex == 0) ? (Engine.itemNames.length - 1) : (Engine.choiceIndex - 1));
                            }
                        }
                        Engine.dirtyMask |= 0x4000;
                        applyEffect();
                    }
                    // In toggle mode, key 19 submits: the answer is correct only if the enabled
                    // items are exactly the items listed in chosenItems. In ordered and anchor
                    // modes, key 19 clears every pick.
                    if (key == 19) {
                        if (!Engine.hasFlagA && !Engine.anchorMode) {
                            if (Engine.bannerShown) {
                                setPanelIcons(4, -1);
                                Engine.cleared = true;
                                Engine.isFinalRound = true;
                                for (int item = 0; item < Engine.itemEnabled.length; ++item) {
                                    boolean expected = false;
                                    for (int j = 0; j < Engine.chosenItems.length; ++j) {
                                        if (item == Engine.chosenItems[j]) {
                                            expected = true;
                                        }
                                    }
                                    if (expected != Engine.itemEnabled[item]) {
                                        Engine.isFinalRound = false;
                                        break;
                                    }
                                }
                                recordResult();
                                Engine.dirtyMask |= 0x4000;
                            }
                        }
                        else {
                            setPanelIcons(4, -1);
                            Engine.choiceIndex = (Engine.anchorIndex2 = (Engine.chosenCount = 0));
                            for (int i = 0; i < Engine.chosenSequence.length; ++i) {
                                Engine.chosenSequence[i] = -1;
                            }
                            for (int i = 0; i < Engine.itemEnabled.length; ++i) {
                                Engine.itemEnabled[i] = false;
                            }
                            Engine.dirtyMask |= 0x4000;
                        }
                    }
                    Engine.elapsedMs += Rng.frameTime;
                    break;
                }
                // After the round is cleared, the timerMs set by recordResult counts down to phase
                // 4.
                Engine.timerMs -= Rng.frameTime;
                Engine.dirtyMask |= 0x4000;
                if (Engine.timerMs <= 0L) {
                    setState2(4);
                }
                // In anchor mode, this runs on the one frame where timerMs drops below 2000. A
                // correct answer moves on at once; otherwise blinkTick2 is loaded from blinkOn2.
                if (Engine.anchorMode && Engine.timerMs < 2000L && Engine.timerMs + Rng.frameTime >= 2000L) {
                    if (Engine.isFinalRound) {
                        setState2(4);
                        break;
                    }
                    Engine.blinkTick2 = Engine.blinkOn2;
                    break;
                }
                else {
                    break;
                }
            }
            case 4: {
                // Same script and event handling as phase 2, but using the result tables
                // (groupIdsB, keyRowsB, altScripts). Prompts are issued by runPostCommands.
                if (Engine.groupIdsB != null) {
                    if (!runScript(Engine.groupIdsB, Engine.groupValuesB)) {
                        break;
                    }
                    Engine.groupIdsB = null;
                }
                if (Engine.keyTableB != null) {
                    if (Engine.clipState != -1) {
                        if (Engine.delayTicks != 0) {
                            break;
                        }
                        if (Engine.altScripts[Engine.keyRowsB[Engine.eventIndex - 1]] != null) {
                            if (!runScript(Engine.altScripts[Engine.keyRowsB[Engine.eventIndex - 1]], Engine.altArgs[Engine.keyRowsB[Engine.eventIndex - 1]])) {
                                break;
                            }
                            Engine.clipState = -1;
                            break;
                        }
                        else {
                            Engine.clipState = -1;
                            break;
                        }
                    }
                    else if (Engine.eventIndex < Engine.keyRowsB.length) {
                        runPostCommands();
                        break;
                    }
                    else if (Engine.keyTableB[0] == 6) {
                        if (Engine.chosenSlot != -1) {
                            applyCellStyles(Engine.chosenSlot);
                        }
                        else {
                            clearCellStyles(false);
                            applyKeyStates();
                        }
                    }
                }
                // A correct round goes to phase 7 and sets 0x200; a wrong one goes to phase 5.
                if (Engine.isFinalRound) {
                    Engine.dirtyMask |= 0x200;
                    setState2(7);
                    resetBlinkTimer();
                    break;
                }
                setState2(5);
                break;
            }
            case 5: {
                Engine.timerMs -= Rng.frameTime;
                // Every 300 ms, the hint blink toggles while a hint or tutorial is showing.
                // blinkCount2 caps it at seven toggles.
                if (Engine.timerMs <= 0L) {
                    Engine.timerMs = 300L;
                    if (Engine.hintShown || Engine.showTutorial) {
                        if (Engine.blinkCount2 != 7) {
                            Engine.blinkOn = !Engine.blinkOn;
                            ++Engine.blinkCount2;
                        }
                    }
                }
                if (key != 18 && key != 5 && key != 11) {
                    // Key 19 stores currentIndex in returnState before switching to state 49.
                    if (key == 19) {
                        Engine.lastStateFlag = 36;
                        Engine.returnState = Engine.currentIndex;
                        setState(49);
                        needsRedraw = true;
                        break;
                    }
                    break;
                }
                else {
                    // On the last entry of the row, the game is reset and phase 6 waits for a key.
                    // Otherwise the next round starts in phase 2.
                    if (Engine.cursorLast == Engine.frameTable[Engine.worldIndex][Engine.levelIndex].length - 1) {
                        resetGame();
                        Engine.filledMask = 0;
                        setState2(6);
                        Engine.extraA = 0;
                        Engine.extraB = 0;
                    }
                    else {
                        setState2(2);
                    }
                    dismissDialog();
                    break;
                }
            }
            case 6: {
                if (key != 19 && key != 5 && key != 11) {
                    break;
                }
                setPanelIcons(4, -1);
                setState2(2);
                break;
            }
            case 7: {
                ++Engine.stallCounter;
                // The screen continues on confirm or after 130 frames. Key 17, or a chosen slot,
                // switches to the phase-5 screen instead.
                if (key == 5 || key == 11 || Engine.stallCounter > 130) {
                    if (Engine.cursorLast == Engine.frameTable[Engine.worldIndex][Engine.levelIndex].length - 1) {
                        resetGame();
                        Engine.filledMask = 0;
                        setState2(6);
                        Engine.extraA = 0;
                        Engine.extraB = 0;
                    }
                    else {
                        setState2(2);
                    }
                    dismissDialog();
                    break;
                }
                if (key == 17 || Engine.chosenSlot != -1) {
                    setState2(5);
                    break;
                }
                if (key == 19) {
                    Engine.lastStateFlag = 36;
                    Engine.returnState = Engine.currentIndex;
                    setState(49);
                    break;
                }
                break;
            }
        }
    }
    
    /**
     * Updates the counters for a finished round. With hasExtraShort, comboCount adds the extraA2
     * weight of the expected item, and scoreB adds the weight of the chosen item when correct.
     * Otherwise each round counts 1, and sound 20 or 21 marks right or wrong.
     */
    private static void recordResult() {
        ++Engine.attempts;
        if (Engine.isFinalRound) {
            ++Engine.elapsedTime;
        }
        if (Engine.hasExtraShort) {
            Engine.comboCount += Engine.extraA2[Engine.chosenItems[0]];
            if (Engine.isFinalRound) {
                Engine.scoreB += Engine.extraA2[Engine.chosenSequence[0]];
            }
        }
        else {
            ++Engine.comboCount;
            if (Engine.isFinalRound) {
                ++Engine.scoreB;
                Sound.play(1, 20, 1, Engine.soundOn ? 100 : 0, 0);
                Engine.inputLocked2 = true;
            }
            else {
                Sound.play(1, 21, 1, Engine.soundOn ? 100 : 0, 0);
            }
        }
        // Sets how long phase 3 lingers after the round: 4000 ms in anchor mode, 2000 ms
        // otherwise.
        if (Engine.anchorMode) {
            Engine.timerMs = 4000L;
        }
        else {
            Engine.timerMs = 2000L;
        }
        Engine.blinkTick2 = 0;
        // Key states are applied here only when there is no result table; with a table, phase 4
        // applies them.
        if (Engine.keyTableB == null) {
            applyKeyStates();
        }
    }
    
    /**
     * Updates the highlighted slots for the current choice. effectKind -1 does nothing, 0
     * highlights the single slot in effectParams[choiceIndex], and 1 highlights three consecutive
     * occupied slots.
     */
    private static void applyEffect() {
        if (Engine.effectKind != -1) {
            switch (Engine.effectKind) {
                case 0: {
                    Engine.dirtyBits = 1 << Engine.effectParams[Engine.choiceIndex];
                    break;
                }
                case 1: {
                    int allClosed = 1;
                    for (int i = 0; i < Engine.menuItems.length; ++i) {
                        if (Engine.menuItems[i].isOpen()) {
                            allClosed = 0;
                            break;
                        }
                    }
                    // Starts at the first occupied slot after currentBoard, skips two more if
                    // every panel is closed, then advances 3 * param occupied slots. For example,
                    // with param 1 and an open panel, starting at s1 gives s4, so s4, s5 and s6
                    // are highlighted.
                    int slot = nextOccupiedSlot(Engine.currentBoard);
                    if (allClosed != 0) {
                        slot = nextOccupiedSlot(nextOccupiedSlot(slot));
                    }
                    for (int steps = Engine.effectParams[Engine.choiceIndex] * 3, j = 0; j < steps; ++j) {
                        slot = nextOccupiedSlot(slot);
                    }
                    Engine.dirtyBits = 0;
                    Engine.dirtyBits += 1 << slot;
                    slot = nextOccupiedSlot(slot);
                    Engine.dirtyBits += 1 << slot;
                    slot = nextOccupiedSlot(slot);
                    Engine.dirtyBits += 1 << slot;
                    break;
                }
            }
        }
    }
    
    /**
     * Each call issues the command at clipState and returns false. After the last command it
     * returns true once delayTicks is zero and resets clipState to -1. A three-command script
     * therefore needs at least four calls, and more if commands start animations.
     */
    private static boolean runScript(final byte[] commands, final int[] args) {
        if (Engine.clipState < commands.length) {
            runCommand(commands[Engine.clipState], args[Engine.clipState]);
            return false;
        }
        if (Engine.delayTicks != 0) {
            return false;
        }
        Engine.clipState = -1;
        return true;
    }
    
    private static void runCommand(final byte command, final int arg) {
        // While an animation runs, the command is not issued and clipState stays put, so the same
        // command is retried on the next call.
        if (Engine.delayTicks == 0) {
            switch (command) {
                case 0: {
                    startSelection();
                    Engine.animating3 = true;
                    Engine.altMode = false;
                    // Resets all nine button states when a selection starts.
                    for (int i = 0; i < 9; ++i) {
                        Engine.buttonStates2[i] = 0;
                    }
                    break;
                }
                case 1: {
                    startSlide();
                    break;
                }
                case 2: {
                    startChoice(true, arg);
                    break;
                }
                case 3: {
                    showDialog(2, arg, false);
                    break;
                }
            }
            ++Engine.clipState;
        }
    }
    
    /**
     * Shows the prompt for the current result row, advances eventIndex and sets clipState to 0.
     * Phase 4 then runs the altScripts row for eventIndex - 1 before asking for the next prompt.
     */
    private static void runPostCommands() {
        if (Engine.keyTableB != null && Engine.eventIndex < Engine.keyRowsB.length && Engine.delayTicks == 0) {
            showPrompt(Engine.keyRowsB[Engine.eventIndex], Engine.keyTableB[Engine.eventIndex], Engine.keyValuesB[Engine.eventIndex]);
            ++Engine.eventIndex;
            Engine.clipState = 0;
        }
    }
}
