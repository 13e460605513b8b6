package cz.talretro.service.dok.impl;

import cz.talretro.dao.WSDaoException;
import cz.talretro.service.UctoProject;
import cz.talretro.service.WSBaseService;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSFormInfo;
import cz.talretro.vo.dok.Bsp;
import cz.talretro.vo.dok.DoklFak;
import cz.talretro.vo.dok.DoklInt;

import java.util.Calendar;
import java.util.Set;

import org.hibernate.Hibernate;

/**
 * Business logika internich dokladu: interni doklady, banka, pokladna, skladove pohyby a
 * vzajemne zapocty podle modulu formulare.
 */
public class DoklIntBLImpl extends DokladBLImpl {

    public DoklIntBLImpl(WSBaseService baseService, WSFormInfo formInfo) {
        super(baseService, formInfo);
    }

    @Override
    public DoklInt findByPk(int id) throws WSDaoException {
        return (DoklInt) super.findByPk(id);
    }

    /**
     * @return business logika bankovnich uctu, pokladen nebo skladu modulu evidence
     */
    public BspBLImpl getBspBL() {
        int formId = findFormId(Bsp.class.getName(), getModulKey(), getFormInfo().getId());
        return (BspBLImpl) getVoBL(formId != -1 ? formId : findFormId(Bsp.class.getName(), null, getFormInfo().getId()));
    }

    /**
     * @return doklad je v cizi mene (jine nez mene legislativy firmy)
     */
    public boolean isCiziMena(DoklFak doklad) {
        return doklad.getMena() != null && !tuzemskaMena(getCurrentLegislationCountryCode()).equals(doklad.getMena().getKod());
    }

    /**
     * @return firma je ke dni platcem DPH (podle nastaveni platneho ke dni)
     */
    public boolean isPlatceDph(Calendar den) throws WSBusinessException {
        return ((UctoProject) getProject()).getNastaveni(den != null ? den : Calendar.getInstance()).isPlatceDph();
    }

    /**
     * @return firma je ke dni vystaveni dokladu platcem DPH
     */
    public boolean isPlatceDph(DoklInt doklad) throws WSBusinessException {
        return isPlatceDph(doklad.getDatVyst());
    }

    /**
     * Nacte faktury, ktere doklad uhrazuje.
     */
    public Set<DoklFak> loadSparovaneFakturyUhradou(DoklInt doklad) throws WSDaoException {
        Hibernate.initialize(doklad.getUhrazeneDoklFak());
        return doklad.getUhrazeneDoklFak();
    }

    /**
     * @return kod domaci meny legislativy ({@code SK} = euro, jinak koruna ceska)
     */
    static String tuzemskaMena(String legislativa) {
        return "SK".equals(legislativa) ? "EUR" : "CZK";
    }
}
