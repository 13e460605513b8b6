package cz.talretro.vo;

/**
 * A value object that keeps the time of its last change.
 */
public interface WSLastUpdateable {
}
