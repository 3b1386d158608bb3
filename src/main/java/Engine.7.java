/*
 * Draws and drives several menu screens on the shared screenGraphics: a stats screen with rows of
 * five card icons, an equipment-slot screen, a sub-item list, and a choice track whose cells are
 * the modules of frame 0 of frameSprites[2]. updateState runs once per frame for the track. It
 * reads lastInput and key states, moves selectedIndex, and steps animState through the cursor
 * glide (1, 2), the panel opening (3) and panel navigation (4). It then repaints the headers, the
 * cells, the cursor, and either the detail panel or the description. counters[4] selects the mode:
 * 0 and 1 take input, and 2 advances by itself on a timer. collectChoices must run before
 * layoutCursor and updateState, because firstChoice and choiceCount index the module list.
 */
import java.util.Vector;

/**
 * The static sprite arrays and flags are shared by every instance. Instance fields hold the
 * cursor, the stats and the per-seat card state of the screen being shown.
 */
public final class Engine extends Rng {
    public String[] labels3;
    public static final int[][] LEVEL_TABLE;
    public static final int[][] costTable;
    /**
     * After [1], which holds a pair count, each row lists pairs starting at [2]. A pair's first
     * value (0 or 1) picks the label kind and its second value is an item id. countOwnedItems
     * treats first*8+second as a bit position in cardData[seat][0].
     */
    public static final int[][] layoutTable;
    public static boolean active;
    static int currentLevel2;
    static int frameCounter2;
    static Bitmap[] menuSprites;
    static Bitmap[] hudSprites;
    static Bitmap[] frameSprites;
    static Bitmap[] fonts;
    static Bitmap[] iconSprites;
    static Bitmap[] panelSprites;

    public static boolean soundOn;
    public static boolean paused;
    public int selectedIndex;
    /**
     * counters[0] selects the layoutTable row for drawSubItemList, and counters[4] selects the
     * track mode that updateState and layoutCursor branch on.
     */
    public int[] counters;
    public int[] itemCounts;
    public int baseIndex;
    public byte failCount;
    public int scrollOffset;
    public int lastTick;
    public int attemptIndex;
    public boolean dirty;
    public boolean needsRedraw;
    static int blinkCounter;
    static boolean animating2;
    static int animFrame2;
    static int cardWidth;
    static int cardHeight;
    static int creditsDisplay;
    static int lastTab;
    public boolean bossDefeated;
    public boolean backPressed;
    public boolean cancelled;
    public byte direction;
    public int frameTimer;
    public int frameLimit;
    public int frameGoal;
    public int menuHeight;
    public int pageCount;
    public int animFrame3;
    public int minTier;
    public int columnCount2;
    public byte cursorY = 0;
    public Painter overlay;
    public int bestRank;
    public int[] scores2;
    public int[] bestRankValues;
    public int anteTotal;
    public int[] armorIds;
    public int[] armorMods;
    /**
     * Feeds the third rank row (id 287) in drawStatRows, which shows the tier 10 minus this value.
     */
    public int cursorY2;
    public int[] extraSuits;
    public int[] extraFlags;
    public int counter;
    public int defPct;
    public int atkPct;
    public int doubles;
    public int bonus2;
    public int busts;
    public static boolean demoMode2;
    int charIndex;
    int actionCount;
    int basePosY;
    static int choiceCount;
    static int firstChoice;
    static int animState;
    int cursorX3;
    int cursorY4;
    /**
     * boxWidth and boxHeight hold the screen position the cursor glides toward during animState 1
     * and 2, not sizes.
     */
    int boxWidth;
    int boxHeight;
    /**
     * boxX is the row count of the detail panel: 2 for entry 0, otherwise the owned count of the
     * selected category. boxY is the highlighted row, kept in 0..boxX-1.
     */
    int boxX;
    int boxY;
    int holdTimer;
    int blinkPhase;
    /**
     * Rebuilt on every drawChoices call. Each element is an int[3] holding the cell state (0
     * normal, 1 selected, 2 beyond actionCount) and its x and y on screen.
     */
    Vector choiceList;
    /**
     * drawSectionHeaders records these as the positions of the left and right arrows beside the
     * title.
     */
    int buttonX1 = 0;
    int arrowRight = 0;
    int buttonY = 0;
    static int frameCount;
    String[] actionLabels;
    int[][] cardData;
    int currentSeat;
    static int lastInput;
    int lastY;
    int retryCount;
    short[] levelData;
    private static long lastInputTime;
    static boolean timedOut;

