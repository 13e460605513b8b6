package cz.talretro.server.einvoicing;

import com.fasterxml.jackson.databind.JsonNode;

import cz.talretro.api.ServerConfiguration;
import cz.talretro.api.einvoicing.EInvoicingClient;
import cz.talretro.api.einvoicing.EInvoicingClientRegistration;
import cz.talretro.api.einvoicing.EInvoicingCompany;
import cz.talretro.api.einvoicing.EInvoicingDocumentError;
import cz.talretro.api.einvoicing.EInvoicingDocumentStatus;
import cz.talretro.api.einvoicing.EInvoicingFixStrategy;
import cz.talretro.api.einvoicing.EInvoicingGateway;
import cz.talretro.api.einvoicing.EInvoicingGatewayException;
import cz.talretro.api.einvoicing.EInvoicingInboxDocument;
import cz.talretro.api.einvoicing.EInvoicingInboxPage;
import cz.talretro.api.einvoicing.EInvoicingRegistrationState;
import cz.talretro.api.einvoicing.EInvoicingSendResult;
import cz.talretro.api.einvoicing.EInvoicingSentDocument;
import cz.talretro.net.server.database.CentralServerDatabase;
import cz.talretro.service.CsLicenseHelper;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Talks to the e-invoicing gateway over its {@code api/v1/clients} API.
 *
 * <p>Every request carries the instance's bearer access token; a token the
 * gateway refuses is renewed and the request retried once.</p>
 */
public class EInvoicingGatewayImpl implements EInvoicingGateway {

	private static final Logger LOG = LoggerFactory.getLogger(EInvoicingGatewayImpl.class);

	/** Path of the client registration endpoint. */
	static final String CLIENTS_PATH = "api/v1/clients";

	/** Timeout for acknowledging an inbox document. */
	private static final Duration ACKNOWLEDGE_TIMEOUT = Duration.ofSeconds(3);

	/** The page size asked of the gateway's sent-documents status feed. */
	static final int FEED_PAGE_LIMIT = 500;

	private final EInvoicingGatewayHttp http;
	private final EInvoicingInstanceAuth instanceAuth;

	/**
	 * @param configuration  system configuration - source of the gateway URL
	 * @param csDatabase     central database, handed to the instance authentication
	 */
	public EInvoicingGatewayImpl(ServerConfiguration configuration, CentralServerDatabase csDatabase) {
		http = new EInvoicingGatewayHttp(baseUrl(configuration.getEInvoicingGatewayUrl(),
				() -> CsLicenseHelper.instanceDefaultGroup().isInternal()));
		instanceAuth = new EInvoicingInstanceAuth(csDatabase, http);
	}

	/** Wires the gateway to a pre-built HTTP client and auth. */
	EInvoicingGatewayImpl(EInvoicingGatewayHttp http, EInvoicingInstanceAuth instanceAuth) {
		this.http = http;
		this.instanceAuth = instanceAuth;
	}

	/**
	 * The gateway to talk to: the configured deployment when one is set, else
	 * the test gateway for an internal instance and production otherwise,
	 * decided each time the supplier is asked.
	 *
	 * @param configuredUrl    deployment configured on the instance, may be blank
	 * @param internalInstance {@code true} when the instance's license is internal
	 * @return a supplier for the deployment base URL
	 */
	static Supplier<String> baseUrl(String configuredUrl, BooleanSupplier internalInstance) {
		// Blank or whitespace-only configuration counts as unset. The license check stays inside
		// the supplier, so each request reads the instance group at that moment rather than once
		// at construction.
		String configured = StringUtils.trimToNull(configuredUrl);
		return configured != null
				? () -> configured
				: () -> internalInstance.getAsBoolean() ? "https://eigtest.example/" : "https://eig.example/";
	}

	@Override
	public EInvoicingRegistrationState registerClient(EInvoicingClientRegistration registration)
			throws EInvoicingGatewayException {
		LOG.debug("registerClient(registration={})", registration);

		var body = registrationRequestBody(registration);
		var client = withAccessToken(authorization -> http.postJson(CLIENTS_PATH, body, authorization));
		return registrationStateOf(client);
	}

