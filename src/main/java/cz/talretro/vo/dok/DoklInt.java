package cz.talretro.vo.dok;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.AttributeOverride;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;

/**
 * Interni doklad, banka, pokladna, skladovy pohyb nebo vzajemny zapocet podle sloupce {@code modul}.
 */
@Entity
@Table(name = "ddoklint")
@AttributeOverride(name = "id", column = @Column(name = "iddoklint"))
public class DoklInt extends DokladAbstract {

    /** Uhrada je cela sparovana s uhrazenymi doklady. */
    @Column(name = "sparovano", nullable = false)
    private boolean sparovano;

    /** Bankovni ucet nebo pokladna pohybu. */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "idbsp")
    private Bsp bsp;

    /**
     * This side owns the rows in ddoklintuhrazene; changes to this set are what get saved as the
     * invoices this payment settles.
     */
    @ManyToMany
    @JoinTable(name = "ddoklintuhrazene", joinColumns = @JoinColumn(name = "iddoklint"), inverseJoinColumns = @JoinColumn(name = "iddoklfak"))
    private Set<DoklFak> uhrazeneDoklFak = new HashSet<>();

    /** Castka dokladu v mene dokladu. */
    @Column(name = "sumcelkem", nullable = false)
    private double sumCelkem;

    @Column(name = "varsym")
    private String varSym;

    public String getVarSym() {
        return varSym;
    }

    public double getSumCelkem() {
        return sumCelkem;
    }

    public Bsp getBsp() {
        return bsp;
    }

    /**
     * A stored flag; it is not computed from uhrazeneDoklFak.
     */
    public boolean isSparovano() {
        return sparovano;
    }

    public Set<DoklFak> getUhrazeneDoklFak() {
        return uhrazeneDoklFak;
    }

    /** Polozky dokladu v jejich poradi; smazou se s dokladem. */
    @OneToMany(mappedBy = "doklInt", cascade = CascadeType.REMOVE)
    @OrderBy("cisRad")
    private List<PolDokl> polozkyDokladu = new ArrayList<>();

    /**
     * Loaded ordered by cisRad. Only removal cascades, so new PolDokl rows have to be persisted on
     * their own.
     */
    public List<PolDokl> getPolozkyDokladu() {
        return polozkyDokladu;
    }
}
