package cz.talretro.service.exporter;

import cz.talretro.WSProject;
import cz.talretro.exportimport.RelationHandler;
import cz.talretro.exportimport.XmlExporter;
import cz.talretro.service.WSFormInfo;
import cz.talretro.service.WSFormInfoSettings;
import cz.talretro.service.WSValueObjectBL;
import cz.talretro.service.dok.impl.DokladBLImpl;
import cz.talretro.service.edi.EDIExporter;

/**
 * Vytvari exportery evidenci.
 */
public final class ExporterFactory {

    private ExporterFactory() {
    }

    /**
     * @param formId formular evidence
     * @param project projekt uzivatele
     * @param relationHandler relace zapisovane k zaznamum; null bez relaci
     */
    public static XmlExporter createXmlExporter(int formId, WSProject project, RelationHandler relationHandler) {
        WSFormInfo formInfo = WSFormInfoSettings.getFormInfo(formId);
        String blClass = formInfo != null ? formInfo.getBlClassName() : null;
        try {
            // Missing form info or a missing class name leads to the generic exporter. Only
            // subclasses of DokladBLImpl get the document exporter.
            if (blClass != null && DokladBLImpl.class.isAssignableFrom(Class.forName(blClass))) {
                return new DokladXmlExporter(formId, project, relationHandler);
            }
        } catch (ClassNotFoundException e) {
            // the form is served by the generic business logic (WSBaseService), so it is no document
        }
        return new XmlExporter(formId, project, relationHandler);
    }

    /**
     * @return exporter EDI pro evidenci dokladu, jejiz modul zpravy EDI vysila; jinak null
     */
    public static EDIExporter createEDIExporter(WSValueObjectBL<?> voBL) {
        // A document business logic can still give null here, when its module sends no EDI
        // message.
        return voBL instanceof DokladBLImpl ? EDIExporter.forBL((DokladBLImpl) voBL) : null;
    }
}
