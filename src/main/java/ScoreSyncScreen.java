/*
 * Keeps a five-row best-score list for each table described by the MIDlet's table layout and shows
 * it through DialogBox. It works in one of two modes, fixed when the object is built from
 * SaveStore.onlineEnabled. In local mode, rows and player names are saved to the "ml" record, and
 * showScreen and handleConfirm drive the chooser, table and name screens. In online mode, an
 * account token, counters and rows are kept, menus are built by buildMenu, and a worker thread in
 * run posts chained requests (login or create, then reportStats, then getLeaderBoard) to the
 * leaderboard service. Command and key callbacks only set confirmRequested or the requested screen
 * in state[19]; the next routeKey turns that into a screen, and applyPendingAction hands control
 * back to the host once state[20] is set. init must run first because every method reads the
 * static arrays it allocates.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * Screen controller that persists tables of player scores.
 * It supports both local (offline) save data and optional remote synchronization through the leaderboard service.
 */
public final class ScoreSyncScreen implements Screen, Runnable {

    /** Whether to keep scores on the device instead of synchronizing with the server. */
    private boolean localMode = !SaveStore.onlineEnabled;
    /**
     * Receives forwarded key events, commands on text-entry screens, screen setups and the final
     * switchTo when control leaves this screen.
     */
    private static ScreenHost screenHost;
    /**
     * Soft keys in commands are removed from it before each rebuild, and run turns it inactive
     * while requests are in flight.
     */
    private static GameCanvas commandRegistry;
    private static GameMIDlet midlet;
    /**
     * Soft keys currently registered for the shown screen; every screen builder removes these
     * before creating its own set.
     */
    private static Command[] commands;
    /**
     * Set by onCommand or handleKey when OK or fire is pressed, and consumed and cleared by the
     * next routeKey call.
     */
    private static boolean confirmRequested;
    /**
     * Row k holds the title resource id of table k at index 0 and a header resource id for each
     * score column after it, so the row length minus one is the column count used by both modes.
     */
    private static int[][] tableLayout; // id tabel + coloane punctaj
    /**
     * Indexed [table][row][column] with six rows: rows 0 to 4 are displayed, and row 5 receives
     * the row pushed out when a new score is inserted above it.
     */
    private static int[][][] scores;
    /**
     * Allocated with 23 slots in init; the meaning of each index is listed below.
     */
    private static int[] state;
    //0-numar tabele,1-numar coloane punctaj,2..5-valori primite de la server
    //6-numar conectari,7-numar partide
    //8-punctaj total,9-actiunea curenta
    //12-rezultatul conexiunii la web,13-tabela curenta
    // 14 text prompt id
    // 15 menu state after the info message
    // 16-ecran actiune, 17 screen on back, 18-ecran curent
    // 19- Menu state, 20 action state, 21 tabela inceput, 22 tabela sfarsit.
    private static String[] texts;
    //0-server message 1-connected_player,2-password,3-token,4-recentpass,5-Language,6-Title,
    //7-Locale,10-messages, 11-dialog text, 12 appID, 13 flag sent on account creation

    private static Thread worker;
    /**
     * When true, info screen 8 offers only OK, so the user cannot back out after the
     * account-created message.
     */
    private static boolean accountCreated; //Daca contul a fost creat sau nu.
    /**
     * Also decides whether table cycling and the table chooser stop at the local tables or include
     * the two extra remote entries.
     */
    private static boolean summaryMode = true; // Whether only the local scores are shown.
    /**
     * Online routeKey rebuilds the menu only while this is set; buildMenu clears it and command
     * handling sets it again.
     */
    private static boolean needsRefresh = true;
    /**
     * Reallocated for each leaderboard response as [tables + 1][6][columns + 2] and dropped in
     * applyPendingAction when the screen is left.
     */
    private static String[][][] remoteScores; // Scoruri de pe web.
    /**
     * One row per leaderboard block: index 0 row count, 1 column count, 2 the player rank value
     * and 3 the player count value, as stored by run.
     */
    private static int[][] remoteMeta; //  Coloane si linii de pe web.
    /**
     * Used only in local mode, sized [tables][6] to match the rows of scores.
     */
    private static String[][] scoreNames = null;
    /**
     * Allocated in loadLocal, so it exists only in local mode; it holds the latest submitted row
     * until insertScore copies it.
     */
    private static int[] pendingScore; //  Scorul de adaugat.
    /**
     * submitScore starts it at 6 and insertScore decrements it for each kept row the new score
     * beats, so it ends at the 1-based place reached.
     */
    private static int rank;
    /**
     * buildScoreText prints the rank line while this is true and then clears it, so the line
     * appears on one rendering only.
     */
    private static boolean showNewRank;

    /**
     * The request URL is serviceBaseUrl followed by the entry at state[9]; index 0 is empty
     * because action 0 means idle and ends the run loop.
     */
    private static final String[] actions = {"", "createAccount", "login", "reportStats",
            "getLeaderBoard", "createValidatedAccount", "findAccountByPhoneNumber"};
    //-0-In asteptare 1-Creare cont, 2-login, 3-raportare statistici, 4-Request leaderBoard.
    private static final String serviceBaseUrl = SaveStore.serviceUrl + new StringBuffer().append("services/hybrid/").toString();
    //Caile pentru accesarea serverului.

    /**
     * Configure resources, load persisted data, and decide whether to synchronize or work locally.
     */
    public final void init(GameMIDlet mIDlet, ScreenHost scrnHost, GameCanvas gameCanvas) {

        // The collaborators are kept in static fields because every later callback and the worker
        // thread read them without arguments.
        midlet = mIDlet;
        screenHost = scrnHost;
        commandRegistry = gameCanvas;

        // state needs indexes 0 to 22 and texts indexes 0 to 13, as listed in the field comments.
        state = new int[23];
        texts = new String[15];
        // Default mode handed to screenHost.switchTo when control leaves, until setDisplayMode
        // replaces it.
        state[16] = 5;
        state[20] = 0;
        // The mode picks the loader: loadLocal allocates the local arrays and reads or creates the
        // record, while initData fills request fields and table sizes before reading the online
        // record.
        if (localMode) {
            loadLocal();
        } else {
            initData();
        }

    }

