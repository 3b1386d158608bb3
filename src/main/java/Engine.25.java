/*
 * Runs several screens of a state-driven game: a two-phase end-of-level tally with a next-step
 * menu, a level list that loads and runs a per-level script, a second results screen, and a
 * loading and pause screen pair. Each screen has an update method that reads keys and calls
 * setState, and a draw method that repaints. The draw methods share one pattern: while bits in
 * dirtyMask ask for it, they swap Rng.g for backGraphics3, rebuild the static art, restore the
 * saved graphics, and then copy backBuffer2 to the screen. Static fields carry the tally, the
 * timers and the cursor between calls, so a screen's update and draw methods must see the same
 * values.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Subclass of Rng whose static graphics, key state and frame time every method here reads; most
 * screen state is held in static fields, so all instances share it.
 */
public final class Engine extends Rng {
    public static boolean musicEnabled;
    static int cooldown;
    static GloftMHM2 midlet;
    static Bitmap[] hudSprites;
    static Bitmap[] hudSprites2;
    static Bitmap[] frameSprites;
    static Bitmap[] fonts;
    static Bitmap[] hudSprites3;
    static Bitmap[] buttonSprites;
    static Bitmap[] barSprites;
    public static boolean soundOn;
    public int phase;
    public byte activeSlot;
    public byte lastButton = -1;
    public boolean dirty;
    public int baseIndex;
    public boolean needsRedraw;
    public int optionsEntryMode;
    public boolean isActive;
    static int cardWidth;
    static int cardHeight;
    public boolean prepared;
    public boolean frozen;
    public int checkpoint;
    public byte cursorY1 = 0;
    public int[] bonuses;
    public int bonus2;
    public int stageTimer;
    public int itemCount;
    int[][] cardData;
    static int root;
    boolean extFocused = false;
    static boolean dataLoaded;
    static boolean autoScroll2;
    static boolean confirmBuy;
    int[] eventData;
    int currentY;
    static String langCode;
    static String[] labels;
    static int[] achievementIds;
    String[] languageSuffixes = {"/EN", "/DE", "/FR", "/IT", "/ES", "/BR", "/PT"};
    public static boolean isLandscape;
    static Image backBuffer;
    static Graphics backGraphics2;
    static Image overlayImage;
    static Graphics overlayGraphics;
    static int[] colorBuffer;
    static int[] alphaBuffer;
    int centerX = 240;
    int baseY;
    int cameraY;
    int cameraOffset;
    int cursorH;
    int[] buffer;
    byte cursorY2;
    public static boolean inPreview;
    public static int dragOffset;
    public static int blinkTick;
    public static int flags2;
    /**
     * Best percentage per global level index, stored as a byte; finishLevel writes it only when a
     * run beats it.
     */
    public static byte[] bestStars;
    public static boolean autoMode;
    /**
     * bonusTotal2 and attempts give the rounded average that drawIntro shows; attempts must be
     * nonzero there or the division throws.
     */
    private static int bonusTotal2;
    private static int attempts;
    /**
     * Final count that drawIntro shows once the digit flicker ends; also the numerator of the
     * percentage passed to pickIcon.
     */
    private static int elapsedTime;
    private static int worldIndex;
    private static int levelIndex;
    private static int cursorLast;
    /**
     * Every slot is reset to -1 when buildLevelList starts a level from scratch.
     */
    private static int[] chosenSequence;
    private static boolean hasFocus;
    /**
     * Bit set of pending repaint work shared by all draw methods: 0x300 rebuilds the backdrop into
     * backBuffer2, 0x10 and 0x40 ask for that buffer to be copied to the screen, and the value 2
     * is set after each copy. Clearing a bit too early skips a rebuild; leaving it set repaints
     * every frame.
     */
    private static int dirtyMask;
    protected static Image backBuffer2;
    protected static Graphics backGraphics3;
    private static int choiceCount2;
    private static int lineCount;
    public static boolean blinkLastHint;
    private static int hitCount2;
    private static int scoreMax;
    private static int rankIndex;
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
    private static boolean failFlag;
    /**
     * Also the single completion flag of drawResults2, which finishLevel clears.
     */
    private static boolean pauseFlag;
    private static boolean stepFiveDone;
    public static boolean gameOver3;
    public static boolean actorMoving;
    public static String bannerSub;
    public static String bannerSubAlt;
    public static boolean busy2;
    /**
     * Two animated sprites built by enterLoading, both drawing into backBuffer2; each call to
     * enterLoading replaces the array.
     */
    private static Sprite[] effects;
    private static boolean resumeInStore;
    public static int historyLength;
    public static int excludeMask;
    public static int flagBitMask;
    public static int[] itemFlags;
    public static int optionIndex;
    public static int slideY;
    /**
     * Slide position of the choice panel, 0 to 6; input is taken only at 6, and the sign of
     * currentIndex sets the slide direction.
     */
    public static int dialogProgress;
    /**
     * Rows of the level list; buildLevelList sets or clears excludeMask in each row from its
     * status check.
     */
    static final int[] levelSizes;
    /**
     * Level count per world, indexed by world; globalIndex sums it, and updateState5 uses it to
     * wrap to the next world.
     */
    static final byte[] codeKinds;
    static final short[][] levelData3;
    static final short[] lookupTable;
    public static int[] bonusTable;
    public static int returnState;
    public static boolean exitFlag;
    public static boolean flashOn;
    /**
     * With timedOut set, the results screens accept a confirm without any key once more than 500
     * ms have passed since this time.
     */
    private static long lastInputTime;
    static boolean timedOut;
    public static boolean finishedLevel;
    public static Bitmap[] extraSprites;
    public static String currentLabel;
    public static int currentIndex;
    public static long timerMs;
    public static long bannerMs;
    /**
     * Phase of the first results screen: 0 is the counting tally, 1 is the stats page with its
     * choice panel.
     */
    public static int difficulty2;
    /**
     * Holds the screen Graphics while Rng.g points at backGraphics3, so it can be restored after
     * the off-screen rebuild.
     */
    private static Graphics savedGraphics;
    /**
     * View mode of the level screen: 1 draws the item list, 2 stops runScripts, and 4 is set on
     * the loading path.
     */
    static int pageMode;
    static int nextState;
    /**
     * State that checkPendingAction returns to; handleInput stores 42 here before leaving.
     */
    static int lastStateFlag;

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

