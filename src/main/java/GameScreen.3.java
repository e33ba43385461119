import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All screen state is static, so the loader, menus and transitions share one set of fields across
 * calls and frames.
 */
public final class GameScreen extends GameCanvasBase implements GameListener {
   private static int state;
   public static int frameCounter;
   static int currentLevel2;
   static int hudLeft;
   static int cursorX;
   static int cursorY;
   public static int boundMaxX;
   public static int boundMaxY;
   public static int scrollState;
   static Actor activeActor;
   private static int currentLevel = -1;
   private static int pendingStateAlt = -1;
   private static int remainingLives;
   private static int highestLevel;
   public static boolean locked = false;
   private static int menuChoice;
   private static int loadPhase;
   private static int optionIndex;
   private static int nextState;
   private static boolean actionPending;
   private static boolean actionReady;
   private static String loadingMessage;
   private static int markerX = -1;
   private static int bottomSelection = -1;
   private static boolean debugMode = false;
   private static int[] savedSlots = new int[10];
   private static int[] levelCoords;
   private static int[] bonusTable = new int[20];
   private static int cursor;
   private static int menuOffset;
   private static int listCount;
   private static int bossHp;
   private static int transitionType;
   private static boolean canAdvance = false;
   private static int barX;
   private static int barWidth;
   private static int difficulty = 1;
   private static int comboCount = 0;
   private static int bestCombo = 0;
   private static int lastHitIndex = -1;
   private static int[] palette = new int[]{14835037, 1201877, 16371768, 4249262};
   private static int[][] levelTable;
   private static boolean isRunning;
   private static int dialogMode;
   private static int messageId;
   private static String messageText;
   private static int animFrame;
   private static boolean hasDialogText;
   private static int levelTime;
   private static int[] fillBuffer;
   private static String[] rankNames;
   public static int cameraX2;
   public static int cameraY2;
   public static int unlockFlags;
   private static int[] bestRanks;
   private static int[] itemCosts;
   private static boolean buyChosen;
   private static boolean hasSavedProgress;
   public static final int[][] colorTable;
   public static Sprite[] sprites;
   private static Sprite[] extraSprites;
   public static Sprite[] fontSheets;
   private static Sprite borderSprite;
   private static Sprite frameSprite;
   private static Sprite font;
   private static String currentText;
   private static int inputDelay;
   private static long animStartTime;
   private static boolean needsRedraw;
   private static Entity[] entities;
   private static byte[] levelBytes;
   private static long loadedMask;
   private static int frameDelay;
   private static int levelBase;
   private static int levelOffset;
   private static byte[] assetBlobA;
   private static byte[] assetBlobB;
   private static byte[] assetBlobC;
   private static byte[] assetBlobD;
   private static byte[] assetBlobE;
   private static byte[] assetBlobF;
   public static int currentActorIndex;
   private static boolean hasCheats;
   public static Actor[] actors;
   public static int actorCount;
   public static Actor[] actorPool;
   private static byte[] cacheBytes;
   private static Image backBuffer;
   private static Graphics backGraphics;
   private static int eventCounter;
   public static boolean isPaused;
   public static int offsetX;
   public static int[][] collisionMap;
   private static byte[] compressedLevels;
   private static long elapsedTime2;
   static boolean busy;
   static GameHost fontData;

   /**
    * Fires only when a command was queued and the staged load has finished. It clears nextState to
    * -1 so the same command is not issued twice.
    */
   private static boolean handlePendingAction() {
      if(actionPending && actionReady) {
         setPendingCommand(nextState);
         if(nextState == 6) {
            switchMode(0, 0, true);
         }

         actionPending = false;
         nextState = -1;
         return true;
      } else {
         return false;
      }
   }

