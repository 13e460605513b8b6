package cz.talretro.service;

import cz.talretro.WSProject;
import cz.talretro.config.WSBundle;
import cz.talretro.config.WSDbSettingHelper;
import cz.talretro.config.WSLangSettingTitles;
import cz.talretro.dao.WSDaoException;
import cz.talretro.dao.WSSessionManager;
import cz.talretro.dao.query.WSFilters;
import cz.talretro.dao.query.WSOrder;
import cz.talretro.net.connector.CompanySession;
import cz.talretro.net.server.database.CentralServerDatabase;
import cz.talretro.service.w.impl.ParamProvider;
import cz.talretro.util.FlexiContainer;
import cz.talretro.vo.ucto.Mena;
import cz.talretro.vo.DatabaseInfo;
import cz.talretro.vo.UserInfo;
import cz.talretro.vo.WSColumn;
import cz.talretro.vo.WSValueObject;
import cz.talretro.vo.adr.Stat;
import cz.talretro.vo.license.License;
import cz.talretro.vo.nast.Nastaveni;
import cz.talretro.vo.nast.UcetniObdobi;
import cz.talretro.vo.w.PristPravo;
import cz.talretro.vo.w.Role;
import cz.talretro.vo.w.Uzivatel;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Currency;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.hibernate.Hibernate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Prace prihlaseneho uzivatele v ucetni firme: uzivatel a jeho pristupova prava, licence, firma,
 * nastaveni firmy, vybrane ucetni obdobi, jazykovy balicek a parametry. Server bezi bez overene
 * licence: funkce, ktere licence podminuje, se odmitaji.
 */
public class UctoProject implements WSProject, Cloneable {

    private static final Logger LOG = LoggerFactory.getLogger(UctoProject.class);

    public static final String DEFAULT_LEGISLATION = "CZ";

    /** Typ pristupoveho prava bez pristupu a typ jen pro cteni (posledni cast klice typu). */
    private static final String NEPRIPUSTNE = "nepripustne";
    /**
     * Compared only with the part after the last dot of the type key.
     */
    private static final String CTENI = "cteni";

    private Uzivatel uzivatel;
    private UserInfo loggedUserInfo;
    private DatabaseInfo aktualniFirma;
    private License license;
    private CompanySession companySession;
    private Nastaveni nastaveni;
    /** Nastaveni se pri dalsim cteni nacte znovu ({@link #invalidateCache()}). */
    private boolean nastaveniNacist;
    private UcetniObdobi ucetniObdobi;
    /**
     * Empty, not null, before initDefaultValuesFromDataSource, so callers can iterate at once.
     */
    private List<UcetniObdobi> allUcetniObdobi = Collections.emptyList();
    private WSBundle bundle;
    private boolean reportRendering;
    private PristPravaHelper pristPravaHelper = new PristPravaHelper();
    private ParamProvider paramProvider;
    private WorkflowManager workflowManager;
    /**
     * Nothing is ever put into its map, so containsColumns is false for every key.
     */
    private ColumnHelper columnHelper = new MapColumnHelper();

    // ---------------------------------------------------------------- uzivatel

    public Uzivatel getUzivatel() {
        return uzivatel;
    }

    /**
     * Nastavi prihlaseneho uzivatele; jeho pristupova prava se nactou znovu.
     */
    public void setUzivatel(Uzivatel uzivatel) {
        this.uzivatel = uzivatel;
        // The cached server record and rights belonged to the previous user. They are dropped so
        // they are read again for the new one.
        this.loggedUserInfo = null;
        this.pristPravaHelper = new PristPravaHelper();
    }

    @Override
    public int getUzivId() {
        // -1 means no logged user.
        return uzivatel != null ? uzivatel.getId() : -1;
    }

    /**
     * @return uzivatel, jak jej zna centralni server (podle kodu uzivatele firmy)
     */
    @Override
    public UserInfo getLoggedUserInfo() {
        // Only a found user is cached. When the lookup gives null, every call asks the server
        // again.
        if (loggedUserInfo == null && uzivatel != null) {
            loggedUserInfo = FlexiContainer.getMainComponent(CentralServerDatabase.class).findUser(uzivatel.getKod());
        }
        return loggedUserInfo;
    }

