/*
 * Runs every screen of a MIDP game as one state machine: each call of updateFrame sends the
 * current state number to handleState as enter (0), update (1), paint (2) and leave (3) events. A
 * switch is only queued through setPendingCommand and is carried out at the end of the frame, so a
 * screen always finishes its current frame. Menus, dialogs and fades share the static list, dialog
 * and transition fields, and updateTransition turns a chosen transitionType into a switch or a
 * dialog once its fade-out ends. Loading runs in state 4, where runLoadStep does one phase per
 * frame: tile packs and layers, the level's actor and path records, the script, then one sprite
 * sheet per phase as chosen by loadedMask. During play (state 13) the camera, the actors, the
 * script tasks and the HUD all work on the same static fields. Settings, unlocks, ranks and best
 * times are kept in a single record of a record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Full-screen state machine. Each state handles enter (0), update (1), paint (2) and leave (3).
 * All screen state is static, so the loader, menus and transitions share one set of fields across
 * calls and frames.
 */
public final class GameScreen extends GameCanvasBase implements GameListener {

    /**
     * Display of the MIDlet, fetched in the constructor. Only vibrate uses it, and vibrate asks
     * for vibration only while vibrationOn is set.
     */
    private static Display display;
    /**
     * Number of the screen that handleState serves. The constructor sets it to 1. After that it
     * changes only at the end of updateFrame, after the old screen has had its leave event, so a
     * screen is never swapped out part way through a frame.
     */
    private static int state;
    /**
     * Screen queued by setPendingCommand, or -1 when none is queued. updateFrame copies it into
     * state and then resets it to -1.
     */
    private static int pendingState;
    /**
     * Raised together with pendingState. At the end of the frame updateFrame runs the leave event,
     * switches state and lowers it again.
     */
    private static boolean stateLeaving;
    /**
     * Set by the constructor and by every switch. The next updateFrame clears it, zeroes
     * frameCounter and stateTime, forgets any pending track restart and runs the enter event
     * before anything else in that frame.
     */
    private static boolean stateEntering;
    /**
     * Frames since the current screen was entered. The sound prompt ignores keys for its first 15
     * frames by this count, and lists, dialogs and the HUD blink on its odd values.
     */
    public static int frameCounter;
    /**
     * Milliseconds since the current screen was entered, summed from frameTime. The first loader
     * does not leave until this passes 3000.
     */
    public static int stateTime;
    /**
     * Size of the level map in 20-pixel cells, set in load phase 9. Together with the background
     * size it gives the ratio by which the background layer scrolls against the camera.
     */
    static int mapWidth;
    static int mapHeight;
    /**
     * Size of the background layer in 20-pixel cells. A background smaller than the map makes that
     * layer scroll more slowly than the camera.
     */
    static int backgroundWidth;
    static int backgroundHeight;
    /**
     * Top-left corner of the visible area in whole map pixels. State 13 clamps it to the bound
     * fields every frame and only then places the layers and the view rectangles from it.
     */
    static int cameraX;
    static int cameraY;
    /**
     * Largest camera x and y. Load phase 9 sets them to the map size in pixels less one screen: a
     * map 60 cells wide gives 60 * 20 - 240 = 960 for x.
     */
    public static int boundMaxX;
    public static int boundMaxY;
    /**
     * Smallest camera x and y. Here only loadState writes them, restoring them from a snapshot;
     * otherwise they keep their starting value of 0.
     */
    public static int boundMinX;
    public static int boundMinY;
    /**
     * Carried in slot 3 of savedCamera by saveState and put back by loadState; nothing else here
     * reads or writes it.
     */
    private static int lastKey;
    /**
     * Carried in slot 4 of savedCamera, the same way as lastKey.
     */
    private static int offsetY2;
    /**
     * Actor that currently holds the focus. removeActor and releaseFocus set its state to 0,
     * release it and clear this field.
     */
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
     * 0 lets updateCamera follow the player. Script command 4 sets 1, and state 13 then takes x
     * from scriptCameraX at once and eases y toward scriptCameraY. stopTask puts it back to 0.
     */
    private static int cameraMode;
    /**
     * Level that story play is on (0 to 10), -1 before any record has been read. loadRecord sets
     * it to unlockedLevel, the tab screen sets it from the chosen row, and advanceLevel moves it
     * on after each finished level.
     */
    private static int currentLevel = -1;
    /**
     * Level chosen on the records screen for a timed run, -1 until one is chosen. While timedRun
     * is set, runLoadStep loads this level instead of currentLevel.
     */
    private static int timedLevel = -1;
    private static boolean soundEnabled;
    /**
     * Furthest level reached. It limits the entries of the level tabs in state 10. runLoadStep and
     * advanceLevel only ever raise it; only resetProgress lowers it.
     */
    private static int unlockedLevel;
    /**
     * Furthest level finished, raised only in advanceLevel. It limits the tabs and rows of the
     * records screen in state 21.
     */
    private static int highestLevel;
    /**
     * While set, playStateSound picks track 4 before it checks anything about the level. Level
     * loading, loadState and startLevel clear it.
     */
    public static boolean locked = false;
    private static Cursor cursor2;
    /**
     * Raw bytes of the 24 sound resources of pack /3. They stay referenced here after each Player
     * has been built from them.
     */
    private static byte[][] soundData = new byte[24][];
    /**
     * One Player per sound id. Ids 0 to 11 are treated differently: while one of them is playing,
     * playSound refuses every new request, and only these ids count for isSoundPlaying and
     * hideNotify.
     */
    private static Player[] players = new Player[24];
    /**
     * Position of the player that was stopped on entering the pause menu. It is applied when
     * resumeRequested is set at the next start.
     */
    private static long mediaTime;
    /**
     * Id of the track that was playing when the MIDlet was hidden, or -1. updateFrame restarts it
     * ten frames after showNotify, except in states 11 and 13, and each state entry forgets it.
     */
    private static int interruptedSoundId = -1;
    /**
     * Id of the player started last, or -1 after stopSound. Several checks index players with it
     * directly.
     */
    private static int currentPlayer = -1;
    /**
     * Loop setting of the last track request (msgType 0). It is reused when an interrupted track
     * is started again.
     */
    private static boolean pendingSoundLoop;
    private static Image exitImage = null;
    /**
     * True while the dialog overlay is on screen. State 6 skips drawing its menu frame and list
     * while it is set.
     */
    private static boolean dialogShowing;
    /**
     * 0 runs the common start-up phases, 1 loads a level and 2 unloads one. updateState picks 1 or
     * 2 from loadMode; the first loader in state 2 sets 0.
     */
    private static int loadingStage;
    /**
     * Position inside the current load stage. The about screen (14) and the level intro (22) also
     * use it as the y of their scrolling text.
     */
    private static int loadPhase;
    /**
     * Number of phases of the stage: 87 when loading a level, 5 when unloading. Reaching it sets
     * actionReady.
     */
    private static int lastLoadPhase;
    /**
     * Picked before state 4 is entered: 1 loads a level and any other value unloads.
     * drawTitleBackground also draws plain black while it is 0, and entering play sets it to 5.
     */
    private static int loadMode;
    /**
     * Screen to show after a fade of type 4 or after loading. handlePendingAction sets it to -1
     * once it has used it.
     */
    private static int nextState;
    /**
     * Screen that options (7) and help (15) go back to, either 6 or 11. The options screen hides
     * its reset row when this is 11.
     */
    private static int returnState;
    /**
     * Set when state 4 is entered and cleared when it is left or once used. Together with
     * actionReady it lets handlePendingAction fire exactly once per load.
     */
    private static boolean actionPending;
    /**
     * Set when the load stage has run all its phases. The first loader also sets it right before
     * it leaves.
     */
    private static boolean actionReady;
    private static boolean menuReady;
    private static boolean inputLocked;
    /**
     * Text naming the load step in progress, replaced at each phase.
     */
    private static String loadingMessage;
    /**
     * Text ids of the two soft-key labels, -1 for none. A value of -2 on the left draws a small
     * white triangle instead of text.
     */
    private static int leftSoftKey = -1;
    private static int rightSoftKey = -1;
    private static boolean softKeysFlipped = false;
    /**
     * Remembered list cursors by slot: 0 main menu, 5 pause menu, 8 level tabs, 9 records tabs.
     * setList reads the slot it is given.
     */
    private static int[] savedCursors = new int[10];
    /**
     * Items last passed to setList. When null, drawList labels each row with text 0 and a row
     * number instead.
     */
    private static int[] listItems;
    /**
     * Working copy of the shown list, 20 places. The low 28 bits of an entry hold its text id and
     * bit 31 marks it disabled.
     */
    private static int[] menuItems = new int[20];
    /**
     * Index in menuItems of the highlighted entry.
     */
    private static int cursor;
    /**
     * Index of the first visible entry when the list is longer than rowsShown.
     */
    private static int menuOffset;
    /**
     * Number of entries of menuItems in use.
     */
    private static int listCount;
    /**
     * Rows drawn at once; setList always sets it to 11.
     */
    private static int rowsShown;
    /**
     * What happens when a fade-out ends in updateTransition: 4 switches to nextState, 1 goes to
     * the loading state, 2 opens the dialog and 3 closes it. 0 means nothing is queued.
     */
    private static int transitionType;
    /**
     * Set by navigateItems when at least one entry is enabled. The tab screens accept a choice
     * only while it is set.
     */
    private static boolean canAdvance = false;
    /**
     * Horizontal slice of the screen the pause panel shows during its opening fade, kept so
     * drawList can clip back to it after drawing a scrolling label.
     */
    private static int barX;
    private static int barWidth;
    /**
     * Step of the scrolling label, +1 or -1 pixel per drawn row. drawList flips it at each end of
     * the swing.
     */
    private static int labelScrollStep = 1;
    /**
     * Current offset in pixels of a label too wide for its box.
     */
    private static int labelScroll = 0;
    /**
     * Tab shown on the level and records screens (0 to 3), used as an index into levelTable.
     */
    private static int selectedRow = 0;
    /**
     * Tab that holds the furthest allowed level. Tabs after it are hidden; a value outside 0 to 3
     * shows all four.
     */
    private static int lastRow = -1;
    /**
     * RGB fill of each of the four tabs, by tab index.
     */
    private static int[] tabColors = {14835037, 1201877, 16371768, 4249262};
    /**
     * Text ids of the main menu entries, in the order they are shown.
     */
    private static int[] mainMenuItems = {92, 69, 154, 70, 73, 74, 76, 78};
    private static int[] pauseMenuItems;
    private static int[] levelNameIds;
    private static int[] resultMenuItems;
    private static int[] submenuItems0;
    private static int[] submenuItems1;
    private static int[] submenuItems2;
    private static int[] submenuItems3;
    private static int[][] levelTable;
    /**
     * Set while the dialog box is open. updateFrame then sends the keys to the dialog and runs no
     * update event of the state.
     */
    private static boolean dialogShown;
    /**
     * Set when the dialog is confirmed or cancelled. The state's next update reads messageId and
     * dialogChoice and clears it.
     */
    private static boolean dialogAnswered;
    /**
     * 0 is a message box with one soft key; 1 is a yes/no choice with two option rows.
     */
    private static int dialogMode;
    /**
     * Text id of the dialog, -1 for a text built by hand. States tell their questions apart by it.
     */
    private static int messageId;
    private static String messageText;
    /**
     * 1 for the first option (text 45), 0 for the second (text 46). Cancelling sets 0.
     */
    private static int dialogChoice;
    /**
     * Lets the 65536 key answer a yes/no dialog with 0, and shows a right soft-key label.
     */
    private static boolean dialogCancelable;
    /**
     * Height of the wrapped dialog text, measured once when the dialog is built. The box height is
     * derived from it.
     */
    private static int dialogTextHeight;
    /**
     * One 16 x 16 ARGB tile, 256 ints, which fillTiledArea repeats over an area.
     */
    private static int[] fillBuffer;
    /**
     * Parts of the results score, worked out when state 18 is entered. Unloading a level clears
     * them in resetForLoadStage.
     */
    private static int timeBonus;
    private static int pickupBonus;
    private static int energyBonus;
    private static int totalScore;
    /**
     * 1 to 4 from the total score. rankNames[4 - rank] gives its letter, so 4 shows S and 1 shows
     * C.
     */
    private static int rank;
    private static String[] rankNames;
    private static long[] parTimes;
    /**
     * Pickups counted during the level, worth 300 and 200 points each in the results.
     */
    public static int primaryPickups;
    public static int secondaryPickups;
    /**
     * Sound setting, kept in the record. playSound and stopSound do nothing while it is false.
     */
    private static boolean soundOn;
    /**
     * Vibration setting, kept in the record. vibrate does nothing while it is false.
     */
    private static boolean vibrationOn;
    /**
     * Unlocked colour slots, one bit each. A colour code c from levelColors uses bit (c - 17) / 3,
     * so code 17 uses bit 0 and code 35 uses bit 6.
     */
    public static int unlockFlags;
    private static boolean flagA;
    private static boolean flagB;
    /**
     * Best rank of each level (1 to 4), 0 while the level has none.
     */
    private static int[] bestRanks;
    /**
     * Five best times of each level in milliseconds: level i uses indices 5i to 5i + 4, fastest
     * first, 0 for an empty place.
     */
    private static int[] recordTimes;
    /**
     * Step of the first loader in state 2. From step 4 on, each step runs one common load phase.
     */
    private int loadStep = 0;
    private int[] leftKeys = {195, 196, 197, 198, 199, 200, 201, 202};
    private int[] rightKeys = {167, 168, 169, 170, 242, 243, 244, 245};
    private static int origStatus;
    /**
     * Image of the sound question, dropped when state 3 is left.
     */
    private static Image askSoundImage;
    /**
     * Set once the sound question has been answered.
     */
    private static boolean askDone;
    /**
     * Milliseconds gathered toward the next frame of the prompt's closing animation.
     */
    private static int animTime;
    private static int animFrameIndex;
    private static boolean animDone;
    /**
     * Row of the options screen: 0 sound, 1 vibration, 2 reset.
     */
    private static int optionCursor;
    /**
     * Set when the reset row is chosen. The next drawList puts the list cursor on entry 1 and
     * clears it.
     */
    private static boolean resetRequested;
    /**
     * Asks the next playSound to seek the current player to mediaTime before it starts.
     */
    private static boolean resumeRequested;
    /**
     * Switches the about screen from its scrolling text to texts 232 and 233.
     */
    private boolean showCredits = false;
    /**
     * Help page (0 to 5) and the section it belongs to (0 to 3).
     */
    private static int helpPage;
    private static int helpSection;
    private static int levelStatus;
    /**
     * Set while a timed run from the records screen is played. The level then ends on the run-end
     * screen (27) instead of the results (18).
     */
    private static boolean timedRun;
    /**
     * Place of the last run among the five best times of its level, or -1.
     */
    private int highScoreSlot = -1;
    /**
     * Time of the run that just ended, shown and placed on the run-end screen; 0 after a lost run.
     */
    private static long finalTime;
    /**
     * Set once a choice is made on the run-end screen, so further keys are ignored until the
     * screen is entered again.
     */
    private static boolean choiceMade;
    /**
     * Actor that plays the unlock animations of state 23. It survives between visits until that
     * state is left.
     */
    private static Actor emblemActor;
    public static final int[][] levelColors;
    private static int[] colorFrames;
    /**
     * Step of the unlock screen: 3 looks for a locked colour, 0 shows its animation in the middle,
     * 1 plays the reveal at its slot, 2 shows the summary and 4 the closing text.
     */
    private static int unlockStage;
    /**
     * Animation played at the slot, which is one more than the colour code being revealed.
     */
    private static int revealCode;
    /**
     * X of the slot the reveal is drawn at.
     */
    private static int revealSlotX;
    /**
     * Set when play opens the pause menu. While it stays set, an interruption alone no longer
     * opens the menu; only state 1 clears it.
     */
    private static boolean pauseTriggered;
    /**
     * Sprite sheets by id, 64 places. A level actor of kind k is drawn with sheet k.
     */
    public static Sprite[] sprites;
    /**
     * Tile sheets of the loaded level: 0 for the background layer, 1 for both map layers.
     */
    private static Sprite[] extraSprites;
    /**
     * Font sprites. runLoadStep puts the same Sprite in both places, so a palette, spacing or
     * scale set on one applies to the other.
     */
    public static Sprite[] fontSheets;
    /**
     * Sprite of the sound prompt's closing animation.
     */
    private static Sprite askSprite;
    /**
     * Sprite with the HUD frames and the decoration at the top left of menus.
     */
    private static Sprite borderSprite;
    /**
     * Sprite with menu boxes, panels, dialog option boxes and soft-key backgrounds.
     */
    private static Sprite frameSprite;
    /**
     * Title picture. Entering play drops it and loadTitleSprite loads it again for the menus.
     */
    private static Sprite titleSprite;
    /**
     * Wrapped text of the current screen or dialog.
     */
    private static String currentText;
    private static int textHeight;
    /**
     * Fade state read by updateTransition: 1 fading in, -1 fading out, 0 idle. Several screens
     * ignore their keys until it is back to 0.
     */
    private static int fadeDirection;
    /**
     * Progress of the fade in milliseconds, 0 to 300, where 300 is fully open.
     */
    private static long transitionTime;
    private boolean isFocused = false;
    /**
     * Asks the menu screens to repaint. They also repaint while GameCanvasBase.interrupted is set.
     */
    private static boolean needsRedraw;
    /**
     * Holders of the three tile layers: 0 the background, 1 and 2 two layers built from the same
     * map data.
     */
    private static Entity[] entities;
    /**
     * Actor records of the level, kept after loading so loadState can rebuild the actors from
     * them.
     */
    private static byte[] levelBytes;
    /**
     * Bit n asks the loader to fetch sprite sheet n. loadLevel adds the bit of each actor kind it
     * creates.
     */
    private static long loadedMask;
    /**
     * Sheet id the sprite loop handles in the current phase.
     */
    private static int loadingSpriteId;
    /**
     * Number of the first level pack: level n lives in pack "/" + (levelBase + n).
     */
    private static int levelBase;
    /**
     * Number added to a level's tile type to name its tile pack.
     */
    private static int levelOffset;
    /**
     * Flags of the 11 levels: the low byte is the tile type, and 0x100, 0x200 and 0x400 are
     * separate flags read by the helpers further down.
     */
    private static int[] levelFlags;
    /**
     * Background layer data from resources 0 to 2 of the level pack, kept so startLevel can build
     * the layer again.
     */
    private static byte[] backgroundSize;
    private static byte[] backgroundTiles;
    private static byte[] backgroundCycles;
    /**
     * Map layer data from resources 3 to 5, kept for the same reason.
     */
    private static byte[] mapSize;
    private static byte[] mapTiles;
    private static byte[] mapCycles;
    /**
     * Level being loaded or played: timedLevel during a timed run, otherwise currentLevel.
     */
    public static int activeLevel;
    /**
     * True while the loader is walking the sprite ids, one per phase.
     */
    private static boolean loadingSprites;
    /**
     * Level actors, up to 1500, sorted by id after loading. compactActorList takes out the ones
     * marked removed.
     */
    public static Actor[] actors;
    public static int actorCount;
    /**
     * Actors that think and move this frame. It is rebuilt on scan frames and run by updateActors.
     */
    public static Actor[] actorPool;
    public static int actorPoolCount;
    /**
     * Actors drawn this frame, kept in order by addToDrawList.
     */
    private static Actor[] actorList;
    private static int actorListSize;
    /**
     * Serial for the next actor loadLevel creates, counted in record order.
     */
    private static int nextActorSerial;
    /**
     * Camera and bound values of the snapshot, 10 slots.
     */
    private static int[] savedCamera;
    /**
     * Exported state of each saveable actor at the time of the snapshot.
     */
    private static int[][] savedActors;
    private static int savedActorCount;
    private static int savedRemovedCount;
    /**
     * Removed-actor ids copied into the snapshot.
     */
    private static short[] savedRemovedIds;
    /**
     * Level the snapshot belongs to. loadState uses the snapshot only on that same level.
     */
    private static int savedLevel;
    /**
     * Serials recorded by removeActor since the level was built or restored.
     */
    private static int removedCount;
    private static short[] removedIds;
    /**
     * Set by removeActor so that compactActorList knows there are marked entries to take out.
     */
    private static boolean actorsDirty;
    /**
     * One byte per map cell, read by getCollision.
     */
    private static byte[] collisionData;
    /**
     * Choose how renderFrame draws the two map layers.
     */
    private static boolean cleared;
    private static boolean isReady;
    private static int currentStage;
    /**
     * Screen row at which renderFrame splits layer 2, below it, from layer 1, above it.
     */
    private static int cursorStep;
    /**
     * Off-screen 240 x 320 image that layer 2 is drawn into when renderFrame splits the view.
     */
    private static Image backBuffer;
    private static Graphics backGraphics;
    /**
     * Counter that makes updateActors rescan the actor table on its even values.
     */
    private static int scanTick;
    /**
     * Horizontal look-ahead of the camera in pixels, eased toward the value updateCamera works
     * out.
     */
    private static int leadOffset;
    /**
     * World x the camera pans toward, in 8.8 fixed point; 0 means no pan.
     */
    public static int panTargetX;
    /**
     * Milliseconds since the pan began.
     */
    public static int panTime;
    /**
     * Cleared by updateCamera whenever neither key of mask 16416 is held.
     */
    public static boolean isPaused;
    public static boolean canContinue;
    /**
     * Calls of updateCamera during which the camera is still eased and clamped; it counts down by
     * one per call.
     */
    public static int bonusX;
    /**
     * Pixel offset added to the camera target and to every HUD element.
     */
    public static int offsetX;
    public static int offsetY;
    /**
     * Values passed to startScroll; bgY holds steps times frameTime.
     */
    private static int bgX;
    private static int bgY;
    private static int bgWidth;
    private static int bgHeight;
    /**
     * Keys held in the current frame; updateFrame copies keysState into it at the start of each
     * frame.
     */
    static int keysPrev;
    /**
     * Keys that went down since the previous frame.
     */
    static int keysPressed;
    /**
     * Live key bits, set by keyPressed and cleared by keyReleased.
     */
    private static int keysState;
    /**
     * Bits of keys released before any frame saw them. updateFrame clears keysState at the end of
     * the next frame, so such a press still counts once.
     */
    private static int keysResetFlag;
    /**
     * Path records from loadLevel, up to 600. buildSegments turns them into Actor.segments and
     * then drops them.
     */
    private static int[][] rawSegments;
    private static int rawSegmentCount;
    /**
     * Number of places in areas; loadLevel allocates that many.
     */
    private static int maxAreas;
    /**
     * Rectangles from kind-105 records as left, top, right, bottom in 8.8 fixed point.
     */
    public static int[][] areas;
    private static int areaCount;
    /**
     * Digits typed before the last '#', compared with cheatCodes.
     */
    private static String debugText;
    /**
     * Ring of the last 32 released keys, each stored as key - 48 so the digit keys become 0 to 9.
     */
    private static int[] keyHistory;
    /**
     * Set by releasing '#'. The next drawDebug collects the digits typed before it.
     */
    private static boolean isAnimating;
    /**
     * Bit i is toggled when cheatCodes[i] is typed. drawDebug shows the frame rate for bit 2 and
     * memory for bit 3, and the main menu reads bit 5.
     */
    private static int debugFlags;
    private static int keyHistoryIndex;
    private static String[] cheatCodes;
    /**
     * Script bytes of the loaded pack, read by startTask and updateScript.
     */
    private static byte[] scriptData;
    /**
     * True while a task runs. Play then takes its camera from the script and cannot be paused.
     */
    static boolean scriptRunning;
    /**
     * Lets the 32768 key skip the rest of the running task.
     */
    private static boolean cutsceneActive;
    /**
     * Byte offset where the running task ends; paging past a banner's last page sets it to 0.
     */
    private static int scriptEnd;
    /**
     * Byte offset of the next command of the running task.
     */
    private static int scriptPos;
    /**
     * Running task number plus one, 0 when none runs.
     */
    private static int runningTask;
    /**
     * Frames left of a wait command.
     */
    private static int bannerDismiss;
    /**
     * Script camera position in 8.8 fixed point; cameraTargetX and cameraTargetY hold its target
     * in pixels.
     */
    private static int scriptCameraX;
    private static int scriptCameraY;
    private static int cameraTargetX;
    private static int cameraTargetY;
    private static int bannerW;
    private static int bannerH;
    private static int bannerKind;
    /**
     * Actors placed by the script, 40 slots addressed by the slot number in each command.
     */
    static Actor[] bannerActors;
    private static int[] bannerValues;
    /**
     * A banner is on screen; the script does not go on until its pages have been paged through.
     */
    private static boolean bannerVisible;
    /**
     * Set while a skip runs the task to its end; banners are not shown then.
     */
    private static boolean skippingScript;
    /**
     * Text id of the banner's first page; page p shows text bannerLabelIndex + p.
     */
    private static int bannerLabelIndex;
    /**
     * Last actor placed by script command 1. A skip removes it.
     */
    private static Actor bannerActor;
    /**
     * Frames the banner has been shown. Paging is accepted from 16 on, or at once when no actor
     * was placed.
     */
    private static int bannerTime;
    private static boolean bannerShown;
    /**
     * Current banner page, and the page count in bannerPageCount. Paging up to the count ends the
     * banner and the task.
     */
    private static int bannerPage;
    private static int bannerPageCount;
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
    /**
     * Flash ramp: mode 2 raises flashColor by 4 per frame up to 100, mode 3 lowers it to 0, and
     * modes 1 and 0 hold the value.
     */
    private static int flashMode;
    private static int flashColor;
    /**
     * Play time of the level in milliseconds. It grows only while the HUD is painted in state 13
     * and is capped at 599000.
     */
    private static long levelTime;
    /**
     * Clock text rebuilt from levelTime each time the HUD is painted.
     */
    private static String clockText;
    /**
     * Up to three HUD icons as {frame, milliseconds left}; frame -1 marks a free place.
     */
    private static int[][] popups;
    /**
     * How far the side panel is pushed out of view, from 0 (shown) to 72 (hidden), in pixels.
     */
    private static int panelSlide;
    /**
     * Counter 0 to 4 that picks the blinking frame of the side panel's bar.
     */
    private static int blinkPhase;
    /**
     * Hides the HUD; set by the pause menu, the results and the continue dialog drawn over play.
     */
    static boolean hudHidden;
    /**
     * Set when the run ended in a loss. The run-end screen then shows title 213 and no place.
     */
    private static boolean gameOver;
    /**
     * frameCounter at the time showNotify ran; updateFrame restarts the interrupted track ten
     * frames later.
     */
    private static int soundRequestFrame;
    /**
     * X of the story crawl, moving left 4 pixels per frame; storyTextWidth is the crawl's width.
     */
    private static int storyScrollX;
    private static int storyTextWidth;
    /**
     * Draws a box with text 133 at the end of every frame until state 25 is entered.
     */
    private static boolean showNotice;
    /**
     * Stage of the splash: 0 build, 1 fade in, 2 hold, 3 fade out, 4 done.
     */
    private static int splashStep;
    /**
     * Alpha of the splash, 0 to 256, or -1 once the splash is over.
     */
    private static int splashFade;
    /**
     * Set when the splash has ended or been skipped; the about screen also reads it.
     */
    private static boolean splashFinished;
    /**
     * ARGB pixels of the splash image, faded in place by applyFadeToBuffer.
     */
    private static int[] splashPixels;
    /**
     * Frames the splash has been held at full alpha.
     */
    private static int splashHold;
    private static Image splashImage;
    private static Graphics splashGraphics;
    /**
     * Glyph table read from /FL12 when the game starts.
     */
    static GameHost fontData;

