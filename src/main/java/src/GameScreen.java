/*
 * Draws and drives one round screen of a slot-and-answer game: renderFrame paints the buffered
 * backdrop, slots, counters and overlays each frame, then advances whichever short animation
 * screenState names. updateState is the per-frame round logic, keyed by roundState: it plays a
 * banner, runs scripted command sequences, takes the player's picks, scores them in finishRound
 * and then waits to continue or exit. Scripts and animations share screenState and animCounter as
 * a handshake: a command starts an animation by making screenState non-zero, and the next script
 * step only runs once renderFrame has set it back to 0. Almost all state is static, so every
 * helper reads and writes the same globals.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state and helpers are static except advanceScript and updateState, which call the inherited
 * instance methods setState and setState3.
 */
public final class GameScreen extends GameCanvas {
    static int mode;
    static int stage;
    int selectedItem = -1;
    static GloftMHM2 game2;
    static Sprite[] sprites2;
    static Sprite[] iconSprites;
    static Sprite[] buttonSprites2;
    static Sprite[] fonts;
    static Sprite[] hudSprites3;
    public static boolean soundOn;
    public byte[] saveData;
    public boolean needsRedraw;
    public boolean demoMode;
    public boolean keyHeld;
    public boolean canContinue;
    public boolean animating;
    public boolean autoAdvance;
    static boolean autoPlay;
    static int lastKeyCode = 0;
    public int elapsedTicks;
    public int scrollX;
    public int cellHeight;
    public boolean blinkFlag;
    public static GameScreen instance;
    int bottomBound;
    boolean dirty2;
    int itemSlot;
    static int cursorX = 0;
    static int evalIdx;
    static int cheatTarget;
    static int tickCount;
    static int depth;
    int cursorX2;
    int cursorY2;
    int itemCount;
    int itemIndex;
    static int frameCount2;
    static int currentY;
    static boolean dirty3;
    static int dirtyCount;
    static int dirtyLimit;
    int anchorX2;
    int anchorY2;
    public static int animPhase2 = 0;
    public static int flags2;
    public static int animCounter;
    public static int screenState;
    public static int mapVersion;
    public static int mapSeed;
    public static int mapCheck;
    public static boolean highlight = false;
    private static int fadeTimer;
    private static int pressLatch;
    private static int releaseMask;
    public static int animPhase;
    private static int correctCount;
    private static int enemiesLeft;
    private static int killCount;
    private static int livesLeft;
    private static int worldIndex;
    private static int levelIndex;
    private static int cursorSlot;
    private static int cursorIndex2;
    private static int cursorCol;
    private static int[] pickedSlots = new int[5];
    private static boolean finished;
    private static boolean isLocked;
    private static int pickedCount;
    private static int[] answerSlots = new int[5];
    private static String[] leftLabels;
    private static String[] altNameTable;
    private static boolean[] enabledFlags;
    private static boolean modeFlagA;
    private static boolean modeFlagB;
    private static boolean chainMode;
    private static boolean hasExtraLayout;
    private static short[] extraLayout;
    private static short altIndex;
    private static short[] altLayout;
    private static byte[] scriptBytes;
    private static byte[] scriptOps;
    private static byte scriptLength;
    private static byte[] scriptBytesB;
    private static byte[] scriptOpsB;
    private static int[] scriptArgs;
    private static int scriptPos;
    private static byte[] preSeq;
    private static int[] preArgs;
    private static byte[] effectKinds;
    private static int[] effectOffsets;
    private static byte[][] gridTileA = new byte[9][];
    private static int[][] gridOffsetA = new int[9][];
    private static byte[][] gridTileB = new byte[9][];
    private static int[][] gridOffsetB = new int[9][];
    public static boolean canExit;
    public static boolean canRetry;
    public static int delayMs = -1;
    private static int idleTicks;
    /**
     * Bit set of pending work read by renderFrame: 0x100 or 0x400 repaints the backdrop into
     * backBuffer, 0x2000 sends drawing to bufferGraphics, and the other bits (0x200, 0x800,
     * 0x4000) are set here for other code to read.
     */
    private static int dirtyFlags;
    protected static Image backBuffer;
    protected static Graphics bufferGraphics;
    public static Cursor[] menuItems;
    public static int itemTotal;
    public static boolean confirmMode;
    public static int activeSlot;
    public static int currentSlot;
    public static int itemOwned;
    public static int itemUsed;
    public static int itemBuy;
    public static boolean blink;
    public static int animFrameA;
    public static int animFrameB;
    public static FrameAnimation[][] animGrid;
    public static FrameAnimation[] buttons;
    public static int frameMask;
    public static int activeMask;
    public static int lastSlot;
    public static int flagBits;
    public static int groupCount;
    public static int focusIndex;
    public static int[] groupCounters = new int[9];
    public static boolean animating2 = false;
    public static boolean animatingBack = false;
    public static int gapTimer;
    public static int timerLimit;
    public static Cursor[] groupSprites = new Cursor[9];
    public static boolean bannerShown = false;
    public static boolean bannerWide = false;
    public static String bannerTextA;
    public static String bannerTextB;
    /**
     * Two ints per slot; only the first of each pair is read, as the base animation index of that
     * slot's sprite.
     */
    static final int[] groupSlotTable;
    /**
     * Indexed [worldIndex][levelIndex][cursorSlot]; advanceScript walks the innermost array one
     * entry per step.
     */
    static final int[][][] dataTable;
    public static int savedTime;
    /**
     * Screen x,y pairs per cell: cell n is at cellOffsets2[2n], cellOffsets2[2n+1].
     */
    static final int[] cellOffsets2;
    public static boolean gameOver;
    public static int animTarget;
    public static long startTime2;
    private static Graphics savedGraphics;
    static int roundState;
    static int animTick2;
    static int exitCode;

