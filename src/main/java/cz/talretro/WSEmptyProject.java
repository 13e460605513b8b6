/*
 * Acts as a project with no user, licence or role limits. User queries give -1, null or fixed
 * answers, and every privilege check comes down to whether WSFormInfoSettings knows the form id.
 * The only state is today's settings, which getNastaveniAPI() loads lazily and invalidateCache()
 * and dispose() drop. The legislation queries build on those cached settings, so they load them on
 * first use. Dated settings, the database setting helper and the column helper are created anew on
 * each call.
 */
package cz.talretro;

import cz.talretro.config.WSBundle;
import cz.talretro.config.WSDbSettingHelper;
import cz.talretro.config.WSLangSettingTitles;
import cz.talretro.service.UctoProject;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSFormInfoSettings;
import cz.talretro.vo.UserInfo;
import cz.talretro.vo.WSColumn;
import cz.talretro.vo.WSValueObject;
import cz.talretro.vo.nast.Nastaveni;

import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Projekt bez prihlaseneho uzivatele: prace serveru v aktualni databazi mimo pozadavek uzivatele
 * (napr. sprava firmy). Nema uzivatele ani licenci; zadna role jeho praci neomezuje.
 */
public class WSEmptyProject implements WSProject {

    private Nastaveni nastaveni;

    @Override
    public int getUzivId() {
        // A constant -1, because no user is logged into this project.
        return -1;
    }

    @Override
    public UserInfo getLoggedUserInfo() {
        return null;
    }

    @Override
    public String getLicenseDescription() {
        return "bez licence";
    }

    /**
     * Bez uzivatele neni kdo by zalohoval.
     */
    @Override
    public boolean canUzivBackup() {
        return false;
    }

    @Override
    public boolean hasPristupNaFormular(int formId) {
        // Any form id that WSFormInfoSettings knows is open, and an unknown id gives false. Every
        // privilege method below returns this same answer and ignores the record and the property
        // name.
        return WSFormInfoSettings.getFormInfo(formId) != null;
    }

    @Override
    public boolean hasReadPrivilege(int formId) {
        return hasPristupNaFormular(formId);
    }

    @Override
    public boolean hasReadPrivilege(int formId, WSValueObject vo) {
        return hasPristupNaFormular(formId);
    }

    @Override
    public boolean hasCreatePrivilege(int formId) {
        return hasPristupNaFormular(formId);
    }

    @Override
    public boolean hasUpdatePrivilege(int formId, WSValueObject vo) {
        return hasPristupNaFormular(formId);
    }

    @Override
    public boolean hasDeletePrivilege(int formId, WSValueObject vo) {
        return hasPristupNaFormular(formId);
    }

    @Override
    public boolean hasEditablePrivilege(int formId, WSValueObject vo, String propertyName) {
        return hasPristupNaFormular(formId);
    }

    /**
     * @return nastaveni platne dnes (nacte se pri prvnim pozadavku); {@code null}, kdyz zadne neplati
     */
    @Override
    public Nastaveni getNastaveniAPI() {
        // The settings load on the first call. When readNastaveni returns null, the field stays
        // null, so the read repeats on every later call.
        if (nastaveni == null) {
            try {
                nastaveni = UctoProject.readNastaveni(this, Calendar.getInstance(), null);
            } catch (WSBusinessException e) {
                // The interface method declares no checked exception, so the failure is rethrown
                // unchecked with its cause kept.
                throw new IllegalStateException("Nastaveni firmy nelze nacist", e);
            }
        }
        return nastaveni;
    }

    @Override
    public Nastaveni getNastaveniAPI(Calendar cal) throws WSBusinessException {
        // Not cached: each call reads the settings for the given date again.
        return UctoProject.readNastaveni(this, cal, null);
    }

    @Override
    public WSDbSettingHelper getDbSettingHelper() {
        return new WSDbSettingHelper(this);
    }

    @Override
    public String getLegislationCountryCode() {
        // Goes through getNastaveniAPI(), so it may trigger the first load and throw
        // IllegalStateException when reading fails.
        return UctoProject.statLegislativaKod(getNastaveniAPI());
    }

    @Override
    public boolean isDachLegislativa() {
        return UctoProject.isDach(getLegislationCountryCode());
    }

    @Override
    public boolean isCiziMena(String kodMeny) {
        return UctoProject.isCiziMena(getLegislationCountryCode(), kodMeny);
    }

    @Override
    public WSBundle getBundle() {
        return WSBundle.getDefaultBundle();
    }

    @Override
    public WSLangSettingTitles getSettingTitles() {
        // Built on an empty map, so no titles come from company settings.
        return new WSLangSettingTitles(new HashMap<>());
    }

    /**
     * Bez uzivatele nejsou vybrane sloupce.
     */
    @Override
    public ColumnHelper getColumnHelper() {
        return new ColumnHelper() {
            @Override
            public boolean containsColumns(String beanKey) {
                return false;
            }

            @Override
            public Map<String, WSColumn> getColumns(String beanKey) {
                return Collections.emptyMap();
            }
        };
    }

    /**
     * Projekt bez uzivatele cte data pro report stejne jako jindy.
     */
    @Override
    public void setReportRendering(boolean reportRendering) {
    }

    @Override
    public void invalidateCache() {
        // Clearing the field makes the next getNastaveniAPI() call read the settings again.
        nastaveni = null;
    }

    @Override
    public void dispose() {
        nastaveni = null;
    }
}
