/*
 * Draws pieces of a game screen onto the shared canvas graphics: a paged text header with a page
 * counter and two slant marks, a pair of side arrows that alternate between two frames, a full
 * background image, and an icon centred horizontally at a computed height. The drawing reads
 * static sprite arrays and counters such as cheatCountA, cheatCountB and cursorBlinkMode.
 * drawBlinkCursor advances its own animFrame2 counter on each call, and drawCenteredIcon writes
 * its computed y into the static arrowY.
 */
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas {
    static int frameCounter;
    public static boolean soundOn;
    public static boolean musicOn;
    static Sprite[] menuSprites;
    static Sprite[] bgSprites;
    static Sprite[] buttonSprites;
    static Sprite[] textSprites;
    static Sprite[] arrowSprites;
    static Sprite[] effectSprites;
    Layer overlayLayer;
    public String[] labels;
    public int scrollOffset;
    public boolean confirmPending;
    public int[] cellValues;
    public StringBuffer textBuffer;
    public int[] stateFlags;
    public int[] stateLimits;
    public int handIndex;
    public int bonusLevel;
    public boolean finished;
    public int command;
    public int combo;
    public byte roundMode;
    public byte phase;
    public byte subState;
    public int callAmount;
    public int bonusCount;
    public int animFrame;
    public boolean cancelled;
    public String message;
    public String pageText;
    public boolean animating;
    public boolean autoPlay;
    public boolean needsRedraw;
    public boolean animating2;
    public int exitCode;
    public boolean abortRequested;
    public boolean cheatEnabled;
    public boolean autoFill;
    public boolean ended;
    static int bonusA = 0;
    static int bonusB = 0;
    static int bonusC = 0;
    public int cursorIndex;
    public int scrollValue;
    public boolean blink;
    public Sprite currentFrame = null;
    public Sprite[] frameArray;
    Layer bufferLayer = null;
    public int charIndex = 0;
    public int bonus;
    public Layer activeView;
    public int bonusBase;
    public int[] bonusYs;
    public int bankBalance;
    public int[] enemyYs;
    public int bestTime2;
    public int averageRate;
    public byte[] saveData;
    public static boolean busy;
    public static boolean savedBusy;
    static int frameTimer;
    static boolean menuReady;
    static int actionTimer;
    static boolean[] cellLocked;
    int[] menuCursors;
    int[] menuStack;
    int menuDepth;
    int cellWidth;
    int cellHeight;
    int halfHeight;
    int frameCount;
    int marqueeOffset;
    boolean busy2;
    int cachedSize;
    static int cheatCountA = 0;
    static int cheatCountB = 0;
    static int animTick = 0;
    static int baseY = 0;
    static String cheatText = "";
    static boolean cheatFlagB = false;
    static int unlockMask;
    static int menuTimer;
    static int arrowY;
    int savedX;
    int savedY;
    int animFrame2 = 0;
    boolean cursorShown = false;
    int scrollY = 0;
    static int languageIndex;
    static String currentResource;
    String[] dataFiles = {"/CZ"};
    protected static Image background;
    public static boolean quickStart;
    public static int cursorBlinkMode;
    public static Sprite[] badgeSprites;

    private void drawPageHeader(String text) {
        // The text offset grows by 14 per page index; once offsetX + 14 exceeds the first entry of
        // Sprite.lineBreaks, the text drops from y 40 to 65. For example, page index 3 gives
        // offsetX 42, and with a first break of 50 the sum 56 is past it, so y becomes 65.
        int offsetX = cheatCountB * 14;
        int offsetY = 40;
        if (offsetX + 14 > Sprite.lineBreaks[0]) {
            offsetY += 25;
        }

        textSprites[0].drawLines(GameCanvas.graphics, text, Sprite.lineBreaks, GameCanvas.getCanvasWidth() >> 1, offsetY, offsetX, 14, 17);
        // The counter shows a one-based page number over the total, so index 3 of 6 pages reads
        // "4/6".
        textSprites[0].drawText(GameCanvas.graphics, "" + (cheatCountB + 1) + "/" + cheatCountA, 104, 209, 33);
        drawSlant(0, 84, 199, 7, 16777215);
        drawSlant(1, 124, 199, 7, 16777215);
    }

    private void drawBlinkCursor() throws Exception {
        int width = GameCanvas.getCanvasWidth();
        // For a width of 240, leftX is 30 and the left arrow is drawn at 30 >> 2 = 7, while rightX
        // is 240 - 15 = 225.
        int leftX = width >> 3;
        int rightX = width - (width >> 4);
        int offset = 0;
        // The counter wraps in the range 0 to 119. Within each block of 30 ticks, the first 15
        // show one frame pair and the next 15 show the other.
        this.animFrame2 = (this.animFrame2 + 1) % 120;
        int arrowTop = (GameCanvas.getCanvasHeight() >> 1) - 10;
        if (cursorBlinkMode != 0) {
            // With animFrame2 at 20, the remainder 20 is above 14, so frames 2 and 4 are drawn. At
            // 40 the remainder is 10, so frames 3 and 5 are drawn.
            if (this.animFrame2 % 30 > 14) {
                menuSprites[2].drawFrame(GameCanvas.graphics, 2, leftX >> 2, arrowTop, 0);
            } else {
                menuSprites[2].drawFrame(GameCanvas.graphics, 3, leftX >> 2, arrowTop, 0);
            }
        }

        if (cursorBlinkMode != 0) {
            if (this.animFrame2 % 30 > 14) {
                menuSprites[2].drawFrame(GameCanvas.graphics, 4, rightX, arrowTop, 0);
                // Returning here skips the frame 5 draw below, so only one right-arrow frame is
                // drawn per call.
                return;
            }

            menuSprites[2].drawFrame(GameCanvas.graphics, 5, rightX, arrowTop, 0);
        }
    }

    private static void drawBackground() throws Exception {
        // With MIDP Graphics, an anchor of 0 is taken as top-left, so the image covers the canvas
        // from its origin.
        GameCanvas.graphics.drawImage(background, 0, 0, 0);
    }

    private void drawCursorAt(int offsetY) throws Exception {
        // Always passes false, so the cursor uses frame 9 of the badge sprite.
        drawCenteredIcon(offsetY, false);
    }

    private static void drawCenteredIcon(int offsetY, boolean flag) throws Exception {
        int itemWidth = textSprites[3].getWidth();
        int itemHeight = textSprites[3].getHeight();
        int frame;
        if (flag) {
            frame = 10;
        } else {
            frame = 9;
        }

        // Shift binds looser than minus, so this adds half of (width - height). A 40x20 item at
        // offsetY 100 gives 100 + 10 + 6 = 116. The result stays in static arrowY after the call.
        arrowY = offsetY + (itemWidth - itemHeight >> 1) + 6;
        badgeSprites[18].drawFrame(GameCanvas.graphics, frame, GameCanvas.getCanvasWidth() >> 1, arrowY, 0);
    }
}
