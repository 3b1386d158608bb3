/**
 * Engine keeps a 28-int record per seat in cardData, picked by currentSeat, and drives the menus,
 * the history chart and per-entry value editing from it. pushPackedValue stores value pairs in
 * record slots 23 to 27 and counts them in slot 2, getPackedValue reads them back, and
 * drawGraphPanel plots them as two lines. moveCursor moves charIndex through the entries of the
 * menu row on top of stateStack, skipping entries it can't select. getEntryText, getEntrySuffix
 * and handleEntryInput branch on each entry's menuTable[m][0]. getEntryText can also rewrite
 * menuTable[..][3], which changes what moveCursor may later select. The shared fields needsRedraw,
 * lastInput, cooldownTimer and screenState carry state between these calls.
 */
public final class Engine extends Rng {
    public static boolean musicEnabled;
    public static final int[][] LEVEL_TABLE;
    static Bitmap[] fonts;
    static Bitmap[] buttonSprites;
    static Bitmap[] barSprites;
    public String[] labels;
    public static boolean soundOn;
    public static boolean paused;
    public StringBuffer textBuffer;
    public int[] counters;
    public int[] itemCounts;
    public int screenState;
    public byte exitStep;
    public byte failCount;
    public int scrollOffset;
    public int lastTick;
    public static Table gameState;
    public int chipsMin;
    public int bonus;
    public int bonusB;
    public int animFrame4;
    public boolean needsRedraw;
    static int blinkCounter;
    static int animFrame2;
    public int columnCount2;
    public boolean canBuy;
    public int[] cardRanks;
    public byte cursorX = 0;
    public Painter overlay;
    public int[] armorIds;
    public int[] extraSuits;
    public int[] extraFlags;
    public int defPct;
    public int busts;
    public int bestScore;
    public byte[] flagBytes;
    public static boolean demoMode2;
    static int cooldownTimer;
    int[] stateStack;
    int stackDepth;
    int charIndex;
    int actionCount;
    static final short[][] menuTable;
    int boxWidth;
    String[] slotNames;
    int[][] cardData;
    int currentSeat;
    static int lastInput;
    static int cooldown;
    int fadeStep;
    static boolean autoScroll2;
    static boolean confirmBuy;
    public static boolean bonusActive;
    public static boolean cancelPressed;
    public static int currentPage;
    public static boolean bossFightActive;

    /**
     * Zeroes all 28 slots of the current seat's record, then sets bit 0 of slot 0, so a cleared
     * record reads 1 in slot 0 and 0 in slot 2 (the pair count).
     */
    private void clearSlot() {
        for (int st = 0; st < 28; st++) {
            cardData[currentSeat][st] = 0;
        }
        cardData[currentSeat][1] = 0;
        cardData[currentSeat][2] = 0;

        cardData[currentSeat][0] |= 1;

        // 栈默认填 -1（未使用），栈1-5映射为 [23+i]
        for (int i = 0; i < 5; i++) {
            cardData[currentSeat][23 + i] = -1;
        }

        for (int st = 0; st < 3; st++) {
            cardData[currentSeat][5 + 6 * st] = 0;
        }
    }

    /**
     * Stores the name and then calls getSaveData, so every rename goes through that call right
     * after the array changes.
     */
    private void setLabel(String st, int v) {
        slotNames[v] = st;
        getSaveData();
    }

    private String getLabel(int v) {
        return slotNames[v];
    }

    /**
     * Returns -1 when no seat is selected and 0 for an index outside 0..27, so a caller can't tell
     * an out-of-range read from a stored 0.
     */
    private int getSlotValue(int st) {
        if (currentSeat == -1) return -1;
        if (st < 0 || st >= 28) return 0;
        return cardData[currentSeat][st];
    }

    /**
     * Ignores writes silently when no seat is selected or the index is outside 0..27.
     */
    private void setSlotValue(int st, int v) {
        if (currentSeat == -1) return;
        if (st < 0 || st >= 28) return;
        cardData[currentSeat][st] = v;
    }

