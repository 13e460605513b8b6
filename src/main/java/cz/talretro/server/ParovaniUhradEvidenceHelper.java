/*
 * Reads an XML document of sparovani and odparovani commands and runs them inside a
 * TransactionalProcess. paruj wraps importParovaniUhrad in a TxAction and hands it to the process
 * built on this evidence's business object. The import parses the stream, then walks the root's
 * direct child elements in document order and passes each command element to a single
 * ParovaniUhradXmlHelper, which carries it out with go.
 */
package cz.talretro.server;

import cz.talretro.api.ParovaniUhradEvidence;
import cz.talretro.api.RequestContext;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.dok.impl.DoklIntBLImpl;
import cz.talretro.service.impl.TransactionalProcess;
import cz.talretro.service.impl.TxAction;
import cz.talretro.service.impl.WSValueObjectBLImpl;
import cz.talretro.service.importer.actions.ParovaniUhradXmlHelper;
import cz.talretro.util.WSXMLLoader;
import cz.talretro.util.WSXMLUncorrectException;

import java.io.InputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Virtual evidence (form 30053) that pairs and unpairs payments from a talretro XML document.
 */
public class ParovaniUhradEvidenceHelper extends VirtualEvidenceHelper implements ParovaniUhradEvidence {

    public ParovaniUhradEvidenceHelper(CompanyContextImpl companyContext) {
        super(companyContext, 30053);
    }

    @Override
    public void paruj(final InputStream data, final RequestContext requestContext) throws WSBusinessException {
        // The anonymous action captures the final parameters; the import only runs when
        // TransactionalProcess calls exec.
        TxAction act = new TxAction() {
            public void exec() throws WSBusinessException {
                importParovaniUhrad(requestContext, data);
            }
        };
        new TransactionalProcess((WSValueObjectBLImpl) getVoBL(requestContext)).process(act);
    }

    private void importParovaniUhrad(RequestContext requestContext, InputStream data) throws WSBusinessException {
        Document doc;
        try {
            // Parse errors are rethrown as WSBusinessException with the original as cause.
            doc = WSXMLLoader.getDOM(data, true);
        } catch (WSXMLUncorrectException ex) {
            throw new WSBusinessException(ex);
        }
        DoklIntBLImpl doklIntBL = (DoklIntBLImpl) getVoBL(requestContext);
        Element root = doc.getDocumentElement();

        // These asserts are checked only when JVM assertions are enabled; otherwise a root with
        // another name or version is processed the same way.
        assert "talretro".equals(root.getNodeName());
        assert "1.0".equals(root.getAttribute("version"));

        // One helper is created per document and reused for every command element.
        ParovaniUhradXmlHelper parovaniUhrad = new ParovaniUhradXmlHelper(doklIntBL, false);

        NodeList nodes = root.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            // Text, comments and other non-element nodes between commands are skipped, and element
            // names other than sparovani and odparovani are ignored.
            if (node instanceof Element) {
                Element element = (Element) node;

                if ("sparovani".equals(element.getNodeName()))
                    parovaniUhrad.sparovani(element).go();
                else if ("odparovani".equals(element.getNodeName()))
                    parovaniUhrad.odparovani(element).go();
            }
        }
    }

}