    /**
     * Draws one of two layouts starting at y. Without bonus it draws three rank rows (ids 285 to
     * 287), each with a tier label and a bar of five card icons. With bonus it draws six label and
     * value rows (ids 288 to 293), with each value right-aligned two pixels from the screen edge.
     */
    private void drawStatRows(int y, boolean bonus) throws Exception {
        int ascent = fonts[0].getAscent();
        int descent = fonts[0].getDescent();
        int row = 0;
        int firstId;
        int rowCount;
        if (!bonus) {
            firstId = 285;
            rowCount = 3;
        } else {
            // The bonus layout starts one text line lower.
            y += ascent + descent;
            firstId = 288;
            rowCount = 6;
        }
        for (; row < rowCount; row++) {
            String label = getLocalizedString(firstId + row);
            // rowCount is 6 only in the bonus layout, so this test tells the two layouts apart.
            if (rowCount == 6) {
                drawLabel(fonts[0], 0, label, 2, y, 20);
                String value = "";
                switch (firstId + row) {
                    case 288:
                        value += counter;
                        break;
                    case 289:
                        value += atkPct + "%";
                        break;
                    case 290:
                        value += defPct + "%";
                        break;
                    case 291:
                        value += bonus2 + "%";
                        break;
                    case 292:
                        value += doubles + "%";
                        break;
                    case 293:
                        value += busts + "%";
                        break;
                }
                drawLabel(fonts[0], 1, value, screenWidth() - 2, y, 24);
                y += (ascent + descent) << 1;
            } else {
                drawLabelAt(fonts[0], 0, label, screenWidth() >> 1, y, screenWidth(), screenHeight() - y, 0, 17);
                // The centred label is drawn in a box reaching the screen bottom, and y then moves
                // down by levelData[0] line heights.
                y += (ascent + descent) * levelData[0];
            }
            // Only the three rank rows get a card bar. In the bonus layout the ids start at 288,
            // so this test never passes there.
            if (firstId + row == 285 || firstId + row == 287 || firstId + row == 286) {
                int tier;
                if (firstId + row == 286) {
                    // The tier is 10 minus the stored value. For example, anteTotal 3 gives tier 7
                    // and the text getText(204). Only tiers 0 to 9 get a label and the active
                    // palette; a stored value of 0 or less, or above 10, leaves the bar on palette
                    // 1.
                    tier = 10 - anteTotal;
                } else if (firstId + row == 285) {
                    tier = 10 - bestRank;
                } else {
                    tier = 10 - cursorY2;
                }
                if (tier < 10 && tier >= 0) {
                    drawLabel(fonts[0], 0, getText(197 + tier), screenWidth() >> 1, y, 17);
                }
                int iconY;
                int barY = (iconY = y + (ascent + descent)) + (menuSprites[1].getFrameHeight(0) >> 1);
                int barW;
                // The span is five frames plus four gaps of a quarter frame each. With a frame
                // width of 40 that is 200 + 40 = 240, and on a 480-wide screen barX = 120 + 20 =
                // 140.
                int barSpan = (barW = menuSprites[1].getFrameWidth(0) * 5) + (menuSprites[1].getFrameWidth(0) >> 2) * 4;
                int barX = (screenWidth() - barSpan >> 1) + (menuSprites[1].getFrameWidth(0) >> 1);
                if (tier < 10 && tier >= 0) {
                    menuSprites[1].setPalette(0);
                } else {
                    menuSprites[1].setPalette(1);
                }
                for (int cell = 0; cell < 5; cell++) {
                    int code;
                    if (firstId + row == 286) {
                        // Each id owns four consecutive frames, and the modifier picks one of
                        // them. For example, id 12 with modifier 3 draws frame 51.
                        code = armorIds[cell] * 4 + armorMods[cell];
                    } else if (firstId + row == 285) {
                        code = scores2[cell] * 4 + bestRankValues[cell];
                    } else {
                        code = extraSuits[cell] * 4 + extraFlags[cell];
                    }
                    // A negative code, or a bar on the inactive palette, draws the blank sub-frame
                    // instead of a card.
                    if (code >= 0 && menuSprites[1].getPalette() == 0) {
                        menuSprites[1].drawFrame(screenGraphics, code, barX, barY + 4, 0, 0, 0);
                    } else {
                        menuSprites[1].drawSubFrame(screenGraphics, 0, 0, barX, barY + 4, 0, 0, 0);
                    }
                    // Each icon steps by a frame plus a quarter-frame gap, which is 50 pixels with
                    // the 40-pixel frame above.
                    barX += menuSprites[1].getFrameWidth(0) + (menuSprites[1].getFrameWidth(0) >> 2);
                }
                // The next row starts below the icon band plus one ascent.
                y = iconY + (menuSprites[1].getFrameHeight(0) + ascent + 0);
            }
        }
    }

