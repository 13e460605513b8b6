package cz.talretro.api.objednani;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

/**
 * Zbozi potrebne pro vyrobu na jednom skladu (element {@code zboziProVyrobu}). Vypis zbozi pro
 * vyrobu plni cenik, sklad, stavy mnozstvi a navrzene mnozstvi {@code objednat}; pri objednani
 * se posila zpet cenik, sklad a mnozstvi {@code objednat} nebo baleni {@code objednatBaleni}.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ZboziProVyrobu {

    private String cenik;
    private String sklad;
    private Double mnozstviSkl;
    private Double mjObjednat;
    private Double mjObjednano;
    private Double mjRezervovano;
    private Double sklMinimum;
    /**
     * The fields are boxed so that a value missing from the XML stays null instead of becoming 0.
     * For example, an absent objednat means no quantity was given, while 0.0 is a given quantity
     * of zero.
     */
    private Double objednat;

    @XmlElementWrapper(name = "objednatBaleni")
    @XmlElement(name = "baleni")
    private List<Baleni> objednatBaleni;

    /**
     * No-argument constructor that JAXB uses to create instances while unmarshalling. It leaves
     * every field null.
     */
    protected ZboziProVyrobu() {
    }

    /**
     * @param cenik         cenik (identifikator jako u importu)
     * @param sklad         sklad (identifikator jako u importu)
     * @param mnozstviSkl   mnozstvi na sklade
     * @param mjObjednat    mnozstvi k objednani
     * @param mjObjednano   mnozstvi uz objednane
     * @param mjRezervovano mnozstvi rezervovane
     * @param sklMinimum    skladove minimum
     * @param objednat      navrzene mnozstvi k objednani
     */
    public ZboziProVyrobu(String cenik, String sklad, Double mnozstviSkl, Double mjObjednat, Double mjObjednano,
                          Double mjRezervovano, Double sklMinimum, Double objednat) {
        this.cenik = cenik;
        this.sklad = sklad;
        this.mnozstviSkl = mnozstviSkl;
        this.mjObjednat = mjObjednat;
        this.mjObjednano = mjObjednano;
        this.mjRezervovano = mjRezervovano;
        this.sklMinimum = sklMinimum;
        this.objednat = objednat;
    }

    public String getCenik() {
        return cenik;
    }

    public String getSklad() {
        return sklad;
    }

    /** Objednavane mnozstvi v merne jednotce, {@code null} kdyz neni uvedeno. */
    public Double getObjednat() {
        return objednat;
    }

    /** Objednavana baleni, {@code null} kdyz nejsou uvedena. */
    public List<Baleni> getObjednatBaleni() {
        return objednatBaleni;
    }

    /**
     * Baleni z ceniku a pocet objednavanych baleni.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Baleni {

        private Integer id;
        private Double mnozMj;

        /** Id baleni v ceniku. */
        public Integer getId() {
            return id;
        }

        /** Pocet objednavanych baleni. */
        public Double getMnozMj() {
            return mnozMj;
        }
    }
}
