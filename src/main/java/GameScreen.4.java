/**
 * Runs a stepwise load of one play session and frees it again. handleStage is given one stage
 * number per call. Stage 1 fills stateFlags and builds GameState. When auto is set it also
 * restores a saved game from fixed offsets in saveData. Later stages load sprites, packs, sounds
 * and map tables. Stage 15 and above reset one unit each. Some stages may set bonusLevel and
 * finished to stop early. releaseResources drops what the stages loaded, either in part or in
 * full, and currentLevel chooses the level index that drives palettes and the sound bank. The
 * static sprite arrays, game and the lock flags are shared by both paths.
 */
public final class GameScreen extends GameCanvas {
    static int frameCounter;
    public static boolean nextScene;
    static Sprite[] menuSprites;
    static Sprite[] bgSprites;
    static Sprite[] bgSprites2;
    static Sprite[] buttonSprites;
    static Sprite[] textSprites;
    static Sprite[] arrowSprites;
    static Sprite[] effectSprites;
    static Sprite[] badgeSprites2;
    public int soundBank;

    public byte difficulty;

    public int[] cellValues;

    public byte menuSelection;

    public int[] stateFlags;

    public int[] stateLimits;

    public int handIndex;

    public int bonusLevel;

    public boolean finished;

    public int selectedIndex;

    public byte activeUnit = -1;

    public byte viewMode;

    public int energy;

    public static GameState game;

    public int entryFee;

    public int bonusCount;

    public int elapsed;

    public PlayerData player;

    public PlayerData selectedUnit;

    public byte menuOption;

    public boolean abortRequested;

    public boolean cheatEnabled;

    public boolean auto;

    public boolean declined;

    public int[] counters;

    public byte baseTile = -1;

    public byte baseSlotA = -1;

    public byte baseSlotB = -1;

    public Layer activeView;

    public int recordCountA;

    public int[] recordTypesA;

    public int[] recordValuesA;

    public int recordTotalA;

    public int recordCountB;

    public int[] recordTypesB;

    public int[] recordValuesB;

    public int recordTotalB;

    public int recordCountC;

    public int[] recordTypesC;

    public int[] recordValuesC;

    public int bonusBase;

    public int bestTimeValue;

    public int dealCount;

    public int roundCount;

    public static int[] markedSlots;

    public byte[] saveData;

    public int historyLength;

    public int[] history;

    int baseCost;

    static String currentResource;

    public static boolean monitorLocked = false;

    public static boolean monitorRestored = false;

    public static boolean previewCancelled = false;

    public static boolean mapConfirmed = false;

    public static boolean resourcesReleased;

    public static Sprite[] badgeSprites;

