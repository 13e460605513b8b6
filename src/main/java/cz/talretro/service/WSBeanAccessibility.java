package cz.talretro.service;

import cz.talretro.vo.WSValueObject;

/**
 * Pristupnost vlastnosti jednoho zaznamu: zaznam a business logika jeho evidence, podle ktere se
 * pri sestaveni informaci pro formular zaznamu rozhoduje, co lze menit.
 */
public class WSBeanAccessibility {

    private final WSValueObject vo;
    private final WSValueObjectBL<?> voBL;

    /**
     * @param vo zaznam
     * @param voBL business logika evidence zaznamu
     */
    public WSBeanAccessibility(WSValueObject vo, WSValueObjectBL<?> voBL) {
        // Both references are stored as given, and neither is checked for null here.
        this.vo = vo;
        this.voBL = voBL;
    }
}