    /**
     * Returns at once after game over. The backdrop is drawn into backBuffer only when flagged,
     * and every frame blits it instead of repainting it.
     */
    private static void renderFrame(Graphics g) {
        if (gameOver) {
            return;
        }
        // Repaints the backdrop off screen, then restores the caller's Graphics so the rest of the
        // frame goes to the screen.
        if ((dirtyFlags & 0x100) != 0 || (dirtyFlags & 0x400) != 0) {
            if (g != bufferGraphics) {
                savedGraphics = g;
                g = bufferGraphics;
            }
            // The clip limits the backdrop to the top 176x135 area even though the black fill
            // covers the whole 176x220 screen.
            g.setClip(0, 0, 176, 135);
            g.setColor(0x000000);
            g.fillRect(0, 0, 176, 220);
            paintBackdrop(g);
            if (g == bufferGraphics) {
                g = savedGraphics;
            }
            dirtyFlags &= ~0x100;
            dirtyFlags &= ~0x400;
        }
        if ((dirtyFlags & 0x2000) != 0 && g != bufferGraphics) {
            savedGraphics = g;
            g = bufferGraphics;
        }
        g.setClip(0, 0, 176, 135);
        g.drawImage(backBuffer, 0, 0, 0);
        // A non-negative delayMs counts down by frameTime and gates the layers below. For example,
        // from 5000 with frameTime 100 the slots appear after 10 frames and the status bar after
        // 20. A negative value shows everything.
        if (delayMs >= 0) {
            delayMs -= frameTime;
        }
        if (animating2) {
            iconSprites[8].drawFrameValue(g, focusIndex + 1, computeSlotValue(), 89, 29, 0);
        } else {
            iconSprites[8].drawFrame(g, 0, 89, 29, 0, 0, 0);
        }
        if (delayMs <= 4000 || animating2) {
            paintSlots(g, false);
        }
        if (delayMs <= 3000) {
            drawStatusBar(g);
        }
        refreshDirty();
        drawEnemies(g);
        drawOverlay(g);
        int pageX = 0;
        // All nine slot cards are drawn each frame, and each is followed by its counter.
        for (int i = 0; i < 9; i++) {
            boolean flash = false;
            // With flags2 bit 0x20 the current group's card blinks on a 600-tick cycle and is lit
            // in the second half: animTick2 450 gives 450 % 600 = 450 > 300, so it flashes.
            if ((flags2 & 0x20) != 0 && i == lastSlot) {
                if (animTick2 % 600 > 300) {
                    flash = true;
                }
            }
            paintSlotCard(g, i, flash);
            paintCounter(g, i);
        }
        drawMessages(g);
        if (highlight) {
            highlight = false;
        }
        if (delayMs <= 4000) {
            paintSlots(g, true);
        }
        resetDirtyLimit();
        // Advances the current screen animation. States that finish set screenState back to 0,
        // which is what lets runSequence and runCommand go on.
        switch (screenState) {
            case 1:
                updateSelection();
                break;
            case 2: {
                // animCounter packs a button index and a phase: 23 means button 2 at phase 3,
                // which shows it closed, and 27 means button 2 at phase 7, which opens it.
                int animVal = animCounter / 10;
                int changeTime = animCounter % 10;
                if (changeTime < 5 && animVal < 3) {
                    if (animVal == 0 && buttons[animVal] == null) {
                        buttons[animVal] = new FrameAnimation((byte) 10, (byte) 3);
                    } else if (animVal == 1 && buttons[animVal] == null) {
                        buttons[animVal] = new FrameAnimation((byte) 8, (byte) 2);
                    } else if (animVal == 2 && buttons[animVal] == null) {
                        buttons[animVal] = new FrameAnimation((byte) 7, (byte) 3);
                    }
                    buttons[animVal].setVisible(true);
                    buttons[animVal].setOpen(false);
                } else if (changeTime >= 5) {
                    if (animVal == 3 && buttons[animVal] == null) {
                        buttons[animVal] = new FrameAnimation((byte) 1, (byte) 2);
                    } else if (animVal == 4 && buttons[animVal] == null) {
                        buttons[animVal] = new FrameAnimation((byte) 8, (byte) 1);
                    }
                    buttons[animVal].setVisible(true);
                    buttons[animVal].setOpen(true);
                    // Ends when the last button of the group count has opened. With groupCount 3
                    // that is animCounter 25, where animVal 2 is at phase 5. The backdrop is then
                    // repainted through bit 0x400 and 0x800 is set.
                    if (animVal + 1 == groupCount) {
                        screenState = 0;
                        dirtyFlags |= 0x400;
                        dirtyFlags |= 0x800;
                    }
                }
                break;
            }
            case 3:
                // Runs for 20 frames (animCounter 0 to 19) and then goes back to idle.
                drawMoving(g, animCounter, 19);
                if (animCounter == 19) {
                    screenState = 0;
                }
                break;
            case 5:
                if (!gameOver) {
                    paintBanner(g);
                }
                if (!bannerShown) {
                    screenState = 0;
                }
                break;
            case 6:
                drawSteps(g, animCounter, 19);
                if (animCounter == 19) {
                    screenState = 0;
                }
                break;
            case 7:
                // fall through
            case 8:
                // Keeps the focused slot's animation closed and visible; index 1 of the pair is
                // used while animating back. These states are not reset here.
                if (focusIndex >= 0) {
                    int idx = animatingBack ? 1 : 0;
                    if (animGrid[focusIndex][idx] == null) {
                        animGrid[focusIndex][idx] = new FrameAnimation((byte) 13, (byte) 4);
                        animGrid[focusIndex][idx].setOpen(false);
                        animGrid[focusIndex][idx].setVisible(true);
                    } else {
                        if (animGrid[focusIndex][idx].isOpen()) {
                            animGrid[focusIndex][idx].setOpen(false);
                        }
                        if (!animGrid[focusIndex][idx].isVisible()) {
                            animGrid[focusIndex][idx].setVisible(true);
                        }
                    }
                }
                break;
            case 9:
                if (!gameOver) {
                    paintBanner(g);
                }
                // The layout from mapSeed, mapVersion and mapCheck is applied only once, when the
                // banner has gone, and on the same frame the state goes back to idle.
                if (!bannerShown) {
                    applyLayout(mapSeed, mapVersion, mapCheck);
                    screenState = 0;
                }
                break;
            case 10:
                // Waits for the first panel animation, then switches to animation 3 + currentSlot
                // and restarts the counter, so animateSlotPanel's move starts from 0.
                if (menuItems[1].isAnimationDone()) {
                    screenState = 11;
                    menuItems[1].setAnimation(3 + currentSlot, 1);
                    animCounter = 0;
                }
                break;
            case 11:
                animateSlotPanel();
                if (menuItems[1].isAnimationDone()) {
                    screenState = 0;
                    // Clears the 0x08 bit that startSlotPick set for the length of the panel move.
                    frameMask &= ~0x08;
                }
                break;
        }
        drawPopup(g);
        // The banner freezes animCounter, so every counter-driven animation pauses while it shows.
        if (!bannerShown) {
            animCounter++;
        }
        g.setClip(0, 0, 176, 220);
    }

