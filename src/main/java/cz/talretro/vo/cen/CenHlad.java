/*
 * Maps a price level to table ccenhlad and lets code navigate to the price-list items, companies,
 * price groups and goods groups it applies to. All four collections are inverse sides, so their
 * relations are written from the other entity, not from here.
 */
package cz.talretro.vo.cen;

import cz.talretro.vo.WSAbstractValueObject;
import cz.talretro.vo.WSKodable;
import cz.talretro.vo.adr.Adresar;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.ManyToMany;
import javax.persistence.OneToMany;
import javax.persistence.Table;

/**
 * Cenova hladina s cenikem, firmami, cenikovymi skupinami a skupinami zbozi, pro ktere plati.
 */
@Entity
@Table(name = "ccenhlad")
@AttributeOverride(name = "id", column = @Column(name = "idcenhlad"))
public class CenHlad extends WSAbstractValueObject implements WSKodable {

    @Column(name = "kod", unique = true)
    private String kod;

    /**
     * Inverse of Cenik.cenHladiny. A Cenik added only to this set is not saved; the link must be
     * set on the Cenik side.
     */
    @ManyToMany(mappedBy = "cenHladiny")
    private Set<Cenik> ceniky = new HashSet<>();

    @ManyToMany(mappedBy = "cenHladiny")
    private Set<Adresar> firmy = new HashSet<>();

    /**
     * Inverse of SkupCen.cenHlad. The set lists the groups whose foreign key points to this level.
     */
    @OneToMany(mappedBy = "cenHlad")
    private Set<SkupCen> skupinyCen = new HashSet<>();

    @OneToMany(mappedBy = "cenHlad")
    private Set<SkupZboz> skupinyZbozi = new HashSet<>();

    @Override
    public String getKod() {
        return kod;
    }

    public Set<Cenik> getCeniky() {
        return ceniky;
    }

    public Set<Adresar> getFirmy() {
        return firmy;
    }

    public Set<SkupCen> getSkupinyCen() {
        return skupinyCen;
    }

    public Set<SkupZboz> getSkupinyZbozi() {
        return skupinyZbozi;
    }
}
