/*
 * Builds Action objects that pair a payment document with an invoice, or undo such pairings, from
 * DOM elements whose child texts identify the documents. sparovani resolves the invoice, the
 * payment, an optional amount and the remainder mode, and returns a Sparovani. That object's go()
 * checks the amount, lowers the invoice's remaining sum, saves a link and may book the leftover
 * through a new internal document. odparovani returns an Odparovani that restores the remaining
 * sums and deletes the links. Nothing is written until go() runs.
 */
package cz.talretro.service.importer.actions;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import cz.talretro.api.actions.Action;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSValueObjectBL;
import cz.talretro.service.dok.impl.DokladBLImpl;
import cz.talretro.service.dok.impl.VazbaDoklBLImpl;
import cz.talretro.service.dok.impl.parovani.ParovaniUhradHelper;
import cz.talretro.service.dok.impl.parovani.ParovaniUhradParams;
import cz.talretro.service.dok.impl.parovani.ZbytekParovani;
import cz.talretro.service.impl.WSValueObjectBLImpl;
import cz.talretro.service.util.DphCalculatorUtil;
import cz.talretro.util.WSMath;
import cz.talretro.vo.dok.DoklFak;
import cz.talretro.vo.dok.DoklInt;
import cz.talretro.vo.dok.DokladAbstract;
import cz.talretro.vo.dok.Rada;
import cz.talretro.vo.dok.TypDokl;
import cz.talretro.vo.dok.VazbaDokl;

/**
 * Parovani uhrad z XML: prvek {@code sparovani} (podrizene {@code uhrazovanyDokl},
 * {@code uhrazujiciDokl}, volitelne {@code castka} a {@code zbytek} s hodnotou
 * {@code zauctovat} nebo {@code ignorovat}) a prvek {@code odparovani} ({@code uhrazujiciDokl},
 * volitelne {@code uhrazovanyDokl}). Doklady se zadavaji identifikatorem jako pri importu.
 */
public class ParovaniUhradXmlHelper {

    private static final Logger LOG = LoggerFactory.getLogger(ParovaniUhradXmlHelper.class);

    /**
     * Form ids under which the shared business logic of each evidence is fetched with getVoBL.
     */
    private static final int FORM_DOKL_FAK = 30054;
    private static final int FORM_DOKL_INT = 30005;
    private static final int FORM_VAZBA_DOKL = 30003;
    private static final int FORM_INTERNI_DOKLAD = 12002;
    /**
     * Payment direction that selects a type's receipt series instead of its issue series.
     */
    private static final String PRIJEM = "typPohybu.prijem";

    private final DokladBLImpl bl;
    private final boolean zbytekZauctovat;

    /**
     * @param zbytekZauctovat vychozi nalozeni se zbytkem, kdyz ho prvek neuvadi
     */
    public ParovaniUhradXmlHelper(WSValueObjectBLImpl<?> bl, boolean zbytekZauctovat) {
        // The cast throws ClassCastException for business logic that is not a DokladBLImpl.
        this.bl = (DokladBLImpl) bl;
        this.zbytekZauctovat = zbytekZauctovat;
    }

    public Sparovani sparovani(Element element) throws WSBusinessException {
        DoklFak faktura = faktura(text(element, "uhrazovanyDokl"));
        DoklInt uhrada = uhrada(text(element, "uhrazujiciDokl"));
        String zbytek = text(element, "zbytek");
        // A missing zbytek element falls back to the constructor default; any value other than
        // exactly "zauctovat" selects the ignore mode.
        ZbytekParovani zp = (zbytek == null ? zbytekZauctovat : "zauctovat".equals(zbytek))
                ? ZbytekParovani.castecnaUhradaNeboZauctovat : ZbytekParovani.castecnaUhradaNeboIgnorovat;
        String castka = text(element, "castka");
        ParovaniUhradHelper helper = new ParovaniUhradHelper(bl);
        // Without castka the amount is the smaller of the invoice's remaining sum and the
        // payment's unpaired sum: 1200 remaining and 800 unpaired give 800. An unparsable castka
        // throws NumberFormatException.
        double c = castka != null ? Double.parseDouble(castka)
                : Math.min(Math.abs(ParovaniUhradHelper.getZbyvaUhradit(faktura)), helper.getZbyvaSparovatUhradou(uhrada));
        return new Sparovani(bl, new ParovaniUhradParams(new ParovaniUhradParams.ParDoklFak(faktura,
                ParovaniUhradHelper.getJeDobropis(uhrada, faktura)), uhrada, WSMath.bd(c), zp));
    }

