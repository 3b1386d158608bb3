/*
 * Draws the pieces of a card-table screen: the soft-key labels, a line graph of up to 60 recorded
 * values, a sliding table of players' names and money, a paged help list with sample card rows,
 * the buffered table background, and money and bet readouts. It also keeps per-denomination bar
 * counts for two sides in one 16-byte array. All drawing goes through the static graphics, the
 * sprite arrays and the helpers of GameCanvas. State persists between frames in dirtyFlags (which
 * background layers to rebuild), phase2 (the table's slide state) and the history buffer, so
 * callers set flags before a paint and these methods clear them as they act.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A final GameCanvas subclass whose paint helpers share static sprites, graphics and the
 * background buffer, so two instances would repaint the same layers.
 */
public final class GameScreen extends GameCanvas {

    static int frameCounter;

    public static boolean soundOn;

    /** 左软键标签索引 */
    static int homeX;

    /** 右软键标签索引 */
    static int homeY;

    /** 背景填充颜色索引 */
    int colorIndex = 0;

    /**
     * Shared sprite sets indexed by role: menuSprites[11] supplies the table tiles, menuSprites[0]
     * the soft-key icon and textSprites[0] most of the text.
     */
    static Sprite[] menuSprites, bgSprites, bgSprites2, textSprites, effectSprites;

    /** 游戏按键标签 */
    public String[] labels;

    public int countD;

    public byte difficulty;

    public int scrollOffset;

    public boolean confirmPending;

    public int[] cellValues;

    public StringBuffer textBuffer;

    public byte byteJ;

    public int[] stateFlags;

    public int[] stateLimits;

    public int handIndex;

    public int bonusLevel;

    public boolean finished;

    public int command;

    public int combo;

    /** 游戏的阶段 */
    public byte mode;

    /** 当前操作的状态 */
    public byte subState;

    /** 决定当前游戏状态 */
    public static GameState game;

    public int animFrame;

    /** 玩家 */
    public PlayerData player;

    /**
     * Second side whose money, bet and bars (group 8, indices 8 to 15) are shown in two-player
     * games.
     */
    public PlayerData cellB;

    /** 每种面额的条数 */
    public byte[] bars;

    public boolean canSkip;

    public int cursorX;

    public boolean autoPlay;

    /** 检查是否需要重画 */
    public boolean needsRedraw;

    public boolean ended;

    /** 用于阶段跳转的控制变量 */
    static int phase2 = 0;

    /**
     * Number of name-column tiles per table row, set when phase2 is 0.
     */
    static int bonusA = 0;

    /**
     * Number of money-column tiles per table row, at least 1.
     */
    static int bonusB = 0;

    /**
     * Total table width in pixels, derived from bonusA and bonusB plus the separator and end-cap
     * frames.
     */
    static int bonusC = 0;

    /**
     * Count of seats, walked in seatOrder from the last entry, before the first empty or
     * zero-money seat.
     */
    static int itemTotal = 0;

    /**
     * Horizontal offset of the table; it slides from negative toward 0 and is -bonusC when hidden.
     */
    static int levelOffset = 0;

    /**
     * Top y of the table; every row position is measured from it.
     */
    static int levelCount = 0;

    /** 历史记录个数 */
    public int dealCount;

    /**
     * Ring of up to 60 history values; -1 marks a slot that was never filled and ends the graph.
     */
    public int[] drawParams;

    public static boolean busy;

    static boolean debugHud;

    /**
     * Bit 0x1 requests a full rebuild of the buffered background and bit 0x20 only a repaint of
     * the overlay sprite; starting at 1 makes the first frame rebuild everything.
     */
    static int dirtyFlags = 1;

    public static boolean battleOver;

    /**
     * Holds the result of the last wrap call so drawWrappedText can read its first element.
     */
    short[] clipBuffer;

    protected static Image background;

    protected static Graphics bufferGraphics;

    /**
     * One-shot request to blank both soft keys on the next drawSoftKeys call.
     */
    public static boolean clearPending;

