package cz.talretro.service.w.impl;

import cz.talretro.service.WSBaseService;
import cz.talretro.service.WSFormInfo;
import cz.talretro.service.impl.UctoBLImpl;
import cz.talretro.vo.WSValueObject;

/**
 * Business logika ucelu zpracovani osobnich udaju (formular 66001, GDPR): ucel patri objektu
 * jine evidence pres vazbu na jeho tridu.
 */
public class UcelBLImpl extends UctoBLImpl<WSValueObject> {

    public UcelBLImpl(WSBaseService baseService, WSFormInfo formInfo) {
        super(baseService, formInfo);
    }

    /**
     * @return vlastnost ucelu, ktera odkazuje na objekt tridy {@code voClass}
     * @throws IllegalArgumentException kdyz ucel na tridu neodkazuje
     */
    public String getPrimaryExternalIdPropertyName(Class<? extends WSValueObject> voClass) {
        // Returns the first match in getAllProperties() order. isAssignableFrom also matches a
        // property typed with a superclass of voClass.
        for (String property : getAllProperties()) {
            Class<?> fk = getFkPropertyVoClazz(property);
            if (fk != null && fk.isAssignableFrom(voClass)) {
                return property;
            }
        }
        throw new IllegalArgumentException("Ucel neodkazuje na " + voClass.getSimpleName());
    }
}
