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

    private void loadStep(int stepIndex) throws Exception {
        switch (stepIndex) {
            case 0:
                if (this.exitCode >= 2 && this.exitCode != 5 && this.exitCode != 6) {
                    releaseResources(true);
                }

                if (this.exitCode >= 5) {
                    releaseMenuResources();
                }

                GameCanvas.loadPage(currentResource, 2);
                break;
            case 1:
                GameCanvas.loadGroup("/13");
                this.currentFrame = new Sprite();
                this.currentFrame.load(GameCanvas.readResource(5), 0);
                this.currentFrame.setFrame(0);
                GameCanvas.releaseGroup();
                this.frameArray = new Sprite[4];
                GameCanvas.loadGroup("/10");
                this.frameArray[0] = new Sprite();
                this.frameArray[0].load(GameCanvas.readResource(5), 0);

                for (int frame = 0; frame < 2; ++frame) {
                    byte[] frameData = GameCanvas.readResource(9 + frame);
                    this.frameArray[0].setFrameData(frame, frameData);
                }

                this.frameArray[2] = new Sprite();
                this.frameArray[2].load(GameCanvas.readResource(7), 0);
                if (this.frameArray[2] != null) {
                    for (int frame = 0; frame < 2; ++frame) {
                        byte[] frameData = GameCanvas.readResource(19 + frame);
                        this.frameArray[2].setFrameData(frame, frameData);
                    }
                }
                GameCanvas.releaseGroup();
                bufferLayer = new Layer();
                break;
            case 2:
                GameCanvas.loadGroup("/2");
                if (textSprites[3] == null) {
                    textSprites[3] = new Sprite();
                }

                textSprites[3].load(GameCanvas.readResource(3), 0);
                textSprites[3].setRegion(7, 1, 26, -1);
                textSprites[4] = textSprites[0];
                textSprites[0].load(GameCanvas.readResource(0), 0);
                break;
            case 4: {
                Object placeholder = null;
                byte[] fontData = (byte[]) GameCanvas.readObject(5);
                textSprites[3].setData(fontData);
                textSprites[3].setY(textSprites[3].getHeight() / 6);
                GameCanvas.releaseGroup();
                break;
            }
            case 5:
                GameCanvas.loadGroup("/8");
                buttonSprites[2] = new Sprite();
                buttonSprites[2].load(GameCanvas.readResource(2), 0);
                buttonSprites[3] = new Sprite();
                buttonSprites[3].load(GameCanvas.readResource(3), 0);
                buttonSprites[3].setRegion(0, 1, 1, -1);
                buttonSprites[4] = new Sprite();
                buttonSprites[4].load(GameCanvas.readResource(4), 0);
                buttonSprites[6] = new Sprite();
                buttonSprites[6].load(GameCanvas.readResource(6), 0);
                buttonSprites[7] = new Sprite();
                buttonSprites[7].load(GameCanvas.readResource(7), 0);
                GameCanvas.releaseGroup();
                loadStep2();
                break;
            case 6:
                GameCanvas.loadGroup("/7");
                menuSprites[1] = new Sprite();
                menuSprites[1].load(GameCanvas.readResource(1), 0);
                menuSprites[2].load(GameCanvas.readResource(2), 0);
                menuSprites[3] = new Sprite();
                menuSprites[3].load(GameCanvas.readResource(3), 0);
                GameCanvas.loadGroup("/9");
                bgSprites[4] = new Sprite();
                bgSprites[4].load(GameCanvas.readResource(4), 0);
                bgSprites[7] = new Sprite();
                bgSprites[7].load(GameCanvas.readResource(7), 0);
                bgSprites[7].setRegion(0, 0, -1, -1);
                bgSprites[7].reset();
                GameCanvas.releaseGroup();
                break;
            case 10:
                initMenuData();
                resetAndOpenMenu(0);
                if (this.exitCode == 5) {
                    if (quickStart) {
                        selectEntry(0);
                    } else {
                        selectEntry(91);
                    }
                } else if (this.exitCode >= 2 && this.exitCode != 4) {
                    if (stateFlags[4] == 1) {
                        if (this.bonusCount == 20000000 && this.stateFlags[5] == 0 && this.stateFlags[6] == levelDataTable.length - 1) {
                            unlockMask |= 1 << 0 + levelRuleTable.length - 1;
                            resetAndOpenMenu(84);
                        } else {
                            if (stateFlags[5] == 1) {
                                saveState();
                                this.saveData[129] = 0;
                                readSave();
                            }

                            selectEntry(26);
                        }
                    } else if (stateFlags[4] == 0) {
                        selectEntry(this.combo);
                    } else if (stateFlags[4] == 2) {
                        selectEntry(2);
                    } else if (this.bonusCount == 0) {
                        selectEntry(2);
                    } else if (this.handIndex < 4) {
                        ++this.handIndex;
                        resetAndOpenMenu(26);
                    } else {
                        this.saveData[129] = 0;
                        buildSaveData(false);
                        resetAndOpenMenu(84);
                    }
                } else {
                    if (this.exitCode == 4 && stateFlags[5] == 1 && stateFlags[4] == 1) {
                        saveState();
                        this.saveData[129] = 0;
                        buildSaveData(true);
                    }

                    this.animFrame = 0;
                }

                resetBlink();
                this.ended = false;
                menuReady = true;
                this.needsRedraw = true;
                break;
            default:
                break;
        }

        GameCanvas.flush();
        Thread.sleep(20L);
    }

    static void clearLayer(Sprite layer, int row) {
        int k;
        if (row == -1) {
            for (k = 0; k < layer.frameCount; ++k) {
                clearLayer(layer, k);
            }
        } else {
            for (k = 0; k < layer.cellCount; ++k) {
                layer.setFrameAt(row, k);
            }
        }
    }

    private void resetMenuState() throws Exception {
        loadBonusB();
        resetBonus();
        clearLayer(menuSprites[2], 0);
        clearLayer(textSprites[0], 4);
        menuSprites[3] = null;
        bgSprites[7] = null;
        GameCanvas.flush();
    }

    private void loadPhaseResources(int stepIndex) throws Exception {
        switch (stepIndex) {
            case 0:
                GameCanvas.loadGroup("/15");
                PlayerData.boardTable = (int[][]) GameCanvas.readObject(0);
                GameState.rowTable = (byte[][]) GameCanvas.readObject(1);
                GameCanvas.readObject(2);
                GameState.countTable = (int[]) GameCanvas.readObject(3);
                GameState.byteTable = (byte[]) GameCanvas.readObject(4);
                GameState.secondByteTable = (byte[]) GameCanvas.readObject(5);
                GameState.thirdByteTable = (byte[]) GameCanvas.readObject(6);
                GameState.fourthByteTable = (byte[]) GameCanvas.readObject(7);
                GameState.fifthByteTable = (byte[]) GameCanvas.readObject(8);
                GameState.sixthByteTable = (byte[]) GameCanvas.readObject(9);
                GameCanvas.releaseGroup();
                loadStage2();
                break;
            case 1:
                System.out.println("initialize IGP");
                Dialog.initialize(GameCanvas.igpHandle, GloftMHM2.midlet, GameCanvas.getCanvasWidth(), GameCanvas.getCanvasHeight());
                if (!Dialog.isAvailable()) {
                    System.out.println("IGP NOT OK");
                } else {
                    System.out.println("IGP OK");
                }
                break;
            case 2:
                menuSprites[2] = new Sprite();
                GameCanvas.loadGroup("/8");
                buttonSprites[0] = new Sprite();
                buttonSprites[0].load(GameCanvas.readResource(0), 0);
                buttonSprites[5] = new Sprite();
                buttonSprites[5].load(GameCanvas.readResource(5), 0);
                GameCanvas.releaseGroup();
                setScreenSize(208, 208);
                break;
            case 3:
                break;
            case 4: {
                GameCanvas.loadGroup("/2");
                textSprites[0] = new Sprite();
                textSprites[0].load(GameCanvas.readResource(0), 0);
                textSprites[2] = new Sprite();
                textSprites[2].load(GameCanvas.readResource(2), 0);
                Object placeholder = null;
                byte[] fontData = (byte[]) GameCanvas.readObject(5);
                textSprites[0].setData(fontData);
                textSprites[0].setY(-3);
                textSprites[2].setData(fontData);
                textSprites[2].setY(textSprites[2].getHeight() / 6);
                GameCanvas.releaseGroup();
                break;
            }
            case 5:
                break;
            case 6:
                GameCanvas.loadGroup("/13");
                badgeSprites[18] = new Sprite();
                badgeSprites[18].load(GameCanvas.readResource(8), 0);
                GameCanvas.releaseGroup();
                break;
            case 7:
                break;
            case 8:
                GameCanvas.flush();
                Thread.sleep(50L);
                break;
            case 9:
                SoundPlayer.loadSound("/6", 17);
                SoundPlayer.loadSound("/6", 18);
                SoundPlayer.loadSound("/6", 0);
                break;
            default:
                break;
        }
    }

    private void initMenuData() {
        if (this.menuStack != null) {
            return;
        }

        this.menuCursors = new int[10];
        this.menuStack = new int[10];
        this.menuDepth = 0;
        cellLocked = new boolean[6];

        for (int index = 0; index < 6; ++index) {
            cellLocked[index] = true;
        }

        this.frameCount = -1;
        enterMenu(0);
        this.marqueeOffset = 0;
        this.busy2 = true;
        this.cachedSize = 0;
    }

    private void resetAndOpenMenu(int menuId) {
        this.menuDepth = 0;
        pushMenu(menuId);
    }

    private void refreshMenuPage() throws Exception {
        if (this.scrollOffset != -15) {
            this.scrollOffset = 0;
        }
        switch (this.command) {
            case -1:
            case 0:
            case 18:
            case 19:
            case 25:
            case 47:
            case 86:
            case 87:
            case 88:
                this.animating2 = true;
                this.confirmPending = false;
                return;
            case 2:
                GameCanvas.loadPage(currentResource, 4);
                this.pageText = "";

                for (int row = 0; row < 12; ++row) {
                    this.pageText = this.pageText + GameCanvas.getText(1 + row) + "\n\n";
                }

                textSprites[0].wrapString(this.pageText, 188);
                drawTextBlock(5, 0, 5);
                this.scrollOffset = 0;
                setMenuIndices(actionTable[this.menuStack[this.menuDepth]][4], actionTable[this.menuStack[this.menuDepth]][5]);
                this.needsRedraw = true;
                return;
            case 3: {
                this.pageText = "";

                for (int row = 0; row < 8; ++row) {
                    this.pageText = this.pageText + getMenuText(214 + row) + "\n\n";
                }

                textSprites[0].wrapString(this.pageText, 188);
                // 14 lines per page
                int pages = Sprite.lineBreaks[0] / 14;
                cheatCountA = Sprite.lineBreaks[0] % 14 == 0 ? pages : pages + 1;
                cheatCountB = 0;
                this.scrollY = -(Sprite.lineBreaks[0] * (textSprites[0].getWidth() + textSprites[0].getHeight()));
                this.scrollY -= -100;
                this.blink = false;
                this.scrollValue = 0;
                this.cursorIndex = 0;
                this.needsRedraw = true;
                setMenuIndices(actionTable[this.menuStack[this.menuDepth]][4], actionTable[this.menuStack[this.menuDepth]][5]);
                return;
            }
            case 17:
                menuTimer = 0;
                return;
            case 23:
                setMenuIndices(this.savedX, this.savedY);
                busy = savedBusy;
                this.ended = false;
                this.needsRedraw = true;
                SoundPlayer.setCountdown(5);
                return;
            case 26:
                this.pageText = "";

                for (int row = 0; row < 10; ++row) {
                    this.pageText = this.pageText + GameCanvas.getText(186 + row) + "\\0\n\n\n\n\n";
                }

                textSprites[0].wrapString(this.pageText, 188);
                drawTextBlock(4, 185, 4);
                setMenuIndices(actionTable[this.menuStack[this.menuDepth]][4], actionTable[this.menuStack[this.menuDepth]][5]);
                this.needsRedraw = true;
                return;
            case 27:
                setMenuIndices(actionTable[this.menuStack[this.menuDepth]][4], actionTable[this.menuStack[this.menuDepth]][5]);
                this.needsRedraw = true;
                return;
            case 35:
                this.bankBalance = getSpriteIndex(3);
                this.bestTime2 = Math.abs(getSpriteIndex(4));
                if (this.bankBalance < 0) {
                    this.bankBalance = 0;
                }

                if (this.bestTime2 < 0) {
                    this.bestTime2 = 0;
                }
                break;
            default:
                break;
        }
    }

    private void openSubMenu(int menuId) throws Exception {
        if (actionTable[this.menuStack[this.menuDepth]][0] == 2 || GameCanvas.platformCode == 16 && menuId == 72) {
            GameCanvas.loadPage(currentResource, 2);
        }

        ++this.menuDepth;
        if (this.menuDepth <= 10) {
            pushMenu(menuId);
        } else {
            System.out.println(">@--- WRONG: m_currentMenuDepth > MENU_IDX.MAX_DEPTH!");
        }

        if (this.cellHeight == 0) {
            refreshMenuPage();
            return;
        }

        if (this.ended && this.command == 24) {
            GameCanvas.loadPage(currentResource, 2);
        }
    }

    private void findFirstVisibleItem() {
        this.cellWidth = 0;
        if (this.scrollOffset != -15) {
            this.scrollOffset = 0;
        }

        // Skip entries that cannot be selected
        while (this.cellHeight > this.cellWidth && (actionTable[actionTable[this.menuStack[this.menuDepth]][6 + this.cellWidth]][1] == -1 || actionTable[actionTable[this.menuStack[this.menuDepth]][6 + this.cellWidth]][3] == 4
                || actionTable[actionTable[this.menuStack[this.menuDepth]][6 + this.cellWidth]][3] == 10 || actionTable[actionTable[this.menuStack[this.menuDepth]][6 + this.cellWidth]][3] == 5 || actionTable[actionTable[this.menuStack[this.menuDepth]][6 + this.cellWidth]][3] == 6
                || actionTable[actionTable[this.menuStack[this.menuDepth]][6 + this.cellWidth]][3] == 3 || actionTable[actionTable[this.menuStack[this.menuDepth]][6 + this.cellWidth]][3] == 15 || actionTable[actionTable[this.menuStack[this.menuDepth]][6 + this.cellWidth]][3] == 14
                || actionTable[actionTable[this.menuStack[this.menuDepth]][6 + this.cellWidth]][3] == 13 || actionTable[actionTable[this.menuStack[this.menuDepth]][6 + this.cellWidth]][3] == 1)) {
            ++this.cellWidth;
        }

        if (this.cellWidth == this.cellHeight) {
            this.cellWidth = 0;
        }
    }

    private void enterMenu(int menuId) {
        GameCanvas.resetTimers();
        actionTimer = 0;
        int halfWidth = textSprites[3].getWidth();
        this.command = actionTable[menuId][0];
        this.cellHeight = actionTable[this.menuStack[this.menuDepth]].length - 6;
        findFirstVisibleItem();
        this.halfHeight = halfWidth << 1;
        if (this.cellHeight > 0 && this.cellWidth < this.cellHeight && actionTable[actionTable[this.menuStack[this.menuDepth]][6 + this.cellWidth]][3] == 9) {
            if (this.textBuffer.length() > 2) {
                setMenuIndices(1, actionTable[this.menuStack[this.menuDepth]][5]);
            } else {
                setMenuIndices(-1, actionTable[this.menuStack[this.menuDepth]][5]);
            }
        } else {
            setMenuIndices(actionTable[this.menuStack[this.menuDepth]][4], actionTable[this.menuStack[this.menuDepth]][5]);
        }

        if (this.command == 4) {
            openMenuData();
        } else if (this.command == 38) {
            this.cellHeight = countStages(this.stateFlags[0]);
            this.cellWidth = 0;
        }

        if (menuId == 0) {
            this.animFrame = 0;
        }

        if (this.command == 1) {
            if (getLabel(0).length() > 0 || hasSettings()) {
                actionTable[this.menuStack[this.menuDepth]][8] = 34;
            } else {
                actionTable[this.menuStack[this.menuDepth]][8] = 88;
            }
        }
    }

    private void pushMenu(int menuId) {
        this.menuStack[this.menuDepth] = menuId;
        this.menuCursors[this.menuDepth] = 0;
        this.frameCount = -1;
        enterMenu(menuId);
    }

    private void drawMenu() throws Exception {
        int itemWidth = textSprites[3].getWidth();
        int itemHeight = textSprites[3].getHeight();
        if (this.command == 10 || this.command == 46) {
            this.needsRedraw = true;
        }

        if (this.needsRedraw) {
            GameCanvas.setClipRect(0, 0, 208, 208);
            GameCanvas.setBackground(0);
            GameCanvas.fillRect(0, 0, 208, 208);
            drawHeaderBar();
            if (this.command == 0) {
                drawTitle(GameCanvas.getText(349));
            }

            if (this.command != 23 && this.command != 24 && this.command != 84 && this.command != 85 && this.command != 86 && this.command != 87 && this.command != 88) {
                drawPanels();
            } else if (actionTable[this.menuStack[this.menuDepth]].length - 6 != 0) {
                Sprite layer = textSprites[3];
                Sprite layer1 = buttonSprites[7];
                Sprite layer2 = badgeSprites[18];
                GameCanvas.setBackground(0);
                GameCanvas.fillRect(0, 34, GameCanvas.getCanvasWidth(), 116);
                layer1.setFrame(0);
                GameCanvas.graphics.setClip(0, 24, GameCanvas.getCanvasWidth(), 116);
                GameCanvas.setBackground(12296);
                GameCanvas.fillRect(0, 24, GameCanvas.getCanvasWidth(), 116);
                GameCanvas.graphics.setClip(0, 0, GameCanvas.getCanvasWidth(), GameCanvas.getCanvasHeight());
                layer2.setFrame(1);
                layer2.drawPart(GameCanvas.graphics, 4, 104, 86, 0, 0, 0);
                layer2.drawPart(GameCanvas.graphics, 5, 104, 64, 0, 0, 0);
                String title;
                if (this.command == 23) {
                    title = GameCanvas.getText(100);
                } else if (this.command == 24) {
                    title = GameCanvas.getText(11);
                } else {
                    title = GameCanvas.getText(487);
                }

                drawLabel(layer, 4, title, 20, 29, 20);
            }

            drawSoftKeys();
            if (this.command == 46) {
                drawHeaderBar();
                int[] info = getSummary();
                Sprite layer3 = textSprites[0];
                int rowY = 39;

                for (int index = 0; index < 4; ++index) {
                    layer3.setFrame(1);
                    String title = GameCanvas.getText(437 + index);
                    layer3.drawText(GameCanvas.graphics, title, 8, rowY, 20);
                    layer3.setFrame(0);
                    String value;
                    if (index < 2) {
                        value = "" + info[index];
                    } else {
                        value = getShiftedString(info[index]);
                    }

                    layer3.drawText(GameCanvas.graphics, value, GameCanvas.getCanvasWidth() - 8, rowY, 24);
                    rowY += 16;
                }

                textSprites[0].setY(textSprites[0].getHeight() + 2);
                drawLabelOffset(layer3, 0, GameCanvas.getText(441), 10, 110, 188, GameCanvas.getCanvasHeight() >> 1, 0, 20);
                textSprites[0].setY(textSprites[0].getHeight() - 2);
                drawSoftKeys();
                return;
            }

            int total = actionTable[this.menuStack[this.menuDepth]].length - 6;
            if (this.menuDepth == 0 && Dialog.getState() != -1) {
                --total;
            }

            int remaining = GameCanvas.getCanvasHeight();
            for (int index = 0; index < total; ++index) {
                short item = actionTable[this.menuStack[this.menuDepth]][6 + index];
                if (actionTable[item][3] == 13) {
                    remaining -= itemWidth + itemHeight << 2;
                } else if (actionTable[item][3] != 15) {
                    remaining -= itemWidth + itemHeight;
                }
            }

            int y = (remaining >> 1) + 0;
            if (this.command == 0) {
                int count = actionTable[this.menuStack[this.menuDepth]].length - 6;
                y = 111 - (count * (itemWidth + itemHeight) >> 1);
            } else if (this.command != 23 && this.command != 24 && this.command != 85 && this.command != 84 && this.command != 86 && this.command != 87 && this.command != 88) {
                if (this.command != 49) {
                    if (this.command == 6 || this.command == 10 || this.command == 1 || this.command == 9 || this.command == 45 || this.command == 8) {
                        y += 0;
                    } else if (this.command == 41 || this.command == 52 || this.command == 50) {
                        y += 0;
                    }
                } else {
                    y += 0;
                }
            } else {
                int count = actionTable[this.menuStack[this.menuDepth]].length - 6;
                y = 94 - (count * (itemWidth + itemHeight) >> 1);
            }

            int cursorY = y - 5;
            if (this.command == 12) {
                cursorY += 0;
            }

            for (int index = 0; index < this.cellWidth; ++index) {
                short item = actionTable[this.menuStack[this.menuDepth]][6 + index];
                if (actionTable[item][3] != 15 && (actionTable[item][1] != -2 || actionTable[item][0] != 5 || Dialog.isAvailable())) {
                    if (actionTable[item][3] == 13) {
                        cursorY += 92;
                    } else {
                        cursorY += itemWidth + itemHeight + 1;
                    }

                    if (item + 1 == 104) {
                        cursorY = 300;
                    }
                }
            }

            if (cursorY - baseY == -5) {
                cheatFlagB = true;
            } else {
                cheatFlagB = false;
            }

            boolean hasCursor = false;
            for (int index = 0; !hasCursor && index < total; ++index) {
                short type = actionTable[actionTable[this.menuStack[this.menuDepth]][6 + index]][3];
                if (type == 0 || type == 2 || type == 9) {
                    hasCursor = true;
                }
            }

            if (hasCursor) {
                drawCursorAt(cursorY);
            }

            for (int index = 0; index < this.cellHeight; ++index) {
                short item = actionTable[this.menuStack[this.menuDepth]][6 + index];
                if (actionTable[item][3] != 15 && (actionTable[item][1] != -2 || actionTable[item][0] != 5 || Dialog.isAvailable())) {
                    int mode = 7;
                    if (this.cellWidth == index) {
                        mode = 0;
                    }

                    switch (actionTable[item][3]) {
                        case 1:
                            advanceChar();
                            break;
                        case 3:
                            mode = 7;
                        case 2:
                            drawOption(item, y, mode);
                            break;
                        case 4:
                            if (this.command == 41) {
                                drawItemBox(item, y + 0, mode);
                                break;
                            }
                            drawItemBox(item, y + 20, mode);
                            break;
                        case 5:
                        case 6:
                            y += drawEditField(item, y + 37, (GameCanvas.getCanvasWidth() >> 1) + 20, actionTable[item][3] == 6);
                            if (this.command != 8 && this.command != 17) {
                                break;
                            }
                            y = 245;
                            break;
                        case 8:
                            drawSlider(item, y, mode);
                            break;
                        case 9:
                            drawDivider(y + 1, this.cellWidth == index);
                            animTick = y;
                            break;
                        case 10:
                            if (this.command == 41) {
                                drawItemText(item, y);
                                break;
                            }
                            drawItemText(item, y + 1);
                            break;
                        case 11:
                            drawSpinner(item, y, mode);
                            break;
                        case 13:
                            this.animFrame2 = -1;
                            drawBlinkCursor();
                            this.cursorShown = true;
                            drawEditField(item, y + 0, (GameCanvas.getCanvasWidth() >> 1) + (GameCanvas.getCanvasWidth() >> 2) - 5, false);
                            y += 75;
                            break;
                        case 14:
                            drawOptionShort(item, y - 10);
                            break;
                        default:
                            drawValue(item, y, mode);
                            if (actionTable[item][0] == 5) {
                                this.frameCount = y;
                            }
                            break;
                    }

                    y += itemWidth + itemHeight + 1;
                }
            }
        } else if (this.cellHeight > 0 && this.cellWidth < this.cellHeight) {
            short item = actionTable[this.menuStack[this.menuDepth]][6 + this.cellWidth];
            if (actionTable[item][3] == 9) {
                drawDivider(animTick + 1, true);
            }
        }

        // Text wider than the box scrolls back and forth
        if (this.frameCount != -1) {
            Sprite layer = textSprites[3];
            layer.setString(cheatText);
            int textWidth = Sprite.stringWidth;
            int overflow = textWidth - 144;
            if (overflow > 0) {
                ++this.cachedSize;
                if (this.cachedSize > 10) {
                    if (this.busy2) {
                        this.marqueeOffset += 5;
                        if (this.marqueeOffset >= overflow) {
                            this.cachedSize = 0;
                            this.busy2 = !this.busy2;
                        }
                    } else {
                        this.marqueeOffset -= 5;
                        if (this.marqueeOffset <= 0) {
                            this.cachedSize = 0;
                            this.busy2 = !this.busy2;
                        }
                    }
                }

                GameCanvas.graphics.setColor(0);
                GameCanvas.graphics.fillRect(0, baseY - 4, GameCanvas.getCanvasWidth(), Sprite.lineHeight + 3);
                if (cheatFlagB) {
                    badgeSprites[18].drawFrame(GameCanvas.graphics, 9, GameCanvas.getCanvasWidth() >> 1, baseY + 8, 0);
                }

                GameCanvas.setClipRect(17, 0, 144, GameCanvas.getCanvasHeight());
                drawLabel(layer, 2, cheatText, 17 - this.marqueeOffset, baseY, 20);
                GameCanvas.setClipRect(0, 0, GameCanvas.getCanvasWidth(), GameCanvas.getCanvasHeight());
            } else {
                GameCanvas.graphics.setColor(0);
                GameCanvas.graphics.fillRect(166, baseY - 4, 30, Sprite.lineHeight + 3);
                if (cheatFlagB) {
                    GameCanvas.graphics.setClip(166, baseY - 4, 30, Sprite.lineHeight + 3);
                    badgeSprites[18].drawFrame(GameCanvas.graphics, 9, GameCanvas.getCanvasWidth() >> 1, baseY + 8, 0);
                    GameCanvas.setClipRect(0, 0, GameCanvas.getCanvasWidth(), GameCanvas.getCanvasHeight());
                }
            }
        }

        if (this.cellHeight > 0 && this.cellWidth < this.cellHeight) {
            advanceMenuCursor();
        }
    }

    private void loadMenuLabels() throws Exception {
        currentResource = this.dataFiles[languageIndex];
        GameCanvas.loadPage(currentResource, 0);

        for (int index = 0; index < 18; ++index) {
            this.labels[index] = GameCanvas.getText(0 + index);
        }

        GameCanvas.loadPage(currentResource, 2);
    }

    private void selectMenuItem() throws Exception {
        languageIndex = this.cellWidth;
        loadMenuLabels();
    }

    private void drawPageHeader(String text) {
        int offsetX = cheatCountB * 14;
        int offsetY = 40;
        if (offsetX + 14 > Sprite.lineBreaks[0]) {
            offsetY += 25;
        }

        textSprites[0].drawLines(GameCanvas.graphics, text, Sprite.lineBreaks, GameCanvas.getCanvasWidth() >> 1, offsetY, offsetX, 14, 17);
        textSprites[0].drawText(GameCanvas.graphics, "" + (cheatCountB + 1) + "/" + cheatCountA, 104, 209, 33);
        drawSlant(0, 84, 199, 7, 16777215);
        drawSlant(1, 124, 199, 7, 16777215);
    }

    private void drawBlinkCursor() throws Exception {
        int width = GameCanvas.getCanvasWidth();
        int leftX = width >> 3;
        int rightX = width - (width >> 4);
        int offset = 0;
        this.animFrame2 = (this.animFrame2 + 1) % 120;
        int arrowTop = (GameCanvas.getCanvasHeight() >> 1) - 10;
        if (cursorBlinkMode != 0) {
            if (this.animFrame2 % 30 > 14) {
                menuSprites[2].drawFrame(GameCanvas.graphics, 2, leftX >> 2, arrowTop, 0);
            } else {
                menuSprites[2].drawFrame(GameCanvas.graphics, 3, leftX >> 2, arrowTop, 0);
            }
        }

        if (cursorBlinkMode != 0) {
            if (this.animFrame2 % 30 > 14) {
                menuSprites[2].drawFrame(GameCanvas.graphics, 4, rightX, arrowTop, 0);
                return;
            }

            menuSprites[2].drawFrame(GameCanvas.graphics, 5, rightX, arrowTop, 0);
        }
    }

    private static void drawBackground() throws Exception {
        GameCanvas.graphics.drawImage(background, 0, 0, 0);
    }

    private void drawCursorAt(int offsetY) throws Exception {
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

        arrowY = offsetY + (itemWidth - itemHeight >> 1) + 6;
        badgeSprites[18].drawFrame(GameCanvas.graphics, frame, GameCanvas.getCanvasWidth() >> 1, arrowY, 0);
    }
}
