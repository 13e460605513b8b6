/*
 * Fills a newly created company database with demo data: it first runs PrvniNastaveni.create, then
 * inserts three address book firms. The current company id is switched to the new database name
 * for the service work and restored in a finally block, so the caller's company context survives
 * failures. Each firm is looked up by code first, so a repeated run adds only the missing ones.
 */
package cz.talretro.service.cs;

import cz.talretro.api.CurrentInstanceCompanyKeys;
import cz.talretro.service.UctoProject;
import cz.talretro.service.WSBaseService;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSServerException;
import cz.talretro.service.impl.WSValueObjectBLImpl;
import cz.talretro.vo.CompanyInfo;
import cz.talretro.vo.DatabaseInfo;
import cz.talretro.vo.WSValueObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Ukazkova firma: nova firma s prvnim nastavenim a nekolika smyslenymi zaznamy adresare, na
 * kterych si uzivatel vyzkousi praci.
 */
public class DemoFirmaHelper {

    private static final Logger LOG = LoggerFactory.getLogger(DemoFirmaHelper.class);

    /** Kod, nazev a e-mail ukazkovych firem adresare. */
    private static final String[][] DEMO_ADRESAR = {
        {"DEMO-ODBERATEL", "Ukázkový odběratel s.r.o.", "odberatel@example.com"},
        {"DEMO-DODAVATEL", "Ukázkový dodavatel a.s.", "dodavatel@example.com"},
        {"DEMO-BANKA", "Ukázková banka a.s.", "banka@example.com"},
    };

    /**
     * Naplni firmu ukazkovymi daty: prvni nastaveni ({@link PrvniNastaveni}) a ukazkove firmy
     * adresare, ktere v ni jeste nejsou.
     */
    @SuppressWarnings("unchecked")
    public void importDemoData(DatabaseInfo databaseInfo, CompanyInfo companyInfo)
            throws WSBusinessException, WSServerException {
        // Passing null as start date makes PrvniNastaveni use 1 January of the current year.
        PrvniNastaveni.create(databaseInfo, companyInfo, null);
        String puvodniFirma = CurrentInstanceCompanyKeys.getCompanyId();
        // Switched before the service for form 4002 is opened and restored in finally even when an
        // insert fails.
        CurrentInstanceCompanyKeys.setCompanyId(databaseInfo.getDbNazev());
        UctoProject project = new UctoProject();
        project.setAktualniFirma(databaseInfo);
        try (WSBaseService service = new WSBaseService(4002, null, project)) {
            WSValueObjectBLImpl<WSValueObject> adresarBL = (WSValueObjectBLImpl<WSValueObject>) service.getMasterVoBL();
            // The accessor sets fields by name, which lets the address book record be handled
            // through the generic WSValueObject type.
            WSValueObjectBLImpl<WSValueObject>.VoAccessor accessor =
                    (WSValueObjectBLImpl<WSValueObject>.VoAccessor) adresarBL.createAccessor();
            // All three inserts run in one business task of the address book BL.
            adresarBL.doBusinessTask(() -> {
                for (String[] firma : DEMO_ADRESAR) {
                    if (adresarBL.findByCode(firma[0]) == null) {
                        WSValueObject adresa = adresarBL.newVoInstance();
                        accessor.setValue(adresa, "kod", firma[0]);
                        accessor.setValue(adresa, "nazev", firma[1]);
                        accessor.setValue(adresa, "email", firma[2]);
                        adresarBL.update(adresa);
                    }
                }
                return null;
            });
        } finally {
            CurrentInstanceCompanyKeys.setCompanyId(puvodniFirma);
        }
        LOG.info("Ukazkova data firmy {} zalozena", databaseInfo.getDbNazev());
    }
}
