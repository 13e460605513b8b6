/*
 * Looks up dashboard panels by their owning user and maps external identifiers to object ids.
 * findDashboardPanels builds an XML importer on the user BL, resolves the given identifier to a
 * user with it, and then queries the panel DAO by that user's id. The importer is disposed in
 * finally, whether the lookup succeeds or throws. getIdForExtId resolves its string with the same
 * import-style search, run against this evidence's own BL.
 */
package cz.talretro.server;

import cz.talretro.api.DashboardPanelEvidence;
import cz.talretro.api.EvidenceType;
import cz.talretro.api.RequestArgs;
import cz.talretro.api.RequestContext;
import cz.talretro.dao.WSObjectNotFoundException;
import cz.talretro.exportimport.XmlImporter;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSValueObjectBL;
import cz.talretro.service.impl.WSValueObjectBLImpl;
import cz.talretro.service.importer.ImporterFactory;
import cz.talretro.service.importer.actions.FindObjectLikeImport;
import cz.talretro.service.w.impl.DashboardPanelBLImpl;
import cz.talretro.service.w.impl.UzivatelBLImpl;
import cz.talretro.vo.WSValueObject;
import cz.talretro.vo.w.Uzivatel;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DashboardPanelEvidenceHelper extends EvidenceHelper implements
        DashboardPanelEvidence {
    private static final Logger LOG = LoggerFactory
            .getLogger(DashboardPanelEvidenceHelper.class);

    public DashboardPanelEvidenceHelper(CompanyContextImpl companyContextImpl,
            int formId, EvidenceType evType, String evName) {
        super(companyContextImpl, formId, evType, evName);
    }

    @SuppressWarnings("unchecked")
    public List findDashboardPanels(String userIdentifier,
            RequestArgs requestArgs) throws WSBusinessException {

        // Declared outside try so finally can reach it; if an exception comes before assignment it
        // stays null, hence the null check on disposal.
        XmlImporter importer = null;
        try {
            RequestContext context = requestArgs.getRequestContext();
            final WSValueObjectBL voBl = getVoBL(context);
            final UzivatelBLImpl userBl = (UzivatelBLImpl) voBl
                    .getVoBL(20024);
            importer = ImporterFactory.createXmlImporter((WSValueObjectBLImpl) userBl, false, true);
            // The identifier is resolved the way an import would resolve a reference; if no user
            // matches, the lookup answers not found.
            final Uzivatel owner = (Uzivatel) importer
                    .getValueObject(userIdentifier);
            // The identifier and the user class's simple name are passed for the not-found report,
            // and owner is checked here before owner.getId() is used below.
            WSObjectNotFoundException.throwIfNull(owner, userIdentifier, userBl.getVoClass().getSimpleName());
            final DashboardPanelBLImpl panelsBl = (DashboardPanelBLImpl) voBl
                    .getVoBL(30033);
            // The DAO's list is returned as is, keyed only by the owner's numeric id.
            return panelsBl.getDashboardPanelDao()
                    .findDashboardPanels(owner.getId());
        }
        finally {
            if (importer != null) {
                importer.dispose();
            }
        }
    }

    @Override
    public Integer getIdForExtId(RequestArgs requestArgs, String extId)
            throws WSBusinessException {
        // A null extId returns null without touching the BL, and so does a string that matches
        // nothing, so callers cannot tell these two cases apart.
        if (extId == null) {
            return null;
        }
        final WSValueObjectBL logika = getVoBL(requestArgs.getRequestContext());
        final WSValueObject o = new FindObjectLikeImport(logika)
                .forString(extId);
        if (o == null) {
            return null;
        }
        return o.getId();
    }
}