	@Override
	public EInvoicingSendResult sendDocument(String companyUuid, String documentRef,
			String ublDocument) throws EInvoicingGatewayException {
		LOG.debug("sendDocument(companyUuid={}, documentRef={}, ublCharacters={})",
				companyUuid, documentRef, ublDocument == null ? 0 : ublDocument.length());

		var body = new LinkedHashMap<String, Object>();
		body.put("documentRef", documentRef);
		body.put("payload", ublDocument);

		var path = outboxPathFor(companyUuid);
		var response = withAccessToken(authorization -> http.postJson(path, body, authorization));
		// The raw answer is kept in full even when it cannot be read into a sent document, in
		// which case the sent document is null.
		return new EInvoicingSendResult(response.toString(), sentDocumentIfReadable(documentRef, response));
	}

	/**
	 * Reads the sent document's status out of a send answer, when it can be
	 * read.
	 *
	 * <p>An unreadable answer that carries a textual {@code fixStrategy} is a
	 * rejection and is passed on; any other unreadable answer is logged and
	 * the document is treated as accepted.</p>
	 *
	 * @param documentRef the document's reference, for the diagnostics
	 * @param response    the send answer
	 * @return the sent document, or {@code null} when the answer cannot be read
	 * @throws EInvoicingGatewayException when the gateway rejected the
	 *                                    document outright
	 */
	private EInvoicingSentDocument sentDocumentIfReadable(String documentRef, JsonNode response)
			throws EInvoicingGatewayException {
		try {
			return sentDocumentOf(response);
		} catch (EInvoicingGatewayException e) {
			// A textual fixStrategy means the gateway described the document as needing
			// correction, so a failure to read the rest of that answer must not be hidden behind a
			// success. Without one, the send itself went through and only its description is lost.
			if (response.path("fixStrategy").isTextual()) {
				throw e;
			}
			LOG.warn("E-invoicing gateway accepted document {}, but its answer could not be read.", documentRef, e);
			return null;
		}
	}

	@Override
	public Map<String, EInvoicingDocumentStatus> sentDocumentStatuses(String companyUuid, Instant changedSince)
			throws EInvoicingGatewayException {
		LOG.debug("sentDocumentStatuses(companyUuid={}, changedSince={})", companyUuid, changedSince);

		var statuses = new LinkedHashMap<String, EInvoicingDocumentStatus>();
		String cursor = null;
		// Ends only when a page reports hasMore as false, or when an answer cannot be read. A
		// document reported on several pages keeps the status from the last page read, in the
		// position of its first appearance.
		while (true) {
			var response = get(feedPathFor(companyUuid, changedSince, cursor));
			var documents = required(response, "documents", "E-invoicing gateway did not say which sent documents changed");
			for (var document : documents) {
				statuses.put(documentRefOf(document), documentStatusOf(document));
			}
			// hasMore must be present; a non-boolean value reads as false through asBoolean and
			// ends the loop.
			if (!required(response, "hasMore", "E-invoicing gateway did not say whether more status changes follow").asBoolean()) {
				return statuses;
			}
			cursor = nextCursorOf(response, documents, cursor);
		}
	}

	/**
	 * The cursor of the next page. An empty page or a cursor that did not move
	 * on would send the next request back for the same page - forever - so
	 * that answer is treated as a broken answer instead.
	 *
	 * @param response  the page just read
	 * @param documents the documents the page held
	 * @param previous  the cursor the page was asked with, {@code null} for the first page
	 * @return the cursor to ask the next page with
	 * @throws EInvoicingGatewayException when the gateway says there is another page but offers no way to reach it
	 */
	private String nextCursorOf(JsonNode response, JsonNode documents, String previous)
			throws EInvoicingGatewayException {
		var next = required(response, "nextCursor", "E-invoicing gateway did not say where the next page of status changes starts").asText();
		// An empty page, or one whose cursor equals the cursor it was asked with, would request
		// the same page again on every pass of the loop in sentDocumentStatuses. Such an answer is
		// refused instead.
		if (documents.size() != 0 && !next.equals(previous)) {
			return next;
		}
		throw new EInvoicingGatewayException(EInvoicingGatewayException.Reason.UNEXPECTED_RESPONSE,
				"E-invoicing gateway offered more status changes, but its feed did not move on");
	}

	@Override
	public EInvoicingSentDocument sentDocument(String companyUuid, String documentRef)
			throws EInvoicingGatewayException {
		LOG.debug("sentDocument(companyUuid={}, documentRef={})", companyUuid, documentRef);

		// The reference is URL-encoded so that it stays within a single path segment.
		var path = outboxPathFor(companyUuid) + "/" + URLEncoder.encode(documentRef, StandardCharsets.UTF_8);
		return sentDocumentOf(get(path));
	}

