/**
 * Runs a tick-driven bytecode script interpreter for a course resource, and the text-page and
 * multiple-choice dialogs those scripts open. loadScripts splits the resource into one byte array
 * per script entry, with two bytes added at the end that hold the offset of the entry's first
 * command; resetScripts and refreshScriptOffsets rewind cursors from those two bytes. On each
 * call, runScripts advances every active script's tick counter in scriptWait and runs the commands
 * whose tick matches it. stepScript first finishes the pendingAction, then runs the current
 * script's commands without tick checks until a command sets a waiting animStep. Commands numbered
 * 70 and up go through executeOpcode, which changes the shared static state (stateFlags,
 * repaintFlags, masks, cell arrays, dialog fields) that processKey later reads when it handles
 * keys; loadScripts must run before the other script methods, since they all index the arrays it
 * allocates.
 */
public final class Engine extends Rng {
    public static boolean musicEnabled;
    public static final int[][] LAYOUT_TABLE;
    static Bitmap[] scrollBmps;
    static Bitmap[] swipeBmps;
    static Bitmap[] exitBmps;
    static Bitmap[] centerBmps;
    static Bitmap[] fonts;
    public static boolean soundOn;
    public boolean dirty;
    public boolean autoPlay;
    public boolean exitRequested;
    static int cardWidth;
    static int cardHeight;
    public boolean backPressed;
    public boolean cancelled;
    public byte direction;
    public int frameTimer;
    public int frameLimit;
    public int frameGoal;
    public int menuHeight;
    public int pageCount;
    public int[] cardRanks;
    public byte attackState = 0;
    public int[] scores;
    static int cardCount;
    static int lineCount;
    static int selectMode;
    int animDelay;
    int frameIndex = 0;
    static int animCounter;
    int prevMask;
    int[][] gridCells;
    int subState;
    static boolean cardAnimating;
    static int animBusy;
    static int bitDelay;
    static int animPhase;
    static int animFrame;
    static int animTick;
    int compThinkTime;
    boolean localReady = false;
    int subStep;
    int playerDelay = 0;
    int gridOffX = -4;
    /** Bit flags shared by the script engine and the dialogs. */
    public static int stateFlags;
    /** Action to finish before the current script moves on (see stepScript). */
    public static int pendingAction;
    public static boolean screenInitPending;
    public static int argA;
    public static int argB;
    public static int argC;
    public static boolean winFlag;
    /**
     * Index of the highlighted answer; processKey keeps it in 0..choiceCount-1 by wrapping at both
     * ends.
     */
    private static int choiceIndex;
    /**
     * Answer texts of the current question, sized by command 106 and filled in order by command
     * 107.
     */
    private static String[] choiceTexts;
    /** Bit flags telling which parts of the screen need repainting. */
    private static int repaintFlags;
    /**
     * Number of text pages; processKey never moves textLine past textLineCount - 1.
     */
    private static int textLineCount;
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
     * Answers added since the last command 106; it is the modulus for choiceIndex, so it must be
     * above zero before a choice key arrives.
     */
    private static int choiceCount;
    /**
     * Running total of the scores of the chosen answers, while possibleScore adds up each
     * question's best score, so earnedScore never exceeds possibleScore for non-negative scores.
     */
    private static int earnedScore;
    private static int possibleScore;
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
    public static int currentScript;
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
    /** Argument byte count of each script command, indexed by opcode - 70. */
    static final byte[] opcodeSizes;
    /**
     * stepScript stops when a command sets this to 5, 3 or 6; processKey closes the last page only
     * when it is 4; startScript and stepScript set it to 8.
     */
    private static int animStep;
    /**
     * In dialog mode 1, answer keys are handled only while this is above zero; answering resets it
     * to 0.
     */
    private static int lastAni;
    private static int markCount;
    private static int exitState;
    public static int centerValue;
    public static int centerIcon;
    public static int rangeFrom;
    public static int rangeTo;
    public static Widget[][] cellTable;
    public static Widget[] menuItems;
    /**
     * Set as a whole by command 85; bit 0x8 is cleared when pending action 10 or 11 finishes.
     */
    public static int activeMask;
    public static int[] cellValues;
    public static int[] cellTargets;
    public static int[] cellCounts;
    public static String[] labels;
    /**
     * One bit per index: command 76 sets it and command 77 clears it.
     */
    public static int filledMask;
    /**
     * Command 81 sets one bit; command 82 clears one bit, or all bits when its argument is 255.
     */
    public static int doneMask;
    /**
     * Same scheme as doneMask, with commands 118 and 119.
     */
    public static int dirtyBits;
    public static int modeId;
    public static boolean gameOver3;
    public static boolean keyHeld;
    private static boolean showLesson;
    /**
     * Maps the second argument byte of command 80 to a string ID.
     */
    public static final short[] labelStringIds;
    /**
     * Maps the argument byte of command 87 to the text key that is shown.
     */
    public static final short[] textKeys;
    /**
     * Index of the shown text page; processKey flags a repaint whenever a key changes it.
     */
    public static int textLine;
    /**
     * 0 shows text pages, 1 a question with answers, and 2 makes any handled key call
     * setState(47).
     */
    static int dialogMode;

