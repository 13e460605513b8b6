package cz.talretro.api;

/**
 * Sprava serveru a uzivatelu firem (prvni spusteni, zakladani firem, obnova ze zalohy).
 */
public interface AdminHelper {
}
