import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Full-screen state machine. Each state handles enter (0), update (1), paint (2) and leave (3).
 */
public final class GameScreen extends GameCanvasBase implements GameListener {

    private static Display display;

    private static int state;

    private static int pendingState;

    private static boolean paused;

    public static int frameCounter;

    public static int stateTime;

    static int mapScrollWidth;

    static int mapScrollHeight;

    static int backgroundScrollWidth;

    static int backgroundScrollHeight;

    static int cameraX;

    static int cameraY;

    public static int boundMaxX;

    public static int boundMaxY;

    public static int boundMinX;

    public static int boundMinY;

    static Actor focusActor;

    /**
     * Visible screen rectangle in 8.8 fixed point (left, top, right, bottom).
     */
    static int[] viewRect = new int[4];

    /**
     * Screen rectangle widened by 168 pixels on each side, in 8.8 fixed point.
     */
    static int[] activeRect = new int[4];

    /**
     * 0 follows the focus actor through updateCamera. 1 follows the script camera target.
     */
    private static int cameraMode;

    /**
     * -1 means no level has been chosen yet.
     */
    private static int currentLevel = -1;

    private static int unlockedLevel;

    public static boolean locked = false;

    private static Image exitImage = null;

    private static boolean overlayActive;

    private static int loadingStage;

    private static int scrollPos;

    private static int loadMode;

    private static int nextState;

    private static int returnState;

    private static boolean actionReady;

    private static int[] savedCursors = new int[10];

    private static int[] menuItems = new int[20];

    private static int cursor;

    private static int transitionType;

    private static boolean canAdvance = false;

    private static int barX;

    private static int barWidth;

    private static int difficulty = 1;

    private static int comboCount = 0;

    private static int selectedRow = 0;

    private static int lastRow = -1;

    /**
     * Menu string ids, matched against menuItems on their low 28 bits.
     */
    private static int[] mainMenuItems = {92, 69, 154, 70, 73, 74, 76, 78};

    private static int[] pauseMenuItems;

    private static int[] levelTitleIds;

    private static int[] resultMenuItems;

    private static boolean dialogShown;

    private static boolean dialogAnswered;

    private static int dialogMode;

    private static int messageId;

    private static String messageText;

    private static int dialogChoice;

    private static boolean hasDialogText;

    private static int dialogTextHeight;

    private static int timeBonus;

    private static int pickupBonus;

    private static int energyBonus;

    private static int totalScore;

    private static int rank;

    private static String[] rankNames;

    private static long[] parTimes;

    public static int primaryPickups;

    public static int secondaryPickups;

    private static boolean soundEnabled;

    private static boolean vibrationEnabled;

    public static int unlockFlags;

    private static int[] bestRanks;

    private int loadStep = 0;

    private static Image askSoundImage;

    private static boolean askDone;

    private static int animTime;

    private static int animFrameIndex;

    private static boolean animDone;

    private static int optionCursor;

    private static boolean resetRequested;

    private static boolean resumeRequested;

    private boolean showCredits = false;

    private static int helpPage;

    private static int helpSection;

    private static boolean gameCompleted;

    private int highScoreSlot = -1;

    private static long finalTime;

    private static boolean choiceMade;

    public static final int[][] colorTable;

    private static boolean pauseTriggered;

    public static Sprite[] sprites;

    public static Sprite[] fontSheets;

    private static Sprite askSprite;

    private static Sprite borderSprite;

    private static Sprite frameSprite;

    private static Sprite titleSprite;

    private static String currentText;

    private static int textHeight;

    private static int inputDelay;

    private static long transitionTime;

    private static boolean needsRedraw;

    public static int currentActorIndex;

    public static Actor[] actors;

    public static int actorCount;

    public static Actor[] actorPool;

    public static int actorPoolCount;

    public static int gameCounter;

    public static int scrollX;

    public static boolean canContinue;

    public static int bonusX;

    public static int offsetX;

    public static int offsetY;

    static int spawnCount;

    private static byte[] compressedLevels;

    static boolean scriptRunning;

    private static int scriptCameraX;

    private static int scriptCameraY;

    private static long levelTime;

    static boolean busy;

    private static boolean gameOver;

    private static int storyScrollX;

    private static int storyTextWidth;

    private static boolean introPending;

    private static int splashStep;

    private static int splashFade;

    private static boolean splashFinished;

    private static int[] splashPixels;

    private static int splashHold;

    private static Image splashImage;

    private static Graphics splashGraphics;

