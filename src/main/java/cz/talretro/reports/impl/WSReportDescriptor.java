package cz.talretro.reports.impl;

import java.text.Normalizer;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Popis jedne tiskove sestavy (reportu) formulare: kod a nazev, zda je vychozi, ktere staty
 * legislativy obsluhuje, v jakem poradi tiskne zaznamy, zda tiskne soucty a heslo, kterym se
 * vystupni PDF chrani proti uprave.
 */
public class WSReportDescriptor {

    /** Kod statu, ktery znamena, ze sestava plati pro vsechny staty. */
    public static final String VSECHNY_STATY = "ALL";

    /** Jazyky, ve kterych lze sestavu tisknout, pokud sestava nerekne jinak. */
    public static final List<String> VYCHOZI_JAZYKY = Collections.unmodifiableList(Arrays.asList("cs", "sk", "en", "de"));

    /** Predpona identifikace sestavy ulozene v databazi. */
    public static final String DB_PREFIX = "db:";

    private final String formInfoCode;
    private final String reportCode;
    private final String nazev;
    private String popis;
    private boolean vychozi;
    private String predvybranyPocet;
    private boolean rozsiritelna;
    private boolean sumovana;
    private String sumKod;
    /**
     * A new descriptor applies to all states until setStatCodes is called.
     */
    private Collection<String> statCodes = Collections.singletonList(VSECHNY_STATY);
    private List<String> ordering;
    /**
     * This shares the unmodifiable default list; setJazyky replaces it and never modifies it.
     */
    private List<String> jazyky = VYCHOZI_JAZYKY;
    private Integer idReportu;
    /**
     * null means the PDF is not protected; an empty string is also treated as no protection when
     * the PDF is exported.
     */
    private String masterPassword;

    /**
     * @param formInfoCode kod formulare, jehoz zaznamy sestava tiskne
     * @param reportCode kod sestavy, jednoznacny v ramci formulare
     * @param nazev nazev sestavy, kdyz jej jazykovy balicek nezna
     */
    public WSReportDescriptor(String formInfoCode, String reportCode, String nazev) {
        this.formInfoCode = formInfoCode;
        this.reportCode = reportCode;
        this.nazev = nazev;
    }

    public String getFormInfoCode() {
        return formInfoCode;
    }

    public String getReportCode() {
        return reportCode;
    }

    public String getNazev() {
        return nazev;
    }

    /**
     * @return popis sestavy; {@code null}, kdyz zadny nema
     */
    public String getDescription() {
        return popis;
    }

    public void setDescription(String popis) {
        this.popis = popis;
    }

    public boolean isDefault() {
        return vychozi;
    }

    public void setDefault(boolean vychozi) {
        this.vychozi = vychozi;
    }

    /**
     * @return kolik zaznamu ma klient k tisku predvybrat ({@code "1"} = jen aktualni zaznam);
     *         {@code null} = vsechny vybrane
     */
    public String getPredvybranyPocet() {
        return predvybranyPocet;
    }

    public void setPredvybranyPocet(String predvybranyPocet) {
        this.predvybranyPocet = predvybranyPocet;
    }

    /**
     * @return zda si uzivatel muze sestavu rozsirit o vlastni upravu
     */
    public boolean isRozsiritelna() {
        return rozsiritelna;
    }

    public void setRozsiritelna(boolean rozsiritelna) {
        this.rozsiritelna = rozsiritelna;
    }

    /**
     * @return zda sestava na konci tiskne soucty ciselnych vlastnosti
     */
    public boolean isSumovana() {
        return sumovana;
    }

    public void setSumovana(boolean sumovana) {
        this.sumovana = sumovana;
    }

    /**
     * @return vlastnosti oddelene carkou, ktere sumovana sestava scita; {@code null} = vsechny
     *         ciselne vlastnosti
     */
    public String getSumKod() {
        return sumKod;
    }

    public void setSumKod(String sumKod) {
        this.sumKod = sumKod;
    }

    /**
     * @return kody statu legislativy, pro ktere sestava plati; {@link #VSECHNY_STATY} = pro vsechny
     */
    public Collection<String> getStatCodes() {
        return statCodes;
    }

    public void setStatCodes(Collection<String> statCodes) {
        this.statCodes = statCodes;
    }

    /**
     * @param stat kod statu; {@code null} = jakykoli
     * @return zda sestava plati pro dany stat
     */
    public boolean isProStat(String stat) {
        // A null state matches any report, and "ALL" in the codes matches every state. For a
        // non-null state, statCodes must not be null.
        return stat == null || statCodes.contains(VSECHNY_STATY) || statCodes.contains(stat);
    }

    /**
     * @return vlastnosti, podle kterych se zaznamy pro sestavu radi (predpona {@code -} = sestupne);
     *         {@code null} = ponechat razeni seznamu
     */
    public List<String> getOrdering() {
        return ordering;
    }

    public void setOrdering(List<String> ordering) {
        this.ordering = ordering;
    }

    /**
     * @return kody jazyku, ve kterych lze sestavu tisknout
     */
    public List<String> getJazyky() {
        return jazyky;
    }

    public void setJazyky(List<String> jazyky) {
        this.jazyky = jazyky;
    }

    /**
     * @return zda jde o sestavu ulozenou uzivatelem v databazi (ma id zaznamu)
     */
    public boolean isUzivatelsky() {
        // Built-in reports never have an id, so only reports stored in the database count as user
        // reports.
        return idReportu != null;
    }

    /**
     * @param idReportu id zaznamu sestavy ulozene v databazi
     */
    public void setIdReportu(Integer idReportu) {
        this.idReportu = idReportu;
    }

    /**
     * @return identifikace sestavy v URL: {@code db:<id>} u sestav z databaze, jinak kod sestavy
     */
    public String getReportIdForURL() {
        // For example, id 42 gives "db:42".
        return isUzivatelsky() ? DB_PREFIX + idReportu : reportCode;
    }

    /**
     * @return jmeno sestavy jednoznacne mezi vsemi formulari ({@code <formular>-<kod sestavy>}),
     *         bez diakritiky a jen z pismen, cislic, pomlcek a podtrzitek
     */
    public String getNameForAutoTiskNormalized() {
        String name = formInfoCode + "-" + reportCode;
        // NFD splits each accented letter into its base letter and a combining mark, and removing
        // the marks keeps the base letter, so "č" becomes "c".
        name = Normalizer.normalize(name, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
        // Every other character becomes "_", so "Příjem x-detail" becomes "Prijem_x-detail".
        // Different codes can therefore map to the same name.
        return name.replaceAll("[^A-Za-z0-9_-]", "_");
    }

    /**
     * @return klic souboru metadat sestavy (spolecny pro vsechny staty)
     */
    public String getKeyForMetadata() {
        // For example, form "F" and report "detail" give "F/detail.json".
        return formInfoCode + "/" + reportCode + ".json";
    }

    /**
     * @param stat kod statu legislativy
     * @return klic souboru metadat sestavy pro dany stat
     */
    public String getKeyForMetadata(String stat) {
        // For example, form "F", report "detail" and state "SK" give "F/detail_SK.json".
        return formInfoCode + "/" + reportCode + "_" + stat + ".json";
    }

    /**
     * @return heslo vlastnika, kterym se vystupni PDF chrani proti uprave; {@code null} = bez ochrany
     */
    public String getMasterPassword() {
        return masterPassword;
    }

    public void setMasterPassword(String masterPassword) {
        this.masterPassword = masterPassword;
    }

    @Override
    public String toString() {
        return "WSReportDescriptor[" + formInfoCode + "/" + reportCode + "]";
    }
}
