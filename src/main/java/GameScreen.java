import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class GameScreen extends GameCanvasBase implements GameListener {

    private static Display display;
    private static int state;
    private static int pendingState;
    private static boolean paused;
    private static boolean musicEnabled;
    public static int frameCounter;
    public static int gridHeight;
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
    static int[] keyHistory2 = new int[4];
    static int[] keyHistoryPrev = new int[4];
    private static int activeScene;
    private static int currentLevel = -1;
    private static int pendingStateAlt = -1;
    private static boolean soundEnabled;
    private static int remainingLives;
    private static int highestLevel;
    public static boolean locked = false;
    private static Cursor cursor2;
    private static byte[][] soundData = new byte[24][];
    /**
     * The index is the sound id. currentPlayer holds -1 when no track is current.
     */
    private static Player[] players = new Player[24];
    private static long mediaTime;
    private static int interruptedSoundId = -1;
    private static int currentPlayer = -1;
    private static boolean looping;
    private static Image exitImage = null;
    private static boolean busy2;
    private static int menuChoice;
    private static int loadPhase;
    private static int optionIndex;
    private static int backgroundMode;
    private static int nextState;
    private static int returnState;
    private static boolean actionPending;
    private static boolean actionReady;
    private static boolean menuReady;
    private static boolean inputLocked;
    private static String loadingMessage;
    private static int menuSelection = -1;
    private static int lastMenuSelection = -1;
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
    private static int[] colorTable = {14835037, 1201877, 16371768, 4249262};
    private static int[] mainMenuItems = {92, 69, 154, 70, 73, 74, 76, 78};
    private static int[] pauseMenuItems;
    private static int[] levelNameIds;
    private static int[] confirmItems;
    private static int[] submenuItems0;
    private static int[] submenuItems1;
    private static int[] submenuItems2;
    private static int[] submenuItems3;
    private static int[][] submenus;
    private static boolean needsRedraw;
    private static boolean redrawAll;
    private static int spawnMask;
    private static int replyLen;
    private static String statusText;
    private static int statusTimer;
    private static boolean statusVisible;
    private static int levelTime;
    private static int[] fillBuffer;
    private static int counterA;
    private static int bonusScore;
    private static int counterC;
    private static int counterD;
    private static int rank;
    private static String[] rankNames;
    private static long[] bestTimes;
    public static int cameraX2;
    public static int cameraY2;
    private static boolean hasVibrate;
    private static boolean soundLoaded;
    public static int counterB;
    private static boolean flagA;
    private static boolean flagB;
    private static int[] bestRanks;
    private static int[] itemCosts;
    private int menuFocus = 0;
    private int[] leftKeys = {195, 196, 197, 198, 199, 200, 201, 202};
    private int[] rightKeys = {167, 168, 169, 170, 242, 243, 244, 245};
    private static int origStatus;
    private static Image askSoundImage;
    private static boolean askDone;
    private static int fadeLevel;
    private static int fadeTarget;
    private static boolean textDone;
    private static int introTimer;
    private static boolean buyChosen;
    private static boolean forceRetry;
    private boolean dirty = false;
    private static int rowSelection;
    private static int rowIndex;
    private static int levelStatus;
    private static boolean hasSavedProgress;
    private int levelIndex = -1;
    private static long elapsedTime;
    private static boolean isDemo;
    private static Actor cursorActor;
    public static final int[][] stageLinks;
    private static int[] stageStarts;
    private static int menuStage;
    private static int menuSelectedCode;
    private static int menuHighlightY;
    private static boolean finishedSplash;
    public static Sprite[] sprites;
    private static Sprite[] extraSprites;
    public static Sprite[] menuSprites;
    private static Sprite askSprite;
    private static Sprite borderSprite;
    private static Sprite frameSprite;
    private static Sprite cursorSprite;
    private static String currentText;
    private static int highScoreIndex;
    private static int inputDelay;
    private static long animStartTime;
    private boolean isFocused = false;
    private static boolean eventPending;
    private static Entity[] entities;
    private static byte[] levelBytes;
    private static long loadedMask;
    private static int frameDelay;
    private static int levelBase;
    private static int levelOffset;
    private static int[] actorFlags;
    private static byte[] assetBlobA;
    private static byte[] assetBlobB;
    private static byte[] assetBlobC;
    private static byte[] assetBlobD;
    private static byte[] assetBlobE;
    private static byte[] assetBlobF;
    public static int currentActorIndex;
    private static boolean actorsVisible;
    public static Actor[] actors;
    public static int actorCount;
    public static Actor[] actorPool;
    public static int actorCountB;
    private static Actor[] actorList;
    private static int actorListSize;
    private static int nextActorSerial;
    private static int[] comboScores;
    private static int[][] spawnTable;
    private static int spawnX;
    private static int spawnY;
    private static short[] sortKeys;
    private static int sortCursor;
    private static int removedCount;
    private static short[] removedIds;
    private static boolean actorsDirty;
    private static byte[] cacheBytes;
    private static boolean cleared;
    private static boolean isReady;
    private static int currentStage;
    private static int cursorStep;
    private static Image backBuffer;
    private static Graphics backGraphics;
    private static int textX;
    private static int eventCounter;
    public static int gameCounter;
    public static int scrollX;
    public static boolean isPaused;
    public static boolean canContinue;
    public static int bonusX;
    public static int offsetX;
    public static int offsetY;
    private static int bgX;
    private static int bgY;
    private static int bgWidth;
    private static int bgHeight;
    static int keysPrev;
    static int keysPrevAlt;
    private static int introStep;
    private static int keyEventCount;
    private static int[][] collisionMap2;
    private static int mapOffset;
    private static int mapLimit;
    public static int[][] tileMap;
    private static int boardTick;
    private static String debugText;
    private static int[] keyHistory;
    private static boolean isAnimating;
    private static int cheatIndex;
    private static int cheatTimer;
    private static String[] cheatCodes;
    private static byte[] cheatBuffer;
    static boolean hasStarted;
    private static boolean bannerActive;
    private static int lastInput;
    private static int activeScreen;
    private static int bannerTimer;
    private static int bannerDismiss;
    private static int aimX;
    private static int aimY;
    private static int bannerX;
    private static int bannerY;
    private static int bannerW;
    private static int bannerH;
    private static int bannerKind;
    static Actor[] bannerActors;
    private static int[] bannerValues;
    private static boolean bannerVisible;
    private static boolean bannerClosing;
    private static int bannerLabelIndex;
    private static Actor bannerActor;
    private static int bannerTimeoutCounter;
    private static boolean holdActive;
    private static int holdKey;
    private static int holdKeyPrev;
    private static boolean holdReleased;
    private static int bannerDX;
    private static int bannerDY;
    private static int holdThreshold;
    private static int holdStep;
    private static int scoreDigits;
    private static int scoreShown;
    private static int scoreTarget;
    private static int scoreStep;
    private static String bannerLabel;
    private static String[] bannerLabels;
    private static int fadeLevel2;
    private static int effectMode;
    private static int effectSpeed;
    private static int flashMode;
    private static int flashColor;
    private static long elapsedTime2;
    private static String saveName;
    private static int[][] bonusRanges;
    private static int bannerOffset;
    private static int blinkPhase;
    static boolean busy;
    private static boolean isShowingMenu;
    private static int lastPendingTick;
    private static int menuRow;
    private static int menuCol;
    private static boolean fromMenu;
    private static int fadeStep;
    private static int fadeLevel3;
    private static boolean isSoundReady;
    private static int[] highScoreTable;
    private static int fadeTimer;
    private static Image frameImage;
    private static Graphics frameGraphics;
    static GameHost fontData;

    static {
        int[] menuIdsA = {92, 69, 154, 73, 74, 76, 78};
        int[] menuIdsB = {92, 69, 154, 73, 74, 76, 78};
        int[] menuIdsC = {92, 69, 154, 73, 74, 76, 78};
        pauseMenuItems = new int[]{93, 94, 73, 74, 68, 78};
        levelNameIds = new int[]{143, 144, 145, 146, 147, 148, 149, 150, 151, 152, 153};
        confirmItems = new int[]{223, 222, 224};
        submenuItems0 = new int[]{164, 165, 166};
        submenuItems1 = new int[]{164, 165, 167};
        submenuItems2 = new int[]{164, 165};
        submenuItems3 = new int[]{164, 165, 167};
        submenus = new int[][]{submenuItems0, submenuItems1, submenuItems2, submenuItems3};
        needsRedraw = false;
        redrawAll = false;
        counterA = 0;
        bonusScore = 0;
        counterC = 0;
        counterD = 0;
        rank = 0;
        rankNames = new String[]{"S", "A", "B", "C"};
        // Eleven entries, as in levelNameIds, bestRanks and stageLinks.
        bestTimes = new long[]{70000L, 165000L, 100000L, 250000L, 140000L, 200000L, 93000L, 206000L, 120000L, 170000L, 150000L};
        cameraX2 = 0;
        cameraY2 = 0;
        bestRanks = new int[11];
        itemCosts = new int[55];
        origStatus = 0;
        askSoundImage = null;
        askDone = false;
        fadeLevel = 0;
        fadeTarget = 0;
        textDone = false;
        introTimer = 0;
        rowSelection = 0;
        rowIndex = 0;
        levelStatus = 0;
        hasSavedProgress = false;
        elapsedTime = 0L;
        isDemo = false;
        stageLinks = new int[][]{{-1}, {17}, {-1}, {20}, {-1}, {23}, {-1}, {26}, {-1}, {29}, {32, 35}};
        stageStarts = new int[]{18, 21, 24, 27, 30, 33, 36};
        eventPending = false;
        // the number after the '/' of the resource name
        levelBase = Integer.parseInt("/12".substring("/12".indexOf(47) + 1, "/12".length()));
        // Same rule as the line above: "/8" gives 8, as "/12" gives 12.
        levelOffset = Integer.parseInt("/8".substring("/8".indexOf(47) + 1, "/8".length()));
        actorFlags = new int[]{0, 256, 0, 1025, 1, 513, 3, 259, 2, 258, 514};
        actorsVisible = false;
        actorPool = new Actor[400];
        actorList = new Actor[200];
        sortKeys = new short[1500];
        sortCursor = -1;
        removedIds = new short[1500];
        cleared = false;
        isReady = false;
        textX = 0;
        eventCounter = 0;
        gameCounter = 0;
        scrollX = 0;
        isPaused = false;
        canContinue = false;
        offsetX = 0;
        offsetY = 0;
        bgX = 0;
        bgY = 0;
        bgWidth = 0;
        bgHeight = 0;
        collisionMap2 = new int[600][];
        mapOffset = 0;
        mapLimit = 10;
        debugText = "";
        keyHistory = new int[32];
        isAnimating = false;
        cheatCodes = new String[]{"00", "01", "99", "98", "03", "09"};
        bannerVisible = false;
        bannerClosing = false;
        bannerLabelIndex = 0;
        bannerActor = null;
        bannerTimeoutCounter = 0;
        holdActive = false;
        holdKey = -1;
        holdKeyPrev = -1;
        holdReleased = false;
        bannerDX = 0;
        bannerDY = 0;
        holdThreshold = 48;
        holdStep = 7;
        scoreDigits = 0;
        scoreShown = 0;
        scoreTarget = 0;
        scoreStep = 0;
        bannerLabel = "5 >>";
        elapsedTime2 = 0L;
        bonusRanges = new int[][]{{-1, 0}, {-1, 0}, {-1, 0}};
        bannerOffset = 72;
        blinkPhase = 0;
        busy = false;
        isShowingMenu = false;
        short[][] boxSizes = {{80, 14, 113, 255}, {8, 0, 8, 0}};
        highScoreTable = null;
        fadeTimer = 0;
    }

    /**
     * Reads 24 sound entries from archive "/3" into soundData and builds a Player for each. The
     * Players are created here but not started.
     */
    private static void loadSounds() {
        loadingMessage = "-- LOAD SOUND ENGINE --";
        try {
            GameCanvasBase.openArchive("/3");
            // 24 matches the lengths of soundData and players.
            for (int i = 0; i < 24; i++) {
                soundData[i] = GameCanvasBase.readEntry(i);
                // Each entry has its own try, so an entry that cannot become a Player leaves only
                // that slot null. playSound skips null slots.
                try {
                    // creating Player
                    InputStream is = new ByteArrayInputStream(soundData[i]);
                    // The first byte decides the type: 'M' is taken as MIDI, anything else as WAV.
                    // An empty entry throws here and its slot stays null.
                    if (soundData[i][0] == 'M') {
                        players[i] = Manager.createPlayer(is, "audio/midi");
                    } else {
                        players[i] = Manager.createPlayer(is, "audio/wav");
                    }
                    is.close();
                } catch (Exception ex) {
                }
            }
            return;
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
    }

    /**
     * Plays sound id only when hasVibrate is set. Every failure is printed and swallowed.
     */
    static void playSound(int msgType, int id, boolean loop) {
        if (hasVibrate) {
            // A started track with id 0 to 11 is never interrupted. A request made while one plays
            // is dropped, even for the same id, while a playing id above 11 can be replaced.
            if ((currentPlayer >= 0) && (currentPlayer <= 11)
                    && (players[currentPlayer].getState() == Player.STARTED)) {
                return;
            }
            try {
                // Only msgType 0 records the id and the loop flag before the start.
                if (msgType == 0) {
                    currentPlayer = id;
                    looping = loop;
                }
                // A slot that is already playing is not restarted.
                if ((players[id] != null)
                        && (players[id].getState() != Player.STARTED)) {
                    if (forceRetry) {
                        forceRetry = false;
                        // When msgType is 0, currentPlayer was set to id above, so the position
                        // saved by stopSound goes to the player about to start and playback
                        // resumes there. Otherwise it goes to the player that was current before.
                        players[currentPlayer].setMediaTime(mediaTime);
                    }
                    // -1 loops until stopped, 1 plays once.
                    players[id].setLoopCount(loop ? -1 : 1);
                    players[id].start();
                    currentPlayer = id;
                }
                return;
            } catch (Exception ex) {
                ex.printStackTrace();
                return;
            }
        }
    }

    /**
     * Stops and rewinds the current track, then clears currentPlayer. Does nothing when the track
     * is not playing.
     */
    static void stopSound() {
        if (hasVibrate) {
            try {
                // With no current track (currentPlayer is -1) this index throws, and the catch
                // turns the call into a no-op.
                if ((players[currentPlayer] != null)
                        && (players[currentPlayer].getState() == Player.STARTED)) {
                    players[currentPlayer].stop();
                    // Only in state 11 is the stop position kept, for playSound to resume from
                    // once forceRetry is set. The rewind below still happens, so any other start
                    // begins at zero.
                    if (state == 11) {
                        mediaTime = players[currentPlayer].getMediaTime();
                    }
                    players[currentPlayer].setMediaTime(0L);
                    currentPlayer = -1;
                }
                return;
            } catch (Exception ex) {
                return;
            }
        }
    }

    static void OnSoundStop(int id) {
        // The id is ignored, and whichever track is current is stopped.
        if (hasVibrate) {
            stopSound();
        }
    }

    static boolean isSoundPlaying() {
        if (!hasVibrate) {
            return false;
        }
        try {
            // Only ids 0 to 11 count as playing, so a higher id reports false even while it
            // sounds. With currentPlayer at -1 the index throws and the result is false.
            if ((currentPlayer > 11)
                    || (players[currentPlayer].getState() != Player.STARTED)) {
                return false;
            }
            return true;
        } catch (Exception ex) {
        }
        return false;
    }

    // picks the track for the current actor unless one is already playing
    private static void playStateSound() {
        try {
            // Any started track blocks a new one here, not only ids 0 to 11 as in playSound.
            if ((currentPlayer != -1)
                    && (players[currentPlayer].getState() == Player.STARTED)) {
                return;
            }
            // The first matching test wins, so locked overrides every actor check, and the flag
            // tests come before the type tests. An actor that fails every test gets no sound.
            if (locked) {
                playSound(0, 4, false);
            } else if (isActorVisible(currentActorIndex)) {
                playSound(0, 9, false);
            } else if (hasFlagBit200(currentActorIndex)) {
                if (isTypeOne(currentActorIndex)) {
                    playSound(0, 4, false);
                } else {
                    playSound(0, 10, false);
                }
            } else if ((actorFlags[currentActorIndex] & 0xFF) == 0) {
                playSound(0, 5, false);
            } else if (isTypeOne(currentActorIndex)) {
                playSound(0, 7, false);
            } else if (isTypeTwo(currentActorIndex)) {
                playSound(0, 8, false);
            } else if (isTypeThree(currentActorIndex)) {
                playSound(0, 6, false);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static void setPendingCommand(int cmd) {
        // The command is only stored here, and paused is raised with it. Nothing is switched in
        // this method.
        pendingState = cmd;
        paused = true;
    }

}
