package cz.talretro.api;

import cz.talretro.vo.WSIdable;
import java.util.List;

/** What the form of a record needs for one property: the values it may take. */
public class EditInfo {

    private List<? extends WSIdable> possibleValues;

    /** Records the property may point to; null when not restricted. */
    public List<? extends WSIdable> getPossibleValues() {
        return possibleValues;
    }

    /**
     * The list is kept as given. Passing null lifts the restriction.
     */
    public void setPossibleValues(List<? extends WSIdable> possibleValues) {
        this.possibleValues = possibleValues;
    }
}
