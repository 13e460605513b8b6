package cz.talretro.service;

import cz.talretro.WSProject;
import cz.talretro.api.ActionDescriptor;
import cz.talretro.api.PropertyDescriptor;
import cz.talretro.config.WSLangSetting;
import cz.talretro.config.WSValSetting;
import cz.talretro.dao.WSDaoException;
import cz.talretro.dao.WSMapping;
import cz.talretro.dao.WSNamedFilter;
import cz.talretro.dao.WSSessionManager;
import cz.talretro.dao.query.IOrder;
import cz.talretro.dao.query.WSFilters.WSFilter;
import cz.talretro.dao.query.WSOrder;
import cz.talretro.service.impl.WSReportAdapterImpl;
import cz.talretro.vo.Dictionary;
import cz.talretro.vo.WSLokCiselnik;
import cz.talretro.vo.WSRelation;
import cz.talretro.vo.WSValueObject;
import cz.talretro.vo.WSViewVo;
import cz.talretro.vo.WSVoShortCut;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * Business logic of one evidence (form): reads, creates, changes and deletes its value objects,
 * keeps the filters and the order of its list, describes its properties and relations and gives
 * the business logic of the other evidences of the same project. It is closed when the work with
 * it ends.
 *
 * @param <T> type of the value objects of the evidence
 */
public interface WSValueObjectBL<T extends WSValueObject> extends AutoCloseable, WSLocalizedBL<T>, WSBusinessTxTask.Executor {

    /**
     * @return the project (user's work in the company) the business logic belongs to
     */
    WSProject getProject();

    /**
     * @return the service that created the business logic and holds the database session
     */
    WSBaseService getBaseService();

    /**
     * @return manager of the database sessions of the business logic
     */
    WSSessionManager getSessionManager();

    /**
     * Opens the data access object of the evidence when it is not open yet.
     *
     * @return the data access object
     */
    Object getDao();

    /**
     * @param formId form id of another evidence
     * @return business logic of the evidence, shared within the service
     */
    WSValueObjectBL<?> getVoBL(int formId);

    /**
     * Creates a new business logic for the evidence a relation property points to; the caller
     * closes it.
     *
     * @param propertyName relation property of this evidence
     * @return business logic of the related evidence
     */
    WSValueObjectBL<?> createVoBL(String propertyName);

    /**
     * @return description of the form of the evidence
     */
    WSFormInfo getFormInfo();

    /**
     * @return description of the form whose reports the evidence prints
     */
    WSFormInfo getFormInfoForReports();

    /**
     * @return code of the form of the evidence
     */
    String getFormCode();

    /**
     * @return key of the module the evidence belongs to (e.g. issued invoices); {@code null} when
     *         it belongs to none
     */
    String getModulKey();

    /**
     * @return code of the country whose legislation the company of the project follows
     */
    String getCurrentLegislationCountryCode();

    /**
     * @return name of the database the evidence is stored in, when it has its own
     */
    Optional<String> getDbName();

    /**
     * @return class of the value objects
     */
    Class<T> getVoClass();

    /**
     * @return full name of the class of the value objects
     */
    String getVoClassName();

    /**
     * @return simple name of the class of the value objects
     */
    String getVoSimpleName();

    /**
     * @return class of the value objects of the master evidence, or of this one when it has no
     *         master
     */
    Class<? extends WSValueObject> getMasterVoClass();

    /**
     * @return title of the evidence in the user's language
     */
    String getVoTitle();

    /**
     * @return mapping of the value objects to the database tables
     */
    WSMapping getMapping();

    /**
     * @return resource key of the value object class (texts, settings of columns)
     */
    String getBeanResourceKey();

    /**
     * @return resource key of the user relations of the evidence; {@code null} when it has none
     */
    String getUserRelationsResourceKey();

    /**
     * @return settings of the value object class
     */
    BeanSetting getBeanSetting();

    /**
     * @param key key of the text
     * @return language settings of the text for the evidence
     */
    WSLangSetting getLanguageSettings(String key);