            // Redirect drawing off-screen, saving the screen graphics only when Rng.g is not
            // already redirected, so a repeated swap never overwrites the saved screen graphics
            // with the off-screen one.
            if (Rng.g != backGraphics3) {
                savedGraphics = Rng.g;
                Rng.g = backGraphics3;
            }

            Rng.g.setClip(0, 0, 480, 800);
            Rng.g.setColor(0);
            Rng.fillRectangle(0, 0, 480, 800);

            frameSprites[7].setPalette(1);
            frameSprites[7].paintFrame(Rng.g, 0, 240, 288, 0);
            frameSprites[5].setPalette(1);
            frameSprites[5].paintFrame(Rng.g, 0, 240, 288, 0);
            frameSprites[5].setPalette(0);

            fonts[0].setPalette(0);
            fonts[3].setPalette(3);
            String s_levelSelection = getString(280);
            fonts[3].drawString(Rng.g, s_levelSelection, 240, 50, 17);

            // Level names start at string 519 and are offset by the global level index; for world
            // 1, level 2, with 4 levels in world 0, that is string 525.
            String worldString = getString(519 + globalIndex(worldIndex, levelIndex));
            fonts[0].drawString(Rng.g, worldString, 240, 140, 3);

            fonts[0].setPalette(0);
            fonts[0].drawString(Rng.g, getString(283), 60, 195, 20);