    /**
     * Add a result to the table.
     */
    public final int submitScore(int tableId, int[] scoreRow, String playerName) {
        // Local path: the row is copied into pendingScore, which requires scoreRow to be no longer
        // than the column count fixed in loadLocal.
        if (localMode) {
            showNewRank = true;
            rank = 6; // 6 = outside the top five
            for (int i = 0; i < scoreRow.length; i++) {
                pendingScore[i] = scoreRow[i];
            }
            state[13] = tableId;
            // Only column 0 is compared, and only against the fifth kept row, so a score equal to
            // the fifth place is not inserted and rank stays 6.
            if (pendingScore[0] > scores[tableId][4][0]) {
                insertScore(pendingScore, "PLAYER");
                // Both branches request screen 44, so the next routeKey shows the table with or
                // without a rank line.
                state[19] = 44;

            } else {
                state[19] = 44;
            }
            return rank;
        } else {
            // A table id of -1 records a finished game with no table: the score is added to the
            // running total and the game count grows.
            if (tableId == -1) {
                state[8] = state[8] + scoreRow[0];
                state[7]++;
                saveState();
                return 1;
            }

            // Finds the first place whose column-0 value the new score beats, moves every column
            // of the rows below down one slot into row 5, and writes the new row; with firsts
            // 50,40,30,20,10 a score of 35 lands at place 2, the rows become 50,40,35,30,20 with
            // 10 in row 5, and 3 is returned.
            for (int place = 0; place < 5; place++) {
                if (scoreRow[0] > scores[tableId][place][0]) {
                    for (int column = 0; column < state[1]; column++) {
                        for (int r = 5; r > place; r--) {
                            scores[tableId][r][column] = scores[tableId][r - 1][column];
                        }
                        scores[tableId][place][column] = scoreRow[column];
                    }

                    saveState();
                    // The table to show is switched only when the score was placed; a return of 6
                    // leaves state[13] unchanged.
                    state[13] = tableId;
                    return place + 1;
                }
            }
            return 6;
        }
    }

    /**
     * Called on key presses: first any requested screen is built, then a pending confirmation is
     * acted on, otherwise the key goes to the host.
     */
    public final void routeKey(int keyCode, int gameAction) {
        if (localMode) {
            // showScreen renders the requested screen and records it in state[18]; state[19] is
            // then reset so the same screen is not rebuilt on every key.
            if (state[19] != 0) {
                showScreen();
                state[19] = 0;
            }
            // The confirmation runs after the render so handleConfirm acts on the screen just
            // recorded in state[18].
            if (confirmRequested) {
                handleConfirm();
                confirmRequested = false;
                return;
            }
            screenHost.forwardKey(keyCode, gameAction);
            return;
        }

        // The rebuild takes the same lock as the worker's response handling, so a menu is never
        // built while run is writing the state it reads.
        if (state[19] != 0) {
            if (needsRefresh) {
                synchronized (this) {
                    buildMenu();
                    state[19] = 0;
                }
            }
        }
        if (confirmRequested) {
            handleCommandResult();
            confirmRequested = false;
            return;
        }
        screenHost.forwardKey(keyCode, gameAction);
    }

    /**
     * Apply a pending screen transition.
     */
    public final void applyPendingAction() {
        // Local hand-off: any non-zero state[20] returns control to the host in display mode
        // state[16] with that transition.
        if (localMode) {
            if (state[20] != 0) {
                screenHost.switchTo(2, state[16]);
                screenHost.setTransition(state[20]);
                state[20] = 0;
            }
            return;
        }

        // Before handing control back, the online path drops leaderboard data, server texts and
        // soft keys so nothing from this screen stays registered or referenced.
        if (state[20] != 0) {
            remoteScores = null;
            texts[10] = null;
            texts[0] = null;
            if (commands != null) {
                for (int i = 0; i < commands.length; i++) {
                    commandRegistry.removeSoftKey(commands[i]);
                }
            }
            commands = null;
            screenHost.switchTo(2, state[16]);
            screenHost.setTransition(state[20]);
            state[20] = 0;
            System.gc();
        }
    }

    public final void paint(Graphics g, boolean isPause) {

        // All drawing is done by DialogBox, which holds whatever menu or message the last screen
        // build set up.
        DialogBox.paint(g);

    }

    /**
     * Process soft-key choices for menus and confirmations.
     */
    public final void onCommand(Command c) {

        // In local mode, BACK and CANCEL go to the screen stored in state[17] by the current
        // screen, except on name entry (46), where the host receives them.
        if (localMode) {
            switch (c.getCommandType()) {

                case Command.BACK:
                    if (state[18] == 46) {
                        screenHost.onCommand(c);
                        break;
                    }
                    state[19] = state[17];
                    break;

                case Command.CANCEL:
                    if (state[18] == 46) {
                        screenHost.onCommand(c);
                        break;
                    }
                    state[19] = state[17];
                    break;
                case Command.OK:
                    confirmRequested = true;
                    return;
            }
            // Local commands return without setting needsRefresh because local routeKey renders
            // whenever state[19] is non-zero.
            return;
        } else {
            switch (c.getCommandType()) {

                case Command.BACK:

                    // Leaving a view resets the table index so the next table view starts from the
                    // first table.
                    state[13] = 0;

                    state[19] = state[17];
                    break;

                case Command.CANCEL:
                    // Screens -4 and -5 pass CANCEL to the host. Elsewhere, CANCEL abandons a
                    // running request by dropping the thread reference, without interrupting the
                    // thread.
                    if (state[18] == -4 || state[18] == -5) {
                        screenHost.onCommand(c);
                    } else {
                        if (worker != null) {
                            worker = null;

                        }
                        state[19] = state[17];

                    }
                    break;

                case Command.OK:
                    // Only the flag is set here; routeKey performs the action on its next call.
                    confirmRequested = true;
                    break;

            }

        }
        // Reached by every online command, so the next routeKey rebuilds the menu for whatever
        // state[19] now holds.
        needsRefresh = true;
    }

    /**
     * Reacts to the one-shot SaveStore value 11: when it is 1 it is cleared and a starting screen
     * is requested.
     */
    public final void refreshState() {
        if (localMode) {
            // Local mode opens the table chooser with no rank line.
            if (SaveStore.getIntValue(11) == 1) {
                showNewRank = false;
                state[19] = 45;
                SaveStore.setIntValue(11, 0);
            }
            return;
        }

        // Online mode opens the settings menu; otherwise, with a stored token it starts the
        // reportStats and leaderboard chain, and without one it shows an info message whose OK
        // leads to menu -2.
        if (SaveStore.getIntValue(11) == 1) {
            state[16] = 5;
            state[19] = -1;
            SaveStore.setIntValue(11, 0);
        } else if (!texts[3].equals("")) { //Daca avem id-ul pentru o conectare web
            state[9] = 3;
            startWorker();
        } else { //Lansam meniul de creere cont prin pasi.
            accountCreated = false;
            texts[11] = Resources.getString(194);
            state[19] = 8;
            // state[15] is where OK on the info screen leads, applied by case 8 of
            // handleCommandResult.
            state[15] = -2;
        }
        needsRefresh = true;
    }