    /**
     * @return a new value object, not stored yet
     * @throws WSBusinessException when it cannot be created
     */
    T newVoInstance() throws WSBusinessException;

    /**
     * Fills the default values of a new value object.
     *
     * @param vo new value object
     * @throws WSBusinessException when the defaults cannot be read
     */
    void initNewVoDefaults(T vo) throws WSBusinessException;

    /**
     * Fills the defaults that depend on where the new value object comes from.
     *
     * @param vo new value object
     * @param source the source given by the client
     * @throws WSBusinessException when the defaults cannot be read
     */
    void setVoSourceDefaults(T vo, String source) throws WSBusinessException;

    /**
     * @param original value object to copy
     * @return a new, not stored, copy of the value object
     * @throws WSBusinessException when the object cannot be copied
     */
    T cloneVo(T original) throws WSBusinessException;

    /**
     * @param viewVo row of the view this business logic serves
     * @return the master value object of the row
     * @throws WSDaoException when it cannot be read
     */
    WSValueObject convertToVo(WSViewVo viewVo) throws WSDaoException;

    /**
     * @param vo master value object
     * @return the row of the view this business logic serves
     * @throws WSBusinessException when it cannot be read
     */
    WSViewVo convertToViewVo(WSValueObject vo) throws WSBusinessException;

    /**
     * @param id id of the record
     * @return the value object; {@code null} when there is none
     * @throws WSDaoException when it cannot be read
     */
    T findByPk(int id) throws WSDaoException;

    /**
     * @param id id of the record
     * @return the value object
     * @throws WSDaoException when it cannot be read or there is none
     */
    T findByPkStrict(int id) throws WSDaoException;

    /**
     * @param code code of the record
     * @return the value object; {@code null} when there is none
     * @throws WSDaoException when it cannot be read
     */
    T findByCode(String code) throws WSDaoException;

    /**
     * @param filter filter; {@code null} for none
     * @return the first value object that passes the filter; {@code null} when there is none
     * @throws WSDaoException when it cannot be read
     */
    T findFirstTO(WSFilter filter) throws WSDaoException;

    /**
     * @param filter filter
     * @return value objects that pass the filter
     * @throws WSDaoException when they cannot be read
     */
    List<T> readTO(WSFilter filter) throws WSDaoException;

    /**
     * @return all value objects that pass the filters of the business logic, in its order
     * @throws WSDaoException when they cannot be read
     */
    List<T> readAll() throws WSDaoException;

    /**
     * @param from index of the first row
     * @param count number of rows
     * @return a page of the value objects that pass the filters of the business logic
     * @throws WSDaoException when they cannot be read
     */
    List<T> readPage(int from, int count) throws WSDaoException;

    /**
     * @return number of the records that pass the filters of the business logic
     * @throws WSDaoException when they cannot be counted
     */
    int readRowCount() throws WSDaoException;

    /**
     * @param filter filter added to the filters of the business logic; {@code null} for none
     * @return number of the records that pass
     * @throws WSDaoException when they cannot be counted
     */
    int readRowCount(WSFilter filter) throws WSDaoException;

    /**
     * Full-text search used for suggesting records.
     *
     * @param query searched text
     * @param from index of the first row
     * @param count number of rows
     * @return short descriptions of the matching records
     * @throws WSDaoException when they cannot be read
     */
    List<WSVoShortCut> findSuitableRows(String query, int from, int count) throws WSDaoException;

    /**
     * @param propertyName property with a localized code list
     * @param lokCiselnikName name of the code list
     * @return values of the code list that can be imported
     * @throws WSDaoException when they cannot be read
     */
    List<WSLokCiselnik> readImportableLokCiselnikValues(String propertyName, String lokCiselnikName) throws WSDaoException;

    /**
     * @param propertyName property with a localized code list
     * @param lokCiselnikName name of the code list
     * @return values of the code list used in export and import
     * @throws WSDaoException when they cannot be read
     */
    List<WSLokCiselnik> readLokCiselnikValuesForExportImport(String propertyName, String lokCiselnikName) throws WSDaoException;

