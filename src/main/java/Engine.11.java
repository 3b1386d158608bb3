/*
 * Engine keeps all persistent progress in one byte array, flagBytes, at fixed offsets, and writes
 * the whole array to a single named record with writeRecord. saveState packs the hand in play into
 * offsets 129 to 709: counters, the nine seats, hand arrays, bets, history and Table statics.
 * Table settings, stat counters, unlock bits and star bytes sit at higher offsets. A second group
 * of methods reads a layout resource into buffer (three ints per entry), loads the sprites it
 * names, builds a Painter for each animated entry, and draws in two passes split by bit 3 of each
 * entry's flag byte. The text methods expand %-placeholders into live values and cut %Y/%H/%E
 * conditional sections.
 */
import javax.microedition.midlet.MIDlet;

public final class Engine extends Rng
{
    /**
     * When z is true, the array is first replaced by getSaveData and then written to the record at
     * the end. When z is false, only the in-memory flagBytes is updated and nothing is persisted.
     */
    private void saveState(boolean z)
    {
        if(z)
            flagBytes = getSaveData();
        // Byte 129 marks that a hand is saved, and hasSaveData tests it. It is cleared again below
        // if seat 0 turns out to be empty.
        flagBytes[129] = 1;
        // Byte 130 is 1 only when the side bet is on and counters[4] is not 2. initFromSave reads
        // it back into demoMode.
        flagBytes[130] = (byte)(gameState.sideBet && counters[4] != 2 ? 1 : 0);
        for(int i = 0; i < 17; i++)
            flagBytes[131 + i] = (byte)counters[i];

        flagBytes[148] = (byte)currentSeat;
        flagBytes[149] = gameState.turnPhase;
        flagBytes[150] = gameState.turnIndex;
        writeInt(flagBytes, 151, gameState.pot);
        boolean flag = false;
        for(int j = 0; j < 9; j++)
        {
            // Each seat takes a 10-byte slot starting at 152: six single bytes, then a 4-byte int.
            // Nine seats fill 152 to 241, so the next field starts at 242.
            int l = j * 10;
            if(gameState.seats[j] != null)
            {
                // In phase 12 the stored amount is the computed total. In every other phase it is
                // the seat's count.
                int j1 = phase != 12 ? gameState.seats[j].count : gameState.seats[j].computeTotal();
                if(j1 == 0)
                {
                    // If seat 0 is empty, its slot is left untouched and byte 129 is later
                    // cleared, so the record no longer counts as a saved hand.
                    if(j == 0)
                    {
                        flag = true;
                        continue;
                    }
                    for(int i1 = 0; i1 < 6; i1++)
                        flagBytes[152 + l + i1] = 0;

                    // An amount of -1 with zeroed bytes marks an unused seat slot. Both a missing
                    // seat and a zero-amount seat other than seat 0 are stored this way.
                    writeInt(flagBytes, 152 + l + 6, -1);
                } else
                {
                    flagBytes[152 + l + 0] = (byte)gameState.seats[j].suit;
                    flagBytes[152 + l + 1] = (byte)gameState.seats[j].rank;
                    flagBytes[152 + l + 2] = (byte)gameState.seats[j].value;
                    flagBytes[152 + l + 3] = (byte)gameState.seats[j].color;
                    // flagB is stored before flagA at the higher offset. The layout is fixed by
                    // offset, not by write order.
                    flagBytes[152 + l + 5] = (byte)gameState.seats[j].flagB;
                    flagBytes[152 + l + 4] = (byte)gameState.seats[j].flagA;
                    writeInt(flagBytes, 152 + l + 6, j1);
                }
            } else
            {
                for(int k1 = 0; k1 < 6; k1++)
                    flagBytes[152 + l + k1] = 0;

                writeInt(flagBytes, 152 + l + 6, -1);
            }
        }

        if(flag)
            flagBytes[129] = 0;
        int k = gameState.deckPos;
        flagBytes[242] = (byte)k;
        flagBytes[243] = (byte)gameState.shoeRound;
        flagBytes[244] = (byte)gameState.shuffleCount;
        // Three parallel 9-byte blocks start at 245, 254 and 263. The hand arrays must therefore
        // have at most 9 entries, or they overwrite the bets at 272.
        for(int i2 = 0; i2 < gameState.handTypes.length; i2++)
        {
            flagBytes[245 + i2] = gameState.handTypes[i2];
            flagBytes[254 + i2] = gameState.handValues[i2];
            flagBytes[263 + i2] = gameState.handFlags[i2];
        }

        // Six bet ints fill 272 to 295, and six win ints fill 296 to 319.
        for(int j2 = 0; j2 < 6; j2++)
            writeInt(flagBytes, 272 + j2 * 4, gameState.bets[j2]);

        for(int k2 = 0; k2 < 6; k2++)
            writeInt(flagBytes, 296 + k2 * 4, gameState.wins[k2]);

        // seated starts at 320 and dealerPos sits at 325, so at most five seated flags fit.
        for(int l2 = 0; l2 < gameState.seated.length; l2++)
            flagBytes[320 + l2] = (byte)(gameState.seated[l2] ? 1 : 0);

        flagBytes[325] = (byte)gameState.dealerPos;
        // itemCounts occupy 326 up to 330, before baseIndex at 331, which limits them to five
        // entries.
        for(int i3 = 0; i3 < itemCounts.length; i3++)
            flagBytes[326 + i3] = (byte)itemCounts[i3];

        flagBytes[331] = (byte)baseIndex;
        // cardRanks run from 332 to 391 as 4-byte ints, so 15 entries fill the space before
        // bestRank at 392.
        for(int j3 = 0; j3 < cardRanks.length; j3++)
            writeInt(flagBytes, 332 + j3 * 4, cardRanks[j3]);

        flagBytes[392] = (byte)bestRank;
        for(int k3 = 0; k3 < 5; k3++)
        {
            flagBytes[393 + k3] = (byte)scores2[k3];
            flagBytes[398 + k3] = (byte)bestRankValues[k3];
        }

        writeInt(flagBytes, 403, checkpoint);
        flagBytes[407] = (byte)anteTotal;
        for(int l3 = 0; l3 < 5; l3++)
        {
            flagBytes[408 + l3] = (byte)armorIds[l3];
            flagBytes[413 + l3] = (byte)armorMods[l3];
        }

        writeInt(flagBytes, 418, bonusTotal);
        flagBytes[422] = (byte)cursorY2;
        for(int i4 = 0; i4 < 5; i4++)
        {
            flagBytes[423 + i4] = (byte)extraSuits[i4];
            flagBytes[428 + i4] = (byte)extraFlags[i4];
        }

        // Sixty history ints occupy 433 to 672.
        for(int j4 = 0; j4 < 60; j4++)
            writeInt(flagBytes, 433 + j4 * 4, history[j4]);

        // The Table statics end at 709, directly before the table-settings block at 710.
        flagBytes[673] = (byte)Table.mode;
        for(int k4 = 0; k4 < 9; k4++)
            writeInt(flagBytes, 674 + k4 * 4, Table.scoreTable[k4]);

        if(z)
        {
            writeRecord("GL_POKER2008", flagBytes);
        }
    }

