package cz.talretro.vo.mzdy;

import cz.talretro.vo.WSAbstractValueObject;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * Ulozene podani jednotneho mesicniho hlaseni zamestnavatele (JMHZ): obdobi a identifikator
 * (GUID) podani.
 */
@Entity
@Table(name = "mhlavpodanijmhz")
@AttributeOverride(name = "id", column = @Column(name = "idhlavpodanijmhz"))
public class HlavPodaniJmhz extends WSAbstractValueObject {

    @Column(name = "rok")
    private Integer rok;

    @Column(name = "mesic")
    private Integer mesic;

    @Column(name = "guid")
    private String guid;

    public Integer getRok() {
        return rok;
    }

    public Integer getMesic() {
        return mesic;
    }

    public String getGuid() {
        return guid;
    }
}
