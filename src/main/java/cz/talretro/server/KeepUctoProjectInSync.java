/*
 * Watches an import and, once it succeeds, refreshes the current accounting project's cached
 * state. objectImported only records what matters: the project's own settings record, its current
 * user, or any accounting period. importSuccessful then reloads settings and user by id, sets them
 * on the project, and re-initialises defaults if a period was seen. The recorded ids and flag are
 * not reset after importSuccessful.
 */
package cz.talretro.server;

import cz.talretro.dao.WSDaoLocalizedException;
import cz.talretro.service.UctoProject;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSValueObjectBL;
import cz.talretro.service.importer.ImportedObjectsWatcher;
import cz.talretro.vo.WSValueObject;
import cz.talretro.vo.nast.Nastaveni;
import cz.talretro.vo.nast.UcetniObdobi;
import cz.talretro.vo.w.Uzivatel;

final class KeepUctoProjectInSync implements ImportedObjectsWatcher {

    private final WSValueObjectBL voBl;
    private final UctoProject project;

    /**
     * -1 means "not seen"; importSuccessful reloads only positive ids.
     */
    private int nastaveniId = -1;
    private int uzivatelId = -1;
    private boolean ucetniObdobiChanged = false;

    KeepUctoProjectInSync(WSValueObjectBL voBl) {
        this.voBl = voBl;
        this.project = (UctoProject) voBl.getProject();
    }

    @Override
    public void objectImported(WSValueObject vo) {
        // Settings count only when their id matches the settings the project currently holds;
        // other settings records are ignored.
        if (vo instanceof Nastaveni && project.getNastaveniReadOnly() != null
                && vo.getId() == project.getNastaveniReadOnly().getId()) {
            nastaveniId = vo.getId();
        } else if (vo instanceof Uzivatel && project.getUzivatel() != null
                && vo.getId() == project.getUzivatel().getId()) {
            uzivatelId = vo.getId();
        } else if (vo instanceof UcetniObdobi) {
            // Any accounting period counts, whatever its id.
            ucetniObdobiChanged = true;
        }
    }

    @Override
    public void importSuccessful() throws WSBusinessException {
        // The record is reloaded by id, so the project receives the stored version rather than the
        // object passed to objectImported.
        if (nastaveniId > 0) {
            Nastaveni nastaveni = (Nastaveni) voBl.getVoBL(1004).findByPk(nastaveniId);
            project.setNastaveni(nastaveni);
        }
        if (uzivatelId > 0) {
            try {
                Uzivatel uzivatel = (Uzivatel) voBl.getVoBL(20024).findByPk(uzivatelId);
                project.setUzivatel(uzivatel);
            } catch (WSDaoLocalizedException e) {
                throw new WSBusinessException(e);
            }
        }

        if (ucetniObdobiChanged) {
            // Runs last, after settings and user have been replaced.
            project.initDefaultValuesFromDataSource();
        }
    }
}
