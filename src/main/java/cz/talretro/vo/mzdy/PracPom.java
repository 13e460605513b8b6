package cz.talretro.vo.mzdy;

import cz.talretro.vo.WSAbstractValueObject;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * Pracovni pomer zamestnance platny v obdobi; patri k hlavicce {@link PracPomHlav}.
 */
@Entity
@Table(name = "mpracpom")
@AttributeOverride(name = "id", column = @Column(name = "idpracpom"))
public class PracPom extends WSAbstractValueObject {

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "idosobahlav")
    private OsobaHlav osoba;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "idpracpomhlav")
    private PracPomHlav pracPomHlav;

    public OsobaHlav getOsoba() {
        return osoba;
    }

    public PracPomHlav getPracPomHlav() {
        return pracPomHlav;
    }
}
