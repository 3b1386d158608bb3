import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The model of one card table: the seats, the dealer button and the blinds, the betting state that
 * Seat's AI and the betting panel read, and the round flow that Engine steps once per frame. Seat 0
 * is the player's own seat. street is 0 between hands, 1 while the hole cards are dealt, 2 to 5
 * for the four betting rounds (preflop, flop, turn, river) and 6 at the showdown. Hand groups run
 * from 1 (high card) to 10 (royal flush); ranks are 0 to 12 (2 to ace), suits 0 to 3.
 */
final class Table {

    /** Rival names: one per avatar kind 0 to 8. */
    static final int NAME_TEXT = 155;
    /** Hand group names: group g reads text HAND_TEXT + g, so 170 is high card, 179 royal flush. */
    static final int HAND_TEXT = 169;
    /** Result of a showdown ("%h wins %d with %P") and of a hand everyone else folded ("%h wins %d"). */
    static final int WIN_TEXT = 180;
    static final int TAKE_TEXT = 181;
    /** Pot labels for %w: main pot, side pot, split pot. */
    static final int STATUS_TEXT = 182;

    /** Pixels the dealer button moves per frame. */
    static final int BUTTON_STEP = 24;
    /** Time per dealt hole card, and for the chips sliding from the pot to the winners. */
    static final int DEAL_MS = 80;
    static final int SLIDE_MS = 600;

    /** The bytes of pack /16 entry counters[2]; its layout is in the README's table of packs. */
    static byte[] levelData;

    /**
     * The weight of every two-card holding, which Engine scales into Seat.costTable: suited
     * holdings sit below the diagonal (first rank higher), offsuit ones above it and pairs on it.
     * It is the Chen score of the holding, at least 1, so holdings under 6 are the ones a rival
     * would have folded.
     */
    static final int[][] weights = new int[13][13];

    /** The (x, y) of each seat on the 480x800 table, seats 0 to 4 on the right, 5 to 8 on the left. */
    static final int[] positions = {
        240, 585,
        400, 520,
        445, 380,
        420, 230,
        310, 125,
        170, 125,
        60, 230,
        35, 380,
        80, 520
    };

    /** Seat indices in ascending order of chips (empty seats first); refresh() rebuilds it. */
    static final int[] seatOrder = new int[9];

    /** The board as the AI reads it: cards per suit, a straight possible, the groups some holding makes. */
    static final int[] suitCounts = new int[4];
    static boolean boardFlag;
    static int handMask;
    /**
     * For each group the best holding on this board, higher card first; rank 13 stands for any
     * rank and suit 4 for any suit.
     */
    static final Card[][] bestHands = new Card[11][2];

    /**
     * A lesson suggestion is waiting (its icon blinks for hintTimer frames, then stays). seenMask
     * and declinedMask hold one bit per suggestion: seen ones are kept in the save record, declined
     * ones only for the session; returnMode counts the hands before the next one may show.
     */
    static boolean slideRequested;
    static int hintTimer;
    static int seenMask;
    static int declinedMask;
    static int returnMode;
    /** One-shot requests Engine serves: read seenMask from the save, write it back. */
    static boolean loadRequested;
    static boolean saveRequested;
    /** All-in confirmations of the betting panel. */
    static int foldCount;
    /** Each seat's chips when the current hand started. */
    static final int[] seatTotals = new int[9];

    static {
        for (int i = 0; i < 13; i++) {
            for (int j = 0; j < 13; j++) {
                weights[i][j] = chenScore(i > j ? i : j, i > j ? j : i, i > j, i == j);
            }
        }
        for (int g = 0; g < bestHands.length; g++) {
            bestHands[g][0] = new Card((byte) 13, (byte) 4);
            bestHands[g][1] = new Card((byte) 13, (byte) 4);
        }
    }

    /**
     * Position codes by player count (2 to 9) and position after the dealer: 0 early, 1 middle,
     * 2 late, 3 the blinds.
     */
    static final int[][] POSITION_CODES = {
        {3, 2},
        {3, 3, 2},
        {3, 3, 0, 2},
        {3, 3, 0, 2, 2},
        {3, 3, 0, 1, 2, 2},
        {3, 3, 0, 0, 1, 2, 2},
        {3, 3, 0, 0, 1, 1, 2, 2},
        {3, 3, 0, 0, 0, 1, 1, 2, 2}
    };

    public Seat[] seats;
    public int seatCount;
    public byte[] seatTypes;
    public byte[] seatPalettes;
    public byte[] seatOffsets;

    /** counters[4]: 0 quick game, 1 career, 2 heads-up challenge; counters[5]: 1 cash table. */
    public int gameType;
    public int variant;
    public byte tableIndex;
    /** The heads-up layout: one rival in seat 1, shown large. */
    public boolean largeLayout;

    public byte street;
    public byte dealer;
    /** The seat the dealer button stands at, and where it is drawn while it moves there. */
    public byte position;
    public int posX;
    public int posY;
    public int handNumber;
    /** Blind level and the hands played at it. */
    public int roundIndex;
    public int actionIndex;

    public int smallBlind;
    public int bigBlind;
    public int smallBlindSeat;
    public int bigBlindSeat;
    public int currentSeat;
    public int playerCount;
    /** Seats still in the hand, and those of them who can still bet. */
    public int activePlayers;
    public int handCount;
    /** Seats with chips left. */
    public int roundCount;

    public int pot;
    public int[] pots;
    public int[] potLimits;
    public int currentBet;
    public int minRaise;
    public int maxRaise;
    public int presetBet;
    public int raiseCount;
    public int betCount;
    public int callerCount;
    /** Seats in the hand that act before and after the player on this street. */
    public int winCount;
    public int lossCount;

    public boolean roundStarted;
    public boolean actionConfirmed;
    public boolean primaryWarning;
    public boolean secondaryWarning;

    public Card[] boardCards;
    public boolean[] flags;
    public int flagCount;
    public boolean showdown;
    public boolean overlayHidden;
    /** The player has asked to see the rest of the board after the hand. */
    public boolean finished;

    /** The result on show, what it is about, and the results still to come. */
    public String resultText;
    public int textVariant;
    public int score;
    public Vector log;