    public Odparovani odparovani(Element element) throws WSBusinessException {
        // The invoice may be missing here: forString returns null for a null id, and Odparovani
        // then undoes every link of the payment.
        return new Odparovani(bl, uhrada(text(element, "uhrazujiciDokl")), faktura(text(element, "uhrazovanyDokl")));
    }

    @SuppressWarnings("unchecked")
    private DoklFak faktura(String id) throws WSBusinessException {
        // The lookup is restricted to that form's business logic, and a record that is not found
        // is reported with the parameter name.
        return (DoklFak) new FindObjectLikeImport<>((WSValueObjectBL<DokladAbstract>) bl.getVoBL(FORM_DOKL_FAK))
                .forceGivenBL().throwExceptionIfNotFound().withIdParamName("uhrazovanyDokl").forString(id);
    }

    @SuppressWarnings("unchecked")
    private DoklInt uhrada(String id) throws WSBusinessException {
        // Both actions need a payment, so a missing id is an explicit error rather than the null
        // that forString would return.
        if (id == null) {
            throw new WSBusinessException(bl.getMessage("parovaniUhradChybiUhrada", "Chybí úhrada (uhrazujiciDokl)."));
        }
        return (DoklInt) new FindObjectLikeImport<>((WSValueObjectBL<DokladAbstract>) bl.getVoBL(FORM_DOKL_INT))
                .forceGivenBL().throwExceptionIfNotFound().withIdParamName("uhrazujiciDokl").forString(id);
    }

