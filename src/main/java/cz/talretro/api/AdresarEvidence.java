/*
 * Declares the address book operations: a summary for a record, a bulk update of company data
 * chosen by a filter, the external link of a company, and a batched update of companies read from
 * an XML stream.
 */
package cz.talretro.api;

import cz.talretro.service.WSBusinessException;
import cz.talretro.stapler.export.XMLStreamReaderWrapperImpl;
import cz.talretro.vo.SouhrnInfo;
import cz.talretro.vo.WSIdable;

import java.util.List;

/**
 * Evidence adresare (firem): souhrnne informace, hromadna aktualizace udaju firem a sestaveni
 * externiho odkazu na firmu.
 */
public interface AdresarEvidence {
    SouhrnInfo getSouhrnInfo(RequestArgs requestArgs, Object obj);

    ImportResultsStats aktualizovatVse(RequestArgs requestArgs, String filter) throws WSBusinessException;

    String composeUrlForRoger(RequestArgs requestArgs, WSIdable adresar) throws WSBusinessException;

    List<String> updateCompanies(XMLStreamReaderWrapperImpl reader, int batchSize, boolean cancel,
            RequestArgs requestArgs) throws WSBusinessException;
}