    /**
     * @return uzivatel nesmi pracovat: neni, je smazany, nebo jej centralni server zablokoval
     */
    public boolean isUzivBlocked() {
        UserInfo info = getLoggedUserInfo();
        // && binds before ||. A missing or deleted user is blocked whatever the server says. A
        // user the server doesn't know (info null) is not blocked.
        return uzivatel == null || uzivatel.isDeleted() || info != null && info.isBlocked();
    }

    /**
     * @return uzivatel smi menit ucetni udaje: ma zapis do ucetniho deniku (formular 24001)
     */
    public boolean isUzivUcetni() {
        // Create privilege means access that isn't read-only. In EvidenceTypeMapping, 24001 is the
        // UCETNI_DENIK form.
        return hasCreatePrivilege(24001);
    }

    /**
     * @return uzivatel smi zalohovat firmu: smi spravovat uzivatele firmy
     */
    @Override
    public boolean canUzivBackup() {
        return uzivatel != null && !isUzivBlocked() && uzivatel.isAddUser();
    }

    // ---------------------------------------------------------------- pristupova prava

    public PristPravaHelper getPristPravaHelper() {
        return pristPravaHelper;
    }

    /**
     * @return formular existuje a role uzivatele jej nezakazuje
     */
    @Override
    public boolean hasPristupNaFormular(int formId) {
        // An unknown form id is refused even for a user without a role. Otherwise only the
        // 'nepripustne' type denies access.
        return WSFormInfoSettings.getFormInfo(formId) != null && !NEPRIPUSTNE.equals(typPrava(formId));
    }

    @Override
    public boolean hasReadPrivilege(int formId) {
        return hasPristupNaFormular(formId);
    }

    @Override
    public boolean hasReadPrivilege(int formId, WSValueObject vo) {
        return hasReadPrivilege(formId);
    }

    @Override
    public boolean hasCreatePrivilege(int formId) {
        // A read-only type denies. The update, delete and editable checks reuse this and ignore
        // the record and property.
        return hasPristupNaFormular(formId) && !CTENI.equals(typPrava(formId));
    }

    @Override
    public boolean hasUpdatePrivilege(int formId, WSValueObject vo) {
        return hasCreatePrivilege(formId);
    }

    @Override
    public boolean hasDeletePrivilege(int formId, WSValueObject vo) {
        return hasCreatePrivilege(formId);
    }

    @Override
    public boolean hasEditablePrivilege(int formId, WSValueObject vo, String propertyName) {
        return hasCreatePrivilege(formId);
    }

    /**
     * @return uzivatel smi funkci formulare; funkce, kterou role pro formular nevymezuje, je
     *         povolena
     */
    public boolean hasFeaturePrivilegeOrUndefinedFeature(int formId, UctoPristPravaFeatures feature) {
        if (!hasPristupNaFormular(formId)) {
            return false;
        }
        // A form the role has no right for comes back as the unrestricted right with every
        // feature, so undefined features pass.
        PristPravo pravo = uzivatel.getRole() == null ? null : pristPravaHelper.getPristPravo(uzivatel.getRole(), formId);
        return pravo == null || pravo.getFeaturesSet().contains(feature.name());
    }

    /**
     * @return posledni cast typu prava role uzivatele k formulari; {@code null}, kdyz je pristup
     *         neomezeny (uzivatel bez role nebo role bez prava k formulari)
     */
    private String typPrava(int formId) {
        if (uzivatel == null || uzivatel.getRole() == null) {
            return null;
        }
        PristPravo pravo = pristPravaHelper.getPristPravo(uzivatel.getRole(), formId);
        if (pravo == null || pravo.getTypeK() == null) {
            return null;
        }
        String typ = pravo.getTypeK();
        // Example: 'x.y.cteni' gives 'cteni'. A key without a dot comes back whole, since
        // lastIndexOf gives -1 and the substring starts at 0.
        return typ.substring(typ.lastIndexOf('.') + 1);
    }

    // ---------------------------------------------------------------- licence a firma

    public License getLicense() {
        return license;
    }

    public void setLicense(License license) {
        this.license = license;
    }

    @Override
    public String getLicenseDescription() {
        return license != null ? license.getName() + " (" + license.getVariant() + ")" : "bez licence";
    }

    /**
     * Funkce podminena licenci: server nema overenou licenci, funkce se odmita.
     */
    private boolean isLicensed(String feature) {
        // Always false. Every gated feature below is off, whatever license the project holds.
        LOG.debug("Funkce {} vyzaduje licenci, server bezi bez overene licence", feature);
        return false;
    }

    public boolean isSkladSupported() {
        return isLicensed("sklad");
    }

