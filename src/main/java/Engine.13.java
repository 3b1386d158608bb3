/**
 * Draws a result screen and a falling-particle animation, and keeps the per-round tallies and best
 * records that feed that screen. The drawResult method layers a framed panel, an optional lazily
 * loaded button, a text header and either stat rows or a summary, all placed relative to
 * cameraMaxY and baseY. Thirty-two particles live packed in cellBits and must be set up by
 * initCells before updateCells and drawCells run. updateCells raises needsRedraw, which drawCells
 * checks before painting. countMove and countCombo fill cardRanks after resetStats clears it, and
 * computeStats turns those counts into percentages.
 */
public final class Engine extends Rng
{
    static Bitmap[] hudSprites;
    static Bitmap[] hudSprites2;
    static Bitmap[] frameSprites;
    static Bitmap[] fonts;
    /**
     * Slots here are filled on first use by drawButton and emptied by clearButton, which forces a
     * reload on the next draw.
     */
    static Bitmap[] buttonSprites;
    static Bitmap[] barSprites;
    public static boolean paused;
    public byte subPhase;
    public static Table gameState;
    public Seat player;
    public boolean fireHeld;
    public String message;
    public String message2;
    public boolean animating;
    public boolean active;
    public boolean needsRedraw;
    public boolean clearBackground;
    public int dealStage;
    public byte direction;
    public boolean canBuy;
    /**
     * Tally slots: 1 to 7 count move kinds, 14 counts all counted moves, 10 to 13 count combos,
     * and 0, 8 and 9 are read by computeStats.
     */
    public int[] cardRanks;
    public int bestRank;
    /**
     * Together with bestRankValues this holds five entries of the best record; resetStats sets
     * every entry to -1, meaning empty.
     */
    public int[] scores2;
    public int[] bestRankValues;
    /**
     * Highest checkpoint accepted by setTopRank; a lower one never replaces it.
     */
    public int checkpoint;
    public int anteTotal;
    public int[] armorIds;
    public int[] armorMods;
    /**
     * Lowest bonus accepted by setLowRank; resetStats sets it to 0, so afterwards only a bonus of
     * 0 or less is stored.
     */
    public int bonusTotal;
    public int cursorY2;
    public int[] extraSuits;
    public int[] extraFlags;
    public int counter;
    public int defPct;
    public int atkPct;
    public int doubles;
    public int bonus2;
    public int busts;
    public int bestScore;
    public int baseValue;
    public boolean confirmed2;
    public static String currentTitle;
    public static String subtitleText;
    public static boolean bossActive;
    static boolean cancelled3;
    static String cachedText;
    static int cachedId;
    static boolean holdReleased;
    static boolean hasCards;
    static int cooldownTimer;
    public boolean forceReload;
    /**
     * Only levelData[0] is read: it adds that many extra line heights after each stat value.
     */
    short[] levelData;
    /**
     * Horizontal reference for the result screen; the panel clip starts 120 pixels left of it.
     */
    int cameraMaxY = 240;
    int baseY;
    /**
     * Values below 3 show the stat rows; 3 or more show the one-line summary.
     */
    int resultPage;
    // Each cell packs direction (bit 31), level (bits 25-30), x (bits 17-24),
    // y (bits 8-16) and animation frame (bits 0-7).
    int[] cellBits;
    public static boolean gameOver3;
    public static Bitmap[] extraSprites;

    private void drawHeader(int index)
        throws Exception
    {
        Bitmap wallpaper = extraSprites[18];
        Rng.screen.setClip(cameraMaxY - 120, 0, Rng.width(), Rng.height());
        wallpaper.setFrame(1);
        wallpaper.draw(Rng.screen, 8, cameraMaxY, 320, 0, 0, 0);
        Rng.screen.setClip(0, 0, Rng.width(), Rng.height());
        // Each entry owns five text ids starting at 257 + index * 5; for example mapped index 4
        // uses 277 to 281, and offset 3 is the second header line.
        int line1Id = 257 + index * 5;
        int pos = 0;
        String line1 = Rng.text(line1Id);
        // Only the first newline is replaced with two spaces, so the title fits on one line.
        if((pos = line1.indexOf("\n")) != -1)
            line1 = new StringBuffer().append(line1.substring(0, pos)).append("  ").append(line1.
                substring(pos + 1)).toString();
        String msg2 = Rng.text(line1Id + 3);
        drawLabel(fonts[3], 4, line1, cameraMaxY - 117, 349, 36);
        drawLabel(fonts[0], 0, msg2, Rng.width() - 3, 354, 24);
    }

