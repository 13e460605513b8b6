package cz.talretro.server.doplnek;

import cz.talretro.api.EvidenceType;
import cz.talretro.api.RequestContext;
import cz.talretro.api.ServerConfiguration;
import cz.talretro.api.doplnek.AddonInstallRequest;
import cz.talretro.dao.WSDaoException;
import cz.talretro.service.CsLicenseHelper;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSServerException;
import cz.talretro.service.WSValueObjectBL;
import cz.talretro.service.addons.dto.AddonDto;
import cz.talretro.service.addons.dto.PartnerDto;
import cz.talretro.service.w.impl.AddonObjectParam;
import cz.talretro.service.w.impl.AddonUrlParamProvider;
import cz.talretro.service.w.impl.DoplnekBLImpl;
import cz.talretro.service.w.impl.IntegraceBLImpl;
import cz.talretro.service.w.impl.UzivatelBLImpl;
import cz.talretro.util.FlexiContainer;
import cz.talretro.util.HmacUtil;
import cz.talretro.util.JwtUtil;
import cz.talretro.util.WSStringUtils;
import cz.talretro.verificator.VerificatorException;
import cz.talretro.vo.DatabaseInfo;
import cz.talretro.vo.WSIdable;
import cz.talretro.vo.license.License;
import cz.talretro.vo.w.Doplnek;
import cz.talretro.vo.w.Integrace;
import cz.talretro.vo.w.Uzivatel;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Výchozí implementace {@link AddonLifecycle} — životní cyklus doplňku (registrace,
 * aktivace, konfigurace, pozastavení, znovuspuštění, deaktivace a hlášení chyb).
 */
public class DefaultAddonLifecycleImpl implements AddonLifecycle {

    /** Oddělovač mezi id doplňku a callbackUrl v podepisované zprávě. */
    static final String SIGNATURE_PART_SEPARATOR = "|";

    /** Název query parametru s JWT tokenem připojeným k callbackUrl. */
    static final String PARAM_AUTH_TOKEN = "authToken";

    /** Název claimu JWT tokenu pro přesměrování na doplněk, nesoucího id doplňku. */
    static final String CLAIM_ADDON_ID = "addonId";

    /** Znaky base64url (A–Z, a–z, 0–9, {@code _}, {@code -}) s případnou výplní. */
    private static final Pattern BASE64URL_PATTERN = Pattern.compile("[A-Za-z0-9_-]+={0,2}");

    private static final Logger LOG = LoggerFactory.getLogger(DefaultAddonLifecycleImpl.class);

    private final DoplnekBLImpl doplnekBL;
    private final IntegraceBLImpl integraceBL;
    private final IntegrationHttpClient integrationHttpClient;
    private final AddonBillingService addonBillingService;
    private final String integrationAuthTokenPart;
    private final ServerConfiguration serverConfiguration;

    /**
     * Id licence aktuální firmy, předávané externímu systému při volání integrace/doplňku.
     * Zjišťuje se jednou při vytvoření instance.
     */
    private final String companyLicenseId;

    public DefaultAddonLifecycleImpl(WSValueObjectBL valueObjectBL) {
        this((DoplnekBLImpl) valueObjectBL.getVoBL(30039),
                FlexiContainer.getMainComponent(ServerConfiguration.class));
    }

    private DefaultAddonLifecycleImpl(DoplnekBLImpl doplnekBL, ServerConfiguration serverConfiguration) {
        // The license id is resolved once here and shared with the billing service, so both use
        // the same value for the instance's lifetime.
        this(doplnekBL, serverConfiguration, resolveCompanyLicenseId(doplnekBL));
    }

    private DefaultAddonLifecycleImpl(DoplnekBLImpl doplnekBL, ServerConfiguration serverConfiguration,
                                      String companyLicenseId) {
        this(doplnekBL, new IntegrationHttpClient(),
                new AddonBillingServiceImpl(doplnekBL, serverConfiguration, companyLicenseId),
                serverConfiguration, companyLicenseId);
    }

