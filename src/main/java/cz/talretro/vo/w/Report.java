/*
 * JPA entity for table wreport, with the inherited id in column idreport. It holds a report code,
 * a name, a description and the code of the form whose records it prints, plus a link to a Dotaz
 * through column iddotaz, all exposed through getters only.
 */
package cz.talretro.vo.w;

import cz.talretro.vo.WSAbstractValueObject;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * Tiskova sestava ulozena v databazi, pripadne k uzivatelskemu dotazu.
 */
@Entity
@Table(name = "wreport")
@AttributeOverride(name = "id", column = @Column(name = "idreport"))
public class Report extends WSAbstractValueObject {

    /**
     * Fetched lazily, so the Dotaz is read only when it is first used; a null iddotaz leaves the
     * link null.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "iddotaz")
    private Dotaz dotaz;

    /** Kod sestavy, jednoznacny v ramci formulare. */
    @Column(name = "kod")
    private String kod;

    @Column(name = "nazev")
    private String nazev;

    /** Kod formulare, jehoz zaznamy sestava tiskne. */
    @Column(name = "forminfocode")
    private String formInfoCode;

    @Column(name = "popis")
    private String popis;

    public String getKod() {
        return kod;
    }

    public String getNazev() {
        return nazev;
    }

    public String getFormInfoCode() {
        return formInfoCode;
    }

    public String getPopis() {
        return popis;
    }

    public Dotaz getDotaz() {
        return dotaz;
    }
}
