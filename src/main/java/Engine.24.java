/*
 * Runs menu and level-flow logic for a MIDP game, on top of static state shared through Rng. List
 * menus are built by setItems from flag words, moved by handleNavigation or moveCursor2, and drawn
 * by drawMenuItems, drawListItems or drawTicker, all reading the same optionIndex, scrollTop,
 * itemCount and visibleCount. The update steps never paint directly. They set bits in dirtyMask,
 * and paintScreen, drawProgressBar and drawTicker test and clear those bits on a later frame. The
 * state handlers finish with setState. Before state 27 they set flags2 bit 13, and on the way back
 * in startLevelSelect and enterLevel read that bit to skip their fresh-entry setup.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Engine extends Rng {
    public static boolean musicEnabled;
    static int currentLevel2;
    static int frameCounter2;
    static GloftMHM2 midlet;
    static Bitmap[] hudSprites;
    static Bitmap[] hudSprites2;
    static Bitmap[] fonts;
    static Bitmap[] itemIcons;
    static Bitmap[] bitmapsUnits;
    public static boolean soundOn;
    public int selectedIndex;
    public int baseIndex;
    public byte phase;
    public static Table gameState;
    public boolean dirty;
    public int animFrame4;
    public boolean needsRedraw;
    public boolean cancelled2;
    public boolean demoMode;
    static int demoIndex;
    static boolean animating2;
    static int cardWidth;
    public boolean bossDefeated;
    public int menuHeight;
    public byte cursorY = 0;
    public byte defaultLane = -1;
    public byte defaultSlot = -1;
    public byte cursorA = -1;
    public byte cursorB = -1;
    public int[] scores2;
    public int counter;
    public int bonus;
    static int frameCounter;
    static int cooldown;
    int lastY;
    int retryCount;
    static boolean autoScroll2;
    static boolean canceled;
    int[] item_lst;
    int item_num;
    int key_num;
    Painter[] obj_lst;
    short[] unit_lst;
    int fadeLevel = 7;
    static String mainMessage;
    static String hintText2;
    static String creditText;
    static boolean acc_key;
    static String errorText;
    static boolean showHint;
    static byte animFrame5;
    static int numUnlocked;
    static boolean cheatsDisabled;
    public static boolean bonusActive;
    public static int dragY;
    public static int dragSpeed;
    public static int dragOffset;
    public static boolean debugMode2;
    public static boolean rightHeld;
    public static boolean overlayOn;
    public static boolean clearScreen;
    public static int flags2;
    public static byte[] bestStars;
    public static boolean autoMode;
    private static int attempts;
    private static int elapsedTime;
    private static int worldIndex;
    private static int levelIndex;
    private static int cursorLast;
    /**
     * Bit set of pending redraw work: update methods OR bits in, painters test and clear them. Bit
     * 6 means the footer was rendered into backBuffer2 and must be copied to screen, and
     * paintScreen copies the buffer while bit 0 or bit 6 is set.
     */
    private static int dirtyMask;
    protected static Image backBuffer2;
    protected static Graphics backGraphics3;
    private static int animStep;
    private static int rankIndex;
    private static int bonusTimer;
    private static boolean stepTwoDone;
    private static boolean failFlag;
    private static boolean pauseFlag;
    private static boolean stepFiveDone;
    public static boolean gameOver3;
    public static boolean actorMoving;
    public static String bannerSub;
    public static String bannerSubAlt;
    public static boolean busy2;
    private static int blinkCounter2;
    private static boolean gridReady;
    /**
     * Row index is a list item, and column 1 is compared against keyHistory by isUnlocked.
     */
    public static short[][] levelData2;
    private static Sprite[] effects;
    /**
     * Direction of the last list step: true after moving toward lower indices. drawListItems flips
     * its scroll offsets when it is false.
     */
    private static boolean scrollUp;
    private static boolean atBottom;
    /**
     * Only the first historyLength entries are searched by isUnlocked.
     */
    public static int[] keyHistory;
    public static int historyLength;
    private static int lineSpacing;
    /**
     * An item counts as disabled in moveCursor2 and drawMenuItems only when all of these bits are
     * set, but setItems' fallback search skips items with any of them set.
     */
    public static int excludeMask;
    /**
     * Items whose flag word has any of these bits are dropped by setItems before they reach
     * itemFlags.
     */
    public static int flagBitHalf;
    /**
     * Cleared from a flag word to get the string id passed to getString.
     */
    public static int flagBitMask;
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
     * Reveal step from 0 to 6 used by drawProgressBar, where 6 means fully open.
     */
    public static int dialogProgress;
    /**
     * Declared final, yet startLevelSelect changes its elements in place to turn excludeMask bits
     * on or off.
     */
    static final int[] levelSizes;
    static final short[] codeTypes;
    static final byte[] codeKinds;
    static final short[][] levelStars;
    public static int[] scoreArr;
    public static boolean animFlag;
    public static int returnState;
    public static boolean bossFightActive;
    public static boolean flashOn;
    static boolean timedOut;
    static int comboBest;
    public static boolean finishedLevel;
    public static Bitmap[] extraSprites;
    public static String currentLabel;
    public static int currentIndex;
    /**
     * In drawTicker this counts frames from 0 to 6. In the level-select banner it holds
     * milliseconds counted down by frameTime.
     */
    public static long timerMs;
    public static long bannerMs;
    public static int difficulty2;
    /**
     * Holds the screen Graphics while paintScreen points gfx at the back buffer.
     */
    private static Graphics savedGraphics;
    /**
     * 0 means the ticker is sliding rows, 4 means it is settled and showing the detail text.
     * handleStateChange also treats 1 as a state that ignores exit.
     */
    static int phase2;
    static int nextState;
    static int lastStateFlag;

    private static void drawTicker() {
        // Removing flagBitMask leaves the string id of the current option. Its description text is
        // the id at c + 1.
        int c = itemFlags[optionIndex];
        c &= ~flagBitMask;
        int e = 0;
        // Slide phase: the list strip is clipped to 110 px at y 295, and one extra row is drawn so
        // a row can scroll in from outside.
        if (phase2 == 0) {
            gfx.setClip(0, 295, 480, 110);
            e = (visibleCount + 1);
            // After 6 frames the slide ends. The label is wrapped to 462 px here, so phase 4
            // starts with it ready.
            if (timerMs == 6) {
                phase2 = 4;
                timerMs = 0;
                currentLabel = fonts[0].wrapText(getString(c + 1), 462);
            } else {
                currentLabel = null;
                timerMs++;
            }
        }
        else if (phase2 == 4) {
            e = visibleCount;
            gfx.setClip(0, 0, 480, 800);
            currentLabel = fonts[0].wrapText(getString(c + 1), 462);
            fonts[0].prepareText(currentLabel);
            fonts[0].setPalette(0);
            fonts[0].drawString(gfx, currentLabel, 240, 675, 3);

            fonts[0].setPalette(1);
            fonts[3].drawString(gfx, getString(c), 240, 577, 3);
            gfx.setClip(0, 295, 480, 110);
            dirtyMask &= ~4;
        }
        drawListItems(e);
        // Bit 2 tells later painters that the list strip changed this frame.
        dirtyMask |= 2;
        gfx.setClip(0, 0, 480, 800);
    }

    private static void drawListItems(int numItemsToDraw) {
        int y;
        // Scroll offset grows 40 px over 6 frames. For example, timerMs 3 gives 40*3/6 = 20 px.
        int offset = (int) ((long) 40 * timerMs / 6);
        // Phase 0 starts one 40-px row above the first slot. If scrollUp is true and timerMs is 3,
        // row 0 lands at 315 - 40 + 20 = 295.
        int f = -40;
        if (phase2 == 4) {
            f = 0;
        }
        if (!scrollUp) {
            offset = -offset;
            f = -f;
        }
        y = 0;
        // String id of the current option, so every row with the same label is highlighted too.
        int b = itemFlags[optionIndex] & (~flagBitMask);

        gfx.setClip(0, 295, 480, 116);
        for (int i = 0; i < numItemsToDraw; i++) {
            // The modulo wraps rows past the end back to index 0, so the strip can show a circular
            // list.
            int index = (scrollTop + i) % itemCount;
            int a = itemFlags[index] & (~flagBitMask);
            if (b == a) {
                // The selection sprite is drawn only after the slide ends, on the row that is
                // actually the current option.
                if (index == optionIndex && phase2 == 4) {
                    fonts[2].setPalette(1);
                    extraSprites[18].drawFrame(gfx, 10, screenWidth() >> 1, 315 + y + f, 0);
                } else {
                    fonts[2].setPalette(1);
                }
            } else {
                fonts[2].setPalette(0);
            }
            // Rows whose key matches keyHistory get a marker drawn just left of the text column.
            if (isUnlocked(index)) {
                hudSprites[0].paintFrame(gfx, 6, lineSpacing - 9, 315 + y + f + offset + 2, 0, 0, 0);
            }
            fonts[2].drawString(gfx, getString(a), lineSpacing + 10, 315 + y + f + offset, 6);
            y += 40;
        }
    }

    private static void updateAnims() {
        for (int idx = 0; idx < effects.length; idx++) {
            effects[idx].advance(1);
            effects[idx].update();
        }
    }

    /**
     * Linear search: returns true as soon as levelData2[index][1] equals any of the first
     * historyLength history entries. It returns false when historyLength is 0.
     */
    private static boolean isUnlocked(int index) {
        boolean unlocked;
        unlocked = false;

        for (int j = 0; j < historyLength; j++) {
            if (!unlocked) {
                if (levelData2[index][1] == keyHistory[j]) {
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
        int key_state = getKey();
        int tmp = optionIndex;
        if (key_state == 1 || key_state == 8) {
            SoundPlayer.play(1, 16, 1, soundOn ? 100 : 0, 0);
            optionIndex--;
            if (optionIndex < 0) {
                optionIndex = itemCount - 1;
            }
            scrollUp = true;
        } else if (key_state == 2 || key_state == 14) {
            SoundPlayer.play(1, 16, 1, soundOn ? 100 : 0, 0);
            optionIndex++;
            if (optionIndex == itemCount) {
                optionIndex = 0;
            }
            scrollUp = false;
        }
        if (key_state == 7 || key_state == 9) {
            SoundPlayer.play(1, 16, 1, soundOn ? 100 : 0, 0);
            do {
                optionIndex--;
                if (optionIndex < 0) {
                    optionIndex = itemCount - 1;
                }
                scrollUp = true;
            } while (!isUnlocked(optionIndex) && historyLength > 0);
        } else if (key_state == 13 || key_state == 15) {
            SoundPlayer.play(1, 16, 1, soundOn ? 100 : 0, 0);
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
        if (tmp != optionIndex) {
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
        int c = charAt(i, 0);
        String c_en;
        // Single-byte case: the character is followed by "0" and the rest. For example, "Bob"
        // becomes "B0ob".
        if (c < 0x80) {
            c_en = ret + "0";
            i = i.substring(1);
        } else {
            // Combines the two UTF-8 bytes into one code point: the low 5 bits of the lead byte
            // and the low 6 bits of the next byte. For example, bytes 0xC3 and 0x89 give (3 << 6)
            // | 9 = 0xC9, which maps to "E0".
            c = ((c & 0x1f) << 6) | (charAt(i, 1) & 0x3f);
            i = i.substring(2);

            switch (c) {
                case 0x82:
                    c_en = "C" + "1";
                    break;
                case 0x84:
                    c_en = "D" + "1";
                    break;
                case 0x86:
                    c_en = "E" + "1";
                    break;
                case 0x88:
                    c_en = "N" + "1";
                    break;
                case 0x8A:
                    c_en = "S" + "1";
                    break;
                case 0x8B:
                    c_en = "R" + "1";
                    break;
                case 0x8E:
                    c_en = "Z" + "1";
                    break;
                case 0x91:
                    c_en = "T" + "1";
                    break;
                case 0xA2:
                    c_en = "G" + "1";
                    break;
                case 0xA4:
                    c_en = "S" + "2";
                    break;
                case 0xA6:
                    c_en = "A" + "1";
                    break;
                case 0xA8:
                    c_en = "C" + "2";
                    break;
                case 0xAC:
                    c_en = "Z" + "3";
                    break;
                case 0xAF:
                    c_en = "E" + "2";
                    break;
                case 0xB2:
                    c_en = "Z" + "2";
                    break;
                case 0xB4:
                    c_en = "N" + "2";
                    break;
                case 0xB6:
                    c_en = "S" + "3";
                    break;
                case 0xB8:
                    c_en = "I" + "1";
                    break;
                case 0xB9:
                    c_en = "L" + "1";
                    break;
                case 0xC0:
                case 0xC1:
                case 0xC2:
                case 0xC3:
                case 0xC4:
                case 0xC5:
                    c_en = "A" + "0";
                    break;
                case 0xC6:
                    c_en = "A" + "0e";
                    break;
                case 0xC7:
                    c_en = "C" + "0";
                    break;
                case 0xC8:
                case 0xC9:
                case 0xCA:
                case 0xCB:
                    c_en = "E" + "0";
                    break;
                case 0xCC:
                case 0xCD:
                case 0xCE:
                case 0xCF:
                    c_en = "I" + "0";
                    break;
                case 0xD0:
                    c_en = "D" + "2";
                    break;
                case 0xD1:
                    c_en = "N" + "0";
                    break;
                case 0xD2:
                case 0xD3:
                case 0xD4:
                case 0xD5:
                case 0xD6:
                    c_en = "O" + "0";
                    break;
                case 0xD8:
                    c_en = "O" + "1";
                    break;
                case 0xD9:
                case 0xDA:
                case 0xDB:
                case 0xDC:
                    c_en = "U" + "0";
                    break;
                case 0xDD:
                    c_en = "Y" + "1";
                    break;
                case 0xDF:
                    c_en = "S" + "0s";
                    break;
                // Any two-byte code point not listed sorts under "Z9", after the mapped letters.
                default:
                    c_en = "Z" + "9";
                    break;
            }
        }

        return c_en + i;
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
            scrollTop = (int) (optionIndex - (visibleCount - 1));
        }
    }

    private static void moveCursor2() {

        int key_state = getKey();
        int tmp = optionIndex;
        if (key_state == 1 || key_state == 8) {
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

        if (key_state == 2 || key_state == 14) {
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
        if (tmp != optionIndex) {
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
            while (charAt(str, str.length() - 1) == 32) {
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
            fonts[0].prepareText(str);

            // Disabled items are not drawn, but the y step below still runs, so they leave a blank
            // 42-px slot.
            if ((itemFlags[i] & excludeMask) != excludeMask) {
                if (i == optionIndex) {

                    // While timedOut, the selected row is drawn only on the frames where
                    // blink(100) is true, so it flashes.
                    if (timedOut) {
                        if (blink(100)) {
                            hudSprites[8].paintFrame(g, 7, cx, y - 10, 0, 0, 3);
                            fonts[0].setPalette(fonts[0].getSelectedPalette());
                            fonts[0].drawString(g, str, cx, y + 7, 3);
                        }
                    } else {
                        hudSprites[8].paintFrame(g, 7, cx, y - 10, 0, 0, 3);
                        fonts[0].setPalette(fonts[0].getSelectedPalette());
                        fonts[0].drawString(g, str, cx, y + 7, 3);
                    }
                } else {
                    hudSprites[8].paintFrame(g, 7, cx, y - 10, 0, 0, 3);
                    fonts[0].setPalette(0);
                    fonts[0].drawString(g, str, cx, y + 7, 3);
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
            gfx.drawImage(backBuffer2, 0, 0, 0);
            if (dialogProgress >= 6) {
                // Here cx is used as the top y of the clip and cy as its height.
                gfx.setClip(0, cx, 480, cy + 1);
                dirtyMask &= ~(1 << 2);
            } else {
                // The clip is offset px wide and centred in the panel. In the example it spans
                // from space + 100 to space + 300, because the subtraction binds tighter than the
                // shift.
                gfx.setClip((width - offset >> 1) + space, cx, offset, cy + 1);
            }
            // The menu is centred vertically in the band and horizontally in the panel width.
            drawMenuItems(gfx, cx + (cy >> 1), space + (width >> 1), false);
            gfx.setClip(0, 0, 480, 800);
            dirtyMask |= 1 << 1;
        }
    }

    private void onResume2() {
        setPanelIcons(-1, -1);
        startState(dragOffset);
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
            gfx.setClip(0, 0, 480, 800);
            if (clearScreen) {
                gfx.setColor(0x0);
                gfx.fillRect(0, 0, 480, 800);
            }
            if (overlayOn) {
                // Bar length is scaled to 240 px over dragSpeed - 1 steps. For example, dragY 5
                // with dragSpeed 11 gives 120. It is capped at 240, and dragSpeed must not be 1,
                // or the integer division throws.
                final int progess = 240 * dragY
                        / (dragSpeed - 1);
                drawLoadingBar(progess > 240 ? 240 : progess, 240, false);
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

            runStateMachine();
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

            fonts[0].setAnchor(7);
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
                Rng.openArchive("/3");
                // Reads this world's script entry from archive "/3". The archive is closed before
                // the bytes are parsed.
                byte[] b = Rng.readEntry(codeTypes[worldIndex]);

                closeArchive();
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

    private void paintScreen() {
        // Once finishedLevel is set, nothing is painted here unless dirtyMask bit 13 asks for it.
        if (!finishedLevel || (dirtyMask & (1 << 13)) != 0) {
            paintScene(gfx);
            if ((dirtyMask & (1 << 9)) != 0 || (dirtyMask & (1 << 12)) != 0
                    || (flags2 & (1 << 4)) != 0) {
                // render the footer into the back buffer
                if (gfx != backGraphics3) {
                    // Points gfx at the back buffer so drawFooter renders off-screen. The previous
                    // screen Graphics is restored afterwards.
                    savedGraphics = gfx;
                    gfx = backGraphics3;
                }
                gfx.setClip(0, 0, 480, 800);
                drawFooter(gfx);

                extraSprites[8].drawFrame(gfx, 1, 30, 800, 0);

                gfx.setClip(0, 420, 480, 380);

                if (gfx == backGraphics3) {
                    gfx = savedGraphics;
                }
                dirtyMask &= ~(1 << 9);
                dirtyMask &= ~(1 << 12);
                // Bit 6 hands the freshly rendered footer to the copy step below.
                dirtyMask |= 1 << 6;
            }
            if ((dirtyMask & ((1 << 0) | (1 << 6))) != 0) {
                // Copies only the region from y 420 down to the screen, then marks bit 1 and
                // consumes bit 6.
                gfx.setClip(0, 420, 480, 380);
                gfx.drawImage(backBuffer2, 0, 0, 0);
                dirtyMask |= 1 << 1;
                dirtyMask &= ~(1 << 6);
            }
            gfx.setClip(0, 0, 480, 800);
            if (gridReady) {

                fonts[0].setPalette(0);
                fonts[0].setAnchor(7);

                drawPage(currentIndex, true, 1);
                updateCursors(currentIndex, 1, true);
            }
            drawPanel(gfx, 3, -1, 512, 6, 519 + globalIndex(worldIndex,
                    levelIndex));
            gfx.setClip(0, 0, 480, 800);
            safeDrawPanels();
        }
    }

    private void updateTick() {
        int key_state = getKey();
        // A non-negative timerMs means the level banner is still running, so gameplay input waits.
        if (timerMs >= 0) {
            if (key_state == 5 || key_state == 11 || key_state == 19) {
                // Keys 5, 11 and 19 skip the banner. The key is replaced with -1 so the same press
                // does not also trigger the action for key 19 below.
                key_state = -1;
                actorMoving = false;
                gameOver3 = false;
                bannerMs = -1;
                timerMs = -1;
                extraSprites[8].drawFrame(gfx, 1, 30, 800, 0);
                setPanelIcons(4, !hasUnlockedFlags() ? -1 : 9);
            } else {
                timerMs -= frameTime;
                bannerMs -= frameTime;
                // While time remains, the method redraws the footer, clears the top 500 px, draws
                // the banner, and returns before any input or scripts are handled.
                if (timerMs > 0) {

                    gfx.setClip(0, 0, 480, 800);
                    drawFooter(gfx);
                    gfx.setClip(0, 0, 480, 500);
                    selectColor(0);
                    fillArea(0, 0, 480, 500);

                    gfx.setClip(0, 0, 480, 800);
                    drawBanner(gfx);
                    safeDrawPanels();
                    return;
                }

                bannerMs = -1;
                actorMoving = false;
                gameOver3 = false;
                extraSprites[8].drawFrame(gfx, 1, 30, 800, 0);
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
        if (key_state == 18 || exitRequested) {
            // Bit 13 together with lastStateFlag 33 tells startLevelSelect, on the way back, to
            // skip the banner and script setup.
            lastStateFlag = 33;
            flags2 |= (1 << 13);
            setState(27);
            dirtyMask = 0;
        } else if (key_state == 19) {
            lastStateFlag = 33;
            flags2 |= (1 << 13);
            // Saves currentIndex so state 49 can return to the same page.
            returnState = currentIndex;
            setState(49);
        }

        handleDialogKey(key_state);
        // handleKey is skipped while animStep is 6, but dialog keys and scripts still run.
        if (animStep != 6) {
            handleKey(key_state);
        }
        runScripts();
    }

    private void enterLevel() {
        fonts[0].setAnchor(5);
        // A fresh entry resets cursorLast and starts sub-state 1. A return from state 27 restores
        // the panel icons that handleStateChange saved in lastY and retryCount.
        if ((flags2 & (1 << 13)) == 0) {
            cursorLast = -1;
            setPanelIcons(-1, 2);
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
        paintScreen2(gfx);
        safeDrawPanels();
    }

    private void handleStateChange() {
        int key_state = getKey();
        // Key 18 or an exit request leaves for state 27, except while phase2 is 1, where every key
        // goes to updateState.
        if (key_state != 18 && !exitRequested || phase2 == 1) {
            updateState(key_state);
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
        resetInput();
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
        rankIndex = rankForScore(pct);

        // The best value per level is replaced and saved only when the new result is strictly
        // higher.
        if (pct > bestStars[globalIndex(worldIndex, levelIndex)]) {
            bestStars[globalIndex(worldIndex, levelIndex)] = (byte) pct;
            saveEventBuffer();
        }

        setItems(3, scoreArr, 3, false);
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

}