    public final void handleKey(int keyCode, int gameAction) {
        if (localMode) {
            // Key 5 or the fire action confirms. It is handled only on the table chooser (45). It
            // is ignored on other screens except name entry (46), which passes the key through to
            // the host.
            if ((keyCode == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE) && state[18] != 46) {
                if (state[18] == 45) {
                    confirmRequested = true;
                }
                return;
            }
            screenHost.forwardKeyReleased(keyCode, gameAction);
            return;
        }
        // Online, fire confirms on every screen except the text-entry screens -4 and -5, where the
        // key reaches the host for editing.
        if ((keyCode == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE) && state[18] != -4 && state[18] != -5) {
            confirmRequested = true;
            return;
        }
        screenHost.forwardKeyReleased(keyCode, gameAction);
    }

    public final void onKeyReleased(int keyCode, int gameAction) {
    }

    public final void setDisplayMode(int mode) {
        // Stored and used as the display mode when control is handed back to the host.
        state[16] = mode;
    }

    public final String getToken() {
        // Empty until a login or validated create returns a token, and cleared again by deletion
        // or a refused login.
        return texts[3];
    }

    /**
     * Each call replaces the worker reference, so an older thread still running sees it is no
     * longer the worker and stops; state[9] must hold the first action before this call.
     */
    private void startWorker() {
        worker = new Thread(this);
        worker.start();
    }

    /**
     * Build a JSON of the best local scores.
     */
    private String buildScoreJson() {
        // Reports only row 0, the best row, of each table; with one table, two columns and best
        // row {90,7} it yields
        // {"T-0":{"key":"T-0-C-0","order":"d","table":[{"T-0-C-0":[90]},{"T-0-C-1":[7]}]}}.
        StringBuffer sb = new StringBuffer();
        sb.append("{");
        // Commas are written before every member except the first, both between tables and between
        // columns, so the object stays valid for any count including zero.
        for (int o = 0; o < state[0]; o++) {
            if (o > 0) {
                sb.append(",");
            }
            sb.append(new StringBuffer().append("\"T-").append(o).append("\":").append("{\"key\":\"T-").append(o).append("-C-0\",").append("\"order\":\"d\",\"table\":[").toString());
            for (int p = 0; p < state[1]; p++) {
                if (p > 0) {
                    sb.append(",");
                }
                sb.append(new StringBuffer().append("{\"T-").append(o).append("-C-").append(p).append("\":[").append(scores[o][0][p]).append("]}").toString());
            }
            sb.append("]}");
        }
        sb.append("}");
        return sb.toString();
    }

