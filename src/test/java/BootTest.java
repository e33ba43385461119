/*
 * Drives the game from launch through the sound prompt, the loader and the title screen into the
 * main menu. Each test starts its own Phone, and the shared @After hook stops it. Before pressing
 * a soft key, every test waits for state 3 past its 16th frame, so the prompt is up when the key
 * arrives.
 */
import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** From the start of the MIDlet to the main menu. */
public class BootTest {

    /**
     * Assigned by each test before anything else, then stopped after it.
     */
    private Phone phone;

    @After
    public void stop() {
        phone.stop();
    }

    @Test
    public void yesToTheSoundPromptTurnsSoundOnAndStartsTheLoader() {
        phone = Phone.start(false);
        // State 3 is the sound prompt; the left soft key answers yes, and state 2 is the loader
        // that follows either answer.
        phone.waitFor("the sound prompt", () -> phone.state() == 3 && phone.num("frameCounter") > 16);
        phone.press(Phone.LEFT_SOFT);
        phone.at(2);
        assertTrue(phone.flag("soundOn"));
    }

    @Test
    public void noToTheSoundPromptLeavesSoundOff() {
        phone = Phone.start(false);
        phone.waitFor("the sound prompt", () -> phone.state() == 3 && phone.num("frameCounter") > 16);
        phone.press(Phone.RIGHT_SOFT);
        phone.at(2);
        assertFalse(phone.flag("soundOn"));
    }

    @Test
    public void theLoaderFillsItsBarThenTheTitleBlinksItsPrompt() {
        phone = Phone.start(false);
        phone.waitFor("the sound prompt", () -> phone.state() == 3 && phone.num("frameCounter") > 16);
        phone.press(Phone.RIGHT_SOFT);
        phone.at(2);
        // Waits until more than 80 of the bar's 172 columns show pixels of 0x900000 across its
        // 14-pixel height, that is, more than 1120 pixels.
        phone.waitFor("half the bar", () -> phone.count(0x900000, 34, 287, 172, 14) > 80 * 14);
        phone.at(5);
        assertTrue(phone.num("loadStep") >= 14);
        boolean shown = false;
        boolean hidden = false;
        // Samples the prompt area every 50 ms, at most 40 times, and stops early once it has seen
        // both a frame with white pixels and one without.
        for (int i = 0; i < 40 && !(shown && hidden); i++) {
            int prompt = phone.count(0xFFFFFF, 60, 250, 120, 24);
            shown |= prompt > 0;
            hidden |= prompt == 0;
            Phone.sleep(50);
        }
        assertTrue("the prompt blinks", shown && hidden);
    }

    @Test
    public void fireOnTheTitleOpensTheMainMenuWithoutProgressEntries() {
        phone = Phone.atTitle(false, false);
        phone.press(Phone.FIRE);
        phone.at(6);
        // Bit 31 marks disabled entries, so without progress 92 and 154 are greyed and the cursor
        // starts on 69.
        assertArrayEquals(new int[] {92 | 0x80000000, 69, 154 | 0x80000000, 70, 73, 74, 76, 78}, phone.list());
        assertEquals(69, phone.listItem());
        assertTrue("the selected entry is drawn in yellow", phone.count(0xFFE040, 20, 82, 200, 26) > 20);
        phone.press(Phone.DOWN);
        assertEquals(70, phone.listItem());
        phone.press(Phone.UP);
        assertEquals(69, phone.listItem());
        phone.press(Phone.UP);
        assertEquals("up skips Continue and wraps to the last entry", 78, phone.listItem());
    }
}
