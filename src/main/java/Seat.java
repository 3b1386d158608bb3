/**
 * Holds one seat's two cards, chip stack and per-round betting fields, draws its animated avatar,
 * and for computer seats picks a betting move. The Table supplies the pot, current bet, minimum
 * raise, blinds, street and board, and Seat's static lookupTable, byteTable and costTable must be
 * filled before any decision code runs. decideAction saves mode and amount, dispatches by street
 * to planLine, planTurn or planRiver, and those mostly end in commit, passTurn or restoreMode,
 * which set mode and amount; advance later charges that move to the chips. reset clears per-hand
 * fields, addTile feeds cards, and recalc or computeRating turns them into groupCode and rating.
 * The sprite methods share sheet caches held in static Engine arrays.
 */
final class Seat {
    /**
     * Sized two in the constructor and filled in order by addTile. handCategory, analyzeWaits,
     * fitsBestPattern and computeRating read both entries, so they need two cards present.
     */
    public Card[] cards;

    /**
     * Counts every addTile call since reset, including calls past the array length, of which only
     * the first two cards are stored.
     */
    public byte cardCount;

    /**
     * Milliseconds gathered since the last frame step in renderStep; a value of zero also makes
     * hasChanged true, which is why markAdd and markRemove clear it.
     */
    int idleTicks;

    /**
     * Slot 9 is the player's seat: it takes its palette from Engine, mirrors chip changes into the
     * player's totals, and gets no button sprite in the large layout.
     */
    public byte slot;

    public String name;

    /**
     * Sequence chosen on the sprite sheet before drawing, caching or releasing frames; -1 for
     * non-player seats, and reset to -1 when a sheet for an avatar below 5 is first loaded.
     */
    public int paletteIndex;

    /**
     * Layer used for drawing when not flipped and for caching frames; 0 for rivals, Engine's
     * cursor value for slot 9.
     */
    public int paletteOffset;

    /**
     * One bitmask per suit with bit rank set for every card passed to addTile, including cards
     * beyond the two stored; this is the input to Table.evaluate.
     */
    public int[] suitMask;

    /**
     * addChips can drive this below zero, so reads go through getChips, which clamps at 0.
     */
    public int chips;

    public int pending;

    /**
     * reset sets it to 1; isMarked tests bit 0x10 and addFlags only ever adds bits.
     */
    public byte flags;

    /**
     * Bit set tested by isAllIn, isSplit, isBlocked and isStuck; advance overwrites the whole
     * value with 4 on a pass and 2 on an all-in.
     */
    public byte state;

    /**
     * Three action codes where 6 means empty; reset fills all three with 6, hasAnyAction tests
     * them, commit refuses to bet when the first is 6, and isTypeThree reads the second.
     */
    public byte[] actions;

    /**
     * Null until prepareSprite runs and again after releaseSprite; while null, markAdd, markRemove
     * and renderStep do nothing and getOwnerCode returns -1.
     */
    public Animator display;

    /**
     * First animation frame of this seat on its sheet, taken from PRESETS in the small layout and
     * 0 in the large one; markAdd and markRemove add a strength offset to it.
     */
    public int spriteBase;

    /**
     * Percent threshold for the random rolls in shouldContinue, rollChance and rollFollowUp; those
     * only succeed when it is above 7.
     */
    public int chance;

    /**
     * Set by analyzeWaits when exactly two missing ranks would complete a five-rank run.
     */
    public boolean doubleWait;

    /**
     * Percent used by adjustBet: at 50 or more it may enlarge bets, below it may shrink them.
     */
    public int threat;

    /**
     * analyzeWaits result: 4 per missing-rank wait plus 9 per suit holding exactly four cards,
     * less one per wait when both occur.
     */
    public int score;

    /**
     * With savedSuits, the five cards Table.evaluate reports for the best hand; reset fills both
     * with -1 so containsTile finds nothing until the next evaluation.
     */
    public int[] savedRanks;

    public int[] savedSuits;

    /**
     * Percent used by applyBet to decide whether to grow or shrink a bet.
     */
    public int aggression;

    /**
     * Set by advance once the seat has acted; countRivals and partnerDone read it, and reset
     * clears it.
     */
    public boolean finished;

    /**
     * Read by rankThreshold on street 2 and by isLikelyWin, which only answers true above 50.
     */
    public int altScore;

    public Table game;

    /**
     * Number of advance calls since reset; hasActions in planTurn branches on it being nonzero.
     */
    public int actionCount;

    /**
     * Last computeRating result on a 0 to 1000 scale, copied into rating.
     */
    public int ratio;

    /**
     * Chips this seat has put in this round; the price to continue is game.currentBet minus this.
     */
    public int spent;
    /**
     * Size of the pending move in mode, set by commit, passTurn and restoreMode and charged by
     * advance.
     */
    public int amount;
    /**
     * Running total charged by advance and takeChips; clearTurnTotal zeroes it.
     */
    public int turnTotal;
    /**
     * Only index 2 is read, by hasSeen and findPartner; reset clears all six.
     */
    public boolean[] seen;

    /**
     * Picks the PRESETS pair for the sprite and is compared with the table's blind seats.
     */
    public int seatIndex;
    /**
     * Indexed by game.street in countBonus and hasSuitBonus, so street must stay within 0 to 5.
     */
    public int[] counts;

    /**
     * Percent that gates the random rolls and the deviation step in decideAction; below 65 a roll
     * can refuse outright.
     */
    public int confidence;
    /**
     * 0 marks a hidden seat whose rating recalc computes; 1 marks a visible seat that ignores
     * markAdd and markRemove.
     */
    public byte kind;
    /**
     * 0 to 1000 strength from computeRating; phaseIndex buckets it at 350, 500, 750 and 900.
     */
    public int rating;

    /**
     * Set when a plan commits to pressing the hand; planTurn and planRiver clear it after two
     * raises or when some rival has run out of chips, and while set decideAction never deviates.
     */
    public boolean committed;

    /**
     * Set in planTurn's top phase before raiseBet; it makes applyBet fall back to the saved move
     * on raises and is cleared by any later turn outside that phase.
     */
    public boolean declared;

    /**
     * Read by rankThreshold after street 2, by decideRaise (must exceed 50) and in planTurn's top
     * phase.
     */
    public int progress;

    /**
     * Pending move code: 0, 1 and 2 pay amount, 3 pays nothing, 4 passes, 5 moves the whole stack,
     * and 6 (set by reset) makes advance return false.
     */
    public byte mode;

    /**
     * With prevAmount, the move held when decideAction started; restoreMode falls back to these.
     */
    public byte prevMode;

    public int prevAmount;

    /**
     * Hand class from Table.evaluate, zeroed by reset and by a mode 4 advance.
     */
    public byte groupCode;

    /**
     * One pair per seat index: the first value is the base frame, the second is ORed into the
     * animator transform, so seatIndex must be 0 to 8.
     */
    static final int[] PRESETS = {
        36, 0,
        0, 0,
        9, 0,
        18, 0,
        27, 0,
        27, 1,
        18, 1,
        9, 1,
        0, 1
    };

    /**
     * Builds a seat of kind 1 whose name comes from Rng.getText.
     */
    public Seat(byte the_slot, Table g, int i) {
        this(Rng.getText(128), the_slot, (byte) 1, g, i);
    }
    /**
     * Arrays are allocated before reset because reset loops over actions, counts and seen.
     */
    public Seat(String the_name, byte the_slot, byte the_kind, Table g, int i) {
        slot = the_slot;
        name = the_name;
        kind = the_kind;
        // Only slot 9 takes its palette sequence and layer from Engine; other slots use sequence
        // -1 and layer 0.
        if (the_slot == 9) {
            this.paletteIndex = Engine.getInstance().defaultSlot;
            this.paletteOffset = Engine.getInstance().cursorC;
        } else {
            this.paletteIndex = -1;
            this.paletteOffset = 0;
        }
        cards = new Card[2];
        suitMask = new int[4];
        savedRanks = new int[5];
        savedSuits = new int[5];
        // game must be set before setChips, which reads game.largeLayout for non-player seats.
        game = g;
        // Goes through setChips so the starting 1500 also reaches Engine's player or rival total.
        setChips(1500);
        actions = new byte[3];
        counts = new int[6];
        seen = new boolean[6];
        seatIndex = i;
        reset();
        // Overrides the 1 written by reset, so a new seat reports isBlocked until its state is
        // rewritten.
        state = 32;
    }

    /**
     * Large layout uses the shared button sheet with base frame 0; small layout loads this
     * avatar's sheet once, then starts the animator at the PRESETS frame and transform for this
     * seat index.
     */
    public final void prepareSprite() {
        // Slot 9 returns here, so the slot 9 choice on the next line never applies in this branch.
        if (game.largeLayout) {
            if (slot == 9) return;
            byte avatarIndex = this.slot == 9 ?
                Engine.getInstance().defaultLane : this.slot;
            if (avatarIndex < 0) return;
            SpriteSheet src = Engine.buttonSprites[0 + avatarIndex];
            this.spriteBase = 0;
            // refreshSprite runs before the new animator exists so the frames it will play are
            // already cached.
            refreshSprite();
            this.display = new Animator();
            this.display.setSource(src);
            this.display.setSequence(0, -1);
            this.display.transform = 0;
        } else {
            byte avatarIndex = this.slot == 9 ?
                Engine.getInstance().defaultLane : this.slot;
            if (avatarIndex < 0) return;
            SpriteSheet src;
            // First use of this avatar: frames come from pack entry avatarIndex, and the pack is
            // closed only after any palette entries are read.
            if (Engine.seatSprites[0 + avatarIndex] == null) {
                Rng.openPack("/10");
                Engine.seatSprites[0 + avatarIndex] = new SpriteSheet();
                int kv = 0 + avatarIndex;
                Engine.seatSprites[0 + avatarIndex].loadFrames(Rng.readEntry(kv), 0);
                // The -1 here is written only on the call that loads the sheet; later calls keep
                // whatever paletteIndex holds.
                if (avatarIndex < 5) {
                    this.paletteIndex = -1;
                } else {
                    // Avatars 5 and up read five more entries at 9 plus (avatar minus 5) times 5
                    // plus i; avatar 7 reads entries 19 to 23.
                    int palbase = (avatarIndex - 5) * 5;
                    for (int i = 0; i < 5; i++) {
                        int idx = 9 + palbase + i;
                        byte[] argb = Rng.readEntry(idx);
                        Engine.seatSprites[0 + avatarIndex].setFrameOrder(i, argb);
                    }
                }
                Rng.closePack();
            }
            src = Engine.seatSprites[0 + avatarIndex];
            // seatIndex 3 gives base frame 18 and transform bit 0; seatIndex 6 gives 18 and 1.
            this.spriteBase = PRESETS[seatIndex * 2 + 0];
            refreshSprite();
            this.display = new Animator();
            this.display.setSource(src);
            int dbase = PRESETS[seatIndex * 2 + 0];
            this.display.setSequence(dbase, -1);
            this.display.transform = 0;
            this.display.transform |= PRESETS[seatIndex * 2 + 1];
        }
    }

