package cz.talretro.api;

/**
 * Vytvari kontext pozadavku pro daneho prihlaseneho uzivatele.
 */
public interface RequestContextProvider {

    /**
     * Creates a context for the user. The caller must call close() on it when done.
     */
    RequestContext getRequestContext(UserContext userContext);
}