    // 每个栈项把两个值打包：低16位与高16位；st 为 true 取低16位
    private int getPackedValue(int v, boolean st) {
        // While counters[4] is 0 or 2, every index reads as 0 and never as -1, so drawGraphPanel's
        // loops run all five points at value 0.
        if (counters[4] == 0 || counters[4] == 2) {
            return 0;
        }
        if (cardData[currentSeat][23 + v] == -1) return -1;
        if (v < 0 || v >= 5) return -1;
        int r;
        if (st) {
            r = cardData[currentSeat][23 + v] & 65535;
        } else {
            // The arithmetic shift keeps the sign, so a high half of 0x8000 or more comes back
            // negative; for a stored 0x00320014 this returns 50, and the low branch returns 20.
            r = (cardData[currentSeat][23 + v] & -65536) >> 16;
        }

        return r;
    }

    // 栈未满时追加；满5项后新值放入末尾，其余依次前移
    private void pushPackedValue(int st, int v) {
        int s;
        // Slot 2 holds how many pairs have been pushed; below 5 it is also the index of the next
        // free stack slot.
        if ((s = cardData[currentSeat][2]) < 5) {
            // Packs the first value into the low 16 bits and the second into the high 16 bits; st
            // = 20, v = 50 gives 0x00320014.
            cardData[currentSeat][23 + s] = (st & 65535) | ((v & 65535) << 16);
        } else {
            int pv = (st & 65535) | ((v & 65535) << 16);
            // Walks from slot 27 down to slot 23, writing the carried value and picking up the old
            // one: the new pair lands in 27, old 27 moves to 26, and so on, and old 23 falls off.
            for (int u = 4; u >= 0; u--) {
                int h = cardData[currentSeat][23 + u];
                cardData[currentSeat][23 + u] = pv;
                pv = h;
            }
        }
        // The count keeps rising past 5; other code only tests it against 5 and 1, so a full stack
        // stays in shift mode.
        cardData[currentSeat][2]++;
    }

    /**
     * The parameter shadows the field. Only when it names the active seat is the record cleared
     * and the selection moved to seat 0; the name is always emptied, which makes getEntryText fall
     * back to its default text for that seat.
     */
    private void resetScreen(int currentSeat) {
        if (currentSeat == this.currentSeat) {
            clearSlot();
            this.currentSeat = 0;
        }
        slotNames[currentSeat] = "";
        // 重置常用的“模式/选择”类标志
        exitStep = 0;
        failCount = 0;
        scrollOffset = 0;
        autoScroll2 = false;
        confirmBuy = false;
        bonusActive = false;
        cancelPressed = false;
        bossFightActive = false;
        flagBytes[129] = 0;

        // 清理并重建相关数据视图
        resetRecord();
        getSaveData();
        loadRecord();
        loadUnlockedFlags();
        loadFlagBits();
        loadEventBuffer();
        loadTableSettings();

    }
    private void drawHintBox() throws Exception {
        // blink(500) switches the style index between 1 and 0, and the text is centred on screen
        // and wrapped to the screen width minus 16.
        drawLabelAt(fonts[0], (blink(500)) ? 1 : 0, getText(359), Rng.screenWidth() >> 1, Rng.screenHeight() >> 1, Rng.screenWidth() - 16, Rng.screenHeight(), 0, 3);
    }

