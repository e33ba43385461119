/*
 * Reads a sprite sheet from big-endian bytes and draws its frames and text. A frame is drawn
 * module by module, each a solid rectangle placed from the anchor: from its prebuilt image, or
 * from the palette colour when the palette is translucent or has no images. Text is drawn glyph by
 * glyph from the font's row masks, each run of set bits filled as one rectangle. Advances come
 * from a glyph's rightmost set column, so measureText, wrapText and drawing agree. The line
 * settings are shared by all sheets, and measureText leaves its result in lastWidth and
 * lastHeight.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sheet of modules (rectangles of one palette colour), frames (modules placed around an anchor)
 * and animations (frames with their durations), drawn with one of its palettes. A sheet read raw
 * draws from its palettes; createImages builds the module images of a palette, which stay after
 * releaseData drops the palettes. A font sheet has no modules: its palettes give the text colours
 * and the glyphs come from the /FL12 font that GameScreen.fontData holds.
 *
 * The sheet bytes, big-endian: a palette count and per palette a colour count and its 0xRRGGBB
 * colours; a module count and per module its colour index, width and height; a frame count and
 * per frame a part count and per part its module, x and y; an animation count and per animation
 * a frame count and per frame its frame and duration in ms.
 */
class Sprite {

    /**
     * The advance of a character with no glyph or no set pixels, before spacing is added.
     */
    private static int spaceWidth = 4;
    private static int lineGap;
    private static int lineHeightPercent = 100;
    /**
     * Set by measureText, which every text draw calls.
     */
    private static int lastWidth;
    private static int lastHeight;

    private int[][] palettes;
    /**
     * Starts at 255, which is opaque, for every palette; below 255 the slower per-draw path is
     * used.
     */
    private int[] alphas;
    /**
     * One image per module per palette; a palette has none until createImages runs for it.
     */
    private Image[][] images;
    private int[] moduleColor;
    private int[] moduleW;
    private int[] moduleH;
    /**
     * Three ints per part: module, x and y from the anchor.
     */
    private int[][] frameParts;
    private int[][] animFrames;
    private int[][] animDurations;
    private int palette;
    /**
     * Pixels added after every character; lineWidth takes off the last one.
     */
    private int spacing;
    private int scale = 1;
    private short[] charMap;

    /** Width of the space character, in pixels. */
    static void configure(int spaceAdvance) {
        spaceWidth = spaceAdvance;
    }

    /** Pixels between two text lines, and the line height as a percentage of the font cell. */
    static void setup(int gap, int heightPercent) {
        lineGap = gap;
        lineHeightPercent = heightPercent;
    }

    static int lastTextWidth() {
        return lastWidth;
    }

    static int lastTextHeight() {
        return lastHeight;
    }

