/*
 * Draws the board, slots, banner, panel and matching table for a card-style game screen, and runs
 * a small phase machine that decides when a queued action has finished. setPhase starts a phase,
 * updatePhase polls it each frame, and finishPhase returns to the idle phase 8 and releases the
 * pause taken by setPhase. Drawing goes through shared static state: cellTable holds the tiles,
 * the mask ints pick slot palettes and label colors, and delayTicks, animating3 and altMode link
 * the slot-flip animation in drawSlot to phases 2 and 7. initSlots2 must run before drawSlotLabel,
 * because it fills itemPool, slotFrames and slotCounts.
 */
import javax.microedition.lcdui.Graphics;

public final class Engine extends Rng {
    static int frameCounter2;
    public static final int[][] valueTable;
    public static boolean musicEnabled;
    static GloftMHM2 midlet;
    static Bitmap[] menuSprites;
    static Bitmap[] hudSprites;
    static Bitmap[] hudSprites2;
    static Bitmap[] frameSprites;
    static Bitmap[] fonts;
    public String[] labels3;
    public int bonus;
    static int cardWidth;
    static int creditsDisplay;
    public boolean bossDefeated;
    public byte cursorX = (byte) 0;
    public int animFrame3;
    public int minTier;
    int currentSeat;
    static boolean needsRedraw2;
    static int menuCodeB;
    static int cursorX2;
    static int cursorY3;
    static int maxLimit;
    static int scrollY;
    static int animTick;
    int lastY;
    int columnCount4;
    boolean hudVisible = false;
    public static int flags2;
    public static int delayTicks;
    public static boolean inputLocked2;
    private static int worldIndex;
    private static int levelIndex;
    private static int cursorLast;
    private static int choiceIndex;
    private static int anchorIndex2;
    private static int[] chosenSequence;
    private static boolean cleared;
    private static boolean isFinalRound;
    private static int[] chosenItems;
    private static String[] itemNames;
    private static String[] altSymbolNames;
    public static int elapsedTicks2;
    private static int dirtyMask;
    protected static Graphics backGraphics3;
    /**
     * Current phase number; 8 means idle, as set by finishPhase and tested by isNotIdle.
     */
    private static int animStep;
    /**
     * Per-phase counter: a tick countdown in phase 1, and a flag that must reach zero in phases 4
     * and 5.
     */
    private static int actionState;
    /**
     * Outstanding marks counted up by phase 3; updatePhase ends phase 3 once this drops to zero or
     * below.
     */
    private static int markCount;
    public static Sprite[] animations;
    public static int currentBoard;
    public static int activeSlot2;
    public static int nextSlot;
    public static int cursorTile;
    public static boolean dirty2;
    public static boolean blinkOn;
    public static int centerIcon;
    public static int extraA;
    public static int extraB;
    public static Tile[][] cellTable;
    public static Tile[] menuItems;
    public static int activeMask;
    public static int[] cellStates;
    public static int[] counterTable;
    public static int[] cellCounts2;
    public static int filledMask;
    public static int doneMask;
    public static int dirtyBits;
    public static int cursorSlot;
    /**
     * One animation frame index per board cell, advanced by drawSlot while animating3 is set.
     */
    public static int[] buttonStates2;
    public static boolean animating3;
    public static boolean altMode;
    public static int blinkTick2;
    public static int blinkOn2;
    public static int blinkPeriod;
    private static int rowHeight;
    public static Sprite[] itemPool;
    public static int[] slotFrames;
    public static int[] slotCounts;
    public static Bitmap currentActor;
    public static boolean gameOver3;
    public static boolean bannerFading;
    public static boolean actorMoving;
    public static int bannerTick;
    public static String bannerText;
    public static String bannerSub;
    public static String bannerSubAlt;
    public static int bannerY;
    public static int bannerHeight;
    static final int[] dirDx;
    static final int[] dirDy;
    static final int[] dirTurn;
    public static boolean busy2;
    static final int[] offsetX;
    static final int[] offsetY;
    static final int[] offsetLinks;
    static final int[] colorB;
    static final int[] colorA;
    static final int[] colorLight;
    static final int[] colorDark;
    static int hintCount;
    static int missCount;
    static int hitCount;
    public static Bitmap[] extraSprites;
    public static long timerMs;
    private static Graphics savedGraphics;
    static int lastStateFlag;

    private void setPhase(int phase, int duration) {
        // Scripts are paused for the whole phase; finishPhase is the only place shown that calls
        // clearPause.
        pauseScripts();
        animStep = phase;
        if (phase == 1) {
            // milliseconds to 40 ms ticks, rounded
            actionState = ((duration * 25) + 500) / 1000;
        } else if (phase == 3 && (flags2 & 8) == 0) {
            // When bit 8 of flags2 is set, phase 3 does not add a mark, so it can finish on the
            // next poll if no marks remain.
            markCount++;
        } else if (phase == 4 || phase == 5) {
            // Phases 4 and 5 wait for this to become zero; updatePhase never lowers it in these
            // phases.
            actionState = 1;
        } else if (phase == 7) {
            // Phase 7 starts the slot-flip animation from frame 0 in every cell, in the first
            // (non-alt) pass.
            animating3 = true;
            altMode = false;
            for (int i = 0; i < 9; i++) {
                buttonStates2[i] = 0;
            }
        }
    }

