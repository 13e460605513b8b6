package cz.talretro.service.adr.impl;

import cz.talretro.service.WSBaseService;
import cz.talretro.service.WSFormInfo;
import cz.talretro.service.impl.UctoBLImpl;
import cz.talretro.vo.WSValueObject;
import cz.talretro.vo.adr.AdrUdalostAbstract;

/**
 * Business logika udalosti (formulare 4010 a 57131): udalost patri objektu jine evidence
 * (firme, kontaktu, majetku, ...) pres vazbu na jeho tridu.
 */
public class AdrUdalostBLImpl extends UctoBLImpl<AdrUdalostAbstract> {

    public AdrUdalostBLImpl(WSBaseService baseService, WSFormInfo formInfo) {
        super(baseService, formInfo);
    }

    /**
     * @return vlastnost udalosti, ktera odkazuje na objekt tridy {@code voClass}
     * @throws IllegalArgumentException kdyz udalost na tridu neodkazuje
     */
    public String getPropertyUdalostFor(Class<? extends WSValueObject> voClass) {
        // The first property in getAllProperties order whose foreign-key class is voClass or a
        // supertype of it wins. A property typed to a parent class therefore also matches its
        // subclasses.
        for (String property : getAllProperties()) {
            Class<?> fk = getFkPropertyVoClazz(property);
            if (fk != null && fk.isAssignableFrom(voClass)) {
                return property;
            }
        }
        throw new IllegalArgumentException("Udalost " + getVoSimpleName() + " neodkazuje na " + voClass.getSimpleName());
    }
}
