package cz.talretro.api;

/**
 * Parametry asynchronni udalosti (napr. automatickeho odesilani e-mailu). Konkretni druh
 * parametru urcuje REST zdroj evidence, ktery udalost spousti.
 */
public interface AsyncEventParameters {
}