    /**
     * Handles one loading step. Any stage above 15 is folded into case 15, and stage - 15 then
     * picks the unit to reset, so stages 15 to 23 reset units 0 to 8. The arrow cases never fall
     * through, and a break only ends the current step. finished is cleared on each call and is set
     * only where a case records a value in bonusLevel.
     */
    private void handleStage(int stage) throws Exception {
        int stageOrdinal;
        if ((stageOrdinal = stage) > 15) {
            stageOrdinal = 15;
        }
        // Holds when mode flag 4 is 2, when cheatEnabled is set or when declined is set. Later
        // cases use it to choose between the per-unit sprite and object loads and the smaller
        // alternate set.
        boolean needsResourceReload =
            stateFlags[4] == 2 || cheatEnabled || declined;
        finished = false;
        switch (stageOrdinal) {
            case 0 -> {
                if (cheatEnabled) {
                    // A partial release: sprites are dropped, but the game and its units are kept.
                    releaseResources(false);
                }
                GameCanvas.loadResource(currentResource, 3);
                if (abortRequested || cheatEnabled) {
                    bonusLevel = 2;
                    finished = true;
                    break;
                }
            }
            case 1 -> {
                int prevMode = stateFlags[4];
                int prevDifficulty = stateFlags[5];
                // A confirmed map is kept only while the mode flag stays 1. In any other mode the
                // three related flags are cleared, so the full rebuild below runs.
                if (mapConfirmed && prevMode != 1) {
                    mapConfirmed = false;
                    if (previewCancelled) {
                        previewCancelled = false;
                    }
                    if (resourcesReleased) {
                        resourcesReleased = false;
                    }
                }
                // If any lock flag is still set, the existing game is kept. Only unit 0 gets the
                // base tile and slot colours again, and is reset. Nothing below is rebuilt.
                if (monitorLocked || monitorRestored || mapConfirmed) {
                    if (game != null) {
                        game.unitTypes[0] = getInstance().baseTile;
                        game.unitColorsB[0] = getInstance().baseSlotB;
                        game.unitColorsA[0] = getInstance().baseSlotA;
                        game.units[0].colorA = baseSlotA;
                        game.units[0].colorB = baseSlotB;
                        game.units[0].reset();
                        break;
                    }
                    break;
                }
                // Mode 0 picks values by side. For example, side 2 at a difficulty other than 1
                // gives flag 2 = 3 + 2 = 5, flag 8 = 1 and flag 11 = 100. At difficulty 1,
                // sidesIndex 1 sets flags 9 and 10 to 50 and 100.
                if (prevMode == 0) {
                    int sidesIndex = stateFlags[7];
                    int side = stateFlags[1];
                    if (prevDifficulty == 1) {
                        if (sidesIndex == 0) {
                            stateFlags[9] = 10;
                            stateFlags[10] = 20;
                        } else if (sidesIndex == 1) {
                            stateFlags[9] = 50;
                            stateFlags[10] = 100;
                        } else {
                            stateFlags[9] = 100;
                            stateFlags[10] = 200;
                        }
                        stateFlags[2] = 0 + side;
                    } else {
                        stateFlags[2] = 3 + side;
                        stateFlags[8] = 1;
                    }
                    if (side == 0) {
                        stateFlags[11] = 30;
                    } else if (side == 1) {
                        stateFlags[11] = 60;
                    } else {
                        stateFlags[11] = 100;
                    }
                    stateFlags[12] = 8;
                    stateFlags[16] = 1;
                    entryFee = 0;
                    bonusCount = 0;
                    elapsed = 0;
                } else if (prevMode == 1) {
                    int indexType = stateFlags[6];
                    if (prevDifficulty == 1) {
                        stateFlags[2] = levelTable[indexType][0];
                        stateFlags[9] = levelTable[indexType][6];
                        stateFlags[10] = levelTable[indexType][7];
                        stateFlags[11] = levelTable[indexType][1];
                        stateFlags[12] = levelTable[indexType][2];
                        stateFlags[16] = levelTable[indexType][3];
                        entryFee = baseCost;
                        setCellValue(1, getCellValue(1) - baseCost);
                        energy -= baseCost;
                    } else {
                        stateFlags[2] = levelDataTable[indexType][0];
                        stateFlags[8] = levelDataTable[indexType][4];
                        stateFlags[11] = levelDataTable[indexType][1];
                        stateFlags[12] = levelDataTable[indexType][2];
                        stateFlags[16] = levelDataTable[indexType][3];
                        stateFlags[3] = 0;
                        entryFee = levelDataTable[indexType][5];
                        if (indexType == 0) {
                            difficulty = 6;
                        } else {
                            difficulty = 9;
                        }
                    }
                    bonusCount = 0;
                    elapsed = 0;
                } else {
                    int side = stateFlags[1];
                    if (side == 0) {
                        stateFlags[11] = 30;
                    } else if (side == 1) {
                        stateFlags[11] = 60;
                    } else {
                        stateFlags[11] = 100;
                    }
                    stateFlags[8] = 1;
                    stateFlags[2] = 3 + side;
                }
                // Flag 2 names the map entry in pack "/16". It has to be final before this read,
                // and before GameState is built from stateFlags.
                int fileId = stateFlags[2];
                GameCanvas.openPack("/16");
                GameState.mapData = (byte[]) GameCanvas.readObject(fileId);
                GameCanvas.closePack();

                allocBars();
                game = new GameState(stateFlags);
                activeUnit = -1;
                player = new PlayerData((byte) 9, game, 0);
                // Cell values are applied unless the reload condition holds. When the condition
                // came only from declined, they are still applied.
                if (!needsResourceReload || declined) {
                    game.applyCells(cellValues);
                }
                // For a resumed game, unit 0 takes the base fields. Units 1 and up take their type
                // and colours from three saveData runs starting at 246, 255 and 264, one byte per
                // unit.
                if (auto && prevDifficulty != 1) {
                    game.unitTypes[0] = getInstance().baseTile;
                    game.unitColorsB[0] = getInstance().baseSlotB;
                    game.unitColorsA[0] = getInstance().baseSlotA;
                    for (int k = 1; k < game.unitTypes.length; k++) {
                        game.unitTypes[k] = saveData[245 + k];
                        game.unitColorsA[k] = saveData[254 + k];
                        game.unitColorsB[k] = saveData[263 + k];
                    }
                } else {
                    game.setDifficulty(difficulty);
                }
                // Placement happens after the unit types and colours are set, so it sees either
                // the restored values or the ones chosen by difficulty.
                game.placeUnits(player, cellValues, baseCost);
                for (int k = 0; k < 5; k++) {
                    markedSlots[k] = -1;
                }
                // The offsets below fix the save layout, so changing one breaks reading of
                // existing saves. Fields held as ints are read as groups of 4 bytes, as the steps
                // of 4 in the loops show.
                if (auto && prevDifficulty != 1) {
                    // Restore the rest of the saved game from its fixed offsets in saveData
                    game.stageIndex = saveData[149];
                    game.spawnIndex = saveData[150];
                    game.turnCount = GameCanvas.readInt(saveData, 151);
                    if (game.phase == 0) {
                        game.spawnX = GameState.spawnPoints[game.spawnIndex * 2 + 0];
                        game.spawnY = GameState.spawnPoints[game.spawnIndex * 2 + 1];
                    }
                    for (int k = 0; k < stateLimits.length; k++) {
                        stateLimits[k] = saveData[326 + k];
                    }
                    handIndex = saveData[331];
                    // Each unit has a 10-byte record starting at 152. Bytes 0 to 5 hold tile,
                    // target, facing and action, and an int at byte 6 holds the animation. An
                    // animation of -1 marks an empty slot. For example, unit 2 starts at offset
                    // 172 and its animation is read at 178.
                    for (int k = 0; k < 9; k++) {
                        int offset = k * 10;
                        int animation;
                        if ((animation = GameCanvas.readInt(saveData, 152 + offset + 6)) == -1) {
                            game.units[k] = null;
                        }
                        if (game.units[k] == null) {
                            game.unitTypes[k] = -1;
                            game.unitColorsA[k] = 0;
                            game.unitColorsB[k] = 0;
                        } else {
                            PlayerData unit = game.units[k];
                            unit.tileX = saveData[152 + offset + 0];
                            unit.tileY = saveData[152 + offset + 1];
                            unit.targetX = saveData[152 + offset + 2];
                            unit.targetY = saveData[152 + offset + 3];
                            unit.action = saveData[152 + offset + 5];
                            unit.facing = saveData[152 + offset + 4];
                            unit.setAnimation(animation);
                            if (k != 0) {
                                byte kind = game.unitTypes[k];
                                byte colorA = game.unitColorsA[k];
                                byte colorB = game.unitColorsB[k];
                                // In game type 2, or when declined is set, every unit except unit
                                // 0 takes the kind stored at stateLimits[handIndex]. This is why
                                // stateLimits and handIndex are restored first.
                                if (game.gameType == 2 || declined) {
                                    kind = (byte) stateLimits[handIndex];
                                }
                                unit.appearance = GameState.packAppearance(colorA, colorB, kind);
                                unit.kind = kind;
                                unit.colorA = colorA;
                                unit.colorB = colorB;
                            }
                            // Kind 9 takes the base slot colours. Kinds outside 5 to 8 get colorA
                            // -1 and colorB 0. This check also runs for unit 0.
                            if (unit.kind == 9) {
                                unit.colorA = baseSlotA;
                                unit.colorB = baseSlotB;
                            } else if (unit.kind < 5 || unit.kind > 8) {
                                unit.colorA = -1;
                                unit.colorB = 0;
                            }
                        }
                    }
                    game.bonusA = saveData[242];
                    game.bonusB = saveData[243];
                    game.bonusC = saveData[244];
                    for (int k = 0; k < 6; k++) {
                        game.scoresA[k] = GameCanvas.readInt(saveData, 272 + k * 4);
                    }
                    for (int k = 0; k < 6; k++) {
                        game.scoresB[k] = GameCanvas.readInt(saveData, 296 + k * 4);
                    }
                    for (int k = 0; k < game.unlocked.length; k++) {
                        game.unlocked[k] = saveData[320 + k] != 0;
                    }
                    game.selectedBonus = saveData[325];
                    for (int k = 0; k < counters.length; k++) {
                        counters[k] = GameCanvas.readInt(saveData, 332 + k * 4);
                    }
                    recordCountA = saveData[392];
                    for (int k = 0; k < 5; k++) {
                        recordTypesA[k] = saveData[393 + k];
                        recordValuesA[k] = saveData[398 + k];
                    }
                    recordTotalA = GameCanvas.readInt(saveData, 403);
                    recordCountB = saveData[407];
                    for (int k = 0; k < 5; k++) {
                        recordTypesB[k] = saveData[408 + k];
                        recordValuesB[k] = saveData[413 + k];
                    }
                    recordTotalB = GameCanvas.readInt(saveData, 418);
                    recordCountC = saveData[422];
                    for (int k = 0; k < 5; k++) {
                        recordTypesC[k] = saveData[423 + k];
                        recordValuesC[k] = saveData[428 + k];
                    }
                    // historyLength is capped at 60. A turnCount of 75 gives 60 and 12 gives 12,
                    // yet all 60 history ints are always read.
                    if (game.turnCount > 60) {
                        historyLength = 60;
                    } else {
                        historyLength = game.turnCount;
                    }
                    for (int k = 0; k < 60; k++) {
                        history[k] = GameCanvas.readInt(saveData, 433 + k * 4);
                    }
                    GameState.savedCursor = saveData[673];
                    for (int k = 0; k < 9; k++) {
                        GameState.unitTimers[k] = GameCanvas.readInt(saveData, 674 + k * 4);
                    }
                }
            }
            case 2 -> {
                // Loads one arrow sprite per distinct unit type, in the order given by sortOrder.
                // Type 9 maps to baseTile, 6 shares sprite 5, and 8 shares sprite 7. For example,
                // types {9, 6, 8, -1} with baseTile 2 load sprites 2, 5 and 7. The null check
                // stops a shared sprite from being loaded twice.
                if (!needsResourceReload) {
                    byte[] sourceRow = game.unitTypes;
                    int baseIndex = 0;
                    int[] tileTypes = new int[sourceRow.length];
                    for (int k = 0; k < tileTypes.length; k++) {
                        tileTypes[k] = sourceRow[k];
                    }
                    int[] tileSet = GameCanvas.sortOrder(tileTypes);
                    GameCanvas.openPack("/10");
                    for (int i = 0; i < sourceRow.length; i++) {
                        int tileType = sourceRow[tileSet[i]];
                        if (tileType != -1) {
                            if (tileType == 9) {
                                tileType = baseTile;
                            }
                            if (tileType == 6) {
                                tileType = 5;
                            } else if (tileType == 8) {
                                tileType = 7;
                            }
                            if (arrowSprites[baseIndex + tileType] == null) {
                                arrowSprites[baseIndex + tileType] =
                                        new Sprite();
                                arrowSprites[baseIndex +
                                        tileType].load(
                                        GameCanvas.readEntry(baseIndex + tileType),
                                        0);
                            }
                        }
                    }
                    // Sprites 5 and 7 each get two extra palettes, from entries 9 and 10 and from
                    // entries 19 and 20. This is done only when those sprites were loaded above.
                    if (arrowSprites[5] != null) {
                        for (int k = 0; k < 2; k++) {
                            byte[] imageArray = GameCanvas.readEntry(9 + k);
                            arrowSprites[5].setPaletteData(k, imageArray);
                        }
                    }
                    if (arrowSprites[7] != null) {
                        for (int k = 0; k < 2; k++) {
                            byte[] imageArray = GameCanvas.readEntry(19 + k);
                            arrowSprites[7].setPaletteData(k, imageArray);
                        }
                    }
                    GameCanvas.closePack();
                    break;
                }
                // On the alternate path only the sprite for the current hand's kind is loaded into
                // effectSprites, with its full region. It always replaces any sprite already held
                // there.
                GameCanvas.openPack("/12");
                int tileType = stateLimits[handIndex];
                effectSprites[tileType] = new Sprite();
                effectSprites[tileType].load(GameCanvas.readEntry(tileType),
                                             0);
                effectSprites[tileType].setRegion(0, 0, -1,
                                                  -1);
                effectSprites[tileType].buildImages();
                GameCanvas.closePack();
            }
            // Badge sprites are keyed by clamped type, with type 9 skipped. Clamped 5 and 6 are
            // only noted while "/12" is open. They are loaded from entries 0 and 1 of "/11" after
            // "/12" has been closed.
            case 3 -> {
                if (!needsResourceReload) {
                    byte[] sourceRow = game.unitTypes;
                    int baseIndex = 0;
                    int[] tileTypes = new int[sourceRow.length];
                    for (int k = 0; k < tileTypes.length; k++) {
                        tileTypes[k] = sourceRow[k];
                    }
                    int[] tileSet = GameCanvas.sortOrder(tileTypes);
                    boolean hasTile5 = false;
                    boolean hasTile6 = false;
                    GameCanvas.openPack("/12");
                    for (int i = 0; i < sourceRow.length; i++) {
                        int tileType = sourceRow[tileSet[i]];
                        if (tileType != -1) {
                            if (tileType == 9) {
                                continue;
                            }
                            if ((tileType = clampTileType(tileType))
                                    == 5) {
                                hasTile5 = true;
                            } else if (tileType == 6) {
                                hasTile6 = true;
                            } else if (badgeSprites2[tileType] == null) {
                                badgeSprites2[tileType] = new Sprite();
                                badgeSprites2[tileType].load(GameCanvas.readEntry(tileType),
                                        0);
                                badgeSprites2[tileType].buildImages();
                            }
                        }
                    }
                    GameCanvas.closePack();
                    if (hasTile5 || hasTile6) {
                        GameCanvas.openPack("/11");
                        if (hasTile5 && badgeSprites2[5] == null) {
                            badgeSprites2[5] = new Sprite();
                            badgeSprites2[5].load(GameCanvas.readEntry(baseIndex),
                                    0);
                        }
                        if (hasTile6 && badgeSprites2[6] == null) {
                            badgeSprites2[6] = new Sprite();
                            badgeSprites2[6].load(GameCanvas.readEntry(1), 0);
                        }
                        GameCanvas.closePack();
                    }
                }
                if (abortRequested) {
                    bonusLevel = 15;
                    finished = true;
                }
                // When both flags are set, cheatEnabled wins, because it is checked second and
                // overwrites bonusLevel with 7.
                if (cheatEnabled) {
                    bonusLevel = 7;
                    finished = true;
                }
            }
            // Pack "/2" stays open here. Case 6 closes it, so stages 4 to 6 have to run in order.
            // textSprites[4] refers to the same Sprite as textSprites[0].
            case 4 -> {
                GameCanvas.openPack("/2");
                textSprites[4] = textSprites[0];
                textSprites[0].load(GameCanvas.readEntry(0), 0);
                textSprites[3].load(GameCanvas.readEntry(3), 0);
                textSprites[3].setRegion(7, 1,
                        26, -1);
            }
            case 5 -> {
            }
            case 6 -> {
                GameCanvas.closePack();
            }
            // On the reload path, only background sprites 2 and 6 from "/13" are loaded, if
            // missing. Sprite 2's palette follows currentLevel().
            case 7 -> {
                int mapResource = game.levelIndex;
                if (needsResourceReload) {
                    GameCanvas.openPack("/13");
                    int bgIndex = currentLevel();
                    if (bgSprites2[2] == null) {
                        bgSprites2[2] = new Sprite();
                        bgSprites2[2].load(GameCanvas.readEntry(2), 0);
                        bgSprites2[2].setPalette(bgIndex);
                    }
                    if (bgSprites2[6] == null) {
                        bgSprites2[6] = new Sprite();
                        bgSprites2[6].load(GameCanvas.readEntry(6), 0);
                        bgSprites2[6].setPalette(0);
                    }
                    GameCanvas.closePack();
                    if (cheatEnabled) {
                        bonusLevel = 11;
                        finished = true;
                    }
                } else {
                    parseSpriteTable(mapResource);
                }
            }
            case 8 -> {
                GameCanvas.openPack("/7");
                menuSprites[2].load(GameCanvas.readEntry(2), 0);
                GameCanvas.closePack();
                if (!needsResourceReload) {
                    loadSprites();
                }
            }
            case 9 -> {
                GameCanvas.openPack("/13");
                badgeSprites[18].load(GameCanvas.readEntry(8), 0);
                GameCanvas.closePack();
                GameCanvas.openPack("/8");
                buttonSprites[7].load(GameCanvas.readEntry(7), 0);
                GameCanvas.closePack();
                if (!needsResourceReload) {
                    setSpriteFrames();
                }
            }
            case 10 -> {
                if (needsResourceReload) {
                    break;
                }
                buildObjects();
            }
            // Loads background sprites from pack "/9". Entry 8 is used on the normal path. On the
            // reload path, entry 5 is used instead and is shown through a new Layer. Sprite 3 gets
            // palettes from entries 12 to 14, so it has to be loaded in the same non-cheat block
            // first.
            case 11 -> {
                GameCanvas.openPack("/9");
                if (!cheatEnabled) {
                    bgSprites[0] = new Sprite();
                    bgSprites[0].load(GameCanvas.readEntry(0), 0);
                    bgSprites[1] = new Sprite();
                    bgSprites[1].load(GameCanvas.readEntry(1), 0);
                    bgSprites[2] = new Sprite();
                    bgSprites[2].load(GameCanvas.readEntry(2), 0);
                    bgSprites[3] = new Sprite();
                    bgSprites[3].load(GameCanvas.readEntry(3), 0);
                    bgSprites[4] = new Sprite();
                    bgSprites[4].load(GameCanvas.readEntry(4), 0);
                    bgSprites[6] = new Sprite();
                    bgSprites[6].load(GameCanvas.readEntry(6), 0);
                    bgSprites[7] = new Sprite();
                    bgSprites[7].load(GameCanvas.readEntry(7), 0);
                    bgSprites[11] = new Sprite();
                    bgSprites[11].load(GameCanvas.readEntry(11), 0);
                }
                if (!needsResourceReload) {
                    bgSprites[8] = new Sprite();
                    bgSprites[8].load(GameCanvas.readEntry(8), 0);
                } else {
                    bgSprites[5] = new Sprite();
                    bgSprites[5].load(GameCanvas.readEntry(5), 0);
                    activeView = new Layer();
                    activeView.setSprite(bgSprites[5]);
                    activeView.setAnimation(0, -1);
                }
                if (!cheatEnabled) {
                    bgSprites[9] = new Sprite();
                    bgSprites[9].load(GameCanvas.readEntry(9), 0);
                    byte[] imageArray = GameCanvas.readEntry(12);
                    byte[] imageArray2 = GameCanvas.readEntry(13);
                    byte[] imageArray3 = GameCanvas.readEntry(14);
                    bgSprites[3].setPaletteData(0, imageArray);
                    bgSprites[3].setPaletteData(1, imageArray2);
                    bgSprites[3].setPaletteData(2, imageArray3);
                }
                GameCanvas.closePack();
                if (cheatEnabled) {
                    GameCanvas.openPack("/7");
                    menuSprites[2].load(GameCanvas.readEntry(2),
                                        0);
                    menuSprites[2].setRegion(0, 0, 0, -1);
                    menuSprites[2].buildImages();
                    GameCanvas.closePack();
                }
            }
            case 12 -> {
                if (cheatEnabled) {
                    bonusLevel = 15;
                    finished = true;
                }
            }
            // The low bit of the level picks sound 4 or 5. releaseResources unloads 4 + soundBank,
            // so soundBank must not change between loading and release.
            case 13 -> {
                soundBank = currentLevel() % 2;
                SoundManager.load("/6", 4 + soundBank);
                SoundManager.load("/6", 1);
                SoundManager.load("/6", 2);
                SoundManager.load("/6", 3);
                SoundManager.load("/6", 13);
                SoundManager.load("/6", 14);
                SoundManager.load("/6", 15);
                SoundManager.load("/6", 16);
                SoundManager.load("/6", 20);
                SoundManager.load("/6", 21);
                SoundManager.load("/6", 22);
                SoundManager.load("/6", 23);
                SoundManager.currentSound = 4 + soundBank;
            }
            case 14 -> {
                // The tile data starts with an 8-byte header holding the map width as an int at 0
                // and the height at 4.
                GameCanvas.openPack("/1");
                PlayerData.tileData = GameCanvas.readEntry(0);
                PlayerData.headerSize = 8;
                PlayerData.mapWidth = GameCanvas.readInt(PlayerData.tileData, 0);
                PlayerData.mapHeight = GameCanvas.readInt(PlayerData.tileData,
                                         4);
                GameCanvas.closePack();
                // Each cost is (d << 10) * 1000 / 10240, which is exactly d * 100. A distance of 3
                // gives 3072000 / 10240 = 300.
                PlayerData.costTable = new int[13][13];
                for (int i = 0; i < 13; i++) {
                    for (int k = 0; k < 13; k++) {
                        PlayerData.costTable[i][k] = (GameState.distanceTable[i][k] <<
                                10) * 1000 /
                                10240;
                    }
                }
            }
            case 15 -> {
                PlayerData[] unitRow = game.units;
                // Only at stage 15 exactly, on the reload path and with no lock flag set, is the
                // first leader moved into slot 1. Its old slot's type and colours are cleared. It
                // then becomes the selected unit with status 32. In game type 2 the move is
                // skipped, and whatever is already in slot 1 is selected.
                if (needsResourceReload && stage == 15 && !monitorLocked && !monitorRestored && !mapConfirmed) {
                    if (game.gameType != 2) {
                        PlayerData unit = null;
                        for (int k = 0; k < unitRow.length; k++) {
                            if (unitRow[k] != null && unitRow[k].isLeader()) {
                                unit = unitRow[k];
                                unitRow[k] = null;
                                break;
                            }
                        }
                        unitRow[1] = unit;
                        int slot = unit.slot;
                        game.unitTypes[slot] = -1;
                        game.unitColorsA[slot] = 0;
                        game.unitColorsB[slot] = 0;
                        game.unitTypes[1] = unit.kind;
                        game.unitColorsA[1] = (byte) unit.colorA;
                        game.unitColorsB[1] = (byte) unit.colorB;
                        unit.slot = 1;
                    }
                    game.swapped = true;
                    selectedUnit = unitRow[1];
                    selectedUnit.setAnimation(selectedUnit.defaultAnimation());
                    selectedUnit.status = 32;
                }
                int unitIndex = stage - 15;
                if (unitRow[unitIndex] != null &&
                        unitRow[unitIndex].isActive()) {
                    unitRow[unitIndex].reset();
                    if (!monitorLocked && !monitorRestored && !mapConfirmed) {
                        unitRow[unitIndex].status = 1;
                    }
                    unitRow[unitIndex].animation = unitRow[unitIndex].defaultAnimation();
                }
                // Saved game state is restored only after the last unit, at stage 23, has been
                // reset.
                if (auto && unitIndex == 8 && !monitorLocked && !monitorRestored && !mapConfirmed) {
                    game.restoreState();
                }
            }
            default -> {
            }
        }
    }