    /**
     * Package-private konstruktor s předávanými závislostmi (HTTP klient integrace,
     * služba zpoplatnění).
     */
    DefaultAddonLifecycleImpl(DoplnekBLImpl doplnekBL,
                              IntegrationHttpClient integrationHttpClient,
                              AddonBillingService addonBillingService,
                              ServerConfiguration serverConfiguration,
                              String companyLicenseId) {
        this.doplnekBL = doplnekBL;
        this.integraceBL = (IntegraceBLImpl) doplnekBL.getVoBL(30038);
        this.integrationHttpClient = integrationHttpClient;
        this.serverConfiguration = serverConfiguration;
        this.addonBillingService = addonBillingService;
        this.integrationAuthTokenPart = serverConfiguration.getIntegrationAuthTokenPart();
        this.companyLicenseId = companyLicenseId;
    }

    private static String resolveCompanyLicenseId(DoplnekBLImpl doplnekBL) {
        DatabaseInfo firma = doplnekBL.getUctoProject().getAktualniFirma();
        if (firma != null && firma.getLicenseGroup() != null) {
            try {
                // Both verifier and runtime failures are caught so construction never fails
                // because of the license; companyLicenseId is then null.
                return licenseIdOf(CsLicenseHelper.loadGroupLicense(firma.getLicenseGroup()));
            } catch (VerificatorException | RuntimeException e) {
                // nenačtená licence nebrání práci s doplňkem, licenseId jen zůstane prázdné
                LOG.warn("Licenci skupiny {} se nepodařilo načíst, licenseId zůstane prázdné.",
                        firma.getLicenseGroup(), e);
            }
        }
        // No current company or no license group also gives a null license id.
        return null;
    }

    /**
     * Identifikátor licence firmy předávaný externímu systému. Neregistrovaná varianta
     * {@code start-unregistered} žádný identifikátor nemá.
     *
     * @return licence id, {@code null} pro chybějící nebo neregistrovanou licenci
     */
    static String licenseIdOf(License license) {
        // The unregistered "start-unregistered" variant gets no id, the same as a missing license.
        if (license == null || "start-unregistered".equals(license.getVariant())) {
            return null;
        }
        return license.getId();
    }

    @Override
    public Integrace register(AddonDto addonDto, PartnerDto partnerDto, List<AddonObjectParam> params)
            throws WSBusinessException {

        // 1. Integrace — najdeme existující nebo vytvoříme novou
        Integrace integrace = integraceBL.getOrCreateIntegrace(addonDto, partnerDto);

        // 2. Pokud integrace čeká na registraci, zavoláme registrační URL
        if ("statusIntegrace.cekajici".equals(integrace.getStatusK())) {
            AddonUrlParamProvider addonUrlParamProvider = new AddonUrlParamProvider.Builder()
                    .project(integraceBL.getUctoProject())
                    .integrace(integrace)
                    .integrationAuthTokenPart(integrationAuthTokenPart)
                    .licenseId(companyLicenseId)
                    .build();
            String resolvedUrl = addonUrlParamProvider.resolveUrl(integrace.getRegisterUrl());
            integrationHttpClient.callPost(doplnekBL, resolvedUrl);
            // The integration is marked active only after the registration POST succeeds; if the
            // call throws, it stays waiting and is registered again on the next attempt.
            integrace.setStatusK("statusIntegrace.aktivni");
            integraceBL.update(integrace);
        }

        return integrace;
    }

