package cz.talretro.service.dok;

import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSValueObjectBL;
import cz.talretro.service.dok.impl.TypDoklBLImpl;
import cz.talretro.vo.dok.Doklad;

/**
 * Business logika evidence dokladu (faktury, interni a obchodni doklady).
 */
public interface DokladBL {

    /**
     * @return business logika formulare, sdilena ve sluzbe dokladu
     */
    WSValueObjectBL<?> getVoBL(int formId);

    /**
     * @return modul dokladu evidence, napr. {@code FAV}
     */
    String getModulKey();

    /**
     * @return business logika typu dokladu modulu evidence
     */
    TypDoklBLImpl getTypDoklBL();

    /**
     * @param doklad doklad k uhrade
     * @param celkem {@code true} = castka celkem, jinak zbyvajici castka k uhrade
     * @return obsah QR kodu platby (QR Platba); {@code null}, kdyz doklad platbu neumoznuje
     */
    String getDokladQRCode(Doklad doklad, boolean celkem) throws WSBusinessException;
}
