/*
 * Keeps this installation's identity with the e-invoicing gateway and builds the bearer header for
 * calls to it. Asking for a header goes through accessToken. It reuses a cached token, or it first
 * makes sure the installation is registered and then trades a signed client assertion for a new
 * token. Registration loads or creates the stored RSA key pair and instance reference, then posts
 * one self-signed registration and marks it in the central database. Two concurrent maps keyed by
 * instance id hold the registrations and tokens, shared by all callers. Stored keys are Base64
 * strings and are decoded again each time a JWT is signed.
 */
package cz.talretro.server.einvoicing;

import com.fasterxml.jackson.databind.JsonNode;

import cz.talretro.api.einvoicing.EInvoicingGatewayException;
import cz.talretro.net.server.database.CentralServerDatabase;
import cz.talretro.service.CsLicenseHelper;
import cz.talretro.verificator.VerificatorException;
import cz.talretro.vo.IntegrationInfo;
import cz.talretro.vo.IntegrationService;
import cz.talretro.vo.license.License;
import cz.talretro.vo.license.LicenseData;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.jose4j.jwk.PublicJsonWebKey;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.lang.JoseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bearer auth to the e-invoicing gateway.
 *
 * The installation identifies itself with a 2048-bit RSA key pair; the key
 * material stays in the central server database. The public part is uploaded
 * together with a JWT signed with the private part, then a
 * client-credentials exchange with a JWT bearer assertion turns that into an
 * access token.
 *
 * The token is cached in memory only and requested again after expiry or
 * after it has been forgotten.
 */
class EInvoicingInstanceAuth {

    /**
     * Relative paths. http.uriOf turns each one into the absolute URI that is used both as the
     * POST target and as the JWT audience, so the two are built from the same value.
     */
    static final String REGISTRATION_PATH = "api/v1/instances/registration";
    static final String TOKEN_PATH = "api/v1/instances/token";

    private static final Logger LOG = LoggerFactory.getLogger(EInvoicingInstanceAuth.class);

    private static final String KEY_ALGORITHM = "RSA";
    private static final int KEY_SIZE = 2048;
    /**
     * Sent as the erpSystem claim of the registration.
     */
    private static final String ERP_SYSTEM = "FLEXI";

    /** Validity of the signed registration and client assertion. */
    private static final float ASSERTION_VALIDITY_MINUTES = 1f;

    /** Refresh a little before the gateway expires the token. */
    private static final long TOKEN_SAFETY_MARGIN_SECONDS = 60L;

    private final CentralServerDatabase csDatabase;
    private final EInvoicingGatewayHttp http;
    private final LicenseSource licenseSource;
    /**
     * Entries are added only after the identity is stored and, if needed, registered and marked.
     * The shown code never removes them.
     */
    private final ConcurrentMap<String, IntegrationInfo> registrations = new ConcurrentHashMap<>();
    /**
     * Cleared by forgetAccessToken and overwritten when a new token is fetched. Two threads that
     * both find no usable token may each request one; the last put is kept.
     */
    private final ConcurrentMap<String, AccessToken> tokens = new ConcurrentHashMap<>();

    EInvoicingInstanceAuth(CentralServerDatabase csDatabase, EInvoicingGatewayHttp http) {
        // By default the license comes from the verified license of this installation. The
        // three-argument constructor lets another LicenseSource be supplied.
        this(csDatabase, http, EInvoicingInstanceAuth::licenseOfThisInstallation);
    }

    EInvoicingInstanceAuth(CentralServerDatabase csDatabase, EInvoicingGatewayHttp http, LicenseSource licenseSource) {
        this.csDatabase = csDatabase;
        this.http = http;
        this.licenseSource = licenseSource;
    }

    Map<String, String> authorizationHeader() throws EInvoicingGatewayException {
        // Building the header may register the installation and request a token over the network,
        // so it can throw.
        return Collections.singletonMap("Authorization", "Bearer " + accessToken(csDatabase.getInstanceId()));
    }

    /**
     * The instance reference of this installation at the gateway; registers the installation first if needed.
     */
    String instanceRef() throws EInvoicingGatewayException {
        return ensureRegistered(csDatabase.getInstanceId()).getInstanceRef();
    }

    /**
     * Drop the cached token so a new one is requested on the next call.
     */
    void forgetAccessToken() {
        // Only the token is dropped; the cached registration stays, so the next call requests a
        // token without registering again.
        tokens.remove(csDatabase.getInstanceId());
    }

