package cz.talretro.service.eban.impl.finbricks;

import cz.talretro.service.dok.impl.DoklIntBLImpl;
import cz.talretro.service.eban.impl.Transakce;
import cz.talretro.util.PaymentRequiredException;
import cz.talretro.vo.dok.Bsp;
import cz.talretro.vo.dok.ElBanFormat;

import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pripojeni bankovnich uctu pres sluzbu Finbricks (stahovani vypisu, odesilani prikazu). Sluzba
 * je vazana na licenci, kterou tato instalace nema: kazde volani sluzby se odmitne.
 */
public class FinbricksHelper {

    /**
     * Compared exactly, case included, with ElBanFormat.getKod.
     */
    public static final String FORMAT = "FINBRICKS";

    private final DoklIntBLImpl bl;
    /**
     * Not final, because setLogger replaces it. updateForDeactivation logs through it.
     */
    private Logger logger = LoggerFactory.getLogger(FinbricksHelper.class);

    public FinbricksHelper(DoklIntBLImpl bl) {
        this.bl = bl;
    }

    /**
     * @return ucet ma format vypisu Finbricks
     */
    public static boolean isFinbricksFormatVypis(Bsp ucet) {
        // A null account throws NullPointerException.
        return isFormat(ucet.getElBanFormatVypis());
    }

    /**
     * @return format je Finbricks a ucet ma BIC i IBAN
     */
    public static boolean isFinbricks(Bsp ucet, Supplier<ElBanFormat> format) {
        // The format supplier is read first, so the account is not touched for other formats. BIC
        // is looked up as optional, so a missing BIC yields false instead of an exception.
        return isFormat(format.get()) && providerCode(ucet, false) != null && ucet.getIban() != null;
    }

    private static boolean isFormat(ElBanFormat format) {
        return format != null && FORMAT.equals(format.getKod());
    }

    /**
     * @return kod banky pro Finbricks (BIC uctu)
     * @throws IllegalArgumentException ucet BIC nema a {@code povinny} je {@code true}
     */
    public static String providerCode(Bsp ucet, boolean povinny) {
        // A blank BIC counts as missing. Otherwise it is trimmed and upper-cased, for example "
        // abcdczpp " becomes "ABCDCZPP".
        String bic = ucet.getBic() == null || ucet.getBic().isBlank() ? null : ucet.getBic().trim().toUpperCase();
        if (bic == null && povinny) {
            throw new IllegalArgumentException("Ucet " + ucet.getKod() + " nema BIC");
        }
        return bic;
    }

    public void setLogger(Logger logger) {
        this.logger = logger;
    }

    public Logger getLoggerForUcet(Bsp ucet) {
        // The logger name is this class name plus the account code, so logging can be set per
        // account.
        return LoggerFactory.getLogger(FinbricksHelper.class.getName() + "." + ucet.getKod());
    }

    public String generateClientId() {
        return UUID.randomUUID().toString();
    }

    /**
     * @return popis uctu ve vysledku nacitani
     */
    public String bspAbout(Bsp bsp) {
        return bl.getLabelTitle("finbricksUcet", "Účet %p (%p)", new Object[] { bsp.getKod(), bsp.getIban() });
    }

    /**
     * @return souhrn nacitani: pocet transakci, vytvorenych dokladu a chyb
     */
    public String vytvorPopisVysledkuNacitani(List<Transakce> transakce) {
        long doklady = transakce.stream().filter(t -> t.getDoklad() != null).count();
        long chyby = transakce.stream().filter(Transakce::isError).count();
        return bl.getLabelTitle("finbricksVysledek", "Transakcí: %p, vytvořeno dokladů: %p, chyb: %p",
                new Object[] { transakce.size(), doklady, chyby });
    }

    /**
     * Zrusi pripojeni uctu na strane programu: smaze id klienta a jeho platnost.
     *
     * @return ucty ke zmene
     */
    public List<Bsp> updateForDeactivation(boolean isVypis, Bsp ucet) {
        // Clears only the token and expiry of one direction; the other direction stays connected.
        // Nothing is saved here; the returned list holds what the caller has to save.
        if (isVypis) {
            ucet.setTokenVypis(null);
            ucet.setTokenVypisPlatiDo(null);
        } else {
            ucet.setTokenPrikaz(null);
            ucet.setTokenPrikazPlatiDo(null);
        }
        logger.info("Finbricks pripojeni uctu {} zruseno", ucet.getKod());
        return Collections.singletonList(ucet);
    }

    public String obtainRedirectUrl(String clientId, String providerCode, String scope, String callbackUrl) {
        throw odmitnuto();
    }

    public boolean revokeToken(String clientId) {
        throw odmitnuto();
    }

    public List<Bsp> updateByValidTo(boolean isVypis, Bsp ucet) {
        throw odmitnuto();
    }

    /**
     * @return transakce stazene ze vsech pripojenych uctu
     */
    public List<Transakce> nactiTransakce() {
        throw odmitnuto();
    }

    /**
     * Returns rather than throws, so callers write "throw odmitnuto()" and each method visibly
     * ends.
     */
    private PaymentRequiredException odmitnuto() {
        return new PaymentRequiredException(bl.getMessage("finbricksNeniLicence",
                "Připojení banky přes Finbricks není na licenci povoleno."));
    }
}
