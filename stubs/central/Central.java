/*
 * Stand-in for the dispatch central that UbicacionService talks to, which can't be had here: the
 * JDK's HTTP server on 127.0.0.1. It accepts only the token it was started with (401 otherwise),
 * keeps each position it is sent, serves the ride its dispatcher side assigns as the driver's
 * current ride until it is ended, and refuses a disconnect with 409 while that ride is on.
 */
package central;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Central implements AutoCloseable {
    public final List<String> posiciones = new CopyOnWriteArrayList<>();
    public volatile boolean desconectado;
    private volatile JSONObject carrera;
    private final String token;
    private final HttpServer server;

    public Central(String token) throws IOException {
        this.token = token;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/conductor/", this::atender);
        server.start();
    }

    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Dispatcher side: assigns a ride to the driver. */
    public void asignar(String id, String origen, String destino) throws Exception {
        carrera = new JSONObject().put("id", id).put("origen", origen).put("destino", destino);
    }

    /** Dispatcher side: the ride in progress is over. */
    public void terminar() {
        carrera = null;
    }

    private void atender(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
        JSONObject ride = carrera;
        if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            responder(exchange, 401, "{\"error\":\"Sesión no válida\"}");
        } else if (route.equals("POST /conductor/ubicacion")) {
            posiciones.add(body);
            responder(exchange, 200, "{}");
        } else if (route.equals("GET /conductor/carrera")) {
            responder(exchange, ride == null ? 204 : 200, ride == null ? null : ride.toString());
        } else if (route.equals("POST /conductor/desconectar") && ride != null) {
            responder(exchange, 409, "{\"error\":" + JSONObject.quote("Tiene la carrera " + ride.optString("id") + " en curso.") + "}");
        } else if (route.equals("POST /conductor/desconectar")) {
            desconectado = true;
            responder(exchange, 200, "{}");
        } else {
            responder(exchange, 404, "{\"error\":\"No existe\"}");
        }
    }

    private static void responder(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, text == null ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
