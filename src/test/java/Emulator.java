import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

/** Starts the game in MicroEmulator's headless mode, in this JVM, with the settings of a JAD. */
final class Emulator {
    static GameMIDlet start(String jad) throws InterruptedException {
        // Runs the MIDlet in this JVM, so the tests read the game's own static fields, such as
        // GameMIDlet.getInstance().
        Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", jad, "GameMIDlet"});
        // Waits up to 10 s for the canvas to be shown. After that it returns whatever instance
        // exists, which may be null.
        long end = System.currentTimeMillis() + 10000;
        while ((GameMIDlet.getInstance() == null || GameMIDlet.getInstance().canvas == null
                || !GameMIDlet.getInstance().canvas.isShown()) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return GameMIDlet.getInstance();
    }

    /** A copy of the online JAD whose leaderboard is the stand-in service on this machine's port. */
    static String onlineJad(int port) throws IOException {
        // A fresh temporary file, deleted when the JVM exits.
        File jad = File.createTempFile("game-online", ".jad");
        jad.deleteOnExit();
        try (FileWriter out = new FileWriter(jad)) {
            // The leaderboard keys are the ones startApp reads.
            out.write("MIDlet-1: Sled Race,,GameMIDlet\nMIDlet-Name: Sled Race\nMIDlet-Version: 1.0.0\n"
                    + "Leaderboard-Online: true\nLeaderboard-URL: http://localhost:" + port + "/\n");
        }
        return jad.getPath();
    }

    /** The text of the message that DialogBox shows, its pages' lines one a line. */
    static String shownText() throws Exception {
        // Reads DialogBox's private pages field by reflection. With no pages the result is an
        // empty string.
        Field field = DialogBox.class.getDeclaredField("pages");
        field.setAccessible(true);
        StringBuilder text = new StringBuilder();
        String[][] pages = (String[][]) field.get(null);
        for (String[] page : pages == null ? new String[0][] : pages) {
            for (String line : page) {
                text.append(line).append('\n');
            }
        }
        return text.toString();
    }

    /** Deletes the score screen's store, as on a phone where the game never ran. */
    static void deleteScores() {
        try {
            // "ml" is the store that storedScores reads the table from.
            RecordStore.deleteRecordStore("ml");
        } catch (Exception e) {
            // there was none yet
        }
    }

    /** A new score screen, loaded from the store as the game loads its own. */
    static ScoreSyncScreen loadScores(GameMIDlet midlet) {
        ScoreSyncScreen screen = new ScoreSyncScreen();
        screen.init(midlet, new ScreenHost(midlet), midlet.canvas);
        return screen;
    }

    /** Presses and releases a key on the game's canvas. */
    static void press(GameMIDlet midlet, int keyCode) {
        // Goes through the canvas's own key methods, as a key on the phone would, so the game's
        // key handling runs.
        midlet.canvas.keyPressed(keyCode);
        midlet.canvas.keyReleased(keyCode);
    }
}
