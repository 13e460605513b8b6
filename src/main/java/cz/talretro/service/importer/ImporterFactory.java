package cz.talretro.service.importer;

import cz.talretro.exportimport.ImportContext;
import cz.talretro.exportimport.XmlImporter;
import cz.talretro.service.WSValueObjectBL;
import cz.talretro.service.dok.impl.DokladBLImpl;
import cz.talretro.service.edi.EDIImporter;
import cz.talretro.service.impl.WSValueObjectBLImpl;
import cz.talretro.vo.WSValueObject;

/**
 * Vytvari importery evidenci.
 */
public final class ImporterFactory {

    private ImporterFactory() {
    }

    /**
     * @param voBL business logika evidence
     * @param ctx kontext importu
     * @param set zda jde o importer kolekce vnorene v jinem zaznamu
     * @param transactional zda import bezi v transakci vracene pri chybe nebo zkusebnim behu
     */
    @SuppressWarnings("unchecked")
    public static <T extends WSValueObject> XmlImporter<T> createXmlImporter(WSValueObjectBLImpl<T> voBL,
            ImportContext ctx, boolean set, boolean transactional) {
        if (voBL instanceof DokladBLImpl) {
            // The double cast through a wildcard is needed because XmlImporter<DokladAbstract>
            // cannot be cast to XmlImporter<T> directly. The instanceof check is what ties T to a
            // document type.
            return (XmlImporter<T>) (XmlImporter<?>) new DokladXmlImporter((DokladBLImpl) voBL, ctx, set, transactional);
        }
        return new XmlImporter<>(voBL, ctx, set, transactional);
    }

    /**
     * Importer bez zpetneho volani.
     */
    public static <T extends WSValueObject> XmlImporter<T> createXmlImporter(WSValueObjectBLImpl<T> voBL,
            boolean set, boolean transactional) {
        // Each call creates its own EmptyImportContext bound to this voBL.
        return createXmlImporter(voBL, new EmptyImportContext(voBL), set, transactional);
    }

    /**
     * Importer zaznamu evidence (ne kolekce) v transakci.
     */
    public static <T extends WSValueObject> XmlImporter<T> createXmlImporter(WSValueObjectBLImpl<T> voBL) {
        // set=false makes this a top-level record rather than a nested collection.
        // transactional=true rolls the import back on an error or a dry run.
        return createXmlImporter(voBL, false, true);
    }

    /**
     * @return importer EDI do evidence dokladu, jejiz modul zpravy EDI prijima; jinak null
     */
    public static EDIImporter createEDIImporter(WSValueObjectBL<?> voBL) {
        // Callers must handle null for every record type other than documents.
        return voBL instanceof DokladBLImpl ? EDIImporter.forBL((DokladBLImpl) voBL) : null;
    }
}