    private void drawStatRows(int index)
        throws Exception
    {
        int rowHeight = fonts[0].getHeight();
        int gap = fonts[0].getWidth();
        // Rows start four font heights plus 100 pixels below baseY.
        int y1 = baseY + (rowHeight << 2) + 100;
        for(int baseId = 1; baseId < 5; baseId++)
        {
            // Offset 3 is skipped because drawHeader already shows that text as its second line.
            if(baseId == 3)
                continue;
            String label = Rng.text(252 + baseId);
            drawLabel(fonts[0], 1, label, 160, y1, 20);
            y1 += rowHeight + gap;
            String msg3 = Rng.text(257 + index * 5 + baseId);
            drawLabelAt(fonts[0], 0, msg3, 160, y1, 300, (Rng.height() << 1) / 3, 0, 20);
            // Advances past the wrapped value text, allowing levelData[0] + 1 lines for it.
            y1 += (rowHeight + gap) * (levelData[0] + 1);
        }
    }

    private void drawSummary(int index)
        throws Exception
    {
        int rowHeight = fonts[0].getHeight();
        // Starts one font height above where drawStatRows would begin.
        int y1 = baseY + (rowHeight << 2) - rowHeight + 100;
        int mw = (Rng.height() << 1) / 3;
        int nameId = 312 + index;
        String name = Rng.text(nameId);
        drawLabelAt(fonts[0], 0, name, 300, y1 - 5, 300, mw, 0, 17);
    }

    private void drawButton(int state)
        throws Exception
    {
        // A first call only loads and prepares the image and draws nothing, so the button appears
        // from the following frame; Rng.load and Rng.flush bracket that loading.
        if(buttonSprites[0 + state] == null)
        {
            Rng.load("/12");
            buttonSprites[0 + state] = new Bitmap();
            buttonSprites[0 + state].load(Rng.resource(0 + state), 0);
            buttonSprites[0 + state].setRegion(0, 0, -1, -1);
            buttonSprites[0 + state].prepare();
            Rng.flush();
        } else
        {
            buttonSprites[0 + state].draw(Rng.screen, 1, cameraMaxY + 120, 320, 0);
        }
    }

    private static void clearButton(int index)
    {
        buttonSprites[0 + index] = null;
    }

    private void drawPanel(int index)
        throws Exception
    {
        int mx = cameraMaxY;
        Bitmap bkgImg1 = frameSprites[6];
        Bitmap bkgImg2 = frameSprites[7];
        Bitmap fgImg = extraSprites[18];
        fgImg.setFrame(1);
        // Compact mode skips the upper panel and the button, and draws only the lower panel.
        if(!gameState.compact)
        {
            Rng.screen.setClip(mx - 120, 62, 360, 262);
            bkgImg1.setFrame(0);
            bkgImg1.draw(Rng.screen, 0, mx, 320, 0);
            fgImg.draw(Rng.screen, 6, mx, 253, 1);
            Rng.screen.setClip(0, 0, Rng.width(), Rng.height());
            if(index != -1 && index < 5 && subPhase == 5)
                drawButton(index);
        }
        // The lower area is filled black first so the frame sprite is drawn over a cleared
        // background.
        Rng.screen.setClip(mx - 120, 324, 360, 437);
        Rng.setColor(0);
        Rng.screen.fillRect(mx - 120, 324, 360, 437);
        bkgImg2.draw(Rng.screen, 0, mx, 320, 0);
        fgImg.draw(Rng.screen, 7, mx, 876, 1);
        Rng.screen.setClip(0, 0, Rng.width(), Rng.height());
    }

    private void drawResult(int index)
        throws Exception
    {
        // The panel goes first so the text drawn next lands on top of it.
        drawPanel(index);
        if(index != -1 && index < 5 && subPhase == 5)
        {
            // The button was drawn with the raw index, while the text ids use the mapped one.
            index = mapStage(index);
            drawHeader(index);
            if(resultPage < 3)
                drawStatRows(index);
            else
                drawSummary(index);
            Rng.setClip(0, 0, Rng.width(), Rng.height());
        }
        // This overlay is drawn on every call, even when no entry is shown.
        hudSprites[10].draw(Rng.screen, 0, 0, Rng.height(), 0, 0, 20);
    }

