// Stands in for the multi-event catalog of the event server: GET /catalog/CID/events answers the
// client's events (a plain array, or {"featured":[...],"events":[...]} once some are featured) and
// GET /catalog/CID/categories answers {"categories":[...]}, from the events and categories added.
package eventserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CatalogEndpoints {

    public static final String PATH = "/catalog/";

    private final Map<String, List<Map<String, Object>>> mFeatured = new ConcurrentHashMap<>();
    private final Map<String, List<Map<String, Object>>> mEvents = new ConcurrentHashMap<>();
    private final Map<String, List<Map<String, Object>>> mCategories = new ConcurrentHashMap<>();

    public static CatalogEndpoints install(EventServer server) {
        CatalogEndpoints catalog = new CatalogEndpoints();
        server.handle(PATH, catalog::handle);
        return catalog;
    }

    /** An event of the client's catalog: its fields as the catalog sends them (id, title, start_date, ...). */
    public void addEvent(String cid, boolean featured, Map<String, Object> fields) {
        (featured ? mFeatured : mEvents).computeIfAbsent(cid, k -> new ArrayList<>()).add(new LinkedHashMap<>(fields));
    }

    public void addCategory(String cid, int id, String name) {
        Map<String, Object> category = new LinkedHashMap<>();
        category.put("id", id);
        category.put("name", name);
        mCategories.computeIfAbsent(cid, k -> new ArrayList<>()).add(category);
    }

    private void handle(HttpExchange ex) throws IOException {
        String[] parts = ex.getRequestURI().getPath().substring(PATH.length()).split("/");
        String cid = parts[0];
        String feed = parts.length > 1 ? parts[1] : "";
        List<Map<String, Object>> featured = mFeatured.getOrDefault(cid, new ArrayList<>());
        List<Map<String, Object>> events = mEvents.getOrDefault(cid, new ArrayList<>());
        if (!"GET".equals(ex.getRequestMethod()) || featured.isEmpty() && events.isEmpty()) {
            send(ex, 404, "{\"error_code\":4004}");
        } else if (feed.equals("events")) {
            send(ex, 200, featured.isEmpty() ? array(events)
                    : "{\"featured\":" + array(featured) + ",\"events\":" + array(events) + "}");
        } else if (feed.equals("categories")) {
            send(ex, 200, "{\"categories\":" + array(mCategories.getOrDefault(cid, new ArrayList<>())) + "}");
        } else {
            send(ex, 404, "{\"error_code\":4004}");
        }
    }

    private static String array(List<Map<String, Object>> objects) {
        StringBuilder json = new StringBuilder("[");
        for (Map<String, Object> object : objects) {
            json.append(json.length() > 1 ? "," : "").append(object(object));
        }
        return json.append(']').toString();
    }

    /** A field map as a JSON object; a nested map (e.g. "store_links", "extra") as a nested object. */
    @SuppressWarnings("unchecked")
    private static String object(Map<String, Object> object) {
        StringBuilder json = new StringBuilder("{");
        for (Map.Entry<String, Object> field : object.entrySet()) {
            json.append(json.length() > 1 ? "," : "").append(quote(field.getKey())).append(':');
            Object value = field.getValue();
            json.append(value == null ? "null" : value instanceof Map ? object((Map<String, Object>) value)
                    : value instanceof Number || value instanceof Boolean ? value.toString() : quote(value.toString()));
        }
        return json.append('}').toString();
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void send(HttpExchange ex, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
