/**
 * Builds the betting buttons for the local seat, rounds bet amounts to chip units, loads and frees
 * sprite, palette and text resources in numbered steps, and moves through a scripted text sequence
 * in response to keys. layoutButtons fills the shared button arrays from gameState and passes
 * every amount it shows through snapPosition. startState arms a loading sequence through dragX,
 * dragY and dragSpeed. runStep must then be called repeatedly, doing one step per call, and each
 * resource pack it opens stays open across the steps that read from it. resetState drops what that
 * sequence built, and handleKey moves currentIndex through lineKinds, resetting script state when
 * the line kind changes.
 */
public final class Engine extends Rng {
   public static boolean musicEnabled;
   public static final int[][] layoutTable;
   static Bitmap[] hudSprites;
   static Bitmap[] spareSprites;
   static Bitmap[] frameSprites;
   static Bitmap[] fonts;
   public static Table gameState;
   public Seat player;
   public boolean dirty;
   public String message2;
   public boolean cancelled2;
   public boolean demoMode;
   static int tickCount;
   public int frameLimit;
   public int[] scores2;
   public int checkpoint;
   public int cursorY2;
   int focusY;
   static int frameCounter;
   static final short[][] menuTable;
   static int pendingAttacker;
   int arrowRight = 0;
   static int columnCount3;
   static int menuCodeB;
   static int maxLimit;
   int retryCount;
   int blinkTimer2 = 0;
   static String langCode;
   public static boolean debugMode;
   public static boolean inPreview;
   /**
    * Number of entries in buttonLabelIds, buttonIconIds, buttonLabels and buttonStates that
    * layoutButtons last filled; slots past this count keep stale values from an earlier layout.
    */
   public static int buttonCount;
   public static int[] buttonLabelIds;
   public static int[] buttonIconIds;
   public static String[] buttonLabels;
   public static int[] buttonStates;
   /**
    * Id of the loading sequence set by startState; runStep only has steps for id 1.
    */
   public static int dragX;
   /**
    * Index of the next step runStep will perform; it restarts at 0 on every startState call.
    */
   public static int dragY;
   /**
    * Number of steps in the running sequence; runStep stops advancing dragY once it reaches this
    * value. Only sequence 1 sets it, to 32, matching steps 0 to 31.
    */
   public static int dragSpeed;
   public static boolean debugMode2;
   /**
    * Becomes true when the running sequence has passed its last step. After that, runStep keeps
    * repeating the step at dragY instead of moving on.
    */
   public static boolean rightHeld;
   public static boolean overlayOn;
   public static boolean clearScreen;
   public static int flags2;
   public static boolean autoMode;
   private static int worldIndex;
   private static int levelIndex;
   private static int dirtyMask;
   private static int choiceCount2;
   private static String currentText;
   /**
    * Kind of each script line, indexed like currentIndex. The value 100 marks a line that
    * handleKey turns into -1 on first visit, and neither value triggers a script reset.
    */
   private static byte[] lineKinds;
   private static int eventCounter;
   private static Sprite[] cursors;
   public static int charIndex2;
   public static int anchorIndex;
   public static boolean canRedo;
   public static boolean autoPlay2;
   public static int choiceSelected;
   public static int choiceMax;
   public static short[] scriptWait;
   public static short[] scriptBlock;
   public static int currentScript;
   private static int animStep;
   private static int actionState;
   private static int markCount;
   private static int exitState;
   public static int cursorSlot;
   public static int[] buttonStates2;
   public static boolean animating3;
   public static Sprite[] itemPool;
   private static Sprite[] effects;
   static final int[] levelSizes;
   static final short[][] levelLayouts;
   public static Bitmap[] extraSprites;
   public static Bitmap[] actorQueue;
   public static int currentIndex;
   static int lastStateFlag;

