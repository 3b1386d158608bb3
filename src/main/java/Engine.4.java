// Main game canvas. It draws the screens and maps the keys. It extends Rng,
// which draws shapes and knows the screen size.
public final class Engine extends Rng {
   public static boolean musicEnabled = false;
   public static Bitmap[] extraSprites;
   static int currentLevel2;
   static int frameCounter2;
   static GloftMHM2 midlet;
   static Bitmap[] menuSprites;
   static Bitmap[] hudSprites;
   static Bitmap[] hudSprites2;
   static Bitmap[] frameSprites;
   static Bitmap[] fonts;
   static Bitmap[] bitmapsUnits;
   static Bitmap[] buttonSprites;
   static Bitmap[] barSprites;
   public String[] labels3;
   public static boolean soundOn = false;
   public static boolean paused = false;
   public byte mode;
   int bottomTop = 0;
   boolean selected = false;
   public int[] scores;
   public int[] counters;
   public int[] itemCounts;
   public int baseIndex;
   public int cursorPos;
   public int screenState;
   public byte phase;
   public static Table gameState;
   public Seat discardDeck;
   public boolean dirty;
   public int animFrame4;
   public byte lastKey;
   public boolean fireHeld;
   public String message2;
   public boolean needsRedraw;
   public boolean clearBackground;
   public int dealStage;
   public boolean gameOver;
   public boolean active2;
   static int creditsDisplay;
   public int[] cardRanks;
   public Painter overlay;
   public int cursorTimer;
   int[] buffer;
   short[] levelData;
   static int languageIndex;
   public static int flags2;
   private static int dirtyMask;
   static boolean timedOut;
   public int[] scores2;
   public int[] bestRankValues;
   public static int[] cardOrder;
   public static Engine instance;
   public int[] armorIds;
   public int[] armorMods;
   public boolean confirmed2;
   public int[] extraSuits;
   public int[] extraFlags;
   public boolean forceReload;
   static int lastInput;
   static boolean dataLoaded;

