package cz.talretro.vo.dok;

import cz.talretro.vo.WSAbstractValueObject;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import org.hibernate.annotations.Immutable;

/**
 * Castka faktury v jedne sazbe DPH (zaklad, DPH a celkem v mene faktury), ze ktere lze odecist
 * zalohy. Radek se pocita z faktury; mapovani popisuje jeho vlastnosti, tabulka zustava prazdna.
 * Id je poradi sazby.
 */
@Entity
@Immutable
@Table(name = "dcastkykodpoctu")
@AttributeOverride(name = "id", column = @Column(name = "idcastkykodpoctu"))
public class CastkyKOdpoctu extends WSAbstractValueObject {

    @Column(name = "typszbdphk")
    private String typSzbDphK;
    @Column(name = "szbdph")
    private double szbDph;
    @Column(name = "zaklad")
    private double zaklad;
    @Column(name = "dph")
    private double dph;
    @Column(name = "celkem")
    private double celkem;

    protected CastkyKOdpoctu() {
    }

    /**
     * id is the order of the VAT rate, not a database key. Amounts are stored as given, with no
     * check that zaklad + dph equals celkem.
     */
    public CastkyKOdpoctu(int id, String typSzbDphK, double szbDph, double zaklad, double dph, double celkem) {
        setId(id);
        this.typSzbDphK = typSzbDphK;
        this.szbDph = szbDph;
        this.zaklad = zaklad;
        this.dph = dph;
        this.celkem = celkem;
    }

    public String getTypSzbDphK() {
        return typSzbDphK;
    }

    public double getSzbDph() {
        return szbDph;
    }

    public double getZaklad() {
        return zaklad;
    }

    public double getDph() {
        return dph;
    }

    public double getCelkem() {
        return celkem;
    }
}