    private int skill;
    private int opponents;
    private int handsPerLevel;
    private boolean endsAfterLast;
    private int levelCount;
    private int startStack;
    private int minStack;
    private int maxStack;

    private Card[] deck;
    private int nextCard;
    private boolean[] dealtIn;
    private int[] contrib;
    private int[] winnings;
    private boolean handStarted;
    private boolean settled;
    private int dealTime;
    private int slideTime;
    private int messageSeat;
    private int messageGroup;
    private int messageKind;
    private Card[] resultCards;

    public Table(int[] counters) {
        gameType = counters[4];
        variant = counters[5];
        tableIndex = (byte) counters[0];
        skill = counters[11];
        byte[] d = levelData;
        opponents = d[0];
        handsPerLevel = d[1] & 0xff;
        endsAfterLast = (d[2] & 1) != 0;
        levelCount = d[3];
        startStack = Rng.readInt(d, 4);
        minStack = Rng.readInt(d, 8);
        maxStack = Rng.readInt(d, 12);
        // A cash table seats the rivals and plays at the blinds Engine sets from the stakes row or
        // from LEVEL_TABLE (columns 2, 6 and 7); its pack entry holds neither.
        if (variant == 1) {
            opponents = counters[12];
            smallBlind = counters[9];
            bigBlind = counters[10];
        }
        seats = new Seat[9];
        seatCount = 9;
        seatTypes = new byte[9];
        seatPalettes = new byte[9];
        seatOffsets = new byte[9];
        for (int i = 0; i < 9; i++) {
            seatTypes[i] = -1;
        }
        pots = new int[6];
        potLimits = new int[6];
        boardCards = new Card[5];
        flags = new boolean[5];
        log = new Vector();
        dealtIn = new boolean[9];
        contrib = new int[9];
        winnings = new int[9];
        resultCards = new Card[5];
        deck = new Card[52];
        for (int i = 0; i < 52; i++) {
            deck[i] = new Card((byte) (i >> 2), (byte) (i & 3));
        }
        dealer = -1;
        posX = 240;
        posY = 340;
        slideTime = SLIDE_MS;
        messageSeat = -1;
        textVariant = -1;
        setBlinds();
        if (Seat.lookupTable == null) {
            Seat.lookupTable = POSITION_CODES;
        }
        // A new table asks for the saved suggestion marks on its first frame.
        loadRequested = true;
    }

    private void setBlinds() {
        if (variant == 1) {
            return;
        }
        smallBlind = Rng.readInt(levelData, 16 + roundIndex * 8);
        bigBlind = Rng.readInt(levelData, 20 + roundIndex * 8);
    }

    // ---- seating ----

    /**
     * Draws the rivals' personalities, six values per seat (the save record's order: altScore,
     * threat, progress, aggression, confidence, chance), stronger as counters[11] grows.
     */
    public final void setScores(int[] stats) {
        for (int i = 6; i < stats.length; i++) {
            stats[i] = Rng.range(skill / 2, skill / 2 + 51);
        }
    }

    /**
     * Sizes the table to mode seats and picks the rivals' looks: distinct avatar kinds on random
     * seats (seat 1 for a single rival), a palette for kinds 5 to 8. Seat 0 is the player (type 9).
     */
    public final void setMode(byte mode) {
        seatCount = mode;
        int rivals = gameType == 2 ? 1 : opponents;
        if (rivals > seatCount - 1) {
            rivals = seatCount - 1;
        }
        for (int i = 0; i < 9; i++) {
            seatTypes[i] = -1;
            seatPalettes[i] = 0;
            seatOffsets[i] = 0;
        }
        seatTypes[0] = 9;
        int[] kinds = shuffled(9, 0);
        int[] free = shuffled(seatCount - 1, 1);
        if (rivals == 1) {
            free[0] = 1;
        }
        // A heads-up stage meets the rival of its place in Engine's shuffled order (shuffleSlots).
        if (gameType == 2) {
            Engine e = Engine.getInstance();
            kinds[0] = e.itemCounts[e.baseIndex];
        }
        for (int k = 0; k < rivals; k++) {
            int i = free[k];
            seatTypes[i] = (byte) kinds[k];
            seatPalettes[i] = (byte) (kinds[k] >= 5 ? Rng.range(0, 5) : -1);
        }
    }

    private static int[] shuffled(int n, int first) {
        int[] v = new int[n];
        for (int i = 0; i < n; i++) {
            v[i] = first + i;
        }
        for (int i = n - 1; i > 0; i--) {
            int j = Rng.range(0, i + 1);
            int t = v[i];
            v[i] = v[j];
            v[j] = t;
        }
        return v;
    }

    /**
     * Seats the player in seat 0 and a rival in every seat with a type, each with its six
     * personality values. The player brings buyIn to a career cash table and the starting stack
     * anywhere else; rivals bring the starting stack, or at a cash table a random stack between the
     * entry's bounds.
     */
    public final void addPlayer(Seat player, int[] stats, int buyIn) {
        setPlayer(player, 0);
        player.setChips(gameType == 1 && variant == 1 ? buyIn : startStack);
        for (int i = 1; i < 9; i++) {
            if (seatTypes[i] == -1) {
                seats[i] = null;
                continue;
            }
            Seat s = new Seat(nameFor(seatPalettes[i], seatOffsets[i], seatTypes[i]), seatTypes[i], (byte) 0, this, i);
            s.paletteIndex = seatPalettes[i];
            s.paletteOffset = seatOffsets[i];
            s.altScore = stats[i * 6 + 0];
            s.threat = stats[i * 6 + 1];
            s.progress = stats[i * 6 + 2];
            s.aggression = stats[i * 6 + 3];
            s.confidence = stats[i * 6 + 4];
            s.chance = stats[i * 6 + 5];
            if (variant == 1) {
                int stack = Rng.range(minStack, maxStack + 1);
                s.setChips(stack - stack % bigBlind);
            } else {
                s.setChips(startStack);
            }
            seats[i] = s;
        }
        refresh();
    }

    /** Puts a seat (the player, after a rebuy) back at index i. */
    public final void setPlayer(Seat player, int i) {
        seats[i] = player;
        player.seatIndex = i;
        player.game = this;
        seatTypes[i] = 9;
    }

