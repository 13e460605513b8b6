package cz.talretro.service.mail;

import cz.talretro.WSProject;
import cz.talretro.config.WSBundle;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSValueObjectBL;
import cz.talretro.vo.UserInfo;
import cz.talretro.vo.WSEmailable;
import cz.talretro.vo.WSKodable;
import cz.talretro.vo.WSValueObject;
import cz.talretro.vo.nast.Nastaveni;
import cz.talretro.vo.w.SablonaMail;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Priprava obsahu e-mailu: predmet a text e-mailu se zaznamy (doklady), obsah ze souborovych
 * sablon, odesilatel a jmena priloh. Sablony jsou soubory {@code mail/<jazyk>/<jmeno>.txt} a
 * {@code .html} na classpath (bez jazyka {@code mail/<jmeno>.*} = cesky); znacky
 * {@code ${klic}} v nich nahradi parametry (v HTML escapovane).
 */
public class MailUtil {

    private static final String SABLONY_DIR = "mail/";
    private static final String SABLONA_ZAZNAMU = "odeslani-dokladu";
    /**
     * Marker names use letters, digits and underscore only. Something like "${a-b}" stays in the
     * text unchanged.
     */
    private static final Pattern ZNACKA = Pattern.compile("\\$\\{([A-Za-z0-9_]+)}");

    /**
     * Obsah e-mailu se zaznamy: predmet a text z parametru {@code subject} a {@code content}, jinak
     * predmet z nazvu evidence a kodu zaznamu a text ze zaznamu ({@link WSEmailable}) nebo
     * vychozi text podle poctu priloh.
     *
     * @param voBl business logika zaznamu
     * @param langCode jazyk textu; {@code null} = jazyk uzivatele
     * @param vos odesilane zaznamy
     * @param params parametry ({@code subject}, {@code content})
     * @param pocetPriloh pocet prikladanych souboru
     * @return obsah e-mailu
     * @throws WSBusinessException kdyz chybi sablona e-mailu
     */
    public MailData prepareMailData(WSValueObjectBL<?> voBl, String langCode, List<? extends WSValueObject> vos,
            Map<String, ?> params, int pocetPriloh) throws WSBusinessException {
        // With an explicit language, the legislation country of the current business logic is
        // still used.
        WSBundle bundle = langCode != null ? WSBundle.getBundle(langCode, voBl.getCurrentLegislationCountryCode()) : voBl.getBundle();

        // Example: title "Faktury" with records FV1 and FV2 gives "Faktury FV1 FV2". A record
        // without a code contributes its id. trim() drops the leading space when the title is
        // null.
        StringBuilder sb = new StringBuilder(voBl.getVoTitle() != null ? voBl.getVoTitle() : "");
        for (WSValueObject vo : vos) {
            String kod = vo instanceof WSKodable ? ((WSKodable) vo).getKod() : null;
            sb.append(' ').append(kod != null ? kod : String.valueOf(vo.getId()));
        }
        String nazev = sb.toString().trim();
        String subject = text(params.get("subject"));
        if (subject == null) {
            subject = nazev;
        }

        String content = text(params.get("content"));
        // The record's own e-mail text is used only when exactly one record is sent.
        if (content == null && vos.size() == 1 && vos.get(0) instanceof WSEmailable) {
            content = text(((WSEmailable) vos.get(0)).getText4Email());
        }
        if (content == null) {
            if (pocetPriloh == 1) {
                content = bundle.getLabelTitle("mailDefaultBody", "Dobrý den,\n\nv příloze Vám zasíláme slíbený dokument.");
            } else if (pocetPriloh > 1) {
                content = bundle.getLabelTitle("mailDefaultBodyVice",
                        "Dobrý den,\n\nv příloze Vám zasíláme slíbené dokumenty (%p).", pocetPriloh);
            } else {
                content = bundle.getLabelTitle("mailDefaultBodyBezPrilohy", "Dobrý den,\n\nzasíláme Vám %p.", nazev);
            }
        }

        Map<String, Object> hodnoty = new HashMap<>();
        hodnoty.put("subject", subject);
        hodnoty.put("content", content);
        // Only the HTML template is read here. The plain-text part is the content itself, and
        // subject and content are HTML-escaped when filled in.
        String html = fill(readSablona(SABLONA_ZAZNAMU + ".html", langCode), hodnoty, true);
        if (html == null) {
            throw new WSBusinessException("Šablona e-mailu " + SABLONA_ZAZNAMU + " nebyla nalezena.");
        }
        // The sender is resolved from the logged user and the company settings, never from params.
        return new MailData(resolveSender(voBl, voBl.getProject(), null), subject, content, html);
    }

    /**
     * Jako {@link #prepareMailData(WSValueObjectBL, String, List, Map, int)}; predmet a text, ktere
     * parametry neuvadi, se vezmou ze sablony e-mailu firmy.
     *
     * @param sablona sablona e-mailu; {@code null} = bez sablony
     */
    public MailData prepareMailData(WSValueObjectBL<?> voBl, String langCode, List<? extends WSValueObject> vos,
            Map<String, ?> params, int pocetPriloh, SablonaMail sablona) throws WSBusinessException {
        // The copy keeps the caller's map unchanged. Because putIfAbsent is used, explicit
        // parameters win over the template. A blank explicit value still blocks the template's
        // value and is then treated as absent, so the default text is used.
        Map<String, Object> p = new HashMap<>(params);
        if (sablona != null) {
            if (sablona.getPredmet() != null) {
                p.putIfAbsent("subject", sablona.getPredmet());
            }
            if (sablona.getText() != null) {
                p.putIfAbsent("content", sablona.getText());
            }
        }
        return prepareMailData(voBl, langCode, vos, p, pocetPriloh);
    }

