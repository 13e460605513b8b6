/*
 * Immutable pair of switches for building the monthly employer report. Callers set them on a
 * Builder, whose fields start false, and build() copies them into a new options object that
 * JmhzDataHelper.createVykazMh reads.
 */
package cz.talretro.reports;

/**
 * Volby sestaveni vykazu JMHZ: vynechat kontrolu vstupnich udaju a kontroly vuci udajum pro CSSZ.
 */
public final class JmhzBuildOptions {

    /**
     * When true, createVykazMh accepts employment records without a person instead of failing.
     */
    private final boolean skipInputValidation;
    /**
     * When true, a missing or blank OSSZ variable symbol does not stop the build.
     */
    private final boolean skipSpChecks;

    private JmhzBuildOptions(boolean skipInputValidation, boolean skipSpChecks) {
        this.skipInputValidation = skipInputValidation;
        this.skipSpChecks = skipSpChecks;
    }

    public static Builder builder() {
        return new Builder();
    }

    public boolean isSkipInputValidation() {
        return skipInputValidation;
    }

    public boolean isSkipSpChecks() {
        return skipSpChecks;
    }

    /** Sestavovac voleb. */
    public static final class Builder {
        private boolean skipInputValidation;
        private boolean skipSpChecks;

        public Builder skipInputValidation(boolean skip) {
            skipInputValidation = skip;
            return this;
        }

        public Builder skipSpChecks(boolean skip) {
            skipSpChecks = skip;
            return this;
        }

        public JmhzBuildOptions build() {
            return new JmhzBuildOptions(skipInputValidation, skipSpChecks);
        }
    }
}
