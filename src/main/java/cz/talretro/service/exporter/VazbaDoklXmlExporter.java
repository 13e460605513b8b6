/*
 * Resolves the two sides of a link between documents for export, giving for side A or B its
 * evidence type and the linked document itself. Each public method casts the link to VazbaDokl and
 * picks that side's module, and evidenceMapping turns the module into the first evidence mapping
 * whose master form has the module and holds Doklad value objects. The instance methods then load
 * the document by the side's id through the business logic of that master form.
 */
package cz.talretro.service.exporter;

import cz.talretro.api.EvidenceType;
import cz.talretro.dao.WSDaoException;
import cz.talretro.service.EvidenceTypeMapping;
import cz.talretro.service.WSFormInfo;
import cz.talretro.service.WSFormInfoSettings;
import cz.talretro.service.WSValueObjectBL;
import cz.talretro.vo.WSValueObject;
import cz.talretro.vo.dok.Doklad;
import cz.talretro.vo.dok.VazbaDokl;

/**
 * Strany vazby mezi doklady pro export: vazba drzi u strany A i B modul a id dokladu; evidence
 * strany je hlavni evidence dokladu toho modulu.
 */
public final class VazbaDoklXmlExporter {

    private VazbaDoklXmlExporter() {
    }

    public static EvidenceType getEvidenceTypeForObjectA(WSValueObject vazba, WSValueObjectBL<?> voBL) {
        return evidenceMapping(((VazbaDokl) vazba).getModulA()).getEvidenceType();
    }

    public static EvidenceType getEvidenceTypeForObjectB(WSValueObject vazba, WSValueObjectBL<?> voBL) {
        return evidenceMapping(((VazbaDokl) vazba).getModulB()).getEvidenceType();
    }

    public static WSValueObject getInstanceForObjectA(WSValueObject vazba, WSValueObjectBL<?> voBL) throws WSDaoException {
        VazbaDokl v = (VazbaDokl) vazba;
        // getVoBL gives the business logic of the master form; the result is whatever its findByPk
        // returns for the id, which in WSValueObjectBLImpl is null for a missing record.
        return voBL.getVoBL(evidenceMapping(v.getModulA()).getMasterFormId()).findByPk(v.getIdDoklA());
    }

    public static WSValueObject getInstanceForObjectB(WSValueObject vazba, WSValueObjectBL<?> voBL) throws WSDaoException {
        VazbaDokl v = (VazbaDokl) vazba;
        return voBL.getVoBL(evidenceMapping(v.getModulB()).getMasterFormId()).findByPk(v.getIdDoklB());
    }

    /**
     * @return evidence, jejiz hlavni formular ma modul dokladu a value objekty dokladu
     */
    private static EvidenceTypeMapping evidenceMapping(String modul) {
        // The first matching mapping wins, in the iteration order of getMappings().values().
        for (EvidenceTypeMapping m : EvidenceTypeMapping.getMappings().values()) {
            WSFormInfo info = WSFormInfoSettings.getFormInfo(m.getMasterFormId());
            // A null module never matches, so it always ends in the exception below.
            if (modul != null && modul.equals(info.getModul()) && isDoklad(info.getVoClassName())) {
                return m;
            }
        }
        throw new IllegalArgumentException("Modul " + modul + " nema evidenci dokladu");
    }

    private static boolean isDoklad(String voClassName) {
        try {
            // A class name that cannot be loaded counts as not a document, so that mapping is
            // skipped.
            return voClassName != null && Doklad.class.isAssignableFrom(Class.forName(voClassName));
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
