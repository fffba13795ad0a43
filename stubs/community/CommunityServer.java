// Stand-in for the game's community server, which is not rebuilt here. It keeps users, PINs, scores,
// ratings and recommendations in memory while it runs and answers each post from what it was sent.
// Start: java -cp target/classes community.CommunityServer [PORT]   (after mvn compile; default port 18043)
//
// A post is: int version (1), UTF command, its arguments. The caller is named by the request headers
// Nickname and PIN, which the client sends once it has registered. Every answer starts with an int
// status, > 0 for success.
package community;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class CommunityServer {

    public final Map<String, String> pins = new LinkedHashMap<>();
    public final Map<String, List<Integer>> scores = new LinkedHashMap<>();
    public final Map<String, Integer> bestRanks = new LinkedHashMap<>();
    public final Map<String, String> lastPlays = new LinkedHashMap<>();
    public final Map<String, Integer> ratings = new LinkedHashMap<>();
    public final Map<String, Set<String>> recommended = new LinkedHashMap<>();
    private final HttpServer http;

    public CommunityServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        CommunityServer server = new CommunityServer(args.length > 0 ? Integer.parseInt(args[0]) : 18043);
        System.out.println("Community stand-in listening on http://127.0.0.1:" + server.port() + "/community");
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try (DataInputStream in = new DataInputStream(exchange.getRequestBody())) {
            String caller = exchange.getRequestHeaders().getFirst("Nickname");
            String pin = exchange.getRequestHeaders().getFirst("PIN");
            if (caller != null && !(pins.containsKey(caller) && pins.get(caller).equals(pin == null ? "" : pin))) {
                caller = null;
            }
            String command = in.readInt() == 1 ? in.readUTF() : "";
            System.out.println(command + " from " + caller);
            switch (command) {
                case "M7RegisterUser" -> register(in.readUTF().trim(), in.readUTF().trim(), out);
                case "M7SubmitHighScore" -> submitScore(caller, in.readInt(), out);
                case "M7SubmitRating" -> rate(caller, in.readInt(), out);
                case "M7GetHighScores" -> highScores(caller, in.readInt(), in.readInt(), out);
                case "M7RecommendGame" -> recommend(caller, out);
                case "M7GetUserStats" -> userStats(caller, in.readUTF(), out);
                default -> out.writeInt(-1);
            }
        } catch (IOException e) {
            bytes.reset();
            out.writeInt(-1);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, bytes.size());
        try (OutputStream body = exchange.getResponseBody()) {
            bytes.writeTo(body);
        }
    }

    private void register(String nick, String pin, DataOutputStream out) throws IOException {
        if (nick.isEmpty()) {
            out.writeInt(-2);
            out.writeUTF("Please enter a nickname.");
        } else if (pins.containsKey(nick)) {
            out.writeInt(-3);
            out.writeUTF("The nickname " + nick + " is already taken. Please choose another one.");
        } else {
            pins.put(nick, pin);
            scores.put(nick, new ArrayList<>());
            out.writeInt(1);
            out.writeUTF("Welcome " + nick + "! You are player " + pins.size() + " of the community.");
        }
    }

    private void submitScore(String caller, int score, DataOutputStream out) throws IOException {
        if (caller == null) {
            out.writeInt(-1);
            out.writeUTF("Please register a nickname first.");
            return;
        }
        scores.get(caller).add(score);
        lastPlays.put(caller, new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
        int rank = table().indexOf(caller) + 1;
        if (!bestRanks.containsKey(caller) || rank < bestRanks.get(caller)) {
            bestRanks.put(caller, rank);
        }
        out.writeInt(1);
        out.writeUTF("Score " + score + " posted for " + caller + ". Your rank: " + rank + ".");
    }

    private void rate(String caller, int rating, DataOutputStream out) throws IOException {
        if (rating < 1 || rating > 10) {
            out.writeInt(-1);
            return;
        }
        ratings.put(caller != null ? caller : "guest " + (ratings.size() + 1), rating);
        out.writeInt(rating);
    }

    private void highScores(String caller, int first, int count, DataOutputStream out) throws IOException {
        List<String> table = table();
        int end = Math.min(table.size(), first + count);
        out.writeInt(1);
        out.writeInt(Math.max(0, end - first));
        out.writeInt(table.indexOf(caller) + 1);
        for (int i = first; i < end; i++) {
            out.writeInt(i + 1);
            out.writeInt(best(table.get(i)));
            out.writeUTF(table.get(i));
        }
    }

    private void recommend(String caller, DataOutputStream out) throws IOException {
        if (caller == null) {
            out.writeInt(-1);
            return;
        }
        Set<String> names = recommended.computeIfAbsent(caller, k -> new LinkedHashSet<>());
        names.addAll(pins.keySet());
        names.remove(caller);
        out.writeInt(1);
        out.writeInt(names.size());
        for (String name : names) {
            out.writeUTF(name);
        }
    }

    private void userStats(String caller, String user, DataOutputStream out) throws IOException {
        String who = user.isEmpty() ? caller : user;
        if (who == null || !pins.containsKey(who)) {
            out.writeInt(-1);
            return;
        }
        List<Integer> played = scores.get(who);
        out.writeInt(1);
        if (played.isEmpty()) {
            out.writeInt(0);
            return;
        }
        long sum = 0;
        for (int s : played) {
            sum += s;
        }
        out.writeInt(5);
        out.writeUTF("avgScore");
        out.writeUTF(String.valueOf(sum / played.size()));
        out.writeUTF("bestRank");
        out.writeUTF(String.valueOf(bestRanks.get(who)));
        out.writeUTF("lastPlay");
        out.writeUTF(lastPlays.get(who));
        out.writeUTF("highScore");
        out.writeUTF(String.valueOf(best(who)));
        out.writeUTF("gamesPlayed");
        out.writeUTF(String.valueOf(played.size()));
    }

    // Players with a score, best first; a tie keeps the order they registered in.
    private List<String> table() {
        List<String> table = new ArrayList<>();
        for (String nick : scores.keySet()) {
            if (!scores.get(nick).isEmpty()) {
                table.add(nick);
            }
        }
        table.sort((a, b) -> best(b) - best(a));
        return table;
    }

    private int best(String nick) {
        int best = Integer.MIN_VALUE;
        for (int s : scores.get(nick)) {
            best = Math.max(best, s);
        }
        return best;
    }
}
