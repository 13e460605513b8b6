package cz.talretro.api;

import cz.talretro.service.WSBusinessException;

/**
 * Polozky nelze zpracovat, protoze nepatri do ucetniho obdobi dokladu (napr. skladove karty mimo
 * obdobi inventury).
 */
public class PolozkyMimoUcetniObdobiException extends WSBusinessException {

    /**
     * Throwable is Serializable; keep this value unless the serialized form changes.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The count is not checked, so zero or a negative value is stored as given.
     */
    private final int pocetPolozek;

    /**
     * @param pocetPolozek pocet polozek mimo ucetni obdobi
     */
    public PolozkyMimoUcetniObdobiException(String message, int pocetPolozek) {
        super(message);
        this.pocetPolozek = pocetPolozek;
    }

    public int getPocetPolozek() {
        return pocetPolozek;
    }
}
