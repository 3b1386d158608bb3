/**
 * Loads one packed level entry from a resource pack into static game state and builds the text and
 * name tables that go with it. readString decodes one templated string and leaves readPos just
 * past it, and loadLevel chains its string reads through that position. loadLevel clears the
 * per-level tables, walks the entry's header, symbol nibbles, mode bits, menu slots, nine cell
 * records and value lists, then closes the pack. It then orders each side's entries and fills the
 * item names, shuffled by buildNameTables in anchor mode. Everything it writes is static, so each
 * call replaces the previous level's data for every reader.
 */
public final class Engine extends Rng {
    public static boolean musicEnabled;
    static Bitmap[] hudSprites2;
    static Bitmap[] fonts;
    static Bitmap[] bitmapsUnits;
    public static boolean paused;
    static int animFrame;
    static int curFrame;
    static int cardWidth;
    static int cardHeight;

    public int[] cardRanks;
    public byte attackState = 0;
    public int[] scores2;
    boolean needsRedraw3 = false;
    private static int worldIndex;
    private static int levelIndex;
    private static int cursorLast;
    private static int[] chosenItems;
    private static String[] itemNames;
    private static String[] altSymbolNames;
    private static boolean[] itemEnabled;
    private static boolean hasFlagA;
    private static boolean bannerShown;
    private static boolean anchorMode;
    private static byte currentSet;
    private static String playerName;
    private static String hintText3;
    private static String defaultName;
    private static int footerId;
    private static boolean hasExtraShort;
    private static short[] extraA2;
    private static short effectKind;
    private static short[] effectParams;
    private static byte[] eventTimes;
    private static byte[] eventKinds;
    private static int[] eventArgs;
    private static byte eventIndex;
    private static byte[] keyTableB;
    private static byte[] keyRowsB;
    private static int[] keyValuesB;
    private static int clipState;
    private static byte[] groupIds;
    private static int[] groupValues;
    private static byte[] groupIdsB;
    private static int[] groupValuesB;
    private static byte[][] cellIdsA;
    private static int[][] cellValuesA;
    private static byte[][] altScripts;
    private static int[][] altArgs;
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
    public static int[] cellWeights;
    public static int[] cellScores;
    /**
     * Byte offset just past the last string readString decoded; loadLevel reads it after each call
     * to find the next field.
     */
    private static int readPos;
    private static int dirtyMask;
    /**
     * Decoded as a stored nibble minus one, so a stored 0 gives -1.
     */
    public static int chosenSlot;
    public static int cursorTile;
    public static boolean dirty2;
    public static boolean blinkOn;
    public static int centerIcon;
    public static int extraA;
    public static int extraB;
    /**
     * Two tiles per cell, indexed by cell 0..8 and side 0 or 1; loadLevel sets their selectability
     * and visibility from each cell record.
     */
    public static Tile[][] cellTable;
    /**
     * Five slot tiles whose visibility and selectability come from the slot bytes in loadLevel.
     */
    public static Tile[] menuItems;
    public static int activeMask;
    public static int[] cellStates;
    public static int[] counterTable;
    public static int[] cellCounts2;
    public static int filledMask;
    public static int doneMask;
    public static int dirtyBits;
    /**
     * Indexed by a type id nibble; gives how many 16-bit values follow that id in a cell record,
     * where 0 means none.
     */
    static final short[] countTable;
    /**
     * Indexed by an id nibble in the group and cell lists; a value of 1 or more means a 16-bit
     * value follows that id.
     */
    static final short[] shapeFlagsB;
    /**
     * The row length for currentSet sizes extraA2 and effectParams and can cap the item count in
     * loadLevel.
     */
    static final short[][] pageSizes;

    /**
     * Indexed [worldIndex][levelIndex][cursorLast] to pick the pack entry that holds the level
     * data.
     */
    static final int[][][] frameTable;

