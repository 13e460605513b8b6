/*
 * Turns a job's result into a tree of strings, JSON objects and JSON arrays, then serializes that
 * tree. For JSON the tree is wrapped in an object under the key result. For XML it is walked into
 * nested elements with a StAX writer. tree reduces each value by its runtime type and recurses
 * with a growing depth, and writeXml walks the finished tree. Both formats therefore share the
 * same conversion rules.
 */
package cz.talretro.net.server.services;

import cz.talretro.api.DataType;
import cz.talretro.vo.WSIdable;
import cz.talretro.vo.WSKodable;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.StringWriter;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.lang.reflect.RecordComponent;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.Temporal;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.Response;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Writes a job's result that is no file and no record (R2 of ROUTES.md) as XML, or JSON for
 * {@code .json}: the root element {@code result} holds one element per readable property, named
 * as its getter or public field; nested objects are written the same way, a collection as one element per item
 * named as the property (a JSON array), a map as one element per key, a record of an evidence as
 * {@code code:KOD} (or its id), a date as {@code yyyy-MM-dd} (with {@code THH:mm:ss} when it has a
 * time); a list is {@code <results>} of {@code <result>}. A plain value (text, number, flag) is
 * the text of {@code result} itself.
 */
final class ResultWriter {

    /**
     * Depth beyond which a bean that reaches the property walk is written as an empty string, not
     * expanded; the top-level result has depth 0.
     */
    private static final int MAX_DEPTH = 8;

    private ResultWriter() {
    }

    static Response write(Object result, DataType dataType) {
        // The tree is built once and feeds either format, so JSON and XML always carry the same
        // values.
        Object tree = tree(result, 0);
        if (dataType == DataType.json) {
            return Response.ok(new JSONObject().put("result", tree).toString(), "application/json; charset=UTF-8").build();
        }
        try {
            StringWriter out = new StringWriter();
            XMLStreamWriter xml = XMLOutputFactory.newInstance().createXMLStreamWriter(out);
            xml.writeStartDocument("UTF-8", "1.0");
            // A top-level list gets an outer results element, and writeXml then emits one result
            // element per item inside it; nested lists get no such wrapper.
            if (tree instanceof JSONArray) {
                xml.writeStartElement("results");
            }
            writeXml(xml, "result", tree);
            // writeEndDocument closes every element still open, which is how the results element
            // opened above gets its end tag.
            xml.writeEndDocument();
            xml.close();
            return Response.ok(out.toString(), "application/xml; charset=UTF-8").build();
        } catch (XMLStreamException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * @return the value as a String, a JSONObject (ordered by the getters) or a JSONArray
     */
    private static Object tree(Object value, int depth) {
        // The branch order matters: text, numbers, flags and enum names come first, then dates,
        // bytes and id records, then collections and maps, and only then the reflective bean walk,
        // so e.g. a String is never walked as a bean.
        if (value instanceof CharSequence || value instanceof Number || value instanceof Boolean
                || value instanceof Character || value instanceof Enum) {
            return value instanceof Enum ? ((Enum<?>) value).name() : value.toString();
        } else if (value instanceof Calendar || value instanceof Date) {
            Date date = value instanceof Calendar ? ((Calendar) value).getTime() : (Date) value;
            // Date and Calendar are read in the server's default time zone before formatting, so
            // the same instant can print differently on servers in other zones.
            return text(LocalDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault()));
        } else if (value instanceof Temporal) {
            // Only LocalDateTime gets the midnight rule; other temporals such as LocalDate use
            // their own toString, e.g. 2026-01-31.
            return value instanceof LocalDateTime ? text((LocalDateTime) value) : value.toString();
        } else if (value instanceof byte[]) {
            // Byte arrays become standard Base64 text rather than an array of numbers, because
            // they are matched before the generic array branch.
            return Base64.getEncoder().encodeToString((byte[]) value);
        } else if (value instanceof WSIdable && depth > 0) {
            // Only nested records are reduced to a reference, and the top-level result is always
            // written in full. A record with kod BANKA gives code:BANKA; one without a kod, or not
            // WSKodable, gives its id as text.
            String kod = value instanceof WSKodable ? ((WSKodable) value).getKod() : null;
            return kod != null ? "code:" + kod : String.valueOf(((WSIdable) value).getId());
        } else if (value instanceof Iterable || (value != null && value.getClass().isArray())) {
            // Iterables and arrays of any component type share this branch; items flattens both
            // into a list first.
            JSONArray array = new JSONArray();
            for (Object item : items(value)) {
                // Null items are kept as JSON null so positions are preserved; in XML they become
                // empty elements.
                array.put(item == null ? JSONObject.NULL : tree(item, depth + 1));
            }
            return array;
        } else if (value instanceof Map) {
            JSONObject object = new JSONObject();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                // Map entries with a null value are dropped, and keys are turned into text with
                // String.valueOf, so two keys with the same text collapse into one.
                if (e.getValue() != null) {
                    object.put(String.valueOf(e.getKey()), tree(e.getValue(), depth + 1));
                }
            }
            return object;
        } else if (value == null || depth > MAX_DEPTH) {
            // Null at any level becomes an empty string, i.e. an empty element in XML, and so does
            // a bean nested deeper than MAX_DEPTH.
            return "";
        }
        // Reflective walk: record components first, then bean getters, then public instance
        // fields. A later source with the same name replaces the earlier value in the object.
        JSONObject object = new JSONObject();
        try {
            // Record components are read through their accessors and, unlike getters and fields,
            // are put even when null.
            for (RecordComponent rc : value.getClass().isRecord() ? value.getClass().getRecordComponents()
                    : new RecordComponent[0]) {
                object.put(rc.getName(), tree(rc.getAccessor().invoke(value), depth + 1));
            }
            // Object.class as the stop class keeps getClass out of the properties; write-only
            // properties are skipped by the read-method check.
            for (PropertyDescriptor pd : Introspector.getBeanInfo(value.getClass(), Object.class).getPropertyDescriptors()) {
                if (pd.getReadMethod() != null) {
                    Object property = pd.getReadMethod().invoke(value);
                    if (property != null) {
                        object.put(pd.getName(), tree(property, depth + 1));
                    }
                }
            }
            // Only public fields are seen here; static ones are skipped and null values are
            // omitted.
            for (Field field : value.getClass().getFields()) {
                if (!Modifier.isStatic(field.getModifiers()) && field.get(value) != null) {
                    object.put(field.getName(), tree(field.get(value), depth + 1));
                }
            }
        } catch (IntrospectionException | IllegalAccessException | InvocationTargetException e) {
            // Reflection failures surface as an unchecked exception naming the result's class.
            throw new IllegalStateException("Result " + value.getClass().getName() + " cannot be read", e);
        }
        return object;
    }

