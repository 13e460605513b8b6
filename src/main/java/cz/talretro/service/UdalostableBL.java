package cz.talretro.service;

/**
 * Business logika evidence, k jejimz zaznamum se vedou udalosti (formular 4010).
 */
public interface UdalostableBL {
}