    /**
     * The cached token while it is usable, otherwise a newly requested one.
     */
    private String accessToken(String instanceId) throws EInvoicingGatewayException {
        AccessToken cached = tokens.get(instanceId);
        // usableUntil already has the safety margin subtracted, so a token reported valid still
        // has some time left at the gateway.
        if (cached != null && cached.isValid()) {
            return cached.value;
        }
        // The token exchange signs with the stored key and names the instanceRef, so registration
        // has to happen first.
        AccessToken fresh = requestAccessToken(ensureRegistered(instanceId));
        tokens.put(instanceId, fresh);
        return fresh.value;
    }

    private IntegrationInfo ensureRegistered(String instanceId) throws EInvoicingGatewayException {
        IntegrationInfo cached = registrations.get(instanceId);
        if (cached != null) {
            return cached;
        }
        IntegrationInfo instance = storedIdentity();
        // A null registeredAt means no registration has succeeded yet. register throws on failure,
        // so markIntegrationRegistered runs only after a successful POST. After a failure the
        // stored identity stays unregistered and the next call retries with the same key pair and
        // instanceRef.
        if (instance.getRegisteredAt() == null) {
            register(instance);
            Date registeredAt = new Date();
            csDatabase.markIntegrationRegistered(IntegrationService.EINVOICING, registeredAt);
            // Keeps the object that is about to be cached the same as the database row.
            instance.setRegisteredAt(registeredAt);
        }
        registrations.put(instanceId, instance);
        return instance;
    }

    /**
     * The stored identity of this installation, created on first use.
     *
     * If storing a new identity fails because another node stored one in the
     * meantime, that one is used instead.
     */
    private IntegrationInfo storedIdentity() throws EInvoicingGatewayException {
        IntegrationInfo stored = csDatabase.findIntegration(IntegrationService.EINVOICING);
        if (stored != null) {
            return stored;
        }
        // A key pair is generated only when no identity is stored.
        IntegrationInfo created = newIdentity();
        try {
            csDatabase.createIntegration(created);
            return created;
        } catch (RuntimeException e) {
            IntegrationInfo winner = csDatabase.findIntegration(IntegrationService.EINVOICING);
            if (winner == null) {
                throw new EInvoicingGatewayException(EInvoicingGatewayException.Reason.UNAVAILABLE,
                        "E-invoicing instance identity could not be stored", e);
            }
            LOG.info("E-invoicing instance identity was stored by another node in the meantime; using it.");
            return winner;
        }
    }

    private IntegrationInfo newIdentity() throws EInvoicingGatewayException {
        KeyPair keyPair = generateKeyPair();
        IntegrationInfo result = new IntegrationInfo();
        result.setService(IntegrationService.EINVOICING);
        // A random UUID string serves as the instance reference. registeredAt is not set here, so
        // ensureRegistered registers the new identity.
        result.setInstanceRef(UUID.randomUUID().toString());
        // getEncoded gives PKCS#8 for the RSA private key and X.509 SubjectPublicKeyInfo for the
        // public key. These match the specs privateKeyOf and publicKeyOf use to decode them.
        result.setPrivateKey(encode(keyPair.getPrivate().getEncoded()));
        result.setPublicKey(encode(keyPair.getPublic().getEncoded()));
        return result;
    }

    private void register(IntegrationInfo instance) throws EInvoicingGatewayException {
        // The license is checked first, so a missing or unverifiable license fails before anything
        // is signed or sent.
        LicenseEvidence license = license();
        JwtClaims claims = new JwtClaims();
        claims.setClaim("instanceRef", instance.getInstanceRef());
        claims.setClaim("erpSystem", ERP_SYSTEM);
        claims.setClaim("licenseId", license.licenseId);
        // The raw license bytes travel Base64-encoded in the data claim.
        claims.setClaim("data", encode(license.license));
        claims.setAudience(http.uriOf(REGISTRATION_PATH));
        // The generated jti and the one-minute expiry make each registration JWT unique and
        // short-lived.
        claims.setGeneratedJwtId();
        claims.setIssuedAtToNow();
        claims.setExpirationTimeMinutesInTheFuture(ASSERTION_VALIDITY_MINUTES);

        // The body is a JSON object with the compact JWS under registration. No Authorization
        // header is sent because no token exists yet.
        http.postJson(REGISTRATION_PATH,
                Collections.singletonMap("registration", signRegistration(claims, instance)),
                Collections.emptyMap());
        /* markRegistered is the caller's job: only after a response without exception. */
    }

