/*
 * Persists one line of a saved monthly employer report in mpolpodanijmhz. It links the
 * HlavPodaniJmhz header to an employment header PracPomHlav and records the GUID that this
 * employment had in the submission. Lines are built with the three-argument constructor and have
 * no getters.
 */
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
 * Polozka ulozeneho podani JMHZ: pracovni pomer a jeho GUID v podani.
 */
@Entity
@Table(name = "mpolpodanijmhz")
@AttributeOverride(name = "id", column = @Column(name = "idpolpodanijmhz"))
public class PolPodaniJmhz extends WSAbstractValueObject {

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "idhlavpodanijmhz")
    private HlavPodaniJmhz hlavPodani;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "idpracpomhlav")
    private PracPomHlav pracPomHlav;

    @Column(name = "guid")
    private String guid;

    /**
     * JPA uses this constructor to create rows that it reads from the table.
     */
    public PolPodaniJmhz() {
    }

    /**
     * Neither association declares a cascade, so hlavPodani and pracPomHlav must already be
     * managed or persisted entities when this line is persisted.
     */
    public PolPodaniJmhz(HlavPodaniJmhz hlavPodani, PracPomHlav pracPomHlav, String guid) {
        this.hlavPodani = hlavPodani;
        this.pracPomHlav = pracPomHlav;
        this.guid = guid;
    }
}
