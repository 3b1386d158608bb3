/**
 * Engine holds the game session and builds it through numbered loading steps. A caller passes
 * consecutive step numbers to runState. Each step opens a resource pack, loads bitmaps, builds
 * their palette images and frees the raw data; one step also creates the Table and its seats and,
 * for a saved game, restores them from flagBytes. Steps share data through the static sprite
 * arrays and gameState, and some depend on order: step 4 leaves a pack open that step 6 closes,
 * and step 11 loads raw data that step 12 builds. A step can ask for a jump by setting nextStep
 * and confirmed. resetWorld releases what the steps built, so the next load starts from empty
 * slots.
 */
public final class Engine extends Rng{
      public static final int[][] LEVEL_TABLE;
      public static final int[][] costTable;
      public static final int[][] layoutTable;
      public static boolean musicEnabled;
      Painter canvas;
      public String[] labels2;
      public static boolean soundOn;
      public int bonusCount;
      public byte mode;
      public int selectedIndex;
      public int[] scores;
      public byte stageCounter;
      /**
       * Indices used by runState: 4 picks the setup branch and 5 the level, while 1, 6 and 7 pick
       * rows and stakes; 2, 3, 8, 9, 10, 11, 12 and 16 are filled in before the array is passed to
       * the Table constructor.
       */
      public int[] counters;
      public int[] itemCounts;
      public int baseIndex;
      /**
       * Step that a loading step asks to jump to; it counts only when confirmed is true.
       */
      public int nextStep;
      /**
       * Cleared at the start of every runState call, so a jump request lasts for one step only.
       */
      public boolean confirmed;
      public int screenState;
      public int columnCount;
      public byte lastButton = -1;
      public byte subPhase;
      public byte stageCode;
      public byte exitStep;
      public int scrollOffset;
      public int lastTick;
      public static Table gameState;
      public int chipsMin;
      public int bonus;
      public int bonusB;
      public int attemptIndex;
      public Seat player;
      public Seat discardDeck;
      public byte[] energyBars;
      public long lastTickTime;
      public String message;
      public boolean clearBackground;
      public int dealStage;
      public boolean gameOver;
      public boolean active2;
      public boolean cancelled2;
      public boolean demoMode;
      public int[] cardRanks;
      public byte defaultLane = -1;
      public byte defaultSlot = -1;
      public byte cursorC = -1;
      public Painter overlay;
      public int bestRank;
      public int[] scores2;
      public int[] bestRankValues;
      public int checkpoint;
      public int anteTotal;
      public int[] armorIds;
      public int[] armorMods;
      public int bonusTotal;
      public int cursorY2;
      public int[] extraSuits;
      public int[] extraFlags;
      public int dealCount;
      /**
       * Five entries, all reset to -1 each time step 1 builds a table.
       */
      public static int[] cardOrder;
      public int bankrollBase;
      public int bankrollDelta;
      /**
       * Saved-game bytes that step 1 reads at fixed offsets when cancelled2 is set and the level
       * is not 1.
       */
      public byte[] flagBytes;
      public int globalTick;
      public int[] history;
      int fadeStep;
      static int frameCounter2;
      static String langCode;
      public static boolean debugMode;
      public static boolean inPreview;
      public static boolean bonusActive;
      public static boolean cancelPressed;
      public static boolean bossFightActive;
      static GloftMHM2 midlet;
      static Bitmap[] menuSprites;
      static Bitmap[] hudSprites;
      static Bitmap[] hudSprites2;
      static Bitmap[] frameSprites;
      static Bitmap[] fonts;
      public static Bitmap[] extraSprites;
      /**
       * Indexed by seat type; resetWorld clears 29 entries, and step 2 fills only the types that
       * seated players use.
       */
      static Bitmap[] seatSprites;
      static Bitmap[] bitmapsUnits;
      /**
       * Indexed by the tier from clampTier, so only entries 0 to 6 are used; resetWorld clears all
       * seven.
       */
      static Bitmap[] barSprites;

