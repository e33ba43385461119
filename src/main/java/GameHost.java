/**
 * The glyphs of the /FL12 font: one row mask per glyph row, cellSize rows a glyph, the glyph for
 * charTable[i] starting at row i * cellSize. The text drawing of Sprite reads it.
 */
class GameHost {
    int cellSize;
    char[] charTable;
    boolean is16Bit;
    int bitDepth;
    boolean complete;
    /**
     * Rows are in pixels16 when is16Bit, otherwise in the top 16 bits of pixels32, as
     * Sprite.rowMask reads.
     */
    short[] pixels16;
    int[] pixels32;
    boolean hasBuffer;
    int[] buffer;
}
