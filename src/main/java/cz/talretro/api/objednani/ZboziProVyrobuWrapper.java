/*
 * Wraps a list of goods for production so JAXB can write it as XML, each item a direct
 * zboziProVyrobu child of the talretro root.
 */
package cz.talretro.api.objednani;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Vypis zbozi pro vyrobu: korenovy element {@code talretro} s elementy {@code zboziProVyrobu}.
 */
@XmlRootElement(name = "talretro")
@XmlAccessorType(XmlAccessType.FIELD)
public class ZboziProVyrobuWrapper {

    @XmlElement(name = "zboziProVyrobu")
    private List<ZboziProVyrobu> zbozi = new ArrayList<>();

    /**
     * Empty constructor for JAXB, which needs one to create the object.
     */
    protected ZboziProVyrobuWrapper() {
    }

    public ZboziProVyrobuWrapper(List<ZboziProVyrobu> zbozi) {
        this.zbozi = zbozi;
    }
}
