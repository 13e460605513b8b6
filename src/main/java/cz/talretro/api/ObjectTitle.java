package cz.talretro.api;

import cz.talretro.vo.WSIdable;

/** Gives the title of a record of an evidence. */
public interface ObjectTitle {

    /**
     * Takes any WSIdable; the implementation decides how the title is formed.
     */
    String getTitle(WSIdable obj);
}
