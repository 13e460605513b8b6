/*
 * Imports records of the document evidence: an XmlImporter narrowed to DokladBLImpl and
 * DokladAbstract, adding no behaviour of its own.
 */
package cz.talretro.service.importer;

import cz.talretro.exportimport.ImportContext;
import cz.talretro.exportimport.XmlImporter;
import cz.talretro.service.dok.impl.DokladBLImpl;
import cz.talretro.vo.dok.DokladAbstract;

/**
 * Importer evidence dokladu.
 */
public class DokladXmlImporter extends XmlImporter<DokladAbstract> {

    public DokladXmlImporter(DokladBLImpl voBL, ImportContext ctx, boolean set, boolean transactional) {
        super(voBL, ctx, set, transactional);
    }
}
