package cz.talretro.standin;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the addon store and the integrator of its addons, as AddonStoreServiceImpl and
 * IntegrationHttpClient call them. The store knows the addons given to it (id, kind, with or
 * without a configuration page), all run by partner 1: {@code GET /addons/{id}} and
 * {@code GET /partners/1} answer JSON whose URL templates point at this server's integrator.
 * The integrator answers the POSTs of the templates with {@code {"success": ...}}: {@code register}
 * keeps the shared secret of the integration, {@code activate} needs the API user and its
 * secret and records the addon, {@code pause}, {@code unpause} and {@code deactivate} succeed for
 * an activated addon only. {@code GET /integrator/podpis?addonId=&callbackUrl=} signs a redirect
 * link as the integrator does: HMAC-SHA256 of {@code addonId|callbackUrl} with the secret, hex.
 * Listens on 127.0.0.1 only; port 0 takes a free port.
 */
public class DoplnkyObchod implements AutoCloseable {

    private final HttpServer server;
    private final Map<Integer, String> druhy;
    private final Set<Integer> sKonfiguraci;
    private final Map<String, String> tajemstviIntegraci = new ConcurrentHashMap<>();
    private final Map<String, String> integraceDoplnku = new ConcurrentHashMap<>();

    /**
     * @param druhy kinds of the addons by their id, e.g. {@code integration}
     * @param sKonfiguraci the addons that have a configuration page
     */
    public DoplnkyObchod(Map<Integer, String> druhy, Set<Integer> sKonfiguraci, int port) throws IOException {
        this.druhy = Map.copyOf(druhy);
        this.sKonfiguraci = Set.copyOf(sKonfiguraci);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::odpovez);
        server.start();
    }

    /**
     * @return address of the store, the value for the company parameter DOPLNKY_OBCHOD_URL
     */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void odpovez(HttpExchange exchange) throws IOException {
        String[] cesta = exchange.getRequestURI().getPath().split("/");
        Map<String, String> q = parametry(exchange.getRequestURI().getRawQuery());
        String akce = cesta.length == 3 ? cesta[1] + "/" + exchange.getRequestMethod() : "";
        Object odpoved;
        switch (akce) {
            case "addons/GET":
                odpoved = doplnek(cesta[2]);
                break;
            case "partners/GET":
                odpoved = "1".equals(cesta[2]) ? Map.of("id", 1, "name", "Integrátor",
                        "registerUrl", getUrl() + "/integrator/register?integrationId={integrationId}&authToken={authToken}")
                        : null;
                break;
            case "integrator/POST":
                odpoved = integrator(cesta[2], q);
                break;
            case "integrator/GET":
                String tajemstvi = "podpis".equals(cesta[2]) && q.containsKey("addonId")
                        ? tajemstviIntegraci.get(integraceDoplnku.getOrDefault(q.get("addonId"), "")) : null;
                odpoved = tajemstvi == null ? null : podpis(tajemstvi, q.get("addonId") + "|" + q.get("callbackUrl"));
                break;
            default:
                odpoved = null;
        }
        byte[] body = odpoved == null ? "{\"error\":404}".getBytes(StandardCharsets.UTF_8)
                : odpoved instanceof String ? ((String) odpoved).getBytes(StandardCharsets.UTF_8)
                : new ObjectMapper().writeValueAsBytes(odpoved);
        exchange.getResponseHeaders().set("Content-Type", odpoved instanceof String ? "text/plain" : "application/json");
        exchange.sendResponseHeaders(odpoved == null ? 404 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private Map<String, Object> doplnek(String id) {
        String druh = id.matches("\\d+") ? druhy.get(Integer.valueOf(id)) : null;
        if (druh == null) {
            return null;
        }
        String integrator = getUrl() + "/integrator/";
        Map<String, Object> doplnek = new LinkedHashMap<>();
        doplnek.put("id", Integer.valueOf(id));
        doplnek.put("partnerId", 1);
        doplnek.put("name", "Doplněk " + id);
        doplnek.put("kind", druh);
        doplnek.put("activateUrl", integrator + "activate?addonId={addonId}&integrationId={integrationId}"
                + "&apiUser={apiUser}&apiUserSecret={apiUserSecret}&companyUrl={companyUrl}&bankId={bankId}");
        doplnek.put("configUrl", sKonfiguraci.contains(Integer.valueOf(id))
                ? integrator + "config?addonId={addonId}&callbackUrl={callbackUrl}" : null);
        for (String akce : new String[] {"pause", "unpause", "deactivate", "status"}) {
            doplnek.put(akce + "Url", integrator + akce + "?addonId={addonId}");
        }
        return doplnek;
    }

    private Map<String, Object> integrator(String akce, Map<String, String> q) {
        String chyba = null;
        String doplnek = q.get("addonId");
        if ("register".equals(akce)) {
            if (q.containsKey("integrationId") && q.containsKey("authToken")) {
                tajemstviIntegraci.put(q.get("integrationId"), q.get("authToken"));
            } else {
                chyba = "registrace bez integrationId nebo authToken";
            }
        } else if ("activate".equals(akce)) {
            if (doplnek == null || !q.containsKey("apiUser") || !q.containsKey("apiUserSecret")) {
                chyba = "aktivace bez addonId, apiUser nebo apiUserSecret";
            } else {
                integraceDoplnku.put(doplnek, q.getOrDefault("integrationId", ""));
            }
        } else if (!Set.of("pause", "unpause", "deactivate").contains(akce)) {
            return null;
        } else if (doplnek == null || !integraceDoplnku.containsKey(doplnek)) {
            chyba = "doplněk " + doplnek + " není aktivován";
        } else if ("deactivate".equals(akce)) {
            integraceDoplnku.remove(doplnek);
        }
        Map<String, Object> odpoved = new HashMap<>();
        odpoved.put("success", chyba == null);
        if (chyba != null) {
            odpoved.put("error", chyba);
            odpoved.put("technicalError", akce + " " + q);
        }
        return odpoved;
    }

    private static String podpis(String tajemstvi, String zprava) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(tajemstvi.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return HexFormat.of().formatHex(mac.doFinal(zprava.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Parameters of the query; an empty value counts as missing. */
    private static Map<String, String> parametry(String query) {
        Map<String, String> q = new HashMap<>();
        for (String par : query == null ? new String[0] : query.split("&")) {
            int eq = par.indexOf('=');
            if (eq > 0 && eq < par.length() - 1) {
                q.put(par.substring(0, eq), URLDecoder.decode(par.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /**
     * Runs the store until the process ends: {@code DoplnkyObchod port id=kind[,config] ...}, e.g.
     * {@code DoplnkyObchod 5520 7=integration 8=integration,config}.
     */
    public static void main(String[] args) throws IOException {
        Map<Integer, String> druhy = new HashMap<>();
        Set<Integer> sKonfiguraci = new HashSet<>();
        for (int i = 1; i < args.length; i++) {
            String[] d = args[i].split("[=,]");
            druhy.put(Integer.valueOf(d[0]), d[1]);
            if (d.length > 2 && "config".equals(d[2])) {
                sKonfiguraci.add(Integer.valueOf(d[0]));
            }
        }
        System.out.println(new DoplnkyObchod(druhy, sKonfiguraci, args.length > 0 ? Integer.parseInt(args[0]) : 0).getUrl());
    }
}
