/*
 * Drives a running game through the Phone helper and checks, by reading its fields, the player's
 * moves and the camera, coins and lava, the goal flag, checkpoints, the pause menu, level loading,
 * suspend, guards, and the clock and side panel. Each test starts a game with Phone.playing,
 * Phone.atTitle or Phone.inLevel, then moves the player with key presses or place(). It then waits
 * for a state number or field with waitFor or at before it asserts. Positions are pixels shifted
 * left by 8, so 220 << 8 is 220 pixels, and the stop() hook ends the game after every test.
 */
import java.lang.reflect.Array;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Playing a level: moving, the camera, pickups, harm, the goal, checkpoints and the pause menu. */
public class PlayTest {

    /**
     * Set by each test to the game it starts; stop() relies on it being assigned before the test
     * ends.
     */
    private Phone phone;

    /**
     * Runs after every test, including failed ones, so no game keeps running into the next test.
     */
    @After
    public void stop() {
        phone.stop();
    }

    /** Puts the player at a tile of the level, standing on its floor. */
    private void place(int column, int row) {
        // A tile is 20 pixels wide and the player is centred in it: column 20 gives 20 * 20 + 10 =
        // 410 pixels, stored as 410 << 8.
        Phone.setField(phone.player(), "posX", (column * 20 + 10) << 8);
        // Multiplication binds tighter than the shift, so row 10 gives (10 + 1) * 20 = 220 pixels,
        // the bottom edge of that row, as 220 << 8.
        Phone.setField(phone.player(), "posY", (row + 1) * 20 << 8);
    }

    @Test
    public void thePlayerWalksJumpsAndLandsAndTheCameraFollows() {
        phone = Phone.playing(0, false);
        Object player = phone.player();
        assertEquals("on the ground of row 11", 220 << 8, Phone.field(player, "posY"));
        phone.hold(Phone.RIGHT);
        Phone.sleep(1500);
        phone.release(Phone.RIGHT);
        // Releasing the key does not stop the player at once, so the distance is read only after
        // velocityX has run down to 0.
        phone.waitFor("the player to stop", () -> Phone.field(player, "velocityX") == 0);
        assertTrue("it walked", Phone.field(player, "posX") > 120 << 8);
        place(20, 10);
        // With the player at 410 pixels, the camera settles 120 pixels to its left, at 290.
        phone.waitFor("the camera", () -> phone.num("cameraX") == 410 - 120);
        int[] layerX = (int[]) phone.get("Entity", "left");
        // The far layer moves 24/50 as far as the camera, in integer division: a camera at 290
        // puts it at 290 * 24 / 50 = 139.
        assertEquals("the background scrolls in proportion", phone.num("cameraX") * 24 / 50, layerX[0]);
        assertEquals(phone.num("cameraX"), layerX[1]);
        phone.press(Phone.UP);
        // Checked right after the press: any height above 215 pixels shows the jump has begun.
        assertTrue("it jumps", Phone.field(player, "posY") < 215 << 8);
        phone.waitFor("it lands", () -> Phone.field(player, "posY") == 220 << 8);
    }

    @Test
    public void coinsCountAndLavaHurtsUntilTheEnergyIsGone() {
        phone = Phone.playing(0, false);
        Object player = phone.player();
        phone.hold(Phone.RIGHT);
        phone.waitFor("three coins", () -> phone.num("primaryPickups") == 3);
        // Stat 14 counts coins one for one, and the gauge in stat 15 holds 10 per coin, so 3 coins
        // give 30.
        assertEquals("the HUD counter", 3, Phone.stat(player, 14));
        assertEquals("the gauge", 30, Phone.stat(player, 15));
        phone.waitFor("the lava", () -> Phone.stat(player, 13) < 100);
        phone.release(Phone.RIGHT);
        // One touch of the lava takes 20, leaving 80 of the starting 100.
        assertEquals(80, Phone.stat(player, 13));
        // The lava keeps hurting while the player stands in it, until energy reaches 0 and the
        // game reaches state 19, the continue dialog.
        phone.waitFor("the continue dialog", () -> phone.state() == 19);
        assertEquals(0, Phone.stat(player, 13));
    }

    @Test
    public void theFlagEndsTheLevelWithItsResults() {
        phone = Phone.playing(0, false);
        // Starts the player two columns before the goal at column 44 onward, so holding right
        // reaches it quickly.
        place(44, 10);
        phone.hold(Phone.RIGHT);
        phone.at(18);
        phone.release(Phone.RIGHT);
        assertEquals(10000, phone.num("timeBonus"));
    }

    @Test
    public void aFallGoesBackToTheCheckpointWithLessEnergy() {
        phone = Phone.playing(0, false);
        place(32, 10);
        phone.hold(Phone.RIGHT);
        // savedActors is null until the checkpoint is passed, so a non-null value shows the
        // checkpoint was saved.
        phone.waitFor("the checkpoint", () -> phone.get("savedActors") != null);
        phone.waitFor("the fall", () -> phone.flag("Cursor", "active"));
        phone.release(Phone.RIGHT);
        // Waits both for the fall to end and for play to resume in state 13, so the energy and
        // position read after it are final.
        phone.waitFor("the checkpoint again", () -> !phone.flag("Cursor", "active") && phone.state() == 13);
        Object player = phone.player();
        assertEquals(70, Phone.stat(player, 13));
        // Precedence makes this (33 * 20 + 10) << 8, the centre of column 33 at 670 pixels; any
        // position within 20 pixels of it passes.
        assertTrue("back at the checkpoint", Math.abs(Phone.field(player, "posX") - (33 * 20 + 10 << 8)) < 20 << 8);
        assertEquals(220 << 8, Phone.field(player, "posY"));
    }

