/*
 * Generic business logic of one evidence: it reads, lists, counts, creates, validates, saves and
 * deletes value objects of one Hibernate-mapped class in the session of the owning service, and
 * describes their properties from Hibernate metadata, field annotations and the language bundle.
 * Lists and counts are built as HQL from the filters the caller sets (foreign-key filter, property
 * filters, secondary filters) and the order, and every query also gets the module condition when
 * the form has a module and the class implements WSModulable. Writes run through doBusinessTask,
 * which joins a running transaction or begins, commits and rolls back its own. The first session
 * access registers a Dao with the session manager and close unregisters it; validation settings
 * and the report adapter are built once per instance, while form ids per class are cached in a
 * static map shared by all instances.
 */
package cz.talretro.service.impl;

import cz.talretro.WSProject;
import cz.talretro.api.ActionDescriptor;
import cz.talretro.api.PropertyDescriptor;
import cz.talretro.config.WSBundle;
import cz.talretro.config.WSLangSetting;
import cz.talretro.config.WSValSetting;
import cz.talretro.dao.WSDaoException;
import cz.talretro.dao.WSHibernateUtil;
import cz.talretro.dao.WSMapping;
import cz.talretro.dao.WSNamedFilter;
import cz.talretro.dao.WSObjectNotFoundException;
import cz.talretro.dao.WSSessionManager;
import cz.talretro.dao.query.IOrder;
import cz.talretro.dao.query.WSFilters;
import cz.talretro.dao.query.WSFilters.WSFilter;
import cz.talretro.dao.query.WSOrder;
import cz.talretro.service.ActionTask;
import cz.talretro.service.EvidenceTypeMapping;
import cz.talretro.service.PrilohableBL;
import cz.talretro.service.WSBaseService;
import cz.talretro.service.WSBeanAccessibility;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSBusinessTxTask;
import cz.talretro.service.WSFilterGroups;
import cz.talretro.service.WSFormInfo;
import cz.talretro.service.WSFormInfoSettings;
import cz.talretro.service.WSValidationException;
import cz.talretro.service.WSValueObjectBL;
import cz.talretro.service.dok.impl.DokladBLImpl;
import cz.talretro.service.w.impl.PrilohaBLImpl;
import cz.talretro.vo.Dictionary;
import cz.talretro.vo.WSColumn;
import cz.talretro.vo.WSKodable;
import cz.talretro.vo.WSLokCiselnik;
import cz.talretro.vo.WSModulable;
import cz.talretro.vo.WSRelation;
import cz.talretro.vo.WSValueObject;
import cz.talretro.vo.WSViewVo;
import cz.talretro.vo.WSVoShortCut;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.persistence.Column;
import javax.persistence.OneToMany;
import javax.persistence.PersistenceException;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.annotations.Formula;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.persister.entity.AbstractEntityPersister;
import org.hibernate.query.Query;
import org.hibernate.type.BinaryType;
import org.hibernate.type.BlobType;
import org.hibernate.type.CollectionType;
import org.hibernate.type.EntityType;
import org.hibernate.type.MaterializedBlobType;
import org.hibernate.type.Type;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Obecna business logika evidence: cte, vypisuje (filtry, razeni, strankovani), zaklada, meni a
 * maze value objekty jedne tridy pres Hibernate v sezeni sluzby ({@link WSBaseService}) a popisuje
 * jejich vlastnosti podle mapovani Hibernate a jazykoveho balicku. Evidence, ktere nemaji vlastni
 * business logiku, pouzivaji primo tuto tridu.
 *
 * @param <T> trida value objektu evidence
 */
public class WSValueObjectBLImpl<T extends WSValueObject> implements WSValueObjectBL<T> {

    private static final Logger LOG = LoggerFactory.getLogger(WSValueObjectBLImpl.class);

    /** Skupiny jazykoveho balicku ({@link WSBundle#GROUPS}). */
    private static final int DIALS = 2;
    /**
     * These indices are fixed numbers and must match the positions of the groups in
     * WSBundle.GROUPS; unlike WSReportAdapterImpl they are not looked up by name.
     */
    private static final int FORMS = 5;
    private static final int PROPERTIES = 8;

    /** Klic balicku (skupina vlastnosti) se seznamem citlivych vlastnosti beanu, oddelenych carkami. */
    static final String SENSITIVE_KEY = "_sensitive";

    /**
     * Used as an extra property in property lists, as the default order and as the path suffix
     * when the foreign-key filter holds an id.
     */
    private static final String ID = "id";
    /**
     * Property that new objects get set and that modulFilter compares, for classes implementing
     * WSModulable.
     */
    private static final String MODUL = "modul";

    /** Formular evidence podle tridy value objektu (hlavni formulare evidenci). */
    private static final Map<String, Integer> FORM_ID_BY_VO_CLASS = new ConcurrentHashMap<>();

    private final WSBaseService baseService;
    private final WSFormInfo formInfo;
    /**
     * Loaded once in the constructor from the form's class name; null when the form names no
     * class.
     */
    private final Class<T> voClass;

    /**
     * One filter per property name; putting a new one replaces the old, and insertion order is the
     * order in the combined filter.
     */
    private final Map<String, WSFilter> propertyFilters = new LinkedHashMap<>();
    /**
     * Kept in insertion order; the same filter can appear more than once.
     */
    private final List<WSFilter> secondaryFilters = new ArrayList<>();
    /**
     * The foreign-key filter takes effect only when both the property name and the value are set;
     * the value may be a value object or an id as a Number or a numeric string.
     */
    private String fkFilterPropName;
    private Object fkFilterValue;
    /**
     * Null means the default order by id; orderDisabled overrides both.
     */
    private WSOrder[] order;
    private boolean orderDisabled;

    /**
     * Null until the first session access and again after close, so the next access registers a
     * fresh Dao.
     */
    private Dao dao;
    private WSReportAdapterImpl reportAdapter;
    /**
     * Built on the first getValidationSetting call and kept for the life of this instance.
     */
    private Map<String, WSValSetting> valSettings;

    /**
     * @param baseService sluzba, ktera business logiku vytvorila a drzi sezeni
     * @param formInfo formular evidence
     */
    @SuppressWarnings("unchecked")
    public WSValueObjectBLImpl(WSBaseService baseService, WSFormInfo formInfo) {
        // Class.forName also initializes the class; the unchecked cast is not verified against T.
        this.baseService = baseService;
        this.formInfo = formInfo;
        try {
            this.voClass = formInfo.getVoClassName() == null ? null
                    : (Class<T>) Class.forName(formInfo.getVoClassName());
        } catch (ClassNotFoundException e) {
            // A form whose class cannot be loaded fails at construction, naming the form id and
            // the class name.
            throw new IllegalStateException("Trida value objektu formulare " + formInfo.getId() + " neexistuje: "
                    + formInfo.getVoClassName(), e);
        }
    }

    // ---------------------------------------------------------------- projekt, sluzba, formular

    @Override
    public WSProject getProject() {
        return baseService.getProject();
    }

    @Override
    public WSBaseService getBaseService() {
        return baseService;
    }

    @Override
    public WSSessionManager getSessionManager() {
        return baseService.getSessionManager();
    }

    @Override
    public Object getDao() {
        // Creates and registers the Dao only once per open period, so the session manager counts
        // this business logic as one user of the session.
        if (dao == null) {
            dao = new Dao();
            getSessionManager().registerDao(dao);
        }
        return dao;
    }