    private void drawGraphPanel() throws Exception {
        int chartHeight = Rng.screenHeight() / 3;
        // When nothing is marked for redraw, only the hint is refreshed, and only while fewer than
        // two pairs exist, so it keeps blinking.
        if (!needsRedraw) {
            if (cardData[currentSeat][2] <= 1)
                drawHintBox();
            return;
        }
        // The plot uses the screen height over 3 as its top, half the screen height as its height
        // and a sixth of the width per column; point i sits at x = (i + 1) * width / 6, so five
        // points span 1/6 to 5/6 of the width.
        int chartWidth = Rng.screenWidth() / 6;
        int chartCenterY = Rng.screenHeight() >> 1;
        int chartStepY = (chartCenterY) / 10;

        drawStatusScreen();

        Rng.setDrawColor(0);
        // Fills a black band 150 pixels tall across the top before the panels are drawn over it.
        Rng.fillRect(0, 0, Rng.screenWidth(), 150);
        drawPanels();

        // A line needs at least two points, so with 0 or 1 pairs only the hint is drawn and the
        // redraw flag is cleared.
        if (cardData[currentSeat][2] <= 1) {
            drawHintBox();
            needsRedraw = false;
            return;
        }

        showHelpMessage();

        drawLabel(fonts[0], 4, getText(357), 240, 143, 3);
        drawLabel(fonts[0], 9, getText(356), 240, 170, 3);

        Rng.setDrawColor(3355443);
        // The colour 0x333333 draws dark grey vertical grid lines at columns 2 to 5; column 1 is
        // covered by the axis drawn later.
        for (int i = 1; i < 5; i++) {
            Rng.drawLine(chartWidth + i * chartWidth, chartHeight + chartCenterY + 8, chartWidth + i * chartWidth, chartHeight + 8);
        }

        // 绘制第一条曲线（低16位的值）
        int lastX = -1, lastY = -1;
        int p0 = 0, fr = 0;

        Rng.setDrawColor(65280);
        // The loop stops at the first unused slot (-1), so only the pairs pushed so far are
        // joined.
        for (int i = 0; i < 5 && getPackedValue(i, true) != -1; i++) {
            int x = chartWidth + i * chartWidth;
            // Maps 0..100 from the plot bottom upward; the integer division makes the scale whole
            // pixels per unit. With a 480-pixel screen the top is 160 and the height 240, giving 2
            // pixels per unit, so 50 lands at 160 + 240 - 100 = 300, before the shared +8 offset.
            int y = chartHeight + chartCenterY - (chartCenterY / 100) * getPackedValue(i, true);
            if (lastX != -1 && lastY != -1 && x != -1 && y != -1)
                Rng.drawLine(lastX, lastY + 8, x, y + 8);

            lastX = x;
            lastY = y;
        }

        // 绘制第二条曲线（高16位的值）
        lastX = -1;
        lastY = -1;
        Rng.setDrawColor(16711680);
        for (int i = 0; i < 5 && getPackedValue(i, false) != -1; i++) {
            int x = chartWidth + i * chartWidth;
            // The second line is raised by one pixel so it stays visible where both values are
            // equal.
            int y = chartHeight + chartCenterY - (chartCenterY / 100) * getPackedValue(i, false) - 1;

            if (lastX != -1 && lastY != -1 && x != -1 && y != -1)
                Rng.drawLine(lastX, lastY + 8, x, y + 8);

            lastX = x;
            lastY = y;
        }

        // 绘制坐标轴
        Rng.setDrawColor(16777215);
        // Draws 11 ticks one tenth of the plot height apart and labels them 10 at the top down to
        // 0 at the bottom, right-aligned left of the axis.
        for (int a = 0; a <= 10; a++) {
            Rng.drawLine(chartWidth, chartHeight + a * chartStepY + 8, chartWidth - (chartWidth >> 3), chartHeight + a * chartStepY + 8);
            drawLabel(fonts[0], 0, ((new StringBuffer()).append("").append(10 - a).toString()), chartWidth - (chartWidth >> 2), chartHeight + a * chartStepY + 8, 10);
        }

        drawLabel(fonts[0], 0, getText(278), Rng.screenWidth() - chartWidth, chartHeight + chartCenterY + chartStepY + 8, 3);

        Rng.drawLine(chartWidth, chartHeight + chartCenterY + 8, Rng.screenWidth() - chartWidth, chartHeight + chartCenterY + 8);
        Rng.drawLine(chartWidth, chartHeight + chartCenterY + 8, chartWidth, chartHeight + 8);

        drawLabel(fonts[0], 4, getText(352), 20, 233, 3);
        drawLabel(fonts[0], 0, " / ", 30, 233, 3);
        drawLabel(fonts[0], 9, getText(355), 40, 233, 3);

        drawLabel(fonts[0], 4, getText(354), 20, 703, 3);
        drawLabel(fonts[0], 0, " / ", 30, 703, 3);
        drawLabel(fonts[0], 9, getText(353), 40, 703, 3);

        needsRedraw = false;
    }


