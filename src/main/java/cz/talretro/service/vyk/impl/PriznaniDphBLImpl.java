package cz.talretro.service.vyk.impl;

import cz.talretro.config.WSDbSettingHelper;
import cz.talretro.service.WSBaseService;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSFormInfo;
import cz.talretro.service.WSValueObjectBL;
import cz.talretro.vo.adr.Stat;
import cz.talretro.vo.ucto.RadekPriznaniDph;
import cz.talretro.vo.vyk.KonVykDph;
import cz.talretro.vo.vyk.PriznaniDphInfo;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;
import java.util.TreeMap;

/**
 * Business logika priznani DPH (formular 24011): zaklady a dane radku dani dokladu za obdobi a stat
 * registrace k DPH, sectene po radcich priznani. Radky 1 az 39 jsou dan na vystupu, radky od 40
 * naroky na odpocet. Dan radku s odpoctem v kracene vysi se nasobi koeficientem (v procentech); v
 * poslednim obdobi roku vyporadaci koeficient vyporada odpocet v kracene vysi celeho roku.
 * Koeficienty se zapisuji do priznani a do nastaveni firmy ({@code priznaniDph.koeficient.ROK},
 * {@code priznaniDph.vyporadaciKoeficient.ROK}).
 */
public class PriznaniDphBLImpl extends ObdobiDphBLImpl<PriznaniDphInfo> {

    /** Nejvetsi delka duvodu dodatecneho priznani. */
    public static final int DUVODY_MAX_DELKA = 72;

    /**
     * Rows numbered 40 and above are deductions; lower numbers, and keys without digits, are
     * output tax.
     */
    private static final int PRVNI_RADEK_ODPOCTU = 40;

    /**
     * A null koeficient counts as 100 in initializeData.
     */
    private Double koeficient, vyporadaciKoeficient, zmenaOdpoctu;
    private String kodZdanobd, stavPriznaniDph, duvodyProDodatecne;
    private RadekPriznaniDph dodatecneOproti;
    private Calendar datumZjisteniZmen;
    private Double danKUhradeR38;
    /** Vyporadani odpoctu v kracene vysi za rok, po {@link #initializeData()}. */
    private double vyporadani;
    private boolean splneniPodminek, subRound;
    /** Radek priznani - {zaklad, dan}, po {@link #initializeData()}. */
    private final Map<String, double[]> radky = new TreeMap<>();

    public PriznaniDphBLImpl(WSBaseService baseService, WSFormInfo formInfo) {
        super(baseService, formInfo);
    }

    /**
     * Zrusi parametry predchoziho priznani.
     */
    public void clearParameters() {
        // vyporadani is not reset here; initializeData recomputes it on every call.
        koeficient = vyporadaciKoeficient = zmenaOdpoctu = danKUhradeR38 = null;
        kodZdanobd = duvodyProDodatecne = null;
        stavPriznaniDph = "stavPriznaniDph.radne";
        dodatecneOproti = null;
        datumZjisteniZmen = null;
        splneniPodminek = subRound = false;
        radky.clear();
    }

    public Stat getStatLegislativa() {
        return getStat();
    }

    public String getStatLegislativaKod() {
        return getStat() == null ? null : getStat().getKod();
    }

    public void setStatLegislativa(Stat stat) {
        setStat(stat);
    }

    /**
     * @return kod zdanovaciho obdobi, napr. {@code 2024M03} nebo {@code 2024Q1}
     */
    public String getKodZdanovacihoObdobi(Integer rok, Integer mesic, Integer ctvrtleti) {
        // The month wins over the quarter: rok 2024 with mesic 3 gives 2024M03, and without a
        // month, ctvrtleti 1 gives 2024Q1.
        return mesic != null ? String.format("%dM%02d", rok, mesic) : rok + "Q" + ctvrtleti;
    }

    /** @return posledni mesic nebo ctvrtleti roku */
    public boolean isPosledniZdanovaciObdobi(Integer mesic, Integer ctvrtleti) {
        // A month other than 12 gives false even when ctvrtleti is 4.
        return mesic != null ? mesic == 12 : ctvrtleti != null && ctvrtleti == 4;
    }

    public Double getKoeficientDph(int rok) {
        return ctiKoeficient("priznaniDph.koeficient." + rok);
    }

    public Double getVyporadaciKoeficientDph(int rok) {
        return ctiKoeficient("priznaniDph.vyporadaciKoeficient." + rok);
    }

