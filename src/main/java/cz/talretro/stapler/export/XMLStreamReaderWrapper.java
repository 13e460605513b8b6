package cz.talretro.stapler.export;

import cz.talretro.service.WSBusinessException;

/**
 * Postupne cteni XML po elementech: najde zacatek dalsiho elementu na aktualni urovni, vstoupi do
 * nej, precte jeho text nebo ho preskoci.
 */
public interface XMLStreamReaderWrapper extends AutoCloseable {

    /**
     * Posune se na zacatek dalsiho elementu na aktualni urovni.
     *
     * @return jmeno elementu; null, kdyz drive skonci rodicovsky element nebo dokument
     */
    String findTagStart() throws WSBusinessException;

    /** @return jmeno (bez prefixu) elementu, na jehoz zacatku ctenar stoji */
    String getTagStartName();

    /** @return jmenny prostor elementu, na jehoz zacatku ctenar stoji */
    String getNamespaceURI();

    /** Vstoupi do elementu, na jehoz zacatku ctenar stoji; dalsi hledani jde mezi jeho potomky. */
    void finishTagStart() throws WSBusinessException;

    /** Precte text elementu, na jehoz zacatku ctenar stoji; ctenar pak stoji na jeho konci. */
    String getNodeValue() throws WSBusinessException;

    /**
     * Dokonci aktualni element: stoji-li ctenar na jeho zacatku, preskoci ho cely, stoji-li na jeho
     * konci, prejde za nej.
     */
    void finishNode() throws WSBusinessException;

    /**
     * Overridden only to narrow the thrown exception to WSBusinessException, so try-with-resources
     * callers need not catch Exception.
     */
    @Override
    void close() throws WSBusinessException;
}