    // Reads a templated string (template id plus up to seven arguments) and leaves readPos after it.
    private static String readString(byte[] data, int pos) {
        // The template id is big-endian; masking the high byte with 0xff00 drops sign extension,
        // so bytes 0x01 0x2C give 300.
        int templateId = data[pos] << 8 & '\uff00' | data[pos + 1] & 255;
        pos += 2;
        // The top three bits of the header byte give 0 to 7 arguments; the bits below them mark
        // which arguments are numbers.
        byte argCount = (byte)(data[pos] >> 5 & 7);
        int[] argIds = new int[argCount];
        String[] args = new String[argCount];
        boolean[] numeric = new boolean[argCount];

        int i;
        for(i = 0; i < argCount; ++i) {
            // Bit 4 flags the first argument and bit 3 the second, so header 0x50 gives two
            // arguments, the first numeric and the second looked up.
            numeric[i] = (data[pos] >> 4 - i & 1) == 1;
        }

        ++pos;

        for(i = 0; i < argCount; ++i) {
            argIds[i] = data[pos] << 8 & '\uff00' | data[pos + 1] & 255;
            pos += 2;
            if (numeric[i]) {
                // A numeric argument is the decimal text of its 16-bit id, not a string lookup.
                args[i] = "" + argIds[i] + "";
            } else {
                args[i] = getString(argIds[i]);
            }
        }

        String text = getStringAfterOffset(templateId);
        // Templates without arguments are returned unformatted.
        if (argCount != 0) {
            text = formatTemplate(text, args);
        }

        // Callers depend on this to find the byte after the string; the method never returns the
        // new offset itself.
        readPos = pos;
        return text;
    }