    /**
     * Obsah e-mailu jen ze souborove sablony (ne z databaze firmy).
     *
     * @param sablona jmeno sablony
     * @param langCode jazyk sablony; {@code null} = cesky
     * @param params hodnoty znacek; {@code subject} je i predmet e-mailu
     * @param sender odesilatel; {@code null} = vychozi odesilatel SMTP serveru
     * @return obsah e-mailu
     * @throws WSBusinessException kdyz sablona neexistuje
     */
    public MailData prepareMailDataFilesystemOnly(String sablona, String langCode, Map<String, ?> params, String sender)
            throws WSBusinessException {
        // Either template may be missing; the exception comes only when both are. The subject
        // comes from the parameters, never from the template.
        String text = fill(readSablona(sablona + ".txt", langCode), params, false);
        String html = fill(readSablona(sablona + ".html", langCode), params, true);
        if (text == null && html == null) {
            throw new WSBusinessException("Šablona e-mailu " + sablona + " nebyla nalezena.");
        }
        return new MailData(sender, text(params.get("subject")), text, html);
    }

    /**
     * Odesilatel e-mailu firmy: zadany odesilatel, jinak e-mail prihlaseneho uzivatele, jinak
     * e-mail firmy z nastaveni.
     *
     * @param bl business logika, jejiz projekt se pouzije, kdyz projekt neni zadan
     * @param project projekt uzivatele
     * @param sender zadany odesilatel; {@code null} = podle uzivatele a firmy
     * @return odesilatel; {@code null}, kdyz jej nelze urcit (pouzije se vychozi odesilatel SMTP)
     */
    public String resolveSender(WSValueObjectBL<?> bl, WSProject project, String sender) {
        // A blank sender falls through to the next source. Every value returned is trimmed.
        if (text(sender) != null) {
            return sender.trim();
        }
        WSProject p = project != null ? project : bl.getProject();
        UserInfo user = p.getLoggedUserInfo();
        if (user != null && text(user.getEmail()) != null) {
            return user.getEmail().trim();
        }
        Nastaveni nastaveni = p.getNastaveniAPI();
        if (nastaveni != null && text(nastaveni.getEmail()) != null) {
            return nastaveni.getEmail().trim();
        }
        return null;
    }

    /**
     * @param name jmeno dokumentu
     * @return jmeno prilohy PDF
     */
    public String pdfFilename(String name) {
        return filename(name) + ".pdf";
    }

    /**
     * @param name jmeno dokumentu
     * @return jmeno prilohy ISDOCX
     */
    public String isdocxFilename(String name) {
        return filename(name) + ".isdocx";
    }

    /** Znaky, ktere nesmi byt ve jmene souboru, a mezery nahradi podtrzitkem. */
    private static String filename(String name) {
        // Runs of forbidden characters and whitespace collapse into one underscore, so "Faktura
        // FV/1" becomes "Faktura_FV_1". A name made only of such characters gives "_", not
        // "dokument".
        String s = name == null ? "" : name.trim().replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}\\s]+", "_");
        return s.isEmpty() ? "dokument" : s;
    }

    private static String readSablona(String soubor, String langCode) throws WSBusinessException {
        ClassLoader cl = MailUtil.class.getClassLoader();
        InputStream in = null;
        // The default language skips the localized lookup. A missing localized file falls back to
        // the file directly under mail/.
        if (langCode != null && !WSBundle.DEFAULT_LANG.equals(langCode)) {
            in = cl.getResourceAsStream(SABLONY_DIR + langCode + "/" + soubor);
        }
        if (in == null) {
            in = cl.getResourceAsStream(SABLONY_DIR + soubor);
        }
        if (in == null) {
            return null;
        }
        try (InputStream s = in) {
            return new String(s.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new WSBusinessException("Šablonu e-mailu " + soubor + " nelze přečíst.", e);
        }
    }

    private static String fill(String sablona, Map<String, ?> params, boolean html) {
        if (sablona == null) {
            return null;
        }
        Matcher m = ZNACKA.matcher(sablona);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            Object hodnota = params.get(m.group(1));
            // A marker with no value is replaced by an empty string, never left in the output.
            String s = hodnota != null ? hodnota.toString() : "";
            if (html) {
                // "&" is replaced first so the entities produced by the later replacements are not
                // escaped again. Newlines become "<br>" after escaping, so the tag itself stays
                // intact.
                s = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
                        .replace("\n", "<br>\n");
            }
            // quoteReplacement makes "$" and "\" in values literal instead of group references.
            m.appendReplacement(sb, Matcher.quoteReplacement(s));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    private static String text(Object o) {
        // The original, untrimmed string is returned; only the blank test uses the trimmed form.
        return o != null && !o.toString().trim().isEmpty() ? o.toString() : null;
    }
}
