package cz.talretro.service.uses.impl;

import cz.talretro.reports.impl.WSReportDescriptor;
import cz.talretro.service.WSBaseService;
import cz.talretro.service.WSFormInfo;
import cz.talretro.service.impl.UctoBLImpl;
import cz.talretro.vo.uses.Sestava;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Business logika uzivatelskych sestav (rozvaha, vysledovka, ...; formular 3102). Sestava se
 * pocita za obdobi od mesice/roku do mesice/roku; tiskove sestavy ma vlastni
 * ({@link SestavaReportAdapterImpl}).
 */
public class SestavaBLImpl extends UctoBLImpl<Sestava> {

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
        return jazyky.isEmpty() ? new ArrayList<>(WSReportDescriptor.VYCHOZI_JAZYKY) : new ArrayList<>(jazyky);
    }

    /**
     * @return kod sestavy s obdobim, napr. {@code ROZV (1/2024 - 12/2024)}; bez obdobi jen kod
     */
    public String createDisplayName(Sestava sestava) {
        if (sestava.getRokOd() == null || sestava.getRokDo() == null) {
            return sestava.getKod();
        }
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
            if (s != null && s.getKod() != null) {
                if (sb.length() > 0) {
                    sb.append('_');
                }
                sb.append(s.getKod().replaceAll("[^A-Za-z0-9_-]", "_"));
            }
        }
        return sb.toString();
    }
}