    /**
     * Paints the left and right soft-key labels from homeX and homeY; in busy or battle-over
     * states it saves both indices, may override them for this paint, and restores them at the
     * end.
     */
    private void drawSoftKeys() throws Exception {
        // -1 is only a placeholder; the saved values are used only on the busy or battle-over
        // paths that also fill them.
        int oldHomeXIndex = -1;
        int oldHomeYIndex = -1;

        if (busy == true) {
            oldHomeXIndex = homeX;
            oldHomeYIndex = homeY;
            // While busy, modes other than 0, 21, 22 and 17 draw nothing unless mode is -1 or
            // subState is 1, and those keep their current labels.
            if (mode != 0 && mode != 21 && mode != 22 && mode != 17) {
                if (mode != -1 && subState != 1)
                    return;
            } else {
                setMenuIndices(-1, 2);
            }
        } else if (battleOver && currentScreen == 16 && !ended) {
            oldHomeXIndex = homeX;
            oldHomeYIndex = homeY;
            setMenuIndices(1, 5);
        }

        // Runs after the overrides, so a pending clear wins for this paint and the flag is
        // consumed.
        if (clearPending) {
            setMenuIndices(-1, -1);
            clearPending = false;
        }

        // LSK Label
        if (homeX > -1) {
            // Index 4 is drawn as frame 12 of menuSprites[0] instead of text, and is hidden in
            // modes 18 to 20.
            if (homeX == 4) {
                if (!(mode == 18 || mode == 19 || mode == 20))
                    menuSprites[0].paint(graphics, 12, 1, getHeight() - 1, 0, 0, 0);
            } else {
                // Indices 9 and 11 draw nothing, so labels[9] and labels[11] never appear as soft
                // keys.
                if (homeX != 9 && homeX != 11)
                    drawLabel(textSprites[0], 0, labels[homeX], 2, getHeight() - 12, 20);
            }
        }

        // RSK Label
        if (homeY > -1) {
            if (homeY == 4) {
                if (!(mode == 18 || mode == 19 || mode == 20))
                    menuSprites[0].paint(graphics, 12, getWidth() - (menuSprites[0].frameWidth(12) + 1),
                            getHeight() - 1, 0, 0, 0);

            } else {
                if (homeY != 9 && homeY != 11)
                    drawLabel(textSprites[0], 0, labels[homeY], getWidth() - 2, getHeight() - 12, 24);
            }
        }

        // Restores the saved indices so the temporary values set above never outlive this paint.
        if (busy == true) {
            homeX = oldHomeXIndex;
            homeY = oldHomeYIndex;
        } else if (battleOver && currentScreen == 16 && !ended) {

            homeX = oldHomeXIndex;
            homeY = oldHomeYIndex;
        }
    }

    /**
     * drawSoftKeys()外层包起来，调用时不用处理异常
     */
    private void drawSoftKeysQuietly() {
        try {
            // Any exception from label drawing is dropped, so a frame simply lacks its soft keys.
            drawSoftKeys();
        } catch (Exception ex) {
        }
    }

    private static void clearBlack() {
        setColor(0);
        // Resets the clip first so the fill covers the whole screen whatever clip an earlier draw
        // left.
        setClip(0, 0, getWidth(), getHeight());
        fillRect(0, 0, getWidth(), getHeight());
    }

    private static void clearWhite() {
        setColor(0xF8F8F8);
        setClip(0, 0, getWidth(), getHeight());
        fillRect(0, 0, getWidth(), getHeight());
    }

    /**
     * 初始化线图
     */
    final void resetHistory() {
        // Allocated lazily on first reset and then reused, so later resets only clear it.
        if (drawParams == null) {
            drawParams = new int[60];
        }

        // Every slot is set to -1 so drawHistoryGraph stops at the first unfilled one.
        for (int i = 0; i < 60; i++) {
            drawParams[i] = -1;
        }
        dealCount = 0;
    }

    /**
     * 添加一个历史值，已满时丢弃最早的值
     *
     * @param t
     *            当前值
     */
    public final void pushHistory(int t) {
        // When 60 values are stored, entries 1 to 59 move down one place, dropping the oldest, and
        // the new value lands in slot 59 with dealCount back at 60.
        if (dealCount == 60) {
            System.arraycopy(drawParams, 1, drawParams, 0, 59);
            dealCount--;
        }
        drawParams[dealCount] = t;
        dealCount++;
    }