   /**
    * Runs one load phase per call, so loading spreads over many frames. loadPhase advances by one
    * per call until it reaches optionIndex, which sets actionReady. After that, loadPhase is not
    * advanced here again.
    */
   private void runLoadStep() {
      if(menuChoice == 0) {
         switch(loadPhase) {
         case 0:
            loadingMessage = "COMMON TEXT --";

            try {
               openTextPack("/EN", 0);
            } catch (Exception ignored) {
            }

            break;
         case 1:
            loadingMessage = "OPEN FONT PACK --";
            openPack("/2");
            Sprite.setup(2, 100);
            break;
         case 2:
            loadingMessage = "FONTS --";
            fontSheets[0] = loadSprite(0, 7, false, false);
            // Both entries refer to one Sprite object, so spacing and char map set through either
            // index apply to both.
            fontSheets[1] = fontSheets[0];
            fontSheets[0].setSpacing(2);
            break;
         case 3:
            loadingMessage = "CHARACTER MAPPING TABLE --";
            // Reads from the font pack opened in phase 1, which stays open until phase 4 closes
            // it.
            short[] charMap = (short[])loadObject(1);
            fontSheets[1].setCharMap(charMap);
            fontSheets[0].setCharMap(charMap);
            break;
         case 4:
            loadingMessage = "CLOSE FONT PACK --";
            closePack();
            break;
         case 5:
            loadingMessage = "LOAD SPLASH IMAGE --";
            openPack("/5");
            font = loadSprite(1, 3, true, true);
            borderSprite = loadSprite(2, 1, true, true);
            closePack();
            break;
         case 6:
            // Sprites 0, 2, 3 and 19 are loaded into the shared pool here. The per-sprite loop of
            // the level load skips its generic reload for those indices.
            initSpritePool();
            openPack("/7");
            sprites[0] = loadSpriteInto(sprites[0], 0, 1, false, false);
            sprites[2] = loadSpriteInto(sprites[2], 2, 1, false, false);
            sprites[3] = loadSpriteInto(sprites[3], 3, 1, false, false);
            break;
         case 7:
            sprites[19] = loadSpriteInto(sprites[19], 19, 1, false, false);
            break;
         case 8:
            sprites[30] = loadSpriteInto(sprites[30], 30, 1, false, false);
            closePack();
            break;
         default:
            break;
         }
      } else if(menuChoice == 1) {
         // A saved game resumes at pendingStateAlt instead of currentLevel.
         currentActorIndex = currentLevel;
         if(hasSavedProgress) {
            currentActorIndex = pendingStateAlt;
         }

         switch(loadPhase) {
         case 0:
         case 1:
            initSpritePool();
            loadedMask = 1134696595468L;
            if(!isActorVisible(currentActorIndex) && !hasFlagBit200(currentActorIndex)) {
               loadedMask |= 549755813888L;
            }

            // On a fresh start, remainingLives is raised to at least currentLevel before the
            // record is saved.
            if(!hasSavedProgress && remainingLives < currentLevel) {
               remainingLives = currentLevel;
            }

            saveRecord();
            break;
         case 2:
            extraSprites = new Sprite[2];
            extraSprites[0] = new Sprite();
            extraSprites[1] = new Sprite();
            break;
         case 3:
            loadingMessage = "Open TileSet PACK --";
            int tileSet = getActorType(currentActorIndex);
            // Pack name is levelOffset plus the actor's tile set. For example, levelOffset 10 and
            // tile set 2 open "/12".
            openPack((new StringBuffer()).append("/").append(levelOffset + tileSet).toString());
            break;
         case 4:
            // Frame mask 2 builds images for the second palette set and mask 1 for the first. The
            // palette chosen on the next line must match the mask.
            extraSprites[0] = loadSprite(0, !isPersistent(currentActorIndex) && isActorVisible(currentActorIndex)?2:1, true, true);
            extraSprites[0].setPalette(isActorVisible(currentActorIndex)?1:0);
            break;
         case 5:
            extraSprites[1] = loadSprite(1, !isPersistent(currentActorIndex) && isActorVisible(currentActorIndex)?2:1, true, true);
            extraSprites[1].setPalette(isActorVisible(currentActorIndex)?1:0);
            break;
         case 6:
            loadingMessage = "Close TileSet PACK --";
            closePack();
            break;
         case 7:
            loadingMessage = "OPEN Level PACK --";
            openPack((new StringBuffer()).append("/").append(levelBase + currentActorIndex).toString());
            Actor.spawnCount = 0;
            break;
         case 8:
            entities = new Entity[3];
            Entity.init(240, 320, 20, 20);
            entities[0] = new Entity();
            assetBlobA = loadResource(0);
            assetBlobB = loadResource(1);
            assetBlobC = loadResource(2);
            // Layers 1 and 2 below are built from the same resources 3 to 5 and the same tile
            // sprite, differing only in the boolean flag. The blobs are loaded again for layer 2,
            // so assetBlobD to assetBlobF keep the second copies.
            Entity.setupLayer(0, assetBlobA, assetBlobB, assetBlobC, extraSprites[0], true, 16, 0, 0);
            Entity.setPosition(0, 0, 0);
            entities[1] = new Entity();
            assetBlobD = loadResource(3);
            assetBlobE = loadResource(4);
            assetBlobF = loadResource(5);
            Entity.setupLayer(1, assetBlobD, assetBlobE, assetBlobF, extraSprites[1], false, 16, 0, 0);
            Entity.setPosition(1, 0, 0);
            entities[2] = new Entity();
            assetBlobD = loadResource(3);
            assetBlobE = loadResource(4);
            assetBlobF = loadResource(5);
            Entity.setupLayer(2, assetBlobD, assetBlobE, assetBlobF, extraSprites[1], true, 16, 0, 0);
            Entity.setPosition(2, 0, 0);
            // Off-screen buffer matches the 240x320 view passed to Entity.init.
            backBuffer = Image.createImage(240, 320);
            backGraphics = backBuffer.getGraphics();
            break;
         case 9:
            cacheBytes = loadResource(6);
            // Dividing by 20 turns layer pixel sizes into tile counts for the 20x20 tiles.
            cursorX = Entity.layerWidth(0) / 20;
            cursorY = Entity.layerHeight(0) / 20;
            currentLevel2 = Entity.layerWidth(1) / 20;
            hudLeft = Entity.layerHeight(1) / 20;
            // Scroll limit is the tile-aligned layer size minus the 240x320 view. For example, a
            // layer 1000 px wide gives 50 tiles and boundMaxX = 1000 - 240 = 760. A layer smaller
            // than the view gives a negative bound.
            boundMaxX = currentLevel2 * 20 - 240;
            boundMaxY = hudLeft * 20 - 320;
            break;
         case 10:
            levelBytes = loadResource(7);
            loadLevel(levelBytes);
            sortActors(0);
            buildSegments();
            break;
         case 11:
            compressedLevels = loadResource(8);
            break;
         case 12:
            loadingMessage = "CLOSE Level PACK --";
            closePack();
            break;
         case 13:
            loadingMessage = "OPEN SPRITES PACK --";
            openPack("/7");
            frameDelay = 0;
            break;
         case 14:
            // Starts the per-sprite loop below. Phases 15 to 83 match no case, so they only show
            // "load Idle" while one sprite loads per call.
            hasCheats = true;
            break;
         case 84:
            loadingMessage = "CLOSE SPRITES PACK --";
            closePack();
            break;
         case 85:
            updateCamera(true);
            busy = false;
            locked = false;
            break;
         case 86:
            eventCounter = 0;
            elapsedTime2 = 0L;
            Cursor.reset();
            initLevelData();
            // Jumps straight to the final phase, which marks loading as finished.
            loadPhase = optionIndex;
            break;
         default:
            loadingMessage = "load Idle";
            break;
         }

         if(hasCheats) {
            boolean handled = false;
            loadingMessage = (new StringBuffer()).append("SPRITES --").append(frameDelay).toString();
            // bit n of loadedMask selects sprite n for loading
            if((loadedMask & 1L << frameDelay) != 0L && frameDelay < 41) {
               System.out.println((new StringBuffer()).append("_spr_loadingID = ").append(frameDelay).toString());
               switch(frameDelay) {
               case 1:
               case 7:
               case 12:
               case 14:
               case 15:
               case 16:
               case 26:
               case 39:
               case 40:
                  handled = true;
                  sprites[frameDelay] = loadSpriteInto(sprites[frameDelay], frameDelay, 1, false, false);
                  break;
               case 4:
                  handled = true;
                  if(!isActorVisible(currentActorIndex) && !isPersistent(currentActorIndex)) {
                     sprites[frameDelay] = loadSpriteInto(sprites[frameDelay], frameDelay, 1, true, true);
                     break;
                  }

                  sprites[frameDelay] = loadSpriteInto(sprites[frameDelay], frameDelay, 1, false, false);
                  break;
               case 5:
               case 11:
               case 23:
               case 32:
               case 33:
                  handled = true;
                  sprites[frameDelay] = loadSpriteInto(sprites[frameDelay], frameDelay, isActorVisible(currentActorIndex)?2:1, true, true);
                  sprites[frameDelay].setPalette(isActorVisible(currentActorIndex)?1:0);
                  break;
               case 6:
                  handled = true;
                  sprites[frameDelay] = loadSpriteInto(sprites[frameDelay], frameDelay, 1, true, false);
                  break;
               case 13:
                  handled = true;
                  sprites[frameDelay] = loadSpriteWithOps(sprites[frameDelay], frameDelay, 1, 1, 200, true, true);
                  break;
               case 18:
                  handled = true;
                  sprites[frameDelay] = loadSpriteWithOps(sprites[frameDelay], frameDelay, 1, 1, 117, true, true);
                  break;
               case 29:
                  handled = true;
                  sprites[frameDelay] = loadSpriteWithOps(sprites[frameDelay], frameDelay, 1, 1, 178, true, true);
                  break;
               case 38:
                  handled = true;
                  // Picks palette 0, 1 or 2 and builds only that set. The mask 1 << index gives 1,
                  // 2 or 4.
                  int paletteIndex = usesPalette1(currentActorIndex)?1:(usesPalette2(currentActorIndex)?2:0);
                  sprites[frameDelay] = loadSpriteInto(sprites[frameDelay], frameDelay, 1 << paletteIndex, true, true);
                  sprites[frameDelay].setPalette(paletteIndex);
                  break;
               default:
                  break;
               }

               // Any masked sprite the first switch did not handle gets a default single-palette
               // load. Indices 0, 2, 3 and 19 are left as loaded at startup.
               switch(frameDelay) {
               case 0:
               case 2:
               case 3:
               case 19:
                  break;
               default:
                  if(!handled) {
                     sprites[frameDelay] = loadSpriteInto(sprites[frameDelay], frameDelay, 1, true, true);
                  }
                  break;
               }
            } else if(frameDelay != 0 && frameDelay != 19) {
               sprites[frameDelay] = null;
               // End of the sprite range. loadPhase is set to 83 so the increment below lands on
               // 84, which closes the sprites pack.
               if(frameDelay >= 41) {
                  hasCheats = false;
                  if(loadPhase < 84) {
                     loadPhase = 83;
                  }
               }
            }

            ++frameDelay;
         }
      } else if(menuChoice == 2) {
         resetForLoadStage();
      }

      // The increment only happens while loading is still in progress, because the &&
      // short-circuits once actionReady is set.
      if(!actionReady && ++loadPhase >= optionIndex) {
         actionReady = true;
      }

   }

