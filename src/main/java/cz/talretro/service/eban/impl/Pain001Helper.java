/*
 * Builds a pain.001 credit-transfer XML document for a payment order as a string, and sets the
 * order's file name. generuj first totals the item amounts, rounded to two places. It then streams
 * a group header with message id, creation time, item count, control sum and initiating party,
 * followed by one payment-information block holding the debtor account and one transaction per
 * item. The castka, ucet and text helpers format every amount, IBAN and text element the same way,
 * so the control sum equals the sum of the written amounts. XML writer errors surface as a
 * business exception whose localized text comes from the owning PrikazBLImpl.
 */
package cz.talretro.service.eban.impl;

import java.io.StringWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import cz.talretro.service.WSBusinessException;
import cz.talretro.util.WSFormatUtil;
import cz.talretro.vo.eban.PolPrikazu;
import cz.talretro.vo.eban.Prikaz;

/**
 * Platebni prikaz ve formatu ISO 20022 pain.001.001.03 (prevod z uctu prikazu na ucty polozek).
 */
public class Pain001Helper {

    private static final String NS = "urn:iso:std:iso:20022:tech:xsd:pain.001.001.03";

    /**
     * Owning business logic, used here only to look up localized error messages.
     */
    private final PrikazBLImpl bl;

    public Pain001Helper(PrikazBLImpl bl) {
        this.bl = bl;
    }

    /**
     * Nastavi jmeno souboru prikazu ({@code pain001-<id>.xml}).
     */
    public void fillJmenoSouboru(Prikaz prikaz) {
        prikaz.setJmenoSoub("pain001-" + prikaz.getId() + ".xml");
    }

    public String generuj(Prikaz prikaz, List<PolPrikazu> polozky) throws WSBusinessException {
        // The sum uses the same rounded amounts that the items get. For example, 10.005 and 2.1
        // become 10.01 + 2.10, giving a CtrlSum of 12.11.
        BigDecimal soucet = BigDecimal.ZERO;
        for (PolPrikazu p : polozky) {
            soucet = soucet.add(castka(p));
        }
        // This currency goes into every InstdAmt Ccy attribute. An order without a currency falls
        // back to CZK.
        String mena = prikaz.getMena() != null ? prikaz.getMena().getKod() : "CZK";
        StringWriter out = new StringWriter();
        try {
            XMLStreamWriter w = XMLOutputFactory.newInstance().createXMLStreamWriter(out);
            w.writeStartDocument("UTF-8", "1.0");
            w.writeStartElement("Document");
            w.writeDefaultNamespace(NS);
            w.writeStartElement("CstmrCdtTrfInitn");
            w.writeStartElement("GrpHdr");
            text(w, "MsgId", "PRIKAZ-" + prikaz.getId());
            // The creation time is local time without a zone offset, taken fresh on each call.
            text(w, "CreDtTm", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date()));
            text(w, "NbOfTxs", String.valueOf(polozky.size()));
            text(w, "CtrlSum", soucet.toPlainString());
            w.writeStartElement("InitgPty");
            text(w, "Nm", prikaz.getBanka().getKod());
            w.writeEndElement();
            w.writeEndElement();
            w.writeStartElement("PmtInf");
            // The order id serves as the payment-information id here and, with a prefix, as the
            // message id above.
            text(w, "PmtInfId", String.valueOf(prikaz.getId()));
            text(w, "PmtMtd", "TRF");
            text(w, "ReqdExctnDt", WSFormatUtil.formatToShortSqlDate(prikaz.getDatSplat()));
            w.writeStartElement("Dbtr");
            text(w, "Nm", prikaz.getBanka().getKod());
            w.writeEndElement();
            ucet(w, "DbtrAcct", prikaz.getBanka().getIban());
            w.writeStartElement("DbtrAgt");
            w.writeStartElement("FinInstnId");
            w.writeStartElement("Othr");
            // The debtor agent has no BIC here, so the fixed placeholder fills the required
            // identification element.
            text(w, "Id", "NOTPROVIDED");
            w.writeEndElement();
            w.writeEndElement();
            w.writeEndElement();
            for (PolPrikazu p : polozky) {
                w.writeStartElement("CdtTrfTxInf");
                w.writeStartElement("PmtId");
                // The item's variable symbol becomes the end-to-end id, or the placeholder when
                // there is none.
                text(w, "EndToEndId", p.getVarSym() != null ? p.getVarSym() : "NOTPROVIDED");
                w.writeEndElement();
                w.writeStartElement("Amt");
                w.writeStartElement("InstdAmt");
                w.writeAttribute("Ccy", mena);
                w.writeCharacters(castka(p).toPlainString());
                w.writeEndElement();
                w.writeEndElement();
                ucet(w, "CdtrAcct", p.getIban());
                // Remittance information is written only for items linked to a document and
                // carries that document's code.
                if (p.getDoklFak() != null) {
                    w.writeStartElement("RmtInf");
                    text(w, "Ustrd", p.getDoklFak().getKod());
                    w.writeEndElement();
                }
                w.writeEndElement();
            }
            // These three calls close PmtInf, CstmrCdtTrfInitn and Document, in that order.
            w.writeEndElement();
            w.writeEndElement();
            w.writeEndElement();
            w.writeEndDocument();
            w.close();
        } catch (XMLStreamException e) {
            // The writer's message is inserted into the localized text through the %p placeholder.
            throw new WSBusinessException(bl.getMessage("prikazChybaGenerovani", "Příkaz nelze vygenerovat: %p", e.getMessage()), e);
        }
        return out.toString();
    }

    private static BigDecimal castka(PolPrikazu p) {
        // The double is converted through its decimal string, so 2.675 rounds HALF_UP to 2.68
        // rather than following its binary expansion.
        return BigDecimal.valueOf(p.getCastka()).setScale(2, RoundingMode.HALF_UP);
    }

    private static void ucet(XMLStreamWriter w, String element, String iban) throws XMLStreamException {
        w.writeStartElement(element);
        w.writeStartElement("Id");
        // Spaces are removed, so an IBAN written in groups of four is sent as one string. A
        // missing IBAN still produces an empty IBAN element.
        text(w, "IBAN", iban == null ? "" : iban.replace(" ", ""));
        w.writeEndElement();
        w.writeEndElement();
    }

    private static void text(XMLStreamWriter w, String element, String value) throws XMLStreamException {
        w.writeStartElement(element);
        // A null value is written as an empty element, so the element structure stays the same.
        w.writeCharacters(value == null ? "" : value);
        w.writeEndElement();
    }
}