    /**
     * 绘制历史线图
     *
     * @throws Exception
     */
    private void drawHistoryGraph() throws Exception {
        drawLabel(textSprites[0], 0, GameCanvas.getText(317), 8, 1, 20);
        // Plot area starts 4 px below one text line and is 94 by 55 px with x from 8.
        int y = 4 + textSprites[0].lineHeight();
        setColor(0);
        fillRect(8, y, 94, 55);
        setColor(0xFFFFFF);
        drawLine(8, y + 55, 102, y + 55);
        drawLabel(textSprites[0], 0, "0", 8, y + 55 + 1, 17);
        // Two ticks at x 55 and 102 are labelled with multiples of (dealCount-1)>>1; with
        // dealCount 11 the labels read 5 and 10.
        for (int i = 1; i <= 2; i++) {
            int x = i * 94 / 2;
            x += 8;
            drawLine(x, y + 55, x, y + 55 - 3);
            drawLabel(textSprites[0], 0, i * (dealCount - 1 >> 1) + "", x, y + 55 + 1, 17);
        }
        drawLine(5, y, 8, y);
        drawLine(8, y, 8, y + 55);

        // One point gives no line, and dealCount-1 below would be zero.
        if (dealCount == 1)
            return;
        // Horizontal step per point, converted with toFixed before the division and back with
        // fromFixed for each x, so 94 px spread evenly over dealCount-1 gaps.
        int dx = toFixed(94) / (dealCount - 1);
        int p_x = -1;
        int p_y = -1;
        int x = 0;
        int y1 = 0;
        int max = -1;
        // The largest stored value maps to the top of the plot; values are scaled against it.
        for (int i = 0; i < dealCount; i++) {
            if (drawParams[i] > max)
                max = drawParams[i];
        }
        setColor(0xFF0000);
        // Clips to the plot interior so the red line cannot cover the axes.
        graphics.setClip(9, 4 + textSprites[0].lineHeight(), 93, 55);
        for (int i = 0; i < dealCount; i++) {
            // Stops at the first unfilled slot; the clip then stays at the plot area.
            if (drawParams[i] == -1)
                return;
            x = 8 + fromFixed(i * dx);
            // y falls linearly with the value: with max 200 a value of 100 gives y+55-27, about
            // mid-height.
            y1 = y + 55 - drawParams[i] * 55 / max;
            if (p_x != -1 && p_y != -1) {
                if (x != -1 && y1 != -1) {
                    drawLine(p_x, p_y, x, y1);
                }
            }
            p_x = x;
            p_y = y1;
        }
        // Restores a 208 by 208 clip, the fixed screen size used elsewhere in this class.
        graphics.setClip(0, 0, 208, 208);
    }

