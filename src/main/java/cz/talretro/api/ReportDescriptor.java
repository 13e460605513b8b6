package cz.talretro.api;

import java.util.Collection;
import java.util.List;

/**
 * A report (print form) of an evidence as the API lists it: its id for the URL, localized name
 * and description with their translation keys, flags, the VAT states it is meant for and the
 * languages it can be printed in. Built by {@link ApiHelper#createReportDescriptor}.
 */
public class ReportDescriptor {

    /** A language of a report: its code and its name. */
    public static class ReportLanguage {

        public final String code;
        public final String name;

        public ReportLanguage(String code, String name) {
            this.code = code;
            this.name = name;
        }
    }

    public final String id;
    public final String name;
    public final String nameTranslationKey;
    public final String description;
    public final String descriptionTranslationKey;
    public final boolean isDefault;
    /**
     * Kept as text, not as a number.
     */
    public final String preselectedCount;
    public final boolean extensible;
    public final boolean summed;
    public final String reportDescription;
    public final String sumCode;
    public final String reportCode;
    public final String autoPrintName;
    public final Collection<String> statCodes;
    /** Languages of the report; a helper may narrow them to the ones it supports. */
    public List<ReportLanguage> languages;

    /**
     * Package-private, so descriptors come from ApiHelper#createReportDescriptor in this package.
     */
    ReportDescriptor(String id, String name, String nameTranslationKey, String description,
            String descriptionTranslationKey, boolean isDefault, String preselectedCount, boolean extensible,
            boolean summed, String reportDescription, String sumCode, String reportCode, String autoPrintName,
            Collection<String> statCodes, List<ReportLanguage> languages) {
        // Collections are kept by reference. Only languages can later be replaced, because it is
        // the one non-final field.
        this.id = id;
        this.name = name;
        this.nameTranslationKey = nameTranslationKey;
        this.description = description;
        this.descriptionTranslationKey = descriptionTranslationKey;
        this.isDefault = isDefault;
        this.preselectedCount = preselectedCount;
        this.extensible = extensible;
        this.summed = summed;
        this.reportDescription = reportDescription;
        this.sumCode = sumCode;
        this.reportCode = reportCode;
        this.autoPrintName = autoPrintName;
        this.statCodes = statCodes;
        this.languages = languages;
    }

    /** Codes of the states the report is for; "ALL" stands for every state. */
    public Collection<String> getStatCodes() {
        // Returns the stored collection itself, so a caller's changes show in this descriptor.
        return statCodes;
    }
}
