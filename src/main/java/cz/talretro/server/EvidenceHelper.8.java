package cz.talretro.server;

import cz.talretro.FunctionWithWSBusinessException;
import cz.talretro.WSProject;
import cz.talretro.api.ActionDescriptor;
import cz.talretro.api.ActionDescriptorIsService;
import cz.talretro.api.ActionMakesSense;
import cz.talretro.api.ApiHelper;
import cz.talretro.api.CustomButtonProvider;
import cz.talretro.api.EditInfo;
import cz.talretro.api.Evidence;
import cz.talretro.api.EvidenceType;
import cz.talretro.api.ImportStatus;
import cz.talretro.api.ListParameters;
import cz.talretro.api.ObjectTitle;
import cz.talretro.api.ReportParameters;
import cz.talretro.api.RequestArgs;
import cz.talretro.api.RequestContext;
import cz.talretro.api.SmtpConf;
import cz.talretro.config.WSLangSetting;
import cz.talretro.config.WSValSetting;
import cz.talretro.custombutton.CustomButtonProviderImpl;
import cz.talretro.dao.query.WSFilters;
import cz.talretro.dao.query.WSQueryConstants;
import cz.talretro.exportimport.XmlExporter;
import cz.talretro.net.server.action.ActionTool;
import cz.talretro.net.server.database.ServerDbConnManager;
import cz.talretro.net.server.http.error.MissingParameterException;
import cz.talretro.net.server.services.EvidenceResource;
import cz.talretro.reports.impl.WSReportDescriptor;
import cz.talretro.reports.impl.WSReportImpl;
import cz.talretro.service.ConcurrentAccessException;
import cz.talretro.service.EnabledAuthAbilities;
import cz.talretro.service.EvidenceTypeMapping;
import cz.talretro.service.UctoProject;
import cz.talretro.service.WSBaseService;
import cz.talretro.service.WSBeanAccessibility;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSFilterGroups;
import cz.talretro.service.WSFormInfo;
import cz.talretro.service.WSLocalizedBL;
import cz.talretro.service.WSValueObjectBL;
import cz.talretro.service.exporter.ExporterFactory;
import cz.talretro.service.importer.actions.FindObjectLikeImport;
import cz.talretro.service.mail.MailUtil;
import cz.talretro.service.nast.impl.UcetniObdobiBLImpl;
import cz.talretro.service.w.impl.CustomButtonBLImpl;
import cz.talretro.service.w.impl.VazbaTypBLImpl;
import cz.talretro.util.FlexiContainer;
import cz.talretro.util.PaymentRequiredException;
import cz.talretro.util.WSDatabaseUtil;
import cz.talretro.util.WSFormatUtil;
import cz.talretro.util.WSStringUtils;
import cz.talretro.util.WSValidationUtil;
import cz.talretro.vo.UserAction;
import cz.talretro.vo.WSIdable;
import cz.talretro.vo.WSValueObject;
import cz.talretro.vo.WSViewVo;
import cz.talretro.vo.nast.UcetniObdobi;
import cz.talretro.wql.Wql;
import cz.talretro.wql.env.WqlEnvironment;
import java.net.URI;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;