    /**
     * 画帐目表
     *
     * @throws Exception
     */
    private void drawItemTable() throws Exception {
        // A value of 2 in stateFlags[4] suppresses the table entirely.
        if (stateFlags[4] == 2)
            return;
        Sprite m = textSprites[0];
        // Frames 0 to 7 of menuSprites[11] are the name tile, separator, money tile, money cap,
        // top tile, top cap, bottom tile and bottom cap, as their uses below show.
        int m1 = menuSprites[11].frameWidth(0);
        int m2 = menuSprites[11].frameHeight(0);
        int m3 = menuSprites[11].frameWidth(2);
        int m4 = menuSprites[11].frameWidth(3);
        int m5 = menuSprites[11].frameWidth(4);
        int m6 = menuSprites[11].frameWidth(5);
        int m7 = menuSprites[11].frameWidth(6);
        int m8 = menuSprites[11].frameWidth(7);
        String s;
        int len = 0;
        // Game state is refreshed before players' money and names are read for layout and text.
        game.refresh();

        // 计算布局与动画阶段
        if (!autoPlay) {
            // phase2 drives the table: 0 measures and shows it, 1 slides it right 4 px per frame,
            // 3 hides it and 4 draws nothing; 2 has no case, so the table stays where it is.
            switch (phase2) {
                case 0:
                    // 计算最大宽度
                    int max1 = 0;
                    int max2 = 0;
                    itemTotal = 0;

                    // Walks seats in reverse seatOrder and stops, not skips, at the first empty or
                    // broke seat.
                    for (int i = 8; i >= 0; i--) {
                        int ii = GameState.seatOrder[i];

                        if (game.players[ii] == null || game.players[ii].getMoney() == 0) {
                            break;
                        }

                        itemTotal++;

                        m.measure(game.players[ii].name);
                        // measure leaves its width in Sprite.lastWidth, so each read must directly
                        // follow its measure call.
                        if (max1 < Sprite.lastWidth) {
                            max1 = Sprite.lastWidth;
                        }

                        m.measure(formatNumber(game.players[ii].getMoney()) + "");
                        if (max2 < Sprite.lastWidth) {
                            max2 = Sprite.lastWidth;
                        }

                    }

                    // One tile more than fits: a 50 px widest name with 16 px tiles gives 50/16+1
                    // = 4 tiles.
                    bonusA = max1 / m1 + 1;

                    // If the widest amount exceeds the cap, extra money tiles cover the overflow
                    // plus 10 px; otherwise one tile is enough.
                    if (max2 > m4)
                        bonusB = (max2 + 10 - m4) / menuSprites[11].frameWidth(2) + 1;
                    else
                        bonusB = 1;
                    // Sum of both columns, the separator and the money cap; all row lengths below
                    // derive from it.
                    bonusC = bonusA * m1 + menuSprites[11].frameWidth(1) + bonusB * m3 + m4;
                    // 计算总宽度

                    levelOffset = -bonusC;
                    levelOffset = 0;
                    // Goes straight to the shown state, so the slide in case 1 only runs if phase2
                    // is set to 1 from outside.
                    phase2 = 2;
                    break;
                // Slides in by 4 px per call and clamps at 0, so a 100 px table hidden at -100
                // needs 25 frames.
                case 1:
                    levelOffset += 4;
                    if (levelOffset >= 0) {
                        levelOffset = 0;
                        phase2 = 2;
                    }
                    break;
                // Moves the table fully off the left edge; the next call returns in case 4 without
                // drawing.
                case 3:
                    levelOffset = -bonusC;
                    phase2 = 4;
                    break;
                case 4:
                    // 动画完成
                    return;
            }

        } else {
            // A set autoPlay skips the state step once and is cleared, so the table draws at its
            // current offset.
            autoPlay = false;
        }

        int startX = levelOffset;
        int startY = levelCount;

        /* 第一行 */
        len = (bonusC - m6) / menuSprites[11].frameWidth(4);
        // Top border repeats frame 4 to fill bonusC minus the top cap's width, then ends with
        // frame 5.
        for (int i = 0; i < len; i++) {
            menuSprites[11].paint(graphics, 4, startX, startY, 0, 0, 0);
            startX += m5;
        }
        menuSprites[11].paint(graphics, 5, startX, startY, 0, 0, 0);

        // Rows start directly below the top border.
        startY = levelCount + menuSprites[11].frameHeight(4);

        /* 中间列绘制 */
        for (int i = 0; i < 9; i++) {
            // A seat gets a row if it exists and has money or winnings above 0, so this count can
            // differ from itemTotal.
            if (game.players[i] == null)
                continue;
            if (game.players[i].getMoney() <= 0 && game.players[i].winnings <= 0)
                continue;

            // Each row repeats the name tile bonusA times, the separator, bonusB money tiles and
            // the cap, rebuilding the widths used for bonusC.
            int startXpre = levelOffset;
            for (int j = 0; j < bonusA; j++) {
                menuSprites[11].paint(graphics, 0, startXpre, startY, 0, 0, 0);
                startXpre += m1;
            }
            menuSprites[11].paint(graphics, 1, startXpre, startY, 0, 0, 0);

            startXpre += menuSprites[11].frameWidth(1);
            for (int j = 0; j < bonusB; j++) {
                menuSprites[11].paint(graphics, 2, startXpre, startY, 0, 0, 0);
                startXpre += m3;
            }
            menuSprites[11].paint(graphics, 3, startXpre, startY, 0, 0, 0);

            startY += m2;
        }

        /* 绘制最后一行 */
        len = (bonusC - m8) / m7;
        // Bottom border uses frames 6 and 7 with the same width rule as the top.
        startX = levelOffset;
        for (int i = 0; i < len; i++) {
            menuSprites[11].paint(graphics, 6, startX, startY, 0, 0, 0);
            startX += m7;
        }
        menuSprites[11].paint(graphics, 7, startX, startY, 0, 0, 0);

        /* 绘字符串 */
        // 绘制标题
        drawLabel(m, 1, GameCanvas.getText(336), levelOffset + (bonusC >> 1), levelCount + 0, 17);
        // Money column starts after the name tiles and separator plus a 4 px margin.
        startX = levelOffset + bonusA * m1 + menuSprites[11].frameWidth(1) + 4;
        startY = levelCount + (m2 >> 1) + menuSprites[11].frameHeight(4) + 0;
        // Right edge used for amounts ending in '$', 10 px inside the money column.
        int realCol = bonusB * m3 + m4 - 10;

        // Text rows use reverse seatOrder with the same filter as the frames, so names line up
        // with the rows drawn above.
        for (int i = 8; i >= 0; i--) {
            int ii = GameState.seatOrder[i];

            if (game.players[ii] == null)
                continue;

            if (game.players[ii].getMoney() <= 0 && game.players[ii].winnings <= 0)
                continue;

            // Highlighted players use text palette 1, others palette 0.
            int ind = (game.players[ii].isHighlighted()) ? 1 : 0;

            // 绘制名字
            drawLabel(m, ind, game.players[ii].name, levelOffset + 8, startY - 1, 6);

            // 绘制金额
            s = formatNumber(game.players[ii].getMoney());
            // Amounts ending in '$' are right-aligned at the column edge; others are left-aligned
            // 5 px in.
            if (charCodeAt(s, s.length() - 1) == '$') {
                drawLabel(m, ind, s, startX + realCol, startY - 1, 10);
            } else {
                drawLabel(m, ind, s, startX + 5, startY - 1, 6);
            }
            startY += m2;
        }
    }

    /**
     * Draws a 92 by 3 px bar at (58,190): white base, cyan fill and black outline.
     */
    private static void drawProgressBar(int progressValue, int maxValue) throws Exception {
        setColor(0xFFFFFF);
        fillRect(58, 190, 92, 3);

        // Fill width is 92*progress/max, so 30 of 60 fills 46 px; values at or above max fill the
        // whole bar.
        if (progressValue < maxValue) {
            setColor(0x37C0C8);
            fillRect(58, 190, 92 * progressValue / maxValue, 3);
        } else {
            setColor(0x37C0C8);
            fillRect(58, 190, 92, 3);
        }
        setColor(0);
        drawRect(58, 190, 92, 3);
    }