    /**
     * Repaints the whole stats screen only when needsRedraw is set. The stat rows start a quarter
     * of the way down the screen, less two ascents.
     */
    private void redrawAll(boolean bonus) throws Exception {
        if (needsRedraw) {
            int ascent = fonts[0].getAscent();
            int y = (screenHeight() >> 2) - (ascent << 1) + 0;
            drawStatusScreen();
            drawSoftKeys();
            showHelpMessage();
            drawStatRows(y, bonus);
            needsRedraw = false;
        }
    }

    /**
     * Draws three slots. Slot s reads its rank value from getSlotValue(5 + s*6) and its five cards
     * from the next five entries; for example, slot 1 uses 11 for the rank and 12 to 16 for the
     * cards.
     */
    private void drawEquipmentSlots() throws Exception {
        int ascent = fonts[0].getAscent();
        int descent = fonts[0].getDescent();
        if (!needsRedraw) {
            return;
        }
        drawStatusScreen();
        drawSoftKeys();
        showStageHint();
        int slotY = fonts[2].getAscent() << 1;
        slotY += 20 + 34;
        int barW;
        int barSpan = (barW = menuSprites[1].getFrameWidth(0) * 5) + (menuSprites[1].getFrameWidth(0) >> 2) * 4;
        int barX = (screenWidth() - barSpan >> 1) + (menuSprites[1].getFrameWidth(0) >> 1);
        menuSprites[1].setPalette(0);
        for (int slot = 0; slot < 3; slot++) {
            int cellX = barX;
            drawLabel(fonts[0], 1, getLocalizedString(89 + slot), screenWidth() >> 1, slotY, 17);
            int rowY = slotY + (ascent + descent + 10);
            int rank;
            int nextY;
            // A stored rank value of 0 or less gives a rank of 10 or more. That slot shows
            // getText(281) and five blank cells.
            if ((rank = 10 - getSlotValue(5 + slot * 6)) >= 10) {
                drawLabel(fonts[0], 0, getText(281), screenWidth() >> 1, rowY, 17);
                nextY = rowY + ((menuSprites[1].getFrameHeight(0) >> 1) + ascent + descent + 20);
                for (int cell = 1; cell <= 5; cell++) {
                    menuSprites[1].drawSubFrame(screenGraphics, 0, 0, cellX, nextY + 0, 0, 0, 0);
                    cellX += menuSprites[1].getFrameWidth(0) + (menuSprites[1].getFrameWidth(0) >> 2);
                }
            } else {
                drawLabel(fonts[0], 0, getText(197 + rank), screenWidth() >> 1, rowY, 17);
                nextY = rowY + ((menuSprites[1].getFrameHeight(0) >> 1) + ascent + 20);
                for (int cell = 1; cell <= 5; cell++) {
                    int value;
                    // Values below 32767 are packed, with the id in the low 13 bits and the
                    // modifier in bits 13 and 14. For example, 16389 gives id 5, modifier 2 and
                    // frame 22. Any larger value draws hudSprites[4] frame 3 instead.
                    if ((value = getSlotValue(5 + slot * 6 + cell)) < 32767) {
                        menuSprites[1].drawFrame(screenGraphics, (value & 0x1fff) * 4 + (value >> 13 & 3), cellX, nextY + 0, 0, 0, 0);
                    } else {
                        hudSprites[4].drawFrame(screenGraphics, 3, cellX, nextY + 0, 0, 0, 0);
                    }
                    cellX += menuSprites[1].getFrameWidth(0) + (menuSprites[1].getFrameWidth(0) >> 2);
                }
            }
            slotY = nextY + (ascent + descent + (menuSprites[1].getFrameHeight(0) >> 1) + 0);
        }
        needsRedraw = false;
    }

    /**
     * Counts the layoutTable rows in which the current seat owns at least one item.
     */
    private int countUnlockedItems() {
        int count = 0;
        int mode = counters[4];
        for (int idx = 0; idx < layoutTable.length; idx++) {
            if (countOwnedItems(idx) != 0) {
                count++;
            }
        }
        // Mode 0 is raised to at least 2. layoutCursor's actionCount is then at least 3, so the
        // starting index 1 there is never the last entry.
        if (mode == 0 && count < 2) {
            count = 2;
        }
        return count;
    }

    /**
     * Counts the pairs of layoutTable[index] whose bit is set in cardData[currentSeat][0]. For
     * example, the pair (1, 3) tests bit 11.
     */
    private int countOwnedItems(int index) {
        int count = 0;
        for (int bit = 0; bit < layoutTable[index][1]; bit++) {
            if ((cardData[currentSeat][0] >> layoutTable[index][2 + (bit << 1)] * 8 + layoutTable[index][2 + (bit << 1) + 1] & 1) == 1) {
                count++;
            }
        }
        return count;
    }

