package cz.talretro.stapler.export;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Zaznamy exportovaneho XML pro tabulkove formaty: kazdy element pod korenem je zaznam, jeho
 * potomci bez dalsich elementu jsou vlastnosti (jmeno, text). Vnorene elementy (relace, cele
 * odkazy) se vynechaji.
 */
public final class XmlRecords {

    /** Zaznamy: jmeno vlastnosti na text, v poradi v dokumentu. */
    public final List<Map<String, String>> records = new ArrayList<>();
    /** Jmena vlastnosti v poradi, v jakem se v zaznamech objevila. */
    public final Set<String> columns = new LinkedHashSet<>();
    /** Jmeno elementu prvniho zaznamu, null kdyz zadny neni. */
    public final String recordName;

    public XmlRecords(Element root) {
        String name = null;
        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            // recordName comes from the first record only; later siblings with other names still
            // become records.
            if (name == null) {
                name = n.getNodeName();
            }
            Map<String, String> record = new LinkedHashMap<>();
            for (Node p = n.getFirstChild(); p != null; p = p.getNextSibling()) {
                // Only leaf elements count as properties. Attributes are ignored, and an empty
                // element yields "".
                if (p.getNodeType() == Node.ELEMENT_NODE && !hasElementChild(p)) {
                    // A property repeated within one record keeps its last value, and its column
                    // is listed once.
                    record.put(p.getNodeName(), p.getTextContent());
                    columns.add(p.getNodeName());
                }
            }
            // A record without leaf properties still adds an empty map, and so an empty row.
            records.add(record);
        }
        this.recordName = name;
    }

    /**
     * Checks direct children only.
     */
    private static boolean hasElementChild(Node node) {
        for (Node c = node.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (c.getNodeType() == Node.ELEMENT_NODE) {
                return true;
            }
        }
        return false;
    }
}