    /**
     * Moves the highlight from lastSlot to group: the old slot's sprite goes back to its base
     * animation and the new one gets base + 1. flagBits ends with only the new group's bit set,
     * for example group 4 gives 0x10. A negative group clears it. The value 255 is skipped for
     * sprite updates.
     */
    private static void setGroup(int group) {
        if (lastSlot >= 0 && lastSlot != 255) {
            int idx = groupSlotTable[lastSlot * 2 + 0];
            groupSprites[lastSlot].setAnimation(idx + 0, 2);
        }
        lastSlot = group;
        flagBits = 0;
        if (lastSlot > -1) {
            flagBits |= (1 << lastSlot);
        }
        if (lastSlot >= 0 && lastSlot != 255) {
            int idx = groupSlotTable[lastSlot * 2 + 0];
            groupSprites[lastSlot].setAnimation(idx + 1, 2);
        }
    }

    /**
     * When flags2 bit 0x40 is set, the three buttons are opened at once with a backdrop repaint.
     * Otherwise state 2 runs from animCounter 0 and sets bit 0x800 when it ends.
     */
    private static void initThreeGroups() {
        groupCount = 3;
        if ((flags2 & 0x40) != 0) {
            for (int i = 0; i < groupCount; i++) {
                if (i == 0 && buttons[i] == null) {
                    buttons[i] = new FrameAnimation((byte) 10, (byte) 3);
                } else if (i == 1 && buttons[i] == null) {
                    buttons[i] = new FrameAnimation((byte) 8, (byte) 2);
                } else if (i == 2 && buttons[i] == null) {
                    buttons[i] = new FrameAnimation((byte) 7, (byte) 3);
                }
                buttons[i].setVisible(true);
                buttons[i].setOpen(true);
            }
            dirtyFlags |= 0x100;
            dirtyFlags |= 0x800;
        } else {
            screenState = 2;
            animCounter = 0;
            dirtyFlags &= ~0x800;
        }
    }

