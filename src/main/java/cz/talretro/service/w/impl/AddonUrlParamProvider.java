package cz.talretro.service.w.impl;

import cz.talretro.service.UctoProject;
import cz.talretro.service.WSBusinessException;
import cz.talretro.vo.w.Doplnek;
import cz.talretro.vo.w.Integrace;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fills the URL templates of an addon and its integration: each {@code {name}} is replaced by the
 * URL-encoded value of that name (the company, licence, addon, API user, callback, the shared
 * secret and the addon's object parameters by their names); a name without a value gives an
 * empty text. In the test mode of addons the base of every URL is replaced by the test base URL.
 */
public final class AddonUrlParamProvider {

    /**
     * This matches scheme, "://" and authority up to the first /, ? or #. Path, query and fragment
     * are left alone.
     */
    private static final Pattern ORIGIN = Pattern.compile("^[A-Za-z][A-Za-z0-9+.-]*://[^/?#]*");

    /**
     * Names contain only letters, digits and underscores. Other braced text stays in the URL
     * literally.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{([A-Za-z0-9_]+)\\}");

    private final UctoProject project;
    private final Map<String, String> values = new LinkedHashMap<>();
    private final Integrace integrace;
    private final String integrationAuthTokenPart;

    private AddonUrlParamProvider(Builder b) {
        this.project = b.project;
        this.integrace = b.integrace;
        this.integrationAuthTokenPart = b.integrationAuthTokenPart;
        // With no current company, companyId is null and resolves to empty text.
        values.put("companyId", project.getAktualniFirma() != null ? project.getAktualniFirma().getDbNazev() : null);
        values.put("serverUrl", b.serverUrl);
        // the server URL of an addon is the URL of its company (its callbacks lie under it)
        values.put("companyUrl", b.serverUrl);
        values.put("licenseId", b.licenseId);
        values.put("integrationId", integrace != null ? String.valueOf(integrace.getId()) : null);
        values.put("addonId", b.addon != null ? String.valueOf(b.addon.getId()) : null);
        values.put("apiUser", b.apiUser);
        values.put("apiUserSecret", b.apiUserSecret);
        values.put("callbackUrl", b.callbackUrl);
        // Object parameters are put after the built-in values, so one with a built-in name
        // replaces that value.
        for (AddonObjectParam p : b.objectParams) {
            values.put(p.getName(), String.valueOf(p.getId()));
        }
    }

    /**
     * @return the template with its names filled in and its base rewritten in test mode; null
     *         for a null template
     */
    public String resolveUrl(String template) throws WSBusinessException {
        if (template == null) {
            return null;
        }
        Matcher m = PLACEHOLDER.matcher(template);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            // authToken is never read from the map. It is computed for each occurrence, and an
            // incomplete secret aborts the whole resolution.
            String value = "authToken".equals(m.group(1)) ? authSecret() : values.get(m.group(1));
            // quoteReplacement stops appendReplacement from reading $ or \ as group references.
            // URLEncoder writes form encoding, so a space becomes "+".
            m.appendReplacement(sb, Matcher.quoteReplacement(
                    value != null ? URLEncoder.encode(value, StandardCharsets.UTF_8) : ""));
        }
        m.appendTail(sb);
        // The base is rewritten after filling, so a base that came from a placeholder such as
        // serverUrl is rewritten too.
        return rewriteBaseUrl(sb.toString());
    }

    /**
     * @return the claims that tell the addon which company and integration a token comes from
     */
    public Map<String, Object> identityClaims() {
        Map<String, Object> claims = new LinkedHashMap<>();
        // Only these three values become claims. Secrets and URLs never do.
        for (String name : new String[] {"companyId", "licenseId", "integrationId"}) {
            if (values.get(name) != null) {
                claims.put(name, values.get(name));
            }
        }
        return claims;
    }

    /**
     * The secret shared with the integration: the server's part followed by the integration's.
     *
     * @throws IllegalStateException when either part is missing
     */
    public String authSecret() {
        String own = integrace != null ? integrace.getAuthTokenPart() : null;
        // An empty part counts as missing, the same as null.
        if (integrationAuthTokenPart == null || integrationAuthTokenPart.isEmpty() || own == null || own.isEmpty()) {
            throw new IllegalStateException("Shared secret of integration " + (integrace != null ? integrace.getId() : null)
                    + " is incomplete");
        }
        // The order is server part, then integration part. Swapping them gives a different secret.
        return integrationAuthTokenPart + own;
    }

    /**
     * @return the URL with scheme, host and port of the test base URL when addons run in test
     *         mode; otherwise (and for null) the URL itself
     */
    public String rewriteBaseUrl(String url) throws WSBusinessException {
        // This runs before the null check, so an invalid test URL throws even for a null url.
        URI base = testModeBaseUrl(project);
        if (url == null || base == null) {
            return url;
        }
        // Path and query of the test base are dropped. Port -1, meaning none given, is left out.
        String origin = base.getScheme() + "://" + base.getHost() + (base.getPort() >= 0 ? ":" + base.getPort() : "");
        // The pattern is anchored at the start, so a URL without a scheme is returned unchanged.
        return ORIGIN.matcher(url).replaceFirst(Matcher.quoteReplacement(origin));
    }

    /**
     * In test mode of addons the test base URL must be an absolute http(s) address.
     */
    public static void validateTestModeBaseUrl(UctoProject project) throws WSBusinessException {
        // This throws the same exception that URL resolution would throw later.
        testModeBaseUrl(project);
    }

    private static URI testModeBaseUrl(UctoProject project) throws WSBusinessException {
        ParamProvider params = project.getParamProvider();
        // Outside test mode the test URL parameter is never read.
        if (!params.isTrue(ParamConstants.Parameter.DOPLNKY_TESTOVACI_REZIM)) {
            return null;
        }
        String text = params.getStringValue(ParamConstants.Parameter.DOPLNKY_TESTOVACI_URL);
        try {
            URI uri = text != null ? new URI(text) : null;
            // A host is required, so an opaque or relative URI is rejected even with an http
            // scheme.
            if (uri != null && uri.getHost() != null
                    && ("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme()))) {
                return uri;
            }
        } catch (URISyntaxException e) {
            // reported below
        }
        // Null, unparsable and non-http text all end here. The rejected text, possibly null, is
        // put into the message.
        throw new WSBusinessException(project.getBundle().getMessage("addonTestModeUrlInvalid",
                "V testovacím režimu doplňků musí parametr DOPLNKY_TESTOVACI_URL obsahovat adresu http(s), nyní '%p'.", text));
    }

    /**
     * Builder of {@link AddonUrlParamProvider}; values not given stay empty.
     */
    public static final class Builder {

        private UctoProject project;
        private Integrace integrace;
        private Doplnek addon;
        private String integrationAuthTokenPart;
        private String licenseId;
        private String serverUrl;
        private String callbackUrl;
        private String apiUser;
        private String apiUserSecret;
        private List<AddonObjectParam> objectParams = new ArrayList<>();

        public Builder project(UctoProject project) {
            this.project = project;
            return this;
        }

        public Builder integrace(Integrace integrace) {
            this.integrace = integrace;
            return this;
        }

        public Builder addon(Doplnek addon) {
            this.addon = addon;
            return this;
        }

        public Builder integrationAuthTokenPart(String integrationAuthTokenPart) {
            this.integrationAuthTokenPart = integrationAuthTokenPart;
            return this;
        }

        public Builder licenseId(String licenseId) {
            this.licenseId = licenseId;
            return this;
        }

        public Builder serverUrl(String serverUrl) {
            this.serverUrl = serverUrl;
            return this;
        }

        public Builder callbackUrl(String callbackUrl) {
            this.callbackUrl = callbackUrl;
            return this;
        }

        public Builder apiUser(String apiUser) {
            this.apiUser = apiUser;
            return this;
        }

        public Builder apiUserSecret(String apiUserSecret) {
            this.apiUserSecret = apiUserSecret;
            return this;
        }

        /**
         * The given list is kept as is. Setting it to null replaces the empty default.
         */
        public Builder objectParams(List<AddonObjectParam> objectParams) {
            this.objectParams = objectParams;
            return this;
        }

        public AddonUrlParamProvider build() {
            return new AddonUrlParamProvider(this);
        }
    }
}
