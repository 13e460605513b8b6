package cz.talretro.service.w.impl;

import cz.talretro.api.DashboardDescriptor;
import cz.talretro.dao.WSDaoException;
import cz.talretro.dao.query.WSFilters;
import cz.talretro.service.WSBaseService;
import cz.talretro.service.WSFormInfo;
import cz.talretro.service.WSFormInfoSettings;
import cz.talretro.service.impl.UctoBLImpl;
import cz.talretro.vo.w.DashboardPanel;

import java.util.ArrayList;
import java.util.List;

/**
 * Business logika panelu nastenky (formular 30033). Panel patri uzivateli, muze byt verejny
 * a ukazuje data jednoho formulare ({@code formCode}).
 */
public class DashboardPanelBLImpl extends UctoBLImpl<DashboardPanel> {

    public DashboardPanelBLImpl(WSBaseService baseService, WSFormInfo formInfo) {
        super(baseService, formInfo);
    }

    /**
     * @return pristup k panelum podle vlastnika
     */
    public DashboardPanelDao getDashboardPanelDao() {
        // The DAO is an inner class that reads through this instance; a new one per call holds no
        // state of its own.
        return new DashboardPanelDao();
    }

    /**
     * @return panely, ktere uzivatel vidi: jeho vlastni a verejne
     */
    public List<DashboardPanel> findPublicDashboardPanelsForUser(int uzivId) throws WSDaoException {
        // Either condition is enough: the user's own panels, public or not, plus public panels of
        // any owner.
        return readTO(WSFilters.or(WSFilters.eq("uzivatel.id", uzivId), WSFilters.eq("verejny", true)));
    }

    /**
     * @return formular, jehoz data panel ukazuje; {@code null}, kdyz panel zadny neuvadi nebo
     *         takovy formular neni
     */
    public WSFormInfo getFormInfoForPanel(DashboardPanel panel) {
        // A panel without formCode, or whose code matches no form, gets null and is left out of
        // the dashboard.
        return panel.getFormCode() == null ? null : WSFormInfoSettings.getFormInfoByCode(panel.getFormCode());
    }

    /**
     * @param panels panely nastenky
     * @param formId jen panely formulare; {@code null} = vsechny
     * @return nastenka z panelu, jejichz formular smi prihlaseny uzivatel cist
     */
    public List<DashboardDescriptor> initDashboardPanels(List<DashboardPanel> panels, Integer formId) {
        List<DashboardDescriptor> dashboards = new ArrayList<>();
        for (DashboardPanel panel : panels) {
            WSFormInfo info = getFormInfoForPanel(panel);
            // A panel is kept only when its form is known, matches formId if one is given, and the
            // logged-in user may read it. The result keeps the order of the panels.
            if (info != null && (formId == null || formId == info.getId()) && getProject().hasReadPrivilege(info.getId())) {
                dashboards.add(new DashboardDescriptor());
            }
        }
        return dashboards;
    }

    /**
     * Cteni panelu podle vlastnika.
     */
    public final class DashboardPanelDao {

        /**
         * @return panely uzivatele s id {@code ownerId}
         */
        public List<DashboardPanel> findDashboardPanels(int ownerId) throws WSDaoException {
            // Only the owner condition applies, so other users' public panels are not included,
            // unlike in findPublicDashboardPanelsForUser.
            return readTO(WSFilters.eq("uzivatel.id", ownerId));
        }
    }
}
