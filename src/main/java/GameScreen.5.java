import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen
  extends GameCanvasBase
  implements GameListener {

  private static Display display;

  static int currentLevel2;

  static int hudLeft;

  static int cursorX;

  static int cursorY;

  static int cameraX;

  static int cameraY;

  public static int boundMaxX;

  public static int boundMaxY;

  public static int boundMinX;

  public static int boundMinY;

  private static int lastKey;

  private static int offsetY2;

  static Actor focusActor;

  static int[] keyHistoryPrev = new int[4];

  private static int activeScene;

  public static boolean locked = false;

  public static Sprite[] sprites;

  private static Sprite[] extraSprites;

  public static Sprite[] fontSheets;

  private static Entity[] entities;

  private static byte[] levelBytes;

  private static int levelOffset;

  private static byte[] assetBlobA;

  private static byte[] assetBlobB;

  private static byte[] assetBlobC;

  private static byte[] assetBlobD;

  private static byte[] assetBlobE;

  private static byte[] assetBlobF;

  public static int currentActorIndex;

  public static Actor[] actors;

  public static int actorCount;

  public static Actor[] actorPool;

  public static int actorCountB;

  private static Actor[] actorList;

  private static int actorListSize;

  private static int[] comboScores;

  private static int[][] spawnTable;

  private static int spawnX;

  private static int spawnY;

  private static short[] sortKeys;

  private static int sortCursor;

  private static int removedCount;

  private static short[] removedIds;

  private static byte[] cacheBytes;

  private static boolean cleared;

  private static boolean isReady;

  private static int cursorStep;

  private static Image backBuffer;

  private static Graphics backGraphics;

  private static int textX;

  private static int eventCounter;

  public static int gameCounter;

  public static int scrollX;

  public static boolean isPaused;

  public static int bonusX;

  public static int offsetX;

  public static int offsetY;

  private static int bgX;

  private static int bgY;

  private static int bgWidth;

  private static int bgHeight;

  static int keysPrev;

  static int keysCurrent;

  private static int introStep;

  private static int keyEventCount;

  private static int[][] collisionMap2;

  private static int mapOffset;

  public static int[][] collisionMap;

  private static int boardTick;

  private static String debugText;

  private static int[] keyHistory;

  private static boolean isAnimating;

  private static int animStart;

  private static int animEnd;

  private static String[] cheatCodes;

  static boolean controlsEnabled;

  private static boolean cutsceneActive;

  private static int boardY;

  private static int boardWidth;

  private static int boardHeight;

  static Actor[] overlays;

  private static boolean hasStarted;

  private static Actor activeScreen;

  private static int flashMode;

  private static int flashColor;

  private static long elapsedTime2;

  private static int[][] bonusRanges;

  static boolean busy;

  static GameHost fontData;

  /**
   * Exchange sort into ascending id order. findActor's binary search relies on this order. The
   * argument is ignored.
   */
  private static void sortActors(int unused) {
    int i;
    int j;
    Actor actor;
    for (i = 0; i < actorCount - 1; ++i) {
      for (j = i; j < actorCount; ++j) {
        if (actors[i].id > actors[j].id) {
          actor = actors[i];
          actors[i] = actors[j];
          actors[j] = actor;
        }
      }
    }
  }

  /**
   * Row-major index with width currentLevel2 and height hudLeft: (3, 2) at width 10 is 23. In-grid
   * cells return the stored byte + 1. Out of grid returns 1, a failed read 0.
   */
  static int getCollision(int gridX, int gridY) {
    int idx;
    if (gridX >= 0 && gridX < currentLevel2 && gridY >= 0 && gridY < hudLeft) {
      idx = gridX + gridY * currentLevel2;
      try {
        return cacheBytes[idx] + 1;
      } catch (Exception e) {
        e.printStackTrace();
        return 0;
      }
    }
    return 1;
  }

  private static void renderFrame() {
    if (cleared) {
      Entity.drawLayer(GameCanvasBase.graphics, 2);
    } else
    if (isReady) {
      Entity.drawLayer(backGraphics, 2);
      // Layer 2 goes to the back buffer and is shown below cursorStep; layer 1 is drawn above it.
      // The clip is then reset so later drawing covers the full screen.
      GameCanvasBase.graphics.setClip(0, cursorStep, 240, 320 - cursorStep);
      GameCanvasBase.graphics.drawImage(backBuffer, 0, 0, 0);
      GameCanvasBase.graphics.setClip(0, 0, 240, cursorStep);
      Entity.drawLayer(GameCanvasBase.graphics, 1);
      GameCanvasBase.graphics.setClip(0, 0, 240, 320);
    } else {
      Entity.drawLayer(GameCanvasBase.graphics, 1);
    }
  }

  /**
   * Shifts entries index..last-1 up by one, so last must be a valid index. With index == last this
   * appends.
   */
  private static void insertActorAt(Actor[] list, Actor actor, int index, int last) {
    int i;
    if (index < 0 || index >= list.length) {
      return;
    }
    i = last;
    while (i > index) {
      list[i] = list[i - 1];
      --i;
    }
    list[index] = actor;
  }

  /**
   * Binary search over actors, which must be sorted by ascending id (sortActors does this). Ids
   * are assumed unique and non-negative, so an id can sit no higher than index id; that is why max
   * is capped at id.
   */
  public static Actor findActor(int id) {
    int mid;
    int min;
    int max;
    if (id < 0) {
      return null;
    }
    min = 0;
    max = Math.min(actorCount - 1, id);
    while (min <= max) {
      mid = (min + max) / 2;
      if (actors[mid].id > id) {
        max = mid - 1;
        continue;
      }
      if (actors[mid].id < id) {
        min = mid + 1;
        continue;
      }
      return actors[mid];
    }
    return null;
  }

  private static void addToDrawList(Actor actor) {
    int i;
    // Holds at most 199 entries; further actors are not drawn this frame.
    if (actorListSize >= 199) {
      System.out.println("out of index: s_actorDrawList!");
      return;
    }
    for (i = 0; i < actorListSize; ++i) {
      // Order is by ascending layer; within one layer by descending posX. A new actor goes before
      // an existing one with equal posX.
      if ((actor.layer != actorList[i].layer ? actor.layer < actorList[i].layer : actor.posX >= actorList[i].posX)) {
        insertActorAt(actorList, actor, i, actorListSize);
        ++actorListSize;
        return;
      }
    }
    insertActorAt(actorList, actor, actorListSize, actorListSize);
    ++actorListSize;
  }

  public static boolean isActive(Actor actor) {
    if ((actor.flags & 0x40000) != 0) {
      return false;
    }
    if ((actor.flags & 0x40000000) != 0) {
      return true;
    }
    if ((actor.flags & 0x200000) != 0 && ((actor.modeFlags & 2) != 0 || (actor.flags & 0x400000) != 0)) {
      return true;
    }
    return false;
  }

  private static boolean needsUpdate(Actor actor) {
    if ((actor.flags & 0x40000) != 0) {
      return false;
    }
    if ((actor.flags & 0x80000000) != 0) {
      return true;
    }
    if (((actor.flags & 0x200000) != 0 || actor.type == 44) && ((actor.modeFlags & 1) != 0 || (actor.flags & 0x400000) != 0)) {
      return true;
    }
    if (actor.type == 65547) {
      return true;
    }
    return false;
  }

  private static void updateActors() {
    int i;
    Actor actor;
    if (controlsEnabled) {
      actorListSize = 0;
      actorCountB = 0;
      textX = 1;
      // Repeats script steps and overlay updates within one frame until boardWidth reaches boardY
      // or boardHeight is 0. Then it clears every key so the held key does not act again.
      if (cutsceneActive && isKeyHeld(32768, true)) {
        hasStarted = true;
        do {
          updateScript();
          for (i = 39; i >= 0; --i) {
            actor = overlays[i];
            if (actor != null) {
              actor.update(GameCanvasBase.frameTime);
            }
          }
        } while (boardWidth < boardY && boardHeight != 0);
        if (hasStarted && activeScreen != null) {
          removeActor(activeScreen);
          activeScreen = null;
        }
        stopTask();
        clearKeys(-1);
      } else {
        for (i = 39; i >= 0; --i) {
          actor = overlays[i];
          if (actor == null) {
            continue;
          }
          actor.refresh();
          if (needsUpdate(actor)) {
            addToDrawList(actor);
          }
        }
      }
    }
    // When controls are enabled textX was just set to 1, so the scan below runs this frame.
    // Otherwise it runs only on every second frame and the previous actorPool is reused.
    if (++textX % 2 == 0) {
      if (!controlsEnabled) {
        actorListSize = 0;
        actorCountB = 0;
      }
      for (i = 0; i < actorCount; ++i) {
        // Positions are 1/256 pixel. The near range 122880 x 163840 is 480 x 640 pixels, twice the
        // 240 x 320 screen. The wide range is four times that.
        actor = actors[i];
        // only actors near the player are processed; some types use a wider range or are always processed
        if (actor == null || !(actor.type != 40 && actor.type != 38 && actor.type != 37 && actor.type != 65537
            ? actor.type == 65539 || actor.type == 44 || actor.type == 43 || actor.type == 58 || actor.type == 67 || actor.type == 55
            || actor.type == 60 || actor.posX - Actor.player.posX <= 122880 && actor.posX - Actor.player.posX >= -122880
            && actor.posY - Actor.player.posY <= 163840 && actor.posY - Actor.player.posY >= -163840
            : actor.posX - Actor.player.posX <= 491520 && actor.posX - Actor.player.posX >= -491520
            && actor.posY - Actor.player.posY <= 655360 && actor.posY - Actor.player.posY >= -655360)) {
          continue;
        }
        actor.refresh();
        if (needsUpdate(actor)) {
          addToDrawList(actor);
        }
        if ((actor.flags & 0x40000) == 0 && isActive(actor)) {
          if (actorCountB < 399) {
            actorPool[actorCountB] = actor;
            ++actorCountB;
          } else {
            System.out.println("Active Actors number overstep MAX_ACTIVE_ACTOR!");
          }
        }
      }
    }
    // Actors whose type is not Integer.MIN_VALUE think first, then those of that type, so the
    // latter see this frame's results of all others.
    for (i = 0; i < actorCountB; ++i) {
      if (actorPool[i].type != -2147483648) {
        actorPool[i].think();
      }
    }
    for (i = 0; i < actorCountB; ++i) {
      if (actorPool[i].type == -2147483648) {
        actorPool[i].think();
      }
    }
    // The player in state 7 and types 42, 43, 47 and 57 skip update; the player is still synced.
    for (i = 0; i < actorCountB; ++i) {
      if ((actorPool[i] == Actor.player && actorPool[i].state == 7) || actorPool[i].type == 42 || actorPool[i].type == 43 || actorPool[i].type == 47 || actorPool[i].type == 57) {
        if (actorPool[i] == Actor.player) {
          Actor.player.syncState();
        }
        continue;
      }
      actorPool[i].update(GameCanvasBase.frameTime);
      if (actorPool[i] == Actor.player) {
        Actor.player.postUpdate();
        Actor.player.syncState();
      }
    }
    // Mode 2 raises flashColor by 4 per frame up to 100, then switches to 1 and holds. Mode 3
    // lowers it to 0, then switches to 0. Case 2 falls into case 1's break.
    switch (flashMode) {
      case 2:
        if (flashColor < 100) {
          flashColor += 4;
        } else {
          flashMode = 1;
        }
      case 1:
      default:
        break;
      case 3:
        if (flashColor > 0) {
          flashColor -= 4;
        } else {
          flashMode = 0;
        }
    }
    // Steps of 4 can overshoot, e.g. 98 + 4 = 102, so the value is clamped to 0..100.
    if (flashColor < 0) {
      flashColor = 0;
    }
    if (flashColor > 100) {
      flashColor = 100;
    }
  }

  private static int clamp(int val, int min, int max) {
    return Math.min(Math.max(val, min), max);
  }

  /**
   * Maps the remaining distance to a step: over 44 gives 22, 22..44 gives 16, 6..21 gives 70% + 1
   * (10 gives 8), 2..5 gives 1, 0 and 1 stay. Sign is kept, so -30 gives -16.
   */
  private static int dampStep(int delta) {
    int sign = delta > 0 ? 1 : (delta == 0 ? 0 : -1);
    int step = delta * sign;
    if (step > 44) {
      step = 22;
    } else if (step >= 22) {
      step = 16;
    } else if (step >= 6) {
      step = (step * 70) / 100 + 1;
    } else if (step > 1) {
      step = 1;
    }
    return step * sign;
  }

  private static void updateCamera(boolean snap) {
    int targetX;
    int targetY = Actor.player.posY;
    // A gameCounter of 0 means follow the player. If the partner is active and more than a fifth
    // of the screen away, the target is 1/5 player + 4/5 partner in x and the midpoint in y.
    if (gameCounter == 0) {
      gameCounter = 0;
      if (Actor.partner != null && Actor.partner.state != 0 && GameCanvasBase.abs(Actor.player.posX - Actor.partner.posX) > ((GameCanvasBase.screenWidth() / 5) << 8)) {
        targetX = Actor.player.posX / 5 + (Actor.partner.posX << 2) / 5;
        targetY = (Actor.player.posY >> 1) + (Actor.partner.posY >> 1);
      } else {
        targetX = Actor.player.posX;
      }
    } else {
      // Pan mode: after three frames, gameCounter moves toward the player by 0x1a00 (26 pixels)
      // plus the player's velocity per frame. Within 6656 it drops back to 0 and normal follow
      // resumes.
      startScroll(0, 3, 4);
      if ((scrollX += GameCanvasBase.frameTime) > 3 * GameCanvasBase.frameTime) {
        if (gameCounter - Actor.player.posX < 0) {
          gameCounter += Actor.player.velocityX + 0x1a00;
        }
        if (gameCounter - Actor.player.posX > 0) {
          gameCounter += Actor.player.velocityX + -0x1a00;
        }
      }
      targetX = gameCounter;
      if (Math.abs(gameCounter - Actor.player.posX) <= 6656 && scrollX > 3 * GameCanvasBase.frameTime) {
        gameCounter = 0;
      }
    }
    if ((keysPrev & 16416) == 0) {
      isPaused = false;
    }
    int shake = 0;
    if (Actor.player.state == 2) {
      // Lead offset of up to 46 pixels, scaled by speed over 5120: a speed of 2560 gives 23.
      // eventCounter eases toward it by 4 per frame and snaps once within 4.
      shake = (Actor.player.vars[0] >= 0 ? 46 : -46) * Actor.player.speed / 5120;
    } else {
      shake = ((Actor.player.flags & 1) == 0 ? 46 : -46) * Math.abs(Actor.player.velocityX) / 5120;
    }
    if (eventCounter != shake) {
      if (eventCounter < shake) {
        eventCounter += 4;
      }
      if (eventCounter > shake) {
        eventCounter -= 4;
      }
      if (Math.abs(eventCounter - shake) <= 4) {
        eventCounter = shake;
      }
    }
    // Subtracting 120 and 160, half of 240 x 320, centres the target.
    int desiredX = (targetX >> 8) - 120 + eventCounter + offsetX;
    int desiredY = (targetY >> 8) - 160 + offsetY;
    // Clamping and damping apply only here; snap or the other cases place the camera directly.
    // Actions 9, 6 and 43..51 jump to the clamped spot without damping.
    if ((bonusX > 0 || isActorVisible(currentActorIndex) || hasFlagBit200(currentActorIndex)) && !snap && (!isSpecialActor(currentActorIndex) || Actor.target == null || Actor.target.state != 19)) {
      int limitedX = clamp(desiredX, boundMinX, boundMaxX);
      int limitedY = clamp(desiredY, boundMinY, boundMaxY);
      if (Actor.player.getAction() == 9 || Actor.player.getAction() == 6 || (Actor.player.getAction() >= 43 && Actor.player.getAction() <= 51)) {
        cameraX = limitedX;
        cameraY = limitedY;
      } else {
        cameraX += dampStep(limitedX - cameraX);
        cameraY += dampStep(limitedY - cameraY);
      }
    } else {
      cameraX = desiredX;
      cameraY = desiredY;
    }
    if (bonusX > 0) {
      --bonusX;
    }
  }

  public static void startScroll(int bgColor, int direction, int steps) {
    bgX = 0;
    bgY = steps * GameCanvasBase.frameTime;
    bgWidth = bgColor;
    bgHeight = direction;
    vibrate(300);
  }

  protected final void keyPressed(int key) {
    introStep |= keyToMask(key);
  }

  protected final void keyRepeated(int key) {
  }

  /**
   * keyHistory is a ring buffer of key code - 48, so keys '0'..'9' store 0..9. '#' (35) ends the
   * sequence for drawDebug.
   */
  protected final void keyReleased(int key) {
    keyHistory[animEnd] = key - 48;
    if (key == 35) {
      isAnimating = true;
    }
    ++animEnd;
    if (animEnd >= keyHistory.length) {
      animEnd = 0;
    }
    int mask = keyToMask(key);
    // A release of a key already in keysPrev clears its introStep bit. Otherwise the bit is
    // recorded in keyEventCount.
    if ((keysPrev & mask) != 0) {
      introStep &= ~mask;
    } else {
      keyEventCount |= mask;
    }
  }

  /**
   * Negative codes are folded to positive first, so -1..-7 and 1..7 give the same bit. Digits
   * 48..57 map to bits 0..9, '#' to bit 19, '*' to bit 18. Unknown keys give 0.
   */
  private static int keyToMask(int key) {
    if (key < 0) {
      key = -key;
    }
    switch (key) {
      case -7:
      case 7:
        return 65536;
      case -6:
      case 6:
        return 32768;
      case -5:
      case 5:
        return 16384;
      case -4:
      case 4:
        return 8192;
      case -3:
      case 3:
        return 4096;
      case -2:
      case 2:
        return 2048;
      case -1:
      case 1:
        return 1024;
      case 48:
        return 1;
      case 49:
        return 2;
      case 50:
        return 4;
      case 51:
        return 8;
      case 52:
        return 16;
      case 53:
        return 32;
      case 54:
        return 64;
      case 55:
        return 128;
      case 56:
        return 256;
      case 57:
        return 512;
      case 35:
        return 524288;
      case 42:
        return 262144;
    }
    return 0;
  }

  public static boolean hasPendingInput(boolean unused) {
    return keysCurrent != 0;
  }

  public static boolean isKeyHeld(int mask, boolean wasPressed) {
    if (wasPressed) {
      if ((mask & keysPrev) != 0) {
        return true;
      }
      return false;
    }
    if ((mask & keysCurrent) != 0) {
      return true;
    }
    return false;
  }

  public static void clearKeys(int mask) {
    keysPrev &= ~mask;
    keysCurrent &= ~mask;
    introStep &= ~mask;
  }

  private static void addSegment(int[] segment) {
    if (collisionMap2 == null) {
      collisionMap2 = new int[600][];
      mapOffset = 0;
    }
    if (mapOffset < collisionMap2.length) {
      collisionMap2[mapOffset++] = segment;
      return;
    }
    System.out.println("_segment_raw_data out of index!! ");
  }

  /**
   * Input records are [0] id, [1] zero for a chain head, [2] value, [3] x, [4] y, [5] id of the
   * next record or -1. Each head becomes one entry in Actor.segments: [0] the head's value, [1]
   * count-1, [2..5] bounding box, then from 6 the count vertices as x<<8,y<<8 pairs taken after
   * the head, then count-1 edge lengths, then count-1 edge values. Links must not form a cycle, or
   * the chain walks never end.
   */
  private static void buildSegments() {
    int i;
    int j;
    int count;
    // replace each link id with the index of the linked record, or -1 if there is none
    for (i = 0; i < mapOffset; ++i) {
      if (collisionMap2[i][5] != -1) {
        int found = -1;
        for (j = 0; j < mapOffset; ++j) {
          if (collisionMap2[j][0] == collisionMap2[i][5]) {
            found = j;
            break;
          }
        }
        collisionMap2[i][5] = found;
      }
    }
    i = 0;
    while (i < mapOffset) {
      if (collisionMap2[i][1] != 0) {
        i++;
        continue;
      }
      {
        int id = collisionMap2[i][5];
        count = 0;
        int k = i;
        while (collisionMap2[k][5] != -1) {
          k = collisionMap2[k][5];
          count++;
        }
        // Header, vertex pairs and edge lengths; the second count-1 added below is for the edge
        // values. For count 3: 6 + 6 + 2 + 2 = 16 ints.
        int size = 6 + (count << 1) + (count - 1);
        Actor.segments[Actor.segmentCount] = new int[size + (count - 1)];
        int[] segData = Actor.segments[Actor.segmentCount];
        segData[0] = collisionMap2[i][2];
        segData[1] = count - 1;
        int vtxIdx = 6;
        int segIdx = collisionMap2[i][5];
        for (int k2 = 0; k2 < count; k2++) {
          segData[vtxIdx++] = collisionMap2[segIdx][3] << 8;
          segData[vtxIdx++] = collisionMap2[segIdx][4] << 8;
          segIdx = collisionMap2[segIdx][5];
        }
        k = id;
        while (k != -1 && collisionMap2[k][5] != -1) {
          int nextK = collisionMap2[k][5];
          if (nextK != -1) {
            int px = collisionMap2[k][3];
            int py = collisionMap2[k][4];
            int nx = collisionMap2[nextK][3];
            int ny = collisionMap2[nextK][4];
            segData[vtxIdx++] = Actor.distance(px - nx, py - ny) << 8;
          }
          k = nextK;
        }
        k = id;
        if (k != -1) {
          while (collisionMap2[k][5] != -1) {
            segData[vtxIdx++] = collisionMap2[k][2];
            k = collisionMap2[k][5];
          }
          segData = Actor.segments[Actor.segmentCount];
          segData[2] = Integer.MAX_VALUE;
          segData[3] = Integer.MAX_VALUE;
          segData[4] = 0;
          segData[5] = 0;
          int segCount = Actor.edgeCount(Actor.segmentCount);
          int limit = 6 + (segCount << 1) + 2;
          for (vtxIdx = 6; vtxIdx < limit; vtxIdx += 2) {
            int vx = segData[vtxIdx];
            int vy = segData[vtxIdx + 1];
            if (vx < segData[2]) {
              segData[2] = vx;
            }
            if (vx > segData[4]) {
              segData[4] = vx;
            }
            if (vy < segData[3]) {
              segData[3] = vy;
            }
            if (vy > segData[5]) {
              segData[5] = vy;
            }
          }
          // Pads the box by 60 pixels (15360 = 60<<8) on every side.
          segData[2] -= 15360;
          segData[4] += 15360;
          segData[3] -= 15360;
          segData[5] += 15360;
          Actor.segmentCount++;
        }
        i++;
      }
    }
    // The raw records are only needed while building, so they are dropped and the next addSegment
    // starts a fresh table.
    collisionMap2 = null;
    mapOffset = 0;
  }

  final static int findSegment(Actor actor) {
    for (int i = 0; i < boardTick; i++) {
      if (Actor.inArea(actor.posX, actor.posY, collisionMap[i])) {
        return i;
      }
    }
    return -1;
  }

  /**
   * The loop stops before the last entry, which is the '#' itself. A match with cheatCodes[i]
   * toggles bit i of animStart. Bit 2 shows fps, bit 3 memory in KiB.
   */
  private static void drawDebug() {
    if (isAnimating) {
      debugText = "";
      for (int i = 0; i < animEnd - 1; i++) {
        debugText += Integer.toString(keyHistory[i]);
      }
      animEnd = 0;
      isAnimating = false;
    }
    for (int i = 0; i < cheatCodes.length; i++) {
      if (debugText.equals(cheatCodes[i])) {
        animStart ^= 1 << i;
        debugText = "";
      }
    }
    if (isDebugFlag(2)) {
      Graphics g = GameCanvasBase.graphics;
      g.setColor(0);
      g.fillRect(0, 0, 240, 24);
      g.setColor(0xff0000);
      int ms = Math.max(1, GameCanvasBase.frameTime);
      // Rounded fps: 30 ms gives 33, since the remainder 10 is below 15. The max(1, ...) avoids
      // dividing by zero.
      g.drawString("fps: " + (1000 / ms + (1000 % ms < ms / 2 ? 0 : 1)), 2, 2, 0);
    }
    if (isDebugFlag(3)) {
      Graphics g = GameCanvasBase.graphics;
      long total = Runtime.getRuntime().totalMemory() / 0x400L;
      long free = Runtime.getRuntime().freeMemory() / 0x400L;
      g.drawString("U:" + (total - free) + " T:" + total + " F:" + free, 238, 2, 8 | 16);
    }
  }

  public final static boolean isDebugFlag(int n) {
    return (animStart & 1 << n) != 0;
  }

  /**
   * Snapshot for loadState: saveable actors (at most 1500), removed ids, and camera and bound
   * values in comboScores. sortCursor records which level the snapshot belongs to.
   */
  public static void saveState() {
    int i;
    sortCursor = currentActorIndex;
    spawnX = 0;
    spawnTable = new int[1500][];
    for (i = 0; i < actorCount; ++i) {
      if (actors[i].isSaveable()) {
        spawnTable[spawnX] = actors[i].exportState();
        ++spawnX;
      }
    }
    for (i = 0; i < removedCount; ++i) {
      sortKeys[i] = removedIds[i];
    }
    spawnY = removedCount;
    comboScores = null;
    comboScores = new int[10];
    comboScores[0] = activeScene;
    comboScores[1] = cameraX;
    comboScores[2] = cameraY;
    comboScores[3] = lastKey;
    comboScores[4] = offsetY2;
    comboScores[6] = boundMaxX;
    comboScores[8] = boundMaxY;
    comboScores[5] = boundMinX;
    comboScores[7] = boundMinY;
    comboScores[9] = Cursor.hasFlag(2) ? 0 : 1;
    playSound(1, 22, false);
  }

  private static void resetState() {
    spawnTable = null;
    removedCount = 0;
    spawnX = 0;
    spawnY = 0;
    comboScores = null;
    elapsedTime2 = 0L;
  }

  static void releaseFocus() {
    if (focusActor != null) {
      focusActor.state = 0;
      focusActor.release();
      focusActor = null;
    }
    gameCounter = 0;
  }

  /**
   * Actors are sorted before restoring so findActor works. The snapshot applies only when it
   * belongs to the current level. Actors whose saveId was removed are removed again.
   */
  static void loadState() {
    int i;
    int j;
    initLevelData();
    releaseFocus();
    loadLevel(levelBytes);
    sortActors(0);
    if (sortCursor == currentActorIndex && spawnTable != null) {
      for (i = 0; i < spawnY; ++i) {
        removedIds[i] = sortKeys[i];
      }
      removedCount = spawnY;
      for (i = 0; i < actorCount; ++i) {
        for (j = 0; j < spawnX; ++j) {
          if (spawnTable[j][0] == actors[i].saveId && actors[i].type != 53) {
            actors[i].importState(spawnTable[j]);
            if (actors[i] == Actor.player) {
              Cursor.reset();
              actors[i].vars[20] = 40000;
              actors[i].state = 0;
              actors[i].subState = 0;
              actors[i].setVelocity(0, 0);
            }
            break;
          }
        }
        for (j = 0; j < removedCount; ++j) {
          if (removedIds[j] == actors[i].saveId) {
            removeActor(actors[i]);
            break;
          }
        }
      }
      activeScene = comboScores[0];
      cameraX = comboScores[1];
      cameraY = comboScores[2];
      lastKey = comboScores[3];
      offsetY2 = comboScores[4];
      boundMaxX = comboScores[6];
      boundMaxY = comboScores[8];
      boundMinX = comboScores[5];
      boundMinY = comboScores[7];
      if (comboScores[9] == 0) {
        Actor.player.enableMode();
      } else {
        Actor.player.disableMode();
      }
    }
    updateActors();
    Cursor.refresh();
    Cursor.active = false;
    // snap = true places the camera directly, without clamping or damping.
    updateCamera(true);
    locked = false;
    stopSound();
    onSoundStop(0);
  }

  /**
   * resetState comes first so loadState finds no snapshot and starts the level fresh.
   */
  private static void startLevel() {
    resetState();
    loadState();
    if (isPersistent(currentActorIndex)) {
      Entity.resetLayer(0);
      Entity.resetLayer(1);
      int n = getActorType(currentActorIndex);
      GameCanvasBase.openResource("/" + (levelOffset + n));
      extraSprites[0] = loadSprite(0, 1, true, true);
      extraSprites[1] = loadSprite(1, 1, true, true);
      GameCanvasBase.closeResource();
      extraSprites[1].prepare(0);
      extraSprites[0].prepare(0);
      Entity.setViewport(240, 320, 20, 20);
      entities[0] = new Entity();
      Entity.setupLayer(0, assetBlobA, assetBlobB, assetBlobC, extraSprites[0], true, 16, 0, 0);
      entities[1] = new Entity();
      Entity.setupLayer(1, assetBlobD, assetBlobE, assetBlobF, extraSprites[1], false, 16, 0, 0);
      entities[2] = new Entity();
      Entity.setupLayer(2, assetBlobD, assetBlobE, assetBlobF, extraSprites[1], true, 16, 0, 0);
      Actor.player.enableMode();
      sprites[15].prepare(0);
      sprites[16].prepare(0);
      stopSound();
    }
    locked = false;
  }

  private static void initLevelData() {
    int[][] arr = new int[3][2];
    arr[0][0] = -1;
    arr[1][0] = -1;
    arr[2][0] = -1;
    bonusRanges = arr;
  }
}
