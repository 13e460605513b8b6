package cz.talretro.vo;

/**
 * A value object with a code (abbreviation) the user identifies it by.
 */
public interface WSKodable {

    /**
     * @return code of the object
     */
    String getKod();
}
