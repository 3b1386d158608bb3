/*
 * Draws the menu, option, notice and statistics screens for the game canvas, and keeps the list
 * and cursor state those screens read. Most screen methods do nothing unless needsRedraw is set,
 * and they clear it once they have drawn. A repeated call therefore costs nothing until something
 * sets the flag again. Option rows are read from optionTable rows that hold a kind, a text id, a
 * prompt id and a layout flag, and they are turned into strings through getText or getEntryText.
 * All of them share the static sprite arrays, menuStack and menuDepth. resetSelection reads
 * firstMatch, so scanMatches must run before it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * ゲーム画面コントローラ
 * Game screen controller
 */
public final class GameScreen extends GameCanvas {

    static int frameCounter;
    public static boolean soundOn;
    public static boolean musicOn;

    /**
     * Sprite sets shared by every instance; slots 1 and 2 of menuSprites hold the card icons and
     * the arrow or marker frames.
     */
    static Sprite[] menuSprites;
    static Sprite[] bgSprites;
    /**
     * Slot 2 is the list that scanMatches searches and resetSelection reads positions from;
     * clearButtonSprites nulls slots 2 to 4.
     */
    static Sprite[] buttonSprites;
    /**
     * Slot 0 is used for stats text, slot 2 for titles and values, and slot 3 for row labels and
     * notices.
     */
    static Sprite[] textSprites;

    Layer listener;
    /**
     * Two-way settings shown as toggle text in drawOptionRow: text ids 15, 92 and 104 follow
     * isFirstSide, and 93 and 105 follow isSecondSide.
     */
    public static boolean isFirstSide, isSecondSide;

    public byte difficulty;
    /**
     * List row used by resetSelection and updateCursorRow; the value -15 is a marker that
     * resetSelection turns into row 0.
     */
    public int scrollOffset;
    public int[] cellValues;
    public StringBuffer textBuffer;
    public byte ruleType;
    /**
     * Index 0 picks the rule set, index 4 is a mode (0, 1 or 2) that changes the backdrop notice
     * and the row setup, and indexes 1 and 5 pick value text for option rows.
     */
    public int[] stateFlags;
    public int handIndex;
    /**
     * Screen command code; several drawing branches test it together with GameCanvas.canvasMode.
     */
    public int command;
    public int combo;
    public byte extraByte;
    public byte subState;
    public byte pendingState;
    public byte extraState;
    public int animFrame;
    /**
     * Most screen methods draw only while this is true and reset it afterwards.
     */
    public boolean needsRedraw;
    public boolean cheatEnabled;
    public boolean autoFill;
    public boolean declined;
    public boolean ended;
    public boolean active;
    static int blinkTimer;
    static boolean blinkOn;
    static int phase2 = 0;
    static int bonusStage = 0;
    static int bonusStep = 0;
    static int bonusTick = 0;
    static int itemTotal = 0;
    public boolean armed;
    /**
     * Slot indexes start at -1, so drawOptionRow shows them as "< 0 >" until a slot is chosen,
     * because it displays each index plus one.
     */
    public byte baseTile    = -1;
    public byte firstSlot   = -1;
    public byte secondSlot  = -1;
    public byte baseSlotB = -1;

    /**
     * Each of these is subtracted from 10 in drawStatsBlock to pick a rating text (ids 186 to 195)
     * for stats entries 274, 275 and 276.
     */
    public int bonusBase;
    /**
     * Five-entry arrays whose entry pairs are combined as first * 4 + second to form card icon
     * frames, one array pair for each stats entry.
     */
    public int[] bonusXs, bonusYs;
    public int bonusLevel2;
    public int[] animFrames;
    public int[] enemyYs;
    public int bestTimeValue;
    public int[] colors;
    public int[] counters2;
    public int statTotal;
    public int comboCount;
    /** Percentages shown on the stats screen. */
    public int firstRate, fourthRate, thirdRate, fifthRate;

    /**
     * Stack of option ids; the entry at menuDepth is the current menu, and it indexes optionTable.
     */
    int[] menuStack;

    int menuDepth;
    /** 選択インデックス / Selected index */
    int cellWidth;
    /** 行数 / Row count */
    int cellHeight;
    /**
     * Starting y of the rule list drawn by drawRuleOptions.
     */
    int halfHeight;
    /**
     * Y position of the blinking marker in drawPendingSelection; -1 hides it.
     */
    int frameCount;
    /** Horizontal scroll of clipped long text. */
    int marqueeOffset;

    /**
     * Y position and text of the last dialog-choice row drawn by drawOptionValue.
     */
    static int baseY = 0;

    static String cheatText = "";

    /**
     * Count of value-21 entries found by scanMatches, and the index of the first one, or -1 when
     * there is none.
     */
    static int matchCount;

    static int firstMatch;

    static int animState;

    /**
     * Screen point derived from the selected list entry in resetSelection.
     */
    int displayX;
    int displayY;

    /**
     * Number of cursor steps on the current row, and the cursor position within it;
     * updateCursorRow sets both.
     */
    int cursorLimit, cursorIndex;
    int subIndex;
    int blinkPhase2;

