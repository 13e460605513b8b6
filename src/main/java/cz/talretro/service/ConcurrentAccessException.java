package cz.talretro.service;

/**
 * Operaci nelze spustit, protoze soubezne bezi jina operace, se kterou se nesmi prekryvat.
 */
public class ConcurrentAccessException extends WSBusinessException {

    /**
     * The explicit serial version keeps the serialized form stable across recompilation.
     */
    private static final long serialVersionUID = 1L;

    public ConcurrentAccessException(String message) {
        super(message);
    }
}