   // Draws a message box with two choices; focus tells which choice is highlighted.
   private void drawPrompt(String message, String yesLabel, String noLabel, boolean focus) throws Exception {
      // The appended line break and space give the wrapped text one extra trailing row, so the box
      // keeps a gap below the message.
      message = message + "\n ";
      Bitmap font = fonts[2];
      Bitmap LG_BTN = extraSprites[18];
      int lineSpace = font.getHeight();
      int lineGap = font.getLineSpacing();
      int rowHeight = lineSpace + lineGap;
      // The result is kept in levelData, and its first entry scales both the box height and the
      // choice position, measured in rows.
      this.levelData = font.wrapText(message, Rng.screenWidth() - 16);
      // The box is three rows plus 50 pixels taller than that first entry alone; for example, a
      // 12-pixel font with 3-pixel spacing gives rowHeight 15, and with an entry of 2 the height
      // is (2+3)*15+50 = 125.
      int MessageBarHeight = (this.levelData[0] + 3) * rowHeight + 50;
      int MessageBarYPos = Rng.screenHeight();
      int xOffset = 0;
      // The shift applies to the difference, so the box is centred vertically; on a 320-pixel
      // screen a 125-pixel box gets barTop (320-125)>>1 = 97.
      int barTop = MessageBarYPos - MessageBarHeight >> 1;
      // The background under the box depends on Rng.state: the frame, plain black, the right slots
      // for three particular screenStates, or the HUD otherwise.
      if (Rng.state == 9) {
         this.drawFrame();
      } else if (Rng.state == 5) {
         Rng.setColor(0);
         Rng.fillRect(0, 0, Rng.screenWidth(), Rng.screenHeight());
      } else if (Rng.state == 28 && (this.screenState == 94 || this.screenState == 95 || this.screenState == 96)) {
         if (Rng.state == 28 && (this.screenState == 94 || this.screenState == 95 || this.screenState == 96)) {
            setRightSlots(Rng.graphics);
         }
      } else {
         this.drawHud();
      }

      Rng.setColor(0);
      // Six extra pixels are filled past the computed height.
      Rng.fillRect(0, barTop, Rng.screenWidth(), MessageBarHeight + 6);
      LG_BTN.setPalette(1);
      LG_BTN.paintFrame(Rng.graphics, 6, (Rng.screenWidth() >> 1) + xOffset, barTop + 191, 1);
      LG_BTN.paintFrame(Rng.graphics, 7, (Rng.screenWidth() >> 1) + xOffset, MessageBarHeight + barTop + 115, 1);
      int lineStart;
      // The text starts half a row below the box top; in the example above that is 97+7 = 104.
      int messagePosY = lineStart = barTop + (rowHeight >> 1);
      // The first choice sits below the wrapped rows plus two line gaps, so 104+6+2*15 = 140 in
      // the example, and the second choice is drawn rowHeight+20 lower, at 175.
      int choiceY = lineStart + (lineGap << 1) + rowHeight * this.levelData[0];
      // Keeps where the choices were drawn and which one had focus, so other code can read them
      // after this frame.
      this.bottomTop = choiceY;
      this.selected = focus;
      // The two title backgrounds are highlighted oppositely, so exactly one of them shows as
      // selected.
      this.drawTitleAt(choiceY, !focus);
      this.drawTitleAt(choiceY + rowHeight + 20, focus);
      if (focus) {
         font.setText(yesLabel);
      } else {
         font.setText(noLabel);
      }
      this.drawLabelAt(fonts[2], 0, message, Rng.screenWidth() - 0 >> 1, messagePosY, Rng.screenWidth() - 16, rowHeight * 3, 0, 17);
      // The yes label uses palette 1 when it has focus and palette 0 otherwise; the no label does
      // the reverse below.
      font.setPalette(!focus ? 0 : 1);
      // When timedOut is set, the focused label is drawn only on blink frames, so it flashes while
      // the other label stays steady.
      if (!timedOut || !this.selected || blink(100)) {
         font.drawString(Rng.graphics, yesLabel, Rng.screenWidth() >> 1, choiceY, 17);
      }

      font.setPalette(focus ? 0 : 1);
      if (!timedOut || this.selected || blink(100)) {
         font.drawString(Rng.graphics, noLabel, Rng.screenWidth() >> 1, choiceY + rowHeight + 20, 17);
      }

      this.clearBackground = false;
      // Resets the clip to the full screen and the font palette to 0, so later drawing is not cut
      // off or tinted by this prompt.
      Rng.setClip(0, 0, Rng.screenWidth(), Rng.screenHeight());
      font.setPalette(0);
      this.drawPanels();
   }

   private void showPrompt(String message, String yesLabel, String noLabel, boolean focus) throws Exception {
      this.drawPrompt(message, yesLabel, noLabel, focus);
   }

   // Blinking vertical caret.
   private static void drawSelectionRect(int x, int y, int height) {
      // The caret is drawn only on the on-phase of a 500 blink period, which makes it flash.
      if (blink(500)) {
         Rng.setColor(16777215);
         Rng.drawLine(x, y, x, y + height);
      }
   }

   // Draws a small filled triangle out of lines; direction selects its orientation.
   private static void drawArrowHead(int direction, int x, int y, int length, int color) {
      // Lengths below 1 draw nothing. Each case draws one line per step with i stepping by 2, so a
      // length of 5 gives three lines: spans of 1, 3 and 5 that grow in cases 0 and 2, or spans of
      // 5, 3 and 1 that shrink in cases 1 and 3.
      if (length >= 1) {
         int offset = 0;
         Rng.setColor(color);
         switch (direction) {
            case 0: {
               // The start is centred on half the length and moves up one pixel per column while
               // the span grows by two, so the columns stay centred on the same row.
               int top = y + (length >> 1);
               for (int i = 1; i <= length; i += 2) {
                  Rng.drawLine(x, top, x, top + i);
                  top--;
                  x++;
               }
               break;
            }
            case 1: {
               for (int i = length; i > 0; i -= 2) {
                  Rng.drawLine(x, y, x, y + i);
                  y++;
                  x++;
               }
               break;
            }
            case 2: {
               // This is the same centring as case 0, but with horizontal lines stacked downward.
               int left = x + (length >> 1);
               for (int i = 1; i <= length; i += 2) {
                  Rng.drawLine(left, y, left + i, y);
                  left--;
                  y++;
               }
               break;
            }
            case 3: {
               for (int i = length; i > 0; i -= 2) {
                  Rng.drawLine(x, y, x + i, y);
                  y++;
                  x++;
               }
               break;
            }
            default:
               break;
         }
      }
   }