    public final void run() {

        // The streams start null; if a request fails before one is opened, the close attempts at
        // the loop end throw and are caught there.
        HttpConnection httpconnection = null;
        DataInputStream dataInputStream = null;
        DataOutputStream stateWriter = null;
        // A failure that brings no server message then shows an empty detail, because the error
        // path copies this null into texts[11] and buildMenu turns null into "".
        texts[10] = null;
        // Requests the waiting screen, which offers only CANCEL, for the next key event.
        state[19] = 3;
        commandRegistry.setActive(false);
        // Actions chain inside one thread: a login or validated create stores the token and moves
        // on to reportStats (3). A successful reportStats moves on to getLeaderBoard (4). Any
        // result other than 0, or any exception, sets the action to 0 and ends the loop. A thread
        // whose request was cancelled is no longer the worker: it ends the loop and leaves the
        // shared state to any worker started after it.
        while (state[9] != 0 && worker == Thread.currentThread()) {
            try {
                httpconnection = (HttpConnection) Connector.open(serviceBaseUrl + actions[state[9]]);
                httpconnection.setRequestMethod("POST");
                httpconnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // The body is built in memory first so its exact length can be sent as
                // Content-Length before the connection's output stream is opened.
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                // Each request starts with the app id, the title and the MIDlet-Version property,
                // followed by fields for the action.
                dataOutputStream.writeUTF(texts[12]);
                dataOutputStream.writeUTF(texts[6]);
                dataOutputStream.writeUTF(midlet.getAppProperty("MIDlet-Version"));
                switch (state[9]) {       //Actiunea pe web de efectuat - citeste ce se scrie cu fiecare.

                    // Plain and validated creation send the same fields: name, password, resource
                    // string 215, locale, language and the texts[13] flag.
                    case 1:  // Creare
                    case 5:
                        dataOutputStream.writeUTF(texts[1]);
                        dataOutputStream.writeUTF(texts[2]);
                        dataOutputStream.writeUTF(Resources.getString(215));
                        dataOutputStream.writeUTF(texts[7]);
                        dataOutputStream.writeUTF(texts[5]);
                        dataOutputStream.writeUTF(texts[13]);
                        break;
                    // Login sends the name, the password entered on prompt 190 (texts[4]) and the
                    // language.
                    case 2:
                        dataOutputStream.writeUTF(texts[1]);
                        dataOutputStream.writeUTF(texts[4]);
                        dataOutputStream.writeUTF(texts[5]);
                        break;
                    // Statistics carry the token, connection count, game count, running total and
                    // the JSON of best rows.
                    case 3:
                        dataOutputStream.writeUTF(texts[3]);
                        dataOutputStream.writeInt(state[6]);
                        dataOutputStream.writeInt(state[7]);
                        dataOutputStream.writeInt(state[8]);
                        dataOutputStream.writeUTF(buildScoreJson());
                        break;
                    // The leaderboard request sends the token, the constants 5 and 1, and the
                    // first and last table index, which initData sets to cover all tables.
                    case 4:
                        dataOutputStream.writeUTF(texts[3]);
                        dataOutputStream.writeInt(5);
                        dataOutputStream.writeInt(1);
                        dataOutputStream.writeInt(state[21]);
                        dataOutputStream.writeInt(state[22]);
                        break;
                }
                try {
                    // Closing the DataOutputStream flushes it into the byte buffer, so the length
                    // read next includes every field.
                    dataOutputStream.close();
                } catch (IOException iOException) {
                }
                httpconnection.setRequestProperty("Content-Length", new StringBuffer().append("").append(byteArrayOutputStream.toByteArray().length).toString());
                stateWriter = httpconnection.openDataOutputStream();
                stateWriter.write(byteArrayOutputStream.toByteArray());
                try {
                    byteArrayOutputStream.close();
                } catch (IOException iOException1) {
                }
                try {
                    stateWriter.close();
                } catch (IOException iOException3) {
                }
                dataInputStream = httpconnection.openDataInputStream();
                // This lock is shared with buildMenu in routeKey and with the catch block. Once a
                // cancel arriving from onCommand has dropped this thread as the worker, any
                // response is discarded and the loop ends.
                synchronized (this) {
                    if (worker == Thread.currentThread()) {
                        // The first response int is the result code, and 0 means success; a
                        // non-zero code is followed by a message string.
                        state[12] = dataInputStream.readInt();
                        if (state[12] != 0) {
                            // Codes 100 and 200 clear the stored token and password before the
                            // message is shown on error screen 7 and the chain stops.
                            forgetRefusedLogin();
                            texts[10] = dataInputStream.readUTF();
                            state[19] = 7;
                            texts[11] = texts[10];
                            state[9] = 0;
                        } else {
                            switch (state[9]) {

                                // Creation success reads no token: it saves, shows message 192
                                // formatted with the name without a BACK option, and its OK
                                // returns to the settings menu.
                                case 1:

                                    saveState();
                                    accountCreated = true;
                                    state[15] = -1;
                                    state[19] = 8;
                                    texts[11] = Resources.getFormatted(192, new String[]{texts[1]});
                                    state[9] = 0;
                                    break;

                                // Login and validated create return a token, which is saved; the
                                // loop then goes straight on to reportStats without leaving the
                                // thread.
                                case 2:
                                case 5:
                                case 6:
                                    state[6] = 1;
                                    texts[3] = dataInputStream.readUTF();
                                    saveState();
                                    state[9] = 3;
                                    break;

                                // After the server accepts the statistics, the game count and
                                // total restart from zero, the connection count grows, and the
                                // leaderboard is requested next.
                                case 3:
                                    state[7] = 0;
                                    state[8] = 0;
                                    state[6]++;
                                    saveState();
                                    state[9] = 4;
                                    break;

                                case 4:
                                    // The server text and four ints are read in this fixed order;
                                    // buildStatusText shows state[5] and state[4] on the account
                                    // page.
                                    texts[0] = dataInputStream.readUTF();
                                    state[5] = dataInputStream.readInt();
                                    state[4] = dataInputStream.readInt();
                                    state[2] = dataInputStream.readInt();
                                    state[3] = dataInputStream.readInt();

                                    int k = 0;

                                    // One block per table plus one extra block, each with six rows
                                    // and two leading cells ahead of the score columns.
                                    remoteScores = new String[state[0] + 1][6][state[1] + 2];
                                    // Each block is preceded by a true boolean, and false ends the
                                    // list.
                                    while (dataInputStream.readBoolean()) {
                                        // A response with more blocks than the arrays hold is
                                        // turned into an IOException, which reaches the error
                                        // screen through the catch below.
                                        if (k >= remoteMeta.length || k >= remoteScores.length) {
                                            throw new IOException();
                                        }
                                        int rowCount = dataInputStream.readInt();
                                        int columnCount = dataInputStream.readInt();
                                        int playerCount = dataInputStream.readInt();
                                        int playerRank = dataInputStream.readInt();
                                        // Negative counts, more than six rows or more than columns
                                        // + 2 cells are rejected the same way, so the loops below
                                        // cannot index past the arrays.
                                        if (rowCount < 0 || rowCount > remoteScores[k].length
                                                || columnCount < 0 || columnCount > remoteScores[k][0].length) {
                                            throw new IOException();
                                        }
                                        // The fourth int read is stored at index 2 and the third
                                        // at index 3; buildStatusText passes index 2 then index 3
                                        // to message 201.
                                        remoteMeta[k][0] = rowCount;
                                        remoteMeta[k][1] = columnCount;
                                        remoteMeta[k][3] = playerCount;
                                        remoteMeta[k][2] = playerRank;
                                        for (int r = 0; r < remoteMeta[k][0]; r++) {
                                            for (int c = 0; c < remoteMeta[k][1]; c++) {
                                                remoteScores[k][r][c] = dataInputStream.readUTF();
                                            }
                                        }
                                        k++;
                                    }
                                    // Leaderboard data switches to remote mode and requests the
                                    // table chooser, which then includes the two extra entries.
                                    saveState();
                                    summaryMode = false;
                                    state[19] = -3;
                                    state[9] = 0;
                                    break;
                                // Any other action code ends the chain with no screen change.
                                default:
                                    state[9] = 0;
                                    break;
                            }
                        }
                    }
                }
            } catch (Exception exception) {
                synchronized (this) {
                    // Only a request that was not cancelled shows its failure; a cancelled one's is
                    // dropped as its response is. state[12] keeps its value from an earlier request
                    // if the failure happened before the new code was read.
                    if (worker == Thread.currentThread()) {
                        forgetRefusedLogin();
                        state[19] = 7;
                        texts[11] = texts[10];
                        state[9] = 0;
                    }
                }
            }

            // Streams and connection are closed on each pass, so the next chained action opens a
            // fresh connection.
            try {
                dataInputStream.close();
            } catch (Exception _ex) {
            }
            dataInputStream = null;
            try {
                httpconnection.close();
            } catch (Exception _ex) {
            }
            httpconnection = null;
        }
        // Input was disabled at the start of run. It is re-enabled only after the whole action
        // chain ends, and needsRefresh makes the next key event rebuild the menu for the state
        // that was set. A cancelled thread that a new worker replaced leaves these to it.
        if (worker == null || worker == Thread.currentThread()) {
            commandRegistry.setActive(true);
            needsRefresh = true;
            // The scroll position is reset so the next screen starts at the top.
            DialogBox.scroll(0);
            // Clearing the reference marks the screen idle, so a later CANCEL has no thread to
            // drop.
            worker = null;
        }
        System.gc();
    }

    private void initData() {

        // Fields start as empty strings so equals("") checks work before a record is loaded;
        // loadState may then replace the name and token.
        texts[0] = "";
        texts[11] = "";
        texts[3] = "";
        texts[1] = "";
        // The app id is sent as the first field of every request.
        texts[12] = "YOUR_APP_ID";
        texts[13] = "yes";
        // Concatenation with "" turns each value into a String, so a null system property is sent
        // as the text "null".
        texts[5] = new StringBuffer().append("").append(SaveStore.languageCode).toString();
        texts[6] = new StringBuffer().append("").append(SaveStore.titleText).toString();
        texts[7] = new StringBuffer().append("").append(System.getProperty("microedition-locale")).toString();

        // The column count is the layout row length minus the title id; a layout
        // {{100,101,102},{110,111,112}} gives 2 tables with 2 columns each, and at least one table
        // is needed.
        tableLayout = midlet.getTableLayout();
        state[0] = tableLayout.length;
        state[1] = tableLayout[0].length - 1;
        scores = new int[state[0]][6][state[1]];
        // remoteMeta has one extra row, matching the extra block that run allocates in
        // remoteScores.
        remoteMeta = new int[state[0] + 1][4];
        state[21] = 0;
        state[22] = state[0] - 1;
        // Values missing from the record keep the defaults set above.
        loadState();
    }

