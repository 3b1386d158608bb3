/*
 * Runs one phased game screen: setState2 records a phase in phase2 and resets or prepares the
 * shared static state for it, and paintScreen2 draws that phase each frame. Drawing is driven by
 * bits in dirtyMask: bit 0x200 asks for the lower area (y 420 to 800) to be redrawn into
 * backBuffer2 through backGraphics3, and that redraw sets 0x40. Bits 0x40 or 0x1 then make the
 * back buffer be copied onto the screen, and copying sets 0x2. updateEventQueue fires timed events
 * from three parallel arrays, and restoreTileStates replays saved bit masks onto the menu and cell
 * tiles. setState2 must run before paintScreen2, because painting reads only phase2 and the flags
 * that setState2 left behind.
 */
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Engine extends Rng {

    public static boolean musicEnabled;
    static int frameCounter2;
    public static final int[][] layoutTable;

    static GloftMHM2 midlet;
    static Bitmap[] menuSprites;
    static Bitmap[] hudSprites2;
    static Bitmap[] frameSprites;
    static Bitmap[] fonts;
    static Bitmap[] buttonSprites;

    public String[] labels3;

    public static boolean paused;
    public int baseIndex;
    public int animFrame4;
    static boolean animating2;
    static int curFrame;
    static int cardWidth;
    int boxHeight;
    int boxY;
    int blinkPhase;
    Vector choiceList;
    static int lastInput;
    int retryCount;
    public static int blinkTick;
    public static int delayTicks;
    private static int blinkCount2;
    private static int bonusTotal2;
    public static int elapsedMs;
    private static int attempts;
    private static int elapsedTime;
    private static int comboCount;
    private static int scoreB;
    private static int worldIndex;
    private static int levelIndex;
    private static int cursorLast;
    private static int choiceIndex;
    private static int anchorIndex2;
    /**
     * Set to all -1 when phase 2 starts. Phase 5 uses slot 0 as an index into itemNames, so that
     * slot must hold a valid index by then whenever footerId is not -1.
     */
    private static int[] chosenSequence;
    private static boolean cleared;
    private static boolean isFinalRound;
    private static int chosenCount;
    private static String[] itemNames;
    private static boolean bannerShown;
    private static boolean anchorMode;
    private static String playerName;
    private static String hintText3;
    private static String defaultName;
    private static int footerId;
    public static String titleText;
    /**
     * eventTimes, eventKinds and eventArgs are parallel arrays read at the same eventIndex. The
     * queue runs only when eventTimes is non-null, but its length comes from eventKinds.
     */
    private static byte[] eventTimes;
    private static byte[] eventKinds;
    private static int[] eventArgs;
    private static byte eventIndex;
    private static int clipState;
    private static byte[] groupIds;
    private static byte[] groupIdsB;
    private static int activeMask2;
    public static int lockMaskA;
    public static int lockMaskB;
    public static int stateMask;
    public static int flagMaskA;
    public static int flagMaskB;
    public static int valueMaskA;
    public static int valueMaskB;
    public static int ruleMaskA;
    public static int ruleMaskB;
    public static int[] cellCounts;
    public static boolean toggleA;
    public static boolean hintShown;
    public static boolean showTutorial;
    public static int elapsedTicks2;
    /**
     * Bit flags for redraws, as used below: 0x200 means redraw the lower area into the back
     * buffer, 0x40 and 0x1 mean copy the back buffer to the screen, 0x4000 means repaint the list
     * or score table, and 0x2 is set after each copy.
     */
    private static int dirtyMask;
    protected static Image backBuffer2;
    protected static Graphics backGraphics3;
    public static boolean dirty2;
    public static boolean blinkOn;

    public static Tile[][] cellTable;
    public static Tile[] menuItems;

    public static int activeMask;

    public static int[] cellStates;
    public static int[] cellCounts2;

    public static int filledMask;
    public static int doneMask;
    public static int dirtyBits;

    /**
     * Indexed as [worldIndex][levelIndex]. The length of the inner array is the total shown by the
     * level counter.
     */
    static final int[][][] frameTable;

    public static Bitmap[] extraSprites;

    public static String currentLabel;
    /**
     * Countdown shared by the event queue and the phases: phase 1 sets it to 2000, phase 2 to 750,
     * and phases 5 and 6 to 0.
     */
    public static long timerMs;
    /**
     * Holds the caller's Graphics while a redraw goes into backGraphics3, so it can be put back
     * afterwards.
     */
    private static Graphics savedGraphics;
    static int phase2;

    // Fires the queued events one by one, every 750 ms.
    private static void updateEventQueue() {
        // Nothing fires while delayTicks is non-zero, so a delay stops the countdown too.
        if (eventTimes != null && eventIndex < eventKinds.length && delayTicks == 0) {
            timerMs -= (long) frameDeltaMs;
            // The test is strictly below zero. With 50 ms frames, the countdown from 750 reaches 0
            // after 15 frames and the event fires on the 16th.
            if (timerMs < 0L) {
                timerMs = 750L;
                triggerEvent(eventKinds[eventIndex], eventTimes[eventIndex], eventArgs[eventIndex]);
                eventIndex++;
                // clipState goes back to 0 after every event, which undoes the -1 that phase 2
                // sets when groupIds is null.
                clipState = 0;
            }
        }
    }

    // Applies the stored bit masks to the menu items and the cell tiles.
    private static void restoreTileStates() {
        // Each of the five menu items needs to be non-null where its bit is set. lockMaskA wins
        // over lockMaskB, so a bit set in both toggles the item and does not lock it.
        for (int i = 0; i < 5; i++) {
            if ((lockMaskA & 1 << i) != 0) {
                toggleTile(menuItems[i]);
            } else if ((lockMaskB & 1 << i) != 0) {
                menuItems[i].setLocked(true);
                menuItems[i].setOn(true);
                menuItems[i].setVisible(true);
            }
        }
        dirtyMask |= 0x400;
        for (int i = 0; i < 9; i++) {
            // The active bit is cleared first, so only ruleMaskB can turn it back on. ruleMaskA
            // wins: with ruleMaskA 0b101 and ruleMaskB 0b011, doneMask gets bits 0 and 2 and
            // activeMask2 gets only bit 1. doneMask bits are only added here, never cleared.
            activeMask2 &= ~(1 << i);
            if ((ruleMaskA & 1 << i) != 0) {
                doneMask |= 1 << i;
            } else if ((ruleMaskB & 1 << i) != 0) {
                activeMask2 |= 1 << i;
            }
            // Column 0 of each cell row follows flagMaskA and valueMaskA, and column 1 follows the
            // B masks, so every cellTable row needs at least two tiles.
            if ((flagMaskA & 1 << i) != 0) {
                toggleTile(cellTable[i][0]);
            } else if ((valueMaskA & 1 << i) != 0) {
                cellTable[i][0].setLocked(true);
                cellTable[i][0].setOn(true);
                cellTable[i][0].setVisible(true);
            }
            if ((flagMaskB & 1 << i) != 0) {
                toggleTile(cellTable[i][1]);
            } else if ((valueMaskB & 1 << i) != 0) {
                cellTable[i][1].setLocked(true);
                cellTable[i][1].setOn(true);
                cellTable[i][1].setVisible(true);
            }
            cellStates[i] = cellCounts[i];
        }
        activeMask = stateMask;
        if (toggleA) {
            dirty2 = false;
        }
    }

    /**
     * A tile that is already visible and on keeps its state and only plays animation 2. Any other
     * tile has its on flag flipped and is made visible, so a hidden tile that is on ends up off
     * and visible.
     */
    private static void toggleTile(Tile tile) {
        if (tile.isVisible() && tile.isOn()) {
            tile.startAnim(2);
            return;
        }
        tile.setOn(!tile.isOn());
        tile.setVisible(true);
    }

    private void setState2(int phase) {
        switch (phase) {
            case 1:
                // initScreen runs before the counters and tiles are cleared. The phase ends with
                // delayTicks at 0, so the event queue can run at once.
                initScreen();
                elapsedTime = 0;
                attempts = 0;
                comboCount = 0;
                scoreB = 0;
                timerMs = 2000L;
                bonusTotal2 = 0;
                elapsedMs = 0;
                for (int i = 0; i < 9; i++) {
                    setCellPair(i, 0, 0, 0, 0);
                    cellStates[i] = 0;
                    cellCounts2[i] = 0;
                }
                for (int itemIdx = 0; itemIdx < menuItems.length; itemIdx++) {
                    setSlotModel(itemIdx, 0, 0);
                }
                activeMask = 0;
                filledMask = 0;
                stopAllScripts();
                delayTicks = 0;
                break;
            case 2:
                // Menu items are cleared before advanceSequence, and item 0 is read afterwards
                // only if it is non-null again.
                for (int i = 0; i < menuItems.length; i++) {
                    menuItems[i] = null;
                }
                choiceIndex = 0;
                anchorIndex2 = 0;
                for (int i = 0; i < chosenSequence.length; i++) {
                    chosenSequence[i] = -1;
                }
                chosenCount = 0;
                cleared = false;
                eventIndex = 0;
                timerMs = 750L;
                advanceSequence();
                if (groupIds == null) clipState = -1;
                if (menuItems[0] != null && menuItems[0].isOn()) {
                    elapsedTicks2 = 5000;
                }
                // No break follows, so this case carries on into case 6 and also sets 0x200.
                dirtyMask |= 0x4000;
            case 6:
                dirtyMask |= 0x200;
                break;
            case 3:
                // Phase 3 is still recorded while elapsedTicks2 is positive, but no redraw flags
                // are set and applyEffect does not run.
                if (elapsedTicks2 > 0) break;
                dirtyMask |= 0x4000;
                dirtyMask |= 0x200;
                if (bannerShown) {
                    setPanelIcons(4, 1);
                }
                dirtyBits = activeMask2;
                applyEffect();
                break;
            case 4:
                eventIndex = 0;
                clipState = 0;
                if (groupIdsB == null) clipState = -1;
                // Time used in this round is added into bonusTotal2 before the panel icons change.
                bonusTotal2 += elapsedMs;
                setPanelIcons(4, -1);
                break;
            case 5:
                // footerId -1 means there is no footer to compare against. Otherwise
                // chosenSequence[0] must already index itemNames.
                if (footerId != -1 && decodeString(footerId).equals(itemNames[chosenSequence[0]])) {
                    playerName = defaultName;
                }
                dirtyBits = activeMask2;
                dirtyMask |= 0x200;
                timerMs = 0L;
                blinkCount2 = 0;
                // blinkOn is set only when a hint or the tutorial is active. Otherwise it keeps
                // its earlier value.
                if (!hintShown && !showTutorial) {
                    break;
                }
                blinkOn = true;
                break;
            default:
                break;
        }
        Engine.phase2 = phase;
    }

    private void paintScreen2(Graphics graphics) throws Exception {
        int showTimer = 0;
        switch (phase2) {
            case 1:
                // The footer is drawn with the full screen as the clip, then the top 500 rows are
                // filled with colour 0 and the banner is drawn on top.
                screenGraphics.setClip(0, 0, 480, 800);
                drawFooter(screenGraphics);
                screenGraphics.setClip(0, 0, 480, 500);
                setColor(0);
                fillRect(0, 0, 480, 500);
                screenGraphics.setClip(0, 0, 480, 800);
                drawBanner(graphics);
                dirtyMask |= 0x2;
                break;
            case 2:
                setPanelIcons(4, -1);
                paintScreen(graphics);
                drawPanel(graphics, 0, -1, 513, 3, 519 + globalIndex(worldIndex, levelIndex));
                if ((dirtyMask & 0x200) != 0) {
                    // redraw into the back buffer
                    if (graphics != backGraphics3) {
                        Engine.savedGraphics = graphics;
                        graphics = backGraphics3;
                    }
                    // Only the lower 380 rows are repainted, so the back buffer keeps the exact
                    // area that is later copied back with the same clip.
                    graphics.setClip(0, 420, 480, 380);
                    drawFooter(graphics);
                    drawPanel(graphics, 0, -1, 513, 3, 519 + globalIndex(worldIndex, levelIndex));
                    dirtyMask &= ~0x200;
                    dirtyMask |= 0x40;
                    if (graphics == backGraphics3) graphics = Engine.savedGraphics;
                }
                break;
            case 3:
                paintScreen(graphics);
                drawPanel(graphics, 0, -1, 513, 3, 519 + globalIndex(worldIndex, levelIndex));
                if (elapsedTicks2 > 0) break;
                if ((dirtyMask & 0x200) != 0) {
                    if (graphics != backGraphics3) {
                        Engine.savedGraphics = graphics;
                        graphics = backGraphics3;
                    }
                    graphics.setClip(0, 420, 480, 380);
                    drawFooter(graphics);
                    drawPanel(graphics, 0, -1, 513, 3, 519 + globalIndex(worldIndex, levelIndex));
                    drawScore(graphics);
                    drawLevelCounter(graphics);
                    dirtyMask &= ~0x200;
                    dirtyMask |= 0x40;
                    if (graphics == backGraphics3) graphics = Engine.savedGraphics;
                }
                // Copying the back buffer first wipes the old list or score table. anchorMode
                // chooses which one is drawn over it.
                if ((dirtyMask & 0x4000) != 0 || (dirtyMask & 0x1) != 0) {
                    graphics.setClip(0, 420, 480, 380);
                    graphics.drawImage(backBuffer2, 0, 0, 0);
                    drawPanel(graphics, 0, -1, 513, 3, 519 + globalIndex(worldIndex, levelIndex));
                    if (anchorMode) drawScoreTable(graphics);
                    else drawItemList(graphics);
                    dirtyMask &= ~0x4000;
                    dirtyMask &= ~0x41;
                    dirtyMask |= 0x2;
                }
                showTimer = 1;
                if (cleared) {}
                break;
            case 4:
                showTimer = 1;
                paintScreen(graphics);
                drawPanel(graphics, 0, -1, 513, 3, 519 + globalIndex(worldIndex, levelIndex));
                if ((dirtyMask & 0x200) != 0) {
                    if (graphics != backGraphics3) {
                        Engine.savedGraphics = graphics;
                        graphics = backGraphics3;
                    }
                    graphics.setClip(0, 420, 480, 380);
                    drawFooter(graphics);
                    drawPanel(graphics, 0, -1, 513, 3, 519 + globalIndex(worldIndex, levelIndex));
                    drawScore(graphics);
                    drawLevelCounter(graphics);
                    dirtyMask &= ~0x200;
                    dirtyMask |= 0x40;
                    if (graphics == backGraphics3) graphics = Engine.savedGraphics;
                }
                // Without 0x4000 or 0x1 the frame ends here with no list repaint. The redraw above
                // may still have set 0x40, which the shared copy after the switch handles.
                if ((dirtyMask & 0x4000) == 0 && (dirtyMask & 0x1) == 0) {
                    break;
                }
                graphics.setClip(0, 420, 480, 380);
                graphics.drawImage(backBuffer2, 0, 0, 0);
                drawPanel(graphics, 0, -1, 513, 3, 519 + globalIndex(worldIndex, levelIndex));
                if (anchorMode) drawScoreTable(graphics);
                else drawItemList(graphics);
                dirtyMask &= ~0x4000;
                dirtyMask &= ~0x41;
                dirtyMask |= 0x2;
                break;
            case 5:
                setPanelIcons(4, 9);
                paintScreen(graphics);
                blinkTick++;
                // blinkTick cycles through 1 to 30 and then 0. The text shows while it is 10 or
                // more, which is 21 of every 31 frames.
                if (blinkTick > 30) {
                    blinkTick = 0;
                }
                if (blinkTick >= 10) {
                    String s = getString(24);
                    short[] lines = fonts[3].wrapLines(s, 140);
                    // The text is wrapped to 140 pixels and starts 70 pixels left of centre, so
                    // the block sits centred on the screen.
                    fonts[3].drawWrapped(screenGraphics, s, lines, (screenWidth() >> 1) - 70, 95, 0, -1, 0);
                }
                if ((dirtyMask & 0x200) != 0) {
                    if (graphics != backGraphics3) {
                        Engine.savedGraphics = graphics;
                        graphics = backGraphics3;
                    }
                    graphics.setClip(0, 0, 480, 800);
                    if (isFinalRound) {
                        fonts[0].setLineSpacing(9);
                        fonts[0].setPalette(0);
                        frameSprites[7].setPalette(0);
                        frameSprites[7].drawFrame(graphics, 0, 240, 288, 0);
                        drawPanel(graphics, 1, 1, 514, 4, -1);
                    } else {
                        fonts[0].setLineSpacing(11);
                        fonts[0].setPalette(0);
                        frameSprites[7].setPalette(3);
                        frameSprites[7].drawFrame(graphics, 0, 240, 288, 0);
                        drawPanel(graphics, 2, 0, 515, 5, -1);
                    }
                    // The parsed text is stored back into playerName, so later redraws parse the
                    // already converted string.
                    playerName = parseColorTags(playerName);
                    fonts[0].drawString(graphics, playerName, 20, 560, 6);
                    fonts[0].setLineSpacing(5);
                    drawLevelCounter(graphics);
                    dirtyMask &= ~0x200;
                    dirtyMask |= 0x40;
                    if (graphics == backGraphics3) graphics = Engine.savedGraphics;
                }
                break;
            case 6:
                paintScreen(graphics);
                drawPanel(graphics, 0, -1, 513, 3, 519 + globalIndex(worldIndex, levelIndex));
                if ((dirtyMask & 0x200) != 0) {
                    timerMs = 0L;
                    if (graphics != backGraphics3) {
                        Engine.savedGraphics = graphics;
                        graphics = backGraphics3;
                    }
                    graphics.setClip(0, 420, 480, 380);
                    drawFooter(graphics);
                    extraSprites[8].drawFrame(graphics, 1, 30, 800, 0);
                    // Integer percentage of elapsedTime over cursorLast + 1. For example,
                    // elapsedTime 3 and cursorLast 9 give 30.
                    int percent = 100 * elapsedTime / (cursorLast + 1);
                    currentLabel = fonts[0].wrapText(formatResult(percent, elapsedTime, false), 320);
                    fonts[0].measureText(currentLabel);
                    int textHeight = Bitmap.textHeight() + 10;
                    int textWidth = Bitmap.textWidth() + 10;
                    // The label is measured first so its width and height, each padded by 10, can
                    // place it around y 543.
                    fonts[0].drawString(graphics, currentLabel, 4 + (textWidth >> 1), 543 - (textHeight >> 1) + 5, 17);
                    dirtyMask &= ~0x200;
                    // Setting 0x1 as well as 0x40 makes sure the copy after the switch shows the
                    // result text on this frame.
                    dirtyMask |= 0x41;
                    setPanelIcons(4, 3);
                    if (graphics == backGraphics3) graphics = Engine.savedGraphics;
                }
                break;
            case 7:
                setPanelIcons(4, 9);
                paintScreen(graphics);
                if ((dirtyMask & 0x200) != 0) {
                    if (graphics != backGraphics3) {
                        Engine.savedGraphics = graphics;
                        graphics = backGraphics3;
                    }
                    graphics.setClip(0, 0, 480, 800);
                    fonts[0].setPalette(0);
                    frameSprites[7].setPalette(0);
                    frameSprites[7].drawFrame(graphics, 0, 240, 288, 0);
                    drawPanel(graphics, 1, 1, 514, 4, -1);
                    drawLevelCounter(graphics);
                    dirtyMask &= ~0x200;
                    dirtyMask |= 0x40;
                    if (graphics == backGraphics3) graphics = Engine.savedGraphics;
                }
                // When blink is false, the lower area is flagged for redraw. The next frame then
                // wipes the prompt from the back buffer, which makes it flash.
                if (blink(500)) {
                    int textY;
                    if (hintText3 != null) {
                        textY = 590;
                    } else {
                        textY = 570;
                    }
                    fonts[0].setPalette(0);
                    fonts[0].drawString(graphics, getText(488), 240, textY, 3);
                    break;
                }
                dirtyMask |= 0x200;
                break;
            default:
                break;
        }

        screenGraphics.setClip(0, 0, 480, 800);
        if (phase2 == 7 || phase2 == 5 || phase2 == 4 || phase2 == 2 || phase2 == 3) {
            int y = 8;
            // One sprite frame is drawn per unit of elapsedTime, each 2 pixels higher than the one
            // before. For example, elapsedTime 3 draws at y 8, 6 and 4.
            for (int h = 0; h < elapsedTime; ++h) {
                extraSprites[20].paintFrame(screenGraphics, 0, 468, y, 0, 0, 0);
                y -= 2;
            }
        }
        if (phase2 == 7) {
            drawPanel(graphics, 1, 1, 514, 4, -1);
        } else if (phase2 == 5) {
            if (isFinalRound) {
                drawPanel(graphics, 1, 1, 514, 4, -1);
            } else {
                drawPanel(graphics, 2, 0, 515, 5, -1);
            }
        }
        // Only phases 3 and 4 set showTimer, so the countdown appears in those two phases alone.
        if (showTimer != 0) {
            drawTimer(graphics);
        }
        // Shared copy step: either dirty bit puts the lower back-buffer area onto the screen once,
        // then both bits are cleared.
        if ((dirtyMask & 0x41) != 0) {
            graphics.setClip(0, 420, 480, 380);
            graphics.drawImage(backBuffer2, 0, 0, 0);
            dirtyMask |= 0x2;
            dirtyMask &= ~0x41;
        }
        if (phase2 == 7 && hintText3 != null) {
            fonts[0].setLineSpacing(9);
            String s5 = parseColorTags(hintText3);
            screenGraphics.setClip(0, 0, 480, 800);
            if (s5 != null) {
                fonts[0].setPalette(0);
                fonts[0].drawString(graphics, s5, 0, 550, 6);
            }
            fonts[0].setLineSpacing(5);
        }
        // The last panel pass is limited to the bottom 52 rows.
        screenGraphics.setClip(0, 748, 480, 52);
        safeDrawPanels();
    }

    private static void drawLevelCounter(Graphics graphics) {
        // Shows cursorLast + 1 over the number of entries, as long as cursorLast is still in
        // range. For example, cursorLast 2 with 10 entries draws "3/10".
        if (cursorLast < frameTable[worldIndex][levelIndex].length) {
            fonts[0].setPalette(0);
            fonts[0].drawString(graphics, new StringBuffer().append(cursorLast + 1).append("/").append(frameTable[worldIndex][levelIndex].length).toString(), 240, 799, 33);
        }
    }

    private static void drawTimer(Graphics graphics) {
        // Copying the back buffer into this small rectangle erases the digits from the previous
        // frame before new ones are drawn.
        graphics.setClip(360, 459, 105, 23);
        graphics.drawImage(backBuffer2, 0, 0, 0);
        // remaining time in ms
        int v = 60000 - elapsedMs;
        Bitmap font = fonts[0];

        // Palette 4 is used for the last ten seconds, including exactly 10000 ms left.
        if (v <= 10000) {
            fonts[0].setPalette(4);
        } else {
            fonts[0].setPalette(0);
        }
        int x = screenWidth() - 5;
        String s2 = getString(100);

        fonts[0].measureText(s2);
        // With 5 seconds or less left, the label shows only when the tenths digit of elapsedMs is
        // above 5. For example, elapsedMs 56700 gives 7, so it is drawn.
        if (v > 5000 || (((elapsedMs % 1000) / 100) > 5)) {
            fonts[0].drawString(graphics, s2, 399, 480, 40);
        }
        // The digits are placed to the left of the label using its measured width and one
        // character width, minus 10.
        x -= (Bitmap.measuredWidth + fonts[0].charWidth() - 10);
        // Two digits are drawn right to left: v 42000 gives a ones digit of 2, then a tens digit
        // of 4 one character further left. At the start, v 60000 shows "60".
        if (v >= 10000) {
            font.drawString(graphics, new StringBuffer().append("").append((v / 1000) % 10).toString(), x, 480, 40);
            x -= (fonts[0].charWidth() + 2);
            font.drawString(graphics, new StringBuffer().append("").append(v / 10000).toString(), x, 480, 40);
        } else if (v >= 5000) {
            font.drawString(graphics, new StringBuffer().append("").append((v / 1000) % 10).toString(), x, 480, 40);
        } else if (v >= 0) {
            if ((((elapsedMs % 1000) / 100) > 5)) {
                font.drawString(graphics, new StringBuffer().append("").append((v / 1000) % 10).toString(), x, 480, 40);
            }
        } else if ((((elapsedMs % 1000) / 100) > 5)) {
            font.drawString(graphics, "0", x, 480, 40);
        }
    }

    private static void drawScore(Graphics graphics) {
        fonts[0].setPalette(0);
        // Draws the text last stored by setTitle, already wrapped to 270 pixels.
        fonts[0].drawString(graphics, titleText, 26, 455, 0);
    }

    private static void drawHeader(Graphics graphics, int y) {
        fonts[0].setPalette(0);
        fonts[0].drawString(graphics, titleText, 20, y, 0);
    }

    private static void setTitle(String text) {
        Engine.titleText = text;
        // The stored title is wrapped to 270 pixels here, so drawScore and drawHeader can draw it
        // as it is.
        Engine.titleText = fonts[0].wrapText(Engine.titleText, 270);
    }

}
