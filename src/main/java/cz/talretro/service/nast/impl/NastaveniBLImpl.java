package cz.talretro.service.nast.impl;

import cz.talretro.config.WSDbSettingHelper;
import cz.talretro.dao.WSDaoException;
import cz.talretro.dao.query.WSFilters;
import cz.talretro.net.server.database.CentralServerDatabase;
import cz.talretro.service.UctoProject;
import cz.talretro.service.WSBaseService;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSFormInfo;
import cz.talretro.service.WSServerException;
import cz.talretro.service.WSServerRTException;
import cz.talretro.service.impl.UctoBLImpl;
import cz.talretro.util.FlexiContainer;
import cz.talretro.util.jdbc.JdbcTemplate;
import cz.talretro.util.jdbc.Parameters;
import cz.talretro.vo.WSIdable;
import cz.talretro.vo.nast.Nastaveni;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Business logika nastaveni firmy (formular 1004). Nastaveni plati od data
 * ({@code platiOdData}); v kazdy den plati posledni nastaveni, ktere uz platit zacalo.
 */
public class NastaveniBLImpl extends UctoBLImpl<Nastaveni> {

    private static final Logger LOG = LoggerFactory.getLogger(NastaveniBLImpl.class);

    /** Vlastnosti nastaveni, ktere ulohy ctou z nastaveni firmy ({@code wsetting}), a jejich klice. */
    private static final Map<String, String> KLICE_NASTAVENI_FIRMY = Map.of("osszVs", "mzdy.osszVs",
            "typPlatceMes", "konVyk.typPlatceMes", "hotovostniUhradaBsp", "hotovostniUhradaBsp",
            "preselectedPdfPassword", "preselectedPdfPassword");

    public NastaveniBLImpl(WSBaseService baseService, WSFormInfo formInfo) {
        super(baseService, formInfo);
    }

    /**
     * Ulozi nastaveni; je-li to nastaveni platne dnes, jeho vlastnosti {@link #KLICE_NASTAVENI_FIRMY}
     * zapise do nastaveni firmy (odkaz jako id), prazdnou vlastnost z nastaveni firmy smaze, a to
     * spojenim sezeni: vraceni transakce, ve ktere se nastaveni uklada (zkusebni import), je vrati.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void update(Nastaveni vo) throws WSBusinessException {
        // The record is saved first, whatever its date; mirroring only follows for today's
        // settings.
        super.update(vo);
        try {
            // Only the settings valid today are mirrored into the company settings; other records
            // leave them untouched.
            if (vo.getId() != findPlatne(Calendar.getInstance()).getId()) {
                return;
            }
        } catch (WSDaoException e) {
            // If no settings are valid today, nothing is mirrored, but the saved record stays
            // saved.
            return;
        }
        VoAccessor accessor = (VoAccessor) createAccessor();
        doBusinessTask(() -> {
            // doWork runs on the session's own JDBC connection, so these writes join the current
            // transaction and roll back with it.
            session().doWork(c -> {
                JdbcTemplate jdbc = new JdbcTemplate(c);
                for (Map.Entry<String, String> e : KLICE_NASTAVENI_FIRMY.entrySet()) {
                    Object value = accessor.getValue(vo, e.getKey());
                    // A null property removes the key rather than storing the text "null".
                    if (value == null) {
                        WSDbSettingHelper.removeValue(jdbc, e.getValue());
                    } else {
                        // Entity values are stored as their id; everything else as String.valueOf.
                        // For example, an account entity is stored as its id number.
                        WSDbSettingHelper.setValueString(jdbc, e.getValue(), String.valueOf(value instanceof WSIdable ? ((WSIdable) value).getId() : value));
                    }
                }
            });
            return null;
        });
    }

    /**
     * Zmeni jednu vlastnost nastaveni a ulozi je.
     *
     * @param vlastnost jmeno vlastnosti nastaveni, napr. {@code eetModK}
     * @param hodnota nova hodnota
     * @param den den, jehoz nastaveni se meni; {@code null} = dnes
     * @param vsechna zmenit vsechna nastaveni firmy, ne jen to platne v den
     */
    @SuppressWarnings("unchecked")
    public void update(String vlastnost, Object hodnota, Calendar den, boolean vsechna) throws WSBusinessException {
        List<Nastaveni> zmenit = new ArrayList<>();
        if (vsechna) {
            // vsechna changes every settings record, whatever its validity date.
            zmenit.addAll(readAll());
        } else {
            // A null day means today. If no settings are valid on that day, findPlatne throws
            // before anything is changed.
            zmenit.add(findPlatne(den != null ? den : Calendar.getInstance()));
        }
        VoAccessor accessor = (VoAccessor) createAccessor();
        // All changes run in one business task. Each goes through update(n), so a change to
        // today's settings is also mirrored.
        doBusinessTask(() -> {
            for (Nastaveni n : zmenit) {
                accessor.setValue(n, vlastnost, hodnota);
                update(n);
            }
            return null;
        });
        // Logged only after the task has finished without an exception.
        LOG.debug("Nastaveni {} = {} ({} zaznamu)", vlastnost, hodnota, zmenit.size());
    }