    private void drawListItem(String s, String par, int index, int top) throws Exception {
        // Draws only when needsRedraw is set, so a static page is not repainted each frame.
        if (!needsRedraw)
            return;

        // The first indicator is drawn only when earlier pages exist (index above 0), the second
        // only when later ones exist (index below top-1).
        if (index > 0 && index < top)
            drawSlant(2, 198, 37, 7, 16777215);
        if (index >= 0 && index < top - 1)
            drawSlant(3, 198, 188, 7, 16777215);

        // Each page scrolls the text 13 px, so index 3 starts 39 px into the wrapped text.
        int offset = 13 * index;
        drawTitle(s);
        drawWrappedLabel(textSprites[0], 0, par, 10, 40, 188, 151, offset, 13, 20);
    }

    /**
     * Like drawListItem but with 15 px pages, a clip that keeps text out of the bottom 45 px, and
     * sample card rows for some pages.
     */
    private void drawListItemScrolled(String s, String par, int index, int top) throws Exception {
        if (!needsRedraw)
            return;

        if (index > 0 && index < top)
            drawSlant(2, 198, 37, 7, 16777215);
        if (index >= 0 && index < top - 1)
            drawSlant(3, 198, 188, 7, 16777215);

        int offset = 15 * index;
        drawTitle(s);

        // 裁剪掉底部区域
        graphics.setClip(0, 0, getWidth(), getHeight() - 45);

        // Resets the text sprite's state before offset drawing so a previous call does not affect
        // it.
        textSprites[0].reset();
        drawLabelOffset(textSprites[0], 0, par, 10, 37, 188, 171, offset, 20);
        // Restores the full-screen clip so the soft keys and card rows are not cut off.
        graphics.setClip(0, 0, getWidth(), getHeight());

        bgSprites[1].setPalette(0);
        // Passes the pixel offset, not the page index, so only pages 0 to 3 (offsets 0, 15, 30,
        // 45) show rows.
        showOptionsFor(offset);
    }

    private void showOptionsFor(int i) throws Exception {
        // Each matched offset draws up to three rows at y 50, 100 and 150; other offsets draw
        // nothing.
        switch (i) {
            case 0:
                drawOptionRow(50, buildOptionRow(196), 5);
                drawOptionRow(100, buildOptionRow(197), 5);
                drawOptionRow(150, buildOptionRow(198), 4);

                break;
            case 15:
                drawOptionRow(50, buildOptionRow(199), 5);
                drawOptionRow(100, buildOptionRow(200), 5);
                drawOptionRow(150, buildOptionRow(201), 5);
                break;
            case 30:
                drawOptionRow(50, buildOptionRow(202), 3);
                drawOptionRow(100, buildOptionRow(203), 4);
                drawOptionRow(150, buildOptionRow(204), 2);
                break;
            case 45:
                drawOptionRow(50, buildOptionRow(205), 1);
                break;
            default:
                break;
        }

    }

