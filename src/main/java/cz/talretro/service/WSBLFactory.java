package cz.talretro.service;

import cz.talretro.WSProject;

/**
 * Vytvari business logiku formulare s vlastni sluzbou ({@link WSBaseService}); zavrenim business
 * logiky se zavre i jeji sluzba.
 */
public final class WSBLFactory {

    private WSBLFactory() {
    }

    /**
     * @param formId formular
     * @param project prace uzivatele ve firme
     * @return hlavni business logika nove sluzby formulare; zavira ji volajici
     */
    public static WSValueObjectBL<?> createBL(int formId, WSProject project) {
        // Passing null makes the service create its own session manager instead of sharing another
        // service's.
        return new WSBaseService(formId, null, project).getMasterVoBL();
    }
}