    /**
     * Small layout loads the avatar sheet if needed, builds this slot's bar sheet, then caches the
     * frames this seat will draw; large layout just builds the button sheet's frame images.
     */
    public final void refreshSprite() {
        if (game.largeLayout == false) {
            byte avatarIndex = this.slot == 9 ?
                Engine.getInstance().defaultLane : this.slot;
            SpriteSheet pal;
            if (Engine.seatSprites[0 + avatarIndex] == null) {
                Rng.openPack("/10");
                Engine.seatSprites[0 + avatarIndex] = new SpriteSheet();
                int kv = 0 + avatarIndex;
                Engine.seatSprites[0 + avatarIndex].loadFrames(Rng.readEntry(kv), 0);
                if (avatarIndex < 5) {
                    this.paletteIndex = -1;
                } else {
                    int palbase = (avatarIndex - 5) * 5;
                    for (int i = 0; i < 5; i++) {
                        int idx = 9 + palbase + i;
                        byte[] argb = Rng.readEntry(idx);
                        Engine.seatSprites[0 + avatarIndex].setFrameOrder(i, argb);
                    }
                }
                Rng.closePack();
            }
            pal = Engine.seatSprites[0 + avatarIndex];
            // clampTier maps the slot to a bar index: below 5 from pack "/12" at that entry, 5
            // from "/11" entry 0, anything higher from "/11" entry 1.
            if (this.slot != 9) {
                int pidx = Engine.clampTier(this.slot);
                SpriteSheet faceClean = Engine.barSprites[pidx];
                if (faceClean == null) {
                    SpriteSheet src;
                    if (pidx < 5) {
                        Rng.openPack("/12");
                        src = new SpriteSheet();
                        int offset = pidx;
                        src.loadFrames(Rng.readEntry(offset), 0);
                        src.createFrameImages(0, 0, -1, -1);
                    } else {
                        Rng.openPack("/11");
                        src = new SpriteSheet();
                        if (pidx == 5) {
                            src.loadFrames(Rng.readEntry(0), 0);
                            src.createFrameImages(0, 0, -1, -1);
                        } else {
                            src.loadFrames(Rng.readEntry(1), 0);
                            src.createFrameImages(0, 0, -1, -1);
                        }
                    }
                    // Frame images are created first, then the pixel cache is cleared, before the
                    // sheet is stored for reuse.
                    src.clearPixelCache();
                    Rng.closePack();
                    Engine.barSprites[pidx] = src;
                }
            }
            // The sequence must be selected before ensureEntries so frames are built for this
            // seat's palette.
            pal.setSequence(this.paletteIndex);
            if (this.slot != 9) {
                // Rivals cache nine frames from spriteBase on their layer, plus the base frame on
                // the last layer that renderStep uses when flipped.
                for (int i = 0; i < 9; ++i) Engine.ensureEntries(pal, this.spriteBase + i, this.paletteOffset);
                if (pal.layerCount > 1) Engine.ensureEntries(pal, this.spriteBase, pal.layerCount - 1);
            } else {
                // The player's seat caches only its base frame on its layer and on the last layer.
                Engine.ensureEntries(pal, this.spriteBase, this.paletteOffset);
                if (pal.layerCount > 1) Engine.ensureEntries(pal, this.spriteBase, pal.layerCount - 1);
            }
        } else {
            // The large layout has no button sprite for slot 9.
            if (slot == 9) return;
            SpriteSheet pal = Engine.buttonSprites[0 + (this.slot == 9 ?
                Engine.getInstance().defaultLane : this.slot)];
            pal.createFrameImages(0, 0, -1, -1);
        }
    }

    /**
     * Drops the animator first so drawing stops, then frees what refreshSprite cached.
     */
    public final void releaseSprite() {
        this.display = null;
        if (!game.largeLayout) {
            SpriteSheet pal = Engine.seatSprites[0 + (this.slot == 9 ?
                Engine.getInstance().defaultLane : this.slot)];
            // Only bar sheets below index 5 are freed; indexes 5 and up stay cached in Engine.
            if (this.slot != 9) {
                int pidx = Engine.clampTier(this.slot);
                if (pidx < 5) {
                    Engine.clearSprite(Engine.barSprites[pidx], -1);
                    Engine.barSprites[pidx] = null;
                }
            }
            pal.setSequence(this.paletteIndex);
            // Nine frames from spriteBase are released on this seat's layer whatever the slot,
            // plus the base frame on the last layer.
            for (int i = 0; i < 9; ++i) Engine.releaseFrame(pal, this.spriteBase + i, this.paletteOffset);
            if (pal.layerCount > 1) Engine.releaseFrame(pal, this.spriteBase, pal.layerCount - 1);
        } else {
            if (slot == 9) return;
            SpriteSheet pal;
            pal = Engine.buttonSprites[0 + (this.slot == 9 ?
                Engine.getInstance().defaultLane : this.slot)];
            Engine.clearSprite(pal, -1);
        }
    }

    /**
     * Clears per-hand fields while keeping chips, name, sprite data and the personality percents.
     */
    public final void reset() {
        for (int i = 0; i < cards.length; ++i) cards[i] = null;
        for (int i = 0; i < suitMask.length; ++i) suitMask[i] = 0;
        for (int i = 0; i < 5; i++) {
            savedRanks[i] = -1;
            savedSuits[i] = -1;
        }
        for (int i = 0; i < 6; i++) {
            counts[i] = 0;
            seen[i] = false;
        }
        cardCount = 0;
        groupCode = 0;
        ratio = 0;
        spent = 0;
        amount = 0;
        turnTotal = 0;
        // flags 1, state 1, mode 6 and all actions 6 leave the seat with no chosen move.
        flags = 1;
        state = 1;
        mode = 6;
        for (int i = 0; i < actions.length; ++i) actions[i] = (byte) 6;
        rating = 0;
        committed = false;
        declared = false;
        finished = false;
        actionCount = 0;
    }

    /**
     * i must be 0, 1 or 2.
     */
    public final byte getAction(int i) { return actions[i]; }

    public final void setActions(byte a, byte b, byte c) {
        actions[0] = a;
        actions[1] = b;
        actions[2] = c;
    }
    /**
     * 6 marks an empty action; decideAction does nothing when all three are empty.
     */
    private boolean hasAnyAction() {
        if (actions[0] != 6) return true;
        if (actions[1] != 6) return true;
        if (actions[2] != 6) return true;
        return false;
    }
    /**
     * Charges the pending mode and amount to the stack and marks the seat as having acted;
     * finished and actionCount change even when it then returns false for an unknown mode.
     */
    public final boolean advance() {
        finished = true;
        ++actionCount;
        // With chips 1000 and amount 200 in mode 1, chips drop to 800 and spent and turnTotal grow
        // by 200.
        switch (mode) {
        case 0:
        case 1:
            spent += amount;
            addChips(-amount);
            reportPlayerPaid(amount);
            turnTotal += amount;
            break;
        case 2:
            spent += amount;
            addChips(-amount);
            reportPlayerPaid(amount);
            turnTotal += amount;
            break;
        case 3:
            break;
        case 4:
            // A pass overwrites state with 4, which isSplit reports, and drops amount and
            // groupCode.
            state = 4;
            amount = 0;
            groupCode = 0;
            break;
        case 5:
            // Moves the whole stack: amount becomes the stack, and setChips(0) mirrors the empty
            // stack into Engine.
            state = 2;
            amount = chips;
            spent += chips;
            setChips(0);
            turnTotal += amount;
            break;
        default:
            return false;
        }
        return true;
    }
    /**
     * Negative raw stacks read as 0, so isEliminated treats them as out.
     */
    public final int getChips() { return (chips < 0) ? 0 : chips; }
    /**
     * Engine totals are updated before the field; rival totals are mirrored only in the large
     * layout.
     */
    public final void setChips(int i) {
        if (this.slot == 9) Engine.getInstance().setPlayerChips(i);
        if (this.slot != 9 && game.largeLayout == true) Engine.getInstance().setRivalChips(i);
        chips = i;
    }
    /**
     * Touches only the field; callers report to Engine separately.
     */
    public final void addChips(int i) { chips += i; }
    public final void addBet(int i) { amount += i; }
    public final void clearTurnTotal() { turnTotal = 0; }
    /**
     * Charges a forced amount, replacing amount, turnTotal and spent rather than adding to them,
     * and returns what was taken.
     */
    public final int takeChips(int bet) {
        // A stack of 300 against a bet of 500 takes 300 and leaves 0.
        if (bet > getChips()) bet = getChips();
        amount = turnTotal = bet;
        addChips(-bet);
        reportPlayerPaid(bet);
        // Rival payments in the large layout go to stat 14 and the rival total.
        if (this.slot != 9 && game.largeLayout == true) {
            Engine.getInstance().addStat(14, bet);
            Engine.getInstance().addRivalChips(-bet);
        }
        spent = bet;
        return bet;
    }
    // The player's seat adds what it pays to the engine's stat 0 and takes it off its chip total.
    private void reportPlayerPaid(int paid) {
        if (this.slot == 9) {
            Engine.getInstance().addStat(0, paid);
            Engine.getInstance().addPlayerChips(-paid);
        }
    }
    public final boolean isHidden() { return kind == 0; }
    public final boolean isVisible() { return kind == 1; }
    public final boolean isMarked() { return (flags & 0x10) != 0; }
    public final void addFlags(byte f) { flags |= f; }
    public final boolean isEliminated() { return getChips() <= 0; }
    /**
     * advance writes 4 for a pass and 2 for an all-in, and the constructor leaves 0x20 set.
     */
    public final boolean isAllIn() { return (state & 8) != 0; }
    public final boolean isSplit() { return (state & 4) != 0; }
    public final boolean isBlocked() { return (state & 0x20) != 0; }
    public final boolean isStuck() { return (state & 0x10) != 0; }