    /**
     * Builds the five sample cards for one help row id from 196 to 205.
     */
    private static Card[] buildOptionRow(int row) {
        // Unmatched ids return five nulls rather than failing.
        Card[] result = {null, null, null, null, null};

        switch (row) {
            case 196:
                result[0] = new Card((byte) 12, (byte) 2);
                result[1] = new Card((byte) 11, (byte) 2);
                result[2] = new Card((byte) 10, (byte) 2);
                result[3] = new Card((byte) 9, (byte) 2);
                result[4] = new Card((byte) 8, (byte) 2);
                break;
            case 197:
                result[0] = new Card((byte) 9, (byte) 2);
                result[1] = new Card((byte) 8, (byte) 2);
                result[2] = new Card((byte) 7, (byte) 2);
                result[3] = new Card((byte) 6, (byte) 2);
                result[4] = new Card((byte) 5, (byte) 2);
                break;
            case 198:
                result[0] = new Card((byte) 12, (byte) 2);
                result[1] = new Card((byte) 12, (byte) 0);
                result[2] = new Card((byte) 12, (byte) 1);
                result[3] = new Card((byte) 12, (byte) 3);
                result[4] = new Card((byte) 11, (byte) 2);
                break;
            case 199:
                result[0] = new Card((byte) 12, (byte) 2);
                result[1] = new Card((byte) 12, (byte) 0);
                result[2] = new Card((byte) 12, (byte) 1);
                result[3] = new Card((byte) 11, (byte) 3);
                result[4] = new Card((byte) 11, (byte) 0);
                break;
            case 200:
                result[0] = new Card((byte) 10, (byte) 1);
                result[1] = new Card((byte) 8, (byte) 1);
                result[2] = new Card((byte) 5, (byte) 1);
                result[3] = new Card((byte) 4, (byte) 1);
                result[4] = new Card((byte) 0, (byte) 1);
                break;
            case 201:
                result[0] = new Card((byte) 9, (byte) 2);
                result[1] = new Card((byte) 8, (byte) 0);
                result[2] = new Card((byte) 7, (byte) 0);
                result[3] = new Card((byte) 6, (byte) 1);
                result[4] = new Card((byte) 5, (byte) 3);
                break;
            case 202:
                result[0] = new Card((byte) 11, (byte) 2);
                result[1] = new Card((byte) 11, (byte) 0);
                result[2] = new Card((byte) 11, (byte) 1);
                result[3] = new Card((byte) 5, (byte) 3);
                result[4] = new Card((byte) 6, (byte) 3);
                break;
            case 203:
                result[0] = new Card((byte) 11, (byte) 1);
                result[1] = new Card((byte) 11, (byte) 2);
                result[2] = new Card((byte) 10, (byte) 0);
                result[3] = new Card((byte) 10, (byte) 3);
                result[4] = new Card((byte) 8, (byte) 1);
                break;
            case 204:
                result[0] = new Card((byte) 10, (byte) 2);
                result[1] = new Card((byte) 10, (byte) 1);
                result[2] = new Card((byte) 7, (byte) 0);
                result[3] = new Card((byte) 3, (byte) 3);
                result[4] = new Card((byte) 2, (byte) 0);
                break;
            case 205:
                result[0] = new Card((byte) 11, (byte) 1);
                result[1] = new Card((byte) 6, (byte) 0);
                result[2] = new Card((byte) 4, (byte) 3);
                result[3] = new Card((byte) 2, (byte) 3);
                result[4] = new Card((byte) 1, (byte) 0);
                break;
        }

        return result;
    }

    /**
     * 绘制换行文字
     *
     * @param s
     *            说明文字
     * @param x
     *            X坐标
     * @param y
     *            Y坐标
     * @param w
     *            宽度
     * @param h
     *            高度
     * @throws Exception
     */
    private void drawWrappedText(String s, int x, int y, int w, int h, int align, int line)
            throws Exception {
        // y_ starts at the vertical middle of the box, y plus h/2.
        Sprite h1 = textSprites[0];
        int y_ = y + (h >> 1);
        clipBuffer = h1.wrap(s, w);
        if (clipBuffer[0] > line) {
            align *= line;
            y_ += h / line;
        }
        drawWrappedLabel(h1, 0, s, x + (w >> 1), y_, w, h, align, line, 3);
    }

    /**
     * Rebuilds the buffered background layers named by dirtyFlags, copies the buffer to the
     * screen, then draws the game layers unless the round has ended or the mode is 18 to 22.
     */
    private void drawFrame() throws Exception {
        if (!game.twoPlayer) {
            // A full rebuild draws the back layer and overlay into the buffer and clears bit 0x1
            // so later frames reuse it.
            if ((dirtyFlags & 1) == 1) {
                drawBackLayer();
                menuSprites[8].paint(bufferGraphics, 0, 105, 49, 0, 0, 0);
                game.paintSeats(graphics, 1, -1);
                dirtyFlags &= ~1;
            }

            if (game.phase == 1) {
                // During phase 1 with a selection, only the 28 by 42 area at (87,16) is redrawn,
                // then the clip is restored.
                if (game.selection != -1) {
                    bufferGraphics.setClip(87, 16, 28, 42);
                    drawBackLayer();
                    bufferGraphics.setClip(0, 0, 208, 208);
                }
            }

            // Repaints only the overlay sprite and clears bit 0x20.
            if ((dirtyFlags & 0x20) == 32) {
                menuSprites[8].paint(bufferGraphics, 0, 105, 49, 0, 0, 0);
                dirtyFlags &= ~0x20;

            }
            // The buffer is copied every frame whether or not any layer was rebuilt.
            graphics.drawImage(background, 0, 0, 0);
        } else {
            // Points the shared graphics at the buffer so the sprite paints land there, then
            // switches back.
            Graphics old_fm = graphics;
            graphics = bufferGraphics;
            if ((dirtyFlags & 1) == 1) {
                dirtyFlags &= ~1;

                Sprite h2 = bgSprites2[6];
                Sprite h3 = bgSprites2[2];

                h2.paint(graphics, 0, getWidth() / 2, 0, 0, 0, 0);

                // Remembers the palette index from the second sprite so the fill below matches it.
                colorIndex = h3.paletteIndex();
                h3.paint(graphics, 0, getWidth() / 2, 109 - h3.frameHeight(0), 0, 0, 0);
            }
            graphics = old_fm;

            graphics.drawImage(background, 0, 0, 0);
            // Fills the lower 99 px area from y 109 each frame with the remembered colour.
            graphics.setColor(Palette.colors[colorIndex]);
            graphics.fillRect(0, 109, 208, 99);
        }

        // Ended rounds and modes 18 to 22 show only the background.
        if (ended || (mode >= 18 && mode <= 22))
            return;

        // Extras appear only in phases 3 to 6, outside modes 5 and 6, and when the game does not
        // hide them.
        if (mode != 6 && mode != 5) {
            if (!game.hideExtras) {
                if (game.phase >= 3 && game.phase <= 6) {
                    game.paintExtras(graphics);
                }
            }
        }

        // The main game layer is painted last, on top of everything above.
        game.paint(graphics);
    }