    /**
     * Returns the trimmed text of the first direct child element with that name; deeper
     * descendants are not searched and blank text counts as absent.
     */
    private static String text(Element parent, String name) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && name.equals(n.getNodeName())) {
                String t = n.getTextContent().trim();
                return t.isEmpty() ? null : t;
            }
        }
        return null;
    }

    /**
     * Sparovani uhrady s fakturou: snizi castku faktury k uhrade, vytvori vazbu a zaradi fakturu
     * mezi doklady uhrazene uhradou.
     */
    public static class Sparovani implements Action {

        private final DokladBLImpl bl;
        private final ParovaniUhradParams params;

        public Sparovani(WSValueObjectBLImpl<?> bl, ParovaniUhradParams params) {
            this.bl = (DokladBLImpl) bl;
            this.params = params;
        }

        /**
         * The amount must be positive and may exceed neither the invoice's remaining sum nor the
         * payment's unpaired sum by more than 0.005, which absorbs double rounding: with 100.00
         * remaining, 100.004 passes and 100.006 fails.
         */
        @Override
        public void go() throws WSBusinessException {
            DoklFak f = params.getDoklFak().getDoklFak();
            DoklInt u = params.getUhrazujiciDokl();
            double castka = params.getCastka().doubleValue();
            ParovaniUhradHelper helper = new ParovaniUhradHelper(bl);
            double zbyva = ParovaniUhradHelper.getZbyvaUhradit(f);
            if (castka <= 0 || castka > Math.abs(zbyva) + 0.005 || castka > helper.getZbyvaSparovatUhradou(u) + 0.005) {
                throw new WSBusinessException(bl.getMessage("parovaniUhradCastka",
                        "Částku %p nelze spárovat: doklad %p zbývá uhradit %p, úhradě %p zbývá spárovat %p.", castka,
                        f.getKod(), Math.abs(zbyva), u.getKod(), helper.getZbyvaSparovatUhradou(u)));
            }
            // A negative remaining sum also moves toward zero: remaining -500 with amount 200
            // gives -300, and remaining 500 gives 300.
            double znamenko = zbyva < 0 ? -1 : 1;
            double novyZbytek = DphCalculatorUtil.round(zbyva - znamenko * castka);
            ParovaniUhradHelper.setZbyvaUhradit(bl, f, novyZbytek);
            // The invoice joins the payment's set of paid invoices before the payment is saved
            // below.
            u.getUhrazeneDoklFak().add(f);
            VazbaDoklBLImpl vazbyBL = (VazbaDoklBLImpl) bl.getVoBL(FORM_VAZBA_DOKL);
            VazbaDokl vazba = vazbyBL.newVoInstance();
            WSValueObjectBLImpl<VazbaDokl>.VoAccessor v = vazbyBL.new VoAccessor();
            // An invoice whose type code is typDokladu.zalohFaktura gets link type UHRADA_ZALOHY,
            // and others get UHRADA. Side A of the link is the invoice and side B the payment.
            boolean zaloha = f.getTypDokl() != null && "typDokladu.zalohFaktura".equals(f.getTypDokl().getTypDoklK());
            v.setValue(vazba, "typVazbyDoklK", zaloha ? ParovaniUhradHelper.UHRADA_ZALOHY : ParovaniUhradHelper.UHRADA);
            v.setValue(vazba, "modulA", f.getModul());
            v.setValue(vazba, "idDoklA", f.getId());
            v.setValue(vazba, "modulB", u.getModul());
            v.setValue(vazba, "idDoklB", u.getId());
            v.setValue(vazba, "castka", castka);
            vazbyBL.update(vazba);
            // The payment is flagged as paired once less than 0.005 stays unpaired, checked after
            // the link is saved and the paid set is updated.
            bl.new VoAccessor().setValue(u, "sparovano", helper.getZbyvaSparovatUhradou(u) < 0.005);
            bl.update(u);
            LOG.debug("Uhrada {} sparovana s dokladem {}: {}", u.getKod(), f.getKod(), castka);
            // The remainder is booked only in the booking mode and only when at least 0.005
            // remains; booking pairs a new internal document with the same invoice for exactly
            // that remainder.
            if (params.getZbytek() == ZbytekParovani.castecnaUhradaNeboZauctovat && Math.abs(novyZbytek) >= 0.005) {
                zauctujZbytek(f, u, Math.abs(novyZbytek));
            }
        }

        /**
         * Zauctuje zbytek faktury: interni doklad na zbytek (prvniho typu interniho dokladu podle
         * kodu, cislo z jeho rady podle smeru uhrady) sparovany s fakturou, ktera je tak uhrazena.
         */
        private void zauctujZbytek(DoklFak f, DoklInt u, double zbytek) throws WSBusinessException {
            DokladBLImpl<DokladAbstract> intBL = (DokladBLImpl<DokladAbstract>) bl.getVoBL(FORM_INTERNI_DOKLAD);
            List<TypDokl> typy = intBL.getTypDoklBL().readAll();
            // Document types are sorted by code with null codes last and the first one is used, so
            // the choice does not depend on the order readAll returns.
            typy.sort(Comparator.comparing(TypDokl::getKod, Comparator.nullsLast(Comparator.naturalOrder())));
            TypDokl typ = typy.isEmpty() ? null : typy.get(0);
            // A payment in the receipt direction uses the type's receipt series, any other
            // direction its issue series. No type or no series ends with an error before the
            // internal document is created.
            Rada rada = typ == null ? null : PRIJEM.equals(u.getTypPohybuK()) ? typ.getRadaPrijem() : typ.getRadaVydej();
            if (rada == null) {
                throw new WSBusinessException(bl.getMessage("zbytekNelzeZauctovat", "Zbytek nelze zaúčtovat."));
            }
            DoklInt dokl = (DoklInt) intBL.newVoInstance();
            WSValueObjectBLImpl<DokladAbstract>.VoAccessor d = intBL.new VoAccessor();
            d.setValue(dokl, "typDokl", typ);
            d.setValue(dokl, "typPohybuK", u.getTypPohybuK());
            d.setValue(dokl, "firma", f.getFirma());
            d.setValue(dokl, "mena", f.getMena());
            // The internal document takes the payment's issue date and the invoice's variable
            // symbol.
            d.setValue(dokl, "datVyst", u.getDatVyst());
            d.setValue(dokl, "varSym", f.getVarSym());
            d.setValue(dokl, "sumCelkem", zbytek);
            d.setValue(dokl, "rada", rada);
            d.setValue(dokl, "kod", intBL.pridelKod(rada));
            intBL.update(dokl);
            // The nested pairing runs in ignore mode, so it never books another remainder, and its
            // amount checks still apply to the new document.
            new Sparovani(intBL, new ParovaniUhradParams(new ParovaniUhradParams.ParDoklFak(f,
                    ParovaniUhradHelper.getJeDobropis(dokl, f)), dokl, WSMath.bd(zbytek), ZbytekParovani.castecnaUhradaNeboIgnorovat)).go();
        }
    }

    /**
     * Zruseni sparovani uhrady s fakturou, nebo se vsemi fakturami ({@code faktura == null}):
     * vrati fakturam uhrazene castky a smaze vazby.
     */
    public static class Odparovani implements Action {

        private final DokladBLImpl bl;
        private final DoklInt uhrada;
        private final DoklFak faktura;

        /**
         * A null faktura means every link of the payment is undone.
         */
        public Odparovani(WSValueObjectBLImpl<?> bl, DoklInt uhrada, DoklFak faktura) {
            this.bl = (DokladBLImpl) bl;
            this.uhrada = uhrada;
            this.faktura = faktura;
        }

        @Override
        public void go() throws WSBusinessException {
            ParovaniUhradHelper helper = new ParovaniUhradHelper(bl);
            DokladBLImpl fakBL = (DokladBLImpl) bl.getVoBL(FORM_DOKL_FAK);
            VazbaDoklBLImpl vazbyBL = (VazbaDoklBLImpl) bl.getVoBL(FORM_VAZBA_DOKL);
            for (VazbaDokl v : helper.vazbyUhrady(uhrada)) {
                // When an invoice is given, links to another id or module are skipped and kept.
                if (faktura != null && (v.getIdDoklA() != faktura.getId() || !v.getModulA().equals(faktura.getModul()))) {
                    continue;
                }
                // A link whose invoice is not found is still deleted, and no sum is restored.
                DoklFak f = (DoklFak) fakBL.findByPk(v.getIdDoklA());
                if (f != null) {
                    double zbyva = ParovaniUhradHelper.getZbyvaUhradit(f);
                    double celkem = ParovaniUhradHelper.getCelkem(f);
                    // The linked amount is added back in the sign of the invoice total, capped at
                    // that total: total 1000, remaining 200 and link 900 would give 1100, so 1000
                    // is stored.
                    double znamenko = celkem < 0 ? -1 : 1;
                    ParovaniUhradHelper.setZbyvaUhradit(bl, f, DphCalculatorUtil.round(
                            Math.abs(zbyva + znamenko * v.getCastka()) > Math.abs(celkem) ? celkem : zbyva + znamenko * v.getCastka()));
                    uhrada.getUhrazeneDoklFak().remove(f);
                }
                vazbyBL.delete(v.getId());
            }
            // The flag is cleared after the loop whichever links were removed.
            bl.new VoAccessor().setValue(uhrada, "sparovano", false);
            bl.update(uhrada);
        }
    }
}
