package cz.talretro.vo.skl;

import cz.talretro.vo.WSAbstractValueObject;
import cz.talretro.vo.cen.Cenik;
import cz.talretro.vo.dok.Bsp;
import cz.talretro.vo.nast.UcetniObdobi;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * Skladova karta: polozka ceniku na skladu v ucetnim obdobi.
 */
@Entity
@Table(name = "sskladkarta")
@AttributeOverride(name = "id", column = @Column(name = "idskladkarta"))
public class SkladKarta extends WSAbstractValueObject {

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "idcenik")
    private Cenik cenik;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "idsklad")
    private Bsp sklad;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "iducetobdobi")
    private UcetniObdobi ucetObdobi;

    public Cenik getCenik() {
        return cenik;
    }

    public Bsp getSklad() {
        return sklad;
    }

    public UcetniObdobi getUcetObdobi() {
        return ucetObdobi;
    }
}
