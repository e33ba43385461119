import javax.microedition.lcdui.Graphics;

/**
 * A thing in a level, made from a level record: its position and velocity in 8.8 fixed point,
 * its sprite and animation, and its values in stats.
 */
class Actor {

    static Cursor cursor;
    static Actor player;
    static Actor partner;
    static Actor target;
    static Actor lockedTarget;
    static int spawnCount;
    static int[][] segments = new int[300][];
    static int segmentCount;

    int type;
    int kind;
    int id;
    int saveId;
    int serial = -1;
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
    int[] stats = new int[24];
    short[] extra;
    Sprite sprite;
    int anim;
    int frame;
    int frameTime;

    Actor() {
    }

    Actor(int type, int kind, int x, int y, short[] extra) {
        this.type = type;
        this.kind = kind;
        this.extra = extra;
        posX = x << 8;
        posY = y << 8;
        id = saveId = GameScreen.actorCount;
        GameScreen.addActor(this);
    }

    static int distance(int dx, int dy) {
        return 0;
    }

    static int edgeCount(int seg) {
        return segments[seg][1];
    }

    static boolean inArea(int x, int y, int[] rect) {
        return x >= rect[0] && y >= rect[1] && x < rect[2] && y < rect[3];
    }

    static void reset() {
        player = null;
        partner = null;
        target = null;
        lockedTarget = null;
        cursor = null;
        segmentCount = 0;
    }

    void setParam(short param) {
    }

    void init() {
    }

    void setPosition(int x, int y) {
        posX = x << 8;
        posY = y << 8;
    }

    void setVelocity(int vx, int vy) {
        velocityX = vx;
        velY = vy;
    }

    void setAnim(int anim, int flags) {
        this.anim = anim;
        frame = 0;
        frameTime = 0;
    }

    int getFrame() {
        return frame;
    }

    int getFrameCount() {
        return sprite == null ? 1 : sprite.frameCount(anim);
    }

    int getAction() {
        return state;
    }

    void refresh() {
    }

    void think() {
    }

    void update(int dt) {
    }

    void update() {
    }

    void syncState() {
    }

    void postUpdate() {
    }

    void draw() {
    }

    void release() {
    }

    void enableMode() {
    }

    void disableMode() {
    }

    boolean isSaveable() {
        return false;
    }

    int[] exportState() {
        return new int[] {saveId};
    }

    void importState(int[] snapshot) {
    }
}
