package cz.talretro.service;

import cz.talretro.config.WSBundle;

/**
 * Popis formuláře: číslo, kód, modul dokladů a jména tříd value objektu a business logiky. Třídy
 * se drží jen jménem; načítá je až ten, kdo potřebuje {@link Class}.
 */
public class WSFormInfo {

    /** Skupina jazykového bundlu s názvy formulářů. */
    private static final int FORM_BUNDLE_GROUP = 5;

    private final int id;
    private final String code;
    private final String modul;
    private final String voClassName;
    private final String blClassName;

    /**
     * Package-private, so only this package creates descriptions. No argument is checked.
     */
    WSFormInfo(int id, String code, String modul, String voClassName, String blClassName) {
        this.id = id;
        this.code = code;
        this.modul = modul;
        this.voClassName = voClassName;
        this.blClassName = blClassName;
    }

    public int getId() {
        return id;
    }

    /**
     * Jednoznačný kód formuláře, např. {@code "adresar"}.
     */
    public String getCode() {
        return code;
    }

    /**
     * Klíč názvu formuláře v jazykovém bundlu (skupina 5); je to kód formuláře.
     */
    public String getCodeForVisual() {
        // This returns the code itself, so changing a form's code also changes its title key and
        // its icon name.
        return code;
    }

    /**
     * Název formuláře z výchozího jazykového bundlu.
     */
    public String getTitle() {
        // Read from the default bundle on every call.
        return WSBundle.getDefaultBundle().getTitle(FORM_BUNDLE_GROUP, getCodeForVisual(), true);
    }

    /**
     * Ikona formuláře ve tvaru {@code "win/<kód>.png"}.
     */
    public String getIconFileName() {
        // Example: code "adresar" gives "win/adresar.png", and a null code gives "win/null.png".
        return "win/" + code + ".png";
    }

    /**
     * Modul dokladů formuláře (např. {@code "FAV"}); null u formulářů bez modulu.
     */
    public String getModul() {
        return modul;
    }

    /**
     * Plné jméno třídy value objektu; null u formulářů, které jen spouštějí akci.
     */
    public String getVoClassName() {
        return voClassName;
    }

    /**
     * Plné jméno třídy business logiky.
     */
    public String getBlClassName() {
        return blClassName;
    }
}
