package cz.talretro.api.objednani;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

/**
 * Objednani vybranych polozek objednavek prijatych u jednoho dodavatele (element
 * {@code objednaniPolozek}):
 * <pre>
 * objednaniPolozek
 *   typDokl, dodavatel
 *   polozkyObp
 *     polozka: id, mnozMj (bez mnozMj cele mnozstvi, 0 = neobjednavat)
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ObjednaniPolozek extends Objednani {

    private String dodavatel;

    /**
     * Initialised empty, so a document without the polozkyObp wrapper yields an empty list, not
     * null.
     */
    @XmlElementWrapper(name = "polozkyObp")
    @XmlElement(name = "polozka")
    private List<Polozka> polozkyObp = new ArrayList<>();

    /** Dodavatel (id nebo identifikator jako u importu). */
    public String getDodavatel() {
        return dodavatel;
    }

    public List<Polozka> getPolozkyObp() {
        return polozkyObp;
    }

    /**
     * Polozka objednavky prijate k objednani a objednavane mnozstvi v merne jednotce.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Polozka {

        private String id;
        /**
         * Boxed so that an absent element stays null, which means the whole quantity. 0 is a
         * different value and means do not order.
         */
        private Double mnozMj;

        /** Polozka objednavky prijate (id nebo identifikator jako u importu). */
        public String getId() {
            return id;
        }

        /** Objednavane mnozstvi, {@code null} pro cele mnozstvi. */
        public Double getMnozMj() {
            return mnozMj;
        }
    }
}