      // Runs one loading step; steps above 15 run step 15 for seat (state - 15).
      private void runState(int state) throws Exception {
            // runState clamps state but keeps the requested value here; step 15 uses it to pick
            // the seat (for example, 19 handles seat 4), and it moves a hidden seat only when
            // exactly 15 was requested.
            int requestedState = state;
            boolean hold;
            boolean reloading;
            int phase;
                  if (state > 15) {
                        state = 15;
                  }
                  // hold is worked out again on every call from counters[4], active2 and demoMode.
                  // When it is true, several steps load a smaller set of sprites or skip actor
                  // setup.
                  hold = counters[4] == 2 || active2 || demoMode;
                  confirmed = false;
                  switch (state) {
                  case 0: {
                  if (active2) {
                  // A resumed session first drops the per-seat displays and unit and bar sprites
                  // without wiping, so the later steps reload them.
                  resetGame(false);
                  }
                  Rng.loadText(langCode, 3);
                  // Jumps straight to step 2, skipping step 1, which would build a new table.
                  if (gameOver || active2) {
                  nextStep = 2;
                  confirmed = true;
                  return;
                  }
                  return;
                  }
                  case 1: {
                  phase = counters[4];
                  int level = counters[5];
                  // Setup branch 1 is the only one that keeps the bonus flags; any other branch
                  // clears bonusActive and its cancel and boss flags first.
                  if (bonusActive && phase != 1) {
                  bonusActive = false;
                  if (cancelPressed) {
                  cancelPressed = false;
                  }
                  if (bossFightActive) {
                  bossFightActive = false;
                  }
                  }
                  // In these modes the existing table is kept, and only seat 0's appearance is
                  // refreshed from the shared instance; if no table exists yet, the step does
                  // nothing.
                  if (debugMode || inPreview || bonusActive) {
                  if (gameState != null) {
                  gameState.seatTypes[0] = getInstance().defaultLane;
                  gameState.seatOffsets[0] = getInstance().cursorC;
                  gameState.seatPalettes[0] = getInstance().defaultSlot;
                  gameState.seats[0].paletteIndex = defaultSlot;
                  gameState.seats[0].paletteOffset = cursorC;
                  gameState.seats[0].prepareSprite();
                  }
                  return;
                  }
                  int net;
                  // Branch 0 reads counters[1] into phase, so the tests on phase below mean
                  // counters[1], not counters[4].
                  if (phase == 0) {
                  net = counters[7];
                  phase = counters[1];
                  // On level 1, counters[7] sets the stake pair: 0 gives 10/20, 1 gives 50/100,
                  // and any other value gives 200 with 100.
                  if (level == 1) {
                  if (net == 0) {
                  counters[9] = 10;
                  counters[10] = 20;
                  } else if (net == 1) {
                  counters[9] = 50;
                  counters[10] = 100;
                  } else {
                  counters[9] = 100;
                  counters[10] = 200;
                  }
                  counters[2] = 0 + phase;
                  } else {
                  // Other levels shift the level object by 3; for example, counters[1] = 2 gives
                  // counters[2] = 5 and counters[11] = 100.
                  counters[2] = 3 + phase;
                  counters[8] = 1;
                  }
                  if (phase == 0) {
                  counters[11] = 30;
                  } else if (phase == 1) {
                  counters[11] = 60;
                  } else {
                  counters[11] = 100;
                  }
                  counters[12] = 8;
                  counters[16] = 1;
                  chipsMin = 0;
                  bonus = 0;
                  bonusB = 0;
                  } else if (phase == 1) {
                  // counters[6] is the row used in LEVEL_TABLE on level 1 and in costTable
                  // otherwise.
                  net = counters[6];
                  if (level == 1) {
                  counters[2] = LEVEL_TABLE[net][0];
                  counters[9] = LEVEL_TABLE[net][6];
                  counters[10] = LEVEL_TABLE[net][7];
                  counters[11] = LEVEL_TABLE[net][1];
                  counters[12] = LEVEL_TABLE[net][2];
                  counters[16] = LEVEL_TABLE[net][3];
                  // On level 1 the entry cost fadeStep is taken from slot value 1 and from
                  // scrollOffset, and it is kept in chipsMin.
                  chipsMin = fadeStep;
                  this.setSlotValue(1, this.getSlotValue(1) - fadeStep);
                  scrollOffset -= fadeStep;
                  } else {
                  counters[2] = costTable[net][0];
                  counters[8] = costTable[net][4];
                  counters[11] = costTable[net][1];
                  counters[12] = costTable[net][2];
                  counters[16] = costTable[net][3];
                  counters[3] = 0;
                  chipsMin = costTable[net][5];
                  // Row 0 of costTable sets mode 6; every other row sets mode 9. Setup branch 0
                  // leaves mode unchanged.
                  mode = net == 0 ? (byte)6 : (byte)9;
                  }
                  bonus = 0;
                  bonusB = 0;
                  } else {
                  // Branch 2 and above take the same path as the non-level-1 part of branch 0,
                  // without touching the stakes.
                  net = counters[1];
                  if (net == 0) {
                  counters[11] = 30;
                  } else if (net == 1) {
                  counters[11] = 60;
                  } else {
                  counters[11] = 100;
                  }
                  counters[8] = 1;
                  counters[2] = 3 + net;
                  }
                  // counters[2] picks the object read from pack "/16" into Table.levelData. That
                  // object is set before setupLevel and before the Table is built from counters.
                  net = counters[2];
                  Rng.openPack("/16");
                  Table.levelData = (byte[])Rng.loadObject(net);
                  Rng.closePack();
                  setupLevel();
                  gameState = new Table(counters);
                  this.lastButton = (byte)-1;
                  this.player = new Seat((byte)9, gameState, 0);
                  // Scores are passed to the table unless hold is true and demoMode is false.
                  if (!hold || demoMode) {
                  gameState.setScores(scores);
                  }
                  // When restoring, seats 1 and up take their type, palette and offset from three
                  // runs of save bytes, starting at 246, 255 and 264.
                  if (cancelled2 && level != 1) {
                  gameState.seatTypes[0] = getInstance().defaultLane;
                  gameState.seatOffsets[0] = getInstance().cursorC;
                  gameState.seatPalettes[0] = getInstance().defaultSlot;
                  for (net = 1; net < gameState.seatTypes.length; net++) {
                  gameState.seatTypes[net] = flagBytes[245 + net];
                  gameState.seatPalettes[net] = flagBytes[254 + net];
                  gameState.seatOffsets[net] = flagBytes[263 + net];
                  }
                  } else {
                  gameState.setMode(mode);
                  }
                  // The player is added only after the seat layout is final, because it uses the
                  // seat types, palettes and offsets set above.
                  gameState.addPlayer(player, scores, fadeStep);
                  loadBankroll();
                  for (net = 0; net < 5; net++) {
                  cardOrder[net] = -1;
                  }
                  // restore the saved table from the save bytes
                  if (cancelled2 && level != 1) {
                  gameState.dealer = flagBytes[149];
                  gameState.position = flagBytes[150];
                  gameState.handNumber = Rng.readInt(flagBytes, 151);
                  if (gameState.phase == 0) {
                  gameState.posX = Table.positions[(gameState.position * 2) + 0];
                  gameState.posY = Table.positions[(gameState.position * 2) + 1];
                  }
                  for (net = 0; net < itemCounts.length; net++) {
                  itemCounts[net] = flagBytes[326 + net];
                  }
                  baseIndex = flagBytes[331];
                  // Each seat has a 10-byte record at 152 + seat * 10: six stat bytes, then a
                  // 4-byte chip count. For example, seat 2's chips are read at offset 178.
                  for (net = 0; net < 9; net++) {
                  level = net * 10;
                  int count;
                  // A saved chip count of -1 marks an empty seat: it is removed, and its type is
                  // set to -1 with palette and offset 0.
                  if ((count = Rng.readInt(flagBytes, 152 + level + 6)) == -1) {
                  gameState.seats[net] = null;
                  }
                  if (gameState.seats[net] == null) {
                  gameState.seatTypes[net] = (byte)-1;
                  gameState.seatPalettes[net] = (byte)0;
                  gameState.seatOffsets[net] = (byte)0;
                  } else {
                  Seat pl;
                  (pl = gameState.seats[net]).altScore = flagBytes[152 + level + 0];
                  pl.threat = flagBytes[152 + level + 1];
                  pl.progress = flagBytes[152 + level + 2];
                  pl.urgency = flagBytes[152 + level + 3];
                  pl.chance = flagBytes[152 + level + 5];
                  pl.confidence = flagBytes[152 + level + 4];
                  pl.setChips(count);
                  // Seat 0 keeps its own appearance. Other seats rebuild their name and palette
                  // from the table arrays, and in game type 2 or demo mode their type comes from
                  // itemCounts[baseIndex].
                  if (net != 0) {
                  byte kind = gameState.seatTypes[net];
                  byte suit = gameState.seatPalettes[net];
                  byte deck = gameState.seatOffsets[net];
                  if (gameState.gameType == 2 || demoMode) {
                  kind = (byte)itemCounts[baseIndex];
                  }
                  pl.name = Table.nameFor(suit, deck, kind);
                  pl.slot = kind;
                  pl.paletteIndex = suit;
                  pl.paletteOffset = deck;
                  }
                  // Type 9 takes the player's default palette. Types outside 5 to 8 get palette -1
                  // with offset 0, so only types 5 to 8 keep a saved palette.
                  if (pl.slot == 9) {
                  pl.paletteIndex = defaultSlot;
                  pl.paletteOffset = cursorC;
                  } else if (pl.slot < 5 || pl.slot > 8) {
                  pl.paletteIndex = -1;
                  pl.paletteOffset = 0;
                  }
                  }
                  }
                  // The remaining save layout runs in order: round, action and active seat at 242
                  // to 244; six pot ints from 272; six limit ints from 296; flags from 320; the
                  // flag count at 325; item counts from 326; and the base index at 331.
                  gameState.roundIndex = flagBytes[242];
                  gameState.actionIndex = flagBytes[243];
                  gameState.activeSeat = flagBytes[244];
                  for (net = 0; net < 6; net++) {
                  gameState.pots[net] = Rng.readInt(flagBytes, 272 + (net * 4));
                  }
                  for (net = 0; net < 6; net++) {
                  gameState.potLimits[net] = Rng.readInt(flagBytes, 296 + (net * 4));
                  }
                  for (net = 0; net < gameState.flags.length; net++) {
                  gameState.flags[net] = flagBytes[320 + net] != 0;
                  }
                  gameState.flagCount = flagBytes[325];
                  // Card ranks are 4-byte ints from 332, followed by bytes for best rank, scores
                  // and armor, up to offset 432.
                  for (net = 0; net < cardRanks.length; net++) {
                  cardRanks[net] = Rng.readInt(flagBytes, 332 + (net * 4));
                  }
                  bestRank = flagBytes[392];
                  for (net = 0; net < 5; net++) {
                  scores2[net] = flagBytes[393 + net];
                  bestRankValues[net] = flagBytes[398 + net];
                  }
                  checkpoint = Rng.readInt(flagBytes, 403);
                  anteTotal = flagBytes[407];
                  for (net = 0; net < 5; net++) {
                  armorIds[net] = flagBytes[408 + net];
                  armorMods[net] = flagBytes[413 + net];
                  }
                  bonusTotal = Rng.readInt(flagBytes, 418);
                  cursorY2 = flagBytes[422];
                  for (net = 0; net < 5; net++) {
                  extraSuits[net] = flagBytes[423 + net];
                  extraFlags[net] = flagBytes[428 + net];
                  }
                  // globalTick is the hand number capped at 60, which matches the 60 saved history
                  // entries.
                  if (gameState.handNumber > 60) {
                  globalTick = 60;
                  } else {
                  globalTick = gameState.handNumber;
                  }
                  // History takes 60 ints from 433 to 672. The saved round byte at 673 and nine
                  // seat totals from 674 follow.
                  for (net = 0; net < 60; net++) {
                  history[net] = Rng.readInt(flagBytes, 433 + (net * 4));
                  }
                  Table.savedRound = flagBytes[673];
                  for (net = 0; net < 9; net++) {
                  Table.seatTotals[net] = Rng.readInt(flagBytes, 674 + (net * 4));
                  }
                  }
                  return;
                  }
                  case 2: {
                  // With hold set, only the single unit bitmap chosen by itemCounts[baseIndex] is
                  // loaded.
                  if (hold) {
                  Rng.openPack("/12");
                  phase = itemCounts[baseIndex];
                  bitmapsUnits[0 + phase] = new Bitmap();
                  bitmapsUnits[0 + phase].load(Rng.readData(0 + phase), 0);
                  Rng.closePack();
                  return;
                  }
                  int i;
                  byte[] deck;
                  int[] hud = new int[(deck = gameState.seatTypes).length];
                  for (i = 0; i < hud.length; i++) {
                  hud[i] = deck[i];
                  }
                  // Seat sprites are loaded in the order given by Rng.sortedIndices over the seat
                  // types. An empty seat (-1) is skipped, and a type already loaded is not read
                  // again.
                  hud = Rng.sortedIndices(hud);
                  Rng.openPack("/10");
                  for (i = 0; i < deck.length; i++) {
                  if ((phase = deck[hud[i]]) != -1) {
                  // Type 9 uses the sprite of the player's chosen lane type.
                  if (phase == 9) {
                  phase = defaultLane;
                  }
                  if (seatSprites[0 + phase] == null) {
                  seatSprites[0 + phase] = new Bitmap();
                  seatSprites[0 + phase].load(Rng.readData(0 + phase), 0);
                  }
                  }
                  }
                  // Types 5 to 8 each get five extra palettes from consecutive pack entries: 9 to
                  // 13, 14 to 18, 19 to 23 and 24 to 28. The pack must still be open, so this runs
                  // before closePack.
                  if (seatSprites[5] != null) {
                  for (i = 0; i < 5; i++) {
                  byte[] data = Rng.readData(9 + i);
                  seatSprites[5].setPaletteData(i, data);
                  }
                  }
                  if (seatSprites[6] != null) {
                  for (i = 0; i < 5; i++) {
                  byte[] data = Rng.readData(14 + i);
                  seatSprites[6].setPaletteData(i, data);
                  }
                  }
                  if (seatSprites[7] != null) {
                  for (i = 0; i < 5; i++) {
                  byte[] data = Rng.readData(19 + i);
                  seatSprites[7].setPaletteData(i, data);
                  }
                  }
                  if (seatSprites[8] != null) {
                  for (i = 0; i < 5; i++) {
                  byte[] data = Rng.readData(24 + i);
                  seatSprites[8].setPaletteData(i, data);
                  }
                  }
                  Rng.closePack();
                  return;
                  }
                  case 3: {
                  if (!hold) {
                  int[] hud;
                  byte[] deck;
                  int i;
                  int ty;
                  hud = new int[(deck = gameState.seatTypes).length];
                  for (i = 0; i < hud.length; i++) {
                  hud[i] = deck[i];
                  }
                  hud = Rng.sortedIndices(hud);
                  reloading = false;
                  ty = 0;
                  Rng.openPack("/12");
                  for (i = 0; i < deck.length; i++) {
                  if ((phase = deck[hud[i]]) != -1 && phase != 9) {
                  // Types go through clampTier. Tiers 0 to 4 come from pack "/12", and tiers 5 and
                  // 6 are only noted here, then loaded from pack "/11" after "/12" is closed. For
                  // example, type 8 becomes tier 6 and sets ty.
                  if ((phase = clampTier(phase)) == 5) {
                  reloading = true;
                  } else if (phase == 6) {
                  ty = 1;
                  } else if (barSprites[phase] == null) {
                  barSprites[phase] = new Bitmap();
                  barSprites[phase].load(Rng.readData(phase), 0);
                  resetTiles(barSprites[phase], 0);
                  barSprites[phase].freeData();
                  }
                  }
                  }
                  Rng.closePack();
                  if (reloading || ty != 0) {
                  Rng.openPack("/11");
                  if (reloading && barSprites[5] == null) {
                  barSprites[5] = new Bitmap();
                  barSprites[5].load(Rng.readData(0), 0);
                  barSprites[5].buildImages(0, 0, 0, -1);
                  barSprites[5].freeData();
                  }
                  if (ty != 0 && barSprites[6] == null) {
                  barSprites[6] = new Bitmap();
                  barSprites[6].load(Rng.readData(1), 0);
                  barSprites[6].buildImages(0, 0, 0, -1);
                  barSprites[6].freeData();
                  }
                  Rng.closePack();
                  }
                  }
                  // If both flags are set, the active2 jump to step 7 overrides the gameOver jump
                  // to 15, because it is checked second.
                  if (gameOver) {
                  nextStep = 15;
                  confirmed = true;
                  }
                  if (!active2) {
                  return;
                  }
                  nextStep = 7;
                  confirmed = true;
                  return;
                  }
                  case 4: {
                  Rng.openPack("/2");
                  // fonts[4] is made to refer to the same Bitmap object as fonts[0], so it gets
                  // the data and images loaded into fonts[0].
                  fonts[4] = fonts[0];
                  // Pack "/2" stays open through step 5 and is closed only in step 6, so steps 4,
                  // 5 and 6 must run in that order.
                  fonts[0].load(Rng.readData(0), 0);
                  fonts[3].load(Rng.readData(3), 0);
                  return;
                  }
                  case 5: {
                  // Builds the font images from the data that step 4 loaded, then frees that data.
                  fonts[0].buildImages(11, 1, -1, -1);
                  fonts[0].freeData();
                  fonts[3].buildImages(5, 1, -1, -1);
                  fonts[3].freeData();
                  return;
                  }
                  case 6: {
                  Rng.closePack();
                  return;
                  }
                  case 7: {
                  byte tableIndex = gameState.tableIndex;
                  if (hold) {
                  Rng.openPack("/13");
                  // The palette for these HUD images follows the current level index; they are
                  // built only if missing.
                  int level = currentLevelIndex();
                  if (hudSprites2[5] == null) {
                  hudSprites2[5] = new Bitmap();
                  hudSprites2[5].load(Rng.readData(5), 0);
                  hudSprites2[5].buildImages(level, 0, -1, -1);
                  hudSprites2[5].freeData();
                  hudSprites2[5].setPalette(level);
                  }
                  if (hudSprites2[9] == null) {
                  hudSprites2[9] = new Bitmap();
                  hudSprites2[9].load(Rng.readData(9), 0);
                  hudSprites2[9].buildImages(0, 0, -1, -1);
                  hudSprites2[9].freeData();
                  hudSprites2[9].setPalette(0);
                  }
                  Rng.closePack();
                  // An active session skips steps 8 to 10 and jumps to the HUD loading step.
                  if (active2) {
                  nextStep = 11;
                  confirmed = true;
                  }
                  } else {
                  restoreState(tableIndex);
                  }
                  return;
                  }
                  case 8: {
                  Rng.openPack("/7");
                  // menuSprites[2] and extraSprites[17] load into their existing objects and are
                  // rebuilt on every pass; resetWorld clears the same palette images that these
                  // steps build.
                  menuSprites[2].load(Rng.readData(2), 0);
                  menuSprites[2].buildImages(0, 0, 0, -1);
                  menuSprites[2].freeData();
                  Rng.closePack();
                  Rng.openPack("/13");
                  extraSprites[17].load(Rng.readData(10), 0);
                  extraSprites[17].buildImages(0, 15, 15, -1);
                  extraSprites[17].freeData();
                  Rng.closePack();
                  if (hold) {
                  return;
                  }
                  loadSprites();
                  return;
                  }
                  case 9: {
                  Rng.openPack("/13");
                  extraSprites[18].load(Rng.readData(11), 0);
                  extraSprites[18].buildImages(2, 0, -1, -1);
                  extraSprites[18].freeData();
                  Rng.closePack();
                  Rng.openPack("/8");
                  // frameSprites[6] and [5] are replaced with new objects, while frameSprites[7]
                  // loads into the object it already has.
                  frameSprites[6] = new Bitmap();
                  frameSprites[6].load(Rng.readData(6), 0);
                  frameSprites[6].buildImages(0, 0, -1, -1);
                  frameSprites[6].setPalette(0);
                  frameSprites[6].freeData();
                  frameSprites[7].load(Rng.readData(7), 0);
                  frameSprites[7].buildImages(3, 0, -1, -1);
                  frameSprites[7].freeData();
                  frameSprites[5] = new Bitmap();
                  frameSprites[5].load(Rng.readData(5), 0);
                  frameSprites[5].buildImages(0, 0, -1, -1);
                  frameSprites[5].setPalette(0);
                  frameSprites[5].freeData();
                  Rng.closePack();
                  if (hold) {
                  return;
                  }
                  applySprites();
                  return;
                  }
                  case 10: {
                  if (hold) {
                  return;
                  }
                  // Actors are built only when hold is false.
                  buildActors();
                  return;
                  }
                  case 11: {
                  // Only the raw data is loaded here; step 12 builds the images and frees the
                  // data.
                  Rng.openPack("/9");
                  if (!active2) {
                  hudSprites[0] = new Bitmap();
                  hudSprites[0].load(Rng.readData(0), 0);
                  hudSprites[1] = new Bitmap();
                  hudSprites[1].load(Rng.readData(1), 0);
                  hudSprites[2] = new Bitmap();
                  hudSprites[2].load(Rng.readData(2), 0);
                  hudSprites[3] = new Bitmap();
                  hudSprites[3].load(Rng.readData(3), 0);
                  hudSprites[4] = new Bitmap();
                  hudSprites[4].load(Rng.readData(4), 0);
                  hudSprites[6] = new Bitmap();
                  hudSprites[6].load(Rng.readData(6), 0);
                  hudSprites[12] = new Bitmap();
                  hudSprites[12].load(Rng.readData(12), 0);
                  }
                  if (hold) {
                  hudSprites[5] = new Bitmap();
                  hudSprites[5].load(Rng.readData(5), 0);
                  // Under hold, hudSprites[5] is shown through a new overlay Painter started on
                  // animation 0.
                  overlay = new Painter();
                  overlay.setSprite(hudSprites[5]);
                  overlay.setAnim(0, -1);
                  } else {
                  hudSprites[9] = new Bitmap();
                  hudSprites[9].load(Rng.readData(9), 0);
                  }
                  if (!active2) {
                  hudSprites[10] = new Bitmap();
                  hudSprites[10].load(Rng.readData(10), 0);
                  byte[] data = Rng.readData(13);
                  byte[] data2 = Rng.readData(14);
                  byte[] data3 = Rng.readData(15);
                  // hudSprites[3] gets three extra palettes, and step 12 builds images for
                  // palettes 0 and 1.
                  hudSprites[3].setPaletteData(0, data);
                  hudSprites[3].setPaletteData(1, data2);
                  hudSprites[3].setPaletteData(2, data3);
                  }
                  Rng.closePack();
                  if (active2) {
                  Rng.openPack("/7");
                  menuSprites[2].load(Rng.readData(2), 0);
                  menuSprites[2].buildImages(0, 0, 0, -1);
                  menuSprites[2].freeData();
                  Rng.closePack();
                  }
                  return;
                  }
                  case 12: {
                  // Step 12 builds only the bitmaps that step 11 created. active2 and hold must
                  // therefore have the same values as they had during step 11, or a slot left
                  // empty there would be used here.
                  if (!active2) {
                  hudSprites[0].buildImages(0, 0, -1, -1);
                  hudSprites[0].freeData();
                  hudSprites[1].buildImages(0, 0, -1, -1);
                  hudSprites[1].buildImages(1, 0, -1, -1);
                  hudSprites[1].freeData();
                  hudSprites[2].buildImages(0, 0, -1, -1);
                  hudSprites[2].freeData();
                  hudSprites[3].buildImages(0, 0, -1, -1);
                  hudSprites[3].buildImages(1, 0, -1, -1);
                  hudSprites[3].freeData();
                  hudSprites[4].buildImages(0, 0, -1, -1);
                  hudSprites[4].freeData();
                  // hudSprites[6] is built for all seven palettes, 0 to 6, before its data is
                  // freed.
                  for (phase = 0; phase < 7; phase++) {
                  hudSprites[6].buildImages(phase, 0, -1, -1);
                  }
                  hudSprites[6].freeData();
                  hudSprites[12].buildImages(0, 0, -1, -1);
                  hudSprites[12].freeData();
                  }
                  if (hold) {
                  hudSprites[5].buildImages(0, 0, -1, -1);
                  hudSprites[5].freeData();
                  } else {
                  hudSprites[9].buildImages(0, 0, -1, -1);
                  hudSprites[9].freeData();
                  }
                  if (!active2) {
                  hudSprites[10].buildImages(0, 0, -1, -1);
                  hudSprites[10].freeData();
                  }
                  if (active2) {
                  nextStep = 15;
                  confirmed = true;
                  }
                  return;
                  }
                  case 13: {
                  // bonusCount keeps the level index used here, so resetWorld stops the same level
                  // sound, 4 + bonusCount, that this step started.
                  bonusCount = currentLevelIndex();
                  Sound.playSound("/6", 4 + bonusCount);
                  Sound.playSound("/6", 1);
                  Sound.playSound("/6", 2);
                  Sound.playSound("/6", 3);
                  Sound.playSound("/6", 12);
                  Sound.playSound("/6", 13);
                  Sound.playSound("/6", 14);
                  Sound.playSound("/6", 15);
                  Sound.playSound("/6", 19);
                  Sound.playSound("/6", 20);
                  Sound.playSound("/6", 21);
                  Sound.playSound("/6", 22);
                  return;
                  }
                  case 14: {
                  int i;
                  Rng.openPack("/1");
                  Seat.byteTable = Rng.readData(0);
                  Seat.tableStart = 8;
                  // The table's first two ints give its end and offset, and its entries start at
                  // byte 8.
                  Seat.tableEnd = Rng.readInt(Seat.byteTable, 0);
                  Seat.tableOffset = Rng.readInt(Seat.byteTable, 4);
                  Rng.closePack();
                  Seat.costTable = new int[13][13];
                  for (phase = 0; phase < 13; phase++) {
                  for (i = 0; i < 13; i++) {
                  // Each weight is shifted left by 10, multiplied by 1000 and divided by 10240, so
                  // the result equals the weight times 100. For example, 3 gives 3072, then
                  // 3072000, then 300. Weights above about 2097 overflow int.
                  Seat.costTable[phase][i] = (((Table.weights[phase][i] << 10) * 1000) / 10240);
                  }
                  }
                  return;
                  }
                  case 15: {
                  Seat[] seats = gameState.seats;
                  // The hidden-seat move and the resume setup run once per load, on the call for
                  // seat 0, and never in debug, preview or bonus mode.
                  if (hold && requestedState == 15 && !debugMode && !inPreview && !bonusActive) {
                  if (gameState.gameType != 2) {
                  // move the first hidden seat into seat 1
                  Seat pl = null;
                  for (int i = 0; i < seats.length; i++) {
                  if (seats[i] != null && seats[i].isHidden()) {
                  pl = seats[i];
                  seats[i] = null;
                  break;
                  }
                  }
                  seats[1] = pl;
                  // The seat's old table entries are cleared, and its type and palette are copied
                  // to index 1 so that the table arrays match the new seat position.
                  int seatIndex = pl.seatIndex;
                  gameState.seatTypes[seatIndex] = -1;
                  gameState.seatPalettes[seatIndex] = 0;
                  gameState.seatOffsets[seatIndex] = 0;
                  gameState.seatTypes[1] = pl.slot;
                  gameState.seatPalettes[1] = (byte)pl.paletteIndex;
                  gameState.seatOffsets[1] = (byte)pl.paletteOffset;
                  pl.seatIndex = 1;
                  }
                  gameState.resumed = true;
                  discardDeck = seats[1];
                  // This re-applies the seat's own chip count through setChips.
                  discardDeck.setChips(discardDeck.getChips());
                  discardDeck.state = 32;
                  }
                  phase = requestedState - 15;
                  // Each seat call prepares only a blocked seat: it rebuilds the sprite, sets
                  // state 1 outside the special modes, and records the current chips as pending.
                  if (seats[phase] != null && seats[phase].isBlocked()) {
                  seats[phase].prepareSprite();
                  if (!debugMode && !inPreview && !bonusActive) {
                  seats[phase].state = 1;
                  }
                  seats[phase].pending = seats[phase].getChips();
                  }
                  // When a saved game is restored, the table is refreshed once, after the call for
                  // the last seat (index 8).
                  if (!cancelled2 || phase != 8 || debugMode || inPreview || bonusActive) {
                  return;
                  }
                  gameState.refresh();
                  return;
                  }
                  default:
                  break;
                  }
      }

