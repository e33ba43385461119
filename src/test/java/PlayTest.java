import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Playing a level: moving, the camera, pickups, harm, the goal, checkpoints and the pause menu. */
public class PlayTest {

    private Phone phone;

    @After
    public void stop() {
        phone.stop();
    }

    /** Puts the player at a tile of the level, standing on its floor. */
    private void place(int column, int row) {
        Phone.setField(phone.player(), "posX", (column * 20 + 10) << 8);
        Phone.setField(phone.player(), "posY", (row + 1) * 20 << 8);
    }

    @Test
    public void thePlayerWalksJumpsAndLandsAndTheCameraFollows() {
        phone = Phone.inLevel(0, false);
        Object player = phone.player();
        assertEquals("on the ground of row 11", 220 << 8, Phone.field(player, "posY"));
        phone.hold(Phone.RIGHT);
        Phone.sleep(1500);
        phone.release(Phone.RIGHT);
        phone.waitFor("the player to stop", () -> Phone.field(player, "velocityX") == 0);
        assertTrue("it walked", Phone.field(player, "posX") > 120 << 8);
        place(20, 10);
        phone.waitFor("the camera", () -> phone.num("cameraX") == 410 - 120);
        int[] layerX = (int[]) phone.get("Entity", "left");
        assertEquals("the background scrolls in proportion", phone.num("cameraX") * 24 / 50, layerX[0]);
        assertEquals(phone.num("cameraX"), layerX[1]);
        phone.press(Phone.UP);
        assertTrue("it jumps", Phone.field(player, "posY") < 215 << 8);
        phone.waitFor("it lands", () -> Phone.field(player, "posY") == 220 << 8);
    }

    @Test
    public void coinsCountAndLavaHurtsUntilTheEnergyIsGone() {
        phone = Phone.inLevel(0, false);
        Object player = phone.player();
        phone.hold(Phone.RIGHT);
        phone.waitFor("three coins", () -> phone.num("cameraX2") == 3);
        assertEquals("the HUD counter", 3, Phone.stat(player, 14));
        assertEquals("the gauge", 30, Phone.stat(player, 15));
        phone.waitFor("the lava", () -> Phone.stat(player, 13) < 100);
        phone.release(Phone.RIGHT);
        assertEquals(80, Phone.stat(player, 13));
        phone.waitFor("the continue dialog", () -> phone.state() == 19);
        assertEquals(0, Phone.stat(player, 13));
    }

    @Test
    public void theFlagEndsTheLevelWithItsResults() {
        phone = Phone.inLevel(0, false);
        place(44, 10);
        phone.hold(Phone.RIGHT);
        phone.at(18);
        phone.release(Phone.RIGHT);
        assertEquals(10000, phone.num("counterA"));
    }
}
