/*
 * Fetches addon and partner descriptions from the addon store by id and turns each failure into
 * WSBusinessException. Both public methods build a relative path and go through get. On every
 * call, get reads the store address from the company parameters of bl's project, sends a JSON GET
 * and maps the body onto the DTO class.
 */
package cz.talretro.service.addons;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import cz.talretro.service.UctoProject;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSValueObjectBL;
import cz.talretro.service.addons.dto.AddonDto;
import cz.talretro.service.addons.dto.PartnerDto;
import cz.talretro.service.w.impl.ParamConstants;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the addon store over HTTP: {@code GET {store}/addons/{id}} and
 * {@code GET {store}/partners/{id}} answer JSON. The store's address is the company parameter
 * {@code DOPLNKY_OBCHOD_URL}.
 */
public class AddonStoreServiceImpl implements AddonStoreService {

    private static final Logger LOG = LoggerFactory.getLogger(AddonStoreServiceImpl.class);

    private final WSValueObjectBL<?> bl;
    /**
     * Unknown JSON properties are ignored, so extra fields in the store's answers do not fail
     * parsing.
     */
    private final ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public AddonStoreServiceImpl(WSValueObjectBL<?> bl) {
        this.bl = bl;
    }

    @Override
    public AddonDto getAddonById(Integer id) throws WSBusinessException {
        return get("addons/" + id, AddonDto.class);
    }

    @Override
    public PartnerDto getPartnerById(Integer id) throws WSBusinessException {
        return get("partners/" + id, PartnerDto.class);
    }

    private <T> T get(String path, Class<T> type) throws WSBusinessException {
        // This casts bl's project to UctoProject. A missing parameter becomes a business error
        // before any request is sent.
        String store = ((UctoProject) bl.getProject()).getParamProvider().getStringValue(ParamConstants.Parameter.DOPLNKY_OBCHOD_URL);
        if (store == null) {
            throw new WSBusinessException(bl.getMessage("addonStoreUrlMissing",
                    "Adresa obchodu doplňků (parametr DOPLNKY_OBCHOD_URL) není nastavena."));
        }
        // Joins with exactly one slash: store X and path addons/5 give X/addons/5 whether or not X
        // ends with a slash.
        URI uri = URI.create(store.endsWith("/") ? store + path : store + "/" + path);
        try {
            // A new client is made for each request. The request times out after 10 seconds with
            // an IOException subclass, which is handled below.
            HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(uri)
                    .timeout(Duration.ofSeconds(10)).header("Accept", "application/json").GET().build(),
                    HttpResponse.BodyHandlers.ofString());
            // A 404 is reported with the requested path, for example addons/5.
            if (response.statusCode() == 404) {
                throw new WSBusinessException(bl.getMessage("addonStoreNotFound", "V obchodě doplňků není '%p'.", path));
            }
            if (response.statusCode() != 200) {
                LOG.warn("Addon store {} answered {}: {}", uri, response.statusCode(), response.body());
                throw new WSBusinessException(bl.getMessage("addonStoreError",
                        "Obchod doplňků odpověděl chybou %p.", response.statusCode()));
            }
            // A body that is not valid JSON for the type throws an IOException subclass and ends
            // in the catch below.
            return mapper.readValue(response.body(), type);
        } catch (IOException e) {
            throw new WSBusinessException(bl.getMessage("addonStoreError", "Obchod doplňků odpověděl chybou %p.", e.getMessage()), e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching InterruptedException cleared.
            Thread.currentThread().interrupt();
            throw new WSBusinessException(e);
        }
    }
}