    // Parses the packed level entry with the given index and sets up the level state from it.
    private static void loadLevel(int entryIndex) {
        int offset = 0;
        byte[] symbolIds = new byte[5];
        byte[] altSymbolIds = new byte[4];
        byte[] anchorSlots = new byte[5];

        boolean[] hasFlags = new boolean[9];
        boolean[] hasFlagsB = new boolean[9];
        boolean[] hasFlagsC = new boolean[9];

        byte[][] typeIds = new byte[9][2];
        boolean[][] present = new boolean[9][2];
        int[][][] counts = new int[9][2][];
        byte[][] nameIds = new byte[2][];
        byte[][] slotIdx = new byte[2][];
        int[][] valuesOut = new int[2][];
        int titlePos = 0;
        int reserved = 0;
        // Every optional table is cleared first so that a section absent from this entry leaves
        // null rather than the previous level's data.
        eventTimes = null;
        eventKinds = null;
        eventArgs = null;
        eventIndex = 0;
        keyTableB = null;
        keyRowsB = null;
        keyValuesB = null;
        clipState = 0;
        groupIds = null;
        groupValues = null;
        groupIdsB = null;
        groupValuesB = null;

        int pos;
        for(pos = 0; pos < 9; ++pos) {
            cellIdsA[pos] = null;
            cellValuesA[pos] = null;
            altScripts[pos] = null;
            altArgs[pos] = null;
        }

        hintText3 = null;
        resetGame();
        dirtyBits = 0;
        activeMask2 = 0;
        filledMask = 0;
        effectKind = -1;

        for(pos = 0; pos < 9; ++pos) {
            cellCounts[pos] = 0;
        }

        lockMaskA = 0;
        lockMaskB = 0;
        flagMaskA = 0;
        flagMaskB = 0;
        valueMaskA = 0;
        valueMaskB = 0;
        ruleMaskA = 0;
        ruleMaskB = 0;
        Rng.openPack("/4");
        byte[] level = Rng.readPackEntry(frameTable[worldIndex][levelIndex][cursorLast]);

        int i;
        // Entries are variable length, so earlier ones are skipped one by one to reach entryIndex.
        for(i = 0; i < entryIndex; ++i) {
            offset = nextEntryOffset(offset, level);
        }

        // One byte at the start of the entry comes before the title string.
        titlePos = offset + 1;
        String title = readString(level, titlePos);
        // The second string begins where the title ended.
        playerName = readString(level, readPos);
        pos = readPos;
        // Header byte: bit 7 says a hint string follows, bits 5-6 pick at most one of the three
        // modes (0 sets none), and bits 2-4 give an item count of 0 to 7.
        int hintFlag = level[pos] >> 7 & 1;
        hasFlagA = (level[pos] >> 5 & 3) == 1;
        bannerShown = (level[pos] >> 5 & 3) == 2;
        anchorMode = (level[pos] >> 5 & 3) == 3;
        int itemCount = level[pos] >> 2 & 7;
        int headerPos = pos + 1;
        boolean hasEffect;
        boolean hasFooter;
        if (hintFlag != 0) {
            hintText3 = readString(level, headerPos);
            headerPos = readPos;
        } else {
            hintText3 = null;
        }

        // Selects the pageSizes row used later for the nibble arrays and the item count.
        currentSet = level[headerPos];
        pos = headerPos + 1;
        // Alongside symbol 0 in the high nibble, this byte's bits 3, 2 and 1 say whether the
        // extraA2, footer and effect sections are present.
        symbolIds[0] = (byte)(level[pos] >> 4);
        hasExtraShort = (level[pos] >> 3 & 1) == 1;
        hasFooter = (level[pos] >> 2 & 1) == 1;
        hasEffect = (level[pos] >> 1 & 1) == 1;
        ++pos;
        symbolIds[1] = (byte)(level[pos] >> 4 & 15);
        symbolIds[2] = (byte)(level[pos] & 15);
        ++pos;
        symbolIds[3] = (byte)(level[pos] >> 4 & 15);
        symbolIds[4] = (byte)(level[pos] & 15);
        ++pos;

        // 15 marks an unused symbol slot
        for(i = 0; i < symbolIds.length; ++i) {
            if (symbolIds[i] == 15) {
                symbolIds[i] = -1;
            }
        }

        altSymbolIds[0] = (byte)(level[pos] >> 4 & 15);
        altSymbolIds[1] = (byte)(level[pos] & 15);
        ++pos;
        altSymbolIds[2] = (byte)(level[pos] >> 4 & 15);
        altSymbolIds[3] = (byte)(level[pos] & 15);
        ++pos;

        for(i = 0; i < altSymbolIds.length; ++i) {
            if (altSymbolIds[i] == 15) {
                altSymbolIds[i] = -1;
            }
        }

        if (anchorMode) {
            // Only anchor-mode entries carry this section, in which each of the five symbols gets
            // a 2-bit anchor index.
            anchorSlots[0] = (byte)(level[pos] >> 6 & 3);
            anchorSlots[1] = (byte)(level[pos] >> 4 & 3);
            anchorSlots[2] = (byte)(level[pos] >> 2 & 3);
            anchorSlots[3] = (byte)(level[pos] & 3);
            ++pos;
            anchorSlots[4] = (byte)(level[pos] >> 6 & 3);
            ++pos;
        }

        // Both nibbles are stored plus one, so 0 decodes to -1.
        byte gridLayout = (byte)((level[pos] >> 4 & 15) - 1);
        chosenSlot = (byte)((level[pos] & 15) - 1);
        ++pos;
        int k;
        int groupCount;
        if (hasExtraShort) {
            // Nibbles are packed two per byte, high nibble first; with three entries, k0 and k1
            // come from byte p, k2 from the high nibble of p+1, and pos ends at p+2.
            extraA2 = new short[pageSizes[currentSet].length];

            for(k = 0; k < pageSizes[currentSet].length; ++k) {
                if ((k + 1) % 2 != 0) {
                    extraA2[k] = (short)(level[pos] >> 4 & 15);
                    // With an odd count the last value uses only a high nibble, so the byte is
                    // still consumed here.
                    if (k == pageSizes[currentSet].length - 1) {
                        ++pos;
                    }
                } else {
                    extraA2[k] = (short)(level[pos] & 15);
                    ++pos;
                }
            }
        }

        footerId = -1;
        if (hasFooter) {
            footerId = level[pos++] >> 4 & 255;
            defaultName = readString(level, pos);
            pos = readPos;
        }

        if (hasEffect) {
            effectKind = (short)(level[pos++] >> 4 & 255);
            effectParams = new short[pageSizes[currentSet].length];

            // Same packing as extraA2: even indexes read the high nibble, odd indexes the low
            // nibble, and an odd count still advances past the last byte.
            for(k = 0; k < pageSizes[currentSet].length; ++k) {
                if (k % 2 == 0) {
                    effectParams[k] = (short)(level[pos] >> 4 & 15);
                    if (k + 1 == pageSizes[currentSet].length) {
                        ++pos;
                    }
                } else {
                    effectParams[k] = (short)(level[pos] & 15);
                    ++pos;
                }
            }
        }

        // These are the start cells for the side 0 and side 1 walks after the pack closes; they
        // are stored plus one.
        byte firstStart = (byte)((level[pos] >> 4 & 15) - 1);
        byte secondStart = (byte)((level[pos] & 15) - 1);
        ++pos;
        // A 32-bit big-endian value built from four bytes; each byte is masked so negative bytes
        // don't spread sign bits.
        cursorTile = (level[pos++] & 255) << 24;
        cursorTile += (level[pos++] & 255) << 16;
        cursorTile += (level[pos++] & 255) << 8;
        cursorTile += level[pos++] & 255;
        centerIcon = starsForValue(cursorTile);
        extraA = (level[pos++] & 255) << 8;
        extraA += level[pos++] & 255;
        extraB = (level[pos++] & 255) << 8;
        extraB += level[pos++] & 255;
        int mode;
        // Bits 6-7, 4-5 and 2-3 of this byte each choose a pair of flags; a code of 3 matches no
        // branch, so those flags keep the values they already had.
        if ((mode = level[pos] >> 6 & 3) == 0) {
            dirty2 = true;
            toggleA = false;
        } else if (mode == 1) {
            dirty2 = false;
            toggleA = false;
        } else if (mode == 2) {
            dirty2 = true;
            toggleA = true;
        }

        if ((mode = level[pos] >> 4 & 3) == 0) {
            blinkOn = true;
            hintShown = false;
        } else if (mode == 1) {
            blinkOn = false;
            hintShown = false;
        } else if (mode == 2) {
            blinkOn = true;
            hintShown = true;
        }

        if ((mode = level[pos] >> 2 & 3) == 0) {
            blinkOn = blinkOn;
            showTutorial = false;

        } else if (mode == 1) {
            blinkOn = false;
            showTutorial = false;
        } else if (mode == 2) {
            blinkOn = blinkOn;
            showTutorial = true;
        }

        ++pos;

        // One byte per slot: bit 7 controls both visibility and selectability, bits 3-6 give the
        // model, bits 1-2 the variant, and bit 0 sets the slot's lockMaskA bit.
        for(int slot = 0; slot < 5; ++slot) {
            boolean visible = (level[pos] >> 7 & 1) == 1;
            byte model = (byte)(level[pos] >> 3 & 15);
            byte variant = (byte)(level[pos] >> 1 & 3);
            setSlotModel(slot, model, variant);
            menuItems[slot].setVisible(visible);
            menuItems[slot].setSelectable(visible);
            if ((level[pos] & 1) == 1) {
                lockMaskA |= 1 << slot;
            }

            ++pos;
        }

        dirtyMask |= 1024;

        for(i = 0; i < 5; ++i) {
            // Bits 7 down to 3 map to slots 0 to 4.
            if ((level[pos] >> 7 - i & 1) == 1) {
                lockMaskB |= 1 << i;
            }
        }

        ++pos;
        int shift = 6;

        // two bits per cell, four cells per byte
        for(int cell = 0; cell < 9; ++cell) {
            int cellMode;
            // Code 2 marks a done cell with no record, 0 an empty cell, 1 a record, and 3 a record
            // whose tiles become unselectable.
            if ((cellMode = level[pos] >> shift & 3) == 2) {
                hasFlags[cell] = false;
                doneMask |= 1 << cell;
                filledMask |= 1 << cell;
            } else if (cellMode == 0) {
                hasFlags[cell] = false;
                doneMask &= ~(1 << cell);
                filledMask &= ~(1 << cell);
            } else {
                hasFlags[cell] = true;
                doneMask &= ~(1 << cell);
                filledMask |= 1 << cell;
                if (cellMode == 3) {
                    hasFlagsB[cell] = true;
                } else {
                    hasFlagsB[cell] = false;
                }
            }

            shift -= 2;
            // After four cells the shift resets to a new byte; the cell == 8 test makes sure the
            // ninth cell's byte, which only uses bits 6-7, is consumed. Cells 0-3 read byte p, 4-7
            // byte p+1, and 8 byte p+2, leaving pos at p+3.
            if (shift == -2 || cell == 8) {
                ++pos;
                shift = 6;
            }
        }

        // activeMask is only ORed here and is never cleared in this method, while stateMask starts
        // as a copy and then takes bits 4 to 2 of the same byte.
        if ((level[pos] >> 7 & 1) == 1) {
            activeMask |= 1;
        }

        if ((level[pos] >> 6 & 1) == 1) {
            activeMask |= 2;
        }

        if ((level[pos] >> 5 & 1) == 1) {
            activeMask |= 4;
        }

        stateMask = activeMask;
        if ((level[pos] >> 4 & 1) == 1) {
            stateMask |= 1;
        }

        if ((level[pos] >> 3 & 1) == 1) {
            stateMask |= 2;
        }

        if ((level[pos] >> 2 & 1) == 1) {
            stateMask |= 4;
        }

        int j;
        int n;
        int cellIndex;
        ++pos;
        // The list length is the top three bits of its count byte; each entry is an id nibble in
        // its own byte, followed by a 16-bit value only when shapeFlagsB says so, otherwise the
        // value stays 0.
        if ((groupCount = level[pos++] >> 5 & 7) != 0) {
            groupIds = new byte[groupCount];
            groupValues = new int[groupCount];

            for(cellIndex = 0; cellIndex < groupCount; ++cellIndex) {
                groupIds[cellIndex] = (byte)(level[pos++] >> 4 & 15);
                if (shapeFlagsB[groupIds[cellIndex]] >= 1) {
                    groupValues[cellIndex] = level[pos++] & 255;
                    groupValues[cellIndex] <<= 8;
                    groupValues[cellIndex] += level[pos++] & 255;
                }
            }
        } else {
            groupIds = null;
            groupValues = null;
        }

        if ((n = level[pos++] >> 5 & 7) != 0) {
            groupIdsB = new byte[n];
            groupValuesB = new int[n];

            for(j = 0; j < n; ++j) {
                groupIdsB[j] = (byte)(level[pos++] >> 4 & 15);
                if (shapeFlagsB[groupIdsB[j]] >= 1) {
                    groupValuesB[j] = level[pos++] & 255;
                    groupValuesB[j] <<= 8;
                    groupValuesB[j] += level[pos++] & 255;
                }
            }
        } else {
            groupIdsB = null;
            groupValuesB = null;
        }

        for(cellIndex = 0; cellIndex < 9; ++cellIndex) {
            // Only cells marked with code 1 or 3 carry a record; the others consume no bytes here.
            if (hasFlags[cellIndex]) {
                for(j = 0; j < 2; ++j) {
                    // Bits 7 and 6 say whether side 0 and side 1 have an entry in this cell; bits
                    // 5 to 1 set this cell's bit in ruleMaskB, ruleMaskA, valueMaskA, valueMaskB
                    // and activeMask2.
                    present[cellIndex][j] = (level[pos] >> 7 - j & 1) == 1;
                }

                if ((level[pos] >> 5 & 1) == 1) {
                    ruleMaskB |= 1 << cellIndex;
                }

                if ((level[pos] >> 4 & 1) == 1) {
                    ruleMaskA |= 1 << cellIndex;
                }

                if ((level[pos] >> 3 & 1) == 1) {
                    valueMaskA |= 1 << cellIndex;
                }

                if ((level[pos] >> 2 & 1) == 1) {
                    valueMaskB |= 1 << cellIndex;
                }

                hasFlagsC[cellIndex] = (level[pos] >> 1 & 1) == 1;
                if (hasFlagsC[cellIndex]) {
                    activeMask2 |= 1 << cellIndex;
                }

                ++pos;
                // The two tile bytes use the same layout as a slot byte, except that bit 0 goes to
                // flagMaskA or flagMaskB.
                boolean firstVisible = (level[pos] >> 7 & 1) == 1;
                byte firstModel = (byte)(level[pos] >> 3 & 15);
                byte firstVariant = (byte)(level[pos] >> 1 & 3);
                if ((level[pos] & 1) == 1) {
                    flagMaskA |= 1 << cellIndex;
                }

                ++pos;
                boolean secondVisible = (level[pos] >> 7 & 1) == 1;
                byte secondModel = (byte)(level[pos] >> 3 & 15);
                byte secondVariant = (byte)(level[pos] >> 1 & 3);
                if ((level[pos] & 1) == 1) {
                    flagMaskB |= 1 << cellIndex;
                }

                ++pos;
                // Next come a weight byte, a score byte, then three 16-bit values: the state,
                // whose star count is cached in cellCounts2, then cellCounts and counterTable.
                cellWeights[cellIndex] = level[pos] & 255;
                ++pos;
                cellScores[cellIndex] = level[pos] & 255;
                ++pos;
                cellStates[cellIndex] = (level[pos++] & 255) << 8;
                cellStates[cellIndex] += level[pos++] & 255;
                cellCounts2[cellIndex] = starsForValue(cellStates[cellIndex]);
                cellCounts[cellIndex] = (level[pos++] & 255) << 8;
                cellCounts[cellIndex] += level[pos++] & 255;
                counterTable[cellIndex] = (level[pos++] & 255) << 8;
                counterTable[cellIndex] += level[pos++] & 255;

                for(j = 0; j < 2; ++j) {
                    if (present[cellIndex][j]) {
                        typeIds[cellIndex][j] = (byte)(level[pos++] >> 4 & 15);
                        if (countTable[typeIds[cellIndex][j]] >= 1) {
                            counts[cellIndex][j] = new int[countTable[typeIds[cellIndex][j]]];

                            for(k = 0; k < countTable[typeIds[cellIndex][j]]; ++k) {
                                counts[cellIndex][j][k] = level[pos++] & 255;
                                counts[cellIndex][j][k] <<= 8;
                                counts[cellIndex][j][k] += level[pos++] & 255;
                            }
                        } else {
                            // Types with no values still get one zero entry, so the collection
                            // pass below can always read index 0.
                            counts[cellIndex][j] = new int[1];
                            counts[cellIndex][j][0] = 0;
                        }
                    }
                }

                if ((n = level[pos++] >> 5 & 7) != 0) {
                    cellIdsA[cellIndex] = new byte[n];
                    cellValuesA[cellIndex] = new int[n];

                    for(j = 0; j < n; ++j) {
                        cellIdsA[cellIndex][j] = (byte)(level[pos++] >> 4 & 15);
                        if (shapeFlagsB[cellIdsA[cellIndex][j]] >= 1) {
                            cellValuesA[cellIndex][j] = level[pos++] & 255;
                            cellValuesA[cellIndex][j] <<= 8;
                            cellValuesA[cellIndex][j] += level[pos++] & 255;
                        }
                    }
                } else {
                    cellIdsA[cellIndex] = null;
                    cellValuesA[cellIndex] = null;
                }

                if ((n = level[pos++] >> 5 & 7) != 0) {
                    altScripts[cellIndex] = new byte[n];
                    altArgs[cellIndex] = new int[n];

                    for(j = 0; j < n; ++j) {
                        altScripts[cellIndex][j] = (byte)(level[pos++] >> 4 & 15);
                        if (shapeFlagsB[altScripts[cellIndex][j]] >= 1) {
                            altArgs[cellIndex][j] = level[pos++] & 255;
                            altArgs[cellIndex][j] <<= 8;
                            altArgs[cellIndex][j] += level[pos++] & 255;
                        }
                    }
                } else {
                    altScripts[cellIndex] = null;
                    altArgs[cellIndex] = null;
                }

                // Tiles are configured only after the whole record has been read, because this
                // cell's flags decide their selectability.
                setCellPair(cellIndex, firstModel, firstVariant, secondModel, secondVariant);
                if (hasFlagsB[cellIndex]) {
                    cellTable[cellIndex][0].setSelectable(false);
                    cellTable[cellIndex][1].setSelectable(false);
                } else {
                    cellTable[cellIndex][0].setSelectable(true);
                    cellTable[cellIndex][1].setSelectable(true);
                }

                cellTable[cellIndex][0].setVisible(firstVisible);
                cellTable[cellIndex][1].setVisible(secondVisible);
            }
        }

        // The pack is closed only after the last byte has been read; everything after this works
        // from local arrays.
        Rng.closePack();

        // collect both sides' entries, walking the cells from each side's start cell
        for(i = 0; i < 2; ++i) {
            int used = 0;

            for(k = 0; k < 9; ++k) {
                if (present[k][i]) {
                    ++used;
                }
            }

            if (used > 0) {
                nameIds[i] = new byte[used];
                slotIdx[i] = new byte[used];
                valuesOut[i] = new int[used];
                int out = 0;
                // The walk starts at the side's start cell and wraps past 8, so with start 7 and
                // entries at cells 2 and 8 the order is 8, 2.
                int cellIdx = i == 0 ? firstStart : secondStart;

                for(k = 0; k < 9; ++k) {
                    if (present[cellIdx][i]) {
                        // The stored value is counts[cell][side][0], the first of that type's
                        // values or the zero placeholder.
                        slotIdx[i][out] = (byte)cellIdx;
                        nameIds[i][out] = typeIds[cellIdx][i];
                        valuesOut[i][out] = counts[cellIdx][i][0];
                        ++out;
                    }

                    ++cellIdx;
                    if (cellIdx == 9) {
                        cellIdx = 0;
                    }
                }
            }

            // A side with no entries leaves all three arrays null, so its fields are cleared.
            switch(i) {
            case 0:
                // Side 0 stores cell indexes in eventKinds, type ids in eventTimes and first
                // counts in eventArgs; side 1 fills keyRowsB, keyTableB and keyValuesB the same
                // way.
                eventKinds = slotIdx[i];
                eventTimes = nameIds[i];
                eventArgs = valuesOut[i];
                break;
            case 1:
                keyRowsB = slotIdx[i];
                keyTableB = nameIds[i];
                keyValuesB = valuesOut[i];
            }
        }

        selectSlot(gridLayout);
        // Outside anchor mode, a set with fewer than five pages limits the item count to its page
        // count.
        if (pageSizes[currentSet].length < 5 && !anchorMode) {
            itemCount = pageSizes[currentSet].length;
        }

        itemEnabled = new boolean[itemCount];

        for(i = 0; i < itemCount; ++i) {
            itemEnabled[i] = false;
        }

        // Anchor mode builds shuffled names and chosenItems; the other path assigns itemNames from
        // buildStringTable.
        if (!anchorMode) {
            itemNames = buildStringTable(symbolIds, altSymbolIds, itemCount);
        } else {
            buildNameTables(symbolIds, altSymbolIds, anchorSlots);
        }

        setTitle(title);
        // Strings are wrapped to a width of 280 with the first font; the hint and footer strings
        // are wrapped only when they were read.
        playerName = fonts[0].wrapText(playerName, 280);
        if (hintFlag != 0) {
            hintText3 = fonts[0].wrapText(hintText3, 280);
        }

        if (hasFooter) {
            defaultName = fonts[0].wrapText(defaultName, 280);
        }

    }

