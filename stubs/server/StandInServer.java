/*
 * Stand-in for the game's remote hosts: the puzzle feed (puzzlefeed.example) and the
 * leaderboard service (leaderboard.example/wbgc/). Those hosts cannot be reached here, so
 * runs and tests point Java's HttpURLConnection at this program with the JVM proxy setting
 * -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT; every request then arrives here in proxy
 * form ("GET http://host/path?query") and is answered from the path.
 *
 * Run from the project root:  java stubs/server/StandInServer.java [port] [dataDir]
 * (default port 8089, default data folder stubs/server/data, also settable with the system
 * property standin.data). From tests: StandInServer.start(0), then getAddress().getPort()
 * and stop(0). Each started server has its own empty in-memory leaderboard.
 *
 * Puzzle feed:
 *   /Puzzles/getAllCategories.php?id=<category>   body of <dataDir>/<category>.xml (text/xml)
 *   /images/<file>                                <dataDir>/images/<file> (image/png)
 *
 * Leaderboard (GET, query parameters UTF-8 URL-encoded; answer text/plain UTF-8, tab-separated
 * lines; "OK..." with 200 on success, "ERR\t<reason>" with 400/404 otherwise):
 *   /wbgc/register?userid=&faceid=&name=&identity=     OK\t<userid>\t<name>
 *       userid 0 or empty: a new user. A positive userid is kept (re-created if unknown).
 *       A non-empty name sets the user's name; a new user without one is "Player <id>".
 *   /wbgc/changename?userid=&name=                      OK\t<name>
 *   /wbgc/submit?userid=&identity=&discipline=&score=&save=&withrank=
 *                                                       OK\t<rank>
 *       keeps the higher of the stored and the sent score; rank is the user's place after it.
 *   /wbgc/scores?userid=&identity=&discipline=&period=  OK
 *                                                       ME\t<rank>\t<score>\t<name>
 *                                                       ROW\t<rank>\t<userid>\t<score>\t<name>...
 *                                                       END
 *       rows best first (higher score first, equal scores by who reached it first); a player
 *       without a score gets ME\t0\t\t<name>. Every period is treated as all time.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StandInServer {
    public static final int DEFAULT_PORT = 8089;
    private static final String DATA_PROPERTY = "standin.data";
    private static final String DEFAULT_DATA_DIR = "stubs/server/data";

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        Path data = Paths.get(args.length > 1 ? args[1] : System.getProperty(DATA_PROPERTY, DEFAULT_DATA_DIR));
        HttpServer server = start(port, data);
        System.out.println("StandInServer listening on http://127.0.0.1:" + server.getAddress().getPort()
                + " (data " + data.toAbsolutePath() + ")");
    }

    /** Starts a server on 127.0.0.1 (port 0 = any free port) serving the default data folder. */
    public static HttpServer start(int port) throws IOException {
        return start(port, Paths.get(System.getProperty(DATA_PROPERTY, DEFAULT_DATA_DIR)));
    }

    private static HttpServer start(int port, Path dataDir) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        final Leaderboard leaderboard = new Leaderboard();
        final Path data = dataDir;
        server.createContext("/", exchange -> handle(exchange, data, leaderboard));
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange, Path data, Leaderboard leaderboard) throws IOException {
        try {
            URI uri = exchange.getRequestURI();
            String path = uri.getPath() == null ? "" : uri.getPath();
            Map<String, String> query = parseQuery(uri.getRawQuery());
            if (path.equals("/Puzzles/getAllCategories.php")) {
                String id = query.get("id");
                Path file = id != null && id.matches("[A-Za-z0-9_]+") ? data.resolve(id + ".xml") : null;
                sendFile(exchange, file, "text/xml; charset=utf-8");
            } else if (path.startsWith("/images/")) {
                String name = path.substring("/images/".length());
                Path file = name.matches("[A-Za-z0-9_][A-Za-z0-9_.-]*") ? data.resolve("images").resolve(name) : null;
                sendFile(exchange, file, "image/png");
            } else if (path.startsWith("/wbgc/")) {
                String[] answer = leaderboard.call(path.substring("/wbgc/".length()), query);
                send(exchange, Integer.parseInt(answer[0]), "text/plain; charset=utf-8",
                        answer[1].getBytes(StandardCharsets.UTF_8));
            } else {
                sendText(exchange, 404, "ERR\tnot found\n");
            }
        } catch (RuntimeException e) {
            sendText(exchange, 500, "ERR\t" + e + "\n");
        } finally {
            exchange.close();
        }
    }

    private static void sendFile(HttpExchange exchange, Path file, String contentType) throws IOException {
        if (file == null || !Files.isRegularFile(file)) {
            sendText(exchange, 404, "ERR\tnot found\n");
            return;
        }
        send(exchange, 200, contentType, Files.readAllBytes(file));
    }

    private static void sendText(HttpExchange exchange, int code, String text) throws IOException {
        send(exchange, code, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        boolean head = "HEAD".equalsIgnoreCase(exchange.getRequestMethod());
        exchange.sendResponseHeaders(code, head ? -1 : body.length);
        if (!head) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> result = new HashMap<>();
        if (rawQuery == null || rawQuery.isEmpty()) {
            return result;
        }
        for (String pair : rawQuery.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                result.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            } catch (IllegalArgumentException e) {
                // a malformed escape: the parameter is left out
            }
        }
        return result;
    }

    /** In-memory leaderboard: users with ids and names, best score per user per identity+discipline. */
    private static final class Leaderboard {
        private final Map<Long, String> names = new HashMap<>();
        private final Map<String, Map<Long, long[]>> boards = new HashMap<>(); // user -> {score, order}
        private long nextId = 1;
        private long order = 0;

        /** Returns {status code, body}. */
        synchronized String[] call(String operation, Map<String, String> q) {
            switch (operation) {
                case "register": {
                    long id = parseLong(q.get("userid"));
                    String name = clean(q.get("name"));
                    if (id <= 0) {
                        id = nextId++;
                    } else if (id >= nextId) {
                        nextId = id + 1;
                    }
                    if (!name.isEmpty()) {
                        names.put(id, name);
                    } else if (!names.containsKey(id)) {
                        names.put(id, "Player " + id);
                    }
                    return ok("OK\t" + id + "\t" + names.get(id) + "\n");
                }
                case "changename": {
                    long id = parseLong(q.get("userid"));
                    String name = clean(q.get("name"));
                    if (!names.containsKey(id)) {
                        return error(404, "unknown user");
                    }
                    if (name.isEmpty()) {
                        return error(400, "empty name");
                    }
                    names.put(id, name);
                    return ok("OK\t" + name + "\n");
                }
                case "submit": {
                    long id = parseLong(q.get("userid"));
                    String key = boardKey(q);
                    long score;
                    try {
                        score = Long.parseLong(q.getOrDefault("score", "").trim());
                    } catch (NumberFormatException e) {
                        return error(400, "bad score");
                    }
                    if (!names.containsKey(id)) {
                        return error(404, "unknown user");
                    }
                    if (key == null) {
                        return error(400, "missing identity or discipline");
                    }
                    Map<Long, long[]> board = boards.computeIfAbsent(key, k -> new HashMap<>());
                    long[] best = board.get(id);
                    if (best == null || score > best[0]) {
                        board.put(id, new long[] {score, order++});
                    }
                    return ok("OK\t" + rankOf(ranked(board), id) + "\n");
                }
                case "scores": {
                    long id = parseLong(q.get("userid"));
                    String key = boardKey(q);
                    if (key == null) {
                        return error(400, "missing identity or discipline");
                    }
                    Map<Long, long[]> board = boards.getOrDefault(key, new HashMap<>());
                    List<Long> ranked = ranked(board);
                    StringBuilder body = new StringBuilder("OK\n");
                    int rank = rankOf(ranked, id);
                    body.append("ME\t").append(rank).append('\t')
                            .append(rank > 0 ? String.valueOf(board.get(id)[0]) : "").append('\t')
                            .append(names.getOrDefault(id, "")).append('\n');
                    for (int i = 0; i < ranked.size(); i++) {
                        long user = ranked.get(i);
                        body.append("ROW\t").append(i + 1).append('\t').append(user).append('\t')
                                .append(board.get(user)[0]).append('\t')
                                .append(names.getOrDefault(user, "")).append('\n');
                    }
                    body.append("END\n");
                    return ok(body.toString());
                }
                default:
                    return error(404, "unknown operation");
            }
        }

        private static String boardKey(Map<String, String> q) {
            String identity = q.getOrDefault("identity", "");
            String discipline = q.getOrDefault("discipline", "");
            if (identity.isEmpty() || discipline.isEmpty()) {
                return null;
            }
            return identity + "\n" + discipline;
        }

        private static List<Long> ranked(Map<Long, long[]> board) {
            List<Long> users = new ArrayList<>(board.keySet());
            users.sort((a, b) -> {
                long[] x = board.get(a);
                long[] y = board.get(b);
                if (x[0] != y[0]) {
                    return Long.compare(y[0], x[0]);
                }
                return Long.compare(x[1], y[1]);
            });
            return users;
        }

        private static int rankOf(List<Long> ranked, long id) {
            return ranked.indexOf(id) + 1;
        }

        private static long parseLong(String value) {
            try {
                return value == null ? 0 : Long.parseLong(value.trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        /** Names travel in tab-separated lines, so control characters become spaces. */
        private static String clean(String name) {
            if (name == null) {
                return "";
            }
            StringBuilder result = new StringBuilder();
            for (int i = 0; i < name.length(); i++) {
                char c = name.charAt(i);
                result.append(Character.isISOControl(c) ? ' ' : c);
            }
            return result.toString().trim();
        }

        private static String[] ok(String body) {
            return new String[] {"200", body};
        }

        private static String[] error(int code, String reason) {
            return new String[] {String.valueOf(code), "ERR\t" + reason + "\n"};
        }
    }
}
