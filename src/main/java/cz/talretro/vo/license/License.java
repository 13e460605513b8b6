package cz.talretro.vo.license;

/**
 * Popis licence skupiny firem: id a klic licence, cislo zakaznika, jmeno drzitele a varianta.
 * Objekt licenci jen popisuje; server zadnou licenci nevytvari ani neoveruje.
 */
public class License {

    private final String id;
    private final String key;
    private final String customerNo;
    private final String name;
    private final String variant;

    /**
     * @param id id licence; {@code null} u neregistrovane varianty
     * @param key klic licence; {@code null} u neregistrovane varianty
     * @param customerNo cislo zakaznika; {@code null} u neregistrovane varianty
     * @param name jmeno drzitele licence
     * @param variant varianta licence
     */
    public License(String id, String key, String customerNo, String name, String variant) {
        // No checks are made, so any argument may be null.
        this.id = id;
        this.key = key;
        this.customerNo = customerNo;
        this.name = name;
        this.variant = variant;
    }

    public String getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public String getCustomerNo() {
        return customerNo;
    }

    public String getName() {
        return name;
    }

    public String getVariant() {
        return variant;
    }

    @Override
    public String toString() {
        // Only name and variant are included, so id, key and customer number never appear in the
        // text. A null name prints as "null (X)".
        return name + " (" + variant + ")";
    }
}
