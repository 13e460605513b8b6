package cz.talretro;

import cz.talretro.config.WSBundle;
import cz.talretro.config.WSDbSettingHelper;
import cz.talretro.config.WSLangSettingTitles;
import cz.talretro.service.WSBusinessException;
import cz.talretro.vo.UserInfo;
import cz.talretro.vo.WSColumn;
import cz.talretro.vo.WSValueObject;
import cz.talretro.vo.nast.Nastaveni;

import java.util.Calendar;
import java.util.Map;

/**
 * The work of one logged user in one company: the user, his privileges, the licence, the
 * company settings, the language and the legislation the texts follow. The business logic of
 * all evidences of the user shares it.
 */
public interface WSProject {

    /**
     * @return id of the logged user's record
     */
    int getUzivId();

    /**
     * @return the logged user as the central server knows him; {@code null} when nobody is logged
     */
    UserInfo getLoggedUserInfo();

    /**
     * @return description of the licence the company works with
     */
    String getLicenseDescription();

    /**
     * @return whether the logged user may back up the company
     */
    boolean canUzivBackup();

    /**
     * @param formId form id of an evidence
     * @return whether the user may open the form of the evidence
     */
    boolean hasPristupNaFormular(int formId);

    /**
     * @param formId form id of an evidence
     * @return whether the user may read records of the evidence
     */
    boolean hasReadPrivilege(int formId);

    /**
     * @param formId form id of an evidence
     * @param vo record of the evidence
     * @return whether the user may read the record
     */
    boolean hasReadPrivilege(int formId, WSValueObject vo);

    /**
     * @param formId form id of an evidence
     * @return whether the user may create records of the evidence
     */
    boolean hasCreatePrivilege(int formId);

    /**
     * @param formId form id of an evidence
     * @param vo record of the evidence
     * @return whether the user may change the record
     */
    boolean hasUpdatePrivilege(int formId, WSValueObject vo);

    /**
     * @param formId form id of an evidence
     * @param vo record of the evidence
     * @return whether the user may delete the record
     */
    boolean hasDeletePrivilege(int formId, WSValueObject vo);

    /**
     * @param formId form id of an evidence
     * @param vo record of the evidence; {@code null} asks about the property in general
     * @param propertyName property of the evidence
     * @return whether the user may change the property
     */
    boolean hasEditablePrivilege(int formId, WSValueObject vo, String propertyName);

    /**
     * @return company settings valid today
     */
    Nastaveni getNastaveniAPI();

    /**
     * @param cal date
     * @return company settings valid on the date
     * @throws WSBusinessException when the settings cannot be read
     */
    Nastaveni getNastaveniAPI(Calendar cal) throws WSBusinessException;

    /**
     * @return settings of the company stored in its database
     */
    WSDbSettingHelper getDbSettingHelper();

    /**
     * @return code of the country whose legislation the company follows, e.g. {@code CZ}
     */
    String getLegislationCountryCode();

    /**
     * @return whether the company follows the legislation of a DACH country (Germany, Austria,
     *         Switzerland)
     */
    boolean isDachLegislativa();

    /**
     * @param kodMeny code of a currency
     * @return whether the currency is foreign, i.e. not the home currency of the company
     */
    boolean isCiziMena(String kodMeny);

    /**
     * @return texts in the language of the user and the legislation of the company
     */
    WSBundle getBundle();

    /**
     * @return titles the company settings give to some texts
     */
    WSLangSettingTitles getSettingTitles();

    /**
     * @return the user's settings of the list columns of evidences
     */
    ColumnHelper getColumnHelper();

    /**
     * Switches the mode in which data are read for rendering a report.
     *
     * @param reportRendering whether a report is being rendered
     */
    void setReportRendering(boolean reportRendering);

    /**
     * Drops the cached data (settings, privileges, ...) so that they are read again.
     */
    void invalidateCache();

    /**
     * Releases what the project holds; called when the user logs out.
     */
    void dispose();

    /**
     * The user's settings of the list columns of evidences.
     */
    interface ColumnHelper {

        /**
         * @param beanKey resource key of an evidence
         * @return whether the user has column settings for the evidence
         */
        boolean containsColumns(String beanKey);

        /**
         * @param beanKey resource key of an evidence
         * @return column settings of the evidence
         */
        Map<String, WSColumn> getColumns(String beanKey);
    }
}
