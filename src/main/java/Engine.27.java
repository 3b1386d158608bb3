/*
 * Turns touch-screen pointer events into the game's key actions and draws the on-screen button
 * pads those touches hit. pointerPressed and pointerDragged store the touch point and a shared
 * state code (0, 1 or 2) in static fields. The isPressed, isReleased and isDragging checks read
 * that code, and the hit-test helpers compare the stored press or release point with screen
 * rectangles. handleTouchInput picks which regions to test from phase, while handleRowInput and
 * drawActionButtons build the same pad layout from subPhase, so each drawn button and its hit box
 * share the same arithmetic.
 */
import java.util.Vector;

/**
 * Most menu and HUD state is held in static fields, so values such as the pointer position,
 * difficulty and the sound flags are shared by every Engine instance.
 */
public final class Engine extends Rng
{
	public static boolean loaded;
	/**
	 * A value of -1 turns off this soft key; handleRowInput only tests the lower-left corner box
	 * when the index is above -1, and rightSoftIndex gates the lower-right box the same way.
	 */
	static int leftSoftIndex;
	static int rightSoftIndex;
	static Bitmap[] menuSprites;
	static Bitmap[] hudSprites;
	static Bitmap[] fonts;
	static Bitmap[] barSprites;
	static Bitmap[] buttonSprites;
	public String[] captions;
	public static boolean started;
	public int selectedIndex;
	public int[] counters;
	public byte phase;
	public byte subPhase;
	public static Table gameState;
	public Seat player;
	public boolean selectionChanged;
	public Bitmap overlayBitmap = null;
	public int[] results;
	public static boolean demoMode;
	static int pageIndex;
	/**
	 * isCardPlayable reads stateStack[stackDepth], so stackDepth is the index of the entry in use,
	 * not a count.
	 */
	int[] stateStack;
	int stackDepth;
	/**
	 * Each row is a menu entry; isCardPlayable reads column 6+n as the index of another row and
	 * then tests that row's columns 1 and 3.
	 */
	static final short[][] menuTable;
	static int screenMode;
	int itemCount;
	int itemCursor;
	/**
	 * Holds int[] entries: [0] is a kind (kind 2 is never tappable) and [1],[2] are the point a
	 * release must land within 7 pixels of.
	 */
	Vector choiceList;
	int leftArrowX = 0;
	int rightArrowX = 0;
	int arrowY = 0;
	public static int tickCount;
	public static boolean summaryShown;
	public static int currentLevel;
	public static int nextLevel;
	public static int levelCount;
	public static int menuCursor;
	public static byte difficulty;
	public static boolean musicEnabled;
	public static boolean soundEnabled;
	public static boolean vibrationEnabled;
	public static int centerX;
	public static int menuTop;
	public static int menuBottom;
	public static int buttonCount;
	public static int[] buttonIconIds;
	public static int[] buttonStates;
	public static String[] buttonLabels;
	public static int[] buttonWidths;
	public static int infoIndex;
	public static boolean paused;
	public static boolean cancelPressed;
	public static int cooldownTimer;
	public static int elapsedTicks;
	public static int blinkCount;
	public static int leftSoftCount;
	public static boolean autoScroll;
	boolean hoverActive = false;
	/**
	 * hoverX and hoverY hold the top-left corner of the highlighted button, or -1 when none is
	 * highlighted; drawing code compares them with each button's corner.
	 */
	int hoverX = -1;
	int hoverY = -1;
	private static long lastInputTime;
	static boolean tapConfirmed;
	static int buttonHeight;
	byte inputMode = 0;
	boolean dragged = false;
	boolean holdDone = false;
	static int releaseX;
	static int releaseY;
	static int pressX;
	static int pressY;
	static int dragEndY;
	static int dragStartY;
	// 0 = pressed, 1 = released, 2 = dragged
	static int dragEndY2;
	public static int pointerX;
	public static int pointerY;
	/**
	 * Set when a synthetic key press is sent, so the matching release can be sent later.
	 */
	boolean pendingFireRelease = false;
	boolean pendingCancelRelease = false;