   private static Sprite loadSprite(int sheetId, int frameMask, boolean dispose, boolean cache) {
      return loadSpriteWithOps((Sprite)null, sheetId, frameMask, 0, 0, dispose, cache);
   }

   private static Sprite loadSpriteInto(Sprite sprite, int sheetId, int frameMask, boolean dispose, boolean cache) {
      return loadSpriteWithOps(sprite, sheetId, frameMask, 0, 0, dispose, cache);
   }

   /**
    * Reuses the given sprite or creates one, then handles each set bit of frameMask from low to
    * high. opType 1 adjusts that palette by opValue and opType 2 converts it. Images are built
    * only when dispose is set, and raw data is released only after they exist (dispose and cache).
    * A mask of 0 builds nothing.
    */
   private static Sprite loadSpriteWithOps(Sprite sprite, int sheetId, int frameMask, int opType, int opValue, boolean dispose, boolean cache) {
      if(sprite == null) {
         sprite = new Sprite();
      }

      sprite.load(loadResource(sheetId), 0);

      for(int bit = 0; frameMask >> bit != 0; ++bit) {
         if((frameMask >> bit & 1) != 0) {
            if(opType != 0) {
               if(opType == 1) {
                  sprite.adjustPalette(bit, opValue);
               } else if(opType == 2) {
                  sprite.convertPalette(bit);
               }
            }

            if(dispose) {
               sprite.createImages(bit, 0, -1, -1);
            }
         }
      }

      if(dispose && cache) {
         sprite.releaseData();
      }

      return sprite;
   }