    /**
     * Construct menus according to the current screen.
     */
    private void buildMenu() {
        // The old soft keys are removed before new ones are made, so only the current screen's
        // commands stay registered.
        if (commands != null) {
            for (int l = 0; l < commands.length; l++) {
                commandRegistry.removeSoftKey(commands[l]);
            }
        }
        commands = null;
        // titleId is used only by message screens, which have non-negative codes; menus set their
        // own titles.
        int titleId = 0;
        int j = 0;

        switch (state[19]) {

            // Text entry: the prompt is resource state[14], and the field is prefilled through
            // SaveStore string 0 with the name for prompts 188 and 189, resource 210 plus saveKey
            // for 211, and empty otherwise.
            case -4:
                DialogBox.showMessage(null, Resources.getString(state[14]), 0, 0, 0, -1, -1, null);
                commands = new Command[]{new Command(Resources.getString(9), Command.OK, 1),
                        new Command(Resources.getString(11), Command.BACK, 1),};
                if (state[14] == 188 || state[14] == 189) {//Inserare nume pentru conectare.
                    SaveStore.setStringValue(0, texts[1]);
                    screenHost.setScreen(3, 0, commands);
                } else if (state[14] == 211) {
                    SaveStore.setStringValue(0, Resources.getString(210) + (SaveStore.saveKey == null ? "" : SaveStore.saveKey));
                    screenHost.setScreen(3, 1, commands);
                } else {
                    SaveStore.setStringValue(0, "");
                    screenHost.setScreen(3, 1, commands);
                }
                state[17] = -1;
                break;

            // The table chooser lists the local tables and, once leaderboard data is loaded, two
            // extra entries at indexes state[0] and state[0] + 1; the selection starts at the
            // current table.
            case -3:

                j = 0;
                if (summaryMode) {
                    j = state[0];
                } else {
                    j = state[0] + 2;
                }
                commands = new Command[]{new Command(Resources.getString(8), Command.OK, 1),
                        new Command(Resources.getString(11), Command.BACK, 1),};
                DialogBox.showMenu(j, null, Resources.getString(177), 0, 0, 0, -1, -1, SaveStore.pendingName);
                for (int k = 0; k < state[0]; k++) {
                    DialogBox.addItem(k, null, Resources.getString(tableLayout[k][0]), 0);

                }
                if (!summaryMode) {
                    DialogBox.addItem(state[0], null, Resources.getString(204), 0);
                    DialogBox.addItem(state[0] + 1, null, Resources.getString(205), 0);
                }
                screenHost.setScreen(0, j, commands);
                SaveStore.selectedItem = state[13];
                state[17] = -1;
                break;
            // A two-entry menu whose choice handleCommandResult reads: index 1 starts the login
            // prompts and index 0 the account-creation prompts.
            case -2:
                commands = new Command[]{new Command(Resources.getString(8), Command.OK, 1),
                        new Command(Resources.getString(11), Command.BACK, 1),};
                DialogBox.showMenu(2, null, Resources.getString(177), 0, 0, 0, -1, -1, null);
                DialogBox.addItem(0, null, Resources.getString(195), 0);
                DialogBox.addItem(1, null, Resources.getString(196), 0);
                screenHost.setScreen(0, 2, commands);
                SaveStore.selectedItem = 0;
                state[17] = -1;
                break;

            // With a token the menu has four entries and the last, resource 181, sits at index 3;
            // without one, j - 1 is 2, the index also given to the account entry, and
            // handleCommandResult maps index 2 to screen 6 when there is no token.
            case -1: // Meniu setari

                j = 3;
                if (!texts[3].equals("")) {
                    j = 4;
                }
                commands = new Command[]{new Command(Resources.getString(8), Command.OK, 1),
                        new Command(Resources.getString(11), Command.BACK, 1),};
                DialogBox.showMenu(j, null, Resources.getString(177), 0, 0, 0, -1, -1, SaveStore.pendingName);
                DialogBox.addItem(0, null, Resources.getString(178), 0);
                DialogBox.addItem(1, null, Resources.getString(180), 0);
                DialogBox.addItem(2, null, new StringBuffer().append(Resources.getString(183)).append(" (").
                        append(texts[1]).append(")").toString(), 0);
                DialogBox.addItem(j - 1, null, Resources.getString(181), 0);
                screenHost.setScreen(0, j, commands);
                SaveStore.selectedItem = 0;
                // BACK from settings requests screen 2, which sets state[20] so applyPendingAction
                // returns to the host.
                state[17] = 2;
                break;

            // Screens 1 and 2 only request a hand-off through state[20], which applyPendingAction
            // carries out.
            case 1:

                state[20] = 1;
                break;

            case 2:

                state[20] = 2;
                break;

            // Waiting screen shown while the worker runs; its single CANCEL drops the worker in
            // onCommand.
            case 3:

                titleId = 184;
                texts[11] = Resources.getString(185);
                state[17] = -1;
                commands = new Command[]{new Command(Resources.getString(12), Command.CANCEL, 1),
                };
                break;

            // Table view: with several tables or remote data, OK moves to the next table and BACK
            // goes to the chooser; otherwise only BACK is offered, leading to settings.
            case 4:

                titleId = currentTableId();
                texts[11] = buildStatusText();

                if (state[0] > 1 || !summaryMode) {
                    commands = new Command[]{new Command(Resources.getString(206), Command.OK, 1),
                            new Command(Resources.getString(11), Command.BACK, 1),};
                    state[17] = -3;
                } else {
                    commands = new Command[]{new Command(Resources.getString(11), Command.BACK, 1),
                    };
                    state[17] = -1;
                }
                break;

            case 5:  // Ecran apasare pe SUPRIMA.

                titleId = 202;
                state[17] = -1;
                texts[11] = Resources.getString(203);
                commands = new Command[]{new Command(Resources.getString(9), Command.OK, 1),
                        new Command(Resources.getString(11), Command.BACK, 1),};
                break;

            // Message 182 is formatted with resource 0 and offers only BACK to settings.
            case 6:

                titleId = 181;
                texts[11] = Resources.getFormatted(182, new String[]{Resources.getString(0)});
                commands = new Command[]{new Command(Resources.getString(11), Command.BACK, 1),
                };
                state[17] = -1;
                break;

            case 7:  // Eroare caz general.

                titleId = 186;
                if (texts[11] == null) {
                    texts[11] = "";
                }
                // The "\\n" in the source is the two-character sequence backslash n, not a newline
                // character, and the status texts use the same marker.
                texts[11] = new StringBuffer().append(Resources.getString(187)).append("\\n\\n").append(texts[11]).toString();
                state[17] = -1;
                commands = new Command[]{new Command(Resources.getString(11), Command.BACK, 1),};
                break;

            case 8:  // Mesaj de informare.

                titleId = 193;
                state[17] = 2;
                if (accountCreated) {
                    commands = new Command[]{new Command(Resources.getString(9), Command.OK, 1),};
                } else {
                    commands = new Command[]{new Command(Resources.getString(9), Command.OK, 1),
                            new Command(Resources.getString(11), Command.BACK, 1),};
                }
                break;

        }

        // Menus and entry screens set up their own dialogs, so only the scroll is reset; message
        // screens except 2 get a dialog with title titleId and text texts[11].
        if (state[19] < 0) {
            DialogBox.scroll(0);
        } else if (state[19] != 2) {
            screenHost.setScreen(1, 1, commands);
            DialogBox.showMessage(null, Resources.getString(titleId), 0, 0, 0, -1, -1, null);
            DialogBox.setText(texts[11]);
        }

        // The message text is cleared so it is shown once; state[18] records the shown screen for
        // handleCommandResult, onCommand and handleKey.
        texts[11] = "";
        state[18] = state[19];
        needsRefresh = false;


    }

