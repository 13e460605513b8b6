package cz.talretro.api;

/**
 * Samostatna prehledova nebo reportovaci evidence, ktera nema vlastni zaznamy.
 */
public interface VirtualEvidence {

    /**
     * @return id formulare, podle ktereho se overuji prava k evidenci
     */
    int getFormId();
}
