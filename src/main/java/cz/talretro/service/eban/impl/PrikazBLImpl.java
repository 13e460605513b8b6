/*
 * Handles bank payment orders. It creates order items from documents, checks an order before
 * sending and renders it either as pain.001 XML through Pain001Helper or as semicolon-separated
 * text lines. It can also upload the file to the Fio API as multipart form data. pripravOdeslani
 * checks what generation relies on (account, header due date, complete items) and sets a default
 * file name. validatePrikazPredOdeslanimAsFio returns the reason sendOnline would be refused.
 * oznacJakoOdeslany and zrusOdeslani set and clear the state that isOdeslano reads. Items are
 * always read and written through the value-object BL of form 23016.
 */
package cz.talretro.service.eban.impl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import cz.talretro.dao.WSDaoException;
import cz.talretro.dao.query.WSFilters;
import cz.talretro.service.WSBaseService;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSFormInfo;
import cz.talretro.service.WSValueObjectBL;
import cz.talretro.service.impl.UctoBLImpl;
import cz.talretro.service.impl.WSValueObjectBLImpl;
import cz.talretro.util.PaymentRequiredException;
import cz.talretro.util.WSFormatUtil;
import cz.talretro.vo.dok.Bsp;
import cz.talretro.vo.dok.DoklFak;
import cz.talretro.vo.eban.PolPrikazu;
import cz.talretro.vo.eban.Prikaz;

/**
 * Platebni prikazy bankovniho uctu: polozky z neuhrazenych dokladu, vygenerovani souboru pro
 * banku (pain.001 u formatu prikazu s XML, jinak radkovy text: ucet protistrany, castka,
 * variabilni symbol, datum splatnosti, oddelene strednikem), odeslani do banky pres Fio API
 * (jen s licenci) a stav odeslani.
 */
public class PrikazBLImpl extends UctoBLImpl<Prikaz> {

    private static final Logger LOG = LoggerFactory.getLogger(PrikazBLImpl.class);

    /**
     * Stored in stavPrikazK. isOdeslano compares it ignoring case.
     */
    public static final String ODESLAN = "elPrikazStav.odeslan";
    /** Kod banky Fio. */
    private static final String FIO = "2010";
    /** Systemova vlastnost s adresou importu Fio API. */
    public static final String FIO_API_URL = "talretro.fioApiUrl";
    /**
     * Form number of the order-item evidence; getVoBL uses it to reach the item BL.
     */
    private static final int FORM_POL_PRIKAZU = 23016;

    public PrikazBLImpl(WSBaseService baseService, WSFormInfo formInfo) {
        super(baseService, formInfo);
    }

    /**
     * Returns true only for the sent state; a null state gives false.
     */
    public boolean isOdeslano(Prikaz prikaz) {
        return ODESLAN.equalsIgnoreCase(prikaz.getStavPrikazK());
    }

    /**
     * @return format prikazu bankovniho uctu je XML (pain.001)
     */
    public static boolean isXsltPrikaz(Bsp banka) {
        // Any format code containing "pain" in any letter case, such as "PAIN001", selects XML. A
        // null account, format or code selects text.
        return banka != null && banka.getElBanFormatPrikaz() != null && banka.getElBanFormatPrikaz().getKod() != null
                && banka.getElBanFormatPrikaz().getKod().toLowerCase().contains("pain");
    }

    /**
     * Returns a new helper on each call; the order argument does not influence it.
     */
    public Pain001Helper getPain001Helper(Prikaz prikaz) {
        return new Pain001Helper(this);
    }

    @SuppressWarnings("unchecked")
    public List<PolPrikazu> getPolozky(Prikaz prikaz) throws WSDaoException {
        // Queries all items whose prikaz equals the given order, fresh on each call.
        return ((WSValueObjectBL<PolPrikazu>) getVoBL(FORM_POL_PRIKAZU)).readTO(WSFilters.eq("prikaz", prikaz));
    }