    /**
     * The suit bit is set for every tile, so suitMask covers all cards even past the two stored.
     */
    public final void addTile(Card tile) {
        suitMask[tile.suit] |= (1 << tile.rank);
        // Tiles past the second are counted but not stored.
        if (cardCount < cards.length) {
            cards[cardCount] = tile;
        }
        ++cardCount;
    }

    /**
     * Searches the five cards of the last evaluation; after reset they hold -1 and nothing
     * matches.
     */
    public final boolean containsTile(Card tile) {
        byte rank = tile.rank;
        byte suit = tile.suit;
        for (int i = 0; i < 5; ++i) {
            if (rank == savedRanks[i] && suit == savedSuits[i]) {
                return true;
            }
        }
        return false;
    }
    /**
     * Plays frame spriteBase plus strength once; clearing the sequence first makes the same frame
     * restart.
     */
    public final void markAdd(int strength) {
        if (display == null) {
            return;
        }
        if (isVisible()) {
            return;
        }
        // The -1 call clears the current sequence so the next one starts from its first frame.
        display.setSequence(-1, -1);
        display.setSequence(spriteBase + strength, 1);
        idleTicks = 0;
    }

    /**
     * Current animator sequence, or -1 with no animator.
     */
    public final int getOwnerCode() {
        if (display == null) {
            return -1;
        }
        return display.getSequence();
    }

    /**
     * Same as markAdd but loops the frame; renderStep uses it with 0 to return to the base frame.
     */
    public final void markRemove(int strength) {
        if (display == null) return;
        if (isVisible()) return;
        display.setSequence(-1, -1);
        display.setSequence(spriteBase + strength, -1);
        idleTicks = 0;
    }

    /**
     * True when the animator is off the base frame or idleTicks was just cleared, which lets
     * renderStep time frames.
     */
    public final boolean hasChanged() {
        if (display == null) return false;
        return display.getSequence() != spriteBase || (idleTicks == 0);
    }

    /**
     * Frames advance after getDuration times 80 milliseconds of unpaused time; when the
     * animation ends the seat returns to its base frame and notifies the engine.
     */
    public final void renderStep(final int x, final int y, final int frameMs, boolean flip) {
        if (display == null) return;

        // The sheet lives in a static Engine array, so its sequence and layer are set again on
        // every call before drawing.
        this.display.getSource().setSequence(this.paletteIndex);
        if (flip) {
            this.display.getSource().setCurrentLayer(this.display.getSource().layerCount - 1);
        } else {
            this.display.getSource().setCurrentLayer(this.paletteOffset);
        }

        this.display.setOffset(x, y);

        // With getDuration 3 the step is 240 ms; at 50 ms per call the frame moves on the fifth
        // call, when idleTicks reaches 250, and the extra 10 ms are dropped.
        if (hasChanged()) {
            if (!Engine.getInstance().paused) {
                this.idleTicks += frameMs;
                if (this.idleTicks >= this.display.getDuration() * 80) {
                    this.idleTicks = 0;
                    this.display.advance(1);
                }
            }
        }

        this.display.draw();

        // Notifies the engine after returning to the looping base frame.
        if (this.display.isFinished()) {
            markRemove(0);
            Engine.getInstance().notifyEvent(0);
        }
    }

    /**
     * Types 1 to 6 pass, type 9 passes unless the condition below holds, and every other type is
     * refused.
     */
    public static boolean isAllowed(int type) {
        if (type == 1 || type == 3 || type == 2 || type == 4 || type == 5 || type == 6) return true;
        if (type == 9) {
            // the photo slot is refused only when that option is set and the current profile carries a value in its top byte
            return !(Engine.getInstance().counters[4] == 1
                && (Engine.getInstance().cardData[Engine.getInstance().currentSeat][0] & ~0xffffff) >> 24 != 0);
        }
        return false;
    }

    /**
     * Rows indexed by player count minus 2, columns by the seat's position; read by lookupCode.
     */
    public static int[][] lookupTable;
    /**
     * Byte rule data read by applyTableRule: match rows from tableStart to tableEnd, weight blocks
     * starting at tableEnd, and bet entries starting at tableOffset.
     */
    public static byte[] byteTable;
    public static int tableStart, tableEnd, tableOffset;
    /**
     * Weight per possible two-card holding, indexed as computeRating orders the ranks.
     */
    public static int[][] costTable;

    /**
     * Set by analyzeWaits when exactly one missing rank would complete a run.
     */
    public boolean singleWait;
    /**
     * Set by analyzeWaits when one suit across board and hole cards holds exactly four cards.
     */
    public boolean hasQuad;

    /**
     * Maps the two hole cards to a class from 0 to 21, with rank 12 treated as an ace and 11 as a
     * king; callers use 1 shifted by the class as a hand bit in their masks.
     */
    public final int handCategory() {
        Card c0 = cards[0], c1 = cards[1];
        byte c0c = c0.rank, c1c = c1.rank;
        byte c0d = c0.suit, c1d = c1.suit;
        boolean pair  = (c0c == c1c);
        boolean suit  = (c0d == c1d);
        boolean ace   = (c0c == 12 || c1c == 12);
        boolean king  = (c0c == 11 || c1c == 11);
        byte hi = (c0c >= c1c) ? c0c : c1c;
        byte lo = (c0c >= c1c) ? c1c : c0c;
        // Pairs split by rank: 0 to 3 give 18, 4 to 6 give 19, 7 to 9 give 20, higher give 21.
        if (pair) {
            if (c0c <= 3)  return 18;
            if (c0c <= 6)  return 19;
            if (c0c <= 9)  return 20;
            return 21;
        }
        // Any suited ace returns here, since lo is never negative: 17 when the other card is 9 or
        // more, else 15.
        if (ace && suit && lo >= 0)  return lo >= 9 ? 17 : 15;
        if (ace && !suit && lo >= 6)  return lo >= 9 ? 16 : 14;
        if (king && suit && lo >= 3 && lo <= 8)  return 13;
        // Offsuit aces below 6 and kings outside these ranges fall through to the gap count.
        if (king && !suit && lo >= 6 && lo <= 8)  return 12;
        // bit 0 stands for the ace played low
        int bits  = (1 << (c0c + 1)) | (1 << (c1c + 1));
        if (ace) bits |= 1;
        // Counts empty positions between the two lowest set bits; ranks 7 and 5 set bits 8 and 6,
        // giving one gap and class 4 suited or 2 offsuit.
        int gaps = 0;
        boolean inGap = false;
        for (int i = 0; i < 13; i++) {
            boolean set = (bits & (1 << i)) != 0;
            if (set) {
                if (inGap) break;
                inGap = true;
            } else if (inGap) {
                gaps++;
            }
        }
        // Adjacent ranks: both high gives 7 or 5, both at least low-middle gives 3 or 1.
        if (gaps == 0) {
            if (hi >= 9 && lo >= 8)  return suit ? 7 : 5;
            if (hi >= 3 && lo >= 2)  return suit ? 3 : 1;
            return 0;
        }
        if (gaps == 1) {
            if (hi >= 9 && lo >= 7)  return suit ? 8 : 6;
            if (hi >= 5 && lo >= 3)  return suit ? 4 : 2;
            return 0;
        }
        // Two gaps only count when suited and high enough; then two high cards give 11, any other
        // suited pair 10, the rest 0.
        if (gaps == 2 && suit && hi >= 9 && lo >= 6)  return 9;
        if (c0c >= 9 && c1c >= 9)  return 11;
        if (suit)  return 10;
        return 0;
    }

    /**
     * Falls back to 3 when the table has fewer than two players or positionOf gives a negative
     * position; planLine treats 3 like 0.
     */
    private int lookupCode() {
        int x = game.playerCount - 2;
        int y = game.positionOf(this);
        if (x >= 0 && y >= 0) {
            return lookupTable[x][y];
        }
        return 3;
    }

    /**
     * Price to continue as a percent of the pot; pot 400 with currentBet 200 and spent 100 gives
     * 25, and an empty pot gives 0.
     */
    private int chipPercent() {
        int bb = game.pot;
        int call = game.currentBet - spent;
        if (bb == 0) return 0;
        return call * 100 / bb;
    }

    /**
     * Price to continue as a percent of the stack, 100 when the call takes the whole stack or the
     * stack is empty; stack 1000 and call 150 give 15.
     */
    private int remainingPercent() {
        int rem = getChips();
        int call = game.currentBet - spent;
        if (call >= rem || rem == 0) return 100;
        return call * 100 / rem;
    }

    /**
     * Integer percent, 0 for a zero total.
     */
    private static int percentOf(int val, int total) {
        if (total == 0) return 0;
        return val * 100 / total;
    }

    /**
     * Buckets how many blind rounds the stack covers: 1500 chips with blinds of 50 and 25 cover 20
     * rounds, level 0, while 19 rounds give level 1.
     */
    private int urgencyLevel() {
        int rem = stepCount();
        if (rem <= 1)  return 4;
        if (rem <= 5)  return 3;
        if (rem <= 10)  return 2;
        if (rem < 20)  return 1;
        return 0;
    }

    /**
     * Reads counts at the current street index.
     */
    private boolean hasSuitBonus() {
        byte ft = game.street;
        if (counts[ft] > 0) return true;
        return false;
    }

    /**
     * True when the table's suitCounts show any suit at least twice.
     */
    private static boolean hasDoubleSuit() {
        for (int i = 0; i < 4; ++i) {
            if (Table.suitCounts[i] >= 2) return true;
        }
        return false;
    }

    private static boolean flagSet() {
        return Table.boardFlag;
    }

    /**
     * Rank 13 and suit 4 match anything, on either side.
     */
    private static boolean matchesTile(Card card, Card other) {
        boolean aceSlot = (card.rank == 13 || other.rank == 13);
        boolean suitWild = (card.suit == 4 || other.suit == 4);
        boolean rankOk = aceSlot || (card.rank == other.rank);
        boolean suitOk = suitWild || (card.suit == other.suit);
        return rankOk && suitOk;
    }