    private static void initFourGroups() {
        groupCount = 4;
        if ((flags2 & 0x40) != 0) {
            if (buttons[groupCount - 1] == null) {
                buttons[groupCount - 1] = new FrameAnimation((byte) 1, (byte) 2);
            }
            buttons[groupCount - 1].setVisible(true);
            buttons[groupCount - 1].setOpen(true);
            dirtyFlags |= 0x100;
        } else {
            screenState = 2;
            // Starting at 30 makes state 2 skip buttons 0-2. Frames 30-34 do nothing, and at 35
            // button 3 opens and, since 3 + 1 == 4, the animation ends.
            animCounter = 30;
        }
    }

    private static void initFiveGroups() {
        groupCount = 5;
        if ((flags2 & 0x40) != 0) {
            if (buttons[groupCount - 1] == null) {
                buttons[groupCount - 1] = new FrameAnimation((byte) 1, (byte) 2);
            }
            buttons[groupCount - 1].setVisible(true);
            buttons[groupCount - 1].setOpen(true);
            dirtyFlags |= 0x100;
        } else {
            screenState = 2;
            // Same scheme as four groups: at 45 button 4 opens and the animation ends.
            animCounter = 40;
        }
    }

    /**
     * Starts a run of count panel moves; confirm picks animation 1 or 2 for the first panel.
     */
    private static void startSelection(boolean confirm, int count) {
        confirmMode = confirm;
        itemTotal = count;
        if (confirmMode) {
            menuItems[0].setAnimation(1, 1);
        } else {
            menuItems[0].setAnimation(2, 1);
        }
        screenState = 1;
        animCounter = 0;
    }

    /**
     * Called each frame in state 1. When the panel animation ends it picks a slot (itemUsed if
     * more than two are active, otherwise itemBuy) and starts again until itemTotal reaches 0.
     * startSelection(true, 3) therefore runs three moves.
     */
    private static void updateSelection() {
        int targetSlot = countActive() > 2 ? itemUsed : itemBuy;
        animatePanel(0, activeSlot, targetSlot);
        if (menuItems[0].isAnimationDone()) {
            menuItems[0].setAnimation(0, -1);
            screenState = 0;
            selectIndex(targetSlot);
            itemTotal--;
            if (itemTotal > 0) {
                startSelection(confirmMode, itemTotal);
            }
        }
    }

    /**
     * Moves the panel linearly from cell start to cell end over 11 steps after 3 idle frames. With
     * sx 10, ex 54 and animCounter 8, r is 5 and x = 10 + 44 * 5 / 11 = 30. When animCounter is
     * 14, r is 11 and the panel lands exactly on end. After that r is forced to 0 and the panel is
     * left where it is.
     */
    private static void animatePanel(int id, int start, int end) {
        int sx = cellOffsets2[start * 2 + 0];
        int sy = cellOffsets2[start * 2 + 1];
        int ex = cellOffsets2[end * 2 + 0];
        int ey = cellOffsets2[end * 2 + 1];
        int r = animCounter;
        r -= 3;
        r = r > 11 ? 0 : r;
        if (r > 0) {
            menuItems[id].setPosition(sx + (ex - sx) * r / 11, sy + (ey - sy) * r / 11);
        }
    }

    /**
     * Only runs when flags2 bit 0x40 is clear. The panel starts at (88, 100) with animation
     * currentSlot, and state 10 waits for that animation to finish.
     */
    private static void startSlotPick(int slot) {
        if ((flags2 & 0x40) == 0) {
            frameMask |= 0x08;
            currentSlot = slot;
            menuItems[1].setAnimation(0 + currentSlot, 1);
            menuItems[1].setPosition(88, 100);
            screenState = 10;
            animCounter = 0;
        }
    }

    /**
     * The target cell depends on currentSlot: 0 uses activeSlot, 1 uses itemUsed, and anything
     * else uses itemBuy.
     */
    private static void animateSlotPanel() {
        int index = 0;
        if (currentSlot == 0) {
            index = activeSlot;
        } else if (currentSlot == 1) {
            index = itemUsed;
        } else {
            index = itemBuy;
        }
        int tx = cellOffsets2[index * 2 + 0];
        int ty = cellOffsets2[index * 2 + 1];
        int a = animCounter;
        // The move takes three frames per animation frame. With 4 frames maxA is 12, and at a = 6
        // toward tx 40 the x is 88 - 48 * 6 / 12 = 64. The last update is made at a = maxA - 1.
        int maxA = menuItems[1].getFrameCount() * 3;
        if (a < maxA) {
            menuItems[1].setPosition(88 + (tx - 88) * a / maxA, 100 + (ty - 100) * a / maxA);
        }
    }