    static {
        // Pause entries as state 11 handles them: 93 returns to play, 94 asks 230 before
        // rebuilding the level, 73 and 74 open options and help, 68 asks 95 before going to the
        // main menu, and 78 asks 64 before the exit screen.
        pauseMenuItems = new int[]{93, 94, 73, 74, 68, 78};
        // Title text id of each of the 11 levels, by level index.
        levelNameIds = new int[]{143, 144, 145, 146, 147, 148, 149, 150, 151, 152, 153};
        // Run-end entries: 223 asks 96 before another run, 222 opens the records, 224 asks 95
        // before the main menu.
        resultMenuItems = new int[]{223, 222, 224};
        submenuItems0 = new int[]{164, 165, 166};
        submenuItems1 = new int[]{164, 165, 167};
        submenuItems2 = new int[]{164, 165};
        submenuItems3 = new int[]{164, 165, 167};
        // Four tabs of 3, 3, 2 and 3 entries cover levels 0 to 10 in order. globalIndex,
        // findMenuRow and findMenuColumn convert between a level and its tab and row.
        levelTable = new int[][]{submenuItems0, submenuItems1, submenuItems2, submenuItems3};
        dialogShown = false;
        dialogAnswered = false;
        timeBonus = 0;
        pickupBonus = 0;
        energyBonus = 0;
        totalScore = 0;
        rank = 0;
        // Rank letters, indexed by 4 - rank.
        rankNames = new String[]{"S", "A", "B", "C"};
        // Eleven entries, as in levelNameIds, bestRanks and levelColors.
        parTimes = new long[]{70000L, 165000L, 100000L, 250000L, 140000L, 200000L, 93000L, 206000L, 120000L, 170000L, 150000L};
        primaryPickups = 0;
        secondaryPickups = 0;
        // One rank per level, 11 places.
        bestRanks = new int[11];
        // Five times for each of the 11 levels.
        recordTimes = new int[55];
        origStatus = 0;
        askSoundImage = null;
        askDone = false;
        animTime = 0;
        animFrameIndex = 0;
        animDone = false;
        optionCursor = 0;
        helpPage = 0;
        helpSection = 0;
        levelStatus = 0;
        timedRun = false;
        finalTime = 0L;
        choiceMade = false;
        // Colour codes each level can unlock, -1 for none. Levels 1, 3, 5, 7 and 9 carry one code
        // each and level 10 carries two.
        levelColors = new int[][]{{-1}, {17}, {-1}, {20}, {-1}, {23}, {-1}, {26}, {-1}, {29}, {32, 35}};
        // Frame of each of the seven colour slots once unlocked; slot i is bit i of unlockFlags.
        // Each frame is one more than the matching code in levelColors, so 17 shows as 18.
        colorFrames = new int[]{18, 21, 24, 27, 30, 33, 36};
        needsRedraw = false;
        // the number after the '/' of the resource name
        levelBase = Integer.parseInt("/12".substring("/12".indexOf(47) + 1, "/12".length()));
        // Parsed the same way, giving 8.
        levelOffset = Integer.parseInt("/8".substring("/8".indexOf(47) + 1, "/8".length()));
        // For example 1025 is tile type 1 with flag 0x400, and 514 is type 2 with flag 0x200,
        // which together with bit 2 is what isSpecialLevel accepts.
        levelFlags = new int[]{0, 256, 0, 1025, 1, 513, 3, 259, 2, 258, 514};
        loadingSprites = false;
        // Fixed capacities: 400 active actors, 200 drawn actors, 1500 removed ids.
        actorPool = new Actor[400];
        actorList = new Actor[200];
        savedRemovedIds = new short[1500];
        savedLevel = -1;
        removedIds = new short[1500];
        cleared = false;
        isReady = false;
        scanTick = 0;
        leadOffset = 0;
        panTargetX = 0;
        panTime = 0;
        isPaused = false;
        canContinue = false;
        offsetX = 0;
        offsetY = 0;
        bgX = 0;
        bgY = 0;
        bgWidth = 0;
        bgHeight = 0;
        // Path record table of 600 places; addSegment makes a new one after loadLevel clears it.
        rawSegments = new int[600][];
        rawSegmentCount = 0;
        maxAreas = 10;
        debugText = "";
        keyHistory = new int[32];
        isAnimating = false;
        // Six digit strings; typing one and then '#' toggles the debug bit with its index.
        cheatCodes = new String[]{"00", "01", "99", "98", "03", "09"};
        bannerVisible = false;
        skippingScript = false;
        bannerLabelIndex = 0;
        bannerActor = null;
        bannerTime = 0;
        bannerShown = false;
        bannerPage = -1;
        bannerPageCount = -1;
        holdReleased = false;
        bannerDX = 0;
        bannerDY = 0;
        holdThreshold = 48;
        holdStep = 7;
        scoreDigits = 0;
        scoreShown = 0;
        scoreTarget = 0;
        scoreStep = 0;
        // Paging hint drawn at the bottom right of the banner.
        bannerLabel = "5 >>";
        levelTime = 0L;
        // Three free popup places.
        popups = new int[][]{{-1, 0}, {-1, 0}, {-1, 0}};
        // The side panel starts fully hidden.
        panelSlide = 72;
        blinkPhase = 0;
        hudHidden = false;
        gameOver = false;
        splashPixels = null;
        splashHold = 0;
    }

