package cz.talretro.vo;

import cz.talretro.service.WSBusinessException;

import java.util.HashMap;
import java.util.Map;

/**
 * Slovnik nazvu: vnitrni (cesky) nazev vlastnosti nebo polozky ciselniku a jeho nazev v API
 * (anglicky). Preklad tam i zpet; neznamy text hlasi {@link #throwUnknownTextException(String)}.
 */
public class Dictionary {

    /**
     * Both maps are filled only through put, which keeps the two directions in step.
     */
    private final Map<String, String> czToEn = new HashMap<>();
    private final Map<String, String> enToCz = new HashMap<>();

    /** Zapise dvojici nazvu; novejsi dvojice nahradi starsi se stejnym nazvem. */
    public void put(String cz, String en) {
        czToEn.put(cz, en);
        enToCz.put(en, cz);
    }

    /** Prevezme vsechny dvojice druheho slovniku; pri shode nazvu vyhraje druhy slovnik. */
    public void insertAll(Dictionary other) {
        if (other != null) {
            // Goes through put so both directions are filled, with the other dictionary's pairs
            // winning.
            other.czToEn.forEach(this::put);
        }
    }

    /** Nazev v API pro vnitrni nazev. */
    public String translateToEn(String cz) throws WSBusinessException {
        String en = czToEn.get(cz);
        if (en == null) {
            // The base method always throws; a subclass that doesn't throw lets the text through
            // unchanged.
            throwUnknownTextException(cz);
            return cz;
        }
        return en;
    }

    /** Vnitrni nazev pro nazev v API. */
    public String translateToCz(String en) throws WSBusinessException {
        String cz = enToCz.get(en);
        if (cz == null) {
            // Same rule as translateToEn: an unknown name is either an exception or passed through
            // unchanged.
            throwUnknownTextException(en);
            return en;
        }
        return cz;
    }

    /**
     * Volano pro text, ktery slovnik nezna. Vychozi chovani je vyjimka; potomek muze nezname texty
     * tise propustit beze zmeny.
     */
    protected void throwUnknownTextException(final String translatedText) throws WSBusinessException {
        throw new WSBusinessException("Neznámý text slovníku: " + translatedText);
    }
}
