/*
 * Checks the score screen's local table against its record store: the place submitScore returns,
 * the order of the five rows with ties, scores that miss the table, the table written on a first
 * start, and DialogBox restarting a new text on its first page. The game runs paused, so its loop
 * neither steps nor routes keys during the tests, and each test begins with the store deleted.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class LocalScoresTest {
    private static GameMIDlet midlet;

    @BeforeClass
    public static void start() throws Exception {
        midlet = Emulator.start("game.jad");
        midlet.pauseApp();
    }

    @Before
    public void noStore() {
        Emulator.deleteScores();
    }

    /** The first column of the table's five rows, as stored. */
    private static int[] storedScores() throws Exception {
        // The store holds a leading string, then for each row a string and two ints; only the
        // first int of each row is kept.
        DataInputStream in = SaveStore.openReader("ml");
        in.readUTF();
        int[] first = new int[5];
        for (int row = 0; row < 5; row++) {
            in.readUTF();
            first[row] = in.readInt();
            in.readInt();
        }
        SaveStore.closeStreams();
        return first;
    }

    @Test
    public void aSubmittedScoreShowsItsPlaceAndIsThereAfterTheStoreIsLoadedAgain() throws Exception {
        ScoreSyncScreen scores = Emulator.loadScores(midlet);
        assertEquals(1, scores.submitScore(0, new int[] {3000, 70}, null));
        // routeKey(0, 0) is the same call step makes when no key was pressed; the assertions after
        // it read the text DialogBox then holds.
        scores.routeKey(0, 0);
        assertTrue(Emulator.shownText().startsWith("Your place: 1\n"));
        assertTrue(Emulator.shownText().contains("1.  3000  1:10\n"));
        scores = Emulator.loadScores(midlet);
        assertEquals(2, scores.submitScore(0, new int[] {2000, 80}, null));
        assertEquals(3000, storedScores()[0]);
    }

    @Test
    public void theTopFiveStaysInOrderWithATieAfterTheEarlierScore() throws Exception {
        ScoreSyncScreen scores = Emulator.loadScores(midlet);
        int[] submitted = {300, 500, 100, 400, 200};
        // Into a table of zeros, 300 and 500 each take place 1, 100 takes place 3, 400 place 2 and
        // 200 place 4. A second 300 then goes under the first one at place 4 and pushes 100 out.
        int[] places = {1, 1, 3, 2, 4};
        for (int i = 0; i < submitted.length; i++) {
            assertEquals(places[i], scores.submitScore(0, new int[] {submitted[i], 60}, null));
        }
        assertEquals(4, scores.submitScore(0, new int[] {300, 99}, null));
        assertEquals("[500, 400, 300, 300, 200]", java.util.Arrays.toString(storedScores()));
    }

    @Test
    public void aScoreBelowOrTiedWithFifthPlaceLeavesTheTable() throws Exception {
        ScoreSyncScreen scores = Emulator.loadScores(midlet);
        for (int i = 1; i <= 5; i++) {
            scores.submitScore(0, new int[] {i * 100, 60}, null);
        }
        // With 500 down to 100 stored, 100 ties fifth place and 50 is below it; both return 6 and
        // leave the table unchanged.
        assertEquals(6, scores.submitScore(0, new int[] {100, 60}, null));
        assertEquals(6, scores.submitScore(0, new int[] {50, 60}, null));
        scores.routeKey(0, 0);
        assertTrue(Emulator.shownText().startsWith("Not in the top 5\n"));
        assertEquals("[500, 400, 300, 200, 100]", java.util.Arrays.toString(storedScores()));
    }

    @Test
    public void theFirstStartWithNoStoreWritesAnEmptyTable() throws Exception {
        Emulator.loadScores(midlet);
        assertEquals("[0, 0, 0, 0, 0]", java.util.Arrays.toString(storedScores()));
    }

    @Test
    public void aNewTextIsShownFromItsFirstPageAfterAnotherWasScrolled() {
        DialogBox.showMessage(null, "Snow Valley", 0, 0, 0, -1, -1, null);
        StringBuffer pages = new StringBuffer();
        for (int i = 0; i < 40; i++) {
            // The doubled backslash puts the two characters of the escape into the text, as in the
            // resource strings, giving 40 numbered lines.
            pages.append(i).append("\\n");
        }
        DialogBox.setText(pages.toString());
        DialogBox.scroll(2);
        DialogBox.setText("Your place: 1");
        DialogBox.paint(Image.createImage(240, 320).getGraphics());
        assertTrue(DialogBox.isAtEnd());
        DialogBox.setText(pages.toString());
        // Setting the long text again must not report its end, so the position starts over at the
        // first page instead of keeping the earlier scroll.
        assertFalse(DialogBox.isAtEnd());
    }
}
