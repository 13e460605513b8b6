package cz.talretro.service.w.impl;

import cz.talretro.service.WSBaseService;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSFormInfo;
import cz.talretro.service.impl.WSValueObjectBLImpl;
import cz.talretro.vo.WSValueObject;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Business logika automatizaci (formular 30081, tabulka {@code wautomation}, historie behu
 * v {@code wautomationrun}). Automatizace vola API firmy na adrese serveru, ktera se ji ulozi pri
 * importu (viz {@link #setRequestServerUrl(String)}).
 */
public class AutomationBLImpl extends WSValueObjectBLImpl<WSValueObject> {

    private static final Logger LOG = LoggerFactory.getLogger(AutomationBLImpl.class);

    /** Vlastnost automatizace s adresou firmy na serveru. */
    private static final String SERVER_URL = "serverUrl";

    /**
     * The value stays on the thread until it is cleared. A thread reused without
     * clearRequestServerUrl would give a later save the stale address.
     */
    private static final ThreadLocal<String> REQUEST_SERVER_URL = new ThreadLocal<>();

    /**
     * This belongs to the instance and is overwritten by every delete.
     */
    private DeleteWarning lastDeleteWarning;

    public AutomationBLImpl(WSBaseService baseService, WSFormInfo formInfo) {
        super(baseService, formInfo);
    }

    /**
     * Adresa firmy na serveru ({@code http://host:port/c/firma}) pro automatizace ukladane
     * v aktualnim pozadavku; plati do {@link #clearRequestServerUrl()}.
     */
    public static void setRequestServerUrl(String serverUrl) {
        REQUEST_SERVER_URL.set(serverUrl);
    }

    public static void clearRequestServerUrl() {
        REQUEST_SERVER_URL.remove();
    }

    /**
     * Ukladana automatizace dostane adresu firmy z aktualniho pozadavku, je-li nastavena.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void update(WSValueObject vo) throws WSBusinessException {
        String serverUrl = REQUEST_SERVER_URL.get();
        // When no address is set, or the object lacks the property, the stored address is left
        // untouched.
        if (serverUrl != null && vo.containsProperty(SERVER_URL)) {
            ((VoAccessor) createAccessor()).setValue(vo, SERVER_URL, serverUrl);
        }
        super.update(vo);
    }

    /**
     * Smaze automatizaci i s historii behu. Byla-li automatizace aktivni, zapamatuje si varovani,
     * ze jeji dalsi behy odpadnou ({@link #getLastDeleteWarning()}).
     */
    @Override
    public void delete(int id) throws WSBusinessException {
        // The warning is reset first, so a failed delete or an inactive automation never reports
        // an earlier warning.
        lastDeleteWarning = null;
        boolean active = doBusinessTask(() -> {
            // The active flag is read before the row is deleted; afterwards it is gone.
            List<?> rows = session().createNativeQuery("select active from wautomation where idautomation = :id")
                    .setParameter("id", id).list();
            // Run history is deleted before the automation itself.
            session().createNativeQuery("delete from wautomationrun where idautomation = :id")
                    .setParameter("id", id).executeUpdate();
            super.delete(id);
            // A missing row counts as inactive. Any value other than Boolean.TRUE counts as
            // inactive too.
            return !rows.isEmpty() && Boolean.TRUE.equals(rows.get(0));
        });
        if (active) {
            // The warning is set only after the whole task has returned.
            lastDeleteWarning = new DeleteWarning(getMessage("automatizaceAktivniSmazana",
                    "Smazaná automatizace %p byla aktivní, její další běhy se neprovedou.", id));
        }
    }

    /**
     * @return varovani posledniho smazani touto business logikou; {@code null}, kdyz zadne nebylo
     */
    public DeleteWarning getLastDeleteWarning() {
        return lastDeleteWarning;
    }

    /**
     * Po obnove firmy ze zalohy vypne vsechny automatizace, aby obnovena data nespoustela behy
     * znovu; uzivatel je zapne sam.
     */
    public void deactivateAllAfterRestore() throws WSBusinessException {
        // Automations that were already inactive are not counted.
        int count = doBusinessTask(() -> session()
                .createNativeQuery("update wautomation set active = false where active = true").executeUpdate());
        LOG.info("Po obnove firmy vypnuto {} automatizaci", count);
    }

    /**
     * @return historie behu automatizace od nejnovejsiho jako JSON pole objektu
     *         {@code {start, konec, uspech, zprava}}
     */
    public String getRunHistory(Long id, int offset, int limit) throws WSBusinessException {
        // An unknown id throws here, before the history query.
        findByPkStrict(id.intValue());
        // idautomationrun breaks ties between equal start times, so offset paging stays stable.
        List<?> rows = session().createNativeQuery("select start, konec, uspech, zprava from wautomationrun "
                + "where idautomation = :id order by start desc, idautomationrun desc")
                .setParameter("id", id.intValue())
                .setFirstResult(offset)
                .setMaxResults(limit)
                .list();
        JSONArray runs = new JSONArray();
        for (Object row : rows) {
            Object[] r = (Object[]) row;
            // Null konec and zprava are written as JSON null, so the keys are always present.
            // start is turned to text as is.
            runs.put(new JSONObject().put("start", String.valueOf(r[0])).put("konec", r[1] == null ? JSONObject.NULL : String.valueOf(r[1]))
                    .put("uspech", r[2]).put("zprava", r[3] == null ? JSONObject.NULL : r[3]));
        }
        return runs.toString();
    }

    /**
     * Varovani, ktere smazani automatizace vratilo spolu s vysledkem.
     */
    public static final class DeleteWarning {

        private final String message;

        public DeleteWarning(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }
}