    /**
     * Take the user's selection and execute the corresponding operation.
     */
    private void handleCommandResult() {

        // The selected index comes from the dialog, and state[18] tells which screen the OK was
        // pressed on.
        int j = SaveStore.selectedItem;
        switch (state[18]) {

            case -2:
                // Index 1 shows message 200 and then the name prompt 188 for login; index 0 first
                // clears counters and all credentials, then shows message 212 and prompt 189 for
                // creation.
                if (j == 1) {
                    state[19] = 8;
                    texts[11] = Resources.getString(200);
                    state[15] = -4;
                    state[14] = 188;

                } else {
                    state[6] = 0;
                    texts[4] = texts[2] = texts[3] = "";
                    saveState();
                    state[19] = 8;
                    texts[11] = Resources.getString(212);
                    state[15] = -4;
                    state[14] = 189;
                }
                break;

            case -1: // Meniul de setari.

                // Entry 0 shows local scores, through the chooser when there are several tables;
                // entry 1 starts the account flow without a token and the sync chain with one;
                // entry 2 asks to delete when a token exists; any other entry shows screen 6.
                if (j == 0) {
                    summaryMode = true;
                    if (state[0] > 1) {
                        state[19] = -3;
                    } else {
                        state[19] = 4;
                    }
                } else if (j == 1) {
                    if (texts[3].equals("")) {
                        accountCreated = false;
                        texts[11] = Resources.getString(194);
                        state[19] = 8;
                        state[15] = -2;
                    } else {
                        state[9] = 3;
                        startWorker();
                    }
                } else if (j == 2 && !texts[3].equals("")) {
                    state[19] = 5;
                } else {
                    state[19] = 6;
                }
                break;

            // The chosen menu index becomes the table shown, including the two extra remote
            // entries.
            case -3:
                state[19] = 4;
                state[13] = j;
                break;

            // Entry prompts chain: 188 (name) leads to 190 (password) and a login request, while
            // 189 (name) leads to 211 (password) and a create request.
            case -4:
                switch (state[14]) {
                    case 188:
                        // When a name was already set and the entered one differs, scores and the
                        // total are reset and saved, so rows kept under the old name are not
                        // reported for the new one.
                        if (!SaveStore.getStringValue(0).equals(texts[1]) && !texts[1].equals("")) {
                            scores = new int[state[0]][6][state[1]];
                            state[8] = 0;
                            saveState();
                        }
                        texts[1] = SaveStore.getStringValue(0);
                        state[19] = -4;
                        state[14] = 190;
                        break;
                    case 189:
                        if (!SaveStore.getStringValue(0).equals(texts[1]) && !texts[1].equals("")) {
                            scores = new int[state[0]][6][state[1]];
                            state[8] = 0;
                            saveState();
                        }
                        texts[1] = SaveStore.getStringValue(0);
                        state[19] = -4;
                        state[14] = 211;
                        break;
                    case 190:
                        // The entered password is stored where the login request reads it.
                        texts[4] = SaveStore.getStringValue(0);
                        state[9] = 2;
                        startWorker();
                        break;
                    case 211:
                        // Creation sends texts[2] as its password.
                        texts[2] = SaveStore.getStringValue(0);
                        state[9] = 1;
                        startWorker();
                        break;
                }
                break;

            // OK on a table view advances to the next table and wraps at state[0] in summary mode,
            // or at state[0] + 2 otherwise; with 3 tables and remote data it cycles 0,1,2,3,4,0.
            case 4:
                state[13]++;
                if (((state[13] >= state[0]) && summaryMode) || state[13] >= state[0] + 2) {
                    state[13] = 0;
                }
                state[19] = 4;
                break;

            case 5:  // STERGE

                state[6] = 0;
                texts[3] = texts[4] = "";
                saveState();
                state[19] = -1;
                break;

            case 8:

                // OK on an info message goes to the screen that the code showing the message
                // stored in state[15].
                state[19] = state[15];
                break;

        }

        needsRefresh = true;
    }


    /**
     * Return the title id of the currently displayed table.
     */
    private int currentTableId() {
        // Indexes past the local tables map to titles 204 and 205, the same labels as the two
        // extra chooser entries.
        if (state[13] < state[0]) {
            return tableLayout[state[13]][0];
        } else if (state[13] == state[0]) {
            return 204;
        } else {
            return 205;
        }
    }

