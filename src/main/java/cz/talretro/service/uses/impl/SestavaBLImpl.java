package cz.talretro.service.uses.impl;

import cz.talretro.dao.WSDaoException;
import cz.talretro.dao.query.WSFilters;
import cz.talretro.reports.impl.WSReportDescriptor;
import cz.talretro.service.WSBaseService;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSFormInfo;
import cz.talretro.service.impl.UctoBLImpl;
import cz.talretro.service.nast.impl.UcetniObdobiBLImpl;
import cz.talretro.vo.ucto.Obrat;
import cz.talretro.vo.ucto.Ucet;
import cz.talretro.vo.uses.PricteniRozdilu;
import cz.talretro.vo.uses.Sestava;
import cz.talretro.vo.uses.UmisteniUctu;
import cz.talretro.vo.vyk.PohybNaUctech;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Business logika uzivatelskych sestav (rozvaha, vysledovka, ...; formular 3102). Sestava se
 * pocita za obdobi od mesice/roku do mesice/roku (a srovnavaci obdobi) ze stavu uctu; tiskove
 * sestavy ma vlastni ({@link SestavaReportAdapterImpl}).
 */
public class SestavaBLImpl extends UctoBLImpl<Sestava> {

    /**
     * Form ids whose business logic this class fetches through getVoBL.
     */
    private static final int FORM_UCETNI_OBDOBI = 1005;
    private static final int FORM_UCET = 2001;
    private static final int FORM_UMISTENI_UCTU = 3108;
    private static final int FORM_PRICTENI_ROZDILU = 3109;

    /**
     * Ulozi sestavu; sestava s obdobim je tim spoctena (cas vypoctu).
     */
    @Override
    public void update(Sestava vo) throws WSBusinessException {
        // Only a report with both years set counts as computed; showSestavaInFormData checks this
        // timestamp.
        if (vo.getRokOd() != null && vo.getRokDo() != null) {
            vo.setDatVypocet(Calendar.getInstance());
        }
        super.update(vo);
    }

    /**
     * Radky sestavy: radek umisteni uctu je soucet stavu jeho uctu (kody oddelene carkou,
     * strednikem nebo mezerou, kod s hvezdickou je zacatek kodu; ucty pasiv a vynosu Dal minus MD,
     * ostatni MD minus Dal), k radku se pricte radek rozdilu. Vysledovka bere obraty mesicu obdobi,
     * rozvaha stav na konci obdobi; zapisy uzaverky se nepocitaji.
     *
     * @return radek a jeho hodnota v obdobi sestavy a ve srovnavacim obdobi
     */
    @SuppressWarnings("unchecked")
    public Map<String, double[]> spocti(Sestava s) throws WSDaoException {
        // The type is matched by a case-insensitive substring; any other type is treated as a
        // balance sheet.
        boolean vysledovka = String.valueOf(s.getTypSesK()).toLowerCase().contains("vysledovka");
        Map<Integer, Double> bezne = stavy(s.getRokOd(), s.getMesicOd(), s.getRokDo(), s.getMesicDo(), vysledovka);
        // The comparison period follows the same rules. Without its years its balances are empty,
        // so column 1 stays 0.
        Map<Integer, Double> minule = stavy(s.getPredRokOd(), s.getPredMesicOd(), s.getPredRokDo(), s.getPredMesicDo(), vysledovka);
        // All accounts are read once and matched in memory against every placement.
        List<Ucet> ucty = (List<Ucet>) getVoBL(FORM_UCET).readAll();
        Map<String, double[]> radky = new LinkedHashMap<>();
        for (UmisteniUctu u : (List<UmisteniUctu>) getVoBL(FORM_UMISTENI_UCTU).readTO(WSFilters.eq("sestava", s))) {
            // Rows keep insertion order, and several placements on the same row add into one pair.
            double[] radek = radky.computeIfAbsent(u.getRadek(), r -> new double[2]);
            for (Ucet ucet : ucty) {
                if (odpovida(ucet.getKod(), u.getUcty())) {
                    // Liability accounts and accounts starting with 6 flip sign. Example: MD 100
                    // and Dal 400 give a balance of -300, which adds +300 to the row.
                    int znamenko = String.valueOf(ucet.getDruhUctuK()).startsWith("druhUctu.pasiv")
                            || String.valueOf(ucet.getKod()).startsWith("6") ? -1 : 1;
                    radek[0] += znamenko * bezne.getOrDefault(ucet.getId(), 0d);
                    radek[1] += znamenko * minule.getOrDefault(ucet.getId(), 0d);
                }
            }
        }
        for (PricteniRozdilu p : (List<PricteniRozdilu>) getVoBL(FORM_PRICTENI_ROZDILU).readTO(WSFilters.eq("sestava", s))) {
            // The difference row is taken as it stands at this point, and a missing one adds zero.
            // The order of difference rows therefore matters when one feeds another.
            double[] rozdil = radky.getOrDefault(p.getRadekRozdilu(), new double[2]);
            double[] radek = radky.computeIfAbsent(p.getRadek(), r -> new double[2]);
            radek[0] += rozdil[0];
            radek[1] += rozdil[1];
        }
        return radky;
    }