    /**
     * Lists the pairs of layoutTable[counters[0]] under the title getText(268 + row), highlighting
     * the line at charIndex. Kinds 0 and 1 get the prefix 250 or 251 followed by the item number.
     * Pairs of any other kind print nothing, but y still advances.
     */
    private void drawSubItemList() throws Exception {
        int ascent = fonts[3].getAscent();
        int descent = fonts[3].getDescent();
        if (needsRedraw) {
            int baseY = basePosY;
            int idx = counters[0];
            drawStatusScreen();
            drawLabel(fonts[2], 0, getText(268 + idx), screenWidth() >> 1, screenHeight() >> 4, 17);
            drawSoftKeys();
            int y = baseY + (ascent + descent);
            for (int i = 0; i < actionCount; i++) {
                int sel = 0;
                if (charIndex == i) {
                    sel = 1;
                }
                if (layoutTable[idx][2 + (i << 1)] == 0) {
                    drawLabelLine(getText(250) + " " + layoutTable[idx][2 + (i << 1) + 1], y, sel, false);
                }
                if (layoutTable[idx][2 + (i << 1)] == 1) {
                    drawLabelLine(getText(251) + " " + layoutTable[idx][2 + (i << 1) + 1], y, sel, false);
                }
                y += (ascent + descent) << 1;
            }
            needsRedraw = false;
        }
    }

    /**
     * Module id 8 marks a choice cell. firstChoice stays -1 when there is no such module. Later
     * code addresses the k-th choice as module firstChoice + k.
     */
    private void collectChoices() {
        choiceCount = 0;
        firstChoice = -1;
        blinkPhase = 0;
        for (int i = 0; i < frameSprites[2].getModuleCount(0); i++) {
            if (frameSprites[2].getModuleId(0, i) == 8) {
                choiceCount += 1;
                if (firstChoice == -1) {
                    firstChoice = i;
                }
            }
        }
    }

    /**
     * Sets each of the three panel sprites to animation 0 and restarts it.
     */
    private static void resetPanels() {
        frameSprites[2].setAnimation(0, 0, -1, -1);
        frameSprites[2].resetAnimation();
        frameSprites[3].setAnimation(0, 0, -1, -1);
        frameSprites[3].resetAnimation();
        frameSprites[4].setAnimation(0, 0, -1, -1);
        frameSprites[4].resetAnimation();
    }

    /**
     * The drawing methods here dereference these three sprites, so they must be assigned again
     * before the track is drawn.
     */
    private static void clearPanels() {
        frameSprites[2] = null;
        frameSprites[3] = null;
        frameSprites[4] = null;
    }

    /**
     * Sets the entry count and the starting selection for the mode, then places the cursor
     * straight on that cell without a glide. The offsets (half the screen width, 338 down) match
     * those drawChoices uses for the cells.
     */
    private void layoutCursor() {
        if (counters[4] == 2) {
            // Mode 2 runs from baseIndex to baseIndex+1, and updateState switches state after the
            // last of these.
            actionCount = baseIndex + 2;
            selectedIndex = baseIndex;
            holdTimer = 0;
        } else {
            // The extra entry is index 0, so category c sits at index c+1.
            actionCount = countUnlockedItems() + 1;
            if (counters[4] == 0) {
                selectedIndex = 1;
            } else {
                // A selectedIndex of -15 on entry starts at the first entry; any other value
                // starts at the last.
                if (selectedIndex == -15) {
                    selectedIndex = 0;
                } else {
                    selectedIndex = actionCount - 1;
                }
            }
            updateCursorCategory();
        }
        cursorX3 = frameSprites[2].getModuleX(0, selectedIndex + firstChoice) + (screenWidth() >> 1);
        cursorY4 = frameSprites[2].getModuleY(0, selectedIndex + firstChoice) + (20 + 318);
        animState = 0;
    }

    /**
     * Entry 0 gets two panel rows, which drawDetailPanel labels with texts 84 and 85. Any other
     * entry gets one row per owned item of category selectedIndex-1. The highlight always returns
     * to the top.
     */
    private void updateCursorCategory() {
        if (selectedIndex == 0) {
            boxX = 2;
        } else {
            boxX = countOwnedItems(selectedIndex - 1);
        }
        boxY = 0;
    }