    /**
     * Checks the hole cards against the table's stored best pair for the highest set bit of
     * handMask; on street 2 both cards must have rank 12 first.
     */
    final boolean fitsBestPattern() {
        Card c0 = cards[0] , c1 = cards[1];
        if (game.street == 2) {
            if (c0.rank != 12) return false;
            if (c1.rank != 12) return false;
        }
        // Wildcard rank 13 sorts as -1 so it lands in the second position; equal ranks are ordered
        // by suit, with suit 4 lowest.
        byte hi = (c0.rank == 13) ? (byte)-1 : c0.rank;
        byte lo = (c1.rank == 13) ? (byte)-1 : c1.rank;
        if (hi != lo) {
            if (hi < lo) { Card t = c0; c0 = c1; c1 = t; }
        } else {
            byte sHi = (c0.suit == 4) ? (byte)-1 : c0.suit;
            byte sLo = (c1.suit == 4) ? (byte)-1 : c1.suit;
            if (sHi != sLo) {
                if (sHi < sLo) { Card t = c0; c0 = c1; c1 = t; }
            }
        }
        // Takes the highest set bit among 0 to 10 of handMask, or 0 when none is set.
        int idx = 0;
        for (int i= 10; i > -1; --i) {
            if ((Table.handMask & (1 << i)) != 0) {
                idx = i;
                break;
            }
        }
        Card t0 = Table.bestHands[idx][0];
        Card t1 = Table.bestHands[idx][1];
        boolean m0 = matchesTile(c0, t0);
        boolean m1 = matchesTile(c1, t1);
        return m0 && m1;
    }

    /**
     * Same scan as fitsBestPattern, so bit 0 set and no bits set both give 0.
     */
    private static int highestBit() {
        for (int i = 10; i > -1; --i) {
            if ((Table.handMask & (1 << i)) != 0) return i;
        }
        return 0;
    }

    /**
     * Counts ranks that would complete a five-rank run with board and hole cards, checks each suit
     * for four cards, and folds both into score.
     */
    final void analyzeWaits() {
        score = 0;
        hasQuad = singleWait = doubleWait = false;
        Card[] tiles = game.boardCards;
        byte ft = game.street;
        int[] rem = new int[4];
        // The count equals the street number, so street 3 reads three board cards, 4 reads four
        // and 5 reads five.
        int n = 3 + (ft - 3);
        for (int i = 0; i < n; i++) {
            byte d = tiles[i].suit;
            byte c = tiles[i].rank;
            rem[d] |= (1 << (c + 1));
            if (c == 12) rem[d] |= 1;
        }
        // Ranks go to bit rank plus 1, and an ace also sets bit 0 so runs can start low.
        int[] mine = new int[4];
        for (int i = 0; i < 2; i++) {
            byte d = cards[i].suit;
            byte c = cards[i].rank;
            mine[d] |= (1 << (c + 1));
            if (c == 12) mine[d] |= 1;
        }
        int fullR = rem[0]|rem[1]|rem[2]|rem[3];
        int fullM = mine[0]|mine[1]|mine[2]|mine[3];
        int totalWaits = 0;
        int lastLow = -1;
        // scan every five-rank window for a single missing rank
        for (int start = 9; start > -1; --start) {
            // Windows run from the highest start down; each covers five bit positions from start.
            int seg = ((fullR >> start) & 0x1f);
            int myseg= ((fullM >> start) & 0x1f);
            // Windows where the hole cards add nothing beyond the board are skipped.
            if ((seg&myseg)==myseg) continue;
            int fat=seg|myseg;
            // A full window means a completed run, so the scan stops.
            if(fat==31) break;
            // Any window missing exactly one position counts a wait; bit 0 maps back to rank 12.
            for (int j = 0; j < 5; j++) {
                int mask = ~(1 << j) & 0x1f;
                if ((fat & mask) == mask) {
                    int high = start + j;
                    // Hole ranks 5 and 6 with board ranks 7 and 8 miss rank 4 in the window from 5
                    // and rank 9 in the window from 6, giving two waits and score 8.
                    int low = (high == 0) ? 12 : high - 1;
                    if (low != lastLow) {
                        ++totalWaits;
                        lastLow = low;
                    }
                }
            }
        }
        singleWait = (totalWaits == 1);
        doubleWait = (totalWaits == 2);

        score += (totalWaits * 4);
        // Bits 1 to 13 count each suit's cards, leaving out bit 0 so an ace counts once.
        for (int i = 0; i < 4; i++) {
            int count = 0, m = rem[i] | mine[i];
            for (int j = 1; j < 14; j++) {
                if ((m & (1 << j)) != 0) ++count;
            }
            if (count == 4) { hasQuad = true; score += 9; }
        }
        // With a four-card suit, each wait is worth 3 instead of 4.
        if(hasQuad && (singleWait || doubleWait))score-=totalWaits;
    }

    private boolean hasWait() {
        return (singleWait || doubleWait);
    }

    private boolean canDeclare() {
        return (hasQuad || hasWait());
    }

    /**
     * rating 620 gives phase 2; 900 or more gives 4.
     */
    private int phaseIndex() {
        if (rating >= 900) return 4;
        if (rating >= 750) return 3;
        if (rating >= 500) return 2;
        if (rating >= 350) return 1;
        return 0;
    }

    /**
     * Number of blind rounds the stack covers, using the sum of both blinds.
     */
    private int stepCount() {
        int bet = game.bigBlind + game.smallBlind;
        return (getChips() / bet);
    }

    /**
     * Walks once around the table from the seat after game.currentSeat back to it, counting seats
     * in the hand that have chips and have not acted.
     */
    final int countRivals() {
        int count = 0;
        int start = game.currentSeat;
        for (int check = (start + 1) % game.seatCount; check != start; check = (check + 1) % game.seatCount) {
            Seat p = game.seatAt(check);
            if (game.isInHand(check) && !p.isEliminated()) {
                if (!p.finished) ++count;
            }
        }
        return count;
    }

    /**
     * Hidden seats get the full simulated rating; other seats only refresh groupCode and keep
     * their rating.
     */
    public final void recalc() {
        if (isHidden()) {
            rating = 0;
            computeRating();
            return;
        }
        groupCode = Table.evaluate(this.suitMask, this.savedRanks, this.savedSuits);
    }

    /**
     * Weighs every unseen two-card holding against the seat's hand and scales the weighted wins,
     * ties and losses to 0 to 1000 in ratio and rating.
     */
    public final void computeRating() {
        int[] wins = new int[4];
        int[] remaining = new int[4];
        int[] tmpA = new int[5];
        int[] tmpB = new int[5];
        groupCode = Table.evaluate(this.suitMask, this.savedRanks, this.savedSuits);
        // remaining starts as all known cards minus the hole cards, which works by subtraction
        // because addTile set those bits.
        for (int i = 0; i < 4; ++i) remaining[i] = suitMask[i];
        for (int i = 0; i < cards.length; ++i) remaining[cards[i].suit] -= (1 << cards[i].rank);

        // Outer loops pick the first unseen card; inner loops pick a second unseen card from the
        // same suit onward.
        for (int suit = 0; suit < 4; suit++) {
            for (int rank = 0; rank < 13; rank++) {
                if (((this.suitMask[suit] >> rank) & 1) != 0) continue;
                for (int suit2 = suit; suit2 < 4; suit2++) {
                    for (int rank2 = 0; rank2 < 13; rank2++) {
                        // within the first card's suit only higher ranks are paired with it
                        if (suit2 == suit && rank2 == 0 && (rank2 = rank + 1) == 13) continue;
                        if (((this.suitMask[suit2] >> rank2) & 1) != 0) continue;
                        remaining[suit] |= (1 << rank);
                        remaining[suit2] |= (1 << rank2);
                        {
                            int lo = rank;
                            int hi = rank2;
                            // Same-suit pairs index costTable with the higher rank first,
                            // mixed-suit pairs with the lower rank first, so the two halves of the
                            // table hold separate weights.
                            if (suit == suit2) {
                                if (lo < hi) { int swap = lo; lo = hi; hi = swap; }
                            } else {
                                if (lo > hi) { int swap = lo; lo = hi; hi = swap; }
                            }
                            final int WIN_THRESHOLD = 600;
                            // Weights under 600 count straight into bucket 0 without evaluation,
                            // and the pair bits are removed again before moving on.
                            if (costTable[lo][hi] < WIN_THRESHOLD) {
                                wins[0] += costTable[lo][hi];
                                remaining[suit] &= ~(1 << rank);
                                remaining[suit2] &= ~(1 << rank2);
                                continue;
                            }

                            byte next;
                            {
                                // Evaluates the board plus the candidate pair and compares it with
                                // groupCode, falling back to kickers on a tie.
                                int cmp = Table.compareRank(
                                    next = Table.evaluate(remaining, tmpA, tmpB),
                                    this.groupCode
                                );
                                if (cmp == 0) cmp = Table.compareKickers(tmpA, this.savedRanks, next);
                                // Negative comparisons go to bucket 0, ties to 1, positive to 2.
                                int bucket = (cmp < 0) ? 0 : (cmp > 0) ? 2 : 1;
                                wins[bucket] += costTable[lo][hi];
                            }
                            // Removing the pair bits restores remaining for the next candidate.
                            remaining[suit] &= ~(1 << rank);
                            remaining[suit2] &= ~(1 << rank2);
                        }
                    }
                }
            }
        }
        // Bucket 0 counts fully and ties half; weights of 600, 200 and 200 give (600 + 100) × 1000
        // / 1000 = 700.
        ratio = (wins[0] + (wins[1] >> 1)) * 1000 / (wins[0] + wins[1] + wins[2]);
        rating = ratio;
    }

    /**
     * True when no seat other than game.currentSeat is still in the hand unless it is the small or
     * big blind seat.
     */
    private boolean allPeersIdle() {
        int start = game.currentSeat;
        for (int check = (start + 1) % game.seatCount; check != start; check = (check + 1) % game.seatCount) {
            Seat peer = game.seatAt(check);
            if (game.isInHand(check)
                && peer.seatIndex != game.smallBlindSeat
                && peer.seatIndex != game.bigBlindSeat) return false;
        }
        return true;
    }

    /**
     * True when the second action code is 3.
     */
    private boolean isTypeThree() { return actions[1] == 3; }

    private boolean hasActions() { return this.actionCount != 0; }

    private boolean hasSeen() { return seen[2]; }

