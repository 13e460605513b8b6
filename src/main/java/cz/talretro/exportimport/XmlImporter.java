/*
 * Reads records as XmlNode trees and stores them through the form's business logic. importRecord
 * finds the target from id children (a number or code:KOD) or creates a new record seeded with the
 * kod from a code: id. It maps each child element to a property, following aliases, converts its
 * text to the property's type and saves the record. Collection elements are imported after the
 * parent is saved, by cached child importers that point each item's foreign key at the parent.
 * Errors collect in the shared ImportResult and stop the current record and its remaining items;
 * unknown properties only add warnings. XmlNode.read builds the trees from a StAX reader.
 */
package cz.talretro.exportimport;

import cz.talretro.api.ImportResult;
import cz.talretro.api.ImportResultMessage;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSValidationException;
import cz.talretro.service.WSValueObjectBL;
import cz.talretro.service.impl.WSValueObjectBLImpl;
import cz.talretro.service.importer.actions.FindObjectLikeImport;
import cz.talretro.vo.WSKodable;
import cz.talretro.vo.WSRelation;
import cz.talretro.vo.WSValueObject;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cte zaznamy evidence ve tvaru, ktery zapisuje {@link XmlExporter}: element zaznamu s {@code id}
 * (cislo, {@code code:KOD}) a vlastnostmi, odkazy jako identifikatory, kolekce polozek jako
 * seznam zaznamu. Zaznam s nalezenym id nebo kodem zmeni, jinak vytvori novy. Kazdy ulozeny zaznam
 * ohlasi kontextu importu.
 *
 * @param <T> typ importovanych zaznamu
 */
public class XmlImporter<T extends WSValueObject> {

    private static final Logger LOG = LoggerFactory.getLogger(XmlImporter.class);

    private final WSValueObjectBLImpl<T> voBL;
    private final ImportContext ctx;
    /**
     * True for importers of nested items; they treat relation elements as ordinary properties and
     * import no further collections.
     */
    private final boolean set;
    private final boolean transactional;
    /**
     * One child importer per collection name, reused across parent records until dispose.
     */
    private final Map<String, XmlImporter<?>> setImporters = new HashMap<>();
    private boolean dryRunImport;
    /**
     * Overwritten by each importRecord call on this importer; nested items update their own
     * importer's field.
     */
    private boolean lastCreated;
    private boolean stitkyAsIds;
    private boolean importAsGui;
    private Map<String, String> xmlArgs = Collections.emptyMap();

    /**
     * @param voBL business logika evidence
     * @param ctx kontext importu
     * @param set zda jde o import kolekce zaznamu vnorenych v jinem zaznamu (ten uz dalsi kolekce
     *            nevnoruje)
     * @param transactional zda se ma kazdy zaznam importovat ve vlastni transakci
     */
    public XmlImporter(WSValueObjectBLImpl<T> voBL, ImportContext ctx, boolean set, boolean transactional) {
        this.voBL = voBL;
        this.ctx = ctx;
        this.set = set;
        this.transactional = transactional;
    }

    public WSValueObjectBL<T> getVoBL() {
        return voBL;
    }

    public void setDryRunImport(boolean dryRunImport) {
        this.dryRunImport = dryRunImport;
    }

    public boolean isDryRunImport() {
        return dryRunImport;
    }

    /**
     * @return zda posledni importovany zaznam byl novy
     */
    public boolean isLastCreated() {
        return lastCreated;
    }

    /**
     * @return zda import bezi v transakci, ktera se pri chybe nebo zkusebnim behu vrati
     */
    public boolean isTransactional() {
        return transactional;
    }

    public void setStitkyAsIds(boolean stitkyAsIds) {
        this.stitkyAsIds = stitkyAsIds;
    }

    public void setImportAsGui(Boolean importAsGui) {
        this.importAsGui = Boolean.TRUE.equals(importAsGui);
    }

    /**
     * @param xmlArgs argumenty pozadavku (pro XSLT a importery evidenci); null pro zadne
     */
    public void setXmlArgs(Map<String, String> xmlArgs) {
        this.xmlArgs = xmlArgs != null ? xmlArgs : Collections.emptyMap();
    }

    /**
     * @return jmeno elementu zaznamu evidence
     */
    public String getBeanTagName() {
        // A throwaway exporter without relations is built only to reuse its element naming, so
        // import and export agree on names.
        return new XmlExporter(voBL.getFormInfo().getId(), voBL.getProject(), null).getBeanTagName(voBL);
    }