    /**
     * Builds one Player per sound from pack /3: a resource whose first byte is 'M' gets the MIDI
     * type, any other gets WAV. A sound that fails to build keeps a null player while the rest
     * still load. A failure of the pack itself is printed and ends the loading.
     */
    private static void loadSounds() {
        loadingMessage = "-- LOAD SOUND ENGINE --";
        try {
            GameCanvasBase.openPack("/3");
            for (int i = 0; i < soundData.length; i++) {
                soundData[i] = GameCanvasBase.loadResource(i);
                try {
                    // creating Player
                    InputStream is = new ByteArrayInputStream(soundData[i]);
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
     * Plays sound id only when soundOn is set. Every failure is printed and swallowed.
     */
    static void playSound(int msgType, int id, boolean loop) {
        if (soundOn) {
            // While a player with id 0 to 11 is running, every request is dropped, whether for a
            // track or an effect, so a running sound in that range is never cut short.
            if ((currentPlayer >= 0) && (currentPlayer <= 11) && (players[currentPlayer] != null)
                    && (players[currentPlayer].getState() == Player.STARTED)) {
                return;
            }
            try {
                // msgType 0 marks a track request: its id and loop setting are remembered so an
                // interrupted track can be started again later.
                if (msgType == 0) {
                    currentPlayer = id;
                    pendingSoundLoop = loop;
                }
                if ((players[id] != null)
                        && (players[id].getState() != Player.STARTED)) {
                    // The saved position is applied to the player currentPlayer names. After a
                    // track request that is the requested id itself, so the track goes on from
                    // where stopSound left it.
                    if (resumeRequested) {
                        resumeRequested = false;
                        players[currentPlayer].setMediaTime(mediaTime);
                    }
                    // In MMAPI a loop count of -1 repeats without end; 1 plays once.
                    players[id].setLoopCount(loop ? -1 : 1);
                    players[id].start();
                    // Effects become currentPlayer too, so the next stopSound stops whatever
                    // started last.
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
     * Stops and rewinds the player currentPlayer names and sets it to -1. When currentPlayer is
     * already -1 the array access throws and the catch leaves everything unchanged.
     */
    static void stopSound() {
        if (soundOn) {
            try {
                if ((players[currentPlayer] != null)
                        && (players[currentPlayer].getState() == Player.STARTED)) {
                    players[currentPlayer].stop();
                    // Only in state 11 is the stop position kept, for playSound to resume from
                    // once resumeRequested is set. The rewind below still happens, so any other start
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

    /**
     * The id is not read; this repeats stopSound whenever sound is on.
     */
    static void stopSoundIfOn(int id) {
        if (soundOn) {
            stopSound();
        }
    }

    /**
     * True only for a started player with id 0 to 11. A currentPlayer of -1 or a missing player
     * ends in the catch and gives false.
     */
    static boolean isSoundPlaying() {
        if (!soundOn) {
            return false;
        }
        try {
            if ((currentPlayer > 11)
                    || (players[currentPlayer].getState() != Player.STARTED)) {
                return false;
            }
            return true;
        } catch (Exception ex) {
        }
        return false;
    }

    // picks the track for the current level unless one is already playing
    private static void playStateSound() {
        try {
            // A player that has already started is left playing.
            if ((currentPlayer != -1)
                    && (players[currentPlayer].getState() == Player.STARTED)) {
                return;
            }
            // The first matching test wins, so locked overrides every level check, and the flag
            // tests come before the type tests. A level that fails every test gets no sound.
            if (locked) {
                playSound(0, 4, false);
            } else if (isActorVisible(activeLevel)) {
                playSound(0, 9, false);
            } else if (hasFlagBit200(activeLevel)) {
                if (isTypeOne(activeLevel)) {
                    playSound(0, 4, false);
                } else {
                    playSound(0, 10, false);
                }
            } else if ((levelFlags[activeLevel] & 0xFF) == 0) {
                playSound(0, 5, false);
            } else if (isTypeOne(activeLevel)) {
                playSound(0, 7, false);
            } else if (isTypeTwo(activeLevel)) {
                playSound(0, 8, false);
            } else if (isTypeThree(activeLevel)) {
                playSound(0, 6, false);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static void setPendingCommand(int cmd) {
        // The command is only stored here, and stateLeaving is raised with it. Nothing is switched in
        // this method.
        pendingState = cmd;
        stateLeaving = true;
    }


    // event: 0 = enter, 1 = update, 2 = paint, 3 = leave
    private void handleState(int event) {
        // Each case handles the four events of one screen; states 4, 21, 23 and 26 hand the event
        // number to their own methods.
        switch (state) {
            // Start-up: sets sprite options, reads the strings and the glyph table, makes the
            // sprite and font arrays, and on the first update queues the sound prompt (3).
            case 1: {
                if (event == 0) {
                    Sprite.configure(4);
                    GameCanvasBase.loadPackRange("/1", 0, 1);
                    GameCanvasBase.openPack("/1");
                    GameCanvasBase.closePack();
                    GameCanvasBase.loadStrings("UTF-8");

                    loadFontResources();
                    sprites = new Sprite[64];
                    fontSheets = new Sprite[2];

                    // Sound starts off. loadRecord in state 3 may read a saved value, but the
                    // prompt's answer sets it again.
                    soundOn = false;
                    pauseTriggered = false;
                }

                if (event == 1) {
                    setPendingCommand(3);
                }

                break;
            }

            // First loader: a progress bar while the menu sprites and the common load phases come
            // in, then the title screen with track 0 looping.
            case 2: {
                int fill;
                int clampedFill;

                if (event == 0) {
                    loadStep = 0;
                }

                if (event == 1) {
                    // Steps 0 to 2 fetch pack ranges and the menu frame and border sprites, each
                    // sprite only while it is still null. Step 3 does nothing, so the first common
                    // phase runs at step 4.
                    switch (loadStep) {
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

                    loadStep++;

                    // From step 4 on, loadPhase = loadStep - 4 drives the progress bar, and
                    // runLoadStep performs the stage for that position.
                    if (loadStep >= 4) {
                        loadingStage = 0;
                        loadPhase = loadStep - 4;
                        runLoadStep();
                    }

                    // Leaving the loader needs three things together: more than 3000 of stateTime,
                    // no pending action, and loadStep at least 14 (loadPhase 10, a full bar).
                    if (stateTime > 3000 && !handlePendingAction() && loadStep >= 14) {
                        setPendingCommand(5);

                        // Track 0 starts looping here and keeps playing on the title screen and
                        // the main menu.
                        playSound(0, 0, true);
                        actionReady = true;
                        // Runs the leave code of the loading routine, which resets loadPhase and
                        // actionPending for the next load.
                        updateState(3);
                    }
                }

                if (event == 2) {
                    GameCanvasBase.setColor(0);
                    GameCanvasBase.fillRect(0, 0, GameCanvasBase.screenWidth(), GameCanvasBase.screenHeight());
                    // The bar is 174 wide at loadPhase 10 and clamped beyond that. Example:
                    // loadPhase 5 gives 87. The fill sits one pixel inside the frame, hence the
                    // offsets of 1 and size minus 2.
                    fill = 174 * loadPhase / 10;
                    clampedFill = fill > 174 ? 174 : fill;
                    GameCanvasBase.setColor(0xffffff);
                    GameCanvasBase.drawRect(33, 286, 174, 16);
                    GameCanvasBase.setColor(0x900000);
                    GameCanvasBase.fillRect(34, 287, clampedFill - 2, 14);
                }

                if (event == 3) {
                    // The prompt sprite is no longer needed once the loader is left.
                    askSprite = null;
                }

                break;
            }

            // Sound prompt: reads the record, shows the question image and, once a key answers it,
            // plays a short closing animation. The sound players are built on entry, before the
            // answer.
            case 3: {
                if (event == 0) {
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
                    fadeDirection = 1;
                    transitionTime = 0L;
                }

                if (event == 1) {
                    // Keys are ignored for the first 15 frames, so a key still held from start-up
                    // cannot answer. The 32768 key (code 6 in keyToMask) turns sound on and plays
                    // effect 1; the 65536 key (code 7) keeps it off.
                    if (frameCounter > 15 && !askDone) {
                        if (isKeyHeld(32768, false)) {
                            soundOn = true;

                            playSound(1, 1, false);

                            askDone = true;
                        } else if (isKeyHeld(65536, false)) {
                            soundOn = false;

                            askDone = true;
                        }
                    }

                    if (askDone && !animDone) {
                        // Each update adds a fixed FRAME_MS to animTime. The loop consumes whole frame
                        // durations, so one update may advance several frames. It stops at the
                        // last frame of animation 0.
                        animTime += FRAME_MS;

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
                        setPendingCommand(2);
                    }
                }

                if (event == 2) {
                    if (!askDone) {
                        // For the first 15 frames the clip leaves out the bottom 72 pixels of the
                        // image; afterwards the whole image shows.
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
                        // After the answer the closing animation replaces the image, drawn 14
                        // pixels below the centre.
                        askSprite.drawAnimationFrame(GameCanvasBase.graphics, 0, animFrameIndex, GameCanvasBase.screenWidth() >> 1, (GameCanvasBase.screenHeight() >> 1) + 14, 0);
                    }
                }

                if (event == 3) {
                    askSoundImage = null;
                    askSprite = null;
                }

                break;
            }

            // Loading screen; updateState does the work.
            case 4:
                updateState(event);
                break;

            // Title screen: the 16416 key (code 5 or the digit '5') opens the main menu.
            case 5: {
                if (event == 0) {
                    setSelection(-1, -1, false);
                }

                if (event == 1 && isKeyHeld(16416, false)) {
                    setPendingCommand(6);
                }

                if (event == 2) {
                    if (titleSprite != null) {
                        titleSprite.drawFrame(GameCanvasBase.graphics, 0, 0, 120, 160, 0, 0, 0);
                    }

                    // Bit 512 of the clock toggles every 512 ms, so the label is shown for 512 ms
                    // and hidden for the next 512.
                    if ((System.currentTimeMillis() & 512L) != 0L) {
                        drawLabel(0, 0, getText(63), GameCanvasBase.screenWidth() >> 1, GameCanvasBase.screenHeight() - 58, 3);
                    }
                }

                break;
            }

            // Main menu. Entry builds the list from mainMenuItems with entries 92 and 154 disabled
            // when not earned; updates first handle a dialog answer, otherwise cursor moves and
            // choices.
            case 6: {
                if (event != 0) {
                    if (event == 3) {
                        // The cursor is kept in slot 0, so the menu reopens on the entry that was
                        // chosen.
                        savedCursors[0] = cursor;
                    }

                    if (event != 1) {
                        if (event == 2 &&
                                (needsRedraw || GameCanvasBase.interrupted)) {
                            drawTitleBackground();

                            if (!dialogShown && !dialogShowing) {
                                frameSprite.drawFrame(GameCanvasBase.graphics, 0, 0, GameCanvasBase.screenWidth() >> 1, GameCanvasBase.screenHeight() >> 1, 0, 0, 0);
                                borderSprite.drawFrame(GameCanvasBase.graphics, 12, 0, 7, 7, 0, 0, 0);
                                fontSheets[0].drawText(GameCanvasBase.graphics, getText(68), GameCanvasBase.screenWidth() >> 1, 12, 3);
                                drawList(GameCanvasBase.graphics, 170);
                                frameSprite.drawFrame(GameCanvasBase.graphics, 1, 0, GameCanvasBase.screenWidth() >> 1, GameCanvasBase.screenHeight() >> 1, 0, 0, 0);
                                GameCanvasBase.setClip(0, 0, GameCanvasBase.screenWidth(), GameCanvasBase.screenHeight());
                            }
                        }
                    } else {
                        // Debug bit 5 opens every level and all seven colour slots: level 10 and
                        // unlock bits 127.
                        if (isDebugFlag(5)) {
                            currentLevel = 10;
                            unlockedLevel = 10;
                            unlockFlags = 127;
                        }

                        if (dialogAnswered) {
                            dialogAnswered = false;
                            transitionTime = 0L;
                            fadeDirection = 1;

                            // Message 64 answered with the first option leaves for the exit
                            // screen. Message 88 answered the same way clears progress and starts
                            // the story (25) at level 0.
                            if (messageId == 64 && dialogChoice == 1) {
                                stopSound();

                                setPendingCommand(168);
                                break;
                            } else if (messageId == 88 && dialogChoice == 1) {
                                showNotice = true;

                                setPendingCommand(25);
                                resetProgress();

                                currentLevel = 0;
                                break;
                            }
                        } else {
                            navigateItems();

                            // 49184 is the mask for code 6, code 5 or the digit '5'. Entries are
                            // told apart by their text id in the low 28 bits, so the disabled bit
                            // does not change the match.
                            if (isKeyHeld(49184, false)) {
                                // Entry 69 starts at level 0: with progress, or with debug bit 5,
                                // message 88 asks first; otherwise state 25 follows at once
                                // through a fade.
                                if ((menuItems[cursor] & 268435455) == 69) {
                                    if (hasProgress() || isDebugFlag(5)) {
                                        transitionType = 2;
                                        startMessage(88, 0, true);
                                    } else {
                                        showNotice = true;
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

                                    try {
                                        GameCanvasBase.midlet.platformRequest(go_url);
                                    } catch (Exception e) {
                                    }

                                    GameCanvasBase.exitApp();

                                } else if ((menuItems[cursor] & 268435455) == 154) {
                                    transitionType = 4;
                                    nextState = 21;
                                }
                            }
                        }

                        // Runs the fade; when a type 4 fade-out ends it queues nextState.
                        updateTransition(true);
                    }
                } else {
                    // Slot 0 restores the cursor from the last visit.
                    setList(0, mainMenuItems, 11);

                    if (!hasProgress()) {
                        setItemDisabled(92, true);
                    }

                    if ((unlockFlags & 1) == 0) {
                        setItemDisabled(154, true);
                    }

                    // Only the left soft key, text 39, is shown.
                    setSelection(-1, 39, false);
                    timedRun = false;
                    labelScroll = 0;
                    // Returning to the main menu restarts the scrolling of a long label.
                    labelScrollStep = 1;
                    fadeDirection = 1;
                    transitionTime = 0L;
                    needsRedraw = true;
                    // Moves the cursor off a disabled entry, for example off 92 when there is no
                    // progress yet.
                    selectEnabledItem();
                }

                break;
            }

            // Options screen: sound, vibration and, except from the pause menu or without
            // progress, a reset row. Leaving the screen saves the settings.
            case 7: {
                if (event == 0) {
                    optionCursor = 0;
                    setSelection(41, 39, false);
                    needsRedraw = true;
                }

                if (event == 3) {
                    saveRecord();
                }

                if (event == 1) {
                    int lastOption = 2;

                    if (returnState == 11 || unlockedLevel <= 0) {
                        lastOption = 1;
                    }

                    if (dialogAnswered) {
                        dialogAnswered = false;
                        transitionTime = 0L;
                        fadeDirection = 1;

                        // After a confirmed reset, progress is cleared and saved at once, and a
                        // message box (mode 0) with text 89 follows.
                        if (messageId == 88 && dialogChoice == 1) {
                            resetProgress();
                            saveRecord();

                            String text = getText(89);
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
                        // The 1028 key (code 1 or '2') moves up and 2304 (code 2 or '8') moves
                        // down, both wrapping over rows 0 to lastOption.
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

                        // 65536 goes back to returnState. Going back to the main menu restarts
                        // track 0 when nothing is playing.
                        if (isKeyHeld(65536, false)) {
                            transitionType = 4;
                            nextState = returnState;

                            if (nextState == 6 && soundOn && !isSoundPlaying()) {
                                playSound(0, 0, true);
                            }
                        }

                        switch (optionCursor) {
                            case 0:
                                // 8256, 4112 or 32768 toggle sound. The running sound is stopped
                                // first; switching on plays effect 12.
                                if (isKeyHeld(8256, false) || isKeyHeld(4112, false) || isKeyHeld(32768, false)) {
                                    needsRedraw = true;

                                    stopSound();

                                    soundOn = !soundOn;

                                    if (soundOn) {
                                        playSound(1, 12, false);
                                    }
                                }

                                break;

                            case 1:
                                if (isKeyHeld(8256, false) || isKeyHeld(4112, false) || isKeyHeld(0x8000, false)) {
                                    needsRedraw = true;

                                    // vibrate only acts when the new setting is on, so switching
                                    // on gives a 300 ms vibration. The setting is saved at once.
                                    vibrationOn = !vibrationOn;
                                    vibrate(300);
                                    saveRecord();

                                }

                                break;

                            case 2:
                                // The reset row asks message 88; resetRequested makes the next
                                // list drawn open on entry 1.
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

                if (event == 2 &&
                        (needsRedraw || GameCanvasBase.interrupted)) {
                    drawTitleBackground();

                    if (!dialogShown) {
                        frameSprite.drawFrame(GameCanvasBase.graphics, 0, 0, GameCanvasBase.screenWidth() >> 1, GameCanvasBase.screenHeight() >> 1, 0, 0, 0);
                        borderSprite.drawFrame(GameCanvasBase.graphics, 12, 0, 7, 7, 0, 0, 0);
                        fontSheets[0].setPalette(0);
                        fontSheets[0].drawText(GameCanvasBase.graphics, getText(73), GameCanvasBase.screenWidth() >> 1, 12, 3);
                        fontSheets[0].setPalette(4);
                        fontSheets[0].drawText(GameCanvasBase.graphics, getText(52), GameCanvasBase.screenWidth() >> 1, GameListener.OPTION_LABEL_Y[0], 3);
                        fontSheets[0].drawText(GameCanvasBase.graphics, getText(87), GameCanvasBase.screenWidth() >> 1, GameListener.OPTION_LABEL_Y[1], 3);

                        int lastOption = 2;

                        if (returnState == 11 || unlockedLevel <= 0) {
                            lastOption = 1;
                        }

                        // Rows 0 to lastOption are drawn; the highlighted row uses palette 1.
                        for (int option = 0; option <= lastOption; option++) {
                            String s = null;

                            if (option == 0) {
                                s = "<  " + (soundOn ? getText(59) : getText(60)) + "  >";
                            } else if (option == 1) {
                                s = "<  " + (vibrationOn ? getText(59) : getText(60)) + "  >";
                            } else if (option == 2) {
                                s = getText(86);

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

            // Level tabs: each tab lists its levels up to unlockedLevel with their best rank, and
            // choosing one opens that level's intro (22).
            case 10: {
                if (event != 0) {
                    if (event != 1) {
                        if (event == 2 &&
                                (needsRedraw || GameCanvasBase.interrupted)) {
                            drawTitleBackground();
                            drawTabs();

                            GameCanvasBase.setClip(0, 0, GameCanvasBase.screenWidth(), GameCanvasBase.screenHeight());
                        }
                    } else {
                        handleInput();

                        if (isKeyHeld(49184, false) && canAdvance) {
                            // The tab-relative cursor becomes a level index.
                            currentLevel = globalIndex(cursor);
                            transitionType = 4;
                            nextState = 22;
                        }

                        if (isKeyHeld(65536, false)) {
                            // Going back to the main menu happens at once, without a fade.
                            setPendingCommand(6);
                        }

                        updateTransition(true);
                    }
                } else {
                    setSelection(41, 39, false);

                    fadeDirection = 1;
                    transitionTime = 0L;

                    // Opens on the tab and row of currentLevel. findMenuColumn reads selectedRow,
                    // so the tab must be set first: with tabs of 3, 3, 2 and 3, level 4 is tab 1,
                    // row 1.
                    selectedRow = findMenuRow(currentLevel);
                    savedCursors[8] = findMenuColumn(currentLevel);

                    // Tabs after the one holding unlockedLevel are hidden.
                    lastRow = findMenuRow(unlockedLevel);

                    refreshList();

                    needsRedraw = true;
                }

                break;
            }

            // Pause menu over the frozen play scene. Returning to play resets its saved cursor;
            // going to options or help keeps it.
            case 11: {
                if (event == 0) {
                    setList(5, pauseMenuItems, 11);
                    setSelection(41, 39, false);

                    fadeDirection = 1;
                    transitionTime = 0L;

                    stopSound();
                    // Sound is stopped on entering the pause menu, and hudHidden stays true until
                    // leaving it.
                    stopSoundIfOn(0);

                    hudHidden = true;
                    needsRedraw = true;
                }

                if (event == 3) {
                    if (nextState == 13) {
                        savedCursors[5] = 0;
                    } else {
                        savedCursors[5] = cursor;
                    }

                    hudHidden = false;
                }

                if (event != 1) {
                    if (event == 2 &&
                            (needsRedraw || GameCanvasBase.interrupted)) {
                        drawGameScene();

                        if (!dialogShown) {
                            int outlineColor = -1;

                            // The panel opens from the centre: 75 ms into the 300 ms fade on a
                            // 240-wide screen it is 60 pixels wide, starting at x 90.
                            int openWidth = (int) (GameCanvasBase.screenWidth() * transitionTime / 300L);
                            barX = GameCanvasBase.screenWidth() - openWidth >> 1;
                            barWidth = openWidth;

                            GameCanvasBase.setClip(barX, 0, barWidth, GameCanvasBase.screenHeight());
                            // Tiles of half-transparent white under the panel.
                            fillBufferWith(0x80ffffff);
                            fillTiledArea(10, 40, 220, 260);
                            GameCanvasBase.setColor(outlineColor);
                            GameCanvasBase.drawRect(10, 40, 220, 260);
                            frameSprite.drawFrame(GameCanvasBase.graphics, 0, 0, GameCanvasBase.screenWidth() >> 1, GameCanvasBase.screenHeight() >> 1, 0, 0, 0);
                            borderSprite.drawFrame(GameCanvasBase.graphics, 12, 0, 7, 7, 0, 0, 0);
                            fontSheets[0].drawText(GameCanvasBase.graphics, getText(90), GameCanvasBase.screenWidth() >> 1, 12, 3);
                            drawList(GameCanvasBase.graphics, 170);

                            GameCanvasBase.setClip(0, 0, GameCanvasBase.screenWidth(), GameCanvasBase.screenHeight());
                        }
                    }
                } else {
                    if (dialogAnswered) {
                        dialogAnswered = false;
                        transitionTime = 0L;
                        fadeDirection = 1;

                        // Message 95 confirmed unloads the level and returns to the main menu
                        // through state 4. Message 230 rebuilds the level in place and resumes
                        // play. Message 64 goes to the exit screen.
                        if (messageId == 95 && dialogChoice == 1) {
                            loadMode = 2;
                            nextState = 6;

                            locked = false;

                            setPendingCommand(4);
                        } else if (messageId == 230 && dialogChoice == 1) {
                            startLevel();

                            setPendingCommand(13);
                        } else if (messageId == 64 && dialogChoice == 1) {
                            stopSound();
                            setPendingCommand(168);
                        }
                    } else {
                        // Pause menu input is ignored until fadeDirection is back to 0. It is set to
                        // 1 on entry and after each dialog answer.
                        if (fadeDirection == 0) {
                            navigateItems();

                            if (isKeyHeld(49184, false)) {
                                if ((menuItems[cursor] & 268435455) == 93) {
                                    // resumeRequested makes the next track start seek to the
                                    // position stopSound kept on entering this state. Clearing
                                    // every key stops the choosing key from acting again in play.
                                    resumeRequested = true;
                                    transitionType = 4;
                                    nextState = 13;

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

            // Play: runs the script, moves the camera, places the layers and view rectangles,
            // updates the actors, drops removed ones and opens the pause menu on request.
            case 13: {
                if (event != 0) {
                    if (event != 1) {
                        if (event == 2) {
                            drawGameScene();
                        }
                    } else {
                        if (scriptRunning) {
                            updateScript();
                        }

                        // Mode 1 follows the script camera, taking x at once and easing y.
                        switch (cameraMode) {
                            case 0:
                                updateCamera(false);
                                break;

                            case 1:
                                cameraX = scriptCameraX >> 8;
                                cameraY += dampStep((scriptCameraY >> 8) - cameraY);
                                break;
                        }

                        // The horizontal bound is skipped while level activeLevel has
                        // the lock or special flag, letting the camera leave the X range. Vertical
                        // bounds always apply.
                        if (!isPersistent(activeLevel) && !isSpecialLevel(activeLevel)) {
                            cameraX = clamp(cameraX, boundMinX, boundMaxX);
                        }

                        cameraY = clamp(cameraY, boundMinY, boundMaxY);

                        // background layer scrolls in proportion to the camera
                        Entity.setLayerPosition(0, cameraX * backgroundWidth / mapWidth, cameraY * backgroundHeight / mapHeight);

                        // Layer 0 was just placed at the camera scaled by background over map
                        // size, so x 400 with 30 and 60 cells gives 200. The two map layers take
                        // the camera as it is.
                        Entity.setLayerPosition(1, cameraX, cameraY);
                        Entity.setLayerPosition(2, cameraX, cameraY);

                        // viewRect is the screen in 8.8 fixed point: camera x 100 gives a left
                        // edge of 25600 and a right edge of 340 << 8.
                        viewRect[0] = cameraX << 8;
                        viewRect[1] = cameraY << 8;
                        viewRect[2] = cameraX + 240 << 8;
                        viewRect[3] = cameraY + 320 << 8;

                        activeRect[0] = cameraX - 168 << 8;
                        activeRect[1] = cameraY - 168 << 8;
                        activeRect[2] = cameraX + 240 + 168 << 8;
                        activeRect[3] = cameraY + 320 + 168 << 8;

                        // Actors move after the view rectangles are set, so they see this frame's
                        // view.
                        updateActors();

                        // Removals are applied after the update pass, so no actor disappears from
                        // the array while it is being walked.
                        compactActorList();

                        // The 32768 key, or an interruption while pauseTriggered is clear, opens
                        // the pause menu with its cursor at the top; neither works while a script
                        // runs.
                        if ((isKeyHeld(32768, false) || GameCanvasBase.interrupted && !pauseTriggered) && !scriptRunning) {
                            pauseTriggered = true;
                            savedCursors[5] = 0;

                            setPendingCommand(11);
                        }
                    }
                } else {
                    // Entering play frees the title sprite, shows the triangle marker and stops
                    // the menu sound before prepareLevel starts the level's track.
                    titleSprite = null;
                    setSelection(-2, -1, false);
                    stopSound();
                    stopSoundIfOn(0);
                    loadMode = 5;
                    prepareLevel();
                }

                break;
            }

            // About screen: texts 137 and 138, with the MIDlet version put in place of their %s0
            // mark, scrolling upward; 65536 returns to the main menu and restarts track 0.
            case 14: {
                if (event == 0) {
                    currentText = getText(137) + getText(138);

                    String version = GameCanvasBase.midlet.getAppProperty("MIDlet-Version");
                    currentText = formatString(currentText, new String[]{version});

                    splashFinished = false;

                    if (splashFinished) {
                        setSelection(-1, 43, false);
                    } else {
                        setSelection(41, -1, false);
                    }

                    fontSheets[1].measureText(currentText);
                    textHeight = Sprite.lastTextHeight();

                    // loadPhase serves here as the y of the text's top.
                    loadPhase = GameCanvasBase.screenHeight() - 60;

                    needsRedraw = true;

                    showCredits = false;
                }

                if (event == 1) {
                    // Scroll speed per frame: 2, 4 while 2304 is held, -2 (downward) while 1028 is
                    // held.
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
                        showCredits = true;
                    }

                    // Text scrolls up until its bottom passes y 60, then restarts at screenHeight
                    // - 60. Example: height 320 with text 500 tall starts at 260 and wraps once
                    // loadPhase reaches -440.
                    if (loadPhase + textHeight > 60) {
                        loadPhase -= step;
                    } else {
                        loadPhase = GameCanvasBase.screenHeight() - 60;
                    }

                    updateTransition(true);
                }

                if (event == 2) {
                    if (needsRedraw || GameCanvasBase.interrupted) {
                        GameCanvasBase.setClip(0, 0, GameCanvasBase.screenWidth(), GameCanvasBase.screenHeight());
                    }

                    drawTitleBackground();
                    frameSprite.drawFrame(GameCanvasBase.graphics, 0, 0, GameCanvasBase.screenWidth() >> 1, GameCanvasBase.screenHeight() >> 1, 0, 0, 0);
                    borderSprite.drawFrame(GameCanvasBase.graphics, 12, 0, 7, 7, 0, 0, 0);

                    // Credits mode draws texts 232 and 233 centred above and below the middle,
                    // wrapping and measuring them again on every paint.
                    if (showCredits) {
                        GameCanvasBase.setClip(0, 60, GameCanvasBase.screenWidth(), GameCanvasBase.screenHeight() - 120);
                        currentText = getText(232);
                        currentText = fontSheets[1].wrapText(currentText, 220);
                        fontSheets[1].measureText(currentText);
                        textHeight = Sprite.lastTextHeight();
                        fontSheets[1].setPalette(0);
                        fontSheets[1].drawTextBold(GameCanvasBase.graphics, currentText, GameCanvasBase.screenWidth() >> 1, (GameCanvasBase.screenHeight() - textHeight >> 1) - 5, 3);
                        currentText = getText(233);
                        currentText = fontSheets[1].wrapText(currentText, 220);
                        fontSheets[1].measureText(currentText);
                        textHeight = Sprite.lastTextHeight();
                        fontSheets[1].setPalette(0);
                        fontSheets[1].drawTextBold(GameCanvasBase.graphics, currentText, GameCanvasBase.screenWidth() >> 1, (GameCanvasBase.screenHeight() + textHeight >> 1) + 5, 3);
                        GameCanvasBase.setClip(0, 0, GameCanvasBase.screenWidth(), GameCanvasBase.screenHeight());
                        break;
                    }

                    fontSheets[0].drawText(GameCanvasBase.graphics, getText(76), GameCanvasBase.screenWidth() >> 1, 12, 3);
                    GameCanvasBase.setClip(0, 60, GameCanvasBase.screenWidth(), GameCanvasBase.screenHeight() - 120);
                    fontSheets[1].setPalette(0);
                    fontSheets[1].drawText(GameCanvasBase.graphics, currentText, GameCanvasBase.screenWidth() >> 1, loadPhase, 17);
                    GameCanvasBase.setClip(0, 0, GameCanvasBase.screenWidth(), GameCanvasBase.screenHeight());
                }

                break;
            }

            // Help: six pages in four sections. 4112 pages back, 8256 or 49184 page forward, both
            // wrapping, and 65536 goes straight back to returnState.
            case 15: {
                if (event == 0) {
                    helpPage = 0;
                    helpSection = 0;

                    setSelection(41, 43, false);

                    needsRedraw = true;
                }

                if (event == 1) {
                    if (isKeyHeld(65536, false)) {
                        setPendingCommand(returnState);
                    }

                    if (isKeyHeld(4112, false)) {
                        helpPage--;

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

                    // Pages 0, 1, 2 to 3 and 4 to 5 fall in sections 0, 1, 2 and 3.
                    if (helpPage > 3) {
                        helpSection = 3;
                    } else if (helpPage > 1) {
                        helpSection = 2;
                    } else if (helpPage > 0) {
                        helpSection = 1;
                    }
                }

                if (event == 2 && (needsRedraw || GameCanvasBase.interrupted)) {
                    drawTitleBackground();
                    frameSprite.drawFrame(GameCanvasBase.graphics, 0, 0, GameCanvasBase.screenWidth() >> 1, GameCanvasBase.screenHeight() >> 1, 0, 0, 0);
                    borderSprite.drawFrame(GameCanvasBase.graphics, 12, 0, 7, 7, 0, 0, 0);
                    fontSheets[0].setPalette(0);
                    fontSheets[0].drawText(GameCanvasBase.graphics, getText(74), GameCanvasBase.screenWidth() >> 1, 12, 3);
                    fontSheets[0].setPalette(4);
                    // The section title is text 185 + section and the page body is text 189 +
                    // page.
                    fontSheets[0].drawText(GameCanvasBase.graphics, getText(185 + helpSection), GameCanvasBase.screenWidth() >> 1, 50, 3);
                    fontSheets[0].setPalette(0);
                    fontSheets[0].drawTextBold(GameCanvasBase.graphics, getText(189 + helpPage), GameCanvasBase.screenWidth() >> 1, 82, 17);
                    String pageText = "( " + (helpPage + 1) + " / " + 6 + " )";
                    fontSheets[0].setPalette(4);
                    fontSheets[0].drawText(GameCanvasBase.graphics, pageText, GameCanvasBase.screenWidth() >> 1, GameCanvasBase.screenHeight() - 25, 17);
                }

                break;
            }

            // Results: works out the time, pickup and energy bonuses and the rank, and keeps the
            // best rank of the level.
            case 18: {
                boolean improved;

                if (event == 0) {
                    setSelection(47, 43, false);

                    fadeDirection = 1;
                    transitionTime = 0L;

                    // Par or faster gives 10000; each whole second over par costs 100, down to at
                    // least 2000. Example: par 70000 and a time of 80500 ms is 10 whole seconds
                    // over, giving 9000.
                    if (levelTime <= parTimes[currentLevel]) {
                        timeBonus = 10000;
                    } else {
                        timeBonus = (int) (10000L - (levelTime - parTimes[currentLevel]) / 1000L * 100L);
                    }

                    if (timeBonus < 2000) {
                        timeBonus = 2000;
                    }

                    // Energy (stats[13]) over 120 gives 5000, 101 to 120 gives 4500, 91 to 100
                    // gives 4000; below that 90 down to 81 give 3500, 80 down to 71 give 3000, and
                    // so on, never below 0.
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

                    // The pickup part is capped at 10000, and the level isSpecialLevel accepts
                    // always gets the full 10000.
                    pickupBonus = primaryPickups * 300 + secondaryPickups * 200;

                    if (pickupBonus > 10000 || isSpecialLevel(currentLevel)) {
                        pickupBonus = 10000;
                    }

                    totalScore = timeBonus + pickupBonus + energyBonus;

                    // The total can reach 25000: 17000 and more is rank 4 (S), 10000 rank 3 (A),
                    // 5000 rank 2 (B), anything less rank 1 (C).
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

                    // Only a better rank than the stored one is kept and saved.
                    if (rank > bestRanks[currentLevel]) {
                        bestRanks[currentLevel] = rank;
                        improved = true;
                    }

                    if (improved) {
                        saveRecord();
                    }

                    needsRedraw = true;

                    hudHidden = true;

                    // Effect 11 is started as a track request.
                    playSound(0, 11, false);
                }

                if (event == 3) {
                    hudHidden = false;

                    stopSound();
                    stopSoundIfOn(0);
                }

                if (event == 1) {
                    // Keys wait for the opening fade: 49184 goes on through advanceLevel, 65536
                    // unloads the level and returns to the main menu.
                    if (fadeDirection == 0) {
                        if (isKeyHeld(49184, false)) {
                            advanceLevel();
                        } else if (isKeyHeld(65536, false)) {
                            loadMode = 2;
                            nextState = 6;

                            setPendingCommand(4);
                        }
                    }

                    updateTransition(true);
                }

                if (event == 2) {
                    if (needsRedraw || GameCanvasBase.interrupted) {
                        drawGameScene();

                        // Same centred opening as the pause panel.
                        int openWidth = (int) (GameCanvasBase.screenWidth() * transitionTime / 300L);
                        GameCanvasBase.setClip(GameCanvasBase.screenWidth() - openWidth >> 1, 0, openWidth, GameCanvasBase.screenHeight());

                        fillBufferWith(0x90000000);
                        fillTiledArea(0, 100, 239, 120);
                        GameCanvasBase.setColor(-1);
                        GameCanvasBase.drawRect(0, 100, 239, 120);
                        GameCanvasBase.drawLine(0, 120, 239, 120);
                        fontSheets[0].drawTextBold(GameCanvasBase.graphics, getText(157), GameCanvasBase.screenWidth() >> 1, 110, 3);
                        fontSheets[0].drawText(GameCanvasBase.graphics, getText(158), 18, 130, 4);
                        fontSheets[0].drawText(GameCanvasBase.graphics, getText(159), 18, 150, 4);
                        fontSheets[0].drawText(GameCanvasBase.graphics, getText(160), 18, 170, 4);
                        fontSheets[0].drawText(GameCanvasBase.graphics, getText(161), 18, 190, 4);
                        fontSheets[0].drawText(GameCanvasBase.graphics, formatThousands("" + timeBonus), GameCanvasBase.screenWidth() - 40, 130, 8);
                        fontSheets[0].drawText(GameCanvasBase.graphics, formatThousands("" + pickupBonus), GameCanvasBase.screenWidth() - 40, 150, 8);
                        fontSheets[0].drawText(GameCanvasBase.graphics, formatThousands("" + energyBonus), GameCanvasBase.screenWidth() - 40, 170, 8);
                        fontSheets[0].drawText(GameCanvasBase.graphics, formatThousands("" + totalScore), GameCanvasBase.screenWidth() - 40, 190, 8);
                        fontSheets[0].setPalette(4);
                        // The rank letter sits right of the total.
                        fontSheets[0].drawText(GameCanvasBase.graphics, rankNames[4 - rank], (GameCanvasBase.screenWidth() >> 1) + 100, 190, 4);
                    }
                }

                break;
            }

            // Continue dialog after a loss: a yes/no box with texts 162 and 230, built by hand
            // with the first option preselected. transitionType 2 shows it once the opening fade
            // and the fade-out after it have run.
            case 19: {
                if (event == 0) {
                    setSelection(41, 39, false);

                    fadeDirection = 1;
                    transitionTime = 0L;

                    hudHidden = true;
                    needsRedraw = true;

                    transitionType = 2;

                    String text = getText(162) + getText(230);

                    int mode = 1;

                    int defaultChoice = 1;

                    dialogMode = mode;
                    dialogCancelable = true;
                    messageId = -1;
                    messageText = text;
                    dialogChoice = defaultChoice;

                    currentText = fontSheets[0].wrapText(messageText, 219);

                    fontSheets[0].measureText(currentText);

                    dialogTextHeight = Sprite.lastTextHeight();
                    needsRedraw = true;
                }

                if (event == 1) {
                    if (dialogAnswered) {
                        dialogAnswered = false;
                        transitionTime = 0L;
                        fadeDirection = 1;

                        // The first option rebuilds the level and plays again; the second unloads
                        // and returns to the main menu.
                        if (dialogChoice == 1) {
                            hudHidden = false;

                            startLevel();

                            setPendingCommand(13);
                            break;
                        } else if (dialogChoice == 0) {
                            loadMode = 2;
                            nextState = 6;

                            setPendingCommand(4);
                        }
                    }

                    updateTransition(true);
                }

                if (event == 2 &&
                        (needsRedraw || GameCanvasBase.interrupted)) {
                    drawGameScene();
                }

                break;
            }

            // Records tabs; updateLevelMap does the work.
            case 21:
                updateLevelMap(event);
                break;

            // Level intro: text 173 + level, scrolled or centred. 16416 starts the level with a
            // type 1 fade into state 4 with loadMode 1, then play.
            case 22: {
                if (event == 0) {
                    currentText = getText(173 + currentLevel);
                    currentText = fontSheets[0].wrapText(currentText, 168);

                    fontSheets[0].measureText(currentText);
                    textHeight = Sprite.lastTextHeight();

                    setSelection(-1, -1, false);
                    loadPhase = GameCanvasBase.screenHeight() - 60;

                    selectEnabledItem();

                    needsRedraw = true;
                }

                if (event == 1) {
                    // Scroll speed per frame: 1, 2 while 2304 is held, -1 while 1028 is held.
                    int step = 1;

                    if (isKeyHeld(16416, false)) {
                        transitionType = 1;
                        nextState = 13;

                        loadMode = 1;
                    } else if (isKeyHeld(2304, true)) {
                        step = 2;
                    } else if (isKeyHeld(1028, true)) {
                        step = -1;
                    }

                    if (loadPhase + textHeight > 60) {
                        loadPhase -= step;
                    } else {
                        loadPhase = GameCanvasBase.screenHeight() - 60;
                    }

                    // Text that fits within the 120-pixel-shorter window is pinned at the vertical
                    // centre and drawn centred (anchor 3). Longer text scrolls with its top at
                    // loadPhase (anchor 17).
                    if (textHeight <= GameCanvasBase.screenHeight() - 120) {
                        loadPhase = GameCanvasBase.screenHeight() >> 1;
                    }

                    updateTransition(true);
                }

                if (event == 2) {
                    drawTitleBackground();
                    frameSprite.drawFrame(GameCanvasBase.graphics, 0, 0, GameCanvasBase.screenWidth() >> 1, GameCanvasBase.screenHeight() >> 1, 0, 0, 0);
                    borderSprite.drawFrame(GameCanvasBase.graphics, 12, 0, 7, 7, 0, 0, 0);
                    fontSheets[0].drawText(GameCanvasBase.graphics, getText(levelNameIds[currentLevel]), (GameCanvasBase.screenWidth() >> 1) + 5, 12, 3);
                    GameCanvasBase.setClip(0, 60, GameCanvasBase.screenWidth(), GameCanvasBase.screenHeight() - 120);
                    fontSheets[0].setPalette(5);

                    if (textHeight <= GameCanvasBase.screenHeight() - 120) {
                        fontSheets[0].drawText(GameCanvasBase.graphics, currentText, GameCanvasBase.screenWidth() >> 1, loadPhase, 3);
                    } else {
                        fontSheets[0].drawText(GameCanvasBase.graphics, currentText, GameCanvasBase.screenWidth() >> 1, loadPhase, 17);
                    }

                    GameCanvasBase.setClip(0, 0, GameCanvasBase.screenWidth(), GameCanvasBase.screenHeight());

                    if (!dialogShown && (System.currentTimeMillis() & 512L) != 0L) {
                        drawLabel(0, 0, getText(63), GameCanvasBase.screenWidth() >> 1, GameCanvasBase.screenHeight() - 18, 3);
                    }
                }

                break;
            }

            // Unlock screen; updateUnlockScreen does the work.
            case 23:
                updateUnlockScreen(event);
                break;

            // State 24 does nothing.
            case 24:
                break;

            // Story: runs task 3 of the script from pack /12, which is level 0's pack since
            // levelBase is 12, while text 172 crawls along the bottom.
            case 25: {
                if (event == 0) {
                    setSelection(-1, 44, false);
                    showNotice = false;

                    GameCanvasBase.openPack("/12");
                    scriptData = GameCanvasBase.loadResource(8);

                    // startTask sets bannerActors and scriptRunning only when the script has such
                    // a task.
                    startTask(3);

                    storyScrollX = GameCanvasBase.screenWidth();

                    fontSheets[1].measureText(getText(172));
                    storyTextWidth = Sprite.lastTextWidth();
                }

                if (event == 1) {
                    // The camera is held at 0, 0 while the story plays.
                    cameraY = 0;
                    cameraX = 0;

                    if (scriptRunning) {
                        updateScript();
                    }

                    storyScrollX -= 4;

                    // Leaves for the level intro once the task has ended and the text has passed
                    // the left edge, or at once on 32768.
                    if (!scriptRunning && storyScrollX <= -storyTextWidth || isKeyHeld(32768, false)) {
                        setPendingCommand(22);
                    }
                }

                if (event == 3) {
                    resetForLoadStage();
                }

                if (event == 2) {
                    GameCanvasBase.setColor(0);
                    GameCanvasBase.fillRect(0, 0, GameCanvasBase.screenWidth(), GameCanvasBase.screenHeight());
                    // Task actors are drawn only inside the band from y 53, 202 pixels high.
                    GameCanvasBase.setClip(0, 53, GameCanvasBase.screenWidth(), 202);

                    paintTaskObjects();

                    GameCanvasBase.setClip(0, 0, GameCanvasBase.screenWidth(), GameCanvasBase.screenHeight());

                    frameSprite.drawFrame(GameCanvasBase.graphics, 2, 0, GameCanvasBase.screenWidth() >> 1, GameCanvasBase.screenHeight() >> 1, 0, 0, 0);
                    frameSprite.drawFrame(GameCanvasBase.graphics, 3, 0, GameCanvasBase.screenWidth() >> 1, GameCanvasBase.screenHeight() >> 1, 0, 0, 0);
                    borderSprite.drawFrame(GameCanvasBase.graphics, 12, 0, 5, 43, 0, 0, 0);

                    fontSheets[1].drawText(GameCanvasBase.graphics, getText(172), storyScrollX, 280, 20);
                }

                break;
            }

            case 26:
                updateLevelIntro(event);
                break;

            // Run end: the run's time, its place among the five best, and entries for another run,
            // the records and the main menu.
            case 27: {
                if (event != 0) {
                    if (event != 1) {
                        if (event == 2 &&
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

                                fontSheets[0].drawText(GameCanvasBase.graphics, getText(titleId), (GameCanvasBase.screenWidth() >> 1) + 10, 11, 3);
                                fontSheets[0].setPalette(5);

                                String timeLine = getText(214) + "    " + formatElapsedOrDash(finalTime);

                                fontSheets[0].drawText(GameCanvasBase.graphics, timeLine, 20, 52, 6);

                                String scoreLine;

                                if (gameOver || highScoreSlot < 0) {
                                    scoreLine = getText(231);
                                } else {
                                    scoreLine = getText(215) + "    " + getText(217 + highScoreSlot);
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
                            fadeDirection = 1;

                            // Message 96 confirmed reloads the same level for another run; message
                            // 95 returns to the main menu and ends timed mode.
                            if (messageId == 96 && dialogChoice == 1) {
                                transitionType = 1;
                                nextState = 13;

                                loadMode = 1;

                                choiceMade = true;
                                break;
                            } else if (messageId == 95 && dialogChoice == 1) {
                                setPendingCommand(6);

                                timedRun = false;
                                playSound(0, 0, true);

                                choiceMade = true;
                                break;
                            }
                        } else {
                            if (!choiceMade) {
                                navigateItems();

                                // 222 opens the records with returnState 27 and blocks further
                                // choices.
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
                    setSelection(-1, 39, false);

                    selectEnabledItem();

                    // Places the time among the level's best five; the record is saved only when
                    // it got a place.
                    highScoreSlot = insertScore(finalTime);

                    if (highScoreSlot >= 0) {
                        saveRecord();
                    }

                    // The cursor is put back on the first entry after setList.
                    cursor = 0;

                    fadeDirection = 1;
                    transitionTime = 0L;
                    needsRedraw = true;

                    choiceMade = false;
                }

                break;
            }

            // Splash: draws text 184 once into an off-screen image over a magenta key colour, then
            // fades it in, holds it 20 frames and fades it out; the 32768 key ends it early.
            case 28: {
                if (event == 0) {
                    setSelection(-1, 44, true);

                    splashStep = 0;
                    splashFinished = false;
                }

                if (event == 1 &&
                        splashFinished) {
                    splashImage = null;
                    splashGraphics = null;
                    splashFade = -1;

                    setPendingCommand(14);
                }

                if (event == 2) {
                    switch (splashStep) {
                        // Step 0 builds the pixels and then falls through to the fade-in code
                        // below the switch in the same frame.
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

                            String title = fontSheets[1].wrapText(getText(184), (GameCanvasBase.screenWidth() << 1) / 3);
                            fontSheets[1].drawTextBold(splashGraphics, title, GameCanvasBase.screenWidth() >> 1, GameCanvasBase.screenHeight() >> 1, 3);
                            splashPixels = new int[GameCanvasBase.screenWidth() * GameCanvasBase.screenHeight()];

                            splashImage.getRGB(splashPixels, 0, GameCanvasBase.screenWidth(), 0, 0, GameCanvasBase.screenWidth(), GameCanvasBase.screenHeight());

                            splashFade = 0;
                            splashFinished = false;
                            splashStep++;
                            break;
                        }

                        case 1:
                            break;

                        // Hold: 20 frames at the last fade-in alpha, then the fade-out begins from
                        // 256.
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

                            return;

                        // The fade-out lowers the alpha by 2 per frame, so 256 reaches 0 in 128
                        // frames.
                        case 3:
                            GameCanvasBase.graphics.setColor(0);
                            GameCanvasBase.graphics.fillRect(0, 0, GameCanvasBase.screenWidth(), GameCanvasBase.screenHeight());

                            applyFadeToBuffer(splashFade);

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

                        // Step 4 ends the splash; the next update moves on to the about screen
                        // (14).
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

                    // The fade-in raises the alpha by 1 per frame and stops once it passes 180, so
                    // from 0 it takes 181 frames before the hold at 255.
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

            // Exit screen: an image; 32768 asks the platform to open a fixed link and exits, 65536
            // exits.
            case 168: {
                if (event == 0) {
                    setSelection(-1, -1, false);

                    if (exitImage == null) {
                        try {
                            exitImage = Image.createImage("/exit.png");
                        } catch (Exception e) {
                        }
                    }
                }

                if (event == 1) {
                    if (isKeyHeld(32768, false)) {
                        String go_url = "http://go.portal.example/gcomm1/portal/spchannel.do?url=http://games.portal.example/wap/s.do?j=3channel";

                        try {
                            GameCanvasBase.midlet.platformRequest(go_url);
                        } catch (Exception e) {
                        }

                        GameCanvasBase.exitApp();

                    } else if (isKeyHeld(65536, false)) {
                        GameCanvasBase.exitApp();
                    }
                }

                if (event == 2 &&
                        exitImage != null) {
                    GameCanvasBase.graphics.drawImage(exitImage, GameCanvasBase.screenWidth() >> 1, GameCanvasBase.screenHeight() >> 1, 3);
                }

                break;
            }

            default:
                String s = "State [" + state + "] is undefined.";
                break;
        }

        // Debug codes and overlays are checked after every event of every state.
        drawDebug();
    }


   /**
    * Fires once per load: when the stage has run all its phases (actionReady) and state 4 is
    * waiting (actionPending), it queues nextState, starts track 0 for the main menu and returns
    * true; otherwise it returns false.
    */
   private static boolean handlePendingAction() {
      if(actionPending && actionReady) {
         setPendingCommand(nextState);
         if(nextState == 6) {
            playSound(0, 0, true);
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
    * per call until it reaches lastLoadPhase, which sets actionReady. After that, loadPhase is not
    * advanced here again.
    */
   private void runLoadStep() {
      // Stage 0: common start-up data, one item per phase 0 to 8.
      if(loadingStage == 0) {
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
            // With the third argument false no images are built, so the frame mask has no effect
            // here.
            fontSheets[0] = loadSprite(0, 7, false, false);
            fontSheets[1] = fontSheets[0];
            fontSheets[0].setSpacing(2);
            break;
         case 3:
            loadingMessage = "CHARACTER MAPPING TABLE --";
            // One character table serves both font places.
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
            titleSprite = loadSprite(1, 3, true, true);
            borderSprite = loadSprite(2, 1, true, true);
            closePack();
            break;
         case 6:
            // Sheets 0, 2, 3 and 19 load here and are kept by initSpritePool across levels.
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
      } else if(loadingStage == 1) {
         // A timed run plays timedLevel instead of currentLevel.
         activeLevel = currentLevel;
         if(timedRun) {
            activeLevel = timedLevel;
         }

         // Stage 1 loads a level: tiles, layers, collision, actors, script, then from phase 14 one
         // sprite sheet per phase, and finally camera and clock set-up.
         switch(loadPhase) {
         case 0:
         case 1:
            initSpritePool();
            // Starts from a fixed set of sheets; one more bit is added when isActorVisible and
            // hasFlagBit200 are both false, and loadLevel later adds the sheets of the actor kinds
            // it meets.
            loadedMask = 1134696595468L;
            if(!isActorVisible(activeLevel) && !hasFlagBit200(activeLevel)) {
               loadedMask |= 549755813888L;
            }

            // Outside a timed run, unlockedLevel is raised to at least currentLevel before the
            // record is saved.
            if(!timedRun && unlockedLevel < currentLevel) {
               unlockedLevel = currentLevel;
            }

            // The record is saved at the start of every level load.
            saveRecord();
            break;
         case 2:
            extraSprites = new Sprite[2];
            extraSprites[0] = new Sprite();
            extraSprites[1] = new Sprite();
            break;
         case 3:
            loadingMessage = "Open TileSet PACK --";
            int tileSet = getLevelType(activeLevel);
            // Pack name is levelOffset plus the level's tile set. For example, levelOffset 10 and
            // tile set 2 open "/12".
            openPack((new StringBuffer()).append("/").append(levelOffset + tileSet).toString());
            break;
         case 4:
            // When the level is not persistent and isActorVisible holds, frame mask 2 builds
            // images for palette 1 only and palette 1 is selected; otherwise palette 0.
            extraSprites[0] = loadSprite(0, !isPersistent(activeLevel) && isActorVisible(activeLevel)?2:1, true, true);
            extraSprites[0].setPalette(!isPersistent(activeLevel) && isActorVisible(activeLevel)?1:0);
            break;
         case 5:
            extraSprites[1] = loadSprite(1, !isPersistent(activeLevel) && isActorVisible(activeLevel)?2:1, true, true);
            extraSprites[1].setPalette(!isPersistent(activeLevel) && isActorVisible(activeLevel)?1:0);
            break;
         case 6:
            loadingMessage = "Close TileSet PACK --";
            closePack();
            break;
         case 7:
            loadingMessage = "OPEN Level PACK --";
            // The level pack is levelBase + activeLevel, so level 3 opens "/15".
            openPack((new StringBuffer()).append("/").append(levelBase + activeLevel).toString());
            // Actor.spawnCount starts again for the new level.
            Actor.spawnCount = 0;
            break;
         case 8:
            entities = new Entity[3];
            // 20-pixel cells in a 240 x 320 view.
            Entity.setViewport(240, 320, 20, 20);
            entities[0] = new Entity();
            backgroundSize = loadResource(0);
            backgroundTiles = loadResource(1);
            backgroundCycles = loadResource(2);
            // Layers 1 and 2 below are built from the same resources 3 to 5 and the same tile
            // sprite, differing only in the boolean flag. The blobs are loaded again for layer 2,
            // so mapSize to mapCycles keep the second copies.
            Entity.setupLayer(0, backgroundSize, backgroundTiles, backgroundCycles, extraSprites[0], true, 16, 0, 0);
            Entity.setLayerPosition(0, 0, 0);
            entities[1] = new Entity();
            mapSize = loadResource(3);
            mapTiles = loadResource(4);
            mapCycles = loadResource(5);
            Entity.setupLayer(1, mapSize, mapTiles, mapCycles, extraSprites[1], false, 16, 0, 0);
            Entity.setLayerPosition(1, 0, 0);
            entities[2] = new Entity();
            mapSize = loadResource(3);
            mapTiles = loadResource(4);
            mapCycles = loadResource(5);
            Entity.setupLayer(2, mapSize, mapTiles, mapCycles, extraSprites[1], true, 16, 0, 0);
            Entity.setLayerPosition(2, 0, 0);
            // Off-screen buffer matches the 240x320 view passed to Entity.setViewport.
            backBuffer = Image.createImage(240, 320);
            backGraphics = backBuffer.getGraphics();
            break;
         case 9:
            collisionData = loadResource(6);
            // Layer sizes in pixels become cells: a map 1200 pixels wide gives 60.
            backgroundWidth = Entity.layerWidth(0) / 20;
            backgroundHeight = Entity.layerHeight(0) / 20;
            mapWidth = Entity.layerWidth(1) / 20;
            mapHeight = Entity.layerHeight(1) / 20;
            boundMaxX = mapWidth * 20 - 240;
            boundMaxY = mapHeight * 20 - 320;
            break;
         case 10:
            levelBytes = loadResource(7);
            // Actors are built, sorted by id for findActor, and the path records become segments.
            loadLevel(levelBytes);
            sortActors(0);
            buildSegments();
            break;
         case 11:
            scriptData = loadResource(8);
            break;
         case 12:
            loadingMessage = "CLOSE Level PACK --";
            closePack();
            break;
         case 13:
            loadingMessage = "OPEN SPRITES PACK --";
            openPack("/7");
            loadingSpriteId = 0;
            break;
         case 14:
            // Sheet k loads at phase 14 + k; the phases up to 83 do nothing in the switch. When
            // the id reaches 41 the phase jumps to 83, so closing the pack runs at 84.
            loadingSprites = true;
            break;
         case 84:
            loadingMessage = "CLOSE SPRITES PACK --";
            closePack();
            break;
         case 85:
            // The camera snaps to the player and the HUD is shown.
            updateCamera(true);
            hudHidden = false;
            locked = false;
            break;
         case 86:
            leadOffset = 0;
            levelTime = 0L;
            Cursor.reset();
            initLevelData();
            // Jumping to lastLoadPhase makes the increment at the end set actionReady.
            loadPhase = lastLoadPhase;
            break;
         default:
            loadingMessage = "load Idle";
            break;
         }

         if(loadingSprites) {
            boolean handled = false;
            loadingMessage = (new StringBuffer()).append("SPRITES --").append(loadingSpriteId).toString();
            // bit n of loadedMask selects sprite n for loading
            if((loadedMask & 1L << loadingSpriteId) != 0L && loadingSpriteId < 41) {
               System.out.println((new StringBuffer()).append("_spr_loadingID = ").append(loadingSpriteId).toString());
               // Ids 1, 7, 12, 14, 15, 16, 26, 39 and 40 keep raw data without images; sheet 4
               // does too unless neither isActorVisible nor isPersistent holds; 13, 18 and 29
               // adjust palette 0 by a fixed value first; the remaining ids build images.
               switch(loadingSpriteId) {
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
                  sprites[loadingSpriteId] = loadSpriteInto(sprites[loadingSpriteId], loadingSpriteId, 1, false, false);
                  break;
               case 4:
                  handled = true;
                  if(!isActorVisible(activeLevel) && !isPersistent(activeLevel)) {
                     sprites[loadingSpriteId] = loadSpriteInto(sprites[loadingSpriteId], loadingSpriteId, 1, true, true);
                     break;
                  }

                  sprites[loadingSpriteId] = loadSpriteInto(sprites[loadingSpriteId], loadingSpriteId, 1, false, false);
                  break;
               case 5:
               case 11:
               case 23:
               case 32:
               case 33:
                  handled = true;
                  sprites[loadingSpriteId] = loadSpriteInto(sprites[loadingSpriteId], loadingSpriteId, isActorVisible(activeLevel)?2:1, true, true);
                  sprites[loadingSpriteId].setPalette(isActorVisible(activeLevel)?1:0);
                  break;
               case 6:
                  handled = true;
                  sprites[loadingSpriteId] = loadSpriteInto(sprites[loadingSpriteId], loadingSpriteId, 1, true, false);
                  break;
               case 13:
                  handled = true;
                  sprites[loadingSpriteId] = loadSpriteWithOps(sprites[loadingSpriteId], loadingSpriteId, 1, 1, 200, true, true);
                  break;
               case 18:
                  handled = true;
                  sprites[loadingSpriteId] = loadSpriteWithOps(sprites[loadingSpriteId], loadingSpriteId, 1, 1, 117, true, true);
                  break;
               case 29:
                  handled = true;
                  sprites[loadingSpriteId] = loadSpriteWithOps(sprites[loadingSpriteId], loadingSpriteId, 1, 1, 178, true, true);
                  break;
               case 38:
                  handled = true;
                  // Tile type 1 uses palette 1, type 2 palette 2, any other palette 0. The mask 1
                  // << index builds images for that palette only, so type 2 gives mask 4.
                  int paletteIndex = isTypeOne(activeLevel)?1:(isTypeTwo(activeLevel)?2:0);
                  sprites[loadingSpriteId] = loadSpriteInto(sprites[loadingSpriteId], loadingSpriteId, 1 << paletteIndex, true, true);
                  sprites[loadingSpriteId].setPalette(paletteIndex);
                  break;
               default:
                  break;
               }

               // Ids 0, 2, 3 and 19 are not loaded again here; stage 0 loaded them.
               switch(loadingSpriteId) {
               case 0:
               case 2:
               case 3:
               case 19:
                  break;
               default:
                  if(!handled) {
                     sprites[loadingSpriteId] = loadSpriteInto(sprites[loadingSpriteId], loadingSpriteId, 1, true, true);
                  }
                  break;
               }
            } else if(loadingSpriteId != 0 && loadingSpriteId != 19) {
               sprites[loadingSpriteId] = null;
               if(loadingSpriteId >= 41) {
                  loadingSprites = false;
                  if(loadPhase < 84) {
                     loadPhase = 83;
                  }
               }
            }

            ++loadingSpriteId;
         }
      } else if(loadingStage == 2) {
         // Stage 2 unloads, one release step for each phase 0 to 4.
         resetForLoadStage();
      }

      // Each call moves the phase on by one until actionReady is set; after that only explicit
      // jumps change it.
      if(!actionReady && ++loadPhase >= lastLoadPhase) {
         actionReady = true;
      }

   }

   /**
    * Loads a new sheet from the open pack with no palette operation.
    */
   private static Sprite loadSprite(int sheetId, int frameMask, boolean dispose, boolean cache) {
      return loadSpriteWithOps(null, sheetId, frameMask, 0, 0, dispose, cache);
   }

   /**
    * Loads a sheet into an existing Sprite, or into a new one when null.
    */
   private static Sprite loadSpriteInto(Sprite sprite, int sheetId, int frameMask, boolean dispose, boolean cache) {
      return loadSpriteWithOps(sprite, sheetId, frameMask, 0, 0, dispose, cache);
   }

   /**
    * frameMask picks palettes by bit. For each set bit, op 1 adjusts that palette by opValue, op 2
    * converts it, and dispose builds its images; with both flags true the raw data is released
    * afterwards. Mask 5 handles palettes 0 and 2, and the loop ends after bit 2.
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
    * The first argument is the right label and the second the left one.
    */
   private static void setSelection(int rightId, int leftId, boolean flip) {
      leftSoftKey = leftId;
      rightSoftKey = rightId;
      softKeysFlipped = flip;
   }

   /**
    * Draws the soft-key labels in the bottom corners, each on its backing frame from frameSprite.
    * On the left, -2 draws a white triangle instead of text.
    */
   private static void drawSelection(Graphics graphics) {
      if(fontSheets[0] != null) {
         fontSheets[0].setPalette(0);
         if(leftSoftKey != -1) {
            if(leftSoftKey == -2) {
               setColor(16777215);
               fillTriangle(0, screenHeight() - 10 + 1, 10, screenHeight() - 10 + 1, 5, screenHeight() - 1);
            } else {
               // The frame behind the label is skipped in state 6 unless dialogShown is set.
               if(frameSprite != null && (state != 6 || dialogShown)) {
                  frameSprite.drawFrame(graphics, 4, 0, 0, screenHeight(), 0, 0, 0);
               }

               fontSheets[0].drawText(graphics, getText(leftSoftKey), 5, screenHeight() + 1, 36);
            }
         }

         // A right value of -2 draws nothing.
         if(rightSoftKey != -1 && rightSoftKey != -2) {
            if(frameSprite != null && (state != 6 || dialogShown)) {
               frameSprite.drawFrame(graphics, 5, 0, screenWidth(), screenHeight(), 0, 0, 0);
            }

            fontSheets[0].drawText(graphics, getText(rightSoftKey), screenWidth() - 5, screenHeight() + 1, 40);
         }
      }
   }

   /**
    * Copies items into menuItems, which holds 20 entries, so a list longer than 20 does not fit.
    * The cursor is restored from savedCursors[slotId], or set to 0 when slotId is negative.
    * Scrolling keeps it on the last visible row, for example cursor 14 gives menuOffset 4.
    */
   private static void setList(int slotId, int[] items, int visibleRows) {
      listItems = items;
      listCount = items.length;

      for(int i = 0; i < listCount; ++i) {
         menuItems[i] = items[i];
      }

      menuOffset = 0;
      // the list always shows 11 rows
      rowsShown = 11;
      // A saved cursor past the end of this list falls back to 0.
      if((cursor = slotId < 0?0:savedCursors[slotId]) >= listCount) {
         cursor = 0;
      }

      if(cursor > rowsShown - 1) {
         menuOffset = cursor - (rowsShown - 1);
      }

   }

   /**
    * Shifts every entry after the match one place left, reading menuItems[i + 1]. listCount must
    * therefore stay below the table size of 20.
    */
   private static void removeListItem(int itemId, boolean shiftLeft) {
      boolean found = false;

      for(int i = 0; i < listCount; ++i) {
         if(menuItems[i] == itemId) {
            menuItems[i] |= 0x80000000;
            found = true;
         }

         if(found) {
            menuItems[i] = menuItems[i + 1];
         }
      }

      if(found) {
         // The list is one entry shorter and the cursor is pulled back into range.
         --listCount;
         if(cursor >= listCount) {
            cursor = 0;
         }

         if(cursor > rowsShown - 1) {
            menuOffset = cursor - (rowsShown - 1);
         }
      }

   }

   /**
    * Moves the cursor with 1028 (back) and 2304 (forward), skipping disabled entries and wrapping
    * at both ends. The loops only run once an enabled entry is known to exist, so they always
    * stop.
    */
   private static void navigateItems() {
      // entries with the high bit set are disabled and skipped
      canAdvance = false;

      for(int i = 0; i < listCount; ++i) {
         if((menuItems[i] & 0x80000000) != Integer.MIN_VALUE) {
            canAdvance = true;
            break;
         }
      }

      if(canAdvance) {
         if(isKeyHeld(1028, false)) {
            do {
               if(--cursor < menuOffset) {
                  --menuOffset;
               }

               if(cursor < 0) {
                  cursor = listCount - 1;
                  // Wrapping to the end shows the last rowsShown rows: 14 entries and 11 rows give
                  // offset 3, while a shorter list keeps offset 0.
                  menuOffset = 0 > listCount - rowsShown?0:listCount - rowsShown;
               }
            } while ((menuItems[cursor] & 0x80000000) == Integer.MIN_VALUE);

            needsRedraw = true;
         }

         if(isKeyHeld(2304, false)) {
            do {
               ++cursor;
               if(cursor > menuOffset + rowsShown - 1) {
                  ++menuOffset;
               }

               if(cursor == listCount) {
                  cursor = 0;
                  menuOffset = 0;
               }
            } while ((menuItems[cursor] & 0x80000000) == Integer.MIN_VALUE);

            needsRedraw = true;
         }
      }

   }

   /**
    * fadeDirection above 0 means fading in and below 0 means fading out, with transitionTime clamped
    * to 0 to 300. A nonzero transitionType with no fade running starts a fade-out. When the
    * fade-out ends, the type's action runs; types 2 and 3 then chain into a fade-in. Returns true
    * only on the frame a fade completes.
    */
   private static boolean updateTransition(boolean force) {
      if(transitionType != 0 && fadeDirection == 0) {
         fadeDirection = -1;
      }

      if(fadeDirection > 0) {
         // With frameTime 50 a fade-in ends on the 7th frame, since it needs more than 300, and a
         // fade-out ends on the 6th, at 0 or less.
         transitionTime += frameTime;
         needsRedraw = true;
         if(transitionTime > 300L) {
            transitionTime = 300L;
            fadeDirection = 0;
            return true;
         }
      } else if(fadeDirection < 0) {
         transitionTime -= frameTime;
         needsRedraw = true;
         if(transitionTime <= 0L) {
            transitionTime = 0L;
            fadeDirection = 0;
            // Type 1 goes through the loading screen (4), which then moves on to nextState.
            if(transitionType == 4) {
               setPendingCommand(nextState);
            } else if(transitionType == 1) {
               setPendingCommand(4);
            } else if(transitionType == 2) {
               dialogShown = true;
               fadeDirection = 1;
            } else if(transitionType == 3) {
               dialogShown = false;
               fadeDirection = 1;
            }

            transitionType = 0;
            return true;
         }
      }

      return false;
   }

   /**
    * Rows are 30 pixels apart, plus 20 on the tab screens, and centred on centerY: 6 rows at 170
    * start at y 95.
    */
   private static void drawList(Graphics graphics, int centerY) {
      int y = centerY - ((listCount < rowsShown?listCount:rowsShown) - 1) * 15;
      if(resetRequested) {
         resetRequested = false;
         cursor = 1;
      }

      int rowExtra = 0;

      for(int row = 0; row < (listCount < rowsShown?listCount:rowsShown); ++row) {
         int index;
         // The row index wraps with the list length.
         if((index = (menuOffset + row) % listCount) >= 0) {
            String label;
            if(listItems != null) {
               label = getText(menuItems[index] & 268435455);
            } else {
               label = (new StringBuffer()).append(getText(0)).append(" ").append(index + 1).toString();
            }

            fontSheets[0].measureText(label);
            int textWidth = Sprite.lastTextWidth();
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
            // Disabled rows use frame + 2 and palette 2; the cursor row uses palette 1 and blinks
            // during a transition; other rows use frame + 1 and palette 0.
            if((menuItems[index] & 0x80000000) == Integer.MIN_VALUE) {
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
            frameSprite.drawFrame(graphics, frame, blink, screenWidth() >> 1, y - 13, 0, 0, 0);
            // labels wider than the box scroll back and forth inside a clip
            if(textWidth > boxWidth - 14) {
               // The label swings between -maxScroll and maxScroll: a label 200 wide in a box 160
               // wide swings 50 pixels each way.
               int maxScroll = textWidth - (boxWidth - 60) >> 1;
               int clipX = screenWidth() - boxWidth + 18 >> 1;
               int clipWidth = boxWidth - 18 + 4;
               // During the pause panel's opening fade the clip stays on the panel's slice.
               if(state == 11 && barWidth < boxWidth - 14) {
                  setClip(barX, 0, barWidth, screenHeight());
               } else {
                  setClip(clipX, y - 13, clipWidth, boxHeight);
               }

               if(abs(labelScroll) > maxScroll) {
                  labelScroll = labelScroll > 0?maxScroll:-maxScroll;
                  labelScrollStep = -labelScrollStep;
               }

               // Outside the scroll, textOffset is -1 for plain lists, 40 on the level tabs and 50
               // on the records, moving the label left of centre on the tab screens.
               textOffset = labelScroll += labelScrollStep;
            }

            fontSheets[0].drawText(graphics, label, (screenWidth() >> 1) - textOffset, y, 3);
            if(textWidth > boxWidth - 14) {
               setClip(0, 0, screenWidth(), screenHeight());
            }

            if(state == 11) {
               setClip(barX, 0, barWidth, screenHeight());
            }

            // Level tabs show text 161 and the best rank letter; the records show the first of the
            // level's five times.
            if(state == 10) {
               fontSheets[0].drawText(graphics, getText(161), (screenWidth() >> 1) + 20, y, 3);
               if(bestRanks[globalIndex(row + menuOffset)] != 0) {
                  if(row + menuOffset != cursor) {
                     fontSheets[0].setPalette(4);
                  } else {
                     fontSheets[0].setPalette(0);
                  }

                  fontSheets[0].drawText(graphics, rankNames[4 - bestRanks[globalIndex(row + menuOffset)]], (screenWidth() >> 1) + 56, y, 3);
               }
            } else if(state == 21) {
               fontSheets[0].setPalette(5);
               // recordTimes holds 5 values per entry, and the first one is shown.
               fontSheets[0].drawText(graphics, formatElapsedOrDash(recordTimes[globalIndex(row + menuOffset) * 5]), (screenWidth() >> 1) + 30, y, 3);
            }
         }

         y += rowExtra + 30;
      }

   }

   /**
    * The tab in state 21 saves its cursor in slot 9 and is limited by highestLevel. Other states
    * use slot 8 and unlockedLevel. Entries whose global index exceeds the limit are removed.
    */
   private static void refreshList() {
      int limit = unlockedLevel;
      if(state == 21) {
         setList(9, levelTable[selectedRow], 11);
         limit = highestLevel;
      } else {
         setList(8, levelTable[selectedRow], 11);
      }

      for(int i = 0; i < levelTable[selectedRow].length; ++i) {
         if(globalIndex(i) > limit) {
            removeListItem(levelTable[selectedRow][i], true);
         }
      }

   }

   private void handleInput() {
      // Tabs run from 0 to lastRow when that is between 0 and 3, otherwise from 0 to 3, and
      // wrap at both ends.
      int lastTab = 3;
      if(lastRow <= 3 && lastRow >= 0) {
         lastTab = lastRow;
      }

      // 4112 (code 3 or '4') goes to the previous tab and 8256 (code 4 or '6') to the next; the
      // new tab opens on its first row.
      if(isKeyHeld(4112, false)) {
         --selectedRow;
         if(selectedRow < 0) {
            selectedRow = lastTab;
         }

         if(state == 21) {
            savedCursors[9] = 0;
         } else {
            savedCursors[8] = 0;
         }

         refreshList();
         needsRedraw = true;
      }

      if(isKeyHeld(8256, false)) {
         ++selectedRow;
         if(selectedRow > lastTab) {
            selectedRow = 0;
         }

         if(state == 21) {
            savedCursors[9] = 0;
         } else {
            savedCursors[8] = 0;
         }

         refreshList();
         needsRedraw = true;
      }

      // Within the tab, 1028 and 2304 move the cursor as in any list.
      navigateItems();
   }

   /**
    * Level index of row idx of the shown tab: tab 2, row 1 is 3 + 3 + 1 = 7.
    */
   private static int globalIndex(int idx) {
      int total = 0;

      for(int tab = 0; tab < selectedRow; ++tab) {
         total += levelTable[tab].length;
      }

      total += idx;
      return total;
   }

   /**
    * Unselected tabs are drawn 18 pixels down and the selected one last at 13, so it lies on top;
    * tabs are 58 pixels apart.
    */
   private static void drawTabs() {
      int lastTab = 3;
      if(lastRow <= 3 && lastRow >= 0) {
         lastTab = lastRow;
      }

      // -2130706433 is 0x80FFFFFF, the half-transparent white of the other panels.
      fillBufferWith(-2130706433);
      fillTiledArea(0, 53, screenWidth(), 202);

      for(int tab = 0; tab <= lastTab; ++tab) {
         if(tab != selectedRow) {
            drawTab(tab * 58, 18, tab);
         }
      }

      drawTab(selectedRow * 58, 13, selectedRow);
      frameSprite.drawFrame(GameCanvasBase.graphics, 2, 0, screenWidth() >> 1, screenHeight() >> 1, 0, 0, 0);
      frameSprite.drawFrame(GameCanvasBase.graphics, 3, 0, screenWidth() >> 1, screenHeight() >> 1, 0, 0, 0);
      fontSheets[0].setPalette(0);
      // The tab's title is text 168 + tab.
      fontSheets[0].drawText(GameCanvasBase.graphics, getText(168 + selectedRow), screenWidth() >> 1, (screenHeight() >> 1) - 112, 3);
      drawList(GameCanvasBase.graphics, (screenHeight() >> 1) - 20);
   }

   private static void drawTab(int x, int y, int tabIndex) {
      GameCanvasBase.graphics.setColor(tabColors[tabIndex]);
      int tabWidth = frameSprite.moduleWidth(12);
      int bodyHeight = frameSprite.moduleHeight(12) - 7;

      // tapered top edge of the tab
      for(int line = 0; line < 4; ++line) {
         int inset = 6 - line;
         GameCanvasBase.graphics.fillRect(x + inset, y + (line + 3), tabWidth - (inset << 1), 1);
      }

      GameCanvasBase.graphics.fillRect(x, y + 4 + 3, tabWidth, bodyHeight);
      frameSprite.drawFrame(GameCanvasBase.graphics, 12, 0, x, y, 0, 0, 0);
      StringBuffer buffer = new StringBuffer();
      String title = buffer.append(getText(79)).append(" ").append(tabIndex + 1).toString();
      fontSheets[0].setPalette(0);
      fontSheets[0].drawText(GameCanvasBase.graphics, title, x + 9, y + 5, 0);
   }

   /**
    * Builds a yes/no dialog for text msgId with the second option selected; it appears when a type
    * 2 fade-out ends. The last two arguments are not read.
    */
   private static void startMessage(int msgId, int unused, boolean unusedFlag) {
      dialogMode = 1;
      dialogCancelable = true;
      messageId = msgId;
      messageText = getText(msgId);
      dialogChoice = 0;
      // Wraps to a 219 px width. dialogTextHeight keeps the wrapped text's height.
      currentText = fontSheets[0].wrapText(messageText, 219);
      fontSheets[0].measureText(currentText);
      dialogTextHeight = Sprite.lastTextHeight();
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

         // A mark needs a digit after 's', and the loop stops two characters from the end.
         // Example: "v%s0" with {"1.2"} gives "v1.2".
         while((pos = format.indexOf(37, pos)) >= 0 && pos < format.length() - 2) {
            if(format.charAt(pos + 1) != 115) {
               (new StringBuffer()).append("Invalid string format pattern \'").append(format).append("\'").toString();
            }

            int argIndex;
            if((argIndex = format.charAt(pos + 2) - '0') >= 0 && argIndex <= 9) {
               String head = (new StringBuffer()).append(result).append(format.substring(start, pos)).toString();
               result = (new StringBuffer()).append(head).append(args[argIndex]).toString();
               start = pos += 3;
            } else {
               // A '%' not followed by a digit stays in the text and the scan goes on from the
               // next character.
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

      // Refills only when the colour changes, judged by the first entry.
      if(fillBuffer[0] != value) {
         for(int i = 0; i < fillBuffer.length; ++i) {
            fillBuffer[i] = value;
         }
      }

   }


    /**
     * Tab that holds a level: tab lengths are subtracted until the index falls inside one. Level 4
     * with tabs of 3, 3, 2 and 3 gives tab 1; 11 or more gives 4.
     */
    private static int findMenuRow(int index) {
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
     * Subtracts the lengths of the first selectedRow rows, giving the offset inside row selectedRow;
     * for example lengths 3 and 5, selectedRow 1 and index 4 give 1.
     */
    private static int findMenuColumn(int index) {
        int column = index;
        for (int i = 0; i < selectedRow; i++) {
            column -= levelTable[i].length;
        }
        return column;
    }

    /**
     * Step 0 sets up, 1 updates, 2 draws and 3 drops the emblem actor.
     */
    private void updateUnlockScreen(int step) {
        if (step == 0) {
            loadTitleSprite();
            setSelection(-1, 43, false);
            // The emblem actor survives between visits until step 3 clears it.
            if (emblemActor == null) {
                emblemActor = new Actor();
                if (sprites[6] != null) {
                    emblemActor.sprite = sprites[6];
                }
            }
            unlockStage = 3;
            needsRedraw = true;
        }
        if (step == 3) {
            emblemActor = null;
        }
        if (step == 1) {
            // Confirming before the animations finish grants every colour of the level at once and
            // goes to the summary.
            if (isKeyHeld(49184, false) && unlockStage != 2 && unlockStage != 4) {
                for (int i = 0; i < levelColors[currentLevel].length; i++) {
                    if ((unlockFlags >> (levelColors[currentLevel][i] - 17) / 3 & 1) == 0) {
                        unlockFlags |= 1 << (levelColors[currentLevel][i] - 17) / 3;
                    }
                }
                unlockStage = 2;
                return;
            }
            switch (unlockStage) {
                case 0:
                    // When the emblem's current animation reaches its last frame, the reveal
                    // animation starts at its slot.
                    if (emblemActor.getFrame() == emblemActor.getFrameCount() - 1) {
                        emblemActor.setAnim(revealCode, 0);
                        unlockStage = 1;
                        // Picks the slot x of the revealed color, 48 + i * 24; with no match it
                        // stops on the last slot.
                        for (int i = 0; i < colorFrames.length; i++) {
                            revealSlotX = 48 + i * 24;
                            if (colorFrames[i] == revealCode) {
                                break;
                            }
                        }
                    }
                    break;
                case 1:
                    // When the reveal ends, the colour's bit is set and stage 3 looks for another
                    // locked colour.
                    if (emblemActor.getFrame() == emblemActor.getFrameCount() - 1) {
                        // revealCode was stored as code + 1, so subtracting 1 gives the same
                        // bit as the color code itself.
                        unlockFlags |= 1 << (revealCode - 1 - 17) / 3;
                        unlockStage = 3;
                    }
                    break;
                case 2:
                    if (isKeyHeld(49184, false)) {
                        // Text 208 when only slot 0 is unlocked, otherwise 229.
                        if (unlockFlags == 1) {
                            currentText = getText(208);
                            currentText = fontSheets[0].wrapText(currentText, 168);
                        } else {
                            currentText = getText(229);
                            currentText = fontSheets[0].wrapText(currentText, 168);
                        }
                        unlockStage = 4;
                    }
                    break;
                case 3:
                    // The first colour of the level that is still locked starts its animation in
                    // the middle; with none left the summary follows.
                    for (int i = 0; i < levelColors[currentLevel].length; i++) {
                        if ((unlockFlags >> (levelColors[currentLevel][i] - 17) / 3 & 1) == 0) {
                            unlockStage = 0;
                            emblemActor.setAnim(levelColors[currentLevel][i], 0);
                            revealCode = levelColors[currentLevel][i] + 1;
                            return;
                        }
                    }
                    unlockStage = 2;
                    break;
                case 4:
                    if (isKeyHeld(49184, false)) {
                        // Coming from state 23, advanceLevel skips the colour check and moves on
                        // to the next level.
                        advanceLevel();
                    }
                    break;
                default:
                    break;
            }
            // The emblem advances by frameTime on every update.
            emblemActor.update(frameTime);
            updateTransition(true);
        }
        if (step == 2) {
            drawTitleBackground();
            fillBufferWith(0x80FFFFFF);
            fillTiledArea(0, 53, screenWidth(), 202);
            frameSprite.drawFrame(GameCanvasBase.graphics, 2, 0, screenWidth() >> 1, screenHeight() >> 1, 0, 0, 0);
            frameSprite.drawFrame(GameCanvasBase.graphics, 3, 0, screenWidth() >> 1, screenHeight() >> 1, 0, 0, 0);
            borderSprite.drawFrame(GameCanvasBase.graphics, 12, 0, 5, 43, 0, 0, 0);
            if (unlockStage != 4) {
                for (int i = 0; i < colorFrames.length; i++) {
                    int x = 48 + i * 24;
                    // Seven slots at x 48 + 24i on y 220: frame 38 while locked, colorFrames[i]
                    // once bit i is set.
                    if ((unlockFlags >> i & 1) == 0) {
                        sprites[6].drawFrame(GameCanvasBase.graphics, 38, 0, x, 220, 0, 0, 0);
                    } else {
                        sprites[6].drawFrame(GameCanvasBase.graphics, colorFrames[i], 0, x, 220, 0, 0, 0);
                    }
                }
            }
            if (unlockStage == 0) {
                emblemActor.setPosition(screenWidth() >> 1, screenHeight() >> 1);
                emblemActor.draw();
            } else if (unlockStage == 1) {
                emblemActor.setPosition(revealSlotX, 220);
                emblemActor.draw();
            } else if (unlockStage == 2) {
                String text = getText(206);
                // Text 205 followed by 207 for a level with two colours, otherwise 206.
                if (levelColors[currentLevel].length > 1) {
                    text = getText(207);
                }
                fontSheets[0].drawTextBold(GameCanvasBase.graphics, getText(205) + text, screenWidth() >> 1, screenHeight() >> 1, 3);
            } else if (unlockStage == 4 && currentText != null) {
                fontSheets[0].drawTextBold(GameCanvasBase.graphics, currentText, screenWidth() >> 1, screenHeight() >> 1, 3);
            }
        }
    }

    /**
     * Binds the characters '2', '4', '6', '8' and '5' through mapKey and starts in state 1 with
     * stateEntering set, so the first frame runs state 1's enter event.
     */
    GameScreen(Object owner, Object listener) {
        super(owner, listener);
        mapKey(false, 50, 8);
        mapKey(false, 52, 10);
        mapKey(false, 54, 12);
        mapKey(false, 56, 14);
        mapKey(false, 53, 11);
        display = Display.getDisplay(midlet);
        pendingState = -1;
        stateLeaving = false;
        stateEntering = true;
        frameCounter = 0;
        stateTime = 0;
        state = 1;
    }

    final void updateFrame() {
        // Newly pressed keys are those held now but not last frame: last frame 0110 and now 0011
        // give 0001.
        keysPressed = ~keysPrev & keysState;
        keysPrev = keysState;
        if (state == 13) {
            // In play, 16416 pages a running script's banner once it has been shown 16 frames.
            // Paging past the last page sets scriptEnd to 0, which ends the task at the next
            // updateScript, and the 16416 bits are taken out of keysState.
            if (bannerVisible && scriptRunning && (bannerTime >= 16 || bannerActor == null) && isKeyHeld(16416, false)) {
                if (++bannerPage >= bannerPageCount) {
                    scriptEnd = 0;
                    bannerVisible = false;
                    bannerShown = false;
                }
                keysState &= ~0x4020;
            }
            if (Cursor.inputLockTimer > 0) {
                Cursor.inputLockTimer--;
            }
            // While the lock timer runs, the script's locked keys count neither as held nor as
            // pressed.
            if (Cursor.inputLockTimer != 0) {
                keysPrev &= ~Cursor.lockedKeys;
                keysPressed &= ~Cursor.lockedKeys;
            }
        }
        // a requested sound starts ten frames after the request
        if (interruptedSoundId != -1 && frameCounter - soundRequestFrame == 10) {
            // In states 11 and 13 the sound is not played and interruptedSoundId stays set, yet
            // soundRequestFrame is still reset to 0.
            if (state != 11 && state != 13) {
                try {
                    if (interruptedSoundId >= 0) {
                        playSound(0, interruptedSoundId, pendingSoundLoop);
                        interruptedSoundId = -1;
                    }
                } catch (Exception ignored) {}
            }
            soundRequestFrame = 0;
        }
        // The enter event runs at the start of the frame after a switch.
        if (stateEntering) {
            stateEntering = false;
            frameCounter = 0;
            stateTime = 0;
            interruptedSoundId = -1;
            handleState(0);
        }
        // While the dialog shows, its keys are handled here and the state only gets paint events,
        // drawn under the box.
        if (dialogShown) {
            dialogShowing = true;
            if (dialogMode == 1 && !dialogAnswered && (isKeyHeld(2304, false) || isKeyHeld(1028, false))) {
                // Either key flips the choice between 1 and 0.
                dialogChoice = (dialogChoice + 1) % 2;
                needsRedraw = true;
            }
            // 49184 accepts the current choice and starts the closing fade (type 3).
            if (isKeyHeld(49184, false)) {
                transitionType = 3;
                dialogAnswered = true;
            }
            if (dialogMode == 1 && dialogCancelable && isKeyHeld(65536, false)) {
                dialogAnswered = true;
                transitionType = 3;
                dialogChoice = 0;
            }
            // The dialog's own fades run here; a type 3 fade-out ends by hiding it.
            updateTransition(true);
            if (needsRedraw) {
                handleState(2);
                if (dialogShown) {
                    // Visible width scales with transitionTime out of 300 and is centred; for example
                    // width 240 and scale 150 give a 120 pixel clip starting at x 60.
                    int clipWidth = (int) (screenWidth() * transitionTime / 300L);
                    setClip(screenWidth() - clipWidth >> 1, 0, clipWidth, screenHeight());
                    // The box is 40 pixels taller than the text and centred on y 160; the yes/no
                    // kind adds 92 for two option rows 30 apart.
                    int boxHeight = dialogTextHeight + 40;
                    if (dialogMode == 0) {
                        fillBufferWith(0x80FFFFFF);
                        fillTiledArea(0, 160 - (boxHeight >> 1), 239, boxHeight);
                        setColor(-1);
                        drawRect(0, 160 - (boxHeight >> 1), 239, boxHeight);
                        fontSheets[0].drawTextBold(graphics, currentText, screenWidth() >> 1, 160, 3);
                    } else if (dialogMode == 1) {
                        boxHeight += 92;
                        fillBufferWith(0x80FFFFFF);
                        fillTiledArea(0, 160 - (boxHeight >> 1), 239, boxHeight);
                        setColor(-1);
                        drawRect(0, 160 - (boxHeight >> 1), 239, boxHeight);
                        frameSprite.drawFrame(graphics, 18, 0, screenWidth() >> 1, 160 - (boxHeight >> 1) - 20, 0, 0, 0);
                        fontSheets[0].setPalette(4);
                        int textY = 160 - (boxHeight >> 1) + 20 + (dialogTextHeight >> 1);
                        fontSheets[0].drawTextBold(graphics, currentText, screenWidth() >> 1, textY, 3);
                        int optionY = textY + ((dialogTextHeight >> 1) + 16 + 30);
                        fontSheets[0].measureText(getText(45));
                        int yesFrame = 0;
                        int noFrame = 0;
                        // During the closing fade the chosen option blinks on odd frames.
                        if (transitionType == 3 && frameCounter % 2 == 1) {
                            if (dialogChoice == 1) {
                                yesFrame = 1;
                            } else {
                                noFrame = 1;
                            }
                        }
                        frameSprite.drawFrame(graphics, dialogChoice == 1 ? 15 : 16, yesFrame, screenWidth() >> 1, optionY - 13, 0, 0, 0);
                        fontSheets[0].setPalette(dialogChoice == 1 ? 1 : 0);
                        fontSheets[0].drawText(graphics, getText(45), screenWidth() >> 1, optionY, 3);
                        optionY += 30;
                        frameSprite.drawFrame(graphics, dialogChoice == 0 ? 15 : 16, noFrame, screenWidth() >> 1, optionY - 13, 0, 0, 0);
                        fontSheets[0].setPalette(dialogChoice == 0 ? 1 : 0);
                        fontSheets[0].drawText(graphics, getText(46), screenWidth() >> 1, optionY, 3);
                    }
                    // The dialog's soft keys replace the state's for this one draw and are put
                    // back afterwards.
                    int savedLeft = leftSoftKey;
                    int savedRight = rightSoftKey;
                    boolean savedFlag = softKeysFlipped;
                    if (dialogMode == 1) {
                        if (dialogCancelable) {
                            setSelection(41, 39, true);
                        } else {
                            setSelection(-1, 39, true);
                        }
                    } else {
                        setSelection(-1, 40, true);
                    }
                    drawSelection(graphics);
                    setSelection(savedRight, savedLeft, savedFlag);
                }
            }
            // Once the dialog has closed, every key bit is dropped so the accepting key does not
            // act again, and the state's update runs to read the answer.
            if (!dialogShown) {
                dialogShowing = false;
                keysPrev = 0;
                keysPressed = 0;
                keysState = 0;
                handleState(1);
            }
        } else {
            // Paint follows update in the same frame, unless the update opened a dialog.
            handleState(1);
            if (!dialogShown) {
                handleState(2);
                drawSelection(GameCanvasBase.graphics);
            }
        }
        // Leaving runs handleState(3) for the old state; setting stateEntering makes the next frame
        // enter pendingState through handleState(0).
        if (stateLeaving) {
            handleState(3);
            stateLeaving = false;
            stateEntering = true;
            state = pendingState;
            pendingState = -1;
        }
        frameCounter++;
        stateTime += frameTime;
        Entity.tick();
        // A key pressed and released between two frames stays in keysState for one frame, counts
        // once in keysPressed, and is cleared here.
        if (keysResetFlag != 0) {
            keysState = 0;
        }
        keysResetFlag = 0;
        // The notice box is drawn over everything else.
        if (showNotice) {
            setColor(0);
            fillRect(20, 120, 200, 50);
            fontSheets[0].drawText(GameCanvasBase.graphics, getText(133), screenWidth() >> 1, 145, 3);
        }
    }

    /**
     * Makes the 64 sheets on the first call; later calls replace every sheet except 0, 2, 3 and
     * 19.
     */
    private static void initSpritePool() {
        if (sprites == null) {
            sprites = new Sprite[64];
            for (int i = 0; i < sprites.length; i++) {
                sprites[i] = new Sprite();
            }
        } else {
            for (int i = 0; i < sprites.length; i++) {
                if (i != 0 && i != 3 && i != 2 && i != 19) {
                    sprites[i] = null;
                    sprites[i] = new Sprite();
                }
            }
        }
    }

    /**
     * Loads the title sprite from pack /5 when it has been dropped.
     */
    private static void loadTitleSprite() {
        if (titleSprite == null) {
            openPack("/5");
            titleSprite = loadSprite(1, 3, true, true);
            closePack();
        }
    }

    private static void drawTitleBackground() {
        // With no title sprite or loadMode 0 the background is plain black.
        if (titleSprite != null && loadMode != 0) {
            titleSprite.drawFrame(GameCanvasBase.graphics, 1, 0, 120, 160, 0, 0, 0);
            return;
        }
        setColor(0);
        fillRect(0, 0, screenWidth(), screenHeight());
    }

    // releases the data that belongs to the current load phase
    private static void resetForLoadStage() {
        switch (loadPhase) {
            // Phase 1 forgets the level bytes, the snapshot and the script, and releases the focus
            // actor.
            case 1:
                levelBytes = null;
                resetState();
                scriptData = null;
                releaseFocus();
                Cursor.active = false;
                return;
            // Phase 2 makes empty actor tables and clears scores, pickups and effects.
            case 2:
                actorPool = new Actor[400];
                actorPoolCount = 0;
                actorList = new Actor[200];
                actorListSize = 0;
                actors = null;
                actorCount = 0;
                Actor.reset();
                Cursor.reset();
                initLevelData();
                timeBonus = 0;
                pickupBonus = 0;
                energyBonus = 0;
                primaryPickups = 0;
                secondaryPickups = 0;
                totalScore = 0;
                effectMode = 0;
                effectSpeed = 0;
                fadeLevel2 = 0;
                hudHidden = false;
                return;
            // Phase 3 renews the sprite pool; when the main menu follows, sheet 30 is loaded
            // again.
            case 3:
                initSpritePool();
                if (nextState == 6) {
                    openPack("/7");
                    sprites[30] = loadSpriteInto(sprites[30], 30, 1, false, false);
                    closePack();
                    return;
                }
                break;
            // Phase 4 drops the layer data, the collision map, the tile sheets and the back
            // buffer.
            case 4:
                backgroundSize = null;
                backgroundTiles = null;
                backgroundCycles = null;
                mapSize = null;
                mapTiles = null;
                mapCycles = null;
                collisionData = null;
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
     * levelFlags packs the type in the low byte; 0x100, 0x200 and 0x400 are separate flag bits.
     */
    private static int getLevelType(int index) {
        return levelFlags[index] & 0xff;
    }

    /**
     * Flag 0x400; in levelFlags only level 3 has it.
     */
    private static boolean isPersistent(int index) {
        if ((levelFlags[index] & 0x400) != 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Before a level's cursor actor exists, flag 0x100 decides (levels 1, 7 and 9); after that the
     * result is true unless Cursor flag 2 is set.
     */
    static boolean isActorVisible(int index) {
        if (Actor.cursor == null) {
            if ((levelFlags[index] & 0x100) != 0) {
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

    /**
     * Tile type 1 (levels 3, 4 and 5 in levelFlags).
     */
    private static boolean isTypeOne(int index) {
        if ((levelFlags[index] & 0xff) == 1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Tile type 2 (levels 8, 9 and 10).
     */
    private static boolean isTypeTwo(int index) {
        if ((levelFlags[index] & 0xff) == 2) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Flag 0x200; in levelFlags only levels 5 and 10 have it.
     */
    static boolean hasFlagBit200(int index) {
        if ((levelFlags[index] & 0x200) != 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Tile type 3 (levels 6 and 7).
     */
    private static boolean isTypeThree(int index) {
        if ((levelFlags[index] & 0xff) == 3) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Bit 2 together with flag 0x200; in levelFlags only level 10 has both.
     */
    static boolean isSpecialLevel(int index) {
        if ((levelFlags[index] & 2) != 0 && (levelFlags[index] & 0x200) != 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Appends to actors while there is room below 1500; beyond that the actor is not kept.
     */
    static void addActor(Actor actor) {
        if (actorCount < 1500) {
            actors[actorCount] = actor;
            actorCount++;
        } else {
            System.out.println("Actors number overstep MAX_LEVEL_ACTOR!");
        }
    }

    /**
     * Marks an actor removed (flag 0x40000) and records its serial, so loadState can remove it
     * again after a reload. compactActorList takes it out of the array later.
     */
    static void removeActor(Actor actor) {
        if (actor == null) {
            return;
        }
        if (actor.serial != -1 && removedCount < removedIds.length) {
            removedIds[removedCount++] = (short) actor.serial;
        }
        actor.flags |= 0x40000;
        actorsDirty = true;
        // A focus actor of type 40 in state 1 is also released and the focus cleared.
        if (actor.type == 40 && actor.state == 1 &&
                focusActor == actor) {
            focusActor.state = 0;
            focusActor = null;
            actor.release();
        }
    }

    /**
     * Removes marked actors in one pass and keeps the order of the rest: [a, x, b] with x marked
     * becomes [a, b].
     */
    private static void compactActorList() {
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
            // Fresh tables for actors and areas; the path records start over too.
            actors = new Actor[1500];
            areas = new int[maxAreas][];
            areaCount = 0;
            nextActorSerial = 0;
            actorCount = 0;
            short pos = 0;
            rawSegments = null;
            rawSegmentCount = 0;
            while (pos < data.length) {
                // A count byte, then that many little-endian shorts: bytes 0x34 0x12 read as
                // 0x1234.
                int count = data[pos++] & 0xff;
                short[] values = new short[count];
                for (int i = 0; i < count; i++) {
                    values[i] = (short) (data[pos] & 0xff | (data[pos + 1] & 0xff) << 8);
                    pos += 2;
                }
                int index = 0;
                // The first five shorts are kind, layer, x, y and param; the rest go to extra.
                short kind = values[index++];
                short layer = values[index++];
                short x = values[index++];
                short y = values[index++];
                short param = values[index++];
                short[] extra = new short[values.length - 5];
                for (int i = 0; i < extra.length; i++) {
                    extra[i] = values[index++];
                }
                Actor entity = null;
                // The kind picks the actor type. Kind 24, kind 4 with most extra[1] values, and
                // kinds not listed make nothing.
                switch (kind) {
                    case 0:
                    case 19:
                        // Kinds 0 and 19 make the cursor actor.
                        entity = Actor.cursor = new Cursor();
                        Actor.cursor.init(196608, x, y, extra[0] != 0, kind);
                        break;
                    case 1:
                    case 37:
                        entity = new Actor(65537, kind, x, y, extra);
                        break;
                    case 4:
                        if (extra[1] == 0) {
                            continue;
                        }
                        if (extra[1] != 5 && extra[1] != 13 && extra[1] != 19 && extra[1] != 33 && extra[1] != 62
                                && extra[1] != 80 && extra[1] != 105 && extra[1] != 119) {
                            if (extra[1] == 116) {
                                entity = new Actor(66, kind, x, y, extra);
                                break;
                            }
                            continue;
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
                        // Kind 14, and kind 30 unless extra[1] is 25, become Actor.target.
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
                        // Kind 39 builds a type 67 actor that then counts as kind 4 for its sheet.
                        entity = new Actor(67, 4, x, y, extra);
                        kind = 4;
                        break;
                    case 100:
                        // Kinds 100 and 101 are path points: the layer short holds the point's own
                        // id and extra[0] the id of the next point.
                        addSegment(new int[]{layer, 0, param & 0xffff, x, y, extra[0]});
                        continue;
                    case 101:
                        addSegment(new int[]{layer, 1, param & 0xffff, x, y, extra[0]});
                        continue;
                    case 102:
                        // Kinds 102 to 104 make actors with kind -1.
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
                        // bits; for example x 27 becomes 20, stored as 5120. Only maxAreas of
                        // these records fit.
                        areas[areaCount] = new int[4];
                        areas[areaCount][0] = (x + 10) / 20 * 20 << 8;
                        areas[areaCount][1] = (y + 10) / 20 * 20 << 8;
                        areas[areaCount][2] = (x + extra[0] + 10) / 20 * 20 << 8;
                        areas[areaCount][3] = (y + extra[1] + 10) / 20 * 20 << 8;
                        areaCount++;
                        continue;
                    case 106:
                        entity = new Actor(40, kind, x, y, extra);
                        break;
                    default:
                        continue;
                }
                // Each created actor gets its param, its layer, the sheet of its kind and the next
                // serial, and the kind's sheet bit is added to loadedMask.
                entity.setParam(param);
                // Type 65537 actors are initialised at once when isActorVisible holds.
                if (isActorVisible(activeLevel) && entity.type == 65537) {
                    entity.init();
                }
                entity.layer = layer;
                if (kind < sprites.length) {
                    entity.sprite = sprites[kind];
                    loadedMask |= 1L << kind;
                }
                entity.serial = nextActorSerial++;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }


  /**
   * Exchange sort by id, ascending, so findActor can search by halves.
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
   * Row-major index with width mapWidth and height mapHeight: (3, 2) at width 10 is 23. In-grid
   * cells return the stored byte + 1. Out of grid returns 1, a failed read 0.
   */
  static int getCollision(int gridX, int gridY) {
    int idx;
    if (gridX >= 0 && gridX < mapWidth && gridY >= 0 && gridY < mapHeight) {
      idx = gridX + gridY * mapWidth;
      try {
        return collisionData[idx] + 1;
      } catch (Exception e) {
        e.printStackTrace();
        return 0;
      }
    }
    return 1;
  }

  /**
   * With cleared set only layer 2 is drawn. With isReady set, layer 2 goes through the back buffer
   * below row cursorStep and layer 1 is drawn above it. Otherwise only layer 1 is drawn.
   */
  private static void renderFrame() {
    if (cleared) {
      Entity.drawLayer(GameCanvasBase.graphics, 2);
    } else
    if (isReady) {
      Entity.drawLayer(backGraphics, 2);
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
   * Shifts list[index .. last - 1] one place right and puts actor at index; last must stay below
   * the list length.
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
   * Binary search over actors sorted by id. With distinct non-negative ids, the actor with a given
   * id sits at an index no greater than that id, so the upper bound starts there.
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

  /**
   * Keeps the draw list ordered by layer, lowest first, and within a layer by x, largest first; a
   * new actor goes before the first entry it sorts ahead of or ties with. The 199 limit leaves one
   * free place for the shift.
   */
  private static void addToDrawList(Actor actor) {
    int i;
    if (actorListSize >= 199) {
      System.out.println("out of index: s_actorDrawList!");
      return;
    }
    for (i = 0; i < actorListSize; ++i) {
      if ((actor.layer != actorList[i].layer ? actor.layer < actorList[i].layer : actor.posX >= actorList[i].posX)) {
        insertActorAt(actorList, actor, i, actorListSize);
        ++actorListSize;
        return;
      }
    }
    insertActorAt(actorList, actor, actorListSize, actorListSize);
    ++actorListSize;
  }

  /**
   * Thinks this frame: never when removed, always with flag 0x40000000, otherwise with flag
   * 0x200000 plus modeFlags bit 1 or flag 0x400000.
   */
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

  /**
   * Goes into the draw list: never when removed, always with flag 0x80000000 or type 65547,
   * otherwise with flag 0x200000 (or type 44) plus modeFlags bit 0 or flag 0x400000.
   */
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

  /**
   * During a script the draw list is rebuilt from the task actors first; a skip runs the task to
   * its end at once.
   */
  private static void updateActors() {
    int i;
    Actor actor;
    if (scriptRunning) {
      actorListSize = 0;
      actorPoolCount = 0;
      scanTick = 1;
      // Repeats script steps and overlay updates within one frame until scriptPos reaches scriptEnd
      // or runningTask is 0. Then it clears every key so the held key does not act again.
      if (cutsceneActive && isKeyHeld(32768, true)) {
        skippingScript = true;
        do {
          updateScript();
          for (i = 39; i >= 0; --i) {
            actor = bannerActors[i];
            if (actor != null) {
              actor.update(GameCanvasBase.frameTime);
            }
          }
        } while (scriptPos < scriptEnd && runningTask != 0);
        if (skippingScript && bannerActor != null) {
          removeActor(bannerActor);
          bannerActor = null;
        }
        stopTask();
        clearKeys(-1);
      } else {
        for (i = 39; i >= 0; --i) {
          actor = bannerActors[i];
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
    // While a script runs, scanTick was just set to 1, so the scan below runs this frame.
    // Otherwise it runs only on every second frame and the previous actorPool is reused.
    if (++scanTick % 2 == 0) {
      if (!scriptRunning) {
        actorListSize = 0;
        actorPoolCount = 0;
      }
      // In 8.8 fixed point 122880 is 480 pixels and 163840 is 640, two screens each way; types 40,
      // 38, 37 and 65537 use four times that, and the other listed types skip the distance test.
      for (i = 0; i < actorCount; ++i) {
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
          if (actorPoolCount < 399) {
            actorPool[actorPoolCount] = actor;
            ++actorPoolCount;
          } else {
            System.out.println("Active Actors number overstep MAX_ACTIVE_ACTOR!");
          }
        }
      }
    }
    // Actors of type Integer.MIN_VALUE think after all the others.
    for (i = 0; i < actorPoolCount; ++i) {
      if (actorPool[i].type != -2147483648) {
        actorPool[i].think();
      }
    }
    for (i = 0; i < actorPoolCount; ++i) {
      if (actorPool[i].type == -2147483648) {
        actorPool[i].think();
      }
    }
    for (i = 0; i < actorPoolCount; ++i) {
      // The player in state 7 and types 42, 43, 47 and 57 skip the move step; the player still
      // syncs its state.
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
    switch (flashMode) {
      // Mode 2 falls through to the break of case 1 after raising the value.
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
   * Easing step: a gap over 44 moves 22, 22 to 44 moves 16, 6 to 21 moves 70 percent plus 1 (10
   * moves 8), and 1 to 5 move 1, each with the gap's sign.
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

  /**
   * Sets cameraX and cameraY from the player's target, look-ahead and offsets; snap true skips the
   * easing and the clamping.
   */
  private static void updateCamera(boolean snap) {
    int targetX;
    int targetY = Actor.player.posY;
    // A panTargetX of 0 means follow the player. If the partner is active and more than a fifth
    // of the screen away, the target is 1/5 player + 4/5 partner in x and the midpoint in y.
    if (panTargetX == 0) {
      if (Actor.partner != null && Actor.partner.state != 0 && GameCanvasBase.abs(Actor.player.posX - Actor.partner.posX) > ((GameCanvasBase.screenWidth() / 5) << 8)) {
        targetX = Actor.player.posX / 5 + (Actor.partner.posX << 2) / 5;
        targetY = (Actor.player.posY >> 1) + (Actor.partner.posY >> 1);
      } else {
        targetX = Actor.player.posX;
      }
    } else {
      // Pan mode: after three frames, panTargetX moves toward the player by 0x1a00 (26 pixels)
      // plus the player's velocity per frame. Within 6656 it drops back to 0 and normal follow
      // resumes.
      startScroll(0, 3, 4);
      if ((panTime += GameCanvasBase.frameTime) > 3 * GameCanvasBase.frameTime) {
        if (panTargetX - Actor.player.posX < 0) {
          panTargetX += Actor.player.velocityX + 0x1a00;
        }
        if (panTargetX - Actor.player.posX > 0) {
          panTargetX += Actor.player.velocityX - 0x1a00;
        }
      }
      targetX = panTargetX;
      if (Math.abs(panTargetX - Actor.player.posX) <= 6656 && panTime > 3 * GameCanvasBase.frameTime) {
        panTargetX = 0;
      }
    }
    if ((keysPrev & 16416) == 0) {
      isPaused = false;
    }
    int shake = 0;
    if (Actor.player.state == 2) {
      // Lead offset of up to 46 pixels, scaled by speed over 5120: a speed of 2560 gives 23.
      // leadOffset eases toward it by 4 per frame and snaps once within 4.
      shake = (Actor.player.stats[0] >= 0 ? 46 : -46) * Actor.player.speed / 5120;
    } else {
      shake = ((Actor.player.flags & 1) == 0 ? 46 : -46) * Math.abs(Actor.player.velocityX) / 5120;
    }
    if (leadOffset != shake) {
      if (leadOffset < shake) {
        leadOffset += 4;
      }
      if (leadOffset > shake) {
        leadOffset -= 4;
      }
      if (Math.abs(leadOffset - shake) <= 4) {
        leadOffset = shake;
      }
    }
    // Centring: the target pixel less half of the 240 x 320 screen.
    int desiredX = (targetX >> 8) - 120 + leadOffset + offsetX;
    int desiredY = (targetY >> 8) - 160 + offsetY;
    // Easing and clamping apply while bonusX counts or when the level has isActorVisible or flag
    // 0x200, unless snapping or, on the special level, the target is in state 19.
    if ((bonusX > 0 || isActorVisible(activeLevel) || hasFlagBit200(activeLevel)) && !snap && (!isSpecialLevel(activeLevel) || Actor.target == null || Actor.target.state != 19)) {
      int limitedX = clamp(desiredX, boundMinX, boundMaxX);
      int limitedY = clamp(desiredY, boundMinY, boundMaxY);
      // Player actions 9, 6 and 43 to 51 jump the camera straight to the clamped point.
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

  /**
   * Stores its arguments and asks for a 300 ms vibration; updateCamera calls it on every frame of
   * a pan.
   */
  public static void startScroll(int bgColor, int direction, int steps) {
    bgX = 0;
    bgY = steps * GameCanvasBase.frameTime;
    bgWidth = bgColor;
    bgHeight = direction;
    vibrate(300);
  }

  /**
   * Adds the key's bit to keysState; keyToMask gives 0 for keys it does not know.
   */
  protected final void keyPressed(int key) {
    keysState |= keyToMask(key);
  }

  /**
   * Repeats are ignored; a held key simply stays in keysState.
   */
  protected final void keyRepeated(int key) {
  }

  /**
   * Records the key for the debug codes; '#' (35) marks the end of a code.
   */
  protected final void keyReleased(int key) {
    keyHistory[keyHistoryIndex] = key - 48;
    if (key == 35) {
      isAnimating = true;
    }
    ++keyHistoryIndex;
    if (keyHistoryIndex >= keyHistory.length) {
      keyHistoryIndex = 0;
    }
    int mask = keyToMask(key);
    // A release of a key already in keysPrev clears its keysState bit. Otherwise the bit is
    // recorded in keysResetFlag.
    if ((keysPrev & mask) != 0) {
      keysState &= ~mask;
    } else {
      keysResetFlag |= mask;
    }
  }

  /**
   * Digits '0' to '9' map to bits 0 to 9, codes 1 to 7 to 1024 up to 65536, and '*' and '#' to
   * 262144 and 524288; the sign of a key code is dropped first.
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

  /**
   * True when any key went down this frame.
   */
  public static boolean hasPendingInput(boolean unused) {
    return keysPressed != 0;
  }

  /**
   * With the flag it tests keys held now (keysPrev, copied at the start of the frame); without it,
   * only keys pressed this frame, which is how the menus act once per press.
   */
  public static boolean isKeyHeld(int mask, boolean wasPressed) {
    if (wasPressed) {
      if ((mask & keysPrev) != 0) {
        return true;
      }
      return false;
    }
    if ((mask & keysPressed) != 0) {
      return true;
    }
    return false;
  }

  /**
   * Drops the masked bits from all three key words; -1 clears every key.
   */
  public static void clearKeys(int mask) {
    keysPrev &= ~mask;
    keysPressed &= ~mask;
    keysState &= ~mask;
  }

  /**
   * Appends a path record while fewer than 600 are stored.
   */
  private static void addSegment(int[] segment) {
    if (rawSegments == null) {
      rawSegments = new int[600][];
      rawSegmentCount = 0;
    }
    if (rawSegmentCount < rawSegments.length) {
      rawSegments[rawSegmentCount++] = segment;
      return;
    }
    System.out.println("_segment_raw_data out of index!! ");
  }

  /**
   * Turns path points into Actor.segments. Each link id becomes the index of the point whose own
   * id matches, or -1. Each chain starting at a kind-100 point gives one array: [0] the start's
   * param, [1] links less one, [2..5] a bounding box, then the later points as x, y in 8.8, the
   * distances between them in 8.8, and each edge's param.
   */
  private static void buildSegments() {
    int i;
    int j;
    int count;
    // replace each link id with the index of the linked record, or -1 if there is none
    for (i = 0; i < rawSegmentCount; ++i) {
      if (rawSegments[i][5] != -1) {
        int found = -1;
        for (j = 0; j < rawSegmentCount; ++j) {
          if (rawSegments[j][0] == rawSegments[i][5]) {
            found = j;
            break;
          }
        }
        rawSegments[i][5] = found;
      }
    }
    i = 0;
    while (i < rawSegmentCount) {
      if (rawSegments[i][1] != 0) {
        i++;
        continue;
      }
      {
        int id = rawSegments[i][5];
        count = 0;
        int k = i;
        while (rawSegments[k][5] != -1) {
          k = rawSegments[k][5];
          count++;
        }
        // A start with three links, start to A to B to C, gives 6 + 6 + 2 = 14, plus 2, so 16
        // entries.
        int size = 6 + (count << 1) + (count - 1);
        Actor.segments[Actor.segmentCount] = new int[size + (count - 1)];
        int[] segData = Actor.segments[Actor.segmentCount];
        segData[0] = rawSegments[i][2];
        segData[1] = count - 1;
        int vtxIdx = 6;
        int segIdx = rawSegments[i][5];
        for (int k2 = 0; k2 < count; k2++) {
          segData[vtxIdx++] = rawSegments[segIdx][3] << 8;
          segData[vtxIdx++] = rawSegments[segIdx][4] << 8;
          segIdx = rawSegments[segIdx][5];
        }
        k = id;
        while (k != -1 && rawSegments[k][5] != -1) {
          int nextK = rawSegments[k][5];
          if (nextK != -1) {
            int px = rawSegments[k][3];
            int py = rawSegments[k][4];
            int nx = rawSegments[nextK][3];
            int ny = rawSegments[nextK][4];
            segData[vtxIdx++] = Actor.distance(px - nx, py - ny) << 8;
          }
          k = nextK;
        }
        k = id;
        if (k != -1) {
          while (rawSegments[k][5] != -1) {
            segData[vtxIdx++] = rawSegments[k][2];
            k = rawSegments[k][5];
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
          // The box grows by 15360, which is 60 pixels, on each side.
          segData[2] -= 15360;
          segData[4] += 15360;
          segData[3] -= 15360;
          segData[5] += 15360;
          Actor.segmentCount++;
        }
        i++;
      }
    }
    rawSegments = null;
    rawSegmentCount = 0;
  }

  /**
   * Index of the first kind-105 area that holds the actor, or -1; the HUD slides its side panel
   * out while the player is inside one.
   */
  final static int findSegment(Actor actor) {
    for (int i = 0; i < areaCount; i++) {
      if (Actor.inArea(actor.posX, actor.posY, areas[i])) {
        return i;
      }
    }
    return -1;
  }

  /**
   * The loop stops before the last entry, which is the '#' itself. A match with cheatCodes[i]
   * toggles bit i of debugFlags. Bit 2 shows fps, bit 3 memory in KiB.
   */
  private static void drawDebug() {
    if (isAnimating) {
      debugText = "";
      for (int i = 0; i < keyHistoryIndex - 1; i++) {
        debugText += Integer.toString(keyHistory[i]);
      }
      keyHistoryIndex = 0;
      isAnimating = false;
    }
    for (int i = 0; i < cheatCodes.length; i++) {
      if (debugText.equals(cheatCodes[i])) {
        debugFlags ^= 1 << i;
        debugText = "";
      }
    }
    if (isDebugFlag(2)) {
      Graphics g = GameCanvasBase.graphics;
      g.setColor(0);
      g.fillRect(0, 0, 240, 24);
      g.setColor(0xff0000);
      int ms = Math.max(1, GameCanvasBase.frameTime);
      // Rounded frame rate: frameTime 60 gives 16 with remainder 40, more than half of 60, so 17.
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
    return (debugFlags & 1 << n) != 0;
  }

  /**
   * Snapshot for loadState: saveable actors (at most 1500), removed ids, and camera and bound
   * values in savedCamera. savedLevel records which level the snapshot belongs to.
   */
  public static void saveState() {
    int i;
    savedLevel = activeLevel;
    savedActorCount = 0;
    savedActors = new int[1500][];
    for (i = 0; i < actorCount; ++i) {
      if (actors[i].isSaveable()) {
        savedActors[savedActorCount] = actors[i].exportState();
        ++savedActorCount;
      }
    }
    for (i = 0; i < removedCount; ++i) {
      savedRemovedIds[i] = removedIds[i];
    }
    savedRemovedCount = removedCount;
    savedCamera = new int[10];
    savedCamera[0] = cameraMode;
    savedCamera[1] = cameraX;
    savedCamera[2] = cameraY;
    savedCamera[3] = lastKey;
    savedCamera[4] = offsetY2;
    savedCamera[6] = boundMaxX;
    savedCamera[8] = boundMaxY;
    savedCamera[5] = boundMinX;
    savedCamera[7] = boundMinY;
    // Slot 9 holds 0 while Cursor flag 2 is clear; loadState then calls enableMode.
    savedCamera[9] = Cursor.isFlagSet(2) ? 0 : 1;
    // Plays effect 22.
    playSound(1, 22, false);
  }

  /**
   * Forgets the snapshot and the removed list and restarts the clock.
   */
  private static void resetState() {
    savedActors = null;
    removedCount = 0;
    savedActorCount = 0;
    savedRemovedCount = 0;
    savedCamera = null;
    levelTime = 0L;
  }

  /**
   * Releases the focus actor and ends any camera pan.
   */
  static void releaseFocus() {
    if (focusActor != null) {
      focusActor.state = 0;
      focusActor.release();
      focusActor = null;
    }
    panTargetX = 0;
  }

  /**
   * Rebuilds the level's actors from levelBytes. If the snapshot is for this level, each saved
   * actor is restored by saveId (type 53 keeps its fresh state), the recorded ones are removed
   * again and the camera values come back.
   */
  static void loadState() {
    int i;
    int j;
    initLevelData();
    releaseFocus();
    loadLevel(levelBytes);
    sortActors(0);
    if (savedLevel == activeLevel && savedActors != null) {
      for (i = 0; i < savedRemovedCount; ++i) {
        removedIds[i] = savedRemovedIds[i];
      }
      removedCount = savedRemovedCount;
      for (i = 0; i < actorCount; ++i) {
        for (j = 0; j < savedActorCount; ++j) {
          if (savedActors[j][0] == actors[i].saveId && actors[i].type != 53) {
            actors[i].importState(savedActors[j]);
            if (actors[i] == Actor.player) {
              Cursor.reset();
              // The player comes back standing still with stats[20] at 40000, the full length of
              // the HUD bar.
              actors[i].stats[20] = 40000;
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
      cameraMode = savedCamera[0];
      cameraX = savedCamera[1];
      cameraY = savedCamera[2];
      lastKey = savedCamera[3];
      offsetY2 = savedCamera[4];
      boundMaxX = savedCamera[6];
      boundMaxY = savedCamera[8];
      boundMinX = savedCamera[5];
      boundMinY = savedCamera[7];
      if (savedCamera[9] == 0) {
        Actor.player.enableMode();
      } else {
        Actor.player.disableMode();
      }
    }
    // One actor pass and a camera snap set up the lists and view for the first frame after a
    // restore.
    updateActors();
    Actor.player.refresh();
    Cursor.active = false;
    updateCamera(true);
    locked = false;
    stopSound();
    stopSoundIfOn(0);
  }

  /**
   * Rebuilds the level from the snapshot. A persistent level also reloads its tile sheets and sets
   * up the three layers again from the kept layer data.
   */
  private static void startLevel() {
    resetState();
    loadState();
    if (isPersistent(activeLevel)) {
      Entity.releaseSlot(0);
      Entity.releaseSlot(1);
      int tileSet = getLevelType(activeLevel);
      GameCanvasBase.openPack("/" + (levelOffset + tileSet));
      extraSprites[0] = loadSprite(0, 1, true, true);
      extraSprites[1] = loadSprite(1, 1, true, true);
      GameCanvasBase.closePack();
      extraSprites[1].prepare(0);
      extraSprites[0].prepare(0);
      Entity.setViewport(240, 320, 20, 20);
      entities[0] = new Entity();
      Entity.setupLayer(0, backgroundSize, backgroundTiles, backgroundCycles, extraSprites[0], true, 16, 0, 0);
      entities[1] = new Entity();
      Entity.setupLayer(1, mapSize, mapTiles, mapCycles, extraSprites[1], false, 16, 0, 0);
      entities[2] = new Entity();
      Entity.setupLayer(2, mapSize, mapTiles, mapCycles, extraSprites[1], true, 16, 0, 0);
      Actor.player.enableMode();
      sprites[15].prepare(0);
      sprites[16].prepare(0);
      stopSound();
    }
    locked = false;
  }

  /**
   * Clears the three popup places.
   */
  private static void initLevelData() {
    int[][] arr = new int[3][2];
    arr[0][0] = -1;
    arr[1][0] = -1;
    arr[2][0] = -1;
    popups = arr;
  }


    private static void paintHud() {
        if (hudHidden) {
            return;
        }
        // The clock runs only while play paints the HUD, so the pause menu and the results stop
        // it; 599000 ms shows as 9 : 59 . 0.
        if (state == 13) {
            levelTime += GameCanvasBase.frameTime;
        }
        if (levelTime > 599000) {
            levelTime = 599000;
        }
        clockText = formatElapsed(levelTime);
        int n = 0;

        if (borderSprite != null) {

            // The frame blinks on odd frames while stats[13] is 0.
            n = Actor.player.stats[13] == 0 ? (frameCounter % 2 == 1 ? 1 : 0) : 0;

            if (Actor.lockedTarget != null) {
                borderSprite.drawFrame(GameCanvasBase.graphics, 11, n, 120 + offsetX, 160 + offsetY, 0, 0, 0);
            } else {
                borderSprite.drawFrame(GameCanvasBase.graphics, 3, n, 120 + offsetX, 160 + offsetY, 0, 0, 0);
            }

            // Speed gauge: squared speed, capped at 26^2, scaled to 60 pixels
            GameCanvasBase.graphics.setClip(14 + 35 + offsetX, 300 - 9 + offsetY, (Math.abs(Actor.player.velocityX >> 8) * (Math.abs(Actor.player.velocityX >> 8)) + Math.abs(Actor.player.velY >> 8) * (Math.abs(Actor.player.velY >> 8)) > 676 ? 676 : Math.abs(Actor.player.velocityX >> 8) * (Math.abs(Actor.player.velocityX >> 8)) + Math.abs(Actor.player.velY >> 8) * (Math.abs(Actor.player.velY >> 8))) * 60 / 676, 4);

            // Speeds of 10 and 5 pixels give 125 and an 11-pixel gauge; a combined value of 676 or
            // more fills all 60.
            borderSprite.drawFrame(GameCanvasBase.graphics, 4, 0, 120 + offsetX, 160 + offsetY, 0, 0, 0);

            if (Actor.lockedTarget != null) {
                Actor.player.stats[15] = 0;

                // The target bar fills from the right: with 8 steps, stats[1] of 4 gives 27 of 54
                // pixels.
                GameCanvasBase.graphics.setClip(138 - 6 + offsetX + (54 - 54 * Actor.lockedTarget.stats[1] / (hasFlagBit200(activeLevel) ? 6 : 8)), 300 - 2 + offsetY, 54 * Actor.lockedTarget.stats[1] / (hasFlagBit200(activeLevel) ? 6 : 8), 5);

                borderSprite.drawFrame(GameCanvasBase.graphics, 10, 0, 120 + offsetX, 160 + offsetY, 0, 0, 0);
            } else {

                // The charge bar is 122 * stats[15] / 100 pixels wide and blinks when full.
                GameCanvasBase.graphics.setClip(72 + offsetX, 300 - 2 + offsetY, 122 * Actor.player.stats[15] / 100, 6);

                n = (Actor.player.stats[15] == 100 ? (frameCounter % 2 == 1 ? 1 : 0) : 0);

                borderSprite.drawFrame(GameCanvasBase.graphics, 5, n, 120 + offsetX, 160 + offsetY, 0, 0, 0);
            }
            GameCanvasBase.graphics.setClip(0, 0, 240, 320);
        }

        fontSheets[0].drawText(GameCanvasBase.graphics, clockText, 2 + offsetX, 29 + offsetY, 0);

        fontSheets[0].drawText(GameCanvasBase.graphics, "" + Actor.player.stats[14], 55 + offsetX, 5 + offsetY, 0);

        if (Actor.player.stats[13] >= 999) {
            Actor.player.stats[13] = 999;
        }

        // Energy as three digits, hundreds first, so 45 shows as 045.
        int[] numArray = new int[]{Actor.player.stats[13] % 10, Actor.player.stats[13] / 10 % 10, Actor.player.stats[13] / 100};

        String valString = "" + numArray[2] + numArray[1] + numArray[0];

        fontSheets[1].setScale(1);
        fontSheets[1].drawText(GameCanvasBase.graphics, valString, 31 + offsetX, 304 + offsetY, 0);

        int timerH = 0;
        {
            // Side panel slides out (towards 72) or back in (towards 0)
            if (findSegment(Actor.player) >= 0) {
                if ((panelSlide -= 8) < 0) {
                    panelSlide = 0;
                }
            } else if ((panelSlide += 8) > 72) {
                panelSlide = 72;
            }

            // While the panel is out, the icons move down 30 pixels; the panel's bar is 58 *
            // stats[20] / 40000 wide and blinks once it is 7 pixels or less.
            if (panelSlide < 72) {
                timerH = 30;

                if (borderSprite != null) {

                    borderSprite.drawFrame(GameCanvasBase.graphics, 6, 0, 120 + offsetX - panelSlide, 160 + offsetY, 0, 0, 0);

                    if (++blinkPhase > 4) {
                        blinkPhase = 0;
                    }

                    GameCanvasBase.graphics.setClip(0, 23 + 30 + offsetY, 58 * Actor.player.stats[20] / 40000 + offsetX, 10);

                    if (58 * Actor.player.stats[20] / 40000 > 7 || frameCounter % 2 == 1) {

                        borderSprite.drawFrame(GameCanvasBase.graphics, 7, blinkPhase >> 1, 120 + offsetX - panelSlide, 160 + offsetY, 0, 0, 0);
                    }
                    GameCanvasBase.graphics.setClip(0, 0, 240, 320);
                }
            }
        }
        if (sprites[6] == null) {
            return;
        }

        int slot = 0;

        // Icons with more than 2500 ms left blink on odd frames; after that they fade with alpha
        // 10 per 100 ms left, so 1500 ms gives 150.
        for (int i = popups.length - 1; i >= 0; i--) {
            if (popups[i][0] != -1) {
                popups[i][1] -= GameCanvasBase.frameTime;
                // In a timed run an icon running out ends the run through resumeGame.
                if (popups[i][1] <= 0 && state != 18 && isTimedMode(activeLevel)) {
                    resumeGame();
                }

                if (popups[i][1] > 0) {
                    sprites[6].setAlphaRange(0, 255);

                    if (popups[i][1] > 2500) {
                        if (frameCounter % 2 == 1) {
                            sprites[6].drawFrame(GameCanvasBase.graphics, popups[i][0], 0, 10 + slot * 28, timerH + 55, 0);
                        }
                    } else {

                        if ((n = popups[i][1] / 100) == 0) {
                            n = 1;
                        }

                        sprites[6].setAlphaRange(0, 10 * n);
                        sprites[6].drawFrame(GameCanvasBase.graphics, popups[i][0], 0, 10 + slot * 28, timerH + 55, 0);
                    }
                } else {
                    popups[i][0] = -1;
                    popups[i][1] = 0;
                }
                slot++;
            }
        }

        sprites[6].setAlphaRange(0, 255);

        // Compaction closes the gaps left by icons that ran out.
        addPopup(-1, 0);
    }

    // Compacts the popup list; a non-zero duration appends an entry, dropping the oldest when full
    static void addPopup(int frame, int duration) {
        int[][] newArray = {{-1, 0}, {-1, 0}, {-1, 0}};
        int remaining = 0;

        for (int i = 0; i < popups.length; i++) {
            if (popups[i][0] != -1) {
                newArray[remaining] = popups[i];
                remaining++;
            }
        }

        popups = newArray;

        if (duration == 0) {
            return;
        }

        // A full list A, B, C plus D becomes B, C, D.
        if (remaining == popups.length) {
            for (int i = 0; i < popups.length - 1; i++) {

                newArray[i] = popups[i + 1];
            }
            newArray[popups.length - 1] = new int[2];
            newArray[popups.length - 1][0] = frame;

            newArray[popups.length - 1][1] = duration;

            popups = newArray;
            return;
        }
        newArray[remaining][0] = frame;
        newArray[remaining][1] = duration;
    }

    /**
     * Minutes, zero-padded seconds and hundredths: 75230 gives "1 : 15 . 23"; hundredths are not
     * padded, so 5 shows as ". 5".
     */
    private static String formatElapsed(long totalMs) {

        long minutes;
        long seconds;
        long centiseconds;

        final long MS_PER_SECOND = 1000L;
        final long SEC_PER_MINUTE = 60L;

        minutes = totalMs / MS_PER_SECOND / SEC_PER_MINUTE;
        seconds = totalMs / MS_PER_SECOND - minutes * SEC_PER_MINUTE;

        centiseconds = (totalMs - seconds * MS_PER_SECOND - minutes * SEC_PER_MINUTE * MS_PER_SECOND) / 10L;

        String secString;

        if (seconds < 10L) {

            secString = (new StringBuffer()).append("0").append(seconds).toString();
        } else {

            secString = "" + seconds;
        }

        String elapsedTimeString;

        final String SEPARATOR = " : ";
        final String DECIMAL_SEPARATOR = " . ";

        elapsedTimeString = (new StringBuffer()).append(minutes).append(SEPARATOR).append(secString).append(DECIMAL_SEPARATOR).append(centiseconds).toString();

        return elapsedTimeString;
    }

    /**
     * 0 stands for an empty record place or a lost run.
     */
    private static String formatElapsedOrDash(long elapsedTimeMS) {

        String placeholderTime;
        placeholderTime = "--  :  --  .  --";

        if (elapsedTimeMS <= 0L) {

            return placeholderTime;
        }

        return formatElapsed(elapsedTimeMS);
    }

    /**
     * Ends the level with its clock as the final time: a timed run unloads and goes to the run end
     * (27), otherwise the results (18) follow.
     */
    static void resumeGame() {
        gameOver = false;
        Cursor.visible = false;

        finalTime = levelTime;

        if (timedRun) {
            loadMode = 2;
            nextState = 27;
            setPendingCommand(4);
            return;
        }

        stopSound();
        stopSoundIfOn(0);
        setPendingCommand(18);
    }

    /**
     * Ends the level as a loss: a timed run unloads to the run end with no time; otherwise effect
     * 2 plays and the continue dialog (19) opens.
     */
    static void startNewGame() {
        gameOver = true;

        // A new game starts its clock from zero. resumeGame instead carries levelTime over.
        finalTime = 0L;

        if (timedRun) {
            loadMode = 2;
            nextState = 27;
            setPendingCommand(4);
            return;
        }

        stopSound();
        stopSoundIfOn(0);
        playSound(0, 2, false);
        setPendingCommand(19);
    }

    @Override
    public final void hideNotify() {
        // Remembers a running track (0 to 11) for showNotify, stops sound, and during play opens
        // the pause menu.
        try {
            if (currentPlayer <= 11 && currentPlayer >= 0) {
                interruptedSoundId = currentPlayer;
            }

            System.out.println((new StringBuffer()).append("s_interruptedSoundID = ").append(interruptedSoundId).toString());
        } catch (Exception e) {
            interruptedSoundId = -1;
        }

        stopSound();

        stopSoundIfOn(0);

        // Suspension during play drops into the pause command, unless scriptRunning is set.
        if (state == 13 && !scriptRunning) {
            pauseTriggered = true;

            savedCursors[5] = 0;
            setPendingCommand(11);
        } else if (state == 11) {

            // An interrupted pause menu reopens at its top.
            cursor = 0;

            menuOffset = 0;
        }

        GameCanvasBase.pause();

    }

    @Override
    public final void showNotify() {
        ((GameCanvasBase) this).resume();
        soundRequestFrame = frameCounter;

        dialogChoice = 0;

        needsRedraw = true;

        clearKeys(-1);
    }

    /**
     * Draws the 40 task actors by placing each at its 8.8 position in pixels and calling its
     * update; a failure only prints a line.
     */
    private static void paintTaskObjects() {
        if (bannerActors == null) {
            return;
        }

        try {
            for (int i = 0; i < 40; i++) {
                if (bannerActors[i] != null) {

                    bannerActors[i].setPosition(bannerActors[i].posX >> 8, bannerActors[i].posY >> 8);
                    bannerActors[i].update();
                }
            }
        } catch (Exception e) {
            System.out.println("PaintTaskObjects()");
        }
    }

    // Applies the alpha to every pixel of the buffer except the magenta color key, then draws it
    private static void applyFadeToBuffer(final int alpha) {
        final int MAX_ALPHA = 256;
        final int ALPHA_PERCENT_SCALE = 100;
        final int COLOR_COMPONENT_MAX = 255;
        final int ARGB_MASK = 0x00FFFFFF;

        // 256 gives 100 percent and opacity 255; 128 gives 50 percent and 127.
        int opacityPercent = (alpha * ALPHA_PERCENT_SCALE) / MAX_ALPHA;
        int opacity = ((opacityPercent * COLOR_COMPONENT_MAX) / ALPHA_PERCENT_SCALE);

        for (int i = 0, len = splashPixels.length; i < len; i++) {
            // Pixels are reset to bare RGB on each call, so the fade can go both ways, and the
            // magenta key stays fully transparent.
            splashPixels[i] &= ARGB_MASK;

            if (splashPixels[i] != 0x00FF00FF) {
                splashPixels[i] |= opacity << 24;
            }
        }

        GameCanvasBase.graphics.drawRGB(splashPixels, 0, screenWidth(), 0, 0, screenWidth(), screenHeight(), true);
    }

    /**
     * Reads /FL12: a cell size short, a definition count, two bytes of character code per
     * definition, then pixel data for count * cellSize entries, 16-bit for cell sizes up to 16 and
     * 32-bit ARGB above.
     */
    private static void loadFontResources() {
        InputStream in = null;
        final String FONT_RESOURCE = "/FL12";

        try {

            in = (new String()).getClass().getResourceAsStream(FONT_RESOURCE);
            GameHost host = fontData = new GameHost();
            byte[] fileData = new byte[in.available()];
            in.read(fileData);
            ByteReader br = new ByteReader(fileData);

            host.cellSize = br.readShort();

            int numDefs = br.readShort();
            host.charTable = new char[numDefs];

            for (int i = 0; i < numDefs; i++) {
                final int codeHi = br.readByte();
                final int codeLo = br.readByte();
                host.charTable[i] = (char) ((codeHi << 8) | codeLo);
            }

            host.is16Bit = (host.cellSize <= 16);
            host.bitDepth = host.is16Bit ? 16 : 32;

            // Example: 100 definitions of size 12 need 100 * 12 * 2 = 2400 bytes, read as 1200
            // shorts.
            byte[] raw = new byte[numDefs * host.cellSize * (host.is16Bit ? 2 : 4)];

            int bytesToCopy = Math.min(raw.length, br.data.length - br.pos);

            System.arraycopy(br.data, br.pos, raw, 0, bytesToCopy);
            // complete is false when the file held less pixel data than expected; the missing part
            // stays 0.
            host.complete = (bytesToCopy == raw.length);
            br.data = null;

            if (host.is16Bit) {

                short[] pixels16 = new short[raw.length >> 1];
                for (int i = 0; i < raw.length - 1; i += 2) {
                    final int hi = (raw[i] & 0xFF) << 8;
                    final int lo = (raw[i + 1] & 0xFF);
                    // Big-endian: bytes 0x12 0x34 give 0x1234.
                    pixels16[i >> 1] = (short) (hi | lo);
                }
                host.pixels16 = pixels16;
            } else {

                int[] pixels32 = new int[raw.length >> 2];

                for (int i = 0; i < raw.length - 1; i += 4) {

                    int a = (raw[i] & 0xFF) << 24;
                    int r = (raw[i + 1] & 0xFF) << 16;
                    int g = (raw[i + 2] & 0xFF) << 8;
                    int b = (raw[i + 3] & 0xFF);
                    pixels32[i >> 2] = a | r | g | b;
                }
                host.pixels32 = pixels32;
            }

            if (host.hasBuffer) {
                host.buffer = new int[host.cellSize * host.cellSize];
            }

            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                in.close();
            } catch (Exception ignored) {
            }
        }

    }

    // ms that the sound prompt's closing animation shows its current frame
    private static int frameDuration() {
        return askSprite.duration(0, animFrameIndex);
    }

    /**
     * Sets the palette, then draws with that font.
     */
    private void drawLabel(int font, int pal, String text, int x, int y, int anchor) {
        fontSheets[font].setPalette(pal);
        fontSheets[font].drawText(GameCanvasBase.graphics, text, x, y, anchor);
    }

    /**
     * Covers the rectangle with the 16 x 16 ARGB block in fillBuffer, blended over what is drawn.
     */
    private static void fillTiledArea(int x, int y, int w, int h) {
        Image tile = Image.createRGBImage(fillBuffer, 16, 16, true);
        // The caller's clip is saved, narrowed to the area and put back, so tiles past the edge
        // are cut off: 220 wide takes 14 columns, the last cut to 12 pixels.
        int[] clip = {GameCanvasBase.graphics.getClipX(), GameCanvasBase.graphics.getClipY(), GameCanvasBase.graphics.getClipWidth(), GameCanvasBase.graphics.getClipHeight()};
        GameCanvasBase.graphics.clipRect(x, y, w, h);
        for (int ty = y; ty < y + h; ty += 16) {
            for (int tx = x; tx < x + w; tx += 16) {
                GameCanvasBase.graphics.drawImage(tile, tx, ty, Graphics.TOP | Graphics.LEFT);
            }
        }
        GameCanvasBase.graphics.setClip(clip[0], clip[1], clip[2], clip[3]);
    }

    // A disabled entry has bit 31 set: navigateItems skips it and drawList greys it.
    private static void setItemDisabled(int id, boolean disabled) {
        for (int i = 0; i < listCount; i++) {
            if ((menuItems[i] & 268435455) == id) {
                menuItems[i] = disabled ? menuItems[i] | 0x80000000 : menuItems[i] & 268435455;
            }
        }
    }

    // Moves the list cursor from a disabled entry down to the next enabled one.
    private static void selectEnabledItem() {
        // At most listCount steps, so a list with every entry disabled ends where it started.
        for (int i = 0; i < listCount && (menuItems[cursor] & 0x80000000) != 0; i++) {
            cursor = (cursor + 1) % listCount;
        }
    }

    /**
     * State 4, the loading screen. Mode 1 (loadMode) loads the level and any other mode
     * unloads it, one runLoadStep phase a frame, then nextState follows through handlePendingAction.
     */
    private void updateState(int phase) {
        if (phase == 0) {
            // loadMode 1 loads over 87 phases; any other value unloads over 5, with the title
            // sprite loaded again for the menus.
            loadingStage = loadMode == 1 ? 1 : 2;
            lastLoadPhase = loadingStage == 1 ? 87 : 5;
            loadPhase = 0;
            actionReady = false;
            actionPending = true;
            setSelection(-1, -1, false);
            if (loadingStage == 2) {
                loadTitleSprite();
            }
        }
        if (phase == 1) {
            runLoadStep();
            handlePendingAction();
        }
        if (phase == 2) {
            GameCanvasBase.setColor(0);
            GameCanvasBase.fillRect(0, 0, GameCanvasBase.screenWidth(), GameCanvasBase.screenHeight());
            GameCanvasBase.setColor(0xffffff);
            GameCanvasBase.drawRect(33, 286, 174, 16);
            GameCanvasBase.setColor(0x900000);
            // A bar of up to 172 pixels: phase 43 of 87 fills 85.
            GameCanvasBase.fillRect(34, 287, Math.min(loadPhase, lastLoadPhase) * 172 / lastLoadPhase, 14);
        }
        if (phase == 3) {
            // Leaving resets the phase and disarms handlePendingAction.
            loadPhase = 0;
            actionPending = false;
        }
    }

    /**
     * Reads the settings and the progress from the record store; with no record yet the fields
     * keep their first values. The record is: sound, vibration, the unlocked level, the highest
     * finished level, the unlock flags, the best rank of each level and its five best times.
     */
    private static void loadRecord() {
        try {
            // The store is created when missing; record 1 is the only one used.
            RecordStore store = RecordStore.openRecordStore("save", true);
            if (store.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                soundOn = in.readBoolean();
                vibrationOn = in.readBoolean();
                unlockedLevel = in.readInt();
                highestLevel = in.readInt();
                unlockFlags = in.readInt();
                for (int i = 0; i < bestRanks.length; i++) {
                    bestRanks[i] = in.readInt();
                }
                for (int i = 0; i < recordTimes.length; i++) {
                    recordTimes[i] = in.readInt();
                }
                // Continue opens on the last level reached.
                currentLevel = unlockedLevel;
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the fields in the order loadRecord reads them; the first save adds record 1 and later
     * saves overwrite it.
     */
    private static void saveRecord() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeBoolean(soundOn);
            out.writeBoolean(vibrationOn);
            out.writeInt(unlockedLevel);
            out.writeInt(highestLevel);
            out.writeInt(unlockFlags);
            for (int i = 0; i < bestRanks.length; i++) {
                out.writeInt(bestRanks[i]);
            }
            for (int i = 0; i < recordTimes.length; i++) {
                out.writeInt(recordTimes[i]);
            }
            byte[] record = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("save", true);
            if (store.getNumRecords() == 0) {
                store.addRecord(record, 0, record.length);
            } else {
                store.setRecord(1, record, 0, record.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // A level past the first one has been reached.
    private static boolean hasProgress() {
        return unlockedLevel > 0;
    }

    // Forgets the levels reached and finished, the unlocks, the ranks and the best times.
    private static void resetProgress() {
        unlockedLevel = 0;
        highestLevel = 0;
        unlockFlags = 0;
        for (int i = 0; i < bestRanks.length; i++) {
            bestRanks[i] = 0;
        }
        for (int i = 0; i < recordTimes.length; i++) {
            recordTimes[i] = 0;
        }
    }

    // Timed mode is the run started from the records screen (state 21) on that level.
    private static boolean isTimedMode(int index) {
        return timedRun && index == timedLevel;
    }

    /**
     * Vibrates only while the setting is on.
     */
    static void vibrate(int ms) {
        if (vibrationOn) {
            display.vibrate(ms);
        }
    }

    /**
     * The level as play shows it: the background layer, the level layer, the actors of the draw
     * list where the camera puts them, the HUD and a script's banner. Pause, results and
     * continue draw it under their own screens.
     */
    private static void drawGameScene() {
        Graphics g = GameCanvasBase.graphics;
        Entity.drawLayer(g, 0);
        renderFrame();
        // Actors are drawn in map pixels with the origin shifted by the camera; the shift is
        // undone before the HUD.
        g.translate(-cameraX, -cameraY);
        for (int i = 0; i < actorListSize; i++) {
            actorList[i].draw();
        }
        g.translate(cameraX, cameraY);
        paintHud();
        if (bannerVisible) {
            fillBufferWith(0x90000000);
            fillTiledArea(0, 190, 240, 80);
            fontSheets[0].setPalette(0);
            // Banner page p shows text bannerLabelIndex + p, wrapped to 220 pixels.
            fontSheets[0].drawText(g, fontSheets[0].wrapText(getText(bannerLabelIndex + bannerPage), 220), 120, 222, 3);
            fontSheets[0].setPalette(1);
            fontSheets[0].drawText(g, bannerLabel, 232, 268, 40);
        }
    }

    /**
     * Entry to play: after a fall the level goes back to its checkpoint, and a level that starts
     * runs its opening script (task 0); then the level's music starts, or goes on where the
     * pause menu stopped it.
     */
    private static void prepareLevel() {
        if (Cursor.active) {
            loadState();
        } else if (levelTime == 0L) {
            startTask(0);
        }
        playStateSound();
    }

    // The player fell out of the level: play is entered again, at the checkpoint.
    static void restartFromCheckpoint() {
        Cursor.active = true;
        setPendingCommand(13);
    }

    /**
     * Starts task n of the script in scriptData (entry 8 of a level pack): a task count, the
     * start and end offset of each task, then commands, an opcode byte and its shorts each:
     * 1 actor (slot, sheet, x, y) puts a task actor at x, y; 2 move (slot, dx, dy, frames) walks
     * it by dx, dy; 3 wait (frames); 4 camera (x, y) centres the camera there; 5 text (first string
     * id, pages) shows a banner, paged with 5, which ends the task; 6 anim (slot, animation).
     * A level without that task starts nothing.
     */
    private static void startTask(int task) {
        if (scriptData == null || scriptData.length == 0 || task >= (scriptData[0] & 0xFF)) {
            return;
        }
        // Task n's start and end are big-endian shorts at 1 + 4n and 3 + 4n, so task 1 reads
        // offsets 5 and 7.
        scriptPos = scriptShort(1 + 4 * task);
        scriptEnd = scriptShort(3 + 4 * task);
        if (scriptPos >= scriptEnd) {
            return;
        }
        bannerActors = new Actor[40];
        scriptRunning = true;
        cutsceneActive = true;
        skippingScript = false;
        runningTask = task + 1;
        bannerDismiss = 0;
        bannerActor = null;
    }

    /**
     * One frame of the running task: moves its actors and the camera target, waits, or runs
     * commands up to the next wait or banner. While it runs the player's keys are held.
     */
    private static void updateScript() {
        Cursor.inputLockTimer = 2;
        Cursor.lockedKeys = 1028 | 2304 | 4112 | 8256 | 16416;
        for (int i = 0; i < bannerActors.length; i++) {
            Actor actor = bannerActors[i];
            if (actor != null && actor.subState > 0) {
                actor.subState--;
                actor.posX += actor.velocityX;
                actor.posY += actor.velY;
            }
        }
        if (cameraMode == 1) {
            scriptCameraX += dampStep(cameraTargetX - (scriptCameraX >> 8)) << 8;
            scriptCameraY += dampStep(cameraTargetY - (scriptCameraY >> 8)) << 8;
        }
        if (bannerVisible) {
            bannerTime++;
            if (!skippingScript) {
                return;
            }
            bannerVisible = false;
        }
        if (bannerDismiss > 0) {
            bannerDismiss--;
            return;
        }
        while (scriptPos < scriptEnd && bannerDismiss == 0 && !bannerVisible) {
            int op = scriptData[scriptPos];
            int a = scriptShort(scriptPos + 1);
            int b = op == 3 ? 0 : scriptShort(scriptPos + 3);
            switch (op) {
                case 1:
                    Actor actor = bannerActors[a] = new Actor();
                    actor.sprite = sprites[b];
                    actor.setPosition(scriptShort(scriptPos + 5), scriptShort(scriptPos + 7));
                    actor.flags = 0xC0000000;
                    bannerActor = actor;
                    scriptPos += 9;
                    break;
                case 2:
                    int frames = scriptShort(scriptPos + 7);
                    bannerActors[a].velocityX = (b << 8) / frames;
                    bannerActors[a].velY = (scriptShort(scriptPos + 5) << 8) / frames;
                    bannerActors[a].subState = frames;
                    bannerActors[a].flags = bannerActors[a].flags & ~1 | (b < 0 ? 1 : 0);
                    scriptPos += 9;
                    break;
                case 3:
                    bannerDismiss = a;
                    scriptPos += 3;
                    break;
                case 4:
                    if (cameraMode == 0) {
                        scriptCameraX = cameraX << 8;
                        scriptCameraY = cameraY << 8;
                    }
                    cameraMode = 1;
                    cameraTargetX = a - 120;
                    cameraTargetY = b - 160;
                    scriptPos += 5;
                    break;
                case 5:
                    bannerLabelIndex = a;
                    bannerPageCount = b;
                    bannerPage = 0;
                    bannerTime = 0;
                    bannerVisible = !skippingScript;
                    bannerShown = bannerVisible;
                    scriptPos += 5;
                    break;
                default:
                    bannerActors[a].setAnim(b, 0);
                    scriptPos += 5;
                    break;
            }
        }
        if (scriptPos >= scriptEnd && !bannerVisible && bannerDismiss == 0) {
            stopTask();
        }
    }

    // the short at an offset of the script
    private static int scriptShort(int offset) {
        return (short) (scriptData[offset] << 8 | scriptData[offset + 1] & 0xFF);
    }

    // Ends the running task: the camera follows the player again and the keys are free.
    private static void stopTask() {
        scriptRunning = false;
        cutsceneActive = false;
        runningTask = 0;
        bannerVisible = false;
        cameraMode = 0;
        Cursor.inputLockTimer = 0;
    }

    /**
     * State 26, the opening of a timed run: the level's name and its five best times. 5 or fire
     * loads the level and starts the run, the right soft key goes back to the records.
     */
    private void updateLevelIntro(int phase) {
        if (phase == 0) {
            setSelection(41, 39, false);
            fadeDirection = 1;
            transitionTime = 0L;
            needsRedraw = true;
        }
        if (phase == 1) {
            if (isKeyHeld(49184, false)) {
                timedRun = true;
                transitionType = 1;
                nextState = 13;
                loadMode = 1;
            } else if (isKeyHeld(65536, false)) {
                transitionType = 4;
                nextState = 21;
            }
            updateTransition(true);
        }
        if (phase == 2) {
            drawTitleBackground();
            frameSprite.drawFrame(GameCanvasBase.graphics, 0, 0, GameCanvasBase.screenWidth() >> 1, GameCanvasBase.screenHeight() >> 1, 0, 0, 0);
            borderSprite.drawFrame(GameCanvasBase.graphics, 12, 0, 7, 7, 0, 0, 0);
            fontSheets[0].drawText(GameCanvasBase.graphics, getText(levelNameIds[timedLevel]), (GameCanvasBase.screenWidth() >> 1) + 5, 12, 3);
            fontSheets[0].setPalette(5);
            for (int i = 0; i < 5; i++) {
                fontSheets[0].drawText(GameCanvasBase.graphics, getText(217 + i) + "    " + formatElapsedOrDash(recordTimes[timedLevel * 5 + i]), 20, 82 + i * 30, 6);
            }
            if (!dialogShown && (System.currentTimeMillis() & 512L) != 0L) {
                drawLabel(0, 0, getText(63), GameCanvasBase.screenWidth() >> 1, GameCanvasBase.screenHeight() - 18, 3);
            }
        }
    }

    /**
     * Goes on from the results (18) or the unlock screen (23). After the results, a level whose
     * colours (levelColors) are not all unlocked shows the unlock screen first. Then the next
     * level is unlocked and saved and the level is unloaded toward the next level's intro, or,
     * after the last level, toward the run's end (27).
     */
    private void advanceLevel() {
        if (state == 18) {
            for (int i = 0; i < levelColors[currentLevel].length; i++) {
                if (levelColors[currentLevel][i] >= 0 && (unlockFlags >> (levelColors[currentLevel][i] - 17) / 3 & 1) == 0) {
                    setPendingCommand(23);
                    return;
                }
            }
        }
        if (highestLevel < currentLevel) {
            highestLevel = currentLevel;
        }
        nextState = 27;
        if (currentLevel < levelNameIds.length - 1) {
            currentLevel++;
            nextState = 22;
        }
        if (unlockedLevel < currentLevel) {
            unlockedLevel = currentLevel;
        }
        saveRecord();
        loadMode = 2;
        setPendingCommand(4);
    }

    /**
     * State 21, the records: the tabs of the levels played so far (up to highestLevel), each
     * with its best time. Choosing one opens its timed run (26); the right soft key returns to
     * the main menu.
     */
    private void updateLevelMap(int phase) {
        if (phase == 0) {
            setSelection(41, 39, false);
            fadeDirection = 1;
            transitionTime = 0L;
            int level = Math.max(timedLevel, 0);
            selectedRow = findMenuRow(level);
            savedCursors[9] = findMenuColumn(level);
            lastRow = findMenuRow(highestLevel);
            refreshList();
            needsRedraw = true;
        }
        if (phase == 1) {
            handleInput();
            if (isKeyHeld(49184, false) && canAdvance) {
                timedLevel = globalIndex(cursor);
                transitionType = 4;
                nextState = 26;
            }
            if (isKeyHeld(65536, false)) {
                transitionType = 4;
                nextState = 6;
                playSound(0, 0, true);
            }
            updateTransition(true);
        }
        if (phase == 2 && (needsRedraw || GameCanvasBase.interrupted)) {
            drawTitleBackground();
            drawTabs();
            GameCanvasBase.setClip(0, 0, GameCanvasBase.screenWidth(), GameCanvasBase.screenHeight());
        }
    }

    /**
     * Puts a run's time into the five best times of the level just played (recordTimes, five a
     * level, fastest first, 0 for an empty place). Gives the place, or -1 when the time is none
     * (0, a lost run) or slower than all five.
     */
    private static int insertScore(long time) {
        int base = activeLevel * 5;
        for (int i = 0; i < 5 && time > 0L; i++) {
            if (recordTimes[base + i] == 0 || time < recordTimes[base + i]) {
                System.arraycopy(recordTimes, base + i, recordTimes, base + i + 1, 4 - i);
                recordTimes[base + i] = (int) time;
                return i;
            }
        }
        return -1;
    }

    // "25000" -> "25,000"
    private static String formatThousands(String digits) {
        for (int i = digits.length() - 3; i > 0; i -= 3) {
            digits = digits.substring(0, i) + "," + digits.substring(i);
        }
        return digits;
    }
}
