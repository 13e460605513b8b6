/*
 * Builds JMHZ report XML for one year and month on request, optionally checks it against a bundled
 * XSD, optionally stores it as a submission, and returns it as a file. generateJmhzXml validates
 * the request and resolves the referenced earlier submission header. It then takes one of two
 * paths: a storno path that builds a single cancellation document from that header's GUID, or a
 * path that loads three lists of employment relations, lets JmhzDataHelper build the statements
 * and lets JmhzXmlFiller turn each statement into a DOM document. Both paths end in buildResponse,
 * which returns one XML file or a ZIP of several. buildResponse also keeps the bytes in temporary
 * storage so downloadViewerData can serve them later by storage key. The business service is
 * created lazily once and cached in a field that all later calls share.
 */
package cz.talretro.server;

import cz.talretro.WSProject;
import cz.talretro.api.FileResult;
import cz.talretro.api.JmhzEvidence;
import cz.talretro.api.JmhzRequest;
import cz.talretro.api.RequestContext;
import cz.talretro.dao.query.WSFilters;
import cz.talretro.net.server.HttpCurrentRequest;
import cz.talretro.net.server.objectstore.ObjectStore;
import cz.talretro.reports.JmhzBuildOptions;
import cz.talretro.reports.JmhzDataHelper;
import cz.talretro.reports.JmhzXmlFiller;
import cz.talretro.service.WSBaseService;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSValueObjectBL;
import cz.talretro.service.importer.actions.FindObjectLikeImport;
import cz.talretro.service.mzdy.MhGuidGenerator;
import cz.talretro.service.mzdy.impl.HlavPodaniJmhzBLImpl;
import cz.talretro.service.mzdy.impl.MzdSlozBLImpl;
import cz.talretro.service.mzdy.impl.PracPomBLImpl;
import cz.talretro.service.w.impl.TempObjectBLImpl;
import cz.talretro.util.FlexiContainer;
import cz.talretro.util.WSCalendarUtil;
import cz.talretro.util.WSTranslationUtil;
import cz.talretro.util.WSValidationUtil;
import cz.talretro.util.WSXmlUtil;
import cz.talretro.vo.mzdy.HlavPodaniJmhz;
import cz.talretro.vo.mzdy.PracPom;
import cz.talretro.vo.reports.jmhz.JmhzVykaz;
import cz.talretro.vo.w.TempObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class JmhzEvidenceHelper extends VirtualEvidenceHelper implements JmhzEvidence {

    private static final Logger LOG = LoggerFactory.getLogger(JmhzEvidenceHelper.class);

    private static final String CONTENT_TYPE_XML = "application/xml";
    private static final String CONTENT_TYPE_ZIP = "application/zip";

    private static final String HLAV_PODANI_JINE_OBDOBI_CODE = "mzdyJmhzHlavPodaniJineObdobi";

    /**
     * Created by the first getVoBL call and reused for every later request handled by this
     * instance.
     */
    private WSBaseService blBaseService;

    public JmhzEvidenceHelper(CompanyContextImpl companyContext) {
        super(companyContext, 58938);
    }

    @Override
    public WSValueObjectBL getVoBL(RequestContext requestContext) {
        // The service is built only once, so later calls reuse the project taken from the first
        // request context and ignore the context they are given.
        if (blBaseService == null) {
            WSProject project = companyContext.getProject(requestContext.getUserContext());
            this.blBaseService = new WSBaseService(58939, null, project);
            // The service is registered only with a RequestContextImpl, and only on that first
            // creation; other context types get nothing registered.
            if (requestContext instanceof RequestContextImpl) {
                ((RequestContextImpl) requestContext).addService(blBaseService);
            }
        }
        return blBaseService.getMasterVoBL();
    }

    private String getTypPodaniK(JmhzRequest req) {
        // A blank or missing type defaults to the regular code "typPodaniMh.R", so a request
        // without typPodani counts as regular in isRadne and in validation.
        return WSValidationUtil.isBlank(req.getTypPodani()) ? "typPodaniMh.R" : req.getTypPodani();
    }

    private boolean isRadne(JmhzRequest req) {
        return "typPodaniMh.R".equals(getTypPodaniK(req));
    }

    private boolean isOpravne(JmhzRequest req) {
        return "typPodaniMh.O".equals(getTypPodaniK(req));
    }

    private boolean isStorno(JmhzRequest req) {
        return "typPodaniMh.S".equals(getTypPodaniK(req));
    }

    @Override
    public FileResult generateJmhzXml(JmhzRequest req, RequestContext rc) throws WSBusinessException {
        LOG.debug("generateJmhzXml(req={})", req);
        WSValueObjectBL bl = getVoBL(rc);

        // Must run before loadSelectedHlavPodani, which reads req without a null check and relies
        // on the rule that corrective and storno requests carry hlavPodaniId.
        validateRequest(bl, req);

        HlavPodaniJmhz selectedHlavPodani = loadSelectedHlavPodani(bl, req);

        // The storno path ignores all three employment-relation lists; it uses selectedHlavPodani,
        // which is non-null here because validation demands hlavPodaniId for storno.
        if (isStorno(req)) {
            return generateStorno(bl, req, selectedHlavPodani);
        }

        // Each list is resolved on its own with its parameter name, and the finder is configured
        // to throw when an identifier is not found, so one unknown identifier fails the whole
        // request.
        List<PracPom> pracPomRadne = loadPracPoms(bl, req.getPracPomRadne(), "pracPomRadne");
        List<PracPom> pracPomOpravne = loadPracPoms(bl, req.getPracPomOpravne(), "pracPomOpravne");
        List<PracPom> pracPomStorno = loadPracPoms(bl, req.getPracPomStorno(), "pracPomStorno");

        // At least one relation in any of the three lists is required, whatever the submission
        // type; for example, a corrective request that fills only pracPomStorno passes this check.
        if (pracPomRadne.isEmpty() && pracPomOpravne.isEmpty() && pracPomStorno.isEmpty()) {
            throw new WSBusinessException(bl.getMessage(
                "mzdyZadnyPracPom",
                "Musíte vybrat nejméně jeden pracovní poměr.")
            );
        }

        // Always false on this path and passed unchanged to JmhzDataHelper.
        boolean nejsouPraceOsvcZk = false;

        JmhzDataHelper helper = new JmhzDataHelper(
            req.getRok(),
            req.getMesic(),
            getTypPodaniK(req),
            pracPomRadne,
            pracPomOpravne,
            pracPomStorno,
            bl,
            nejsouPraceOsvcZk,
            selectedHlavPodani
        );

        // The request's two skip flags are forwarded to the builder; it returns a list of
        // statements, and each becomes its own XML document below.
        List<JmhzVykaz> vykazy = helper.createVykazMh(JmhzBuildOptions.builder()
            .skipInputValidation(req.isSkipValidations())
            .skipSpChecks(req.isSkipSpChecks())
            .build());

        JmhzXmlFiller filler = new JmhzXmlFiller(bl);
        // Documents keep the order of the statements, which fixes entry numbering in the ZIP and
        // the order of the concatenated stored XML.
        List<Document> xmlDocs = new ArrayList<>(vykazy.size());
        for (JmhzVykaz vykaz : vykazy) {
            xmlDocs.add(filler.createJmhzXml(vykaz));
        }

        // The XSD check runs before saving, so when it is enabled an invalid document is never
        // stored.
        if (!req.isSkipXsd()) {
            validateAgainstXsd(bl, xmlDocs);
        }

        // Saving happens before the response is built, so a failure in buildResponse afterwards
        // leaves the submission stored.
        if (req.isUlozit()) {
            ulozitPodani(bl, req, helper, pracPomRadne, pracPomOpravne, pracPomStorno, xmlDocs);
        }

        return buildResponse(xmlDocs, req, "JMHZ", bl);
    }

    @Override
    public FileResult downloadViewerData(RequestContext rc, String storageKey) throws WSBusinessException {
        WSValueObjectBL bl = getVoBL(rc);
        // An unknown storage key gives a null result rather than an error.
        TempObjectBLImpl tempBL = (TempObjectBLImpl) bl.getVoBL(30076);
        TempObject tempObject = tempBL.findByStorageKey(storageKey);
        if (tempObject == null) {
            return null;
        }

        ObjectStore store = FlexiContainer.getMainComponent(ObjectStore.class);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The whole stored content is copied into memory and returned for inline display.
        store.writeTempTo(tempObject.getStoragePath(), baos);

        return new FileResult(
            tempObject.getStorageKey(),
            tempObject.getContentType(),
            baos.toByteArray(),
            FileResult.DispositionType.INLINE
        );
    }

    private void validateRequest(WSValueObjectBL bl, JmhzRequest req) throws WSBusinessException {
        if (req == null) {
            throw new WSBusinessException(bl.getMessage(
                "mzdyJmhzChybiParametry",
                "Chybí parametry požadavku.")
            );
        }
        // Zero and negative years are rejected; no upper bound is checked.
        if (req.getRok() <= 0) {
            throw new WSBusinessException(bl.getMessage(
                "mzdyJmhzParametrRokPovinny",
                "Parametr 'rok' je povinný.")
            );
        }
        // Months are 1-based, from 1 to 12 inclusive.
        if (req.getMesic() < 1 || req.getMesic() > 12) {
            throw new WSBusinessException(bl.getMessage(
                "mzdyJmhzParametrMesicNeplatny",
                "Parametr 'mesic' musí být 1-12.")
            );
        }
        // Because a blank type resolves to the regular code, this only rejects non-blank values
        // outside the three codes.
        if (!isRadne(req) && !isOpravne(req) && !isStorno(req)) {
            throw new WSBusinessException(bl.getMessage(
                "mzdyJmhzParametrTypPodaniNeplatny",
                "Parametr 'typPodani' musí být jedna z hodnot: %p, %p, %p.",
                new Object[]{"typPodaniMh.R", "typPodaniMh.O", "typPodaniMh.S"})
            );
        }
        // Regular requests may still carry hlavPodaniId; that header is then loaded and
        // period-checked too, and handed to JmhzDataHelper.
        if ((isStorno(req) || isOpravne(req)) && req.getHlavPodaniId() == null) {
            throw new WSBusinessException(bl.getMessage(
                "mzdyJmhzStornoVyzadujeHlavPodaniId",
                "Opravné/storno vyžaduje 'hlavPodaniId' předchozího podání.")
            );
        }
    }

    private HlavPodaniJmhz loadSelectedHlavPodani(WSValueObjectBL bl, JmhzRequest req) throws WSBusinessException {
        // Null means no previous submission; on the regular path this null is passed on to
        // JmhzDataHelper.
        if (req.getHlavPodaniId() == null) {
            return null;
        }

        HlavPodaniJmhzBLImpl hlavBL = (HlavPodaniJmhzBLImpl) bl.getVoBL(58939);
        List<HlavPodaniJmhz> found = hlavBL.readTO(WSFilters.eq("id", req.getHlavPodaniId()));
        if (found == null || found.isEmpty()) {
            throw new WSBusinessException(bl.getMessage(
                "mzdyJmhzHlavPodaniNenalezeno",
                "Hlavička podání JMHZ s ID %p nebyla nalezena.",
                new Object[]{req.getHlavPodaniId()})
            );
        }

        // Only the first match is used.
        HlavPodaniJmhz hlavPodani = found.get(0);
        // The boxed request values are compared with the header's values, so a header with a null
        // rok or mesic also fails this check instead of throwing.
        if (!Integer.valueOf(req.getRok()).equals(hlavPodani.getRok())
            || !Integer.valueOf(req.getMesic()).equals(hlavPodani.getMesic())) {
            // The same message code is used for the message lookup and for insertMessageCode.
            throw new WSBusinessException(WSTranslationUtil.insertMessageCode(
                HLAV_PODANI_JINE_OBDOBI_CODE,
                bl.getMessage(
                    HLAV_PODANI_JINE_OBDOBI_CODE,
                    "Uložené podání JMHZ s ID %p nepatří do vykazovaného období %p/%p (rok/měsíc).",
                    new Object[]{req.getHlavPodaniId(), req.getRok(), req.getMesic()}
                )
            ));
        }

        return hlavPodani;
    }

    private List<PracPom> loadPracPoms(WSValueObjectBL bl, List<String> identifiers, String paramName)
        throws WSBusinessException {
        // Null or empty input gives an empty list, which lets the caller's emptiness check work
        // without null checks.
        if (identifiers == null || identifiers.isEmpty()) {
            return Collections.emptyList();
        }

        PracPomBLImpl pracPomBL = (PracPomBLImpl) bl.getVoBL(58113);
        // One finder serves every identifier of this list.
        FindObjectLikeImport<PracPom> finder = new FindObjectLikeImport(pracPomBL)
            .withIdParamName(paramName)
            .throwExceptionIfNotFound();
        // Results keep the input order, and a repeated identifier yields two entries.
        List<PracPom> result = new ArrayList<>(identifiers.size());
        for (String id : identifiers) {
            result.add(finder.forString(id));
        }
        return result;
    }

    private FileResult generateStorno(WSValueObjectBL bl, JmhzRequest req, HlavPodaniJmhz selectedHlavPodani)
        throws WSBusinessException {

        MzdSlozBLImpl mzdSlozBL = (MzdSlozBLImpl) bl.getVoBL(58117);
        // The variable symbol is computed from the payroll-component business object and the
        // request period only.
        String varSym = JmhzDataHelper.getOsszVs(mzdSlozBL, req.getRok(), req.getMesic());

        JmhzXmlFiller filler = new JmhzXmlFiller(bl);
        // The fill date is taken once, so the document and the stored record carry the same
        // timestamp.
        Calendar datumVyplneni = WSCalendarUtil.getActualCalendarTime();
        Document stornoDoc = filler.createStornoXml(
            selectedHlavPodani.getGuid(),
            varSym,
            req.getMesic(),
            req.getRok(),
            datumVyplneni);

        if (!req.isSkipXsd()) {
            validateAgainstXsd(bl, Collections.singletonList(stornoDoc));
        }

        if (req.isUlozit()) {
            HlavPodaniJmhzBLImpl hlavBL = (HlavPodaniJmhzBLImpl) bl.getVoBL(58939);
            try {
                // The storno is stored under the earlier submission's GUID, with type S and no
                // item rows.
                hlavBL.ulozPodani(
                    req.getRok(),
                    req.getMesic(),
                    selectedHlavPodani.getGuid(),
                    WSXmlUtil.writeXmlDocumentToString(stornoDoc),
                    datumVyplneni,
                    "typPodaniMh.S",
                    Collections.emptyList()
                );
            } catch (Exception e) {
                // Any failure, including XML serialization, is wrapped together with its message.
                throw new WSBusinessException(bl.getMessage(
                    "mzdyJmhzUlozeniStornaSelhalo",
                    "Uložení storna selhalo: %p", new Object[]{e.getMessage()}), e);
            }
        }

        // Always a single document, so the response is plain XML named
        // JMHZ_storno_<rok>_<mesic>.xml.
        return buildResponse(Collections.singletonList(stornoDoc), req, "JMHZ_storno", bl);
    }

    private void validateAgainstXsd(WSValueObjectBL bl, List<Document> docs) throws WSBusinessException {
        // The XSD is looked up on the classpath by absolute path through JmhzXmlFiller's class.
        URL xsdUrl = JmhzXmlFiller.class.getResource("/resources/jmhz/jmhzPodani.xsd");
        if (xsdUrl == null) {
            throw new WSBusinessException(bl.getMessage(
                "mzdyJmhzXsdNenalezeno",
                "Nepodařilo se najít XSD: %p",
                new Object[]{"/resources/jmhz/jmhzPodani.xsd"})
            );
        }
        try {
            // The schema is compiled on every call; one validator checks the documents in order
            // and stops at the first invalid one.
            SchemaFactory factory = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
            Schema schema = factory.newSchema(xsdUrl);
            Validator validator = schema.newValidator();
            for (Document doc : docs) {
                try {
                    validator.validate(new DOMSource(doc));
                } catch (SAXException sax) {
                    throw new WSBusinessException(bl.getMessage(
                        "mzdyJmhzXsdValidaceSelhala",
                        "XSD validace JMHZ selhala: %p", new Object[]{sax.getMessage()}), sax);
                }
            }
        } catch (SAXException | IOException e) {
            throw new WSBusinessException(bl.getMessage(
                "mzdyJmhzChybaNacitaniXsd",
                "Chyba při načítání XSD: %p", new Object[]{e.getMessage()}), e);
        }
    }

    private void ulozitPodani(WSValueObjectBL bl, JmhzRequest req, JmhzDataHelper helper,
                              List<PracPom> radne, List<PracPom> opravne, List<PracPom> storno,
                              List<Document> xmlDocs) throws WSBusinessException {

        HlavPodaniJmhzBLImpl hlavBL = (HlavPodaniJmhzBLImpl) bl.getVoBL(58939);

        // all generated documents are stored together, separated by a newline
        StringBuilder xmlBuilder = new StringBuilder();
        try {
            for (Document doc : xmlDocs) {
                // The separator goes only between documents, so a single document is stored
                // unchanged.
                if (xmlBuilder.length() > 0) xmlBuilder.append('\n');
                xmlBuilder.append(WSXmlUtil.writeXmlDocumentToString(doc));
            }
        } catch (TransformerException e) {
            throw new WSBusinessException(bl.getMessage(
                "mzdyJmhzSerializaceXmlSelhala",
                "Serializace XML selhala: %p", new Object[]{e.getMessage()}), e);
        }

        // Items are added in the order regular, corrective, storno; each pairs the relation's
        // header with a GUID from the generator of the helper that built the statements.
        List<HlavPodaniJmhzBLImpl.PolPodaniData> polozky = new ArrayList<>();
        MhGuidGenerator guidGen = helper.getGuidGenerator();
        for (PracPom pp : radne) {
            polozky.add(new HlavPodaniJmhzBLImpl.PolPodaniData(pp.getPracPomHlav(), guidGen.getGuidPracPom(pp)));
        }
        for (PracPom pp : opravne) {
            polozky.add(new HlavPodaniJmhzBLImpl.PolPodaniData(pp.getPracPomHlav(), guidGen.getGuidPracPom(pp)));
        }
        for (PracPom pp : storno) {
            polozky.add(new HlavPodaniJmhzBLImpl.PolPodaniData(pp.getPracPomHlav(), guidGen.getGuidPracPom(pp)));
        }

        try {
            // The submission is stored under the helper's GUID and fill date, and under the
            // resolved type, so a blank type is saved as regular.
            hlavBL.ulozPodani(
                req.getRok(),
                req.getMesic(),
                helper.getGuidMh(),
                xmlBuilder.toString(),
                helper.getDatumVyplneni(),
                getTypPodaniK(req),
                polozky
            );
        } catch (Exception e) {
            throw new WSBusinessException(bl.getMessage(
                "mzdyJmhzUlozeniPodaniSelhalo",
                "Uložení podání selhalo: %p", new Object[]{e.getMessage()}), e);
        }
    }

    private FileResult buildResponse(List<Document> docs, JmhzRequest req, String baseName, WSValueObjectBL bl)
        throws WSBusinessException {
        try {
            // Exactly one document gives plain XML; any other count, including zero, gives a ZIP,
            // and for zero documents that ZIP has no entries.
            FileResult file = docs.size() == 1 ? singleXmlResponse(docs.get(0), baseName, req) : zipAllResponse(docs, baseName);
            // Both branches produce a stream, which is read into bytes here so the same data can
            // be both stored and returned.
            byte[] data = file.data.readAllBytes();
            // The viewer copy is stored on every generation, also when ulozit is false, and a
            // failure there fails the whole response.
            ulozitDataProhlizece(bl, data, file.contentType);
            return new FileResult(file.fileName, file.contentType, data);
        } catch (TransformerException | IOException e) {
            throw new WSBusinessException(bl.getMessage(
                "mzdyJmhzChybaSestaveniOdpovedi",
                "Chyba při sestavení odpovědi: %p", new Object[]{e.getMessage()}), e);
        }
    }

    /**
     * Ulozi vysledek do docasneho uloziste jako data prohlizece ({@link #downloadViewerData}) na
     * hodinu; adresu jejich stazeni dostane klient v hlavicce {@code Content-Location}.
     */
    private void ulozitDataProhlizece(WSValueObjectBL bl, byte[] data, String contentType) throws WSBusinessException {
        TempObject to = ((TempObjectBLImpl) bl.getVoBL(30076)).ulozit("jmhz", companyContext.getCompanyId(), data,
            contentType, new Date(System.currentTimeMillis() + 3600_000L));
        HttpServletResponse response = HttpCurrentRequest.getCurrentResponse();
        // Outside an HTTP request no header is set, but the data is still stored.
        if (response != null) {
            // For example, company id 7 and storage key abc give
            // /c/7/jmhz/download-viewer-data?storageKey=abc.
            response.setHeader("Content-Location", "/c/" + companyContext.getCompanyId()
                + "/jmhz/download-viewer-data?storageKey=" + to.getStorageKey());
        }
    }

    private FileResult singleXmlResponse(Document doc, String baseName, JmhzRequest req) throws TransformerException {
        String xml = WSXmlUtil.writeXmlDocumentToString(doc);
        byte[] data = xml.getBytes(StandardCharsets.UTF_8);
        // The month is not zero-padded, so base JMHZ with month 3 gives JMHZ_<rok>_3.xml.
        String name = baseName + '_' + req.getRok() + '_' + req.getMesic() + ".xml";
        return new FileResult(name, CONTENT_TYPE_XML, data);
    }

    private FileResult zipAllResponse(List<Document> docs, String baseName) throws TransformerException, IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Closing the zip stream writes the archive's central directory, which is why the bytes
        // are read only after this block.
        try (ZipOutputStream zos = new ZipOutputStream(baos)) {
            int poradi = 1;
            for (Document doc : docs) {
                // Entries are numbered from 1 in document order, so three documents give
                // JMHZ_1.xml, JMHZ_2.xml and JMHZ_3.xml; entry names carry no period.
                String entryName = baseName + '_' + poradi + ".xml";
                zos.putNextEntry(new ZipEntry(entryName));
                zos.write(WSXmlUtil.writeXmlDocumentToString(doc).getBytes(StandardCharsets.UTF_8));
                zos.closeEntry();
                poradi++;
            }
        }
        byte[] data = baos.toByteArray();
        // Unlike the single-XML result, this one is built from a stream with an explicit length.
        return new FileResult(baseName + ".zip", CONTENT_TYPE_ZIP, new ByteArrayInputStream(data), data.length);
    }
}
