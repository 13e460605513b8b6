package cz.talretro.service.dok.impl;

import cz.talretro.api.ImportResult;
import cz.talretro.api.ImportResultMessage;
import cz.talretro.api.ImportStats;
import cz.talretro.service.UctoProject;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.w.impl.ParamConstants;
import cz.talretro.service.w.impl.ParamProvider;
import cz.talretro.util.WSStringUtils;
import cz.talretro.vo.WSIdable;
import cz.talretro.vo.dok.DokladAbstract;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Odeslani trzby dokladu na branu EET. Adresa brany je parametr firmy {@code EET_URL}; trzba se
 * posila jako formular HTTP POST a uspesna odpoved (2xx) nese fiskalni identifikacni kod (FIK).
 */
public class OdeslaniEETHelper {

    private static final Logger LOG = LoggerFactory.getLogger(OdeslaniEETHelper.class);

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
        DokladAbstract doklad = (DokladAbstract) bl.findByPkStrict(dokladIdable.getId());
        String url = new ParamProvider((UctoProject) bl.getProject()).getStringValue(ParamConstants.Parameter.EET_URL);
        if (!WSStringUtils.isNotBlank(url)) {
            throw new WSBusinessException(bl.getMessage("eetUrlNenastavena", "Není nastavena adresa brány EET."));
        }
        ImportResult result = new ImportResult();
        result.setId(doklad.getId());
        result.setKod(doklad.getKod());
        result.setFormId(bl.getFormInfo().getId());
        String odpoved;
        int status;
        try {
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
        boolean success = status >= 200 && status < 300;
        if (success) {
            doklad.setDokladOdeslanEet(true);
            ((DokladBLImpl) bl).update(doklad);
            result.setContent(odpoved != null ? odpoved.trim() : null);
            LOG.info("Trzba dokladu {} odeslana do EET, FIK {}", doklad.getKod(), result.getContent());
        } else {
            result.getErrors().add(new ImportResultMessage(bl.getMessage("eetOdeslaniChyba",
                    "Odeslání dokladu do EET selhalo: %p", odpoved)));
        }
        return new OdeslaniEETResult(success, new ArrayList<>(Collections.singletonList(result)),
                success ? ImportStats.singleCreated() : ImportStats.singleFailed());
    }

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
        public final List<ImportResult> results;
        public final ImportStats importStats;

        OdeslaniEETResult(boolean success, List<ImportResult> results, ImportStats importStats) {
            this.success = success;
            this.results = results;
            this.importStats = importStats;
        }
    }
}
