/*
 * Pairs every unpaired payment document of the evidence form with invoices chosen by the current
 * ParoSetting, reading the payments with the given filter and order. Each payment is reloaded and
 * paired in its own business task, so a failure affects only that payment, which is logged as a
 * warning and skipped. stav is BEZI during a run and then becomes DOKONCENO, or NELZE_DOKONCIT
 * when reading the payment list fails. pocetSparovanych keeps adding up over successive paruj
 * calls. setParoSetting has to be called before paruj to take effect, and dispose closes the
 * service afterwards.
 */
package cz.talretro.service.dok.impl.parovani;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import cz.talretro.WSProject;
import cz.talretro.dao.query.WSFilters;
import cz.talretro.dao.query.WSFilters.WSFilter;
import cz.talretro.dao.query.WSOrder;
import cz.talretro.service.WSBaseService;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.dok.impl.DokladBLImpl;
import cz.talretro.service.importer.actions.ParovaniUhradXmlHelper;
import cz.talretro.util.WSMath;
import cz.talretro.vo.dok.DoklFak;
import cz.talretro.vo.dok.DoklInt;
import cz.talretro.vo.dok.DokladAbstract;

/**
 * Hromadne automaticke parovani uhrad evidence (banka, pokladna) s fakturami: kazde nesparovane
 * uhrade (podle filtru a razeni evidence) se hleda faktura podle rezimu parovani a parovani
 * kazde uhrady probehne ve vlastni transakci; uhrada, kterou sparovat nelze, se preskoci.
 * Stav po dokonceni je {@link #DOKONCENO}, po chybe cteni {@link #NELZE_DOKONCIT}.
 */
public class ParovaniUhradHromHelper {

    private static final Logger LOG = LoggerFactory.getLogger(ParovaniUhradHromHelper.class);

    /**
     * Status values returned by getStav; stav is 0 until the first paruj call.
     */
    public static final int BEZI = 1;
    public static final int NELZE_DOKONCIT = 3;
    public static final int DOKONCENO = 5;
    private static final int FORM_DOKL_FAK = 30054;

    protected final WSBaseService service;
    private final WSFilter filter;
    private final WSOrder[] order;
    /**
     * Default setting: variable symbol and amount, any issue date, zero tolerance, no posting of
     * differences. It applies when setParoSetting is never called.
     */
    private ParoSetting setting = new ParoSetting(Paromod.DEFAULT, ParovaniObdobi.DEFAULT, 0d, false);
    /** Jedna uhrada smi uhradit vice faktur (nejdrive nejstarsi splatnost). */
    protected boolean viceFaktur;
    private int stav;
    private int pocetSparovanych;

    /**
     * @param filter filtry evidence uhrad
     * @param order razeni evidence uhrad
     */
    public ParovaniUhradHromHelper(int formId, WSProject project, WSFilter filter, WSOrder[] order) {
        // Each helper creates its own WSBaseService for the form, and dispose closes it.
        this.service = new WSBaseService(formId, null, project);
        this.filter = filter;
        this.order = order;
    }

    public void setParoSetting(ParoSetting setting) {
        this.setting = setting;
    }

    public int getStav() {
        return stav;
    }

    public int getPocetSparovanych() {
        return pocetSparovanych;
    }

    public void paruj() {
        stav = BEZI;
        DokladBLImpl<?> bl = (DokladBLImpl<?>) service.getMasterVoBL();
        try {
            // A null order leaves the business layer's current ordering unchanged.
            if (order != null) {
                bl.setOrder(order);
            }
            // Only payments with sparovano false are read. A null filter is dropped by
            // andSkipNulls, so all unpaired payments are then read.
            for (DokladAbstract d : bl.readTO(WSFilters.andSkipNulls(filter, WSFilters.eq("sparovano", false)))) {
                try {
                    // rollback chybne uhrady vyprazdni sezeni, uhrada se proto nacte znovu v transakci
                    pocetSparovanych += bl.doBusinessTask(() -> parujUhradu(bl, (DoklInt) bl.findByPkStrict(d.getId())));
                } catch (WSBusinessException e) {
                    // A payment that cannot be paired is logged and skipped, and the loop goes on
                    // with the next one.
                    LOG.warn("Uhradu {} nelze automaticky sparovat: {}", d.getKod(), e.getMessage());
                }
            }
            stav = DOKONCENO;
        } catch (WSBusinessException e) {
            LOG.error("Automaticke parovani uhrad nelze dokoncit", e);
            stav = NELZE_DOKONCIT;
        }
    }