    private void finishPhase() {
        // Order matters: the phase is set to idle before the pause is released, so isNotIdle
        // already reports false when scripts resume.
        animStep = 8;
        actionState = 0;
        clearPause();
    }

    private static boolean isNotIdle() {
        // True while any phase other than 8 is in progress, including phases that finish on their
        // next poll.
        if (animStep != 8) {
            return true;
        }
        return false;
    }

    private void updatePhase() {
        // Polled once per frame. For example, phase 1 set with 1000 ms gives actionState (25000 +
        // 500) / 1000 = 25, so it ends on the 25th poll.
        if (animStep == 1) {
            actionState--;
            if (actionState <= 0) {
                finishPhase();
            }
        } else if (animStep == 0) {
            // Phase 0 only pauses scripts for one poll.
            finishPhase();
        } else if (animStep == 2) {
            if (delayTicks == 0) {
                finishPhase();
            }
        } else if (animStep == 3) {
            if (markCount <= 0) {
                // Stops the board animation flag that phase 3 may have left on before going idle.
                animating3 = false;
                finishPhase();
            }
        } else if (animStep == 4) {
            if (actionState == 0) {
                finishPhase();
            }
        } else if (animStep == 5) {
            if (actionState == 0) {
                finishPhase();
            }
        } else if (animStep == 6) {
            if (!isDialogActive()) {
                finishPhase();
            }
        } else if (animStep == 7 && !animating3 && delayTicks == 0) {
            finishPhase();
        }
    }

    private static void initSlots2() {
        // Builds one Sprite per board slot, then makes sure each slot's bitmap has the animation
        // entries that drawSlotLabel later plays.
        int i;
        for (i = 0; i < 9; i++) {
            // Also fills slotFrames[i] and slotCounts[i]; the return value selects the bitmap from
            // extraSprites 37 onward.
            int offsetIdx = slotFrameIndex(i);
            int lefIx = i * 2;
            itemPool[i] = new Sprite();
            itemPool[i].setBitmap(extraSprites[37 + offsetIdx]);
            // offsetLinks holds pairs per slot: the base animation and the sprite flags. -1 is the
            // value drawSlotLabel uses to loop the base animation again.
            itemPool[i].setAnim(offsetLinks[0 + lefIx], -1);
            itemPool[i].setFlags(0 | offsetLinks[1 + lefIx]);
            itemPool[i].setPosition(colorB[0 + lefIx] + 0 + 0, colorB[1 + lefIx] + 0);
        }
        for (i = 0; i < 9; i++) {
            int lefIx = i * 2;
            int frame = slotFrames[i];
            int freq = slotCounts[i];
            int offset = offsetLinks[lefIx];
            if (i == 0) {
                // Slot 0 takes its variant and entry count from the instance defaults, and its
                // animations start at 0 instead of its offsetLinks entry.
                frame = getInstance().defaultSlot;
                freq = getInstance().cursorC;
                offset = 0;
            }
            int j;
            itemPool[i].getBitmap().setVariant(frame);
            // Nine consecutive animation indices from offset onward get freq entries;
            // drawSlotLabel uses base+0 and base+6.
            for (j = 0; j < 9; j++) {
                ensureEntries(itemPool[i].getBitmap(), offset + j, freq);
            }
            if (itemPool[i].getBitmap().paletteCount > 1) {
                // Bitmaps with more than one palette also get entries for their last palette,
                // which drawSlotLabel selects for slots in doneMask.
                ensureEntries(itemPool[i].getBitmap(), offset, itemPool[i].getBitmap().paletteCount - 1);
            }
        }
    }

    private static int slotFrameIndex(int i) {
        int result;
        // Slots 1 to 8 read their bitmap index, variant and count from the dirDx, dirTurn and
        // dirDy tables.
        if (i != 0) {
            result = dirDx[i];
            slotFrames[i] = (byte) dirTurn[i];
            slotCounts[i] = (byte) dirDy[i];
        } else {
            result = 0;
            slotFrames[i] = (byte) dirTurn[i];
            slotCounts[i] = (byte) dirDy[i];
            // For slot 0 the table values are replaced: the index is defaultLane - 5, and variant
            // and count come from the instance defaults.
            result = getInstance().defaultLane - 5;
            slotFrames[i] = getInstance().defaultSlot;
            slotCounts[i] = getInstance().cursorC;
        }
        return result;
    }

    private static void showBanner(String text, Bitmap font) {
        // Full banner with base offset 0 and height 13. With actorMoving clear, the hold limit is
        // then 13 + 6 = 19 ticks.
        showBannerAt(text, 0, 13, font);
    }