    /**
     * Prepare a summary of the selected table for display in the dialog.
     */
    private String buildStatusText() {
        StringBuffer sb = new StringBuffer("");
        // Summary mode prints the five local rows, column headers when there is more than one
        // column, and the running total state[8].
        if (summaryMode) {
            for (int j = 0; j < 5; j++) {
                sb.append(j + 1);
                sb.append(". ");
                for (int i2 = 0; i2 < state[1]; i2++) {
                    sb.append(" ");
                    // Each value goes through midlet.formatValue with the table and column index,
                    // so units and layout come from the MIDlet.
                    sb.append(midlet.formatValue(state[13], i2, scores[state[13]][j][i2]));
                    sb.append(" ");
                }
                sb.append("\\n");
            }
            if (state[1] > 1) {
                sb.append("\\n");
                sb.append(Resources.getString(207));
                sb.append("\\n");
                for (int l1 = 1; l1 <= state[1]; l1++) {
                    sb.append("  ");
                    sb.append(Resources.getString(tableLayout[state[13]][l1]));
                }
            }
            sb.append("\\n\\n");
            sb.append(Resources.getString(197));
            sb.append(": ");
            sb.append(state[8]);

        } else {

            // A remote table prints each row's first two cells as text, then the score cells from
            // index 2, formatted as columns 0, 1 and so on; cells that are not integers are
            // printed raw.
            if (state[13] < state[0]) {
                for (int j1 = 0; j1 < remoteMeta[state[13]][0]; j1++) {
                    sb.append(remoteScores[state[13]][j1][0]);
                    sb.append(". ");
                    sb.append(remoteScores[state[13]][j1][1]);
                    sb.append(": ");
                    for (int i2 = 2; i2 < remoteMeta[state[13]][1]; i2++) {
                        try {
                            sb.append(midlet.formatValue(state[13], i2 - 2, Integer.parseInt(remoteScores[state[13]][j1][i2])));
                        } catch (NumberFormatException e) {
                            sb.append(remoteScores[state[13]][j1][i2]);
                        }
                    }
                    sb.append("\\n");
                }
                if (state[1] > 1) {
                    sb.append(Resources.getString(207));
                    sb.append("\\n");
                    for (int l1 = 1; l1 <= state[1]; l1++) {
                        sb.append("  ");
                        sb.append(Resources.getString(tableLayout[state[13]][l1]));
                    }
                }

                sb.append("\\n\\n");
                // Message 201 gets the block's rank value and count value, followed by the server
                // message.
                sb.append(Resources.getFormatted(201, new String[]{new StringBuffer().append("").append(remoteMeta[state[13]][2]).toString(),
                        new StringBuffer().append("").append(remoteMeta[state[13]][3]).toString()}));
                sb.append("\\n\\n");
                sb.append(texts[0]);
            } else if (state[13] == state[0]) {
                for (int j1 = 0; j1 < remoteMeta[state[13]][0]; j1++) {
                    sb.append(remoteScores[state[13]][j1][0]);
                    sb.append(". ");
                    sb.append(remoteScores[state[13]][j1][1]);
                    sb.append(": ");
                    for (int i2 = 2; i2 < remoteMeta[state[13]][1]; i2++) {
                        try {
                            sb.append(midlet.formatValue(state[13], i2 - 2, Integer.parseInt(remoteScores[state[13]][j1][i2])));
                        } catch (NumberFormatException e) {
                            sb.append(remoteScores[state[13]][j1][i2]);
                        }
                    }
                    sb.append("\\n");
                }
                sb.append("\\n");
                sb.append(Resources.getFormatted(201, new String[]{new StringBuffer().append("").append(remoteMeta[state[0]][2]).toString(),
                        new StringBuffer().append("").append(remoteMeta[state[0]][3]).toString()}));
                sb.append("\\n\\n");
                sb.append(texts[0]);
            } else {
                sb.append(Resources.getString(208));
                sb.append(": ");
                sb.append(texts[1]);
                sb.append("\\n\\n");
                sb.append(Resources.getString(0));
                sb.append(" ");
                sb.append(Resources.getString(198));
                sb.append(": ");
                sb.append(state[5]);
                sb.append("\\n");
                sb.append(Resources.getString(199));
                sb.append(": ");
                sb.append(state[4]);
                sb.append("\\n\\n");
                sb.append(texts[0]);
            }
        }
        return sb.toString();
    }

    /**
     * Initialize local data structures.
     */
    private void loadLocal() {
        // The column count is at least 1, so layouts that hold only title ids still get one score
        // column.
        tableLayout = midlet.getTableLayout();
        scoreNames = new String[tableLayout.length][6];
        int j = tableLayout[0].length - 1;
        if (j == 0) {
            j = 1;
        }
        pendingScore = new int[j];
        scores = new int[tableLayout.length][6][j];

        try {
            // The record is opened only to check that it exists: if it does it is loaded,
            // otherwise a default record of "PLAYER" names and zero scores is written so later
            // loads find every field.
            DataInputStream dataInputStream = SaveStore.openReader("ml");
            if (dataInputStream != null) {
                dataInputStream.close();
                SaveStore.closeStreams();
                loadState();
            } else {
                SaveStore.closeStreams();
                texts[1] = "PLAYER";
                for (int k = 0; k < scores.length; k++) {
                    for (int k1 = 0; k1 < scores[k].length; k1++) {
                        scoreNames[k][k1] = "PLAYER";
                        for (int k2 = 0; k2 < scores[k][k1].length; k2++) {
                            scores[k][k1][k2] = 0;
                        }

                    }
                }
                saveState();
            }
        } catch (Exception exception) {
        }
    }

    /**
     * Render the requested screen.
     */
    private void showScreen() {

        if (commands != null) {
            for (int i = 0; i < commands.length; i++) {
                commandRegistry.removeSoftKey(commands[i]);
            }
            commands = null;
        }
        // Table chooser (45): with one table the menu is skipped and the code recurses to show
        // table 0 directly as screen 42.
        if (state[19] == 45) {
            if (tableLayout.length != 1) {
                int count = tableLayout.length;
                DialogBox.showMenu(count, null, Resources.getString(230), 0, 0, 0, -1, -1, null);
                for (int j = 0; j < count; j++) {
                    DialogBox.addItem(j, null, Resources.getString(tableLayout[j][0]), 0);
                }
                // BACK from the chooser requests screen 2, which hands control back to the host.
                state[17] = 2;
                commands = new Command[]{new Command(Resources.getString(8), Command.OK, 1),
                        new Command(Resources.getString(11), Command.BACK, 1),};
                screenHost.setScreen(0, count, commands);

            } else {
                state[13] = 0;
                state[19] = 42;
                showScreen();
            }
        } else if (state[19] == 46) {

            // Name entry is prefilled with the last stored name and offers only OK, which
            // handleConfirm turns into an insert.
            DialogBox.showMessage(null, Resources.getString(232), 0, 0, 0, -1, -1, null);
            SaveStore.setStringValue(0, texts[1]);
            commands = new Command[]{new Command(Resources.getString(9), Command.OK, 1),};
            screenHost.setScreen(3, 0, commands);

        } else if (state[19] == 42) {
            // Screens 42 and 44 draw the same table; they differ only in where BACK leads, set
            // just below for 42.
            state[17] = 2;
            DialogBox.showMessage(null, Resources.getString(tableLayout[state[13]][0]), 0, 0, 0, -1, -1, "");
            DialogBox.setText(buildScoreText());
            commands = new Command[]{new Command(Resources.getString(11), Command.BACK, 1),
            };
            screenHost.setScreen(1, 1, commands);
        } else if (state[19] == 44) {
            state[17] = 2;
            DialogBox.showMessage(null, Resources.getString(tableLayout[state[13]][0]), 0, 0, 0, -1, -1, "");
            DialogBox.setText(buildScoreText());
            commands = new Command[]{new Command(Resources.getString(11), Command.BACK, 1),
            };
            screenHost.setScreen(1, 1, commands);
        }
        // From a table opened through the chooser, BACK returns to the chooser when there are
        // several tables, and leaves otherwise.
        if (state[19] == 42) {
            if (tableLayout.length != 1) {
                state[17] = 45;
            } else {
                state[17] = 2;
            }
        }
        // A requested screen 1 or 2 becomes a hand-off that applyPendingAction carries out.
        if (state[19] == 2) {
            state[20] = 2;
        }
        if (state[19] == 1) {
            state[20] = 1;
        }
        state[18] = state[19];

    }