    /**
     * Returns this seat if its seen[2] is set, else the first seat after game.currentSeat that is
     * in the hand, has chips and has seen[2], or null.
     */
    private Seat findPartner() {
        if (hasSeen()) return this;
        int start = game.currentSeat;
        for (int check = (start + 1) % game.seatCount; check != start; check = (check + 1) % game.seatCount) {
            Seat p = game.seatAt(check);
            // The walk stops before coming back to game.currentSeat.
            if (game.isInHand(check) && !p.isEliminated() && p.seen[2]) {
                return p;
            }
        }
        return null;
    }

    private boolean partnerDone() {
        Seat p = findPartner();
        if (p == null) return false;
        return p.finished;
    }

    /**
     * True when some seat other than game.currentSeat is still in the hand with no chips left.
     */
    private boolean anyPeerActive() {
        int start = game.currentSeat;
        for (int check = (start + 1) % game.seatCount; check != start; check = (check + 1) % game.seatCount) {
            Seat p = game.seatAt(check);
            if (game.isInHand(check) && p.isEliminated()) return true;
        }
        return false;
    }

    /**
     * Random go-ahead roll: off street 2 a seat with confidence below 65 can be refused first,
     * then two or three rolls must all land at or under the threshold.
     */
    private boolean shouldContinue() {
        if (game.street != 2) {
            int r = Rng.range(0, 100);
            if (r < (100 - confidence) && confidence < 65) {
                return false;
            }
        }
        int a = Rng.range(0, 100);
        int b = (Rng.range(0, 100) * 2) / 3;
        // After street 3 a committed seat rolls against a third of chance.
        int th = (game.street > 3 && committed) ? chance / 3 : chance;
        // With two or fewer active players a third roll must also pass; b is scaled by two thirds,
        // so it passes more easily.
        if (game.activePlayers <= 2) {
            int c = Rng.range(0, 100);
            if (th > 7 && a <= th && b <= th && c <= th) {
                return true;
            }
            return false;
        }
        if (th > 7 && a <= th && b <= th) return true;
        return false;
    }

    /**
     * Same confidence gate on every street, followed by a single roll against chance.
     */
    private boolean rollChance() {
        int r = Rng.range(0, 100);
        if (r < (100 - confidence) && confidence < 65) return false;
        int a = Rng.range(0, 100);
        if (chance > 7 && a <= chance) return true;
        return false;
    }

    /**
     * Like rollChance but the confidence gate is skipped on street 2.
     */
    private boolean rollFollowUp() {
        if (game.street != 2) {
            int r = Rng.range(0, 100);
            if (r < (100 - confidence) && confidence < 65) return false;
        }
        int a = Rng.range(0, 100);
        if (chance > 7 && a <= chance) return true;
        return false;
    }

    /**
     * Price ceiling in percent of the pot: progress after street 2, altScore on it; below 25 gives
     * 33, then 40, 45 and 50.
     */
    private int rankThreshold() {
        int val = (game.street > 2) ? this.progress : this.altScore;
        int kv = -1;
        if (val < 25)  kv = 33;
        else if (val >= 25 && val < 50) kv = 40;
        else if (val >= 50 && val < 75) kv = 45;
        else if (val >= 75) kv = 50;
        return kv;
    }

    /**
     * Reshapes a planned bet by threat; ownerMask is a hand bit tested against fixed sets of hand
     * classes.
     */
    private void adjustBet(int action, int bet, int ownerMask) {
        // At threat 50 or more, bets may grow: 300 at threat 80 becomes 300 + 200 = 500 before
        // rounding.
        if (threat >= 50) {
            int allow = 0x33e3e0;
            if (action != 3 && action != 2) {
                if (action == 1 || action == 0) {
                    int r = Rng.range(0, 100);
                    if ((allow & ownerMask) != 0 && r <= threat) {
                        if (threat > 75) {
                            commit(roundToUnit(bet + 2 * bet / 3));
                            return;
                        }
                        commit(roundToUnit(bet + bet / 3));
                        return;
                    }
                    commit(bet);
                }
            } else {
                int r = Rng.range(0, 100);
                if ((allow & ownerMask) == 0 || r > threat || hasSuitBonus()) {
                    restoreMode();
                    return;
                }
                if (threat > 75) {
                    int high = bet * 2;
                    commit(roundToUnit(high + high / 3));
                } else {
                    commit(roundToUnit(bet * 2));
                }
            }
            return;
        }
        // Below 50, bets may shrink: at threat 10 a 600 bet becomes 200 if that still reaches the
        // minimum raise, else the saved move returns.
        int allow = 0x3fffff;
        int safe = 0xcff5f;
        // Smallest legal raise: call price plus the table's minimum raise.
        int min = game.currentBet - spent + game.minRaise;

        if (action == 1 || action == 0) {
            int r = Rng.range(0, 100);
            if (r <= (100 - threat)) {
                if (threat < 25) {
                    if ((allow & ownerMask) == 0) {
                        commit(bet);
                        return;
                    }
                    int sub = bet / 3;
                    if (sub >= min) { commit(roundToUnit(sub)); return; }
                    restoreMode();
                } else {
                    if ((safe & ownerMask) == 0) {
                        commit(bet);
                        return;
                    }
                    int raise = 2 * bet / 3;
                    if (raise >= min) { commit(roundToUnit(raise)); return; }
                    restoreMode();
                }
            } else {
                commit(bet);
            }
            return;
        }
        // Raises at low threat fall back to the saved move.
        if (action == 3 || action == 2) {
            restoreMode();
        }
    }

    /**
     * Like adjustBet but driven by aggression and the rating phase passed as rank; callers pass
     * action 1 for bets and 2 or 3 from raiseBet.
     */
    private void applyBet(int action, int bet, int rank) {
        if (aggression >= 50) {
            if (action != 3 && action != 2) {
                int r = Rng.range(0, 100);
                // A bet stays unchanged when the roll misses or the phase is 2 or lower, unless
                // the seat is committed.
                if ((r > aggression || rank <= 2) && !committed) {
                    commit(bet);
                    return;
                }
                if (aggression > 75) {
                    commit(roundToUnit(bet + 2 * bet / 3));
                } else {
                    commit(roundToUnit(bet + bet / 3));
                }
            } else {
                int r = Rng.range(0, 100);
                // && binds tighter than ||, so a counts bonus of 2 or more or a declared seat
                // falls back whatever the roll.
                if (countBonus() >= 2 || declared || (r > aggression || rank <= 2) && !committed) {
                    restoreMode();
                    return;
                }
                if (aggression > 75) {
                    int high = bet * 2;
                    commit(roundToUnit(high + high / 3));
                } else {
                    commit(roundToUnit(bet * 2));
                }
            }
            return;
        }
        // Below 50 aggression, raises (action 2 or 3) reach the restoreMode at the end.
        int min = game.currentBet - spent + game.minRaise;
        if (action == 1 || action == 0) {
            int r = Rng.range(0, 100);
            if (r <= (100 - aggression) && !committed) {
                if (aggression < 25) {
                    if (rank >= 4) {
                        commit(bet);
                        return;
                    }
                    int sub = bet / 3;
                    if (sub >= min) { commit(roundToUnit(sub)); return; }
                    restoreMode();
                } else {
                    if (rank >= 3) {
                        commit(bet);
                        return;
                    }
                    int raise = 2 * bet / 3;
                    if (raise >= min) { commit(roundToUnit(raise)); return; }
                    restoreMode();
                }
            } else {
                commit(bet);
            }
            return;
        }
        restoreMode();
    }

    /**
     * Rounds to the nearest multiple of the small blind with halves rounded down: with 25, 137
     * gives 125 and 138 gives 150.
     */
    private int roundToUnit(int val) {
        int g = game.smallBlind;
        int whole = val / g;
        int rem = val % g;
        int result = whole * g;
        if (rem > g / 2) result += g;
        return result;
    }

    /**
     * counts at the current street index.
     */
    private int countBonus() {
        return counts[game.street];
    }

    /**
     * Street 2 plan: a table rule when several players remain and no bet or raise is made,
     * planCompact heads-up against blinds only, otherwise a mask of playable hand classes.
     */
    private void planLine() {
        final int category = handCategory();
        final int EVAL = lookupCode();
        final int URGE = urgencyLevel();
        final int HAND = 1 << category;
        boolean lowRival = (countRivals() <= 1);
        boolean highRival = (countRivals() >= game.activePlayers / 2);

        // betCount or raiseCount being zero is enough for the table rule.
        if (game.activePlayers > 2 && (game.betCount == 0 || game.raiseCount == 0)) {
            applyTableRule(cards, EVAL, category);
        } else if (game.activePlayers <= 2 && allPeersIdle()) {
            planCompact();
        } else {
            // CAP is a set of hand classes, chosen by position code, raises and confidence, then
            // widened or trimmed by price, rival count and short stack.
            final int PCT = chipPercent();
            final int K = rankThreshold();
            int CAP;
            // Position codes 0 and 3 share the tightest sets, 1 and 2 have their own.
            if (EVAL != 0 && EVAL != 3) {
                if (EVAL == 1) {
                    if (game.raiseCount > 1 && confidence >= 50) {
                        CAP = 0x220000;
                    } else {
                        CAP = 0x3b00a0;
                    }
                } else if (game.raiseCount > 1 && confidence >= 50) {
                    CAP = 0x230000;
                } else {
                    CAP = 0x3f81a0;
                }
            } else if (game.raiseCount > 1 && confidence >= 50) {
                CAP = 0x200000;
            } else {
                CAP = 0x330080;
            }
            // Cheaper prices add classes; at 50 percent of the pot or more classes are removed,
            // and more are removed when the call is at least 15 percent of the stack.
            if (PCT < 25) {
                CAP |= 0x3fe3ea;
            } else if (PCT < 33) {
                CAP |= 0x3ba1e8;
            } else if (PCT < 50) {
                CAP |= 0x3300a0;
            } else if (confidence >= 50) {
                CAP &= ~0xcffff;
            } else {
                CAP &= ~0x41f5f;
                if (remainingPercent() >= 15) CAP &= ~0xcffff;
            }
            // Facing at most one unfinished rival at under half the pot, more classes are played.
            if (lowRival && PCT < 50) {
                CAP |= 0x3c0000;
            }
            // Urgency 1 and 2 trim classes, 3 and 4 add them.
            if (URGE == 1) {
                CAP &= ~0xc0016;
            } else if (URGE == 2) {
                CAP &= ~0xc0216;
            } else if (URGE == 3) {
                CAP |= 0x3fc3fe;
            } else if (URGE == 4) {
                CAP |= 0x3fffff;
            }
            // An unplayable hand keeps the saved move only with few raises, a lucky isLikelyWin
            // roll, a fair price or a broke rival, and a call of at most 15 percent of the stack;
            // otherwise it passes.
            if ((CAP & HAND) == 0 && !isTypeThree()) {
                if (game.raiseCount <= 1 && isLikelyWin(HAND)
                    && (PCT <= K || anyPeerActive()) && remainingPercent() <= 15) {
                    restoreMode();
                } else {
                    passTurn();
                }
            }
            // With currentBet 100, spent 50 and minRaise 100, B is 150 and the raise is drawn from
            // 300 to 600 before rounding.
            if (mode != 4) {
                if ((0x230000 & HAND) != 0) {
                    if (game.raiseCount == 1 && !highRival) {
                        int B = game.currentBet - spent + game.minRaise;
                        commit(roundToUnit(Rng.range(2 * B, 4 * B)));
                    } else {
                        restoreMode();
                    }
                }
            }
        }
        // Runs after every branch above, so table-rule and compact plans are also reshaped unless
        // they passed or moved all chips.
        if (mode != 4 && mode != 5) {
            adjustBet(mode, amount, HAND);
        }
        // Short stacks at urgency 3 or 4 move everything when unraised or holding a listed class,
        // and otherwise pass unless the mode is 3.
        if (URGE == 3 || URGE == 4) {
            if (game.raiseCount == 0 && mode != 4
                && mode != 3 && mode != 2) {
                commitAll();
                return;
            }
            if ((0x3bf1e0 & HAND) != 0) {
                commitAll();
                return;
            }
            if (mode != 3) {
                passTurn();
            }
        }
    }