  /**
   * Only true while the state code is 1, so every isReleasedIn target acts when the finger lifts
   * rather than when it lands.
   */
  private static boolean isReleased()
  {
    if (dragEndY2 == 1) {
      return true;
    }
    return false;
  }

  /**
   * Both edges count as inside: with x 184 and width 112, releases from 184 to 296 match.
   */
  private boolean isReleasedIn(int x, int y, int width, int height)
  {
    if ((isReleased()) && (releaseX >= x) && (releaseY >= y) && 
      (releaseX <= x + width) && 
      (releaseY <= y + height)) {
      return true;
    }
    return false;
  }

  /**
   * Starts a new touch: the drag and hold flags are cleared and the state code goes back to 0, so
   * a release test from the previous touch no longer matches.
   */
  protected final void pointerPressed(int x, int y)
  {
    pressX = x;
    pressY = y;
    dragStartY = y;
    dragged = false;
    holdDone = false;
    pointerX = x;
    pointerY = y;
    dragEndY2 = 0;
    // The coordinates are halved by a right shift before they are passed on, e.g. (300, 600)
    // becomes (150, 300).
    IgpChecker.onPress(x >> 1, y >> 1);
  }

  /**
   * Moves the state code to 2 and records the latest point; pressX and pressY keep the point where
   * the touch began.
   */
  protected final void pointerDragged(int x, int y)
  {
    dragEndY = y;
    dragged = true;
    pointerX = x;
    pointerY = y;
    dragEndY2 = 2;
    IgpChecker.onDrag(x >> 1, y >> 1);
  }

  private static boolean isDragging()
  {
    if (dragEndY2 == 2) {
      return true;
    }
    return false;
  }

  private static boolean isPressed()
  {
    if (dragEndY2 == 0) {
      return true;
    }
    return false;
  }

  /**
   * Accepts both the pressed and the dragged state but always tests the original press point, so a
   * button stays held while the finger slides off it.
   */
  private boolean isPressedIn(int x, int y, int width, int height)
  {
    if ((!isDragging() && !isPressed()) || 
      (pressX < x) || (pressY < y) || 
      (pressX > x + width) || 
      (pressY > y + height)) {
      return false;
    }
    return true;
  }

  private void handleStartTap() {
    if (isReleasedIn(184, 225, 112, buttonHeight))
      sendSelectKey();
  }

  /**
   * Two 100x100 boxes on the right edge; the lower one is tested first and the else-if makes one
   * release send at most one key.
   */
  private void handleSideTaps()
  {
    if (isReleasedIn(375, 645, 100, 100)) {
      sendDown();
    } else if (isReleasedIn(375, 80, 100, 100))
      sendUp();
  }

