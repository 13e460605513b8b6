package cz.talretro.service.w.impl;

import cz.talretro.dao.WSDaoException;
import cz.talretro.dao.query.WSFilters;
import cz.talretro.net.server.objectstore.ObjectStore;
import cz.talretro.service.WSBaseService;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSFormInfo;
import cz.talretro.service.impl.UctoBLImpl;
import cz.talretro.util.FlexiContainer;
import cz.talretro.vo.w.TempObject;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Business logika docasnych objektu (formular 30076): zaznam o souboru v docasnem ulozisti
 * ({@link ObjectStore}), dostupnem pod klicem do expirace.
 */
public class TempObjectBLImpl extends UctoBLImpl<TempObject> {

    private static final Logger LOG = LoggerFactory.getLogger(TempObjectBLImpl.class);

    public TempObjectBLImpl(WSBaseService baseService, WSFormInfo formInfo) {
        super(baseService, formInfo);
    }

    /**
     * @return docasny objekt s klicem, ktery jeste nevyprsel; {@code null}, kdyz neni
     */
    public TempObject findByStorageKey(String storageKey) throws WSDaoException {
        // A null expiry never expires. The ge comparison keeps an object valid up to and including
        // its expiry instant.
        return findFirstTO(WSFilters.and(WSFilters.eq("storageKey", storageKey),
                WSFilters.or(WSFilters.isNull("expirace"), WSFilters.ge("expirace", new Date()))));
    }

    /**
     * Ulozi data do docasneho uloziste firmy a zalozi k nim docasny objekt s novym klicem.
     *
     * @param typ typ objektu (jeho adresar v ulozisti)
     * @return ulozeny docasny objekt
     */
    public TempObject ulozit(String typ, String firma, byte[] data, String contentType, Date expirace)
            throws WSBusinessException {
        ObjectStore store = FlexiContainer.getMainComponent(ObjectStore.class);
        String klic = UUID.randomUUID().toString();
        // The content is stored before the record is saved, and the record carries the path to it.
        String cesta = store.createTempPath(typ, firma, klic);
        store.putTemp(cesta, data, contentType);
        TempObject to = newVoInstance();
        VoAccessor a = new VoAccessor();
        a.setValue(to, "storageKey", klic);
        a.setValue(to, "storagePath", cesta);
        a.setValue(to, "contentType", contentType);
        a.setValue(to, "expirace", expirace);
        doBusinessTask(() -> {
            update(to);
            return null;
        });
        return to;
    }

    /**
     * Smaze vyprsele docasne objekty i s jejich obsahem v ulozisti.
     *
     * @return pocet smazanych objektu
     */
    public int deleteExpired() throws WSBusinessException {
        // Objects with a null expiry never match this filter, so they are never removed here.
        List<TempObject> expired = readTO(WSFilters.le("expirace", new Date()));
        ObjectStore store = FlexiContainer.getMainComponent(ObjectStore.class);
        // All records are deleted in one task first. Content is removed only afterwards and
        // outside that task, so a storage failure cannot undo the record deletions.
        doBusinessTask(() -> {
            for (TempObject to : expired) {
                delete(to.getId());
            }
            return null;
        });
        for (TempObject to : expired) {
            if (to.getStoragePath() != null) {
                try {
                    // Each failure is only logged, so one unremovable file does not stop the
                    // others.
                    store.deleteTemp(to.getStoragePath());
                } catch (RuntimeException e) {
                    LOG.warn("Obsah docasneho objektu {} nelze smazat", to.getStoragePath(), e);
                }
            }
        }
        // Counts deleted records, including those whose content could not be removed.
        return expired.size();
    }
}
