/*
 * Declares the JPA mapped superclass for price-list entities, so its columns live in each
 * subclass's own table. It holds a unique code, a lazily loaded primary supplier and two owning
 * many-to-many links, one to price levels and one to price-list states, each through a join table
 * keyed by idcenik. The getters return the mapped sets themselves, so adding or removing elements
 * changes the persisted association.
 */
package cz.talretro.vo.cen;

import cz.talretro.vo.WSAbstractValueObject;
import cz.talretro.vo.WSKodable;
import cz.talretro.vo.adr.Adresar;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.MappedSuperclass;

/**
 * Spolecny zaklad polozky ceniku a jejiho pohledu: kod, primarni dodavatel, cenove hladiny a
 * stavy ceniku.
 *
 * @param <T> konkretni trida ceniku
 */
@MappedSuperclass
public abstract class CenikAbstract<T extends CenikAbstract<T>> extends WSAbstractValueObject implements WSKodable {

    @Column(name = "kod", unique = true)
    private String kod;

    /** Primarni dodavatel. */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "iddodavatel")
    private Adresar dodavatel;

    @ManyToMany
    @JoinTable(name = "ccenikcenhlad", joinColumns = @JoinColumn(name = "idcenik"), inverseJoinColumns = @JoinColumn(name = "idcenhlad"))
    private Set<CenHlad> cenHladiny = new HashSet<>();

    /**
     * StavCen.ceniky names this field in its mappedBy, so renaming it breaks that inverse mapping.
     */
    @ManyToMany
    @JoinTable(name = "ccenikstavcen", joinColumns = @JoinColumn(name = "idcenik"), inverseJoinColumns = @JoinColumn(name = "idstavcen"))
    private Set<StavCen> stavyCeniku = new HashSet<>();

    @Override
    public String getKod() {
        return kod;
    }

    public Adresar getDodavatel() {
        return dodavatel;
    }

    public Set<CenHlad> getCenHladiny() {
        return cenHladiny;
    }

    public Set<StavCen> getStavyCeniku() {
        return stavyCeniku;
    }
}
