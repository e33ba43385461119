/**
 * A thing in a level, made from a level record and registered in GameScreen.actors. Positions
 * are in 8.8 fixed point pixels, velocities in 8.8 pixels a 62 ms frame. The type given by the
 * record decides what it does when the player touches it: coins (41) and gems (42) are picked
 * up, spikes (45) and guards (65539) hurt, a guard jumped on loses a hit, the clock (65543) gives
 * a timed bonus, the checkpoint (48) saves the level's state and the flag (65547) ends the level.
 */
class Actor {

    static Cursor cursor;
    static Cursor player;
    static Actor partner;
    static Actor target;
    static Actor lockedTarget;
    /** Actors made from records since the level pack was opened. */
    static int spawnCount;
    static int[][] segments = new int[300][];
    static int segmentCount;

    /**
     * The record type, which think() switches on to choose how the player's touch is handled.
     */
    int type;
    int kind;
    int id;
    int saveId;
    int serial = -1;
    /**
     * Bit 0 faces left and mirrors the sprite, bit 0x40000 keeps the actor out of think() and out
     * of saves, and refresh() sets bit 0x200000 while the actor is in the active rectangle.
     */
    int flags;
    int mask;
    int modeFlags;
    int layer;
    int state;
    int subState;
    int posX;
    int posY;
    int velocityX;
    int velY;
    int speed;
    /** [0] direction, [1] hits left, [2] ms of invulnerability, [13] energy, [14] coins, [15] gauge, [20] air. */
    int[] stats = new int[24];
    Sprite sprite;
    short[] extra;
    private short param;
    private int anim;
    private int frame;
    private int frameTime;

    /** An actor of no level, drawn by a screen. */
    Actor() {
    }

    /**
     * Turns the record's pixel position into 8.8 fixed point, takes GameScreen.actorCount as both
     * id and saveId, and registers itself last. A guard starts with 6 hits when
     * GameScreen.hasFlagBit200 holds for the active level, else 8.
     */
    Actor(int type, int kind, int x, int y, short[] extra) {
        this.type = type;
        this.kind = kind;
        this.extra = extra;
        posX = x << 8;
        posY = y << 8;
        id = saveId = GameScreen.actorCount;
        spawnCount++;
        if (type == 65539) {
            stats[1] = GameScreen.hasFlagBit200(GameScreen.activeLevel) ? 6 : 8;
        }
        GameScreen.addActor(this);
    }

    /** The length of (dx, dy), rounded down. */
    static int distance(int dx, int dy) {
        // The products are taken in double so that large 8.8 distances do not overflow int: dx =
        // 50000 squares to 2.5e9.
        return (int) Math.sqrt((double) dx * dx + (double) dy * dy);
    }

    /** The edges of a segment chain: its vertex count less one. */
    static int edgeCount(int segment) {
        return segments[segment][1];
    }

    static boolean inArea(int x, int y, int[] rect) {
        // Half-open, so the right and bottom edges lie outside: the rect {0, 0, 240, 320} holds x
        // from 0 to 239.
        return x >= rect[0] && y >= rect[1] && x < rect[2] && y < rect[3];
    }

    /**
     * Clears the shared references and the segment chains; spawnCount is kept.
     */
    static void reset() {
        cursor = null;
        player = null;
        partner = null;
        target = null;
        lockedTarget = null;
        segmentCount = 0;
    }

    /** The record's parameter: a guard's walking speed in pixels a frame (0 gives 1). */
    void setParam(short value) {
        param = value;
    }

    /** A lamp-like actor (type 65537) in a dark level starts lit. */
    void init() {
        state = 1;
    }

    void setPosition(int x, int y) {
        posX = x << 8;
        posY = y << 8;
    }

    void setVelocity(int vx, int vy) {
        velocityX = vx;
        velY = vy;
    }

    void setAnim(int animation, int startFrame) {
        anim = animation;
        frame = startFrame;
        frameTime = 0;
    }