    /**
     * Walks the modules of frame 0 in order. Modules with id 8 are cells and are counted by index;
     * every other module is painted as decoration at its own offset.
     */
    private void drawChoices() throws Exception {
        int halfW = screenWidth() >> 1;
        int index = 0;
        choiceList = new Vector();
        for (int i = 0; i < frameSprites[2].getModuleCount(0); i++) {
            int kind = frameSprites[2].getModuleId(0, i);
            int x = frameSprites[2].getModuleX(0, i);
            int y = frameSprites[2].getModuleY(0, i);
            if (kind == 8) {
                int[] cell = new int[3];
                // The first cell always uses frameSprites[4], and its state stays 0 because a new
                // int array starts at zero.
                if (index == 0) {
                    frameSprites[4].paintFrame(screenGraphics, 0, halfW + x, 20 + 318 + y, 0);
                } else if (index >= actionCount) {
                    frameSprites[3].paintFrame(screenGraphics, 2, halfW + x, 20 + 318 + y, 0);
                    cell[0] = 2;
                } else if (index == selectedIndex) {
                    if (timedOut) {
                    }
                    frameSprites[3].paintFrame(screenGraphics, 1, halfW + x, 20 + 318 + y, 0);
                    cell[0] = 1;
                } else {
                    frameSprites[3].paintFrame(screenGraphics, 0, halfW + x, 20 + 318 + y, 0);
                    cell[0] = 0;
                }
                cell[1] = halfW + x;
                cell[2] = 20 + 318 + y;
                choiceList.addElement(cell);
                index++;
            } else {
                frameSprites[2].paintModule(screenGraphics, kind, halfW + x, 20 + 318 + y, 0);
            }
        }
    }

    /**
     * Mode 2 shows no description. Otherwise it draws the heading 311 and a body that wraps inside
     * a box 15 pixels in from each side: text 337 for entry 0, or 326 + selectedIndex - 1.
     */
    private void drawDescription() throws Exception {
        if (counters[4] == 2) {
            return;
        }
        int ascent = fonts[0].getAscent();
        int descent = fonts[0].getDescent();
        int y = (20 + 258) + frameSprites[2].getFrameHeight(0);
        drawLabel(fonts[3], 4, getText(311), 240, y + 4 + 265, 17);
        int textY = y + ((descent + ascent << 1) + 20 + 235 + 0);
        if (selectedIndex == 0) {
            drawLabelAt(fonts[0], 0, getText(337), 15, textY - 0, screenWidth() - 30, screenHeight() - textY, 0, 20);
            return;
        }
        drawLabelAt(fonts[0], 0, getText(326 + selectedIndex - 1), 15, textY - 0, screenWidth() - 30, screenHeight() - textY, 0, 20);
    }

    /**
     * Draws crosshair lines through the cursor, clipped to the track band starting at y 278. Each
     * line stops one pixel short of the cell so the cell stays visible, and a rectangle is drawn
     * around it. The clip is then restored to the full screen.
     */
    private void drawCursorFrame() throws Exception {
        int cursorX = this.cursorX3;
        int rowY = cursorY4 - 0;
        int spriteW = frameSprites[3].getFrameWidth(0);
        int spriteH = frameSprites[3].getFrameHeight(0);
        setClip(0, (20 + 258), screenWidth(), (frameSprites[2].getFrameHeight(0)));
        setColor(12255232);
        drawLine(0, rowY, cursorX - 1 - (spriteW >> 1), rowY);
        drawLine((cursorX + (spriteW >> 1) + 1), rowY, screenWidth(), rowY);
        drawLine(cursorX, 0, cursorX, rowY - 1 - (spriteH >> 1));
        drawLine(cursorX, (rowY + (spriteH >> 1) + 1), cursorX, (screenHeight() + 0));
        drawRect(cursorX - 1 - (spriteW >> 1), rowY - 1 - (spriteH >> 1), spriteW + 1, spriteH + 1);
        setClip(0, 0, screenWidth(), screenHeight());
        if (animState == 0) {
            String text;
            if (selectedIndex == 0) {
                text = getText(336);
            } else {
                text = getText(268 + selectedIndex - 1);
            }
            // When idle, the entry name goes on the side facing the screen centre, to the left of
            // a cursor in the right half and to the right otherwise.
            if (cursorX > (screenWidth() >> 1)) {
                drawLabel(fonts[0], 0, text, cursorX - spriteW, rowY, 40);
            } else {
                drawLabel(fonts[0], 0, text, cursorX + spriteW, rowY, 36);
            }
        }
    }

