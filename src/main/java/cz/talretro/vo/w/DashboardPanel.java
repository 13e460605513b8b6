/*
 * JPA entity for a dashboard panel in table wdashboardpanel. It holds a unique code, the owning
 * user, a public flag and the form code whose data it shows, all read through getters.
 */
package cz.talretro.vo.w;

import cz.talretro.vo.WSAbstractValueObject;
import cz.talretro.vo.WSKodable;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * Panel nastenky.
 */
@Entity
@Table(name = "wdashboardpanel")
@AttributeOverride(name = "id", column = @Column(name = "iddashboardpanel"))
public class DashboardPanel extends WSAbstractValueObject implements WSKodable {

    /**
     * Unique code returned by getKod. The database rejects a second row with the same value.
     */
    @Column(name = "kod", unique = true)
    private String kod;

    /** Vlastnik panelu. */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "iduzivatel")
    private Uzivatel uzivatel;

    /** Panel vidi vsichni uzivatele firmy, ne jen vlastnik. */
    @Column(name = "verejny", nullable = false)
    private boolean verejny;

    /** Kod formulare, jehoz data panel ukazuje. */
    @Column(name = "formcode")
    private String formCode;

    /**
     * Lazy link: this may return an uninitialized proxy, or null when iduzivatel is empty.
     */
    public Uzivatel getUzivatel() {
        return uzivatel;
    }

    /**
     * A primitive boolean with nullable = false. It defaults to false on a new object, so a panel
     * stays limited to its owner until this is set.
     */
    public boolean isVerejny() {
        return verejny;
    }

    public String getFormCode() {
        return formCode;
    }

    @Override
    public String getKod() {
        return kod;
    }
}
