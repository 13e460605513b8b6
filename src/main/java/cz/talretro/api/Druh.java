package cz.talretro.api;

import java.util.List;

/** A kind of a VAT return (regular, corrective, ...): its code, name and the fields it requires. */
public class Druh {

    public final String kod;
    public final String nazev;
    /** Fields that must be filled for this kind. */
    public final List<String> povinne;

    public Druh(String kod, String nazev, List<String> povinne) {
        this.kod = kod;
        this.nazev = nazev;
        // The list is stored as given. Final fixes only the reference, not the contents.
        this.povinne = povinne;
    }
}
