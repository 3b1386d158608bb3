/*
 * Level-selection screen and card-history chart for a MIDP canvas. updateLevelSelect runs once per
 * frame: it reads lastKey, moves scrollOffset among the unlocked levels and animates the selector
 * toward positions taken from sprite parts. When needsRedraw is set it repaints the header, grid,
 * selector, item list and soft keys. stateFlags[4] picks the mode: 2 steps through levels by
 * itself, 1 can open an item list with details, and 0 confirms directly. dirtyFlags bits send
 * parts of the redraw into bufferGraphics before background is copied to the screen, and cardTable
 * rows keep a five-entry packed history that drawChart plots as two lines.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas {
    static int tickCount;
    public static boolean running;
    static int pointX;
    static int pointY;
    static Sprite[] menuSprites;
    static Sprite[] buttonSprites;
    static Sprite[] textSprites;
    static Sprite[] arrowSprites;
    static Sprite[] effectSprites;
    Layer activeView;
    public int scrollOffset;
    public int[] cellValues;
    /**
     * Element 4 is the level-select mode (0, 1 or 2) that nearly every method here branches on.
     */
    public int[] stateFlags;
    public int lastLevel;
    public byte lastTextKey = -1;
    public byte phase;
    public byte actionPending;
    public byte textKey;
    public byte progressStage;
    public byte progressStep;
    public int progressValue;
    public int delay;
    public int pendingNotice;
    public boolean needsRedraw;
    public boolean awaitingInput;
    public boolean finished;
    static boolean busy;
    static int frameCounter = 0;
    static int headerPhase = 0;
    static int footerPhase = 0;
    static int sessionStart;
    static int sessionEnd;
    static int sessionType;
    static int footerSlideOffset;
    public boolean armed;
    public boolean cheatEnabled;
    public boolean inputLocked;
    public byte currentTextKey;
    public int cursorIndex;
    public int cursorY;
    public int elapsed;
    public int animFrame;
    public int subState;
    public Layer background2;
    public int[] colors;
    public int[] itemFlags;
    public int[] counters;
    public byte[] saveData;
    public static boolean transitioning;
    /**
     * Upper bound for selection: scrollOffset only moves right while below unlockedCount - 1, and
     * grid cells at or past this count use the locked frame.
     */
    int unlockedCount;
    static int totalLevels;
    /**
     * Added to scrollOffset to pick which part of frame 0 of buttonSprites[2] gives the selector's
     * target position.
     */
    static int levelOffset;
    /**
     * Selector state: 0 idle, 1 gliding to target, 2 snapping onto target, 3 opening the item
     * list, 4 item list active.
     */
    static int animState;
    int displayX;
    int displayY;
    int targetX;
    int targetY;
    int itemCount;
    int selectedItem;
    int levelTimer;
    /**
     * Cycles 0 to 3; halved, it nudges the level arrows out by 0 or 1 pixel.
     */
    int arrowPhase;
    /**
     * Set to itemCount - 1 before animState 3; a value of -1 there sends the selector back to idle
     * instead of opening the list.
     */
    static int pendingItem;
    // bit 0: level grid buffer needs redrawing, bit 4: description panel needs redrawing
    static int dirtyFlags = 1;
    public String statusText2 = "";
    public boolean showingDetail = false;
    String[] nameTable;
    /**
     * One row of 28 ints per card: entry 0 holds flag bits (bit 0 set on reset, bit 24 from
     * setCellText), entry 1 is the value shown in the header, entry 2 counts history pushes, and
     * entries 23 to 27 hold the history.
     */
    int[][] cardTable;
    int activeCard;
    static int lastKey;
    int savedPointX;
    int savedPointY;
    static boolean canContinue = false;
    static boolean actionDone = false;
    /**
     * currentPage and pageCount split statusText2 into pages of four wrapped lines.
     */
    static int currentPage;
    static int pageCount;
    public static boolean canvasClicked = false;
    public static boolean exitFlag = false;
    /**
     * Copied onto the screen after parts are redrawn into bufferGraphics.
     */
    protected static Image background;
    protected static Graphics bufferGraphics;
    public static boolean battleOver;

    /**
     * Walks every part of frame 0 of buttonSprites[2] and draws it into the buffer only while bit
     * 0 of dirtyFlags is set. It always finds the marker position for the selected cell, so later
     * calls can simply copy the buffer and overlay the marker.
     */
    private void drawGrid() throws Exception {
        int screenCX = GameCanvas.getScreenWidth() >> 1;
        int index2 = 0;
        int markerX = 0;
        int markerY = 0;
        for (int i4 = 0; i4 < buttonSprites[2].getPartCount(0); i4++) {
            int data = buttonSprites[2].getPartId(0, i4);
            int data2 = buttonSprites[2].getPartX(0, i4);
            int data3 = buttonSprites[2].getPartY(0, i4);
            // Part id 21 marks a level cell; index2 counts cells in part order so that it lines up
            // with scrollOffset. Example: with unlockedCount 3 and scrollOffset 2, cell 0 uses
            // buttonSprites[4], cells 1 and 2 use the normal frame, and cells 3 onward use locked
            // frame 2.
            if (data == 21) {
                if (index2 == 0) {
                    if ((dirtyFlags & 1) == 1) {
                        buttonSprites[4].drawFrame(bufferGraphics, 0, screenCX + data2, 79 + data3, 0);
                    }
                } else if (index2 >= unlockedCount) {
                    if ((dirtyFlags & 1) == 1) {
                        buttonSprites[3].drawFrame(bufferGraphics, 2, screenCX + data2, 79 + data3, 0);
                    }
                } else if (index2 == scrollOffset) {
                    if ((dirtyFlags & 1) == 1) {
                        buttonSprites[3].drawFrame(bufferGraphics, 0, screenCX + data2, 79 + data3, 0);
                    }
                    // The marker position is recorded even when the buffer is not dirty, because
                    // the overlay below is drawn on every call.
                    markerX = (screenCX + data2);
                    markerY = (79 + data3);
                } else {
                    if ((dirtyFlags & 1) == 1) {
                        buttonSprites[3].drawFrame(bufferGraphics, 0, screenCX + data2, 79 + data3, 0);
                    }
                }
                index2++;
            } else {
                if ((dirtyFlags & 1) == 1) {
                    buttonSprites[2].drawModule(bufferGraphics, data, screenCX + data2, 79 + data3, 0);
                }
            }
        }
        // Clearing the bit means later frames skip the per-part drawing and only copy the finished
        // buffer.
        dirtyFlags &= ~1;
        // 绘制背景
        GameCanvas.graphics.setClip(0, 52, GameCanvas.getScreenWidth(), 77);
        GameCanvas.graphics.drawImage(background, 0, 0, 0);
        // Level 0 gets no overlay marker; any other selection draws frame 1 of buttonSprites[3]
        // over its cell with the clip widened to the full screen.
        if (scrollOffset != 0) {
            GameCanvas.graphics.setClip(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
            buttonSprites[3].drawFrame(GameCanvas.graphics, 1, markerX, markerY, 0);
        }
    }

    private void drawCommandBar() throws Exception {
        // Mode 2 steps through levels by itself and shows no command bar.
        if (stateFlags[4] == 2) {
            return;
        }
        int height = 42 + buttonSprites[2].getFrameHeight(0);
        GameCanvas.setClip(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());

        // The caption is hidden only while item details are shown for a real level (scrollOffset
        // above 0).
        if (!showingDetail || scrollOffset == 0) {
            drawLabel(textSprites[3], 4, GameCanvas.getText(300), 104, height + 12, 17);
        }
        drawListFooter();
    }

    /**
     * Draws crosshair lines through displayX/displayY that stop one pixel short of a box sized
     * like frame 0 of buttonSprites[3], then the box itself. Example: with w 20 the left line ends
     * at displayX - 11 and the box starts there with width 21.
     */
    private void drawSelector() throws Exception {
        int screenX = this.displayX;
        int screenY = displayY - 0;
        int w = buttonSprites[3].getFrameWidth(0);
        int h = buttonSprites[3].getFrameHeight(0);

        GameCanvas.setClip(0, 50, GameCanvas.getScreenWidth(), buttonSprites[2].getFrameHeight(0));
        GameCanvas.setColor(12255232);
        GameCanvas.drawLine(0, screenY, screenX - 1 - (w >> 1), screenY);
        GameCanvas.drawLine(screenX + (w >> 1) + 1, screenY, GameCanvas.getScreenWidth(), screenY);

        GameCanvas.drawLine(screenX, 13, screenX, screenY - 1 - (h >> 1));
        GameCanvas.drawLine(screenX, screenY + (h >> 1) + 1, screenX, GameCanvas.getScreenHeight() + 13);

        GameCanvas.drawRect(screenX - 1 - (w >> 1), screenY - 1 - (h >> 1), w + 1, h + 1);

        GameCanvas.setClip(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
        // The name appears only once the selector has come to rest. Level 0 uses text 325, any
        // other level uses 257 + scrollOffset - 1, so scrollOffset 3 reads entry 259.
        if (animState == 0) {
            String s;
            if (scrollOffset == 0) {
                s = GameCanvas.getText(325);
            } else {
                s = GameCanvas.getText(257 + scrollOffset - 1);
            }

            // A selector in the right half gets its label on its left side, otherwise on its
            // right, so the label stays on screen.
            if (screenX > GameCanvas.getScreenWidth() >> 1) {
                drawLabel(textSprites[0], 0, s, screenX - w, screenY, 40);
            } else {
                drawLabel(textSprites[0], 0, s, screenX + w, screenY, 36);
            }
        }
    }

    // 绘制关卡列表
    private void drawItemList2() throws Exception {
        // The list box is drawn at (30, 68) and is 150 wide and one row taller than itemCount
        // rows. Row contents are drawn only while animState is 4.
        int height = textSprites[0].getFontHeight();
        int marginH = textSprites[0].getLineSpacing();

        int startY = 42;
        int rectH = (itemCount + 1) * (height + marginH);
        int rectW = 150;

        GameCanvas.setColor(6144);
        GameCanvas.fillRect(30, 68, rectW, rectH);
        GameCanvas.setColor(14344);
        GameCanvas.drawRect(30, 68, rectW, rectH);
        if (animState != 4) {
            return;
        }
        int menuScreenWidth = GameCanvas.getScreenWidth();
        int expandedWidth = 150;
        // Centers the 150-pixel list and then indents by four thirds of the cursor frame height.
        // Example: a 208-wide screen gives 29 before the indent.
        int topX = (menuScreenWidth - expandedWidth) >> 1;
        topX += (menuSprites[2].getFrameHeight(1) << 2) / 3;

        for (int i4 = 0; i4 < itemCount; i4++) {
            String text;
            int color = 0;
            if (selectedItem == i4) {
                color = 1;
                menuSprites[2].drawFrame(GameCanvas.graphics, 1, topX, startY + (marginH >> 1) + 2 + 30, 0);
            }
            // For a real level, each row i reads the pair at columns 2 + 2i and 3 + 2i of
            // levelRuleTable row scrollOffset - 1. Kind 0 shows text 239, kind 1 shows text 240,
            // and other kinds show nothing; level 0 rows use texts 82 + i.
            if (scrollOffset != 0) {
                if (levelRuleTable[scrollOffset - 1][2 + (i4 << 1)] == 0) {
                    text = GameCanvas.getText(239);
                    GameCanvas.getText(301 + levelRuleTable[scrollOffset - 1][2 + (i4 << 1) + 1]);
                } else if (levelRuleTable[scrollOffset - 1][2 + (i4 << 1)] == 1) {
                    text = GameCanvas.getText(240);
                    GameCanvas.getText(307 + levelRuleTable[scrollOffset - 1][2 + (i4 << 1) + 1]);
                } else {
                    text = "";
                }
            } else {
                text = GameCanvas.getText(82 + i4);
            }
            // Only the selected row fills the bottom panel, either with its detail values or with
            // the paged description.
            if (selectedItem == i4) {
                int height22 = 42 + buttonSprites[2].getFrameHeight(0);
                if (!showingDetail || scrollOffset == 0) {
                    drawLabel(textSprites[3], 4, GameCanvas.getText(300), 104, height22 + 12, 17);
                }
                if (showingDetail) {
                    drawDetail(i4);
                } else {
                    drawListFooter();
                }
            }
            drawLabel(textSprites[0], color, text, topX + (menuSprites[2].getFrameHeight(1) >> 1), startY + (marginH >> 1) + 30, 20);
            startY += (height + marginH);
        }
    }

    // card name, card value and the selected level with its arrows
    private void drawHeader() throws Exception {
        // In mode 1 the card name and card value rows are drawn first and push the level row down.
        // Sprite.textWidth, set by each measure call, places the text that follows a measured
        // label.
        Sprite font = textSprites[0];
        int height = font.getFontHeight();
        int marginH = font.getLineSpacing();
        if (needsRedraw) {
            drawBackground();
        }
        int left = GameCanvas.getScreenWidth() >> 4;
        int rowY = 28;
        if (stateFlags[4] == 1) {
            if (needsRedraw) {
                drawLabel(textSprites[0], 0, getLabel(activeCard), left, 28, 6);
            }
            int valueY = 28 + (height + marginH);
            String valueLabel = GameCanvas.getText(90) + ": ";
            font.measure(valueLabel);
            if (needsRedraw) {
                drawLabel(textSprites[0], 0, valueLabel, left, valueY, 6);
                drawLabel(textSprites[0], 0, formatNumber(cardTable[activeCard][1]), left + Sprite.textWidth, valueY, 6);
            }
            rowY = valueY + (height + marginH);
        }
        String levelLabel = GameCanvas.getText(91) + ": ";
        font.measure(levelLabel);
        int arrowX = Sprite.textWidth + left;
        // When no full redraw is due, only the level row strip is repainted, so the pulsing arrows
        // can animate cheaply.
        if (!needsRedraw) {
            GameCanvas.setClip(0, rowY - 4, GameCanvas.getScreenWidth(), height + marginH - 2);
            drawBackground();
            GameCanvas.setClip(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
        }
        drawLabel(textSprites[0], 0, levelLabel, left, rowY - 7, 20);
        String levelName;
        if (scrollOffset == 0) {
            levelName = GameCanvas.getText(325);
        } else {
            levelName = GameCanvas.getText(257 + scrollOffset - 1);
        }
        font.measure(levelName);
        // The left arrow shows when a lower level can still be reached: mode 0 stops at level 1,
        // the other modes at level 0. This is the same test updateLevelSelect uses for moving
        // left.
        if (scrollOffset > 0 && stateFlags[4] != 0 || scrollOffset > 1 && stateFlags[4] == 0) {
            // Each arrow is drawn twice, first at size 10 and then at size 7 on top, giving a
            // framed arrow; arrowPhase >> 1 pushes it outward by one pixel on alternate frame
            // pairs.
            drawSlant(0, arrowX - (arrowPhase >> 1) + 0, rowY - 4, 10, 0);
            drawSlant(0, arrowX - (arrowPhase >> 1) + 0, rowY - 4, 7, 0xFFFFFF);
        }
        arrowX += 7;
        drawLabel(textSprites[0], 0, levelName, arrowX, rowY - 7, 20);
        int rightArrowX = arrowX + (Sprite.textWidth + 3);
        // No right arrow appears on the last unlocked level, matching the scrollOffset <
        // unlockedCount - 1 limit.
        if (scrollOffset != unlockedCount - 1) {
            drawSlant(1, rightArrowX + (arrowPhase >> 1) + 0, rowY - 4, 10, 0);
            drawSlant(1, rightArrowX + (arrowPhase >> 1) + 0, rowY - 4, 7, 0xFFFFFF);
        }
    }

    /**
     * Handles input first, then steps the selector state machine, then pages the description, and
     * finally redraws the buffer panel, header and, when needsRedraw is set, the grid, selector,
     * list and soft keys. Drawing happens after state changes, so each frame shows the new
     * selection.
     */
    private void updateLevelSelect() throws Exception {
        if (stateFlags[4] == 2) {
            // levels advance on their own until the last cleared one is reached
            if (scrollOffset != lastLevel || animState == 0) {
                levelTimer += GameCanvas.frameTime;
                if (levelTimer >= 300) {
                    levelTimer = 0;
                    if (scrollOffset - 1 == lastLevel || scrollOffset >= totalLevels - 1) {
                        changeScreen(12);
                        return;
                    }
                    scrollOffset++;
                    animState = 1;
                    targetX = buttonSprites[2].getPartX(0, scrollOffset + levelOffset) + (GameCanvas.getScreenWidth() >> 1);
                    targetY = buttonSprites[2].getPartY(0, scrollOffset + levelOffset) + 79;
                    needsRedraw = true;
                }
            }
        } else {
            // The & 3 mask wraps arrowPhase 3 back to 0.
            arrowPhase = arrowPhase + 1 & 3;
            if (lastKey == 3 || lastKey == 10) {
                // Keys 3 and 10 move left. The move sets a new target, marks the description panel
                // dirty through bit 4 and reloads its text for the new level.
                if (scrollOffset > 0 && stateFlags[4] != 0 || scrollOffset > 1 && stateFlags[4] == 0) {
                    scrollOffset--;
                    animState = 1;
                    targetX = buttonSprites[2].getPartX(0, scrollOffset + levelOffset) + (GameCanvas.getScreenWidth() >> 1);
                    targetY = buttonSprites[2].getPartY(0, scrollOffset + levelOffset) + 79;
                    onLevelChanged();
                    dirtyFlags |= 0x10;
                    needsRedraw = true;
                    resetDescription();
                }
            } else if (lastKey == 4 || lastKey == 12) {
                if (scrollOffset < unlockedCount - 1) {
                    scrollOffset++;
                    animState = 1;
                    targetX = buttonSprites[2].getPartX(0, scrollOffset + levelOffset) + (GameCanvas.getScreenWidth() >> 1);
                    targetY = buttonSprites[2].getPartY(0, scrollOffset + levelOffset) + 79;
                    onLevelChanged();
                    needsRedraw = true;
                    dirtyFlags |= 0x10;
                    resetDescription();
                }
            } else if (animState == 0 && (lastKey == 5 || lastKey == 11 || lastKey == 18)) {
                dirtyFlags |= 0x10;
                if (stateFlags[4] == 0) {
                    confirmSelection();
                } else if (stateFlags[4] == 1) {
                    pendingItem = itemCount - 1;
                    animState = 3;
                    needsRedraw = true;
                    lastKey = -1;
                }
                resetDescription();
            } else if (lastKey == 19) {
                dirtyFlags |= 0x10;
                resetDescription();
                if (animState < 3) {
                    confirmSelection();
                    return;
                }
                animState = 0;
                needsRedraw = true;
            }
        }
        switch (animState) {
            case 1:
                // move the selector halfway to its target each frame
                displayX += targetX - displayX >> 1;
                displayY += targetY - displayY >> 1;
                if (targetX - displayX >> 1 == 0 && targetY - displayY >> 1 == 0) {
                    animState = 2;
                }
                needsRedraw = true;
                break;
            case 2:
                displayX = targetX;
                displayY = targetY;
                animState = 0;
                needsRedraw = true;
                break;
            case 3:
                if (pendingItem == -1) {
                    animState = 0;
                    break;
                }
                animState = 4;
                showingDetail = true;
                needsRedraw = true;
                break;
            case 4:
                // Inside the list, keys 1/8 and 2/14 move selectedItem within 0..itemCount - 1.
                if (lastKey == 1 || lastKey == 8) {
                    if (selectedItem > 0) {
                        dirtyFlags |= 0x10;
                        selectedItem--;
                        needsRedraw = true;
                    }
                } else if (lastKey == 2 || lastKey == 14) {
                    if (selectedItem < itemCount - 1) {
                        dirtyFlags |= 0x10;
                        selectedItem++;
                        needsRedraw = true;
                    }
                } else if (lastKey == 5 || lastKey == 11 || lastKey == 18) {
                    confirmSelection();
                    // When confirmSelection does not start a transition, the frame ends here and
                    // nothing is drawn.
                    if (!transitioning) {
                        return;
                    }
                }
                break;
            default:
                break;
        }
        // While no detail is shown, up and down page through the description, clamped to the valid
        // pages, and the panel is always redrawn.
        if (!showingDetail) {
            if (lastKey == 2 || lastKey == 14) {
                if (currentPage < pageCount - 1) {
                    currentPage++;
                }
                needsRedraw = true;
                dirtyFlags |= 0x10;
            }
            if (lastKey == 1 || lastKey == 8) {
                if (currentPage > 0) {
                    currentPage--;
                }
                needsRedraw = true;
                dirtyFlags |= 0x10;
            }
        }
        // In mode 0 a pending notice saves the pointer, shows the message naming the current level
        // and is cleared after drawing, so it appears once.
        if (stateFlags[4] == 0 && pendingNotice == 1) {
            savedPointX = pointX;
            savedPointY = pointY;
            setPoint(1, -1);
            showMessage(GameCanvas.getText(298) + " \\3" + GameCanvas.getText(257 + getCurrentLevel() - 1), false);
        }
        if ((dirtyFlags & 0x10) == 16) {
            // redraw the description panel into the off-screen buffer
            Graphics previous = GameCanvas.graphics;
            GameCanvas.graphics = bufferGraphics;
            bufferGraphics.setClip(0, 116, 208, 77);
            if (buttonSprites[7] != null) {
                buttonSprites[7].drawFrame(bufferGraphics, 0, GameCanvas.getScreenWidth() >> 1, 76, 0);
            }
            if (!showingDetail || scrollOffset == 0) {
                drawCommandBar();
            }
            bufferGraphics.setClip(0, 0, 208, 208);
            GameCanvas.graphics = previous;
            GameCanvas.graphics.drawImage(background, 0, 0, 0);
            dirtyFlags &= ~0x10;
        }
        drawHeader();
        if (needsRedraw) {
            drawGrid();
            drawSelector();
            if (animState >= 3 && stateFlags[4] == 1) {
                drawItemList2();
            }
            if (stateFlags[4] != 2) {
                drawSoftKeys();
            }
            // During a transition needsRedraw stays set, so the full redraw repeats on every
            // frame.
            if (!transitioning) {
                needsRedraw = false;
            }
        }
        if (stateFlags[4] == 0 && pendingNotice == 1) {
            needsRedraw = true;
            pendingNotice = -1;
        }
    }

    /**
     * Called whenever the level or selection changes, so the detail view closes and paging
     * restarts on the new level's text.
     */
    private void resetDescription() {
        currentPage = 0;
        showingDetail = false;
        updatePageTitle();
    }

    // 更新文本标题
    private void updatePageTitle() {
        // Level 0 uses text 326; any other level uses 315 + scrollOffset - 1. The page count is
        // then worked out again for the new text.
        statusText2 = "";
        if (scrollOffset == 0) {
            statusText2 = GameCanvas.getText(326);
        } else {
            statusText2 = GameCanvas.getText(315 + scrollOffset - 1);
        }
        computeListPages();
    }

    private void computeListPages() {
        currentPage = 0;
        // Element 0 of the wrap result is the line count at width 198. Pages round up: 9 lines
        // give 2 pages plus 1 for the remainder, so 3; 0 lines give 0 pages.
        int i = textSprites[0].wrapText(statusText2, 198)[0];
        int i2 = i / 4;
        if (i % 4 != 0) {
            i2++;
        }
        pageCount = i2;
    }

    /**
     * Reuses statusText2 as a scratch string, replacing the description text until updatePageTitle
     * loads it again. Kind 0 rules show two values from levelDataTable (columns 5 and 7) on two
     * lines; other kinds show column 4 of levelTable. Example: a rule pair of (0, 4) reads row 4
     * of levelDataTable.
     */
    private void drawDetail(int index) throws Exception {
        int height = textSprites[0].getFontHeight();
        int marginH = textSprites[0].getLineSpacing();

        int count = 0;
        int level = 0;

        if (scrollOffset == 0 || selectedItem != index) {
            return;
        }

        statusText2 = GameCanvas.getText(313) + " : ";
        drawLabel(textSprites[0], 1, statusText2, 13, 140, 20);
        if (levelRuleTable[scrollOffset - 1][2 + (index << 1)] == 0) {
            level = levelRuleTable[scrollOffset - 1][2 + (index << 1) + 1];
            statusText2 = formatNumber(levelDataTable[level][5]);
            drawLabel(textSprites[0], 0, statusText2, 90, 140, 20);

            int texty = 140 + (height + marginH);
            statusText2 = GameCanvas.getText(314) + " : ";
            drawLabel(textSprites[0], 1, statusText2, 13, texty, 20);
            statusText2 = formatNumber(levelDataTable[level][7]);
            drawLabel(textSprites[0], 0, statusText2, 90, texty, 20);
        } else {
            level = levelRuleTable[scrollOffset - 1][2 + (index << 1) + 1];
            statusText2 = formatNumber(levelTable[level][4]);
            drawLabel(textSprites[0], 0, statusText2, 90, 140, 20);
        }
    }

    private void drawListFooter() throws Exception {
        int centerX = GameCanvas.getScreenWidth() >> 1;
        // 绘制翻页箭头
        if (currentPage > 0 && currentPage < pageCount) {
            drawSlant(2, centerX, 135, 7, 0xFFFFFF);
        }
        if (currentPage >= 0 && currentPage < pageCount - 1) {
            drawSlant(3, centerX, 187, 7, 0xFFFFFF);
        }
        // 绘制文本
        int page = currentPage;
        int startLine = page * 4;
        drawWrappedLabel(textSprites[0], 0, statusText2, 5, 141, 198, 54, startLine, 4, 20);
    }

    /**
     * Sets up a single card slot with an empty name and a 28-entry row, and makes it active.
     */
    private void initCells() {
        nameTable = new String[1];
        for (int i3 = 0; i3 < 1; i3++) {
            nameTable[i3] = "";
        }
        cardTable = new int[1][];
        for (int i4 = 0; i4 < 1; i4++) {
            cardTable[i4] = new int[28];
        }
        activeCard = 0;
    }

    private void setCellText(int slot, String text, byte id5) {
        setLabel(text, slot);
        activeCard = slot;
        resetCell();
        // Keeps the low 24 bits of entry 0 and sets bit 24 from bit 0 of id5. Example: id5 3 sets
        // the bit and id5 2 clears it.
        cardTable[activeCard][0] = (cardTable[activeCard][0] & 0xffffff) | ((id5 & 0x1) << 24);
        refreshCards();
    }

    /**
     * Clears the active row, sets bit 0 of entry 0 and marks the five history slots 23 to 27 as
     * empty with -1, the marker that getSlotValue and drawChart test for.
     */
    private void resetCell() {
        for (int i15 = 0; i15 < 28; i15++) {
            cardTable[activeCard][i15] = 0;
        }
        cardTable[activeCard][1] = 0;
        cardTable[activeCard][2] = 0;

        cardTable[activeCard][0] = cardTable[activeCard][0] | (0x000001 & 0x1);

        for (int i22 = 0; i22 < 5; i22++) {
            cardTable[activeCard][(i22 + 23)] = -1;
        }
        for (int i23 = 0; i23 < 3; i23++) {
            cardTable[activeCard][(i23 * 6 + 5)] = 0;
        }
    }

    private void setLabel(String text, int slot) {
        nameTable[slot] = text;
        refreshCards();
    }

    private String getLabel(int cardID) {
        return nameTable[cardID];
    }

    private int getCellValue(int cellIndex) {
        // An index outside 0..27 reads as 0, and no active card reads as -1.
        int i1 = 0;
        if (activeCard == -1) {
            return -1; // no active card
        }
        if (cellIndex >= 0 && cellIndex < 28) {
            i1 = cardTable[activeCard][cellIndex];
        }
        return i1;
    }

    private void setCellValue(int cellIndex, int value) {
        if (activeCard == -1) {
            return; // no active card
        }
        if (cellIndex >= 0 && cellIndex < 28) {
            cardTable[activeCard][cellIndex] = value;
        }
    }

    // history entries hold two 16-bit values: low half and high half
    private int getSlotValue(int slot, boolean saveLeft) {
        int i77 = -1;

        // Modes 0 and 2 always report 0, so the chart loops run through all five slots in those
        // modes. Mode 1 returns -1 for an empty slot, otherwise the low half when saveLeft is true
        // and the high half when it is false. Example: 0x00320046 gives 70 and 50.
        if (stateFlags[4] != 0 && stateFlags[4] != 2) {
            if (cardTable[activeCard][(23 + slot)] == -1) {
                return -1;
            }
            if (slot >= 0 && slot < 5) {
                if (saveLeft) {
                    i77 = (cardTable[activeCard][(23 + slot)] & 0xffff);
                } else {
                    // The >> is an arithmetic shift, so a high half with bit 31 set comes out
                    // negative.
                    i77 = (cardTable[activeCard][(23 + slot)] & 0xffff0000) >> 16;
                }
            }
        } else {
            i77 = 0;
        }
        return i77;
    }

    private void pushSlot(int i1, int i2) {
        // Entry 2 counts every push without a cap; the first five pushes fill slots 23 to 27 in
        // order.
        int counter = cardTable[activeCard][2];
        if (counter < 5) {
            cardTable[activeCard][(23 + counter)] = ((i1 & 0xffff) | ((i2 & 0xffff) << 16));
        } else {
            // history is full: shift the older entries down
            int int77 = ((i1 & 0xffff) | ((i2 & 0xffff) << 16));
            // Once full, the new value goes into slot 27 and each older value moves down one slot.
            // The value that was in slot 23 is dropped.
            for (int n = 4; n >= 0; n--) {
                int n2 = cardTable[activeCard][(23 + n)];
                cardTable[activeCard][(23 + n)] = int77;
                int77 = n2;
            }
        }
        cardTable[activeCard][2]++;
    }

    private void clearCell(int cellIndex) {
        // resetCell runs while activeCard still equals cellIndex, so the cleared row is the one
        // being removed before activeCard falls back to 0.
        if (cellIndex == activeCard) {
            resetCell();
            activeCard = 0;
        }
        nameTable[cellIndex] = "";

        // reset game data
        progressStage = 0;
        progressStep = 0;
        progressValue = 0;
        canContinue = false;
        actionDone = false;
        exitFlag = false;
        canvasClicked = false;
        battleOver = false;

        // saveData byte 129 is zeroed before createSaveBuffer, refreshCards, clearColors and
        // initSettings run.
        saveData[129] = (byte) 0;
        createSaveBuffer();
        refreshCards();
        clearColors();
        initSettings();
    }

    private void drawWaitMessage() throws Exception {
        int i10 = 0;
        // Text colour 1 is used while isWaiting(500) returns true, otherwise colour 0, for the
        // centred text 348 wrapped to the screen width less 16.
        if (isWaiting(500)) {
            i10 = 1;
        }
        drawLabelOffset(textSprites[0], i10, GameCanvas.getText(348), GameCanvas.getScreenWidth() >> 1, GameCanvas.getScreenHeight() >> 1, GameCanvas.getScreenWidth() - 16, GameCanvas.getScreenHeight(), 0, 3);
    }

    // draw chart
    private void drawChart() throws Exception {
        // Without needsRedraw only the waiting text is refreshed, and only while the history has
        // one push or none. A full redraw draws the axes, eleven ticks labelled 10 down to 0, and
        // the low and high history halves as two polylines.
        int topY = GameCanvas.getScreenHeight() / 3;
        if (!needsRedraw) {
            if (cardTable[activeCard][2] <= 1) {
                drawWaitMessage();
            }
            return;
        }
        int lineX = GameCanvas.getScreenWidth() / 6;
        // Example: on a 208 by 208 screen, lineX is 34, the plot height is 104, topY is 69 and
        // ticks are 10 apart; the guide lines sit at x 68, 102, 136 and 170.
        int height = (GameCanvas.getScreenHeight() >> 1);
        int lineY = height / 10;

        drawBackground();
        GameCanvas.setColor(0);
        GameCanvas.fillRect(0, 0, GameCanvas.getScreenWidth(), 150);
        drawSoftKeys();
        if (cardTable[activeCard][2] <= 1) {
            drawWaitMessage();
            needsRedraw = false;
            return;
        }
        drawScores();
        // draw title
        String s = GameCanvas.getText(346);
        drawLabel(textSprites[0], 4, s, 104, 40, 3);
        s = GameCanvas.getText(345);
        drawLabel(textSprites[0], 9, s, 104, 50, 3);
        GameCanvas.setColor(0x333333);
        for (int i = 1; i < 5; i++) {
            GameCanvas.drawLine(lineX + i * lineX, topY + height + 8, lineX + i * lineX, topY + 8);
        }
        int i63 = -1, i64 = -1;
        int i65 = -1;
        int i66 = -1;
        GameCanvas.setColor(0x00FF00);
        // Points sit at x = lineX + n * lineX, and a value v maps to topY + height - height * v /
        // 100. Example: v 50 gives 69 + 104 - 52 = 121, drawn 8 lower. Plotting stops at the first
        // empty slot.
        for (int n10 = 0; n10 < 5 && getSlotValue(n10, true) != -1; n10++) {
            int n11 = lineX + n10 * lineX;
            int i67 = topY + height - height * getSlotValue(n10, true) / 100;
            if (i63 != -1 && i64 != -1 && n11 != -1 && i67 != -1) {
                GameCanvas.drawLine(i63, i64 + 8, n11, i67 + 8);
            }
            i63 = n11;
            i64 = i67;
        }
        GameCanvas.setColor(0xFF0000);
        for (int n12 = 0; n12 < 5 && getSlotValue(n12, false) != -1; n12++) {
            int n13 = lineX + n12 * lineX;
            // The second line is raised by one pixel so segments that coincide with the first line
            // stay visible.
            int i68 = topY + height - height * getSlotValue(n12, false) / 100 - 1;
            if (i65 != -1 && i66 != -1 && n13 != -1 && i68 != -1) {
                GameCanvas.drawLine(i65, i66 + 8, n13, i68 + 8);
            }
            i65 = n13;
            i66 = i68;
        }
        GameCanvas.setColor(0xFFFFFF);
        for (int n14 = 0; n14 <= 10; n14++) {
            GameCanvas.drawLine(lineX, topY + n14 * lineY + 8, lineX - (lineX >> 3), topY + n14 * lineY + 8);
            drawLabel(textSprites[0], 0, "" + (10 - n14), lineX - (lineX >> 2), topY + n14 * lineY + 8, 10);
        }
        drawLabel(textSprites[0], 0, GameCanvas.getText(267), GameCanvas.getScreenWidth() - lineX, topY + height + lineY + 8, 3);
        GameCanvas.drawLine(lineX, topY + height + 8, GameCanvas.getScreenWidth() - lineX, topY + height + 8);
        GameCanvas.drawLine(lineX, topY + height + 8, lineX, topY + 8);

        s = GameCanvas.getText(341);
        drawLabel(textSprites[0], 4, s, 20, 66, 3);

        String separator = " / ";
        drawLabel(textSprites[0], 0, separator, 30, 66, 3);

        s = GameCanvas.getText(344);
        drawLabel(textSprites[0], 9, s, 40, 66, 3);

        s = GameCanvas.getText(343);
        drawLabel(textSprites[0], 4, s, 20, 190, 3);

        drawLabel(textSprites[0], 0, separator, 30, 190, 3);

        s = GameCanvas.getText(342);
        drawLabel(textSprites[0], 9, s, 40, 190, 3);

        needsRedraw = false;
    }

}
