import javax.microedition.lcdui.Graphics;

/**
 * The three tile layers of a level.
 */
class Entity {

    static void setViewport(int viewW, int viewH, int tileW, int tileH) {
    }

    static void setupLayer(int layer, byte[] size, byte[] tiles, byte[] frames, Sprite sheet, boolean wrap, int a, int b, int c) {
    }

    static void setLayerPosition(int layer, int x, int y) {
    }

    static int layerWidth(int layer) {
        return 0;
    }

    static int layerHeight(int layer) {
        return 0;
    }

    static void drawLayer(Graphics g, int layer) {
    }

    static void releaseSlot(int layer) {
    }

    static void tick() {
    }
}
