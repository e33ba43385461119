import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvasBase implements GameListener {
    private static Display display;
    private static int state;
    private static int pendingState;
    private static boolean paused;
    private static boolean interrupted;
    public static int frameCount;
    public static int elapsedTime;
    static int stageIndex;
    static int stageParam;
    static int stageResult;
    public static int scoreValue;
    public static int bestScore;
    static Actor focusActor;
    private static int currentLevel = -1;
    private static int pendingSoundId = -1;
    private static boolean pendingSoundLoop;
    private static boolean dialogShowing;
    private static int loadPhase;
    private static int titleMode;
    private static int nextState;
    private static int selectionRight = -1;
    private static int selectionLeft = -1;
    private static boolean selectionFlag = false;
    private static int confirmState;
    private static int bestCombo = 0;
    private static int[][] levelTable;
    private static boolean dialogActive;
    private static boolean dialogClosing;
    private static int dialogType;
    private static int dialogChoice;
    private static boolean dialogCancelable;
    private static int dialogTextHeight;
    private static int counterA;
    private static int bonusScore;
    private static int counterC;
    private static int counterD;
    public static int cameraX;
    public static int cameraY;
    public static int unlockFlags;
    private static Actor cursorActor;
    public static final int[][] colorTable;
    private static int[] levelTimes;
    private static int menuStage;
    private static int menuSelectedCode;
    private static int menuHighlightY;
    public static Sprite[] sprites;
    private static Sprite[] extraSprites;
    public static Sprite[] fontSheets;
    private static Sprite borderSprite;
    private static Sprite frameSprite;
    private static Sprite titleSprite;
    private static String currentText;
    private static long dialogScale;
    private static boolean needsRedraw;
    private static byte[] levelBytes;
    private static long loadedMask;
    private static int[] actorFlags;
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
    private static int nextActorSerial;
    private static int removedCount;
    private static short[] removedIds;
    private static boolean actorsDirty;
    private static byte[] cacheBytes;
    private static Image backBuffer;
    private static Graphics backGraphics;
    public static int gameCounter;
    public static boolean isPaused;
    public static boolean isFinished;
    public static int levelScore;
    public static int totalScore;
    public static int levelBonus;
    static int keysPrev;
    static int keysPressed;
    private static int keysState;
    private static int keysResetFlag;
    private static int[][] pendingRegions;
    private static int mapOffset;
    private static int mapLimit;
    public static int[][] collisionMap;
    private static int boardTick;
    private static byte[] compressedLevels;
    static boolean hintsEnabled;
    private static int hintStep;
    static Actor[] overlays;
    private static boolean hintActive;
    private static Actor hintActor;
    private static int hintTimer;
    private static boolean hintShown;
    private static int hintPage;
    private static int hintPageCount;
    private static int fadeLevel;
    private static int effectMode;
    private static int effectSpeed;
    static boolean busy;
    private static int soundRequestFrame;
    private static boolean showNotice;

    private static int findMenuRow(int index) {
        // Counts down through the first four rows; returns the row that holds index, or 4 once
        // index is past all of them. For example row lengths 3 and 5 with index 4 give row 1.
        int row = 0;
        int remaining = index;
        for (int i = 0; i < 4; i++) {
            if ((remaining -= levelTable[i].length) < 0) {
                return row;
            }
            row++;
        }
        return 4;
    }

    /**
     * Subtracts the lengths of the first bestCombo rows, giving the offset inside row bestCombo;
     * for example lengths 3 and 5, bestCombo 1 and index 4 give 1.
     */
    private static int findMenuColumn(int index) {
        int column = index;
        for (int i = 0; i < bestCombo; i++) {
            column -= levelTable[i].length;
        }
        return column;
    }

    /**
     * Step 0 sets up, 1 updates, 2 draws and 3 drops the cursor actor.
     */
    private void runMenuStep(int step) {
        if (step == 0) {
            loadTitleSprite();
            setSelection(-1, 43, false);
            // The cursor actor survives between visits until step 3 clears it.
            if (cursorActor == null) {
                cursorActor = new Actor();
                if (sprites[6] != null) {
                    cursorActor.sprite = sprites[6];
                }
            }
            menuStage = 3;
            needsRedraw = true;
        }
        if (step == 3) {
            cursorActor = null;
        }
        if (step == 1) {
            // Holding confirm skips the reveal: every color of the current level is unlocked at
            // once and the menu jumps to stage 2.
            if (isKeyHeld(49184, false) && menuStage != 2 && menuStage != 4) {
                for (int i = 0; i < colorTable[currentLevel].length; i++) {
                    // A color code maps to unlock bit (code - 17) / 3; for example code 20 sets
                    // bit 1 and code 26 sets bit 3.
                    if ((unlockFlags >> (colorTable[currentLevel][i] - 17) / 3 & 1) == 0) {
                        unlockFlags |= 1 << (colorTable[currentLevel][i] - 17) / 3;
                    }
                }
                menuStage = 2;
                return;
            }
            // Stage 3 finds the next locked color, 0 plays its reveal, 1 plays the follow-up at
            // its slot and unlocks it, 2 waits for confirm, 4 waits again before advancing.
            switch (menuStage) {
                case 0:
                    if (cursorActor.getFrame() == cursorActor.getFrameCount() - 1) {
                        cursorActor.setAnim(menuSelectedCode, 0);
                        menuStage = 1;
                        // Picks the slot x of the revealed color, 48 + i * 24; with no match it
                        // stops on the last slot. The value is used as an x coordinate despite its
                        // name.
                        for (int i = 0; i < levelTimes.length; i++) {
                            menuHighlightY = 48 + i * 24;
                            if (levelTimes[i] == menuSelectedCode) {
                                break;
                            }
                        }
                    }
                    break;
                case 1:
                    if (cursorActor.getFrame() == cursorActor.getFrameCount() - 1) {
                        // menuSelectedCode was stored as code + 1, so subtracting 1 gives the same
                        // bit as the color code itself.
                        unlockFlags |= 1 << (menuSelectedCode - 1 - 17) / 3;
                        menuStage = 3;
                    }
                    break;
                case 2:
                    if (isKeyHeld(49184, false)) {
                        // Text 208 is used only when bit 0 is the sole unlocked bit.
                        if (unlockFlags == 1) {
                            currentText = getText(208);
                            // Wrapped to 168 pixels so it fits the centred text area.
                            currentText = fontSheets[0].wrapText(currentText, 168);
                        } else {
                            currentText = getText(229);
                            currentText = fontSheets[0].wrapText(currentText, 168);
                        }
                        menuStage = 4;
                    }
                    break;
                case 3:
                    for (int i = 0; i < colorTable[currentLevel].length; i++) {
                        if ((unlockFlags >> (colorTable[currentLevel][i] - 17) / 3 & 1) == 0) {
                            menuStage = 0;
                            cursorActor.setAnim(colorTable[currentLevel][i], 0);
                            menuSelectedCode = colorTable[currentLevel][i] + 1;
                            return;
                        }
                    }
                    menuStage = 2;
                    break;
                case 4:
                    if (isKeyHeld(49184, false)) {
                        advanceLevel();
                    }
                    break;
                default:
                    break;
            }
            cursorActor.update(frameDelta);
            updateTransition(true);
        }
        if (step == 2) {
            drawTitleBackground();
            fillBuffer(0x80FFFFFF);
            fillTiledArea(0, 53, width(), 202);
            frameSprite.drawFrame(screenGraphics, 2, 0, width() >> 1, height() >> 1, 0, 0, 0);
            frameSprite.drawFrame(screenGraphics, 3, 0, width() >> 1, height() >> 1, 0, 0, 0);
            borderSprite.drawFrame(screenGraphics, 12, 0, 5, 43, 0, 0, 0);
            if (menuStage != 4) {
                for (int i = 0; i < levelTimes.length; i++) {
                    int x = 48 + i * 24;
                    // Locked slots show frame 38 instead of the color's frame.
                    if ((unlockFlags >> i & 1) == 0) {
                        sprites[6].drawFrame(screenGraphics, 38, 0, x, 220, 0, 0, 0);
                    } else {
                        sprites[6].drawFrame(screenGraphics, levelTimes[i], 0, x, 220, 0, 0, 0);
                    }
                }
            }
            if (menuStage == 0) {
                cursorActor.setPosition(width() >> 1, height() >> 1);
                cursorActor.draw();
            } else if (menuStage == 1) {
                cursorActor.setPosition(menuHighlightY, 220);
                cursorActor.draw();
            } else if (menuStage == 2) {
                String text = getText(206);
                // Text 207 replaces 206 when the level has more than one color.
                if (colorTable[currentLevel].length > 1) {
                    text = getText(207);
                }
                fontSheets[0].drawTextAligned(screenGraphics, getText(205) + text, width() >> 1, height() >> 1, 3);
            } else if (menuStage == 4 && currentText != null) {
                fontSheets[0].drawTextAligned(screenGraphics, currentText, width() >> 1, height() >> 1, 3);
            }
        }
    }

    GameScreen(Object owner, Object listener) {
        super(owner, listener);
        // Number keys are mapped onto game key codes.
        mapKey(false, 50, 8);
        mapKey(false, 52, 10);
        mapKey(false, 54, 12);
        mapKey(false, 56, 14);
        mapKey(false, 53, 11);
        display = Display.getDisplay(GloftSOUN.midlet);
        pendingState = -1;
        paused = false;
        // Forces handleState(0) on the first frame.
        interrupted = true;
        frameCount = 0;
        elapsedTime = 0;
        state = 1;
    }

    final void updateFrame() {
        // Keys that are down now but were up last frame; for example prev 0b0110 and state 0b0011
        // give pressed 0b0001.
        keysPressed = ~keysPrev & keysState;
        keysPrev = keysState;
        if (state == 13) {
            if (hintActive && hintsEnabled && (hintTimer >= 16 || hintActor == null) && isKeyHeld(16416, false)) {
                if (++hintPage >= hintPageCount) {
                    hintStep = 0;
                    hintActive = false;
                    hintShown = false;
                }
                // 0x4020 equals the 16416 mask just tested, so the key that turned the hint page
                // is not also seen by the game this frame.
                keysState &= ~0x4020;
            }
            if (Cursor.inputLockTimer > 0) {
                Cursor.inputLockTimer--;
            }
            // While the lock runs, locked keys are masked out of keysPrev too, so a locked key
            // still held shows as newly pressed on the frame the timer reaches zero.
            if (Cursor.inputLockTimer != 0) {
                keysPrev &= ~Cursor.lockedKeys;
                keysPressed &= ~Cursor.lockedKeys;
            }
        }
        // a requested sound starts ten frames after the request
        if (pendingSoundId != -1 && frameCount - soundRequestFrame == 10) {
            // In states 11 and 13 the sound is not played and pendingSoundId stays set, yet
            // soundRequestFrame is still reset to 0.
            if (state != 11 && state != 13) {
                try {
                    if (pendingSoundId >= 0) {
                        playSound(0, pendingSoundId, pendingSoundLoop);
                        pendingSoundId = -1;
                    }
                } catch (Exception ignored) {}
            }
            soundRequestFrame = 0;
        }
        // Set by the constructor and by a state switch, so the first frame of every state runs
        // handleState(0) with counters at zero and any queued sound dropped.
        if (interrupted) {
            interrupted = false;
            frameCount = 0;
            elapsedTime = 0;
            pendingSoundId = -1;
            handleState(0);
        }
        if (dialogActive) {
            dialogShowing = true;
            if (dialogType == 1 && !dialogClosing && (isKeyHeld(2304, false) || isKeyHeld(1028, false))) {
                dialogChoice = (dialogChoice + 1) % 2;
                needsRedraw = true;
            }
            if (isKeyHeld(49184, false)) {
                confirmState = 3;
                dialogClosing = true;
            }
            // Cancelling forces choice 0, the option drawn with text 46.
            if (dialogType == 1 && dialogCancelable && isKeyHeld(65536, false)) {
                dialogClosing = true;
                confirmState = 3;
                dialogChoice = 0;
            }
            updateTransition(true);
            if (needsRedraw) {
                // The screen underneath is drawn first and the dialog is painted over it.
                handleState(2);
                if (dialogActive) {
                    Graphics graphics = screenGraphics;
                    // Visible width scales with dialogScale out of 300 and is centred; for example
                    // width 240 and scale 150 give a 120 pixel clip starting at x 60.
                    int clipWidth = (int) (width() * dialogScale / 300L);
                    setClip(width() - clipWidth >> 1, 0, clipWidth, height());
                    // The box is the text height plus 40 of padding, centred on y 160.
                    int boxHeight = dialogTextHeight + 40;
                    if (dialogType == 0) {
                        fillBuffer(0x80FFFFFF);
                        fillTiledArea(0, 160 - (boxHeight >> 1), 239, boxHeight);
                        setColor(-1);
                        drawRect(0, 160 - (boxHeight >> 1), 239, boxHeight);
                        fontSheets[0].drawTextAligned(graphics, currentText, width() >> 1, 160, 3);
                    } else if (dialogType == 1) {
                        // Room for the two options, which are drawn 30 pixels apart below the
                        // text.
                        boxHeight += 92;
                        fillBuffer(0x80FFFFFF);
                        fillTiledArea(0, 160 - (boxHeight >> 1), 239, boxHeight);
                        setColor(-1);
                        drawRect(0, 160 - (boxHeight >> 1), 239, boxHeight);
                        frameSprite.drawFrame(graphics, 18, 0, width() >> 1, 160 - (boxHeight >> 1) - 20, 0, 0, 0);
                        fontSheets[0].setPalette(4);
                        int textY = 160 - (boxHeight >> 1) + 20 + (dialogTextHeight >> 1);
                        fontSheets[0].drawTextAligned(graphics, currentText, width() >> 1, textY, 3);
                        int optionY = textY + ((dialogTextHeight >> 1) + 16 + 30);
                        fontSheets[0].measureText(getText(45));
                        int yesFrame = 0;
                        int noFrame = 0;
                        // Once confirmed, the chosen option's frame alternates every frame while
                        // the dialog closes.
                        if (confirmState == 3 && frameCount % 2 == 1) {
                            if (dialogChoice == 1) {
                                yesFrame = 1;
                            } else {
                                noFrame = 1;
                            }
                        }
                        frameSprite.drawFrame(graphics, dialogChoice == 1 ? 15 : 16, yesFrame, width() >> 1, optionY - 13, 0, 0, 0);
                        fontSheets[0].setPalette(dialogChoice == 1 ? 1 : 0);
                        fontSheets[0].drawString(graphics, getText(45), width() >> 1, optionY, 3);
                        optionY += 30;
                        frameSprite.drawFrame(graphics, dialogChoice == 0 ? 15 : 16, noFrame, width() >> 1, optionY - 13, 0, 0, 0);
                        fontSheets[0].setPalette(dialogChoice == 0 ? 1 : 0);
                        fontSheets[0].drawString(graphics, getText(46), width() >> 1, optionY, 3);
                    }
                    Graphics softKeyGraphics = screenGraphics;
                    // The dialog's soft key labels are drawn for this frame only and the screen's
                    // own selection is put back afterwards.
                    int savedRight = selectionRight;
                    int savedLeft = selectionLeft;
                    boolean savedFlag = selectionFlag;
                    if (dialogType == 1) {
                        if (dialogCancelable) {
                            setSelection(41, 39, true);
                        } else {
                            setSelection(-1, 39, true);
                        }
                    } else {
                        setSelection(-1, 40, true);
                    }
                    drawSoftKeys(softKeyGraphics);
                    setSelection(savedLeft, savedRight, savedFlag);
                }
            }
            // The dialog closed this frame, so all key state is cleared before the screen updates
            // again; the confirm press is not seen twice.
            if (!dialogActive) {
                dialogShowing = false;
                keysPrev = 0;
                keysPressed = 0;
                keysState = 0;
                handleState(1);
            }
        } else {
            handleState(1);
            // If the update opened a dialog, this frame draws nothing and the dialog is drawn from
            // the next frame.
            if (!dialogActive) {
                handleState(2);
                drawSoftKeys(screenGraphics);
            }
        }
        // Leaving runs handleState(3) for the old state; setting interrupted makes the next frame
        // enter pendingState through handleState(0).
        if (paused) {
            handleState(3);
            paused = false;
            interrupted = true;
            state = pendingState;
            pendingState = -1;
        }
        frameCount++;
        elapsedTime += frameDelta;
        Entity.tick();
        // keysResetFlag only lasts one frame; it is cleared whether or not it was set.
        if (keysResetFlag != 0) {
            keysState = 0;
        }
        keysResetFlag = 0;
        // Drawn last so the notice sits above everything else on screen.
        if (showNotice) {
            setColor(0);
            fillRect(20, 120, 200, 50);
            fontSheets[0].drawString(screenGraphics, getText(133), width() >> 1, 145, 3);
        }
    }

    private static void initSpritePool() {
        // 64 slots, one per actor kind that loadLevel can give a sprite.
        if (sprites == null) {
            sprites = new Sprite[64];
            for (int i = 0; i < sprites.length; i++) {
                sprites[i] = new Sprite();
            }
        } else {
            for (int i = 0; i < sprites.length; i++) {
                // Slots 0, 2, 3 and 19 are kept across loads; every other slot is replaced by an
                // empty sprite.
                if (i != 0 && i != 3 && i != 2 && i != 19) {
                    sprites[i] = null;
                    sprites[i] = new Sprite();
                }
            }
        }
    }

    private static void loadTitleSprite() {
        // Loaded once and kept, so later calls cost nothing.
        if (titleSprite == null) {
            beginLoad("/5");
            titleSprite = loadSprite(1, 3, true, true);
            endLoad();
        }
    }

    private static void drawTitleBackground() {
        // With no title sprite or titleMode 0 the background is plain black.
        if (titleSprite != null && titleMode != 0) {
            titleSprite.drawFrame(screenGraphics, 1, 0, 120, 160, 0, 0, 0);
            return;
        }
        setColor(0);
        fillRect(0, 0, width(), height());
    }

    // releases the data that belongs to the current load phase
    private static void resetForLoadStage() {
        switch (loadPhase) {
            case 1:
                levelBytes = null;
                resetState();
                compressedLevels = null;
                releaseFocus();
                Cursor.active = false;
                return;
            case 2:
                // Fresh pools are made for every load; actors stays null until loadLevel allocates
                // it.
                actorPool = new Actor[400];
                actorCountB = 0;
                actorList = new Actor[200];
                actorListSize = 0;
                actors = null;
                actorCount = 0;
                Actor.reset();
                Cursor.reset();
                resetLevelData();
                counterA = 0;
                bonusScore = 0;
                counterC = 0;
                cameraX = 0;
                cameraY = 0;
                counterD = 0;
                effectMode = 0;
                effectSpeed = 0;
                fadeLevel = 0;
                busy = false;
                return;
            case 3:
                initSpritePool();
                // Only state 6 needs sprite 30 loaded at this phase.
                if (nextState == 6) {
                    beginLoad("/7");
                    sprites[30] = loadSpriteInto(sprites[30], 30, 1, false, false);
                    endLoad();
                    return;
                }
                break;
            case 4:
                assetBlobA = null;
                assetBlobB = null;
                assetBlobC = null;
                assetBlobD = null;
                assetBlobE = null;
                assetBlobF = null;
                cacheBytes = null;
                Entity.releaseSlot(0);
                Entity.releaseSlot(1);
                extraSprites = null;
                Entity.releaseSlot(2);
                backBuffer = null;
                backGraphics = null;
                break;
            default:
                break;
        }
    }

    /**
     * actorFlags packs the type in the low byte; 0x100, 0x200 and 0x400 are separate flag bits.
     */
    private static int getActorType(int index) {
        return actorFlags[index] & 0xff;
    }

    private static boolean isPersistent(int index) {
        if ((actorFlags[index] & 0x400) != 0) {
            return true;
        } else {
            return false;
        }
    }

    static boolean isActorVisible(int index) {
        // With no cursor the 0x100 flag decides; once a cursor exists the flags are ignored and
        // only cursor flag 2 counts.
        if (Actor.cursor == null) {
            if ((actorFlags[index] & 0x100) != 0) {
                return true;
            } else {
                return false;
            }
        }
        if (Cursor.isFlagSet(2)) {
            return false;
        } else {
            return true;
        }
    }

    private static boolean isTypeOne(int index) {
        if ((actorFlags[index] & 0xff) == 1) {
            return true;
        } else {
            return false;
        }
    }

    private static boolean isTypeTwo(int index) {
        if ((actorFlags[index] & 0xff) == 2) {
            return true;
        } else {
            return false;
        }
    }

    static boolean hasFlagBit200(int index) {
        if ((actorFlags[index] & 0x200) != 0) {
            return true;
        } else {
            return false;
        }
    }

    private static boolean isTypeThree(int index) {
        if ((actorFlags[index] & 0xff) == 3) {
            return true;
        } else {
            return false;
        }
    }

    static boolean isSpecialActor(int index) {
        if ((actorFlags[index] & 2) != 0 && (actorFlags[index] & 0x200) != 0) {
            return true;
        } else {
            return false;
        }
    }

    static void addActor(Actor actor) {
        // 1500 matches the array made in loadLevel; actors beyond it are dropped with a log line.
        if (actorCount < 1500) {
            actors[actorCount] = actor;
            actorCount++;
        } else {
            System.out.println("Actors number overstep MAX_LEVEL_ACTOR!");
        }
    }

    /**
     * Removal is deferred: the actor is only flagged here and leaves the list in compactActorList.
     */
    static void removeActor(Actor actor) {
        if (actor == null) {
            return;
        }
        // Serials are kept as shorts and only while removedIds has room.
        if (actor.serial != -1 && removedCount < removedIds.length) {
            removedIds[removedCount++] = (short) actor.serial;
        }
        actor.flags |= 0x40000;
        actorsDirty = true;
        // Removing the focused actor of type 40 in state 1 also clears the focus.
        if (actor.type == 40 && actor.state == 1 &&
                focusActor == actor) {
            focusActor.state = 0;
            focusActor = null;
            actor.release();
        }
    }

    private static void compactActorList() {
        // Stable compaction: surviving actors keep their order and the tail is nulled.
        if (actorsDirty) {
            int writeIndex = 0;
            for (int i = 0; i < actorCount; i++) {
                if ((actors[i].flags & 0x40000) != 0) {
                    actors[i] = null;
                } else {
                    if (writeIndex != i) {
                        actors[writeIndex] = actors[i];
                        actors[i] = null;
                    }
                    writeIndex++;
                }
            }
            actorCount = writeIndex;
        }
        actorsDirty = false;
    }

    // each record: a count byte followed by that many little-endian shorts
    private static void loadLevel(byte[] data) {
        try {
            actors = new Actor[1500];
            collisionMap = new int[mapLimit][];
            boardTick = 0;
            nextActorSerial = 0;
            actorCount = 0;
            // pos is a short, so records are read only within the first 32767 bytes.
            short pos = 0;
            pendingRegions = null;
            mapOffset = 0;
            while (pos < data.length) {
                int count = data[pos++] & 0xff;
                short[] values = new short[count];
                for (int i = 0; i < count; i++) {
                    // Little-endian: bytes 0x34 then 0x12 give 0x1234.
                    values[i] = (short) (data[pos] & 0xff | (data[pos + 1] & 0xff) << 8);
                    pos += 2;
                }
                int index = 0;
                short kind = values[index++];
                short layer = values[index++];
                short x = values[index++];
                short y = values[index++];
                short param = values[index++];
                // Every record needs at least five values; a shorter one throws and the catch
                // below ends the load there.
                short[] extra = new short[values.length - 5];
                for (int i = 0; i < extra.length; i++) {
                    extra[i] = values[index++];
                }
                Actor entity = null;
                switch (kind) {
                    case 0:
                    case 19:
                        entity = Actor.cursor = new Cursor();
                        Actor.cursor.init(196608, x, y, extra[0] != 0, kind);
                        break;
                    case 1:
                    case 37:
                        entity = new Actor(65537, kind, x, y, extra);
                        break;
                    case 4:
                        // A kind 4 record with extra[1] of 0 creates nothing; only the listed
                        // extra[1] values and 116 create an actor.
                        if (extra[1] == 0) {
                            continue;
                        }
                        if (extra[1] != 5 && extra[1] != 13 && extra[1] != 19 && extra[1] != 33 && extra[1] != 62
                                && extra[1] != 80 && extra[1] != 105 && extra[1] != 119) {
                            if (extra[1] == 116) {
                                entity = new Actor(66, kind, x, y, extra);
                            }
                            break;
                        }
                        entity = new Actor(65542, kind, x, y, extra);
                        break;
                    case 5:
                    case 7:
                    case 8:
                    case 15:
                    case 16:
                    case 18:
                    case 22:
                    case 23:
                    case 24:
                    case 32:
                    case 33:
                        // Kind 24 is skipped even though it is listed in this group.
                        if (kind == 24) {
                            continue;
                        }
                        if (kind == 7 && extra[1] == 3) {
                            entity = new Actor(52, kind, x, y, extra);
                        } else {
                            entity = new Actor(Integer.MIN_VALUE, kind, x, y, extra);
                        }
                        if (kind == 5 && extra[1] == 69) {
                            entity.mask |= 0x801a0;
                        }
                        break;
                    case 6:
                        entity = new Actor(65543, kind, x, y, extra);
                        break;
                    case 9:
                        entity = new Actor(41, kind, x, y, extra);
                        break;
                    case 10:
                        entity = new Actor(42, kind, x, y, extra);
                        break;
                    case 11:
                        entity = new Actor(65538, kind, x, y, extra);
                        entity.mask |= 0x1ef;
                        break;
                    case 12:
                        entity = new Actor(44, kind, x, y, extra);
                        entity.mask |= 0x20;
                        break;
                    case 13:
                        entity = new Actor(45, kind, x, y, extra);
                        break;
                    case 14:
                        entity = Actor.target = new Actor(65539, kind, x, y, extra);
                        break;
                    case 17:
                        entity = new Actor(65547, kind, x, y, extra);
                        break;
                    case 20:
                        entity = new Actor(48, kind, x, y, extra);
                        break;
                    case 25:
                        entity = new Actor(50, kind, x, y, extra);
                        break;
                    case 26:
                        entity = new Actor(51, kind, x, y, extra);
                        break;
                    case 27:
                        entity = new Actor(53, kind, x, y, extra);
                        entity.mask |= 0x1e0;
                        break;
                    case 28:
                        entity = new Actor(54, kind, x, y, extra);
                        break;
                    case 30:
                        if (extra[1] == 25) {
                            entity = new Actor(61, kind, x, y, extra);
                            break;
                        }
                        entity = Actor.target = new Actor(55, kind, x, y, extra);
                        break;
                    case 34:
                        entity = new Actor(62, kind, x, y, extra);
                        break;
                    case 36:
                        entity = new Actor(Integer.MIN_VALUE, kind, x, y, extra);
                        entity.mask |= 0x801a0;
                        break;
                    case 38:
                        entity = new Actor(Integer.MIN_VALUE, kind, x, y, extra);
                        entity.mask |= 0x42000;
                        break;
                    case 39:
                        entity = new Actor(67, 4, x, y, extra);
                        // Rewritten to kind 4 so it takes sprite slot 4 and loadedMask bit 4.
                        kind = 4;
                        break;
                    case 100:
                        // param is read as unsigned; segments are stored separately and create no
                        // actor.
                        addSegment(new int[]{layer, 0, param & 0xffff, x, y, extra[0]});
                        continue;
                    case 101:
                        addSegment(new int[]{layer, 1, param & 0xffff, x, y, extra[0]});
                        continue;
                    case 102:
                        entity = new Actor(37, -1, x, y, extra);
                        break;
                    case 103:
                        entity = new Actor(38, -1, x, y, extra);
                        break;
                    case 104:
                        entity = new Actor(39, -1, x, y, extra);
                        break;
                    case 105:
                        // Corners are snapped to the nearest multiple of 20 and shifted left by 8
                        // bits; for example x 27 becomes 20, stored as 5120. Only mapLimit of
                        // these records fit.
                        collisionMap[boardTick] = new int[4];
                        collisionMap[boardTick][0] = (x + 10) / 20 * 20 << 8;
                        collisionMap[boardTick][1] = (y + 10) / 20 * 20 << 8;
                        collisionMap[boardTick][2] = (x + extra[0] + 10) / 20 * 20 << 8;
                        collisionMap[boardTick][3] = (y + extra[1] + 10) / 20 * 20 << 8;
                        boardTick++;
                        continue;
                    case 106:
                        entity = new Actor(40, kind, x, y, extra);
                        break;
                    default:
                        continue;
                }
                entity.setParam(param);
                if (isActorVisible(currentActorIndex) && entity.type == 65537) {
                    entity.init();
                }
                entity.layer = layer;
                // Kinds past the 64 sprite slots get no sprite; below that, loadedMask records
                // which slots are in use.
                if (kind < sprites.length) {
                    entity.sprite = sprites[kind];
                    loadedMask |= 1L << kind;
                }
                // Serials count up from 0 in file order for each load.
                entity.serial = nextActorSerial++;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
}
