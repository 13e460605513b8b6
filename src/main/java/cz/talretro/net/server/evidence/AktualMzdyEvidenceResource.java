package cz.talretro.net.server.evidence;

import cz.talretro.api.AsyncEventParameters;

/**
 * REST side of the current wages evidence: the parameters of its automatic mail sending.
 */
public final class AktualMzdyEvidenceResource {

    /**
     * Holds nested types only and is never instantiated.
     */
    private AktualMzdyEvidenceResource() {
    }

    /**
     * Parameters of automatically mailing payslips: which wages and how they are grouped into
     * mails.
     */
    public static class AktualMzdyAsyncEventParameters implements AsyncEventParameters {

        /**
         * Both values are final, so the parameters cannot change after they are built.
         */
        private final String filter;
        private final boolean jedenMailPrijemci;

        /**
         * @param filter filter of the wages to send (as in the URL), or null for all
         * @param jedenMailPrijemci one mail per recipient with all its wages; false sends one
         *        mail per wage
         */
        public AktualMzdyAsyncEventParameters(String filter, boolean jedenMailPrijemci) {
            // A null filter means all wages.
            this.filter = filter;
            this.jedenMailPrijemci = jedenMailPrijemci;
        }

        public String getFilter() {
            return filter;
        }

        public boolean isJedenMailPrijemci() {
            return jedenMailPrijemci;
        }
    }
}
