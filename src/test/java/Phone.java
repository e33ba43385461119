/*
 * Boots the game's MIDlet in the emulator's headless runner and gives the tests a small driver for
 * it. Factory methods reach the title, the menu or a level by pressing keys and waiting on states.
 * press, hold and release feed key codes to the current display. Reflection reads and writes
 * fields of GameScreen, GameCanvasBase and actors through the MIDlet's own class loader. All
 * waiting goes through waitFor, which polls a Check every 20 ms and fails after 20 seconds,
 * reporting the state current at that moment.
 */
import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

import static org.junit.Assert.assertTrue;

/**
 * Runs the game's MIDlet in the emulator's headless mode, as the phone would, presses its keys
 * and reads the game's state through the classes the emulator loaded.
 */
final class Phone {

    /**
     * Negative key codes passed straight to the display's keyPressed; type() sends characters
     * instead, whose codes are positive.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /**
     * The MIDlet found running by start; every key, pause, resume and field read goes through the
     * access object MIDletBridge returns for it.
     */
    private final MIDlet midlet;

    private Phone(MIDlet midlet) {
        this.midlet = midlet;
    }

    /** Starts the MIDlet; the record store (under user.home) is emptied first unless kept. */
    static Phone start(boolean keepRecords) {
        // Deleting the emulator's directory under user.home empties the file-backed record store
        // chosen by --rms file, so the game starts without saved progress.
        if (!keepRecords) {
            delete(new File(System.getProperty("user.home"), ".microemulator"));
        }
        // The MIDlet current before launch is remembered, so the loop below cannot accept an
        // instance left over from an earlier test.
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {"--rms", "file", "--propertiesjad", "game.jad", "GloftSOUN"});
        long end = System.currentTimeMillis() + 10000;
        // Polls every 50 ms, for up to 10 seconds, until a different MIDlet of class GloftSOUN is
        // current; past that, the assertion fails.
        while (MIDletBridge.getCurrentMIDlet() == before || !"GloftSOUN".equals(MIDletBridge.getCurrentMIDlet().getClass().getName())) {
            assertTrue("the MIDlet did not start", System.currentTimeMillis() < end);
            sleep(50);
        }
        return new Phone(MIDletBridge.getCurrentMIDlet());
    }

    /** Starts the game, answers the sound prompt and waits for the title screen. */
    static Phone atTitle(boolean sound, boolean keepRecords) {
        Phone phone = start(keepRecords);
        // Waits for state 3 beyond its 16th frame; the left soft key answers yes to sound and the
        // right answers no, then state 5 is the title.
        phone.waitFor("the sound prompt", () -> phone.state() == 3 && phone.num("frameCounter") > 16);
        phone.press(sound ? LEFT_SOFT : RIGHT_SOFT);
        phone.at(5);
        return phone;
    }

    /** Starts the game with sound off and opens the main menu. */
    static Phone atMenu(boolean keepRecords) {
        Phone phone = atTitle(false, keepRecords);
        phone.press(FIRE);
        phone.at(6);
        return phone;
    }

    /** Starts the game and plays a level, chosen in the level select with every level open. */
    static Phone inLevel(int level, boolean sound) {
        return inLevel(atTitle(sound, false), level);
    }

    /**
     * Opens every level by setting unlockedLevel to 10 and preselects one through currentLevel. It
     * then goes through the menu (6) and entry 92 to the level select (10), confirms into state
     * 22, and FIRE again starts loading. State 4, the loading screen, must appear before state 13
     * is awaited.
     */
    static Phone inLevel(Phone phone, int level) {
        phone.set("unlockedLevel", 10);
        phone.set("currentLevel", level);
        phone.press(FIRE);
        phone.at(6);
        phone.choose(92);
        phone.at(10);
        phone.press(FIRE);
        phone.at(22);
        phone.press(FIRE);
        phone.waitFor("the loading screen", () -> phone.state() == 4);
        phone.at(13);
        return phone;
    }

    /** In a level, its opening script skipped with the left soft key. */
    static Phone playing(int level, boolean sound) {
        Phone phone = inLevel(level, sound);
        phone.skipScript();
        return phone;
    }

    /**
     * Returns at once when no script runs; otherwise it holds the left soft key until
     * scriptRunning clears, then allows 200 ms after the release.
     */
    void skipScript() {
        if (!flag("scriptRunning")) {
            return;
        }
        hold(LEFT_SOFT);
        waitFor("the script's end", () -> !flag("scriptRunning"));
        release(LEFT_SOFT);
        sleep(200);
    }

    /** Puts the player just before the level's flag and walks it in, until play ends. */
    void toGoal() {
        // For every non-null actor of type 65547, the player is moved (20 << 8), that is 5120 in
        // posX's units, to its left at the same posY. It then waits until that actor has flag bit
        // 0x200000.
        for (Object actor : (Object[]) get("actors")) {
            if (actor != null && field(actor, "type") == 65547) {
                setField(player(), "posX", field(actor, "posX") - (20 << 8));
                setField(player(), "posY", field(actor, "posY"));
                waitFor("the camera at the flag", () -> (field(actor, "flags") & 0x200000) != 0);
            }
        }
        // RIGHT stays held until the state leaves 13.
        hold(RIGHT);
        waitFor("the flag", () -> state() != 13);
        release(RIGHT);
    }

    /**
     * Actor's player field is static, so get(type, field) reads it with a null instance.
     */
    Object player() {
        return get("Actor", "player");
    }

    /** A field of an actor. */
    static int field(Object actor, String name) {
        return ((Number) member(actor, name)).intValue();
    }

    /**
     * Reads the field by name from the actor's class or a superclass, ignoring access; reflective
     * failures are rethrown unchecked so tests need no throws clauses.
     */
    static Object member(Object actor, String name) {
        try {
            return declared(actor.getClass(), name).get(actor);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void setField(Object actor, String name, Object value) {
        try {
            declared(actor.getClass(), name).set(actor, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The element at index in the actor's int array stats.
     */
    static int stat(Object actor, int index) {
        return ((int[]) member(actor, "stats"))[index];
    }

    /**
     * Walks from type up the superclass chain and returns the first declared field with that name,
     * made accessible, so the nearest declaration wins.
     */
    private static Field declared(Class<?> type, String name) throws NoSuchFieldException {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    void stop() {
        try {
            // Skipped when the game has already ended, as after the exit screen or entry 70.
            if (running()) {
                // The emulator's own list of players must not change while it closes them.
                waitFor("the loader's end", () -> state() != 2);
                MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Holds a key for two frames, then lets it go. */
    void press(int key) {
        // Each press is 150 ms down and 150 ms up, so it takes at least 300 ms; tests read state
        // right after a press and rely on that gap.
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        display.keyPressed(key);
        sleep(150);
        display.keyReleased(key);
        sleep(150);
    }

    /**
     * hold and release leave the timing to the caller, for keys that must stay down while
     * something moves.
     */
    void hold(int key) {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(key);
    }

    void release(int key) {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(key);
    }

    /** Moves the main menu's cursor to the entry with that string id and confirms it. */
    void choose(int id) {
        // Steps down at most 10 times until the cursor's entry, with bit 31 masked off, equals id,
        // then presses FIRE.
        for (int i = 0; i < 10 && listItem() != id; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** Waits for the yes/no dialog with that string id, then answers it. */
    void answer(int id, boolean yes) {
        // The dialog is ready when it is shown, carries this messageId and has stopped fading
        // (fadeDirection 0).
        waitFor("dialog " + id, () -> flag("dialogShown") && num("messageId") == id && num("fadeDirection") == 0);
        // Yes is DOWN followed by the left soft key; no is the right soft key alone. Either way,
        // the wait ends when dialogShowing clears.
        if (yes) {
            press(DOWN);
            press(LEFT_SOFT);
        } else {
            press(RIGHT_SOFT);
        }
        waitFor("dialog " + id + " to close", () -> !flag("dialogShowing"));
    }

    boolean running() {
        // GameCanvasBase's running field, read as static or from the current displayable by
        // get(type, field).
        return (Boolean) get("GameCanvasBase", "running");
    }

    /** Waits until the screen of that state has been entered and has had time to fade in. */
    void at(int state) {
        // A state counts as reached when it matches, stateEntering is clear and at least 7 frames
        // have passed.
        waitFor("state " + state, () -> state() == state && !flag("stateEntering") && num("frameCounter") >= 7);
    }

    void waitFor(String what, Check check) {
        long end = System.currentTimeMillis() + 20000;
        while (!check.holds()) {
            assertTrue("waited in vain for " + what + " (state " + state() + ")", System.currentTimeMillis() < end);
            sleep(20);
        }
    }

    int state() {
        return num("state");
    }

    /** A field of GameScreen. */
    Object get(String field) {
        return get("GameScreen", field);
    }

    /**
     * num and flag unbox a GameScreen field; a field of another type makes the cast throw
     * ClassCastException.
     */
    int num(String field) {
        return ((Number) get(field)).intValue();
    }

    boolean flag(String field) {
        return (Boolean) get(field);
    }

    boolean flag(String type, String field) {
        return (Boolean) get(type, field);
    }

    /** The phone pauses the MIDlet, as for a call. */
    void suspend() {
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
    }

    void resume() {
        try {
            MIDletBridge.getMIDletAccess(midlet).startApp();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    Object get(String type, String field) {
        try {
            // The class is loaded through the MIDlet's class loader, so the field belongs to the
            // classes the emulator loaded; instance fields are read from the display's current
            // displayable, static ones with a null instance.
            Field f = midlet.getClass().getClassLoader().loadClass(type).getDeclaredField(field);
            f.setAccessible(true);
            return f.get(Modifier.isStatic(f.getModifiers()) ? null : MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().getCurrent());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Writes only static fields of GameScreen, since null is passed as the instance.
     */
    void set(String field, Object value) {
        try {
            Field f = midlet.getClass().getClassLoader().loadClass("GameScreen").getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Calls a static method of GameScreen. */
    Object call(String name, Object... args) {
        try {
            // Takes the first declared method with that name, whatever its parameters, and invokes
            // it statically with args as given.
            for (Method method : midlet.getClass().getClassLoader().loadClass("GameScreen").getDeclaredMethods()) {
                if (method.getName().equals(name)) {
                    method.setAccessible(true);
                    return method.invoke(null, args);
                }
            }
            throw new NoSuchMethodException(name);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The state of sound player id: Player.STARTED while it plays. */
    int track(int id) {
        // Array.get reads element id of GameScreen's players array whatever its component type,
        // and the result is cast to Player.
        return ((Player) Array.get(get("players"), id)).getState();
    }

    /** The vibrations, in ms, that the game asks the phone for from now on. */
    static List<Integer> vibrations() {
        // Replaces the current device with a proxy that records each vibrate duration and then
        // passes every call on to the old device, so only later vibrations appear. Vector is
        // synchronized, so additions made on another thread are visible to the test.
        List<Integer> ms = new Vector<>();
        Device device = DeviceFactory.getDevice();
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class<?>[] {Device.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("vibrate")) {
                        ms.add((Integer) args[0]);
                    }
                    return method.invoke(device, args);
                }));
        return ms;
    }

    /** Types keys as their characters, '0'-'9' and '#'. */
    void type(String keys) {
        // Each char is widened to its code, so '5' presses key 53 and '#' presses key 35.
        for (char key : keys.toCharArray()) {
            press(key);
        }
    }

    /** The string ids of the current list, bit 31 set on the disabled ones. */
    int[] list() {
        // Reads only listCount entries of menuItems; slots past the count are ignored.
        int[] items = new int[num("listCount")];
        for (int i = 0; i < items.length; i++) {
            items[i] = Array.getInt(get("menuItems"), i);
        }
        return items;
    }

    int listItem() {
        // The mask 0xFFFFFFF clears bits 28 to 31, so a disabled entry reports its plain id: 92 |
        // 0x80000000 gives 92.
        return list()[num("cursor")] & 0xFFFFFFF;
    }

    /** Counts the pixels of one colour (0xRRGGBB) in a rectangle of the frame being shown. */
    int count(int color, int x, int y, int w, int h) {
        // Copies the w by h rectangle at x, y from the shown frame with scanlength w, while
        // holding the frame's monitor.
        int[] argb = new int[w * h];
        Image frame = (Image) get("GameCanvasBase", "frame");
        synchronized (frame) {
            frame.getRGB(argb, 0, w, x, y, w, h);
        }
        int n = 0;
        for (int i = 0; i < argb.length; i++) {
            // Alpha is masked off before comparing, so color is given as 0xRRGGBB.
            if ((argb[i] & 0xFFFFFF) == color) {
                n++;
            }
        }
        return n;
    }

    static void sleep(long ms) {
        // Interruption is rethrown unchecked so callers need no throws clause.
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    private static void delete(File file) {
        // Deletes children depth first so each directory is empty before its own delete; listFiles
        // returns null for plain files and missing paths, which ends the recursion.
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        file.delete();
    }

    /**
     * Condition that waitFor polls until it holds; tests pass it as a lambda.
     */
    interface Check {
        boolean holds();
    }
}