    @Override
    public Doplnek activate(AddonDto addonDto, Integrace integrace, List<AddonObjectParam> params,
                            RequestContext requestContext,
                            AddonInstallRequest installRequest, String serverUrl)
            throws WSBusinessException, WSServerException {

        // ověření nastavení testovacího režimu ještě před vytvořením doplňku a API uživatele
        AddonUrlParamProvider.validateTestModeBaseUrl(doplnekBL.getUctoProject());

        Doplnek doplnek = doplnekBL.createOrGetDoplnek(addonDto, params, integrace);

        // Activation runs only for an inactive addon, so repeating activate on an existing addon
        // returns it without creating another API user.
        if ("statusDoplnku.neaktivni".equals(doplnek.getStatusK())) {
            activateDoplnek(doplnekBL, doplnek, params, serverUrl);
        }
        return doplnek;
    }

    @Override
    public String config(WSIdable instance, RequestContext requestContext, String serverUrl)
            throws WSBusinessException {

        Doplnek doplnek = getManagedDoplnek(instance);

        // konfigurační URL doplňku s callbackUrl pro potvrzení aktivace
        AddonUrlParamProvider addonUrlParamProvider = new AddonUrlParamProvider.Builder()
                .project(doplnekBL.getUctoProject())
                .serverUrl(serverUrl)
                .addon(doplnek)
                .integrace(doplnek.getIntegrace())
                .integrationAuthTokenPart(integrationAuthTokenPart)
                .licenseId(companyLicenseId)
                .callbackUrl(String.format("%s/%s/%d/%s", serverUrl, EvidenceType.DOPLNEK.getPath(),
                        doplnek.getId(), "potvrzeni-aktivace"))
                .build();
        return addonUrlParamProvider.resolveUrl(doplnek.getConfigUrl());
    }

    @Override
    public void pause(WSIdable instance, RequestContext requestContext)
            throws WSBusinessException {

        Doplnek doplnek = getManagedDoplnek(instance);

        // Pozastavit lze jen aktivní doplněk
        if (!"statusDoplnku.aktivni".equals(doplnek.getStatusK())) {
            throw new WSBusinessException(doplnekBL.getMessage("addonCannotPause",
                    "Doplněk lze pozastavit pouze pokud je ve stavu '%p'. Aktuálně je ve stavu '%p'.",
                    doplnekBL.getDialText("statusDoplnku.aktivni"),
                    doplnekBL.getDialText(doplnek.getStatusK())));
        }

        // Zavoláme pause URL doplňku
        AddonUrlParamProvider addonUrlParamProvider = new AddonUrlParamProvider.Builder()
                .project(doplnekBL.getUctoProject())
                .addon(doplnek)
                .integrace(doplnek.getIntegrace())
                .integrationAuthTokenPart(integrationAuthTokenPart)
                .licenseId(companyLicenseId)
                .build();
        String resolvedPauseUrl = addonUrlParamProvider.resolveUrl(doplnek.getPauseUrl());
        integrationHttpClient.callPost(doplnekBL, resolvedPauseUrl);

        // Aktualizujeme lokální doplněk
        doplnek.setStatusK("statusDoplnku.pozastaveny");
        doplnekBL.update(doplnek);
    }

    @Override
    public void unpause(WSIdable instance, RequestContext requestContext)
            throws WSBusinessException {

        Doplnek doplnek = getManagedDoplnek(instance);

        // Znovu spustit lze jen pozastavený doplněk
        if (!"statusDoplnku.pozastaveny".equals(doplnek.getStatusK())) {
            throw new WSBusinessException(doplnekBL.getMessage("addonCannotUnpause",
                    "Doplněk lze znovu aktivovat pouze pokud je ve stavu '%p'. Aktuálně je ve stavu '%p'.",
                    doplnekBL.getDialText("statusDoplnku.pozastaveny"),
                    doplnekBL.getDialText(doplnek.getStatusK())));
        }

        // Zavoláme unpause URL doplňku
        AddonUrlParamProvider addonUrlParamProvider = new AddonUrlParamProvider.Builder()
                .project(doplnekBL.getUctoProject())
                .addon(doplnek)
                .integrace(doplnek.getIntegrace())
                .integrationAuthTokenPart(integrationAuthTokenPart)
                .licenseId(companyLicenseId)
                .build();
        String resolvedUnpauseUrl = addonUrlParamProvider.resolveUrl(doplnek.getUnpauseUrl());
        integrationHttpClient.callPost(doplnekBL, resolvedUnpauseUrl);

        // Aktualizujeme lokální doplněk
        doplnek.setStatusK("statusDoplnku.aktivni");
        doplnekBL.update(doplnek);
    }

