/*
 * Sends one document's sale to the EET gateway and stores the code the gateway returns.
 * odeslatDokladEetForServerUsage loads the document and reads the gateway address from the firm
 * parameters. If the document has no PKP yet, it computes PKP and BKP with podepis and saves them.
 * It then posts the form body built by trzba and turns the HTTP status into a single ImportResult.
 * A 2xx reply marks the document as sent and stores its body as the FIK. Any other status, or a
 * failed connection, becomes an error message on that result.
 */
package cz.talretro.service.dok.impl;

import cz.talretro.api.ImportResult;
import cz.talretro.api.ImportResultMessage;
import cz.talretro.api.ImportStats;
import cz.talretro.dao.query.WSFilters;
import cz.talretro.net.connector.Authenticator;
import cz.talretro.net.connector.PreferredAuthenticator;
import cz.talretro.service.UctoProject;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSValidationException;
import cz.talretro.service.w.impl.CertificateHelper;
import cz.talretro.service.w.impl.OsCertBLImpl;
import cz.talretro.service.w.impl.ParamConstants;
import cz.talretro.service.w.impl.ParamProvider;
import cz.talretro.util.WSStringUtils;
import cz.talretro.vo.WSIdable;
import cz.talretro.vo.dok.DoklInt;
import cz.talretro.vo.dok.DokladAbstract;
import cz.talretro.vo.w.OsCert;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Odeslani trzby dokladu na branu EET. Adresa brany je parametr firmy {@code EET_URL}; trzba se
 * posila jako formular HTTP POST s kody PKP a BKP a uspesna odpoved (2xx) nese fiskalni
 * identifikacni kod (FIK), ktery se ulozi do dokladu.
 */
public class OdeslaniEETHelper {

    private static final Logger LOG = LoggerFactory.getLogger(OdeslaniEETHelper.class);

    /** Datum a cas trzby s posunem proti UTC, i nulovym ({@code +00:00}). */
    private static final DateTimeFormatter DATUM_TRZBY = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx");

    /**
     * Business logic of the document's form: it finds and updates the document, reads firm
     * parameters and messages, and gives access to the certificate business logic.
     */
    private final DokladBLImpl<?> bl;

    public OdeslaniEETHelper(DokladBLImpl<?> bl) {
        this.bl = bl;
    }