    private static void showBannerAt(String text, int baseY, int height, Bitmap font) {
        currentActor = font;
        // gameOver3 is the "banner showing" flag that drawBanner checks and clears when the
        // fade-out reaches tick 0.
        gameOver3 = true;
        bannerFading = false;
        bannerTick = 0;
        bannerText = text;
        bannerY = baseY;
        // The text is measured once when the banner is set.
        currentActor.measureString(bannerText);
        bannerHeight = height;
    }

    private static void drawBanner(Graphics graphics) {
        // One call per frame: bannerTick counts up to a hold limit, then back down to 0, when the
        // banner turns off.
        Bitmap spr = extraSprites[18];
        if (gameOver3) {
            int mw;
            int i;
            if (bannerFading) {
                bannerTick--;
                if (bannerTick < 0) {
                    bannerTick = 0;
                    gameOver3 = false;
                }
            } else {
                bannerTick++;
                // Hold limit = bannerHeight + 6, doubled when actorMoving; for example height 13
                // gives 19, or 38 when moving.
                int endDelay = (bannerHeight + 3) + 3;
                if (actorMoving) {
                    endDelay <<= 1;
                }
                if (bannerTick > endDelay) {
                    bannerTick = endDelay;
                    bannerFading = true;
                }
            }
            // Vertical center of the banner band; bannerY shifts it from the base of 200.
            int by = (200 + bannerY) + 0;
            if (bannerTick < 3) {
                // the two halves slide in from the sides
                mw = (bannerTick * 240) / 3;
                // The palette of the end pieces, and the band color below, depend on the game
                // state: 34, the group 37/43/44, or anything else.
                if (Rng.gameState == 34) {
                    spr.setPalette(3);
                } else if (Rng.gameState == 37 || Rng.gameState == 44 || Rng.gameState == 43) {
                    spr.setPalette(0);
                } else {
                    spr.setPalette(1);
                }
                i = Rng.screenWidth() >> 1;
                spr.paintFrame(graphics, 6, mw - i, ((by - 1) + 191) + 0, 1);
                spr.paintFrame(graphics, 7, (Rng.screenWidth() + i) - mw, ((by + 1) + 115) + 0, 1);
            } else {
                int mh;
                int ch;
                // From tick 3 the band opens: mh grows by 80 per tick from 0, and the half-height
                // ch is capped at 20 (40 when actorMoving).
                mh = ((bannerTick - 3) * 240) / 3;
                if (mh > 20) {
                    ch = 20;
                } else {
                    ch = mh;
                }
                if (actorMoving) {
                    ch <<= 1;
                }
                if (Rng.gameState == 34) {
                    graphics.setColor(14172296);
                } else if (Rng.gameState == 37 || Rng.gameState == 44 || Rng.gameState == 43) {
                    graphics.setColor(2712737);
                } else {
                    graphics.setColor(12296);
                }
                // Band of height 2*ch centered on by, across the full 480-pixel width.
                graphics.fillRect(0, by - ch, 480, ch << 1);
                if (Rng.gameState == 34) {
                    spr.setPalette(3);
                } else if (Rng.gameState == 37 || Rng.gameState == 44 || Rng.gameState == 43) {
                    spr.setPalette(0);
                } else {
                    spr.setPalette(1);
                }
                // The end pieces now sit at screen center and move apart with the band edges.
                spr.paintFrame(graphics, 6, (Rng.screenWidth() >> 1) + 0, (((by - ch) + 191) + 0) + 0, 1);
                spr.paintFrame(graphics, 7, (Rng.screenWidth() >> 1) + 0, (((by + ch) + 115) + 0) + 0, 1);
            }
            // Text appears only after tick 6, once the band is open.
            if (bannerTick > 6) {
                if (actorMoving) {
                    if (Rng.gameState == 34) {
                        currentActor.setPalette(6);
                    } else {
                        currentActor.setPalette(3);
                    }
                    // While rising, the sub line waits until tick 22; during the fade it shows at
                    // every tick above 6.
                    if ((!bannerFading && bannerTick > 22) || bannerFading) {
                        // When bannerSubAlt is the single-space literal, the sub line is centered
                        // at by + 5. Otherwise it is raised by 11 to make room for the alt line
                        // below.
                        if (bannerSubAlt == " ") {
                            currentActor.drawString(graphics, bannerSub, 240, by + 5, 3);
                        } else {
                            currentActor.drawString(graphics, bannerSub, 240, ((by - 5) - 6) + 0, 3);
                        }
                    }
                    // The alt line shows only while fading with the tick below 35, so on a long
                    // hold it appears only once the count has dropped under 35.
                    if (bannerFading && bannerTick < 35 && bannerSubAlt != " ") {
                        currentActor.drawString(graphics, bannerSubAlt, 240, ((by + 28) - 7) + 0, 3);
                        return;
                    }
                    return;
                }
                // Without actorMoving, only the main text is drawn, 2 pixels above center.
                currentActor.setPalette(0);
                currentActor.drawString(graphics, bannerText, 240, (by - 2) + 0, 3);
            }
        }
    }