    public boolean isEfakturaceSupported() {
        return isLicensed("efakturace");
    }

    public boolean isFinbricksSupported() {
        return isLicensed("finbricks");
    }

    public boolean isFioAdapterSupported() {
        return isLicensed("fioAdapter");
    }

    public boolean isInkasoSupported() {
        return isLicensed("inkaso");
    }

    public boolean isAutomatickaKomunikaceSupported() {
        return isLicensed("automatickaKomunikace");
    }

    public boolean isUzivDotazyMailSupported() {
        return isLicensed("uzivDotazyMail");
    }

    public DatabaseInfo getAktualniFirma() {
        return aktualniFirma;
    }

    public void setAktualniFirma(DatabaseInfo aktualniFirma) {
        this.aktualniFirma = aktualniFirma;
    }

    public void setCompanySession(CompanySession companySession) {
        this.companySession = companySession;
    }

    /**
     * @return spravce workflow uzivatele ve firme (vytvori se pri prvnim pozadavku, uvolni se s
     *         projektem)
     */
    public synchronized WorkflowManager getWorkflowManager() {
        // aktualniFirma must be set before the first call. Shares its lock with dispose, so no
        // manager is created while one is being released.
        if (workflowManager == null) {
            workflowManager = new WorkflowManagerImpl(aktualniFirma.getDbNazev());
        }
        return workflowManager;
    }

    /**
     * @return parametry firmy
     */
    public ParamProvider getParamProvider() {
        // Not synchronized. Dropped by invalidateCache and clone, so it is rebuilt for the current
        // state.
        if (paramProvider == null) {
            paramProvider = new ParamProvider(this);
        }
        return paramProvider;
    }

    // ---------------------------------------------------------------- nastaveni a obdobi

    /**
     * Nacte z databaze nastaveni platne dnes, vybrane (jinak dnesni) ucetni obdobi a vsechna
     * obdobi.
     *
     * @return zprava, proc firmu nelze pouzivat (chybi nastaveni); {@code null}, kdyz lze
     */
    public String initDefaultValuesFromDataSource() throws WSDaoException {
        // Returns before touching any state when there are no settings. The project keeps its
        // earlier settings and periods.
        Nastaveni dnes = readNastaveni(this, Calendar.getInstance(), null);
        if (dnes == null) {
            return WSBundle.getDefaultBundle().getMessage("uctoProjectBezNastaveni", "Firma nemá nastavení.");
        }
        // Set before the periods are read, because that read goes through this project.
        this.nastaveni = dnes;
        try (WSBaseService service = new WSBaseService(1005, null, this)) {
            WSValueObjectBL<?> bl = service.getMasterVoBL();
            // The ascending order is kept in allUcetniObdobi; getAllUcetniObdobi promises oldest
            // first.
            bl.setOrder(WSOrder.asc("platiOdData"));
            List<UcetniObdobi> obdobi = new ArrayList<>();
            for (Object o : bl.readAll()) {
                obdobi.add((UcetniObdobi) o);
            }
            this.allUcetniObdobi = obdobi;
        }
        UcetniObdobi vybrane = null;
        UcetniObdobi dnesni = null;
        Calendar den = Calendar.getInstance();
        for (UcetniObdobi o : allUcetniObdobi) {
            // Keeps the previously chosen period by id, swapped for the freshly read instance. If
            // it no longer exists, today's period is used.
            if (ucetniObdobi != null && o.getId() == ucetniObdobi.getId()) {
                vybrane = o;
            }
            // With overlapping periods, the last one in start order that contains today wins.
            if (obsahuje(o, den)) {
                dnesni = o;
            }
        }
        // Null when nothing was chosen before and no period contains today.
        this.ucetniObdobi = vybrane != null ? vybrane : dnesni;
        return null;
    }

    private static boolean obsahuje(UcetniObdobi obdobi, Calendar den) {
        // Both ends are inclusive. The end is pushed to the last millisecond of its day, so any
        // time on the last day still counts.
        return !den.before(obdobi.getPlatiOdData()) && !den.after(konecDne(obdobi.getPlatiDoData()));
    }

