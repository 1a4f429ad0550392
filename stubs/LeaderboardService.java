/*
 * Stand-in for the game's online leaderboard service, a game server that can't be had here. It
 * runs on this machine and speaks the protocol that ScoreSyncScreen.run() writes and reads: a
 * POST to <base>services/hybrid/<action> whose body holds the app id, title and version, then the
 * action's fields (writeUTF / writeInt). The answer is an int result code, then the fields the
 * action reads when it is 0, or a UTF message when it is not. After codes 100 (unknown token) and
 * 200 (wrong password) the game clears its stored token and password.
 * It keeps the accounts, tokens and reported stats in memory and builds the boards from them.
 *
 * Start: java -cp target/sled-race-stubs.jar LeaderboardService [port]   (default 8642)
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class LeaderboardService {
    private static final Pattern SCORE = Pattern.compile("\"T-(\\d+)-C-(\\d+)\":\\[(-?\\d+)\\]");

    private static final class Account {
        String name;
        String password;
        String token;
        int connections;
        int games;
        int total;
        /** Best score row per table, by its first column. */
        Map<Integer, int[]> best = new LinkedHashMap<>();
    }

    private final Map<String, Account> accounts = new LinkedHashMap<>();

    public static HttpServer start(int port) throws IOException {
        LeaderboardService service = new LeaderboardService();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/services/hybrid/", service::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8642;
        start(port);
        System.out.println("Leaderboard stand-in on http://localhost:" + port + "/");
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String action = exchange.getRequestURI().getPath().substring("/services/hybrid/".length());
        DataInputStream in = new DataInputStream(exchange.getRequestBody());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        in.readUTF(); // app id
        in.readUTF(); // title
        in.readUTF(); // version
        switch (action) {
            case "createAccount":
            case "createValidatedAccount":
                createAccount(in, out, action.equals("createValidatedAccount"));
                break;
            case "login":
                login(in, out);
                break;
            case "reportStats":
                reportStats(in, out);
                break;
            case "getLeaderBoard":
                leaderBoard(in, out);
                break;
            case "findAccountByPhoneNumber":
                refuse(out, 1, "No phone number came with the request.");
                break;
            default:
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
        }
        exchange.sendResponseHeaders(200, bytes.size());
        exchange.getResponseBody().write(bytes.toByteArray());
        exchange.close();
    }

    private static void refuse(DataOutputStream out, int code, String message) throws IOException {
        out.writeInt(code);
        out.writeUTF(message);
    }

    private void createAccount(DataInputStream in, DataOutputStream out, boolean validated) throws IOException {
        String name = in.readUTF();
        String password = in.readUTF();
        in.readUTF(); // client
        in.readUTF(); // locale
        in.readUTF(); // language
        in.readUTF(); // flag
        if (name.trim().isEmpty() || password.isEmpty()) {
            refuse(out, 1, "A name and a password are needed.");
            return;
        }
        if (accounts.containsKey(name)) {
            refuse(out, 1, "The name " + name + " is taken.");
            return;
        }
        Account account = new Account();
        account.name = name;
        account.password = password;
        accounts.put(name, account);
        out.writeInt(0);
        if (validated) {
            out.writeUTF(newToken(account));
        }
    }

    private void login(DataInputStream in, DataOutputStream out) throws IOException {
        String name = in.readUTF();
        String password = in.readUTF();
        in.readUTF(); // language
        Account account = accounts.get(name);
        if (account == null) {
            refuse(out, 1, "No player is named " + name + ".");
        } else if (!account.password.equals(password)) {
            refuse(out, 200, "Wrong password.");
        } else {
            out.writeInt(0);
            out.writeUTF(newToken(account));
        }
    }

    private String newToken(Account account) {
        account.token = UUID.randomUUID().toString();
        return account.token;
    }

    private Account byToken(String token) {
        for (Account account : accounts.values()) {
            if (token.equals(account.token)) {
                return account;
            }
        }
        return null;
    }

    private void reportStats(DataInputStream in, DataOutputStream out) throws IOException {
        Account account = byToken(in.readUTF());
        int connections = in.readInt();
        int games = in.readInt();
        int total = in.readInt();
        String json = in.readUTF();
        if (account == null) {
            refuse(out, 100, "Unknown token.");
            return;
        }
        account.connections = connections;
        account.games += games;
        account.total += total;
        Map<Integer, int[]> rows = new LinkedHashMap<>();
        Matcher m = SCORE.matcher(json);
        while (m.find()) {
            int table = Integer.parseInt(m.group(1));
            int column = Integer.parseInt(m.group(2));
            int[] row = rows.get(table);
            if (row == null || row.length <= column) {
                int[] grown = new int[column + 1];
                if (row != null) {
                    System.arraycopy(row, 0, grown, 0, row.length);
                }
                rows.put(table, row = grown);
            }
            row[column] = Integer.parseInt(m.group(3));
        }
        for (Map.Entry<Integer, int[]> e : rows.entrySet()) {
            int[] old = account.best.get(e.getKey());
            if (old == null || e.getValue()[0] > old[0]) {
                account.best.put(e.getKey(), e.getValue());
            }
        }
        out.writeInt(0);
    }

    private void leaderBoard(DataInputStream in, DataOutputStream out) throws IOException {
        Account account = byToken(in.readUTF());
        int rows = in.readInt();
        in.readInt(); // include the player's own rank: always given here
        int first = in.readInt();
        int last = in.readInt();
        if (account == null) {
            refuse(out, 100, "Unknown token.");
            return;
        }
        List<Account> overall = ranked(-1);
        out.writeInt(0);
        out.writeUTF("");
        out.writeInt(accounts.size());
        out.writeInt(overall.indexOf(account) + 1);
        out.writeInt(account.games);
        out.writeInt(account.total);
        for (int table = first; table <= last; table++) {
            writeBoard(out, ranked(table), account, table, rows);
        }
        writeBoard(out, overall, account, -1, rows);
        out.writeBoolean(false);
    }

    /** Board -1 is the overall one, by total points; the others rank each player's best score. */
    private List<Account> ranked(int table) {
        List<Account> list = new ArrayList<>();
        for (Account a : accounts.values()) {
            if (table < 0 || a.best.containsKey(table)) {
                list.add(a);
            }
        }
        list.sort((a, b) -> Integer.compare(value(b, table), value(a, table)));
        return list;
    }

    private static int value(Account a, int table) {
        return table < 0 ? a.total : a.best.get(table)[0];
    }

    /** A board: its rows (place, name, value), then how many it ranks and the player's place. */
    private static void writeBoard(DataOutputStream out, List<Account> board, Account player, int table, int rows)
            throws IOException {
        int count = Math.min(rows, board.size());
        out.writeBoolean(true);
        out.writeInt(count);
        out.writeInt(3);
        out.writeInt(board.size());
        out.writeInt(board.indexOf(player) + 1);
        for (int i = 0; i < count; i++) {
            out.writeUTF(String.valueOf(i + 1));
            out.writeUTF(board.get(i).name);
            out.writeUTF(String.valueOf(value(board.get(i), table)));
        }
    }
}
