// Stands in for the chat bot endpoints of the event server (EbApiEndpoint.live_authenticate and
// conversational_bot): issues and refreshes anonymous bot tokens, and answers queries from the event
// database the server serves (its bot actions, events and venues), replying in the conversational_bot
// JSON form.
package eventserver;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BotEndpoints {

    /** The event id of the sample app (R.string.pid). */
    public static final String DEFAULT_PID = "animeexpo";

    /** token -> anonymous id, refresh token -> anonymous id */
    private static final Map<String, String> sTokens = new HashMap<>();
    private static final Map<String, String> sRefreshTokens = new HashMap<>();

    public static void install(EventServer server) {
        install(server, DEFAULT_PID);
    }

    public static void install(EventServer server, String pid) {
        server.handle("/api/v2/" + pid + "/bot/authenticate", BotEndpoints::authenticate);
        server.handle("/api/v2/" + pid + "/bot/query", exchange -> query(exchange, server.getDatabase(pid)));
    }

    /** Forgets every token. */
    public static synchronized void reset() {
        sTokens.clear();
        sRefreshTokens.clear();
    }

    /** Makes every issued bot token invalid (refresh tokens stay valid), as when tokens expire. */
    public static synchronized void expireTokens() {
        sTokens.clear();
    }

    /** POST {"anonymous_id":..} logs in, POST {"refresh":..} refreshes; both need Basic auth. */
    private static void authenticate(HttpExchange exchange) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (!"POST".equals(exchange.getRequestMethod())) {
            reply(exchange, 405, "{\"error\":\"method not allowed\"}");
            return;
        }
        if (auth == null || !auth.startsWith("Basic ")) {
            reply(exchange, 401, "{\"error\":\"missing credentials\"}");
            return;
        }
        JSONObject body;
        try {
            String text = read(exchange.getRequestBody());
            body = new JSONObject(text.isEmpty() ? "{}" : text);
        } catch (JSONException e) {
            reply(exchange, 400, "{\"error\":\"bad body\"}");
            return;
        }
        String id;
        synchronized (BotEndpoints.class) {
            if (body.has("refresh")) {
                id = sRefreshTokens.remove(body.optString("refresh"));
                if (id == null) {
                    reply(exchange, 401, "{\"error\":\"invalid refresh token\"}");
                    return;
                }
            } else {
                id = body.optString("anonymous_id", "");
            }
            String token = UUID.randomUUID().toString();
            String refresh = UUID.randomUUID().toString();
            sTokens.put(token, id);
            sRefreshTokens.put(refresh, id);
            reply(exchange, 200, "{\"token\":\"" + token + "\",\"refresh\":\"" + refresh + "\"}");
        }
    }

    /** GET ?term=..&db_version=..[&token=..]; a token, or else an Authorization header, is needed. */
    private static void query(HttpExchange exchange, File database) throws IOException {
        Map<String, String> params = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        String token = params.get("token");
        boolean authorized;
        synchronized (BotEndpoints.class) {
            authorized = token != null ? sTokens.containsKey(token)
                    : exchange.getRequestHeaders().getFirst("Authorization") != null;
        }
        if (!authorized) {
            reply(exchange, 401, "{\"error\":\"invalid token\"}");
            return;
        }
        String term = params.get("term");
        if (term == null || term.trim().isEmpty()) {
            reply(exchange, 400, "{\"error\":\"missing term\"}");
            return;
        }
        try {
            Answer answer = find(term.toLowerCase(Locale.US), database);
            JSONObject meta = new JSONObject().put("type", answer.type).put("intent", answer.intent).put("query", term);
            JSONObject data = new JSONObject().put("text", answer.text);
            if (answer.results != null) {
                data.put("results", new JSONArray(answer.results));
            }
            reply(exchange, 200, new JSONObject().put("meta", meta).put("data", data).toString());
        } catch (JSONException e) {
            reply(exchange, 500, "{\"error\":\"bad answer\"}");
        }
    }

    /**
     * The answer from the served event database: the bot action (bot_intent_action) whose intent
     * names its object after a verb ("open_map": map) when the question holds that word; else the
     * events and venues with a word of the question in their names; else the fallback intent, on
     * which the app shows the bot's suggestions.
     */
    private static Answer find(String term, File database) throws JSONException {
        String[] words = term.split("[^\\p{L}\\p{N}]+");
        if (database != null) {
            SQLiteDatabase db = SQLiteDatabase.openDatabase(database.getPath(), null, SQLiteDatabase.OPEN_READONLY);
            try (Cursor actions = db.rawQuery("SELECT intent FROM bot_intent_action ORDER BY id", null)) {
                while (actions.moveToNext()) {
                    String object = actions.getString(0).substring(actions.getString(0).indexOf('_') + 1);
                    if (hasWord(words, object)) {
                        return new Answer("simple", actions.getString(0), "Here is the " + object + ".", null);
                    }
                }
                JSONArray results = new JSONArray();
                match(db, "event", words, results);
                match(db, "venue", words, results);
                if (results.length() > 0) {
                    return new Answer("compound", "find", "Here is what I found:", results.toString());
                }
            } finally {
                db.close();
            }
        }
        return new Answer("simple", "fallback", "Sorry, I did not understand that.", null);
    }

    /** Adds {"type":table,"serial":..} for each row whose name has a word (over 3 letters) of the question. */
    private static void match(SQLiteDatabase db, String table, String[] words, JSONArray results) throws JSONException {
        try (Cursor rows = db.rawQuery("SELECT serial, name FROM " + table + " ORDER BY serial", null)) {
            while (rows.moveToNext()) {
                for (String name : String.valueOf(rows.getString(1)).toLowerCase(Locale.US).split("[^\\p{L}\\p{N}]+")) {
                    if (name.length() > 3 && hasWord(words, name)) {
                        results.put(new JSONObject().put("type", table).put("serial", rows.getLong(0)));
                        break;
                    }
                }
            }
        }
    }

    /** A word equal to the keyword or its plural ("panel" matches "panels"). */
    private static boolean hasWord(String[] words, String keyword) {
        for (String word : words) {
            if (word.equals(keyword) || word.equals(keyword + "s")) {
                return true;
            }
        }
        return false;
    }

    private static void reply(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = in.read(chunk)) > 0) {
            buffer.write(chunk, 0, n);
        }
        return buffer.toString("UTF-8");
    }

    private static class Answer {
        final String type;
        final String intent;
        final String text;
        final String results;

        Answer(String type, String intent, String text, String results) {
            this.type = type;
            this.intent = intent;
            this.text = text;
            this.results = results;
        }
    }
}
