package cz.talretro.service.importer;

import cz.talretro.service.WSBusinessException;
import cz.talretro.vo.WSValueObject;

/**
 * Sleduje zaznamy ulozene davkovym importem.
 */
public interface ImportedObjectsWatcher {

    /**
     * @param vo prave ulozeny zaznam
     */
    void objectImported(WSValueObject vo);

    /**
     * Zavola se, kdyz cely import uspel (a nebyl to jen zkusebni beh).
     */
    void importSuccessful() throws WSBusinessException;
}
