package cz.talretro.service.importer;

import cz.talretro.exportimport.ImportContext;
import cz.talretro.service.impl.WSValueObjectBLImpl;
import cz.talretro.vo.WSValueObject;

/**
 * Kontext importu bez zpetneho volani: pro import, ktery nikdo nesleduje, a pro zjistovani
 * importovatelnych vlastnosti.
 */
public class EmptyImportContext extends ImportContext {

    public EmptyImportContext(WSValueObjectBLImpl<?> voBL) {
        super(voBL);
    }

    /**
     * Each saved record is dropped without notice. This suits imports nobody watches and the
     * probing of importable properties.
     */
    @Override
    public void objectImported(WSValueObject vo) {
        // nikdo import nesleduje
    }
}