    /** Restarts play after setPlayer: the next step() deals a new hand. */
    public final void commit() {
        street = 0;
        handStarted = false;
        refresh();
    }

    /** The colouring (palette, offset) does not change the name. */
    static String nameFor(byte palette, byte offset, byte kind) {
        return Rng.getText(NAME_TEXT + kind);
    }

    /** Rebuilds seatOrder and counts the seats with chips. */
    public final void refresh() {
        int[] chips = new int[9];
        roundCount = 0;
        for (int i = 0; i < 9; i++) {
            chips[i] = seats[i] == null ? -1 : seats[i].getChips();
            if (chips[i] > 0) {
                ++roundCount;
            }
        }
        System.arraycopy(Rng.sortedIndices(chips), 0, seatOrder, 0, 9);
    }

    public final Seat seatAt(int i) {
        return seats[i];
    }

    public final Seat activeHand() {
        return seats[currentSeat];
    }

    /** Dealt into this hand and not folded. */
    public final boolean isInHand(int i) {
        return seats[i] != null && dealtIn[i] && !seats[i].isSplit();
    }

    /** At the showdown, the seat's cards are face up. */
    public final boolean isSeatShown(int i) {
        return showdown && isInHand(i);
    }

    /** Places after the dealer among the seats dealt in: 0 is the first to get a card, the dealer last. */
    public final int positionOf(Seat seat) {
        int i = seat.seatIndex;
        if (!dealtIn[i]) {
            return -1;
        }
        int k = 0;
        for (int j = nextDealt(dealer); j != i; j = nextDealt(j)) {
            ++k;
        }
        return k;
    }

    /** The next seat after i (i may be -1) that was dealt into this hand. */
    private int nextDealt(int i) {
        for (int k = 0; k < seatCount; k++) {
            i = (i + 1) % seatCount;
            if (dealtIn[i]) {
                return i;
            }
        }
        return -1;
    }

    /** Betting round 1 (preflop) to 4 (river). */
    public final int getStage() {
        return street - 1;
    }

    // ---- the hand, stepped by Engine ----

    /**
     * One step of the hand, true when it is done. Between hands it moves the button to the next
     * dealer, then posts the blinds and deals the hole cards; on the flop, turn and river it deals
     * the board; at the showdown it opens and rates the hands.
     */
    public final boolean step() {
        switch (street) {
        case 0:
            if (!handStarted) {
                beginHand();
            }
            int tx = positions[position * 2];
            int ty = positions[position * 2 + 1];
            posX += clampStep(tx - posX);
            posY += clampStep(ty - posY);
            if (posX != tx || posY != ty) {
                return false;
            }
            postBlinds();
            return true;
        case 3:
        case 4:
        case 5:
            dealBoard(street);
            return true;
        case 6:
            dealBoard(5);
            showdown = true;
            for (int i = 0; i < seatCount; i++) {
                if (isInHand(i)) {
                    seats[i].groupCode = evaluate(seats[i].suitMask, seats[i].savedRanks, seats[i].savedSuits);
                }
            }
            return true;
        default:
            return true;
        }
    }

    private static int clampStep(int d) {
        if (d > BUTTON_STEP) {
            return BUTTON_STEP;
        }
        if (d < -BUTTON_STEP) {
            return -BUTTON_STEP;
        }
        return d;
    }

    /** Clears the last hand, moves the dealer on and raises the blinds when a level is played out. */
    private void beginHand() {
        handStarted = true;
        settled = false;
        ++handNumber;
        if (returnMode > 0) {
            --returnMode;
        }
        if (handsPerLevel > 0 && actionIndex >= handsPerLevel && roundIndex < levelCount - 1) {
            ++roundIndex;
            actionIndex = 0;
        }
        ++actionIndex;
        setBlinds();
        showdown = false;
        overlayHidden = false;
        finished = false;
        resultText = null;
        log.removeAllElements();
        messageSeat = -1;
        messageGroup = 0;
        pot = 0;
        for (int i = 0; i < 6; i++) {
            pots[i] = 0;
            potLimits[i] = 0;
        }
        for (int i = 0; i < 5; i++) {
            boardCards[i] = null;
            flags[i] = false;
        }
        flagCount = 0;
        handMask = 0;
        boardFlag = false;
        for (int i = 0; i < 4; i++) {
            suitCounts[i] = 0;
        }
        playerCount = 0;
        for (int i = 0; i < 9; i++) {
            Seat s = seats[i];
            contrib[i] = 0;
            dealtIn[i] = s != null && i < seatCount && s.getChips() > 0;
            seatTotals[i] = s == null ? 0 : s.getChips();
            if (dealtIn[i]) {
                s.reset();
                ++playerCount;
            }
        }
        dealer = (byte) nextDealt(dealer);
        position = dealer;
        for (int i = 51; i > 0; i--) {
            int j = Rng.range(0, i + 1);
            Card t = deck[i];
            deck[i] = deck[j];
            deck[j] = t;
        }
        nextCard = 0;
    }

    /** Posts the blinds (in heads-up the dealer posts the small one) and deals two cards each. */
    private void postBlinds() {
        if (playerCount == 2) {
            smallBlindSeat = dealer;
        } else {
            smallBlindSeat = nextDealt(dealer);
        }
        bigBlindSeat = nextDealt(smallBlindSeat);
        int sb = seats[smallBlindSeat].takeChips(smallBlind);
        int bb = seats[bigBlindSeat].takeChips(bigBlind);
        contrib[smallBlindSeat] = sb;
        contrib[bigBlindSeat] = bb;
        pot = sb + bb;
        currentBet = sb > bb ? sb : bb;
        minRaise = bigBlind;
        raiseCount = 0;
        betCount = 0;
        callerCount = 0;
        currentSeat = bigBlindSeat;
        for (int round = 0; round < 2; round++) {
            for (int i = nextDealt(dealer), k = 0; k < playerCount; i = nextDealt(i), k++) {
                seats[i].addTile(deck[nextCard++]);
            }
        }
        dealTime = 0;
        street = 1;
        countPlayers();
    }