import javax.ws.rs.core.Request;
import javax.ws.rs.core.UriInfo;
import org.apache.commons.lang3.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EvidenceHelper extends BaseAbstractEvidenceHelper implements Evidence {
    private static final Logger LOG = LoggerFactory.getLogger(EvidenceHelper.class);
    private final List<String> avoidConcurrentProcedures = Arrays.asList("POZAD-VYDEJ", "PREP-SKL");
    protected final EvidenceType evidenceType;


    /**
     * Vrati automaticky vygenerovane informace potrebne k zobrazeni inputu pro zadani parametru
     *
     * @param aValueObject VO zaznamu pokud je evidence v editacnim rezimu, null v rezimu vytvareni noveho zaznamu
     * @return objekt urcujici viditelnost, properties a hodnoty polozek formulare
     */
    public Map<String, EditInfo> getEditInfo(RequestArgs requestArgs, Object aValueObject) throws WSBusinessException {
        LOG.debug("getEditInfo(requestArgs={}, aValueObject={})", requestArgs, aValueObject);
        Map<String, EditInfo> result = new HashMap<>();
        if (aValueObject instanceof WSValueObject) {
            WSValueObjectBL voBL = getVoBL(requestArgs.getRequestContext());
            // View objects are converted to full value objects first, so that every exported
            // property can be read.
            WSValueObject valueObject = (aValueObject instanceof WSViewVo) ? voBL.convertToVo((WSViewVo) aValueObject) : (WSValueObject) aValueObject;
            XmlExporter exporter = ExporterFactory.createXmlExporter(voBL.getFormInfo().getId(), voBL.getProject(), null);
            WSBeanAccessibility accessibility = voBL.createAccessibilityManager(valueObject).getMasterVoAccessibility();
            // Only exported properties that have a validation setting get an entry. Anything else,
            // or input that is not a value object, is left out, which can produce an empty map.
            for (String propertyName : exporter.getExportedPropertiesList(ListParameters.Info.full, voBL, true)) {
                WSValSetting valSetting = voBL.getValidationSetting(propertyName);
                if (valSetting != null) {
                    Object propertyValue = valueObject.containsProperty(propertyName) ? valueObject.getValue(propertyName) : null;
                    EditInfo ei = buildPropEditInfo(exporter, valueObject, voBL, accessibility, propertyName, valSetting, propertyValue);
                    if (ei != null) {
                        result.put(propertyName, ei);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Hook for subclasses that need to adjust per-property edit info. Returning null leaves the
     * property out of the result.
     */
    protected EditInfo buildPropEditInfo(XmlExporter exporter, WSValueObject valueObject, WSValueObjectBL voBl, WSBeanAccessibility accessibility, String propertyName, WSValSetting valSetting, Object propertyValue) throws WSBusinessException {

        return exporter.fillInEditInfo(propertyName, accessibility, valSetting, voBl, valueObject, propertyValue);
    }

    public boolean newProhibited() {
        // Under V2 every restriction below is lifted and creation is never prohibited.
        if (ApiHelper.isV2()) {
            return false;
        }
        // Users may be created only when the auth abilities allow it. Otherwise creation is
        // blocked regardless of the list below.
        if (evidenceType == EvidenceType.UZIVATELE && !EnabledAuthAbilities.createUser()) {
            return true;
        }
        return evidenceType.equals(EvidenceType.NASTAVENI)
          || evidenceType.equals(EvidenceType.PSC)
          || evidenceType.equals(EvidenceType.CLENENI_DPH)
          || evidenceType.equals(EvidenceType.UCETNI_OSNOVA)
          || evidenceType.equals(EvidenceType.PRODEJKA)
          || evidenceType.equals(EvidenceType.EET_KOMUNIKACE);
    }

    public boolean copyProhibited() {
        if (ApiHelper.isV2()) {
            return false;
        }
        // Anything that cannot be created new cannot be copied either. A few more person-related
        // types are added on top of that.
        return newProhibited()
          || evidenceType.equals(EvidenceType.OSOBA)
          || evidenceType.equals(EvidenceType.PRACOVNI_POMER)
          || evidenceType.equals(EvidenceType.OSOBA_BLIZKA)
          || evidenceType.equals(EvidenceType.OSOBA_BLIZKA_HLAV)
          || evidenceType.equals(EvidenceType.DITE);
    }

    public boolean editProhibited() {
        if (ApiHelper.isV2()) {
            return false;
        }
        return evidenceType.equals(EvidenceType.PSC)
          || evidenceType.equals(EvidenceType.CLENENI_DPH)
          || evidenceType.equals(EvidenceType.UCETNI_OSNOVA)
          || evidenceType.equals(EvidenceType.PRODEJKA)
          || evidenceType.equals(EvidenceType.JMHZ_PODANI_HLAV)
          || evidenceType.equals(EvidenceType.JMHZ_PODANI_POLOZKA);
    }

    public boolean deleteProhibited() {
        // This check comes before the V2 shortcut, so evidence types whose import is disallowed
        // stay non-deletable even under V2.
        if (EvidenceTypeMapping.getImportStatus(evidenceType) == ImportStatus.DISALLOWED) {
            return true;
        }
        if (ApiHelper.isV2()) {
            return false;
        }
        if (evidenceType == EvidenceType.UZIVATELE && !EnabledAuthAbilities.deleteUser()) {
            return true;
        }
        return evidenceType.equals(EvidenceType.NASTAVENI)
          || evidenceType.equals(EvidenceType.PSC)
          || evidenceType.equals(EvidenceType.UCETNI_OSNOVA)
          || evidenceType.equals(EvidenceType.CLENENI_DPH)
          || evidenceType.equals(EvidenceType.OSOBA)
          || evidenceType.equals(EvidenceType.JMHZ_PODANI_HLAV)
          || evidenceType.equals(EvidenceType.JMHZ_PODANI_POLOZKA);
    }

    public boolean canCreate(RequestArgs requestArgs) {
        WSValueObjectBL voBL = getVoBL(requestArgs.getRequestContext());
        return voBL.getProject().hasCreatePrivilege(formId) && !newProhibited();
    }

    public ObjectTitle getObjectTitle(RequestArgs requestArgs) {
        return null;
    }

    public EvidenceType getEvidenceTypeFor(RequestArgs requestArgs, String beanKey) {
        LOG.debug("getEvidenceTypeFor(requestArgs={}, beanKey={})", requestArgs, beanKey);
        WSValueObjectBL<?> masterBl = getVoBL(requestArgs.getRequestContext());
        // The link-type logic is fetched by its form id and used to turn the bean key into the
        // form of the target evidence.
        VazbaTypBLImpl vazbaTypBl = (VazbaTypBLImpl) masterBl.getVoBL(30027);

        VazbaTypBLImpl.VazbaBeanKey vazbaBeanKey = vazbaTypBl.getBeanKey(beanKey);
        WSFormInfo formInfo = vazbaBeanKey.getFormInfo();
        return EvidenceTypeMapping.getEvidenceTypeForVoBL(masterBl.getVoBL(formInfo.getId()));
    }

    public Collection<ActionDescriptor> getCustomButtons(RequestArgs requestArgs, Object instance, URI originalUri, String companyUrl) throws WSBusinessException {
        WSValueObjectBL masterBl = getVoBL(requestArgs.getRequestContext());
        UctoProject uctoProject = (UctoProject) masterBl.getProject();

        CustomButtonProvider customButtonProvider = getCompanyContext().getCustomButtonProvider();
        List<Map<String, Object>> actionAttrs = ((CustomButtonProviderImpl) customButtonProvider).getAvailableActionsAttrForEvidence(uctoProject, evidenceType, null);

        CustomButtonBLImpl customButtonBL = (CustomButtonBLImpl) masterBl.getVoBL(30032);

        List<ActionDescriptor> actionDescriptors = new ArrayList<>();
        for (Map<String, Object> actionAttr : actionAttrs
          ) {
            String title = (String) actionAttr.get("Name");
            String linkTemplate = (String) actionAttr.get("url");
            String location = (String) actionAttr.get("location");

            // The action id is derived from the title. Non-ASCII characters are replaced and
            // whitespace becomes underscores. Two titles that map to the same text give duplicate
            // ids.
            String actionId = "cstBtn-" + WSFormatUtil.replaceWhiteCharsWithChar(WSFormatUtil.replaceNonAsciiChars(title), '_');
            ActionMakesSense makesSense = "list".equals(location) ? ActionMakesSense.ONLY_WITHOUT_INSTANCE : ActionMakesSense.ONLY_WITH_INSTANCE;
            String url;
            try {
                // For the toolbar listing the raw template is returned unresolved, because there
                // may be no instance to fill in.
                if (originalUri.getPath().endsWith("/toolbars")) {
                    url = linkTemplate;
                } else {
                    // The instance is cast to a value object and wrapped as a single-element
                    // array. A null instance (list-location buttons) is passed through as a
                    // one-element array holding null.
                    url = customButtonBL.resolveLink(linkTemplate, companyUrl, evidenceType.getPath(), originalUri, new WSValueObject[]{(WSValueObject) instance});
                }
            } catch (WSBusinessException e) {
                url = jsAlertLink(e.getMessage());
            } catch (Exception e) {
                LOG.error(e.getMessage(), e);
                url = jsAlertLink(e.getMessage());
            }

            actionDescriptors.add(new ActionDescriptor(actionId, title, makesSense, true, ActionDescriptorIsService.NO)
              .withOwnUrl(url)
              .withAbsoluteURL(true));
        }
        return actionDescriptors;


    }


    protected WSProject getProject() {
        return baseService != null ? baseService.getProject() : null;
    }


    protected String jsAlertLink(String message) {
        // The message is escaped for ECMAScript so that quotes or line breaks in it cannot end the
        // string literal inside the alert call.
        return "javascript:alert('" + StringEscapeUtils.escapeEcmaScript(message) + "')";
    }

    protected WSReportDescriptor createReportDescriptor(final List<? extends WSValueObject> data, WSValueObjectBL logika, String langCode) throws WSBusinessException {
        final WSReportImpl reportBL = new WSReportImpl();
        reportBL.setLocaleCode(langCode);
        return createReportDescriptor(data, reportBL, logika, new ReportParameters());
    }

    @Override
    public boolean canSendEmail(RequestArgs requestArgs) {
        return getSmtpConf(requestArgs) != null;
    }

    @Override
    public void canSendAutoEmail(RequestArgs requestArgs) throws WSBusinessException {
        UctoProject project = (UctoProject) getVoBL(requestArgs.getRequestContext()).getProject();
        // A project without automatic communication support is rejected with a payment-required
        // error before SMTP is even checked.
        if (!project.isAutomatickaKomunikaceSupported()) {
            throw new PaymentRequiredException();
        }
        // Any failure here, including the missing-configuration business exception thrown just
        // below, is wrapped once more in a WSBusinessException.
        try {
            SmtpConf smtpConf = getSmtpConf(requestArgs);
            if (smtpConf == null) {
                throw new WSBusinessException(getVoBL(requestArgs.getRequestContext()).getMessage("smtpConfigNotFound", "Nebylo nalezeno nastavení pro SMTP."));
            }
        } catch (Exception e) {
            throw new WSBusinessException(e);
        }
    }

    /**
     * Pro danou spoustenou akci a zakazane soubezne akce vrati jiz bezici kolidujici akci,
     * nebo null, pokud zadna takova nebezi.
     *
     * @param avoidConcurrent akce se kterymi nema byt soubezne spustena stavajici
     */
    protected UserAction blockingQuery(RequestArgs requestArgs, String action, List<String> avoidConcurrent) throws WSBusinessException {
        WSValueObjectBL voBl = getVoBL(requestArgs.getRequestContext());
        UctoProject project = (UctoProject) voBl.getProject();
        String dbNazev = project.getAktualniFirma().getDbNazev();
        ServerDbConnManager dbConnManager = (ServerDbConnManager) FlexiContainer.getMainComponent(ServerDbConnManager.class);
        // The connection targets the current company's database and is closed when the query
        // returns. SQL errors are rewrapped as business exceptions.
        try (Connection jdbcConnection = dbConnManager.getJDBCConnection(dbNazev)) {
            return new WSDatabaseUtil(jdbcConnection).blockingQuery(action, avoidConcurrent);
        } catch (SQLException e) {
            throw new WSBusinessException(e);
        }
    }

    /**
     * Overeni, zda vykonavana akce muze byt spustena bez rizika, ze dojde k pouziti nekonzistentnich dat.
     */
    protected void assertConcurrentQueryCall(RequestArgs requestArgs, String action) throws WSBusinessException {
        // The running action is checked against the fixed list of procedures that must not run
        // concurrently. Any match aborts with a message naming both actions, the user and the
        // start time.
        UserAction queryRunning = blockingQuery(requestArgs, action, avoidConcurrentProcedures);
        if (queryRunning != null) {
            WSValueObjectBL voBl = getVoBL(requestArgs.getRequestContext());
            throw new ConcurrentAccessException(voBl.getMessage("concurrentProcedureRunning", "Aktuálně běžící operace '%p' špuštěná uživatelem %p v %p nedovoluje současně spustit '%p'.", new Object[]{
              localizeAction(queryRunning.getAction(), voBl),
              queryRunning.getUsername(),
              WSFormatUtil.formatToShortDate(queryRunning.getTime()),
              localizeAction(action, voBl)}));
        }
    }

    /**
     * Maps a known action code to its localized title. Unknown codes, or codes with no title, fall
     * back to the raw code and log a warning.
     */
    private String localizeAction(String actionCode, WSLocalizedBL msgBL) {
        WSLangSetting ls = null;
        if ("POZAD-VYDEJ".equals(actionCode)) {
            ls = msgBL.getBundle().getLangSetting(1, "realizujPozadavky");
        } else if ("PREP-SKL".equals(actionCode)) {
            ls = msgBL.getBundle().getLangSetting(5, "opravSklad");
        } else if ("PREP-OBRATY".equals(actionCode)) {
            ls = msgBL.getBundle().getLangSetting(5, "nastrojePrepocet");
        } else if ("PREP-DAN-EVID".equals(actionCode)) {
            ls = msgBL.getBundle().getLangSetting(5, "nastrojePrepocetDe");
        } else if ("PREP-REAL".equals(actionCode)) {
            ls = msgBL.getBundle().getLangSetting(1, "obchodRefreshRealizovatelnost");
        }
        if (ls != null) {
            return ls.getTitle();
        } else {
            LOG.warn("Chybejici lokalizace pro akci: " + actionCode);
            return actionCode;
        }
    }

    public String emailUzivatele(RequestArgs requestArgs) {
        WSValueObjectBL voBl = getVoBL(requestArgs.getRequestContext());
        UctoProject project = (UctoProject) voBl.getProject();
        // The logged-in user's own e-mail wins. Otherwise the SMTP default sender is used, and
        // null is returned when neither exists.
        if (project.getUzivatel() != null && !WSValidationUtil.isBlank(project.getUzivatel().getEmail())) {
            return project.getUzivatel().getEmail();
        }
        SmtpConf conf = getSmtpConf(requestArgs);
        return conf != null ? conf.getDefaultFrom() : null;
    }

    public String emailUzivateleFailIfNotDefined(RequestArgs requestArgs) throws WSBusinessException {
        String emailUzivatele = emailUzivatele(requestArgs);
        if (WSValidationUtil.isBlank(emailUzivatele)) {
            WSValueObjectBL voBl = getVoBL(requestArgs.getRequestContext());
            throw new WSBusinessException(voBl.getMessage("mailDefaultFromNotFound", "Výchozí emailová adresa není definována v nastavení uživatele ani v nastavení SMTP serveru."));
        }
        return emailUzivatele;
    }

    @Override
    public String vychoziObsah(WSIdable dokladIdable, RequestArgs requestArgs) throws WSBusinessException {
        WSValueObjectBL voBL = getVoBL(requestArgs.getRequestContext());
        return new MailUtil().prepareMailData(voBL, null, Collections.singletonList((WSValueObject) dokladIdable), Collections.emptyMap(), 1).getContentText();
    }


    /**
     * Secondary filters are set only when something was parsed, so an empty result leaves any
     * filters already on the logic untouched.
     */
    void addFilterToBL(String filter, WSValueObjectBL bl, RequestArgs requestArgs, Request request, UriInfo ui) throws WSBusinessException {
        ArrayList<WSFilters.WSFilter> wsfilters = parseFilter(filter, bl, requestArgs, request, ui);
        if (!wsfilters.isEmpty()) {
            bl.setSecondaryFilters(wsfilters);
        }
    }

    ArrayList<WSFilters.WSFilter> parseFilter(String filter, WSValueObjectBL bl, RequestArgs requestArgs, Request request, UriInfo ui) throws WSBusinessException {
        ArrayList<WSFilters.WSFilter> wsfilters = new ArrayList<>();
        if (filter != null) {
            Object o = null;
            // A filter expression matching the resource's filter pattern is translated from WQL
            // using the logic's environment.
            Matcher m = EvidenceResource.FILTER.matcher(filter);
            if (m.find()) {
                o = Wql.toFilter(m.group(1), WqlEnvironment.from(bl));
            }
            // If no WQL filter was produced, the text is tried as an instance identifier. That
            // only works when both the request and the URI info are available.
            if (o == null && request != null && ui != null) {
                Object objectId = getInstanceObjectId(filter, request, ui, false, requestArgs);
                if (objectId != null) {
                    long id;
                    // The id may arrive as text or as a number. For example, "42" and 42 both
                    // yield an equality filter on id 42. Non-numeric text throws
                    // NumberFormatException, and any other type is rejected.
                    if (objectId instanceof String) {
                        id = Long.parseLong((String) objectId);
                    } else if (objectId instanceof Number) {
                        id = ((Number) objectId).longValue();
                    } else {
                        throw new IllegalStateException("Neocekavany format instanceObjectId: " + objectId);
                    }
                    o = new WSFilters.SimpleFilter("id", WSQueryConstants.FilterType.EQUALS, id);
                }
            }
            if (o != null) {
                ((ArrayList) wsfilters).add(o);
            }
        }
        // Quick filters come from the "filter" query parameters and are combined through the
        // filter groups into at most one extra filter.
        Map<String, String> quickFilters = new HashMap<>();
        if (ui != null) {
            quickFilters.putAll(ActionTool.getMap(ui, "filter"));
        }
        if (!quickFilters.isEmpty()) {
            WSFilterGroups fg = getFilterGroupsInternal(requestArgs, quickFilters);
            WSFilters.WSFilter wsfilter = fg.generateFilter();
            if (wsfilter != null) {
                wsfilters.add(wsfilter);
            }
        }
        return wsfilters;
    }

    protected interface EvidenceFactory {
        Evidence getEvidence();
    }

    /**
     * Each parameter is resolved the way import does and fails if it is not found. The result
     * keeps the order of the parameters, one object per parameter.
     */
    public <T extends WSValueObject> List<T> findObjectsLikeImport(int formId, String paramName, List<String> params, RequestContext requestContext) throws WSBusinessException {
        List<T> vos = new ArrayList<>();
        WSValueObjectBL voBL = getVoBL(requestContext);
        WSValueObjectBL voVoBl = voBL.getVoBL(formId);
        FindObjectLikeImport<T> foli = new FindObjectLikeImport(voVoBl).withIdParamName(paramName).throwExceptionIfNotFound();
        for (String param : params) {
            T vo = foli.forString(param);
            vos.add(vo);
        }
        return vos;
    }

    public void checkNotNull(String value, String name) throws MissingParameterException {
        // Blank or whitespace-only values count as missing, just like null.
        if (WSStringUtils.trimToNull(value) == null) {
            throw new MissingParameterException(name);
        }
    }

    /**
     * Spusti akci v ramci ucetniho obdobi daneho kodem, bez kodu v obdobi nejblizsim k aktualnimu datu.
     */
    public <L extends WSValueObjectBL<?>, R> R runActionInUcetniObdobi(String ucetniObdobiKod, L logika, FunctionWithWSBusinessException<L, R> action) throws WSBusinessException {
        // Resolves the period by code, or the nearest one when there is no code, then delegates to
        // the overload taking the period.
        UcetniObdobiBLImpl ucetniObdobiBL = (UcetniObdobiBLImpl) logika.getVoBL(1005);
        return runActionInUcetniObdobi(chooseUcetniObdobi(ucetniObdobiKod, ucetniObdobiBL), logika, action);
    }

    /**
     * Spusti akci v ramci daneho ucetniho obdobi.
     */
    public <L extends WSValueObjectBL<?>, R> R runActionInUcetniObdobi(UcetniObdobi ucetniObdobi, L logika, FunctionWithWSBusinessException<L, R> action) throws WSBusinessException {
        UctoProject project = (UctoProject) logika.getProject();
        // A separate service is built only when a period is given and differs from the current
        // one, ignoring version. A null period, or the same period, runs the action directly on
        // the caller's logic.
        final boolean initNewService = ucetniObdobi != null && !UcetniObdobi.equalsIgnoreVersion(ucetniObdobi, project.getUcetniObdobi());
        if (initNewService) {
            // The project is cloned so that switching the period does not change the project
            // shared by the caller's service.
            UctoProject newProject = project.clone();
            newProject.setUcetniObdobi(ucetniObdobi);
            // sluzba pro jine ucetni obdobi se po provedeni akce uzavre
            try (WSBaseService newService = new WSBaseService(logika.getFormInfo().getId(), null, newProject)) {
                // Runs the action against the master logic of a fresh service bound to the cloned
                // project. The caller's own logic and project keep their original period
                // throughout.
                return action.apply((L) newService.getMasterVoBL());
            }
        } else {
            return action.apply(logika);
        }
    }

    /**
     * vybere ucetni obdobi dle kodu, bez kodu ucetni obdobi nejblizsi k aktualnimu datu
     */
    public UcetniObdobi chooseUcetniObdobi(String ucetniObdobi, UcetniObdobiBLImpl ucetniObdobiBL) throws WSBusinessException {
        // Without a code, the period nearest to the current date is chosen.
        if (ucetniObdobi == null) {
            return ucetniObdobiBL.findNejblizsiUcetniObdobiKDatu(Calendar.getInstance());
        }

        // The code is looked up as the default code identifier, and a period that is not found
        // throws. The null check below is only a last guard.
        UcetniObdobi uo = ((FindObjectLikeImport<UcetniObdobi>) new FindObjectLikeImport((WSValueObjectBL) ucetniObdobiBL).withDefaultAsCode().throwExceptionIfNotFound()).forString(ucetniObdobi);
        Objects.requireNonNull(uo, "Povinny parameter: ucetniObdobi");
        return uo;
    }


}