    @Override
    public void confirmActivation(WSIdable instance, RequestContext requestContext)
            throws WSBusinessException {

        Doplnek doplnek = getManagedDoplnek(instance);

        // Idempotentní potvrzení — již aktivní doplněk se nemění
        if ("statusDoplnku.aktivni".equals(doplnek.getStatusK())) {
            return;
        }

        if (!"statusDoplnku.cekajici".equals(doplnek.getStatusK())) {
            throw new WSBusinessException(doplnekBL.getMessage("addonCannotConfirmActivation",
                    "Aktivaci doplňku lze potvrdit pouze pokud je ve stavu '%p'. Aktuálně je ve stavu '%p'.",
                    doplnekBL.getDialText("statusDoplnku.cekajici"),
                    doplnekBL.getDialText(doplnek.getStatusK())));
        }

        // nejdříve zpoplatníme v administraci, teprve potom změníme stav v lokální evidenci;
        // při selhání zpoplatnění doplněk zůstane ve stavu "čekající"
        addonBillingService.addAddon(doplnek);
        doplnek.setStatusK("statusDoplnku.aktivni");
        doplnekBL.update(doplnek);
    }

    @Override
    public void deactivate(WSIdable instance, RequestContext requestContext)
            throws WSBusinessException {

        Doplnek doplnek = getManagedDoplnek(instance);

        AddonUrlParamProvider addonUrlParamProvider = new AddonUrlParamProvider.Builder()
                .project(doplnekBL.getUctoProject())
                .addon(doplnek)
                .integrace(doplnek.getIntegrace())
                .integrationAuthTokenPart(integrationAuthTokenPart)
                .licenseId(companyLicenseId)
                .build();
        String resolvedDeactivateUrl = addonUrlParamProvider.resolveUrl(doplnek.getDeactivateUrl());

        // Status is read before the addon call and deletion, since the record is removed
        // afterwards. Waiting or inactive addons were never billed, so no cancellation is sent for
        // them.
        boolean billed = isBilledInAdministration(doplnek.getStatusK());

        // u zpoplatněného doplňku ověříme licenci firmy ještě před voláním doplňku
        if (billed) {
            // The license check runs before the deactivate URL is called, so a failing check
            // leaves both the partner and the local record untouched.
            addonBillingService.checkCompanyLicense();
        }

        // Zavoláme deactivate URL doplňku
        integrationHttpClient.callPost(doplnekBL, resolvedDeactivateUrl);

        // zrušíme zpoplatnění v administraci
        if (billed) {
            addonBillingService.cancelAddon(doplnek);
        }

        // Smažeme lokální doplněk
        doplnekBL.delete(doplnek);

        // Smažeme API uživatele doplňku; chyba se jen zaloguje
        try {
            // Deleting the API user is best effort: only WSDaoException is swallowed, and the
            // addon is already gone at this point.
            UzivatelBLImpl uzivatelBL = (UzivatelBLImpl) doplnekBL.getVoBL(20024);
            uzivatelBL.delete(doplnek.getApiUser());
        } catch (WSDaoException e) {
            LOG.warn("Chyba při mazání uživatele doplňku {}. Uživatel zůstane ve firmě bez doplňku.",
                    doplnek.getId(), e);
        }
    }

    private static boolean isBilledInAdministration(String statusK) {
        return "statusDoplnku.aktivni".equals(statusK)
                || "statusDoplnku.pozastaveny".equals(statusK)
                || "statusDoplnku.nefunkcni".equals(statusK);
    }

