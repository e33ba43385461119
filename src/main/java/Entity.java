/*
 * Draws three tile layers, each scrolled by its own left and top. setViewport must run first,
 * because the tile and view sizes drive every step. For each layer, drawLayer visits only the
 * cells that overlap the view, wraps or skips cells outside the map, and adds the shared tick
 * count to choose the frame of a cycling tile. setupLayer decodes a layer's size and keeps its
 * arrays; releaseSlot empties the slot so that drawLayer skips it.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The three tile layers of a level, each made of three blobs: its size (two big-endian shorts,
 * columns and rows), a tile a byte (0 is empty, n is frame n of the layer's tile sheet) and, a
 * byte a tile, how many frames the tile cycles through (lava, say). A wrapping layer repeats
 * past its edges, as the background does.
 */
class Entity {

    private static final int LAYERS = 3;

    private static int viewWidth;
    private static int viewHeight;
    private static int tileWidth;
    private static int tileHeight;
    private static int ticks;
    private static int[] columns = new int[LAYERS];
    private static int[] rows = new int[LAYERS];
    private static int[] left = new int[LAYERS];
    private static int[] top = new int[LAYERS];
    private static boolean[] wraps = new boolean[LAYERS];
    private static byte[][] tiles = new byte[LAYERS][];
    private static byte[][] cycles = new byte[LAYERS][];
    private static Sprite[] sheets = new Sprite[LAYERS];

    static void setViewport(int width, int height, int tileW, int tileH) {
        viewWidth = width;
        viewHeight = height;
        tileWidth = tileW;
        tileHeight = tileH;
    }

    /** The three numbers after wrap are not used by the layers. */
    static void setupLayer(int layer, byte[] size, byte[] map, byte[] frames, Sprite sheet, boolean wrap, int a, int b, int c) {
        // Big-endian 16 bits: the bytes 0x01, 0x2C give 300 columns.
        columns[layer] = (size[0] & 0xFF) << 8 | size[1] & 0xFF;
        rows[layer] = (size[2] & 0xFF) << 8 | size[3] & 0xFF;
        tiles[layer] = map;
        cycles[layer] = frames;
        sheets[layer] = sheet;
        wraps[layer] = wrap;
    }

    static void setLayerPosition(int layer, int x, int y) {
        left[layer] = x;
        top[layer] = y;
    }

    static int layerWidth(int layer) {
        return columns[layer] * tileWidth;
    }

    static int layerHeight(int layer) {
        return rows[layer] * tileHeight;
    }

    static void drawLayer(Graphics g, int layer) {
        if (tiles[layer] == null) {
            return;
        }
        // Floor division, so a negative scroll starts one tile to the left: left -5 with 16-pixel
        // tiles starts at column -1.
        int firstColumn = floorDiv(left[layer], tileWidth);
        int firstRow = floorDiv(top[layer], tileHeight);
        for (int row = firstRow; row * tileHeight < top[layer] + viewHeight; row++) {
            for (int column = firstColumn; column * tileWidth < left[layer] + viewWidth; column++) {
                int c = column;
                int r = row;
                if (wraps[layer]) {
                    // The double modulo brings negative indexes into range: -1 with 10 columns
                    // gives 9.
                    c = (c % columns[layer] + columns[layer]) % columns[layer];
                    r = (r % rows[layer] + rows[layer]) % rows[layer];
                } else if (c < 0 || r < 0 || c >= columns[layer] || r >= rows[layer]) {
                    continue;
                }
                int cell = r * columns[layer] + c;
                int tile = tiles[layer][cell] & 0xFF;
                if (tile != 0) {
                    int cycle = cycles[layer][cell];
                    // A cycling tile moves on every 4 ticks: tile 7 cycling 3 frames at tick 20
                    // draws 7 + 5 % 3 = 9. The screen position uses the unwrapped column, so
                    // repeats land side by side.
                    sheets[layer].drawFrame(g, cycle > 1 ? tile + ticks / 4 % cycle : tile, 0, column * tileWidth - left[layer], row * tileHeight - top[layer], 0);
                }
            }
        }
    }

    static void releaseSlot(int layer) {
        tiles[layer] = null;
        cycles[layer] = null;
        sheets[layer] = null;
        columns[layer] = 0;
        rows[layer] = 0;
    }

    /** Counts the frames that the cycling tiles follow. */
    static void tick() {
        ticks++;
    }

    private static int floorDiv(int value, int divisor) {
        // Rounds toward minus infinity: -5 / 16 gives -1, -16 gives -1 and -17 gives -2.
        return value >= 0 ? value / divisor : -((divisor - 1 - value) / divisor);
    }
}
