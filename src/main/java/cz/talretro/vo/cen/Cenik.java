package cz.talretro.vo.cen;

import cz.talretro.vo.skl.Rezervace;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

/**
 * Polozka ceniku (zbozi nebo sluzba) s baleními a rezervacemi.
 */
@Entity
@Table(name = "ccenik")
@AttributeOverride(name = "id", column = @Column(name = "idcenik"))
public class Cenik extends CenikAbstract<Cenik> {

    /**
     * Inverse of Baleni.cenik. The set is lazy, so iterating it needs an open session.
     */
    @OneToMany(mappedBy = "cenik")
    private Set<Baleni> baleni = new HashSet<>();

    @OneToMany(mappedBy = "cenik")
    private Set<Rezervace> rezervace = new HashSet<>();

    /** U polozky se eviduji vyrobni cisla. */
    @Column(name = "evidvyrcis", nullable = false)
    private boolean evidVyrCis;

    public Set<Rezervace> getRezervace() {
        return rezervace;
    }

    public boolean isEvidVyrCis() {
        return evidVyrCis;
    }

    /**
     * @param id id baleni
     * @return baleni tohoto ceniku s danym id; {@code null}, kdyz takove neni
     */
    public Baleni getBaleni(Integer id) {
        // A null id matches nothing. Without this check, unboxing in the loop would throw
        // NullPointerException.
        if (id == null) {
            return null;
        }
        for (Baleni b : baleni) {
            // The Integer is unboxed, so ids compare by value, not by reference.
            if (b.getId() == id) {
                return b;
            }
        }
        return null;
    }

    /** Nakupni cena. */
    @Column(name = "nakupcena", precision = 19, scale = 4)
    private BigDecimal nakupCena;

    /** Prirazka k nakupni cene v procentech. */
    @Column(name = "proczakl", precision = 19, scale = 4)
    private BigDecimal procZakl;

    /** Zakladni prodejni cena bez DPH. */
    @Column(name = "cenazakl", precision = 19, scale = 4)
    private BigDecimal cenaZakl;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "idskupzboz")
    private SkupZboz skupZboz;

    public BigDecimal getNakupCena() {
        return nakupCena;
    }

    public BigDecimal getProcZakl() {
        return procZakl;
    }

    public void setProcZakl(BigDecimal procZakl) {
        this.procZakl = procZakl;
    }

    public BigDecimal getCenaZakl() {
        return cenaZakl;
    }

    public void setCenaZakl(BigDecimal cenaZakl) {
        this.cenaZakl = cenaZakl;
    }
}