    private boolean hasSaveData()
    {
        // A record counts as a saved hand only when it is loaded and byte 129 is nonzero.
        return flagBytes != null && flagBytes[129] != 0;
    }

    /**
     * Byte-to-int conversion sign-extends, so a stored counter above 127 comes back negative.
     */
    private void restoreHandState()
    {
        for(int i = 0; i < 17; i++)
            counters[i] = flagBytes[131 + i];

    }

    /**
     * Collects four values for a caller, including column 1 of the current seat's cardData row.
     */
    private int[] buildStatsArray()
    {
        int stats[] = {
            0, 0, 0, 0
        };
        stats[0] = exitStep;
        stats[1] = failCount;
        stats[2] = scrollOffset;
        stats[3] = cardData[currentSeat][1];
        return stats;
    }

    private void initFromSave()
    {
        // In debug, preview or bonus mode the saved counters are not restored, and the
        // cancel/game-over flags stay as they are.
        if(!debugMode && !inPreview && !bonusActive)
        {
            restoreHandState();
            cancelled2 = true;
            gameOver2 = true;
        }
        // demoMode is true only when a hand was saved (byte 129 is 1), its side-bet byte is set,
        // and counters[4] is 1.
        demoMode = flagBytes[129] == 1 && flagBytes[130] != 0 && counters[4] == 1;
        needsRedraw = true;
        setState(12);
    }

