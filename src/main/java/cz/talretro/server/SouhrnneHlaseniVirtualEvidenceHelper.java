/*
 * Produces a downloadable XML file for a given period and state from the SouhrnneHlaseniBLImpl
 * behind virtual evidence 24029. souhrnneHlaseniDph sets the state, validates and stores the
 * period, and rebuilds the parameters. It then reads the data and lets SouhrnneHlaseniHelper build
 * and serialise the XML, which is returned as an attachment.
 */
package cz.talretro.server;

import cz.talretro.api.DataType;
import cz.talretro.api.DocumentReport;
import cz.talretro.api.FileResult;
import cz.talretro.api.RequestContext;
import cz.talretro.api.SouhrnneHlaseniVirtualEvidence;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSValueObjectBL;
import cz.talretro.service.vyk.impl.SouhrnneHlaseniBLImpl;
import cz.talretro.service.vyk.impl.SouhrnneHlaseniHelper;
import cz.talretro.vo.vyk.SouhrnneHlaseni;

import java.io.ByteArrayOutputStream;
import java.util.List;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;

public class SouhrnneHlaseniVirtualEvidenceHelper extends VirtualEvidenceHelper implements SouhrnneHlaseniVirtualEvidence {
    public SouhrnneHlaseniVirtualEvidenceHelper(CompanyContextImpl companyContext) {
        super(companyContext, 24029);
    }

    private SouhrnneHlaseniBLImpl getHlaseniBL(RequestContext requestContext) {
        // Uses super.getVoBL so that internal access skips the rebuild done by the public getVoBL.
        return (SouhrnneHlaseniBLImpl) super.getVoBL(requestContext);
    }

    @Override
    public void setStat(String stat, RequestContext requestContext) throws WSBusinessException {
        final SouhrnneHlaseniBLImpl hlaseniBL = getHlaseniBL(requestContext);
        hlaseniBL.setStatDph(getStatByKod(stat, SouhrnneHlaseniHelper.STATY_SUPPORTED, hlaseniBL));
    }

    @Override
    public WSValueObjectBL getVoBL(RequestContext requestContext) {
        final SouhrnneHlaseniBLImpl hlaseniBL = getHlaseniBL(requestContext);
        hlaseniBL.rebuildParameters();
        return hlaseniBL;
    }

    public Object souhrnneHlaseniDph(Integer rok, Integer mesic, Integer ctvrtleti, String stat, RequestContext requestContext) throws WSBusinessException, TransformerException {
        final SouhrnneHlaseniBLImpl hlaseniBL = getHlaseniBL(requestContext);
        // The state and then the validated period are stored on the BL before rebuildParameters,
        // so the data read and the XML both use the new values.
        setStat(stat, requestContext);
        validateParametryObdobi(requestContext, ctvrtleti, mesic);
        hlaseniBL.setObdobiCtvrtleti(rok, ctvrtleti, mesic);
        hlaseniBL.rebuildParameters();
        SouhrnneHlaseniHelper helper = new SouhrnneHlaseniHelper(hlaseniBL);
        List<SouhrnneHlaseni> data = hlaseniBL.readDataZaokrData(0);
        // The XML takes rok, ctvrtleti and mesic back from the BL after the rebuild rather than
        // from the arguments.
        Document doc = helper.createSouhrnneHlaseniXml(data, hlaseniBL.getRok(), hlaseniBL.getCtvrtleti(), hlaseniBL.getMesic(), hlaseniBL);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        helper.writeXml(doc, out);
        String title = hlaseniBL.getBundle().getTitle(9, "souhrnneHlaseni", "_attachment", true);
        DocumentReport document = new DocumentReport(title, out.toByteArray());

        // The file name suffix uses the month when one is given and otherwise the quarter with a Q
        // prefix: mesic 5 gives "<rok>-5", while mesic null with ctvrtleti 2 gives "<rok>-Q2".
        final String suffix = rok + "-" + ((mesic != null) ? mesic : "Q" + ctvrtleti);
        return getFileResult(document, suffix, DataType.xml, FileResult.DispositionType.ATTACHMENT);
    }
}
