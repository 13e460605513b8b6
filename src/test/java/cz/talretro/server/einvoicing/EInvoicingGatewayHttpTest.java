/*
 * Starts a JDK HttpServer on loopback that answers every path with one fixed status and body, and
 * gives EInvoicingGatewayHttp a supplier of its URL. The tests check how the gateway's error
 * bodies turn into an EInvoicingGatewayException reason and rejected field. The server is stopped
 * after each test.
 */
package cz.talretro.server.einvoicing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import cz.talretro.api.einvoicing.EInvoicingGatewayException;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Chyby brany e-fakturace se prevadeji na EInvoicingGatewayException s duvodem a odmitnutym polem.
 */
class EInvoicingGatewayHttpTest {

    private HttpServer server;

    private EInvoicingGatewayHttp gatewayAnswering(int status, String body) throws Exception {
        // Port 0 lets the system choose a free port; the real port is read from the address after
        // start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The declared content length must equal the byte count of the UTF-8 body.
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        return new EInvoicingGatewayHttp(() -> url);
    }

    @AfterEach
    void stop() {
        // The server is null when a test failed before gatewayAnswering ran.
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    void rejectedRequestCarriesReasonAndField() throws Exception {
        // Status 400 with error invalid_request and an errors entry naming vatId must give
        // REQUEST_REJECTED, field vatId, and a message containing "HTTP 400".
        EInvoicingGatewayHttp http = gatewayAnswering(400,
                "{\"error\":\"invalid_request\",\"errors\":[{\"field\":\"vatId\"}]}");

        EInvoicingGatewayException ex = assertThrows(EInvoicingGatewayException.class,
                () -> http.post("clients", "a=b", EInvoicingGatewayHttp.FORM_CONTENT_TYPE, Map.of()));

        assertEquals(EInvoicingGatewayException.Reason.REQUEST_REJECTED, ex.getReason());
        assertEquals("vatId", ex.getRejectedField());
        assertTrue(ex.getMessage().contains("HTTP 400"), ex.getMessage());
    }

    @Test
    void unauthorizedClientTakesFieldFromDetail() throws Exception {
        // Status 401 with unauthorized_client and no errors array must still yield vatId, taken
        // from the detail text.
        EInvoicingGatewayHttp http = gatewayAnswering(401,
                "{\"error\":\"unauthorized_client\",\"detail\":\"Registration requires vatId\"}");

        EInvoicingGatewayException ex = assertThrows(EInvoicingGatewayException.class,
                () -> http.get("clients/1", Map.of()));

        assertEquals(EInvoicingGatewayException.Reason.NOT_AUTHORIZED, ex.getReason());
        assertEquals("vatId", ex.getRejectedField());
    }
}