    private static void drawBackdrop(Graphics g2) {
        // Clipped to the top 420 rows so the backdrop frames do not paint into the footer area.
        // Full-screen clipping is restored afterwards.
        g2.setClip(0, 0, Rng.screenWidth(), 420);
        if (Rng.gameState == 33 || Rng.gameState == 34 || (Rng.gameState == 27 && lastStateFlag == 33)) {
            extraSprites[14].paintFrame(g2, 0, 240, -10, 0);
            extraSprites[14].paintFrame(g2, 1, 240, 629, 0);
        } else {
            extraSprites[14].paintFrame(g2, 0, 240, -10, 0);
            extraSprites[14].paintFrame(g2, 1, 240, 629, 0);
        }
        g2.setClip(0, 0, Rng.screenWidth(), Rng.screenHeight());
    }

    private static void drawSlots(Graphics g2, boolean b) {
        // Draws the two stacked tiles of each of the 9 cells. With b true it draws face-up tiles
        // at the colorA positions; with b false it draws face-down tiles at the colorLight
        // positions.
        Tile tile;
        for (int cellIdx = 0; cellIdx < 9; cellIdx++) {
            int type;
            Tile lastTile = null;
            int lastType = -1;
            // each cell holds up to two stacked tiles
            for (int layer = 0; layer < 2; layer++) {
                int x = colorLight[(cellIdx * 2) + 0];
                int y = colorLight[(cellIdx * 2) + 1];
                tile = cellTable[cellIdx][layer];
                type = -1;
                // Type 1 is a face-up tile with flag 2 set, type 0 a plain face-up tile, type 2 a
                // face-down tile, and -1 means nothing is drawn.
                if (b && tile != null && tile.isFaceUp()) {
                    x = colorA[(cellIdx * 2) + 0];
                    y = colorA[(cellIdx * 2) + 1];
                    // In state 37, world 0, level 3, with cursorLast 9, the face-up tiles of cell
                    // 8 are moved 8 left and 6 down.
                    if (Rng.gameState == 37 && worldIndex == 0 && levelIndex == 3 && cursorLast == 9 && cellIdx == 8) {
                        x -= 8;
                        y += 6;
                    }
                    if (tile.hasFlag(2)) {
                        type = 1;
                    } else {
                        type = 0;
                    }
                } else if (!b && tile != null && !tile.isFaceUp()) {
                    type = 2;
                }
                if (type != -1) {
                    if (layer != 0) {
                        // The second tile is moved right by the width of the first tile's frame
                        // (back frame 5 or face frame 0), plus 1 for each selected tile, so
                        // selection borders do not overlap.
                        int step;
                        if (lastType == 2) {
                            step = extraSprites[22].getFrameWidth(5);
                        } else {
                            step = extraSprites[22].getFrameWidth(0);
                        }
                        x += 0 + step;
                        if (tile.isSelected()) {
                            x += 1;
                        }
                        if (lastTile != null && lastTile.isSelected()) {
                            x += 1;
                        }
                    } else if (tile.isSelected()) {
                        x += -1;
                    }
                    if (tile.isSelected()) {
                        Rng.setDrawColor(16776960);
                        // Selection border: a rectangle 1 pixel larger on every side than frame 0
                        // of sheet 22, centered on the tile.
                        g2.fillRect(((0 + x) - (extraSprites[22].getFrameWidth(0) / 2)) - 1, ((0 + y) - (extraSprites[22].getFrameHeight(0) / 2)) - 1, extraSprites[22].getFrameWidth(0) + 2, extraSprites[22].getFrameHeight(0) + 2);
                    }
                    if (layer == 1 && type == 2) {
                        // A second face-down tile is moved back by half a back frame.
                        x -= (extraSprites[22].getFrameWidth(5) * 1) / 2;
                    }
                    drawSlot(g2, tile, type, x + 0, y + 0, cellIdx);
                    if (type == 2) {
                        // Only one face-down tile is drawn per cell; the second layer is skipped
                        // once a back has been drawn.
                        break;
                    }
                }
                lastType = type;
                lastTile = tile;
            }
        }
    }

