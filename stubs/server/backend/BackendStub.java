/*
 * STAND-IN: sostituisce il server backend dell'app, che qui non si può avere.
 * Piccolo server HTTP (com.sun.net.httpserver + Gson) su localhost, sulla porta che la risorsa
 * server_url indica. Tiene lo stato in memoria, caricato da stubs/data/backend-data.json, e calcola
 * ogni risposta da quello stato e dalla richiesta. Risposte: {"data": ...}, {"message": ...};
 * un errore è un 4xx con {"error": ...}. Con un messaggio di manutenzione impostato ogni endpoint
 * risponde 412 con quel messaggio.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendStub {

    static final Gson GSON = new Gson();

    /** Una richiesta già letta: parametri della query e del form, corpo JSON, gruppi del percorso. */
    public static class Request {
        public final String method;
        public final String path;
        public final Map<String, String> params = new LinkedHashMap<>();
        public final Map<String, String> headers = new LinkedHashMap<>();
        public JsonObject json;
        public Matcher match;

        Request(String method, String path) {
            this.method = method;
            this.path = path;
        }

        public String param(String name) {
            return params.get(name);
        }

        public String group(int i) {
            return match.group(i);
        }

        /** Il token che ServiceGenerator manda nell'header Authorization ("Bearer <token>"). */
        public String token() {
            String auth = headers.get("authorization");
            return auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : "";
        }
    }

    /** La risposta: stato HTTP, tipo e corpo. */
    public static class Reply {
        final int status;
        final String type;
        final String body;
        final String location;
        final byte[] bytes;

        Reply(int status, String type, String body, String location) {
            this(status, type, body, location, null);
        }

        Reply(int status, String type, String body, String location, byte[] bytes) {
            this.status = status;
            this.type = type;
            this.body = body;
            this.location = location;
            this.bytes = bytes;
        }
    }

    public interface Handler {
        Reply handle(Request request);
    }

    private static class Route {
        final String method;
        final Pattern pattern;
        final Handler handler;

        Route(String method, String regex, Handler handler) {
            this.method = method;
            this.pattern = Pattern.compile(regex);
            this.handler = handler;
        }
    }

    private static HttpServer server;
    private static final List<Route> ROUTES = new ArrayList<>();
    /** Lo stato del server; i test lo leggono e (solo loro) lo cambiano. */
    public static BackendState state;

    static void route(String method, String regex, Handler handler) {
        ROUTES.add(new Route(method, regex, handler));
    }

    static {
        route("GET", "api/v2/startup-check", r -> message("Benvenuto"));
        AdvRoutes.register();
        PageRoutes.register();
        AccountRoutes.register();
        TransportRoutes.register();
        ZoneRoutes.register();
        TicketRoutes.register();
        ShopRoutes.register();
        ParkingRoutes.register();
        SubscriptionRoutes.register();
        NewsRoutes.register();
        WifiRoutes.register();
    }

    /** Indirizzo di base di questo server, per i link che mette nelle risposte. */
    static String baseUrl() {
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    public static synchronized void start(int port) throws IOException {
        state = BackendState.load();
        // ogni sandbox di Robolectric carica la sua copia di questa classe: quella che tiene la
        // porta si ritrova dalle proprietà di sistema, che tutte condividono, e lascia il posto
        Object running = System.getProperties().get(SERVER_KEY);
        if (running != null && running == server) {
            return;
        }
        if (running instanceof HttpServer) {
            ((HttpServer) running).stop(0);
        }
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", BackendStub::serve);
        server.start();
        System.getProperties().put(SERVER_KEY, server);
    }

    private static final String SERVER_KEY = "backend.stub.server";

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            System.getProperties().remove(SERVER_KEY);
            server = null;
        }
    }

    private static void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            reply = dispatch(read(exchange));
        } catch (RuntimeException e) {
            reply = error(500, String.valueOf(e));
        }
        if (reply.location != null) {
            exchange.getResponseHeaders().add("Location", reply.location);
        }
        byte[] body = reply.bytes != null ? reply.bytes : reply.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", reply.type + (reply.bytes != null ? "" : "; charset=utf-8"));
        exchange.sendResponseHeaders(reply.status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Request read(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().replaceFirst("^/+", "");
        Request request = new Request(exchange.getRequestMethod(), path);
        exchange.getRequestHeaders().forEach((k, v) -> request.headers.put(k.toLowerCase(), v.get(0)));
        parseForm(exchange.getRequestURI().getRawQuery(), request.params);
        String body = readAll(exchange.getRequestBody());
        String type = request.headers.getOrDefault("content-type", "");
        if (type.contains("json") && !body.isEmpty()) {
            request.json = new JsonParser().parse(body).getAsJsonObject();
        } else {
            parseForm(body, request.params);
        }
        return request;
    }

    static Reply dispatch(Request request) {
        if (state.maintenance != null) {
            return error(412, state.maintenance);
        }
        for (Route route : ROUTES) {
            Matcher m = route.pattern.matcher(request.path);
            if (route.method.equals(request.method) && m.matches()) {
                request.match = m;
                return route.handler.handle(request);
            }
        }
        return error(404, "Risorsa non trovata: " + request.path);
    }

    private static void parseForm(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    // --- risposte ---

    static Reply json(int status, JsonElement body) {
        return new Reply(status, "application/json", GSON.toJson(body), null);
    }

    static Reply data(Object data) {
        JsonObject body = new JsonObject();
        body.add("data", GSON.toJsonTree(data));
        return json(200, body);
    }

    static Reply message(String message) {
        JsonObject body = new JsonObject();
        body.addProperty("message", message);
        return json(200, body);
    }

    static Reply error(int status, String message) {
        JsonObject body = new JsonObject();
        body.addProperty("error", message);
        return json(status, body);
    }

    /** Un rifiuto che l'app legge da una risposta riuscita: stato 200 con {"error": ...}. */
    static Reply refusal(String error) {
        JsonObject body = new JsonObject();
        body.addProperty("error", error);
        return json(200, body);
    }

    static Reply page(String title, String html) {
        return new Reply(200, "text/html", "<html><head><title>" + title + "</title></head><body>" + html + "</body></html>", null);
    }

    static Reply png(byte[] image) {
        return new Reply(200, "image/png", null, null, image);
    }

    static Reply redirect(String location) {
        return new Reply(302, "text/plain", "", location);
    }

    static JsonObject readJson(String resource) {
        InputStream in = BackendStub.class.getResourceAsStream(resource);
        return new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
    }
}