    /** Animates the deal of the hole cards; preflop betting opens when the last card lands. */
    public final void updateDeal(int ms) {
        if (street != 1) {
            return;
        }
        dealTime += ms;
        if (dealTime >= 2 * playerCount * DEAL_MS) {
            finishDeal();
        }
    }

    public final void finishDeal() {
        if (street == 1) {
            dealTime = 2 * playerCount * DEAL_MS;
            street = 2;
        }
    }

    /** Deals the board up to the street (3 cards on the flop, then one each), then rates it. */
    private void dealBoard(int toStreet) {
        int target = toStreet == 3 ? 3 : toStreet == 4 ? 4 : 5;
        if (flagCount >= target) {
            return;
        }
        while (flagCount < target) {
            Card c = deck[nextCard++];
            boardCards[flagCount] = c;
            flags[flagCount] = true;
            ++flagCount;
            for (int i = 0; i < seatCount; i++) {
                if (isInHand(i)) {
                    seats[i].addTile(c);
                }
            }
        }
        analyzeBoard();
        for (int i = 0; i < seatCount; i++) {
            if (isInHand(i)) {
                seats[i].recalc();
                if (seats[i].isHidden() && street < 6) {
                    seats[i].analyzeWaits();
                }
            }
        }
    }

    /** After the hand, shows the board cards from first on (dealing them if the hand ended early). */
    public final void revealBoard(int first, int count) {
        for (int i = first; i < first + count && i < 5; i++) {
            if (boardCards[i] == null) {
                boardCards[i] = deck[nextCard++];
            }
            flags[i] = true;
        }
        if (flagCount < first + count) {
            flagCount = first + count;
        }
    }

    /** A seat in the hand with chips left can still bet. */
    private boolean canBet(int i) {
        return isInHand(i) && seats[i].getChips() > 0;
    }

    private void countPlayers() {
        activePlayers = 0;
        handCount = 0;
        for (int i = 0; i < seatCount; i++) {
            if (isInHand(i)) {
                ++activePlayers;
                if (seats[i].getChips() > 0) {
                    ++handCount;
                }
            }
        }
    }

    /** Owes chips, or has not acted this round while someone else can still answer a bet. */
    private boolean mustAct(int i) {
        if (!canBet(i)) {
            return false;
        }
        Seat s = seats[i];
        return s.spent < currentBet || (!s.finished && handCount > 1);
    }

    private int nextToAct(int from) {
        for (int k = 1; k <= seatCount; k++) {
            int i = (from + k) % seatCount;
            if (mustAct(i)) {
                return i;
            }
        }
        return -1;
    }

    public final boolean hasNextActor() {
        return nextToAct(currentSeat) >= 0;
    }

    /** At least two seats can bet, so this street has a betting round. */
    public final boolean canAct() {
        return handCount > 1;
    }

    /**
     * Gives the turn to the next seat that has to act and offers it three actions: bet (1) or
     * raise (0) while someone could answer it, else none (6); check (3) or call (2), capped at the
     * chips left (a call of every chip is confirmed first: selectAction); fold (4). The seat's move
     * starts as the second one.
     */
    public final void startTurn() {
        int next = nextToAct(currentSeat);
        if (next < 0) {
            for (int k = 1; k <= seatCount && next < 0; k++) {
                if (canBet((currentSeat + k) % seatCount)) {
                    next = (currentSeat + k) % seatCount;
                }
            }
        }
        currentSeat = next;
        Seat s = seats[next];
        int toCall = currentBet - s.spent;
        int chips = s.getChips();
        boolean answered = handCount > 1;
        byte first = chips > toCall && answered ? (currentBet == 0 ? (byte) 1 : (byte) 0) : (byte) 6;
        byte second = toCall <= 0 ? (byte) 3 : (byte) 2;
        s.setActions(first, second, (byte) 4);
        s.mode = second;
        s.amount = second == 3 ? 0 : (toCall < chips ? toCall : chips);
        maxRaise = chips;
        roundStarted = false;
        actionConfirmed = false;
        primaryWarning = false;
        secondaryWarning = false;
    }

    /** Sets presetBet, the pot-sized raise offered by the betting panel, for the seat to act. */
    public final void startRound() {
        Seat s = seats[currentSeat];
        int toCall = currentBet - s.spent;
        int bet = toCall + pot + toCall;
        presetBet = bet - bet % smallBlind;
        roundStarted = true;
    }

    /**
     * Notes the action the player picked: a call that takes every chip raises primaryWarning, one
     * that takes more than half of them secondaryWarning.
     */
    public final void selectAction(int action) {
        Seat s = seats[currentSeat];
        int toCall = currentBet - s.spent;
        primaryWarning = action == 2 && toCall >= s.getChips();
        secondaryWarning = action == 2 && !primaryWarning && toCall * 2 > s.getChips();
    }

    /**
     * Carries out the seat's move: its chips go into the pot; a bet above the current one is a
     * raise, and a full raise makes everyone else act again.
     */
    public final void endTurn() {
        Seat s = seats[currentSeat];
        int before = s.getChips();
        s.advance();
        int paid = before - s.getChips();
        pot += paid;
        contrib[currentSeat] += paid;
        if (s.spent > currentBet) {
            int raise = s.spent - currentBet;
            currentBet = s.spent;
            if (raise >= minRaise) {
                minRaise = raise;
                for (int i = 0; i < seatCount; i++) {
                    if (i != currentSeat && isInHand(i)) {
                        seats[i].finished = false;
                    }
                }
            }
            ++raiseCount;
            ++betCount;
            callerCount = 0;
        } else if (paid > 0) {
            ++betCount;
            ++callerCount;
        }
        countPlayers();
    }

    /**
     * Opens the next street: the bets start again from nothing and the first seat after the dealer
     * acts first. Also counts who acts before and after the player.
     */
    public final void nextStage() {
        ++street;
        currentBet = 0;
        minRaise = bigBlind;
        raiseCount = 0;
        betCount = 0;
        callerCount = 0;
        for (int i = 0; i < seatCount; i++) {
            if (isInHand(i)) {
                seats[i].spent = 0;
                seats[i].finished = false;
            }
        }
        currentSeat = dealer;
        winCount = 0;
        lossCount = 0;
        if (isInHand(0)) {
            for (int i = nextDealt(dealer); i != 0; i = nextDealt(i)) {
                if (canBet(i)) {
                    ++winCount;
                }
            }
            for (int i = nextDealt(0); i != nextDealt(dealer); i = nextDealt(i)) {
                if (canBet(i)) {
                    ++lossCount;
                }
            }
        }
    }