	private EInvoicingSentDocument sentDocumentOf(JsonNode document) throws EInvoicingGatewayException {
		return new EInvoicingSentDocument(
				documentRefOf(document),
				documentStatusOf(document),
				instantOf(document, "submittedAt"),
				instantOf(document, "sentAt"),
				instantOf(document, "deliveredAt"),
				instantOf(document, "taxReportedAt"),
				errorsOf(document));
	}

	/**
	 * <p>Unlike the rest of the document, these rows are not read strictly:
	 * missing or non-text fields read as {@code null}.</p>
	 *
	 * @see #sentDocumentIfReadable
	 */
	private static List<EInvoicingDocumentError> errorsOf(JsonNode document) {
		var errors = new ArrayList<EInvoicingDocumentError>();
		// A missing errors field, or missing reasons, iterates as nothing and gives an empty list
		// rather than failing.
		for (var error : document.path("errors")) {
			var reasons = new ArrayList<EInvoicingDocumentError.Reason>();
			for (var reason : error.path("reasons")) {
				reasons.add(new EInvoicingDocumentError.Reason(
						reason.path("path").textValue(),
						reason.path("message").textValue(),
						reason.path("code").textValue()));
			}
			errors.add(new EInvoicingDocumentError(
					error.path("kind").textValue(),
					error.path("code").textValue(),
					error.path("description").textValue(),
					error.path("providerCorrelationId").textValue(),
					reasons));
		}
		return errors;
	}

	/**
	 * A missing or {@code null} field - "not reached yet" - reads as
	 * {@code null}.
	 *
	 * @throws EInvoicingGatewayException when the date the gateway sent is not a date
	 */
	private static Instant instantOf(JsonNode document, String field) throws EInvoicingGatewayException {
		var value = document.get(field);
		if (value == null || value.isNull()) {
			return null;
		}
		try {
			return Instant.parse(value.asText());
		} catch (DateTimeParseException e) {
			// Unlike the other malformed fields, which give UNEXPECTED_RESPONSE, an unreadable
			// date is reported as UNAVAILABLE.
			throw new EInvoicingGatewayException(EInvoicingGatewayException.Reason.UNAVAILABLE,
					"E-invoicing gateway reported an unreadable " + field + ": " + value.asText(), e);
		}
	}

	private static String outboxPathFor(String companyUuid) {
		return CLIENTS_PATH + "/" + companyUuid + "/documents/outbox";
	}

	/**
	 * Path of the status-changes feed narrowed by a timestamp or a cursor.
	 *
	 * <p>The timestamp is sent only while no cursor has been issued; once one
	 * has, the cursor alone addresses the next page.</p>
	 *
	 * @param cursor the cursor the previous page issued, {@code null} for the first page
	 * @return the path of the request
	 */
	private static String feedPathFor(String companyUuid, Instant changedSince, String cursor) {
		var path = new StringBuilder(outboxPathFor(companyUuid)).append("?limit=").append(FEED_PAGE_LIMIT);
		if (cursor != null) {
			// Once a cursor is known, changedSince is left off; the cursor alone addresses the
			// rest of the feed.
			return path.append("&cursor=").append(URLEncoder.encode(cursor, StandardCharsets.UTF_8)).toString();
		}
		if (changedSince != null) {
			path.append("&changedSince=").append(URLEncoder.encode(changedSince.toString(), StandardCharsets.UTF_8));
		}
		return path.toString();
	}

	private JsonNode get(String path) throws EInvoicingGatewayException {
		return withAccessToken(authorization -> http.get(path, authorization));
	}

	@Override
	public String instanceRef() throws EInvoicingGatewayException {
		return instanceAuth.instanceRef();
	}

	@Override
	public Optional<EInvoicingClient> findClient(String companyUuid) throws EInvoicingGatewayException {
		LOG.debug("findClient(companyUuid={})", companyUuid);

		var path = CLIENTS_PATH + "/" + companyUuid;
		var client = withAccessToken(authorization -> http.getJson(path, authorization));
		// An empty Optional from the HTTP layer means the gateway does not know the client.
		return client.isPresent() ? Optional.of(clientOf(client.get())) : Optional.empty();
	}

	@Override
	public String downloadInboxDocument(String companyUuid, String inboxRef)
			throws EInvoicingGatewayException {
		LOG.debug("downloadInboxDocument(companyUuid={}, inboxRef={})", companyUuid, inboxRef);

		var path = inboxDocumentPath(companyUuid, inboxRef);
		return payloadOf(withAccessToken(authorization -> http.get(path, authorization)), path);
	}