    private static void drawSlot(Graphics g2, Tile t, int type, int x, int y, int cellIdx) {
        // Draws one tile centered at (x, y). Null or hidden tiles draw nothing.
        if (t != null && t.isVisible()) {
            Bitmap oBmp = extraSprites[22];
            Bitmap aBmp = extraSprites[23];
            Bitmap bBmp = extraSprites[24];
            if (type == 0 || type == 1) {
                oBmp.paintFrameExt(g2, 0 + type, x, y, 0, 0, 0);
                // Suits 1 and 2 use palette 1 of the rank sheet, other suits palette 0.
                if (t.suit == 2 || t.suit == 1) {
                    aBmp.setPalette(1);
                } else {
                    aBmp.setPalette(0);
                }
                // Rank sits 8 pixels above center and suit 9 below, both 1 pixel right of center.
                aBmp.paintFrameExt(g2, t.rank, (x + 1) + 0, ((y - 9) + 1) + 0, 0, 0, 0);
                bBmp.paintFrameExt(g2, t.suit, (x + 1) + 0, (y + 9) + 0, 0, 0, 0);
            } else if (type == 2) {
                // Face-down tiles play the flip animation while animating3 is set: animation
                // cellIdx in the first pass, cellIdx + 9 in the alt pass.
                if (animating3) {
                    int anim;
                    if (altMode) {
                        anim = cellIdx + 9;
                    } else {
                        anim = cellIdx;
                    }
                    oBmp.paintAnimFrame(g2, anim, buttonStates2[cellIdx], x, y, 0);
                    // Only the cell at cursorSlot advances, so cells flip one at a time in the
                    // order given by nextOccupiedSlot.
                    if (cursorSlot == cellIdx) {
                        buttonStates2[cursorSlot]++;
                        if (buttonStates2[cursorSlot] == oBmp.getAnimFrameCount(cursorSlot)) {
                            // At the end of the animation the last frame is held.
                            buttonStates2[cursorSlot] = oBmp.getAnimFrameCount(cursorSlot) - 1;
                            if (altMode) {
                                // In the alt pass, reaching the end at one of these slots clears
                                // animating3 and delayTicks, which lets updatePhase end phase 7.
                                if ((cursorSlot == currentBoard && cursorSlot != activeSlot2) || (cursorSlot == nextSlot && countOccupied() == 2)) {
                                    animating3 = false;
                                    delayTicks = 0;
                                } else if (countOccupied() == 1 || cursorSlot == -1) {
                                    animating3 = false;
                                    delayTicks = 0;
                                }
                            } else if ((cursorSlot == currentBoard && cursorSlot != activeSlot2) || (cursorSlot == nextSlot && countOccupied() == 2)) {
                                // The first pass switches to the alt animations. All frames
                                // restart from 0 and delayTicks is set to 8, which holds phase 7
                                // open until delayTicks returns to 0.
                                altMode = true;
                                for (int k = 0; k < 9; k++) {
                                    buttonStates2[k] = 0;
                                }
                                delayTicks = 8;
                            } else if (countOccupied() == 1 || cursorSlot == -1) {
                                altMode = true;
                                for (int k = 0; k < 9; k++) {
                                    buttonStates2[k] = 0;
                                }
                                delayTicks = 8;
                            }
                            if (countOccupied() > 1) {
                                // With more than one occupied cell, the cursor moves on to the
                                // next one for the following frames.
                                cursorSlot = nextOccupiedSlot(cursorSlot);
                                return;
                            }
                            return;
                        }
                        return;
                    }
                    return;
                }
                // Without the animation, a face-down tile is the still back frame 5.
                oBmp.paintFrameExt(g2, 5, x, y, 0, 0, 0);
            }
        }
    }

    private static void drawMenuItems(Graphics g2) {
        Tile t;
        // Items are laid out 42 pixels apart and centered on x = 240. For example, 5 items start
        // at 240 - 2*42 = 156 and end at 324.
        int x = 240 - ((menuItems.length >> 1) * 42);
        for (int n = 0; n < menuItems.length; n++) {
            // Items drop out over time: from item 4 on once elapsedTicks2 passes 1000, and from
            // item 3 on once it passes 2000.
            if (elapsedTicks2 > 2000 && n == 3) {
                return;
            }
            if (elapsedTicks2 <= 1000 || n != 4) {
                // Null or hidden items take no space: x advances only after an item is drawn.
                if (!(menuItems[n] == null || !menuItems[n].isVisible())) {
                    t = menuItems[n];
                    int f = 3;
                    if (t.isFaceUp()) {
                        // Face-up frames in sheet 21 are rank*4 + suit; face-down items use frame
                        // 3 of sheet 22.
                        f = (t.rank * 4) + t.suit;
                    } else {
                        f = 3;
                    }
                    int yDiff = 0;
                    if (t.isRaised()) {
                        // Raised items are lifted 5 pixels, and so is their selection border.
                        yDiff = -5;
                    }
                    if (t.isSelected()) {
                        g2.setColor(16776960);
                        g2.fillRect(((x - (extraSprites[21].getFrameWidth(f) / 2)) - 1) + 0, ((((237 - (extraSprites[21].getFrameHeight(f) / 2)) - 1) + 0) + yDiff) + 0, extraSprites[21].getFrameWidth(f) + 2, extraSprites[21].getFrameHeight(f) + 2);
                    }
                    int sheet = 22;
                    if (t.isFaceUp()) {
                        sheet = 21;
                    }
                    extraSprites[sheet].paintFrameExt(g2, f, x + 0, (((237 + yDiff) + 0) + 0) + 0, 0, 0, 0);
                    x += 42;
                }
            } else {
                return;
            }
        }
    }

