/*
 * Creates VAT correction documents for invoices left unpaid after their due date.
 * vytvorDoklVraceniDph takes back VAT from the unpaid share of an invoice. vytvorDoklUplatneniDph
 * claims VAT again for each payment that has no correction link yet. Both go through vytvorDoklad,
 * which picks the target module, finds or creates a document type, and saves the header. It then
 * adds one VAT item per source item whose rounded share is non-zero, saves the total, and links
 * the source to the new document with VAZBA_OPRAVA_DPH. Later calls read that link to skip
 * payments already handled and to tell which payments came after the return.
 */
package cz.talretro.service.dok.impl.splatnost;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import cz.talretro.dao.query.WSFilters;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSValueObjectBL;
import cz.talretro.service.dok.impl.DoklFakBLImpl;
import cz.talretro.service.dok.impl.DokladBLImpl;
import cz.talretro.service.dok.impl.PolDoklBLImpl;
import cz.talretro.service.dok.impl.VazbaDoklBLImpl;
import cz.talretro.service.dok.impl.parovani.ParovaniUhradHelper;
import cz.talretro.service.impl.WSValueObjectBLImpl;
import cz.talretro.service.vyk.impl.NeuhrazenePoSplatnostiAbstractBLImpl;
import cz.talretro.vo.Modul;
import cz.talretro.vo.dok.DoklFak;
import cz.talretro.vo.dok.DoklInt;
import cz.talretro.vo.dok.Doklad;
import cz.talretro.vo.dok.DokladAbstract;
import cz.talretro.vo.dok.PolDokl;
import cz.talretro.vo.dok.PolFak;
import cz.talretro.vo.dok.Rada;
import cz.talretro.vo.dok.TypDokl;
import cz.talretro.vo.dok.VazbaDokl;

/**
 * Opravne danove doklady k fakturam neuhrazenym po splatnosti: vraceni odpoctene DPH z neuhrazene
 * casti faktury a opetovne uplatneni DPH z jejich pozdejsich uhrad. Doklad se vytvori v modulu
 * uplatneni dane (zavazky TXZ u faktur prijatych a zavazku, jinak pohledavky TXP) s clenenim DPH a
 * kontrolniho hlaseni zdrojove faktury (do priznani a hlaseni tak vstoupi jeji opravou), s polozkou
 * DPH za kazdou polozku zdrojove faktury a se vazbou na zdroj (fakturu nebo uhradu).
 */
public class NeuhrazenePoSplatnostiHelper {

    private static final Logger LOG = LoggerFactory.getLogger(NeuhrazenePoSplatnostiHelper.class);

    /** Typ vazby zdroje (faktury nebo uhrady) na opravny doklad. */
    public static final String VAZBA_OPRAVA_DPH = "typVazbyDokl.opravaDphPoSplatnosti";
    /**
     * Form ids handed to voBL.getVoBL to reach the BLs for internal documents (cast to DoklInt
     * below), document links and series.
     */
    private static final int FORM_DOKL_INT = 30005;
    private static final int FORM_VAZBA_DOKL = 30003;
    private static final int FORM_RADA = 30007;

    /**
     * The only state; every BL used below is reached through it.
     */
    private final WSValueObjectBL<?> voBL;

    public NeuhrazenePoSplatnostiHelper(WSValueObjectBL<?> voBL) {
        this.voBL = voBL;
    }

    /**
     * Doklad vraceni DPH z neuhrazene casti faktury ke konci obdobi.
     *
     * @param koeficient podil DPH, ktery se vraci; {@code null} = cela DPH
     */
    public DoklFak vytvorDoklVraceniDph(DoklFak zdrojFak, Integer mesic, Integer ctvrtleti, Integer rok,
            Double koeficient) throws WSBusinessException {
        // A fully paid invoice (nothing left to pay) is refused with a localized message.
        if (zdrojFak.getJuhSum() == 0) {
            throw new WSBusinessException(voBL.getMessage("neuhrPoSplatnostiUhrazeno", "Doklad %p je uhrazen.",
                    zdrojFak.getKod()));
        }
        // Negative share of the unpaid part. For example, a total of 1210 with 1000 unpaid gives
        // about -0.8264, so an item with 210 VAT yields -173.55.
        double podil = -zdrojFak.getJuhSum() / zdrojFak.getSumCelkem() * koef(koeficient);
        // The invoice is both the VAT source and the linked document. The date is the end of the
        // given period.
        return vytvorDoklad(zdrojFak, zdrojFak, podil,
                NeuhrazenePoSplatnostiAbstractBLImpl.obdobiDo(rok, mesic, ctvrtleti));
    }

