/*
 * Runs the game as a loop of about 62 ms on its own thread and owns the off-screen frame that
 * every screen draws into. run() times each pass and calls the subclass's updateFrame() while
 * holding the frame's lock. paint() copies the frame under the same lock, so a half-drawn frame is
 * never shown. resume() must be called to start the thread, and pause() and exitApp() stop frames
 * through flags the loop reads. Packs are read whole into byte arrays; one stays open for
 * loadResource, and text entries become the strings table that getText indexes by line.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Full-screen canvas that runs the game loop in its own thread: each frame it measures frameTime,
 * opens the whole frame image to drawing, calls updateFrame() and shows the frame image, which
 * the screens draw into through graphics.
 * It also reads the resource packs and the strings table.
 */
public abstract class GameCanvasBase extends Canvas implements Runnable {

    /** Milliseconds a frame is given before the next one starts. */
    static final int FRAME_MS = 62;

    static MIDlet midlet;
    /** The Graphics of the frame image, which keeps what was drawn until it is drawn over. */
    static Graphics graphics;
    /** Milliseconds between the start of the previous frame and this one. */
    static int frameTime;
    /** Set when the canvas is shown again after a suspension, for one frame. */
    static boolean interrupted;

    /**
     * Fixed at 240 x 320, and also the lock that run() and paint() share.
     */
    private static Image frame;
    private static Thread loop;
    /**
     * Read on every pass; exitApp and the MIDlet's destroyApp clear it to end the loop.
     */
    static boolean running;
    private static boolean suspended;
    /** Game key ids (keypad positions) to the key codes that give them. */
    private static int[] keyCodes = new int[16];

    private static String packName;
    private static byte[][] packEntries;
    private static byte[][] textEntries;
    private static String textEncoding = "UTF-8";
    /**
     * Empty until loaded, so getText gives "" for any id before that.
     */
    private static String[] strings = new String[0];

    GameCanvasBase(Object owner, Object listener) {
        midlet = (MIDlet) owner;
        setFullScreenMode(true);
        // screenWidth and screenHeight report this image's size, not the display's.
        frame = Image.createImage(240, 320);
        graphics = frame.getGraphics();
    }

    abstract void updateFrame();

    public void run() {
        long last = System.currentTimeMillis();
        while (running) {
            long now = System.currentTimeMillis();
            if (!suspended) {
                // The first frame measures from the thread's start. last moves on even while
                // suspended, so the frame after resume measures about one pass, not the whole
                // pause.
                frameTime = (int) (now - last);
                synchronized (frame) {
                    // Resets the clip on each pass, so a clip set by the last frame cannot hide
                    // this one.
                    graphics.setClip(0, 0, screenWidth(), screenHeight());
                    updateFrame();
                }
                // Cleared only after updateFrame has run once with it set.
                interrupted = false;
                repaint();
                // Waits for paint() to finish before the sleep is worked out.
                serviceRepaints();
            }
            last = now;
            // Sleeps for the rest of 62 ms, and at least 1 ms when a pass runs over: a 70 ms pass
            // sleeps 1.
            long rest = FRAME_MS - (System.currentTimeMillis() - now);
            try {
                Thread.sleep(rest > 1 ? rest : 1);
            } catch (InterruptedException e) {
            }
        }
    }

