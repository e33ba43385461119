import java.io.InputStream;

public final class GameScreen extends GameCanvasBase implements GameListener {
    private static int s_Status;
    private static int pendingState;
    private static boolean paused;
    public static int frameCounter;
    static int hudLeft;
    static int viewX;
    static int viewY;
    static int cameraX;
    public static int boundMaxY;
    public static int boundMinY;
    static Actor trackedActor;
    private static int s_interruptedSoundID = -1;
    private static int s_SoundID = -1;
    private static int c_BG;
    private static int nextStatus;
    private static int[] stateParams = new int[10];
    private static int menuCursor;
    private static int menuOffset;
    private static int animFrame;
    private static boolean hasSavedProgress;
    private static long elapsedTime;
    private static boolean isQuit;

    public static Sprite[] sprites;
    public static Sprite[] fontSheets;
    private static Sprite borderSprite;
    private static boolean needsRedraw;
    public static int currentActorIndex;

    public static int scrollX;
    public static int cursorX;
    public static int cursorY;
    static boolean newBufferResolution;
    static Actor[] actors;

    private static long elapsedTime2;
    private static String saveName;
    private static int[][] f_itemList;
    private static int panelSlide;

    private static int blinkPhase;
    static boolean hudHidden;
    private static boolean isShowingMenu;
    private static int lastPendingTick;

    private static int[] highScoreTable;
    static GameHost fontData;

