package cz.talretro.vo.dok;

import java.time.Instant;

import cz.talretro.vo.WSAbstractValueObject;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import org.hibernate.annotations.Immutable;

/**
 * Stav odeslane elektronicke faktury u brany elektronicke fakturace. Radek se cte z brany;
 * mapovani popisuje jeho vlastnosti, tabulka zustava prazdna. Id je id faktury.
 */
@Entity
@Immutable
@Table(name = "defakturastav")
@AttributeOverride(name = "id", column = @Column(name = "idefakturastav"))
public class EFakturaStav extends WSAbstractValueObject {

    @Column(name = "stav")
    private String stav;
    /**
     * doruceno and dorucenoDne are passed separately; the constructor does not derive one from the
     * other.
     */
    @Column(name = "doruceno")
    private boolean doruceno;
    @Column(name = "nahlasenodani")
    private boolean nahlasenoDani;
    /**
     * Instants are points in time, unlike the date-only Calendar columns of the documents.
     */
    @Column(name = "odeslano")
    private Instant odeslano;
    @Column(name = "dorucenodne")
    private Instant dorucenoDne;
    @Column(name = "chyby")
    private String chyby;

    protected EFakturaStav() {
    }

    public EFakturaStav(int id, String stav, boolean doruceno, boolean nahlasenoDani, Instant odeslano,
            Instant dorucenoDne, String chyby) {
        setId(id);
        this.stav = stav;
        this.doruceno = doruceno;
        this.nahlasenoDani = nahlasenoDani;
        this.odeslano = odeslano;
        this.dorucenoDne = dorucenoDne;
        this.chyby = chyby;
    }

    /**
     * @return co s chybnou fakturou delat (oprava, opravny doklad, podpora); {@code null} bez chyby
     */
    public String getStav() {
        return stav;
    }

    public boolean isDoruceno() {
        return doruceno;
    }

    public boolean isNahlasenoDani() {
        return nahlasenoDani;
    }

    public Instant getOdeslano() {
        return odeslano;
    }

    public Instant getDorucenoDne() {
        return dorucenoDne;
    }

    public String getChyby() {
        return chyby;
    }
}