    private static void updateAnimA() {
        for (int i = 0; i < 1; i++) {
            // Bit 1 of activeMask lets animation 0 advance; it is rendered every call either way.
            if ((activeMask & 1) != 0) {
                animations[0].update();
            }
            animations[0].render(1);
        }
    }

    private static void updateAnimB() {
        // Bit 8 of activeMask lets animation 1 advance; it is always rendered.
        if ((activeMask & 8) != 0) {
            animations[1].update();
        }
        animations[1].render(1);
    }

    private static void drawSlotLabel(Graphics g2, int slot, boolean hasAlt) {
        // Only slots whose bit is set in filledMask draw anything.
        if ((filledMask & (1 << slot)) != 0) {
            int x;
            String text;
            if ((doneMask & (1 << slot)) != 0) {
                // Slots in doneMask use the bitmap's last palette (prepared in initSlots2); other
                // slots use slotCounts[slot] as the palette.
                itemPool[slot].getBitmap().setPalette(itemPool[slot].getBitmap().paletteCount - 1);
            } else {
                itemPool[slot].getBitmap().setPalette(slotCounts[slot]);
            }
            itemPool[slot].getBitmap().setVariant(slotFrames[slot]);
            // With hasAlt set the sprite is drawn without advancing its animation.
            if (!hasAlt) {
                itemPool[slot].update();
            }
            if (inputLocked2) {
                x = 0 + offsetLinks[(slot * 2) + 0];
                // While input is locked, the sprite is switched to its base animation + 6, with 4
                // as the second setAnim argument.
                itemPool[slot].setAnim(x + 6, 4);
            }
            itemPool[slot].render(1);
            if (itemPool[slot].isAnimDone()) {
                x = 0 + offsetLinks[(slot * 2) + 0];
                // Once a played animation is done, the sprite returns to its base animation with
                // -1.
                itemPool[slot].setAnim(x + 0, -1);
            }
            x = colorB[(slot * 2) + 0] + offsetX[(slot * 2) + 0];
            int y = colorB[(slot * 2) + 1] + offsetX[(slot * 2) + 1];
            if (busy2) {
                // The label is the slot's counter from counterTable when busy2 is set, otherwise
                // the text string 155 + slot.
                text = formatSigned(counterTable[slot]);
            } else {
                text = getString(155 + slot);
            }
            fonts[0].measureString(text);
            // Background box size is the measured text plus 2 in each direction.
            int mw = Bitmap.getMeasuredWidth() + 2;
            int mh = Bitmap.getMeasuredHeight() + 2;
            int color = -1342177536;
            // Label color: dirtyBits has priority, then doneMask, then the default color.
            if ((dirtyBits & (1 << slot)) != 0) {
                color = -1342177536;
            } else if ((doneMask & (1 << slot)) != 0) {
                color = -1346651205;
            } else {
                color = -1356241759;
            }
            setTextColor(color + 0);
            int dim = 0;
            int dit = 0;
            // Slots 2 and 3 are aligned to the left edge at x = 2 and slots 6 and 7 to the right
            // edge at 480; the rest are centered on their point. The box always ends at row y.
            if (slot == 3 || slot == 2) {
                x = 2;
                dim = 36;
                drawWithClip(2, (y - mh) + 1, mw, mh);
            } else if (slot == 6 || slot == 7) {
                x = 480;
                dim = 40;
                drawWithClip(480 - mw, (y - mh) + 1, mw, mh);
            } else {
                dim = 33;
                drawWithClip(x - (mw >> 1), (y - mh) + 1, mw, mh);
            }
            fonts[0].drawString(g2, text, x, y, dim);
        }
    }

    private static void drawIcons(Graphics graphics) {
        // When delayTicks is exactly 6 the per-cell icons are skipped for that frame; the center
        // icon is always drawn.
        if (delayTicks != 6) {
            int color = 0;
            for (int i = 0; i < 9; i++) {
                int x = colorDark[(i * 2) + 0];
                int y = colorDark[(i * 2) + 1];
                fonts[0].setPalette(0);
                // Each cell's icon frame comes from cellCounts2, placed at the colorDark position
                // of the cell.
                hudSprites[0].paintFrame(graphics, cellCounts2[i], 0 + x, 0 + y, color);
            }
        }
        hudSprites[0].paintFrame(graphics, centerIcon, 240, 168, 0);
    }

    private static void drawFooter(Graphics g2) {
        // Clipped to the area below row 420 so the frame only paints the footer.
        g2.setClip(0, 420, 480, 380);
        if (Rng.gameState == 33 || Rng.gameState == 34 || (Rng.gameState == 27 && lastStateFlag == 33)) {
            frameSprites[7].setPalette(2);
            frameSprites[7].paintFrame(g2, 0, 240, 328, 0);
            // Also sets the palette of sheet 18 used by the banner, matching the footer variant
            // for states 33 and 34 and state 27 after 33.
            extraSprites[18].setPalette(3);
        } else {
            frameSprites[7].setPalette(1);
            frameSprites[7].paintFrame(g2, 0, 240, 288, 0);
            extraSprites[18].setPalette(0);
        }
        g2.setClip(0, 0, Rng.screenWidth(), Rng.screenHeight());
    }