    @Override
    public WSValueObjectBL<?> getVoBL(int formId) {
        // Asking for its own form returns this instance with its current filters and order; any
        // other form comes from the service.
        return formId == formInfo.getId() ? this : baseService.getVoBL(formId);
    }

    @Override
    public WSValueObjectBL<?> createVoBL(String propertyName) {
        // Gives -1 both when the property is not a relation and when the referenced class has no
        // form, and both cases end in the exception.
        int formId = getFkPropertyFormId(propertyName);
        if (formId == -1) {
            throw new IllegalArgumentException("Vlastnost " + propertyName + " tridy " + getVoSimpleName()
                    + " neodkazuje na zadnou evidenci");
        }
        // Unlike getVoBL this asks the service to create a business logic, even for this
        // evidence's own form.
        return baseService.createBL(formId);
    }

    @Override
    public WSFormInfo getFormInfo() {
        return formInfo;
    }

    @Override
    public WSFormInfo getFormInfoForReports() {
        return formInfo;
    }

    @Override
    public String getFormCode() {
        return formInfo.getCode();
    }

    @Override
    public String getModulKey() {
        return formInfo.getModul();
    }

    @Override
    public String getCurrentLegislationCountryCode() {
        return getProject().getLegislationCountryCode();
    }

    @Override
    public Optional<String> getDbName() {
        // convertToColumn may give null for a class without a table name, which becomes an empty
        // Optional.
        return Optional.ofNullable(getMapping().convertToColumn(getVoClassName(), WSMapping.ENTITY));
    }

    @Override
    public Class<T> getVoClass() {
        return voClass;
    }

    @Override
    public String getVoClassName() {
        return voClass.getName();
    }

    @Override
    public String getVoSimpleName() {
        return voClass.getSimpleName();
    }

    @Override
    public Class<? extends WSValueObject> getMasterVoClass() {
        return voClass;
    }

    @Override
    public String getVoTitle() {
        // The evidence title is the form title from the FORMS group of the bundle, looked up by
        // the form's visual code.
        return getBundle().getTitle(FORMS, formInfo.getCodeForVisual(), false);
    }

    @Override
    public WSMapping getMapping() {
        // A new WSMapping is made on each call over the service's Hibernate util.
        return new WSMapping(baseService.getHibernateUtil());
    }

    /**
     * Klic beanu v jazykovem balicku a v nastaveni sloupcu: jednoduche jmeno tridy value objektu
     * s malym pocatecnim pismenem (napr. {@code ucetniObdobi}).
     */
    @Override
    public String getBeanResourceKey() {
        String name = getVoSimpleName();
        // Only the first character is lowered, so a simple name such as "DPHSazba" becomes
        // "dPHSazba".
        return Character.toLowerCase(name.charAt(0)) + name.substring(1);
    }

    /**
     * Obecna evidence uzivatelske vazby nema.
     */
    @Override
    public String getUserRelationsResourceKey() {
        return null;
    }

    @Override
    public BeanSetting getBeanSetting() {
        // Each call gives a new setting: both dictionaries are new and empty, and the restricted
        // properties are computed again from getInvisibleProperties.
        return new BeanSetting() {
            @Override
            public Dictionary getAllPropertiesDictionary() {
                return new Dictionary();
            }

            @Override
            public Dictionary getLokCiselnikDictionary() {
                return new Dictionary();
            }

            @Override
            public Set<String> getCxRestrictedProperties() {
                return getInvisibleProperties();
            }
        };
    }

    @Override
    public WSLangSetting getLanguageSettings(String key) {
        // Returns null when the bundle has no entry, which the title methods below use to fall
        // back to the property name.
        return getBundle().getLangSetting(PROPERTIES, getBeanResourceKey(), key, false);
    }

    // ---------------------------------------------------------------- texty

    @Override
    public String getMessage(String key, String defaultText, Object... params) {
        return getBundle().getMessage(key, defaultText, params);
    }

    @Override
    public String getLabelTitle(String key, String defaultText, Object... params) {
        return getBundle().getLabelTitle(key, defaultText, params);
    }

    @Override
    public String getLabelText(String key) {
        return getBundle().getLabelTitle(key);
    }

    @Override
    public String getDialText(String key) {
        String text = getBundle().getText(DIALS, key);
        // A text missing from the DIALS group shows as the key with a leading hash, e.g. "#stav".
        return text != null ? text : "#" + key;
    }

    @Override
    public WSBundle getBundle() {
        return getProject().getBundle();
    }

    // ---------------------------------------------------------------- nove objekty

    @Override
    public T newVoInstance() throws WSBusinessException {
        T vo;
        try {
            // Needs a no-argument constructor; any reflective failure, including one thrown inside
            // the constructor, becomes a WSBusinessException.
            vo = voClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new WSBusinessException("Nelze vytvorit objekt " + getVoSimpleName(), e);
        }
        // Defaults are applied right after construction, so cloneVo also starts from a copy that
        // has the module and parent set.
        initNewVoDefaults(vo);
        return vo;
    }

    /**
     * Novy zaznam podrizene evidence patri zaznamu, na ktery ukazuje filtr nadrizeneho zaznamu
     * ({@link #setFkFilterPropName(String)}, {@link #setFkFilterValue(Object)}).
     */
    @Override
    public void initNewVoDefaults(T vo) throws WSBusinessException {
        if (modulFilter() != null) {
            // The module is set first so that a new record of a module evidence passes modulFilter
            // and the module check in findByPk once saved.
            getPersister().setPropertyValue(vo, propertyIndex(MODUL), formInfo.getModul());
        }
        // A missing name, a missing value or a name the persister does not know leaves the object
        // without a parent, with no error.
        if (fkFilterPropName == null || fkFilterValue == null || propertyIndex(fkFilterPropName) == null) {
            return;
        }
        Type type = propertyType(fkFilterPropName);
        Object value = fkFilterValue;
        // An id value is loaded as the referenced entity: a value of 42 or "42" becomes
        // session.get(entityName, 42); a non-numeric string fails in toId with
        // NumberFormatException.
        if (type instanceof EntityType && !(value instanceof WSValueObject)) {
            value = session().get(((EntityType) type).getAssociatedEntityName(), toId(value));
            if (value == null) {
                // The exception names the value as it was set, not the converted id.
                throw new WSObjectNotFoundException(fkFilterValue, ((EntityType) type).getAssociatedEntityName());
            }
        }
        // A value object given as the filter value is set as it is, without loading.
        getPersister().setPropertyValue(vo, propertyIndex(fkFilterPropName), value);
    }

    /**
     * Obecna evidence nema vychozi hodnoty zavisle na zdroji noveho objektu; zdroj jen zaznamena.
     */
    @Override
    public void setVoSourceDefaults(T vo, String source) throws WSBusinessException {
        LOG.debug("Zdroj noveho objektu {}: {}", getVoSimpleName(), source);
    }

    /**
     * Kopie hodnot vsech vlastnosti krome id a kolekci do noveho, neulozeneho objektu.
     */
    @Override
    public T cloneVo(T original) throws WSBusinessException {
        // Hibernate's property arrays do not include the identifier, so the copy stays without id
        // and is saved as a new record.
        T copy = newVoInstance();
        AbstractEntityPersister persister = getPersister();
        Type[] types = persister.getPropertyTypes();
        for (int i = 0; i < types.length; i++) {
            // Collections are skipped so the copy shares no collection instance with the original;
            // relations to other records are copied as the same references.
            if (!types[i].isCollectionType()) {
                persister.setPropertyValue(copy, i, persister.getPropertyValue(original, i));
            }
        }
        return copy;
    }

