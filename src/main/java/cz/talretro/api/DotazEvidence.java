/*
 * Declares mailing the result of an API call for a user query, given its id, output format and
 * parameters.
 */
package cz.talretro.api;

import cz.talretro.service.WSBusinessException;

import java.util.List;
import java.util.Map;

/**
 * Evidence uzivatelskych dotazu.
 */
public interface DotazEvidence {
    void sendApiCallResultByMail(String dotazId, DataType dataType, Map<String, List<String>> params,
            RequestArgs requestArgs) throws WSBusinessException;
}
