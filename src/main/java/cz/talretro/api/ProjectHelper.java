package cz.talretro.api;

/**
 * Pristup k projektu uzivatele ve firme.
 */
public interface ProjectHelper {

    /**
     * Zahodi data, ktera si projekt drzi v cache, aby se pri dalsim pozadavku nacetla znovu.
     */
    void invalidateCache();
}
