package cz.talretro.vo;

/**
 * A value object that can carry labels (property {@code vybKlice}, the selected labels).
 */
public interface Klicable {
}
