/**
 * The player, made from a level record of kind 0 or 19: walks with 4/6 or left/right, jumps
 * with 2, 5, up or fire, falls and lands on the solid cells of the collision grid and on the
 * segment chains. Its energy is stats[13]; a fall out of the level costs 30 of it and puts it
 * back at the last checkpoint, and with no energy left the level is lost.
 */
class Cursor extends Actor {

    /** A fall waits for play to be entered again at the checkpoint; loadState clears it. */
    static boolean active;
    /** The player is drawn; not once the level is over. */
    static boolean visible;
    /** Frames during which lockedKeys are left out of the keys. */
    static int inputLockTimer;
    /**
     * Set by hurt() to the walk and jump masks that update() reads, plus 2304.
     */
    static int lockedKeys;
    /**
     * Bits tested by isFlagSet. init clears them all, and enableMode sets value 4, which is bit 2.
     */
    private static int cursorFlags;
    /** The energy left after a fall, which going back to the checkpoint keeps. */
    private static int energyAfterFall;
    /**
     * Set when fall() lands. A jump needs it, and syncState reads it to pick the animation.
     */
    private boolean onGround;

    Cursor() {
        super(196608, 0, 0, 0, null);
        player = this;
        flags |= 0xC0000000;
        GameScreen.primaryPickups = 0;
        GameScreen.secondaryPickups = 0;
    }

    /** Places the player with full energy and air; mode sets cursor flag 2 (enableMode). */
    void init(int typeCode, short x, short y, boolean mode, short recordKind) {
        type = typeCode;
        kind = recordKind;
        setPosition(x, y);
        // After a fall, active keeps the energy left from it rather than refilling to 100.
        stats[13] = active ? energyAfterFall : 100;
        // Air is drained by 4 per ms in a zone, so it lasts 10 s, and refills by 40 per ms, so it
        // comes back full in 1 s.
        stats[20] = 40000;
        cursorFlags = 0;
        if (mode) {
            enableMode();
        }
    }

    static void reset() {
        inputLockTimer = 0;
        lockedKeys = 0;
        visible = true;
    }

    static boolean isFlagSet(int bit) {
        return (cursorFlags & 1 << bit) != 0;
    }

    void enableMode() {
        cursorFlags |= 4;
    }

    void disableMode() {
        cursorFlags &= ~4;
    }

    int getAction() {
        return state;
    }

    void update(int dt) {
        int walk = 0;
        // Mask 4112 walks left and faces left; 8256 walks right.
        if (GameScreen.isKeyHeld(4112, true)) {
            walk = -1024;
            flags |= 1;
        } else if (GameScreen.isKeyHeld(8256, true)) {
            walk = 1024;
            flags &= ~1;
        }
        if (state != 3) {
            // Speed moves toward the walk target by at most 256 (1 pixel) a frame, so from
            // standing it reaches 1024 (4 pixels a frame) in four frames. While hurt (state 3),
            // the knockback speed is left alone.
            velocityX += Math.max(-256, Math.min(256, walk - velocityX));
        }
        if (onGround && GameScreen.isKeyHeld(1028 | 16416, false)) {
            velY = -2800;
            onGround = false;
            GameScreen.playSound(1, 13, false);
        }
        // Gravity adds 200 a frame, up to 2560, which is 10 pixels a frame.
        velY = Math.min(2560, velY + 200 * dt / GameCanvasBase.FRAME_MS);
        int width = GameScreen.mapWidth * 20;
        // Shift binds looser than minus, so this is (width - 7) << 8. It keeps the 14-pixel box,
        // from x - 7 to x + 6, inside the level.
        int x = Math.max(7 << 8, Math.min(width - 7 << 8, posX + velocityX * dt / GameCanvasBase.FRAME_MS));
        // The horizontal move is tried first and refused whole when the box would enter a solid
        // cell; fall() then handles the vertical move.
        if (blocked(x >> 8, posY >> 8)) {
            velocityX = 0;
        } else {
            posX = x;
        }
        fall(posY + velY * dt / GameCanvasBase.FRAME_MS);
        stats[0] = velocityX;
        speed = Math.abs(velocityX);
        stats[2] = Math.max(0, stats[2] - dt);
        if (touchesHazard()) {
            hurt(20);
        }
        super.update(dt);
    }

    /**
     * After the move: air runs out in a zone and comes back outside; a fall below the level
     * costs 30 energy and asks for the checkpoint, or loses the level.
     */
    void postUpdate() {
        int dt = GameCanvasBase.frameTime;
        // Inside a segment zone the air drains; at 0 every frame calls hurt(10), which
        // invulnerability limits.
        if (GameScreen.findSegment(this) >= 0) {
            stats[20] = Math.max(0, stats[20] - 4 * dt);
            if (stats[20] == 0) {
                hurt(10);
            }
        } else {
            stats[20] = Math.min(40000, stats[20] + 40 * dt);
        }
        // The fall counts once the feet are 60 pixels below the map's bottom. The state 7 check
        // keeps it from being counted twice.
        if (posY >> 8 > GameScreen.mapHeight * 20 + 60 && state != 7) {
            state = 7;
            // For example, 50 energy becomes 20, and that is what the checkpoint restores.
            energyAfterFall = stats[13] = Math.max(0, stats[13] - 30);
            if (stats[13] == 0) {
                GameScreen.startNewGame();
            } else {
                GameScreen.restartFromCheckpoint();
            }
        }
    }

