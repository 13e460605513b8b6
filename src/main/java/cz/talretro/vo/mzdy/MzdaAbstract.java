package cz.talretro.vo.mzdy;

import cz.talretro.vo.WSAbstractValueObject;

import javax.persistence.Column;
import javax.persistence.MappedSuperclass;

/**
 * Castky mzdy: hruba mzda, vymerovaci zaklady a pojistne socialniho a zdravotniho pojisteni a
 * odpracovane hodiny.
 */
@MappedSuperclass
public abstract class MzdaAbstract extends WSAbstractValueObject {

    /**
     * All six columns are non-null primitive doubles, so an unset amount reads as 0.0, never null.
     */
    @Column(name = "hrubamzda", nullable = false)
    private double hrubaMzda;

    @Column(name = "vymzaklsoc", nullable = false)
    private double vymZaklSoc;

    @Column(name = "vymzaklzdrav", nullable = false)
    private double vymZaklZdrav;

    @Column(name = "pojistnesoc", nullable = false)
    private double pojistneSoc;

    @Column(name = "pojistnezdrav", nullable = false)
    private double pojistneZdrav;

    @Column(name = "odprachodin", nullable = false)
    private double odpracHodin;

    /**
     * @return castky v poradi hruba mzda, vymerovaci zaklad socialniho a zdravotniho pojisteni,
     *         pojistne socialni a zdravotni, odpracovane hodiny
     */
    public double[] castky() {
        // The order must match JmhzVykaz.Polozka.MZDA, which names these values by index.
        // Reordering either one mislabels amounts in the report.
        return new double[] {hrubaMzda, vymZaklSoc, vymZaklZdrav, pojistneSoc, pojistneZdrav, odpracHodin};
    }
}