   public final void scrollRight(int animation) {
      // Clearing the animation first, then restarting it with direction 1, and zeroing cursorTimer
      // makes the first frame wait a full frame time.
      if (this.overlay != null) {
         this.overlay.setAnimation(-1, -1);
         this.overlay.setAnimation(animation, 1);
         this.cursorTimer = 0;
      }
   }

   public final void scrollLeft(int animation) {
      if (this.overlay != null) {
         this.overlay.setAnimation(-1, -1);
         this.overlay.setAnimation(animation, -1);
         this.cursorTimer = 0;
      }
   }

   private boolean isCursorIdle() {
      // This is true while the overlay is mid-animation (frame not 0) or right after a reset
      // (timer 0); it is false only when the overlay is back on frame 0 with time already
      // accumulated.
      return this.overlay != null && (this.overlay.getFrame() != 0 || this.cursorTimer == 0);
   }

   public final void updateCursor(int x, int y, int dt) {
      if (this.overlay != null) {
         this.overlay.setPosition(x, y);
         if (this.isCursorIdle()) {
            // dt builds up until it reaches 80 times the overlay's frame time; a frame time of 2
            // therefore advances one frame every 160 units, and the leftover time is dropped.
            this.cursorTimer += dt;
            if (this.cursorTimer >= this.overlay.getFrameTime() * 80) {
               this.cursorTimer = 0;
               this.overlay.nextFrame(1);
            }
         }

         // The overlay is refreshed only in phases 3 to 11 with more than one active seat, and
         // then only if the discard deck is inactive or the shared instance's cursor passes the
         // same idle test.
         if (this.phase >= 3
            && this.phase <= 11
            && gameState.activeCount > 1
            && (!this.discardDeck.isActive() || this.discardDeck.isActive() && getInstance().isCursorIdle())) {
            this.overlay.refresh();
         }

         // A finished animation is restarted at animation 0, running backward.
         if (this.overlay.isFinished()) {
            this.scrollLeft(0);
         }
      }
   }

   public Engine(Object app, Object context) {
      super(app, context);
      // The static instance and midlet are set first, so getInstance() already returns this object
      // while the rest of construction runs.
      instance = this;
      midlet = (GloftMHM2)app;
      menuSprites = new Bitmap[6];
      hudSprites = new Bitmap[16];
      hudSprites2 = new Bitmap[12];
      frameSprites = new Bitmap[9];
      bitmapsUnits = new Bitmap[29];
      buttonSprites = new Bitmap[29];
      barSprites = new Bitmap[7];
      fonts = new Bitmap[8];
      this.labels3 = new String[18];
      this.counters = new int[17];
      this.cardRanks = new int[15];
      this.dealStage = 0;
      this.gameOver = false;
      this.active2 = false;
      this.mode = 9;
      soundOn = false;
      paused = true;
      this.needsRedraw = true;
      this.clearBackground = true;
      this.scores = new int[54];
      this.buffer = new int[60];
      // This wrap buffer is static on Bitmap, so it is shared by every wrapText call.
      Bitmap.wrapBuffer = new short[400];
      this.itemCounts = new int[5];
      this.scores2 = new int[5];
      this.bestRankValues = new int[5];
      cardOrder = new int[5];
      this.armorIds = new int[5];
      this.armorMods = new int[5];
      this.extraSuits = new int[5];
      this.extraFlags = new int[5];
      // The old key mappings are cleared first, so only the mappings listed here stay active.
      Rng.clearKeys();
      Rng.mapKey(true, -1, 1);
      Rng.mapKey(true, -2, 2);
      Rng.mapKey(true, -3, 3);
      Rng.mapKey(true, -4, 4);
      Rng.mapKey(true, -5, 5);
      Rng.mapKey(false, -6, 18);
      Rng.mapKey(false, -7, 19);

      // digit keys '0'..'9'
      for (int i = 0; i < 10; i++) {
         Rng.mapKey(false, 48 + i, 6 + i);
      }

      // Character codes 42 and 35 ('*' and '#') follow the digits as logical keys 16 and 17.
      Rng.mapKey(false, 42, 16);
      Rng.mapKey(false, 35, 17);
      // The value -1 marks these as not yet set.
      currentLevel2 = -1;
      frameCounter2 = -1;
      lastInput = -1;
      this.confirmed2 = false;
      this.forceReload = false;
   }