    // event: 0 = enter, 1 = update, 2 = paint, 3 = leave
    private void handleState(int event) {
        switch (state) {
            case 1: {
                int phase = event;
                GameScreen game = this;

                if (phase == 0) {
                    Sprite.configure(4);
                    GameCanvasBase.loadPackRange("/1", 0, 1);
                    GameCanvasBase.openPack("/1");
                    GameCanvasBase.closePack();
                    GameCanvasBase.loadStrings("UTF-8");

                    loadFontResources();
                    sprites = new Sprite[64];
                    fontSheets = new Sprite[2];

                    final boolean flag = false;
                    soundEnabled = false;
                    pauseTriggered = false;
                }

                if (phase == 1) {
                    // The boot state moves straight to the sound prompt on its first update.
                    changeState(3);
                }

                break;
            }

            case 2: {
                int phase = event;
                GameScreen game = this;
                int fill;
                int clampedFill;

                if (phase == 0) {
                    game.loadStep = 0;
                }

                if (phase == 1) {
                    // One load step runs per update, so the progress bar gets repainted between
                    // steps.
                    switch (game.loadStep) {
                        case 0:
                            needsRedraw = true;
                            GameCanvasBase.loadPackRange("/1", 0, 1);
                            break;

                        case 1:
                            GameCanvasBase.openPack("/5");

                            if (frameSprite == null) {
                                frameSprite = loadSprite(3, 1, false, false);
                            }

                            break;

                        case 2:
                            if (borderSprite == null) {
                                borderSprite = loadSprite(2, 1, true, true);
                            }

                            GameCanvasBase.closePack();
                            break;
                    }

                    game.loadStep++;

                    // From step 4 on, scrollPos = loadStep - 4 drives the progress bar, and
                    // runLoadStep performs the stage for that position.
                    if (game.loadStep >= 4) {
                        loadingStage = 0;
                        scrollPos = game.loadStep - 4;
                        game.runLoadStep();
                    }

                    // Leaving the loader needs three things together: more than 3000 of stateTime,
                    // no pending action, and loadStep at least 14 (scrollPos 10, a full bar).
                    if (stateTime > 3000 && !handlePendingAction() && game.loadStep >= 14) {
                        changeState(5);

                        playSound(0, 0, true);
                        actionReady = true;
                        game.updateState(3);
                    }
                }

                if (phase == 2) {
                    GameCanvasBase.setColor(0);
                    GameCanvasBase.fillRect(0, 0, GameCanvasBase.screenWidth(), GameCanvasBase.screenHeight());
                    // The bar is 174 wide at scrollPos 10 and clamped beyond that. Example:
                    // scrollPos 5 gives 87. The fill sits one pixel inside the frame, hence the
                    // offsets of 1 and size minus 2.
                    fill = 174 * scrollPos / 10;
                    clampedFill = fill > 174 ? 174 : fill;
                    GameCanvasBase.setColor(0xffffff);
                    GameCanvasBase.drawRect(33, 286, 174, 16);
                    GameCanvasBase.setColor(0x900000);
                    GameCanvasBase.fillRect(34, 287, clampedFill - 2, 14);
                }

                if (phase == 3) {
                    // The prompt sprite is dropped on leaving the loader.
                    askSprite = null;
                }

                break;
            }

            case 3: {
                int phase = event;
                GameScreen game = this;

                if (phase == 0) {
                    // Record and image load failures are ignored, so askSoundImage may stay null.
                    try {
                        loadRecord();

                        if (askSoundImage == null) {
                            askSoundImage = Image.createImage("/newAskSound.png");
                        }
                    } catch (Exception exception) {
                    }

                    GameCanvasBase.openPack("/5");
                    askSprite = loadSprite(0, 1, true, true);
                    GameCanvasBase.closePack();
                    loadSounds();
                    inputDelay = 1;
                    transitionTime = 0L;
                }

                if (phase == 1) {
                    // The sound prompt ignores keys for the first 15 frames. Mask 32768 turns
                    // sound on and plays a confirmation sample, while mask 65536 leaves it off.
                    if (frameCounter > 15 && !askDone) {
                        if (isKeyHeld(32768, false)) {
                            boolean flag = true;
                            soundEnabled = flag;

                            playSound(1, 1, false);

                            askDone = true;
                        } else if (isKeyHeld(65536, false)) {
                            boolean flag1 = false;
                            soundEnabled = flag1;

                            askDone = true;
                        }
                    }

                    if (askDone && !animDone) {
                        // Each update adds a fixed 62 to animTime. The loop consumes whole frame
                        // durations, so one update may advance several frames. It stops at the
                        // last frame of animation 0.
                        animTime += 62;

                        for (int duration = frameDuration(); animTime >= duration; duration = frameDuration()) {
                            animTime -= duration;

                            if (animFrameIndex < askSprite.frameCount(0) - 1) {
                                animFrameIndex++;
                            } else {
                                animDone = true;
                            }
                        }
                    }

                    if (askDone && animDone) {
                        // The loader (state 2) starts only after both the answer and the closing
                        // animation are done.
                        changeState(2);
                    }
                }

                if (phase == 2) {
                    if (!askDone) {
                        // During the first 15 frames the bottom 72 pixels (66 + 6) are clipped off
                        // the prompt image.
                        if (frameCounter < 15) {
                            GameCanvasBase.graphics.setColor(0);
                            GameCanvasBase.graphics.fillRect(0, 0, GameCanvasBase.screenWidth(), GameCanvasBase.screenHeight());
                            GameCanvasBase.graphics.setClip(0, 0, GameCanvasBase.screenWidth(), GameCanvasBase.screenHeight() - (66 + 6));
                            GameCanvasBase.graphics.drawImage(askSoundImage, GameCanvasBase.screenWidth() >> 1, GameCanvasBase.screenHeight() >> 1, 3);
                        } else {
                            GameCanvasBase.graphics.setColor(0);
                            GameCanvasBase.graphics.fillRect(0, 0, GameCanvasBase.screenWidth(), GameCanvasBase.screenHeight());
                            GameCanvasBase.graphics.setClip(0, 0, GameCanvasBase.screenWidth(), GameCanvasBase.screenHeight());
                            GameCanvasBase.graphics.drawImage(askSoundImage, GameCanvasBase.screenWidth() >> 1, GameCanvasBase.screenHeight() >> 1, 3);
                        }
                    } else {
                        askSprite.drawAnimationFrame(GameCanvasBase.graphics, 0, animFrameIndex, GameCanvasBase.screenWidth() >> 1, (GameCanvasBase.screenHeight() >> 1) + 14, 0);
                    }
                }

                if (phase == 3) {
                    askSoundImage = null;
                    askSprite = null;
                }

                break;
            }

            case 4:
                updateState(event);
                break;

            case 5: {
                int phase = event;
                GameScreen game = this;

                if (phase == 0) {
                    setSoftKeys(-1, -1, false);
                }

                if (phase == 1 && isKeyHeld(16416, false)) {
                    changeState(6);
                }

                if (phase == 2) {
                    if (titleSprite != null) {
                        titleSprite.drawFrame(GameCanvasBase.graphics, 0, 0, 120, 160, 0, 0, 0);
                    }

                    // Bit 512 of the millisecond clock flips every 512 ms, so the label shows for
                    // half of each 1024 ms cycle.
                    if ((System.currentTimeMillis() & 512L) != 0L) {
                        game.drawLabel(0, 0, GameCanvasBase.getString(63), GameCanvasBase.screenWidth() >> 1, GameCanvasBase.screenHeight() - 58, 3);
                    }
                }

                break;
            }

            case 6: {
                int phase = event;
                GameScreen game = this;

                if (phase != 0) {
                    if (phase == 3) {
                        // The main menu cursor is kept in slot 0 for the next visit.
                        savedCursors[0] = cursor;
                    }

                    if (phase != 1) {
                        if (phase == 2 &&
                                (needsRedraw || GameCanvasBase.interrupted)) {
                            drawTitleBackground();

                            if (!dialogShown && !overlayActive) {
                                frameSprite.drawFrame(GameCanvasBase.graphics, 0, 0, GameCanvasBase.screenWidth() >> 1, GameCanvasBase.screenHeight() >> 1, 0, 0, 0);
                                borderSprite.drawFrame(GameCanvasBase.graphics, 12, 0, 7, 7, 0, 0, 0);
                                fontSheets[0].drawText(GameCanvasBase.graphics, GameCanvasBase.getString(68), GameCanvasBase.screenWidth() >> 1, 12, 3);
                                drawList(GameCanvasBase.graphics, 170);
                                frameSprite.drawFrame(GameCanvasBase.graphics, 1, 0, GameCanvasBase.screenWidth() >> 1, GameCanvasBase.screenHeight() >> 1, 0, 0, 0);
                                GameCanvasBase.setClip(0, 0, GameCanvasBase.screenWidth(), GameCanvasBase.screenHeight());
                            }
                        }
                    } else {
                        // Debug flag 5 forces level 10 current and unlocked and sets unlockFlags
                        // to 127.
                        if (isDebugFlag(5)) {
                            currentLevel = 10;
                            unlockedLevel = 10;
                            unlockFlags = 127;
                        }

                        if (dialogAnswered) {
                            dialogAnswered = false;
                            transitionTime = 0L;
                            inputDelay = 1;

                            // A yes (choice 1) to dialog 64 leaves for the exit screen. A yes to
                            // dialog 88 wipes progress and plays the intro from level 0. The break
                            // leaves the whole state switch, so updateTransition is skipped, but
                            // drawDebug still runs.
                            if (messageId == 64 && dialogChoice == 1) {
                                stopSound();

                                changeState(168);
                                break;
                            } else if (messageId == 88 && dialogChoice == 1) {
                                introPending = true;

                                changeState(25);
                                resetProgress();

                                currentLevel = 0;
                                break;
                            }
                        } else {
                            navigateItems();

                            if (isKeyHeld(49184, false)) {
                                // Only the low 28 bits of a menu entry (mask 268435455) are
                                // compared with a string id. The top four bits are ignored.
                                if ((menuItems[cursor] & 268435455) == 69) {
                                    // Starting a new game over existing progress (or with debug
                                    // flag 5) first asks dialog 88. Without progress it starts the
                                    // intro directly from level 0.
                                    if (hasProgress() || isDebugFlag(5)) {
                                        transitionType = 2;
                                        startMessage(88, 0, true);
                                    } else {
                                        introPending = true;
                                        transitionType = 4;
                                        nextState = 25;
                                        currentLevel = 0;
                                        unlockedLevel = 0;
                                    }
                                } else if ((menuItems[cursor] & 268435455) == 73) {
                                    transitionType = 4;
                                    nextState = 7;
                                    returnState = 6;

                                    savedCursors[2] = 0;
                                } else if ((menuItems[cursor] & 268435455) == 74) {
                                    transitionType = 4;
                                    nextState = 15;
                                    returnState = 6;
                                } else if ((menuItems[cursor] & 268435455) == 76) {
                                    transitionType = 4;
                                    nextState = 14;
                                } else if ((menuItems[cursor] & 268435455) == 92) {
                                    transitionType = 4;
                                    nextState = 10;
                                } else if ((menuItems[cursor] & 268435455) == 78) {
                                    transitionType = 2;
                                    startMessage(64, 0, true);
                                } else if ((menuItems[cursor] & 268435455) == 70) {
                                    String go_url = "http://go.portal.example/gcomm1/portal/spchannel.do?url=http://games.portal.example/wap/s.do?j=3channel";

                                    // A failed platform request is ignored, and the application
                                    // exits either way.
                                    try {
                                        ((MIDlet) GloftSOUN.instance).platformRequest(go_url);
                                    } catch (Exception e) {
                                    }

                                    GameCanvasBase.exitApp();

                                } else if ((menuItems[cursor] & 268435455) == 154) {
                                    transitionType = 4;
                                    nextState = 21;
                                }
                            }
                        }

                        updateTransition(true);
                    }
                } else {
                    // On entry the main menu is rebuilt each time. Item 92 is disabled without
                    // saved progress, and item 154 is disabled until bit 0 of unlockFlags is set.
                    setList(0, mainMenuItems, 11);

                    if (!hasProgress()) {
                        setItemDisabled(92, true);
                    }

                    if ((unlockFlags & 1) == 0) {
                        setItemDisabled(154, true);
                    }

                    setSoftKeys(-1, 39, false);
                    gameCompleted = false;
                    comboCount = 0;
                    // Returning to the main menu resets combo and difficulty for the next game.
                    difficulty = 1;
                    inputDelay = 1;
                    transitionTime = 0L;
                    needsRedraw = true;
                    refreshList();
                }

                break;
            }

            case 7: {
                int phase = event;
                GameScreen game = this;

                if (phase == 0) {
                    optionCursor = 0;
                    setSoftKeys(41, 39, false);
                    needsRedraw = true;
                }

                if (phase == 3) {
                    // Leaving the options screen always writes the record, so sound changes
                    // persist.
                    saveRecord();
                }

                if (phase == 1) {
                    int lastOption = 2;

                    // The options screen normally has rows 0..2, with row 2 the progress reset.
                    // When opened from the pause menu (returnState 11), or with no level unlocked,
                    // only rows 0..1 exist. The paint code repeats this test and must stay in
                    // step.
                    if (returnState == 11 || unlockedLevel <= 0) {
                        lastOption = 1;
                    }

                    if (dialogAnswered) {
                        dialogAnswered = false;
                        transitionTime = 0L;
                        inputDelay = 1;

                        // After a confirmed reset, progress is wiped and saved, then a plain
                        // notice (string 89) is shown. Its messageId of -1 matches no confirm
                        // branch, so closing it does nothing further.
                        if (messageId == 88 && dialogChoice == 1) {
                            resetProgress();
                            saveRecord();

                            String text = GameCanvasBase.getString(89);
                            dialogMode = 0;
                            messageId = -1;
                            messageText = text;
                            currentText = fontSheets[0].wrapText(messageText, 219);
                            fontSheets[0].measureText(currentText);

                            dialogTextHeight = Sprite.lastTextHeight();
                            needsRedraw = true;
                            dialogShown = true;
                            optionCursor = 0;
                        }
                    } else {
                        if (isKeyHeld(1028, false)) {
                            optionCursor--;

                            if (optionCursor < 0) {
                                optionCursor = lastOption;
                            }

                            needsRedraw = true;
                        }

                        if (isKeyHeld(2304, false)) {
                            optionCursor++;

                            if (optionCursor > lastOption) {
                                optionCursor = 0;
                            }

                            needsRedraw = true;
                        }

                        if (isKeyHeld(65536, false)) {
                            transitionType = 4;
                            nextState = returnState;

                            // Going back to the main menu restarts the looping title sound only if
                            // sound is on and nothing is already playing.
                            if (nextState == 6 && soundEnabled && !isSoundPlaying()) {
                                playSound(0, 0, true);
                            }
                        }

                        switch (optionCursor) {
                            case 0:
                                if (isKeyHeld(8256, false) || isKeyHeld(4112, false) || isKeyHeld(32768, false)) {
                                    needsRedraw = true;

                                    // Current sound is stopped before the toggle. When sound has
                                    // just been switched on, sample 12 plays as feedback.
                                    stopSound();

                                    boolean toggled = !soundEnabled;
                                    soundEnabled = toggled;

                                    if (soundEnabled) {
                                        playSound(1, 12, false);
                                    }
                                }

                                break;

                            case 1:
                                if (isKeyHeld(8256, false) || isKeyHeld(4112, false) || isKeyHeld(0x8000, false)) {
                                    needsRedraw = true;

                                    vibrationEnabled = !vibrationEnabled;
                                    vibrate(300);
                                    // Vibration changes are saved immediately, and a vibration of
                                    // 300 is played as feedback. Other settings are saved when
                                    // leaving the screen.
                                    saveRecord();

                                }

                                break;

                            case 2:
                                if (isKeyHeld(49184, false)) {
                                    needsRedraw = true;
                                    resetRequested = true;
                                    transitionType = 2;
                                    startMessage(88, 0, true);
                                }

                                break;
                        }

                        updateTransition(true);
                    }
                }

                if (phase == 2 &&
                        (needsRedraw || GameCanvasBase.interrupted)) {
                    drawTitleBackground();

                    if (!dialogShown) {
                        frameSprite.drawFrame(GameCanvasBase.graphics, 0, 0, GameCanvasBase.screenWidth() >> 1, GameCanvasBase.screenHeight() >> 1, 0, 0, 0);
                        borderSprite.drawFrame(GameCanvasBase.graphics, 12, 0, 7, 7, 0, 0, 0);
                        fontSheets[0].setPalette(0);
                        fontSheets[0].drawText(GameCanvasBase.graphics, GameCanvasBase.getString(73), GameCanvasBase.screenWidth() >> 1, 12, 3);
                        fontSheets[0].setPalette(4);
                        fontSheets[0].drawText(GameCanvasBase.graphics, GameCanvasBase.getString(52), GameCanvasBase.screenWidth() >> 1, GameListener.OPTION_LABEL_Y[0], 3);
                        fontSheets[0].drawText(GameCanvasBase.graphics, GameCanvasBase.getString(87), GameCanvasBase.screenWidth() >> 1, GameListener.OPTION_LABEL_Y[1], 3);

                        int lastOption = 2;

                        if (returnState == 11 || unlockedLevel <= 0) {
                            lastOption = 1;
                        }

                        for (int option = 0; option <= lastOption; option++) {
                            String s = null;

                            if (option == 0) {
                                s = "<  " + (soundEnabled ? GameCanvasBase.getString(59) : GameCanvasBase.getString(60)) + "  >";
                            } else if (option == 1) {
                                s = "<  " + (vibrationEnabled ? GameCanvasBase.getString(59) : GameCanvasBase.getString(60)) + "  >";
                            } else if (option == 2) {
                                s = GameCanvasBase.getString(86);

                                if (returnState == 11) {
                                    break;
                                }
                            }

                            fontSheets[0].setPalette(0);

                            if (option == optionCursor) {
                                fontSheets[0].setPalette(1);
                            }

                            fontSheets[0].drawText(GameCanvasBase.graphics, s, GameCanvasBase.screenWidth() >> 1, GameListener.OPTION_VALUE_Y[option], 3);
                        }

                        GameCanvasBase.setClip(0, 0, GameCanvasBase.screenWidth(), GameCanvasBase.screenHeight());
                    }
                }

                break;
            }

            case 10: {
                int phase = event;
                GameScreen game = this;

                if (phase != 0) {
                    if (phase != 1) {
                        if (phase == 2 &&
                                (needsRedraw || GameCanvasBase.interrupted)) {
                            drawTitleBackground();
                            drawTabs();

                            GameCanvasBase.setClip(0, 0, GameCanvasBase.screenWidth(), GameCanvasBase.screenHeight());
                        }
                    } else {
                        game.handleInput();

                        if (isKeyHeld(49184, false) && canAdvance) {
                            // Confirm only acts while canAdvance is set. It maps the cursor to a
                            // level and opens that level's intro.
                            currentLevel = levelForCursor(cursor);
                            transitionType = 4;
                            nextState = 22;
                        }

                        if (isKeyHeld(65536, false)) {
                            changeState(6);
                        }

                        updateTransition(true);
                    }
                } else {
                    setSoftKeys(41, 39, false);

                    inputDelay = 1;
                    transitionTime = 0L;

                    // The row and column of the current level are restored, and the unlocked
                    // level's row is kept in lastRow before the menu is built.
                    selectedRow = findMenuRow(currentLevel);
                    savedCursors[8] = findMenuColumn(currentLevel);

                    lastRow = findMenuRow(unlockedLevel);

                    buildLevelMenu();

                    needsRedraw = true;
                }

                break;
            }

            case 11: {
                int phase = event;
                GameScreen game = this;

                if (phase == 0) {
                    setList(5, pauseMenuItems, 11);
                    setSoftKeys(41, 39, false);

                    inputDelay = 1;
                    transitionTime = 0L;

                    stopSound();
                    // Sound is stopped on entering the pause menu, and busy stays true until
                    // leaving it.
                    onSoundStop(0);

                    busy = true;
                    needsRedraw = true;
                }

                if (phase == 3) {
                    // Leaving toward gameplay through nextState 13 resets the saved pause cursor
                    // to the top. Any other exit keeps the current row for the next visit.
                    if (nextState == 13) {
                        savedCursors[5] = 0;
                    } else {
                        savedCursors[5] = cursor;
                    }

                    busy = false;
                }

                if (phase != 1) {
                    if (phase == 2 &&
                            (needsRedraw || GameCanvasBase.interrupted)) {
                        drawGameScene();

                        if (!dialogShown) {
                            int outlineColor = -1;

                            // The overlay opens from the centre over 300 units of transitionTime.
                            // Example: width 240 at transitionTime 150 gives openWidth 120 and
                            // barX 60. The product is computed as long before the cast.
                            int openWidth = (int) (GameCanvasBase.screenWidth() * transitionTime / 300L);
                            barX = GameCanvasBase.screenWidth() - openWidth >> 1;
                            barWidth = openWidth;

                            GameCanvasBase.setClip(barX, 0, barWidth, GameCanvasBase.screenHeight());
                            fillBuffer(0x80ffffff);
                            fillTiledArea(10, 40, 220, 260);
                            GameCanvasBase.setColor(outlineColor);
                            GameCanvasBase.drawRect(10, 40, 220, 260);
                            frameSprite.drawFrame(GameCanvasBase.graphics, 0, 0, GameCanvasBase.screenWidth() >> 1, GameCanvasBase.screenHeight() >> 1, 0, 0, 0);
                            borderSprite.drawFrame(GameCanvasBase.graphics, 12, 0, 7, 7, 0, 0, 0);
                            fontSheets[0].drawText(GameCanvasBase.graphics, GameCanvasBase.getString(90), GameCanvasBase.screenWidth() >> 1, 12, 3);
                            drawList(GameCanvasBase.graphics, 170);

                            GameCanvasBase.setClip(0, 0, GameCanvasBase.screenWidth(), GameCanvasBase.screenHeight());
                        }
                    }
                } else {
                    if (dialogAnswered) {
                        dialogAnswered = false;
                        transitionTime = 0L;
                        inputDelay = 1;

                        // Dialog 95 quits to the main menu through state 4 with loadMode 2. Dialog
                        // 230 restarts the level. Dialog 64 goes to the exit screen. Any other
                        // answer only resets the delay.
                        if (messageId == 95 && dialogChoice == 1) {
                            loadMode = 2;
                            nextState = 6;

                            locked = false;

                            changeState(4);
                        } else if (messageId == 230 && dialogChoice == 1) {
                            startLevel();

                            changeState(13);
                        } else if (messageId == 64 && dialogChoice == 1) {
                            stopSound();
                            changeState(168);
                        }
                    } else {
                        // Pause menu input is ignored until inputDelay is back to 0. It is set to
                        // 1 on entry and after each dialog answer.
                        if (inputDelay == 0) {
                            navigateItems();

                            if (isKeyHeld(49184, false)) {
                                if ((menuItems[cursor] & 268435455) == 93) {
                                    resumeRequested = true;
                                    transitionType = 4;
                                    nextState = 13;

                                    // Pending keys are cleared so the confirm press is not also
                                    // read by gameplay after resuming.
                                    clearKeys(-1);
                                } else if ((menuItems[cursor] & 268435455) == 94) {
                                    transitionType = 2;
                                    startMessage(230, 0, true);
                                } else if ((menuItems[cursor] & 268435455) == 73) {
                                    transitionType = 4;
                                    nextState = 7;
                                    returnState = 11;
                                } else if ((menuItems[cursor] & 268435455) == 74) {
                                    transitionType = 4;
                                    nextState = 15;
                                    returnState = 11;
                                } else if ((menuItems[cursor] & 268435455) == 68) {
                                    transitionType = 2;
                                    startMessage(95, 0, true);
                                } else if ((menuItems[cursor] & 268435455) == 78) {
                                    transitionType = 2;
                                    startMessage(64, 0, true);
                                }
                            } else if (isKeyHeld(65536, false)) {
                                resumeRequested = true;
                                transitionType = 4;
                                nextState = 13;
                            }
                        }

                        updateTransition(true);
                    }
                }

                break;
            }

            case 13: {
                int phase = event;
                GameScreen game = this;

                if (phase != 0) {
                    if (phase != 1) {
                        if (phase == 2) {
                            drawGameScene();
                        }
                    } else {
                        GameScreen current = game;

                        if (scriptRunning) {
                            updateScript();
                        }

                        switch (cameraMode) {
                            case 0:
                                updateCamera(false);
                                break;

                            case 1:
                                // The script target is 8.8 fixed point, so >> 8 keeps whole
                                // pixels. X snaps straight to the target, while Y only moves by
                                // the damped step of the remaining distance each update.
                                cameraX = scriptCameraX >> 8;
                                cameraY += dampStep((scriptCameraY >> 8) - cameraY);
                                break;
                        }

                        // The horizontal bound is skipped while the actor at currentActorIndex has
                        // the lock or special flag, letting the camera leave the X range. Vertical
                        // bounds always apply.
                        if (!hasLockFlag(currentActorIndex) && !hasSpecialFlag(currentActorIndex)) {
                            cameraX = clamp(cameraX, boundMinX, boundMaxX);
                        }

                        cameraY = clamp(cameraY, boundMinY, boundMaxY);

                        // background layer scrolls in proportion to the camera
                        Entity.setLayerPosition(0, cameraX * backgroundScrollWidth / mapScrollWidth, cameraY * backgroundScrollHeight / mapScrollHeight);

                        Entity.setLayerPosition(1, cameraX, cameraY);
                        Entity.setLayerPosition(2, cameraX, cameraY);

                        // + binds tighter than <<, so each edge is shifted after the add. The
                        // visible area is 240 by 320 pixels. Example: cameraX 100 gives left 25600
                        // and right 340 << 8 = 87040.
                        viewRect[0] = cameraX << 8;
                        viewRect[1] = cameraY << 8;
                        viewRect[2] = cameraX + 240 << 8;
                        viewRect[3] = cameraY + 320 << 8;

                        // Same shape as viewRect, padded by 168 pixels. Left and top go negative
                        // near the map origin. Example: cameraX 100 gives (100 - 168) << 8 =
                        // -17408.
                        activeRect[0] = cameraX - 168 << 8;
                        activeRect[1] = cameraY - 168 << 8;
                        activeRect[2] = cameraX + 240 + 168 << 8;
                        activeRect[3] = cameraY + 320 + 168 << 8;

                        // Actors are ticked before the list is compacted, so entries dropped
                        // during the tick are gone before the next paint.
                        tickActors();

                        compactActorList();

                        // && binds tighter than ||. Gameplay pauses on key mask 32768, or on the
                        // first interruption while pauseTriggered is still false, and never while
                        // a script runs. The pause list always reopens at its first row.
                        if ((isKeyHeld(32768, false) || GameCanvasBase.interrupted && !pauseTriggered) && !scriptRunning) {
                            pauseTriggered = true;
                            savedCursors[5] = 0;

                            changeState(11);
                        }
                    }
                } else {
                    // Entering gameplay drops the title sprite and stops sound before the level is
                    // prepared with loadMode 5.
                    titleSprite = null;
                    setSoftKeys(-2, -1, false);
                    stopSound();
                    onSoundStop(0);
                    loadMode = 5;
                    prepareLevel();
                }

                break;
            }

            case 14: {
                int phase = event;
                GameScreen game = this;
                boolean fromSplash;
                boolean creditsFlag;

                if (phase == 0) {
                    // The about text is strings 137 and 138 joined, with the MIDlet-Version
                    // property substituted in.
                    currentText = GameCanvasBase.getString(137) + GameCanvasBase.getString(138);

                    String version = GameCanvasBase.midlet.getAppProperty("MIDlet-Version");
                    currentText = formatString(currentText, new String[]{version});

                    splashFinished = false;
                    fromSplash = splashFinished;

                    if (fromSplash) {
                        setSoftKeys(-1, 43, false);
                    } else {
                        setSoftKeys(41, -1, false);
                    }

                    fontSheets[1].measureText(currentText);
                    textHeight = Sprite.lastTextHeight();

                    scrollPos = GameCanvasBase.screenHeight() - 60;

                    needsRedraw = true;

                    creditsFlag = false;
                    game.showCredits = creditsFlag;
                }

                if (phase == 1) {
                    // The scroll step is 2 by default, 4 while mask 2304 is held, and -2
                    // (scrolling back) while mask 1028 is held. Passing true reads these keys as
                    // held rather than newly pressed.
                    int step = 2;

                    if (isKeyHeld(65536, false) && !splashFinished) {
                        transitionType = 4;
                        nextState = 6;

                        playSound(0, 0, true);
                    } else if (isKeyHeld(2304, true)) {
                        step = 4;
                    } else if (isKeyHeld(1028, true)) {
                        step = -2;
                    } else if (splashFinished && isKeyHeld(32768, false)) {
                        boolean show = true;
                        game.showCredits = show;
                    }

                    // Text scrolls up until its bottom passes y 60, then restarts at screenHeight
                    // - 60. Example: height 320 with text 500 tall starts at 260 and wraps once
                    // scrollPos reaches -440.
                    if (scrollPos + textHeight > 60) {
                        scrollPos -= step;
                    } else {
                        scrollPos = GameCanvasBase.screenHeight() - 60;
                    }

                    updateTransition(true);
                }

                if (phase == 2) {
                    if (needsRedraw || GameCanvasBase.interrupted) {
                        GameCanvasBase.setClip(0, 0, GameCanvasBase.screenWidth(), GameCanvasBase.screenHeight());
                    }

                    drawTitleBackground();
                    frameSprite.drawFrame(GameCanvasBase.graphics, 0, 0, GameCanvasBase.screenWidth() >> 1, GameCanvasBase.screenHeight() >> 1, 0, 0, 0);
                    borderSprite.drawFrame(GameCanvasBase.graphics, 12, 0, 7, 7, 0, 0, 0);

                    if (game.showCredits) {
                        GameCanvasBase.setClip(0, 60, GameCanvasBase.screenWidth(), GameCanvasBase.screenHeight() - 120);
                        currentText = GameCanvasBase.getString(232);
                        currentText = fontSheets[1].wrapText(currentText, 220);
                        fontSheets[1].measureText(currentText);
                        textHeight = Sprite.lastTextHeight();
                        fontSheets[1].setPalette(0);
                        fontSheets[1].drawTextBold(GameCanvasBase.graphics, currentText, GameCanvasBase.screenWidth() >> 1, (GameCanvasBase.screenHeight() - textHeight >> 1) - 5, 3);
                        currentText = GameCanvasBase.getString(233);
                        currentText = fontSheets[1].wrapText(currentText, 220);
                        fontSheets[1].measureText(currentText);
                        textHeight = Sprite.lastTextHeight();
                        fontSheets[1].setPalette(0);
                        fontSheets[1].drawTextBold(GameCanvasBase.graphics, currentText, GameCanvasBase.screenWidth() >> 1, (GameCanvasBase.screenHeight() + textHeight >> 1) + 5, 3);
                        GameCanvasBase.setClip(0, 0, GameCanvasBase.screenWidth(), GameCanvasBase.screenHeight());
                        // The credits view draws two texts, one just above and one just below the
                        // screen centre. The break skips the scrolling about-text below.
                        break;
                    }

                    fontSheets[0].drawText(GameCanvasBase.graphics, GameCanvasBase.getString(76), GameCanvasBase.screenWidth() >> 1, 12, 3);
                    // The clip keeps the text out of the top and bottom 60-pixel bands.
                    GameCanvasBase.setClip(0, 60, GameCanvasBase.screenWidth(), GameCanvasBase.screenHeight() - 120);
                    fontSheets[1].setPalette(0);
                    fontSheets[1].drawText(GameCanvasBase.graphics, currentText, GameCanvasBase.screenWidth() >> 1, scrollPos, 17);
                    GameCanvasBase.setClip(0, 0, GameCanvasBase.screenWidth(), GameCanvasBase.screenHeight());
                }

                break;
            }

            case 15: {
                int phase = event;

                if (phase == 0) {
                    helpPage = 0;
                    helpSection = 0;

                    setSoftKeys(41, 43, false);

                    needsRedraw = true;
                }

                if (phase == 1) {
                    if (isKeyHeld(65536, false)) {
                        changeState(returnState);
                    }

                    if (isKeyHeld(4112, false)) {
                        helpPage--;

                        // Six help pages, 0..5, wrap in both directions.
                        if (helpPage < 0) {
                            helpPage = 5;
                        }

                        needsRedraw = true;
                    }

                    if (isKeyHeld(8256, false) || isKeyHeld(49184, false)) {
                        helpPage++;

                        if (helpPage > 5) {
                            helpPage = 0;
                        }

                        needsRedraw = true;
                    }

                    helpSection = 0;

                    // Page to section: page 0 is section 0, page 1 is section 1, pages 2-3 are
                    // section 2, pages 4-5 are section 3. The strings drawn are 185 + section and
                    // 189 + page.
                    if (helpPage > 3) {
                        helpSection = 3;
                    } else if (helpPage > 1) {
                        helpSection = 2;
                    } else if (helpPage > 0) {
                        helpSection = 1;
                    }
                }

                if (phase == 2 && (needsRedraw || GameCanvasBase.interrupted)) {
                    drawTitleBackground();
                    frameSprite.drawFrame(GameCanvasBase.graphics, 0, 0, GameCanvasBase.screenWidth() >> 1, GameCanvasBase.screenHeight() >> 1, 0, 0, 0);
                    borderSprite.drawFrame(GameCanvasBase.graphics, 12, 0, 7, 7, 0, 0, 0);
                    fontSheets[0].setPalette(0);
                    fontSheets[0].drawText(GameCanvasBase.graphics, GameCanvasBase.getString(74), GameCanvasBase.screenWidth() >> 1, 12, 3);
                    fontSheets[0].setPalette(4);
                    fontSheets[0].drawText(GameCanvasBase.graphics, GameCanvasBase.getString(185 + helpSection), GameCanvasBase.screenWidth() >> 1, 50, 3);
                    fontSheets[0].setPalette(0);
                    fontSheets[0].drawTextBold(GameCanvasBase.graphics, GameCanvasBase.getString(189 + helpPage), GameCanvasBase.screenWidth() >> 1, 82, 17);
                    String pageText = "( " + (helpPage + 1) + " / " + 6 + " )";
                    fontSheets[0].setPalette(4);
                    fontSheets[0].drawText(GameCanvasBase.graphics, pageText, GameCanvasBase.screenWidth() >> 1, GameCanvasBase.screenHeight() - 25, 17);
                }

                break;
            }

            case 18: {
                int phase = event;
                GameScreen game = this;
                boolean improved;

                if (phase == 0) {
                    setSoftKeys(47, 43, false);

                    inputDelay = 1;
                    transitionTime = 0L;

                    // Time bonus is a full 10000 at or under par. Past par it loses 100 for each
                    // whole 1000 units of levelTime, with the remainder dropped. Example: 25500
                    // over par gives 25 * 100 = 2500 off, so 7500. parTimes is indexed by
                    // currentLevel, so a level must be selected (not -1) before this state is
                    // entered.
                    if (levelTime <= parTimes[currentLevel]) {
                        timeBonus = 10000;
                    } else {
                        timeBonus = (int) (10000L - (levelTime - parTimes[currentLevel]) / 1000L * 100L);
                    }

                    if (timeBonus < 2000) {
                        timeBonus = 2000;
                    }

                    // Energy tiers use stats[13]: above 120 gives 5000, 101..120 gives 4500,
                    // 91..100 gives 4000. At 90 and below the bonus drops 500 per started step of
                    // 10, counting the first step at 90 itself. Examples: 90 and 85 give 3500, 75
                    // gives 3000, 10 gives -500, which the floor below turns into 0.
                    if (Actor.player.stats[13] > 120) {
                        energyBonus = 5000;
                    } else if (Actor.player.stats[13] > 100 && Actor.player.stats[13] <= 120) {
                        energyBonus = 4500;
                    } else if (Actor.player.stats[13] > 90 && Actor.player.stats[13] <= 100) {
                        energyBonus = 4000;
                    } else {
                        energyBonus = 4000 - ((90 - Actor.player.stats[13]) / 10 + 1) * 500;
                    }

                    if (energyBonus < 0) {
                        energyBonus = 0;
                    }

                    // Each primary pickup is worth 300 and each secondary 200. Example: 20 and 15
                    // give 6000 + 3000 = 9000. The result is capped at 10000, and forced to 10000
                    // whenever hasSpecialFlag(currentLevel) holds.
                    pickupBonus = primaryPickups * 300 + secondaryPickups * 200;

                    if (pickupBonus > 10000 || hasSpecialFlag(currentLevel)) {
                        pickupBonus = 10000;
                    }

                    // Total ranges from 2000 (time floor, no pickups, no energy) to 25000. Rank 4
                    // needs 17000, rank 3 needs 10000 and rank 2 needs 5000; anything lower is
                    // rank 1. Example: 7500 + 9000 + 3000 = 19500 gives rank 4.
                    totalScore = timeBonus + pickupBonus + energyBonus;

                    if (totalScore >= 17000) {
                        rank = 4;
                    } else if (totalScore >= 10000 && totalScore < 17000) {
                        rank = 3;
                    } else if (totalScore >= 5000 && totalScore < 10000) {
                        rank = 2;
                    } else {
                        rank = 1;
                    }

                    improved = false;

                    // The stored best rank only ever rises. The record is written only when this
                    // run beats it, so replaying for a lower rank costs no save.
                    if (rank > bestRanks[currentLevel]) {
                        bestRanks[currentLevel] = rank;
                        improved = true;
                    }

                    if (improved) {
                        saveRecord();
                    }

                    needsRedraw = true;

                    busy = true;

                    playSound(0, 11, false);
                }

                if (phase == 3) {
                    busy = false;

                    stopSound();
                    onSoundStop(0);
                }

                if (phase == 1) {
                    if (inputDelay == 0) {
                        if (isKeyHeld(49184, false)) {
                            game.advanceLevel();
                        } else if (isKeyHeld(65536, false)) {
                            // loadMode and nextState are set before entering state 4, which
                            // delegates to updateState.
                            loadMode = 2;
                            nextState = 6;

                            changeState(4);
                        }
                    }

                    updateTransition(true);
                }

                if (phase == 2) {
                    if (needsRedraw || GameCanvasBase.interrupted) {
                        drawGameScene();

                        int openWidth = (int) (GameCanvasBase.screenWidth() * transitionTime / 300L);
                        GameCanvasBase.setClip(GameCanvasBase.screenWidth() - openWidth >> 1, 0, openWidth, GameCanvasBase.screenHeight());

                        fillBuffer(0x90000000);
                        fillTiledArea(0, 100, 239, 120);
                        GameCanvasBase.setColor(-1);
                        GameCanvasBase.drawRect(0, 100, 239, 120);
                        GameCanvasBase.drawLine(0, 120, 239, 120);
                        fontSheets[0].drawTextBold(GameCanvasBase.graphics, GameCanvasBase.getString(157), GameCanvasBase.screenWidth() >> 1, 110, 3);
                        fontSheets[0].drawText(GameCanvasBase.graphics, GameCanvasBase.getString(158), 18, 130, 4);
                        fontSheets[0].drawText(GameCanvasBase.graphics, GameCanvasBase.getString(159), 18, 150, 4);
                        fontSheets[0].drawText(GameCanvasBase.graphics, GameCanvasBase.getString(160), 18, 170, 4);
                        fontSheets[0].drawText(GameCanvasBase.graphics, GameCanvasBase.getString(161), 18, 190, 4);
                        fontSheets[0].drawText(GameCanvasBase.graphics, formatThousands("" + timeBonus), GameCanvasBase.screenWidth() - 40, 130, 8);
                        fontSheets[0].drawText(GameCanvasBase.graphics, formatThousands("" + pickupBonus), GameCanvasBase.screenWidth() - 40, 150, 8);
                        fontSheets[0].drawText(GameCanvasBase.graphics, formatThousands("" + energyBonus), GameCanvasBase.screenWidth() - 40, 170, 8);
                        fontSheets[0].drawText(GameCanvasBase.graphics, formatThousands("" + totalScore), GameCanvasBase.screenWidth() - 40, 190, 8);
                        fontSheets[0].setPalette(4);
                        // rankNames is read back to front: rank 4 reads entry 0 and rank 1 reads
                        // entry 3. The array needs at least four entries.
                        fontSheets[0].drawText(GameCanvasBase.graphics, rankNames[4 - rank], (GameCanvasBase.screenWidth() >> 1) + 100, 190, 4);
                    }
                }

                break;
            }

            case 19: {
                int phase = event;
                GameScreen game = this;

                if (phase == 0) {
                    setSoftKeys(41, 39, false);

                    inputDelay = 1;
                    transitionTime = 0L;

                    busy = true;
                    needsRedraw = true;

                    transitionType = 2;

                    // The continue dialog defaults to choice 1. Choice 1 restarts the level in
                    // gameplay, choice 0 returns to the main menu through state 4.
                    String text = GameCanvasBase.getString(162) + GameCanvasBase.getString(230);

                    int mode = 1;

                    int defaultChoice = 1;

                    dialogMode = mode;
                    hasDialogText = true;
                    messageId = -1;
                    messageText = text;
                    dialogChoice = defaultChoice;

                    currentText = fontSheets[0].wrapText(messageText, 219);

                    fontSheets[0].measureText(currentText);

                    dialogTextHeight = Sprite.lastTextHeight();
                    needsRedraw = true;
                }

                if (phase == 1) {
                    if (dialogAnswered) {
                        dialogAnswered = false;
                        transitionTime = 0L;
                        inputDelay = 1;

                        if (dialogChoice == 1) {
                            busy = false;

                            startLevel();

                            changeState(13);
                            break;
                        } else if (dialogChoice == 0) {
                            loadMode = 2;
                            nextState = 6;

                            changeState(4);
                        }
                    }

                    updateTransition(true);
                }

                if (phase == 2 &&
                        (needsRedraw || GameCanvasBase.interrupted)) {
                    drawGameScene();
                }

                break;
            }

            case 21:
                updateLevelMap(event);
                break;

            case 22: {
                int phase = event;
                GameScreen game = this;

                if (phase == 0) {
                    // The level intro uses string 173 + currentLevel, wrapped to 168 pixels.
                    currentText = GameCanvasBase.getString(173 + currentLevel);
                    currentText = fontSheets[0].wrapText(currentText, 168);

                    fontSheets[0].measureText(currentText);
                    textHeight = Sprite.lastTextHeight();

                    setSoftKeys(-1, -1, false);
                    scrollPos = GameCanvasBase.screenHeight() - 60;

                    refreshList();

                    needsRedraw = true;
                }

                if (phase == 1) {
                    int step = 1;

                    // Mask 16416 skips the intro and enters gameplay with transitionType 1 and
                    // loadMode 1.
                    if (isKeyHeld(16416, false)) {
                        transitionType = 1;
                        nextState = 13;

                        loadMode = 1;
                    } else if (isKeyHeld(2304, true)) {
                        step = 2;
                    } else if (isKeyHeld(1028, true)) {
                        step = -1;
                    }

                    if (scrollPos + textHeight > 60) {
                        scrollPos -= step;
                    } else {
                        scrollPos = GameCanvasBase.screenHeight() - 60;
                    }

                    // Text that fits within the 120-pixel-shorter window is pinned at the vertical
                    // centre and drawn centred (anchor 3). Longer text scrolls with its top at
                    // scrollPos (anchor 17).
                    if (textHeight <= GameCanvasBase.screenHeight() - 120) {
                        scrollPos = GameCanvasBase.screenHeight() >> 1;
                    }

                    updateTransition(true);
                }

                if (phase == 2) {
                    drawTitleBackground();
                    frameSprite.drawFrame(GameCanvasBase.graphics, 0, 0, GameCanvasBase.screenWidth() >> 1, GameCanvasBase.screenHeight() >> 1, 0, 0, 0);
                    borderSprite.drawFrame(GameCanvasBase.graphics, 12, 0, 7, 7, 0, 0, 0);
                    fontSheets[0].drawText(GameCanvasBase.graphics, GameCanvasBase.getString(levelTitleIds[currentLevel]), (GameCanvasBase.screenWidth() >> 1) + 5, 12, 3);
                    GameCanvasBase.setClip(0, 60, GameCanvasBase.screenWidth(), GameCanvasBase.screenHeight() - 120);
                    fontSheets[0].setPalette(5);

                    if (textHeight <= GameCanvasBase.screenHeight() - 120) {
                        fontSheets[0].drawText(GameCanvasBase.graphics, currentText, GameCanvasBase.screenWidth() >> 1, scrollPos, 3);
                    } else {
                        fontSheets[0].drawText(GameCanvasBase.graphics, currentText, GameCanvasBase.screenWidth() >> 1, scrollPos, 17);
                    }

                    GameCanvasBase.setClip(0, 0, GameCanvasBase.screenWidth(), GameCanvasBase.screenHeight());

                    if (!dialogShown && (System.currentTimeMillis() & 512L) != 0L) {
                        game.drawLabel(0, 0, GameCanvasBase.getString(63), GameCanvasBase.screenWidth() >> 1, GameCanvasBase.screenHeight() - 18, 3);
                    }
                }

                break;
            }

            case 23:
                runMenuStep(event);
                break;

            case 24:
                break;

            case 25: {
                int phase = event;

                if (phase == 0) {
                    setSoftKeys(-1, 44, false);
                    introPending = false;

                    // Pack entry 8 of "/12" is read before task 3 starts.
                    GameCanvasBase.openPack("/12");
                    compressedLevels = GameCanvasBase.readPackEntry(8);

                    startTask(3);

                    // The story line starts just past the right edge and moves 4 pixels left per
                    // update.
                    storyScrollX = GameCanvasBase.screenWidth();

                    fontSheets[1].measureText(GameCanvasBase.getString(172));
                    storyTextWidth = Sprite.lastTextWidth();
                }

                if (phase == 1) {
                    cameraY = 0;
                    cameraX = 0;

                    if (scriptRunning) {
                        updateScript();
                    }

                    storyScrollX -= 4;

                    // && binds tighter than ||. The story ends once the script has stopped and the
                    // text has fully left the left edge, or at once on key mask 32768. Example: a
                    // 240-wide screen with 600-wide text needs (240 + 600) / 4 = 210 updates.
                    if (!scriptRunning && storyScrollX <= -storyTextWidth || isKeyHeld(32768, false)) {
                        changeState(22);
                    }
                }

                if (phase == 3) {
                    // Leaving the story resets the load stage.
                    resetForLoadStage();
                }

                if (phase == 2) {
                    GameCanvasBase.setColor(0);
                    GameCanvasBase.fillRect(0, 0, GameCanvasBase.screenWidth(), GameCanvasBase.screenHeight());
                    // The task objects are clipped to a 202-pixel band starting at y 53.
                    GameCanvasBase.setClip(0, 53, GameCanvasBase.screenWidth(), 202);

                    paintTaskObjects();

                    GameCanvasBase.setClip(0, 0, GameCanvasBase.screenWidth(), GameCanvasBase.screenHeight());

                    frameSprite.drawFrame(GameCanvasBase.graphics, 2, 0, GameCanvasBase.screenWidth() >> 1, GameCanvasBase.screenHeight() >> 1, 0, 0, 0);
                    frameSprite.drawFrame(GameCanvasBase.graphics, 3, 0, GameCanvasBase.screenWidth() >> 1, GameCanvasBase.screenHeight() >> 1, 0, 0, 0);
                    borderSprite.drawFrame(GameCanvasBase.graphics, 12, 0, 5, 43, 0, 0, 0);

                    fontSheets[1].drawText(GameCanvasBase.graphics, GameCanvasBase.getString(172), storyScrollX, 280, 20);
                }

                break;
            }

            case 26:
                updateLevelIntro(event);
                break;

            case 27: {
                int phase = event;
                GameScreen game = this;

                if (phase != 0) {
                    if (phase != 1) {
                        if (phase == 2 &&
                                (needsRedraw || GameCanvasBase.interrupted)) {
                            drawTitleBackground();

                            if (!dialogShown) {
                                drawTitleBackground();

                                frameSprite.drawFrame(GameCanvasBase.graphics, 0, 0, GameCanvasBase.screenWidth() >> 1, GameCanvasBase.screenHeight() >> 1, 0, 0, 0);
                                borderSprite.drawFrame(GameCanvasBase.graphics, 12, 0, 7, 7, 0, 0, 0);

                                int titleId = 212;

                                if (gameOver) {
                                    titleId = 213;
                                }

                                fontSheets[0].drawText(GameCanvasBase.graphics, GameCanvasBase.getString(titleId), (GameCanvasBase.screenWidth() >> 1) + 10, 11, 3);
                                fontSheets[0].setPalette(5);

                                String timeLine = GameCanvasBase.getString(214) + "    " + formatElapsedOrDash(finalTime);

                                fontSheets[0].drawText(GameCanvasBase.graphics, timeLine, 20, 52, 6);

                                String scoreLine;

                                // With no placed slot, or after game over, string 231 replaces the
                                // score line.
                                if (gameOver || game.highScoreSlot < 0) {
                                    scoreLine = GameCanvasBase.getString(231);
                                } else {
                                    scoreLine = GameCanvasBase.getString(215) + "    " + GameCanvasBase.getString(217 + game.highScoreSlot);
                                }

                                fontSheets[0].drawText(GameCanvasBase.graphics, scoreLine, 20, 82, 6);
                                drawList(GameCanvasBase.graphics, 212);

                                GameCanvasBase.setClip(0, 0, GameCanvasBase.screenWidth(), GameCanvasBase.screenHeight());
                            }
                        }
                    } else {
                        if (dialogAnswered) {
                            dialogAnswered = false;
                            transitionTime = 0L;
                            inputDelay = 1;

                            // Dialog 96 re-enters gameplay with loadMode 1. Dialog 95 returns to
                            // the main menu and restarts the title sound. choiceMade blocks
                            // further menu input either way.
                            if (messageId == 96 && dialogChoice == 1) {
                                transitionType = 1;
                                nextState = 13;

                                loadMode = 1;

                                choiceMade = true;
                                break;
                            } else if (messageId == 95 && dialogChoice == 1) {
                                changeState(6);

                                gameCompleted = false;
                                playSound(0, 0, true);

                                choiceMade = true;
                                break;
                            }
                        } else {
                            if (!choiceMade) {
                                navigateItems();

                                if (isKeyHeld(49184, false)) {
                                    if ((menuItems[cursor] & 268435455) == 222) {
                                        transitionType = 4;
                                        nextState = 21;
                                        returnState = 27;

                                        choiceMade = true;
                                    } else if ((menuItems[cursor] & 268435455) == 223) {
                                        transitionType = 2;
                                        startMessage(96, 0, true);
                                    } else if ((menuItems[cursor] & 268435455) == 224) {
                                        transitionType = 2;
                                        startMessage(95, 0, true);
                                    }
                                }
                            }
                        }

                        updateTransition(true);
                    }
                } else {
                    setList(0, resultMenuItems, 11);
                    setSoftKeys(-1, 39, false);

                    refreshList();

                    // insertScore gives the table slot, or a negative value when the time did not
                    // place. The record is saved only when it placed.
                    game.highScoreSlot = insertScore(finalTime);

                    if (game.highScoreSlot >= 0) {
                        saveRecord();
                    }

                    cursor = 0;

                    inputDelay = 1;
                    transitionTime = 0L;
                    needsRedraw = true;

                    choiceMade = false;
                }

                break;
            }

            case 28: {
                int phase = event;

                if (phase == 0) {
                    setSoftKeys(-1, 44, true);

                    // Splash steps: 0 builds the off-screen text image, 1 fades in, 2 holds for 20
                    // paints, 3 fades out, and 4 marks the splash finished. All of this is driven
                    // from the paint event, so it advances once per paint.
                    splashStep = 0;
                    splashFinished = false;
                }

                if (phase == 1 &&
                        splashFinished) {
                    // The splash buffers are released before leaving, so the next visit to state
                    // 28 rebuilds them in step 0.
                    splashImage = null;
                    splashGraphics = null;
                    splashFade = -1;

                    changeState(14);
                }

                if (phase == 2) {
                    switch (splashStep) {
                        case 0: {
                            GameCanvasBase.setClip(0, 0, GameCanvasBase.screenWidth(), GameCanvasBase.screenHeight());

                            GameCanvasBase.graphics.setColor(0);
                            GameCanvasBase.graphics.fillRect(0, 0, GameCanvasBase.screenWidth(), GameCanvasBase.screenHeight());

                            if (splashImage == null) {
                                splashImage = Image.createImage(GameCanvasBase.screenWidth(), GameCanvasBase.screenHeight());
                            }

                            splashGraphics = splashImage.getGraphics();

                            splashGraphics.setColor(0xff00ff);
                            splashGraphics.fillRect(0, 0, GameCanvasBase.screenWidth(), GameCanvasBase.screenHeight());

                            String title = fontSheets[1].wrapText(GameCanvasBase.getString(184), (GameCanvasBase.screenWidth() << 1) / 3);
                            fontSheets[1].drawTextBold(splashGraphics, title, GameCanvasBase.screenWidth() >> 1, GameCanvasBase.screenHeight() >> 1, 3);
                            // The rendered text image is copied into a full-screen ARGB array,
                            // width times height ints, which each fade step reads from.
                            splashPixels = new int[GameCanvasBase.screenWidth() * GameCanvasBase.screenHeight()];

                            splashImage.getRGB(splashPixels, 0, GameCanvasBase.screenWidth(), 0, 0, GameCanvasBase.screenWidth(), GameCanvasBase.screenHeight());

                            splashFade = 0;
                            splashFinished = false;
                            splashStep++;
                            break;
                        }

                        // Step 1 is the only case that leaves the switch, so the fade-in code
                        // after the switch runs for it alone. Every other step returns early.
                        case 1:
                            break;

                        case 2:
                            splashHold++;

                            if (isKeyHeld(32768, false)) {
                                splashFinished = true;
                            }

                            if (splashHold >= 20) {
                                splashStep++;
                                splashFade = 256;
                            }

                            applyFadeToBuffer(splashFade);
                            drawDebug();

                            // Each of these paths draws the debug overlay itself and then returns,
                            // because the return skips the shared drawDebug call at the end.
                            return;

                        case 3:
                            GameCanvasBase.graphics.setColor(0);
                            GameCanvasBase.graphics.fillRect(0, 0, GameCanvasBase.screenWidth(), GameCanvasBase.screenHeight());

                            applyFadeToBuffer(splashFade);

                            // The fade out starts at 256 and falls by 2 per paint, about 128
                            // paints. Reaching 0 or below moves to step 4.
                            splashFade -= 2;

                            if (isKeyHeld(32768, false)) {
                                splashFade = -1;
                                splashFinished = true;
                            }

                            if (splashFade <= 0) {
                                splashFade = -1;
                                splashHold = 0;
                                splashStep++;
                            }

                            drawDebug();
                            return;

                        case 4:
                            splashFinished = true;
                            drawDebug();

                            return;

                        default:
                            drawDebug();
                            return;
                    }

                    // fade in
                    applyFadeToBuffer(splashFade);

                    // The fade in climbs by 1 per paint. After passing 180 (about 181 paints) it
                    // jumps to 255 and the hold begins. Key mask 32768 skips straight to full and
                    // marks the splash finished.
                    splashFade++;

                    if (isKeyHeld(32768, false)) {
                        splashFade = 256;
                        splashFinished = true;
                    }

                    if (splashFade > 180) {
                        splashFade = 255;
                        splashHold = 0;
                        splashStep++;
                    }
                }

                break;
            }

            case 168: {
                int phase = event;

                if (phase == 0) {
                    setSoftKeys(-1, -1, false);

                    if (exitImage == null) {
                        try {
                            // A failed load leaves exitImage null, and paint then draws nothing.
                            exitImage = Image.createImage("/exit.png");
                        } catch (Exception e) {
                        }
                    }
                }

                if (phase == 1) {
                    // Mask 32768 makes a platform request before exiting, while mask 65536 exits
                    // directly.
                    if (isKeyHeld(32768, false)) {
                        String go_url = "http://go.portal.example/gcomm1/portal/spchannel.do?url=http://games.portal.example/wap/s.do?j=3channel";

                        try {
                            ((MIDlet) GloftSOUN.instance).platformRequest(go_url);
                        } catch (Exception e) {
                        }

                        GameCanvasBase.exitApp();

                    } else if (isKeyHeld(65536, false)) {
                        GameCanvasBase.exitApp();
                    }
                }

                if (phase == 2 &&
                        exitImage != null) {
                    GameCanvasBase.graphics.drawImage(exitImage, GameCanvasBase.screenWidth() >> 1, GameCanvasBase.screenHeight() >> 1, 3);
                }

                break;
            }

            default:
                String s = "State [" + state + "] is undefined.";
                break;
        }

        // Drawn after every state except the splash paint steps, which return early and draw it
        // themselves.
        drawDebug();
    }
}