    /**
     * Maps 2 to 4, 3 to 8 and 4 to 10; every other value, such as 0 or 1, comes back unchanged.
     */
    private static int mapStage(int index)
    {
        int mapped = index;
        switch(index)
        {
        case 2:
            mapped = 4;
            break;

        case 3:
            mapped = 8;
            break;

        case 4:
            mapped = 10;
            break;
        }
        return mapped;
    }

    private void initCells()
    {
        // The count is fixed at 32, and updateCells and drawCells assume this length.
        cellBits = new int[32];
        resetCells();
    }

    private void resetCells()
    {
        for(int idx = 0; idx < 32; idx++)
        {
            cellBits[idx] = 0;
            int dir = Rng.random(0, 1);
            cellBits[idx] = cellBits[idx] & 0x7fffffff | (dir & 1) << 31;
            int startLevel = Rng.random(0, 14);
            cellBits[idx] = cellBits[idx] & 0x81ffffff | (startLevel & 0x3f) << 25;
            int startX = Rng.random(0, Rng.width());
            cellBits[idx] = cellBits[idx] & 0xfe01ffff | (startX & 0xff) << 17;
            // A negative start keeps the cell above the screen; it is stored masked to 9 bits, so
            // -100 becomes 412.
            int startY = Rng.random(-Rng.height(), 0);
            cellBits[idx] = cellBits[idx] & 0xfffe00ff | (startY & 0x1ff) << 8;
            // The animation frame starts at zero and is set properly on the first update.
            cellBits[idx] = cellBits[idx] & 0xffffff00 | 0;
        }

    }

    private void updateCells()
    {
        int count = 0;
        for(int idx = 0; idx < 32; idx++)
        {
            int level = cellBits[idx] >> 25 & 0x3f;
            // Direction 0 climbs toward level 14 and direction 1 falls toward 0; reaching either
            // end flips the direction bit and holds the level at the limit.
            if((cellBits[idx] >> 31 & 1) == 0)
            {
                // Whether the level steps on a given update depends on the random draw, so cells
                // change level unevenly.
                if(Rng.random(0, 32) >= 8)
                    level++;
                if(level > 14)
                {
                    int oldDir = cellBits[idx] >> 31 & 1;
                    int newDir = oldDir + 1 & 1;
                    cellBits[idx] = cellBits[idx] & 0x7fffffff | (newDir & 1) << 31;
                    level = 14;
                }
                cellBits[idx] = cellBits[idx] & 0x81ffffff | (level & 0x3f) << 25;
                int pos_x = cellBits[idx] >> 17 & 0xff;
                int scale_x = cellBits[idx] >> 25 & 0x3f;
                // The x position shifts by level minus 7, so level 3 moves 4 left and level 10
                // moves 3 right; it wraps within 8 bits.
                int pos_x2 = pos_x + scale_x - 7;
                cellBits[idx] = cellBits[idx] & 0xfe01ffff | (pos_x2 & 0xff) << 17;
                if(level < 7)
                {
                    int pos_y = cellBits[idx] >> 8 & 0x1ff;
                    // Because of operator precedence this is (7 - level) << 1, so level 2 falls 10
                    // pixels; from level 7 up it falls 1.
                    int scale_y = 7 - (cellBits[idx] >> 25 & 0x3f) << 1;
                    int pos_y2 = pos_y + scale_y;
                    cellBits[idx] = cellBits[idx] & 0xfffe00ff | (pos_y2 & 0x1ff) << 8;
                } else
                {
                    int pos_y = cellBits[idx] >> 8 & 0x1ff;
                    int scale_y = 1;
                    int pos_y2 = pos_y + scale_y;
                    cellBits[idx] = cellBits[idx] & 0xfffe00ff | (pos_y2 & 0x1ff) << 8;
                }
            } else
            {
                if(Rng.random(0, 32) >= 8)
                    level--;
                if(level < 0)
                {
                    int oldDir = cellBits[idx] >> 31 & 1;
                    int newDir = oldDir + 1 & 1;
                    cellBits[idx] = cellBits[idx] & 0x7fffffff | (newDir & 1) << 31;
                    level = 0;
                }
                cellBits[idx] = cellBits[idx] & 0x81ffffff | (level & 0x3f) << 25;
                int pos_x = cellBits[idx] >> 17 & 0xff;
                int scale_x = cellBits[idx] >> 25 & 0x3f;
                int pos_x2 = pos_x + scale_x - 7;
                cellBits[idx] = cellBits[idx] & 0xfe01ffff | (pos_x2 & 0xff) << 17;
                if(level > 7)
                {
                    int pos_y = cellBits[idx] >> 8 & 0x1ff;
                    // Computed as (14 - level) << 1, so level 10 falls 8 pixels; at level 7 or
                    // below it falls 1.
                    int scale_y = 14 - (cellBits[idx] >> 25 & 0x3f) << 1;
                    int pos_y2 = pos_y + scale_y;
                    cellBits[idx] = cellBits[idx] & 0xfffe00ff | (pos_y2 & 0x1ff) << 8;
                } else
                {
                    int pos_y = cellBits[idx] >> 8 & 0x1ff;
                    int scale_y = 1;
                    int pos_y2 = pos_y + scale_y;
                    cellBits[idx] = cellBits[idx] & 0xfffe00ff | (pos_y2 & 0x1ff) << 8;
                }
            }
            // The level is passed through Rng.scale, divided by 14 and multiplied by the last
            // frame index of frameSprites[1], then limited by Rng.clamp.
            int frame = Rng.scale(cellBits[idx] >> 25 & 0x3f) / 14 * (frameSprites[1].countFrames(0) - 1);
            frame = Rng.clamp(frame);
            // Counts cells whose stored y is past the screen bottom.
            if((cellBits[idx] >> 8 & 0x1ff) > Rng.height())
                count++;
            cellBits[idx] = cellBits[idx] & 0xffffff00 | frame & 0xff;
        }

        // Once all 32 cells are off screen they restart; that update does not set needsRedraw.
        if(count == 32)
            resetCells();
        else
            needsRedraw = true;
    }