    private static void paintHud() {
        if (hudHidden == true) {
            return;
        }
        if (s_Status == 13) {
            elapsedTime2 += (long) GameCanvasBase.frameTicks;
        }
        // The cap keeps the clock at 9 : 59 . 0 at most, so minutes stay one digit.
        if (elapsedTime2 > 599000) {
            elapsedTime2 = 599000;
        }
        saveName = GameScreen.formatElapsed(elapsedTime2);
        int n = 0;

        if (GameScreen.borderSprite != null) {

            n = (Actor.player).stats[13] == 0 ? 1 * (GameScreen.frameCounter % 2 == 1 ? 1 : 0) : 0;

            if (Actor.lockedTarget != null) {
                GameScreen.borderSprite.paintFrame(GameCanvasBase.graphics, 11, n, 120 + GameScreen.cursorX, 160 + GameScreen.cursorY, 0, 0, 0);
            } else {
                GameScreen.borderSprite.paintFrame(GameCanvasBase.graphics, 3, n, 120 + GameScreen.cursorX, 160 + GameScreen.cursorY, 0, 0, 0);
            }

            // Speed gauge: squared speed, capped at 26^2, scaled to 60 pixels
            GameCanvasBase.graphics.setClip(14 + 35 + GameScreen.cursorX, 300 - 9 + GameScreen.cursorY, (Math.abs((Actor.player).velX >> 8) * (Math.abs((Actor.player).velX >> 8)) + Math.abs((Actor.player).velY >> 8) * (Math.abs((Actor.player).velY >> 8)) > 676 ? 676 : Math.abs((Actor.player).velX >> 8) * (Math.abs((Actor.player).velX >> 8)) + Math.abs((Actor.player).velY >> 8) * (Math.abs((Actor.player).velY >> 8))) * 60 / 676, 4);

            GameScreen.borderSprite.paintFrame(GameCanvasBase.graphics, 4, 0, 120 + GameScreen.cursorX, 160 + GameScreen.cursorY, 0, 0, 0);

            if (Actor.lockedTarget != null) {
                (Actor.player).stats[15] = 0;

                // The target bar is right-aligned and shrinks from the left. Full width 54 is
                // reached at stats[1] 6 for a boss index, otherwise 8. With stats[1] 4 of 8 the
                // width is 27, starting 27 px in.
                GameCanvasBase.graphics.setClip(138 - 6 + GameScreen.cursorX + (54 - 54 * Actor.lockedTarget.stats[1] / (isBossIndex(GameScreen.currentActorIndex) ? 6 : 8)), 300 - 2 + GameScreen.cursorY, 54 * Actor.lockedTarget.stats[1] / (isBossIndex(GameScreen.currentActorIndex) ? 6 : 8), 5);

                GameScreen.borderSprite.paintFrame(GameCanvasBase.graphics, 10, 0, 120 + GameScreen.cursorX, 160 + GameScreen.cursorY, 0, 0, 0);
            } else {

                // stats[15] runs from 0 to 100 and maps to 122 px. At exactly 100 the frame blinks
                // on odd frames.
                GameCanvasBase.graphics.setClip(72 + GameScreen.cursorX, 300 - 2 + GameScreen.cursorY, 122 * (Actor.player).stats[15] / 100, 6);

                n = ((Actor.player).stats[15] == 100 ? 1 * (GameScreen.frameCounter % 2 == 1 ? 1 : 0) : 0);

                GameScreen.borderSprite.paintFrame(GameCanvasBase.graphics, 5, n, 120 + GameScreen.cursorX, 160 + GameScreen.cursorY, 0, 0, 0);
            }
            GameCanvasBase.graphics.setClip(0, 0, 240, 320);
        }

        (GameScreen.fontSheets[0]).drawText(GameCanvasBase.graphics, GameScreen.saveName, 2 + GameScreen.cursorX, 29 + GameScreen.cursorY, 0);

        (GameScreen.fontSheets[0]).drawText(GameCanvasBase.graphics, (new StringBuffer()).append("").append((Actor.player).stats[14]).toString(), 55 + GameScreen.cursorX, 5 + GameScreen.cursorY, 0);

        // The value is clamped so the three-digit readout below holds it. For example, 7 is shown
        // as "007".
        if ((Actor.player).stats[13] >= 999) {
            (Actor.player).stats[13] = 999;
        }

        int[] numArray = new int[]{(Actor.player).stats[13] % 10, (Actor.player).stats[13] / 10 % 10, (Actor.player).stats[13] / 100};

        String valString = (new StringBuffer()).append("").append(numArray[2]).append(numArray[1]).append(numArray[0]).toString();

        GameScreen.fontSheets[1].setScale(1);
        GameScreen.fontSheets[1].drawText(GameCanvasBase.graphics, valString, 31 + GameScreen.cursorX, 304 + GameScreen.cursorY, 0);

        int timerH = 0;
        {
            // Side panel slides out (towards 72) or back in (towards 0)
            if (zoneOf(Actor.player) >= 0) {
                // The panel moves 8 px per frame and stays within 0 to 72. It is at 0 while the
                // player is in a zone and hidden at 72.
                if ((GameScreen.panelSlide -= 8) < 0) {
                    GameScreen.panelSlide = 0;
                }
            } else if ((GameScreen.panelSlide += 8) > 72) {
                GameScreen.panelSlide = 72;
            }

            if (GameScreen.panelSlide < 72) {
                // While any part of the panel shows, the popup icons are pushed down 30 px.
                timerH = 30;

                if (GameScreen.borderSprite != null) {

                    GameScreen.borderSprite.paintFrame(GameCanvasBase.graphics, 6, 0, 120 + GameScreen.cursorX - GameScreen.panelSlide, 160 + GameScreen.cursorY, 0, 0, 0);

                    // blinkPhase cycles through 0 to 4, so >>1 picks frames 0, 0, 1, 1, 2.
                    if ((GameScreen.blinkPhase = GameScreen.blinkPhase + 1) > 4) {
                        GameScreen.blinkPhase = 0;
                    }

                    GameCanvasBase.graphics.setClip(0, 23 + 30 + GameScreen.cursorY, 58 * (Actor.player).stats[20] / 40000 + GameScreen.cursorX, 10);

                    // stats[20] maps 40000 to 58 px. A bar narrower than 8 px is drawn only on odd
                    // frames.
                    if (58 * (Actor.player).stats[20] / 40000 > 7 || GameScreen.frameCounter % 2 == 1) {

                        GameScreen.borderSprite.paintFrame(GameCanvasBase.graphics, 7, GameScreen.blinkPhase >> 1, 120 + GameScreen.cursorX - GameScreen.panelSlide, 160 + GameScreen.cursorY, 0, 0, 0);
                    }
                    GameCanvasBase.graphics.setClip(0, 0, 240, 320);
                }
            }
        }
        if (GameScreen.sprites[6] == null) {
            return;
        }

        int n2 = 0;

        for (int i = GameScreen.f_itemList.length - 1; i >= 0; i--) {
            if (GameScreen.f_itemList[i][0] != -1) {
                GameScreen.f_itemList[i][1] -= GameCanvasBase.frameTicks;
                // An expiring popup in timed mode ends the run through resumeGame, except when the
                // status is already 18.
                if (GameScreen.f_itemList[i][1] <= 0 && s_Status != 18 && isTimedMode(GameScreen.currentActorIndex)) {
                    GameScreen.resumeGame();
                }

                if (GameScreen.f_itemList[i][1] > 0) {
                    GameScreen.sprites[6].setAlphaRange(0, 255);

                    // Above 2500 ms left, the icon is drawn only on odd frames, so it blinks.
                    if (GameScreen.f_itemList[i][1] > 2500) {
                        if (GameScreen.frameCounter % 2 == 1) {
                            GameScreen.sprites[6].drawFrame(GameCanvasBase.graphics, GameScreen.f_itemList[i][0], 0, 10 + n2 * 28, timerH + 55, 0);
                        }
                    } else {

                        // In the last 2.5 s the icon fades out, with alpha 10 per 100 ms left. For
                        // example, 1500 ms gives alpha 150. It is floored at 1 so it never reaches
                        // 0 while still alive.
                        if ((n = GameScreen.f_itemList[i][1] / 100) == 0) {
                            n = 1;
                        }

                        GameScreen.sprites[6].setAlphaRange(0, 10 * n);
                        GameScreen.sprites[6].drawFrame(GameCanvasBase.graphics, GameScreen.f_itemList[i][0], 0, 10 + n2 * 28, timerH + 55, 0);
                    }
                } else {
                    GameScreen.f_itemList[i][0] = -1;
                    GameScreen.f_itemList[i][1] = 0;
                }
                // Expired entries still advance the slot, so the icons below keep their place for
                // this frame.
                n2++;
            }
        }

        GameScreen.sprites[6].setAlphaRange(0, 255);

        // A zero duration only compacts the list, dropping the slots cleared above.
        GameScreen.addPopup(-1, 0);
    }

