package cz.talretro.vo;

/**
 * A document that can be reported to the electronic registration of sales (EET).
 */
public interface WSEetable {

    /**
     * @return key of the EET type of the document, e.g. {@code eetTyp.anoBezny}
     */
    String getEetTypK();
}