    private void drawCells()
        throws Exception
    {
        // Nothing is painted until updateCells has flagged a redraw.
        if(!needsRedraw)
            return;
        for(int idx = 0; idx < 32; idx++)
        {
            int x = cellBits[idx] >> 17 & 0xff;
            int y = cellBits[idx] >> 8 & 0x1ff;
            frameSprites[1].draw(Rng.screen, 0, cellBits[idx] & 0xff, x, y, 0);
        }

    }

    private void countMove()
    {
        // Modes 1 to 4 go to slots 4 to 1 in reverse order, and mode 0 splits on direction into
        // slot 6 or 5; mode 6 returns before the total in slot 14 is bumped, and other modes bump
        // only that total.
        switch(player.mode)
        {
        case 1:
            cardRanks[4]++;
            break;

        case 2:
            cardRanks[3]++;
            break;

        case 3:
            cardRanks[2]++;
            break;

        case 4:
            cardRanks[1]++;
            break;

        case 0:
            if(direction == 0)
                cardRanks[6]++;
            else
                cardRanks[5]++;
            break;

        case 5:
            cardRanks[7]++;
            break;

        case 6:
            return;
        }
        cardRanks[14]++;
    }

    private void countCombo()
    {
        // Only stage 3 without a split counts; slot 11 takes rounds with no wins, 12 rounds with
        // no losses, and 13 all others.
        if(gameState.stage == 3 && !player.isSplit())
        {
            cardRanks[10]++;
            if(gameState.winCount == 0)
                cardRanks[11]++;
            else
            if(gameState.lossCount == 0)
                cardRanks[12]++;
            else
                cardRanks[13]++;
        }
    }

    public final void setTopRank(int checkpoint, int anteTotal, int[] armorIds, int[] armorMods)
    {
        // An equal checkpoint still overwrites, so on ties the latest call wins; both arrays need
        // at least five entries.
        if(checkpoint < this.checkpoint)
            return;
        this.checkpoint = checkpoint;
        this.anteTotal = anteTotal;
        for(int idx = 0; idx < 5; idx++)
        {
            this.armorIds[idx] = armorIds[idx];
            this.armorMods[idx] = armorMods[idx];
        }

    }

