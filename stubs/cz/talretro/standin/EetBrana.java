package cz.talretro.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the EET gateway (electronic registration of sales), as OdeslaniEETHelper calls it:
 * a form POST with kod, datVyst, eetTypK, sumCelkem, pkp and bkp, answered 2xx with the fiscal
 * code (FIK) as the body. A receipt missing one of the fields is refused with 400. The FIK is a
 * UUID derived from bkp and kod; receipts are remembered by bkp, so a repeated receipt gets the
 * same FIK. Listens on 127.0.0.1 only; port 0 takes a free port.
 */
public class EetBrana implements AutoCloseable {

    private static final Logger LOG = LoggerFactory.getLogger(EetBrana.class);

    private static final List<String> POVINNE = List.of("kod", "datVyst", "eetTypK", "sumCelkem", "pkp", "bkp");

    private final HttpServer server;
    private final Map<String, String> fikPodleBkp = new ConcurrentHashMap<>();

    public EetBrana(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::prijmi);
        server.start();
    }

    /**
     * @return address of the gateway, the value for the company parameter EET_URL
     */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private void prijmi(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            odpovez(exchange, 405, "Only POST");
            return;
        }
        Map<String, String> trzba = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                trzba.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        for (String pole : POVINNE) {
            if (trzba.getOrDefault(pole, "").isBlank()) {
                odpovez(exchange, 400, "Missing field " + pole);
                return;
            }
        }
        String fik = fikPodleBkp.computeIfAbsent(trzba.get("bkp"), bkp -> UUID.nameUUIDFromBytes(
                (bkp + "|" + trzba.get("kod")).getBytes(StandardCharsets.UTF_8)).toString());
        LOG.info("Trzba {} (BKP {}) prijata, FIK {}", trzba.get("kod"), trzba.get("bkp"), fik);
        odpovez(exchange, 200, fik);
    }

    private static void odpovez(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /**
     * Runs the gateway until the process ends: {@code EetBrana [port]}.
     */
    public static void main(String[] args) throws IOException {
        System.out.println(new EetBrana(args.length > 0 ? Integer.parseInt(args[0]) : 0).getUrl());
    }
}