    void load(byte[] data, int offset) {
        try {
            // A parse error is printed, and the sheet keeps whatever was read up to it.
            read(new DataInputStream(new ByteArrayInputStream(data, offset, data.length - offset)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void read(DataInputStream in) throws Exception {
        palettes = new int[in.readUnsignedByte()][];
        alphas = new int[palettes.length];
        images = new Image[palettes.length][];
        for (int p = 0; p < palettes.length; p++) {
            palettes[p] = new int[in.readUnsignedByte()];
            for (int c = 0; c < palettes[p].length; c++) {
                palettes[p][c] = in.readInt();
            }
            alphas[p] = 255;
        }
        int count = in.readUnsignedShort();
        moduleColor = new int[count];
        moduleW = new int[count];
        moduleH = new int[count];
        for (int m = 0; m < count; m++) {
            moduleColor[m] = in.readUnsignedByte();
            moduleW[m] = in.readUnsignedShort();
            moduleH[m] = in.readUnsignedShort();
        }
        frameParts = new int[in.readUnsignedShort()][];
        for (int f = 0; f < frameParts.length; f++) {
            frameParts[f] = new int[in.readUnsignedByte() * 3];
            for (int k = 0; k < frameParts[f].length; k++) {
                // The module index is unsigned and the offsets are signed, so parts can sit left
                // of or above the anchor.
                frameParts[f][k] = k % 3 == 0 ? in.readUnsignedShort() : in.readShort();
            }
        }
        animFrames = new int[in.readUnsignedShort()][];
        animDurations = new int[animFrames.length][];
        for (int a = 0; a < animFrames.length; a++) {
            animFrames[a] = new int[in.readUnsignedByte()];
            animDurations[a] = new int[animFrames[a].length];
            for (int k = 0; k < animFrames[a].length; k++) {
                animFrames[a][k] = in.readUnsignedShort();
                animDurations[a][k] = in.readUnsignedShort();
            }
        }
    }

    /** Multiplies the colours of a palette by value / 255. */
    void adjustPalette(int pal, int value) {
        int[] colors = palettes[pal];
        for (int c = 0; c < colors.length; c++) {
            int rgb = colors[c];
            // Works in place; images already built keep their old colours. Value 128 turns
            // 0xFF8040 into 0x804020.
            colors[c] = ((rgb >> 16 & 0xFF) * value / 255) << 16 | ((rgb >> 8 & 0xFF) * value / 255) << 8 | (rgb & 0xFF) * value / 255;
        }
    }

    /** Turns the colours of a palette to grey. */
    void convertPalette(int pal) {
        int[] colors = palettes[pal];
        for (int c = 0; c < colors.length; c++) {
            int rgb = colors[c];
            // Weights 30, 59 and 11 percent: pure red 0xFF0000 becomes grey 76.
            int grey = ((rgb >> 16 & 0xFF) * 30 + (rgb >> 8 & 0xFF) * 59 + (rgb & 0xFF) * 11) / 100;
            colors[c] = grey << 16 | grey << 8 | grey;
        }
    }

    /** Builds the images of modules first to first + count - 1 (count -1: to the last) in a palette. */
    void createImages(int pal, int first, int count, int unused) {
        if (images[pal] == null) {
            // Sized to every module, so later calls can fill in other ranges.
            images[pal] = new Image[moduleW.length];
        }
        int end = count < 0 ? moduleW.length : first + count;
        for (int m = first; m < end; m++) {
            int[] argb = new int[moduleW[m] * moduleH[m]];
            // The palette colours hold no alpha, so full opacity is added.
            int color = 0xFF000000 | palettes[pal][moduleColor[m]];
            for (int i = 0; i < argb.length; i++) {
                argb[i] = color;
            }
            // Modules of zero size get no image; createRGBImage needs a positive size.
            if (argb.length > 0) {
                images[pal][m] = Image.createRGBImage(argb, moduleW[m], moduleH[m], true);
            }
        }
    }

    /** Drops the palettes: from now on only the palettes with images are drawn. */
    void releaseData() {
        palettes = null;
    }

    /** Builds the images of a palette while its colours are still held, and draws with it. */
    void prepare(int pal) {
        // After releaseData it only selects the palette.
        if (palettes != null && images[pal] == null) {
            createImages(pal, 0, -1, -1);
        }
        setPalette(pal);
    }

    void setPalette(int pal) {
        palette = pal;
    }

    /** The opacity of a palette drawn from its colours, 0 to 255. */
    void setAlphaRange(int pal, int alpha) {
        alphas[pal] = alpha;
    }

    void setSpacing(int pixels) {
        spacing = pixels;
    }

    void setCharMap(short[] map) {
        charMap = map;
    }

    void setScale(int factor) {
        scale = factor;
    }

    int frameCount(int anim) {
        return animFrames[anim].length;
    }

    /** Duration in ms of a frame of an animation. */
    int duration(int anim, int frame) {
        return animDurations[anim][frame];
    }

    /** The frame shown at a step of an animation. */
    int animFrame(int anim, int frame) {
        return animFrames[anim][frame];
    }

    int getModule(int frame, int index) {
        return frameParts[frame][index * 3];
    }

    int moduleWidth(int module) {
        return moduleW[module];
    }

    int moduleHeight(int module) {
        return moduleH[module];
    }

    void drawAnimationFrame(Graphics g, int anim, int frame, int x, int y, int flags) {
        drawFrame(g, animFrames[anim][frame], 0, x, y, flags);
    }

    void drawFrame(Graphics g, int frame, int paletteOffset, int x, int y, int flags, int dx, int dy) {
        drawFrame(g, frame, paletteOffset, x + dx, y + dy, flags);
    }

    /**
     * Draws the modules of a frame around (x, y) with the current palette plus paletteOffset, the
     * frame mirrored when bit 0 of flags is set. A frame or palette the sheet lacks draws nothing.
     */
    void drawFrame(Graphics g, int frame, int paletteOffset, int x, int y, int flags) {
        int pal = palette + paletteOffset;
        if (frame < 0 || frame >= frameParts.length || pal >= images.length) {
            return;
        }
        int[] parts = frameParts[frame];
        for (int k = 0; k < parts.length; k += 3) {
            int m = parts[k];
            // Mirroring flips the part's offset and subtracts the width: anchor 100, offset 4 and
            // width 10 cover 86 to 96.
            int mx = (flags & 1) != 0 ? x - parts[k + 1] - moduleW[m] : x + parts[k + 1];
            int my = y + parts[k + 2];
            // Colours are used directly while the palettes are held and the palette is translucent
            // or has no images.
            if (palettes != null && (alphas[pal] < 255 || images[pal] == null)) {
                int color = palettes[pal][moduleColor[m]];
                if (alphas[pal] < 255) {
                    int[] argb = new int[moduleW[m] * moduleH[m]];
                    for (int i = 0; i < argb.length; i++) {
                        argb[i] = alphas[pal] << 24 | color;
                    }
                    // A translucent module is built as a new image on each draw.
                    g.drawImage(Image.createRGBImage(argb, moduleW[m], moduleH[m], true), mx, my, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.setColor(color);
                    g.fillRect(mx, my, moduleW[m], moduleH[m]);
                }
            } else if (images[pal] != null && images[pal][m] != null) {
                g.drawImage(images[pal][m], mx, my, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    void drawText(Graphics g, String text, int x, int y, int anchor) {
        draw(g, text, x, y, anchor, false);
    }

    /** Draws the text twice, one pixel apart, for thicker strokes. */
    void drawTextBold(Graphics g, String text, int x, int y, int anchor) {
        draw(g, text, x, y, anchor, true);
    }

    /** Sets lastTextWidth to the widest line and lastTextHeight to the height of all lines. */
    void measureText(String text) {
        int width = 0;
        int lines = 1;
        int start = 0;
        // Lines are split at newline characters; the width is the widest line.
        for (int end; (end = text.indexOf('\n', start)) >= 0; start = end + 1, lines++) {
            width = Math.max(width, lineWidth(text, start, end));
        }
        lastWidth = Math.max(width, lineWidth(text, start, text.length()));
        // The gap after the last line is left out: 3 lines of 12-pixel cells with a gap of 2 give
        // 3 * 14 - 2 = 40.
        lastHeight = lines * lineHeight() - lineGap;
    }

    /** Breaks the text into lines at spaces, so that no line is wider than width pixels. */
    String wrapText(String text, int width) {
        StringBuffer out = new StringBuffer();
        int lineStart = 0;
        int lastSpace = -1;
        for (int i = 0; i <= text.length(); i++) {
            // A newline stands in at the end, so the last line is flushed.
            char c = i < text.length() ? text.charAt(i) : '\n';
            if (c == ' ' || c == '\n') {
                // When the text up to this space is too wide, the line breaks at the space before
                // it. A word wider than the limit stays whole, because lastSpace is not past
                // lineStart.
                if (lineWidth(text, lineStart, i) > width && lastSpace > lineStart) {
                    out.append(text.substring(lineStart, lastSpace)).append('\n');
                    lineStart = lastSpace + 1;
                }
                lastSpace = i;
                if (c == '\n') {
                    out.append(text.substring(lineStart, Math.min(i, text.length())));
                    if (i < text.length()) {
                        out.append('\n');
                    }
                    lineStart = i + 1;
                }
            }
        }
        return out.toString();
    }

    private void draw(Graphics g, String text, int x, int y, int anchor, boolean bold) {
        measureText(text);
        int top = y;
        if ((anchor & Graphics.VCENTER) != 0) {
            // VCENTER centres the whole block on y, and BOTTOM or BASELINE puts it above y;
            // otherwise y is its top.
            top = y - lastHeight / 2;
        } else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
            top = y - lastHeight;
        }
        // The text colour is colour 0 of the current palette.
        g.setColor(palettes[palette][0]);
        int start = 0;
        while (start <= text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            int w = lineWidth(text, start, end);
            int left = x;
            // Each line is aligned on its own, so centred lines of different widths stay centred.
            if ((anchor & Graphics.HCENTER) != 0) {
                left = x - w / 2;
            } else if ((anchor & Graphics.RIGHT) != 0) {
                left = x - w;
            }
            for (int i = start; i < end; i++) {
                int glyph = glyphOf(text.charAt(i));
                if (glyph >= 0) {
                    drawGlyph(g, glyph, left, top);
                    if (bold) {
                        drawGlyph(g, glyph, left + 1, top);
                    }
                }
                // Characters without a glyph still advance, by spaceWidth plus spacing.
                left += advance(text.charAt(i));
            }
            top += lineHeight();
            start = end + 1;
        }
    }

    private int lineHeight() {
        // A 12-row cell at 150% gives 18, at scale 2 gives 36, and the gap is added after scaling.
        return GameScreen.fontData.cellSize * lineHeightPercent / 100 * scale + lineGap;
    }

    private int lineWidth(String text, int start, int end) {
        int width = 0;
        for (int i = start; i < end; i++) {
            width += advance(text.charAt(i));
        }
        // The trailing spacing is removed: two characters that advance 6 + 1 each measure 13.
        return width > 0 ? width - spacing : 0;
    }

    private int glyphOf(char c) {
        // With no map, or a character past its end, there is no glyph (-1).
        return charMap != null && c < charMap.length ? charMap[c] : -1;
    }

    private int advance(char c) {
        int glyph = glyphOf(c);
        int bits = 0;
        for (int row = 0; glyph >= 0 && row < GameScreen.fontData.cellSize; row++) {
            bits |= rowMask(glyph, row);
        }
        int width = 16;
        // The width is the rightmost set column plus one, bit 15 being column 0: a union of 0xE000
        // gives 3. Empty columns on the left still count.
        while (width > 0 && (bits & 1 << 16 - width) == 0) {
            width--;
        }
        return (width == 0 ? spaceWidth : width * scale) + spacing;
    }

    /** The pixels of a glyph row, the leftmost column in bit 15. */
    private static int rowMask(int glyph, int row) {
        GameHost font = GameScreen.fontData;
        int index = glyph * font.cellSize + row;
        // The 32-bit rows hold the mask in their top half; >>> keeps the sign bit out.
        return font.is16Bit ? font.pixels16[index] & 0xFFFF : font.pixels32[index] >>> 16;
    }

    private void drawGlyph(Graphics g, int glyph, int left, int top) {
        for (int row = 0; row < GameScreen.fontData.cellSize; row++) {
            int mask = rowMask(glyph, row);
            int col = 0;
            while (mask != 0) {
                // Clear columns are skipped one at a time, then a run of set bits becomes one
                // rectangle: 0x7000 fills 3 columns starting at column 1.
                if ((mask & 0x8000) == 0) {
                    mask = mask << 1 & 0xFFFF;
                    col++;
                    continue;
                }
                int run = 0;
                while ((mask & 0x8000) != 0) {
                    mask = mask << 1 & 0xFFFF;
                    run++;
                }
                g.fillRect(left + col * scale, top + row * scale, run * scale, scale);
                col += run;
            }
        }
    }
}
