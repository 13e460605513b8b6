package cz.talretro.api.objednani;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Objednani zbozi pro vyrobu u jednoho dodavatele (element {@code objednaniProVyrobu}): typ
 * dokladu, dodavatel a objednavane zbozi, kazde jako element {@code zboziProVyrobu}.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ObjednaniProVyrobu extends Objednani {

    private String dodavatel;

    /**
     * There is no wrapper element: each zboziProVyrobu element sits directly under
     * objednaniProVyrobu. The list stays empty, not null, when there are none.
     */
    private List<ZboziProVyrobu> zboziProVyrobu = new ArrayList<>();

    /** Dodavatel (id nebo identifikator jako u importu). */
    public String getDodavatel() {
        return dodavatel;
    }

    public List<ZboziProVyrobu> getZboziProVyrobu() {
        return zboziProVyrobu;
    }
}
