package cz.talretro.service.addons.dto;

import java.util.Collections;
import java.util.List;

/**
 * Definition of one parameter of an addon: the name of the object it is installed to and the
 * form of that object's evidence.
 */
public class AddonParamsDto {

    /** The fixed parameter definition used until the addon store describes parameters: the bank account. */
    public static final List<AddonParamsDto> MOCK = Collections.singletonList(new AddonParamsDto("bankId", 13020, true));

    /**
     * All fields are final and MOCK is a singletonList, so the shared definition cannot change;
     * adding to MOCK throws UnsupportedOperationException.
     */
    private final String name;
    private final int formId;
    private final boolean required;

    public AddonParamsDto(String name, int formId, boolean required) {
        this.name = name;
        this.formId = formId;
        this.required = required;
    }

    public String getName() {
        return name;
    }

    public int getFormId() {
        return formId;
    }

    public boolean isRequired() {
        return required;
    }
}
