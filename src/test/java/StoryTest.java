/*
 * Checks the story shown for a new game, the level intro, and the scripts that run at a level's
 * start, including skipping them with the left soft key. The tests read scriptRunning, the banner,
 * the camera fields and the state while pressing fire or the left soft key.
 */
import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The story, the level intro and the scripts that levels run. */
public class StoryTest {

    private Phone phone;

    @After
    public void stop() {
        phone.stop();
    }

    @Test
    public void newGamePlaysTheStoryUntilItEndsThenTheIntroLeadsIntoTheLevel() {
        phone = Phone.atMenu(false);
        phone.choose(69);
        phone.at(25);
        assertTrue("the story's script runs", phone.flag("scriptRunning"));
        // The first banner actor should move right while its line scrolls left, compared over half
        // a second.
        Object runner = java.lang.reflect.Array.get(phone.get("bannerActors"), 0);
        int x = Phone.field(runner, "posX");
        int line = phone.num("storyScrollX");
        Phone.sleep(500);
        assertTrue("its actors move", Phone.field(runner, "posX") > x);
        assertTrue("its line scrolls", phone.num("storyScrollX") < line);
        phone.waitFor("the script's end", () -> !phone.flag("scriptRunning"));
        phone.at(22);
        // The intro screen, state 22, shows the level's text, and fire loads level 0 into play,
        // state 13.
        assertTrue(((String) phone.get("currentText")).startsWith("Walk with 4 and 6"));
        phone.press(Phone.FIRE);
        phone.waitFor("the loading screen", () -> phone.state() == 4);
        phone.at(13);
        assertEquals(0, phone.num("currentLevel"));
    }

    @Test
    public void theLeftSoftKeySkipsTheStory() {
        phone = Phone.atMenu(false);
        phone.choose(69);
        phone.at(25);
        phone.press(Phone.LEFT_SOFT);
        phone.at(22);
    }

    @Test
    public void aLevelScriptMovesTheCameraAndItsBannerPagesOnFire() {
        phone = Phone.inLevel(0, false);
        assertTrue(phone.flag("scriptRunning"));
        // While the script runs, cameraMode is 1 and the camera goes to the script's target, not
        // the player.
        assertEquals("the camera follows the script", 1, phone.num("cameraMode"));
        phone.waitFor("the banner", () -> phone.flag("bannerVisible"));
        // The target at 400 pixels puts the camera 120 to its left, at 280, while the player stays
        // at its start.
        assertEquals("the camera went to the target", 400 - 120, phone.num("cameraX"));
        assertEquals(50 << 8, Phone.field(phone.player(), "posX"));
        phone.press(Phone.FIRE);
        // The first fire turns the banner's page; the second ends the script and returns the
        // camera to 0.
        assertEquals("the second page", 1, phone.num("bannerPage"));
        assertTrue(phone.flag("scriptRunning"));
        phone.press(Phone.FIRE);
        phone.waitFor("the end of the script", () -> !phone.flag("scriptRunning"));
        phone.waitFor("the camera back at the player", () -> phone.num("cameraX") == 0);
    }

    @Test
    public void theLeftSoftKeySkipsALevelScript() {
        phone = Phone.inLevel(5, false);
        assertTrue(phone.flag("scriptRunning"));
        // The key is held, not pressed, until the script stops.
        phone.hold(Phone.LEFT_SOFT);
        phone.waitFor("the skip", () -> !phone.flag("scriptRunning"));
        phone.release(Phone.LEFT_SOFT);
        assertFalse(phone.flag("bannerVisible"));
        assertEquals(0, phone.num("cameraMode"));
        // Skipping leaves the game in play, state 13, with the banner hidden and cameraMode back
        // to 0.
        assertEquals("the game is not stateLeaving by the key", 13, phone.state());
    }
}