    int getFrame() {
        return frame;
    }

    int getFrameCount() {
        return sprite.frameCount(anim);
    }

    /** Sets the range bits from the active rectangle: in it, the actor acts and is drawn. */
    void refresh() {
        flags &= ~0x200000;
        modeFlags = 0;
        if (inArea(posX, posY, GameScreen.activeRect)) {
            flags |= 0x200000;
            modeFlags = 3;
        }
    }

    void think() {
        // Beaten guards (state 19), actors flagged 0x40000, and every actor before a player exists
        // do nothing here.
        if (state == 19 || player == null || (flags & 0x40000) != 0) {
            return;
        }
        boolean touching = touches(player);
        switch (type) {
            case 41:
                if (touching) {
                    // A coin raises the gauge by 10 up to 100 (95 gives 100). pickUp removes the
                    // actor, so the same coin cannot be counted on a later frame.
                    GameScreen.primaryPickups++;
                    player.stats[14]++;
                    player.stats[15] = Math.min(100, player.stats[15] + 10);
                    pickUp(14);
                }
                break;
            case 42:
                if (touching) {
                    GameScreen.secondaryPickups++;
                    // Energy can rise to 150, above the 100 the player starts with.
                    player.stats[13] = Math.min(150, player.stats[13] + 10);
                    pickUp(15);
                }
                break;
            case 65543:
                if (touching) {
                    // The clock's extra[1] is also given to the player as milliseconds of
                    // invulnerability.
                    GameScreen.addPopup(extra[0], extra[1]);
                    player.stats[2] = extra[1];
                    pickUp(18);
                }
                break;
            case 45:
                if (touching) {
                    player.hurt(20);
                }
                break;
            case 48:
                // Only an unlit checkpoint saves. The state is set to 1 before saveState, so the
                // saved copy is already lit and a second touch does nothing.
                if (touching && state == 0) {
                    state = 1;
                    setAnim(1, 0);
                    GameScreen.saveState();
                }
                break;
            case 65547:
                // The player's state 7 lets the flag end the level only once.
                if (touching && player.state != 7) {
                    player.state = 7;
                    GameScreen.resumeGame();
                }
                break;
            case 65539:
                guard(touching);
                break;
            default:
                break;
        }
    }

    /** Walks and turns at walls and ledges; animates; counts down its invulnerability. */
    void update(int dt) {
        if (type == 65539 && state != 19) {
            // param pixels per 62 ms frame in 8.8: param 3 gives 768, and a 31 ms frame moves 384,
            // which is 1.5 pixels.
            int step = (param > 0 ? param : 1) << 8;
            // The probe sits 10 pixels ahead in the facing direction. The guard turns at a wall
            // one pixel above its feet, or where there is no floor one pixel below them; otherwise
            // it walks on.
            int ahead = (posX >> 8) + ((flags & 1) != 0 ? -10 : 10);
            int feet = (posY >> 8) - 1;
            if (solid(ahead, feet) || !solid(ahead, feet + 2)) {
                flags ^= 1;
            } else {
                posX += ((flags & 1) != 0 ? -step : step) * dt / GameCanvasBase.FRAME_MS;
            }
            // Only guards count down invulnerability here; Cursor.update counts down the player's.
            stats[2] = Math.max(0, stats[2] - dt);
        }
        animate(dt);
    }

    /** The form the story's actors use: animate by the frame time, then draw. */
    void update() {
        animate(GameCanvasBase.frameTime);
        draw();
    }

    void draw() {
        if (sprite != null) {
            sprite.drawFrame(GameCanvasBase.graphics, sprite.animFrame(anim, frame), 0, posX >> 8, posY >> 8, flags & 1);
        }
    }

    void release() {
        if (lockedTarget == this) {
            lockedTarget = null;
        }
    }

    boolean isSaveable() {
        return (flags & 0x40000) == 0;
    }

