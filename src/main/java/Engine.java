/*
 * Holds the program's shared state and its constant lookup data as static fields of one final
 * class that has no methods, so other classes read and write every value directly. The mutable
 * statics form one global store that all callers share, and nothing here orders or guards their
 * writes. All initializers run once, in the order they appear, when the class is first loaded.
 * That order matters wherever one initializer reads another field, as levelSizes does with
 * excludeMask. Most tables are jagged, so each row's own length bounds any index into it.
 */
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * No member of this class calls into Rng; the class is final and has only static members.
 */
public final class Engine extends Rng {

    static int stateIndex;

    /**
     * Rows are selected by counters[6]. startLevel reads column 4 as a cost and compares it
     * against cardData[currentSeat][1].
     */
    /**
     * Six rows of eight ints. Column 0 runs 6 through 11, so row i holds i + 6 there. Columns 4
     * and 5 rise strictly from row to row, from 50 to 50000 and from 200 to 250000.
     */
    public static final int[][] LEVEL_TABLE = {
            {6, 10, 4, 0, 50, 200, 1, 2},
            {7, 30, 5, 0, 100, 500, 5, 10},
            {8, 50, 7, 1, 1000, 5000, 10, 20},
            {9, 70, 8, 1, 4000, 8000, 100, 200},
            {10, 90, 8, 1, 6000, 100000, 300, 600},
            {11, 100, 8, 1, 50000, 250000, 500, 1000}
    };

    /**
     * Rows are selected by counters[6]. Column 6 caps the attempt number, and columns 7+2k and
     * 8+2k hold the bonus and bonusB pair for attempt k+1.
     */
    /**
     * Column 0 runs 12 through 19, so row i holds i + 12. Row lengths differ, but each row's
     * length is 7 plus twice its index-6 value: the first row has 2 at index 6 and 11 entries, and
     * the fifth has 5 and 17 entries. An edit that changes index 6 without adding or removing two
     * entries per step breaks that pattern.
     */
    public static final int[][] costTable = new int[][]{
        {12, 10, 1, 0, 1, 0, 2, 100, 258, 50, 258},
        {13, 20, 2, 0, 1, 100, 3, 300, 516, 150, 516, 75, 0},
        {14, 30, 3, 1, 3, 250, 4, 3500, 1032, 2000, 1032, 1000, 1024, 500, 0},
        {15, 50, 5, 1, 1, 2000, 3, 10000, 16, 5000, 16, 2500, 0},
        {16, 60, 3, 1, 3, 7500, 5, 100000, 6176, 50000, 6176, 25000, 6144, 10000, 2048, 5000, 0},
        {17, 70, 4, 1, 4, 50000, 5, 1000000, 8256, 500000, 8256, 250000, 8256, 100000, 8192, 50000, 8192},
        {18, 90, 3, 1, 3, 500000, 5, 7500000, 128, 3500000, 0, 1500000, 0, 750000, 0, 500000, 0},
        {19, 100, 6, 1, 3, 1000000, 5, 20000000, 0, 5000000, 0, 2500000, 0, 1000000, 0, 500000, 0},
    };

    /**
     * After [1], which holds a pair count, each row lists pairs starting at [2]. A pair's first
     * value (0 or 1) picks the label kind and its second value is an item id. countOwnedItems
     * treats first*8+second as a bit position in cardData[seat][0].
     */
    /**
     * Each row's length is 2 plus twice its index-1 value, leaving that many pairs after the first
     * two entries; for example, {1, 3, 0, 1, 1, 0, 1, 1} has 3 at index 1 and three pairs. Column
     * 0 skips 7, jumping from 6 to 8 in the last row, so from that row on a row's position differs
     * from its column-0 value.
     */
    public static final int[][] layoutTable = {
        {0, 1, 0, 0},
        {1, 3, 0, 1, 1, 0, 1, 1},
        {2, 1, 0, 2},
        {3, 2, 0, 3, 1, 2},
        {4, 1, 0, 4},
        {5, 3, 0, 5, 1, 3, 1, 4},
        {6, 2, 0, 6, 1, 5},
        {8, 1, 0, 7}
    };

	/**
	 * These hold the score-list state (0 to 4) and its left and right tile counts and measured
	 * size. They persist across calls.
	 */
    static int animFrame = 0;
    static int curFrame = 0;

    static int animFrame2 = 0;
    static int cardWidth = 0;
    static int cardHeight = 0;
    static int animFrame3 = 0;
	/**
	 * Ranges over 0..4 in steps of 2 and is passed to drawPlayerBoard.
	 */
    static int animFrame4 = 0;

	/**
	 * creditsDisplay is the score list's current x offset, and lastTab is its top y.
	 */
    static int creditsDisplay = 0;

    /**
     * One row per page or entry: column 0 is the action code tested in the switches, column 1 a
     * label id, column 3 the kind, column 5 is -1 on pages the back input may not leave, and
     * columns from 6 on hold child page ids.
     */
	/**
	 * Rows are indexed by page or item id: column 3 holds an item type, column 5 is -1 when back
	 * must not pop the page, and columns from 6 list the page's item ids.
	 */
	/**
	 * Rows are indexed by menu state. For the current state, stateStack[stackDepth], the entry at
	 * 5 is passed to setPanelIcons and the i-th child state sits at 5 + 1 + i; child rows are
	 * tested at columns 1, 2 and 3.
	 */
	/**
	 * Each row is a menu entry; isCardPlayable reads column 6+n as the index of another row and
	 * then tests that row's columns 1 and 3.
	 */
    /**
     * Every row but one has at least six entries; {0, -1, -1, 15, -2} has only five, so reading
     * index 5 needs a length check. The number of entries past index 5 varies by row. Columns 0,
     * 1, 2, 4 and 5 hold -1 or -2 in some rows beside non-negative values, so none of them can
     * index an array unchecked.
     */
    static final short[][] menuTable = {
        {0, -1, -1, 0, -1, -1, 1, 26, 2, 89, 3, 5, 4, 6, 7},
        {6, 3, 3, 0, 1, 5, 87, 8, 9, 10},
        {45, 5, 5, 0, 1, 5, 9, 10},
        {8, 11, 11, 0, -1, 5, 52, 19, 20, 21, 22},
        {1, 7, 7, 0, -1, 5, 17, 56, 18, 34},
        {5, -2, -1, 0, 1, 5},
        {3, 12, -1, 0, -1, 5},
        {-1, 13, -1, 0, -1, 5},
        {6, 243, -1, 2, 1, 5},
        {6, -2, -1, 2, 1, 5},
        {6, 244, -1, 2, 1, 5},
        {7, 80, -1, 10, 1, 5},
        {7, -1, -1, 0, 1, 5},
        {14, -2, 4, 0, 1, 5},
        {15, -2, 4, 0, 1, 5},
        {16, -2, 4, 0, 1, 5},
        {7, -1, -1, 0, 1, 5},
        {1, 94, -1, 2, 1, 5},
        {1, 101, -1, 2, 1, 5},
        {2, 102, 102, 0, -1, 5},
        {26, 103, 103, 0, -1, 5},
        {27, 171, 171, 0, -1, 5},
        {17, -2, -1, 0, -1, 5},
        {29, -2, -1, 4, 1, 5},
        {30, -2, -1, 4, 1, 5},
        {7, -1, -1, 4, 1, 5},
        {4, 4, 4, 0, 1, 5},
        {7, -1, -1, 0, 1, 5},
        {7, 84, 84, 0, 1, 5, 52, 31, 52, 32, 52, 33},
        {7, -1, -1, 0, 1, 5},
        {18, 88, -1, 0, 1, 5},
        {35, 84, 84, 0, -1, 5},
        {7, -1, -1, 0, -1, 5, 44, 45, 46, 46, 47, 46, 48, 49},
        {34, 85, 85, 0, -1, 5},
        {19, 112, -1, 0, -1, 5},
        {23, 106, -1, 4, 1, 5},
        {23, -1, -1, 0, 1, 5},
        {23, 107, -1, 0, 1, 5},
        {23, 110, -1, 2, 1, 5},
        {24, 112, -1, 0, -1, 5, 19, 20, 21, 22},
        {25, 113, -1, 0, 1, 5},
        {-1, 114, -1, 0, -1, 5},
        {23, 106, 106, 0, -1, -1, 37, 38, 39, 85, 41},
        {23, 106, -1, 0, -1, -1, 37, 38, 86, 41},
        {7, -1, -1, 4, 1, 5},
        {31, -2, -1, 4, 1, 5},
        {7, -1, -1, 4, 1, 5},
        {32, -2, -1, 4, 1, 5},
        {7, -1, -1, 4, 1, 5},
        {33, -2, -1, 4, 1, 5},
        {28, 238, -1, 10, 1, 5},
        {28, -2, -1, 9, 1, 5},
        {28, -1, -1, 4, 1, 5},
        {28, -1, 81, 0, 1, 5, 50, 52, 51},
        {7, -1, 4, 0, 1, 5, 23, 24, 25, 26, 26, 28, 29, 30},
        {38, -1, 4, 4, 1, 5},
        {9, 29, 29, 0, -1, 5, 64, 57},
        {10, 31, 31, 0, 1, 5, 58, 59, 60, 61, 62, 52, 52, 52},
        {10, 429, -1, 2, 1, 5},
        {10, 430, -1, 2, 1, 5},
        {10, 431, -1, 2, 1, 5},
        {10, 432, -1, 2, 1, 5},
        {10, -2, -1, 1, 1, 5},
        {11, 32, 32, 12, 1, 5},
        {12, 33, 33, 0, 1, 5, 65, 67, 66},
        {12, 34, -1, 10, 1, 5},
        {12, -2, -1, 9, 1, 5},
        {12, -1, -1, 4, 1, 5},
        {40, -2, 299, 0, 3, -1, 69},
        {5, 300, -1, 5, 1, -1},
        {41, -2, 301, 4, 1, 5, 52, 77, 52, 71},
        {41, -2, -1, 0, 1, 5},
        {41, -2, 251, 4, 1, 5, 73, 75, 52, 76, 52, 82},
        {41, 307, -1, 10, 1, 5},
        {42, -2, -1, 4, 1, 5},
        {43, -2, -1, 4, 1, 5},
        {41, -2, -1, 2, 1, 5},
        {41, 302, -1, 5, 1, 5},
        {41, -2, -1, 4, -1, 5, 79},
        {41, 308, -1, 5, 1, 5},
        {41, -2, 251, 4, 1, -1, 73, 75, 52, 76, 52, 82},
        {44, -2, -1, 10, 1, 5},
        {44, -2, -1, 10, 1, 5},
        {46, 298, -1, 5, 1, 5},
        {46, -2, 299, 0, 3, -1, 83},
        {47, 343, -1, 0, -1, 5},
        {47, 344, -1, 0, -1, 5},
        {6, 245, -1, 2, 1, 5},
        {0, -1, -1, 15, -2},
        {48, 389, 389, 0, -1, 5, 90, 52, 52, 52, 52},
        {48, -2, -1, 6, -1, 5, 91},
        {49, 389, 389, 0, -1, 5, 92, 94, 96, 100},
        {50, 390, 390, 0, -1, 5, 90, 52, 52, 52, 52},
        {51, 390, 390, 0, -1, 5, 52, 102, 52, 103, 104, 105},
        {52, 391, 391, 0, -1, 5, 90, 52, 52, 52, 52},
        {53, 391, 391, 0, -1, 5, 52, 102, 52, 103, 104, 105},
        {54, 392, 392, 0, -1, 5, 90, 52, 52, 52, 52},
        {55, 392, 392, 0, -1, 5, 52, 102, 52, 103, 104, 105},
        {56, 393, 393, 0, 1, 5, 90, 52, 52, 52, 52},
        {57, 393, 393, 0, 1, 5, 52, 102, 52, 103, 104, 105},
        {58, 394, 394, 0, -1, 5, 90, 52, 52, 52, 52},
        {59, 394, 394, 0, -1, 5, 52, 102, 52, 103, 104},
        {60, -2, -1, 4, 1, 5},
        {61, -2, -1, 13, 1, 5},
        {62, -2, -1, 0, 1, 5},
        {63, -2, -1, 0, 1, 5},
        {64, 395, 395, 0, 1, 5},
        {65, 415, 415, 5, 1, 5},
        {66, 396, 396, 0, 1, 5},
        {67, 415, 415, 5, 1, 5},
        {68, 397, 397, 0, 1, 5},
        {69, 415, 415, 5, 1, 5},
        {70, 398, 398, 0, 1, 5},
        {71, 415, 415, 5, 1, 5},
        {72, 399, 399, 0, 1, 5},
        {73, 415, 415, 5, 1, 5},
        {74, 400, 400, 0, 1, 5},
        {75, 415, 415, 5, 1, 5},
        {76, 401, 401, 0, 1, 5},
        {77, 415, 415, 5, 1, 5},
        {78, 402, 402, 0, 1, 5},
        {79, 415, 415, 5, 1, 5},
        {80, 403, 403, 0, 1, 5},
        {81, 415, 415, 5, 1, 5},
        {82, 404, 404, 0, 1, 5},
        {83, 415, 415, 5, 1, 5},
        {84, 405, 405, 0, 1, 5},
        {85, 406, 406, 0, 1, 5},
        {86, 407, 407, 0, 1, 5},
        {87, 408, 408, 0, 1, 5},
        {88, 409, 409, 0, 1, 5},
        {89, 410, 410, 0, 1, 5},
        {90, 411, 411, 0, 1, 5},
        {91, 412, 412, 0, 1, 5},
        {92, 487, -1, 0, -1, 5, 136, 137, 138, 139, 140},
        {92, 487, -1, 4, 1, 5},
        {93, 39, -1, 0, 1, 5},
        {94, 41, -1, 0, -1, 5},
        {92, 15, -1, 2, 1, 5},
        {95, 31, -1, 0, -1, 5},
        {96, 38, -1, 0, -1, 5},
        {97, 285, -1, 0, 1, -1, 142, 143, 144, 139},
        {97, 279, -1, 4, 1, -1},
        {98, -2, -1, 0, 1, -1},
        {99, 87, -1, 0, 1, -1},
        {36, 101, 101, 0, 1, 5, 12, 12, 12, 12, 12, 12, 12}
    };

    static boolean screenFlag = false;
    static boolean redrawAll = true;
    static boolean redrawPending = false;
    static boolean fullRedraw = false;
    static boolean firstFrame = true;
    /**
     * Starts null, so reading its elements needs a null check until an array is assigned.
     */
    static int[] clipRect = null;

    public static boolean isLandscape;

    /**
     * These two Image and two Graphics references start null, and nothing in this class assigns
     * them.
     */
    static Image backBuffer = null;
    static Graphics backGraphics = null;
    static Image backImage = null;
    static Graphics backGraphics2 = null;
    /**
     * Both start null, with no length fixed here.
     */
    static int colorBuffer[] = null;
    static int alphaBuffer[] = null;
    /**
     * Idle time summed in drawPlayerBoard; reaching 3000 starts the blink and lets the idle prompt
     * show.
     */
    public static int gridLeft = 0;
    public static int gridTop = 0;
    public static int blinkCount = 0;
    public static boolean autoScroll = true;
    public static boolean gameOver2 = false;
    /**
     * Besides its role in setState(1), this holds the phase saved by beginSlide, which the slide
     * handlers restore when the panel finishes sliding back out.
     */
    /**
     * Starts at -1, outside any array index range, as do infoIndex, elapsedTicks2 and anchorIndex
     * below; indexing with any of them needs a range check first.
     */
    public static byte difficulty = -1;
    public static boolean debugMode = false;
    public static boolean inPreview = false;
    public static boolean bonusActive = false;
    /**
     * Horizontal anchor of the sliding panel's text. It starts at SaveLayout.startX and is clamped
     * near SaveLayout.endX.
     */
    public static int centerX = 0;
    public static int menuSelection = 0;
    /**
     * Signed step applied each update. A value of 32 slides the panel in, because centerX falls;
     * -32 slides it back out until centerX passes SaveLayout.startX.
     */
    public static int menuCount = 0;
   /**
    * Number of entries in buttonLabelIds, buttonIconIds, buttonLabels and buttonStates that
    * layoutButtons last filled; slots past this count keep stale values from an earlier layout.
    */
    public static int buttonCount = 0;
    /**
     * buttonLabelIds, buttonIconIds, buttonLabels and buttonStates all have five slots, so an
     * index shared across them must stay in 0..4; buttonLabels starts as five null Strings.
     */
    public static int[] buttonLabelIds = new int[5];
    public static int[] buttonIconIds = new int[5];
    public static String[] buttonLabels = new String[5];
    public static int[] buttonStates = new int[5];
    /**
     * Set to -1 while the info panel shows its button list. Otherwise it is the index of the
     * button whose details are shown.
     */
    public static int infoIndex = -1;
    public static boolean cancelPressed = false;
    public static boolean boardDirty = false;
    /**
     * Set to zero when phase 3 is entered from phase 2.
     */
    public static int blinkTick = 0;
    public static boolean inputLocked2 = false;
    /**
     * The player's answers, compared entry by entry with chosenItems. An entry of -1 marks a
     * position still unfilled.
     */
    /**
     * Set to all -1 when phase 2 starts. Phase 5 uses slot 0 as an index into itemNames, so that
     * slot must hold a valid index by then whenever footerId is not -1.
     */
    /**
     * Every slot is reset to -1 when buildLevelList starts a level from scratch.
     */
    /**
     * chosenSequence and chosenItems hold five ints each, all zero at load.
     */
    private static int[] chosenSequence = new int[5];

	// for each entry of the taken list, the slot it was placed in
    private static int[] chosenItems = new int[5];
    /**
     * These four nine-row arrays are declared with no second dimension, so every row starts null
     * and must be allocated before its elements are touched; valid row indices are 0..8.
     */
    private static byte[][] cellIdsA = new byte[9][];
    private static int[][] cellValuesA = new int[9][];
    private static byte[][] altScripts = new byte[9][];
    private static int[][] altArgs = new int[9][];
    /**
     * Unlike the jagged arrays above, these three are fully allocated nine-int arrays, so their
     * elements read as zero at once.
     */
    public static int[] cellCounts = new int[9];
    public static int[] cellWeights = new int[9];
    public static int[] cellScores = new int[9];
    public static int elapsedTicks2 = -1;
    public static int moveDirection = 0;
    public static int charIndex2 = 0;
	/**
	 * Highest page index whose text has been fully revealed; pages at or below it are shown whole
	 * at once.
	 */
    public static int anchorIndex = -1;
    public static boolean canUndo = false;
    public static boolean canRedo = false;
    public static boolean autoPlay2 = false;
	/**
	 * Number of lines the revealed text is scrolled up by; choiceMax is how far it can go.
	 */
    public static int choiceSelected = 0;
    public static int choiceMax = 0;

    public static boolean overflowSet = false;

    public static boolean isLastVisible = false;

    public static int menuIndex = 0;

    public static int menuPage = 0;

    /** Argument byte count of each script command, indexed by opcode - 70. */
    /**
     * Holds 54 entries with values from 0 to 6.
     */
    static final byte[] layoutCodes = new byte[]{
        (byte) 0, (byte) 0, (byte) 3, (byte) 5, (byte) 1, (byte) 4, (byte) 1, (byte) 1, (byte) 0, (byte) 1, (byte) 2, (byte) 1, (byte) 1, (byte) 3, (byte) 2, (byte) 1, (byte) 1, (byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 1, (byte) 1, (byte) 2, (byte) 2, (byte) 0, (byte) 1, (byte) 0, (byte) 2, (byte) 2, (byte) 1, (byte) 3, (byte) 3, (byte) 2, (byte) 2, (byte) 3, (byte) 3, (byte) 0, (byte) 6, (byte) 5, (byte) 5, (byte) 4, (byte) 4, (byte) 0, (byte) 0, (byte) 3, (byte) 0, (byte) 1, (byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 1
    };

    /**
     * stepScript stops when a command sets this to 5, 3 or 6; processKey closes the last page only
     * when it is 4; startScript and stepScript set it to 8.
     */
    /**
     * Current phase number; 8 means idle, as set by finishPhase and tested by isNotIdle.
     */
    /**
     * Evaluates to 8, the last valid index of the nine-element arrays in this class.
     */
    private static int animStep = 9 - 1;

    /**
     * One animation frame index per board cell, advanced by drawSlot while animating3 is set.
     */
    public static int[] buttonStates2 = new int[9];

    public static boolean animating3 = false;

    public static boolean altMode = false;

    /**
     * All nine AnimatedSprite slots start null; slotFrames and slotCounts share its length of nine.
     */
    public static AnimatedSprite[] itemPool = new AnimatedSprite[9];

    public static int[] slotFrames = new int[9];

    public static int[] slotCounts = new int[9];

    public static SpriteSheet currentActor = null;

    public static boolean gameOver3 = false;

    public static boolean actorMoving = false;

    /**
     * dirDx and dirDy hold nine entries each, with values from 0 to 3, while dirTurn holds ten,
     * with values from 0 to 2; index 9 exists only in dirTurn.
     */
    static final int[] dirDx = {0, 2, 3, 1, 0, 1, 0, 2, 3};
    static final int[] dirDy = {0, 0, 1, 0, 3, 2, 0, 2, 0};
    static final int[] dirTurn = {0, 1, 0, 2, 1, 2, 1, 2, 2, 1};

    public static boolean busy2 = true;

    private static int limitCount = 3;

    private static boolean gridReady = true;

    /**
     * Only the first historyLength entries are searched by isUnlocked.
     */
    /**
     * Eight int slots, all zero at load, so valid indices run 0..7.
     */
    public static int[] keyHistory = new int[8];

    public static int historyLength = 0;

    /**
     * Seven entries that rise by one from 188 to 193 and then skip to 195.
     */
    public static final short[] glyphSetA = {
        188, 189, 190, 191, 192, 193, 195
    };

    /**
     * Maps the second argument byte of command 80 to a string ID.
     */
    /**
     * Nine entries; 195 also appears in glyphSetA.
     */
    public static final short[] effectTable = {
        111, 112, 113, 114, 115, 195, 272, 273, 274
    };

    /**
     * Holds 57 entries from 373 to 485 in steps of 2, since (485 - 373) / 2 + 1 = 57. Entry i
     * equals 373 + 2i, and inserting a value breaks that formula for every later index.
     */
    public static final short[] glyphSetC = {
        373, 375, 377, 379, 381, 383, 385, 387, 389, 391, 393, 395, 397, 399, 401, 403, 405, 407, 409,
        411, 413, 415, 417, 419, 421, 423, 425, 427, 429, 431, 433, 435, 437, 439, 441, 443, 445, 447, 449, 451,
        453, 455, 457, 459, 461, 463, 465, 467, 469, 471, 473, 475, 477, 479, 481, 483, 485
    };

    /**
     * Follows the same stride: entry i equals 344 + 2i for i in 0..9, ending at 362.
     */
    public static final short[] glyphSetD = {
        344, 346, 348, 350, 352, 354, 356, 358, 360, 362
    };

    /**
     * offsetX, offsetY and offsetLinks each hold 18 entries, so one index in 0..17 is valid in all
     * three.
     */
    static final int offsetX[] = {25, 18, 35, 18, 79, 47, 85, -55, -35, -15, -5, -40, 45, -35, 69, 47, 25, 28};

    static final int offsetY[] = {-6, -39, 10, -44, 17, -38, 9, 31, 11, 45, -3, 45, -7, 31, -15, -37, -18, -46};

    /**
     * Read in pairs per slot; element slot*2 is the base animation frame for that slot's pooled
     * sprite.
     */
    /**
     * The odd positions are 0 in the first five pairs and 1 in the last four. The even positions
     * go 0, 0, 9, 18, 27 and then back down through 27, 18, 9 to 0.
     */
    static final int offsetLinks[] = {0, 0, 0, 0, 9, 0, 18, 0, 27, 0, 27, 1, 18, 1, 9, 1, 0, 1};

    /**
     * Indexed by a type id nibble; gives how many 16-bit values follow that id in a cell record,
     * where 0 means none.
     */
    /**
     * Ten entries, with 1 only at indices 0, 1 and 6.
     */
    static final short countTable[] = {1, 1, 0, 0, 0, 0, 1, 0, 0, 0};

    /**
     * Indexed by an id nibble in the group and cell lists; a value of 1 or more means a 16-bit
     * value follows that id.
     */
    /**
     * Four entries, with 1 only at indices 2 and 3.
     */
    static final short[] shapeFlagsB = {0, 0, 1, 1};

    /**
     * Holds 86 entries: 58 false, then a single run of 16 true at indices 58 to 73, then 12 false.
     * Re-count these boundaries after any edit.
     */
    static final boolean isCompressed[] = {
        false, false, false, false, false, false, false, false, false, false, false, false, false,
        false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
        false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
        false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
        true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, false,
        false, false, false, false, false, false, false, false, false, false, false
    };

    /**
     * The row length for currentSet sizes extraA2 and effectParams and can cap the item count in
     * loadLevel.
     */
    /**
     * Rows hold from 2 to 10 entries, such as {263, 264} and {0, 1, ..., 9}, and values repeat
     * across rows, so each row's own length bounds the column index.
     */
    static final short[][] pageSizes = {
        {226, 227, 228, 229, 230},
        {155, 157, 159, 160, 162},
        {159, 160, 162, 169},
        {157, 162, 170},
        {157, 162, 171},
        {155, 157, 162},
        {263, 264, 170},
        {263, 264, 171},
        {327, 328},
        {172, 173, 174, 175},
        {175, 177, 178},
        {172, 174, 175, 178},
        {177, 178, 180},
        {176, 178, 179},
        {172, 173, 174, 179},
        {182, 183, 184, 185},
        {179, 181, 186},
        {179, 181, 187},
        {265, 266, 267, 268},
        {218, 222, 217, 215, 223},
        {198, 196, 200},
        {218, 222, 217, 215, 219},
        {196, 197, 198, 200},
        {196, 197, 198},
        {196, 199, 198, 200},
        {197, 196, 198, 200, 223},
        {197, 196, 198, 200, 199},
        {200, 196, 198, 201, 199},
        {200, 199, 198, 197},
        {196, 197, 199, 200},
        {198, 196, 200},
        {199, 197, 200},
        {241, 232, 243, 240},
        {239, 242, 233, 237},
        {242, 235, 238, 236},
        {244, 245, 246, 235},
        {116, 117, 118, 119},
        {120, 121, 122, 123},
        {120, 121, 124, 125},
        {126, 127, 128, 129, 130, 131},
        {120, 121, 122},
        {121, 122, 123},
        {247, 248, 249},
        {251, 252, 253, 254},
        {255, 256, 257, 258},
        {259, 260, 261, 262},
        {263, 264},
        {269, 270, 271},
        {272, 273, 274},
        {275, 276, 278, 277},
        {329, 330, 332, 331},
        {333, 334, 335, 336},
        {338, 337, 339, 340},
        {332, 329, 339, 340},
        {332, 329, 331, 330, 337, 341, 342, 343},
        {332, 329, 330, 200, 196, 198},
        {332, 329, 331, 330, 198, 200, 196},
        {155, 158, 161, 272, 273, 274},
        {1, 2, 3, 4, 5},
        {0, 1, 2, 3, 4, 5},
        {3, 6, 9},
        {0, 1, 2, 3, 4, 5, 6, 7, 8, 9},
        {0, 3, 4, 5},
        {1, 4, 9, 14},
        {1, 2, 3, 4},
        {4, 41, 44},
        {4, 52, 8},
        {4, 8, 16, 32},
        {2, 4, 8, 12},
        {6, 8, 12, 16},
        {12, 13, 15},
        {20, 25, 30, 33},
        {3, 4, 5, 6},
        {22, 4, 9},
        {292, 293, 294, 295},
        {307, 305, 297, 298},
        {306, 319, 305, 308},
        {322, 307, 313, 312},
        {317, 300, 316, 318},
        {320, 319, 316, 321},
        {315, 308, 316, 317},
        {323, 324, 313, 317},
        {304, 302, 316},
        {319, 316, 299},
        {304, 303, 316},
        {322, 326, 313, 312}
    };

    /**
     * For each world and level, the ordered entries that advanceSequence walks through using
     * cursorLast.
     */
    /**
     * Indexed as [worldIndex][levelIndex]. The length of the inner array is the total shown by the
     * level counter.
     */
    /**
     * Indexed [worldIndex][levelIndex][cursorLast] to pick the pack entry that holds the level
     * data.
     */
    /**
     * The three outer groups have three, two and three rows. Every row holds ten entries except
     * the first, which holds five. Values run 0 to 74 consecutively across the rows in order, each
     * appearing once: 5 + 10 + 10 = 25 in the first group, 20 in the second and 30 in the third.
     */
    static final int frameTable[][][] = {
        {
            {0, 1, 2, 3, 4},
            {5, 6, 7, 8, 9, 10, 11, 12, 13, 14},
            {15, 16, 17, 18, 19, 20, 21, 22, 23, 24}
        },
        {
            {25, 26, 27, 28, 29, 30, 31, 32, 33, 34},
            {35, 36, 37, 38, 39, 40, 41, 42, 43, 44}
        },
        {
            {45, 46, 47, 48, 49, 50, 51, 52, 53, 54},
            {55, 56, 57, 58, 59, 60, 61, 62, 63, 64},
            {65, 66, 67, 68, 69, 70, 71, 72, 73, 74}
        }
    };

    /**
     * An item counts as disabled in moveCursor2 and drawMenuItems only when all of these bits are
     * set, but setItems' fallback search skips items with any of them set.
     */
    /**
     * Integer.MIN_VALUE is 0x80000000, with only the sign bit set. OR-ing it into a small id makes
     * the int negative while the low bits keep the id, and x & 0x7FFFFFFF recovers the id. Because
     * the field is non-final, arrays built from it at load keep the value it had then.
     */
    public static int excludeMask = Integer.MIN_VALUE;

    /**
     * Items whose flag word has any of these bits are dropped by setItems before they reach
     * itemFlags.
     */
    /**
     * 536870912 is 0x20000000, which is bit 29 alone.
     */
    public static int flagBitHalf = 536870912;

    /**
     * Cleared from a flag word to get the string id passed to getString.
     */
    /**
     * -268435456 is 0xF0000000, the top four bits, so it covers both excludeMask's bit 31 and
     * flagBitHalf's bit 29.
     */
    public static int flagBitMask = -268435456;

    /**
     * Only its length is read here: levelSizes.length - 1 is the group index used for the screen 59
     * list and for action codes 84 to 91.
     */
    /**
     * Declared final, yet startLevelSelect changes its elements in place to turn excludeMask bits
     * on or off.
     */
    /**
     * Rows of the level list; buildLevelList sets or clears excludeMask in each row from its
     * status check.
     */
    /**
     * Reads excludeMask at class load, so that field must stay declared above this one. For
     * example, 51 | Integer.MIN_VALUE gives -2147483597, which leaves 50 in the first slot as the
     * only non-negative entry.
     */
    static final int levelSizes[] = {50, 51 | excludeMask, 52 | excludeMask, 53 | excludeMask, 54 | excludeMask};

    /**
     * codeTypes and codeKinds have three entries each, matching the three rows of levelStars,
     * levelLayouts and levelData3.
     */
    static final short codeTypes[] = {0, 1, 2};

    /**
     * Number of codes in each group. Prefix sums of these values locate both unlock bits and menu
     * rows.
     */
    /**
     * Number of levels in each of the first three tiers, summed in order by tierOf and tierIndex.
     */
    /**
     * Level count per world, indexed by world; globalIndex sums it, and updateState5 uses it to
     * wrap to the next world.
     */
    static final byte codeKinds[] = {3, 2, 3};

    /**
     * These three tables have rows of 3, 2 and 3 entries, so column 2 exists in rows 0 and 2 but
     * not in row 1.
     */
    static final short levelStars[][] = {{57, 55, 56}, {41, 2}, {57, 2, 41}};

    /**
     * Its values run 6 through 13 consecutively across the rows.
     */
    static final short levelLayouts[][] = {{6, 7, 8}, {9, 10}, {11, 12, 13}};

    static final short levelData3[][] = {{55, 57, 80}, {92, 51}, {7, 12, 30}};

    /**
     * lookupTable[i] equals i for every i in 0..7, so a lookup through it returns the index
     * unchanged.
     */
    static final short lookupTable[] = {0, 1, 2, 3, 4, 5, 6, 7};

    /**
     * menuTextIds and pauseTextIds hold three ids each and share the last one, 88.
     */
    public static int[] menuTextIds = new int[]{286, 87, 88};

    public static int[] pauseTextIds = new int[]{91, 92, 88};

    public static boolean animFlag = true;

    public static int returnState = 0;

    public static boolean exitFlag = false;

    public static boolean musicPaused = false;

    public static boolean insurance = false;

    public static boolean bossFightActive = false;

    public static boolean flashOn = false;

    /**
     * These six arrays hold 18 entries each, matching offsetX and offsetY. Despite their names,
     * the values run from 30 to 457, past a single byte's 0..255.
     */
    static final int[] colorR = new int[]{250, 389, 158, 367, 43, 340, 50, 195, 152, 137, 323, 142, 431, 180, 447, 344, 340, 385};
    /**
     * Read as x,y pairs per slot (slot*2 and slot*2+1) and used as endpoints when icons are moved
     * between slots.
     */
    static final int[] colorG = new int[]{268, 328, 142, 304, 92, 312, 102, 218, 179, 179, 308, 152, 407, 192, 397, 316, 342, 324};
    static final int[] colorB = new int[]{254, 389, 142, 390, 35, 348, 30, 194, 135, 128, 342, 133, 457, 180, 454, 352, 350, 381};
    static final int[] colorA = new int[]{242, 297, 154, 335, 73, 297, 75, 200, 144, 170, 315, 174, 388, 183, 385, 297, 337, 355};
    static final int[] colorLight = new int[]{251, 330, 135, 334, 70, 295, 73, 205, 150, 165, 327, 170, 395, 190, 404, 300, 335, 354};
    static final int[] colorDark = new int[]{252, 331, 136, 324, 59, 314, 77, 225, 150, 180, 327, 188, 397, 210, 406, 282, 335, 353};

    /**
     * Rows alternate five and four entries and list A to Z in order once, with '#' last: 5 + 4 + 5
     * + 4 + 5 + 4 = 27 cells. Column 4 exists only in even rows.
     */
    static final char letterGrid[][] = {
        {'A', 'B', 'C', 'D', 'E'},
        {'F', 'G', 'H', 'I'},
        {'J', 'K', 'L', 'M', 'N'},
        {'O', 'P', 'Q', 'R'},
        {'S', 'T', 'U', 'V', 'W'},
        {'X', 'Y', 'Z', '#'}
    };

	/**
	 * Column and row of the letter key last touched, both -1 when no key is pending.
	 */
    /**
     * Like pointerX and pointerY below, this starts at -1 rather than 0. A test against
     * -1 therefore tells the load-time value apart from a real index or coordinate of 0.
     */
    static int lastKey2 = -1;

    static int lastAction = -1;

    /**
     * With timedOut, a pending confirm only fires once more than 500 ms have passed since
     * this time.
     */
	/**
	 * Compared against the clock in updateState2: a timed-out dialog confirms itself once more
	 * than 500 ms have passed since this time.
	 */
	/**
	 * Compared against System.currentTimeMillis in phase 15 to allow 500 ms after a timeout.
	 */
    /**
     * With timedOut set, the results screens accept a confirm without any key once more than 500
     * ms have passed since this time.
     */
	/**
	 * Set together with timedOut whenever a release confirms the highlighted entry.
	 */
    static private long lastInputTime = 0;

    /**
     * When set, the selected menu entry blinks. Input is then honoured only within 500 ms of
     * lastInputTime; after that the slide handlers treat the current choice as confirmed.
     */
    static boolean timedOut = false;

	/**
	 * Height of one list button, also the minimum horizontal travel that counts as a hold in
	 * updateHoldState.
	 */
    static int buttonHeight = 56;

    static int hintCount = 0;

    static int missCount = 0;

    static int hitCount = 0;

    static int comboBest = 0;

	/**
	 * Live pointer position; pointerReleased sets both to -1, which fails pointerInRect for any
	 * rectangle with x at or above -1.
	 */
    public static int pointerX = -1;
    public static int pointerY = -1;

    /**
     * extraSprites has 41 slots and actorQueue has 6, all starting null.
     */
    public static SpriteSheet[] extraSprites = new SpriteSheet[41];

    public static SpriteSheet[] actorQueue = new SpriteSheet[6];

    /**
     * A long literal of 4000; it is non-final, so it can be reassigned.
     */
    public static long bannerMs = 4000L;

    /**
     * The letters of the digit keys '0' to '9' in multi-tap order, for updateNameEntry.
     */
    static final char[][] keyChars = {{'0'}, {'1'}, {'A', 'B', 'C', '2'}, {'D', 'E', 'F', '3'}, {'G', 'H', 'I', '4'},
                {'J', 'K', 'L', '5'}, {'M', 'N', 'O', '6'}, {'P', 'Q', 'R', 'S', '7'}, {'T', 'U', 'V', '8'},
                {'W', 'X', 'Y', 'Z', '9'}};

    // Tables built during class initialization but never stored
    static {
        int[] outlineOffsets = {-25, -55, 12, -40, 24, -35, 24, 29, 12, 39, -12, 39, -24, 29, -24, -35, -12, -40};
        boolean[] countFlags = {true, true, true, true, true, true, false, true, true, true};
        boolean[] shapeFlags = {true, true, true, false};
        int[] flaggedIds = {0x1d | excludeMask, 32, 0x2d | excludeMask, 0x23 | excludeMask, 0x24 | excludeMask, 0x25 | excludeMask, 38};
        int[][] levelGroups = {{59, 60, 61}, {62, 63}, {65, 66, 67}};
        int[] repeatedIds = {291, 291, 291, 291, 291, 291, 291, 291};
        int[] flaggedIds2 = {39, 0x28 | excludeMask, 0x24 | excludeMask, 41, 31};
        int[] pairIds = {56, 57};
        // Stored: the rows of the quiz results list (finishLevel).
        bonusTable = new int[] {89, 90, 88};
    }


/**
 * Runs a card table's per-frame HUD drawing and a hidden digit-code input. Key presses become
 * digits in a rolling five-digit buffer, and a confirm key matches the buffer against fixed codes
 * that set static flags. Panel drawing reads two static icon slots, currentLevel2 on the left and
 * frameCounter2 on the right, which the icon setters write; demo and boss modes override them for
 * one draw and then restore them. A 60-entry history feeds a line graph, and a score list slides
 * in through a static animFrame state machine whose size comes from measured names and chip
 * amounts. Progress bars, paged text with arrows and tile star rows share static sprite and font
 * arrays.
 */
	// Clears every cheat flag and sets the limit so that the buffer keeps the last five digits.
	private static void resetCheatState() {
		musicEnabled = false;
		cheatOptionA = false;
		cheatOptionB = false;
		cheatOptionC = false;

		Engine.cheatAllIn = false;
		Engine.cheatBuffer = 0;
		Engine.cheatLimit = 1;
		for (int i = 1; i < 5; i++) {
			cheatLimit *= 10;
		}
	}

	/**
	 * Trims the buffer below cheatLimit before shifting, so with cheatLimit 10000 it keeps at most
	 * five digits: buffer 12345 plus digit 6 gives 12345 % 10000 = 2345, then 23456. A cheatLimit
	 * of 0 would divide by zero, which is why checkCheatKeys returns early in that case.
	 */
	private static void appendCheatDigit(int i) {
		cheatBuffer %= cheatLimit;
		cheatBuffer = cheatBuffer * 10 + i;
	}

	// Applies the cheat code typed so far, then clears the buffer.
	private void applyCheat() {
		// Only an exact match of the whole buffer does anything. Any other value falls through
		// with no effect, and the buffer is still cleared below.
		switch (Engine.cheatBuffer) {
			case 13137:
				cheatOptionA = false;
				cheatOptionB = true;
				break;
			case 14321:
				cheatOptionA = true;
				cheatOptionB = false;
				break;
			case 71398:
				cheatOptionC = true;
				break;
			case 19731:
				musicEnabled = true;
				break;
			case 12341:
				// The loop body runs once and needs cardData[0] to exist with at least two
				// entries. It sets the low 24 bits of the first value and overwrites the second.
				Engine.cheatCounter = -1;
				for (int i = 0; i < 1; i++) {
					cardData[0][0] |= 0xffffff;
					cardData[0][1] = 10000000;
				}
				break;
			case 35719: {
				cheatAllIn = !cheatAllIn;
				new StringBuffer().append("CHEAT :: ALL_IN: ").append(cheatAllIn).toString();
				break;
			}
		}
		// The buffer is cleared after every confirm, even a failed one, so each code must be typed
		// again from scratch.
		Engine.cheatBuffer = 0;
	}

	/**
	 * Does nothing until resetCheatState has set a non-zero limit, which also avoids a modulo by
	 * zero in appendCheatDigit. Keys are tested in a fixed order, so several keys pressed in one
	 * call append their digits in ascending order, and the confirm check runs last. Keys 1 to 4
	 * give the same digits as keys 8, 10, 12 and 14.
	 */
	private void checkCheatKeys() {
		if (Engine.cheatLimit == 0) {
			return;
		}
		if (isKeyPressed(6)) {
			appendCheatDigit(0);
		}
		if (isKeyPressed(7)) {
			appendCheatDigit(1);
		}
		if (isKeyPressed(8) || isKeyPressed(1)) {
			appendCheatDigit(2);
		}
		if (isKeyPressed(9)) {
			appendCheatDigit(3);
		}
		if (isKeyPressed(10) || isKeyPressed(3)) {
			appendCheatDigit(4);
		}
		if (isKeyPressed(11)) {
			appendCheatDigit(5);
		}
		if (isKeyPressed(12) || isKeyPressed(4)) {
			appendCheatDigit(6);
		}
		if (isKeyPressed(13)) {
			appendCheatDigit(7);
		}
		if (isKeyPressed(14) || isKeyPressed(2)) {
			appendCheatDigit(8);
		}
		if (isKeyPressed(15)) {
			appendCheatDigit(9);
		}
		if (isKeyPressed(16)) {
			applyCheat();
		}
	}

	/**
	 * When cheatsDisabled is set, the right slot is forced to -1, which drawPanels treats as
	 * empty. The left slot is never overridden this way.
	 */
	private static void setPanelIcons(int left, int right) {
		if (cheatsDisabled) {
			right = -1;
		}
		Engine.currentLevel2 = left;
		Engine.frameCounter2 = right;
	}

	private static void setLeftIcon(int i) {
		Engine.currentLevel2 = i;
	}

	private static void setRightIcon(int i) {
		if (cheatsDisabled) {
			i = -1;
		}
		Engine.frameCounter2 = i;
	}

	/**
	 * Draws only while the hint is visible, play is manual, cancel is not pressed, and phase is 7
	 * to 9. While hintTimer is non-negative it counts down once per call, and the icon is hidden
	 * whenever the remainder mod 30 is below 9. For example, 10 becomes 9 and the icon is drawn,
	 * while 9 becomes 8 and it is hidden. Going from 0 to -1 also hides it, because Java's
	 * remainder of -1 is -1. After that, the icon is drawn steadily.
	 */
	private void drawStatusIcon(boolean right) throws Exception {
		if (!Table.slideRequested) {
			return;
		}
		if (autoPlay || cancelPressed) {
			return;
		}
		if (phase < 7 || phase > 9) {
			return;
		}
		drawButtonColumn(screenWidth() - 64, screenHeight() - 54, 1, 0, 3, (hudSprites[8].getAnchorY(1)), hudSprites[8].getAnchorX(1));
		if (Table.hintTimer >= 0) {
			Table.hintTimer--;
			// blinking: hidden for part of every 30 ticks
			if (Table.hintTimer % 30 < 9) {
				return;
			}
		} else {
			if (!right) {
				hudSprites[0].paintFrameParts(Rng.graphics, 28, 1, screenHeight() - 1, 0, 0, 0);
			} else {
				hudSprites[0].paintFrameParts(Rng.graphics, 28, screenWidth() - (hudSprites[0].getAnchorX(5) + 1), screenHeight() - 1, 0, 0, 0);
			}
			return;
		}
		if (!right) {
			hudSprites[0].paintFrameParts(Rng.graphics, 28, 1, screenHeight() - 1, 0, 0, 0);
		} else {
			hudSprites[0].paintFrameParts(Rng.graphics, 28, screenWidth() - (hudSprites[0].getAnchorX(5) + 1), screenHeight() - 1, 0, 0, 0);
		}
	}

	/**
	 * Slot values select what is drawn. -1 draws nothing. 4 draws frame 29 or 12 depending on
	 * whether the pointer is over the panel, and is skipped in phases 18 to 20. 9 draws frame 5
	 * and 11 draws the blinking status icon, both over a background. Any other value is used as an
	 * index into labels3, so it must be in range. In demo mode, or in a boss fight on screen 16
	 * without autoplay, the slots are saved and then overwritten for this draw only. In demo mode,
	 * the default case returns early before any setter runs, so skipping the restore there leaves
	 * the slots unchanged.
	 */
	private void drawPanels() throws Exception {
		int _currentLevel = -1;
		int _frameCounter = -1;
		if (demoMode2) {
			_currentLevel = currentLevel2;
			_frameCounter = frameCounter2;
			switch (phase) {
				case 0:
				case 17:
				case 21:
				case 22: {
					setPanelIcons(-1, 2);
					break;
				}
				case -1: {
					break;
				}
				default: {
					if (roundState == 1) {
						setPanelIcons(-1, 5);
						break;
					}
					return;
				}
			}
		} else if (bossFightActive && Rng.gameState == 16 && !autoPlay) {
			_currentLevel = currentLevel2;
			_frameCounter = frameCounter2;
			if (roundState == (byte) 2 || roundState == (byte) 4 || roundState == (byte) 3) {
				setPanelIcons(-1, 5);
			} else {
				setPanelIcons(1, 5);
			}
		}
		// insurance empties both slots and clears itself, so it acts on a single draw. Outside the
		// two saving modes nothing restores the slots, so they stay at -1 after this call.
		if (insurance) {
			setPanelIcons(-1, -1);
			insurance = false;
		}
		if (!(currentLevel2 <= -1)) {
			if (currentLevel2 == 9 || currentLevel2 == 11) {
				drawButtonColumn(0, screenHeight() - 54, 1, 0, 3, (hudSprites[8].getAnchorY(3)), hudSprites[8].getAnchorX(3));
			}

			if (currentLevel2 == 4) {
				if (phase != 18 && phase != 19 && phase != 20) {
					if (pointerInRect(0, screenHeight() - 54, 64, hudSprites[8].getAnchorX(3))) {
						hudSprites[0].paintFrameParts(Rng.graphics, 29, 32 - (hudSprites[0].getAnchorX(29) >> 1), (screenHeight() - 54) + 27 + (hudSprites[0].getAnchorY(29) >> 1) + 1, 0, 0, 0);

					} else {
						hudSprites[0].paintFrameParts(Rng.graphics, 12, 32 - (hudSprites[0].getAnchorX(29) >> 1), (screenHeight() - 54) + 27 + (hudSprites[0].getAnchorY(29) >> 1) + 1, 0, 0, 0);
					}
				}
			} else if (currentLevel2 == 9) {
				hudSprites[0].paintFrameParts(Rng.graphics, 5, 32 - (hudSprites[0].getAnchorX(5) >> 1), (screenHeight() - 54) + 27 + (hudSprites[0].getAnchorY(5) >> 1) + 1, 0, 0, 0);
			} else {
				if (currentLevel2 == 11) {
					drawStatusIcon(false);
				} else {
					drawButtonColumn(0, screenHeight() - 52, 1, 0, 22, (hudSprites[8].getAnchorY(22)), (hudSprites[8].getAnchorX(22)));
					drawLabel(fonts[3], 1, labels3[currentLevel2], 85, (screenHeight() - 26) + 4, 3);
				}
			}
		}
		if (!(frameCounter2 <= -1)) {
			if (frameCounter2 == 4 || frameCounter2 == 9) {
				drawButtonColumn(screenWidth() - 64, screenHeight() - 54, 1, 0, 3, (hudSprites[8].getAnchorY(1)), hudSprites[8].getAnchorX(1));
			}
			if (frameCounter2 == 4) {
				if (phase != 18 && phase != 19 && phase != 20) {
					hudSprites[0].paintFrameParts(Rng.graphics, 29, ((screenWidth() - 0) - 1) - hudSprites[0].getAnchorX(29), screenHeight() - 1, 0, 0, 0);
				}
			} else if (frameCounter2 == 9) {
				hudSprites[0].paintFrameParts(Rng.graphics, 5, 32 + (screenWidth() - 64) - (hudSprites[0].getAnchorX(5) >> 1), (screenHeight() - 54) + 27 + (hudSprites[0].getAnchorY(5) >> 1) + 1, 0, 0, 0);
			} else if (frameCounter2 == 11) {
				drawStatusIcon(true);
			} else {
				drawButtonColumn(screenWidth() - 171, screenHeight() - 52, 1, 0, 22, (hudSprites[8].getAnchorY(22)), hudSprites[8].getAnchorX(22));
				drawLabel(fonts[3], 1, labels3[frameCounter2], ((screenWidth() - 0) - 0) - 85, ((screenHeight() - 0) - 56) + 30, 3);
			}
		}
		// This condition must match the one used when saving. Otherwise the override would
		// persist, or stale saved values would replace slots set elsewhere.
		if (demoMode2) {
			currentLevel2 = _currentLevel;
			frameCounter2 = _frameCounter;
		} else if (bossFightActive && Rng.gameState == 16 && !autoPlay) {
			currentLevel2 = _currentLevel;
			frameCounter2 = _frameCounter;
		}
	}

	/**
	 * Any exception thrown while drawing the panels is printed and swallowed, so the rest of the
	 * frame still draws.
	 */
	private void safeDrawPanels() {
		try {
			drawPanels();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private static void clearScreenBlack() {
		Rng.setColor(0);
		Rng.setClip(0, 0, Rng.screenWidth(), Rng.screenHeight());
		Rng.fillRect(0, 0, Rng.screenWidth(), Rng.screenHeight());
	}

	private static void clearScreenLight() {
		Rng.setColor(0x00f8f8f8);
		Rng.setClip(0, 0, Rng.screenWidth(), Rng.screenHeight());
		Rng.fillRect(0, 0, Rng.screenWidth(), Rng.screenHeight());
	}

	/**
	 * Allocates the 60 slots on first use and fills them with -1, the empty marker at which
	 * drawHistoryGraph stops. It also resets the entry count. It must run before recordHistory,
	 * which does not allocate the array.
	 */
	final void resetHistory() {
		if (history == null) {
			history = new int[60];
		}
		for (int i = 0; i < 60; i++) {
			history[i] = -1;
		}
		globalTick = 0;
	}

	/**
	 * globalTick is the number of stored entries. When all 60 are full, the array shifts left to
	 * drop the oldest value before appending, so it always holds the latest 60. A recorded value
	 * of -1 would look like an empty slot and cut the graph short.
	 */
	public final void recordHistory(int i) {
		if (globalTick == 60) {
			System.arraycopy(history, 1, history, 0, 59);
			globalTick--;
		}
		history[globalTick] = i;
		globalTick++;
	}

	private void drawHistoryGraph() throws Exception {
		int xi = 8;
		int width = 94;
		int height = 30;
		drawLabel(fonts[0], 0, Rng.getText(323), 8, 0xb, 20);

		int yi = 14 + fonts[0].getLineHeight();
		Rng.setColor(0);
		Rng.fillRect(xi, yi, width, height);
		Rng.setColor(0x00ffffff);
		Rng.drawLine(xi, height + yi, width + xi, height + yi);
		drawLabel(fonts[0], 0, "0", 8, (height + yi) + 1, 17);
		for (int i = 1; i <= 2; i++) {
			int xp = xi + ((width * i) / 2);
			Rng.drawLine(xp, height + yi, xp, (height + yi) - 3);
			// Tick labels show (globalTick - 1) / 2 times i. With 11 entries, the middle tick
			// reads 5 and the end tick reads 10.
			drawLabel(fonts[0], 0, new StringBuffer().append("").append((globalTick - 1 >> 1) * i).toString(), xp, (height + yi) + 1, 17);
		}
		Rng.drawLine(xi - 3, yi, xi, yi);
		Rng.drawLine(xi, yi, xi, height + yi);
		// A single entry would make the step below divide by zero, so only the axes are drawn.
		if (globalTick == 1) {
			return;
		}
		// horizontal step in fixed point
		int _xi = Rng.toFixed(width) / (globalTick - 1);
		int xp = -1;
		int yp = -1;
		int _max = -1;
		int _i = 0;
		// The largest value is found first so it maps to the top edge of the plot and 0 maps to
		// the bottom edge.
		for (int i = 0; i < globalTick; i++) {
			if (history[i] > _max) {
				_max = history[i];
			}
		}
		Rng.setColor(0x00ff0000);
		Rng.graphics.setClip(xi + 1, 14 + fonts[0].getLineHeight(), width - 1, height);
		for (int i = 0; i < globalTick; i++) {
			// Stops drawing at the first empty slot.
			if (history[i] == -1) {
				return;
			}
			int _x = xi + Rng.fromFixed(_xi * i);
			int _y = (yi + height) - (history[i] * height / _max);
			// The first point only sets the previous position. Lines start from the second point.
			if (xp != -1 && yp != -1 && _x != -1 && _y != -1) {
				Rng.drawLine(xp, yp, _x, _y);
			}
			xp = _x;
			yp = _y;
		}
		// Resets the clip to a fixed 480 by 800 area rather than to the screen size.
		Rng.graphics.setClip(0, 0, 480, 800);
	}

	/**
	 * animFrame drives the panel. 0 measures the content and goes straight to 2, because
	 * creditsDisplay is set to -cardWidth and then overwritten with 0. 1 slides the panel right by
	 * 4 pixels per call until x reaches 0. 2 draws the panel in place. 3 moves the panel
	 * off-screen to the left and switches to 4, which stops all drawing. When active is set, one
	 * call is used up clearing it without changing state.
	 */
	private void drawScoreList() throws Exception {
		if (counters[4] == 2) {
			return;
		}
		SpriteSheet font = fonts[0];
		int topW = hudSprites[12].getAnchorX(0);
		int topH = hudSprites[12].getAnchorY(0);
		int midW = hudSprites[12].getAnchorX(2);
		int botW = hudSprites[12].getAnchorX(3);
		// Despite their names, these four values are widths of frames 4 to 7. They are used as
		// horizontal steps for the header and footer tiles.
		int midH = hudSprites[12].getAnchorX(4);
		int topHeight = hudSprites[12].getAnchorX(5);
		int botHeight = hudSprites[12].getAnchorX(6);
		int botWidth = hudSprites[12].getAnchorX(7);
		gameState.refresh();

		if (active) {
			active = false;
		} else {
			switch (animFrame) {
				case 4:
					return;
				case 3: {
					creditsDisplay = -cardWidth;
					animFrame = 4;
					break;
				}
				case 0: {
					// measure the widest name and amount to size the panel
					int _maxWidthLeft = 0;
					int _maxWidthRight = 0;
					cardHeight = 0;
					// Counts seats from seatOrder[8] downward and stops at the first empty seat or
					// seat with zero chips. Pending chips are ignored here, unlike in the drawing
					// loops.
					for (int _j = 8; _j >= 0; _j--) {
						if (gameState.seats[Table.seatOrder[_j]] == null || gameState.seats[Table.seatOrder[_j]].getChips() == 0) {
							break;
						}
						cardHeight++;

						font.measureText(gameState.seats[Table.seatOrder[_j]].name);
						if (_maxWidthLeft < SpriteSheet.textWidth) {
							_maxWidthLeft = SpriteSheet.textWidth;
						}
						font.measureText(new StringBuffer().append("").append(getLoadingLabel(gameState.seats[Table.seatOrder[_j]].getChips())).toString());
						if (_maxWidthRight < SpriteSheet.textWidth) {
							_maxWidthRight = SpriteSheet.textWidth;
						}
					}
					// The left column gets one tile more than the widest name divides into. For
					// example, a 70-pixel name with 32-pixel tiles gives 2 + 1 = 3 tiles. The
					// right column adds middle tiles only when the widest amount plus a 10-pixel
					// margin is wider than the end cap.
					curFrame = _maxWidthLeft / topW;
					curFrame += 1;
					if (_maxWidthRight > botW) {
						Engine.animFrame2 = ((_maxWidthRight + 10) - botW) / hudSprites[12].getAnchorX(2);
						Engine.animFrame2 += 1;
					} else {
						Engine.animFrame2 = 1;
					}
					cardWidth = (curFrame * topW);
					cardWidth = (cardWidth + hudSprites[12].getAnchorX(1));
					cardWidth = (cardWidth + (Engine.animFrame2 * hudSprites[12].getAnchorX(2)));
					cardWidth = (cardWidth + botW);
					creditsDisplay = -cardWidth;
					creditsDisplay = 0;
					animFrame = 2;
					break;
				}

				case 1: {
					creditsDisplay = creditsDisplay + 4;
					if (creditsDisplay >= 0) {
						creditsDisplay = 0;
						animFrame = 2;
					}
					break;
				}
			}
		}
		int x = Engine.creditsDisplay;
		int y = Engine.lastTab;
		// The header repeats frame 4 across the width left after the cap. For example, a width of
		// 200, a cap of 20 and a tile of 30 give 6 tiles.
		int _z = (cardWidth - topHeight) / midH;
		for (int _j = 0; _j < _z; _j++) {
			hudSprites[12].paintFrameParts(Rng.graphics, 4, x, y, 0, 0, 0);
			x += midH;
		}
		hudSprites[12].paintFrameParts(Rng.graphics, 5, x, y, 0, 0, 0);
		y += hudSprites[12].getAnchorY(4);
		// Draws one background row per seat index that has chips or pending chips. The text loop
		// below applies the same filter in seatOrder order, so the number of rows matches the
		// number of text lines.
		for (int _j = 0; _j < 9; _j++) {
			if (gameState.seats[_j] == null || gameState.seats[_j].getChips() <= 0 && gameState.seats[_j].pending <= 0) {
				continue;
			}
			int xx = Engine.creditsDisplay;
			for (int _k = 0; _k < curFrame; _k++) {
				hudSprites[12].paintFrameParts(Rng.graphics, 0, xx, y, 0, 0, 0);
				xx += topW;
			}
			hudSprites[12].paintFrameParts(Rng.graphics, 1, xx, y, 0, 0, 0);
			xx += hudSprites[12].getAnchorX(1);
			for (int i = 0; i < Engine.animFrame2; i++) {
				hudSprites[12].paintFrameParts(Rng.graphics, 2, xx, y, 0, 0, 0);
				xx += midW;
			}
			hudSprites[12].paintFrameParts(Rng.graphics, 3, xx, y, 0, 0, 0);
			y += topH;
		}
		_z = (cardWidth - botWidth) / botHeight;
		x = Engine.creditsDisplay;
		for (int i = 0; i < _z; i++) {
			hudSprites[12].paintFrameParts(Rng.graphics, 6, x, y, 0, 0, 0);
			x += botHeight;
		}
		hudSprites[12].paintFrameParts(Rng.graphics, 7, x, y, 0, 0, 0);
		drawLabel(font, 1, Rng.getText(342), Engine.creditsDisplay + (cardWidth >> 1), Engine.lastTab + 0, 17);
		// ____x is where the amount column starts, and ___x is its width minus a 10-pixel margin.
		// Right-aligned amounts are anchored at their sum.
		int ____x = Engine.creditsDisplay + curFrame * topW + hudSprites[12].getAnchorX(1) + 0;
		y = Engine.lastTab + (topH >> 1) + hudSprites[12].getAnchorY(4);
		y -= 2;
		int ___x = Engine.animFrame2 * midW + botW - 10;
		for (int _j = 8; _j >= 0; _j--) {
			if (gameState.seats[Table.seatOrder[_j]] == null || gameState.seats[Table.seatOrder[_j]].getChips() <= 0 && gameState.seats[Table.seatOrder[_j]].pending <= 0) {
				continue;
			}
			// Highlighted players are drawn in font style 1, and all others in style 0.
			int i = (gameState.seats[Table.seatOrder[_j]].isVisible() ? 1 : 0);
			drawLabel(font, i, gameState.seats[Table.seatOrder[_j]].name, Engine.creditsDisplay + 0 + 8, y - 1, 6);
			String josij = getLoadingLabel(gameState.seats[Table.seatOrder[_j]].getChips());
			// amounts ending in '$' are right-aligned
			if (charCodeAt(josij, josij.length() - 1) == '\u0024') {
				drawLabel(font, i, josij, ___x + ____x, y - 1, 10);
			} else {
				drawLabel(font, i, josij, ____x + 5, y - 1, 6);
			}
			y += topH;
		}
	}

	private void drawProgressBar(int current, int target, boolean completed) throws Exception {
		// Draws a 90-pixel bar centred at y 755, filling 90 * current / target pixels: 6 of 7
		// gives 77 pixels, and the bar is fully filled once current reaches target.
		if (completed) {
			int x = 0;
			int y = 0;
			x = (screenWidth() - 90) >> 1;
			if (current >= target) {
				Rng.setColor(0x00ffcf03);
				Rng.fillRect(x, 755, 90, 3);
			} else {
				Rng.setColor(0x00d1d1d1);
				Rng.fillRect(x, 755, 90, 3);
				Rng.setColor(0x00ffcf03);
				Rng.fillRect(x, 755, 90 * current / target, 3);
			}
		} else {
			SpriteSheet carSprite = Engine.extraSprites[18];
			SpriteSheet fontSprite = fonts[3];
			SpriteSheet lightSprite = Engine.menuSprites[4];
			if (carSprite != null) {
				carSprite.setCurrentLayer(1);
				carSprite.paintFrameParts(Rng.graphics, 9, 240, 670, 0, 0, 0);
			}
			creditText = loadingText(languageIndex);
			if (fontSprite != null && creditText != null) {
				fontSprite.setCurrentLayer(4);
				fontSprite.drawText(Rng.graphics, creditText, 476, 689, 40);
			}
			// animFrame5 advances once per call and wraps to 0 at the animation's frame count.
			if (lightSprite != null) {
				lightSprite.paintSequenceFrame(Rng.graphics, 0, Engine.animFrame5, screenWidth() >> 1, 389, 0);
				Engine.animFrame5++;
				if (Engine.animFrame5 >= lightSprite.getSequenceLength(0)) {
					Engine.animFrame5 = 0;
				}
			}
		}
	}

	/**
	 * Draws only when needsRedraw is set. The up arrow shows for index 1 to count - 1 and the down
	 * arrow for index below count - 1, and each page scrolls the text by 20.
	 */
	private void drawTextEntry(String key, String text, int index, int count) throws Exception {
		if (!needsRedraw) {
			return;
		}
		if (index > 0) {
			if (index < count) {
				drawArrowHead(2, 445, 130, 30, 0x00ffffff);
			}
		}
		if (index >= 0) {
			if (index < count - 1) {
				drawArrowHead(3, 445, 715, 30, 0x00ffffff);
			}
		}

		int _dx=index * 20;
		showMessage(key);
		drawWrappedLabel(fonts[0], 0, text, 10, 150, 457, 630, _dx, 20, 20);
	}

	private void drawTextEntryClipped(String entryLabel, String editText, int currentPage, int pageCount) throws Exception {
		if (!needsRedraw) {
			return;
		}
		if (currentPage > 0) {
			if (currentPage < pageCount) {
				drawArrowHead(2, 445, 150, 30, 0x00ffffff);
			}
		}
		if (currentPage >= 0) {
			if (currentPage < pageCount - 1) {
				drawArrowHead(3, 445, 715, 30, 0x00ffffff);
			}
		}
		int _dx=currentPage * 20;
		showMessage(entryLabel);
		// The clip leaves out the bottom 142 pixels, so the scrolled text cannot overlap the star
		// rows. It is restored to the full screen before those rows are drawn.
		Rng.graphics.setClip(0, 0, screenWidth(), screenHeight() - 142);
		fonts[0].resetStepSize();
		drawLabelAt(fonts[0], 0, editText, 10, 150, 457, 650, _dx, 20);

		Rng.graphics.setClip(0, 0, screenWidth(), screenHeight());
		menuSprites[1].setCurrentLayer(0);
		showLevelStats(currentPage * 20);
	}

	private void showLevelStats(int scrollPos) throws Exception {
		// Only offsets 0, 20 and 40 draw rows, so any other page shows text without star rows.
		switch (scrollPos) {
			case 0:
				drawStarRow(200, buildStatLines(207), 5);
				drawStarRow(315, buildStatLines(208), 5);
				drawStarRow(430, buildStatLines(209), 4);
				drawStarRow(550, buildStatLines(210), 5);
				break;
			case 20:
				drawStarRow(200, buildStatLines(211), 5);
				drawStarRow(315, buildStatLines(212), 5);
				drawStarRow(430, buildStatLines(213), 3);
				drawStarRow(550, buildStatLines(214), 4);
				break;
			case 40:
				drawStarRow(200, buildStatLines(215), 2);
				drawStarRow(315, buildStatLines(216), 1);
				break;
		}
	}

	/**
	 * Always returns five entries. An index outside 207 to 216 returns an array of nulls.
	 */
	private static Card[] buildStatLines(int index) {
		Card[] str = new Card[]{
				null, null, null, null, null
		};
		switch (index) {
			case 207:
				str[0] = new Card((byte) 12, (byte) 2);
				str[1] = new Card((byte) 11, (byte) 2);
				str[2] = new Card((byte) 10, (byte) 2);
				str[3] = new Card((byte) 9, (byte) 2);
				str[4] = new Card((byte) 8, (byte) 2);
				break;
			case 208:
				str[0] = new Card((byte) 9, (byte) 2);
				str[1] = new Card((byte) 8, (byte) 2);
				str[2] = new Card((byte) 7, (byte) 2);
				str[3] = new Card((byte) 6, (byte) 2);
				str[4] = new Card((byte) 5, (byte) 2);
				break;
			case 209:
				str[0] = new Card((byte) 12, (byte) 2);
				str[1] = new Card((byte) 12, (byte) 0);
				str[2] = new Card((byte) 12, (byte) 1);
				str[3] = new Card((byte) 12, (byte) 3);
				str[4] = new Card((byte) 11, (byte) 2);
				break;
			case 210:
				str[0] = new Card((byte) 12, (byte) 2);
				str[1] = new Card((byte) 12, (byte) 0);
				str[2] = new Card((byte) 12, (byte) 1);
				str[3] = new Card((byte) 11, (byte) 3);
				str[4] = new Card((byte) 11, (byte) 0);
				break;
			case 211:
				str[0] = new Card((byte) 10, (byte) 1);
				str[1] = new Card((byte) 8, (byte) 1);
				str[2] = new Card((byte) 5, (byte) 1);
				str[3] = new Card((byte) 4, (byte) 1);
				str[4] = new Card((byte) 0, (byte) 1);
				break;
			case 212:
				str[0] = new Card((byte) 9, (byte) 2);
				str[1] = new Card((byte) 8, (byte) 0);
				str[2] = new Card((byte) 7, (byte) 0);
				str[3] = new Card((byte) 6, (byte) 1);
				str[4] = new Card((byte) 5, (byte) 3);
				break;
			case 213:
				str[0] = new Card((byte) 11, (byte) 2);
				str[1] = new Card((byte) 11, (byte) 0);
				str[2] = new Card((byte) 11, (byte) 1);
				str[3] = new Card((byte) 5, (byte) 3);
				str[4] = new Card((byte) 6, (byte) 3);
				break;
			case 214:
				str[0] = new Card((byte) 11, (byte) 1);
				str[1] = new Card((byte) 11, (byte) 2);
				str[2] = new Card((byte) 10, (byte) 0);
				str[3] = new Card((byte) 10, (byte) 3);
				str[4] = new Card((byte) 8, (byte) 1);
				break;
			case 215:
				str[0] = new Card((byte) 10, (byte) 2);
				str[1] = new Card((byte) 10, (byte) 1);
				str[2] = new Card((byte) 7, (byte) 0);
				str[3] = new Card((byte) 3, (byte) 3);
				str[4] = new Card((byte) 2, (byte) 0);
				break;
			case 216:
				str[0] = new Card((byte) 11, (byte) 1);
				str[1] = new Card((byte) 6, (byte) 0);
				str[2] = new Card((byte) 4, (byte) 3);
				str[3] = new Card((byte) 2, (byte) 3);
				str[4] = new Card((byte) 1, (byte) 0);
				break;
		}
		return str;
	}

	private void drawTextCentered(String str, int dx, int dy, int width, int height, int anchor, int maxLines) throws Exception {
		SpriteSheet font = fonts[0];
		int cursorY = (height >> 1) + dy;
		levelData = font.computeLineBreaks(str, width);
		// more lines than fit: shift the text down
		if (levelData[0] > maxLines) {
			anchor *= maxLines;
			cursorY += height / maxLines;
		}
		drawWrappedLabel(font, 0, str, dx + (width >> 1), cursorY, width, height, anchor, maxLines, 3);
	}

	/**
	 * The bars are centred horizontally at the top and bottom edges. They are drawn instead of the
	 * actors, not on top of them.
	 */
	private void drawHud() throws Exception {
		if (!gameState.largeLayout) {
			drawActors();
		} else {
			SpriteSheet bar1 = hudSprites2[9];
			SpriteSheet bar2 = hudSprites2[5];
			bar1.paintFrameParts(Rng.graphics, 0, screenWidth() / 2, 0, 0, 0, 0);
			bar2.paintFrameParts(Rng.graphics, 0, screenWidth() / 2, (screenHeight() - bar2.getAnchorY(0)), 0, 0, 0);

		}
		// Autoplay and phases 18 to 22 show only the background layer. The overlay appears only
		// for stages 3 to 6 outside phases 5 and 6, and the table is always drawn last.
		if (autoPlay || phase >= 18 && phase <= 22) {
			return;
		}
		if (phase != 6 && phase != 5 && !gameState.overlayHidden && gameState.street >= 3 && gameState.street <= 6) {
			gameState.drawOverlay(Rng.graphics);
		}
		gameState.draw(Rng.graphics);
	}

	private void drawWarning() throws Exception {
		if (phase == 12) {
			return;
		}
		// In phases up to 5 at stages up to 2, after the hold has been released, a prompt
		// alternates between styles 0 and 1 as blink(500) changes. All other cases draw a fixed
		// string.
		if (holdReleased) {
			if (phase <= 5 && gameState.street <= 2) {
				int i;
				if (blink(500)) {
					i = 0;
				} else {
					i = 1;
				}
				drawLabel(fonts[0], i, Rng.getText(345), 480, 7, 10);
				return;
			}
		}
		drawLabel(fonts[4], 0, getFormattedText(47), 480, 7, 10);
	}

	/**
	 * cheatLimit stays 0 until resetCheatState runs, which keeps key input from being collected.
	 */
	static int cheatBuffer;
	static int cheatLimit;

	public static boolean cheatOptionA;
	public static boolean cheatOptionB;
	public static boolean cheatOptionC;
	public static boolean cheatAllIn;

	/**
	 * These are the left and right panel slots read by drawPanels, where -1 means empty.
	 */
	static int currentLevel2;
	static int frameCounter2;

	static SpriteSheet[] menuSprites;
	static SpriteSheet[] hudSprites;
	static SpriteSheet[] hudSprites2;
	static SpriteSheet[] fonts;


	public String[] labels3;

	public int bonusCount;
	public int selectedIndex;
	public boolean confirming;
	public int[] scores;
	public StringBuffer textBuffer;
	public byte inputLength;
	public int[] itemCounts;
	public int baseIndex;

	public int screenState;
	public byte lastButton = -1;
	public byte roundState;

	public byte exitStep;

	public static Table gameState;


	public boolean needsRedraw;
	public boolean autoPlay;

	static int lastTab;
	public static Engine instance;

	/**
	 * Holds the count of valid history entries, from 0 to 60, and is the next write position.
	 */
	public int globalTick;
	public int[] history;

	public static boolean demoMode2;
	static boolean holdReleased;


	static String creditText;

	/**
	 * Holds the current frame of the loading light animation.
	 */
	static byte animFrame5;
	static int languageIndex;

	/**
	 * Blocks the right panel slot in both setters.
	 */
	static boolean cheatsDisabled;




/**
 * Draws the card-table HUD and runs the timed overlays that sit on top of it. Chip piles are kept
 * as per-value counts in the 28-byte energyBars array. Callers change them through the set, adjust
 * and addToSlots methods, and drawSlotBars turns each group of seven counts into stacked sprites.
 * The reveal, message-banner, hint-box and result-panel code share the fields betAmount, allIn,
 * busy, minTier, columnCount2, gridLeft, bestScore2 and highScoreTimer. These act as frame clocks:
 * each draw or update call advances them by Rng.frameTime or a fixed step, and the overlay stage
 * is read from their values. Result pages move in the order set by setActionTexts and
 * updateActionTimer, and every path ends in resetToIdle.
 */
    static int frameCount;
    /**
     * Starts at -1, so the first toggleMenuState call always picks 1.
     */
    int menuState = -1;
    static SpriteSheet[] frameSprites;
    static SpriteSheet[] iconSprites;
    Animator canvas;
    public String[] textLines;
    public static boolean optionFlag;
    public int pendingValue;
    public int[] extraCounters;
    public int betTotal;
    public boolean ready;
    public byte gameMode;
    public byte cardStage;
    public byte confirmStep;
    public byte menuStep;
    public int offsetX2;
    public int offsetY2;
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
    // Keeps the player's cards shown like a held 5 (an instance flag, not the static
    // paused of the options); nothing sets it.
    public boolean peekLocked;
    public boolean needsSave;
    public int dealStage;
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
    public Animator overlayPainter;
    public int eventCode;
    /**
     * Hint text shown by drawMessageBox; several messages are joined with newlines.
     */
    public static String hintText;
    /**
     * Time the hint has been on screen, counted in Rng.frameTime units; showMessage resets it.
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


    private void drawPlayerPanels() throws Exception {
        SpriteSheet labelFont = fonts[4];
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
                hudSprites2[5].paintFrameParts(Rng.graphics, 2, 243, 668, 0, 0, 0);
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
        if (gameState.largeLayout && gameState.street >= 1 && gameState.street <= 5 && gameMode != 12 && gameMode != 4 && player.turnTotal > 0 && !isRowEmpty(0)) {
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
                                Card[] cards = gameState.seats[idx].cards;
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
            if (gameState.street >= 1 && gameState.street <= 5 && gameMode != 12 && gameMode != 4 && reserveHand.turnTotal > 0 && !isRowEmpty(14)) {
                drawSlotBars(21, 240, 408);
                drawLabel(labelFont, 0, getLoadingLabel(reserveHand.turnTotal), 240, 412, 17);
                if (gameMode != 12 && gameMode != 13 && gameMode != 14) {
                    drawPlayerBoard(240, 619, isAnimating, animFrame4);
                    if (gameState.showdown) {
                        for (int idx = 0; idx < gameState.seatCount; idx++) {
                            if (gameState.isSeatShown(idx)) {
                                Card[] cards = gameState.seats[idx].cards;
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
            Rng.setSeed(seed = Rng.range(0, Rng.abs((int) seed)));
            if (energyBars[start + t] > 0) {
                for (int n = 0; n < energyBars[start + t]; n++) {
                    Rng.range(0, 100);
                    // The value index is the sprite variant, and every chip in a pile sits 2 px
                    // above the one before it.
                    hudSprites[6].setCurrentLayer(t);
                    hudSprites[6].paintFrameParts(Rng.graphics, 0, baseX, curY, 0, 0, 0);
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
        Card[] tiles = gameState.boardCards;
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
            if (gameState.isInHand(k) && gameState.seats[k].mode == 5) {
                flagged = 1;
            }
        }
        if (minTier < tiles.length && tiles[minTier] != null) {
            // The counter is compared with the target card's x, but the card back is always drawn
            // at x. For the first of five cards, x is 154 and the step is 15. The back is shown
            // for 11 calls (counter 0 to 150), and the card appears on the 12th call, when the
            // counter is 165.
            if (columnCount2 < x) {
                hudSprites[4].paintFrameParts(Rng.graphics, 3, x, y, 0, 0, 0);
                if (flagged != 0) {
                    columnCount2 += 8;
                } else {
                    columnCount2 += 15;
                }
            } else {
                Table.drawCard(Rng.graphics, tiles[minTier], 0, x, y);
                columnCount2 = 0;
                minTier++;
                SoundPlayer.playSound(1, 22, 1, soundOn ? 100 : 0, 0);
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
        SpriteSheet labelFont = fonts[4];
        if (!player.isSplit() && !gameState.showdown) {
            Card[] cards = player.cards;
            if (!showBet) {
                // Outside card stages 2 to 4 the idle timer keeps running. It is added to while at
                // or below 3000, so it can pass 3000 by one frame's delta.
                if (cardStage != 2 && cardStage != 3 && cardStage != 4) {
                    if (gridLeft <= 3000) {
                        gridLeft += Rng.frameTime;
                    }
                    if (gridLeft >= 3000) {
                        blink(1000);
                    }
                } else {
                    animating2 = false;
                }
                hudSprites[3].paintFrameParts(Rng.graphics, 0, x, y, 0, 0, 0);
                // The idle prompt Rng.getText(19) shows only after 3000 of idle time, with no event
                // or key pending and no boss fight, mode 1, autoPlay, cancel or open Table
                // overlay.
                if (eventCode == -1 && lastKey == 0 && gridLeft >= 3000 && animating2 && !bossFightActive && gameMode != 1 && !autoPlay && !cancelPressed && !Table.slideRequested) {
                    int spacing = labelFont.getHalfWidth();
                    // Cuts the font spacing to an eighth just for this label and restores it right
                    // after.
                    labelFont.setHalfWidth(spacing >> 3);
                    drawLabelAt(labelFont, 0, Rng.getText(19), x, gameState.largeLayout ? 443 : 755, 85, 65, 0, 3);
                    labelFont.setHalfWidth(spacing);
                    return;
                }
            } else {
                // Showing the cards resets the idle timer, so the prompt cannot show at the same
                // time.
                if (gridLeft > 0) {
                    gridLeft = 0;
                }
                hudSprites[3].paintFrameParts(Rng.graphics, betLevel > 0 ? 1 : 0, x, y, 0, 0, 0);
                if (betLevel > 0) {
                    for (int k = 0; k < 2; k++) {
                        // Each suit has four frames, one per bet level, after two leading frames.
                        // Suit 2 at betLevel 3 uses frame 2 + 8 + 2 = 12, with sub-frame rank - 1.
                        // The first card is drawn 23 px left of x.
                        int frame = 2 + cards[k].getSuit() * 4 + (betLevel - 1);
                        hudSprites[3].setSubFrame(cards[k].rank - 1);
                        hudSprites[3].paintFrameParts(Rng.graphics, frame, x - (1 - k) * 23, y, 0, 0, 0);
                    }
                }
            }
            return;
        }
        if (player.isSplit()) {
            Card[] cards = player.cards;
            // The split branch draws the same way as above but with sprite variant 1, and it
            // restores the saved variant afterwards.
            int savedFrame = hudSprites[3].getCurrentLayer();
            hudSprites[3].setCurrentLayer(1);
            if (!showBet) {
                if (cardStage != 2 && cardStage != 3 && cardStage != 4) {
                    if (gridLeft <= 3000) {
                        gridLeft += Rng.frameTime;
                    }
                    if (gridLeft >= 3000) {
                        blink(1000);
                    }
                } else {
                    animating2 = false;
                }
                hudSprites[3].paintFrameParts(Rng.graphics, 0, x, y, 0, 0, 0);
                if (eventCode == -1 && lastKey == 0 && gridLeft >= 3000 && animating2 && !bossFightActive && gameMode != 1 && !autoPlay && !cancelPressed && !Table.slideRequested) {
                    int spacing = labelFont.getHalfWidth();
                    labelFont.setHalfWidth(spacing >> 3);
                    drawLabelAt(labelFont, 0, Rng.getText(19), x, gameState.largeLayout ? 443 : 755, 85, 65, 0, 3);
                    labelFont.setHalfWidth(spacing);
                }
            } else {
                if (gridLeft > 0) {
                    gridLeft = 0;
                }
                hudSprites[3].paintFrameParts(Rng.graphics, betLevel > 0 ? 1 : 0, x, y, 0, 0, 0);
                if (betLevel > 0) {
                    for (int k = 0; k < 2; k++) {
                        int frame = 2 + cards[k].getSuit() * 4 + (betLevel - 1);
                        hudSprites[3].setSubFrame(cards[k].rank - 1);
                        hudSprites[3].paintFrameParts(Rng.graphics, frame, x - (1 - k) * 23, y, 0, 0, 0);
                    }
                }
            }
            hudSprites[3].setCurrentLayer(savedFrame);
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
            gameState.activeHand().markAdd(1);
            scrollRight(1);
            menuState = 1;
        } else {
            gameState.activeHand().markAdd(8);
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
     * Rng.getText(30) + the chip label and stores the x that centres it in lives2. For example, a 200
     * px line on a 480 px screen gives 140.
     */
    private void buildStatusMessage() {
        betAmount = 0;
        allIn = true;
        busy = false;
        // Skipped in the large layout, and only done when frameLimit is positive.
        if (frameLimit > 0 && !gameState.largeLayout) {
            gameState.activeHand().markRemove(1);
        }
        Seat seat = gameState.activeHand();
        String text = new StringBuffer().append(seat.name).append(' ').toString();
        for (int i = 0; i < 3; i++) {
            text = new StringBuffer().append(text).append('.').toString();
        }
        String text1 = new StringBuffer().append(text).append(Rng.getText(30)).toString();
        String full = new StringBuffer().append(text1).append(" ").append(getLoadingLabel(seat.getChips())).toString();
        // A failure while expanding placeholders is printed, and the text is kept without
        // expansion.
        try {
            full = expandPlaceholders(full, seat.isVisible());
        } catch (Exception ex) {
            Exception caught = ex;
            ex.printStackTrace();
        }
        SpriteSheet statusFont = Engine.fonts[4];
        // The shared measuredWidth is set to 0 before measure, which reports the width through it.
        SpriteSheet.textWidth = 0;
        statusFont.measureText(full);
        lives2 = (Rng.screenWidth() >> 1) - (SpriteSheet.textWidth >> 1);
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
        SpriteSheet banner = extraSprites[18];
        (banner).setCurrentLayer(1);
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
        SpriteSheet icon = null;
        if (gameState.largeLayout) {
            baseY = 58;
        }

        // Slide-in stage: offset = betAmount * 240 / 150, so a clock of 75 gives 120. The two
        // pieces enter from opposite sides of the screen.
        if (betAmount < 150) {
            int offset;
            offset = betAmount * 240 / 150;
            int halfWidth = Rng.screenWidth() >> 1;
            (banner).paintFrame(Rng.graphics, 6, offset - (Rng.screenWidth() >> 1), baseY - 1 + 191, 1);
            (banner).paintFrame(Rng.graphics, 7, halfWidth + Rng.screenWidth() - offset, baseY + 1 + 115, 1);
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
                byte slot = gameState.activeHand().slot;
                int index = clampTier(slot);
                icon = barSprites[index];
                if (icon != null) {
                    int x;
                    int clipX;
                    // The icon starts at x = 480 + half its width and travels that same distance
                    // over 450 clock units.
                    if ((clipX = (x = 480 + (icon.getAnchorX(0) >> 1)) - (betAmount - 150) * x / 450) < 30) {
                        clipX = 30;
                    }
                    Rng.graphics.setClip(0, baseY - offset, 480, offset << 1);
                    icon.paintFrameParts(Rng.graphics, 0, clipX, baseY, 0, 0, 0);
                    Rng.graphics.setClip(0, 0, Rng.screenWidth(), Rng.screenHeight());
                }
            }
            (banner).paintFrame(Rng.graphics, 6, Rng.screenWidth() >> 1, baseY - offset + 191, 1);
            (banner).paintFrame(Rng.graphics, 7, Rng.screenWidth() >> 1, baseY + offset + 115, 1);
        }

        // Title stage. The title starts right of the icon when one is shown, or 20 px past the
        // centred status x otherwise.
        if (betAmount > 775) {

            String title = gameState.activeHand().name;
            int offset;
            if (icon != null) {
                offset = 30 + (icon.getAnchorX(0) >> 1) + 12;
            } else {
                offset = lives2 + 20;
            }

            SpriteSheet titleFont = Engine.fonts[4];
            // In mode 9 the seat's action text Rng.getText(25 + mode) is appended. Except in modes 3
            // and 4, the seat's turn total is appended too.
            if (gameMode == 9) {
                Seat seat;
                byte mode = (seat = gameState.activeHand()).mode;
                String prefix = new StringBuffer().append(title).append(' ').toString();
                title = new StringBuffer().append(prefix).append(Rng.getText(25 + mode)).toString();
                if (mode != 4 && mode != 3) {
                    String line = new StringBuffer().append(title).append(" ").append(getLoadingLabel(seat.turnTotal)).toString();
                    (titleFont).measureText(line);
                    title = line;
                }
                try {
                    title = expandPlaceholders(title, seat.isVisible());
                } catch (Exception ex) {
                    Exception caught = ex;
                    ex.printStackTrace();
                }
            }
            (titleFont).setCurrentLayer(0);
            (titleFont).measureText(title);
            // Moves a title that would run past x 480 left, so it ends 2 px before the edge.
            if (offset + SpriteSheet.getTextWidth() >= 480) {
                offset = 480 - SpriteSheet.getTextWidth() - 2;
            }
            (titleFont).drawText(Rng.graphics, title, offset, baseY - 11 - 8, 68);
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
        bestScore2 += Rng.frameTime;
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
        if (Rng.gameState != 16) {
            Rng.setColor(0);
            Rng.fillRect(0, 130, Rng.screenWidth(), 220);
            Rng.setColor(16777215);
            Rng.drawRect(0, 130, Rng.screenWidth() - 1, 219);
        }
        if (hintText != null && !autoPlay) {
            SpriteSheet hintBox = extraSprites[18];
            int saved = fonts[4].getHalfWidth();
            fonts[4].setHalfWidth(saved >> 3);
            int pad = 0;
            short[] lines;
            // The first element of wrapLines' result plus one is taken as the row count. With a
            // value of 2, a font height of 20 and a spacing of 2, the box is 66 px tall and starts
            // at y 217.
            int height = ((lines = fonts[4].computeLineBreaks(hintText, 360))[0] + 1) * (fonts[4].getLineHeight() + fonts[4].getHalfWidth());
            int top = 250 - (height >> 1);
            Rng.setColor(0);
            Rng.fillRect(0, top, Rng.screenWidth(), height);
            Rng.setColor(16777215);
            Rng.drawRect(0, top, Rng.screenWidth() - 1, height - 1);
            (hintBox).setCurrentLayer(1);
            (hintBox).paintFrame(Rng.graphics, 6, 0 + (Rng.screenWidth() >> 1), top + 191 + 0, 1);
            (hintBox).paintFrame(Rng.graphics, 7, 0 + (Rng.screenWidth() >> 1), top + height + 115 + 0, 1);
            drawLabelAt(fonts[4], 0, hintText, Rng.screenWidth() >> 1, 245, 360, Rng.screenHeight(), 0, 3);
            fonts[4].setHalfWidth(saved);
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
        if (gameState.gameType == 1 && gameState.variant != 1) {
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
                currentTitle = Rng.getText(336);
                subtitleText = Rng.getText(340);
                return;
            case 1:
                currentTitle = Rng.getText(337);
                // counters[4] chooses the subtitle: 1 and 2 each have their own string, and any
                // other value gets the third.
                if (counters[4] == 1) {
                    subtitleText = getFormattedText(329);
                } else if (counters[4] == 2) {
                    subtitleText = getFormattedText(330);
                } else {
                    subtitleText = getFormattedText(331);
                }
                return;
            case 2:
                currentTitle = Rng.getText(337);
                if (counters[4] != 0) {
                    subtitleText = Rng.getText(338);
                    return;
                } else {
                    subtitleText = Rng.getText(339);
                    return;
                }
            case 4:
                currentTitle = Rng.getText(341);
                break;
        }
    }

    /**
     * The timer always advances. Nothing else happens unless key 5 or 11 is positive or key 18 is
     * negative. A key press clears the keys and moves to the next page.
     */
    private void updateActionTimer() throws Exception {
        highScoreTimer += Rng.frameTime;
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
        SpriteSheet panel = extraSprites[18];
        SpriteSheet font;
        int lineH = (font = Engine.fonts[0]).getLineHeight();
        int gap = font.getHalfWidth();

        SpriteSheet frame = frameSprites[7];
        int titleFrame;
        int iconFrame;
        int accentFrame;
        // Mode 14 uses variant 3 with title frame 5, icon variant 2 and accent 11. Other modes use
        // 0, 4, 1 and 1.
        if (gameMode == 14) {
            frame.setCurrentLayer(3);
            titleFrame = 5;
            iconFrame = 2;
            accentFrame = 11;
        } else {
            frame.setCurrentLayer(0);
            titleFrame = 4;
            iconFrame = 1;
            accentFrame = 1;
        }

        // The frame sprite is clipped to the strip y 512..660, and the full-screen clip is
        // restored afterwards.
        Rng.graphics.setClip(0, 512, Rng.screenWidth(), 148);
        frame.paintFrameParts(Rng.graphics, 0, 240, 341, 0, 0, 0);
        Rng.graphics.setClip(0, 0, Rng.screenWidth(), Rng.screenHeight());

        (panel).setCurrentLayer(iconFrame);

        panel.paintFrameParts(Rng.graphics, 2, 240, 386, 0, 0, 0);
        panel.paintFrameParts(Rng.graphics, 5, 240, 500, 0, 0, 0);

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
        if (gameState.variant == 1) {
            text = getLoadingLabel(getSlotValue(1));

        } else {
            text = getLoadingLabel(getSlotValue(1) - bonus);

        }


        drawLabel(font, 0, Rng.getText(334), 10, row, 6);
        drawLabel(font, 0, text, 230, row, 10);
        int row2 = row + (lineH + gap);
        String bonusText = new StringBuffer().append("+").append(getLoadingLabel(bonus)).toString();

        // The bonus row uses the accent frame, so in mode 14 it is drawn differently from the rows
        // above and below.
        drawLabel(font, accentFrame, Rng.getText(333), 10, row2, 6);
        drawLabel(font, accentFrame, bonusText, 230, row2, 10);
        int row3 = row2 + (lineH + gap);
        String totalText;
        if (gameState.variant == 1) {
            totalText = getLoadingLabel(getSlotValue(1) + bonus);
        } else {
            totalText = getLoadingLabel(getSlotValue(1));
        }

        drawLabel(font, 0, Rng.getText(335), 10, row3, 6);
        drawLabel(font, 0, totalText, 230, row3, 10);
    }


// Main game canvas. It draws the screens and maps the keys. It extends Rng,
// which draws shapes and knows the screen size.
   public static boolean musicEnabled = false;
   static GloftMHM2 midlet;
   public static boolean soundOn = false;
   public static boolean paused = false;
   int bottomTop = 0;
   boolean selected = false;
   public Seat discardDeck;
   public boolean dirty;
   public boolean fireHeld;
   public String message2;
   public boolean clearBackground;
   public boolean gameOver;
   public boolean active2;
   public Animator overlay;
   public int cursorTimer;
   public static int flags2;
   public int[] bestRankValues;
   public int[] armorIds;
   public int[] armorMods;
   public boolean confirmed2;
   public int[] extraSuits;
   public int[] extraFlags;
   public boolean forceReload;
   static boolean dataLoaded;

   // Draws a message box with two choices; focus tells which choice is highlighted.
   private void drawPrompt(String message, String yesLabel, String noLabel, boolean focus) throws Exception {
      // The appended line break and space give the wrapped text one extra trailing row, so the box
      // keeps a gap below the message.
      message = message + "\n ";
      SpriteSheet font = fonts[2];
      SpriteSheet panel = extraSprites[18];
      int lineSpace = font.getLineHeight();
      int lineGap = font.getHalfWidth();
      int rowHeight = lineSpace + lineGap;
      // The result is kept in levelData, and its first entry scales both the box height and the
      // choice position, measured in rows.
      this.levelData = font.computeLineBreaks(message, Rng.screenWidth() - 16);
      // The box is three rows plus 50 pixels taller than that first entry alone; for example, a
      // 12-pixel font with 3-pixel spacing gives rowHeight 15, and with an entry of 2 the height
      // is (2+3)*15+50 = 125.
      int messageBarHeight = (this.levelData[0] + 3) * rowHeight + 50;
      int screenHeight = Rng.screenHeight();
      int xOffset = 0;
      // The shift applies to the difference, so the box is centred vertically; on a 320-pixel
      // screen a 125-pixel box gets barTop (320-125)>>1 = 97.
      int barTop = screenHeight - messageBarHeight >> 1;
      // The background under the box depends on Rng.gameState: the frame, plain black, the menu page
      // for three particular screenStates, or the HUD otherwise.
      if (Rng.gameState == 9) {
         this.drawFrame();
      } else if (Rng.gameState == 5) {
         Rng.setColor(0);
         Rng.fillRect(0, 0, Rng.screenWidth(), Rng.screenHeight());
      } else if (Rng.gameState == 28 && (this.screenState == 94 || this.screenState == 95 || this.screenState == 96)) {
         if (Rng.gameState == 28 && (this.screenState == 94 || this.screenState == 95 || this.screenState == 96)) {
            paintPage();
         }
      } else {
         this.drawHud();
      }

      Rng.setColor(0);
      // Six extra pixels are filled past the computed height.
      Rng.fillRect(0, barTop, Rng.screenWidth(), messageBarHeight + 6);
      panel.setCurrentLayer(1);
      panel.paintFrame(Rng.graphics, 6, (Rng.screenWidth() >> 1) + xOffset, barTop + 191, 1);
      panel.paintFrame(Rng.graphics, 7, (Rng.screenWidth() >> 1) + xOffset, messageBarHeight + barTop + 115, 1);
      int lineStart;
      // The text starts half a row below the box top; in the example above that is 97+7 = 104.
      int messagePosY = lineStart = barTop + (rowHeight >> 1);
      // The first choice sits below the wrapped rows plus two line gaps, so 104+6+2*15 = 140 in
      // the example, and the second choice is drawn rowHeight+20 lower, at 175.
      int choiceY = lineStart + (lineGap << 1) + rowHeight * this.levelData[0];
      // Keeps where the choices were drawn and which one had focus, so other code can read them
      // after this frame.
      this.bottomTop = choiceY;
      this.selected = focus;
      // The two title backgrounds are highlighted oppositely, so exactly one of them shows as
      // selected.
      this.drawTitleAt(choiceY, !focus);
      this.drawTitleAt(choiceY + rowHeight + 20, focus);
      if (focus) {
         font.measureText(yesLabel);
      } else {
         font.measureText(noLabel);
      }
      this.drawLabelAt(fonts[2], 0, message, Rng.screenWidth() - 0 >> 1, messagePosY, Rng.screenWidth() - 16, rowHeight * 3, 0, 17);
      // The yes label uses palette 1 when it has focus and palette 0 otherwise; the no label does
      // the reverse below.
      font.setCurrentLayer(!focus ? 0 : 1);
      // When timedOut is set, the focused label is drawn only on blink frames, so it flashes while
      // the other label stays steady.
      if (!timedOut || !this.selected || blink(100)) {
         font.drawText(Rng.graphics, yesLabel, Rng.screenWidth() >> 1, choiceY, 17);
      }

      font.setCurrentLayer(focus ? 0 : 1);
      if (!timedOut || this.selected || blink(100)) {
         font.drawText(Rng.graphics, noLabel, Rng.screenWidth() >> 1, choiceY + rowHeight + 20, 17);
      }

      this.clearBackground = false;
      // Resets the clip to the full screen and the font palette to 0, so later drawing is not cut
      // off or tinted by this prompt.
      Rng.setClip(0, 0, Rng.screenWidth(), Rng.screenHeight());
      font.setCurrentLayer(0);
      this.drawPanels();
   }

   private void showPrompt(String message, String yesLabel, String noLabel, boolean focus) throws Exception {
      this.drawPrompt(message, yesLabel, noLabel, focus);
   }

   // Blinking vertical caret.
   private static void drawSelectionRect(int x, int y, int height) {
      // The caret is drawn only on the on-phase of a 500 blink period, which makes it flash.
      if (blink(500)) {
         Rng.setColor(16777215);
         Rng.drawLine(x, y, x, y + height);
      }
   }

   // Draws a small filled triangle out of lines; direction selects its orientation.
   private static void drawArrowHead(int direction, int x, int y, int length, int color) {
      // Lengths below 1 draw nothing. Each case draws one line per step with i stepping by 2, so a
      // length of 5 gives three lines: spans of 1, 3 and 5 that grow in cases 0 and 2, or spans of
      // 5, 3 and 1 that shrink in cases 1 and 3.
      if (length >= 1) {
         int offset = 0;
         Rng.setColor(color);
         switch (direction) {
            case 0: {
               // The start is centred on half the length and moves up one pixel per column while
               // the span grows by two, so the columns stay centred on the same row.
               int top = y + (length >> 1);
               for (int i = 1; i <= length; i += 2) {
                  Rng.drawLine(x, top, x, top + i);
                  top--;
                  x++;
               }
               break;
            }
            case 1: {
               for (int i = length; i > 0; i -= 2) {
                  Rng.drawLine(x, y, x, y + i);
                  y++;
                  x++;
               }
               break;
            }
            case 2: {
               // This is the same centring as case 0, but with horizontal lines stacked downward.
               int left = x + (length >> 1);
               for (int i = 1; i <= length; i += 2) {
                  Rng.drawLine(left, y, left + i, y);
                  left--;
                  y++;
               }
               break;
            }
            case 3: {
               for (int i = length; i > 0; i -= 2) {
                  Rng.drawLine(x, y, x + i, y);
                  y++;
                  x++;
               }
               break;
            }
            default:
               break;
         }
      }
   }

   public final void scrollRight(int animation) {
      // Clearing the animation first, then restarting it with direction 1, and zeroing cursorTimer
      // makes the first frame wait a full frame time.
      if (this.overlay != null) {
         this.overlay.setSequence(-1, -1);
         this.overlay.setSequence(animation, 1);
         this.cursorTimer = 0;
      }
   }

   public final void scrollLeft(int animation) {
      if (this.overlay != null) {
         this.overlay.setSequence(-1, -1);
         this.overlay.setSequence(animation, -1);
         this.cursorTimer = 0;
      }
   }

   private boolean isCursorIdle() {
      // This is true while the overlay is mid-animation (frame not 0) or right after a reset
      // (timer 0); it is false only when the overlay is back on frame 0 with time already
      // accumulated.
      return this.overlay != null && (this.overlay.getFrame() != 0 || this.cursorTimer == 0);
   }

   public final void updateCursor(int x, int y, int dt) {
      if (this.overlay != null) {
         this.overlay.setOffset(x, y);
         if (this.isCursorIdle()) {
            // dt builds up until it reaches 80 times the overlay's frame time; a frame time of 2
            // therefore advances one frame every 160 units, and the leftover time is dropped.
            this.cursorTimer += dt;
            if (this.cursorTimer >= this.overlay.getDuration() * 80) {
               this.cursorTimer = 0;
               this.overlay.advance(1);
            }
         }

         // The overlay is refreshed only in phases 3 to 11 with more than one active seat, and
         // then only if the discard deck is inactive or the shared instance's cursor passes the
         // same idle test.
         if (this.phase >= 3
            && this.phase <= 11
            && gameState.activePlayers > 1
            && (!this.discardDeck.hasChanged() || this.discardDeck.hasChanged() && getInstance().isCursorIdle())) {
            this.overlay.draw();
         }

         // A finished animation is restarted at animation 0, running backward.
         if (this.overlay.isFinished()) {
            this.scrollLeft(0);
         }
      }
   }

   public Engine(Object app, Object context) {
      super(app, context);
      // The static instance and midlet are set first, so getInstance() already returns this object
      // while the rest of construction runs.
      instance = this;
      midlet = (GloftMHM2)app;
      menuSprites = new SpriteSheet[6];
      hudSprites = new SpriteSheet[16];
      hudSprites2 = new SpriteSheet[12];
      frameSprites = new SpriteSheet[9];
      seatSprites = new SpriteSheet[29];
      buttonSprites = new SpriteSheet[29];
      barSprites = new SpriteSheet[7];
      fonts = new SpriteSheet[8];
      this.labels3 = new String[18];
      this.counters = new int[17];
      this.cardRanks = new int[15];
      this.dealStage = 0;
      this.gameOver = false;
      this.active2 = false;
      this.mode = 9;
      soundOn = false;
      paused = true;
      this.needsRedraw = true;
      this.clearBackground = true;
      this.scores = new int[54];
      this.buffer = new int[60];
      // This wrap buffer is static on SpriteSheet, so it is shared by every wrapText call.
      SpriteSheet.lineBreaks = new short[400];
      this.itemCounts = new int[5];
      this.scores2 = new int[5];
      this.bestRankValues = new int[5];
      cardOrder = new int[5];
      this.armorIds = new int[5];
      this.armorMods = new int[5];
      this.extraSuits = new int[5];
      this.extraFlags = new int[5];
      // The old key mappings are cleared first, so only the mappings listed here stay active.
      Rng.clearKeys();
      Rng.mapKey(true, -1, 1);
      Rng.mapKey(true, -2, 2);
      Rng.mapKey(true, -3, 3);
      Rng.mapKey(true, -4, 4);
      Rng.mapKey(true, -5, 5);
      Rng.mapKey(false, -6, 18);
      Rng.mapKey(false, -7, 19);

      // digit keys '0'..'9'
      for (int i = 0; i < 10; i++) {
         Rng.mapKey(false, 48 + i, 6 + i);
      }

      // Character codes 42 and 35 ('*' and '#') follow the digits as logical keys 16 and 17.
      Rng.mapKey(false, 42, 16);
      Rng.mapKey(false, 35, 17);
      // The value -1 marks these as not yet set.
      currentLevel2 = -1;
      frameCounter2 = -1;
      lastInput = -1;
      this.confirmed2 = false;
      this.forceReload = false;
   }

   public static Engine getInstance() {
      return instance;
   }

   public static String getLoadingLabel(int index) {
      return formatMoney(index);
   }

   public final void onStart() {
      super.onStart();
   }

   public final void onResume() {
      super.onResume();
      // Forces a full redraw with the background cleared, and sets bit flags in dirtyMask and
      // flags2 that are read elsewhere.
      this.needsRedraw = true;
      this.clearBackground = true;
      SoundPlayer.setCountdown(10);
      dirtyMask |= 1;
      flags2 |= 65536;
   }

   public final void onPause() {
      // Save data is built before sound and the loop are stopped, and the base pause runs last.
      this.buildSaveData(true);
      SoundPlayer.stopAll();
      this.stop();
      super.onPause();
   }

   private static String loadingText(int languageIndex) {
      String label = "";
      switch (languageIndex) {
         case 0:
            label = "LOADING";
            break;
         case 1:
            label = "LADT";
            break;
         case 2:
            label = "CHARGEMENT";
            break;
         case 3:
            label = "CARICAMENTO";
            break;
         case 4:
            label = "CARGANDO";
            break;
         case 5:
            label = "CARREGANDO";
            break;
         case 6:
            label = "A CARREGAR";
      }

      return label;
   }

   private void loadResources() throws Exception {
      try {
         // A failure while showing the loading screen is only printed, so resource loading still
         // goes ahead.
         IgpChecker.showLoading(loadingText(languageIndex), languageIndex);
      } catch (Exception e) {
         e.printStackTrace();
      }

      SoundPlayer.stopAll();
      // The state is switched before the sprites are unloaded and dataLoaded is cleared, so the
      // loader begins from an empty sprite set.
      this.setState(21);
      this.releaseSprites();
      dataLoaded = false;
      this.buildSaveData(false);
      this.needsRedraw = false;
   }

   // Fills itemCounts with a random permutation of 0..4.
   private void shuffleSlots() {
      int retained = 5;
      int removedMask = 0;

      for (int slot = 0; slot < 5; slot++) {
         // picked is taken as a rank among the values not yet used, and the loop below turns it
         // into that value.
         int picked = Rng.range(0, retained);
         int liveRank = 0;

         for (int val = 0; val < 5; val++) {
            int bit = 1 << val;
            // Values whose bit is set in removedMask are skipped; for example, with 2 already
            // used, a rank of 2 maps to the value 3.
            if ((removedMask & bit) == 0) {
               if (picked == liveRank) {
                  picked = val;
                  break;
               }

               liveRank++;
            }
         }

         removedMask |= 1 << picked;
         retained--;
         this.itemCounts[slot] = picked;
      }

      // baseIndex is reset so that reading starts at the first shuffled slot.
      this.baseIndex = 0;
   }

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
      public String[] labels2;
    /**
     * counters[0] selects the layoutTable row for drawSubItemList, and counters[4] selects the
     * track mode that updateState and layoutCursor branch on.
     */
    /**
     * Only entries 4 and 6 are read here. Entry 6 picks the table row, and entry 4 changes the
     * bonus-attempt rules in startLevel.
     */
      /**
       * Indices used by runState: 4 picks the setup branch and 5 the level, while 1, 6 and 7 pick
       * rows and stakes; 2, 3, 8, 9, 10, 11, 12 and 16 are filled in before the array is passed to
       * the Table constructor.
       */
      public int[] counters;
      /**
       * Step that a loading step asks to jump to; it counts only when confirmed is true.
       */
      public int nextStep;
      public byte subPhase;
      public byte stageCode;
      public int scrollOffset;
      public int chipsMin;
      public int bonusB;
      public int attemptIndex;
      public String message;
      public boolean cancelled2;
      public byte defaultSlot = -1;
      public byte cursorC = -1;
      public int bestRank;
      public int anteTotal;
      public int dealCount;
      /**
       * Five entries, all reset to -1 each time step 1 builds a table.
       */
      public static int[] cardOrder;
      public int bankrollDelta;
    /**
     * In-memory image of the whole saved record. Every offset used above indexes into it, and it
     * is null until a record is loaded or created.
     */
      /**
       * Saved-game bytes that step 1 reads at fixed offsets when cancelled2 is set and the level
       * is not 1.
       */
      public byte[] flagBytes;
      int fadeStep;
      static String langCode;
      /**
       * Indexed by seat type; resetWorld clears 29 entries, and step 2 fills only the types that
       * seated players use.
       */
      static SpriteSheet[] seatSprites;
      /**
       * Indexed by the tier from clampTier, so only entries 0 to 6 are used; resetWorld clears all
       * seven.
       */
      static SpriteSheet[] barSprites;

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
                  Rng.loadTexts(langCode, 3);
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
                  Table.levelData = (byte[])Rng.readEntry(net);
                  Rng.closePack();
                  initEnergy();
                  gameState = new Table(counters);
                  // A new table starts an empty results graph; a restore refills it below.
                  resetHistory();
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
                  // The heads-up layout draws the rival of seat 1 on the right.
                  reserveHand = gameState.seats[1];
                  loadBankroll();
                  for (net = 0; net < 5; net++) {
                  cardOrder[net] = -1;
                  }
                  // restore the saved table from the save bytes
                  if (cancelled2 && level != 1) {
                  gameState.dealer = flagBytes[149];
                  gameState.position = flagBytes[150];
                  gameState.handNumber = Rng.readInt(flagBytes, 151);
                  if (gameState.street == 0) {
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
                  pl.aggression = flagBytes[152 + level + 3];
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
                  gameState.currentSeat = flagBytes[244];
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
                  Table.returnMode = flagBytes[673];
                  for (net = 0; net < 9; net++) {
                  Table.seatTotals[net] = Rng.readInt(flagBytes, 674 + (net * 4));
                  }
                  }
                  return;
                  }
                  case 2: {
                  // With hold set, only the large portrait of the heads-up rival is loaded: the one
                  // chosen by itemCounts[baseIndex], or at a quick or career table down to one rival
                  // that rival's (the seat step 15 moves into seat 1); types from 5 have theirs by
                  // tier in pack "/11", as in step 3.
                  if (hold) {
                  phase = itemCounts[baseIndex];
                  if (gameState.gameType != 2 && !demoMode) {
                  for (int i = 0; i < gameState.seats.length; i++) {
                  if (gameState.seats[i] != null && gameState.seats[i].isHidden()) {
                  phase = gameState.seats[i].slot;
                  break;
                  }
                  }
                  }
                  Rng.openPack(phase < 5 ? "/12" : "/11");
                  buttonSprites[0 + phase] = new SpriteSheet();
                  buttonSprites[0 + phase].loadFrames(Rng.readEntry(phase < 5 ? 0 + phase : clampTier(phase) - 5), 0);
                  // Those types are drawn in one of five colourings (the seat's paletteIndex); the
                  // portrait has no remaps of its own, so each shows it as it is.
                  if (phase >= 5) {
                  for (int i = 0; i < 5; i++) {
                  buttonSprites[0 + phase].setFrameOrder(i, null);
                  }
                  }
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
                  seatSprites[0 + phase] = new SpriteSheet();
                  seatSprites[0 + phase].loadFrames(Rng.readEntry(0 + phase), 0);
                  }
                  }
                  }
                  // Types 5 to 8 each get five extra palettes from consecutive pack entries: 9 to
                  // 13, 14 to 18, 19 to 23 and 24 to 28. The pack must still be open, so this runs
                  // before closePack.
                  if (seatSprites[5] != null) {
                  for (i = 0; i < 5; i++) {
                  byte[] data = Rng.readEntry(9 + i);
                  seatSprites[5].setFrameOrder(i, data);
                  }
                  }
                  if (seatSprites[6] != null) {
                  for (i = 0; i < 5; i++) {
                  byte[] data = Rng.readEntry(14 + i);
                  seatSprites[6].setFrameOrder(i, data);
                  }
                  }
                  if (seatSprites[7] != null) {
                  for (i = 0; i < 5; i++) {
                  byte[] data = Rng.readEntry(19 + i);
                  seatSprites[7].setFrameOrder(i, data);
                  }
                  }
                  if (seatSprites[8] != null) {
                  for (i = 0; i < 5; i++) {
                  byte[] data = Rng.readEntry(24 + i);
                  seatSprites[8].setFrameOrder(i, data);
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
                  barSprites[phase] = new SpriteSheet();
                  barSprites[phase].loadFrames(Rng.readEntry(phase), 0);
                  barSprites[phase].createFrameImages(0, 0, -1, -1);
                  barSprites[phase].clearPixelCache();
                  }
                  }
                  }
                  Rng.closePack();
                  if (reloading || ty != 0) {
                  Rng.openPack("/11");
                  if (reloading && barSprites[5] == null) {
                  barSprites[5] = new SpriteSheet();
                  barSprites[5].loadFrames(Rng.readEntry(0), 0);
                  barSprites[5].createFrameImages(0, 0, 0, -1);
                  barSprites[5].clearPixelCache();
                  }
                  if (ty != 0 && barSprites[6] == null) {
                  barSprites[6] = new SpriteSheet();
                  barSprites[6].loadFrames(Rng.readEntry(1), 0);
                  barSprites[6].createFrameImages(0, 0, 0, -1);
                  barSprites[6].clearPixelCache();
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
                  // fonts[4] is made to refer to the same SpriteSheet object as fonts[0], so it gets
                  // the data and images loaded into fonts[0].
                  fonts[4] = fonts[0];
                  // Pack "/2" stays open through step 5 and is closed only in step 6, so steps 4,
                  // 5 and 6 must run in that order.
                  fonts[0].loadFrames(Rng.readEntry(0), 0);
                  fonts[3].loadFrames(Rng.readEntry(3), 0);
                  return;
                  }
                  case 5: {
                  // Builds the font images from the data that step 4 loaded, then frees that data.
                  fonts[0].createFrameImages(11, 1, -1, -1);
                  fonts[0].clearPixelCache();
                  fonts[3].createFrameImages(5, 1, -1, -1);
                  fonts[3].clearPixelCache();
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
                  hudSprites2[5] = new SpriteSheet();
                  hudSprites2[5].loadFrames(Rng.readEntry(5), 0);
                  hudSprites2[5].createFrameImages(level, 0, -1, -1);
                  hudSprites2[5].clearPixelCache();
                  hudSprites2[5].setCurrentLayer(level);
                  }
                  if (hudSprites2[9] == null) {
                  hudSprites2[9] = new SpriteSheet();
                  hudSprites2[9].loadFrames(Rng.readEntry(9), 0);
                  hudSprites2[9].createFrameImages(0, 0, -1, -1);
                  hudSprites2[9].clearPixelCache();
                  hudSprites2[9].setCurrentLayer(0);
                  }
                  Rng.closePack();
                  // An active session skips steps 8 to 10 and jumps to the HUD loading step.
                  if (active2) {
                  nextStep = 11;
                  confirmed = true;
                  }
                  } else {
                  parseTable(tableIndex);
                  }
                  return;
                  }
                  case 8: {
                  Rng.openPack("/7");
                  // menuSprites[2] and extraSprites[17] load into their existing objects and are
                  // rebuilt on every pass; resetWorld clears the same palette images that these
                  // steps build.
                  menuSprites[2].loadFrames(Rng.readEntry(2), 0);
                  menuSprites[2].createFrameImages(0, 0, 0, -1);
                  menuSprites[2].clearPixelCache();
                  Rng.closePack();
                  Rng.openPack("/13");
                  extraSprites[17].loadFrames(Rng.readEntry(10), 0);
                  extraSprites[17].createFrameImages(0, 15, 15, -1);
                  extraSprites[17].clearPixelCache();
                  Rng.closePack();
                  if (hold) {
                  return;
                  }
                  loadSprites();
                  return;
                  }
                  case 9: {
                  Rng.openPack("/13");
                  extraSprites[18].loadFrames(Rng.readEntry(11), 0);
                  extraSprites[18].createFrameImages(2, 0, -1, -1);
                  extraSprites[18].clearPixelCache();
                  Rng.closePack();
                  Rng.openPack("/8");
                  // frameSprites[6] and [5] are replaced with new objects, while frameSprites[7]
                  // loads into the object it already has.
                  frameSprites[6] = new SpriteSheet();
                  frameSprites[6].loadFrames(Rng.readEntry(6), 0);
                  frameSprites[6].createFrameImages(0, 0, -1, -1);
                  frameSprites[6].setCurrentLayer(0);
                  frameSprites[6].clearPixelCache();
                  frameSprites[7].loadFrames(Rng.readEntry(7), 0);
                  frameSprites[7].createFrameImages(3, 0, -1, -1);
                  frameSprites[7].clearPixelCache();
                  frameSprites[5] = new SpriteSheet();
                  frameSprites[5].loadFrames(Rng.readEntry(5), 0);
                  frameSprites[5].createFrameImages(0, 0, -1, -1);
                  frameSprites[5].setCurrentLayer(0);
                  frameSprites[5].clearPixelCache();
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
                  hudSprites[0] = new SpriteSheet();
                  hudSprites[0].loadFrames(Rng.readEntry(0), 0);
                  hudSprites[1] = new SpriteSheet();
                  hudSprites[1].loadFrames(Rng.readEntry(1), 0);
                  hudSprites[2] = new SpriteSheet();
                  hudSprites[2].loadFrames(Rng.readEntry(2), 0);
                  hudSprites[3] = new SpriteSheet();
                  hudSprites[3].loadFrames(Rng.readEntry(3), 0);
                  hudSprites[4] = new SpriteSheet();
                  hudSprites[4].loadFrames(Rng.readEntry(4), 0);
                  hudSprites[6] = new SpriteSheet();
                  hudSprites[6].loadFrames(Rng.readEntry(6), 0);
                  hudSprites[12] = new SpriteSheet();
                  hudSprites[12].loadFrames(Rng.readEntry(12), 0);
                  }
                  if (hold) {
                  hudSprites[5] = new SpriteSheet();
                  hudSprites[5].loadFrames(Rng.readEntry(5), 0);
                  // Under hold, hudSprites[5] is shown through a new overlay Animator started on
                  // animation 0.
                  overlay = new Animator();
                  overlay.setSource(hudSprites[5]);
                  overlay.setSequence(0, -1);
                  } else {
                  hudSprites[9] = new SpriteSheet();
                  hudSprites[9].loadFrames(Rng.readEntry(9), 0);
                  }
                  if (!active2) {
                  hudSprites[10] = new SpriteSheet();
                  hudSprites[10].loadFrames(Rng.readEntry(10), 0);
                  byte[] data = Rng.readEntry(13);
                  byte[] data2 = Rng.readEntry(14);
                  byte[] data3 = Rng.readEntry(15);
                  // hudSprites[3] gets three extra palettes, and step 12 builds images for
                  // palettes 0 and 1.
                  hudSprites[3].setFrameOrder(0, data);
                  hudSprites[3].setFrameOrder(1, data2);
                  hudSprites[3].setFrameOrder(2, data3);
                  }
                  Rng.closePack();
                  if (active2) {
                  Rng.openPack("/7");
                  menuSprites[2].loadFrames(Rng.readEntry(2), 0);
                  menuSprites[2].createFrameImages(0, 0, 0, -1);
                  menuSprites[2].clearPixelCache();
                  Rng.closePack();
                  }
                  return;
                  }
                  case 12: {
                  // Step 12 builds only the bitmaps that step 11 created. active2 and hold must
                  // therefore have the same values as they had during step 11, or a slot left
                  // empty there would be used here.
                  if (!active2) {
                  hudSprites[0].createFrameImages(0, 0, -1, -1);
                  hudSprites[0].clearPixelCache();
                  hudSprites[1].createFrameImages(0, 0, -1, -1);
                  hudSprites[1].createFrameImages(1, 0, -1, -1);
                  hudSprites[1].clearPixelCache();
                  hudSprites[2].createFrameImages(0, 0, -1, -1);
                  hudSprites[2].clearPixelCache();
                  hudSprites[3].createFrameImages(0, 0, -1, -1);
                  hudSprites[3].createFrameImages(1, 0, -1, -1);
                  hudSprites[3].clearPixelCache();
                  hudSprites[4].createFrameImages(0, 0, -1, -1);
                  hudSprites[4].clearPixelCache();
                  // hudSprites[6] is built for all seven palettes, 0 to 6, before its data is
                  // freed.
                  for (phase = 0; phase < 7; phase++) {
                  hudSprites[6].createFrameImages(phase, 0, -1, -1);
                  }
                  hudSprites[6].clearPixelCache();
                  hudSprites[12].createFrameImages(0, 0, -1, -1);
                  hudSprites[12].clearPixelCache();
                  }
                  if (hold) {
                  hudSprites[5].createFrameImages(0, 0, -1, -1);
                  hudSprites[5].clearPixelCache();
                  } else {
                  hudSprites[9].createFrameImages(0, 0, -1, -1);
                  hudSprites[9].clearPixelCache();
                  }
                  if (!active2) {
                  hudSprites[10].createFrameImages(0, 0, -1, -1);
                  hudSprites[10].clearPixelCache();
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
                  SoundPlayer.loadSound("/6", 4 + bonusCount);
                  SoundPlayer.loadSound("/6", 1);
                  SoundPlayer.loadSound("/6", 2);
                  SoundPlayer.loadSound("/6", 3);
                  SoundPlayer.loadSound("/6", 12);
                  SoundPlayer.loadSound("/6", 13);
                  SoundPlayer.loadSound("/6", 14);
                  SoundPlayer.loadSound("/6", 15);
                  SoundPlayer.loadSound("/6", 19);
                  SoundPlayer.loadSound("/6", 20);
                  SoundPlayer.loadSound("/6", 21);
                  SoundPlayer.loadSound("/6", 22);
                  return;
                  }
                  case 14: {
                  int i;
                  Rng.openPack("/1");
                  Seat.byteTable = Rng.readEntry(0);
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
                  gameState.largeLayout = true;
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
                        buttonSprites[i] = null;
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
                  SoundPlayer.unloadSound(4 + bonusCount);
                  SoundPlayer.unloadSound(3);
                  SoundPlayer.unloadSound(1);
                  SoundPlayer.unloadSound(2);
                  SoundPlayer.unloadSound(12);
                  SoundPlayer.unloadSound(13);
                  SoundPlayer.unloadSound(14);
                  SoundPlayer.unloadSound(15);
                  SoundPlayer.unloadSound(19);
                  SoundPlayer.unloadSound(20);
                  SoundPlayer.unloadSound(21);
                  SoundPlayer.unloadSound(22);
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
      static void fillMissingTiles(SpriteSheet bitmap, int row, int color) {
            // A non-negative remap index means frame modules are looked up in that remap table
            // before checking for images.
            int remap = bitmap.getSequence();
            for (int i = 0; i < bitmap.getSequenceLength(row); ++i) {
                  int col = bitmap.getSequenceFrame(row, i);
                  // Covers every module of every frame in the animation row; a module used by
                  // several frames is built only the first time.
                  for (int j = 0; j < bitmap.getPartCount(col); ++j) {
                        int tile = bitmap.getPartImage(col, j);
                        if (remap >= 0) {
                              tile = bitmap.frameOrder[remap][tile];
                        }
                        // Builds images only for the one palette given, one module at a time, so
                        // modules already built for that palette are left as they are.
                        if (bitmap.getFrameImage(tile, color) == null) {
                              bitmap.createFrameImages(color, tile, tile, -1);
                        }
                  }
            }
      }


/*
 * Draws the menu and status screens through Rng.graphics using the static sprite arrays, so those
 * arrays must be filled before any draw method runs. drawFrame and drawStatusScreen lay down the
 * backdrop, and the item methods then draw rows of menuTable on top of it. Each row's column 1
 * picks its text and the other columns pick hints, layout and suffix style. The row in use is
 * stateStack[stackDepth], and screenState, lastStateFlag and Rng.gameState decide which branch
 * draws. blinkTimer2 and Rng's blink drive every pulsing marker. bestStars holds the per-item
 * ratings that the navigation and stage list read.
 */

	public static boolean gameStarted;
	static int globalCounter;
	static SpriteSheet[] effectSprites;
	public byte optionValue;
	public byte stageNumber;
	public byte levelNumber;
	public int scrollX;
	public boolean showHelp;
	public boolean showPause;
	public boolean showResult;
	public boolean showConfirm;
	public boolean showIntro;
	static int loadStep;
	static boolean loading;
	static int loadTotal;
	static int startTime;
    /**
     * Counts correct rounds; see recordResult.
     */
    /**
     * Final count that drawIntro shows once the digit flicker ends; also the numerator of the
     * percentage passed to pickIcon.
     */
	static int elapsedTime;
	/**
	 * The lane and cursors start at -1, and drawItemDetail shows each cursor plus one, so an unset
	 * cursor displays as 0.
	 */
	public byte defaultLane = -1;
	int focusY;
	static int animTick;
	/**
	 * Wraps over 0..119, and drawNavigation and drawStageList each advance it once per call.
	 * Because 120 divides by both 20 and 30, the %20 and %30 pulse phases don't jump when it
	 * wraps.
	 */
	int blinkTimer2 = 0;
	static String[] labels;
	/**
	 * drawOptionList draws one row per suffix and reads labels at 2i and 2i+1, so with 7 entries
	 * labels needs at least 14 strings.
	 */
	String[] languageSuffixes = {"/EN", "/DE", "/FR", "/IT", "/ES", "/BR", "/PT"};
	protected static Image backBuffer2;

	/**
	 * The musicPaused case is one-shot: it blacks out the full 480x800 area and clears the flag,
	 * so the next call draws the normal backdrop again.
	 */
	private void drawFrame() throws Exception {

		if (musicPaused ) {
			musicPaused = false;
			Rng.graphics.setColor(0);
			Rng.graphics.fillRect(0, 0, 480, 800);
		} else {
			frameSprites[7].setCurrentLayer(0);
			// frameSprites[6] is optional. Without it the screen is cleared and frameSprites[7] is
			// drawn a second time, 164 px lower. frameSprites[7] is drawn at y 288 in both cases.
			if (frameSprites[6] != null) {

				frameSprites[6].paintFrame(Rng.graphics, 0, Rng.screenWidth() >> 1,

				288, 0);
			} else {
				Rng.graphics.setColor(0);
				Rng.graphics.fillRect(0, 0, 480, 800);

				int y = 0;
				frameSprites[7].paintFrame(Rng.graphics, 0,

				Rng.screenWidth() >> 1, 288 + 164, 3);
			}
			frameSprites[7].paintFrame(Rng.graphics, 0, Rng.screenWidth() >> 1,
					288, 0);

		}

		// Only the even states 48 to 58 fall through to the blinking prompt. Every other state
		// gets just the backdrop.
		switch (screenState) {

		case 48:
		case 50:
		case 52:
	
		case 54:
	
		case 56:
			
		case 58:
			
			try {
				if (blink(500)) {
					
					// Resets the clip to the full screen so a clip left by earlier drawing cannot
					// cut off the prompt.
					Rng.graphics.setClip(0, 0, 480, 800);
					
					
					drawLabelAt(fonts[0],0,
					
					
							Rng.getText(1), Rng.screenWidth() >> 1, 590,
							Rng.screenWidth() - 16,
							50,0,
							
									17);
				}
					
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			break;
		}

	}

	/**
	 * Centres all of SpriteSheet.lineBreaks horizontally at row y, passing the whole range from 0 to its
	 * length.
	 */
	private static void drawCenteredText(String text, int y) {

		fonts[0].drawLines(Rng.graphics, text, SpriteSheet.lineBreaks, Rng
				.screenWidth() >> 1, y, 0, SpriteSheet.lineBreaks.length, 17);

	}

	/**
	 * State 59 rates row 3 of bestStars and can page up to lookupTable.length - 1. Other states
	 * use row (screenState - 51) >> 1 with at most 2 pages, or 1 page in state 53. For example, 53
	 * gives (53 - 51) >> 1 = 1.
	 */
	private void drawNavigation() throws Exception {
		int w = Rng.screenWidth();
		int w1 = w >> 3;
		int w2 = w - (w >> 4);
		int x;
		int y;

		blinkTimer2 = (blinkTimer2 + 1) % 120;
		int maxPage = 2;
		if (screenState == 59) {
			maxPage = lookupTable.length - 1;
			byte value = bestStars[globalIndex(3, listIndex)];

			// A rating of 0 means none yet, so a marker blinks instead of stars. blinkTimer2 % 20
			// > 6 shows frame 12 for 13 of every 20 ticks and frame 28 for the other 7.
			if (value == 0) {
				x = w2 - 31 - 70;
				if (blinkTimer2 % 20 > 6) {
					menuSprites[2].paintFrame(Rng.graphics, 12, x, 480,
							0);
				} else {
					menuSprites[2].paintFrame(Rng.graphics, 28, x, 480,
							0);
				}
			} else {
				drawStars(w2 - 10 - 20, 458, value);
			}
		} else {

			if (screenState == 53) {
				maxPage = 1;
			}
			// If the flag for this row and page is clear, only the blinking marker is shown at y
			// 457. Otherwise frame 13 is drawn, with the rating or the blinking marker lower down.
			if (!isFlagSet((screenState - 51) >> 1,
					listIndex)) {
				x = w2 - 31 - 70;

				if (blinkTimer2 % 20 > 6) {
					menuSprites[2].paintFrame(Rng.graphics, 12, x, 457,
							0);
				} else {
					menuSprites[2].paintFrame(Rng.graphics, 28, x, 457,
							0);
				}
			} else {
				menuSprites[2].paintFrame(Rng.graphics, 13, w2 - 25, 435, 0);

				byte value = bestStars[globalIndex(
						(screenState - 51) >> 1, listIndex)];

				if (value == 0) {
					x = w2 - 31 - 70;
					if (blinkTimer2 % 20 > 6) {
						menuSprites[2].paintFrame(Rng.graphics, 12, x, 517,
								0);
					} else {
						menuSprites[2].paintFrame(Rng.graphics, 28, x, 517,
								0);
					}
				} else {
					drawStars(w2 - 10 - 20, 495, value);
				}
			}
		}

		drawPanels();

		y = (Rng.screenHeight() >> 1) - 70;

		// Page arrows pulse while more pages lie in that direction.
		if (listIndex != 0) {
			boolean pulse = (blinkTimer2 % 30) > 14;
			if (pulse) {
				menuSprites[2].paintFrame(Rng.graphics, 2, w1 >> 2, y, 0);
			} else {
				menuSprites[2].paintFrame(Rng.graphics, 3, w1 >> 2, y, 0);
			}
		}

		// The right arrow is hidden on the last page, just as the left one is on page 0.
		if (listIndex != maxPage) {
			boolean pulse = (blinkTimer2 % 30) > 14;
			if (pulse) {
				menuSprites[2].paintFrame(Rng.graphics, 4, w2, y, 0);
			} else {
				menuSprites[2].paintFrame(Rng.graphics, 5, w2, y, 0);
			}
		}
	}

	/**
	 * Draws one completion marker per list row. The row count is the current menuTable row's
	 * length minus 6, and the top is centred on the plain line height. Example: height 800, 4 rows
	 * and h + baseline of 40 give a top of (800 - 160) >> 1 = 320.
	 */
	private void drawStageList() throws Exception {

		int h = fonts[3].getLineHeight();
		int baseline = fonts[3].getHalfWidth();

		int w = Rng.screenWidth();
		int w2 = w - (w >> 4);
		int h1 = Rng.screenHeight();
		int listLen = menuTable[stateStack[stackDepth]].length - 6;
		int listTop = (h1 - (listLen * (h + baseline)))
				>> 1;
		int x, y;

		listTop += 0;
		y = listTop;
		blinkTimer2 = (blinkTimer2 + 1) % 120;

		for (int i = 0; i < listLen; i++) {
			if (isStageComplete(i)) {
				// Markers sit 53 px above each row's y, and rows advance by the line height plus
				// 20, so the block runs a little below true centre.
				menuSprites[2].paintFrame(Rng.graphics, 13, w2 - 25, y + 7 - 60, 0);

			} else {
				x = w2 - 31 - 60 + 8;
				if (blinkTimer2 % 20 > 6) {
					menuSprites[2].paintFrame(Rng.graphics, 12, x, y + 7 - 60, 0);
				} else {
					menuSprites[2].paintFrame(Rng.graphics, 28, x, y + 7 - 60, 0);
				}

			}
			y += (h + baseline) + 20;
		}

	}

	/**
	 * Returns true only when every bestStars entry of the row is non-zero. Row 3 checks
	 * lookupTable.length pages, rows 0 to 2 check levelStars[row].length, and any other row checks
	 * 3. The loop stops at the first zero.
	 */
	private boolean isStageComplete(int item) {
		int page2upper = 3;
		int i = item;
		if (i == 3) {
			page2upper = lookupTable.length;
			i = 3;
		} else if (i < 3) {
			page2upper = levelStars[i].length;
		}

		boolean missingStar = false;
		for (int j = 0; j < page2upper && !missingStar; j++) {
			byte v = bestStars[globalIndex(i, j)];
			if (v == 0)
				missingStar = true;
		}
		if (missingStar) {
			return false;
		} else {
			return true;
		}

	}

	/**
	 * Maps a rating to a sprite frame from 15 (95 or more) to 27 (below 25). Bands are 5 wide
	 * under 60 and wider above it. For example, 72 gives frame 18 and 24 gives frame 27.
	 */
	private static void drawStars(int x, int y, int value)
			throws Exception {
		if (value >= 95) {
			menuSprites[2].paintFrame(Rng.graphics, 15, x, y, 0);
		} else if (value >= 90) {
			menuSprites[2].paintFrame(Rng.graphics, 16, x, y, 0);
		} else if (value >= 80) {
			menuSprites[2].paintFrame(Rng.graphics, 17, x, y, 0);
		} else if (value >= 70) {
			menuSprites[2].paintFrame(Rng.graphics, 18, x, y, 0);
		} else if (value >= 60) {
			menuSprites[2].paintFrame(Rng.graphics, 19, x, y, 0);
		} else if (value >= 55) {
			menuSprites[2].paintFrame(Rng.graphics, 20, x, y, 0);
		} else if (value >= 50) {
			menuSprites[2].paintFrame(Rng.graphics, 21, x, y, 0);
		} else if (value >= 45) {
			menuSprites[2].paintFrame(Rng.graphics, 22, x, y, 0);
		} else if (value >= 40) {
			menuSprites[2].paintFrame(Rng.graphics, 23, x, y, 0);
		} else if (value >= 35) {
			menuSprites[2].paintFrame(Rng.graphics, 24, x, y, 0);
		} else if (value >= 30) {
			menuSprites[2].paintFrame(Rng.graphics, 25, x, y, 0);
		} else if (value >= 25) {
			menuSprites[2].paintFrame(Rng.graphics, 26, x, y, 0);
		} else {
			menuSprites[2].paintFrame(Rng.graphics, 27, x, y, 0);
		}
	}

	private void drawRefreshBackground() throws Exception {


		drawFrame();

	}

	/**
	 * Uses the reported screen size rather than the fixed 480x800. Frames 0 and 2 are anchored at
	 * the top centre, frame 1 at the bottom edge, and text 455 sits 15 px above the bottom.
	 */
	private static void drawLoadingScreen() throws Exception {
		Rng.graphics.setColor(0); 
		Rng.graphics.fillRect(0, 0, Rng.screenWidth(), Rng
				.screenHeight());
		frameSprites[0].paintFrame(Rng.graphics, 0, Rng.screenWidth() >> 1, 0, 0);

	
		frameSprites[0].paintFrame(Rng.graphics, 2, Rng.screenWidth() >> 1,

		0, 0);
		frameSprites[0].paintFrame(Rng.graphics, 1, Rng.screenWidth() >> 1,

		Rng.screenHeight(), 0);
	
		fonts[0].drawText(Rng.graphics, Rng.getText(455),
				Rng.screenWidth() >> 1, Rng.screenHeight() - 15, 3);
	
	}

	private void drawTitle(int y) throws Exception {
		drawTitleAt(y, false);
	}

	/**
	 * Compact titles use frames 11 and 13, normal ones 12 and 14, and states 1 and 10 take the
	 * second of the pair. animTick is static and holds the last vertical position drawn. For
	 * example, y 100 with h 30 and b 10 gives 100 + 10 + 1 = 111.
	 */
	private void drawTitleAt(int y, boolean compact) throws Exception {
		int h = fonts[3].getLineHeight();
		int b = fonts[3].getHalfWidth();

		int frame1;

		int frame2;
		if (compact) {
			frame1 = 11;
			frame2 = 13;
		} else {

			frame1 = 12;
			frame2 = 14;
		}

		animTick = (y + ((h - b) >> 1) + 1);
		animTick += 0;

		if (screenState == 1 || screenState == 10) {
			extraSprites[18].paintFrame(Rng.graphics, frame2,
					Rng.screenWidth() >> 1, animTick, 0);
		} else {
			
			extraSprites[18].paintFrame(Rng.graphics, frame1,
					Rng.screenWidth() >> 1, animTick, 0);
		}
	}

	/**
	 * Branches are tried in order and the first match wins, so reordering them changes which
	 * screen appears. State 93 with lastStateFlag -1 draws nothing at all.
	 */
	private void drawStatusScreen() throws Exception {
		if (screenState == 93 && lastStateFlag == -1)
			return;
		{

			if (Rng.gameState == 28 || lastStateFlag == 33
					|| lastStateFlag == 35 || lastStateFlag == 42) {

				// When the first condition holds but backBuffer2 is null, the else-if chain is
				// already taken, so nothing is drawn.
				if (backBuffer2 != null) {
					Rng.setClip(0, 0, Rng.screenWidth(), Rng.screenHeight());

					Rng.graphics.drawImage(backBuffer2, 0, 0,0);
					return;
				}

			} else if (screenState == 41 && Rng.gameState == 16) {

				drawFrame();
			
				return;

			} else if (screenState == 46 && Rng.gameState == 9) {

				drawFrame();

				showMessage(Rng.getText(299));

				return;
			}

			else if ((Rng.gameState == 39 && difficulty2 == 1)
					|| (Rng.gameState == 28 && screenState == 41)) {
		
				drawFrame();

				return;
			} else if (Rng.gameState == 9 && screenState == 4) {
		
				drawFrame();

				String message = null;
				
				// counters[4] picks the message: 1 gives text 4, 0 gives text 3, and anything else
				// gives text 5.
				if (counters[4] == 1) {
					message = Rng.getText(4);
				} else if (counters[4] == 0) {
					message = Rng.getText(3);
				} else {
					message = Rng.getText(5);
				}
				showMessage(message);
				return;
			} else if (Rng.gameState == 22 || screenState == 35
					|| screenState == 34) {
				clearScreenBlack();

				drawFrame();
				return;
			} else if (Rng.gameState == 16) {
				drawHud();
				

			} else {
				drawFrame();
				return;
			}
		}

	}

	/**
	 * The null check lets this run before any stack exists. In menu row 53 a trailing space is
	 * added. The text is set on fonts[3] first so that the measurements below reflect it.
	 */
	private void showMessage(String message) throws Exception {
		if (stateStack != null && stateStack[stackDepth] == 53)
			fonts[3].measureText(new StringBuffer().append(message)
					.append(" ").toString());
		else
			fonts[3].measureText(message);
		int ws = fonts[3].getHalfWidth() << 1;

		// The vertical position comes from half the text width plus 38 plus the baseline. For
		// example, width 200 and baseline 10 give 100 + 38 + 10 = 148.
		int height2 = fonts[3].getTextWidth() >> 1;

		height2 += 38;
		Rng.setColor(0);

		if (frameSprites[5] != null) {
			frameSprites[5].setCurrentLayer(0);
			frameSprites[5].paintFrame(Rng.graphics, 0, 480 >> 1, 288, 0);
		}

		drawLabel(fonts[3], 4, message, 480 >> 1,
				height2 + (ws >> 1), 17);


	}

	/**
	 * Column 2 of the current row holds the hint id, and values of 0 or below show nothing. In
	 * state 35 the fixed help text replaces the hint.
	 */
	private void showStageHint() throws Exception {
		int hintIdx = menuTable[stateStack[stackDepth]][2];

		if (hintIdx > 0) {
			String hint = Rng.getText(hintIdx);
			if ((screenState == 35)) {
				showHelpMessage();
				return;
			}

			showMessage(hint);
		}
	}

	/**
	 * Like the other item methods, column 1 of the row decides the text: -1 skips the row, -2 asks
	 * getEntryText, and any other value is a text id.
	 */
	private void drawItemText(int index, int y) throws Exception {

		String text;
		if (menuTable[index][1] == -1) {
			return;
		} else if (menuTable[index][1] == -2) {
			text = getEntryText(index);
		} else {
			text = Rng.getText(menuTable[index][1]);
		}
		drawLabelAt(fonts[2],0,text, Rng.screenWidth() >> 1, y
				, Rng.screenWidth(), Rng.screenHeight(),0,
				17);

	}

	private void drawItemLabel(int index, int y, int type) throws Exception {
		String text;
		if (menuTable[index][1] == -1) {
			return;
		} else if (menuTable[index][1] == -2) {
			text = getEntryText(index);
		} else {
			text = Rng.getText(menuTable[index][1]);
		}

		drawLabel(fonts[2], type, text, Rng.screenWidth() >> 1, y,
				17);

	}

	private void drawItemValue(int index, int y, int type) throws Exception {
		String text = "";
		boolean prominent = false;
		if (menuTable[index][1] == -1) {
			return;
		} else if (menuTable[index][1] == -2) {
			int menuIdx;

			// Rows whose column 0 is 5 show IgpChecker.status(). -1 hides the row, while 0, 1 and
			// 2 pick texts 8, 9 and 10. Any other status draws an empty string that is still
			// prominent.
			if (menuTable[index][0] == 5) {
				menuIdx = IgpChecker.status();
				if (menuIdx == -1) {
					return;
				} else {

					if (menuIdx == 2) {
						text = Rng.getText(10);
					} else if (menuIdx == 0) {
						text = Rng.getText(8);
					} else if (menuIdx == 1) {
						text = Rng.getText(9);
					}
					prominent = true;
				}
			} else {
				text = getEntryText(index);
			}
		} else {
			text = Rng.getText(menuTable[index][1]);
		}

		drawLabelLine(text, y, type, prominent);

	}

	private void drawItemNote(int index, int y) throws Exception {

		String text;
		if (menuTable[index][1] == -1) {
			return;
		} else if (menuTable[index][1] == -2) {
			text = getEntryText(index);
		} else {
			text = Rng.getText(menuTable[index][1]);
		}

		int w = Rng.screenWidth();
		int w2 = w - (w >> 4);

		fonts[2].measureText(text);

		// The note marker uses frame 14 at a fixed x, 90 px left of the right margin.
		drawLabel(fonts[3], 0, text, 480 >> 1, y, 17);

		menuSprites[2].paintFrame(Rng.graphics, 14, w2 - 10 - 80, y, 0);

	}

	private void drawLabelLine(String text, int y, int type, boolean special)
			throws Exception {

		fonts[3].measureText(text);
		int mode;

		mode = type;

		// A prominent line always draws with mode 2, whatever type the caller passed.
		if ((special)) {
			mode = 2;
		}
		drawLabel(fonts[3], mode, text, 480 >> 1, y, 17);

	}

	private void drawItemBox(int index, int y, int type) throws Exception {

		String text;
		if (menuTable[index][1] == -1) {
			return;
		} else if (menuTable[index][1] == -2) {
			text = getEntryText(index);
		} else {
			text = Rng.getText(menuTable[index][1]);
		}

		fonts[2].measureText(text);
		// A selected box (type 1) also gets the title sprite behind it. The text area is the
		// screen width minus 16, and its height is three fonts[3] lines.
		if (type == 1) {

			drawTitle(y);
		}
		int h = fonts[3].getLineHeight();
		int baseline = fonts[3].getHalfWidth();

		drawLabelAt(fonts[2],type,text,Rng.screenWidth() >> 1,y,Rng.screenWidth() - 16,
				3 * (h + baseline),0,17);

	}

	private void drawItemDetail(int index, int y, int type) throws Exception {

		String text;
		if (menuTable[index][1] == -1) {
			return;
		} else if (menuTable[index][1] == -2) {
			text = getEntryText(index);
		} else {
			text = Rng.getText(menuTable[index][1]);
		}

		fonts[2].measureText(text);
		// Value shown after the label, such as the option's current setting.
		String suffixes = "";
		// The row's text id picks the suffix, usually as " < value > ". Case 245 prints the byte
		// field mode. Cases 244 and 243 offset the text id by a counter, so counters[1] = 2 gives
		// text 254.
		switch (menuTable[index][1]) {

		case 15:
			suffixes = new StringBuffer().append(" < ")
					.append(soundOn ? Rng.getText(20)
							: Rng.getText(21))
					.append(" >").toString();
			break;

		case 111:

			suffixes = new StringBuffer().append(" < ")
					.append(paused ? Rng.getText(115)
							: Rng.getText(116))
					.append(" >").toString();
			break;
		case 110:

			suffixes = new StringBuffer().append(" < ")
					.append(soundOn ? Rng.getText(115)
							: Rng.getText(116))
					.append(" >").toString();
			break;

		case 245:
			suffixes = new StringBuffer().append(" < ").append(mode)
					.append(" >").toString();
			break;
		case 239:
			suffixes = new StringBuffer().append(" < ")
					.append(inputLength == 0 ? Rng.getText(240)
							: Rng.getText(241)).append(" >")
					.toString();
			break;
		case 244:
			suffixes = new StringBuffer().append(" < ")
					.append(Rng.getText(252 + counters[1]))
					.append(" >").toString();
			break;
		case 243:
			suffixes = new StringBuffer().append(" < ")
					.append(Rng.getText(250 + counters[5]))
					.append(" >").toString();
			break;

		case 429:
			suffixes = new StringBuffer().append(" < ")
					.append(((((Seat.isAllowed(defaultLane)))) ? Rng.getText(435)
							: Rng.getText(436))).append(" >").toString();
			break;
		case 430:
			suffixes = new StringBuffer().append(" < ")
					.append(firstOption + 1).append(" >").toString();
			break;
		case 431:
			suffixes = new StringBuffer().append(" < ")
					.append(secondOption + 1).append(" >").toString();
			break;
		case 432:
			suffixes = new StringBuffer().append(" < ")
					.append(cursorC + 1).append(" >").toString();
			break;



		case 101:
			suffixes = new StringBuffer().append("<")
					.append(Rng.getText(100)).append(">")
					.toString();
			break;

		case 95:
			suffixes = 
			new StringBuffer().append(" < ")
					.append(paused ? Rng.getText(98)
							: Rng.getText(99))
					.append(" >").toString();

			break;
			
		case 94:
			suffixes = 
			new StringBuffer().append(" < ")
					.append(soundOn ? Rng.getText(98)
							: Rng.getText(99))
					.append(" >").toString();

			break;

		case -2:
			suffixes = getEntrySuffix(index);
			break;
		}

		// Column 3 equal to 3 strips the brackets and trims, so " < On > " becomes "On".
		if (menuTable[index][3] == 3) {
			suffixes = suffixes.replace('<', ' ');

			suffixes = suffixes.replace('>', ' ');
			suffixes = suffixes.trim();

		}

		int align;

		if (!text.equals("")) {

			// && binds tighter than ||. Label and suffix are drawn as one centred string either in
			// state 92, or when lastKey is 16 outside state 41. Otherwise the label is anchored
			// left and the suffix right.
			if (Rng.gameState == 16 && screenState != 41 || screenState == 92) {
				drawLabel(fonts[3], type, new StringBuffer()
						.append(text).append(suffixes).toString(), 480 >> 1,
						y, 17);
			} else {

				if (screenState == 1 || screenState == 10)
					drawLabel(fonts[3], type, text, 45,
						y, 20);
				else
					drawLabel(fonts[3], type, text, 40 + 45,
						y, 20);
				if (type == 1) {

					align = 1;
				} else {
					align = 0;
				}

			
				// States 1 and 10 shift both the label and the suffix 45 px further right than the
				// other states do.
				if (screenState == 1 || screenState == 10)
				drawLabel(fonts[2], align, suffixes,
					Rng.screenWidth() - 85
					+ 45, y + 1, 24);
				else
					drawLabel(fonts[2], align, suffixes,
							Rng.screenWidth() - 85, y + 1, 24);
			}
		} else {

			drawLabel(fonts[2], type, suffixes, Rng
					.screenWidth() >> 1, y, 20);
		}

	}

	/**
	 * Returns the extra height the text needs beyond its first line: (h + b) * (levelData[0] - 1),
	 * halved when mode centres the block. With h + b of 30 and levelData[0] of 4 this is 90, or 45
	 * when centred. It returns 0 when levelData is null.
	 */
	private int drawItemBlock(int index, int y, int w, boolean mode)
			throws Exception {

		String text;

		int h = fonts[0].getLineHeight();
		int b = fonts[0].getHalfWidth();
		int modeValue = 0;
		if (menuTable[index][1] == -2) {
			text = getEntryText(index);
		} else if (menuTable[index][1] == 44) {
			text = getFormattedText(menuTable[index][1]);
		} else {
			text = Rng.getText(menuTable[index][1]);
		}
		int align = 17;
		if (mode) {
			align = 3;
		}

		drawLabelAt(fonts[0],0,text, Rng.screenWidth() >> 1, y, w,
				 Rng
				.screenHeight() - (y), 0,align);
		if (levelData != null) {
			modeValue = (h + b) * (levelData[0] - 1);
			if (mode)
				modeValue >>= 1;

		}

		return modeValue;
	}

	/**
	 * Draws a 230 px black box centred horizontally, with a white outline starting 1 px higher,
	 * and textBuffer inside it.
	 */
	private void drawInfoPanel(int y, boolean showMarker) throws Exception {
		int h = fonts[0].getLineHeight();
		int b = fonts[0].getHalfWidth();

		Rng.setColor(0); 

		Rng.fillRect((Rng.screenWidth() - 230)
				>> 1, y, 230,

		(h + b) + 11);

		Rng.setColor(0xFFFFFF);
		Rng.drawRect((Rng.screenWidth() - 230) >> 1,
				y - 1, 230, (h + b)
						+ 11);

		y += b >> 1;


		drawLabel(fonts[0], 0, textBuffer.toString(), Rng.screenWidth() >> 1,
				y + 5, 17);
		
		// Setting the text after drawing lets SpriteSheet.getTextWidth() below measure textBuffer. With width
		// 480 and text width 100 the marker goes at (480 + 100) / 2 + 2 = 292.
		fonts[0].measureText(textBuffer.toString());
		if (showMarker == true) {
			int x = (Rng.screenWidth() + SpriteSheet.getTextWidth())
					>> 1;

			x += 2;
			drawSelectionRect(x, y + 2, fonts[0].getLineHeight() + 4);

		}

	}

	private void drawItemHeader(int index, int y, int type) throws Exception {
		drawItemValue(index, y, type);

		// Box 0 goes left and box 1 goes right, each 30 px wide and each just outside the span
		// SpriteSheet.getTextWidth() reports, centred on the screen.
		drawArrowHead(0, ((Rng.screenWidth() - SpriteSheet.getTextWidth()
				) >> 1) - 30, y + (fonts[2].getHalfWidth() >> 2),

		30, 0xFFFFFF);

		drawArrowHead(1, ((Rng.screenWidth() + SpriteSheet.getTextWidth()
				) + 30) >> 1, y + (fonts[2].getHalfWidth() >> 2),

		30, 0xFFFFFF);

	}

	private void drawOptionList() throws Exception {

		int h = fonts[3].getLineHeight();
		int baseline = fonts[3].getHalfWidth();
		// Draws only when needsRedraw is set and then clears it, so the list is painted once until
		// something sets the flag again. The row at charIndex is drawn with align 1.
		if (needsRedraw) {


			drawStatusScreen();

			drawLabel(fonts[2], 0, labels[(charIndex << 1) + 1],
					Rng.screenWidth() >> 1, Rng.screenHeight() >> 4, 17);


			drawPanels();
			int y = Rng.screenHeight() >> 2;
			int i = 0;
			for (i = 0; i < languageSuffixes.length; i++) {
				int align = 0;
				if (charIndex == i)
					align = 1;
				drawLabelLine(labels[(i << 1)], y, align, false);

				y += h + baseline;
			}

			needsRedraw = false;
		}

	}

	private void drawCursorHint() throws Exception {
		// A focusY of -1 means no cursor. The marker shows while blink(500) is false, the opposite
		// phase to drawFrame's prompt.
		if (focusY != -1 && dataLoaded == true) {

			if (!blink(500)) {
				menuSprites[2].paintFrame(Rng.graphics, 12, 405, focusY, 0);
			}
			return;
		}

	}

	private void showHelpMessage() throws Exception {
		showMessage(Rng.getText(282));
	}

	/**
	 * Needs stars to hold at least min(filledCount, 5) entries.
	 */
	private void drawStarRow(int y, Card[] stars, int filledCount)
			throws Exception {

		if (needsRedraw) {
			int starsCount = 5;
			int sy = y + (menuSprites[1].getAnchorY(0) >> 1);
			// Five slots are spaced by 1.25 frame widths and centred. With a frame width of 40,
			// width is 200 + 40 = 240 and the first centre is (480 - 240) / 2 + 20 = 140.
			int width = (menuSprites[1].getAnchorX(0) * starsCount)
					+ ((menuSprites[1].getAnchorX(0) >> 2) * (starsCount - 1));
			int sx = ((Rng.screenWidth() - width
					) >> 1) + (menuSprites[1].getAnchorX(0) >> 1);

			int star;

			int i;

			for (i = 0; i < 5; i++)

			{

				// Slots at or beyond filledCount get the empty frame 3. Filled slots use frame
				// column * 4 + row, and a negative frame is skipped.
				if (i >= filledCount) {
					hudSprites[4].paintFrameParts(Rng.graphics, 3, sx, sy, 0,
							0, 0);
				} else {
					star = (stars[i].getRank() * 4)
							+ stars[i].getSuit();
					if (star >= 0)
						menuSprites[1].paintFrameParts(Rng.graphics, star, sx,
								sy, 0,0,0);
				}

				sx += menuSprites[1].getAnchorX(0)
						+ (menuSprites[1].getAnchorX(0) >> 2);

			}

		}

	}


/*
 * Draws and drives several menu screens on the shared screenGraphics: a stats screen with rows of
 * five card icons, an equipment-slot screen, a sub-item list, and a choice track whose cells are
 * the modules of frame 0 of frameSprites[2]. updateState runs once per frame for the track. It
 * reads lastInput and key states, moves selectedIndex, and steps animState through the cursor
 * glide (1, 2), the panel opening (3) and panel navigation (4). It then repaints the headers, the
 * cells, the cursor, and either the detail panel or the description. counters[4] selects the mode:
 * 0 and 1 take input, and 2 advances by itself on a timer. collectChoices must run before
 * layoutCursor and updateState, because firstChoice and choiceCount index the module list.
 */

/**
 * The static sprite arrays and flags are shared by every instance. Instance fields hold the
 * cursor, the stats and the per-seat card state of the screen being shown.
 */
    public static boolean active;

    public byte failCount;
    static int blinkCounter;
    public boolean bossDefeated;
    public boolean backPressed;
    public byte direction;
    public int frameGoal;
    public int menuHeight;
    /**
     * Feeds the third rank row (id 287) in drawStatRows, which shows the tier 10 minus this value.
     */
    public int cursorY2;
    public int counter;
    public int defPct;
    public int atkPct;
    public int doubles;
    public int bonus2;
    public int busts;
    int basePosY;
    /**
     * Answers added since the last command 106; it is the modulus for choiceIndex, so it must be
     * above zero before a choice key arrives.
     */
    static int choiceCount;
    static int firstChoice;
    static int animState;
    int cursorX3;
    int cursorY4;
    /**
     * boxWidth and boxHeight hold the screen position the cursor glides toward during animState 1
     * and 2, not sizes.
     */
    int boxWidth;
    int boxHeight;
    /**
     * boxX is the row count of the detail panel: 2 for entry 0, otherwise the owned count of the
     * selected category. boxY is the highlighted row, kept in 0..boxX-1.
     */
    int boxX;
    int boxY;
    int holdTimer;
    int blinkPhase;
	/**
	 * Holds int[] entries: [0] is a kind (kind 2 is never tappable) and [1],[2] are the point a
	 * release must land within 7 pixels of.
	 */
    /**
     * Rebuilt on every drawChoices call. Each element is an int[3] holding the cell state (0
     * normal, 1 selected, 2 beyond actionCount) and its x and y on screen.
     */
    Vector choiceList;
    /**
     * drawSectionHeaders records these as the positions of the left and right arrows beside the
     * title.
     */
    int buttonX1 = 0;
    int arrowRight = 0;
    int buttonY = 0;
    String[] actionLabels;
    int currentSeat;
    int retryCount;

    /**
     * Draws one of two layouts starting at y. Without bonus it draws three rank rows (ids 285 to
     * 287), each with a tier label and a bar of five card icons. With bonus it draws six label and
     * value rows (ids 288 to 293), with each value right-aligned two pixels from the screen edge.
     */
    private void drawStatRows(int y, boolean bonus) throws Exception {
        int ascent = fonts[0].getLineHeight();
        int descent = fonts[0].getHalfWidth();
        int row = 0;
        int firstId;
        int rowCount;
        if (!bonus) {
            firstId = 285;
            rowCount = 3;
        } else {
            // The bonus layout starts one text line lower.
            y += ascent + descent;
            firstId = 288;
            rowCount = 6;
        }
        for (; row < rowCount; row++) {
            String label = getFormattedText(firstId + row);
            // rowCount is 6 only in the bonus layout, so this test tells the two layouts apart.
            if (rowCount == 6) {
                drawLabel(fonts[0], 0, label, 2, y, 20);
                String value = "";
                switch (firstId + row) {
                    case 288:
                        value += counter;
                        break;
                    case 289:
                        value += atkPct + "%";
                        break;
                    case 290:
                        value += defPct + "%";
                        break;
                    case 291:
                        value += bonus2 + "%";
                        break;
                    case 292:
                        value += doubles + "%";
                        break;
                    case 293:
                        value += busts + "%";
                        break;
                }
                drawLabel(fonts[0], 1, value, screenWidth() - 2, y, 24);
                y += (ascent + descent) << 1;
            } else {
                drawLabelAt(fonts[0], 0, label, screenWidth() >> 1, y, screenWidth(), screenHeight() - y, 0, 17);
                // The centred label is drawn in a box reaching the screen bottom, and y then moves
                // down by levelData[0] line heights.
                y += (ascent + descent) * levelData[0];
            }
            // Only the three rank rows get a card bar. In the bonus layout the ids start at 288,
            // so this test never passes there.
            if (firstId + row == 285 || firstId + row == 287 || firstId + row == 286) {
                int tier;
                if (firstId + row == 286) {
                    // The tier is 10 minus the stored value. For example, anteTotal 3 gives tier 7
                    // and the text getText(204). Only tiers 0 to 9 get a label and the active
                    // palette; a stored value of 0 or less, or above 10, leaves the bar on palette
                    // 1.
                    tier = 10 - anteTotal;
                } else if (firstId + row == 285) {
                    tier = 10 - bestRank;
                } else {
                    tier = 10 - cursorY2;
                }
                if (tier < 10 && tier >= 0) {
                    drawLabel(fonts[0], 0, getText(197 + tier), screenWidth() >> 1, y, 17);
                }
                int iconY;
                int barY = (iconY = y + (ascent + descent)) + (menuSprites[1].getAnchorY(0) >> 1);
                int barW;
                // The span is five frames plus four gaps of a quarter frame each. With a frame
                // width of 40 that is 200 + 40 = 240, and on a 480-wide screen barX = 120 + 20 =
                // 140.
                int barSpan = (barW = menuSprites[1].getAnchorX(0) * 5) + (menuSprites[1].getAnchorX(0) >> 2) * 4;
                int barX = (screenWidth() - barSpan >> 1) + (menuSprites[1].getAnchorX(0) >> 1);
                if (tier < 10 && tier >= 0) {
                    menuSprites[1].setCurrentLayer(0);
                } else {
                    menuSprites[1].setCurrentLayer(1);
                }
                for (int cell = 0; cell < 5; cell++) {
                    int code;
                    if (firstId + row == 286) {
                        // Each id owns four consecutive frames, and the modifier picks one of
                        // them. For example, id 12 with modifier 3 draws frame 51.
                        code = armorIds[cell] * 4 + armorMods[cell];
                    } else if (firstId + row == 285) {
                        code = scores2[cell] * 4 + bestRankValues[cell];
                    } else {
                        code = extraSuits[cell] * 4 + extraFlags[cell];
                    }
                    // A negative code, or a bar on the inactive palette, draws the blank sub-frame
                    // instead of a card.
                    if (code >= 0 && menuSprites[1].getCurrentLayer() == 0) {
                        menuSprites[1].paintFrameParts(graphics, code, barX, barY + 4, 0, 0, 0);
                    } else {
                        menuSprites[1].paintSequenceFrameOffset(graphics, 0, 0, barX, barY + 4, 0, 0, 0);
                    }
                    // Each icon steps by a frame plus a quarter-frame gap, which is 50 pixels with
                    // the 40-pixel frame above.
                    barX += menuSprites[1].getAnchorX(0) + (menuSprites[1].getAnchorX(0) >> 2);
                }
                // The next row starts below the icon band plus one ascent.
                y = iconY + (menuSprites[1].getAnchorY(0) + ascent + 0);
            }
        }
    }

    /**
     * Repaints the whole stats screen only when needsRedraw is set. The stat rows start a quarter
     * of the way down the screen, less two ascents.
     */
    private void redrawAll(boolean bonus) throws Exception {
        if (needsRedraw) {
            int ascent = fonts[0].getLineHeight();
            int y = (screenHeight() >> 2) - (ascent << 1) + 0;
            drawStatusScreen();
            drawPanels();
            showHelpMessage();
            drawStatRows(y, bonus);
            needsRedraw = false;
        }
    }

    /**
     * Draws three slots. Slot s reads its rank value from getSlotValue(5 + s*6) and its five cards
     * from the next five entries; for example, slot 1 uses 11 for the rank and 12 to 16 for the
     * cards.
     */
    private void drawEquipmentSlots() throws Exception {
        int ascent = fonts[0].getLineHeight();
        int descent = fonts[0].getHalfWidth();
        if (!needsRedraw) {
            return;
        }
        drawStatusScreen();
        drawPanels();
        showStageHint();
        int slotY = fonts[2].getLineHeight() << 1;
        slotY += 20 + 34;
        int barW;
        int barSpan = (barW = menuSprites[1].getAnchorX(0) * 5) + (menuSprites[1].getAnchorX(0) >> 2) * 4;
        int barX = (screenWidth() - barSpan >> 1) + (menuSprites[1].getAnchorX(0) >> 1);
        menuSprites[1].setCurrentLayer(0);
        for (int slot = 0; slot < 3; slot++) {
            int cellX = barX;
            drawLabel(fonts[0], 1, getFormattedText(89 + slot), screenWidth() >> 1, slotY, 17);
            int rowY = slotY + (ascent + descent + 10);
            int rank;
            int nextY;
            // A stored rank value of 0 or less gives a rank of 10 or more. That slot shows
            // getText(281) and five blank cells.
            if ((rank = 10 - getSlotValue(5 + slot * 6)) >= 10) {
                drawLabel(fonts[0], 0, getText(281), screenWidth() >> 1, rowY, 17);
                nextY = rowY + ((menuSprites[1].getAnchorY(0) >> 1) + ascent + descent + 20);
                for (int cell = 1; cell <= 5; cell++) {
                    menuSprites[1].paintSequenceFrameOffset(graphics, 0, 0, cellX, nextY + 0, 0, 0, 0);
                    cellX += menuSprites[1].getAnchorX(0) + (menuSprites[1].getAnchorX(0) >> 2);
                }
            } else {
                drawLabel(fonts[0], 0, getText(197 + rank), screenWidth() >> 1, rowY, 17);
                nextY = rowY + ((menuSprites[1].getAnchorY(0) >> 1) + ascent + 20);
                for (int cell = 1; cell <= 5; cell++) {
                    int value;
                    // Values below 32767 are packed, with the id in the low 13 bits and the
                    // modifier in bits 13 and 14. For example, 16389 gives id 5, modifier 2 and
                    // frame 22. Any larger value draws hudSprites[4] frame 3 instead.
                    if ((value = getSlotValue(5 + slot * 6 + cell)) < 32767) {
                        menuSprites[1].paintFrameParts(graphics, (value & 0x1fff) * 4 + (value >> 13 & 3), cellX, nextY + 0, 0, 0, 0);
                    } else {
                        hudSprites[4].paintFrameParts(graphics, 3, cellX, nextY + 0, 0, 0, 0);
                    }
                    cellX += menuSprites[1].getAnchorX(0) + (menuSprites[1].getAnchorX(0) >> 2);
                }
            }
            slotY = nextY + (ascent + descent + (menuSprites[1].getAnchorY(0) >> 1) + 0);
        }
        needsRedraw = false;
    }

    /**
     * Counts the layoutTable rows in which the current seat owns at least one item.
     */
    private int countUnlockedItems() {
        int count = 0;
        int mode = counters[4];
        for (int idx = 0; idx < layoutTable.length; idx++) {
            if (countOwnedItems(idx) != 0) {
                count++;
            }
        }
        // Mode 0 is raised to at least 2. layoutCursor's actionCount is then at least 3, so the
        // starting index 1 there is never the last entry.
        if (mode == 0 && count < 2) {
            count = 2;
        }
        return count;
    }

    /**
     * Counts the pairs of layoutTable[index] whose bit is set in cardData[currentSeat][0]. For
     * example, the pair (1, 3) tests bit 11.
     */
    private int countOwnedItems(int index) {
        int count = 0;
        for (int bit = 0; bit < layoutTable[index][1]; bit++) {
            if ((cardData[currentSeat][0] >> layoutTable[index][2 + (bit << 1)] * 8 + layoutTable[index][2 + (bit << 1) + 1] & 1) == 1) {
                count++;
            }
        }
        return count;
    }

    /**
     * Lists the pairs of layoutTable[counters[0]] under the title getText(268 + row), highlighting
     * the line at charIndex. Kinds 0 and 1 get the prefix 250 or 251 followed by the item number.
     * Pairs of any other kind print nothing, but y still advances.
     */
    private void drawSubItemList() throws Exception {
        int ascent = fonts[3].getLineHeight();
        int descent = fonts[3].getHalfWidth();
        if (needsRedraw) {
            int baseY = basePosY;
            int idx = counters[0];
            drawStatusScreen();
            drawLabel(fonts[2], 0, getText(268 + idx), screenWidth() >> 1, screenHeight() >> 4, 17);
            drawPanels();
            int y = baseY + (ascent + descent);
            for (int i = 0; i < actionCount; i++) {
                int sel = 0;
                if (charIndex == i) {
                    sel = 1;
                }
                if (layoutTable[idx][2 + (i << 1)] == 0) {
                    drawLabelLine(getText(250) + " " + layoutTable[idx][2 + (i << 1) + 1], y, sel, false);
                }
                if (layoutTable[idx][2 + (i << 1)] == 1) {
                    drawLabelLine(getText(251) + " " + layoutTable[idx][2 + (i << 1) + 1], y, sel, false);
                }
                y += (ascent + descent) << 1;
            }
            needsRedraw = false;
        }
    }

    /**
     * Module id 8 marks a choice cell. firstChoice stays -1 when there is no such module. Later
     * code addresses the k-th choice as module firstChoice + k.
     */
    private void collectChoices() {
        choiceCount = 0;
        firstChoice = -1;
        blinkPhase = 0;
        for (int i = 0; i < frameSprites[2].getPartCount(0); i++) {
            if (frameSprites[2].getPartImage(0, i) == 8) {
                choiceCount += 1;
                if (firstChoice == -1) {
                    firstChoice = i;
                }
            }
        }
    }

    /**
     * Sets each of the three panel sprites to animation 0 and restarts it.
     */
    private static void resetPanels() {
        frameSprites[2].createFrameImages(0, 0, -1, -1);
        frameSprites[2].clearPixelCache();
        frameSprites[3].createFrameImages(0, 0, -1, -1);
        frameSprites[3].clearPixelCache();
        frameSprites[4].createFrameImages(0, 0, -1, -1);
        frameSprites[4].clearPixelCache();
    }

    /**
     * The drawing methods here dereference these three sprites, so they must be assigned again
     * before the track is drawn.
     */
    private static void clearPanels() {
        frameSprites[2] = null;
        frameSprites[3] = null;
        frameSprites[4] = null;
    }

    /**
     * Sets the entry count and the starting selection for the mode, then places the cursor
     * straight on that cell without a glide. The offsets (half the screen width, 338 down) match
     * those drawChoices uses for the cells.
     */
    private void layoutCursor() {
        if (counters[4] == 2) {
            // Mode 2 runs from baseIndex to baseIndex+1, and updateState switches state after the
            // last of these.
            actionCount = baseIndex + 2;
            selectedIndex = baseIndex;
            holdTimer = 0;
        } else {
            // The extra entry is index 0, so category c sits at index c+1.
            actionCount = countUnlockedItems() + 1;
            if (counters[4] == 0) {
                selectedIndex = 1;
            } else {
                // A selectedIndex of -15 on entry starts at the first entry; any other value
                // starts at the last.
                if (selectedIndex == -15) {
                    selectedIndex = 0;
                } else {
                    selectedIndex = actionCount - 1;
                }
            }
            updateCursorCategory();
        }
        cursorX3 = frameSprites[2].getPartX(0, selectedIndex + firstChoice) + (screenWidth() >> 1);
        cursorY4 = frameSprites[2].getPartY(0, selectedIndex + firstChoice) + (20 + 318);
        animState = 0;
    }

    /**
     * Entry 0 gets two panel rows, which drawDetailPanel labels with texts 84 and 85. Any other
     * entry gets one row per owned item of category selectedIndex-1. The highlight always returns
     * to the top.
     */
    private void updateCursorCategory() {
        if (selectedIndex == 0) {
            boxX = 2;
        } else {
            boxX = countOwnedItems(selectedIndex - 1);
        }
        boxY = 0;
    }

    /**
     * Walks the modules of frame 0 in order. Modules with id 8 are cells and are counted by index;
     * every other module is painted as decoration at its own offset.
     */
    private void drawChoices() throws Exception {
        int halfW = screenWidth() >> 1;
        int index = 0;
        choiceList = new Vector();
        for (int i = 0; i < frameSprites[2].getPartCount(0); i++) {
            int kind = frameSprites[2].getPartImage(0, i);
            int x = frameSprites[2].getPartX(0, i);
            int y = frameSprites[2].getPartY(0, i);
            if (kind == 8) {
                int[] cell = new int[3];
                // The first cell always uses frameSprites[4], and its state stays 0 because a new
                // int array starts at zero.
                if (index == 0) {
                    frameSprites[4].paintFrame(graphics, 0, halfW + x, 20 + 318 + y, 0);
                } else if (index >= actionCount) {
                    frameSprites[3].paintFrame(graphics, 2, halfW + x, 20 + 318 + y, 0);
                    cell[0] = 2;
                } else if (index == selectedIndex) {
                    if (timedOut) {
                    }
                    frameSprites[3].paintFrame(graphics, 1, halfW + x, 20 + 318 + y, 0);
                    cell[0] = 1;
                } else {
                    frameSprites[3].paintFrame(graphics, 0, halfW + x, 20 + 318 + y, 0);
                    cell[0] = 0;
                }
                cell[1] = halfW + x;
                cell[2] = 20 + 318 + y;
                choiceList.addElement(cell);
                index++;
            } else {
                frameSprites[2].drawFrameImage(graphics, kind, halfW + x, 20 + 318 + y, 0);
            }
        }
    }

    /**
     * Mode 2 shows no description. Otherwise it draws the heading 311 and a body that wraps inside
     * a box 15 pixels in from each side: text 337 for entry 0, or 326 + selectedIndex - 1.
     */
    private void drawDescription() throws Exception {
        if (counters[4] == 2) {
            return;
        }
        int ascent = fonts[0].getLineHeight();
        int descent = fonts[0].getHalfWidth();
        int y = (20 + 258) + frameSprites[2].getAnchorY(0);
        drawLabel(fonts[3], 4, getText(311), 240, y + 4 + 265, 17);
        int textY = y + ((descent + ascent << 1) + 20 + 235 + 0);
        if (selectedIndex == 0) {
            drawLabelAt(fonts[0], 0, getText(337), 15, textY - 0, screenWidth() - 30, screenHeight() - textY, 0, 20);
            return;
        }
        drawLabelAt(fonts[0], 0, getText(326 + selectedIndex - 1), 15, textY - 0, screenWidth() - 30, screenHeight() - textY, 0, 20);
    }

    /**
     * Draws crosshair lines through the cursor, clipped to the track band starting at y 278. Each
     * line stops one pixel short of the cell so the cell stays visible, and a rectangle is drawn
     * around it. The clip is then restored to the full screen.
     */
    private void drawCursorFrame() throws Exception {
        int cursorX = this.cursorX3;
        int rowY = cursorY4 - 0;
        int spriteW = frameSprites[3].getAnchorX(0);
        int spriteH = frameSprites[3].getAnchorY(0);
        setClip(0, (20 + 258), screenWidth(), (frameSprites[2].getAnchorY(0)));
        setColor(12255232);
        drawLine(0, rowY, cursorX - 1 - (spriteW >> 1), rowY);
        drawLine((cursorX + (spriteW >> 1) + 1), rowY, screenWidth(), rowY);
        drawLine(cursorX, 0, cursorX, rowY - 1 - (spriteH >> 1));
        drawLine(cursorX, (rowY + (spriteH >> 1) + 1), cursorX, (screenHeight() + 0));
        drawRect(cursorX - 1 - (spriteW >> 1), rowY - 1 - (spriteH >> 1), spriteW + 1, spriteH + 1);
        setClip(0, 0, screenWidth(), screenHeight());
        if (animState == 0) {
            String text;
            if (selectedIndex == 0) {
                text = getText(336);
            } else {
                text = getText(268 + selectedIndex - 1);
            }
            // When idle, the entry name goes on the side facing the screen centre, to the left of
            // a cursor in the right half and to the right otherwise.
            if (cursorX > (screenWidth() >> 1)) {
                drawLabel(fonts[0], 0, text, cursorX - spriteW, rowY, 40);
            } else {
                drawLabel(fonts[0], 0, text, cursorX + spriteW, rowY, 36);
            }
        }
    }

    /**
     * The box height grows with the row count. For example, boxX 3 with a 20-pixel line gives 80 -
     * 15 = 65. Rows are drawn only once animState reaches 4.
     */
    private void drawDetailPanel() throws Exception {
        int ascent = fonts[3].getLineHeight();
        int descent = fonts[3].getHalfWidth();
        int top = (20 + 258);
        int bottom = (boxX + 1) * (ascent + descent);
        setColor(6144);
        fillRect(70, 245, 20 + 318, bottom - 15);
        setColor(14344);
        drawRect(70, 245, 20 + 318, bottom - 15);
        if (animState != 4) {
            return;
        }
        int startX = (screenWidth() - 338 >> 1) + (menuSprites[2].getAnchorY(1) << 2) / 3;
        int slot = 0;
        while (slot < boxX) {
            int hover = 0;
            if (boxY == slot) {
                hover = 1;
                menuSprites[2].paintFrame(graphics, 1, startX, top + (descent >> 1) + 2 - 25, 0);
            }
            String rowLabel;
            if (selectedIndex != 0) {
                if (layoutTable[selectedIndex - 1][2 + (slot << 1)] == 0) {
                    rowLabel = getText(250);
                    getText(312 + layoutTable[selectedIndex - 1][2 + (slot << 1) + 1]);
                } else if (layoutTable[selectedIndex - 1][2 + (slot << 1)] == 1) {
                    rowLabel = getText(251);
                    getText(318 + layoutTable[selectedIndex - 1][2 + (slot << 1) + 1]);
                } else {
                    rowLabel = "";
                }
            } else {
                rowLabel = getText(84 + slot);
            }
            // Only the highlighted row also draws the description and a cost line below the track.
            if (boxY == slot) {
                int topY = (20 + 258) + frameSprites[2].getAnchorY(0);
                drawLabel(fonts[3], 4, getText(311), screenWidth() >> 1, topY + 4 + 265, 17);
                int textY = topY + ((descent + ascent << 1) + 20 + 235 + 0);
                if (selectedIndex == 0) {
                    drawLabelAt(fonts[0], 0, getText(337), 15, textY - 0, screenWidth() - 30, screenHeight() - textY, 0, 20);
                } else {
                    drawLabelAt(fonts[0], 0, getText(326 + selectedIndex - 1), 15, textY - 0, screenWidth() - 30, screenHeight() - textY, 0, 20);
                    int descY = textY + ((descent + ascent) * levelData[0] + 0 + 2);
                    descY += 0;
                    String title = getText(324) + ":";
                    // measureText leaves the width in SpriteSheet.textWidth, which the following lines read
                    // to place the next text right after the title.
                    fonts[0].measureText(title);
                    drawLabel(fonts[0], 1, title, 15, descY, 20);
                    int valueX = 15 + (SpriteSheet.textWidth + fonts[0].getHalfWidth());
                    // Kind 0 items show costTable columns 5 and 7 with a second title between
                    // them; kind 1 items show LEVEL_TABLE column 4.
                    if (layoutTable[selectedIndex - 1][2 + (slot << 1)] == 0) {
                        int itemId = layoutTable[selectedIndex - 1][2 + (slot << 1) + 1];
                        String line = getLoadingLabel(costTable[itemId][5]) + "  ";
                        drawLabel(fonts[0], 0, line, valueX, descY, 20);
                        fonts[0].measureText(line);
                        int col;
                        int colX = col = valueX + SpriteSheet.textWidth;
                        String s3 = getText(325) + ":";
                        fonts[0].measureText(s3);
                        int s3X;
                        // s3Base is the second title's width plus spacing, so the second value
                        // starts right after that title.
                        int s3Base = s3X = 0 + (SpriteSheet.textWidth + fonts[0].getHalfWidth());
                        String s4 = getLoadingLabel(costTable[itemId][7]);
                        fonts[0].measureText(s4);
                        int s4X;
                        // wrap the cost onto the next line when it does not fit
                        if (colX + (s3X + SpriteSheet.textWidth) > screenWidth() - 15) {
                            // Example: with colX 400, a title 60 wide, a value 30 wide and a
                            // screen 480 wide, 490 exceeds 465. Both move to the next line at x
                            // 15.
                            descY += ascent + descent;
                            colX = 15;
                            s4X = s3Base + 15;
                        } else {
                            s4X = s3Base + colX;
                        }
                        drawLabel(fonts[0], 1, s3, colX, descY, 20);
                        drawLabel(fonts[0], 0, s4, s4X, descY, 20);
                    } else {
                        int itemId = layoutTable[selectedIndex - 1][2 + (slot << 1) + 1];
                        String line = getLoadingLabel(LEVEL_TABLE[itemId][4]);
                        drawLabel(fonts[0], 0, line, valueX, descY, 20);
                    }
                }
            }
            drawLabel(fonts[3], hover, rowLabel, startX + (menuSprites[2].getAnchorY(1) >> 1), top + (descent >> 1) - 25, 20);
            top += ascent + descent + 10;
            slot++;
        }
    }

    /**
     * When needsRedraw is set it repaints the background, and in mode 1 it adds the seat label and
     * a value line from cardData[seat][1]. On other frames only the title band is cleared, by
     * redrawing the status screen within a clip. Then the title is drawn between its arrows, and
     * the arrow positions are recorded.
     */
    private void drawSectionHeaders() throws Exception {
        SpriteSheet font;
        int ascent = (font = fonts[0]).getLineHeight();
        int descent = font.getHalfWidth();
        if (needsRedraw) {
            drawStatusScreen();
        }
        int x = screenWidth() >> 4;
        int y = 163 - 20;
        if (counters[4] == 1) {
            if (needsRedraw) {
                drawLabel(fonts[0], 0, getLabel(currentSeat), x, 163 - 20, 6);
            }
            int rowY = 163 - 20 + (ascent + descent);
            String line = getText(92) + ": ";
            font.measureText(line);
            if (needsRedraw) {
                drawLabel(fonts[0], 0, line, x, rowY, 6);
                drawLabel(fonts[0], 0, getLoadingLabel(cardData[currentSeat][1]), x + SpriteSheet.textWidth, rowY, 6);
            }
            y = rowY + (ascent + descent);
        }
        String label = getText(93) + ": ";
        font.measureText(label);
        int textX = SpriteSheet.textWidth + x;
        if (!needsRedraw) {
            setClip(0, y + 5, screenWidth(), ascent + descent + 3);
            drawStatusScreen();
            setClip(0, 0, screenWidth(), screenHeight());
        }
        drawLabel(fonts[0], 0, label, x, y - 0, 20);
        String title;
        if (selectedIndex == 0) {
            title = getText(336);
        } else {
            title = getText(268 + selectedIndex - 1);
        }
        font.measureText(title);
        // This is the same test updateState uses to move left: mode 0 never goes below index 1,
        // and other modes never go below 0.
        if (selectedIndex > 0 && counters[4] != 0 || selectedIndex > 1 && counters[4] == 0) {
            drawButtonColumn(textX, y + 5, 1, 0, 16, 29, 18);
        }
        buttonX1 = textX + 1;
        buttonY = y + 5;
        textX += 60;
        drawLabel(fonts[0], 0, title, textX + 0, y - 0, 20);
        int arrowX = textX + (SpriteSheet.textWidth + 15);
        // The right arrow is hidden on the last entry.
        if (selectedIndex != actionCount - 1) {
            drawButtonColumn(arrowX + 0, y + 5, 1, 0, 18, 29, 18);
            arrowRight = arrowX + 3 + 0;
        }
    }

    private void updateState() throws Exception {
        // In mode 2, every 800 ms of accumulated frameDelta advances one entry. With baseIndex 3,
        // the screen shows entry 3, moves to 4, and after the next 800 ms calls setState(12).
        if (counters[4] == 2) {
            // Away from baseIndex the timer also runs during a glide.
            if (selectedIndex != baseIndex || animState == 0) {
                holdTimer += Rng.frameTime;
                if (holdTimer >= 800) {
                    holdTimer = 0;
                    if (selectedIndex - 1 == baseIndex || selectedIndex >= choiceCount - 1) {
                        setState(12);
                        return;
                    }
                    selectedIndex += 1;
                    animState = 1;
                    boxWidth = frameSprites[2].getPartX(0, selectedIndex + firstChoice) + (screenWidth() >> 1);
                    boxHeight = frameSprites[2].getPartY(0, selectedIndex + firstChoice) + (20 + 318);
                    needsRedraw = true;
                }
            }
        } else {
            // blinkPhase cycles through 0 to 3.
            blinkPhase = blinkPhase + 1 & 3;
            // Inputs 3 and 10 move left, and 4 and 12 move right. Each starts a glide toward the
            // new cell and recomputes the panel rows.
            if (lastInput == 3 || lastInput == 10) {
                if (selectedIndex > 0 && counters[4] != 0 || selectedIndex > 1 && counters[4] == 0) {
                    selectedIndex -= 1;
                    animState = 1;
                    boxWidth = frameSprites[2].getPartX(0, selectedIndex + firstChoice) + (screenWidth() >> 1);
                    boxHeight = frameSprites[2].getPartY(0, selectedIndex + firstChoice) + (20 + 318);
                    updateCursorCategory();
                    needsRedraw = true;
                    SoundPlayer.playSound(1, 16, 1, soundOn ? 100 : 0, 0);
                }
            } else if (lastInput == 4 || lastInput == 12) {
                if (selectedIndex < actionCount - 1) {
                    selectedIndex += 1;
                    animState = 1;
                    boxWidth = frameSprites[2].getPartX(0, selectedIndex + firstChoice) + (screenWidth() >> 1);
                    boxHeight = frameSprites[2].getPartY(0, selectedIndex + firstChoice) + (20 + 318);
                    updateCursorCategory();
                    needsRedraw = true;
                    SoundPlayer.playSound(1, 16, 1, soundOn ? 100 : 0, 0);
                }
            } else if (animState == 0 && (Rng.keyStates[18] < 0 || Rng.keyStates[5] < 0 || Rng.keyStates[11] < 0 || timedOut && System.currentTimeMillis() - lastInputTime > 500L)) {
                timedOut = true;
                if (counters[4] == 0) {
                    handleKeyAction();
                } else if (counters[4] == 1) {
                    // frameCount is -1 only when the entry has no panel rows, and state 3 then
                    // returns to idle instead of opening the panel.
                    frameCount = boxX - 1;
                    animState = 3;
                    needsRedraw = true;
                    lastInput = -1;
                    SoundPlayer.playSound(1, 17, 1, soundOn ? 100 : 0, 0);
                }
            } else if (lastInput == 19) {
                timedOut = false;
                if (animState < 3) {
                    handleKeyAction();
                    return;
                }
                animState = 0;
                needsRedraw = true;
            }
        }
        switch (animState) {
            case 1:
                // Each frame covers half the remaining distance, for example 100 to 180 via 140,
                // 160, 170, 175, 177, 178, 179. Once the half-step reaches 0, state 2 snaps to the
                // target. For negative distances, >> 1 rounds down, so the step stays at -1 until
                // the distance is 0.
                cursorX3 += (boxWidth - cursorX3 >> 1);
                cursorY4 += (boxHeight - cursorY4 >> 1);
                if (boxWidth - cursorX3 >> 1 == 0 && boxHeight - cursorY4 >> 1 == 0) {
                    animState = 2;
                }
                needsRedraw = true;
                break;
            case 2:
                cursorX3 = boxWidth;
                cursorY4 = boxHeight;
                animState = 0;
                needsRedraw = true;
                break;
            case 3:
                if (frameCount == -1) {
                    animState = 0;
                    break;
                }
                animState = 4;
                needsRedraw = true;
                break;
            case 4:
                // Up (1, 8) and down (2, 14) keep boxY within 0..boxX-1. Confirm (5, 11, 18) goes
                // to handleKeyAction and skips drawing unless demoMode2 is set.
                if (lastInput == 1 || lastInput == 8) {
                    if (boxY > 0) {
                        boxY -= 1;
                        needsRedraw = true;
                        SoundPlayer.playSound(1, 16, 1, soundOn ? 100 : 0, 0);
                        break;
                    }
                } else if (lastInput == 2 || lastInput == 14) {
                    if (boxY < boxX - 1) {
                        boxY += 1;
                        needsRedraw = true;
                        SoundPlayer.playSound(1, 16, 1, soundOn ? 100 : 0, 0);
                        break;
                    }
                } else if (lastInput == 5 || lastInput == 11 || lastInput == 18) {
                    handleKeyAction();
                    if (!demoMode2) {
                        return;
                    }
                }
                break;
        }
        // Shown once in mode 0: it saves currentLevel2 and frameCounter2, then names the last
        // unlocked category (268 + count - 1). The block at the end sets attemptIndex to -1 so
        // this does not repeat.
        if (counters[4] == 0 && attemptIndex == 1) {
            lastY = currentLevel2;
            retryCount = frameCounter2;
            setPanelIcons(1, -1);
            showMessage(getText(309) + " \\3" + getText(268 + countUnlockedItems() - 1), false);
        }
        drawSectionHeaders();
        drawChoices();
        drawCursorFrame();
        // In mode 1 the detail panel replaces the description while it is opening or open.
        if (animState >= 3 && counters[4] == 1) {
            drawDetailPanel();
        } else {
            drawDescription();
        }
        if (counters[4] != 2) {
            drawPanels();
        }
        // In demo mode needsRedraw stays set, so every frame repaints fully.
        if (!demoMode2) {
            needsRedraw = false;
        }
        if (counters[4] == 0 && attemptIndex == 1) {
            // This forces a full repaint on the next frame after the message.
            needsRedraw = true;
            attemptIndex = -1;
        }
    }

    /**
     * Creates a single seat with an empty label and a 28-int card record, and selects seat 0.
     */
    private void initSlots() {
        actionLabels = new String[1];
        for (int i = 0; i < 1; i++) {
            actionLabels[0] = "";
        }
        cardData = new int[1][];
        for (int i = 0; i < 1; i++) {
            cardData[0] = new int[28];
        }
        currentSeat = 0;
    }

    /**
     * Stores the label for the tab, makes it the current seat and clears its slot. It then
     * rewrites word 0 so that the low 24 bits are kept, bit 24 takes the low bit of flags, and
     * everything higher is cleared. For example, 0x12345678 with flags 1 becomes 0x01345678.
     */
    private void setTabState(int tab, String label, byte flags) {
        setLabel(label, tab);
        currentSeat = tab;
        clearSlot();
        cardData[currentSeat][0] = cardData[currentSeat][0] & 0xffffff | (flags & 1) << 24;
        getSaveData();
    }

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
    static int cooldown;
    static boolean autoScroll2;
    static boolean confirmBuy;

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
        actionLabels[v] = st;
        getSaveData();
    }

    private String getLabel(int v) {
        return actionLabels[v];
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
        actionLabels[currentSeat] = "";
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

        Rng.setColor(0);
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

        Rng.setColor(3355443);
        // The colour 0x333333 draws dark grey vertical grid lines at columns 2 to 5; column 1 is
        // covered by the axis drawn later.
        for (int i = 1; i < 5; i++) {
            Rng.drawLine(chartWidth + i * chartWidth, chartHeight + chartCenterY + 8, chartWidth + i * chartWidth, chartHeight + 8);
        }

        // 绘制第一条曲线（低16位的值）
        int lastX = -1, lastY = -1;
        int p0 = 0, fr = 0;

        Rng.setColor(65280);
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
        Rng.setColor(16711680);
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
        Rng.setColor(16777215);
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
            SoundPlayer.playSound(1, 16, 1, soundOn ? 100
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
                if (Rng.gameState != 16) {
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
                // gives (53 - 51) >> 1 = 1, so 398; screen 59 instead uses 405. listIndex then
                // picks within the group.
                int ndef = (screenState - 51) >> 1;
                int idx = 405;
                if (screenState != 59) {
                    idx = 395 + ndef * 3;
                }
                val = getText(idx + listIndex);
                break;
            case 61:
                int ndef2 = (screenState - 51) >> 1;
                int idx2 = 379;
                if (screenState != 59) {
                    idx2 = 369 + ndef2 * 3;
                }
                val = getText(idx2 + listIndex);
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
                    if (isFlagSet(ndef3, listIndex)) {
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
                if ((gameState != null) && (gameState.variant == 1)) {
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
                int stepSize = 0;
                // The step doubles as the hold goes on: ×1 under 10 ticks, ×2 under 20, ×4 under
                // 40, ×8 under 80, then ×16; with a base of 5 in column 7 and a 25-tick hold, each
                // repeat moves 20.
                if (cooldownTimer < 10) {
                    stepSize = LEVEL_TABLE[counters[6]][7];
                } else if (cooldownTimer < 20) {
                    stepSize = LEVEL_TABLE[counters[6]][7] << 1;
                } else if (cooldownTimer < 40) {
                    stepSize = LEVEL_TABLE[counters[6]][7] << 2;
                } else if (cooldownTimer < 80) {
                    stepSize = LEVEL_TABLE[counters[6]][7] << 3;
                } else {
                    stepSize = LEVEL_TABLE[counters[6]][7] << 4;
                }
                // The upper limit is also capped by slot 1 of the current seat's record.
                if (amount3 > cardData[currentSeat][1]) {
                    amount3 = cardData[currentSeat][1];
                }

                // Keys 3 or 10 lower the value; a repeat fires when the hold time is negative or a
                // multiple of 4, so a held key moves every fourth tick.
                if ((((Rng.keyStates[3] != 0)
                        && ((Rng.keyStates[3] < 0) || ((Rng.keyStates[3] & 3) == 0)))
                        || ((Rng.keyStates[10] != 0)
                        && ((Rng.keyStates[10] < 0) || ((Rng.keyStates[10] & 3) == 0))))
                        && (cooldownTimer >= 0)) {
                    if ((Rng.keyStates[3] < 0) || (Rng.keyStates[10] < 0)) {
                        cooldownTimer = 0;
                    }
                    Rng.resetKeyRepeat();
                    // fadeStep is clamped to the row's lower bound after stepping down.
                    fadeStep -= stepSize;
                    if (fadeStep < amount) {
                        fadeStep = amount;
                    }

                    needsRedraw = true;

                    SoundPlayer.playSound(1, 16, 1, soundOn ? 100 : 0, 0);
                } else if ((((Rng.keyStates[4] != 0)
                        && ((Rng.keyStates[4] < 0) || ((Rng.keyStates[4] & 3) == 0)))
                        || ((Rng.keyStates[12] != 0)
                        && ((Rng.keyStates[12] < 0) || ((Rng.keyStates[12] & 3) == 0))))
                        && (cooldownTimer >= 0)) {
                    if ((Rng.keyStates[4] < 0) || (Rng.keyStates[12] < 0)) {
                        cooldownTimer = 0;
                    }
                    Rng.resetKeyRepeat();
                    // fadeStep is clamped to the capped upper bound after stepping up.
                    fadeStep += stepSize;
                    if (fadeStep > amount3) {
                        fadeStep = amount3;
                    }

                    needsRedraw = true;

                    SoundPlayer.playSound(1, 16, 1, soundOn ? 100 : 0, 0);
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



/**
 * Drives the menu layer of the game: handleKeyAction reacts to confirm and back inputs, and
 * handleSelection reacts to the step inputs (codes 3, 10, 4, 12) on the highlighted entry. Both
 * read the static lastInput code and the page description in menuTable. Open menus form a stack:
 * stateStack holds page ids up to stackDepth, and enterPage or pressKey change what is shown.
 * Starting a level or returning to a menu is indirect: the handler fills static fields such as
 * worldIndex, levelIndex, nextState and loadStep, then calls setState(25) and leaves the rest to
 * that state. Nearly every branch that changes the display sets needsRedraw, and most play a short
 * sound on channel 1 at volume 100 or 0 depending on soundOn.
 */
    public static boolean globalFlag;
    static Animator[] actors;
    public byte chosenMode;
    public int extraValue;
    public int totalSpent;
    public int auxValue;
    public Seat otherPlayer;
    public byte[] extraData;
    public boolean highlighted;
    public byte firstOptionCount = 0;
    public byte secondOptionCount = 0;
    public byte thirdOptionCount = 0;
    public byte firstOption = -1;
    public byte secondOption = -1;
    public int tickValue;
    public boolean resumeFlag;
    public int roundValue;
    public int[] roundData;
    public int bonusValue;
    public int turnValue;
    public int[] markerList;
    public int[] slotList;
    public int stepValue;
    public int limitValue;
    /**
     * Page requested before a prerequisite page (name entry 64 or settings 57) was put in front of
     * it; -1 means none, and the prerequisite page continues to this page once it is done.
     */
    int pendingAction = -1;
    static boolean needsRedraw2;
    static int columnCount;
    /**
     * Together with retryCount, saved from currentLevel2 and frameCounter2 before a
     * not-enough-funds message, and handed back to setPanelIcons when that message is dismissed.
     */
    int lastY;
    boolean navigationActive = false;
    /**
     * Vertical offset chosen on screen 3 from the signs of Rng.keyStates entries; starts at -4.
     */
    int bottomOffset = -4;
    boolean musicStarted = false;
    /**
     * 1 makes SoundPlayer replay the interrupted channel 0 track when its resume countdown ends
     * outside the menus; no screen sets it, so only the menu music is replayed.
     */
    int musicMode;
    /**
     * When set on platform 9, the next confirm on screen 46, or back on screens 6, 45 or 4, starts
     * channel 0 music if none is playing, and the flag is then cleared.
     */
    boolean menuMusicPending = false;
    /**
     * Must stay equal to the length of languageSuffixes, because languageIndex wraps at this count
     * and then indexes that array.
     */
    int languageCount = 7;
    public static boolean returnToMenu;
    public static int listIndex;
    /**
     * With levelIndex, holds the level chosen in the menus: worldIndex picks the group and
     * levelIndex the level within it, checked against codeKinds when advancing to the next level.
     */
    private static int worldIndex;
    public static int bannerStep;
    public static boolean dialogShown;
    /**
     * Set to 33 just before switching to screen 25 when the first main-menu choice is taken.
     */
    /**
     * State that the transition state 25 moves on to; it is set together with loadStep before
     * setState(25).
     */
    static int nextState;
    /**
     * State that checkPendingAction returns to; handleInput stores 42 here before leaving.
     */
    /**
     * State to return to when a dialog closes (action 93, or back on screen 92); it is reset to -1
     * after use.
     */
    static int lastStateFlag;

    // Handles the confirm and back keys on the current menu page.
    private void handleKeyAction() throws Exception {
        // Runs on every call before any input handling, so the navigation overlay and the stage
        // list on screen 49 are drawn even when no key has arrived.
        if(this.navigationActive) {
            this.drawNavigation();
        }

        if(this.screenState == 49) {
            this.drawStageList();
        }

        // On screen 3, bottomOffset is -4 when bar entries 1, 8, 2 and 14 are all non-negative, -8
        // when only 1 and 8 are, and 8 when entry 1 or entry 8 is negative.
        if(this.screenState == 3) {
            if(Rng.keyStates[1] >= 0 && Rng.keyStates[8] >= 0) {
                if(Rng.keyStates[2] >= 0 && Rng.keyStates[14] >= 0) {
                    this.bottomOffset = -4;
                } else {
                    this.bottomOffset = -8;
                }
            } else {
                this.bottomOffset = 8;
            }
        }

        // Confirm fires when a pending confirm has waited over 500 ms, when input 18 arrives on a
        // screen outside the listed ones, or on input 5 or 11, and only while fewer than 10 pages
        // are stacked. Input 19 on any screen but 23 is handled as back in the else branch.
        if((Engine.timedOut && System.currentTimeMillis() - Engine.lastInputTime > 500L || Engine.lastInput == '\u0012' && this.screenState != 0 && this.screenState != 4 && this.screenState != 23 && this.screenState != 8 && this.screenState != 24 && this.screenState != 1 && this.screenState != 9 && this.screenState != 49 && this.screenState != 50 && this.screenState != 59 && this.screenState != 59 && this.screenState != 52 && this.screenState != 53 && this.screenState != 54 && this.screenState != 55 && this.screenState != 48 && this.screenState != 92 || Engine.lastInput == 5 || Engine.lastInput == 11) && this.stackDepth < 10) {
            // Cleared first so that a delayed confirm fires only once.
            Engine.timedOut = false;
            // needsRedraw2 is set by the sound toggle after that toggle has already played its
            // click, so this skips a second click; the flag is then cleared.
            if(!Engine.needsRedraw2) {
                SoundPlayer.playSound(1, 17, 1, soundOn ? 100 : 0, 0);
            }

            Engine.needsRedraw2 = false;
            // On platform 9, confirming screen 46 starts channel 0 music if it is not playing and
            // menuMusicPending is set.
            if(Rng.gameState == 9 && this.screenState == 46 && !SoundPlayer.isPlayerReady(0) && this.menuMusicPending) {
                SoundPlayer.playSound(0, 0, 1, soundOn ? 100 : 0, 0);
                this.menuMusicPending = false;
            }

            // Screens 46 and 40 do not use the entry list; confirming there resets the stack in
            // the else branch below.
            if(this.screenState != 46 && this.screenState != 40) {
                // Needs at least one entry and a highlighted index inside the list; otherwise
                // confirm does nothing.
                if(this.actionCount != 0 && this.actionCount > this.charIndex) {
                    if(Engine.currentLevel2 != -1) {
                        // A highlighted child of kind 2 plays sound 16, except on screens 4 and 6;
                        // everything else plays sound 17.
                        if(this.screenState != 4 && this.charIndex < this.actionCount && Engine.menuTable[Engine.menuTable[this.stateStack[this.stackDepth]][6 + this.charIndex]][3] == 2 && this.screenState != 6) {
                            SoundPlayer.playSound(1, 16, 1, soundOn ? 100 : 0, 0);
                        } else {
                            SoundPlayer.playSound(1, 17, 1, soundOn ? 100 : 0, 0);
                        }
                    }

                    // The even list screens 48 to 58 act as toggles. Screen s maps to offset s -
                    // 48; for example, screen 52 gives 4, which opens page 95 and clears flags[2].
                    switch(this.screenState) {
                    case 48:
                    case 50:
                    case 52:
                    case 54:
                    case 56:
                    case 58: {
                        int menuAction5 = this.screenState - 48;
                        // Pops the list page before opening the target, so back from the target
                        // returns past the list.
                        --this.stackDepth;
                        this.enterPage(91 + menuAction5);
                        this.needsRedraw = true;
                        Engine.flags[menuAction5 >> 1] = false;
                        // Persists the changed flags at once; these flags decide whether action
                        // codes 48 to 58 open their list page directly (see below).
                        this.saveFlagBits();
                        Engine.listIndex = 0;
                        return;
                    }
                    default: {
                        // On screen 9, an entry whose action code is 10 first resets the selection
                        // and rebuilds the shown seat, then the normal page change follows.
                        if(this.screenState == 9) {
                            short entry = Engine.menuTable[this.stateStack[this.stackDepth]][6 + this.charIndex];
                            if(Engine.menuTable[entry][0] == 10) {
                                this.initSelection();
                                this.setupSelectedSeat();
                            }
                        }

                        int page;
                        // Screen 4 works on a choice: selectedIndex 0 picks page 31 or 33
                        // depending on boxY, and any other value picks row selectedIndex - 1 of
                        // layoutTable.
                        if(this.screenState == 4) {
                            if(this.selectedIndex == 0) {
                                page = this.boxY == 0?31:33;
                                this.selectedIndex = -15;
                            } else {
                                this.counters[0] = this.selectedIndex - 1;
                                // With counters[4] at 0, the row is only recorded and the game
                                // goes straight to state 12.
                                if(this.counters[4] == 0) {
                                    this.setState(12);
                                    return;
                                }

                                int menuAction = this.counters[0];
                                // boxY picks a pair of columns: boxY 0 reads columns 2 and 3, and
                                // boxY 1 reads columns 4 and 5. A first value of 0 means the price
                                // comes from costTable; the second value is the row.
                                this.counters[5] = Engine.layoutTable[menuAction][2 + (this.boxY << 1)];
                                this.counters[6] = Engine.layoutTable[menuAction][2 + (this.boxY << 1) + 1];
                                if(this.counters[5] == 0) {
                                    // Column 5 of costTable is the price, compared with
                                    // cardData[currentSeat][1]; for example, a price of 300
                                    // against 200 fails the check.
                                    if(Engine.costTable[this.counters[6]][5] > this.cardData[this.currentSeat][1]) {
                                        // Row 0 passes even when the price is too high: the price
                                        // goes into fadeStep and state 12 follows, with no
                                        // deduction here.
                                        if(this.counters[6] == 0) {
                                            this.fadeStep = Engine.costTable[this.counters[6]][5];
                                            this.checkResume();
                                            this.setState(12);
                                            return;
                                        }

                                        // Saves these two values so that dismissing the message
                                        // (back with autoPlay at depth 0) can restore the panel
                                        // icons.
                                        this.lastY = Engine.currentLevel2;
                                        this.retryCount = Engine.frameCounter2;
                                        this.setPanelIcons(1, -1);
                                        this.showMessage(Rng.getText(308), false);
                                        this.needsRedraw = true;
                                        return;
                                    }

                                    // When the price is affordable, fadeStep holds it, checkResume
                                    // runs, and slot 1 is reduced by the price unless cancelled2
                                    // is set; for example, slot 1 at 500 and a price of 300 leaves
                                    // 200.
                                    this.fadeStep = Engine.costTable[this.counters[6]][5];
                                    this.checkResume();
                                    if(!this.cancelled2) {
                                        this.setSlotValue(1, this.getSlotValue(1) - this.fadeStep);
                                    }

                                    this.setState(12);
                                    return;
                                }

                                // For a non-zero first value, the price is column 4 of
                                // LEVEL_TABLE, compared the same way. A successful check leads to
                                // page 72 with the price in fadeStep, and nothing is deducted
                                // here.
                                if(Engine.LEVEL_TABLE[this.counters[6]][4] > this.cardData[this.currentSeat][1]) {
                                    this.lastY = Engine.currentLevel2;
                                    this.retryCount = Engine.frameCounter2;
                                    this.setPanelIcons(1, -1);
                                    this.showMessage(Rng.getText(308), false);
                                    this.needsRedraw = true;
                                    return;
                                }

                                page = 72;
                                this.fadeStep = Engine.LEVEL_TABLE[this.counters[6]][4];
                            }
                        } else {
                            // Screen 45 sets counters[4] to 2 and reshuffles the slots before
                            // moving to state 12.
                            if(this.screenState == 45) {
                                this.counters[4] = 2;
                                this.shuffleSlots();
                                this.setState(12);
                                return;
                            }

                            if(this.screenState == 41) {
                                // On platform 16, confirming screen 41 completes a purchase of
                                // fadeStep. The amount is added to totalSpent, charged to the
                                // player, and taken from slot 1 and scrollOffset, and the player
                                // is stored in gameState at index 0 and committed before the state
                                // switch.
                                if(Rng.gameState == 16) {
                                    Rng.loadTexts(Engine.langCode, 3);
                                    this.autoPlay = false;
                                    this.needsRedraw = true;
                                    this.totalSpent += this.fadeStep;
                                    this.player.addChips(this.fadeStep);
                                    this.player.reset();
                                    this.player.state = 1;
                                    this.setSlotValue(1, this.getSlotValue(1) - this.fadeStep);
                                    this.scrollOffset -= this.fadeStep;
                                    Engine.gameState.setPlayer(this.player, 0);
                                    // Commit follows setPlayer, so the stored player already
                                    // carries the payment.
                                    Engine.gameState.commit();
                                    this.pendingKey = -1;
                                    this.setPanelIcons(4, -1);
                                    this.setState((byte)1);
                                    return;
                                }

                                // On other platforms, screen 41 only runs checkResume and moves to
                                // state 12.
                                this.checkResume();
                                this.setState(12);
                                return;
                            }

                            if(this.screenState == 40) {
                                page = 69;
                            } else if(this.screenState == 10) {
                                // Screen 10 saves its settings and pops itself. A pending page
                                // from an earlier prerequisite redirect opens next; otherwise one
                                // more page is popped and page 56 opens.
                                this.storeTableSettings();
                                --this.stackDepth;
                                if(this.pendingAction != -1) {
                                    page = this.pendingAction;
                                    this.pendingAction = -1;
                                } else {
                                    --this.stackDepth;
                                    page = 56;
                                }
                            } else {
                                // Default case: the target page is the highlighted child of the
                                // current page.
                                page = Engine.menuTable[this.stateStack[this.stackDepth]][6 + this.charIndex];
                            }
                        }

                        // Column 3 of the target row decides the handling: kinds 0, 8 and 11
                        // dispatch on the action code in column 0 and then open the page, kind 7
                        // only redraws, and other kinds go to the default chain.
                        switch(Engine.menuTable[page][3]) {
                        case 0:
                        case 8:
                        case 11:
                            switch(Engine.menuTable[page][0]) {
                            case -1:
                                // Action -1 and the other setMenuCodes cases only store dialog
                                // text ids before the page opens; platform 16 uses ids 1, 5 and 6
                                // here.
                                if(Rng.gameState != 16) {
                                    Engine.setMenuCodes(234, 235, 236);
                                } else {
                                    Engine.setMenuCodes(1, 5, 6);
                                }
                                break;
                            case 4:
                            case 6:
                                // Actions 4 and 6 need a non-empty label 0 and stored settings
                                // first. If either is missing, the requested page is kept in
                                // pendingAction, and the name entry page 64 (with an empty buffer)
                                // or the settings page 57 opens instead.
                                if(this.getLabel(0).length() == 0) {
                                    this.pendingAction = page;
                                    page = 64;
                                    this.textBuffer = new StringBuffer();
                                } else if(!this.hasStoredSettings()) {
                                    this.pendingAction = page;
                                    page = 57;
                                    this.initSelection();
                                }

                                // This test uses the possibly replaced page, so a redirect to page
                                // 64 or 57 skips the save restore. With action 4, counters[4]
                                // becomes 1 and a saved hand is restored; initFromSave runs only
                                // if the restore leaves counters[4] at 1 and counters[5] at 0.
                                if(Engine.menuTable[page][0] == 4) {
                                    this.counters[4] = 1;
                                    if(this.hasSaveData()) {
                                        this.restoreHandState();
                                        if(this.counters[4] == 1 && this.counters[5] == 0) {
                                            this.initFromSave();
                                        }
                                    }
                                }
                                break;
                            case 5:
                                this.loadResources();
                                return;
                            case 12:
                                // Action 12 starts text editing with the buffer prefilled from the
                                // current label, then opens the page and returns.
                                this.textBuffer = new StringBuffer(this.getLabel(0));
                                this.enterPage(page);
                                this.needsRedraw = true;
                                return;
                            case 17:
                                // Action 17 leaves for state 49 through the transition state 25.
                                // Off platform 9 it sets returnToMenu and either ends a preview or
                                // copies chosenMode into difficulty (21 is never copied); on
                                // platform 9 it sets lastStateFlag to 8 instead.
                                Engine.nextState = 49;
                                Engine.loadStep = 1;
                                if(Rng.gameState != 9) {
                                    Engine.returnToMenu = true;
                                    if(Engine.inPreview) {
                                        Engine.inPreview = false;
                                    } else if(this.chosenMode != 21) {
                                        Engine.difficulty = this.chosenMode;
                                    }
                                } else {
                                    Engine.lastStateFlag = 8;
                                }

                                this.setState(25);
                                Engine.animTick = -1;
                                break;
                            case 18:
                                Engine.setMenuCodes(233, 235, 236);
                                break;
                            case 19:
                                Engine.setMenuCodes(113, 235, 236);
                                break;
                            case 25:
                                Engine.setMenuCodes(4, 5, 6);
                                break;
                            case 47:
                                Engine.setMenuCodes(0, 5, 6);
                                break;
                            case 48:
                            case 50:
                            case 52:
                            case 54:
                            case 56:
                            case 58: {
                                // Action codes 48 to 58 need the same name and settings
                                // prerequisites as actions 4 and 6, and redirect to page 64 or 57
                                // the same way.
                                if(this.getLabel(0).length() == 0) {
                                    this.pendingAction = page;
                                    page = 64;
                                    this.textBuffer = new StringBuffer();
                                    break;
                                }

                                if(!this.hasStoredSettings()) {
                                    this.pendingAction = page;
                                    page = 57;
                                    this.initSelection();
                                    break;
                                }

                                int slot = Engine.menuTable[page][0] - 48;
                                // A cleared flag for slot >> 1 opens list page 91 + slot directly,
                                // with listIndex reset; a set flag falls through and opens the
                                // action page itself. For example, code 52 gives slot 4 and checks
                                // flags[2].
                                if(!Engine.flags[slot >> 1]) {
                                    this.enterPage(91 + slot);
                                    this.needsRedraw = true;
                                    Engine.listIndex = 0;
                                    return;
                                }
                                break;
                            }
                            case 62:
                            case 64:
                            case 66:
                            case 68:
                            case 70:
                            case 72:
                            case 74:
                            case 76:
                            case 78:
                            case 80:
                            case 82:
                                // Even action codes 62 to 82 start a level through state 33, or
                                // through state 42 from screen 59. Code 62 takes the level from
                                // the list position: screen s gives group (s - 51) >> 1, so screen
                                // 57 gives (6) >> 1 = 3, and listIndex gives the level. Other
                                // codes map to a group and level through getRankGroup and
                                // getPairGroup.
                                if(Engine.menuTable[page][0] == 62) {
                                    // The 4000 ms banner time is set only for code 62.
                                    Engine.bannerMs = 4000L;
                                    if(this.screenState == 59) {
                                        Engine.worldIndex = Engine.levelSizes.length - 1;
                                        Engine.levelIndex = Engine.listIndex;
                                        Engine.nextState = 42;
                                    } else {
                                        Engine.worldIndex = this.screenState - 51 >> 1;
                                        Engine.levelIndex = Engine.listIndex;
                                        Engine.nextState = 33;
                                    }
                                } else {
                                    Engine.worldIndex = Engine.getRankGroup(Engine.menuTable[page][0]);
                                    Engine.levelIndex = getPairGroup(Engine.menuTable[page][0]);
                                    Engine.nextState = 33;
                                }

                                // Common tail for level starts: loading begins at step 1,
                                // navigation is turned off, state 25 is entered, and musicPaused
                                // and insurance are raised.
                                Engine.loadStep = 1;
                                this.navigationActive = false;
                                this.setState(25);
                                Engine.animTick = -1;
                                Engine.musicPaused = true;
                                Engine.insurance = true;
                                break;
                            case 63:
                            case 65:
                            case 67:
                            case 69:
                            case 71:
                            case 73:
                            case 75:
                            case 77:
                            case 79:
                            case 81:
                            case 83:
                                // Odd codes 63 to 83 pick the group and level the same way as the
                                // even codes but go to state 35, and no banner time is set.
                                if(Engine.menuTable[page][0] == 63) {
                                    Engine.worldIndex = this.screenState - 51 >> 1;
                                    Engine.levelIndex = Engine.listIndex;
                                } else {
                                    Engine.worldIndex = Engine.getRankGroup(Engine.menuTable[page][0]);
                                    Engine.levelIndex = getPairGroup(Engine.menuTable[page][0]);
                                }

                                Engine.nextState = 35;
                                Engine.loadStep = 1;
                                this.navigationActive = false;
                                this.setState(25);
                                Engine.animTick = -1;
                                Engine.musicPaused = true;
                                Engine.insurance = true;
                                break;
                            case 84:
                            case 85:
                            case 86:
                            case 87:
                            case 88:
                            case 89:
                            case 90:
                            case 91:
                                // Codes 84 to 91 use the last group (levelSizes.length - 1), with the
                                // level from getFlagIndex, and go to state 42.
                                Engine.worldIndex = Engine.levelSizes.length - 1;
                                Engine.levelIndex = getFlagIndex(Engine.menuTable[page][0]);
                                Engine.nextState = 42;
                                Engine.loadStep = 1;
                                this.setState(25);
                                Engine.animTick = -1;
                                break;
                            case 93:
                                // Action 93 closes the dialog. The OR with 0xffffffff sets every
                                // bit, so dirtyMask ends with all bits set except the bit with
                                // value 8192. It then returns to lastStateFlag and resets that
                                // field to -1; back on screen 92 does the same.
                                Engine.dialogShown = false;
                                Engine.finishedLevel = false;
                                Engine.dirtyMask |= 0xffffffff;
                                Engine.dirtyMask |= 768;
                                Engine.dirtyMask |= 256;
                                Engine.dirtyMask |= 512;
                                Engine.dirtyMask &= -8193;
                                Engine.dirtyMask |= 2;
                                this.setState(Engine.lastStateFlag);
                                Engine.lastStateFlag = -1;
                                break;
                            case 94:
                                // Actions 94 to 96 choose dialog text ids, all sharing 540 and 541
                                // as the two labels.
                                Engine.setMenuCodes(539, 540, 541);
                                break;
                            case 95:
                                Engine.setMenuCodes(538, 540, 541);
                                break;
                            case 96:
                                Engine.setMenuCodes(25, 540, 541);
                                break;
                            case 98:
                                // Action 98 moves to the next level if one remains. With
                                // codeKinds[worldIndex] = 3 and levelIndex 1, 1 + 1 < 3, so
                                // levelIndex becomes 2 and state 25 leads to state 33. At
                                // levelIndex 2 the group is finished: bit 8192 of flags2 is
                                // cleared and state 8 opens with dealStage 5.
                                if(Engine.levelIndex + 1 >= Engine.codeKinds[Engine.worldIndex]) {
                                    Engine.dialogShown = false;
                                    Engine.flags2 &= -8193;
                                    this.dealStage = 5;
                                    Engine.exitFlag = false;
                                    this.needsRedraw = true;
                                    this.setState(8);
                                } else {
                                    Engine.dialogShown = false;
                                    ++Engine.levelIndex;
                                    Engine.nextState = 33;
                                    Engine.animFlag = true;
                                    Engine.bannerStep = 0;
                                    Engine.animTick = 0;
                                    this.setState(25);
                                }
                                break;
                            case 99:
                                // Action 99 goes to state 35 through state 25 without touching
                                // loadStep.
                                Engine.nextState = 35;
                                this.setState(25);
                                break;
                            default:
                                // Among the remaining codes, only pages 1 and 2 reset counters:
                                // page 1 sets counters[4] to 0 and page 2 sets it to 2, and both
                                // zero counters[5] and counters[1] and set counters[3] to 1.
                                if(page != 1 && page != 2) {
                                    break;
                                }

                                if(page != 1) {
                                    this.counters[4] = 2;
                                } else {
                                    this.counters[4] = 0;
                                }

                                this.counters[5] = 0;
                                this.counters[3] = 1;
                                this.counters[1] = 0;
                                break;
                            }

                            // Every case above that breaks instead of returning opens its page
                            // here, possibly the redirected one.
                            this.enterPage(page);
                            break;
                        case 7:
                            // Kind 7 with action 17 advances cooldown by one modulo 22: (c + 23) %
                            // 22, so 21 wraps to 0.
                            if(Engine.menuTable[page][0] == 17) {
                                Engine.cooldown = (Engine.cooldown + 22 + 1) % 22;
                            }

                            this.needsRedraw = true;
                            return;
                        default:
                            // Other kinds: kind 2 with label 82 or 267 opens the page, action 6
                            // zeroes counters[4] and opens page 26, action 38 records
                            // selectedIndex - 1 in counters[0], action 5 loads resources, and
                            // action 41 opens the page.
                            if(Engine.menuTable[page][3] == 2 && (Engine.menuTable[page][1] == 82 || Engine.menuTable[page][1] == 267)) {
                                this.enterPage(page);
                            } else if(Engine.menuTable[page][0] == 6) {
                                this.counters[4] = 0;
                                this.needsRedraw = true;
                                this.enterPage(26);
                                return;
                            } else if(Engine.menuTable[page][0] == 38) {
                                this.counters[0] = this.selectedIndex - 1;
                                this.enterPage(page);
                            } else if(Engine.menuTable[page][0] == 5) {
                                this.loadResources();
                                return;
                            } else if(Engine.menuTable[page][0] == 41) {
                                this.enterPage(page);
                            } else if(Engine.menuTable[page][3] == 9 && this.textBuffer.length() > 2) {
                                if(Engine.menuTable[page][0] == 12) {
                                    // The first name is stored with setTabState together with
                                    // inputLength; later edits overwrite label 0.
                                    if(this.getLabel(0).length() == 0) {
                                        this.setTabState(this.currentSeat, this.textBuffer.toString(), this.inputLength);
                                    } else {
                                        this.setLabel(this.textBuffer.toString(), 0);
                                    }

                                    // After the name is saved: with no pending page, the stack
                                    // pops back; if settings are still missing, page 57 opens;
                                    // otherwise the pending page opens and a saved hand is
                                    // restored as for action 4.
                                    if(this.pendingAction == -1) {
                                        --this.stackDepth;
                                        this.goToPage(this.stateStack[this.stackDepth]);
                                    } else if(!this.hasStoredSettings()) {
                                        this.goToPage(57);
                                        this.initSelection();
                                    } else {
                                        this.goToPage(this.pendingAction);
                                        this.pendingAction = -1;
                                        this.counters[4] = 1;
                                        if(this.hasSaveData()) {
                                            this.restoreHandState();
                                            if(this.counters[4] == 1 && this.counters[5] == 0) {
                                                this.initFromSave();
                                            }
                                        }
                                    }

                                }
                            } else {
                                // Any other kind returns without requesting a redraw.
                                return;
                            }
                        }
                        this.needsRedraw = true;
                        return;
                    }
                    }
                }

            } else {
                // Screens 46 and 40 reset the stack to depth 2 with page 26, then call
                // restartPage(0).
                this.stackDepth = 2;
                this.enterPage(26);
                this.restartPage(0);
                this.needsRedraw = true;
            }
        } else if(Engine.lastInput == 19 && this.screenState != 23) {
            this.navigationActive = false;
            if(Rng.gameState == 9 && (this.screenState == 6 || this.screenState == 45 || this.screenState == 4) && !SoundPlayer.isPlayerReady(0) && this.menuMusicPending) {
                SoundPlayer.playSound(0, 0, 1, soundOn ? 100 : 0, 0);
                this.menuMusicPending = false;
            }

            // Leaving screen 10 saves its settings and forgets any pending page; leaving screen 12
            // also drops the text buffer.
            if(this.screenState == 10) {
                this.storeTableSettings();
                this.pendingAction = -1;
            }

            if(this.screenState == 12) {
                this.pendingAction = -1;
                this.textBuffer = null;
            }

            // Screen 92 closes the same way as action 93 and returns at once, without popping the
            // stack.
            if(this.screenState == 92) {
                Engine.dialogShown = false;
                Engine.finishedLevel = false;
                Engine.dirtyMask |= 0xffffffff;
                Engine.dirtyMask |= 768;
                Engine.dirtyMask |= 256;
                Engine.dirtyMask |= 512;
                Engine.dirtyMask &= -8193;
                Engine.dirtyMask |= 2;
                this.setState(Engine.lastStateFlag);
                Engine.lastStateFlag = -1;
                return;
            }

            // Back is ignored on screen 41 on platform 16.
            if(this.screenState == 41 && Rng.gameState == 16) {
                return;
            }

            // Pops one page if the current page allows it (column 5 is not -1). Leaving a page
            // with action 2 or 24 reloads text set 2 or 3, and action 3 stops all channels;
            // pressKey then shows the page below.
            if(this.stackDepth > 0 && Engine.menuTable[this.stateStack[this.stackDepth]][5] != -1) {
                SoundPlayer.playSound(1, 18, 1, soundOn ? 100 : 0, 0);
                if(Engine.menuTable[this.stateStack[this.stackDepth]][0] == 2) {
                    Rng.loadTexts(Engine.langCode, 2);
                }

                if(Engine.menuTable[this.stateStack[this.stackDepth]][0] == 24) {
                    Rng.loadTexts(Engine.langCode, 3);
                }

                if(Engine.menuTable[this.stateStack[this.stackDepth]][0] == 3) {
                    SoundPlayer.stopAll();
                }

                --this.stackDepth;
                this.goToPage(this.stateStack[this.stackDepth]);
                this.needsRedraw = true;
            } else if(this.autoPlay && this.stackDepth == 0) {
                SoundPlayer.playSound(1, 18, 1, soundOn ? 100 : 0, 0);
                this.setPanelIcons(this.lastY, this.retryCount);
                this.autoPlay = false;
                this.needsRedraw = true;
            }

            // Any back input resets cooldown to 0.
            Engine.cooldown = 0;
        }

    }

    /**
     * Steps counters[stateIdx] through 0 to optionCount - 1 with wrap-around: inputs 3 and 10 go
     * down, 4 and 12 go up. Adding optionCount before the modulo keeps the value non-negative;
     * with 3 options, 0 steps down to (0 + 3 - 1) % 3 = 2, and 2 steps up to (2 + 3 + 1) % 3 = 0.
     */
    private void cycleOption(int stateIdx, int optionCount) {
        if(Engine.lastInput == 3 || Engine.lastInput == 10) {
            this.counters[stateIdx] = (this.counters[stateIdx] + optionCount - 1) % optionCount;
            this.needsRedraw = true;
            SoundPlayer.playSound(1, 16, 1, soundOn ? 100 : 0, 0);
        } else if(Engine.lastInput == 4 || Engine.lastInput == 12) {
            this.counters[stateIdx] = (this.counters[stateIdx] + optionCount + 1) % optionCount;
            this.needsRedraw = true;
            SoundPlayer.playSound(1, 16, 1, soundOn ? 100 : 0, 0);
        }

    }

    /**
     * Flips mode between 9 and 6 on any step input; both directions do the same, and any value
     * other than 9 becomes 9.
     */
    private void toggleMode() {
        if(Engine.lastInput == 3 || Engine.lastInput == 10) {
            if(this.mode == 9) {
                this.mode = 6;
            } else {
                this.mode = 9;
            }

            this.needsRedraw = true;
            SoundPlayer.playSound(1, 16, 1, soundOn ? 100 : 0, 0);
        } else if(Engine.lastInput == 4 || Engine.lastInput == 12) {
            if(this.mode == 9) {
                this.mode = 6;
            } else {
                this.mode = 9;
            }

            this.needsRedraw = true;
            SoundPlayer.playSound(1, 16, 1, soundOn ? 100 : 0, 0);
        }

    }

    /**
     * Handles step inputs on the highlighted entry of the current page: list screens 51 to 59 move
     * listIndex, and entries of kind 2 or 8 change the setting named by their label in column 1.
     */
    private void handleSelection() {
        if(this.actionCount != 0 && this.charIndex < this.actionCount) {
            short menuAction = Engine.menuTable[this.stateStack[this.stackDepth]][6 + this.charIndex];
            // List length is 3 entries, 2 on screen 53 and 8 on screen 59.
            if(this.screenState == 51 || this.screenState == 53 || this.screenState == 55 || this.screenState == 57 || this.screenState == 59) {
                int menuAction2 = 3;
                if(this.screenState == 59) {
                    menuAction2 = 8;
                } else if(this.screenState == 53) {
                    --menuAction2;
                }

                // Moving down stops at 0 and moving up stops at length - 1, so the modulo never
                // wraps; for example, length 3 and listIndex 2 moving down gives (2 + 2) % 3 = 1.
                // charIndex is set to 4 on each move.
                if(Engine.lastInput == 3 || Engine.lastInput == 10) {
                    if(Engine.listIndex != 0) {
                        Engine.listIndex = (Engine.listIndex + (menuAction2 - 1)) % menuAction2;
                        this.charIndex = 4;
                        SoundPlayer.playSound(1, 16, 1, soundOn ? 100 : 0, 0);
                        this.needsRedraw = true;
                    }
                } else if((Engine.lastInput == 4 || Engine.lastInput == 12) && Engine.listIndex != menuAction2 - 1) {
                    this.charIndex = 4;
                    Engine.listIndex = (Engine.listIndex + 1) % menuAction2;
                    SoundPlayer.playSound(1, 16, 1, soundOn ? 100 : 0, 0);
                    this.needsRedraw = true;
                }

            } else if((Engine.menuTable[menuAction][3] == 2 || Engine.menuTable[menuAction][3] == 8) && (Engine.lastInput >= 0 || Engine.menuTable[menuAction][1] == -2)) {
                switch(Engine.menuTable[menuAction][1]) {
                case -2:
                    this.handleEntryInput(menuAction);
                    break;
                case 15:
                case 94:
                case 110:
                    // Sound toggle: any of the six step or confirm inputs flips soundOn. Turning
                    // it off stops all sound; turning it on plays the click and sets needsRedraw2
                    // so that handleKeyAction skips its own click. Label 94 also clears
                    // musicStarted.
                    if(Engine.lastInput == 4 || Engine.lastInput == 3 || Engine.lastInput == 10 || Engine.lastInput == 12 || Engine.lastInput == 11 || Engine.lastInput == 5) {
                        // Clears lastInput so that later tests of it see no key.
                        Engine.lastInput = -1;
                        soundOn = !soundOn;
                        this.needsRedraw = true;
                        if(!soundOn) {
                            SoundPlayer.stopAll();
                        } else if(Engine.menuTable[menuAction][1] == 94) {
                            Engine.needsRedraw2 = true;
                            this.musicStarted = false;
                            SoundPlayer.playSound(1, 17, 1, soundOn ? 100 : 0, 0);
                        } else {
                            Engine.needsRedraw2 = true;
                            SoundPlayer.playSound(1, 17, 1, soundOn ? 100 : 0, 0);
                        }
                    }
                    break;
                case 95:
                case 111:
                    // Labels 95 and 111 toggle paused, with input 18 also accepted here;
                    // vibrate(100) runs only when pausing.
                    if(Engine.lastInput == 4 || Engine.lastInput == 3 || Engine.lastInput == 10 || Engine.lastInput == 12 || Engine.lastInput == 11 || Engine.lastInput == 5 || Engine.lastInput == 18) {
                        Engine.paused = !Engine.paused;
                        this.needsRedraw = true;
                        if(Engine.paused) {
                            Rng.vibrate(100);
                        }

                        SoundPlayer.playSound(1, 16, 1, soundOn ? 100 : 0, 0);
                    }
                    break;
                case 101:
                    // Language selection cycles languageIndex through 0 to 6 and reloads texts
                    // with the matching suffix.
                    if(Engine.lastInput == 4 || Engine.lastInput == 3 || Engine.lastInput == 10 || Engine.lastInput == 12 || Engine.lastInput == 11 || Engine.lastInput == 5) {
                        Engine.lastInput = -1;
                        this.needsRedraw = true;
                        ++Engine.languageIndex;
                        if(Engine.languageIndex > this.languageCount - 1) {
                            Engine.languageIndex = 0;
                        }

                        try {
                            Engine.langCode = this.languageSuffixes[Engine.languageIndex];
                            Rng.loadTexts(Engine.langCode, 0);

                            // Text ids 0 to 17 are copied into labels3 after set 0 loads, so
                            // labels3 needs at least 18 slots; set 2 is loaded afterwards.
                            for(int index = 0; index < 18; ++index) {
                                this.labels3[index] = Rng.getText(0 + index);
                            }

                            Rng.loadTexts(Engine.langCode, 2);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case 239:
                    if(Engine.lastInput == 4 || Engine.lastInput == 3 || Engine.lastInput == 10 || Engine.lastInput == 12 || Engine.lastInput == 11 || Engine.lastInput == 5 || Engine.lastInput == 18) {
                        // Flips inputLength between 0 and 1: (1 + 1) & 1 = 0 and (0 + 1) & 1 = 1.
                        this.inputLength = (byte)(this.inputLength + 1 & 1);
                        this.needsRedraw = true;
                        SoundPlayer.playSound(1, 16, 1, soundOn ? 100 : 0, 0);
                    }
                    break;
                case 243:
                    // Label 243 cycles counters[5] over 2 values, and label 244 cycles counters[1]
                    // over 3.
                    this.cycleOption(5, 2);
                    break;
                case 244:
                    this.cycleOption(1, 3);
                    break;
                case 245:
                    this.toggleMode();
                    break;
                case 429:
                    if(Engine.lastInput == 4 || Engine.lastInput == 12 || Engine.lastInput == 3 || Engine.lastInput == 10) {
                        // Label 429 moves defaultLane by 2 (up if Seat.isAllowed accepts it,
                        // otherwise down), sets the option counts to 5, 2 and 6, reduces each
                        // option modulo its count and rebuilds the seat.
                        this.defaultLane = (byte)(Seat.isAllowed(this.defaultLane) ? this.defaultLane + 2 : this.defaultLane - 2);
                        this.firstOptionCount = (byte)(Seat.isAllowed(this.defaultLane) ? 5 : 5);
                        this.secondOptionCount = (byte)(Seat.isAllowed(this.defaultLane) ? 2 : 2);
                        this.thirdOptionCount = 6;
                        this.firstOption %= this.firstOptionCount;
                        this.secondOption %= this.secondOptionCount;
                        this.cursorC %= this.thirdOptionCount;
                        this.defaultSlot = this.firstOption;
                        this.setupSelectedSeat();
                        SoundPlayer.playSound(1, 17, 1, soundOn ? 100 : 0, 0);
                    }
                    break;
                case 430:
                    if(Engine.lastInput == 4 || Engine.lastInput == 12) {
                        // The first option steps with wrap-around; stepping down from 0 gives -1,
                        // which is replaced by count - 1 before the modulo.
                        ++this.firstOption;
                        this.firstOption %= this.firstOptionCount;
                        this.defaultSlot = this.firstOption;
                        this.setupSelectedSeat();
                        SoundPlayer.playSound(1, 17, 1, soundOn ? 100 : 0, 0);
                    } else if(Engine.lastInput == 3 || Engine.lastInput == 10) {
                        --this.firstOption;
                        if(this.firstOption == -1) {
                            this.firstOption = (byte)(this.firstOptionCount - 1);
                        }

                        this.firstOption %= this.firstOptionCount;
                        this.defaultSlot = this.firstOption;
                        this.setupSelectedSeat();
                        SoundPlayer.playSound(1, 17, 1, soundOn ? 100 : 0, 0);
                    }
                    break;
                case 431:
                    if(Engine.lastInput == 4 || Engine.lastInput == 12) {
                        // The second option also sets defaultLane: 5 + option when Seat.isAllowed
                        // accepts the current model, otherwise 7 + option.
                        ++this.secondOption;
                        this.secondOption %= this.secondOptionCount;
                        if(Seat.isAllowed(this.defaultLane)) {
                            this.defaultLane = (byte)(5 + this.secondOption);
                        } else {
                            this.defaultLane = (byte)(7 + this.secondOption);
                        }

                        this.defaultSlot = this.firstOption;
                        this.setupSelectedSeat();
                        SoundPlayer.playSound(1, 17, 1, soundOn ? 100 : 0, 0);
                    } else if(Engine.lastInput == 3 || Engine.lastInput == 10) {
                        --this.secondOption;
                        if(this.secondOption == -1) {
                            this.secondOption = (byte)(this.secondOptionCount - 1);
                        }

                        if(Seat.isAllowed(this.defaultLane)) {
                            this.defaultLane = (byte)(5 + this.secondOption);
                        } else {
                            this.defaultLane = (byte)(7 + this.secondOption);
                        }

                        this.defaultSlot = this.firstOption;
                        this.setupSelectedSeat();
                        SoundPlayer.playSound(1, 17, 1, soundOn ? 100 : 0, 0);
                    }
                    break;
                case 432:
                    if(Engine.lastInput == 4 || Engine.lastInput == 12) {
                        // The third option wraps the same way, and defaultSlot still follows
                        // firstOption.
                        ++this.cursorC;
                        this.cursorC %= this.thirdOptionCount;
                        this.defaultSlot = this.firstOption;
                        this.setupSelectedSeat();
                        SoundPlayer.playSound(1, 17, 1, soundOn ? 100 : 0, 0);
                    } else if(Engine.lastInput == 3 || Engine.lastInput == 10) {
                        --this.cursorC;
                        if(this.cursorC == -1) {
                            this.cursorC = (byte)(this.thirdOptionCount - 1);
                        }

                        this.cursorC %= this.thirdOptionCount;
                        this.defaultSlot = this.firstOption;
                        this.setupSelectedSeat();
                        SoundPlayer.playSound(1, 17, 1, soundOn ? 100 : 0, 0);
                    }
                    break;
                default:
                    break;
                }
            }

        }
    }

    /**
     * Stores the dialog text id and two label ids in the static fields the dialog (updateState2)
     * shows.
     */
    private static void setMenuCodes(int textId, int firstLabel, int secondLabel) {
        Engine.columnCount3 = textId;
        Engine.columnCount4 = firstLabel;
        Engine.cursorX2 = secondLabel;
    }

/**
 * Runs a card game's menus, confirm dialogs, deal-result pages and save record, one frame at a
 * time. drawStatusScreen2 is the per-frame entry point: it reads one key into lastInput, handles
 * resuming from demo mode, then routes on screenState to a drawing helper plus an input handler,
 * and sends the yes/no dialog states to updateState2. Page navigation is a stack in stateStack,
 * where stackDepth points at the current page and index 0 is the root. Progress is kept in the
 * flagBytes byte array: settings and an unlock mask in bytes 0–8, an 8-byte name at 9, 28
 * little-endian card-data ints from 17, and counters at 723–728. buildSaveData writes this layout
 * and loadGameData/readCardData read it back.
 */

	public byte stage;
	public int scoreCounter;
	// updateNameEntry's multi-tap state: ms since the last digit key, the next letter of that
	// key, the digit key of this frame and the digit key typed last.
    static int sessionStart;
    static int sessionEnd;
    static int headerPhase;
    static int footerPhase;
	public boolean highlightOn;
	public int[] itemValues;
	public SpriteSheet activeItem = null;
	public SpriteSheet[] portraits;
	Animator backdrop = null;
	public int idleTimer = 0;
	public int blinkTimer = 0;
	public int dealX;
	public int dealY;
	public int dealIndex;
	public boolean tableShown;
	public boolean selectionShown;
	public int resourceCount;
	public boolean dataReady;
	public Animator dealerActor;
	public int rankCount;
	public int baseValue;
	static boolean hasCards;
	/**
	 * The entry at stackDepth is the current menuTable row index, which drawStageList, showMessage
	 * and showStageHint all read.
	 */
    /**
     * Page ids of the open menus; the entry at stackDepth is the current page, and the entries
     * below it are the pages the back input returns to.
     */
    /**
     * Declared alongside stackDepth, but neither is touched by the code in this class.
     */
	/**
	 * The top entry, stateStack[stackDepth], is the menu state used to index menuTable.
	 */
	/**
	 * isCardPlayable reads stateStack[stackDepth], so stackDepth is the index of the entry in use,
	 * not a count.
	 */
    /**
     * Index of the current page in stateStack; the confirm path only runs while it is below 10,
     * and the back path pops it by one.
     */
    /**
     * Highlighted entry on the current page, used as an offset from column 6 of that page's
     * menuTable row.
     */
	/**
	 * Index of the highlighted list entry. A release on the entry that is already highlighted
	 * confirms it, and a release on any other entry only moves the highlight.
	 */
	/**
	 * Number of list entries the per-screen loops scan and hit-test.
	 */
	/**
	 * stateStack[stackDepth] is always the current page, so stackDepth is the index of the top
	 * entry, not a count; charIndex and actionCount pick among the current page's menu items.
	 */
	int stateStack[],
			stackDepth,
			charIndex,
			actionCount;
	/**
	 * 32-bit unlock mask, stored little-endian in save bytes 5–8 and extended by saveCardState and
	 * updateDealPhase.
	 */
	static int cheatCounter;
	int prevMask;
	/**
	 * Per-seat arrays of 28 ints, serialized as 112 bytes right after the 8-byte name.
	 */
	int cardData[][];
	/**
	 * Key code for the current frame, or -1 once consumed; code also writes 19 into it so
	 * handleKeyAction runs its handling for that key.
	 */
	static int lastInput;
	static int columnCount3;
	static int columnCount4;
	static int cursorX2;
	static int cursorY3;
	static int maxLimit;
	static int scrollY;
	boolean needsRedraw3 = false;
	int dealStep;
	int fadeCount = 0;
	int menuOffset = -4;
	public static boolean finishedLevel;

	/**
	 * Draws the yes/no dialog and acts on it. Dialog states 94–96 take their three strings from
	 * getFormattedText and Rng.getText, while other states use getString.
	 */
	private void updateState2() throws Exception {
		if (screenState == 94 || screenState == 95 || screenState == 96) {
			showPrompt(getFormattedText(columnCount3), Rng.getText(columnCount4),
					Rng.getText(cursorX2), confirming);
		} else {
			showPrompt("" + getString(columnCount3),
					getString(columnCount4), getString(cursorX2), confirming);
		}

		// Repaints only when a redraw was requested, then clears the request so later frames skip
		// the flush until input sets it again.
		if (clearBackground || needsRedraw) {
			drawPanels();
		}

		needsRedraw = false;
		// Keys 1, 2, 8 and 14 flip between yes and no. Returning here means a toggle never
		// executes the dialog in the same frame.
		if (lastInput == 1 || lastInput == 2 || lastInput == 8
				|| lastInput == 14) {
			confirming = !confirming;
			clearBackground = true;
			needsRedraw = true;
			SoundPlayer.playSound(1, 16, 1, soundOn ? 100 : 0, 0);
			return;
		}

		// Executes on select (5 or 11), or on its own after a timeout older than 500 ms; lastInput
		// is reset so the key is not handled a second time.
		if ((timedOut && (System.currentTimeMillis() - lastInputTime > 500)
				|| lastInput == 5 || lastInput == 11)) {
			// execute menu option
			timedOut = false;
			lastInput = -1;
			SoundPlayer.playSound(1, 17, 1, soundOn ? 100 : 0, 0);
			if (columnCount3 == 338 || columnCount3 == 361) {
				// Yes on dialog 338 goes ahead only when save byte 135 equals counters[4] and,
				// when counters[4] is 1, byte 148 also equals currentSeat; any mismatch restarts
				// at page 0.
				if (confirming && columnCount3 == 338) {
					if (flagBytes[135] == counters[4]) {
						if (counters[4] != 1 || flagBytes[148] == currentSeat) {
							initFromSave();
						} else {
							restartPage(0);
							needsRedraw = true;
						}
					} else {
						restartPage(0);
						needsRedraw = true;
					}
				} else {
					// No on 338, or any answer on 361, chains into dialog 350 shown on page 34.
					setMenuCodes(350, 235, 236);
					enterPage(34);
					needsRedraw = true;
				}
			} else if (columnCount3 == 350) {
				if (!confirming) {
					// No on 350 pops both the dialog page and the page that opened it, then shows
					// what is left on top.
					stackDepth -= 2;
					goToPage(stateStack[stackDepth]);
					needsRedraw = true;
				} else {
					// Yes on 350 clears save byte 129, rewrites the record and pops one page. It
					// then opens page 53 with an empty text buffer for name entry if the current
					// seat has no label, or page 26 otherwise.
					flagBytes[129] = 0;
					getSaveData();
					stackDepth--;
					if (getLabel(currentSeat).length() == 0) {
						textBuffer = new StringBuffer();
						inputLength = 0;
						goToPage(53);
					} else {
						goToPage(26);
					}
					needsRedraw = true;
				}
			} else {
				if (confirming) {
					// Only yes reaches these cases; no falls through to the simulated key 19
					// below, and yes on an unlisted state does nothing.
					switch (screenState) {
						case -1 : {
							setState(20);
							return;
						}
						case 20 :
						case 19 :
						case 21 :
						case 22 :
							resetScreen(currentSeat);
							lastInput = 19;
							handleKeyAction();
							Rng.clearInput();
							return;
						case 18 : {
							getSaveData();
							stackDepth = 0;
							goToPage(0);
							needsRedraw = true;
							return;
						}
						case 47 :
						// With counters[5] == 1 the player's chips become the bonus and dealStage
						// is 2, otherwise the bonus is 0 and dealStage is 3; state 47 then forces
						// dealStage 4. In mode 1, phases 3–10, 21 and 22 turn on the bonus round
						// when variant is not 1, and only phases 3–10 are copied into difficulty.
						case 25 : {
							animFrame = 0;
							if (counters[5] == 1) {
								bonus = player.getChips();
								dealStage = 2;
								computeStats();
							} else {
								bonus = 0;
								dealStage = 3;
							}
							if (screenState == 47) {
								dealStage = 4;
							}
							if (gameState.gameType == 1) {
								saveState(true);
								if (gameState.variant != 1
										&& ((phase >= 3 && phase <= 10)
												|| phase == 22 || phase == 21)) {
									bonusActive = true;
									if (phase != 22 && phase != 21) {
										difficulty = phase;
									}
								}
							}
							nextStep = 0;
							needsRedraw = true;
							if (!bonusActive) {
								if (bossFightActive) {
									bossFightActive = false;
								}
							}
							if (cancelPressed) {
								cancelPressed = false;
							}
							setState(8);
							return;
						}
						case 96 :
							setState(20);
							return;
						case 95 :
						case 94 : {
							// State 95 sets exitFlag; state 94 clears it and sets insurance. Both
							// then clear the preview, moving and finished flags and bit 0x2000 of
							// flags2 before dealStage 5.
							if (screenState == 95) {
								exitFlag = true;
							} else {
								exitFlag = false;
								insurance = true;
							}
							// debugMode is one-shot here. In mode 1, difficulty 3–10 starts the
							// bonus round when variant is not 1, and variant 1 instead banks the
							// chips and writes the save.
							if (debugMode) {
								debugMode = false;
								if (gameState.gameType == 1) {
									if (gameState.variant != 1
											&& (difficulty >= 3 && difficulty <= 10)) {
										bonusActive = true;
									} else if (gameState.variant == 1) {
										bonus = player.getChips();
										computeStats();
										saveCardState();
										buildSaveData(true);
									}
								}
							}
							if (inPreview) {
								inPreview = false;
							}
							if (actorMoving) {
								actorMoving = false;
							}
							finishedLevel = false;
							flags2 &= ~0x2000;
							dealStage = 5;
							needsRedraw = true;
							setState(8);
							return;
						}
					}
					return;
				}
				lastInput = 19;
				handleKeyAction();
				Rng.clearInput();
				return;
			}
		} else if (lastInput == 19) {
			handleKeyAction();
			return;
		}
	}

	/**
	 * Per-frame dispatcher; every screenState case draws its screen and handles the key read here.
	 */
	private void drawStatusScreen2() throws Exception {
		// Coming back from a pause resets the dialog to no and forces a full repaint.
		if (Rng.resumed) {
			confirming = false;
			needsRedraw = true;
			clearBackground = true;
		}
		if (frameSprites[0] != null) {
			frameSprites[0] = null;
		}
		lastInput = Rng.getKey();
		// While in demo mode, checkResume may end it. If so, and on states 20–22 with
		// currentLevel2 1 and frameCounter2 -1, key 19 is injected once; the rest of the frame is
		// skipped until Rng.resumed is set.
		if (demoMode2) {
			bestScore2 = 0;
			updateMessageTimer();
			if (!demoMode2) {
				if (screenState >= 20 && screenState <= 22 && currentLevel2 == 1
						&& frameCounter2 == -1) {
					lastInput = 19;
					handleKeyAction();
					Rng.clearInput();
				}
				setPanelIcons(lastY, retryCount);
			}
			if (!Rng.resumed) {
				return;
			}
		}
		switch (screenState) {
			case 36 :
				drawOptionList();
				moveCursor();
				// On the language list, keys 18, 5 or 11 apply the choice while stackDepth is
				// below 10. When cheatsDisabled is set, the stack is rebuilt from the root and
				// state 4 is entered, and the flag is cleared so this happens only once.
				if ((lastInput == 18 || lastInput == 5 || lastInput == 11)
						&& stackDepth < 10) {
					switchLanguage();
					if (cheatsDisabled) {
						initStack();
						restartPage(0);
						needsRedraw = true;
						setState(4);
						cheatsDisabled = false;
					} else {
						lastInput = 19;
						handleKeyAction();
						Rng.clearInput();
					}
				} else if (lastInput == 19 && stackDepth > 0
						&& menuTable[stateStack[stackDepth]][5] != -1) {
					stackDepth--;
					goToPage(stateStack[stackDepth]);
					needsRedraw = true;
				}
				break;
			// Input is handled before painting so the page reflects this frame's key. Screens 23
			// and 41 (only while autoPlay is off, and 41 only when Rng.gameState is 16), together
			// with 4 and 34–39, return without the shared page paint.
			default :
				checkCharInput();
				handleSelection();
				moveCursor();
				handleKeyAction();
				if (!autoPlay && screenState == 23
						|| !autoPlay && screenState == 41
						&& Rng.gameState == 16 || screenState == 4
						|| screenState == 34 || screenState == 37
						|| screenState == 39 || screenState == 38
						|| screenState == 35) {
					if (screenState == 4) {
						updateState();
					}
					return;
				}
				// These states paint themselves, so the shared paintPage is skipped for them.
				if (screenState != 2 && screenState != 26
						&& screenState != 27 && screenState != 36
						&& screenState != 17 && screenState != -1
						&& screenState != 47) {
					paintPage();
					if (needsRedraw3) {
						drawOverlay();
					}
					needsRedraw = false;
				}
				if (screenState == 17) {
					Rng.graphics.setColor(0x00080000);
					Rng.graphics.fillRect(0, 0, 480, 800);
				}
				if (screenState == 12) {
					drawLetterGrid();
				}
				break;
			case 3 :
				handleKeyAction();
				animateSlide();
				break;
			case 2 :
				// Flush failures are printed and ignored so the rest of the frame still runs.
				try {
					drawPanels();
				} catch (Exception ex22) {
					ex22.printStackTrace();
				}
				adjustCounterA();
				handleKeyAction();
				break;
			case 26 :
				try {
					drawPanels();
				} catch (Exception ex23) {
					ex23.printStackTrace();
				}
				adjustCounterB();
				handleKeyAction();
				break;
			case 27 :
				try {
					drawPanels();
				} catch (Exception ex24) {
					ex24.printStackTrace();
				}
				drawHelpText();
				handleKeyAction();
				break;
			case 4 :
				updateState();
				break;
			case 19 :
			case 20 :
			case 21 :
			case 22 :
			case 18 :
			case -1 :
			case 25 :
			case 47 :
			case 94 :
			case 95 :
			case 96 :
				// The background behind a dialog is redrawn only on request: the frame when
				// Rng.gameState is 9, the page for states 94–96 when it is 28, and the HUD
				// otherwise.
				if (needsRedraw)
					if (Rng.gameState == 9) {
						drawFrame();
					} else if (Rng.gameState == 28
							&& (screenState == 94 || screenState == 95 || screenState == 96))
						paintPage();
					else
						drawHud();
				updateState2();
				// If the dialog has just opened page 34, the frame ends here, before the demo idle
				// reset.
				if (needsRedraw && stateStack[stackDepth] == 34)
					return;
				break;
			case 34 :
				drawGraphPanel();
				handleKeyAction();
				break;
			case 35 :
				drawEquipmentSlots();
				handleKeyAction();
				break;
			case 38 :
				drawSubItemList();
				moveCursor();
				handleKeyAction();
				break;
			case 39 :
				redrawAll(false);
				handleKeyAction();
				break;
		}
		if (demoMode2) {
			drawMessageBox();
		}
	}

	/**
	 * Runs in two phases. First, black bars grow 10 px per frame until they cover a quarter of the
	 * height: on an 800 px screen 195 becomes 205, which is clamped to 200 on the next frame, and
	 * canBuy is then set. Second, once more than 20 ms have piled up, menuHeight moves by
	 * menuOffset, and reaching fadeCount injects key 19.
	 */
	private void animateSlide() throws Exception {
		if (!canBuy) {
			if (animFrame3 < Rng.screenHeight() >> 2)
				animFrame3 += 10;
			else {
				animFrame3 = Rng.screenHeight() >> 2;
				canBuy = true;
			}
		} else {
			frameTimer += Rng.frameTime;
			if (frameTimer > 20) {
				menuHeight += menuOffset;
				// With the default step of -4 nothing is clamped; any other step keeps menuHeight
				// between fadeCount and 600.
				if (menuOffset != -4) {
					if (menuHeight > 600) {
						menuHeight = 600;
					} else if (menuHeight <= fadeCount) {
						menuHeight = fadeCount;
					}
				}
				if (menuHeight <= fadeCount) {
					lastInput = 19;
					handleKeyAction();
					Rng.clearInput();
				}
				frameTimer = 0;
			}
		}
		needsRedraw = true;
		drawStatusScreen();
		if (canBuy)
			drawCenteredText(message2, menuHeight);
		Rng.setColor(0);
		// bars closing in from the top and bottom edges
		Rng.fillRect(0, 0, Rng.screenWidth(), animFrame3);
		Rng.fillRect(0, Rng.screenHeight() - animFrame3, Rng.screenWidth(),
				animFrame3);
		drawPanels();
	}

	/**
	 * Sets the item count, the text id and the scroll value that adjustCounterA and adjustCounterB
	 * use.
	 */
	private static void setLimits(int i,
			int j, int k) {
		cursorY3 = i;
		maxLimit = j;
		scrollY = k;
	}

	/**
	 * Up keys (1, 8) and down keys (2, 14) move selectedIndex within 0..cursorY3-1. The click
	 * plays only when the index actually moves, but any direction key repaints the frame.
	 */
	private void adjustCounterA() throws Exception {
		if (lastInput == 1 || lastInput == 8) {
			if (selectedIndex > 0) {
				selectedIndex--;
				SoundPlayer.playSound(1, 16, 1, soundOn ? 100 : 0, 0);
			}
			needsRedraw = true;
		} else if (lastInput == 2 || lastInput == 14) {
			if (selectedIndex < cursorY3 - 1) {
				selectedIndex++;
				SoundPlayer.playSound(1, 16, 1, soundOn ? 100 : 0, 0);
			}
			needsRedraw = true;
		}
		if (needsRedraw) {
			drawFrame();
			drawPanels();
		}
		drawTextEntry(Rng.getText(maxLimit), message2,
				selectedIndex, scrollY);
		needsRedraw = false;
	}

	/**
	 * Same as adjustCounterA except that it draws the entry with drawTextEntryClipped.
	 */
	private void adjustCounterB() throws Exception {
		if (lastInput == 1 || lastInput == 8) {
			if (selectedIndex > 0) {
				selectedIndex--;
				SoundPlayer.playSound(1, 16, 1, soundOn ? 100 : 0, 0);
			}
			needsRedraw = true;
		} else if (lastInput == 2 || lastInput == 14) {
			if (selectedIndex < cursorY3 - 1) {
				selectedIndex++;
				SoundPlayer.playSound(1, 16, 1, soundOn ? 100 : 0, 0);
			}
			needsRedraw = true;
		}
		if (needsRedraw) {
			drawFrame();
			drawPanels();
		}
		drawTextEntryClipped(Rng.getText(maxLimit), message2,
				selectedIndex, scrollY);
		needsRedraw = false;
	}

	/**
	 * Text 171 is drawn only on a redraw frame, while the result screen is drawn every frame.
	 */
	private void drawHelpText() throws Exception {
		if (needsRedraw) {
			drawFrame();
			showMessage(Rng.getText(171));
			drawPanels();
		}
		drawResultScreen(37, 38, 39, 40, 41, 42, 117, 116, 0);
		needsRedraw = false;
	}

	/**
	 * Looks up the current page's item at charIndex and, when that item is of letter type, feeds
	 * it the selected letter; the key is consumed only when typeLetter accepts it.
	 */
	private void checkCharInput() {
		if (actionCount != 0 && charIndex < actionCount) {
			short s = menuTable[stateStack[stackDepth]][6
					+ charIndex];
			// menu items of type 9 take letter input
			if (menuTable[s][3] == 9) {
				textBuffer.length();
				if (updateNameEntry() || typeLetter(takeSelectedLetter()))
					lastInput = -1;
			}
		}
	}

    private static final int MAX_NAME_LENGTH = 8;

    // multi-tap text entry on the numeric keys
    private boolean updateNameEntry() {
        boolean changed = false;
        sessionStart += Rng.frameTime;
        headerPhase = Rng.getKey();
        if (headerPhase >= 6 && headerPhase <= 15) {
            if (textBuffer.length() < MAX_NAME_LENGTH &&
                    (headerPhase != footerPhase || keyChars[headerPhase - 6].length == 1 ||
                    sessionStart > 800)) {
                textBuffer.append(keyChars[headerPhase - 6][0]);
                sessionStart = 0;
                sessionEnd = 0;
            } else if (textBuffer.length() <= MAX_NAME_LENGTH) {
                if (sessionEnd >= keyChars[headerPhase - 6].length) {
                    sessionEnd = 0;
                }
                if (textBuffer.length() > 0) {
                    textBuffer.setCharAt(textBuffer.length() - 1,
                            keyChars[headerPhase - 6][sessionEnd]);
                }
            }
            footerPhase = headerPhase;
            sessionEnd = (sessionEnd + 1) % keyChars[headerPhase - 6].length;
            sessionStart = 0;
            changed = true;
        } else if (Rng.keyStates[17] < 0) {
            sessionStart = 0;
            if (textBuffer.length() > 0) {
                textBuffer.deleteCharAt(textBuffer.length() - 1);
                footerPhase = 0;
                sessionEnd = 0;
                changed = true;
            }
        }
        if (changed && (textBuffer.length() == 2 || textBuffer.length() == 3)) {
            needsRedraw = true;
            if (textBuffer.length() == 3) {
                setPanelIcons(1, menuTable[stateStack[stackDepth]][5]);
            } else {
                setPanelIcons(-1, menuTable[stateStack[stackDepth]][5]);
            }
        }
        return changed;
    }

	/**
	 * Rebuilds the page stack as the root page 0 plus one page. In mode 1, if attemptIndex is 1
	 * and the next unlock slot exists, page 26 is pushed on top: with 2 unlocked items, next is 3,
	 * and with at least 3 layouts the stack is [0, 1, 26] with stackDepth 2.
	 */
	private void setScreenMode(int i) {
		switch (i) {
			case 1 : {
				stackDepth = 0;
				stateStack[stackDepth++] = 0;
				stateStack[stackDepth] = 1;
				int next = countUnlockedItems() + 1;
				if (attemptIndex == 1 && next <= layoutTable.length) {
					stackDepth++;
					stateStack[stackDepth] = 26;
				}
				showPage(stateStack[stackDepth]);
				break;
			}
			case 2 :
				stackDepth = 0;
				stateStack[stackDepth++] = 0;
				stateStack[stackDepth] = 2;
				showPage(stateStack[stackDepth]);
				break;
			case 26 :
				stackDepth = 0;
				stateStack[stackDepth++] = 0;
				stateStack[stackDepth] = 26;
				showPage(stateStack[stackDepth]);
				break;
			case 91 :
				stackDepth = 0;
				stateStack[stackDepth++] = 0;
				stateStack[stackDepth] = 91;
				showPage(stateStack[stackDepth]);
				break;
			default :
				restartPage(0);
				break;
		}
	}

	private void resetDealCounter() {
		dealStep = 0;
		setPanelIcons(3, -1);
	}

	/**
	 * True only when bonusB has bits not already in prevMask, and never when counters[4] is 0 or
	 * 2. For example bonusB 0b110 and prevMask 0b010 give 0b110 ^ 0b010 = 0b100, which is true.
	 */
	private boolean isHighlightChanged() {
		if (counters[4] == 0 || counters[4] == 2)
			return false;
		else if ((bonusB ^ (prevMask & bonusB)) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Steps 0 and 1 show the table without and with the flag, step 2 shows the graph, and step 3
	 * advances at once by faking key 18.
	 */
	private void updateDealPhase() throws Exception {
		lastInput = Rng.getKey();
		if (dealStep == 0) {
			try {
				drawPanels();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			redrawAll(false);
		} else if (dealStep == 1) {
			try {
				drawPanels();
			} catch (Exception ex2) {
				ex2.printStackTrace();
			}
			redrawAll(true);
		} else if (dealStep == 2) {
			drawGraphPanel();
		} else {
			lastInput = 18;
		}
		if (lastInput == 5 || lastInput == 11 || lastInput == 18) {
			lastInput = -1;
			needsRedraw = true;
			dealStep++;
			// Step 2 is skipped unless counters[4] is 1 and the seat's cardData[2] is above 1; in
			// mode 1 the packed best score is pushed before that check.
			if (dealStep == 2) {
				if (counters[4] == 1) {
					pushPackedValue(bestScore, baseValue);
					if (cardData[currentSeat][2] <= 1)
						dealStep++;
				} else
					dealStep++;
			}
			// After the last step in mode 0, the unlock bit is set and the record saved. With i =
			// unlocked + 1, the shift is 1 << (i - 1), so 2 unlocked items give i = 3 and bit 2
			// (value 4); when no layout is left, attemptIndex drops to 0.
			if (dealStep > 3) {
				if (counters[4] == 0) {
					if (attemptIndex <= 3 && hasCards)
						flagBytes[129] = 0;
					if (attemptIndex == 1) {
						int i = 0;
						if ((i = countUnlockedItems() + 1) <= layoutTable.length)
							cheatCounter |= (1 << 0 + i - 1);
						else
							attemptIndex = 0;
					}
					buildSaveData(false);
				}
				setState(9);

				showPage(stateStack[stackDepth]);
			}
		}
	}

	/**
	 * prevMask keeps the seat's flags from before bonusB is merged in, which is what lets
	 * isHighlightChanged spot new bits. Slot 1 gains the bonus but never goes negative: 50 plus a
	 * bonus of -80 is stored as 0.
	 */
	private void saveCardState() {
		cheatCounter |= bonusB;
		prevMask = cardData[currentSeat][0];
		cardData[currentSeat][0] |= bonusB;
		if (getSlotValue(1) + bonus >= 0) {
			setSlotValue(1, getSlotValue(1)
					+ bonus);
			if (counters[5] == 1)
				scrollOffset += bonus;
		} else
			setSlotValue(1, 0);
		// each stored card: 13-bit id plus 2 flag bits at bit 13
		int seatValue5;
		// Three best-hand records are kept. Slot 5 and slot 3 replace theirs when the new value is
		// higher, and slot 4 replaces its own when the new value is lower. Each record writes a
		// value followed by five packed cards: id 0x0A5 with flag 2 becomes 0x0A5 | (2 << 13) =
		// 0x40A5.
		if ((seatValue5 = getSlotValue(5)) < bestRank) {
			cardData[currentSeat][5] = bestRank;
			for (int j = 0; j < 5; j++) {
				int l = (scores2[j] & 0x1fff)
						| 0;
				l &= 0x1fff;
				l |= (bestRankValues[j] & 3) << 13;
				cardData[currentSeat][5 + j + 1] = l;
			}
		}
		int seatValue8;
		if ((seatValue8 = getSlotValue(3)) < checkpoint) {
			setSlotValue(3, checkpoint);
			cardData[currentSeat][11] = anteTotal;
			for (int k = 0; k < 5; k++) {
				int k1 = (armorIds[k] & 0x1fff)
						| 0;
				k1 &= 0x1fff;
				k1 |= (armorMods[k] & 3) << 13;
				cardData[currentSeat][11 + k + 1] = k1;
			}

		}
		int seatValue11;
		if ((seatValue11 = getSlotValue(4)) > bonusTotal) {
			setSlotValue(4, bonusTotal);
			cardData[currentSeat][17] = cursorY2;
			for (int i2 = 0; i2 < 5; i2++) {
				int l2 = (extraSuits[i2] & 0x1fff)
						| 0;
				l2 &= 0x1fff;
				l2 |= (extraFlags[i2] & 3) << 13;
				cardData[currentSeat][17 + i2 + 1] = l2;
			}

		}
	}

	/**
	 * Maps codes 64–69 to 0, 70–75 to 1 and 76–81 to 2; any other code gives 0.
	 */
	private static int getRankGroup(int i) {
		int j = 0;
		switch (i) {
			case 76 :
			case 77 :
			case 78 :
			case 79 :
			case 80 :
			case 81 :
				j = 2;
				break;

			case 64 :
			case 65 :
			case 66 :
			case 67 :
			case 68 :
			case 69 :
				j = 0;
				break;

			case 70 :
			case 71 :
			case 72 :
			case 73 :
			case 74 :
			case 75 :
				j = 1;
				break;
		}
		return j;
	}

	/**
	 * Within each block of six codes, offsets 0–1 give 0, offsets 2–3 give 1 and offsets 4–5 give
	 * 2; 82 and 83 give 0, and unknown codes also give 0.
	 */
	private static int getPairGroup(int i) {
		int j = 0;
		switch (i) {
			case 64 :
			case 65 :
			case 70 :
			case 71 :
			case 76 :
			case 77 :
			case 82 :
			case 83 :
				j = 0;
				break;
			case 66 :
			case 67 :
			case 72 :
			case 73 :
			case 78 :
			case 79 :
				j = 1;
				break;

			case 68 :
			case 69 :
			case 74 :
			case 75 :
			case 80 :
			case 81 :
				j = 2;
				break;
		}
		return j;
	}

	/**
	 * Returns 1 only for 85; 84 and every other value give 0.
	 */
	private static int getFlagIndex(int i) {
		int j = 0;
		switch (i) {
			case 84 :
				j = 0;
				break;
			case 85 :
				j = 1;
				break;
		}
		return j;
	}

	/**
	 * defaultLane must be at least 5, since portraits are indexed from lane 5. Animation 27 with
	 * -1 is the looping idle, and blinkTimer restarts so a random idle does not fire at once.
	 */
	private void setupSelectedSeat() {
		int i = defaultLane - 5;
		portraits[i].setSequence(defaultSlot);
		portraits[i].setCurrentLayer(cursorC);
		backdrop.setSource(portraits[i]);
		backdrop.setSequence(27, -1);
		blinkTimer = 0;
	}

	private void drawTable() throws Exception {
		// after 4 seconds idle, play one of the random idle animations
		if (blinkTimer > 4000) {
			// Animations from 28 up are one-shot idles chosen at random; when one finishes, the
			// backdrop returns to loop 27.
			int i = Rng.range(0, 8);
			backdrop.setSequence(i + 27 + 1, 1);
			blinkTimer = 0;
		}
		if (backdrop.isFinished()) {
			backdrop.setSequence(27, -1);
		} else if (backdrop.getSequence() != 27) {
			idleTimer += Rng.frameTime;
			// A non-idle animation advances one frame each time idleTimer reaches frameCount × 80
			// ms.
			if (idleTimer >= backdrop.getDuration() * 80) {
				idleTimer = 0;
				backdrop.advance(1);
			}
		}
		if (backdrop.getSequence() == 27) {
			blinkTimer += Rng.frameTime;
		}
		// Drawing is clipped to the band starting at y 450, and the full 480×800 clip is restored
		// afterwards so other screens are not cut off.
		Rng.graphics.setClip(0, 450, 480, 355);
		activeItem.paintFrame(Rng.graphics, 0, -2, 811, 0);
		backdrop.draw();
		drawPanels();
		Rng.graphics.setClip(0, 0, 480, 800);
	}

	private void initSelection() {
		idleTimer = 0;
		blinkTimer = 0;
		if (Seat.isAllowed(defaultLane)) {}
		firstOptionCount = 5;
		if (Seat.isAllowed(defaultLane)) {}
		secondOptionCount = 2;
		thirdOptionCount = 6;
		firstOption = defaultSlot;
		// secondOption is the lane minus 5 when Seat.isAllowed accepts the lane, and minus 7 otherwise.
		secondOption = (byte) (defaultLane - (Seat.isAllowed(defaultLane) ? 5 : 7));
		backdrop.setOffset(75, 701);
		backdrop.setSource(portraits[defaultLane - 5]);
		backdrop.transform |= 1;
		backdrop.setSequence(27, -1);
	}

	/**
	 * Drops the backdrop, item and first four portrait references so they can be reclaimed.
	 */
	private void releaseResources() {
		backdrop = null;
		activeItem = null;
		for (int i = 0; i < 4; i++) {
			portraits[i] = null;
		}
	}

	/**
	 * A missing record leaves every field unchanged. Byte 3 is stored inverted, so 0 means
	 * autoScroll2 is on, and bytes 5–8 rebuild the unlock mask with the low byte first.
	 */
	private void loadGameData() {
		byte[] data;
		if ((data = Rng.loadRecord("GL_POKER2008")) == null) {
			return;
		}
		languageIndex = data[0];
		dataLoaded = data[1] == 1;
		confirmBuy = data[2] == 1;
		autoScroll2 = data[3] == 0 ? true : false;
		cheatCounter = data[5] & 0xff;
		cheatCounter |= (data[6] & 0xff) << 8;
		cheatCounter |= (data[7] & 0xff) << 16;
		cheatCounter |= (data[8] & 0xff) << 24;
		exitStep = data[723];
		failCount = data[724];
		scrollOffset = Rng
				.readInt(data, 725);
		paused = data[4] == 1;
		for (int j = 0; j < 1; j++) {
			// The trimmed 8-byte name must be set before readCardData, which reads the seat's card
			// data only when this label is non-empty.
			actionLabels[0] = new String(
					data, 9, 8).trim();
		}
		for (int k = 0; k < 1; k++) {
			readCardData(0, 17, data);
		}
		cancelled2 = false;
		active2 = false;
	}

	private byte[] getSaveData() {
		return buildSaveData(true);
	}

	private byte[] buildSaveData(boolean flag) {
		// With flag false, the stored record is always reloaded first; with flag true, the cached
		// array is reused when present, and a new zeroed array is made when none is stored.
		if (flagBytes == null || !flag) {
			flagBytes = Rng.loadRecord("GL_POKER2008");
			if (flagBytes == null) {
				flagBytes = new byte[SaveLayout.recordSize];
			}
		}
		flagBytes[0] = (byte) languageIndex;
		flagBytes[1] = (byte) (dataLoaded ? 1 : 0);
		flagBytes[2] = (byte) (confirmBuy ? 1 : 0);
		// Inverted to match loadGameData's reading of byte 3.
		flagBytes[3] = (byte) (autoScroll2 ? 0 : 1);
		flagBytes[4] = (byte) (Engine.paused ? 1 : 0);
		flagBytes[5] = (byte) (cheatCounter & 0xff);
		flagBytes[6] = (byte) ((cheatCounter & 0xff00) >> 8);
		flagBytes[7] = (byte) ((cheatCounter & 0xff0000) >> 16);
		flagBytes[8] = (byte) ((cheatCounter & 0xff000000) >> 24);
		Rng.writeInt(flagBytes, SaveLayout.cursorSlot,
				Table.seenMask);
		if (flag) {
			// 8-byte player name, then 28 ints of card data
			int i = 9;
			for (int j = 0; j < 1; j++) {
				int k = 0;
				if (actionLabels[0] != null) {
					byte bytes[] = actionLabels[0].getBytes();
					for (; k < bytes.length; k++)
						flagBytes[i++] = bytes[k];

				}
				for (; k < 8; k++)
					flagBytes[i++] = 0;

			}

			// A seat with no label skips its 112 bytes; otherwise the 28 ints are written low byte
			// first, followed by the counters at 723–728.
			for (int l = 0; l < 1; l++)
				if (actionLabels[l] != null) {
					for (int l1 = 0; l1 < 28; l1++) {
						flagBytes[i++] = (byte) (cardData[l][l1] & 0xff);
						flagBytes[i++] = (byte) ((cardData[l][l1] & 0xff00) >> 8);
						flagBytes[i++] = (byte) ((cardData[l][l1] & 0xff0000) >> 16);
						flagBytes[i++] = (byte) ((cardData[l][l1] & 0xff000000) >> 24);
					}

					flagBytes[723] = exitStep;
					flagBytes[724] = failCount;
					Rng.writeInt(flagBytes, 725, scrollOffset);
				} else {
					i += 112;
				}

		}
		// The record is written back on every call, whichever flag is passed.
		Rng.writeRecord("GL_POKER2008", flagBytes);
		return flagBytes;
	}

	/**
	 * Returns the offset just past the seat's data: 28 ints × 4 bytes = 112, so starting at 17
	 * gives 129, whether the ints were read or skipped for an empty label.
	 */
	private int readCardData(int i, int j, byte[] data) {
		if (actionLabels[i].length() != 0) {
			for (int k = 0; k < 28; k++) {
				cardData[i][k] = data[j++] & 0xff;
				cardData[i][k] |= (data[j++] & 0xff) << 8;
				cardData[i][k] |= (data[j++] & 0xff) << 16;
				cardData[i][k] |= (data[j++] & 0xff) << 24;
			}
		} else {
			j += 112;
		}
		return j;
	}

	/**
	 * Replaces the cached array with the stored record, which is null when nothing has been saved
	 * yet.
	 */
	private void loadRecordStore() {
		flagBytes = Rng.loadRecord("GL_POKER2008");
	}

/*
 * Engine keeps all persistent progress in one byte array, flagBytes, at fixed offsets, and writes
 * the whole array to a single named record with writeRecord. saveState packs the hand in play into
 * offsets 129 to 709: counters, the nine seats, hand arrays, bets, history and Table statics.
 * Table settings, stat counters, unlock bits and star bytes sit at higher offsets. A second group
 * of methods reads a layout resource into buffer (three ints per entry), loads the sprites it
 * names, builds an Animator for each animated entry, and draws in two passes split by bit 3 of each
 * entry's flag byte. The text methods expand %-placeholders into live values and cut %Y/%H/%E
 * conditional sections.
 */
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
        flagBytes[130] = (byte)(gameState.largeLayout && counters[4] != 2 ? 1 : 0);
        for(int i = 0; i < 17; i++)
            flagBytes[131 + i] = (byte)counters[i];

        flagBytes[148] = (byte)currentSeat;
        flagBytes[149] = gameState.dealer;
        flagBytes[150] = gameState.position;
        writeInt(flagBytes, 151, gameState.handNumber);
        boolean flag = false;
        for(int j = 0; j < 9; j++)
        {
            // Each seat takes a 10-byte slot starting at 152: six single bytes, then a 4-byte int.
            // Nine seats fill 152 to 241, so the next field starts at 242.
            int l = j * 10;
            if(gameState.seats[j] != null)
            {
                // In phase 12 the stored amount is getChips(), never negative. In every other phase it is
                // the raw chips field.
                int j1 = phase != 12 ? gameState.seats[j].chips : gameState.seats[j].getChips();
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
                    flagBytes[152 + l + 0] = (byte)gameState.seats[j].altScore;
                    flagBytes[152 + l + 1] = (byte)gameState.seats[j].threat;
                    flagBytes[152 + l + 2] = (byte)gameState.seats[j].progress;
                    flagBytes[152 + l + 3] = (byte)gameState.seats[j].aggression;
                    // flagB is stored before flagA at the higher offset. The layout is fixed by
                    // offset, not by write order.
                    flagBytes[152 + l + 5] = (byte)gameState.seats[j].chance;
                    flagBytes[152 + l + 4] = (byte)gameState.seats[j].confidence;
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
        int k = gameState.roundIndex;
        flagBytes[242] = (byte)k;
        flagBytes[243] = (byte)gameState.actionIndex;
        flagBytes[244] = (byte)gameState.currentSeat;
        // Three parallel 9-byte blocks start at 245, 254 and 263. The hand arrays must therefore
        // have at most 9 entries, or they overwrite the bets at 272.
        for(int i2 = 0; i2 < gameState.seatTypes.length; i2++)
        {
            flagBytes[245 + i2] = gameState.seatTypes[i2];
            flagBytes[254 + i2] = gameState.seatPalettes[i2];
            flagBytes[263 + i2] = gameState.seatOffsets[i2];
        }

        // Six bet ints fill 272 to 295, and six win ints fill 296 to 319.
        for(int j2 = 0; j2 < 6; j2++)
            writeInt(flagBytes, 272 + j2 * 4, gameState.pots[j2]);

        for(int k2 = 0; k2 < 6; k2++)
            writeInt(flagBytes, 296 + k2 * 4, gameState.potLimits[k2]);

        // seated starts at 320 and dealerPos sits at 325, so at most five seated flags fit.
        for(int l2 = 0; l2 < gameState.flags.length; l2++)
            flagBytes[320 + l2] = (byte)(gameState.flags[l2] ? 1 : 0);

        flagBytes[325] = (byte)gameState.flagCount;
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
        flagBytes[673] = (byte)Table.returnMode;
        for(int k4 = 0; k4 < 9; k4++)
            writeInt(flagBytes, 674 + k4 * 4, Table.seatTotals[k4]);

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
            cursorC = (byte)range(0, 6);
            defaultSlot = (byte)range(0, 5);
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
            flagBytes = loadRecord("GL_POKER2008");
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
        flagBytes = loadRecord("GL_POKER2008");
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
        Table.seenMask = readInt(flagBytes, SaveLayout.cursorSlot);
        Table.declinedMask = Table.seenMask;
    }

    private void saveBankroll()
    {
        writeInt(flagBytes, SaveLayout.cursorSlot, Table.seenMask);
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
        openPack("/14");
        byte data[] = readEntry(0 + i);
        closePack();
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
            // frame with no Animator. For example, fields[4] = -1 gives byte 1 = 255, so actorCount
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
        actorViews = new Animator[actorCount];
    }

    /**
     * Must run after parseTable. It allocates a SpriteSheet only for sprite indices the entries
     * reference, then loads each one from the matching entry of "/13". Indices must stay below 12.
     */
    private void loadSprites() throws Exception
    {
        SpriteSheet bitmap = null;
        for(int i = 0; i < lineCount; i++)
        {
            int j = buffer[i * 3 + 1] & 0xff;
            if(hudSprites2[j] == null)
                hudSprites2[j] = new SpriteSheet();
        }

        openPack("/13");
        for(int k = 0; k < 12; k++)
            if(hudSprites2[k] != null)
            {
                bitmap = hudSprites2[k];
                bitmap.loadFrames(readEntry(k + 0), 0);
            }

        closePack();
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
                // AnimatedSprite 5 shows the current level's frame instead of the entry's own frame value.
                int k = currentLevelIndex();
                hudSprites2[j].createFrameImages(k, 0, -1, -1);
                hudSprites2[j].setCurrentLayer(k + 0);
            } else
            {
                hudSprites2[j].createFrameImages(buffer[i * 3 + 2] & 0xff, 0, -1, -1);
                hudSprites2[j].setCurrentLayer(buffer[i * 3 + 2] & 0xff);
            }
        }

    }

    private void buildActors()
    {
        int i = 0;
        for(int j = 0; j < lineCount; j++)
        {
            // Static entries get no Animator, so i advances only for animated ones. This keeps
            // actorViews aligned with parseTable's count.
            if((buffer[j * 3 + 1] >> 8 & 0xff) == 255)
                continue;
            actorViews[i] = new Animator();
            actorViews[i].setSource(hudSprites2[buffer[j * 3 + 1] & 0xff]);
            actorViews[i].setTransform(buffer[j * 3 + 1] >> 24 & 0xff);
            actorViews[i].setSequence(buffer[j * 3 + 1] >> 8 & 0xff, -1);
            // x and y come from the low and high halves of int 0, unsigned.
            actorViews[i].setOffset((buffer[j * 3] & 0xffff) + 0, (buffer[j * 3] >> 16 & 0xffff) + 0);
            i++;
        }

    }

    private void initActorImages()
    {
        for(int i = 0; i < actorCount; i++)
        {
            // Every Animator advances one tick, and a full repaint with background clear is
            // requested.
            actorViews[i].advance(1);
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
                        hudSprites2[buffer[j * 3 + 1] & 0xff].paintFrame(Rng.graphics, buffer[j * 3 + 1] >> 16 & 0xff, (buffer[j * 3] & 0xffff) + 60, (buffer[j * 3] >> 16 & 0xffff) + 0, buffer[j * 3 + 1] >> 24 & 0xff);
                } else
                {
                    if(actorViews[i] != null)
                        actorViews[i].draw();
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
                    hudSprites2[buffer[j * 3 + 1] & 0xff].paintFrame(Rng.graphics, buffer[j * 3 + 1] >> 16 & 0xff, buffer[j * 3] & 0xffff, buffer[j * 3] >> 16 & 0xffff, buffer[j * 3 + 1] >> 24 & 0xff);
                else
                {
                    actorViews[i].draw();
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

    private static void drawLabel(SpriteSheet bitmap, int i, String s, int j, int k, int l) throws Exception
    {
        bitmap.setCurrentLayer(i);
        bitmap.drawText(Rng.graphics, s, j, k, l);
    }

    private void drawLabelAt(SpriteSheet bitmap, int i, String s, int j, int k, int l, int i1, int j1, int k1)
        throws Exception
    {
        drawWrappedLabel(bitmap, i, s, j, k, l, i1, j1, -1, k1);
    }

    private void drawWrappedLabel(SpriteSheet bitmap, int i, String s, int j, int k, int l, int i1, int j1, int k1, int l1)
        throws Exception
    {
        if(s == null)
            return;
        bitmap.setCurrentLayer(i);
        // The line breaks from layoutText are kept in levelData as well as used for this draw.
        short lines[] = levelData = bitmap.computeLineBreaks(s, l);
        bitmap.drawLines(Rng.graphics, s, lines, j, k, j1, k1, l1);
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
            s = (new StringBuffer()).append(s).append(formatMoney(checkpoint)).toString();
            break;

        case 56: // '8'
            s = (new StringBuffer()).append(s).append(formatMoney(Math.abs(bonusTotal))).toString();
            break;

        case 66: // 'B'
            s = (new StringBuffer()).append(s).append(formatMoney(gameState.roundCount)).toString();
            break;

        case 80: // 'P'
            s = (new StringBuffer()).append(s).append(gameState.getHandName()).toString();
            break;

        case 83: // 'S'
            s = (new StringBuffer()).append(s).append(formatMoney(gameState.handCount)).toString();
            break;

        case 98: // 'b'
            s = (new StringBuffer()).append(s).append(formatMoney(getSlotValue(1))).toString();
            break;

        case 99: // 'c'
            s = "CARDS";
            break;

        case 100: // 'd'
            s = formatMoney(gameState != null ? gameState.score : 0);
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
                s = (new StringBuffer()).append(s).append(formatMoney(bonus)).toString();
            else
                s = (new StringBuffer()).append(s).append(formatMoney(Math.abs(bonus - chipsMin))).toString();
            break;

        case 110: // 'n'
            s = (new StringBuffer()).append(s).append(formatMoney((getSlotValue(1) + bonus) - chipsMin)).toString();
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
                s = (new StringBuffer()).append(s).append(formatMoney(gameState.score)).toString();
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
			if((l = charCodeAt(s, k + 1)) == 72 || l == 69 || l == 89)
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
		switch(i = charCodeAt(text, pos + 1))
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
            int k = charCodeAt(s, j + 1);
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
            j = charCodeAt(s, i + 1);
        // Plain placeholders such as %1 are stepped over so they are left in place.
        for(; i != -1; j = charCodeAt(s, i + 1))
        {
            if(j == 89 || j == 72 || j == 69)
                return i;
            i = s.indexOf("%", i + 1);
        }

        return i;
    }

    public int blindAmount;
    public int seventhStat;
    public int eighthStat;
    public int bankrollExtra;
    /**
     * Six options whose saved bits are stored inverted by saveFlagBits.
     */
    static boolean flags[];
    /**
     * Three ints per layout entry, as packed by parseTable and read by the sprite and drawing
     * methods.
     */
    int buffer[];
    int actorCount;
    Animator actorViews[];
    /**
     * Copy of the 16-bit unlock field at offset 783, indexed through flagBitIndex.
     */
    public static short unlockBits;


/**
 * Runs the human player's betting turn and the between-hands result banner for a card table kept
 * in the shared gameState. updateInput is called each tick and returns true while the turn is
 * still open. Before reading keys it runs any step queued in eventId once the bankrollBase delay
 * has run out. It then moves through stepState 0 (choose an action), 1 (set a raise amount with
 * repeating keys) and 2 to 4 (yes/no prompts toggled through confirming). drawBetPanel paints the
 * same stepState from player.amount, raiseTotal and the blink counters, mostly only while
 * needsRedraw is set. A second loop of setPhase, then updateTimers and updateScroll each frame,
 * slides a banner in through pageCount, walks the seats using cameraY as a resume index, shows
 * each seat's result through the cameraOffset steps and slides out.
 */

	Animator painter;
	public byte variant;
	public int[] values;
	public int currentMode;
	public int nextMode;
	/**
	 * Current step of the turn, read by both updateInput and drawBetPanel: 0 chooses an action, 1
	 * sets a raise amount, 2 to 4 are prompts.
	 */
	public byte stepState;
	/**
	 * Step that prompt 2 goes back to when it is cancelled or declined.
	 */
	public byte returnStep;
	public int raiseTotal;
	public int selection;
	public byte tabIndex;
	public boolean softKeyDown;
	public boolean visible;
	public boolean exitRequested;
	/**
	 * Slide offset of the banner: -80 is fully out and 0 fully in, changed by 10 per frame.
	 */
	public int pageCount;
	/**
	 * Set when a slide or a seat's result sequence finishes, which lets updateTimers move on.
	 */
	public boolean canBuy;
	/**
	 * Delay timer; updateState3 subtracts Rng.frameTime and runs the queued eventId step once it
	 * drops below zero.
	 */
	public int bankrollBase;
	/**
	 * Queued step number, or -1 when none is queued; it is copied into stepState when the delay
	 * ends.
	 */
	public int eventId;
	public boolean helpShown;
	public static boolean showBanner;
	public static int highScoreTimer2;
	public static boolean bossActive;
	/**
	 * Counts ticks while a bet key is held in step 1; -1 blocks any change to the amount until the
	 * bet keys are released and it returns to 0.
	 */
	static int cooldownTimer;
	int baseY;
	/**
	 * Seat index where advanceToNextItem resumes its scan; 0 means the scan has not started.
	 */
	int cameraY;
	/**
	 * Step of the per-seat result sequence: updateScroll advances it from 0, 2, 3 and 5, and
	 * updateTimers advances it from 1 and 4 after a wait.
	 */
	int cameraOffset;
	int cursorH;
	public static boolean debugMode2;
	boolean gridActive = false;
	/**
	 * Pending request handled by step 0 of updateInput; values 1 to 4 take different paths, and it
	 * is reset to 0 once handled.
	 */
	byte inputMode = 0;

	// Runs the queued step once its delay timer has run out.
	private boolean updateState3() {
		boolean result = true;
		// While the delay stays non-negative, the method only asks for a redraw and returns true.
		bankrollBase -= Rng.frameTime;
		if (bankrollBase < 0) {
			stepState = (byte) eventId;
			byte action;
			switch (stepState) {
			case 0:
				// bankrollDelta 1 ends the turn without touching mode; otherwise the second
				// offered action becomes the mode and ends the turn, unless that action is 5.
				if (bankrollDelta == 1) {
					result = false;
					break;
				}
				if ((action = player.getAction(1)) != 5) {
					player.mode = action;
					// Action 2 carries the amount still owed to match currentBet, capped at the
					// chips left. Example: currentBet 100, spent 40 and chips 30 give 30.
					if (action == 2) {
						int toCall = gameState.currentBet - player.spent;
						int chips = player.getChips();
						int amount;
						if (toCall > chips) {
							amount = chips;
						} else {
							amount = toCall;
						}

						player.amount = amount;
					}

					result = false;
				}

				needsRedraw = true;
				break;
			case 1:
				// bankrollDelta 4 ends the turn; 1 opens a minimum raise of the amount owed plus
				// minRaise; any other value uses presetBet. Both amounts are capped at the chips.
				if (bankrollDelta == 4) {
					result = false;
				} else if (bankrollDelta == 1) {
					int target = gameState.currentBet - player.spent + gameState.minRaise;
					if (player.getChips() <= target) {
						player.amount = player.getChips();
					} else {
						player.amount = target;
					}

					// A single left icon is used only when the frame counter or the level is 11
					// and Table.slideRequested is set.
					if (frameCounter2 != 11 && currentLevel2 != 11 || !Table.slideRequested) {
						setPanelIcons(4, 5);
					} else {
						setLeftIcon(4);
					}
				} else {
					if (player.getChips() - gameState.presetBet >= 0) {
						player.amount = gameState.presetBet;
					} else {
						player.amount = player.getChips();
					}
				}

				needsRedraw = true;
				break;
			// Steps 2 to 4 reopen their prompt with confirming cleared and a full background
			// repaint.
			case 2:
				confirming = false;
				needsRedraw = true;
				clearBackground = true;
				bossFightActive = true;
				break;
			case 3:
				confirming = false;
				needsRedraw = true;
				clearBackground = true;
				bossFightActive = true;
				break;
			case 4:
				confirming = false;
				needsRedraw = true;
				clearBackground = true;
				bossFightActive = true;
				break;
			// Same as step 0 without the bankrollDelta check, followed by a return to step 0.
			case 6:
				if ((action = player.getAction(1)) != 5) {
					player.mode = action;
					if (action == 2) {
						int toCall = gameState.currentBet - player.spent;
						int chips = player.getChips();
						int amount;
						if (toCall > chips) {
							amount = chips;
						} else {
							amount = toCall;
						}

						player.amount = amount;
					}

					result = false;
				}

				needsRedraw = true;
				stepState = 0;
				break;
			// Step 8 applies the second action even when it is 5, and always ends the turn.
			case 8:
				action = player.getAction(1);
				player.mode = action;
				if (action == 2) {
					int toCall = gameState.currentBet - player.spent;
					int chips = player.getChips();
					int amount;
					if (toCall > chips) {
						amount = chips;
					} else {
						amount = toCall;
					}

					player.amount = amount;
				}

				result = false;
				needsRedraw = true;
				stepState = 0;
				break;
			case 9:
				stepState = 0;
				result = false;
				break;
			default:
				break;
			}

			// Clearing eventId lets the next updateInput call go back to reading keys.
			eventId = -1;
		} else {
			needsRedraw = true;
		}
		return result;
	}

	/**
	 * Returns false once the turn is decided, with mode and amount set, and true while it should
	 * be called again. A queued eventId step takes priority over keys, and autoScroll is set when
	 * that step ends the turn.
	 */
	private boolean updateInput() {
		if (eventId != -1) {
			if (this.updateState3()) {
				return true;
			}
			autoScroll = true;
			return false;
		}
		// A player with no chips can't act, so mode 5 is set and the turn ends at once.
		if (player.getChips() <= 0) {
			player.mode = 5;
			return false;
		}
		byte firstAction = player.getAction(0);
		byte secondAction = player.getAction(1);
		byte thirdAction = player.getAction(2);
		// 6 is the value drawBetPanel treats as an absent action; with all three slots at 6 there
		// is nothing to choose.
		if (firstAction == 6 && secondAction == 6 && thirdAction == 6) {
			return false;
		}
		switch (stepState) {
		case 0:
			if (!gameState.roundStarted) {
				gameState.startRound();
			}

			// dirty makes this setup run only once per entry into step 0.
			if (!dirty) {
				autoScroll = false;
				needsRedraw = true;
				blinkCount = 0;
				dirty = true;
				int maxIz = 0;
				int count2 = 0;
				// boardDirty becomes true when at least one hidden seat is neither eliminated nor
				// split. Example: three hidden seats, two of them eliminated, give 3 != 2, so it
				// is true. It enables the blinking row and the key 17 slide.
				for (int i = 0; i < gameState.seats.length; i++) {
					final Seat seat;
					if ((seat = gameState.seats[i]) != null && seat.isHidden()) {
						count2++;
						if (seat.isEliminated() || seat.isSplit()) {
							maxIz++;
						}
					}
				}

				if (count2 == maxIz) {
					boardDirty = false;
				} else {
					boardDirty = true;
				}
			}

			// The keypad picks the same four actions as the touch pad (handleRowInput): up or 2
			// all-in, left or 4 check/call, right or 6 bet/raise, down or 8 fold.
			if (Rng.keyStates[1] < 0 || Rng.keyStates[8] < 0) {
				inputMode = 1;
			} else if (Rng.keyStates[3] < 0 || Rng.keyStates[10] < 0) {
				inputMode = 2;
			} else if (Rng.keyStates[4] < 0 || Rng.keyStates[12] < 0) {
				inputMode = 3;
			} else if (Rng.keyStates[2] < 0 || Rng.keyStates[14] < 0) {
				inputMode = 4;
			}
			// returnStep keeps the current step so that prompt 2 can return to it.
			if (inputMode == 1) {
				inputMode = 0;
				if (firstAction != 6) {
					returnStep = stepState;
					setTarget(2, 0);
					gameState.selectAction(5);
				}
			} else if (inputMode == 2 && cooldownTimer == 0 || gameState.actionConfirmed) {
				inputMode = 0;
				if (secondAction != 6) {
					gameState.selectAction(secondAction);
					// A warning diverts to prompt 4 unless it was already confirmed there;
					// actionConfirmed is cleared once used.
					if (gameState.primaryWarning || gameState.secondaryWarning) {
						if (!gameState.actionConfirmed) {
							setTarget(4, 2);
							break;
						}
					}

					if (dirty) {
						dirty = false;
					}

					gameState.actionConfirmed = false;
					setTarget(stepState, 2);
				}
			} else if (inputMode == 3) {
				// Opening the raise panel starts at the minimum raise; if that would take all the
				// chips, the player goes all in with mode 5.
				inputMode = 0;
				if (firstAction == 0 || firstAction == 1) {
					int target = gameState.currentBet - player.spent + gameState.minRaise;
					if (player.getChips() <= target) {
						player.mode = 5;
						player.amount = player.getChips();
					} else {
						player.mode = firstAction;
						player.amount = target;
					}

					gridActive = false;
					stepState = 1;
					// raiseTotal is the target plus what was already put in this turn, which is
					// the total shown in the panel.
					raiseTotal = target + player.turnTotal;
					// -1 stops the key that opened the panel from changing the amount until the
					// bet keys are released.
					cooldownTimer = -1;
					if (frameCounter2 != 11 && currentLevel2 != 11 || !Table.slideRequested) {
						setPanelIcons(4, 5);
					} else {
						setLeftIcon(4);
					}
				}

				needsRedraw = true;
			} else if (inputMode == 4) {
				inputMode = 0;
				player.mode = 4;
				// If nothing is owed or the player is already all in, prompt 3 is used.
				if (gameState.currentBet - player.spent == 0 || player.isAllIn()) {
					confirming = false;
					setTarget(3, 1);
					break;
				}

				if (dirty) {
					dirty = false;
				}

				setTarget(0, 1);
			} else if (Rng.keyStates[17] < 0 && !cancelPressed && !bossFightActive && boardDirty) {
				infoIndex = -1;
				cancelPressed = true;
				layoutButtons();

				try {
					beginSlide();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			break;
		case 1: {
			// The counter only grows while it is not -1.
			if ((Rng.isKeyHeld(3) || Rng.isKeyHeld(10) || Rng.isKeyHeld(4) || Rng.isKeyHeld(12))
					&& cooldownTimer >= 0) {
				++cooldownTimer;
			}

			if (!dirty) {
				dirty = true;
			}

			// The step grows the longer a bet key is held.
			int step;
			// Example: bigBlind 20 and cooldownTimer 30 fall in the third band, so step is 20 << 1
			// = 40; after 80 ticks it is 160.
			if (cooldownTimer < 10) {
				step = gameState.smallBlind;
			} else if (cooldownTimer < 20) {
				step = gameState.bigBlind;
			} else if (cooldownTimer < 40) {
				step = gameState.bigBlind << 1;
			} else if (cooldownTimer < 80) {
				step = gameState.bigBlind << 2;
			} else {
				step = gameState.bigBlind << 3;
			}

			// A key fires when its state is negative, or positive with its low two bits clear, so
			// a held key repeats on every fourth count. A fresh press restarts the speed-up from
			// 0.
			if ((Rng.keyStates[3] != 0 && (Rng.keyStates[3] < 0 || (Rng.keyStates[3] & 3) == 0)
					|| Rng.keyStates[10] != 0 && (Rng.keyStates[10] < 0 || (Rng.keyStates[10] & 3) == 0))
					&& cooldownTimer >= 0) {
				if (Rng.keyStates[3] < 0 || Rng.keyStates[10] < 0) {
					cooldownTimer = 0;
				}

				Rng.resetKeyRepeat();
				// Lowering stops at the minimum raise. Example: limit 40, amount 60, step 30
				// clamps the amount to 40; a further press at 40 leaves the panel through
				// resetBet.
				int limit = gameState.currentBet - player.spent + gameState.minRaise;
				if (player.amount - step > limit) {
					player.addBet(-step);
				} else if (player.amount <= limit) {
					resetBet();
				} else {
					player.amount = limit;
				}
				needsRedraw = true;
			} else if ((Rng.keyStates[4] != 0 && (Rng.keyStates[4] < 0 || (Rng.keyStates[4] & 3) == 0)
					|| Rng.keyStates[12] != 0 && (Rng.keyStates[12] < 0 || (Rng.keyStates[12] & 3) == 0))
					&& cooldownTimer >= 0) {
				if (Rng.keyStates[4] < 0 || Rng.keyStates[12] < 0) {
					cooldownTimer = 0;
				}

				Rng.resetKeyRepeat();
				// Raising is capped by the amount owed plus maxRaise and by the chips; once a step
				// would reach the chips, the bet becomes all the chips.
				int limit = gameState.currentBet - player.spent + gameState.maxRaise;
				if (player.amount + step < limit && player.amount + step < player.getChips()) {
					player.addBet(step);
				} else if (player.amount + step < player.getChips()) {
					player.amount = limit;
				} else {
					player.amount = player.getChips();
				}
				needsRedraw = true;
			} else if (Rng.keyStates[1] >= 0 && Rng.keyStates[8] >= 0) {
				if (Rng.keyStates[2] >= 0 && Rng.keyStates[14] >= 0) {
					if (Rng.keyStates[5] >= 0 && Rng.keyStates[11] >= 0) {
						if (Rng.keyStates[19] < 0) {
							setPanelIcons(4, -1);
							resetBet();
						}
					} else {
						setPanelIcons(4, -1);
						if (dirty) {
							dirty = false;
						}

						setTarget(1, 4);
						gameState.selectAction(firstAction);
					}
				} else {
					setTarget(1, 1);
				}
			} else {
				int limit = gameState.currentBet - player.spent + gameState.minRaise;
				if (gameState.presetBet > gameState.bigBlind + gameState.smallBlind
						&& gameState.presetBet >= limit) {
					setTarget(1, 0);
				}
			}

			// Soft key 6 only toggles softKeyDown for drawing and never ends the turn.
			if (Rng.isKeyPressed(6)) {
				softKeyDown = true;
				needsRedraw = true;
				break;
			}

			if (Rng.isKeyReleased(6) && softKeyDown) {
				softKeyDown = false;
				needsRedraw = true;
			}
			break;
		}
		case 2:
			// In the prompts, keys 1, 8, 2 and 14 flip the highlighted choice; 18, 5 or 11, or
			// more than 500 ms after a timeout, accept it; 19 backs out.
			if (Rng.keyStates[1] >= 0 && Rng.keyStates[8] >= 0 && Rng.keyStates[2] >= 0
					&& Rng.keyStates[14] >= 0) {
				if (Rng.keyStates[18] >= 0 && Rng.keyStates[5] >= 0 && Rng.keyStates[11] >= 0
						&& !(timedOut && System.currentTimeMillis() - lastInputTime > 500L)) {
					if (Rng.keyStates[19] < 0) {
						SoundPlayer.playSound(1, 18, 1, soundOn ? 100 : 0, 0);
						eventId = -1;
						stepState = returnStep;
						needsRedraw = true;
						bossFightActive = false;
					}
					break;
				}

				timedOut = false;
				inputMode = 0;
				bossFightActive = false;
				// Accepting with confirming set ends the turn with all chips in mode 5 and
				// increments Table.foldCount; otherwise the prompt returns to returnStep.
				if (confirming) {
					SoundPlayer.playSound(1, 17, 1, soundOn ? 100 : 0, 0);
					if (dirty) {
						dirty = false;
					}

					autoScroll = true;
					stepState = 0;
					player.amount = player.getChips();
					player.mode = 5;
					++Table.foldCount;
					return false;
				}

				SoundPlayer.playSound(1, 18, 1, soundOn ? 100 : 0, 0);
				eventId = -1;
				stepState = returnStep;
				needsRedraw = true;
			} else {
				confirming = !confirming;
				clearBackground = true;
				SoundPlayer.playSound(1, 16, 1, soundOn ? 100 : 0, 0);
			}
			break;
		case 3:
			if (Rng.keyStates[1] >= 0 && Rng.keyStates[8] >= 0 && Rng.keyStates[2] >= 0
					&& Rng.keyStates[14] >= 0) {
				if (Rng.keyStates[18] >= 0 && Rng.keyStates[5] >= 0 && Rng.keyStates[11] >= 0
						&& !(timedOut && System.currentTimeMillis() - lastInputTime > 500L)) {
					if (Rng.keyStates[19] < 0) {
						SoundPlayer.playSound(1, 18, 1, soundOn ? 100 : 0, 0);
						eventId = -1;
						stepState = 0;
						needsRedraw = true;
						bossFightActive = false;
					}
					break;
				}

				timedOut = false;
				inputMode = 0;
				bossFightActive = false;
				// Accepting keeps the mode 4 that was set when this prompt opened, and ends the
				// turn.
				if (confirming) {
					SoundPlayer.playSound(1, 17, 1, soundOn ? 100 : 0, 0);
					if (dirty) {
						dirty = false;
					}

					autoScroll = true;
					return false;
				}

				SoundPlayer.playSound(1, 18, 1, soundOn ? 100 : 0, 0);
				eventId = -1;
				stepState = 0;
				needsRedraw = true;
			} else {
				confirming = !confirming;
				clearBackground = true;
				SoundPlayer.playSound(1, 16, 1, soundOn ? 100 : 0, 0);
			}
			break;
		case 4:
			if (Rng.keyStates[1] >= 0 && Rng.keyStates[8] >= 0 && Rng.keyStates[2] >= 0
					&& Rng.keyStates[14] >= 0) {
				if (Rng.keyStates[18] >= 0 && Rng.keyStates[5] >= 0 && Rng.keyStates[11] >= 0
						&& !(timedOut && System.currentTimeMillis() - lastInputTime > 500L)) {
					if (Rng.keyStates[19] < 0) {
						SoundPlayer.playSound(1, 18, 1, soundOn ? 100 : 0, 0);
						eventId = -1;
						stepState = 0;
						needsRedraw = true;
						bossFightActive = false;
					}
					break;
				}

				timedOut = false;
				inputMode = 0;
				bossFightActive = false;
				if (confirming) {
					SoundPlayer.playSound(1, 17, 1, soundOn ? 100 : 0, 0);
					if (dirty) {
						dirty = false;
					}

					// actionConfirmed lets step 0 apply the second action without asking about the
					// warning again.
					gameState.actionConfirmed = true;
					autoScroll = true;
					player.mode = 2;
					return false;
				}

				SoundPlayer.playSound(1, 18, 1, soundOn ? 100 : 0, 0);
				eventId = -1;
				stepState = 0;
				needsRedraw = true;
			} else {
				confirming = !confirming;
				clearBackground = true;
				SoundPlayer.playSound(1, 16, 1, soundOn ? 100 : 0, 0);
			}
			break;
		default:
			break;
		}

		// Releasing any bet key resets cooldownTimer to 0, which also re-enables changes after the
		// -1 set when the panel opened.
		if (Rng.isKeyReleased(3) || Rng.isKeyReleased(10) || Rng.isKeyReleased(4) || Rng.isKeyReleased(12)) {
			cooldownTimer = 0;
		}
		return true;
	}

	/**
	 * Leaves the raise panel by returning to the second action at currentBet minus spent, in step
	 * 0.
	 */
	private void resetBet() {
		player.mode = player.getAction(1);
		player.amount = gameState.currentBet - player.spent;
		stepState = 0;
		needsRedraw = true;
		setPanelIcons(4, -1);
	}

	/**
	 * Prompt steps draw on every call; steps 0 and 1 draw only while needsRedraw is set, although
	 * step 0 keeps counting its blink on every call.
	 */
	private void drawBetPanel() throws Exception {
		SpriteSheet hudSprite = hudSprites[0];
		SpriteSheet font = fonts[4];
		if (!autoPlay && !exitRequested && phase != 15
				&& phase != 13 && phase != 4 && phase != 14 && phase != 21
				&& phase != 22
				&& phase != 18 && phase != 19 && phase != 20) {
			int offsetY = 0;
			// The tall layout moves every panel row down by 189 pixels.
			if (gameState.largeLayout) {
				offsetY = 189;
			}

			if (needsRedraw) {
				if (!bossActive && stepState != 2 && stepState != 3
						&& stepState != 4) {
					drawActionButtons();
				}

				if (autoScroll && !demoMode2 && phase != 12) {
					fonts[4].drawText(Rng.graphics, labels3[2], 240, 520 + offsetY, 3);
				}
			}

			font.setCurrentLayer(0);
			switch (stepState) {
			case 0: {
				int blink = 0;
				if (player.getChips() <= 0) {
					return;
				}

				if (boardDirty) {
					// The blink lasts 30 calls: the row shows while blinkCount % 15 is below 10,
					// with redraws requested at 15 and 30. After that it stays on.
					if (blinkCount < 30) {
						++blinkCount;
						if (blinkCount % 15 < 10) {
							blink = 1;
							if (blinkCount % 15 == 0) {
								needsRedraw = true;
							}
						}
					} else {
						blink = 1;
					}
				}

				if (needsRedraw) {
					// The row is also skipped when globalTick - 1 is a multiple of 3 and
					// globalTick is above 1, for example at 4 or 7.
					if (blink != 0
							&& (globalTick <= 1 || (globalTick - 1) % 3 != 0)) {
						drawButtonColumn(0, 0, 1, 0, 1,
								hudSprites[8].getAnchorY(1),
								hudSprites[8].getAnchorX(1));
						fonts[4].drawText(Rng.graphics, Rng.getText(20), 20, 10, 20);
					}

					byte[] actions;
					if ((actions = player.actions)[0] != 6
							&& isTargetReady(0)) {
						String label = Rng.getText(37);
						font.drawText(Rng.graphics, label, 240, 465 + offsetY, 3);
					}

					if ((actions[0] == 0 || actions[0] == 1)
							&& isTargetReady(3)) {
						// Action labels are text 32 plus the action number.
						String label = Rng.getText(32 + actions[0]);
						font.drawText(Rng.graphics, label, 350, 518 + offsetY, 3);
					}

					if (actions[1] != 6) {
						String label = Rng.getText(32 + actions[1]);
						boolean wide = false;
						font.measureText(label);
						// A label whose half width reaches 130 is drawn from the left edge at x 1
						// instead of around x 130.
						if (SpriteSheet.getTextWidth() >> 1 >= 130) {
							wide = true;
						}

						if (actions[1] == 2) {
							if (isTargetReady(2)) {
								int toCall = gameState.currentBet - player.spent;
								int chips = player.getChips();
								int amount;
								if (toCall > chips) {
									amount = chips;
								} else {
									amount = toCall;
								}

								// The call amount, capped at chips, goes under the label when it
								// fits; otherwise amounts above 9999 are drawn from x 1.
								font.measureText(getLoadingLabel(amount));
								if (SpriteSheet.getTextWidth() >> 1 < 130) {
									if (wide) {
										font.drawText(Rng.graphics, label, 1,
												524 + offsetY, 36);
									} else {
										font.drawText(Rng.graphics, label, 130,
												524 + offsetY, 33);
									}

									font.drawText(Rng.graphics, getLoadingLabel(amount), 130, 519 + offsetY,
											17);
								} else {
									if (wide) {
										font.drawText(Rng.graphics, label, 1,
												518 + offsetY, 6);
									} else {
										font.drawText(Rng.graphics, label, 130,
												518 + offsetY, 3);
									}

									String amountText = getLoadingLabel(amount);
									if (amount > 9999) {
										font.drawText(Rng.graphics, amountText, 1,
												521 + offsetY, 20);
									} else {
										font.drawText(Rng.graphics, amountText, 132,
												521 + offsetY, 17);
									}
								}
							}
						} else if (isTargetReady(2)) {
							if (wide) {
								font.drawText(Rng.graphics, label, 1,
										520 + offsetY, 6);
							} else {
								font.drawText(Rng.graphics, label, 130,
										518 + offsetY, 3);
							}
						}
					}

					if (actions[2] != 6 && isTargetReady(1)) {
						String label = Rng.getText(32 + actions[2]);
						font.drawText(Rng.graphics, label, 240, 575 + offsetY, 3);
					}
				}
				break;
			}
			case 1: {
				if (!needsRedraw) {
					break;
				}

				// minTarget is the same raise floor used in updateInput, so the down arrow uses
				// frame 8 only while the amount can still go down.
				int minTarget = gameState.currentBet - player.spent + gameState.minRaise;
				String betLabel = Rng.getText(38);
				String raiseLabel = Rng.getText(40);
				Rng.getText(45);
				Rng.getText(43);
				// The amount shown is the bet plus turnTotal, which is the player's total for the
				// turn.
				String amountText = getLoadingLabel(player.amount + player.turnTotal);
				if (gameState.presetBet > gameState.bigBlind + gameState.smallBlind
						&& gameState.presetBet >= minTarget && isTargetReady(0)) {
					font.drawText(Rng.graphics, betLabel, 240, 460 + offsetY, 3);
				}

				font.measureText(amountText);
				if (player.amount > minTarget) {
					hudSprite.paintFrame(Rng.graphics, 8, 161, 520 + offsetY, 0);
				} else {
					menuSprites[2].paintFrame(Rng.graphics, 0, 161, 520 + offsetY, 0);
				}

				// The up arrow is hidden once the bet equals all the chips.
				if (player.amount != player.getChips()) {
					hudSprite.paintFrame(Rng.graphics, 7, 324, 520 + offsetY, 0);
				}

				if (isTargetReady(4)) {
					font.drawText(Rng.graphics, amountText, 240, 520 + offsetY, 3);
					font.measureText(amountText);
				}

				if (isTargetReady(1)) {
					font.drawText(Rng.graphics, raiseLabel, 240, 585 + offsetY, 33);
					font.drawText(Rng.graphics, getLoadingLabel(raiseTotal), 239,
							580 + offsetY, 17);
				}
				break;
			}
			case 2:
				drawPrompt(Rng.getText(66), Rng.getText(5),
						Rng.getText(6), confirming);
				break;
			case 3: {
				String title;
				// The title depends on whether the player is all in; step 4's title depends on
				// which warning was raised.
				if (player.isAllIn()) {
					title = Rng.getText(65);
				} else {
					title = Rng.getText(64);
				}

				drawPrompt(title, Rng.getText(5),
						Rng.getText(6), confirming);
				break;
			}
			case 4: {
				String title;
				if (gameState.primaryWarning) {
					title = Rng.getText(68);
				} else {
					title = Rng.getText(67);
				}

				drawPrompt(title, Rng.getText(5),
						Rng.getText(6), confirming);
				break;
			}
			default:
				break;
			}
		}
	}

	/**
	 * Finds the next seat from cameraY, skipping empty seats and slots 5 to 9, and starts its
	 * result display with setPhase 5. cameraY is left one past that seat so the next call
	 * continues from there; the method returns false when no seat is left.
	 */
	private boolean advanceToNextItem() {
		Seat[] seats = gameState.seats;

		for (int i = cameraY; i < seats.length; i++) {
			Seat player;

			if (seats[i] == null || (player = seats[i]).slot == 9)
				continue;

			if (player.slot >= 5 && player.slot <= 8)
				continue;

			cameraY = i + 1;

			// On the short layout, the previous seat's button is cleared when the slot changes.
			if (!gameState.largeLayout && cursorH != player.slot)
				clearButton(cursorH);

			cursorH = player.slot;

			setPhase((byte) 5, null);

			return true;
		}

		return false;
	}

	/**
	 * With cameraY at 0 this only probes. If a seat exists, sub-phase 1 replaces the probe's
	 * sub-phase 5 and shows text 8 when counters[4] is 2, or text 9 otherwise. If no seat exists,
	 * the banner slides out through sub-phase 3. A later call rewinds cameraY and starts the first
	 * seat.
	 */
	private void restartStage() {
		if (cameraY == 0) {
			if (advanceToNextItem()) {
				if (counters[4] != 2) {
					setPhase((byte) 1, Rng.getText(9));
				} else {
					setPhase((byte) 1, Rng.getText(8));
				}
			} else {
				setPhase((byte) 3, (String) null);
			}

		} else {
			cameraY = 0;
			advanceToNextItem();
		}
	}

	/**
	 * Per-frame logic for the banner sub-phases, running alongside updateScroll, which animates
	 * and sets canBuy. Returns false when the banner is done or key 19 dismisses it.
	 */
	private boolean updateTimers() {
		lastInput = Rng.getKey();
		if (lastInput == 19) {
			setPhase((byte) 7, (String) null);
			setPanelIcons(4, -1);
			if (!gameState.largeLayout) {
				clearButton(cursorH);
			}

			return false;
		} else {
			// Keys 5 and 11 skip the current wait.
			if (lastInput == 5 || lastInput == 11) {
				// Setting the timer to its limit lets the next positive elapsed value carry it
				// past the limit.
				if (subPhase == 1) {
					frameTimer = 2500;
				} else if (subPhase == 5) {
					frameTimer = 8500;
				}
			}

			switch (subPhase) {
			case 0:
				if (canBuy) {
					setPhase((byte) 1, message);
				}
				break;
			case 1:
				// Sub-phase 1 shows its message for 2500 ms and then calls restartStage.
				frameTimer += Rng.frameTime;
				if (frameTimer > 2500) {
					restartStage();
				}
				break;
			case 2:
			case 4:
			default:
				break;
			case 3:
				if (canBuy) {
					if (!gameState.largeLayout) {
						clearButton(cursorH);
					}

					setPanelIcons(4, -1);
					return false;
				}
				break;
			case 5:
				// Only steps 1 and 4 wait, 8500 ms each, so a seat runs through steps 0 to 6 with
				// canBuy set at step 5. After that the next seat begins, or sub-phase 7 starts
				// when none is left.
				if (cameraOffset == 1 || cameraOffset == 4) {
					frameTimer += Rng.frameTime;
					if (frameTimer > 8500) {
						++cameraOffset;
						frameTimer = 0;
					}
				}

				if (canBuy && !advanceToNextItem()) {
					setPhase((byte) 7, (String) null);
				}
				break;
			case 7:
				// Sub-phase 7 hands over to the slide-out.
				setPhase((byte) 3, (String) null);
			}

			// The key is consumed so it is not read again next frame.
			Rng.clearInput();
			return true;
		}
	}

	/**
	 * Skipped entirely in autoplay or demo mode, in which case this method never sets canBuy.
	 */
	private void updateScroll(boolean full) throws Exception {
		if (!autoPlay && !demoMode2) {
			switch (subPhase) {
			case 0:
				// The slide-in moves from -80 in steps of 10, reaching 0 after eight frames.
				if (pageCount < 0) {
					pageCount += 10;
					drawTitle(null, full);
					return;
				}

				pageCount = 0;
				canBuy = true;
				drawTitle(null, full);
				return;
			case 1:
				drawTitle(message, full);
				return;
			case 2:
			case 4:
			default:
				return;
			case 3:
				// The slide-out mirrors the slide-in, stops drawing and clamps at -80.
				if (pageCount > -80) {
					pageCount -= 10;
					drawTitle(null, full);
				} else {
					pageCount = -80;
					canBuy = true;
				}
				break;
			case 5:
				int lineHeight = fonts[0].getLineHeight();
				// Steps 0, 2 and 3 set baseY to an eighth of the screen height plus four lines and
				// advance; step 5 does the same and marks the sequence finished.
				if (cameraOffset == 0 || cameraOffset == 3 || cameraOffset == 2) {
					baseY = (Rng.screenHeight() >> 3) + (lineHeight << 2);
					++cameraOffset;
				} else if (cameraOffset == 5) {
					baseY = (Rng.screenHeight() >> 3) + (lineHeight << 2);
					++cameraOffset;
					canBuy = true;
				}
				drawResult(cursorH);
			}
		}
	}

	/**
	 * Draws frame 0 of hudSprites[10] placed by pageCount and, when text is given, centres it in a
	 * 60-high box to the right of that frame's width.
	 */
	private void drawTitle(String txt, boolean bool) throws Exception {
		hudSprites[10].paintFrameParts(Rng.graphics, 0, pageCount, Rng.screenHeight(), 0, 0, 20);
		if (txt != null) {
			drawTextCentered(txt, hudSprites[10].getAnchorX(0), 650,
					Rng.screenWidth() - hudSprites[10].getAnchorX(0), 60, 0, 3);
		}

	}

	/**
	 * Prepares the state a sub-phase starts from, then stores it in subPhase; any other value
	 * changes only subPhase.
	 */
	private void setPhase(byte sub, String msg) {
		switch (sub) {
		case 0:
			message = msg;
			// Starting fully out at -80 lets updateScroll slide the banner in.
			pageCount = -80;
			canBuy = false;
			break;
		case 1:
			frameTimer = 0;
			message = msg;
			pageCount = 0;
			break;
		case 2:
		case 4:
		default:
			break;
		case 3:
			needsRedraw = true;
			pageCount = 0;
			canBuy = false;
			break;
		case 5:
			frameTimer = 0;
			cameraOffset = 0;
			// Example: a screen height of 800 gives baseY 800 - 100 - 30 = 670.
			baseY = Rng.screenHeight() - (Rng.screenHeight() >> 3) - 30;
			canBuy = false;
		}

		subPhase = sub;

	}

/**
 * Draws a result screen and a falling-particle animation, and keeps the per-round tallies and best
 * records that feed that screen. The drawResult method layers a framed panel, an optional lazily
 * loaded button, a text header and either stat rows or a summary, all placed relative to
 * cameraMaxY and baseY. Thirty-two particles live packed in cellBits and must be set up by
 * initCells before updateCells and drawCells run. updateCells raises needsRedraw, which drawCells
 * checks before painting. countMove and countCombo fill cardRanks after resetStats clears it, and
 * computeStats turns those counts into percentages.
 */
    /**
     * The large portraits of pack /12: filled on first use by drawButton and emptied by
     * clearButton, which forces a reload on the next draw; the loading steps fill the heads-up
     * opponent's.
     */
    static SpriteSheet[] buttonSprites;
    /**
     * Entry 0 counts real entries into state 1. Entries 8 and 9 are tallies bumped when a round is
     * settled in state 12.
     */
    /**
     * Tally slots: 1 to 7 count move kinds, 14 counts all counted moves, 10 to 13 count combos,
     * and 0, 8 and 9 are read by computeStats.
     */
    public int[] cardRanks;
    /**
     * Together with bestRankValues this holds five entries of the best record; resetStats sets
     * every entry to -1, meaning empty.
     */
    public int[] scores2;
    /**
     * Highest checkpoint accepted by setTopRank; a lower one never replaces it.
     */
    public int checkpoint;
    /**
     * Lowest bonus accepted by setLowRank; resetStats sets it to 0, so afterwards only a bonus of
     * 0 or less is stored.
     */
    public int bonusTotal;
    static int cachedId;
    /**
     * Only levelData[0] is read: it adds that many extra line heights after each stat value.
     */
    short[] levelData;
    /**
     * Horizontal reference for the result screen; the panel clip starts 120 pixels left of it.
     */
    int cameraMaxY = 240;
    /**
     * Values below 3 show the stat rows; 3 or more show the one-line summary.
     */
    int resultPage;
    // Each cell packs direction (bit 31), level (bits 25-30), x (bits 17-24),
    // y (bits 8-16) and animation frame (bits 0-7).
    int[] cellBits;

    private void drawHeader(int index)
        throws Exception
    {
        SpriteSheet wallpaper = extraSprites[18];
        Rng.graphics.setClip(cameraMaxY - 120, 0, Rng.screenWidth(), Rng.screenHeight());
        wallpaper.setCurrentLayer(1);
        wallpaper.paintFrameParts(Rng.graphics, 8, cameraMaxY, 320, 0, 0, 0);
        Rng.graphics.setClip(0, 0, Rng.screenWidth(), Rng.screenHeight());
        // Each entry owns five text ids starting at 257 + index * 5; for example mapped index 4
        // uses 277 to 281, and offset 3 is the second header line.
        int line1Id = 257 + index * 5;
        int pos = 0;
        String line1 = Rng.getText(line1Id);
        // Only the first newline is replaced with two spaces, so the title fits on one line.
        if((pos = line1.indexOf("\n")) != -1)
            line1 = new StringBuffer().append(line1.substring(0, pos)).append("  ").append(line1.
                substring(pos + 1)).toString();
        String msg2 = Rng.getText(line1Id + 3);
        drawLabel(fonts[3], 4, line1, cameraMaxY - 117, 349, 36);
        drawLabel(fonts[0], 0, msg2, Rng.screenWidth() - 3, 354, 24);
    }

    private void drawStatRows(int index)
        throws Exception
    {
        int rowHeight = fonts[0].getLineHeight();
        int gap = fonts[0].getHalfWidth();
        // Rows start four font heights plus 100 pixels below baseY.
        int y1 = baseY + (rowHeight << 2) + 100;
        for(int baseId = 1; baseId < 5; baseId++)
        {
            // Offset 3 is skipped because drawHeader already shows that text as its second line.
            if(baseId == 3)
                continue;
            String label = Rng.getText(252 + baseId);
            drawLabel(fonts[0], 1, label, 160, y1, 20);
            y1 += rowHeight + gap;
            String msg3 = Rng.getText(257 + index * 5 + baseId);
            drawLabelAt(fonts[0], 0, msg3, 160, y1, 300, (Rng.screenHeight() << 1) / 3, 0, 20);
            // Advances past the wrapped value text, allowing levelData[0] + 1 lines for it.
            y1 += (rowHeight + gap) * (levelData[0] + 1);
        }
    }

    private void drawSummary(int index)
        throws Exception
    {
        int rowHeight = fonts[0].getLineHeight();
        // Starts one font height above where drawStatRows would begin.
        int y1 = baseY + (rowHeight << 2) - rowHeight + 100;
        int mw = (Rng.screenHeight() << 1) / 3;
        int nameId = 312 + index;
        String name = Rng.getText(nameId);
        drawLabelAt(fonts[0], 0, name, 300, y1 - 5, 300, mw, 0, 17);
    }

    private void drawButton(int state)
        throws Exception
    {
        // A first call only loads and prepares the image and draws nothing, so the button appears
        // from the following frame; Rng.openPack and Rng.closePack bracket that loading.
        if(buttonSprites[0 + state] == null)
        {
            Rng.openPack("/12");
            buttonSprites[0 + state] = new SpriteSheet();
            buttonSprites[0 + state].loadFrames(Rng.readEntry(0 + state), 0);
            buttonSprites[0 + state].createFrameImages(0, 0, -1, -1);
            buttonSprites[0 + state].clearPixelCache();
            Rng.closePack();
        } else
        {
            buttonSprites[0 + state].paintFrame(Rng.graphics, 1, cameraMaxY + 120, 320, 0);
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
        SpriteSheet bkgImg1 = frameSprites[6];
        SpriteSheet bkgImg2 = frameSprites[7];
        SpriteSheet fgImg = extraSprites[18];
        fgImg.setCurrentLayer(1);
        // Compact mode skips the upper panel and the button, and draws only the lower panel.
        if(!gameState.largeLayout)
        {
            Rng.graphics.setClip(mx - 120, 62, 360, 262);
            bkgImg1.setCurrentLayer(0);
            bkgImg1.paintFrame(Rng.graphics, 0, mx, 320, 0);
            fgImg.paintFrame(Rng.graphics, 6, mx, 253, 1);
            Rng.graphics.setClip(0, 0, Rng.screenWidth(), Rng.screenHeight());
            if(index != -1 && index < 5 && subPhase == 5)
                drawButton(index);
        }
        // The lower area is filled black first so the frame sprite is drawn over a cleared
        // background.
        Rng.graphics.setClip(mx - 120, 324, 360, 437);
        Rng.setColor(0);
        Rng.graphics.fillRect(mx - 120, 324, 360, 437);
        bkgImg2.paintFrame(Rng.graphics, 0, mx, 320, 0);
        fgImg.paintFrame(Rng.graphics, 7, mx, 876, 1);
        Rng.graphics.setClip(0, 0, Rng.screenWidth(), Rng.screenHeight());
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
            Rng.setClip(0, 0, Rng.screenWidth(), Rng.screenHeight());
        }
        // This overlay is drawn on every call, even when no entry is shown.
        hudSprites[10].paintFrameParts(Rng.graphics, 0, 0, Rng.screenHeight(), 0, 0, 20);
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
            int dir = Rng.range(0, 1);
            cellBits[idx] = cellBits[idx] & 0x7fffffff | (dir & 1) << 31;
            int startLevel = Rng.range(0, 14);
            cellBits[idx] = cellBits[idx] & 0x81ffffff | (startLevel & 0x3f) << 25;
            int startX = Rng.range(0, Rng.screenWidth());
            cellBits[idx] = cellBits[idx] & 0xfe01ffff | (startX & 0xff) << 17;
            // A negative start keeps the cell above the screen; it is stored masked to 9 bits, so
            // -100 becomes 412.
            int startY = Rng.range(-Rng.screenHeight(), 0);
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
                if(Rng.range(0, 32) >= 8)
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
                if(Rng.range(0, 32) >= 8)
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
            // The level is passed through Rng.toFixed, divided by 14 and multiplied by the last
            // frame index of frameSprites[1], then limited by Rng.fromFixed.
            int frame = Rng.toFixed(cellBits[idx] >> 25 & 0x3f) / 14 * (frameSprites[1].getSequenceLength(0) - 1);
            frame = Rng.fromFixed(frame);
            // Counts cells whose stored y is past the screen bottom.
            if((cellBits[idx] >> 8 & 0x1ff) > Rng.screenHeight())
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
            frameSprites[1].paintSequenceFrame(Rng.graphics, 0, cellBits[idx] & 0xff, x, y, 0);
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
        if(gameState.street == 3 && !player.isSplit())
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
        int cmp = Table.compareRank(bestRank, rank);
        if(cmp == 0)
            cmp = Table.compareKickers(scores2, values, bestRank);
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
        if(gameState.largeLayout)
            showBannerAt(Rng.getText(21 + (gameState.street - 3)), 16, 13, fonts[4]);
        else
            showBanner(Rng.getText(21 + (gameState.street - 3)), fonts[4]);
        confirmed2 = true;
    }

    private void updateMode()
    {
        // Only stages 3 to 5 are handled.
        if(gameState.street > 2 && gameState.street < 6)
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


/**
 * Runs the table game one frame at a time as a state machine keyed on phase. updateState4 reads
 * the input slots in Rng.keyStates (negative entries trigger actions), advances gameState and moves
 * between phases through setState. renderState then draws whatever the current phase shows. The
 * two methods share the needsRedraw and clearBackground flags: the update raises them, and the
 * render consumes them, clearing needsRedraw at its end except in phase 1. One-shot requests
 * (Table.loadRequested, Table.saveRequested, lastButton, forceReload) are cleared as soon as they are served, so each
 * acts once.
 */

	/**
	 * Handles the interrupt flag Rng.resumed first, then, unless autoPlay is on, shared input handling
	 * and one phase step. When autoPlay is on, only the in-game menu page (drawStatusScreen2) runs,
	 * and a pending animating flag forces exactly one redraw.
	 */
	private void updateState4() throws Exception {
		if (Table.slideRequested && !autoPlay && !cancelPressed && (phase >= 7 && phase <= 9)) {
			setRightIcon(11);
			drawPanels();
		}
		// Table.loadRequested is cleared right after loading so the bankroll is read once per request.
		if (Table.loadRequested) {
			loadBankroll();
			Table.loadRequested = false;
		}
		// An interrupt switches to autoPlay and restarts page 42, except in phases 13–16 and
		// 18–20, in phase 8 with stepState 2–4, or when already in autoPlay. currentLevel2 and
		// frameCounter2 are saved into lastY and retryCount first, and showBanner keeps the old
		// demoMode2 value.
		if (Rng.resumed) {
			interrupted = true;
			SoundPlayer.stopAll();
			if (phase != 13 && phase != 14 && phase != 15 && phase != 16 && phase != 18 && phase != 19 && phase != 20 && (phase != 8 || (stepState != 2 && stepState != 3 && stepState != 4)) && !autoPlay) {
				animating = true;
				lastY = currentLevel2;
				retryCount = frameCounter2;
				autoPlay = true;
				showBanner = demoMode2;
				demoMode2 = false;
				restartPage(42);
			}
			if (autoPlay) {
				skipUnavailableOptions();
			}
			elapsedTicks = 0;
			confirming = false;
			needsRedraw = true;
			needsRedraw = false;
			clearBackground = true;
		}
		if (!autoPlay) {
			if (cancelled && SoundPlayer.isPlayerReady(0) && SoundPlayer.getCurrentSound() == 3) {
				SoundPlayer.stopSound(0);
			}
			if (!demoMode2) {
				// Shared input only applies in phases 2–10 and 12 while gameState.street is between 2
				// and 6.
				if ((phase > 1 && phase < 11 || phase == 12) && gameState.street >= 2 && gameState.street <= 6) {
					if (stepState == -1 || stepState == 0 || stepState == 5 || stepState == 1) {
						// animFrame4 moves in steps of 2 and is clamped to 0..4, so a full swing
						// takes two frames (0→2→4). A redraw is requested only while it is not
						// already at the limit it is heading for.
						if (Rng.keyStates[5] > 0 || Rng.keyStates[11] > 0 || peekLocked) {
							if (animFrame4 < 4) {
								needsRedraw = true;
							}
							animFrame4 += 2;
							if (animFrame4 > 4) {
								animFrame4 = 4;
							}
						} else {
							if (animFrame4 > 0) {
								needsRedraw = true;
							}
							animFrame4 -= 2;
							if (animFrame4 < 0) {
								animFrame4 = 0;
							}
						}
						if (animFrame4 > 0 || gameState.finished) {
							isAnimating = true;
						} else {
							isAnimating = false;
						}
						// fireHeld latches on when Rng.isKeyPressed(6) is true and is released only by
						// Rng.isKeyReleased(6) while latched. Phases 3 and 6 leave it untouched.
						if (phase != 3 && phase != 6) {
							if (Rng.isKeyPressed(6)) {
								fireHeld = true;
								needsRedraw = true;
							} else if (Rng.isKeyReleased(6) && fireHeld) {
								fireHeld = false;
								needsRedraw = true;
							}
						}
					}
					// A cancel in phases 7–9 counts only when gameState.activeHand().isHidden() holds. Zeroing
					// frameLimit makes phase 8's timer test pass on its next tick, and canBuy lets
					// phase 7 proceed at once.
					if (phase >= 7 && phase <= 9) {
						if (Rng.keyStates[4] < 0 || Rng.keyStates[12] < 0) {
							if (gameState.activeHand().isHidden()) {
								cancelled = true;
								frameLimit = 0;
								canBuy = true;
							}
						} else if (!bossFightActive && Rng.keyStates[19] < 0) {
							beginSlide();
						}
					}
				}
				// Returns before the phase switch so no phase step runs on the frame autoPlay
				// starts.
				if (phase >= 1 && phase <= 12 && Rng.keyStates[18] < 0 && !bossFightActive) {
					autoPlay = true;
					needsRedraw = true;
					lastY = currentLevel2;
					retryCount = frameCounter2;
					restartPage(42);
					SoundPlayer.stopAll();
					return;
				}
				if (stepState == -1 || stepState == 1 || stepState == 0) {
					initActorImages();
				}
			} else {
				updateMessageTimer();
			}
			switch (phase) {
			case 1: {
				// Waits while updateTimersIsPlaying reports true, then builds the label and moves
				// to state 2.
				if (exitRequested) {
					if (updateTimers()) {
						if (!canBuy && subPhase != 5) {
							needsRedraw = true;
						}
					} else {
						buildLabel();
						gameState.step();
						setState((byte) 2);
						exitRequested = false;
					}
					cachedId = 0;
					holdReleased = false;
					break;
				}
				// While gameState.gameType is 1, state is saved every fifth frame: cachedId climbs 0→4
				// over four frames, and the fifth frame saves and resets it. holdReleased is true
				// only on that saving frame.
				if (gameState.gameType == 1) {
					if (cachedId == 4) {
						saveState(true);
						cachedId = 0;
						holdReleased = true;
					} else {
						cachedId++;
						holdReleased = false;
					}
				}
				// lastButton is a one-shot phase override; -1 means none.
				if (lastButton != -1) {
					phase = lastButton;
					lastButton = -1;
				}
				if (gameState.step()) {
					setState((byte) 2);
					Table.showScreen(11);
					break;
				}
				break;
			}
			case 2: {
				if (Rng.keyStates[4] < 0 || Rng.keyStates[12] < 0) {
					cancelled = true;
				}
				setState((byte) 3);
				frameTimer = 0;
				break;
			}
			// Stays here until af becomes 2 or canBuy is set. gameState.largeLayout then selects state 6
			// (after r()) instead of state 5.
			case 3: {
				gameState.finished = false;
				updateMode();
				if (gameState.street != 2 && !canBuy) break;
				if (gameState.step()) {
					if (!gameState.largeLayout) {
						setState((byte) 5);
						break;
					}
					gameState.finishDeal();
					setState((byte) 6);
					break;
				}
				break;
			}
			case 4: {
				// activeSlot -1 means this phase was reached from phase 12, so time is fed through
				// c(Rng.frameTime). Otherwise s() is called and the phase hands over to activeSlot once
				// t() holds or a cancel input arrives.
				if (activeSlot == -1) {
					gameState.updateAnimation(Rng.frameTime);
				} else {
					gameState.skipAnimation();
				}
				if (!gameState.isAnimationDone() && Rng.keyStates[4] >= 0 && Rng.keyStates[12] >= 0) {
					needsRedraw = true;
					return;
				}
				if (activeSlot != -1) {
					setState(activeSlot);
					return;
				}
				// forceReload makes startLevel run with a false second argument once, then clears
				// itself.
				if (forceReload) {
					startLevel(true, false);
					forceReload = false;
					return;
				} else {
					startLevel(true, true);
				}
				return;
			}
			// A cancel skips straight to state 6. Otherwise b(Rng.frameTime) advances until af leaves 1.
			case 5: {
				if (Rng.keyStates[4] < 0 || Rng.keyStates[12] < 0) {
					cancelled = true;
					gameState.finishDeal();
					setState((byte) 6);
					return;
				}
				if (!bossFightActive && Rng.keyStates[19] < 0) {
					beginSlide();
				}
				gameState.updateDeal(Rng.frameTime);
				if (gameState.street != 1) {
					setState((byte) 6);
					break;
				}
				needsRedraw = true;
				break;
			}
			case 6: {
				// When af is not 2 and no cancel is held, this waits until frameTimer reaches
				// frameGoal and canBuy is set.
				if (gameState.street != 2) {
					frameTimer += Rng.frameTime;
					if (Rng.keyStates[4] >= 0 && Rng.keyStates[12] >= 0) {
						if (frameTimer < frameGoal) break;
						if (!canBuy) break;
					}
				}
				updateUnits();
				// Another turn (Q at least 1, boss not defeated) goes to state 7; otherwise the
				// round ends in state 10.
				if (!bossDefeated && gameState.handCount >= 1) {
					gameState.startTurn();
					setState((byte) 7);
					break;
				}
				setState((byte) 10);
				break;
			}
			case 7: {
				// For an x().isHidden() turn, x().decideAction() runs before state 8. For an x().isVisible() turn, canBuy is
				// forced, player.mode is set to 6 and a sound plays on channel 1 at volume 100 (0
				// when sound is off).
				if (gameState.activeHand().isVisible()) {
					canBuy = true;
				}
				if (canBuy) {
					if (gameState.activeHand().isHidden()) {
						gameState.activeHand().decideAction();
					} else if (gameState.activeHand().isVisible()) {
						stepState = 0;
						player.mode = 6;
						SoundPlayer.playSound(1, 15, 1, soundOn ? 100 : 0, 0);
					}
					setState((byte) 8);
					if (!gameState.activeHand().isVisible()) break;
					Table.showScreen(12);
					break;
				}
				break;
			}
			case 8: {
				// An x().isHidden() turn ends once frameTimer exceeds frameLimit; after a cancel it ends
				// immediately and skips the result sound.
				if (gameState.activeHand().isHidden()) {
					frameTimer += Rng.frameTime;
					if (frameTimer > frameLimit || cancelled) {
						gameState.endTurn();
						if (!cancelled) {
							playResultSound(false);
						}
						frameTimer = 0;
						cycleSelection();
						setState((byte) 9);
						break;
					}
					break;
				}
				// An x().isVisible() turn goes to state 18 when autoScroll2 is off; otherwise it finishes
				// once updateInput returns false.
				if (gameState.activeHand().isVisible()) {
					needsRedraw = true;
					if (!autoScroll2) {
						setState((byte) 18);
						break;
					}
					if (!updateInput()) {
						if (player.getChips() > 0 && player.amount == player.getChips() && player.mode != 4) {
							player.mode = 5;
						}
						gameState.endTurn();
						countMove();
						playResultSound(true);
						cancelled = false;
						stepState = -1;
						setState((byte) 9);
					}
				}
				break;
			}
			case 9: {
				// After a cancel, the remaining turns are fast-forwarded in this loop while R
				// exceeds 1. x().isHidden() turns are resolved inline with decideAction() and isHidden(), and the loop
				// stops at the first x().isVisible() turn (state 7) or when the round or game ends (state
				// 10 or 11).
				if (cancelled) {
					if (gameState.activeHand().isHidden()) {
						hideMessageBox();
						if (gameState.largeLayout) {
							resetIdle();
						}
					}
					while (gameState.activePlayers > 1) {
						if (!bossDefeated && gameState.hasNextActor()) {
							gameState.startTurn();
							if (gameState.activeHand().isHidden()) {
								gameState.activeHand().decideAction();
								gameState.endTurn();
								continue;
							}
							direction = player.mode;
							cancelled = false;
							setState((byte) 7);
							return;
						}
						// With Q at most 1, the loop ends in state 10 unless player.isSplit() holds, in
						// which case it continues with bossDefeated set.
						if (gameState.handCount <= 1) {
							if (!player.isSplit()) {
								cancelled = false;
								bossDefeated = false;
								setState((byte) 10);
								return;
							}
							bossDefeated = true;
						}
						gameState.nextStage();
						countCombo();
						if (gameState.street == 6) {
							gameState.runShowdown();
							setState((byte) 11);
							return;
						}
						gameState.step();
						updateUnits();
						if (!gameState.canAct()) {
							bossDefeated = true;
							continue;
						}
						gameState.startTurn();
						if (gameState.activeHand().isHidden()) {
							gameState.activeHand().decideAction();
							gameState.endTurn();
							continue;
						}
						direction = player.mode;
						cancelled = false;
						bossDefeated = false;
						setState((byte) 7);
						return;
					}
					setState((byte) 11);
					break;
				}
				// In the normal path, the message box appears once more than 1000 accumulated
				// ticks pass while not busy. A positive betAmount keeps canBuy false so the phase
				// waits.
				if (gameState.activeHand().isHidden()) {
					if (!busy) {
						frameTimer += Rng.frameTime;
						if (frameTimer > 1000) {
							showMessageBox();
						}
					}
					if (betAmount > 0) {
						canBuy = false;
						break;
					}
					hideMessageBox();
					if (gameState.largeLayout) {
						resetIdle();
					}
				}
				// canBuy is set by renderState's phase 9 branch, so this decision runs only after
				// that countdown finishes.
				if (canBuy) {
					if (gameState.activePlayers <= 1) {
						setState((byte) 11);
						break;
					}
					if (gameState.hasNextActor()) {
						if (gameState.activeHand().isVisible()) {
							direction = player.mode;
						}
						gameState.startTurn();
						setState((byte) 7);
						break;
					}
					if (gameState.handCount <= 1) {
						bossDefeated = true;
					}
					setState((byte) 10);
					break;
				}
				break;
			}
			// activeSlot records where phase 4 should go next: 3 normally, 11 when af is 6. With
			// gameState.largeLayout set, phase 4 is skipped and that state is entered directly.
			case 10: {
				gameState.collectBets();
				gameState.resetBets();
				gameState.nextStage();
				countCombo();
				if (gameState.street != 6) {
					if (!gameState.canAct()) {
						bossDefeated = true;
					}
					backPressed = bossDefeated || cancelled;
					activeSlot = 3;
				} else {
					gameState.step();
					activeSlot = 11;
				}
				if (gameState.largeLayout) {
					setState(activeSlot);
					break;
				}
				setState((byte) 4);
				break;
			}
			// Table.saveRequested is a one-shot save request, cleared once served.
			case 11: {
				if (gameState.largeLayout) {
					gameState.activeHand().markAdd(0);
					scrollRight(0);
				}
				setState((byte) 12);
				if (Table.saveRequested) {
					saveBankroll();
					Table.saveRequested = false;
				}
				startLevel(false, true);
				if (gameState.gameType == 1) {
					saveState(true);
					break;
				}
				break;
			}
			case 12: {
				// frameTimer does not advance while ax is set, so the 5000 timeout below is paused
				// during that step.
				if (!gameState.finished) {
					frameTimer += Rng.frameTime;
				}
				// The first qualifying input sets ax and calls a() with arguments chosen by af:
				// stage 2 gives (0, 5), 3 gives (3, 2), 4 gives (4, 1).
				if (player.isSplit() && gameState.street < 5) {
					if ((Rng.keyStates[2] < 0 || Rng.keyStates[14] < 0 || Rng.n(14)) && !gameState.finished) {
						needsRedraw = true;
						gameState.finished = true;
						byte stage = gameState.street;
						if (stage == 2) {
							gameState.revealBoard(0, 5);
						} else if (stage == 3) {
							gameState.revealBoard(3, 2);
						} else if (stage == 4) {
							gameState.revealBoard(4, 1);
						}
					}
					if (!gameState.finished) {
						SpriteSheet font = fonts[4];
						String last = Rng.getText(41);
						drawActionButtons();
						// With L set, both text lines move down by 189 (520→709, 575→764).
						int top = gameState.largeLayout ? 189 : 0;
						fonts[4].drawText(Rng.graphics, labels3[2], 240, 520 + top, 3);
						font.drawText(Rng.graphics, last, 240, 575 + top, 3);
						setPanelIcons(4, 11);
						stepState = 5;
					}
				}
				if (gameState.finished) {
					setPanelIcons(4, 11);
					stepState = 5;
				}
				// Keys 5 and 11 end this phase only while ax is clear; keys 4 and 12 or a
				// frameTimer of 5000 always end it.
				if ((Rng.keyStates[4] < 0 || Rng.keyStates[12] < 0 || ((Rng.keyStates[5] < 0 || Rng.keyStates[11] < 0) && !gameState.finished) || frameTimer >= 5000)) {
					gameState.finished = false;
					gameState.nextResult();
					// A non-null K means another message follows, so the timer restarts and the
					// phase stays to draw it.
					if (gameState.resultText != null) {
						frameTimer = 0;
						needsRedraw = true;
						break;
					}
					gameState.collectBets();
					gameState.resetHand();
					// activeSlot -1 makes phase 4 use c(Rng.frameTime), and forceReload makes its
					// startLevel call use a false second argument.
					activeSlot = -1;
					if (gameState.largeLayout) {
						startLevel(true, false);
						return;
					}
					setState((byte) 4);
					forceReload = true;
					break;
				}
				if (Rng.keyStates[19] < 0) {
					beginSlide();
				}
				break;
			}
			case 13: 
			case 14: {
				updateActionTimer();
				return;
			}
			case 15: {
				// With none of keys 1, 8, 2 or 14 pressed, only key 19 acts, unless key 18, 5 or
				// 11 is pressed or the timeout has run more than 500 ms. Then the choice in
				// confirming is applied. Pressing any of 1, 8, 2 or 14 instead toggles confirming.
				if (Rng.keyStates[1] >= 0 && Rng.keyStates[8] >= 0 && Rng.keyStates[2] >= 0 && Rng.keyStates[14] >= 0) {
					if (Rng.keyStates[18] >= 0 && Rng.keyStates[5] >= 0 && Rng.keyStates[11] >= 0
							&& (!timedOut || System.currentTimeMillis() - lastInputTime <= 500L)) {
						if (Rng.keyStates[19] < 0) {
							computeStats();
							dealStage = 2;
							needsRedraw = true;
							setPanelIcons(-1, -1);
							setState(8);
							return;
						}
						break;
					}
					timedOut = false;
					inputMode = 0;
					if (confirming) {
						// The threshold is column 4 of the LEVEL_TABLE row chosen by counters[6].
						// When counters[4] is 1 and the card's level reaches it, autoPlay starts
						// page 80; otherwise menu 8 opens.
						int minLevel = LEVEL_TABLE[counters[6]][4];
						if (counters[4] == 1) {
							if (cardData[currentSeat][1] >= minLevel) {
								autoPlay = true;
								needsRedraw = true;
								lastY = currentLevel2;
								requiredLevel = LEVEL_TABLE[counters[6]][4];
								Rng.loadTexts(langCode, 2);
								restartPage(80);
								break;
							}
							dealStage = 2;
							setState(8);
							break;
						}
						needsRedraw = true;
						// The player receives 100 times gameState.bigBlind before the seat is registered
						// and play restarts at state 1.
						player.addChips(100 * gameState.bigBlind);
						player.reset();
						player.state = 1;
						gameState.setPlayer(player, 0);
						gameState.commit();
						setState((byte) 1);
						return;
					}
					dealStage = 2;
					setPanelIcons(-1, -1);
					needsRedraw = true;
					computeStats();
					setState(8);
					return;
				}
				confirming = !confirming;
				clearBackground = true;
				break;
			}
			case 16: {
				// Waits while demoMode2 is on, then draws one final frame before opening menu 12.
				if (demoMode2) break;
				setState((byte) 1);
				gameOver = true;
				needsRedraw = true;
				renderState();
				setState(12);
				break;
			}
			case 18: 
			case 19: 
			case 20: {
				checkTimeout();
				break;
			}
			case 21: {
				updateSlideMenu();
				break;
			}
			case 22: {
				updateSlideUp();
				break;
			}
			default: {
				break;
			}
			}
			return;
		}
		drawStatusScreen2();
		if (animating) {
			needsRedraw = true;
			animating = false;
			return;
		}
	}

	/**
	 * True only in phase 4 with activeSlot -1, the state phase 12 leaves when it ends with no
	 * pending message and L off.
	 */
	public final boolean isReady() {
		if (phase == 4 && activeSlot == -1) {
			return true;
		}
		return false;
	}

	/**
	 * Acts on ticks where globalTick - 1 is a multiple of 3. Multiples of 6 draw the history graph
	 * and the rest draw the score list; globalTick 7 draws the graph and 4 or 10 draw the list.
	 * gridTop counts down on each such tick while af is 1 or gridTop is positive.
	 */
	private void updateAnimation() throws Exception {
		if (globalTick > 1 && (globalTick - 1) % 3 == 0) {
			if (gameState.street == 1 || gridTop > 0) {
				--gridTop;
				if ((globalTick - 1) % 6 == 0) {
					drawHistoryGraph();
				} else if (phase != 15) {
					if (animFrame == 4) {
						animFrame = 0;
					}
					drawScoreList();
				}
			} else if ((globalTick - 1) % 6 != 0) {
				// animFrame steps 2→3→4 here, and 4 is reached only in phase 15. The other branch
				// returns it from 4 to 0.
				if (animFrame == 2) {
					animFrame = 3;
				}
				if (animFrame == 3) {
					if (phase == 15) {
						animFrame = 4;
					} else {
						drawScoreList();
					}
				}
			}
		}
	}

	/**
	 * Consumes the redraw flags set by updateState4. With needsRedraw and autoPlay both on, it
	 * returns before the phase drawing and leaves needsRedraw set.
	 */
	private void renderState() throws Exception {
		int n;
		int n2;
		SpriteSheet bitmap;
		SpriteSheet bitmap2;
		SpriteSheet bitmap3;
		SpriteSheet bitmap4;
		// Turns of type x().isHidden() in phases 7–9, or gameState.needsRedraw(), force a full redraw every frame.
		if (phase >= 7 && phase <= 9 && gameState.activeHand().isHidden()) {
			needsRedraw = true;
			clearBackground = true;
		}
		if (gameState.needsRedraw()) {
			needsRedraw = true;
			clearBackground = true;
		}
		if (needsRedraw) {
			if (autoPlay) {
				return;
			}
			if (autoPlay) {
				return;
			}
			clearBackground = true;
			drawHud();
			if (!gameOver && !active2) {
				drawPlayerPanels();
			}
			// The message animation advances by Rng.frameTime only on frames that redraw.
			if ((phase == 7 || phase == 8 || phase == 9) && gameState.activeHand().isHidden() && (!canBuy || phase == 8)) {
				if (gameState.largeLayout) {
					addTurnTime(Rng.frameTime);
				}
				updateMessageAnim(Rng.frameTime);
			}
			if (fireHeld || phase == 2) {
				gameState.drawLabels(Rng.graphics);
			}
			if (demoMode2) {
				drawMessageBox();
			} else {
				updateAnimation();
			}
			drawWarning();
			// The player board sits at y 760, or 619 when gameState.largeLayout is set.
			if (!player.isAllIn() && (phase >= 3 && phase <= 11 && gameState.street > 1 && phase != 4 || player.isSplit() && (phase == 11 || phase == 12))) {
				n = 760;
				if (gameState.largeLayout) {
					n = 619;
				}
				drawPlayerBoard(240, n, isAnimating, animFrame4);
			}
		}
		switch (phase) {
		case 1: {
			if (exitRequested) {
				updateScroll(true);
				drawPanels();
				break;
			}
			break;
		}
		case 3: {
			// Unless backPressed is set, the background layer is repainted every frame; with it
			// set, only on full redraws.
			if (autoPlay || gameState.street <= 2 || gameState.street >= 6) break;
			if (!backPressed) {
				drawBackgroundLayer();
				break;
			}
			if (!needsRedraw) break;
			drawBackgroundLayer();
			break;
		}
		case 5: 
		case 6: {
			if (gameState.street > 2 && gameState.street < 6) {
				if (needsRedraw) {
					drawBackgroundLayer();
				}
				drawRevealedItems();
				break;
			}
			break;
		}
		case 9: {
			// animFrame3 drops by 10 per frame while non-negative: from 25 it goes 15, 5, -5, and
			// canBuy is set on the next frame. Phase 9 of the update waits for this.
			if (gameState.activeHand().isHidden()) {
				if (animFrame3 >= 0) {
					animFrame3 -= 10;
					break;
				}
				canBuy = true;
				break;
			}
			canBuy = true;
			break;
		}
		case 12: {
			if (!needsRedraw) break;
			bitmap = frameSprites[7];
			bitmap2 = extraSprites[18];
			Rng.graphics.setClip(0, 5, Rng.screenWidth(), 110);
			bitmap.setCurrentLayer(0);
			bitmap.paintFrame(Rng.graphics, 0, Rng.screenWidth() >> 1, -100, 0);
			Rng.graphics.setClip(0, 0, Rng.screenWidth(), Rng.screenHeight());
			bitmap2.setCurrentLayer(1);
			bitmap2.paintFrame(Rng.graphics, 6, (Rng.screenWidth() >> 1) + 0, 227, 1);
			bitmap2.paintFrame(Rng.graphics, 7, (Rng.screenWidth() >> 1) + 0, 230, 1);
			n2 = Rng.screenWidth() - 8;
			short[] label;
			String close = gameState.resultText;
			// No message means nothing more is drawn for phase 12.
			if (close == null) break;
			label = fonts[4].computeLineBreaks(close, n2);
			n = fonts[4].getHalfWidth();
			// long messages are drawn with tighter line spacing
			if (label[0] > 2) {
				fonts[4].setHalfWidth(n >> 3);
			}
			drawLabelAt(fonts[4], 0, close, Rng.screenWidth() >> 1, 70, n2, 102, 0, 3);
			// Restores the spacing read before, so later fonts[4] text is unaffected.
			if (label[0] > 2) {
				fonts[4].setHalfWidth(n);
			}
			gameState.drawResult(Rng.graphics);
			break;
		}
		case 13: 
		case 14: {
			if (demoMode2) break;
			drawResults();
			break;
		}
		case 15: {
			if (autoPlay) break;
			drawPrompt(Rng.getText(70), Rng.getText(5), Rng.getText(6), confirming);
			break;
		}
		case 18: {
			if (needsRedraw) {
				bitmap = fonts[3];
				bitmap2 = frameSprites[7];
				bitmap3 = extraSprites[18];
				bitmap4 = extraSprites[17];
				Rng.setColor(0);
				Rng.fillRect(0, 50, Rng.screenWidth(), 462);
				bitmap2.setCurrentLayer(0);
				bitmap2.paintFrameParts(Rng.graphics, 0, 240, 158, 0, 0, 0);
				bitmap3.setCurrentLayer(1);
				bitmap3.paintFrameParts(Rng.graphics, 4, 240, 300, 0, 0, 0);
				bitmap3.paintFrameParts(Rng.graphics, 5, 240, 522, 0, 0, 0);
				bitmap4.paintFrameParts(Rng.graphics, 18, 240, 300, 0, 0, 0);
				drawResultScreen(34, 32, 37, 36, 38, 40, 13, 11, 0);
				drawLabel(bitmap, 4, Rng.getText(10), 150, 208, 36);
				if (!gameOver && !active2) {
					drawPanels();
				}
				needsRedraw = false;
			}
			// The static screen is drawn only on redraw frames, while the blinking prompt is
			// checked every frame.
			if (!blink(500)) break;
			drawLabelAt(fonts[0], 0, Rng.getText(464), Rng.screenWidth() >> 1, 636, Rng.screenWidth() - 16, 50, 0, 17);
			break;
		}
		case 19: {
			if (needsRedraw) {
				bitmap = fonts[0];
				bitmap2 = fonts[3];
				bitmap3 = frameSprites[7];
				bitmap4 = extraSprites[18];
				Rng.setColor(0);
				Rng.fillRect(0, 145, Rng.screenWidth(), 462);
				bitmap3.setCurrentLayer(0);
				Rng.setClip(0, 150, Rng.screenWidth(), 466);
				bitmap3.paintFrameParts(Rng.graphics, 0, 240, 150, 0, 0, 0);
				Rng.setClip(0, 0, Rng.screenWidth(), Rng.screenHeight());
				bitmap4.setCurrentLayer(1);
				bitmap4.paintFrameParts(Rng.graphics, 4, 240, 293, 0, 0, 0);
				bitmap4.paintFrameParts(Rng.graphics, 5, 240, 463, 0, 0, 0);
				drawLabel(bitmap2, 4, Rng.getText(249), 37, 207, 36);
				drawLabelAt(bitmap, 0, Rng.getText(250), 240, 340, 430, 325, 0, 3);
				extraSprites[8].paintFrame(Rng.graphics, 1, 30, 800, 0);
				if (!gameOver && !active2) {
					drawPanels();
				}
				needsRedraw = false;
				// Here the blinking prompt is drawn only on the same frame as the full redraw.
				if (blink(500)) {
					drawLabelAt(fonts[0], 0, Rng.getText(464), Rng.screenWidth() >> 1, 636, Rng.screenWidth() - 16, 50, 0, 17);
				}
			}
			break;
		}
		case 20: {
			if (needsRedraw) {
				bitmap = fonts[0];
				bitmap2 = fonts[3];
				bitmap3 = frameSprites[7];
				bitmap4 = extraSprites[18];
				Rng.setColor(0);
				Rng.fillRect(0, 145, Rng.screenWidth(), 462);
				bitmap3.setCurrentLayer(0);
				Rng.setClip(0, 150, Rng.screenWidth(), 462);
				bitmap3.paintFrameParts(Rng.graphics, 0, 240, 150, 0, 0, 0);
				Rng.setClip(0, 0, Rng.screenWidth(), Rng.screenHeight());
				bitmap4.setCurrentLayer(1);
				bitmap4.paintFrameParts(Rng.graphics, 4, 240, 293, 0, 0, 0);
				bitmap4.paintFrameParts(Rng.graphics, 5, 240, 463, 0, 0, 0);
				drawLabel(bitmap2, 4, Rng.getText(249), 37, 207, 36);
				drawLabelAt(bitmap, 0, Rng.getText(251), 240, 340, 430, 325, 0, 3);
				extraSprites[8].paintFrame(Rng.graphics, 1, 30, 800, 0);
				if (!gameOver && !active2) {
					drawPanels();
				}
				needsRedraw = false;
			}
			if (!blink(500)) break;
			drawLabelAt(fonts[0], 0, Rng.getText(464), Rng.screenWidth() >> 1, 636, Rng.screenWidth() - 16, 50, 0, 17);
			break;
		}
		case 21: {
			drawMainMenu(Rng.graphics);
			break;
		}
		case 22: {
			drawInfoPanel(Rng.graphics);
			break;
		}
		}
		// The full render also waits until phase 1 has passed or cardRanks[0] exceeds 1.
		if ((needsRedraw || clearBackground) && (phase > 1 || cardRanks[0] > 1) && !gameOver && !active2) {
			drawBetPanel();
		}
		if (!gameOver && !active2) {
			drawPanels();
		}
		// Phase 1 keeps its redraw request across frames.
		if (phase != 1) {
			needsRedraw = false;
		}
	}

	/**
	 * With resetLayout set, panel icons are reset and a full redraw is requested before switching
	 * state.
	 */
	private void changeState(byte newState, boolean resetLayout) throws Exception {
		if (resetLayout) {
			setPanelIcons(4, 11);
			drawPanels();
			needsRedraw = true;
			clearBackground = true;
		}
		setState(newState);
	}


	public static boolean vibrationOn;
	public int[] positions;
	public int gameType;
	public int colCount;
	public long lastTick;
	public boolean interrupted;
	/**
	 * Accumulates Rng.frameTime per frame and is compared with frameGoal, frameLimit, 1000 and 5000
	 * depending on phase.
	 */
	public int frameTimer;
	public static int pendingState = -1;
	Animator dealer = null;
	public int chipsMax;
	public int modeSub;
	public static int bestScore;
      /**
       * Cleared at the start of every runState call, so a jump request lasts for one step only.
       */
	static boolean confirmed;
	static boolean[] unlocked;
	int[] slotValues;
	int currentA;
	int prevB;
	int lastA;
	int swapped;
	int requiredLevel;
	/**
	 * Target state phase 4 switches to; -1 makes phase 4 start a level instead.
	 */
	byte activeSlot;
	public static int elapsedTicks;
	public static boolean speedCmdOn;


/*
 * Drives a card-table game through numbered states and draws the sliding panels that appear over
 * the table. setState moves `phase` from one state to another, resetting per-state flags, setting
 * the soft-key panel icons and requesting a redraw. startLevel decides after a round starts
 * whether play goes on, a bonus attempt is granted or the game ends. beginSlide, updateSlideMenu
 * and updateSlideUp move a panel by menuCount per update, and drawMainMenu and drawInfoPanel
 * render it at centerX. These parts share static state: gameState, the Rng.keyStates array (a negative
 * entry counts as an active key) and flags on Table.
 */

/**
 * Inherits key state, frameDelta, randomInt and the drawing helpers from Rng. Nearly all
 * cross-method coordination runs through the fields below rather than through parameters.
 */

    public static boolean sharedFlag;
    /**
     * Holds -1 when only the left soft key is shown and 5 when both are shown. setState(8) also
     * treats the value 1 specially.
     */
    public byte choiceState;
    static boolean demoMode;
    static int sharedCounter;
    public static boolean actionEnabled;
    public static int currentLevel;
    public static int leftSoftCount;
    public static int menuCursor;
    /**
     * Level within the group that worldIndex picks; the menus set it, and so does the lesson offer,
     * from tierIndex.
     */
    private static int levelIndex;
    public static int currentIndex;

    /**
     * Each case resets the flags its state relies on and sets phase, almost always as the last
     * step. States with no case here (17, 19, 20) leave phase unchanged, so they can only be
     * reached by assigning phase directly, as checkTimeout does.
     */
    private void setState(byte state) throws Exception {
        // leaving the round-setup state stops its effect channel
        if (phase == 12 && SoundPlayer.isPlayerReady(0)
                && SoundPlayer.getCurrentSound() == 3) {
            SoundPlayer.stopSound(0);
        }
        switch (state) {
            case 1:
                isAnimating = false;
                animFrame4 = 0;
                dirty = false;
                autoPlay = false;
                needsRedraw = true;
                bossActive = false;
                bossDefeated = false;
                cancelled = false;
                lastKey = 0;
                choiceState = -1;
                frameGoal = 2000;
                // The counter rises only on a real transition into state 1, because phase still
                // holds the old state at this point. Re-entering state 1 from itself does not
                // count.
                if (phase != state) {
                    cardRanks[0]++;
                    // One point of the results graph per hand: the player's stack as it starts.
                    recordHistory(player.getChips());
                }
                direction = 6;
                // Panel icons are set only while the counter is at most 1, that is, on the first
                // entry. The right icon is 2 if an exit was requested and 11 otherwise.
                if (cardRanks[0] <= 1) {
                    if (exitRequested) {
                        setPanelIcons(4, 2);
                    } else {
                        setPanelIcons(4, 11);
                    }
                }
                if (difficulty < 0) {
                    cooldownTimer = 0;
                }
                // Assigned after the comparison above so that the comparison sees the previous
                // phase.
                phase = state;
                break;
            case 2:
                bossDefeated = false;
                cancelled = false;
                frameLimit = 0;
                backPressed = true;
                frameTimer = 0;
                needsRedraw = true;
                phase = state;
                break;
            case 3:
                columnCount2 = 0;
                if (!backPressed) {
                }
                canBuy = true;
                // Stages 3 to 5 only raise minTier to a floor of 0, 3 or 4 and never lower it.
                // Every other stage resets it to 0. For example, stage 4 with minTier 1 gives 3,
                // while minTier 5 stays 5.
                if (gameState.street == 3) {
                    if (minTier < 0) {
                        minTier = 0;
                    }
                } else if (gameState.street == 4) {
                    if (minTier < 3) {
                        minTier = 3;
                    }
                } else if (gameState.street == 5) {
                    if (minTier < 4) {
                        minTier = 4;
                    }
                } else {
                    minTier = 0;
                }
                fireHeld = false;
                if (gameState.street > 1) {
                    actionEnabled = false;
                }
                frameTimer = 0;
                needsRedraw = true;
                buildLabel();
                // From stage 3 on, the right soft key is removed and only the left icon 4 remains.
                if (gameState.street >= 3) {
                    choiceState = -1;
                    setLeftIcon(4);
                }
                phase = state;
                break;
            case 4:
                needsRedraw = true;
                // A single unsplit hand needs only the left key. Several hands, or a split, show
                // both icons so the player can choose, and the same test is repeated in states 5
                // and 6.
                if (gameState.handCount <= 1 && player.isSplit() != true) {
                    choiceState = -1;
                    setLeftIcon(4);
                } else {
                    choiceState = 5;
                    setPanelIcons(4, 11);
                }
                phase = state;
                break;
            case 5:
                if (gameState.street == 1) {
                    if (gameState.handCount <= 1 && player.isSplit() != true) {
                        choiceState = -1;
                        setLeftIcon(4);
                    } else {
                        choiceState = 5;
                        setPanelIcons(4, 11);
                    }
                }
                actionEnabled = true;
                needsRedraw = true;
                phase = state;
                break;
            case 6:
                frameTimer = 0;
                if (!backPressed) {
                }
                canBuy = true;
                fireHeld = false;
                needsRedraw = true;
                if (gameState.street >= 3) {
                    if (gameState.handCount <= 1 && player.isSplit() != true) {
                        choiceState = -1;
                        setLeftIcon(4);
                    } else {
                        choiceState = 5;
                        setPanelIcons(4, 11);
                    }
                }
                phase = state;
                break;
            case 7:
                // When the active hand is hidden and not cancelled, buying is switched off and
                // both keys are offered. A cancelled hidden hand instead keeps buying on.
                if (gameState.activeHand().isHidden()) {
                    if (cancelled != true) {
                        animFrame3 = 0;
                        canBuy = false;
                        choiceState = 5;
                        setPanelIcons(4, 11);
                    } else {
                        canBuy = true;
                    }
                    // Draws a fresh blindAmount with randomInt(0, 3) each time state 7 is entered
                    // with a hidden hand.
                    blindAmount = range(0, 3);
                    frameLimit = blindAmount * 0;
                } else {
                    animFrame3 = 0;
                    frameLimit = 0;
                    canBuy = false;
                }
                needsRedraw = true;
                phase = state;
                break;
            case 8:
                frameTimer = 0;
                if (gameState.activeHand().isHidden()) {
                    if (cancelled != true) {
                        choiceState = 5;
                        setPanelIcons(4, 11);
                    }
                } else {
                    actionEnabled = false;
                    // A choiceState of 1 keeps right icon 5. Any other value leaves only the left
                    // icon.
                    if (choiceState == 1) {
                        setPanelIcons(4, 5);
                    } else {
                        setLeftIcon(4);
                    }
                }
                needsRedraw = true;
                phase = state;
                break;
            case 9:
                if (gameState.activeHand().isHidden()) {
                    if (cancelled != true) {
                        // State 9 starts animFrame3 at 52, where state 7 starts it at 0.
                        animFrame3 = 52;
                        canBuy = false;
                        choiceState = 5;
                        setPanelIcons(4, 11);
                    } else {
                        canBuy = true;
                    }
                } else {
                    animFrame3 = 52;
                    canBuy = false;
                }
                needsRedraw = true;
                phase = state;
                break;
            case 10:
                needsRedraw = true;
                if (gameState.street > 5) {
                    choiceState = -1;
                    setLeftIcon(4);
                }
                phase = state;
                break;
            case 11:
                fireHeld = false;
                needsRedraw = true;
                choiceState = -1;
                setLeftIcon(4);
                phase = state;
                break;
            case 12:
                // The round is settled, tallied and given a sound only on the first entry into
                // state 12. Re-entering it just refreshes the icons and the redraw.
                if (phase != 12) {
                    frameTimer = 0;
                    gameState.settleRound();
                    if (gameState.street == 6 && player.isSplit() != true) {
                        cardRanks[8]++;
                    }
                    // A marked player plays sound 20 and, at stage 6, also bumps cardRanks[9].
                    // Otherwise sound 21 plays. In both cases the volume is 100 or 0 depending on
                    // soundOn.
                    if (player.isMarked() == true) {
                        if (gameState.street == 6) {
                            cardRanks[9]++;
                        }
                        SoundPlayer.playSound(1, 20, 1,
                                soundOn ? 100 : 0, 0);
                    } else {
                        SoundPlayer.playSound(1, 21, 1,
                                soundOn ? 100 : 0, 0);
                    }
                }
                if (gameState.largeLayout) {
                    actionEnabled = true;
                }
                needsRedraw = true;
                choiceState = 5;
                setPanelIcons(4, 11);
                phase = state;
                break;
            // States 13 and 14 share one body. Unlike most cases, phase is set before
            // startNextAction and computeStats run, and bossActive is raised before computeStats.
            case 13:
            case 14:
                actionEnabled = false;
                Table.slideRequested = false;
                needsRedraw = true;
                phase = state;
                startNextAction();
                choiceState = -1;
                setPanelIcons(1, -1);
                bossActive = true;
                computeStats();
                break;
            case 15:
                needsRedraw = true;
                clearBackground = true;
                demoMode2 = false;
                setPanelIcons(1, 6);
                phase = state;
                break;
            case 16:
                needsRedraw = true;
                actionEnabled = false;
                choiceState = -1;
                phase = state;
                setPanelIcons(-1, -1);
                String msg;
                // Picks message 72 when more than one winner is reported and message 71 otherwise.
                // A leading newline is added only when a non-empty title text is present.
                if (gameState.getWinnerCount() > 1) {
                    msg = getText(72);
                } else {
                    msg = getText(71);
                }
                if (getTitleText() == null || getTitleText().length() < 1) {
                    showMessage(msg, false);
                } else {
                    showMessage(new StringBuffer().append("\n").append(
                            msg).toString(), false);
                }
                break;
            case 18:
                // States 18, 21 and 22 all zero elapsedTicks, so the idle count in checkTimeout
                // restarts whenever one of these panels opens.
                elapsedTicks = 0;
                setPanelIcons(-1, -1);
                phase = state;
                needsRedraw = true;
                clearBackground = true;
                break;
            case 21:
                elapsedTicks = 0;
                phase = state;
                needsRedraw = true;
                clearBackground = true;
                // Unlike states 18 and 22, state 21 also clears pending key state on entry and
                // leaves the panel icons as they were.
                clearKeys();
                break;
            case 22:
                elapsedTicks = 0;
                setPanelIcons(-1, 5);
                phase = state;
                needsRedraw = true;
                clearBackground = true;
                break;
        }
    }

    /**
     * Maps the active hand's status to a mark: statuses 0 to 2 add 3, status 3 adds 2, and
     * statuses 4 and 5 add their own value. In autoMode the same value is also passed to
     * scrollRight, and any other status does nothing.
     */
    private void cycleSelection() {
        switch (gameState.activeHand().mode) {
            case 0:
            case 1:
            case 2:
                gameState.activeHand().markAdd(3);
                if (gameState.largeLayout) {
                    scrollRight(3);
                    break;
                }
                break;
            case 3:
                gameState.activeHand().markAdd(2);
                if (gameState.largeLayout) {
                    scrollRight(2);
                    break;
                }
                break;
            case 4:
                gameState.activeHand().markAdd(4);
                if (gameState.largeLayout) {
                    scrollRight(4);
                    break;
                }
                break;
            case 5:
                gameState.activeHand().markAdd(5);
                if (gameState.largeLayout) {
                    scrollRight(5);
                    break;
                }
                break;
        }
    }

    private void checkTimeout() throws Exception {
        // The idle count must reach 500 and key 5 or key 11 must be active before anything
        // happens. Until then each call adds Rng.frameTime; for example, with a delta of 50 the
        // threshold is reached on the tenth call.
        if (elapsedTicks >= 500 && (Rng.keyStates[5] < 0 || Rng.keyStates[11] < 0)) {
            setPanelIcons(-1, -1);
            clearBackground = true;
            elapsedTicks = 0;
            needsRedraw = true;
            // Phases 18 and 19 simply step forward to 19 and 20. Any other phase marks the
            // tutorial pages seen, builds save data and goes back to the turn in state 8.
            if (phase == 18) {
                phase = 19;
            } else if (phase == 19) {
                phase = 20;
            } else {
                autoScroll2 = true;
                buildSaveData(false);
                setState((byte) 8);
                // Screen 12 is shown only when the active hand is visible. Otherwise the table
                // stays in state 8 without a screen switch.
                if (gameState.activeHand().isVisible()) {
                    Table.showScreen(12);
                }
            }
        } else {
            elapsedTicks += Rng.frameTime;
            // Once the threshold is crossed, every further call requests a full redraw with a
            // cleared background until a key press resets the count.
            if (elapsedTicks >= 500) {
                needsRedraw = true;
                clearBackground = true;
            }
        }
    }

    /**
     * With retry false, the method only computes bonus values and flags; the state changes, sounds
     * and screen switches below all require retry. startRound is told to start fresh only on a
     * first attempt that is not a retry.
     */
    private void startLevel(boolean retry, boolean firstAttempt)
            throws Exception {
        gameState.startRound(!retry && firstAttempt);
        // Java precedence reads this as (chips > 0 and strikes < 2) or cheatOptionC. The flag is
        // cleared on use, so it forces this branch only once.
        if (player.getChips() > 0 && gameState.roundCount < 2 || cheatOptionC) {
            if (cheatOptionC) {
                cheatOptionC = false;
            }
            if (gameState.variant == 0) {
                attemptIndex = 1;
                if (gameState.gameType == 1) {
                    // A new game of type 1 on variant 0 takes the first attempt's pair from
                    // columns 7 and 8 and counts it in exitStep.
                    int tier = counters[6];
                    bonus = costTable[tier][7];
                    bonusB = costTable[tier][8];
                    exitStep++;
                }
                // For type 2, a first attempt against an opponent seat with no chips sets bonus to
                // 1.
                if (gameState.gameType == 2 && gameState.seats[1].getChips() == 0
                        && firstAttempt) {
                    bonus = 1;
                }
            } else if (gameState.gameType == 1 && gameState.variant == 1) {
                bonus = player.getChips();
            }
            if (retry) {
                setState((byte) 13);
                SoundPlayer.playSound(0, 1, 1, soundOn ? 100 : 0,
                        0);
            }
            columnCount = 1;
        } else if (player.getChips() > 0) {
            exitRequested = false;
            if (retry) {
                gameState.finish();
                if (gameState.isComplete()) {
                    setState((byte) 16);
                    return;
                }
            }
            // When another round exists, the renderer is flagged and called directly. On a retry
            // the method also returns to state 1 and switches to screen 12.
            if (gameState.hasNextRound()) {
                if (retry) {
                    setState((byte) 1);
                }
                active2 = true;
                needsRedraw = true;
                renderState();
                if (retry) {
                    setState(12);
                }
            } else if (retry) {
                setState((byte) 1);
            }
        } else {
            boolean extra = false;
            // For a non-zero variant with no chips left, counters[4] == 1 and a seat value below
            // the LEVEL_TABLE cost lead to state 14 without finishing the game. Otherwise the game
            // is finished and state 15 follows.
            if (gameState.variant != 0) {
                if (counters[4] == 1) {
                    int cost = LEVEL_TABLE[counters[6]][4];
                    if (cardData[currentSeat][1] < cost) {
                        if (retry) {
                            setState((byte) 14);
                            SoundPlayer.playSound(0, 2,
                                    1, soundOn ? 100 : 0, 0);
                        }
                        return;
                    }
                }
                exitRequested = false;
                if (retry) {
                    gameState.finish();
                    setState((byte) 15);
                }
                return;
            }
            if (gameState.gameType == 1) {
                // The current attemptIndex picks the bonus pair, provided it does not exceed the
                // column-6 cap. For example, attemptIndex 2 reads columns 9 and 10, and a value
                // above the cap counts a failure instead. attemptIndex is not advanced here.
                if (!firstAttempt) {
                    int tier = counters[6];
                    int maxTier = costTable[tier][6];
                    if (attemptIndex <= maxTier) {
                        bonus = costTable[tier][7 + (attemptIndex - 1) * 2];
                        bonusB = costTable[tier][7 + (attemptIndex - 1) * 2
                                + 1];
                        extra = true;
                    }
                    if (extra) {
                        exitStep++;
                    } else {
                        failCount++;
                    }
                }
            } else {
                // Other game types allow a further attempt while attemptIndex is at most 3. When
                // counters[4] is 2 only attempt 1 qualifies, and a type-2 first attempt also
                // clears bonus.
                if (gameState.gameType == 2 && firstAttempt) {
                    bonus = 0;
                }
                if (attemptIndex <= 3) {
                    if (counters[4] == 2) {
                        if (attemptIndex == 1) {
                            extra = true;
                        }
                    } else {
                        extra = true;
                    }
                }
            }
            // A granted attempt leads to state 13 with sound 1, and a refused one to state 14 with
            // sound 2. Both happen only on retry.
            if (extra) {
                if (retry) {
                    setState((byte) 13);
                    SoundPlayer.playSound(0, 1, 1, soundOn ? 100 : 0,
                            0);
                }
            } else if (retry) {
                setState((byte) 14);
                SoundPlayer.playSound(0, 2, 1, soundOn ? 100 : 0,
                        0);
            }
            columnCount = 1;
        }
    }

    /**
     * Opens a slide panel only from phases 7 to 9, and only when a slide was requested or cancel
     * was pressed. The current phase is saved in difficulty so the panel can return to it later.
     */
    private void beginSlide() throws Exception {
        if ((!Table.slideRequested && cancelPressed != true)
                || phase < 7 || phase > 9) {
            return;
        }
        menuCursor = 0;
        difficulty = phase;
        // Cancel takes priority and opens state 22. A slide request opens state 21.
        if (cancelPressed == true) {
            setState((byte) 22);
        } else if (!Table.slideRequested) {
            return;
        } else {
            setState((byte) 21);
            // In the leftSoftCount 1 layout the panel only moves horizontally, so menuSelection is
            // left untouched. Both paths start at SaveLayout.startX with a step of 32.
            if (leftSoftCount == 1) {
                centerX = SaveLayout.startX;
                menuCount = 32;
                return;
            }
        }
        centerX = SaveLayout.startX;
        menuSelection = SaveLayout.startY;
        menuCount = 32;
    }

    /**
     * Draws nothing unless needsRedraw is set. The leftSoftCount 1 layout shows a three-choice
     * prompt for the current level, and the other layout shows that level's information text, both
     * anchored at centerX so the text moves with the slide.
     */
    private void drawMainMenu(Graphics g) throws Exception {
        if (needsRedraw) {
            SpriteSheet spr_sel = frameSprites[7];
            SpriteSheet spr_menu1 = extraSprites[18];
            SpriteSheet font1 = fonts[0];
            SpriteSheet spr_hud1 = extraSprites[8];
            int clip_w = screenWidth() - 30;
            String title;
            if (leftSoftCount == 1) {
                setColor(0);
                fillRect(0, 240 - 90, screenWidth(), 100);
                spr_sel.setCurrentLayer(0);
                g.setClip(0, 240 - 115, screenWidth(), 462);
                spr_sel.paintFrameParts(g, 0, 240, 100, 0, 0, 0);
                g.setClip(0, 0, screenWidth(), screenHeight());
                spr_menu1.setCurrentLayer(1);
                spr_menu1.paintFrameParts(g, 4, 240, 320, 0, 0, 0);
                spr_menu1.paintFrameParts(g, 5, 240, 375, 0, 0, 0);
                spr_menu1.paintFrameParts(g, 3, 240, 100 + 191, 0, 0, 0);
                // The prompt texts are offset from level 11; for example, currentLevel 12 gives
                // idx 1 and text 368. That name is then substituted into template 382.
                int idx = currentLevel - 11;
                String title2 = getText(367 + idx);
                title = getText(354);
                String msg2 = formatTemplate(getText(382), new String[]{title2});
                short[] cache = font1.computeLineBreaks(msg2, clip_w);
                drawLabel(fonts[3], 4, title, 50, 230, 36);
                font1.setCurrentLayer(1);
                font1.drawLines(g, msg2, cache, centerX, SaveLayout.titleY - 55, 0,
                        -1, 17);
                drawButtonColumn(240, SaveLayout.listY - 40, 3, 6, 7,
                        hudSprites[8].getAnchorX(7), hudSprites[8].getAnchorY(7));
                // Entries sit 45 pixels apart starting at listY - 40, so entry 2 is drawn at listY
                // + 50. The entry at menuCursor uses palette 1.
                for (int i = 0; i < 3; ++i) {
                    if (i == menuCursor) {
                        font1.setCurrentLayer(1);
                    } else {
                        font1.setCurrentLayer(0);
                    }
                    String label = getText(383 + i);
                    // the selected entry blinks while the timeout is running
                    if ((!timedOut) || i != menuCursor || blink(100)) {
                        font1.drawText(g, label, centerX,
                                SaveLayout.listY - 40 + i * 45, 17);
                    }
                }
            } else {
                setColor(0);
                fillRect(0, 240 - 90, screenWidth(), 100);
                spr_sel.setCurrentLayer(0);
                g.setClip(0, 240 - 115, screenWidth(), 462);
                spr_sel.paintFrameParts(g, 0, 240, 100, 0, 0, 0);
                g.setClip(0, 0, screenWidth(), screenHeight());
                spr_menu1.setCurrentLayer(1);
                spr_menu1.paintFrameParts(g, 4, 240, 320, 0, 0, 0);
                spr_menu1.paintFrameParts(g, 5, 240, 375, 0, 0, 0);
                // In this layout the HUD frame follows menuSelection, which the slide handlers
                // move along with centerX.
                spr_hud1.paintFrame(g, 1, menuSelection, 820, 0);
                title = getText(355);
                String msg = getText(356 + currentLevel);
                String msg2 = getText(408 + currentLevel);
                short[] cache = font1.computeLineBreaks(msg2, clip_w);
                drawLabel(fonts[3], 4, title, 50, 230, 36);
                font1.setCurrentLayer(1);
                font1.drawText(g, msg, centerX - 30, SaveLayout.titleY + 15, 17);
                font1.setCurrentLayer(0);
                font1.drawLines(g, msg2, cache, centerX - 30, SaveLayout.bodyY + 25, 0,
                        -1, 17);
                // An exception while drawing the blinking prompt is printed rather than thrown to
                // the caller.
                try {
                    if (blink(500)) {
                        drawLabelAt(fonts[0], 0, getText(464),
                                screenWidth() >> 1, 640 - 4, screenWidth() - 16, 50, 0, 17);
                    }
                } catch (Exception dex) {
                    dex.printStackTrace();
                }
            }
        }
    }

    /**
     * Draws only when needsRedraw is set. With infoIndex at -1 it lists buttonCount labels for the
     * cursor to move through; otherwise it shows the icon text, state text and label of the
     * selected button.
     */
    private void drawInfoPanel(Graphics g) throws Exception {
        if (needsRedraw) {
            SpriteSheet spr_sel = frameSprites[7];
            SpriteSheet spr_menu1 = extraSprites[18];
            SpriteSheet font1 = fonts[0];
            SpriteSheet spr_hud1 = extraSprites[8];
            // Character spacing is cut to one eighth for this panel, for example 16 to 2, and
            // restored at the end of the method.
            int msg_w = font1.getHalfWidth();
            font1.setHalfWidth(msg_w >> 3);
            setColor(0);
            fillRect(0, 240 - 115, screenWidth(), 368 >> 1);
            spr_sel.setCurrentLayer(0);
            spr_sel.paintFrameParts(g, 0, 240, 100, 0, 0, 0);
            g.setClip(0, 0, screenWidth(), screenHeight());
            spr_menu1.setCurrentLayer(1);
            spr_menu1.paintFrameParts(g, 4, 240, 320, 0, 0, 0);
            spr_menu1.paintFrameParts(g, 5, 240, 375 + 88, 0, 0, 0);
            int clip_w = screenWidth();
            clip_w -= 2;
            spr_hud1.paintFrame(g, 1, menuSelection, 814, 0);
            String msg;
            String title = getText(386);
            drawLabel(fonts[3], 4, title, 5, 230, 36);
            if (infoIndex == -1) {
                msg = getText(387);
                short[] cache = font1.computeLineBreaks(msg, clip_w);
                font1.setCurrentLayer(0);
                font1.drawLines(g, msg, cache, centerX - 30, SaveLayout.titleY + 2 - 50,
                        0, -1, 17);
                for (int i = 0; i < buttonCount; ++i) {
                    font1.computeLineBreaks(getText(buttonLabelIds[i]), clip_w);
                }
                drawButtonColumn(centerX - 195 + (hudSprites[8].getAnchorY(10) >> 1) - 47,
                        480 - 143, buttonCount, 6, 10, 37, 320);
                int msg_x = centerX - 195;
                int msg_y = 480 - 139;
                // Rows begin at y 341 and step down by 43 pixels each. Each row wraps to a width
                // of 478, and the selected row blinks while timedOut is set.
                for (int i = 0; i < (buttonCount); ++i) {
                    if (i == (menuCursor)) {
                        font1.setCurrentLayer(1);
                    } else {
                        font1.setCurrentLayer(0);
                    }
                    msg = getText(buttonLabelIds[i]);
                    short[] cache_1 = font1.computeLineBreaks(msg, 640 - 162);
                    if (!timedOut || i != (menuCursor) || blink(100)) {
                        font1.drawLines(g, msg, cache_1, msg_x - 10,
                                msg_y, 0, -1, 16);
                    }
                    msg_y += 43;
                }
            } else {
                spr_menu1.paintFrameParts(g, 3, 240, 165, 0, 0, 0);
                msg = getText(buttonIconIds[infoIndex]);
                short[] cache = font1.computeLineBreaks(msg, clip_w);
                font1.setCurrentLayer(0);
                font1.drawLines(g, msg, cache, centerX - 30,
                        SaveLayout.titleY + 20, 0, -1, 3);
                font1.setCurrentLayer(0);
                // The detail line joins the button's state text, a space and its label, and is
                // drawn 60 pixels below the icon text.
                msg = new StringBuffer().append(getText(buttonStates[infoIndex])).append(
                        " ").append(buttonLabels[infoIndex]).toString();
                font1.drawLines(g, msg, font1.computeLineBreaks(msg, clip_w),
                        centerX - 30, SaveLayout.titleY + 80, 0, -1, 3);
            }
            font1.setHalfWidth(msg_w);
        }
    }

    /**
     * Advances the slide by menuCount each call. When sliding out pushes centerX past
     * SaveLayout.startX, centerX is reset there and setState restores the phase saved by
     * beginSlide. Sliding in stops at SaveLayout.endX, or endX + 30 in the second layout.
     */
    private void updateSlideMenu() throws Exception {
        centerX -= menuCount;
        if (leftSoftCount == 1) {
            if (centerX <= SaveLayout.endX) {
                centerX = SaveLayout.endX;
            } else if (centerX > SaveLayout.startX) {
                centerX = SaveLayout.startX;
                setState(difficulty);
            }
            needsRedraw = true;
        } else {
            if (centerX <= SaveLayout.endX + 30) {
                centerX = SaveLayout.endX + 30;
            } else if (centerX > SaveLayout.startX) {
                centerX = SaveLayout.startX;
                setState(difficulty);
            }
            // menuSelection moves opposite to centerX and is kept between SaveLayout.startY and
            // 30.
            menuSelection += menuCount;
            if (menuSelection >= 30) {
                menuSelection = 30;
            } else if (menuSelection < SaveLayout.startY) {
                menuSelection = SaveLayout.startY;
            }
            needsRedraw = true;
        }
        // While keys 18, 5 and 11 are all inactive, and the timeout window has not lapsed, only
        // navigation happens. Keys 1 or 8 move the cursor up and keys 2 or 14 move it down,
        // wrapping within 0 to 2.
        if (Rng.keyStates[18] >= 0 && Rng.keyStates[5] >= 0 && Rng.keyStates[11] >= 0
                && (!timedOut || (System.currentTimeMillis() - lastInputTime) <= 500L)) {
            if (Rng.keyStates[1] >= 0 && Rng.keyStates[8] >= 0) {
                if (Rng.keyStates[2] < 0 || Rng.keyStates[14] < 0) {
                    clearKeys();
                    menuCursor++;
                    if (menuCursor > 2) {
                        menuCursor = 0;
                    }
                    needsRedraw = true;
                }
            } else {
                clearKeys();
                menuCursor--;
                if (menuCursor < 0) {
                    menuCursor = 2;
                }
                needsRedraw = true;
            }
            return;
        }
        // Otherwise the current choice is confirmed: keys are cleared, the slide request is
        // dropped and Table.returnMode is set to 3.
        clearKeys();
        Table.returnMode = 3;
        Table.slideRequested = false;
        if (leftSoftCount == 1) {
            // Choice 0 marks the level as seen, saves, and leaves through screen 25 without
            // sliding back. Choice 1 marks it declined, and choice 2 marks it seen and asks for a
            // save. Both of those slide the panel out.
            if (menuCursor == 0) {
                debugMode = true;
                // Each level owns one bit; for example, currentLevel 12 sets bit value 4096.
                int mask = 1 << currentLevel;
                Table.seenMask |= mask;
                saveBankroll();
                int idx = currentLevel - 11;
                // tierOf must run before tierIndex, because tierIndex reads the worldIndex that
                // tierOf's result is stored in.
                worldIndex = tierOf(idx);
                levelIndex = tierIndex(idx);
                nextState = 33;
                loadStep = 1;
                setState(25);
                currentIndex = -1;
            } else {
                if (menuCursor == 1) {
                    int mask = 1 << currentLevel;
                    Table.declinedMask |= mask;
                } else {
                    int mask = 1 << currentLevel;
                    Table.seenMask |= mask;
                    Table.saveRequested = true;
                }
                menuCount = -32;
            }
        } else {
            menuCount = -32;
        }
        timedOut = false;
    }

    /**
     * Moves like the second layout of updateSlideMenu. Finishing the slide-out hands the saved
     * phase to changeState instead of setState and clears cancelPressed.
     */
    private void updateSlideUp() throws Exception {
        centerX -= menuCount;
        if (centerX <= SaveLayout.endX + 30) {
            centerX = SaveLayout.endX + 30;
        } else if (centerX > SaveLayout.startX) {
            centerX = SaveLayout.startX;
            changeState(difficulty, true);
            cancelPressed = false;
        }
        menuSelection += menuCount;
        if (menuSelection >= 30) {
            menuSelection = 30;
        } else if (menuSelection < SaveLayout.startY) {
            menuSelection = SaveLayout.startY;
        }
        needsRedraw = true;
        if (Rng.keyStates[5] >= 0 && Rng.keyStates[11] >= 0
                && (!timedOut || (System.currentTimeMillis() - lastInputTime) <= 500L)) {
            // With key 19 inactive, keys 1/8 and 2/14 move the cursor within 0 to buttonCount - 1,
            // wrapping at both ends. With key 19 active, the list slides out and a detail view
            // returns to the list.
            if (Rng.keyStates[19] >= 0) {
                if (Rng.keyStates[1] >= 0 && Rng.keyStates[8] >= 0) {
                    if (Rng.keyStates[2] < 0 || Rng.keyStates[14] < 0) {
                        menuCursor++;
                        if (menuCursor > buttonCount - 1) {
                            menuCursor = 0;
                        }
                        needsRedraw = true;
                    }
                } else {
                    menuCursor--;
                    if (menuCursor < 0) {
                        menuCursor = buttonCount - 1;
                    }
                    needsRedraw = true;
                }
            } else if (infoIndex == -1) {
                menuCount = -32;
            } else {
                infoIndex = -1;
            }
            return;
        }
        // Confirming from the list opens the details of the button under the cursor. Confirming
        // from the details slides the panel out.
        if (infoIndex == -1) {
            infoIndex = menuCursor;
        } else {
            menuCount = -32;
        }
        timedOut = false;
    }

    // tier that a global level index falls into
    private static int tierOf(int globalIdx) {
        // Index values are compared against running sums of codeKinds. For example, with
        // tiers of 4 and 5 levels, index 6 falls in tier 1. Negative indexes and those beyond the
        // third tier give 0.
        int t = 0;
        if (globalIdx >= 0) {
            if (globalIdx < codeKinds[0])
                t = 0;
            else if (globalIdx < codeKinds[0] + codeKinds[1])
                t = 1;
            else if (globalIdx < (codeKinds[0] + codeKinds[1]
                    + codeKinds[2]))
                t = 2;
        }
        return t;
    }

    // position of a global level index within the current tier
    private static int tierIndex(int globalIdx) {
        // Subtracts the sizes of the tiers before worldIndex. Continuing the example, tier 1 and
        // index 6 give 6 - 4 = 2; a worldIndex outside 0 to 2 yields 0.
        int idx = 0;
        if (worldIndex == 0)
            idx = globalIdx;
        else if (worldIndex == 1)
            idx = globalIdx - codeKinds[0];
        else if (worldIndex == 2)
            idx = globalIdx - (codeKinds[0] + codeKinds[1]);
        return idx;
    }


/**
 * Builds the betting buttons for the local seat, rounds bet amounts to chip units, loads and frees
 * sprite, palette and text resources in numbered steps, and moves through a scripted text sequence
 * in response to keys. layoutButtons fills the shared button arrays from gameState and passes
 * every amount it shows through snapPosition. startState arms a loading sequence through dragX,
 * dragY and dragSpeed. runStep must then be called repeatedly, doing one step per call, and each
 * resource pack it opens stays open across the steps that read from it. resetState drops what that
 * sequence built, and handleKey moves currentIndex through lineKinds, resetting script state when
 * the line kind changes.
 */
   static SpriteSheet[] spareSprites;
   static int tickCount;
   static int frameCounter;
   static int pendingAttacker;
   static int menuCodeB;
   /**
    * Id of the loading sequence set by startState; runStep only has steps for id 1.
    */
   public static int dragX;
   /**
    * Index of the next step runStep will perform; it restarts at 0 on every startState call.
    */
   public static int dragY;
   /**
    * Number of steps in the running sequence; runStep stops advancing dragY once it reaches this
    * value. Only sequence 1 sets it, to 32, matching steps 0 to 31.
    */
   public static int dragSpeed;
   /**
    * Becomes true when the running sequence has passed its last step. After that, runStep keeps
    * repeating the step at dragY instead of moving on.
    */
   public static boolean rightHeld;
   public static boolean overlayOn;
   public static boolean clearScreen;
   public static boolean autoMode;
   private static int choiceCount2; // number of pages built in page mode 1
   private static String currentText;
   /**
    * Kind of each script line, indexed like currentIndex. The value 100 marks a line that
    * handleKey turns into -1 on first visit, and neither value triggers a script reset.
    */
   private static byte[] lineKinds;
   private static AnimatedSprite[] cursors;
   public static int currentScript;
   private static int exitState;
   public static int cursorSlot;

   /**
    * Fills the button arrays for the current betting stage, reading the local seat as seats[0].
    * Stage 1 and stages 2 and 3 give four buttons, stage 4 gives three, and any other stage leaves
    * the arrays as they were.
    */
   private void layoutButtons() {
      Seat me = gameState.seats[0];
      int menuId = gameState.getStage();
      // The amount still needed to match the highest bet. Zero selects the alternative text ids
      // 400 and 401 for every label below, otherwise 398 and 399 are used.
      int minBet = gameState.currentBet - me.spent;
      int layout = gameState.pot;
      // Random pot-relative raise: a value from Rng.range between half the pot and the
      // full pot, plus the call amount, rounded without favouring the upper step.
      int potBet = snapPosition(Rng.range(layout >> 1, layout) + minBet, false);
      int share;
      int bigBet;
      int bigBetLabel;
      // The large raise is three quarters of the pot with fewer than three active players,
      // otherwise two thirds. For example, a pot of 120 gives 60 + 30 = 90 heads-up and 240 / 3 =
      // 80 otherwise, both then rounded upward on a tie.
      if(gameState.activePlayers < 3) {
         share = (layout >> 1) + (layout >> 2);
         bigBet = snapPosition(share + minBet, true);
         bigBetLabel = 404;
      } else {
         share = (layout << 1) / 3;
         bigBet = snapPosition(share + minBet, true);
         bigBetLabel = 405;
      }

      // Quarter-pot raise, used only by the second button of stages 2 and 3 when the seat has more
      // than two rivals.
      int smallBet = snapPosition((layout >> 2) + minBet, false);
      switch(menuId) {
      case 1:
         buttonCount = 4;
         buttonLabelIds[0] = 388;
         buttonLabelIds[1] = 390;
         buttonLabelIds[2] = 389;
         buttonLabelIds[3] = 391;
         buttonIconIds[0] = 393;
         buttonIconIds[1] = 395;
         buttonIconIds[2] = 394;
         buttonIconIds[3] = 396;
         if(minBet == 0) {
            buttonLabels[0] = Rng.getText(400);
         } else {
            buttonLabels[0] = Rng.getText(398);
         }

         buttonStates[0] = 402;
         if(minBet == 0) {
            buttonLabels[1] = (new StringBuffer()).append(Rng.getText(401)).append(" ").append(formatMoney(potBet)).append(".").toString();
         } else {
            buttonLabels[1] = (new StringBuffer()).append(Rng.getText(399)).append(" ").append(formatMoney(potBet)).append(".").toString();
         }

         buttonStates[1] = 403;
         if(minBet == 0) {
            buttonLabels[2] = (new StringBuffer()).append(Rng.getText(401)).append(" ").append(formatMoney(potBet)).append(".").toString();
         } else {
            buttonLabels[2] = (new StringBuffer()).append(Rng.getText(399)).append(" ").append(formatMoney(potBet)).append(".").toString();
         }

         buttonStates[2] = 403;
         if(minBet == 0) {
            buttonLabels[3] = (new StringBuffer()).append(Rng.getText(401)).append(" ").append(formatMoney(bigBet)).append(".").toString();
         } else {
            buttonLabels[3] = (new StringBuffer()).append(Rng.getText(399)).append(" ").append(formatMoney(bigBet)).append(".").toString();
         }

         buttonStates[3] = bigBetLabel;
         break;
      case 2:
      case 3:
         buttonCount = 4;
         buttonLabelIds[0] = 388;
         buttonLabelIds[1] = 392;
         buttonLabelIds[2] = 389;
         buttonLabelIds[3] = 391;
         buttonIconIds[0] = 393;
         buttonIconIds[1] = 397;
         buttonIconIds[2] = 394;
         buttonIconIds[3] = 396;
         if(minBet == 0) {
            buttonLabels[0] = Rng.getText(400);
         } else {
            buttonLabels[0] = Rng.getText(398);
         }

         buttonStates[0] = 402;
         // With more than two rivals the second button offers the quarter-pot raise with state
         // 406. Otherwise it shows the same check-or-call text as the first button, with state
         // 407.
         if(me.countRivals() > 2) {
            if(minBet == 0) {
               buttonLabels[1] = (new StringBuffer()).append(Rng.getText(401)).append(" ").append(formatMoney(smallBet)).append(".").toString();
            } else {
               buttonLabels[1] = (new StringBuffer()).append(Rng.getText(399)).append(" ").append(formatMoney(smallBet)).append(".").toString();
            }

            buttonStates[1] = 406;
         } else {
            if(minBet == 0) {
               buttonLabels[1] = Rng.getText(400);
            } else {
               buttonLabels[1] = Rng.getText(398);
            }

            buttonStates[1] = 407;
         }

         if(minBet == 0) {
            buttonLabels[2] = (new StringBuffer()).append(Rng.getText(401)).append(" ").append(formatMoney(potBet)).append(".").toString();
         } else {
            buttonLabels[2] = (new StringBuffer()).append(Rng.getText(399)).append(" ").append(formatMoney(potBet)).append(".").toString();
         }

         buttonStates[2] = 403;
         if(minBet == 0) {
            buttonLabels[3] = (new StringBuffer()).append(Rng.getText(401)).append(" ").append(formatMoney(bigBet)).append(".").toString();
         } else {
            buttonLabels[3] = (new StringBuffer()).append(Rng.getText(399)).append(" ").append(formatMoney(bigBet)).append(".").toString();
         }

         buttonStates[3] = bigBetLabel;
         break;
      // The final stage drops the second button, so the potBet and bigBet buttons move up one slot
      // and buttonCount shrinks to 3.
      case 4:
         buttonCount = 3;
         buttonLabelIds[0] = 388;
         buttonLabelIds[1] = 389;
         buttonLabelIds[2] = 391;
         buttonIconIds[0] = 393;
         buttonIconIds[1] = 394;
         buttonIconIds[2] = 396;
         if(minBet == 0) {
            buttonLabels[0] = Rng.getText(400);
         } else {
            buttonLabels[0] = Rng.getText(398);
         }

         buttonStates[0] = 402;
         if(minBet == 0) {
            buttonLabels[1] = (new StringBuffer()).append(Rng.getText(401)).append(" ").append(formatMoney(potBet)).append(".").toString();
         } else {
            buttonLabels[1] = (new StringBuffer()).append(Rng.getText(399)).append(" ").append(formatMoney(potBet)).append(".").toString();
         }

         buttonStates[1] = 403;
         if(minBet == 0) {
            buttonLabels[2] = (new StringBuffer()).append(Rng.getText(401)).append(" ").append(formatMoney(bigBet)).append(".").toString();
         } else {
            buttonLabels[2] = (new StringBuffer()).append(Rng.getText(399)).append(" ").append(formatMoney(bigBet)).append(".").toString();
         }

         buttonStates[2] = bigBetLabel;
      }

   }

   // Rounds a bet to the chip unit above the minimum raise, capped at what the player can put in.
   private int snapPosition(int amount, boolean roundUp) {
      // Smallest legal raise: the call amount for player plus the table's minimum raise. Any
      // amount below it is lifted to exactly this value.
      int minBet = gameState.currentBet - player.spent + gameState.minRaise;
      int chipInc = gameState.smallBlind;
      // Upper cap applied after rounding, so a rounded result never exceeds the player's chips
      // plus what they have already put in this turn.
      int maxBet = player.getChips() + player.turnTotal;
      int result = 0;
      if(amount < minBet) {
         result = minBet;
      } else {
         int remainder = amount - minBet;
         int base = minBet;
         // Strips whole chip units until at most one unit remains above base. For example, minBet
         // 50, unit 20 and amount 95 leave remainder 5 with base 90.
         while(remainder > chipInc) {
            remainder -= chipInc;
            base += chipInc;
         }

         // A remainder above half a unit rounds up to the next unit, an exact half rounds up only
         // when roundUp is set, and anything smaller rounds down. In the example, remainder 5 is
         // below 10, so the result is 90.
         if(remainder >= chipInc >> 1 && (remainder != chipInc >> 1 || roundUp)) {
            if(remainder > chipInc >> 1 || remainder == chipInc >> 1 && roundUp) {
               result = base + chipInc;
            }
         } else {
            result = base;
         }
      }

      if(result > maxBet) {
         result = maxBet;
      }

      return result;
   }

   // Begins a staged loading sequence that runStep advances one step at a time.
   private static void startState(int state) {
      // Clears the finished flag and the step index so runStep begins again at step 0 of the
      // chosen sequence.
      rightHeld = false;
      debugMode2 = true;
      dragY = 0;
      dragX = state;
      switch(dragX) {
      // Case 1 deliberately falls through so that it also sets the overlay and clear-screen flags
      // that every other sequence id gets.
      case 1:
         dragSpeed = 32;
      default:
         overlayOn = true;
         clearScreen = true;
      }
   }

   /**
    * Performs the single step of sequence 1 named by dragY, then advances dragY. Steps 1 and 2
    * have no case and only advance the counter. Each openPack is paired with a later closePack,
    * and every readEntry in between reads from that open pack, so steps must not be reordered
    * across those boundaries.
    */
   private void runStep() {
      if(dragX == 1) {
         switch(dragY) {
         case 0:
            // Debug and preview runs reset the game before loading, and other runs only unload
            // sprites. Failures are printed and the sequence continues.
            if(debugMode || inPreview) {
               try {
                  resetGame(true);
               } catch (Exception e) {
                  e.printStackTrace();
               }
            } else {
               try {
                  releaseSprites();
               } catch (Exception e) {
                  e.printStackTrace();
               }
            }

            Rng.openPack("/2");
            break;
         case 3:
            // fonts[3] is reused rather than created, so it must already exist. In preview mode
            // only image 6 is skipped as well as 3 and 5, and debug mode skips only 3 and 5.
            fonts[3].loadFrames(Rng.readEntry(3), 0);
            if(!inPreview) {
               fonts[3].createFrameImages(6, 1, -1, -1);
               if(!debugMode) {
                  fonts[3].createFrameImages(3, 1, -1, -1);
                  fonts[3].createFrameImages(5, 1, -1, -1);
               }
            }

            fonts[3].clearPixelCache();
            break;
         case 4:
            if(!inPreview) {
               fonts[0].loadFrames(Rng.readEntry(0), 0);
               fonts[0].createFrameImages(7, 1, -1, -1);
               if(!debugMode) {
                  fonts[0].createFrameImages(11, 1, -1, -1);
                  fonts[0].createFrameImages(5, 1, -1, -1);
                  fonts[0].createFrameImages(4, 1, -1, -1);
               }

               fonts[0].clearPixelCache();
            }

            // fonts[0] is shared into extraSprites[2] and fonts[4] even in preview mode, where
            // this step does not reload it.
            extraSprites[2] = fonts[0];
            fonts[4] = fonts[0];
            break;
         case 5:
            Rng.closePack();
            break;
         case 6:
            Rng.openPack("/17");
            actorQueue[3] = new SpriteSheet();
            actorQueue[3].loadFrames(Rng.readEntry(1), 0);
            actorQueue[3].createFrameImages(0, 0, -1, -1);
            actorQueue[3].clearPixelCache();
            break;
         case 7:
            actorQueue[5] = new SpriteSheet();
            actorQueue[5].loadFrames(Rng.readEntry(2), 0);
            actorQueue[5].createFrameImages(0, 0, -1, -1);
            actorQueue[5].clearPixelCache();
            Rng.closePack();
            break;
         case 8:
             Rng.openPack("/13");
             extraSprites[14] = new SpriteSheet();
             extraSprites[14].loadFrames(Rng.readEntry(0), 0);
             extraSprites[14].createFrameImages(0, 0, -1, -1);
             extraSprites[14].clearPixelCache();
             extraSprites[14].setCurrentLayer(0);
            break;
         case 9:
             extraSprites[15] = new SpriteSheet();
             extraSprites[15].loadFrames(Rng.readEntry(7), 0);
             extraSprites[15].createFrameImages(1, 0, -1, -1);
             extraSprites[15].clearPixelCache();
             extraSprites[15].setCurrentLayer(1);
             extraSprites[16] = new SpriteSheet();
             extraSprites[16].loadFrames(Rng.readEntry(6), 0);
             extraSprites[16].createFrameImages(0, 0, -1, -1);
             extraSprites[16].clearPixelCache();
             extraSprites[16].setCurrentLayer(0);
            break;
         case 10:
            // extraSprites[17] is reused rather than created, so it must exist before this step
            // runs.
            extraSprites[17].loadFrames(Rng.readEntry(10), 0);
            extraSprites[17].createFrameImages(0, 0, 14, -1);
            extraSprites[17].clearPixelCache();
            extraSprites[17].setCurrentLayer(0);
            break;
         case 11:
            if(!inPreview) {
               extraSprites[18].loadFrames(Rng.readEntry(11), 0);
               if(!debugMode) {
                  extraSprites[18].createFrameImages(0, 0, -1, -1);
                  extraSprites[18].createFrameImages(2, 0, -1, -1);
               }

               extraSprites[18].createFrameImages(3, 0, -1, -1);
               extraSprites[18].clearPixelCache();
            }
            // Closes the pack opened in step 8 whether or not the preview branch above read from
            // it.
            Rng.closePack();
            break;
         case 12:
            Rng.openPack("/9");
            extraSprites[22] = new SpriteSheet();
            extraSprites[22].loadFrames(Rng.readEntry(4), 0);
            extraSprites[22].createFrameImages(0, 0, -1, -1);
            extraSprites[22].clearPixelCache();
            break;
         case 13:
            hudSprites[9] = new SpriteSheet();
            hudSprites[9].loadFrames(Rng.readEntry(9), 0);
            hudSprites[9].createFrameImages(0, 0, -1, -1);
            hudSprites[9].clearPixelCache();
            break;
         case 14:
            extraSprites[23] = new SpriteSheet();
            extraSprites[23].loadFrames(Rng.readEntry(1), 0);
            extraSprites[23].createFrameImages(0, 0, -1, -1);
            extraSprites[23].createFrameImages(1, 0, -1, -1);
            extraSprites[23].clearPixelCache();
            extraSprites[23].setCurrentLayer(0);
            break;
         case 15:
            extraSprites[24] = new SpriteSheet();
            extraSprites[24].loadFrames(Rng.readEntry(2), 0);
            extraSprites[24].createFrameImages(0, 0, -1, -1);
            extraSprites[24].clearPixelCache();
            break;
         case 16:
            hudSprites[0] = new SpriteSheet();
            hudSprites[0].loadFrames(Rng.readEntry(0), 0);
            hudSprites[0].createFrameImages(0, 0, -1, -1);
            hudSprites[0].clearPixelCache();
            break;
         case 17:
            extraSprites[20] = new SpriteSheet();
            extraSprites[20].loadFrames(Rng.readEntry(6), 0);
            for(int i = 0; i < 7; i++){
                extraSprites[20].createFrameImages(i, 0, -1, -1);
            }
            extraSprites[20].clearPixelCache();
            extraSprites[20].setCurrentLayer(0);
            Rng.closePack();
            break;
         case 18:
            Rng.openPack("/10");
            extraSprites[37] = new SpriteSheet();
            extraSprites[37].loadFrames(Rng.readEntry(5), 0);
            break;
         case 19:
            extraSprites[38] = new SpriteSheet();
            extraSprites[38].loadFrames(Rng.readEntry(6), 0);
            break;
         case 20:
            extraSprites[39] = new SpriteSheet();
            extraSprites[39].loadFrames(Rng.readEntry(7), 0);
            break;
         case 21:
            extraSprites[40] = new SpriteSheet();
            extraSprites[40].loadFrames(Rng.readEntry(8), 0);
            break;
         case 22:
            // Steps 22 to 25 each load five palettes into one bitmap from consecutive entries: 9
            // to 13, 14 to 18, 19 to 23 and 24 to 28. A bitmap left null by its load step is
            // skipped.
            if(extraSprites[37] != null) {
               for (int i = 0; i < 5; i++) {
                  byte[] data=Rng.readEntry(i + 9);
                  extraSprites[37].setFrameOrder(i, data);
               }
            }
            break;
         case 23:
            if(extraSprites[38] != null) {
               for (int i = 0; i < 5; i++) {
                  byte[] data=Rng.readEntry(i + 14);
                  extraSprites[38].setFrameOrder(i, data);
               }
            }
            break;
         case 24:
            if(extraSprites[39] != null) {
               for (int i = 0; i < 5; i++) {
                  byte[] data=Rng.readEntry(i + 19);
                  extraSprites[39].setFrameOrder(i, data);
                }
            }
            break;
         case 25:
            if(extraSprites[40] != null) {
               for (int i = 0; i < 5; i++) {
                  byte[] data=Rng.readEntry(i + 24);
                  extraSprites[40].setFrameOrder(i, data);
               }
            }
            // Closes the pack opened at step 18, so steps 19 to 25 must all run while it is still
            // open.
            Rng.closePack();
            break;
         case 26:
            initSlots2();
            break;
         case 27:
            ensureBuffer(480, 800);
            break;
         case 28:
            Rng.openPack("/7");
            extraSprites[21] = new SpriteSheet();
            extraSprites[21].loadFrames(Rng.readEntry(1), 0);
            extraSprites[21].createFrameImages(0, 0, -1, -1);
            extraSprites[21].clearPixelCache();
            extraSprites[21].setCurrentLayer(0);
            Rng.closePack();
            break;
         case 29:
            // Debug and preview runs skip this step entirely and never open the pack.
            if(debugMode || inPreview) {
               break;
            }

            Rng.openPack("/17");
            extraSprites[6] = new SpriteSheet();
            extraSprites[6].loadFrames(Rng.readEntry(0), 0);
            extraSprites[6].createFrameImages(0, 0, -1, -1);
            extraSprites[6].clearPixelCache();
            Rng.closePack();
            break;
         case 30:
            Rng.openPack("/8");
            if(!inPreview) {
               // frameSprites[7] is reused rather than created. Preview mode does not touch it,
               // and debug mode adds only image 2.
               frameSprites[7].loadFrames(Rng.readEntry(7), 0);
               frameSprites[7].createFrameImages(2, 0, -1, -1);
               if(!debugMode) {
                  frameSprites[7].createFrameImages(1, 0, -1, -1);
                  frameSprites[7].createFrameImages(3, 0, -1, -1);
               }

               frameSprites[7].clearPixelCache();
            }

            frameSprites[5] = new SpriteSheet();
            frameSprites[5].loadFrames(Rng.readEntry(5), 0);
            frameSprites[5].createFrameImages(0, 0, -1, -1);
            if(!inPreview && !debugMode) {
               frameSprites[5].createFrameImages(1, 0, -1, -1);
               frameSprites[5].setCurrentLayer(1);
            }

            frameSprites[5].clearPixelCache();
            Rng.closePack();
            break;
         case 31:
            try {
               // For the last world the text section is 14 + levelIndex and loaded without
               // unloading first. Other worlds unload section 1 and load the section that
               // levelLayouts lists for the world and level. Errors are printed and the sequence
               // still advances.
               if(worldIndex == levelSizes.length - 1) {
                  Rng.loadText(langCode, 1, 14 + levelIndex);
               } else {
                  Rng.unloadText(langCode, 1);
                  Rng.loadText(langCode, 1, levelLayouts[worldIndex][levelIndex]);
               }
            } catch (Exception e) {
               e.printStackTrace();
               System.out.println((new StringBuffer()).append("Error loading text : ").append(e.getMessage()).toString());
            }
            break;
         }
      }

      // Once dragY reaches dragSpeed the finished flag freezes the counter at its final value.
      if(!rightHeld) {
         ++dragY;
         if(dragY >= dragSpeed) {
            rightHeld = true;
         }
      }

   }

   // Adds an image at the target layer for every part of the group's frames that lacks one.
   static void ensureEntries(SpriteSheet bitmap, int group, int target) {
      // When the bitmap has an active remap table, each part index is translated through it before
      // its image is looked up.
      int remapIndex = bitmap.getSequence();

      for(int i = 0; i < bitmap.getSequenceLength(group); ++i) {
         int frame = bitmap.getSequenceFrame(group, i);

         for(int j = 0; j < bitmap.getPartCount(frame); ++j) {
            int part = bitmap.getPartImage(frame, j);
            if(remapIndex >= 0) {
               part = bitmap.frameOrder[remapIndex][part];
            }

            // Only missing images are added, so calling this again on the same group and target
            // adds nothing new.
            if(bitmap.getFrameImage(part, target) == null) {
               bitmap.createFrameImages(target, part, part, -1);
            }
         }
      }

   }

    // Drops the image at the target layer of every part of the group's frames, the inverse of ensureEntries.
    static void releaseFrame(SpriteSheet sprite, int animIndex, int layerIndex) {
        int remapIndex = sprite.getSequence();
        for (int j = 0; j < sprite.getSequenceLength(animIndex); j++) {
            int frameIndex = sprite.getSequenceFrame(animIndex, j);
            for (int k = 0; k < sprite.getPartCount(frameIndex); k++) {
                int tileIndex = sprite.getPartImage(frameIndex, k);
                if (remapIndex >= 0) {
                    tileIndex = sprite.frameOrder[remapIndex][tileIndex];
                }
                if (sprite.getFrameImage(tileIndex, layerIndex) != null) {
                    sprite.clearFrameImage(layerIndex, tileIndex);
                }
            }
        }
    }

   /**
    * Undoes what sequence 1 loaded. Shared bitmaps that runStep reused have only their added
    * layers removed through clearSprite, while bitmaps that runStep created are dropped by nulling
    * their slots.
    */
   private static void resetState() {
      fonts[0].clearPixelCache();
      extraSprites[2] = null;
      clearSprite(fonts[3], 6);
      clearSprite(fonts[3], 3);
      clearSprite(fonts[3], 5);
      clearSprite(fonts[0], 11);
      clearSprite(fonts[0], 7);
      actorQueue[3] = null;
      actorQueue[5] = null;
      clearSprite(extraSprites[18], 0);
      clearSprite(extraSprites[18], 2);
      clearSprite(extraSprites[18], 3);
      clearSprite(frameSprites[7], 1);
      clearSprite(frameSprites[7], 2);
      clearSprite(frameSprites[7], 3);
      hudSprites[9] = null;
      hudSprites[0] = null;
      clearSprite(extraSprites[17], 0);
      extraSprites[22] = null;
      extraSprites[23] = null;
      extraSprites[24] = null;
      extraSprites[37] = null;
      extraSprites[38] = null;
      extraSprites[39] = null;
      extraSprites[40] = null;
      extraSprites[21] = null;
      extraSprites[6] = null;
      extraSprites[20] = null;
      extraSprites[14] = null;
      frameSprites[5] = null;
      extraSprites[15] = null;
      extraSprites[16] = null;
      cursors = null;
      effects = null;
      releaseBuffer();
      releaseTable();

      // Drops the first nine pooled items; the pool must hold at least nine slots.
      for(int i = 0; i < 9; ++i) {
         itemPool[i] = null;
      }

      try {
         Rng.collectGarbage();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   private void handleKey(int key) {
      int before = currentIndex;
      // Keys 8 and 1 only move the choice highlight back by one, and only while a choice is shown
      // and not already at the first option.
      if(key == 8 || key == 1) {
         if(autoPlay2 && choiceSelected > 0) {
            dirtyMask |= 512;
            --choiceSelected;
         }
      } else if(key != 12 && key != 4 && key != 2 && key != 14) {
         // Keys 5 and 11 confirm. If the script was still animating, the first press finishes or
         // completes the current step instead of moving on.
         if((key == 5 || key == 11) && currentIndex <= choiceCount2 - 1) {
            boolean stepped = false;
            if(animStep != 5 && animStep != 3) {
               stepped = stepScript();
            }

            if(animStep == 5 && exitState == currentIndex || animStep == 6) {
               // With canRedo set, confirming reveals text up to the first '#' character, or the
               // whole text if there is none, instead of leaving the line.
               if(canRedo) {
                  int hashPos;
                  if((hashPos = currentText.indexOf(35)) == -1) {
                     hashPos = currentText.length();
                  }

                  charIndex2 = hashPos;
               } else {
                  actionState = animStep == 6?actionState:0;
               }
            } else if(currentIndex < choiceCount2 - 1) {
               if(canRedo) {
                  charIndex2 = currentText.length();
               } else {
                  ++currentIndex;
                  if(exitState < currentIndex) {
                     exitState = currentIndex;
                  }
               }
            } else if(canRedo) {
               charIndex2 = currentText.length();
            } else {
               // Confirming past the last line unlocks the current world and level. Debug runs
               // then clear lastStateFlag and restore from the save, while normal runs save and
               // switch to state 35.
               unlockFlag(worldIndex, levelIndex);
               if(debugMode) {
                  lastStateFlag = -1;
                  initFromSave();
               }
               else {
                  saveRecord();
                  setState(35);
               }
            }
         }
      } else if(anchorIndex >= currentIndex && (key == 12 || key == 4) && currentIndex < choiceCount2 - 1) {
         ++currentIndex;
         if(exitState < currentIndex) {
            exitState = currentIndex;
         }

         if((flags2 & 0x8000) != 0) {
            flags2 &= ~0x8000;
         }
      } else if(currentIndex <= choiceCount2 - 1) {
         boolean stepped = false;
         if(animStep != 5 && animStep != 3) {
            stepped = stepScript();
         }

         if(animStep == 5 && exitState == currentIndex || animStep == 6) {
            if(autoPlay2 && choiceSelected < choiceMax) {
               dirtyMask |= 512;
               ++choiceSelected;
            } else {
               actionState = animStep == 6?actionState:0;
            }
         } else if(currentIndex < choiceCount2 - 1) {
            if(autoPlay2 && choiceSelected < choiceMax) {
               dirtyMask |= 512;
               ++choiceSelected;
            } else {
               ++currentIndex;
               if(exitState < currentIndex) {
                  exitState = currentIndex;
               }
            }
         }
      }

      int after = currentIndex;
      // In auto mode the screen is rebuilt on every key, and the line-kind reset and marker
      // handling below are skipped.
      if(autoMode) {
         initScreen();
      } else if(before != after && lineKinds[before] != lineKinds[after] && lineKinds[after] != 100 && lineKinds[after] != -1) {
         initScreen();
         finishPhase();
         animating3 = false;
         animStep = 8;
         refreshScriptOffsets(currentScript);
         scriptBlock[currentScript] = (short)lineKinds[currentIndex];
         scriptWait[currentScript] = 0;
         exitState = currentIndex;
      } else if(lineKinds[currentIndex] == 100) {
         lineKinds[currentIndex] = -1;
         --markCount;
      }

      // Any change of line resets the event counter and raises the redraw bits in flags2 and
      // dirtyMask.
      if(after != before) {
         eventCounter = -1;
         flags2 |= 512;
         dirtyMask |= 4096;
      }

   }

   /**
    * Returns the stored value for cursorSlot, clamped to the frames available in group cursorSlot
    * + 1 of hudSprites[9], which must already be loaded. Out-of-range slots read as 0.
    */
   private static int getSlotValue() {
      int value = 0;
      if(cursorSlot < 9 && cursorSlot >= 0) {
         value = buttonStates2[cursorSlot];
      }

      int limit = hudSprites[9].getSequenceLength(cursorSlot + 1);
      // The subtraction lowers the value to limit - 1. For example, value 6 with limit 4 gives 6 -
      // 3 = 3.
      if(value >= limit) {
         value -= value - limit + 1;
      }

      // A group with no frames would leave -1 here, so the floor keeps the result at 0.
      if(value < 0) {
         value = 0;
      }

      return value;
   }

/*
 * Runs one interactive board screen: paintScreen draws each frame from a cached backdrop and then
 * steps whichever timed animation delayTicks names, and updateState moves a phase machine (phase2)
 * forward once per key poll. Nearly all state is static and shared between the two paths.
 * updateState starts animations or scripts and then waits for delayTicks to return to zero.
 * paintScreen advances stateTimer and clears delayTicks when an animation ends. Scripts are
 * parallel arrays of command bytes and int arguments, run one command per call through runScript,
 * with clipState as the cursor and -1 meaning no script is in progress.
 */

/**
 * Frame timing (Rng.frameTime) and text lookup (Rng.getText) come from the superclass. Because the
 * working state is static, every instance shares one screen state.
 */
    public static boolean enabled;
    
    
    
    
    
    
    
    
    public int[] activeSlots;
    static int posX;
    static int posY;
    /**
     * Counts frames since the current timed animation or phase step began. paintScreen adds one
     * per frame unless gameOver3 is set, and the animations derive their progress from it.
     */
    public static int stateTimer;
    /** Action to finish before the current script moves on (see stepScript). */
    /**
     * Selects which animation paintScreen advances each frame. Zero means none is running, and
     * runCommand and runScript will not issue a new command until it is zero again.
     */
    public static int delayTicks;
    public static int argA;
    public static int argB;
    public static int argC;
    private static int blinkCount2;
    private static int pressedCount;
    public static int elapsedMs;
    private static int attempts;
    private static int comboCount;
    private static int scoreB;
    /**
     * Index into the current frameTable row. -1 means no entry has been taken yet.
     */
    private static int cursorLast;
    /**
     * Position being filled in anchor mode. -1 means the next confirm picks a position rather than
     * a symbol.
     */
    private static int anchorIndex2;
    private static boolean cleared;
    private static boolean isFinalRound;
    private static int chosenCount;
    private static String[] itemNames;
    private static String[] altSymbolNames;
    private static boolean[] itemEnabled;
    private static boolean hasFlagA;
    private static boolean bannerShown;
    private static boolean anchorMode;
    private static short[] extraA2;
    private static short[] effectParams;
    private static byte[] eventKinds;
    /**
     * Points one past the event whose per-event script is pending, which is why lookups use
     * eventIndex - 1.
     */
    private static byte eventIndex;
    private static byte[] keyTableB;
    private static byte[] keyRowsB;
    private static int[] keyValuesB;
    /**
     * Cursor into the script currently run by runScript. Callers must set it to 0 before starting
     * a script, and -1 means idle.
     */
    private static int clipState;
    private static byte[] groupIds;
    private static int[] groupValues;
    private static byte[] groupIdsB;
    private static int[] groupValuesB;
    public static boolean hintShown;
    public static boolean showTutorial;
    /**
     * Counts frames spent in phase 7; past 130 the phase continues by itself.
     */
    private static int stallCounter;
    /**
     * Bit flags for redraws, as used below: 0x200 means redraw the lower area into the back
     * buffer, 0x40 and 0x1 mean copy the back buffer to the screen, 0x4000 means repaint the list
     * or score table, and 0x2 is set after each copy.
     */
    /**
     * Bit set of pending redraw work: update methods OR bits in, painters test and clear them. Bit
     * 6 means the footer was rendered into backBuffer2 and must be copied to screen, and
     * paintScreen copies the buffer while bit 0 or bit 6 is set.
     */
    /**
     * Bit set of pending repaint work shared by all draw methods: 0x300 rebuilds the backdrop into
     * backBuffer2, 0x10 and 0x40 ask for that buffer to be copied to the screen, and the value 2
     * is set after each copy. Clearing a bit too early skips a rebuild; leaving it set repaints
     * every frame.
     */
    /**
     * Bit flags shared by painting and state code. paintScreen rebuilds the backdrop when 0x100 or
     * 0x400 is set and then clears both. 0x2000 sends the rest of the frame to the back buffer.
     * 0x4000 is set whenever the selection changes.
     */
    private static int dirtyMask;
    protected static Graphics backGraphics3;
    public static AnimatedSprite[] animations;
    public static int pendingCount;
    public static boolean pendingFlag;
    public static int currentBoard;
    public static int focusSlot;
    public static int activeSlot2;
    public static int nextSlot;
    public static boolean blinkOn;
    public static int extraA;
    public static int extraB;
    /**
     * Two tiles per cell, indexed by cell 0..8 and side 0 or 1; loadLevel sets their selectability
     * and visibility from each cell record.
     */
    /**
     * Two tiles per slot; column 1 is used in altMode and column 0 otherwise.
     */
    public static Card[][] cellTable;
    /**
     * Five slot tiles whose visibility and selectability come from the slot bytes in loadLevel.
     */
    /**
     * Panel tiles, created on first use with fixed constructor arguments per index, so each index
     * keeps the same tile across reopenings.
     */
    public static Card[] menuItems;
    public static int lastSlot;
    /**
     * Same scheme as doneMask, with commands 118 and 119.
     */
    /**
     * One bit per slot to highlight; selectRow and applyEffect rewrite it.
     */
    public static int dirtyBits;
    public static int modeId;
    public static int blinkTick2;
    public static int blinkOn2;
    public static String bannerSub;
    public static String bannerSubAlt;
    /**
     * Holds the caller's Graphics while a redraw goes into backGraphics3, so it can be put back
     * afterwards.
     */
    /**
     * Holds the screen Graphics while paintScreen points gfx at the back buffer.
     */
    /**
     * Holds the screen Graphics while Rng.graphics points at backGraphics3, so it can be restored after
     * the off-screen rebuild.
     */
    /**
     * Holds the caller's Graphics while drawing is redirected into backGraphics3.
     */
    private static Graphics savedGraphics;
    static int frameTick;
    
    

    /**
     * Draws in this order: cached backdrop, the slot layer behind the labels, menu items, icons,
     * message, the nine slot labels, the score line, the slot layer in front, the active animation
     * step, and the dialog. Early frames are held back by elapsedTicks2. For example, with
     * elapsedTicks2 at 4500 and frameTime at 100, slots appear on the fifth frame (4000 is no
     * longer above 4000) and menu items on the fifteenth.
     */
    private static void paintScreen(Graphics g3) {
        if (Engine.finishedLevel) {
            return;
        }
        // Rebuilds the backdrop into backBuffer2 through backGraphics3. The caller's Graphics is
        // saved first so it can be restored once the backdrop is drawn.
        if ((Engine.dirtyMask & 0x100) != 0x0 || (Engine.dirtyMask & 0x400) != 0x0) {
            if (g3 != Engine.backGraphics3) {
                Engine.savedGraphics = g3;
                g3 = Engine.backGraphics3;
            }
            g3.setClip(0, 0, 480, 420);
            g3.setColor(0);
            g3.fillRect(0, 0, 480, 800);
            drawBackdrop(g3);
            if (g3 == Engine.backGraphics3) {
                g3 = Engine.savedGraphics;
            }
            // Clearing both bits means the backdrop is drawn once per request instead of every
            // frame.
            Engine.dirtyMask &= 0xFFFFFEFF;
            Engine.dirtyMask &= 0xFFFFFBFF;
        }
        if ((Engine.dirtyMask & 0x2000) != 0x0 && g3 != Engine.backGraphics3) {
            Engine.savedGraphics = g3;
            g3 = Engine.backGraphics3;
        }
        g3.setClip(0, 0, 480, 420);
        // Each frame starts by copying the cached backdrop instead of redrawing it.
        g3.drawImage(Engine.backBuffer2, 0, 0, 0);
        // Counts down by real frame time and stops once negative. updateState reads a negative
        // value to mean the intro delay is over.
        if (Engine.elapsedTicks2 >= 0) {
            Engine.elapsedTicks2 -= Rng.frameTime;
        }
        if (Engine.animating3) {
            Engine.hudSprites[9].paintSequenceFrame(g3, Engine.cursorSlot + 1, getSlotValue(), 240, 150, 0);
        }
        else {
            Engine.hudSprites[9].paintFrameParts(g3, 0, 240, 150, 0, 0, 0);
        }
        if (Engine.elapsedTicks2 > 4000 && !Engine.animating3) {
        }
        else {
            drawSlots(g3, false);
        }
        if (Engine.elapsedTicks2 > 3000) {
        }
        else {
            drawMenuItems(g3);
        }
        updateAnimA();
        drawIcons(g3);
        drawMessage(g3);
        for (int i = 0; i < 9; ++i) {
            boolean highlight = false;
            // Blinks the selected row's label when flags2 bit 0x20 is set. It is lit while
            // frameTick % 600 is between 301 and 599, which is the second half of each cycle.
            if ((Engine.flags2 & 0x20) != 0x0 && i == Engine.lastSlot && Engine.frameTick % 600 > 300) {
                highlight = true;
            }
            drawSlotLabel(g3, i, highlight);
            drawSlotState(g3, i);
        }
        drawScoreLine(g3);
        // recordResult sets this lock after a correct answer. It lasts until one frame has been
        // drawn.
        if (Engine.inputLocked2) {
            Engine.inputLocked2 = false;
        }
        if (Engine.elapsedTicks2 > 4000) {
        }
        else {
            drawSlots(g3, true);
        }
        updateAnimB();
        switch (Engine.delayTicks) {
            case 1: {
                updateChoice();
                break;
            }
            case 2: {
                // stateTimer encodes panel*10 + step. Steps 0–4 show the panel closed and steps
                // 5–9 show it open; panels 3 and 4 have no closed stage because the first branch
                // needs panel < 3. For example, openThreePanels starts at 0, shows panel 2 closed
                // at stateTimer 20, opens it at 25, and finishes there because panel + 1 equals
                // modeId 3.
                int panel = Engine.stateTimer / 10;
                int step;
                if ((step = Engine.stateTimer % 10) < 5 && panel < 3) {
                    if (panel == 0 && Engine.menuItems[panel] == null) {
                        Engine.menuItems[panel] = new Card((byte)10, (byte)3);
                    }
                    else if (panel == 1 && Engine.menuItems[panel] == null) {
                        Engine.menuItems[panel] = new Card((byte)8, (byte)2);
                    }
                    else if (panel == 2 && Engine.menuItems[panel] == null) {
                        Engine.menuItems[panel] = new Card((byte)7, (byte)3);
                    }
                    Engine.menuItems[panel].setVisible(true);
                    Engine.menuItems[panel].setFaceUp(false);
                }
                else if (step >= 5) {
                    // Tiles for panels 3 and 4 are created here on first use. Panels 0–2 were
                    // already created in the closed stage.
                    if (panel == 3 && Engine.menuItems[panel] == null) {
                        Engine.menuItems[panel] = new Card((byte)1, (byte)2);
                    }
                    else if (panel == 4 && Engine.menuItems[panel] == null) {
                        Engine.menuItems[panel] = new Card((byte)8, (byte)1);
                    }
                    Engine.menuItems[panel].setVisible(true);
                    Engine.menuItems[panel].setFaceUp(true);
                    // The animation ends when the last panel for the current modeId opens. It then
                    // requests a backdrop rebuild (0x400) and sets 0x800 again, which
                    // openThreePanels had cleared.
                    if (panel + 1 == Engine.modeId) {
                        Engine.delayTicks = 0;
                        Engine.dirtyMask |= 0x400;
                        Engine.dirtyMask |= 0x800;
                    }
                    break;
                }
                break;
            }
            case 3: {
                // Reveals the text over frames 0 to 19 and ends the animation on frame 19.
                drawChipMove(g3, Engine.stateTimer, 19);
                if (Engine.stateTimer == 19) {
                    Engine.delayTicks = 0;
                    break;
                }
                break;
            }
            case 5: {
                if (!Engine.finishedLevel) {
                    drawBanner(g3);
                }
                // The banner stays up until gameOver3 is cleared elsewhere. Until then stateTimer
                // is frozen, because it only advances when gameOver3 is false.
                if (!Engine.gameOver3) {
                    Engine.delayTicks = 0;
                    break;
                }
                break;
            }
            case 6: {
                drawCollectChips(g3, Engine.stateTimer, 19);
                if (Engine.stateTimer == 19) {
                    Engine.delayTicks = 0;
                    break;
                }
                break;
            }
            case 7:
            case 8: {
                // Makes sure the cursor slot's tile in the current column exists, is closed and is
                // visible. Nothing happens while cursorSlot is negative.
                if (Engine.cursorSlot >= 0) {
                    final int column = (!Engine.altMode) ? 0 : 1;
                    if (Engine.cellTable[Engine.cursorSlot][column] == null) {
                        Engine.cellTable[Engine.cursorSlot][column] = new Card((byte)13, (byte)4);
                        Engine.cellTable[Engine.cursorSlot][column].setFaceUp(false);
                        Engine.cellTable[Engine.cursorSlot][column].setVisible(true);
                    }
                    else {
                        if (Engine.cellTable[Engine.cursorSlot][column].isFaceUp()) {
                            Engine.cellTable[Engine.cursorSlot][column].setFaceUp(false);
                        }
                        if (!Engine.cellTable[Engine.cursorSlot][column].isVisible()) {
                            Engine.cellTable[Engine.cursorSlot][column].setVisible(true);
                        }
                    }
                    break;
                }
                break;
            }
            case 9: {
                if (!Engine.finishedLevel) {
                    drawBanner(g3);
                }
                if (!Engine.gameOver3) {
                    // Same as case 5, except that once the banner ends the deferred prompt is
                    // shown with the saved arguments.
                    applyAction(Engine.argB, Engine.argA, Engine.argC);
                    Engine.delayTicks = 0;
                    break;
                }
                break;
            }
            case 10: {
                // First stage of the selector: waits for the intro animation, then switches to
                // animation 3 + focusSlot and restarts the timer for the moving stage (11).
                if (Engine.animations[1].isFinished()) {
                    Engine.delayTicks = 11;
                    Engine.animations[1].setSequence(3 + Engine.focusSlot, 1);
                    Engine.stateTimer = 0;
                    break;
                }
                break;
            }
            case 11: {
                moveSelectorIcon();
                if (Engine.animations[1].isFinished()) {
                    Engine.delayTicks = 0;
                    // Clears bit 8 of activeMask, which beginSelect set for the duration of the
                    // selector.
                    Engine.activeMask &= ~8;
                    break;
                }
                break;
            }
        }
        drawPopup(g3);
        if (!Engine.gameOver3) {
            ++Engine.stateTimer;
        }
        // Widens the clip back to the full screen for any drawing done after this method.
        g3.setClip(0, 0, 480, 800);
    }
    
    /**
     * Moves the selection to slot. The previously selected sprite goes back to its base frame
     * (offsetLinks[slot*2]) and the new one plays base + 1. dirtyBits is rebuilt to hold only the
     * new slot's bit; for slot 3 it becomes 8, and for -1 it stays 0. -1 and 255 both mean no
     * sprite to animate.
     */
    private static void selectRow(final int slot) {
        int frame = 0;
        if (Engine.lastSlot >= 0 && Engine.lastSlot != 255) {
            frame = Engine.offsetLinks[Engine.lastSlot * 2 + 0];
            Engine.itemPool[Engine.lastSlot].setSequence(frame + 0, 2);
        }
        Engine.lastSlot = slot;
        Engine.dirtyBits = 0;
        if (Engine.lastSlot > -1) {
            Engine.dirtyBits |= 1 << Engine.lastSlot;
        }
        if (Engine.lastSlot >= 0 && Engine.lastSlot != 255) {
            frame = Engine.offsetLinks[Engine.lastSlot * 2 + 0];
            Engine.itemPool[Engine.lastSlot].setSequence(frame + 1, 2);
        }
    }
    
    /**
     * Sets modeId to 3. With flags2 bit 0x40 set, panels 0–2 open at once and a backdrop rebuild
     * is requested. Otherwise the case-2 animation in paintScreen opens them one after another
     * from stateTimer 0.
     */
    private static void openThreePanels() {
        Engine.modeId = 3;
        if ((Engine.flags2 & 0x40) != 0x0) {
            for (int i = 0; i < Engine.modeId; ++i) {
                if (i == 0 && Engine.menuItems[i] == null) {
                    Engine.menuItems[i] = new Card((byte)10, (byte)3);
                }
                else if (i == 1 && Engine.menuItems[i] == null) {
                    Engine.menuItems[i] = new Card((byte)8, (byte)2);
                }
                else if (i == 2 && Engine.menuItems[i] == null) {
                    Engine.menuItems[i] = new Card((byte)7, (byte)3);
                }
                Engine.menuItems[i].setVisible(true);
                Engine.menuItems[i].setFaceUp(true);
            }
            Engine.dirtyMask |= 0x100;
            Engine.dirtyMask |= 0x800;
        }
        else {
            Engine.delayTicks = 2;
            Engine.stateTimer = 0;
            // Clears 0x800; the case-2 animation sets it again when the last panel opens.
            Engine.dirtyMask &= 0xFFFFF7FF;
        }
    }
    
    /**
     * Adds a fourth panel. The animated path starts stateTimer at 30, so case 2 of paintScreen
     * does nothing for steps 30–34 and opens panel 3 at 35, which ends the animation because 3 + 1
     * equals modeId 4.
     */
    private static void openFourPanels() {
        Engine.modeId = 4;
        if ((Engine.flags2 & 0x40) != 0x0) {
            if (Engine.menuItems[Engine.modeId - 1] == null) {
                Engine.menuItems[Engine.modeId - 1] = new Card((byte)1, (byte)2);
            }
            Engine.menuItems[Engine.modeId - 1].setVisible(true);
            Engine.menuItems[Engine.modeId - 1].setFaceUp(true);
            Engine.dirtyMask |= 0x100;
        }
        else {
            Engine.delayTicks = 2;
            Engine.stateTimer = 30;
        }
    }
    
    /**
     * Same as openFourPanels for the fifth panel. Starting at 40 makes panel 4 open at stateTimer
     * 45.
     */
    private static void openFivePanels() {
        Engine.modeId = 5;
        if ((Engine.flags2 & 0x40) != 0x0) {
            if (Engine.menuItems[Engine.modeId - 1] == null) {
                Engine.menuItems[Engine.modeId - 1] = new Card((byte)1, (byte)2);
            }
            Engine.menuItems[Engine.modeId - 1].setVisible(true);
            Engine.menuItems[Engine.modeId - 1].setFaceUp(true);
            Engine.dirtyMask |= 0x100;
        }
        else {
            Engine.delayTicks = 2;
            Engine.stateTimer = 40;
        }
    }
    
    /**
     * Starts the icon-move animation (delayTicks 1), which updateChoice advances. pendingFlag
     * picks animation 1 or 2, and pendingCount says how many moves run back to back.
     */
    private static void startChoice(final boolean pendingFlag, final int pendingCount) {
        Engine.pendingFlag = pendingFlag;
        Engine.pendingCount = pendingCount;
        if (Engine.pendingFlag) {
            Engine.animations[0].setSequence(1, 1);
        }
        else {
            Engine.animations[0].setSequence(2, 1);
        }
        Engine.delayTicks = 1;
        Engine.stateTimer = 0;
    }
    
    /**
     * Moves icon 0 from currentBoard toward the slot it selects each frame: activeSlot2 if more
     * than two slots are occupied, otherwise nextSlot. When its animation finishes, it goes back
     * to animation 0 and selects that slot. For example, pendingCount 3 runs three moves because each
     * finish restarts startChoice while the count stays above zero.
     */
    private static void updateChoice() {
        int targetSlot = countActivePlayers() > 2 ? Engine.activeSlot2 : Engine.nextSlot;
        moveIcon(0, Engine.currentBoard, targetSlot);
        if (Engine.animations[0].isFinished()) {
            Engine.animations[0].setSequence(0, -1);
            Engine.delayTicks = 0;
            setDealer(targetSlot);
            --Engine.pendingCount;
            if (Engine.pendingCount > 0) {
                startChoice(Engine.pendingFlag, Engine.pendingCount);
            }
        }
    }
    
    /**
     * Linear move over 11 steps after a 3-frame wait. stateTimer 4–14 gives step 1–11, and outside
     * that range the position is left unchanged. For example, from (100,200) to (320,200) at
     * stateTimer 8, step is 5 and x = 100 + 220*5/11 = 200.
     */
    private static void moveIcon(final int spriteIndex, final int fromSlot, final int toSlot) {
        final int fromX = Engine.colorG[fromSlot * 2 + 0];
        final int fromY = Engine.colorG[fromSlot * 2 + 1];
        final int toX = Engine.colorG[toSlot * 2 + 0];
        final int toY = Engine.colorG[toSlot * 2 + 1];
        int step = Engine.stateTimer;
        if ((step -= 3) > 11) {
            step = 0;
        }
        if (step > 0) {
            Engine.animations[spriteIndex].setOffset(fromX + (toX - fromX) * step / 11, fromY + (toY - fromY) * step / 11);
        }
    }
    
    /**
     * Starts the two-stage selector animation at (240,100). It is skipped entirely when flags2 bit
     * 0x40 is set, so activeMask bit 8 is not raised then.
     */
    private static void beginSelect(final int focusSlot) {
        if ((Engine.flags2 & 0x40) == 0x0) {
            Engine.activeMask |= 8;
            Engine.focusSlot = focusSlot;
            Engine.animations[1].setSequence(0 + Engine.focusSlot, 1);
            Engine.animations[1].setOffset(240, 100);
            Engine.delayTicks = 10;
            Engine.stateTimer = 0;
        }
    }
    
    /**
     * Targets currentBoard for focusSlot 0, activeSlot2 for 1 and nextSlot otherwise. The icon
     * moves from (240,100) over three frames per animation frame; for example, with 4 animation
     * frames the duration is 12, so at stateTimer 6 the icon is halfway.
     */
    private static void moveSelectorIcon() {
        int index = 0;
        int currentBoard;
        if (Engine.focusSlot == 0) {
            currentBoard = Engine.currentBoard;
        }
        else if (Engine.focusSlot == 1) {
            currentBoard = Engine.activeSlot2;
        }
        else {
            currentBoard = Engine.nextSlot;
        }
        final int targetX = Engine.colorG[currentBoard * 2 + 0];
        final int targetY = Engine.colorG[currentBoard * 2 + 1];
        final int stateTimer = Engine.stateTimer;
        final int duration = Engine.animations[1].getLength() * 3;
        if (stateTimer < duration) {
            Engine.animations[1].setOffset(240 + (targetX - 240) * stateTimer / duration, 100 + (targetY - 100) * stateTimer / duration);
        }
    }
    
    /**
     * Gives the per-level text at 490 + worldIndex*3 + levelIndex + 1 when worldIndex is not 3 and
     * levelIndex is not 2, and text 489 otherwise. For example, world 1 and level 0 give text 494.
     */
    private static String levelTitle() {
        Rng.getText(489);
        if (Engine.worldIndex != 3 && Engine.levelIndex != 2) {
            return Rng.getText(490 + (Engine.worldIndex * 3 + Engine.levelIndex + 1));
        }
        return Rng.getText(489);
    }
    
    /**
     * Moves to the next entry of the current frameTable row, or calls setState(38) once the row is
     * used up. Consecutive equal entries share pressedMask, so pickFreeSlot avoids slots already
     * used for that entry. For example, a row {2,2,5} keeps the mask across both 2s and resets it
     * at 5.
     */
    private void advanceSequence() {
        int previous = -1;
        if (Engine.cursorLast != -1) {
            previous = Engine.frameTable[Engine.worldIndex][Engine.levelIndex][Engine.cursorLast];
        }
        ++Engine.cursorLast;
        if (Engine.cursorLast >= Engine.frameTable[Engine.worldIndex][Engine.levelIndex].length) {
            setState(38);
        }
        else {
            final int entry = Engine.frameTable[Engine.worldIndex][Engine.levelIndex][Engine.cursorLast];
            if (entry != previous || Engine.cursorLast == -1) {
                Engine.pressedMask = 0;
                Engine.pressedCount = 0;
            }
            // pressedCount is refilled from countEntries only after a reset, so a run of equal
            // entries keeps one count.
            if (Engine.pressedCount == 0) {
                Engine.pressedCount = countEntries(entry);
            }
            final int nextSymbolSlot = pickFreeSlot();
            Engine.pressedMask |= 1 << nextSymbolSlot;
            Engine.elapsedMs = 0;
            loadLevel(nextSymbolSlot);
        }
    }
    
    /**
     * Phase machine, called with the current key code. Phase 1 is the intro banner, 2 runs scripts
     * and events, 3 is player selection, 4 runs result scripts, 5 and 7 are the result screens,
     * and 6 waits before the next round. Keys 5 and 11 act as confirm throughout.
     */
    private void updateState(final int key) {
        switch (Engine.phase2) {
            case 0: {
                Engine.phase2 = 4;
                break;
            }
            case 1: {
                if (!Engine.actorMoving) {
                    // Runs once per visit to phase 1: loads the two banner strings, doubles
                    // timerMs and shows the first string.
                    Engine.actorMoving = true;
                    Engine.bannerSub = getString(516 + Engine.worldIndex);
                    Engine.bannerSubAlt = getString(530 + globalIndex(Engine.worldIndex, Engine.levelIndex));
                    final long timerMs = Engine.timerMs << 1;
                    Engine.timerMs = timerMs;
                    showBannerAt(Engine.bannerSub, 0, 13, Engine.fonts[3]);
                }
                // Any key other than 5, 11 or 19 lets the banner time out through timerMs. Those
                // three keys skip it immediately. Both exits reset the panel icons and enter phase
                // 2.
                if (key != 5 && key != 11 && key != 19) {
                    Engine.timerMs -= Rng.frameTime;
                    if (Engine.timerMs <= 0L) {
                        final boolean gameOver3 = false;
                        Engine.actorMoving = gameOver3;
                        Engine.gameOver3 = gameOver3;
                        setPanelIcons(4, -1);
                        setState2(2);
                        break;
                    }
                    break;
                }
                else {
                    final boolean gameOver4 = false;
                    Engine.actorMoving = gameOver4;
                    Engine.gameOver3 = gameOver4;
                    setPanelIcons(4, -1);
                    setState2(2);
                    break;
                }
            }
            case 2: {
                // The group script runs first; break keeps the phase here until runScript reports
                // completion.
                if (Engine.groupIds != null) {
                    if (!runScript(Engine.groupIds, Engine.groupValues)) {
                        break;
                    }
                    Engine.groupIds = null;
                }
                if (Engine.eventTimes == null) {
                    if (Engine.elapsedTicks2 >= 0) {
                        break;
                    }
                    setState2(3);
                    Engine.stallCounter = 0;
                    Engine.blinkTick = 0;
                    break;
                }
                else {
                    // clipState other than -1 means the previous event's script (cellIdsA row for
                    // eventKinds[eventIndex-1]) is pending. It starts only when no animation is
                    // running, and events with no script just clear clipState.
                    if (Engine.clipState != -1) {
                        if (Engine.delayTicks != 0) {
                            break;
                        }
                        if (Engine.cellIdsA[Engine.eventKinds[Engine.eventIndex - 1]] != null) {
                            if (!runScript(Engine.cellIdsA[Engine.eventKinds[Engine.eventIndex - 1]], Engine.cellValuesA[Engine.eventKinds[Engine.eventIndex - 1]])) {
                                break;
                            }
                            Engine.clipState = -1;
                            break;
                        }
                        else {
                            Engine.clipState = -1;
                            break;
                        }
                    }
                    else {
                        // Events are consumed by updateEventQueue one call at a time. Phase 3 begins
                        // once all events are done and elapsedTicks2 has gone negative.
                        if (Engine.eventIndex < Engine.eventKinds.length) {
                            updateEventQueue();
                            break;
                        }
                        if (Engine.elapsedTicks2 < 0) {
                            setState2(3);
                            Engine.stallCounter = 0;
                            Engine.blinkTick = 0;
                            break;
                        }
                        break;
                    }
                }
            }
            case 3: {
                // Selection waits until the intro countdown has reached zero.
                if (Engine.elapsedTicks2 > 0) {
                    break;
                }
                if (!Engine.cleared) {
                    if (key == 5 || key == 11) {
                        if (Engine.elapsedTicks2 > 0) {
                            Engine.elapsedTicks2 = -1;
                            break;
                        }
                        // Ordered-pick mode: each confirm appends the current item and marks it
                        // used. When the pick count equals the number of non -1 entries in
                        // chosenItems, the picks are compared position by position.
                        if (Engine.hasFlagA) {
                            Engine.chosenSequence[Engine.chosenCount++] = Engine.choiceIndex;
                            Engine.itemEnabled[Engine.choiceIndex] = true;
                            int required = 0;
                            for (int i = 0; i < Engine.chosenItems.length; ++i) {
                                if (Engine.chosenItems[i] != -1) {
                                    ++required;
                                }
                            }
                            if (Engine.chosenCount == required) {
                                Engine.isFinalRound = true;
                                for (int j = 0; j < Engine.chosenItems.length; ++j) {
                                    if (Engine.chosenItems[j] != -1 && Engine.chosenItems[j] != Engine.chosenSequence[j]) {
                                        final boolean isFinalRound = false;
                                        Engine.isFinalRound = isFinalRound;
                                        break;
                                    }
                                }
                                setPanelIcons(4, -1);
                                Engine.cleared = true;
                            }
                            else {
                                setPanelIcons(4, 10);
                                // Moves the cursor from 0 to the first item not yet used.
                                for (Engine.choiceIndex = 0; Engine.itemEnabled[Engine.choiceIndex]; Engine.choiceIndex = (Engine.choiceIndex + 1) % Engine.itemNames.length) {}
                            }
                            Engine.dirtyMask |= 0x4000;
                        }
                        else if (Engine.bannerShown) {
                            // Toggle mode: confirm flips the current item. Key 19 later submits
                            // the set.
                            Engine.itemEnabled[Engine.choiceIndex] = !Engine.itemEnabled[Engine.choiceIndex];
                            Engine.dirtyMask |= 0x4000;
                        }
                        else if (Engine.anchorMode) {
                            // Anchor mode takes two confirms. The first fixes a position
                            // (anchorIndex2), and the second places the current symbol there. The
                            // round completes when the number of filled positions equals
                            // itemNames.length.
                            if (Engine.anchorIndex2 == -1) {
                                Engine.anchorIndex2 = Engine.choiceIndex;
                                Engine.choiceIndex = 0;
                            }
                            else {
                                Engine.chosenSequence[Engine.anchorIndex2] = Engine.choiceIndex;
                                Engine.itemEnabled[Engine.choiceIndex] = true;
                                int placed = 0;
                                for (int k = 0; k < Engine.chosenSequence.length; ++k) {
                                    if (Engine.chosenSequence[k] != -1) {
                                        ++placed;
                                    }
                                }
                                if (placed == Engine.itemNames.length) {
                                    Engine.isFinalRound = true;
                                    for (int l = 0; l < Engine.chosenItems.length; ++l) {
                                        if (Engine.chosenItems[l] != Engine.chosenSequence[l]) {
                                            final boolean isFinalRound2 = false;
                                            Engine.isFinalRound = isFinalRound2;
                                        }
                                    }
                                    setPanelIcons(4, -1);
                                    Engine.cleared = true;
                                    Engine.dirtyMask |= 0x4000;
                                }
                                else {
                                    setPanelIcons(4, 10);
                                    // Returns the cursor to the position just filled and moves the
                                    // anchor to the first still-empty position.
                                    Engine.choiceIndex = Engine.anchorIndex2;
                                    int slot = 0;
                                    while (slot < Engine.chosenSequence.length && Engine.chosenSequence[slot] != -1) {
                                        ++slot;
                                    }
                                    if (slot < Engine.chosenSequence.length) {
                                        Engine.anchorIndex2 = slot;
                                    }
                                }
                            }
                            Engine.dirtyMask |= 0x4000;
                        }
                        else {
                            // Single-pick mode: one confirm ends the round, and it is correct when
                            // the choice equals chosenItems[0].
                            Engine.chosenSequence[0] = Engine.choiceIndex;
                            Engine.cleared = true;
                            Engine.isFinalRound = false;
                            if (Engine.chosenSequence[0] == Engine.chosenItems[0]) {
                                Engine.isFinalRound = true;
                            }
                        }
                        if (Engine.cleared) {
                            recordResult();
                        }
                    }
                    // Keys 14, 10 and 2 step forward, wrapping. After an anchor is set, the cursor
                    // cycles over altSymbolNames instead of itemNames. In ordered mode, used items
                    // are skipped.
                    if (key == 14 || key == 10 || key == 2) {
                        if (Engine.anchorMode && Engine.anchorIndex2 != -1) {
                            Engine.choiceIndex = (Engine.choiceIndex + 1) % Engine.altSymbolNames.length;
                        }
                        else {
                            Engine.choiceIndex = (Engine.choiceIndex + 1) % Engine.itemNames.length;
                        }
                        if (Engine.hasFlagA) {
                            while (Engine.itemEnabled[Engine.choiceIndex]) {
                                Engine.choiceIndex = (Engine.choiceIndex + 1) % Engine.itemNames.length;
                            }
                        }
                        Engine.dirtyMask |= 0x4000;
                        applyEffect();
                    }
                    // Keys 1, 8 and 12 step backward with the same wrapping and skipping rules.
                    if (key == 1 || key == 8 || key == 12) {
                        if (Engine.anchorMode && Engine.anchorIndex2 != -1) {
                            Engine.choiceIndex = ((Engine.choiceIndex == 0) ? (Engine.altSymbolNames.length - 1) : (Engine.choiceIndex - 1));
                        }
                        else {
                            Engine.choiceIndex = ((Engine.choiceIndex == 0) ? (Engine.itemNames.length - 1) : (Engine.choiceIndex - 1));
                        }
                        if (Engine.hasFlagA) {
                            while (Engine.itemEnabled[Engine.choiceIndex]) {
                                Engine.choiceIndex = ((Engine.choiceIndex == 0) ? (Engine.itemNames.length - 1) : (Engine.choiceIndex - 1));
                            }
                        }
                        Engine.dirtyMask |= 0x4000;
                        applyEffect();
                    }
                    // In toggle mode, key 19 submits: the answer is correct only if the enabled
                    // items are exactly the items listed in chosenItems. In ordered and anchor
                    // modes, key 19 clears every pick.
                    if (key == 19) {
                        if (!Engine.hasFlagA && !Engine.anchorMode) {
                            if (Engine.bannerShown) {
                                setPanelIcons(4, -1);
                                Engine.cleared = true;
                                Engine.isFinalRound = true;
                                for (int item = 0; item < Engine.itemEnabled.length; ++item) {
                                    boolean expected = false;
                                    for (int j = 0; j < Engine.chosenItems.length; ++j) {
                                        if (item == Engine.chosenItems[j]) {
                                            expected = true;
                                        }
                                    }
                                    if (expected != Engine.itemEnabled[item]) {
                                        Engine.isFinalRound = false;
                                        break;
                                    }
                                }
                                recordResult();
                                Engine.dirtyMask |= 0x4000;
                            }
                        }
                        else {
                            setPanelIcons(4, -1);
                            Engine.choiceIndex = (Engine.anchorIndex2 = (Engine.chosenCount = 0));
                            for (int i = 0; i < Engine.chosenSequence.length; ++i) {
                                Engine.chosenSequence[i] = -1;
                            }
                            for (int i = 0; i < Engine.itemEnabled.length; ++i) {
                                Engine.itemEnabled[i] = false;
                            }
                            Engine.dirtyMask |= 0x4000;
                        }
                    }
                    Engine.elapsedMs += Rng.frameTime;
                    break;
                }
                // After the round is cleared, the timerMs set by recordResult counts down to phase
                // 4.
                Engine.timerMs -= Rng.frameTime;
                Engine.dirtyMask |= 0x4000;
                if (Engine.timerMs <= 0L) {
                    setState2(4);
                }
                // In anchor mode, this runs on the one frame where timerMs drops below 2000. A
                // correct answer moves on at once; otherwise blinkTick2 is loaded from blinkOn2.
                if (Engine.anchorMode && Engine.timerMs < 2000L && Engine.timerMs + Rng.frameTime >= 2000L) {
                    if (Engine.isFinalRound) {
                        setState2(4);
                        break;
                    }
                    Engine.blinkTick2 = Engine.blinkOn2;
                    break;
                }
                else {
                    break;
                }
            }
            case 4: {
                // Same script and event handling as phase 2, but using the result tables
                // (groupIdsB, keyRowsB, altScripts). Prompts are issued by runPostCommands.
                if (Engine.groupIdsB != null) {
                    if (!runScript(Engine.groupIdsB, Engine.groupValuesB)) {
                        break;
                    }
                    Engine.groupIdsB = null;
                }
                if (Engine.keyTableB != null) {
                    if (Engine.clipState != -1) {
                        if (Engine.delayTicks != 0) {
                            break;
                        }
                        if (Engine.altScripts[Engine.keyRowsB[Engine.eventIndex - 1]] != null) {
                            if (!runScript(Engine.altScripts[Engine.keyRowsB[Engine.eventIndex - 1]], Engine.altArgs[Engine.keyRowsB[Engine.eventIndex - 1]])) {
                                break;
                            }
                            Engine.clipState = -1;
                            break;
                        }
                        else {
                            Engine.clipState = -1;
                            break;
                        }
                    }
                    else if (Engine.eventIndex < Engine.keyRowsB.length) {
                        runPostCommands();
                        break;
                    }
                    else if (Engine.keyTableB[0] == 6) {
                        if (Engine.chosenSlot != -1) {
                            revealHand(Engine.chosenSlot);
                        }
                        else {
                            resetCardStates(false);
                            restoreTileStates();
                        }
                    }
                }
                // A correct round goes to phase 7 and sets 0x200; a wrong one goes to phase 5.
                if (Engine.isFinalRound) {
                    Engine.dirtyMask |= 0x200;
                    setState2(7);
                    resetBlink();
                    break;
                }
                setState2(5);
                break;
            }
            case 5: {
                Engine.timerMs -= Rng.frameTime;
                // Every 300 ms, the hint blink toggles while a hint or tutorial is showing.
                // blinkCount2 caps it at seven toggles.
                if (Engine.timerMs <= 0L) {
                    Engine.timerMs = 300L;
                    if (Engine.hintShown || Engine.showTutorial) {
                        if (Engine.blinkCount2 != 7) {
                            Engine.blinkOn = !Engine.blinkOn;
                            ++Engine.blinkCount2;
                        }
                    }
                }
                if (key != 18 && key != 5 && key != 11) {
                    // Key 19 stores currentIndex in returnState before switching to state 49.
                    if (key == 19) {
                        Engine.lastStateFlag = 36;
                        Engine.returnState = Engine.currentIndex;
                        setState(49);
                        needsRedraw = true;
                        break;
                    }
                    break;
                }
                else {
                    // On the last entry of the row, the game is reset and phase 6 waits for a key.
                    // Otherwise the next round starts in phase 2.
                    if (Engine.cursorLast == Engine.frameTable[Engine.worldIndex][Engine.levelIndex].length - 1) {
                        initTable();
                        Engine.filledMask = 0;
                        setState2(6);
                        Engine.extraA = 0;
                        Engine.extraB = 0;
                    }
                    else {
                        setState2(2);
                    }
                    closePopup();
                    break;
                }
            }
            case 6: {
                if (key != 19 && key != 5 && key != 11) {
                    break;
                }
                setPanelIcons(4, -1);
                setState2(2);
                break;
            }
            case 7: {
                ++Engine.stallCounter;
                // The screen continues on confirm or after 130 frames. Key 17, or a chosen slot,
                // switches to the phase-5 screen instead.
                if (key == 5 || key == 11 || Engine.stallCounter > 130) {
                    if (Engine.cursorLast == Engine.frameTable[Engine.worldIndex][Engine.levelIndex].length - 1) {
                        initTable();
                        Engine.filledMask = 0;
                        setState2(6);
                        Engine.extraA = 0;
                        Engine.extraB = 0;
                    }
                    else {
                        setState2(2);
                    }
                    closePopup();
                    break;
                }
                if (key == 17 || Engine.chosenSlot != -1) {
                    setState2(5);
                    break;
                }
                if (key == 19) {
                    Engine.lastStateFlag = 36;
                    Engine.returnState = Engine.currentIndex;
                    setState(49);
                    break;
                }
                break;
            }
        }
    }
    
    /**
     * Updates the counters for a finished round. With hasExtraShort, comboCount adds the extraA2
     * weight of the expected item, and scoreB adds the weight of the chosen item when correct.
     * Otherwise each round counts 1, and sound 20 or 21 marks right or wrong.
     */
    private static void recordResult() {
        ++Engine.attempts;
        if (Engine.isFinalRound) {
            ++Engine.elapsedTime;
        }
        if (Engine.hasExtraShort) {
            Engine.comboCount += Engine.extraA2[Engine.chosenItems[0]];
            if (Engine.isFinalRound) {
                Engine.scoreB += Engine.extraA2[Engine.chosenSequence[0]];
            }
        }
        else {
            ++Engine.comboCount;
            if (Engine.isFinalRound) {
                ++Engine.scoreB;
                SoundPlayer.playSound(1, 20, 1, Engine.soundOn ? 100 : 0, 0);
                Engine.inputLocked2 = true;
            }
            else {
                SoundPlayer.playSound(1, 21, 1, Engine.soundOn ? 100 : 0, 0);
            }
        }
        // Sets how long phase 3 lingers after the round: 4000 ms in anchor mode, 2000 ms
        // otherwise.
        if (Engine.anchorMode) {
            Engine.timerMs = 4000L;
        }
        else {
            Engine.timerMs = 2000L;
        }
        Engine.blinkTick2 = 0;
        // Key states are applied here only when there is no result table; with a table, phase 4
        // applies them.
        if (Engine.keyTableB == null) {
            restoreTileStates();
        }
    }
    
    /**
     * Updates the highlighted slots for the current choice. effectKind -1 does nothing, 0
     * highlights the single slot in effectParams[choiceIndex], and 1 highlights three consecutive
     * occupied slots.
     */
    private static void applyEffect() {
        if (Engine.effectKind != -1) {
            switch (Engine.effectKind) {
                case 0: {
                    Engine.dirtyBits = 1 << Engine.effectParams[Engine.choiceIndex];
                    break;
                }
                case 1: {
                    int allClosed = 1;
                    for (int i = 0; i < Engine.menuItems.length; ++i) {
                        if (Engine.menuItems[i] != null && Engine.menuItems[i].isFaceUp()) {
                            allClosed = 0;
                            break;
                        }
                    }
                    // Starts at the first occupied slot after currentBoard, skips two more if
                    // every panel is closed, then advances 3 * param occupied slots. For example,
                    // with param 1 and an open panel, starting at s1 gives s4, so s4, s5 and s6
                    // are highlighted.
                    int slot = nextActiveSeat(Engine.currentBoard);
                    if (allClosed != 0) {
                        slot = nextActiveSeat(nextActiveSeat(slot));
                    }
                    for (int steps = Engine.effectParams[Engine.choiceIndex] * 3, j = 0; j < steps; ++j) {
                        slot = nextActiveSeat(slot);
                    }
                    Engine.dirtyBits = 0;
                    Engine.dirtyBits += 1 << slot;
                    slot = nextActiveSeat(slot);
                    Engine.dirtyBits += 1 << slot;
                    slot = nextActiveSeat(slot);
                    Engine.dirtyBits += 1 << slot;
                    break;
                }
            }
        }
    }
    
    /**
     * Each call issues the command at clipState and returns false. After the last command it
     * returns true once delayTicks is zero and resets clipState to -1. A three-command script
     * therefore needs at least four calls, and more if commands start animations.
     */
    private static boolean runScript(final byte[] commands, final int[] args) {
        if (Engine.clipState < commands.length) {
            runCommand(commands[Engine.clipState], args[Engine.clipState]);
            return false;
        }
        if (Engine.delayTicks != 0) {
            return false;
        }
        Engine.clipState = -1;
        return true;
    }
    
    private static void runCommand(final byte command, final int arg) {
        // While an animation runs, the command is not issued and clipState stays put, so the same
        // command is retried on the next call.
        if (Engine.delayTicks == 0) {
            switch (command) {
                case 0: {
                    startDeal();
                    Engine.animating3 = true;
                    Engine.altMode = false;
                    // Resets all nine button states when a selection starts.
                    for (int i = 0; i < 9; ++i) {
                        Engine.buttonStates2[i] = 0;
                    }
                    break;
                }
                case 1: {
                    try {
                    	getInstance().beginSlide();
                    } catch (Exception e) {
                    	e.printStackTrace();
                    }
                    break;
                }
                case 2: {
                    startChoice(true, arg);
                    break;
                }
                case 3: {
                    openPopup(2, arg, false);
                    break;
                }
            }
            ++Engine.clipState;
        }
    }
    
    /**
     * Shows the prompt for the current result row, advances eventIndex and sets clipState to 0.
     * Phase 4 then runs the altScripts row for eventIndex - 1 before asking for the next prompt.
     */
    private static void runPostCommands() {
        if (Engine.keyTableB != null && Engine.eventIndex < Engine.keyRowsB.length && Engine.delayTicks == 0) {
            startChipMove(Engine.keyRowsB[Engine.eventIndex], Engine.keyTableB[Engine.eventIndex], Engine.keyValuesB[Engine.eventIndex]);
            ++Engine.eventIndex;
            Engine.clipState = 0;
        }
    }

/*
 * Runs one phased game screen: setState2 records a phase in phase2 and resets or prepares the
 * shared static state for it, and paintScreen2 draws that phase each frame. Drawing is driven by
 * bits in dirtyMask: bit 0x200 asks for the lower area (y 420 to 800) to be redrawn into
 * backBuffer2 through backGraphics3, and that redraw sets 0x40. Bits 0x40 or 0x1 then make the
 * back buffer be copied onto the screen, and copying sets 0x2. updateEventQueue fires timed events
 * from three parallel arrays, and restoreTileStates replays saved bit masks onto the menu and cell
 * tiles. setState2 must run before paintScreen2, because painting reads only phase2 and the flags
 * that setState2 left behind.
 */




    private static String playerName;
    private static String hintText3;
    private static String defaultName;
    private static int footerId;
    public static String titleText;
    /**
     * eventTimes, eventKinds and eventArgs are parallel arrays read at the same eventIndex. The
     * queue runs only when eventTimes is non-null, but its length comes from eventKinds.
     */
    private static byte[] eventTimes;
    private static int[] eventArgs;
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
    public static boolean toggleA;
    public static boolean dirty2;



    public static int[] cellStates = new int[9];
    public static int[] cellCounts2 = new int[9];




    public static String currentLabel;
    /**
     * In drawTicker this counts frames from 0 to 6. In the level-select banner it holds
     * milliseconds counted down by frameTime.
     */
    /**
     * Countdown shared by the event queue and the phases: phase 1 sets it to 2000, phase 2 to 750,
     * and phases 5 and 6 to 0.
     */
    public static long timerMs;

    // Fires the queued events one by one, every 750 ms.
    private static void updateEventQueue() {
        // Nothing fires while delayTicks is non-zero, so a delay stops the countdown too.
        if (eventTimes != null && eventIndex < eventKinds.length && delayTicks == 0) {
            timerMs -= (long) frameTime;
            // The test is strictly below zero. With 50 ms frames, the countdown from 750 reaches 0
            // after 15 frames and the event fires on the 16th.
            if (timerMs < 0L) {
                timerMs = 750L;
                startChipMove(eventKinds[eventIndex], eventTimes[eventIndex], eventArgs[eventIndex]);
                eventIndex++;
                // clipState goes back to 0 after every event, which undoes the -1 that phase 2
                // sets when groupIds is null.
                clipState = 0;
            }
        }
    }

    // Applies the stored bit masks to the menu items and the cell tiles.
    private static void restoreTileStates() {
        // Each of the five menu items needs to be non-null where its bit is set. lockMaskA wins
        // over lockMaskB, so a bit set in both toggles the item and does not lock it.
        for (int i = 0; i < 5; i++) {
            if ((lockMaskA & 1 << i) != 0) {
                toggleTile(menuItems[i]);
            } else if ((lockMaskB & 1 << i) != 0) {
                menuItems[i].setLocked(true);
                menuItems[i].setFaceUp(true);
                menuItems[i].setVisible(true);
            }
        }
        dirtyMask |= 0x400;
        for (int i = 0; i < 9; i++) {
            // The active bit is cleared first, so only ruleMaskB can turn it back on. ruleMaskA
            // wins: with ruleMaskA 0b101 and ruleMaskB 0b011, doneMask gets bits 0 and 2 and
            // activeMask2 gets only bit 1. doneMask bits are only added here, never cleared.
            activeMask2 &= ~(1 << i);
            if ((ruleMaskA & 1 << i) != 0) {
                doneMask |= 1 << i;
            } else if ((ruleMaskB & 1 << i) != 0) {
                activeMask2 |= 1 << i;
            }
            // Column 0 of each cell row follows flagMaskA and valueMaskA, and column 1 follows the
            // B masks, so every cellTable row needs at least two tiles.
            if ((flagMaskA & 1 << i) != 0) {
                toggleTile(cellTable[i][0]);
            } else if ((valueMaskA & 1 << i) != 0) {
                cellTable[i][0].setLocked(true);
                cellTable[i][0].setFaceUp(true);
                cellTable[i][0].setVisible(true);
            }
            if ((flagMaskB & 1 << i) != 0) {
                toggleTile(cellTable[i][1]);
            } else if ((valueMaskB & 1 << i) != 0) {
                cellTable[i][1].setLocked(true);
                cellTable[i][1].setFaceUp(true);
                cellTable[i][1].setVisible(true);
            }
            cellStates[i] = cellCounts[i];
        }
        activeMask = stateMask;
        if (toggleA) {
            dirty2 = false;
        }
    }

    /**
     * A tile that is already visible and on keeps its state and only plays animation 2. Any other
     * tile has its on flag flipped and is made visible, so a hidden tile that is on ends up off
     * and visible.
     */
    private static void toggleTile(Card tile) {
        if (tile.isVisible() && tile.isFaceUp()) {
            tile.setFlags(2);
            return;
        }
        tile.setFaceUp(!tile.isFaceUp());
        tile.setVisible(true);
    }

    private void setState2(int phase) {
        switch (phase) {
            case 1:
                // initScreen runs before the counters and tiles are cleared. The phase ends with
                // delayTicks at 0, so the event queue can run at once.
                initScreen();
                elapsedTime = 0;
                attempts = 0;
                comboCount = 0;
                scoreB = 0;
                timerMs = 2000L;
                bonusTotal2 = 0;
                elapsedMs = 0;
                for (int i = 0; i < 9; i++) {
                    setHoleCards(i, 0, 0, 0, 0);
                    cellStates[i] = 0;
                    cellCounts2[i] = 0;
                }
                for (int itemIdx = 0; itemIdx < menuItems.length; itemIdx++) {
                    setBoardCard(itemIdx, 0, 0);
                }
                activeMask = 0;
                filledMask = 0;
                stopAllScripts();
                delayTicks = 0;
                break;
            case 2:
                // Menu items are cleared before advanceSequence, and item 0 is read afterwards
                // only if it is non-null again.
                for (int i = 0; i < menuItems.length; i++) {
                    menuItems[i] = null;
                }
                choiceIndex = 0;
                anchorIndex2 = 0;
                for (int i = 0; i < chosenSequence.length; i++) {
                    chosenSequence[i] = -1;
                }
                chosenCount = 0;
                cleared = false;
                eventIndex = 0;
                timerMs = 750L;
                advanceSequence();
                if (groupIds == null) clipState = -1;
                if (menuItems[0] != null && menuItems[0].isFaceUp()) {
                    elapsedTicks2 = 5000;
                }
                // No break follows, so this case carries on into case 6 and also sets 0x200.
                dirtyMask |= 0x4000;
            case 6:
                dirtyMask |= 0x200;
                break;
            case 3:
                // Phase 3 is still recorded while elapsedTicks2 is positive, but no redraw flags
                // are set and applyEffect does not run.
                if (elapsedTicks2 > 0) break;
                dirtyMask |= 0x4000;
                dirtyMask |= 0x200;
                if (bannerShown) {
                    setPanelIcons(4, 1);
                }
                dirtyBits = activeMask2;
                applyEffect();
                break;
            case 4:
                eventIndex = 0;
                clipState = 0;
                if (groupIdsB == null) clipState = -1;
                // Time used in this round is added into bonusTotal2 before the panel icons change.
                bonusTotal2 += elapsedMs;
                setPanelIcons(4, -1);
                break;
            case 5:
                // footerId -1 means there is no footer to compare against. Otherwise
                // chosenSequence[0] must already index itemNames.
                if (footerId != -1 && decodeString(footerId).equals(itemNames[chosenSequence[0]])) {
                    playerName = defaultName;
                }
                dirtyBits = activeMask2;
                dirtyMask |= 0x200;
                timerMs = 0L;
                blinkCount2 = 0;
                // blinkOn is set only when a hint or the tutorial is active. Otherwise it keeps
                // its earlier value.
                if (!hintShown && !showTutorial) {
                    break;
                }
                blinkOn = true;
                break;
            default:
                break;
        }
        Engine.phase2 = phase;
    }

    private void paintScreen2(Graphics graphics) throws Exception {
        int showTimer = 0;
        switch (phase2) {
            case 1:
                // The footer is drawn with the full screen as the clip, then the top 500 rows are
                // filled with colour 0 and the banner is drawn on top.
                Rng.graphics.setClip(0, 0, 480, 800);
                drawFooter(Rng.graphics);
                Rng.graphics.setClip(0, 0, 480, 500);
                setColor(0);
                fillRect(0, 0, 480, 500);
                Rng.graphics.setClip(0, 0, 480, 800);
                drawBanner(graphics);
                dirtyMask |= 0x2;
                break;
            case 2:
                setPanelIcons(4, -1);
                paintScreen(graphics);
                drawPanel(graphics, 0, -1, 513, 3, 519 + globalIndex(worldIndex, levelIndex));
                if ((dirtyMask & 0x200) != 0) {
                    // redraw into the back buffer
                    if (graphics != backGraphics3) {
                        Engine.savedGraphics = graphics;
                        graphics = backGraphics3;
                    }
                    // Only the lower 380 rows are repainted, so the back buffer keeps the exact
                    // area that is later copied back with the same clip.
                    graphics.setClip(0, 420, 480, 380);
                    drawFooter(graphics);
                    drawPanel(graphics, 0, -1, 513, 3, 519 + globalIndex(worldIndex, levelIndex));
                    dirtyMask &= ~0x200;
                    dirtyMask |= 0x40;
                    if (graphics == backGraphics3) graphics = Engine.savedGraphics;
                }
                break;
            case 3:
                paintScreen(graphics);
                drawPanel(graphics, 0, -1, 513, 3, 519 + globalIndex(worldIndex, levelIndex));
                if (elapsedTicks2 > 0) break;
                if ((dirtyMask & 0x200) != 0) {
                    if (graphics != backGraphics3) {
                        Engine.savedGraphics = graphics;
                        graphics = backGraphics3;
                    }
                    graphics.setClip(0, 420, 480, 380);
                    drawFooter(graphics);
                    drawPanel(graphics, 0, -1, 513, 3, 519 + globalIndex(worldIndex, levelIndex));
                    drawScore(graphics);
                    drawLevelCounter(graphics);
                    dirtyMask &= ~0x200;
                    dirtyMask |= 0x40;
                    if (graphics == backGraphics3) graphics = Engine.savedGraphics;
                }
                // Copying the back buffer first wipes the old list or score table. anchorMode
                // chooses which one is drawn over it.
                if ((dirtyMask & 0x4000) != 0 || (dirtyMask & 0x1) != 0) {
                    graphics.setClip(0, 420, 480, 380);
                    graphics.drawImage(backBuffer2, 0, 0, 0);
                    drawPanel(graphics, 0, -1, 513, 3, 519 + globalIndex(worldIndex, levelIndex));
                    if (anchorMode) drawScoreTable(graphics);
                    else drawOrderList(graphics);
                    dirtyMask &= ~0x4000;
                    dirtyMask &= ~0x41;
                    dirtyMask |= 0x2;
                }
                showTimer = 1;
                if (cleared) {}
                break;
            case 4:
                showTimer = 1;
                paintScreen(graphics);
                drawPanel(graphics, 0, -1, 513, 3, 519 + globalIndex(worldIndex, levelIndex));
                if ((dirtyMask & 0x200) != 0) {
                    if (graphics != backGraphics3) {
                        Engine.savedGraphics = graphics;
                        graphics = backGraphics3;
                    }
                    graphics.setClip(0, 420, 480, 380);
                    drawFooter(graphics);
                    drawPanel(graphics, 0, -1, 513, 3, 519 + globalIndex(worldIndex, levelIndex));
                    drawScore(graphics);
                    drawLevelCounter(graphics);
                    dirtyMask &= ~0x200;
                    dirtyMask |= 0x40;
                    if (graphics == backGraphics3) graphics = Engine.savedGraphics;
                }
                // Without 0x4000 or 0x1 the frame ends here with no list repaint. The redraw above
                // may still have set 0x40, which the shared copy after the switch handles.
                if ((dirtyMask & 0x4000) == 0 && (dirtyMask & 0x1) == 0) {
                    break;
                }
                graphics.setClip(0, 420, 480, 380);
                graphics.drawImage(backBuffer2, 0, 0, 0);
                drawPanel(graphics, 0, -1, 513, 3, 519 + globalIndex(worldIndex, levelIndex));
                if (anchorMode) drawScoreTable(graphics);
                else drawOrderList(graphics);
                dirtyMask &= ~0x4000;
                dirtyMask &= ~0x41;
                dirtyMask |= 0x2;
                break;
            case 5:
                setPanelIcons(4, 9);
                paintScreen(graphics);
                blinkTick++;
                // blinkTick cycles through 1 to 30 and then 0. The text shows while it is 10 or
                // more, which is 21 of every 31 frames.
                if (blinkTick > 30) {
                    blinkTick = 0;
                }
                if (blinkTick >= 10) {
                    String s = getString(24);
                    short[] lines = fonts[3].computeLineBreaks(s, 140);
                    // The text is wrapped to 140 pixels and starts 70 pixels left of centre, so
                    // the block sits centred on the screen.
                    fonts[3].drawLines(graphics, s, lines, (screenWidth() >> 1) - 70, 95, 0, -1, 0);
                }
                if ((dirtyMask & 0x200) != 0) {
                    if (graphics != backGraphics3) {
                        Engine.savedGraphics = graphics;
                        graphics = backGraphics3;
                    }
                    graphics.setClip(0, 0, 480, 800);
                    if (isFinalRound) {
                        fonts[0].setHalfWidth(9);
                        fonts[0].setCurrentLayer(0);
                        frameSprites[7].setCurrentLayer(0);
                        frameSprites[7].paintFrame(graphics, 0, 240, 288, 0);
                        drawPanel(graphics, 1, 1, 514, 4, -1);
                    } else {
                        fonts[0].setHalfWidth(11);
                        fonts[0].setCurrentLayer(0);
                        frameSprites[7].setCurrentLayer(3);
                        frameSprites[7].paintFrame(graphics, 0, 240, 288, 0);
                        drawPanel(graphics, 2, 0, 515, 5, -1);
                    }
                    // The parsed text is stored back into playerName, so later redraws parse the
                    // already converted string.
                    playerName = parseColorTags(playerName);
                    fonts[0].drawText(graphics, playerName, 20, 560, 6);
                    fonts[0].setHalfWidth(5);
                    drawLevelCounter(graphics);
                    dirtyMask &= ~0x200;
                    dirtyMask |= 0x40;
                    if (graphics == backGraphics3) graphics = Engine.savedGraphics;
                }
                break;
            case 6:
                paintScreen(graphics);
                drawPanel(graphics, 0, -1, 513, 3, 519 + globalIndex(worldIndex, levelIndex));
                if ((dirtyMask & 0x200) != 0) {
                    timerMs = 0L;
                    if (graphics != backGraphics3) {
                        Engine.savedGraphics = graphics;
                        graphics = backGraphics3;
                    }
                    graphics.setClip(0, 420, 480, 380);
                    drawFooter(graphics);
                    extraSprites[8].paintFrame(graphics, 1, 30, 800, 0);
                    // Integer percentage of elapsedTime over cursorLast + 1. For example,
                    // elapsedTime 3 and cursorLast 9 give 30.
                    int percent = 100 * elapsedTime / (cursorLast + 1);
                    currentLabel = fonts[0].wrapText(pickIcon(percent, elapsedTime, false), 320);
                    fonts[0].measureText(currentLabel);
                    int textHeight = SpriteSheet.getTextHeight() + 10;
                    int textWidth = SpriteSheet.getTextWidth() + 10;
                    // The label is measured first so its width and height, each padded by 10, can
                    // place it around y 543.
                    fonts[0].drawText(graphics, currentLabel, 4 + (textWidth >> 1), 543 - (textHeight >> 1) + 5, 17);
                    dirtyMask &= ~0x200;
                    // Setting 0x1 as well as 0x40 makes sure the copy after the switch shows the
                    // result text on this frame.
                    dirtyMask |= 0x41;
                    setPanelIcons(4, 3);
                    if (graphics == backGraphics3) graphics = Engine.savedGraphics;
                }
                break;
            case 7:
                setPanelIcons(4, 9);
                paintScreen(graphics);
                if ((dirtyMask & 0x200) != 0) {
                    if (graphics != backGraphics3) {
                        Engine.savedGraphics = graphics;
                        graphics = backGraphics3;
                    }
                    graphics.setClip(0, 0, 480, 800);
                    fonts[0].setCurrentLayer(0);
                    frameSprites[7].setCurrentLayer(0);
                    frameSprites[7].paintFrame(graphics, 0, 240, 288, 0);
                    drawPanel(graphics, 1, 1, 514, 4, -1);
                    drawLevelCounter(graphics);
                    dirtyMask &= ~0x200;
                    dirtyMask |= 0x40;
                    if (graphics == backGraphics3) graphics = Engine.savedGraphics;
                }
                // When blink is false, the lower area is flagged for redraw. The next frame then
                // wipes the prompt from the back buffer, which makes it flash.
                if (blink(500)) {
                    int textY;
                    if (hintText3 != null) {
                        textY = 590;
                    } else {
                        textY = 570;
                    }
                    fonts[0].setCurrentLayer(0);
                    fonts[0].drawText(graphics, getText(488), 240, textY, 3);
                    break;
                }
                dirtyMask |= 0x200;
                break;
            default:
                break;
        }

        graphics.setClip(0, 0, 480, 800);
        if (phase2 == 7 || phase2 == 5 || phase2 == 4 || phase2 == 2 || phase2 == 3) {
            int y = 8;
            // One sprite frame is drawn per unit of elapsedTime, each 2 pixels higher than the one
            // before. For example, elapsedTime 3 draws at y 8, 6 and 4.
            for (int h = 0; h < elapsedTime; ++h) {
                extraSprites[20].paintFrameParts(graphics, 0, 468, y, 0, 0, 0);
                y -= 2;
            }
        }
        if (phase2 == 7) {
            drawPanel(graphics, 1, 1, 514, 4, -1);
        } else if (phase2 == 5) {
            if (isFinalRound) {
                drawPanel(graphics, 1, 1, 514, 4, -1);
            } else {
                drawPanel(graphics, 2, 0, 515, 5, -1);
            }
        }
        // Only phases 3 and 4 set showTimer, so the countdown appears in those two phases alone.
        if (showTimer != 0) {
            drawTimer(graphics);
        }
        // Shared copy step: either dirty bit puts the lower back-buffer area onto the screen once,
        // then both bits are cleared.
        if ((dirtyMask & 0x41) != 0) {
            graphics.setClip(0, 420, 480, 380);
            graphics.drawImage(backBuffer2, 0, 0, 0);
            dirtyMask |= 0x2;
            dirtyMask &= ~0x41;
        }
        if (phase2 == 7 && hintText3 != null) {
            fonts[0].setHalfWidth(9);
            String s5 = parseColorTags(hintText3);
            graphics.setClip(0, 0, 480, 800);
            if (s5 != null) {
                fonts[0].setCurrentLayer(0);
                fonts[0].drawText(graphics, s5, 0, 550, 6);
            }
            fonts[0].setHalfWidth(5);
        }
        // The last panel pass is limited to the bottom 52 rows.
        graphics.setClip(0, 748, 480, 52);
        safeDrawPanels();
    }

    private static void drawLevelCounter(Graphics graphics) {
        // Shows cursorLast + 1 over the number of entries, as long as cursorLast is still in
        // range. For example, cursorLast 2 with 10 entries draws "3/10".
        if (cursorLast < frameTable[worldIndex][levelIndex].length) {
            fonts[0].setCurrentLayer(0);
            fonts[0].drawText(graphics, new StringBuffer().append(cursorLast + 1).append("/").append(frameTable[worldIndex][levelIndex].length).toString(), 240, 799, 33);
        }
    }

    private static void drawTimer(Graphics graphics) {
        // Copying the back buffer into this small rectangle erases the digits from the previous
        // frame before new ones are drawn.
        graphics.setClip(360, 459, 105, 23);
        graphics.drawImage(backBuffer2, 0, 0, 0);
        // remaining time in ms
        int v = 60000 - elapsedMs;
        SpriteSheet font = fonts[0];

        // Palette 4 is used for the last ten seconds, including exactly 10000 ms left.
        if (v <= 10000) {
            fonts[0].setCurrentLayer(4);
        } else {
            fonts[0].setCurrentLayer(0);
        }
        int x = screenWidth() - 5;
        String s2 = getString(100);

        fonts[0].measureText(s2);
        // With 5 seconds or less left, the label shows only when the tenths digit of elapsedMs is
        // above 5. For example, elapsedMs 56700 gives 7, so it is drawn.
        if (v > 5000 || (((elapsedMs % 1000) / 100) > 5)) {
            fonts[0].drawText(graphics, s2, 399, 480, 40);
        }
        // The digits are placed to the left of the label using its measured width and one
        // character width, minus 10.
        x -= (SpriteSheet.textWidth + fonts[0].getSpaceWidth() - 10);
        // Two digits are drawn right to left: v 42000 gives a ones digit of 2, then a tens digit
        // of 4 one character further left. At the start, v 60000 shows "60".
        if (v >= 10000) {
            font.drawText(graphics, new StringBuffer().append("").append((v / 1000) % 10).toString(), x, 480, 40);
            x -= (fonts[0].getSpaceWidth() + 2);
            font.drawText(graphics, new StringBuffer().append("").append(v / 10000).toString(), x, 480, 40);
        } else if (v >= 5000) {
            font.drawText(graphics, new StringBuffer().append("").append((v / 1000) % 10).toString(), x, 480, 40);
        } else if (v >= 0) {
            if ((((elapsedMs % 1000) / 100) > 5)) {
                font.drawText(graphics, new StringBuffer().append("").append((v / 1000) % 10).toString(), x, 480, 40);
            }
        } else if ((((elapsedMs % 1000) / 100) > 5)) {
            font.drawText(graphics, "0", x, 480, 40);
        }
    }

    private static void drawScore(Graphics graphics) {
        fonts[0].setCurrentLayer(0);
        // Draws the text last stored by setTitleText, already wrapped to 270 pixels.
        fonts[0].drawText(graphics, titleText, 26, 455, 0);
    }

    private static void drawHeader(Graphics graphics, int y) {
        fonts[0].setCurrentLayer(0);
        fonts[0].drawText(graphics, titleText, 20, y, 0);
    }

    private static void setTitleText(String text) {
        Engine.titleText = text;
        // The stored title is wrapped to 270 pixels here, so drawScore and drawHeader can draw it
        // as it is.
        Engine.titleText = fonts[0].wrapText(Engine.titleText, 270);
    }


/**
 * Loads one packed level entry from a resource pack into static game state and builds the text and
 * name tables that go with it. readString decodes one templated string and leaves readPos just
 * past it, and loadLevel chains its string reads through that position. loadLevel clears the
 * per-level tables, walks the entry's header, symbol nibbles, mode bits, menu slots, nine cell
 * records and value lists, then closes the pack. It then orders each side's entries and fills the
 * item names, shuffled by buildNameTables in anchor mode. Everything it writes is static, so each
 * call replaces the previous level's data for every reader.
 */

    /**
     * Byte offset just past the last string readString decoded; loadLevel reads it after each call
     * to find the next field.
     */
    private static int readPos;
    /**
     * Decoded as a stored nibble minus one, so a stored 0 gives -1.
     */
    public static int chosenSlot;
    public static int cursorTile;
    public static int centerIcon;
    public static int[] counterTable = new int[9];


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
        initTable();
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
        byte[] level = Rng.readEntry(frameTable[worldIndex][levelIndex][cursorLast]);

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
        symbolIds[0] = (byte)(level[pos] >> 4 & 15);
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
            footerId = level[pos++] >> 4 & 15;
            defaultName = readString(level, pos);
            pos = readPos;
        }

        if (hasEffect) {
            effectKind = (short)(level[pos++] >> 4 & 15);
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
        centerIcon = getChipFrame(cursorTile);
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
            setBoardCard(slot, model, variant);
            menuItems[slot].setVisible(visible);
            menuItems[slot].setFaceUp(visible);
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
                cellCounts2[cellIndex] = getChipFrame(cellStates[cellIndex]);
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
                setHoleCards(cellIndex, firstModel, firstVariant, secondModel, secondVariant);
                if (hasFlagsB[cellIndex]) {
                    cellTable[cellIndex][0].setFaceUp(false);
                    cellTable[cellIndex][1].setFaceUp(false);
                } else {
                    cellTable[cellIndex][0].setFaceUp(true);
                    cellTable[cellIndex][1].setFaceUp(true);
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

        setDealer(gridLayout);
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

        setTitleText(title);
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
            int skip = Rng.range(0, symbolCount - i);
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
            int skip = Rng.range(0, altCount - i);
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


/*
 * Lays out and draws paged dialog text, and fills choice lists from string tables. initLayout
 * resets the box geometry and a shared buffer of four-short draw commands. addText and
 * addTaggedText append commands while advancing yOffset, and commitPage copies the buffer into
 * menuPages (page mode 0) or savedPages (page mode 1). drawPage replays one stored page; in mode 1
 * it reveals the text a little on each call, scrolls it past nine lines and sets flags2 bits that
 * updateCursors reads to choose which arrow sprites to draw. All state lives in static fields, so
 * initLayout must run before any text is added and drawn for a box.
 */




	static int savedState;
	boolean hudVisible = false;


	/**
	 * Bit i is set when slot i, counted among the first pressedCount slots, is already taken;
	 * pickFreeSlot only returns clear bits.
	 */
	private static int pressedMask;

	/**
	 * Row of pageSizes, and of isCompressed, that buildStringTable and decodeString read entries
	 * from.
	 */
	private static byte currentSet;
	/**
	 * When set, extraA2 holds one short per table entry and is reordered along with the strings by
	 * buildStringTable.
	 */
	private static boolean hasExtraShort;
	/**
	 * A value of -1 disables the effectParams array; any other value makes buildStringTable
	 * reorder it with the strings.
	 */
	private static short effectKind;

	private static int textColor; // current colour of text


	private static short[][] savedPages;
	private static String pageLines[]; // labels of the pages built in page mode 1
	private static short[][] menuPages;
	private static int itemTotal; // number of pages built in page mode 0
	private static String menuLabels[]; // labels of the pages built in page mode 0
	private static int originX, originY, width, height; // current dialog box properties

	// four values per command: kind, x, y, label index
	private static short[] drawCommands;
	private static int commandCount;
	private static int itemCount2;
	private static int yOffset;
	private static boolean layoutPending;
	private static int lineSpacing2;
	private static int lineExtra;
	private static int firstLine;
	private static int alignMode; // 0: lines start at originX, 1: lines are centred





	/**
	 * Fills in slots with strings from the current set. With avoid[0] != -1, avoid lists the
	 * entries in slot order and chosenItems maps each take entry to its position in avoid.
	 * Otherwise the take entries, then the avoid entries, go to random empty slots, and the rest
	 * are filled with random entries not yet used. A table entry is never placed twice.
	 */
	private static String[] buildStringTable(byte[] take, byte[] avoid, int in) {
		String[] out = new String[in];
		boolean[] used = new boolean[pageSizes[currentSet].length];
		int remaining = in;
		short[] out2 = null, out3 = null;
		if (hasExtraShort)
			out2 = new short[in];
		if (effectKind != -1)
			out3 = new short[in];
		int k;
		for (k = 0; k < pageSizes[currentSet].length; k++)
			used[k] = false;
		for (k = 0; k < out.length; k++)
			out[k] = null;
		// Each chosenItems entry starts at -1, so the first step of the walk below lands on slot
		// 0.
		for (k = 0; k < chosenItems.length; k++)
			chosenItems[k] = -1;
		int j;
		if (avoid[0] != -1) {
			// fixed order: entries are placed in the given slots
			for (k = 0; k < avoid.length && avoid[k] != -1; k++) {
				out[k] = decodeString(avoid[k]);
				if (hasExtraShort)
					out2[k] = extraA2[avoid[k]];
				if (effectKind != -1)
					out3[k] = effectParams[avoid[k]];
				used[avoid[k]] = true;
			}
			// A take entry that does not appear in avoid keeps -1 in chosenItems.
			for (k = 0; k < take.length; k++) {
				if (take[k] != -1) {
					for (int l = 0; l < avoid.length; l++) {
						if (take[k] == avoid[l]) {
							chosenItems[k] = l;
							break;
						}
					}
				}
			}
		} else {
			for (k = 0; k < take.length; k++) {
				if (take[k] != -1) {
					// Walks j + 1 steps, skipping filled slots, so the entry lands in the (j+1)-th
					// empty slot; with out = [A, null, null, null] and j = 1 the walk stops at
					// slot 2.
					j = Rng.range(0, remaining);
					int l = 0;
					while (l <= j) {
						chosenItems[k]++;
						while (out[chosenItems[k]] != null) {
							chosenItems[k]++;
						}
						l++;
					}
					out[chosenItems[k]] = decodeString(take[k]);

					if (hasExtraShort)
						out2[chosenItems[k]] = extraA2[take[k]];
					if (effectKind != -1)
						out3[chosenItems[k]] = effectParams[take[k]];
					remaining--;
					used[take[k]] = true;
				}
			}
			for (k = 0; avoid[k] != -1 && k < avoid.length; k++) {
				j = Rng.range(0, remaining);
				int l = -1;
				for (int n = 0; n <= j; n++) {
					l++;
					while (out[l] != null)
						l++;
				}
				out[l] = decodeString(avoid[k]);
				if (hasExtraShort)
					out2[l] = extraA2[avoid[k]];
				if (effectKind != -1)
					out3[l] = effectParams[avoid[k]];
				remaining--;
				used[avoid[k]] = true;
			}
			// fill the remaining slots with random unused entries
			for (k = 0; k < in; k++) {
				if (out[k] == null) {
					// in - remaining is the number of entries used so far, so j picks among the
					// table entries still unused, and the walk below skips the used ones.
					j = Rng.range(0, pageSizes[currentSet].length - (in - remaining));
					int l = -1;
					for (int n = 0; n <= j; n++) {
						l++;
						while (used[l])
							l++;
					}
					out[k] = decodeString(l);
					if (hasExtraShort)
						out2[k] = extraA2[l];
					if (effectKind != -1)
						out3[k] = effectParams[l];
					used[l] = true;
					remaining--;
				}
			}
		}
		// From here on extraA2 and effectParams are indexed by output slot rather than by table
		// entry.
		if (hasExtraShort)
			extraA2 = out2;
		if (effectKind != -1)
			effectParams = out3;
		return out;
	}

	private static String decodeString(int n) {

		// A compressed set stores the value itself, which is returned as its decimal string;
		// otherwise the short is a text id.
		if (isCompressed[currentSet])
			return pageSizes[currentSet][n] + "";
		return getString(pageSizes[currentSet][n]);
	}

	/**
	 * Entries are prefixed by one unsigned length byte, so a length byte of 5 at index 0 puts the
	 * next entry at index 6.
	 */
	private static int nextEntryOffset(int idx, byte[] blob) {
		int len = blob[idx] & 0xFF;
		return idx + len + 1;
	}

	/**
	 * Counts the length-prefixed entries of one raw table by hopping from prefix to prefix; the
	 * pack is opened for the read and closed again afterwards.
	 */
	private static int countEntries(int rawTableId) {
		int ptr = 0, count = 0;
		openPack("/4");
		byte[] data = Rng.readEntry(rawTableId);
		while (ptr < data.length) {
			ptr = nextEntryOffset(ptr, data);
			count++;
		}
		Rng.closePack();
		return count;
	}

	/**
	 * Picks a random clear bit of pressedMask. For pressedCount 4 and mask 0101, avail is 2; a
	 * pick of 1 skips slot 0, lands on 1, then skips 2 and returns 3.
	 */
	private static int pickFreeSlot() {
		int avail = pressedCount;
		int slot = -1;
		for (int i = 0; i < pressedCount; i++)
			if ((pressedMask & (1 << i)) != 0)
				avail--;
		int pick = Rng.range(0, avail);
		for (int found = 0; found <= pick; found++) {
			slot++;
			while ((pressedMask & (1 << slot)) != 0)
				slot++;
		}
		return slot;
	}

	/**
	 * Chooses an icon string from a score built from the frame position and rng; the higher the
	 * score, the lower the glyphSetD index.
	 */
	private static String pickIcon(int rng, int frame, boolean first) {
		// The division happens first and truncates: for a level with 4 frames, 12800 / 1024 is 12,
		// so frame 2 gives 12 * 512 = 6144, and v is 24.
		int step = 12800 / (frameTable[worldIndex][levelIndex].length << 8) * (frame << 8);
		int v = step >> 8;
		int base = v + (rng >> 1);
		int idx = 9;
		if (base == 100)
			idx = 0;
		else if (base > 90)
			idx = 1;
		else if (base > 80)
			idx = 2;
		else if (base > 70)
			idx = 3;
		else if (base > 60)
			idx = 4;
		else if (base > 50)
			idx = 5;
		else if (base > 40)
			idx = 5;
		else if (base > 30)
			idx = 7;
		else if (base > 20)
			idx = 8;
		if (first)
			return getString(glyphSetD[idx]);
		// On the level's last frame the string following the bucket's text id is used instead.
		if (cursorLast == frameTable[worldIndex][levelIndex].length - 1)
			return getString(glyphSetD[idx] + 1);
		else
			return getString(glyphSetD[idx]);
	}

	private static String getString(int idx) {
		return Rng.getText(idx);
	}

	private static String getStringAfterOffset(int idx) {
		return Rng.getText(542 + idx + 1);
	}

	// replaces "%?N" placeholders (N a digit) with arg[N]
	private static String formatTemplate(String t, String[] arg) {
		String out = "";
		int p;
		if ((p = t.indexOf('%')) < 0)
			return t;
		int last = 0;
		p = 0;
		do {
			// The character after '%' is ignored and the one after that must be a digit; with arg
			// {"Bo"}, "Hi %s0!" becomes "Hi Bo!". A '%' that is not followed by a digit is copied
			// through unchanged, and scanning resumes just past it.
			if ((p = t.indexOf('%', p)) >= 0 && p != t.length() - 1) {
				int c = charCodeAt(t, p + 1);
				c = charCodeAt(t, p + 1);
				if ((c = charCodeAt(t, p + 2) - '0') >= 0 && c <= 9) {
					out += t.substring(last, p);
					out += arg[c];
					// Text is copied from last on the next append, so the three placeholder
					// characters are dropped.
					last = p + 3;
					p = last;
				} else
					p++;
			} else {
				out += t.substring(last);
				p = -1;
			}
		} while (p >= 0);
		return out;
	}

	/**
	 * Negative amounts put the sign before the dollar sign, so -1234567 becomes "-$1,234,567".
	 */
	private static String formatMoney(int amount) {
		String s;
		if (amount < 0) {
			s = "-$" + groupDigits(Math.abs(amount));
		} else {
			s = "$" + groupDigits(amount);
		}
		return s;
	}

	// inserts a comma between every group of three digits
	private static String groupDigits(int value) {
		String s;
		// Commas are inserted from the right end leftwards, so each insertion leaves the positions
		// still to be visited unchanged: "1234567" becomes "1234,567" at i = 4, then "1,234,567"
		// at i = 1.
		for (int i = (s = "" + value).length() - 3; i > 0; i -= 3) {
			s = s.substring(0, i) + "," + s.substring(i);
		}
		return s;
	}

	private static void setTextColor(int color) {
		// The alpha byte is dropped, keeping only the RGB part.
		textColor = color & 0xFFFFFF;
	}

	private static void drawWithClip(int x, int y, int w, int h) {
		int ox = Rng.clipX(), oy = Rng.clipY(), ow = Rng.clipWidth(), oh = Rng
				.clipHeight();
		// The clip is narrowed to where the requested rectangle overlaps the current clip, and the
		// old clip is restored at the end.
		Rng.graphics.setClip(x > ox ? x : ox, y > oy ? y : oy, (x + w < ox + ow ? x + w : ox + ow)
				- (x > ox ? x : ox),
				(y + h < oy + oh ? y + h : oy + oh) - (y > oy ? y : oy));
		int c = Rng.currentColor();
		Rng.graphics.setColor(textColor);
		Rng.graphics.setColor(c);
		Rng.graphics.setClip(ox, oy, ow, oh);
	}

	/**
	 * The buffer is created once and kept until releaseBuffer clears both references.
	 */
	private static void ensureBuffer(int width, int height) {
		if (backBuffer2 == null)
			backBuffer2 = Image.createImage(width, height);
		if (backGraphics3 == null)
			backGraphics3 = backBuffer2.getGraphics();
	}

	private static void releaseBuffer() {
		backBuffer2 = null;
		backGraphics3 = null;
	}

	/**
	 * Resets a dialog box at (x, y) of size w by h for page mode 0 or 1. Each mode keeps at most
	 * 20 pages and 40 labels, and the command buffer holds 40 commands of four shorts. The four
	 * cursor sprites are created once and bound to backBuffer2 as it stands at that first call;
	 * the two arrow cursors are moved to each new box.
	 */
	private static void initLayout(int x, int y, int w, int h, int pageMode) {

		if (pageMode == 0) {
			menuPages = new short[20][];
			itemTotal = 0;
			menuLabels = new String[40];
		} else {
			savedPages = new short[20][];
			lineKinds = new byte[20];
			pageLines = new String[40];
			currentText = null;
			blinkTick = 0;
			choiceCount2 = 0;
		}

		originX = x;
		originY = y;
		Engine.width = w;
		Engine.height = h;
		anchorIndex = -1;

		drawCommands = new short[160];

		itemCount2 = 0;
		commandCount = 0;
		yOffset = 0;

		layoutPending = false;
		alignMode = 0;
		pendingState = -1;

		currentLabel = null;
		currentIndex = 0;

		if (cursors == null) {
			cursors = new AnimatedSprite[4];
			cursors[0] = new AnimatedSprite(hudSprites[0], 0, 0);
			cursors[1] = new AnimatedSprite(hudSprites[0], 0, 0);
			cursors[2] = new AnimatedSprite(hudSprites[0], 0, 0);
			cursors[3] = new AnimatedSprite(hudSprites[0], 0, 0);
			cursors[0].setSequence(0, -1);
			cursors[1].setSequence(1, -1);
			cursors[2].setSequence(2, -1);
			cursors[3].setSequence(3, -1);
			cursors[0].setImage(backBuffer2, 0, 0);
			cursors[1].setImage(backBuffer2, 0, 0);
			cursors[2].setImage(backBuffer2, 0, 0);
			cursors[3].setImage(backBuffer2, 0, 0);
			cursors[0].setOffset(187, 792);
			cursors[1].setOffset(293, 792);
		}

		// place the up/down arrows at the top centre of the box
		cursors[2].setOffset(originX + (Engine.width >> 1), originY);
		cursors[3].setOffset(originX + (Engine.width >> 1) + 0 + 25,
				originY - 1 + 0);
		dirtyMask |= 1 << 12;

	}

	/**
	 * Releases only the arrays of the given mode; drawPage returns early for a mode whose page
	 * array is null.
	 */
	private static void clearPages(int pageMode) {
		if (pageMode == 0) {
			if (menuPages != null)
				for (int i = 0; i < 20; i++) {
					menuPages[i] = null;
				}
			menuPages = null;
			menuLabels = null;
			itemTotal = 0;
		} else {
			if (savedPages != null)
				for (int i = 0; i < 20; i++) {
					savedPages[i] = null;
				}
			savedPages = null;
			pageLines = null;
			currentText = null;
			choiceCount2 = 0;
		}
	}

	/**
	 * Flushing before switching lets flushLayout shift only the lines that were added while
	 * alignMode was 1.
	 */
	private static void startRightAlign() {
		if (alignMode == 0 && layoutPending)
			flushLayout();
		Engine.alignMode = 1;
	}

	private static void startLeftAlign() {
		if (alignMode == 1 && layoutPending)
			flushLayout();
		Engine.alignMode = 0;
	}

	/**
	 * Pending lines are flushed first, so their spacing is added before the extra amount.
	 */
	private static void advanceY(int amount) {
		if (layoutPending)
			flushLayout();
		yOffset += amount;
	}

	/**
	 * Wraps text to the box width and appends one kind-0 command of x, y and label index, then
	 * moves yOffset down by the wrapped block's height. Text that contains "\B" after its first
	 * character goes to addTaggedText instead. Any exception, such as overrunning the command
	 * buffer, is printed and the text is skipped.
	 */
	private static void addText(String text, int pageMode) {
		try {
			if (text.indexOf("\\B") > 0) {
				addTaggedText(text);
				return;
			}
			if (layoutPending)
				flushLayout();
			SpriteSheet font;
			currentLabel = (font = fonts[0]).wrapText(text, width);
			font.measureText(currentLabel);
			int lineHeight = SpriteSheet.getTextHeight() + font.getHalfWidth();
			drawCommands[commandCount++] = 0;
			if (alignMode == 0) {
				drawCommands[commandCount++] = (short) originX;
			} else if (alignMode == 1) {
				// SpriteSheet.getTextWidth() reflects the label just passed to measureText, so the block is
				// centred in the box width.
				drawCommands[commandCount++] = (short) (originX + (width - SpriteSheet.getTextWidth() >> 1));
			}
			drawCommands[commandCount++] = (short) (originY + yOffset);
			drawCommands[commandCount++] = (short) itemCount2;
			if (pageMode == 0) {
				menuLabels[itemCount2++] = currentLabel;
			} else {
				pageLines[itemCount2++] = currentLabel;
			}
			yOffset += lineHeight;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// a heading followed by "\B...\E" bullet entries, each indented by 10 pixels
	private static void addTaggedText(String text) {
		String tempS;
		if (layoutPending)
			flushLayout();
		// Every "\B" must be closed by a later "\E"; text between an "\E" and the next "\B" is
		// dropped. "Tips\Bone\E\Btwo\E" gives the heading "Tips" and the entries "one" and "two".
		int secondIndex = text.indexOf("\\B");
		System.out.println("second index is" + secondIndex);
		int lineHeight;
		tempS = text;

		currentLabel = fonts[0].wrapText(text.substring(0, secondIndex), width);
		fonts[0].measureText(currentLabel);
		lineHeight = SpriteSheet.getTextHeight() + fonts[0].getHalfWidth();
		// Kind 3 marks a tagged page, which drawPage hands to drawPageLines; the labels always go
		// into pageLines, the mode 1 array.
		drawCommands[commandCount++] = 3;
		drawCommands[commandCount++] = (short) (originX);
		drawCommands[commandCount++] = (short) (originY + yOffset);
		drawCommands[commandCount++] = (short) itemCount2;
		pageLines[itemCount2++] = currentLabel;
		yOffset += lineHeight;

		do {
			int x;

			tempS = tempS.substring(secondIndex + 2);

			x = tempS.indexOf("\\E");

			String temp2 = tempS.substring(0, x);
			tempS = tempS.substring(x + 2);
			currentLabel = fonts[0].wrapText(temp2, width - 10);
			fonts[0].measureText(currentLabel);
			lineHeight = SpriteSheet.getTextHeight() + fonts[0].getHalfWidth();

			drawCommands[commandCount++] = 4;
			drawCommands[commandCount++] = (short) (originX + 10);
			drawCommands[commandCount++] = (short) (originY + yOffset);
			drawCommands[commandCount++] = (short) itemCount2;
			pageLines[itemCount2++] = currentLabel;
			yOffset += lineHeight;

		} while ((secondIndex = tempS.indexOf("\\B")) >= 0);

	}

	/**
	 * Draws every line of a tagged page at once, adds hudSprites[0] frame 24 just left of each
	 * kind-4 entry, then the page counter. Anchor 20 is TOP|LEFT and 33 is BOTTOM|HCENTER in MIDP
	 * Graphics.
	 */
	private static void drawPageLines(short[] page, int pageIndex) {
		String s;
		int i = 0;
		short lineX, lineY, labelIndex;
		boolean isText = false;
		while (i < page.length) {
			int drawCommand = page[i];
			isText = false;
			if (drawCommand == 4) {
				isText = true;
			}
			i++;
			lineX = page[i];
			i++;
			lineY = page[i];
			i++;
			labelIndex = page[i];
			s = pageLines[labelIndex];
			currentText = s;

			fonts[0].drawText(Rng.graphics, currentText, lineX, lineY, 20);

			i++;

			// bullet mark in front of the entry
			if (isText) {
				hudSprites[0].paintFrame(Rng.graphics, 24,
						lineX - 7, lineY, 0);
			}

		}
		fonts[0].drawText(Rng.graphics, Integer
				.toString(pageIndex + 1) + "/" + choiceCount2, 240, 799, 33);

	}

	/**
	 * In centred mode, shifts the x of every command from firstLine onward by half of width -
	 * lineExtra, then adds the line spacing and closes the pending group.
	 */
	private static void flushLayout() {
		if (alignMode == 1)
			for (int i = firstLine; i < commandCount / 4; i++)
				drawCommands[i * 4 + 1] += width - lineExtra >> 1;
		yOffset += lineSpacing2 + fonts[0].getHalfWidth();
		layoutPending = false;
	}

	/**
	 * Copies the used part of the command buffer into a new page of the given mode and empties the
	 * buffer for the next page. In mode 1 the page's lineKinds entry takes pendingState unless it
	 * already holds 100, and a pendingState of 100 is reset to -1 once it has been stored.
	 */
	private static void commitPage(int pageMode) {
		if (pageMode == 0) {
			menuPages[itemTotal] = new short[commandCount];
			for (int i = 0; i < commandCount; i++)
				menuPages[itemTotal][i] = drawCommands[i];
			commandCount = 0;
			yOffset = 0;
		} else {
			if (lineKinds[choiceCount2] != 100)
				lineKinds[choiceCount2] = (byte) pendingState;
			if (pendingState == 100)
				pendingState = -1;
			savedPages[choiceCount2] = new short[commandCount];
			for (int i = 0; i < commandCount; i++)
				savedPages[choiceCount2][i] = drawCommands[i];
			commandCount = 0;
			yOffset = 0;
		}

		if (pageMode == 0)
			itemTotal++;
		else
			choiceCount2++;

	}

	private static void drawPage(int pageIndex, boolean footer, int pageMode) {
		if ((menuPages == null && pageMode == 0)
				|| (savedPages == null && pageMode == 1))
			return;

		short[] page;
		int count = 0;
		int textBottom = 0;
		if (pageMode == 0)
			page = menuPages[pageIndex];
		else
			page = savedPages[pageIndex];
		if (page == null)
			return;
		// Tagged pages, which start with command kind 3, are drawn whole without the reveal below.
		if (page[0] == 3) {
			drawPageLines(page, pageIndex);
			return;
		}

		// Only kind-0 commands are drawn here; any other command is skipped as four shorts.
		while (count < page.length) {
			if (page[count] == 0) {
				count++;
				short dstX = page[count++];
				short dstY = page[count++];
				short frag[] = null;
				String sub;
				if (pageMode == 0) {
					sub = menuLabels[page[count]];
				} else {

					// Flag bit 512, or no loaded text, reloads the line and resets the reveal, the
					// scroll and the overflow state.
					if ((flags2 & 512) != 0
							|| currentText == null) {
						currentText = pageLines[page[count]];
						if (debugMode
								&& (pageIndex + 1) == (pageMode == 0 ? itemTotal
										: choiceCount2))
							currentText = " ";

						currentText = parseColorTags(currentText);
						flags2 &= ~512;
						charIndex2 = 0;
						moveDirection = currentText.length();
						canRedo = true;
						autoPlay2 = false;
						choiceSelected = 0;
						// A page already reached is shown whole at once instead of being revealed.
						canUndo = anchorIndex >= pageIndex;
						choiceMax = 0;
						overflowSet = false;
					}

					// Flag bit 16 removes the first '#' so the reveal can go on past it; the
					// stripped text is stored back unless bit 256 is set.
					if ((flags2 & 16) != 0) {

						currentText = stripMarker(currentText);
						moveDirection = currentText.length();
						if ((flags2 & 256) == 0)
							pageLines[page[count]] = currentText;
						flags2 &= ~16;
						canRedo = true;
					}

					isLastVisible = false;
					// text is revealed two characters per call up to the next '#'
					int end = currentText.indexOf('#');
					// With no '#' left, the whole text is the stop point; once it is fully shown,
					// the next call marks the page as seen by raising anchorIndex.
					if (end == -1) {
						end = currentText.length();

						if (!canUndo && !canRedo) {
							canUndo = true;
							if (pageIndex > anchorIndex)
								anchorIndex = pageIndex;
						}
					}
					if (canUndo)
						charIndex2 = end;
					else
						charIndex2 += 2;
					if (charIndex2 >= end) {
						isLastVisible = true;
						charIndex2 = end;
						canRedo = false;
					}
					sub = currentText;

					// isLastVisible stays true only when stopped at a '#'. For "Hello#World" the
					// stop is 5; the third call gives 6, clamped to 5, so "Hello" is drawn. A stop
					// just after a backslash moves one further so the two-character escape is not
					// cut.
					if (charIndex2 < moveDirection) {
						if (charCodeAt(sub, charIndex2 - 1) == '\\') {
							charIndex2++;

						}
						sub = sub.substring(0, charIndex2);
					} else {

						isLastVisible = false;
					}

					int startY = dstY;
					final int WRAP_W = Engine.width;
					// height of nine visible lines
					final int EFF_W = (fonts[0].getLineHeight() + fonts[0].getHalfWidth()) * 9;
					// frag[0] is the number of wrapped lines; textBottom is where the last of them
					// ends.
					frag = fonts[0].computeLineBreaks(sub, WRAP_W);

					textBottom = dstY + frag[0] * (fonts[0].getLineHeight() + fonts[0].getHalfWidth());
					// Past nine lines the text can scroll by the extra lines, and dirtyMask bit 9
					// is raised only once per loaded text.
					if (frag[0] > 9) {
						choiceMax = frag[0] - 9;
						autoPlay2 = true;
						if (!overflowSet) {
							overflowSet = true;
							dirtyMask |= 1 << 9;
						}
					} else
						autoPlay2 = false;
					fonts[0].measureText(sub);

					// Cursor 2 shows at the top line, adjusted for scroll, while paused at a '#',
					// or at the foot of the nine-line window when more lines lie below a finished
					// reveal; flag bit 128 tells updateCursors to draw it.
					if (isLastVisible) {
						final int LINE_H = fonts[0].getLineHeight()
								+ fonts[0].getHalfWidth();
						final int LINE_A = startY + (SpriteSheet.getTextHeight() + 2) - LINE_H
								* choiceSelected;
						cursors[2].setOffset(originX + (width >> 1) + 25,
								LINE_A);
						flags2 |= 128;
					} else if (autoPlay2 && choiceSelected < choiceMax && !canRedo) {
						cursors[2].setOffset(originX + (width >> 1) + 0 + 25,
								startY + EFF_W + 4 + 0);
						flags2 |= 128;
					} else {
						flags2 &= ~128;
					}
					// Flag bit 131072 enables cursor 3 once the text has been scrolled down.
					if (autoPlay2 && choiceSelected > 0) {
						flags2 |= 131072;
					} else {
						flags2 &= ~131072;
					}
				}

				// Draws at most nine lines starting at scroll line choiceSelected, with anchor
				// TOP|LEFT.
				fonts[0].drawLines(Rng.graphics, sub, frag, dstX + 0, dstY + 10,
						choiceSelected, 9, 20);
				count++;
			} else {
				count += 4;
			}
		}
		if (footer) {
			int total = pageMode == 0 ? itemTotal : choiceCount2;

			fonts[0].drawText(Rng.graphics, Integer.toString(pageIndex + 1) + "/"
					+ total, 240, 799, 33);

			// In game state 34, on the last page once its text is fully shown, a prompt is drawn
			// after blinkTick passes 9; blinkTick is not changed here.
			if (Rng.gameState == 34
					&& (pageIndex + 1) == total
					&& charIndex2 == currentText.length()) {
				if (blinkTick > 9) {
					final int SRC_Y;
					String pageNum;
					final int WIDE = textBottom;
					final int PAGE_Y = (WIDE + 20);
					short[] offset;
					final int RATIO = (Rng.screenWidth() >> 1);
					// The prompt is centred between the text and the bottom at y 800: with
					// textBottom 300, PAGE_Y is 320 and SRC_Y is 300 + 240 = 540.
					SRC_Y = WIDE
							+ ((800 - PAGE_Y) >> 1);

					pageNum = getString(24);
					final String SAVE_T = pageNum;
					offset = fonts[3].computeLineBreaks(SAVE_T, RATIO);
					fonts[3].drawLines(Rng.graphics, SAVE_T, offset, 320,
							SRC_Y + 0, 0, -1, 3);
					return;

				}
				if (blinkTick == 0) {
					dirtyMask |= 1 << 0 | 1 << 6;
				}
			}
		}
	}

	/**
	 * Advances the cursor animations and draws the arrows that apply: cursor 0 when a page lies
	 * before index and open is false, cursor 1 when more pages follow, and cursors 2 and 3 from
	 * flags2 bits 128 and 131072. Returns true if any was drawn.
	 */
	private static boolean updateCursors(int index, int pageMode, boolean open) {
		boolean atMax = false;
		if (cursors != null) {
			if (!isPopupOpen()) {
				if (!finishedLevel) {
					cursors[0].update(1);
					cursors[1].update(1);
					cursors[2].update(1);
					cursors[3].update(1);
				}
			}

			if (index > 0 && !open) {
				cursors[0].draw();
				atMax = true;
			}

			// && binds tighter than ||, so each page mode is compared with its own page count.
			if ((pageMode == 1) && (index < (choiceCount2 - 1)) || (pageMode == 0) && (index < itemTotal - 1)) {
				cursors[1].draw();
				atMax = true;
			}

			if ((flags2 & 128) != 0) {
				cursors[2].draw();
				atMax = true;
			}

			if ((flags2 & 131072) != 0) {
				cursors[3].draw();
				atMax = true;
			}
		}

		return atMax;
	}

	/**
	 * Removes only the first '#', so "ab#cd#e" becomes "abcd#e".
	 */
	private static String stripMarker(String s) {
		int i = s.indexOf('#');
		if (i < 0)
			return s;
		return s.substring(0, i) + s.substring(i + 1);
	}

	// turns every "\GNN" tag into "\0" (NN == 0) or "\1", recording NN - 1 in keyHistory
	private static String parseColorTags(String text) {
		int i = text.indexOf("\\G");
		int vk;
		String tag;
		String t2 = text;

		historyLength = 0;
		while (i != -1) {
			i += 2;

			// The two characters after "\G" must be decimal digits, or parseInt throws
			// NumberFormatException.
			tag = t2.substring(i, i + 2);
			vk = Integer.parseInt(tag, 10);

			if (vk != 0) {
				// Only values below glyphSetC.length are recorded, at most seven per text;
				// "a\G03b" gives "a\1b" with keyHistory[0] = 2.
				if (vk < glyphSetC.length
						&& historyLength < 7) {
					keyHistory[historyLength] = vk - 1;
					historyLength++;
				}
				t2 = t2.substring(0, i - 2) + "\\1"
						+ t2.substring(i + 2);
			} else
				t2 = t2.substring(0, i - 2) + "\\0"
						+ t2.substring(i + 2);

			// The search restarts from the beginning; this ends because each replaced tag no
			// longer contains "\G".
			i = t2.indexOf("\\G");
		}

		return t2;
	}

/**
 * Runs a tick-driven bytecode script interpreter for a course resource, and the text-page and
 * multiple-choice dialogs those scripts open. loadScripts splits the resource into one byte array
 * per script entry, with two bytes added at the end that hold the offset of the entry's first
 * command; resetScripts and refreshScriptOffsets rewind cursors from those two bytes. On each
 * call, runScripts advances every active script's tick counter in scriptWait and runs the commands
 * whose tick matches it. stepScript first finishes the delayTicks, then runs the current
 * script's commands without tick checks until a command sets a waiting animStep. Commands numbered
 * 70 and up go through executeOpcode, which changes the shared static state (flags2,
 * dirtyMask, masks, cell arrays, dialog fields) that processKey later reads when it handles
 * keys; loadScripts must run before the other script methods, since they all index the arrays it
 * allocates.
 */
    static SpriteSheet[] scrollBmps;
    static SpriteSheet[] swipeBmps;
    static SpriteSheet[] exitBmps;
    static SpriteSheet[] centerBmps;
    static int cardCount;
    static int lineCount;
    static int selectMode;
    int frameIndex = 0;
    static int animCounter;
    int[][] gridCells;
    static boolean cardAnimating;
    static int animBusy;
    static int bitDelay;
    static int animPhase;
    int compThinkTime;
    boolean localReady = false;
    int subStep;
    int playerDelay = 0;
    int gridOffX = -4;
    public static boolean screenInitPending;
    public static boolean winFlag;
    /**
     * Index of the highlighted answer; processKey keeps it in 0..choiceCount-1 by wrapping at both
     * ends.
     */
    private static int choiceIndex;
    /**
     * Set to 100 by command 98, or to the unsigned argument byte of command 101.
     */
    private static int waitTicks;
    /**
     * Incremented once by every command 122, which also requests a full repaint.
     */
    private static int eventCounter;
    public static boolean scrollEnabled;
    /**
     * Kept in 0..scrollMax by processKey, and moved only while scrollEnabled is true.
     */
    public static int scrollPos;
    public static int scrollMax;
    /**
     * Points for each answer of the current question; any answer equal to the highest value counts
     * as the best one.
     */
    private static byte[] choiceScores;
    /**
     * scriptData[script][entry] holds one entry's header and commands, followed by two bytes with
     * the offset of its first command.
     */
    public static byte[][][] scriptData;
    /**
     * Resource ID of each script, read as a little-endian 16-bit value; findScriptIndex searches
     * it.
     */
    public static short[] scriptIds;
    /**
     * Per-script tick counter: -1 means never started, -2 means stopped, and 0 or more means
     * running, compared against each command's tick.
     */
    public static short[] scriptWait;
    /**
     * Cursor of each entry: the offset in its byte array of the next command to read.
     */
    public static int[][] scriptPos;
    /**
     * Entry that each script currently runs; runScripts processes only that one entry per script.
     */
    public static short[] scriptBlock;
    /**
     * Flag bits per entry, taken from the second header byte and changed by codes 23 and 24.
     */
    public static int[] scriptFlags;
    /**
     * While true, runScripts returns right after updatePhase.
     */
    public static boolean scriptPaused;
    /**
     * Two-byte argument of entries of type 3, and 0 for entries of type 2.
     */
    public static int[][] scriptArgs;
    /**
     * Position saved by command 120 for command 121 to jump back to; -1 means no mark is set.
     */
    public static int loopPos;
    /**
     * Tick that command 121 restores into scriptWait, stored as one less than the tick at which
     * command 120 ran.
     */
    public static int loopTime;
    public static int centerValue;
    public static int rangeFrom;
    public static int rangeTo;
    /**
     * Set as a whole by command 85; bit 0x8 is cleared when pending action 10 or 11 finishes.
     */
    public static int activeMask;
    public static int[] cellTargets;
    /**
     * One bit per index: command 76 sets it and command 77 clears it.
     */
    public static int filledMask;
    /**
     * Command 81 sets one bit; command 82 clears one bit, or all bits when its argument is 255.
     */
    public static int doneMask;
    public static boolean keyHeld;
    private static boolean showLesson;
    /**
     * Maps the argument byte of command 87 to the text key that is shown.
     */
    public static short[] textKeys;

    /**
     * Handle a key press while a text page (dialog mode 0) or a
     * multiple-choice question (dialog mode 1) is shown.
     */
    private void processKey(int key) {
        // Saved so that any page change made below can be detected at the end and a repaint
        // requested.
        int prevLine = currentIndex;
        // Page keys do nothing while state flag 0x400 is set; command 99 can set that flag and
        // command 100 can clear it.
        if (pageMode == 0 && (flags2 & 0x400) == 0) {
            switch (key) {
                case 10:
                case 3:
                    if (currentIndex > 0) {
                        currentIndex--;
                    }
                    break;
                case 8:
                case 1:
                    // Repaint bit 0x200 is set only when the scroll position really moves, so
                    // presses at either end cause no redraw.
                    if (scrollEnabled && scrollPos > 0) {
                        dirtyMask |= 0x200;
                        scrollPos--;
                    }
                    break;
                case 14:
                case 2:
                    if (scrollEnabled && scrollPos < scrollMax) {
                        dirtyMask |= 0x200;
                        scrollPos++;
                    }
                    break;
                case 12:
                case 4:
                    if (currentIndex < choiceCount2 - 1) {
                        currentIndex++;
                    }
                    break;
                case 5:
                case 11:
                    // On the last page, confirm keys close the pages only once animStep is 4:
                    // flags 0x20000 and 0x80 are cleared, the pages are cleared, and currentIndex
                    // returns to 0.
                    if (currentIndex < choiceCount2 - 1) {
                        currentIndex++;
                    } else if (animStep == 4) {
                        flags2 &= ~0x20000;
                        flags2 &= ~0x80;
                        clearPages(1);
                        actionState = 0;
                        currentIndex = 0;
                        dirtyMask |= 0x1000;
                    }
                    break;
            }
        } else if (pageMode == 1 && actionState > 0) {
            switch (key) {
                case 2:
                case 14:
                    // Wraps forward: with 3 answers, index 2 goes to 0.
                    choiceIndex = (choiceIndex + 1) % choiceCount;
                    dirtyMask |= 0x4000;
                    break;
                case 1:
                case 8:
                    // Wraps backward: index 0 goes to the last answer, choiceCount - 1.
                    choiceIndex = (choiceIndex == 0) ? choiceCount - 1 : choiceIndex - 1;
                    dirtyMask |= 0x4000;
                    break;
                case 5:
                case 11: {
                    // The best score is found by a scan starting at 0; scores are signed bytes, so
                    // a value above 127 stored by command 107 counts as negative and can never be
                    // the best.
                    byte max = 0;
                    for (int i = 0; i < choiceCount; i++) {
                        if (choiceScores[i] > max) {
                            max = choiceScores[i];
                        }
                    }
                    // Example with scores {0, 5, 10}: choosing index 1 adds 5 and 10 to the totals
                    // with no sound, while choosing index 2 adds 10 and 10, plays sound 20 and
                    // sets winFlag.
                    hitCount2 += choiceScores[choiceIndex];
                    scoreMax += max;
                    // The best-score test comes first, so if every score is 0, any answer counts
                    // as best and plays the win sound, never sound 21.
                    if (choiceScores[choiceIndex] == max) {
                        // Volume is 100 when soundOn is set, otherwise 0, so the call is still
                        // made when sound is off.
                        SoundPlayer.playSound(1, 20, 1, soundOn ? 100 : 0, 0);
                        winFlag = true;
                    } else if (choiceScores[choiceIndex] == 0) {
                        SoundPlayer.playSound(1, 21, 1, soundOn ? 100 : 0, 0);
                    }
                    // Answering closes the question: the dialog returns to text mode at page 0 and
                    // a full repaint is requested.
                    actionState = 0;
                    pageMode = 0;
                    currentIndex = 0;
                    dirtyMask |= 0x1000;
                    break;
                }
            }
        } else if (pageMode == 2) {
            setState(47);
        }
        // keyHeld follows key 6 after every key event, whatever the dialog mode.
        if (Rng.isKeyHeld(6)) {
            keyHeld = true;
        } else if (Rng.isKeyReleased(6)) {
            keyHeld = false;
        }
        // A screen setup requested elsewhere runs here, after the key has been handled.
        if (screenInitPending) {
            initScreen();
        }
        // Bit 0x200 and a full repaint mark any page change, including the reset to page 0 when
        // pages or a question close.
        if (currentIndex != prevLine) {
            flags2 |= 0x200;
            dirtyMask |= 0x1000;
        }
    }


    /**
     * Load all scripts from an animation course resource.
     *
     * Each script contains one or more entries; each entry holds a list of
     * bytecode commands, each tagged with the tick it runs at.
     */
    private void loadScripts(byte[] data) {
        // Layout: one byte giving the number of scripts; then for each script a 2-byte ID, a
        // 1-byte entry count and two skipped bytes; then its entries.
        int pos = 0;
        short count;
        // The script count is a single signed byte.
        scriptData = new byte[count = (short) data[pos++]][][];
        scriptIds = new short[count];
        scriptBlock = new short[count];
        scriptPos = new int[count][];
        scriptArgs = new int[count][];

        for (int si = 0; si < count; si++) {
            // Little-endian: bytes 0x34, 0x12 give ID 0x1234.
            scriptIds[si] = (short)((data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8));
            pos += 2;
            scriptBlock[si] = 0;
            byte entries = data[pos++];
            pos += 2;
            scriptData[si] = new byte[entries][];
            scriptPos[si] = new int[entries];
            scriptArgs[si] = new int[entries];
            scriptFlags = new int[entries];
            for (int ei = 0; ei < entries; ei++) {
                // The copied entry starts at its header, so the stored cursors are offsets from
                // the header start, not from the command list.
                int entryStart = pos;
                byte type = data[pos++];
                scriptFlags[ei] = data[pos++];
                // Entry types 2 and 3 carry a 2-byte argument, kept only for type 3; other types
                // have no argument bytes.
                switch (type) {
                    case 2:
                        scriptArgs[si][ei] = 0;
                        pos += 2;
                        break;
                    case 3:
                        scriptArgs[si][ei] = Rng.readShort(data, pos);
                        pos += 2;
                        break;
                }
                short cmds = (short)((data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8));
                pos += 2;
                int cmdStart = pos;
                // This pass only measures the entry: each command is a 2-byte tick, a 1-byte code
                // count, and codes each followed by their argument bytes, so pos ends just after
                // the entry's last command.
                for (int ci = 0; ci < cmds; ci++) {
                    pos += 2;
                    byte paramCount  = data[pos++];
                    for (int pi = 0; pi < paramCount; pi++) {
                        byte code;
                        // Codes 70 and up take their size from layoutCodes; the lower codes listed
                        // here have fixed sizes, and any other code has no argument bytes.
                        if ((code = data[pos++]) >= 70) {
                            pos += opcodeSize(code);
                        } else {
                            switch (code) {
                                case 11:
                                    pos += 4;
                                    break;
                                case 12:
                                    pos += 4;
                                    break;
                                case 13:
                                    pos += 5;
                                    break;
                                case 21:
                                    pos += 4;
                                    break;
                                case 22:
                                    pos++;
                                    break;
                                case 23:
                                    pos += 4;
                                    break;
                                case 24:
                                    pos += 4;
                                    break;
                            }
                        }
                    }
                }
                // Example: a type-2 header (type, flags, 2 argument bytes) plus the 2-byte command
                // count puts the first command at offset 6; a 20-byte entry gives a 22-byte array
                // whose last two bytes hold 6 and 0.
                int length = (pos - entryStart);
                scriptData[si][ei] = new byte[length + 2];
                scriptPos[si][ei] = cmdStart - entryStart;
                System.arraycopy(data, entryStart, scriptData[si][ei], 0, length);
                // The offset of the first command is kept in the last two bytes of the entry.
                scriptData[si][ei][length] = (byte)(scriptPos[si][ei] & 255);
                scriptData[si][ei][length + 1] = (byte)((scriptPos[si][ei] >> 8) & 255);
            }
        }

        // scriptWait is created only after parsing; resetScripts then marks every script as not
        // started (-1), so nothing runs until startScript.
        scriptWait = new short[count];
        resetScripts();
    }

    /**
     * Rewind every entry of one script to its first command.
     * Used when looping scripts (flag bit 0x2).
     */
    private static void refreshScriptOffsets(int index) {
        byte[][] entries = scriptData[index];
        for (int c = 0; c < entries.length; c++) {
            byte[] rule = entries[c];
            // The cursor is rebuilt from the two bytes loadScripts stored at the end of the entry.
            scriptPos[index][c] = (rule[rule.length - 2] & 255) + (((rule[rule.length - 1] << 8) & 255));
        }
    }

    /**
     * Reset every script cursor by reading the saved entry pointer
     * from the tail of each entry's byte array.
     */
    private static void resetScripts() {
        // Clears the pause and sets every script to -1, so runScripts skips them all until one is
        // started.
        scriptPaused = false;
        for (int i = 0; i < scriptWait.length; i++) {
            scriptWait[i] = -1;
        }
        for (int i = 0; i < scriptIds.length; i++) {
            byte[][] entries = scriptData[i];
            scriptBlock[i] = 0;
            for (int c = 0; c < entries.length; c++) {
                byte[] rule = entries[c];
                scriptPos[i][c] = (rule[rule.length - 2] & 255) + (((rule[rule.length - 1] << 8) & 255));
            }
        }
    }

    /** Release all script memory. */
    private static void releaseScripts() {
        scriptData = null;
        scriptIds = null;
        scriptBlock = null;
        scriptWait = null;
        scriptPos = null;
        scriptArgs = null;
        // After this, scriptData is null; stopAllScripts is the only method here that checks for
        // that before indexing.
        Rng.collectGarbage();
    }

    /**
     * Start a script from tick 0, optionally rewinding its entries first.
     */
    private void startScript(int index, boolean rewind) {
        if (rewind) {
            refreshScriptOffsets(index);
        }
        // A wait of 0 makes the script active, and its first runScripts call uses tick 0.
        scriptWait[index] = 0;
        markCount = 0;
        currentScript = index;
        scriptBlock[currentScript] = 0;
        exitState = 0;
        // animStep goes back to 8 and any loop mark left by an earlier script is dropped.
        animStep     = 8;
        loopPos      = -1;
    }

    /** Stop a script permanently. */
    private static void stopScript(int index) {
        // -2 differs from the never-started value -1, but runScripts skips both because they are
        // negative.
        scriptWait[index] = -2;
    }

    /** Pause all scripts. */
    private static void pauseScripts() {
        scriptPaused = true;
    }

    /** Allow scripts to run again unless isNotIdle() says otherwise. */
    private static void clearPause() {
        // The pause stays on while isNotIdle() returns true, so callers may need to try again
        // later.
        if (!isNotIdle()) {
            scriptPaused = false;
        }
    }

    /**
     * Look up a script by its resource ID.
     *
     * @return the script index, or -1 if not found
     */
    private static int findScriptIndex(int id) {
        // Linear search; with duplicate IDs, the first matching index wins.
        for (int i = 0; i < scriptIds.length; i++) {
            if (scriptIds[i] == id) {
                return i;
            }
        }
        return -1;
    }

    private void stopAllScripts() {
        if (scriptData == null) {
            return;
        }
        for (int i = 0; i < scriptIds.length; i++) {
            // Only running scripts (wait 0 or more) become -2; scripts never started keep -1.
            if (scriptWait[i] >= 0) {
                stopScript(i);
            }
        }
        animStep = 8;
        scriptPaused = false;
    }

    /**
     * Execute any scripts whose wake-tick matches the current
     * animation step and which are on the correct pass-through.
     */
    private void runScripts() {
        // updatePhase runs on every call, even while scripts are paused.
        updatePhase();

        if (scriptPaused) {
            return;
        }

        for (int i = 0; i < scriptIds.length; i++) {
            if (scriptWait[i] < 0) {
                continue;
            }
            int noOp = 1;
            byte[][] script = scriptData[i];
            // delay is the tick before the increment: a script at 0 runs tick 0 on this call and
            // tick 1 on the next.
            short delay = scriptWait[i]++;

            // The loop covers exactly one entry, the one in scriptBlock[i].
            int md = scriptBlock[i] + 1;
            for (int e = scriptBlock[i]; e < md; e++) {
                byte[] eData = script[e];
                // An entry is finished once its cursor reaches the two trailing pointer bytes.
                if (scriptPos[i][e] >= eData.length - 2) {
                    continue;
                }
                int pc = scriptPos[i][e];
                short cc = Rng.readShort(eData, pc);
                pc += 2;
                byte pCount = Rng.readByte(eData, pc);
                pc++;

                for (int p = 0; p < pCount; p++) {
                    byte code = Rng.readByte(eData, pc);
                    pc++;

                    // executeOpcode returns the argument size even when the tick does not match,
                    // so pc always skips the whole command.
                    if (code >= 70) {
                        pc += executeOpcode(code, eData, pc, delay, cc);
                        continue;
                    }

                    // Low codes only skip their arguments, except 23 and 24, which set or clear
                    // entry flag bits every time the command is read, whatever its tick.
                    switch (code) {
                        case 11:
                            pc += 2;
                            pc += 2;
                            break;
                        case 12:
                            pc += 2;
                            pc += 2;
                            break;
                        case 13:
                            pc += 2;
                            pc += 2;
                            pc++;
                            break;
                        case 21:
                            pc += 2;
                            pc += 2;
                            break;
                        case 22:
                            pc++;
                            break;
                        case 23: {
                            int flag = Rng.readByte(eData, pc) & 255;
                            pc += 4;
                            scriptFlags[e] |= flag;
                            break;
                        }
                        case 24: {
                            int flag = Rng.readByte(eData, pc) & 255;
                            pc += 4;
                            scriptFlags[e] &= ~flag;
                            break;
                        }
                    }
                }

                // Command 121 sets 0x4000 after jumping back; skipping the cursor update keeps the
                // restored loopPos, and the entry still counts as running.
                if ((flags2 & 0x4000) != 0) {
                    noOp = 0;
                    flags2 &= ~0x4000;
                    continue;
                }

                // The cursor moves on once the command's tick has been reached: tick 5 at delay 5
                // runs and advances, while tick 7 at delay 5 discards pc so the same command is
                // read again next call.
                if (cc == delay) {
                    scriptPos[i][e] = pc;
                } else if (cc < delay) {
                    scriptPos[i][e] = pc;
                }

                if (scriptPos[i][e] < eData.length - 2) {
                    noOp = 0;
                }
            }

            // A finished script stops (-2) unless state flag 2 is set, in which case it rewinds
            // and restarts at tick 0; either way flag 8 records that a script finished.
            if (noOp != 0 && !scriptPaused) {
                if ((flags2 & 2) == 0) {
                    stopScript(i);
                } else {
                    refreshScriptOffsets(i);
                    scriptWait[i] = 0;
                }
                flags2 |= 8;
            }
        }
    }

    /**
     * Finish the pending action, then run the current script until it
     * reaches a waiting stage.
     * Returns true if such a stage was reached before the script ended.
     */
    private boolean stepScript() {
        // Resetting animStep and actionState means the loop below stops only at a stage that one of
        // its own commands sets.
        animStep     = 8;
        actionState    = 0;
        int script = currentScript;
        short entry = scriptBlock[script];
        byte[] data  = scriptData[script][entry];
        int pos = scriptPos[script][entry];
        // The cursor already sits on the trailing pointer bytes, so there is nothing to run.
        if (pos >= data.length - 2) {
            return false;
        }
        // Flag 0x40 stays set while the script is stepped and is cleared on both exits of the
        // loop.
        flags2 |= 64;
        // The pending action runs once here and is then cleared to 0, so the next step does not
        // repeat it.
        if (delayTicks == 1) {
            updateChoice();
        } else if (delayTicks == 2) {
            // Action 2 chooses the panel layout from modeId: 3 panels, 4 panels, or 5 for any
            // other mode.
            if (modeId == 3) {
                openThreePanels();
            } else if (modeId == 4) {
                openFourPanels();
            } else {
                openFivePanels();
            }
        } else if (delayTicks == 5) {
            gameOver3 = false;
        } else if (delayTicks == 6) {
            drawCollectChips(Rng.graphics, 1, 1);
        } else if (delayTicks == 7 || delayTicks == 8) {
            startDeal();
        } else if (delayTicks == 9) {
            gameOver3 = false;
            applyAction(argB, argA, argC);
        } else if (delayTicks == 10 || delayTicks == 11) {
            activeMask &= ~0x8;
        }
        delayTicks = 0;
        for (;;) {
            short wake = Rng.readShort(data, pos);
            pos     += 2;
            byte paramCount  = Rng.readByte(data, pos);
            pos++;
            for (int p = 0; p < paramCount; p++) {
                byte code = Rng.readByte(data, pos);
                pos++;
                if (code >= 70) {
                    // Tick and wake are both passed as 0, so every command runs at once, whatever
                    // its tick.
                    pos += executeOpcode(code, data, pos, 0, 0);
                }
            }
            scriptPos[script][entry] = pos;
            // The wait counter is set to the tick of the last command run, so runScripts goes on
            // counting from that tick.
            scriptWait[script]    = wake;
            if (scriptPos[script][entry] >= data.length - 2) {
                flags2 &= ~0x40;
                return false;
            }
            // A command that sets animStep to 5, 3 or 6 pauses the step here; any other value
            // keeps the loop running.
            if (animStep == 5 || animStep == 3 || animStep == 6) {
                flags2 &= ~0x40;
                return true;
            }
        }
    }

    /**
     * Run one script command (opcode 70 and up) if its tick has come.
     * Returns the number of argument bytes, looked up in {@link #layoutCodes}.
     */
    private int executeOpcode(int code, byte[] data, int pos, int wake, int cc) {
        // The size is looked up before the tick test so that callers can skip the arguments
        // whether or not the command runs.
        int paramCount = opcodeSize(code);
        if (wake != cc) {
            return paramCount;
        }
        switch (code) {
            case 71:
                try {
                	beginSlide();
                } catch (Exception e) {
                	e.printStackTrace();
                }
                break;
            case 72:
                // Every byte argument is read as unsigned with & 255, so values run 0..255.
                setBoardCard(Rng.readByte(data, pos) & 255, Rng.readByte(data, pos + 1) & 255, Rng.readByte(data, pos + 2) & 255);
                break;
            case 73:
                setHoleCards(Rng.readByte(data, pos) & 255, Rng.readByte(data, pos + 1) & 255, Rng.readByte(data, pos + 2) & 255,
                        Rng.readByte(data, pos + 3) & 255, Rng.readByte(data, pos + 4) & 255);
                break;
            case 74:
                beginSelect(Rng.readByte(data, pos) & 255);
                break;
            case 75:
                setPhase(Rng.readShort(data, pos), Rng.readShort(data, pos + 2));
                break;
            case 76:
                // Sets bit n of filledMask; an argument of 3 sets 0x8.
                filledMask |= 1 << (Rng.readByte(data, pos) & 255);
                break;
            case 77:
                filledMask &= ~(1 << (Rng.readByte(data, pos) & 255));
                break;
            case 78:
                openThreePanels();
                break;
            case 79:
                selectRow(Rng.readByte(data, pos) & 255);
                break;
            case 80: {
                int slot = Rng.readByte(data, pos) & 255;
                int strRef = Rng.readByte(data, pos + 1) & 255;
                // The slot gets the string whose ID effectTable holds at index strRef.
                labels[slot] = getString(effectTable[strRef]);
                break;
            }
            case 81:
                doneMask |= 1 << (Rng.readByte(data, pos) & 255);
                break;
            case 82: {
                int b;
                // An argument of 255 clears every bit; any other value clears only that bit.
                if ((b = Rng.readByte(data, pos) & 255) == 255) {
                    doneMask = 0;
                    break;
                }
                doneMask &= ~(1 << b);
                break;
            }
            case 83:
                announceAction(Rng.readByte(data, pos) & 255, Rng.readByte(data, pos + 1) & 255,
                        Rng.readByte(data, pos + 2) & 255);
                break;
            case 84: {
                int slot = Rng.readByte(data, pos) & 255;
                int value = Rng.readByte(data, pos + 1) & 255;
                // Slots 0..8 set a cell count; any higher slot sets centerIcon.
                if (slot < 9) {
                    cellCounts[slot] = value;
                } else {
                    centerIcon = value;
                }
                break;
            }
            case 85:
                activeMask = Rng.readByte(data, pos) & 255;
                break;
            case 86:
                setDealer(Rng.readByte(data, pos) & 255);
                break;
            case 87: {
                int idx = Rng.readByte(data, pos) & 255;
                showMessageById(textKeys[idx], fonts[0]);
                break;
            }
            case 88:
                startDeal();
                break;
            case 89:
                openFourPanels();
                break;
            case 90:
                openFivePanels();
                break;
            case 91:
                initScreen();
                break;
            case 92:
                startChoice(false, Rng.readByte(data, pos) & 255);
                break;
            case 93: {
                // Commands 93 to 98 do nothing while state flag 1 is set.
                if ((flags2 & 1) == 0) {
                    int dir = Rng.readByte(data, pos) & 255;
                    if (dir == 0) {
                        // Direction 0 uses the first set of layout values, and any other direction
                        // the second.
                        initLayout(5, 70, 470, 120, dir);
                    } else {
                        initLayout(94, 455, 376, 335, dir);
                    }
                    break;
                }
                break;
            }
            case 94: {
                if ((flags2 & 1) == 0) {
                    int txtRef = Rng.readShort(data, pos);
                    System.out.println("first time....");
                    addText(getStringAfterOffset(txtRef), 1);
                    // After the line, the position moves down by half the height of the first
                    // font.
                    advanceY(fonts[0].getLineHeight() >> 1);
                }
                break;
            }
            case 95: {
                if ((flags2 & 1) == 0) {
                    int txtRef = Rng.readShort(data, pos);
                    // The current page is committed before the new line starts it, so every
                    // command 95 begins a fresh page.
                    commitPage(1);
                    addText(getStringAfterOffset(txtRef), 1);
                }
                break;
            }
            case 96:
                if ((flags2 & 1) == 0) {
                    commitPage(1);
                }
                break;
            case 97: {
                if ((flags2 & 1) == 0) {
                    int idx = Rng.readByte(data, pos) & 255;
                    if (idx == 0) {
                        startRightAlign();
                    } else if (idx == 1) {
                        startLeftAlign();
                    }
                }
                break;
            }
            case 98:
                if ((flags2 & 1) == 0) {
                    waitTicks = 100;
                }
                break;
            case 99: {
                int flags = Rng.readShort(data, pos);
                flags2 |= flags;
                break;
            }
            case 100: {
                int flags;
                // Clearing bit 1024, the page-key lock that processKey tests, also requests a full
                // repaint.
                if (((flags = Rng.readShort(data, pos)) & 1024) != 0) {
                    dirtyMask |= 0x1000;
                }
                flags2 &= ~flags;
                break;
            }
            case 101:
                waitTicks = Rng.readByte(data, pos) & 255;
                break;
            case 102: {
                int row = Rng.readByte(data, pos) & 255;
                int col = Rng.readByte(data, pos + 1) & 255;
                int sty = Rng.readByte(data, pos + 2) & 255;
                if (cellTable[row][col] != null) {
                    cellTable[row][col].setFlags(sty);
                }
                break;
            }
            case 103: {
                int row = Rng.readByte(data, pos) & 255;
                int col = Rng.readByte(data, pos + 1) & 255;
                int sty = Rng.readByte(data, pos + 2) & 255;
                if (cellTable[row][col] != null) {
                    cellTable[row][col].clearFlags(sty);
                }
                break;
            }
            case 104: {
                int slot = Rng.readByte(data, pos) & 255;
                int style = Rng.readByte(data, pos + 1) & 255;
                if (menuItems[slot] != null) {
                    menuItems[slot].setFlags(style);
                    dirtyMask |= 0x400;
                }
                break;
            }
            case 105: {
                int slot = Rng.readByte(data, pos) & 255;
                int style = Rng.readByte(data, pos + 1) & 255;
                if (menuItems[slot] != null) {
                    menuItems[slot].clearFlags(style);
                    dirtyMask |= 0x400;
                }
                break;
            }
            case 106: {
                // Starts a question: the arrays get ansCount slots and choiceCount restarts at 0,
                // so no more than ansCount commands 107 may follow.
                int qRef = Rng.readShort(data, pos);
                int ansCount = Rng.readByte(data, pos + 2) & 255;
                int cursor2  = 0;
                itemNames   = new String[ansCount];
                choiceScores = new byte[ansCount];
                choiceCount  = 0;
                setTitleText(getStringAfterOffset(qRef));
                pageMode    = 1;
                dirtyMask    |= 0x200;
                choiceIndex     = 0;
                selectRow(0);
                break;
            }
            case 107: {
                int ansRef = Rng.readShort(data, pos);
                int score = Rng.readByte(data, pos + 2) & 255;
                itemNames[choiceCount] = getStringAfterOffset(ansRef);
                // Stored as a signed byte, so a score of 200 becomes -56.
                choiceScores[choiceCount] = (byte) score;
                choiceCount++;
                break;
            }
            case 108:
                initTable();
                break;
            case 109:
                startChipMove(Rng.readByte(data, pos) & 255, Rng.readByte(data, pos + 1) & 255,
                        Rng.readInt(data, pos + 2));
                break;
            case 110: {
                int cId = Rng.readByte(data, pos) & 255;
                int value = Rng.readInt(data, pos + 1);
                cellStates[cId] = value;
                // The star count shown for the cell is derived from the new value by
                // getChipFrame.
                cellCounts2[cId] = getChipFrame(cellStates[cId]);
                break;
            }
            case 111: {
                int cId = Rng.readByte(data, pos) & 255;
                int value = Rng.readInt(data, pos + 1);
                cellTargets[cId] = value;
                break;
            }
            case 112: {
                int idx1 = Rng.readShort(data, pos);
                int idx2 = Rng.readShort(data, pos + 2);
                rangeFrom = idx1;
                rangeTo = idx2;
                break;
            }
            case 113:
                centerValue = Rng.readInt(data, pos);
                centerIcon = getChipFrame(centerValue);
                break;
            case 114:
                // Later key presses in processKey then call setState(47).
                pageMode = 2;
                break;
            case 115: {
                int value = 0;
                break;
            }
            case 116: {
                int xDiff = Rng.readByte(data, pos) & 255;
                openPopup(xDiff, Rng.readShort(data, pos + 1), true);
                break;
            }
            case 117:
                drawPopup(Rng.graphics);
                break;
            case 118: {
                int m = Rng.readByte(data, pos) & 255;
                dirtyBits |= 1 << m;
                break;
            }
            case 119: {
                int b;
                if ((b = Rng.readByte(data, pos) & 255) == 255) {
                    dirtyBits = 0;
                    break;
                }
                dirtyBits &= ~(1 << b);
                break;
            }
            case 120: {
                // Remember the current position and tick so that command 121 can jump back here.
                int sIx = currentScript;
                short sBi = scriptBlock[sIx];
                loopPos = scriptPos[sIx][sBi];
                // Example: marked at tick 10, loopTime is 9; after command 121 the next runScripts
                // call has delay 9, so the marked command waits one call and runs again at tick
                // 10.
                loopTime = wake - 1;
                flags2 |= 0x8000;
                break;
            }
            case 121: {
                int sIx = currentScript;
                short sBi  = scriptBlock[sIx];
                // The jump is made only if a mark exists and bit 0x8000 is still set; the mark is
                // used once, and 0x4000 stops runScripts from overwriting the restored cursor.
                if (loopPos != -1 && (flags2 & 0x8000) != 0) {
                    scriptPos[sIx][sBi] = loopPos;
                    loopPos = -1;
                    scriptWait[sIx]  = (short) loopTime;
                    flags2 |= 0x4000;
                }
                break;
            }
            case 122: {
                dirtyMask |= 0x1000;
                eventCounter++;
                break;
            }
            case 123: {
                byte onByte = Rng.readByte(data, pos);
                // Only a byte of exactly 1 turns the lesson on; any other value turns it off.
                showLesson = (onByte == 1);
                System.out.println("CCMD_SHOW_LESSON = " + showLesson);
                break;
            }
        }
        // The argument size is returned for every code, including codes with no case here.
        return paramCount;
    }

    /** Return the byte size of a bytecode opcode (not counting the opcode byte itself). */
    private static int opcodeSize(int code) {
        // The table starts at code 70, so code 70 reads index 0 and code 75 reads index 5.
        return layoutCodes[code - 70];
    }


/*
 * Draws the board, slots, banner, panel and matching table for a card-style game screen, and runs
 * a small phase machine that decides when a queued action has finished. setPhase starts a phase,
 * updatePhase polls it each frame, and finishPhase returns to the idle phase 8 and releases the
 * pause taken by setPhase. Drawing goes through shared static state: cellTable holds the tiles,
 * the mask ints pick slot palettes and label colors, and delayTicks, animating3 and altMode link
 * the slot-flip animation in drawSlot to phases 2 and 7. initSlots2 must run before drawSlotLabel,
 * because it fills itemPool, slotFrames and slotCounts.
 */
    /**
     * Per-phase counter: a tick countdown in phase 1, and a flag that must reach zero in phases 4
     * and 5.
     */
    private static int actionState;
    /**
     * Outstanding marks counted up by phase 3; updatePhase ends phase 3 once this drops to zero or
     * below.
     */
    private static int markCount;
    public static int blinkPeriod;
    private static int rowHeight;
    public static boolean bannerFading;
    public static int bannerTick;
    public static String bannerText;
    public static int bannerY;
    public static int bannerHeight;

    private void setPhase(int phase, int duration) {
        // Scripts are paused for the whole phase; finishPhase is the only place shown that calls
        // clearPause.
        pauseScripts();
        animStep = phase;
        if (phase == 1) {
            // milliseconds to 40 ms ticks, rounded
            actionState = ((duration * 25) + 500) / 1000;
        } else if (phase == 3 && (flags2 & 8) == 0) {
            // When bit 8 of flags2 is set, phase 3 does not add a mark, so it can finish on the
            // next poll if no marks remain.
            markCount++;
        } else if (phase == 4 || phase == 5) {
            // Phases 4 and 5 wait for this to become zero; updatePhase never lowers it in these
            // phases.
            actionState = 1;
        } else if (phase == 7) {
            // Phase 7 starts the slot-flip animation from frame 0 in every cell, in the first
            // (non-alt) pass.
            animating3 = true;
            altMode = false;
            for (int i = 0; i < 9; i++) {
                buttonStates2[i] = 0;
            }
        }
    }

    private void finishPhase() {
        // Order matters: the phase is set to idle before the pause is released, so isNotIdle
        // already reports false when scripts resume.
        animStep = 8;
        actionState = 0;
        clearPause();
    }

    private static boolean isNotIdle() {
        // True while any phase other than 8 is in progress, including phases that finish on their
        // next poll.
        if (animStep != 8) {
            return true;
        }
        return false;
    }

    private void updatePhase() {
        // Polled once per frame. For example, phase 1 set with 1000 ms gives actionState (25000 +
        // 500) / 1000 = 25, so it ends on the 25th poll.
        if (animStep == 1) {
            actionState--;
            if (actionState <= 0) {
                finishPhase();
            }
        } else if (animStep == 0) {
            // Phase 0 only pauses scripts for one poll.
            finishPhase();
        } else if (animStep == 2) {
            if (delayTicks == 0) {
                finishPhase();
            }
        } else if (animStep == 3) {
            if (markCount <= 0) {
                // Stops the board animation flag that phase 3 may have left on before going idle.
                animating3 = false;
                finishPhase();
            }
        } else if (animStep == 4) {
            if (actionState == 0) {
                finishPhase();
            }
        } else if (animStep == 5) {
            if (actionState == 0) {
                finishPhase();
            }
        } else if (animStep == 6) {
            if (!isPopupOpen()) {
                finishPhase();
            }
        } else if (animStep == 7 && !animating3 && delayTicks == 0) {
            finishPhase();
        }
    }

    private static void initSlots2() {
        // Builds one AnimatedSprite per board slot, then makes sure each slot's bitmap has the animation
        // entries that drawSlotLabel later plays.
        int i;
        for (i = 0; i < 9; i++) {
            // Also fills slotFrames[i] and slotCounts[i]; the return value selects the bitmap from
            // extraSprites 37 onward.
            int offsetIdx = slotFrameIndex(i);
            int lefIx = i * 2;
            itemPool[i] = new AnimatedSprite();
            itemPool[i].setSource(extraSprites[37 + offsetIdx]);
            // offsetLinks holds pairs per slot: the base animation and the sprite flags. -1 is the
            // value drawSlotLabel uses to loop the base animation again.
            itemPool[i].setSequence(offsetLinks[0 + lefIx], -1);
            itemPool[i].addTransformFlags(0 | offsetLinks[1 + lefIx]);
            itemPool[i].setOffset(colorB[0 + lefIx] + 0 + 0, colorB[1 + lefIx] + 0);
        }
        for (i = 0; i < 9; i++) {
            int lefIx = i * 2;
            int frame = slotFrames[i];
            int freq = slotCounts[i];
            int offset = offsetLinks[lefIx];
            if (i == 0) {
                // Slot 0 takes its variant and entry count from the instance defaults, and its
                // animations start at 0 instead of its offsetLinks entry.
                frame = getInstance().defaultSlot;
                freq = getInstance().cursorC;
                offset = 0;
            }
            int j;
            itemPool[i].getSource().setSequence(frame);
            // Nine consecutive animation indices from offset onward get freq entries;
            // drawSlotLabel uses base+0 and base+6.
            for (j = 0; j < 9; j++) {
                ensureEntries(itemPool[i].getSource(), offset + j, freq);
            }
            if (itemPool[i].getSource().layerCount > 1) {
                // Bitmaps with more than one palette also get entries for their last palette,
                // which drawSlotLabel selects for slots in doneMask.
                ensureEntries(itemPool[i].getSource(), offset, itemPool[i].getSource().layerCount - 1);
            }
        }
    }

    private static int slotFrameIndex(int i) {
        int result;
        // Slots 1 to 8 read their bitmap index, variant and count from the dirDx, dirTurn and
        // dirDy tables.
        if (i != 0) {
            result = dirDx[i];
            slotFrames[i] = (byte) dirTurn[i];
            slotCounts[i] = (byte) dirDy[i];
        } else {
            result = 0;
            slotFrames[i] = (byte) dirTurn[i];
            slotCounts[i] = (byte) dirDy[i];
            // For slot 0 the table values are replaced: the index is defaultLane - 5, and variant
            // and count come from the instance defaults.
            result = getInstance().defaultLane - 5;
            slotFrames[i] = getInstance().defaultSlot;
            slotCounts[i] = getInstance().cursorC;
        }
        return result;
    }

    private static void showBanner(String text, SpriteSheet font) {
        // Full banner with base offset 0 and height 13. With actorMoving clear, the hold limit is
        // then 13 + 6 = 19 ticks.
        showBannerAt(text, 0, 13, font);
    }

    private static void showBannerAt(String text, int baseY, int height, SpriteSheet font) {
        currentActor = font;
        // gameOver3 is the "banner showing" flag that drawBanner checks and clears when the
        // fade-out reaches tick 0.
        gameOver3 = true;
        bannerFading = false;
        bannerTick = 0;
        bannerText = text;
        bannerY = baseY;
        // The text is measured once when the banner is set.
        currentActor.measureText(bannerText);
        bannerHeight = height;
    }

    private static void drawBanner(Graphics graphics) {
        // One call per frame: bannerTick counts up to a hold limit, then back down to 0, when the
        // banner turns off.
        SpriteSheet spr = extraSprites[18];
        if (gameOver3) {
            int mw;
            int i;
            if (bannerFading) {
                bannerTick--;
                if (bannerTick < 0) {
                    bannerTick = 0;
                    gameOver3 = false;
                }
            } else {
                bannerTick++;
                // Hold limit = bannerHeight + 6, doubled when actorMoving; for example height 13
                // gives 19, or 38 when moving.
                int endDelay = (bannerHeight + 3) + 3;
                if (actorMoving) {
                    endDelay <<= 1;
                }
                if (bannerTick > endDelay) {
                    bannerTick = endDelay;
                    bannerFading = true;
                }
            }
            // Vertical center of the banner band; bannerY shifts it from the base of 200.
            int by = (200 + bannerY) + 0;
            if (bannerTick < 3) {
                // the two halves slide in from the sides
                mw = (bannerTick * 240) / 3;
                // The palette of the end pieces, and the band color below, depend on the game
                // state: 34, the group 37/43/44, or anything else.
                if (Rng.gameState == 34) {
                    spr.setCurrentLayer(3);
                } else if (Rng.gameState == 37 || Rng.gameState == 44 || Rng.gameState == 43) {
                    spr.setCurrentLayer(0);
                } else {
                    spr.setCurrentLayer(1);
                }
                i = Rng.screenWidth() >> 1;
                spr.paintFrame(graphics, 6, mw - i, ((by - 1) + 191) + 0, 1);
                spr.paintFrame(graphics, 7, (Rng.screenWidth() + i) - mw, ((by + 1) + 115) + 0, 1);
            } else {
                int mh;
                int ch;
                // From tick 3 the band opens: mh grows by 80 per tick from 0, and the half-height
                // ch is capped at 20 (40 when actorMoving).
                mh = ((bannerTick - 3) * 240) / 3;
                if (mh > 20) {
                    ch = 20;
                } else {
                    ch = mh;
                }
                if (actorMoving) {
                    ch <<= 1;
                }
                if (Rng.gameState == 34) {
                    graphics.setColor(14172296);
                } else if (Rng.gameState == 37 || Rng.gameState == 44 || Rng.gameState == 43) {
                    graphics.setColor(2712737);
                } else {
                    graphics.setColor(12296);
                }
                // Band of height 2*ch centered on by, across the full 480-pixel width.
                graphics.fillRect(0, by - ch, 480, ch << 1);
                if (Rng.gameState == 34) {
                    spr.setCurrentLayer(3);
                } else if (Rng.gameState == 37 || Rng.gameState == 44 || Rng.gameState == 43) {
                    spr.setCurrentLayer(0);
                } else {
                    spr.setCurrentLayer(1);
                }
                // The end pieces now sit at screen center and move apart with the band edges.
                spr.paintFrame(graphics, 6, (Rng.screenWidth() >> 1) + 0, (((by - ch) + 191) + 0) + 0, 1);
                spr.paintFrame(graphics, 7, (Rng.screenWidth() >> 1) + 0, (((by + ch) + 115) + 0) + 0, 1);
            }
            // Text appears only after tick 6, once the band is open.
            if (bannerTick > 6) {
                if (actorMoving) {
                    if (Rng.gameState == 34) {
                        currentActor.setCurrentLayer(6);
                    } else {
                        currentActor.setCurrentLayer(3);
                    }
                    // While rising, the sub line waits until tick 22; during the fade it shows at
                    // every tick above 6.
                    if ((!bannerFading && bannerTick > 22) || bannerFading) {
                        // When bannerSubAlt is the single-space literal, the sub line is centered
                        // at by + 5. Otherwise it is raised by 11 to make room for the alt line
                        // below.
                        if (bannerSubAlt == " ") {
                            currentActor.drawText(graphics, bannerSub, 240, by + 5, 3);
                        } else {
                            currentActor.drawText(graphics, bannerSub, 240, ((by - 5) - 6) + 0, 3);
                        }
                    }
                    // The alt line shows only while fading with the tick below 35, so on a long
                    // hold it appears only once the count has dropped under 35.
                    if (bannerFading && bannerTick < 35 && bannerSubAlt != " ") {
                        currentActor.drawText(graphics, bannerSubAlt, 240, ((by + 28) - 7) + 0, 3);
                        return;
                    }
                    return;
                }
                // Without actorMoving, only the main text is drawn, 2 pixels above center.
                currentActor.setCurrentLayer(0);
                currentActor.drawText(graphics, bannerText, 240, (by - 2) + 0, 3);
            }
        }
    }

    private static void drawBackdrop(Graphics g2) {
        // Clipped to the top 420 rows so the backdrop frames do not paint into the footer area.
        // Full-screen clipping is restored afterwards.
        g2.setClip(0, 0, Rng.screenWidth(), 420);
        if (Rng.gameState == 33 || Rng.gameState == 34 || (Rng.gameState == 27 && lastStateFlag == 33)) {
            extraSprites[14].paintFrame(g2, 0, 240, -10, 0);
            extraSprites[14].paintFrame(g2, 1, 240, 629, 0);
        } else {
            extraSprites[14].paintFrame(g2, 0, 240, -10, 0);
            extraSprites[14].paintFrame(g2, 1, 240, 629, 0);
        }
        g2.setClip(0, 0, Rng.screenWidth(), Rng.screenHeight());
    }

    private static void drawSlots(Graphics g2, boolean b) {
        // Draws the two stacked tiles of each of the 9 cells. With b true it draws face-up tiles
        // at the colorA positions; with b false it draws face-down tiles at the colorLight
        // positions.
        Card tile;
        for (int cellIdx = 0; cellIdx < 9; cellIdx++) {
            int type;
            Card lastTile = null;
            int lastType = -1;
            // each cell holds up to two stacked tiles
            for (int layer = 0; layer < 2; layer++) {
                int x = colorLight[(cellIdx * 2) + 0];
                int y = colorLight[(cellIdx * 2) + 1];
                tile = cellTable[cellIdx][layer];
                type = -1;
                // Type 1 is a face-up tile with flag 2 set, type 0 a plain face-up tile, type 2 a
                // face-down tile, and -1 means nothing is drawn.
                if (b && tile != null && tile.isFaceUp()) {
                    x = colorA[(cellIdx * 2) + 0];
                    y = colorA[(cellIdx * 2) + 1];
                    // In state 37, world 0, level 3, with cursorLast 9, the face-up tiles of cell
                    // 8 are moved 8 left and 6 down.
                    if (Rng.gameState == 37 && worldIndex == 0 && levelIndex == 3 && cursorLast == 9 && cellIdx == 8) {
                        x -= 8;
                        y += 6;
                    }
                    if (tile.isLocked(2)) {
                        type = 1;
                    } else {
                        type = 0;
                    }
                } else if (!b && tile != null && !tile.isFaceUp()) {
                    type = 2;
                }
                if (type != -1) {
                    if (layer != 0) {
                        // The second tile is moved right by the width of the first tile's frame
                        // (back frame 5 or face frame 0), plus 1 for each selected tile, so
                        // selection borders do not overlap.
                        int step;
                        if (lastType == 2) {
                            step = extraSprites[22].getAnchorX(5);
                        } else {
                            step = extraSprites[22].getAnchorX(0);
                        }
                        x += 0 + step;
                        if (tile.isSelected()) {
                            x += 1;
                        }
                        if (lastTile != null && lastTile.isSelected()) {
                            x += 1;
                        }
                    } else if (tile.isSelected()) {
                        x += -1;
                    }
                    if (tile.isSelected()) {
                        Rng.setColor(16776960);
                        // Selection border: a rectangle 1 pixel larger on every side than frame 0
                        // of sheet 22, centered on the tile.
                        g2.fillRect(((0 + x) - (extraSprites[22].getAnchorX(0) / 2)) - 1, ((0 + y) - (extraSprites[22].getAnchorY(0) / 2)) - 1, extraSprites[22].getAnchorX(0) + 2, extraSprites[22].getAnchorY(0) + 2);
                    }
                    if (layer == 1 && type == 2) {
                        // A second face-down tile is moved back by half a back frame.
                        x -= (extraSprites[22].getAnchorX(5) * 1) / 2;
                    }
                    drawSlot(g2, tile, type, x + 0, y + 0, cellIdx);
                    if (type == 2) {
                        // Only one face-down tile is drawn per cell; the second layer is skipped
                        // once a back has been drawn.
                        break;
                    }
                }
                lastType = type;
                lastTile = tile;
            }
        }
    }

    private static void drawSlot(Graphics g2, Card t, int type, int x, int y, int cellIdx) {
        // Draws one tile centered at (x, y). Null or hidden tiles draw nothing.
        if (t != null && t.isVisible()) {
            SpriteSheet oBmp = extraSprites[22];
            SpriteSheet aBmp = extraSprites[23];
            SpriteSheet bBmp = extraSprites[24];
            if (type == 0 || type == 1) {
                oBmp.paintFrameParts(g2, 0 + type, x, y, 0, 0, 0);
                // Suits 1 and 2 use palette 1 of the rank sheet, other suits palette 0.
                if (t.getSuit() == 2 || t.getSuit() == 1) {
                    aBmp.setCurrentLayer(1);
                } else {
                    aBmp.setCurrentLayer(0);
                }
                // Rank sits 8 pixels above center and suit 9 below, both 1 pixel right of center.
                aBmp.paintFrameParts(g2, t.getRank(), (x + 1) + 0, ((y - 9) + 1) + 0, 0, 0, 0);
                bBmp.paintFrameParts(g2, t.getSuit(), (x + 1) + 0, (y + 9) + 0, 0, 0, 0);
            } else if (type == 2) {
                // Face-down tiles play the flip animation while animating3 is set: animation
                // cellIdx in the first pass, cellIdx + 9 in the alt pass.
                if (animating3) {
                    int anim;
                    if (altMode) {
                        anim = cellIdx + 9;
                    } else {
                        anim = cellIdx;
                    }
                    oBmp.paintSequenceFrame(g2, anim, buttonStates2[cellIdx], x, y, 0);
                    // Only the cell at cursorSlot advances, so cells flip one at a time in the
                    // order given by nextActiveSeat.
                    if (cursorSlot == cellIdx) {
                        buttonStates2[cursorSlot]++;
                        if (buttonStates2[cursorSlot] == oBmp.getSequenceLength(cursorSlot)) {
                            // At the end of the animation the last frame is held.
                            buttonStates2[cursorSlot] = oBmp.getSequenceLength(cursorSlot) - 1;
                            if (altMode) {
                                // In the alt pass, reaching the end at one of these slots clears
                                // animating3 and delayTicks, which lets updatePhase end phase 7.
                                if ((cursorSlot == currentBoard && cursorSlot != activeSlot2) || (cursorSlot == nextSlot && countActivePlayers() == 2)) {
                                    animating3 = false;
                                    delayTicks = 0;
                                } else if (countActivePlayers() == 1 || cursorSlot == -1) {
                                    animating3 = false;
                                    delayTicks = 0;
                                }
                            } else if ((cursorSlot == currentBoard && cursorSlot != activeSlot2) || (cursorSlot == nextSlot && countActivePlayers() == 2)) {
                                // The first pass switches to the alt animations. All frames
                                // restart from 0 and delayTicks is set to 8, which holds phase 7
                                // open until delayTicks returns to 0.
                                altMode = true;
                                for (int k = 0; k < 9; k++) {
                                    buttonStates2[k] = 0;
                                }
                                delayTicks = 8;
                            } else if (countActivePlayers() == 1 || cursorSlot == -1) {
                                altMode = true;
                                for (int k = 0; k < 9; k++) {
                                    buttonStates2[k] = 0;
                                }
                                delayTicks = 8;
                            }
                            if (countActivePlayers() > 1) {
                                // With more than one occupied cell, the cursor moves on to the
                                // next one for the following frames.
                                cursorSlot = nextActiveSeat(cursorSlot);
                                return;
                            }
                            return;
                        }
                        return;
                    }
                    return;
                }
                // Without the animation, a face-down tile is the still back frame 5.
                oBmp.paintFrameParts(g2, 5, x, y, 0, 0, 0);
            }
        }
    }

    private static void drawMenuItems(Graphics g2) {
        Card t;
        // Items are laid out 42 pixels apart and centered on x = 240. For example, 5 items start
        // at 240 - 2*42 = 156 and end at 324.
        int x = 240 - ((menuItems.length >> 1) * 42);
        for (int n = 0; n < menuItems.length; n++) {
            // Items drop out over time: from item 4 on once elapsedTicks2 passes 1000, and from
            // item 3 on once it passes 2000.
            if (elapsedTicks2 > 2000 && n == 3) {
                return;
            }
            if (elapsedTicks2 <= 1000 || n != 4) {
                // Null or hidden items take no space: x advances only after an item is drawn.
                if (!(menuItems[n] == null || !menuItems[n].isVisible())) {
                    t = menuItems[n];
                    int f = 3;
                    if (t.isFaceUp()) {
                        // Face-up frames in sheet 21 are rank*4 + suit; face-down items use frame
                        // 3 of sheet 22.
                        f = (t.getRank() * 4) + t.getSuit();
                    } else {
                        f = 3;
                    }
                    int yDiff = 0;
                    if (t.isDisabled()) {
                        // Raised items are lifted 5 pixels, and so is their selection border.
                        yDiff = -5;
                    }
                    if (t.isSelected()) {
                        g2.setColor(16776960);
                        g2.fillRect(((x - (extraSprites[21].getAnchorX(f) / 2)) - 1) + 0, ((((237 - (extraSprites[21].getAnchorY(f) / 2)) - 1) + 0) + yDiff) + 0, extraSprites[21].getAnchorX(f) + 2, extraSprites[21].getAnchorY(f) + 2);
                    }
                    int sheet = 22;
                    if (t.isFaceUp()) {
                        sheet = 21;
                    }
                    extraSprites[sheet].paintFrameParts(g2, f, x + 0, (((237 + yDiff) + 0) + 0) + 0, 0, 0, 0);
                    x += 42;
                }
            } else {
                return;
            }
        }
    }

    private static void updateAnimA() {
        for (int i = 0; i < 1; i++) {
            // Bit 1 of activeMask lets animation 0 advance; it is rendered every call either way.
            if ((activeMask & 1) != 0) {
                animations[0].draw();
            }
            animations[0].update(1);
        }
    }

    private static void updateAnimB() {
        // Bit 8 of activeMask lets animation 1 advance; it is always rendered.
        if ((activeMask & 8) != 0) {
            animations[1].draw();
        }
        animations[1].update(1);
    }

    private static void drawSlotLabel(Graphics g2, int slot, boolean hasAlt) {
        // Only slots whose bit is set in filledMask draw anything.
        if ((filledMask & (1 << slot)) != 0) {
            int x;
            String text;
            if ((doneMask & (1 << slot)) != 0) {
                // Slots in doneMask use the bitmap's last palette (prepared in initSlots2); other
                // slots use slotCounts[slot] as the palette.
                itemPool[slot].getSource().setCurrentLayer(itemPool[slot].getSource().layerCount - 1);
            } else {
                itemPool[slot].getSource().setCurrentLayer(slotCounts[slot]);
            }
            itemPool[slot].getSource().setSequence(slotFrames[slot]);
            // With hasAlt set the sprite is drawn without advancing its animation.
            if (!hasAlt) {
                itemPool[slot].draw();
            }
            if (inputLocked2) {
                x = 0 + offsetLinks[(slot * 2) + 0];
                // While input is locked, the sprite is switched to its base animation + 6, with 4
                // as the second setAnim argument.
                itemPool[slot].setSequence(x + 6, 4);
            }
            itemPool[slot].update(1);
            if (itemPool[slot].isFinished()) {
                x = 0 + offsetLinks[(slot * 2) + 0];
                // Once a played animation is done, the sprite returns to its base animation with
                // -1.
                itemPool[slot].setSequence(x + 0, -1);
            }
            x = colorB[(slot * 2) + 0] + offsetX[(slot * 2) + 0];
            int y = colorB[(slot * 2) + 1] + offsetX[(slot * 2) + 1];
            if (busy2) {
                // The label is the slot's counter from counterTable when busy2 is set, otherwise
                // the text string 155 + slot.
                text = formatMoney(counterTable[slot]);
            } else {
                text = getString(155 + slot);
            }
            fonts[0].measureText(text);
            // Background box size is the measured text plus 2 in each direction.
            int mw = SpriteSheet.getTextWidth() + 2;
            int mh = SpriteSheet.getTextHeight() + 2;
            int color = -1342177536;
            // Label color: dirtyBits has priority, then doneMask, then the default color.
            if ((dirtyBits & (1 << slot)) != 0) {
                color = -1342177536;
            } else if ((doneMask & (1 << slot)) != 0) {
                color = -1346651205;
            } else {
                color = -1356241759;
            }
            setTextColor(color + 0);
            int dim = 0;
            int dit = 0;
            // Slots 2 and 3 are aligned to the left edge at x = 2 and slots 6 and 7 to the right
            // edge at 480; the rest are centered on their point. The box always ends at row y.
            if (slot == 3 || slot == 2) {
                x = 2;
                dim = 36;
                drawWithClip(2, (y - mh) + 1, mw, mh);
            } else if (slot == 6 || slot == 7) {
                x = 480;
                dim = 40;
                drawWithClip(480 - mw, (y - mh) + 1, mw, mh);
            } else {
                dim = 33;
                drawWithClip(x - (mw >> 1), (y - mh) + 1, mw, mh);
            }
            fonts[0].drawText(g2, text, x, y, dim);
        }
    }

    private static void drawIcons(Graphics graphics) {
        // When delayTicks is exactly 6 the per-cell icons are skipped for that frame; the center
        // icon is always drawn.
        if (delayTicks != 6) {
            int color = 0;
            for (int i = 0; i < 9; i++) {
                int x = colorDark[(i * 2) + 0];
                int y = colorDark[(i * 2) + 1];
                fonts[0].setCurrentLayer(0);
                // Each cell's icon frame comes from cellCounts2, placed at the colorDark position
                // of the cell.
                hudSprites[0].paintFrame(graphics, cellCounts2[i], 0 + x, 0 + y, color);
            }
        }
        hudSprites[0].paintFrame(graphics, centerIcon, 240, 168, 0);
    }

    private static void drawFooter(Graphics g2) {
        // Clipped to the area below row 420 so the frame only paints the footer.
        g2.setClip(0, 420, 480, 380);
        if (Rng.gameState == 33 || Rng.gameState == 34 || (Rng.gameState == 27 && lastStateFlag == 33)) {
            frameSprites[7].setCurrentLayer(2);
            frameSprites[7].paintFrame(g2, 0, 240, 328, 0);
            // Also sets the palette of sheet 18 used by the banner, matching the footer variant
            // for states 33 and 34 and state 27 after 33.
            extraSprites[18].setCurrentLayer(3);
        } else {
            frameSprites[7].setCurrentLayer(1);
            frameSprites[7].paintFrame(g2, 0, 240, 288, 0);
            extraSprites[18].setCurrentLayer(0);
        }
        g2.setClip(0, 0, Rng.screenWidth(), Rng.screenHeight());
    }

    private static void drawPanel(Graphics g2, int frame, int icon, int event, int labelA, int labelB) {
        extraSprites[18].setCurrentLayer(frame);
        extraSprites[18].paintFrame(g2, 0, 240, 343, 0);
        // Three layouts. With labelB -2 and event -1, the left side shows string 291 and the level
        // number; levelIndex 0 shows 1. With labelB -1, an optional icon and the event text on the
        // right. Otherwise, the event text on the left.
        if (labelB == -2 && event == -1) {
            String text = new StringBuffer().append(getString(291)).append(" ").append(levelIndex + 1).toString();
            fonts[3].setCurrentLayer(labelA);
            fonts[3].drawText(g2, text, 83, 417, 20);
        } else if (labelB == -1) {
            if (icon != -1) {
                extraSprites[17].paintFrame(g2, icon, 240, 355, 0);
            }
            fonts[3].setCurrentLayer(labelA);
            fonts[3].drawText(g2, getString(event), 410, 417, 24);
        } else {
            fonts[3].setCurrentLayer(labelA);
            fonts[3].drawText(g2, getString(event), 18, 417, 20);
        }
        // With labelB 0 or more, its string is also drawn on the right in font 0, opposite the
        // event text.
        if (labelB > -1) {
            String text = getString(event);
            fonts[3].measureText(text);
            int tx = 0;
            SpriteSheet font = fonts[0];
            text = getString(labelB);
            font.setCurrentLayer(0);
            font.drawText(g2, text, 410, 416, 24);
        }
    }

    private static void drawSlotState(Graphics g2, int cellIdx) {
        // A positive state shows the number, -1 shows icon frame 6, and 0 or other negative values
        // show nothing.
        if (cellStates[cellIdx] > 0) {
            int x = colorB[(cellIdx * 2) + 0] + offsetY[(cellIdx * 2) + 0];
            int y = colorB[(cellIdx * 2) + 1] + offsetY[(cellIdx * 2) + 1];
            fonts[0].setCurrentLayer(0);
            fonts[0].drawText(g2, formatNumber(cellStates[cellIdx]), 0 + x, 0 + y, 33);
        } else if (cellStates[cellIdx] == -1) {
            int x = colorB[(cellIdx * 2) + 0] + offsetY[(cellIdx * 2) + 0];
            int y = colorB[(cellIdx * 2) + 1] + offsetY[(cellIdx * 2) + 1];
            hudSprites[0].paintFrame(g2, 6, x + 0, 0 + y, 0);
        }
    }

    private static String formatNumber(int i) {
        return formatMoney(i);
    }

    private static void drawMessage(Graphics g2) {
        // The center number is hidden when cursorTile is 0 or dirty2 is set.
        if (cursorTile == 0 || dirty2) {
            return;
        }
        fonts[0].setCurrentLayer(0);
        fonts[0].drawText(g2, formatNumber(cursorTile), 240, 148, 33);
    }

    private static void drawScoreLine(Graphics g2) {
        // Shows "extraA/extraB" only when both are nonzero and blinkOn is clear.
        if (extraA == 0 || extraB == 0 || blinkOn) {
            return;
        }
        fonts[0].setCurrentLayer(0);
        fonts[0].drawText(g2, new StringBuffer().append(formatNumber(extraA)).append("/").append(formatNumber(extraB)).toString(), 180, 24, 33);
    }

    private static void advanceBlink() {
        // blinkTick2 counts elapsed frame time and wraps to 0 after passing blinkOn2 +
        // blinkPeriod. Values below blinkOn2 count as the visible half; with 300 and 300 the cycle
        // is about 600.
        blinkTick2 += Rng.frameTime;
        if (blinkTick2 > blinkOn2 + blinkPeriod) {
            blinkTick2 = 0;
        }
    }

    private static void drawScoreTable(Graphics g) {
        int color = 0;
        // When bit 8192 of dirtyMask is set, drawing goes to backGraphics3 and the given Graphics
        // is kept in savedGraphics.
        if ((dirtyMask & 8192) != 0 && g != backGraphics3) {
            savedGraphics = g;
            g = backGraphics3;
        }
        int width2 = 0;
        int height2 = 0;

        // Row pitch is rowHeight + 12.
        rowHeight = fonts[0].getLineHeight() - 4;

        // The left column ends near y = 710. For example, rowHeight 16 and 4 items give 710 -
        // (28*4 - 6) = 604.
        int startY = 710 - (((12 + rowHeight) * itemNames.length) - 6);

        // The right column is moved down by half a pitch for each item it has fewer than the left
        // one, which centers it vertically against the left column when rowHeight is even.
        int startY2 = startY + (((itemNames.length - altSymbolNames.length) * ((rowHeight >> 1) + 6)));
        fonts[0].setCurrentLayer(0);
        blinkOn2 = 300;
        blinkPeriod = 300;
        advanceBlink();
        int w = 0;
        for (int n = 0; n < itemNames.length; n++) {
            fonts[0].measureText(itemNames[n]);
            int w2 = SpriteSheet.getTextWidth();
            if (w2 > w) {
                w = w2;
            }
        }
        int w3 = 0;
        for (int n2 = 0; n2 < altSymbolNames.length; n2++) {
            fonts[0].measureText(altSymbolNames[n2]);
            int w4 = SpriteSheet.getTextWidth();
            if (w4 > w3) {
                w3 = w4;
            }
        }
        // Column centers are set from the widest left text w and the widest right text w3.
        int centerX1 = 38 + (w >> 1) - 4;
        int centerX2 = 442 - (w3 >> 1) - 1;
        int extra = 480 - (w + w3 + 76 + 4);
        // Spare width beyond 144 moves both columns inward by half of it. For example, w 100 and
        // w3 120 give extra 180, so each column moves 18 pixels inward.
        if (extra > 144) {
            centerX1 += (extra - 144) >> 1;
            centerX2 -= (extra - 144) >> 1;
        }
        // lines link each left entry to the right entry chosen for it
        for (int n3 = 0; n3 < chosenSequence.length; n3++) {
            int flag = 0;
            // Entries of -1 have no link. Each line runs from the right edge of the left box to
            // the left edge of the matching right row.
            if (chosenSequence[n3] != -1) {
                // Before the round is cleared, every chosen link is drawn in one color.
                if (!cleared) {
                    flag = 1;
                    color = 65280;
                } else if (timerMs > 2000) {
                    color = chosenItems[n3] == chosenSequence[n3] ? 65280 : 16711680;
                    if (!isFinalRound || blinkTick2 < blinkOn2) {
                        flag = 1;
                    }
                } else if (chosenItems[n3] == chosenSequence[n3]) {
                    flag = 1;
                    color = 65280;
                }
                if (flag != 0) {
                    Rng.setColor(color | 1677721600);
                    Rng.drawLine((centerX1 + (w >> 1)) + 14 + 4, ((startY + (n3 * (rowHeight + 12))) + (rowHeight >> 1)) + 4, centerX2 - (w3 >> 1) - 14, ((startY2 + (chosenSequence[n3] * (rowHeight + 12))) + (rowHeight >> 1)) + 4);
                }
            }
        }
        // early in the reveal, the correct links are shown where the choice was wrong
        if (!(timerMs >= 2000 || !cleared || blinkTick2 >= blinkOn2)) {
            for (int n4 = 0; n4 < chosenItems.length; n4++) {
                if (chosenSequence[n4] != chosenItems[n4]) {
                    Rng.setColor(1677786880);
                    Rng.drawLine((centerX1 + (w >> 1)) + 14 + 4, ((startY + (n4 * (rowHeight + 12))) + (rowHeight >> 1)) + 4, centerX2 - (w3 >> 1) - 14, ((startY2 + (chosenItems[n4] * (rowHeight + 12))) + (rowHeight >> 1)) + 4);
                }
            }
        }
        int sy = startY;
        for (int n5 = 0; n5 < itemNames.length; n5++) {
            int bt = 5;
            fonts[0].setCurrentLayer(0);
            // Before clearing, the highlighted left row is choiceIndex when no anchor is set, or
            // the anchor row otherwise.
            if (!cleared && (n5 == choiceIndex && anchorIndex2 == -1 || n5 == anchorIndex2)) {
                bt = 2;
                color = 65280;
                fonts[0].setCurrentLayer(1);
            }
            setTextColor(color | 1677721600);
            drawRowBar(bt, centerX1 - (w >> 1) - 14, (sy - 6) + 3, w + 28, false);
            fonts[0].drawText(g, itemNames[n5], centerX1, sy, 17);
            sy += rowHeight + 12;
        }
        int sy2 = startY2;
        // The right column's center, width and top are stored in hintCount, hitCount and
        // missCount.
        hintCount = centerX2;
        hitCount = w3;
        missCount = sy2;
        for (int n6 = 0; n6 < altSymbolNames.length; n6++) {
            int bt2 = 5;
            fonts[0].setCurrentLayer(0);
            // The right column highlights choiceIndex only while an anchor row is set on the left.
            if (!cleared && n6 == choiceIndex && anchorIndex2 != -1) {
                bt2 = 2;
                color = 65280;
                fonts[0].setCurrentLayer(1);
            }
            setTextColor(color | 1677721600);
            drawRowBar(bt2, centerX2 - (w3 >> 1) - 14, (sy2 - 6) + 3, w3 + 28, false);
            fonts[0].drawText(g, altSymbolNames[n6], centerX2, sy2, 17);
            sy2 += rowHeight + 12;
        }
    }


/*
 * Runs a nine-seat card table and a numbered option list. Static arrays hold each seat's bet,
 * stack, chip frame and two hole cards, plus a five-card board, and helper methods change them. An
 * action is applied to the chips with applyAction and announced with announceAction, which builds
 * its text from string ids and sets tableState. Chip moves, chip collection and dealing set
 * tableState and reset animTick, or finish at once when bit 0x40 of flags2 is set. Drawing helpers
 * render the option list, moving chips and a popup that widens over thirteen frames, and a
 * quicksort orders list entries by their text.
 */




	static SpriteSheet[] backgroundImages;
	static SpriteSheet[] cardImages;
	static SpriteSheet[] avatarImages;
	static SpriteSheet[] iconImages;
	static SpriteSheet[] effectImages;

	public int currentScreen;

	static int menuTop;


	public byte mode = 0;
	public byte subMode = 0;
	/**
	 * Current step of the state machine, values 1–22; both updateState4 and renderState dispatch
	 * on it.
	 */
    /**
     * Current state number, written only by setState and checkTimeout. States 7 to 9 are the only
     * ones from which beginSlide will open a panel.
     */
	public byte phase = 0;
	public byte lastKey = -1;
	public byte pendingKey = -1;

	public int timer;

	int animDelay = 0;

	boolean animating = false;


	int scroll = 0;
	int scrollStep = -4;

	boolean dragging = false;

	boolean released = false;

	static boolean needsLayout;
	public static int tableState;
	public static boolean handOver;
	public static int lastSeat;
	public static int lastAmount;


	public static int[] revealMasks;
	public static int[] highlightMasks;
	private static int dirtyFlags;

	public static int dealerSeat;
	public static int smallBlindSeat;
	public static int bigBlindSeat;
	public static int raiseCount;
	public static boolean roundStarted;
	public static boolean roundFinished;
	public static int currentBet;
	public static int smallBlind;
	public static int bigBlind;
	public static int boardCount;
	public static int[] bets;
	public static int[] stacks;
	public static int[] chipFrames;
	public static String[] playerNames;
	public static int foldedMask;
	public static int winnerSeat;
	public static int pendingMask;
	public static int chipFrom;
	public static int chipTo;
	public static int chipFrame;
	public static int potAmount;
	public static int dealSeat;
	public static boolean dealing;
	public static boolean showdown;
	private static int popupType;
	private static String popupText;
	private static int popupWidth;
	private static int popupHeight;
	public static short[][] sortedEntries;
	public static int entryCount;
	public static int entryMask;
	public static int entryCursor;
	public static int popupStep;
	public static boolean keepSoftkeys;

	/**
	 * Builds a bar from four frames of extraSprites[17]. frame is the base, +4 or +8 picks the
	 * highlighted or plain body, and +12 is the right cap at x + width. The first draw is clipped
	 * to width + 2 columns so it cannot spill past the cap, and then the full 480×800 clip is
	 * restored.
	 */
	private static void drawRowBar(int frame, int x, int y, int width, boolean highlighted) {
		Rng.graphics.setClip(x, y, width + 2, 800);
		extraSprites[17].paintFrame(Rng.graphics, frame, x + 1, y, 0);
		Rng.graphics.setClip(0, 0, 480, 800);
		if (highlighted) {
			extraSprites[17].paintFrame(Rng.graphics, frame + 4, x, y, 0);
		} else {
			extraSprites[17].paintFrame(Rng.graphics, frame + 8, x, y, 0);
		}
		extraSprites[17].paintFrame(Rng.graphics, frame + 12, x + width + 0, y, 0);
	}

	/**
	 * Draws each option as a row bar. Palette 5 marks the cursor row until answers are revealed.
	 * The bar frame l defaults to 5 and becomes 2 on the cursor. Once revealed, it becomes 4 for a
	 * right result and 3 for a wrong or missed one while blinkTick2 is below blinkOn2.
	 */
	private static void drawOrderList(Graphics g) {
		int k = 0;
		rowHeight = fonts[0].getLineHeight() - 4;
		// Start y leaves room for four rows above 710. For example, a rowHeight of 20 gives 710 -
		// 32*4 = 582, and each row then moves down rowHeight + 12.
		int j = 710 - (12 + rowHeight) * 4;
		if (itemNames.length == 2) {
			// With only two options, the list starts 14 pixels lower.
			j += 14;
		}
		// Reveal timing is fixed at 300 before updateRevealTimer runs. Result frames show only
		// while blinkTick2 stays below blinkOn2.
		blinkOn2 = 300;
		blinkPeriod = 300;
		advanceBlink();

		for (int i = 0; i < itemNames.length; i++) {
			if (i == choiceIndex && !cleared) {
				fonts[0].setCurrentLayer(5);
			} else {
				fonts[0].setCurrentLayer(0);
			}

			int l = 5;

			// k requests the chip icon at the row's right and is cleared as soon as that icon is
			// drawn.
			if (bannerShown && itemEnabled[i]) {
				k = 1;
			}

			if (!cleared) {
				if (i == choiceIndex) {
					l = 2;
				}

			} else if (bannerShown) {
				int i1;

				// Linear search: i1 ends at chosenItems.length when option i is not among the
				// correct ones.
				for (i1 = 0; i1 < chosenItems.length && chosenItems[i1] != i; i1++);

				if (i1 != chosenItems.length) {
					k = 1;

					// In multi-select, frame 4 means correct and marked, and frame 3 means correct
					// but unmarked. A marked wrong option also gets 3.
					if (blinkTick2 < blinkOn2) {
						if (itemEnabled[i]) {
							l = 4;
						} else {
							l = 3;
						}
					}
				} else {
					k = 0;

					if (itemEnabled[i] && blinkTick2 < blinkOn2) {
						l = 3;
					}
				}
			} else if (i == chosenSequence[0]) {
				// In single-select only chosenSequence[0] counts. A right pick gets frame 4 during
				// the reveal period, and a wrong pick gets frame 3 with no timer check.
				if (chosenSequence[0] == chosenItems[0]) {
					if (blinkTick2 < blinkOn2) {
						if (blinkTick2 < blinkOn2) {
							l = 4;
						}
					}
				} else {
					l = 3;
				}

			} else if (i == chosenItems[0] && chosenSequence[0] != chosenItems[0]) {
				// When the correct option was not picked, it is also shown with frame 4 during the
				// reveal period.
				if (blinkTick2 < blinkOn2) {
					l = 4;
				}
			}

			int y = 0;

			// In ranking mode chosenSequence lists picks in order and ends at -1. The pick at
			// position j1 is right when chosenItems[j1] equals i. y records a mismatch so the
			// correct rank drawn later uses palette 4.
			if (hasFlagA) {
				for (int j1 = 0; j1 < chosenSequence.length && chosenSequence[j1] != -1; j1++) {
					if (chosenSequence[j1] == i) {
						if (cleared) {
							if (i != chosenItems[j1]) {
								y = 1;
							}

							if (blinkTick2 < blinkOn2) {
								if (i != chosenItems[j1]) {
									l = 3;
								} else {
									l = 4;
								}
							} else {
								l = 5;
							}
						}

						break;
					}
				}

			}

			// The bar's top is drawn 3 pixels above the text position j, from x 15 with width 445.
			drawRowBar(l, 15, j - 6 + 3, 445, true);

			if (hasFlagA) {
				for (int k1 = 0; k1 < chosenSequence.length && chosenSequence[k1] != -1; k1++) {
					if (chosenSequence[k1] == i) {
						// Shows the 1-based rank the player gave this option at x 432.
						fonts[0].drawText(g, (new StringBuffer()).append(k1 + 1).append(".").toString(), 432, j, 17);
						break;
					}
				}

			}

			if (k != 0) {
				k = 0;
				hudSprites[0].paintFrame(g, 6, 432, j - 6 + rowHeight, 0);
			}

			fonts[0].drawText(g, itemNames[i], 252, j, 17);
			fonts[0].drawText(g, (new StringBuffer()).append("").append(i + 1).append(".").toString(), 23, j, 17);

			// After reveal, the correct 1-based rank is drawn at x 456. It uses palette 4 when the
			// player's rank differed and palette 0 otherwise.
			if (cleared && hasFlagA) {
				int l1;

				for (l1 = 0; l1 < chosenItems.length && chosenItems[l1] != i; l1++);

				if (l1 != chosenItems.length) {
					if (y != 0) {
						fonts[0].setCurrentLayer(4);
					} else {
						fonts[0].setCurrentLayer(0);
					}
					fonts[0].drawText(g, (new StringBuffer()).append(l1 + 1).append(".").toString(), 456, j, 17);
				}
			}

			j += rowHeight + 12;
		}

	}

	// Resolves the %E, %H and %Y markers of a text; %H and %Y keep or drop their part depending on the seat.
	private static String getActionText(int i, int j) {
		// Each pass re-finds the first remaining '%', so every handled marker must remove its own
		// '%' from s1.
		String s1 = getString(i);
		int j1;
		for (int k = s1.indexOf("%"); k != -1; k = s1.indexOf("%")) {
			j1 = charCodeAt(s1, k + 1);
		switch (j1) {
		default:
			break;

		// For seat 0, %H drops everything from the marker up to the next '%' and keeps that '%'
		// for a later pass. Other seats lose only the two marker characters. For example,
		// "a%Hxx%Yyy" for seat 0 becomes "a%Yyy" and then "ayy".
		case 72: // 'H'
			if (j == 0) {
				int l1 = s1.indexOf("%", k + 1);
				s1 = (new StringBuffer()).append(s1.substring(0, k)).append(s1.substring(l1)).toString();
			} else {
				s1 = (new StringBuffer()).append(s1.substring(0, k)).append(s1.substring(k + 2)).toString();
			}
			break;

		// %Y mirrors %H: seat 0 keeps the text, and other seats drop it up to the next '%'.
		case 89: // 'Y'
			if (j == 0) {
				s1 = (new StringBuffer()).append(s1.substring(0, k)).append(s1.substring(k + 2)).toString();
			} else {
				int i1 = s1.indexOf("%", k + 1);
				s1 = (new StringBuffer()).append(s1.substring(0, k)).append(s1.substring(i1)).toString();
			}
			break;

		// %E is simply deleted; the two branches differ only in whether any text follows it.
		case 69: // 'E'
			if (s1.length() > k + 2) {
				s1 = (new StringBuffer()).append(s1.substring(0, k)).append(s1.substring(k + 2)).toString();
			} else {
				s1 = s1.substring(0, k);
			}
			break;
		}
		}

		return s1;
	}

	/**
	 * Shows the announcement for seat i doing action j with amount k. It then stores the action in
	 * lastAction, lastSeat and lastAmount and sets tableState to 9, overriding the 5 or 0 that
	 * showMessage leaves. Actions 9 and 6 use their own texts, and 6 also appends string k and
	 * reveals the hand. Actions 7 and 8 share text 194 and add the blind amount.
	 */
	private static void announceAction(int i, int j, int k) {
		pendingMask = 0;
		selectRow(i);

		String s2 = (new StringBuffer()).append(getString(155 + i)).append(" ").toString();

		String s1;
	if (j == 9) {
			s1 = (new StringBuffer()).append(s2).append(getActionText(202, i)).toString();
		}
	else if (j == 6) {
			s1 = (new StringBuffer()).append(s2).append(getActionText(203, i)).append(" ").append(getString(k)).toString();
			revealHand(i);
		}
	else {
			String text;

			if (j != 7 && j != 8) {
				text = getActionText(glyphSetA[j], i);
			} else {
				text = getActionText(194, i);
			}

			if (j == 0) {
				// Action 0 amounts are relative to the previous bet. A previous bet of 20 and k of
				// 40 shows 60, the same total applyAction stores in bets.
				s1 = (new StringBuffer()).append(s2).append(text).append(" ").append(getString(204)).append(" ").append(formatMoney(getPreviousBet(i) + k)).toString();
			} else if (j == 1) {
				s1 = (new StringBuffer()).append(s2).append(text).append(" ").append(formatMoney(k)).toString();
			} else if (j == 7) {
				s1 = (new StringBuffer()).append(s2).append(text).append(" ").append(formatMoney(smallBlind)).append(" (").append(getString(109)).append(")").toString();
			} else if (j == 8) {
				s1 = (new StringBuffer()).append(s2).append(text).append(" ").append(formatMoney(bigBlind)).append(" (").append(getString(108)).append(")").toString();
			} else {
				s1 = (new StringBuffer()).append(s2).append(text).toString();
			}
		}

		showMessage(s1, fonts[0]);
		lastAction = j;
		lastSeat = i;
		lastAmount = k;
		tableState = 9;
	}

	/**
	 * Reads bits 7 and 6 of the seat's masks for its hole cards and bits 5 down to 1 for the
	 * board, so bit 0 is unused. All cards are dimmed first, so only cards with a reveal bit end
	 * up undimmed. Every board card and both of the seat's hole cards must exist here.
	 */
	private static void revealHand(int i) {
		resetCardStates(true);
		int bit = 7;
		for (int j = 0; j < 2; j++) {
			if ((revealMasks[i] >> bit & 1) == 1) {
				cellTable[i][j].setFaceUp(true);
				cellTable[i][j].setDisabled(false);
			}

			if ((highlightMasks[i] >> bit & 1) == 1) {
				cellTable[i][j].setSelected(true);
			}
			bit--;
		}

		for (int k = 0; k < 5; k++) {
			if ((revealMasks[i] >> bit & 1) == 1) {
				menuItems[k].setFaceUp(true);
				menuItems[k].setDisabled(false);
			}

			if ((highlightMasks[i] >> bit & 1) == 1) {
				menuItems[k].setSelected(true);
			}
			bit--;
		}

		dirtyFlags |= 0x400;
	}

	/**
	 * Clears highlights and sets dimming to flag on every existing card. Null slots are skipped,
	 * so this also works before any cards are dealt.
	 */
	private static void resetCardStates(boolean flag) {
		for (int i = 0; i < 5; i++) {
			if (menuItems[i] != null) {
				menuItems[i].setSelected(false);
				menuItems[i].setDisabled(flag);
			}
		}

		dirtyFlags |= 0x400;
		for (int j = 0; j < 9; j++) {
			for (int k = 0; k < 2; k++) {
				if (cellTable[j][k] != null) {
					cellTable[j][k].setSelected(false);
					cellTable[j][k].setDisabled(flag);
				}
			}
		}
	}

	/**
	 * bets[i] is the seat's total in front of it this round, so the stack pays only the
	 * difference. Action 4 folds and hides both hole cards, 5 moves the whole stack into bets, 3
	 * stores -1, and 6 clears dimming. chipFrames[i] is always recomputed from the new bet.
	 */
	private static void applyAction(int i, int j, int k) {
		pendingMask &= ~(1 << i);
		if (j == 4) {
			foldedMask |= 1 << i;
			cellTable[i][0].setVisible(false);
			cellTable[i][1].setVisible(false);
			cellTable[i][0].setFaceUp(false);
			cellTable[i][1].setFaceUp(false);
		} else if (j == 0) {
			// Example for action 0: a previous bet of 20, k of 40 and an own bet of 10 give a
			// total of 60, and the stack pays 50.
			int l = getPreviousBet(i) + k;
			stacks[i] -= l - bets[i];
			bets[i] = l;
		} else if (j == 1) {
			bets[i] = k;
			stacks[i] -= k;
		} else if (j == 2) {
			// Action 2 matches the nearest earlier non-zero bet. With an earlier bet of 40 and an
			// own bet of 10, the stack pays 30.
			int i1 = getPreviousBet(i);
			stacks[i] -= i1 - bets[i];
			bets[i] = i1;
		} else if (j == 5) {
			bets[i] = stacks[i];
			stacks[i] = 0;
		} else if (j == 7) {
			// A blind of 0 means no preset amount, so k is charged instead.
			bets[i] = smallBlind == 0 ? k : smallBlind;
			stacks[i] -= smallBlind == 0 ? k : smallBlind;
		} else if (j == 8) {
			bets[i] = bigBlind == 0 ? k : bigBlind;
			stacks[i] -= bigBlind == 0 ? k : bigBlind;
		} else if (j == 3) {
			bets[i] = -1;
		} else if (j == 6) {
			resetCardStates(false);
		}
		chipFrames[i] = getChipFrame(bets[i]);
	}

	// Returns the nearest non-zero bet of the seats before the given one.
	private static int getPreviousBet(int i) {
		int j = i;
		// Walks backwards at most nine steps, wrapping from 0 to 8, so the last step checks seat i
		// itself. A -1 left by action 3 counts as non-zero and is returned.
		for (int k = 0; k < 9; k++) {
			j--;
			if (j == -1) {
				j = 8;
			}

			if (bets[j] != 0) {
				return bets[j];
			}
		}

		return 0;
	}

	/**
	 * When bit 0x40 of flags2 is set, no message opens and tableState becomes 0. Otherwise the text
	 * opens and tableState becomes 5; showMessageAt follows the same rule.
	 */
	private static void showMessageById(int i, SpriteSheet font) {

		if ((flags2 & 0x40) != 0) {
			tableState = 0;
			return;
		}

		showBanner(getString(i), font);
		tableState = 5;
	}

	private static void showMessage(String s1, SpriteSheet font) {
		showMessageAt(s1, 0, 13, font);
	}

	private static void showMessageAt(String s1, int x, int y, SpriteSheet font) {

		if ((flags2 & 0x40) != 0) {
			tableState = 0;
			return;
		}

		showBannerAt(s1, x, y, font);
		tableState = 5;
	}

	/**
	 * animations must exist before setDealer, which positions animations[0]. activeMask is
	 * still 0 at that point, so the small blind seat becomes 0 and the big blind seat -1.
	 * popupType 3 is the closed popup state.
	 */
	private static void initTable() {
		tableState = 0;

		animations = new AnimatedSprite[2];
		animations[0] = new AnimatedSprite();
		animations[0].setSource(actorQueue[3]);
		animations[0].setSequence(0, -1);
		animations[1] = new AnimatedSprite();
		animations[1].setSource(actorQueue[5]);
		animations[1].setSequence(-1, 1);

		setDealer(0);
		boardCount = 0;
		bets = new int[9];
		stacks = new int[9];
		playerNames = new String[9];
		handOver = false;
		activeMask = 0;
		foldedMask = 0;
		pendingMask = 0;
		potAmount = 0;
		raiseCount = 0;
		smallBlind = 0;
		bigBlind = 0;
		currentBet = 0;
		winnerSeat = -1;
		cellTable = new Card[9][2];
		menuItems = new Card[5];
		chipFrames = new int[9];
		showdown = false;

		popupType = 3;
		// -5 equals ~4, so this clears only bit 0x4 of flags2.
		flags2 = flags2 & -5;
	}

	/**
	 * Drops the sprites, cards and chip frames. bets, stacks and playerNames stay allocated.
	 */
	private static void releaseTable() {
		animations = null;
		cellTable = (Card[][]) null;
		menuItems = null;
		chipFrames = null;
	}

	/**
	 * Starts a new hand with empty card arrays and zeroed bets, stacks and chip frames. activeMask
	 * and the dealer and blind seats are kept.
	 */
	private static void clearTable() {
		foldedMask = 0;
		cellTable = new Card[9][2];
		menuItems = new Card[5];
		boardCount = 0;
		roundStarted = false;
		roundFinished = false;
		raiseCount = 0;
		currentBet = 0;
		for (int i = 0; i < 9; i++) {
			bets[i] = 0;
			stacks[i] = 0;
			chipFrames[i] = 0;
		}

		dirtyFlags |= 0x400;
	}

	/**
	 * Stores a new face-down tile in board slot i, re-creating the array when releaseTable has
	 * cleared it.
	 */
	private static void setBoardCard(int i, int j, int k) {
		if (menuItems == null) {
			menuItems = new Card[5];
		}

		menuItems[i] = new Card((byte) j, (byte) k);
		menuItems[i].setFaceUp(false);
	}

	/**
	 * Both hole cards start face down and hidden until startDeal or revealHand changes them.
	 */
	private static void setHoleCards(int i, int j, int k, int l, int i1) {
		if (cellTable == null) {
			cellTable = new Card[9][2];
		}

		cellTable[i][0] = new Card((byte) j, (byte) k);
		cellTable[i][0].setFaceUp(false);
		cellTable[i][0].setVisible(false);
		cellTable[i][1] = new Card((byte) l, (byte) i1);
		cellTable[i][1].setFaceUp(false);
		cellTable[i][1].setVisible(false);
	}

	/**
	 * With more than two active players, the small blind is the next active seat after the dealer;
	 * with two or fewer, the dealer posts it. For example, with seats 0, 3 and 5 active and dealer
	 * 0, the blinds are 3 and 5. A dealer of -1 leaves the button sprite in place.
	 */
	private static void setDealer(int i) {
		dealerSeat = i;
		smallBlindSeat = dealerSeat;
		if (countActivePlayers() > 2) {
			smallBlindSeat = nextActiveSeat(dealerSeat);
		}

		bigBlindSeat = nextActiveSeat(smallBlindSeat);
		if (dealerSeat >= 0) {
			animations[0].setOffset(colorG[dealerSeat * 2 + 0], colorG[dealerSeat * 2 + 1]);
		}

	}

	/**
	 * Checks the eight other seats in rising order, wrapping with % 9, so seat i is never
	 * returned. The result is -1 when none is active. For example, i of 7 with only seat 2 active
	 * visits 8, 0, 1 and then returns 2.
	 */
	private static int nextActiveSeat(int i) {
		int j = 0;
		for (int k = 1; k < 9; k++) {
			int l = (i + k) % 9;
			if ((activeMask & 1 << l) != 0) {
				return l;
			}
		}

		return -1;
	}

	private static int countActivePlayers() {
		int i = 0;
		for (int j = 0; j < 9; j++) {
			if ((activeMask & 1 << j) != 0) {
				i++;
			}
		}

		return i;
	}

	/**
	 * Records a chip move from seat i to seat j drawn with frame k. Any index of 9 or more means
	 * the table centre at (240, 168).
	 */
	private static void startChipMove(int i, int j, int k) {
		if ((flags2 & 0x40) != 0) {
			tableState = 0;
			return;
		}

		chipFrom = i;
		chipTo = j;
		chipFrame = k;
		tableState = 3;
		animTick = 0;
	}

	/**
	 * Interpolates by i/j in integer math, so j must be non-zero. For example, x 40 to 240 at step
	 * 3 of 4 gives 40 + 200*3/4 = 190. In state 6 each seat's own chipFrames value replaces
	 * chipFrame.
	 */
	private static void drawChipMove(Graphics g, int i, int j) {

		int k = chipFrame;
		int l;
		int i1;

		if (chipFrom < 9) {
			l = colorDark[chipFrom * 2 + 0];
			i1 = colorDark[chipFrom * 2 + 1];
		} else {
			l = 240;
			i1 = 168;
		}

		int j1;
		int k1;
		if (chipTo < 9) {
			j1 = colorDark[chipTo * 2 + 0];
			k1 = colorDark[chipTo * 2 + 1];
		} else {
			j1 = 240;
			k1 = 168;
		}

		if (tableState == 6) {
			k = chipFrames[chipFrom];
		}

		hudSprites[0].paintFrame(g, 0 + k, l + (j1 - l) * i / j, i1 + (k1 - i1) * i / j, 0);
	}

	/**
	 * With bit 0x40 set, this calls drawCollectChips with step 1 of 1, which zeroes every bet and
	 * chip frame at once. Otherwise tableState 6 starts the collection.
	 */
	private static void startCollectChips() {
		if ((flags2 & 0x40) != 0) {
			chipTo = 9;
			drawCollectChips(Rng.graphics, 1, 1);
			return;
		}

		chipTo = 9;
		tableState = 6;
		animTick = 0;
	}

	/**
	 * Draws every seat's chips at progress i/j. When i equals j the move is complete and the
	 * seat's bet and chip frame are cleared; outside state 6 all chips use frame 1.
	 */
	private static void drawCollectChips(Graphics g, int i, int j) {
		chipFrame = 1;
		for (int k = 0; k < 9; k++) {
			chipFrom = k;
			drawChipMove(g, i, j);
			if (i == j) {
				chipFrames[k] = 0;
				bets[k] = 0;
			}
		}

	}

	/**
	 * With bit 0x40 set, dealing finishes at once. Starting at the small blind, each active seat
	 * gets visible face-down cards, built from 13 and 4 when missing, until countActivePlayers
	 * seats are done. Otherwise tableState 7 starts the animated deal from the small blind.
	 */
	private static void startDeal() {
		if ((flags2 & 0x40) != 0) {
			dealSeat = smallBlindSeat;
			int l = 0;
			int i2 = 0;
			do {
				if (cellTable[dealSeat][0] == null || cellTable[dealSeat][1] == null) {
					cellTable[dealSeat][0] = new Card((byte) 13, (byte) 4);
					cellTable[dealSeat][1] = new Card((byte) 13, (byte) 4);
				}
				cellTable[dealSeat][0].setFaceUp(false);
				cellTable[dealSeat][0].setVisible(true);
				cellTable[dealSeat][1].setFaceUp(false);
				cellTable[dealSeat][1].setVisible(true);
				dealSeat = nextActiveSeat(dealSeat);
				i2++;
				if (i2 == countActivePlayers()) {
					l = 1;
				}
			} while (l == 0);
			dealing = false;

			return;
		}

		tableState = 7;
		animTick = 0;
		dealSeat = smallBlindSeat;
	}

	/**
	 * Maps a score to a grade where higher scores give lower numbers: bands of ten down to 60,
	 * then bands of five, and 12 below 25. For example, 57 gives 5 and 80 gives 2.
	 */
	private static int getScoreGrade(int i) {
		if (i >= 95) {
			return 0;
		}

		if (i >= 90) {
			return 0;
		}

		if (i >= 80) {
			return 2;
		}

		if (i >= 70) {
			return 3;
		}

		if (i >= 60) {
			return 4;
		}

		if (i >= 55) {
			return 5;
		}

		if (i >= 50) {
			return 6;
		}
		if (i >= 45) {
			return 7;
		}

		if (i >= 40) {
			return 8;
		}

		if (i >= 35) {
			return 9;
		}

		if (i >= 30) {
			return 10;
		}

		if (i >= 25) {
			return 11;
		} else {
			return 12;
		}
	}

	/**
	 * Chooses the chip image by bet size: 80 and up gives 3, 40–79 gives 2, 20–39 gives 1, 1–19
	 * gives 4, and 0 or less, including action 3's -1, gives 0.
	 */
	private static int getChipFrame(int i) {
		if (i >= 80) {
			return 3;
		}

		if (i >= 40) {
			return 2;
		}

		if (i >= 20) {
			return 1;
		}

		return i <= 0 ? 0 : 4;
	}

	/**
	 * Opens popup type i with text j wrapped at 162, where flag picks getString over
	 * getFormattedText. Type 0 is refused while input is locked. The box is the measured text
	 * plus 8, and every type except 2 gets one extra line of height. popupStep 0 restarts the
	 * widening.
	 */
	private static void openPopup(int i, int j, boolean flag) {
		if (i == 0 && inputLocked2) {
			return;
		}

		popupStep = 0;

		if (!flag) {
			try {
				popupText = fonts[0].wrapText(getInstance().getFormattedText(j), 162);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			popupText = fonts[0].wrapText(getString(j), 162);
		}

		fonts[0].measureText(popupText);

		popupHeight = SpriteSheet.getTextHeight() + 8;
		if (i != 2) {
			popupHeight += fonts[0].getLineHeight() + fonts[0].getHalfWidth();
		}

		popupWidth = SpriteSheet.getTextWidth() + 8;
		popupType = i;
	}

	// Draws the popup, widening it step by step until it is fully open.
	private static void drawPopup(Graphics g) {
		if (isPopupOpen() && popupText != null) {
			// The visible width grows linearly: popupWidth 130 at step 5 gives 130*5/13 = 50
			// pixels, centred on x 240 by the clip.
			int i = (popupWidth * popupStep) / 13;
			if (popupStep == 13) {

				g.setClip(0, 0, 480, 800);
				setColor(-939524096);
				fillTranslucentRect(240 - (popupWidth >> 1), 90 - (popupHeight >> 1), popupWidth, popupHeight);
				g.setColor(0xffffff);
				Rng.drawRect(240 - (popupWidth >> 1), 90 - (popupHeight >> 1), popupWidth, popupHeight);
				fonts[0].drawText(g, popupText, 240, 90 - (popupHeight >> 1) + 4, 17);
				// Once fully open, types 0 and 1 blink string 24 under the box. When blinkCounter
				// % 26 is above 13, the string shows with right icon 9. Otherwise the icon is
				// cleared unless keepSoftkeys is set.
				if (popupType != 0 && popupType != 1 || blinkCounter % 26 <= 13) {
					if (!keepSoftkeys) {
						setRightIcon(-1);
						dirtyFlags |= 0x41;
					}
				} else {
					fonts[0].drawText(g, getString(24), 240, 90 + (popupHeight >> 1), 33);
					setRightIcon(9);
				}
			} else {
				g.setClip(240 - (i >> 1), 0, i, 800);

				setColor(-939524096);
				fillTranslucentRect(240 - (popupWidth >> 1), 90 - (popupHeight >> 1), popupWidth, popupHeight);
				g.setColor(0xffffff);
				Rng.drawRect(240 - (popupWidth >> 1), 90 - (popupHeight >> 1), popupWidth, popupHeight);
				fonts[0].drawText(g, popupText, 240, 90 - (popupHeight >> 1) + 4, 17);
				if ((popupType == 0 || popupType == 1) && (blinkCounter % 26) > 13) {
					fonts[0].drawText(g, getString(24), 240, 90 + (popupHeight >> 1), 33);
				}

				g.setClip(0, 0, 480, 800);
				popupStep++;
			}

			blinkCounter++;
		}
	}

	/**
	 * Keys 5 and 11 close only types 0 and 1, and only after the popup has fully opened.
	 */
	private void handlePopupKey(int i) {
		  if ((popupType == 0 || popupType == 1) && (i == 5||i==11) && popupStep >= 13) closePopup();
	}

	/**
	 * Closing type 0 queues event (4, 9). popupType 3 is the closed state that isPopupOpen tests.
	 */
	private void closePopup() {
		if (popupType == 0) {
			queueEvent(4, 9);
		}
		popupType = 3;
		popupText = null;
	}

	private static boolean isPopupOpen() {

		if (popupType != 3) {
			return true;
		}
		return false;
	}

	/**
	 * Builds (text id, original index) pairs once and sorts them by text. The result stays cached
	 * while sortedEntries is non-null.
	 */
	private static void sortEntries() {
		if (sortedEntries == null) {
			sortedEntries = new short[glyphSetC.length][2];
			for (int i = 0; i < glyphSetC.length; i++) {
				sortedEntries[i][0] = glyphSetC[i];
				sortedEntries[i][1] = (short) i;
			}

			sort(sortedEntries);
		}
	}

	/**
	 * Hands setItems the sorted ids with entryMask bits cleared, then centres the list. The widest
	 * entry text sets a margin of half the free width, at least 18. On a 480 screen, a width of
	 * 300 gives 90, and 460 leaves 20, so the margin is 18.
	 */
	private static void layoutEntries() {
		int i[] = new int[glyphSetC.length];
		for (int j = 0; j < i.length; j++) {
			i[j] = sortedEntries[j][0];
			i[j] &= ~entryMask;
		}

		setItems(10, i, 3, false);
		int k = 0;
		for (int l = 0; l < glyphSetC.length; l++) {
			String s1 = getString(glyphSetC[l]);
			fonts[2].measureText(s1);
			if (SpriteSheet.textWidth > k) {
				k = SpriteSheet.textWidth;
			}
		}

		int i1;
		if ((i1 = Rng.screenWidth() - k) < 36) {
			lineSpacing = 18;
		} else {
			lineSpacing = i1 >> 1;
		}
		entryCursor = 0;
		// This relies on at least one entry being enabled whenever entryCount is positive.
		if (entryCount > 0) {
			while (!isUnlocked(entryCursor)) {
				entryCursor++;
			}
		}
	}

	/**
	 * Ordering follows toSortKey of each string rather than the raw text.
	 */
	private static boolean textLessOrEqual(int i, int j) {
		String s1 = getString(i);
		String s2 = getString(j);
		if (normalizeName(s1).compareTo(normalizeName(s2)) <= 0) {
			return true;
		} else {
			return false;
		}
	}

	private static void sort(short aword0[][]) {
		quickSort(aword0, 0, aword0.length - 1);
	}

	/**
	 * Ranges of zero or one row return at once, including an empty array, where j is -1.
	 */
	private static void quickSort(short aword0[][], int i, int j) {
		if (j <= i) {
			return;
		} else {
			int k = partition(aword0, i, j);
			quickSort(aword0, i, k - 1);
			quickSort(aword0, k + 1, j);
			return;
		}
	}

	// Partitions the rows around the text of the last row and returns its final index.
	private static int partition(short aword0[][], int i, int j) {
		// l scans up for a row whose text sorts after the pivot, and k scans down for one sorting
		// before it. Such pairs are swapped until the scans cross, and then the pivot row moves to
		// l.
		int l = i - 1;
		int k = j;
		while (k > l) {
			do {
				l++;
			} while (textLessOrEqual(aword0[l][0], aword0[j][0]) && l < j);
			short pivot;
			do {
				pivot = aword0[j][0];
				k--;
			} while (textLessOrEqual(pivot, aword0[k][0]) && k > i && k != i);

			if (l >= k) {
				break;
			}
			swap(aword0, l, k);
		}

		swap(aword0, l, j);
		return l;
	}

	/**
	 * Swaps row references, so each text id keeps its original index.
	 */
	private static void swap(short aword0[][], int i, int j) {
		short aword1[] = aword0[i];
		aword0[i] = aword0[j];
		aword0[j] = aword1;
	}

/*
 * Runs menu and level-flow logic for a MIDP game, on top of static state shared through Rng. List
 * menus are built by setItems from flag words, moved by handleNavigation or moveCursor2, and drawn
 * by drawMenuItems, drawListItems or drawTicker, all reading the same optionIndex, scrollTop,
 * itemCount and visibleCount. The update steps never paint directly. They set bits in dirtyMask,
 * and paintScreen, drawProgressBar and drawTicker test and clear those bits on a later frame. The
 * state handlers finish with setState. Before state 27 they set flags2 bit 13, and on the way back
 * in startLevelSelect and enterLevel read that bit to skip their fresh-entry setup.
 */
    static SpriteSheet[] itemIcons;
    static int demoIndex;
    static boolean canceled;
    int[] item_lst;
    int item_num;
    int key_num;
    Animator[] obj_lst;
    short[] unit_lst;
    int fadeLevel = 7;
    static String mainMessage;
    static String hintText2;
    static boolean acc_key;
    static String errorText;
    static boolean showHint;
    static int numUnlocked;
    private static int rankIndex;
    private static boolean failFlag;
    private static boolean stepFiveDone;
    private static int blinkCounter2;
    /**
     * Direction of the last list step: true after moving toward lower indices. drawListItems flips
     * its scroll offsets when it is false.
     */
    private static boolean scrollUp;
    private static boolean atBottom;
    private static int lineSpacing;
    /**
     * Allocated at content.length, but only indices below itemCount hold items after setItems.
     */
    public static int[] itemFlags;
    public static int itemBase;
    public static int optionIndex;
    /**
     * Index of the first visible row; kept within 0..itemCount-visibleCount by the navigation
     * methods.
     */
    public static int scrollTop;
    public static int itemCount;
    public static int visibleCount;
    /**
     * -1 for no slide. Any other value moves drawMenuItems' rows down by 21 px.
     */
    public static int slideY;
    /**
     * Slide position of the choice panel, 0 to 6; input is taken only at 6, and the sign of
     * currentIndex sets the slide direction.
     */
    /**
     * Reveal step from 0 to 6 used by drawProgressBar, where 6 means fully open.
     */
    public static int dialogProgress;
    /**
     * Exercise phase set by setState2; handleStateChange treats 1 as a state that ignores exit.
     */
    static int phase2;

    private static void drawTicker() {
        // Removing flagBitMask leaves the string id of the current option. Its description text is
        // the id at c + 1.
        int c = itemFlags[optionIndex];
        c &= ~flagBitMask;
        int e = 0;
        // Slide phase: the list strip is clipped to 110 px at y 295, and one extra row is drawn so
        // a row can scroll in from outside.
        if (pageMode == 0) {
            graphics.setClip(0, 295, 480, 110);
            e = (visibleCount + 1);
            // After 6 frames the slide ends. The label is wrapped to 462 px here, so phase 4
            // starts with it ready.
            if (timerMs == 6) {
                pageMode = 4;
                timerMs = 0;
                currentLabel = fonts[0].wrapText(getString(c + 1), 462);
            } else {
                currentLabel = null;
                timerMs++;
            }
        }
        else if (pageMode == 4) {
            e = visibleCount;
            graphics.setClip(0, 0, 480, 800);
            currentLabel = fonts[0].wrapText(getString(c + 1), 462);
            fonts[0].measureText(currentLabel);
            fonts[0].setCurrentLayer(0);
            fonts[0].drawText(graphics, currentLabel, 240, 675, 3);

            fonts[0].setCurrentLayer(1);
            fonts[3].drawText(graphics, getString(c), 240, 577, 3);
            graphics.setClip(0, 295, 480, 110);
            dirtyMask &= ~4;
        }
        drawListItems(e);
        // Bit 2 tells later painters that the list strip changed this frame.
        dirtyMask |= 2;
        graphics.setClip(0, 0, 480, 800);
    }

    private static void drawListItems(int numItemsToDraw) {
        int y;
        // Scroll offset grows 40 px over 6 frames. For example, timerMs 3 gives 40*3/6 = 20 px.
        int offset = (int) ((long) 40 * timerMs / 6);
        // Phase 0 starts one 40-px row above the first slot. If scrollUp is true and timerMs is 3,
        // row 0 lands at 315 - 40 + 20 = 295.
        int f = -40;
        if (pageMode == 4) {
            f = 0;
        }
        if (!scrollUp) {
            offset = -offset;
            f = -f;
        }
        y = 0;
        // String id of the current option, so every row with the same label is highlighted too.
        int b = itemFlags[optionIndex] & (~flagBitMask);

        graphics.setClip(0, 295, 480, 116);
        for (int i = 0; i < numItemsToDraw; i++) {
            // The modulo wraps rows past the end back to index 0, so the strip can show a circular
            // list.
            int index = (scrollTop + i) % itemCount;
            int a = itemFlags[index] & (~flagBitMask);
            if (b == a) {
                // The selection sprite is drawn only after the slide ends, on the row that is
                // actually the current option.
                if (index == optionIndex && pageMode == 4) {
                    fonts[2].setCurrentLayer(1);
                    extraSprites[18].paintFrame(graphics, 10, screenWidth() >> 1, 315 + y + f, 0);
                } else {
                    fonts[2].setCurrentLayer(1);
                }
            } else {
                fonts[2].setCurrentLayer(0);
            }
            // Rows whose key matches keyHistory get a marker drawn just left of the text column.
            if (isUnlocked(index)) {
                hudSprites[0].paintFrameParts(graphics, 6, lineSpacing - 9, 315 + y + f + offset + 2, 0, 0, 0);
            }
            fonts[2].drawText(graphics, getString(a), lineSpacing + 10, 315 + y + f + offset, 6);
            y += 40;
        }
    }

    private static void updateAnims() {
        for (int idx = 0; idx < effects.length; idx++) {
            effects[idx].update(1);
            effects[idx].draw();
        }
    }

    /**
     * Linear search: returns true as soon as sortedEntries[index][1] equals any of the first
     * historyLength history entries. It returns false when historyLength is 0.
     */
    private static boolean isUnlocked(int index) {
        boolean unlocked;
        unlocked = false;

        for (int j = 0; j < historyLength; j++) {
            if (!unlocked) {
                if (sortedEntries[index][1] == keyHistory[j]) {
                    unlocked = true;
                }
            }
        }
        return unlocked;
    }

    private static boolean handleNavigation() {
        boolean handled = false;
        // Keys 1/8 and 2/14 step one item with wrap-around. Keys 7/9 and 13/15 jump to the next
        // item that isUnlocked accepts.
        int keyState = getKey();
        int previousIndex = optionIndex;
        if (keyState == 1 || keyState == 8) {
            SoundPlayer.playSound(1, 16, 1, soundOn ? 100 : 0, 0);
            optionIndex--;
            if (optionIndex < 0) {
                optionIndex = itemCount - 1;
            }
            scrollUp = true;
        } else if (keyState == 2 || keyState == 14) {
            SoundPlayer.playSound(1, 16, 1, soundOn ? 100 : 0, 0);
            optionIndex++;
            if (optionIndex == itemCount) {
                optionIndex = 0;
            }
            scrollUp = false;
        }
        if (keyState == 7 || keyState == 9) {
            SoundPlayer.playSound(1, 16, 1, soundOn ? 100 : 0, 0);
            do {
                optionIndex--;
                if (optionIndex < 0) {
                    optionIndex = itemCount - 1;
                }
                scrollUp = true;
            } while (!isUnlocked(optionIndex) && historyLength > 0);
        } else if (keyState == 13 || keyState == 15) {
            SoundPlayer.playSound(1, 16, 1, soundOn ? 100 : 0, 0);
            do {
                optionIndex++;
                if (optionIndex == itemCount) {
                    optionIndex = 0;
                }
                scrollUp = false;
            } while (!isUnlocked(optionIndex) && historyLength > 0);
        }

        // Keeps the option near the middle of the window, using visibleCount >> 1 as the half
        // height. With 5 visible rows and 20 items, option 10 gives scrollTop 8, option 1 pins it
        // to 0, and option 18 pins it to 15.
        if (optionIndex - (visibleCount >> 1) - 1 < 0) {
            scrollTop = 0;
            atBottom = true;
            if (optionIndex - (visibleCount >> 1) == 0 && scrollUp) {
                atBottom = false;
            }
        } else if (optionIndex + (visibleCount >> 1) >= itemCount) {
            atBottom = true;
            scrollTop = itemCount - visibleCount;
        } else {
            atBottom = false;
            if (optionIndex + (visibleCount >> 1) == itemCount - 1 && scrollUp) {
                atBottom = true;
            }
            scrollTop = optionIndex - (visibleCount >> 1);
        }
        // The result and the redraw bits 2 and 4 are set only when the option actually changed, so
        // an unknown key causes no repaint.
        if (previousIndex != optionIndex) {
            handled = true;
            dirtyMask |= 4;
            dirtyMask |= 1 << 4;
        }
        return handled;
    }

    // Replaces the first (possibly two-byte UTF-8) character with a plain ASCII sort key.
    private static String normalizeName(String i) {
        // The first character is kept as-is, since for single-byte input it is also the key
        // letter.
        String ret = i.substring(0, 1);
        int c = charCodeAt(i, 0);
        String sortKey;
        // Single-byte case: the character is followed by "0" and the rest. For example, "Bob"
        // becomes "B0ob".
        if (c < 0x80) {
            sortKey = ret + "0";
            i = i.substring(1);
        } else {
            // Combines the two UTF-8 bytes into one code point: the low 5 bits of the lead byte
            // and the low 6 bits of the next byte. For example, bytes 0xC3 and 0x89 give (3 << 6)
            // | 9 = 0xC9, which maps to "E0".
            c = ((c & 0x1f) << 6) | (charCodeAt(i, 1) & 0x3f);
            i = i.substring(2);

            switch (c) {
                case 0x82:
                    sortKey = "C" + "1";
                    break;
                case 0x84:
                    sortKey = "D" + "1";
                    break;
                case 0x86:
                    sortKey = "E" + "1";
                    break;
                case 0x88:
                    sortKey = "N" + "1";
                    break;
                case 0x8A:
                    sortKey = "S" + "1";
                    break;
                case 0x8B:
                    sortKey = "R" + "1";
                    break;
                case 0x8E:
                    sortKey = "Z" + "1";
                    break;
                case 0x91:
                    sortKey = "T" + "1";
                    break;
                case 0xA2:
                    sortKey = "G" + "1";
                    break;
                case 0xA4:
                    sortKey = "S" + "2";
                    break;
                case 0xA6:
                    sortKey = "A" + "1";
                    break;
                case 0xA8:
                    sortKey = "C" + "2";
                    break;
                case 0xAC:
                    sortKey = "Z" + "3";
                    break;
                case 0xAF:
                    sortKey = "E" + "2";
                    break;
                case 0xB2:
                    sortKey = "Z" + "2";
                    break;
                case 0xB4:
                    sortKey = "N" + "2";
                    break;
                case 0xB6:
                    sortKey = "S" + "3";
                    break;
                case 0xB8:
                    sortKey = "I" + "1";
                    break;
                case 0xB9:
                    sortKey = "L" + "1";
                    break;
                case 0xC0:
                case 0xC1:
                case 0xC2:
                case 0xC3:
                case 0xC4:
                case 0xC5:
                    sortKey = "A" + "0";
                    break;
                case 0xC6:
                    sortKey = "A" + "0e";
                    break;
                case 0xC7:
                    sortKey = "C" + "0";
                    break;
                case 0xC8:
                case 0xC9:
                case 0xCA:
                case 0xCB:
                    sortKey = "E" + "0";
                    break;
                case 0xCC:
                case 0xCD:
                case 0xCE:
                case 0xCF:
                    sortKey = "I" + "0";
                    break;
                case 0xD0:
                    sortKey = "D" + "2";
                    break;
                case 0xD1:
                    sortKey = "N" + "0";
                    break;
                case 0xD2:
                case 0xD3:
                case 0xD4:
                case 0xD5:
                case 0xD6:
                    sortKey = "O" + "0";
                    break;
                case 0xD8:
                    sortKey = "O" + "1";
                    break;
                case 0xD9:
                case 0xDA:
                case 0xDB:
                case 0xDC:
                    sortKey = "U" + "0";
                    break;
                case 0xDD:
                    sortKey = "Y" + "1";
                    break;
                case 0xDF:
                    sortKey = "S" + "0s";
                    break;
                // Any two-byte code point not listed sorts under "Z9", after the mapped letters.
                default:
                    sortKey = "Z" + "9";
                    break;
            }
        }

        return sortKey + i;
    }

    /**
     * numParents and verticallyCentered are not read here. Only content and size affect the
     * result.
     */
    private static void setItems(int numParents, int[] content, int size, boolean verticallyCentered) {
        itemFlags = new int[content.length];
        itemCount = 0;
        // Compacts the kept entries to the front of itemFlags and preserves their order.
        for (int i = 0; i < content.length; i++) {
            if ((content[i] & flagBitHalf) == 0) {
                itemFlags[itemCount] = content[i];
                itemCount++;
            }
        }
        setVisibleCount(size);
        // An existing optionIndex is kept only if it is in range and not fully excluded. The range
        // test uses content.length, not the filtered itemCount.
        if (optionIndex < 0 || optionIndex >= content.length || ((itemFlags[optionIndex] & excludeMask) == excludeMask)) {
            // pick the first selectable item
            int count = 0;
            for (count = 0; count < itemCount
                    && ((itemFlags[count] & excludeMask) != 0); count++) {
            }
            // When every item has an excludeMask bit, the search ends with optionIndex equal to
            // itemCount.
            optionIndex = count;
        }
        slideY = -1;
    }

    private static void setVisibleCount(int size) {
        visibleCount = size;
        scrollTop = 0;
        // Scrolls so the option is the last visible row. For example, with visibleCount 5 and
        // optionIndex 7, scrollTop becomes 3.
        if (optionIndex > visibleCount - 1) {
            scrollTop = optionIndex - (visibleCount - 1);
        }
    }

    private static void moveCursor2() {

        int keyState = getKey();
        int previousIndex = optionIndex;
        if (keyState == 1 || keyState == 8) {
            // Repeats the step until it reaches an item without every excludeMask bit, so disabled
            // items are skipped. Moving off the top of the window pulls scrollTop up one row.
            do {
                optionIndex--;
                if (optionIndex < scrollTop) {
                    scrollTop--;
                }
                if (optionIndex < 0) {
                    optionIndex = itemCount - 1;
                    // Wrapping to the last item shows the final page: scrollTop = max(0, itemCount
                    // - visibleCount).
                    scrollTop = (0 > itemCount - visibleCount ? 0
                            : (itemCount - visibleCount));
                }
            } while ((itemFlags[optionIndex] & excludeMask) == excludeMask);
        }

        if (keyState == 2 || keyState == 14) {
            do {
                optionIndex++;
                if (optionIndex > (scrollTop + visibleCount - 1)) {
                    scrollTop++;
                }
                if (optionIndex == itemCount) {
                    // Wrapping past the end returns to the first item and the top of the list.
                    optionIndex = 0;
                    scrollTop = 0;
                }
            } while ((itemFlags[optionIndex] & excludeMask) == excludeMask);
        }
        if (previousIndex != optionIndex) {
            dirtyMask |= 1 << 14;
            dirtyMask |= 1 << 2;

            dirtyMask |= 1 << 4;
        }
    }

    private static void drawMenuItems(Graphics g, int cy, int cx, boolean fromTop) {
        // Rows are 42 px apart, so starting n-1 half-steps of 21 px above cy centres n rows on cy.
        // With cy 400 and 3 items, rows sit at 358, 400 and 442. The normal case uses the smaller
        // of itemCount and visibleCount, and fromTop uses the larger.
        int y = cy
                - ((itemCount < visibleCount ? itemCount : visibleCount) - 1) * 21;
        if (fromTop) {
            y = cy
                    - ((itemCount < visibleCount ? visibleCount : itemCount) - 1) * 21;
        }

        // A set slideY moves the whole column down by a net 21 px.
        if (slideY != -1) {
            y -= 21;
            y += 42;
        }
        // Keeps the first row's y for use outside this method.
        comboBest = y;
        for (int i = 0; i < itemCount; i++) {
            // Without itemFlags, every row is the itemBase string followed by its 1-based number.
            String str = itemFlags != null ? getString(itemFlags[i]
                    & (~flagBitMask))
                    : getString(itemBase) + " " + (i + 1);
            // Trailing spaces are stripped so the centred text is not pushed off centre.
            while (charCodeAt(str, str.length() - 1) == 32) {
                str = str.substring(0, str.length() - 1);
            }
            // Item 0 is disabled for two specific language and level combinations, and the cursor
            // is moved past it. In every other case item 0 is enabled again, so the state follows
            // the current level on each paint.
            if (i == 0) {

                if (languageIndex == 39 && (levelIndex + 1) == codeKinds[worldIndex] && (worldIndex
                        + 1) == 3) {
                    itemFlags[0] |= excludeMask;
                    if (optionIndex == 0) {
                        optionIndex++;
                    }
                } else {
                    if (languageIndex == 48
                            && (levelIndex + 1) == 8) {
                        itemFlags[0] |= excludeMask;
                        if (optionIndex == 0) {
                            optionIndex++;
                        }
                    } else {
                        itemFlags[0] &= ~excludeMask;
                    }
                }
            }
            fonts[0].measureText(str);

            // Disabled items are not drawn, but the y step below still runs, so they leave a blank
            // 42-px slot.
            if ((itemFlags[i] & excludeMask) != excludeMask) {
                if (i == optionIndex) {

                    // While timedOut, the selected row is drawn only on the frames where
                    // blink(100) is true, so it flashes.
                    if (timedOut) {
                        if (blink(100)) {
                            hudSprites[8].paintFrameParts(g, 7, cx, y - 10, 0, 0, 3);
                            fonts[0].setCurrentLayer(fonts[0].getStepSize());
                            fonts[0].drawText(g, str, cx, y + 7, 3);
                        }
                    } else {
                        hudSprites[8].paintFrameParts(g, 7, cx, y - 10, 0, 0, 3);
                        fonts[0].setCurrentLayer(fonts[0].getStepSize());
                        fonts[0].drawText(g, str, cx, y + 7, 3);
                    }
                } else {
                    hudSprites[8].paintFrameParts(g, 7, cx, y - 10, 0, 0, 3);
                    fonts[0].setCurrentLayer(0);
                    fonts[0].drawText(g, str, cx, y + 7, 3);
                }
            }
            y += 42;

        }
    }

    private static void drawProgressBar(int cx, int cy, int width, int space) {
        // The reveal width grows in sixths. For example, width 400 and dialogProgress 3 give
        // offset 200.
        int offset = width * dialogProgress / 6;
        // Repaints only when bit 2 or bit 0 is set, or while timedOut, so a static menu costs
        // nothing per frame.
        if ((dirtyMask & (1 << 2)) != 0 || (dirtyMask & (1 << 0)) != 0
                || timedOut) {
            graphics.drawImage(backBuffer2, 0, 0, 0);
            if (dialogProgress >= 6) {
                // Here cx is used as the top y of the clip and cy as its height.
                graphics.setClip(0, cx, 480, cy + 1);
                dirtyMask &= ~(1 << 2);
            } else {
                // The clip is offset px wide and centred in the panel. In the example it spans
                // from space + 100 to space + 300, because the subtraction binds tighter than the
                // shift.
                graphics.setClip((width - offset >> 1) + space, cx, offset, cy + 1);
            }
            // The menu is centred vertically in the band and horizontally in the panel width.
            drawMenuItems(graphics, cx + (cy >> 1), space + (width >> 1), false);
            graphics.setClip(0, 0, 480, 800);
            dirtyMask |= 1 << 1;
        }
    }

    private void onResume2() {
        setPanelIcons(-1, -1);
        startState(loadStep);
        if (gameState != null) {
            // Clears the pending bonus and boss flags before the reset, so the reset starts from a
            // normal game. A failing reset is only printed, and the move to state 26 still
            // happens.
            if (bonusActive) {
                bonusActive = false;
                if (bossFightActive) {
                    bossFightActive = false;
                }
                try {
                    resetGame(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        setState(26);
    }

    private void paintFade() throws Exception {

        if (overlayOn) {
            graphics.setClip(0, 0, 480, 800);
            if (clearScreen) {
                graphics.setColor(0x0);
                graphics.fillRect(0, 0, 480, 800);
            }
            if (overlayOn) {
                // Bar length is scaled to 240 px over dragSpeed - 1 steps. For example, dragY 5
                // with dragSpeed 11 gives 120. It is capped at 240, and dragSpeed must not be 1,
                // or the integer division throws.
                final int progess = 240 * dragY
                        / (dragSpeed - 1);
                drawProgressBar(progess > 240 ? 240 : progess, 240, false);
            }
        }

    }

    private void updateIntro() {
        runStep();

        // Once rightHeld is seen, debugMode2 is cleared so the jump happens once. animFlag is what
        // makes startLevelSelect load and start the level scripts.
        if (debugMode2) {
            if (rightHeld) {
                debugMode2 = false;
                animFlag = true;

                setState(nextState);
            }
        }
    }

    private void openHelp() {

        restartPage(134);
        // Setting finishedLevel makes paintScreen stop drawing the scene unless dirtyMask bit 13
        // is set.
        finishedLevel = true;
        needsRedraw = true;
        SoundPlayer.stopAll();
        setState(28);
    }

    private void loadAll() {
        try {

            drawStatusScreen2();
        } catch (Exception e) {
            // The error is only logged, and safeDrawPanels below runs in both cases so the panels
            // are still drawn.
            Throwable localThrowable = e;
            e.printStackTrace();
            System.out.println(new StringBuffer().append("Error : ").append(
                    localThrowable.getMessage()).toString());
        }
        safeDrawPanels();
    }

    private void startLevelSelect() {
        gridReady = true;
        if (fonts[0] != null) {

            fonts[0].setStepSize(7);
        }

        optionIndex = 0;
        // The last entry is enabled only when readStatCounter(0, 0) is nonzero. Every other entry
        // is enabled when its readStatByte value is nonzero, and entry 0 is always enabled.
        for (int i = 0; i < levelSizes.length; i++) {
            if (i == levelSizes.length - 1) {
                if (readStatCounter(0, 0) == 0) {
                    levelSizes[i] |= excludeMask;
                } else {
                    levelSizes[i] &= ~excludeMask;
                }
            } else {
                if (readStatByte(i, 0) == 0) {
                    if (i != 0) {
                        levelSizes[i] |= excludeMask;
                    } else {
                        levelSizes[i] &= ~excludeMask;
                    }
                } else {
                    levelSizes[i] &= ~excludeMask;
                }
            }
        }

        setItems(1, levelSizes, 5, false);
        setPanelIcons(4, -1);
        // Bit 13 clear means a fresh entry rather than a return from state 27, so the intro banner
        // is shown only then.
        if ((flags2 & (1 << 13)) == 0) {
            setPanelIcons(-1, 2);
            if (animFlag) {
                flags2 = 0;
                currentIndex = 0;
                autoMode = true;
                // The table scene the script fills (cards, seats, chips) starts empty.
                initTable();
                Rng.openPack("/3");
                // Reads this world's script entry from archive "/3". The archive is closed before
                // the bytes are parsed.
                byte[] b = Rng.readEntry(codeTypes[worldIndex]);

                closePack();
                loadScripts(b);
                // The bounds check skips starting a script when levelStars has no entry for this
                // world or level.
                if (levelStars.length > worldIndex
                        && levelStars[worldIndex].length > levelIndex) {
                    startScript(findScriptIndex(levelStars[worldIndex][levelIndex]), true);
                }
                animFlag = false;
            }

            bannerSub = getString(516 + worldIndex);
            bannerSubAlt = getString(530 + globalIndex(worldIndex,
                    levelIndex));

            showBanner(bannerSub, fonts[3]);
            actorMoving = true;
            // Both timers start at 4000. updateTick subtracts frameTime from them until the banner
            // ends or a key skips it.
            bannerMs = 4000;
            timerMs = 4000;
        }

        flags2 &= ~(1 << 13);
        // 3 << 8 sets bits 8 and 9.
        dirtyMask |= 3 << 8;
        dirtyMask |= 1 << 8;
        dirtyMask |= 1 << 9;
        dirtyMask &= ~(1 << 13);
        setState(34);
        busy2 = false;
    }

    /**
     * Asks for the whole screen again: the backdrop (bit 8) and the lower area (bit 9) are
     * redrawn on the next frame and bit 13 is dropped, as when a lesson or an exercise is entered.
     */
    private static void initScreen() {
        dirtyMask |= 3 << 8;
        dirtyMask |= 1 << 8;
        dirtyMask |= 1 << 9;
        dirtyMask &= ~(1 << 13);
    }

    private void paintScreen() {
        // Once finishedLevel is set, nothing is painted here unless dirtyMask bit 13 asks for it.
        if (!finishedLevel || (dirtyMask & (1 << 13)) != 0) {
            paintScreen(graphics);
            if ((dirtyMask & (1 << 9)) != 0 || (dirtyMask & (1 << 12)) != 0
                    || (flags2 & (1 << 4)) != 0) {
                // render the footer into the back buffer
                if (graphics != backGraphics3) {
                    // Points gfx at the back buffer so drawFooter renders off-screen. The previous
                    // screen Graphics is restored afterwards.
                    savedGraphics = graphics;
                    graphics = backGraphics3;
                }
                graphics.setClip(0, 0, 480, 800);
                drawFooter(graphics);

                extraSprites[8].paintFrame(graphics, 1, 30, 800, 0);

                graphics.setClip(0, 420, 480, 380);

                if (graphics == backGraphics3) {
                    graphics = savedGraphics;
                }
                dirtyMask &= ~(1 << 9);
                dirtyMask &= ~(1 << 12);
                // Bit 6 hands the freshly rendered footer to the copy step below.
                dirtyMask |= 1 << 6;
            }
            if ((dirtyMask & ((1 << 0) | (1 << 6))) != 0) {
                // Copies only the region from y 420 down to the screen, then marks bit 1 and
                // consumes bit 6.
                graphics.setClip(0, 420, 480, 380);
                graphics.drawImage(backBuffer2, 0, 0, 0);
                dirtyMask |= 1 << 1;
                dirtyMask &= ~(1 << 6);
            }
            graphics.setClip(0, 0, 480, 800);
            if (gridReady) {

                fonts[0].setCurrentLayer(0);
                fonts[0].setStepSize(7);

                drawPage(currentIndex, true, 1);
                updateCursors(currentIndex, 1, true);
            }
            drawPanel(graphics, 3, -1, 512, 6, 519 + globalIndex(worldIndex,
                    levelIndex));
            graphics.setClip(0, 0, 480, 800);
            safeDrawPanels();
        }
    }

    private void updateTick() {
        int keyState = getKey();
        // A non-negative timerMs means the level banner is still running, so gameplay input waits.
        if (timerMs >= 0) {
            if (keyState == 5 || keyState == 11 || keyState == 19) {
                // Keys 5, 11 and 19 skip the banner. The key is replaced with -1 so the same press
                // does not also trigger the action for key 19 below.
                keyState = -1;
                actorMoving = false;
                gameOver3 = false;
                bannerMs = -1;
                timerMs = -1;
                extraSprites[8].paintFrame(graphics, 1, 30, 800, 0);
                setPanelIcons(4, !hasUnlockedFlags() ? -1 : 9);
            } else {
                timerMs -= frameTime;
                bannerMs -= frameTime;
                // While time remains, the method redraws the footer, clears the top 500 px, draws
                // the banner, and returns before any input or scripts are handled.
                if (timerMs > 0) {

                    graphics.setClip(0, 0, 480, 800);
                    drawFooter(graphics);
                    graphics.setClip(0, 0, 480, 500);
                    setColor(0);
                    fillRect(0, 0, 480, 500);

                    graphics.setClip(0, 0, 480, 800);
                    drawBanner(graphics);
                    safeDrawPanels();
                    return;
                }

                bannerMs = -1;
                actorMoving = false;
                gameOver3 = false;
                extraSprites[8].paintFrame(graphics, 1, 30, 800, 0);
                setPanelIcons(4, !hasUnlockedFlags() ? -1 : 9);
            }
        }

        // The right icon blinks on a 26-frame cycle, shown when the counter modulo 26 is 14 to 25.
        // With flashOn it stays lit.
        if ((flashOn || (blinkCounter2 % 26) > 13)) {
            setRightIcon(9);
        } else {
            setRightIcon(-1);
            dirtyMask |= 1 << 0 | 1 << 6;
        }
        blinkCounter2++;
        if (keyState == 18 || exitRequested) {
            // Bit 13 together with lastStateFlag 33 tells startLevelSelect, on the way back, to
            // skip the banner and script setup.
            lastStateFlag = 33;
            flags2 |= (1 << 13);
            setState(27);
            dirtyMask = 0;
        } else if (keyState == 19) {
            lastStateFlag = 33;
            flags2 |= (1 << 13);
            // Saves currentIndex so state 49 can return to the same page.
            returnState = currentIndex;
            setState(49);
        }

        handlePopupKey(keyState);
        // handleKey is skipped while animStep is 6, but dialog keys and scripts still run.
        if (animStep != 6) {
            handleKey(keyState);
        }
        runScripts();
    }

    private void enterLevel() {
        fonts[0].setStepSize(5);
        // A fresh entry resets cursorLast and starts sub-state 1. A return from state 27 restores
        // the panel icons that handleStateChange saved in lastY and retryCount.
        if ((flags2 & (1 << 13)) == 0) {
            cursorLast = -1;
            setPanelIcons(-1, 2);
            // The exercise's table scene starts empty, as a lesson's does (startLevelSelect): the
            // loading released it, and an exercise opened from the list has no lesson before it.
            initTable();
            setState2(1);
        } else {
            setPanelIcons(lastY, retryCount);
        }
        flags2 &= ~(1 << 13);
        dirtyMask |= 3 << 8;
        dirtyMask |= 1 << 8;
        dirtyMask |= 1 << 9;
        dirtyMask &= ~(1 << 13);
        busy2 = false;
        setState(37);
    }

    private void leaveLevel() {
        flags2 &= ~(1 << 13);
        setPanelIcons(4, -1);
        dirtyMask |= 3 << 8;
        dirtyMask |= 1 << 8;
        dirtyMask |= 1 << 9;
        dirtyMask &= ~(1 << 13);
        setState(37);
    }

    private void drawGame() throws Exception {
        paintScreen2(graphics);
        safeDrawPanels();
    }

    private void handleStateChange() {
        int keyState = getKey();
        // Key 18 or an exit request leaves for state 27, except while phase2 is 1, where every key
        // goes to updateState.
        if (keyState != 18 && !exitRequested || phase2 == 1) {
            updateState(keyState);
            return;
        }
        lastStateFlag = 35;
        flags2 |= (1 << 13);
        // Saves these values so enterLevel can restore the panel icons on return.
        lastY = currentLevel2;
        retryCount = frameCounter2;
        setState(27);
        dirtyMask = 0;
    }

    private void finishRound() {
        clearKeys();
        optionIndex = 0;
        bonusTimer = 0;
        stepTwoDone = false;
        pauseFlag = false;
        failFlag = false;
        stepFiveDone = false;
        int pct;
        // Percentage result, raised to at least 1 so a zero score still gets a rank. For example,
        // elapsedTime 3 and attempts 4 give 75. attempts must be nonzero.
        if ((pct = 100 * elapsedTime / attempts) == 0) {
            pct = 1;
        }
        rankIndex = getScoreGrade(pct);

        // The best value per level is replaced and saved only when the new result is strictly
        // higher.
        if (pct > bestStars[globalIndex(worldIndex, levelIndex)]) {
            bestStars[globalIndex(worldIndex, levelIndex)] = (byte) pct;
            saveEventBuffer();
        }

        setItems(3, menuTextIds, 3, false);
        // Any value other than -1 moves drawMenuItems' rows down by 21 px, so the 3-row result
        // menu appears lower.
        slideY = 279;
        difficulty2 = 0;
        setPanelIcons(-1, 3);
        setTextColor(0x5A000000);
        dirtyMask |= (1 << 8) | (1 << 9);
        dirtyMask |= (1 << 0) | (1 << 4);
        setState(39);
    }


/*
 * Runs several screens of a state-driven game: a two-phase end-of-level tally with a next-step
 * menu, a level list that loads and runs a per-level script, a second results screen, and a
 * loading and pause screen pair. Each screen has an update method that reads keys and calls
 * setState, and a draw method that repaints. The draw methods share one pattern: while bits in
 * dirtyMask ask for it, they swap Rng.graphics for backGraphics3, rebuild the static art, restore the
 * saved graphics, and then copy backBuffer2 to the screen. Static fields carry the tally, the
 * timers and the cursor between calls, so a screen's update and draw methods must see the same
 * values.
 */

/**
 * Subclass of Rng whose static graphics, key state and frame time every method here reads; most
 * screen state is held in static fields, so all instances share it.
 */
    static SpriteSheet[] hudSprites3;
    public boolean isActive;
    public boolean prepared;
    public boolean frozen;
    public byte cursorY1 = 0;
    public int[] bonuses;
    public int stageTimer;
    static int root;
    boolean extFocused = false;
    int[] eventData;
    int currentY;
    static int[] achievementIds;
    static Image overlayImage;
    static Graphics overlayGraphics;
    /**
     * Best percentage per global level index, stored as a byte; finishLevel writes it only when a
     * run beats it. Sixteen entries: the lessons of worlds 0-2, then the quizzes from index 8
     * (globalIndex), saved at 785 to 800.
     */
    public static byte[] bestStars = new byte[16];
    /**
     * bonusTotal2 and attempts give the rounded average that drawIntro shows; attempts must be
     * nonzero there or the division throws.
     */
    private static int bonusTotal2;
    private static boolean hasFocus;
    public static boolean blinkLastHint;
    private static int hitCount2;
    private static int scoreMax;
    /**
     * Milliseconds since a tally screen opened, summed from Rng.frameTime; it decides which
     * counting step of the animation is shown.
     */
    private static int bonusTimer;
    /**
     * Each of these four flags latches when its tally step ends; drawIntro stops drawing once all
     * four are true.
     */
    private static boolean stepTwoDone;
    /**
     * Also the single completion flag of drawResults2, which finishLevel clears.
     */
    private static boolean pauseFlag;
    /**
     * Two animated sprites built by enterLoading, both drawing into backBuffer2; each call to
     * enterLoading replaces the array.
     */
    private static AnimatedSprite[] effects;
    private static boolean resumeInStore;
    public static int[] bonusTable;
    /**
     * Phase of the first results screen: 0 is the counting tally, 1 is the stats page with its
     * choice panel.
     */
    public static int difficulty2;
    /**
     * View mode of the level screen: 0 text pages, 1 a question with its item list, 2 stops
     * runScripts (the next key ends the quiz); in the glossary 0 slides the ticker and 4 settles it.
     */
    static int pageMode;

    /**
     * Draws the first results screen. In phase 0 it plays a timed tally into backBuffer2 and
     * copies the buffer to the screen every frame. In phase 1 it rebuilds the stats page only when
     * 0x300 bits are set, and then draws the progress bar every frame.
     */
    private void drawIntro() throws Exception {
        if (difficulty2 == 0) {
            // Once every step has finished, this call draws nothing more.
            if (failFlag && stepTwoDone && pauseFlag && stepFiveDone) {
                return;
            }

            // Redirect drawing off-screen, saving the screen graphics only when Rng.graphics is not
            // already redirected, so a repeated swap never overwrites the saved screen graphics
            // with the off-screen one.
            if (Rng.graphics != backGraphics3) {
                savedGraphics = Rng.graphics;
                Rng.graphics = backGraphics3;
            }

            Rng.graphics.setClip(0, 0, 480, 800);
            Rng.graphics.setColor(0);
            Rng.fillRect(0, 0, 480, 800);

            frameSprites[7].setCurrentLayer(1);
            frameSprites[7].paintFrame(Rng.graphics, 0, 240, 288, 0);
            frameSprites[5].setCurrentLayer(1);
            frameSprites[5].paintFrame(Rng.graphics, 0, 240, 288, 0);
            frameSprites[5].setCurrentLayer(0);

            fonts[0].setCurrentLayer(0);
            fonts[3].setCurrentLayer(3);
            String s_levelSelection = getString(280);
            fonts[3].drawText(Rng.graphics, s_levelSelection, 240, 50, 17);

            // Level names start at string 519 and are offset by the global level index; for world
            // 1, level 2, with 4 levels in world 0, that is string 525.
            String worldString = getString(519 + globalIndex(worldIndex, levelIndex));
            fonts[0].drawText(Rng.graphics, worldString, 240, 140, 3);

            fonts[0].setCurrentLayer(0);
            fonts[0].drawText(Rng.graphics, getString(283), 60, 195, 20);

            fonts[0].setCurrentLayer(0);
            fonts[0].drawText(Rng.graphics, getString(282), 60, 170, 20);

            fonts[3].setCurrentLayer(3);
            fonts[3].drawText(Rng.graphics, getString(284), 60, 362, 20);

            extraSprites[8].paintFrame(Rng.graphics, 1, 30, 630, 0);

            // Advance the shared clock; each step below switches from a placeholder to its final
            // value at its own threshold of 1000, 2000, 3000 or 4000 ms.
            bonusTimer += Rng.frameTime;

            fonts[0].setCurrentLayer(0);
            int count;
            // During the first second the count shows bonusTimer % 10 as a flicker, so at 437 ms
            // it reads 7; after that, or once pauseFlag is set, the real elapsedTime is shown and
            // the flag latches.
            if (bonusTimer <= 1000 && !pauseFlag) {
                count = bonusTimer % 10;
            } else {
                count = elapsedTime;
                pauseFlag = true;
            }
            fonts[0].drawText(Rng.graphics, "" + count + "/" + attempts, 420, 170, 24);

            // average rounded to the nearest thousandth
            int avgX100 = bonusTotal2 / attempts / 1000;
            // Round half up after dividing by 1000: 125700 over 1 attempt gives 125 with remainder
            // 700, so 126; 123456 over 3 gives 41152 with remainder 152, so 41.
            if (bonusTotal2 / attempts % 1000 >= 500) {
                avgX100++;
            }

            int starsToShow;
            // Until 2000 ms the value shown is bonusTimer % 100; after that it is the rounded
            // average.
            if (bonusTimer <= 2000 && !stepTwoDone) {
                starsToShow = bonusTimer % 100;
            } else {
                starsToShow = avgX100;
                stepTwoDone = true;
            }
            fonts[0].setCurrentLayer(0);
            fonts[0].drawText(Rng.graphics, "\n" + starsToShow + " " + getString(100), 420, 195, 24);

            // For three seconds the rank sprite cycles frames 0 to 12 from the clock, then settles
            // on rankIndex.
            if (bonusTimer <= 3000 && !failFlag) {
                extraSprites[6].paintFrame(Rng.graphics, bonusTimer % 13, 360, 350, 24);
            } else {
                failFlag = true;
                extraSprites[6].paintFrame(Rng.graphics, rankIndex, 360, 350, 24);
            }

            // From 4000 ms the icon label appears; its percentage divides by cursorLast + 1, so
            // elapsedTime 3 with cursorLast 4 gives 60.
            if (bonusTimer > 4000 || stepFiveDone) {
                stepFiveDone = true;
                int p = 100 * elapsedTime / (cursorLast + 1);
                String s = pickIcon(p, elapsedTime, false);
                drawLabelAt(fonts[0], 0, s, 210, 525, 220, 375, 0, 20);
            }

            // Panels are drawn on the frame where all steps are done; later calls return at the
            // top of this method.
            if (failFlag && stepTwoDone && pauseFlag && stepFiveDone) {
                safeDrawPanels();
            }

            if (Rng.graphics == backGraphics3) {
                Rng.graphics = savedGraphics;
            }
            // In this phase the buffer is copied every frame, because the tally changes every
            // frame.
            Rng.graphics.drawImage(backBuffer2, 0, 0, 0);
            return;
        }
        if (difficulty2 == 1) {
            // The stats backdrop is rebuilt only while a 0x300 bit is set, and those bits are
            // cleared afterwards.
            if ((dirtyMask & 0x300) != 0) {
                if (Rng.graphics != backGraphics3) {
                    savedGraphics = Rng.graphics;
                    Rng.graphics = backGraphics3;
                }

                Rng.graphics.setClip(0, 0, 480, 800);
                Rng.graphics.setColor(0);
                Rng.graphics.fillRect(0, 0, 480, 800);

                frameSprites[7].setCurrentLayer(1);
                frameSprites[7].paintFrame(Rng.graphics, 0, 240, 288, 0);
                frameSprites[5].setCurrentLayer(1);
                frameSprites[5].paintFrame(Rng.graphics, 0, 240, 288, 0);
                frameSprites[5].setCurrentLayer(0);

                extraSprites[8].paintFrame(Rng.graphics, 1, 30, 630, 0);

                fonts[0].setCurrentLayer(0);
                String s_missionStats = getString(285);

                fonts[3].setCurrentLayer(3);
                fonts[3].drawText(Rng.graphics, s_missionStats, 240, 50, 17);

                String worldString = getString(519 + globalIndex(worldIndex, levelIndex));
                fonts[0].drawText(Rng.graphics, worldString, 240, 140, 3);

                fonts[0].setCurrentLayer(0);
                fonts[0].drawText(Rng.graphics, currentLabel, 244, 252, 3);

                // The next-level line is added only while the global index plus one is below 8;
                // the name shown is the next level of the same world.
                if (globalIndex(worldIndex, levelIndex) + 1 < 8) {
                    String s_nextLevel = getString(287);
                    fonts[0].drawText(Rng.graphics, s_nextLevel, 30, 350, 20);

                    fonts[0].setCurrentLayer(5);

                    String unlockText = getString(286);
                    String unlockReward = unlockText + ": ";
                    fonts[0].drawText(Rng.graphics, unlockReward, 30, 407, 20);
                    fonts[0].measureText(unlockReward);

                    String nextName = getString(519 + globalIndex(worldIndex, levelIndex + 1));
                    drawLabelAt(fonts[0], 5, nextName, 30, 427, Rng.screenWidth() - 33, Rng.screenHeight(), 0, 20);
                }

                if (Rng.graphics == backGraphics3) {
                    Rng.graphics = savedGraphics;
                }

                dirtyMask &= ~0x300;
            }

            // Copy when 0x10 or 1 is set, clear only 0x10, and mark the copy with 2.
            if ((dirtyMask & 0x11) != 0) {
                Rng.graphics.drawImage(backBuffer2, 0, 0, 0);
                dirtyMask &= ~0x10;
                dirtyMask |= 2;
            }

            setTextColor(1509949440);
            // Drawn every frame, outside the dirty checks.
            drawProgressBar(440, 345, 280, 196);
        }
    }

    /**
     * Reads one key per call. Phase 0 either leaves the tally for the stats page or jumps the
     * tally to its end; phase 1 handles the choice panel and its slide.
     */
    private void updateState5() throws Exception {
        int key = Rng.getKey();

        if (difficulty2 == 0) {
            // By Java precedence the flag test binds only to key 19: key 5 or 11 always enters,
            // and key 19 enters only after the tally has finished.
            if (stepTwoDone && pauseFlag && failFlag && stepFiveDone && key == 19 || key == 5 || key == 11) {
                // A finished tally moves to phase 1: currentIndex 1 starts the panel sliding in,
                // the level text is wrapped to 280 pixels, and the dirty bits force a full stats
                // rebuild and copy.
                if (stepTwoDone && pauseFlag && failFlag && stepFiveDone) {
                    currentIndex = 1;
                    difficulty2 = 1;
                    restartPage(141);

                    finishedLevel = true;
                    needsRedraw = true;
                    Rng.clearKeys();
                    currentLabel = getStringAfterOffset(levelData3[worldIndex][levelIndex]);
                    currentLabel = fonts[0].wrapText(currentLabel, 280);
                    dirtyMask = dirtyMask | 0x300;
                    dirtyMask = dirtyMask | 0x10;
                    dirtyMask = dirtyMask | 4;

                    return;
                }
                // skip the counting animation and show the final values
                bonusTimer = 4001;

                drawIntro();
                // drawIntro is called before these flags are set, because it returns at once when
                // all four are already true.
                failFlag = true;
                stepTwoDone = true;
                pauseFlag = true;
                stepFiveDone = true;
                safeDrawPanels();
                return;
            }
        } else if (difficulty2 == 1) {
            moveCursor2();

            // Choices are taken only when the panel is fully open.
            if (dialogProgress == 6) {
                if (Rng.keyStates[18] < 0 || Rng.keyStates[5] < 0 || Rng.keyStates[11] < 0 || (timedOut && System.currentTimeMillis() - lastInputTime > 500L)) {
                    if (optionIndex == 0) {
                        // Advance the level, wrapping to level 0 of the next world; with codeKinds
                        // 4 for this world, level 3 moves to level 0 of the next world.
                        if (levelIndex + 1 >= codeKinds[worldIndex]) {
                            levelIndex = 0;
                            worldIndex++;
                        } else {
                            levelIndex++;
                        }
                        // A negative currentIndex slides the panel closed; with loadStep 1, the
                        // closing branch below calls setState(25) once the slide reaches 0.
                        currentIndex = -1;
                        bannerSub = getString(516 + worldIndex);
                        bannerSubAlt = getString(530 + globalIndex(worldIndex, levelIndex));
                        bannerMs = 4000L;

                        nextState = 33;
                        loadStep = 1;
                        finishedLevel = false;
                    } else if ((itemFlags[optionIndex] & ~flagBitMask) == 87 || (itemFlags[optionIndex] & ~flagBitMask) == 89) {
                        currentIndex = -1;
                        nextState = 35;
                        finishedLevel = false;
                    } else if ((itemFlags[optionIndex] & ~flagBitMask) == 88) {
                        dealStage = 5;
                        exitFlag = true;

                        setPanelIcons(-1, -1);
                        needsRedraw = true;
                        setState(8);
                        finishedLevel = false;
                    }
                    // Cleared after a confirm, so the delayed confirm fires only once.
                    timedOut = false;
                }
            }

            // Move the slide one step per call toward 6 or 0, following the sign of currentIndex,
            // then zero currentIndex to stop at the end.
            if (currentIndex > 0) {
                if (++dialogProgress > 6) {
                    dialogProgress = 6;
                    currentIndex = 0;
                }
            } else if (currentIndex < 0) {
                if (--dialogProgress < 0) {
                    dialogProgress = 0;
                    currentIndex = 0;
                    if (loadStep == 1)
                        setState(25);
                }
            }
        }
    }

    /**
     * Sets the page area, puts the cursor on the first line and enters state 41.
     */
    private void resetPanel() {
        initLayout(5, 70, 470, 120, 0);
        currentIndex = 0;
        setPanelIcons(4, -1);
        setState(41);
    }

    private void drawPageScreen() {
        Rng.graphics.setColor(0x88FF88);
        Rng.graphics.fillRect(0, 0, 480, 800);

        Rng.graphics.setColor(0);
        Rng.drawRect(5, 70, 470, 120);

        drawPage(currentIndex, true, 0);
        updateCursors(currentIndex, 0, false);
        safeDrawPanels();
    }

    /**
     * Key 19 clears the pages and enters state 29, confirm keys clear the pages and stay, and the
     * direction keys move currentIndex within 0 to lineCount - 1.
     */
    private void handleKeys() {
        int key;
        if ((key = Rng.getKey()) == 19) {
            clearPages(0);
            setState(29);
        } else if (key == 18 || key == 5 || key == 11) {
            clearPages(0);
        } else if (key == 10 || key == 3) {
            if (currentIndex > 0) currentIndex--;
        } else if (key == 12 || key == 4) {
            if (currentIndex < lineCount - 1) currentIndex++;
        }
    }

    /**
     * Prepares the level list; unless flags2 bit 13 marks a return from state 27, it also resets
     * the score and loads and starts the level's script.
     */
    private void buildLevelList() {
        hasFocus = false;

        fonts[0].setHalfWidth(5);

        for (int i = 0; i < levelSizes.length; ++i) {
            // The last row follows readStatCounter and the others follow readStatByte, with row 0
            // always enabled; excludeMask is set where the check gives 0 and cleared otherwise.
            if (i == levelSizes.length - 1) {
                if (readStatCounter(0, 0) == 0) levelSizes[i] |= excludeMask;
                else levelSizes[i] &= ~excludeMask;
            } else {
                if (readStatByte(i, 0) != 0 || i == 0) levelSizes[i] &= ~excludeMask;
                else levelSizes[i] |= excludeMask;
            }
        }

        setItems(1, levelSizes, 5, false);

        setPanelIcons(4, -1);
        setState(44);

        // handleInput sets bit 13 before leaving; without it the level starts from scratch.
        if ((flags2 & 1 << 13) == 0) {
            setPanelIcons(-1, 2);
            setState(43);

            flags2 = 0;

            currentIndex = 0;
            pageMode = 0;
            autoMode = true;
            hitCount2 = 0;
            scoreMax = 0;

            for (int i = 0; i < chosenSequence.length; ++i) {
                chosenSequence[i] = -1;
            }

            // The table scene behind the questions starts empty, as in a lesson.
            initTable();
            // The script bytes come from pack /5 at entry lookupTable[levelIndex]; the pack is
            // closed before the old scripts are released and the new ones are loaded.
            Rng.openPack("/5");
            byte[] file = Rng.readEntry(lookupTable[levelIndex]);
            Rng.closePack();
            releaseScripts();
            loadScripts(file);
            startScript(0, true);
            timerMs = 2000L;
        }

        // The bit is consumed here, so a later entry starts fresh unless handleInput sets it
        // again.
        flags2 &= ~(1 << 13);

        setTextColor(1146683133);

        dirtyMask |= 0x300;
        dirtyMask |= 0x100;
        dirtyMask |= 0x200;
        dirtyMask &= ~(1 << 13);

        busy2 = false;
    }

    /**
     * Draws the footer on the full screen, blanks the top 500 rows, then draws the banner and the
     * panels.
     */
    private void drawMap() {
        Rng.graphics.setClip(0, 0, 480, 800);

        drawFooter(Rng.graphics);

        Rng.graphics.setClip(0, 0, 480, 500);

        Rng.setColor(0);
        Rng.fillRect(0, 0, 480, 500);

        Rng.graphics.setClip(0, 0, 480, 800);

        drawBanner(Rng.graphics);

        safeDrawPanels();

        dirtyMask |= 2;
    }

    /**
     * Shows a level banner for a fixed time. The first call sets actorMoving, builds the banner
     * and doubles timerMs, so 2000 becomes 4000 ms. Later calls subtract the frame time; key 5, 11
     * or 19, or reaching zero, clears the flags and moves to state 44.
     */
    private void updateTimer() {
        if (!actorMoving) {
            actorMoving = true;
            bannerSub = getString(291) + " " + (levelIndex + 1);
            bannerSubAlt = " ";

            timerMs = timerMs << 1;

            showBannerAt(bannerSub, 0, 13, fonts[3]);
        }

        int key;
        if ((key = Rng.getKey()) == 5 || key == 11 || key == 19) {
            actorMoving = false;
            gameOver3 = false;
            setPanelIcons(4, -1);
            setState(44);
        } else {
            timerMs -= (long) Rng.frameTime;
            if (timerMs <= 0L) {
                actorMoving = false;
                gameOver3 = false;
                setPanelIcons(4, -1);
                setState(44);
            }
        }
    }

    private void paintFrame() {
        // Skipped while finishedLevel is set unless 0x2000 asks for it; the panels are still
        // drawn.
        if (!finishedLevel || (dirtyMask & 0x2000) != 0) {
            paintScreen(Rng.graphics);

            drawPanel(Rng.graphics, 0, -1, -1, 3, -2);

            Rng.graphics.setClip(0, 420, 480, 380);

            // The lower band from row 420 is rebuilt off-screen on 0x200, 0x1000 or flags2 bit 4;
            // the bits it then sets, 0x4000 and 0x40, make the copies below run in the same frame.
            if ((dirtyMask & 0x200) != 0 || (dirtyMask & 0x1000) != 0 || (flags2 & (1 << 4)) != 0) {
                if (Rng.graphics != backGraphics3) {
                    savedGraphics = Rng.graphics;
                    Rng.graphics = backGraphics3;
                }

                Rng.graphics.setClip(0, 420, 480, 380);

                drawFooter(Rng.graphics);

                drawPanel(Rng.graphics, 0, -1, -1, 3, -2);

                if (pageMode == 0) {
                    extraSprites[8].paintFrame(Rng.graphics, 1, 30, 800, 0);
                    if ((flags2 & (1 << 10)) == 0) {
                    }
                } else {
                    drawHeader(Rng.graphics, 474);
                }

                Rng.graphics.setClip(0, 0, 480, 800);
                if (Rng.graphics == backGraphics3) {
                    Rng.graphics = savedGraphics;
                }

                dirtyMask &= ~0x200;
                dirtyMask = dirtyMask & ~0x1000;
                dirtyMask = dirtyMask | 0x4000;
                dirtyMask |= 0x40;
            }

            if ((dirtyMask & 0x41) != 0) {
                Rng.graphics.drawImage(backBuffer2, 0, 0, 0);
                dirtyMask = dirtyMask & ~0x40;
                dirtyMask |= 2;
            }
            if (pageMode == 0 && (flags2 & (1 << 10)) == 0) {
                drawPage(currentIndex, true, 1);
                // The hint on the last choice blinks: blinkTick runs from 0 to 30 and the text
                // shows from 10, so it is visible 21 of every 31 frames.
                if (blinkLastHint && currentIndex == choiceCount2 - 1) {
                    blinkTick++;
                    if (blinkTick > 30) blinkTick = 0;
                    if (blinkTick >= 10) {
                        Rng.graphics.setClip(0, 0, 480, 800);

                        String cs = getString(24);
                        short[] csSizei = fonts[3].computeLineBreaks(cs, 140);
                        fonts[3].drawLines(Rng.graphics, cs, csSizei, Rng.screenWidth() >> 1, 95, 0, -1, 3);
                    }
                }
            }

            if (pageMode == 1) {
                if ((dirtyMask & 0x4000) != 0 || (dirtyMask & 1) != 0) {
                    Rng.graphics.drawImage(backBuffer2, 0, 0, 0);
                    drawOrderList(Rng.graphics);
                    dirtyMask = dirtyMask & ~0x4000;
                    dirtyMask |= 2;
                }
            } else if (updateCursors(currentIndex, 1, false)) {
                dirtyMask |= 0x40;
            }

            Rng.graphics.setClip(0, 0, 480, 800);
        }

        safeDrawPanels();
    }

    /**
     * Back key 18 or a back touch stores 42 as the return state, sets flags2 bit 13 so
     * buildLevelList resumes instead of restarting, and clears all dirty bits; other keys go to
     * processKey. Scripts run every frame except in pageMode 2.
     */
    private void handleInput() {
        moveCursor2();
        int key;

        if ((key = Rng.getKey()) == 18 || Rng.backTouched) {
            lastStateFlag = 42;
            flags2 |= (1 << 13);
            setState(27);
            dirtyMask = 0;
        } else {
            processKey(key);
        }

        if (pageMode != 2)
            runScripts();
    }

    /**
     * Resets the second results screen to its start, records the level's percentage and enters
     * state 48.
     */
    private void finishLevel() {
        optionIndex = 0;
        difficulty2 = 0;

        dialogProgress = 0;
        bonusTimer = 0;
        pauseFlag = false;

        if (levelIndex + 1 < 8)
            setPanelIcons(5, 3);
        else
            setPanelIcons(5, -1);

        // The next level's counter is written only when a next level exists, meaning its index is
        // below 8.
        if (levelIndex + 1 < 8) writeStatCounter(levelIndex + 1, 0, 1);

        // Percentage of hits over scoreMax, at least 1: 7 of 9 gives 77, and 0 of 9 gives 1. A
        // scoreMax of 0 throws ArithmeticException.
        int stars = 100 * hitCount2 / scoreMax;
        if (stars == 0) stars = 1;

        rankIndex = getScoreGrade(stars);

        // World 3 gives global index 8 + levelIndex.
        int index = globalIndex(3, levelIndex);
        // Saved only on improvement, so a worse run leaves both the record and the save untouched.
        if (stars > bestStars[index]) {
            bestStars[index] = (byte) stars;
            saveEventBuffer();
        }

        setItems(3, bonusTable, 3, false);
        slideY = 279;
        dirtyMask = dirtyMask | 0x300;
        dirtyMask = dirtyMask | 0x11;
        dirtyMask = dirtyMask | 4;
        dirtyMask = dirtyMask | 8;

        setPanelIcons(1, -1);

        setState(48);
    }

    private void drawResults2() {
        if ((dirtyMask & 0x300) != 0) {
            if (Rng.graphics != backGraphics3) {
                savedGraphics = Rng.graphics;
                Rng.graphics = backGraphics3;
            }

            Rng.graphics.setClip(0, 0, 480, 800);
            Rng.graphics.setColor(0);
            Rng.graphics.fillRect(0, 0, 480, 800);

            frameSprites[7].setCurrentLayer(1);
            frameSprites[7].paintFrame(Rng.graphics, 0, 240, 288, 0);
            frameSprites[5].setCurrentLayer(1);
            frameSprites[5].paintFrame(Rng.graphics, 0, 240, 288, 0);
            frameSprites[5].setCurrentLayer(0);

            fonts[0].setCurrentLayer(0);

            fonts[3].setCurrentLayer(3);
            String s_missionStats = getString(288);
            fonts[3].drawText(Rng.graphics, s_missionStats, 240, 50, 17);

            String worldString = getString(364 + levelIndex);
            fonts[0].drawText(Rng.graphics, worldString, 240, 140, 3);

            fonts[0].setCurrentLayer(0);
            fonts[0].drawText(Rng.graphics, getString(289), 60, 170, 20);

            fonts[0].setCurrentLayer(0);
            fonts[0].drawText(Rng.graphics, getString(290), 60, 195, 20);
            fonts[0].drawText(Rng.graphics, "" + scoreMax, 420, 195, 24);

            fonts[3].setCurrentLayer(3);
            fonts[3].drawText(Rng.graphics, getString(284), 60, 362, 20);

            extraSprites[8].paintFrame(Rng.graphics, 1, 30, 630, 0);

            // Until pauseFlag latches, the hit count flickers as bonusTimer % 10 and the rank
            // sprite cycles; after 1000 ms the real values show.
            if (!pauseFlag) {
                int i;

                if (bonusTimer <= 1000 && !pauseFlag) {
                    i = bonusTimer % 10;
                    extraSprites[6].paintFrame(Rng.graphics, bonusTimer % 13, 385, 312, 24);
                } else {
                    i = hitCount2;
                    pauseFlag = true;
                    extraSprites[6].paintFrame(Rng.graphics, rankIndex, 385, 312, 24);
                }
                fonts[0].drawText(Rng.graphics, "" + i, 420, 170, 24);
                bonusTimer += Rng.frameTime;
            }

            if (Rng.graphics == backGraphics3) {
                Rng.graphics = savedGraphics;
            }

            Rng.graphics.drawImage(backBuffer2, 0, 0, 0);

            // 0x300 stays set during the animation, so the page is rebuilt every frame, and it is
            // cleared once the final values are drawn.
            if (pauseFlag)
                dirtyMask = dirtyMask & ~0x300;
        }

        if ((dirtyMask & 0x11) != 0) {
            Rng.graphics.drawImage(backBuffer2, 0, 0, 0);
            dirtyMask = dirtyMask & ~0x10;
            dirtyMask |= 2;
        }

        // After the tally the panel opens one step per frame up to 6, asking for a redraw with 4
        // until it is fully open.
        if (pauseFlag) {
            if (++dialogProgress > 6) {
                dialogProgress = 6;
                currentIndex = 0;
            } else dirtyMask |= 4;
        }

        setTextColor(1509949440);
        drawProgressBar(440, 345, 280, 196);

        safeDrawPanels();
    }

    private void handleResultInput() {
        moveCursor2();
        if (Rng.keyStates[18] < 0 || Rng.keyStates[5] < 0 || Rng.keyStates[11] < 0 || (timedOut && System.currentTimeMillis() - lastInputTime > 500L)) {
            // The first confirm during the tally sets bonusTimer past 1000 and draws once, which
            // latches pauseFlag and shows the result.
            if (!pauseFlag) {
                bonusTimer = 1001;
                drawResults2();
            } else if (dialogProgress == 6) {
                if (optionIndex == 0) {
                    // Option 0 acts only if a next level exists; a string-load failure is printed
                    // and ignored, so the state still changes.
                    if (levelIndex + 1 < 8) {
                        levelIndex++;
                        try {
                            Rng.loadText(langCode, 1, 14 + levelIndex);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        writeStatCounter(levelIndex, 0, 1);
                        setState(42);
                    }
                } else if (optionIndex == 1) {
                    setState(42);
                } else {
                    dealStage = 6;
                    setPanelIcons(-1, -1);
                    needsRedraw = true;
                    exitFlag = true;
                    setState(8);
                }
            }
            timedOut = false;
        }
    }

    /**
     * Sets up the loading screen: sorts and lays out the list, builds two animated sprites drawn
     * into backBuffer2, sets the rebuild bits, and enters state 51 if flashOn is set, otherwise
     * 50.
     */
    private void enterLoading() {
        fonts[0].setHalfWidth(9);

        if (flashOn)
            setPanelIcons(-1, 5);
        else
            setPanelIcons(-1, -1);

        fonts[3].setCurrentLayer(4);
        extraSprites[18].setCurrentLayer(1);
        frameSprites[7].setCurrentLayer(0);
        frameSprites[7].setCurrentLayer(0);

        currentIndex = 0;
        timerMs = 0L;

        sortEntries();
        layoutEntries();
        pageMode = 4;
        currentLabel = null;
        effects = new AnimatedSprite[2];
        effects[0] = new AnimatedSprite(hudSprites[0], 0, 0);
        effects[1] = new AnimatedSprite(hudSprites[0], 0, 0);

        effects[0].setSequence(2, -1);
        effects[1].setSequence(3, -1);

        effects[0].setImage(backBuffer2, 0, 0);
        effects[1].setImage(backBuffer2, 0, 0);

        effects[0].setOffset(240, 450);
        effects[1].setOffset(240, 268);

        setTextColor(-1107296256);

        dirtyMask = dirtyMask | 0x300;
        dirtyMask = dirtyMask | 0x1000;

        if (flashOn)
            setState(51);
        else
            setState(50);
    }

    private void paintTransition() {
        // Rebuilds on 0x300, 0x1000 or 1; errors from drawFrame or showMessage are printed and the
        // graphics swap is still undone. Setting 0x10 makes the copy below run in the same frame.
        if ((dirtyMask & 0x300) != 0 || (dirtyMask & 0x1000) != 0 || (dirtyMask & 1) != 0) {
            if (Rng.graphics != backGraphics3) {
                savedGraphics = Rng.graphics;
                Rng.graphics = backGraphics3;
            }

            Rng.graphics.setClip(0, 0, 480, 800);
            Rng.graphics.setColor(0);
            Rng.graphics.fillRect(0, 0, 480, 800);

            try {
                drawFrame();
                showMessage(getString(45));
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (Rng.graphics == backGraphics3) {
                Rng.graphics = savedGraphics;
            }

            dirtyMask = dirtyMask & ~0x300;
            flags2 = flags2 & ~(1 << 9);
            dirtyMask = dirtyMask & ~0x1000;
            dirtyMask |= 0x10;
        }

        if ((dirtyMask & 0x10) != 0 || (dirtyMask & 4) != 0 || (dirtyMask & 1) != 0) {
            Rng.graphics.drawImage(backBuffer2, 0, 0, 0);
            drawTicker();

            dirtyMask = dirtyMask & ~0x10;
        }

        // AnimatedSprite animations advance every frame, outside the dirty checks.
        updateAnims();

        safeDrawPanels();
    }

    private void checkPendingAction() {
        if (handleNavigation()) {
            timerMs = 0L;
            if (resumeInStore)
                pageMode = 4;
            else
                pageMode = 0;
        }
        int key;
        if ((key = Rng.getKey()) == 19) {
            // The volume is 100 or 0, depending on soundOn.
            SoundPlayer.playSound(1, 18, 1, soundOn ? 100 : 0, 0);
            // History is kept only when returning to state 33.
            if (lastStateFlag != 33) historyLength = 0;

            // In preview the active slot is kept as lastButton and the saved game is reloaded
            // instead of changing state.
            if (inPreview) {
                lastButton = activeSlot;
                lastStateFlag = -1;
                initFromSave();
                return;
            }
            currentIndex = returnState;
            // Returning to state 8 needs entry mode 5 and exitFlag, the same values updateState5
            // sets before its setState(8).
            if (lastStateFlag == 8) {
                dealStage = 5;
                exitFlag = true;
            }

            setState(lastStateFlag);
        }
    }

    /**
     * Unlike paintTransition, this rebuilds the backdrop on every call; since 0x10 is set just
     * before the check, the copy and text block below always runs too.
     */
    private void drawPausedScreen() {
        if (Rng.graphics != backGraphics3) {
            savedGraphics = Rng.graphics;
            Rng.graphics = backGraphics3;
        }

        Rng.graphics.setClip(0, 0, 480, 800);
        Rng.graphics.setColor(0);
        Rng.graphics.fillRect(0, 0, 480, 800);

        try {
            drawFrame();
            showMessage(getString(45));
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (Rng.graphics == backGraphics3) {
            Rng.graphics = savedGraphics;
        }

        dirtyMask = dirtyMask & ~0x300;
        flags2 = flags2 & ~(1 << 9);
        dirtyMask = dirtyMask & ~0x1000;
        dirtyMask |= 0x10;

        if ((dirtyMask & 0x10) != 0 || (dirtyMask & 4) != 0 || (dirtyMask & 1) != 0) {
            Rng.graphics.drawImage(backBuffer2, 0, 0, 0);
            currentLabel = fonts[0].wrapText(getString(372), 462);

            fonts[0].measureText(currentLabel);
            fonts[0].setCurrentLayer(0);
            fonts[0].drawText(Rng.graphics, currentLabel, 240, 400, 3);
            dirtyMask = dirtyMask & ~0x10;
        }

        try {
            if (blink(500)) {
                Rng.graphics.setClip(0, 0, 480, 800);
                drawLabelAt(fonts[0], 0, Rng.getText(23), Rng.screenWidth() >> 1, 590, Rng.screenWidth() - 16, 50, 0, 17);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        safeDrawPanels();
    }

    /**
     * flashOn is set and saveFlagBits is called on every call, before the key test; key 18, 5 or
     * 11 moves to state 51 with the rebuild bits set, so paintTransition redraws.
     */
    private void updatePausedScreen() {
        int key = Rng.getKey();
        flashOn = true;
        saveFlagBits();
        if (key == 18 || key == 5 || key == 11) {
            setPanelIcons(-1, 5);
            dirtyMask |= 0x300;
            dirtyMask |= 0x1000;

            setState(51);
        }
    }

    // Index of a level counted over all worlds; world 3 follows the first 8 levels.
    private static int globalIndex(int worldIdx, int levelIdx) {
        int index = levelIdx;

        if (worldIdx == 3) {
            index += 8;
        } else {
            // Sum the level counts of the earlier worlds: with codeKinds starting 3, 4, world 2
            // level 1 gives 1 + 3 + 4 = 8.
            for (int j = 0; j < worldIdx; j++) {
                index += codeKinds[j];
            }
        }
        return index;
    }

/**
 * Turns touch input into the key events that the key-driven menus and screens already handle, and
 * draws an on-screen letter keyboard for typing a short name. pointerReleased stores the release
 * point and clears the live pointer position. handleInput2 then dispatches on
 * Rng.gameState and, for some screens, on screenState. For each button rectangle it either
 * moves the highlight (charIndex plus needsRedraw) while the pointer is over it, or acts on a
 * release inside it by sending keyPressed/keyReleased pairs or by setting timedOut and
 * lastInputTime. The release point is shared static state, so clearPointer must run once a release
 * is consumed or a later check will act on the same tap.
 */

	public static boolean playSnakeMusic;









	/**
	 * Hold the pixel x and y of the key last under the pointer, not a grid index; drawLetterGrid
	 * compares them with each key's position to draw that key pressed.
	 */
	int gridHitRow = -1;
	int gridHitCol = -1;
	public boolean pendingPress = false;
	int baseX = 0;
	boolean holdPending = false;
	boolean holdDone = false;
	int itemTop = 0;

	/**
	 * Last release point, written by pointerReleased and reset to -1 by clearPointer so the
	 * release is acted on once.
	 */
	static int releaseX;
	static int releaseY;
	static int pressX;
	static int pressY;
	static int dragStartX;
	static int dragEndX;



	/**
	 * Keys start at (75, 285) and step 70 px across and 59 px down, with odd rows moved right by
	 * half a key width. For a key 60 px wide, row 1, column 2 is drawn at x = 75 + 30 + 140 = 245,
	 * y = 344.
	 */
	private void drawLetterGrid() throws Exception {
		int targetY = 0;

		int width = hudSprites[8].getAnchorX(3);
		int height = hudSprites[8].getAnchorY(3);
		int padding = 75;
		int defY = 285;
		for (int row = 0; row < letterGrid.length; row++) {
			// odd rows are shifted by half a key
			int offX = row % 2 == 0 ? padding : padding + (width >> 1);
			for (int col = 0; col < letterGrid[row].length; col++) {

				int animation = 3;

				// A key is drawn with frame 2 only if its position equals the stored hit position;
				// every other key uses frame 3.
				if (gridActive) {
					if (gridHitRow == offX && gridHitCol == defY)
						animation = 2;
					else
						animation = 3;
				} else {
					animation = 3;
					gridActive = false;
				}

				// The key under the pointer, or under a release whose press came in the same frame,
				// becomes the pending key, whose column and row takeSelectedLetter later uses to
				// test the release.
				if (pointerInRect(offX, defY, width, height) || isReleasedIn(offX, defY, width, height)) {
					gridActive = true;
					lastKey2 = col;
					lastAction = row;
					gridHitRow = offX;
					gridHitCol = defY;
					System.currentTimeMillis();
					animation = 2;
				}

				hudSprites[8].paintFrameParts(Rng.graphics, animation, offX, defY, 0, 0, 0);

				// the last key shows an icon instead of a letter
				if (row == letterGrid.length - 1
						&& col == letterGrid[row].length - 1) {
					hudSprites[8].paintFrameParts(Rng.graphics, 8, offX + (width >> 1),
							defY + (height >> 1), 0, 0, 0);
				} else
					drawLabel(fonts[0], 0, String.valueOf(letterGrid[row][col]),
							offX + (width >> 1), defY + (height >> 1), 3);
				// The step is a fixed 70 px whatever the frame width, so takeSelectedLetter must
				// use the same 70 and 59 to find a key again.
				offX += 70;
			}

			defY += 59;
		}
	}

	/**
	 * Rebuilds the pending key's rectangle with drawLetterGrid's layout and returns that key's
	 * character if the release fell inside it, else -1. A hit consumes the release and clears the
	 * pending key, so a second call on the same tap returns -1.
	 */
	private int takeSelectedLetter() {
		int width = hudSprites[8].getAnchorX(3);
		int height = hudSprites[8].getAnchorY(3);

		int x = 0;
		int y = 0;
		int padding = 75;

		// No key has been touched since the last one was taken.
		if (lastKey2 == -1 || lastAction == -1) {
			return -1;
		}

		// For lastAction 1 and lastKey2 2 the tested rectangle starts at x = 75 + width/2 + 140
		// and y = 285 + 59.
		x = lastAction % 2 == 0 ? padding : padding + (width >> 1);
		y = 285;

		if (isReleasedIn(x + 70 * lastKey2, y + 59 * lastAction, width, height)) {
			// deactivate grid and return pressed key
			int col = lastKey2;
			int row = lastAction;
			clearPointer();
			lastKey2 = -1;
			lastAction = -1;
			return letterGrid[row][col];
		}

		return -1;
	}

	/**
	 * Letters A to Z are appended up to 8 characters, and '#' deletes the last one. A letter typed
	 * at full length still returns true without being added. Any other code, and -1, returns
	 * false.
	 */
	private boolean typeLetter(int k) {
		boolean changed = false;

		if (k == -1)
			return false;

		if (k >= 'A' && k <= 'Z') {
			if (textBuffer.length() < 8) {
				textBuffer.append((char) k);
			}
			changed = true;
		}

		else if (k == '#' && textBuffer.length() > 0
				&& textBuffer.length() <= 8) {
			textBuffer.deleteCharAt(textBuffer.length() - 1);
			changed = true;
		}

		if (changed)

		{
			// Only lengths 2 and 3 touch the panel icons. Typing a third letter, or deleting back
			// from 4 to 3, passes 12; deleting down to 2 passes -1. Both use the current state's
			// column 5.
			if (textBuffer.length() == 2 || textBuffer.length() == 3) {
				needsRedraw = true;
				if (textBuffer.length() == 3) {
					setPanelIcons(12, menuTable[stateStack[stackDepth]][5]);
				} else if (textBuffer.length() == 2) {
					setPanelIcons(-1, menuTable[stateStack[stackDepth]][5]);
				}
			}
		}
		return changed;
	}

	private void resetSelection() {
		// Marks drag start and press point as unset and drops any stored release.
		dragStartX = -1;

		pressX = -1;
		pressY = -1;

		clearPointer();
	}

	// true while the pointer is inside the given rectangle
	private static boolean pointerInRect(int x, int y, int w, int h) {
		// Left and top edges are excluded and right and bottom edges included; for x 75 and w 330,
		// pointerX 75 misses and 405 hits.
		return pointerX > x && pointerX <= x + w && pointerY > y
				&& pointerY <= y + h;
	}

	/**
	 * Two stacked 330 px buttons at x 75. The upper starts at bottomTop - 16 and the lower one
	 * buttonHeight below it. Hovering the upper sets the flag true and hovering the lower sets it
	 * false: soundOn on screen 5, confirming elsewhere. The release test sits in the last else
	 * branch, so it runs only while the pointer is over neither button, as after pointerReleased.
	 */
	private void handleTopButtons() {
		{
			if (pointerInRect(75, bottomTop - 6 - 10, 330, buttonHeight)) {
				if (Rng.gameState == 5)
					soundOn = true;
				else
					confirming = true;
			} else if (pointerInRect(75, bottomTop + buttonHeight - 6 - 10, 330,
					buttonHeight)) {
				if (Rng.gameState == 5)
					soundOn = false;
				else
					confirming = false;
			} else if (isReleasedIn(75, bottomTop - 6 - 10, 330, buttonHeight)
					|| isReleasedIn(75, bottomTop + buttonHeight - 6 - 10, 330,
							buttonHeight)) {
				timedOut = true;
				lastInputTime = System.currentTimeMillis();
				clearPointer();
			}

		}
	}

	// a drag shorter than one button height does not count as a hold
	private void updateHoldState() {
		if (!holdDone && holdPending) {
			// Once holdDone is set this check is skipped. With buttonHeight 50, a drag from y 100
			// to 130 moves 30 px and clears holdPending.
			if (Rng.abs(dragEndX - dragStartX) < buttonHeight) {
				holdPending = false;
				return;
			}
			holdDone = true;
		}
	}

	/**
	 * First forwards taps on the bottom-left and bottom-right bars as menu keys, then handles the
	 * current screen. Cases that break fall to the final clearPointer; cases that return decide on
	 * their own whether to clear.
	 */
	public final void handleInput2() {

		// The left bar is live only when currentLevel2 is not negative and not 4. Screen 39
		// handles it itself.
		if (currentLevel2 != 4 && currentLevel2 > -1
				&& isReleasedIn(0, 748, 171, 52)) {
			if (Rng.gameState != 39) {
				sendLeftMenu();
				clearPointer();
			}
		}

		// The right bar sits 52 px above the bottom of the screen. Screen 34 handles its own
		// corners.
		if (frameCounter2 != 11 && frameCounter2 > -1
				&& isReleasedIn(309, Rng.screenHeight() - 52, 171, 52)) {
			if (Rng.gameState != 34) {
				sendRightMenu();
				clearPointer();
			}
		}


		switch (Rng.gameState) {
		case 5:
			handleTopButtons();
			break;

		case 7:
			// Any release acts as the select key. With no release the method returns without
			// clearing.
			if (isReleased()) {
				sendSelectKey();
				break;
			}
			return;

		case 9:

			// The two 50 px side buttons at y 322 respond only while needsRedraw3 is set.
			if(needsRedraw3) {
			if (isReleasedIn(0, 322, 50, 50)) {
				sendLeftSoft();
			}

			if (isReleasedIn(430, 322, 50, 50)) {
				sendRightSoft();
			}
			}

			// State 12 returns before clearPointer, so the release stays stored.
			if (screenState == 12) {
				return;
			}
			switch (screenState) {
			case -1:
				handleTopButtons();
				break;

			case 0: {
				// When the checker reports -1, entry 5 is skipped and fix stays -1, so later
				// entries move up one row. Each row is font height + 20 + spacing tall; with
				// height 30 and spacing 4, entry 6 lands at baseX + 5 * 54.
				int fix = 0;
				for (int i = 0; i < actionCount; i++) {
					// the entry at index 5 is skipped when the checker reports -1
					if (IgpChecker.status() == -1 && i == 5) {
						fix = -1;
						continue;
					}

					updateHoldState();

					int width = fonts[2].getLineHeight() + 20;
					int height = fonts[2].getHalfWidth();
					int offX = 75;
					int offY = baseX + (i+fix) * width + (i+fix) * height;

					// Hovering highlights an entry while the finger is down. Because the pointer
					// is reset on release, lifting on that same entry reaches this branch with
					// charIndex == i and confirms it.
					if (isReleasedIn(offX, offY, 330, buttonHeight)) {
						if (charIndex == i) {
							timedOut = true;
							lastInputTime = System.currentTimeMillis();
							break;
						}
						charIndex = i;
						needsRedraw = true;
					}

					if(pointerInRect(offX, offY, 330, buttonHeight)) {
						charIndex = i;
						needsRedraw = true;
					}
				}
			}
			break;

			// Wider rows at x 30 and 420 px across. Unplayable entries are skipped. Confirming
			// sends the select key only when the child's column 3 is 2. A pending press is sent
			// once, on the first pass of the loop.
			case 1:
				for (int i = 0; i < actionCount; i++) {
					if (pendingPress) {
						sendSelectKey();
						pendingPress = false;
					}

					updateHoldState();
					if (!isCardPlayable(i)) {
						continue;
					}

					int width = fonts[2].getLineHeight() + 20;
					int height = fonts[2].getHalfWidth();
					int offX = 30;
					int offY = baseX + i * width + i * height;

					if (isReleasedIn(offX, offY, 420, buttonHeight)) {
						if (charIndex == i) {
							lastInputTime = System.currentTimeMillis();
							timedOut = true;

							short child = menuTable[stateStack[stackDepth]][5
									+ 1 + i];
							if (menuTable[child][3] == 2) {
								sendSelectKey();
							}
							break;
						}
						charIndex = i;
						needsRedraw = true;
						clearPointer();
					}

					if(isCardPlayable(i)&&pointerInRect(offX, offY, 420, buttonHeight)) {
						charIndex = i;
						needsRedraw = true;
						clearPointer();
					}
				}
				break;

			case 4:
				handleListTaps();
				break;

			// Each entry is handled by at most one branch, and the loop stops there.
			// handleStartTap runs on every pass that does not break, and only when there are four
			// entries.
			case 8: {
				for (int i = 0; i < actionCount; i++) {

					if (isCardPlayable(i)) {

						updateHoldState();

						int width = fonts[2].getLineHeight() + 20;
						int height = fonts[2].getHalfWidth();
						int offX = 75;
						int offY = baseX + i * width + i * height;

						if (isReleasedIn(offX, offY, 330, buttonHeight)) {
							if (charIndex == i) {
								lastInputTime = System.currentTimeMillis();
								timedOut = true;

								break;
							}
							charIndex = i;
							needsRedraw = true;
							clearPointer();
							break;
						} else if(pointerInRect(offX, offY, 330, buttonHeight)) {
							charIndex = i;
							needsRedraw = true;
							clearPointer();
							break;
						}
					}

					if (actionCount == 4) {
						handleStartTap();
					}
				}
				break;
			}

			case 2:
			case 26: {
				handleSideTaps();

			}
				break;

			// Three entries use the arrow handler. Otherwise rows sit at a fixed buttonHeight
			// pitch from itemTop with targets 5 px taller, so neighbouring targets overlap.
			// Children whose column 2 is -1 are ignored.
			case 7:
				if (actionCount == 3) {
					handleArrowTaps();
				} else {
					for (int i = 0; i < actionCount; i++) {
						short child = menuTable[stateStack[stackDepth]][5 + 1
								+ i];
						if (menuTable[child][2] != -1) {
							updateHoldState();

							if (isReleasedIn(75, itemTop + i * buttonHeight,
									330, buttonHeight + 5)) {
								if (charIndex == i) {
									sendSelectKey();
									break;
								}
								charIndex = i;
								needsRedraw = true;
							}

							if (pointerInRect(75, itemTop + i * buttonHeight,
									330, buttonHeight+5)) {
								charIndex = i;
								needsRedraw = true;
							}
						}
					}
				}
				break;


			case 49:
			case 9:
				for (int i = 0; i < actionCount; i++) {

					updateHoldState();

					int width = fonts[2].getLineHeight() + 20;
					int height = fonts[2].getHalfWidth();
					int offX = 75;
					int offY = baseX + i * width + i * height;

					if (isReleasedIn(offX, offY, 330, buttonHeight)) {
						if (charIndex == i) {
							lastInputTime = System.currentTimeMillis();
							timedOut = true;

							break;
						}
						charIndex = i;
						needsRedraw = true;
					}
					if (pointerInRect(offX, offY, 330, buttonHeight)) {
						charIndex = i;
						needsRedraw = true;
					}
				}
				break;

			// Only children with column 3 equal to 2 respond. A second release on the highlighted
			// entry sends the right soft key, and charIndex is still set afterwards.
			case 6:
			case 45:
				for (int i = 0; i < actionCount; i++) {
					if (pendingPress) {
						sendSelectKey();
						pendingPress = false;
					}
					short child = menuTable[stateStack[stackDepth]][5 + 1 + i];
					if (menuTable[child][3] != 2) {
						continue;
					}
					updateHoldState();

					int width = fonts[2].getLineHeight() + 20;
					int height = fonts[2].getHalfWidth();
					int offX = 75;
					int offY = baseX + i * width + i * height;

					if (isReleasedIn(offX, offY, 330, buttonHeight)) {
						if (charIndex == i) {
							sendRightSoft();
						}
						charIndex = i;
						needsRedraw = true;
					}

					if (pointerInRect(offX, offY, 330, buttonHeight)) {
						charIndex = i;
						needsRedraw = true;
					}
				}
				break;

			// Same as states 6 and 45 but with the wide 420 px rows, and the loop stops after the
			// soft key is sent.
			case 10:
				for (int i = 0; i < actionCount; i++) {
					if (pendingPress) {
						sendSelectKey();
						pendingPress = false;
					}
					short child = menuTable[stateStack[stackDepth]][5 + 1 + i];
					if (menuTable[child][3] != 2) {
						continue;
					}
					updateHoldState();

					int width = fonts[2].getLineHeight() + 20;
					int height = fonts[2].getHalfWidth();
					int offX = 30;
					int offY = baseX + i * width + i * height;

					if (isReleasedIn(offX, offY, 420, buttonHeight)) {
						if (charIndex == i) {
							sendRightSoft();
							break;
						}
						charIndex = i;
						needsRedraw = true;
					}

					if (pointerInRect(offX, offY, 420, buttonHeight)) {
						charIndex = i;
						needsRedraw = true;
					}
				}
				break;
			case 41:
				// Acts on the press rather than the release, with two 50 px buttons at y 374.
				if (isPressedIn(130, 800 - 426, 50, 50)) {
					clearPointer();
					sendLeftSoft();
				}

				if (isPressedIn(310, 800 - 426, 50, 50)) {
					clearPointer();
					sendRightSoft();
				}
				break;

			case 48:
			case 58:
			case 50:
			case 52:
			case 54:
			case 56: {
				// Any release above the 52 px bottom bar confirms. The pointer is then cleared
				// whether or not it hit.
				if (isReleasedIn(0, 0, 480, 748)) {
					timedOut = true;
					lastInputTime = System.currentTimeMillis();
				}
				clearPointer();
				return;
			}

			case 59:
			case 53:
			case 55:
			case 51: {

				// Row 0 of these states sits at baseY + 2 - 65, so 137 for states 51, 53 and 55
				// and 146 for 59. Only children whose column 3 is 0 respond.
				int baseY = 0;

				switch (screenState) {
				case 51:
				case 53:
				case 55:
					baseY = 200;
					break;

				case 59:
					baseY = 209;
					break;
				}

				for (int i = 0; i < actionCount; i++) {

					short child = menuTable[stateStack[stackDepth]][5 + 1 + i];
					if (menuTable[child][3] != 0) {
						continue;
					}

					updateHoldState();

					int width = fonts[2].getLineHeight() + 20;
					int height = fonts[2].getHalfWidth();
					int offX = 75;
					int offY = baseY + 2 + i * width + i * height - 65;

					if (isReleasedIn(offX, offY, 330, buttonHeight)) {
						if (charIndex == i) {
							timedOut = true;
							lastInputTime = System.currentTimeMillis();
							break;
						}
						charIndex = i;
						needsRedraw = true;
					}

					if (pointerInRect(offX, offY, 330, buttonHeight)) {
						charIndex = i;
						needsRedraw = true;
					}
				}
				break;
			}

			case 19:
				handleTopButtons();
				break;
			}

			// Every screen 9 state that breaks ends here.
			clearPointer();
			return;

		case 13:
			// Any release sends the select key.
			if (isReleased()) {
				clearPointer();
				sendSelectKey();
				return;
			}
			return;

		case 16: {
			// Without autoPlay, touch on this screen goes to handleTouchInput.
			if (autoPlay) {

				switch (screenState) {
				case -1:
				case 47:
					handleTopButtons();
					break;

				case 2:
				case 26: {
					handleSideTaps();
				}
					break;

				case 8: {
					handleStartTap();
				}


					break;

				case 23:
				case 24:
					// Children with column 1 equal to -1, or column 3 equal to 4, take no touch.
					for (int i = 0; i < actionCount; i++) {
						short child = menuTable[stateStack[stackDepth]][5 + 1
								+ i];
						if (menuTable[child][1] == -1)
						{
							continue;
						}
						if (menuTable[child][3] == 4) {
							continue;
						}
						if (pendingPress) {
							sendSelectKey();
							pendingPress = false;
						}
						updateHoldState();

						int width = fonts[2].getLineHeight() + 20;
						int height = fonts[2].getHalfWidth();
						int offX = 75;
						int offY = baseX + i * width + i * height;

						if (isReleasedIn(offX, offY, 330, buttonHeight)) {
							if (charIndex == i) {
								lastInputTime = System.currentTimeMillis();
								timedOut = true;

								short child2 = menuTable[stateStack[stackDepth]][5
										+ 1 + i];
								if (menuTable[child2][3] == 2) {
									sendSelectKey();
								}
								break;
							}
							charIndex = i;
							needsRedraw = true;
						}


						if (pointerInRect(offX, offY, 330, buttonHeight)) {
							charIndex = i;
							needsRedraw = true;
						}
					}
				}

				// Unlike the top check, this right-bar test runs when either counter is
				// non-negative.
				if ((currentLevel2 > -1 || frameCounter2 > -1)
						&& isReleasedIn(309, Rng.screenHeight() - 52, 171, 52)) {
					sendRightMenu();
				}

				clearPointer();
				return;
			}

			handleTouchInput();
			return;
		}

		case 22:
			if (currentLevel2 > -1 && isReleasedIn(0, 748, 171, 52)) {
				sendLeftMenu();
			}
			break;

		case 28: {
			int fix = 0;
			// These three states use the two stacked buttons and return with the release still
			// stored.
			switch (screenState) {
			case 95:
			case 94:
			case 96:
				handleTopButtons();
				return;
			}

			for (int i = 0; i < actionCount; i++) {
				if (pendingPress) {
					sendSelectKey();
					pendingPress = false;
				}

				updateHoldState();

				int width = fonts[2].getLineHeight() + 20;
				int height = fonts[2].getHalfWidth();
				int offX = 75;
				int offY = baseX + (i + fix) * width + (i + fix) * height;

				if (isReleasedIn(offX, offY, 330, buttonHeight)) {
					if (charIndex == i) {
						lastInputTime = System.currentTimeMillis();
						timedOut = true;

						short child = menuTable[stateStack[stackDepth]][5 + 1
								+ i];
						if (menuTable[child][3] == 2) {
							sendSelectKey();
						}
						break;
					}
					charIndex = i;
					needsRedraw = true;
				}

				if (pointerInRect(offX, offY, 330, buttonHeight)) {
					charIndex = i;
					needsRedraw = true;
				}
			}
		}
			break;

		case 39: {
			// In mode 0, a release anywhere sends the right menu key.
			if (difficulty2 == 0 && isReleasedIn(0, 0, 480, 800)) {
				sendRightMenu();
			}

			// Three option rows 41 px apart from y 582. Hovering row i sets optionIndex one past
			// it and sends up when optionIndex is below i, otherwise one before it and sends down.
			// A release on a row selects it and confirms.
			if (difficulty2 == 1) {
				int fix = 0;
				for (int i = 0; i < 3; i++) {
					if (pointerInRect(196, 550 + i * 41 + 32, 280, 42)) {
						if (optionIndex < i) {
							optionIndex = i + 1;
							sendUp();
						} else {
							optionIndex = i - 1;
							sendDown();
						}
					}

					if (isReleasedIn(196, 550 + i * 41 + 32, 280, 42)) {
						optionIndex = i;
						timedOut = true;
						lastInputTime = System.currentTimeMillis();
					}
					needsRedraw = true;
				}
			}
		}
			break;

		case 44: {
			// Outside phase 1, a release above the bottom bar selects.
			if (pageMode != 1) {
				if (isReleasedIn(0, 0, 480, 748)) {
					sendSelectKey();
				}
			}
			else {
				// The item list is anchored 4 rows above y 710, and two items move it down 14 px.
				// With rowHeight 20 the first row is at 582 and later rows are 32 px apart.
				int y = 710 - (12 + rowHeight) * 4;
				if (itemNames.length == 2)
					y += 14;

				for (int i = 0; i < itemNames.length; i++) {
					if (isReleasedIn(15, y - 6 + 3, 448, 28)) {
						// A second tap on the chosen item selects it. Otherwise the item becomes
						// chosen and bit 16384 of dirtyMask is set.
						if (choiceIndex == i) {
							sendSelectKey();
						} else {
							choiceIndex = i % itemNames.length;
							dirtyMask |= 16384;
						}
					}

					y += rowHeight + 12;
				}
			}

			if (currentLevel2 > -1 || frameCounter2 > -1) {
				// Here the corner targets are only 64 px wide.
				if (isReleasedIn(0, 748, 64, 52)) {
					sendLeftMenu();
				}

				if (isReleasedIn(416, Rng.screenHeight() - 52, 64, 52)) {
					sendRightMenu();
				}
			}

			// Two 38 px buttons at y 761 send the right and left soft keys.
			if (isReleasedIn(274, 761, 38, 38)) {
				sendRightSoft();
			}

			if (isReleasedIn(167, 761, 38, 38)) {
				sendLeftSoft();
			}
		}
			clearPointer();
			return;

		case 43:
			if (isReleasedIn(0, 0, 480, 800)) {
				sendSelectKey();
			}
			clearPointer();
			return;

		case 37:
			// Left and right corners are tested separately, each gated by its own counter.
			if (currentLevel2 > -1 && isReleasedIn(0, 748, 64, 52)) {
				sendLeftMenu();
			}

			if (frameCounter2 > -1 && isReleasedIn(416, 748, 64, 52)) {
				sendRightMenu();
			}

			switch (phase2) {
			case 3: {
				int y = 710 - (12 + rowHeight) * 4;

				// Rows are centred on hintCount with a 14 px margin each side and start at
				// missCount. With hintCount 240 and hitCount 100 the target spans x 176 to 304.
				if (anchorMode) {
					int width = fonts[0].getHalfWidth() - 4;
					int height = missCount;

					for (int i = 0; i < altSymbolNames.length; i++) {
						if (isReleasedIn(hintCount - (hitCount >> 1) - 14,
								height - 6 + 3, hitCount + 28, 33)) {
							if (choiceIndex == i) {
								sendSelectKey();
								break;
							} else {
								choiceIndex = i % altSymbolNames.length;
								dirtyMask |= 16384;
								// A change of choice is applied straight away as well as being
								// marked dirty.
								applyEffect();
							}
						}
						height += width + 12;
					}
				} else {
					if (itemNames.length == 2)
						y += 14;

					for (int i = 0; i < itemNames.length; i++) {
						if (isReleasedIn(15, y - 6 + 3, 448, 30)) {
							if (choiceIndex == i) {
								sendSelectKey();
								break;
							} else {
								choiceIndex = i % itemNames.length;
								dirtyMask |= 16384;
								applyEffect();
							}
						}
						y += rowHeight + 12;
					}
				}
			}
				break;

			case 5:
				if (isReleasedIn(0, 0, 480, 748)) {
					sendSelectKey();
				}
				break;

			case 6:
				if (isReleasedIn(0, 0, 480, 748)) {
					sendSelectKey();
				}
				break;

			case 7: {
				if (isReleasedIn(0, 0, 480, 748)) {
					sendSelectKey();
				}

				// A release in the strip at y 580, or any chosen slot, feeds key 17 through press,
				// release and updateState.
				if (isReleasedIn(0, 580, 480, 30) || chosenSlot != -1) {
					keyPressed(17);
					keyReleased(17);
					updateState(17);

				}
			}
				break;
			}

			clearPointer();
			return;

		case 41:

			if (isReleasedIn(274, 761, 38, 38)) {
				sendRightSoft();
			}

			if (isReleasedIn(167, 761, 38, 38)) {
				sendLeftSoft();
			}

			clearPointer();
			return;

		case 34:
			// Any release above the bar selects. The 50 px button at x 285 also selects, and the
			// one at x 155 sends the left soft key.
			if (isReleasedIn(0, 0, 480, 748)) {
				sendSelectKey();
			}

			if (currentLevel2 > -1 || frameCounter2 > -1) {
				if (isReleasedIn(0, 748, 64, 52)) {
					sendLeftMenu();
				}

				if (isReleasedIn(416, Rng.screenHeight() - 52, 64, 52)) {
					sendRightMenu();
				}
			}

			if (isReleasedIn(285, 750, 50, 50)) {
				sendSelectKey();
			}

			if (isReleasedIn(155, 750, 50, 50)) {
				sendLeftSoft();
			}

			clearPointer();
			return;

		case 48: {

			int fix = 0;
			for (int i = 0; i < 3; i++) {
				// Same option rows as screen 39 mode 1 but starting at y 590.
				if (pointerInRect(196, 590 + i * 41, 280, 42)) {
					if (optionIndex < i) {
						optionIndex = i + 1;
						sendUp();
					} else {
						optionIndex = i - 1;
						sendDown();
					}
				}

				if (isReleasedIn(196, 590 + i * 41, 280, 42)) {
					optionIndex = i;
					timedOut = true;
					lastInputTime = System.currentTimeMillis();
				}
				needsRedraw = true;
			}
			clearPointer();
			return;
		}

		case 50:
			if (isReleased()) {
				sendSelectKey();
				clearPointer();
			}
			// falls through to the list handling of screen 51

		case 51: {
			// Starting at -9 puts the three tap rows at y 292, 332 and 372. The top row steps up,
			// the bottom row down, and the middle row acts only when optionIndex is at either end
			// of the list.
			int addField = 0;
			addField -= 9;

			// 100 px arrow areas above and below the list send up and down directly.
			if (isReleasedIn(212, 183, 100, 100)) {
				sendUp();
				clearPointer();
			}
			if (isReleasedIn(212, 437, 100, 100)) {
				sendDown();
				clearPointer();
			}

			for (int pos = 0; pos < 3; pos++) {
				if (isReleasedIn(0, 315 + addField - 14, 480, 40)) {
					if (pos == 0) {
						if (optionIndex == itemCount - 1) {
							optionIndex--;
							sendUp();
						}
						if (optionIndex != 0) {
							sendUp();
						}
					}

					else if (pos == 1) {
						if (optionIndex == 0) {
							sendDown();
						}
						if (optionIndex == itemCount - 1) {
							sendUp();
						}
					}

					else if (pos == 2) {
						if (optionIndex == 0) {
							optionIndex++;
							sendDown();
						}
						if (optionIndex != itemCount - 1) {
							sendDown();
						}
					}
					clearPointer();
				}
				addField += 40;
			}
			// The release is cleared only when one of the areas above was hit.
			return;
		}

		default:
			return;
		}

		// Reached only by screen cases that break out of the switch.
		clearPointer();
	}

	/**
	 * Every send method delivers a full press then release, so key handlers see a complete tap. 53
	 * is the character code of '5'.
	 */
	private void sendSelectKey() {
		keyPressed(53);
		keyReleased(53);
	}

	private void sendHashKey() {
		keyPressed(35);
		keyReleased(35);
	}

	private void sendLeftSoft() {
		keyPressed(KeyCodes.KEY_A);
		keyReleased(KeyCodes.KEY_A);
	}

	private void sendRightSoft() {
		keyPressed(KeyCodes.KEY_B);
		keyReleased(KeyCodes.KEY_B);
	}

	private void sendUp() {
		keyPressed(KeyCodes.KEY_D);
		keyReleased(KeyCodes.KEY_D);
	}

	private void sendDown() {
		keyPressed(KeyCodes.KEY_C);
		keyReleased(KeyCodes.KEY_C);
	}

	private void sendLeftMenu() {
		keyPressed(KeyCodes.SOFT_LEFT_KEY);
		keyReleased(KeyCodes.SOFT_LEFT_KEY);
	}

	private void sendRightMenu() {
		keyPressed(KeyCodes.SOFT_RIGHT_KEY);
		keyReleased(KeyCodes.SOFT_RIGHT_KEY);
	}

	// forgets the last release so it is handled only once
	private static void clearPointer() {
		releaseX = -1;
		releaseY = -1;
		// dragEndY2 is reset too; pointerReleased sets it to 1.
		dragEndY2 = -1;
	}

	protected final void pointerReleased(int horizontal, int vertical) {
		// A fire or cancel key that a press sent is released before the new release point is
		// stored, and at most one of them per release.
		if (pendingFireRelease) {
			pendingFireRelease = false;
			releaseFireKey();
		} else if (pendingCancelRelease) {
			pendingCancelRelease = false;
			releaseCancelKey();
		}

		releaseX = horizontal;
		releaseY = vertical;
		dragStartX = 0;
		dragEndX = 0;
		dragEndY2 = 1;

		// The checker receives the release at half scale, so (480, 800) becomes (240, 400).
		IgpChecker.onPointerReleased(horizontal >> 1, vertical >> 1);
		// Clearing the live position stops hover tests from matching after the finger lifts.
		pointerX = -1;
		pointerY = -1;
	}


/*
 * Turns touch-screen pointer events into the game's key actions and draws the on-screen button
 * pads those touches hit. pointerPressed and pointerDragged store the touch point and a shared
 * state code (0, 1 or 2) in static fields. The isPressed, isReleased and isDragging checks read
 * that code, and the hit-test helpers compare the stored press or release point with screen
 * rectangles. handleTouchInput picks which regions to test from phase, while handleRowInput and
 * drawActionButtons build the same pad layout from stepState, so each drawn button and its hit box
 * share the same arithmetic.
 */

/**
 * Most menu and HUD state is held in static fields, so values such as the pointer position,
 * difficulty and the sound flags are shared by every Engine instance.
 */
	public static boolean loaded;
	public static boolean started;
	public SpriteSheet overlayBitmap = null;
	public int[] results;
	public static int nextLevel;
	public static int levelCount;
	public static boolean soundEnabled;
	public static boolean vibrationEnabled;
	public static int menuBottom;
	public static int[] buttonWidths;
	boolean hoverActive = false;
	/**
	 * hoverX and hoverY hold the top-left corner of the highlighted button, or -1 when none is
	 * highlighted; drawing code compares them with each button's corner.
	 */
	int hoverX = -1;
	int hoverY = -1;
	boolean dragged = false;
	// 0 = pressed, 1 = released, 2 = dragged
	static int dragEndY2 = -1;
	/**
	 * Set when a synthetic key press is sent, so the matching release can be sent later.
	 */
	boolean pendingFireRelease = false;
	boolean pendingCancelRelease = false;

  /**
   * Only true while the state code is 1, so every isReleasedIn target acts when the finger lifts
   * rather than when it lands.
   */
  private static boolean isReleased()
  {
    if (dragEndY2 == 1) {
      return true;
    }
    return false;
  }

  /**
   * Both edges count as inside: with x 184 and width 112, releases from 184 to 296 match.
   */
  private boolean isReleasedIn(int x, int y, int width, int height)
  {
    if ((isReleased()) && (releaseX >= x) && (releaseY >= y) && 
      (releaseX <= x + width) && 
      (releaseY <= y + height)) {
      return true;
    }
    return false;
  }

  /**
   * Starts a new touch: the drag and hold flags are cleared and the state code goes back to 0, so
   * a release test from the previous touch no longer matches.
   */
  protected final void pointerPressed(int x, int y)
  {
    pressX = x;
    pressY = y;
    dragStartX = y;
    dragged = false;
    holdDone = false;
    pointerX = x;
    pointerY = y;
    dragEndY2 = 0;
    // The coordinates are halved by a right shift before they are passed on, e.g. (300, 600)
    // becomes (150, 300).
    IgpChecker.onPress(x >> 1, y >> 1);
  }

  /**
   * Moves the state code to 2 and records the latest point; pressX and pressY keep the point where
   * the touch began.
   */
  protected final void pointerDragged(int x, int y)
  {
    dragEndX = y;
    dragged = true;
    pointerX = x;
    pointerY = y;
    dragEndY2 = 2;
    IgpChecker.onDrag(x >> 1, y >> 1);
  }

  private static boolean isDragging()
  {
    if (dragEndY2 == 2) {
      return true;
    }
    return false;
  }

  private static boolean isPressed()
  {
    if (dragEndY2 == 0) {
      return true;
    }
    return false;
  }

  /**
   * Accepts both the pressed and the dragged state but always tests the original press point, so a
   * button stays held while the finger slides off it.
   */
  private boolean isPressedIn(int x, int y, int width, int height)
  {
    if ((!isDragging() && !isPressed()) || 
      (pressX < x) || (pressY < y) || 
      (pressX > x + width) || 
      (pressY > y + height)) {
      return false;
    }
    return true;
  }

  private void handleStartTap() {
    if (isReleasedIn(184, 225, 112, buttonHeight))
      sendSelectKey();
  }

  /**
   * Two 100x100 boxes on the right edge; the lower one is tested first and the else-if makes one
   * release send at most one key.
   */
  private void handleSideTaps()
  {
    if (isReleasedIn(375, 645, 100, 100)) {
      sendDown();
    } else if (isReleasedIn(375, 80, 100, 100))
      sendUp();
  }

  /**
   * Runs the input check for the current phase; switch cases that break fall through to
   * clearPointer at the end, while cases that return leave the pointer state as it is.
   */
  private void handleTouchInput()
  {
    int compactShift = 0;
    // In compact layout the fire box moves up 242 pixels: its anchor y changes from 760 to 518, so
    // the box top goes from 722 to 480.
    if (gameState.largeLayout) {
      compactShift = 242;
    }

    // This test is press-based, so the fire key is sent on every call for as long as the touch is
    // down inside the box, not once per release.
    if (isHoverAnchored(240, 760 - compactShift, 76, 38, 33)) {
      pressFireKey();
    }

    // Flags 36 only have the 0x20 bit acted on by isTouchAnchored, so the box covers x 0 to 64 and
    // y 746 to 800.
    if ((phase >= 1) && (phase <= 12) && (isTouchAnchored(0, 800, 64, 54, 36))) {
      clearPointer();
      sendLeftMenu();
    }

    switch (phase)
    {
      case 1:
        if (isReleasedIn(90, 41, 390, 557)) {
          sendSelectKey();
          break;
        }
        return;
      case 3:
      case 4:
      case 5:
      case 6:
        if (isReleasedIn(185, 493, 110, 55)) {
          sendRightSoft();
          break;
        }
        return;
      case 7:
      case 8:
      case 9:
        // In effect the right soft key is only taken outside demo mode at levels 2 to 6; the other
        // phase terms already hold for phases 7 to 9.
        if ((!demoMode) && ((phase > 1) && (phase < 11) || (phase == 12)) && (gameState.street >= 2) && (gameState.street <= 6)
            && (phase >= 7) && (phase <= 9) && (isReleasedIn(309, 748, 171, 52))) {
          clearPointer();
          sendRightMenu();
        }
        // A press on the centre board or on any option slot sends the cancel key.
        if (isBoardPressed()) {
          clearPointer();
          pressCancelKey();
        }
        handleRowInput();
        return;
      case 12:
        if ((!player.isSplit()) || (gameState.street >= 5) || (gameState.finished))
          drawActionButtons();

        handleRowInput();
        return;
      case 13:
      case 14:
        // Any release anywhere on the screen advances these phases.
        if (isReleased()) {
          sendSelectKey();
          break;
        }
        return;
      case 15:
        handleTopButtons();
        return;
      case 18:
      case 19:
      case 20:
        if (isReleasedIn(0, 0, 480, 800)) {
          sendSelectKey();
          break;
        }
        return;
      case 21:
        for (int k = 0; k < 3; ++k)
        {
          // Three rows 45 pixels apart, starting 40 above SaveLayout.listY and 200 wide from centerX
          // - 100; hovering moves the cursor, while a release only confirms and stamps the time.
          if (pointerInRect(-20 + centerX - 80, SaveLayout.listY - 40 + (k * 45), 200, 40)) {
            menuCursor = k;
            needsRedraw = true;
          }

          if (isReleasedIn(-20 + centerX - 80, SaveLayout.listY - 40 + (k * 45), 200, 40)) {
            timedOut = true;
            lastInputTime = System.currentTimeMillis();
          }
        }
        clearPointer();
        return;
      case 22:
        // infoIndex -1 means the button list is shown; any other value shows an info page that a
        // release in the 480x780 area dismisses through the select key.
        if (infoIndex == -1)
        {
          // Rows start at y 335 and step 45 pixels; a release on a row both moves the cursor and
          // confirms it, and the early return stops later rows from being tested.
          int rowY = 335;
          for (int k = 0; k < buttonCount; ++k)
          {
            if (pointerInRect(-40 + centerX - 195, rowY, 337, 38)) {
              menuCursor = k;
              needsRedraw = true;
            }

            if (isReleasedIn(-40 + centerX - 195, rowY, 337, 38)) {
              menuCursor = k;
              timedOut = true;
              lastInputTime = System.currentTimeMillis();
              clearPointer();
              return;
            }

            rowY += 45;
          }
          clearPointer();
          return;
        }

        if (isReleasedIn(0, 0, 480, 780))
          sendSelectKey();

        break;
      default:
        return;
    }

    clearPointer();
  }

  /**
   * Steps 0, 1 and 5 hit-test the pad drawn by drawActionButtons and then return; only the
   * remaining steps reach the top buttons and the soft keys.
   */
  private void handleRowInput()
  {
    int compactShift = 0;
    if (gameState.largeLayout) {
      compactShift = 189;
    }

    // Key sizes come from the frames of hudSprites[8], so the hit boxes scale with the artwork.
    SpriteSheet buttons = hudSprites[8];
    int keyWidth = buttons.getAnchorX(0);
    int keyHeight = buttons.getAnchorY(0);
    int sideWidth = buttons.getAnchorX(2);
    int wideWidth = buttons.getAnchorX(4);
    int wideHeight = buttons.getAnchorY(4);

    if ((stepState != 4) && (stepState != 2) && (stepState != 3))
    {
      switch (stepState)
      {
        case 0:
        {
          // A key-sized box in the top-left corner sends the # key (the other seats slide in).
          if (isReleasedIn(0, 0, keyWidth, keyHeight)) {
            sendHashKey();
            clearPointer();
          }

          // The pad is centred on x 240; e.g. with 80x60 keys, padX is 200, up is at y 430, left
          // and right at y 490 (x 120 and 280) and down at y 550.
          int padX = 240 - (keyWidth >> 1);
          int padY = 520;
          if (gameState.largeLayout) {
            padY = 709;
          }

          // up, left, right, down
          int[] xs = { padX, padX - keyWidth, padX + keyWidth, padX };
          int[] ys = { padY - keyHeight - (keyHeight >> 1), padY - (keyHeight >> 1), padY - (keyHeight >> 1), padY + (keyHeight >> 1) };
          byte[] directions = { 1, 2, 3, 4 };

          // A release stores that key's direction code (1 to 4) in inputMode; code 2 also resets
          // cooldownTimer to 0.
          for (int k = 0; k < 4; ++k) {
            if (isReleasedIn(xs[k], ys[k], keyWidth, keyHeight)) {
              inputMode = directions[k];
              if (inputMode == 2) {
                cooldownTimer = 0;
              }
              clearPointer();
            }
          }
          return;
        }
        case 1:
        {
          int padX = 240 - (keyWidth >> 1);
          int padY = 520;
          if (gameState.largeLayout) {
            padY = 709;
          }

          // Up, select and down are stacked in a column with 5-pixel gaps and side keys on both
          // sides; with 60-pixel keys the column sits at y 425, 490 and 555.
          int[] xs = { padX, padX, padX, padX - sideWidth - 5, padX + keyWidth + 8 };
          int[] ys = { padY - keyHeight - (keyHeight >> 1) - 5, padY - (keyHeight >> 1), padY + (keyHeight >> 1) + 5, padY - (keyHeight >> 1),
              padY - (keyHeight >> 1) };
          int[] widths = { keyWidth, keyWidth, keyWidth, sideWidth, sideWidth };

          // The loop index picks the key: 0 up, 1 select, 2 down, 3 left, 4 right.
          for (int k = 0; k < 5; ++k) {
            if (isReleasedIn(xs[k], ys[k], widths[k], keyHeight)) {
              switch (k) {
                case 0:
                  sendUp();
                  break;
                case 1:
                  sendSelectKey();
                  break;
                case 2:
                  sendDown();
                  break;
                case 3:
                  sendLeftSoft();
                  break;
                case 4:
                  sendRightSoft();
                  break;
                default:
                  break;
              }
              clearPointer();
            }
          }
          break;
        }
        case 5:
          if (phase == 12) {
            // rowY works out to 370 + keyHeight + compactShift; e.g. 60-pixel keys in normal
            // layout give rows at y 430 and 495, which send right and down.
            if ((player.isSplit()) && (gameState.street < 5) && (!gameState.finished)) {
              int rowY = 393 + (keyHeight + 5) + compactShift - 28;
              for (int k = 0; k < 2; ++k) {
                if (isReleasedIn(185, rowY, keyWidth, keyHeight)) {
                  switch (k) {
                    case 0:
                      sendRightSoft();
                      break;
                    case 1:
                      sendDown();
                      break;
                    default:
                      break;
                  }
                  clearPointer();
                }
                rowY = rowY + keyHeight + 5;
              }
              return;
            }
            // Otherwise a single wide key at (185, 493), moved down by compactShift, sends right;
            // outside phase 12 only this key is tested.
            if (isReleasedIn(185, 493 + compactShift, wideWidth, wideHeight)) {
              sendRightSoft();
              clearPointer();
              return;
            }
            break;
          }
          if (isReleasedIn(185, 493 + compactShift, wideWidth, wideHeight)) {
            sendRightSoft();
            clearPointer();
            return;
          }
          break;
        default:
          break;
      }
      return;
    }

    handleTopButtons();

    // The soft key boxes are 171x52 in the bottom corners; the right one follows the screen height
    // while the left one sits at a fixed y of 748.
    if ((currentLevel2 > -1) && (isReleasedIn(0, 748, 171, 52))) {
      clearPointer();
      sendLeftMenu();
    }

    if ((frameCounter2 > -1) && (isReleasedIn(309, Rng.screenHeight() - 52, 171, 52))) {
      clearPointer();
      sendRightMenu();
    }
  }

  // Key code 53 is the '5' (fire) key
  private void pressFireKey()
  {
    pendingFireRelease = true;
    ((Rng) this).keyPressed(53);
  }

  // Key code 48 is the '0' key
  private void pressCancelKey()
  {
    pendingCancelRelease = true;
    ((Rng) this).keyPressed(48);
  }

  /**
   * Sends the release that matches pressCancelKey; pendingCancelRelease is not changed here.
   */
  private void releaseCancelKey()
  {
    ((Rng) this).keyReleased(48);
  }

  /**
   * Sends the release that matches pressFireKey; pendingFireRelease is not changed here.
   */
  private void releaseFireKey()
  {
    ((Rng) this).keyReleased(53);
  }

  /**
   * Two 40x40 boxes flank a centred header; e.g. a 480 screen and a 200 header put the left box at
   * x 100 and the right box at x 350, both at y 74.
   */
  private void handleArrowTaps()
  {
    if (isReleasedIn((Rng.screenWidth() - SpriteSheet.getTextWidth() >> 1) - 30 - 10, 74, 40, 40)) {
      sendLeftSoft();
      return;
    }
    if (isReleasedIn((Rng.screenWidth() + SpriteSheet.getTextWidth() + 30 >> 1) - 5, 74, 40, 40)) {
      sendRightSoft();
    }
  }

  private void handleListTaps()
  {
    if (screenState == 4) {
      // Rows sit in a 338-wide panel centred on the screen, indented by four thirds of a frame
      // height, and step down by line height plus spacing plus 10 from y 278.
      int listX = (Rng.screenWidth() - 338 >> 1) + (menuSprites[2].getAnchorY(1) << 2) / 3;
      int lineHeight = fonts[3].getLineHeight();
      int spacing = fonts[3].getHalfWidth();
      int itemY = 278;
      for (int k = 0; k < boxX; ++k) {
        if (isReleasedIn(listX + (menuSprites[2].getAnchorY(1) >> 1), itemY + (spacing >> 1) - 25, 300, lineHeight + 4)) {
          // Tapping the row that already holds the cursor confirms it through the left menu key.
          if (boxY == k) {
            sendLeftMenu();
            return;
          }
          // Place the cursor next to the item so that the key step lands on it
          if (k > 0) {
            boxY = k - 1;
            sendDown();
            return;
          }
          boxY = k + 1;
          sendUp();
          return;
        }
        itemY += lineHeight + spacing + 10;
      }
    }

    // Each arrow box reaches 5 pixels left of and above the stored arrow position and is 40x54.
    if (isReleasedIn(buttonX1 - 5, buttonY - 5, 40, 54)) {
      sendLeftSoft();
      return;
    }
    if (isReleasedIn(arrowRight - 5, buttonY - 5, 40, 54)) {
      sendRightSoft();
      return;
    }

    if (choiceList != null) {
      int k = 0;
      while (k < choiceList.size()) {
        int[] choice = (int[]) choiceList.elementAt(k);
        // Entry 0 is skipped while counters[4] is 0, as are entries of kind 2 and entries the
        // release is not near.
        if ((counters[4] == 0) && (k == 0) || (choice[0] == 2) || (!isReleasedNear(choice[1], choice[2], 7))) {
          k++;
          continue;
        }
        // A tap on the selected entry confirms it; a tap on another entry sets a neighbouring
        // index and sends one left or right step, so the step moves the selection onto the tapped
        // entry.
        if (k == selectedIndex) {
          timedOut = true;
          lastInputTime = System.currentTimeMillis();
          return;
        }
        if (k == 0) {
          selectedIndex = k + 1;
          sendLeftSoft();
          needsRedraw = true;
          return;
        }
        selectedIndex = k - 1;
        sendRightSoft();
        needsRedraw = true;
        return;
      }
    }
  }

  /**
   * Compares squared distances, so no square root is needed; with radius 7, an offset of (7, 0)
   * gives 49 and matches, while (5, 5) gives 50 and does not.
   */
  private boolean isReleasedNear(int x, int y, int radius)
  {
    if (!isReleased()) {
      return false;
    }
    long distanceSq = (releaseX - x) * (releaseX - x) + (releaseY - y) * (releaseY - y);
    if (distanceSq > radius * radius) {
      return false;
    }
    return true;
  }

  private boolean isBoardPressed()
  {
    // The compact layout has no board targets, so it never reports a press.
    if (gameState.largeLayout) {
      return false;
    }

    // The first target is the hudSprites[9] frame 0 box, centred on x 239 and ending at y 159.
    if (isPressedIn(239 - (hudSprites[9].getAnchorX(0) >> 1), 159 - hudSprites[9].getAnchorY(0), hudSprites[9].getAnchorX(0), hudSprites[9].getAnchorY(0))) {
      return true;
    }

    // Table.positions holds an (x, y) pair per slot; each box is 35x45 and starts 30 above y, with
    // slots 0 to 4 moved 32 pixels left and later slots 1 pixel left, e.g. slot 3 at (100, 200)
    // gives a box at (68, 170).
    for (int k = 0; k < gameState.seatCount; ++k) {
      int x = Table.positions[k * 2 + 0];
      int y = Table.positions[k * 2 + 1] - 30;
      int shift = 34 * (k <= 4 ? -1 : 0);
      if (isPressedIn(x + (shift + (k <= 4 ? 2 : -1)), y, 35, 45)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Reads entry 6+n of the current menu row as a row index and returns true only when that row's
   * column 1 is not -1 and its column 3 is not 4, 5 or 10.
   */
  private boolean isCardPlayable(int paramInt)
  {
    if ((menuTable[menuTable[stateStack[stackDepth]][(6 + paramInt)]][1] != -1) && 
      (menuTable[menuTable[stateStack[stackDepth]][(6 + paramInt)]][3] != 4) && 
      (menuTable[menuTable[stateStack[stackDepth]][(6 + paramInt)]][3] != 10) && 
      (menuTable[menuTable[stateStack[stackDepth]][(6 + paramInt)]][3] != 5))
      return true;
    return false;
  }

  // Anchor flags: 1 = horizontal center, 2 = vertical center, 8 = right, 0x20 = bottom
  private boolean isTouchAnchored(int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5)
  {
    if ((paramInt5 & 0x1) != 0)
      paramInt1 -= paramInt3 / 2;
    if ((paramInt5 & 0x2) != 0)
      paramInt2 -= paramInt4 / 2;
    if ((paramInt5 & 0x8) != 0)
      paramInt1 -= paramInt3;
    if ((paramInt5 & 0x20) != 0)
      paramInt2 -= paramInt4;
    return isReleasedIn(paramInt1, paramInt2, paramInt3, paramInt4);
  }

  /**
   * Same corner conversion, but the test is press-based, so it holds for as long as the touch
   * stays down or drags.
   */
  private boolean isHoverAnchored(int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5)
  {
    if ((paramInt5 & 0x1) != 0)
      paramInt1 -= paramInt3 / 2;
    if ((paramInt5 & 0x2) != 0)
      paramInt2 -= paramInt4 / 2;
    if ((paramInt5 & 0x8) != 0)
      paramInt1 -= paramInt3;
    if ((paramInt5 & 0x20) != 0)
      paramInt2 -= paramInt4;
    return isPressedIn(paramInt1, paramInt2, paramInt3, paramInt4);
  }

  /**
   * Draws the pad that handleRowInput hit-tests; threshold is targetAmount minus spent plus
   * targetBonus and decides whether the up key is shown.
   */
  private void drawActionButtons()
  {
    byte[] actions = player.actions;
    int threshold = gameState.currentBet - player.spent + gameState.minRaise;
    SpriteSheet buttons = hudSprites[8];
    int keyWidth = buttons.getAnchorX(0);
    int keyHeight = buttons.getAnchorY(1);
    int wideWidth = buttons.getAnchorX(4);
    int wideHeight = buttons.getAnchorY(4);
    int compactShift = 0;
    if (gameState.largeLayout) {
      compactShift = 189;
    }
    int sideWidth = buttons.getAnchorX(2);

    // While the summary is shown the pad is replaced by one wide button (frame 5, or 4 when
    // hovered) with labels3[2] centred on it, or by two key-sized buttons in the isSplit case.
    if (autoScroll) {
      if (phase == 12) {
        if ((player.isSplit()) && (gameState.street < 5) && (!gameState.finished)) {
          drawButtonColumn(185, 493 + compactShift, 1, 5, 1, keyHeight, keyWidth);
          drawButtonColumn(185, 493 + compactShift + keyHeight + 5, 1, 5, 1, keyHeight, keyWidth);
          return;
        }
        drawButtonColumn(185, 493 + compactShift, 1, 0, 5, wideHeight, wideWidth);
        fonts[4].drawText(Rng.graphics, labels3[2], 240, 520 + compactShift, 3);
        return;
      }
      drawButtonColumn(185, 493 + compactShift, 1, 0, 5, wideHeight, wideWidth);
      fonts[4].drawText(Rng.graphics, labels3[2], 240, 520 + compactShift, 3);
      return;
    }

    switch (stepState)
    {
      case 0:
      {
        int padX = 240 - (keyWidth >> 1);
        int padY = 520;
        if (gameState.largeLayout) {
          padY = 709;
        }
        int[] xs = { padX, padX - keyWidth, padX + keyWidth, padX };
        int[] ys = { padY - keyHeight - (keyHeight >> 1), padY - (keyHeight >> 1), padY - (keyHeight >> 1), padY + (keyHeight >> 1) };

        for (int k = 0; k < 4; ++k) {
          int frame;
          // The highlight persists: a button keeps frame 0 while the stored hover corner matches
          // its own, even after the pointer leaves, until a hover test claims another button.
          if (hoverActive) {
            if ((hoverX == xs[k]) && (hoverY == ys[k])) {
              frame = 0;
            } else {
              frame = 1;
            }
          } else {
            hoverActive = false;
            hoverX = -1;
            hoverY = -1;
            frame = 1;
          }
          if (pointerInRect(xs[k], ys[k], keyWidth, keyHeight)) {
            hoverActive = true;
            System.currentTimeMillis();
            hoverX = xs[k];
            hoverY = ys[k];
            frame = 0;
            onButtonHover();
          }
          // The up key is hidden when actions[0] is 6, and the right key when actions[0] is 5 or
          // 6; the other keys are always drawn.
          if (((k != 0) || (actions[0] != 6)) && ((k != 2) || (actions[0] != 5) && (actions[0] != 6))) {
            buttons.paintFrameParts(Rng.graphics, frame, xs[k], ys[k], 0, 0, 0);
          }
        }
        return;
      }
      case 1:
      {
        int padX = 240 - (keyWidth >> 1);
        int padY = 520;
        if (gameState.largeLayout) {
          padY = 709;
        }
        int[] xs = { padX, padX, padX, padX - sideWidth - 5, padX + keyWidth + 8 };
        int[] ys = { padY - keyHeight - (keyHeight >> 1) - 5, padY - (keyHeight >> 1), padY + (keyHeight >> 1) + 5, padY - (keyHeight >> 1),
            padY - (keyHeight >> 1) };
        int[] widths = { keyWidth, keyWidth, keyWidth, sideWidth, sideWidth };
        int[] normalFrames = { 1, 1, 1, 3, 3 };
        int[] hoverFrames = { 0, 0, 0, 2, 2 };

        for (int k = 0; k < 5; ++k) {
          int[] frames;
          if (hoverActive) {
            if ((hoverX == xs[k]) && (hoverY == ys[k])) {
              frames = hoverFrames;
            } else {
              frames = normalFrames;
            }
          } else {
            hoverActive = false;
            hoverX = -1;
            hoverY = -1;
            frames = normalFrames;
          }
          if (pointerInRect(xs[k], ys[k], widths[k], keyHeight)) {
            hoverActive = true;
            System.currentTimeMillis();
            hoverX = xs[k];
            hoverY = ys[k];
            frames = hoverFrames;
            onButtonHover();
          }
          // Only the up key depends on funds: it is drawn when funds exceed baseCost plus
          // extraCost and also reach threshold.
          if ((k != 0) || (gameState.presetBet > gameState.bigBlind + gameState.smallBlind) && (gameState.presetBet >= threshold)) {
            buttons.paintFrameParts(Rng.graphics, frames[k], xs[k], ys[k], 0, 0, 0);
          }
        }
        break;
      }
      default:
        break;
    }
  }

  /**
   * Draws a fixed layout shifted down by offsetY: four header frames with their column texts, a
   * column of three keys with two side frames, two amount lines, a wrapped footer and a
   * description block.
   */
  private void drawResultScreen(int secondColumnId, int thirdColumnId, int firstColumnId, int fourthColumnId, int middleTextId, int lowerTextId, int footerTextId, int descriptionTextId, int offsetY)
    throws Exception
  {
    SpriteSheet smallFont = Engine.fonts[0];
    SpriteSheet largeFont = Engine.fonts[4];
    int x = 87;

    for (int k = 0; k < 4; ++k) {
      hudSprites[8].paintFrameParts(Rng.graphics, 1, x - 76, 265 + offsetY, 0, 0, 0);

      // Headers step right by frameWidth(3) + 48 from x 11; the column texts use fixed x positions
      // and do not follow this step.
      x += hudSprites[8].getAnchorX(3) + 3 + 20 + 25;
    }

    String text = Rng.getText(secondColumnId);
    largeFont.drawText(Rng.graphics, text, 176, 290 + offsetY, 3);

    text = Rng.getText(thirdColumnId);
    largeFont.drawText(Rng.graphics, text, 291, 290 + offsetY, 3);

    text = Rng.getText(firstColumnId);
    largeFont.drawText(Rng.graphics, text, 70, 290 + offsetY, 3);

    text = Rng.getText(fourthColumnId);
    largeFont.drawText(Rng.graphics, text, 407, 290 + offsetY, 3);

    int y = 300 + hudSprites[8].getAnchorY(1) + 10 + offsetY;
    for (int k = 0; k < 3; ++k) {
      hudSprites[8].paintFrameParts(Rng.graphics, 1, 185, y, 0, 0, 0);

      y = y + hudSprites[8].getAnchorY(1) + 10;
    }

    // The first side frame sits left of the key column; sideX is then set to the right of the
    // column, so the second pass draws on the other side.
    int sideX = 185 - hudSprites[8].getAnchorX(3) - 10;
    int sideY = 300 + (hudSprites[8].getAnchorY(1) + 10) * 2 + 1 + offsetY;

    for (int k = 0; k < 2; ++k) {
      hudSprites[8].paintFrameParts(Rng.graphics, 3, sideX, sideY, 0, 0, 0);

      sideX = 185 + hudSprites[8].getAnchorX(1) + 10;
    }

    text = Rng.getText(middleTextId);
    largeFont.drawText(Rng.graphics, text, 240, 384 + offsetY, 3);
    largeFont.drawText(Rng.graphics, "$60", 240, 440 + offsetY + 10, 3);

    text = Rng.getText(lowerTextId);
    largeFont.drawText(Rng.graphics, text, 240, 495 + offsetY + 25, 33);
    largeFont.drawText(Rng.graphics, "$60", 239, 490 + offsetY + 25, 17);

    hudSprites[8].paintFrame(Rng.graphics, 11, 152, 440 + offsetY, 0);
    hudSprites[8].paintFrame(Rng.graphics, 12, 320, 440 + offsetY, 0);

    text = Rng.getText(footerTextId + 5);
    int lineHeight = largeFont.getLineHeight();
    int spacing = largeFont.getHalfWidth();

    // The footer wraps to the screen width minus 16 and is allowed three lines of height.
    drawLabelAt(largeFont, 0, text, Rng.screenWidth() >> 1, 603 + offsetY, Rng.screenWidth() - 16, (lineHeight + spacing) * 3, 0, 17);

    drawLabelAt(smallFont, 1, Rng.getText(descriptionTextId), 8, 208 + offsetY + 6, 330, Rng.screenHeight(), 0, 20);
  }

  /**
   * Unlike drawActionButtons, a button that is not hovered clears the hover state at once, so with
   * several buttons the last one drawn decides hoverActive.
   */
  private void drawButtonColumn(int x, int y, int count, int gap, int frame, int height, int width)
  {
    for (int j = 0; j < count; ++j) {
      if (!this.hoverActive) {
        this.hoverActive = false;
        this.hoverX = -1;
        this.hoverY = -1;
      }
      int drawnFrame;
      if (pointerInRect(x, y, width, height)) {
        this.hoverActive = true;
        System.currentTimeMillis();

        this.hoverY = y;
        this.hoverX = x;
        // Hover frames sit one index below their normal frames, e.g. frame 5 becomes 4.
        drawnFrame = frame - 1;
      } else {
        this.hoverActive = false;
        this.hoverX = -1;
        this.hoverY = -1;
        drawnFrame = frame;
      }
      hudSprites[8].paintFrameParts(Rng.graphics, drawnFrame, x, y, 0, 0, 0);

      // Buttons stack downward, each starting height + gap below the one before.
      y = y + height + gap;
    }
  }


	/**
	 * Runs the current screen once per frame (the base class's per-frame hook): boot and loading,
	 * splash, sound prompt, title, menus, game loading, the table, exit and the promotion screen.
	 * Every frame then ends with SoundPlayer's queue and the cheat-key poll.
	 *
	 * SoundPlayer: tick() is the per-frame path, and its thread is not started. run() loops
	 * processQueue() without sleeping, which would take a whole core. setCountdown(5)/(10) counts
	 * processQueue calls as frames, so the busy loop would end a countdown at once. The queue and
	 * players are not synchronised, so the loop thread's tick() and a second thread would race on
	 * one event. GameScreen, the model, also only called update() per frame. When the program
	 * exits, onPause's stopAll() already stops the players, so release() is not needed.
	 */
	void runFrame() {
		try {
			switch (Rng.gameState) {
				case 0:
					langCode = languageSuffixes[languageIndex];
					SoundPlayer.initialize(24);
					Rng.loadTexts(langCode, 0);
					for (int i1 = 0; i1 < 18; i1++) {
						labels3[i1] = Rng.getText(0 + i1);
					}
					Rng.openPack("/7");
					menuSprites[0] = new SpriteSheet();
					menuSprites[0].loadFrames(Rng.readEntry(0), 0);
					Rng.closePack();
					canvas = new Animator();
					canvas.setSource(menuSprites[0]);
					canvas.setOffset(Rng.screenWidth() >> 1, Rng.screenHeight() >> 1);
					canvas.setSequence(0, 1);
					nextStep = 0;
					setState(1);
					break;

				case 1:
					frameTimer = 0;
					nextStep = 0;
					needsRedraw = true;
					setPanelIcons(-1, -1);
					setState(2);
					break;

				case 2:
					// The splash plays once, then stays 2.7 s on its last frame.
					if (canvas.isFinished()) {
						frameTimer += Rng.frameTime;
						if (frameTimer >= 2700) {
							setState(3);
						}
					}
					clearScreenLight();
					if (canvas != null) {
						canvas.draw();
						canvas.advance(1);
					}
					break;

				case 3:
					if (needsRedraw) {
						clearScreenLight();
						menuSprites[0].paintFrameParts(Rng.graphics, 0, Rng.screenWidth() >> 1, Rng.screenHeight() >> 1, 0, 0, 0);
					}
					drawProgressBar(nextStep, 21, true);
					loadPhaseResources(nextStep++);

					if (nextStep == 10) {
						dealStage = 0;
						Thread.sleep(50L);
						setState(8);
					}
					break;

				case 4:
					canvas = null;
					needsRedraw = true;
					clearBackground = true;
					setPanelIcons(1, -1);
					setState(5);
					break;

				case 5:
					if (Rng.resumed) {
						Rng.clearKeys();
						confirming = false;
						needsRedraw = true;
						clearBackground = true;
						soundOn = false;
					}
					// drawPrompt clears the screen for state 5 and draws the panels; handleTopButtons
					// (touch) sets soundOn from the two stacked buttons and confirms through timedOut.
					showPrompt(Rng.getText(0), Rng.getText(235), Rng.getText(236), soundOn);
					if (Rng.keyStates[1] >= 0 && Rng.keyStates[8] >= 0 && Rng.keyStates[2] >= 0 && Rng.keyStates[14] >= 0) {
						if (Rng.keyStates[18] >= 0 && Rng.keyStates[5] >= 0 && Rng.keyStates[11] >= 0
								&& (!timedOut || System.currentTimeMillis() - lastInputTime <= 500L)) {

						}
						else {
							timedOut = false;
							needsRedraw = true;
							resetCheatState();
							menuSprites[0] = null;
							setState(6);
						}
					}
					else {
						soundOn = !soundOn;
						clearBackground = true;
					}
					break;

				case 6:
					// The first run's language page (state 9) released the title art: load it again.
					if (frameSprites[0] == null) {
						Rng.openPack("/8");
						frameSprites[0] = new SpriteSheet();
						frameSprites[0].loadFrames(Rng.readEntry(0), 0);
						Rng.closePack();
					}
					resetBlink();
					needsRedraw = true;
					setPanelIcons(1, -1);
					setState(7);
					SoundPlayer.playSound(0, 0, 1, soundOn ? 100 : 0, 0);
					break;

				case 7:
				{
					drawLoadingScreen();
					if (blink(500)) {
						drawLabelAt(fonts[0], 0, Rng.getText(23), Rng.screenWidth() >> 1, 590, Rng.screenWidth() - 16, 50, 0, 17);
					}
					if (Rng.keyStates[5] >= 0 && Rng.keyStates[11] >= 0) {
						break;
					}

					Rng.clearKeys();
					dealStage = 0;
					needsRedraw = true;
					setState(9);
					break;
				}

				case 8:
					lastButton = -1;
					loadStep(nextStep++);
					fonts[0].resetStepSize();
					Rng.graphics.setClip(0, 0, 480, 800);
					if (clearScreen) {
						Rng.graphics.setColor(0);
						Rng.graphics.fillRect(0, 0, 480, 800);
					}
					if (needsRedraw && menuSprites[0] != null) {
						clearScreenLight();
						menuSprites[0].paintFrameParts(Rng.graphics, 0, Rng.screenWidth() >> 1, Rng.screenHeight() >> 1, 0, 0, 0);
					}
					if (firstFrame) {
						drawProgressBar(nextStep + 10, 21, true);
					} else {
						clearScreenBlack();
						drawProgressBar(nextStep, 11, false);
					}
					if (nextStep == 11) {
						if (firstFrame) {
							extraSprites[18].setCurrentLayer(1);
							firstFrame = false;
						}
						if (dealStage > 0) {
							if (dealStage == 2) {
								resetDealCounter();
								setState(22);
								break;
							} else if (dealStage == 5) {
								releaseResources();
								if (exitFlag) {
									screenState = 0;
									stackDepth = 0;
									showPage(stateStack[stackDepth]);
								} else {
									screenState = 49;
									stackDepth = 1;
									showPage(stateStack[stackDepth]);
								}
							}
							setState(9);
							break;
						}
						setState(19);
					}
					break;

				case 9:
					drawStatusScreen2();
					break;

				case 12:
					if (!gameOver && !active2) {
						if (!debugMode && !inPreview) {
							unloadSprites();
						} else {
							releaseResources();
						}
						nextStep = 0;
					} else {
						nextStep = 0;
					}
					needsRedraw = true;
					dirtyMask |= 1;
					setPanelIcons(-1, -1);
					setState(13);
					break;

				case 13:
					// A step asks for a jump by setting nextStep and confirmed; otherwise the next
					// frame runs the next step.
					if (nextStep < 24) {
						runState(nextStep);
					}
					if (!confirmed) {
						nextStep++;
					}
					if (needsRedraw) {
						Rng.graphics.setClip(0, 0, 480, 800);
						needsRedraw = false;
					}
					Rng.setClip(0, 0, Rng.screenWidth(), Rng.screenHeight());
					if (!gameOver && !active2) {
						drawRefreshBackground();
					} else {
						// Game over or the next round: the standings of the seats still in play.
						Rng.graphics.setColor(0);
						Rng.graphics.fillRect(0, 0, 480, 800);
						int y = 150 + fonts[2].getHalfWidth();
						fonts[0].setCurrentLayer(0);
						for (int j = 0; j < gameState.seats.length; j++) {
							if (gameState.seats[j] != null && gameState.seats[j].isBlocked()) {
								y += fonts[2].getHalfWidth() + fonts[2].getLineHeight();
								fonts[0].setCurrentLayer(0);
								fonts[0].drawText(Rng.graphics, gameState.seats[j].name, 30, y, 20);
								fonts[0].drawText(Rng.graphics, getLoadingLabel(gameState.seats[j].getChips()), 450, y, 24);
							}
						}
					}
					drawProgressBar(nextStep, 24, false);
					if (nextStep >= 24) {
						if (blink(500)) {
							drawLabelAt(fonts[0], 0, Rng.getText(464), Rng.screenWidth() >> 1, 590, Rng.screenWidth() - 16, 50, 0, 17);
						}
						if (hasInput()) {
							Rng.clearKeys();
							if (!cancelled2 && gameState.gameType == 1) {
								saveState(true);
							}
							eventId = -1;
							hintText = null;
							demoMode2 = false;
							bestScore2 = 0;
							if (debugMode || inPreview || bonusActive) {
								if (debugMode) {
									debugMode = false;
								}
								if (inPreview) {
									inPreview = false;
								}
								if (bonusActive) {
									bonusActive = false;
								}
								autoPlay = false;
								needsRedraw = true;
								setState((byte) Table.returnMode);
								setState(16);
								cancelled2 = false;
								demoMode = false;
							} else {
								setState(15);
							}
						}
					}
					Rng.graphics.setClip(0, 0, 480, 800);
					Thread.sleep(20L);
					break;
				case 15:
					dirtyMask |= 8;
					dirtyMask |= 1;
					if (!gameOver && !active2) {
						if (!cancelled2 && !demoMode) {
							resetStats();
							exitRequested = true;
							setPhase((byte) 0, Rng.getText(7));
						} else {
							exitRequested = false;
						}
					} else if (gameOver) {
						gameOver = false;
					} else if (active2) {
						active2 = false;
					}
					autoPlay = false;
					needsRedraw = true;
					setPanelIcons(4, -1);
					setState((byte) 1);
					setState(16);
					cancelled2 = false;
					demoMode = false;
					break;
				case 16:
					if (!autoPlay) {
						renderState();
					}
					updateState4();
					break;
				case 19:
					labels = new String[languageSuffixes.length << 1];
					for (int index = 0; index < languageSuffixes.length; index++) {
						langCode = languageSuffixes[index];
						Rng.loadTexts(langCode, 2);
						labels[index << 1] = Rng.getText(100);
						labels[(index << 1) + 1] = Rng.getText(101);
					}
					initSlots();
					loadRecordStore();
					// No record yet means the first run; loadRecord writes a blank one at once.
					boolean firstRun = flagBytes == null;
					loadRecord();
					loadUnlockedFlags();
					loadFlagBits();
					loadEventBuffer();
					loadTableSettings();
					if (!firstRun) {
						loadGameData();
						loadMenuLabels();
						setState(4);
						return;
					} else {
						// First run (no record yet): the language list comes before the sound
						// prompt; its confirm (E10 case 36) goes on to state 4.
						langCode = languageSuffixes[languageIndex];
						cheatsDisabled = true;
						restartPage(145);
						needsRedraw = true;
						setState(9);
						break;
					}
				case 20:
					onPause();
					Rng.gameState = -1;
					GloftMHM2.instance.notifyDestroyed();
					break;
				case 21:
				{
					// The promotion stand-in reports none, so the screen returns to the menu at once.
					nextStep = 0;
					dealStage = 1;
					setState(8);
					needsRedraw = true;
					break;
				}
				case 22:
					updateDealPhase();
					break;

				case 25:
					onResume2();
					paintFade();
					break;
				case 26:
					updateIntro();
					paintFade();
					break;
				case 27:
					openHelp();
					break;
				case 28:
					loadAll();
					break;
				case 33:
					startLevelSelect();
					break;
				case 34:
					paintScreen();
					updateTick();
					break;
				case 35:
					enterLevel();
					break;
				case 36:
					leaveLevel();
					break;
				case 37:
					drawGame();
					handleStateChange();
					break;
				case 38:
					finishRound();
					break;
				case 39:
					updateState5();
					drawIntro();
					break;
				case 42:
					buildLevelList();
					break;
				case 43:
					updateTimer();
					drawMap();
					break;
				case 44:
					paintFrame();
					handleInput();
					break;
				case 47:
					finishLevel();
					break;
				case 48:
					handleResultInput();
					drawResults2();
					break;
				case 49:
					enterLoading();
					break;
				case 50:
					drawPausedScreen();
					updatePausedScreen();
					break;
				case 51:
					checkPendingAction();
					paintTransition();
					break;

				default:
					break;
			}
			handleInput2();
		} catch (Exception e) {
			e.printStackTrace();
		}
		SoundPlayer.tick();
		checkCheatKeys();
	}

	/**
	 * Switches the screen state (base class) with the app-level side effects: the load counter
	 * restarts, the music stops while loading, the title music starts on the main menu, and the
	 * table and the academy screens defer the menu music.
	 */
	public void setState(int s) {
		nextStep = 0;
		super.setState(s);
		if (Rng.gameState == 12) {
			needsRedraw = true;
			setPanelIcons(-1, -1);
			return;
		}

		if (Rng.gameState == 8 || Rng.gameState == 26 ||
				Rng.gameState == 13 || Rng.gameState == 3) {
			SoundPlayer.stopSound(0);
		} else if (Rng.gameState == 9 && screenState == 0 &&
				!SoundPlayer.isPlayerReady(0) && Rng.previousState != 7) {
			SoundPlayer.playSound(0, 0, 1, soundOn ? 100 : 0, 0);
		} else if (Rng.gameState == 16 || Rng.gameState == 37 || Rng.gameState == 34) {
			menuMusicPending = true;
		}
	}


	// from GameScreen.5 initMenuData
	private void initStack() {
		if (this.stateStack != null) {
			return;
		}

		this.stateStack = new int[10];
		this.stackDepth = 0;
		flags = new boolean[6];

		for (int index = 0; index < 6; ++index) {
			flags[index] = true;
		}

		this.focusY = -1;
		showPage(0);
	}

	// from GameScreen.5 resetAndOpenMenu
	private void restartPage(int menuId) {
		this.stackDepth = 0;
		goToPage(menuId);
	}

	// from GameScreen.5 refreshMenuPage
	// Setup of a page that has no entries, run by enterPage.
	private void refreshMenuPage() throws Exception {
		if (this.selectedIndex != -15) {
			this.selectedIndex = 0;
		}
		switch (this.screenState) {
			case -1:
			case 0:
			case 18:
			case 19:
			case 25:
			case 47:
			case 94:
			case 95:
			case 96:
				this.clearBackground = true;
				this.confirming = false;
				return;
			case 2:
				// The rules come from their own text table, which leaving the page replaces with
				// table 2 again (handleKeyAction's back key).
				Rng.loadTexts(langCode, 4);
				this.message2 = "";

				for (int row = 0; row < 12; ++row) {
					this.message2 = this.message2 + Rng.getText(1 + row) + "\n\n";
				}

				setLimits(5, 0, 5);
				this.selectedIndex = 0;
				setPanelIcons(menuTable[this.stateStack[this.stackDepth]][4], menuTable[this.stateStack[this.stackDepth]][5]);
				this.needsRedraw = true;
				return;
			case 3: {
				this.message2 = "";

				for (int row = 0; row < 8; ++row) {
					this.message2 = this.message2 + getFormattedText(225 + row) + "\n\n";
				}

				// animateSlide draws these line breaks; the text rises from y 600 until its last
				// line passes y 100.
				fonts[0].computeLineBreaks(this.message2, Rng.screenWidth() - 20);
				this.menuHeight = 600;
				this.fadeCount = -(SpriteSheet.lineBreaks[0] * (fonts[0].getLineHeight() + fonts[0].getHalfWidth()));
				this.fadeCount -= -100;
				this.canBuy = false;
				this.frameTimer = 0;
				this.animFrame3 = 0;
				this.needsRedraw = true;
				setPanelIcons(menuTable[this.stateStack[this.stackDepth]][4], menuTable[this.stateStack[this.stackDepth]][5]);
				return;
			}
			case 23:
				setPanelIcons(this.lastY, this.retryCount);
				demoMode2 = showBanner;
				this.autoPlay = false;
				this.needsRedraw = true;
				SoundPlayer.setCountdown(5);
				return;
			case 26:
				this.message2 = "";

				for (int row = 0; row < 10; ++row) {
					this.message2 = this.message2 + Rng.getText(197 + row) + "\\0\n\n\n\n\n";
				}

				// four hands a page: showLevelStats draws pages 0, 20 and 40
				setLimits(3, 196, 3);
				setPanelIcons(menuTable[this.stateStack[this.stackDepth]][4], menuTable[this.stateStack[this.stackDepth]][5]);
				this.needsRedraw = true;
				return;
			case 27:
				setPanelIcons(menuTable[this.stateStack[this.stackDepth]][4], menuTable[this.stateStack[this.stackDepth]][5]);
				this.needsRedraw = true;
				return;
			case 35:
				this.checkpoint = getSlotValue(3);
				this.bonusTotal = Math.abs(getSlotValue(4));
				if (this.checkpoint < 0) {
					this.checkpoint = 0;
				}

				if (this.bonusTotal < 0) {
					this.bonusTotal = 0;
				}
				break;
			default:
				break;
		}
	}

	// from GameScreen.5 openSubMenu
	private void enterPage(int menuId) throws Exception {
		if (menuTable[this.stateStack[this.stackDepth]][0] == 2 || Rng.gameState == 16 && menuId == 72) {
			Rng.loadTexts(langCode, 2);
		}

		++this.stackDepth;
		if (this.stackDepth <= 10) {
			goToPage(menuId);
		} else {
			System.out.println(">@--- WRONG: m_currentMenuDepth > MENU_IDX.MAX_DEPTH!");
		}

		if (this.actionCount == 0) {
			refreshMenuPage();
			return;
		}

		if (this.autoPlay && this.screenState == 24) {
			Rng.loadTexts(langCode, 2);
		}
	}

	// from GameScreen.5 findFirstVisibleItem
	private void skipUnavailableOptions() {
		this.charIndex = 0;
		if (this.selectedIndex != -15) {
			this.selectedIndex = 0;
		}

		// Skip entries that cannot be selected
		while (this.actionCount > this.charIndex && (menuTable[menuTable[this.stateStack[this.stackDepth]][6 + this.charIndex]][1] == -1 || menuTable[menuTable[this.stateStack[this.stackDepth]][6 + this.charIndex]][3] == 4
				|| menuTable[menuTable[this.stateStack[this.stackDepth]][6 + this.charIndex]][3] == 10 || menuTable[menuTable[this.stateStack[this.stackDepth]][6 + this.charIndex]][3] == 5 || menuTable[menuTable[this.stateStack[this.stackDepth]][6 + this.charIndex]][3] == 6
				|| menuTable[menuTable[this.stateStack[this.stackDepth]][6 + this.charIndex]][3] == 3 || menuTable[menuTable[this.stateStack[this.stackDepth]][6 + this.charIndex]][3] == 15 || menuTable[menuTable[this.stateStack[this.stackDepth]][6 + this.charIndex]][3] == 14
				|| menuTable[menuTable[this.stateStack[this.stackDepth]][6 + this.charIndex]][3] == 13 || menuTable[menuTable[this.stateStack[this.stackDepth]][6 + this.charIndex]][3] == 1)) {
			++this.charIndex;
		}

		if (this.charIndex == this.actionCount) {
			this.charIndex = 0;
		}
	}

	// from GameScreen.5 enterMenu
	private void showPage(int menuId) {
		Rng.clearKeys();
		cooldownTimer = 0;
		int halfWidth = fonts[3].getLineHeight();
		this.screenState = menuTable[menuId][0];
		this.actionCount = menuTable[this.stateStack[this.stackDepth]].length - 6;
		skipUnavailableOptions();
		this.basePosY = halfWidth << 1;
		if (this.actionCount > 0 && this.charIndex < this.actionCount && menuTable[menuTable[this.stateStack[this.stackDepth]][6 + this.charIndex]][3] == 9) {
			if (this.textBuffer.length() > 2) {
				setPanelIcons(1, menuTable[this.stateStack[this.stackDepth]][5]);
			} else {
				setPanelIcons(-1, menuTable[this.stateStack[this.stackDepth]][5]);
			}
		} else {
			setPanelIcons(menuTable[this.stateStack[this.stackDepth]][4], menuTable[this.stateStack[this.stackDepth]][5]);
		}

		if (this.screenState == 4) {
			layoutCursor();
		} else if (this.screenState == 38) {
			this.actionCount = countOwnedItems(this.counters[0]);
			this.charIndex = 0;
		}

		if (menuId == 0) {
			this.attemptIndex = 0;
		}

		// The options page shows the reset entry (34) only once a profile exists, otherwise the
		// hidden entry 88; it is column 9 here, after the language entry 18.
		if (this.screenState == 1) {
			if (getLabel(0).length() > 0 || hasStoredSettings()) {
				menuTable[this.stateStack[this.stackDepth]][9] = 34;
			} else {
				menuTable[this.stateStack[this.stackDepth]][9] = 88;
			}
		}
	}

	// from GameScreen.5 pushMenu
	private void goToPage(int menuId) {
		this.stateStack[this.stackDepth] = menuId;
		this.focusY = -1;
		showPage(menuId);
	}

	// from GameScreen.5 drawMenu
	// Rows step by the fonts[3] line plus 20, as drawStageList expects on screen 49.
	private void paintPage() throws Exception {
		int itemWidth = fonts[3].getLineHeight();
		int itemHeight = fonts[3].getHalfWidth();
		if (this.screenState == 10 || this.screenState == 46) {
			this.needsRedraw = true;
		}

		if (this.needsRedraw) {
			Rng.setClip(0, 0, Rng.screenWidth(), Rng.screenHeight());
			Rng.setColor(0);
			Rng.fillRect(0, 0, Rng.screenWidth(), Rng.screenHeight());
			drawStatusScreen();
			if (this.screenState == 0) {
				showMessage(Rng.getText(349));
			}

			if (this.screenState != 23 && this.screenState != 24 && this.screenState != 92 && this.screenState != 93 && this.screenState != 94 && this.screenState != 95 && this.screenState != 96) {
				showStageHint();
			} else if (menuTable[this.stateStack[this.stackDepth]].length - 6 != 0) {
				SpriteSheet layer = fonts[3];
				SpriteSheet layer1 = frameSprites[7];
				SpriteSheet layer2 = extraSprites[18];
				// The box holds the title row and the rows, centred where the rows are placed
				// below; its frame pieces are drawn as drawPrompt draws them.
				int boxHeight = (menuTable[this.stateStack[this.stackDepth]].length - 6 + 2) * (itemWidth + itemHeight + 20);
				int boxTop = (Rng.screenHeight() >> 1) - 10 - (boxHeight >> 1);
				Rng.setColor(0);
				Rng.fillRect(0, boxTop + 10, Rng.screenWidth(), boxHeight);
				layer1.setCurrentLayer(0);
				Rng.setClip(0, boxTop, Rng.screenWidth(), boxHeight);
				Rng.setColor(12296);
				Rng.fillRect(0, boxTop, Rng.screenWidth(), boxHeight);
				Rng.setClip(0, 0, Rng.screenWidth(), Rng.screenHeight());
				layer2.setCurrentLayer(1);
				layer2.paintFrame(Rng.graphics, 6, Rng.screenWidth() >> 1, boxTop + 191, 1);
				layer2.paintFrame(Rng.graphics, 7, Rng.screenWidth() >> 1, boxTop + boxHeight + 115, 1);
				String title;
				if (this.screenState == 23) {
					title = Rng.getText(106);
				} else if (this.screenState == 24) {
					title = Rng.getText(11);
				} else {
					title = Rng.getText(487);
				}

				drawLabel(layer, 4, title, 20, boxTop + 5, 20);
			}

			drawPanels();
			if (this.screenState == 46) {
				drawStatusScreen();
				int[] info = buildStatsArray();
				SpriteSheet layer3 = fonts[0];
				int rowY = (Rng.screenHeight() >> 2) - (fonts[0].getLineHeight() << 1);

				for (int index = 0; index < 4; ++index) {
					layer3.setCurrentLayer(1);
					String title = Rng.getText(448 + index);
					layer3.drawText(Rng.graphics, title, 2, rowY, 20);
					layer3.setCurrentLayer(0);
					String value;
					if (index < 2) {
						value = "" + info[index];
					} else {
						value = formatMoney(info[index]);
					}

					layer3.drawText(Rng.graphics, value, Rng.screenWidth() - 2, rowY, 24);
					rowY += fonts[0].getLineHeight() + fonts[0].getHalfWidth() << 1;
				}

				fonts[0].setHalfWidth(fonts[0].getHalfWidth() + 2);
				drawLabelAt(layer3, 0, Rng.getText(452), 10, rowY, Rng.screenWidth() - 20, Rng.screenHeight() >> 1, 0, 20);
				fonts[0].setHalfWidth(fonts[0].getHalfWidth() - 2);
				drawPanels();
				return;
			}

			int total = menuTable[this.stateStack[this.stackDepth]].length - 6;
			if (this.stackDepth == 0 && IgpChecker.status() != -1) {
				--total;
			}

			int remaining = Rng.screenHeight();
			for (int index = 0; index < total; ++index) {
				short item = menuTable[this.stateStack[this.stackDepth]][6 + index];
				if (menuTable[item][3] == 13) {
					remaining -= itemWidth + itemHeight << 2;
				} else if (menuTable[item][3] != 15) {
					remaining -= itemWidth + itemHeight;
				}
			}

			int y = (remaining >> 1) + 0;
			if (this.screenState == 0) {
				int count = menuTable[this.stateStack[this.stackDepth]].length - 6;
				y = (Rng.screenHeight() >> 1) + 7 - (count * (itemWidth + itemHeight) >> 1);
			} else if (this.screenState != 23 && this.screenState != 24 && this.screenState != 93 && this.screenState != 92 && this.screenState != 94 && this.screenState != 95 && this.screenState != 96) {
				if (this.screenState != 49) {
					if (this.screenState == 6 || this.screenState == 10 || this.screenState == 1 || this.screenState == 9 || this.screenState == 45 || this.screenState == 8) {
						y += 0;
					} else if (this.screenState == 41 || this.screenState == 52 || this.screenState == 50) {
						y += 0;
					}
				} else {
					y += 0;
				}
			} else {
				int count = menuTable[this.stateStack[this.stackDepth]].length - 6;
				y = (Rng.screenHeight() >> 1) - 10 - (count * (itemWidth + itemHeight) >> 1);
			}

			// drawTitle centres the bar on the row itself (the 208-px code passed y - 5 and added 6).
			int cursorY = y;
			// handleInput2's row boxes (buttonHeight tall) start from baseX, centred on the first row
			// as drawTitle centres its bar there.
			this.baseX = y + ((itemWidth - itemHeight) >> 1) + 1 - (buttonHeight >> 1);

			for (int index = 0; index < this.charIndex; ++index) {
				short item = menuTable[this.stateStack[this.stackDepth]][6 + index];
				if (menuTable[item][3] != 15 && (menuTable[item][1] != -2 || menuTable[item][0] != 5 || IgpChecker.isAvailable())) {
					if (menuTable[item][3] == 13) {
						cursorY += (itemWidth + itemHeight << 2) + itemWidth + itemHeight + 20;
					} else {
						cursorY += itemWidth + itemHeight + 20;
					}
				}
			}

			boolean hasCursor = false;
			for (int index = 0; !hasCursor && index < total; ++index) {
				short type = menuTable[menuTable[this.stateStack[this.stackDepth]][6 + index]][3];
				if (type == 0 || type == 2 || type == 9) {
					hasCursor = true;
				}
			}

			if (hasCursor) {
				drawTitle(cursorY);
			}

			for (int index = 0; index < this.actionCount; ++index) {
				short item = menuTable[this.stateStack[this.stackDepth]][6 + index];
				if (menuTable[item][3] != 15 && (menuTable[item][1] != -2 || menuTable[item][0] != 5 || IgpChecker.isAvailable())) {
					// palette 0 draws a row, 1 the highlighted row (the 208-px fonts used 7 and 0)
					int mode = 0;
					if (this.charIndex == index) {
						mode = 1;
					}

					switch (menuTable[item][3]) {
						case 1:
							drawTable();
							break;
						case 3:
							mode = 0;
						case 2:
							drawItemDetail(item, y, mode);
							break;
						case 4:
							if (this.screenState == 41) {
								drawItemBox(item, y + 0, mode);
								break;
							}
							drawItemBox(item, y + 20, mode);
							break;
						case 5:
						case 6:
							y += drawItemBlock(item, y + 37, (Rng.screenWidth() >> 1) + 20, menuTable[item][3] == 6);
							if (this.screenState != 8 && this.screenState != 17) {
								break;
							}
							y = 245;
							break;
						case 8:
							drawItemHeader(item, y, mode);
							break;
						case 9:
							drawInfoPanel(y + 1, this.charIndex == index);
							animTick = y;
							break;
						case 10:
							if (this.screenState == 41) {
								drawItemText(item, y);
								break;
							}
							drawItemText(item, y + 1);
							break;
						case 11:
							drawItemLabel(item, y, mode);
							break;
						case 13:
							this.blinkTimer2 = -1;
							drawNavigation();
							this.navigationActive = true;
							drawItemBlock(item, y + 0, (Rng.screenWidth() >> 1) + (Rng.screenWidth() >> 2) - 5, false);
							y += itemWidth + itemHeight << 2;
							break;
						case 14:
							drawItemNote(item, y - 10);
							break;
						default:
							drawItemValue(item, y, mode);
							if (menuTable[item][0] == 5) {
								this.focusY = y;
							}
							break;
					}

					y += itemWidth + itemHeight + 20;
				}
			}
		} else if (this.actionCount > 0 && this.charIndex < this.actionCount) {
			short item = menuTable[this.stateStack[this.stackDepth]][6 + this.charIndex];
			if (menuTable[item][3] == 9) {
				drawInfoPanel(animTick + 1, true);
			}
		}

		if (this.actionCount > 0 && this.charIndex < this.actionCount) {
			drawCursorHint();
		}
	}

	// from GameScreen.5 loadMenuLabels
	private void loadMenuLabels() throws Exception {
		langCode = this.languageSuffixes[languageIndex];
		Rng.loadTexts(langCode, 0);

		for (int index = 0; index < 18; ++index) {
			this.labels3[index] = Rng.getText(0 + index);
		}

		Rng.loadTexts(langCode, 2);
	}

	// from GameScreen.5 selectMenuItem
	private void switchLanguage() throws Exception {
		languageIndex = this.charIndex;
		loadMenuLabels();
		// The choice is kept in the record (byte 0) at once.
		getSaveData();
	}

	// from GameScreen.5 clearLayer
	// Drops the images built for one palette of a sheet, or for all of them with -1.
	static void clearSprite(SpriteSheet layer, int row) {
		int k;
		if (row == -1) {
			for (k = 0; k < layer.layerCount; ++k) {
				clearSprite(layer, k);
			}
		} else {
			for (k = 0; k < layer.getFrameCount(); ++k) {
				layer.clearFrameImage(row, k);
			}
		}
	}

	// from GameScreen.5 resetMenuState
	private void unloadSprites() throws Exception {
		releaseResources();
		clearPanels();
		clearSprite(menuSprites[2], 0);
		clearSprite(fonts[0], 4);
		Rng.collectGarbage();
	}

	// from GameScreen.5 loadPhaseResources
	// Boot loader (state 3, steps 0-9); the loading screens draw from extraSprites[18] palette 1,
	// fonts[3] and menuSprites[4].
	private void loadPhaseResources(int stepIndex) throws Exception {
		switch (stepIndex) {
			case 1:
				System.out.println("initialize IGP");
				if (!IgpChecker.isAvailable()) {
					System.out.println("IGP NOT OK");
				} else {
					System.out.println("IGP OK");
				}
				break;
			case 2:
				menuSprites[2] = new SpriteSheet();
				Rng.openPack("/8");
				frameSprites[0] = new SpriteSheet();
				frameSprites[0].loadFrames(Rng.readEntry(0), 0);
				frameSprites[5] = new SpriteSheet();
				frameSprites[5].loadFrames(Rng.readEntry(5), 0);
				Rng.closePack();
				break;
			case 3:
				// the light the loading screen's drawProgressBar animates
				Rng.openPack("/7");
				menuSprites[4] = new SpriteSheet();
				menuSprites[4].loadFrames(Rng.readEntry(4), 0);
				Rng.closePack();
				break;
			case 4: {
				Rng.openPack("/2");
				fonts[0] = new SpriteSheet();
				fonts[0].loadFrames(Rng.readEntry(0), 0);
				fonts[2] = new SpriteSheet();
				fonts[2].loadFrames(Rng.readEntry(2), 0);
				Object placeholder = null;
				byte[] fontData = Rng.readEntry(5);
				fonts[0].setCharMap(fontData);
				fonts[2].setCharMap(fontData);
				fonts[2].setHalfWidth(fonts[2].getHalfWidth() / 6);
				Rng.closePack();
				break;
			}
			case 6:
				Rng.openPack("/13");
				extraSprites[18] = new SpriteSheet();
				extraSprites[18].loadFrames(Rng.readEntry(11), 0);
				// Palette 1 is built once here: the game's loaders free the sheet's pixels after
				// building their own palettes (runState step 9, runStep step 11).
				extraSprites[18].createFrameImages(1, 0, -1, -1);
				// runState step 8 and runStep step 10 load into this object.
				extraSprites[17] = new SpriteSheet();
				// The corner icon the academy pages and the in-game prompts draw (frame 1 at 30,800).
				extraSprites[8] = new SpriteSheet();
				extraSprites[8].loadFrames(Rng.readEntry(8), 0);
				Rng.closePack();
				break;
			case 8:
				Rng.collectGarbage();
				Thread.sleep(50L);
				break;
			case 9:
				SoundPlayer.loadSound("/6", 16);
				SoundPlayer.loadSound("/6", 17);
				SoundPlayer.loadSound("/6", 18);
				SoundPlayer.loadSound("/6", 0);
				break;
			default:
				break;
		}
	}

	// from GameScreen.5 loadStep
	// Menu loader (state 8, steps 0-10).
	private void loadStep(int stepIndex) throws Exception {
		switch (stepIndex) {
			case 0:
				if (this.dealStage >= 2 && this.dealStage != 5 && this.dealStage != 6) {
					resetGame(true);
				}

				if (this.dealStage >= 5) {
					resetState();
				}

				Rng.loadTexts(langCode, 2);
				break;
			case 1:
				// the avatar page: its bottom bar, the portraits of lanes 5-8 with their five
				// remaps each (pack /10 entries 5-8 and 9-28), and the animator drawTable moves
				Rng.openPack("/13");
				this.activeItem = new SpriteSheet();
				this.activeItem.loadFrames(Rng.readEntry(5), 0);
				this.activeItem.setCurrentLayer(0);
				Rng.closePack();
				this.portraits = new SpriteSheet[4];
				Rng.openPack("/10");

				for (int lane = 0; lane < 4; ++lane) {
					this.portraits[lane] = new SpriteSheet();
					this.portraits[lane].loadFrames(Rng.readEntry(5 + lane), 0);
					for (int frame = 0; frame < 5; ++frame) {
						byte[] frameData = Rng.readEntry(9 + lane * 5 + frame);
						this.portraits[lane].setFrameOrder(frame, frameData);
					}
				}

				Rng.closePack();
				this.backdrop = new Animator();
				break;
			case 2:
				Rng.openPack("/2");
				if (fonts[3] == null) {
					fonts[3] = new SpriteSheet();
				}

				fonts[3].loadFrames(Rng.readEntry(3), 0);
				fonts[4] = fonts[0];
				fonts[0].loadFrames(Rng.readEntry(0), 0);
				break;
			case 4: {
				Object placeholder = null;
				byte[] fontData = Rng.readEntry(5);
				fonts[3].setCharMap(fontData);
				fonts[3].setHalfWidth(fonts[3].getHalfWidth() / 6);
				Rng.closePack();
				break;
			}
			case 5:
				Rng.openPack("/8");
				frameSprites[2] = new SpriteSheet();
				frameSprites[2].loadFrames(Rng.readEntry(2), 0);
				frameSprites[3] = new SpriteSheet();
				frameSprites[3].loadFrames(Rng.readEntry(3), 0);
				frameSprites[3].createFrameImages(0, 1, 1, -1);
				frameSprites[4] = new SpriteSheet();
				frameSprites[4].loadFrames(Rng.readEntry(4), 0);
				frameSprites[6] = new SpriteSheet();
				frameSprites[6].loadFrames(Rng.readEntry(6), 0);
				frameSprites[7] = new SpriteSheet();
				frameSprites[7].loadFrames(Rng.readEntry(7), 0);
				Rng.closePack();
				collectChoices();
				break;
			case 6:
				Rng.openPack("/7");
				menuSprites[1] = new SpriteSheet();
				menuSprites[1].loadFrames(Rng.readEntry(1), 0);
				menuSprites[2].loadFrames(Rng.readEntry(2), 0);
				Rng.openPack("/9");
				hudSprites[4] = new SpriteSheet();
				hudSprites[4].loadFrames(Rng.readEntry(4), 0);
				// the soft-key bars and buttons; kept through games (unloadSprites and
				// resetWorld leave this slot)
				hudSprites[8] = new SpriteSheet();
				hudSprites[8].loadFrames(Rng.readEntry(8), 0);
				hudSprites[8].createFrameImages(0, 0, -1, -1);
				hudSprites[8].clearPixelCache();
				Rng.closePack();
				break;
			case 10:
				initStack();
				restartPage(0);
				if (this.dealStage == 5) {
					if (returnToMenu) {
						setScreenMode(0);
					} else {
						setScreenMode(91);
					}
				} else if (this.dealStage >= 2 && this.dealStage != 4) {
					if (this.counters[4] == 1) {
						if (this.bonus == 20000000 && this.counters[5] == 0 && this.counters[6] == costTable.length - 1) {
							cheatCounter |= 1 << 0 + layoutTable.length - 1;
							restartPage(84);
						} else {
							if (this.counters[5] == 1) {
								saveCardState();
								this.flagBytes[129] = 0;
								getSaveData();
							}

							setScreenMode(26);
						}
					} else if (this.counters[4] == 0) {
						setScreenMode(this.columnCount);
					} else if (this.bonus == 0) {
						setScreenMode(2);
					} else if (this.baseIndex < 4) {
						++this.baseIndex;
						restartPage(26);
					} else {
						this.flagBytes[129] = 0;
						buildSaveData(false);
						restartPage(84);
					}
				} else {
					if (this.dealStage == 4 && this.counters[5] == 1 && this.counters[4] == 1) {
						saveCardState();
						this.flagBytes[129] = 0;
						buildSaveData(true);
					}

					this.attemptIndex = 0;
				}

				resetBlink();
				this.autoPlay = false;
				dataLoaded = true;
				this.needsRedraw = true;
				break;
			default:
				break;
		}

		Rng.collectGarbage();
		Thread.sleep(20L);
	}

	// from GameScreen.11 tickObjects
	// After a street is dealt: every seat in the hand re-rates its cards, and the computer seats
	// (isHidden) also count their draws for Seat's street planners.
	private static void updateUnits() {
		if (gameState.street == 2) {
			return;
		}
		for (int i1 = 0; i1 < gameState.seatCount; i1++) {
			if (gameState.isInHand(i1)) {
				Seat item;
				if ((item = gameState.seatAt(i1)).isHidden()) {
					item.recalc();
					item.analyzeWaits();
				} else {
					item.recalc();
				}
			}
		}
	}

	// from GameScreen.11 playItemSound
	private void playResultSound(boolean flag) throws Exception {
		switch (gameState.activeHand().mode) {
			case 0:
				SoundPlayer.playSound(1, 13, 1, soundOn ? 100 : 0, 0);
				return;
			case 1:
				SoundPlayer.playSound(1, 19, 1, soundOn ? 100 : 0, 0);
				return;
			case 2:
				SoundPlayer.playSound(1, 13, 1, soundOn ? 100 : 0, 0);
				return;
			case 3:
				SoundPlayer.playSound(1, 12, 1, soundOn ? 100 : 0, 0);
				break;
			case 5:
				SoundPlayer.playSound(1, 14, 1, soundOn ? 100 : 0, 0);
				if (gameState.canAct()) {
					break;
				}
				if (!SoundPlayer.isPlayerReady(0)) {
					break;
				}
				if (SoundPlayer.getCurrentSound() == 3) {
					break;
				}
				SoundPlayer.stopSound(0);
				return;
			default:
				break;
		}
	}

	// from GameScreen.11 resetBlink
	private static void resetBlink() {
		frameTick = 0;
		animating2 = false;
	}

	// from GameScreen.11 blinkAfter
	private static boolean blink(int i1) {
		frameTick += Rng.frameTime;
		if (frameTick > i1) {
			frameTick = 0;
			animating2 = !animating2;
		}
		return animating2;
	}

	// from GameScreen.11 hasInput
	private static boolean hasInput() {
		int pressed;
		if ((pressed = Rng.getKey()) != -1 && pressed != 0) {
			return true;
		}
		return false;
	}

	// from GameScreen.11 setMove
	private void setTarget(int moveType, int targetValue) {
		eventId = moveType;
		bankrollBase = 600;
		bankrollDelta = targetValue;
	}

	// from GameScreen.11 blinkIfSelected
	private boolean isTargetReady(int index) {
		if (eventId != -1 && index == bankrollDelta) {
			return blink(100);
		}
		return true;
	}

	// Called when a pad button becomes hovered; the hover gives no feedback of its own.
	private void onButtonHover() {
	}

	// Draws over the menu page after paintPage; nothing sets needsRedraw3, so no page asks for it.
	private void drawOverlay() {
	}

	// A closed hint popup ends the script's wait in the given phase.
	private static void queueEvent(int phase, int arg) {
		if (animStep == phase) {
			actionState = 0;
		}
	}

	// Seat mirrors the chips of the player's seat (slot 9) and, heads-up, of the rival here.
	int playerChips;
	int rivalChips;
	// Seat adds what it pays: stat 0 the player's seat's blinds, calls and bets, stat 14 the
	// rival's forced bets.
	int[] seatStats = new int[15];

	void setPlayerChips(int i) { playerChips = i; }

	void addPlayerChips(int i) { playerChips += i; }

	void setRivalChips(int i) { rivalChips = i; }

	void addRivalChips(int i) { rivalChips += i; }

	void addStat(int stat, int amount) { seatStats[stat] += amount; }

	// A seat reports event 0 when its one-shot avatar animation ends; no screen waits for it.
	void notifyEvent(int id) {
	}
}
