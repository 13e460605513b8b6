package cz.talretro.api;

import java.util.List;

/** Data of the form of financial statements: the statements the user can compute and print. */
public class SestavaFormData {

    public final List<SestavaApi> sestavy;

    /**
     * The list is kept by reference, not copied.
     */
    public SestavaFormData(List<SestavaApi> sestavy) {
        this.sestavy = sestavy;
    }
}