    private void checkResume()
    {
        // Counters are stored at 131+i, so byte 135 is counters[4], 136 is counters[5] and 137 is
        // counters[6]. A resume is offered only when the saved seat and these counters match the
        // live ones and the saved counters[4] was 1.
        if(hasSaveData() && flagBytes[135] == 1 && currentSeat == flagBytes[148] && flagBytes[131] == counters[0] && flagBytes[137] == counters[6] && flagBytes[136] == counters[5])
        {
            cancelled2 = true;
            needsRedraw = true;
        }
    }

    private void loadTableSettings()
    {
        // Stored settings are used only when byte 710 is exactly 1. Otherwise fresh defaults are
        // drawn at random and the selected seat is set up again.
        if(flagBytes == null || flagBytes[710] != 1)
        {
            defaultLane = 5;
            cursorC = (byte)nextInt(0, 6);
            defaultSlot = (byte)nextInt(0, 5);
            setupSelectedSeat();
        } else
        {
            defaultLane = flagBytes[713];
            cursorC = flagBytes[711];
            defaultSlot = flagBytes[712];
        }
    }

    private boolean hasStoredSettings()
    {
        if(flagBytes == null)
            return false;
        // Any nonzero byte 710 counts here, while loadTableSettings requires exactly 1.
        return flagBytes[710] != 0;
    }

    private void storeTableSettings()
    {
        // If nothing is loaded yet, the record is read first so other saved data is kept. A zeroed
        // array of the layout size is used when no record exists.
        if(flagBytes == null)
        {
            flagBytes = readRecord("GL_POKER2008");
            if(flagBytes == null)
                flagBytes = new byte[SaveLayout.recordSize];
        }
        // The settings are flagged as present and the whole record is persisted at once.
        flagBytes[710] = 1;
        flagBytes[713] = defaultLane;
        flagBytes[712] = defaultSlot;
        flagBytes[711] = cursorC;
        writeRecord("GL_POKER2008", flagBytes);
    }

    private void saveRecord()
    {
        writeRecord("GL_POKER2008", flagBytes);
    }

    private void loadRecord()
    {
        flagBytes = readRecord("GL_POKER2008");
        // A missing record or one of the wrong length is discarded. It is replaced by a zeroed
        // array, which is written straight back.
        if(flagBytes == null || flagBytes.length != SaveLayout.recordSize)
        {
            resetRecord();
            saveRecord();
        }
    }

    private void resetRecord()
    {
        flagBytes = new byte[SaveLayout.recordSize];
    }

    private static boolean hasUnlockedFlags()
    {
        if(unlockBits > 0)
            return true;
        return false;
    }

    /**
     * Maps a (group, slot) pair to a bit number. It adds the sizes of all earlier groups in
     * codeKinds to the slot. For example, if groups 0 and 1 held 3 and 4 codes, (2, 1) would map
     * to bit 8.
     */
    private static int flagBitIndex(int i, int j)
    {
        int k = 0;
        for(int l = 0; l < i; l++)
            k += codeKinds[l];

        return k + j;
    }

    private int readStatByte(int i, int j)
    {
        // The row stride is 1, so (i, j) and (j, i) read the same byte at 729+i+j.
        return flagBytes[729 + i * 1 + j];
    }

    private int readStatCounter(int i, int j)
    {
        // Stat counters are three bytes per row from 758, so (2, 1) is byte 765.
        return flagBytes[758 + i * 3 + j];
    }

    private void writeStatCounter(int i, int j, int k)
    {
        // Each write persists the whole record at once.
        flagBytes[758 + i * 3 + j] = (byte)k;
        saveRecord();
    }

    private void unlockFlag(int i, int j)
    {
        // The bits are re-read from the record first so the in-memory copy matches it. The result
        // is written back as a 16-bit value, so only bit numbers below 16 survive. The record
        // itself is not persisted here.
        unlockBits = readShort(flagBytes, 783);
        int k = flagBitIndex(i, j);
        unlockBits |= 1 << k;
        writeShort(flagBytes, 783, unlockBits);
        // Also marks the matching menu entry so the unlock shows in the menu.
        markSlotUnlocked(i, j);
    }

