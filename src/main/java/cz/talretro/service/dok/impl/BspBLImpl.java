package cz.talretro.service.dok.impl;

import cz.talretro.dao.WSDaoException;
import cz.talretro.dao.query.WSFilters;
import cz.talretro.service.UctoProject;
import cz.talretro.service.WSBaseService;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.w.impl.DoplnekBLImpl;
import cz.talretro.service.w.impl.ParamConstants;
import cz.talretro.service.WSFormInfo;
import cz.talretro.service.WSValidationException;
import cz.talretro.service.impl.UctoBLImpl;
import cz.talretro.vo.Modul;
import cz.talretro.vo.dok.Bsp;
import cz.talretro.vo.dok.DoklInt;
import cz.talretro.vo.nast.UcetniObdobi;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Business logika bankovnich uctu, pokladen a skladu (podle modulu formulare).
 */
public class BspBLImpl extends UctoBLImpl<Bsp> {

    /** Formular internich dokladu vsech modulu. */
    private static final int FORM_DOKL_INT = 30005;
    private static final List<String> BAN_POK = List.of("BAN", "POK");

    public BspBLImpl(WSBaseService baseService, WSFormInfo formInfo) {
        super(baseService, formInfo);
    }

    /**
     * @return modul evidence
     */
    public Modul getModul() {
        return Modul.of(getModulKey());
    }

    @Override
    public void validate(Bsp bsp) throws WSValidationException {
        super.validate(bsp);
    }

    /**
     * Doplni IBAN uctu, ktery ho nema, z cisla uctu a kodu banky (ucet v zemi legislativy firmy:
     * kod banky 4 cislice, predcisli 6 a cislo 10 cislic).
     *
     * @return IBAN byl doplnen
     */
    public boolean fillIbanIfMissing(Bsp ucet) {
        // Nothing is filled when a non-blank IBAN already exists, the account number is missing,
        // or the bank code is not exactly four digits.
        if (ucet.getIban() != null && !ucet.getIban().trim().isEmpty() || ucet.getBuc() == null
                || ucet.getSmerKod() == null || !ucet.getSmerKod().trim().matches("\\d{4}")) {
            return false;
        }
        // "19-123456789" gives prefix 19 and number 123456789. Without a dash the prefix is empty.
        String[] casti = ucet.getBuc().trim().split("-");
        String predcisli = casti.length > 1 ? casti[0] : "";
        String cislo = casti[casti.length - 1];
        // These limits also guarantee that pad never gets a negative repeat count.
        if (!predcisli.matches("\\d{0,6}") || !cislo.matches("\\d{1,10}")) {
            return false;
        }
        // The BBAN is always 20 digits: 4 bank code, 6 prefix, 10 number. For example, "0800" +
        // "000019" + "0123456789".
        String bban = ucet.getSmerKod().trim() + pad(predcisli, 6) + pad(cislo, 10);
        // With no legislation country, "CZ" is assumed.
        String zeme = getCurrentLegislationCountryCode() != null ? getCurrentLegislationCountryCode() : "CZ";
        StringBuilder cislice = new StringBuilder(bban);
        // ISO 13616 check digits: country letters map to A=10 ... Z=35, and "00" stands in for the
        // check digits. "CZ00" appends "123500".
        for (char c : (zeme + "00").toCharArray()) {
            cislice.append(Character.isLetter(c) ? String.valueOf(c - 'A' + 10) : String.valueOf(c));
        }
        // 98 minus the remainder mod 97 lies in 2..98. Values below 10 are padded to two digits,
        // so remainder 91 gives "07".
        int kontrola = 98 - new BigInteger(cislice.toString()).mod(BigInteger.valueOf(97)).intValue();
        ucet.setIban(zeme + (kontrola < 10 ? "0" : "") + kontrola + bban);
        return true;
    }

    private static String pad(String s, int delka) {
        return "0".repeat(delka - s.length()) + s;
    }

    /**
     * Uctu, ktery nema den, od ktereho se stahuji vypisy, nastavi dnesek.
     */
    public void fillStahovatVypisOdIfMissing(Bsp ucet) {
        if (ucet.getStahovatVypisOd() == null) {
            // This is midnight today in the JVM default time zone.
            Calendar dnes = Calendar.getInstance();
            dnes.set(Calendar.HOUR_OF_DAY, 0);
            dnes.set(Calendar.MINUTE, 0);
            dnes.set(Calendar.SECOND, 0);
            dnes.set(Calendar.MILLISECOND, 0);
            ucet.setStahovatVypisOd(dnes);
        }
    }

