package cz.talretro.api;

import java.util.List;

/** Results of a batch of imported records together with the counts of the batch. */
public class ImportResultsStats {

    private final List<ImportResult> results;
    private final ImportStats importStats;

    /**
     * @param results     results of the records; the list can be added to
     * @param importStats counts of the batch, null when not counted
     */
    public ImportResultsStats(List<ImportResult> results, ImportStats importStats) {
        // The list is kept, not copied, so results added to it later show here.
        this.results = results;
        // May be null when the batch was not counted.
        this.importStats = importStats;
    }

    public List<ImportResult> getResults() {
        return results;
    }

    public ImportStats getImportStats() {
        return importStats;
    }
}