    /**
     * 绘制右上角标签
     *
     * @throws Exception
     */
    private void drawHeaderLabel() throws Exception {
        // Mode 12 shows no header label.
        if (mode == 12)
            return;
        // Text 339 blinks only when debugHud is on, the mode is at most 5 and the phase is at most
        // 2; otherwise label 41 is shown.
        if (!debugHud || mode > 5 || game.phase > 2) {
            String s = getLabel2(41);
            drawLabel(textSprites[4], 0, s, 206, 5, 10);
        } else {
            // blinkAfter(500) picks palette 0 or 1, which produces the blink.
            int index = (blinkAfter(500)) ? 0 : 1;
            drawLabel(textSprites[0], index, GameCanvas.getText(339), 206, 5, 10);
        }
    }

    private void drawPlayerInfo() throws Exception {
        Sprite mm = textSprites[4];

        // The money readout appears only when money is above 0.
        if (player.getMoney() > 0) {
            drawCursorAt(168, 180);
            drawLabel(mm, 0, formatNumber(player.getMoney()), 205, 164, 24);
        }

        // A bet shows in two-player phases 1 to 5, outside modes 12 and 4, only with a positive
        // bet and a non-empty left slot.
        if (game.twoPlayer && game.phase >= 1 && game.phase <= 5 && (mode != 12 && mode != 4)) {
            if (player.bet > 0 && !isSlotEmpty(0)) {
                drawCursorAt(114, 169);
                drawLabel(mm, 0, formatNumber(player.bet), 114, 165, 17);
            }
        }

        // Single-player games show only the player's money.
        if (!game.twoPlayer)
            return;

        // cellB's money and, outside modes 12 to 14, the action panel and face cards appear only
        // while cellB has money.
        if (cellB.getMoney() > 0) {
            drawCursorAt(168, 113);
            drawLabel(mm, 0, formatNumber(cellB.getMoney()), 205, 118, 24);

            if (mode != 12 && mode != 13 && mode != 14) {

                drawPanel(132, 206, canSkip, cursorX);

                if (game.showCards) {
                    for (int i = 0; i < game.playerCount; i++) {
                        if (game.isActive(i)) {
                            // Each active player's first two cards are drawn 11 px apart at an
                            // upper or lower position chosen by isUpper.
                            Card[] card = game.players[i].cards;

                            // 位置
                            int x = (game.players[i].isUpper()) ? 84 : 102;
                            int y = (game.players[i].isUpper()) ? 114 : 177;

                            // 绘图
                            for (int j = 0; j < 2; j++) {
                                GameState.drawCard(graphics, card[j], 0, x, y);
                                x += 11;
                            }
                        }
                    }
                }
            }
        }

        // When cellB has a visible bet, its amount is shown and the panel and cards are drawn
        // again on top of those above.
        if (game.phase >= 1 && game.phase <= 5 && (mode != 12 && mode != 4)) {
            if (cellB.bet > 0 && !isSlotEmpty(8)) {
                drawCursorAt(114, 127);
                drawLabel(mm, 0, formatNumber(cellB.bet), 114, 123, 17);

                if (mode != 12 && mode != 13 && mode != 14) {

                    drawPanel(132, 206, this.canSkip, cursorX);

                    if (game.showCards) {
                        for (int i = 0; i < game.playerCount; i++) {
                            if (game.isActive(i)) {
                                Card[] card = game.players[i].cards;

                                // 位置
                                int x = (game.players[i].isUpper()) ? 84 : 102;
                                int y = (game.players[i].isUpper()) ? 114 : 177;

                                // 绘图
                                for (int j = 0; j < 2; j++) {
                                    GameState.drawCard(graphics, card[j], 0, x, y);
                                    x += 11;
                                }
                            }
                        }
                    }
                }

            }
        }

    }

    /**
     * Sums the four slot counts at group+4 to group+7, so group 0 checks indices 4 to 7 and group
     * 8 checks 12 to 15.
     */
    private boolean isSlotEmpty(int group) {
        int sum = 0;

        for (int i = group + 4 - 1; i > group - 1; i--) {
            sum += bars[4 + i];
        }

        if (sum == 0)
            return true;
        else
            return false;

    }