    private static String getStageName() {
        GameCanvas.getString(489);
        if (worldIndex == 3 || levelIndex == 2) {
            return GameCanvas.getString(489);
        } else {
            return GameCanvas.getString(490 + (worldIndex * 3 + levelIndex + 1));
        }
    }

    /**
     * Steps cursorSlot to the next entry of the current level's data and loads it. cursorSlot must
     * be -1 before the first call so that no previous value is read. After the last entry the game
     * goes to state 38.
     */
    private void advanceScript() {
        int old = -1;
        if (cursorSlot != -1) {
            old = dataTable[worldIndex][levelIndex][cursorSlot];
        }
        cursorSlot++;
        if (cursorSlot >= dataTable[worldIndex][levelIndex].length) {
            setState(38);
            return;
        }
        int cur = dataTable[worldIndex][levelIndex][cursorSlot];
        // A change of entry value starts a new group: both masks are cleared and releaseMask is
        // recomputed from the new entry.
        if (cur != old || cursorSlot == -1) {
            pressLatch = 0;
            releaseMask = 0;
        }
        if (releaseMask == 0) {
            releaseMask = countRecords(cur);
        }
        int bit = pickFreeIndex();
        // The chosen index is recorded as a bit in pressLatch before the level for that index is
        // loaded.
        pressLatch |= (1 << bit);
        animPhase = 0;
        loadLevel(bit);
    }