      /**
       * Releases the session's loaded resources and keeps frameSprites[5] only when no wipe is
       * asked for.
       */
      private void resetGame(boolean wipe) throws Exception {
            resetWorld(wipe, false);
      }

      /**
       * A wipe drops everything the loading steps built. Without a wipe, only the per-seat
       * sprites, unit sprites and bar sprites are released, so the steps that rebuild them can run
       * again.
       */
      private void resetWorld(boolean wipe, boolean keepScreenSprites) throws Exception {
            releaseSprites();
            // Each bitmap is cleared for the palette that the loading steps built it with: 5 and
            // 11 for the fonts, 2 and 0 for the extra sprites, 3 for frame 7 and 0 for the menu
            // sprite.
            clearSprite(fonts[3], 5);
            clearSprite(fonts[0], 11);
            clearSprite(extraSprites[18], 2);
            clearSprite(frameSprites[7], 3);
            clearSprite(menuSprites[2], 0);
            clearSprite(extraSprites[17], 0);
            int i;
            if (wipe) {
                  hudSprites[9] = null;
                  hudSprites[0] = null;
                  hudSprites[1] = null;
                  hudSprites[2] = null;
                  hudSprites[3] = null;
                  hudSprites[4] = null;
                  hudSprites[6] = null;
                  hudSprites[10] = null;
                  frameSprites[6] = null;
                  hudSprites[5] = null;
                  hudSprites[12] = null;
                  // frameSprites[5] survives a wipe when keepScreenSprites is true.
                  if (!keepScreenSprites) {
                        frameSprites[5] = null;
                  }
                  overlay = null;
            }
            if (wipe) {
                  // Step 14 must run again after a wipe, because it is the step that recreates
                  // these seat tables.
                  Seat.byteTable = null;
                  for (i = 0; i < 13; ++i) {
                        if (Seat.costTable != null) {
                              Seat.costTable[i] = null;
                        }
                  }
                  Seat.costTable = null;
            }
            // If no table exists, seat, unit and bar sprites are left untouched.
            if (gameState != null) {
                  if (wipe) {
                        // Debug, preview and bonus modes keep their seats and table through a
                        // wipe, so step 1 can reuse them.
                        if (!debugMode && !inPreview && !bonusActive) {
                              gameState.log = null;
                              i = 0;
                              while (i < gameState.seats.length) {
                                    gameState.seats[i] = null;
                                    ++i;
                              }
                              player = null;
                              discardDeck = null;
                        }
                        i = 0;
                        while (i < 29) {
                              seatSprites[i] = null;
                              ++i;
                        }
                  } else if (!debugMode && !inPreview && !bonusActive) {
                        // Without a wipe, each seat drops only its display; step 15 prepares the
                        // sprite again for seats that are blocked.
                        i = 0;
                        while (i < gameState.seats.length) {
                              if (gameState.seats[i] != null) {
                                    gameState.seats[i].display = null;
                              }
                              ++i;
                        }
                        i = 0;
                        while (i < 29) {
                              seatSprites[i] = null;
                              ++i;
                        }
                  }
                  i = 0;
                  while (i < 29) {
                        bitmapsUnits[i] = null;
                        ++i;
                  }
                  i = 0;
                  while (i < 7) {
                        barSprites[i] = null;
                        ++i;
                  }
                  // Only a full wipe outside the special modes discards the table and its level
                  // data.
                  if (wipe && !debugMode && !inPreview && !bonusActive) {
                        Table.levelData = null;
                        gameState = null;
                  }
            }
            if (wipe) {
                  // Stops the same set of sounds that step 13 started.
                  Sound.stopSound(4 + bonusCount);
                  Sound.stopSound(3);
                  Sound.stopSound(1);
                  Sound.stopSound(2);
                  Sound.stopSound(12);
                  Sound.stopSound(13);
                  Sound.stopSound(14);
                  Sound.stopSound(15);
                  Sound.stopSound(19);
                  Sound.stopSound(20);
                  Sound.stopSound(21);
                  Sound.stopSound(22);
            }
            Rng.collectGarbage();
      }