    // Compacts the popup list; a non-zero duration appends an entry, dropping the oldest when full
    static void addPopup(int n, int n2) {
        // Fresh rows are used so that the slots at or past the live count never share an array
        // with an entry that was kept.
        int[][] newArray = {{-1, 0}, {-1, 0}, {-1, 0}};
        int remaining = 0;

        for (int i = 0; i < GameScreen.f_itemList.length; i++) {
            if (GameScreen.f_itemList[i][0] != -1) {
                newArray[remaining] = GameScreen.f_itemList[i];
                remaining++;
            }
        }

        GameScreen.f_itemList = newArray;

        if (n2 == 0) {
            return;
        }

        // When all three slots are live, the entries shift left in place to drop the oldest. The
        // new entry then goes into a new row at the end.
        if (remaining == GameScreen.f_itemList.length) {
            for (int i = 0; i < GameScreen.f_itemList.length - 1; i++) {

                newArray[i] = GameScreen.f_itemList[i + 1];
            }
            newArray[GameScreen.f_itemList.length - 1] = new int[2];
            newArray[GameScreen.f_itemList.length - 1][0] = n;

            newArray[GameScreen.f_itemList.length - 1][1] = n2;

            GameScreen.f_itemList = newArray;
            return;
        }
        newArray[remaining][0] = n;
        newArray[remaining][1] = n2;
    }

    private static String formatElapsed(long totalMs) {

        long minutes;
        long seconds;
        long centiseconds;

        final long MS_PER_SECOND = 1000L;
        final long SEC_PER_MINUTE = 60L;

        // For 75230 ms this gives minutes 1, seconds 15 and centiseconds 23, shown as "1 : 15 .
        // 23". Only seconds are zero-padded.
        minutes = totalMs / MS_PER_SECOND / SEC_PER_MINUTE;
        seconds = totalMs / MS_PER_SECOND - minutes * SEC_PER_MINUTE;

        centiseconds = (totalMs - seconds * MS_PER_SECOND - minutes * SEC_PER_MINUTE * MS_PER_SECOND) / 10L;

        String secString;

        if (seconds < 10L) {

            secString = (new StringBuffer()).append("0").append(seconds).toString();
        } else {

            secString = (new StringBuffer()).append("").append(seconds).toString();
        }

        String elapsedTimeString;

        final String SEPARATOR = " : ";
        final String DECIMAL_SEPARATOR = " . ";

        elapsedTimeString = (new StringBuffer()).append(minutes).append(SEPARATOR).append(secString).append(DECIMAL_SEPARATOR).append(centiseconds).toString();

        return elapsedTimeString;
    }

    private static String formatElapsedOrDash(long elapsedTimeMS) {

        String placeholderTime;
        placeholderTime = "--  :  --  .  --";

        // Zero or negative times show the dash placeholder, never a formatted value.
        if (elapsedTimeMS <= 0L) {

            return placeholderTime;
        }

        return GameScreen.formatElapsed(elapsedTimeMS);
    }

    static void resumeGame() {
        isShowingMenu = false;
        Cursor.visible = false;

        elapsedTime = elapsedTime2;

        // With saved progress, the path goes through command 4, and status 27 comes next instead
        // of the game state.
        if (hasSavedProgress == true) {
            c_BG = 2;
            nextStatus = 27;
            setPendingCommand(4);
            return;
        }

        stopSound();
        onSoundStop(0);
        setPendingCommand(18);
    }