  /**
   * Runs the input check for the current phase; switch cases that break fall through to
   * clearPointer at the end, while cases that return leave the pointer state as it is.
   */
  private void handleTouchInput()
  {
    int compactShift = 0;
    // In compact layout the fire box moves up 242 pixels: its anchor y changes from 760 to 518, so
    // the box top goes from 722 to 480.
    if (gameState.compact) {
      compactShift = 242;
    }

    // This test is press-based, so the fire key is sent on every call for as long as the touch is
    // down inside the box, not once per release.
    if (isHoverAnchored(240, 760 - compactShift, 76, 38, 33)) {
      pressFireKey();
    }

    // Flags 36 only have the 0x20 bit acted on by isTouchAnchored, so the box covers x 0 to 64 and
    // y 746 to 800.
    if ((phase >= 1) && (phase <= 12) && (isTouchAnchored(0, 800, 64, 54, 36))) {
      clearPointer();
      sendLeftMenu();
    }

    switch (phase)
    {
      case 1:
        if (isReleasedIn(90, 41, 390, 557)) {
          sendSelectKey();
          break;
        }
        return;
      case 3:
      case 4:
      case 5:
      case 6:
        if (isReleasedIn(185, 493, 110, 55)) {
          sendRight();
          break;
        }
        return;
      case 7:
      case 8:
      case 9:
        // In effect the right soft key is only taken outside demo mode at levels 2 to 6; the other
        // phase terms already hold for phases 7 to 9.
        if ((!demoMode) && ((phase > 1) && (phase < 11) || (phase == 12)) && (gameState.level >= 2) && (gameState.level <= 6)
            && (phase >= 7) && (phase <= 9) && (isReleasedIn(309, 748, 171, 52))) {
          clearPointer();
          sendRightMenu();
        }
        // A press on the centre board or on any option slot sends the cancel key.
        if (isBoardPressed()) {
          clearPointer();
          pressCancelKey();
        }
        handleRowInput();
        return;
      case 12:
        if ((!player.isSplit()) || (gameState.level >= 5) || (gameState.finished))
          drawActionButtons();

        handleRowInput();
        return;
      case 13:
      case 14:
        // Any release anywhere on the screen advances these phases.
        if (isReleased()) {
          sendSelectKey();
          break;
        }
        return;
      case 15:
        handleTopButtons();
        return;
      case 18:
      case 19:
      case 20:
        if (isReleasedIn(0, 0, 480, 800)) {
          sendSelectKey();
          break;
        }
        return;
      case 21:
        for (int k = 0; k < 3; ++k)
        {
          // Three rows 45 pixels apart, starting 40 above ScreenInfo.top and 200 wide from centerX
          // - 100; hovering moves the cursor, while a release only confirms and stamps the time.
          if (isHoveredIn(-20 + centerX - 80, ScreenInfo.top - 40 + (k * 45), 200, 40)) {
            menuCursor = k;
            selectionChanged = true;
          }

          if (isReleasedIn(-20 + centerX - 80, ScreenInfo.top - 40 + (k * 45), 200, 40)) {
            tapConfirmed = true;
            lastInputTime = System.currentTimeMillis();
          }
        }
        clearPointer();
        return;
      case 22:
        // infoIndex -1 means the button list is shown; any other value shows an info page that a
        // release in the 480x780 area dismisses through the select key.
        if (infoIndex == -1)
        {
          // Rows start at y 335 and step 45 pixels; a release on a row both moves the cursor and
          // confirms it, and the early return stops later rows from being tested.
          int rowY = 335;
          for (int k = 0; k < buttonCount; ++k)
          {
            if (isHoveredIn(-40 + centerX - 195, rowY, 337, 38)) {
              menuCursor = k;
              selectionChanged = true;
            }

            if (isReleasedIn(-40 + centerX - 195, rowY, 337, 38)) {
              menuCursor = k;
              tapConfirmed = true;
              lastInputTime = System.currentTimeMillis();
              clearPointer();
              return;
            }

            rowY += 45;
          }
          clearPointer();
          return;
        }

        if (isReleasedIn(0, 0, 480, 780))
          sendSelectKey();

        break;
      default:
        return;
    }

    clearPointer();
  }