    /** Gathers the bets into the pots; once the hand is settled, the pots slide to the winners. */
    public final void collectBets() {
        computePots();
        slideTime = settled ? 0 : SLIDE_MS;
    }

    /** The bets in front of the seats are in the pot now. */
    public final void resetBets() {
        for (int i = 0; i < seatCount; i++) {
            if (seats[i] != null) {
                seats[i].clearTurnTotal();
            }
        }
    }

    /** The showdown when the rest of the hand was played out at once: bets in, hands open. */
    public final void runShowdown() {
        collectBets();
        resetBets();
        step();
    }

    public final void updateAnimation(int ms) {
        slideTime += ms;
    }

    public final void skipAnimation() {
        slideTime = SLIDE_MS;
    }

    public final boolean isAnimationDone() {
        return slideTime >= SLIDE_MS;
    }

    /** While the button moves, the cards are dealt or chips slide, every frame is redrawn. */
    public final boolean needsRedraw() {
        return street == 1 || slideTime < SLIDE_MS
                || (street == 0 && handStarted && (posX != positions[position * 2] || posY != positions[position * 2 + 1]));
    }

    /** The table is cleared after the results; the chips still slide to the winners. */
    public final void resetHand() {
        resultText = null;
        showdown = false;
        overlayHidden = true;
        resetBets();
    }

    /**
     * Splits what each seat put in into the main pot and side pots: pot k holds every seat's share
     * above potLimits[k - 1] and up to potLimits[k], the all-in amount of a seat still in the hand.
     */
    private void computePots() {
        for (int k = 0; k < 6; k++) {
            pots[k] = 0;
            potLimits[k] = 0;
        }
        int n = 0;
        int last = 0;
        while (n < 6) {
            int limit = Integer.MAX_VALUE;
            for (int i = 0; i < seatCount; i++) {
                if (isInHand(i) && contrib[i] > last && contrib[i] < limit) {
                    limit = contrib[i];
                }
            }
            if (limit == Integer.MAX_VALUE) {
                break;
            }
            if (n == 5) {
                limit = Integer.MAX_VALUE;
            }
            int sum = 0;
            for (int i = 0; i < seatCount; i++) {
                int c = contrib[i] < limit ? contrib[i] : limit;
                if (c > last) {
                    sum += c - last;
                }
            }
            pots[n] = sum;
            potLimits[n] = limit;
            last = limit;
            ++n;
        }
        // Chips of folded seats above the last all-in level go to the last pot.
        int rest = pot;
        for (int k = 0; k < n; k++) {
            rest -= pots[k];
        }
        if (n > 0) {
            pots[n - 1] += rest;
        }
    }

    /**
     * Pays every pot to the best hand among the seats that reached its level (shared on a tie, the
     * odd chips to the first winner after the dealer), marks the winners and lists the results.
     * The player's showdown hand goes into the career records.
     */
    public final void settleRound() {
        computePots();
        log.removeAllElements();
        for (int i = 0; i < 9; i++) {
            winnings[i] = 0;
        }
        for (int k = 0; k < 6 && pots[k] > 0; k++) {
            int best = -1;
            int eligible = 0;
            for (int i = 0; i < seatCount; i++) {
                if (inPot(i, k)) {
                    ++eligible;
                    if (best < 0 || compareHands(seats[i], seats[best]) > 0) {
                        best = i;
                    }
                }
            }
            int winners = 0;
            for (int i = 0; i < seatCount; i++) {
                if (inPot(i, k) && compareHands(seats[i], seats[best]) == 0) {
                    ++winners;
                }
            }
            int share = pots[k] / winners;
            int odd = pots[k] - share * winners;
            for (int i = nextDealt(dealer), j = 0; j < playerCount; i = nextDealt(i), j++) {
                if (inPot(i, k) && compareHands(seats[i], seats[best]) == 0) {
                    int amount = share + odd;
                    odd = 0;
                    seats[i].addChips(amount);
                    seats[i].addFlags((byte) 0x10);
                    winnings[i] += amount;
                    // A pot only its own bettor reached just goes back: no result for it.
                    if (eligible > 1 || activePlayers == 1) {
                        log.addElement(new int[] {i, amount, winners > 1 ? 2 : k == 0 ? 0 : 1});
                    }
                }
            }
        }
        settled = true;
        Seat me = seats[0];
        if (me != null && me.isVisible() && showdown && isInHand(0)) {
            Engine e = Engine.getInstance();
            e.setBestRank(me.groupCode, me.savedRanks, me.savedSuits);
            int net = me.getChips() - seatTotals[0];
            if (net > 0) {
                e.setTopRank(net, me.groupCode, me.savedRanks, me.savedSuits);
            } else if (net < 0) {
                e.setLowRank(net, me.groupCode, me.savedRanks, me.savedSuits);
            }
        }
        nextResult();
    }

    /** Still in the hand and paid into pot k. */
    private boolean inPot(int i, int k) {
        return isInHand(i) && (k == 0 || contrib[i] > potLimits[k - 1]);
    }

    /** Rates two seats that reached the showdown (an unopened hand only wins uncontested). */
    private int compareHands(Seat a, Seat b) {
        int cmp = compareRank(a.groupCode, b.groupCode);
        if (cmp == 0) {
            cmp = compareKickers(a.savedRanks, b.savedRanks, a.groupCode);
        }
        return cmp;
    }

    /** Shows the next result in resultText, or null when all have been shown. */
    public final void nextResult() {
        if (log.isEmpty()) {
            resultText = null;
            return;
        }
        int[] r = (int[]) log.elementAt(0);
        log.removeElementAt(0);
        messageSeat = r[0];
        score = r[1];
        messageKind = r[2];
        Seat s = seats[messageSeat];
        messageGroup = showdown ? s.groupCode : 0;
        for (int i = 0; i < 5; i++) {
            resultCards[i] = s.savedRanks[i] < 0 ? null : new Card((byte) s.savedRanks[i], (byte) s.savedSuits[i]);
        }
        textVariant = s.isVisible() ? 0 : 1;
        int id = showdown ? WIN_TEXT : TAKE_TEXT;
        try {
            resultText = Engine.getInstance().getFormattedText(id);
        } catch (Exception e) {
            resultText = Rng.getText(id);
        }
    }