    /**
     * Handle a table selection or a player name entry.
     */
    private void handleConfirm() {
        int j = SaveStore.selectedItem;
        switch (state[18]) {
            case 45:
                // The chosen menu index becomes the table shown next.
                state[13] = j;

                state[19] = 42;
                break;
            case 46:
                // The entered name is stored and used for the pending row, and the updated table
                // is shown.
                state[19] = 44;
                texts[1] = SaveStore.getStringValue(0);
                insertScore(pendingScore, texts[1]);
                break;
        }
    }

    /**
     * Format a single offline table for display.
     */
    private String buildScoreText() {
        StringBuffer sb = new StringBuffer();
        if (rank <= 5 && showNewRank) {
            sb.append(new StringBuffer().append(Resources.getFormatted(225,
                    new String[]{new StringBuffer().append("").append(rank).toString(),
                    })).append("\\n").toString());
        } else {
            if (showNewRank) {
                sb.append(new StringBuffer().append(Resources.getFormatted(226,
                        new String[]{"5",
                        })).append("\\n").toString());
            }
        }
        // Column headers are printed only when the table has more than one score column.
        if (tableLayout[state[13]].length > 2) {
            sb.append("  ");
            for (int i = 1; i < tableLayout[state[13]].length; i++) {
                sb.append(new StringBuffer().append(Resources.getString(tableLayout[state[13]][i])).append("  ").toString());
            }
            sb.append("\\n");
        }
        // Five rows are numbered from 1, with a line marker between rows but none after the last.
        for (int i = 0; i < 5; i++) {
            sb.append(new StringBuffer().append(i + 1).append(".").toString());
            for (int j = 0; j < scores[state[13]][i].length; j++) {
                sb.append(new StringBuffer().append("  ").
                        append(midlet.formatValue(state[13], j, scores[state[13]][i][j])).toString());
            }
            if (i < 4) {
                sb.append("\\n");
            }
        }
        // Cleared so later redraws of the table omit the rank line.
        showNewRank = false;
        return sb.toString();
    }

    /**
     * Inject a score in local data.
     */
    private void insertScore(int[] scoreRow, String name) {
        // The copy gives the table its own array, because pendingScore is reused for the next
        // submission.
        int[] row = new int[scoreRow.length];
        for (int l = 0; l < scoreRow.length; l++) {
            row[l] = scoreRow[l];
        }
        boolean flag = false;
        // Walks up from row 4: each row the new score beats moves down one slot and lowers rank;
        // the first row it does not beat gets the new row just below it, and beating row 0 puts it
        // on top. With firsts 50,40,30,20,10 and a new 35, rank goes 5,4,3 and the rows become
        // 50,40,35,30,20; a score that beats no row only fills row 5 and rank stays 6.
        for (int i = 4; i >= 0; i--) {
            if (scoreRow[0] > scores[state[13]][i][0] && !flag) {
                scores[state[13]][i + 1] = scores[state[13]][i];
                scoreNames[state[13]][i + 1] = scoreNames[state[13]][i];
                rank--;
                if (i == 0) {
                    scores[state[13]][i] = row;
                    scoreNames[state[13]][i] = name;
                    flag = true;
                }
            }
            if (scoreRow[0] <= scores[state[13]][i][0] && !flag) {
                scores[state[13]][i + 1] = row;
                scoreNames[state[13]][i + 1] = name;
                flag = true;
            }
        }
        saveState();
    }

    /**
     * Load persisted data.
     */
    private void loadState() {

        try {

            // The layout read must match saveState: local mode has the name and then five rows per
            // table, each a name and its ints; online mode has three counters, name, token and all
            // six rows per table.
            DataInputStream dataInputStream = SaveStore.openReader("ml");
            if (localMode) {
                texts[1] = dataInputStream.readUTF();
                for (int j = 0; j < tableLayout.length; j++) {
                    for (int l = 0; l < 5; l++) {
                        scoreNames[j][l] = dataInputStream.readUTF();
                        for (int i1 = 0; i1 < scores[j][l].length; i1++) {
                            scores[j][l][i1] = dataInputStream.readInt();
                        }

                    }
                }
            } else {
                state[6] = dataInputStream.readInt();
                state[7] = dataInputStream.readInt();
                state[8] = dataInputStream.readInt();
                texts[1] = dataInputStream.readUTF();
                texts[3] = dataInputStream.readUTF();
                for (int j = 0; j < state[0]; j++) {
                    // scores[0].length is 6, so the online record includes the extra row 5.
                    for (int i = 0; i < scores[0].length; i++) {
                        for (int k = 0; k < state[1]; k++) {
                            scores[j][i][k] = dataInputStream.readInt();
                        }
                    }
                }
            }

            dataInputStream.close();
            SaveStore.closeStreams();
        } catch (Exception e) {
            SaveStore.closeStreams();
        }
    }

    /**
     * Server result codes 100 and 200 clear the stored token and password, forcing a fresh login.
     */
    private void forgetRefusedLogin() {
        if (state[12] == 100 || state[12] == 200) {
            texts[3] = "";
            texts[4] = "";
            saveState();
        }
    }

    /**
     * Save the current state.
     */
    private void saveState() {
        try {

            // Fields are written in the order loadState reads them; the local layout saves five
            // rows per table, so row 5 is not kept there.
            DataOutputStream dataoutputstream = SaveStore.openWriter("ml");
            if (localMode) {
                dataoutputstream.writeUTF(texts[1]);
                for (int j = 0; j < tableLayout.length; j++) {
                    for (int k = 0; k < 5; k++) {
                        dataoutputstream.writeUTF(scoreNames[j][k]);
                        for (int i1 = 0; i1 < scores[j][k].length; i1++) {
                            dataoutputstream.writeInt(scores[j][k][i1]);
                        }

                    }
                }
            } else {
                dataoutputstream.writeInt(state[6]);
                dataoutputstream.writeInt(state[7]);
                dataoutputstream.writeInt(state[8]);
                dataoutputstream.writeUTF(texts[1]);
                dataoutputstream.writeUTF(texts[3]);
                for (int j = 0; j < state[0]; j++) {
                    for (int i = 0; i < scores[0].length; i++) {
                        for (int k = 0; k < state[1]; k++) {
                            dataoutputstream.writeInt(scores[j][i][k]);
                        }
                    }
                }
            }
            dataoutputstream.close();
            SaveStore.closeStreams();
        } catch (Exception e) {
        }
    }
}