    @Override
    public void broken(WSIdable instance, RequestContext requestContext, String statusMessage)
            throws WSBusinessException {

        Doplnek doplnek = getManagedDoplnek(instance);

        // Akceptuje se z aktivního i z již nefunkčního stavu
        if (!"statusDoplnku.aktivni".equals(doplnek.getStatusK())
                && !"statusDoplnku.nefunkcni".equals(doplnek.getStatusK())) {
            throw new WSBusinessException(doplnekBL.getMessage("addonCannotReportBroken",
                    "Chybu doplňku lze nahlásit pouze pokud je ve stavu '%p'. Aktuálně je ve stavu '%p'.",
                    doplnekBL.getDialText("statusDoplnku.aktivni"),
                    doplnekBL.getDialText(doplnek.getStatusK())));
        }

        // Reporting again while already broken only replaces the status message.
        doplnek.setStatusK("statusDoplnku.nefunkcni");
        doplnek.setStatusMessage(statusMessage);
        doplnekBL.update(doplnek);
    }

    @Override
    public void fixed(WSIdable instance, RequestContext requestContext)
            throws WSBusinessException {

        Doplnek doplnek = getManagedDoplnek(instance);

        // Idempotentní — z jiného než nefunkčního stavu nic nedělá
        if (!"statusDoplnku.nefunkcni".equals(doplnek.getStatusK())) {
            return;
        }

        // The status message is cleared so a later report starts with a fresh message.
        doplnek.setStatusK("statusDoplnku.aktivni");
        doplnek.setStatusMessage(null);
        doplnekBL.update(doplnek);
    }

    @Override
    public String status(Object instance, RequestContext requestContext)
            throws WSBusinessException {

        Doplnek doplnek = getManagedDoplnek((WSIdable) instance);

        // URL stavové stránky doplňku
        AddonUrlParamProvider addonUrlParamProvider = new AddonUrlParamProvider.Builder()
                .project(doplnekBL.getUctoProject())
                .addon(doplnek)
                .integrace(doplnek.getIntegrace())
                .integrationAuthTokenPart(integrationAuthTokenPart)
                .licenseId(companyLicenseId)
                .build();
        return addonUrlParamProvider.resolveUrl(doplnek.getStatusUrl());
    }

    @Override
    public String buildAuthorizedRedirectUrl(WSIdable instance, RequestContext requestContext,
                                             String callbackUrl, String podpis)
            throws WSBusinessException {

        Doplnek doplnek = getManagedDoplnek(instance);
        // callbackUrl může přijít zakódovaná v base64url
        String targetUrl = decodeCallbackUrl(callbackUrl);
        AddonUrlParamProvider addonUrlParamProvider = new AddonUrlParamProvider.Builder()
                .project(doplnekBL.getUctoProject())
                .addon(doplnek)
                .integrace(doplnek.getIntegrace())
                .integrationAuthTokenPart(integrationAuthTokenPart)
                .licenseId(companyLicenseId)
                .build();

        // přesměrovat lze jen na origin některé z adres doplňku
        URI callbackUri = parseHttpUri(targetUrl);
        // Origin is checked before the signature so a URL pointing outside the addon's registered
        // hosts is refused even with a valid signature. Both checks throw the same client message,
        // so the log reason is the only way to tell them apart.
        if (callbackUri == null
                || !isOriginRegisteredForAddon(doplnek, callbackUri, addonUrlParamProvider)) {
            throw redirectNotAllowed(doplnek.getId(),
                    "callbackUrl není platná nebo míří mimo adresy doplňku");
        }
        String sharedSecret = resolveSharedSecret(doplnek, addonUrlParamProvider);
        String signedMessage = doplnek.getId() + SIGNATURE_PART_SEPARATOR + targetUrl;
        if (!HmacUtil.isValidSignature(sharedSecret, signedMessage, podpis)) {
            throw redirectNotAllowed(doplnek.getId(), "neplatný podpis");
        }
        return appendQueryParam(targetUrl, PARAM_AUTH_TOKEN,
                redirectAuthToken(sharedSecret, doplnek, addonUrlParamProvider));
    }