    /** %h: the seat the result is about, else the dealer. */
    public final String getDealerName() {
        int i = messageSeat >= 0 ? messageSeat : dealer;
        return i >= 0 && seats[i] != null ? seats[i].name : "";
    }

    /** %P: the name of that seat's hand. */
    public final String getHandName() {
        return messageGroup > 0 ? Rng.getText(HAND_TEXT + messageGroup) : "";
    }

    /** %w: the pot the result is about. */
    public final String getStatusText() {
        return Rng.getText(STATUS_TEXT + messageKind);
    }

    // ---- between hands ----

    /**
     * After a hand: counts the seats with chips; the first call for a hand also gives the player
     * his place (Engine's attemptIndex, which picks the prize) when he went out of a career
     * tournament.
     */
    public final void startRound(boolean tally) {
        refresh();
        if (tally && gameType == 1 && variant != 1 && seats[0] != null && seats[0].getChips() <= 0 && seatTotals[0] > 0) {
            Engine.getInstance().attemptIndex = roundCount + 1;
        }
    }

    /** Takes the seats without chips off the table. */
    public final void finish() {
        for (int i = 0; i < 9; i++) {
            if (seats[i] != null && seats[i].getChips() <= 0) {
                seats[i] = null;
                dealtIn[i] = false;
                seatTypes[i] = -1;
                seatPalettes[i] = 0;
                seatOffsets[i] = 0;
            }
        }
        street = 0;
        handStarted = false;
        refresh();
    }

    /**
     * A game whose entry ends with its last blind level is over once that level is played out (a
     * heads-up challenge always plays on to the end).
     */
    public final boolean isComplete() {
        return gameType != 2 && endsAfterLast && roundIndex >= levelCount - 1 && actionIndex >= handsPerLevel;
    }

    /** The seats that share the most chips. */
    public final int getWinnerCount() {
        int most = 0;
        int n = 0;
        for (int i = 0; i < 9; i++) {
            int c = seats[i] == null ? 0 : seats[i].getChips();
            if (c > most) {
                most = c;
                n = 1;
            } else if (c == most && c > 0) {
                ++n;
            }
        }
        return n;
    }

    /** Down to the player and one rival: the table reloads in the heads-up layout. */
    public final boolean hasNextRound() {
        return !largeLayout && gameType != 2 && roundCount == 2;
    }

    /** Offers lesson suggestion n (11 at the deal, 12 on the player's turn) unless seen or declined. */
    static void showScreen(int n) {
        if (slideRequested || returnMode > 0 || ((seenMask | declinedMask) & (1 << n)) != 0) {
            return;
        }
        slideRequested = true;
        hintTimer = 90;
        Engine.currentLevel = n;
        Engine.leftSoftCount = 1;
    }

    // ---- card rules ----

    /**
     * The group of the best five cards in the four suit masks (bit r of mask s is rank r of suit s),
     * with their ranks and suits, most significant first, into ranks and suits; -1 fills the places
     * of missing cards.
     */
    static byte evaluate(int[] suitMask, int[] ranks, int[] suits) {
        int all = suitMask[0] | suitMask[1] | suitMask[2] | suitMask[3];
        for (int i = 0; i < 5; i++) {
            ranks[i] = -1;
            suits[i] = -1;
        }
        int flushSuit = -1;
        for (int s = 0; s < 4; s++) {
            if (bitCount(suitMask[s]) >= 5) {
                int top = straightTop(suitMask[s]);
                if (top >= 0) {
                    fillStraight(suitMask, top, s, ranks, suits);
                    return top == 12 ? (byte) 10 : (byte) 9;
                }
                flushSuit = s;
            }
        }
        int quad = -1, trip = -1, trip2 = -1, pair = -1, pair2 = -1;
        for (int r = 12; r >= 0; r--) {
            int c = count(suitMask, r);
            if (c == 4 && quad < 0) {
                quad = r;
            } else if (c == 3) {
                if (trip < 0) {
                    trip = r;
                } else if (trip2 < 0) {
                    trip2 = r;
                }
            } else if (c == 2) {
                if (pair < 0) {
                    pair = r;
                } else if (pair2 < 0) {
                    pair2 = r;
                }
            }
        }
        if (quad >= 0) {
            take(suitMask, quad, 4, ranks, suits, 0);
            kickers(suitMask, 1 << quad, 1, ranks, suits, 4);
            return 8;
        }
        if (trip >= 0 && (trip2 >= 0 || pair >= 0)) {
            int two = trip2 > pair ? trip2 : pair;
            take(suitMask, trip, 3, ranks, suits, 0);
            take(suitMask, two, 2, ranks, suits, 3);
            return 7;
        }
        if (flushSuit >= 0) {
            int m = suitMask[flushSuit];
            for (int r = 12, k = 0; r >= 0 && k < 5; r--) {
                if ((m & (1 << r)) != 0) {
                    ranks[k] = r;
                    suits[k] = flushSuit;
                    ++k;
                }
            }
            return 6;
        }
        int top = straightTop(all);
        if (top >= 0) {
            fillStraight(suitMask, top, -1, ranks, suits);
            return 5;
        }
        if (trip >= 0) {
            take(suitMask, trip, 3, ranks, suits, 0);
            kickers(suitMask, 1 << trip, 2, ranks, suits, 3);
            return 4;
        }
        if (pair2 >= 0) {
            take(suitMask, pair, 2, ranks, suits, 0);
            take(suitMask, pair2, 2, ranks, suits, 2);
            kickers(suitMask, (1 << pair) | (1 << pair2), 1, ranks, suits, 4);
            return 3;
        }
        if (pair >= 0) {
            take(suitMask, pair, 2, ranks, suits, 0);
            kickers(suitMask, 1 << pair, 3, ranks, suits, 2);
            return 2;
        }
        kickers(suitMask, 0, 5, ranks, suits, 0);
        return 1;
    }