	@Override
	public void acknowledgeInboxDocument(String companyUuid, String inboxRef)
			throws EInvoicingGatewayException {
		LOG.debug("acknowledgeInboxDocument(companyUuid={}, inboxRef={})", companyUuid, inboxRef);

		var path = inboxDocumentPath(companyUuid, inboxRef) + "/acknowledge";
		// Acknowledging uses its own short timeout of three seconds and an empty JSON body. The
		// answer is discarded.
		withAccessToken(authorization -> http.postJson(path, Map.of(), authorization, ACKNOWLEDGE_TIMEOUT));
	}

	@Override
	public EInvoicingInboxPage listInbox(String companyUuid, boolean withPayload, int page, int limit)
			throws EInvoicingGatewayException {
		LOG.debug("listInbox(companyUuid={}, withPayload={}, page={}, limit={})", companyUuid, withPayload, page, limit);

		var path = inboxPath(companyUuid) + "?detail=" + (withPayload ? "full" : "minimal")
				+ "&page=" + page + "&limit=" + limit;
		return inboxPageOf(withAccessToken(authorization -> http.get(path, authorization)), path);
	}

	/**
	 * Reads an inbox page, turning an answer without a document list into a
	 * {@link EInvoicingGatewayException} rather than an empty page.
	 *
	 * <p>A document without a reference rejects the whole page rather than
	 * being skipped.</p>
	 *
	 * @param response the answer the inbox was asked for with
	 * @param path     the path of the request, for the diagnostics
	 * @return the page
	 * @throws EInvoicingGatewayException when the answer is not a readable inbox page
	 */
	static EInvoicingInboxPage inboxPageOf(JsonNode response, String path) throws EInvoicingGatewayException {
		var documents = response.get("documents");
		if (documents == null || !documents.isArray()) {
			throw malformed(path, "documents");
		}
		var result = new ArrayList<EInvoicingInboxDocument>();
		for (var document : documents) {
			var ref = document.get("inboxRef");
			var payload = document.get("payload");
			// A blank inboxRef is refused here as well, since inboxDocumentPath could never
			// address it.
			if (ref == null || !ref.isTextual() || StringUtils.isBlank(ref.asText())) {
				throw malformed(path, "documents[].inboxRef");
			}
			// The payload may be absent or null, but when present it must be text.
			if (payload != null && !payload.isNull() && !payload.isTextual()) {
				throw malformed(path, "documents[].payload");
			}
			// A null payload arrives as null. Any other value reaching this line is text, given
			// the checks above.
			result.add(new EInvoicingInboxDocument(ref.asText(), text(document, "payload")));
		}
		// page and limit must be at least 1, and totalPending at least 0. Each must fit in an int
		// and be an integral number; for example 2.0 or 3000000000 is refused.
		var page = new EInvoicingInboxPage(result, positiveInt(response, "page", path), positiveInt(response, "limit", path),
				nonNegativeInt(response, "totalPending", path), bool(response, "hasMore", path), bool(response, "providerUnavailable", path));
		if (page.isProviderUnavailable()) {
			LOG.warn("E-invoicing gateway answered {} without its provider; documents that arrived there since are missing.", path);
		}
		return page;
	}

	/** Like {@link #nonNegativeInt}, but zero is rejected as well. */
	private static int positiveInt(JsonNode response, String field, String path) throws EInvoicingGatewayException {
		var value = nonNegativeInt(response, field, path);
		// Zero passed the non-negative check, so it is refused here.
		if (value == 0) {
			throw malformed(path, field);
		}
		return value;
	}

	private static int nonNegativeInt(JsonNode response, String field, String path) throws EInvoicingGatewayException {
		var value = response.get(field);
		// canConvertToInt keeps asInt from silently wrapping a value beyond the int range.
		if (value == null || !value.isIntegralNumber() || !value.canConvertToInt() || value.asInt() < 0) {
			throw malformed(path, field);
		}
		return value.asInt();
	}

	private static boolean bool(JsonNode response, String field, String path) throws EInvoicingGatewayException {
		var value = response.get(field);
		if (value == null || !value.isBoolean()) {
			throw malformed(path, field);
		}
		return value.asBoolean();
	}

	private static EInvoicingGatewayException malformed(String path, String field) {
		return new EInvoicingGatewayException(EInvoicingGatewayException.Reason.UNAVAILABLE,
				"E-invoicing gateway answered " + path + " without a valid " + field);
	}

	private static String inboxPath(String companyUuid) {
		return CLIENTS_PATH + "/" + companyUuid + "/documents/inbox";
	}

