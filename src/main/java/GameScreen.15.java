/*
 * Runs a stage tutorial and a few related screens on a fixed 208-pixel-wide layout. advanceStage
 * picks one of three byte-coded step tables, allocates the shared static tables (cellStates,
 * clueList, clueTotals, clueRatings) and loads step 0. loadStage then turns each step's bytes into
 * TextRun clues and card pairs, and drawScreen paints backdrop, clues, cards, ratings, hint panels
 * and a paged text box from those tables. handleInput moves through steps and text pages, and
 * nextStage chains the three tables in order before leaving for state 8. A sliding message banner
 * (startMessage, drawMessage), a paged result screen (showComplete, drawResult, handleKeys) and a
 * loading bar share the same static state.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Game screen: board, message banner, hint panels and the stage tutorial pages.
public final class GameScreen extends GameCanvas {
    static int frameCounter;
    public static boolean soundOn;
    public static boolean musicOn;
    static Sprite[] bgSprites;
    static Sprite[] buttonSprites;
    static Sprite[] textSprites;
    public int[] cellValues;
    public StringBuffer textBuffer;
    public int handIndex;
    public int elapsed;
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
    public byte subState = 0;
    public int bankBalance;
    static String lastMessage;
    static boolean debugHud;
    static boolean holdFlag;
    static int actionTimer;
    public boolean animating3;
    static boolean[] cellLocked;
    int[] savedValues;
    int[] menuStack;
    int menuDepth;
    int selectedIndex = -1;
    int cellWidth;
    int cellHeight;
    int halfHeight;
    int frameCount;
    int scrollOffset;
    boolean busy;
    int cachedSize;
    static int cheatCountA = 0;
    static int cheatCountB = 0;
    static int animTick = 0;
    static String loadingText;
    static String currentResource;
    static int currentPage;
    static int pageCount;
    public static boolean exitRequested = false;
    public static int eventStep;
    public static int eventLength;
    public static int pendingStage;
    public static boolean eventActive;
    public static boolean eventDone;
    public static boolean showProgress;
    public static boolean clearScreen;
    private static int fillColor;
    private static int renderFlags;
    protected static Image background;
    protected static Graphics bufferGraphics;
    public static int centerFrame;
    /**
     * Indexed [cell][0..1], one card pair for each of the nine cells; advanceStage reallocates it,
     * so cells that loadStage does not fill stay null.
     */
    public static TextRun[][] cellStates;
    public static TextRun[] clueList;
    public static int[] clueTotals;
    public static int[] clueRatings;
    public static int visiblePanels;
    public static int highlightedPanels;
    public static int errorMask;
    /**
     * One animated panel for each of the nine cells, built by initPanels and drawn by drawPanel.
     */
    public static isLoaded[] buttons = new isLoaded[9];
    public static int[] panelModes = new int[9];
    public static int[] panelPalettes = new int[9];
    public static Sprite activeMessage = null;
    public static boolean fastMode = false;
    public static boolean messageClosing;
    public static boolean twoLineMessage = false;
    public static int messageTick;
    public static String messageText;
    public static String messageSubtext;
    public static String messageExtra;
    public static int messageOffset;
    public static int messageSteps;
    /**
     * Per-panel defaults read by panelOffset: rowOffsets is added to badge sprite 37 to pick the
     * panel sprite, colOffsets is the default palette and dirFlags is the default transform; entry
     * 0 is replaced by the player's instance values.
     */
    static final int[] rowOffsets = {0, 2, 0, 2, 0, 2, 0, 2, 0};
    static final int[] colOffsets = {0, 0, 1, 0, 3, 2, 0, 2, 0};
    static final int[] dirFlags = {0, 1, 0, 1, 0, 1, 0, 0, 1};
    /**
     * Pairs of x,y offsets added to the cellX pair of the same panel: labelOffsets places the
     * panel name and countOffsets places its clue total.
     */
    static final int[] labelOffsets = {0, 6, 0, 0, 4, 12, 0, 0, 0, 0, 0, 0, 0, 0, -6, 12, 0, 0};
    static final int[] countOffsets = {1, -29, 2, -36, 27, -25, 5, 31, 7, 29, -7, 31, -7, 31, -25, -24, -6, -38};
    /**
     * Pairs per panel: the even entry is the animation started (and restarted on finish), the odd
     * entry is OR-ed into the panel mode.
     */
    static final int[] panelAnimations;
    public static boolean resumeStage;
    public static boolean clearPending;
    static final short[][] resourceIds;
    public static byte[][] firstStageClues;
    public static byte[][] secondStageClues;
    public static byte[][] thirdStageClues;
    public static int headerOffset;
    static int stepIndex;
    static int clueIndex;
    static String stageTitle;
    static byte[][] activeStages;
    static byte[][] cellCodes;
    static final int[] cellX;
    static final int[] cellXAlt;
    static final int[] cellXBase;
    static final int[] ratingPositions;
    public static Sprite[] badgeSprites;
    public static Sprite[] extraImages;
    public static String pageTitle;
    static int nextState;
    static int returnState;
    private static int stageGroup;
    private static int stageVariant;

    /**
     * Groups digits only from five digits up. Example: 1234567 has length 7, so j=4 gives
     * "1234"+sep+"567", then j=1 gives "1"+sep+"234"+sep+"567"; inserting right to left keeps the
     * earlier indexes valid. Negative values are always below 10000 and come back unchanged.
     */
    private static String formatThousands(int value) {
        String s = "" + value;
        if(value < 10000)
            return s;
        for(int j = s.length() - 3; j > 0; j -= 3)
            s = s.substring(0, j) + getSuffix() + s.substring(j);
        return s;
    }

    private static void setFillColor(int color) {
        // The mask drops the top byte, so the negative ARGB-style constants used by drawPanel
        // reach fillClippedRect as plain 24-bit RGB.
        fillColor = color & 0xffffff;
    }
    private static void fillClippedRect(int x, int y, int w, int h) {
        int fill = fillColor;
        // The current clip is saved so the fill can be limited to its overlap with the requested
        // rectangle and the clip restored afterwards.
        int cx = GameCanvas.getClipX(), cy = GameCanvas.getClipY(), cw = GameCanvas.getClipWidth(), ch = GameCanvas.getClipHeight();
        int x2 = x < cx ? cx : x;
        int y2 = y < cy ? cy : y;
        int w2 = x + w < cx + cw ? x + w : cx + cw;
        int h2 = y + h < cy + ch ? y + h : cy + ch;
        GameCanvas.graphics.setClip(x2, y2, w2 - x2, h2 - y2);
        // The previous draw colour is put back after the fill, so callers keep whatever colour
        // they had set.
        int old1 = GameCanvas.getColor();
        GameCanvas.graphics.setColor(fill);
        GameCanvas.graphics.fillRect(x, y, w, h);
        GameCanvas.graphics.setColor(old1);
        GameCanvas.graphics.setClip(cx, cy, cw, ch);
    }
    private static void ensureBackBuffer(int w, int h) {
        // Created only once; later calls keep the first image and its Graphics whatever size they
        // ask for.
        if(background == null)
            background = Image.createImage(w, h);
        if(bufferGraphics == null)
            bufferGraphics = background.getGraphics();
    }

    private static void initPanels() {
        for(int i = 0; i < 9; i++) {
            // panelOffset must run first: it fills panelModes and panelPalettes for this panel,
            // which the second loop and drawPanel read.
            int k = panelOffset(i);
            int j = i;
            buttons[i] = new isLoaded();
            buttons[i].setSprite(badgeSprites[37 + k]);
            buttons[i].setAnimation(panelAnimations[j * 2 + 0], -1);
            buttons[i].setMode(0 | panelAnimations[j * 2 + 1]);
            buttons[i].setPosition(cellX[i * 2 + 0] + 0, cellX[i * 2 + 1]);
        }

        // Sets each panel's transform from panelModes; panel 0 takes the player's mode directly,
        // which is the same value panelOffset stored for it.
        for(int i = 0; i < 9; i++) {
            int v = panelModes[i];
            if(i == 0)
                v = getInstance().playerMode;
            buttons[i].getSprite().setTransform(v);
        }

    }

    private static int panelOffset(int i) {
        // Returns the offset from badge sprite 37 for panel i. Example: panel 1 has rowOffsets 2,
        // so it uses sprite 39; panel 0 uses hintA - 5 from the instance.
        int l;
        if(i != 0) {
            l = rowOffsets[i];
            panelModes[i] = (byte)dirFlags[i];
            panelPalettes[i] = (byte)colOffsets[i];
        } else {
            // The defaults written here are overwritten two lines below by the instance's
            // playerMode and hintD.
            panelModes[i] = (byte)dirFlags[i];
            panelPalettes[i] = (byte)colOffsets[i];
            l = getInstance().hintA - 5;
            panelModes[i] = getInstance().playerMode;
            panelPalettes[i] = getInstance().hintD;
        }
        return l;
    }

    private static void showMessage(String text, Sprite sprite) {
        // Shortcut for a banner at the default height (offset 0) and 8 steps, which gives an
        // opening phase of 10 ticks.
        startMessage(text, 0, 8, sprite);
    }

    private static void startMessage(String text, int offsetY, int steps, Sprite font) {
        // fastMode set to true is what makes drawMessage animate and draw; drawMessage clears it
        // once the banner has closed.
        activeMessage = font;
        fastMode = true;
        messageClosing = false;
        messageTick = 0;
        messageText = text;
        messageOffset = offsetY;
        // The text is measured here, once, with the sprite that drawMessage later draws it with.
        activeMessage.measure(messageText);
        messageSteps = steps;
    }

    private static void drawMessage(Graphics g) {
        Sprite smallFont = badgeSprites[18];
        if(!fastMode)  return;
        // The tick rises to the duration, then the banner flips to closing and the tick falls
        // below zero, which ends the message. Example: 8 steps gives duration 10 (20 for a
        // two-line message), so one message lasts about 22 frames, or 42.
        if(messageClosing) {
            messageTick--;
            if(messageTick < 0) {
                messageTick = 0;
                fastMode = false;
            }
        } else {
            messageTick++;
            int duration = messageSteps + 1 + 1;
            if(twoLineMessage)
                duration <<= 1;
            if(messageTick > duration) {
                messageTick = duration;
                messageClosing = true;
            }
        }
        // The vertical centre of the banner: 75 pixels plus the requested offset.
        int top = 65 + messageOffset + 10;
        // Only tick 0 lands here: k2 is 0, so the two edge frames sit half a screen width outside
        // the left and right borders.
        if(messageTick < 1) {
            int k2 = messageTick * 104 / 1;
            // Palette 3 is used in state 34, the tutorial state set by advanceStage; every other
            // state uses palette 1.
            if(GameCanvas.screenState == 34) smallFont.setPalette(3);
            else smallFont.setPalette(1);
            int l2 = GameCanvas.screenWidth() >> 1;
            smallFont.drawFrame(g, 6, k2 - l2, top - 1, 1);
            smallFont.drawFrame(g, 7, l2 + GameCanvas.screenWidth() - k2, top, 1);
        } else {
            int k2;
            // The band grows from 0 at tick 1 to its 15-pixel cap at tick 2, 30 pixels for
            // two-line messages, and is filled across the full 208-pixel width.
            if((k2 = (messageTick - 1) * 104 / 1) > 15)
                k2 = 15;
            if(twoLineMessage)
                k2 <<= 1;
            g.setColor(12296);
            g.fillRect(0, top - k2, 208, k2 << 1);
            if(GameCanvas.screenState == 34) smallFont.setPalette(3);
            else smallFont.setPalette(1);
            smallFont.drawFrame(g, 6, (GameCanvas.screenWidth() >> 1) + 0, top - k2, 1);
            smallFont.drawFrame(g, 7, (GameCanvas.screenWidth() >> 1) + 0, top + k2 - 1, 1);
        }
        // Text appears only once the band is open (tick above 2). On two-line messages the subtext
        // waits for tick 22 while opening and stays while closing, and the extra line shows only
        // while closing below tick 35.
        if(messageTick > 2) {
            if(twoLineMessage) {
                activeMessage.setPalette(4);
                // messageExtra is compared by reference with the " " literal; when it matches, the
                // subtext moves down into the lower slot, since no extra line is drawn.
                if(!messageClosing && messageTick > 22 || messageClosing)
                    if(messageExtra == " ")
                        activeMessage.drawString(g, messageSubtext, 104, top + 5, 3);
                    else
                        activeMessage.drawString(g, messageSubtext, 104, top - 5, 3);
                if(messageClosing && messageTick < 35 && messageExtra != " ")
                    activeMessage.drawString(g, messageExtra, 104, top + 15, 3);
            } else {
                activeMessage.setPalette(0);
                activeMessage.drawString(g, messageText, 104, top - 2, 3);
            }
        }
    }

    private static void drawBackdrop(Graphics g) {
        // Clipped to the top 125 rows; the area below belongs to the header and text box that
        // drawScreen paints.
        g.setClip(0, 0, GameCanvas.screenWidth(), 125);
        // States 33 and 34, or state 27 reached from 33, shift badges 15 and 16 left from x 104 to
        // x 93 and 91; the frames drawn and their y positions are the same in both branches.
        if(GameCanvas.screenState != 33 && GameCanvas.screenState != 34 && (GameCanvas.screenState != 27 || returnState != 33)) {
            badgeSprites[14].drawFrame(g, 0, 88, -34, 0);
            badgeSprites[14].drawFrame(g, 1, 88, 133 - 2, 0);
            badgeSprites[15].setPalette(1);
            badgeSprites[15].drawFrame(g, 0, 104, 66, 0);
            badgeSprites[16].drawFrame(g, 0, 104, 62, 0);
        } else {
            badgeSprites[14].drawFrame(g, 0, 88, -34, 0);
            badgeSprites[14].drawFrame(g, 1, 88, 133 - 2, 0);
            badgeSprites[15].setPalette(1);
            badgeSprites[15].drawFrame(g, 0, 93, 66, 0);
            badgeSprites[16].drawFrame(g, 0, 91, 62, 0);
        }
        g.setClip(0, 0, GameCanvas.screenWidth(), GameCanvas.screenHeight());
    }

    private static void clearTables() {
        // Drops the stage tables; advanceStage allocates new ones, and the drawing methods need
        // them to be set again before they run.
        cellStates = (TextRun[][]) null;
        clueList = null;
        clueRatings = null;
    }
    private static void drawClues(Graphics g) {
        // Centres the row on x 104 in 22-pixel steps. Example: 5 clues start at 104 - 2*22 = 60
        // and use 60, 82, 104, 126 and 148; hidden clues take no slot.
        int j = 104 - (clueList.length >> 1) * 22;
        for(int i = 0; i < clueList.length; i++) {
            TextRun run;
            if((run = clueList[i]) != null && run.isVisible()) {
                // Face-up clues use frame rank*4+suit of sprite 21; face-down clues use frame 3 of
                // sprite 22. Raised clues sit 5 pixels higher.
                int l = run.isFaceUp() ? run.rank * 4 + run.suit : 3;
                int i1 = run.isRaised() ? -5 : 0;
                int k = run.isFaceUp() ? 21 : 22;
                badgeSprites[k].drawFrameTransformed(g, l, j, 59 + i1, 0, 0, 0);
                j += 22;
            }
        }

    }
    /**
     * With flag true only face-up cards are drawn, at the cellXAlt positions, with style 1 if they
     * carry flag 2 and 0 otherwise. With flag false only face-down cards are drawn, at cellXBase,
     * in style 2. Null cards are skipped.
     */
    private static void drawCells(Graphics g, boolean flag) {
        for(int i = 0; i < 9; i++) {
            int v = -1;
            TextRun prev = null;
            for(int c = 0; c < 2; c++) {
                int vx = cellXBase[i * 2 + 0];
                int vy = cellXBase[i * 2 + 1];
                TextRun run = cellStates[i][c];
                int st = -1;
                if(flag && run != null && run.isFaceUp()) {
                    vx = cellXAlt[i * 2 + 0];
                    vy = cellXAlt[i * 2 + 1];
                    if(run.hasFlag(2))
                        st = 1;
                    else
                        st = 0;
                } else if(!flag && run != null && !run.isFaceUp())
                    st = 2;
                if(st != -1) {
                    // The second card of a pair is pushed right by one card-frame width, plus a
                    // pixel for each selected card of the pair, so the two do not overlap.
                    if(c != 0) {
                        vx += v == 2 ? badgeSprites[22].frameWidth(5) : badgeSprites[22].frameWidth(0);
                        if(run.isSelected())
                            vx++;
                        if(prev != null && prev.isSelected())
                            vx++;
                    } else if(run.isSelected())
                        vx--;
                    // A selected card gets a yellow box one pixel larger than the card frame on
                    // every side, drawn under it.
                    if(run.isSelected()) {
                        GameCanvas.setDrawColor(0x00FFFF00);
                        g.fillRect(vx - (badgeSprites[22].frameWidth(0) >> 1) - 1, vy - (badgeSprites[22].frameHeight(0) >> 1) - 1, badgeSprites[22].frameWidth(0) + 2, badgeSprites[22].frameHeight(0) + 2);
                    }
                    // A face-down second card moves back by half a back-frame width, so it partly
                    // overlaps its partner.
                    if(c == 1 && st == 2)
                        vx -= badgeSprites[22].frameWidth(5) * 1 / 2;
                    drawCellState(g, run, st, vx, vy);
                    // A face-down first card ends the pair, so a face-down pair shows as a single
                    // back.
                    if(st == 2)
                        break;
                }
                // Tracked even when nothing was drawn, so prev and v always describe the card just
                // before this one.
                v = st;
                prev = run;
            }

        }

    }
    private static void drawCellState(Graphics g, TextRun run, int mode, int x, int y) {
        if(run == null || !run.isVisible())
            return;
        Sprite cell = badgeSprites[22];
        Sprite num = badgeSprites[23];
        Sprite suit = badgeSprites[24];
        switch(mode) {
            case 0: 
            case 1: 
                cell.drawFrameTransformed(g, 0 + mode, x, y, 0, 0, 0);
                // Suits 1 and 2 use number palette 1 and the others palette 0; the number sits 5
                // pixels above the centre and the suit 6 below.
                if(run.suit == 2 || run.suit == 1)
                    num.setPalette(1);
                else
                    num.setPalette(0);
                num.drawFrameTransformed(g, run.rank, x, y - 6 + 1, 0, 0, 0);
                suit.drawFrameTransformed(g, run.suit, x, y + 6, 0, 0, 0);
                break;

            case 2: 
                // Mode 2 is the card back, frame 5, with no number or suit.
                cell.drawFrameTransformed(g, 5, x, y, 0, 0, 0);
                break;
        }
    }

    /**
     * Needs clueRatings from advanceStage; each cell's rating value is used directly as a frame of
     * bgSprites[0].
     */
    private static void drawValues(Graphics g) {
        for(int i = 0; i < 9; i++) {
            int x = ratingPositions[i * 2 + 0];
            int y = ratingPositions[i * 2 + 1];
            textSprites[0].setPalette(0);
            bgSprites[0].drawFrame(g, clueRatings[i], x, y, 0);
        }

        // centerFrame is drawn as one extra frame at the top centre (104, 39).
        bgSprites[0].drawFrame(g, centerFrame, 104, 39, 0);
    }

    private static void drawPanel(Graphics g, int i, boolean flag) {
        // visiblePanels, highlightedPanels and errorMask are bit sets indexed by panel number, so
        // bit i belongs to buttons[i].
        if((visiblePanels & 1 << i) == 0)
            return;
        // A highlighted panel uses the sprite's last palette; otherwise it uses the palette
        // panelOffset stored.
        if((highlightedPanels & 1 << i) != 0)
            buttons[i].getSprite().setPalette(buttons[i].getSprite().paletteCount - 1);
        else
            buttons[i].getSprite().setPalette(panelPalettes[i]);
        buttons[i].getSprite().setTransform(panelModes[i]);
        // Passing flag true freezes update but still advances one frame. A finished animation
        // restarts from its panelAnimations entry, so panels loop forever.
        if(!flag)
            buttons[i].update();
        buttons[i].advance(1);
        if(buttons[i].isFinished()) {
            int x = panelAnimations[i * 2 + 0];
            buttons[i].setAnimation(x + 0, -1);
        }
        int px = cellX[i * 2 + 0] + labelOffsets[i * 2 + 0];
        int py = cellX[i * 2 + 1] + labelOffsets[i * 2 + 1];
        String s = getString(155 + i);
        textSprites[0].measure(s);
        int w = Sprite.textWidth() + 2;
        int h = Sprite.textHeight() + 2;
        // The label backdrop colour has a set priority: error first, then highlight, then the
        // normal colour.
        if((errorMask & 1 << i) != 0)
            setFillColor(-1342177536);
        else if((highlightedPanels & 1 << i) != 0)
            setFillColor(-1346651205);
        else
            setFillColor(-1356241759);
        if(i == 3)
            px += 4;
        if(i == 7)
            px -= 4;
        // The backdrop is the label's measured size plus 2 pixels each way, centred on px and
        // ending at py. Panels 3 and 7 move 4 pixels inward first.
        fillClippedRect(px - (w >> 1), py - h + 1, w, h);
        textSprites[0].drawString(g, s, px, py, 33);
    }

    private static void drawPanelCount(Graphics g, int i) {
        // Totals of zero or less draw nothing, so cells without a clue total stay blank.
        if(clueTotals[i] > 0) {
            int px = cellX[i * 2 + 0] + countOffsets[i * 2 + 0];
            int py = cellX[i * 2 + 1] + countOffsets[i * 2 + 1];
            textSprites[0].setPalette(0);
            textSprites[0].drawString(g, formatCount(clueTotals[i]), px, py, 33);
        }
    }

    private static String formatCount(int v) {
        return buildFileName(v);
    }

    private static void drawHeader(Graphics g, int mode, int title2, int title1) {
        badgeSprites[18].setPalette(mode);
        badgeSprites[18].drawFrame(g, 0, 104, 84, 0);
        // Passing -1 as title1 draws only the header frame. Otherwise title1 is drawn centred at y
        // 145, after title2 has been measured with textSprites[3].
        if(title1 > -1) {
            textSprites[3].measure(getString(title2));
            Sprite font1 = textSprites[0];
            String titleText = getString(title1);
            font1.setPalette(0);
            font1.drawString(g, titleText, (GameCanvas.screenWidth() >> 1) + 0, 145, 3);
        }
    }

    private static int ratingStars(int v) {
        // Maps a total to a rating frame. Example: 80 or more gives 3, 40 gives 2, 20 gives 1, 10
        // gives 4 and zero or negative gives 0; advanceStage seeds totals 10 and 20, which become
        // 4 and 1.
        if(v >= 80)
            return 3;
        if(v >= 40)
            return 2;
        if(v >= 20)
            return 1;
        if(v > 0)
            return 4;
        return 0;
    }

    private void resetLevel() {
        setMenuIndices(-1, -1);
        startStage(pendingStage);
        setState(26);
    }

    private void drawProgress() throws Exception {
        if(showProgress) {
            GameCanvas.graphics.setClip(0, 0, 208, 208);
            if(clearScreen) {
                GameCanvas.graphics.setColor(0);
                GameCanvas.graphics.fillRect(0, 0, 208, 208);
            }
            if(showProgress) {
                // The bar length is scaled to 104 pixels over eventLength - 1 steps, so
                // eventLength must be at least 2. Example: eventLength 11 and step 5 give 104*5/10
                // = 52.
                int v = 104 * eventStep / (eventLength - 1);
                if(v > 104)
                    v = 104;
                drawProgressBar(v, 104);
                // The loading text disappears once the bar is full.
                if(loadingText != null && v < 104)
                    textSprites[0].drawString(GameCanvas.graphics, new StringBuffer().append(loadingText).append("...").toString(), GameCanvas.screenWidth() >> 1, 182, 3);
            }
        }
    }

    private void tickTimer() {
        runStage();
        // eventActive is cleared before the switch, so the move to nextState happens once even if
        // eventDone stays set.
        if(eventActive && eventDone) {
            eventActive = false;
            setState(nextState);
        }
    }

    private void openMenu() {
        resetAndOpenMenu(126);
        needsRedraw = true;
        SoundPlayer.stopAll();
        setState(28);
    }

    private void loadSafely() {
        try {
            // A failure is only printed; the soft keys below are drawn whether or not the reload
            // worked.
            reloadResources();
        }
        catch(Exception e) {
            System.out.println("Error : " + e.getMessage());
        }
        drawSoftKeysQuietly();
    }

    private void showComplete() {
        // The result screen starts on page 1 of 55; its pages count from 1, while tutorial pages
        // count from 0.
        currentPage = 1;
        pageCount = 55;
        // Draws into the back buffer, so ensureBackBuffer must already have run; the three button
        // frames are skipped until all three sprites are loaded.
        if(buttonSprites[6] != null && buttonSprites[7] != null && buttonSprites[5] != null) {
            buttonSprites[6].drawFrame(bufferGraphics, 0, GameCanvas.screenWidth() >> 1, 76, 0);
            buttonSprites[7].drawFrame(bufferGraphics, 0, GameCanvas.screenWidth() >> 1, 76, 0);
            buttonSprites[5].drawFrame(bufferGraphics, 0, 104, 74, 0);
        }
        setMenuIndices(-1, 5);
        setState(44);
    }

    private void drawResult() {
        // The back buffer is copied first, so everything below paints over it.
        GameCanvas.graphics.drawImage(background, 0, 0, 0);
        try {
            drawTitle(getString(45));
        }
        catch(Exception _ex) { }
        textSprites[3].setPalette(4);
        // Each page has two strings: 372 + 2p - 1 is its heading and 372 + 2p its body. Example:
        // page 1 uses 373 and 374, page 55 uses 481 and 482.
        textSprites[3].drawString(GameCanvas.graphics, getString(372 + ((currentPage << 1) - 1)), 104, 52, 33);
        // Letter spacing is widened by 2 only for the body text and put back afterwards, so other
        // users of textSprites[0] keep their spacing.
        textSprites[0].setSpacing(textSprites[0].getSpacing() + 2);
        pageTitle = textSprites[0].wrap(getString(372 + (currentPage << 1)), 190);
        textSprites[0].measure(pageTitle);
        textSprites[0].setPalette(0);
        textSprites[0].drawString(GameCanvas.graphics, pageTitle, 104, 114, 3);
        textSprites[0].setSpacing(textSprites[0].getSpacing() - 2);
        drawSlant(0, 74, 198, 7, 0xffffff);
        textSprites[0].drawString(GameCanvas.graphics, new StringBuffer().append("").append(currentPage).append("/").append(pageCount).append("").toString(), 104, 201, 3);
        drawSlant(1, 134, 198, 7, 0xffffff);
        drawSoftKeysQuietly();
    }

    private void handleKeys() {
        int k = GameCanvas.readKey();
        // Keys 4 and 12 go to the next page, and keys 3 and 10 to the previous one; each wraps
        // around the ends, from pageCount to 1 and from 1 to pageCount.
        if(k == 4 || k == 12)
            if(currentPage < pageCount)
                currentPage++;
            else
            if(currentPage == pageCount)
                currentPage = 1;
        if(k == 3 || k == 10)
            if(currentPage > 1)
                currentPage--;
            else
            if(currentPage == 1)
                currentPage = pageCount;
        // Key 19 leaves the screen: it resumes the game when exitRequested is set, otherwise it
        // returns to returnState, and returning to state 8 first sets exitCode 5 and resumeStage.
        if(k == 19)
            if(exitRequested)
                resumeGame();
            else {
                if(returnState == 8) {
                    exitCode = 5;
                    resumeStage = true;
                }
                setState(returnState);
            }
    }

    private static byte highNibble(byte b) {
        // Returns the upper four bits, with 7 mapped to -1. Example: 0x35 gives 3 and 0x75 gives
        // -1.
        return (byte)((b >> 4 & 0xf) == 7 ? -1 : b >> 4 & 0xf);
    }

    private static byte decodeDigit(byte b) {
        // Takes the low four bits minus 2, with 1 mapped to 12 and 0 mapped to -1. Example: low
        // nibble 5 gives 3, 14 gives 12 and 1 gives 12.
        byte v = (byte)(b & 0xf);
        b = (byte)(v - 2);
        if(b == -1)
            b = 12;
        if(b == -2)
            b = -1;
        return b;
    }

    private static boolean isValidCell(byte b) {
        // The byte 127 marks an empty clue slot; loadStage makes such clues hidden and face down.
        if(b == 127)
            return false;
        return true;
    }

    private void advanceStage() {
        // Only groups 0 to 2 are mapped; afterwards (group, variant) is one of (0,0), (0,1) or
        // (1,0), which selects the resourceIds entry and one of the three step tables.
        // headerOffset gives header text 519, 521 or 523.
        if(stageGroup == 0) {
            stageVariant = 0;
            stageGroup = 0;
            activeStages = firstStageClues;
            headerOffset = 0;
        } else if(stageGroup == 1) {
            stageVariant = 1;
            stageGroup = 0;
            activeStages = secondStageClues;
            headerOffset = 2;
        } else if(stageGroup == 2) {
            stageVariant = 0;
            stageGroup = 1;
            activeStages = thirdStageClues;
            headerOffset = 4;
        }
        try {
            // Failures to open the resource are ignored, so the stage still loads from the static
            // tables.
            GameCanvas.openResource(currentResource, 1, resourceIds[stageGroup][stageVariant]);
        }
        catch(Exception _ex) { }
        // New tables on every stage, so cells the new stage does not load are null and drawCells
        // skips them.
        clueRatings = new int[9];
        clueTotals = new int[9];
        cellStates = new TextRun[9][2];
        clueList = new TextRun[5];
        stepIndex = 0;
        clueIndex = 0;
        // Only variant 0 has totals: cells 0 and 2 get 10 and 20, which ratingStars turns into 4
        // and 1, while variant 1 keeps all ratings at 0.
        if(stageVariant == 0) {
            clueTotals[0] = 10;
            clueTotals[2] = 20;
        }
        for(int i = 0; i < 9; i++)
            if(stageVariant == 0)
                clueRatings[i] = ratingStars(clueTotals[i]);
        // Step 0 is loaded before the switch to state 34, and countPages must follow stageTitle,
        // since it lays out that text.
        loadStage(stepIndex);
        setState(34);
        stageTitle = getStageText(clueIndex);
        setMenuIndices(4, -1);
        countPages();
    }

    private void drawScreen() {
        // Order matters: the top area (backdrop, sign, clues, cards, panels) is drawn under a
        // 125-row clip, then the clip moves to the lower 83 rows for the header and paged text.
        drawBackdrop(GameCanvas.graphics);
        bgSprites[8].drawFrameTransformed(GameCanvas.graphics, 0, 106, 20, 0, 0, 0);
        drawClues(GameCanvas.graphics);
        // Variant 0 shows cards: in group 0 before step 6 only face-down backs, otherwise face-up
        // cards with their ratings. Variant 1 shows no cards.
        if(stageVariant == 0) {
            if(stageGroup == 0 && stepIndex < 6)
                drawCells(GameCanvas.graphics, false);
            else {
                drawCells(GameCanvas.graphics, true);
                drawValues(GameCanvas.graphics);
            }
        }
        // Panels 0, 2 and 7 are the only ones made visible, and the bits stay set in
        // visiblePanels.
        for(int i = 0; i < 9; i++)
            if(i == 0 || i == 2 || i == 7) {
                visiblePanels |= 1 << i;
                drawPanel(GameCanvas.graphics, i, false);
                drawPanelCount(GameCanvas.graphics, i);
            }

        if(stageVariant == 0 && stageGroup == 0)
            extraImages[3].drawFrameTransformed(GameCanvas.graphics, 5, 176, 66, 0, 0, 0);
        GameCanvas.graphics.setClip(0, 125, 208, 83);
        // The back buffer copy is at once covered by the black fill, which clears the text area on
        // each frame.
        GameCanvas.graphics.drawImage(background, 0, 0, 0);
        GameCanvas.graphics.setColor(0);
        GameCanvas.graphics.fillRect(0, 125, 208, 83);
        drawHeader(GameCanvas.graphics, 1, 512, 519 + headerOffset);
        try {
            drawPager();
        }
        catch(Exception _ex) { }
        // The next arrow shows on every step but the last; the counter below is 1-based, as in
        // "3/7".
        if(stepIndex < activeStages.length - 1)
            bgSprites[0].drawFrame(GameCanvas.graphics, 24, 119, 202, 0);
        textSprites[0].drawString(GameCanvas.graphics, new StringBuffer().append(stepIndex + 1).append("/").append(activeStages.length).toString(), 104, 210, 33);
        try {
            drawSoftKeys();
        }
        catch(Exception _ex) { }
    }

    private void handleInput() {
        int k = GameCanvas.readKey();
        setMenuIndices(4, -1);
        // Key 18 or the platform back key opens state 27 and sets returnState so it can come back
        // to state 34, with every renderFlags bit set.
        if(k != 18 && !GameCanvas.backPressed) {
            if(k == 12 || k == 4 || k == 5 || k == 11) {
                // Advance keys move to the next step and start its text at page 0. On the last
                // step only keys 5 and 11 go on to the next stage.
                if(stepIndex != activeStages.length - 1) {
                    stepIndex++;
                    loadStage(stepIndex);
                    stageTitle = getStageText(stepIndex);
                    countPages();
                } else if(k == 5 || k == 11)
                    nextStage();
            } else if(k == 8 || k == 1) {
                // Keys 8 and 1 page up and keys 14 and 2 page down, kept within 0 to pageCount -
                // 1.
                if(currentPage > 0) currentPage--;
            } else if((k == 14 || k == 2) && currentPage < pageCount - 1)
                currentPage++;
        } else {
            returnState = 34;
            setState(27);
            renderFlags |= 0xffffffff;
            renderFlags |= 4;
        }
    }

    private void nextStage() {
        // Chains the tables: (0,0) goes to group 1, which advanceStage maps to the second table,
        // and (0,1) goes to group 2, the third table. From group 1 it leaves for state 8 with
        // exitCode 5.
        if(stageGroup == 0) {
            if(stageVariant == 0)
                stageGroup = 1;
            else
                stageGroup = 2;
            advanceStage();
            return;
        }
        returnState = -1;
        resumeStage = false;
        clearPending = false;
        exitCode = 5;
        needsRedraw = true;
        setState(8);
    }

    private static void loadStage(int i) {
        // Bytes 0 to 4 of step row i become the five clues; a 127 byte makes a hidden, face-down
        // clue.
        for(int j = 0; j < 5; j++) {
            clueList[j] = new TextRun(decodeDigit(activeStages[i][j]), highNibble(activeStages[i][j]));
            clueList[j].setVisible(isValidCell(activeStages[i][j]));
            clueList[j].setFaceUp(isValidCell(activeStages[i][j]));
        }

        int k = 0;
        boolean flag = false;
        // Cards are face up only in variant 0, and in group 0 only at step 6. This uses stepIndex,
        // not i, so callers must set stepIndex to i first, as advanceStage and handleInput do.
        if(stageVariant == 0 && (stageGroup != 0 || stepIndex == 6))
            flag = true;
        // Cell 0 always gets a pair, and cells 2 and 7 only in group 0; each pair reads the next
        // two bytes of cellCodes[i], so a row needs 6 bytes in group 0 and 2 otherwise.
        for(int l = 0; l < 9; l++)
            if(l == 0 || stageGroup == 0 && (l == 2 || l == 7)) {
                cellStates[l][0] = new TextRun(decodeDigit(cellCodes[i][k]), highNibble(cellCodes[i][k]));
                cellStates[l][0].setFaceUp(flag);
                cellStates[l][0].setVisible(true);
                k++;
                cellStates[l][1] = new TextRun(decodeDigit(cellCodes[i][k]), highNibble(cellCodes[i][k]));
                cellStates[l][1].setFaceUp(flag);
                cellStates[l][1].setVisible(true);
                k++;
            }

    }

    private static String stageTitleText() {

        GameCanvas.getText(489);
        // Example: group 0 variant 1 gives text 490 + 2 = 492; group 3 or variant 2 gives the
        // shared text 489.
        if(stageGroup != 3 && stageVariant != 2)
            return GameCanvas.getText(490 + (stageGroup * 3 + stageVariant + 1));
        return GameCanvas.getText(489);

    }

    private static boolean isReady() {
        return true;
    }

    // Four text lines fit on one tutorial page.
    private static void countPages() {
        // Rounds the line count up to whole pages and resets to the first page. Example: 9 lines
        // at width 194 give 3 pages, 8 give 2, and empty text gives 0.
        currentPage = 0;
        short lines = textSprites[0].layoutLines(stageTitle, 194)[0];
        int pages = lines / 4;
        pageCount = lines % 4 == 0 ? pages : pages + 1;
    }
    private void drawPager() throws Exception {
        // x1 is the y position just below the header frame; the up arrow sits there and the down
        // arrow 13 pixels above the screen bottom.
        int x1 = 125 + badgeSprites[18].frameHeight(0) + 3;
        int cont = GameCanvas.screenHeight() - 13;
        int p = currentPage;
        if(currentPage > 0 && currentPage < pageCount)
            drawSlant(2, 2, x1, 7, 0xffffff);
        if(currentPage >= 0 && currentPage < pageCount - 1)
            drawSlant(3, 2, cont, 7, 0xffffff);
        // Page p starts at wrapped line p*4, and four lines are drawn below the up arrow.
        int tmpPage = p * 4;
        drawWrappedLabel(textSprites[0], 0, stageTitle, 14, x1 + 5, 194, 46, tmpPage, 4, 20);
    }
}
