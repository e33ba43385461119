/*
 * Checks the main menu reached through Phone.atMenu or Phone.atTitle. Each entry should open its
 * screen or dialog, and the yes/no answers should take effect. The tests also cover the level
 * select's tabs, the option toggles, help paging, the scrolling about text, and records kept
 * across a restart. Tests that need progress write unlockedLevel through Phone.set on the title
 * screen, before FIRE opens the menu.
 */
import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The main menu's entries, the dialogs, options, help, about and the record store. */
public class MenuTest {

    /**
     * Reassigned in settingsAndProgressSurviveARestart, so the hook stops the second instance
     * while the test stops the first itself.
     */
    private Phone phone;

    @After
    public void stop() {
        phone.stop();
    }

    /**
     * The right soft key leaves options, help or about; waiting for state 6 makes sure the menu is
     * back and has faded in before the next step.
     */
    private void back() {
        phone.press(Phone.RIGHT_SOFT);
        phone.at(6);
    }

    @Test
    public void optionsHelpAndAboutOpenAndTheRightSoftKeyComesBack() {
        phone = Phone.atMenu(false);
        // Entries 73, 74 and 76 lead to states 7, 15 and 14.
        phone.choose(73);
        phone.at(7);
        back();
        phone.choose(74);
        phone.at(15);
        back();
        phone.choose(76);
        phone.at(14);
        back();
    }

    @Test
    public void exitAsksFirstAndNoKeepsTheMenuThenTheExitScreenQuits() {
        phone = Phone.atMenu(false);
        phone.choose(78);
        // Dialog 64 confirms the exit; no must leave state 6, and FIRE reopens the dialog because
        // the cursor still rests on entry 78.
        phone.answer(64, false);
        assertEquals(6, phone.state());
        phone.press(Phone.FIRE);
        phone.answer(64, true);
        // Yes leads to state 168, where the program still runs until that screen's right soft key.
        phone.at(168);
        assertTrue(phone.running());
        phone.press(Phone.RIGHT_SOFT);
        assertFalse("the exit screen's key ends the program", phone.running());
    }

    @Test
    public void moreGamesRequestsThePageAndExits() {
        phone = Phone.atMenu(false);
        phone.choose(70);
        // No screen is awaited here: running is read as soon as choose returns, which ends with
        // the 300 ms of its last press.
        assertFalse(phone.running());
    }

    @Test
    public void newGameStartsTheStoryOrFirstAsksToEraseProgress() {
        phone = Phone.atTitle(false, false);
        phone.set("unlockedLevel", 4);
        phone.press(Phone.FIRE);
        phone.at(6);
        // With unlockedLevel 4, entry 92 lacks bit 31, and the cursor starts on it instead of on
        // 69.
        assertEquals("Continue is enabled with progress", 92, phone.listItem());
        phone.choose(69);
        // Dialog 88 asks about erasing progress; no keeps unlockedLevel at 4 and the menu in state
        // 6.
        phone.answer(88, false);
        assertEquals(6, phone.state());
        assertEquals("no keeps the progress", 4, phone.num("unlockedLevel"));
        phone.press(Phone.FIRE);
        phone.answer(88, true);
        // Yes erases progress, so both unlockedLevel and currentLevel read 0 once state 25 is
        // reached.
        phone.at(25);
        assertEquals(0, phone.num("unlockedLevel"));
        assertEquals(0, phone.num("currentLevel"));
    }

    @Test
    public void continueOpensTheLevelSelectWithTheUnlockedLevels() {
        phone = Phone.atTitle(false, false);
        phone.set("unlockedLevel", 4);
        phone.set("currentLevel", 0);
        phone.press(Phone.FIRE);
        phone.at(6);
        // FIRE confirms the cursor's first entry, 92, which opens the level select in state 10.
        phone.press(Phone.FIRE);
        phone.at(10);
        // With unlockedLevel 4 the select has two tabs (lastRow 1): the first lists 3 entries and
        // the second 2.
        assertEquals(1, phone.num("lastRow"));
        assertEquals(3, phone.list().length);
        phone.press(Phone.RIGHT);
        assertEquals("level 3 and 4 of the second tab", 2, phone.list().length);
        phone.press(Phone.RIGHT);
        assertEquals("right wraps to the first tab", 0, phone.num("selectedRow"));
        phone.press(Phone.LEFT);
        assertEquals("left wraps to the last open tab", 1, phone.num("selectedRow"));
        // DOWN moves to the tab's second entry, so confirming it sets currentLevel to 4 and enters
        // state 22.
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.at(22);
        assertEquals(4, phone.num("currentLevel"));
    }

