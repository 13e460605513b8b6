package cz.talretro.vo.dok;

import cz.talretro.vo.WSAbstractValueObject;

/**
 * Zaloha (zalohova faktura nebo zalohovy danovy doklad), kterou lze odecist z faktury, s
 * castkami, ktere z ni lze jeste odecist. Radek se pocita, v databazi neni.
 */
public class ZalohaKOdpoctu extends WSAbstractValueObject {

    private DoklFak zaloha;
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

    public void setCastkyOdpocet(Double[] castkyOdpocet) {
        this.castkyOdpocet = castkyOdpocet;
    }
}
