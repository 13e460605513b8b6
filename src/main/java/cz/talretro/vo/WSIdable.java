package cz.talretro.vo;

/**
 * An object identified by the numeric id of its database record.
 */
public interface WSIdable {

    /**
     * @return id of the record
     */
    int getId();
}