    /**
     * Round logic, called with the key code k. Keys 5 and 11 confirm, 19 is the back or submit
     * key, 14/10/2 move forward and 1/8/12 move back.
     */
    private void updateState(int k) {
        switch (roundState) {
            case 0: {
                roundState = 4;
                break;
            }
            case 1: {
                // The banner text is set up once (bannerWide is the guard) and its remaining time
                // is doubled. It ends either on a key or when startTime2 runs out, and both ways
                // lead into state 2.
                if (!bannerWide) {
                    bannerWide = true;
                    bannerTextA = lookupString(516 + worldIndex);
                    bannerTextB = lookupString(530 + stageTextIndex(worldIndex, levelIndex));
                    startTime2 <<= 1;
                    showMessageAt(bannerTextA, 0, 13, fonts[3]);
                }
                if (k == 5 || k == 11 || k == 19) {
                    bannerWide = false;
                    bannerShown = false;
                    setSelection(4, -1);
                    setState3(2);
                    return;
                }
                startTime2 -= frameTime;
                if (startTime2 <= 0L) {
                    bannerWide = false;
                    bannerShown = false;
                    setSelection(4, -1);
                    setState3(2);
                }
                break;
            }
            case 2: {
                // Issues the opening sequence first. runSequence returns true only after every
                // command has run and the screen is idle.
                if (preSeq != null) {
                    if (!runSequence(preSeq, preArgs)) {
                        break;
                    }
                    preSeq = null;
                }
                if (scriptBytes != null) {
                    // A scriptPos other than -1 means a step has just run. Its follow-up sequence,
                    // chosen by the last op, runs only once the screen is idle.
                    if (scriptPos != -1) {
                        if (screenState != 0) {
                            break;
                        }
                        if (gridTileA[scriptOps[scriptLength - 1]] != null) {
                            if (!runSequence(gridTileA[scriptOps[scriptLength - 1]], gridOffsetA[scriptOps[scriptLength - 1]])) {
                                break;
                            }
                            scriptPos = -1;
                        } else {
                            scriptPos = -1;
                        }
                        break;
                    }
                    if (scriptLength < scriptOps.length) {
                        updateSequence();
                        break;
                    }
                }
                // Input starts only after the delayMs countdown that renderFrame drives has gone
                // negative.
                if (delayMs >= 0) {
                    break;
                }
                setState3(3);
                idleTicks = 0;
                animPhase2 = 0;
                break;
            }
            case 3: {
                if (delayMs > 0) {
                    break;
                }
                // Until the round is finished keys are handled; after it the finishRound timer
                // runs.
                if (!finished) {
                    if (k == 5 || k == 11) {
                        if (delayMs > 0) {
                            delayMs = -1;
                            break;
                        }
                        // Ordered multi-pick: each confirm appends to pickedSlots. The round is
                        // scored once the number of picks equals the number of answerSlots entries
                        // that are not -1. For example answerSlots {2,0,-1,-1,-1} needs two picks,
                        // and 2 then 0 scores as correct.
                        if (modeFlagA) {
                            pickedSlots[pickedCount++] = cursorIndex2;
                            enabledFlags[cursorIndex2] = true;
                            int cntNot = 0;
                            for (int i = 0; i < answerSlots.length; i++) {
                                if (answerSlots[i] != -1) {
                                    ++cntNot;
                                }
                            }
                            if (pickedCount == cntNot) {
                                isLocked = true;
                                for (int i = 0; i < answerSlots.length; i++) {
                                    if (answerSlots[i] != -1 && answerSlots[i] != pickedSlots[i]) {
                                        isLocked = false;
                                        break;
                                    }
                                }
                                setSelection(4, -1);
                                finished = true;
                                dirtyFlags |= 0x4000;
                            } else {
                                setSelection(4, 10);
                                cursorIndex2 = 0;
                                // The cursor jumps to the first entry not yet picked. This needs
                                // at least one entry still free.
                                while (enabledFlags[cursorIndex2]) {
                                    cursorIndex2 = (cursorIndex2 + 1) % leftLabels.length;
                                }
                                dirtyFlags |= 0x4000;
                            }
                        } else if (modeFlagB) {
                            // Toggle mode: confirm turns the entry on or off, and the set is
                            // submitted with key 19.
                            enabledFlags[cursorIndex2] = !enabledFlags[cursorIndex2];
                            dirtyFlags |= 0x4000;
                        } else if (chainMode) {
                            // Pairing mode takes two confirms: the first fixes the column, the
                            // second assigns the current entry to it. The round is scored when the
                            // number of filled columns equals leftLabels.length, by comparing all
                            // five answerSlots with pickedSlots.
                            if (cursorCol == -1) {
                                cursorCol = cursorIndex2;
                                cursorIndex2 = 0;
                            } else {
                                pickedSlots[cursorCol] = cursorIndex2;
                                enabledFlags[cursorIndex2] = true;
                                int cntPick = 0;
                                for (int j = 0; j < pickedSlots.length; j++) {
                                    if (pickedSlots[j] != -1) {
                                        ++cntPick;
                                    }
                                }
                                if (cntPick == leftLabels.length) {
                                    isLocked = true;
                                    for (int i = 0; i < answerSlots.length; i++) {
                                        if (answerSlots[i] != pickedSlots[i]) {
                                            isLocked = false;
                                        }
                                    }
                                    setSelection(4, -1);
                                    finished = true;
                                    dirtyFlags |= 0x4000;
                                } else {
                                    setSelection(4, 10);
                                    // The cursor goes back to the column just filled, and
                                    // cursorCol moves to the first column still -1, if there is
                                    // one.
                                    cursorIndex2 = cursorCol;
                                    int l = 0;
                                    while (l < pickedSlots.length) {
                                        if (pickedSlots[l] == -1) {
                                            break;
                                        }
                                        ++l;
                                    }
                                    if (l < pickedSlots.length) {
                                        cursorCol = l;
                                    }
                                }
                            }
                            dirtyFlags |= 0x4000;
                        } else {
                            // Single choice: one confirm ends the round, and it is correct only if
                            // the pick matches answerSlots[0].
                            pickedSlots[0] = cursorIndex2;
                            finished = true;
                            isLocked = false;
                            if (pickedSlots[0] == answerSlots[0]) {
                                isLocked = true;
                            }
                        }
                        if (finished) {
                            finishRound();
                        }
                    }
                    if (k == 14 || k == 10 || k == 2) {
                        // While a pairing column is open the cursor cycles altNameTable; otherwise
                        // it cycles leftLabels. Both wrap at the ends.
                        if (chainMode && cursorCol != -1) {
                            cursorIndex2 = (cursorIndex2 + 1) % altNameTable.length;
                        } else {
                            cursorIndex2 = (cursorIndex2 + 1) % leftLabels.length;
                        }
                        if (modeFlagA) {
                            while (enabledFlags[cursorIndex2]) {
                                cursorIndex2 = (cursorIndex2 + 1) % leftLabels.length;
                            }
                        }
                        dirtyFlags |= 0x4000;
                        applyEffect();
                    }
                    if (k == 1 || k == 8 || k == 12) {
                        if (chainMode && cursorCol != -1) {
                            cursorIndex2 = cursorIndex2 == 0 ? altNameTable.length - 1 : cursorIndex2 - 1;
                        } else {
                            cursorIndex2 = cursorIndex2 == 0 ? leftLabels.length - 1 : cursorIndex2 - 1;
                        }
                        if (modeFlagA) {
                            while (enabledFlags[cursorIndex2]) {
                                cursorIndex2 = cursorIndex2 == 0 ? leftLabels.length - 1 : cursorIndex2 - 1;
                            }
                        }
                        dirtyFlags |= 0x4000;
                        applyEffect();
                    }
                    // Key 19 clears all picks in ordered and pairing modes. In toggle mode it
                    // submits: the round is correct only if the enabled entries are exactly the
                    // answer set, so answerSlots {1,3,-1,-1,-1} needs enabled {F,T,F,T}.
                    if (k == 19) {
                        if (modeFlagA || chainMode) {
                            setSelection(4, -1);
                            pickedCount = 0;
                            cursorIndex2 = 0;
                            cursorCol = 0;
                            for (int i = 0; i < pickedSlots.length; i++) {
                                pickedSlots[i] = -1;
                            }
                            for (int i = 0; i < enabledFlags.length; i++) {
                                enabledFlags[i] = false;
                            }
                            dirtyFlags |= 0x4000;
                        } else if (modeFlagB) {
                            setSelection(4, -1);
                            finished = true;
                            isLocked = true;
                            for (int i = 0; i < enabledFlags.length; i++) {
                                boolean b = false;
                                for (int l = 0; l < answerSlots.length; l++) {
                                    if (i == answerSlots[l]) {
                                        b = true;
                                    }
                                }
                                if (b != enabledFlags[i]) {
                                    isLocked = false;
                                    break;
                                }
                            }
                            finishRound();
                            dirtyFlags |= 0x4000;
                        }
                    }
                    animPhase += frameTime;
                    break;
                }
                // After scoring, the finishRound timer runs down and then the round moves to state
                // 4.
                startTime2 -= frameTime;
                dirtyFlags |= 0x4000;
                if (startTime2 <= 0L) {
                    setState3(4);
                }
                // Fires on the single frame startTime2 drops below 2000. From 4000 with frameTime
                // 100 that is the step from 2000 to 1900: a correct pairing ends early, and a
                // wrong one starts gapTimer.
                if (chainMode && startTime2 < 2000L) {
                    if (startTime2 + frameTime >= 2000L) {
                        if (isLocked) {
                            setState3(4);
                        } else {
                            gapTimer = timerLimit;
                        }
                    }
                }
                break;
            }
            case 4: {
                if (effectKinds != null) {
                    if (!runSequence(effectKinds, effectOffsets)) {
                        break;
                    }
                    effectKinds = null;
                }
                // Same handshake as the opening script, but over the post-round arrays;
                // runPostSteps issues each step.
                if (scriptBytesB != null) {
                    if (scriptPos != -1) {
                        if (screenState != 0) {
                            break;
                        }
                        if (gridTileB[scriptOpsB[scriptLength - 1]] != null) {
                            if (!runSequence(gridTileB[scriptOpsB[scriptLength - 1]], gridOffsetB[scriptOpsB[scriptLength - 1]])) {
                                break;
                            }
                            scriptPos = -1;
                        } else {
                            scriptPos = -1;
                        }
                        break;
                    }
                    if (scriptLength < scriptOpsB.length) {
                        runPostSteps();
                        break;
                    }
                    // A post script whose first byte is 6 updates the owned item's slots, or, with
                    // no owned item, clears all slots and applies pending inputs.
                    if (scriptBytesB[0] == 6) {
                        if (itemOwned != -1) {
                            updateSlots(itemOwned);
                        } else {
                            setAllSlots(false);
                            applyPendingInputs();
                        }
                    }
                }
                // A correct round goes to state 7 with bit 0x200 set; any other round goes to
                // state 5.
                if (isLocked) {
                    dirtyFlags |= 0x200;
                    setState3(7);
                    resetTimer();
                    break;
                }
                setState3(5);
                break;
            }
            case 5: {
                startTime2 -= frameTime;
                // Every 300 ms the blink flag toggles while exit or retry is allowed, for at most
                // 7 toggles counted in fadeTimer.
                if (startTime2 <= 0L) {
                    startTime2 = 300L;
                    if (canExit || canRetry) {
                        if (fadeTimer != 7) {
                            blink = !blink;
                            ++fadeTimer;
                        }
                    }
                }
                if (k == 18 || k == 5 || k == 11) {
                    // At the level's last entry the layout is reset and the end state 6 follows;
                    // otherwise the next round starts in state 2.
                    if (cursorSlot == dataTable[worldIndex][levelIndex].length - 1) {
                        resetLayout();
                        activeMask = 0;
                        setState3(6);
                        animFrameA = 0;
                        animFrameB = 0;
                    } else {
                        setState3(2);
                    }
                    closePopup();
                    break;
                }
                if (k != 19) {
                    break;
                }
                // Key 19 leaves the round with exit code 36, keeps animTarget in savedTime and
                // asks for a redraw.
                exitCode = 36;
                savedTime = animTarget;
                setState(49);
                needsRedraw = true;
                break;
            }
            case 6: {
                if (k == 19 || k == 5 || k == 11) {
                    setSelection(4, -1);
                    setState3(2);
                    break;
                }
                break;
            }
            case 7: {
                // idleTicks counts frames. A confirm key, or more than 130 ticks, advances the
                // same way as state 5. Before that, key 17 or an owned item goes to state 5 and
                // key 19 exits.
                ++idleTicks;
                if (k != 5 && k != 11 && idleTicks <= 130) {
                    if (k == 17 || itemOwned != -1) {
                        setState3(5);
                        break;
                    }
                    if (k == 19) {
                        exitCode = 36;
                        savedTime = animTarget;
                        setState(49);
                    }
                    break;
                }
                if (cursorSlot == dataTable[worldIndex][levelIndex].length - 1) {
                    resetLayout();
                    activeMask = 0;
                    setState3(6);
                    animFrameA = 0;
                    animFrameB = 0;
                } else {
                    setState3(2);
                }
                closePopup();
                break;
            }
        }
    }

