package cz.talretro.exportimport;

import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSValueObjectBL;
import cz.talretro.vo.WSValueObject;

/**
 * Kontext importu: business logika, do ktere se importuje, a zpetne volani po kazdem ulozenem
 * zaznamu.
 */
public abstract class ImportContext {

    /**
     * The wildcard lets one context serve the business logic of any evidence.
     */
    private final WSValueObjectBL<?> voBL;

    /**
     * Subclasses supply the target business logic and the per-record callback.
     */
    protected ImportContext(WSValueObjectBL<?> voBL) {
        this.voBL = voBL;
    }

    /**
     * @return business logika evidence, do ktere import zapisuje
     */
    public WSValueObjectBL<?> getVoBL() {
        return voBL;
    }

    /**
     * Zavola se po ulozeni kazdeho importovaneho zaznamu (i vnoreneho).
     *
     * @param vo ulozeny zaznam
     */
    public abstract void objectImported(WSValueObject vo) throws WSBusinessException;
}
