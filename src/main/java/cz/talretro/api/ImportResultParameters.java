package cz.talretro.api;

import java.util.Collection;
import java.util.Collections;

/**
 * Co se ma vypsat ve vysledku importu: detail a relace zapsanych zaznamu a zahrnute vnorene
 * objekty ({@code includes}).
 */
public class ImportResultParameters {

    /** Vysledek bez zvlastnich parametru: vychozi detail, zadne relace ani includes. */
    public static final ImportResultParameters EMPTY = new ImportResultParameters(new DetailParameters(),
            Collections.<String>emptyList());

    /**
     * EMPTY is one shared object; anything that changes its DetailParameters changes it for every
     * user of EMPTY.
     */
    private final DetailParameters detailParameters;
    /**
     * EMPTY holds Collections.emptyList, which throws on add.
     */
    private final Collection<String> includes;

    public ImportResultParameters(DetailParameters detailParameters, Collection<String> includes) {
        this.detailParameters = detailParameters;
        this.includes = includes;
    }

    public DetailParameters getDetailParameters() {
        return detailParameters;
    }

    public Collection<String> getIncludes() {
        return includes;
    }
}