    /**
     * The box height grows with the row count. For example, boxX 3 with a 20-pixel line gives 80 -
     * 15 = 65. Rows are drawn only once animState reaches 4.
     */
    private void drawDetailPanel() throws Exception {
        int ascent = fonts[3].getAscent();
        int descent = fonts[3].getDescent();
        int top = (20 + 258);
        int bottom = (boxX + 1) * (ascent + descent);
        setColor(6144);
        fillRect(70, 245, 20 + 318, bottom - 15);
        setColor(14344);
        drawRect(70, 245, 20 + 318, bottom - 15);
        if (animState != 4) {
            return;
        }
        int startX = (screenWidth() - 338 >> 1) + (menuSprites[2].getFrameHeight(1) << 2) / 3;
        int slot = 0;
        while (slot < boxX) {
            int hover = 0;
            if (boxY == slot) {
                hover = 1;
                menuSprites[2].paintFrame(screenGraphics, 1, startX, top + (descent >> 1) + 2 - 25, 0);
            }
            String rowLabel;
            if (selectedIndex != 0) {
                if (layoutTable[selectedIndex - 1][2 + (slot << 1)] == 0) {
                    rowLabel = getText(250);
                    getText(312 + layoutTable[selectedIndex - 1][2 + (slot << 1) + 1]);
                } else if (layoutTable[selectedIndex - 1][2 + (slot << 1)] == 1) {
                    rowLabel = getText(251);
                    getText(318 + layoutTable[selectedIndex - 1][2 + (slot << 1) + 1]);
                } else {
                    rowLabel = "";
                }
            } else {
                rowLabel = getText(84 + slot);
            }
            // Only the highlighted row also draws the description and a cost line below the track.
            if (boxY == slot) {
                int topY = (20 + 258) + frameSprites[2].getFrameHeight(0);
                drawLabel(fonts[3], 4, getText(311), screenWidth() >> 1, topY + 4 + 265, 17);
                int textY = topY + ((descent + ascent << 1) + 20 + 235 + 0);
                if (selectedIndex == 0) {
                    drawLabelAt(fonts[0], 0, getText(337), 15, textY - 0, screenWidth() - 30, screenHeight() - textY, 0, 20);
                } else {
                    drawLabelAt(fonts[0], 0, getText(326 + selectedIndex - 1), 15, textY - 0, screenWidth() - 30, screenHeight() - textY, 0, 20);
                    int descY = textY + ((descent + ascent) * levelData[0] + 0 + 2);
                    descY += 0;
                    String title = getText(324) + ":";
                    // measure leaves the width in Bitmap.lastWidth, which the following lines read
                    // to place the next text right after the title.
                    fonts[0].measure(title);
                    drawLabel(fonts[0], 1, title, 15, descY, 20);
                    int valueX = 15 + (Bitmap.lastWidth + fonts[0].getSpacing());
                    // Kind 0 items show costTable columns 5 and 7 with a second title between
                    // them; kind 1 items show LEVEL_TABLE column 4.
                    if (layoutTable[selectedIndex - 1][2 + (slot << 1)] == 0) {
                        int itemId = layoutTable[selectedIndex - 1][2 + (slot << 1) + 1];
                        String line = getLoadingLabel(costTable[itemId][5]) + "  ";
                        drawLabel(fonts[0], 0, line, valueX, descY, 20);
                        fonts[0].measure(line);
                        int col;
                        int colX = col = valueX + Bitmap.lastWidth;
                        String s3 = getText(325) + ":";
                        fonts[0].measure(s3);
                        int s3X;
                        // s3Base is the second title's width plus spacing, so the second value
                        // starts right after that title.
                        int s3Base = s3X = 0 + (Bitmap.lastWidth + fonts[0].getSpacing());
                        String s4 = getLoadingLabel(costTable[itemId][7]);
                        fonts[0].measure(s4);
                        int s4X;
                        // wrap the cost onto the next line when it does not fit
                        if (colX + (s3X + Bitmap.lastWidth) > screenWidth() - 15) {
                            // Example: with colX 400, a title 60 wide, a value 30 wide and a
                            // screen 480 wide, 490 exceeds 465. Both move to the next line at x
                            // 15.
                            descY += ascent + descent;
                            colX = 15;
                            s4X = s3Base + 15;
                        } else {
                            s4X = s3Base + colX;
                        }
                        drawLabel(fonts[0], 1, s3, colX, descY, 20);
                        drawLabel(fonts[0], 0, s4, s4X, descY, 20);
                    } else {
                        int itemId = layoutTable[selectedIndex - 1][2 + (slot << 1) + 1];
                        String line = getLoadingLabel(LEVEL_TABLE[itemId][4]);
                        drawLabel(fonts[0], 0, line, valueX, descY, 20);
                    }
                }
            }
            drawLabel(fonts[3], hover, rowLabel, startX + (menuSprites[2].getFrameHeight(1) >> 1), top + (descent >> 1) - 25, 20);
            top += ascent + descent + 10;
            slot++;
        }
    }

