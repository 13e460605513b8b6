/*
 * Every gateway call follows the same path. uriOf joins the current base URL with the path,
 * requestTo adds the timeout and the JSON Accept header, the caller adds its own headers, send
 * runs the request on the shared client, and readResponse turns the answer into a JsonNode.
 * Transport errors and interruptions become UNAVAILABLE. A non-2xx status goes through failure,
 * which parses the problem body, maps its code to a Reason through CODE_REASONS and extracts the
 * rejected field. getJson is the only method where one error answer, a 404 with the
 * client-not-found code, becomes an empty result instead of an exception.
 */
package cz.talretro.server.einvoicing;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import cz.talretro.api.einvoicing.EInvoicingGatewayException;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HTTP communication with the e-invoicing gateway: building request URIs, issuing
 * them and translating every response — success or failure — into the {@link JsonNode}
 * or {@link EInvoicingGatewayException} the rest of the client works with.
 *
 * <p>All calls share one {@link HttpClient}.</p>
 */
class EInvoicingGatewayHttp {

    /** Content type for the gateway requests that carry a form-encoded body. */
    static final String FORM_CONTENT_TYPE = "application/x-www-form-urlencoded";

    private static final Logger LOG = LoggerFactory.getLogger(EInvoicingGatewayHttp.class);
    /**
     * Serves as the shared client's connect timeout and as the per-request timeout for every call
     * except getJson and the postJson overload that takes its own timeout.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(10);
    // Shorter timeout for the probing GET in getJson
    private static final Duration READ_TIMEOUT = Duration.ofSeconds(3);
    private static final String JSON_CONTENT_TYPE = "application/json";
    /**
     * Static, so one client and its connections serve every instance. Its connect timeout applies
     * on top of each request's own timeout.
     */
    private static final HttpClient HTTP_CLIENT = HttpClient.newBuilder()
        .followRedirects(HttpClient.Redirect.NORMAL)
        .connectTimeout(TIMEOUT)
        .build();

    // Gateway problem codes whose meaning this client relies on
    private static final String CODE_PREFIX = "ABRA-EINVOICING-";

    /**
     * Kept as a separate constant because getJson compares against it directly; everywhere else
     * this code surfaces as CLIENT_NOT_REGISTERED through CODE_REASONS.
     */
    private static final String CLIENT_NOT_FOUND_CODE = "ABRA-EINVOICING-CLIENT-001";

    /**
     * Reads the rejected field off a problem detail ending in {@code requires <field>},
     * used when the problem carries no {@code errors[].field}.
     */
    private static final Pattern REQUIRED_FIELD = Pattern.compile("requires (\\S+)$");

    /**
     * Map.ofEntries builds an immutable map and throws IllegalArgumentException on a repeated key
     * while the class initializes, so each code may appear only once. Several codes may share one
     * Reason.
     */
    private static final Map<String, EInvoicingGatewayException.Reason> CODE_REASONS = Map.ofEntries(
        Map.entry("ABRA-EINVOICING-AUTH-002", EInvoicingGatewayException.Reason.NOT_AUTHORIZED),
        Map.entry("ABRA-EINVOICING-AUTH-003", EInvoicingGatewayException.Reason.ACCESS_TOKEN_REJECTED),
        Map.entry("ABRA-EINVOICING-AUTH-004", EInvoicingGatewayException.Reason.NOT_AUTHORIZED),
        Map.entry("ABRA-EINVOICING-INSTANCE-001", EInvoicingGatewayException.Reason.REQUEST_REJECTED),
        Map.entry("ABRA-EINVOICING-INSTANCE-002", EInvoicingGatewayException.Reason.NOT_AUTHORIZED),
        Map.entry("ABRA-EINVOICING-INSTANCE-003", EInvoicingGatewayException.Reason.NOT_AUTHORIZED),
        Map.entry("ABRA-EINVOICING-INSTANCE-005", EInvoicingGatewayException.Reason.NOT_AUTHORIZED),
        Map.entry("ABRA-EINVOICING-INSTANCE-006", EInvoicingGatewayException.Reason.UNAVAILABLE),
        Map.entry("ABRA-EINVOICING-INSTANCE-008", EInvoicingGatewayException.Reason.NOT_AUTHORIZED),
        Map.entry("ABRA-EINVOICING-REQUEST-001", EInvoicingGatewayException.Reason.REQUEST_REJECTED),
        Map.entry(CLIENT_NOT_FOUND_CODE, EInvoicingGatewayException.Reason.CLIENT_NOT_REGISTERED),
        Map.entry("ABRA-EINVOICING-CLIENT-002", EInvoicingGatewayException.Reason.CLIENT_NOT_REGISTERED),
        Map.entry("ABRA-EINVOICING-CLIENT-003", EInvoicingGatewayException.Reason.CLIENT_ALREADY_REGISTERED),
        Map.entry("ABRA-EINVOICING-CLIENT-004", EInvoicingGatewayException.Reason.REQUEST_REJECTED),
        Map.entry("ABRA-EINVOICING-CLIENT-005", EInvoicingGatewayException.Reason.REQUEST_REJECTED),
        Map.entry("ABRA-EINVOICING-CLIENT-006", EInvoicingGatewayException.Reason.REQUEST_REJECTED),
        Map.entry("ABRA-EINVOICING-CLIENT-008", EInvoicingGatewayException.Reason.REQUEST_REJECTED),
        Map.entry("ABRA-EINVOICING-CLIENT-009", EInvoicingGatewayException.Reason.CLIENT_NOT_REGISTERED),
        Map.entry("ABRA-EINVOICING-CLIENT-010", EInvoicingGatewayException.Reason.CLIENT_ALREADY_REGISTERED),
        Map.entry("ABRA-EINVOICING-INBOX-001", EInvoicingGatewayException.Reason.NOT_FOUND),
        Map.entry("ABRA-EINVOICING-INBOX-003", EInvoicingGatewayException.Reason.UNAVAILABLE),
        Map.entry("ABRA-EINVOICING-SEND-003", EInvoicingGatewayException.Reason.DOCUMENT_CONFLICT),
        Map.entry("ABRA-EINVOICING-SEND-004", EInvoicingGatewayException.Reason.DOCUMENT_INCOMPLETE),
        Map.entry("ABRA-EINVOICING-SEND-005", EInvoicingGatewayException.Reason.DOCUMENT_NOT_FOUND),
        Map.entry("ABRA-EINVOICING-SEND-006", EInvoicingGatewayException.Reason.REQUEST_REJECTED),
        Map.entry("ABRA-EINVOICING-SEND-010", EInvoicingGatewayException.Reason.QUOTA_EXCEEDED),
        Map.entry("ABRA-EINVOICING-PROVIDER-001", EInvoicingGatewayException.Reason.UNAVAILABLE),
        Map.entry("ABRA-EINVOICING-INTERNAL-001", EInvoicingGatewayException.Reason.UNAVAILABLE));

