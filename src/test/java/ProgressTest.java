/*
 * Plays levels to their end and checks what follows: scores and ranks on the results screen,
 * unlocking the next level, the continue dialog, emblems, the game's end and timed runs from the
 * records. Each test steps the game through numbered states with key presses and at(). Many tests
 * then stop the game and start a new one with Phone.atMenu(true), so that the asserted values show
 * what was saved, not only what was in memory. The timedRun helper walks the title, the records
 * list and the timed level in that order.
 */
import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** After a level: results, continue, unlocks, the next level, the level select and the records. */
public class ProgressTest {

    private Phone phone;

    @After
    public void stop() {
        phone.stop();
    }

    /**
     * Reads an int array field of the game; the tests write into it in place, and the game sees
     * the changes.
     */
    private int[] ints(String field) {
        return (int[]) phone.get(field);
    }

    @Test
    public void theResultsRankTheLevelAndABetterRankIsKeptAfterARestart() {
        phone = Phone.playing(0, false);
        phone.toGoal();
        phone.at(18);
        // Reaching the goal at par time gives 10000, and a full 100 energy gives 4000, for a total
        // of 14000 and rank 3.
        assertEquals("time bonus at par", 10000, phone.num("timeBonus"));
        assertEquals("energy bonus at 100", 4000, phone.num("energyBonus"));
        assertEquals(14000, phone.num("totalScore"));
        assertEquals(3, phone.num("rank"));
        // The right soft key leaves the results for the menu without advancing, so the unlocked
        // level stays at its value of 10.
        phone.press(Phone.RIGHT_SOFT);
        phone.waitFor("unloading", () -> phone.state() == 4);
        phone.at(6);
        assertEquals("no level unlocked by leaving", 10, phone.num("unlockedLevel"));
        phone.stop();
        // A fresh game that loads what was stored, so bestRanks[0] here shows the saved rank.
        phone = Phone.atMenu(true);
        assertEquals(3, ints("bestRanks")[0]);
    }

    @Test
    public void aRankBelowTheBestIsNotSaved() {
        phone = Phone.playing(0, false);
        // A best rank of 4 is set before the run; the run's rank of 3 is below it and does not
        // replace it.
        ints("bestRanks")[0] = 4;
        phone.toGoal();
        phone.at(18);
        assertEquals(3, phone.num("rank"));
        assertEquals(4, ints("bestRanks")[0]);
        phone.stop();
        phone = Phone.atMenu(true);
        // Nothing from this run was stored, so the reloaded record is still 0.
        assertEquals(0, ints("bestRanks")[0]);
    }

    @Test
    public void confirmingTheResultsUnlocksTheNextLevelAndOpensItsIntro() {
        phone = Phone.atMenu(false);
        // Entry 69 starts a new game in the story, state 25; the left soft key skips it to the
        // level intro, state 22, and fire loads level 0.
        phone.choose(69);
        phone.at(25);
        phone.press(Phone.LEFT_SOFT);
        phone.at(22);
        phone.press(Phone.FIRE);
        phone.waitFor("the loading screen", () -> phone.state() == 4);
        phone.at(13);
        phone.skipScript();
        phone.toGoal();
        phone.at(18);
        // Fire on the results, unlike the right soft key, advances to the next level's intro.
        phone.press(Phone.FIRE);
        phone.waitFor("unloading", () -> phone.state() == 4);
        phone.at(22);
        assertEquals(1, phone.num("currentLevel"));
        phone.stop();
        phone = Phone.atMenu(true);
        assertEquals("the next level is saved", 1, phone.num("unlockedLevel"));
        // With a level unlocked, the first menu entry is 92.
        assertEquals("Continue is open", 92, phone.list()[0]);
    }

    @Test
    public void theContinueDialogRestartsTheLevelOrReturnsToTheMenu() {
        phone = Phone.playing(0, false);
        lastHitOnTheSpikes();
        phone.at(19);
        // Waits until the dialog is shown and its fade has finished before pressing, so that the
        // key is taken as an answer.
        phone.waitFor("the dialog", () -> phone.flag("dialogShown") && phone.num("fadeDirection") == 0);
        phone.press(Phone.LEFT_SOFT);
        phone.at(13);
        // The left soft key restarts the level with full energy, 100.
        assertEquals("the level starts again", 100, Phone.stat(phone.player(), 13));
        phone.skipScript();
        lastHitOnTheSpikes();
        phone.at(19);
        // Answers the dialog with no to return to the menu through unloading.
        phone.answer(-1, false);
        phone.waitFor("unloading", () -> phone.state() == 4);
        phone.at(6);
    }

    /** Level 0's spikes take the last energy. */
    private void lastHitOnTheSpikes() {
        ((int[]) Phone.member(phone.player(), "stats"))[13] = 10;
        // With energy set to 10, the first hit from the spikes at the centre of column 28, 570
        // pixels, takes the rest.
        Phone.setField(phone.player(), "posX", (28 * 20 + 10) << 8);
    }

