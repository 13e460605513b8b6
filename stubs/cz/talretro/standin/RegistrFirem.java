package cz.talretro.standin;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the company registry, as AdresarBLImpl calls it: {@code GET {url}/{ic}} answers
 * JSON with the company's {@code nazev}, 404 for an IC the registry does not know. The registry
 * holds the companies given to it (IC to name). Listens on 127.0.0.1 only; port 0 takes a free port.
 */
public class RegistrFirem implements AutoCloseable {

    private final HttpServer server;
    private final Map<String, String> firmy;

    /**
     * @param firmy names of the registered companies by IC
     */
    public RegistrFirem(Map<String, String> firmy, int port) throws IOException {
        this.firmy = Map.copyOf(firmy);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::odpovez);
        server.start();
    }

    /**
     * @return address of the registry, the value for the company parameter ADRESAR_REGISTR_URL
     */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void odpovez(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String nazev = firmy.get(path.substring(path.lastIndexOf('/') + 1));
        int status = !"GET".equals(exchange.getRequestMethod()) ? 405 : nazev == null ? 404 : 200;
        byte[] body = status == 200 ? new ObjectMapper().writeValueAsBytes(Map.of("nazev", nazev))
                : ("{\"error\":" + status + "}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /**
     * Runs the registry until the process ends: {@code RegistrFirem port ic=nazev ...}.
     */
    public static void main(String[] args) throws IOException {
        Map<String, String> firmy = new HashMap<>();
        for (int i = 1; i < args.length; i++) {
            firmy.put(args[i].substring(0, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));
        }
        System.out.println(new RegistrFirem(firmy, args.length > 0 ? Integer.parseInt(args[0]) : 0).getUrl());
    }
}
