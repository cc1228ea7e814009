// Stand-in for the club's API server: a small HTTP server on loopback (the JDK's httpserver) at
// the port and path of the app's api_base_url setting. It records the geofence process log and the
// member's region events, and answers from the member's current region: an Exit of a region that
// the member is not in is refused with 409.
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ClubApiServer {
    public final List<JsonObject> log = new CopyOnWriteArrayList<>();
    public final List<String> events = new CopyOnWriteArrayList<>();
    private volatile String currentRegion;
    private final HttpServer server;
    private final Gson gson = new Gson();

    public ClubApiServer(String baseUrl) throws IOException {
        URI uri = URI.create(baseUrl);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), uri.getPort()), 0);
        server.createContext(uri.getPath() + "geofence/log", exchange -> answer(exchange, body -> {
            log.add(body);
            return 200;
        }));
        server.createContext(uri.getPath() + "member/region", exchange -> answer(exchange, this::memberRegion));
        server.start();
    }

    private synchronized int memberRegion(JsonObject body) {
        String region = body.get("regionId").getAsString();
        String event = body.get("event").getAsString();
        if (event.equals("Exit") && !region.equals(currentRegion)) {
            return 409;
        }
        currentRegion = event.equals("Enter") ? region : null;
        events.add(event + " " + region);
        return 200;
    }

    private interface Handler {
        int handle(JsonObject body);
    }

    private void answer(HttpExchange exchange, Handler handler) throws IOException {
        int status;
        try (InputStreamReader in = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
            status = handler.handle(gson.fromJson(in, JsonObject.class));
        } catch (RuntimeException e) {
            status = 400;
        }
        JsonObject result = new JsonObject();
        result.addProperty("success", status == 200);
        result.addProperty("message", status == 200 ? "ok" : status == 409 ? "member is not in that region" : "bad request");
        byte[] bytes = gson.toJson(result).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public void stop() {
        server.stop(0);
    }
}