    public final void setLowRank(int bonus, int bonusPos, int[] suitIds, int[] suitFlags)
    {
        // A bonus equal to the current one also overwrites.
        if(bonus > bonusTotal)
            return;
        bonusTotal = bonus;
        cursorY2 = bonusPos;
        for(int idx = 0; idx < 5; idx++)
        {
            extraSuits[idx] = suitIds[idx];
            extraFlags[idx] = suitFlags[idx];
        }

    }

    public final void setBestRank(int rank, int[] values, int[] extra)
    {
        // A lower rank is rejected at once; on an equal rank the stored and new arrays decide, and
        // only a negative comparison result replaces the record.
        if(rank < bestRank)
            return;
        int cmp = Table.compare(bestRank, rank);
        if(cmp == 0)
            cmp = Table.compareArrays(scores2, values, bestRank);
        if(cmp >= 0)
            return;
        bestRank = rank;
        for(int idx = 0; idx < 5; idx++)
        {
            scores2[idx] = values[idx];
            bestRankValues[idx] = extra[idx];
        }

    }

    private void resetStats()
    {
        for(int idx = 0; idx < cardRanks.length; idx++)
            cardRanks[idx] = 0;

        bestRank = 0;
        for(int idx = 0; idx < 5; idx++)
        {
            scores2[idx] = -1;
            bestRankValues[idx] = -1;
        }

        checkpoint = 0;
        anteTotal = 0;
        for(int idx = 0; idx < 5; idx++)
        {
            armorIds[idx] = -1;
            armorMods[idx] = -1;
        }

        bonusTotal = 0;
        cursorY2 = 0;
        for(int idx = 0; idx < 5; idx++)
        {
            extraSuits[idx] = -1;
            extraFlags[idx] = -1;
        }

    }

    private void computeStats()
    {
        counter = cardRanks[0];
        // Share of slot 8 counts found in slot 9, for example 3 of 4 gives 75.
        if(cardRanks[8] > 0)
            defPct = cardRanks[9] * 100 / cardRanks[8];
        else
            defPct = 0;
        if(cardRanks[10] > 0)
            atkPct = cardRanks[10] * 100 / cardRanks[0];
        else
            atkPct = 0;
        if(cardRanks[10] > 0)
        {
            doubles = cardRanks[11] * 100 / cardRanks[10];
            bonus2 = cardRanks[12] * 100 / cardRanks[10];
            busts = cardRanks[13] * 100 / cardRanks[10];
            int total = doubles + bonus2 + busts;
            // Integer division can lose a few points; the remainder goes to busts if it is
            // nonzero, otherwise to bonus2, so 1, 1 and 1 of 3 gives 33, 33 and 34.
            if(total < 100)
                if(busts > 0)
                    busts += 100 - total;
                else
                    bonus2 += 100 - total;
        } else
        {
            doubles = 0;
            bonus2 = 0;
            busts = 0;
        }
        bestScore = atkPct;
        if(cardRanks[14] > 0)
        {
            // Slot 1 is excluded from the base; for example a total of 10 with 2 in slot 1 and 4
            // in slots 4 to 7 gives 50.
            int losses = cardRanks[14] - cardRanks[1];
            int below = cardRanks[4] + cardRanks[5] + cardRanks[6] + cardRanks[7];
            if(losses <= 0)
            {
                baseValue = 0;
                return;
            }
            baseValue = below * 100 / losses;
        } else
        {
            baseValue = 0;
        }
    }

    private void buildLabel()
    {
        // Stage 3 uses text id 21, stage 4 uses 22, and so on.
        if(gameState.compact)
            showBannerAt(Rng.text(21 + (gameState.stage - 3)), 16, 13, fonts[4]);
        else
            showBanner(Rng.text(21 + (gameState.stage - 3)), fonts[4]);
        confirmed2 = true;
    }

    private void updateMode()
    {
        // Only stages 3 to 5 are handled.
        if(gameState.stage > 2 && gameState.stage < 6)
        {
            // While gameOver3 is false the flag is cleared again right away, so the banner is
            // rebuilt on every call; once gameOver3 is set it is built only once more.
            if(!confirmed2)
                buildLabel();
            if(!gameOver3)
            {
                confirmed2 = false;
                needsRedraw = true;
                canBuy = true;
            } else
            {
                needsRedraw = true;
                canBuy = false;
            }
        }
    }

}
