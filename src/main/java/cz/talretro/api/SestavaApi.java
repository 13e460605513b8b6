package cz.talretro.api;

import java.util.Calendar;
import java.util.Collection;

/**
 * A financial statement (sestava) in the form data: its id, code and name, type, the periods it
 * is computed for and compared with, when it was computed and the reports it can be printed with.
 */
public class SestavaApi {

    /**
     * Public final fields with no getters; readers use the fields directly.
     */
    public final Integer id;
    public final String kod;
    public final String nazev;
    public final String typSesK;
    /**
     * The computed range runs from rokOd/mesicOd to rokDo/mesicDo. The pred fields give the
     * compared range in the same way.
     */
    public final Integer rokOd;
    public final Integer mesicOd;
    public final Integer rokDo;
    public final Integer mesicDo;
    public final Integer predRokOd;
    public final Integer predMesicOd;
    public final Integer predRokDo;
    public final Integer predMesicDo;
    public final Calendar datVypocet;
    public final String typVypSestavyK;
    public final boolean standard;
    public final Collection<ReportDescriptor> reporty;
    public final String poznamka;

    /**
     * Everything is stored as given. The Calendar and the collection are not copied, so later
     * changes to them show here.
     */
    public SestavaApi(Integer id, String kod, String nazev, String typSesK, Integer rokOd, Integer mesicOd,
            Integer rokDo, Integer mesicDo, Integer predRokOd, Integer predMesicOd, Integer predRokDo,
            Integer predMesicDo, Calendar datVypocet, String typVypSestavyK, boolean standard,
            Collection<ReportDescriptor> reporty, String poznamka) {
        this.id = id;
        this.kod = kod;
        this.nazev = nazev;
        this.typSesK = typSesK;
        this.rokOd = rokOd;
        this.mesicOd = mesicOd;
        this.rokDo = rokDo;
        this.mesicDo = mesicDo;
        this.predRokOd = predRokOd;
        this.predMesicOd = predMesicOd;
        this.predRokDo = predRokDo;
        this.predMesicDo = predMesicDo;
        this.datVypocet = datVypocet;
        this.typVypSestavyK = typVypSestavyK;
        this.standard = standard;
        this.reporty = reporty;
        this.poznamka = poznamka;
    }
}
