package cz.talretro.service.dok.impl;

import cz.talretro.dao.WSDaoException;
import cz.talretro.service.WSBaseService;
import cz.talretro.service.WSFormInfo;
import cz.talretro.vo.dok.Bsp;
import cz.talretro.vo.dok.PolObch;

import java.util.ArrayList;
import java.util.List;

/**
 * Business logika obchodnich dokladu: nabidky, poptavky a objednavky podle modulu formulare.
 */
public class DoklObchBLImpl extends DokladBLImpl {

    private static final int FORM_SKLAD = 7020;

    public DoklObchBLImpl(WSBaseService baseService, WSFormInfo formInfo) {
        super(baseService, formInfo);
    }

    /**
     * @return business logika polozek dokladu modulu evidence
     */
    public PolDoklBLImpl getPolDoklBL() {
        return (PolDoklBLImpl) getVoBL(findFormId(PolObch.class.getName(), getModulKey(), getFormInfo().getId()));
    }

    /**
     * @return sklady firmy
     */
    @SuppressWarnings("unchecked")
    public ArrayList<Bsp> readSklady() throws WSDaoException {
        return new ArrayList<>((List<Bsp>) getVoBL(FORM_SKLAD).readAll());
    }
}