    private static int bitCount(int m) {
        int n = 0;
        for (; m != 0; m &= m - 1) {
            ++n;
        }
        return n;
    }

    private static int count(int[] suitMask, int r) {
        int n = 0;
        for (int s = 0; s < 4; s++) {
            if ((suitMask[s] & (1 << r)) != 0) {
                ++n;
            }
        }
        return n;
    }

    /** The rank of the highest card of the best straight in the rank mask m, or -1; the ace also plays low. */
    private static int straightTop(int m) {
        int b = (m << 1) | ((m >> 12) & 1);
        for (int top = 13; top >= 4; top--) {
            if (((b >> (top - 4)) & 0x1f) == 0x1f) {
                return top - 1;
            }
        }
        return -1;
    }

    private static void fillStraight(int[] suitMask, int top, int suit, int[] ranks, int[] suits) {
        for (int k = 0; k < 5; k++) {
            int r = top - k < 0 ? 12 : top - k;
            ranks[k] = r;
            if (suit >= 0) {
                suits[k] = suit;
            } else {
                for (int s = 0; s < 4; s++) {
                    if ((suitMask[s] & (1 << r)) != 0) {
                        suits[k] = s;
                        break;
                    }
                }
            }
        }
    }

    /** Up to n cards of rank r from different suits, from place at on; returns how many. */
    private static int take(int[] suitMask, int r, int n, int[] ranks, int[] suits, int at) {
        int t = 0;
        for (int s = 0; s < 4 && t < n; s++) {
            if ((suitMask[s] & (1 << r)) != 0) {
                ranks[at + t] = r;
                suits[at + t] = s;
                ++t;
            }
        }
        return t;
    }

    /** The n highest cards whose ranks are not in used, from place at on. */
    private static void kickers(int[] suitMask, int used, int n, int[] ranks, int[] suits, int at) {
        for (int r = 12; r >= 0 && n > 0; r--) {
            if ((used & (1 << r)) == 0) {
                int t = take(suitMask, r, n, ranks, suits, at);
                at += t;
                n -= t;
            }
        }
    }

    /** Positive when group a beats group b. */
    static int compareRank(int a, int b) {
        return a > b ? 1 : a < b ? -1 : 0;
    }

    /** Positive when the five ranks a beat b within group; straights compare their top card only. */
    static int compareKickers(int[] a, int[] b, int group) {
        int n = group == 5 || group == 9 || group == 10 ? 1 : 5;
        for (int i = 0; i < n; i++) {
            if (a[i] != b[i]) {
                return a[i] > b[i] ? 1 : -1;
            }
        }
        return 0;
    }

    /**
     * Rates the board for the AI: suitCounts, boardFlag (three ranks within a straight's span), and,
     * over every holding of two unseen cards, handMask (one bit per group reached) and bestHands.
     */
    private void analyzeBoard() {
        int[] board = new int[4];
        for (int i = 0; i < flagCount; i++) {
            board[boardCards[i].getSuit()] |= 1 << boardCards[i].getRank();
        }
        int all = 0;
        for (int s = 0; s < 4; s++) {
            suitCounts[s] = bitCount(board[s]);
            all |= board[s];
        }
        int b = (all << 1) | ((all >> 12) & 1);
        boardFlag = false;
        for (int low = 0; low <= 9; low++) {
            if (bitCount((b >> low) & 0x1f) >= 3) {
                boardFlag = true;
            }
        }
        handMask = 0;
        int[] m = new int[4];
        int[] r = new int[5];
        int[] s = new int[5];
        int[][] bestRanks = new int[11][];
        int[][] bestSuits = new int[11][];
        int[][] bestPair = new int[11][];
        for (int c1 = 0; c1 < 52; c1++) {
            if ((board[c1 & 3] & (1 << (c1 >> 2))) != 0) {
                continue;
            }
            for (int c2 = c1 + 1; c2 < 52; c2++) {
                if ((board[c2 & 3] & (1 << (c2 >> 2))) != 0) {
                    continue;
                }
                for (int k = 0; k < 4; k++) {
                    m[k] = board[k];
                }
                m[c1 & 3] |= 1 << (c1 >> 2);
                m[c2 & 3] |= 1 << (c2 >> 2);
                int g = evaluate(m, r, s);
                handMask |= 1 << g;
                if (bestRanks[g] == null || compareKickers(r, bestRanks[g], g) > 0) {
                    bestRanks[g] = new int[] {r[0], r[1], r[2], r[3], r[4]};
                    bestSuits[g] = new int[] {s[0], s[1], s[2], s[3], s[4]};
                    bestPair[g] = new int[] {c1, c2};
                }
            }
        }
        for (int g = 1; g < 11; g++) {
            if (bestPair[g] != null) {
                boolean suited = g == 6 || g == 9 || g == 10;
                byte[] rank = new byte[2];
                byte[] suit = new byte[2];
                for (int k = 0; k < 2; k++) {
                    int c = bestPair[g][k];
                    boolean used = false;
                    for (int i = 0; i < 5; i++) {
                        used |= bestRanks[g][i] == (c >> 2) && bestSuits[g][i] == (c & 3);
                    }
                    rank[k] = used ? (byte) (c >> 2) : (byte) 13;
                    suit[k] = used && suited ? (byte) (c & 3) : (byte) 4;
                }
                // higher rank first, then higher suit; any rank or suit counts lowest
                int r0 = rank[0] == 13 ? -1 : rank[0], r1 = rank[1] == 13 ? -1 : rank[1];
                int s0 = suit[0] == 4 ? -1 : suit[0], s1 = suit[1] == 4 ? -1 : suit[1];
                int hi = r0 > r1 || r0 == r1 && s0 >= s1 ? 0 : 1;
                bestHands[g][0] = new Card(rank[hi], suit[hi]);
                bestHands[g][1] = new Card(rank[1 - hi], suit[1 - hi]);
            }
        }
    }

