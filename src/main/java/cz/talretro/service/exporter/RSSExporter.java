/*
 * Writes records as an RSS 2.0 document with StAX into a memory buffer and returns it as a stream.
 * The channel describes the form, with the form title and its list URL, and each record becomes
 * one item. Record text comes from `VCardExport.text`, and links come from the URL resolver.
 */
package cz.talretro.service.exporter;

import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSValueObjectBL;
import cz.talretro.stapler.export.XmlExportUrlResolver;
import cz.talretro.vo.WSValueObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Locale;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Zaznamy evidence jako kanal RSS 2.0: kanal je evidence (nazev, adresa seznamu), polozka zaznam
 * (kod a nazev, adresa detailu).
 */
public class RSSExporter {

    private final WSValueObjectBL<?> voBL;
    private final XmlExportUrlResolver urlResolver;
    private final Locale locale;

    public RSSExporter(WSValueObjectBL<?> voBL, XmlExportUrlResolver urlResolver, Locale locale) {
        this.voBL = voBL;
        this.urlResolver = urlResolver;
        this.locale = locale;
    }

    /**
     * @param withDescription zda k polozkam psat popis zaznamu
     * @return dokument RSS v UTF-8
     */
    public InputStream setValues(Iterator<? extends WSValueObject> data, boolean withDescription) throws WSBusinessException {
        int formId = voBL.getFormInfo().getId();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // The whole feed is built in memory before the stream is returned, so its size grows
            // with the number of records.
            XMLStreamWriter xml = XMLOutputFactory.newInstance().createXMLStreamWriter(out, StandardCharsets.UTF_8.name());
            xml.writeStartDocument(StandardCharsets.UTF_8.name(), "1.0");
            xml.writeStartElement("rss");
            xml.writeAttribute("version", "2.0");
            xml.writeStartElement("channel");
            element(xml, "title", voBL.getVoTitle());
            element(xml, "link", urlResolver.getListUrl(formId));
            element(xml, "description", voBL.getVoTitle());
            if (locale != null) {
                element(xml, "language", locale.toLanguageTag());
            }
            while (data.hasNext()) {
                WSValueObject vo = data.next();
                xml.writeStartElement("item");
                String kod = VCardExport.text(vo, "kod");
                String nazev = VCardExport.text(vo, "nazev", "predmet");
                // With both values present, kod `F1` and nazev `Oprava` give `F1: Oprava`; with
                // one the title is that value, and with neither the record id is used below.
                String title = kod != null && nazev != null ? kod + ": " + nazev : kod != null ? kod : nazev;
                element(xml, "title", title != null ? title : String.valueOf(vo.getId()));
                String link = urlResolver.getDetailUrl(formId, vo);
                element(xml, "link", link);
                xml.writeStartElement("guid");
                // A record without a detail URL gets `code-id` as its guid, marked as not a
                // permalink; with a link the attribute is left out.
                if (link == null) {
                    xml.writeAttribute("isPermaLink", "false");
                }
                xml.writeCharacters(link != null ? link : voBL.getFormInfo().getCode() + "-" + vo.getId());
                xml.writeEndElement();
                if (withDescription) {
                    element(xml, "description", VCardExport.text(vo, "popis"));
                }
                xml.writeEndElement();
            }
            xml.writeEndElement();
            xml.writeEndElement();
            xml.writeEndDocument();
            xml.close();
        } catch (XMLStreamException e) {
            // Stream errors are wrapped in the service exception type.
            throw new WSBusinessException(e);
        }
        return new ByteArrayInputStream(out.toByteArray());
    }

    private static void element(XMLStreamWriter xml, String name, String text) throws XMLStreamException {
        // Null texts write no element, so missing optional fields such as `language` or
        // `description` are simply absent.
        if (text == null) {
            return;
        }
        xml.writeStartElement(name);
        xml.writeCharacters(text);
        xml.writeEndElement();
    }
}