    static void startNewGame() {
        isShowingMenu = true;

        // A new game starts its clock from zero. resumeGame instead carries elapsedTime2 over.
        elapsedTime = 0L;

        if (hasSavedProgress == true) {
            c_BG = 2;
            nextStatus = 27;
            setPendingCommand(4);
            return;
        }

        stopSound();
        onSoundStop(0);
        playSound(0, 2, false);
        setPendingCommand(19);
    }

    @Override
    public final void hideNotify() {
        try {
            // Only sound IDs 0 to 11 are remembered for resuming. Other sounds are dropped on
            // suspension.
            if (s_SoundID <= 11 && s_SoundID >= 0) {
                s_interruptedSoundID = s_SoundID;
            }

            System.out.println((new StringBuffer()).append("s_interruptedSoundID = ").append(s_interruptedSoundID).toString());
        } catch (Exception e) {
            s_interruptedSoundID = -1;
        }

        stopSound();

        onSoundStop(0);

        // Suspension during play drops into the pause command, unless newBufferResolution is set.
        if (s_Status == 13 && newBufferResolution == false) {
            isQuit = true;

            stateParams[5] = 0;
            setPendingCommand(11);
        } else if (s_Status == 11) {

            menuCursor = 0;

            menuOffset = 0;
        }

        GameCanvasBase.pause();

    }

    @Override
    public final void showNotify() {
        ((GameCanvasBase) this).resume();
        // The pending-command timer restarts from the current frame, so time spent suspended is
        // not counted.
        lastPendingTick = GameScreen.frameCounter;

        animFrame = 0;

        needsRedraw = true;

        // Keys held across the suspension are discarded.
        clearKeys(-1);
    }

    private static void paintTaskObjects() {
        if (actors == null) {
            return;
        }

        try {
            // There are 40 slots. An exception ends the loop, so later slots are not updated that
            // frame.
            for (int i = 0; i < 40; i++) {
                if (actors[i] != null) {

                    // Positions are fixed point with 8 fraction bits and are drawn in whole
                    // pixels.
                    actors[i].setPosition(actors[i].posX >> 8, actors[i].posY >> 8);
                    actors[i].update();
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

        // alpha runs from 0 to 256. For example, 128 gives 50 percent, then opacity 127.
        int opacityPercent = (alpha * ALPHA_PERCENT_SCALE) / MAX_ALPHA;
        int opacity = ((opacityPercent * COLOR_COMPONENT_MAX) / ALPHA_PERCENT_SCALE);

        for (int i = 0, len = highScoreTable.length; i < len; i++) {
            // The alpha byte is cleared first so repeated fades do not pile up. Pixels equal to
            // 0xFF00FF keep alpha 0 and stay transparent.
            highScoreTable[i] &= ARGB_MASK;

            if (highScoreTable[i] != 0x00FF00FF) {
                highScoreTable[i] |= opacity << 24;
            }
        }

        // The buffer must hold canvasWidth() * canvasHeight() pixels.
        GameCanvasBase.graphics.drawRGB(highScoreTable, 0, canvasWidth(), 0, 0, canvasWidth(), canvasHeight(), true);
    }

    private static void loadFontResources() {
        InputStream in = null;
        final String FONT_RESOURCE = "/FL12";

        try {

            in = (new String()).getClass().getResourceAsStream(FONT_RESOURCE);
            GameHost host = fontData = new GameHost();
            byte[] fileData = new byte[in.available()];
            in.read(fileData);
            ByteReader br = new ByteReader(fileData);

            // The layout is a 16-bit cell size and a 16-bit glyph count, then two bytes per
            // character code, then the pixel data.
            host.cellSize = br.readShort();

            int numDefs = br.readShort();
            host.charTable = new char[numDefs];

            for (int i = 0; i < numDefs; i++) {
                final int codeHi = br.readByte();
                final int codeLo = br.readByte();
                host.charTable[i] = (char) ((codeHi << 8) | codeLo);
            }

            // Cells of 16 or less use 2 bytes per pixel. Larger cells use 4-byte ARGB.
            host.is16Bit = (host.cellSize <= 16);
            host.bitDepth = host.is16Bit ? 16 : 32;

            byte[] raw = new byte[numDefs * host.cellSize * (host.is16Bit ? 2 : 4)];

            int bytesToCopy = Math.min(raw.length, br.data.length - br.pos);

            System.arraycopy(br.data, br.pos, raw, 0, bytesToCopy);
            // A short file leaves the tail of raw zeroed and marks the host as incomplete.
            host.complete = (bytesToCopy == raw.length);
            br.data = null;

            if (host.is16Bit) {

                short[] pixels16 = new short[raw.length >> 1];
                for (int i = 0; i < raw.length - 1; i += 2) {
                    final int hi = (raw[i] & 0xFF) << 8;
                    final int lo = (raw[i + 1] & 0xFF);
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

}
