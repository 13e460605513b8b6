/*
 * Maps each pair of database table and module to an evidence type, and each evidence type back to
 * its table key, for the change-tracking code. Both maps are built lazily on the first lookup from
 * the registered evidence mappings: each mapping's master form info gives a VO class, and
 * Hibernate's class mapping for that class gives the table name. Lookups by tag name bypass the
 * maps. Keys that resolve to no evidence are remembered, so each one is warned about once and can
 * be listed later.
 */
package cz.talretro.server.changes;

import cz.talretro.api.EvidenceType;
import cz.talretro.dao.WSHibernateUtil;
import cz.talretro.service.EvidenceTypeMapping;
import cz.talretro.service.WSFormInfo;
import cz.talretro.service.WSFormInfoSettings;
import cz.talretro.vo.WSModulable;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.log4j.Logger;

/**
 * Mapování tabulek (v kombinaci s modulem) na číselníky evidencí (dle {@link EvidenceType})
 * a jejich vazba na formuláře.
 */
final class ChangesMapping {

    private static final Logger LOG = Logger.getLogger(ChangesMapping.class);

    /**
     * Null until initMapping runs; it is then replaced as a whole by a read-only map and never
     * changed again.
     */
    private Map<TableKey, EvidenceType> mapping;
    private Map<EvidenceType, TableKey> reverseMapping;
    /**
     * Records every key whose lookup found nothing, so the warning for that key is logged once.
     * getUnknownTables returns a copy.
     */
    private ConcurrentMap<TableKey, Boolean> reportedUnknowns = new ConcurrentHashMap<>();

    /**
     * Fills local maps and assigns the fields only after the loop ends. If two mappings produce
     * the same key or evidence type, the later put replaces the earlier entry.
     */
    private synchronized void initMapping() {
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("initMapping(): %s", Thread.currentThread()));
        }

        Map<TableKey, EvidenceType> mapping = new HashMap<>();
        Map<EvidenceType, TableKey> reverseMapping = new HashMap<>();
        WSHibernateUtil hibernateUtil = WSHibernateUtil.getDefaultHibernateUtil();

        for (EvidenceTypeMapping etm : EvidenceTypeMapping.getMappings().values()) {
            final int formId = etm.getMasterFormId();
            final EvidenceType evidenceType = etm.getEvidenceType();

            // vynechání příkazů k inkasu
            if (evidenceType.equals(EvidenceType.PRIKAZ_K_INKASU)
                    || evidenceType.equals(EvidenceType.PRIKAZ_K_INKASU_POLOZKA)) {
                continue;
            }

            WSFormInfo formInfo = WSFormInfoSettings.getFormInfo(formId);
            if (formInfo == null) {
                LOG.error("formInfo is null, " + formId);
                continue;
            }
            formInfo.getBlClassName();
            String voClassName = formInfo.getVoClassName();

            // Null keeps the module out of the key for non-modular VO classes. A modular form
            // without a module gets "" instead. TableKey turns that into a "modul is null"
            // condition, while null means any module.
            String modul = null;
            try {
                Class<?> voClass = Class.forName(voClassName);

                if (WSModulable.class.isAssignableFrom(voClass)) {
                    modul = formInfo.getModul();
                    if (modul == null) {
                        modul = "";
                    }
                }

            } catch (ClassNotFoundException e) {
                LOG.warn(String.format("Evidence %s skipped: BL or VO class '%s' not found", evidenceType.name(), e.getMessage()), e);
            }

            Map<String, String> classMapping = hibernateUtil.getClassMapping(voClassName);
            if (classMapping == null) {
                LOG.warn(String.format("Evidence %s skipped: VO class '%s' isn't mapped by Hibernate", evidenceType.name(), voClassName));
                continue;
            }

            // The table name is the "entity" entry of the Hibernate class mapping.
            String tableName = classMapping.get("entity");
            TableKey tableKey = new TableKey(tableName, modul);

            mapping.put(tableKey, evidenceType);
            reverseMapping.put(evidenceType, tableKey);
        }

        this.mapping = Collections.unmodifiableMap(mapping);
        this.reverseMapping = Collections.unmodifiableMap(reverseMapping);
    }

    /**
     * Vrací objekt definující korespondujíčí typ evidence dané tabulky a modulu nebo NULL, pokud taková
     * souvislost neexistuje.
     */
    EvidenceType getEvidenceType(String evidenceTagName, String tabulka, String modul) {

        // When a tag name is given, the result of the tag lookup is returned as it is, even if
        // that result is null. The table and module are used only when no tag name is given or
        // when the tag lookup throws.
        if (evidenceTagName != null) {
            try {
                return EvidenceTypeMapping.getEvidenceTypeForTagName(evidenceTagName);
            } catch (NullPointerException e) {
                LOG.warn(e.getMessage());
            }
        }

        // The first lookup builds both maps.
        if (mapping == null) {
            initMapping();
        }
        TableKey tableKey = new TableKey(tabulka, modul);

        EvidenceType result = mapping.get(tableKey);

        if (result == null && !reportedUnknowns.containsKey(tableKey)) {
            reportedUnknowns.put(tableKey, Boolean.TRUE);
            LOG.warn("Unknown evidence for " + tableKey);
        }

        return result;
    }

    /**
     * Returns null for evidence types with no entry, including the two collection-order types that
     * initMapping skips.
     */
    TableKey getTableKey(EvidenceType evidenceType) {
        if (reverseMapping == null) {
            initMapping();
        }
        return reverseMapping.get(evidenceType);
    }

    /**
     * A null set gives an immutable empty set. Evidence types that share a table key collapse into
     * one entry.
     */
    Set<TableKey> getTableKeys(Set<EvidenceType> evidenceTypes) {
        if (evidenceTypes == null) {
            return Collections.emptySet();
        }

        Set<TableKey> keys = new HashSet<>(evidenceTypes.size());

        for (EvidenceType evidType : evidenceTypes) {
            keys.add(getTableKey(evidType));
        }

        return keys;
    }

    public Set<TableKey> getUnknownTables() {
        return new HashSet<>(reportedUnknowns.keySet());
    }
}
