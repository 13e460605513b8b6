/*
 * Declares one operation that turns a RegzecRequest into a generated file result.
 */
package cz.talretro.api;

import cz.talretro.service.WSBusinessException;

/**
 * Virtualni evidence hlaseni REGZEC/PREZEC.
 */
public interface RegzecEvidence {
    FileResult generateRegzecXml(RegzecRequest req, RequestContext rc) throws WSBusinessException;
}