    /**
     * Moves charIndex one step for up (lastInput 1 or 8) or down (2 or 14), wrapping at both ends.
     * Entry kind is menuTable[entry][3], and the entries of the current menu start at column 6 of
     * its row.
     */
    private void moveCursor() {
        int canMove = 0, random = 0;
        //是否存在可交互条目（类型 0 或 2）
        for (int u = 0; canMove == 0 && u < actionCount; u++) {
            short type;
            if ((type = menuTable[menuTable[stateStack[stackDepth]][6 + u]][3]) == 0 ||
                    type == 2) {
                canMove = 1;
            }
        }

        if (canMove == 0)
            return;

        int oldCharIndex = charIndex;
        // 上
        if (lastInput == 1 || lastInput == 8) {
            if (charIndex > 0) {
                charIndex--;
                // An entry marked -2 in column 1 and 5 in column 0 is passed over while IgpChecker
                // reports it unavailable.
                if (menuTable[menuTable[stateStack[stackDepth]][6 + charIndex]][1] == -2
                        && menuTable[menuTable[stateStack[stackDepth]][6 + charIndex]][0] == 5
                        && !IgpChecker.isAvailable()) charIndex--;
                if (menuTable[menuTable[stateStack[stackDepth]][6 + charIndex]][3] == 3) {
                    charIndex--;
                    if (charIndex < 0) charIndex = actionCount - 1;
                }
            } else {
                charIndex = actionCount - 1;
            }

            needsRedraw = true;

            // Screens 36 and 38 let the cursor rest on any entry, so the skip rules and the move
            // sound are both bypassed there.
            if (screenState == 36 || screenState == 38) return;

            // 不可选的条目继续跳过
            if (menuTable[menuTable[stateStack[stackDepth]][6 + charIndex]][1] == -1
                    || menuTable[menuTable[stateStack[stackDepth]][6 + charIndex]][3] == 4
                    || menuTable[menuTable[stateStack[stackDepth]][6 + charIndex]][3] == 10
                    || menuTable[menuTable[stateStack[stackDepth]][6 + charIndex]][3] == 5
                    || menuTable[menuTable[stateStack[stackDepth]][6 + charIndex]][3] == 6
                    || menuTable[menuTable[stateStack[stackDepth]][6 + charIndex]][3] == 13
                    || menuTable[menuTable[stateStack[stackDepth]][6 + charIndex]][3] == 1
                    || menuTable[menuTable[stateStack[stackDepth]][6 + charIndex]][3] == 14) {
                // Marking the old index as -1 keeps this outer call from playing the move sound;
                // the recursive call takes one more step in the same direction with the same
                // lastInput and plays the sound once itself.
                oldCharIndex = -1;
                moveCursor();
            }
        }
        // 下
        if (lastInput == 2 || lastInput == 14) {
            if (charIndex < actionCount - 1) {
                charIndex++;
                if (menuTable[menuTable[stateStack[stackDepth]][6 + charIndex]][1] == -2
                        && menuTable[menuTable[stateStack[stackDepth]][6 + charIndex]][0] == 5
                        && !IgpChecker.isAvailable()) charIndex++;
                // Unlike the up branch, one step over a kind-3 entry has no wrap check here.
                if (menuTable[menuTable[stateStack[stackDepth]][6 + charIndex]][3] == 3) charIndex++;
            } else {
                charIndex = 0;
            }

            needsRedraw = true;

            if (screenState == 36 || screenState == 38) return;

            // 不可选的条目继续跳过
            if (menuTable[menuTable[stateStack[stackDepth]][6 + charIndex]][1] == -1
                    || menuTable[menuTable[stateStack[stackDepth]][6 + charIndex]][3] == 4
                    || menuTable[menuTable[stateStack[stackDepth]][6 + charIndex]][3] == 10
                    || menuTable[menuTable[stateStack[stackDepth]][6 + charIndex]][3] == 5
                    || menuTable[menuTable[stateStack[stackDepth]][6 + charIndex]][3] == 6
                    || menuTable[menuTable[stateStack[stackDepth]][6 + charIndex]][3] == 13
                    || menuTable[menuTable[stateStack[stackDepth]][6 + charIndex]][3] == 1
                    || menuTable[menuTable[stateStack[stackDepth]][6 + charIndex]][3] == 14) {
                oldCharIndex = -1;
                moveCursor();
            }
        }

        if (needsRedraw) {

            if (screenState == 36) return;

            // A kind-9 entry sets the panel icons from the text buffer: more than two characters
            // gives 1, otherwise -1; other entries use the icon values in columns 4 and 5 of the
            // menu row, unless demoMode2 is set.
            if (charIndex < actionCount && menuTable[menuTable[stateStack[stackDepth]][6 + charIndex]][3] == 9) {
                if (textBuffer.length() > 2) {
                    setPanelIcons(1, menuTable[stateStack[stackDepth]][5]);
                } else {
                    setPanelIcons(-1, menuTable[stateStack[stackDepth]][5]);
                }
            } else if (!demoMode2) {
                setPanelIcons(menuTable[stateStack[stackDepth]][4], menuTable[stateStack[stackDepth]][5]);
            }

        }

        // The click plays only when the index really changed and was not suppressed; soundOn picks
        // volume 100 or 0.
        if (oldCharIndex != charIndex && oldCharIndex != -1
                && charIndex < actionCount) {
            SoundPlayer.play(1, 16, 1, soundOn ? 100
                    : 0, 0);
        }

    }