    @Test
    public void anEmblemShowsTheUnlockScreenAndOpensTheRecords() {
        phone = Phone.playing(1, false);
        phone.toGoal();
        phone.at(18);
        phone.press(Phone.FIRE);
        phone.at(23);
        // Level 1 earns the first emblem, bit 0 of unlockFlags; stage 2 shows it, and each fire
        // moves the unlock screen on.
        phone.waitFor("the emblem", () -> phone.num("unlockFlags") == 1 && phone.num("unlockStage") == 2);
        phone.press(Phone.FIRE);
        assertEquals("the first emblem's text", 4, phone.num("unlockStage"));
        phone.press(Phone.FIRE);
        phone.waitFor("unloading", () -> phone.state() == 4);
        phone.at(22);
        assertEquals(2, phone.num("currentLevel"));
        phone.stop();
        phone = Phone.atMenu(true);
        // After the emblem, the third menu entry is the records, 154.
        assertEquals("the records entry is open", 154, phone.list()[2]);
    }

    @Test
    public void theLastLevelsEndCompletesTheGame() {
        phone = Phone.playing(10, false);
        phone.toGoal();
        phone.at(18);
        phone.press(Phone.FIRE);
        phone.at(23);
        phone.waitFor("both emblems", () -> phone.num("unlockStage") == 2);
        // Level 10 earns two emblems at once, bits 5 and 6: 32 | 64 = 96.
        assertEquals(1 << 5 | 1 << 6, phone.num("unlockFlags"));
        phone.press(Phone.FIRE);
        phone.press(Phone.FIRE);
        phone.waitFor("unloading", () -> phone.state() == 4);
        // After the last level the game goes to state 27 instead of a next intro, with the level
        // counters left at 10.
        phone.at(27);
        assertFalse("not a game over", phone.flag("gameOver"));
        assertEquals(10, phone.num("currentLevel"));
        assertEquals(10, phone.num("highestLevel"));
    }

    @Test
    public void aTimedRunFromTheRecordsTakesItsPlaceAmongTheBestTimes() {
        phone = Phone.atTitle(false, false);
        // unlockFlags 1 opens the records, and highestLevel 1 lists levels 0 and 1 there.
        phone.set("unlockFlags", 1);
        phone.set("highestLevel", 1);
        int[] times = ints("recordTimes");
        // Level 1's five best times sit at indices 5 to 9 and are sorted fastest first.
        System.arraycopy(new int[] {100, 500000, 500001, 500002, 500003}, 0, times, 5, 5);
        timedRun(1);
        assertEquals("the timed level", 1, phone.num("activeLevel"));
        assertTrue(phone.flag("timedRun"));
        phone.toGoal();
        phone.at(27);
        // The run is slower than 100 and faster than 500000, so it lands in slot 1.
        assertEquals("second place", 1, phone.num("highScoreSlot"));
        int time = (int) (long) (Long) phone.get("finalTime");
        phone.stop();
        phone = Phone.atMenu(true);
        int[] kept = new int[5];
        System.arraycopy(ints("recordTimes"), 5, kept, 0, 5);
        // The new time is inserted at slot 1, the later times move down one place, and 500003
        // falls off the end.
        assertArrayEquals(new int[] {100, time, 500000, 500001, 500002}, kept);
    }

    @Test
    public void aTimeSlowerThanTheFiveBestTakesNoPlace() {
        phone = Phone.atTitle(false, false);
        phone.set("unlockFlags", 1);
        // Level 0's best times, at indices 0 to 4, are 1 to 5, so any real run is too slow to
        // enter.
        System.arraycopy(new int[] {1, 2, 3, 4, 5}, 0, ints("recordTimes"), 0, 5);
        timedRun(0);
        phone.skipScript();
        phone.toGoal();
        phone.at(27);
        assertEquals(-1, phone.num("highScoreSlot"));
        assertEquals(5, ints("recordTimes")[4]);
    }

    @Test
    public void aTimedRunThatIsLostTakesNoPlace() {
        phone = Phone.atTitle(false, false);
        phone.set("unlockFlags", 1);
        timedRun(0);
        phone.skipScript();
        lastHitOnTheSpikes();
        phone.at(27);
        assertTrue("game over", phone.flag("gameOver"));
        assertEquals(-1, phone.num("highScoreSlot"));
        // A lost run sets gameOver and writes no time, so level 0's first slot stays 0.
        assertEquals(0, ints("recordTimes")[0]);
    }

    /** From the title, through the records (levels up to highestLevel listed), into a timed run. */
    private void timedRun(int level) {
        // Fire leaves the title for the menu, state 6; entry 154 opens the records in state 21.
        phone.press(Phone.FIRE);
        phone.at(6);
        phone.choose(154);
        phone.at(21);
        assertEquals("the levels played so far", phone.num("highestLevel") + 1, phone.list().length);
        // Each press of down moves the selection one level down the list, starting at level 0.
        for (int i = 0; i < level; i++) {
            phone.press(Phone.DOWN);
        }
        // Fire picks the level, state 26, and a second fire loads it and starts play in state 13.
        phone.press(Phone.FIRE);
        phone.at(26);
        phone.press(Phone.FIRE);
        phone.waitFor("the loading screen", () -> phone.state() == 4);
        phone.at(13);
    }
}