    // Shuffles both name lists and maps each symbol to the shuffled position of its anchor.
    private static void buildNameTables(byte[] symbols, byte[] altSymbols, byte[] anchors) {
        int altCount = 0;

        int symbolCount;
        // Valid ids are expected to come first, because the loops below take entries 0 to count-1
        // without skipping any -1 ids.
        for(symbolCount = 0; symbolCount < altSymbols.length; ++symbolCount) {
            if (altSymbols[symbolCount] != -1) {
                ++altCount;
            }
        }

        symbolCount = 0;

        for(int s = 0; s < symbols.length; ++s) {
            if (symbols[s] != -1) {
                ++symbolCount;
            }
        }

        String[] names = new String[symbolCount];
        String[] altNames = new String[altCount];
        int[] anchorOf = new int[symbolCount];
        int[] altPositions = new int[altCount];

        int i;
        for(i = 0; i < symbolCount; ++i) {
            names[i] = null;
        }

        for(i = 0; i < altCount; ++i) {
            altNames[i] = null;
        }

        // Positions past the symbol count keep -1.
        for(i = 0; i < chosenItems.length; ++i) {
            chosenItems[i] = -1;
        }

        for(i = 0; i < symbolCount; ++i) {
            // skip picks which still-empty slot gets name i, and the walk below lands on the
            // (skip+1)-th empty one. With three names and skips 1, 0, 0, they go to slots 1, 0 and
            // 2.
            int skip = Rng.randomInt(0, symbolCount - i);
            int target = -1;

            for(int step = 0; step <= skip; ++step) {
                ++target;
                while(names[target] != null) {
                    ++target;
                }
            }

            names[target] = decodeString(symbols[i]);
            // The anchor moves with its name, so anchorOf is indexed by shuffled position.
            anchorOf[target] = anchors[i];
        }

        for(i = 0; i < altCount; ++i) {
            int skip = Rng.randomInt(0, altCount - i);
            int target = -1;

            for(int step = 0; step <= skip; ++step) {
                ++target;
                while(altNames[target] != null) {
                    ++target;
                }
            }

            altNames[target] = decodeString(altSymbols[i]);
            // altPositions is indexed by original alt order, which is the index space the anchors
            // use.
            altPositions[i] = target;
        }

        for(i = 0; i < symbolCount; ++i) {
            // Maps each shuffled name to where its anchored alt name landed; if the name at
            // position 0 has anchor 2 and alt 2 landed at position 1, chosenItems[0] is 1.
            chosenItems[i] = altPositions[anchorOf[i]];
        }

        itemNames = names;
        altSymbolNames = altNames;
    }

}
