package cz.talretro.service.w.impl;

import cz.talretro.service.WSBaseService;
import cz.talretro.service.WSFormInfo;
import cz.talretro.service.impl.UctoBLImpl;
import cz.talretro.vo.WSFormInfoBeanKey;
import cz.talretro.vo.WSRelation;
import cz.talretro.vo.w.Dotaz;

import java.util.Arrays;

/**
 * Business logika uzivatelskych dotazu (formular 30018). Parametry dotazu typu objekt odkazuji
 * na evidenci klicem beanu.
 */
public class DotazBLImpl extends UctoBLImpl<Dotaz> {

    public DotazBLImpl(WSBaseService baseService, WSFormInfo formInfo) {
        super(baseService, formInfo);
    }

    /**
     * Parametry dotazu (formular 30019, bez vlastni evidence) jsou jeho vazbou: importuji se
     * s dotazem.
     */
    @Override
    public WSRelation[] getVisibleRelations() {
        WSRelation[] relations = super.getVisibleRelations();
        // Copied one element longer so the superclass array is left unchanged; the params relation
        // always comes last.
        WSRelation[] all = Arrays.copyOf(relations, relations.length + 1);
        all[relations.length] = new WSRelation(30019, "params", "dotaz");
        return all;
    }

    /**
     * @return hlavni formular evidence beanu; {@code null}, kdyz klic neni nebo zadna evidence
     *         takovy bean nema
     */
    public WSFormInfoBeanKey getBeanKey(String beanKey) {
        // A null key skips the lookup.
        WSFormInfo info = beanKey == null ? null : VazbaTypBLImpl.findFormInfo(beanKey);
        return info == null ? null : new WSFormInfoBeanKey(info);
    }
}