   /**
    * Argument order is right then left. An id of -1 hides a side, and -2 draws a triangle marker
    * on the left side instead of text.
    */
   private static void setSelection(int rightId, int leftId, boolean flip) {
      markerX = leftId;
      bottomSelection = rightId;
      debugMode = flip;
   }

   private static void drawSelection(Graphics graphics) {
      if(fontSheets[0] != null) {
         fontSheets[0].setPalette(0);
         if(markerX != -1) {
            if(markerX == -2) {
               setDrawColor(16777215);
               fillTriangle(0, screenHeight() - 10 + 1, 10, screenHeight() - 10 + 1, 5, screenHeight() - 1);
            } else {
               // The frame behind the label is skipped in state 6 unless isRunning is set.
               if(frameSprite != null && (state != 6 || isRunning)) {
                  frameSprite.paint(graphics, 4, 0, 0, screenHeight(), 0, 0, 0);
               }

               fontSheets[0].drawString(graphics, getText(markerX), 5, screenHeight() - -1, 36);
            }
         }

         if(bottomSelection != -1 && bottomSelection != -2) {
            if(frameSprite != null && (state != 6 || isRunning)) {
               frameSprite.paint(graphics, 5, 0, screenWidth(), screenHeight(), 0, 0, 0);
            }

            fontSheets[0].drawString(graphics, getText(bottomSelection), screenWidth() - 5, screenHeight() - -1, 40);
         }
      }
   }

