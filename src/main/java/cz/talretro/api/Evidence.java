package cz.talretro.api;

import cz.talretro.dao.WSDaoLocalizedException;
import cz.talretro.service.WSBusinessException;
import cz.talretro.vo.WSIdable;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.UriInfo;

/**
 * Evidence (agenda) firmy tak, jak ji obsluhuje REST rozhrani: cteni, zapis a popis zaznamu
 * jednoho druhu a jeho podrizene evidence (relace).
 */
public interface Evidence {

    /**
     * @return id formulare, nad kterym evidence pracuje
     */
    int getFormId();

    /**
     * @return id zaznamu s danym externim identifikatorem, nebo {@code null} / -1, kdyz zadny neni
     */
    Integer getIdForExtId(RequestArgs requestArgs, String extId) throws WSBusinessException;

    Object getEmptyItem(RequestArgs requestArgs, DataType dataType,
            ParametersHolder parameters) throws WSBusinessException;

    Object getItem(RequestArgs requestArgs, Long id, DataType dataType,
            ParametersHolder parameters) throws WSBusinessException;

    Object copyItem(RequestArgs requestArgs, Long id, DataType dataType,
            ParametersHolder parameters) throws WSBusinessException;

    BundleAccessor getBundleAccessor(String langCode);

    int getRowCount(RequestArgs requestArgs, ParametersHolder parameters) throws WSBusinessException;

    /**
     * Here limit comes before offset, while the overload below takes offset before limit. Both are
     * Long, so swapped arguments still compile.
     */
    Object list(RequestArgs requestArgs, Long limit, Long offset, DataType dataType,
            ParametersHolder parameters) throws WSBusinessException;

    /**
     * @return zaznamy evidence od {@code offset}, nejvyse {@code limit} (obe hodnoty muzou byt {@code null})
     */
    List<? extends WSIdable> list(RequestArgs requestArgs, Long offset, Long limit) throws WSBusinessException;

    void delete(RequestArgs requestArgs, Long id) throws WSBusinessException;

    /**
     * resultDataType is the format of the written response and dataType that of the input data.
     * Both are DataType, so swapping them still compiles.
     */
    ImportResultWrapper importData(RequestArgs requestArgs, UriInfo uriInfo, ParametersHolder parameters, boolean dryRun,
                                   boolean failOnWarning, Long id, DataType resultDataType, DataType dataType, byte[] data)
            throws WSBusinessException;

    boolean propertyIsSet(RequestContext requestContext, String pn) throws WSBusinessException;

    /**
     * Two adjacent booleans: the first selects development documentation, the second includes
     * outdated aliases.
     */
    Collection<PropertyDescriptor> describeItem(RequestArgs requestArgs, ListParameters.Info info, CustomDetail customDetail,
                                                boolean isDevelopDoc, boolean zahrnoutZastaraleAliasy) throws WSBusinessException;

    /**
     * @return nazev kolekce, pod kterym se evidence zapisuje jako relace nadrizeneho zaznamu
     */
    String getSubEvidenceCollectionName() throws WSBusinessException;

    /**
     * @return podrizene evidence (relace) zaznamu {@code parent}
     */
    Collection<Evidence> getSubEvidences(RequestArgs requestArgs, Object parent) throws WSDaoLocalizedException;

    /**
     * @return exporter zaznamu evidence
     */
    Object getExporter(RequestArgs requestArgs) throws WSBusinessException;

    /**
     * Pokud vrati {@code false}, evidence se jako relace do nadrizeneho zaznamu nevklada.
     */
    default boolean isEmbeddableRelation() {
        // By default every subordinate evidence is embedded in its parent record.
        return true;
    }

    /**
     * Vysledek importu: id prvniho zaznamu, priznaky uspechu a interni chyby, zapsana odpoved
     * (XML nebo JSON) s jejim typem a vysledky jednotlivych zaznamu.
     */
    class ImportResultWrapper {
        /**
         * The id is null when no record was imported.
         */
        public final Integer id;
        public final boolean internalError;
        public final boolean success;
        public final String result;
        public final MediaType mediaType;
        public final List<ImportResult> results;

        public ImportResultWrapper(Integer id, boolean internalError, boolean success, String result, MediaType mediaType,
                                   List<ImportResult> results) {
            this.id = id;
            this.internalError = internalError;
            this.success = success;
            this.result = result;
            this.mediaType = mediaType;
            this.results = results;
        }

        public ImportResultWrapper(Integer id, boolean internalError, boolean success, String result, MediaType mediaType) {
            // Collections.emptyList is immutable, so results cannot be added to a wrapper built
            // this way.
            this(id, internalError, success, result, mediaType, Collections.<ImportResult>emptyList());
        }

        /** Vysledek bez zapsane odpovedi, jen se seznamem vysledku. */
        public ImportResultWrapper(Integer id, boolean success, List<ImportResult> results, MediaType mediaType) {
            // This form always has internalError false and result null. Readers must take the
            // outcome from results.
            this(id, false, success, null, mediaType, results);
        }
    }
}
