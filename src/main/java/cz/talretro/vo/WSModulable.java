package cz.talretro.vo;

/**
 * A value object that belongs to a module of the program (e.g. invoices issued or received);
 * the module is part of the key its evidence is looked up by.
 */
public interface WSModulable {

    /**
     * @return modul, do ktereho objekt patri (napr. {@code FAV}); null bez modulu
     */
    String getModul();
}