    /**
     * Heads-up street 2 plan when only blind seats remain in the hand, choosing among a 2 to 4
     * times minimum-raise bet, the saved move and a pass.
     */
    private void planCompact() {
        int HAND = 1 << handCategory();
        boolean mayBluff = true;
        // No bluffs after two raises or when a rival is out of chips.
        if (game.raiseCount >= 2 || anyPeerActive()) mayBluff = false;

        // When the second action code is 3 or nothing is raised yet, listed hands bet; classes in
        // the narrower set may instead keep the saved move when a roll passes and the stack is not
        // short.
        if (isTypeThree()) {
            if ((HAND & 0x3ff3fe) != 0) {
                if ((HAND & 0x320000) != 0 && rollFollowUp() && urgencyLevel() < 3) {
                    restoreMode();
                    return;
                }
                int B = game.currentBet - spent + game.minRaise;
                commit(roundToUnit(Rng.range(2 * B, 4 * B)));
                return;
            }
            if (mayBluff && shouldContinue()) {
                int B = game.currentBet - spent + game.minRaise;
                commit(roundToUnit(Rng.range(2 * B, 4 * B)));
                return;
            }
            restoreMode();
            return;
        }
        if (game.raiseCount == 0) {
            if ((HAND & 0x3ff3fe) != 0) {
                if ((HAND & 0x320000) != 0 && rollFollowUp() && urgencyLevel() < 3) {
                    restoreMode();
                    return;
                }
                int B = game.currentBet - spent + game.minRaise;
                commit(roundToUnit(Rng.range(2 * B, 4 * B)));
                return;
            }
            if (mayBluff && shouldContinue()) {
                int B = game.currentBet - spent + game.minRaise;
                commit(roundToUnit(Rng.range(2 * B, 4 * B)));
                return;
            }
            restoreMode();
            return;
        }
        // Facing a raise with a listed hand: raise again when the call is at most 20 percent of
        // the stack, otherwise keep the saved move.
        if ((HAND & 0x3fe3e0) != 0) {
            if ((HAND & 0x3fe3e0) != 0) {
                if (remainingPercent() <= 20) {
                    int B = game.currentBet - spent + game.minRaise;
                    commit(roundToUnit(Rng.range(2 * B, 4 * B)));
                    return;
                }
                restoreMode();
                return;
            }
            if (remainingPercent() <= 20) {
                restoreMode();
                return;
            }
            passTurn();
            return;
        }
        // An unlisted hand bluffs only when allowed, lucky, cheap and not short-stacked; otherwise
        // it passes.
        if (mayBluff && shouldContinue() && remainingPercent() <= 20 && urgencyLevel() < 3) {
            int B = game.currentBet - spent + game.minRaise;
            commit(roundToUnit(Rng.range(2 * B, 4 * B)));
            return;
        }
        passTurn();
    }

    /**
     * Streets 3 and 4 plan, branching on the rating phase, table size, rival counts and draw
     * strength.
     */
    private void planTurn() {
        final int TURN = phaseIndex();
        final int PCT = chipPercent();
        final int K = rankThreshold();
        final int SCORE = this.score;
        // BASE is the denominator for chooseMove's score percent: score 12 on street 3 gives 12 ×
        // 100 / 47 = 25, which raises when the call costs at most 25 percent of the pot.
        final int BASE = (game.street == 3) ? 0x2f : 0x2e;
        final boolean MANY = game.activePlayers > 2;
        final boolean SOLO = countRivals() == 0;
        final boolean CROWDED = countRivals() > game.activePlayers / 2;
        // CLOSE needs a low groupCode, the table's boardFlag and no wait; CLOSE2 a low groupCode,
        // a suit seen twice on the board and no four-card suit.
        final boolean CLOSE = groupCode <= 4 && flagSet() && !hasWait();
        final boolean CLOSE2 = groupCode <= 5 && hasDoubleSuit() && !hasQuad;
        boolean fresh = true;
        // After two raises or with a rival out of chips, a commitment is dropped and fresh stays
        // false so no new go-ahead roll is made.
        if (committed && (game.raiseCount >= 2 || anyPeerActive())) {
            committed = false;
            fresh = false;
        }
        // declared lasts only while the phase stays at 4.
        if (declared && TURN != 4) {
            declared = false;
        }
        switch (TURN) {
            case 0:
            case 1:
                // Phases 0 and 1 with a draw scoring 12 or more: raise-type seats bid mid, others
                // commit and bid big when a roll passes, else chooseMove decides.
                if (canDeclare() && SCORE >= 12) {
                    if (isTypeThree()) {
                        bidMid();
                        return;
                    }
                    if (!committed && (!fresh || !rollChance())) {
                        chooseMove(SCORE, BASE);
                        return;
                    }
                    committed = true;
                    bidMax();
                    return;
                }
                // Raise-type seats at weak phases may bid when they have seen index 2 set on
                // street 3 with three or fewer players, otherwise usually just raise.
                if (isTypeThree()) {
                    if (hasSeen() && game.street == 3 && game.activePlayers <= 3) {
                        if (Rng.range(0, 100) < this.chance) {
                            bidModerate();
                            break;
                        }
                        raiseBet();
                        return;
                    }
                    if (!committed && (countRivals() > 2 || !fresh || !shouldContinue())) {
                        raiseBet();
                        return;
                    }
                    committed = true;
                    bidMid();
                    return;
                }
                // Without a commitment or clear field, a seat raises when its score is 4 or more
                // and the call is cheap, else decideRaise chooses.
                if (!committed && (!SOLO || !fresh || !shouldContinue())) {
                    if (SCORE >= 4 && remainingPercent() <= 15) {
                        raiseBet();
                        return;
                    }
                    decideRaise();
                    break;
                }
                committed = true;
                bidMax();
                return;
            case 2:
            case 3: {
                boolean LATE = (TURN == 3);
                // Phases 2 and 3 without a close board pick by table size, crowding and
                // raise-type; close boards fall through to the checks below.
                if (!CLOSE && !CLOSE2) {
                    if (MANY) {
                        if (CROWDED) {
                            if (!isTypeThree()) {
                                if (game.raiseCount == 1) {
                                    if (aggression >= 50 && remainingPercent() <= 10) {
                                        bidMax();
                                        break;
                                    }
                                    if (remainingPercent() <= 15) {
                                        raiseBet();
                                        break;
                                    }
                                    chooseMove(SCORE, BASE);
                                    break;
                                }
                                chooseMove(SCORE, BASE);
                                break;
                            }
                            if (!hasSeen() || game.street != 3 || game.activePlayers > 3) {
                                if (SCORE >= 8) {
                                    bidAggressive();
                                    break;
                                }
                                if (LATE) {
                                    bidLow();
                                    break;
                                }
                                raiseBet();
                                break;
                            }
                            if (Rng.range(0, 100) >= this.chance) {
                                raiseBet();
                                break;
                            }
                            bidModerate();
                        } else {
                            if (!isTypeThree()) {
                                chooseMove(SCORE, BASE);
                                break;
                            }
                            if (!hasSeen() || game.street != 3 || game.activePlayers > 3) {
                                if (SCORE >= 8) {
                                    bidMid();
                                    break;
                                }
                                bidLow();
                                break;
                            }
                            if (Rng.range(0, 100) >= this.chance) {
                                raiseBet();
                                break;
                            }
                            bidModerate();
                        }
                    } else {
                        if (SOLO && game.raiseCount == 1 && LATE) {
                            bidMax();
                            break;
                        }
                        if (isTypeThree()) {
                            if (!hasSeen() || game.street != 3) {
                                if (SCORE >= 8 && !SOLO) {
                                    bidAggressive();
                                    break;
                                }
                                if (LATE) {
                                    bidMid();
                                    break;
                                }
                                raiseBet();
                                break;
                            }
                            if (Rng.range(0, 100) >= this.chance) {
                                raiseBet();
                                break;
                            }
                            bidModerate();
                        } else {
                            if (SCORE >= 8) {
                                chooseMove(SCORE, BASE);
                                break;
                            }
                            decideRaise();
                        }
                    }
                    return;
                }
                // On a close board raise-type seats size their bet by phase, partner and table
                // size.
                if (isTypeThree()) {
                    if (!LATE && !hasSeen() && findPartner() != null && CROWDED) {
                        raiseBet();
                        break;
                    }
                    if (!MANY && (LATE || SOLO)) {
                        bidMid();
                        break;
                    }
                    if (hasSeen() && LATE) {
                        bidMid();
                        break;
                    }
                    if (MANY) {
                        bidLow();
                        break;
                    }
                    raiseBet();
                    break;
                }
                // Alone against no unfinished rivals: a late heads-up bid goes big, a fair price
                // raises or uses chooseMove, otherwise decideRaise.
                if (SOLO) {
                    if (!MANY && game.raiseCount == 1 && LATE) {
                        bidMax();
                        break;
                    }
                    if (PCT <= K) {
                        if (!LATE && remainingPercent() > 10) {
                            chooseMove(SCORE, BASE);
                            break;
                        }
                        raiseBet();
                        break;
                    }
                    if (!MANY && game.raiseCount == 1 && aggression >= 50
                        && game.street == 3 && remainingPercent() <= 10) {
                        bidMax();
                        break;
                    }
                    decideRaise();
                    break;
                }
                // With few unfinished rivals, cheap calls lead to raising or big bids, and the
                // rest goes to decideRaise.
                if (!CROWDED) {
                    if (LATE) {
                        if (remainingPercent() <= 10) {
                            bidMax();
                            break;
                        }
                        if (remainingPercent() <= 20) {
                            raiseBet();
                            break;
                        }
                        decideRaise();
                        break;
                    }
                    if (partnerDone() && remainingPercent() <= 10) {
                        raiseBet();
                        break;
                    }
                    decideRaise();
                    break;
                }
                if (LATE) {
                    if (remainingPercent() <= 15) {
                        raiseBet();
                        break;
                    }
                    decideRaise();
                    break;
                }
                if (partnerDone() && remainingPercent() <= 10) {
                    raiseBet();
                    break;
                }
                decideRaise();
                break;
            }
            // Top phase: raise-type seats bid low or mid or declare and raise; others bid big on
            // their first action, and after two raises check the hole cards against the table's
            // best pattern.
            case 4:
                if (isTypeThree()) {
                    if (!CLOSE && !CLOSE2) {
                        if (CROWDED) {
                            bidMid();
                            return;
                        }
                        if (!committed && (!fresh || !rollFollowUp())) {
                            bidLow();
                            return;
                        }
                        declared = true;
                        raiseBet();
                        return;
                    }
                    if (CROWDED) {
                        if (game.activePlayers > 3) {
                            if (!committed && (!fresh || !rollFollowUp())) {
                                bidLow();
                                return;
                            }
                            declared = true;
                            raiseBet();
                            return;
                        }
                        if (game.street == 3) {
                            declared = true;
                            raiseBet();
                            return;
                        }
                        if (!committed && (!fresh || !rollFollowUp())) {
                            bidMid();
                            return;
                        }
                        declared = true;
                        bidLow();
                        return;
                    }
                    if (!committed && (!fresh || !rollFollowUp())) {
                        bidLow();
                        return;
                    }
                    declared = true;
                    raiseBet();
                    return;
                }
                // On the first action of the hand the seat bids big unless a fresh follow-up roll
                // passes, in which case it declares and raises.
                if (!hasActions()) {
                    if (!committed && (!fresh || !rollFollowUp())) {
                        bidMax();
                        return;
                    }
                    declared = true;
                    raiseBet();
                    return;
                }
                // Facing two raises the seat bids big unless both pattern checks fail, when it
                // needs confidence 50 and progress 25 to do so and otherwise raises.
                if (game.raiseCount >= 2) {
                    if (!fitsBestPattern()) {
                        if (groupCode != highestBit()) {
                            if (confidence >= 50 && progress >= 25) {
                                bidMax();
                                return;
                            }
                            raiseBet();
                            return;
                        }
                    }
                    bidMax();
                    return;
                }
                // With a commitment or a passing fresh roll the seat declares and raises;
                // otherwise it bids big.
                if (!committed && (!fresh || !rollFollowUp())) {
                    bidMax();
                    return;
                }
                declared = true;
                raiseBet();
                return;
            default:
                break;
        }
    }