    /**
     * Kontrola pred odeslanim (ucet, polozky, datum splatnosti z hlavicky) a vychozi jmeno souboru.
     */
    public void pripravOdeslani(Prikaz prikaz) throws WSBusinessException {
        // Each check throws on the first failure, so only one problem is reported at a time.
        if (prikaz.getBanka() == null) {
            throw new WSBusinessException(getMessage("prikazBezUctu", "Příkaz nemá bankovní účet."));
        }
        // The header due date is required only when items take their date from the header;
        // otherwise splatnost uses each item's own date.
        if (prikaz.isDatSplatZHlavicky() && prikaz.getDatSplat() == null) {
            throw new WSBusinessException(getMessage("prikazBezDataSplatnosti", "Příkaz nemá datum splatnosti."));
        }
        for (PolPrikazu p : getPolozky(prikaz)) {
            // Zero and negative amounts are rejected along with a missing IBAN. The message names
            // the linked document code, or is blank when there is none.
            if (p.getIban() == null || p.getCastka() <= 0) {
                throw new WSBusinessException(getMessage("prikazPolozkaNeuplna",
                        "Položka příkazu k dokladu %p nemá účet nebo kladnou částku.", p.getDoklFak() == null ? "" : p.getDoklFak().getKod()));
            }
        }
        // An order without items passes the loop above without error and fails here.
        if (getPolozky(prikaz).isEmpty()) {
            throw new WSBusinessException(getMessage("prikazBezPolozek", "Příkaz nemá žádné položky."));
        }
        // An existing name, such as one set by Pain001Helper.fillJmenoSouboru, is kept. Otherwise
        // the name becomes prikaz-<id>.txt, whatever the format.
        if (prikaz.getJmenoSoub() == null) {
            prikaz.setJmenoSoub("prikaz-" + prikaz.getId() + ".txt");
        }
    }

    /**
     * @param desetinnyOddelovac oddelovac desetinnych mist radkoveho formatu; {@code null} = carka
     */
    public String generujDoRetezce(Prikaz prikaz, String desetinnyOddelovac) throws WSBusinessException {
        List<PolPrikazu> polozky = getPolozky(prikaz);
        // XML output ignores desetinnyOddelovac.
        if (isXsltPrikaz(prikaz.getBanka())) {
            return getPain001Helper(prikaz).generuj(prikaz, polozky);
        }
        StringBuilder sb = new StringBuilder();
        for (PolPrikazu p : polozky) {
            // An amount of 1234.5 becomes "1234.50". With a null separator it is written as
            // "1234,50", and with "." as "1234.50". Each line is IBAN;amount;variable symbol;due
            // date ending in CRLF.
            String castka = BigDecimal.valueOf(p.getCastka()).setScale(2, RoundingMode.HALF_UP).toPlainString();
            sb.append(p.getIban()).append(';')
                    .append(desetinnyOddelovac == null ? castka.replace('.', ',') : castka.replace(".", desetinnyOddelovac))
                    .append(';').append(p.getVarSym() == null ? "" : p.getVarSym()).append(';')
                    .append(WSFormatUtil.formatToShortSqlDate(splatnost(prikaz, p))).append("\r\n");
        }
        return sb.toString();
    }

    static Calendar splatnost(Prikaz prikaz, PolPrikazu p) {
        // The header date wins when the order says so or the item has no date. Otherwise the
        // item's own date is used.
        return prikaz.isDatSplatZHlavicky() || p.getDatSplat() == null ? prikaz.getDatSplat() : p.getDatSplat();
    }

    /**
     * @return docasny soubor s prikazem (desetinna tecka); maze ho volajici
     */
    public File generujDoSouboru(Prikaz prikaz) throws WSBusinessException {
        try {
            // The suffix follows the same format test as generujDoRetezce, so the extension
            // matches the content.
            File f = File.createTempFile("prikaz", isXsltPrikaz(prikaz.getBanka()) ? ".xml" : ".txt");
            // The file always uses a dot as decimal separator and UTF-8 encoding.
            Files.write(f.toPath(), generujDoRetezce(prikaz, ".").getBytes(StandardCharsets.UTF_8));
            return f;
        } catch (IOException e) {
            // An I/O failure is rethrown with its own message as a business exception.
            throw new WSBusinessException(e.getMessage(), e);
        }
    }

    /**
     * @return proc prikaz nelze poslat pres Fio API; {@code null}, kdyz lze
     */
    public String validatePrikazPredOdeslanimAsFio(Prikaz prikaz) {
        // Checks run in order: licence, Fio bank code of the account, then a non-blank token. The
        // first failing check's message is returned.
        if (!getUctoProject().isFioAdapterSupported()) {
            return getMessage("licenceNepodporujeFio", "Licence nepovoluje odesílání příkazů do banky.");
        }
        Bsp banka = prikaz.getBanka();
        if (banka == null || !FIO.equals(banka.getSmerKod())) {
            return getMessage("prikazNeniFio", "Příkaz lze odeslat jen z účtu u Fio banky.");
        }
        if (banka.getTokenPrikaz() == null || banka.getTokenPrikaz().trim().isEmpty()) {
            return getMessage("prikazBezTokenu", "Bankovní účet nemá token pro odesílání příkazů.");
        }
        return null;
    }