    private boolean isFlagSet(int i, int j)
    {
        // Tests only the in-memory unlockBits, so loadUnlockedFlags or unlockFlag must have run
        // for the result to reflect the record.
        int k = flagBitIndex(i, j);
        if((unlockBits & 1 << k) != 0)
            return true;
        return false;
    }

    private void loadUnlockedFlags()
    {
        unlockBits = readShort(flagBytes, 783);
        // Walks the three code groups and re-marks a menu entry for every bit already set in the
        // stored short at 783.
        for(int i = 0; i < 3; i++)
        {
            for(int j = 0; j < codeKinds[i]; j++)
            {
                int k = flagBitIndex(i, j);
                if((unlockBits & 1 << k) != 0)
                    markSlotUnlocked(i, j);
            }

        }

    }

    private void loadBankroll()
    {
        // The loaded bankroll is also kept as savedBankroll, a reference copy taken at load time.
        Table.bankroll = readInt(flagBytes, SaveLayout.cursorSlot);
        Table.savedBankroll = Table.bankroll;
    }

    private void saveBankroll()
    {
        writeInt(flagBytes, SaveLayout.cursorSlot, Table.bankroll);
    }

    /**
     * Menu rows for codes start at 107, with two rows per code. The row is 107 + 2 × (sizes of
     * earlier groups) + 2 × slot, and its column 3 is set to 11.
     */
    private static void markSlotUnlocked(int i, int j)
    {
        int k = 0;
        for(int l = 0; l < i; l++)
            k += codeKinds[l] << 1;

        menuTable[107 + k + (j << 1)][3] = 11;
    }

    private void saveEventBuffer()
    {
        // One byte per entry of bestStars, starting at 785. The whole record is then persisted.
        for(int i = 0; i < bestStars.length; i++)
            writeByte(flagBytes, 785 + i, bestStars[i]);

        saveRecord();
    }

    private void loadEventBuffer()
    {
        for(int i = 0; i < bestStars.length; i++)
            bestStars[i] = readByte(flagBytes, 785 + i);

    }

    private void loadFlagBits()
    {
        byte bits = readByte(flagBytes, SaveLayout.flagSlot);
        for(int i = 0; i < 6; i++)
        {
            // The bits are inverted: a set bit means the flag is false. A zeroed fresh record
            // therefore yields all six flags true and flashOn false.
            if((bits >> i & 1) == 1)
                flags[i] = false;
            else
                flags[i] = true;
        }

        if((bits >> 6 & 1) == 1)
            flashOn = true;
        else
            flashOn = false;
    }

    private void saveFlagBits()
    {
        byte bits = 0;
        // Mirrors loadFlagBits: a clear flag sets its bit, and bit 6 (value 64) holds flashOn.
        // Only the array is updated, so a later saveRecord is needed to persist it.
        for(int i = 0; i < 6; i++)
            if(!flags[i])
                bits += 1 << i;

        if(flashOn)
            bits += 64;
        writeByte(flagBytes, SaveLayout.flagSlot, bits);
    }

