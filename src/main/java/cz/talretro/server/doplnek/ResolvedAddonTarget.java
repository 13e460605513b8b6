/*
 * Holds, in final fields set by the constructor, a resolved value object together with its
 * evidence type and a bean resource key.
 */
package cz.talretro.server.doplnek;

import cz.talretro.api.EvidenceType;
import cz.talretro.vo.WSValueObject;

public class ResolvedAddonTarget {

    private final EvidenceType evidenceType;
    private final WSValueObject objekt;
    private final String beanResourceKey;

    public ResolvedAddonTarget(EvidenceType evidenceType, WSValueObject objekt, String beanResourceKey) {
        this.evidenceType = evidenceType;
        this.objekt = objekt;
        this.beanResourceKey = beanResourceKey;
    }

    public EvidenceType getEvidenceType() {
        return evidenceType;
    }

    public WSValueObject getObjekt() {
        return objekt;
    }

    public String getBeanResourceKey() {
        return beanResourceKey;
    }
}