    private Double ctiKoeficient(String klic) {
        String hodnota = settings().getValueString(klic);
        // A missing or blank setting gives null. A non-numeric value throws NumberFormatException.
        return hodnota == null || hodnota.trim().isEmpty() ? null : Double.valueOf(hodnota.trim());
    }

    private WSDbSettingHelper settings() {
        return getUctoProject().getDbSettingHelper();
    }

    /**
     * @return koeficient roku obdobi z nastaveni firmy; bez nastaveni 100
     */
    public Double getDefaultKoeficient() {
        Double ulozeny = getKoeficientDph(getRok());
        return ulozeny != null ? ulozeny : 100d;
    }

    /**
     * @return chybova zprava pro koeficient mimo rozsah 0 az 100; null, je-li v poradku
     */
    public String validateKoeficient(Double hodnota) {
        // Both bounds are allowed. A null value throws on unboxing, so callers must pass a number.
        if (hodnota < 0 || hodnota > 100) {
            return getMessage("koeficientDphRozsah", "Hodnota koeficientu musí být v rozsahu 0 až 100.");
        }
        return null;
    }

    /**
     * Ulozi koeficienty do nastaveni firmy pro rok; vyporadaci jen za posledni obdobi roku.
     */
    public void setKoeficientDph(Integer rok, Integer mesic, Integer ctvrtleti, Double koef, Double vyporadaci) {
        // A null value leaves the stored setting unchanged. The value is stored via
        // String.valueOf, e.g. 85.0.
        if (koef != null) {
            settings().setValueString("priznaniDph.koeficient." + rok, String.valueOf(koef));
        }
        // The settlement coefficient is ignored outside the last period of the year.
        if (vyporadaci != null && isPosledniZdanovaciObdobi(mesic, ctvrtleti)) {
            settings().setValueString("priznaniDph.vyporadaciKoeficient." + rok, String.valueOf(vyporadaci));
        }
    }

    public Double getKoeficient() {
        return koeficient;
    }

    public void setKoeficient(Double koeficient) {
        this.koeficient = koeficient;
    }

    public Double getVyporadaciKoeficient() {
        return vyporadaciKoeficient;
    }

    public void setVyporadaciKoeficient(Double vyporadaciKoeficient) {
        this.vyporadaciKoeficient = vyporadaciKoeficient;
    }

    public void setZmenaOdpoctu(Double zmenaOdpoctu) {
        this.zmenaOdpoctu = zmenaOdpoctu;
    }

    public String getKodZdanobd() {
        return kodZdanobd;
    }

    public void setKodZdanobd(String kodZdanobd) {
        this.kodZdanobd = kodZdanobd;
    }

    public void setStavPriznaniDph(String stavPriznaniDph) {
        this.stavPriznaniDph = stavPriznaniDph;
    }

    public RadekPriznaniDph getDodatecneOproti() {
        return dodatecneOproti;
    }

    public void setDodatecneOproti(RadekPriznaniDph dodatecneOproti) {
        this.dodatecneOproti = dodatecneOproti;
    }

    public Calendar getDatumZjisteniZmen() {
        return datumZjisteniZmen;
    }

    public void setDatumZjisteniZmen(Calendar datumZjisteniZmen) {
        this.datumZjisteniZmen = datumZjisteniZmen;
    }

    public String getDuvodyProDodatecne() {
        return duvodyProDodatecne;
    }

    public void setDuvodyProDodatecne(String duvodyProDodatecne) {
        this.duvodyProDodatecne = duvodyProDodatecne;
    }

    public Double getDanKUhradeR38() {
        return danKUhradeR38;
    }

    public void setDanKUhradeR38(double danKUhradeR38) {
        this.danKUhradeR38 = danKUhradeR38;
    }

    public boolean isSplneniPodminek() {
        return splneniPodminek;
    }

    public void setSplneniPodminek(boolean splneniPodminek) {
        this.splneniPodminek = splneniPodminek;
    }

    /**
     * @param subRound castky radku zaokrouhlit na cela cisla
     */
    public void setSubRound(boolean subRound) {
        this.subRound = subRound;
    }

    public PriznaniDphInfo getPriznaniDphInfo() {
        PriznaniDphInfo info = new PriznaniDphInfo(getRok(), getMesic(), getCtvrtleti(), stavPriznaniDph);
        StringJoiner text = new StringJoiner("; ");
        // Locale.ROOT keeps a dot as the decimal separator whatever the default locale, e.g. "1:
        // 1000.00 / 210.00".
        radky.forEach((cislo, castky) -> text.add(String.format(Locale.ROOT, "%s: %.2f / %.2f", cislo, castky[0], castky[1])));
        info.setCastky(text.toString(), getDanNaVystupu(), getOdpocet());
        return info;
    }