    /**
     * Bit flags set by scanMatches (0x1 and 0x10).
     */
    static int dirtyFlags = 1;

    /**
     * Rule bits of each card live in element 0 of its row; countSetFlags tests them for the card
     * at activeCard.
     */
    int[][] cardTable;

    int activeCard;
    static boolean firstRun2 = true;
    /**
     * Element 0 is read as a wrapped line count after drawLabelOffset.
     */
    short[] clipBuffer;

    /**
     * Pairs per menu item: the even index holds the row label and the odd index holds the title
     * shown when that item is selected.
     */
    static String[] pathPairs;

    /**
     * Its length sets how many rows drawMenuItems lists.
     */
    String[] dataFiles = { "/CZ" };

    protected static Image background;
    public static int viewMode;
    static int transitionState;

    /**
     * Picks the backdrop for the current canvasMode, command and transitionState. The branches are
     * tested in order, so the first matching condition wins. Command 85 with transitionState -1
     * draws nothing, which leaves the previous frame in place.
     */
    private void drawBackdropScreen() throws Exception {
        if (command == 85 && transitionState == -1) {
            return;
        }
        // Only this branch checks background for null; the later branches draw it without a check.
        if (GameCanvas.canvasMode == 28 || transitionState == 33 || transitionState == 35) {
            if (background != null) {
                GameCanvas.graphics.drawImage(background, 0, 0, 0);
            }
            // Commands 84, 86 and 87 then paint black over the image. The clip is first reset to
            // the whole screen so that an earlier, narrower clip cannot leave part of the image
            // showing.
            if (command == 84 || command == 87 || command == 86) {
                GameCanvas.setClip(0,0,GameCanvas.screenWidth(),GameCanvas.screenHeight());
                GameCanvas.setColor(0x000000);
                GameCanvas.fillRect(0, 0, GameCanvas.screenWidth(), GameCanvas.screenHeight());
            }
        } else if (command == 41 && GameCanvas.canvasMode == 16) {
            GameCanvas.setColor(0x000000);
            GameCanvas.fillRect(0,0,GameCanvas.screenWidth(),GameCanvas.screenHeight());
        } else if (command == 46 && GameCanvas.canvasMode == 9) {

            GameCanvas.graphics.drawImage(background, 0,0,0);
            drawNotice(GameCanvas.getText(288));
        } else if ((GameCanvas.canvasMode == 39 && viewMode == 1) || (GameCanvas.canvasMode == 28 && command == 41)) {
            GameCanvas.graphics.drawImage(background, 0,0,0);
        } else if (GameCanvas.canvasMode == 9 && command == 4 ) {
            GameCanvas.graphics.drawImage(background, 0,0,0);

            String msg = null;
            // The notice depends on mode stateFlags[4]: 1 shows text 4, 0 shows text 3, and any
            // other value shows text 5.
            if (stateFlags[4] == 1) {
                msg = GameCanvas.getText(4);
            } else if (stateFlags[4] == 0) {
                msg = GameCanvas.getText(3);
            } else {
                msg = GameCanvas.getText(5);
            }
            drawNotice(msg);
        } else if (GameCanvas.canvasMode == 22  || command == 35 || command == 34) {
            GameCanvas.graphics.drawImage(background, 0,0,0);
        } else if (GameCanvas.canvasMode == 16) {
            GameCanvas.setColor(0x000000);
            GameCanvas.fillRect(0,0,GameCanvas.screenWidth(),GameCanvas.screenHeight());
        } else {
            GameCanvas.graphics.drawImage(background, 0,0,0);
        }
    }