   /**
    * Fills the button arrays for the current betting stage, reading the local seat as seats[0].
    * Stage 1 and stages 2 and 3 give four buttons, stage 4 gives three, and any other stage leaves
    * the arrays as they were.
    */
   private void layoutButtons() {
      Seat me = gameState.seats[0];
      int menuId = gameState.getStage();
      // The amount still needed to match the highest bet. Zero selects the alternative text ids
      // 400 and 401 for every label below, otherwise 398 and 399 are used.
      int minBet = gameState.highestBet - me.spent;
      int layout = gameState.pot;
      // Random pot-relative raise: a value from Rng.randomBetween between half the pot and the
      // full pot, plus the call amount, rounded without favouring the upper step.
      int potBet = snapPosition(Rng.randomBetween(layout >> 1, layout) + minBet, false);
      int share;
      int bigBet;
      int bigBetLabel;
      // The large raise is three quarters of the pot with fewer than three active players,
      // otherwise two thirds. For example, a pot of 120 gives 60 + 30 = 90 heads-up and 240 / 3 =
      // 80 otherwise, both then rounded upward on a tie.
      if(gameState.activePlayers < 3) {
         share = (layout >> 1) + (layout >> 2);
         bigBet = snapPosition(share + minBet, true);
         bigBetLabel = 404;
      } else {
         share = (layout << 1) / 3;
         bigBet = snapPosition(share + minBet, true);
         bigBetLabel = 405;
      }

      // Quarter-pot raise, used only by the second button of stages 2 and 3 when the seat has more
      // than two rivals.
      int smallBet = snapPosition((layout >> 2) + minBet, false);
      switch(menuId) {
      case 1:
         buttonCount = 4;
         buttonLabelIds[0] = 388;
         buttonLabelIds[1] = 390;
         buttonLabelIds[2] = 389;
         buttonLabelIds[3] = 391;
         buttonIconIds[0] = 393;
         buttonIconIds[1] = 395;
         buttonIconIds[2] = 394;
         buttonIconIds[3] = 396;
         if(minBet == 0) {
            buttonLabels[0] = Rng.getText(400);
         } else {
            buttonLabels[0] = Rng.getText(398);
         }

         buttonStates[0] = 402;
         if(minBet == 0) {
            buttonLabels[1] = (new StringBuffer()).append(Rng.getText(401)).append(" ").append(formatSigned(potBet)).append(".").toString();
         } else {
            buttonLabels[1] = (new StringBuffer()).append(Rng.getText(399)).append(" ").append(formatSigned(potBet)).append(".").toString();
         }

         buttonStates[1] = 403;
         if(minBet == 0) {
            buttonLabels[2] = (new StringBuffer()).append(Rng.getText(401)).append(" ").append(formatSigned(potBet)).append(".").toString();
         } else {
            buttonLabels[2] = (new StringBuffer()).append(Rng.getText(399)).append(" ").append(formatSigned(potBet)).append(".").toString();
         }

         buttonStates[2] = 403;
         if(minBet == 0) {
            buttonLabels[3] = (new StringBuffer()).append(Rng.getText(401)).append(" ").append(formatSigned(bigBet)).append(".").toString();
         } else {
            buttonLabels[3] = (new StringBuffer()).append(Rng.getText(399)).append(" ").append(formatSigned(bigBet)).append(".").toString();
         }

         buttonStates[3] = bigBetLabel;
         break;
      case 2:
      case 3:
         buttonCount = 4;
         buttonLabelIds[0] = 388;
         buttonLabelIds[1] = 392;
         buttonLabelIds[2] = 389;
         buttonLabelIds[3] = 391;
         buttonIconIds[0] = 393;
         buttonIconIds[1] = 397;
         buttonIconIds[2] = 394;
         buttonIconIds[3] = 396;
         if(minBet == 0) {
            buttonLabels[0] = Rng.getText(400);
         } else {
            buttonLabels[0] = Rng.getText(398);
         }

         buttonStates[0] = 402;
         // With more than two rivals the second button offers the quarter-pot raise with state
         // 406. Otherwise it shows the same check-or-call text as the first button, with state
         // 407.
         if(me.countRivals() > 2) {
            if(minBet == 0) {
               buttonLabels[1] = (new StringBuffer()).append(Rng.getText(401)).append(" ").append(formatSigned(smallBet)).append(".").toString();
            } else {
               buttonLabels[1] = (new StringBuffer()).append(Rng.getText(399)).append(" ").append(formatSigned(smallBet)).append(".").toString();
            }

            buttonStates[1] = 406;
         } else {
            if(minBet == 0) {
               buttonLabels[1] = Rng.getText(400);
            } else {
               buttonLabels[1] = Rng.getText(398);
            }

            buttonStates[1] = 407;
         }

         if(minBet == 0) {
            buttonLabels[2] = (new StringBuffer()).append(Rng.getText(401)).append(" ").append(formatSigned(potBet)).append(".").toString();
         } else {
            buttonLabels[2] = (new StringBuffer()).append(Rng.getText(399)).append(" ").append(formatSigned(potBet)).append(".").toString();
         }

         buttonStates[2] = 403;
         if(minBet == 0) {
            buttonLabels[3] = (new StringBuffer()).append(Rng.getText(401)).append(" ").append(formatSigned(bigBet)).append(".").toString();
         } else {
            buttonLabels[3] = (new StringBuffer()).append(Rng.getText(399)).append(" ").append(formatSigned(bigBet)).append(".").toString();
         }

         buttonStates[3] = bigBetLabel;
         break;
      // The final stage drops the second button, so the potBet and bigBet buttons move up one slot
      // and buttonCount shrinks to 3.
      case 4:
         buttonCount = 3;
         buttonLabelIds[0] = 388;
         buttonLabelIds[1] = 389;
         buttonLabelIds[2] = 391;
         buttonIconIds[0] = 393;
         buttonIconIds[1] = 394;
         buttonIconIds[2] = 396;
         if(minBet == 0) {
            buttonLabels[0] = Rng.getText(400);
         } else {
            buttonLabels[0] = Rng.getText(398);
         }

         buttonStates[0] = 402;
         if(minBet == 0) {
            buttonLabels[1] = (new StringBuffer()).append(Rng.getText(401)).append(" ").append(formatSigned(potBet)).append(".").toString();
         } else {
            buttonLabels[1] = (new StringBuffer()).append(Rng.getText(399)).append(" ").append(formatSigned(potBet)).append(".").toString();
         }

         buttonStates[1] = 403;
         if(minBet == 0) {
            buttonLabels[2] = (new StringBuffer()).append(Rng.getText(401)).append(" ").append(formatSigned(bigBet)).append(".").toString();
         } else {
            buttonLabels[2] = (new StringBuffer()).append(Rng.getText(399)).append(" ").append(formatSigned(bigBet)).append(".").toString();
         }

         buttonStates[2] = bigBetLabel;
      }

   }

