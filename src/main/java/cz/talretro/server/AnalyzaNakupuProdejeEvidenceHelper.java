/*
 * Configures the invoice-item overview business layer for a purchase or a sale analysis, chosen by
 * the TypAnalyzy passed to the constructor. The getDefault methods supply the initial values. init
 * turns the analysis code, the breakdown code, dates, flags and record codes into settings on the
 * business layer, and finishes with rebuildParameters. Codes for centres, the company and the
 * price list are resolved through three XmlImporters, which are disposed in finally whether or not
 * init succeeds.
 */
package cz.talretro.server;

import cz.talretro.api.AnalyzaNakupuProdejeEvidence;
import cz.talretro.api.EvidenceType;
import cz.talretro.api.RequestContext;
import cz.talretro.exportimport.XmlImporter;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.adr.impl.AdresarBLImpl;
import cz.talretro.service.cen.impl.CenikBLImpl;
import cz.talretro.service.importer.ImporterFactory;
import cz.talretro.service.ucto.impl.StrediskoBLImpl;
import cz.talretro.service.vyk.impl.PrehledPolozekFakturBLImpl;
import cz.talretro.vo.adr.Adresar;
import cz.talretro.vo.cen.Cenik;
import cz.talretro.vo.ucto.Stredisko;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * EvidenceHelper pro analyzu nakupu a prodeje
 * 
 */
public class AnalyzaNakupuProdejeEvidenceHelper extends EvidenceHelper implements AnalyzaNakupuProdejeEvidence {
    @SuppressWarnings("hiding")
    private static final Logger LOG = LoggerFactory.getLogger(AnalyzaNakupuProdejeEvidenceHelper.class);
    /**
     * Set once in the constructor. jeProdej() switches both the analysis mode and how the grouping
     * codes are read.
     */
    private TypAnalyzy typAnalyzy;

    public AnalyzaNakupuProdejeEvidenceHelper(CompanyContextImpl companyContext, int formId, EvidenceType evidenceType, String evidenceName, TypAnalyzy typAnalyzy) {
        super(companyContext, formId, evidenceType, evidenceName);

        if (LOG.isTraceEnabled()) {
        	LOG.trace(String.format("AnalyzaNakupuProdejeEvidenceHelper(companyContext, %s, %s, %s, %s)",  
        			companyContext, formId, evidenceType, evidenceName, typAnalyzy ));
        }

        this.typAnalyzy = typAnalyzy;
    }
    
    /**
     * Defaults: no date limits, accounting dates, no non-catalogue items, non-accounting documents
     * included, monthly sums on.
     */
    @Override
	public Calendar getDefaultDatumOd() { return null; }

	@Override
	public Calendar getDefaultDatumDo() { return null; }

	@Override
	public boolean getDefaultDatumyUcetne() { return true; }

	@Override
	public boolean getDefaultNekatalogovePolozky() { return false; }

	@Override
	public boolean getDefaultNeucetniDoklady() { return true; }

	@Override
	public boolean getDefaultMesicniSumace() { return true; }
    
    @Override
    public void init(String analyzovat, String clenit, Calendar datumOd, Calendar datumDo, boolean datumyUcetne, List<String> strediskaStr, String firmaStr, String cenikStr, boolean nekatalogovePolozky, boolean neucetniDoklady, boolean mesicniSumace, RequestContext requestContext) throws WSBusinessException {

    	if (LOG.isTraceEnabled()) {
        	LOG.trace(String.format("init(analyzovat=%s, clenit=%s, datumOd=%s, datumDo=%s, datumyUcetne=%s, strediskaStr=%s, firmaStr=%s, cenikStr=%s, nekatalogovePolozky=%s neucetniDoklady=%s, mesicniSumace=%s, requestContext=%s)",  
        			analyzovat, clenit, datumOd, datumDo, datumyUcetne, strediskaStr != null ? Arrays.toString(strediskaStr.toArray()) : null, firmaStr, cenikStr, nekatalogovePolozky, neucetniDoklady, mesicniSumace, requestContext ));
        }
        PrehledPolozekFakturBLImpl bl = (PrehledPolozekFakturBLImpl) getVoBL(requestContext);
        XmlImporter<Adresar> adresarXI = null;
        XmlImporter<Cenik> cenikXI = null;
        XmlImporter<Stredisko> strediskoXI = null;

        try {
            // If a later importer fails to be created, the ones already created are still
            // disposed, because finally checks each of them for null.
            adresarXI = ImporterFactory.createXmlImporter((AdresarBLImpl) bl.getVoBL(4002));
            cenikXI = ImporterFactory.createXmlImporter((CenikBLImpl) bl.getVoBL(6003));
            strediskoXI = ImporterFactory.createXmlImporter((StrediskoBLImpl) bl.getVoBL(20001));

            bl.setAnalyzaProdeje(typAnalyzy.jeProdej());
            // The first grouping is always set, and the second only when clenit is given. Both
            // must be in place before the non-catalogue check below, which reads them.
            bl.setGroupItem1ByCode(analyzovat, typAnalyzy.jeProdej());

            if (clenit != null) {
                bl.setGroupItem2ByCode(clenit, typAnalyzy.jeProdej());
            }

            // A date filter is set when at least one bound is present, and the other bound may
            // stay null. datumyUcetne picks accounting dates over issue dates.
            if ((datumOd != null) || (datumDo != null)) {
                if (datumyUcetne) {
                    bl.setFiltrDatumUcto(datumOd, datumDo);
                } else {
                    bl.setFiltrDatumVystaveni(datumOd, datumDo);
                }
            }

            // The non-catalogue flag is applied only when the chosen groupings allow it. Otherwise
            // the business layer keeps its own value.
            if (bl.isPocitatNekatalogoveEnabled(bl.getGroupItem1(), bl.getGroupItem2())) {
                bl.setPocitatNekatalogove(nekatalogovePolozky);
            }
            // The flag is inverted: true for neucetniDoklady means non-accounting documents are
            // not excluded.
            bl.setVyloucitNeucetni(!neucetniDoklady);
            bl.setActivateMesicniSumace(mesicniSumace);

            // A null list leaves the centre filter unset, while an empty list sets an empty array.
            // Each code is resolved through the centre importer.
            if (strediskaStr != null) {
                List<Stredisko> strediska = new ArrayList<Stredisko>(strediskaStr.size());
                for (String str : strediskaStr) {
                    strediska.add(strediskoXI.getValueObject(str));
                }
                bl.setFiltrStrediska(strediska.toArray(new Stredisko[strediska.size()]));
            }

            // The company and price-list codes take effect only when the analysis is by "adresar"
            // or by "cenik" respectively, and are ignored otherwise.
            if ((firmaStr != null) && "adresar".equals(analyzovat)) {
                bl.setFirma(adresarXI.getValueObject(firmaStr));
            }

            if ((cenikStr != null) && "cenik".equals(analyzovat)) {
                bl.setCenik(cenikXI.getValueObject(cenikStr));
            }

            // Runs after every setting, so the rebuilt parameters reflect all of them.
            bl.rebuildParameters();
        } finally {
            if (adresarXI != null) {
                adresarXI.dispose();
            }
            if (cenikXI != null) {
                cenikXI.dispose();
            }
            if (strediskoXI != null) {
                strediskoXI.dispose();
            }
        }
    }
}
