/*
 * Reads an XML document with a fixed root element through a StAX reader and imports each element
 * under the root as one record via the XmlImporter. For each record it collects an ImportResult
 * and updates ImportStats. go() is the entry point: it sets wasSuccess, then runs readAll either
 * inside the business logic's task or directly, and only afterwards notifies the optional watcher.
 * In the task, a failed or dry-run import throws Rollback to undo the work. readAll hands each
 * record to importRecord, and both importRecord and fail clear the shared wasSuccess flag, which
 * ends the read loop. The results and imported lists are never cleared, so repeated go() calls
 * append to them.
 */
package cz.talretro.service.importer;

import cz.talretro.api.EvidenceType;
import cz.talretro.api.ImportResult;
import cz.talretro.api.ImportResultMessage;
import cz.talretro.api.ImportStats;
import cz.talretro.exportimport.XmlImporter;
import cz.talretro.exportimport.XmlImporter.XmlNode;
import cz.talretro.service.EvidenceTypeMapping;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSValueObjectBL;
import cz.talretro.stapler.export.IncludePathMatcherImpl;
import cz.talretro.stapler.export.XmlExportUrlResolver;
import cz.talretro.vo.WSKodable;
import cz.talretro.vo.WSValueObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Davkovy import dokumentu s korenem {@value IncludePathMatcherImpl#ROOT} a zaznamy evidence
 * importeru. Import je jeden celek: prvni chyba (nebo varovani pri {@code failOnWarning}) ho
 * zastavi a v transakcnim importu se vse vrati, stejne jako pri zkusebnim behu. Ke kazdemu zaznamu
 * da vysledek s id, odkazem a pripadne kodem, chybami a varovanimi.
 */
public class BatchImportHelper {

    private static final Logger LOG = LoggerFactory.getLogger(BatchImportHelper.class);

    private final XmlImporter<WSValueObject> importer;
    /**
     * When set, a record that imports with warnings also clears wasSuccess, so reading stops and a
     * transactional run is rolled back.
     */
    private final boolean failOnWarning;
    /**
     * Optional; without it results carry no ref.
     */
    private final XmlExportUrlResolver urlResolver;
    private final boolean codeInResponse;
    /**
     * Optional; it is called only after a successful import that is not a dry run.
     */
    private ImportedObjectsWatcher watcher;

    /**
     * One entry per record tried, plus one per document-level failure (wrong root, malformed XML,
     * runtime error).
     */
    private final List<ImportResult> results = new ArrayList<>();
    /**
     * Records imported so far, in document order; they are handed to the watcher after success.
     */
    private final List<WSValueObject> imported = new ArrayList<>();
    private final ImportStats importStats = new ImportStats();
    /**
     * Set true at the start of go() and only ever cleared afterwards; once false, no further
     * record is read.
     */
    private boolean wasSuccess;
    /**
     * Set only when go() catches a RuntimeException, which separates internal failures from record
     * errors.
     */
    private boolean wasInternalError;

    /** Vraceni transakce zkusebniho nebo neuspesneho importu. */
    private static final class Rollback extends WSBusinessException {
        private static final long serialVersionUID = 1L;

        /**
         * Thrown from inside the business task only to abort it; go() catches it and logs it at
         * debug level, leaving the results as they are.
         */
        Rollback() {
            super("import vracen");
        }
    }

    /**
     * The raw XmlImporter is stored as XmlImporter<WSValueObject>, which needs the unchecked
     * suppression.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public BatchImportHelper(XmlImporter importer, boolean failOnWarning, XmlExportUrlResolver urlResolver,
            boolean codeInResponse) {
        this.importer = importer;
        this.failOnWarning = failOnWarning;
        this.urlResolver = urlResolver;
        this.codeInResponse = codeInResponse;
    }

    public void setWatcher(ImportedObjectsWatcher watcher) {
        this.watcher = watcher;
    }

    /**
     * Importuje dokument.
     *
     * @param target zaznam, do ktereho se importuje prvni zaznam dokumentu; null podle id zaznamu
     * @param is dokument
     */
    public void go(WSValueObject target, InputStream is) throws WSBusinessException {
        WSValueObjectBL<WSValueObject> voBL = importer.getVoBL();
        wasSuccess = true;
        try {
            // In a transactional import the whole read is one business task; throwing Rollback
            // after readAll aborts it when any record failed or the run is a dry run.
            if (importer.isTransactional()) {
                voBL.doBusinessTask(() -> {
                    readAll(target, is);
                    if (!wasSuccess || importer.isDryRunImport()) {
                        throw new Rollback();
                    }
                    return null;
                });
            } else {
                // Without a transaction no Rollback is thrown, so nothing done before a failure is
                // undone here.
                readAll(target, is);
            }
        } catch (Rollback e) {
            LOG.debug("go: import vracen (uspech={}, zkusebni={})", wasSuccess, importer.isDryRunImport());
        } catch (RuntimeException e) {
            LOG.error("Import selhal", e);
            wasSuccess = false;
            wasInternalError = true;
            ImportResult result = new ImportResult();
            result.getErrors().add(new ImportResultMessage(String.valueOf(e.getMessage())));
            results.add(result);
        }
        // The watcher is told nothing about failed or dry-run imports; on success it gets each
        // imported record in order, then one importSuccessful call.
        if (wasSuccess && !importer.isDryRunImport() && watcher != null) {
            for (WSValueObject vo : imported) {
                watcher.objectImported(vo);
            }
            watcher.importSuccessful();
        }
    }

    private void readAll(WSValueObject target, InputStream is) throws WSBusinessException {
        WSValueObjectBL<WSValueObject> voBL = importer.getVoBL();
        try {
            // DTD support and external entities are switched off before the reader is created.
            XMLInputFactory factory = XMLInputFactory.newFactory();
            factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            XMLStreamReader in = factory.createXMLStreamReader(is);
            // Skips events before the first start element; if the stream ends first, the root
            // check below fails.
            while (in.hasNext() && in.next() != XMLStreamConstants.START_ELEMENT) {
                // hleda koren
            }
            // A missing or wrongly named root yields one failed result and no records are read.
            if (!in.isStartElement() || !IncludePathMatcherImpl.ROOT.equals(in.getLocalName())) {
                fail(new ImportResult(), voBL.getMessage("rootMustBeTalretro", "Kořenový element musí být '%p'",
                        IncludePathMatcherImpl.ROOT));
                return;
            }
            // Only the first record is imported into target; later records get null.
            boolean first = true;
            // An END_ELEMENT at this level ends the loop, and text or other events between records
            // are skipped.
            while (wasSuccess && in.hasNext()) {
                int event = in.next();
                if (event == XMLStreamConstants.END_ELEMENT) {
                    break;
                }
                if (event != XMLStreamConstants.START_ELEMENT) {
                    continue;
                }
                XmlNode record = XmlNode.read(in);
                importRecord(record, first ? target : null);
                first = false;
            }
            in.close();
        } catch (XMLStreamException e) {
            // Malformed XML anywhere ends in one failed result with the parser's message; results
            // of records read before it are kept.
            fail(new ImportResult(), voBL.getMessage("chybneXml", "Chybné XML: %p", e.getMessage()));
        }
    }

    /**
     * Each call adds exactly one ImportResult; every failure path also clears wasSuccess and
     * counts one failed record.
     */
    private void importRecord(XmlNode record, WSValueObject target) {
        WSValueObjectBL<WSValueObject> voBL = importer.getVoBL();
        ImportResult result = new ImportResult();
        // The form id is set before any check, so even a rejected element reports its evidence.
        result.setFormId(voBL.getFormInfo().getId());
        // The element name must equal the importer's record tag or match a path of the evidence
        // type mapped to this business logic.
        if (!isRecordOfEvidence(record.getName())) {
            fail(result, voBL.getMessage("neznamaEvidence", "Element '%p' není záznamem evidence '%p'.",
                    record.getName(), importer.getBeanTagName()));
            return;
        }
        WSValueObject vo;
        try {
            // A business exception becomes an error on the same result, which may already hold
            // messages added by the importer.
            vo = importer.importRecord(record, target, result);
        } catch (WSBusinessException e) {
            fail(result, e.getMessage());
            return;
        }
        // Errors added by the importer count as failure even when a record was returned; such a
        // record is not added to imported.
        if (vo == null || !result.getErrors().isEmpty()) {
            wasSuccess = false;
            importStats.addStats(ImportStats.singleFailed());
            results.add(result);
            return;
        }
        result.setId(vo.getId());
        result.setContent(vo);
        if (urlResolver != null) {
            result.setRef(urlResolver.getDetailUrl(voBL.getFormInfo().getId(), vo));
        }
        if (codeInResponse && vo instanceof WSKodable) {
            result.setKod(((WSKodable) vo).getKod());
        }
        // Only records the importer reports as newly created are counted as created.
        if (importer.isLastCreated()) {
            importStats.incCreated(vo);
        }
        // A warned record is still kept in imported and results, but clearing wasSuccess stops the
        // loop and forces the rollback.
        if (failOnWarning && !result.getWarnings().isEmpty()) {
            wasSuccess = false;
        }
        imported.add(vo);
        results.add(result);
    }

    private boolean isRecordOfEvidence(String name) {
        if (name.equals(importer.getBeanTagName())) {
            return true;
        }
        // If no evidence type is mapped to the business logic, only the exact tag name is
        // accepted.
        EvidenceType type = EvidenceTypeMapping.getEvidenceTypeForVoBL(importer.getVoBL());
        return type != null && type.matchesPath(name);
    }

    /**
     * Shared failure path for document-level and record-level errors: one error message, one
     * failed record in the stats and one result.
     */
    private void fail(ImportResult result, String message) {
        result.getErrors().add(new ImportResultMessage(message));
        importStats.addStats(ImportStats.singleFailed());
        results.add(result);
        wasSuccess = false;
    }

    public boolean isWasSuccess() {
        return wasSuccess;
    }

    public boolean isWasInternalError() {
        return wasInternalError;
    }

    /**
     * @return id prvniho importovaneho zaznamu; null, kdyz zadny neni
     */
    public Integer getFirstId() {
        // Only successful records get an id, so failed ones are skipped: results [error, 12, 15]
        // give 12.
        for (ImportResult result : results) {
            if (result.getId() != null) {
                return result.getId();
            }
        }
        return null;
    }

    public List<ImportResult> getResults() {
        // Returns the list itself, so later go() calls change what callers hold.
        return results;
    }

    public ImportStats getImportStats() {
        return importStats;
    }
}