  /**
   * SubPhases 0, 1 and 5 hit-test the pad drawn by drawActionButtons and then return; only the
   * remaining subPhases reach the top buttons and the soft keys.
   */
  private void handleRowInput()
  {
    int compactShift = 0;
    if (gameState.compact) {
      compactShift = 189;
    }

    // Key sizes come from the frames of hudSprites[8], so the hit boxes scale with the artwork.
    Bitmap buttons = hudSprites[8];
    int keyWidth = buttons.frameWidth(0);
    int keyHeight = buttons.frameHeight(0);
    int sideWidth = buttons.frameWidth(2);
    int wideWidth = buttons.frameWidth(4);
    int wideHeight = buttons.frameHeight(4);

    if ((subPhase != 4) && (subPhase != 2) && (subPhase != 3))
    {
      switch (subPhase)
      {
        case 0:
        {
          // A key-sized box in the top-left corner opens the menu.
          if (isReleasedIn(0, 0, keyWidth, keyHeight)) {
            sendMenuKey();
            clearPointer();
          }

          // The pad is centred on x 240; e.g. with 80x60 keys, padX is 200, up is at y 430, left
          // and right at y 490 (x 120 and 280) and down at y 550.
          int padX = 240 - (keyWidth >> 1);
          int padY = 520;
          if (gameState.compact) {
            padY = 709;
          }

          // up, left, right, down
          int[] xs = { padX, padX - keyWidth, padX + keyWidth, padX };
          int[] ys = { padY - keyHeight - (keyHeight >> 1), padY - (keyHeight >> 1), padY - (keyHeight >> 1), padY + (keyHeight >> 1) };
          byte[] directions = { 1, 2, 3, 4 };

          // A release stores that key's direction code (1 to 4) in inputMode; code 2 also resets
          // pageIndex to 0.
          for (int k = 0; k < 4; ++k) {
            if (isReleasedIn(xs[k], ys[k], keyWidth, keyHeight)) {
              inputMode = directions[k];
              if (inputMode == 2) {
                pageIndex = 0;
              }
              clearPointer();
            }
          }
          return;
        }
        case 1:
        {
          int padX = 240 - (keyWidth >> 1);
          int padY = 520;
          if (gameState.compact) {
            padY = 709;
          }

          // Up, select and down are stacked in a column with 5-pixel gaps and side keys on both
          // sides; with 60-pixel keys the column sits at y 425, 490 and 555.
          int[] xs = { padX, padX, padX, padX - sideWidth - 5, padX + keyWidth + 8 };
          int[] ys = { padY - keyHeight - (keyHeight >> 1) - 5, padY - (keyHeight >> 1), padY + (keyHeight >> 1) + 5, padY - (keyHeight >> 1),
              padY - (keyHeight >> 1) };
          int[] widths = { keyWidth, keyWidth, keyWidth, sideWidth, sideWidth };

          // The loop index picks the key: 0 up, 1 select, 2 down, 3 left, 4 right.
          for (int k = 0; k < 5; ++k) {
            if (isReleasedIn(xs[k], ys[k], widths[k], keyHeight)) {
              switch (k) {
                case 0:
                  sendUp();
                  break;
                case 1:
                  sendSelectKey();
                  break;
                case 2:
                  sendDown();
                  break;
                case 3:
                  sendLeft();
                  break;
                case 4:
                  sendRight();
                  break;
                default:
                  break;
              }
              clearPointer();
            }
          }
          break;
        }
        case 5:
          if (phase == 12) {
            // rowY works out to 370 + keyHeight + compactShift; e.g. 60-pixel keys in normal
            // layout give rows at y 430 and 495, which send right and down.
            if ((player.isSplit()) && (gameState.level < 5) && (!gameState.finished)) {
              int rowY = 393 + (keyHeight + 5) + compactShift - 28;
              for (int k = 0; k < 2; ++k) {
                if (isReleasedIn(185, rowY, keyWidth, keyHeight)) {
                  switch (k) {
                    case 0:
                      sendRight();
                      break;
                    case 1:
                      sendDown();
                      break;
                    default:
                      break;
                  }
                  clearPointer();
                }
                rowY = rowY + keyHeight + 5;
              }
              return;
            }
            // Otherwise a single wide key at (185, 493), moved down by compactShift, sends right;
            // outside phase 12 only this key is tested.
            if (isReleasedIn(185, 493 + compactShift, wideWidth, wideHeight)) {
              sendRight();
              clearPointer();
              return;
            }
            break;
          }
          if (isReleasedIn(185, 493 + compactShift, wideWidth, wideHeight)) {
            sendRight();
            clearPointer();
            return;
          }
          break;
        default:
          break;
      }
      return;
    }

    handleTopButtons();

    // The soft key boxes are 171x52 in the bottom corners; the right one follows the screen height
    // while the left one sits at a fixed y of 748.
    if ((leftSoftIndex > -1) && (isReleasedIn(0, 748, 171, 52))) {
      clearPointer();
      sendLeftMenu();
    }

    if ((rightSoftIndex > -1) && (isReleasedIn(309, Rng.screenHeight() - 52, 171, 52))) {
      clearPointer();
      sendRightMenu();
    }
  }

  // Key code 53 is the '5' (fire) key
  private void pressFireKey()
  {
    pendingFireRelease = true;
    ((Rng) this).keyPressed(53);
  }

  // Key code 48 is the '0' key
  private void pressCancelKey()
  {
    pendingCancelRelease = true;
    ((Rng) this).keyPressed(48);
  }

  /**
   * Sends the release that matches pressCancelKey; pendingCancelRelease is not changed here.
   */
  private void releaseCancelKey()
  {
    ((Rng) this).keyReleased(48);
  }