   /**
    * Copies items into bonusTable, which holds 20 entries, so a list longer than 20 does not fit.
    * The cursor is restored from savedSlots[slotId], or set to 0 when slotId is negative.
    * Scrolling keeps it on the last visible row, for example cursor 14 gives menuOffset 4.
    */
   private static void setList(int slotId, int[] items, int visibleRows) {
      levelCoords = items;
      listCount = items.length;

      for(int i = 0; i < listCount; ++i) {
         bonusTable[i] = items[i];
      }

      menuOffset = 0;
      // the list always shows 11 rows
      bossHp = 11;
      if((cursor = slotId < 0?0:savedSlots[slotId]) > listCount) {
         cursor = 0;
      }

      if(cursor > bossHp - 1) {
         menuOffset = cursor - (bossHp - 1);
      }

   }

   /**
    * Shifts every entry after the match one place left, reading bonusTable[i + 1]. listCount must
    * therefore stay below the table size of 20.
    */
   private static void removeListItem(int itemId, boolean shiftLeft) {
      boolean found = false;

      for(int i = 0; i < listCount; ++i) {
         if(bonusTable[i] == itemId) {
            bonusTable[i] |= 0x80000000;
            found = true;
         }

         if(found) {
            bonusTable[i] = bonusTable[i + 1];
         }
      }

      if(found) {
         --listCount;
         if(cursor > listCount) {
            cursor = 0;
         }

         if(cursor > bossHp - 1) {
            menuOffset = cursor - (bossHp - 1);
         }
      }

   }