    /**
     * Self-signed with the key being uploaded; the public key travels in the jwk header.
     */
    private String signRegistration(JwtClaims claims, IntegrationInfo instance) throws EInvoicingGatewayException {
        try {
            JsonWebSignature jws = newSignature(claims, privateKeyOf(instance));
            // The jwk header carries the public key, so the gateway can check the signature with
            // the key inside the same token.
            jws.setJwkHeader(PublicJsonWebKey.Factory.newPublicJwk(publicKeyOf(instance)));
            return jws.getCompactSerialization();
        } catch (JoseException e) {
            throw new EInvoicingGatewayException(EInvoicingGatewayException.Reason.REQUEST_REJECTED,
                    "E-invoicing instance registration request could not be signed", e);
        }
    }

    private AccessToken requestAccessToken(IntegrationInfo instance) throws EInvoicingGatewayException {
        String tokenUri = http.uriOf(TOKEN_PATH);
        JwtClaims claims = new JwtClaims();
        // Issuer and subject are both the instanceRef, which identifies the client in the
        // assertion.
        claims.setIssuer(instance.getInstanceRef());
        claims.setSubject(instance.getInstanceRef());
        // The audience is the exact token URI that the form is posted to.
        claims.setAudience(tokenUri);
        claims.setGeneratedJwtId();
        claims.setIssuedAtToNow();
        claims.setExpirationTimeMinutesInTheFuture(ASSERTION_VALIDITY_MINUTES);

        String assertion = signAssertion(claims, instance);
        // The form is built by hand. Each value is URL-encoded, while the grant_type literal has
        // no characters that need it.
        String form = "grant_type=client_credentials"
                + "&client_assertion_type=" + encodeForm("urn:ietf:params:oauth:client-assertion-type:jwt-bearer")
                + "&client_assertion=" + encodeForm(assertion);

        JsonNode response = http.post(TOKEN_PATH, form, "application/x-www-form-urlencoded",
                Collections.emptyMap());
        JsonNode expiresIn = response.get("expires_in");
        // A missing or non-integral expires_in is an error rather than a guessed lifetime.
        if (expiresIn == null || !expiresIn.canConvertToLong()) {
            throw new EInvoicingGatewayException(EInvoicingGatewayException.Reason.UNAVAILABLE,
                    "E-invoicing gateway did not say how long the access token is valid");
        }
        // requiredText rejects a missing, null or empty access_token.
        return new AccessToken(requiredText(response, "access_token", TOKEN_PATH), expiresIn.asLong());
    }

    private String signAssertion(JwtClaims claims, IntegrationInfo instance) throws EInvoicingGatewayException {
        try {
            JsonWebSignature jws = newSignature(claims, privateKeyOf(instance));
            return jws.getCompactSerialization();
        } catch (JoseException e) {
            throw new EInvoicingGatewayException(EInvoicingGatewayException.Reason.REQUEST_REJECTED,
                    "E-invoicing client assertion could not be signed", e);
        }
    }

    private JsonWebSignature newSignature(JwtClaims claims, PrivateKey privateKey) {
        JsonWebSignature jws = new JsonWebSignature();
        // RS256 is RSA with SHA-256, which fits the 2048-bit RSA keys generated here.
        jws.setAlgorithmHeaderValue("RS256");
        jws.setKey(privateKey);
        jws.setHeader("typ", "JWT");
        // The claims are copied to JSON at this moment, so every claim must be set before
        // newSignature is called.
        jws.setPayload(claims.toJson());
        return jws;
    }

    private LicenseEvidence license() throws EInvoicingGatewayException {
        LicenseEvidence license;
        try {
            license = licenseSource.get();
        } catch (VerificatorException e) {
            throw new EInvoicingGatewayException(EInvoicingGatewayException.Reason.NOT_AUTHORIZED,
                    "License of this installation could not be verified", e);
        }
        // Both fields are required because both go into the registration claims.
        if (license == null || license.license == null || license.licenseId == null) {
            throw new EInvoicingGatewayException(EInvoicingGatewayException.Reason.NOT_AUTHORIZED,
                    "This installation has no license to register with the e-invoicing gateway");
        }
        return license;
    }

    private static LicenseEvidence licenseOfThisInstallation() throws VerificatorException {
        CsLicenseHelper helper = CsLicenseHelper.instanceDefaultGroup();
        LicenseData data = helper.getVerifiedLicense();
        // Returning null lets license() report the installation as having no license.
        if (data == null || data.getLicense() == null) {
            return null;
        }
        // The id is read by parsing the same bytes that are later sent, so id and data stay
        // consistent.
        License license = helper.getLogicalVoLicense(new ByteArrayInputStream(data.getLicense()));
        return new LicenseEvidence(license.getId(), data.getLicense());
    }