    /**
     * Obecna evidence neni pohled: objekt je sam sobe hlavnim objektem.
     */
    @Override
    public WSValueObject convertToVo(WSViewVo viewVo) throws WSDaoException {
        return viewVo;
    }

    /**
     * Obecna evidence neni pohled: radkem je objekt sam, je-li radkem pohledu.
     */
    @Override
    public WSViewVo convertToViewVo(WSValueObject vo) throws WSBusinessException {
        if (vo instanceof WSViewVo) {
            return (WSViewVo) vo;
        }
        throw new WSBusinessException("Evidence " + formInfo.getCode() + " neni pohled");
    }

    // ---------------------------------------------------------------- cteni

    @Override
    public T findByPk(int id) throws WSDaoException {
        try {
            // session.get returns null for an unknown id; for a module evidence a record of
            // another module is reported as absent too.
            T vo = session().get(voClass, id);
            // The cast to WSModulable holds because modulFilter is non-null only when the class
            // implements it.
            return vo == null || modulFilter() == null || formInfo.getModul().equals(((WSModulable) vo).getModul()) ? vo : null;
        } catch (PersistenceException e) {
            throw new WSDaoException("Cteni " + getVoSimpleName() + " id=" + id + " selhalo", e);
        }
    }

    @Override
    public T findByPkStrict(int id) throws WSDaoException {
        T vo = findByPk(id);
        if (vo == null) {
            throw new WSObjectNotFoundException(id, getVoClassName());
        }
        return vo;
    }

    /**
     * @return objekt s kodem (vlastnost {@code kod}); {@code null}, kdyz neni nebo evidence kod nema
     */
    @Override
    public T findByCode(String code) throws WSDaoException {
        // An evidence without a kod property answers null without running a query.
        if (propertyIndex("kod") == null) {
            return null;
        }
        return findFirstTO(WSFilters.eq("kod", code));
    }

    @Override
    public T findFirstTO(WSFilter filter) throws WSDaoException {
        // Uses only the given filter plus the module condition, not this instance's own filters;
        // "first" follows getOrder, by default the lowest id.
        List<T> list = list(filter, 0, 1);
        return list.isEmpty() ? null : list.get(0);
    }

    @Override
    public List<T> readTO(WSFilter filter) throws WSDaoException {
        // A count of -1 means no row limit in list; like findFirstTO, the filters set on this
        // instance are not applied.
        return list(filter, 0, -1);
    }

    @Override
    public List<T> readAll() throws WSDaoException {
        return list(getAllFilters(), 0, -1);
    }

    @Override
    public List<T> readPage(int from, int count) throws WSDaoException {
        // Unlike readTO, paging and reading all use getAllFilters, i.e. the foreign-key, property
        // and secondary filters set on this instance.
        return list(getAllFilters(), from, count);
    }

    @Override
    public int readRowCount() throws WSDaoException {
        return count(getAllFilters());
    }

    @Override
    public int readRowCount(WSFilter filter) throws WSDaoException {
        // andSkipNulls drops a null filter, so a null argument gives the same count as
        // readRowCount().
        return count(WSFilters.andSkipNulls(getAllFilters(), filter));
    }

    @Override
    public List<WSVoShortCut> findSuitableRows(String query, int from, int count) throws WSDaoException {
        List<WSVoShortCut> rows = new ArrayList<>();
        // A blank query makes createFullTextFilter return null, which is dropped, so the call then
        // pages through all rows of the evidence.
        for (T vo : list(WSFilters.andSkipNulls(getAllFilters(), createFullTextFilter(query)), from, count)) {
            rows.add(new WSVoShortCut(vo.getId(), shortTitle(vo)));
        }
        return rows;
    }

    /**
     * Hodnoty lokalizovaneho ciselniku {@code lokCiselnikName} (evidence 100).
     */
    @Override
    @SuppressWarnings("unchecked")
    public List<WSLokCiselnik> readImportableLokCiselnikValues(String propertyName, String lokCiselnikName)
            throws WSDaoException {
        // Form 100 is the localized code-list evidence; its rows are filtered only by code-list
        // name, and the property name plays no part here.
        return (List<WSLokCiselnik>) getVoBL(100).readTO(WSFilters.eq("ciselnik", lokCiselnikName));
    }

    @Override
    public List<WSLokCiselnik> readLokCiselnikValuesForExportImport(String propertyName, String lokCiselnikName)
            throws WSDaoException {
        return readImportableLokCiselnikValues(propertyName, lokCiselnikName);
    }

    // ---------------------------------------------------------------- zmeny

    /**
     * Zkontroluje objekt ({@link #validate(WSValueObject)}) a v transakci jej ulozi: novy vlozi,
     * ulozeny zmeni.
     */
    @Override
    public void update(T vo) throws WSBusinessException {
        // Validation runs before the transaction starts, so an invalid object opens no
        // transaction.
        validate(vo);
        doBusinessTask(() -> {
            Session session = session();
            // A new object is persisted; a detached one has its state merged onto the managed
            // instance, and vo itself stays unattached; an object already in the session is left
            // to the flush.
            if (!vo.isPersistent()) {
                session.persist(vo);
            } else if (!session.contains(vo)) {
                session.merge(vo);
            }
            // Flushing inside the task makes constraint violations surface here, where
            // doBusinessTask turns PersistenceException into WSDaoException.
            session.flush();
            return null;
        });
    }

    /**
     * Kontrola hodnot pred ulozenim: povinne vlastnosti a nejvetsi delky textu podle
     * {@link #getValidationSetting(String)}.
     *
     * @throws WSValidationException u prvni vlastnosti, ktera kontrolou neprosla
     */
    protected void validate(T vo) throws WSValidationException {
        AbstractEntityPersister persister = getPersister();
        String[] names = persister.getPropertyNames();
        // a lazy proxy (a record reached through a relation) holds its values in its target
        Object bean = org.hibernate.Hibernate.unproxy(vo);
        for (int i = 0; i < names.length; i++) {
            WSValSetting setting = getValidationSetting(names[i]);
            // Names without a setting and collections are skipped; the identifier is not among the
            // persister's names, so it is never checked here.
            if (setting == null || setting.getTypeId() == WSValSetting.TYPE_COLLECTION) {
                continue;
            }
            Object value = persister.getPropertyValue(bean, i);
            // Mandatory fails on null and on a string of only whitespace; this check comes before
            // the length check for the same property.
            if (setting.isMandatory() && (value == null || value instanceof String && ((String) value).trim().isEmpty())) {
                throw new WSValidationException(names[i], getMessage("polozkaPovinna",
                        "Položka '%p' je povinná.", getPropertyTitle(names[i])));
            }
            // A limit of 0 or less means no limit; with a limit of 10, an 11-character string
            // fails, reporting the property title and the limit.
            if (value instanceof String && setting.getMaxLength() > 0 && ((String) value).length() > setting.getMaxLength()) {
                throw new WSValidationException(names[i], getMessage("polozkaPrilisDlouha",
                        "Položka '%p' může mít nejvýše %p znaků.", getPropertyTitle(names[i]), setting.getMaxLength()));
            }
        }
    }