   private static void navigateItems() {
      // entries with the high bit set are disabled and skipped
      canAdvance = false;

      for(int i = 0; i < listCount; ++i) {
         if((bonusTable[i] & 0x80000000) != Integer.MIN_VALUE) {
            canAdvance = true;
            break;
         }
      }

      if(canAdvance) {
         if(handleKey(1028, false)) {
            do {
               if(--cursor < menuOffset) {
                  --menuOffset;
               }

               if(cursor < 0) {
                  cursor = listCount - 1;
                  // Wrapping upward shows the last page, for example 15 entries give menuOffset 4.
                  menuOffset = 0 > listCount - bossHp?0:listCount - bossHp;
               }
            } while ((bonusTable[cursor] & 0x80000000) == Integer.MIN_VALUE);

            needsRedraw = true;
         }

         if(handleKey(2304, false)) {
            do {
               ++cursor;
               if(cursor > menuOffset + bossHp - 1) {
                  ++menuOffset;
               }

               if(cursor == listCount) {
                  cursor = 0;
                  menuOffset = 0;
               }
            } while ((bonusTable[cursor] & 0x80000000) == Integer.MIN_VALUE);

            needsRedraw = true;
         }
      }

   }

   /**
    * inputDelay above 0 means fading in and below 0 means fading out, with animStartTime clamped
    * to 0 to 300. A nonzero transitionType with no fade running starts a fade-out. When the
    * fade-out ends, the type's action runs; types 2 and 3 then chain into a fade-in. Returns true
    * only on the frame a fade completes.
    */
   private static boolean updateTransition(boolean force) {
      if(transitionType != 0 && inputDelay == 0) {
         inputDelay = -1;
      }

      if(inputDelay > 0) {
         animStartTime += (long)frameTime;
         needsRedraw = true;
         if(animStartTime > 300L) {
            animStartTime = 300L;
            inputDelay = 0;
            return true;
         }
      } else if(inputDelay < 0) {
         animStartTime -= (long)frameTime;
         needsRedraw = true;
         if(animStartTime <= 0L) {
            animStartTime = 0L;
            inputDelay = 0;
            if(transitionType == 4) {
               setPendingCommand(nextState);
            } else if(transitionType == 1) {
               setPendingCommand(4);
            } else if(transitionType == 2) {
               isRunning = true;
               inputDelay = 1;
            } else if(transitionType == 3) {
               isRunning = false;
               inputDelay = 1;
            }

            transitionType = 0;
            return true;
         }
      }

      return false;
   }

