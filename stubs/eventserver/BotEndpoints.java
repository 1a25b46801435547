// Stands in for the chat bot endpoints of the event server (EbApiEndpoint.live_authenticate and
// conversational_bot): issues and refreshes anonymous bot tokens, and answers queries from the bot
// answers it holds (keyword -> reply), replying in the conversational_bot JSON form.
package eventserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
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
    private static final List<Answer> sAnswers = new ArrayList<>();

    static {
        reset();
    }

    public static void install(EventServer server) {
        install(server, DEFAULT_PID);
    }

    public static void install(EventServer server, String pid) {
        server.handle("/api/v2/" + pid + "/bot/authenticate", BotEndpoints::authenticate);
        server.handle("/api/v2/" + pid + "/bot/query", BotEndpoints::query);
    }

    /**
     * Puts back the sample answers and forgets every token. The sample answers refer to event
     * serials 100 and 101 and venue serial 1 of the sample event database; the intents "open_map" and
     * "open_website" have bot_intent_action rows, "suggestion" and "fallback" are the app's
     * suggestion and fallback intents.
     */
    public static synchronized void reset() {
        sTokens.clear();
        sRefreshTokens.clear();
        sAnswers.clear();
        sAnswers.add(new Answer(new String[]{"help", "what can"}, "simple", "suggestion",
                "Here are some things you can ask me:", null));
        sAnswers.add(new Answer(new String[]{"map"}, "simple", "open_map", "Here is the map.", null));
        sAnswers.add(new Answer(new String[]{"website"}, "simple", "open_website", "Here is the Anime Expo website.", null));
        sAnswers.add(new Answer(new String[]{"panel", "event", "schedule"}, "compound", "find_events",
                "Here is what I found:", "[{\"type\":\"event\",\"serial\":100},{\"type\":\"event\",\"serial\":101}]"));
        sAnswers.add(new Answer(new String[]{"hall", "where"}, "compound", "find_places",
                "Here is the place:", "[{\"type\":\"venue\",\"serial\":1}]"));
        sAnswers.add(new Answer(new String[]{"hello", "hi"}, "simple", "greeting", "Hello! How can I help?", null));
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
    private static void query(HttpExchange exchange) throws IOException {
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
        Answer answer = find(term.toLowerCase(Locale.US));
        try {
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

    private static synchronized Answer find(String term) {
        String[] words = term.split("[^\\p{L}\\p{N}]+");
        for (Answer answer : sAnswers) {
            for (String keyword : answer.keywords) {
                if (keyword.contains(" ") ? term.contains(keyword) : hasWord(words, keyword)) {
                    return answer;
                }
            }
        }
        return new Answer(new String[0], "simple", "fallback", "Sorry, I did not understand that.", null);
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
        final String[] keywords;
        final String type;
        final String intent;
        final String text;
        final String results;

        Answer(String[] keywords, String type, String intent, String text, String results) {
            this.keywords = keywords;
            this.type = type;
            this.intent = intent;
            this.text = text;
            this.results = results;
        }
    }
}
