/*
 * Fills a button link template for a set of objects. The object overloads collect the ids of saved
 * objects and delegate to the list overload, which joins the ids, replaces each ${name} occurrence
 * with its value and URL-encodes that value. An unknown name, or id or objectUrl with no ids,
 * aborts with WSBusinessException.
 */
package cz.talretro.service.w.impl;

import cz.talretro.service.WSBaseService;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSFormInfo;
import cz.talretro.service.impl.UctoBLImpl;
import cz.talretro.vo.WSValueObject;
import cz.talretro.vo.w.CustomButton;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Business logika uzivatelskych tlacitek (formular 30032). Odkaz tlacitka je sablona s promennymi
 * {@code ${companyUrl}} (adresa firmy), {@code ${evidence}} (cesta evidence), {@code ${id}}
 * (id objektu oddelena carkou), {@code ${objectUrl}} (adresa objektu nebo vyctu objektu
 * v evidenci) a {@code ${baseUrl}} (adresa serveru); hodnoty se do odkazu koduji.
 */
public class CustomButtonBLImpl extends UctoBLImpl<CustomButton> {

    /**
     * Names are letters only, so something like ${my_id} does not match and stays in the link as
     * literal text.
     */
    private static final Pattern VARIABLE = Pattern.compile("\\$\\{([A-Za-z]+)}");

    public CustomButtonBLImpl(WSBaseService baseService, WSFormInfo formInfo) {
        super(baseService, formInfo);
    }

    /**
     * Odkaz tlacitka pro objekty (neulozene a {@code null} se vynechaji).
     */
    public String resolveLink(String template, String companyUrl, String evidence, URI baseUri, WSValueObject[] objects)
            throws WSBusinessException {
        // Null and unsaved objects contribute no id, so an array of only new objects yields an
        // empty id list.
        List<Integer> ids = new ArrayList<>();
        for (WSValueObject vo : objects) {
            if (vo != null && vo.isPersistent()) {
                ids.add(vo.getId());
            }
        }
        return resolveLink(template, companyUrl, evidence, baseUri, ids);
    }

    /**
     * Odkaz tlacitka pro jeden objekt ({@code null} = bez objektu).
     */
    public String resolveLink(String template, String companyUrl, String evidence, WSValueObject object)
            throws WSBusinessException {
        // No base URI is passed, so ${baseUrl} resolves to an empty string.
        return resolveLink(template, companyUrl, evidence, null, new WSValueObject[] {object});
    }

    /**
     * @throws WSBusinessException kdyz sablona obsahuje neznamou promennou, nebo promennou
     *         objektu a zadny objekt neni
     */
    public String resolveLink(String template, String companyUrl, String evidence, URI baseUri, List<Integer> objectIds)
            throws WSBusinessException {
        // Ids are joined by commas: [5, 7] gives '5,7'.
        StringBuilder ids = new StringBuilder();
        for (Integer id : objectIds) {
            if (ids.length() > 0) {
                ids.append(',');
            }
            ids.append(id);
        }
        Matcher m = VARIABLE.matcher(template);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String value;
            switch (m.group(1)) {
                case "companyUrl":
                    value = companyUrl;
                    break;
                case "baseUrl":
                    value = baseUri != null ? baseUri.toString() : null;
                    break;
                case "evidence":
                    value = evidence;
                    break;
                case "id":
                    value = requireObjects(ids, m.group(1));
                    break;
                case "objectUrl":
                    requireObjects(ids, m.group(1));
                    // One id yields a plain path and more ids a parenthesised list: companyUrl c,
                    // evidence faktura and ids [5, 7] give 'c/faktura/(5,7)', while id 5 alone
                    // gives 'c/faktura/5'.
                    value = companyUrl + "/" + evidence + "/" + (objectIds.size() == 1 ? ids : "(" + ids + ")");
                    break;
                default:
                    throw new WSBusinessException(getMessage("customButtonNeznamaPromenna",
                            "Odkaz tlačítka obsahuje neznámou proměnnou '%p'.", m.group(1)));
            }
            // Null values insert nothing. URLEncoder uses form encoding, so a space becomes '+';
            // slashes, colons, commas and parentheses are decoded back so URLs and id lists stay
            // readable.
            m.appendReplacement(sb, Matcher.quoteReplacement(value == null ? ""
                    : URLEncoder.encode(value, StandardCharsets.UTF_8).replace("%2F", "/").replace("%3A", ":")
                            .replace("%2C", ",").replace("%28", "(").replace("%29", ")")));
        }
        // Copies the text after the last variable.
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * Returns the joined ids, or throws when there are none so that a link never ends up with an
     * empty id.
     */
    private String requireObjects(CharSequence ids, String variable) throws WSBusinessException {
        if (ids.length() == 0) {
            throw new WSBusinessException(getMessage("customButtonBezObjektu",
                    "Odkaz tlačítka potřebuje objekt (proměnná '%p'), ale žádný není vybrán.", variable));
        }
        return ids.toString();
    }
}
