/*
 * Drives the game's online score screen end to end against LeaderboardService on a local port:
 * account creation, login, score reports, the boards and refused requests. One service and one
 * MIDlet serve every test, and each test first hides the dialog and deletes the stored scores.
 * Helpers send commands and then call routeKey(0, 0) as the screen's steps, polling the shown text
 * or the stored token under a five-second limit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Command;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpServer;

public class OnlineScoresTest {
    private static HttpServer service;
    private static GameMIDlet midlet;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 lets the system choose a free port; the emulator's JAD is built from the port the
        // server actually bound.
        service = LeaderboardService.start(0);
        midlet = Emulator.start(Emulator.onlineJad(service.getAddress().getPort()));
    }

    @Before
    public void noStore() {
        DialogBox.hide();
        Emulator.deleteScores();
    }

    @AfterClass
    public static void stop() {
        service.stop(0);
    }

    /** Takes the screen's steps until it shows the text, for at most five seconds. */
    private static void showsSoon(ScoreSyncScreen scores, String text) throws Exception {
        // The loop ends once the text shows or the deadline passes; the assertion then carries the
        // shown text as its message, so a failure reports what was on screen.
        long end = System.currentTimeMillis() + 5000;
        while (!Emulator.shownText().contains(text) && System.currentTimeMillis() < end) {
            scores.routeKey(0, 0);
            Thread.sleep(10);
        }
        assertTrue(Emulator.shownText(), Emulator.shownText().contains(text));
    }

    private static void command(ScoreSyncScreen scores, int type) {
        scores.onCommand(new Command("", type, 1));
        // Three routeKey steps after each command let the screen act on it before the next one.
        for (int i = 0; i < 3; i++) {
            scores.routeKey(0, 0);
        }
    }

    /** Enters a text at the screen's text input and confirms it. */
    private static void enter(ScoreSyncScreen scores, String text) {
        SaveStore.setStringValue(0, text);
        command(scores, Command.OK);
    }

    /** The new (0) or existing (1) account steps, from "you need an account" to the request. */
    private static void accountSteps(ScoreSyncScreen scores, int item, String name, String password) throws Exception {
        scores.refreshState();
        showsSoon(scores, "You need an account");
        command(scores, Command.OK);
        SaveStore.selectedItem = item;
        command(scores, Command.OK);
        command(scores, Command.OK);
        enter(scores, name);
        enter(scores, password);
    }

    /** Takes the screen's steps until a login has stored its token and the boards' menu is shown. */
    private static void boardsSoon(ScoreSyncScreen scores) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        // Steps while the menu selection is not item 0 or no token is stored; it asserts nothing,
        // so on a timeout it just returns and the callers' checks fail.
        while ((SaveStore.selectedItem != 0 || storedToken().equals("")) && System.currentTimeMillis() < end) {
            scores.routeKey(0, 0);
            Thread.sleep(10);
        }
    }

    private static String storedToken() throws Exception {
        // The record has the layout written in anUnknownTokenIsClearedAndShowsTheErrorScreen:
        // three ints, the name, then the token as the second string.
        DataInputStream in = SaveStore.openReader("ml");
        in.readInt();
        in.readInt();
        in.readInt();
        in.readUTF();
        String token = in.readUTF();
        SaveStore.closeStreams();
        return token;
    }

    @Test
    public void aNewAccountReportsARacesScoreAndTheBoardHoldsIt() throws Exception {
        ScoreSyncScreen scores = Emulator.loadScores(midlet);
        accountSteps(scores, 0, "carol", "secret");
        showsSoon(scores, "Account carol created.");
        // The stub ranks a table by the first column of each player's best row, so 3100, not 61,
        // appears on the board.
        scores.submitScore(-1, new int[] {3100, 61}, null);
        assertEquals(1, scores.submitScore(0, new int[] {3100, 61}, null));
        accountSteps(scores, 1, "carol", "secret");
        // Logged in, the game reports the score, downloads the boards and shows their menu.
        boardsSoon(scores);
        command(scores, Command.OK);
        showsSoon(scores, "1. carol: 3100");
        assertTrue(Emulator.shownText().contains("Rank 1 of 1"));
        command(scores, Command.OK);
        command(scores, Command.OK);
        showsSoon(scores, "Player: carol");
    }

    @Test
    public void aWrongPasswordShowsTheErrorScreen() throws Exception {
        ScoreSyncScreen scores = Emulator.loadScores(midlet);
        accountSteps(scores, 0, "frank", "right");
        showsSoon(scores, "Account frank created.");
        // The stub answers a wrong password with code 200, which the screen shows as a failed
        // request.
        accountSteps(scores, 1, "frank", "wrong");
        showsSoon(scores, "The request failed.");
    }

    @Test
    public void aCancelledLoginsLateAnswerIsDroppedAndTheNextLoginGoesOn() throws Exception {
        ScoreSyncScreen scores = Emulator.loadScores(midlet);
        accountSteps(scores, 0, "grace", "secret");
        showsSoon(scores, "Account grace created.");
        // The service holds the first login, then refuses it; the next one it answers itself.
        CountDownLatch answer = new CountDownLatch(1);
        // HttpServer picks the context with the longest matching path, so logins come here instead
        // of to the stub's own handler until the context is removed.
        HttpContext slow = service.createContext("/services/hybrid/login", exchange -> {
            while (exchange.getRequestBody().read() != -1) {
                // its fields do not matter here
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Code 1 with a message is a refusal; the final assertion checks that this late text
            // never reaches the screen.
            out.writeInt(1);
            out.writeUTF("Too late.");
            try {
                answer.await();
                // The answer waits for countDown, which comes only after the second login's steps.
                exchange.sendResponseHeaders(200, bytes.size());
                exchange.getResponseBody().write(bytes.toByteArray());
                exchange.close();
                // The next login waits behind this one, so the game reads the late answer first.
                Thread.sleep(300);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        accountSteps(scores, 1, "grace", "secret");
        showsSoon(scores, "Please wait...");
        command(scores, Command.CANCEL);
        // Later logins go to the stub, which answers with a token; the held exchange still
        // finishes in the removed handler.
        service.removeContext(slow);
        accountSteps(scores, 1, "grace", "secret");
        answer.countDown();
        boardsSoon(scores);
        assertFalse(storedToken().equals(""));
        assertFalse(Emulator.shownText().contains("Too late."));
    }

    @Test
    public void anUnknownTokenIsClearedAndShowsTheErrorScreen() throws Exception {
        // The stub never issued this token, so its byToken lookup finds no account and a report or
        // board request is refused with code 100.
        DataOutputStream out = SaveStore.openWriter("ml");
        out.writeInt(1);
        out.writeInt(0);
        out.writeInt(0);
        out.writeUTF("erin");
        out.writeUTF("stale-token");
        for (int i = 0; i < 12; i++) {
            out.writeInt(0);
        }
        out.close();
        SaveStore.closeStreams();
        ScoreSyncScreen scores = Emulator.loadScores(midlet);
        scores.refreshState();
        showsSoon(scores, "The request failed.");
        // After code 100 the stored token is cleared to the empty string.
        assertEquals("", storedToken());
    }
}