   // Rounds a bet to the chip unit above the minimum raise, capped at what the player can put in.
   private int snapPosition(int amount, boolean roundUp) {
      // Smallest legal raise: the call amount for player plus the table's minimum raise. Any
      // amount below it is lifted to exactly this value.
      int minBet = gameState.highestBet - player.spent + gameState.minRaise;
      int chipInc = gameState.chipUnit;
      // Upper cap applied after rounding, so a rounded result never exceeds the player's chips
      // plus what they have already put in this turn.
      int maxBet = player.getChips() + player.turnTotal;
      int result = 0;
      if(amount < minBet) {
         result = minBet;
      } else {
         int remainder = amount - minBet;
         int base = minBet;
         // Strips whole chip units until at most one unit remains above base. For example, minBet
         // 50, unit 20 and amount 95 leave remainder 5 with base 90.
         while(remainder > chipInc) {
            remainder -= chipInc;
            base += chipInc;
         }

         // A remainder above half a unit rounds up to the next unit, an exact half rounds up only
         // when roundUp is set, and anything smaller rounds down. In the example, remainder 5 is
         // below 10, so the result is 90.
         if(remainder >= chipInc >> 1 && (remainder != chipInc >> 1 || roundUp)) {
            if(remainder > chipInc >> 1 || remainder == chipInc >> 1 && roundUp) {
               result = base + chipInc;
            }
         } else {
            result = base;
         }
      }

      if(result > maxBet) {
         result = maxBet;
      }

      return result;
   }

   // Begins a staged loading sequence that runStep advances one step at a time.
   private static void startState(int state) {
      // Clears the finished flag and the step index so runStep begins again at step 0 of the
      // chosen sequence.
      rightHeld = false;
      debugMode2 = true;
      dragY = 0;
      dragX = state;
      switch(dragX) {
      // Case 1 deliberately falls through so that it also sets the overlay and clear-screen flags
      // that every other sequence id gets.
      case 1:
         dragSpeed = 32;
      default:
         overlayOn = true;
         clearScreen = true;
      }
   }

