package cz.talretro.service;

/**
 * Business logika evidence, jejiz zaznamy mohou mit prilohy.
 */
public interface PrilohableBL {

    /**
     * @return formular priloh teto evidence
     */
    int getPrilohyFormId();
}