    private static boolean odpovida(String kod, String ucty) {
        // Same pattern syntax as UcetBLImpl.readDleZadanychKodu: 5* matches every code starting
        // with 5.
        for (String vzor : String.valueOf(ucty).trim().split("[,;\\s]+")) {
            if (vzor.endsWith("*") ? String.valueOf(kod).startsWith(vzor.substring(0, vzor.length() - 1)) : vzor.equals(kod)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return stavy uctu (MD minus Dal): obraty mesicu od-do (vysledovka), nebo obraty ucetniho
     *         obdobi do konce mesice do vcetne pocatecniho stavu (rozvaha), bez zapisu uzaverky;
     *         bez obdobi prazdne
     */
    private Map<Integer, Double> stavy(Integer rokOd, Integer mesicOd, Integer rokDo, Integer mesicDo, boolean vysledovka)
            throws WSDaoException {
        Map<Integer, Double> stavy = new HashMap<>();
        if (rokOd == null || rokDo == null) {
            return stavy;
        }
        // Months are counted as rok*12+mesic so that a range can span years; 3/2024 is 24291. A
        // missing month defaults to January for the start and December for the end.
        int od = rokOd * 12 + (mesicOd != null ? mesicOd : 1);
        int dokdy = rokDo * 12 + (mesicDo != null ? mesicDo : 12);
        Calendar zacatek = new GregorianCalendar(rokOd, od - rokOd * 12 - 1, 1);
        // The month index is converted back to Calendar's 0-based month. The range runs from the
        // first day of the start month to the last day of the end month, e.g. 29 Feb for 2/2024.
        Calendar konec = new GregorianCalendar(rokDo, dokdy - rokDo * 12 - 1, 1);
        konec.set(Calendar.DAY_OF_MONTH, konec.getActualMaximum(Calendar.DAY_OF_MONTH));
        // The accounting period is picked by the last day of the range; the balance sheet sums
        // that whole period.
        Object obdobi = ((UcetniObdobiBLImpl) getVoBL(FORM_UCETNI_OBDOBI)).findUcetniObdobiKDatu(konec);
        // A balance sheet with no accounting period covering the end date yields empty balances;
        // the income statement does not need one.
        if (!vysledovka && obdobi == null) {
            return stavy;
        }
        // Income statement: months od..dokdy, skipping month 0, which holds opening balances.
        // Balance sheet: every month of the period up to dokdy, month 0 included.
        for (Object[] r : session().createQuery("select o.ucet.id, sum(o.obratMd - o.obratDal) from " + Obrat.class.getName()
                + " o where o.rok * 12 + o.mesic <= :do and " + (vysledovka ? "o.mesic > 0 and o.rok * 12 + o.mesic >= :od"
                : "o.ucetniObdobi = :obdobi") + " group by o.ucet.id", Object[].class).setParameter("do", dokdy)
                .setProperties(vysledovka ? Map.of("od", od) : Map.of("obdobi", obdobi))
                .getResultList()) {
            stavy.put((Integer) r[0], (Double) r[1]);
        }
        for (Object[] r : session().createQuery("select p.ucet.id, sum(p.castkaMD - p.castkaDal) from "
                + PohybNaUctech.class.getName() + " p where p.modul = 'UZV' and p.zuctovano = true and p.datUcto >= :zacatek"
                + " and p.datUcto <= :konec group by p.ucet.id", Object[].class).setParameter("zacatek", zacatek)
                .setParameter("konec", konec).getResultList()) {
            // Closing entries (module UZV) dated within the range are subtracted, so balances are
            // shown before closing. An account with only closing entries gets their negated sum.
            stavy.merge((Integer) r[0], -(Double) r[1], Double::sum);
        }
        return stavy;
    }

    public SestavaBLImpl(WSBaseService baseService, WSFormInfo formInfo) {
        super(baseService, formInfo);
    }

    @Override
    public SestavaReportAdapterImpl createReportAdapter() {
        return new SestavaReportAdapterImpl(this);
    }

    @Override
    public SestavaReportAdapterImpl getReportAdapter() {
        return (SestavaReportAdapterImpl) super.getReportAdapter();
    }

    /**
     * @return sestava uz byla spoctena, takze ma co ukazat
     */
    public boolean showSestavaInFormData(Sestava sestava) {
        // The timestamp is set only by update for a report with both years.
        return sestava.getDatVypocet() != null;
    }

    /**
     * @return jazyky tiskovych sestav sestavy; bez vlastnich tiskovych sestav vychozi jazyky
     */
    public List<String> getSupportedLanguages(Sestava sestava) {
        Set<String> jazyky = new LinkedHashSet<>();
        for (WSReportDescriptor rd : getReportAdapter().getReports(sestava)) {
            jazyky.addAll(rd.getJazyky());
        }
        // Languages come in first-seen order without duplicates; getReports returns an empty list
        // on a read error, which also ends here with the defaults.
        return jazyky.isEmpty() ? new ArrayList<>(WSReportDescriptor.VYCHOZI_JAZYKY) : new ArrayList<>(jazyky);
    }

    /**
     * @return kod sestavy s obdobim, napr. {@code ROZV (1/2024 - 12/2024)}; bez obdobi jen kod
     */
    public String createDisplayName(Sestava sestava) {
        if (sestava.getRokOd() == null || sestava.getRokDo() == null) {
            return sestava.getKod();
        }
        // Same month defaults as stavy: a missing from-month shows as 1 and a missing to-month as
        // 12.
        return String.format("%s (%s/%d - %s/%d)", sestava.getKod(),
                sestava.getMesicOd() != null ? sestava.getMesicOd() : 1, sestava.getRokOd(),
                sestava.getMesicDo() != null ? sestava.getMesicDo() : 12, sestava.getRokDo());
    }

    /**
     * @return jmeno souboru z kodu rozvahy a vysledovky ({@code ROZV_VYSL}); chybejici se vynecha
     */
    public static String createBasicName(Sestava rozvaha, Sestava vysledovka) {
        StringBuilder sb = new StringBuilder();
        for (Sestava s : new Sestava[] {rozvaha, vysledovka}) {
            // When both codes are missing, the name is empty.
            if (s != null && s.getKod() != null) {
                if (sb.length() > 0) {
                    sb.append('_');
                }
                // Anything other than letters, digits, _ and - becomes _, so "R/V 1" gives R_V_1.
                sb.append(s.getKod().replaceAll("[^A-Za-z0-9_-]", "_"));
            }
        }
        return sb.toString();
    }
}