    private String getEntryText(int m) {
        String val;

        // 动态条目按类型 [0] 生成文本
        switch (menuTable[m][0]) {
            case 6:
                if (counters[5] == 1) {
                    val = getText(247);
                } else {
                    val = getText(248);
                }
               break;
            case 14:
            case 15:
            case 16:
                // Types 14 to 16 show slot names 0 to 2, and types 20 to 22 below do the same with
                // a different fallback text for an empty or null name.
                val = getLabel(menuTable[m][0] - 14);
                if (val == null || val.length() == 0) val = getText(81);
                break;
            case 17:
                val = getText(106);
                // Building this text also sets entry row 22 to kind 0, which makes it selectable
                // for moveCursor from then on.
                menuTable[22][3] = 0;
                break;
            case 19:
                if (getLabel(cooldown).length() == 0) {
                    // cooldown is used here as a slot index; an empty name shows as a numbered
                    // default counting from 1, so slot 0 reads "… 1".
                    val = getText(83) + " " + (cooldown + 1);
                } else val = getLabel(cooldown);
                break;
            case 20:
            case 21:
            case 22:
                val = getLabel(menuTable[m][0] - 20);
                if (val == null || val.length() == 0) val = getText(83);
                break;
            case 29:
                val = "(LEVEL INFO)";
                break;
            case 30:
                val = getLoadingLabel(getSlotValue(1));
                break;
            case 31:
                val = getLoadingLabel(getSlotValue(3));
                break;
            case 32:
                val = getLoadingLabel(getSlotValue(4));
                break;
            case 41:
                if (counters[5] == 0) {
                    val = getText(303) + fadeStep;
                } else {
                    val = getText(324);
                }
                break;
            case 43:
                // Shows the same bounds, columns 4 and 5 of the LEVEL_TABLE row for counters[6],
                // that handleEntryInput clamps fadeStep to.
                val = "(" + getLoadingLabel(LEVEL_TABLE[counters[6]][4]) + " - " + getLoadingLabel(LEVEL_TABLE[counters[6]][5]) + ")";
                break;
            case 44:
                if (Rng.screenMode != 16) {
                    val = getText(306) + " " + getLoadingLabel(cardData[currentSeat][1]);
                } else {
                    val = getText(306) + " " + getLoadingLabel(cardData[currentSeat][1]);
                }
                break;
            case 48:
                // Even screen states 50 to 58 each pick one of texts 364 to 368, and any other
                // state gets 363.
                switch (screenState) {
                    case 50:
                        val = getText(364);
                        break;
                    case 52:
                        val = getText(365);
                        break;
                    case 54:
                        val = getText(366);
                        break;
                    case 56:
                        val = getText(367);
                        break;
                    case 58:
                        val = getText(368);
                        break;
                    default:
                        val = getText(363);
                        break;
                }
                break;
            case 60:
                // Maps odd screen states to a group of three texts: screen 51 gives 395, and 53
                // gives (53 - 51) >> 1 = 1, so 398; screen 59 instead uses 405. currentPage then
                // picks within the group.
                int ndef = (screenState - 51) >> 1;
                int idx = 405;
                if (screenState != 59) {
                    idx = 395 + ndef * 3;
                }
                val = getText(idx + currentPage);
                break;
            case 61:
                int ndef2 = (screenState - 51) >> 1;
                int idx2 = 379;
                if (screenState != 59) {
                    idx2 = 369 + ndef2 * 3;
                }
                val = getText(idx2 + currentPage);
                break;
            case 62:
                if (screenState == 59) {
                    val = getText(86);
                } else {
                    val = getText(416);
                    int ndef3 = (screenState - 51) >> 1;
                    // Building this text also sets entry row 105 to kind 0 (selectable) or 14
                    // (skipped by moveCursor) depending on the flag for this screen and page, so
                    // texts must be built before the cursor moves.
                    if (isFlagSet(ndef3, currentPage)) {
                        menuTable[105][3] = 0;
                    } else {
                        menuTable[105][3] = 14;
                    }
                }
                break;
            case 63:
                val = getText(415);
                break;
            case 98:
                val = levelTitle();
                break;
            default:
                val = "(DYNAMIC ENTRY)";
                break;
        }

        return val;
    }