    /**
     * Stores the changes of a value object.
     *
     * @param vo changed value object
     * @throws WSBusinessException when the object is not valid or cannot be stored
     */
    void update(T vo) throws WSBusinessException;

    /**
     * Reads the stored state of a value object again.
     *
     * @param vo value object
     * @throws WSBusinessException when it cannot be read
     */
    void refresh(T vo) throws WSBusinessException;

    /**
     * Commits the transaction of the database session of the business logic.
     *
     * @throws WSDaoException when the commit fails
     */
    void commit() throws WSDaoException;

    /**
     * @param id id of the record to delete
     * @throws WSBusinessException when the record cannot be deleted
     */
    void delete(int id) throws WSBusinessException;

    /**
     * @param vo value object
     * @return whether the value object may be deleted
     * @throws WSBusinessException when it cannot be found out
     */
    boolean isVoDeletable(WSValueObject vo) throws WSBusinessException;

    /**
     * @return the filter made of all filters of the business logic
     */
    WSFilter getAllFilters();

    /**
     * @return the secondary filter (filters given by the client, joined); {@code null} when
     *         there is none
     */
    WSFilter getSecondaryFilters();

    /**
     * @param filters secondary filters, joined by AND; they replace the previous ones
     */
    void setSecondaryFilters(Collection<WSFilter> filters);

    /**
     * Sets a filter of one property, replacing the previous filter of the property.
     *
     * @param propertyName property
     * @param filter filter
     */
    void putPropertyFilter(String propertyName, WSFilter filter);

    /**
     * @param propertyName property pointing to the parent record
     */
    void setFkFilterPropName(String propertyName);

    /**
     * @param value id of the parent record
     */
    void setFkFilterValue(Object value);

    /**
     * @param query searched text
     * @return filter over the full-text search properties
     */
    WSFilter createFullTextFilter(String query);

    /**
     * @return groups of the prepared (quick) filters of the evidence
     */
    WSFilterGroups createPreparedFilters();

    /**
     * @return named filters of the evidence
     */
    Collection<WSNamedFilter> getNamedFilters();

    /**
     * @return properties the full-text search looks in
     */
    String[] getFullTextSearchProperties();

    /**
     * @return current order of the listed records
     */
    WSOrder[] getOrder();

    /**
     * @param order new order of the listed records
     */
    void setOrder(IOrder... order);

    /**
     * Lists the records in no particular order.
     */
    void disableOrder();

    /**
     * @return relations of the evidence the user can see
     */
    WSRelation[] getVisibleRelations();

    /**
     * @return properties shown in the list, following the user's selection of columns
     */
    String[] getVisibleProperties();

    /**
     * @return names of the active properties
     */
    String[] getActivePropertiesNames();

    /**
     * @return a new set of all properties; the caller may change it
     */
    Set<String> getAllProperties();

    /**
     * @return a new set of the properties hidden from the user; the caller may change it
     */
    Set<String> getInvisibleProperties();

    /**
     * @return properties whose values take extra work to fill
     */
    Set<String> getExpensiveAdditionalFilledProperties();

    /**
     * @param propertyName property
     * @return description of the foreign-key property; {@code null} when the property is not one
     */
    Object getFkProperty(String propertyName);

    /**
     * @param propertyName foreign-key property
     * @return form id of the evidence the property points to; -1 when it points to none
     */
    int getFkPropertyFormId(String propertyName);

    /**
     * @param propertyName foreign-key property
     * @return class of the value objects the property points to
     */
    Class<? extends WSValueObject> getFkPropertyVoClazz(String propertyName);

    /**
     * @param propertyName property
     * @return title of the property in the user's language
     */
    String getPropertyTitle(String propertyName);

    /**
     * @param propertyName property
     * @return full (untruncated) name of the property in the user's language
     */
    String getPropertyFullName(String propertyName);