    private static Calendar konecDne(Calendar den) {
        // Cloned so the period's own calendar isn't changed.
        Calendar c = (Calendar) den.clone();
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.SECOND, 59);
        c.set(Calendar.MILLISECOND, 999);
        return c;
    }

    /**
     * @param project projekt, ve kterem se cte
     * @param den den
     * @param sessionManager sezeni, ve kterem se nastaveni cte (aby slo cist i jeho vazby);
     *        {@code null} = vlastni sezeni, vazba statu legislativy se nacte hned
     * @return nastaveni platne ten den: s nejpozdejsim dnem platnosti, ktery neni po nem;
     *         {@code null}, kdyz zadne neplati
     */
    public static Nastaveni readNastaveni(WSProject project, Calendar den, WSSessionManager sessionManager)
            throws WSDaoException {
        try (WSBaseService service = new WSBaseService(1004, sessionManager, project)) {
            WSValueObjectBL<?> bl = service.getMasterVoBL();
            Nastaveni platne = null;
            // Records without a start date always pass the filter. Dated ones pass up to and
            // including the moment den.
            for (Object o : bl.readTO(WSFilters.or(WSFilters.isNull("platiOdData"), WSFilters.le("platiOdData", den)))) {
                Nastaveni n = (Nastaveni) o;
                // An undated record is replaced by any later one. A dated record is replaced only
                // by a strictly later start. Example: undated, start 1 and start 5 give start 5;
                // for two equal starts the first read is kept.
                if (platne == null || platne.getPlatiOdData() == null
                        || n.getPlatiOdData() != null && n.getPlatiOdData().after(platne.getPlatiOdData())) {
                    platne = n;
                }
            }
            if (platne != null && sessionManager == null) {
                // Only with its own session: the link is loaded while the service is still open,
                // before the try closes it. A caller's session can load it later itself.
                Hibernate.initialize(platne.getStatLegislativa());
            }
            return platne;
        }
    }

    /**
     * @return kod statu legislativy nastaveni; bez nej {@value #DEFAULT_LEGISLATION}
     */
    public static String statLegislativaKod(Nastaveni nastaveni) {
        Stat stat = nastaveni != null ? nastaveni.getStatLegislativa() : null;
        // Null settings, a missing state or a missing code all give DEFAULT_LEGISLATION.
        return stat != null && stat.getKod() != null ? stat.getKod() : DEFAULT_LEGISLATION;
    }

    /**
     * @return stat legislativy je Nemecko, Rakousko nebo Svycarsko
     */
    public static boolean isDach(String statLegislativaKod) {
        return "DE".equals(statLegislativaKod) || "AT".equals(statLegislativaKod) || "CH".equals(statLegislativaKod);
    }

    /**
     * @return mena neni menou statu legislativy
     */
    public static boolean isCiziMena(String statLegislativaKod, String kodMeny) {
        if (kodMeny == null) {
            // No currency code counts as domestic.
            return false;
        }
        // Domestic currency comes from the ISO country code via java.util.Currency. 'CZ' gives
        // CZK, so ' czk ' is domestic after trim and a case-insensitive compare.
        Currency domaci = Currency.getInstance(new Locale("", statLegislativaKod));
        return !domaci.getCurrencyCode().equalsIgnoreCase(kodMeny.trim());
    }

    /**
     * @return nastaveni platne dnes, drzene projektem
     */
    public Nastaveni getNastaveniReadOnly() {
        // The flag is cleared before the read, so a failed read is not retried until the next
        // invalidateCache. On failure or no settings, the old value stays.
        if (nastaveniNacist) {
            nastaveniNacist = false;
            try {
                Nastaveni dnes = readNastaveni(this, Calendar.getInstance(), null);
                nastaveni = dnes != null ? dnes : nastaveni;
            } catch (WSDaoException e) {
                LOG.warn("Nastaveni firmy nelze nacist: {}", e.getMessage());
            }
        }
        return nastaveni;
    }

    public void setNastaveni(Nastaveni nastaveni) {
        this.nastaveni = nastaveni;
        // An explicit value cancels any pending reload.
        this.nastaveniNacist = false;
    }

    /**
     * @return nastaveni platne dnes
     */
    public Nastaveni getNastaveni() throws WSBusinessException {
        return getNastaveni(Calendar.getInstance());
    }

    public Nastaveni getNastaveni(Calendar den) throws cz.talretro.dao.WSDaoLocalizedException {
        try {
            return getNastaveni(den, null);
        } catch (cz.talretro.dao.WSDaoLocalizedException e) {
            throw e;
        } catch (WSBusinessException e) {
            throw new cz.talretro.dao.WSDaoLocalizedException(e.getMessage(), e);
        }
    }

    /**
     * @return nastaveni platne dnes, nactene v sezeni {@code sessionManager}
     */
    public Nastaveni getNastaveni(WSSessionManager sessionManager) throws WSBusinessException {
        return getNastaveni(Calendar.getInstance(), sessionManager);
    }

    /**
     * @param sessionManager sezeni, ve kterem se nastaveni cte; {@code null} = vlastni
     * @throws WSBusinessException kdyz ten den zadne nastaveni neplati
     */
    public Nastaveni getNastaveni(Calendar den, WSSessionManager sessionManager) throws WSBusinessException {
        // A null day reads the settings valid now.
        Nastaveni n = readNastaveni(this, den != null ? den : Calendar.getInstance(), sessionManager);
        if (n == null) {
            // The day is shown as zero-padded day.month.four-digit year.
            throw new WSBusinessException(getBundle().getMessage("nastaveniNeplati",
                    "Ke dni %p neplatí žádné nastavení firmy.", String.format("%1$td.%1$tm.%1$tY", den)));
        }
        return n;
    }

    @Override
    public Nastaveni getNastaveniAPI() {
        return getNastaveniReadOnly();
    }

    @Override
    public Nastaveni getNastaveniAPI(Calendar cal) throws WSBusinessException {
        return getNastaveni(cal);
    }

    public UcetniObdobi getUcetniObdobi() {
        return ucetniObdobi;
    }

    public void setUcetniObdobi(UcetniObdobi ucetniObdobi) {
        this.ucetniObdobi = ucetniObdobi;
    }

    /**
     * @return vsechna ucetni obdobi firmy od nejstarsiho
     */
    public List<UcetniObdobi> getAllUcetniObdobi() {
        return allUcetniObdobi;
    }

    @Override
    public WSDbSettingHelper getDbSettingHelper() {
        return new WSDbSettingHelper(this);
    }

    // ---------------------------------------------------------------- legislativa

    /**
     * @return kod statu legislativy z nastaveni; bez nej {@value #DEFAULT_LEGISLATION}
     */
    public String getStatLegislativaKod() {
        return statLegislativaKod(getNastaveniReadOnly());
    }

    @Override
    public String getLegislationCountryCode() {
        return getStatLegislativaKod();
    }

    @Override
    public boolean isDachLegislativa() {
        return isDach(getStatLegislativaKod());
    }

    public boolean isSlovenskaLegislativa() {
        return "SK".equals(getStatLegislativaKod());
    }

    public boolean isSvycarskaLegislativa() {
        return "CH".equals(getStatLegislativaKod());
    }

    /**
     * @return staty, ve kterych je firma registrovana k DPH: stat legislativy
     */
    public Set<Stat> getStatyDph() {
        Set<Stat> staty = new LinkedHashSet<>();
        Nastaveni n = getNastaveniReadOnly();
        if (n != null && n.getStatLegislativa() != null) {
            staty.add(n.getStatLegislativa());
        }
        return staty;
    }

    public Set<String> getStatyDphKody() {
        Set<String> kody = new LinkedHashSet<>();
        for (Stat stat : getStatyDph()) {
            kody.add(stat.getKod());
        }
        return kody;
    }

    /**
     * @return mena neni menou statu legislativy firmy
     */
    @Override
    public boolean isCiziMena(String kodMeny) {
        return isCiziMena(getStatLegislativaKod(), kodMeny);
    }

    /**
     * @return mena je zadana a neni menou statu legislativy firmy
     */
    public boolean isCiziMena(Mena mena) {
        return mena != null && isCiziMena(mena.getKod());
    }

    // ---------------------------------------------------------------- texty a sloupce

    @Override
    public WSBundle getBundle() {
        // Without an explicit bundle, the default language for the legislation country is used,
        // and that reads the settings.
        return bundle != null ? bundle : WSBundle.getBundle(WSBundle.DEFAULT_LANG, getLegislationCountryCode());
    }

    public void setBundle(WSBundle bundle) {
        this.bundle = bundle;
    }

    /**
     * @return nazvy textu, ktere si firma nastavila; server zadne vlastni nazvy firmy neuklada,
     *         plati texty jazykoveho balicku
     */
    @Override
    public WSLangSettingTitles getSettingTitles() {
        // A new empty map on every call, so nothing a caller adds is kept.
        return new WSLangSettingTitles(new HashMap<>());
    }

    @Override
    public ColumnHelper getColumnHelper() {
        return columnHelper;
    }

    @Override
    public void setReportRendering(boolean reportRendering) {
        this.reportRendering = reportRendering;
    }

    /**
     * @return data se ctou pro tisk sestavy
     */
    public boolean isReportRendering() {
        return reportRendering;
    }

    // ---------------------------------------------------------------- zivotni cyklus

    @Override
    public void invalidateCache() {
        // Lazy parts are dropped and rebuilt on next use. Settings are only flagged, so the
        // current value stays readable until a reload succeeds.
        pristPravaHelper = new PristPravaHelper();
        loggedUserInfo = null;
        paramProvider = null;
        nastaveniNacist = true;
    }

    @Override
    public synchronized void dispose() {
        // Holds the same lock as getWorkflowManager. The manager is released once and cleared, so
        // a later call creates a new one.
        invalidateCache();
        companySession = null;
        if (workflowManager != null) {
            workflowManager.dispose();
            workflowManager = null;
        }
    }

    /**
     * @return kopie projektu; zmena obdobi nebo nastaveni kopie se puvodniho projektu netyka
     */
    @Override
    public UctoProject clone() {
        try {
            // Shallow copy: the user, license, settings, periods list, bundle and column helper
            // are shared objects. Replacing any of them in the copy leaves this project as it is.
            UctoProject copy = (UctoProject) super.clone();
            copy.pristPravaHelper = new PristPravaHelper();
            // Reset so the copy builds its own. Otherwise disposing the copy would release this
            // project's workflow manager.
            copy.paramProvider = null;
            copy.workflowManager = null;
            return copy;
        } catch (CloneNotSupportedException e) {
            // Not reached, because the class implements Cloneable.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[uzivatel=" + (uzivatel != null ? uzivatel.getKod() : null)
                + ", firma=" + (aktualniFirma != null ? aktualniFirma.getDbNazev() : null) + "]";
    }

    /**
     * Pristupova prava roli ({@link PristPravo}, formular 20030), nactena pri prvnim pozadavku.
     */
    public class PristPravaHelper {

        /**
         * Role id to form id to right, filled per role on first use.
         */
        private final Map<Integer, Map<Integer, PristPravo>> byRole = new HashMap<>();

        /**
         * Nacte (znovu) prava role.
         */
        public synchronized void loadPristPrava(Role role) {
            Map<Integer, PristPravo> prava = new HashMap<>();
            try (WSBaseService service = new WSBaseService(20030, null, UctoProject.this)) {
                for (Object o : service.getMasterVoBL().readTO(WSFilters.eq("role.id", role.getId()))) {
                    PristPravo pravo = (PristPravo) o;
                    // Initialized inside the try, so the feature set can be read after the service
                    // closes.
                    Hibernate.initialize(pravo.getFeaturesSet());
                    prava.put(pravo.getFormId(), pravo);
                }
            } catch (WSDaoException e) {
                // Unchecked, so getPristPravo callers need not declare the DAO exception.
                throw new WSBusinessRTException("Pristupova prava role " + role.getId() + " nelze nacist", e);
            }
            // Replaces the role's whole map, which also drops cached unrestricted entries.
            byRole.put(role.getId(), prava);
        }

        /**
         * @return pravo role k formulari; kdyz jej role nema, neomezene pravo (bez typu, se vsemi
         *         funkcemi)
         */
        public synchronized PristPravo getPristPravo(Role role, int formId) {
            if (!byRole.containsKey(role.getId())) {
                loadPristPrava(role);
            }
            // A missing form gets an unrestricted right (no type, all features). It is stored, so
            // later calls return the same object.
            return byRole.get(role.getId()).computeIfAbsent(formId, f -> {
                PristPravo neomezene = new PristPravo();
                for (UctoPristPravaFeatures feature : UctoPristPravaFeatures.values()) {
                    neomezene.getFeaturesSet().add(feature.name());
                }
                return neomezene;
            });
        }
    }

    /**
     * Nastaveni sloupcu seznamu uzivatele; server vyber sloupcu neuklada, seznamy ukazuji
     * viditelne vlastnosti evidence.
     */
    private static final class MapColumnHelper implements ColumnHelper {

        private final Map<String, Map<String, WSColumn>> columns = new HashMap<>();

        @Override
        public boolean containsColumns(String beanKey) {
            return columns.containsKey(beanKey);
        }

        @Override
        public Map<String, WSColumn> getColumns(String beanKey) {
            return columns.get(beanKey);
        }
    }
}