    /**
     * Scores the round. correctCount goes up every time and enemiesLeft only when correct. With
     * extraLayout the counts are weighted by the layout values of the answer and of the pick.
     * Without it they go up by one, and MessageBox shows 20 or 21 with 100 or 0 from soundOn. The
     * result timer is 4000 ms for pairing rounds and 2000 ms otherwise.
     */
    private static void finishRound() {
        ++correctCount;
        if (isLocked) {
            ++enemiesLeft;
        }
        if (hasExtraLayout) {
            killCount += extraLayout[answerSlots[0]];
            if (isLocked) {
                livesLeft += extraLayout[pickedSlots[0]];
            }
        } else {
            ++killCount;
            if (isLocked) {
                ++livesLeft;
                MessageBox.show(0, 20, 1, soundOn ? 100 : 0, 0);
                highlight = true;
            } else {
                MessageBox.show(0, 21, 1, soundOn ? 100 : 0, 0);
            }
        }
        if (chainMode) {
            startTime2 = 4000L;
        } else {
            startTime2 = 2000L;
        }
        gapTimer = 0;
        // Pending inputs are applied here only when there is no post script, since state 4 applies
        // them after a post script whose first byte is 6.
        if (scriptBytesB == null) {
            applyPendingInputs();
        }
    }