    /**
     * One mapper per instance, used to serialize request bodies and to parse both success and
     * error bodies.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();
    /**
     * Read again on every call through uriOf, so a changed base URL applies to the next request
     * without rebuilding this object.
     */
    private final Supplier<String> baseUrl;

    EInvoicingGatewayHttp(final Supplier<String> baseUrl) {
        this.baseUrl = baseUrl;
    }

    String uriOf(final String path) {
        // The trailing slash decides how resolve joins the two parts. A base of host/api becomes
        // host/api/, and resolving v1/items then gives host/api/v1/items. Without the slash,
        // resolve would replace the api segment and give host/v1/items. A path that starts with a
        // slash replaces the whole base path either way.
        return URI.create(StringUtils.appendIfMissing(baseUrl.get(), "/")).resolve(path).toString();
    }

    /**
     * A GET with a short timeout. A 404 carrying the client-not-found problem code reads
     * into an empty Optional; any other failure fails as a gateway-call failure.
     */
    Optional<JsonNode> getJson(final String pathAndQuery, final Map<String, String> headers)
        throws EInvoicingGatewayException {
        final var builder = requestTo(pathAndQuery, READ_TIMEOUT).GET();
        headers.forEach(builder::header);
        final var response = send(builder.build(), pathAndQuery);
        // errorBody returns an empty object for a blank or unparseable body, so the code reads as
        // an empty string and the check fails. Any such 404, or a 404 with a different code, goes
        // on to readResponse and is thrown as a failure.
        if (response.statusCode() == 404
            && CLIENT_NOT_FOUND_CODE.equals(errorBody(response.body()).path("code").asText())) {
            LOG.debug("E-invoicing gateway does not know {}", pathAndQuery);
            return Optional.empty();
        }
        return Optional.of(readResponse(pathAndQuery, response));
    }

    /** Posts {@code body} as a JSON document and returns the JSON response. */
    JsonNode postJson(final String path, final Object body, final Map<String, String> headers)
        throws EInvoicingGatewayException {
        return postJson(path, body, headers, TIMEOUT);
    }

    /** As {@link #postJson(String, Object, Map)}, with its own timeout. */
    JsonNode postJson(final String path, final Object body, final Map<String, String> headers,
        final Duration timeout) throws EInvoicingGatewayException {
        try {
            // JsonProcessingException extends IOException, so a body that cannot be serialized is
            // reported as REQUEST_REJECTED and no request is sent.
            return post(path, objectMapper.writeValueAsString(body), JSON_CONTENT_TYPE, headers, timeout);
        } catch (IOException e) {
            throw new EInvoicingGatewayException(EInvoicingGatewayException.Reason.REQUEST_REJECTED,
                "Request body for " + path + " could not be serialized", e);
        }
    }

    /** A GET whose response must be a JSON document. */
    JsonNode get(final String path, final Map<String, String> headers) throws EInvoicingGatewayException {
        final var builder = requestTo(path, TIMEOUT).GET();
        headers.forEach(builder::header);
        return readResponse(path, send(builder.build(), path));
    }

    /** Posts {@code body} with the given content type and returns the JSON response. */
    JsonNode post(final String path, final String body, final String contentType,
        final Map<String, String> headers) throws EInvoicingGatewayException {
        return post(path, body, contentType, headers, TIMEOUT);
    }