    @Test
    public void thePauseMenuResumesRestartsAndQuits() {
        phone = Phone.playing(0, false);
        phone.press(Phone.LEFT_SOFT);
        // The left soft key opens the pause menu in state 11, and fire on its first entry resumes
        // play in state 13.
        phone.at(11);
        phone.press(Phone.FIRE);
        phone.at(13);
        place(8, 10);
        phone.waitFor("a coin", () -> phone.num("primaryPickups") > 0);
        phone.press(Phone.LEFT_SOFT);
        phone.at(11);
        // Down moves to the second entry; fire and a yes to the question with id 230 restart the
        // level.
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.answer(230, true);
        phone.at(13);
        assertEquals("the restart counts again", 0, phone.num("primaryPickups"));
        // The restart puts the player back at its start, 50 pixels from the left.
        assertEquals(50 << 8, Phone.field(phone.player(), "posX"));
        assertTrue("the opening script again", phone.flag("scriptRunning"));
        // The opening script runs again after a restart and must be skipped before the menu takes
        // keys.
        phone.skipScript();
        phone.press(Phone.LEFT_SOFT);
        phone.at(11);
        // Entry 73 leads to state 7, and the right soft key returns from it to the pause menu.
        phone.choose(73);
        phone.at(7);
        phone.press(Phone.RIGHT_SOFT);
        phone.at(11);
        phone.choose(68);
        // Entry 68 and a yes to question 95 quit: the game unloads in state 4 and then shows state
        // 6.
        phone.answer(95, true);
        phone.waitFor("unloading", () -> phone.state() == 4);
        phone.at(6);
    }

    @Test
    public void aLevelLoadSkipsARecordThatMakesNoActorAndGivesItsTilesImages() {
        phone = Phone.atTitle(false, false);
        // A kind 4 record whose extra[1] of 7 makes no actor, then a kind 9 record: 7 and 6 shorts.
        phone.call("loadLevel", new byte[] {7, 4, 0, 0, 0, 40, 0, 40, 0, 0, 0, 0, 0, 7, 0, 6, 9, 0, 0, 0, 60, 0, 40, 0, 0, 0, 0, 0});
        // Only the kind 9 record becomes an actor, so the count is 1 and not 2.
        assertEquals("the record after it is loaded", 1, phone.num("actorCount"));
        // Sets the flags of level 3 before it is entered.
        Array.setInt(phone.get("levelFlags"), 3, 0x501);
        Phone.inLevel(phone, 3);
        Object tiles = Array.get(phone.get("extraSprites"), 0);
        // The tiles' images array must hold an entry at the index given by their palette.
        assertNotNull("a visible, persistent level has images in its palette", Array.get(Phone.member(tiles, "images"), Phone.field(tiles, "palette")));
    }

    @Test
    public void theGameDropsIntoThePauseMenuWhenThePhoneSuspendsIt() {
        phone = Phone.playing(0, false);
        phone.suspend();
        phone.resume();
        // A suspend and resume during play always come back to the pause menu, state 11, not
        // straight to play.
        phone.at(11);
    }

    @Test
    public void aGuardIsTheLockedTargetAndLosesAHitWhenJumpedOn() {
        phone = Phone.playing(5, false);
        place(24, 10);
        // The guard near column 24 becomes the locked target only once the player is close to it.
        phone.waitFor("the locked target", () -> phone.get("Actor", "lockedTarget") != null);
        Object guard = phone.get("Actor", "lockedTarget");
        assertEquals("six hits on a boss level", 6, Phone.stat(guard, 1));
        Phone.setField(phone.player(), "posX", Phone.field(guard, "posX"));
        // The player is put 30 pixels above the guard and given a downward velocity of 256, one
        // pixel in the same fixed point, so it falls onto the guard.
        Phone.setField(phone.player(), "posY", Phone.field(guard, "posY") - (30 << 8));
        Phone.setField(phone.player(), "velY", 256);
        phone.waitFor("the hit", () -> Phone.stat(guard, 1) == 5);
    }

    @Test
    public void theClockShowsAnIconAndZonesSlideThePanelIn() {
        phone = Phone.playing(0, true);
        // The true argument turns sound on, and level 0 plays track 5.
        assertEquals("the level's music", 5, phone.num("currentPlayer"));
        place(30, 10);
        // Column 30 holds the clock; touching it sets the first popup's icon to 1 and raises stat
        // 2 above 5000.
        phone.waitFor("the clock's icon", () -> ((int[][]) phone.get("popups"))[0][0] == 1);
        assertTrue(Phone.stat(phone.player(), 2) > 5000);
        Phone.setField(phone.player(), "posX", (42 * 20) << 8);
        // Puts the player at 840 by 160 pixels, inside the zone that slides the panel in until
        // panelSlide reaches 0.
        Phone.setField(phone.player(), "posY", 160 << 8);
        phone.waitFor("the side panel", () -> phone.num("panelSlide") == 0);
        assertTrue("the air runs out", Phone.stat(phone.player(), 20) < 40000);
    }
}
