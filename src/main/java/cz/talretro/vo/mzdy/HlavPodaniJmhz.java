/*
 * Persists the header of one saved monthly employer report in mhlavpodanijmhz: the year, month,
 * GUID, submission type, fill-in date and the XML text that was sent. Code that creates a report
 * uses the six-argument constructor, and JPA uses the empty one when loading. PolPodaniJmhz rows
 * point back to this header through idhlavpodanijmhz. Only the year, month and GUID can be read
 * back through getters.
 */
package cz.talretro.vo.mzdy;

import cz.talretro.vo.WSAbstractValueObject;

import java.util.Calendar;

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

    /** Typ podani, napr. {@code typPodaniMh.R}. */
    @Column(name = "typpodanik")
    private String typPodaniK;

    @Column(name = "datvyplneni")
    private Calendar datVyplneni;

    /** Odeslane XML podani. */
    @Column(name = "xml", columnDefinition = "text")
    private String xml;

    /**
     * JPA needs this constructor to create the entity before it sets the fields from the row.
     */
    public HlavPodaniJmhz() {
    }

    /**
     * rok and mesic arrive as primitive int and are autoboxed into the Integer fields, so a record
     * built here never has a null period, though rows loaded from the table can.
     */
    public HlavPodaniJmhz(int rok, int mesic, String guid, String typPodaniK, Calendar datVyplneni, String xml) {
        this.rok = rok;
        this.mesic = mesic;
        this.guid = guid;
        this.typPodaniK = typPodaniK;
        this.datVyplneni = datVyplneni;
        this.xml = xml;
    }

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
