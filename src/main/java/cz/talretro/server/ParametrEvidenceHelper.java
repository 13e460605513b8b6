/*
 * Answers a batch of parameter value requests and writes each answer back into the same wrapper.
 * Each request's paramK is matched to a known parameter definition, and the project's
 * ParamProvider is then asked for a stored item, narrowed by context objects built in
 * getAddonParams. Context codes are resolved to value objects through their own business objects,
 * with the current user and the report code at the head of the list. When no stored item exists,
 * the definition's default value is used.
 */
package cz.talretro.server;

import cz.talretro.api.EvidenceType;
import cz.talretro.api.RequestContext;
import cz.talretro.api.parametr.ParameterValueWrapper;
import cz.talretro.api.parametr.ParametrEvidence;
import cz.talretro.service.UctoProject;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSValueObjectBL;
import cz.talretro.service.importer.actions.FindObjectLikeImport;
import cz.talretro.service.w.impl.AbstractParametr;
import cz.talretro.service.w.impl.ParamConstants;
import cz.talretro.service.w.impl.ParamProvider;
import cz.talretro.vo.w.Parametr;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public class ParametrEvidenceHelper extends EvidenceHelper implements ParametrEvidence {

    public ParametrEvidenceHelper(CompanyContextImpl companyContext, int formId, EvidenceType evidenceType, String evidenceName) {
        super(companyContext, formId, evidenceType, evidenceName);
    }

    @Override
    public void fillValues(ParameterValueWrapper values, RequestContext requestContext) throws WSBusinessException {
        WSValueObjectBL voBL = getVoBL(requestContext);
        UctoProject project = (UctoProject) voBL.getProject();
        ParamProvider paramProvider = project.getParamProvider();

        for (ParameterValueWrapper.ParameterValue parameter : values.getParamValueRequests()) {
            AbstractParametr paramType = ParamConstants.Parameter.findByName(parameter.getParamK());
            // An unknown paramK aborts the whole batch with WSBusinessException; requests earlier
            // in the loop keep the values already set on them.
            if (paramType == null) {
                throw new WSBusinessException(voBL.getMessage("unknownPropertyValue", "Neznámá hodnota \"%p\" vlastnosti \"%p\".", new Object[]{parameter.getParamK(), "paramK"}));
            }
            Parametr foundParam = paramProvider.getParametrItem(paramType, getAddonParams(parameter, voBL));
            String value;
            // A stored item wins, and a WUI-type parameter whose stored value is null reports an
            // empty string instead. Without a stored item, the definition's default is converted
            // with toString, or the value is null if there is no default.
            if (foundParam != null) {
                value = foundParam.getHodnota();
                if (value == null && paramType.getParametrType() == AbstractParametr.ParametrType.WUI) {
                    value = "";
                }
            } else {
                value = paramType.getDefaultValue() == null ? null : paramType.getDefaultValue().toString();
            }
            parameter.setValue(value);
            // The type always comes from the definition, whether the value was stored or a
            // default.
            parameter.setType(paramType.getPropertyType());
        }
    }
    
    /**
     * Builds the lookup context in a fixed order: user, report code, then six looked-up objects.
     * Nulls are dropped, so positions shift; with only a report code and firma given, the array is
     * {user, report code, firma object}, three elements.
     */
    public Object[] getAddonParams(ParameterValueWrapper.ParameterValue param, WSValueObjectBL voBL) throws WSBusinessException {
        List<Object> addons = new ArrayList<>();
        addons.add(((UctoProject) voBL.getProject()).getUzivatel());
        addons.add(param.getKodReportu());
        addons.add(readObject(param.getStredisko(), voBL.getVoBL(20001)));
        addons.add(readObject(param.getBsp(), voBL.getVoBL(30022)));
        addons.add(readObject(param.getTypDokl(), voBL.getVoBL(30006)));
        addons.add(readObject(param.getFirma(), voBL.getVoBL(4002)));
        addons.add(readObject(param.getSkupFir(), voBL.getVoBL(4001)));
        addons.add(readObject(param.getZakazka(), voBL.getVoBL(20002)));
        return addons.stream().filter(Objects::nonNull).toArray();
    }


    private Object readObject(String id, WSValueObjectBL voBl) throws WSBusinessException {
        // Blank ids (null, empty or whitespace) skip the lookup; a non-blank id that matches
        // nothing throws because of throwExceptionIfNotFound.
        if (StringUtils.isBlank(id)) {
            return null;
        }
        return new FindObjectLikeImport(voBl)
                .throwExceptionIfNotFound()
                .forString(id);
    }
}