    private static void drawPanel(Graphics g2, int frame, int icon, int event, int labelA, int labelB) {
        extraSprites[18].setPalette(frame);
        extraSprites[18].paintFrame(g2, 0, 240, 343, 0);
        // Three layouts. With labelB -2 and event -1, the left side shows string 291 and the level
        // number; levelIndex 0 shows 1. With labelB -1, an optional icon and the event text on the
        // right. Otherwise, the event text on the left.
        if (labelB == -2 && event == -1) {
            String text = new StringBuffer().append(getString(291)).append(" ").append(levelIndex + 1).toString();
            fonts[3].setPalette(labelA);
            fonts[3].drawString(g2, text, 83, 417, 20);
        } else if (labelB == -1) {
            if (icon != -1) {
                extraSprites[17].paintFrame(g2, icon, 240, 355, 0);
            }
            fonts[3].setPalette(labelA);
            fonts[3].drawString(g2, getString(event), 410, 417, 24);
        } else {
            fonts[3].setPalette(labelA);
            fonts[3].drawString(g2, getString(event), 18, 417, 20);
        }
        // With labelB 0 or more, its string is also drawn on the right in font 0, opposite the
        // event text.
        if (labelB > -1) {
            String text = getString(event);
            fonts[3].measureString(text);
            int tx = 0;
            Bitmap font = fonts[0];
            text = getString(labelB);
            font.setPalette(0);
            font.drawString(g2, text, 410, 416, 24);
        }
    }

    private static void drawSlotState(Graphics g2, int cellIdx) {
        // A positive state shows the number, -1 shows icon frame 6, and 0 or other negative values
        // show nothing.
        if (cellStates[cellIdx] > 0) {
            int x = colorB[(cellIdx * 2) + 0] + offsetY[(cellIdx * 2) + 0];
            int y = colorB[(cellIdx * 2) + 1] + offsetY[(cellIdx * 2) + 1];
            fonts[0].setPalette(0);
            fonts[0].drawString(g2, formatNumber(cellStates[cellIdx]), 0 + x, 0 + y, 33);
        } else if (cellStates[cellIdx] == -1) {
            int x = colorB[(cellIdx * 2) + 0] + offsetY[(cellIdx * 2) + 0];
            int y = colorB[(cellIdx * 2) + 1] + offsetY[(cellIdx * 2) + 1];
            hudSprites[0].paintFrame(g2, 6, x + 0, 0 + y, 0);
        }
    }

    private static String formatNumber(int i) {
        return formatSigned(i);
    }

    private static void drawMessage(Graphics g2) {
        // The center number is hidden when cursorTile is 0 or dirty2 is set.
        if (cursorTile == 0 || dirty2) {
            return;
        }
        fonts[0].setPalette(0);
        fonts[0].drawString(g2, formatNumber(cursorTile), 240, 148, 33);
    }

    private static void drawScoreLine(Graphics g2) {
        // Shows "extraA/extraB" only when both are nonzero and blinkOn is clear.
        if (extraA == 0 || extraB == 0 || blinkOn) {
            return;
        }
        fonts[0].setPalette(0);
        fonts[0].drawString(g2, new StringBuffer().append(formatNumber(extraA)).append("/").append(formatNumber(extraB)).toString(), 180, 24, 33);
    }

    private static void advanceBlink() {
        // blinkTick2 counts elapsed frame time and wraps to 0 after passing blinkOn2 +
        // blinkPeriod. Values below blinkOn2 count as the visible half; with 300 and 300 the cycle
        // is about 600.
        blinkTick2 += Rng.frameTime;
        if (blinkTick2 > blinkOn2 + blinkPeriod) {
            blinkTick2 = 0;
        }
    }