    /**
     * Handle a key press while a text page (dialog mode 0) or a
     * multiple-choice question (dialog mode 1) is shown.
     */
    private void processKey(int key) {
        // Saved so that any page change made below can be detected at the end and a repaint
        // requested.
        int prevLine = textLine;
        // Page keys do nothing while state flag 0x400 is set; command 99 can set that flag and
        // command 100 can clear it.
        if (dialogMode == 0 && (stateFlags & 0x400) == 0) {
            switch (key) {
                case 10:
                case 3:
                    if (textLine > 0) {
                        textLine--;
                    }
                    break;
                case 8:
                case 1:
                    // Repaint bit 0x200 is set only when the scroll position really moves, so
                    // presses at either end cause no redraw.
                    if (scrollEnabled && scrollPos > 0) {
                        repaintFlags |= 0x200;
                        scrollPos--;
                    }
                    break;
                case 14:
                case 2:
                    if (scrollEnabled && scrollPos < scrollMax) {
                        repaintFlags |= 0x200;
                        scrollPos++;
                    }
                    break;
                case 12:
                case 4:
                    if (textLine < textLineCount - 1) {
                        textLine++;
                    }
                    break;
                case 5:
                case 11:
                    // On the last page, confirm keys close the pages only once animStep is 4:
                    // flags 0x20000 and 0x80 are cleared, the pages are cleared, and textLine
                    // returns to 0.
                    if (textLine < textLineCount - 1) {
                        textLine++;
                    } else if (animStep == 4) {
                        stateFlags &= ~0x20000;
                        stateFlags &= ~0x80;
                        clearPages(1);
                        lastAni = 0;
                        textLine = 0;
                        repaintFlags |= 0x1000;
                    }
                    break;
            }
        } else if (dialogMode == 1 && lastAni > 0) {
            switch (key) {
                case 2:
                case 14:
                    // Wraps forward: with 3 answers, index 2 goes to 0.
                    choiceIndex = (choiceIndex + 1) % choiceCount;
                    repaintFlags |= 0x4000;
                    break;
                case 1:
                case 8:
                    // Wraps backward: index 0 goes to the last answer, choiceCount - 1.
                    choiceIndex = (choiceIndex == 0) ? choiceCount - 1 : choiceIndex - 1;
                    repaintFlags |= 0x4000;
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
                    earnedScore += choiceScores[choiceIndex];
                    possibleScore += max;
                    // The best-score test comes first, so if every score is 0, any answer counts
                    // as best and plays the win sound, never sound 21.
                    if (choiceScores[choiceIndex] == max) {
                        // Volume is 100 when soundOn is set, otherwise 0, so the call is still
                        // made when sound is off.
                        SoundPlayer.play(1, 20, 1, soundOn ? 100 : 0, 0);
                        winFlag = true;
                    } else if (choiceScores[choiceIndex] == 0) {
                        SoundPlayer.play(1, 21, 1, soundOn ? 100 : 0, 0);
                    }
                    // Answering closes the question: the dialog returns to text mode at page 0 and
                    // a full repaint is requested.
                    lastAni = 0;
                    dialogMode = 0;
                    textLine = 0;
                    repaintFlags |= 0x1000;
                    break;
                }
            }
        } else if (dialogMode == 2) {
            setState(47);
        }
        // keyHeld follows key 6 after every key event, whatever the dialog mode.
        if (Rng.isKeyDown(6)) {
            keyHeld = true;
        } else if (Rng.isKeyUp(6)) {
            keyHeld = false;
        }
        // A screen setup requested elsewhere runs here, after the key has been handled.
        if (screenInitPending) {
            initScreen();
        }
        // Bit 0x200 and a full repaint mark any page change, including the reset to page 0 when
        // pages or a question close.
        if (textLine != prevLine) {
            stateFlags |= 0x200;
            repaintFlags |= 0x1000;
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
                        // Codes 70 and up take their size from opcodeSizes; the lower codes listed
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
                            break;
                        case 21:
                            pc += 2;
                            pc += 2;
                            break;
                        case 22:
                            if (cc == delay) {
                                pc++;
                            }
                            break;
                        case 23: {
                            int flag = Rng.readByte(eData, pc) & 255;
                            pc++;
                            scriptFlags[e] |= flag;
                            break;
                        }
                        case 24: {
                            int flag = Rng.readByte(eData, pc) & 255;
                            pc++;
                            scriptFlags[e] &= ~flag;
                            break;
                        }
                    }
                }

                // Command 121 sets 0x4000 after jumping back; skipping the cursor update keeps the
                // restored loopPos, and the entry still counts as running.
                if ((stateFlags & 0x4000) != 0) {
                    noOp = 0;
                    stateFlags &= ~0x4000;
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
                if ((stateFlags & 2) == 0) {
                    stopScript(i);
                } else {
                    refreshScriptOffsets(i);
                    scriptWait[i] = 0;
                }
                stateFlags |= 8;
            }
        }
    }

    /**
     * Finish the pending action, then run the current script until it
     * reaches a waiting stage.
     * Returns true if such a stage was reached before the script ended.
     */
    private boolean stepScript() {
        // Resetting animStep and lastAni means the loop below stops only at a stage that one of
        // its own commands sets.
        animStep     = 8;
        lastAni    = 0;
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
        stateFlags |= 64;
        // The pending action runs once here and is then cleared to 0, so the next step does not
        // repeat it.
        if (pendingAction == 1) {
            updateChoice();
        } else if (pendingAction == 2) {
            // Action 2 chooses the panel layout from modeId: 3 panels, 4 panels, or 5 for any
            // other mode.
            if (modeId == 3) {
                openThreePanels();
            } else if (modeId == 4) {
                openFourPanels();
            } else {
                openFivePanels();
            }
        } else if (pendingAction == 5) {
            gameOver3 = false;
        } else if (pendingAction == 6) {
            drawSlotBars(Rng.activePlayer, 1, 1);
        } else if (pendingAction == 7 || pendingAction == 8) {
            startSelection();
        } else if (pendingAction == 9) {
            gameOver3 = false;
            applyRowEffect(argB, argA, argC);
        } else if (pendingAction == 10 || pendingAction == 11) {
            activeMask &= ~0x8;
        }
        pendingAction = 0;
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
                stateFlags &= ~0x40;
                return false;
            }
            // A command that sets animStep to 5, 3 or 6 pauses the step here; any other value
            // keeps the loop running.
            if (animStep == 5 || animStep == 3 || animStep == 6) {
                stateFlags &= ~0x40;
                return true;
            }
        }
    }

    /**
     * Run one script command (opcode 70 and up) if its tick has come.
     * Returns the number of argument bytes, looked up in {@link #opcodeSizes}.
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
                startSlide();
                break;
            case 72:
                // Every byte argument is read as unsigned with & 255, so values run 0..255.
                setSlotModel(Rng.readByte(data, pos) & 255, Rng.readByte(data, pos + 1) & 255, Rng.readByte(data, pos + 2) & 255);
                break;
            case 73:
                setCellPair(Rng.readByte(data, pos) & 255, Rng.readByte(data, pos + 1) & 255, Rng.readByte(data, pos + 2) & 255,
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
                // The slot gets the string whose ID labelStringIds holds at index strRef.
                labels[slot] = getString(labelStringIds[strRef]);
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
                setCellValue(Rng.readByte(data, pos) & 255, Rng.readByte(data, pos + 1) & 255,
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
                selectSlot(Rng.readByte(data, pos) & 255);
                break;
            case 87: {
                int idx = Rng.readByte(data, pos) & 255;
                showTextKey(textKeys[idx], fonts[0]);
                break;
            }
            case 88:
                startSelection();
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
                if ((stateFlags & 1) == 0) {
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
                if ((stateFlags & 1) == 0) {
                    int txtRef = Rng.readShort(data, pos);
                    System.out.println("first time....");
                    addLine(getStringAfterOffset(txtRef), 1);
                    // After the line, the position moves down by half the height of the first
                    // font.
                    advanceY(fonts[0].height() >> 1);
                }
                break;
            }
            case 95: {
                if ((stateFlags & 1) == 0) {
                    int txtRef = Rng.readShort(data, pos);
                    // The current page is committed before the new line starts it, so every
                    // command 95 begins a fresh page.
                    commitPage(1);
                    addLine(getStringAfterOffset(txtRef), 1);
                }
                break;
            }
            case 96:
                if ((stateFlags & 1) == 0) {
                    commitPage(1);
                }
                break;
            case 97: {
                if ((stateFlags & 1) == 0) {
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
                if ((stateFlags & 1) == 0) {
                    waitTicks = 100;
                }
                break;
            case 99: {
                int flags = Rng.readShort(data, pos);
                stateFlags |= flags;
                break;
            }
            case 100: {
                int flags;
                // Clearing bit 1024, the page-key lock that processKey tests, also requests a full
                // repaint.
                if (((flags = Rng.readShort(data, pos)) & 1024) != 0) {
                    repaintFlags |= 0x1000;
                }
                stateFlags &= ~flags;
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
                    cellTable[row][col].enable(sty);
                }
                break;
            }
            case 103: {
                int row = Rng.readByte(data, pos) & 255;
                int col = Rng.readByte(data, pos + 1) & 255;
                int sty = Rng.readByte(data, pos + 2) & 255;
                if (cellTable[row][col] != null) {
                    cellTable[row][col].disable(sty);
                }
                break;
            }
            case 104: {
                int slot = Rng.readByte(data, pos) & 255;
                int style = Rng.readByte(data, pos + 1) & 255;
                if (menuItems[slot] != null) {
                    menuItems[slot].enable(style);
                    repaintFlags |= 0x400;
                }
                break;
            }
            case 105: {
                int slot = Rng.readByte(data, pos) & 255;
                int style = Rng.readByte(data, pos + 1) & 255;
                if (menuItems[slot] != null) {
                    menuItems[slot].disable(style);
                    repaintFlags |= 0x400;
                }
                break;
            }
            case 106: {
                // Starts a question: the arrays get ansCount slots and choiceCount restarts at 0,
                // so no more than ansCount commands 107 may follow.
                int qRef = Rng.readShort(data, pos);
                int ansCount = Rng.readByte(data, pos + 2) & 255;
                int cursor2  = 0;
                choiceTexts   = new String[ansCount];
                choiceScores = new byte[ansCount];
                choiceCount  = 0;
                setTitle(getStringAfterOffset(qRef));
                dialogMode    = 1;
                repaintFlags    |= 0x200;
                choiceIndex     = 0;
                selectRow(0);
                break;
            }
            case 107: {
                int ansRef = Rng.readShort(data, pos);
                int score = Rng.readByte(data, pos + 2) & 255;
                choiceTexts[choiceCount] = getStringAfterOffset(ansRef);
                // Stored as a signed byte, so a score of 200 becomes -56.
                choiceScores[choiceCount] = (byte) score;
                choiceCount++;
                break;
            }
            case 108:
                resetGame();
                break;
            case 109:
                showPrompt(Rng.readByte(data, pos) & 255, Rng.readByte(data, pos + 1) & 255,
                        Rng.readInt(data, pos + 2));
                break;
            case 110: {
                int cId = Rng.readByte(data, pos) & 255;
                int value = Rng.readInt(data, pos + 1);
                cellValues[cId] = value;
                // The star count shown for the cell is derived from the new value by
                // starsForValue.
                cellCounts[cId] = starsForValue(cellValues[cId]);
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
                centerIcon = starsForValue(centerValue);
                break;
            case 114:
                // Later key presses in processKey then call setState(47).
                dialogMode = 2;
                break;
            case 115: {
                int value = 0;
                break;
            }
            case 116: {
                int xDiff = Rng.readByte(data, pos) & 255;
                addBet(xDiff, Rng.readShort(data, pos + 1), true);
                break;
            }
            case 117:
                drawDialog();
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
                stateFlags |= 0x8000;
                break;
            }
            case 121: {
                int sIx = currentScript;
                short sBi  = scriptBlock[sIx];
                // The jump is made only if a mark exists and bit 0x8000 is still set; the mark is
                // used once, and 0x4000 stops runScripts from overwriting the restored cursor.
                if (loopPos != -1 && (stateFlags & 0x8000) != 0) {
                    scriptPos[sIx][sBi] = loopPos;
                    loopPos = -1;
                    scriptWait[sIx]  = (short) loopTime;
                    stateFlags |= 0x4000;
                }
                break;
            }
            case 122: {
                repaintFlags |= 0x1000;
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
        return opcodeSizes[code - 70];
    }

}
