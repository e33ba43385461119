/**
 * The player: made from a level record of kind 0 or 19, moved by the keys.
 */
class Cursor extends Actor {

    static boolean active;
    static boolean visible;
    static int inputLockTimer;
    static int lockedKeys;
    private static int cursorFlags;

    Cursor() {
        super(196608, 0, 0, 0, new short[0]);
        player = this;
    }

    void init(int type, short x, short y, boolean mode, short kind) {
        this.type = type;
        this.kind = kind;
        setPosition(x, y);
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
}