      /**
       * With counters[4] equal to 2, this returns baseIndex; otherwise it reads the table's index,
       * so gameState must already exist.
       */
      private int currentLevelIndex() {
            int id;

            if (counters[4] != 2) {
                  id = gameState.tableIndex;
            } else {
                  id = baseIndex;
            }
            return id;
      }

      /**
       * Values 0 to 4 pass through unchanged, 5 and 6 become 5, and 7 or more become 6. For
       * example, 6 gives 5 and 9 gives 6.
       */
      static int clampTier(int idx) {
            int n = idx;
            if (n >= 7) {
                  n = 6;
            } else if (n >= 5) {
                  n = 5;
            }
            return n;
      }

      // Builds the images of every module used by an animation that are not built yet for the palette.
      static void fillMissingTiles(Bitmap bitmap, int row, int color) {
            // A non-negative remap index means frame modules are looked up in that remap table
            // before checking for images.
            int remap = bitmap.getRemapIndex();
            for (int i = 0; i < bitmap.getAnimLength(row); ++i) {
                  int col = bitmap.getAnimFrame(row, i);
                  // Covers every module of every frame in the animation row; a module used by
                  // several frames is built only the first time.
                  for (int j = 0; j < bitmap.getFrameLength(col); ++j) {
                        int tile = bitmap.getFrameModule(col, j);
                        if (remap >= 0) {
                              tile = bitmap.remaps[remap][tile];
                        }
                        // Builds images only for the one palette given, one module at a time, so
                        // modules already built for that palette are left as they are.
                        if (bitmap.getModuleImage(tile, color) == null) {
                              bitmap.buildImages(color, tile, tile, -1);
                        }
                  }
            }
      }

}
