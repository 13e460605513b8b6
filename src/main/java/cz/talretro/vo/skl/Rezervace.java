/*
 * Maps a reservation row of srezervace that joins one price-list item to one firm from the address
 * book, with its key in idrezervace. The class has no accessors, so its two lazy links are
 * reachable only through the mapping.
 */
package cz.talretro.vo.skl;

import cz.talretro.vo.WSAbstractValueObject;
import cz.talretro.vo.adr.Adresar;
import cz.talretro.vo.cen.Cenik;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * Rezervace polozky ceniku pro firmu.
 */
@Entity
@Table(name = "srezervace")
@AttributeOverride(name = "id", column = @Column(name = "idrezervace"))
public class Rezervace extends WSAbstractValueObject {

    /**
     * The join column is nullable by default, so a reservation row may have no price-list item.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "idcenik")
    private Cenik cenik;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "idfirma")
    private Adresar firma;
}