    @Override
    public void refresh(T vo) throws WSBusinessException {
        try {
            // Reloads the state from the database, overwriting any unsaved changes on vo.
            session().refresh(vo);
        } catch (PersistenceException e) {
            throw new WSDaoException("Obnoveni " + getVoSimpleName() + " id=" + vo.getId() + " selhalo", e);
        }
    }

    @Override
    public void delete(int id) throws WSBusinessException {
        doBusinessTask(() -> {
            // A missing id, or a record of another module, ends in WSObjectNotFoundException and
            // the transaction is rolled back.
            T vo = findByPkStrict(id);
            if (!isVoDeletable(vo)) {
                throw new WSBusinessException(getMessage("zaznamNelzeSmazat", "Záznam %p nelze smazat.", shortTitle(vo)));
            }
            // A business logic that has attachments deletes them first through the attachment
            // form's business logic, in the same transaction, before the record itself.
            if (this instanceof PrilohableBL) {
                ((PrilohaBLImpl<?>) getVoBL(((PrilohableBL) this).getPrilohyFormId())).deletePrilohy(vo);
            }
            session().delete(vo);
            // Flushing here makes a failing delete, such as one blocked by a referencing row, fail
            // inside the task so it is converted and rolled back.
            session().flush();
            return null;
        });
    }

    /**
     * Obecna evidence smi smazat kazdy ulozeny objekt.
     */
    @Override
    public boolean isVoDeletable(WSValueObject vo) throws WSBusinessException {
        // A null or never-saved object counts as not deletable, so delete reports it through the
        // "zaznamNelzeSmazat" message.
        return vo != null && vo.isPersistent();
    }

    @Override
    public <R> R doBusinessTask(WSBusinessTxTask<R> task) throws WSBusinessException {
        Session session = session();
        Transaction tx = session.getTransaction();
        // Inside a running transaction the task only joins it: no commit or rollback here, and
        // only persistence errors are converted, so any other exception, such as the signal
        // TransactionalProcess uses for a rollback, reaches the owner of the transaction
        // unchanged.
        if (tx.isActive()) {
            try {
                return task.execute();
            } catch (PersistenceException e) {
                throw daoException(e);
            }
        }
        tx.begin();
        try {
            // A failing commit throws a RuntimeException and is handled by the catch below like a
            // failing task.
            R result = task.execute();
            tx.commit();
            return result;
        } catch (WSBusinessException | RuntimeException e) {
            // Rollback comes before conversion so the transaction is ended whatever the exception;
            // a failing rollback is only logged.
            rollback(tx);
            if (e instanceof PersistenceException) {
                throw daoException((PersistenceException) e);
            }
            throw e;
        }
    }

    /**
     * @return chyba databaze se zpravou jeji prvotni priciny (napr. porusene unikatnosti kodu)
     */
    private static WSDaoException daoException(PersistenceException e) {
        Throwable cause = e;
        // Walks to the deepest cause, e.g. a PersistenceException caused by a
        // ConstraintViolationException caused by an SQLException yields the SQLException's
        // message.
        while (cause.getCause() != null) {
            cause = cause.getCause();
        }
        return new WSDaoException(cause.getMessage(), e);
    }

    @Override
    public void commit() throws WSDaoException {
        Transaction tx = session().getTransaction();
        // Without an active transaction this does nothing.
        if (tx.isActive()) {
            try {
                tx.commit();
            } catch (PersistenceException e) {
                rollback(tx);
                // Unlike daoException, this keeps the message of the top-level exception.
                throw new WSDaoException(e.getMessage(), e);
            }
        }
    }

    private static void rollback(Transaction tx) {
        try {
            // Errors of the rollback itself are logged and swallowed so that the exception that
            // caused the rollback is the one that propagates.
            if (tx.isActive()) {
                tx.rollback();
            }
        } catch (RuntimeException e) {
            LOG.error("Rollback selhal", e);
        }
    }

    // ---------------------------------------------------------------- filtry a razeni

    @Override
    public WSFilter getAllFilters() {
        List<WSFilter> all = new ArrayList<>();
        // The foreign-key filter comes first, then property filters in insertion order, then the
        // secondary filters; the module condition is not part of this and is added per query in
        // appendWhere.
        if (fkFilterPropName != null && fkFilterValue != null) {
            // A value object is compared directly; an id compares the related id, e.g. property
            // "firma" with value "7" gives eq("firma.id", 7).
            all.add(fkFilterValue instanceof WSValueObject ? WSFilters.eq(fkFilterPropName, fkFilterValue)
                    : WSFilters.eq(fkFilterPropName + "." + ID, toId(fkFilterValue)));
        }
        all.addAll(propertyFilters.values());
        all.add(getSecondaryFilters());
        return WSFilters.andSkipNulls(all.toArray(new WSFilter[0]));
    }

    @Override
    public WSFilter getSecondaryFilters() {
        return WSFilters.andSkipNulls(secondaryFilters.toArray(new WSFilter[0]));
    }

    /**
     * Prida filtr k vedlejsim filtrum evidence; null nepridava nic.
     */
    public void putSecondaryFilter(WSFilter filter) {
        if (filter != null) {
            secondaryFilters.add(filter);
        }
    }

    @Override
    public void setSecondaryFilters(Collection<WSFilter> filters) {
        // Replaces all secondary filters; null clears them.
        secondaryFilters.clear();
        if (filters != null) {
            secondaryFilters.addAll(filters);
        }
    }

    @Override
    public void putPropertyFilter(String propertyName, WSFilter filter) {
        // A null filter removes that property's filter instead of storing a null.
        if (filter == null) {
            propertyFilters.remove(propertyName);
        } else {
            propertyFilters.put(propertyName, filter);
        }
    }

    @Override
    public void setFkFilterPropName(String propertyName) {
        this.fkFilterPropName = propertyName;
    }

    @Override
    public void setFkFilterValue(Object value) {
        this.fkFilterValue = value;
    }

    /**
     * @return podminka "obsahuje text" nad vlastnostmi {@link #getFullTextSearchProperties()}
     *         spojenymi pres OR; {@code null} pro prazdny text
     */
    @Override
    public WSFilter createFullTextFilter(String query) {
        // A null or blank query gives no condition, so callers see all rows.
        if (query == null || query.trim().isEmpty()) {
            return null;
        }
        String[] props = getFullTextSearchProperties();
        WSFilter[] filters = new WSFilter[props.length];
        for (int i = 0; i < props.length; i++) {
            // Each property gets a "contains" condition on the trimmed query, and a row matches if
            // any of them does.
            filters[i] = WSFilters.contains(props[i], query.trim());
        }
        return WSFilters.or(filters);
    }

    /**
     * Obecna evidence nema pripravene filtry: skupiny jsou prazdne.
     */
    @Override
    public WSFilterGroups createPreparedFilters() {
        return new WSFilterGroups();
    }

    /**
     * Obecna evidence nema pojmenovane filtry.
     */
    @Override
    public Collection<WSNamedFilter> getNamedFilters() {
        return new ArrayList<>();
    }

