package cz.talretro.api.doplnek;

/**
 * Objekt, ke kteremu se doplnek instaluje: nazev parametru doplnku (napr. {@code bankId}) a id
 * zaznamu.
 */
public class AddonTargetObject {

    private final String name;
    private final Integer id;

    /**
     * Both values are stored as given and neither is checked, so either may be null.
     */
    public AddonTargetObject(String name, Integer id) {
        this.name = name;
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public Integer getId() {
        return id;
    }
}
