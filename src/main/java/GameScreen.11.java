import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas {
    static int frameCounter;
    public static boolean soundOn;
    public static boolean musicOn;
    int colorIndex = 0;
    static Sprite[] menuSprites;
    static Sprite[] bgSprites;
    static Sprite[] buttonSprites;
    static Sprite[] textSprites;
    static Sprite[] arrowSprites;
    static Sprite[] effectSprites;
    Layer background2;
    public String[] labels;
    public static boolean isFirstSide;
    public byte difficulty;
    public boolean confirmPending;
    public int[] cellValues;
    public StringBuffer textBuffer;
    public byte modeByte;
    public int[] stateFlags;
    public int[] stateLimits;
    public int bonusLevel;
    public boolean finished;
    public int command;
    public byte selectedCell;
    public byte subState;
    public static GameState game;
    public int elapsed;
    public int animFrame;
    public PlayerData player;
    public boolean cancelled;
    public boolean needsRedraw;
    public boolean animating2;
    public int exitCode;
    public boolean abortRequested;
    public boolean cheatEnabled;
    public boolean autoFill;
    public boolean declined;
    public boolean ended;
    public boolean active;
    static int frameTick;
    static boolean blinkOn;
    static int sessionStart;
    static int sessionEnd;
    static int headerPhase;
    static int footerPhase;
    public int cursorIndex;
    protected static final String MAIN_MENU = "/CZ";
    private static final int MAX_NAME_LENGTH = 8;
    public byte menuSelection = 0;
    public byte lastSelection = -1;
    public Sprite currentFrame = null;
    public boolean boardReady;
    public int boardTimer;
    public int[] animFrames;
    public int[] colors;
    public int scrollOffset;
    public int scrollLimit;
    public int averageRate;
    public static int[] buttonStates;
    public int cardIndex;
    public int bettingRound;
    public int pendingMove;
    public static String statusText;
    public static boolean busy;
    public static int bestTime;
    public static int choiceCount;
    public static String hintText;
    static int frameTimer;
    static boolean roundStarted;
    public boolean animating3;
    static boolean[] cellLocked;
    int[] menuValues;
    int[] menuStack;
    int menuDepth;
    int selectedRow = -1;
    int cellWidth;
    int cellHeight;
    int halfHeight;
    int frameCount;
    int rowOffset;
    static int initFlags;
    static int dirtyFlags = 1;
    boolean allowExit = false;
    static String headerText;
    static String subtitleText;
    static String loadingText;
    static boolean firstRun = true;
    static String promptText;
    static int resourceIndex;
    static boolean startingUp;
    static String currentResource;
    static String[] titleLabels;
    static int[] keyActions = null;
    String[] menuLabels = {MAIN_MENU};
    public static boolean busyFlag = false;
    public static boolean exitRequested = false;
    public static boolean exitFlag = false;
    public static byte returnMode = -1;
    public static boolean clearScreen;
    private static int renderFlags;
    private static final int RENDER_MENU = 1;
    protected static Image background;
    protected static Graphics bufferGraphics;
    public static boolean menuFromRoot;
    public static boolean battleOver;
    public static Sprite[] badgeSprites;
    static int pendingScreen;

    public final void updateState() throws Exception {
        switch(GameCanvas.currentState) {
            case 0:
                resourceIndex = -1;
                startingUp = true;
                currentResource = MAIN_MENU;
                SoundPlayer.init(24);
                GameCanvas.setResourcePath("/0");
                GameCanvas.setEncoding("ISO-8859-1");
                GameCanvas.loadStrings(currentResource, 0);
                for (int i1 = 0; i1 < 18; i1++) {
                    labels[i1] = GameCanvas.getString(0 + i1);
                }
                GameCanvas.openPack("/7");
                menuSprites[0] = new Sprite();
                menuSprites[0].load(GameCanvas.getPackEntry(0), 0);
                GameCanvas.closePack();
                background2 = new Layer(menuSprites[0], GameCanvas.screenWidth() >> 1, GameCanvas.screenHeight() >> 1);
                background2.setAnimation(0, 1);
                bonusLevel = 0;
                setState(1);
                GameCanvas.initDisplay(true, -8, 17);
                initFlags |= 1;
                initFlags |= 2;
                break;

            case 1:
                cursorIndex = 0;
                bonusLevel = 0;
                needsRedraw = true;
                setMenuIndices(-1, -1);
                setState(2);
                break;

            case 2:
                if (background2.isDone()) {
                    cursorIndex += GameCanvas.frameDelta;
                    if (cursorIndex >= 2700) {
                        setState(3);
                    }
                }
                clearSplash();
                if (background2 != null) {
                    background2.draw();
                    background2.update(GameCanvas.frameDelta);
                }
                break;

            case 3:
                if (needsRedraw) {
                    clearSplash();
                    menuSprites[0].drawFrameTransformed(GameCanvas.graphics, 0, GameCanvas.screenWidth() >> 1, GameCanvas.screenHeight() >> 1, 0, 0, 0);
                }
                GameCanvas.invalidate(58, 190, 92, 7);
                drawProgressBar(bonusLevel, 21);
                loadPhaseResources(bonusLevel++);
                
                if (bonusLevel == 10) {
                	GameCanvas.beginFrame(0);
                    exitCode = 0;

                    if (Dialog.getMode() != -1) {

                        // action code for each key index
                        keyActions = new int[20];
                        keyActions[0] = 0;
                        keyActions[1] = 21;
                        keyActions[2] = 32;
                        keyActions[3] = 23;
                        keyActions[4] = 24;
                        keyActions[5] = 25;
                        keyActions[6] = 0;
                        keyActions[7] = 0;
                        keyActions[8] = 21;
                        keyActions[9] = 0;
                        keyActions[10] = 23;
                        keyActions[11] = 25;
                        keyActions[12] = 24;
                        keyActions[13] = 0;
                        keyActions[14] = 32;
                        keyActions[15] = 0;
                        keyActions[16] = 0;
                        keyActions[17] = 0;
                        keyActions[18] = 25;
                        keyActions[19] = 26;
                    }

                    GameCanvas.endFrame();
                    Thread.sleep(50L);
                    GameCanvas.loadStrings(currentResource, 5);
                    loadingText = GameCanvas.getString(0);
                    setState(8);
                }
                break;

            case 4:
                startingUp = false;
                background2 = null;
                needsRedraw = true;
                animating2 = true;
                setMenuIndices(1, -1);
                setState(5);
                break;

            case 5:
                if (GameCanvas.resumed) {
                    GameCanvas.clearKeys();
                    confirmPending = false;
                    needsRedraw = true;
                    animating2 = true;
                    isFirstSide = false;
                }
                if (needsRedraw) {
                    clearBackground();
                    drawSoftKeys();
                    needsRedraw = false;
                    animating2 = true;
                }
                showDialog(GameCanvas.getString(0), GameCanvas.getString(224), GameCanvas.getString(225), isFirstSide);
                if (GameCanvas.keyStates[1] >=0 && GameCanvas.keyStates[8] >= 0 && GameCanvas.keyStates[2] >= 0 && GameCanvas.keyStates[14] >= 0) {
                    if (GameCanvas.keyStates[18] >= 0 && GameCanvas.keyStates[5] >= 0 && GameCanvas.keyStates[11] >= 0) {
                	
                    }
                    else  {
	            		needsRedraw = true;
	                    clearDigits();
	                    menuSprites[0] = null;
	                    setState(6);	
                    }
                }
                else {
                    isFirstSide = !isFirstSide;
                    animating2 = true;
                }
                break;

            case 6:
                resetBlink();
                buttonSprites[0].drawFrame(bufferGraphics, 0, GameCanvas.screenWidth() >> 1, 0, 0);
                buttonSprites[0].drawFrame(bufferGraphics, 2, GameCanvas.screenWidth() >> 1, 0, 0);
                buttonSprites[0].drawFrame(bufferGraphics, 1, GameCanvas.screenWidth() >> 1, GameCanvas.screenHeight(), 0);
                needsRedraw = true;
                setMenuIndices(1, -1);
                setState(7);
                SoundPlayer.play(0, 0, 1, isFirstSide ? 100 : 0, 0);
                break;

            case 7:
            {
                if (needsRedraw) {
                    GameCanvas.graphics.drawImage(background, 0, 0, 0);
                    textSprites[0].drawString(GameCanvas.graphics, GameCanvas.getString(444), GameCanvas.screenWidth() >> 1, GameCanvas.screenHeight() - 15, 3);
                    needsRedraw = false;
                }
                int labelHeight = textSprites[3].getHeight();;
                int lineCount = textSprites[3].getSpacing();
                GameCanvas.setClipRect(0, 182 - (labelHeight + lineCount * 3), GameCanvas.screenWidth(), labelHeight + lineCount * 3);
                GameCanvas.graphics.drawImage(background, 0, 0, 0);
                textSprites[0].drawString(GameCanvas.graphics, GameCanvas.getString(444), GameCanvas.screenWidth() >> 1, GameCanvas.screenHeight() - 15, 3);
                GameCanvas.setClipRect(0, 0, GameCanvas.screenWidth(), GameCanvas.screenHeight());
                if (blinkAfter(500)) {
                    textSprites[2].setPalette(0);
                    textSprites[2].drawString(GameCanvas.graphics, GameCanvas.getString(338), GameCanvas.screenWidth() >> 1, 182, 33);
                }
                if (GameCanvas.keyStates[5] >= 0 && GameCanvas.keyStates[11] >= 0) {
                    break;
                }

                GameCanvas.clearKeys();
                exitCode = 0;
                needsRedraw = true;
                if (buttonSprites[6] != null && buttonSprites[7] != null && buttonSprites[5] != null) {
                    buttonSprites[6].drawFrame(bufferGraphics, 0, GameCanvas.screenWidth() >> 1, 76, 0);
                    buttonSprites[7].drawFrame(bufferGraphics, 0, GameCanvas.screenWidth() >> 1, 76, 0);
                    buttonSprites[5].drawFrame(bufferGraphics, 0, 104, 74, 0);
                }
                setState(9);
                break;
            }

            case 8:
        		if (buttonSprites[6] != null && buttonSprites[7] != null && buttonSprites[5] != null) {
                    buttonSprites[6].drawFrame(bufferGraphics, 0, GameCanvas.screenWidth() >> 1, 76, 0);
                    buttonSprites[7].drawFrame(bufferGraphics, 0, GameCanvas.screenWidth() >> 1, 76, 0);
                    buttonSprites[5].drawFrame(bufferGraphics, 0, 104, 74, 0);
                }
        		selectedCell = -1;
                loadStep(bonusLevel++);
                textSprites[0].reset();
                GameCanvas.graphics.setClip(0, 0, 208, 208);
                if (clearScreen) {
                    GameCanvas.graphics.setColor(0);
                    GameCanvas.graphics.fillRect(0, 0, 208, 208);
                }
                if (needsRedraw && menuSprites[0] != null) {
                    clearSplash();
                    menuSprites[0].drawFrameTransformed(GameCanvas.graphics, 0, GameCanvas.screenWidth() >> 1, GameCanvas.screenHeight() >> 1, 0, 0, 0);
                }
                if (firstRun) {
                    drawProgressBar(bonusLevel + 10, 21);
                } else {
                    clearBackground();
                    drawProgressBar(bonusLevel, 11);
                    if (loadingText != null && bonusLevel < 11) {
                        textSprites[0].drawString(GameCanvas.graphics,  loadingText + "...", GameCanvas.screenWidth() >> 1, 182, 3);
                    }
                }
                if (bonusLevel == 11) {
                    if (firstRun) {
                        badgeSprites[18].setPalette(1);
                        firstRun = false;
                    }
                    if (exitCode > 0) {
                        if (exitCode == 2) {
                            clearSelection();
                            setState(22);
                            break;
                        } else if (exitCode == 5) {
                            releaseResources();
                            if (menuFromRoot) {
                                command = 0;
                                menuDepth = 0;
                                enterMenu(menuStack[menuDepth]);
                            } else {
                                command = 49;
                                menuDepth = 1;
                                enterMenu(menuStack[menuDepth]);
                            }
                        }
                        setState(9);
                        break;
                    }
                    setState(19);
                }
                break;

            case 9:
                updateLevel();
                break;

            case 12:
                if (!abortRequested && !cheatEnabled) {
                    if (!busyFlag && !exitRequested) {
                        resetMenuState();
                        if ((GameCanvas.frameNumber & 1) == 0) {
                            headerText = GameCanvas.getString(150 + GameCanvas.randomInt(0, 10));
                            subtitleText = GameCanvas.getString(110);
                        } else {
                            headerText = GameCanvas.getString(111 + GameCanvas.randomInt(0, 35));
                            subtitleText = GameCanvas.getString(110);
                        }
                    } else {
                        releaseResources();
                    }
                    bonusLevel = 0;
                } else {
                    bonusLevel = 0;
                }
                GameCanvas.loadStrings(currentResource, 5);
                loadingText = GameCanvas.getString(0);
                promptText = GameCanvas.getString(4);
                needsRedraw = true;
                if (buttonSprites[6] != null && buttonSprites[7] != null && buttonSprites[5] != null) {
                    buttonSprites[6].drawFrame(bufferGraphics, 0, GameCanvas.screenWidth() >> 1, 76, 0);
                    buttonSprites[7].drawFrame(bufferGraphics, 0, GameCanvas.screenWidth() >> 1, 76, 0);
                    buttonSprites[5].drawFrame(bufferGraphics, 0, 104, 74, 0);
                }
                dirtyFlags |= 1;
                setMenuIndices(-1, -1);
                setState(13);
                break;
            case 13:
                if (bonusLevel < 24) {
                    handleStage(bonusLevel);
                }
                if (!finished) {
                    bonusLevel++;
                }
                if (needsRedraw) {
                    GameCanvas.graphics.setClip(0, 0, 208, 208);
                    needsRedraw = false;
                }
                GameCanvas.setClipRect(0, 0, 208, 208);
                GameCanvas.beginFrame(0);
                GameCanvas.invalidate(0, 0, 208, 208);
                if (!abortRequested && !cheatEnabled) {
                    if (bonusLevel <= 1) {
                        Graphics savedGraphics = GameCanvas.graphics;
                        GameCanvas.graphics = bufferGraphics;
                        if (headerText != null) {
                            textSprites[3].setPalette(4);
                            if (subtitleText != null) {
                                textSprites[3].drawString(GameCanvas.graphics, subtitleText, 104, 12, 17);
                            }
                            textSprites[0].setSpacing(textSprites[0].getSpacing() + 1);
                            drawLabelOffset(textSprites[0], 0, headerText, GameCanvas.screenWidth() >> 1, (GameCanvas.screenHeight() >> 1) + (GameCanvas.screenHeight() >> 4) - 18, GameCanvas.screenWidth() + 0, GameCanvas.screenHeight(), 0, 3);
                            textSprites[0].setSpacing(textSprites[0].getSpacing() - 1);
                        }
                        GameCanvas.graphics = savedGraphics;
                        GameCanvas.graphics.drawImage(background, 0, 0, 0);
                    }
                    drawBackground();
                } else {
                    GameCanvas.graphics.setColor(0);
                    GameCanvas.graphics.fillRect(0, 0, 208, 208);
                    int y = 52 + textSprites[2].getLeading();
                    textSprites[0].setPalette(0);
                    for (int j = 0; j < game.playerCount; j++) {
                        if (game.isSeated(j) && game.getPlayer(j).isActive()) {
                            y += textSprites[2].getLeading() + textSprites[2].getHeight();
                            textSprites[0].setPalette(0);
                            textSprites[0].drawString(GameCanvas.graphics, game.getPlayer(j).name, 20, y, 20);
                            textSprites[0].drawString(GameCanvas.graphics, String.valueOf(game.getPlayer(j).getChips()), 124, y, 20);
                        }
                    }
                }
                drawProgressBar(bonusLevel, 24);
                if (bonusLevel < 24) {
                    textSprites[0].drawString(GameCanvas.graphics, loadingText + "...", GameCanvas.screenWidth() >> 1, 182, 3);
                }
                if (bonusLevel < 24) {
                    if (abortRequested) {
                        if (blinkAfter(500)) {
                            textSprites[0].setPalette(0);
                        } else {
                            textSprites[0].setPalette(1);
                        }
                    } else if (!cheatEnabled) {
                    }
                } else {
                    if (blinkAfter(500)) {
                        textSprites[0].setPalette(0);
                    } else {
                        textSprites[0].setPalette(1);
                    }
                    drawWrappedLabel(textSprites[0], textSprites[0].getPalette(), promptText, GameCanvas.screenWidth() >> 1, 182, GameCanvas.screenWidth(), 20, 0, 2, 3);
                    if (hasInput()) {
                        GameCanvas.clearKeys();
                        if (!autoFill && game.saveMode == 1) {
                            setSaveFlag(true);
                        }
                        promptText = null;
                        pendingMove = -1;
                        statusText = null;
                        busy = false;
                        bestTime = 0;
                        if (busyFlag || exitRequested || exitFlag) {
                            if (busyFlag) {
                                busyFlag = false;
                            }
                            if (exitRequested) {
                                exitRequested = false;
                            }
                            if (exitFlag) {
                                exitFlag = false;
                            }
                            ended = false;
                            needsRedraw = true;
                            switchMode(returnMode);
                            setState(16);
                            autoFill = false;
                            declined = false;
                        } else if (game.endMode == 1) {
                            finishRound(true, true);
                            setState(16);
                            autoFill = false;
                            declined = false;
                        } else {
                            setState(15);
                        }
                    }
                }
                GameCanvas.graphics.setClip(0, 0, 208, 208);
                GameCanvas.endFrame();
                Thread.sleep(20L);
                break;
            case 15:
                dirtyFlags |= 8;
                dirtyFlags |= 1;
                if (!abortRequested && !cheatEnabled) {
                    if (!autoFill && !declined) {
                        resetStats();
                        active = true;
                        setPhase((byte) 0, GameCanvas.getString(7));
                    } else {
                        active = false;
                    }
                } else if (abortRequested) {
                    abortRequested = false;
                } else if (cheatEnabled) {
                    cheatEnabled = false;
                }
                roundStarted = true;
                ended = false;
                needsRedraw = true;
                setMenuIndices(4, -1);
                switchMode((byte) 1);
                setState(16);
                pendingScreen = -1;
                autoFill = false;
                declined = false;
                break;
            case 16:
                if (!ended) {
                    tick();
                }
                updatePhase2();
                break;
            case 19:
                titleLabels = new String[2];
                for (int index = 0; index < menuLabels.length; index++) {
                    currentResource = menuLabels[index];
                    GameCanvas.loadStrings(currentResource, 2);
                    titleLabels[index << 1] = GameCanvas.getString(255);
                    titleLabels[(index << 1) + 1] = GameCanvas.getString(256);
                }
                loadCardSet();
                loadSaveRecord();
                loadOrCreateSave();
                initSettings();
                if (resourceIndex != -1) {
                    loadMenuLabels();
                    setState(4);
                    return;
                } else {
                    currentResource = MAIN_MENU;
                    setState(4);
                    break;
                }
            case 20:
                stopGame();
                break;
            case 21:
            {
                int i1 = 0;
                for (int slot = 0; slot != keyActions.length; slot++) {
                    if (GameCanvas.isKeyPressed(slot)) {
                        i1 = keyActions[slot];
                        GameCanvas.clearKey(slot);
                    }
                }
                if (!(GameCanvas.isKeyPressed(18))) {
                    if (GameCanvas.isKeyPressed(19)) {
                        i1 = 26;
                        GameCanvas.clearKey(19);
                    }
                } else {
                    i1 = 25;
                    GameCanvas.clearKey(5);
                    GameCanvas.clearKey(18);
                }
                Dialog.draw(GameCanvas.graphics);
                boolean found;
                if (found = Dialog.handleKey(i1)) {
	                bonusLevel = 0;
	                exitCode = 1;
	                setState(8);
	                needsRedraw = true;
                }
                break;
            }
            case 22:
            	advanceCards();
                break;
            case 25:
                resetLevel();
                drawProgress();
                break;
            case 26:
            	tickTimer();
                drawProgress();
                break;
            case 27:
                openMenu();
                break;
            case 28:
            	loadSafely();
                break;
            case 33:
            	advanceStage();
                break;
            case 34:
                drawScreen();
                handleInput();
                break;
            case 42:
                showComplete();
                break;
            case 44:
                handleKeys();
                drawResult();
                break;
            default:
                break;
        }
        renderFlags &= ~RENDER_MENU;
        SoundPlayer.update();
        pollCheatKeys();
    }

    private void setState(int fp1) {
        bonusLevel = 0;
        GameCanvas.previousState = GameCanvas.currentState;
        GameCanvas.currentState = fp1;
        if (GameCanvas.currentState == 8) {
            pendingScreen = -1;
        }
        if (GameCanvas.currentState == 12) {
            needsRedraw = true;
            setMenuIndices(-1, -1);
            return;
        }

        if (GameCanvas.currentState == 8 || GameCanvas.currentState == 26 ||
                GameCanvas.currentState == 13 || GameCanvas.currentState == 3) {
            SoundPlayer.stop(0);
        } else if (GameCanvas.currentState == 9 && command == 0 &&
                !SoundPlayer.isPlaying(0) && GameCanvas.previousState != 7) {
            SoundPlayer.play(0, 0, 1, isFirstSide ? 100 : 0, 0);
        } else if (GameCanvas.currentState == 16 || GameCanvas.currentState == 37 || GameCanvas.currentState == 34) {
            allowExit = true;
        }
    }

    // multi-tap text entry on the numeric keys
    private boolean updateNameEntry() {
        boolean changed = false;
        sessionStart += GameCanvas.frameDelta;
        headerPhase = GameCanvas.currentKey();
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
        } else if (GameCanvas.keyStates[17] < 0) {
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
                setMenuIndices(1, actionTable[menuStack[menuDepth]][5]);
            } else {
                setMenuIndices(-1, actionTable[menuStack[menuDepth]][5]);
            }
        }
        return changed;
    }

	private static void tickObjects() {
        if (game.state == 2) {
            return;
        }
        for (int i1 = 0; i1 < game.playerCount; i1++) {
            if (game.isInHand(i1)) {
                PlayerData item;
                if ((item = game.getPlayer(i1)).hasPendingStep()) {
                    item.update();
                    item.advance();
                } else {
                    item.update();
                }
            }
        }
    }
    
    private void playItemSound(boolean flag) throws Exception {
        switch (game.getCurrentPlayer().action) {
            case 0:
                SoundPlayer.play(0, 14, 1, isFirstSide ? 100 : 0, 0);
                return;
            case 1:
                SoundPlayer.play(0, 20, 1, isFirstSide ? 100 : 0, 0);
                return;
            case 2:
                SoundPlayer.play(0, 14, 1, isFirstSide ? 100 : 0, 0);
                return;
            case 3:
                SoundPlayer.play(0, 13, 1, isFirstSide ? 100 : 0, 0);
                break;
            case 5:
                SoundPlayer.play(0, 15, 1, isFirstSide ? 100 : 0, 0);
                if (!game.isRoundOver()) {
                    break;
                }
                if (!SoundPlayer.isPlaying(0)) {
                    break;
                }
                if (SoundPlayer.getState() == 3) {
                    break;
                }
                SoundPlayer.stop(0);
                return;
            default:
                break;
        }
    }

    private static void resetBlink() {
        frameTick = 0;
        blinkOn = false;
    }

    private static boolean blinkAfter(int i1) {
        frameTick += GameCanvas.frameDelta;
        if (frameTick > i1) {
            frameTick = 0;
            blinkOn = !blinkOn;
        }
        return blinkOn;
    }

    protected final void onHide() {
        super.onHide();
    }

    private static boolean hasInput() {
        int pressed;
        if ((pressed = GameCanvas.pollKey()) != -1 && pressed != 0) {
            return true;
        }
        return false;
    }

    private void setMove(int moveType, int targetValue) {
        pendingMove = moveType;
        cardIndex = 600;
        bettingRound = targetValue;
    }

    private boolean blinkIfSelected(int index) {
        if (pendingMove != -1 && index == bettingRound) {
            return blinkAfter(100);
        }
        return true;
    }

    private boolean updateMove() {
        boolean waiting = true;
        cardIndex -= GameCanvas.frameDelta;
        if (cardIndex < 0) {
            subState = (byte) pendingMove;
            switch (subState) {
                case 0:
                    if (bettingRound != 1) {
                        byte choice;
                        if ((choice = player.chooseAction(1)) != 5) {
                            player.action = choice;
                            if (choice == 2) {
                                int delta = game.currentBet - player.totalBet;
                                int limit = player.getChips();
                                int value;
                                if (delta > limit) {
                                    value = limit;
                                } else {
                                    value = delta;
                                }
                                player.betAmount = value;
                            }
                            waiting = false;
                        }
                        needsRedraw = true;
                        break;
                    } else {
                        waiting = false;
                        break;
                    }
                case 1:
                    if (bettingRound == 4) {
                        waiting = false;
                    } else if (bettingRound != 1) {
                        int delta;
                        if ((delta = player.getChips() - game.minBet) >= 0) {
                            player.betAmount = game.minBet;
                        } else {
                            player.betAmount = player.getChips();
                        }
                    } else {
                        int delta = game.currentBet - player.totalBet + game.raiseAmount;
                        if (player.getChips() <= delta) {
                            player.betAmount = player.getChips();
                        } else {
                            player.betAmount = delta;
                        }
                        setMenuIndex(4);
                    }
                    needsRedraw = true;
                    break;
                case 2:
                    confirmPending = false;
                    needsRedraw = true;
                    animating2 = true;
                    battleOver = true;
                    break;
                case 3:
                    confirmPending = false;
                    needsRedraw = true;
                    animating2 = true;
                    battleOver = true;
                    break;
                case 4:
                    confirmPending = false;
                    needsRedraw = true;
                    animating2 = true;
                    battleOver = true;
                    break;
                case 6:
                {
                    byte choice;
                    if ((choice = player.chooseAction(1)) != 5) {
                        player.action = choice;
                        if (choice == 2) {
                            int delta = game.currentBet - player.totalBet;
                            int limit = player.getChips();
                            int value;
                            if (delta > limit) {
                                value = limit;
                            } else {
                                value = delta;
                            }
                            player.betAmount = value;
                        }
                        waiting = false;
                    }
                    needsRedraw = true;
                    subState = 0;
                    break;
                }
                case 8: {
                    byte choice = player.chooseAction(1);
                    player.action = choice;
                    if (choice == 2) {
                        int delta = game.currentBet - player.totalBet;
                        int limit = player.getChips();
                        int value;
                        if (delta > limit) {
                            value = limit;
                        } else {
                            value = delta;
                        }
                        player.betAmount = value;
                    }
                    waiting = false;
                    needsRedraw = true;
                    subState = 0;
                    break;
				}
                case 9:
                    subState = 0;
                    waiting = false;
                    break;
                default:
                    break;
            }
            pendingMove = -1;
        } else {
            needsRedraw = true;
        }
        return waiting;
    }
}