    private String getEntrySuffix(int m) {
        String val;

        // 动态条目按类型 [0] 生成后缀
        switch (menuTable[m][0]) {
            case 6:
                if (counters[5] == 1) {
                    // The option text index is offset by counters[7] or counters[3], which case 6
                    // of handleEntryInput cycles.
                    val = " < " + getText(257 + counters[7]) + " >";
                } else {
                    val = " < " + getText(255 + counters[3]) + " >";
                }
                break;
            case 41:
                // Padding shrinks as fadeStep gains digits so the arrows keep roughly the same
                // width; below 1000 the padding is four spaces.
                if (fadeStep < 100) {
                    val = " <    " + getLoadingLabel(fadeStep) + "    >";
                } else if (fadeStep < 1000) {
                    val = " <    " + getLoadingLabel(fadeStep) + "    >";
                } else if (fadeStep < 10000) {
                    val = " <   " + getLoadingLabel(fadeStep) + "   >";
                } else if (fadeStep < 100000) {
                    val = " <  " + getLoadingLabel(fadeStep) + "  >";
                } else {
                    val = " < " + getLoadingLabel(fadeStep) + " >";
                }
                if ((gameState != null) && (gameState.status == 1)) {
                    clearTitleText();
                }
                break;
            default:
                val = " <(TBD)>";
                break;
        }

        return val;
    }

