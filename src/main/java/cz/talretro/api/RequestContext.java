package cz.talretro.api;

/**
 * Kontext jednoho pozadavku uzivatele ve firme. Po skonceni pozadavku se musi zavolat
 * {@link #close()}, ktere uvolni sluzby otevrene behem pozadavku.
 */
public interface RequestContext {

    UserContext getUserContext();

    CompanyContext getCompanyContext();

    /**
     * Call when the request ends, also after a failure, so the services it opened are released.
     */
    void close();
}
