package cz.talretro.service.adr.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import cz.talretro.api.ImportResult;
import cz.talretro.api.ImportResultMessage;
import cz.talretro.api.ImportResultsStats;
import cz.talretro.api.ImportStats;
import cz.talretro.dao.WSDaoException;
import cz.talretro.dao.query.WSFilters;
import cz.talretro.service.PrilohableBL;
import cz.talretro.service.UctoProject;
import cz.talretro.service.WSBaseService;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSFormInfo;
import cz.talretro.service.impl.UctoBLImpl;
import cz.talretro.service.w.impl.ParamConstants;
import cz.talretro.stapler.export.XMLStreamReaderWrapperImpl;
import cz.talretro.vo.adr.Adresar;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Business logika adresare firem (formular 4002); firma se hleda podle kodu.
 */
public class AdresarBLImpl extends UctoBLImpl<Adresar> implements PrilohableBL {

    private static final Logger LOG = LoggerFactory.getLogger(AdresarBLImpl.class);

    public AdresarBLImpl(WSBaseService baseService, WSFormInfo formInfo) {
        super(baseService, formInfo);
    }

    /**
     * @return the records that pass the evidence's filters and have a company id (IC), in batches
     *         of at most {@code davka} records
     */
    public List<AdresarSearch.Kondenzat> getAdrSearchKondenzat(int davka) throws WSDaoException {
        List<AdresarSearch.Kondenzat> davky = new ArrayList<>();
        AdresarSearch.Kondenzat davkaFirem = null;
        // The isNotNull filter narrows the read, but the blank check below is still needed to drop
        // ICs made only of spaces.
        for (Adresar adr : readTO(WSFilters.andSkipNulls(getAllFilters(), WSFilters.isNotNull("ic")))) {
            if (adr.getIc() == null || adr.getIc().trim().isEmpty()) {
                continue;
            }
            // A new batch starts when the current one is full. With davka 2, five firms give
            // batches of 2, 2 and 1. With davka 0 or less, every firm gets its own batch. No firms
            // give an empty list.
            if (davkaFirem == null || davkaFirem.getFirmy().size() >= davka) {
                davkaFirem = new AdresarSearch.Kondenzat();
                davky.add(davkaFirem);
            }
            davkaFirem.getFirmy().add(adr);
        }
        return davky;
    }

    /**
     * Takes the name of every firm of the batch from the company registry (parameter
     * {@code ADRESAR_REGISTR_URL}: {@code GET {url}/{ic}} answers JSON with {@code nazev}, 404 when
     * the registry does not know the IC) and saves the firms whose name changed. A firm the
     * registry does not know or cannot give is a failed record with its error.
     */
    public ImportResultsStats aktualizovatDavkuVseInternet(AdresarSearch.Kondenzat kondenzat) throws WSBusinessException {
        String registr = ((UctoProject) getProject()).getParamProvider().getStringValue(ParamConstants.Parameter.ADRESAR_REGISTR_URL);
        // This is checked before any request, so a missing parameter fails the whole call instead
        // of failing every firm.
        if (registr == null) {
            throw new WSBusinessException(getMessage("adresarRegistrUrlChybi",
                    "Adresa rejstříku firem (parametr ADRESAR_REGISTR_URL) není nastavena."));
        }
        HttpClient client = HttpClient.newHttpClient();
        ObjectMapper mapper = new ObjectMapper();
        List<ImportResult> results = new ArrayList<>();
        ImportStats stats = new ImportStats();
        for (Adresar adr : kondenzat.getFirmy()) {
            ImportResult result = new ImportResult();
            result.setId(adr.getId());
            result.setKod(adr.getKod());
            // The result is added before the request, so every firm of the batch has a result in
            // input order, whether it failed or not.
            results.add(result);
            String ic = adr.getIc().trim();
            try {
                // A slash is added only when the URL lacks one, so "url" and "url/" both give
                // url/ic. Each request waits at most 10 seconds.
                HttpResponse<String> response = client.send(HttpRequest.newBuilder(URI.create(
                        (registr.endsWith("/") ? registr : registr + "/") + URLEncoder.encode(ic, StandardCharsets.UTF_8)))
                        .timeout(Duration.ofSeconds(10)).header("Accept", "application/json").GET().build(),
                        HttpResponse.BodyHandlers.ofString());
                if (response.statusCode() != 200) {
                    // Any status other than 200 becomes a business exception, so it takes the same
                    // per-firm failure path as a network error.
                    throw new WSBusinessException(response.statusCode() == 404
                            ? getMessage("adresarRegistrNenasel", "Rejstřík firem nezná IČ %p.", ic)
                            : getMessage("adresarRegistrChyba", "Rejstřík firem odpověděl chybou %p.", response.statusCode()));
                }
                JsonNode nazev = mapper.readTree(response.body()).get("nazev");
                // A missing or empty name leaves the firm as it is. Only a differing name is
                // saved, with one update per firm.
                if (nazev != null && !nazev.asText().isEmpty() && !nazev.asText().equals(adr.getNazev())) {
                    adr.setNazev(nazev.asText());
                    update(adr);
                }
            } catch (IOException | WSBusinessException e) {
                // A failure is recorded on this firm's result and the loop goes on with the next
                // firm.
                LOG.warn("Firmu {} (IC {}) nelze aktualizovat z rejstriku: {}", adr.getKod(), ic, e.getMessage());
                result.getErrors().add(new ImportResultMessage(e.getMessage()));
                stats.addStats(ImportStats.singleFailed());
            } catch (InterruptedException e) {
                // An interruption ends the whole batch. The interrupt flag is restored so callers
                // further up still see it.
                Thread.currentThread().interrupt();
                throw new WSBusinessException(e);
            }
        }
        return new ImportResultsStats(results, stats);
    }