    /**
     * Resource entry i of "/14" is a list of records. Each record is a count byte followed by that
     * many little-endian shorts. Each record becomes three ints in buffer: int 0 holds x in the
     * low half and y in the high half; int 1 holds the sprite index, frame-range start, static
     * frame and flag byte; int 2 holds fields[7].
     */
    private void parseTable(int i) throws Exception
    {
        int j = 0;
        lineCount = 0;
        actorCount = 0;
        openResource("/14");
        byte data[] = readResource(0 + i);
        closeResource();
        short fields[] = new short[20];
        while(j < data.length)
        {
            int fieldCount = data[j++] & 0xff;
            // A zero count byte is padding and produces no entry.
            if(fieldCount == 0)
                continue;
            // each field is a little-endian 16-bit value
            for(int k = 0; k < fieldCount; k++)
                fields[k] = (short)(data[j++] & 0xff | (data[j++] & 0xff) << 8);

            buffer[lineCount * 3] = fields[1] & 0xffff | (fields[2] & 0xffff) << 16;
            buffer[lineCount * 3 + 1] = fields[3] & 0xff;
            // A frame-range start of -1 becomes 255, the marker for an entry drawn as a static
            // frame with no Painter. For example, fields[4] = -1 gives byte 1 = 255, so actorCount
            // is not increased.
            if(fields[4] == -1)
                fields[4] = 255;
            buffer[lineCount * 3 + 1] |= (fields[4] & 0xff) << 8;
            buffer[lineCount * 3 + 1] |= (fields[5] & 0xff) << 16;
            buffer[lineCount * 3 + 1] |= (fields[8] & 0xff) << 24;
            buffer[lineCount * 3 + 2] = fields[7] & 0xff;
            if((buffer[lineCount * 3 + 1] >> 8 & 0xff) != 255)
                actorCount++;
            lineCount++;
        }

        // The array is sized to exactly the number of animated entries. buildActors fills it in
        // the same order.
        actorViews = new Painter[actorCount];
    }

    /**
     * Must run after parseTable. It allocates a Bitmap only for sprite indices the entries
     * reference, then loads each one from the matching entry of "/13". Indices must stay below 12.
     */
    private void loadSprites() throws Exception
    {
        Bitmap bitmap = null;
        for(int i = 0; i < lineCount; i++)
        {
            int j = buffer[i * 3 + 1] & 0xff;
            if(hudSprites2[j] == null)
                hudSprites2[j] = new Bitmap();
        }

        openResource("/13");
        for(int k = 0; k < 12; k++)
            if(hudSprites2[k] != null)
            {
                bitmap = hudSprites2[k];
                bitmap.loadData(readResource(k + 0), 0);
            }

        closeResource();
    }

    private void applySprites() throws Exception
    {
        for(int i = 0; i < lineCount; i++)
        {
            int j = buffer[i * 3 + 1] & 0xff;
            // Entries whose sprite was never loaded are skipped.
            if(hudSprites2[j] == null);
            else
            if(j == 5)
            {
                // Sprite 5 shows the current level's frame instead of the entry's own frame value.
                int k = currentLevelIndex();
                hudSprites2[j].applyFrame(k, 0, -1, -1);
                hudSprites2[j].setFrame(k + 0);
            } else
            {
                hudSprites2[j].applyFrame(buffer[i * 3 + 2] & 0xff, 0, -1, -1);
                hudSprites2[j].setFrame(buffer[i * 3 + 2] & 0xff);
            }
        }

    }

    private void buildActors()
    {
        int i = 0;
        for(int j = 0; j < lineCount; j++)
        {
            // Static entries get no Painter, so i advances only for animated ones. This keeps
            // actorViews aligned with parseTable's count.
            if((buffer[j * 3 + 1] >> 8 & 0xff) == 255)
                continue;
            actorViews[i] = new Painter();
            actorViews[i].setBitmap(hudSprites2[buffer[j * 3 + 1] & 0xff]);
            actorViews[i].setAnimFrame(buffer[j * 3 + 1] >> 24 & 0xff);
            actorViews[i].setFrameRange(buffer[j * 3 + 1] >> 8 & 0xff, -1);
            // x and y come from the low and high halves of int 0, unsigned.
            actorViews[i].setPosition((buffer[j * 3] & 0xffff) + 0, (buffer[j * 3] >> 16 & 0xffff) + 0);
            i++;
        }

    }

    private void initActorImages()
    {
        for(int i = 0; i < actorCount; i++)
        {
            // Every Painter gets the same shared tick value as its speed, and a full repaint with
            // background clear is requested.
            actorViews[i].setSpeed(Rng.tickValue);
            needsRedraw = true;
            clearBackground = true;
        }

    }

