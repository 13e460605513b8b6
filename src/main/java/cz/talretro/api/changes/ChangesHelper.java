package cz.talretro.api.changes;

import cz.talretro.api.EvidenceType;

import java.util.Set;

/**
 * The change log of the current company: its global version, pages of changes, switching it on
 * and off and the stored position of the changes watcher.
 */
public interface ChangesHelper {

    long getCurrentGlobalVersion();

    /**
     * sinceVersion and changesCount are boxed, so either may be passed as null.
     */
    ChangeList listChanges(Long sinceVersion, Integer changesCount, Set<EvidenceType> onlyEvidenceTypes);

    boolean isChangelogEnabled();

    void enableChangelog();

    void disableChangelog();

    long lastWatcherProcessedVersion();

    /**
     * Stores the version the watcher has finished, which lastWatcherProcessedVersion reads back.
     */
    void watcherProcessedVersion(long version);
}
