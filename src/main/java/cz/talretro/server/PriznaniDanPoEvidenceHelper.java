/*
 * Produces the XML document built by PriznaniDanPoHelper as a downloadable file from four request
 * parameters. priznani opens a base service for form 3102 and validates the parameters into a
 * PriznaniPoInfo. The helper then fills that info, builds a DOM document and writes it to memory,
 * and the file is named from values in the info. Every failure, including parameter errors, leaves
 * as a WSBusinessException carrying the original message.
 */
package cz.talretro.server;

import cz.talretro.WSProject;
import cz.talretro.api.FileResult;
import cz.talretro.api.PriznaniDanPoEvidence;
import cz.talretro.api.RequestContext;
import cz.talretro.net.server.http.error.UnsupportedParameterValueException;
import cz.talretro.service.WSBaseService;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSValidationException;
import cz.talretro.service.uses.impl.SestavaBLImpl;
import cz.talretro.service.vyk.impl.PriznaniDanPoHelper;
import cz.talretro.vo.uses.Sestava;
import cz.talretro.vo.vyk.PriznaniPoInfo;

import java.io.ByteArrayOutputStream;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

public class PriznaniDanPoEvidenceHelper extends VirtualEvidenceHelper implements PriznaniDanPoEvidence {
	private static final Logger LOG = LoggerFactory.getLogger(PriznaniDanPoEvidenceHelper.class);
	
	public PriznaniDanPoEvidenceHelper(CompanyContextImpl companyContext) {
		super(companyContext, 24094);
	}

	private PriznaniPoInfo validateUrlParams(final String druh, final String rozsahRozvaha, final String rozsahVysledovka, final String typ,
			final SestavaBLImpl sestavaBL) throws WSValidationException {
		PriznaniPoInfo info = new PriznaniPoInfo();

		// All four parameters are checked for null first, because the string switches below would
		// throw NullPointerException on a null value.
		checkIfDefined(druh, "druh", sestavaBL);
		checkIfDefined(rozsahRozvaha, "rozsahRozvaha", sestavaBL);
		checkIfDefined(rozsahVysledovka, "rozsahVysledovka", sestavaBL);
		checkIfDefined(typ, "typ", sestavaBL);
		
		// druh is copied unchanged when it is one of B, O, D or E; any other value is rejected
		// with the list of allowed values.
		switch(druh) {
			case "B": info.setDruh("B"); break;
			case "O": info.setDruh("O"); break;
			case "D": info.setDruh("D"); break;
			case "E": info.setDruh("E"); break;
			default:  throw new UnsupportedParameterValueException("druh", new Object[] { "B", "O", "D", "E" });
		}

		info.setRozsahRozvaha(checkIfSupportedValue(rozsahRozvaha, "rozsahRozvaha", Stream.of("P", "Z")));
		info.setRozsahVysledovka(checkIfSupportedValue(rozsahVysledovka, "rozsahVysledovka", Stream.of("P", "Z")));

		// typ letters map to enumeration keys, e.g. L becomes typUcetniJednotkyCz.mala and V
		// becomes typUcetniJednotkyCz.velka.
		switch(typ) {
			case "M": info.setTypUcetniJednotkyK("typUcetniJednotkyCz.mikro"); break;
			case "L": info.setTypUcetniJednotkyK("typUcetniJednotkyCz.mala"); break;
			case "S": info.setTypUcetniJednotkyK("typUcetniJednotkyCz.stredni"); break;
			case "V": info.setTypUcetniJednotkyK("typUcetniJednotkyCz.velka"); break;
			default: throw new UnsupportedParameterValueException("typ", new Object[] { "M", "L", "S", "V" });
		}

		return info;
	}

	private void checkIfDefined(String value, final String paramName, final SestavaBLImpl sestavaBL)
			throws WSValidationException {
		if (value == null) {
			throw new WSValidationException(paramName, sestavaBL.getMessage("undefinedProperty",
				"Není definována vlastnost \"%p\"", new Object[] { paramName }));
		}
	}

	private String checkIfSupportedValue(String parametrValue, String parameterName, Stream<String> possibleValues ) {
		// Returns the value itself when it equals one of the offered values, e.g. Z checked
		// against P and Z yields Z.
		if(possibleValues.anyMatch(parametrValue::equals)) {
			return parametrValue;
		}
		throw new UnsupportedParameterValueException(parameterName, possibleValues);	
	}

	@Override
	public FileResult priznani(final String druh, final String rozsahRozvaha, final String rozsahVysledovka,
			final String typ, final RequestContext requestContext) throws WSBusinessException {
		
		WSProject project = companyContext.getProject(requestContext.getUserContext());
		// Try-with-resources closes the base service on every path, including the rethrow below.
		try (WSBaseService sestavaBs = new WSBaseService(3102, null, project)) {
			SestavaBLImpl sestavaBL = (SestavaBLImpl) sestavaBs.getMasterVoBL();
			
			PriznaniDanPoHelper helper = new PriznaniDanPoHelper(sestavaBL);
			// Parameters are validated before the helper fills the info or builds anything, so bad
			// input fails first.
			final PriznaniPoInfo info = validateUrlParams(druh, rozsahRozvaha, rozsahVysledovka, typ, sestavaBL);

			helper.fillInfo(info, sestavaBL);
			final Document doc = helper.createPriznaniDanPoXml(info);
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			helper.writeXml(doc, stream);
		
			// The file name is the basic name built from info.getRozvaha() and
			// info.getVysledovka(), with the .xml suffix appended.
			String name = SestavaBLImpl.createBasicName(info.getRozvaha(), info.getVysledovka());
			name += ".xml";
			return new FileResult(name, "application/xml", stream.toByteArray());
		} catch (Exception e) {
			throw new WSBusinessException(e.getMessage(), e);
		}
	}
}
