package cz.talretro.api;

/**
 * Prehled obratu polozek.
 */
public interface ObratPolozkaViewEvidence {
    /**
     * Takes only the request context and returns nothing.
     */
    void initSql(RequestContext requestContext);
}
