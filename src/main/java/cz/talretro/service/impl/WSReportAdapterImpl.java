package cz.talretro.service.impl;

import cz.talretro.config.WSBundle;
import cz.talretro.config.WSLocale;
import cz.talretro.reports.impl.WSReportDescriptor;
import cz.talretro.service.WSFormInfo;
import cz.talretro.service.WSFormInfoSettings;
import cz.talretro.service.WSValueObjectBL;
import cz.talretro.vo.WSKodable;
import cz.talretro.vo.WSValueObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Texty sestavy jedne evidence v jazyce nastaveneho balicku: nazev a popis sestavy, jejich
 * prekladove klice, jazyky tisku a jmeno prilohy s vytistenymi zaznamy. Texty sestavy hleda
 * balicek mezi popisky pod klicem {@code report.<kod sestavy>} (popis pod {@code ..._desc}); kdyz
 * je nezna, pouzije nazev a popis z popisu sestavy.
 */
public class WSReportAdapterImpl {

    private static final String KLIC_PREDPONA = "report.";
    private static final String POPIS_PRIPONA = "_desc";
    /**
     * Positions of the groups in WSBundle.GROUPS, looked up by name once when the class loads.
     */
    private static final int LABELS = Arrays.asList(WSBundle.GROUPS).indexOf("labels");
    private static final int FORMS = Arrays.asList(WSBundle.GROUPS).indexOf("forms");

    private final WSValueObjectBL<?> bl;
    private WSReportDescriptor reportDescriptor;
    private WSBundle bundle;

    /**
     * @param bl business logika evidence; {@code null}, kdyz se texty berou jen z balicku
     */
    public WSReportAdapterImpl(WSValueObjectBL<?> bl) {
        this.bl = bl;
    }

    public void setReportDescriptor(WSReportDescriptor reportDescriptor) {
        this.reportDescriptor = reportDescriptor;
    }

    public void setBundle(WSBundle bundle) {
        this.bundle = bundle;
    }

    /**
     * A bundle set through setBundle wins. Otherwise the business logic's bundle is used, and
     * without business logic the default bundle.
     */
    private WSBundle bundle() {
        if (bundle != null) {
            return bundle;
        }
        return bl != null ? bl.getBundle() : WSBundle.getDefaultBundle();
    }

    /**
     * Needs setReportDescriptor first. E.g. report code faktura gives the key report.faktura.
     */
    private String klic() {
        return KLIC_PREDPONA + reportDescriptor.getReportCode();
    }

    /**
     * @param lokalizovat {@code true} = nazev v jazyce balicku, kdyz jej balicek zna;
     *        {@code false} = nazev z popisu sestavy
     * @return nazev sestavy
     */
    public String getReportTitle(boolean lokalizovat) {
        String text = lokalizovat ? bundle().getText(LABELS, klic()) : null;
        return text != null ? text : reportDescriptor.getNazev();
    }

    /**
     * @param lokalizovat {@code true} = jen klic, ktery balicek zna
     * @return prekladovy klic nazvu sestavy; {@code null}, kdyz se ma zobrazit nazev
     */
    public String getReportTitleTranslationKey(boolean lokalizovat) {
        // With lokalizovat, the key is returned only when the bundle has a text for it, so the
        // caller shows the plain title instead.
        if (lokalizovat && bundle().getText(LABELS, klic()) == null) {
            return null;
        }
        // The group name is prefixed, e.g. labels.report.faktura.
        return WSBundle.GROUPS[LABELS] + "." + klic();
    }

    /**
     * @param lokalizovat {@code true} = popis v jazyce balicku, kdyz jej balicek zna;
     *        {@code false} = popis z popisu sestavy
     * @return popis sestavy; {@code null}, kdyz zadny neni
     */
    public String getReportDescription(boolean lokalizovat) {
        String text = lokalizovat ? bundle().getText(LABELS, klic() + POPIS_PRIPONA) : null;
        return text != null ? text : reportDescriptor.getDescription();
    }

    /**
     * @param lokalizovat {@code true} = jen klic, ktery balicek zna
     * @return prekladovy klic popisu sestavy; {@code null}, kdyz se ma zobrazit popis
     */
    public String getReportDescriptionTranslationKey(boolean lokalizovat) {
        if (lokalizovat && bundle().getText(LABELS, klic() + POPIS_PRIPONA) == null) {
            return null;
        }
        return WSBundle.GROUPS[LABELS] + "." + klic() + POPIS_PRIPONA;
    }

    /**
     * @return titulek dokumentu: nazev evidence (z business logiky) a nazev sestavy
     */
    public String getReportTitle() {
        // Without business logic, or when it gives no title, the form title from the bundle is
        // used.
        String evidence = bl != null ? bl.getVoTitle() : null;
        return evidence != null ? evidence + " - " + getReportTitle(true) : getReportTitleNoBl();
    }

    /**
     * @return titulek dokumentu: nazev formulare sestavy (z balicku) a nazev sestavy
     */
    public String getReportTitleNoBl() {
        WSFormInfo formInfo = WSFormInfoSettings.getFormInfoByCode(reportDescriptor.getFormInfoCode());
        // A report of an unknown form gets only its own title, without a prefix.
        if (formInfo == null) {
            return getReportTitle(true);
        }
        String formular = bundle().getTitle(FORMS, formInfo.getCodeForVisual(), false);
        return formular + " - " + getReportTitle(true);
    }

    /**
     * @param rd sestava
     * @return jazyky, ve kterych lze sestavu tisknout: kod jazyka a jeho nazev
     */
    public Map<String, Object> getAllLocales(WSReportDescriptor rd) {
        Map<String, Object> result = new LinkedHashMap<>();
        // The order of the report's languages is kept; a repeated code keeps its first position
        // but holds the last WSLocale.
        for (String jazyk : rd.getJazyky()) {
            result.put(jazyk, new WSLocale(jazyk));
        }
        return result;
    }

    /**
     * @param vos tistene zaznamy
     * @return jmeno prilohy (bez pripony): nazev sestavy a kody (nebo id) zaznamu
     */
    public String getAttachmentName(List<? extends WSValueObject> vos) {
        List<String> kody = new ArrayList<>();
        for (WSValueObject vo : vos) {
            // Records without a code, or not WSKodable, are named by id. E.g. codes A1 and A2 give
            // "<title> A1 A2".
            String kod = vo instanceof WSKodable ? ((WSKodable) vo).getKod() : null;
            kody.add(kod != null ? kod : String.valueOf(vo.getId()));
        }
        // With no records the name is just the report title, without a trailing space.
        return kody.isEmpty() ? getReportTitle(true) : getReportTitle(true) + " " + String.join(" ", kody);
    }
}