   public static Engine getInstance() {
      return instance;
   }

   public static String getLoadingLabel(int index) {
      return formatSigned(index);
   }

   public final void onStart() {
      super.onStart();
   }

   public final void onResume() {
      super.onResume();
      // Forces a full redraw with the background cleared, and sets bit flags in dirtyMask and
      // flags2 that are read elsewhere.
      this.needsRedraw = true;
      this.clearBackground = true;
      SoundPlayer.resume(10);
      dirtyMask |= 1;
      flags2 |= 65536;
   }

   public final void onPause() {
      // Save data is built before sound and the loop are stopped, and the base pause runs last.
      this.buildSaveData(true);
      SoundPlayer.stopAll();
      this.stop();
      super.onPause();
   }

   private static String loadingText(int languageIndex) {
      String label = "";
      switch (languageIndex) {
         case 0:
            label = "LOADING";
            break;
         case 1:
            label = "LADT";
            break;
         case 2:
            label = "CHARGEMENT";
            break;
         case 3:
            label = "CARICAMENTO";
            break;
         case 4:
            label = "CARGANDO";
            break;
         case 5:
            label = "CARREGANDO";
            break;
         case 6:
            label = "A CARREGAR";
      }

      return label;
   }

   private void loadResources() throws Exception {
      try {
         // A failure while showing the loading screen is only printed, so resource loading still
         // goes ahead.
         IgpChecker.showLoading(loadingText(languageIndex), languageIndex);
      } catch (Exception e) {
         e.printStackTrace();
      }

      SoundPlayer.stopAll();
      // The state is switched before the sprites are unloaded and dataLoaded is cleared, so the
      // loader begins from an empty sprite set.
      this.setState(21);
      this.unloadSprites();
      dataLoaded = false;
      this.buildSaveData(false);
      this.needsRedraw = false;
   }

   // Fills itemCounts with a random permutation of 0..4.
   private void shuffleSlots() {
      int retained = 5;
      int removedMask = 0;

      for (int slot = 0; slot < 5; slot++) {
         // picked is taken as a rank among the values not yet used, and the loop below turns it
         // into that value.
         int picked = Rng.randomInt(0, retained);
         int liveRank = 0;

         for (int val = 0; val < 5; val++) {
            int bit = 1 << val;
            // Values whose bit is set in removedMask are skipped; for example, with 2 already
            // used, a rank of 2 maps to the value 3.
            if ((removedMask & bit) == 0) {
               if (picked == liveRank) {
                  picked = val;
                  break;
               }

               liveRank++;
            }
         }

         removedMask |= 1 << picked;
         retained--;
         this.itemCounts[slot] = picked;
      }

      // baseIndex is reset so that reading starts at the first shuffled slot.
      this.baseIndex = 0;
   }
}