    private KeyPair generateKeyPair() throws EInvoicingGatewayException {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(KEY_ALGORITHM);
            generator.initialize(KEY_SIZE);
            return generator.generateKeyPair();
        } catch (NoSuchAlgorithmException e) {
            throw new EInvoicingGatewayException(EInvoicingGatewayException.Reason.UNAVAILABLE,
                    "Key pair for the e-invoicing gateway could not be generated", e);
        }
    }

    private PublicKey publicKeyOf(IntegrationInfo instance) throws EInvoicingGatewayException {
        try {
            // IllegalArgumentException covers a malformed Base64 string. Every failure here means
            // the stored identity is unusable and is reported as NOT_AUTHORIZED.
            byte[] encoded = Base64.getDecoder().decode(instance.getPublicKey());
            return KeyFactory.getInstance(KEY_ALGORITHM).generatePublic(new X509EncodedKeySpec(encoded));
        } catch (IllegalArgumentException | NoSuchAlgorithmException | InvalidKeySpecException e) {
            throw new EInvoicingGatewayException(EInvoicingGatewayException.Reason.NOT_AUTHORIZED,
                    "Stored public key of this installation could not be read", e);
        }
    }

    private PrivateKey privateKeyOf(IntegrationInfo instance) throws EInvoicingGatewayException {
        try {
            // Uses the same failure handling as publicKeyOf, but with a PKCS#8 spec for the
            // private key.
            byte[] encoded = Base64.getDecoder().decode(instance.getPrivateKey());
            return KeyFactory.getInstance(KEY_ALGORITHM).generatePrivate(new PKCS8EncodedKeySpec(encoded));
        } catch (IllegalArgumentException | NoSuchAlgorithmException | InvalidKeySpecException e) {
            throw new EInvoicingGatewayException(EInvoicingGatewayException.Reason.NOT_AUTHORIZED,
                    "Stored private key of this installation could not be read", e);
        }
    }

    private static String requiredText(JsonNode response, String field, String path) throws EInvoicingGatewayException {
        JsonNode value = response.get(field);
        // asText of a non-text node gives its text form, so a number such as 5 is accepted as "5".
        // A missing field, JSON null, or empty string is rejected.
        if (value == null || value.isNull() || value.asText().isEmpty()) {
            throw new EInvoicingGatewayException(EInvoicingGatewayException.Reason.UNAVAILABLE,
                    "E-invoicing gateway response to " + path + " has no " + field);
        }
        return value.asText();
    }

    private static String encode(byte[] value) {
        // Standard Base64 alphabet with padding, not the URL-safe variant.
        return Base64.getEncoder().encodeToString(value);
    }

    private static String encodeForm(String value) {
        // Form encoding, so a space becomes + and a colon becomes %3A. The assertion's Base64url
        // characters pass through unchanged.
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /**
     * Supplies the license evidence sent with the registration.
     */
    interface LicenseSource {
        /**
         * May return null; license() treats that as no license.
         */
        LicenseEvidence get() throws VerificatorException;
    }

    /**
     * The licence as the gateway receives it: the id and the license data.
     */
    static final class LicenseEvidence {
        /**
         * Read directly by the outer class. The byte array is kept as passed, without a copy.
         */
        private final String licenseId;
        private final byte[] license;

        LicenseEvidence(String licenseId, byte[] license) {
            this.licenseId = licenseId;
            this.license = license;
        }
    }

    private static final class AccessToken {
        private final String value;
        private final Instant usableUntil;

        private AccessToken(String value, long expiresInSeconds) {
            // A negative expires_in is clamped to zero, which makes the token unusable at once.
            long validity = Math.max(0, expiresInSeconds);
            // For example, expires_in 3600 gives a margin of min(60, 1800) = 60, so the token is
            // used for 3540 seconds. With 100 the margin is min(60, 50) = 50, giving 50 seconds.
            this.value = value;
            /* The safety margin takes at most half of the validity. */
            this.usableUntil = Instant.now().plusSeconds(validity - Math.min(TOKEN_SAFETY_MARGIN_SECONDS, validity / 2));
        }

        private boolean isValid() {
            // The check is strict, so at exactly usableUntil the token already counts as expired.
            return Instant.now().isBefore(usableUntil);
        }
    }
}
