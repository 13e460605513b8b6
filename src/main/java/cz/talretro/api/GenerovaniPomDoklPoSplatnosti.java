package cz.talretro.api;

import java.util.List;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Result of generating the auxiliary VAT documents for invoices unpaid after their due date: the
 * generated documents (id and evidence type), the message for the user and an error, if any.
 */
public class GenerovaniPomDoklPoSplatnosti {

    /**
     * Each pair holds the id of a generated document and the evidence type it belongs to.
     */
    public final List<Pair<Integer, EvidenceType>> doklady;
    public final String zprava;
    public final String chyba;

    /**
     * Values are stored as given; the list is not copied.
     */
    public GenerovaniPomDoklPoSplatnosti(List<Pair<Integer, EvidenceType>> doklady, String zprava, String chyba) {
        this.doklady = doklady;
        this.zprava = zprava;
        this.chyba = chyba;
    }
}