    private static String text(LocalDateTime dateTime) {
        // A time of exactly midnight is written as the date alone, e.g. 2026-01-31T00:00 gives
        // 2026-01-31. Any other time gets seconds precision, e.g. 08:05:00 gives
        // 2026-01-31T08:05:00; fractions of a second are not printed.
        return dateTime.toLocalTime().toSecondOfDay() == 0 ? dateTime.toLocalDate().toString()
                : dateTime.format(DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ss"));
    }

    /**
     * Caller guarantees value is an Iterable or an array; java.lang.reflect.Array handles
     * primitive arrays too, boxing each element.
     */
    private static List<Object> items(Object value) {
        List<Object> items = new ArrayList<>();
        if (value instanceof Iterable) {
            ((Iterable<?>) value).forEach(items::add);
        } else {
            // Array.getLength is evaluated on each pass, which is fine since array length cannot
            // change.
            for (int i = 0; i < Array.getLength(value); i++) {
                items.add(Array.get(value, i));
            }
        }
        return items;
    }

    private static void writeXml(XMLStreamWriter xml, String name, Object tree) throws XMLStreamException {
        // An array has no element of its own: each item is written as a sibling element under the
        // same name, so a property items with two entries becomes two items elements.
        if (tree instanceof JSONArray) {
            for (Object item : (JSONArray) tree) {
                writeXml(xml, name, item == JSONObject.NULL ? "" : item);
            }
            return;
        }
        // Object keys become child element names and leaf values become escaped character data;
        // the tree holds only strings, JSON objects and arrays, so toString gives the stored text.
        xml.writeStartElement(name);
        if (tree instanceof JSONObject) {
            JSONObject object = (JSONObject) tree;
            for (String key : object.keySet()) {
                writeXml(xml, key, object.get(key));
            }
        } else {
            xml.writeCharacters(tree.toString());
        }
        xml.writeEndElement();
    }
}
