/*
 * Draws and updates in-game overlays on a game canvas: item rows revealed one at a time, a hand
 * panel with a delayed hint, a title bar with the current player's action, a timed status message,
 * result pages with score rows and two-choice dialogs, and it steps the animation of an active
 * layer. Most state is static and shared through the one instance that the constructor stores and
 * getInstance returns. A status message flows from showMessage, which appends text and restarts a
 * timer, to updateMessage, which ages it by frameTime and clears it on timeout or a key, to
 * drawMessage, which paints it. Result pages are opened by startPhase, given their texts by
 * setPhase and moved forward by updatePhase on a confirm key, ending in returnToMenu. All
 * animation calls go through activeView and do nothing when it is null.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas
{

	static int frameCounter;
	
	public static boolean soundOn;

	public static boolean musicOn;

	static int homeX;

	static int homeY;

	/**
	 * Eight packed 0xRRGGBB colours; entries 0 and 2 are equal, as are entries 1, 5 and 6, and
	 * entries 3 and 7.
	 */
	static int[] palette =
	{ 0x18B070, 0xA01010, 0x18B070, 0x305098, 0xA07840, 0xA01010, 0xA01010, 0x305098, };

	/**
	 * Last pose given by switchMenu; it starts at -1 and switchMenu flips it between 1 and 8.
	 */
	int cursorY2 = -1;

	static GloftMHM2 midlet;

	static Sprite[] menuSprites;

	static Sprite[] bgSprites;

	static Sprite[] bgSprites2;

	static Sprite[] buttonSprites;

	static Sprite[] textSprites;

	static Sprite[] arrowSprites;

	static Sprite[] effectSprites;

	static Sprite[] badgeSprites2;

	public String[] labels;

	public static boolean isFirstSide;

	public static boolean isSecondSide;

	public byte difficulty;

	public int[] cellValues;

	public StringBuffer textBuffer;

	public int[] stateFlags;

	public int[] stateLimits;

	public int handIndex;

	public int command;

	public int combo;

	public byte menuState;

	public byte selection = -1;

	public byte phase;

	public byte subState;

	public byte actionPending;

	public byte option;

	public byte subOption;

	public int energy;

	public int callAmount;

	public static GameState game;

	public int extraValue;

	public int bonusCount;

	public int elapsed;

	public int animFrame;

	public PlayerData player;

	public PlayerData otherPlayer;

	public byte[] bars;

	public boolean canSkip;

	public boolean actionPending2;

	public int cursorX;

	public byte overlayState;

	public boolean cancelled;

	public boolean autoPlay;

	public boolean needsRedraw;

	public boolean animating2;

	public int exitCode;

	public boolean abortRequested;

	public boolean cheatEnabled;

	public boolean ended;

	static boolean blinkOn;

	public boolean finished2;

	/**
	 * Number of result items already revealed by drawItemList.
	 */
	public int itemsShown;

	/**
	 * Reveal counter for the next item; it is compared against the item's x position and reset to
	 * 0 once the item appears.
	 */
	public int itemProgress;

	public boolean blink;

	public int[] counters;

	public byte baseSlot = -1;

	public Sprite[] frameArray;

	public int waitTime;

	public boolean waitActive;

	public Layer activeView;

	/**
	 * Time built up on the current layer frame; updateAnimation advances the frame when it reaches
	 * the frame delay times 80.
	 */
	public int boardTimer;

	public int[] bonusXs;

	public int[] bonusYs;

	public int[] animFrames;

	public int[] enemyYs;

	public int[] colors;

	public int[] counters2;

	public static int[] buttonStates;

	public int selectedIndex;

	/**
	 * Set by the constructor so static code and getInstance can reach the live screen.
	 */
	public static GameScreen instance;

	public byte[] saveData;

	public boolean dirty;

	/**
	 * Current status message, with lines joined by newlines; null when no message is shown.
	 */
	public static String statusText;

	public static boolean busy;

	/**
	 * Time since the current status message was shown; updateMessage dismisses the message once
	 * this reaches 1800.
	 */
	public static int bestTime;

	public static int resultPage;

	/**
	 * Time spent on the current result page; it is reset whenever a key moves the page on.
	 */
	public static int choiceCount;

	public static String infoText;

	public static String hintText;

	/**
	 * Set while a forced message waits in lastMessage to be shown after the current one.
	 */
	static boolean debugOn;

	static String lastMessage;

	public boolean animating3;

	int frameCount;

	static int drawFlags = 1;

	static int cheatIndex;

	static boolean firstRun2 = true;

	int[] workValues;

	short[] clipBuffer;

	/**
	 * Idle time of the hand panel; the hint can appear only once this reaches 2000, and showing
	 * cards resets it.
	 */
	public static int timeoutTicks = 0;

	public static boolean hintSuppressed = false;

	private static int renderFlags;

	protected static Image background;

	public static boolean battleOver;

	public static Sprite[] badgeSprites;

	private void drawItemList()
	{
		if (ended)
			return;
		// Centres the row on x = 104 with a 20-pixel step: with 6 items the first one is drawn at
		// 104 - 3 * 20 = 44.
		TextRun[] items = game.resultItems;
		int x = 104 - (items.length >> 1) * 20;
		int y = game.altLayout ? 148 : 91;
		// Items already revealed are redrawn every call, which leaves x at the slot of the next
		// item.
		for (int i = 0; i < itemsShown; i++)
		{
			GameState.drawItem(GameCanvas.graphics, items[i], 0, x, y);
			x += 20;
		}
		// Turns true when any active player among the nine slots has status 5; that slows the
		// reveal from 15 to 8 per call.
		boolean bIsAlly = false;
		for (byte pc = 0; pc < 9; pc++)
		{
			if (!game.isPlayerActive(pc))
				continue;
			PlayerData playerData = game.players[pc];
			if (playerData.status != 5)
				continue;
			bIsAlly = true;
		}
		// While itemProgress is below x a placeholder frame is drawn; at x = 84 with step 15 it
		// counts 0, 15 ... 75, 90, so the item appears on the seventh call, then the counter
		// resets and a sound plays.
		if (itemsShown < items.length && items[itemsShown] != null)
		{
			if (itemProgress < x)
			{
				bgSprites[4].paintAnimFrame(GameCanvas.graphics, 3, x, y, 0, 0, 0);
				
				if(bIsAlly)
					itemProgress += 8;
				else
					itemProgress += 15;
				
				return;
			}
			GameState.drawItem(GameCanvas.graphics, items[itemsShown], 0, x, y);
			itemProgress = 0;
			itemsShown++;
			SoundPlayer.play(0, 23, 1, isFirstSide ? 100 : 0, 0);
		}
		else
		{
			// Reached once every item is shown or the next slot is null.
			blink = true;
		}
	}

	private void drawPanel(int x, int y, boolean bShake, int type)
			throws Exception
	{
		Sprite sprite = textSprites[4];
		// Human players and auto play take this branch, but only a human player draws anything
		// inside it.
		if (player.isHuman() || game.autoPlaying)
		{
			if (player.isHuman())
			{
				TextRun[] items = player.cards;
				// The panel sprite is switched to palette 1 for a human player and restored at the
				// end, since the sprite is shared.
				int savedPalette = bgSprites[3].getPalette();
				bgSprites[3].setPalette(1);

				if (!bShake)
				{
					// In subStates 2 to 4 the hint is turned off; otherwise the idle timer grows
					// by frameTime and stops growing once it passes 2000.
					if (subState == 2 || subState == 3 || subState == 4)
					{
						blinkOn = false;
					}
					else
					{
						if (timeoutTicks <= 2000)
							timeoutTicks += frameTime;
						
						if (timeoutTicks >= 2000)
							blinkAfter(1000);
					}

					bgSprites[3].paintAnimFrame(GameCanvas.graphics, 0, x, y, 0, 0, 0);
					// Hint text 13 shows only when nothing is selected, no overlay is open, the
					// idle timer has reached 2000 and blinkOn is set, and none of battle end, menu
					// state 1, ended or hint suppression applies.
					if (selectedIndex == -1
							&& overlayState == 0
							&& timeoutTicks >= 2000
							&& blinkOn && !battleOver && menuState != 1 && !ended
							&& !hintSuppressed && !GameState.hintsDisabled)
					{
						int spacing = sprite.getLineSpacing();
						// Line spacing is cut to an eighth for the wrapped hint and then put back,
						// because textSprites[4] also draws other text.
						sprite.setLineSpacing(spacing >> 3);
						drawWrappedText(sprite, 0, GameCanvas.getText(13), x, game.altLayout ? 194
								: 188, 85, 65, 0, Graphics.HCENTER
								| Graphics.VCENTER);
						sprite.setLineSpacing(spacing);
					}
				}
				else
				{
					// Showing the panel in its shaken form resets the idle timer, so the hint
					// waits a fresh 2000 afterwards.
					if (timeoutTicks > 0)
					{
						timeoutTicks = 0;
					}
					bgSprites[3].paintAnimFrame(GameCanvas.graphics, type > 0 ? 1 : 0, x, y, 0, 0,
							0);
					if (type > 0)
					{
						for (int i = 0; i < 2; i++)
						{
							// Each of the two cards uses frame 2 + kind * 4 + (type - 1), so kind
							// 1 with type 2 gives frame 7; card 0 sits 15 pixels left of x and
							// card 1 sits at x.
							int frame = 2 + items[i].kind * 4 + (type - 1);
							bgSprites[3].selectVariant(items[i].value - 1);
							bgSprites[3].paintAnimFrame(GameCanvas.graphics, frame, x - (1 - i)
									* 15, y, 0, 0, 0);
						}
					}
				}

				bgSprites[3].setPalette(savedPalette);
			}
		}
		else
		{
			// Non-human players repeat the idle and hint logic without the palette swap, and here
			// the timer resets only when type is 0 or less.
			TextRun[] items = player.cards;
			if (!bShake)
			{
				if (subState == 2 || subState == 3 || subState == 4)
				{
					blinkOn = false;
				}
				else
				{
					if (timeoutTicks <= 2000)
						timeoutTicks += frameTime;

					if (timeoutTicks >= 2000)
						blinkAfter(1000);
				}

				bgSprites[3].paintAnimFrame(GameCanvas.graphics, 0, x, y, 0, 0, 0);
				if (selectedIndex == -1
						&& overlayState == 0
						&& timeoutTicks >= 2000
						&& blinkOn && !battleOver && menuState != 1 && !ended
						&& !hintSuppressed && !GameState.hintsDisabled)
				{
					int spacing = sprite.getLineSpacing();
					sprite.setLineSpacing(spacing >> 3);
					drawWrappedText(sprite, 0, GameCanvas.getText(13), x, game.altLayout ? 194
							: 188, 85, 65, 0, Graphics.HCENTER
							| Graphics.VCENTER);
					sprite.setLineSpacing(spacing);
				}
			}
			else
			{
				if (type <= 0 && timeoutTicks > 0)
				{
					timeoutTicks =  0;
				}
				bgSprites[3].paintAnimFrame(GameCanvas.graphics, type > 0 ? 1 : 0, x, y, 0, 0, 0);
				if (type > 0)
				{
					for (int i = 0; i < 2; i++)
					{
						int frame = 2 + items[i].kind * 4 + (type - 1);
						bgSprites[3].selectVariant(items[i].value - 1);
						bgSprites[3].paintAnimFrame(GameCanvas.graphics, frame, x - (1 - i) * 15,
								y, 0, 0, 0);
					}
				}
			}
		}
	}

	private void switchMenu()
	{
		// Restarts the wait, then flips the current player's pose and the layer animation: any
		// value other than 1, including the starting -1, moves to 1, and 1 moves to 8.
		waitTime = 0;
		waitActive = true;
		if (cursorY2 != 1)
		{
			game.getCurrentPlayer().setPose(1);
			setAnimation(1);
			cursorY2 = 1;
			return;
		}
		game.getCurrentPlayer().setPose(8);
		setAnimation(8);
		cursorY2 = 8;
	}

	private void addWait(int cycle) throws Exception
	{
		// A new flip starts only when no wait is running; later calls just add cycle to waitTime
		// until clearPending ends the wait.
		if (!waitActive)
			switchMenu();
		waitTime += cycle;
	}

	private void clearPending()
	{
		waitActive = false;
	}

	private void updateStage() throws Exception
	{
		// Sets palette 1 on badgeSprites[18], then draws the title unless finished2 is set; blink
		// is set in both cases.
		Sprite sprite;
		(sprite = badgeSprites[18]).setPalette(1);
		if (finished2)
		{
			blink = true;
			return;
		}
		drawTitle();
		blink = true;
	}

	private void drawTitle() throws Exception
	{
		Sprite sprite;
		(sprite = badgeSprites[18]).setPalette(1);
		// The band is centred on y = 28, or y = 87 in the alternative layout.
		int y = 28;
		if (game.altLayout)
			y = 87;
		setColor(12296);
		// Fills a band 208 wide and 32 tall centred on y; modules 6 and 7 are painted at its top
		// and bottom edges, the +86-86 and +62-63 netting to 0 and -1.
		fillRect(0, y - 16, 208, 32);
		sprite.paintModule(GameCanvas.graphics, 6, (screenWidth() >> 1) + 0, y - 16 + 86 - 86,
				Graphics.HCENTER);
		sprite.paintModule(GameCanvas.graphics, 7, (screenWidth() >> 1) + 0, y + 16 + 62
				- 63, Graphics.HCENTER);
		if (!game.altLayout)
		{
			// The avatar badge is drawn only in the normal layout, which is why the text below
			// then gets a 15-pixel left margin.
			int index = clampTileType(game.getCurrentPlayer().avatarIndex);
			badgeSprites2[index].paintAnimFrame(GameCanvas.graphics, 0, 7, y, 0, 0, 0);
		}
		Sprite sprite2 = textSprites[4];
		String text = game.getCurrentPlayer().name;
		sprite2.setPalette(0);
		// In menu state 9 the name is followed by status text 19 + status, and by the bet amount
		// unless status is 3 or 4: status 1 with bet 500 reads the name, text 20, then the
		// formatted 500.
		if (menuState == 9)
		{
			PlayerData pd;
			byte status = (pd = game.getCurrentPlayer()).status;
			int amount = pd.betAmount;
			String text2 = text + " " + GameCanvas.getText(19 + status);
			if (status != 4 && status != 3)
			{
				text2 = text2 + " " + formatNumber(amount);
			}
			// If resolving escapes fails, the text is shown unresolved.
			try
			{
				text2 = resolveEscapes(text2, pd.getFormatData());
			}
			catch (Exception ignored)
			{
			}
			sprite2.setPalette(0);
			// With the 15-pixel margin the wrap width is 193 and the centre x is 193 / 2 + 15 =
			// 111; in the alternative layout it is 208 wide and centred at 104.
			int i = 15;
			if (game.altLayout)
				i = 0;
			sprite2.wrapText(text2, 208 - i);
			sprite2.drawWrapped(GameCanvas.graphics, text2, Sprite.wrapBuffer, (208 - i)
					/ 2 + i, y - 3, 0, Sprite.wrapBuffer.length,
					Graphics.HCENTER | Graphics.VCENTER);
		}
	}

	private static void clearMessage()
	{
		statusText = null;
	}

	private static String getMessage()
	{
		return statusText;
	}

	public final void showMessage(String message, boolean force)
	{
		// A forced message is held in lastMessage and does not touch statusText; updateMessage
		// shows it once the current message is dismissed.
		if (force)
		{
			debugOn = true;
			lastMessage = message;
		}
		else
		{
			// Otherwise the message replaces a null, empty or lone-newline text, or is appended on
			// a new line.
			if (statusText == null || statusText.equals("\n")
					|| statusText.length() < 1)
				statusText = message;
			else
				statusText = statusText + "\n" + message;
		}
		// Either way the timer restarts and a redraw is requested.
		busy = true;
		bestTime = 0;
		needsRedraw = true;
	}

	private void updateMessage()
	{
		// Adds this frame's time to the message age.
		bestTime += frameTime;
		// Keep the message while it is fresh and no dismissing key is pressed.
		if (bestTime < 1800
				&& statusText != null
				&& keyStates[5] <= 0
				&& keyStates[11] <= 0
				&& (keyStates[19] >= 0 || menuState != 0 && menuState != 21
						&& menuState != 22 && menuState != 17)
				&& (keyStates[18] >= 0 || menuState != -1 || command != 4))
		{
			// A key-18 press that did not dismiss the message is cleared so it does not reach the
			// menu underneath.
			if (keyStates[18] < 0)
			{
				clearKeys();
			}
			return;
		}
		needsRedraw = true;
		clearKeys();
		// A waiting forced message is now shown through the normal path, which restarts the timer
		// and leaves busy set.
		if (debugOn)
		{
			statusText = null;
			showMessage(lastMessage, false);
			debugOn = false;
			lastMessage = null;
			return;
		}
		busy = false;
		statusText = null;
	}

	private void drawMessage() throws Exception
	{
		if (statusText == null || ended)
			return;
		Sprite sprite = badgeSprites[18];
		int spacing = textSprites[4].getLineSpacing();
		textSprites[4].setLineSpacing(spacing >> 3);
		// Box height is (first value from wrapText + 1) lines of font height plus the reduced
		// spacing; 2 lines with an 11-pixel step give 33 pixels, and the box is centred on y = 91,
		// so its top is 75.
		int boxHeight = (textSprites[4].wrapText(statusText, 156)[0] + 1)
				* (textSprites[4].getFontHeight() + textSprites[4].getLineSpacing());
		int top = 91 - (boxHeight >> 1);
		setColor(0);
		fillRect(0, top, screenWidth(), boxHeight);
		setColor(0xFFFFFF);
		sprite.setPalette(1);
		sprite.paintModule(GameCanvas.graphics, 6, (screenWidth() >> 1) + 0, top + 86 - 86,
				Graphics.HCENTER);
		sprite.paintModule(GameCanvas.graphics, 7, (screenWidth() >> 1) + 0, top + boxHeight + 62
				- 63, Graphics.HCENTER);
		drawWrappedText(textSprites[4], 0, statusText, screenWidth() >> 1,
				86, 156, screenHeight(), 0, Graphics.HCENTER
						| Graphics.VCENTER);
		textSprites[4].setLineSpacing(spacing);
	}

	private void drawResults() throws Exception
	{
		drawScoreTable();
	}

	private void startPhase() throws Exception
	{
		choiceCount = 0;
		// For game type 1 outside score mode 1, the state is saved with byte 129 cleared and then
		// read back before any page opens.
		if (game.gameType == 1 && game.scoreMode != 1)
		{
			saveState();
			saveData[129] = 0;
			readSave();
		}
		// Menu state 14 opens page 0; every other state opens page 1.
		if (menuState == 14)
		{
			setPhase(0);
			return;
		}
		setPhase(1);
	}

	private void setPhase(int phase) throws Exception
	{
		// Both texts are cleared first, so a page number without a case, such as 3, shows no
		// texts; page 4 has a title but no hint.
		resultPage = phase;
		infoText = null;
		hintText = null;
		switch (resultPage)
		{
		case 0:
			infoText = GameCanvas.getText(330);
			hintText = GameCanvas.getText(334);
			break;
		case 1:
			infoText = GameCanvas.getText(331);
			// On page 1 the hint label depends on stateFlags[4]: 1 gives 323, 2 gives 324 and any
			// other value gives 325.
			if (stateFlags[4] == 1)
			{
				hintText = getLabel2(323);
				return;
			}
			if (stateFlags[4] == 2)
			{
				hintText = getLabel2(324);
				return;
			}
			hintText = getLabel2(325);
			break;
		case 2:
			infoText = GameCanvas.getText(331);
			if (stateFlags[4] != 0)
			{
				hintText = GameCanvas.getText(332);
				return;
			}
			hintText = GameCanvas.getText(333);
			break;
		case 4:
			infoText = GameCanvas.getText(335);
			break;
		}
	}

	private void updatePhase() throws Exception
	{
		choiceCount += frameTime;
		// Keys 5 or 11, or key 18 reading negative, move the page on: page 0 goes to 4 when
		// stateFlags[4] is 1 and otherwise to the menu, saving first when it is 2; page 1 goes to
		// 2 if canAdvance, else to 4 or the menu; page 2 goes to 4; page 4 goes to the menu.
		if (keyStates[5] > 0 || keyStates[11] > 0 || keyStates[18] < 0)
		{
			clearKeys();
			needsRedraw = true;
			choiceCount = 0;
			switch (resultPage)
			{
			case 0:
				if (stateFlags[4] == 1)
				{
					setPhase(4);
					return;
				}
				if (stateFlags[4] == 2)
				{
					saveData[129] = 0;
					buildSaveData(false);
				}
				returnToMenu();
				break;
			case 1:
				if (canAdvance())
				{
					setPhase(2);
					return;
				}
				if (stateFlags[4] == 1)
				{
					setPhase(4);
					return;
				}
				returnToMenu();
				break;
			case 2:
				setPhase(4);
				break;
			case 4:
				returnToMenu();
				break;
			}
		}
	}

	private void returnToMenu()
	{
		// Leaves the results with exit code 2 and cleared menu indices, then switches to state 8.
		exitCode = 2;
		setMenuIndices(-1, -1);
		needsRedraw = true;
		setState(8);
	}

	private void drawScoreTable() throws Exception
	{
		Sprite sprite = badgeSprites[18];
		Sprite sprite1 = textSprites[0];
		int fontHeight = sprite1.getFontHeight();
		int spacing = sprite1.getLineSpacing();
		Sprite sprite3 = buttonSprites[7];
		int titlePalette;
		int bonusPalette;
		// Menu state 14 uses palette 3 for the frame and palettes 5 and 11 for the title and bonus
		// row; other states use 0, 4 and 1.
		if (menuState == 14)
		{
			sprite3.setPalette(3);
			titlePalette = 5;
			bonusPalette = 11;
		}
		else
		{
			sprite3.setPalette(0);
			titlePalette = 4;
			bonusPalette = 1;
		}
		// The frame is clipped to the band from y 103 to 190, and the full clip is restored right
		// after.
		graphics.setClip(0, 103, screenWidth(), 87);
		sprite3.paintAnimFrame(GameCanvas.graphics, 0, 104, 83, 0, 0, 0);
		graphics.setClip(0, 0, screenWidth(), screenHeight());
		sprite.paintAnimFrame(GameCanvas.graphics, 2, 104, 63, 0, 0, 0);
		sprite.paintAnimFrame(GameCanvas.graphics, 5, 104, 115, 0, 0, 0);
		if (infoText != null)
		{
			drawText(textSprites[3], titlePalette, infoText, 104, 127,
					33);
		}
		// Pages other than 4 show only the hint paragraph; page 4 shows three score rows instead.
		if (resultPage != 4)
		{
			String text = "";
			if (hintText != null)
			{
				text = text + hintText;
			}
			drawWrappedText(sprite1, 0, text, 10, 155, screenWidth() - 20,
					100, 0, Graphics.VCENTER | Graphics.LEFT);
			return;
		}
		int rowY = 131 + fontHeight + spacing;
		String text;
		// The rows are arranged so the last equals the first plus the bonus: outside score mode 1,
		// a score of 900 and a bonus of 100 give rows of 800, +100 and 900.
		if (game.scoreMode == 1)
			text = formatNumber(getScore(1));
		else
			text = formatNumber(getScore(1) - this.bonusCount);
		drawText(sprite1, 0, GameCanvas.getText(328), 10, rowY, 6);
		drawText(sprite1, 0, text, 199, rowY, 10);
		rowY += fontHeight + spacing;
		text = "+" + formatNumber(this.bonusCount);
		drawText(sprite1, bonusPalette, GameCanvas.getText(327), 10, rowY, 6);
		drawText(sprite1, bonusPalette, text, 199, rowY, 10);
		rowY += fontHeight + spacing;
		if (game.scoreMode == 1)
			text = formatNumber(getScore(1) + this.bonusCount);
		else
			text = formatNumber(getScore(1));
		drawText(sprite1, 0, GameCanvas.getText(329), 10, rowY, 6);
		drawText(sprite1, 0, text, 199, rowY, 10);
	}

	private void drawDialog(String text, String firstChoiceText,
			String secondChoiceText, boolean bFirst) throws Exception
	{
		String txt = text + "\n ";
		// The box is painted only while animating2 is set and the flag is cleared at the end, so
		// it is drawn once until the flag is set again, as resumeGame2 does.
		if (animating2)
		{
			Sprite sprite = textSprites[2];
			Sprite sprite2 = badgeSprites[18];
			int fontHeight = sprite.getFontHeight();
			int spacing = sprite.getLineSpacing() + 0;
			clipBuffer = sprite.wrapText(txt, screenWidth() - 16);
			// The box fits the wrapped lines plus three more; with 2 lines and a 12-pixel line
			// height it is 60 pixels tall, and the shift binds after the subtraction, so it is
			// centred vertically.
			int boxHeight = (clipBuffer[0] + 3) * (fontHeight + spacing) + 0;
			int y = screenHeight() - boxHeight >> 1;
			setScreenClip(0, y, screenWidth(), boxHeight);
			// What is painted behind the box depends on screenState: the stored background image
			// in state 9, black from the box down for commands 86 to 88 in state 28, and a full
			// black fill otherwise.
			if (screenState == 9)
			{
				graphics.drawImage(background, 0, 0, 0);
			}
			else if (screenState == 5)
			{
				setColor(0);
				fillRect(0, 0, screenWidth(), screenHeight());
			}
			else if (screenState == 28 && (command == 86 || command == 87 || command == 88))
			{
					setColor(0);
					fillRect(0, y, screenWidth(),
							screenHeight());

			}
			else
			{
				setColor(0);
				fillRect(0, 0, screenWidth(), screenHeight());
			}
			setColor(0);
			fillRect(0, y, screenWidth(), boxHeight - 7);
			sprite2.setPalette(1);
			sprite2.paintModule(GameCanvas.graphics, 6, (screenWidth() >> 1) + 0, y + 86 - 86,
					Graphics.HCENTER);
			sprite2.paintModule(GameCanvas.graphics, 7, (screenWidth() >> 1) + 0, y + boxHeight + 62
					- 63, Graphics.HCENTER);
			int lineHeight = fontHeight + spacing;
			int yPos;
			int y2 = yPos = y + (lineHeight >> 1);
			// The first choice sits below the text lines, plus twice the spacing and 2 pixels; the
			// second choice sits one line lower.
			int choiceY = yPos + (lineHeight * clipBuffer[0] + (spacing << 1) + 2);
			// The highlight page is opened 7 pixels above the row of the selected choice.
			if (bFirst)
			{
				sprite.measureString(firstChoiceText);
				openTextPage(choiceY - 7);
			}
			else
			{
				sprite.measureString(secondChoiceText);
				openTextPage(choiceY + lineHeight - 7);
			}
			drawWrappedText(textSprites[2], 0, txt, screenWidth() >> 1, y2,
					screenWidth() - 16, lineHeight * 3, 0,
					Graphics.TOP | Graphics.HCENTER);
			// The selected choice is drawn in palette 1 and the other one in palette 0.
			sprite.setPalette(!bFirst ? 0 : 1);
			sprite.drawString(GameCanvas.graphics, firstChoiceText, screenWidth() >> 1, choiceY,
					Graphics.TOP | Graphics.HCENTER);
			sprite.setPalette(bFirst ? 0 : 1);
			sprite.drawString(GameCanvas.graphics, secondChoiceText, screenWidth() >> 1, choiceY + lineHeight,
					Graphics.TOP | Graphics.HCENTER);
			animating2 = false;
			setScreenClip(0, 0, screenWidth(), screenHeight());
			sprite.setPalette(0);
		}
	}

	private void showDialog(String text, String string, String string2,
			boolean nSel) throws Exception
	{
		drawDialog(text, string, string2, nSel);
	}

	private static void drawCursor(int x, int y, int height)
	{
		// Draws a white vertical line of the given height whenever blinkAfter(500) returns true,
		// which gives a blinking caret.
		if (blinkAfter(500))
		{
			setColor(0xFFFFFF);
			drawLine(x, y, x, y + height);
		}
	}

	/**
	 * Draws a solid triangle from lines that grow or shrink by 2 each step: shape 2 widens
	 * downward from a point at x + w / 2, shape 3 narrows downward while moving right, and shapes
	 * 0 and 1 are the same along x; with w = 5 shape 2 draws three rows of lengths 1, 3 and 5, and
	 * a width below 1 draws nothing.
	 */
	private static void drawSlant(int shape, int x, int y, int w, int color)
	{
		int i = 1;
		int limit = 0;
		if (w < 1)
			return;
		setColor(color);
		int len;
		int pos;
		switch (shape)
		{
		case 2:
			pos = x + (w >> 1);
			while (i <= w)
			{
				drawLine(pos, y, pos + i, y);
				i += 2;
				pos--;
				y++;
			}
			break;
		case 3:
			for (i = w; i > limit; i -= 2)
			{
				drawLine(x, y, x + i, y);
				y++;
				x++;
			}
			break;
		case 0:
			len = 1;
			pos = y + (w >> 1);
			while (len <= w)
			{
				drawLine(x, pos, x, pos + len);
				len += 2;
				pos--;
				x++;
			}
			break;
		case 1:
			for (len = w; len > limit; len -= 2)
			{
				drawLine(x, y, x, y + len);
				y++;
				x++;
			}
			break;
		}
	}

	public final void setAnimation(int animation)
	{
		if (activeView == null)
			return;
		// Resetting with (-1, -1) first makes the animation restart even if it is already playing;
		// 1 plays it forward and setAnimationReverse passes -1.
		activeView.setAnimation(-1, -1);
		activeView.setAnimation(animation, 1);
		boardTimer = 0;
	}

	public final void setAnimationReverse(int animation)
	{
		if (activeView == null)
			return;
		activeView.setAnimation(-1, -1);
		activeView.setAnimation(animation, -1);
		boardTimer = 0;
	}

	private boolean isBoardIdle()
	{
		if (activeView == null)
			return false;
		// Once time has built up on frame 0 this returns false, so updateAnimation stops adding
		// time there until setAnimation resets boardTimer to 0.
		if (activeView.getFrame() == 0 && boardTimer != 0)
			return false;
		return true;
	}

	public final void updateAnimation(int x, int y, int delta)
	{
		if (activeView == null)
			return;
		activeView.update(x, y);
		if (isBoardIdle())
		{
			boardTimer += delta;
			// Advances one frame when the timer reaches the frame delay times 80; a delay of 2
			// needs 160.
			if (boardTimer >= activeView.getFrameDelay() * 80)
			{
				boardTimer = 0;
				activeView.advance(1);
			}
		}
		// In menu states 3 to 11 with more than one active player, the layer is frozen when the
		// other player is not human, or is human and the board is idle.
		if (menuState >= 3 && menuState <= 11 && game.activeCount > 1)
		{
			if (!otherPlayer.isHuman() || (otherPlayer.isHuman() && getInstance().isBoardIdle()))
			{
				activeView.freeze();
			}
		}
		// A finished layer falls back to animation 0 played in reverse.
		if (activeView.isFinished())
		{
			setAnimationReverse(0);
		}
	}

	public GameScreen(Object app, Object extra)
	{
		// Stores itself and the midlet in the statics, sizes the sprite and data arrays, then
		// binds keys: codes -1 to -5 to actions 1 to 5, -6 and -7 to 18 and 19, the digits '0' to
		// '9' to 6 to 15, '*' to 16 and '#' to 17.
		super(app, extra);
		instance = this;
		midlet = (GloftMHM2) app;
		menuSprites = new Sprite[5];
		bgSprites = new Sprite[15];
		bgSprites2 = new Sprite[9];
		buttonSprites = new Sprite[8];
		arrowSprites = new Sprite[29];
		effectSprites = new Sprite[29];
		badgeSprites2 = new Sprite[7];
		textSprites = new Sprite[8];
		labels = new String[18];
		stateFlags = new int[17];
		counters = new int[15];
		exitCode = 0;
		abortRequested = false;
		cheatEnabled = false;
		difficulty = 9;
		isFirstSide = false;
		isSecondSide = true;
		needsRedraw = true;
		animating2 = true;
		cellValues = new int[54];
		workValues = new int[60];
		// A shared buffer that wrapText fills and drawTitle reads back through Sprite.wrapBuffer.
		Sprite.wrapBuffer = new short[400];
		stateLimits = new int[5];
		bonusXs = new int[5];
		bonusYs = new int[5];
		buttonStates = new int[5];
		animFrames = new int[5];
		enemyYs = new int[5];
		colors = new int[5];
		counters2 = new int[5];
		resetKeyBindings();
		bindKey(true, -1, 1);
		bindKey(true, -2, 2);
		bindKey(true, -3, 3);
		bindKey(true, -4, 4);
		bindKey(true, -5, 5);
		bindKey(false, -6, 18);
		bindKey(false, -7, 19);
		for (int i = 0; i < 10; i++)
		{
			bindKey(false, 48 + i, 6 + i);
		}
		bindKey(false, 42, 16);
		bindKey(false, 35, 17);
		homeX = -1;
		homeY = -1;
		cheatIndex = -1;
		dirty = false;
		animating3 = false;
	}

	public static GameScreen getInstance()
	{
		return instance;
	}

	public static String formatNumber(int number)
	{
		// Delegates to buildFileName; the result is used for the score and bet text.
		return buildFileName(number);
	}

	public final void pauseGame()
	{
		super.pauseGame();
	}

	public final void resumeGame2()
	{
		// After the base resume, sets the redraw flags and animating2 so an open dialog is painted
		// again, and restarts sound 5.
		super.resumeGame2();
		needsRedraw = true;

		drawFlags |= 8;

		animating2 = true;

		SoundPlayer.restart(5);

		renderFlags |= 1;
	}

	public final void stopGame()
	{
		// Saves with true before stopping sounds and hiding, then lets the base class stop.
		buildSaveData(true);
		SoundPlayer.stopAll();
		onHide();
		super.stopGame();
	}

	private static String loadKey()
	{
		Object unused = null;
		String result;
		// Builds a new String from the fixed eight characters that buildKeyChars returns.
		return result = new String(buildKeyChars());
	}

	private void startGame() throws Exception
	{
		try
		{
			// Shows a dialog with that text and ignores any failure, then stops sound, enters
			// state 21, runs updatePhase2, clears firstRun2 and saves.
			Dialog.show(loadKey(), 0);
		}
		catch (Exception ex)
		{
		}
		SoundPlayer.stopAll();
		setState(21);
		updatePhase2();
		firstRun2 = false;
		buildSaveData(false);
		needsRedraw = false;
	}

	private static char[] buildKeyChars()
	{
		char[] chars;

		return chars = new char[]
		{ 'N', 'A', 'Č', 'Í', 'T', 'Á', 'N', 'Í' };
	}

	// Picks five distinct table entries in random order.
	private void shuffleLevels()
	{
		// Counts the entries that are still free to draw; it drops by one after each pick.
		int remaining = PlayerData.tableIds.length;
		int mask = 0;
		for (int i = 0; i < 5; i++)
		{
			// pick is a rank among the free bits, and the inner loop maps it to that clear bit of
			// mask among bits 0 to 4: with bits 0 and 2 used and pick 1, the clear bits are 1, 3
			// and 4, so pick becomes 3.
			int pick = GameCanvas.randomInt(0, remaining);
			int rank = 0;
			for (int bit = 0; bit < 5; bit++)
			{
				if ((mask & (1 << bit)) != 0)
				{
					continue;
				}
				if (pick == rank)
				{
					pick = bit;
					break;
				}
				rank++;
			}
			// Marks the chosen entry used so that later rounds skip it.
			mask |= (1 << pick);
			remaining--;
			stateLimits[i] = PlayerData.tableIds[pick];
		}
		// The chosen entries are read from the start again.
		handIndex = 0;
	}
	
}