    /**
     * Updates firms of the address book from XML: every {@code adresar} element whose {@code ic}
     * (or else {@code kod}) names an existing firm gives its {@code nazev} and {@code email} to that
     * firm. Changes are saved in batches of {@code batchSize} firms; with {@code cancel} nothing
     * is saved.
     *
     * @return codes of the firms that were (with {@code cancel}: would be) changed
     */
    public List<String> updateCompanies(XMLStreamReaderWrapperImpl reader, int batchSize, boolean cancel)
            throws WSBusinessException {
        List<String> zmenene = new ArrayList<>();
        List<Adresar> davka = new ArrayList<>();
        String root = reader.findTagStart();
        if (root == null) {
            return zmenene;
        }
        // A document whose root is itself adresar holds a single firm. Any other root is entered
        // and its children are scanned.
        boolean jedinaFirma = "adresar".equals(root);
        if (!jedinaFirma) {
            reader.finishTagStart();
        }
        // For a single firm the loop runs once, because the next tag is null.
        for (String tag = jedinaFirma ? root : reader.findTagStart(); tag != null; tag = jedinaFirma ? null : reader.findTagStart()) {
            if (!"adresar".equals(tag)) {
                reader.finishNode();
                continue;
            }
            Adresar adr = zmenFirmu(cti(reader));
            if (adr != null) {
                zmenene.add(adr.getKod());
                davka.add(adr);
                // A full batch is saved and cleared. With cancel the list only grows and nothing
                // reaches the database. With batchSize 0 or less, every changed firm is saved on
                // its own.
                if (!cancel && davka.size() >= batchSize) {
                    ulozDavku(davka);
                }
            }
        }
        // This saves the remainder, which is smaller than batchSize.
        if (!cancel) {
            ulozDavku(davka);
        }
        return zmenene;
    }

    /**
     * Reads the values of ic, kod, nazev and email of the element the reader is at and leaves the
     * reader past its end; other children are skipped.
     */
    private static Map<String, String> cti(XMLStreamReaderWrapperImpl reader) throws WSBusinessException {
        Map<String, String> hodnoty = new HashMap<>();
        reader.finishTagStart();
        for (String tag = reader.findTagStart(); tag != null; tag = reader.findTagStart()) {
            // If a child repeats, it overwrites the earlier value, so the last one wins.
            if ("ic".equals(tag) || "kod".equals(tag) || "nazev".equals(tag) || "email".equals(tag)) {
                hodnoty.put(tag, reader.getNodeValue());
            }
            reader.finishNode();
        }
        reader.finishNode();
        return hodnoty;
    }

    private Adresar zmenFirmu(Map<String, String> hodnoty) throws WSDaoException {
        String ic = hodnoty.get("ic");
        // IC takes precedence, and kod is used only when IC is missing or blank. Both are trimmed
        // for the lookup, while nazev and email are taken as given.
        Adresar adr = ic != null && !ic.trim().isEmpty() ? findFirstTO(WSFilters.eq("ic", ic.trim()))
                : hodnoty.get("kod") != null ? findFirstTO(WSFilters.eq("kod", hodnoty.get("kod").trim())) : null;
        if (adr == null) {
            return null;
        }
        boolean zmena = false;
        // A value absent from the element leaves the field unchanged; only a different value
        // counts as a change.
        if (hodnoty.get("nazev") != null && !hodnoty.get("nazev").equals(adr.getNazev())) {
            adr.setNazev(hodnoty.get("nazev"));
            zmena = true;
        }
        if (hodnoty.get("email") != null && !hodnoty.get("email").equals(adr.getEmail())) {
            adr.setEmail(hodnoty.get("email"));
            zmena = true;
        }
        // Returns null for an unknown firm and for one that already has these values, so neither
        // is counted nor saved.
        return zmena ? adr : null;
    }

    private void ulozDavku(List<Adresar> davka) throws WSBusinessException {
        // All firms of the batch are saved in one business task.
        doBusinessTask(() -> {
            for (Adresar adr : davka) {
                update(adr);
            }
            return null;
        });
        // The list is cleared only after the save, so the same list can collect the next batch.
        davka.clear();
    }
}