    /**
     * Secte zaklady a dane radku dani obdobi po radcich priznani.
     */
    public void initializeData() throws WSBusinessException {
        radky.clear();
        // Share of the reduced deduction, e.g. koeficient 85 gives 0.85; without a koeficient it
        // is 1.
        double podil = (koeficient != null ? koeficient : 100) / 100;
        for (KonVykDph radek : radkyDani(getZacatek())) {
            double[] s = radky.computeIfAbsent(radek.getRadekPriznani(), k -> new double[2]);
            s[0] += radek.getZaklad();
            // Only the tax of reduced rows is scaled; the base always counts in full.
            s[1] += radek.isKraceni() ? radek.getDan() * podil : radek.getDan();
        }
        // Reset on every call, so any period other than the last of the year ends with 0.
        vyporadani = 0;
        if (vyporadaciKoeficient != null && isPosledniZdanovaciObdobi(getMesic(), getCtvrtleti())) {
            Calendar zacatekRoku = getZacatek();
            zacatekRoku.set(Calendar.MONTH, Calendar.JANUARY);
            for (KonVykDph radek : radkyDani(zacatekRoku)) {
                // The whole year's reduced tax times the difference of the shares. Example: dan
                // 1000, vyporadaci 90 and koeficient 85 give 1000 × (0.90 − 0.85) = 50. This
                // counts every reduced row, whatever its row number.
                vyporadani += radek.isKraceni() ? radek.getDan() * (vyporadaciKoeficient / 100 - podil) : 0;
            }
        }
        // Each row is rounded after summing. vyporadani stays unrounded. Math.round rounds halves
        // up, so -2.5 becomes -2.
        if (subRound) {
            for (double[] s : radky.values()) {
                s[0] = Math.round(s[0]);
                s[1] = Math.round(s[1]);
            }
        }
    }

    /**
     * @return radky dani s radkem priznani od dne do konce obdobi
     */
    private List<KonVykDph> radkyDani(Calendar od) {
        // Both date bounds are inclusive. Only tax rows with an assigned return row and the
        // selected registration state count.
        return session().createQuery("select k from " + KonVykDph.class.getName() + " k where k.radekPriznani is not null"
                + " and k.datDuzp >= :od and k.datDuzp <= :do and k.statDph = :stat", KonVykDph.class)
                .setParameter("od", od).setParameter("do", getKonec()).setParameter("stat", getStat()).getResultList();
    }

    /** @return radek priznani - {zaklad, dan} */
    public Map<String, double[]> getRadky() {
        // Returns the live map, so changes by the caller alter later sums and the XML.
        return radky;
    }

    /** @return dan na vystupu (radky pred radkem 40) */
    public double getDanNaVystupu() {
        return sumaDane(false);
    }

    /** @return odpocet dane (radky od 40) vcetne vyporadani a zmeny odpoctu */
    public double getOdpocet() {
        // A missing change of deduction counts as 0.
        return sumaDane(true) + vyporadani + (zmenaOdpoctu != null ? zmenaOdpoctu : 0);
    }

    private double sumaDane(boolean odpocet) {
        double sum = 0;
        for (Map.Entry<String, double[]> e : radky.entrySet()) {
            // >= binds tighter than ==, so a row counts when (number >= 40) equals odpocet; "40a"
            // counts as a deduction.
            if (cisloRadku(e.getKey()) >= PRVNI_RADEK_ODPOCTU == odpocet) {
                sum += e.getValue()[1];
            }
        }
        // Rounded to 2 decimals half up from the shortest decimal form of the double, e.g. 0.125
        // gives 0.13.
        return BigDecimal.valueOf(sum).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }

    private static int cisloRadku(String radek) {
        // All digits are joined, so "1a2" gives 12. A key without digits gives 0, i.e. output tax.
        String cislice = radek.replaceAll("\\D", "");
        return cislice.isEmpty() ? 0 : Integer.parseInt(cislice);
    }

    /**
     * Zaznamena podane priznani (formular 24061).
     */
    @SuppressWarnings("unchecked")
    public void ulozPriznaniDph() throws WSBusinessException {
        ((WSValueObjectBL<RadekPriznaniDph>) getVoBL(24061))
                .update(new RadekPriznaniDph(getStat(), getRok(), getMesic(), getCtvrtleti()));
    }
}
