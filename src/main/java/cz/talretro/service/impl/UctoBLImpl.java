package cz.talretro.service.impl;

import cz.talretro.service.UctoProject;
import cz.talretro.service.WSBaseService;
import cz.talretro.service.WSFormInfo;
import cz.talretro.vo.WSValueObject;

/**
 * Business logika evidence ucetni firmy: pracuje v projektu {@link UctoProject}.
 *
 * @param <T> trida value objektu evidence
 */
public class UctoBLImpl<T extends WSValueObject> extends WSValueObjectBLImpl<T> {

    public UctoBLImpl(WSBaseService baseService, WSFormInfo formInfo) {
        super(baseService, formInfo);
    }

    /**
     * @return projekt ucetni firmy, ve kterem business logika pracuje
     */
    public UctoProject getUctoProject() {
        // Throws ClassCastException when the service's project is not a UctoProject.
        return (UctoProject) getProject();
    }

    @Override
    public WSReportAdapterImpl createReportAdapter() {
        // Report texts of this evidence also read and save the attachments kept in the firm's
        // settings.
        return new UctoReportAdapterImpl(this);
    }
}