    /**
     * When needsRedraw is set it repaints the background, and in mode 1 it adds the seat label and
     * a value line from cardData[seat][1]. On other frames only the title band is cleared, by
     * redrawing the status screen within a clip. Then the title is drawn between its arrows, and
     * the arrow positions are recorded.
     */
    private void drawSectionHeaders() throws Exception {
        Bitmap font;
        int ascent = (font = fonts[0]).getAscent();
        int descent = font.getDescent();
        if (needsRedraw) {
            drawStatusScreen();
        }
        int x = screenWidth() >> 4;
        int y = 163 - 20;
        if (counters[4] == 1) {
            if (needsRedraw) {
                drawLabel(fonts[0], 0, getLabel(currentSeat), x, 163 - 20, 6);
            }
            int rowY = 163 - 20 + (ascent + descent);
            String line = getText(92) + ": ";
            font.measure(line);
            if (needsRedraw) {
                drawLabel(fonts[0], 0, line, x, rowY, 6);
                drawLabel(fonts[0], 0, getLoadingLabel(cardData[currentSeat][1]), x + Bitmap.lastWidth, rowY, 6);
            }
            y = rowY + (ascent + descent);
        }
        String label = getText(93) + ": ";
        font.measure(label);
        int textX = Bitmap.lastWidth + x;
        if (!needsRedraw) {
            setClip(0, y + 5, screenWidth(), ascent + descent + 3);
            drawStatusScreen();
            setClip(0, 0, screenWidth(), screenHeight());
        }
        drawLabel(fonts[0], 0, label, x, y - 0, 20);
        String title;
        if (selectedIndex == 0) {
            title = getText(336);
        } else {
            title = getText(268 + selectedIndex - 1);
        }
        font.measure(title);
        // This is the same test updateState uses to move left: mode 0 never goes below index 1,
        // and other modes never go below 0.
        if (selectedIndex > 0 && counters[4] != 0 || selectedIndex > 1 && counters[4] == 0) {
            drawCardRow(textX, y + 5, 1, 0, 16, 29, 18);
        }
        buttonX1 = textX + 1;
        buttonY = y + 5;
        textX += 60;
        drawLabel(fonts[0], 0, title, textX + 0, y - 0, 20);
        int arrowX = textX + (Bitmap.lastWidth + 15);
        // The right arrow is hidden on the last entry.
        if (selectedIndex != actionCount - 1) {
            drawCardRow(arrowX + 0, y + 5, 1, 0, 18, 29, 18);
            arrowRight = arrowX + 3 + 0;
        }
    }