    /**
     * Odesle soubor prikazu do importu Fio API (adresa ze systemove vlastnosti {@value #FIO_API_URL}).
     */
    public void sendOnline(Prikaz prikaz, File soubor) throws WSBusinessException {
        // Without the licence, sending fails before any property lookup or connection.
        if (!getUctoProject().isFioAdapterSupported()) {
            throw new PaymentRequiredException();
        }
        // The address comes from a JVM system property. If it is unset, sending stops with a
        // business error.
        String url = System.getProperty(FIO_API_URL);
        if (url == null) {
            throw new WSBusinessException(getMessage("fioApiNenastaveno", "Není nastavena adresa Fio API."));
        }
        // The multipart boundary changes with every call.
        String hranice = "----prikaz" + System.nanoTime();
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setDoOutput(true);
            c.setRequestMethod("POST");
            c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + hranice);
            try (OutputStream out = c.getOutputStream()) {
                // Sends three fields in order: the token, the type (xml or txt, using the same
                // test as generation) and the file bytes under its name. This requires an account
                // with a token, which validatePrikazPredOdeslanimAsFio checks.
                part(out, hranice, "token", null, prikaz.getBanka().getTokenPrikaz().getBytes(StandardCharsets.UTF_8));
                part(out, hranice, "type", null, (isXsltPrikaz(prikaz.getBanka()) ? "xml" : "txt").getBytes(StandardCharsets.UTF_8));
                part(out, hranice, "file", soubor.getName(), Files.readAllBytes(soubor.toPath()));
                // The closing delimiter with trailing dashes ends the body. The stream closes
                // before the response is read.
                out.write(("--" + hranice + "--\r\n").getBytes(StandardCharsets.UTF_8));
            }
            int status = c.getResponseCode();
            // Any status outside 200–299 fails. For example, 400 / 100 is 4.
            if (status / 100 != 2) {
                ByteArrayOutputStream odpoved = new ByteArrayOutputStream();
                // The error stream may be null. In that case the message carries an empty response
                // text.
                try (InputStream in = c.getErrorStream()) {
                    if (in != null) {
                        in.transferTo(odpoved);
                    }
                }
                throw new WSBusinessException(getMessage("prikazOdeslaniChyba", "Banka příkaz nepřijala (%p): %p", status,
                        odpoved.toString(StandardCharsets.UTF_8)));
            }
            // Reached only after a 2xx response.
            LOG.info("Prikaz {} odeslan do banky", prikaz.getId());
        } catch (IOException e) {
            throw new WSBusinessException(e.getMessage(), e);
        }
    }

    /**
     * Writes one part: the boundary line, a Content-Disposition with name and optional filename, a
     * blank line, the raw bytes and a closing CRLF.
     */
    private static void part(OutputStream out, String hranice, String jmeno, String soubor, byte[] data) throws IOException {
        out.write(("--" + hranice + "\r\nContent-Disposition: form-data; name=\"" + jmeno + "\""
                + (soubor != null ? "; filename=\"" + soubor + "\"" : "") + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        out.write(data);
        out.write("\r\n".getBytes(StandardCharsets.UTF_8));
    }

    public void oznacJakoOdeslany(Prikaz prikaz) throws WSBusinessException {
        // Sets the state through the accessor and persists the order with update.
        new VoAccessor().setValue(prikaz, "stavPrikazK", ODESLAN);
        update(prikaz);
    }

    public void zrusOdeslani(Prikaz prikaz) throws WSBusinessException {
        // A null state makes isOdeslano return false again.
        new VoAccessor().setValue(prikaz, "stavPrikazK", null);
        update(prikaz);
    }

    /**
     * Ulozi prikaz s polozkou za kazdy doklad: zbyvajici castka (v mene dokladu), variabilni
     * symbol, IBAN a splatnost dokladu.
     */
    @SuppressWarnings("unchecked")
    public void vytvorPrikaz(Prikaz prikaz, List<DoklFak> doklady) throws WSBusinessException {
        // This item BL creates the new instances and saves them.
        WSValueObjectBLImpl<PolPrikazu> polBL = (WSValueObjectBLImpl<PolPrikazu>) getVoBL(FORM_POL_PRIKAZU);
        WSValueObjectBLImpl<PolPrikazu>.VoAccessor a = polBL.new VoAccessor();
        // The order update and all item saves run inside one business task.
        doBusinessTask(() -> {
            update(prikaz);
            for (DoklFak d : doklady) {
                PolPrikazu p = polBL.newVoInstance();
                a.setValue(p, "prikaz", prikaz);
                a.setValue(p, "doklFak", d);
                // Uses the remaining amount in document currency when it is nonzero, otherwise the
                // domestic remainder. For example, 0 and 1500 give 1500.
                a.setValue(p, "castka", d.getJuhSumMen() != 0 ? d.getJuhSumMen() : d.getJuhSum());
                a.setValue(p, "varSym", d.getVarSym());
                a.setValue(p, "iban", d.getIban());
                // The document's due date is copied to the item, where splatnost uses it unless
                // the header date applies.
                a.setValue(p, "datSplat", d.getDatSplat());
                polBL.update(p);
            }
            return null;
        });
    }
}
