package cz.talretro.service.exporter;

import cz.talretro.WSProject;
import cz.talretro.exportimport.RelationHandler;
import cz.talretro.exportimport.XmlExporter;
import cz.talretro.service.WSBLFactory;
import cz.talretro.service.WSValueObjectBL;
import cz.talretro.service.dok.impl.DokladBLImpl;

/**
 * Exporter evidence dokladu: polozky dokladu zapisuje pod jmenem kolekce polozek jeho modulu.
 */
public class DokladXmlExporter extends XmlExporter {

    private final WSProject project;

    public DokladXmlExporter(int formId, WSProject project, RelationHandler relationHandler) {
        super(formId, project, relationHandler);
        this.project = project;
    }

    /**
     * @return jmeno kolekce polozek dokladu (napr. {@code polozkyFaktury})
     */
    public String getPolozkyDokladuPropertyName() {
        // A new business logic is created on each call and closed by try-with-resources. The cast
        // relies on ExporterFactory creating this exporter only for forms whose business logic is
        // a DokladBLImpl.
        try (WSValueObjectBL<?> bl = WSBLFactory.createBL(getFormId(), project)) {
            return ((DokladBLImpl) bl).getPolozkyDokladuPropertyName();
        }
    }
}
