package cz.talretro.service.cs;

import cz.talretro.net.connector.TalreTroConnector;
import cz.talretro.service.WSServerException;
import cz.talretro.util.FlexiContainer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Jedno volani centralniho serveru pres jeho konektor ({@link TalreTroConnector}, komponenta
 * serveru). Selhani volani hlasi jako {@link WSServerException}.
 */
public class WSConnectorMethodCaller {

    private static final Logger LOG = LoggerFactory.getLogger(WSConnectorMethodCaller.class);

    /**
     * Volani konektoru.
     */
    @FunctionalInterface
    public interface ConnectorMethod {
        Object call(TalreTroConnector connector) throws WSServerException;
    }

    private final String popis;
    private final ConnectorMethod method;

    /**
     * @param popis popis volani do zprav o chybe; prazdny = bez popisu
     * @param method volani konektoru
     */
    public WSConnectorMethodCaller(String popis, ConnectorMethod method) {
        this.popis = popis;
        this.method = method;
    }

    /**
     * @return vysledek volani
     * @throws WSServerException kdyz konektor neni nebo volani selhalo
     */
    public Object callMethod() throws WSServerException {
        TalreTroConnector connector;
        try {
            // A missing connector surfaces as an IllegalStateException and is reported as an
            // unavailable server.
            connector = FlexiContainer.getMainComponent(TalreTroConnector.class);
        } catch (IllegalStateException e) {
            throw new WSServerException(message("Centrální server není dostupný"), e);
        }
        try {
            return method.call(connector);
        } catch (RuntimeException e) {
            LOG.warn("Volani centralniho serveru {} selhalo", popis, e);
            throw new WSServerException(message("Volání centrálního serveru selhalo: " + e.getMessage()), e);
        }
    }

    private String message(String text) {
        // A null or empty popis gives the bare text. Otherwise popis and a colon come first, as in
        // "popis: text".
        return popis == null || popis.isEmpty() ? text : popis + ": " + text;
    }
}