    /**
     * JWT token platný 1 hodinu pro přesměrování na doplněk ({@code authToken} v query).
     * Obsahuje identifikační claimy z providera a claim {@link #CLAIM_ADDON_ID}.
     */
    static String redirectAuthToken(String sharedSecret, Doplnek doplnek,
                                    AddonUrlParamProvider urlParamProvider) {
        // The claims are copied into a new map so adding the addon id does not modify the map
        // returned by the provider.
        Map<String, Object> claims = new HashMap<>(urlParamProvider.identityClaims());
        claims.put(CLAIM_ADDON_ID, doplnek.getId());
        // The token is valid for 3600000 ms, one hour, and is signed with the same shared secret
        // used to verify the incoming signature.
        return JwtUtil.generateJwt(sharedSecret, 3600000L, claims);
    }

    /**
     * Dekóduje {@code callbackUrl} ve formátu base64url.
     *
     * @param callbackUrl URL ve formátu base64url nebo holá URL
     * @return dekódovaná URL, nebo nezměněná hodnota, pokud nejde o platný base64url
     */
    static String decodeCallbackUrl(String callbackUrl) {
        if (WSStringUtils.isEmpty(callbackUrl)
                || !BASE64URL_PATTERN.matcher(callbackUrl).matches()) {
            return callbackUrl;
        }
        try {
            // Decoded bytes are read as UTF-8; the result is then validated by parseHttpUri, so
            // undecodable junk ends as a refused redirect.
            return new String(Base64.getUrlDecoder().decode(callbackUrl), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return callbackUrl;
        }
    }

    @Override
    public String getRedirectNotAllowedMessage() {
        return doplnekBL.getMessage("addonRedirectNotAllowed",
                "Odkaz na doplněk není platný nebo k němu nemáte oprávnění.");
    }

    /**
     * Vrátí sdílené tajemství pro ověření podpisu přesměrování na doplněk.
     * Pokud ho nelze získat, přesměrování se odmítne.
     */
    private String resolveSharedSecret(Doplnek doplnek, AddonUrlParamProvider addonUrlParamProvider)
            throws WSBusinessException {
        try {
            return addonUrlParamProvider.authSecret();
        } catch (RuntimeException e) {
            LOG.warn("Doplněk {} nemá kompletní sdílené tajemství, podpis nelze ověřit.", doplnek.getId(), e);
            throw redirectNotAllowed(doplnek.getId(), "chybí sdílené tajemství");
        }
    }

    /**
     * Zda origin (schéma + host + port) {@code callbackUri} odpovídá některé z adres
     * doplňku nebo registrační adrese jeho integrace (po přepsání základní URL).
     *
     * @param doplnek          doplněk
     * @param callbackUri      callbackUrl klienta zpracovaná přes {@link #parseHttpUri}
     * @param urlParamProvider provider pro přepis URL doplňku
     * @return {@code true}, pokud origin callbackUrl odpovídá některé z adres doplňku
     */
    static boolean isOriginRegisteredForAddon(Doplnek doplnek, URI callbackUri,
                                              AddonUrlParamProvider urlParamProvider) throws WSBusinessException {
        Integrace integrace = doplnek.getIntegrace();
        String[] registeredUrls = {
                integrace != null ? integrace.getRegisterUrl() : null,
                doplnek.getActivateUrl(),
                doplnek.getConfigUrl(),
                doplnek.getPauseUrl(),
                doplnek.getUnpauseUrl(),
                doplnek.getStatusUrl(),
                doplnek.getDeactivateUrl()};
        // URI.getPort returns -1 when no port is given, which toOrigin treats as the default port.
        String callbackOrigin = toOrigin(callbackUri.getScheme(), callbackUri.getHost(), callbackUri.getPort());
        if (callbackOrigin == null) {
            return false;
        }
        for (String registeredUrl : registeredUrls) {
            // Registered URLs pass through rewriteBaseUrl first, so in test mode the callback is
            // compared against the rewritten base, not the stored one. Null entries, such as a
            // missing integration or unset URL, yield a null origin and never match.
            if (callbackOrigin.equals(extractOrigin(urlParamProvider.rewriteBaseUrl(registeredUrl)))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Vrátí origin (schéma, host, port) absolutní URL, nebo {@code null} pro prázdnou
     * či neplatnou URL.
     */
    static String extractOrigin(String url) {
        if (WSStringUtils.isEmpty(url)) {
            return null;
        }
        try {
            URL parsed = new URL(url);
            return toOrigin(parsed.getProtocol(), parsed.getHost(), parsed.getPort());
        } catch (MalformedURLException e) {
            return null;
        }
    }

    /**
     * Vrátí kanonický origin z jeho komponent — schéma a host malými písmeny a
     * výchozí port (443 pro {@code https}, jinak 80), pokud port není zadán.
     *
     * @param scheme schéma adresy
     * @param host   hostitel adresy
     * @param port   zadaný port, nebo záporná hodnota pro výchozí port
     * @return origin jako řetězec, nebo {@code null}, pokud chybí schéma nebo host
     */
    private static String toOrigin(String scheme, String host, int port) {
        if (WSStringUtils.isEmpty(scheme) || WSStringUtils.isEmpty(host)) {
            return null;
        }
        String normalizedScheme = scheme.toLowerCase(Locale.ROOT);
        int effectivePort = port >= 0 ? port : "https".equals(normalizedScheme) ? 443 : 80;
        return normalizedScheme + "://" + host.toLowerCase(Locale.ROOT) + ":" + effectivePort;
    }

    /**
     * Rozparsuje URL a přijme jen HTTP/HTTPS adresu s hostem.
     *
     * @param url vstupní URL od klienta
     * @return URI, nebo {@code null} pro prázdnou, neplatnou či jinou než HTTP/HTTPS adresu
     */
    static URI parseHttpUri(String url) {
        if (WSStringUtils.isEmpty(url)) {
            return null;
        }
        try {
            URI uri = new URI(url);
            boolean httpScheme = "http".equalsIgnoreCase(uri.getScheme())
                    || "https".equalsIgnoreCase(uri.getScheme());
            return httpScheme && WSStringUtils.isNotEmpty(uri.getHost()) ? uri : null;
        } catch (URISyntaxException e) {
            return null;
        }
    }

    /**
     * Připojí query parametr k URL před případný fragment, hodnotu zakóduje URL-encode.
     *
     * @param url   původní URL (může obsahovat fragment)
     * @param name  název parametru
     * @param value hodnota parametru
     * @return URL s připojeným parametrem
     */
    static String appendQueryParam(String url, String name, String value) {
        int fragmentIndex = url.indexOf('#');
        String base = fragmentIndex >= 0 ? url.substring(0, fragmentIndex) : url;
        String fragment = fragmentIndex >= 0 ? url.substring(fragmentIndex) : "";
        String separator = base.indexOf('?') >= 0 ? "&" : "?";
        return base + separator + name + "=" + URLEncoder.encode(value, StandardCharsets.UTF_8) + fragment;
    }

    /**
     * Zaloguje odmítnutí přesměrování a vrátí výjimku se zprávou {@code addonRedirectNotAllowed}.
     *
     * @param addonId dotčený doplněk
     * @param reason  důvod odmítnutí (jen do logu)
     * @return výjimka pro klienta
     */
    private WSBusinessException redirectNotAllowed(int addonId, String reason) {
        LOG.warn("Odmítnuto přesměrování na doplněk {}: {}", addonId, reason);
        return new WSBusinessException(getRedirectNotAllowedMessage());
    }

    private Doplnek getManagedDoplnek(WSIdable instance) throws WSBusinessException {
        try {
            // A missing record and a DAO error both surface as WSBusinessException.
            Doplnek doplnek = (Doplnek) doplnekBL.findByPk(instance.getId());
            if (doplnek == null) {
                throw new WSBusinessException(doplnekBL.getMessage("addonNotFound",
                        "Doplněk s ID = %p nebyl nalezen.", instance.getId()));
            }
            return doplnek;
        } catch (WSDaoException e) {
            throw new WSBusinessException(e);
        }
    }

    /**
     * Aktivace doplňku:
     * <pre>
     *  8. Vytvoř uživatele doplňku
     *  9. Zavolej activate_url
     * </pre>
     */
    protected void activateDoplnek(DoplnekBLImpl doplnekBL, Doplnek doplnek,
                                   List<AddonObjectParam> params, String serverUrl)
            throws WSBusinessException, WSServerException {

        UzivatelBLImpl uzivatelBL = (UzivatelBLImpl) doplnekBL.getVoBL(20024);

        // 8. Vytvoř uživatele doplňku
        String password = UzivatelBLImpl.generateSecurePassword();
        Uzivatel uzivatel = createApiUserForAddon(uzivatelBL, doplnek.getId(), password);
        doplnek.setApiUser(uzivatel);
        // uložím uživatele do doplňku ještě před voláním activate_url
        doplnekBL.update(doplnek);

        // 9. Zavolej activate_url
        AddonUrlParamProvider addonUrlParamProvider = new AddonUrlParamProvider.Builder()
                .project(doplnekBL.getUctoProject())
                .serverUrl(serverUrl)
                .apiUser(uzivatel.getKod())
                .apiUserSecret(password)
                .addon(doplnek)
                .integrace(doplnek.getIntegrace())
                .integrationAuthTokenPart(integrationAuthTokenPart)
                .licenseId(companyLicenseId)
                .objectParams(params)
                .build();
        String resolvedUrl = addonUrlParamProvider.resolveUrl(doplnek.getActivateUrl());
        try {
            integrationHttpClient.callPost(doplnekBL, resolvedUrl);
        } catch (WSBusinessException e) {
            // došlo k chybě - uživatele od doplňku odpojíme a smažeme
            Uzivatel apiUser = doplnek.getApiUser();
            doplnek.setApiUser(null);
            doplnekBL.update(doplnek);
            uzivatelBL.delete(apiUser);
            throw e;
        }

        // s konfigurační URL čeká doplněk na potvrzení aktivace, jinak je rovnou aktivní
        if (doplnek.getConfigUrl() != null) {
            doplnek.setStatusK("statusDoplnku.cekajici");
        } else {
            doplnek.setStatusK("statusDoplnku.aktivni");
        }
        doplnekBL.update(doplnek);
    }

    /**
     * Vytvoření uživatele doplňku (bod 8).
     * Chyby se propagují na volající (viz {@link #activateDoplnek}).
     *
     * @param uzivatelBL UzivatelBL
     * @param addonId    id doplňku
     * @param password   heslo uživatele
     * @return vytvořený uživatel
     */
    protected Uzivatel createApiUserForAddon(UzivatelBLImpl uzivatelBL, int addonId, String password)
            throws WSBusinessException, WSServerException {
        // vygeneruj unikátní kód
        String username = generateApiUsername(addonId);

        return uzivatelBL.createRestApiUser(username, password);
    }

    /**
     * Vygeneruje API uživatelské jméno doplňku z jeho id a aktuálního času.
     *
     * @param addonId id doplňku
     * @return uživatelské jméno
     */
    private String generateApiUsername(int addonId) {
        // The name combines the addon id with the current millisecond, so repeated activations of
        // the same addon get distinct names.
        return "addon_" + addonId + "_" + System.currentTimeMillis();
    }

}
