/*
 * Stock-at-date evidence: getVychoziDatum offers the current date as the default, and init
 * resolves a warehouse given as a string through an XML importer, then hands the date and the
 * found warehouse to the StavSkladuBLImpl logic with setParameters. The importer is always
 * disposed, whether the lookup succeeds or throws.
 */
package cz.talretro.server;

import cz.talretro.api.EvidenceType;
import cz.talretro.api.RequestContext;
import cz.talretro.api.StavSkladuKDatuEvidence;
import cz.talretro.dao.WSObjectNotFoundException;
import cz.talretro.exportimport.XmlImporter;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.dok.impl.BspBLImpl;
import cz.talretro.service.importer.ImporterFactory;
import cz.talretro.service.skl.impl.StavSkladuBLImpl;
import cz.talretro.vo.dok.Bsp;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StavSkladuKDatuEvidenceHelper extends EvidenceHelper implements StavSkladuKDatuEvidence {
    private static final Logger LOG = LoggerFactory.getLogger(StavSkladuKDatuEvidenceHelper.class);

    public StavSkladuKDatuEvidenceHelper(CompanyContextImpl companyContext, int formId, EvidenceType evidenceType, String evidenceName) {
        super(companyContext, formId, evidenceType, evidenceName);
        if (LOG.isTraceEnabled()) {
            // The company context is logged as the literal text companyContext, not its value.
            LOG.trace(String.format("StavSkladuKDatuEvidenceHelper(%s, %s, %s, %s)",
                    "companyContext", formId, evidenceType, evidenceName));
        }
    }

    @Override
    public Calendar getVychoziDatum() {
        // Each call returns a new calendar holding the current date and time, so a caller may
        // change it freely.
        return new GregorianCalendar();
    }

    @Override
    public void init(Calendar datum, String skladStr, RequestContext rContext) throws WSBusinessException {
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("init(%1$tF, %2$s, %3$s)", datum, skladStr, rContext));
        }
        // Declared outside the try so the finally block can dispose it; it stays null if
        // createXmlImporter itself fails, which the null check covers.
        XmlImporter importer = null;
        try {
            StavSkladuBLImpl voBL = (StavSkladuBLImpl) getVoBL(rContext);
            BspBLImpl skladBL = (BspBLImpl) voBL.getVoBL(7020);
            importer = ImporterFactory.createXmlImporter(skladBL, false, true);
            // A null result means the string matched no warehouse and becomes
            // WSObjectNotFoundException naming the string and the value-object class.
            Bsp sklad = (Bsp) importer.getValueObject(skladStr);
            if (sklad == null) {
                throw new WSObjectNotFoundException(skladStr, skladBL.getVoClassName());
            }
            // Runs only after a warehouse was found, so a failed lookup leaves the logic's
            // parameters untouched by this call.
            voBL.setParameters(datum, sklad);
        } finally {
            if (importer != null) {
                importer.dispose();
            }
        }
    }
}
