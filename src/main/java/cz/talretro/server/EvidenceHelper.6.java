package cz.talretro.server;

import cz.talretro.api.ApiHelper;
import cz.talretro.api.CustomDetail;
import cz.talretro.api.Evidence;
import cz.talretro.api.EvidenceType;
import cz.talretro.api.FieldType;
import cz.talretro.api.ListParameters;
import cz.talretro.api.LokCisDescriptor;
import cz.talretro.api.PropertyDescriptor;
import cz.talretro.api.PropertyDescriptorDeveloper;
import cz.talretro.api.RequestArgs;
import cz.talretro.api.TranslationData;
import cz.talretro.config.WSBundle;
import cz.talretro.config.WSLangSetting;
import cz.talretro.config.WSValSetting;
import cz.talretro.dao.WSDaoException;
import cz.talretro.exportimport.ImportContext;
import cz.talretro.exportimport.XmlAliases;
import cz.talretro.exportimport.XmlExporter;
import cz.talretro.exportimport.XmlImporter;
import cz.talretro.service.EvidenceTypeMapping;
import cz.talretro.service.UcelableBL;
import cz.talretro.service.WSAccessDeniedException;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSBusinessRTException;
import cz.talretro.service.WSFormInfoSettings;
import cz.talretro.service.WSMassUpdateableBL;
import cz.talretro.service.WSValueObjectBL;
import cz.talretro.service.dok.impl.DokladBLImpl;
import cz.talretro.service.exporter.ExporterFactory;
import cz.talretro.service.gdpr.GdprFieldType;
import cz.talretro.service.impl.MultiEvidenceTypeProcessor;
import cz.talretro.service.impl.WSValueObjectBLImpl;
import cz.talretro.service.impl.WSViewBLImpl;
import cz.talretro.service.importer.EmptyImportContext;
import cz.talretro.service.importer.ImporterFactory;
import cz.talretro.vo.Dictionary;
import cz.talretro.vo.WSLokCiselnik;
import cz.talretro.vo.WSRelation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EvidenceHelper extends BaseAbstractEvidenceHelper implements Evidence {

    private static final Logger LOG = LoggerFactory.getLogger(EvidenceHelper.class);

    protected final EvidenceType evidenceType;


    @Override
    public Collection<PropertyDescriptor> describeItem(RequestArgs requestArgs, ListParameters.Info info, CustomDetail customDetail,
                                                                            boolean isDevelopDoc, boolean zahrnoutZastaraleAliasy) throws WSBusinessException {
        LOG.debug("describeItem(requestArgs={}, info={}, customDetail={}, isDevelopDoc={}, zahrnoutZastaraleAliasy={})",
                requestArgs, info, customDetail, isDevelopDoc, zahrnoutZastaraleAliasy);
        // defaultní hodnota pro List Info je Full
        if (info == null && !isDevelopDoc) {
            info = ListParameters.Info.full;
        }

        final XmlExporter xmlExporter = ExporterFactory.createXmlExporter(formId, getProject(requestArgs.getRequestContext()), null);
        Collection<PropertyDescriptor> list = new ArrayList<>();
        WSValueObjectBL voBL = getVoBL(requestArgs.getRequestContext()).getVoBL(xmlExporter.getFormId());

        //WSVO zobrazeny v info=all je treba zobrazit i bez prava
        if (ListParameters.Info.all != info && !voBL.getProject().hasReadPrivilege(xmlExporter.getFormId())) {
            throw new WSAccessDeniedException();
        }
        Set<String> idProperties = null;
        Set<String> summaryProperties = null;
        Set<String> detailProperties = null;
        Set<String> expensiveProperties = null;
        // Starts as an empty set rather than null because contains is called on it even when the
        // bean is not mass-updateable.
        Set<String> massUpdateableProperties = Collections.emptySet();
        if (isDevelopDoc) {
            // Raw HashSet copies of the id, summary and full export lists let each property be
            // flagged by membership later; these sets stay null outside developer docs and are
            // only read in the developer branch.
            idProperties = new HashSet(xmlExporter.getExportedPropertiesList(ListParameters.Info.id, voBL, true));
            summaryProperties = new HashSet(xmlExporter.getExportedPropertiesList(ListParameters.Info.summary, voBL, true));
            detailProperties = new HashSet(xmlExporter.getExportedPropertiesList(ListParameters.Info.full, voBL, true));
            expensiveProperties = voBL.getExpensiveAdditionalFilledProperties();
            WSValueObjectBL voBLForMassUpdate = voBL;
            // For a view, mass-update support comes from the master bean behind it, not from the
            // view itself.
            if (voBL instanceof WSViewBLImpl) {
                voBLForMassUpdate = ((WSViewBLImpl) voBL).getMasterBeanVoBL();
            }
            if (voBLForMassUpdate instanceof WSMassUpdateableBL) {
                massUpdateableProperties = ((WSMassUpdateableBL) voBLForMassUpdate).listMassUpdateProperties();
            }
        }
        Set<String> properties = new LinkedHashSet<>();
        // The custom profile exports without ids and uses the caller's custom detail; both must be
        // set before the property list is built below.
        if (ListParameters.Info.custom == info) {
            xmlExporter.setNoIds(true);
            xmlExporter.setCustomDetail(customDetail);
        }
        if (info != null) {
            properties.addAll(xmlExporter.getExportedPropertiesList(info, voBL, true, true));
        } else {
            properties.addAll(Arrays.asList(voBL.getActivePropertiesNames()));
        }
        WSBundle bundle = getBundleTitles(requestArgs, voBL);

        List<String> importedProperties = null;
        ImportContext ctx = new EmptyImportContext((WSValueObjectBLImpl) voBL);
        XmlImporter xmlImporter = ImporterFactory.createXmlImporter((WSValueObjectBLImpl) voBL, ctx, false, false);
        importedProperties = xmlImporter.getImportedPropetiesList();
        // Relies on the returned list being mutable; indirectly imported properties count as
        // importable when deciding writability.
        importedProperties.addAll(xmlImporter.getIndirectlyImportedPropertiesList());
        xmlImporter = null;
        ctx = null;
        Set<String> propsWithBL = getPropsWithBL(voBL, this.evidenceType);

        Map<String, WSRelation> relations = new LinkedHashMap<>();
        for (WSRelation relInfo : voBL.getVisibleRelations()) {
            String relationName = relInfo.getRelationOrCollectionName();
            if (relationName != null) {
                // The collection name "polozkyDokladu" is replaced by the document's own item
                // property name, so this cast assumes only DokladBLImpl beans expose a relation
                // with that name; any other bean would fail here with ClassCastException.
                String relName = "polozkyDokladu".equals(relationName) ? ((DokladBLImpl) voBL).getPolozkyDokladuPropertyName() : relationName;
                relations.put(relName, relInfo);
            }
        }

        // Extra relations only fill gaps: a collection name already taken from the visible
        // relations keeps its first entry, and the LinkedHashMap keeps visible relations ahead of
        // extra ones in the output order.
        for (WSRelation relInfo : getExtraRelations(requestArgs, voBL, null).keySet()) {
            String relationName = relInfo.getCollectionName();
            if (relationName != null && !relations.containsKey(relationName)) {
                relations.put(relationName, relInfo);
            }
        }

        if (ApiHelper.isV2()) {
            properties.addAll(relations.keySet());
        }

        for (String pn : properties) {
            WSValSetting settings = voBL.getValidationSetting(pn);
            if (settings == null) {
                continue;
            }
            PropertyDescriptor.PropertyType propertyType = voBL.getMetadataPropertyType(pn, settings);
            // A relation that is not a data-source property and is also described as a collection
            // is skipped here, so it appears once, as the collection entry, rather than twice.
            if ((propertyType == PropertyDescriptor.PropertyType.relation && !voBL.isDataSourceProperty(pn) && relations.containsKey(pn))
                    || ApiHelper.isHiddenType(propertyType)) {
                continue;
            }
            String dbName = resolveDbName(voBL, pn);
            TranslationData translationData = new TranslationData();
            boolean showToUser = true;

            if (bundle != null) {
                // A missing translation is logged as an error only for properties whose type id is
                // not 8.
                boolean bLogErrorIfNotExist = settings.getTypeId() != 8;
                WSLangSetting langSettings = bundle.getLangSetting(8, voBL.getBeanResourceKey(), pn, bLogErrorIfNotExist);
                translationData = getTranslationDataFromLangSetting(langSettings);
            }
            showToUser = voBL.isVisibleProperty(pn);
            // id and lastUpdate are always hidden from the user, regardless of the bean's
            // visibility setting.
            if ("id".equalsIgnoreCase(pn) || "lastUpdate".equalsIgnoreCase(pn)) {
                showToUser = false;
            }

            int fkFormId = 0;
            EvidenceType fkEvidenceType = null;
            Set<String> evidenceVariants = null;
            Set<EvidenceType> evidenceTypeVariants = null;

            String fkFormName = null;
            String fkPropertyName = null;
            Boolean fkEvidenceAccessible = null;
            // Type id 5 marks a foreign-key property; -1 from getFkPropertyFormId means no target
            // form, leaving fkFormId at -1 and the other fk fields null.
            if (settings.getTypeId() == 5) {
                fkFormId = voBL.getFkPropertyFormId(pn);
                if (fkFormId != -1) {
                    fkEvidenceType = companyContext.getEvidenceTypeForVoBL(voBL.getVoBL(fkFormId));
                    fkFormName = WSFormInfoSettings.getFormInfo(fkFormId).getTitle() + " " + fkFormId;
                    fkEvidenceAccessible = Boolean.valueOf(voBL.getProject().hasReadPrivilege(fkFormId));
                }

                // When the foreign key has no single evidence type, developer docs list the
                // possible sub-evidences of the target class instead.
                if (fkEvidenceType == null && isDevelopDoc) {
                    Class cl = voBL.getFkPropertyVoClazz(pn);
                    evidenceVariants = MultiEvidenceTypeProcessor.getEvidenceSubTags(voBL.getBaseService(), cl);
                    evidenceTypeVariants = MultiEvidenceTypeProcessor.getEvidenceSubTypes(voBL.getBaseService(), cl);
                }
            }
            if (propertyType == PropertyDescriptor.PropertyType.collection) {
                final WSRelation relationInfo = relations.get(pn);
                if (relationInfo != null) {
                    fkFormId = relationInfo.getFormId();
                    final WSValueObjectBL fkVoBL = voBL.getVoBL(fkFormId);
                    fkEvidenceType = companyContext.getEvidenceTypeForVoBL(fkVoBL);
                    fkFormName = WSFormInfoSettings.getFormInfo(fkFormId).getTitle() + " " + fkFormId;
                    // For a collection the translation is taken from the target evidence's title,
                    // replacing the property's own translation read above.
                    final WSLangSetting langSettings = fkVoBL.getLanguageSettings("_title");
                    translationData = getTranslationDataFromLangSetting(langSettings);
                    final Dictionary fkPropsDictionary = fkVoBL.getBeanSetting().getAllPropertiesDictionary();
                    // fkPropertyName je, na rozdíl od jména kolekce, propertou.
                    fkPropertyName = ApiHelper.translateToEn(relationInfo.getFkPropName(), fkPropsDictionary);

                    fkEvidenceAccessible = voBL.getProject().hasReadPrivilege(fkFormId);
                }
            }

            PropertyDescriptor.PropertyType itemType = null;

            if (propertyType == PropertyDescriptor.PropertyType.array) {
                itemType = settings.getItemPropertyType();
            }

            String fkEvidencePath = (fkEvidenceType != null) ? ApiHelper.getEvidencePath(fkEvidenceType) : null;
            boolean isVisible = true;
            boolean isSortable = voBL.isSortableProperty(pn);
            boolean isHighlight = false;
            Integer width = null;

            PropertyDescriptor pd;
            Dictionary dictionary = voBL.getBeanSetting().getAllPropertiesDictionary();

            if (isDevelopDoc) {
                final List<LokCisDescriptor> possibleValues = listPossibleValuesIfCiselnik(voBL, bundle, settings, false);
                final List<LokCisDescriptor> importableValues = listPossibleValuesIfCiselnik(voBL, bundle, settings, true);
                // A property is writable only when the user may edit it, the importer accepts it
                // and the form allows editing; mandatory is then reported only for writable
                // properties.
                boolean isWritable = voBL.getProject().hasEditablePrivilege(formId, null, pn) && importedProperties.contains(pn)
                        && voBL.isPropertyOnFormEditable(formId, pn);
                boolean isOverwritable = isWritable;
                boolean isUpperCase = settings.isUpperCase();
                boolean isLowerCase = settings.isLowerCase();
                boolean mandatory = settings.isMandatory() && isWritable;
                // -1 in the validation settings means "no limit" and is reported as null; for
                // example maxLength -1 gives null, 40 gives 40.
                Integer maxLength = (settings.getMaxLength() != -1) ? settings.getMaxLength() : null;
                Integer minLength = (settings.getMinLength() != -1) ? settings.getMinLength() : null;
                Integer digits = (settings.getDigits() != -1) ? settings.getDigits() : null;
                Integer decimal = (settings.getDecimal() != -1) ? settings.getDecimal() : null;
                // The getter is called twice, once for the test and once for the value.
                Double minValue = (voBL.getValidationSettingsMinValue(settings) != -1) ? voBL.getValidationSettingsMinValue(settings) : null;
                Double maxValue = (voBL.getValidationSettingsMaxValue(settings) != -1) ? voBL.getValidationSettingsMaxValue(settings) : null;
                String mask = settings.getMask();
                String gdprType = getGpdrType(voBL, pn);

                final List<String> links = new ArrayList<>();
                if (settings.getLink() != null) {
                    links.add(settings.getLink());
                }
                pd = new PropertyDescriptorDeveloper(showToUser, ApiHelper.translateToEn(pn, dictionary), dbName,  translationData,
                                                     propertyType, itemType, isSortable, isVisible, width, isHighlight, isWritable,
                    isOverwritable, propsWithBL.contains(pn), possibleValues,
                        fkEvidenceType, fkFormName, fkPropertyName, fkEvidencePath, fkFormId, fkEvidenceAccessible,
                                mandatory, minLength, maxLength, digits, decimal, minValue,maxValue, mask,
                    idProperties.contains(pn), summaryProperties.contains(pn), detailProperties.contains(pn), expensiveProperties.contains(pn),
                                massUpdateableProperties.contains(pn), links, isUpperCase, isLowerCase, evidenceVariants, evidenceTypeVariants, gdprType);
                ((PropertyDescriptorDeveloper)pd).setImportableValues(importableValues);

            } else {
                pd = new PropertyDescriptor(showToUser, ApiHelper.translateToEn(pn, dictionary), translationData, propertyType,
                                                            itemType, fkEvidenceType, fkFormName, fkPropertyName, fkEvidencePath, fkFormId, fkEvidenceAccessible, isSortable, isVisible, width, isHighlight);
            }
            // The original name may be suppressed while its aliases are still listed.
            if (XmlAliases.shouldShowOriginalOf(voBL.getVoClass(), voBL.getModulKey(), pn)) {
                list.add(pd);
            }

            for (XmlAliases.Alias alias : XmlAliases.aliasesFor(voBL.getVoClass(), voBL.getModulKey(), pn)) {
                // Deprecated aliases are listed only when zahrnoutZastaraleAliasy is true.
                if (alias.isDeprecated() && !zahrnoutZastaraleAliasy) {
                    continue;
                }
                String aliasName = alias.getName();
                // An alias gets a copy of the original descriptor differing only in name, so
                // developer-only fields are kept when the original is a developer descriptor.
                PropertyDescriptor aliasPd = (pd instanceof PropertyDescriptorDeveloper)
                        ? aliasPropertyDescriptorDeveloper((PropertyDescriptorDeveloper) pd, aliasName, dbName)
                        : aliasPropertyDescriptor(pd, aliasName);
                list.add(aliasPd);
                // Each alias records the untranslated property name it stands for.
                aliasPd.setOriginalPropertyName(pn);
            }
        }
        return list;
    }


    private static WSBundle getBundleTitles(RequestArgs requestArgs, WSValueObjectBL voBL) {
        return WSBundle.getBundleTitles(requestArgs.getRequestContext().getUserContext().getLangCode(),
                voBL.getCurrentLegislationCountryCode(), voBL.getProject().getSettingTitles());
    }

    /**
     * Returns an empty TranslationData for a null setting; when a full title exists, it wins over
     * the short title for name, key and raw string, while title always holds the short one.
     */
    TranslationData getTranslationDataFromLangSetting(WSLangSetting langSetting) {
        TranslationData translationData = new TranslationData();

        if ( langSetting != null) {
            if (langSetting.getFullTitle() == null) {
                translationData.setName(langSetting.getTitle());
                translationData.setTranslationKey(langSetting.getTranslationKeyTitl());
                translationData.setTranslationRawString(langSetting.getTitle(false));
            } else {
                translationData.setName(langSetting.getFullTitle());
                translationData.setTranslationKey(langSetting.getTranslationKeyAbbr());
                translationData.setTranslationRawString(langSetting.getFullTitle(false));
            }
            translationData.setTitle(langSetting.getTitle());
        }
        return translationData;
    }

    public List<LokCisDescriptor> listPossibleValuesIfCiselnik(WSValueObjectBL voBL, WSBundle bundle, WSValSetting settings,
                                                               boolean onlyImportable) throws WSBusinessException {
        return listPossibleValuesIfCiselnik(voBL, bundle, settings, onlyImportable, true);
    }

    /**
     * Returns null, never an empty list, when the property has no localized code list, the list
     * has no name, or it reads no values, so callers must check for null.
     */
    public List<LokCisDescriptor> listPossibleValuesIfCiselnik(WSValueObjectBL voBL, WSBundle bundle, WSValSetting settings,
                                                               boolean onlyImportable, boolean translate) throws WSBusinessException {
        if (!settings.isLokCiselnik()) {
            return null;
        }
        String lokCiselnikName = voBL.getLokCiselnikName(settings.getName());
        if (StringUtils.isEmpty(lokCiselnikName)) {
            return null;
        }
        List<LokCisDescriptor> possibleValues = new ArrayList<LokCisDescriptor>();
        try {
            Dictionary dictionary = voBL.getBeanSetting().getLokCiselnikDictionary();
            List<WSLokCiselnik> ciselniky = (onlyImportable) ? voBL.readImportableLokCiselnikValues(settings.getName(), lokCiselnikName) : voBL.readLokCiselnikValuesForExportImport(settings.getName(), lokCiselnikName);
            for (WSLokCiselnik wSLokCiselnik : ciselniky) {
                String lokCisKod = ApiHelper.translateToEn(wSLokCiselnik.getKod(), dictionary);
                // Without a bundle each value gets an empty name and empty translation fields.
                final String name = (bundle != null) ? bundle.getTitle(7, lokCisKod, true) : "";
                String translationRawString = "";
                String translationKey = "";
                if (bundle != null && translate) {
                    WSLangSetting langSettings = bundle.getLangSetting(7, null, lokCisKod,false);
                    if (langSettings != null) {
                        translationRawString = langSettings.getTitle(false);
                        translationKey = langSettings.getTranslationKeyTitl();
                    }
                }
                possibleValues.add(new LokCisDescriptor(lokCisKod, name, translationKey, translationRawString));
            }
        } catch (WSDaoException ex) {
            String msg = voBL.getMessage("daoZaznamyLokCiselnikSeNepodariloNacist", "Záznamy pro lokalizovaný číselník (#%p) se nepodařilo načíst z datového zdroje.", new Object[]{lokCiselnikName});
            throw new WSBusinessRTException(msg, ex);
        }
        return possibleValues.isEmpty() ? null : possibleValues;
    }



    private PropertyDescriptor aliasPropertyDescriptor(PropertyDescriptor pd, String aliasName) {
        return new PropertyDescriptor(pd.getShowToUser(), aliasName, pd.getTranslationData(),
                pd.getType(), pd.getItemType(), pd.getFkEvidenceType(), pd.getFkName(),
                pd.getFkPropertyName(),
                pd.getFkEvidencePath(), pd.getFkFormId(), pd.getFkEvidenceAccessible(),
                pd.getIsSortable(), pd.getIsVisible(), pd.getWidth(), pd.getIsHighlight());
    }

    private PropertyDescriptor aliasPropertyDescriptorDeveloper(PropertyDescriptorDeveloper pd, String aliasName, String dbName) {
        PropertyDescriptorDeveloper descriptor = new PropertyDescriptorDeveloper(pd.getShowToUser(), aliasName,
                dbName, pd.getTranslationData(), pd.getType(), pd.getItemType(), pd.getIsSortable(), pd.getIsVisible(),
                pd.getWidth(), pd.getIsHighlight(), pd.getIsWritable(), pd.getIsOverWritable(),
                pd.getHasBusinessLogic(), pd.getPossibleValues(), pd.getFkEvidenceType(), pd.getFkName(), pd.getFkPropertyName(), pd.getFkEvidencePath(),
                pd.getFkFormId(), pd.getFkEvidenceAccessible(), pd.getMandatory(), pd.getMinLength(), pd.getMaxLength(), pd.getDigits(),
                pd.getDecimal(), pd.getMinValue(), pd.getMaxValue(), pd.getMask(), pd.isInId(), pd.isInSummary(),
                pd.isInDetail(), pd.isInExpensive(), pd.isInMassUpdateable(), pd.getLinks(), pd.getIsUpperCase(), pd.getIsLowerCase(),
                pd.getEvidenceVariants(), pd.getEvidenceTypeVariants(), pd.getGdprType());
       descriptor.setImportableValues(pd.getImportableValues());
       return descriptor;
    }

    /**
     * Returns the GDPR field type name, or null when the bean is not UcelableBL or the property is
     * not restricted; assumes every restricted type is a GdprFieldType.
     */
    private String getGpdrType(WSValueObjectBL voBL, String pn) {
        String gdprFieldType = null;
        if (voBL instanceof UcelableBL) {
            Map<String, FieldType> gdprFields = ((UcelableBL)voBL).getGdprRestrictedFields();
            FieldType type = gdprFields.get(pn);
            if (type != null) gdprFieldType = ((GdprFieldType)type).name();
        }
        return gdprFieldType;
    }


    protected Set<String> getCollectionPropertyNames(RequestArgs requestArgs) {
        return new HashSet<>();
    }

    /**
     * Derives a property name from a method name, e.g. "postValNazev" gives "nazev"; replace
     * removes every occurrence of the prefix, not only the leading one.
     */
    private static void addPropName(Method fromMethod, Set<String> toPropNames, String methodNamePrefix) {
        String methodName = fromMethod.getName();
        if (methodName.startsWith(methodNamePrefix)) {
            toPropNames.add(StringUtils.uncapitalize(methodName.replace(methodNamePrefix, "")));
        }
    }

    /**
     * Získá seznam jmen proměnných, které mají přiřazenou nějakou business logiku pro zobrazení jeho hodnoty.
     * @param voBL seznam bude získán pro VO, ze kterého byl @param voBL vytvořen
     */
    public static Set<String> getPropsWithBL(WSValueObjectBL voBL, EvidenceType evidenceType) {
        // Business logic is looked up on the master form of the evidence type, so views and
        // sub-forms report the same properties as their master.
        WSValueObjectBL voBLForLoading = voBL;
        int masterFormIdForEvidenceType = EvidenceTypeMapping.getMasterFormIdForEvidenceType(evidenceType);
        if (voBL.getFormInfo().getId() != masterFormIdForEvidenceType ) {
            voBLForLoading = voBL.getVoBL(masterFormIdForEvidenceType);
        }
        Set<String> propsWithBL = new HashSet<String>();
        // Public methods named postVal* and accessor methods named propertyChange* mark properties
        // with business logic; inherited public methods count too.
        for (Method method : voBLForLoading.getClass().getMethods()) {
            addPropName(method, propsWithBL, "postVal");
        }
        for (Method method : voBLForLoading.createAccessor().getClass().getMethods()) {
            addPropName(method, propsWithBL, "propertyChange");
        }
        return propsWithBL;
    }

    public Dictionary getDictionary(RequestArgs requestArgs) {
        XmlExporter xmlExporter = ExporterFactory.createXmlExporter(formId, getProject(requestArgs.getRequestContext()), null);
        WSValueObjectBL voBL = getVoBL(requestArgs.getRequestContext()).getVoBL(xmlExporter.getFormId());

        // Unknown texts are silently ignored instead of raising, so lookups of unmapped names do
        // not fail.
        Dictionary dictionary = new Dictionary() {
            @Override
            protected void throwUnknownTextException(final String translatedText) {

            }
        };
        dictionary.insertAll(voBL.getBeanSetting().getAllPropertiesDictionary());
        // Code-list entries are added after property names; a clash between the two is resolved by
        // insertAll.
        dictionary.insertAll(voBL.getBeanSetting().getLokCiselnikDictionary());
        return dictionary;
    }


}
