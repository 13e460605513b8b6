/*
 * Holds the server-side state of one company and answers API queries against it. Logged-in user
 * contexts and their accounting projects live in two concurrent maps keyed by username; login
 * fills them, and logout or dispose empties them. Most query methods first resolve the caller's
 * project through getProject, which rebuilds a missing project through CompanyManager and puts the
 * project's user into ApiHelper.CURRENT_USER. Evidence types become form ids through
 * EvidenceTypeMapping, and those ids become helper objects, descriptors, info records and
 * permission checks against the project's privileges. Report metadata, configuration and
 * localization are read and saved through a WSBaseService opened per call. getMetadata streams a
 * description of every regular, virtual and action evidence to a DataWriter, with permissions and
 * property details.
 */
package cz.talretro.server;

import cz.talretro.WSProject;
import cz.talretro.api.AbstractEvidenceDescriptor;
import cz.talretro.api.ActionEvidenceDescriptor;
import cz.talretro.api.ActionEvidenceType;
import cz.talretro.api.AnalyzaNakupuProdejeEvidence;
import cz.talretro.api.ApiHelper;
import cz.talretro.api.CompanyContext;
import cz.talretro.api.CustomButtonProvider;
import cz.talretro.api.DashboardDescriptor;
import cz.talretro.api.Evidence;
import cz.talretro.api.EvidenceDescriptor;
import cz.talretro.api.EvidenceInfo;
import cz.talretro.api.EvidenceKind;
import cz.talretro.api.EvidenceType;
import cz.talretro.api.EvidenceTypeContract;
import cz.talretro.api.ImportStatus;
import cz.talretro.api.ListParameters;
import cz.talretro.api.LokCisDescriptor;
import cz.talretro.api.ProjectHelper;
import cz.talretro.api.PropertyDescriptor;
import cz.talretro.api.PropertyDescriptor.PropertyType;
import cz.talretro.api.PropertyDescriptorDeveloper;
import cz.talretro.api.ReportDescriptorSimple;
import cz.talretro.api.RequestArgs;
import cz.talretro.api.RequestContextProvider;
import cz.talretro.api.TranslationData;
import cz.talretro.api.User;
import cz.talretro.api.UserContext;
import cz.talretro.api.VirtualEvidence;
import cz.talretro.api.VirtualEvidenceDescriptor;
import cz.talretro.api.VirtualEvidenceType;
import cz.talretro.config.WSBundle;
import cz.talretro.config.WSConfig;
import cz.talretro.config.WSLangSetting;
import cz.talretro.config.WSValSetting;
import cz.talretro.custombutton.CustomButtonProviderImpl;
import cz.talretro.dao.WSDaoException;
import cz.talretro.dao.WSDaoRTException;
import cz.talretro.dao.WSObjectNotFoundException;
import cz.talretro.dao.query.WSFilters;
import cz.talretro.dao.query.WSFilters.WSFilter;
import cz.talretro.exportimport.ImportContext;
import cz.talretro.exportimport.XmlAliases;
import cz.talretro.exportimport.XmlAliases.Alias;
import cz.talretro.exportimport.XmlExporter;
import cz.talretro.exportimport.XmlImporter;
import cz.talretro.net.connector.CompanySession;
import cz.talretro.net.server.HttpCurrentRequest;
import cz.talretro.net.server.action.ActionTool;
import cz.talretro.net.server.database.CentralServerDatabase;
import cz.talretro.net.server.http.error.UserNotFoundException;
import cz.talretro.net.server.services.CompanyManager;
import cz.talretro.net.server.services.RequestContextCleaner;
import cz.talretro.net.server.services.data.PermissionProps;
import cz.talretro.net.server.services.data.Permissions;
import cz.talretro.reports.impl.CfgReportAttachment;
import cz.talretro.reports.impl.WSReportDescriptor;
import cz.talretro.reports.impl.WSReportHelper;
import cz.talretro.reports.impl.WSReportImpl;
import cz.talretro.server.automation.AutomationEvidenceHelper;
import cz.talretro.server.automation.AutomationTypeEvidenceHelper;
import cz.talretro.server.doplnek.DoplnekEvidenceHelper;
import cz.talretro.service.ActionEvidenceTypeMapping;
import cz.talretro.service.CsLicenseHelper;
import cz.talretro.service.EvidenceTypeMapping;
import cz.talretro.service.UctoProject;
import cz.talretro.service.WSBLFactory;
import cz.talretro.service.WSBaseService;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSBusinessRTException;
import cz.talretro.service.WSFormInfo;
import cz.talretro.service.WSFormInfoSettings;
import cz.talretro.service.WSMassUpdateableBL;
import cz.talretro.service.WSServerException;
import cz.talretro.service.WSValueObjectBL;
import cz.talretro.service.WSViewBL;
import cz.talretro.service.WorkflowManager;
import cz.talretro.service.WorkflowManagerImpl;
import cz.talretro.service.dok.impl.DokladBLImpl;
import cz.talretro.service.dok.impl.StavDoklObchCisBLImpl;
import cz.talretro.service.dok.impl.TypDoklBLImpl;
import cz.talretro.service.exporter.ExporterFactory;
import cz.talretro.server.MultiEvidenceTypeProcessor;
import cz.talretro.service.impl.UctoReportAdapterImpl;
import cz.talretro.service.impl.WSReportAdapterImpl;
import cz.talretro.service.impl.WSValueObjectBLImpl;
import cz.talretro.service.impl.WSViewBLImpl;
import cz.talretro.service.importer.DokladXmlImporter;
import cz.talretro.service.importer.EmptyImportContext;
import cz.talretro.service.importer.ImportUctoProject;
import cz.talretro.service.importer.ImporterFactory;
import cz.talretro.service.importer.NastaveniProvider;
import cz.talretro.service.importer.actions.FindObjectLikeImport;
import cz.talretro.service.ucto.impl.SluzbaBLImpl;
import cz.talretro.service.ucto.impl.TypUcOpBLImpl;
import cz.talretro.service.w.impl.DashboardPanelBLImpl;
import cz.talretro.service.w.impl.ParamConstants;
import cz.talretro.service.w.impl.ParamProvider;
import cz.talretro.service.w.impl.ReportBLImpl;
import cz.talretro.service.w.impl.UzivatelBLImpl;
import cz.talretro.stapler.export.DataWriter;
import cz.talretro.util.FlexiContainer;
import cz.talretro.util.WSStreamUtil;
import cz.talretro.util.WSStringUtils;
import cz.talretro.util.WSUtils;
import cz.talretro.vo.DatabaseInfo;
import cz.talretro.vo.Dictionary;
import cz.talretro.vo.ExtIdsHaving;
import cz.talretro.vo.OpaqueId;
import cz.talretro.vo.UserInfo;
import cz.talretro.vo.WSRelation;
import cz.talretro.vo.dok.DoklFak;
import cz.talretro.vo.dok.Doklad;
import cz.talretro.vo.dok.TypDokl;
import cz.talretro.vo.license.License;
import cz.talretro.vo.nast.Nastaveni;
import cz.talretro.vo.w.DashboardPanel;
import cz.talretro.vo.w.PristPravo;
import cz.talretro.vo.w.Report;
import cz.talretro.vo.w.Uzivatel;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CompanyContextImpl implements CompanyContext {

    private static final Logger LOG = LoggerFactory.getLogger(CompanyContextImpl.class);
    /**
     * Kinds that getEvidenceKind returns before any other rule is tried: DOKLAD_K_UHRADE is
     * reported as REPORT and MZDA as AGENDA, whatever their import status or BL class. Map.of
     * builds an immutable map, so new fixed kinds can only be added here in source.
     */
    private static final Map<EvidenceType, EvidenceKind> FIXED_EVIDENCE_KINDS =
            Map.of(EvidenceType.DOKLAD_K_UHRADE, EvidenceKind.REPORT, EvidenceType.MZDA, EvidenceKind.AGENDA);

    /**
     * Company identifier given at construction; getKey pairs it with instanceId, and the lazily
     * built WorkflowManagerImpl receives it.
     */
    private final String companyId;

    /**
     * Descriptive database record of the company and may be null, which getCompanyIdCsSkupina
     * tolerates. createProject hands it to every new project and to loadUzivatel.
     * refreshDatabaseInfo updates its fields in place instead of replacing the reference.
     */
    private final DatabaseInfo companyDatabaseInfo;

    private final String instanceId;

    /**
     * Logged-in user contexts keyed by username. projects uses the same key, and login and logout
     * add and remove the entries of both maps together; getUserContext and getProjectIfExists read
     * them by that key.
     */
    private final ConcurrentMap<String, UserContext> users = new ConcurrentHashMap<>();

    private final ConcurrentMap<String, WSProject> projects = new ConcurrentHashMap<>();

    /**
     * Created on the first getWorkflowManager call, which is synchronized so concurrent callers
     * share one instance. It stays null until then, and dispose only disposes it when it exists.
     */
    private WorkflowManager workflowManager = null;

    /**
     * Flag kept for other code through setCheckFromSupport and isCheckFromSupport; nothing else in
     * this class reads it.
     */
    private boolean checkFromSupport = true;

    /**
     * Built on the first getCustomButtonProvider call and reused afterwards.
     */
    private CustomButtonProvider customButtonProvider;
    /**
     * One list for the whole company context, not per user. Each successful loadDashboards
     * replaces it with the panels of the project being loaded, so it reflects the most recent
     * load. It is null until a load succeeds with dashboards enabled for the license group.
     */
    private List<DashboardDescriptor> dashboards;

    /**
     * @param companyId            FlexiBee identifikátor firmy.
     * @param companyDatabaseInfo  Data (popisná), která jsou uložena s odkazem na firmu.
     * @param instanceId           FlexiBee instance, ID instance
     */
    public CompanyContextImpl(String companyId, DatabaseInfo companyDatabaseInfo, String instanceId) {
        // Only stores identity and database info; users, projects and the workflow manager come
        // later through login and getWorkflowManager.
        LOG.debug("CompanyContextImpl(companyId={}, companyDatabaseInfo={}, instanceId={})", companyId, companyDatabaseInfo, instanceId);
        this.companyId = companyId;
        this.companyDatabaseInfo = companyDatabaseInfo;
        this.instanceId = instanceId;
    }

    @Override
    public synchronized Object getWorkflowManager() throws WSBusinessException {
        if (workflowManager == null) {
            workflowManager = new WorkflowManagerImpl(companyId);
        }
        return workflowManager;
    }

    /**
     * Returns a new provider on every call; getMetadata uses one to obtain the request context
     * that it wraps into RequestArgs for the property descriptions.
     */
    public RequestContextProvider createStandaloneRequestContextProvider() {
        return new StandaloneRequestContextProvider();
    }

    @Override
    public String getCompanyId() {
        return companyId;
    }

    @Override
    public String getInstanceId() {
        return instanceId;
    }

    @Override
    public String getKey() {
        // Key built by CompanyManager from instance and company id; it identifies this company in
        // the login and logout log lines.
        return CompanyManager.createCompanyKey(instanceId, companyId);
    }

    /**
     * Identifikátor VO cs_skupina
     * @return ID VO cs_skupina
     */
    public OpaqueId getCompanyIdCsSkupina() {
        // Returns the license group of the company record, or null when no record was supplied.
        return companyDatabaseInfo != null ? companyDatabaseInfo.getLicenseGroup() : null;
    }

    /**
     * Returns the existing context when the username already has one. A second login therefore
     * keeps the first language, license and project and ignores the new arguments. Only a first
     * login creates the UserContextImpl and builds the project through createProject.
     */
    public UserContext login(UserInfo user,
                             String langCode,
                             License license,
                             CompanySession companySession,
                             boolean restoringCompany) {
        LOG.debug("login(user={}, langCode={}, license={}, companySession={}, restoringCompany={})", user, langCode, license, companySession, restoringCompany);
        String username = user.getUsername();
        UserContext userContext = users.get(username);
        if (userContext == null) {
            // The context takes the license customer number, key and name, read from the license
            // on first login only.
            userContext = new UserContextImpl(
                    new User(username, null),
                    this,
                    langCode,
                    license.getCustomerNo(),
                    license.getKey(),
                    license.getName());
            users.put(username, userContext);
            // The project is stored under the same username key as the context, which
            // getProjectIfExists and logout rely on.
            projects.put(username, createProject(user, license, langCode, companySession, restoringCompany));
        }
        LOG.info("Login '{}' > '{}' with lang '{}' and license '{}' OK", username, getKey(), langCode, license);
        return userContext;
    }

    /**
     * Removes both entries by the username of the context. A project is disposed only if one was
     * stored, so logging out a user without a project only drops the context.
     */
    public void logout(UserContext context) {
        LOG.debug("logout(context={})", context);
        String username = context.getUser().getUsername();
        users.remove(username);
        WSProject project = projects.remove(username);
        if (project != null) {
            project.dispose();
        }
        LOG.info("Logout '{}' < '{}' OK", username, getKey());
    }

    /**
     * Empties both maps and disposes the workflow manager when getWorkflowManager has created one.
     * Afterwards getUserContext and getProjectIfExists find nothing for any user.
     */
    public void dispose() {
        LOG.debug("dispose()");
        users.clear();
        projects.clear();
        if (workflowManager != null) {
            workflowManager.dispose();
        }
    }

    /**
     * Returns a live view of the concurrent map's values, so later logins and logouts show up in
     * it; callers get no snapshot.
     */
    public Collection<UserContext> getUserContexts() {
        return users.values();
    }

    /**
     * The argument is matched against the username key used by login.
     */
    public UserContext getUserContext(String userId) {
        return users.get(userId);
    }

    @Override
    public CustomButtonProvider getCustomButtonProvider() {
        if (customButtonProvider == null) {
            customButtonProvider = new CustomButtonProviderImpl();
        }
        return customButtonProvider;
    }

    public List<DashboardDescriptor> getDashboards() {
        return dashboards;
    }

    /**
     * Order matters here. The user is loaded first, then company and license are set so that
     * initDefaultValuesFromDataSource can read the company data. The bundle is built only after
     * that because it needs the legislation country code and setting titles filled by the init.
     * Dashboards come last because they need the logged user info. Any failure throws a runtime
     * exception, so login stores no project for this user.
     */
    private WSProject createProject(UserInfo user, License license, String langCode,
            CompanySession companySession, boolean restoringCompany) {
        LOG.debug("createProject(user={}, license={}, langCode={}, companySession={}, restoringCompany={})"
                , user, license, langCode, companySession, restoringCompany);
        // getMetadata casts the cached project to ImportUctoProject and clones it, so projects
        // made here must keep this type.
        UctoProject project = new ImportUctoProject();
        loadUzivatel(user, project, restoringCompany);
        project.setAktualniFirma(companyDatabaseInfo);
        project.setLicense(license);

        String infoMsg = null;
        try {
            // A non-null return is a failure message, not a success value; it is raised below as
            // WSBusinessRTException.
            infoMsg = project.initDefaultValuesFromDataSource();
        } catch (WSDaoException ex) {
            // The message is looked up by key with the Czech sentence as its default text. The DAO
            // exception becomes the cause of the unchecked WSDaoRTException.
            String initProjectDBError = WSConfig.getMessageTitle(
                    "uctoProjectDBChybaPriInit", "Nastala chyba čtení dat z databáze pro inicializaci účetního projektu.");
            throw new WSDaoRTException(initProjectDBError, ex);
        }
        if (infoMsg != null) {
            throw new WSBusinessRTException(infoMsg);
        }
        project.setBundle(WSBundle.getBundleTitles(langCode, project.getLegislationCountryCode(), project.getSettingTitles()));
        project.setCompanySession(companySession);
        loadDashboards(project);
        return project;
    }

    /**
     * Public entry point that goes through getProject. It may therefore rebuild the project and
     * set the current API user before reloading dashboards.
     */
    public void loadDashboards(UserContext userContext) {
        LOG.debug("loadDashboards(userContext={})", userContext);
        loadDashboards(getProject(userContext));
    }

    private void loadDashboards(WSProject project) {
        LOG.debug("loadDashboards(project={})", project);
        // Returns without touching dashboards when the project has no logged user info or that
        // user's license group has dashboards disabled; the previous list then stays in place.
        if (project.getLoggedUserInfo() == null || !CsLicenseHelper.instance(project.getLoggedUserInfo().getLicenseGroup()).getDashboardEnabled()) {
            return;
        }
        // try-with-resources closes the service. Its master BL is cast to DashboardPanelBLImpl, so
        // the id passed to the service must keep producing that BL.
        try (WSBaseService bs = new WSBaseService(30033, null, project)) {
            DashboardPanelBLImpl panelBL = (DashboardPanelBLImpl) bs.getMasterVoBL();
            // Panels are looked up for the project's user id and initialized with a null second
            // argument. The result replaces the dashboards list shared by all users of this
            // company.
            List<DashboardPanel> panels = panelBL.findPublicDashboardPanelsForUser(project.getUzivId());
            dashboards = panelBL.initDashboardPanels(panels, null);
        } catch (WSDaoException e) {
            LOG.error(e.getMessage(), e);
        }
    }

    /**
     * Serves the cached project when present. Otherwise it finds the user in the central database,
     * asks CompanyManager for that user's context in this company and takes the project of that
     * context. Every call with an UctoProject, cached or not, stores the project's Uzivatel in
     * ApiHelper.CURRENT_USER, which is why most public methods here call this before doing any
     * work.
     */
    public WSProject getProject(UserContext userContext) {
        LOG.debug("getProject(userContext={})", userContext);
        WSProject project = getProjectIfExists(userContext);
        if (project == null) {
            // Projekt neni v cache, ziska se znovu pres CompanyManager
            CentralServerDatabase db = FlexiContainer.getMainComponent(CentralServerDatabase.class);
            UserInfo userInfo = db.findUser(userContext.getUsername());
            UserContextImpl userCtx = (UserContextImpl) FlexiContainer.getMainComponent(CompanyManager.class).getUserContext(this, userInfo, userContext.getLangCode());
            project = userCtx.getProject();
        }

        if (project instanceof UctoProject) {
            // Uzivatel projektu se nastavi do threadu api.
            ApiHelper.CURRENT_USER.set(((UctoProject) project).getUzivatel());
        }
        return project;
    }

    /**
     * Plain map lookup: no rebuild and no change of ApiHelper.CURRENT_USER; returns null when the
     * user has not logged in or has logged out.
     */
    public WSProject getProjectIfExists(UserContext userContext) {
        return projects.get(userContext.getUsername());
    }

    /**
     * Loads the Uzivatel for entry into this company and sets it on the project. It runs before
     * setAktualniFirma, so it receives companyDatabaseInfo directly. A null result raises
     * UserNotFoundException with the username, and WSServerException becomes
     * WSBusinessRTException. WSBusinessException is only logged, which leaves the project without
     * a user.
     */
    private void loadUzivatel(UserInfo ui, UctoProject project, boolean restoringCompany) {
        LOG.debug("loadUzivatel(ui={}, project={})", ui, project);
        try (WSBaseService baseService = new WSBaseService(20024, null, project)) {
            UzivatelBLImpl uzivatelBL = (UzivatelBLImpl) baseService.getMasterVoBL();
            Uzivatel uziv = uzivatelBL.loadUzivatelProVstupDoFirmy(ui, companyDatabaseInfo, restoringCompany);
            if (uziv == null) {
                throw new UserNotFoundException(ui.getUsername());
            }
            project.setUzivatel(uziv);
        } catch (WSServerException e) {
            throw new WSBusinessRTException(e);
        } catch (WSBusinessException ex) {
            LOG.error("Could not load uzivatel for userInfo: " + ui +" and projectInfo: " + project, ex);
        }
    }

    /**
     * Types that getEvidence sends to DokladEvidenceHelper, but only when no earlier branch
     * matched. FAKTURA_IN, FAKTURA_OUT, PRODEJKA, BANKA, POKLADNI_POHYB and VZAJEMNY_ZAPOCET are
     * claimed before this set is consulted, so moving a branch changes which helper they get.
     */
    private final static EnumSet<EvidenceType> DOKLAD_EVIDENCE_TYPE = EnumSet.of(
                    EvidenceType.FAKTURA_IN,
                    EvidenceType.FAKTURA_OUT,
                    EvidenceType.PRODEJKA,
                    EvidenceType.OBJEDNAVKA_IN,
                    EvidenceType.OBJEDNAVKA_OUT,
                    EvidenceType.NABIDKA_IN,
                    EvidenceType.NABIDKA_OUT,
                    EvidenceType.POPTAVKA_IN,
                    EvidenceType.POPTAVKA_OUT,
                    EvidenceType.BANKA,
                    EvidenceType.POKLADNI_POHYB,
                    EvidenceType.SKLADOVY_POHYB,
                    EvidenceType.INTERNI_DOKLAD,
                    EvidenceType.POHLEDAVKA,
                    EvidenceType.ZAVAZEK,
                    EvidenceType.VZAJEMNY_ZAPOCET,
                    EvidenceType.UPLATNENI_DANE_POHL,
                    EvidenceType.UPLATNENI_DANE_ZAV
            );
    
    /**
     * Item types routed to PolDoklEvidenceHelper. No branch before that test matches any of them,
     * so every member of this set reaches it.
     */
    private final static EnumSet<EvidenceType> POLDOKL_EVIDENCE_TYPE = EnumSet.of(
                    EvidenceType.FAKTURA_IN_POLOZKA,
                    EvidenceType.FAKTURA_OUT_POLOZKA,
                    EvidenceType.OBJEDNAVKA_IN_POLOZKA,
                    EvidenceType.OBJEDNAVKA_OUT_POLOZKA,
                    EvidenceType.NABIDKA_IN_POLOZKA,
                    EvidenceType.NABIDKA_OUT_POLOZKA,
                    EvidenceType.POPTAVKA_IN_POLOZKA,
                    EvidenceType.POPTAVKA_OUT_POLOZKA,
                    EvidenceType.BANKA_POLOZKA,
                    EvidenceType.POKLADNI_POHYB_POLOZKA,
                    EvidenceType.SKLADOVY_POHYB_POLOZKA,
                    EvidenceType.INTERNI_DOKLAD_POLOZKA,
                    EvidenceType.POHLEDAVKA_POLOZKA,
                    EvidenceType.ZAVAZEK_POLOZKA,
                    EvidenceType.UPLATNENI_DANE_POHL_POLOZKA,
                    EvidenceType.UPLATNENI_DANE_ZAV_POLOZKA
            );

    /**
     * Uses the view form id; a type without one yields form id 0 and therefore a null evidence.
     */
    @Override
    public Evidence getEvidence(EvidenceType evidenceType, String evidenceName) {
        int formId = EvidenceTypeMapping.getViewFormIdForEvidenceType(evidenceType);
        return getEvidence(formId, evidenceType, evidenceName);
    }

    /**
     * Resolves by the type's path. Unlike getVirtualEvidence(String), it returns whatever the
     * mapping gives, including null, without throwing.
     */
    public VirtualEvidence getVirtualEvidence(VirtualEvidenceType evidenceType) {
        return VirtualEvidenceImplMapping.getInstanceFor(evidenceType.getPath(), this);
    }

    public int getActionEvidenceFormId(ActionEvidenceType evidenceType) {
        return ActionEvidenceTypeMapping.getFormId(evidenceType);
    }

    /**
     * A chain of identity comparisons where the first matching branch wins, ending in a generic
     * EvidenceHelper for every type not listed. Form id 0 returns null before any branch is tried,
     * even for helpers such as AttachmentEvidenceHelper that are built without form id or name.
     * Example: FAKTURA_IN is also in DOKLAD_EVIDENCE_TYPE, but the earlier branch gives it
     * FakturaEvidenceHelper.
     */
    private Evidence getEvidence(int formId, EvidenceType evidenceType, String evidenceName) {
        if (formId == 0) {
            return null;
        }

        if (EvidenceType.NASTAVENI == evidenceType) {
            return new NastaveniEvidenceHelper(this, formId, evidenceType, evidenceName);
        } else if (EvidenceType.PRILOHA == evidenceType) {
            return new AttachmentEvidenceHelper(this);
        } else if (EvidenceType.VAZBA_MEZI_DOKLADY == evidenceType) {
            return new VazbaEvidenceHelper(this);
        } else if (EvidenceType.VAZEBNI_DOKLAD == evidenceType) {
            return new VazebniDokladEvidenceHelper(this);
        } else if (EvidenceType.ADRESAR == evidenceType) {
            return new AdresarEvidenceHelper(this, formId, evidenceType, evidenceName);
        } else if (EvidenceType.CENIK == evidenceType) {
            return new CenikEvidenceHelper(this, formId, evidenceType, evidenceName);
        } else if (EvidenceType.STAV_CENIKU == evidenceType || EvidenceType.TYP_STAVU_CENIKU == evidenceType) {
            return new StavCenEvidenceHelper(this, null);
        } else if (EvidenceType.STROM == evidenceType) {
            return new StromEvidenceHelper(this, formId, evidenceType, evidenceName);
        } else if (EvidenceType.UZIVATELE == evidenceType) {
            return new UzivatelEvidenceHelper(this, formId, evidenceType, evidenceName);
        } else if (EvidenceType.CENIKOVA_SKUPINA == evidenceType) {
            return new SkupCenEvidenceHelper(this, formId, evidenceType, evidenceName);
        } else if (EvidenceType.INDIVIDUALNI_CENIK == evidenceType) {
            return new CenyViewEvidenceHelper(this, formId, evidenceType, evidenceName, null, null);
        } else if (EvidenceType.BANKOVNI_UCET == evidenceType) {
            return new BankovniUcetEvidenceHelper(this, formId, evidenceType, evidenceName);
        } else if (EvidenceType.BANKA == evidenceType
                || EvidenceType.POKLADNI_POHYB == evidenceType
                || EvidenceType.VZAJEMNY_ZAPOCET == evidenceType) {
            return new BankaPokladnaEvidenceHelper(this, formId, evidenceType, evidenceName);
        } else if (EvidenceType.FAKTURA_OUT == evidenceType
                || EvidenceType.FAKTURA_IN == evidenceType) {
            return new FakturaEvidenceHelper(this, formId, evidenceType, evidenceName);
        } else if (EvidenceType.PRODEJKA == evidenceType) {
            return new ProdejkaEvidenceHelper(this, formId, evidenceType, evidenceName);
        } else if (EvidenceType.UZIVATELSKY_DOTAZ == evidenceType) {
            return new DotazEvidenceHelper(this, formId, evidenceType, evidenceName);
        } else if (EvidenceType.SMLOUVA == evidenceType
                || EvidenceType.DODAVATELSKA_SMLOUVA == evidenceType) {
            return new SmlouvaEvidenceHelper(this, formId, evidenceType, evidenceName);
        } else if (EvidenceType.SMLOUVA_POLOZKA == evidenceType) {
            return new PolSmlouvyEvidenceHelper(this, formId, evidenceType, evidenceName);
        } else if (DOKLAD_EVIDENCE_TYPE.contains(evidenceType)) {
            return new DokladEvidenceHelper(this, formId, evidenceType, evidenceName);
        } else if (POLDOKL_EVIDENCE_TYPE.contains(evidenceType)) {
            return new PolDoklEvidenceHelper(this, formId, evidenceType, evidenceName);
        } else if (EvidenceType.CENOVA_UROVEN == evidenceType) {
            return new CenHladEvidenceHelper(this, null);
        } else if (EvidenceType.ADR_UDALOST == evidenceType) {
            return new AdrUdalostEvidenceHelper(this, null);
        } else if (EvidenceType.INVENTURA == evidenceType) {
            return new InventuraEvidenceHelper(this, formId, evidenceType, evidenceName);
        } else if (EvidenceType.STAV_SKLADU_K_DATU == evidenceType) {
            return new StavSkladuKDatuEvidenceHelper(this, formId, evidenceType, evidenceName);
        } else if (EvidenceType.ANALYZA_NAKUPU == evidenceType) {
            return new AnalyzaNakupuProdejeEvidenceHelper(this, formId, evidenceType, evidenceName, AnalyzaNakupuProdejeEvidence.TypAnalyzy.NAKUP);
        } else if (EvidenceType.ANALYZA_PRODEJE == evidenceType) {
            return new AnalyzaNakupuProdejeEvidenceHelper(this, formId, evidenceType, evidenceName, AnalyzaNakupuProdejeEvidence.TypAnalyzy.PRODEJ);
        } else if (EvidenceType.ADR_KONTAKT == evidenceType) {
            return new KontaktEvidenceHelper(this, formId, evidenceType, evidenceName);
        } else if (EvidenceType.VAZBA == evidenceType) {
            return new UzivVazbaEvidenceHelper(this);
        } else if (EvidenceType.DASHBOARD_PANEL == evidenceType) {
            return new DashboardPanelEvidenceHelper(this, formId, evidenceType, evidenceName);
        } else if (EvidenceType.OBRAT == evidenceType) {
            return new SumaceEvidenceHelper(this, formId, evidenceType, evidenceName);
        } else if (EvidenceType.SKLADOVA_KARTA == evidenceType) {
            return new SkladKartaEvidenceHelper(this, formId, evidenceType, evidenceName);
        } else if (EvidenceType.SKLAD == evidenceType) {
            return new SkladEvidenceHelper(this, formId, evidenceType, evidenceName);
        } else if (EvidenceType.UCETNI_DENIK_ZJEDNODUSENY == evidenceType) {
            return new UcetniDenikZjednodusenyEvidenceHelper(this, formId, evidenceType, evidenceName);
        } else if (EvidenceType.UCETNI_DENIK == evidenceType) {
            return new UcetniDenikEvidenceHelper(this, formId, evidenceType, evidenceName);
        } else if (EvidenceType.POHYB_NA_UCTECH == evidenceType) {
            return new PohybNaUctechEvidenceHelper(this, formId, evidenceType, evidenceName);
        } else if (EvidenceType.UCETNI_OBDOBI == evidenceType) {
            return new UcetniObdobiEvidenceHelper(this, formId, evidenceType, evidenceName);
        } else if (EvidenceType.OBRATOVA_PREDVAHA == evidenceType
                || EvidenceType.HLAVNI_KNIHA == evidenceType) {
            return new ObratovaPredvahaEvidenceHelper(this, formId, evidenceType, evidenceName);
        } else if (EvidenceType.OBRAT_POLOZKA_VIEW == evidenceType) {
            return new ObratPolozkaViewEvidenceHelper(this, formId, evidenceType, evidenceName);
        } else if (EvidenceType.SOUHRNNE_HLASENI_DPH == evidenceType) {
            return new SouhrnneHlaseniEvidenceHelper(this, formId, evidenceType, evidenceName);
        } else if (EvidenceType.KONTROLNI_HLASENI_DPH == evidenceType) {
            return new KonVykDphEvidenceHelper(this, formId, evidenceType, evidenceName);
        } else if (EvidenceType.ANALYZA_ZAKAZKY == evidenceType) {
            return new AnalyzaZakazkyEvidenceHelper(this, formId, evidenceType, evidenceName);
        } else if (EvidenceType.CLEN_KON_VYK_DPH == evidenceType) {
            return new ClenKonVykDphEvidenceHelper(this, formId, evidenceType, evidenceName);
        } else if (EvidenceType.PO_SPLATNOSTI == evidenceType) {
            return new PoSplatnostiEvidenceHelper(this, formId, evidenceType, evidenceName);
        } else if (EvidenceType.NEUHRAZENE_PO_SPLATNOSTI == evidenceType) {
            return new NeuhrazenePoSplatnostiEvidenceHelper(this, formId, evidenceType, evidenceName);
        } else if (EvidenceType.NEUHRAZENE_PO_SPLATNOSTI_2 == evidenceType) {
            return new NeuhrazenePoSplatnosti2EvidenceHelper(this, formId, evidenceType, evidenceName);
        } else if (EvidenceType.SALDO_K_DATU == evidenceType) {
            return new SaldoKdatuEvidenceHelper(this, formId, evidenceType, evidenceName);
        } else if (EvidenceType.STAV_UCTU == evidenceType
                || EvidenceType.ROZVAHA_PO_UCTECH == evidenceType
                || EvidenceType.VYSLEDOVKA_PO_UCTECH == evidenceType
                || EvidenceType.VYKAZ_HOSPODARENI == evidenceType) {
            return new StavyUctuEvidenceHelper(this, formId, evidenceType, evidenceName);
        } else if (EvidenceType.EET_KOMUNIKACE == evidenceType) {
            return new EetKomEvidenceHelper(this, formId, evidenceType, evidenceName);
        } else if (EvidenceType.DAN_EVID == evidenceType) {
            return new VykazDanoveEvidenceHelper(this);
        } else if (EvidenceType.TEXT == evidenceType) {
            return new TextEvidenceHelper(this, formId, evidenceType, evidenceName);
        } else if (EvidenceType.DEFINICE_UCELU == evidenceType) {
            return new DefiniceUceluHelper(this, formId, evidenceType, evidenceName);
        } else if (EvidenceType.PRIKAZ_K_UHRADE == evidenceType) {
            return new PrikazEvidenceHelper(this, formId, evidenceType, evidenceName);
        } else if (EvidenceType.DOKLAD_K_UHRADE == evidenceType) {
            return new VazbyUhradEvidenceHelper(this);
        } else if (EvidenceType.PREHLED_ZAMESTNANCU == evidenceType) {
            return new PrehledZamestnancuEvidenceHelper(this, formId, evidenceType, evidenceName);
        } else if (EvidenceType.CERTIFIKAT_EET == evidenceType) {
            return new CertifikatEetEvidenceHelper(this, formId, evidenceType, evidenceName);
        } else if (EvidenceType.CERTIFIKAT == evidenceType) {
            return new CertifikatEvidenceHelper(this, formId, evidenceType, evidenceName);
        } else if (EvidenceType.CERTIFIKAT_FINBRICKS == evidenceType) {
            return new CertifikatFinbricksEvidenceHelper(this, formId, evidenceType, evidenceName);
        } else if (EvidenceType.REZERVACE == evidenceType) {
            // The reservation helper receives the HTTP request that HttpCurrentRequest reports at
            // creation time.
            HttpServletRequest req = HttpCurrentRequest.getCurrentRequest();
            return new RezervaceEvidenceHelper(this, formId, evidenceType, evidenceName, req);
        } else if (EvidenceType.OSOBA == evidenceType) {
            return new OsobaEvidenceHelper(this, formId, evidenceType, evidenceName);
        } else if (EvidenceType.MZDA == evidenceType) {
            return new AktualMzdyEvidenceHelper(this, formId, evidenceType, evidenceName);
        } else if (EvidenceType.SESTAVA == evidenceType) {
            return new SestavaEvidenceHelper(this, formId, evidenceType, evidenceName);
        } else if (EvidenceType.UMISTENI_UCTU == evidenceType) {
            return new UmisteniUctuEvidenceHelper(this);
        } else if (EvidenceType.PRICTENI_ROZDILU == evidenceType) {
            return new PricteniRozdiluEvidenceHelper(this);
        } else if (EvidenceType.SALDO == evidenceType) {
            return new SaldoEvidenceHelper(this, formId, evidenceType, evidenceName);
        } else if (EvidenceType.ZALOHA_K_ODPOCTU == evidenceType) {
            return new ZalohyKOdpoctuEvidenceHelper(this, formId, evidenceType, evidenceName);
        } else if (EvidenceType.CASTKY_K_ODPOCTU == evidenceType) {
            return new CastkyKOdpoctuEvidenceHelper(this, formId, evidenceType, evidenceName);
        } else if (EvidenceType.E_FAKTURA_STAV == evidenceType) {
            return new EFakturaStavEvidenceHelper(this, formId, evidenceType, evidenceName);
        } else if (EvidenceType.DOPORUCENI == evidenceType) {
            return new DoporuceniEvidenceHelper(this, formId, evidenceType, evidenceName);
        } else if (EvidenceType.SKUPINA_ZBOZI == evidenceType) {
            return new SkupZbozEvidenceHelper(this, formId, evidenceType, evidenceName);
        } else if (EvidenceType.STAT_DPH == evidenceType) {
            return new StatDphEvidenceHelper(this, formId, evidenceType, evidenceName);
        } else if (EvidenceType.PARAM == evidenceType) {
            return new ParametrEvidenceHelper(this, formId, evidenceType, evidenceName);
        } else if (EvidenceType.PRISTUPOVE_PRAVO == evidenceType) {
            return new PristPravoEvidenceHelper(this, formId, evidenceType, evidenceName);
        } else if (EvidenceType.AUTOMATIZACE_TYP == evidenceType) {
            return new AutomationTypeEvidenceHelper(this, formId, evidenceType, evidenceName);
        } else if (EvidenceType.AUTOMATIZACE == evidenceType) {
            return new AutomationEvidenceHelper(this, formId, evidenceType, evidenceName);
        } else if (EvidenceType.DOPLNEK == evidenceType) {
            return new DoplnekEvidenceHelper(this, formId, evidenceType, evidenceName);
        } else if (EvidenceType.CUSTOM_BUTTON == evidenceType) {
            return new CustomButtonEvidenceHelper(this, formId, evidenceType, evidenceName);
        } else if (EvidenceType.E_FAKTURACE == evidenceType) {
            return new EInvoicingEvidenceHelper(this, formId, evidenceType, evidenceName);
        } else if (EvidenceType.E_FAKTURA_K_IMPORTU == evidenceType) {
            return new EFakturaKImportuEvidenceHelper(this, formId, evidenceType, evidenceName);
        }

        return new EvidenceHelper(this, formId, evidenceType, evidenceName);
    }

    /**
     * Accepts only relation properties with a known FK form id and throws IllegalArgumentException
     * otherwise. For a Doklad, two FK types get a form id derived from the document instead of
     * from the descriptor. Every other case goes through the private getEvidence with the
     * descriptor's FK form id, which returns null for form id 0.
     */
    public Evidence getEvidenceForFk(PropertyDescriptor fkPropertyDescriptor, Object vo) {
        LOG.debug("getEvidenceForFk(fkPropertyDescriptor={}, object={})", fkPropertyDescriptor, vo);
        if (PropertyDescriptor.PropertyType.relation != fkPropertyDescriptor.getType()
                || -1 == fkPropertyDescriptor.getFkFormId()) {
            throw new IllegalArgumentException("Property " + fkPropertyDescriptor.getPropertyName() + " isn't FK!");
        }
        EvidenceType evidenceType = fkPropertyDescriptor.getFkEvidenceType();
        String evidenceName = evidenceType.getPath();
        if ((vo instanceof Doklad) && EvidenceType.PREDPIS_ZAUCTOVANI == evidenceType) {
            String modul = ((Doklad) vo).getModul();
            String typPohybu = ((Doklad) vo).getTypPohybuK();
            // The form depends on the document's module and movement type code, so two documents
            // of one evidence can point to different forms.
            int formId = TypUcOpBLImpl.getTypUcOpFormId(modul, typPohybu);
            return new EvidenceHelper(this, formId, evidenceType, evidenceName);
        } else if ((vo instanceof Doklad) && EvidenceType.STAV_OBCHODNIHO_DOKLADU == evidenceType) {
            String modul = ((Doklad) vo).getModul();
            // This form is picked by the document's module only.
            int formId = StavDoklObchCisBLImpl.getStavDoklObchCisFormId(modul);
            return new EvidenceHelper(this, formId, evidenceType, evidenceName);
        } else {
            return getEvidence(fkPropertyDescriptor.getFkFormId(), evidenceType, evidenceName);
        }
    }

    /**
     * Vrátí implementaci tvz. "Evidence" podle zadaného BL objektu
     *
     * @return vrací null, pokud se nepodaří určit konkrétní evidence
     */
    public Evidence getEvidenceForBL(WSValueObjectBL voBL) {
        // Returns null when EvidenceTypeMapping knows no type for the BL. Otherwise the evidence
        // is looked up by view form id and can still be null when that id is 0.
        EvidenceType evidenceType = getEvidenceTypeForVoBL(voBL);
        return evidenceType == null ? null : getEvidence(evidenceType, evidenceType.getPath());
    }

    /**
     * Only the stavUhrK property of a DoklFak is decided here: it is mandatory when a state is set
     * and that state is not stavUhr.uhrazenoRucne. Examples: null gives false,
     * stavUhr.uhrazenoRucne gives false, and any other key gives true. All other properties keep
     * the descriptor's mandatory flag.
     */
    public Boolean isLokCisMandatory(PropertyDescriptorDeveloper pd, Object vo) {
        LOG.debug("isLokCisMandatory(propertyDescriptor={}, object={})", pd, vo);
        if ((vo instanceof DoklFak) && "stavUhrK".equals(pd.getPropertyName())) {
            DoklFak doklFak = (DoklFak)  vo;
            String stavUhrK = doklFak.getStavUhrK();
            return stavUhrK != null && !"stavUhr.uhrazenoRucne".equals(stavUhrK);
        }
        return pd.getMandatory();
    }

    /**
     * For DoklFak.stavUhrK the list shrinks to one entry: the current state when it is set and not
     * stavUhr.uhrazenoRucne, otherwise stavUhr.uhrazenoRucne. Example: a null state offers only
     * the stavUhr.uhrazenoRucne value. If no descriptor has that key, the loop falls through and
     * the full list is returned, as it is for every other property.
     */
    public List<LokCisDescriptor> getLokCisPossibleValues(PropertyDescriptorDeveloper pd, Object vo) {
        LOG.debug("getLokCisPossibleValues(propertyDescriptor={}, object={})", pd, vo);
        if ((vo instanceof DoklFak) && "stavUhrK".equals(pd.getPropertyName())) {
            DoklFak doklFak = (DoklFak) vo;
            String stavUhrK = doklFak.getStavUhrK();
            String singlePossibleValue = stavUhrK != null && !"stavUhr.uhrazenoRucne".equals(stavUhrK) ? stavUhrK : "stavUhr.uhrazenoRucne";
            for (LokCisDescriptor lokCisDescriptor : pd.getPossibleValues()) {
                if (singlePossibleValue.equals(lokCisDescriptor.getKey())) {
                    return Collections.singletonList(lokCisDescriptor);
                }
            }
        }
        return pd.getPossibleValues();
    }

    /**
     * Throws UnsupportedOperationException for an id the mapping does not know, so callers such as
     * canAccessEvidence and getMetadata fail instead of receiving null.
     */
    public VirtualEvidence getVirtualEvidence(String id) {
        LOG.trace("getVirtualEvidence(id={})", id);
        VirtualEvidence instance = VirtualEvidenceImplMapping.getInstanceFor(id, this);
        if (instance != null) {
            return instance;
        } else {
            throw new UnsupportedOperationException("Evidence id " + id + " unknown");
        }
    }

    public EvidenceType getEvidenceTypeForTagName(String tagName) {
        LOG.trace("getEvidenceTypeForTagName(tagName={})", tagName);
        return EvidenceTypeMapping.getEvidenceTypeForTagName(tagName);
    }

    public EvidenceType getEvidenceTypeForVoBL(WSValueObjectBL voBL) {
        LOG.trace("getEvidenceTypeForVoBL(voBL={})", voBL);
        return EvidenceTypeMapping.getEvidenceTypeForVoBL(voBL);
    }

    /**
     * Returns the view form id, the one used to build evidences and descriptors; canAccessEvidence
     * and canCreateEvidence check the master form id instead.
     */
    public int getFormIdForEvidenceType(EvidenceType evidenceType) {
        LOG.trace("getFormIdForEvidenceType(evidenceType={})", evidenceType);
        return EvidenceTypeMapping.getViewFormIdForEvidenceType(evidenceType);
    }

    /**
     * Read access is checked on the master form id, which can differ from the view form id that
     * getEvidence uses for the same type.
     */
    @Override
    public boolean canAccessEvidence(UserContext userContext, EvidenceType evidenceType) {
        LOG.trace("canAccessEvidence(userContext={}, evidenceType={})", userContext, evidenceType);
        WSProject project = getProject(userContext);
        int formId = EvidenceTypeMapping.getMasterFormIdForEvidenceType(evidenceType);
        return project.hasReadPrivilege(formId);
    }

    /**
     * The form id comes from the virtual evidence instance; an unknown path throws from
     * getVirtualEvidence.
     */
    public boolean canAccessEvidence(UserContext userContext, VirtualEvidenceType evidenceType) {
        WSProject project = getProject(userContext);
        int formId = getVirtualEvidence(evidenceType.getPath()).getFormId();
        return project.hasReadPrivilege(formId);
    }

    public boolean canAccessDashboard(UserContext userContext, int formId) {
        LOG.trace("canAccessDashboard(userContext={} formId={})", userContext, formId);
        WSProject project = getProject(userContext);
        // Je potreba pristup k formulari nastenky i k samotnemu danemu formulari
        return project.hasReadPrivilege(65000) &&
                project.hasReadPrivilege(formId);
    }

    /**
     * Same master form id as canAccessEvidence, but checked for the create privilege.
     */
    public boolean canCreateEvidence(UserContext userContext, EvidenceType evidenceType) {
        LOG.trace("canCreateEvidence(userContext={}, evidenceType={})", userContext, evidenceType);
        WSProject project = getProject(userContext);
        int formId = EvidenceTypeMapping.getMasterFormIdForEvidenceType(evidenceType);
        return project.hasCreatePrivilege(formId);
    }

    /**
     * Makes no privilege check, unlike getInfoForVirtualEvidence. Icon name, title and description
     * come from the view form's info, localized for the project by FormInfoL10n.
     */
    public EvidenceInfo getInfoForEvidence(UserContext userContext, EvidenceType evidenceType) {
        LOG.trace("getInfoForEvidence(userContext={}, evidenceType={})", userContext, evidenceType);
        WSProject project = getProject(userContext);
        int formId = EvidenceTypeMapping.getViewFormIdForEvidenceType(evidenceType);
        WSFormInfo info = WSFormInfoSettings.getFormInfo(formId);
        FormInfoL10n l10n = new FormInfoL10n(info, project);
        return new EvidenceInfo(
                fixIconName(info.getIconFileName()),
                l10n.getTitle(),
                l10n.getDescription());
    }

    /**
     * Returns null in three cases: the type is on the ignored list while ignored evidences are
     * skipped, the project has no access to the view form at all, or all is false and the read
     * privilege is missing. With all true, evidences the user cannot read are still described. The
     * last constructor argument then tells whether read is allowed, and langBeanNames is filled
     * only in this mode.
     */
    public EvidenceDescriptor getEvidenceDescriptor(UserContext userContext,
                                                    EvidenceType evidenceType,
                                                    boolean all) {
        LOG.trace("getEvidenceDescriptor(userContext={}, evidenceType={}, all={})", userContext, evidenceType, all);

        WSProject project = getProject(userContext);

        // The ignored list applies only when isSkipIgnoredEvidences is true, that is, unless an
        // UctoProject enables the IGNORED_EVIDENCES_ENABLED parameter.
        if (isSkipIgnoredEvidences(userContext) && CompanyContext.isEvidenceIgnoredInEvidenceList(evidenceType)) {
            return null;
        }

        int formId = EvidenceTypeMapping.getViewFormIdForEvidenceType(evidenceType);
        if (!project.hasPristupNaFormular(formId)) {
            return null;
        } else if (!all && !project.hasReadPrivilege(formId)) {
            return null;
        }

        ImportStatus importStatus = EvidenceTypeMapping.getImportStatus(evidenceType);

        EvidenceKind evidenceKind = null;
        String beanKey = null;
        Set<String> langBeanNames = null;
        String dbName = null;
        String filter = null;
        boolean extIdSupported = false;
        Set<String> findByCodeProperties = Collections.emptySet();

        WSFormInfo info = WSFormInfoSettings.getFormInfo(formId);
        FormInfoL10n l10n = new FormInfoL10n(info, project);
        // Failures inside this block are logged, and the descriptor is still built from the values
        // assigned so far. Example: a missing VO class leaves findByCodeProperties empty and
        // extIdSupported false, while kind, bean key and filter keep their values.
        try (WSBaseService bs = new WSBaseService(1004, null, project)) {
            WSValueObjectBL<?> voBL = getVoBl(bs, formId);
            // The kind is computed before the null check, so a missing BL still gets a kind from
            // the fixed map, the import status or the master form.
            evidenceKind = getEvidenceKind(evidenceType, importStatus, voBL);
            if (voBL != null) {
                beanKey = voBL.getBeanResourceKey();
                // Alternative resource keys for the bean are collected only for the full listing.
                langBeanNames = all ? WSConfig.getAcceptableResourceKeys(beanKey) : null;
                dbName = voBL.getDbName().orElse(null);
                filter = getFilterForEvidence(voBL);
            }

            Class<?> voClass = Class.forName(info.getVoClassName());
            findByCodeProperties = getFindByCodeProperties(voBL, voClass);

            // External ids count as supported when the VO class implements ExtIdsHaving.
            extIdSupported = ExtIdsHaving.class.isAssignableFrom(voClass);
        } catch (ClassNotFoundException | WSBusinessException | UnsupportedOperationException e) {
            LOG.error(e.getMessage(), e);
        }

        // The name is the abbreviation for API version 2 and the title otherwise.
        return new EvidenceDescriptor(
                evidenceType,
                ApiHelper.isV2() ? l10n.getAbbreviation() : l10n.getTitle(),
                importStatus,
                evidenceKind,
                info.getCode(),
                beanKey,
                langBeanNames,
                info.getVoClassName(),
                extIdSupported,
                dbName,
                filter,
                l10n.getTranslationKey(),
                project.hasReadPrivilege(formId),
                findByCodeProperties);
    }

    /**
     * Rules run in order and the first hit wins. The fixed map comes first; then NOT_DIRECT import
     * status gives ITEM, a SluzbaBLImpl gives EVIDENCE_ACTION, and a master form whose BL class is
     * a WSViewBL gives REPORT. Everything else is AGENDA. Example: MZDA stays AGENDA even if its
     * master form BL were a view, because the fixed map is checked first.
     */
    private static EvidenceKind getEvidenceKind(EvidenceType evidenceType, ImportStatus importStatus, WSValueObjectBL<?> voBL) {
        EvidenceKind fixedEvidenceKind = FIXED_EVIDENCE_KINDS.get(evidenceType);
        if (fixedEvidenceKind != null) {
            return fixedEvidenceKind;
        }

        if (ImportStatus.NOT_DIRECT == importStatus) {
            return EvidenceKind.ITEM;
        }

        if (voBL instanceof SluzbaBLImpl) {
            return EvidenceKind.EVIDENCE_ACTION;
        }

        if (isMasterFormView(evidenceType)) {
            return EvidenceKind.REPORT;
        }

        return EvidenceKind.AGENDA;
    }

    /**
     * Finds the class of the master form's BL by name through reflection and tests it against
     * WSViewBL. An unknown class is logged and counted as not a view, which lets getEvidenceKind
     * fall through to AGENDA.
     */
    private static boolean isMasterFormView(EvidenceType evidenceType) {
        int masterFormId = EvidenceTypeMapping.getMasterFormIdForEvidenceType(evidenceType);
        String blClassName = WSFormInfoSettings.getFormInfo(masterFormId).getBlClassName();
        try {
            return WSViewBL.class.isAssignableFrom(Class.forName(blClassName));
        } catch (ClassNotFoundException e) {
            LOG.error(e.getMessage(), e);
            return false;
        }
    }

    /**
     * With all false, a missing read privilege returns null. The access flag uses
     * hasPristupNaFormular when metadata is set, which requires the project to be an UctoProject,
     * and the read privilege otherwise. Import status is always DISALLOWED.
     */
    public VirtualEvidenceDescriptor getVirtualEvidenceDescriptor(UserContext userContext,
                                                                  VirtualEvidenceType evidenceType,
                                                                  boolean all, boolean metadata) {
        LOG.trace("getVirtualEvidenceDescriptor(userContext={}, evidenceType={}, all={})", userContext, evidenceType, all);

        WSProject project = getProject(userContext);
        int formId = getVirtualEvidence(evidenceType.getPath()).getFormId();
        if (!all && !project.hasReadPrivilege(formId)) {
            return null;
        }
        WSFormInfo info = WSFormInfoSettings.getFormInfo(formId);
        FormInfoL10n l10n = new FormInfoL10n(info, project);
        return new VirtualEvidenceDescriptor(evidenceType,
                l10n.getTitle(),
                ImportStatus.DISALLOWED, info.getCode(),
                l10n.getTranslationKey(),
                metadata ?
                    ((UctoProject) project).hasPristupNaFormular(formId) : project.hasReadPrivilege(formId));
    }

    /**
     * Returns null when the BL has no filters. Otherwise the BL's validation settings are applied
     * to the filter before it is rendered to SQL with the BL's mapping and VO class, so the string
     * reflects those settings.
     */
    private String getFilterForEvidence(WSValueObjectBL voBL) {
        String filter = null;
        WSFilter filters = voBL.getAllFilters();
        if (filters != null) {
            WSFilters.applyValSettingsToFilter(filters, voBL);
            filter = filters.toSqlString(voBL.getMapping(), voBL.getVoClass());
        }
        return filter;
    }

    /**
     * Turns a form's icon file name into CSS classes by removing one leading win/ and one trailing
     * .png. Examples: win/faktura.png gives icon icon-faktura, faktura gives icon icon-faktura,
     * and null or empty gives null.
     */
    private String fixIconName(String icon) {
        if (icon == null || icon.isEmpty()) {
            return null;
        }
        final String prefix = "win/";
        final String suffix = ".png";
        if (icon.startsWith(prefix)) {
            icon = icon.substring(prefix.length());
        }
        if (icon.endsWith(suffix)) {
            icon = icon.substring(0, icon.length() - suffix.length());
        }
        return "icon icon-" + icon;
    }

    /**
     * Unlike getInfoForEvidence, this returns null without the read privilege; an unknown virtual
     * type throws from getVirtualEvidence.
     */
    public EvidenceInfo getInfoForVirtualEvidence(UserContext userContext, VirtualEvidenceType evidenceType) {
        LOG.trace("getInfoForVirtualEvidence(userContext={}, evidenceType={})", userContext, evidenceType);
        WSProject project = getProject(userContext);
        VirtualEvidence virtualEvidence = getVirtualEvidence(evidenceType.getPath());
        int formId = virtualEvidence.getFormId();
        if (!project.hasReadPrivilege(formId)) {
            return null;
        }
        WSFormInfo info = WSFormInfoSettings.getFormInfo(formId);
        FormInfoL10n l10n = new FormInfoL10n(info, project);
        return new EvidenceInfo(
                fixIconName(info.getIconFileName()),
                l10n.getTitle(),
                l10n.getDescription());
    }

    /**
     * Texts are resolved statically by the user's language code, group and message key; no project
     * is loaded.
     */
    @Override
    public String getLang(UserContext userContext, String group, String msg) {
        LOG.trace("getLang(userContext={}, group={}, msg={})", userContext, group, msg);
        return TalreTroCompanyFactory.getTextStatic(userContext.getLangCode(), group, msg);
    }

    public String getUrlForHelp(UserContext userContext, EvidenceTypeContract evidenceType, boolean isDetail) {
        LOG.trace("getUrlForHelp(userContext={}, evidenceType={}, isDetail={})", userContext, evidenceType, isDetail);
        int formId = EvidenceTypeMapping.getViewFormIdForEvidenceType(evidenceType);
        if (formId == 0) {
            return null;
        }
        return null;
    }

    /**
     * Returns the project's settings for the given date; getProject may rebuild the project first.
     */
    public Object getSettingsForDate(UserContext userContext, Calendar cal) throws WSBusinessException {
        LOG.trace("getSettingsForDate(userContext={}, cal={})", userContext, cal);
        return getProject(userContext).getNastaveniAPI(cal);
    }

    /**
     * Returns a new helper on each call, bound to the given user context. isDanEvid is the
     * negation of isPodvojUcto. isPodvojUcto goes through getProject and may rebuild the project.
     * getLicenseDescription and invalidateCache use only a cached project; without one they return
     * the text null or do nothing.
     */
    @Override
    public ProjectHelper getProjectHelper(final UserContext userContext) {
        LOG.trace("getProjectHelper(userContext={})", userContext);
        return new ProjectHelper() {

            public boolean isDanEvid() {
                return !isPodvojUcto();
            }

            public boolean isPodvojUcto() {
                return getProject(userContext).getNastaveniAPI().isPodvojUcto();
            }

            public String getLicenseDescription() {
                WSProject project = getProjectIfExists(userContext);
                return (project != null) ? project.getLicenseDescription() : "null";
            }

            @Override
            public void invalidateCache() {
                WSProject project = getProjectIfExists(userContext);
                if (project != null) {
                    project.invalidateCache();
                }
            }
        };
    }

    /**
     * Only KCOLLECT is supported. It builds an XML document listing movement types, each with a
     * zkratka, a nazev and a povinneCisloDokladu flag. Three Nastaveni flags of the project decide
     * which blocks appear, and any other config type throws IllegalArgumentException.
     */
    public String getConfig(ConfigType configType, UserContext userContext) throws WSBusinessException {
        LOG.trace("getConfig(configType, userContext={})", configType, userContext);
        switch (configType) {
            case KCOLLECT:
                StringBuilder sb = new StringBuilder();
                sb.append("<?xml version=\"1.0\" encoding=\"UTF8\"?>\n"
                        + "<talretro version=\"1.0\">\n"
                        + "<inicializace>\n<typyPohybu>\n");

                WSProject project = getProject(userContext);
                Nastaveni nastaveni = (Nastaveni) project.getNastaveniAPI();

                // Shared filter for every document type read below: only types with eanAkceNahrat
                // set to true are listed.
                WSFilter filter = WSFilters.eq("eanAkceNahrat", true);
                // Four fixed realizace-objednavky entries, each requiring a document number.
                if (nastaveni.isEanRealizaceObj()) {
                    sb.append("<typ>\n"
                            + "<zkratka>faktura-vydana:realizace-objednavky:</zkratka>\n"
                            + "<nazev>Faktura z objednávky přijaté</nazev>\n"
                            + "<povinneCisloDokladu>true</povinneCisloDokladu>\n"
                            + "</typ>\n");
                    sb.append("<typ>\n"
                            + "<zkratka>vydejka:realizace-objednavky:</zkratka>\n"
                            + "<nazev>Výdejka z objednávky přijaté</nazev>\n"
                            + "<povinneCisloDokladu>true</povinneCisloDokladu>\n"
                            + "</typ>\n");
                    sb.append("<typ>\n"
                            + "<zkratka>faktura-prijata:realizace-objednavky:</zkratka>\n"
                            + "<nazev>Faktura z objednávky vydané</nazev>\n"
                            + "<povinneCisloDokladu>true</povinneCisloDokladu>\n"
                            + "</typ>");
                    sb.append("<typ>\n"
                            + "<zkratka>prijemka:realizace-objednavky:</zkratka>\n"
                            + "<nazev>Příjemka z objednávky vydané</nazev>\n"
                            + "<povinneCisloDokladu>true</povinneCisloDokladu>\n"
                            + "</typ>\n");
                }
                // Each type's kod is appended to the zkratka prefix. Types from the first BL get
                // faktura-vydana:tvorba: with povinneCisloDokladu false; types from the second get
                // faktura-prijata:tvorba: with true.
                if (nastaveni.isEanTvorbaFak()) {
                    TypDoklBLImpl typDoklBL = (TypDoklBLImpl) WSBLFactory.createBL(8001, project);
                    for (TypDokl typDokl : typDoklBL.readPage(0, 100, filter, true)) {
                        sb.append("<typ>\n"
                                + "<zkratka>faktura-vydana:tvorba:" + typDokl.getKod() + "</zkratka>\n"
                                + "<nazev>" + typDokl.getEanAkcePopis() + "</nazev>\n"
                                + "<povinneCisloDokladu>false</povinneCisloDokladu>\n"
                                + "</typ>\n");
                    }
                    typDoklBL = (TypDoklBLImpl) WSBLFactory.createBL(11001, project);
                    for (TypDokl typDokl : typDoklBL.readPage(0, 100, filter, true)) {
                        sb.append("<typ>\n"
                                + "<zkratka>faktura-prijata:tvorba:" + typDokl.getKod() + "</zkratka>\n"
                                + "<nazev>" + typDokl.getEanAkcePopis() + "</nazev>\n"
                                + "<povinneCisloDokladu>true</povinneCisloDokladu>\n"
                                + "</typ>\n");
                    }
                }
                // Each stock document type can yield two entries. Example: typPohybuK null gives
                // both a vydejka and a prijemka line, typPohybu.vydej gives only vydejka,
                // typPohybu.prijem gives only prijemka, and any other code gives none.
                if (nastaveni.isEanTvorbaSkl()) {
                    TypDoklBLImpl typDoklBL = (TypDoklBLImpl) WSBLFactory.createBL(7001, project);
                    for (TypDokl typDokl : typDoklBL.readPage(0, 100, filter, true)) {
                        if (typDokl.getTypPohybuK() == null || "typPohybu.vydej".equals(typDokl.getTypPohybuK())) {
                            sb.append("<typ>\n"
                                    + "<zkratka>vydejka:tvorba:" + typDokl.getKod() + "</zkratka>\n"
                                    + "<nazev>" + typDokl.getEanAkcePopis() + "</nazev>\n"
                                    + "<povinneCisloDokladu>false</povinneCisloDokladu>\n"
                                    + "</typ>\n");
                        }
                        if (typDokl.getTypPohybuK() == null || "typPohybu.prijem".equals(typDokl.getTypPohybuK())) {
                            sb.append("<typ>\n"
                                    + "<zkratka>prijemka:tvorba:" + typDokl.getKod() + "</zkratka>\n"
                                    + "<nazev>" + typDokl.getEanAkcePopis() + "</nazev>\n"
                                    + "<povinneCisloDokladu>false</povinneCisloDokladu>\n"
                                    + "</typ>\n");
                        }
                    }
                }
                sb.append("</typyPohybu>\n"
                        + "</inicializace>\n"
                        + "</talretro>");
                return sb.toString();

            default:
                throw new IllegalArgumentException("Unsupported configType: " + configType);
        }
    }

    /**
     * Uses the project's user and the given form id directly; the cast requires an UctoProject.
     */
    public Object getPermissions(UserContext userContext, int formId) {
        UctoProject project = (UctoProject) getProject(userContext);
        Uzivatel uzivatel = project.getUzivatel();
        return getPermissions(project, uzivatel, formId);
    }

    /**
     * Resolves a form id and returns the permissions for it. The result is null when the path is
     * on the ignored list while it is skipped, or when no form id is found. For a dashboard panel
     * with an id, the panel is looked up by that id and its own form decides; if that yields
     * nothing, the master form id of the path is used.
     */
    public Object getPermissions(UserContext userContext, String evidencePath, String id) throws WSBusinessException {
        LOG.trace("getPermissions(userContext={}, evidencePath={}, id={})", userContext, evidencePath, id);

        if (isSkipIgnoredEvidences(userContext) && CompanyContext.isEvidenceIgnoredInPermissions(evidencePath)) {
            return null;
        }

        UctoProject project = (UctoProject) getProject(userContext);
        Uzivatel uzivatel = project.getUzivatel();

        int formId = 0;
        if (id != null && EvidenceType.DASHBOARD_PANEL.matchesPath(evidencePath)) {
            try (WSBaseService baseService = new WSBaseService(30033,
                    null, project)) {
                DashboardPanelBLImpl panelBL = (DashboardPanelBLImpl) baseService.getMasterVoBL();
                // The id string is resolved to a panel. A null panel, or a panel without form
                // info, leaves formId at 0 for the fallback below.
                DashboardPanel panel = (DashboardPanel) new FindObjectLikeImport(panelBL).forString(id);
                if (panel != null) {
                    WSFormInfo panelFormInfo = panelBL.getFormInfoForPanel(panel);
                    if (panelFormInfo != null) {
                        formId = panelFormInfo.getId();
                    }
                }
            }
        }

        if (formId == 0) {
            formId = EvidenceTypeMapping.getMasterFormIdForTagName(evidencePath);
        }

        if (formId == 0) {
            return null;
        }

        return getPermissions(project, uzivatel, formId);
    }

    /**
     * Without the read privilege, the type is typPristPrav.nepripustne and there are no features.
     * Otherwise the access right for the user's role and form supplies its type and a new list
     * copied from its feature set. The type is cut to the part after its last dot:
     * typPristPrav.nepripustne becomes nepripustne, and a type without a dot becomes an empty
     * string.
     */
    private Permissions getPermissions(UctoProject project, Uzivatel uzivatel, int formId) {
        String permissionsType;
        List<String> allowedFeatures = Collections.emptyList();

        if (project.hasReadPrivilege(formId)) {
            PristPravo pristPravo = project.getPristPravaHelper().getPristPravo(uzivatel.getRole(), formId);
            allowedFeatures = new ArrayList<>(pristPravo.getFeaturesSet());
            permissionsType = pristPravo.getTypeK();
        } else {
            permissionsType = "typPristPrav.nepripustne";
        }

        return new Permissions(StringUtils.substringAfterLast(permissionsType, "."), allowedFeatures);
    }

    /**
     * A null report id asks WSReportHelper for every configurable report.
     */
    public Collection<ReportDescriptorSimple> getConfigurableReports(UserContext userContext) throws Exception {
        return getConfigurableReports(userContext, null);
    }

    /**
     * The adapter is reused for all descriptors, so setReportDescriptor must come before
     * getReportTitleNoBl in each iteration. Evidence types are cached per form id so each BL is
     * built only once. A form whose mapping is null is stored as null, which reads back as a miss
     * and builds the BL again.
     */
    public Collection<ReportDescriptorSimple> getConfigurableReports(UserContext userContext, String reportId) throws Exception {
        Collection<ReportDescriptorSimple> result = new ArrayList<>();
        WSReportAdapterImpl adapter = new WSReportAdapterImpl(null);
        WSProject project = getProject(userContext);
        adapter.setBundle(WSBundle.getBundle(userContext.getLangCode(), project.getLegislationCountryCode()));
        Map<Integer, EvidenceType> evidenceTypCache = new HashMap<>();

        List<WSReportDescriptor> reportDescriptors = new WSReportHelper().getConfigurableReports(project, reportId);
        for (WSReportDescriptor rd : reportDescriptors) {
            adapter.setReportDescriptor(rd);
            WSFormInfo formInfo = WSFormInfoSettings.getFormInfoByCode(rd.getFormInfoCode());
            EvidenceType evidenceType = evidenceTypCache.get(formInfo.getId());
            if (evidenceType == null) {
                // The BL is opened only to ask the mapping for its evidence type and is closed
                // right away.
                try (WSValueObjectBL voBL = WSBLFactory.createBL(formInfo.getId(), project)) {
                    evidenceType = EvidenceTypeMapping.getEvidenceTypeForVoBL(voBL);
                    evidenceTypCache.put(formInfo.getId(), evidenceType);
                }
            }
            ReportDescriptorSimple report = new ReportDescriptorSimple(
                            rd.getNameForAutoTiskNormalized(),
                            adapter.getReportTitleNoBl(),
                            evidenceType);
            result.add(report);
        }
        return result;
    }

    /**
     * User-defined reports return their stored METADATA attachment. For the others, the
     * legislation-specific metadata key is tried first, then the generic key. If neither stream
     * exists, WSObjectNotFoundException is thrown; otherwise the stream is decoded as UTF-8.
     */
    public String getMetadataForReport(UserContext userContext, String reportId) throws Exception {
        WSProject project = getProject(userContext);
        try (WSBaseService bs = new WSBaseService(1035, null, project)) {
            WSReportDescriptor rd = findReport(((ReportBLImpl) bs.getMasterVoBL()), reportId);

            if (rd.isUzivatelsky()) {
                return readPriloha(bs, rd, CfgReportAttachment.METADATA);
            }

            WSReportImpl reportBL = new WSReportImpl();
            InputStream report = reportBL.getReport(project, rd.getKeyForMetadata(project.getLegislationCountryCode()));
            if (report == null) {
                report = reportBL.getReport(project, rd.getKeyForMetadata());
            }
            if (report == null) {
                throw new WSObjectNotFoundException(reportId, Report.class.getSimpleName());
            }

            return new String(WSStreamUtil.readWholeStream(report), StandardCharsets.UTF_8);
        }

    }

    /**
     * Reads the CONFIGURATION attachment; getLocalizationForReport reads LOCALIZATION through the
     * same internal method.
     */
    public String getConfigurationForReport(UserContext userContext, String reportId) throws Exception {
        return getConfigurationForReportInternal(userContext, reportId, CfgReportAttachment.CONFIGURATION);
    }

    /**
     * A user-defined report is read through the report BL's adapter, a built-in one through the
     * adapter of the BL for the report's form code. Only LOCALIZATION and CONFIGURATION are
     * accepted. A null read result throws WSObjectNotFoundException naming the attachment file.
     */
    private String getConfigurationForReportInternal(UserContext userContext, String reportId, CfgReportAttachment config) throws Exception {
        WSProject project = getProject(userContext);
        try (WSBaseService bs = new WSBaseService(1035, null, project)) {
            ReportBLImpl reportBL = (ReportBLImpl) bs.getMasterVoBL();
            WSReportDescriptor rd = findReport(reportBL, reportId);
            WSValueObjectBL voBL = reportBL;
            if (!rd.isUzivatelsky()) {
                voBL = reportBL.getVoBL(WSFormInfoSettings.getFormInfoByCode(rd.getFormInfoCode()).getId());
            }
            UctoReportAdapterImpl adapter = (UctoReportAdapterImpl) voBL.getReportAdapter();
            String result;
            if (config == CfgReportAttachment.LOCALIZATION) {
                result = adapter.readLocalization(rd);
            } else if (config == CfgReportAttachment.CONFIGURATION) {
                result = adapter.readConfig(rd);
            } else {
                throw new IllegalArgumentException("Unsupported config value = " + config);
            }
            if (result == null) {
                throw new WSObjectNotFoundException(reportId, config.getFileName());
            }
            return result;
        }
    }

    public void saveConfigurationForReport(UserContext userContext, String reportId, byte[] data) throws Exception {
        saveConfigurationForReportInternal(userContext, reportId, data, CfgReportAttachment.CONFIGURATION);
    }

    /**
     * Unlike the read path, saving always uses a new adapter over the report BL, for user-defined
     * and built-in reports alike; only LOCALIZATION and CONFIGURATION are accepted.
     */
    private void saveConfigurationForReportInternal(UserContext userContext, String reportId, byte[] data, CfgReportAttachment config) throws Exception {
        WSProject project = getProject(userContext);
        try (WSBaseService bs = new WSBaseService(1035, null, project)) {
            WSReportDescriptor rd = findReport((ReportBLImpl) bs.getMasterVoBL(), reportId);
            UctoReportAdapterImpl adapter = new UctoReportAdapterImpl(bs.getMasterVoBL());
            if (config == CfgReportAttachment.LOCALIZATION) {
                adapter.saveLocalizations(rd, data);
            } else if (config == CfgReportAttachment.CONFIGURATION) {
                adapter.saveConfig(rd, data);
            } else {
                throw new IllegalArgumentException("Unsupported config value = " + config);
            }
        }
    }

    public String getLocalizationForReport(UserContext userContext, String reportId) throws Exception {
        return getConfigurationForReportInternal(userContext, reportId, CfgReportAttachment.LOCALIZATION);
    }

    public void saveLocalizationForReport(UserContext userContext, String reportId, byte[] data) throws Exception {
        saveConfigurationForReportInternal(userContext, reportId, data, CfgReportAttachment.LOCALIZATION);
    }

    /**
     * Ids starting with db: name a stored report record, which is parsed to a primary key and
     * loaded through the BL. Any other id is a name for automatic printing, looked up by
     * WSReportHelper. Both paths throw WSObjectNotFoundException instead of returning null.
     */
    private WSReportDescriptor findReport(ReportBLImpl reportBL, String reportId) throws Exception {
        WSReportDescriptor rd;
        if (WSStringUtils.startsWithAny(reportId, "db:")) {
            Report report = (Report) reportBL.findByPk(ReportBLImpl.parseReportId(reportId, reportBL));
            if (report == null) {
                throw new WSObjectNotFoundException(reportId, Report.class.getSimpleName());
            }
            rd = ReportBLImpl.createReportDescriptor(report);
        } else {
            rd = new WSReportHelper().getReportByNameForAutoTisk(reportBL.getProject(), reportId);
            if (rd == null) {
                throw new WSObjectNotFoundException(reportId, Report.class.getSimpleName());
            }
        }
        return rd;
    }

    /**
     * Reads the given attachment of a user-defined report as a string through a new adapter over
     * the report BL.
     */
    private String readPriloha(WSBaseService bs, WSReportDescriptor rd, CfgReportAttachment priloha) throws WSBusinessException {
        ReportBLImpl reportBL = (ReportBLImpl) bs.getMasterVoBL();
        UctoReportAdapterImpl adapter = new UctoReportAdapterImpl(reportBL);
        return adapter.getPrilohaContentAsString(rd, priloha);
    }

    /**
     * Title taken straight from WSFormInfoSettings, without the FormInfoL10n step the descriptor
     * methods use.
     */
    public String getFormTitle(int formId) {
        return WSFormInfoSettings.getFormInfo(formId).getTitle();
    }

    // returns true if the user of the project is blocked
    @Override
    public boolean isUserBlocked(UserContext userContext) {
        return ((UctoProject) getProject(userContext)).isUzivBlocked();
    }

    public void setCheckFromSupport(boolean checkFromSupport) {
        this.checkFromSupport = checkFromSupport;
    }

    public boolean isCheckFromSupport() {
        return checkFromSupport;
    }

    /**
     * The service is opened on the clone, so every BL created for the metadata run sees the empty
     * settings provider. The cast requires the cached project to be an ImportUctoProject, the type
     * that createProject builds.
     */
    public void getMetadata(DataWriter writer, UserContext userContext, boolean permissions, boolean withTranslatedPath, boolean withTranslatedProps) throws IOException, WSBusinessException {
        ImportUctoProject project = (ImportUctoProject) getProject(userContext);
        // work on a clone with its own empty nastaveni provider, so that the original project is not affected
        project = project.clone();
        project.setNastaveniProvider(new NastaveniProvider(new HashMap<>()));
        try (WSBaseService bs = new WSBaseService(1004, null, project)) {
            getMetadata(writer, userContext, permissions, withTranslatedPath, withTranslatedProps, project, bs);
        }
    }

    /**
     * Writes one metadata object whose evidences array is filled in three passes: every
     * EvidenceType, every VirtualEvidenceType and every ActionEvidenceType. Each entry carries its
     * descriptor and permissions. Properties are written only for regular evidences, only when
     * permissions is false, and only when the descriptor grants access. The caller owns the
     * service and project and must keep them open for the whole run.
     */
    public void getMetadata(DataWriter writer, UserContext userContext, boolean permissions, boolean withTranslatedPath, boolean withTranslatedProps, ImportUctoProject project, WSBaseService bs) throws IOException, WSBusinessException {
        writer.startObject("metadata");
        writer.startArray("evidences", "evidence");

        RequestContextProvider requestContextProvider = createStandaloneRequestContextProvider();
        RequestArgs requestArgs = new RequestArgs(RequestContextCleaner.getRequestContext(requestContextProvider, userContext));
        String legislationCode = project.getLegislationCountryCode();

        // English paths are written on request or when project.isDachLegislativa() is true;
        // English property names are written only on request.
        boolean englishPath = withTranslatedPath || project.isDachLegislativa();
        boolean englishProps = withTranslatedProps;

        for (EvidenceType evidence : EvidenceType.values()) {
            if (isSkipIgnoredEvidences(userContext) && CompanyContext.isEvidenceIgnoredInMetadata(evidence)) {
                continue;
            }
            WSValueObjectBL<?> voBL = getVoBl(bs, EvidenceTypeMapping.getViewFormIdForEvidenceType(evidence));
            ImportContext ctx = new EmptyImportContext((WSValueObjectBLImpl) voBL); // zde neni potreba import callback
            // One importer per evidence supplies both the find-by-code properties for the
            // descriptor and the imported property lists used by writeProperties.
            XmlImporter<?> xmlImporter = ImporterFactory.createXmlImporter((WSValueObjectBLImpl) voBL, ctx, false, false);

            // The pair carries the view form id next to the descriptor, since permissions and
            // properties are keyed by that id.
            Pair<Integer, EvidenceDescriptor> formIdEvidenceDesc = getEvidenceDescriptorForMetadata(evidence, project, voBL, xmlImporter);
            EvidenceDescriptor evidenceDesc = formIdEvidenceDesc.getValue();
            int formId = formIdEvidenceDesc.getKey();
            String evidencePath = evidenceDesc.getEvidencePath();

            writer.startObject("evidence");
            writeEvidence(writer, evidenceDesc, englishPath);
            // Permissions are written for every evidence, including those the user cannot read,
            // which report nepripustne.
            writePermissions(writer, formId, project, project.getUzivatel());
            if (!permissions && evidenceDesc.hasEvidenceAccess()) {
                writeProperties(writer, evidencePath, this, evidence, requestArgs, formId, project, bs, userContext.getLangCode(), legislationCode, xmlImporter, englishProps);
            }
            writer.endObject();
        }

        for (VirtualEvidenceType evidence : VirtualEvidenceType.values()) {
            int formId = getVirtualEvidence(evidence.getPath()).getFormId();
            // all and metadata are both true, so the descriptor is never null and its access flag
            // comes from hasPristupNaFormular.
            AbstractEvidenceDescriptor evidenceDesc = getVirtualEvidenceDescriptor(userContext, evidence, true, true);

            writer.startObject("evidence");
            writeEvidence(writer, evidenceDesc, englishPath);
            writePermissions(writer, formId, project, project.getUzivatel());
            writer.endObject();
        }

        for (ActionEvidenceType evidence : ActionEvidenceType.values()) {
            int formId = getActionEvidenceFormId(evidence);
            WSFormInfo info = WSFormInfoSettings.getFormInfo(formId);
            FormInfoL10n l10n = new FormInfoL10n(info, project);
            // Action evidence descriptors are built here directly, with import status DISALLOWED
            // and access taken from hasPristupNaFormular.
            AbstractEvidenceDescriptor evidenceDesc = new ActionEvidenceDescriptor(evidence,
                    l10n.getTitle(), ImportStatus.DISALLOWED, info.getCode(),
                    l10n.getTranslationKey(), project.hasPristupNaFormular(formId));

            writer.startObject("evidence");
            writeEvidence(writer, evidenceDesc, englishPath);
            writePermissions(writer, formId, project, project.getUzivatel());
            writer.endObject();
        }

        writer.endArray();
        writer.endObject();
    }

    /**
     * Copies five fields into the held record; its other fields and the reference itself stay
     * unchanged.
     */
    public void refreshDatabaseInfo(DatabaseInfo databaseInfo) {
        companyDatabaseInfo.setNazev(databaseInfo.getNazev());
        companyDatabaseInfo.setShow(databaseInfo.getShow());
        companyDatabaseInfo.setLicenseGroup(databaseInfo.getLicenseGroup());
        companyDatabaseInfo.setStavEnum(databaseInfo.getStavEnum());
        companyDatabaseInfo.setWatchingChanges(databaseInfo.isWatchingChanges());
    }

    /**
     * Fields are written in a fixed order. evidencePathEn appears only for englishPath; the bean,
     * database, ext-id and find-by-code fields only for full EvidenceDescriptors; translation
     * fields only in translation mode.
     */
    private void writeEvidence(DataWriter writer, AbstractEvidenceDescriptor abstractEvidenceDesc, boolean englishPath) throws IOException {
        writer.value("evidenceName", abstractEvidenceDesc.getNazev());
        writer.value("evidencePath", abstractEvidenceDesc.getEvidencePath());
        if (englishPath) {
            writer.value("evidencePathEn", abstractEvidenceDesc.getEvidenceType().getPathEn());
        }
        writer.value("importStatus", abstractEvidenceDesc.getImportStatus());
        writer.value("evidenceType", abstractEvidenceDesc.getEvidenceType());
        writer.value("evidenceKind", abstractEvidenceDesc.getEvidenceKind());
        writer.value("evidenceAccess", abstractEvidenceDesc.hasEvidenceAccess());
        if (abstractEvidenceDesc instanceof EvidenceDescriptor) {
            EvidenceDescriptor evidenceDesc = (EvidenceDescriptor) abstractEvidenceDesc;
            writer.value("beanKey", evidenceDesc.getBeanKey());
            writer.value("dbName", evidenceDesc.getDbName());
            writer.value("extIdSupported", evidenceDesc.isExtIdSupported());
            writeCodePropertiesNames(writer, evidenceDesc);
        }
        writeTranslation(writer, abstractEvidenceDesc.getTranslationKey(), null);
    }

    /**
     * The array is left out completely when there are no find-by-code properties.
     */
    private static void writeCodePropertiesNames(DataWriter writer, EvidenceDescriptor evidenceDesc) throws IOException {
        if (WSUtils.isNotEmpty(evidenceDesc.getFindByCodeProperties())) {
            writer.startArray("findByCodeProperties", "findByCodeProperty");
            for (String codeFieldName : evidenceDesc.getFindByCodeProperties()) {
                writer.value("findByCodeProperty", codeFieldName);
            }
            writer.endArray();
        }
    }

    /**
     * The features array is omitted when empty; permissionsType is the suffix form produced by
     * getPermissions.
     */
    private void writePermissions(DataWriter writer, int formId, WSProject project, Uzivatel uzivatel) throws WSBusinessException, IOException {
        PermissionProps perms = getPermissions((UctoProject) project, uzivatel, formId).getPermissions();
        writer.startObject("permissions");
        writer.value("permissionsType", perms.getPermissionsType());
        if (WSUtils.isNotEmpty(perms.getAllowedFeatures())) {
            writer.startArray("allowedFeatures", "feature");
            for (String feature : perms.getAllowedFeatures()) {
                writer.value("feature", feature);
            }
            writer.endArray();
        }
        writer.endObject();
    }

    /**
     * The cast requires getEvidence to return an EvidenceHelper subclass for every evidence that
     * reaches this point. The helper receives the shared base service before its properties are
     * described with full info.
     */
    private void writeProperties(DataWriter writer, String evidencePath, CompanyContext companyCtx, EvidenceType evidenceType, RequestArgs requestArgs, int formId, UctoProject project, WSBaseService baseService, String langCode, String legislationCode, XmlImporter<?> xmlImporter, boolean englishProps) throws IOException, WSBusinessException {
        writer.startArray("properties", "property");
        EvidenceHelper evidence = (EvidenceHelper) companyCtx.getEvidence(evidenceType, evidencePath);
        evidence.setBaseService(baseService);
        List<MetadataPropertyDescriptor> propertyDescriptors = describeProperties(evidence, formId, project, baseService, langCode, requestArgs, legislationCode, evidenceType, ListParameters.Info.full, xmlImporter, englishProps);
        for (MetadataPropertyDescriptor propDesc : propertyDescriptors) {
            writer.startObject("property");
            writeProperty(writer, propDesc);
            writer.endObject();
        }
        writer.endArray();
    }

    /**
     * Optional attributes are skipped rather than written as null or false, so readers must treat
     * a missing boolean as false and a missing limit as none.
     */
    private static void writeProperty(DataWriter writer, MetadataPropertyDescriptor propDesc) throws IOException {
        writer.value("propertyName", propDesc.getPropertyName());
        writeIfNotNull(writer, "propertyNameEn", propDesc.getEnglishPropName());
        writer.value("name", propDesc.getName());
        writer.value("type", propDesc.getType());
        writeIfNotNull(writer, "itemType", propDesc.getItemType());
        writeIfTrue(writer, "isLowerCase", propDesc.isLowerCase());
        writeIfTrue(writer, "isSensitive", propDesc.isSensitive());
        writeIfTrue(writer, "isSortable", propDesc.isSortable());
        writeIfTrue(writer, "isReadable", propDesc.isReadable());
        writeIfTrue(writer, "isWritable", propDesc.isWritable());
        writeIfTrue(writer, "mandatory", propDesc.isMandatory());
        writeIfTrue(writer, "hasBusinessLogic", propDesc.isHasBusinessLogic());
        writeIfTrue(writer, "inMassUpdateable", propDesc.isInMassUpdateable());
        writeIfNotNull(writer, "maxLength", propDesc.getMaxLength());
        writeIfNotNull(writer, "minLength", propDesc.getMinLength());
        writeIfNotNull(writer, "maxValue", propDesc.getMaxValue());
        writeIfNotNull(writer, "minValue", propDesc.getMinValue());
        writeIfNotNull(writer, "fkEvidencePath", propDesc.getFkEvidencePath());
        writeIfNotNull(writer, "fkPropertyName", propDesc.getFkPropertyName());
        writeIfNotNull(writer, "digits", propDesc.getDigits());
        writeIfNotNull(writer, "decimal", propDesc.getDecimal());
        writeCollection(writer, "evidenceVariants", "evidenceVariant", propDesc.getEvidenceVariants());
        writeLokCis(writer, "values", propDesc.getPossibleValues());
        writeLokCisKeys(writer, "importableValues", propDesc.getImportableValues());
        writeTranslation(writer, propDesc.getTranslationData().getTranslationKey(),
                propDesc.getTranslationData().getTranslationRawString());
    }

    private static void writeCollection(DataWriter writer, String collName, String itemName, Collection<String> values) throws IOException {
        if (WSUtils.isNotEmpty(values)) {
            writer.startArray(collName, itemName);
            for (String value : values) {
                writer.value(itemName, value);
            }
            writer.endArray();
        }
    }

    /**
     * Each possible value becomes an object with name, key and, in translation mode, its
     * translation fields; an empty list produces no array.
     */
    private static void writeLokCis(DataWriter writer, String name, List<LokCisDescriptor> values) throws IOException {
        if (WSUtils.isNotEmpty(values)) {
            writer.startArray(name, "value");
            for (LokCisDescriptor value : values) {
                writer.startObject("value");
                writer.value("name", value.getName());
                writer.value("key", value.getKey());
                writeTranslation(writer, value.getTranslationKey(), value.getTranslationRawString());
                writer.endObject();
            }
            writer.endArray();
        }
    }

    /**
     * Importable values are written as objects holding only a key; an empty list produces no
     * array.
     */
    private static void writeLokCisKeys(DataWriter writer, String name, List<String> values) throws IOException {
        if (WSUtils.isNotEmpty(values)) {
            writer.startArray(name, "value");
            for (String value : values) {
                writer.startObject("value");
                writer.value("key", value);
                writer.endObject();
            }
            writer.endArray();
        }
    }

    /**
     * Translation fields appear only while ApiHelper reports translation mode, and each one only
     * when it is not null.
     */
    private static void writeTranslation(DataWriter writer, String translationKey, String translationRawString) throws IOException {
        if (ApiHelper.isTranslationMode()) {
            writeIfNotNull(writer, "translationKey", translationKey);
            writeIfNotNull(writer, "translationRawString", translationRawString);
        }
    }

    private static void writeIfTrue(DataWriter writer, String name, boolean value) throws IOException {
        if (value) {
            writer.value(name, value);
        }
    }

    private static void writeIfNotNull(DataWriter writer, String name, Object value) throws IOException {
        if (value != null) {
            writer.value(name, value);
        }
    }

    /**
     * Metadata variant of getEvidenceDescriptor, with no privilege filtering and no ignored-list
     * check. The name is the abbreviation; code, alternative bean keys and filter stay null.
     * Find-by-code properties come from the caller's importer, and access from
     * hasPristupNaFormular, which requires an UctoProject. Returns the view form id together with
     * the descriptor.
     */
    public Pair<Integer, EvidenceDescriptor> getEvidenceDescriptorForMetadata(EvidenceType evidenceType,
                                                                               WSProject project,
                                                                               WSValueObjectBL<?> voBL,
                                                                               XmlImporter<?> xmlImporter) {
        int formId = EvidenceTypeMapping.getViewFormIdForEvidenceType(evidenceType);
        String beanKey = null;
        String dbName = null;
        if (voBL != null) {
            beanKey = voBL.getBeanResourceKey();
            try {
                // An UnsupportedOperationException from getDbName is logged and the database name
                // stays null.
                dbName = voBL.getDbName().orElse(null);
            } catch (UnsupportedOperationException e) {
                LOG.error(e.getMessage(), e);
            }
        }

        WSFormInfo info = WSFormInfoSettings.getFormInfo(formId);
        FormInfoL10n l10n = new FormInfoL10n(info, project);
        boolean extIdSupported = false;
        Set<String> findByCodeProperties = Collections.emptySet();

        // A missing VO class is logged and leaves the find-by-code properties empty and ext ids
        // unsupported.
        try {
            Class<?> voClass = Class.forName(info.getVoClassName());
            findByCodeProperties = xmlImporter.getFindByCodeProperties(voClass);
            extIdSupported = ExtIdsHaving.class.isAssignableFrom(voClass);
        } catch (ClassNotFoundException e) {
            LOG.error(e.getMessage(), e);
        }

        ImportStatus importStatus = EvidenceTypeMapping.getImportStatus(evidenceType);
        return Pair.of(formId, new EvidenceDescriptor(
                evidenceType,
                l10n.getAbbreviation(),
                importStatus,
                getEvidenceKind(evidenceType, importStatus, voBL),
                null,
                beanKey,
                null,
                info.getVoClassName(),
                extIdSupported,
                dbName,
                null,
                l10n.getTranslationKey(),
                ((UctoProject) project).hasPristupNaFormular(formId),
                findByCodeProperties));
    }

    /**
     * Builds a throwaway importer only to ask which properties can find a record by code; the cast
     * requires a WSValueObjectBLImpl.
     */
    private Set<String> getFindByCodeProperties(WSValueObjectBL<?> voBL, Class<?> voClass) throws WSBusinessException {
        ImportContext ctx = new EmptyImportContext((WSValueObjectBLImpl) voBL); // zde neni potreba import callback
        XmlImporter<?> xmlImporter = ImporterFactory.createXmlImporter((WSValueObjectBLImpl) voBL, ctx, false, false);
        return xmlImporter.getFindByCodeProperties(voClass);
    }

    /**
     * Builds one descriptor per described property name and per alias. Candidate names are the
     * exporter's properties and the relation names, in that order, followed by imported names not
     * already present. Names without validation settings, and relations that are not data sources
     * but appear in relations, are skipped. Readable means exported; writable needs edit
     * privilege, importability and form editability; only writable properties can be mandatory.
     */
    public List<MetadataPropertyDescriptor> describeProperties(EvidenceHelper evidenceHelper, int formId, UctoProject project, WSBaseService bs, String langCode, RequestArgs requestArgs, String legislationCode, EvidenceType evidenceType, ListParameters.Info info, XmlImporter<?> xmlImporter, boolean englishProps) throws WSBusinessException {
        XmlExporter xmlExporter = ExporterFactory.createXmlExporter(formId, project, null);
        // The exporter mode comes from ActionTool.getMode with a null argument.
        xmlExporter.setMode(ActionTool.getMode(null));

        List<MetadataPropertyDescriptor> list = new ArrayList<MetadataPropertyDescriptor>();
        WSValueObjectBL<?> voBL = getVoBl(bs, formId);

        Set<String> massUpdateableProperties = Collections.emptySet();
        WSValueObjectBL<?> voBLForMassUpdate = voBL;
        // For a view BL, the mass-update list is taken from its master bean BL; when that BL is
        // not a WSMassUpdateableBL the set stays empty.
        if (voBL instanceof WSViewBLImpl) {
            voBLForMassUpdate = ((WSViewBLImpl) voBL).getMasterBeanVoBL();
        }
        if (voBLForMassUpdate instanceof WSMassUpdateableBL) {
            massUpdateableProperties = ((WSMassUpdateableBL) voBLForMassUpdate).listMassUpdateProperties();
        }

        Set<String> exportedProperties = new LinkedHashSet<>();
        // The exporter can work on a different form than formId. Its BL both lists the exported
        // properties and later resolves FK form ids.
        WSValueObjectBL exporterVoBL = voBL.getVoBL(xmlExporter.getFormId());
        exportedProperties.addAll(xmlExporter.getExportedPropertiesList(info, exporterVoBL, true, true));

        WSBundle bundle = WSBundle.getBundleTitles(langCode, legislationCode, voBL.getProject().getSettingTitles());
        Set<String> propsWithBL = EvidenceHelper.getPropsWithBL(voBL, evidenceType);

        Map<String, WSRelation> relations = new LinkedHashMap<String, WSRelation>();
        for (WSRelation relInfo : voBL.getVisibleRelations()) {
            String relationName = relInfo.getRelationOrCollectionName();
            if (relationName != null) {
                // The document items relation is stored under the item property name that the
                // DokladBLImpl reports; the cast means only document BLs may expose a relation
                // with this name.
                if ("polozkyDokladu".equals(relationName)) {
                    relations.put(((DokladBLImpl) voBL).getPolozkyDokladuPropertyName(), relInfo);
                } else {
                    relations.put(relationName, relInfo);
                }
            }
        }
        // Extra relations from the helper are keyed by collection name and never replace a visible
        // relation with the same name.
        Set<WSRelation> extraRelations = evidenceHelper.getExtraRelations(requestArgs, voBL, null).keySet();
        for (WSRelation relInfo : extraRelations) {
            String relationName = relInfo.getCollectionName();
            if (relationName != null) {
                relations.putIfAbsent(relationName, relInfo);
            }
        }
        // Relation names count as exported, so they are readable and are candidates even when the
        // exporter does not list them.
        exportedProperties.addAll(relations.keySet());

        List<String> importedProperties;
        ImportStatus importStatus = EvidenceTypeMapping.getImportStatus(evidenceType);
        // Nothing is imported for DISALLOWED evidences, so none of their properties can be
        // writable or mandatory.
        if (importStatus == ImportStatus.DISALLOWED) {
            importedProperties = Collections.emptyList();
        } else {
            // The importer's list is changed in place. This relies on getImportedPropertiesList
            // returning a mutable list.
            importedProperties = xmlImporter.getImportedPropertiesList();
            importedProperties.addAll(xmlImporter.getIndirectlyImportedPropertiesList());
            if (xmlImporter instanceof DokladXmlImporter) {
                // The raw polozkyDokladu name is dropped for document importers; the relation
                // stays listed under the BL's item property name.
                importedProperties.remove("polozkyDokladu");
            }
        }

        // The LinkedHashSet keeps exported names first, in exporter order, followed by
        // imported-only names; duplicates collapse.
        Set<String> allProperties = new LinkedHashSet<String>(exportedProperties);
        allProperties.addAll(importedProperties);

        for (String propertyName : allProperties) {
            boolean hasBusinessLogic = propsWithBL.contains(propertyName);
            boolean inMassUpdateable = massUpdateableProperties.contains(propertyName);
            String fkPropertyName = null;
            List<String> evidenceVariants = null;
            TranslationData translationData = new TranslationData();

            WSValSetting settings = voBL.getValidationSetting(propertyName);
            if (settings == null) { // property bez validacniho nastaveni se nepopisuje
              continue;
            }

            PropertyType propertyType = voBL.getMetadataPropertyType(propertyName, settings);
            if (propertyType == PropertyType.relation && !voBL.isDataSourceProperty(propertyName) && relations.containsKey(propertyName)) {
                // vazby, ktere nejsou datovym zdrojem a jsou uvedene v relations, se preskakuji
                continue;
            }

            int fkFormId = -1;
            EvidenceType fkEvidenceType = null;
            // For this type id, the FK form comes from the exporter BL, with -1 meaning none. When
            // no evidence type results, the evidence sub-tags of the FK VO class become sorted
            // variants; for example b and a are written as a, b.
            if (settings.getTypeId() == 5) {
                fkFormId = exporterVoBL.getFkPropertyFormId(propertyName);
                if (fkFormId != -1) {
                    fkEvidenceType = getEvidenceTypeForVoBL(voBL.getVoBL(fkFormId));
                }
                if (fkEvidenceType == null) {
                    Class fkVoClass = voBL.getFkPropertyVoClazz(propertyName);
                    Set<String> variants = MultiEvidenceTypeProcessor.getEvidenceSubTags(bs, fkVoClass);
                    if (variants != null) {
                        evidenceVariants = new ArrayList<String>(variants);
                        Collections.sort(evidenceVariants);
                    }
                }
            }
            // For collections found in relations, the target form supplies the FK evidence type,
            // the FK property name translated to English through the target bean's dictionary, and
            // the translation data from the target BL's _title setting.
            if (propertyType == PropertyType.collection) {
                WSRelation relationInfo = relations.get(propertyName);
                if (relationInfo != null) {
                    fkFormId = relationInfo.getFormId();
                    WSValueObjectBL fkVoBL = voBL.getVoBL(fkFormId);

                    fkEvidenceType = getEvidenceTypeForVoBL(fkVoBL);
                    Dictionary fkPropsDictionary = fkVoBL.getBeanSetting().getAllPropertiesDictionary();
                    fkPropertyName = ApiHelper.translateToEn(relationInfo.getFkPropName(), fkPropsDictionary);
                    WSLangSetting langSettings = fkVoBL.getLanguageSettings("_title");
                    translationData = evidenceHelper.getTranslationDataFromLangSetting(langSettings);
                }
            }
            String fkEvidencePath = (fkEvidenceType != null) ? ApiHelper.getEvidencePath(fkEvidenceType) : null;

            // When no name exists yet, translation mode looks the text up in the bundle, without
            // logging a missing entry for one type id; otherwise the BL's full property name is
            // used.
            if (translationData.getName().isEmpty()) { // property translation should exist
                if (ApiHelper.isTranslationMode()) {
                    boolean bLogErrorIfNotExist = settings.getTypeId() != 8;
                    WSLangSetting langSettings = bundle.getLangSetting(
                            8,
                            voBL.getBeanResourceKey(),
                            propertyName,
                            bLogErrorIfNotExist);
                    translationData = evidenceHelper.getTranslationDataFromLangSetting(langSettings);
                } else {
                    translationData.setName(voBL.getPropertyFullName(propertyName));
                }
            }

            PropertyType itemType = null;
            // The item type is reported only for arrays.
            if (propertyType == PropertyType.array) {
                itemType = settings.getItemPropertyType();
            }

            boolean isLowerCase = settings.isLowerCase();
            boolean isSortable = voBL.isSortableProperty(propertyName);
            boolean isSensitive = voBL.isSensitiveProperty(propertyName);
            // Possible values come from the full list. Importable values use the importable
            // variant of the same call and keep only the keys, giving an empty list when that call
            // returns null.
            List<LokCisDescriptor> possibleValues = evidenceHelper.listPossibleValuesIfCiselnik( voBL, bundle, settings, false);
            List<LokCisDescriptor> importable = evidenceHelper.listPossibleValuesIfCiselnik( voBL, bundle, settings, true, ApiHelper.isTranslationMode());
            List<String> importableValues = (importable == null) ? Collections.emptyList() :
              importable.stream().map(LokCisDescriptor::getKey).collect(Collectors.toList());

            boolean isReadable = exportedProperties.contains(propertyName);
            // Writable needs all three conditions: edit privilege on the form, presence among the
            // imported names, and editability on the form.
            boolean isWritable = voBL.getProject().hasEditablePrivilege(formId, null, propertyName) && importedProperties.contains(propertyName);
            isWritable = isWritable &&
              voBL.isPropertyOnFormEditable(formId, propertyName);

            // nezapisovatelna property neni povinna
            boolean mandatory = settings.isMandatory() && isWritable;

            // -1 marks an unset limit and becomes null, so writeProperty omits it. Example:
            // maxLength -1 leaves the attribute out, while 255 writes 255.
            Integer maxLength = (settings.getMaxLength() != -1) ? settings.getMaxLength() : null;
            Integer minLength = (settings.getMinLength() != -1) ? settings.getMinLength() : null;
            Integer digits = (settings.getDigits() != -1) ? settings.getDigits() : null;
            Integer decimal = (settings.getDecimal() != -1) ? settings.getDecimal() : null;
            Double minValue = (voBL.getValidationSettingsMinValue(settings) != -1) ? voBL.getValidationSettingsMinValue(settings) : null;
            Double maxValue = (voBL.getValidationSettingsMaxValue(settings) != -1) ? voBL.getValidationSettingsMaxValue(settings) : null;

            // XmlAliases decides whether the property is listed under its own name, under each
            // non-deprecated alias, or both. Alias entries share every attribute with the
            // original, including the English name translated from the original property name.
            // Example: a shown original with aliases x and deprecated y produces two entries.
            if (XmlAliases.shouldShowOriginalOf(voBL.getVoClass(), voBL.getModulKey(), propertyName)) {
                String englishPropName = null;
                if (englishProps) {
                    englishPropName = translatePropName(propertyName, voBL);
                }
                list.add(new MetadataPropertyDescriptor(propertyName, englishPropName, translationData.getName(), propertyType,
                        itemType, isLowerCase, isSortable, isReadable, isWritable, mandatory, hasBusinessLogic,
                        inMassUpdateable, maxLength, minLength, minValue, maxValue, fkEvidencePath, fkPropertyName, digits,
                        decimal, evidenceVariants, possibleValues, importableValues, translationData, isSensitive));
            }
            for (Alias alias : XmlAliases.aliasesFor(voBL.getVoClass(), voBL.getModulKey(), propertyName)) {
                if (alias.isDeprecated()) {
                    continue;
                }
                String englishPropName = null;
                if (englishProps) {
                    englishPropName = translatePropName(propertyName, voBL);
                }
                list.add(new MetadataPropertyDescriptor(alias.getName(), englishPropName, translationData.getName(), propertyType,
                        itemType, isLowerCase, isSortable, isReadable, isWritable, mandatory, hasBusinessLogic,
                        inMassUpdateable, maxLength, minLength, minValue, maxValue, fkEvidencePath, fkPropertyName, digits,
                        decimal, evidenceVariants, possibleValues, importableValues, translationData, isSensitive));
            }
        }
        return list;
    }

    /**
     * Returns the English name from the bean's property dictionary. It returns null when there is
     * no dictionary, when the translation equals the input, or when the dictionary throws, which
     * is logged at debug level.
     */
    private String translatePropName(String propName, WSValueObjectBL<?> voBL) {
        Dictionary propsDictionary = voBL.getBeanSetting().getAllPropertiesDictionary();
        if (propsDictionary != null) {
            try {
                String translated = propsDictionary.translateToEn(propName);
                return Objects.equals(translated, propName) ? null : translated;
            } catch (WSBusinessException e) {
                LOG.debug("Untranslated {}: {}", propName, e);
            }
        }
        return null;
    }

  /**
   * Finds & returns VO BL for given form ID.
   */
  protected WSValueObjectBL<?> getVoBl(WSBaseService bs, int formId) {
    return bs.getVoBL(formId);
  }

  /**
   * Returns true, meaning ignored evidences are filtered out, unless the project is an UctoProject
   * whose IGNORED_EVIDENCES_ENABLED parameter is true; other project types always skip. It calls
   * getProject and so also sets the current API user.
   */
  public boolean isSkipIgnoredEvidences(UserContext userContext) {
        WSProject project = getProject(userContext);
        if (project instanceof UctoProject) {
            ParamProvider pp = ((UctoProject) project).getParamProvider();
            return !pp.isTrue(ParamConstants.Parameter.IGNORED_EVIDENCES_ENABLED);
        }
        return true;
    }

}
