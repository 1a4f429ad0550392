/*
 * Starts the game once from game.jad for the whole class and checks four things: the main menu's
 * key navigation, the music toggle, that pausing stops the loop's steps, and string formatting.
 * The tests share one running game and its static state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class GameStartTest {
    private static GameMIDlet midlet;

    @BeforeClass
    public static void start() throws Exception {
        midlet = Emulator.start("game.jad");
    }

    @Test
    public void startShowsTheMainMenuWhoseSelectionMovesWithTheKeys() {
        assertEquals(1, DialogBox.mode);
        assertEquals(0, SaveStore.selectedItem);
        // From item 0, one press of -2 lands on 1; two presses of -1 then wrap from 1 through 0 to
        // 3, since up adds count - 1 modulo 4.
        Emulator.press(midlet, -2);
        assertEquals(1, DialogBox.selectedMenuItem);
        Emulator.press(midlet, -1);
        Emulator.press(midlet, -1);
        assertEquals(3, DialogBox.selectedMenuItem);
        Emulator.press(midlet, -2);
        assertEquals(0, DialogBox.selectedMenuItem);
    }

    @Test
    public void musicOnOffToggles() {
        boolean before = SaveStore.musicEnabled;
        SaveStore.selectedItem = 2;
        Emulator.press(midlet, -5);
        assertEquals(!before, SaveStore.musicEnabled);
        assertEquals(2, DialogBox.selectedMenuItem);
        Emulator.press(midlet, -5);
        assertEquals(before, SaveStore.musicEnabled);
    }

    @Test
    public void pauseStopsTheLoopsStepsAndResumeTakesThemUp() throws Exception {
        midlet.pauseApp();
        // Each wait covers several 50 ms steps: while paused, transition must stay at 8, and after
        // resuming it must count down.
        Thread.sleep(100);
        midlet.transition = 8;
        Thread.sleep(300);
        assertEquals(8, midlet.transition);
        midlet.resumeGame();
        Thread.sleep(300);
        assertTrue(midlet.transition < 8);
    }

    @Test
    public void formattedStringsFillEveryArgument() {
        assertEquals("Rank 2 of 15", Resources.getFormatted(201, new String[] {"2", "15"}));
        assertEquals("Place 1/4  0:07", Resources.getFormatted(13, new String[] {"1", "4", "0:07"}));
        assertTrue(Resources.getFormatted(182, new String[] {"Sled Race"}).startsWith("Sled Race\\n"));
    }
}
