package cz.talretro.api.objednani;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Hromadne objednani vsech polozek k objednani (element {@code objednaniHromadne}); kazda polozka
 * se objedna u primarniho dodavatele sveho ceniku.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ObjednaniHromadne extends Objednani {
}