	/**
	 * Path of one inbox document - to download or to acknowledge. The
	 * reference is only allowed into the path as a UUID, so it cannot change
	 * which URL is addressed.
	 *
	 * @throws EInvoicingGatewayException when the reference is not a UUID
	 */
	static String inboxDocumentPath(String companyUuid, String inboxRef) throws EInvoicingGatewayException {
		// The reference goes into the URL unencoded. Only the canonical UUID form, hex digits and
		// hyphens, is allowed through, and NOT_FOUND is reported for anything else.
		if (!isCanonicalUuid(inboxRef)) {
			throw new EInvoicingGatewayException(EInvoicingGatewayException.Reason.NOT_FOUND,
					"Inbox reference is not a UUID: " + inboxRef);
		}
		return inboxPath(companyUuid) + "/" + inboxRef;
	}

	/**
	 * Takes the payload out of the gateway's answer.
	 *
	 * @param response the answer the document was asked for with
	 * @param path     the path of the request, for the diagnostics
	 * @return the payload, exactly as the gateway sent it
	 * @throws EInvoicingGatewayException when the answer carries no payload
	 */
	static String payloadOf(JsonNode response, String path) throws EInvoicingGatewayException {
		var payload = response.get("payload");
		// A blank payload counts as missing, the same as an absent or non-text one.
		if (payload != null && payload.isTextual() && !StringUtils.isBlank(payload.asText())) {
			// Neither trimmed nor altered on the way through.
			return payload.asText();
		}
		throw new EInvoicingGatewayException(EInvoicingGatewayException.Reason.UNEXPECTED_RESPONSE,
				"E-invoicing gateway returned no payload for " + path);
	}