    /** Picks the animation for what the player does: stand, run, jump or hurt. */
    void syncState() {
        // Landing ends the knockback.
        if (state == 3 && onGround) {
            state = 0;
        }
        // The animations are 3 hurt, 2 in the air, 1 running and 0 standing. subState holds the
        // current one, so an animation restarts only when it changes.
        int animation = state == 3 ? 3 : !onGround ? 2 : velocityX != 0 ? 1 : 0;
        if (animation != subState) {
            subState = animation;
            setAnim(animation, 0);
        }
    }

    void draw() {
        // While invulnerable the player blinks every 100 ms: 1450 ms left gives 14 (drawn) and
        // 1350 gives 13 (hidden).
        if (visible && (stats[2] / 100 % 2 == 0 || state == 7)) {
            super.draw();
        }
    }

    /**
     * Takes damage unless still invulnerable: a full gauge takes the hit instead of the energy.
     * The player is thrown back and its keys are held for a moment; with no energy left the
     * level is lost.
     */
    void hurt(int damage) {
        if (stats[2] > 0 || state == 7) {
            return;
        }
        // A full gauge absorbs the whole hit and empties, whatever the damage.
        if (stats[15] == 100) {
            stats[15] = 0;
        } else {
            stats[13] = Math.max(0, stats[13] - damage);
        }
        stats[2] = 1500;
        state = 3;
        velY = -1200;
        // The player is thrown away from the way it faces: facing left (bit 0) sends it right.
        velocityX = (flags & 1) != 0 ? 800 : -800;
        onGround = false;
        // Eight frames, about half a second, at 62 ms a frame.
        inputLockTimer = 8;
        lockedKeys = 1028 | 2304 | 4112 | 8256 | 16416;
        GameScreen.playSound(1, 16, false);
        GameScreen.startScroll(0, 3, 4);
        if (stats[13] == 0) {
            state = 7;
            GameScreen.startNewGame();
        }
    }

    /** The snapshot also keeps the pickups counted so far. */
    int[] exportState() {
        int[] snapshot = super.exportState();
        // The two counters go at the end; importState reads them back from there.
        int[] withPickups = new int[snapshot.length + 2];
        System.arraycopy(snapshot, 0, withPickups, 0, snapshot.length);
        withPickups[snapshot.length] = GameScreen.primaryPickups;
        withPickups[snapshot.length + 1] = GameScreen.secondaryPickups;
        return withPickups;
    }

    void importState(int[] snapshot) {
        super.importState(snapshot);
        // After a fall, the energy left by the fall replaces the one in the checkpoint snapshot,
        // so the fall's cost stays.
        if (active) {
            stats[13] = energyAfterFall;
        }
        GameScreen.primaryPickups = snapshot[snapshot.length - 2];
        GameScreen.secondaryPickups = snapshot[snapshot.length - 1];
    }

    /** The player's box (14 x 26 above its feet at x, y) meets a solid cell. */
    private static boolean blocked(int x, int y) {
        // Tests three heights, 1, 13 and 25 pixels above the feet, at both sides of the box.
        for (int dy = 1; dy <= 26; dy += 12) {
            if (solid(x - 7, y - dy) || solid(x + 6, y - dy)) {
                return true;
            }
        }
        return false;
    }

    /** Moves down (or up) to y, landing on the cells and segments it crosses. */
    private void fall(int y) {
        int px = posX >> 8;
        // Going down, the move looks for a floor. Going up, it checks the cells 26 pixels above
        // the target feet, and a ceiling stops the rise without moving.
        if (velY >= 0) {
            int ground = groundBelow(px, posY >> 8, y >> 8);
            if (ground >= 0) {
                posY = ground << 8;
                velY = 0;
                onGround = true;
                return;
            }
        } else if (solid(px - 6, (y >> 8) - 26) || solid(px + 5, (y >> 8) - 26)) {
            velY = 0;
            return;
        }
        onGround = false;
        posY = y;
    }

    /** The highest floor (a cell top or a segment) met going down from y0 to y1, or -1. */
    private static int groundBelow(int x, int y0, int y1) {
        // Scans every pixel row from the feet to one past the target. Only a row on a multiple of
        // 20, the top of a cell, counts: feet at 95 falling to 103 land at 100 when a cell under
        // either side is solid.
        for (int y = y0; y <= y1 + 1; y++) {
            if ((solid(x - 6, y) || solid(x + 5, y)) && y % 20 == 0) {
                return y;
            }
        }
        // Segments are tried only when no cell floor is met. An edge is skipped when x lies
        // outside its span, and that also keeps bx - ax from being 0.
        for (int k = 0; k < segmentCount; k++) {
            int[] s = segments[k];
            for (int e = 0; e < edgeCount(k); e++) {
                int ax = s[6 + 2 * e] >> 8;
                int ay = s[7 + 2 * e] >> 8;
                int bx = s[8 + 2 * e] >> 8;
                int by = s[9 + 2 * e] >> 8;
                if (x >= Math.min(ax, bx) && x < Math.max(ax, bx)) {
                    // Interpolates the edge at x: from (0, 100) to (40, 80), x = 10 gives 95. It
                    // is accepted from 4 pixels above the start to 4 below the target.
                    int line = ay + (by - ay) * (x - ax) / (bx - ax);
                    if (line >= y0 - 4 && line <= y1 + 4) {
                        return line;
                    }
                }
            }
        }
        return -1;
    }

    private boolean touchesHazard() {
        int x = posX >> 8;
        int y = posY >> 8;
        // Tests the cell at the feet and the cell 13 pixels up, mid-body.
        return GameScreen.getCollision(x / 20, y / 20) == 3 || GameScreen.getCollision(x / 20, (y - 13) / 20) == 3;
    }
}