    /**
     * Doklady uplatneni DPH z uhrad faktury: z dane uhrady, nebo ze vsech uhrad faktury sparovanych
     * po vraceni DPH, ze kterych jeste DPH uplatnena nebyla.
     */
    @SuppressWarnings("unchecked")
    public List<DoklFak> vytvorDoklUplatneniDph(DoklFak zdrojFak, DoklInt uhrada, Integer mesic, Integer ctvrtleti,
            Integer rok, Double koeficient) throws WSBusinessException {
        List<DoklInt> uhrady = new ArrayList<>();
        VazbaDoklBLImpl vazbyBL = (VazbaDoklBLImpl) voBL.getVoBL(FORM_VAZBA_DOKL);
        // An explicit payment is used as given; otherwise all payments paired to the invoice are
        // collected.
        if (uhrada != null) {
            uhrady.add(uhrada);
        } else {
            // DPH se vratila jen z casti neuhrazene pri vraceni: uhrady sparovane pred nim se vynechaji
            VazbaDokl vraceni = vazbyBL.findFirstTO(WSFilters.and(WSFilters.eq("typVazbyDoklK", VAZBA_OPRAVA_DPH),
                    VazbaDoklBLImpl.stranaVazby(zdrojFak, "A")));
            for (Object u : voBL.getVoBL(FORM_DOKL_INT).readTO(WSFilters.inElements("uhrazeneDoklFak", zdrojFak))) {
                VazbaDokl uhrazeni = vazbyBL.findVazbu(zdrojFak, (DoklInt) u, ParovaniUhradHelper.UHRADA);
                // Link ids serve as creation order. With U1 paired at link 5, the return at 7 and
                // U2 at 9, only U2 is taken. Without a return or a pairing link, every payment is
                // kept.
                if (vraceni == null || uhrazeni == null || uhrazeni.getId() > vraceni.getId()) {
                    uhrady.add((DoklInt) u);
                }
            }
        }
        Calendar datum = NeuhrazenePoSplatnostiAbstractBLImpl.obdobiDo(rok, mesic, ctvrtleti);
        List<DoklFak> result = new ArrayList<>();
        for (DoklInt u : uhrady) {
            // Payments that already have a correction link are skipped, so this can return an
            // empty list even for an explicit payment.
            if (!vazbyBL.existVazba(u, true, VAZBA_OPRAVA_DPH)) {
                // The share is capped at the whole invoice. A payment of 1000 on 1210 gives about
                // 0.8264 (173.55 of 210 VAT); an overpayment of 1500 gives 1.
                double podil = Math.min(u.getSumCelkem(), zdrojFak.getSumCelkem()) / zdrojFak.getSumCelkem() * koef(koeficient);
                result.add(vytvorDoklad(zdrojFak, u, podil, datum));
            }
        }
        return result;
    }

    private static double koef(Double koeficient) {
        // A null coefficient means the full VAT.
        return koeficient == null ? 1d : koeficient;
    }