    private static void drawScoreTable(Graphics g) {
        int color = 0;
        // When bit 8192 of dirtyMask is set, drawing goes to backGraphics3 and the given Graphics
        // is kept in savedGraphics.
        if ((dirtyMask & 8192) != 0 && g != backGraphics3) {
            savedGraphics = g;
            g = backGraphics3;
        }
        int width2 = 0;
        int height2 = 0;

        // Row pitch is rowHeight + 12.
        rowHeight = fonts[0].getLineHeight() - 4;

        // The left column ends near y = 710. For example, rowHeight 16 and 4 items give 710 -
        // (28*4 - 6) = 604.
        int startY = 710 - (((12 + rowHeight) * itemNames.length) - 6);

        // The right column is moved down by half a pitch for each item it has fewer than the left
        // one, which centers it vertically against the left column when rowHeight is even.
        int startY2 = startY + (((itemNames.length - altSymbolNames.length) * ((rowHeight >> 1) + 6)));
        fonts[0].setPalette(0);
        blinkOn2 = 300;
        blinkPeriod = 300;
        advanceBlink();
        int w = 0;
        for (int n = 0; n < itemNames.length; n++) {
            fonts[0].measureString(itemNames[n]);
            int w2 = Bitmap.getMeasuredWidth();
            if (w2 > w) {
                w = w2;
            }
        }
        int w3 = 0;
        for (int n2 = 0; n2 < altSymbolNames.length; n2++) {
            fonts[0].measureString(altSymbolNames[n2]);
            int w4 = Bitmap.getMeasuredWidth();
            if (w4 > w3) {
                w3 = w4;
            }
        }
        // Column centers are set from the widest left text w and the widest right text w3.
        int centerX1 = 38 + (w >> 1) - 4;
        int centerX2 = 442 - (w3 >> 1) - 1;
        int extra = 480 - (w + w3 + 76 + 4);
        // Spare width beyond 144 moves both columns inward by half of it. For example, w 100 and
        // w3 120 give extra 180, so each column moves 18 pixels inward.
        if (extra > 144) {
            centerX1 += (extra - 144) >> 1;
            centerX2 -= (extra - 144) >> 1;
        }
        // lines link each left entry to the right entry chosen for it
        for (int n3 = 0; n3 < chosenSequence.length; n3++) {
            int flag = 0;
            // Entries of -1 have no link. Each line runs from the right edge of the left box to
            // the left edge of the matching right row.
            if (chosenSequence[n3] != -1) {
                // Before the round is cleared, every chosen link is drawn in one color.
                if (!cleared) {
                    flag = 1;
                    color = 65280;
                } else if (timerMs > 2000) {
                    color = chosenItems[n3] == chosenSequence[n3] ? 65280 : 16711680;
                    if (!isFinalRound || blinkTick2 < blinkOn2) {
                        flag = 1;
                    }
                } else if (chosenItems[n3] == chosenSequence[n3]) {
                    flag = 1;
                    color = 65280;
                }
                if (flag != 0) {
                    Rng.setDrawColor(color | 1677721600);
                    Rng.drawLine((centerX1 + (w >> 1)) + 14 + 4, ((startY + (n3 * (rowHeight + 12))) + (rowHeight >> 1)) + 4, centerX2 - (w3 >> 1) - 14, ((startY2 + (chosenSequence[n3] * (rowHeight + 12))) + (rowHeight >> 1)) + 4);
                }
            }
        }
        // early in the reveal, the correct links are shown where the choice was wrong
        if (!(timerMs >= 2000 || !cleared || blinkTick2 >= blinkOn2)) {
            for (int n4 = 0; n4 < chosenItems.length; n4++) {
                if (chosenSequence[n4] != chosenItems[n4]) {
                    Rng.setDrawColor(1677786880);
                    Rng.drawLine((centerX1 + (w >> 1)) + 14 + 4, ((startY + (n4 * (rowHeight + 12))) + (rowHeight >> 1)) + 4, centerX2 - (w3 >> 1) - 14, ((startY2 + (chosenItems[n4] * (rowHeight + 12))) + (rowHeight >> 1)) + 4);
                }
            }
        }
        int sy = startY;
        for (int n5 = 0; n5 < itemNames.length; n5++) {
            int bt = 5;
            fonts[0].setPalette(0);
            // Before clearing, the highlighted left row is choiceIndex when no anchor is set, or
            // the anchor row otherwise.
            if (!cleared && (n5 == choiceIndex && anchorIndex2 == -1 || n5 == anchorIndex2)) {
                bt = 2;
                color = 65280;
                fonts[0].setPalette(1);
            }
            setTextColor(color | 1677721600);
            drawBox(bt, centerX1 - (w >> 1) - 14, (sy - 6) + 3, w + 28, false);
            fonts[0].drawString(g, itemNames[n5], centerX1, sy, 17);
            sy += rowHeight + 12;
        }
        int sy2 = startY2;
        // The right column's center, width and top are stored in hintCount, hitCount and
        // missCount.
        hintCount = centerX2;
        hitCount = w3;
        missCount = sy2;
        for (int n6 = 0; n6 < altSymbolNames.length; n6++) {
            int bt2 = 5;
            fonts[0].setPalette(0);
            // The right column highlights choiceIndex only while an anchor row is set on the left.
            if (!cleared && n6 == choiceIndex && anchorIndex2 != -1) {
                bt2 = 2;
                color = 65280;
                fonts[0].setPalette(1);
            }
            setTextColor(color | 1677721600);
            drawBox(bt2, centerX2 - (w3 >> 1) - 14, (sy2 - 6) + 3, w3 + 28, false);
            fonts[0].drawString(g, altSymbolNames[n6], centerX2, sy2, 17);
            sy2 += rowHeight + 12;
        }
    }

}