    /** Chen's score of a holding (ranks hi >= lo), at least 1. */
    private static int chenScore(int hi, int lo, boolean suited, boolean pair) {
        // in half points: ace 20, king 16, queen 14, jack 12, ten to two 10 to 2
        int score = hi == 12 ? 20 : hi == 11 ? 16 : hi == 10 ? 14 : hi == 9 ? 12 : hi + 2;
        if (pair) {
            score = score * 2 < 10 ? 10 : score * 2;
        } else {
            int gap = hi - lo - 1;
            score -= gap == 0 ? 0 : gap == 1 ? 2 : gap == 2 ? 4 : gap == 3 ? 8 : 10;
            if (gap <= 1 && hi < 10) {
                score += 2;
            }
        }
        if (suited) {
            score += 4;
        }
        score = (score + 1) / 2;
        return score < 1 ? 1 : score;
    }

    // ---- drawing ----

    /**
     * A card face: the blank (frame type of /9 entry 4), the rank (entry 1, red palette for hearts
     * and diamonds) above the centre and the suit (entry 2) below.
     */
    static void drawCard(Graphics g, Card card, int type, int x, int y) {
        SpriteSheet rank = Engine.hudSprites[1];
        Engine.hudSprites[4].paintFrame(g, type, x, y, 0);
        rank.setCurrentLayer(card.getSuit() == 1 || card.getSuit() == 2 ? 1 : 0);
        rank.paintFrame(g, card.getRank(), x + 1, y - 8, 0);
        Engine.hudSprites[2].paintFrame(g, card.getSuit(), x + 1, y + 9, 0);
    }

    /** The chip of the largest value an amount holds, with the amount under it. */
    private static void drawChips(Graphics g, int amount, int x, int y) {
        int v = 0;
        while (v < 6 && ChipValues.values[v + 1] <= amount) {
            ++v;
        }
        Engine.hudSprites[6].setCurrentLayer(v);
        Engine.hudSprites[6].paintFrame(g, 0, x, y, 0);
        Engine.fonts[4].drawText(g, Engine.getLoadingLabel(amount), x, y + 10, 17);
    }

    /** Where a seat's bet lies: two fifths of the way to the table's centre. */
    private static int betX(int i) {
        return positions[i * 2] + (240 - positions[i * 2]) * 2 / 5;
    }

    private static int betY(int i) {
        return positions[i * 2 + 1] + (340 - positions[i * 2 + 1]) * 2 / 5;
    }

    /**
     * The table: the pot, each seat's figure, its cards (backs while the hand runs, dealt one by
     * one; faces at the showdown) and its bet, the dealer button and the chips sliding to the
     * winners. In the heads-up layout Engine draws the cards and bets; only the rival's figure is
     * drawn here.
     */
    public final void draw(Graphics g) {
        if (pot > 0 && !largeLayout) {
            Engine.hudSprites[9].paintFrame(g, 0, 240, 159, 0);
            Engine.fonts[4].drawText(g, Engine.getLoadingLabel(pot), 240, 140, 3);
        }
        int shown = street == 1 ? dealTime / DEAL_MS + 1 : 2 * playerCount;
        for (int i = 0; i < seatCount; i++) {
            Seat s = seats[i];
            if (s == null) {
                continue;
            }
            if (largeLayout) {
                if (i != 0) {
                    s.renderStep(240, 300, Rng.frameTime, false);
                }
                continue;
            }
            int x = positions[i * 2];
            int y = positions[i * 2 + 1];
            s.renderStep(x, y, Rng.frameTime, s.isSplit());
            if (!isInHand(i) || overlayHidden) {
                continue;
            }
            if (isSeatShown(i)) {
                drawCard(g, s.cards[0], 0, x - 22, y + 30);
                drawCard(g, s.cards[1], 0, x + 22, y + 30);
            } else if (i != 0 && street >= 1) {
                int k = positionOf(s);
                for (int j = 0; j < 2; j++) {
                    if (j * playerCount + k < shown) {
                        Engine.hudSprites[4].paintFrame(g, 3, x - 6 + j * 12, y + 30, 0);
                    }
                }
            }
            if (s.turnTotal > 0) {
                drawChips(g, s.turnTotal, betX(i), betY(i));
            }
        }
        if (!largeLayout) {
            int bx = posX + (240 - posX) / 4;
            int by = posY + (340 - posY) / 4;
            g.setColor(0xffffff);
            g.fillArc(bx - 10, by - 10, 20, 20, 0, 360);
            g.setColor(0x303030);
            g.drawArc(bx - 10, by - 10, 20, 20, 0, 360);
        }
        if (settled && slideTime < SLIDE_MS && !largeLayout) {
            for (int i = 0; i < seatCount; i++) {
                if (seats[i] != null && seats[i].isMarked()) {
                    int x = 240 + (betX(i) - 240) * slideTime / SLIDE_MS;
                    int y = 159 + (betY(i) - 159) * slideTime / SLIDE_MS;
                    drawChips(g, winnings[i], x, y);
                }
            }
        }
    }

    /** The board cards dealt so far, in a row across the table. */
    public final void drawOverlay(Graphics g) {
        int y = largeLayout ? 470 : 250;
        for (int i = 0; i < 5; i++) {
            if (flags[i]) {
                drawCard(g, boardCards[i], 0, 240 - 2 * 43 + i * 43, y);
            }
        }
    }

    /** Each seat's name and chips, while the player holds the key for them. */
    public final void drawLabels(Graphics g) {
        SpriteSheet font = Engine.fonts[4];
        for (int i = 0; i < seatCount; i++) {
            if (seats[i] != null) {
                font.drawText(g, seats[i].name, positions[i * 2], positions[i * 2 + 1] - 60, 17);
                font.drawText(g, Engine.getLoadingLabel(seats[i].getChips()), positions[i * 2], positions[i * 2 + 1] - 40, 17);
            }
        }
    }

    /**
     * With the result: the rest of the board when the player asked for it, and the five cards of
     * the hand the result is about, under the board.
     */
    public final void drawResult(Graphics g) {
        if (finished) {
            drawOverlay(g);
        }
        if (messageGroup <= 0) {
            return;
        }
        for (int i = 0; i < 5; i++) {
            if (resultCards[i] != null) {
                drawCard(g, resultCards[i], 1, 240 - 2 * 43 + i * 43, 320);
            }
        }
    }
}