  /**
   * Sends the release that matches pressFireKey; pendingFireRelease is not changed here.
   */
  private void releaseFireKey()
  {
    ((Rng) this).keyReleased(53);
  }

  /**
   * Two 40x40 boxes flank a centred header; e.g. a 480 screen and a 200 header put the left box at
   * x 100 and the right box at x 350, both at y 74.
   */
  private void handleArrowTaps()
  {
    if (isReleasedIn((Rng.screenWidth() - Bitmap.headerWidth() >> 1) - 30 - 10, 74, 40, 40)) {
      sendLeft();
      return;
    }
    if (isReleasedIn((Rng.screenWidth() + Bitmap.headerWidth() + 30 >> 1) - 5, 74, 40, 40)) {
      sendRight();
    }
  }

  private void handleListTaps()
  {
    if (screenMode == 4) {
      // Rows sit in a 338-wide panel centred on the screen, indented by four thirds of a frame
      // height, and step down by line height plus spacing plus 10 from y 278.
      int listX = (Rng.screenWidth() - 338 >> 1) + (menuSprites[2].frameHeight(1) << 2) / 3;
      int lineHeight = fonts[3].height();
      int spacing = fonts[3].lineSpacing();
      int itemY = 278;
      for (int k = 0; k < itemCount; ++k) {
        if (isReleasedIn(listX + (menuSprites[2].frameHeight(1) >> 1), itemY + (spacing >> 1) - 25, 300, lineHeight + 4)) {
          // Tapping the row that already holds the cursor confirms it through the left menu key.
          if (itemCursor == k) {
            sendLeftMenu();
            return;
          }
          // Place the cursor next to the item so that the key step lands on it
          if (k > 0) {
            itemCursor = k - 1;
            sendDown();
            return;
          }
          itemCursor = k + 1;
          sendUp();
          return;
        }
        itemY += lineHeight + spacing + 10;
      }
    }

    // Each arrow box reaches 5 pixels left of and above the stored arrow position and is 40x54.
    if (isReleasedIn(leftArrowX - 5, arrowY - 5, 40, 54)) {
      sendLeft();
      return;
    }
    if (isReleasedIn(rightArrowX - 5, arrowY - 5, 40, 54)) {
      sendRight();
      return;
    }

    if (choiceList != null) {
      int k = 0;
      while (k < choiceList.size()) {
        int[] choice = (int[]) choiceList.elementAt(k);
        // Entry 0 is skipped while counters[4] is 0, as are entries of kind 2 and entries the
        // release is not near.
        if ((counters[4] == 0) && (k == 0) || (choice[0] == 2) || (!isReleasedNear(choice[1], choice[2], 7))) {
          k++;
          continue;
        }
        // A tap on the selected entry confirms it; a tap on another entry sets a neighbouring
        // index and sends one left or right step, so the step moves the selection onto the tapped
        // entry.
        if (k == selectedIndex) {
          tapConfirmed = true;
          lastInputTime = System.currentTimeMillis();
          return;
        }
        if (k == 0) {
          selectedIndex = k + 1;
          sendLeft();
          selectionChanged = true;
          return;
        }
        selectedIndex = k - 1;
        sendRight();
        selectionChanged = true;
        return;
      }
    }
  }

  /**
   * Compares squared distances, so no square root is needed; with radius 7, an offset of (7, 0)
   * gives 49 and matches, while (5, 5) gives 50 and does not.
   */
  private boolean isReleasedNear(int x, int y, int radius)
  {
    if (!isReleased()) {
      return false;
    }
    long distanceSq = (releaseX - x) * (releaseX - x) + (releaseY - y) * (releaseY - y);
    if (distanceSq > radius * radius) {
      return false;
    }
    return true;
  }