    private void updateState() throws Exception {
        // In mode 2, every 800 ms of accumulated frameDelta advances one entry. With baseIndex 3,
        // the screen shows entry 3, moves to 4, and after the next 800 ms calls setState(12).
        if (counters[4] == 2) {
            // Away from baseIndex the timer also runs during a glide.
            if (selectedIndex != baseIndex || animState == 0) {
                holdTimer += Rng.frameDelta;
                if (holdTimer >= 800) {
                    holdTimer = 0;
                    if (selectedIndex - 1 == baseIndex || selectedIndex >= choiceCount - 1) {
                        setState(12);
                        return;
                    }
                    selectedIndex += 1;
                    animState = 1;
                    boxWidth = frameSprites[2].getModuleX(0, selectedIndex + firstChoice) + (screenWidth() >> 1);
                    boxHeight = frameSprites[2].getModuleY(0, selectedIndex + firstChoice) + (20 + 318);
                    needsRedraw = true;
                }
            }
        } else {
            // blinkPhase cycles through 0 to 3.
            blinkPhase = blinkPhase + 1 & 3;
            // Inputs 3 and 10 move left, and 4 and 12 move right. Each starts a glide toward the
            // new cell and recomputes the panel rows.
            if (lastInput == 3 || lastInput == 10) {
                if (selectedIndex > 0 && counters[4] != 0 || selectedIndex > 1 && counters[4] == 0) {
                    selectedIndex -= 1;
                    animState = 1;
                    boxWidth = frameSprites[2].getModuleX(0, selectedIndex + firstChoice) + (screenWidth() >> 1);
                    boxHeight = frameSprites[2].getModuleY(0, selectedIndex + firstChoice) + (20 + 318);
                    updateCursorCategory();
                    needsRedraw = true;
                    SoundPlayer.play(1, 16, 1, soundOn ? 100 : 0, 0);
                }
            } else if (lastInput == 4 || lastInput == 12) {
                if (selectedIndex < actionCount - 1) {
                    selectedIndex += 1;
                    animState = 1;
                    boxWidth = frameSprites[2].getModuleX(0, selectedIndex + firstChoice) + (screenWidth() >> 1);
                    boxHeight = frameSprites[2].getModuleY(0, selectedIndex + firstChoice) + (20 + 318);
                    updateCursorCategory();
                    needsRedraw = true;
                    SoundPlayer.play(1, 16, 1, soundOn ? 100 : 0, 0);
                }
            } else if (animState == 0 && (Rng.keyStates[18] < 0 || Rng.keyStates[5] < 0 || Rng.keyStates[11] < 0 || timedOut && System.currentTimeMillis() - lastInputTime > 500L)) {
                timedOut = true;
                if (counters[4] == 0) {
                    handleKeyAction();
                } else if (counters[4] == 1) {
                    // frameCount is -1 only when the entry has no panel rows, and state 3 then
                    // returns to idle instead of opening the panel.
                    frameCount = boxX - 1;
                    animState = 3;
                    needsRedraw = true;
                    lastInput = -1;
                    SoundPlayer.play(1, 17, 1, soundOn ? 100 : 0, 0);
                }
            } else if (lastInput == 19) {
                timedOut = false;
                if (animState < 3) {
                    handleKeyAction();
                    return;
                }
                animState = 0;
                needsRedraw = true;
            }
        }
        switch (animState) {
            case 1:
                // Each frame covers half the remaining distance, for example 100 to 180 via 140,
                // 160, 170, 175, 177, 178, 179. Once the half-step reaches 0, state 2 snaps to the
                // target. For negative distances, >> 1 rounds down, so the step stays at -1 until
                // the distance is 0.
                cursorX3 += (boxWidth - cursorX3 >> 1);
                cursorY4 += (boxHeight - cursorY4 >> 1);
                if (boxWidth - cursorX3 >> 1 == 0 && boxHeight - cursorY4 >> 1 == 0) {
                    animState = 2;
                }
                needsRedraw = true;
                break;
            case 2:
                cursorX3 = boxWidth;
                cursorY4 = boxHeight;
                animState = 0;
                needsRedraw = true;
                break;
            case 3:
                if (frameCount == -1) {
                    animState = 0;
                    break;
                }
                animState = 4;
                needsRedraw = true;
                break;
            case 4:
                // Up (1, 8) and down (2, 14) keep boxY within 0..boxX-1. Confirm (5, 11, 18) goes
                // to handleKeyAction and skips drawing unless demoMode2 is set.
                if (lastInput == 1 || lastInput == 8) {
                    if (boxY > 0) {
                        boxY -= 1;
                        needsRedraw = true;
                        SoundPlayer.play(1, 16, 1, soundOn ? 100 : 0, 0);
                        break;
                    }
                } else if (lastInput == 2 || lastInput == 14) {
                    if (boxY < boxX - 1) {
                        boxY += 1;
                        needsRedraw = true;
                        SoundPlayer.play(1, 16, 1, soundOn ? 100 : 0, 0);
                        break;
                    }
                } else if (lastInput == 5 || lastInput == 11 || lastInput == 18) {
                    handleKeyAction();
                    if (!demoMode2) {
                        return;
                    }
                }
                break;
        }
        // Shown once in mode 0: it saves currentLevel2 and frameCounter2, then names the last
        // unlocked category (268 + count - 1). The block at the end sets attemptIndex to -1 so
        // this does not repeat.
        if (counters[4] == 0 && attemptIndex == 1) {
            lastY = currentLevel2;
            retryCount = frameCounter2;
            setPanelIcons(1, -1);
            showMessage(getText(309) + " \\3" + getText(268 + countUnlockedItems() - 1), false);
        }
        drawSectionHeaders();
        drawChoices();
        drawCursorFrame();
        // In mode 1 the detail panel replaces the description while it is opening or open.
        if (animState >= 3 && counters[4] == 1) {
            drawDetailPanel();
        } else {
            drawDescription();
        }
        if (counters[4] != 2) {
            drawSoftKeys();
        }
        // In demo mode needsRedraw stays set, so every frame repaints fully.
        if (!demoMode2) {
            needsRedraw = false;
        }
        if (counters[4] == 0 && attemptIndex == 1) {
            // This forces a full repaint on the next frame after the message.
            needsRedraw = true;
            attemptIndex = -1;
        }
    }

    /**
     * Creates a single seat with an empty label and a 28-int card record, and selects seat 0.
     */
    private void initSlots() {
        actionLabels = new String[1];
        for (int i = 0; i < 1; i++) {
            actionLabels[0] = "";
        }
        cardData = new int[1][];
        for (int i = 0; i < 1; i++) {
            cardData[0] = new int[28];
        }
        currentSeat = 0;
    }

    /**
     * Stores the label for the tab, makes it the current seat and clears its slot. It then
     * rewrites word 0 so that the low 24 bits are kept, bit 24 takes the low bit of flags, and
     * everything higher is cleared. For example, 0x12345678 with flags 1 becomes 0x01345678.
     */
    private void setTabState(int tab, String label, byte flags) {
        setLabel(label, tab);
        currentSeat = tab;
        clearSlot();
        cardData[currentSeat][0] = cardData[currentSeat][0] & 0xffffff | (flags & 1) << 24;
        getSaveData();
    }
}