    private void drawActors()
    {
        int i = 0;
        for(int j = 0; j < lineCount; j++)
            if((buffer[j * 3 + 1] >> 24 & 0xff & 8) != 8)
            {
                if((buffer[j * 3 + 1] >> 8 & 0xff) == 255)
                {
                    if(hudSprites2[buffer[j * 3 + 1] & 0xff] != null)
                        hudSprites2[buffer[j * 3 + 1] & 0xff].drawFrame(Rng.graphics, buffer[j * 3 + 1] >> 16 & 0xff, (buffer[j * 3] & 0xffff) + 60, (buffer[j * 3] >> 16 & 0xffff) + 0, buffer[j * 3 + 1] >> 24 & 0xff);
                } else
                {
                    if(actorViews[i] != null)
                        actorViews[i].update();
                    i++;
                }
            } else
            if((buffer[j * 3 + 1] >> 8 & 0xff) != 255)
                i++;

    }

    public final void paintAll()
    {
        int i = 0;
        for(int j = 0; j < lineCount; j++)
            if((buffer[j * 3 + 1] >> 24 & 0xff & 8) == 8)
            {
                if((buffer[j * 3 + 1] >> 8 & 0xff) == 255)
                    hudSprites2[buffer[j * 3 + 1] & 0xff].drawFrame(Rng.graphics, buffer[j * 3 + 1] >> 16 & 0xff, buffer[j * 3] & 0xffff, buffer[j * 3] >> 16 & 0xffff, buffer[j * 3 + 1] >> 24 & 0xff);
                else
                {
                    actorViews[i].update();
                    i++;
                }
            } else
            if((buffer[j * 3 + 1] >> 8 & 0xff) != 255)
                i++;

    }

    private void releaseSprites()
    {
        // Drops all Painters and sprite references; parseTable and loadSprites must run again
        // before drawing.
        actorViews = null;
        for(int i = 0; i < 12; i++)
            hudSprites2[i] = null;

    }

    private static void drawLabel(Bitmap bitmap, int i, String s, int j, int k, int l) throws Exception
    {
        bitmap.setFrame(i);
        bitmap.drawText(Rng.graphics, s, j, k, l);
    }

    private void drawLabelAt(Bitmap bitmap, int i, String s, int j, int k, int l, int i1, int j1, int k1)
        throws Exception
    {
        drawWrappedLabel(bitmap, i, s, j, k, l, i1, j1, -1, k1);
    }

    private void drawWrappedLabel(Bitmap bitmap, int i, String s, int j, int k, int l, int i1, int j1, int k1, int l1)
        throws Exception
    {
        if(s == null)
            return;
        bitmap.setFrame(i);
        // The line breaks from layoutText are kept in levelData as well as used for this draw.
        short lines[] = levelData = bitmap.layoutText(s, l);
        bitmap.drawWrapped(Rng.graphics, s, lines, j, k, j1, k1, l1);
    }