    /** The snapshot: saveId, position, state, facing and stats. */
    int[] exportState() {
        int[] snapshot = new int[5 + stats.length];
        snapshot[0] = saveId;
        snapshot[1] = posX;
        snapshot[2] = posY;
        snapshot[3] = state;
        snapshot[4] = flags & 1;
        System.arraycopy(stats, 0, snapshot, 5, stats.length);
        return snapshot;
    }

    void importState(int[] snapshot) {
        posX = snapshot[1];
        posY = snapshot[2];
        state = snapshot[3];
        // Keeps every other flag bit and restores only the facing bit.
        flags = flags & ~1 | snapshot[4];
        System.arraycopy(snapshot, 5, stats, 0, stats.length);
        // A checkpoint that was saved lit shows its lit animation again.
        if (type == 48 && state == 1) {
            setAnim(1, 0);
        }
    }

    /** True when this actor's box (16 x 16 above its feet) meets the other's (14 x 26). */
    boolean touches(Actor other) {
        // dx must be under 15 pixels. The other's feet must lie below this actor's top, which is
        // 16 pixels above its feet, and the other's top, 26 pixels above its feet, must lie above
        // this actor's feet. For example, a player whose feet are 10 pixels above a guard's
        // touches it.
        return Math.abs(posX - other.posX) < 15 << 8 && posY - (16 << 8) < other.posY && other.posY - (26 << 8) < posY;
    }

    /** A solid or hazardous cell of the collision grid at a pixel. */
    static boolean solid(int x, int y) {
        // Cells are 20 pixels square. Negative pixels are never solid, because x / 20 would round
        // -5 to cell 0. Cursor.touchesHazard treats value 3 as the hazard.
        return x >= 0 && y >= 0 && GameScreen.getCollision(x / 20, y / 20) >= 2;
    }

    private void pickUp(int sound) {
        GameScreen.playSound(1, sound, false);
        GameScreen.removeActor(this);
    }

    /**
     * A guard near the player is the locked target that the HUD shows. Jumped on, it loses a
     * hit and the player bounces; with no hits left it is beaten (state 19). Touched otherwise,
     * it hurts the player.
     */
    private void guard(boolean touching) {
        // Within 100 pixels across and 60 pixels up or down. With several guards near, the lock
        // goes to the last one that thinks.
        boolean near = Math.abs(posX - player.posX) < 100 << 8 && Math.abs(posY - player.posY) < 60 << 8;
        if (near) {
            lockedTarget = this;
        } else if (lockedTarget == this) {
            lockedTarget = null;
        }
        if (!touching) {
            return;
        }
        // It is a stomp when the player is falling and its feet are more than 8 pixels above the
        // guard's feet.
        if (player.velY > 0 && player.posY < posY - (8 << 8)) {
            player.velY = -1800;
            // The 500 ms invulnerability makes a stomp that overlaps several frames cost only one
            // hit; the player bounces each frame all the same.
            if (stats[2] == 0) {
                stats[1]--;
                stats[2] = 500;
                GameScreen.playSound(1, 17, false);
            }
            // Checked outside the invulnerability test, so a guard that starts with 0 hits is
            // beaten by any stomp.
            if (stats[1] <= 0) {
                state = 19;
                release();
                GameScreen.removeActor(this);
            }
        } else {
            player.hurt(20);
        }
    }

    private void animate(int dt) {
        if (sprite == null || sprite.frameCount(anim) == 0) {
            return;
        }
        frameTime += dt;
        // Passes as many frames as the elapsed time covers: with 100 ms frames and dt 250, two
        // frames go by and 50 ms carry over. A zero duration ends the loop, so that frame then
        // stays on screen.
        for (int d = sprite.duration(anim, frame); frameTime >= d && d > 0; d = sprite.duration(anim, frame)) {
            frameTime -= d;
            frame = (frame + 1) % sprite.frameCount(anim);
        }
    }
}
