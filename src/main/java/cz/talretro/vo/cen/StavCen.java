/*
 * Maps a price-list state row of cstavcen to a unique code and to the price lists that carry that
 * state.
 */
package cz.talretro.vo.cen;

import cz.talretro.vo.WSAbstractValueObject;
import cz.talretro.vo.WSKodable;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.ManyToMany;
import javax.persistence.Table;

/**
 * Stav ceniku (napr. vyprodej, novinka) prirazeny polozkam ceniku.
 */
@Entity
@Table(name = "cstavcen")
@AttributeOverride(name = "id", column = @Column(name = "idstavcen"))
public class StavCen extends WSAbstractValueObject implements WSKodable {

    @Column(name = "kod", unique = true)
    private String kod;

    /**
     * This is the inverse side of the join table owned by the price-list field stavyCeniku, so
     * changes made only to this set are not written to the database.
     */
    @ManyToMany(mappedBy = "stavyCeniku")
    private Set<Cenik> ceniky = new HashSet<>();

    @Override
    public String getKod() {
        return kod;
    }
}
