package cz.talretro.service.mzdy.impl;

import cz.talretro.dao.WSDaoException;
import cz.talretro.service.WSBaseService;
import cz.talretro.service.WSFormInfo;
import cz.talretro.service.impl.UctoBLImpl;
import cz.talretro.vo.mzdy.AktualMzdy;

import java.util.List;

/**
 * Business logika aktualnich mezd (vypoctenych mezd zamestnancu za mesic).
 */
public class AktualMzdyBLImpl extends UctoBLImpl<AktualMzdy> {

    public AktualMzdyBLImpl(WSBaseService baseService, WSFormInfo formInfo) {
        super(baseService, formInfo);
    }

    /**
     * Vsechny mzdy podle filtru; seznam bez typu, protoze se predava dal jako zaznamy
     * {@code WSIdable} (automaticke odesilani).
     */
    @Override
    @SuppressWarnings({"rawtypes", "unchecked"})
    public List readAll() throws WSDaoException {
        // This only delegates; the override exists to declare the raw List type.
        return super.readAll();
    }
}