   /**
    * Performs the single step of sequence 1 named by dragY, then advances dragY. Steps 1 and 2
    * have no case and only advance the counter. Each openPack is paired with a later closePack,
    * and every readEntry in between reads from that open pack, so steps must not be reordered
    * across those boundaries.
    */
   private void runStep() {
      if(dragX == 1) {
         switch(dragY) {
         case 0:
            // Debug and preview runs reset the game before loading, and other runs only unload
            // sprites. Failures are printed and the sequence continues.
            if(debugMode || inPreview) {
               try {
                  resetGame(true);
               } catch (Exception e) {
                  e.printStackTrace();
               }
            } else {
               try {
                  unloadSprites();
               } catch (Exception e) {
                  e.printStackTrace();
               }
            }

            Rng.openPack("/2");
            break;
         case 3:
            // fonts[3] is reused rather than created, so it must already exist. In preview mode
            // only image 6 is skipped as well as 3 and 5, and debug mode skips only 3 and 5.
            fonts[3].load(Rng.readEntry(3), 0);
            if(!inPreview) {
               fonts[3].addImage(6, 1, -1, -1);
               if(!debugMode) {
                  fonts[3].addImage(3, 1, -1, -1);
                  fonts[3].addImage(5, 1, -1, -1);
               }
            }

            fonts[3].build();
            break;
         case 4:
            if(!inPreview) {
               fonts[0].load(Rng.readEntry(0), 0);
               fonts[0].addImage(7, 1, -1, -1);
               if(!debugMode) {
                  fonts[0].addImage(11, 1, -1, -1);
                  fonts[0].addImage(5, 1, -1, -1);
                  fonts[0].addImage(4, 1, -1, -1);
               }

               fonts[0].build();
            }

            // fonts[0] is shared into extraSprites[2] and fonts[4] even in preview mode, where
            // this step does not reload it.
            extraSprites[2] = fonts[0];
            fonts[4] = fonts[0];
            break;
         case 5:
            Rng.closePack();
            break;
         case 6:
            Rng.openPack("/17");
            actorQueue[3] = new Bitmap();
            actorQueue[3].load(Rng.readEntry(1), 0);
            actorQueue[3].addImage(0, 0, -1, -1);
            actorQueue[3].build();
            break;
         case 7:
            actorQueue[5] = new Bitmap();
            actorQueue[5].load(Rng.readEntry(2), 0);
            actorQueue[5].addImage(0, 0, -1, -1);
            actorQueue[5].build();
            Rng.closePack();
            break;
         case 8:
             Rng.openPack("/13");
             extraSprites[14] = new Bitmap();
             extraSprites[14].load(Rng.readEntry(0), 0);
             extraSprites[14].addImage(0, 0, -1, -1);
             extraSprites[14].build();
             extraSprites[14].usePalette(0);
            break;
         case 9:
             extraSprites[15] = new Bitmap();
             extraSprites[15].load(Rng.readEntry(7), 0);
             extraSprites[15].addImage(1, 0, -1, -1);
             extraSprites[15].build();
             extraSprites[15].usePalette(1);
             extraSprites[16] = new Bitmap();
             extraSprites[16].load(Rng.readEntry(6), 0);
             extraSprites[16].addImage(0, 0, -1, -1);
             extraSprites[16].build();
             extraSprites[16].usePalette(0);
            break;
         case 10:
            // extraSprites[17] is reused rather than created, so it must exist before this step
            // runs.
            extraSprites[17].load(Rng.readEntry(10), 0);
            extraSprites[17].addImage(0, 0, 14, -1);
            extraSprites[17].build();
            extraSprites[17].usePalette(0);
            break;
         case 11:
            if(!inPreview) {
               extraSprites[18].load(Rng.readEntry(11), 0);
               if(!debugMode) {
                  extraSprites[18].addImage(0, 0, -1, -1);
                  extraSprites[18].addImage(2, 0, -1, -1);
               }

               extraSprites[18].addImage(3, 0, -1, -1);
               extraSprites[18].build();
            }
            // Closes the pack opened in step 8 whether or not the preview branch above read from
            // it.
            Rng.closePack();
            break;
         case 12:
            Rng.openPack("/9");
            extraSprites[22] = new Bitmap();
            extraSprites[22].load(Rng.readEntry(4), 0);
            extraSprites[22].addImage(0, 0, -1, -1);
            extraSprites[22].build();
            break;
         case 13:
            hudSprites[9] = new Bitmap();
            hudSprites[9].load(Rng.readEntry(9), 0);
            hudSprites[9].addImage(0, 0, -1, -1);
            hudSprites[9].build();
            break;
         case 14:
            extraSprites[23] = new Bitmap();
            extraSprites[23].load(Rng.readEntry(1), 0);
            extraSprites[23].addImage(0, 0, -1, -1);
            extraSprites[23].addImage(1, 0, -1, -1);
            extraSprites[23].build();
            extraSprites[23].usePalette(0);
            break;
         case 15:
            extraSprites[24] = new Bitmap();
            extraSprites[24].load(Rng.readEntry(2), 0);
            extraSprites[24].addImage(0, 0, -1, -1);
            extraSprites[24].build();
            break;
         case 16:
            hudSprites[0] = new Bitmap();
            hudSprites[0].load(Rng.readEntry(0), 0);
            hudSprites[0].addImage(0, 0, -1, -1);
            hudSprites[0].build();
            break;
         case 17:
            extraSprites[20] = new Bitmap();
            extraSprites[20].load(Rng.readEntry(6), 0);
            for(int i = 0; i < 7; i++){
                extraSprites[20].addImage(i, 0, -1, -1);
            }
            extraSprites[20].build();
            extraSprites[20].usePalette(0);
            Rng.closePack();
            break;
         case 18:
            Rng.openPack("/10");
            extraSprites[37] = new Bitmap();
            extraSprites[37].load(Rng.readEntry(5), 0);
            break;
         case 19:
            extraSprites[38] = new Bitmap();
            extraSprites[38].load(Rng.readEntry(6), 0);
            break;
         case 20:
            extraSprites[39] = new Bitmap();
            extraSprites[39].load(Rng.readEntry(7), 0);
            break;
         case 21:
            extraSprites[40] = new Bitmap();
            extraSprites[40].load(Rng.readEntry(8), 0);
            break;
         case 22:
            // Steps 22 to 25 each load five palettes into one bitmap from consecutive entries: 9
            // to 13, 14 to 18, 19 to 23 and 24 to 28. A bitmap left null by its load step is
            // skipped.
            if(extraSprites[37] != null) {
               for (int i = 0; i < 5; i++) {
                  byte[] data=Rng.readEntry(i + 9);
                  extraSprites[37].loadPalette(i, data);
               }
            }
            break;
         case 23:
            if(extraSprites[38] != null) {
               for (int i = 0; i < 5; i++) {
                  byte[] data=Rng.readEntry(i + 14);
                  extraSprites[38].loadPalette(i, data);
               }
            }
            break;
         case 24:
            if(extraSprites[39] != null) {
               for (int i = 0; i < 5; i++) {
                  byte[] data=Rng.readEntry(i + 19);
                  extraSprites[39].loadPalette(i, data);
                }
            }
            break;
         case 25:
            if(extraSprites[40] != null) {
               for (int i = 0; i < 5; i++) {
                  byte[] data=Rng.readEntry(i + 24);
                  extraSprites[40].loadPalette(i, data);
               }
            }
            // Closes the pack opened at step 18, so steps 19 to 25 must all run while it is still
            // open.
            Rng.closePack();
            break;
         case 26:
            initSlots2();
            break;
         case 27:
            ensureBuffer(480, 800);
            break;
         case 28:
            Rng.openPack("/7");
            extraSprites[21] = new Bitmap();
            extraSprites[21].load(Rng.readEntry(1), 0);
            extraSprites[21].addImage(0, 0, -1, -1);
            extraSprites[21].build();
            extraSprites[21].usePalette(0);
            Rng.closePack();
            break;
         case 29:
            // Debug and preview runs skip this step entirely and never open the pack.
            if(debugMode || inPreview) {
               break;
            }

            Rng.openPack("/17");
            extraSprites[6] = new Bitmap();
            extraSprites[6].load(Rng.readEntry(0), 0);
            extraSprites[6].addImage(0, 0, -1, -1);
            extraSprites[6].build();
            Rng.closePack();
            break;
         case 30:
            Rng.openPack("/8");
            if(!inPreview) {
               // frameSprites[7] is reused rather than created. Preview mode does not touch it,
               // and debug mode adds only image 2.
               frameSprites[7].load(Rng.readEntry(7), 0);
               frameSprites[7].addImage(2, 0, -1, -1);
               if(!debugMode) {
                  frameSprites[7].addImage(1, 0, -1, -1);
                  frameSprites[7].addImage(3, 0, -1, -1);
               }

               frameSprites[7].build();
            }

            frameSprites[5] = new Bitmap();
            frameSprites[5].load(Rng.readEntry(5), 0);
            frameSprites[5].addImage(0, 0, -1, -1);
            if(!inPreview && !debugMode) {
               frameSprites[5].addImage(1, 0, -1, -1);
               frameSprites[5].usePalette(1);
            }

            frameSprites[5].build();
            Rng.closePack();
            break;
         case 31:
            try {
               // For the last world the text section is 14 + levelIndex and loaded without
               // unloading first. Other worlds unload section 1 and load the section that
               // levelLayouts lists for the world and level. Errors are printed and the sequence
               // still advances.
               if(worldIndex == levelSizes.length - 1) {
                  Rng.loadText(langCode, 1, 14 + levelIndex);
               } else {
                  Rng.unloadText(langCode, 1);
                  Rng.loadText(langCode, 1, levelLayouts[worldIndex][levelIndex]);
               }
            } catch (Exception e) {
               e.printStackTrace();
               System.out.println((new StringBuffer()).append("Error loading text : ").append(e.getMessage()).toString());
            }
            break;
         }
      }

      // Once dragY reaches dragSpeed the finished flag freezes the counter at its final value.
      if(!rightHeld) {
         ++dragY;
         if(dragY >= dragSpeed) {
            rightHeld = true;
         }
      }

   }

