import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameMidlet extends MIDlet {
   public static int[] angles = new int[8];
   public static final int[] baseSpeeds = new int[]{10, 2, 3, 1};
   public static final int[] gearRatios = new int[]{1, 2, 1, 13};
   /**
    * Holds the screen id of each slot, indexed like slotStates; allocateSlot sets it to -1 and
    * dispatchSlotEvent passes it to handleMenuAction as the screen.
    */
   public static final int[] scratch = new int[8];
   public static final int[] colorBuffer = new int[3];
   public static final int[] alphaBuffer = new int[3];
   public static int[] animFrames;
   public static byte[] bankData;
   public static short[] effectShapes;
   public static byte[] effectFrames;
   private static int selection;
   private static int[] cellValues = new int[150];
   private static int menuSlot;
   private static int activeSlot;
   private static int menuTimer;
   /**
    * Frames left in the current screen transition, 0 when none is running. While it is above 0,
    * keys and slot ticks are skipped.
    */
   public static int frameTick;
   private static int pageIndex;
   private static int frameIndex;
   // Type of the screen held in each slot, 0 when the slot is free.
   private static final int[] slotStates = new int[8];
   private static String titleText;
   private static String[] itemLabels;
   private static int[] itemIds2;
   private static int cursorIndex;
   private static int listOffset;
   public static int score;
   public static int levelIndex;
   public static String[] texts;
   public static int textCount;
   public static boolean soundEnabled;
   public static boolean musicEnabled;
   public static boolean vibrationEnabled;
   public static byte[] sectorData;
   public static byte[] tileData;
   public static int mapWidth;
   public static final int[] viewPosition = new int[3];
   public static int posX;
   public static int posY;
   public static final int[] itemCounts = new int[12];
   public static final int[] itemLimits = new int[12];
   public static short[][] vertexData;
   public static short[][] faceData;
   public static int[][] textures;
   public static byte[] lightLevels;
   public static int tickCount;
   public static int gameMode;
   public static int health;
   public static GameObject primaryObject;
   public static int ammo;
   public static int bossY;
   public static int weapon;
   public static boolean paused;
   public static GameObject secondaryObject;
   public static int timer;
   public static int[] palette;
   public static int[] textureOffsets;
   public static int[] enemyStates;
   public static GameObject inputTarget;
   public static GameObject[] objects;
   public static int objectCount;
   public static int enemyCount;
   public static int killCount;
   public static int[][] levelData = new int[38][];
   public static int[] doorTimers;
   public static byte[] itemTypes;
   public static byte[] itemStates;
   public static short[] spriteIds;
   public static byte[] spriteFlags;
   public static int effectCount;
   public static byte[] soundBank;
   public static byte[] wallTextures;
   public static byte[] floorTextures;
   public static byte[] ceilingTextures;
   public static byte[] doorFlags;
   public static short[] shadeTable;
   public static byte[] messageData;
   public static int secretCount;

   private static void showHelp() {
      int screen = allocSlot(6);
      setMessage("\u041f\u043e\u043c\u043e\u0449\u044c");
      String[] titles = new String[]{"\u0427\u0443\u0436\u043e\u0439 \u0421\u0435\u043a\u0442\u043e\u0440 1/2", "\u0423\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u0438\u0435 2/2"};
      String[] pages = new String[]{"Firrinox 9 \u0431\u044b\u043b \u043a\u043e\u0433\u0434\u0430-\u0442\u043e \u043e\u0434\u043d\u0438\u043c \u0438\u0437 \u0441\u0430\u043c\u044b\u0445 \u0443\u0441\u043f\u0435\u0448\u043d\u044b\u0445 \u0447\u0435\u043b\u043e\u0432\u0435\u0447\u0435\u0441\u043a\u0438\u0445 \u0437\u0430\u0441\u0442\u0430\u0432. \u0422\u0435\u043f\u0435\u0440\u044c, \u043d\u0430\u0432\u043e\u0434\u043d\u0435\u043d\u043d\u044b\u0439 \u0437\u0430\u0445\u0432\u0430\u0442\u0447\u0438\u043a\u0430\u043c\u0438, \u043e\u043d \u043d\u0430\u0445\u043e\u0434\u0438\u0442\u0441\u044f \u043d\u0430 \u0433\u0440\u0430\u043d\u0438 \u0440\u0430\u0437\u0440\u0443\u0448\u0435\u043d\u0438\u044f. \n\n\u0412 \u0441\u043e\u0441\u0435\u0434\u043d\u0435\u043c \u0441\u0435\u043a\u0442\u043e\u0440\u0435 \u0421\u0438\u043b\u044b \u0410\u043b\u044c\u044f\u043d\u0441\u0430 \u0433\u043e\u0442\u043e\u0432\u0438\u0442\u0441\u044f \u0432\u0441\u0442\u0440\u0435\u0447\u043d\u043e\u0435 \u043d\u0430\u043f\u0430\u0434\u0435\u043d\u0438\u0435, \u0432\u0435\u0440\u043d\u0438\u0442\u0435\u0441\u044c \u043d\u0430\u0437\u0430\u0434 \u0438 \u0441\u043f\u0430\u0441\u0438\u0442\u0435 \u043a\u043e\u043b\u043e\u043d\u0438\u044e.", "2 (\u0432\u0432\u0435\u0440\u0445) - \u0438\u0434\u0442\u0438 \u0432\u043f\u0435\u0440\u0435\u0434;\n8 (\u0432\u043d\u0438\u0437) - \u0448\u0430\u0433 \u043d\u0430\u0437\u0430\u0434;\n4 (\u0432\u043b\u0435\u0432\u043e), 6 (\u0432\u043f\u0440\u0430\u0432\u043e) - \u043f\u043e\u0432\u043e\u0440\u043e\u0442;\n1, 3 - \u0431\u044b\u0441\u0442\u0440\u044b\u0439 \u043f\u043e\u0432\u043e\u0440\u043e\u0442;\n7, 9 - \u043e\u0431\u0441\u0442\u0440\u0435\u043b\u044f\u0442\u044c;\n5 (\u0434\u0435\u0439\u0441\u0442\u0432\u0438\u0435) - \u043e\u0433\u043e\u043d\u044c, \u043e\u0442\u043a\u0440\u044b\u0442\u0438\u0435 \u0434\u0432\u0435\u0440\u0435\u0439;\n0 - \u043e\u0442\u043a\u0440\u044b\u0442\u0438\u0435 \u0434\u0432\u0435\u0440\u0435\u0439;\n* - \u043a\u0430\u0440\u0442\u0430;\n* - \u0432\u044b\u0431\u043e\u0440 \u043e\u0440\u0443\u0436\u0438\u044f;\n\u0441\u043e\u0444\u0442 \u043a\u043d\u043e\u043f\u043a\u0438 - \u0433\u043b\u0430\u0432\u043d\u043e\u0435 \u043c\u0435\u043d\u044e"};
      openPage(screen, openMenu(titles, pages));
      setSlotText(screen, 1, "\u041d\u0430\u0437\u0430\u0434", 10);
      setCurrentScreen(screen);
   }

   private static void showCredits() {
      int screen = allocSlot(7);
      setMessage("\u0410\u0432\u0442\u043e\u0440\u044b");
      String[] titles = new String[]{"\u0421\u0442\u0440\u0430\u043d\u0438\u0446\u0430 1/2", "\u041a\u043e\u043c\u0430\u043d\u0434\u0430 2/2"};
      String[] pages = new String[]{"\u041f\u0435\u0440\u0435\u0432\u043e\u0434 Vesper\nvesper.example\n\u041a\u041e\u0414\u042b:\n(\u0431\u0443\u043a\u0432\u0430=\u0446\u0438\u0444\u0440\u0430)\nJUDGEDREDD - \u043d\u0435\u0443\u044f\u0437\u0432\u0438\u043c\u043e\u0441\u0442\u044c\nGERONIMO - \u0432\u0441\u0435 \u043f\u0430\u0442\u0440\u043e\u043d\u044b \u0438 \u043e\u0440\u0443\u0436\u0438\u0435\nKEYMASTER - \u0432\u0441\u0435 \u043a\u043b\u044e\u0447\u0438\nWARPNOW - \u0441\u043b\u0435\u0434. \u0443\u0440\u043e\u0432\u0435\u043d\u044c\nTELEPORTER - \u0432\u0441\u0435 \u0443\u0440\u043e\u0432\u043d\u0438 \u043e\u0442\u043a\u0440\u044b\u0442\u044b\n\n\u0427\u0443\u0436\u043e\u0439 \u0421\u0435\u043a\u0442\u043e\u0440 1.0.3\n\n\u0418\u0437\u0434\u0430\u0442\u0435\u043b\u044c:\nNorthbay\nwww.northbay.example\n\n\u0420\u0430\u0437\u0440\u0430\u0431\u043e\u0442\u0430\u043d\u043e:\nQuillfern\nwww.quillfern.example\n\n\u0421\u0434\u0435\u043b\u0430\u043d\u043e \u043d\u0430 GEM Xenotime 3D \u0434\u0432\u0438\u0436\u043a\u0435.\n\n(C) Quillfern Sp. z o. o. 2005, 2006. \u0412\u0441\u0435 \u043f\u0440\u0430\u0432\u0430 \u0437\u0430\u0449\u0438\u0449\u0435\u043d\u044b.", "\u0414\u0438\u0437\u0430\u0439\u043d:\nAdam Torvel\n\n\u0414\u0438\u0437\u0430\u0439\u043d \u0443\u0440\u043e\u0432\u043d\u0435\u0439:\nAdam Torvel\nBruno Selk\n\n\u041f\u0440\u043e\u0433\u0440\u0430\u043c\u043c\u0438\u0440\u043e\u0432\u0430\u043d\u0438\u0435:\nCyril Manth\nDario Fenn\n\n2D \u0413\u0440\u0430\u0444\u0438\u043a\u0430:\nEmil Rask\n\n3D \u0413\u0440\u0430\u0444\u0438\u043a\u0430:\nFelix Orne\n\n\u0417\u0432\u0443\u043a:\nGerd Holm\n\n\u0411\u043b\u0430\u0433\u043e\u0434\u0430\u0440\u043d\u043e\u0441\u0442\u0438:\nHugo Lind\nIvo Brandt\nJonas Veld\nKai Morrow\nLeon Quist"};
      openPage(screen, openMenu(titles, pages));
      setSlotText(screen, 1, "\u041d\u0430\u0437\u0430\u0434", 10);
      setCurrentScreen(screen);
   }

   private static void showMessage(String message) {
      setCurrentScreen(openDialog(10, message));
   }

   private static void showStats() {
      setCurrentScreen(openStats(11));
   }

   private static void showQuitConfirm() {
      int screen = allocSlot(13);
      // No titles and a single page. In handleMenuAction screen 13 exits only on item 12, so "yes"
      // must keep id 12.
      openPage(screen, openMenu((String[])null, new String[]{"\u0412\u044b\u0439\u0442\u0438 \u0438\u0437 \u0438\u0433\u0440\u044b?"}));
      setSlotText(screen, 0, "\u0414\u0430", 12);
      setSlotText(screen, 1, "\u041d\u0435\u0442", 10);
      setCurrentScreen(screen);
   }

   private static void showEnding() {
      setCurrentScreen(openDialog(12, "\u041e\u0440\u0431\u0438\u0442\u0430\u043b\u044c\u043d\u0430\u044f \u0441\u0442\u0430\u043d\u0446\u0438\u044f \u0431\u044b\u043b\u0430 \u0432\u044b\u0431\u0438\u0442\u0430 \u0438\u0437 \u0432\u0440\u0430\u0436\u0435\u0441\u043a\u0438\u0445 \u0440\u0443\u043a.\n\u041e\u043d\u0430 \u0431\u0443\u0434\u0435\u0442 \u0438\u0441\u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u043d\u0430 \u0438\u0441\u0445\u043e\u0434\u043d\u043e\u0439 \u0431\u0430\u0437\u043e\u0439 \u0434\u043b\u044f \u043d\u0430\u043f\u0430\u0434\u0435\u043d\u0438\u044f, \u0447\u0442\u043e\u0431\u044b \u0432\u0435\u0440\u043d\u0443\u0442\u044c Ferrinox 9 \u043e\u0431\u0440\u0430\u0442\u043d\u043e.\n\n\u0411\u043b\u0438\u0437\u043e\u043a \u0434\u0435\u043d\u044c, \u043a\u043e\u0433\u0434\u0430 \u043f\u043b\u0430\u043d\u0435\u0442\u0430 \u043e\u043a\u0430\u0436\u0435\u0442\u0441\u044f \u0441\u043d\u043e\u0432\u0430 \u043d\u0430\u0448\u0435\u0439.\n\n\u041f\u0440\u0438\u0432\u0435\u0442\u0441\u0442\u0432\u0443\u0439\u0442\u0435 \u0432\u0441\u0435\u0445 \u0433\u0435\u0440\u043e\u0435\u0432!"));
   }

   // Runs the action chosen on a screen: the screen id and the id of the chosen item.
   private static void handleMenuAction(int screenId, int itemId) {
      // Screen 14 is reached only after a transition started by openScreen, so its items 200 to
      // 208 run 12 frames after the request.
      switch(screenId) {
      case 0:
         openScreen(14, 208);
         break;
      case 1:
         showOptionsMenu(true);
         break;
      case 2:
         showDifficultyMenu(false);
         break;
      case 3:
         // Item 10 opens the options menu without the flag. Every id not listed, including 5,
         // falls to the quit prompt.
         switch(itemId) {
         case 0:
            handleCurrentPhase();
            break;
         case 1:
            showDifficultyChoice(98);
            break;
         case 2:
            showSettingsMenu();
            break;
         case 10:
            showOptionsMenu(false);
            break;
         case 3:
            showHelp();
            break;
         case 4:
            showCredits();
            break;
         default:
            showQuitConfirm();
         }
         break;
      case 4:
         // Ids from 100 up carry a level index, so item 103 selects level 3. Lower ids reopen the
         // difficulty choice with 97 + bossY marked.
         if(itemId >= 100) {
            setSelectedLevel(itemId - 100);
         } else {
            showDifficultyChoice(97 + bossY);
         }
         break;
      case 5:
         if(itemId == 41) {
            toggleSound();
            refreshMenu();
         } else if(itemId == 42) {
            toggleMusic();
            refreshMenu();
         } else if(itemId == 43) {
            toggleVibration();
            refreshMenu();
            vibrate();
         } else {
            saveSettings();
            showDifficultyMenu(false);
            removeItem(menuSlot, 2);
         }
         break;
      case 6:
         showDifficultyMenu(false);
         removeItem(menuSlot, 3);
         break;
      case 7:
         showDifficultyMenu(false);
         removeItem(menuSlot, 4);
         break;
      case 8:
         // Ids from 97 up carry a difficulty index, so 98 selects difficulty 1. Any lower id backs
         // out to the main menu.
         if(itemId >= 97) {
            selectDifficulty(itemId - 97);
         } else {
            showDifficultyMenu(false);
            removeItem(menuSlot, 1);
         }
         break;
      // Screen 9 and unknown screen ids do nothing.
      case 9:
      default:
         break;
      case 10:
         openScreen(14, 203);
         break;
      case 11:
         if(itemId == 11) {
            nextLevelOrFinish();
         } else {
            showDifficultyMenu(false);
         }
         break;
      case 12:
         showOptionsMenu(true);
         break;
      case 13:
         if(itemId == 12) {
            exitGame();
         } else {
            showDifficultyMenu(false);
            removeItem(menuSlot, 5);
         }
         break;
      case 14:
         switch(itemId) {
         case 200:
            selectCurrentLevel();
            return;
         case 201:
            resetEffects();
            showResults();
            return;
         case 202:
            showOptionsMenu(true);
            return;
         case 203:
            showLevelStart();
            return;
         case 204:
            showDefeatScreen();
            return;
         case 205:
            resetEffects();
            showDifficultyMenu(true);
            return;
         case 206:
            resetProgress();
            return;
         case 207:
            resetEffects();
            showLevelStartWithReset();
            return;
         case 208:
            showIntroScreen();
            return;
         default:
            showMainMenu();
         }
      }

   }

   /**
    * Only level items (id 100 and up) can be locked, and only when isWithinLimit rejects their
    * level index.
    */
   private static boolean isMenuItemLocked(int itemId) {
      if(itemId >= 100) {
         if(!isWithinLimit(itemId - 100)) {
            return true;
         }

         return false;
      } else {
         return false;
      }
   }

   private static int getMenuItemKind(int itemId) {
      // Items 0 and 1 swap kinds (0 gives 1, 1 gives 0). The toggles 41, 42 and 43 give an on/off
      // pair each: 6/7, 8/9 and 10/11.
      switch(itemId) {
      case 0:
         return 1;
      case 1:
         return 0;
      case 2:
         return 2;
      case 3:
         return 3;
      case 4:
         return 4;
      case 5:
         return 5;
      default:
         if(itemId == 41) {
            if(soundEnabled) {
               return 6;
            } else {
               return 7;
            }
         } else if(itemId == 42) {
            if(musicEnabled) {
               return 8;
            } else {
               return 9;
            }
         } else if(itemId == 43) {
            if(vibrationEnabled) {
               return 10;
            } else {
               return 11;
            }
         } else if(itemId >= 100) {
            if(isWithinLimit(itemId - 100)) {
               return 0;
            } else {
               return 12;
            }
         } else {
            // Ids 97 to 99 (difficulty items) are kind 0. Any other unlisted id below 97 is kind
            // 3.
            return itemId >= 97?0:3;
         }
      }
   }

   /**
    * Only forgets the current slot; the slot stays taken in slotStates.
    */
   private static void clearCurrentScreen() {
      activeSlot = -1;
   }

   /**
    * Only one screen is current. The previous one goes back to the pool before the new one takes
    * its place.
    */
   private static void setCurrentScreen(int slot) {
      if(activeSlot != -1) {
         freeSlot(activeSlot);
      }

      activeSlot = slot;
   }

   private static void drawCurrentScreen(Graphics graphics) {
      if(activeSlot != -1) {
         drawSlot(activeSlot, graphics);
      }

      if(frameTick > 0) {
         // The step counts up as frameTick falls: 1 on the first frame (tick 12) and 12 on the
         // last (tick 1).
         drawTransition(graphics, menuTimer, 13 - frameTick, 12);
      }

   }

   /**
    * Keys reach the current slot only when no transition is running and a screen is current.
    */
   private static void dispatchKeyPressed(int key) {
      if(frameTick <= 0 && activeSlot != -1) {
         handleSlotKey(activeSlot, key);
      }

   }

   private static void dispatchKeyReleased(int key) {
      if(frameTick <= 0 && activeSlot != -1) {
         updateSlot(activeSlot, key);
      }

   }

   // Counts down a running transition and fires its action when it ends.
   private static void updateScreen() {
      // The action fires exactly once, on the tick the counter reaches 0. Slot ticks pause for the
      // whole transition.
      if(frameTick > 0) {
         --frameTick;
         if(frameTick == 0) {
            dispatchAction(pageIndex, frameIndex);
         }
      } else if(activeSlot != -1) {
         tickSlot(activeSlot);
      }

   }

   private static void dispatchAction(int screenId, int itemId) {
      handleMenuAction(screenId, itemId);
   }

   private static void startTransition(int screenId, int itemId, int style) {
      menuTimer = style;
      pageIndex = screenId;
      frameIndex = itemId;
      // A transition always lasts 12 ticks, and drawCurrentScreen relies on this 12 when it draws
      // the steps.
      frameTick = 12;
   }

   public static final void openScreen(int screenId, int itemId) {
      // The style comes from nextValue(0, 1). It is stored in menuTimer and passed on to
      // drawTransition.
      startTransition(screenId, itemId, nextValue(0, 1));
   }

   private static final void drawLabel(Graphics graphics, String text, int x, int y, int anchor) {
      int font = ensureFont(58);
      int width = measureString(font, text);
      // Bit 8 is Graphics.RIGHT. A right-anchored label ends 5 px left of x, and any other label
      // starts 5 px right of x.
      if((anchor & 8) != 0) {
         x -= 5 + width;
      } else {
         x += 5;
      }

      // Bit 32 is Graphics.BOTTOM, which lifts the label by 1 px.
      if((anchor & 32) != 0) {
         y -= 1;
      }

      graphics.setColor(11184810);
      // x has already been shifted by hand, so the text is always drawn with LEFT|BOTTOM (36).
      drawText(font, graphics, text, x, y, 36);
   }

   private static void drawButton(Graphics graphics, int index, String text, int anchor) {
      // The index is unused. Only the RIGHT (8) and LEFT (4) anchors draw; any other value draws
      // nothing.
      if(anchor == 8) {
         // 40 is RIGHT|BOTTOM. This label sits against x 176, the right edge that the centring at
         // x 88 elsewhere also assumes.
         drawLabel(graphics, text, 176, 220, 40);
      } else if(anchor == 4) {
         drawLabel(graphics, text, 0, 220, 36);
      }

   }

   private static void drawFrame(Graphics graphics, int x, int y, int width, int height) {
      graphics.setColor(3355443);
      graphics.fillRect(x, y, width, height);
      int[] borderColors = new int[]{0, 6710886, 3355443, 11184810};

      // The four border lines go outward from the filled rectangle; line 0 is the one touching it.
      for(int line = 0; line < borderColors.length; ++line) {
         graphics.setColor(borderColors[line]);
         graphics.drawLine(x, y - line - 1, x + width - 1, y - line - 1);
         graphics.drawLine(x, y + height + line, x + width - 1, y + height + line);
         graphics.drawLine(x - line - 1, y, x - line - 1, y + height - 1);
         graphics.drawLine(x + width + line, y, x + width + line, y + height - 1);
      }

      // The sprite width is used for both axes, so the corner frames are taken as square. Each
      // corner is pushed 6 px out past the rectangle.
      int sprite = ensureSpriteSlot(7);
      int spriteWidth = getSpriteWidth(sprite);
      drawSpriteFrame(sprite, graphics, 0, x - 6, y - 6);
      drawSpriteFrame(sprite, graphics, 1, x + width - spriteWidth + 6, y - 6);
      drawSpriteFrame(sprite, graphics, 2, x - 6, y + height - spriteWidth + 6);
      drawSpriteFrame(sprite, graphics, 3, x + width - spriteWidth + 6, y + height - spriteWidth + 6);
   }

   private static void drawTitleBar(Graphics graphics, String text, int y) {
      int font = ensureFont(58);
      // x 6 with width 164 leaves 6 px on each side of the 176 px row (6 + 164 + 6). Text is
      // centred at x 88 with HCENTER|TOP (17).
      drawFrame(graphics, 6, y, 164, getFontHeight(font));
      graphics.setColor(16777215);
      drawText(font, graphics, text, 88, y, 17);
   }

   private static void drawHeaderText(Graphics graphics) {
      drawImage(ensureImageLoaded(1), graphics, 88, 0, 17);
   }

   private static void drawBevelBox(Graphics graphics, int x, int y, int width, int height, int fillWidth, int lightColor, int shadowColor, int fillColor, int backColor) {
      graphics.setColor(backColor);
      // Drawn back to front: backColor over the full width, then fillColor over the first
      // fillWidth pixels only.
      graphics.fillRect(x, y, width, height);
      graphics.setColor(fillColor);
      graphics.fillRect(x, y, fillWidth, height);
      // From here on width and height are offsets to the last pixel, not sizes.
      --height;
      --width;
      graphics.setColor(lightColor);
      graphics.drawLine(x, y - 2, x + width, y - 2);
      graphics.drawLine(x, y - 1, x + width + 1, y - 1);
      graphics.drawLine(x, y + height + 1, x + width, y + height + 1);
      graphics.drawLine(x - 1, y - 1, x - 1, y + height);
      graphics.drawLine(x - 2, y, x - 2, y + height - 1);
      graphics.drawLine(x + width + 2, y, x + width + 2, y + height);
      graphics.setColor(shadowColor);
      graphics.drawLine(x, y + height, x + width, y + height);
      graphics.drawLine(x + width + 1, y, x + width + 1, y + height);
   }

   // Takes a free slot for a screen of the given type; returns -1 when none is free.
   private static int allocateSlot(int type) {
      // Starting at 8 with a pre-decrement tests slot 7 first, so the highest free slot wins. If
      // none is free the loop ends at -1, which is returned.
      int slot = 8;

      while(--slot >= 0) {
         if(slotStates[slot] == 0) {
            slotStates[slot] = type;
            scratch[slot] = -1;
            break;
         }
      }

      return slot;
   }

   private static void freeSlot(int slot) {
      // Type 3 slots must be released before they are marked free.
      if(slotStates[slot] == 3) {
         releaseSlot(slot);
      }

      slotStates[slot] = 0;
   }

   private static void drawSlot(int slot, Graphics graphics) {
      switch(slotStates[slot]) {
      case 1:
         drawSplash(graphics);
         break;
      case 2:
         drawSelection(slot, graphics);
         break;
      case 3:
         drawPanel(slot, graphics);
         break;
      case 4:
         drawMenu(graphics);
         break;
      case 5:
         drawTimedPage(graphics);
         break;
      case 6:
         drawDialog(graphics);
         break;
      case 7:
         drawStats(graphics);
      }

   }

   private static void updateSlot(int slot, int key) {
      switch(slotStates[slot]) {
      case 1:
         consumeIgnoredKeyOrMenu(key);
         break;
      case 2:
         handleKey(slot, key);
         break;
      case 3:
         tryActivate(slot, key);
         break;
      case 4:
         handleMenuKey(slot, key);
         break;
      case 5:
         handleTimedKey(slot, key);
         break;
      case 6:
         handleDialogKey(slot, key);
         break;
      case 7:
         advanceStats(slot);
      }

   }

   /**
    * Type 4 screens and unknown types ignore this key path and report false.
    */
   private static boolean handleSlotKey(int slot, int key) {
      switch(slotStates[slot]) {
      case 1:
         return consumeIgnoredKey();
      case 2:
         return selectCurrent(slot, key);
      case 3:
         return handleSlotKey2(slot, key);
      case 4:
      default:
         break;
      case 5:
         return dismissTimedPage(slot);
      case 6:
         return closeDialog(slot);
      case 7:
         return finishStats(slot);
      }

      return false;
   }

   private static void tickSlot(int slot) {
      switch(slotStates[slot]) {
      case 1:
         loadScreenResources();
         break;
      case 2:
         scrollStep();
         break;
      case 3:
         advanceSlot(slot);
         break;
      case 4:
         stepMenu();
         break;
      case 5:
         tickTimedPage();
         break;
      case 6:
         tickDialog(slot);
         break;
      case 7:
         updateStats();
      }

   }

   private static void dispatchSlotEvent(int slot, int itemId) {
      dispatchAction(scratch[slot], itemId);
   }

   private static int allocateScreenSlot() {
      return allocateSlot(1);
   }

   private static void drawSplash(Graphics graphics) {
      drawMarker(graphics);
   }

   private static void loadScreenResources() {
      // While paused, nothing in the world advances. Otherwise the world, objects and effects step
      // in that order every tick.
      if(!paused) {
         stepWorld();
         stepObjects();
         stepEffects();
      }
   }

   private static void consumeIgnoredKeyOrMenu(int key) {
      // When paused, the first key only unpauses and is not passed on.
      if(paused) {
         paused = false;
         return;
      }

      // Key bit 0x200 opens the game menu instead of reaching inputTarget. Every other key goes to
      // inputTarget, which must be set.
      if((KeyInput.getKeyBits(key) & 0x200) != 0) {
         openGameMenu();
         return;
      }

      inputTarget.handleKey(key);
   }

   /**
    * Always reports the key as used. Unless paused, it requests screen 14 item 205, which clears
    * effects and shows the menu.
    */
   private static boolean consumeIgnoredKey() {
      if(paused) {
         paused = false;
         return true;
      }

      openScreen(14, 205);
      return true;
   }

   private static int allocateTextSlot(int screenId) {
      // This list state is static and shared, so only one type 2 screen can hold its own values at
      // a time.
      titleText = null;
      itemLabels = null;
      itemIds2 = null;
      cursorIndex = 0;
      score = 0;
      listOffset = 0;
      int slot = allocateSlot(2);
      // Overwrites the -1 set by allocateSlot, so dispatchSlotEvent reports this screen id.
      scratch[slot] = screenId;
      return slot;
   }

   private static void setTitle(String title) {
      titleText = title;
   }

   private static void setOptions(String[] labels, int[] ids) {
      itemLabels = labels;
      itemIds2 = ids;
   }

   private static void selectOptionValue(int index) {
      // setOptions must run first. The index is clamped to 0..length-1, so 9 with 4 options
      // becomes 3.
      cursorIndex = clampIndex(index, 0, itemIds2.length - 1);
      // The cursor is scaled by 65536. Index 3 gives 196608.
      score = cursorIndex << 16;
   }
}
