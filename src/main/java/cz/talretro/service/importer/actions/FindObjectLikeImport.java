package cz.talretro.service.importer.actions;

import cz.talretro.dao.WSObjectNotFoundException;
import cz.talretro.dao.query.WSFilters;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSValueObjectBL;
import cz.talretro.vo.WSValueObject;

/**
 * Najde zaznam podle identifikatoru tak jako import: cislo je id, {@code code:KOD} kod zaznamu,
 * {@code ext:...} externi id. Nepredponovany text je kodem jen s {@link #withDefaultAsCode()}.
 *
 * @param <T> typ hledaneho zaznamu
 */
public class FindObjectLikeImport<T extends WSValueObject> {

    /** Predpona identifikatoru kodem. */
    public static final String CODE_PREFIX = "code:";
    /** Predpona externiho identifikatoru. */
    public static final String EXT_PREFIX = "ext:";

    private final WSValueObjectBL<T> voBL;
    private boolean throwIfNotFound;
    private boolean defaultAsCode;
    private boolean givenBL;
    private boolean ignoreDateValidity;
    private String idParamName;

    public FindObjectLikeImport(WSValueObjectBL<T> voBL) {
        this.voBL = voBL;
    }

    /** Nenalezeny zaznam je chybou ({@link WSObjectNotFoundException}) misto null. */
    public FindObjectLikeImport<T> throwExceptionIfNotFound() {
        this.throwIfNotFound = true;
        return this;
    }

    /** Jmeno parametru, ktery identifikator nesl; uvede se v chybovych hlaskach. */
    public FindObjectLikeImport<T> withIdParamName(String idParamName) {
        this.idParamName = idParamName;
        return this;
    }

    /** Text bez predpony je kod zaznamu. */
    public FindObjectLikeImport<T> withDefaultAsCode() {
        this.defaultAsCode = true;
        return this;
    }

    /**
     * Hleda presne v zadane business logice (s jejim aktualnim nastavenim filtru); jinak ve sdilene
     * business logice formulare.
     */
    public FindObjectLikeImport<T> forceGivenBL() {
        this.givenBL = true;
        return this;
    }

    /** Hleda i mezi zaznamy, ktere filtry business logiky (napr. platnost) vylucuji. */
    public FindObjectLikeImport<T> ignoreDateValidity() {
        this.ignoreDateValidity = true;
        return this;
    }

    /**
     * @param identifier identifikator zaznamu
     * @return nalezeny zaznam; null pro prazdny identifikator nebo nenalezeny zaznam (bez
     *         {@link #throwExceptionIfNotFound()})
     * @throws WSBusinessException neplatny identifikator, nenalezeny zaznam pri
     *             {@link #throwExceptionIfNotFound()}
     */
    @SuppressWarnings("unchecked")
    public T forString(String identifier) throws WSBusinessException {
        // Null or blank identifiers return null, even with throwExceptionIfNotFound.
        if (identifier == null || identifier.trim().isEmpty()) {
            return null;
        }
        String id = identifier.trim();
        // Without forceGivenBL, the lookup uses the BL fetched by this form's id, so filters set
        // on the given instance are not applied.
        WSValueObjectBL<T> bl = givenBL ? voBL : (WSValueObjectBL<T>) voBL.getVoBL(voBL.getFormInfo().getId());
        T vo;
        // Prefixes are tested before the number pattern, so "code:123" looks up the code "123",
        // not id 123.
        if (id.startsWith(CODE_PREFIX)) {
            vo = findByCode(bl, id.substring(CODE_PREFIX.length()));
        } else if (id.startsWith(EXT_PREFIX)) {
            // evidence externi identifikatory neuklada
            vo = null;
        } else if (id.matches("-?\\d+")) {
            // The pattern allows a leading minus and any number of digits. A value beyond int
            // range, such as "99999999999", makes parseInt throw NumberFormatException instead of
            // a business exception.
            vo = findById(bl, Integer.parseInt(id));
        } else if (defaultAsCode) {
            // This branch is reached only for text that has no prefix and is not numeric, so a
            // numeric code still needs the "code:" prefix.
            vo = findByCode(bl, id);
        } else {
            // The parameter-name placeholder is added to the message only when idParamName is set.
            throw new WSBusinessException(voBL.getMessage("neplatnyIdentifikator",
                    "Neplatný identifikátor '%p'" + (idParamName != null ? " parametru '%p'." : "."), id, idParamName));
        }
        // This also applies to "ext:" identifiers, which always resolve to null.
        if (vo == null && throwIfNotFound) {
            if (idParamName != null) {
                throw new WSObjectNotFoundException(id, voBL.getVoClassName(), "objektParametruNenalezen",
                        "Záznam '%p' zadaný parametrem '%p' nebyl nalezen.", id, idParamName);
            }
            throw new WSObjectNotFoundException(id, voBL.getVoClassName());
        }
        return vo;
    }

    private T findById(WSValueObjectBL<T> bl, int id) throws WSBusinessException {
        // findByPk ignores the BL filters. Otherwise the record must also pass getAllFilters, so a
        // record outside validity is not found.
        if (ignoreDateValidity) {
            return bl.findByPk(id);
        }
        return bl.findFirstTO(WSFilters.andSkipNulls(bl.getAllFilters(), WSFilters.eq("id", id)));
    }

    private T findByCode(WSValueObjectBL<T> bl, String code) throws WSBusinessException {
        // The code is matched under the BL filters only when kod is an active property. Otherwise
        // findByCode is used on its own.
        if (ignoreDateValidity || !bl.isActiveProperty("kod")) {
            return bl.findByCode(code);
        }
        return bl.findFirstTO(WSFilters.andSkipNulls(bl.getAllFilters(), WSFilters.eq("kod", code)));
    }
}
