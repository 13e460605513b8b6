package cz.talretro.api;

import cz.talretro.service.WSBusinessException;

/**
 * Virtualni evidence hlaseni JMHZ: sestaveni XML a data prohlizece.
 */
public interface JmhzEvidence {
    /**
     * Builds the report described by req and returns it as a file.
     */
    FileResult generateJmhzXml(JmhzRequest req, RequestContext rc) throws WSBusinessException;

    /**
     * Returns the viewer data stored under storageKey as a file.
     */
    FileResult downloadViewerData(RequestContext rc, String storageKey) throws WSBusinessException;
}