    /**
     * Updates the highlight bits as the cursor moves. altIndex -1 does nothing, and 0 lights the
     * single slot that altLayout gives for the cursor.
     */
    private static void applyEffect() {
        if (altIndex != -1) {
            switch (altIndex) {
                case 0: {
                    flagBits = 1 << altLayout[cursorIndex2];
                    break;
                }
                case 1: {
                    // Skip two extra slots when no button is open yet
                    int all = 1;
                    for (int i = 0; i < buttons.length; i++) {
                        if (buttons[i] != null && buttons[i].isOpen()) {
                            all = 0;
                            break;
                        }
                    }
                    int start = nextActiveSlot(activeSlot);
                    if (all != 0) {
                        start = nextActiveSlot(start);
                        start = nextActiveSlot(start);
                    }
                    // Each layout unit steps three active slots, so a value of 1 passes three
                    // extra slots before the three lit ones. The three lit slots are consecutive
                    // active slots.
                    int step = altLayout[cursorIndex2] * 3;
                    for (int i = 0; i < step; i++) {
                        start = nextActiveSlot(start);
                    }
                    flagBits = 0;
                    flagBits += 1 << start;
                    start = nextActiveSlot(start);
                    flagBits += 1 << start;
                    start = nextActiveSlot(start);
                    flagBits += 1 << start;
                    break;
                }
            }
        }
    }

    /**
     * Issues one command per call while commands remain. After the last one it waits for
     * screenState 0, then sets scriptPos to -1 and returns true. args must be at least as long as
     * idx.
     */
    private static boolean runSequence(byte[] idx, int[] args) {
        if (scriptPos < idx.length) {
            runCommand(idx[scriptPos], args[scriptPos]);
            return false;
        }
        if (screenState != 0) {
            return false;
        }
        scriptPos = -1;
        return true;
    }

    private static void runCommand(byte idx, int arg) {
        // Commands are issued only while the screen is idle. scriptPos advances only then, so a
        // busy frame retries the same command. Unknown command bytes are passed over.
        if (screenState == 0) {
            switch (idx) {
                case 0: {
                    startSelect();
                    animating2 = true;
                    animatingBack = false;
                    for (int i = 0; i < 9; i++) {
                        groupCounters[i] = 0;
                    }
                    break;
                }
                case 2: {
                    // arg is the number of panel moves for startSelection.
                    startSelection(true, arg);
                    break;
                }
                case 3: {
                    prepareText(2, arg, false);
                    break;
                }
                case 1: {
                    startReveal();
                    break;
                }
            }
            ++scriptPos;
        }
    }

    /**
     * Shows the next post-round message and sets scriptPos to 0, which makes state 4 wait for idle
     * and run that step's follow-up sequence. scriptLength is the cursor for both the opening and
     * the post-round scripts.
     */
    private static void runPostSteps() {
        if (scriptBytesB != null && scriptLength < scriptOpsB.length) {
            if (screenState == 0) {
                showMessage(scriptOpsB[scriptLength], scriptBytesB[scriptLength], scriptArgs[scriptLength]);
                ++scriptLength;
                scriptPos = 0;
            }
        }
    }
}
