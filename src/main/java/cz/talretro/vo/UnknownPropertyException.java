package cz.talretro.vo;

import cz.talretro.service.WSBusinessException;

/**
 * Pozadavek odkazuje na vlastnost, kterou objekt evidence nema (napr. v razeni nebo v souctech).
 */
public class UnknownPropertyException extends WSBusinessException {

    private static final long serialVersionUID = 1L;

    public UnknownPropertyException(String propertyName) {
        // The name is quoted exactly as the request gave it.
        super("Neznámá vlastnost '" + propertyName + "'.");
    }
}
