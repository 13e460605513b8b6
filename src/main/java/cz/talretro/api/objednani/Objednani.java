package cz.talretro.api.objednani;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Spolecny zaklad pozadavku na objednani: typ dokladu vytvarenych objednavek
 * (id nebo identifikator jako u importu, napr. {@code code:OBV}).
 */
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class Objednani {

    /**
     * Filled directly by JAXB because access is by field. Stays null when the element is absent.
     */
    private String typDokl;

    public String getTypDokl() {
        return typDokl;
    }
}
