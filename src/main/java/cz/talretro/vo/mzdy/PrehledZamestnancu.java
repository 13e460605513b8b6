/*
 * A read-only Hibernate entity built on a subselect that groups maktualmzdy rows by person, year
 * and month and sums the six wage amounts that MzdaAbstract maps. The row id is the smallest
 * idaktualmzdy in the group, so each group keeps a distinct id. @Synchronize makes Hibernate flush
 * pending changes to maktualmzdy and mpracpom before it queries, and @Immutable makes it ignore
 * changes to loaded rows.
 */
package cz.talretro.vo.mzdy;

import cz.talretro.vo.WSViewVo;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

import org.hibernate.annotations.Immutable;
import org.hibernate.annotations.Subselect;
import org.hibernate.annotations.Synchronize;

/**
 * Radek prehledu zamestnancu (formular 58130, jen pro cteni): zamestnanec v mesici roku s pocty
 * jeho pracovnich pomeru trvajicich v mesici a soucty jeho mezd za mesic.
 */
@Entity
@Subselect("select min(m.idaktualmzdy) as idprehledzamestnancu, m.idosobahlav, m.rok, m.mesic,"
        + " (select count(*) from mpracpom pp where pp.idosobahlav = m.idosobahlav"
        + " and (pp.datnastup is null or pp.datnastup < make_date(m.rok, m.mesic, 1) + interval '1 month')"
        + " and (pp.datukonceni is null or pp.datukonceni >= make_date(m.rok, m.mesic, 1))) as pocetpracpom,"
        + " sum(m.hrubamzda) as hrubamzda, sum(m.vymzaklsoc) as vymzaklsoc, sum(m.vymzaklzdrav) as vymzaklzdrav,"
        + " sum(m.pojistnesoc) as pojistnesoc, sum(m.pojistnezdrav) as pojistnezdrav, sum(m.odprachodin) as odprachodin"
        + " from maktualmzdy m group by m.idosobahlav, m.rok, m.mesic")
@Synchronize({"maktualmzdy", "mpracpom"})
@AttributeOverride(name = "id", column = @Column(name = "idprehledzamestnancu"))
@Immutable
public class PrehledZamestnancu extends MzdaAbstract implements WSViewVo {

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "idosobahlav")
    private OsobaHlav osoba;

    // rok and mesic come from the grouped wage rows, and the subselect turns them into a month
    // window with make_date(rok, mesic, 1).
    @Column(name = "rok", nullable = false)
    private int rok;

    /** Mesic 1-12. */
    @Column(name = "mesic", nullable = false)
    private int mesic;

    // Counts the mpracpom rows of the person that overlap the month, so several period versions of
    // one employment each add one. Example: a row starting 2024-03-15 with no end counts for March
    // 2024 (15 March is before 1 April) but not for February, because 15 March is not before 1
    // March.
    @Column(name = "pocetpracpom", nullable = false)
    private int pocetPracPom;

    public OsobaHlav getOsoba() {
        return osoba;
    }

    public int getRok() {
        return rok;
    }

    public int getMesic() {
        return mesic;
    }
}
