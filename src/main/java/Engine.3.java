/**
 * Draws the card-table HUD and runs the timed overlays that sit on top of it. Chip piles are kept
 * as per-value counts in the 28-byte energyBars array. Callers change them through the set, adjust
 * and addToSlots methods, and drawSlotBars turns each group of seven counts into stacked sprites.
 * The reveal, message-banner, hint-box and result-panel code share the fields betAmount, allIn,
 * busy, minTier, columnCount2, gridLeft, bestScore2 and highScoreTimer. These act as frame clocks:
 * each draw or update call advances them by Rng.frameDelta or a fixed step, and the overlay stage
 * is read from their values. Result pages move in the order set by setActionTexts and
 * updateActionTimer, and every path ends in resetToIdle.
 */
public final class Engine extends Rng
{
    public static boolean musicEnabled;
    static int frameCount;
    public static final int[][] layoutTable;
    /**
     * Starts at -1, so the first toggleMenuState call always picks 1.
     */
    int menuState = -1;
    static Bitmap[] hudSprites;
    static Bitmap[] hudSprites2;
    static Bitmap[] frameSprites;
    static Bitmap[] fonts;
    static Bitmap[] iconSprites;
    static Bitmap[] barSprites;
    Painter canvas;
    public String[] textLines;
    public static boolean soundOn;
    public static boolean optionFlag;
    public int pendingValue;
    public StringBuffer textBuffer;
    public byte subState;
    public int[] counters;
    public int[] extraCounters;
    public int betTotal;
    public boolean ready;
    public int screenState;
    public byte gameMode;
    public byte choiceIndex;
    public byte cardStage;
    public byte exitStep;
    public byte confirmStep;
    public byte menuStep;
    public int offsetX;
    public int offsetY;
    public static Table gameState;
    public int roundCount;
    public int bonus;
    public int winAmount;
    public int lossAmount;
    public Seat player;
    public Seat reserveHand;
    // Chip stacks: 0..6 left stack, 7..13 left bet, 14..20 right stack, 21..27 right bet
    public byte[] energyBars;
    /**
     * Set once by initEnergy and reused by drawSlotBars as a fixed random seed, so the pile
     * pattern is the same on every frame.
     */
    public long lastTickTime;
    public boolean isAnimating;
    public boolean needsSave;
    public int animFrame4;
    public byte lastKey;
    public boolean needsRedraw;
    public int dealStage;
    public boolean autoPlay;
    static boolean animating2;
    public boolean cancelled;
    public int frameLimit;
    /**
     * Number of board cards already shown face up by drawRevealedItems; it only grows there.
     */
    public int minTier;
    /**
     * Reveal counter: it climbs by 8 or 15 per frame until it reaches the next card's x, then goes
     * back to 0.
     */
    public int columnCount2;
    public boolean canBuy;
    public int highlightIndex = 0;
    /**
     * Frame clock for the message banner. Below 150 the pieces slide in, from 150 the band opens,
     * and above 775 the title text shows.
     */
    public int betAmount;
    /**
     * Left x that centres the status line, set by buildStatusMessage.
     */
    public int lives2;
    /**
     * True once buildStatusMessage has run for the current banner; hideMessageBox clears it so the
     * next update rebuilds and restarts the banner.
     */
    public boolean allIn;
    /**
     * When true the banner clock counts down toward 0 instead of up.
     */
    public boolean busy;
    public int elapsed;
    public boolean hasPending;
    public Painter overlayPainter;
    public int eventCode;
    public byte[] flagBytes;
    /**
     * Hint text shown by drawMessageBox; several messages are joined with newlines.
     */
    public static String hintText;
    public static boolean demoMode2;
    /**
     * Time the hint has been on screen, counted in Rng.frameDelta units; showMessage resets it.
     */
    public static int bestScore2;
    /**
     * Result page code (0, 1, 2 or 4) chosen by setActionTexts and read by updateActionTimer and
     * drawResultPanel.
     */
    public static int lives;
    public static int highScoreTimer;
    public static String currentTitle;
    public static String subtitleText;
    /**
     * Set when showMessage is asked to replace the hint; the text waits in cachedText until the
     * current hint is dismissed.
     */
    static boolean cancelled3;
    static String cachedText;
    /**
     * Idle time summed in drawPlayerBoard; reaching 3000 starts the blink and lets the idle prompt
     * show.
     */
    public static int gridLeft;
    public static boolean cancelPressed;
    public static boolean bossFightActive;
    public static Bitmap[] extraSprites;


