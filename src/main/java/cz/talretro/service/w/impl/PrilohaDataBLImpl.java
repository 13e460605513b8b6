package cz.talretro.service.w.impl;

import cz.talretro.api.CurrentInstanceCompanyKeys;
import cz.talretro.net.server.objectstore.ObjectContentReader;
import cz.talretro.net.server.objectstore.ObjectStore;
import cz.talretro.service.WSBaseService;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSFormInfo;
import cz.talretro.service.impl.UctoBLImpl;
import cz.talretro.util.FlexiContainer;
import cz.talretro.vo.w.PrilohaData;
import cz.talretro.vo.w.TempObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.UUID;

import org.hibernate.engine.spi.SessionImplementor;

/**
 * Business logika dat priloh (formular 1030): obsah souboru prilohy lezi v ulozisti objektu
 * ({@link ObjectStore}, typ {@code priloha}); docasna priloha v docasnem ulozisti jako docasny
 * objekt, ktery do expirace slouzi pod svym klicem.
 */
public class PrilohaDataBLImpl extends UctoBLImpl<PrilohaData> {

    private static final String TYP = "priloha";

    /** Jak dlouho plati docasny objekt docasne prilohy. */
    private static final long DOCASNA_MS = 24L * 60 * 60 * 1000;

    public PrilohaDataBLImpl(WSBaseService baseService, WSFormInfo formInfo) {
        super(baseService, formInfo);
    }

    /**
     * @return obsah souboru; prazdne pole, kdyz priloha data nema
     * @throws IOException kdyz data nelze nacist
     */
    public byte[] getDataAsByteArray(PrilohaData data) throws IOException {
        // An empty array, not null, lets callers decode or stream the result without a null check.
        if (data == null || data.getStoragePath() == null) {
            return new byte[0];
        }
        ObjectStore store = FlexiContainer.getMainComponent(ObjectStore.class);
        ObjectContentReader<byte[]> reader = InputStream::readAllBytes;
        // The flag decides which storage area is read. It must match the area the path was created
        // in.
        return data.isDocasna() ? store.readTemp(data.getStoragePath(), reader)
                : store.readPersistent(data.getStoragePath(), reader);
    }

    /**
     * Smaze data prilohy; obsah trvale prilohy z uloziste objektu, az se smazani potvrdi.
     */
    @Override
    public void delete(int id) throws WSBusinessException {
        doBusinessTask(() -> {
            // The record is loaded before deletion because its path is needed afterwards.
            PrilohaData data = findByPkStrict(id);
            super.delete(id);
            // Temporary content is not removed here; it is left to the expiry of its temporary
            // object.
            if (!data.isDocasna() && data.getStoragePath() != null) {
                ((SessionImplementor) session()).getActionQueue().registerProcess((potvrzeno, session) -> {
                    if (potvrzeno) {
                        FlexiContainer.getMainComponent(ObjectStore.class).deletePersistent(data.getStoragePath());
                    }
                });
            }
            return null;
        });
    }

    /**
     * Ulozi obsah do uloziste objektu firmy pozadavku; docasny obsah i se zaznamem docasneho
     * objektu (klic je jmeno obsahu v ulozisti).
     *
     * @return data prilohy (neulozena)
     */
    public PrilohaData createData(byte[] obsah, String contentType, boolean docasna) throws WSBusinessException {
        ObjectStore store = FlexiContainer.getMainComponent(ObjectStore.class);
        // The same random key names the stored content and the temporary object, so the content
        // can be found by that key.
        String klic = UUID.randomUUID().toString();
        PrilohaData data = new PrilohaData();
        data.setDocasna(docasna);
        if (docasna) {
            data.setStoragePath(store.createTempPath(TYP, CurrentInstanceCompanyKeys.getCompanyId(), klic));
            store.putTemp(data.getStoragePath(), obsah, contentType);
            ((TempObjectBLImpl) getVoBL(30076)).update(new TempObject(klic, data.getStoragePath(), contentType,
                    new Date(System.currentTimeMillis() + DOCASNA_MS)));
        } else {
            data.setStoragePath(store.createPersistentPath(TYP, CurrentInstanceCompanyKeys.getCompanyId(), klic));
            store.putPersistent(data.getStoragePath(), obsah, contentType);
        }
        // The content is already in storage at this point; the record itself is saved by the
        // caller.
        return data;
    }
}
