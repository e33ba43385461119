/*
 * Checks the game's music, vibration, suspend and resume, and the debug key codes by reading
 * player states, the recorded vibrations and pixels. The tests start the game with sound on or
 * off, walk menus and levels with key presses, and compare phone.track(id) with Player.STARTED.
 * The list from Phone.vibrations() fills as the game vibrates, so it is read after each key press.
 */
import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.List;

import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** Sound, vibration, suspend and resume, and the debug codes. */
public class SoundTest {

    private Phone phone;

    @After
    public void stop() {
        phone.stop();
    }

    @Test
    public void withSoundOnTheTitleMusicLoopsAndTheResultsPlayTheirTrack() {
        phone = Phone.atTitle(true, false);
        // With sound on, the title starts track 0 and sets pendingSoundLoop.
        assertEquals(0, phone.num("currentPlayer"));
        assertEquals(Player.STARTED, phone.track(0));
        assertTrue(phone.flag("pendingSoundLoop"));
        phone.press(Phone.FIRE);
        phone.at(6);
        assertEquals("still the title music in the menu", Player.STARTED, phone.track(0));
        phone.stop();
        phone = Phone.playing(0, true);
        assertEquals(Player.STARTED, phone.track(5));
        phone.toGoal();
        phone.at(18);
        assertNotEquals("the level's track stops", Player.STARTED, phone.track(5));
        // The goal stops the level's track 5 and starts track 11 for the results.
        assertEquals(11, phone.num("currentPlayer"));
    }

    @Test
    public void aTrackThatCouldNotBeMadeIsSkipped() {
        phone = Phone.atTitle(true, false);
        // Removes player 0, so the title has no track to play.
        Array.set(phone.get("players"), 0, null);
        phone.press(Phone.FIRE);
        phone.at(6);
        phone.choose(73);
        phone.at(7);
        phone.press(Phone.RIGHT);
        phone.press(Phone.RIGHT);
        // Two presses of right in the options play sample 12, though player 0 is missing.
        assertEquals("sample 12 plays", 12, phone.num("currentPlayer"));
    }

    @Test
    public void withSoundOffNothingPlays() {
        phone = Phone.playing(0, false);
        Phone.setField(phone.player(), "posX", (28 * 20 + 10) << 8);
        phone.waitFor("the spikes", () -> Phone.stat(phone.player(), 13) < 100);
        phone.toGoal();
        phone.at(18);
        // Checks all 24 player ids after a hit and the goal, none of which may start a track with
        // sound off.
        for (int id = 0; id < 24; id++) {
            assertNotEquals("player " + id, Player.STARTED, phone.track(id));
        }
    }

    @Test
    public void vibrationFollowsItsOption() {
        phone = Phone.atMenu(false);
        // The list records each vibration's length; its size counts the vibrations.
        List<Integer> vibrations = Phone.vibrations();
        phone.choose(73);
        phone.at(7);
        phone.press(Phone.DOWN);
        // The second options entry turns vibration on with right and off with left; turning it on
        // vibrates once for 300.
        phone.press(Phone.RIGHT);
        assertEquals("turned on, it vibrates once", Arrays.asList(300), vibrations);
        phone.press(Phone.LEFT);
        assertEquals("turned off, it does not", 1, vibrations.size());
        phone.press(Phone.RIGHT);
        assertEquals(2, vibrations.size());
        phone.stop();
        phone = Phone.playing(0, false);
        vibrations = Phone.vibrations();
        // Turns vibration on directly in the new game, since its options are not opened there.
        phone.set("vibrationOn", true);
        Phone.setField(phone.player(), "posX", (28 * 20 + 10) << 8);
        phone.waitFor("the spikes", () -> Phone.stat(phone.player(), 13) < 100);
        assertEquals("on, a hit vibrates", Arrays.asList(300), vibrations);
    }

    @Test
    public void aSuspendStopsTheMusicWhichPlaysAgainAfterTheResume() {
        phone = Phone.atTitle(true, false);
        phone.press(Phone.FIRE);
        phone.at(6);
        phone.suspend();
        assertNotEquals(Player.STARTED, phone.track(0));
        // The suspend stops track 0 and stores its id, so the resume can start it again and then
        // reset the id to -1.
        assertEquals("the track to play again", 0, phone.num("interruptedSoundId"));
        Phone.sleep(500);
        phone.resume();
        phone.waitFor("the title music again", () -> phone.track(0) == Player.STARTED);
        assertEquals(-1, phone.num("interruptedSoundId"));
    }

    @Test
    public void aSuspendInPlayStopsTheLevelsTrackAndPauses() {
        phone = Phone.playing(0, true);
        phone.suspend();
        assertNotEquals(Player.STARTED, phone.track(5));
        phone.resume();
        phone.at(11);
        Phone.sleep(1000);
        // Play resumes into the pause menu, and the level's track stays stopped while the menu is
        // shown.
        assertNotEquals("the pause menu stays silent", Player.STARTED, phone.track(5));
    }

    @Test
    public void debugCodesShowTheFrameRateAndMemoryAndOpenEveryLevel() {
        phone = Phone.atMenu(false);
        phone.type("#99#");
        // #99# sets bit 2, 4, and the frame rate is drawn in red within the top left 120 by 24
        // pixels.
        assertEquals(1 << 2, phone.num("debugFlags"));
        phone.waitFor("the frame rate line", () -> phone.count(0xFF0000, 0, 0, 120, 24) > 0);
        phone.type("#98#");
        // #98# adds bit 3: 4 | 8 = 12; #99# again clears bit 2 and leaves 8.
        assertEquals(1 << 2 | 1 << 3, phone.num("debugFlags"));
        phone.type("#99#");
        assertEquals(1 << 3, phone.num("debugFlags"));
        phone.type("#09#");
        // #09# unlocks up to level 10 and sets unlockFlags to 127, bits 0 to 6.
        phone.waitFor("every level", () -> phone.num("unlockedLevel") == 10);
        assertEquals(127, phone.num("unlockFlags"));
    }
}