    /**
     * Draws a notice in textSprites[3], centered on the fixed x of 104. For example, with a block
     * height of 40 and a line gap of 4, y2 is 22 and the text top lands at 26.
     */
    private void drawNotice(String text) throws Exception {
        // The menuStack null check lets this be called before any menu has been pushed. Under menu
        // 53 a trailing space is added to the sprite text only; drawLabel still gets the original
        // string.
        if (menuStack!=null && menuStack[menuDepth] == 53) {
            textSprites[3].setText(text+ " ");
        } else {
            textSprites[3].setText(text);
        }

        int lineGap2 = textSprites[3].getLineGap() << 1;
        int y2 = (textSprites[3].getBlockHeight() >> 1) + 2;
        GameCanvas.setColor(0);
        drawLabel(textSprites[3], 4, text, 104,
                y2 + (lineGap2 >> 1), Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * Shows the prompt text id from column 2 of the current menu's optionTable row when it is
     * positive. Command 35 replaces that text with the help text 271. Unlike drawNotice, this
     * reads menuStack without a null check.
     */
    private void drawPrompt() throws Exception {
        if (optionTable[menuStack[menuDepth]][2] > 0 ) {
            String message = GameCanvas.getText(optionTable[menuStack[menuDepth]][2]);
            if (command == 35) {
                drawHelpText();
            } else {
                drawNotice(message);
            }
        }
    }

    /**
     * Column 1 of an option row is its text id: -1 hides the row and -2 takes the text from
     * getEntryText. The label is fitted to the whole screen with textSprites[2].
     */
    private void drawOptionLabel(int level, int position) throws Exception {
        if (optionTable[level][1] == -1) {
            return;
        }
        String label;
        if (optionTable[level][1] == -2) {
            label = getEntryText(level);
        } else {
            label = GameCanvas.getText(optionTable[level][1]);
        }
        drawLabelOffset(textSprites[2],0, label,  GameCanvas.screenWidth() >> 1, position, GameCanvas.screenWidth(), GameCanvas.screenHeight(), 0,  Graphics.HCENTER | Graphics.TOP );
    }

    private void drawOptionCentered(int level, int position, int state) throws Exception {
        if (optionTable[level][1] == -1) {
            return;
        }
        String label;
        if (optionTable[level][1] == -2) {
            label = getEntryText(level);
        } else {
            label = GameCanvas.getText(optionTable[level][1]);
        }
        drawLabel(textSprites[2],state, label,  GameCanvas.screenWidth() >> 1, position,   Graphics.HCENTER | Graphics.TOP );
    }

    /**
     * Draws the value text of an option row. Option 104 is never drawn here. For kind 5 the label
     * comes from Dialog.getChoice: 2, 0 and 1 give texts 10, 8 and 9. -1 draws nothing, and any
     * other value draws an empty label.
     */
    private void drawOptionValue(int level, int position, int state) throws Exception {
        if (optionTable[level][1] == -1) {
            return;
        }

        if (level == 104)
            return;
        String label = "";
        boolean runtimeCheckEmulator = false;
        if (optionTable[level][1] == -2) {

            if (optionTable[level][0] == 5) {
                int c = Dialog.getChoice();
                if (c == -1) {
                    return;
                }else if (c==2) {
                    label = GameCanvas.getText(10);
                } else if (c==0) {
                    label = GameCanvas.getText(8);
                }else if (c==1) {
                    label = GameCanvas.getText(9);
                }
                // A dialog-choice row is drawn in the clipped, scrolling mode, and its position
                // and text are kept in baseY and cheatText.
                runtimeCheckEmulator = true;
                baseY = position;
                cheatText = label;
            } else {
                label = getEntryText(level);
            }
        } else {
            label = GameCanvas.getText(optionTable[level][1]);
        }
        drawSizedText(label, position, state, runtimeCheckEmulator);
    }

    /**
     * Draws the label at x 17 and the marker frame 14 near the right edge. On a 240-pixel screen
     * rightPadding is 240 - 15 = 225, so the marker sits at x 215.
     */
    private void drawOptionIcon(int level, int position) throws Exception {
        if (optionTable[level][1] == -1) {
            return;
        }
        String label;
        if (optionTable[level][1] == -2) {
            label = getEntryText(level);
        } else {
            label = GameCanvas.getText(optionTable[level][1]);
        }

        int rightPadding = (GameCanvas.screenWidth() - (GameCanvas.screenWidth() >> 4));
        textSprites[2].setText(label);
        drawLabel(textSprites[3],0x7, label, 17, position,  Graphics.TOP | Graphics.LEFT);
        menuSprites[2].draw(GameCanvas.graphics, 14, rightPadding - 10, position, 0);
    }

    /** Long text is clipped to a 144-pixel window and shifted by marqueeOffset. */
    private void drawSizedText(String label, int position, int state,
            boolean usePagingOffset) throws Exception {

            Sprite labelSprite = textSprites[3];
            labelSprite.setText(label);

            if (usePagingOffset) {
                state = 2;
            }
            int x = 0 + (17);
            if (command == 1) {
                x = GameCanvas.screenWidth() >> 4;
            }

            labelSprite.setText(label);
            // Clipping is used only when Sprite.screenWidth is wider than the 144-pixel window.
            // The full-screen clip is restored afterwards so that later drawing is not cut.
            if (usePagingOffset && (Sprite.screenWidth - 144) > 0) {
                GameCanvas.setClip(x,0,144,GameCanvas.screenHeight());
                drawLabel(labelSprite, state, label, x - marqueeOffset, position, Graphics.TOP | Graphics.LEFT);
                GameCanvas.setClip(0, 0, GameCanvas.screenWidth(), GameCanvas.screenHeight());

            } else {
                drawLabel(labelSprite, state, label, x, position,  Graphics.TOP | Graphics.LEFT);
            }
    }

    /**
     * Draws a centered label in a box 10 pixels narrower than the screen and 28 pixels high. A
     * selected row (state 1) first calls openTextPage at its y.
     */
    private void drawOptionLabelRight(int level, int position, int state) throws Exception {
        if (optionTable[level][1] == -1) {
            return;
        }
        String label;
        if (optionTable[level][1] == -2) {
            label = getEntryText(level);
        } else {
            label = GameCanvas.getText(optionTable[level][1]);
        }
        textSprites[2].setText(label);
        if (state == 1) {
            openTextPage(position);
        }
        drawLabelOffset(textSprites[2], state, label, GameCanvas.screenWidth() >> 1, position, GameCanvas.screenWidth() - 10, 28, 0, Graphics.HCENTER | Graphics.VCENTER);
    }
    /**
     * Draws an option's label on the left and its current value on the right. The value text is
     * chosen by the row's text id from the shared setting fields.
     */
    private void drawOptionRow(int level, int position, int state) throws Exception {
        if (optionTable[level][1] == -1) {
            return;
        }
        String label;
        if (optionTable[level][1] == -2) {
            label = getEntryText(level);
        } else {
            label = GameCanvas.getText(optionTable[level][1]);
        }
        textSprites[2].setText(label);
        String rightLabel;
        switch (optionTable[level][1]) {
            case -2:
                rightLabel = getEntryHint(level);
                break;

            case 15:
                rightLabel = " < "+ (isFirstSide ? GameCanvas.getText(20) : GameCanvas.getText(21)) +" >";
                break;

            case 92:
                rightLabel = " < "+ (isFirstSide ? GameCanvas.getText(96) : GameCanvas.getText(97)) +" >";
                break;

            case 93:
                rightLabel = " < "+ (isSecondSide ? GameCanvas.getText(96) : GameCanvas.getText(97)) +" >";
                break;

            case 104:
                rightLabel = " < "+ (isFirstSide ? GameCanvas.getText(109) : GameCanvas.getText(110)) +" >";
                break;

            case 105:
                rightLabel = " < "+ (isSecondSide ? GameCanvas.getText(109) : GameCanvas.getText(110)) +" >";
                break;

            case 228:
                rightLabel = " < "+  (ruleType == 0 ? GameCanvas.getText(229) : GameCanvas.getText(230)) +" >";
                break;
            case 232:
                // Texts 239 and 240 are indexed by stateFlags[5], and texts 241 and up by
                // stateFlags[1], so those flags are expected to stay within the text range.
                rightLabel = " < "+  GameCanvas.getText(239 + stateFlags[5]) +" >";
                break;
            case 233:
                rightLabel =  " < "+ GameCanvas.getText(241 + stateFlags[1]) +" >";
                break;
            case 234:
                rightLabel = " < "+  difficulty +" >";
                break;
            case 418:
                rightLabel = " < "+  (Settings.isSet(baseTile) ? GameCanvas.getText(424) : GameCanvas.getText(425)) +" >";
                break;
            case 419:
                rightLabel = " < "+  (firstSlot + 1) +" >";
                break;
            case 420:
                rightLabel = " < "+  (secondSlot + 1) +" >";
                break;
            case 421:
                rightLabel = " < "+  (baseSlotB + 1) +" >";
                break;
            default:
                rightLabel = "";
                break;
        }

        // Layout flag 3 drops the arrow marks, so " < On >" becomes "On".
        if (optionTable[level][3] == 3) {
            rightLabel = rightLabel.replace('<',' ');
            rightLabel = rightLabel.replace('>',' ');
            rightLabel = rightLabel.trim();
        }

        if (!label.equals("")) {
            // There are three layouts. In the first, the value starts right after the label: the
            // label's width comes from Sprite.getBaseWidth after textSprites[3] is given the
            // label, plus a 2-pixel gap. Commands 6 and 45 use 4-pixel margins, and the rest use
            // screen width / 16 margins.
            if ((GameCanvas.canvasMode == 16 && command !=41) || command == 84 ) {

                drawLabel(textSprites[3],state, label, 0 + (17), position,  Graphics.TOP | Graphics.LEFT);

                // The value uses the opposite highlight state to the label: state 0 gives 1, and
                // any other state gives 0.
                int align = (state == 0) ? 1 : 0;
                textSprites[3].setText(label);
                int labelWidth = Sprite.getBaseWidth() + 2;
                drawLabel(textSprites[2], align, rightLabel, 0 + (17+labelWidth), position + 1, Graphics.TOP | Graphics.LEFT);
            } else if (command == 6 || command == 45) {
                drawLabel(textSprites[3], state, label, 0 + (4), position, Graphics.TOP | Graphics.LEFT);
                int align = (state == 0) ? 1 : 0;
                drawLabel(textSprites[2], align, rightLabel, GameCanvas.screenWidth() - 4, position, Graphics.TOP | Graphics.RIGHT);
            } else {
                drawLabel(textSprites[3],state, label, 0 + (GameCanvas.screenWidth() >> 4), position,  Graphics.TOP | Graphics.LEFT);
                int align = (state == 0) ? 1 : 0;
                drawLabel(textSprites[2], align, rightLabel, (0 + GameCanvas.screenWidth() - (GameCanvas.screenWidth() >> 4)), position + 1, Graphics.TOP | Graphics.RIGHT);
            }
        } else {
            drawLabel(textSprites[2],state, rightLabel, GameCanvas.screenWidth() >> 1, position,  Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws an option's text wrapped to limit, and returns the height it takes beyond its first
     * line. For example, with a text height of 12, a line gap of 4 and 3 lines, it returns 16 * 2
     * = 32, or 16 when state is true. Text id 42 is taken from getLabel2.
     */
    private int measureOption(int level, int position, int limit, boolean state) throws Exception {
        Sprite label1 = textSprites[0];
        int textHeight = label1.getTextHeight();
        int lineGap = label1.getLineGap();
        int oneLineH = 0;

        String label;
        if (optionTable[level][1] == -2) {
            label = getEntryText(level);
        } else if (optionTable[level][1] == 42) {
            label = getLabel2(optionTable[level][1]);
        } else {
            label = GameCanvas.getText(optionTable[level][1]);
        }
        // The value 3 is Graphics.HCENTER | Graphics.VCENTER, so a true state centers the text
        // around position.
        int align = (state == true) ? 3 : (Graphics.HCENTER | Graphics.TOP);
        drawLabelOffset(label1, 0, label,  GameCanvas.screenWidth() >> 1, position,  limit, GameCanvas.screenHeight() - position, 0, align );

        if (clipBuffer!=null) {
            oneLineH =  (textHeight + lineGap) * (clipBuffer[0] - 1);
            if  (state == true) {
                oneLineH = oneLineH >> 1;
            }
        }

        return oneLineH;
    }


    /**
     * Draws the text being entered in a 150-pixel box centered across the screen: x is (width -
     * 150) >> 1, because subtraction binds before the shift. The outline sits one pixel above the
     * fill.
     */
    private void drawNameBox(int position, boolean isBottomMessage) throws Exception {
        int textHeight = textSprites[0].getTextHeight();
        int lineGap = textSprites[0].getLineGap();
        GameCanvas.setColor(0x000000);
        GameCanvas.fillRect(GameCanvas.screenWidth() - 150 >> 1, position, 150, textHeight + lineGap + 1);
        GameCanvas.setColor(0xffffff);

        GameCanvas.drawRect(GameCanvas.screenWidth() - 150 >> 1, position - 1, 150, textHeight + lineGap + 1);
        int cursorY = position + (lineGap >> 1);
        drawLabel(textSprites[0], 0, textBuffer.toString(), GameCanvas.screenWidth() >> 1, cursorY + 0, Graphics.HCENTER | Graphics.TOP);
        // The text is set so that Sprite.getBaseWidth measures it. The cursor goes 2 pixels right
        // of the centered text, at (width + textWidth) / 2 + 2, and is 6 pixels shorter than a
        // line.
        textSprites[0].setText(textBuffer.toString());
        if (isBottomMessage) {
            int cursorX = ((GameCanvas.screenWidth() + Sprite.getBaseWidth()) >> 1)+2;
            drawCursor(cursorX, cursorY + 3, textSprites[0].getTextHeight() - 6);
        }
    }

    /**
     * Draws a value and a slanted arrow 7 pixels to each side of it. The arrows use the width
     * Sprite.getBaseWidth reports after drawOptionValue set the text.
     */
    private void drawArrowRow(int level, int position, int state) throws Exception {
        drawOptionValue(level, position, state);
        drawSlant(0, (GameCanvas.screenWidth() - Sprite.getBaseWidth() >> 1) - 7, position
                + (textSprites[2].getLineGap() >> 2), 7, 0xffffff);
        drawSlant(1, (GameCanvas.screenWidth() + Sprite.getBaseWidth() + 7) >> 1,  position
                + (textSprites[2].getLineGap() >> 2), 7, 0xffffff);
    }

    /**
     * Lists one row per dataFiles entry, starting at a quarter of the screen height and one line
     * apart. The title above them is the odd-index pathPairs entry for the selected row cellWidth.
     */
    private void drawMenuItems() throws Exception {
        int textHeight = textSprites[3].getTextHeight();
        int lineGap = textSprites[3].getLineGap();
        if (needsRedraw) {
                drawBackdropScreen();
                drawLabel(textSprites[2], 0, pathPairs[(cellWidth <<1)+1], GameCanvas.screenWidth() >> 1, GameCanvas.screenHeight() >> 4, Graphics.HCENTER | Graphics.TOP);

                drawSoftKeys();
                int basePosition = GameCanvas.screenHeight() >> 2;
                for (int level = 0; level < dataFiles.length; level++) {
                    int state = 0;
                    if (cellWidth == level) state = 1;
                    drawSizedText(pathPairs[level<<1], basePosition, state, false);
                    basePosition += textHeight + lineGap;
                }
                needsRedraw = false;
        }
    }

    /**
     * The marker is drawn at x 166 and y frameCount only while firstRun2 is set and
     * blinkAfter(500) returns false.
     */
    private void drawPendingSelection() throws Exception {
        if (frameCount != -1) {
            if (firstRun2) {
                if(!blinkAfter(500)) {
                    menuSprites[2].draw(GameCanvas.graphics, 12, 166, frameCount, 0);
                }
            }
        }
    }

    private void drawHelpText() throws Exception {
        String helpText = GameCanvas.getText(271);

        drawNotice(helpText);
    }

    /**
     * Draws five card slots as one centered row. The width covers five frames plus four
     * quarter-frame gaps, and pos starts at the first frame's center. With a 16-pixel frame on a
     * 240-pixel screen: piecesW is 96, pos starts at 80 and steps by 20.
     */
    private void drawRunRow(int position, TextRun[] runSlots, int count) throws Exception {
        if (needsRedraw) {
            int y = position + (menuSprites[1].getFrameHeight(0) >> 1);
            int piecesW = menuSprites[1].getFrameWidth(0) * 5 +
                    (menuSprites[1].getFrameWidth(0) >> 2) * 4;
            int pos = (GameCanvas.screenWidth() - piecesW >> 1) + (menuSprites[1].getFrameWidth(0) >> 1);
            for (int level = 0; level < 5; level++) {
                // Slots past count show empty frame 3 of bgSprites[4]. A filled slot uses frame
                // group * 4 + slot, and a negative frame is skipped.
                if (level >= count) {
                    bgSprites[4].draw(GameCanvas.graphics, 3, pos, y, 0,0,0);
                } else {
                    int slotValue = runSlots[level].group * 4 + runSlots[level].slot;
                    if (slotValue >= 0) {
                        menuSprites[1].draw(GameCanvas.graphics, slotValue, pos, y, 0,0,0);
                    }
                }
                pos += menuSprites[1].getFrameWidth(0) + (menuSprites[1].getFrameWidth(0) >> 2);
            }
        }
    }

    /**
     * Without colorCheck, draws entries 274 to 276 as wrapped centered text, each followed by its
     * rating and card row. With colorCheck, it starts one line lower and draws entries 277 to 282
     * as label and value pairs, two lines apart.
     */
    private void drawStatsBlock(int position, boolean colorCheck) throws Exception {
        int textHeight = textSprites[0].getTextHeight();
        int lineGap = textSprites[0].getLineGap();

        int start = 0;
        int max;
        int base;
        if (!colorCheck) {
            base = 274;
            max = 3;
        } else {
            position += textHeight + lineGap;

            base = 277;
            max = 6;
        }
        for (; start < max; start++) {
            String label = getLabel2(base + start);
            if (max == 6) {
                drawLabel(textSprites[0], 0, label, textHeight, position,  Graphics.TOP | Graphics.LEFT);

                String valueLabel = "";
                switch (base + start) {
                    case 277:
                        valueLabel += statTotal ;
                        break;

                    case 278:
                        valueLabel += firstRate + "%";
                        break;


                    case 279:
                        valueLabel += comboCount + "%";
                        break;

                    case 280:
                        valueLabel += thirdRate + "%";
                        break;

                    case 281:
                        valueLabel += fourthRate + "%";
                        break;

                    case 282:
                        valueLabel += fifthRate + "%";
                        break;
                }

                drawLabel(textSprites[0], 1, valueLabel, GameCanvas.screenWidth() - textHeight, position,  Graphics.TOP | Graphics.RIGHT);
                position += (textHeight + lineGap) << 1;

            } else {
                drawLabelOffset(textSprites[0], 0, label,  GameCanvas.screenWidth() >> 1, position, GameCanvas.screenWidth(),  GameCanvas.screenHeight() - position, 0,  Graphics.HCENTER | Graphics.TOP );
                // The advance uses the wrapped line count from clipBuffer plus 3 pixels.
                position += (textHeight + lineGap) *  clipBuffer[0] + 3;
            }
            // Only entries 274 to 276 get a rating and card row. The rating is 10 minus bonusBase,
            // bonusLevel2 or bestTimeValue. For example, bonusBase 3 gives 7, which shows text
            // 193.
            if (base + start == 274 || base + start == 276 || base + start == 275) {
                int bonusValue;
                if (base + start == 275) {
                    bonusValue = 10 - bonusLevel2;
                } else if (base + start == 274) {
                    bonusValue = 10 - bonusBase;
                } else {
                    bonusValue = 10 - bestTimeValue;
                }
                if(bonusValue < 10 && bonusValue >= 0)
                drawLabel(textSprites[0], 0, GameCanvas.getText(186+bonusValue),  GameCanvas.screenWidth() >> 1, position,  Graphics.HCENTER | Graphics.TOP);

                int y2 = position + (textHeight + lineGap);
                int cy = (y2 + (menuSprites[1].getFrameHeight(0) >> 1));
                int piecesW = menuSprites[1].getFrameWidth(0) * 5 + (menuSprites[1].getFrameWidth(0) >> 2) * 4;
                int pos = (GameCanvas.screenWidth() - piecesW >> 1) + (menuSprites[1].getFrameWidth(0) >> 1);

                // A rating from 0 to 9 uses icon sequence 0. Any other value switches to sequence
                // 1, which sends the icons to the scaled frame-0 branch below.
                if ((bonusValue < 10 && bonusValue >= 0) ) {
                    menuSprites[1].setSequence(0);
                } else {
                    menuSprites[1].setSequence(1);
                }

                for (int level = 0; level < 5; level++) {
                    int slotVal;
                    if (base + start == 275) {
                        slotVal = animFrames[level] * 4 +
                                enemyYs[level];
                    } else if (base + start == 274) {
                        slotVal = bonusXs[level] * 4 +
                                bonusYs[level];
                    } else {
                        slotVal = colors[level] * 4 +
                                counters2[level];
                    }
                    if (slotVal >= 0 && menuSprites[1].getStyle() == 0) {
                        menuSprites[1].draw(GameCanvas.graphics, slotVal, pos, cy+2
                                , 0,0,0);
                    } else {
                        menuSprites[1].drawScaled(GameCanvas.graphics, 0, 1, pos, cy+2
                                , 0,0,0);

                    }

                    pos += menuSprites[1].getFrameWidth(0) + (menuSprites[1].getFrameWidth(0) >> 2);
                }

                position = y2 + (menuSprites[1].getFrameHeight(0) +  textHeight - 10);
            }
        }
    }

    /**
     * Starts the block two lines above a quarter of the screen height, plus 4 pixels. For example,
     * a 320-pixel screen with 12-pixel text gives 80 - 24 + 4 = 60.
     */
    private void drawStatsScreen(boolean colorCheck) throws Exception {
        if (needsRedraw) {
            int textHeight = textSprites[0].getTextHeight();
            int basePosition = (GameCanvas.screenHeight() >> 2) - (textHeight << 1 ) + 4;

                drawBackdropScreen();
            drawSoftKeys();

            drawHelpText();
            drawStatsBlock(basePosition, colorCheck);

            needsRedraw = false;
        }
    }

    /**
     * Draws three stage summaries, each with a rating and a five-card row read from a 6-cell group
     * in cellValues. Stage n uses cell 5 + 6n for its value, and the cells after it for its cards.
     */
    private void drawStageStats() throws Exception {
        int textHeight = textSprites[0].getTextHeight();
        int lineGap = textSprites[0].getLineGap();

                if(!needsRedraw) {
                    return;
                }
                drawBackdropScreen();
                drawSoftKeys();
        drawPrompt();


                int basePosition = (textSprites[2].getTextHeight() <<1) + 10;
                int piecesW;
                piecesW = menuSprites[1].getFrameWidth(0) * 5 +
                        (menuSprites[1].getFrameWidth(0) >> 2) * 4;
                int pos = (GameCanvas.screenWidth() - piecesW >> 1) + (menuSprites[1].getFrameWidth(0) >> 1);

                menuSprites[1].setSequence(0);
                for (int level = 0; level < 3; level++) {
                    int saveX = pos;
                    drawLabel(textSprites[0], 1, getLabel2(87+level), GameCanvas.screenWidth() >> 1, basePosition,  Graphics.HCENTER | Graphics.TOP);
                    basePosition += (textHeight + lineGap+3);
                    int step;

                    // step is 10 minus the stage value. A value of 0 or less gives a step of 10 or
                    // more, so text 270 and five blank scaled icons are shown instead of a rating.
                    if ((step = 10-getCellValue(5+level*6)) >= 10) {
                        drawLabel(textSprites[0], 0, GameCanvas.getText(270), GameCanvas.screenWidth() >> 1, basePosition,  Graphics.HCENTER | Graphics.TOP);
                        basePosition += ((menuSprites[1].getFrameHeight(0) >> 1) +  textHeight + lineGap -3);

                        for (int biYaku = 1; biYaku <= 5; biYaku++) {
                            menuSprites[1].drawScaled(GameCanvas.graphics, 0, 1, saveX, basePosition+7
                                    , 0,0,0);
                            saveX += menuSprites[1].getFrameWidth(0) + (menuSprites[1].getFrameWidth(0) >> 2);
                        }
                    } else {
                        drawLabel(textSprites[0], 0, GameCanvas.getText(186+step), GameCanvas.screenWidth() >> 1, basePosition,  Graphics.HCENTER | Graphics.TOP);
                        basePosition += ((menuSprites[1].getFrameHeight(0) >> 1) +  textHeight -3);
                        for (int biYaku = 1; biYaku <= 5; biYaku++) {
                            int slotValue = getCellValue(5+level*6+biYaku);
                            // A card cell packs its group in the low 13 bits and its slot in bits
                            // 13 and 14. For example, 0x2005 gives 5 * 4 + 1 = frame 21. Values of
                            // 32767 or more show the empty frame.
                            if(slotValue < 32767) {
                                menuSprites[1].draw(GameCanvas.graphics,(slotValue&0x1fff)*4+(slotValue >>13&0x3), saveX, basePosition+7
                                        , 0,0,0);
                            }else {
                                bgSprites[4].draw(GameCanvas.graphics,3,saveX, basePosition+7
                                        , 0,0,0);
                            }
                            saveX += menuSprites[1].getFrameWidth(0) + (menuSprites[1].getFrameWidth(0) >> 2);
                        }

                    }
                    basePosition += (textHeight + lineGap + (menuSprites[1].getFrameHeight(0) >> 1)) - 5;
                }

            needsRedraw = false;
    }

    /**
     * Counts the rule sets that have at least one bit set on the active card. In mode 0 of
     * stateFlags[4] the result is raised to at least 2.
     */
    private int countRuleOptions() {
        int cpt = 0;
        int remainingRule = stateFlags[4];
        for (int level = 0; level < levelRuleTable.length; level++) {
            if (countSetFlags(level) != 0) {
                ++cpt;
            }
        }

        if(remainingRule == 0 && cpt < 2) {
            cpt = 2;
        }
        return cpt;
    }

    /**
     * Column 1 of a levelRuleTable row gives the pair count. Each pair (byte, bit) from column 2
     * on selects bit byte * 8 + bit of the card's element 0. For example, the pair (1, 3) tests
     * bit 11. The shift binds before the & 1, and the & binds before the comparison.
     */
    private int countSetFlags(int level) {
        int cpt = 0;
        for(int i=0; i<levelRuleTable[level][1]; ++i) {
            if ((cardTable[activeCard][0]>>levelRuleTable[level][2+(i<<1)]*8 + levelRuleTable[level][2+(i<<1)+1]&1) == 1 ) {
                ++cpt;
            }
        }
        return cpt;
    }

    /**
     * Lists the pairs of rule set stateFlags[0] under title text 257 plus its id. The rows start
     * one line below halfHeight and are two lines apart, because the sum is taken before the
     * shift. Type 0 uses text 239 and type 1 uses text 240, each followed by the pair's value;
     * other types leave a blank row.
     */
    private void drawRuleOptions() throws Exception {
        int textHeight = textSprites[3].getTextHeight();
        int lineGap = textSprites[3].getLineGap();
        if (needsRedraw) {
            int startY = halfHeight;
            int qid = stateFlags[0];
            int midY = startY + (textHeight + lineGap);

                drawBackdropScreen();
                    drawLabel(textSprites[2], 0, GameCanvas.getText(257+qid), GameCanvas.screenWidth() >> 1, GameCanvas.screenHeight() >> 4, Graphics.HCENTER | Graphics.TOP);

                    drawSoftKeys();
                    for (int level = 0; level < cellHeight; ++level) {
                        int state = 0;
                        if (cellWidth == level) state = 1;
                        if (levelRuleTable[qid][2+(level<<1)] == 0) {
                            drawSizedText(GameCanvas.getText(239) + " "+ levelRuleTable[qid][2+(level<<1)+1], midY, state, false);
                        }
                        if (levelRuleTable[qid][2+(level<<1)] == 1) {
                            drawSizedText(GameCanvas.getText(240) + " "+ levelRuleTable[qid][2+(level<<1)+1], midY, state, false);

                        }
                        midY += textHeight + lineGap << 1;
                    }
            needsRedraw = false;
        }
    }

    /**
     * Records how many entries in group 0 of buttonSprites[2] hold 21, and the index of the first
     * one. Then it resets the list state and marks dirty bits 0x1 and 0x10.
     */
    private void scanMatches() {
        matchCount = 0;
        firstMatch = -1;
        blinkPhase2 = 0;


        // 値が21の項目を数え、最初の位置を記録する
        for (int i = 0; i < buttonSprites[2].getCount(0); i++) {
            if (buttonSprites[2].getValue(0,i) == 21) {
                ++matchCount;
                if (firstMatch == -1) {
                    firstMatch = i;
                }
            }
        }
        resetListState();
        dirtyFlags |= 0x1;
        dirtyFlags |= 0x10;
    }

    /**
     * After this, scanMatches and resetSelection need buttonSprites[2] set again before they are
     * called.
     */
    private static void clearButtonSprites() {
        buttonSprites[2] = null;
        buttonSprites[3] = null;
        buttonSprites[4] = null;
    }

    /**
     * In mode 2 the list has handIndex + 2 rows and starts on row handIndex. Otherwise it has one
     * row per usable rule set plus one. It starts on row 1 in mode 0, on row 0 when scrollOffset
     * holds the -15 marker, and on the last row otherwise.
     */
    private void resetSelection() {
        if (stateFlags[4] == 2) {
            cellHeight = (handIndex+2);
            scrollOffset = handIndex;
            subIndex = 0;
        } else {
            cellHeight = countRuleOptions() + 1;
            if (stateFlags[4] == 0) {
                scrollOffset = 1;
            } else if (scrollOffset == -15) {
                scrollOffset = 0;
            } else {
                scrollOffset = cellHeight - 1;
            }
            updateCursorRow();
        }
        // The display point comes from list entry scrollOffset + firstMatch, shifted by half the
        // screen width and by 79 pixels down.
        displayX = ((buttonSprites[2].getX(0, scrollOffset + firstMatch )  + (GameCanvas.screenWidth() >> 1) ));
        displayY =  (buttonSprites[2].getY(0, scrollOffset + firstMatch   ) + 79);
        animState = 0;
        resetListState();
    }

    /**
     * Row 0 always allows two cursor steps. Row n allows as many steps as rule set n - 1 has bits
     * set, because row 0 is an extra row ahead of the rule sets.
     */
    private void updateCursorRow() {
        if (scrollOffset == 0) {
            cursorLimit = 2;
        } else {
            cursorLimit = countSetFlags(scrollOffset - 1);
        }
        cursorIndex = 0;

    }

}