    /**
     * @return zaznam podle identifikatoru ({@code code:KOD}, id); null, kdyz neni
     */
    public T getValueObject(String identifier) throws WSBusinessException {
        // Looks records up the same way the import does, limited to this form's business logic.
        return new FindObjectLikeImport<T>(voBL).forceGivenBL().forString(identifier);
    }

    /**
     * @return vlastnosti, podle kterych lze zaznam tridy {@code voClass} najit kodem
     */
    public Set<String> getFindByCodeProperties(Class<?> voClass) {
        return WSKodable.class.isAssignableFrom(voClass) ? Set.of(XmlExporter.KOD) : Collections.emptySet();
    }

    /**
     * @return vlastnosti, ktere import zapisuje (bez id a vypocitanych sloupcu); seznam lze menit
     */
    public List<String> getImportedPropertiesList() {
        List<String> result = new ArrayList<>();
        Set<String> restricted = voBL.getBeanSetting().getCxRestrictedProperties();
        for (String p : voBL.getActivePropertiesNames()) {
            // id, virtual SQL columns and restricted properties are never written by import.
            if (!XmlExporter.ID.equals(p) && !voBL.isVirtualSqlFieldColumn(p) && !restricted.contains(p)) {
                result.add(p);
            }
        }
        return result;
    }

    /**
     * @return vlastnosti, ktere import plni neprimo: kolekce zaznamu vnorenych v zaznamu
     */
    public List<String> getIndirectlyImportedPropertiesList() {
        List<String> result = new ArrayList<>();
        modifyImportedPropertiesList(result);
        return result;
    }

    /**
     * Prida kolekce zaznamu, ktere lze importovat vnorene v zaznamu.
     */
    public void modifyImportedPropertiesList(List<String> props) {
        // Nested importers import no collections, so they add nothing.
        if (set) {
            return;
        }
        for (WSRelation relation : voBL.getVisibleRelations()) {
            // A collection counts only when it also has a foreign-key property, since each
            // imported item is pointed at its parent through it.
            if (relation.getCollectionName() != null && relation.getFkPropName() != null
                    && !props.contains(relation.getCollectionName())) {
                props.add(relation.getCollectionName());
            }
        }
    }

    /**
     * @return business logika zaznamu kolekce {@code setName}; null, kdyz ji evidence nema
     */
    public WSValueObjectBLImpl<?> getVoBLForSet(String setName) {
        WSRelation relation = relationOf(setName);
        return relation != null ? (WSValueObjectBLImpl<?>) voBL.getVoBL(relation.getFormId()) : null;
    }

    /**
     * @param parent zaznam, do jehoz kolekce se importuje (null, kdyz jeste neni)
     * @param setName jmeno kolekce
     * @param setBL business logika zaznamu kolekce
     * @return importer zaznamu kolekce se stejnym nastavenim
     */
    public <S extends WSValueObject> XmlImporter<S> createSetXmlImporter(WSValueObject parent, String setName,
            WSValueObjectBLImpl<S> setBL) {
        // Children share the import context and transaction mode and are always marked as nested.
        XmlImporter<S> importer = new XmlImporter<>(setBL, ctx, true, transactional);
        importer.dryRunImport = dryRunImport;
        importer.stitkyAsIds = stitkyAsIds;
        importer.importAsGui = importAsGui;
        importer.xmlArgs = xmlArgs;
        return importer;
    }

    /**
     * Uvolni importery kolekci vytvorene behem importu.
     */
    public void dispose() {
        for (XmlImporter<?> importer : setImporters.values()) {
            // Child importers are disposed recursively before the cache is cleared.
            importer.dispose();
        }
        setImporters.clear();
    }

    private WSRelation relationOf(String setName) {
        for (WSRelation relation : voBL.getVisibleRelations()) {
            if (setName.equals(relation.getCollectionName())) {
                return relation;
            }
        }
        return null;
    }

    /**
     * Importuje jeden zaznam.
     *
     * @param record element zaznamu
     * @param target zaznam, ktery se ma zmenit (import do konkretniho zaznamu); null podle id
     * @param result vysledek, do ktereho se zapisi chyby a varovani
     * @return ulozeny zaznam; null, kdyz se import zaznamu nepodaril
     */
    public T importRecord(XmlNode record, T target, ImportResult result) throws WSBusinessException {
        return importRecord(record, target, null, null, result);
    }