    /**
     * @return kod statu legislativy nastaveni platneho dnes; bez nej vychozi legislativa
     *         ({@link UctoProject#DEFAULT_LEGISLATION})
     */
    public String getStatLegislativyCode() throws WSDaoException {
        Nastaveni n = findPlatne(Calendar.getInstance());
        // Throws WSDaoException if no settings are valid today; only a missing country falls back
        // to the default.
        return n.getStatLegislativa() != null ? n.getStatLegislativa().getKod() : UctoProject.DEFAULT_LEGISLATION;
    }

    /**
     * @return nastaveni platne dnes (posledni, ktere uz platit zacalo)
     */
    public Nastaveni readPosledniPlatneNastaveniFirmy() throws WSDaoException {
        return findPlatne(Calendar.getInstance());
    }

    /**
     * Prepise nazev firmy {@code dbName} na centralnim serveru.
     */
    public void zmenitNazevFirmy(String dbName, String nazev) throws WSDaoException, WSServerException {
        try {
            // The runtime server exception is rewrapped as the checked WSServerException, keeping
            // the original as its cause.
            FlexiContainer.getMainComponent(CentralServerDatabase.class).updateCompanyName(dbName, nazev);
        } catch (WSServerRTException e) {
            throw new WSServerException(e.getMessage(), e);
        }
    }

    /**
     * Da firme novy nahodny identifikator (ve vsech zaznamech nastaveni stejny).
     */
    public static void pregenerujUuidFirmy(JdbcTemplate jdbc) {
        // One UUID is shared by every settings row. count is the number of rows updated, 0 when
        // the table is empty.
        String uuid = UUID.randomUUID().toString();
        int count = jdbc.update("update unastaveni set uuidfirmy = ?", Parameters.string(uuid));
        LOG.info("Novy identifikator firmy {} ({} zaznamu nastaveni)", uuid, count);
    }

    /**
     * @return nastaveni platne v den: s nejpozdejsim datem platnosti, ktere den nepresahuje
     * @throws WSDaoException kdyz v den zadne nastaveni neplati
     */
    private Nastaveni findPlatne(Calendar den) throws WSDaoException {
        Nastaveni platne = null;
        // le includes settings that start exactly on the day. Only a strictly later start replaces
        // the current pick, so for equal start dates the first read wins.
        for (Nastaveni n : readTO(WSFilters.le("platiOdData", den))) {
            if (platne == null || n.getPlatiOdData().after(platne.getPlatiOdData())) {
                platne = n;
            }
        }
        if (platne == null) {
            // The day is formatted as two-digit day and month with a four-digit year, separated by
            // dots.
            throw new WSDaoException(getMessage("nastaveniNeplati", "Ke dni %p neplatí žádné nastavení firmy.",
                    String.format("%1$td.%1$tm.%1$tY", den)));
        }
        return platne;
    }
}