   // Adds an image at the target layer for every part of the group's frames that lacks one.
   private static void ensureEntries(Bitmap bitmap, int group, int target) {
      // When the bitmap has an active remap table, each part index is translated through it before
      // its image is looked up.
      int remapIndex = bitmap.getRemapIndex();

      for(int i = 0; i < bitmap.getCount(group); ++i) {
         int frame = bitmap.getFrame(group, i);

         for(int j = 0; j < bitmap.getPartCount(frame); ++j) {
            int part = bitmap.getPart(frame, j);
            if(remapIndex >= 0) {
               part = bitmap.remap[remapIndex][part];
            }

            // Only missing images are added, so calling this again on the same group and target
            // adds nothing new.
            if(bitmap.getImage(part, target) == null) {
               bitmap.addImage(target, part, part, -1);
            }
         }
      }

   }

   /**
    * Undoes what sequence 1 loaded. Shared bitmaps that runStep reused have only their added
    * layers removed through clearSprite, while bitmaps that runStep created are dropped by nulling
    * their slots.
    */
   private static void resetState() {
      fonts[0].release();
      extraSprites[2] = null;
      clearSprite(fonts[3], 6);
      clearSprite(fonts[3], 3);
      clearSprite(fonts[3], 5);
      clearSprite(fonts[0], 11);
      clearSprite(fonts[0], 7);
      actorQueue[3] = null;
      actorQueue[5] = null;
      clearSprite(extraSprites[18], 0);
      clearSprite(extraSprites[18], 2);
      clearSprite(extraSprites[18], 3);
      clearSprite(frameSprites[7], 1);
      clearSprite(frameSprites[7], 2);
      clearSprite(frameSprites[7], 3);
      hudSprites[9] = null;
      hudSprites[0] = null;
      clearSprite(extraSprites[17], 0);
      extraSprites[22] = null;
      extraSprites[23] = null;
      extraSprites[24] = null;
      extraSprites[37] = null;
      extraSprites[38] = null;
      extraSprites[39] = null;
      extraSprites[40] = null;
      extraSprites[21] = null;
      extraSprites[6] = null;
      extraSprites[20] = null;
      extraSprites[14] = null;
      frameSprites[5] = null;
      extraSprites[15] = null;
      extraSprites[16] = null;
      cursors = null;
      effects = null;
      releaseBuffer();
      releaseScreen();

      // Drops the first nine pooled items; the pool must hold at least nine slots.
      for(int i = 0; i < 9; ++i) {
         itemPool[i] = null;
      }

      try {
         Rng.freeResources();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   private void handleKey(int key) {
      int before = currentIndex;
      // Keys 8 and 1 only move the choice highlight back by one, and only while a choice is shown
      // and not already at the first option.
      if(key == 8 || key == 1) {
         if(autoPlay2 && choiceSelected > 0) {
            dirtyMask |= 512;
            --choiceSelected;
         }
      } else if(key != 12 && key != 4 && key != 2 && key != 14) {
         // Keys 5 and 11 confirm. If the script was still animating, the first press finishes or
         // completes the current step instead of moving on.
         if((key == 5 || key == 11) && currentIndex <= choiceCount2 - 1) {
            boolean stepped = false;
            if(animStep != 5 && animStep != 3) {
               stepped = stepScript();
            }

            if(animStep == 5 && exitState == currentIndex || animStep == 6) {
               // With canRedo set, confirming reveals text up to the first '#' character, or the
               // whole text if there is none, instead of leaving the line.
               if(canRedo) {
                  int hashPos;
                  if((hashPos = currentText.indexOf(35)) == -1) {
                     hashPos = currentText.length();
                  }

                  charIndex2 = hashPos;
               } else {
                  actionState = animStep == 6?actionState:0;
               }
            } else if(currentIndex < choiceCount2 - 1) {
               if(canRedo) {
                  charIndex2 = currentText.length();
               } else {
                  ++currentIndex;
                  if(exitState < currentIndex) {
                     exitState = currentIndex;
                  }
               }
            } else if(canRedo) {
               charIndex2 = currentText.length();
            } else {
               // Confirming past the last line unlocks the current world and level. Debug runs
               // then clear lastStateFlag and restore from the save, while normal runs save and
               // switch to state 35.
               unlockFlag(worldIndex, levelIndex);
               if(debugMode) {
                  lastStateFlag = -1;
                  initFromSave();
               }
               else {
                  saveRecord();
                  setState(35);
               }
            }
         }
      } else if(anchorIndex >= currentIndex && (key == 12 || key == 4) && currentIndex < choiceCount2 - 1) {
         ++currentIndex;
         if(exitState < currentIndex) {
            exitState = currentIndex;
         }

         if((flags2 & 0x8000) != 0) {
            flags2 &= ~0x8000;
         }
      } else if(currentIndex <= choiceCount2 - 1) {
         boolean stepped = false;
         if(animStep != 5 && animStep != 3) {
            stepped = stepScript();
         }

         if(animStep == 5 && exitState == currentIndex || animStep == 6) {
            if(autoPlay2 && choiceSelected < choiceMax) {
               dirtyMask |= 512;
               ++choiceSelected;
            } else {
               actionState = animStep == 6?actionState:0;
            }
         } else if(currentIndex < choiceCount2 - 1) {
            if(autoPlay2 && choiceSelected < choiceMax) {
               dirtyMask |= 512;
               ++choiceSelected;
            } else {
               ++currentIndex;
               if(exitState < currentIndex) {
                  exitState = currentIndex;
               }
            }
         }
      }

      int after = currentIndex;
      // In auto mode the screen is rebuilt on every key, and the line-kind reset and marker
      // handling below are skipped.
      if(autoMode) {
         initScreen();
      } else if(before != after && lineKinds[before] != lineKinds[after] && lineKinds[after] != 100 && lineKinds[after] != -1) {
         initScreen();
         finishPhase();
         animating3 = false;
         animStep = 8;
         refreshScriptOffsets(currentScript);
         scriptBlock[currentScript] = (short)lineKinds[currentIndex];
         scriptWait[currentScript] = 0;
         exitState = currentIndex;
      } else if(lineKinds[currentIndex] == 100) {
         lineKinds[currentIndex] = -1;
         --markCount;
      }

      // Any change of line resets the event counter and raises the redraw bits in flags2 and
      // dirtyMask.
      if(after != before) {
         eventCounter = -1;
         flags2 |= 512;
         dirtyMask |= 4096;
      }

   }

   /**
    * Returns the stored value for cursorSlot, clamped to the frames available in group cursorSlot
    * + 1 of hudSprites[9], which must already be loaded. Out-of-range slots read as 0.
    */
   private static int getSlotValue() {
      int value = 0;
      if(cursorSlot < 9 && cursorSlot >= 0) {
         value = buttonStates2[cursorSlot];
      }

      int limit = hudSprites[9].getCount(cursorSlot + 1);
      // The subtraction lowers the value to limit - 1. For example, value 6 with limit 4 gives 6 -
      // 3 = 3.
      if(value >= limit) {
         value -= value - limit + 1;
      }

      // A group with no frames would leave -1 here, so the floor keeps the result at 0.
      if(value < 0) {
         value = 0;
      }

      return value;
   }
}