    private T importRecord(XmlNode record, T target, String fkProp, WSValueObject parent, ImportResult result)
            throws WSBusinessException {
        // A given target skips the lookup by id.
        T vo = target != null ? target : find(record, result);
        // The result is shared, so an error from the lookup, or one left there earlier, makes this
        // return null before anything is changed.
        if (!result.getErrors().isEmpty()) {
            return null;
        }
        boolean created = vo == null;
        lastCreated = created;
        if (created) {
            vo = voBL.newVoInstance();
            String code = codeOf(record);
            // Example: id "code:ABC" for a new record sets kod to ABC, unless the record has its
            // own kod element, which is then applied below instead.
            if (code != null && voBL.isActiveProperty(XmlExporter.KOD) && record.child(XmlExporter.KOD) == null) {
                setValue(vo, XmlExporter.KOD, code);
            }
        }
        if (fkProp != null) {
            // The parent is assigned before the elements, so an element with the same name as the
            // foreign key would overwrite it.
            setValue(vo, fkProp, parent);
        }
        Map<String, XmlNode> sets = new LinkedHashMap<>();
        for (XmlNode node : record.children) {
            if (XmlExporter.ID.equals(node.name)) {
                // id children were already used to find the record.
                continue;
            }
            String prop = node.name;
            // An unknown name is looked up as an alias and replaced by the property it stands for.
            if (relationOf(prop) == null && !voBL.isActiveProperty(prop)) {
                String original = XmlAliases.originalOf(voBL.getVoClass(), voBL.getModulKey(), prop);
                if (original != null) {
                    prop = original;
                }
            }
            if (relationOf(prop) != null && !set) {
                // Collections wait until the parent is saved, because their items need its
                // identity; a repeated collection element replaces the earlier one in this map.
                sets.put(prop, node);
            } else if (!voBL.isActiveProperty(prop) || voBL.isVirtualSqlFieldColumn(prop) || isReferenceOfNoEvidence(prop)) {
                result.getWarnings().add(new ImportResultMessage(node.name, node.text, voBL.getMessage("neznamaVlastnost",
                        "Vlastnost '%p' nelze importovat, byla vynechána.", node.name), 0, record.name + "/" + node.name));
            } else {
                try {
                    setValue(vo, prop, convert(prop, node));
                } catch (WSBusinessException | IllegalArgumentException e) {
                    result.getErrors().add(new ImportResultMessage(node.name, node.text, e.getMessage(), 0,
                            record.name + "/" + node.name));
                }
            }
        }
        if (!result.getErrors().isEmpty()) {
            return null;
        }
        try {
            // The update both creates a new record and changes an existing one; a validation
            // failure is recorded under the failing property.
            voBL.update(vo);
        } catch (WSValidationException e) {
            result.getErrors().add(new ImportResultMessage(e.getPropertyName(), null, e.getMessage(), 0,
                    record.name + "/" + e.getPropertyName()));
            return null;
        }
        // The context hears of the parent before any of its items are imported.
        ctx.objectImported(vo);
        for (Map.Entry<String, XmlNode> e : sets.entrySet()) {
            importSet(vo, e.getKey(), e.getValue(), result);
        }
        LOG.debug("importRecord: {} {} id={}", created ? "vytvoren" : "zmenen", voBL.getVoSimpleName(), vo.getId());
        return vo;
    }

    private <S extends WSValueObject> void importSet(T parent, String setName, XmlNode setNode, ImportResult result)
            throws WSBusinessException {
        WSRelation relation = relationOf(setName);
        // The relation exists here, because only names found by relationOf reach the sets map.
        @SuppressWarnings("unchecked")
        WSValueObjectBLImpl<S> setBL = (WSValueObjectBLImpl<S>) voBL.getVoBL(relation.getFormId());
        // The parent's business logic decides whether this collection may be filled by import; a
        // refusal becomes an error and no item is imported.
        if (!voBL.isImportIntoCollectionAllowed(parent, setBL.getVoClass())) {
            result.getErrors().add(new ImportResultMessage(setName, null, voBL.getMessage("kolekceNelzeImportovat",
                    "Do kolekce '%p' nelze importovat.", setName), 0, setName));
            return;
        }
        @SuppressWarnings("unchecked")
        XmlImporter<S> importer = (XmlImporter<S>) setImporters.computeIfAbsent(setName,
                n -> createSetXmlImporter(parent, n, setBL));
        for (XmlNode item : setNode.children) {
            // Each item is found or created in the child form with its foreign key set to the
            // parent.
            importer.importRecord(item, null, relation.getFkPropName(), parent, result);
            // The first error stops the remaining items of this set.
            if (!result.getErrors().isEmpty()) {
                return;
            }
        }
    }