    /**
     * Walks the candidate invoices in due-date order and pairs while more than half a cent of the
     * payment is still unpaired. Returns the number of invoices paired.
     */
    private int parujUhradu(DokladBLImpl<?> bl, DoklInt u) throws WSBusinessException {
        ParovaniUhradHelper helper = new ParovaniUhradHelper(bl);
        double zbyvaUhrade = helper.getZbyvaSparovatUhradou(u);
        int pocet = 0;
        for (DoklFak f : kandidati(bl, helper, u)) {
            if (zbyvaUhrade <= 0.005) {
                break;
            }
            double zbyvaFakture = Math.abs(ParovaniUhradHelper.getZbyvaUhradit(f));
            // Amounts match when they differ by at most the tolerance plus half a cent. With a
            // tolerance of 2, a payment of 1000 matches an invoice balance between 997.995 and
            // 1002.005.
            boolean castkaSedi = Math.abs(zbyvaFakture - zbyvaUhrade) <= setting.getRozdil() + 0.005;
            // In VARSYM mode any amount is accepted as a partial payment; the other modes skip
            // invoices whose amount does not match.
            if (setting.getParomod() != Paromod.VARSYM && !castkaSedi) {
                continue;
            }
            // The paired amount is the smaller of the two. A payment of 1000 against an invoice of
            // 600 pairs 600 and leaves 400 for the next candidate.
            double castka = Math.min(zbyvaUhrade, zbyvaFakture);
            // Posting the difference is chosen only when the setting allows it and the amounts
            // matched within the tolerance.
            ZbytekParovani zbytek = setting.isZauctovatRozdil() && castkaSedi ? ZbytekParovani.castecnaUhradaNeboZauctovat
                    : ZbytekParovani.castecnaUhradaNeboIgnorovat;
            new ParovaniUhradXmlHelper.Sparovani(bl, new ParovaniUhradParams(new ParovaniUhradParams.ParDoklFak(f,
                    ParovaniUhradHelper.getJeDobropis(u, f)), u, WSMath.bd(castka), zbytek)).go();
            zbyvaUhrade -= castka;
            pocet++;
            // Without viceFaktur the first pairing ends this payment, even if an amount is left
            // over.
            if (!viceFaktur) {
                break;
            }
        }
        return pocet;
    }

    private List<DoklFak> kandidati(DokladBLImpl<?> bl, ParovaniUhradHelper helper, DoklInt u) throws WSBusinessException {
        List<DoklFak> result = new ArrayList<>();
        boolean podleFirmy = setting.getParomod() == Paromod.FIRMA_CASTKA;
        // FIRMA_CASTKA needs the payment's firm, and the other modes need a non-empty variable
        // symbol. Without it the payment has no candidates and stays unpaired.
        if (podleFirmy ? u.getFirma() == null : u.getVarSym() == null || u.getVarSym().isEmpty()) {
            return result;
        }
        // The period turns the payment's document date into the earliest allowed issue date. A
        // null date means no limit, and andSkipNulls then drops that filter.
        Calendar od = setting.getObdobi().od(u.getDatumDokladu());
        List<String> moduly = new ArrayList<>(List.of(helper.getModulyFaktur(u)));
        // Candidates are invoices with storno false, in the modules this payment direction pays,
        // with a non-zero juhSum, and with the same firm or the same variable symbol.
        for (DokladAbstract d : ((DokladBLImpl<?>) bl.getVoBL(FORM_DOKL_FAK)).readTO(WSFilters.andSkipNulls(
                WSFilters.in("modul", moduly), WSFilters.eq("storno", false), new WSFilters.NotFilter(WSFilters.eq("juhSum", 0d)),
                podleFirmy ? WSFilters.eq("firma", u.getFirma()) : WSFilters.eq("varSym", u.getVarSym()),
                od != null ? WSFilters.ge("datVyst", od) : null))) {
            result.add((DoklFak) d);
        }
        // Sorted by due date ascending with missing due dates last, so the invoices due earliest
        // are paired first.
        result.sort(Comparator.comparing(DoklFak::getDatSplat, Comparator.nullsLast(Comparator.naturalOrder())));
        return result;
    }

    /**
     * Zavre sluzbu parovani.
     */
    public void dispose() {
        service.close();
    }
}