	/**
	 * Accepts a UUID only in its canonical spelling, in either case; braced or
	 * otherwise reformatted values are refused.
	 */
	private static boolean isCanonicalUuid(String value) {
		try {
			// UUID.fromString prints its result in lower case, so comparing against the
			// lower-cased input accepts either case but refuses spellings it would also parse yet
			// print differently, such as a group shortened to fewer digits. A null reference reads
			// as not canonical instead of throwing.
			return value != null && UUID.fromString(value).toString().equals(value.toLowerCase(Locale.ROOT));
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	/**
	 * Runs a call with an access token, retrying once with a renewed token
	 * when the gateway rejects the token. Any other failure is not retried
	 * here.
	 *
	 * @param call the call to run
	 * @param <T>  the call's result type
	 * @return the call's result
	 * @throws EInvoicingGatewayException when the call fails for another reason
	 */
	private <T> T withAccessToken(GatewayCall<T> call) throws EInvoicingGatewayException {
		try {
			// The header is asked for afresh on each attempt, so the retry picks up the token
			// requested after forgetAccessToken.
			return call.perform(instanceAuth.authorizationHeader());
		} catch (EInvoicingGatewayException e) {
			if (e.getReason() != EInvoicingGatewayException.Reason.ACCESS_TOKEN_REJECTED) {
				throw e;
			}
			// Drop the refused token so a new one is requested, then retry once.
			LOG.debug("E-invoicing gateway refused the access token; requesting a new one and retrying once.");
			instanceAuth.forgetAccessToken();
			// Any failure of this second attempt, a rejected token included, goes to the caller
			// unchanged, so a call is tried at most twice.
			return call.perform(instanceAuth.authorizationHeader());
		}
	}

	/** The representation of a registered client. Unknown fields are ignored. */
	private EInvoicingClient clientOf(JsonNode client) throws EInvoicingGatewayException {
		return new EInvoicingClient(
				text(client, "peppolIdScheme"),
				text(client, "peppolIdValue"),
				text(client, "providerClientId"),
				registrationStateOf(client),
				companyOf(client.get("company")));
	}

	private static EInvoicingCompany companyOf(JsonNode company) {
		// An absent company field or an explicit null both read as no company.
		if (company == null || company.isNull()) {
			return null;
		}
		return new EInvoicingCompany()
				.setName(text(company, "name"))
				.setCompanyId(text(company, "companyId"))
				.setVatId(text(company, "vatId"))
				.setTaxId(text(company, "taxId"))
				.setCountry(text(company, "country"))
				.setAddress(text(company, "address"))
				.setContactPerson(text(company, "contactPerson"))
				.setContactPhone(text(company, "contactPhone"))
				.setContactEmail(text(company, "contactEmail"));
	}

	private static String text(JsonNode node, String field) {
		var value = node.get(field);
		// A present but non-text value is turned into its text form rather than refused.
		return value == null || value.isNull() ? null : value.asText();
	}

	/** The registered client's state. */
	private EInvoicingRegistrationState registrationStateOf(JsonNode client) throws EInvoicingGatewayException {
		return valueOf(client, "registrationState", EInvoicingRegistrationState.class,
				"E-invoicing gateway did not say what state the client is in");
	}

	/**
	 * The document's status. {@code fixStrategy} is required: {@code null}
	 * means nothing to fix, any other value must be a known
	 * {@link EInvoicingFixStrategy}.
	 */
	private EInvoicingDocumentStatus documentStatusOf(JsonNode document) throws EInvoicingGatewayException {
		// The field must be present even when its value is null; an explicit null means nothing to
		// fix.
		var fixStrategy  = required(document, "fixStrategy",
				"E-invoicing gateway did not say what to do about a sent document");
		return new EInvoicingDocumentStatus(
				fixStrategy.isNull() ? null : enumOf(fixStrategy, "fixStrategy", EInvoicingFixStrategy.class),
				reported(document, "deliveredAt"),
				reported(document, "taxReportedAt"));
	}

	/**
	 * Whether the gateway has reported the moment as passed; the field itself
	 * must be present.
	 */
	private boolean reported(JsonNode document, String field) throws EInvoicingGatewayException {
		// deliveredAt and taxReportedAt must always be present; an explicit null means the moment
		// has not been reached. Any other value counts as reached, whatever it holds.
		return !required(document, field, "E-invoicing gateway did not say whether " + field + " happened").isNull();
	}

	private String documentRefOf(JsonNode document) throws EInvoicingGatewayException {
		return required(document, "documentRef", "E-invoicing gateway reported a sent document without a reference").asText();
	}

	private JsonNode required(JsonNode node, String field, String message) throws EInvoicingGatewayException {
		var value = node.get(field);
		// Only absence is refused. An explicit JSON null passes and is left to the caller to
		// interpret.
		if (value == null) {
			throw new EInvoicingGatewayException(EInvoicingGatewayException.Reason.UNEXPECTED_RESPONSE, message);
		}
		return value;
	}

	private <E extends Enum<E>> E valueOf(JsonNode node, String field, Class<E> type, String message)
			throws EInvoicingGatewayException {
		return enumOf(required(node, field, message), field, type);
	}

	private static <E extends Enum<E>> E enumOf(JsonNode value, String field, Class<E> type)
			throws EInvoicingGatewayException {
		try {
			// Names must match the enum constants exactly, case included. A null node reads as the
			// text "null" and is therefore reported as an unknown value.
			return Enum.valueOf(type, value.asText());
		} catch (IllegalArgumentException e) {
			throw new EInvoicingGatewayException(EInvoicingGatewayException.Reason.UNEXPECTED_RESPONSE,
					"E-invoicing gateway reported an unknown " + field + ": " + value.asText(), e);
		}
	}

	/** The registration request body. */
	private Map<String, Object> registrationRequestBody(EInvoicingClientRegistration registration) {
		var body = new LinkedHashMap<String, Object>();
		body.put("clientRef", registration.getClientRef());
		body.put("peppolIdScheme", registration.getPeppolIdScheme());
		body.put("peppolIdValue", registration.getPeppolIdValue());
		// Provider credentials are sent only for manual registration; automatic registration
		// leaves both keys out of the body.
		if (registration.isAutomatic()) {
			body.put("registrationMode", "AUTO");
		} else {
			body.put("registrationMode", "MANUAL");
			body.put("providerClientId", registration.getProviderClientId());
			body.put("secret", registration.getProviderSecret());
		}
		body.put("company", companyBody(registration.getCompany()));
		return body;
	}

	/** The registered company's fields. */
	private Map<String, Object> companyBody(EInvoicingCompany company) {
		var body = new LinkedHashMap<String, Object>();
		body.put("name", company.getName());
		body.put("companyId", company.getCompanyId());
		body.put("vatId", company.getVatId());
		body.put("taxId", company.getTaxId());
		body.put("country", company.getCountry());
		body.put("address", company.getAddress());
		body.put("contactPerson", company.getContactPerson());
		body.put("contactPhone", company.getContactPhone());
		body.put("contactEmail", company.getContactEmail());
		return body;
	}

	/** A gateway call parameterised by the authorization header to use. */
	@FunctionalInterface
	private interface GatewayCall<T> {

		T perform(Map<String, String> authorization) throws EInvoicingGatewayException;
	}
}