    /**
     * Undoes what handleStage loaded. With false it drops the shared text, badge, button and menu
     * sprites, the arrow sprites and the cached unit images, but keeps the game. With true it also
     * drops backgrounds, map tables, units, player, game and the sounds loaded in stage 13. Game
     * and units are not dropped while any lock flag is set.
     */
    private void releaseResources(boolean fullRelease) throws Exception {
        clearSprites();
        unloadSprite(textSprites[3], 5);
        unloadSprite(textSprites[0], 11);
        unloadSprite(badgeSprites[18], 2);
        unloadSprite(buttonSprites[7], 3);
        unloadSprite(menuSprites[2], 0);
        if (fullRelease) {
            bgSprites[8] = null;
            bgSprites[0] = null;
            bgSprites[1] = null;
            bgSprites[2] = null;
            bgSprites[3] = null;
            bgSprites[4] = null;
            bgSprites[6] = null;
            bgSprites[7] = null;
            bgSprites[9] = null;
            bgSprites[5] = null;
            bgSprites[11] = null;
            activeView = null;
        }
        if (fullRelease) {
            PlayerData.tileData = null;
            for (int i = 0; i < 13; i++) {
                if (PlayerData.costTable != null) {
                    PlayerData.costTable[i] = null;
                }
            }
            PlayerData.costTable = null;
        }
        if (game != null) {
            if (fullRelease) {
                if (!monitorLocked && !monitorRestored && !mapConfirmed) {
                    game.overlay = null;
                    for (int i = 0; i < game.units.length; i++) {
                        game.units[i] = null;
                    }
                    player = null;
                    selectedUnit = null;
                }
                // On a full release the arrow sprites are cleared even when lock flags keep the
                // units.
                for (int i = 0; i < 29; i++) {
                    arrowSprites[i] = null;
                }
            } else if (!monitorLocked && !monitorRestored && !mapConfirmed) {
                for (int i = 0; i < game.units.length; i++) {
                    if (game.units[i] != null) {
                        game.units[i].cachedImage = null;
                    }
                }
                for (int i = 0; i < 29; i++) {
                    arrowSprites[i] = null;
                }
            }
            // Effect sprites and the first 7 badge sprites are dropped on every release, as long
            // as a game exists.
            for (int i = 0; i < 29; i++) {
                effectSprites[i] = null;
            }
            for (int i = 0; i < 7; i++) {
                badgeSprites2[i] = null;
            }
            if (fullRelease && !monitorLocked && !monitorRestored && !mapConfirmed) {
                GameState.mapData = null;
                game = null;
            }
        }
        if (fullRelease) {
            SoundManager.unload(4 + soundBank);
            SoundManager.unload(3);
            SoundManager.unload(1);
            SoundManager.unload(2);
            SoundManager.unload(13);
            SoundManager.unload(14);
            SoundManager.unload(15);
            SoundManager.unload(16);
            SoundManager.unload(20);
            SoundManager.unload(21);
            SoundManager.unload(22);
            SoundManager.unload(23);
        }
        GameCanvas.freeMemory();
    }

    /**
     * Gives the level used for palettes and the sound bank. In mode 2 this is handIndex. In any
     * other mode it is game.levelIndex, so game must exist then.
     */
    private int currentLevel() {
        int bgIndex;
        if (stateFlags[4] != 2) {
            bgIndex = game.levelIndex;
        } else {
            bgIndex = handIndex;
        }
        return bgIndex;
    }

    /**
     * Folds tile types into the badge sprite index range: 7 and above become 6, 5 and 6 become 5,
     * and smaller values are unchanged. For example, 8 gives 6, 6 gives 5 and 3 gives 3.
     */
    static int clampTileType(int tileType) {
        return tileType >= 7
                ? 6
                : tileType >= 5 ? 5 : tileType;
    }
}
