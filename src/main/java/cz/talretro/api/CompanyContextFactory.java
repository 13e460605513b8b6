package cz.talretro.api;

/**
 * Vytvari kontexty firem a inicializuje jadro persistence a moduly.
 */
public interface CompanyContextFactory {
}