    private void drawPlayerPanels() throws Exception {
        Bitmap labelFont = fonts[4];
        // The player's own pile and chip total are hidden in modes 19 and 20. Large and small
        // layouts place them at different coordinates.
        if (player.getChips() > 0) {
            if (gameMode != 19 && gameMode != 20) {
                if (gameState.largeLayout) {
                    drawSlotBars(0, 440, 616);
                } else {
                    drawSlotBars(0, 438, 703);
                }
            }
            if (!gameState.largeLayout && gameMode != 19 && gameMode != 20) {
                hudSprites2[5].drawFrame(Rng.graphics, 2, 243, 668, 0, 0, 0);
            }
            if (gameMode != 19 && gameMode != 20) {
                if (gameState.largeLayout) {
                    drawLabel(labelFont, 0, getLoadingLabel(player.getChips()), 460, 622, 24);
                } else {
                    drawLabel(labelFont, 0, getLoadingLabel(player.getChips()), 475, 711, 24);
                }
            }
        }
        // The player's bet row (slots 7..13) is drawn only during round stages 1 to 5, outside
        // modes 12 and 4, and only if both the bet total and at least one chip count are non-zero.
        if (gameState.largeLayout && gameState.roundStage >= 1 && gameState.roundStage <= 5 && gameMode != 12 && gameMode != 4 && player.turnTotal > 0 && !isRowEmpty(0)) {
            drawSlotBars(7, 234, 527);
            drawLabel(labelFont, 0, getLoadingLabel(player.turnTotal), 234, 531, 17);
        }
        if (gameState.largeLayout) {
            // The right-hand seat's pile uses slots 14..20, and its bet row below uses 21..27.
            if (reserveHand.getChips() > 0) {
                drawSlotBars(14, 430, 358);
                drawLabel(labelFont, 0, getLoadingLabel(reserveHand.getChips()), 460, 370, 24);
                if (gameMode != 12 && gameMode != 13 && gameMode != 14) {
                    drawPlayerBoard(240, 619, isAnimating, animFrame4);
                    if (gameState.showdown) {
                        // At showdown each shown seat's two cards are drawn 21 px apart from x 27.
                        // Hidden seats go on row y 295 and the others on y 422.
                        for (int idx = 0; idx < gameState.seatCount; idx++) {
                            if (gameState.isSeatShown(idx)) {
                                Tile[] cards = gameState.seats[idx].cards;
                                if (gameState.seats[idx].isHidden()) {
                                }
                                int x = 27;
                                int y = gameState.seats[idx].isHidden() ? 295 : 422;
                                for (int k = 0; k < 2; k++) {
                                    Table.drawCard(Rng.graphics, cards[k], 0, x, y);
                                    x += 21;
                                }
                            }
                        }
                    }
                }
            }
            // Same rules as the player's bet row, applied to reserveHand and slots 21..27. When
            // both this and the pile above are drawn, the board is drawn again here.
            if (gameState.roundStage >= 1 && gameState.roundStage <= 5 && gameMode != 12 && gameMode != 4 && reserveHand.turnTotal > 0 && !isRowEmpty(14)) {
                drawSlotBars(21, 240, 408);
                drawLabel(labelFont, 0, getLoadingLabel(reserveHand.turnTotal), 240, 412, 17);
                if (gameMode != 12 && gameMode != 13 && gameMode != 14) {
                    drawPlayerBoard(240, 619, isAnimating, animFrame4);
                    if (gameState.showdown) {
                        for (int idx = 0; idx < gameState.seatCount; idx++) {
                            if (gameState.isSeatShown(idx)) {
                                Tile[] cards = gameState.seats[idx].cards;
                                if (gameState.seats[idx].isHidden()) {
                                }
                                int x = 27;
                                int y = gameState.seats[idx].isHidden() ? 295 : 422;
                                for (int k = 0; k < 2; k++) {
                                    Table.drawCard(Rng.graphics, cards[k], 0, x, y);
                                    x += 21;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Checks the bet row that belongs to a pile, so row 0 tests slots 7..13 and row 14 tests slots
     * 21..27.
     */
    private boolean isRowEmpty(int row) {
        int sum = 0;
        // Walks k from row+6 down to row, summing energyBars[7 + k].
        for (int k = row + 7 - 1; k > row - 1; k--) {
            sum += energyBars[7 + k];
        }
        if (sum == 0) {
            return true;
        }
        return false;
    }

    /**
     * Zeroes the bet row row+7..row+13, the same slots isRowEmpty sums.
     */
    private void clearRow(int row) {
        for (int k = row + 7 - 1; k > row - 1; k--) {
            energyBars[7 + k] = 0;
        }
    }

    /**
     * Moves an amount onto the bet row start+7..start+13. Each value index takes the whole number
     * of chips the amount allows, capped by the pile count energyBars[k]. The amount then drops by
     * what was placed. A zero amount just empties the row.
     */
    public final void addToSlots(int start, int amount) {
        if (amount == 0) {
            clearRow(start);
            return;
        }
        // Goes from value index 6 down to 0, pairing pile slot k with bet slot k+7 and chip value
        // ChipValues.values[k - start].
        for (int k = start + 7 - 1; k > start - 1; k--) {
            int slot = 7 + k;
            int share = amount / ChipValues.values[k - start];
            // Caps the share at the pile count. For example, a share of 5 with 3 chips in the pile
            // becomes 5 - (5 - 3) = 3.
            if (energyBars[k] < share) {
                share -= share - energyBars[k];
            }
            energyBars[slot] += (byte) share;
            amount -= share * ChipValues.values[k - start];
        }
        // Any remainder the piles could not cover goes to the bet row through applySlotValues in
        // add mode.
        if (amount > 0) {
            applySlotValues(start + 7, amount, 1);
        }
    }

    // mode 0 sets the stack, 1 adds to it, 2 takes from it (at most 8 chips per value)
    private void applySlotValues(int start, int amount, int mode) {
        // Each pass walks value indexes 6 down to 0. take is amount / value, capped at 8 chips per
        // value. For example, 1000 against a value of 100 gives 10, which becomes 8. Only the
        // chips actually set, added or removed are taken off the amount.
        while (amount > 0) {
            for (int slot = 6; slot > -1; slot--) {
                int index = start + slot;
                int take;
                if ((take = amount / ChipValues.values[slot]) > 8) {
                    take = 8;
                }
                if (mode == 0) {
                    energyBars[index] = (byte) take;
                }
                if (mode == 1) {
                    energyBars[index] += take;
                    // When adding pushes a count past 8, the excess comes back out of take, so the
                    // unplaced part stays in amount.
                    if (energyBars[index] > 8) {
                        take -= energyBars[index] - 8;
                        energyBars[index] = 8;
                    }
                }
                if (mode == 2) {
                    energyBars[index] -= take;
                    // When removing would go below zero, take shrinks by the shortfall and the
                    // count stops at 0.
                    if (energyBars[index] < 0) {
                        take += energyBars[index];
                        energyBars[index] = 0;
                    }
                }
                amount -= take * ChipValues.values[slot];
            }
            // A remainder left after an add or remove pass restarts the loop in set mode. It
            // rebuilds the group from the seat's full chip count: reserveHand's only when start is
            // 14, the player's for any other start. A remainder in set mode ends the call.
            if (amount > 0) {
                if (mode != 0) {
                    mode = 0;
                    if (start == 14) {
                        amount = reserveHand.getChips();
                        continue;
                    }
                    amount = player.getChips();
                    continue;
                }
                return;
            }
        }
    }

    /**
     * The sign picks the mode: positive adds, negative removes the absolute value, and zero
     * changes nothing.
     */
    public final void adjustLeftSlots(int amount) {
        if (amount > 0) {
            applySlotValues(0, amount, 1);
        }
        if (amount < 0) {
            applySlotValues(0, -amount, 2);
        }
    }

    /**
     * Rebuilds the left pile from a total instead of applying a change.
     */
    public final void setLeftSlots(int amount) {
        applySlotValues(0, amount, 0);
    }

    public final void adjustRightSlots(int amount) {
        if (amount > 0) {
            applySlotValues(14, amount, 1);
        }
        if (amount < 0) {
            applySlotValues(14, -amount, 2);
        }
    }

    public final void setRightSlots(int amount) {
        applySlotValues(14, amount, 0);
    }

    private void initEnergy() {
        // 28 entries, matching the four groups of seven described on energyBars.
        energyBars = new byte[28];
        lastTickTime = System.currentTimeMillis();
    }

    /**
     * Draws seven chip counts as up to four piles per row, centred on x+5. Three non-empty values
     * give half = 1, so drawing starts 13 px left and 3 px up. More than four raises the whole
     * block by 8 px.
     */
    private void drawSlotBars(int start, int x, int y) throws Exception {
        x += 5;
        int filled = 0;
        for (int k = 0; k < 7; k++) {
            if (energyBars[start + k] > 0) {
                filled++;
            }
        }
        if (filled > 4) {
            filled = 4;
            y -= 8;
        }
        int half = filled / 2;
        int baseX = x - half * 13;
        int baseY = y - half * 3;
        int startX = baseX;
        int startY = baseY;
        int rows = 0;
        int curY = baseY;
        long seed = lastTickTime;
        for (int t = 0; t < 7; t++) {
            // The seed chain starts from lastTickTime on every call, so each redraw uses the same
            // random sequence.
            Rng.setSeed(seed);
            Rng.setSeed(seed = Rng.nextRandom(0, Rng.abs((int) seed)));
            if (energyBars[start + t] > 0) {
                for (int n = 0; n < energyBars[start + t]; n++) {
                    Rng.nextRandom(0, 100);
                    // The value index is the sprite variant, and every chip in a pile sits 2 px
                    // above the one before it.
                    hudSprites[6].setVariant(t);
                    hudSprites[6].drawFrame(Rng.graphics, 0, baseX, curY, 0, 0, 0);
                    curY -= 2;
                }
                // After the fourth pile the next pile starts a row 8 px lower and 2 px left of the
                // first. Otherwise each pile steps 13 px right and 3 px down.
                if (++rows == 4) {
                    baseX = startX - 2;
                    baseY = startY + 8;
                } else {
                    baseX += 13;
                    baseY += 3;
                }
                curY = baseY;
            }
        }
        // Puts back a time-based seed so random draws outside this method are not tied to
        // lastTickTime.
        Rng.setSeed(System.currentTimeMillis());
    }

    private static void drawBackgroundLayer() {
        drawBanner(Rng.graphics);
    }

    /**
     * Shows the first minTier board cards, then animates the next one. Returns early in autoPlay,
     * so no reveal progress is made then.
     */
    private void drawRevealedItems() {
        if (autoPlay) {
            return;
        }
        Tile[] tiles = gameState.boardCards;
        // Centres the row at x 240 in 43 px steps. With 5 cards, 5 >> 1 = 2, so the first card is
        // at 154.
        int x = 240 - (tiles.length >> 1) * 43;
        int y = gameState.largeLayout ? 470 : 250;
        for (int t = 0; t < minTier; t++) {
            Table.drawCard(Rng.graphics, tiles[t], 0, x, y);
            x += 43;
        }
        int flagged = 0;
        // If any active seat among the first nine is in mode 5, the counter grows by 8 instead of
        // 15, which makes the reveal slower.
        for (int k = 0; k < 9; k++) {
            if (gameState.isSeatActive(k) && gameState.seats[k].mode == 5) {
                flagged = 1;
            }
        }
        if (minTier < tiles.length && tiles[minTier] != null) {
            // The counter is compared with the target card's x, but the card back is always drawn
            // at x. For the first of five cards, x is 154 and the step is 15. The back is shown
            // for 11 calls (counter 0 to 150), and the card appears on the 12th call, when the
            // counter is 165.
            if (columnCount2 < x) {
                hudSprites[4].drawFrame(Rng.graphics, 3, x, y, 0, 0, 0);
                if (flagged != 0) {
                    columnCount2 += 8;
                } else {
                    columnCount2 += 15;
                }
            } else {
                Table.drawCard(Rng.graphics, tiles[minTier], 0, x, y);
                columnCount2 = 0;
                minTier++;
                SoundPlayer.play(1, 22, 1, soundOn ? 100 : 0, 0);
            }
        } else {
            // Reached once every card is revealed or the next card is null; canBuy marks the
            // reveal as finished.
            canBuy = true;
        }
    }

    /**
     * Draws the player's own card panel. With showBet false it shows the panel back and, after a
     * long idle, a prompt. With showBet true it shows the two cards at level betLevel. Nothing is
     * drawn at showdown unless the player is split.
     */
    private void drawPlayerBoard(int x, int y, boolean showBet, int betLevel) throws Exception {
        Bitmap labelFont = fonts[4];
        if (!player.isSplit() && !gameState.showdown) {
            Tile[] cards = player.cards;
            if (!showBet) {
                // Outside card stages 2 to 4 the idle timer keeps running. It is added to while at
                // or below 3000, so it can pass 3000 by one frame's delta.
                if (cardStage != 2 && cardStage != 3 && cardStage != 4) {
                    if (gridLeft <= 3000) {
                        gridLeft += Rng.frameDelta;
                    }
                    if (gridLeft >= 3000) {
                        blink(1000);
                    }
                } else {
                    animating2 = false;
                }
                hudSprites[3].drawFrame(Rng.graphics, 0, x, y, 0, 0, 0);
                // The idle prompt Rng.text(19) shows only after 3000 of idle time, with no event
                // or key pending and no boss fight, mode 1, autoPlay, cancel or open Table
                // overlay.
                if (eventCode == -1 && lastKey == 0 && gridLeft >= 3000 && animating2 && !bossFightActive && gameMode != 1 && !autoPlay && !cancelPressed && !Table.overlayOpen) {
                    int spacing = labelFont.getSpacing();
                    // Cuts the font spacing to an eighth just for this label and restores it right
                    // after.
                    labelFont.setSpacing(spacing >> 3);
                    drawLabelAt(labelFont, 0, Rng.text(19), x, gameState.largeLayout ? 443 : 755, 85, 65, 0, 3);
                    labelFont.setSpacing(spacing);
                    return;
                }
            } else {
                // Showing the cards resets the idle timer, so the prompt cannot show at the same
                // time.
                if (gridLeft > 0) {
                    gridLeft = 0;
                }
                hudSprites[3].drawFrame(Rng.graphics, betLevel > 0 ? 1 : 0, x, y, 0, 0, 0);
                if (betLevel > 0) {
                    for (int k = 0; k < 2; k++) {
                        // Each suit has four frames, one per bet level, after two leading frames.
                        // Suit 2 at betLevel 3 uses frame 2 + 8 + 2 = 12, with sub-frame rank - 1.
                        // The first card is drawn 23 px left of x.
                        int frame = 2 + cards[k].suit * 4 + (betLevel - 1);
                        hudSprites[3].setSubFrame(cards[k].rank - 1);
                        hudSprites[3].drawFrame(Rng.graphics, frame, x - (1 - k) * 23, y, 0, 0, 0);
                    }
                }
            }
            return;
        }
        if (player.isSplit()) {
            Tile[] cards = player.cards;
            // The split branch draws the same way as above but with sprite variant 1, and it
            // restores the saved variant afterwards.
            int savedFrame = hudSprites[3].getVariant();
            hudSprites[3].setVariant(1);
            if (!showBet) {
                if (cardStage != 2 && cardStage != 3 && cardStage != 4) {
                    if (gridLeft <= 3000) {
                        gridLeft += Rng.frameDelta;
                    }
                    if (gridLeft >= 3000) {
                        blink(1000);
                    }
                } else {
                    animating2 = false;
                }
                hudSprites[3].drawFrame(Rng.graphics, 0, x, y, 0, 0, 0);
                if (eventCode == -1 && lastKey == 0 && gridLeft >= 3000 && animating2 && !bossFightActive && gameMode != 1 && !autoPlay && !cancelPressed && !Table.overlayOpen) {
                    int spacing = labelFont.getSpacing();
                    labelFont.setSpacing(spacing >> 3);
                    drawLabelAt(labelFont, 0, Rng.text(19), x, gameState.largeLayout ? 443 : 755, 85, 65, 0, 3);
                    labelFont.setSpacing(spacing);
                }
            } else {
                if (gridLeft > 0) {
                    gridLeft = 0;
                }
                hudSprites[3].drawFrame(Rng.graphics, betLevel > 0 ? 1 : 0, x, y, 0, 0, 0);
                if (betLevel > 0) {
                    for (int k = 0; k < 2; k++) {
                        int frame = 2 + cards[k].suit * 4 + (betLevel - 1);
                        hudSprites[3].setSubFrame(cards[k].rank - 1);
                        hudSprites[3].drawFrame(Rng.graphics, frame, x - (1 - k) * 23, y, 0, 0, 0);
                    }
                }
            }
            hudSprites[3].setVariant(savedFrame);
        }
    }

    /**
     * Switches menuState between 1 and 8 and applies the same value to the current seat's markAdd
     * and to scrollRight. It also restarts elapsed and marks the turn as pending.
     */
    private void toggleMenuState() {
        elapsed = 0;
        hasPending = true;
        if (menuState != 1) {
            gameState.currentSeat().markAdd(1);
            scrollRight(1);
            menuState = 1;
        } else {
            gameState.currentSeat().markAdd(8);
            scrollRight(8);
            menuState = 8;
        }
    }

    private void addTurnTime(int ticks) throws Exception {
        // Only the first call after resetIdle toggles the menu state; later calls just add to
        // elapsed.
        if (!hasPending) {
            toggleMenuState();
        }
        elapsed += ticks;
    }

    private void resetIdle() {
        hasPending = false;
    }

    /**
     * Restarts the banner clock at 0 in the opening direction. It builds "name ... " +
     * Rng.text(30) + the chip label and stores the x that centres it in lives2. For example, a 200
     * px line on a 480 px screen gives 140.
     */
    private void buildStatusMessage() {
        betAmount = 0;
        allIn = true;
        busy = false;
        // Skipped in the large layout, and only done when frameLimit is positive.
        if (frameLimit > 0 && !gameState.largeLayout) {
            gameState.currentSeat().markRemove(1);
        }
        Seat seat = gameState.currentSeat();
        String text = new StringBuffer().append(seat.name).append(' ').toString();
        for (int i = 0; i < 3; i++) {
            text = new StringBuffer().append(text).append('.').toString();
        }
        String text1 = new StringBuffer().append(text).append(Rng.text(30)).toString();
        String full = new StringBuffer().append(text1).append(" ").append(getLoadingLabel(seat.getChips())).toString();
        // A failure while expanding placeholders is printed, and the text is kept without
        // expansion.
        try {
            full = expandPlaceholders(full, seat.isVisible());
        } catch (Exception ex) {
            Exception caught = ex;
            ex.printStackTrace();
        }
        Bitmap statusFont = Engine.fonts[4];
        // The shared measuredWidth is set to 0 before measure, which reports the width through it.
        Bitmap.measuredWidth = 0;
        statusFont.measure(full);
        lives2 = (Rng.screenWidth() >> 1) - (Bitmap.measuredWidth >> 1);
    }

    private void showMessageBox() {
        // Jumps the banner clock to 775 and turns it downward, so the title (drawn only above 775)
        // stops at once and the band closes.
        betAmount = 775;
        busy = true;
    }

    /**
     * Marks the banner for rebuilding; the next updateMessageAnim call restarts it from 0.
     */
    private void hideMessageBox() {
        allIn = false;
    }

    /**
     * Advances the banner clock by delta, up or down as busy says, and draws the stage that
     * matches the clock. When cancelled is set, only the sprite variant is changed.
     */
    private void updateMessageAnim(int delta) throws Exception {
        Bitmap banner = extraSprites[18];
        (banner).setVariant(1);
        if (cancelled) {
            return;
        }
        if (!allIn) {
            buildStatusMessage();
        }
        if (busy) {
            betAmount -= delta;
            if (betAmount < 0) {
                betAmount = 0;
            }
        } else {
            betAmount += delta;
        }

        int baseY = 46;
        Bitmap icon = null;
        if (gameState.largeLayout) {
            baseY = 58;
        }

        // Slide-in stage: offset = betAmount * 240 / 150, so a clock of 75 gives 120. The two
        // pieces enter from opposite sides of the screen.
        if (betAmount < 150) {
            int offset;
            offset = betAmount * 240 / 150;
            int halfWidth = Rng.screenWidth() >> 1;
            (banner).drawPiece(Rng.graphics, 6, offset - (Rng.screenWidth() >> 1), baseY - 1 + 191, 1);
            (banner).drawPiece(Rng.graphics, 7, halfWidth + Rng.screenWidth() - offset, baseY + 1 + 115, 1);
        } else {
            int offset;
            // Open stage: the band's half-height is (betAmount - 150) * 23 / 175, capped at 23. A
            // clock of 237 gives 11, so the band is 22 px tall; the cap is reached at 325.
            offset = (betAmount - 150) * 23 / 175;
            if (offset > 23) {
                offset = 23;
            }
            int titleColor = 12296;
            Rng.setColor(titleColor);
            Rng.fillRect(0, baseY - offset, 480, offset << 1);
            // In the small layout, a tier icon slides left from just past the right edge as the
            // clock grows, stops at x 30, and is clipped to the band.
            if (!gameState.largeLayout) {
                byte slot = gameState.currentSeat().slot;
                int index = clampTier(slot);
                icon = barSprites[index];
                if (icon != null) {
                    int x;
                    int clipX;
                    // The icon starts at x = 480 + half its width and travels that same distance
                    // over 450 clock units.
                    if ((clipX = (x = 480 + (icon.getFrameWidth(0) >> 1)) - (betAmount - 150) * x / 450) < 30) {
                        clipX = 30;
                    }
                    Rng.graphics.setClip(0, baseY - offset, 480, offset << 1);
                    icon.drawFrame(Rng.graphics, 0, clipX, baseY, 0, 0, 0);
                    Rng.graphics.setClip(0, 0, Rng.screenWidth(), Rng.screenHeight());
                }
            }
            (banner).drawPiece(Rng.graphics, 6, Rng.screenWidth() >> 1, baseY - offset + 191, 1);
            (banner).drawPiece(Rng.graphics, 7, Rng.screenWidth() >> 1, baseY + offset + 115, 1);
        }

        // Title stage. The title starts right of the icon when one is shown, or 20 px past the
        // centred status x otherwise.
        if (betAmount > 775) {

            String title = gameState.currentSeat().name;
            int offset;
            if (icon != null) {
                offset = 30 + (icon.getFrameWidth(0) >> 1) + 12;
            } else {
                offset = lives2 + 20;
            }

            Bitmap titleFont = Engine.fonts[4];
            // In mode 9 the seat's action text Rng.text(25 + mode) is appended. Except in modes 3
            // and 4, the seat's turn total is appended too.
            if (gameMode == 9) {
                Seat seat;
                byte mode = (seat = gameState.currentSeat()).mode;
                String prefix = new StringBuffer().append(title).append(' ').toString();
                title = new StringBuffer().append(prefix).append(Rng.text(25 + mode)).toString();
                if (mode != 4 && mode != 3) {
                    String line = new StringBuffer().append(title).append(" ").append(getLoadingLabel(seat.turnTotal)).toString();
                    (titleFont).measure(line);
                    title = line;
                }
                try {
                    title = expandPlaceholders(title, seat.isVisible());
                } catch (Exception ex) {
                    Exception caught = ex;
                    ex.printStackTrace();
                }
            }
            (titleFont).setVariant(0);
            (titleFont).measure(title);
            // Moves a title that would run past x 480 left, so it ends 2 px before the edge.
            if (offset + Bitmap.getMeasuredWidth() >= 480) {
                offset = 480 - Bitmap.getMeasuredWidth() - 2;
            }
            (titleFont).drawString(Rng.graphics, title, offset, baseY - 11 - 8, 68);
            // The title has been drawn, so canBuy is set.
            canBuy = true;
        }
    }

    private static void clearTitleText() {
        hintText = null;
    }

    private static String getTitleText() {
        return hintText;
    }

    /**
     * With replace, the text is held until the current hint is dismissed. Otherwise it is appended
     * on a new line, unless the hint is null, empty or exactly "\n", in which case it replaces the
     * hint. Either way the display timer restarts.
     */
    public final void showMessage(String text, boolean replace) {
        if (replace) {
            cancelled3 = true;
            cachedText = text;
        } else if (hintText != null && !hintText.equals("\n") && hintText.length() >= 1) {
            hintText = new StringBuffer().append(hintText).append("\n").append(text).toString();
        } else {
            hintText = text;
        }
        demoMode2 = true;
        bestScore2 = 0;
        needsRedraw = true;
    }

    private void updateMessageTimer() {
        bestScore2 += Rng.frameDelta;
        // The hint is dismissed after 2500 of frame time, when it is null, or on a key. Keys 5 and
        // 11 dismiss it in any state. Key 19 dismisses it only in modes 0, 21, 22 and 17, and key
        // 18 only in mode -1 on screen 4.
        if (bestScore2 >= 2500 || hintText == null || Rng.keyStates[5] > 0 || Rng.keyStates[11] > 0 || (Rng.keyStates[19] < 0 && (gameMode == 0 || gameMode == 21 || gameMode == 22 || gameMode == 17)) || (Rng.keyStates[18] < 0 && gameMode == -1 && screenState == 4)) {
            needsRedraw = true;
            Rng.clearKeys();
            // A queued replacement is shown fresh. hintText is cleared first so showMessage does
            // not append it to the old text.
            if (cancelled3) {
                hintText = null;
                showMessage(cachedText, false);
                cancelled3 = false;
                cachedText = null;
                return;
            }
            demoMode2 = false;
            hintText = null;
        } else {
            // Key 18 is used up while a hint is showing, so it does not reach the screen below.
            if (Rng.keyStates[18] < 0) {

                Rng.clearKeys();

            }
        }
    }

    /**
     * Draws a bordered black band, skipped in display mode 16. Unless autoPlay is set, it then
     * draws the wrapped hint in a box sized to its text and centred on y 250.
     */
    private void drawMessageBox() throws Exception {
        if (Rng.displayMode != 16) {
            Rng.setColor(0);
            Rng.fillRect(0, 130, Rng.screenWidth(), 220);
            Rng.setColor(16777215);
            Rng.drawRect(0, 130, Rng.screenWidth() - 1, 219);
        }
        if (hintText != null && !autoPlay) {
            Bitmap hintBox = extraSprites[18];
            int saved = fonts[4].getSpacing();
            fonts[4].setSpacing(saved >> 3);
            int pad = 0;
            short[] lines;
            // The first element of wrapLines' result plus one is taken as the row count. With a
            // value of 2, a font height of 20 and a spacing of 2, the box is 66 px tall and starts
            // at y 217.
            int height = ((lines = fonts[4].wrapLines(hintText, 360))[0] + 1) * (fonts[4].getHeight() + fonts[4].getSpacing());
            int top = 250 - (height >> 1);
            Rng.setColor(0);
            Rng.fillRect(0, top, Rng.screenWidth(), height);
            Rng.setColor(16777215);
            Rng.drawRect(0, top, Rng.screenWidth() - 1, height - 1);
            (hintBox).setVariant(1);
            (hintBox).drawPiece(Rng.graphics, 6, 0 + (Rng.screenWidth() >> 1), top + 191 + 0, 1);
            (hintBox).drawPiece(Rng.graphics, 7, 0 + (Rng.screenWidth() >> 1), top + height + 115 + 0, 1);
            drawLabelAt(fonts[4], 0, hintText, Rng.screenWidth() >> 1, 245, 360, Rng.screenHeight(), 0, 3);
            fonts[4].setSpacing(saved);
        }
    }

    private void drawResults() throws Exception {
        drawResultPanel();
    }

    /**
     * Restarts the result-page timer. In game type 1 it stores card state and save data unless
     * resultState is 1. Mode 14 opens on page 0 and all other modes open on page 1.
     */
    private void startNextAction() throws Exception {
        highScoreTimer = 0;
        if (gameState.gameType == 1 && gameState.resultState != 1) {
            saveCardState();
            flagBytes[129] = 0;
            getSaveData();
        }
        if (gameMode == 14) {
            setActionTexts(0);
        } else {
            setActionTexts(1);
        }
    }

    /**
     * Stores the page code in lives and fills in its title and subtitle. Page 4 has a title only,
     * and codes other than 0, 1, 2 and 4 leave both null.
     */
    private void setActionTexts(int code) throws Exception {
        Engine.lives = code;
        currentTitle = null;
        subtitleText = null;
        switch (Engine.lives) {
            case 0:
                currentTitle = Rng.text(336);
                subtitleText = Rng.text(340);
                return;
            case 1:
                currentTitle = Rng.text(337);
                // counters[4] chooses the subtitle: 1 and 2 each have their own string, and any
                // other value gets the third.
                if (counters[4] == 1) {
                    subtitleText = getLocalizedString(329);
                } else if (counters[4] == 2) {
                    subtitleText = getLocalizedString(330);
                } else {
                    subtitleText = getLocalizedString(331);
                }
                return;
            case 2:
                currentTitle = Rng.text(337);
                if (counters[4] != 0) {
                    subtitleText = Rng.text(338);
                    return;
                } else {
                    subtitleText = Rng.text(339);
                    return;
                }
            case 4:
                currentTitle = Rng.text(341);
                break;
        }
    }

    /**
     * The timer always advances. Nothing else happens unless key 5 or 11 is positive or key 18 is
     * negative. A key press clears the keys and moves to the next page.
     */
    private void updateActionTimer() throws Exception {
        highScoreTimer += Rng.frameDelta;
        if (Rng.keyStates[5] <= 0 && Rng.keyStates[11] <= 0 && Rng.keyStates[18] >= 0) {
            return;
        }
        Rng.clearKeys();
        needsRedraw = true;
        highScoreTimer = 0;
        switch (lives) {
            case 0:
                // From page 0, counters[4] of 1 goes to page 4. A value of 2 clears flag 129,
                // writes save data and returns to idle, and any other value returns to idle
                // straight away.
                if (counters[4] == 1) {
                    setActionTexts(4);
                    return;
                } else if (counters[4] == 2) {
                    flagBytes[129] = 0;
                    buildSaveData(false);
                    resetToIdle();
                    return;
                } else {
                    resetToIdle();
                    return;
                }
            case 2:
                setActionTexts(4);
                return;
            case 1:
                // From page 1, a changed highlight goes to page 2, counters[4] of 1 goes to page
                // 4, and anything else returns to idle. Page 4 always returns to idle.
                if (isHighlightChanged()) {
                    setActionTexts(2);
                    return;
                } else if (counters[4] == 1) {
                    setActionTexts(4);
                    return;
                } else {
                    resetToIdle();
                    return;
                }
            case 4:
                resetToIdle();
                return;
            default:
        }
    }

    /**
     * Ends the result sequence: clears both panel icons and switches to state 8.
     */
    private void resetToIdle() {
        dealStage = 2;
        setPanelIcons(-1, -1);
        needsRedraw = true;
        setState(8);
    }

    private void drawResultPanel() throws Exception {
        Bitmap panel = extraSprites[18];
        Bitmap font;
        int lineH = (font = Engine.fonts[0]).getHeight();
        int gap = font.getSpacing();

        Bitmap frame = frameSprites[7];
        int titleFrame;
        int iconFrame;
        int accentFrame;
        // Mode 14 uses variant 3 with title frame 5, icon variant 2 and accent 11. Other modes use
        // 0, 4, 1 and 1.
        if (gameMode == 14) {
            frame.setVariant(3);
            titleFrame = 5;
            iconFrame = 2;
            accentFrame = 11;
        } else {
            frame.setVariant(0);
            titleFrame = 4;
            iconFrame = 1;
            accentFrame = 1;
        }

        // The frame sprite is clipped to the strip y 512..660, and the full-screen clip is
        // restored afterwards.
        Rng.graphics.setClip(0, 512, Rng.screenWidth(), 148);
        frame.drawFrame(Rng.graphics, 0, 240, 341, 0, 0, 0);
        Rng.graphics.setClip(0, 0, Rng.screenWidth(), Rng.screenHeight());

        (panel).setVariant(iconFrame);

        panel.drawFrame(Rng.graphics, 2, 240, 386, 0, 0, 0);
        panel.drawFrame(Rng.graphics, 5, 240, 500, 0, 0, 0);

        if (currentTitle != null) {
            drawLabel(Engine.fonts[3], titleFrame, currentTitle, 10, 519, 36);

        }

        // Pages other than 4 show only the subtitle, wrapped into a box 20 px narrower than the
        // screen.
        if (lives != 4) {
            String text = "";
            if (subtitleText != null) {
                text = new StringBuffer().append(text).append(subtitleText).toString();

            }

            drawLabelAt(font, 0, text, 10, 546, Rng.screenWidth() - 20, 100, 0, 6);
            return;
        }

        int row = 562 + lineH + gap;
        String text;
        // The three rows always add up: first plus bonus equals the total. With resultState 1, a
        // slot value of 500 and a bonus of 50, they read 500, +50 and 550. In any other state they
        // read 450, +50 and 500.
        if (gameState.resultState == 1) {
            text = getLoadingLabel(getSlotValue(1));

        } else {
            text = getLoadingLabel(getSlotValue(1) - bonus);

        }


        drawLabel(font, 0, Rng.text(334), 10, row, 6);
        drawLabel(font, 0, text, 230, row, 10);
        int row2 = row + (lineH + gap);
        String bonusText = new StringBuffer().append("+").append(getLoadingLabel(bonus)).toString();

        // The bonus row uses the accent frame, so in mode 14 it is drawn differently from the rows
        // above and below.
        drawLabel(font, accentFrame, Rng.text(333), 10, row2, 6);
        drawLabel(font, accentFrame, bonusText, 230, row2, 10);
        int row3 = row2 + (lineH + gap);
        String totalText;
        if (gameState.resultState == 1) {
            totalText = getLoadingLabel(getSlotValue(1) + bonus);
        } else {
            totalText = getLoadingLabel(getSlotValue(1));
        }

        drawLabel(font, 0, Rng.text(335), 10, row3, 6);
        drawLabel(font, 0, totalText, 230, row3, 10);
    }

}