    private T find(XmlNode record, ImportResult result) throws WSBusinessException {
        // id children are tried in order and the first one that finds a record wins.
        for (XmlNode id : record.childrenNamed(XmlExporter.ID)) {
            String text = id.text == null ? "" : id.text.trim();
            T vo = new FindObjectLikeImport<T>(voBL).forceGivenBL().ignoreDateValidity().forString(text);
            if (vo != null) {
                return vo;
            }
            // A numeric id that matches nothing is an error, because it cannot create a record
            // with that id. Other identifiers that match nothing are skipped, and finding none
            // creates a new record. Example: "123" missing gives an error; "code:NEW" missing
            // gives null and then a new record.
            if (text.matches("-?\\d+")) {
                result.getErrors().add(new ImportResultMessage(XmlExporter.ID, text, voBL.getMessage("zaznamNenalezen",
                        "Záznam s id '%p' neexistuje.", text), 0, record.name + "/id"));
                return null;
            }
        }
        return null;
    }

    private static String codeOf(XmlNode record) {
        for (XmlNode id : record.childrenNamed(XmlExporter.ID)) {
            // Example: " code:A1 " gives "A1"; the first id child with the prefix is used.
            if (id.text != null && id.text.trim().startsWith(FindObjectLikeImport.CODE_PREFIX)) {
                return id.text.trim().substring(FindObjectLikeImport.CODE_PREFIX.length());
            }
        }
        return null;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void setValue(T vo, String prop, Object value) {
        ((WSValueObjectBLImpl.VoAccessor) voBL.createAccessor()).setValue(vo, prop, value);
    }

    /**
     * Prevede text elementu na hodnotu typu vlastnosti; odkaz najde jako import.
     */
    private Object convert(String prop, XmlNode node) throws WSBusinessException {
        // References are found as in import; a missing target throws, and importRecord records it.
        int fkFormId = voBL.getFkPropertyFormId(prop);
        if (fkFormId > 0) {
            String ref = node.text;
            // A nested object written by the exporter carries the reference in its id child, which
            // takes precedence over the element text.
            XmlNode includedId = node.child(XmlExporter.ID);
            if (includedId != null) {
                ref = includedId.text;
            }
            return new FindObjectLikeImport<>(voBL.getVoBL(fkFormId)).withIdParamName(prop).throwExceptionIfNotFound()
                    .forString(ref);
        }
        String text = node.text;
        // Empty text clears the property to null; a record element with children also has null
        // text.
        if (text == null || text.isEmpty()) {
            return null;
        }
        Class<?> type = propertyType(prop);
        try {
            // Properties whose type cannot be found receive the raw text.
            if (type == String.class || type == null) {
                return text;
            }
            if (type == Integer.class || type == int.class) {
                return Integer.valueOf(text.trim());
            }
            if (type == Long.class || type == long.class) {
                return Long.valueOf(text.trim());
            }
            if (type == Short.class || type == short.class) {
                return Short.valueOf(text.trim());
            }
            if (type == Double.class || type == double.class) {
                return Double.valueOf(text.trim());
            }
            if (type == BigDecimal.class) {
                return new BigDecimal(text.trim());
            }
            if (type == Boolean.class || type == boolean.class) {
                // Any text other than "true" in any letter case becomes false.
                return Boolean.valueOf(text.trim());
            }
            if (type == LocalDate.class) {
                // Only the first ten characters are parsed, so a date-time text yields its date
                // part; shorter text fails and is reported as a wrong value.
                return LocalDate.parse(text.trim().substring(0, 10));
            }
            if (type == LocalDateTime.class) {
                return DateTimeFormatter.ISO_DATE_TIME.parse(text.trim(), LocalDateTime::from);
            }
            if (Date.class.isAssignableFrom(type) || type == Calendar.class) {
                Date date = parseDate(text.trim());
                if (type == Calendar.class) {
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(date);
                    return cal;
                }
                // java.sql.Date properties get that subclass; other Date subclasses receive a
                // plain Date.
                return type == java.sql.Date.class ? new java.sql.Date(date.getTime()) : date;
            }
            if (type.isEnum()) {
                // Enum constants are matched by exact name, as written by the exporter.
                return Enum.valueOf((Class) type, text.trim());
            }
            if (type == byte[].class) {
                return Base64.getDecoder().decode(text.trim());
            }
        } catch (RuntimeException | ParseException e) {
            throw new WSBusinessException(voBL.getMessage("chybnaHodnota", "Hodnota '%p' vlastnosti '%p' je chybná.",
                    text, prop), e);
        }
        // Types not handled above receive the raw text.
        return text;
    }

    private static Date parseDate(String text) throws ParseException {
        // Up to ten characters are read as a plain date. A 19-character date-time without fraction
        // or offset gets ".000Z" appended and is therefore read as UTC; any other longer text must
        // carry milliseconds and an offset.
        if (text.length() <= 10) {
            return new SimpleDateFormat("yyyy-MM-dd").parse(text);
        }
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").parse(text.length() == 19 ? text + ".000Z" : text);
    }

    /**
     * @return zda vlastnost odkazuje na value object, ktery neni zaznamem zadne evidence (napr. data prilohy)
     */
    private boolean isReferenceOfNoEvidence(String prop) {
        Class<?> type = propertyType(prop);
        // A property typed as a value object but with no foreign-key form cannot be resolved
        // through an evidence, so the import skips it.
        return type != null && WSValueObject.class.isAssignableFrom(type) && voBL.getFkPropertyFormId(prop) <= 0;
    }

    private Class<?> propertyType(String prop) {
        // Declared fields are searched from the class up through its superclasses first, then bean
        // properties, which also cover getter-only properties. Null means neither was found.
        for (Class<?> c = voBL.getVoClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.getName().equals(prop)) {
                    return field.getType();
                }
            }
        }
        try {
            for (PropertyDescriptor pd : Introspector.getBeanInfo(voBL.getVoClass()).getPropertyDescriptors()) {
                if (pd.getName().equals(prop)) {
                    return pd.getPropertyType();
                }
            }
        } catch (IntrospectionException e) {
            LOG.warn("Vlastnosti tridy {} nelze zjistit", voBL.getVoClassName(), e);
        }
        return null;
    }

    /**
     * Element nacteneho zaznamu: jmeno, text a podrizene elementy.
     */
    public static final class XmlNode {
        final String name;
        String text;
        final List<XmlNode> children = new ArrayList<>();

        public XmlNode(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        /**
         * Returns the first child with this name.
         */
        XmlNode child(String childName) {
            for (XmlNode n : children) {
                if (n.name.equals(childName)) {
                    return n;
                }
            }
            return null;
        }

        List<XmlNode> childrenNamed(String childName) {
            List<XmlNode> result = new ArrayList<>();
            for (XmlNode n : children) {
                if (n.name.equals(childName)) {
                    result.add(n);
                }
            }
            return result;
        }

        /**
         * Precte element, na jehoz zacatku ctenar stoji, i s potomky; ctenar pak stoji na jeho
         * konci.
         */
        public static XmlNode read(javax.xml.stream.XMLStreamReader in) throws javax.xml.stream.XMLStreamException {
            // The reader must stand on a START_ELEMENT, whose local name becomes the node name.
            XmlNode node = new XmlNode(in.getLocalName());
            StringBuilder text = new StringBuilder();
            while (in.hasNext()) {
                int event = in.next();
                if (event == javax.xml.stream.XMLStreamConstants.START_ELEMENT) {
                    // Nested elements are read recursively, and each call consumes its own end
                    // tag.
                    node.children.add(read(in));
                } else if (event == javax.xml.stream.XMLStreamConstants.CHARACTERS
                        || event == javax.xml.stream.XMLStreamConstants.CDATA) {
                    // Text can arrive in several character or CDATA events, so it is collected
                    // until the end tag.
                    text.append(in.getText());
                } else if (event == javax.xml.stream.XMLStreamConstants.END_ELEMENT) {
                    break;
                }
            }
            // Only leaf elements keep text, so whitespace between child elements is dropped; an
            // empty leaf gets "" rather than null.
            node.text = node.children.isEmpty() ? text.toString() : null;
            return node;
        }
    }
}
