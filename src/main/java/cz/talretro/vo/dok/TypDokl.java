package cz.talretro.vo.dok;

import cz.talretro.vo.WSAbstractValueObject;
import cz.talretro.vo.WSKodable;
import cz.talretro.vo.WSModulable;
import cz.talretro.vo.ucto.TypUcOp;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * Typ dokladu modulu: kod, druh dokladu ({@code typDokladu.*}), smer pohybu,
 * dokladove rady pro prijem a vydej a popis akce ctecky carovych kodu.
 */
@Entity
@Table(name = "dtypdokl")
@AttributeOverride(name = "id", column = @Column(name = "idtypdokl"))
public class TypDokl extends WSAbstractValueObject implements WSKodable, WSModulable {

    /**
     * No unique constraint in the mapping, unlike StavDoklObchCis.kod.
     */
    @Column(name = "kod")
    private String kod;

    /** Modul dokladu, napr. {@code FAV}. */
    @Column(name = "modul")
    private String modul;

    /** Druh dokladu, napr. {@code typDokladu.zdd}. */
    @Column(name = "typdoklk")
    private String typDoklK;

    /** Smer pohybu ({@code typPohybu.prijem} / {@code typPohybu.vydej}); {@code null} = oba. */
    @Column(name = "typpohybuk")
    private String typPohybuK;

    /**
     * Not nullable, so every type is explicitly accounting or not.
     */
    @Column(name = "ucetni", nullable = false)
    private boolean ucetni;

    /**
     * One series for receipts; radaVydej serves issues. The mapping lets either be null.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "idradaprijem")
    private Rada radaPrijem;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "idradavydej")
    private Rada radaVydej;

    /** Typ se nabizi ctecce carovych kodu. */
    @Column(name = "eanakcenahrat", nullable = false)
    private boolean eanAkceNahrat;

    /** Popis akce, kterou typ nabizi ctecce carovych kodu. */
    @Column(name = "eanakcepopis")
    private String eanAkcePopis;

    /** Predpis zauctovani dokladu typu, ktere vlastni predpis nemaji. */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "idtypucop")
    private TypUcOp typUcOp;

    public TypUcOp getTypUcOp() {
        return typUcOp;
    }

    @Override
    public String getKod() {
        return kod;
    }

    public String getModul() {
        return modul;
    }

    public String getTypDoklK() {
        return typDoklK;
    }

    /**
     * Null means both directions, so a check for one direction must also accept null.
     */
    public String getTypPohybuK() {
        return typPohybuK;
    }

    public boolean isUcetni() {
        return ucetni;
    }

    public Rada getRadaPrijem() {
        return radaPrijem;
    }

    public Rada getRadaVydej() {
        return radaVydej;
    }

    /**
     * When false, eanAkcePopis is not offered even if it is filled.
     */
    public boolean isEanAkceNahrat() {
        return eanAkceNahrat;
    }

    public String getEanAkcePopis() {
        return eanAkcePopis;
    }
}