    private DoklFak vytvorDoklad(DoklFak zdrojFak, DokladAbstract zdrojVazby, double podil, Calendar datum)
            throws WSBusinessException {
        Modul modul = Modul.of(zdrojFak.getModul());
        // Received invoices (FAP modules) and ZAV documents go to TXZ, everything else to TXP. The
        // BL is chosen to match.
        String cil = modul.isFap() || "ZAV".equals(zdrojFak.getModul()) ? "TXZ" : "TXP";
        DoklFakBLImpl bl = (DoklFakBLImpl) voBL.getVoBL(cil.equals("TXZ") ? 17102 : 17002);
        List<TypDokl> typy = bl.getTypDoklBL().readTO(WSFilters.eq("modul", cil));
        // Types are sorted by code as a string so the first pick is stable. If none exist, one is
        // created with its own series.
        typy.sort(Comparator.comparing(t -> String.valueOf(t.getKod())));
        TypDokl typ = typy.isEmpty() ? zalozTyp(bl, cil) : typy.get(0);

        DoklFak dokl = bl.newVoInstance();
        WSValueObjectBLImpl<DoklFak>.VoAccessor d = bl.new VoAccessor();
        d.setValue(dokl, "modul", cil);
        d.setValue(dokl, "typDokl", typ);
        d.setValue(dokl, "typPohybuK", zdrojFak.getTypPohybuK());
        d.setValue(dokl, "firma", zdrojFak.getFirma());
        // The header copies firm, movement type and both VAT classifications from the source
        // invoice, and is dated at the period end.
        d.setValue(dokl, "datVyst", datum);
        d.setValue(dokl, "clenDph", zdrojFak.getClenDph());
        d.setValue(dokl, "clenKonVykDph", zdrojFak.getClenKonVykDph());
        d.setValue(dokl, "kod", pridelKod(bl, typ, zdrojFak.getTypPohybuK()));
        // The header is saved before any items so they can reference it and the link can use its
        // id.
        bl.update(dokl);

        int polForm = DokladBLImpl.findFormId(PolFak.class.getName(), cil, bl.getFormInfo().getId());
        // Item forms are looked up for the target and the source module. A source form of -1
        // yields no items and a total of 0.
        int zdrojPolForm = DokladBLImpl.findFormId(PolFak.class.getName(), zdrojFak.getModul(), bl.getFormInfo().getId());
        PolDoklBLImpl<PolDokl> polBL = (PolDoklBLImpl<PolDokl>) bl.getVoBL(polForm);
        WSValueObjectBLImpl<PolDokl>.VoAccessor p = polBL.new VoAccessor();
        double celkem = 0;
        int cisRad = 0;
        List<PolDokl> zdrojPol = zdrojPolForm == -1 ? Collections.emptyList()
                : ((PolDoklBLImpl<PolDokl>) bl.getVoBL(zdrojPolForm)).readTO(WSFilters.eq("doklFak", zdrojFak));
        for (PolDokl z : zdrojPol) {
            PolFak zp = (PolFak) z;
            // Each source item's VAT is scaled by the share and rounded to cents. Zero results are
            // skipped, so cisRad stays contiguous.
            double dph = zaokrouhli(zp.getSumDph() * podil);
            if (dph == 0) {
                continue;
            }
            PolDokl pol = polBL.newVoInstance();
            p.setValue(pol, "doklFak", dokl);
            p.setValue(pol, "modul", cil);
            p.setValue(pol, "cisRad", ++cisRad);
            // The item name is prefixed with the source invoice code. Only VAT is set, with the
            // total equal to that VAT.
            p.setValue(pol, "nazev", zdrojFak.getKod() + (zp.getNazev() == null ? "" : " " + zp.getNazev()));
            p.setValue(pol, "szbDph", zp.getSzbDph());
            p.setValue(pol, "typSzbDphK", zp.getTypSzbDphK());
            p.setValue(pol, "sumDph", dph);
            p.setValue(pol, "sumCelkem", dph);
            polBL.update(pol);
            celkem += dph;
        }
        // The sum of rounded item amounts is rounded again to remove double drift, then saved with
        // a second update.
        d.setValue(dokl, "sumCelkem", zaokrouhli(celkem));
        bl.update(dokl);

        VazbaDoklBLImpl vazbyBL = (VazbaDoklBLImpl) voBL.getVoBL(FORM_VAZBA_DOKL);
        VazbaDokl vazba = vazbyBL.newVoInstance();
        WSValueObjectBLImpl<VazbaDokl>.VoAccessor v = vazbyBL.new VoAccessor();
        // Side A is the source (the invoice or the payment) and side B the new document. This is
        // the link read back by vytvorDoklUplatneniDph.
        v.setValue(vazba, "typVazbyDoklK", VAZBA_OPRAVA_DPH);
        v.setValue(vazba, "modulA", zdrojVazby.getModul());
        v.setValue(vazba, "idDoklA", zdrojVazby.getId());
        v.setValue(vazba, "modulB", cil);
        v.setValue(vazba, "idDoklB", dokl.getId());
        v.setValue(vazba, "castka", zaokrouhli(celkem));
        vazbyBL.update(vazba);
        LOG.debug("Opravny doklad {} k dokladu {}: DPH {}", dokl.getKod(), zdrojVazby.getKod(), celkem);
        return dokl;
    }

    /**
     * Typ dokladu modulu uplatneni dane (zadna evidence ho nezaklada) s radou modulu: kod, modul a
     * prefix rady jsou kod modulu.
     */
    @SuppressWarnings("unchecked")
    private static TypDokl zalozTyp(DoklFakBLImpl bl, String modul) throws WSBusinessException {
        // The series is saved first so the new type can point to it for both receipt and issue,
        // which lets pridelKod find a series in either direction.
        WSValueObjectBLImpl<Rada> radaBL = (WSValueObjectBLImpl<Rada>) bl.getVoBL(FORM_RADA);
        Rada rada = radaBL.newVoInstance();
        WSValueObjectBLImpl<Rada>.VoAccessor r = radaBL.new VoAccessor();
        r.setValue(rada, "kod", modul);
        r.setValue(rada, "modul", modul);
        r.setValue(rada, "prefix", modul);
        radaBL.update(rada);
        WSValueObjectBLImpl<TypDokl> typBL = bl.getTypDoklBL();
        TypDokl typ = typBL.newVoInstance();
        WSValueObjectBLImpl<TypDokl>.VoAccessor t = typBL.new VoAccessor();
        t.setValue(typ, "kod", modul);
        t.setValue(typ, "modul", modul);
        t.setValue(typ, "radaPrijem", rada);
        t.setValue(typ, "radaVydej", rada);
        typBL.update(typ);
        return typ;
    }

    private static double zaokrouhli(double castka) {
        // Rounds HALF_UP on the decimal string of the double; for example, 173.555 becomes 173.56.
        return BigDecimal.valueOf(castka).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }

    private static String pridelKod(DoklFakBLImpl bl, TypDokl typDokl, String typPohybu) throws WSBusinessException {
        // Only "typPohybu.prijem" uses the receipt series; any other value, including null, uses
        // the issue series.
        Rada rada = "typPohybu.prijem".equals(typPohybu) ? typDokl.getRadaPrijem() : typDokl.getRadaVydej();
        if (rada == null) {
            throw new WSBusinessException(bl.getMessage("typDoklBezRady", "Typ dokladu %p nemá dokladovou řadu.",
                    typDokl.getKod()));
        }
        return bl.pridelKod(rada);
    }
}