    /** Shows the last whole frame: a repaint asked for by the phone waits for the frame drawn. */
    protected void paint(Graphics g) {
        synchronized (frame) {
            g.drawImage(frame, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** Starts the game loop on the first call; later calls go on after pause(). */
    void resume() {
        suspended = false;
        interrupted = true;
        // The thread is made once; later calls only clear suspended.
        if (loop == null) {
            running = true;
            loop = new Thread(this);
            loop.start();
        }
    }

    static void pause() {
        suspended = true;
    }

    static void exitApp() {
        running = false;
        midlet.notifyDestroyed();
    }

    static void mapKey(boolean repeat, int keyCode, int id) {
        // A later call for the same id replaces the code.
        keyCodes[id] = keyCode;
    }

    static int screenWidth() {
        return frame.getWidth();
    }

    static int screenHeight() {
        return frame.getHeight();
    }

    static int abs(int value) {
        return value < 0 ? -value : value;
    }

    static void setColor(int color) {
        graphics.setColor(color);
    }

    static void fillRect(int x, int y, int w, int h) {
        graphics.fillRect(x, y, w, h);
    }

    static void drawRect(int x, int y, int w, int h) {
        graphics.drawRect(x, y, w, h);
    }

    static void drawLine(int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }

    static void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    static void setClip(int x, int y, int w, int h) {
        graphics.setClip(x, y, w, h);
    }

    /**
     * A pack is an unsigned short entry count, that many int entry sizes, then the entries in
     * order, all big-endian. Opening a pack replaces the one open before.
     */
    static void openPack(String name) {
        try {
            packEntries = readPack(name);
            packName = name;
        } catch (Exception e) {
            packEntries = null;
            packName = null;
            e.printStackTrace();
        }
    }

    static void closePack() {
        packEntries = null;
        packName = null;
    }

    /** Entry i of the open pack, or null when there is no such entry. */
    static byte[] loadResource(int i) {
        if (packEntries == null || i < 0 || i >= packEntries.length) {
            System.out.println("no entry " + i + " in pack " + packName);
            return null;
        }
        return packEntries[i];
    }

    /** Entry i of the open pack read as an array of big-endian shorts. */
    static Object loadObject(int i) {
        byte[] data = loadResource(i);
        // An odd trailing byte is dropped: 5 bytes give 2 shorts.
        short[] values = new short[data.length / 2];
        for (int k = 0; k < values.length; k++) {
            // The high byte keeps its sign and the low one is masked: 0xFF, 0xFE give -2.
            values[k] = (short) (data[2 * k] << 8 | data[2 * k + 1] & 0xFF);
        }
        return values;
    }

    /** Keeps entries first to last of a pack as text, for loadStrings to read. */
    static void loadPackRange(String name, int first, int last) {
        try {
            byte[][] entries = readPack(name);
            // first and last are inclusive: 2 to 4 keeps 3 entries.
            textEntries = new byte[last - first + 1][];
            System.arraycopy(entries, first, textEntries, 0, textEntries.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Reads the entries kept by loadPackRange as strings in that encoding, which later texts use too. */
    static void loadStrings(String encoding) {
        textEncoding = encoding;
        if (textEntries != null) {
            StringBuffer text = new StringBuffer();
            for (int i = 0; i < textEntries.length; i++) {
                // The entries are joined with nothing between them, so a line may run on from one
                // entry into the next.
                text.append(decode(textEntries[i]));
            }
            strings = splitLines(text.toString());
        }
    }

    /** Entry i of a text pack becomes the strings table: one string per line, its line number its id. */
    static void openTextPack(String name, int i) throws Exception {
        strings = splitLines(decode(readPack(name)[i]));
    }

    static String getText(int id) {
        return id >= 0 && id < strings.length ? strings[id] : "";
    }

    private static String decode(byte[] data) {
        try {
            return new String(data, textEncoding);
        } catch (Exception e) {
            return new String(data);
        }
    }

    /** Lines of the text, with the two characters \n inside a line read as a line break. */
    private static String[] splitLines(String text) {
        java.util.Vector lines = new java.util.Vector();
        int start = 0;
        // The <= makes text that ends in a newline give a final empty line, and empty text give
        // one empty line.
        while (start <= text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            StringBuffer line = new StringBuffer(text.substring(start, end));
            // Scans from the end, so a deletion never shifts a position still to be read: a, \, n,
            // b becomes a, newline, b.
            for (int k = line.length() - 2; k >= 0; k--) {
                if (line.charAt(k) == '\\' && line.charAt(k + 1) == 'n') {
                    line.deleteCharAt(k + 1);
                    line.setCharAt(k, '\n');
                }
            }
            lines.addElement(line.toString());
            start = end + 1;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    private static byte[][] readPack(String name) throws Exception {
        DataInputStream in = new DataInputStream(GameCanvasBase.class.getResourceAsStream(name));
        try {
            // An unsigned short count, then that many int sizes; readFully fills each entry or
            // throws at the end of the stream.
            byte[][] entries = new byte[in.readUnsignedShort()][];
            for (int i = 0; i < entries.length; i++) {
                entries[i] = new byte[in.readInt()];
            }
            for (int i = 0; i < entries.length; i++) {
                in.readFully(entries[i]);
            }
            return entries;
        } finally {
            in.close();
        }
    }
}