    /**
     * Street 5 plan, split like planTurn by rating phase, table size and rival counts, without the
     * draw checks.
     */
    private void planRiver() {
        final int TURN = phaseIndex();
        final int PCT = chipPercent();
        final int K = rankThreshold();
        final boolean MANY = game.activePlayers > 2;
        final boolean SOLO = countRivals() == 0;
        // Unlike planTurn, half the active players is already crowded here.
        final boolean CROWDED = countRivals() >= game.activePlayers / 2;
        boolean fresh = true;
        if (committed && (game.raiseCount >= 2 || anyPeerActive())) {
            committed = false;
            fresh = false;
        }
        // declared is cleared on every call.
        if (declared) {
            declared = false;
        }
        switch (TURN) {
            case 0:
            case 1:
                // Weak phases with more than two players mostly raise or leave the choice to
                // decideRaise.
                if (MANY) {
                    if (isTypeThree()) {
                        if (!committed && (countRivals() > 1 || !fresh || !shouldContinue())) {
                            raiseBet();
                            return;
                        }
                        committed = true;
                        bidMid();
                        return;
                    }
                    decideRaise();
                    return;
                }
                if (isTypeThree()) {
                    if (!committed && (!fresh || !shouldContinue())) {
                        if (SOLO && confidence > 15) {
                            bidMid();
                            return;
                        }
                        raiseBet();
                        return;
                    }
                    committed = true;
                    bidMid();
                    return;
                }
                if (!committed && (!fresh || !shouldContinue())) {
                    decideRaise();
                    break;
                }
                committed = true;
                bidMax();
                return;
            // Middle phases compare the pot percent with rankThreshold to choose between raising
            // and decideRaise, and late heads-up spots may bid.
            case 2:
            case 3: {
                boolean LATE = (TURN == 3);
                if (MANY) {
                    if (isTypeThree()) {
                        if (CROWDED) {
                            if (LATE) {
                                bidLow();
                                break;
                            }
                            if (PCT <= K) {
                                raiseBet();
                                break;
                            }
                            decideRaise();
                            break;
                        }
                        if (LATE) {
                            bidMid();
                            break;
                        }
                        if (PCT <= K) {
                            raiseBet();
                            break;
                        }
                        decideRaise();
                        break;
                    }
                    if (game.raiseCount == 1) {
                        if (!LATE && !SOLO || PCT > K) {
                            decideRaise();
                            break;
                        }
                        raiseBet();
                        break;
                    }
                    if (LATE && SOLO && PCT <= K) {
                        raiseBet();
                        break;
                    }
                    if (remainingPercent() <= 10) {
                        raiseBet();
                        break;
                    }
                    decideRaise();
                    break;
                }
                if (isTypeThree()) {
                    if (SOLO) {
                        bidMid();
                        break;
                    }
                    if (LATE) {
                        bidLow();
                        break;
                    }
                    raiseBet();
                    break;
                }
                // Late with at most one raise the seat bids big.
                if (LATE && game.raiseCount <= 1) {
                    bidMax();
                    break;
                }
                if (LATE && PCT <= K) {
                    raiseBet();
                    break;
                }
                if (remainingPercent() <= 10) {
                    raiseBet();
                    break;
                }
                decideRaise();
                return;
            }
            // Top phase never passes: it bids low, mid or big, or raises.
            case 4:
                if (MANY) {
                    if (isTypeThree()) {
                        if (CROWDED) {
                            bidLow();
                            return;
                        }
                        bidMid();
                        return;
                    }
                    if (game.raiseCount == 1) {
                        bidMax();
                        return;
                    }
                    raiseBet();
                    return;
                }
                if (isTypeThree()) {
                    if (SOLO) {
                        bidMid();
                        return;
                    }
                    bidLow();
                    return;
                }
                // Two or fewer raises still get a big bid; more only a raise.
                if (game.raiseCount <= 2) {
                    bidMax();
                    return;
                }
                raiseBet();
                return;
            default:
                break;
        }
    }

    /**
     * Chooses this turn's mode and amount for the current street, then may soften the choice at
     * random.
     */
    public final void decideAction() {
        // With all three action codes empty the current mode and amount are left untouched.
        if (!hasAnyAction()) {
            return;
        }
        // Saved so every restoreMode below returns to the move held at the start of this turn.
        prevMode = mode;
        prevAmount = amount;
        // Other street values leave the mode unchanged.
        switch (game.street) {
            case 2:
                planLine();
                break;
            case 3:
            case 4:
                planTurn();
                break;
            case 5:
                planRiver();
                break;
            default:
                break;
        }
        // This engine switch overrides the plan with the whole stack, before any deviation.
        if (Engine.cheatAllIn) {
            commitAll();
        }
        // may soften the chosen move now and then, depending on the price and the hand
        boolean mayDeviate = true;
        // On street 2 only cheap spots with a short stack and a non-zero class may deviate, and
        // not listed classes when a rival is out of chips.
        if (game.street == 2) {
            int HAND = 1 << handCategory();
            if (handCategory() == 0) {
                mayDeviate = false;
            } else if (chipPercent() > 50) {
                mayDeviate = false;
            } else if (remainingPercent() >= 10) {
                mayDeviate = false;
            } else if (anyPeerActive() && (0x5c1f & HAND) != 0) {
                mayDeviate = false;
            }
        } else if (phaseIndex() != 0 && phaseIndex() != 4 && phaseIndex() != 3) {
            // After street 2 only phases 1 and 2 may deviate, under similar price and stack
            // limits.
            if (chipPercent() > 50) {
                mayDeviate = false;
            } else if (remainingPercent() >= 15) {
                mayDeviate = false;
            } else if (game.street == 5 && anyPeerActive() && phaseIndex() < 2) {
                mayDeviate = false;
            }
        } else {
            mayDeviate = false;
        }
        if (committed) {
            mayDeviate = false;
        }
        if (!mayDeviate) {
            return;
        }
        boolean deviate = false;
        // Low confidence deviates most; confidence 20 needs a under 80 and b under 67.
        if (confidence <= 25) {
            int a = Rng.range(0, 100);
            int b = Rng.range(0, 100);
            if (a < 100 - confidence && b < 67) {
                deviate = true;
            }
        } else if (confidence <= 50) {
            int a = Rng.range(0, 100);
            int b = Rng.range(0, 100);
            if (a < 100 - confidence - 25 && b > confidence) {
                deviate = true;
            }
        } else if (confidence <= 75) {
            int a = Rng.range(0, 100);
            int b = Rng.range(0, 100);
            int c = Rng.range(0, 100);
            if (a < 100 - confidence - 12 && b > confidence && c > confidence) {
                deviate = true;
            }
        } else {
            int a = Rng.range(0, 100);
            int b = Rng.range(0, 100);
            int c = Rng.range(0, 100);
            if (a < 100 - confidence && b > confidence && c > confidence) {
                deviate = true;
            }
        }
        if (!deviate) {
            return;
        }
        // Bets shrink to a third when confidence is above 50 and a third still reaches the minimum
        // raise; calls pass on streets 3 and 4; passes return to the saved move.
        switch (mode) {
            case 0:
            case 1: {
                if (confidence <= 50) {
                    restoreMode();
                    return;
                }
                int min = game.currentBet - spent + game.minRaise;
                int third = amount / 3;
                if (third < min) {
                    restoreMode();
                    return;
                }
                commit(roundToUnit(third));
                break;
            }
            // Mode 2 keeps its call on streets 2 and 5.
            case 2:
                if (game.street == 2) {
                    return;
                }
                if (game.street == 5) {
                    return;
                }
                passTurn();
                return;
            case 4:
                restoreMode();
                return;
            default:
                break;
        }
    }

