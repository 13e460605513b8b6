package cz.talretro.stapler.export;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.ws.rs.core.MediaType;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import cz.talretro.api.ImportResult;
import cz.talretro.api.ImportResultMessage;
import cz.talretro.api.ImportStats;
import cz.talretro.api.RequestArgs;
import cz.talretro.api.XmlParameters;
import cz.talretro.api.actions.Action;
import cz.talretro.service.WSBusinessException;

/**
 * Zapisuje vysledek importu do {@link DataWriter}:
 * <pre>
 * talretro
 *   success          zda import uspel
 *   dryRun           true jen u zkusebniho importu
 *   stats            created, deleted, failed
 *   result (kazdy)   id, ref, kod, errors/error, warnings/warning, content
 * </pre>
 * Chyba a varovani maji polozky {@code forItem}, {@code value}, {@code message}, {@code code}
 * (jen nenulovy) a {@code path}; prazdne se vynechaji. Obsah zaznamu ({@code content}) zapisuje
 * {@link #generateXml}, ktery dodava evidence se svym exporterem.
 */
public abstract class ImportResultWriter {

    private static final Logger LOG = LoggerFactory.getLogger(ImportResultWriter.class);

    /** Korenovy element vysledku. */
    public static final String ROOT = IncludePathMatcherImpl.ROOT;

    /**
     * Zapise obsah zaznamu do otevreneho objektu {@code content}.
     *
     * @param formId cislo formulare zaznamu
     * @param valueobject zaznam
     * @param outputParameters parametry vystupu zaznamu (napr. {@code detail=full&includes=...}), null pro vychozi
     * @param actions akce zaznamu, null pro zadne
     */
    public abstract void generateXml(DataWriter writer, int formId, Object valueobject,
                                     String outputParameters, List<Action> actions) throws WSBusinessException;

    /**
     * Zapise vysledek importu.
     *
     * @param onlyIssues zapsat jen zaznamy s chybou nebo varovanim
     */
    public void convertToResult(boolean success, List<ImportResult> results, DataWriter writer, boolean dryRun,
                                ImportStats stats, boolean onlyIssues) throws WSBusinessException, IOException {
        // The path starts as talretro. Results lie under talretro/result and their content under
        // talretro/result/content, the prefix used as an includes replacement in
        // IncludePathMatcherImpl.
        writer.startObject(ROOT);
        writer.value("success", success);
        if (dryRun) {
            writer.value("dryRun", true);
        }
        if (stats != null) {
            writer.startObject("stats");
            writer.value("created", stats.getCreated());
            writer.value("deleted", stats.getDeleted());
            writer.value("failed", stats.getFailed());
            writer.endObject();
        }
        // Unnamed list: in XML each result element sits directly in the root, while in JSON the
        // items form the array "result".
        writer.startArray(null, "result");
        // results must not be null, and neither may the error and warning lists of any result.
        for (ImportResult result : results) {
            if (onlyIssues && result.getErrors().isEmpty() && result.getWarnings().isEmpty()) {
                continue;
            }
            writer.startObject("result");
            writeIfNotNull(writer, "id", result.getId());
            writeIfNotNull(writer, "ref", result.getRef());
            writeIfNotNull(writer, "kod", result.getKod());
            writeMessages(writer, "errors", "error", result.getErrors());
            writeMessages(writer, "warnings", "warning", result.getWarnings());
            // Checked before opening content, so no empty content object appears when records
            // cannot be written.
            if (result.getContent() != null && writesContent()) {
                writer.startObject("content");
                generateXml(writer, result.getFormId(), result.getContent(), result.getOutputParameters(), result.getActions());
                writer.endObject();
            }
            writer.endObject();
        }
        writer.endArray();
        writer.endObject();
    }

    /** Zda se zapisuje obsah zaznamu; bez exporteru evidence ne. */
    protected boolean writesContent() {
        return true;
    }

    /** @return zda ma byt vysledek v JSON (jinak XML) */
    public static boolean isJson(MediaType resultType) {
        // Matches application/json and suffixed types such as application/problem+json. Null or
        // any other type means XML.
        return resultType != null && resultType.getSubtype() != null
                && (resultType.getSubtype().equals("json") || resultType.getSubtype().endsWith("+json"));
    }

    /**
     * Vysledek importu jako text XML nebo JSON, bez obsahu zaznamu.
     */
    public static String createJsonOrXmlResult(boolean success, List<ImportResult> results, ImportStats stats,
                                               MediaType resultType) throws IOException, XMLStreamException {
        return createJsonOrXmlResult(success, results, stats, resultType, null, null);
    }

    /**
     * Vysledek importu jako text XML nebo JSON, bez obsahu zaznamu (ten umi zapsat jen evidence se
     * svym exporterem).
     *
     * @param xmlParameters parametry vystupu ({@code onlyIssues}); null pro vychozi
     * @param requestArgs pozadavek, na ktery vysledek odpovida; null kdyz neni
     */
    public static String createJsonOrXmlResult(boolean success, List<ImportResult> results, ImportStats stats,
                                               MediaType resultType, XmlParameters xmlParameters, RequestArgs requestArgs)
            throws IOException, XMLStreamException {
        LOG.debug("createJsonOrXmlResult(success={}, results={}, resultType={}, requestArgs={})", success, results.size(), resultType, requestArgs);
        // dryRun is always passed as false here; the flag is written only when convertToResult is
        // called directly.
        boolean onlyIssues = xmlParameters != null && xmlParameters.isOnlyIssues();
        // writesContent returns false, so generateXml is never reached here; reaching it would
        // throw.
        ImportResultWriter resultWriter = new ImportResultWriter() {
            @Override
            public void generateXml(DataWriter writer, int formId, Object valueobject, String outputParameters, List<Action> actions) {
                throw new IllegalStateException("Obsah zaznamu se bez exporteru evidence nezapisuje");
            }

            @Override
            protected boolean writesContent() {
                return false;
            }
        };
        try {
            if (isJson(resultType)) {
                StringWriter sw = new StringWriter();
                DataWriter writer = new JSONDataWriter(sw, null);
                resultWriter.convertToResult(success, results, writer, false, stats, onlyIssues);
                writer.close();
                return sw.toString();
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The stream writer encodes as UTF-8, matching both the declaration XMLDataWriter
            // writes and the decoding below.
            DataWriter writer = new XMLDataWriter(XMLOutputFactory.newFactory().createXMLStreamWriter(out, "UTF-8"), null);
            resultWriter.convertToResult(success, results, writer, false, stats, onlyIssues);
            writer.close();
            return out.toString(StandardCharsets.UTF_8.name());
        } catch (WSBusinessException e) {
            throw new IOException(e);
        }
    }

    private static void writeMessages(DataWriter writer, String name, String itemName, List<ImportResultMessage> messages) throws IOException {
        // An empty list writes no errors or warnings element at all, in every format.
        if (messages.isEmpty()) {
            return;
        }
        writer.startArray(name, itemName);
        for (ImportResultMessage message : messages) {
            writer.startObject(itemName);
            writeIfNotNull(writer, "forItem", message.forItem);
            writeIfNotNull(writer, "value", message.value);
            writeIfNotNull(writer, "message", message.message);
            // Code 0 is treated as absent and omitted.
            if (message.code != 0) {
                writer.value("code", message.code);
            }
            writeIfNotNull(writer, "path", message.path);
            writer.endObject();
        }
        writer.endArray();
    }

    private static void writeIfNotNull(DataWriter writer, String name, Object value) throws IOException {
        if (value != null) {
            writer.value(name, value);
        }
    }
}