   private static void drawList(Graphics graphics, int centerY) {
      // Centres the visible rows at a 30 px pitch. For example, 5 rows with centerY 140 start at y
      // = 80.
      int y = centerY - ((listCount < bossHp?listCount:bossHp) - 1) * 15;
      if(buyChosen) {
         buyChosen = false;
         cursor = 1;
      }

      int rowExtra = 0;

      for(int row = 0; row < (listCount < bossHp?listCount:bossHp); ++row) {
         int index;
         if((index = (menuOffset + row) % listCount) >= 0) {
            String label;
            if(levelCoords != null) {
               // Keeps the low 28 bits so the disabled flag does not reach the text id.
               label = getText(bonusTable[index] & 268435455);
            } else {
               label = (new StringBuffer()).append(getText(0)).append(" ").append(index + 1).toString();
            }

            fontSheets[0].measure(label);
            int textWidth = Sprite.measuredWidth();
            int frame = 6;
            int textOffset;
            if(state == 10) {
               frame = 9;
               textOffset = 40;
               rowExtra = 20;
            } else if(state == 21) {
               frame = 19;
               textOffset = 50;
               rowExtra = 20;
            } else {
               textOffset = -1;
               rowExtra = 0;
            }

            int blink = 0;
            if((bonusTable[index] & 0x80000000) == Integer.MIN_VALUE) {
               frame += 2;
               fontSheets[0].setPalette(2);
            } else if(row + menuOffset == cursor) {
               fontSheets[0].setPalette(1);
               if(frameCounter % 2 == 1 && transitionType != 0) {
                  blink = 1;
               }
            } else {
               fontSheets[0].setPalette(0);
               ++frame;
            }

            int boxWidth = frameSprite.moduleWidth(frameSprite.getModule(7, 0));
            int boxHeight = frameSprite.moduleHeight(frameSprite.getModule(7, 0));
            frameSprite.paint(graphics, frame, blink, screenWidth() >> 1, y - 13, 0, 0, 0);
            // labels wider than the box scroll back and forth inside a clip
            if(textWidth > boxWidth - 14) {
               int maxScroll = textWidth - (boxWidth - 60) >> 1;
               int clipX = screenWidth() - boxWidth + 18 >> 1;
               int clipWidth = boxWidth - 18 + 4;
               if(state == 11 && barWidth < boxWidth - 14) {
                  setClip(barX, 0, barWidth, screenHeight());
               } else {
                  setClip(clipX, y - 13, clipWidth, boxHeight);
               }

               if(abs(comboCount) > maxScroll) {
                  comboCount = comboCount > 0?maxScroll:-maxScroll;
                  difficulty = -difficulty;
               }

               textOffset = comboCount += difficulty;
            }

            fontSheets[0].drawString(graphics, label, (screenWidth() >> 1) - textOffset, y, 3);
            if(textWidth > boxWidth - 14) {
               setClip(0, 0, screenWidth(), screenHeight());
            }

            if(state == 11) {
               setClip(barX, 0, barWidth, screenHeight());
            }

            if(state == 10) {
               fontSheets[0].drawString(graphics, getText(161), (screenWidth() >> 1) + 20, y, 3);
               if(bestRanks[globalIndex(row)] != 0) {
                  if(row + menuOffset != cursor) {
                     fontSheets[0].setPalette(4);
                  } else {
                     fontSheets[0].setPalette(0);
                  }

                  // A bestRanks value of 1 to 4 maps to rankNames 3 to 0. A value of 0 shows no
                  // rank.
                  fontSheets[0].drawString(graphics, rankNames[4 - bestRanks[globalIndex(row)]], (screenWidth() >> 1) + 56, y, 3);
               }
            } else if(state == 21) {
               fontSheets[0].setPalette(5);
               // itemCosts holds 5 values per entry, and the first one is shown.
               fontSheets[0].drawString(graphics, formatElapsedOrDash((long)itemCosts[globalIndex(row + menuOffset) * 5]), (screenWidth() >> 1) + 30, y, 3);
            }
         }

         y += rowExtra + 30;
      }

   }

   /**
    * The tab in state 21 saves its cursor in slot 9 and is limited by highestLevel. Other states
    * use slot 8 and remainingLives. Entries whose global index exceeds the limit are removed.
    */
   private static void refreshList() {
      int limit = remainingLives;
      if(state == 21) {
         setList(9, levelTable[bestCombo], 11);
         limit = highestLevel;
      } else {
         setList(8, levelTable[bestCombo], 11);
      }

      for(int i = 0; i < levelTable[bestCombo].length; ++i) {
         if(globalIndex(i) > limit) {
            removeListItem(levelTable[bestCombo][i], true);
         }
      }

   }

   private void handleInput() {
      // Tabs run from 0 to lastHitIndex when that is between 0 and 3, otherwise from 0 to 3, and
      // wrap at both ends.
      int lastTab = 3;
      if(lastHitIndex <= 3 && lastHitIndex >= 0) {
         lastTab = lastHitIndex;
      }

      if(handleKey(4112, false)) {
         --bestCombo;
         if(bestCombo < 0) {
            bestCombo = lastTab;
         }

         if(state == 21) {
            // Changing tab resets the saved cursor so the new list opens at its first entry.
            savedSlots[9] = 0;
         } else {
            savedSlots[8] = 0;
         }

         refreshList();
         needsRedraw = true;
      }

      if(handleKey(8256, false)) {
         ++bestCombo;
         if(bestCombo > lastTab) {
            bestCombo = 0;
         }

         if(state == 21) {
            savedSlots[9] = 0;
         } else {
            savedSlots[8] = 0;
         }

         refreshList();
         needsRedraw = true;
      }

      navigateItems();
   }

   /**
    * Converts a row in the current tab to an index over all tabs. For example, tab 2 after two
    * tabs of 10 entries turns row 3 into 23.
    */
   private static int globalIndex(int idx) {
      int total = 0;

      for(int tab = 0; tab < bestCombo; ++tab) {
         total += levelTable[tab].length;
      }

      total += idx;
      return total;
   }

