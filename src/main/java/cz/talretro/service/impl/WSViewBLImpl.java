package cz.talretro.service.impl;

import cz.talretro.dao.WSDaoException;
import cz.talretro.dao.WSObjectNotFoundException;
import cz.talretro.dao.query.WSFilters;
import cz.talretro.dao.query.WSFilters.WSFilter;
import cz.talretro.service.WSBaseService;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSFormInfo;
import cz.talretro.service.WSValueObjectBL;
import cz.talretro.service.WSViewBL;
import cz.talretro.vo.WSValueObject;
import cz.talretro.vo.WSViewVo;

/**
 * Business logika pohledu: radky pohledu ukazuji zaznamy hlavni evidence (formular
 * {@link #getMasterBeanFormId()}); vlastnost {@link #getMasterBeanPropertyName()} radku odkazuje na
 * hlavni value objekt. Bez vlastnosti maji radek a hlavni objekt stejne id.
 *
 * @param <T> trida radku pohledu
 */
public class WSViewBLImpl<T extends WSViewVo> extends WSValueObjectBLImpl<T> implements WSViewBL {

    private final int masterBeanFormId;
    private final String masterBeanPropertyName;

    /**
     * @param masterBeanFormId formular hlavni evidence; -1, kdyz pohled hlavni evidenci nema
     * @param masterBeanPropertyName vlastnost radku s hlavnim objektem; {@code null} = stejne id
     */
    public WSViewBLImpl(WSBaseService baseService, WSFormInfo formInfo, int masterBeanFormId,
            String masterBeanPropertyName) {
        super(baseService, formInfo);
        this.masterBeanFormId = masterBeanFormId;
        this.masterBeanPropertyName = masterBeanPropertyName;
    }

    public int getMasterBeanFormId() {
        return masterBeanFormId;
    }

    public String getMasterBeanPropertyName() {
        return masterBeanPropertyName;
    }

    /**
     * @return business logika hlavni evidence, sdilena ve sluzbe; null, kdyz pohled hlavni
     *         evidenci nema
     */
    public WSValueObjectBL<?> getMasterBeanVoBL() {
        return masterBeanFormId != -1 ? getVoBL(masterBeanFormId) : null;
    }

    /**
     * Dokonci parametry vypisu pred ctenim: textove hodnoty filtru upravi podle validacniho
     * nastaveni vlastnosti pohledu (velka/mala pismena).
     */
    public void finalizeParameters() {
        // Only the secondary filters are adjusted; with none set, nothing happens.
        WSFilter secondary = getSecondaryFilters();
        if (secondary != null) {
            WSFilters.applyValSettingsToFilter(secondary, this);
        }
    }

    @Override
    public Class<? extends WSValueObject> getMasterVoClass() {
        // -1 means the view has no master evidence, so the view's own value object class takes its
        // place.
        return masterBeanFormId != -1 ? getMasterBeanVoBL().getVoClass() : getVoClass();
    }

    @Override
    public WSValueObject convertToVo(WSViewVo viewVo) throws WSDaoException {
        if (masterBeanPropertyName != null) {
            // With a property the row already carries the master object, so nothing is read from
            // storage; the value of that property must be a value object.
            return (WSValueObject) viewVo.getValue(masterBeanPropertyName);
        }
        if (masterBeanFormId == -1) {
            return findByPkStrict(viewVo.getId());
        }
        return getMasterBeanVoBL().findByPkStrict(viewVo.getId());
    }

    @Override
    public WSViewVo convertToViewVo(WSValueObject vo) throws WSBusinessException {
        if (masterBeanPropertyName != null) {
            // The reverse lookup filters rows on the master's id through the property path; only
            // the first matching row is returned, and no match is reported as not found.
            T row = findFirstTO(WSFilters.eq(masterBeanPropertyName + ".id", vo.getId()));
            if (row == null) {
                throw new WSObjectNotFoundException(vo.getId(), getVoClassName());
            }
            return row;
        }
        // Without a property, the row and the master object share an id.
        return findByPkStrict(vo.getId());
    }
}