    /**
     * Zeroes the same four slot counts that isSlotEmpty reads.
     */
    private void clearSlot(int group) {
        for (int i = group + 4 - 1; i > group - 1; i--) {
            bars[4 + i] = 0;
        }
    }

    /**
     * Adds bars for amount t into the slot at group+4, taking the largest denomination first and
     * at most the count held at bars[group..group+3]; a zero amount empties the slot.
     */
    public final void distribute(int group, int t) {
        if (t == 0) {
            clearSlot(group);
            return;
        }

        // 按面额分配
        for (int i = group + 4 - 1; i > group - 1; i--) {
            int index = 4 + i;

            // Whole bars of this denomination that t covers.
            int dealt_bars = t / WeightTable.weights[i - group];

            // Reduces the count to the held bars: if t/weight is 5 but bars[i] is 2, only 2 are
            // added.
            if (bars[i] < dealt_bars) {
                dealt_bars -= dealt_bars - bars[i];
            }

            bars[index] += (byte) dealt_bars;
            // Whatever the held counts could not cover is passed to applyBarDelta in add mode on
            // the slot itself.
            t -= dealt_bars * WeightTable.weights[i - group];
        }

        // 分配剩余部分
        if (t > 0)
            applyBarDelta(group + 4, t, 1);
    }

    /**
     * Applies amount t to the four counts at group to group+3, largest weight first: flag 0 sets
     * them, 1 adds and 2 subtracts, each count kept between 0 and 8.
     */
    private void applyBarDelta(int group, int t, int flag) {
        while (t > 0) {
            for (int i = 3; i > -1; i--) {
                int index = group + i;

                // 每种面额最多8条
                int div;
                if ((div = t / WeightTable.weights[i]) > 8)
                    div = 8;

                if (flag == 0)
                    bars[index] = (byte) div;

                // Adding past 8 keeps only what fitted: with count 7 and div 3, the count is
                // clipped to 8, div becomes 1 and t drops by one weight.
                if (flag == 1) {
                    bars[index] += div;
                    if (bars[index] > 8) {
                        div -= bars[index] - 8;
                        bars[index] = 8;
                    }
                }
                // Subtracting below 0 counts only the bars that existed: count 1 and div 3 gives
                // div 1 and a count of 0.
                if (flag == 2) {
                    bars[index] -= div;
                    if (bars[index] < 0) {
                        div += bars[index];
                        bars[index] = 0;
                    }
                }
                // t shrinks only by the bars actually applied, so leftover remains if some
                // denomination ran out.
                t -= div * WeightTable.weights[i];
            }

            // When an add or subtract leaves a remainder, the counts are rebuilt in set mode from
            // the owner's whole money; a remainder in set mode is dropped.
            if (t > 0) {
                if (flag != 0) {
                    // 无法增减时按总额重新设置
                    flag = 0;
                    // Group 8 takes cellB's money; every other group takes the player's.
                    if (group == 8)
                        t = cellB.getMoney();
                    else
                        t = player.getMoney();
                    continue;
                }
                return;
            }
        }
    }

    /**
     * Positive t adds to the left counts, negative t subtracts its magnitude, zero changes
     * nothing.
     */
    public final void adjustLeft(int t) {
        if (t > 0)
            applyBarDelta(0, t, 1);
        if (t < 0)
            applyBarDelta(0, -t, 2);

    }

    /**
     * Sets the left counts from t, replacing the old ones.
     */
    public final void setLeft(int t) {
        applyBarDelta(0, t, 0);
    }

    /**
     * Same as adjustLeft for the right counts at indices 8 to 11.
     */
    public final void adjustRight(int t) {
        if (t > 0)
            applyBarDelta(8, t, 1);
        if (t < 0)
            applyBarDelta(8, -t, 2);

    }

    /**
     * Sets the right counts from t, replacing the old ones.
     */
    public final void setRight(int t) {
        applyBarDelta(8, t, 0);
    }

    /**
     * Index layout used by the methods above: 0 to 3 left counts, 4 to 7 left slot, 8 to 11 right
     * counts, 12 to 15 right slot.
     */
    private void allocBars() {
        bars = new byte[16];
        System.currentTimeMillis();
    }

    /**
     * Paints frame 0 of menuSprites[6] at 13 px left of and 3 px below the given point, after
     * setting palette 0.
     */
    private static void drawCursorAt(int centerX, int bottomY) throws Exception {
        menuSprites[6].setPalette(0);
        menuSprites[6].paint(graphics, 0, centerX - 13, bottomY - 3, 0, 0, 0);
    }

    /**
     * Draws the current message onto the shared graphics.
     */
    private static void renderMessage() {
        drawMessage(graphics);
    }
}
