/*
 * Server-side admin operations: company setup, test and demo initialization, syncing users between
 * a company database and the central server, cleanup after a restore, upgrade-script hooks and
 * password-reset mail. Most methods get a WSProject from the user context and open a WSBaseService
 * or BL for a numeric form. They cast the BL to its concrete type, act on it and close it in a
 * finally block or try-with-resources. Only getSystemUser uses the central server database given
 * to the constructor. The upgrade hooks work directly on a JDBC connection.
 */
package cz.talretro.server;

import cz.talretro.AppConstants;
import cz.talretro.WSEmptyProject;
import cz.talretro.WSProject;
import cz.talretro.api.AdminHelper;
import cz.talretro.api.CurrentInstanceCompanyKeys;
import cz.talretro.api.SmtpConf;
import cz.talretro.api.UserContext;
import cz.talretro.api.changes.Hook;
import cz.talretro.api.changes.HooksHelper;
import cz.talretro.client.TalreTroClient;
import cz.talretro.config.WSBundle;
import cz.talretro.dao.WSDaoException;
import cz.talretro.net.server.DatabaseManager;
import cz.talretro.net.server.database.CentralServerDatabase;
import cz.talretro.service.LicenseHelper;
import cz.talretro.service.UctoBundleAccessorImpl;
import cz.talretro.service.UctoProject;
import cz.talretro.service.WSBLFactory;
import cz.talretro.service.WSBaseService;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSServerException;
import cz.talretro.service.WSServerRTException;
import cz.talretro.service.WSValueObjectBL;
import cz.talretro.service.cs.DemoFirmaHelper;
import cz.talretro.service.cs.PrvniNastaveni;
import cz.talretro.service.cs.WSConnectorMethodCaller;
import cz.talretro.service.cs.impl.CsUzivatelHelper;
import cz.talretro.service.dok.impl.DokladBLImpl;
import cz.talretro.service.mail.Mail;
import cz.talretro.service.mail.MailData;
import cz.talretro.service.mail.MailUtil;
import cz.talretro.service.mail.MailerTool;
import cz.talretro.service.nast.impl.NastaveniBLImpl;
import cz.talretro.service.w.impl.ApiTokenBLImpl;
import cz.talretro.service.w.impl.AutomationBLImpl;
import cz.talretro.service.w.impl.RoleBLImpl;
import cz.talretro.service.w.impl.UzivatelBLImpl;
import cz.talretro.sql.SqlScriptUtils;
import cz.talretro.system.FlexiBeeDaemons;
import cz.talretro.util.FlexiContainer;
import cz.talretro.util.WSFormatUtil;
import cz.talretro.util.WSStringUtils;
import cz.talretro.util.jdbc.JdbcTemplate;
import cz.talretro.vo.CompanyInfo;
import cz.talretro.vo.DatabaseInfo;
import cz.talretro.vo.StatInfo;
import cz.talretro.vo.TypOrgInfo;
import cz.talretro.vo.TypOrgInfoExt;
import cz.talretro.vo.UserInfo;
import cz.talretro.vo.UserInfoWithPassword;
import cz.talretro.vo.w.Role;
import cz.talretro.vo.w.Uzivatel;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AdminHelperImpl implements AdminHelper {

    private static final Logger LOG = LoggerFactory.getLogger(AdminHelperImpl.class);
    private final CentralServerDatabase csDatabase;
    /**
     * When upgradeScriptPerformed sees this upgrade version, it recompiles stored functions with
     * their comments removed.
     */
    public static final int REMOVE_COMMENTS_SCRIPT_ID = 1519;

    public AdminHelperImpl(CentralServerDatabase csDatabase) {
        this.csDatabase = csDatabase;
    }

    public boolean isServerInitialized() throws Exception {
        return TalreTroClient.getServerInfo(true).isInitialized();
    }

    public boolean canUserBackup(UserContext userContext) {
        // Assumes the company context is a CompanyContextImpl. Any other implementation fails with
        // ClassCastException.
        CompanyContextImpl companyContext = (CompanyContextImpl) userContext.getCompanyContext();
        WSProject project = companyContext.getProject(userContext);
        return project.canUzivBackup();
    }

    public void addAdminUser(UserInfoWithPassword userInfo) throws Exception {
        LOG.debug("addAdminUser(userInfo={})", userInfo);
        CsUzivatelHelper.addAdminUser(userInfo);
    }

    public void initializeFirmaNastaveni(DatabaseInfo databaseInfo, CompanyInfo companyInfo) throws WSBusinessException {
        PrvniNastaveni.create(databaseInfo, companyInfo, null);
    }

    public void initializeTesting(HttpServletRequest request, HooksHelper hooksHelper) throws WSBusinessException {
        WSProject project = new UctoProject();
        try (WSBaseService baseService = new WSBaseService(1004, null, project)) {
            NastaveniBLImpl nastavBL = (NastaveniBLImpl) baseService.getMasterVoBL();

            // Each switch applies unless its parameter holds a value other than "1". A missing
            // parameter or "1" makes the change, while disableEet=0 leaves the EET mode as it is.
            String paramValue = request.getParameter("disableEet");
            if (paramValue == null || "1".equals(paramValue)) {
                nastavBL.update("eetModK", "eetMod.ne", null, false);
            }

            paramValue = request.getParameter("disableAutoSendMail");
            if (paramValue == null || "1".equals(paramValue)) {
                nastavBL.update("autoSendMailModK", "autoSendMailMod.neodesilat", null, false);
            }

            paramValue = request.getParameter("disableWebHooks");
            if (paramValue == null || "1".equals(paramValue)) {
                // All hooks are fetched first and then deregistered one by one. A null or empty
                // list does nothing.
                List<Hook> hooky = hooksHelper.getAll(false);
                if (hooky != null && !hooky.isEmpty()) {
                    for (Hook hook : hooky) {
                        hooksHelper.deregister(hook);
                    }
                }
            }
        }
    }

    public void deactivateAutomationsAfterRestore(UserContext userContext) throws WSBusinessException {
        WSProject project = getProject(userContext);
        // Automations are deactivated before API tokens are revoked. Both go through the same
        // service, which try-with-resources closes afterwards.
        try (WSBaseService baseService =
                new WSBaseService(30081, null, project)) {
            AutomationBLImpl automationBL =
                    (AutomationBLImpl) baseService.getMasterVoBL();
            automationBL.deactivateAllAfterRestore();
            ApiTokenBLImpl apiTokenBL =
                    (ApiTokenBLImpl) baseService.getVoBL(30082);
            apiTokenBL.revokeAllActiveAfterRestore();
        }
    }

    public void initializeDemoData(DatabaseInfo di, CompanyInfo ci) throws WSBusinessException, WSServerException {
        new DemoFirmaHelper().importDemoData(di, ci);
    }

    public void manageUsersInNewDatabase(DatabaseInfo databaseInfo, UserInfo adminUserInfo, UserContext userContext,
                                         boolean createUsers) throws WSBusinessException, WSServerException {
        WSProject project = getProject(userContext);
        // The finally block below closes this service on every exit path, including a failure in
        // the connector call.
        WSBaseService baseService = new WSBaseService(20024, null, project);
        try {
            UzivatelBLImpl uzivatelBLImpl = (UzivatelBLImpl) baseService.getMasterVoBL();
            // Deleted users are read too, so an admin account that was deleted earlier is found
            // and revived instead of created a second time.
            uzivatelBLImpl.setFilterNoDeletedUsersEnabled(false);
            List<Uzivatel> uzivatele = uzivatelBLImpl.readAll();

            List<UserInfo> userInfos = new ArrayList<UserInfo>();
            Uzivatel adminUser = null;
            // The admin, matched by exact code, is kept apart. Other users are collected with the
            // database's license group only if they are not deleted. For example, an active user
            // A, a deleted user B and the admin give one UserInfo, for A.
            for (Uzivatel uzivatel : uzivatele) {
                if (uzivatel.getKod().equals(adminUserInfo.getUsername())) {
                    adminUser = uzivatel;
                } else if (!uzivatel.isDeleted()) {
                    UserInfo ui = new UserInfo();
                    ui.setUsername(uzivatel.getKod());
                    ui.setLicenseGroup(databaseInfo.getLicenseGroup());
                    userInfos.add(ui);
                }
            }

            RoleBLImpl roleBL =
                    (RoleBLImpl) uzivatelBLImpl.getVoBL(20029);
            Role adminRole = roleBL.findStandardRole("typPrav.admin");
            // A missing admin is created with the standard admin role. An existing admin gets that
            // role, is undeleted and saved, and then the access rights of the admin role are
            // reloaded.
            if (adminUser == null) {
                adminUser = new Uzivatel();
                adminUser.setKod(adminUserInfo.getUsername());
                uzivatelBLImpl.changeUserRoleAndRights(adminUser, adminUserInfo, adminRole);
                uzivatelBLImpl.create(adminUser, databaseInfo);
            } else {
                uzivatelBLImpl.changeUserRoleAndRights(adminUser, adminUserInfo, adminRole);
                adminUser.setDeleted(false);
                createOrUpdateUzivatel(uzivatelBLImpl, adminUser);
                uzivatelBLImpl.getUctoProject().getPristPravaHelper().loadPristPrava(adminRole);
            }

            // When createUsers is false, only users that already exist on the central server are
            // passed on. When it is true, every collected user is passed to createUsersWithAccess
            // for this database.
            List<UserInfo> usersWithAccess = createUsers ? userInfos : CsUzivatelHelper.filterExistingOnCs(userInfos);
            WSConnectorMethodCaller caller = new WSConnectorMethodCaller("",
                    connector -> connector.createUsersWithAccess(usersWithAccess, databaseInfo,
                            TalreTroClient.getAuthenticator())
            );
            caller.callMethod();
        } finally {
            baseService.close();
        }
    }

    public List<UserInfo> findUsersInDatabase(DatabaseInfo databaseInfo, UserContext userContext) throws WSBusinessException {
        WSProject project = ((CompanyContextImpl) userContext.getCompanyContext()).getProject(userContext);
        // The BL is created directly instead of through a service and is closed in the finally
        // block. Unlike in manageUsersInNewDatabase, the deleted-user filter keeps the BL's
        // default here.
        UzivatelBLImpl uzivatelBLImpl = (UzivatelBLImpl) WSBLFactory.createBL(20024, project);
        try {
            List<Uzivatel> uzivatele = uzivatelBLImpl.readAll();
            List<UserInfo> users = new ArrayList<UserInfo>();
            for (Uzivatel uzivatel : uzivatele) {
                UserInfo user = new UserInfo();
                user.setUsername(uzivatel.getKod());
                users.add(user);
            }
            return users;
        } finally {
            uzivatelBLImpl.close();
        }
    }

    public void createOrUpdateCompanyUser(UserInfo ui, String role, UserContext userContext, Boolean deletedFlag)
            throws WSBusinessException, WSServerException {

        LOG.debug("createOrUpdateCompanyUser(ui={}, role={}, userContext={}, deletedFlag={})",
                ui, role, userContext, deletedFlag);

        WSProject project = ((CompanyContextImpl) userContext.getCompanyContext()).getProject(userContext);
        WSBaseService baseService = new WSBaseService(20024, null, project);

        try {
            UzivatelBLImpl uzivatelBL = (UzivatelBLImpl) baseService.getMasterVoBL();

            // The user is looked up by username. An unknown user starts as a new Uzivatel with
            // only its code set.
            Uzivatel uziv = uzivatelBL.findByCode(ui.getUsername());
            if (uziv == null) {
                uziv = new Uzivatel();
                uziv.setKod(ui.getUsername());
            }

            // The role changes only when one is passed in or the user has none yet. An explicit
            // role wins over ui's default role, and when both are null the standard user role is
            // used. For example, a null role for a user who already has a role leaves the role and
            // rights unchanged.
            if (role != null || uziv.getRole() == null) {
                RoleBLImpl roleBL = (RoleBLImpl) baseService.getVoBL(20029);

                String roleByCode = StringUtils.defaultString(role, ui.getDefaultRole());
                Role newRole = roleByCode != null ?
                        roleBL.findByCode(roleByCode) : roleBL.findStandardRole("typPrav.uzivatel");
                uzivatelBL.changeUserRoleAndRights(uziv, ui, newRole);
            }

            // These fields are always overwritten from ui, so null values there clear them. The
            // deleted flag changes only when deletedFlag is not null.
            uziv.setJmeno(ui.getGivenName());
            uziv.setPrijmeni(ui.getFamilyName());
            uziv.setEmail(ui.getEmail());
            uziv.setMobil(ui.getMobile());
            uziv.setSystemUser(ui.isSystemUser());
            if (deletedFlag != null) {
                uziv.setDeleted(deletedFlag);
            }

            createOrUpdateUzivatel(uzivatelBL, uziv);
        } finally {
            baseService.close();
        }
    }

    /**
     * Chooses create or update by id. An IOException becomes a WSServerException with the
     * localized "uzivatelNelzeZmenit" message, or the built-in text when no localized message
     * exists.
     */
    private void createOrUpdateUzivatel(UzivatelBLImpl bl, Uzivatel uzivatel) throws WSBusinessException, WSServerException {
        try {
            // An id of -1 marks a user that has not been stored yet.
            if (uzivatel.getId() == -1) {
                bl.create(uzivatel, true, null);
            } else {
                bl.update(uzivatel, null, false, null, null);
            }
        } catch (IOException e) {
            String msg =
                    bl.getMessage("uzivatelNelzeZmenit", "Nepodařilo se změnit uživatele.");
            throw new WSServerException(msg, e);
        }
    }

    public UserInfo getSystemUser(FlexiBeeDaemons daemon) throws WSServerException {

        // The current company ID must be set before any user is looked up.
        if (CurrentInstanceCompanyKeys.getCompanyId() == null) {
            throw new WSServerException("Current company ID is not set");
        }

        // The daemon's user is looked up on the central server database by username. If it is
        // missing, it is built for the default group and stored there, so later calls find it.
        UserInfo userInfo = csDatabase.findUser(daemon.getUsername());
        if (userInfo == null) {
            userInfo = daemon.createUserInfo(csDatabase.getDefaultGroup());
            csDatabase.createOrUpdateUserInternal(userInfo);
        }

        return userInfo;
    }

    public String canUseUsername(String userName) {
        return UzivatelBLImpl.validateUserName(userName);
    }

    public void upgradeScriptPerformed(Connection con, DatabaseInfo dbInfo, int upgradeVersion)
            throws WSServerRTException {
        // The two checks are independent, and any other version does nothing. A failure in
        // doplnBkp is rethrown as WSServerRTException with the original message.
        if (upgradeVersion == 1057) {
            try {
                DokladBLImpl.doplnBkp(new JdbcTemplate(con));
            } catch (Exception e) {
                throw new WSServerRTException(e.getMessage(), e);
            }
        }
        if (upgradeVersion == REMOVE_COMMENTS_SCRIPT_ID) {
            removeCommentsFromSQL(con);
        }
    }

    public void upgradeScriptPerformed(Connection con, DatabaseInfo dbInfo, String upgradeVersion)
            throws WSServerRTException {

        // Only this exact version string triggers regeneration of the company UUID. Errors are
        // wrapped the same way as in the numeric overload.
        if ("FB-6856".equals(upgradeVersion)) {
            try {
                regenerateCompanyUuid(con);
            } catch (Exception e) {
                throw new WSServerRTException(e.getMessage(), e);
            }
        }
    }

    private static void removeCommentsFromSQL(Connection con) {
        LOG.info("Upgrade script {} - recompiling functions", REMOVE_COMMENTS_SCRIPT_ID);

        List<String> functions = new ArrayList<>();
        try (Statement stmt = con.createStatement();
             ResultSet rs = stmt.executeQuery(
                     "select pg_get_functiondef(proc.oid) as definition\n" +
                             "    from pg_proc proc\n" +
                             "       left join pg_namespace namespace on proc.pronamespace = namespace.oid\n" +
                             "       left join pg_language lang on proc.prolang = lang.oid\n" +
                             "where namespace.nspname = 'public' AND lang.lanname IN ('plpgsql', 'sql');\n"
                     )) {

            while (rs.next()) {
                String definition = rs.getString("definition");
                if (StringUtils.containsAny(definition, "--", "/*")) {
                    functions.add(definition);
                }
            }
        } catch (Exception e) {
            throw new WSServerRTException(e.getMessage(), e);
        }

        // Recompiling starts only after the query's statement and result set are closed, with each
        // function run in its own statement. The first failure throws WSServerRTException, and the
        // remaining functions stay as they were.
        for (String func : functions) {
            LOG.debug("Recompiling function: " + WSStringUtils.cut(func, 100) + "...");
            // Turns a plain CREATE into CREATE OR REPLACE, so running the definition again
            // replaces the existing function. Text already in that form is unchanged.
            String createReplaceFunc = func.replace("CREATE FUNCTION", "CREATE OR REPLACE FUNCTION");
            try (Statement stmt = con.createStatement()) {
                stmt.execute(SqlScriptUtils.removeSqlComments(createReplaceFunc));
            } catch (Exception e) {
                throw new WSServerRTException(e.getMessage(), e);
            }
        }

        LOG.info("Upgrade script {} - recompiling functions done", REMOVE_COMMENTS_SCRIPT_ID);
    }

    /**
     * Looks up msgKey in the "labels" texts by the locale's language code only, so the country
     * part of the locale is ignored.
     */
    private String getText(Locale locale, String msgKey, Object... params) {
        return TalreTroCompanyFactory.getTextStatic(locale.getLanguage(), "labels", msgKey, params);
    }

    public void sendResetTokenEmail(Locale locale, String email, String username,
                                    String token, String resetLink, Date validTo) throws WSBusinessException {
        // These entries fill the placeholders of the "odeslani-reset-tokenu" template, which is
        // read only from the filesystem. Labels use the caller's locale, and validTo is formatted
        // as a short date and time for that locale.
        Map<String, Object> params = new HashMap<>();
        params.put("header", getText(locale, "passwordResetEmail.header", username));
        params.put("message", getText(locale, "passwordResetEmail.message"));
        params.put("resetUrl", resetLink);
        params.put("tokenLabel", getText(locale, "passwordResetEmail.tokenLabel"));
        params.put("resetToken", token);
        params.put("validTo", getText(locale, "passwordResetEmail.validTo", WSFormatUtil.formatToShortDateTime(validTo, locale)));
        params.put("manufacturerName", AppConstants.getCompanyName());
        params.put("manufacturerPhone", AppConstants.getSalesPhoneNumber());
        params.put("manufacturerWebsite", AppConstants.getApplicationWeb());

        MailUtil util = new MailUtil();
        MailData data = util.prepareMailDataFilesystemOnly("odeslani-reset-tokenu", null, params, null);

        // The subject is set here, apart from the template. The sender comes from the template
        // data, and the mail has one recipient.
        Mail.Builder builder = new Mail.Builder();
        builder
                .setSubject(getText(locale, "passwordResetEmail.subject"))
                .setContentHtml(data.getContentHtml())
                .setContentText(data.getContentText())
                .setSender(data.getSender())
                .addRecipient(email)
                .forceRecipientsPrepared();
        Mail mail = builder.build();
        // Sends through the SMTP settings in the server configuration held by the main
        // DatabaseManager.
        new MailerTool().send(mail, getSmtpConf());
    }

    private static SmtpConf getSmtpConf() {
        DatabaseManager databaseManager = FlexiContainer.getMainComponent(DatabaseManager.class);
        return databaseManager.getServerConfiguration().getSmtpConf();
    }

    public void setCompanyNameFromSettings(String dbName, UserContext userContext) throws WSDaoException, WSServerException {
        WSProject project = getProject(userContext);

        // Try-with-resources closes the BL. The company is renamed with dbName and the name from
        // the latest valid company settings.
        try (WSValueObjectBL voBL = WSBLFactory.createBL(1004, project)) {
            NastaveniBLImpl nastavBL = (NastaveniBLImpl) voBL;
            nastavBL.zmenitNazevFirmy(dbName,
                    nastavBL.readPosledniPlatneNastaveniFirmy().getNazFirmy());
        }
    }

    public void regenerateCompanyUuid(Connection con) {
        NastaveniBLImpl.pregenerujUuidFirmy(new JdbcTemplate(con));
    }

    private static WSProject getProject(UserContext userContext) {
        // A null user context yields an empty project, so callers such as manageUsersInNewDatabase
        // can run without one.
        return userContext == null ? new WSEmptyProject() :
                ((CompanyContextImpl)userContext.getCompanyContext()).getProject(userContext);
    }

    public List<TypOrgInfoExt> getTypOrgInfos(Locale locale, LicenseHelper licenseHelper) {
        UctoBundleAccessorImpl bundleAccessor = new UctoBundleAccessorImpl(WSBundle.getBundle(locale));
        List<TypOrgInfo> infos = TypOrgInfo.getTypOrgInfos(bundleAccessor);
        List<TypOrgInfoExt> extInfos = new ArrayList<>();
        // An organization type is marked supported only when both the type and its state's
        // StatInfo are supported under the given license. For example, a supported type in an
        // unsupported state is flagged unsupported.
        for (TypOrgInfo info : infos) {
            StatInfo statInfo = StatInfo.getStatInfo(bundleAccessor, info.getKodStat());
            extInfos.add(new TypOrgInfoExt(info, bundleAccessor,
                    statInfo.isSupported(licenseHelper) && info.isSupported(licenseHelper)));
        }

        return extInfos;
    }

}
