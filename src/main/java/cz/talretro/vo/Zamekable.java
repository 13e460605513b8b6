package cz.talretro.vo;

/**
 * Hodnotovy objekt, na ktery lze polozit zamek (formular 30100); zamceny zaznam nelze menit ani
 * mazat.
 */
public interface Zamekable extends WSValueObject {
}