    private void handleEntryInput(int m) {
        switch (menuTable[m][0]) {
            // Negative input codes are ignored; the arguments 3 and 7 match the counters indices
            // whose text getEntrySuffix shows.
            case 6:
                if (lastInput < 0) return;

                if (counters[5] != 1) {
                    cycleOption(3, 2);
                } else {
                    cycleOption(7, 3);
                }
                break;
            case 41:
                int amount = LEVEL_TABLE[counters[6]][4];
                int amount3 = LEVEL_TABLE[counters[6]][5];
                // 按住按键时间越长，步长越大
                if ((Rng.isKeyHeld(3) || Rng.isKeyHeld(10) || Rng.isKeyHeld(4) || Rng.isKeyHeld(12))) {
                    if (cooldownTimer >= 0) {
                        cooldownTimer++;
                    }
                }
                int tmp = 0;
                // The step doubles as the hold goes on: ×1 under 10 ticks, ×2 under 20, ×4 under
                // 40, ×8 under 80, then ×16; with a base of 5 in column 7 and a 25-tick hold, each
                // repeat moves 20.
                if (cooldownTimer < 10) {
                    tmp = LEVEL_TABLE[counters[6]][7];
                } else if (cooldownTimer < 20) {
                    tmp = LEVEL_TABLE[counters[6]][7] << 1;
                } else if (cooldownTimer < 40) {
                    tmp = LEVEL_TABLE[counters[6]][7] << 2;
                } else if (cooldownTimer < 80) {
                    tmp = LEVEL_TABLE[counters[6]][7] << 3;
                } else {
                    tmp = LEVEL_TABLE[counters[6]][7] << 4;
                }
                // The upper limit is also capped by slot 1 of the current seat's record.
                if (amount3 > cardData[currentSeat][1]) {
                    amount3 = cardData[currentSeat][1];
                }

                // Keys 3 or 10 lower the value; a repeat fires when the hold time is negative or a
                // multiple of 4, so a held key moves every fourth tick.
                if ((((Rng.keyHoldTimes[3] != 0)
                        && ((Rng.keyHoldTimes[3] < 0) || ((Rng.keyHoldTimes[3] & 3) == 0)))
                        || ((Rng.keyHoldTimes[10] != 0)
                        && ((Rng.keyHoldTimes[10] < 0) || ((Rng.keyHoldTimes[10] & 3) == 0))))
                        && (cooldownTimer >= 0)) {
                    if ((Rng.keyHoldTimes[3] < 0) || (Rng.keyHoldTimes[10] < 0)) {
                        cooldownTimer = 0;
                    }
                    Rng.clearKeyState();
                    // fadeStep is clamped to the row's lower bound after stepping down.
                    fadeStep -= tmp;
                    if (fadeStep < amount) {
                        fadeStep = amount;
                    }

                    needsRedraw = true;

                    SoundPlayer.play(1, 16, 1, soundOn ? 100 : 0, 0);
                } else if ((((Rng.keyHoldTimes[4] != 0)
                        && ((Rng.keyHoldTimes[4] < 0) || ((Rng.keyHoldTimes[4] & 3) == 0)))
                        || ((Rng.keyHoldTimes[12] != 0)
                        && ((Rng.keyHoldTimes[12] < 0) || ((Rng.keyHoldTimes[12] & 3) == 0))))
                        && (cooldownTimer >= 0)) {
                    if ((Rng.keyHoldTimes[4] < 0) || (Rng.keyHoldTimes[12] < 0)) {
                        cooldownTimer = 0;
                    }
                    Rng.clearKeyState();
                    // fadeStep is clamped to the capped upper bound after stepping up.
                    fadeStep += tmp;
                    if (fadeStep > amount3) {
                        fadeStep = amount3;
                    }

                    needsRedraw = true;

                    SoundPlayer.play(1, 16, 1, soundOn ? 100 : 0, 0);
                }

                // Releasing any adjust key sets the timer back to 0, so the next hold starts again
                // at the base step.
                if (Rng.isKeyReleased(3) || Rng.isKeyReleased(10) || Rng.isKeyReleased(4) || Rng.isKeyReleased(12)) {
                    cooldownTimer = 0;
                }
                break;
            default:
                break;
        }
    }


}