    /**
     * Returns the text for one placeholder letter. An unknown letter yields an empty string, so
     * the two-character marker simply disappears.
     */
    private String expandPlaceholder(int ch)
    {
        String s = "";
        switch(ch)
        {
        case 49: // '1'
            s = (new StringBuffer()).append(s).append(counter).toString();
            break;

        case 50: // '2'
            s = (new StringBuffer()).append(s).append(defPct).toString();
            break;

        case 51: // '3'
            s = (new StringBuffer()).append(s).append(atkPct).toString();
            break;

        case 52: // '4'
            s = (new StringBuffer()).append(s).append(doubles).toString();
            break;

        case 53: // '5'
            s = (new StringBuffer()).append(s).append(bonus2).toString();
            break;

        case 54: // '6'
            s = (new StringBuffer()).append(s).append(busts).toString();
            break;

        case 55: // '7'
            s = (new StringBuffer()).append(s).append(formatSigned(checkpoint)).toString();
            break;

        case 56: // '8'
            s = (new StringBuffer()).append(s).append(formatSigned(Math.abs(bonusTotal))).toString();
            break;

        case 66: // 'B'
            s = (new StringBuffer()).append(s).append(formatSigned(gameState.roundCount)).toString();
            break;

        case 80: // 'P'
            s = (new StringBuffer()).append(s).append(gameState.getHandName()).toString();
            break;

        case 83: // 'S'
            s = (new StringBuffer()).append(s).append(formatSigned(gameState.handCount)).toString();
            break;

        case 98: // 'b'
            s = (new StringBuffer()).append(s).append(formatSigned(getSlotValue(1))).toString();
            break;

        case 99: // 'c'
            s = "CARDS";
            break;

        case 100: // 'd'
            s = formatSigned(gameState != null ? gameState.score : 0);
            break;

        case 103: // 'g'
            s = "HE/SHE";
            break;

        case 104: // 'h'
            s = gameState.getDealerName();
            break;

        case 109: // 'm'
            // When counters[5] is 1 and counters[4] is not 1, the amount shown is the absolute
            // difference from chipsMin, not the raw bonus.
            if(counters[5] != 1 || counters[4] == 1)
                s = (new StringBuffer()).append(s).append(formatSigned(bonus)).toString();
            else
                s = (new StringBuffer()).append(s).append(formatSigned(Math.abs(bonus - chipsMin))).toString();
            break;

        case 110: // 'n'
            s = (new StringBuffer()).append(s).append(formatSigned((getSlotValue(1) + bonus) - chipsMin)).toString();
            break;

        case 112: // 'p'
            s = (new StringBuffer()).append("(").append(getLabel(cooldown)).append(")").toString();
            break;

        case 114: // 'r'
            // An index below 1 is raised to 1 and kept, so the text lookup starts at entry 419.
            if(attemptIndex < 1)
                attemptIndex = 1;
            s = (new StringBuffer()).append(s).append(Rng.getText(419 + (attemptIndex - 1))).toString();
            break;

        case 119: // 'w'
            s = gameState.getStatusText();
            break;

        case 120: // 'x'
            // Without a table this returns "0" at once, while 'd' formats 0 instead.
            if(gameState == null)
                return "0";
            else
                s = (new StringBuffer()).append(s).append(formatSigned(gameState.score)).toString();
            break;

        case 118: // 'v'
            s = ((MIDlet) midlet).getAppProperty("MIDlet-Version");
            break;
        }
        return s;
    }

    public final String getFormattedText(int i) throws Exception
    {
        int textVariant;
        if(gameState != null)
            textVariant = gameState.textVariant;
        else
            textVariant = -1;
        return formatString(i, textVariant);
    }

	/**
	 * Scans every '%' in the text. %H, %E and %Y are handled as conditional section markers using
	 * handResult. Any other letter is swapped for its value, so "%1 chips" with counter 5 becomes
	 * "5 chips". The search resumes at the same position, so a '%' inside inserted text is also
	 * parsed.
	 */
	private String formatString(int stringID, int handResult)
		throws Exception
	{
		String s;
		if((s = Rng.getText(stringID)) == null)
		{
			return "null";
		}
		for(int k = s.indexOf("%"); k != -1; k = s.indexOf("%", k))
		{
			int l;
			if((l = charAt(s, k + 1)) == 72 || l == 69 || l == 89)
			{
				s = replacePlaceholder(s, k, handResult);
			} else
			{
				s = new StringBuffer().append(s.substring(0, k)).append(expandPlaceholder(l)).append(s.substring(k + 2)).toString();
			}
		}

		return s;
	}

	/**
	 * Cuts a conditional section of the form %Y…%H…%E. With res 0, "A%YB%HC%E" becomes "AB%HC%E",
	 * then "AB%E", then "AB". With any other res, it becomes "A%HC%E", then "AC%E", then "AC".
	 */
	private static String replacePlaceholder(String text, int pos, int res)
		throws Exception
	{
		if(text == null)
		{
			return "null";
		}
		int i;
		switch(i = charAt(text, pos + 1))
		{
		case 89: // 'Y'
		{
				if(res == 0)
				{
					text = new StringBuffer().append(text.substring(0, pos)).append(text.substring(pos + 2)).toString();
				} else
				{
					int k;
					if((k = text.indexOf("%H", pos + 1)) == -1)
					{
						k = text.indexOf("%E", pos + 1);
					}
					// If neither %H nor %E follows, k is -1 and substring throws.
					text = new StringBuffer().append(text.substring(0, pos)).append(text.substring(k)).toString();
				}
				break;
			}

		case 72: // 'H'
			if(res == 0)
			{
				int l = text.indexOf("%E", pos + 1);
				text = new StringBuffer().append(text.substring(0, pos)).append(text.substring(l)).toString();
			} else
			{
				text = new StringBuffer().append(text.substring(0, pos)).append(text.substring(pos + 2)).toString();
			}
			break;

		case 69: // 'E'
			if(text.length() > pos + 2)
			{
				text = new StringBuffer().append(text.substring(0, pos)).append(text.substring(pos + 2)).toString();
			} else
			{
				text = text.substring(0, pos);
			}
			break;
		}
		return text;
	}