    @Test
    public void optionsToggleSoundAndVibrationAndResetProgress() {
        phone = Phone.atTitle(false, false);
        phone.set("unlockedLevel", 2);
        phone.press(Phone.FIRE);
        phone.at(6);
        phone.choose(73);
        phone.at(7);
        // On the first options row, RIGHT turns sound on and plays sample 12; the left soft key
        // then turns it off again.
        phone.press(Phone.RIGHT);
        assertTrue(phone.flag("soundOn"));
        assertEquals("sample 12 plays", 12, phone.num("currentPlayer"));
        phone.press(Phone.LEFT_SOFT);
        assertFalse(phone.flag("soundOn"));
        // The second row is vibration, switched on with LEFT; the third row resets progress
        // through dialog 88.
        phone.press(Phone.DOWN);
        phone.press(Phone.LEFT);
        assertTrue(phone.flag("vibrationOn"));
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.answer(88, true);
        // After yes, a notice with dialogMode 0 replaces the question; the test waits for it to
        // finish fading in before FIRE closes it.
        phone.waitFor("notice 89", () -> phone.flag("dialogShown") && phone.num("dialogMode") == 0 && phone.num("fadeDirection") == 0);
        assertEquals(0, phone.num("unlockedLevel"));
        phone.press(Phone.FIRE);
        phone.waitFor("the notice to close", () -> !phone.flag("dialogShowing"));
        back();
        // The reset cleared unlockedLevel, so the menu shown again greys 92.
        assertEquals("Continue is greyed again", 92 | 0x80000000, phone.list()[0]);
    }

    @Test
    public void helpPagesWrapAndTheirSectionsFollow() {
        phone = Phone.atMenu(false);
        phone.choose(74);
        phone.at(15);
        // LEFT from page 0 wraps to the last page, 5, in section 3; FIRE there returns to page 0,
        // and two RIGHTs then reach page 2 in section 2.
        phone.press(Phone.LEFT);
        assertEquals(5, phone.num("helpPage"));
        assertEquals(3, phone.num("helpSection"));
        phone.press(Phone.FIRE);
        assertEquals(0, phone.num("helpPage"));
        phone.press(Phone.RIGHT);
        phone.press(Phone.RIGHT);
        assertEquals(2, phone.num("helpPage"));
        assertEquals(2, phone.num("helpSection"));
    }

    @Test
    public void aboutShowsTheVersionAndScrollsFasterWithDownAndBackWithUp() {
        phone = Phone.atMenu(false);
        phone.choose(76);
        phone.at(14);
        assertTrue(((String) phone.get("currentText")).startsWith("Version 1.0.0\n"));
        // Calls the static formatter directly with one argument, to cover a '%' at the end of the
        // pattern.
        assertEquals("a '%' too near the end is kept", "50%!", phone.call("formatString", "50%!", new String[] {"1.0.0"}));
        // loadPhase serves as the text's scroll position here: it falls as the text moves up, so
        // each difference over 500 ms measures the speed.
        int top = phone.num("loadPhase");
        Phone.sleep(500);
        int normal = top - phone.num("loadPhase");
        assertTrue("it scrolls up", normal > 0);
        phone.hold(Phone.DOWN);
        top = phone.num("loadPhase");
        Phone.sleep(500);
        int fast = top - phone.num("loadPhase");
        phone.release(Phone.DOWN);
        // With integer division, a normal drop of 5 needs a fast drop of at least 8 to pass.
        assertTrue("down scrolls faster", fast > normal * 3 / 2);
        // Holding UP must reverse the direction, so loadPhase rises over the next 500 ms.
        phone.hold(Phone.UP);
        top = phone.num("loadPhase");
        Phone.sleep(500);
        phone.release(Phone.UP);
        assertTrue("up scrolls back", phone.num("loadPhase") > top);
    }

    @Test
    public void settingsAndProgressSurviveARestart() {
        phone = Phone.atTitle(false, false);
        phone.set("unlockedLevel", 3);
        phone.set("unlockFlags", 1);
        phone.press(Phone.FIRE);
        phone.at(6);
        phone.choose(73);
        phone.at(7);
        // DOWN reaches the vibration row, where the left soft key turns vibration on before
        // leaving.
        phone.press(Phone.DOWN);
        phone.press(Phone.LEFT_SOFT);
        back();
        // The first instance is stopped before the second starts with keepRecords true, so the
        // record store survives and the settings are read back from it.
        phone.stop();
        phone = Phone.atMenu(true);
        assertTrue(phone.flag("vibrationOn"));
        assertEquals(3, phone.num("unlockedLevel"));
        assertEquals("Continue and Records are enabled", 0, phone.list()[0] & phone.list()[2] & 0x80000000);
    }
}
