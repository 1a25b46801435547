// Stands in for the Elrozo analytics collection endpoint of the event server: it keeps every batch
// that com.elrozo.CloudService posts so a test can read it back.
package eventserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class AnalyticsEndpoints {

    public static final String EVENTS_PATH = "/elrozo/events";

    private static final List<String> sReceived = new ArrayList<>();

    public static void install(EventServer server) {
        server.handle(EVENTS_PATH, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                int code = 405;
                if ("POST".equals(exchange.getRequestMethod())) {
                    String body = read(exchange.getRequestBody());
                    synchronized (sReceived) {
                        sReceived.add(body);
                    }
                    code = 200;
                }
                byte[] reply = (code == 200 ? "{\"status\":\"ok\"}" : "{\"status\":\"method not allowed\"}")
                        .getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(code, reply.length);
                OutputStream out = exchange.getResponseBody();
                out.write(reply);
                out.close();
            }
        });
    }

    /**
     * @return The request bodies received so far (JSON {"events":[...]}), oldest first.
     */
    public static List<String> getReceived() {
        synchronized (sReceived) {
            return new ArrayList<>(sReceived);
        }
    }

    public static void clear() {
        synchronized (sReceived) {
            sReceived.clear();
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = in.read(chunk)) != -1) {
            buffer.write(chunk, 0, n);
        }
        return buffer.toString("UTF-8");
    }
}
