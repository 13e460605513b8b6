package cz.talretro.dao.query;

/**
 * Razeni podle vlastnosti objektu, na ktery vede vazba (cizi klic) value objektu, napr. adresar
 * faktury podle nazvu: {@code new WSFkOrder("firma", "nazev", true)}. Cesta k vlastnosti je
 * {@code firma.nazev}; resolver cest ma vazbu pripojit vnejsim spojenim (left join), aby se
 * zaznamy bez vazby z vysledku neztratily.
 */
public class WSFkOrder extends WSOrder {

    private final String fkPropertyName;

    public WSFkOrder(String fkPropertyName, String propertyName, boolean ascending) {
        // The sort path joins both names with a dot, so ("firma", "nazev", true) sorts by
        // firma.nazev ascending; the relation name is also kept on its own.
        super(fkPropertyName + "." + propertyName, ascending);
        this.fkPropertyName = fkPropertyName;
    }

    public String getFkPropertyName() {
        return fkPropertyName;
    }
}
