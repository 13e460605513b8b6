package cz.talretro.vo;

import cz.talretro.service.WSFormInfo;

/**
 * Klic beanu spojeny s formularem, jehoz zaznamy bean popisuje.
 */
public class WSFormInfoBeanKey {

    /**
     * Only the form is held. equals is not overridden, so two keys are equal only when they are
     * the same instance.
     */
    private final WSFormInfo formInfo;

    /**
     * @param formInfo formular beanu
     */
    public WSFormInfoBeanKey(WSFormInfo formInfo) {
        this.formInfo = formInfo;
    }

    public WSFormInfo getFormInfo() {
        return formInfo;
    }
}
