/*
 * Describes one evidence for the evidence list and the metadata in final fields. The constructor
 * passes the fields shared by all descriptors to the base class and keeps the value-object, bean,
 * database, filter and lookup details itself. The getters return these details unchanged.
 */
package cz.talretro.api;

import java.util.Set;

/**
 * Popis evidence ({@link EvidenceType}) v seznamu evidencí a v metadatech: k společnému popisu
 * přidává údaje o value objektu a jeho business logice.
 */
public class EvidenceDescriptor extends AbstractEvidenceDescriptor {

    private final EvidenceKind evidenceKind;
    private final String beanKey;
    /**
     * Both sets, this one and findByCodeProperties, are kept by reference without copying, so
     * later changes made through the constructor's arguments show through the getters.
     */
    private final Set<String> langBeanNames;
    private final String voClassName;
    private final boolean extIdSupported;
    private final String dbName;
    private final String filter;
    private final Set<String> findByCodeProperties;

    public EvidenceDescriptor(EvidenceType evidenceType, String nazev, ImportStatus importStatus,
            EvidenceKind evidenceKind, String code, String beanKey, Set<String> langBeanNames, String voClassName,
            boolean extIdSupported, String dbName, String filter, String translationKey, boolean evidenceAccess,
            Set<String> findByCodeProperties) {
        // Type, name, import status, code, translation key and access flag go to the shared base
        // class; the remaining arguments are stored here.
        super(evidenceType, nazev, importStatus, code, translationKey, evidenceAccess);
        this.evidenceKind = evidenceKind;
        this.beanKey = beanKey;
        this.langBeanNames = langBeanNames;
        this.voClassName = voClassName;
        this.extIdSupported = extIdSupported;
        this.dbName = dbName;
        this.filter = filter;
        this.findByCodeProperties = findByCodeProperties;
    }

    @Override
    public EvidenceType getEvidenceType() {
        // Narrows the base type; the constructor always hands super an EvidenceType, and this cast
        // relies on that.
        return (EvidenceType) super.getEvidenceType();
    }

    @Override
    public EvidenceKind getEvidenceKind() {
        return evidenceKind;
    }

    public String getBeanKey() {
        return beanKey;
    }

    /**
     * Jména jazykových klíčů beanu; null, když se nepočítala.
     */
    public Set<String> getLangBeanNames() {
        return langBeanNames;
    }

    public String getVoClassName() {
        return voClassName;
    }

    public boolean isExtIdSupported() {
        return extIdSupported;
    }

    public String getDbName() {
        return dbName;
    }

    /**
     * SQL podmínka filtrů evidence; null bez filtru.
     */
    public String getFilter() {
        return filter;
    }

    public Set<String> getFindByCodeProperties() {
        return findByCodeProperties;
    }
}
