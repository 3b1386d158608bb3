/*
 * Holds the program's shared state and its constant lookup data as static fields of one final
 * class that has no methods, so other classes read and write every value directly. The mutable
 * statics form one global store that all callers share, and nothing here orders or guards their
 * writes. All initializers run once, in the order they appear, when the class is first loaded.
 * That order matters wherever one initializer reads another field, as levelSizes does with
 * excludeMask. Most tables are jagged, so each row's own length bounds any index into it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * No member of this class calls into Rng; the class is final and has only static members.
 */
public final class Engine extends Rng {

    static int stateIndex;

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

    static int animFrame = 0;
    static int curFrame = 0;

    static int animFrame2 = 0;
    static int cardWidth = 0;
    static int cardHeight = 0;
    static int animFrame3 = 0;
    static int animFrame4 = 0;

    static int creditsDisplay = 0;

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
        {99, 87, -1, 0, 1, -1}
    };

    static boolean screenFlag = false;
    static boolean redrawAll = true;
    static boolean redrawPending = false;
    static boolean fullRedraw = false;
    static boolean firstFrame = true;
    static byte screenMode = 0;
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
    public static int gridLeft = 0;
    public static int gridTop = 0;
    public static int blinkCount = 0;
    public static boolean autoScroll = true;
    public static boolean gameOver2 = false;
    /**
     * Starts at -1, outside any array index range, as do infoIndex, elapsedTicks2 and anchorIndex
     * below; indexing with any of them needs a range check first.
     */
    public static byte difficulty = -1;
    public static boolean debugMode = false;
    public static boolean inPreview = false;
    public static boolean bonusActive = false;
    public static int centerX = 0;
    public static int menuSelection = 0;
    public static int menuCount = 0;
    public static int buttonCount = 0;
    /**
     * buttonLabelIds, buttonIconIds, buttonLabels and buttonStates all have five slots, so an
     * index shared across them must stay in 0..4; buttonLabels starts as five null Strings.
     */
    public static int[] buttonLabelIds = new int[5];
    public static int[] buttonIconIds = new int[5];
    public static String[] buttonLabels = new String[5];
    public static int[] buttonStates = new int[5];
    public static int infoIndex = -1;
    public static boolean cancelPressed = false;
    public static boolean boardDirty = false;
    public static int blinkTick = 0;
    public static boolean inputLocked2 = false;
    /**
     * chosenSequence and chosenItems hold five ints each, all zero at load.
     */
    private static int[] chosenSequence = new int[5];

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
    public static int anchorIndex = -1;
    public static boolean canUndo = false;
    public static boolean canRedo = false;
    public static boolean autoPlay2 = false;
    public static int choiceSelected = 0;
    public static int choiceMax = 0;

    public static boolean overflowSet = false;

    public static boolean isLastVisible = false;

    public static int menuIndex = 0;

    public static int menuPage = 0;

    /**
     * Holds 54 entries with values from 0 to 6.
     */
    static final byte[] layoutCodes = new byte[]{
        (byte) 0, (byte) 0, (byte) 3, (byte) 5, (byte) 1, (byte) 4, (byte) 1, (byte) 1, (byte) 0, (byte) 1, (byte) 2, (byte) 1, (byte) 1, (byte) 3, (byte) 2, (byte) 1, (byte) 1, (byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 1, (byte) 1, (byte) 2, (byte) 2, (byte) 0, (byte) 1, (byte) 0, (byte) 2, (byte) 2, (byte) 1, (byte) 3, (byte) 3, (byte) 2, (byte) 2, (byte) 4, (byte) 3, (byte) 0, (byte) 6, (byte) 5, (byte) 5, (byte) 4, (byte) 4, (byte) 0, (byte) 2, (byte) 3, (byte) 0, (byte) 1, (byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 1
    };

    /**
     * Evaluates to 8, the last valid index of the nine-element arrays in this class.
     */
    private static int animStep = 9 - 1;

    public static int[] buttonStates2 = new int[9];

    public static boolean animating3 = false;

    public static boolean altMode = false;

    /**
     * All nine Sprite slots start null; slotFrames and slotCounts share its length of nine.
     */
    public static Sprite[] itemPool = new Sprite[9];

    public static int[] slotFrames = new int[9];

    public static int[] slotCounts = new int[9];

    public static Bitmap currentActor = null;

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
     * The odd positions are 0 in the first five pairs and 1 in the last four. The even positions
     * go 0, 0, 9, 18, 27 and then back down through 27, 18, 9 to 0.
     */
    static final int offsetLinks[] = {0, 0, 0, 0, 9, 0, 18, 0, 27, 0, 27, 1, 18, 1, 9, 1, 0, 1};

    /**
     * Ten entries, with 1 only at indices 0, 1 and 6.
     */
    static final short countTable[] = {1, 1, 0, 0, 0, 0, 1, 0, 0, 0};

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
     * Integer.MIN_VALUE is 0x80000000, with only the sign bit set. OR-ing it into a small id makes
     * the int negative while the low bits keep the id, and x & 0x7FFFFFFF recovers the id. Because
     * the field is non-final, arrays built from it at load keep the value it had then.
     */
    public static int excludeMask = Integer.MIN_VALUE;

    /**
     * 536870912 is 0x20000000, which is bit 29 alone.
     */
    public static int flagBitHalf = 536870912;

    /**
     * -268435456 is 0xF0000000, the top four bits, so it covers both excludeMask's bit 31 and
     * flagBitHalf's bit 29.
     */
    public static int flagBitMask = -268435456;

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
     * Like dragEndY, pointerX and pointerY below, this starts at -1 rather than 0. A test against
     * -1 therefore tells the load-time value apart from a real index or coordinate of 0.
     */
    static int lastKey2 = -1;

    static int lastAction = -1;

    static private long lastInputTime = 0;

    static boolean timedOut = false;

    static int buttonHeight = 56;

    static int hintCount = 0;

    static int missCount = 0;

    static int hitCount = 0;

    static int comboBest = 0;

    static int dragEndY = -1;

    public static int pointerX = -1;
    public static int pointerY = -1;

    /**
     * extraSprites has 41 slots and actorQueue has 6, all starting null.
     */
    public static Bitmap[] extraSprites = new Bitmap[41];

    public static Bitmap[] actorQueue = new Bitmap[6];

    /**
     * A long literal of 4000; it is non-final, so it can be reassigned.
     */
    public static long bannerMs = 4000L;

    // Tables built during class initialization but never stored
    static {
        char[][] keypadLetters = {{'0'}, {'1'}, {'A', 'B', 'C', '2'}, {'D', 'E', 'F', '3'}, {'G', 'H', 'I', '4'},
                {'J', 'K', 'L', '5'}, {'M', 'N', 'O', '6'}, {'P', 'Q', 'R', 'S', '7'}, {'T', 'U', 'V', '8'},
                {'W', 'X', 'Y', 'Z', '9'}};
        int[] outlineOffsets = {-25, -55, 12, -40, 24, -35, 24, 29, 12, 39, -12, 39, -24, 29, -24, -35, -12, -40};
        boolean[] countFlags = {true, true, true, true, true, true, false, true, true, true};
        boolean[] shapeFlags = {true, true, true, false};
        int[] flaggedIds = {0x1d | excludeMask, 32, 0x2d | excludeMask, 0x23 | excludeMask, 0x24 | excludeMask, 0x25 | excludeMask, 38};
        int[][] levelGroups = {{59, 60, 61}, {62, 63}, {65, 66, 67}};
        int[] repeatedIds = {291, 291, 291, 291, 291, 291, 291, 291};
        int[] flaggedIds2 = {39, 0x28 | excludeMask, 0x24 | excludeMask, 41, 31};
        int[] pairIds = {56, 57};
        int[] softKeyIds = {89, 90, 88};
    }

}
