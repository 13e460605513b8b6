package cz.talretro.vo.mzdy;

import java.util.Calendar;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * Mzda zamestnance za mesic: obdobi, pracovni pomer, hruba mzda, vymerovaci zaklady a pojistne
 * socialniho a zdravotniho pojisteni, odpracovane hodiny, cas vypoctu (nevypoctena mzda ho nema) a
 * e-mail, na ktery se posila vyplatni paska.
 */
@Entity
@Table(name = "maktualmzdy")
@AttributeOverride(name = "id", column = @Column(name = "idaktualmzdy"))
public class AktualMzdy extends MzdaAbstract {

    /**
     * The employee is loaded lazily, as is pracPom.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "idosobahlav")
    private OsobaHlav osoba;

    @Column(name = "rok", nullable = false)
    private int rok;

    /**
     * A plain int with no range check in the mapping. Rok and mesic together identify the period.
     */
    @Column(name = "mesic", nullable = false)
    private int mesic;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "idpracpom")
    private PracPom pracPom;

    /**
     * A TIMESTAMP, so it keeps the time of calculation. Test it for null to tell an uncalculated
     * wage.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "datumvypocet")
    private Calendar datumVypocet;

    @Column(name = "email")
    private String email;

    public OsobaHlav getOsoba() {
        return osoba;
    }

    public int getRok() {
        return rok;
    }

    public int getMesic() {
        return mesic;
    }

    public Calendar getDatumVypocet() {
        return datumVypocet;
    }

    public String getEmail() {
        return email;
    }

    /**
     * @return adresa, na kterou se vyplatni paska posila (e-mail zamestnance)
     */
    public String getEmailForSending() {
        // Returns the same value as getEmail, null included, with no fallback address.
        return email;
    }
}
