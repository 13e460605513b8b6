package cz.talretro.vo.dok;

import cz.talretro.vo.WSAbstractValueObject;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Immutable;

/**
 * Zaloha (zalohova faktura nebo zalohovy danovy doklad), kterou lze odecist z faktury, s
 * castkami, ktere z ni lze jeste odecist. Radek se pocita; mapovani popisuje jeho vlastnosti,
 * tabulka zustava prazdna.
 */
@Entity
@Immutable
@Table(name = "dzalohakodpoctu")
@AttributeOverride(name = "id", column = @Column(name = "idzalohakodpoctu"))
public class ZalohaKOdpoctu extends WSAbstractValueObject {

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "idzaloha")
    private DoklFak zaloha;
    @Column(name = "castkyodpocet")
    private Double[] castkyOdpocet;

    public DoklFak getZaloha() {
        return zaloha;
    }

    public void setZaloha(DoklFak zaloha) {
        this.zaloha = zaloha;
    }

    /**
     * @return castky k odpoctu: jedina castka u neucetni zalohy, jinak castky podle sazeb DPH
     */
    public Double[] getCastkyOdpocet() {
        return castkyOdpocet;
    }

    /**
     * Keeps the caller's array without copying it, so later changes to that array show here.
     */
    public void setCastkyOdpocet(Double[] castkyOdpocet) {
        this.castkyOdpocet = castkyOdpocet;
    }
}
