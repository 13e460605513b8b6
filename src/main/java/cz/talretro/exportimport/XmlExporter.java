/*
 * Writes the records of one form to a DataWriter as a root object with attributes, holding an
 * array named after the evidence path with one object per record. setValues drives the document,
 * and exportValueObject builds each record's property list through getExportedPropertiesList. Each
 * entry is then written as a nested item set, a reference, a label list or a plain value, followed
 * by attachments and relations. Nested sets, expanded references and attachments use child
 * exporters from createSetXmlExporter, which copy these settings and narrow a custom detail to the
 * relation's part. Settings are mutable fields set before setValues; writeCommentary is cleared
 * after the first record, so title comments appear once per document.
 */
package cz.talretro.exportimport;

import cz.talretro.WSProject;
import cz.talretro.api.CustomDetail;
import cz.talretro.api.DataType;
import cz.talretro.api.EditInfo;
import cz.talretro.api.Evidence;
import cz.talretro.api.EvidenceType;
import cz.talretro.api.ListParameters.AddonInfo;
import cz.talretro.api.ListParameters.Info;
import cz.talretro.api.ListParameters.InfoMode;
import cz.talretro.config.WSValSetting;
import cz.talretro.dao.query.WSOrder;
import cz.talretro.service.EvidenceTypeMapping;
import cz.talretro.service.WSBeanAccessibility;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSFormInfo;
import cz.talretro.service.WSFormInfoSettings;
import cz.talretro.service.WSValueObjectBL;
import cz.talretro.service.impl.WSValueObjectBLImpl;
import cz.talretro.stapler.export.DataWriter;
import cz.talretro.stapler.export.IncludePathMatcherImpl;
import cz.talretro.stapler.export.XmlExportUrlResolver;
import cz.talretro.vo.WSKodable;
import cz.talretro.vo.WSModulable;
import cz.talretro.vo.WSRelation;
import cz.talretro.vo.WSValueObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Zapisuje zaznamy evidence pres {@link DataWriter} (XML, JSON, CSV): koren
 * {@value IncludePathMatcherImpl#ROOT}, v nem zaznamy pod jmenem evidence (jeji cestou), v zaznamu
 * {@code id} a vlastnosti podle urovne detailu, odkazy na jine zaznamy jako {@code code:KOD} (nebo
 * id) s atributem {@code ref}, kolekce polozek a relace. {@link XmlImporter} cte stejny tvar zpet.
 */
public class XmlExporter {

    private static final Logger LOG = LoggerFactory.getLogger(XmlExporter.class);

    /** Vlastnost s id zaznamu. */
    public static final String ID = "id";
    /** Vlastnost s kodem zaznamu. */
    public static final String KOD = "kod";
    /** Predpona odkazu kodem. */
    public static final String CODE_PREFIX = "code:";
    /** Vlastnost se stitky zaznamu. */
    static final String STITKY = "stitky";

    private final int formId;
    private final WSProject project;
    private final RelationHandler relationHandler;

    /**
     * Stays null until setValues picks a default (full for a detail, summary for a list), and
     * keeps that value for later calls.
     */
    private Info info;
    /**
     * Selection of properties and nested relations, used only while info is custom; child
     * exporters receive the part stored under a relation's name.
     */
    private CustomDetail customDetail;
    private DataType dataType;
    private InfoMode mode;
    private Set<String> matchExtIds;
    private String exportStitkyGroup;
    private boolean exportAsGui;
    private boolean accessAttribs;
    private boolean useInternalIds;
    private boolean stitkyAsIds;
    private boolean exportSettings;
    private boolean noExtIds;
    private boolean noTmpIds;
    private boolean noIds;
    private boolean exportPolozkyEvenIfBezPolozek;
    /**
     * When set, replaces the element name taken from the evidence type for the array and for every
     * record written by this exporter.
     */
    private String rubyModeEvidenceName;
    private Set<AddonInfo> addonInfo = new HashSet<>();
    private Integer rowCount;
    private Long globalVersion;
    /**
     * Starts true; setValues clears it in dry run and after the first record, so property titles
     * are written as comments only once.
     */
    private boolean writeCommentary = true;
    /**
     * Written inside every record exported by this exporter; child exporters never copy it, so
     * nested records get no attachments.
     */
    private List<WSValueObject> attachments;
    private List<?> actions;

    /**
     * @param formId formular evidence
     * @param project projekt uzivatele
     * @param relationHandler relace zapisovane ke kazdemu zaznamu; null bez relaci
     */
    public XmlExporter(int formId, WSProject project, RelationHandler relationHandler) {
        this.formId = formId;
        this.project = project;
        this.relationHandler = relationHandler;
    }

    public int getFormId() {
        return formId;
    }

    /**
     * @return jmeno elementu zaznamu evidence: cesta jejiho typu evidence, jinak kod formulare
     */
    public String getBeanTagName(WSValueObjectBL<?> bl) {
        EvidenceType evidenceType = EvidenceTypeMapping.getEvidenceTypeForVoBL(bl);
        // Example: a form mapped to an evidence type writes its records under that type's path; an
        // unmapped form falls back to its form code.
        return evidenceType != null ? evidenceType.getPath() : bl.getFormInfo().getCode();
    }

    /**
     * @return exporter kolekce zaznamu evidence {@code voBL} se stejnym nastavenim
     */
    public XmlExporter createSetXmlExporter(WSValueObjectBL<?> voBL) {
        // The child gets no relation handler, so records written through it carry no relations.
        XmlExporter exporter = new XmlExporter(voBL.getFormInfo().getId(), project, null);
        // With no possible names a parent custom detail is never matched, so a custom parent
        // yields a summary child.
        exporter.updateSettingFromExporter(voBL, this, new String[0]);
        return exporter;
    }

    /**
     * Prevezme nastaveni exporteru nadrizeneho zaznamu; vybrane vlastnosti relace (custom detail)
     * hleda pod prvnim z {@code possibleNames}, ktery v nem je.
     */
    public void updateSettingFromExporter(WSValueObjectBL<?> voBL, XmlExporter orig, String[] possibleNames) {
        this.info = orig.info;
        // Cleared first so a detail from an earlier update cannot survive when no name matches
        // below.
        this.customDetail = null;
        this.dataType = orig.dataType;
        this.mode = orig.mode;
        this.matchExtIds = orig.matchExtIds;
        this.exportStitkyGroup = orig.exportStitkyGroup;
        this.exportAsGui = orig.exportAsGui;
        this.accessAttribs = orig.accessAttribs;
        this.useInternalIds = orig.useInternalIds;
        this.stitkyAsIds = orig.stitkyAsIds;
        this.exportSettings = orig.exportSettings;
        this.noExtIds = orig.noExtIds;
        this.noTmpIds = orig.noTmpIds;
        this.noIds = orig.noIds;
        // Copied so that adding addon info to the child does not change the parent's set.
        this.addonInfo = new HashSet<>(orig.addonInfo);
        this.writeCommentary = orig.writeCommentary;
        // Trace: the parent's custom detail has relation "polozky" and possibleNames is ["x",
        // "polozky"]; "x" misses, "polozky" hits, and the child switches to custom with that
        // sub-detail. If no name matches and the parent was custom, the child drops to summary,
        // because the parent's selection names properties of another form.
        if (orig.customDetail != null) {
            for (String name : possibleNames) {
                CustomDetail cd = orig.customDetail.relations.get(name);
                if (cd != null) {
                    this.customDetail = cd;
                    this.info = Info.custom;
                    return;
                }
            }
            if (orig.info == Info.custom) {
                this.info = Info.summary;
            }
        }
    }

    /**
     * @return pridavne informace; mnozinu lze menit
     */
    public Set<AddonInfo> getAddonInfo() {
        return addonInfo;
    }

    public void setAddonInfo(Set<AddonInfo> addonInfo) {
        // The given set is copied, so later changes by the caller do not reach this exporter.
        this.addonInfo = new HashSet<>(addonInfo);
    }

    /**
     * @return vychozi razeni evidence: podle kodu, kdyz ho zaznamy maji, jinak podle id
     */
    public WSOrder[] getDefaultOrders() {
        WSFormInfo fi = WSFormInfoSettings.getFormInfo(formId);
        // The value class is loaded by name to test whether its records carry a code.
        if (fi != null && fi.getVoClassName() != null) {
            try {
                if (WSKodable.class.isAssignableFrom(Class.forName(fi.getVoClassName()))) {
                    return new WSOrder[] {WSOrder.asc(KOD)};
                }
            } catch (ClassNotFoundException e) {
                // A missing class is only logged, and ordering falls back to id.
                LOG.warn("Trida {} formulare {} neni", fi.getVoClassName(), formId);
            }
        }
        return new WSOrder[] {WSOrder.asc(ID)};
    }

    /**
     * Jmena vlastnosti zapisovanych na urovni {@code info}.
     *
     * @param withIds zda seznam obsahuje {@code id} (nezapisuji-li se id, nikdy)
     * @param withSets zda seznam obsahuje i kolekce zapisovane se zaznamem (polozky)
     */
    public List<String> getExportedPropertiesList(Info info, WSValueObjectBL<?> voBL, boolean withIds, boolean withSets) {
        Set<String> props = new LinkedHashSet<>();
        // A null level is treated as full.
        Info level = info != null ? info : Info.full;
        // Levels other than id, summary and custom, such as full and all, take every active
        // property through the default branch.
        switch (level) {
            case id:
                props.add(ID);
                if (voBL.isActiveProperty(KOD)) {
                    props.add(KOD);
                }
                break;
            case summary:
                props.add(ID);
                props.addAll(List.of(voBL.getVisibleProperties()));
                break;
            case custom:
                props.add(ID);
                // Only custom properties active on this form are kept; without a custom detail,
                // custom behaves like full.
                if (customDetail != null) {
                    for (String p : customDetail.properties) {
                        if (voBL.isActiveProperty(p)) {
                            props.add(p);
                        }
                    }
                    break;
                }
                props.addAll(List.of(voBL.getActivePropertiesNames()));
                break;
            default:
                props.addAll(List.of(voBL.getActivePropertiesNames()));
        }
        // Properties restricted by the bean setting are dropped at every level except all.
        if (level != Info.all) {
            props.removeAll(voBL.getBeanSetting().getCxRestrictedProperties());
        }
        // id is removed from the set and re-added only at the front, so when it appears it is
        // always first. Example: summary with visible properties kod, nazev gives [id, kod, nazev]
        // with withIds, and [kod, nazev] when noIds is set.
        props.remove(ID);
        List<String> result = new ArrayList<>();
        if (withIds && !noIds) {
            result.add(ID);
        }
        result.addAll(props);
        if (withSets) {
            // Collection names are appended after the plain properties, so records write their
            // scalar values before nested item sets.
            modifyExportedPropertiesList(result, level, voBL);
        }
        return result;
    }

    /**
     * Totez co {@link #getExportedPropertiesList(Info, WSValueObjectBL, boolean, boolean)} bez
     * kolekci.
     */
    public List<String> getExportedPropertiesList(Info info, WSValueObjectBL<?> voBL, boolean withIds) {
        return getExportedPropertiesList(info, voBL, withIds, false);
    }

    /**
     * @return vlastnosti pro tabulku (jeden sloupec na vlastnost, bez kolekci)
     */
    public List<String> getFlatExportedPropertiesList(Info info, WSValueObjectBL<?> voBL) {
        return getExportedPropertiesList(info != null ? info : this.info, voBL, true, false);
    }

    /**
     * Prida kolekce zaznamu (polozky), ktere se zapisuji primo v zaznamu: pri pridavne informaci
     * {@code items} nebo {@code all}, u vlastniho vyberu jen vybrane.
     */
    public void modifyExportedPropertiesList(List<String> props, Info info, WSValueObjectBL<?> voBL) {
        // Sets are listed only when the addon info asks for items or all, and never at the id
        // level.
        if (info == Info.id || !(addonInfo.contains(AddonInfo.items) || addonInfo.contains(AddonInfo.all))) {
            return;
        }
        for (WSRelation relation : voBL.getVisibleRelations()) {
            String name = relation.getCollectionName();
            // Relations without a collection name are skipped, as are names already present, so no
            // set is added twice.
            if (name == null || props.contains(name)) {
                continue;
            }
            // A custom detail limits sets to the relations it names; custom without a detail lists
            // them all.
            if (info == Info.custom && customDetail != null && !customDetail.relations.containsKey(name)) {
                continue;
            }
            props.add(name);
        }
    }

    /**
     * @return business logika zaznamu kolekce {@code setName}; null, kdyz evidence takovou kolekci
     *         nema
     */
    public WSValueObjectBLImpl<?> getVoBLForSet(String setName, WSValueObjectBL<?> voBL) {
        for (WSRelation relation : voBL.getVisibleRelations()) {
            // The first visible relation with this collection name wins; its form id selects the
            // business logic.
            if (setName.equals(relation.getCollectionName())) {
                return (WSValueObjectBLImpl<?>) voBL.getVoBL(relation.getFormId());
            }
        }
        return null;
    }

    /**
     * Zapise dokument: koren (ne pri zkusebnim importu, kdy je zaznam uz ve vysledku importu) a v nem
     * zaznamy.
     *
     * @param isDetail zda jde o detail jednoho zaznamu (vychozi uroven je pak {@code full})
     */
    public void setValues(WSValueObjectBL<?> logika, DataWriter writer, Iterator<? extends WSValueObject> data,
            boolean isDetail) throws WSBusinessException {
        // The default chosen here is stored in the field, so a second call keeps the first call's
        // level.
        if (info == null) {
            info = isDetail ? Info.full : Info.summary;
        }
        if (mode == InfoMode.dry_run) {
            // A dry run writes neither comments nor the root element.
            writeCommentary = false;
        }
        try {
            boolean root = mode != InfoMode.dry_run;
            if (root) {
                writer.startObject(IncludePathMatcherImpl.ROOT);
                // Row count and global version go on the root only; both stay null unless their
                // setters were called.
                writer.writeAttribute("rowCount", rowCount);
                writer.writeAttribute("globalVersion", globalVersion);
            }
            // Records go into one array named after the evidence, or after the request's evidence
            // name when that is set.
            writer.startArray(null, rubyModeEvidenceName != null ? rubyModeEvidenceName : getBeanTagName(logika));
            while (data.hasNext()) {
                exportValueObject(writer, data.next(), logika);
                // Cleared after the first record, so only the first one carries property title
                // comments.
                writeCommentary = false;
            }
            writer.endArray();
            if (root) {
                writer.endObject();
            }
        } catch (IOException e) {
            // Writer failures reach callers as a business exception.
            throw new WSBusinessException(e);
        }
    }

    /**
     * Zapise jeden zaznam: element evidence, id, vlastnosti, kolekce polozek a relace.
     */
    public void exportValueObject(DataWriter writer, WSValueObject vo, WSValueObjectBL<?> voBL)
            throws IOException, WSBusinessException {
        String tag = rubyModeEvidenceName != null ? rubyModeEvidenceName : getBeanTagName(voBL);
        writer.startObject(tag);
        Set<String> exportedSets = new HashSet<>();
        // The list includes ids and, depending on addon info, collection names; these are told
        // apart by the relation names gathered below.
        List<String> props = getExportedPropertiesList(info, voBL, true, true);
        Set<String> sets = new HashSet<>();
        for (WSRelation relation : voBL.getVisibleRelations()) {
            sets.add(relation.getCollectionName());
        }
        for (String prop : props) {
            // A name matching a visible relation's collection is written as a nested array of
            // records, not as a value.
            if (sets.contains(prop)) {
                writeSet(writer, vo, voBL, prop);
                exportedSets.add(prop);
                continue;
            }
            // Each non-id property is preceded by its title as a comment while commentary is on.
            if (writeCommentary && !ID.equals(prop)) {
                writer.comment(voBL.getPropertyTitle(prop));
            }
            writeProperty(writer, voBL, prop, value(voBL, vo, prop));
        }
        if (attachments != null && !attachments.isEmpty()) {
            // Attachments go into an array named after the first alias path of the attachment
            // evidence type, each one written at full level by an exporter made for the attachment
            // form.
            writer.startArray(EvidenceType.PRILOHA.getAliasPaths()[0], null);
            for (WSValueObject attachment : attachments) {
                WSValueObjectBL<?> attBL = voBL.getVoBL(EvidenceTypeMapping.getMasterFormIdForEvidenceType(EvidenceType.PRILOHA));
                XmlExporter attExporter = createSetXmlExporter(attBL);
                attExporter.info = Info.full;
                attExporter.exportValueObject(writer, attachment, attBL);
            }
            writer.endArray();
        }
        if (relationHandler != null) {
            // The handler receives the names of the sets already written as items alongside the
            // record and this exporter, and each relation it returns is written after the
            // properties.
            for (Evidence relation : relationHandler.getRelations(this, voBL, vo, exportedSets)) {
                relationHandler.write(this, project, writer, vo, relation);
            }
        }
        writer.endObject();
    }

    private void writeSet(DataWriter writer, WSValueObject vo, WSValueObjectBL<?> voBL, String setName)
            throws IOException, WSBusinessException {
        WSValueObjectBL<?> setBL = getVoBLForSet(setName, voBL);
        Object value = value(voBL, vo, setName);
        // The array element is written even when the value is not a collection or the set's form
        // is unknown; it is then empty.
        writer.startArray(setName, null);
        if (value instanceof Collection && setBL != null) {
            XmlExporter setExporter = createSetXmlExporter(setBL);
            // Settings are taken again with the names XmlAliases gives for this set, so a custom
            // detail stored under any of them is found.
            setExporter.updateSettingFromExporter(setBL, this, XmlAliases.collectNamesFor(vo, setName));
            // Items of a set written at summary level are raised to full; custom and id levels are
            // kept.
            if (setExporter.info == Info.summary) {
                setExporter.info = Info.full;
            }
            for (Object item : (Collection<?>) value) {
                setExporter.exportValueObject(writer, (WSValueObject) item, setBL);
            }
        }
        writer.endArray();
    }

    private void writeProperty(DataWriter writer, WSValueObjectBL<?> voBL, String prop, Object value)
            throws IOException, WSBusinessException {
        if (value instanceof WSValueObject) {
            WSValueObject ref = (WSValueObject) value;
            int fkFormId = voBL.getFkPropertyFormId(prop);
            // When the writer's include paths select this property, the referenced record is
            // expanded into a nested object of its summary properties, each written through the
            // same rules, so deeper references are handled recursively.
            if (fkFormId > 0 && writer.isIncluded(prop)) {
                WSValueObjectBL<?> fkBL = voBL.getVoBL(fkFormId);
                XmlExporter refExporter = createSetXmlExporter(fkBL);
                refExporter.info = Info.summary;
                writer.startObject(prop);
                for (String p : refExporter.getExportedPropertiesList(Info.summary, fkBL, true, false)) {
                    refExporter.writeProperty(writer, fkBL, p, value(fkBL, ref, p));
                }
                writer.endObject();
                return;
            }
            Map<String, Object> attrs = new LinkedHashMap<>();
            XmlExportUrlResolver resolver = writer.getUrlResolver();
            // A record that knows its module may map to a more specific form than the foreign key;
            // that form, when found, is used for the detail URL.
            int refFormId = ref instanceof WSModulable
                    ? WSValueObjectBLImpl.getPotentiallyWrongFormId(ref.getVoClass(), ((WSModulable) ref).getModul()) : -1;
            // The ref attribute needs both a URL resolver on the writer and a known foreign-key
            // form.
            if (resolver != null && fkFormId > 0) {
                attrs.put("ref", resolver.getDetailUrl(refFormId > 0 ? refFormId : fkFormId, ref));
            }
            if (exportAsGui) {
                attrs.put("showAs", showAs(ref));
            }
            // The reference text is code:KOD or an id, as built by reference.
            writer.value(prop, reference(ref), attrs);
        } else if (value instanceof Collection) {
            // Among collection values only the labels property is written, as one comma-separated
            // string; other collections produce no output here.
            if (STITKY.equals(prop)) {
                List<String> labels = new ArrayList<>();
                for (Object o : (Collection<?>) value) {
                    // Example: two labels with codes A and B give "A, B"; with stitkyAsIds their
                    // ids are joined instead. Non-record entries are written with String.valueOf.
                    labels.add(o instanceof WSValueObject ? (stitkyAsIds ? String.valueOf(((WSValueObject) o).getId())
                            : showAs((WSValueObject) o)) : String.valueOf(o));
                }
                writer.value(prop, String.join(", ", labels));
            }
        } else {
            writer.value(prop, toExportValue(value));
        }
    }

    /**
     * @return hodnota vlastnosti zaznamu; u obecne business logiky pres jeji pristup k mapovanym
     *         vlastnostem (i bez getteru)
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static Object value(WSValueObjectBL<?> voBL, WSValueObject vo, String prop) {
        // id is read directly rather than through property access.
        if (ID.equals(prop)) {
            return vo.getId();
        }
        if (voBL instanceof WSValueObjectBLImpl) {
            // The generic business logic reads through its own accessor, so mapped properties
            // without a getter are reachable too.
            return ((WSValueObjectBLImpl.VoAccessor) voBL.createAccessor()).getValue(vo, prop);
        }
        return vo.getValue(prop);
    }

    /**
     * @return odkaz na zaznam: {@code code:KOD}, nebo id (zaznam bez kodu, interni id)
     */
    String reference(WSValueObject ref) {
        // Example: a record with kod "X1" gives "code:X1"; with useInternalIds, a null kod or a
        // record without a code, its id, such as "42", is given instead.
        if (!useInternalIds && ref instanceof WSKodable && ((WSKodable) ref).getKod() != null) {
            return CODE_PREFIX + ((WSKodable) ref).getKod();
        }
        return String.valueOf(ref.getId());
    }

    private static String showAs(WSValueObject ref) {
        // Unlike reference, the code is shown without the code: prefix.
        if (ref instanceof WSKodable && ((WSKodable) ref).getKod() != null) {
            return ((WSKodable) ref).getKod();
        }
        return String.valueOf(ref.getId());
    }

    private static Object toExportValue(Object value) {
        // Enums are written by name, which the importer reads back with Enum.valueOf.
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        if (value instanceof byte[]) {
            // Binary values become Base64 text, decoded again by the importer.
            return Base64.getEncoder().encodeToString((byte[]) value);
        }
        if (value instanceof Object[]) {
            // Object arrays are joined with ", "; other values pass through unchanged for the
            // writer to format.
            return Arrays.stream((Object[]) value).map(String::valueOf).collect(Collectors.joining(", "));
        }
        return value;
    }

    /**
     * @return hodnota vlastnosti pro jednu bunku tabulky: odkaz jako kod (nebo id), ostatni
     *         hodnota sama
     */
    public Object getFlatPropValue(WSValueObject vo, String propName, WSValueObjectBL<?> voBL) {
        Object value = value(voBL, vo, propName);
        // A reference becomes one cell holding its code or id.
        if (value instanceof WSValueObject) {
            return showAs((WSValueObject) value);
        }
        if (value instanceof Collection) {
            // Collections do not fit in a single cell, so they yield null.
            return null;
        }
        return toExportValue(value);
    }

    /**
     * @return informace pro formular zaznamu o vlastnosti: u upravitelneho odkazu zaznamy, na
     *         ktere muze ukazovat; null pro ostatni vlastnosti
     */
    public EditInfo fillInEditInfo(String propertyName, WSBeanAccessibility accessibility, WSValSetting valSetting,
            WSValueObjectBL<?> voBl, WSValueObject valueObject, Object propertyValue) throws WSBusinessException {
        // Only relation-type values the user may edit on this form get edit info.
        if (valSetting.getTypeId() != WSValSetting.TYPE_RELATION
                || !project.hasEditablePrivilege(formId, valueObject, propertyName)) {
            return null;
        }
        int fkFormId = voBl.getFkPropertyFormId(propertyName);
        if (fkFormId <= 0) {
            return null;
        }
        EditInfo editInfo = new EditInfo();
        // All records of the target form are read as the possible values.
        editInfo.setPossibleValues(voBl.getVoBL(fkFormId).readAll());
        return editInfo;
    }

    /**
     * Zapise komentar, ze jmeno je zastarale.
     *
     * @param newName jmeno, ktere se ma pouzivat
     * @param relation zda jde o relaci (jinak vlastnost)
     * @param oldName zastarale jmeno; null, kdyz nasleduje pod puvodnim jmenem
     */
    public void writeDeprecationComment(DataWriter writer, String newName, boolean relation, String oldName)
            throws IOException {
        String what = relation ? "Relace" : "Vlastnost";
        // Example: relation true, oldName "items", newName "polozky" gives " Relace 'items' je
        // zastaralá, použijte 'polozky'. "; with a null oldName the quoted old name is left out.
        writer.comment(" " + what + (oldName != null ? " '" + oldName + "'" : "")
                + " je zastaralá, použijte '" + newName + "'. ");
    }

    public boolean getWriteCommentary() {
        return writeCommentary;
    }

    /**
     * @return zda psat komentare i k zaznamum relace evidence {@code voBL} (jen u prvniho zaznamu
     *         dokumentu)
     */
    public boolean getWriteCommentary(WSValueObjectBL<?> voBL) {
        // Also false in dry run, even if commentary was switched on again after setValues.
        return writeCommentary && mode != InfoMode.dry_run;
    }

    public void setWriteCommentary(boolean writeCommentary) {
        this.writeCommentary = writeCommentary;
    }

    public CustomDetail getCustomDetail() {
        return customDetail;
    }

    public void setCustomDetail(CustomDetail customDetail) {
        this.customDetail = customDetail;
    }

    public boolean getAccessAttribs() {
        return accessAttribs;
    }

    public void setAccessAttribs(Boolean accessAttribs) {
        // Null is taken as false.
        this.accessAttribs = Boolean.TRUE.equals(accessAttribs);
    }

    public void setInfo(Info info) {
        this.info = info;
    }

    public void setDataType(DataType dataType) {
        this.dataType = dataType;
    }

    public void setMode(InfoMode mode) {
        this.mode = mode;
    }

    public void setMatchExtIds(Set<String> matchExtIds) {
        this.matchExtIds = matchExtIds;
    }

    public void setExportStitkyGroup(String exportStitkyGroup) {
        this.exportStitkyGroup = exportStitkyGroup;
    }

    public void setExportAsGui(Boolean exportAsGui) {
        this.exportAsGui = Boolean.TRUE.equals(exportAsGui);
    }

    public void setUseInternalIds(boolean useInternalIds) {
        this.useInternalIds = useInternalIds;
    }

    public void setStitkyAsIds(boolean stitkyAsIds) {
        this.stitkyAsIds = stitkyAsIds;
    }

    public void setExportSettings(boolean exportSettings) {
        this.exportSettings = exportSettings;
    }

    public void setNoExtIds(boolean noExtIds) {
        this.noExtIds = noExtIds;
    }

    public void setNoTmpIds(boolean noTmpIds) {
        this.noTmpIds = noTmpIds;
    }

    public void setNoIds(boolean noIds) {
        this.noIds = noIds;
    }

    public void setExportPolozkyEvenIfBezPolozek(boolean exportPolozkyEvenIfBezPolozek) {
        this.exportPolozkyEvenIfBezPolozek = exportPolozkyEvenIfBezPolozek;
    }

    /**
     * @param evidenceName jmeno evidence z pozadavku; zaznamy se zapisuji pod nim
     */
    public void setRubyModeEvidenceName(String evidenceName) {
        this.rubyModeEvidenceName = evidenceName;
    }

    public void setRowCount(Integer rowCount) {
        this.rowCount = rowCount;
    }

    /**
     * Stored boxed, so the root attribute stays null until this is called.
     */
    public void setGlobalVersion(long globalVersion) {
        this.globalVersion = globalVersion;
    }

    public void setAttachments(List<WSValueObject> attachments) {
        this.attachments = attachments;
    }

    public void setActions(List<?> actions) {
        this.actions = actions;
    }
}