    /**
     * @return textove vlastnosti {@code kod} a {@code nazev}, ktere trida ma; nema-li ani jednu,
     *         vsechny textove sloupce
     */
    @Override
    public String[] getFullTextSearchProperties() {
        List<String> props = new ArrayList<>();
        for (String name : new String[] {"kod", "nazev"}) {
            // A name counts only if it is a string property stored in a column, so a kod computed
            // by a formula is not searched.
            if (isStringColumn(name)) {
                props.add(name);
            }
        }
        if (props.isEmpty()) {
            // Falls back to every string column in the persister's property order.
            for (String name : getPersister().getPropertyNames()) {
                if (isStringColumn(name)) {
                    props.add(name);
                }
            }
        }
        return props.toArray(new String[0]);
    }

    /**
     * @return nastavene razeni; bez nej podle id vzestupne; po {@link #disableOrder()} prazdne
     */
    @Override
    public WSOrder[] getOrder() {
        if (orderDisabled) {
            return new WSOrder[0];
        }
        // The stored order is returned as a copy, so a caller cannot change it through the array.
        return order != null ? order.clone() : new WSOrder[] {WSOrder.asc(ID)};
    }

    @Override
    public void setOrder(IOrder... order) {
        List<WSOrder> list = new ArrayList<>();
        // Any order that is not a WSOrder throws before anything is stored, leaving the previous
        // order in place.
        for (IOrder o : order) {
            if (o instanceof WSOrder) {
                list.add((WSOrder) o);
            } else {
                throw new IllegalArgumentException("Nezname razeni " + o);
            }
        }
        // Called with no arguments this stores an empty array, which gives no order by at all
        // rather than the default by id.
        this.order = list.toArray(new WSOrder[0]);
        // Setting an order lifts a previous disableOrder.
        this.orderDisabled = false;
    }

    @Override
    public void disableOrder() {
        // Stays in effect until the next setOrder.
        this.orderDisabled = true;
    }

    // ---------------------------------------------------------------- vlastnosti a vazby

    /**
     * @return kolekce ({@code @OneToMany(mappedBy)}) na value objekty evidence, kterou uzivatel
     *         smi cist
     */
    @Override
    public WSRelation[] getVisibleRelations() {
        List<WSRelation> relations = new ArrayList<>();
        AbstractEntityPersister persister = getPersister();
        String[] names = persister.getPropertyNames();
        Type[] types = persister.getPropertyTypes();
        for (int i = 0; i < names.length; i++) {
            // Only collections of entities are relations; collections of plain values are skipped.
            if (!(types[i] instanceof CollectionType)) {
                continue;
            }
            Type elementType = ((CollectionType) types[i]).getElementType(sessionFactory());
            if (!(elementType instanceof EntityType)) {
                continue;
            }
            int formId = formIdOf((EntityType) elementType);
            // A relation appears only if its class has a form and the user may read that form.
            if (formId != -1 && getProject().hasReadPrivilege(formId)) {
                OneToMany oneToMany = fieldAnnotation(names[i], OneToMany.class);
                // mappedBy is read from the field's annotation only; a collection without it gets
                // a null foreign-key name.
                String fk = oneToMany != null && !oneToMany.mappedBy().isEmpty() ? oneToMany.mappedBy() : null;
                relations.add(new WSRelation(formId, names[i], fk));
            }
        }
        return relations.toArray(new WSRelation[0]);
    }

    /**
     * @return sloupce, ktere si uzivatel vybral (viditelne, v jeho poradi); bez vyberu viditelne
     *         vlastnosti
     */
    @Override
    public String[] getVisibleProperties() {
        WSProject.ColumnHelper columnHelper = getProject().getColumnHelper();
        if (columnHelper != null && columnHelper.containsColumns(getBeanResourceKey())) {
            List<Map.Entry<String, WSColumn>> columns = new ArrayList<>(columnHelper.getColumns(getBeanResourceKey()).entrySet());
            // The sort is stable, so columns with equal order numbers keep the order of the stored
            // map.
            columns.sort(Comparator.comparingInt(e -> e.getValue().getPoradi()));
            List<String> visible = new ArrayList<>();
            for (Map.Entry<String, WSColumn> column : columns) {
                // Columns the user chose that are not visible properties of the class, such as
                // unknown names, are dropped.
                if (column.getValue().isVisible() && isVisibleProperty(column.getKey())) {
                    visible.add(column.getKey());
                }
            }
            return visible.toArray(new String[0]);
        }
        // Without a stored choice, id and all visible properties in persister order.
        return getAllProperties().stream().filter(this::isVisibleProperty).toArray(String[]::new);
    }

    /**
     * @return mapovane vlastnosti krome kolekci (ty popisuji vazby)
     */
    @Override
    public String[] getActivePropertiesNames() {
        return getAllProperties().stream().filter(this::isActiveProperty).toArray(String[]::new);
    }

    /**
     * @return id a vsechny mapovane vlastnosti tridy
     */
    @Override
    public Set<String> getAllProperties() {
        Set<String> all = new LinkedHashSet<>();
        all.add(ID);
        // A new set is built on every call, so callers such as getInvisibleProperties may change
        // it.
        all.addAll(Arrays.asList(getPersister().getPropertyNames()));
        return all;
    }

    @Override
    public Set<String> getInvisibleProperties() {
        Set<String> invisible = getAllProperties();
        // Whatever isVisibleProperty rejects, i.e. collections, binary data and names without a
        // setting.
        invisible.removeIf(this::isVisibleProperty);
        return invisible;
    }

    /**
     * Obecna evidence nema vlastnosti plnene dodatecnou praci.
     */
    @Override
    public Set<String> getExpensiveAdditionalFilledProperties() {
        return new LinkedHashSet<>();
    }

    /**
     * @return typ Hibernate vazby ({@code EntityType}); {@code null}, kdyz vlastnost neni vazba
     */
    @Override
    public Object getFkProperty(String propertyName) {
        Type type = propertyType(propertyName);
        // The Hibernate type is returned as a plain Object.
        return type instanceof EntityType ? type : null;
    }