    private String expandPlaceholders(String s, boolean flag)
        throws Exception
    {
        // A true flag selects the res-0 branch, keeping the %Y text. Only conditional markers are
        // processed; other placeholders stay for a later formatString pass.
        int i = flag ? 0 : 1;
        for(int j = s.indexOf("%"); j != -1;)
        {
            int k = charAt(s, j + 1);
            if(k == 89 || k == 72 || k == 69)
                s = replacePlaceholder(s, j, i);
            // The next marker is found from the start of the string, because each replacement
            // removes the marker just handled.
            j = findNextPlaceholder(s);
        }

        return s;
    }

    // Returns the position of the first %Y, %H or %E marker, or -1.
    private static int findNextPlaceholder(String s)
    {
        int i = s.indexOf("%");
        int j = 0;
        if(s.length() > i + 1)
            j = charAt(s, i + 1);
        // Plain placeholders such as %1 are stepped over so they are left in place.
        for(; i != -1; j = charAt(s, i + 1))
        {
            if(j == 89 || j == 72 || j == 69)
                return i;
            i = s.indexOf("%", i + 1);
        }

        return i;
    }

    public static boolean musicEnabled;
    static int frameCounter2;
    public static final int layoutTable[][];
    static GloftMHM2 midlet;
    static Bitmap menuSprites[];
    static Bitmap hudSprites2[];
    public int counters[];
    public int itemCounts[];
    public int baseIndex;
    public byte phase;
    public byte exitStep;
    public byte failCount;
    public int scrollOffset;
    public int lastTick;
    public static Table gameState;
    public int chipsMin;
    public int bonus;
    public int attemptIndex;
    public long lastTickTime;
    public boolean isAnimating;
    public boolean dirty;
    public String message;
    public boolean needsRedraw;
    public boolean clearBackground;
    public boolean cancelled2;
    public boolean demoMode;
    static int creditsDisplay;
    public int cardRanks[];
    public byte defaultLane = -1;
    public byte defaultSlot = -1;
    public byte cursorC = -1;
    public int blindAmount;
    public Painter overlay;
    public int bestRank;
    public int scores2[];
    public int bestRankValues[];
    public int checkpoint;
    public int anteTotal;
    public int armorIds[];
    public int armorMods[];
    public int bonusTotal;
    public int cursorY2;
    public int extraSuits[];
    public int extraFlags[];
    public int counter;
    public int defPct;
    public int atkPct;
    public int doubles;
    public int bonus2;
    public int busts;
    public int seventhStat;
    public int eighthStat;
    public static int cardOrder[];
    public int bankrollBase;
    public int bankrollDelta;
    public int bankrollExtra;
    public static Engine instance;
    /**
     * In-memory image of the whole saved record. Every offset used above indexes into it, and it
     * is null until a record is loaded or created.
     */
    public byte flagBytes[];
    public int history[];
    /**
     * Six options whose saved bits are stored inverted by saveFlagBits.
     */
    static boolean flags[];
    static final short menuTable[][];
    int cardData[][];
    int currentSeat;
    static int cooldown;
    /**
     * Three ints per layout entry, as packed by parseTable and read by the sprite and drawing
     * methods.
     */
    int buffer[];
    int lineCount;
    int actorCount;
    Painter actorViews[];
    short levelData[];
    public static boolean gameOver2;
    public static boolean debugMode;
    public static boolean inPreview;
    public static boolean bonusActive;
    /**
     * Copy of the 16-bit unlock field at offset 783, indexed through flagBitIndex.
     */
    public static short unlockBits;
    public static byte bestStars[];
    /**
     * Number of codes in each group. Prefix sums of these values locate both unlock bits and menu
     * rows.
     */
    static final byte codeKinds[];
    public static boolean flashOn;

}
