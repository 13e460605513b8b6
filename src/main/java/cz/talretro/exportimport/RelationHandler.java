package cz.talretro.exportimport;

import cz.talretro.WSProject;
import cz.talretro.api.Evidence;
import cz.talretro.api.RequestArgs;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSValueObjectBL;
import cz.talretro.stapler.export.DataWriter;
import cz.talretro.vo.WSValueObject;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Obsluha relaci (podrizenych evidenci), ktere exporter zapisuje ke kazdemu zaznamu podle
 * parametru pozadavku.
 */
public interface RelationHandler {

    /**
     * @param origExporter exporter zaznamu
     * @param bl business logika zaznamu
     * @param parent zaznam
     * @param alreadyExportedSets jmena kolekci, ktere exporter uz zapsal (napr. polozky)
     * @return relace, ktere se k zaznamu zapisi
     */
    Collection<Evidence> getRelations(XmlExporter origExporter, WSValueObjectBL<? extends WSValueObject> bl,
            WSValueObject parent, Set<String> alreadyExportedSets) throws WSBusinessException;

    /**
     * @return parametry pozadavku, pro ktery se relace zapisuji
     */
    RequestArgs getRequestArgs();

    /**
     * @return business logika evidence relace
     */
    WSValueObjectBL getVoBL(Evidence relation) throws WSBusinessException;

    /**
     * Zapise zaznamy relace {@code relation} zaznamu {@code parent}.
     */
    void write(XmlExporter origExporter, WSProject project, DataWriter writer, WSValueObject parent,
            Evidence relation) throws WSBusinessException, IOException;

    /**
     * @return zda byla kolekce {@code collectionName} (nebo jeji alias) vyzadana jako relace
     */
    boolean containsRelation(WSValueObjectBL<? extends WSValueObject> bl, String collectionName);
}