  private boolean isBoardPressed()
  {
    // The compact layout has no board targets, so it never reports a press.
    if (gameState.compact) {
      return false;
    }

    // The first target is the hudSprites[9] frame 0 box, centred on x 239 and ending at y 159.
    if (isPressedIn(239 - (hudSprites[9].frameWidth(0) >> 1), 159 - hudSprites[9].frameHeight(0), hudSprites[9].frameWidth(0), hudSprites[9].frameHeight(0))) {
      return true;
    }

    // Table.positions holds an (x, y) pair per slot; each box is 35x45 and starts 30 above y, with
    // slots 0 to 4 moved 32 pixels left and later slots 1 pixel left, e.g. slot 3 at (100, 200)
    // gives a box at (68, 170).
    for (int k = 0; k < gameState.optionCount; ++k) {
      int x = Table.positions[k * 2 + 0];
      int y = Table.positions[k * 2 + 1] - 30;
      int shift = 34 * (k <= 4 ? -1 : 0);
      if (isPressedIn(x + (shift + (k <= 4 ? 2 : -1)), y, 35, 45)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Reads entry 6+n of the current menu row as a row index and returns true only when that row's
   * column 1 is not -1 and its column 3 is not 4, 5 or 10.
   */
  private boolean isCardPlayable(int paramInt)
  {
    if ((menuTable[menuTable[stateStack[stackDepth]][(6 + paramInt)]][1] != -1) && 
      (menuTable[menuTable[stateStack[stackDepth]][(6 + paramInt)]][3] != 4) && 
      (menuTable[menuTable[stateStack[stackDepth]][(6 + paramInt)]][3] != 10) && 
      (menuTable[menuTable[stateStack[stackDepth]][(6 + paramInt)]][3] != 5))
      return true;
    return false;
  }

  // Anchor flags: 1 = horizontal center, 2 = vertical center, 8 = right, 0x20 = bottom
  private boolean isTouchAnchored(int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5)
  {
    if ((paramInt5 & 0x1) != 0)
      paramInt1 -= paramInt3 / 2;
    if ((paramInt5 & 0x2) != 0)
      paramInt2 -= paramInt4 / 2;
    if ((paramInt5 & 0x8) != 0)
      paramInt1 -= paramInt3;
    if ((paramInt5 & 0x20) != 0)
      paramInt2 -= paramInt4;
    return isReleasedIn(paramInt1, paramInt2, paramInt3, paramInt4);
  }

  /**
   * Same corner conversion, but the test is press-based, so it holds for as long as the touch
   * stays down or drags.
   */
  private boolean isHoverAnchored(int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5)
  {
    if ((paramInt5 & 0x1) != 0)
      paramInt1 -= paramInt3 / 2;
    if ((paramInt5 & 0x2) != 0)
      paramInt2 -= paramInt4 / 2;
    if ((paramInt5 & 0x8) != 0)
      paramInt1 -= paramInt3;
    if ((paramInt5 & 0x20) != 0)
      paramInt2 -= paramInt4;
    return isPressedIn(paramInt1, paramInt2, paramInt3, paramInt4);
  }

  /**
   * Draws the pad that handleRowInput hit-tests; threshold is targetAmount minus paidAmount plus
   * targetBonus and decides whether the up key is shown.
   */
  private void drawActionButtons()
  {
    byte[] actions = player.actions;
    int threshold = gameState.targetAmount - player.paidAmount + gameState.targetBonus;
    Bitmap buttons = hudSprites[8];
    int keyWidth = buttons.frameWidth(0);
    int keyHeight = buttons.frameHeight(1);
    int wideWidth = buttons.frameWidth(4);
    int wideHeight = buttons.frameHeight(4);
    int compactShift = 0;
    if (gameState.compact) {
      compactShift = 189;
    }
    int sideWidth = buttons.frameWidth(2);

    // While the summary is shown the pad is replaced by one wide button (frame 5, or 4 when
    // hovered) with captions[2] centred on it, or by two key-sized buttons in the isSplit case.
    if (summaryShown) {
      if (phase == 12) {
        if ((player.isSplit()) && (gameState.level < 5) && (!gameState.finished)) {
          drawButtonColumn(185, 493 + compactShift, 1, 5, 1, keyHeight, keyWidth);
          drawButtonColumn(185, 493 + compactShift + keyHeight + 5, 1, 5, 1, keyHeight, keyWidth);
          return;
        }
        drawButtonColumn(185, 493 + compactShift, 1, 0, 5, wideHeight, wideWidth);
        fonts[4].drawText(Rng.g, captions[2], 240, 520 + compactShift, 3);
        return;
      }
      drawButtonColumn(185, 493 + compactShift, 1, 0, 5, wideHeight, wideWidth);
      fonts[4].drawText(Rng.g, captions[2], 240, 520 + compactShift, 3);
      return;
    }

    switch (subPhase)
    {
      case 0:
      {
        int padX = 240 - (keyWidth >> 1);
        int padY = 520;
        if (gameState.compact) {
          padY = 709;
        }
        int[] xs = { padX, padX - keyWidth, padX + keyWidth, padX };
        int[] ys = { padY - keyHeight - (keyHeight >> 1), padY - (keyHeight >> 1), padY - (keyHeight >> 1), padY + (keyHeight >> 1) };

        for (int k = 0; k < 4; ++k) {
          int frame;
          // The highlight persists: a button keeps frame 0 while the stored hover corner matches
          // its own, even after the pointer leaves, until a hover test claims another button.
          if (hoverActive) {
            if ((hoverX == xs[k]) && (hoverY == ys[k])) {
              frame = 0;
            } else {
              frame = 1;
            }
          } else {
            hoverActive = false;
            hoverX = -1;
            hoverY = -1;
            frame = 1;
          }
          if (isHoveredIn(xs[k], ys[k], keyWidth, keyHeight)) {
            hoverActive = true;
            System.currentTimeMillis();
            hoverX = xs[k];
            hoverY = ys[k];
            frame = 0;
            onButtonHover();
          }
          // The up key is hidden when actions[0] is 6, and the right key when actions[0] is 5 or
          // 6; the other keys are always drawn.
          if (((k != 0) || (actions[0] != 6)) && ((k != 2) || (actions[0] != 5) && (actions[0] != 6))) {
            buttons.drawFrame(Rng.g, frame, xs[k], ys[k], 0, 0, 0);
          }
        }
        return;
      }
      case 1:
      {
        int padX = 240 - (keyWidth >> 1);
        int padY = 520;
        if (gameState.compact) {
          padY = 709;
        }
        int[] xs = { padX, padX, padX, padX - sideWidth - 5, padX + keyWidth + 8 };
        int[] ys = { padY - keyHeight - (keyHeight >> 1) - 5, padY - (keyHeight >> 1), padY + (keyHeight >> 1) + 5, padY - (keyHeight >> 1),
            padY - (keyHeight >> 1) };
        int[] widths = { keyWidth, keyWidth, keyWidth, sideWidth, sideWidth };
        int[] normalFrames = { 1, 1, 1, 3, 3 };
        int[] hoverFrames = { 0, 0, 0, 2, 2 };

        for (int k = 0; k < 5; ++k) {
          int[] frames;
          if (hoverActive) {
            if ((hoverX == xs[k]) && (hoverY == ys[k])) {
              frames = hoverFrames;
            } else {
              frames = normalFrames;
            }
          } else {
            hoverActive = false;
            hoverX = -1;
            hoverY = -1;
            frames = normalFrames;
          }
          if (isHoveredIn(xs[k], ys[k], widths[k], keyHeight)) {
            hoverActive = true;
            System.currentTimeMillis();
            hoverX = xs[k];
            hoverY = ys[k];
            frames = hoverFrames;
            onButtonHover();
          }
          // Only the up key depends on funds: it is drawn when funds exceed baseCost plus
          // extraCost and also reach threshold.
          if ((k != 0) || (gameState.funds > gameState.baseCost + gameState.extraCost) && (gameState.funds >= threshold)) {
            buttons.drawFrame(Rng.g, frames[k], xs[k], ys[k], 0, 0, 0);
          }
        }
        break;
      }
      default:
        break;
    }
  }

  /**
   * Draws a fixed layout shifted down by offsetY: four header frames with their column texts, a
   * column of three keys with two side frames, two amount lines, a wrapped footer and a
   * description block.
   */
  private void drawResultScreen(int secondColumnId, int thirdColumnId, int firstColumnId, int fourthColumnId, int middleTextId, int lowerTextId, int footerTextId, int descriptionTextId, int offsetY)
    throws Exception
  {
    Bitmap smallFont = Engine.fonts[0];
    Bitmap largeFont = Engine.fonts[4];
    int x = 87;

    for (int k = 0; k < 4; ++k) {
      hudSprites[8].drawFrame(Rng.g, 1, x - 76, 265 + offsetY, 0, 0, 0);

      // Headers step right by frameWidth(3) + 48 from x 11; the column texts use fixed x positions
      // and do not follow this step.
      x += hudSprites[8].frameWidth(3) + 3 + 20 + 25;
    }

    String text = Rng.text(secondColumnId);
    largeFont.drawText(Rng.g, text, 176, 290 + offsetY, 3);

    text = Rng.text(thirdColumnId);
    largeFont.drawText(Rng.g, text, 291, 290 + offsetY, 3);

    text = Rng.text(firstColumnId);
    largeFont.drawText(Rng.g, text, 70, 290 + offsetY, 3);

    text = Rng.text(fourthColumnId);
    largeFont.drawText(Rng.g, text, 407, 290 + offsetY, 3);

    int y = 300 + hudSprites[8].frameHeight(1) + 10 + offsetY;
    for (int k = 0; k < 3; ++k) {
      hudSprites[8].drawFrame(Rng.g, 1, 185, y, 0, 0, 0);

      y = y + hudSprites[8].frameHeight(1) + 10;
    }

    // The first side frame sits left of the key column; sideX is then set to the right of the
    // column, so the second pass draws on the other side.
    int sideX = 185 - hudSprites[8].frameWidth(3) - 10;
    int sideY = 300 + (hudSprites[8].frameHeight(1) + 10) * 2 + 1 + offsetY;

    for (int k = 0; k < 2; ++k) {
      hudSprites[8].drawFrame(Rng.g, 3, sideX, sideY, 0, 0, 0);

      sideX = 185 + hudSprites[8].frameWidth(1) + 10;
    }

    text = Rng.text(middleTextId);
    largeFont.drawText(Rng.g, text, 240, 384 + offsetY, 3);
    largeFont.drawText(Rng.g, "$60", 240, 440 + offsetY + 10, 3);

    text = Rng.text(lowerTextId);
    largeFont.drawText(Rng.g, text, 240, 495 + offsetY + 25, 33);
    largeFont.drawText(Rng.g, "$60", 239, 490 + offsetY + 25, 17);

    hudSprites[8].drawAt(Rng.g, 11, 152, 440 + offsetY, 0);
    hudSprites[8].drawAt(Rng.g, 12, 320, 440 + offsetY, 0);

    text = Rng.text(footerTextId + 5);
    int lineHeight = largeFont.height();
    int spacing = largeFont.lineSpacing();

    // The footer wraps to the screen width minus 16 and is allowed three lines of height.
    drawLabelAt(largeFont, 0, text, Rng.screenWidth() >> 1, 603 + offsetY, Rng.screenWidth() - 16, (lineHeight + spacing) * 3, 0, 17);

    drawLabelAt(smallFont, 1, Rng.text(descriptionTextId), 8, 208 + offsetY + 6, 330, Rng.screenHeight(), 0, 20);
  }

  /**
   * Unlike drawActionButtons, a button that is not hovered clears the hover state at once, so with
   * several buttons the last one drawn decides hoverActive.
   */
  private void drawButtonColumn(int x, int y, int count, int gap, int frame, int height, int width)
  {
    for (int j = 0; j < count; ++j) {
      if (!this.hoverActive) {
        this.hoverActive = false;
        this.hoverX = -1;
        this.hoverY = -1;
      }
      int drawnFrame;
      if (isHoveredIn(x, y, width, height)) {
        this.hoverActive = true;
        System.currentTimeMillis();

        this.hoverY = y;
        this.hoverX = x;
        // Hover frames sit one index below their normal frames, e.g. frame 5 becomes 4.
        drawnFrame = frame - 1;
      } else {
        this.hoverActive = false;
        this.hoverX = -1;
        this.hoverY = -1;
        drawnFrame = frame;
      }
      hudSprites[8].drawFrame(Rng.g, drawnFrame, x, y, 0, 0, 0);

      // Buttons stack downward, each starting height + gap below the one before.
      y = y + height + gap;
    }
  }
}
