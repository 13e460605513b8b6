/*
 * Sends GET and POST calls to an integrator URL and maps the JSON answer onto an
 * IntegrationResponse. Both public methods use an internal method that builds the request and then
 * getIntegrationResponse, which sends it, requires status 200 and reads the body with Jackson.
 * callPost also requires the parsed response to report success, while callGet returns the response
 * for the caller to inspect. Each instance creates one HttpClient and one ObjectMapper and reuses
 * them for every call.
 */
package cz.talretro.server.doplnek;

import com.fasterxml.jackson.databind.ObjectMapper;

import cz.talretro.service.WSBusinessException;
import cz.talretro.service.w.impl.DoplnekBLImpl;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IntegrationHttpClient {

    private static final Logger LOG = LoggerFactory.getLogger(IntegrationHttpClient.class);

    private final HttpClient client;
    private final ObjectMapper mapper;

    public IntegrationHttpClient() {
        // Redirects follow the NORMAL policy, so a 3xx answer is followed instead of reported,
        // except a redirect from HTTPS to HTTP.
        this.client = HttpClient.newBuilder()
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();
        this.mapper = new ObjectMapper();
    }

    public void callPost(DoplnekBLImpl doplnekBL, String url) throws WSBusinessException {
        IntegrationResponse integrationResponse = callPostInternal(doplnekBL, url);
        // The response's error and technical error fill the message's two %p slots, in that order.
        if(!integrationResponse.isSuccess())
        {
            throw new WSBusinessException(doplnekBL.getMessage(
                "addonRegistrationFail",
                "Nebylo možné dokončit registraci u integrátora. Došlo k chybě %p.\nPodrobnosti o chybě: %p.",
                integrationResponse.getError(), integrationResponse.getTechnicalError()));
        }
    }

    public IntegrationResponse callGet(DoplnekBLImpl doplnekBL, String url) throws WSBusinessException {
        return callGetInternal(doplnekBL, url);
    }

    private IntegrationResponse callPostInternal(DoplnekBLImpl doplnekBL, String url) throws WSBusinessException {
        try {
            // Each call has a 10 second timeout, and the POST is sent with no body.
            HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .timeout(Duration.ofSeconds(10))
                .POST(HttpRequest.BodyPublishers.noBody())
                .header("Content-Type", "application/json")
                .build();

            return getIntegrationResponse(doplnekBL, request);
        } catch (Exception e) {
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            throw new WSBusinessException(e);
        }
    }

    private IntegrationResponse callGetInternal(DoplnekBLImpl doplnekBL, String url) throws WSBusinessException {
        try {
            HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .timeout(Duration.ofSeconds(10))
                .GET()
                .header("Content-Type", "application/json")
                .build();

            return getIntegrationResponse(doplnekBL, request);
        } catch (Exception e) {
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            throw new WSBusinessException(e);
        }
    }

    private IntegrationResponse getIntegrationResponse(DoplnekBLImpl doplnekBL, HttpRequest request) throws IOException, InterruptedException, WSBusinessException {
        HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
        String body = response.body();
        // Only exactly 200 counts as success, so 201 or 204 is handled like any other failure: it
        // is logged with the body and reported with the addonIntegrationError message.
        if(response.statusCode() != HttpURLConnection.HTTP_OK) {
            LOG.warn("Received unexpected HTTP response code {} from server {}: {}", response.statusCode(), response.uri(), body);
            throw new WSBusinessException(doplnekBL.getMessage(
                    "addonIntegrationError",
                    "Došlo k chybě při komunikaci s integrátorem.\nStatus kód: %p\nTělo odpovědi: %p.", response.statusCode(), body));
        }
        // The body must be JSON that fits IntegrationResponse; a mapping failure surfaces as an
        // IOException, which the calling method wraps.
        return mapper.readValue(body, IntegrationResponse.class);
    }
}