    /**
     * commit turns the whole stack into mode 5.
     */
    private void commitAll() {
        commit(getChips());
    }

    /**
     * Raises when the draw score as a percent of base is at least the pot percent, else lets
     * decideRaise choose.
     */
    private void chooseMove(int score, int base) {
        if (percentOf(score, base) >= chipPercent()) {
            raiseBet();
            return;
        }
        decideRaise();
    }

    /**
     * Bets a third to a half of the pot; pot 600 gives 200 to 300 before rounding.
     */
    private void bidLow() {
        int B = game.pot;
        int mincall = roundToUnit(Rng.range(B / 3, B / 2));
        applyBet(1, mincall, phaseIndex());
    }

    /**
     * Bets half to the whole pot.
     */
    private void bidMid() {
        int B = game.pot;
        int target = roundToUnit(Rng.range(B / 2, B));
        applyBet(1, target, phaseIndex());
    }

    /**
     * Needs more than 10 blind rounds of chips and confidence 50, else keeps the saved move; bets
     * 40 to 60 percent of the pot.
     */
    private void bidModerate() {
        final int MIN_STEPS = 10;
        final int MIN_CONFIDENCE = 50;
        if (stepCount() > MIN_STEPS && confidence >= MIN_CONFIDENCE) {
            int B = game.pot;
            applyBet(1, roundToUnit(Rng.range(B * 40 / 100, B * 60 / 100)), phaseIndex());
        } else {
            restoreMode();
        }
    }

    /**
     * Same gate as bidModerate; bets a third to two thirds of the pot.
     */
    private void bidAggressive() {
        final int MIN_STEPS = 10;
        final int MIN_CONFIDENCE = 50;
        if (stepCount() > MIN_STEPS && confidence >= MIN_CONFIDENCE) {
            int B = game.pot;
            applyBet(1, roundToUnit(Rng.range(B / 3, B * 2 / 3)), phaseIndex());
        } else {
            restoreMode();
        }
    }

    /**
     * Draws from twice the call up to the larger of two thirds of the pot and three times the
     * call.
     */
    private void bidMax() {
        int toCall = game.currentBet - spent;
        int B = game.pot;
        // Call 100 and pot 900 give a draw from 200 to 600.
        int target = roundToUnit(Rng.range(2 * toCall, 2 * B / 3 > 3 * toCall ? 2 * B / 3 : 3 * toCall));
        applyBet(1, target, phaseIndex());
    }

    /**
     * Raises only with progress above 50, phase 1 or more, an acceptable price and a roll under a
     * limit; otherwise passes.
     */
    private void decideRaise() {
        if (progress > 50 && phaseIndex() >= 1) {
            int a = Rng.range(0, 100);
            // The limit halves after street 3 and divides by the raise count: progress 80 on
            // street 4 with two raises gives 20.
            int limit = (game.street > 3) ? progress / 2 : progress;
            if (game.raiseCount > 0) limit /= game.raiseCount;
            if (chipPercent() > rankThreshold() || a > limit) {
                passTurn();
                return;
            }
            raiseBet();
        } else {
            passTurn();
        }
    }

    /**
     * A seat whose saved mode is 2 calls; any other raises by the minimum.
     */
    private void raiseBet() {
        final int TURN = phaseIndex();

        // At aggression below 50 applyBet turns both cases back into the saved move.
        if (mode == 2) {
            applyBet(2, game.currentBet - spent, TURN);
        } else {
            applyBet(3,
                game.currentBet - spent + game.minRaise, TURN);
        }
    }

    /**
     * Street 2 rule lookup: finds the first row matching the hole cards, then draws a choice and a
     * bet size from that row's weight blocks.
     */
    private void applyTableRule(Card[] cards, int oldEval, int category) {
        int suitCode = cards[0].suit == cards[1].suit ? 2 : 1;
        byte primary = cards[0].rank >= cards[1].rank ? cards[0].rank : cards[1].rank;
        byte secondary = cards[0].rank <= cards[1].rank ? cards[0].rank : cards[1].rank;
        int k = 0;
        // rows of three bytes: high rank, low rank, suit code (13 and 0 match anything)
        for (int row = tableStart; row < tableEnd; row += 3) {
            // k counts rows before the match; with no match it equals the row count.
            boolean highOk = (byteTable[row + 0] == 13) || (byteTable[row + 0] == primary);
            boolean lowOk = (byteTable[row + 1] == 13) || (byteTable[row + 1] == secondary);
            boolean suitOk = (byteTable[row + 2] == 0) || (byteTable[row + 2] == suitCode);
            if (highOk && lowOk && suitOk) break;
            ++k;
        }
        // Each row owns four seven-byte blocks starting at tableEnd, one per position code, so
        // oldEval is expected to be 0 to 3.
        int V = tableEnd + k * 7 * 4 + oldEval * 7;
        int TOTAL1 = 0;
        // RAND runs 1 to 100 and is compared with running sums of the block's three weights.
        int RAND = Rng.range(0, 100) + 1;
        int choice;
        for (choice = 0; choice < 3; choice++) {
            TOTAL1 += byteTable[V + choice];
            if (RAND <= TOTAL1) break;
        }
        // Choice 1 while calling means keep the saved move if isLikelyWin rolls true, else pass.
        if (mode == 2 && choice == 1) {
            if (isLikelyWin(1 << category)) restoreMode(); else passTurn();
        }
        // Only choice 0 goes on to size a bet; if RAND exceeds all three weights, choice ends at 3
        // and nothing more changes.
        if (choice != 0) {
            return;
        }
        // Two shorts after the weights give the first entry and number of entries in the bet list
        // at tableOffset.
        short first = Rng.readShort(byteTable, V + 3);
        short count = Rng.readShort(byteTable, V + 5);
        int TOTAL2 = 0;
        int D2 = Rng.range(0, 100);
        // Entries are two bytes, a weight then a size; the loop stops at the first entry whose
        // running weight reaches D2.
        for (int THROW = first; THROW < first + count; THROW++) {
            V = tableOffset + THROW * 2;
            TOTAL2 += byteTable[V + 0];
            if (D2 <= TOTAL2) break;
        }
        // Sizes are in big blinds: 3 with big blind 100 and spent 50 gives 250.
        int BID = byteTable[V + 1] * game.bigBlind;
        int bet = BID - spent;
        // With more than two callers each adds a small blind; three callers at 50 add 150.
        if (game.callerCount > 2) {
            bet += game.callerCount * game.smallBlind;
        }
        commit(bet);
    }

    /**
     * Only an altScore above 50 can answer true; the hand bit must be in a set chosen by position
     * code, widened above 65, and then a roll must land at or under altScore.
     */
    private boolean isLikelyWin(int handMask) {
        if (altScore > 50) {
            int EVAL = lookupCode();
            int CAP;
            if (EVAL != 0 && EVAL != 3) {
                if (EVAL == 1) {
                    CAP = 0x3ff3e8;
                    if (altScore > 65) CAP |= 0x16;
                } else {
                    CAP = 0x3ff3fe;
                }
            } else {
                CAP = 0x3fe3e0;
                if (altScore > 65) CAP |= 0x1008;
            }
            if ((CAP & handMask) != 0) {
                int win = Rng.range(0, 100);
                if (win <= altScore) return true;
                return false;
            }
            return false;
        }
        return false;
    }

    /**
     * Returns to the move saved by decideAction, pushing it to the whole stack when it is close to
     * it.
     */
    private void restoreMode() {
        mode = prevMode;
        amount = prevAmount;
        // With an action present and chips 900, a saved 650 reaches two thirds (600) and becomes
        // 900.
        if (actions[0] != 6 && amount >= 2 * chips / 3) {
            amount = chips;
        }
        // Anything at or above the stack becomes mode 5 with the stack as amount.
        if (amount >= chips) {
            mode = 5;
            amount = chips;
        }
    }

    /**
     * Passes unless the seat has already put in chips and is too deep to leave.
     */
    private void passTurn() {
        mode = 4;
        amount = 0;
        // spent 400 with chips 100 gives 25 percent, so the seat keeps its saved move; the same
        // happens at or below one big blind.
        if (spent > 0) {
            int share = chips * 100 / spent;
            if (share <= 25 || chips <= game.bigBlind) {
                restoreMode();
            }
        }
    }

    /**
     * Turns a bet size into mode and amount, enforcing the minimum raise and the all-in cutoff.
     */
    private void commit(int bet) {
        // With no first action the seat keeps its saved move instead of betting.
        if (actions[0] == 6) {
            restoreMode();
            return;
        }
        int min = game.currentBet - spent + game.minRaise;
        // A seat whose saved mode was 2 uses mode 0, as does the big blind seat on street 2;
        // others use mode 1.
        if (prevMode == 2) mode = 0;
        else mode = 1;
        amount = bet;
        if (game.street == 2 && game.bigBlindSeat == seatIndex)
            mode = 0;
        // Bets below the minimum raise are lifted to it.
        if (amount < min) amount = min;
        // At two thirds of the stack or more the whole stack goes in: chips 900 and a bet of 620
        // become 900 in mode 5.
        if (amount >= 2 * chips / 3) amount = chips;
        if (amount >= chips) {
            mode = 5;
            amount = chips;
        }
    }

}
