package cz.talretro.service.uses.impl;

import cz.talretro.service.WSBaseService;
import cz.talretro.service.WSFormInfo;
import cz.talretro.service.impl.UctoBLImpl;
import cz.talretro.vo.WSValueObject;
import cz.talretro.vo.uses.Sestava;

/**
 * Business logika umisteni uctu na radky sestavy (formular 3108; vlastnost {@code sestava}): vypis a nove radky patri sestave
 * nastavene {@link #setSestava(Sestava)}.
 */
public class UmisteniUctuBLImpl extends UctoBLImpl<WSValueObject> {

    public UmisteniUctuBLImpl(WSBaseService baseService, WSFormInfo formInfo) {
        super(baseService, formInfo);
    }

    /**
     * @param sestava sestava, jejiz radky se vypisuji a zakladaji; {@code null} = vsech sestav
     */
    public void setSestava(Sestava sestava) {
        setFkFilterPropName("sestava");
        setFkFilterValue(sestava);
    }
}