    @Override
    public int getFkPropertyFormId(String propertyName) {
        Type type = propertyType(propertyName);
        // -1 when the property is unknown or not a relation.
        return type instanceof EntityType ? formIdOf((EntityType) type) : -1;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Class<? extends WSValueObject> getFkPropertyVoClazz(String propertyName) {
        Type type = propertyType(propertyName);
        // The referenced class as Hibernate reports it; null for a property that is not a
        // relation.
        return type instanceof EntityType ? (Class<? extends WSValueObject>) type.getReturnedClass() : null;
    }

    /**
     * @return nazev vlastnosti z jazykoveho balicku; kdyz jej balicek nema, jmeno vlastnosti
     */
    @Override
    public String getPropertyTitle(String propertyName) {
        WSLangSetting ls = getLanguageSettings(propertyName);
        return ls != null ? ls.getTitle() : propertyName;
    }

    @Override
    public String getPropertyFullName(String propertyName) {
        WSLangSetting ls = getLanguageSettings(propertyName);
        if (ls == null) {
            return propertyName;
        }
        // Full title, then short title, then the property name itself.
        return ls.getFullTitle() != null ? ls.getFullTitle() : ls.getTitle();
    }

    /**
     * Validacni nastaveni podle mapovani: typ podle typu Hibernate, povinnost podle
     * {@code nullable}/{@code optional}, nejvetsi delka textu podle {@code @Column(length)}.
     */
    @Override
    public WSValSetting getValidationSetting(String propertyName) {
        if (valSettings == null) {
            // Built once from the persister and cached; an unknown name gives null.
            valSettings = createValSettings();
        }
        return valSettings.get(propertyName);
    }

    @Override
    public double getValidationSettingsMinValue(WSValSetting setting) {
        // The lower bound is the upper bound negated; -1 means no bound, for non-numeric types or
        // when no digit count is set.
        if (setting.getDigits() <= 0 || setting.getTypeId() != WSValSetting.TYPE_INTEGER
                && setting.getTypeId() != WSValSetting.TYPE_NUMERIC) {
            return -1;
        }
        return -getValidationSettingsMaxValue(setting);
    }

    /**
     * @return nejvetsi cislo, ktere se vejde do poctu cislic a desetinnych mist nastaveni
     */
    @Override
    public double getValidationSettingsMaxValue(WSValSetting setting) {
        if (setting.getDigits() <= 0 || setting.getTypeId() != WSValSetting.TYPE_INTEGER
                && setting.getTypeId() != WSValSetting.TYPE_NUMERIC) {
            return -1;
        }
        int decimal = Math.max(setting.getDecimal(), 0);
        // Digits minus decimals give the integer places: 5 digits with 2 decimals gives 10^3 -
        // 10^-2 = 999.99; a negative decimal count counts as 0, so 3 digits give 999.
        return Math.pow(10, setting.getDigits() - decimal) - Math.pow(10, -decimal);
    }

    @Override
    public PropertyDescriptor.PropertyType getMetadataPropertyType(String propertyName, WSValSetting setting) {
        return setting != null ? setting.getPropertyType() : PropertyDescriptor.PropertyType.other;
    }

    @Override
    public String getLokCiselnikName(String propertyName) {
        WSValSetting setting = getValidationSetting(propertyName);
        // For such properties the code-list name is the property name itself; everything else
        // gives null.
        return setting != null && setting.isLokCiselnik() ? propertyName : null;
    }

    @Override
    public boolean isDataSourceProperty(String propertyName) {
        if (ID.equals(propertyName)) {
            return true;
        }
        Integer index = propertyIndex(propertyName);
        // Unknown names and collections are not stored in a column of this table.
        if (index == null || getPersister().getPropertyTypes()[index].isCollectionType()) {
            return false;
        }
        String[] columns = getPersister().getPropertyColumnNames(index);
        // The property counts as stored only when the persister reports a first column name.
        return columns.length > 0 && columns[0] != null;
    }

    @Override
    public boolean isVirtualSqlFieldColumn(String propertyName) {
        // The @Formula annotation is looked up on the field only, through fieldAnnotation.
        return propertyIndex(propertyName) != null && fieldAnnotation(propertyName, Formula.class) != null;
    }

    @Override
    public boolean isActiveProperty(String propertyName) {
        if (ID.equals(propertyName)) {
            return true;
        }
        Integer index = propertyIndex(propertyName);
        // Id and every non-collection property are active; unknown names are not.
        return index != null && !getPersister().getPropertyTypes()[index].isCollectionType();
    }

    /**
     * Vlastnosti evidence patri jejimu formulari: licence je povoluje, kdyz uzivatel smi formular
     * otevrit.
     */
    @Override
    public boolean isLicenseAllowedProperty(String propertyName) {
        // The answer is the same for every property of this evidence.
        return getProject().hasPristupNaFormular(formInfo.getId());
    }

    /**
     * @return vlastnost je ulozena ve sloupci (ne id, ne vypocitana) a uzivatel ji smi menit
     */
    @Override
    public boolean isPropertyOnFormEditable(int formId, String propertyName) {
        // Id, formula properties and properties without a column are never editable, whatever the
        // privileges.
        return !ID.equals(propertyName) && isDataSourceProperty(propertyName)
                && !isVirtualSqlFieldColumn(propertyName)
                && getProject().hasEditablePrivilege(formId, null, propertyName);
    }

    /**
     * @return vlastnost je v seznamu citlivych vlastnosti beanu v jazykovem balicku (klic
     *         {@code <bean>._sensitive})
     */
    @Override
    public boolean isSensitiveProperty(String propertyName) {
        // The list is read from the PROPERTIES group under "<bean>._sensitive", e.g.
        // "osoba._sensitive" holding "rodneCislo, email".
        String list = getBundle().getText(PROPERTIES, getBeanResourceKey() + "." + SENSITIVE_KEY);
        if (list == null) {
            return false;
        }
        for (String p : list.split(",")) {
            // Entries are trimmed and compared case-sensitively, so "email" matches " email" but
            // not "Email".
            if (p.trim().equals(propertyName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return podle vlastnosti lze radit: je ve sloupci nebo vypocitana SQL, neni binarni
     */
    @Override
    public boolean isSortableProperty(String propertyName) {
        WSValSetting setting = getValidationSetting(propertyName);
        // Binary properties are excluded even when stored in a column, and names without a setting
        // are never sortable.
        return setting != null && setting.getTypeId() != WSValSetting.TYPE_BLOB
                && (isDataSourceProperty(propertyName) || isVirtualSqlFieldColumn(propertyName));
    }

    /**
     * @return mapovana vlastnost, ktera neni kolekci ani binarnimi daty
     */
    @Override
    public boolean isVisibleProperty(String propertyName) {
        WSValSetting setting = getValidationSetting(propertyName);
        // Needs a setting, so names unknown to the persister are not visible.
        return setting != null && setting.getTypeId() != WSValSetting.TYPE_BLOB
                && setting.getTypeId() != WSValSetting.TYPE_COLLECTION;
    }

    /**
     * Import smi pridavat do kolekce rodice, kdyz trida polozek je trida jedne z jeho viditelnych
     * vazeb.
     */
    @Override
    public boolean isImportIntoCollectionAllowed(WSValueObject parent, Class<?> voClass) {
        for (WSRelation relation : getVisibleRelations()) {
            WSFormInfo info = WSFormInfoSettings.getFormInfo(relation.getFormId());
            // Matches by exact class name, so a subclass of a relation's class does not count.
            if (info != null && voClass.getName().equals(info.getVoClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sumovat a seskupovat lze podle vlastnosti ulozene ve sloupci nebo vypocitane SQL.
     */
    public boolean isSumacePossible(String propertyName) {
        return isDataSourceProperty(propertyName) || isVirtualSqlFieldColumn(propertyName);
    }

    // ---------------------------------------------------------------- akce, pristupnost, reporty

    /**
     * Obecna evidence nema vlastni akce.
     */
    @Override
    public Collection<ActionDescriptor> getActionDescriptors(WSValueObject vo) throws WSBusinessException {
        return new ArrayList<>();
    }

    @Override
    public ActionTask<T> getActionTask(String actionName, WSValueObject vo) throws WSBusinessException {
        // Null means the action has no task in the generic evidence.
        return null;
    }

    @Override
    public AccessibilityManager createAccessibilityManager(WSValueObject vo) {
        // Each call of the returned manager makes a new WSBeanAccessibility for the object.
        return () -> new WSBeanAccessibility(vo, this);
    }

    @Override
    public Object createAccessor() {
        // A new accessor on each call, bound to this business logic and its persister.
        return new VoAccessor();
    }

    @Override
    public WSReportAdapterImpl createReportAdapter() {
        return new WSReportAdapterImpl(this);
    }

    @Override
    public WSReportAdapterImpl getReportAdapter() {
        // Created once through the overridable createReportAdapter, so a subclass such as
        // UctoBLImpl gets its own adapter type.
        if (reportAdapter == null) {
            reportAdapter = createReportAdapter();
        }
        return reportAdapter;
    }

    /**
     * Zavre DAO business logiky; po poslednim DAO sluzby se zavre i sezeni. Hlavni business
     * logika sluzby zavira celou sluzbu.
     */
    @Override
    public void close() {
        if (dao != null) {
            // The field is cleared before unregistering, so if unregistering calls Dao.close, the
            // re-entered close finds no Dao and does not unregister it twice.
            Dao closing = dao;
            dao = null;
            getSessionManager().unregisterDao(closing);
        }
        // Only the service's master business logic closes the whole service; others release just
        // their own Dao.
        if (baseService.isMasterVoBL(this)) {
            baseService.close();
        }
    }

    @Override
    public String toString() {
        // Gives the class name with form id and code, as "Name[<id> <code>]".
        return getClass().getSimpleName() + "[" + formInfo.getId() + " " + formInfo.getCode() + "]";
    }

    // ---------------------------------------------------------------- dotazy

    /**
     * Sezeni sluzby; otevre DAO, neni-li otevrene.
     */
    protected Session session() {
        // Called for its effect: it registers the Dao before the session is used.
        getDao();
        return getSessionManager().getSession();
    }

    private List<T> list(WSFilter filter, int from, int count) throws WSDaoException {
        Map<String, Object> params = new HashMap<>();
        StringBuilder hql = new StringBuilder("select o from ").append(voClass.getName()).append(" o");
        List<String> orderBy = new ArrayList<>();
        int joins = 0;
        // The order is read first because dotted order paths need joins, which must come before
        // the where clause in HQL.
        for (WSOrder o : getOrder()) {
            String path = o.getPropertyName();
            int dot = path.lastIndexOf('.');
            // An order path such as "firma.nazev" adds " left join o.firma j0" and orders by
            // "j0.nazev"; a later dotted path gets j1 and so on, even for the same relation.
            if (dot > 0) {
                String alias = "j" + joins++;
                hql.append(" left join o.").append(path, 0, dot).append(' ').append(alias);
                // The left join keeps rows whose relation is null, which an implicit path join
                // would drop.
                orderBy.add(o.toHql(p -> alias + p.substring(dot)));
            } else {
                orderBy.add(o.toHql(p -> "o." + p));
            }
        }
        // The filter writes its values into params, bound below by name, so query values are never
        // pasted into the HQL.
        appendWhere(hql, filter, params);
        if (!orderBy.isEmpty()) {
            hql.append(" order by ").append(String.join(", ", orderBy));
        }
        try {
            Query<T> query = session().createQuery(hql.toString(), voClass);
            params.forEach(query::setParameter);
            // An offset of 0 or less reads from the start.
            if (from > 0) {
                query.setFirstResult(from);
            }
            // A negative count or Integer.MAX_VALUE sets no limit.
            if (count >= 0 && count < Integer.MAX_VALUE) {
                query.setMaxResults(count);
            }
            return query.list();
        } catch (PersistenceException | IllegalArgumentException e) {
            // Bad HQL or a bad parameter from createQuery also ends here, and the exception
            // carries the full HQL text.
            throw new WSDaoException("Dotaz " + hql + " selhal", e);
        }
    }

    private int count(WSFilter filter) throws WSDaoException {
        Map<String, Object> params = new HashMap<>();
        // Counting needs neither joins nor ordering, so it applies only the filter and the module
        // condition.
        StringBuilder hql = new StringBuilder("select count(o) from ").append(voClass.getName()).append(" o");
        appendWhere(hql, filter, params);
        try {
            Query<Long> query = session().createQuery(hql.toString(), Long.class);
            params.forEach(query::setParameter);
            return query.uniqueResult().intValue();
        } catch (PersistenceException | IllegalArgumentException e) {
            throw new WSDaoException("Dotaz " + hql + " selhal", e);
        }
    }

    private void appendWhere(StringBuilder hql, WSFilter filter, Map<String, Object> params) {
        // The module condition is added to every list and count, including readTO and findFirstTO,
        // so a module evidence never reads rows of another module.
        filter = WSFilters.andSkipNulls(filter, modulFilter());
        if (filter != null) {
            // Each property path in the filter gets the root alias, e.g. "kod" becomes "o.kod".
            hql.append(" where ").append(filter.toHql(p -> "o." + p, params));
        }
    }

    // ---------------------------------------------------------------- metadata

    private SessionFactoryImplementor sessionFactory() {
        WSHibernateUtil util = baseService.getHibernateUtil();
        // The util is asked to build its session factory before it is read, so metadata can be
        // read before any session is opened.
        util.buildSessionFactory();
        return util.getSessionFactory().unwrap(SessionFactoryImplementor.class);
    }

    private AbstractEntityPersister getPersister() {
        return (AbstractEntityPersister) sessionFactory().getMetamodel().entityPersister(getVoClass());
    }

    private Integer propertyIndex(String propertyName) {
        // Null for a null name and for a name the persister does not know.
        return propertyName == null ? null : getPersister().getEntityMetamodel().getPropertyIndexOrNull(propertyName);
    }

    private Type propertyType(String propertyName) {
        Integer index = propertyIndex(propertyName);
        return index == null ? null : getPersister().getPropertyTypes()[index];
    }

    private boolean isStringColumn(String propertyName) {
        WSValSetting setting = getValidationSetting(propertyName);
        // Needs a string setting and a real column, so formula properties are excluded.
        return setting != null && setting.getTypeId() == WSValSetting.TYPE_STRING && isDataSourceProperty(propertyName);
    }

    private Map<String, WSValSetting> createValSettings() {
        Map<String, WSValSetting> settings = new HashMap<>();
        // The identifier gets a setting of its own because it is not among the persister's
        // properties.
        settings.put(ID, new WSValSetting(ID, WSValSetting.TYPE_INTEGER));
        AbstractEntityPersister persister = getPersister();
        String[] names = persister.getPropertyNames();
        Type[] types = persister.getPropertyTypes();
        boolean[] nullability = persister.getPropertyNullability();
        for (int i = 0; i < names.length; i++) {
            WSValSetting setting = new WSValSetting(names[i], typeIdOf(names[i], types[i]));
            // Mandatory means not nullable in the mapping, not a primitive (which always has a
            // value) and not a formula, which the user never enters.
            setting.setMandatory(!nullability[i] && !types[i].getReturnedClass().isPrimitive()
                    && fieldAnnotation(names[i], Formula.class) == null);
            Column column = fieldAnnotation(names[i], Column.class);
            if (setting.getTypeId() == WSValSetting.TYPE_STRING) {
                // A string without @Column on its field gets a limit of 255, the same as the JPA
                // default length.
                setting.setMaxLength(column != null ? column.length() : 255);
            } else if (setting.getTypeId() == WSValSetting.TYPE_NUMERIC && column != null && column.precision() > 0) {
                setting.setDigits(column.precision());
                setting.setDecimal(column.scale());
            }
            settings.put(names[i], setting);
        }
        return settings;
    }

    private int typeIdOf(String propertyName, Type type) {
        // Collections and relations are tested before the returned class, so a relation to any
        // class is a relation and not, for instance, a string.
        if (type.isCollectionType()) {
            return WSValSetting.TYPE_COLLECTION;
        }
        if (type instanceof EntityType) {
            return WSValSetting.TYPE_RELATION;
        }
        // Binary types are tested by Hibernate type, so a byte[] mapped as BinaryType counts as
        // binary data.
        if (type instanceof BinaryType || type instanceof BlobType || type instanceof MaterializedBlobType) {
            return WSValSetting.TYPE_BLOB;
        }
        Class<?> c = type.getReturnedClass();
        if (c == String.class || c == Character.class || c == char.class) {
            return WSValSetting.TYPE_STRING;
        }
        if (c == Integer.class || c == int.class || c == Long.class || c == long.class || c == Short.class
                || c == short.class || c == BigInteger.class) {
            return WSValSetting.TYPE_INTEGER;
        }
        if (c == BigDecimal.class || c == Double.class || c == double.class || c == Float.class || c == float.class) {
            return WSValSetting.TYPE_NUMERIC;
        }
        if (c == Boolean.class || c == boolean.class) {
            return WSValSetting.TYPE_LOGIC;
        }
        if (Calendar.class.isAssignableFrom(c) || Date.class.isAssignableFrom(c)) {
            Temporal temporal = fieldAnnotation(propertyName, Temporal.class);
            // A java.sql.Date, or a field with @Temporal(DATE), is a date; any other Date or
            // Calendar is a date-time.
            return temporal != null && temporal.value() == TemporalType.DATE || c == java.sql.Date.class
                    ? WSValSetting.TYPE_DATE : WSValSetting.TYPE_DATETIME;
        }
        // Any other class, for example an enum, gets -1.
        return -1;
    }

    private <A extends java.lang.annotation.Annotation> A fieldAnnotation(String propertyName, Class<A> annotation) {
        // Walks from the class up to its ancestors; the first class that declares the field
        // decides, even when that field lacks the annotation.
        for (Class<?> c = voClass; c != null && c != Object.class; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(propertyName);
                // Only fields are read, so annotations placed on getters are not seen.
                return field.getAnnotation(annotation);
            } catch (NoSuchFieldException e) {
                // hledat v predkovi
            }
        }
        return null;
    }

    /**
     * Podminka na modul formulare: evidence s modulem vidi jen value objekty sveho modulu.
     *
     * @return null u formulare bez modulu nebo tridy bez modulu
     */
    public WSFilter modulFilter() {
        // Both conditions are needed; a form without a module, or a class without a module
        // property, gets no module condition.
        return formInfo.getModul() != null && WSModulable.class.isAssignableFrom(voClass)
                ? WSFilters.eq(MODUL, formInfo.getModul()) : null;
    }

    /**
     * @return formular odkazovane tridy: u tridy s modulem formular modulu teto evidence (cislem
     *         nejblize), jinak hlavni formular evidence tridy
     */
    private int formIdOf(EntityType type) {
        String voClassName = type.getAssociatedEntityName();
        // For a module class the form is searched by this evidence's module and form id, and a -1
        // from that search falls back to the class's master form.
        int formId = WSModulable.class.isAssignableFrom(type.getReturnedClass())
                ? DokladBLImpl.findFormId(voClassName, getModulKey(), formInfo.getId()) : -1;
        return formId != -1 ? formId : formIdOf(voClassName);
    }

    /**
     * @return hlavni formular evidence s value objekty tridy; -1, kdyz zadny neni
     */
    static int formIdOf(String voClassName) {
        // The result, -1 included, is computed once per class name and then shared by all
        // instances through the static map.
        return FORM_ID_BY_VO_CLASS.computeIfAbsent(voClassName, name -> {
            // The first mapping whose master form holds the class wins, in the iteration order of
            // getMappings().values().
            for (EvidenceTypeMapping mapping : EvidenceTypeMapping.getMappings().values()) {
                WSFormInfo info = WSFormInfoSettings.getFormInfo(mapping.getMasterFormId());
                if (info != null && name.equals(info.getVoClassName())) {
                    return info.getId();
                }
            }
            return -1;
        });
    }

    /**
     * Hlavni formular evidence s value objekty tridy a modulu (nejnizsi cislo); u trid, ktere
     * sdili vice formularu, nemusi byt tim, ze ktereho objekt pochazi.
     *
     * @return cislo formulare; -1, kdyz zadny neni
     */
    public static int getPotentiallyWrongFormId(Class<? extends WSValueObject> voClass, String modul) {
        int result = -1;
        for (EvidenceTypeMapping mapping : EvidenceTypeMapping.getMappings().values()) {
            WSFormInfo info = WSFormInfoSettings.getFormInfo(mapping.getMasterFormId());
            if (info != null && voClass.getName().equals(info.getVoClassName())
                    && java.util.Objects.equals(modul, info.getModul()) && (result == -1 || info.getId() < result)) {
                result = info.getId();
            }
        }
        return result;
    }

    private static Integer toId(Object value) {
        if (value instanceof Number) {
            // A Long beyond the int range is cut down by intValue.
            return ((Number) value).intValue();
        }
        // Strings are trimmed before parsing, so " 15 " gives 15; a non-numeric value throws
        // NumberFormatException.
        return Integer.valueOf(value.toString().trim());
    }

    /**
     * Kratky popis objektu: kod a nazev, co z nich trida ma; jinak id.
     */
    private String shortTitle(WSValueObject vo) {
        List<String> parts = new ArrayList<>();
        // kod comes through WSKodable and nazev through the mapping, so kod "A1" and nazev "Alfa"
        // give "A1 Alfa"; with neither, the id as text.
        if (vo instanceof WSKodable && ((WSKodable) vo).getKod() != null) {
            parts.add(((WSKodable) vo).getKod());
        }
        Integer nazev = propertyIndex("nazev");
        if (nazev != null) {
            Object value = getPersister().getPropertyValue(vo, nazev);
            if (value != null) {
                parts.add(value.toString());
            }
        }
        return parts.isEmpty() ? String.valueOf(vo.getId()) : String.join(" ", parts);
    }

    /**
     * DAO business logiky: drzi sezeni sluzby otevrene, dokud je business logika pouziva.
     */
    private final class Dao implements AutoCloseable {

        @Override
        public void close() {
            // Closing the Dao closes the whole business logic, and with the master business logic
            // also the service.
            WSValueObjectBLImpl.this.close();
        }

        @Override
        public String toString() {
            return "Dao[" + WSValueObjectBLImpl.this + "]";
        }
    }

    /**
     * Pristup k vlastnostem value objektu evidence podle jmena.
     */
    public final class VoAccessor {

        /**
         * @return hodnota vlastnosti objektu
         */
        public Object getValue(T vo, String propertyName) {
            if (ID.equals(propertyName)) {
                // The identifier is read through getId because it is not one of the persister's
                // named properties.
                return vo.getId();
            }
            return getPersister().getPropertyValue(vo, propertyName);
        }

        /**
         * Nastavi hodnotu vlastnosti objektu.
         */
        public void setValue(T vo, String propertyName, Object value) {
            Integer index = propertyIndex(propertyName);
            // Unknown names are rejected, and so is id, which has no property index.
            if (index == null) {
                throw new IllegalArgumentException("Neznama vlastnost " + propertyName + " tridy " + getVoSimpleName());
            }
            getPersister().setPropertyValue(vo, index, value);
        }
    }
}
