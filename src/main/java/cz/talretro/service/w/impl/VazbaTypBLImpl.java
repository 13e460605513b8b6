package cz.talretro.service.w.impl;

import cz.talretro.service.EvidenceTypeMapping;
import cz.talretro.service.WSBaseService;
import cz.talretro.service.WSFormInfo;
import cz.talretro.service.WSFormInfoSettings;
import cz.talretro.service.impl.UctoBLImpl;
import cz.talretro.vo.WSFormInfoBeanKey;
import cz.talretro.vo.WSValueObject;

/**
 * Business logika typu vazeb mezi objekty (formular 30027). Strana vazby je dana klicem beanu:
 * jednoduchym jmenem tridy value objektu s malym pocatecnim pismenem (napr. {@code adresar}).
 */
public class VazbaTypBLImpl extends UctoBLImpl<WSValueObject> {

    public VazbaTypBLImpl(WSBaseService baseService, WSFormInfo formInfo) {
        super(baseService, formInfo);
    }

    /**
     * @return strana vazby s hlavnim formularem evidence beanu
     * @throws IllegalArgumentException kdyz zadna hlavni evidence nema value objekty beanu
     */
    public VazbaBeanKey getBeanKey(String beanKey) {
        // Each call scans all evidence mappings again.
        WSFormInfo info = findFormInfo(beanKey);
        if (info == null) {
            throw new IllegalArgumentException("Neznamy klic beanu vazby: " + beanKey);
        }
        return new VazbaBeanKey(beanKey, info);
    }

    /**
     * @return hlavni formular evidence, jejiz value objekty maji klic beanu; {@code null}, kdyz zadny
     */
    static WSFormInfo findFormInfo(String beanKey) {
        // The first master form whose VO class yields the key wins, in getMappings().values()
        // order. Forms without info or a class name are skipped.
        for (EvidenceTypeMapping mapping : EvidenceTypeMapping.getMappings().values()) {
            WSFormInfo info = WSFormInfoSettings.getFormInfo(mapping.getMasterFormId());
            if (info != null && info.getVoClassName() != null && beanKeyOf(info.getVoClassName()).equals(beanKey)) {
                return info;
            }
        }
        return null;
    }

    private static String beanKeyOf(String voClassName) {
        String simple = voClassName.substring(voClassName.lastIndexOf('.') + 1);
        // For example, cz.talretro.vo.w.Vazba gives vazba. A name without a dot is used whole.
        return Character.toLowerCase(simple.charAt(0)) + simple.substring(1);
    }

    /**
     * Strana vazby: klic beanu a hlavni formular jeho evidence.
     */
    public static final class VazbaBeanKey extends WSFormInfoBeanKey {

        private final String beanKey;

        public VazbaBeanKey(String beanKey, WSFormInfo formInfo) {
            super(formInfo);
            this.beanKey = beanKey;
        }

        public String getBeanKey() {
            return beanKey;
        }
    }
}