    /**
     * Odesle doklad na branu EET; po prijeti jej oznaci jako odeslany.
     *
     * @throws WSBusinessException kdyz neni nastavena adresa brany nebo doklad nelze ulozit
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public OdeslaniEETResult odeslatDokladEetForServerUsage(WSIdable dokladIdable) throws WSBusinessException {
        DokladAbstract doklad = bl.findByPkStrict(dokladIdable.getId());
        String url = new ParamProvider((UctoProject) bl.getProject()).getStringValue(ParamConstants.Parameter.EET_URL);
        // A missing or blank address stops the call before anything is signed or saved.
        if (!WSStringUtils.isNotBlank(url)) {
            throw new WSBusinessException(bl.getMessage("eetUrlNenastavena", "Není nastavena adresa brány EET."));
        }
        // Signing happens only once, and the codes are saved before sending, so they persist even
        // if the send fails. A resend reuses the stored PKP and BKP and does not sign again.
        if (doklad.getEetPkp() == null) {
            podepis(doklad);
            ((DokladBLImpl) bl).update(doklad);
        }
        // The result identifies the document by id, code and form id, whether the send succeeds or
        // fails.
        ImportResult result = new ImportResult();
        result.setId(doklad.getId());
        result.setKod(doklad.getKod());
        result.setFormId(bl.getFormInfo().getId());
        String odpoved;
        int status;
        try {
            // Each call builds a new client and posts to the trimmed address with a UTF-8 form
            // body.
            HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url.trim()))
                    .header("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
                    .POST(HttpRequest.BodyPublishers.ofString(trzba(doklad))).build(),
                    HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            status = response.statusCode();
            odpoved = response.body();
        } catch (IOException e) {
            LOG.warn("Trzbu dokladu {} nelze odeslat na branu EET {}", doklad.getKod(), url, e);
            status = -1;
            odpoved = e.getMessage();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new WSBusinessException(e.getMessage(), e);
        }
        // For example, 200 or 204 counts as accepted, while 302, 400, 500 or -1 is a failure.
        boolean success = status >= 200 && status < 300;
        if (success) {
            doklad.setDokladOdeslanEet(true);
            // The whole trimmed reply body becomes the FIK; a null body stores null.
            doklad.setEetFik(odpoved != null ? odpoved.trim() : null);
            ((DokladBLImpl) bl).update(doklad);
            result.setContent(doklad);
            LOG.info("Trzba dokladu {} odeslana do EET, FIK {}", doklad.getKod(), doklad.getEetFik());
        } else {
            // The %p placeholder receives the reply body or the exception message.
            result.getErrors().add(new ImportResultMessage(bl.getMessage("eetOdeslaniChyba",
                    "Odeslání dokladu do EET selhalo: %p", odpoved)));
        }
        return new OdeslaniEETResult(success, new ArrayList<>(Collections.singletonList(result)),
                success ? ImportStats.singleCreated() : ImportStats.singleFailed());
    }

    /**
     * Vypocte podpisovy kod (PKP) a bezpecnostni kod (BKP) trzby podle pravidel EET: PKP je podpis
     * RSA-SHA256 retezce {@code DIC|provozovna|pokladna|cislo dokladu|datum trzby|celkova castka}
     * certifikatem EET firmy v Base64, BKP je SHA-1 z PKP sestnactkove, po 8 znacich s pomlckami.
     * DIC je jmeno certifikatu (CN), provozovna jeho evidencni jednotka, pokladna bankovni ucet
     * nebo pokladna dokladu, jinak jeho modul.
     *
     * @throws WSBusinessException doklad nema datum vystaveni, firma nema certifikat EET nebo jej nelze
     *             otevrit heslem uzivatele
     */
    private void podepis(DokladAbstract doklad) throws WSBusinessException {
        // The issue date is part of the signed string, so it must be set before anything else is
        // looked up.
        if (doklad.getDatVyst() == null) {
            throw new WSValidationException("datVyst", bl.getMessage("polozkaPovinna", "Položka '%p' je povinná.",
                    bl.getPropertyTitle("datVyst")));
        }
        OsCertBLImpl certBL = (OsCertBLImpl) bl.getVoBL(1018);
        // Takes the first certificate of server type that has an EET register unit set. If the
        // firm has several, the filter alone decides nothing about which one is returned.
        OsCert cert = certBL.findFirstTO(WSFilters.and(WSFilters.isNotNull("eetEvidJednotka"),
                WSFilters.eq("typCertK", "typCert.server")));
        if (cert == null) {
            throw new WSBusinessException(bl.getMessage("eetBezCertifikatu", "Firma nemá certifikát EET."));
        }
        // With no preferred authenticator, the certificate is opened with a null password.
        Authenticator uzivatel = PreferredAuthenticator.get();
        CertificateHelper certHelper;
        try {
            certHelper = certBL.getCertificateHelper(cert, uzivatel != null ? uzivatel.getPassword() : null);
        } catch (IOException e) {
            throw new WSBusinessException(e.getMessage(), e);
        }
        // For a DoklInt with a bsp, its code is used; otherwise the document's module. A null
        // value becomes an empty field in the signed string.
        Object pokladna = doklad instanceof DoklInt && ((DoklInt) doklad).getBsp() != null
                ? ((DoklInt) doklad).getBsp().getKod() : doklad.getModul();
        // Without a sumCelkem property the amount is 0, which formats as 0.00. Any value present
        // must be a Number, or the cast below fails.
        Object castka = doklad.containsProperty("sumCelkem") ? doklad.getValue("sumCelkem") : 0;
        // The fields are joined with |. For example, a certificate name CZ1, unit 11, bsp code P1,
        // document code F1 and amount 1234.5 give CZ1|11|P1|F1|<date with offset>|1234.50. The
        // date is the issue time in the system zone with its UTC offset.
        String data = String.join("|", cert.getCertNazev(), String.valueOf(cert.getEetEvidJednotka()),
                Objects.toString(pokladna, ""), doklad.getKod(),
                doklad.getDatVyst().toInstant().atZone(ZoneId.systemDefault()).format(DATUM_TRZBY),
                String.format(Locale.ROOT, "%.2f", ((Number) castka).doubleValue()));
        // PKP is the raw signature bytes; they are stored Base64-encoded and also hashed for BKP.
        byte[] pkp = certHelper.signRaw(data.getBytes(StandardCharsets.UTF_8));
        String sha1;
        try {
            // The SHA-1 hash is 20 bytes, which gives 40 uppercase hex characters.
            sha1 = HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance("SHA-1").digest(pkp));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        doklad.setEetPkp(Base64.getEncoder().encodeToString(pkp));
        // The regex inserts a dash after each 8-character group except the last. So 40 characters
        // become five groups with four dashes, 44 characters in total.
        doklad.setEetBkp(sha1.replaceAll("(.{8})(?!$)", "$1-"));
    }

    /**
     * Builds the POST body in a fixed key order and leaves out every null value. For example, a
     * code F 1 with no type is sent as kod=F+1 with no eetTypK pair.
     */
    private static String trzba(DokladAbstract doklad) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("kod", doklad.getKod());
        data.put("datVyst", doklad.getDatVyst() != null
                ? new SimpleDateFormat("yyyy-MM-dd").format(doklad.getDatVyst().getTime()) : null);
        data.put("eetTypK", doklad.getEetTypK());
        data.put("sumCelkem", doklad.containsProperty("sumCelkem") ? doklad.getValue("sumCelkem") : null);
        data.put("pkp", doklad.getEetPkp());
        data.put("bkp", doklad.getEetBkp());
        return data.entrySet().stream().filter(e -> e.getValue() != null)
                .map(e -> e.getKey() + "=" + URLEncoder.encode(String.valueOf(e.getValue()), StandardCharsets.UTF_8))
                .collect(Collectors.joining("&"));
    }

    /**
     * Vysledek odeslani: uspech, vysledek dokladu a statistika.
     */
    public static class OdeslaniEETResult {
        public final boolean success;
        /**
         * When built by this helper, the list holds exactly one result.
         */
        public final List<ImportResult> results;
        public final ImportStats importStats;

        OdeslaniEETResult(boolean success, List<ImportResult> results, ImportStats importStats) {
            this.success = success;
            this.results = results;
            this.importStats = importStats;
        }
    }
}
