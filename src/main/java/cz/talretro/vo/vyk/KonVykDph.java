package cz.talretro.vo.vyk;

import cz.talretro.vo.WSAbstractValueObject;
import cz.talretro.vo.WSViewVo;
import cz.talretro.vo.adr.Stat;

import java.util.Calendar;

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
 * Radek kontrolniho hlaseni DPH (jen pro cteni): zaklad a dan polozek fakturacniho dokladu jedne
 * sazby DPH. Oddil hlaseni dava cleneni kontrolniho hlaseni dokladu, radek priznani cleneni DPH
 * dokladu ({@code 01-02}: prvni cislo pro zakladni sazbu, druhe pro snizene). Stat DPH je stat
 * legislativy posledniho nastaveni firmy.
 */
@Entity
@Subselect("select min(p.idpolfak) as idkonvykdph,"
        + " (select n.idstatlegislativa from unastaveni n order by n.platiod desc nulls last limit 1) as idstatdph,"
        + " coalesce(d.datduzp, d.datvyst) as datduzp, k.kod as oddil, split_part(c.kod, '-',"
        + " case when p.typszbdphk in ('typSzbDph.dphSniz', 'typSzbDph.dphSniz2') and strpos(c.kod, '-') > 0 then 2 else 1 end)"
        + " as radekpriznani, a.dic, coalesce(d.cisdosle, d.kod) as cisdokl, sum(p.sumzkl) as zaklad, sum(p.sumdph) as dan,"
        + " coalesce(c.kraceni, false) as kraceni from ddoklfak d join dpolfak p on p.iddoklfak = d.iddoklfak"
        + " left join uclendph c on c.idclendph = d.idclendph left join uclenkonvykdph k on k.idclenkonvykdph = d.idclenkonvykdph"
        + " left join aadresar a on a.idadresar = d.idfirma where not d.storno and (p.sumzkl <> 0 or p.sumdph <> 0)"
        + " and (c.kod is not null or k.kod is not null)"
        + " group by d.iddoklfak, p.typszbdphk, c.kod, c.kraceni, k.kod, a.dic")
@Synchronize({"ddoklfak", "dpolfak", "uclendph", "uclenkonvykdph", "aadresar", "unastaveni"})
@AttributeOverride(name = "id", column = @Column(name = "idkonvykdph"))
@Immutable
public class KonVykDph extends WSAbstractValueObject implements WSViewVo {

    /** Stat registrace k DPH, do jehoz hlaseni radek patri. */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "idstatdph")
    private Stat statDph;
    /** Datum uskutecneni zdanitelneho plneni. */
    @Column(name = "datduzp")
    private Calendar datDuzp;
    /** Oddil kontrolniho hlaseni (A1 ... B3); null = doklad se do hlaseni nezaradil. */
    @Column(name = "oddil")
    private String oddil;
    /** Radek priznani DPH, do ktereho se zaklad a dan pocitaji. */
    @Column(name = "radekpriznani")
    private String radekPriznani;
    // Partner's DIC. It is null when the document has no firm, because the address book is
    // left-joined.
    @Column(name = "dic")
    private String dic;
    /** Evidencni cislo dokladu. */
    @Column(name = "cisdokl")
    private String cisDokl;
    // Sum of the item bases of one document and one VAT rate. Storno documents are never included,
    // and neither are items whose base and tax are both zero.
    @Column(name = "zaklad", nullable = false)
    private double zaklad;
    // Sum of the item taxes, grouped the same way as the base.
    @Column(name = "dan", nullable = false)
    private double dan;
    /** Odpocet v kracene vysi (cleneni DPH s kracenim). */
    @Column(name = "kraceni", nullable = false)
    private boolean kraceni;

    // Used for loading. The id is the lowest item id of the group, so there is one row per
    // document, VAT rate and classification. The VAT country comes from the setting with the
    // latest validity start, with undated settings last, so all rows carry the same country.
    public KonVykDph() {
    }

    /** Souhrnny radek oddilu (bez dokladu). */
    public KonVykDph(String oddil, double zaklad, double dan) {
        // Date, DIC, document number and return line stay null, and kraceni stays false.
        this.oddil = oddil;
        this.zaklad = zaklad;
        this.dan = dan;
    }

    public Calendar getDatDuzp() {
        return datDuzp;
    }

    public String getOddil() {
        return oddil;
    }

    // A reduced rate takes the part after the dash, so code 01-02 gives 02 for a reduced rate and
    // 01 for the base rate. A code without a dash is returned whole. The value is null when the
    // document has only a control statement classification.
    public String getRadekPriznani() {
        return radekPriznani;
    }

    public String getDic() {
        return dic;
    }

    public String getCisDokl() {
        return cisDokl;
    }

    public double getZaklad() {
        return zaklad;
    }

    public double getDan() {
        return dan;
    }

    public boolean isKraceni() {
        return kraceni;
    }
}