    /** As {@link #post(String, String, String, Map)}, with its own timeout. */
    private JsonNode post(final String path, final String body, final String contentType,
        final Map<String, String> headers, final Duration timeout) throws EInvoicingGatewayException {
        // Content-Type and Accept are set before the caller's headers. Builder.header adds a value
        // instead of replacing one, so if the caller's map also names either header, that header
        // is sent twice.
        final var builder = requestTo(path, timeout)
            .header("Content-Type", contentType)
            .POST(HttpRequest.BodyPublishers.ofString(body));
        headers.forEach(builder::header);
        return readResponse(path, send(builder.build(), path));
    }

    private HttpRequest.Builder requestTo(final String path, final Duration timeout) {
        return HttpRequest.newBuilder().uri(URI.create(uriOf(path)))
            .timeout(timeout)
            .header("Accept", JSON_CONTENT_TYPE);
    }

    private HttpResponse<String> send(final HttpRequest request, final String path)
        throws EInvoicingGatewayException {
        try {
            // HttpTimeoutException is an IOException, so a request that exceeds its timeout is
            // also reported as UNAVAILABLE with the full URI in the message.
            return HTTP_CLIENT.send(request, HttpResponse.BodyHandlers.ofString());
        } catch (IOException e) {
            throw new EInvoicingGatewayException(EInvoicingGatewayException.Reason.UNAVAILABLE,
                "E-invoicing gateway could not be reached at " + uriOf(path), e);
        } catch (InterruptedException e) {
            // Sets the thread's interrupt flag again before converting the interruption, so
            // callers further up the stack can still see it.
            Thread.currentThread().interrupt();
            throw new EInvoicingGatewayException(EInvoicingGatewayException.Reason.UNAVAILABLE,
                "Waiting for the e-invoicing gateway was interrupted", e);
        }
    }

    private JsonNode readResponse(final String path, final HttpResponse<String> response)
        throws EInvoicingGatewayException {
        final int status = response.statusCode();
        // Integer division groups the status by its first digit: 200, 201 and 204 all give 2 and
        // pass, while 301 or 404 give 3 or 4 and fail.
        if (status / 100 != 2) {
            throw failure(path, status, response.body());
        }
        // A blank success body, for example from a 204, becomes an empty object node, so callers
        // always receive a non-null node.
        if (StringUtils.isBlank(response.body())) {
            return objectMapper.createObjectNode();
        }
        try {
            return objectMapper.readTree(response.body());
        } catch (IOException e) {
            LOG.warn("E-invoicing gateway returned unreadable JSON for {}: HTTP {}", path, status, e);
            throw new EInvoicingGatewayException(EInvoicingGatewayException.Reason.UNAVAILABLE,
                "E-invoicing gateway returned unreadable JSON for " + path, e);
        }
    }

    /**
     * Returns the exception instead of throwing it, so readResponse can throw it directly. The raw
     * body goes into the message, and the exception has no cause.
     */
    private EInvoicingGatewayException failure(final String path, final int status, final String body) {
        LOG.debug("E-invoicing gateway call {} failed with HTTP {}: {}", path, status, body);
        final var error = errorBody(body);
        return new EInvoicingGatewayException(reasonOf(error), rejectedFieldOf(error),
            "E-invoicing gateway call " + path + " failed with HTTP " + status + ": " + body, null);
    }

    /**
     * A problem code takes precedence over an error field. For example, a body of only
     * {"error":"invalid_grant"} yields REQUEST_REJECTED, while a body with neither field,
     * including the empty object from an unreadable body, yields UNAVAILABLE.
     */
    private EInvoicingGatewayException.Reason reasonOf(final JsonNode error) {
        if (error.has("code")) {
            // unknown problem codes count as gateway unavailability
            return CODE_REASONS.getOrDefault(error.get("code").asText(), EInvoicingGatewayException.Reason.UNAVAILABLE);
        }
        if (error.has("error")) {
            return "unauthorized_client".equals(error.get("error").asText())
                ? EInvoicingGatewayException.Reason.NOT_AUTHORIZED : EInvoicingGatewayException.Reason.REQUEST_REJECTED;
        }
        return EInvoicingGatewayException.Reason.UNAVAILABLE;
    }

    private static String rejectedFieldOf(final JsonNode error) {
        // Only the first errors entry is read. A missing path produces a missing node, which is
        // not textual, so the method falls back to the detail text. For example, a detail of
        // "Registration requires companyId" yields companyId, while a missing detail reads as an
        // empty string and the method returns null.
        final var field = error.path("errors").path(0).path("field");
        if (field.isTextual()) {
            return field.asText();
        }
        final var required = REQUIRED_FIELD.matcher(error.path("detail").asText());
        return required.find() ? required.group(1) : null;
    }

    private JsonNode errorBody(final String body) {
        // Never throws and never returns null: a blank or unparseable body becomes an empty
        // object, so the path lookups that follow simply find nothing.
        if (StringUtils.isBlank(body)) {
            return objectMapper.createObjectNode();
        }
        try {
            return objectMapper.readTree(body);
        } catch (IOException e) {
            return objectMapper.createObjectNode();
        }
    }
}
