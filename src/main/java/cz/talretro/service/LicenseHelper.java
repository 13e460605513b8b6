package cz.talretro.service;

/**
 * Pristup k licenci, ktery dostava {@link LicenseListener} spolu s hlasenim o chybe licence.
 */
public class LicenseHelper {
}
