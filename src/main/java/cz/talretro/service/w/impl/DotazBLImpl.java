package cz.talretro.service.w.impl;

import cz.talretro.service.WSBaseService;
import cz.talretro.service.WSFormInfo;
import cz.talretro.service.impl.UctoBLImpl;
import cz.talretro.vo.WSFormInfoBeanKey;
import cz.talretro.vo.w.Dotaz;

/**
 * Business logika uzivatelskych dotazu (formular 30018). Parametry dotazu typu objekt odkazuji
 * na evidenci klicem beanu.
 */
public class DotazBLImpl extends UctoBLImpl<Dotaz> {

    public DotazBLImpl(WSBaseService baseService, WSFormInfo formInfo) {
        super(baseService, formInfo);
    }

    /**
     * @return hlavni formular evidence beanu; {@code null}, kdyz klic neni nebo zadna evidence
     *         takovy bean nema
     */
    public WSFormInfoBeanKey getBeanKey(String beanKey) {
        WSFormInfo info = beanKey == null ? null : VazbaTypBLImpl.findFormInfo(beanKey);
        return info == null ? null : new WSFormInfoBeanKey(info);
    }
}