            fonts[0].setPalette(0);
            fonts[0].drawString(Rng.g, getString(282), 60, 170, 20);

            fonts[3].setPalette(3);
            fonts[3].drawString(Rng.g, getString(284), 60, 362, 20);

            extraSprites[8].paintFrame(Rng.g, 1, 30, 630, 0);

            // Advance the shared clock; each step below switches from a placeholder to its final
            // value at its own threshold of 1000, 2000, 3000 or 4000 ms.
            bonusTimer += Rng.frameTime;

            fonts[0].setPalette(0);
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
            fonts[0].drawString(Rng.g, "" + count + "/" + attempts, 420, 170, 24);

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
            fonts[0].setPalette(0);
            fonts[0].drawString(Rng.g, "\n" + starsToShow + " " + getString(100), 420, 195, 24);

            // For three seconds the rank sprite cycles frames 0 to 12 from the clock, then settles
            // on rankIndex.
            if (bonusTimer <= 3000 && !failFlag) {
                extraSprites[6].paintFrame(Rng.g, bonusTimer % 13, 360, 350, 24);
            } else {
                failFlag = true;
                extraSprites[6].paintFrame(Rng.g, rankIndex, 360, 350, 24);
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

            if (Rng.g == backGraphics3) {
                Rng.g = savedGraphics;
            }
            // In this phase the buffer is copied every frame, because the tally changes every
            // frame.
            Rng.g.drawImage(backBuffer2, 0, 0, 0);
            return;
        }
        if (difficulty2 == 1) {
            // The stats backdrop is rebuilt only while a 0x300 bit is set, and those bits are
            // cleared afterwards.
            if ((dirtyMask & 0x300) != 0) {
                if (Rng.g != backGraphics3) {
                    savedGraphics = Rng.g;
                    Rng.g = backGraphics3;
                }

                Rng.g.setClip(0, 0, 480, 800);
                Rng.g.setColor(0);
                Rng.g.fillRect(0, 0, 480, 800);

                frameSprites[7].setPalette(1);
                frameSprites[7].paintFrame(Rng.g, 0, 240, 288, 0);
                frameSprites[5].setPalette(1);
                frameSprites[5].paintFrame(Rng.g, 0, 240, 288, 0);
                frameSprites[5].setPalette(0);

                extraSprites[8].paintFrame(Rng.g, 1, 30, 630, 0);

                fonts[0].setPalette(0);
                String s_missionStats = getString(285);

                fonts[3].setPalette(3);
                fonts[3].drawString(Rng.g, s_missionStats, 240, 50, 17);

                String worldString = getString(519 + globalIndex(worldIndex, levelIndex));
                fonts[0].drawString(Rng.g, worldString, 240, 140, 3);

                fonts[0].setPalette(0);
                fonts[0].drawString(Rng.g, currentLabel, 244, 252, 3);

                // The next-level line is added only while the global index plus one is below 8;
                // the name shown is the next level of the same world.
                if (globalIndex(worldIndex, levelIndex) + 1 < 8) {
                    String s_nextLevel = getString(287);
                    fonts[0].drawString(Rng.g, s_nextLevel, 30, 350, 20);

                    fonts[0].setPalette(5);

                    String unlockText = getString(286);
                    String unlockReward = unlockText + ": ";
                    fonts[0].drawString(Rng.g, unlockReward, 30, 407, 20);
                    fonts[0].measureText(unlockReward);

                    String nextName = getString(519 + globalIndex(worldIndex, levelIndex + 1));
                    drawLabelAt(fonts[0], 5, nextName, 30, 427, Rng.getWidth() - 33, Rng.getHeight(), 0, 20);
                }

                if (Rng.g == backGraphics3) {
                    Rng.g = savedGraphics;
                }

                dirtyMask &= ~0x300;
            }

            // Copy when 0x10 or 1 is set, clear only 0x10, and mark the copy with 2.
            if ((dirtyMask & 0x11) != 0) {
                Rng.g.drawImage(backBuffer2, 0, 0, 0);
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
                        // A negative currentIndex slides the panel closed; with dragOffset 1, the
                        // closing branch below calls setState(25) once the slide reaches 0.
                        currentIndex = -1;
                        bannerSub = getString(516 + worldIndex);
                        bannerSubAlt = getString(530 + globalIndex(worldIndex, levelIndex));
                        bannerMs = 4000L;

                        nextState = 33;
                        dragOffset = 1;
                        finishedLevel = false;
                    } else if ((itemFlags[optionIndex] & ~flagBitMask) == 87 || (itemFlags[optionIndex] & ~flagBitMask) == 89) {
                        currentIndex = -1;
                        nextState = 35;
                        finishedLevel = false;
                    } else if ((itemFlags[optionIndex] & ~flagBitMask) == 88) {
                        optionsEntryMode = 5;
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
                    if (dragOffset == 1)
                        setState(25);
                }
            }
        }
    }

    /**
     * Sets the page area, puts the cursor on the first line and enters state 41.
     */
    private void resetPanel() {
        setPageArea(5, 70, 470, 120, 0);
        currentIndex = 0;
        setPanelIcons(4, -1);
        setState(41);
    }

    private void drawPageScreen() {
        Rng.g.setColor(0x88FF88);
        Rng.g.fillRect(0, 0, 480, 800);

        Rng.g.setColor(0);
        Rng.drawRectangle(5, 70, 470, 120);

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

        fonts[0].setLineSpacing(5);

        for (int i = 0; i < levelSizes.length; ++i) {
            // The last row follows extraPageStatus and the others follow pageStatus, with row 0
            // always enabled; excludeMask is set where the check gives 0 and cleared otherwise.
            if (i == levelSizes.length - 1) {
                if (extraPageStatus(0, 0) == 0) levelSizes[i] |= excludeMask;
                else levelSizes[i] &= ~excludeMask;
            } else {
                if (pageStatus(i, 0) != 0 || i == 0) levelSizes[i] &= ~excludeMask;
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

            // The script bytes come from pack /5 at entry lookupTable[levelIndex]; the pack is
            // closed before the old scripts are released and the new ones are loaded.
            Rng.openPack("/5");
            byte[] file = Rng.readPackEntry(lookupTable[levelIndex]);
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
        Rng.g.setClip(0, 0, 480, 800);

        drawFooter(Rng.g);

        Rng.g.setClip(0, 0, 480, 500);

        Rng.setFillColor(0);
        Rng.fillRectangle(0, 0, 480, 500);

        Rng.g.setClip(0, 0, 480, 800);

        drawBanner(Rng.g);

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

            showTextAt(bannerSub, 0, 13, fonts[3]);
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
            paintScreen(Rng.g);

            drawPanel(Rng.g, 0, -1, -1, 3, -2);

            Rng.g.setClip(0, 420, 480, 380);

            // The lower band from row 420 is rebuilt off-screen on 0x200, 0x1000 or flags2 bit 4;
            // the bits it then sets, 0x4000 and 0x40, make the copies below run in the same frame.
            if ((dirtyMask & 0x200) != 0 || (dirtyMask & 0x1000) != 0 || (flags2 & (1 << 4)) != 0) {
                if (Rng.g != backGraphics3) {
                    savedGraphics = Rng.g;
                    Rng.g = backGraphics3;
                }

                Rng.g.setClip(0, 420, 480, 380);

                drawFooter(Rng.g);

                drawPanel(Rng.g, 0, -1, -1, 3, -2);

                if (pageMode == 0) {
                    extraSprites[8].paintFrame(Rng.g, 1, 30, 800, 0);
                    if ((flags2 & (1 << 10)) == 0) {
                    }
                } else {
                    drawHeader(Rng.g, 474);
                }

                Rng.g.setClip(0, 0, 480, 800);
                if (Rng.g == backGraphics3) {
                    Rng.g = savedGraphics;
                }

                dirtyMask &= ~0x200;
                dirtyMask = dirtyMask & ~0x1000;
                dirtyMask = dirtyMask | 0x4000;
                dirtyMask |= 0x40;
            }

            if ((dirtyMask & 0x41) != 0) {
                Rng.g.drawImage(backBuffer2, 0, 0, 0);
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
                        Rng.g.setClip(0, 0, 480, 800);

                        String cs = getString(24);
                        short[] csSizei = fonts[3].splitLines(cs, 140);
                        fonts[3].drawLines(Rng.g, cs, csSizei, Rng.getWidth() >> 1, 95, 0, -1, 3);
                    }
                }
            }

            if (pageMode == 1) {
                if ((dirtyMask & 0x4000) != 0 || (dirtyMask & 1) != 0) {
                    Rng.g.drawImage(backBuffer2, 0, 0, 0);
                    drawItemList(Rng.g);
                    dirtyMask = dirtyMask & ~0x4000;
                    dirtyMask |= 2;
                }
            } else if (updateCursors(currentIndex, 1, false)) {
                dirtyMask |= 0x40;
            }

            Rng.g.setClip(0, 0, 480, 800);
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

        rankIndex = rankForPercent(stars);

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
            if (Rng.g != backGraphics3) {
                savedGraphics = Rng.g;
                Rng.g = backGraphics3;
            }

            Rng.g.setClip(0, 0, 480, 800);
            Rng.g.setColor(0);
            Rng.g.fillRect(0, 0, 480, 800);

            frameSprites[7].setPalette(1);
            frameSprites[7].paintFrame(Rng.g, 0, 240, 288, 0);
            frameSprites[5].setPalette(1);
            frameSprites[5].paintFrame(Rng.g, 0, 240, 288, 0);
            frameSprites[5].setPalette(0);

            fonts[0].setPalette(0);

            fonts[3].setPalette(3);
            String s_missionStats = getString(288);
            fonts[3].drawString(Rng.g, s_missionStats, 240, 50, 17);

            String worldString = getString(364 + levelIndex);
            fonts[0].drawString(Rng.g, worldString, 240, 140, 3);

            fonts[0].setPalette(0);
            fonts[0].drawString(Rng.g, getString(289), 60, 170, 20);

            fonts[0].setPalette(0);
            fonts[0].drawString(Rng.g, getString(290), 60, 195, 20);
            fonts[0].drawString(Rng.g, "" + scoreMax, 420, 195, 24);

            fonts[3].setPalette(3);
            fonts[3].drawString(Rng.g, getString(284), 60, 362, 20);

            extraSprites[8].paintFrame(Rng.g, 1, 30, 630, 0);

            // Until pauseFlag latches, the hit count flickers as bonusTimer % 10 and the rank
            // sprite cycles; after 1000 ms the real values show.
            if (!pauseFlag) {
                int i;

                if (bonusTimer <= 1000 && !pauseFlag) {
                    i = bonusTimer % 10;
                    extraSprites[6].paintFrame(Rng.g, bonusTimer % 13, 385, 312, 24);
                } else {
                    i = hitCount2;
                    pauseFlag = true;
                    extraSprites[6].paintFrame(Rng.g, rankIndex, 385, 312, 24);
                }
                fonts[0].drawString(Rng.g, "" + i, 420, 170, 24);
                bonusTimer += Rng.frameTime;
            }

            if (Rng.g == backGraphics3) {
                Rng.g = savedGraphics;
            }

            Rng.g.drawImage(backBuffer2, 0, 0, 0);

            // 0x300 stays set during the animation, so the page is rebuilt every frame, and it is
            // cleared once the final values are drawn.
            if (pauseFlag)
                dirtyMask = dirtyMask & ~0x300;
        }

        if ((dirtyMask & 0x11) != 0) {
            Rng.g.drawImage(backBuffer2, 0, 0, 0);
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
                            Rng.loadStrings(langCode, 1, 14 + levelIndex);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        writeStatCounter(levelIndex, 0, 1);
                        setState(42);
                    }
                } else if (optionIndex == 1) {
                    setState(42);
                } else {
                    optionsEntryMode = 6;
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
        fonts[0].setLineSpacing(9);

        if (flashOn)
            setPanelIcons(-1, 5);
        else
            setPanelIcons(-1, -1);

        fonts[3].setPalette(4);
        extraSprites[18].setPalette(1);
        frameSprites[7].setPalette(0);
        frameSprites[7].setPalette(0);

        currentIndex = 0;
        timerMs = 0L;

        initSortTable();
        sortAndLayoutList();
        pageMode = 4;
        currentLabel = null;
        effects = new Sprite[2];
        effects[0] = new Sprite(hudSprites[0], 0, 0);
        effects[1] = new Sprite(hudSprites[0], 0, 0);

        effects[0].setAnim(2, -1);
        effects[1].setAnim(3, -1);

        effects[0].setTarget(backBuffer2, 0, 0);
        effects[1].setTarget(backBuffer2, 0, 0);

        effects[0].setPosition(240, 450);
        effects[1].setPosition(240, 268);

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
            if (Rng.g != backGraphics3) {
                savedGraphics = Rng.g;
                Rng.g = backGraphics3;
            }

            Rng.g.setClip(0, 0, 480, 800);
            Rng.g.setColor(0);
            Rng.g.fillRect(0, 0, 480, 800);

            try {
                drawFrame();
                showMessage(getString(45));
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (Rng.g == backGraphics3) {
                Rng.g = savedGraphics;
            }

            dirtyMask = dirtyMask & ~0x300;
            flags2 = flags2 & ~(1 << 9);
            dirtyMask = dirtyMask & ~0x1000;
            dirtyMask |= 0x10;
        }

        if ((dirtyMask & 0x10) != 0 || (dirtyMask & 4) != 0 || (dirtyMask & 1) != 0) {
            Rng.g.drawImage(backBuffer2, 0, 0, 0);
            drawTicker();

            dirtyMask = dirtyMask & ~0x10;
        }

        // Sprite animations advance every frame, outside the dirty checks.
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
            SoundPlayer.play(1, 18, 1, soundOn ? 100 : 0, 0);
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
                optionsEntryMode = 5;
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
        if (Rng.g != backGraphics3) {
            savedGraphics = Rng.g;
            Rng.g = backGraphics3;
        }

        Rng.g.setClip(0, 0, 480, 800);
        Rng.g.setColor(0);
        Rng.g.fillRect(0, 0, 480, 800);

        try {
            drawFrame();
            showMessage(getString(45));
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (Rng.g == backGraphics3) {
            Rng.g = savedGraphics;
        }

        dirtyMask = dirtyMask & ~0x300;
        flags2 = flags2 & ~(1 << 9);
        dirtyMask = dirtyMask & ~0x1000;
        dirtyMask |= 0x10;

        if ((dirtyMask & 0x10) != 0 || (dirtyMask & 4) != 0 || (dirtyMask & 1) != 0) {
            Rng.g.drawImage(backBuffer2, 0, 0, 0);
            currentLabel = fonts[0].wrapText(getString(372), 462);

            fonts[0].measureText(currentLabel);
            fonts[0].setPalette(0);
            fonts[0].drawString(Rng.g, currentLabel, 240, 400, 3);
            dirtyMask = dirtyMask & ~0x10;
        }

        try {
            if (blink(500)) {
                Rng.g.setClip(0, 0, 480, 800);
                drawLabelAt(fonts[0], 0, Rng.getCommonText(23), Rng.getWidth() >> 1, 590, Rng.getWidth() - 16, 50, 0, 17);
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
}