    /**
     * @return bankovni ucty a pokladny v cizi mene, ktere maji v ucetnim obdobi pohyb v jine mene
     *         nez je mena uctu
     */
    public List<Bsp> getBanAPokSPohybemVJineNetuzemskeMene(UcetniObdobi obdobi) throws WSDaoException {
        String tuzemska = DoklIntBLImpl.tuzemskaMena(getCurrentLegislationCountryCode());
        // Internal documents of the BAN and POK modules that belong to an account and were issued
        // within the period are read, with both bounds inclusive.
        @SuppressWarnings("unchecked")
        List<DoklInt> pohyby = (List<DoklInt>) getVoBL(FORM_DOKL_INT).readTO(WSFilters.and(
                WSFilters.in("modul", BAN_POK), WSFilters.isNotNull("bsp"),
                WSFilters.ge("datVyst", obdobi.getPlatiOdData()), WSFilters.le("datVyst", obdobi.getPlatiDoData())));
        // The set drops an account reported by several movements and keeps first-seen order.
        Set<Bsp> result = new LinkedHashSet<>();
        for (DoklInt pohyb : pohyby) {
            Bsp bsp = pohyb.getBsp();
            // A missing currency on either side counts as domestic.
            String menaUctu = bsp.getMena() != null ? bsp.getMena().getKod() : tuzemska;
            String menaPohybu = pohyb.getMena() != null ? pohyb.getMena().getKod() : tuzemska;
            // Only foreign-currency accounts qualify. A domestic account is never reported,
            // whatever its movements.
            if (!tuzemska.equals(menaUctu) && !menaUctu.equals(menaPohybu)) {
                result.add(bsp);
            }
        }
        return new ArrayList<>(result);
    }

    /**
     * @return zprava, ze ucty maji pohyby v jine mene, s kody uctu
     */
    public String getBspSChybnymPohybemErrMessage(List<Bsp> ucty) {
        String kody = ucty.stream().map(Bsp::getKod).collect(Collectors.joining(", "));
        // %p is replaced by the comma-separated account codes.
        return getMessage("bspSChybnymPohybem",
                "Bankovní účty a pokladny %p mají v účetním období pohyby v jiné cizí měně, než je měna účtu.", kody);
    }

    /**
     * @throws WSBusinessException firma nema nastaveny doplnek Dativery (parametr
     *             {@code DATIVERY_DOPLNEK_ID}) nebo obchod doplnku
     */
    public void checkIsDativeryEnabled(DoplnekBLImpl doplnekBL) throws WSBusinessException {
        String obchod = ((UctoProject) getProject()).getParamProvider()
                .getStringValue(ParamConstants.Parameter.DOPLNKY_OBCHOD_URL);
        // Both the addon shop URL and the addon id parameter must be set.
        if (obchod == null || dativeryDoplnekId() == null) {
            throw new WSBusinessException(doplnekBL.getMessage("dativeryNeniNastaveno",
                    "Napojení bankovních účtů přes Dativery není ve firmě nastaveno."));
        }
    }

    /**
     * @return Dativery lze pouzit jen u bankovniho uctu (modul BAN) s IBAN
     * @throws WSBusinessException ucet neni bankovni ucet s IBAN
     */
    public boolean isDativeryEnabledForUcet(Bsp ucet) throws WSBusinessException {
        // This method never returns false. An unsuitable account throws instead.
        if (!"BAN".equals(ucet.getModul()) || ucet.getIban() == null) {
            throw new WSBusinessException(getMessage("dativeryJenBankovniUcet",
                    "Dativery lze použít jen u bankovního účtu s vyplněným IBAN."));
        }
        return true;
    }

    /**
     * @return id doplnku Dativery v obchodu doplnku, ktery se k uctu aktivuje
     */
    public int getAddonStoreIdForBankovniUcet(Bsp ucet) throws WSBusinessException {
        String id = dativeryDoplnekId();
        try {
            // A missing parameter gives null here, and parseInt(null) also throws
            // NumberFormatException, so it ends in the same business error.
            return Integer.parseInt(id);
        } catch (NumberFormatException e) {
            throw new WSBusinessException(getMessage("dativeryChybneId",
                    "Parametr DATIVERY_DOPLNEK_ID '%p' není číslo doplňku.", id));
        }
    }

    private String dativeryDoplnekId() {
        String id = ((UctoProject) getProject()).getParamProvider()
                .getStringValue(ParamConstants.Parameter.DATIVERY_DOPLNEK_ID);
        // A blank value counts as unset, and a set value is trimmed.
        return id == null || id.isBlank() ? null : id.trim();
    }
}
