package cz.talretro.api.objednani;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Vstupni XML objednani: korenovy element {@code talretro} s elementy
 * {@code objednaniPolozek}, {@code objednaniHromadne} nebo {@code objednaniProVyrobu}.
 *
 * @param <T> druh objednani
 */
@XmlRootElement(name = "talretro")
@XmlAccessorType(XmlAccessType.FIELD)
public class ObjednaniWrapper<T extends Objednani> {

    /**
     * The element name selects the class, so one document may mix kinds. Because of erasure, with
     * a concrete T an element of another kind still lands in the list and fails only when it is
     * read as T.
     */
    @XmlElements({
            @XmlElement(name = "objednaniPolozek", type = ObjednaniPolozek.class),
            @XmlElement(name = "objednaniHromadne", type = ObjednaniHromadne.class),
            @XmlElement(name = "objednaniProVyrobu", type = ObjednaniProVyrobu.class)
    })
    private List<T> objednani = new ArrayList<>();

    /** Objednani v poradi dokumentu. */
    public List<T> getObjednani() {
        return objednani;
    }
}
