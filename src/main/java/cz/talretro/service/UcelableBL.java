package cz.talretro.service;

import cz.talretro.api.FieldType;

import java.util.Map;

/**
 * Business logika evidence s osobnimi udaji, jejichz zpracovani omezuji ucely (GDPR).
 */
public interface UcelableBL {

    /**
     * @return vlastnosti s osobnimi udaji a druh udaje v kazde z nich
     */
    Map<String, FieldType> getGdprRestrictedFields();

    /**
     * @return zda evidence ucely vede a GDPR je zapnuto
     */
    boolean isUcelableAndGdprEnabled();

    /**
     * @return formular ucelu
     */
    int getUcelFormId();
}
