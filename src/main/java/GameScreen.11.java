/*
 * Resolves a delayed move for a chip-betting game inside a canvas class that otherwise just holds
 * the screen's menu, sprite, text and game-state fields. Each call to updateMove lowers the
 * cardIndex countdown by GameCanvas.frameDelta. Once the countdown goes below zero, the pending
 * move code is copied into subState and dispatched against the shared player and the static game.
 * Most branches set player.action or player.betAmount, limiting each bet to the player's chips.
 * The return value tells the caller whether the move is still waiting.
 */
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
    public int cursorIndex;
    protected static final String MAIN_MENU = "/CZ";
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
    /**
     * Countdown read only by updateMove, which subtracts GameCanvas.frameDelta on each call and
     * dispatches the pending move once the value drops below zero.
     */
    public int cardIndex;
    public int bettingRound;
    /**
     * Move code that updateMove copies into subState on expiry and then resets to -1, so a later
     * expiry lands in the default branch unless a new code has been set.
     */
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

    protected final void onHide() {
        super.onHide();
    }

    /**
     * Returns true while the move is unresolved; false once an action or bet has been settled, or
     * for case 9. Calls after expiry keep re-dispatching, because cardIndex is not reset here.
     */
    private boolean updateMove() {
        boolean waiting = true;
        cardIndex -= GameCanvas.frameDelta;
        if (cardIndex < 0) {
            // The move code is narrowed to a byte, so -1 stays -1; cases 6, 8 and 9 put subState
            // back to 0 afterwards.
            subState = (byte) pendingMove;
            switch (subState) {
                case 0:
                    if (bettingRound != 1) {
                        byte choice;
                        // A chooseAction result of 5 leaves waiting true, so the same move runs
                        // again on the next call.
                        if ((choice = player.chooseAction(1)) != 5) {
                            player.action = choice;
                            if (choice == 2) {
                                // Bet to match is the gap to the table bet, capped at the player's
                                // chips: currentBet 100, totalBet 40 and chips 50 give a delta of
                                // 60 and a bet of 50.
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
                    // Round 4 resolves at once; the other rounds only set a bet amount and leave
                    // waiting true.
                    if (bettingRound == 4) {
                        waiting = false;
                    } else if (bettingRound != 1) {
                        int delta;
                        // A non-negative delta means the chips cover minBet, so exactly minBet is
                        // bet; otherwise the player bets every remaining chip.
                        if ((delta = player.getChips() - game.minBet) >= 0) {
                            player.betAmount = game.minBet;
                        } else {
                            player.betAmount = player.getChips();
                        }
                    } else {
                        // Match plus raise, capped by chips: currentBet 100, totalBet 40 and
                        // raiseAmount 20 give 80. With exactly 80 chips, the <= test takes the
                        // chips branch, which gives the same 80.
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
                // Cases 2, 3 and 4 run the same steps: they clear confirmPending, start animating2
                // and set the static battleOver flag, while waiting stays true.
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
                // Same as case 0 without the bettingRound check, and it also returns subState to
                // 0.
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
                    // Unlike cases 0 and 6, the result is stored without checking for 5, and
                    // waiting always ends.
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
                // Codes with no case, such as 5, 7 or -1, change nothing except resetting
                // pendingMove below.
                default:
                    break;
            }
            pendingMove = -1;
        } else {
            // Before expiry, the only effect is a redraw request.
            needsRedraw = true;
        }
        return waiting;
    }
}