   private static void drawTabs() {
      int lastTab = 3;
      if(lastHitIndex <= 3 && lastHitIndex >= 0) {
         lastTab = lastHitIndex;
      }

      fillBufferWith(-2130706433);
      fillTiledArea(0, 53, screenWidth(), 202);

      for(int tab = 0; tab <= lastTab; ++tab) {
         if(tab != bestCombo) {
            drawTab(tab * 58, 18, tab);
         }
      }

      // The active tab is drawn last and 5 px higher so it overlaps its neighbours.
      drawTab(bestCombo * 58, 13, bestCombo);
      frameSprite.paint(screenGraphics, 2, 0, screenWidth() >> 1, screenHeight() >> 1, 0, 0, 0);
      frameSprite.paint(screenGraphics, 3, 0, screenWidth() >> 1, screenHeight() >> 1, 0, 0, 0);
      fontSheets[0].setPalette(0);
      fontSheets[0].drawString(screenGraphics, getText(168 + bestCombo), screenWidth() >> 1, (screenHeight() >> 1) - 112, 3);
      drawList(screenGraphics, (screenHeight() >> 1) - 20);
   }

   private static void drawTab(int x, int y, int tabIndex) {
      screenGraphics.setColor(palette[tabIndex]);
      int tabWidth = frameSprite.moduleWidth(12);
      int bodyHeight = frameSprite.moduleHeight(12) - 7;

      // tapered top edge of the tab
      for(int line = 0; line < 4; ++line) {
         int inset = 6 - line;
         screenGraphics.fillRect(x + inset, y + (line + 3), tabWidth - (inset << 1), 1);
      }

      screenGraphics.fillRect(x, y + 4 + 3, tabWidth, bodyHeight);
      frameSprite.paint(screenGraphics, 12, 0, x, y, 0, 0, 0);
      StringBuffer buffer = new StringBuffer();
      String title = buffer.append(getText(79)).append(" ").append(tabIndex + 1).toString();
      fontSheets[0].setPalette(0);
      fontSheets[0].drawString(screenGraphics, title, x + 9, y + 5, 0);
   }

   private static void startMessage(int msgId, int unused, boolean unusedFlag) {
      dialogMode = 1;
      hasDialogText = true;
      messageId = msgId;
      messageText = getText(msgId);
      animFrame = 0;
      // Wraps to a 219 px width. levelTime keeps the wrapped text's height.
      currentText = fontSheets[0].wrapText(messageText, 219);
      fontSheets[0].measure(currentText);
      levelTime = Sprite.measuredHeight();
      needsRedraw = true;
   }

   // Replaces each "%sN" placeholder with args[N].
   private static String formatString(String format, String[] args) {
      String result = "";
      int pos;
      if((pos = format.indexOf(37)) < 0) {
         return format;
      } else {
         int start = 0;
         pos = 0;

         while((pos = format.indexOf(37, pos)) >= 0 && pos != format.length() - 1) {
            if(format.charAt(pos + 1) != 115) {
               (new StringBuffer()).append("Invalid string format pattern \'").append(format).append("\'").toString();
            }

            int argIndex;
            if((argIndex = format.charAt(pos + 2) - '0') >= 0 && argIndex <= 9) {
               String head = (new StringBuffer()).append(result).append(format.substring(start, pos)).toString();
               result = (new StringBuffer()).append(head).append(args[argIndex]).toString();
               start = pos += 3;
            } else {
               ++pos;
            }
         }

         result = (new StringBuffer()).append(result).append(format.substring(start)).toString();
         return result;
      }
   }

   static String getString(int idx) {
      return getText(idx);
   }

   private static void fillBufferWith(int value) {
      if(fillBuffer == null) {
         fillBuffer = new int[256];
      }

      // The buffer is filled only when its first value differs, so repeated calls with the same
      // value skip the refill.
      if(fillBuffer[0] != value) {
         for(int i = 0; i < fillBuffer.length; ++i) {
            fillBuffer[i] = value;
         }
      }

   }

}
