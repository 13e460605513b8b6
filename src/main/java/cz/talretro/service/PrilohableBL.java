package cz.talretro.service;

/**
 * Business logika evidence, jejiz zaznamy mohou mit prilohy.
 */
public interface PrilohableBL {

    /**
     * @return formular priloh teto evidence; obecne prilohy (1029)
     */
    default int getPrilohyFormId() {
        // Override when the evidence keeps its attachments in its own form.
        return 1029;
    }
}
