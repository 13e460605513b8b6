/*
 * Maps a row of mosoba holding a person's first name and surname, linked many-to-one to the
 * OsobaHlav header that carries the personal number. Several rows may point to one header, and
 * PracPomView takes the one with the highest idosoba for each header.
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
 * Osoba (zamestnanec) evidence mezd: udaje osoby s hlavickou {@link OsobaHlav} (osobnim cislem).
 */
@Entity
@Table(name = "mosoba")
@AttributeOverride(name = "id", column = @Column(name = "idosoba"))
public class Osoba extends WSAbstractValueObject {

    /**
     * This association is lazy, so the header loads only when it is accessed inside an open
     * persistence context.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "idosobahlav")
    private OsobaHlav osobaHlav;

    @Column(name = "jmeno")
    private String jmeno;

    @Column(name = "prijmeni")
    private String prijmeni;
}
