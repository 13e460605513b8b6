/*
 * Resolves install request objects to addon object parameters in two passes. The first refuses any
 * object whose name matches no definition. The second walks the definitions, matches objects by
 * name, refuses repeats and enforces required ones, then checks each id exists in the evidence for
 * the definition's form id.
 */
package cz.talretro.server.doplnek;

import cz.talretro.api.doplnek.AddonTargetObject;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSValueObjectBL;
import cz.talretro.service.addons.dto.AddonParamsDto;
import cz.talretro.service.w.impl.AddonObjectParam;
import cz.talretro.service.w.impl.DoplnekBLImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks the objects of an addon install request against the addon's parameter definitions and
 * resolves them to records of the company.
 */
public class AddonParamValidator {

    private final DoplnekBLImpl doplnekBL;

    public AddonParamValidator(DoplnekBLImpl doplnekBL) {
        this.doplnekBL = doplnekBL;
    }

    /**
     * Every object must be a defined parameter given once and name an existing record; every
     * required parameter must be given.
     *
     * @return the parameters in the order of their definitions
     */
    public List<AddonObjectParam> validateParamsAndResolve(List<AddonParamsDto> definitions, List<AddonTargetObject> objects)
            throws WSBusinessException {
        // This pass runs first, so an unknown name fails before a missing required parameter is
        // reported, and names match case sensitively by equals.
        for (AddonTargetObject object : objects) {
            if (definitions.stream().noneMatch(d -> d.getName().equals(object.getName()))) {
                throw new WSBusinessException(doplnekBL.getMessage("addonParamUnknown",
                        "Doplněk nemá parametr '%p'.", object.getName()));
            }
        }
        List<AddonObjectParam> result = new ArrayList<>();
        for (AddonParamsDto definition : definitions) {
            List<AddonTargetObject> given = new ArrayList<>();
            for (AddonTargetObject object : objects) {
                if (definition.getName().equals(object.getName())) {
                    given.add(object);
                }
            }
            // Example: definition sklad with objects sklad#5 and sklad#7 fails here, even if both
            // records exist.
            if (given.size() > 1) {
                throw new WSBusinessException(doplnekBL.getMessage("addonParamRepeated",
                        "Parametr doplňku '%p' je uveden vícekrát.", definition.getName()));
            }
            AddonTargetObject object = given.isEmpty() ? null : given.get(0);
            // A null id counts as not given, so an optional definition adds no entry and the
            // result can be shorter than the definitions.
            if (object == null || object.getId() == null) {
                if (definition.isRequired()) {
                    throw new WSBusinessException(doplnekBL.getMessage("addonParamMissing",
                            "Parametr doplňku '%p' je povinný.", definition.getName()));
                }
                continue;
            }
            // findByPk returning null means the record does not exist.
            WSValueObjectBL<?> bl = doplnekBL.getVoBL(definition.getFormId());
            if (bl.findByPk(object.getId()) == null) {
                throw new WSBusinessException(doplnekBL.getMessage("addonParamNotFound",
                        "Objekt %p parametru doplňku '%p' neexistuje.", object.getId(), definition.getName()));
            }
            result.add(new AddonObjectParam(definition.getName(), bl.getBeanResourceKey(), object.getId()));
        }
        // Example: required a and optional b with only b#3 fails on a, while a#1 alone yields one
        // entry.
        return result;
    }
}