    /**
     * @param propertyName property
     * @return validation settings of the property; {@code null} when it has none
     */
    WSValSetting getValidationSetting(String propertyName);

    /**
     * @param setting validation settings of a property
     * @return smallest allowed value; -1 when there is no limit
     */
    double getValidationSettingsMinValue(WSValSetting setting);

    /**
     * @param setting validation settings of a property
     * @return largest allowed value; -1 when there is no limit
     */
    double getValidationSettingsMaxValue(WSValSetting setting);

    /**
     * @param propertyName property
     * @param setting validation settings of the property
     * @return type of the property as the metadata describe it
     */
    PropertyDescriptor.PropertyType getMetadataPropertyType(String propertyName, WSValSetting setting);

    /**
     * @param propertyName property
     * @return name of the localized code list of the property; {@code null} when it has none
     */
    String getLokCiselnikName(String propertyName);

    /**
     * @param propertyName property
     * @return whether the property is a column of the data source of the evidence
     */
    boolean isDataSourceProperty(String propertyName);

    /**
     * @param propertyName property
     * @return whether the property is a virtual column computed by SQL
     */
    boolean isVirtualSqlFieldColumn(String propertyName);

    /**
     * @param propertyName property
     * @return whether the property is active
     */
    boolean isActiveProperty(String propertyName);

    /**
     * @param propertyName property
     * @return whether the licence allows the property
     */
    boolean isLicenseAllowedProperty(String propertyName);

    /**
     * @param formId form id
     * @param propertyName property
     * @return whether the property can be edited on the form
     */
    boolean isPropertyOnFormEditable(int formId, String propertyName);

    /**
     * @param propertyName property
     * @return whether the property holds sensitive (personal) data
     */
    boolean isSensitiveProperty(String propertyName);

    /**
     * @param propertyName property
     * @return whether the records can be ordered by the property
     */
    boolean isSortableProperty(String propertyName);

    /**
     * @param propertyName property
     * @return whether the property is shown to the user
     */
    boolean isVisibleProperty(String propertyName);

    /**
     * @param parent parent value object
     * @param voClass class of the value objects of the collection
     * @return whether an import may add records to the collection of the parent
     */
    boolean isImportIntoCollectionAllowed(WSValueObject parent, Class<?> voClass);

    /**
     * @param vo value object
     * @return actions the user can run on the value object
     * @throws WSBusinessException when they cannot be found out
     */
    Collection<ActionDescriptor> getActionDescriptors(WSValueObject vo) throws WSBusinessException;

    /**
     * @param actionName name of the action
     * @param vo value object
     * @return the task that runs the action on the value object, null for an action the logic does not know
     * @throws WSBusinessException when the action is not allowed
     */
    ActionTask<T> getActionTask(String actionName, WSValueObject vo) throws WSBusinessException;

    /**
     * @param vo value object
     * @return manager that tells which properties of the value object can be changed
     */
    AccessibilityManager createAccessibilityManager(WSValueObject vo);

    /**
     * @return a new accessor of the properties of the value objects
     */
    Object createAccessor();

    /**
     * @return a new report adapter of the evidence
     */
    WSReportAdapterImpl createReportAdapter();

    /**
     * @return the report adapter of the evidence
     */
    WSReportAdapterImpl getReportAdapter();

    /**
     * Ends the work with the business logic.
     */
    @Override
    void close();

    /**
     * Tells which properties of a value object can be changed.
     */
    interface AccessibilityManager {

        /**
         * @return accessibility of the properties of the master value object
         */
        WSBeanAccessibility getMasterVoAccessibility();
    }

    /**
     * Settings of a value object class.
     */
    interface BeanSetting {

        /**
         * @return dictionary of the names of all properties
         */
        Dictionary getAllPropertiesDictionary();

        /**
         * @return dictionary of the values of the localized code lists
         */
        Dictionary getLokCiselnikDictionary();

        /**
         * @return properties hidden from the API clients
         */
        Set<String> getCxRestrictedProperties();
    }
}
