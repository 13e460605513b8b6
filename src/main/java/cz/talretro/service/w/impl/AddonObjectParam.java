package cz.talretro.service.w.impl;

/**
 * Parameter of an addon resolved to a record of the company: its name, the bean key of the
 * record's evidence and the record id.
 */
public class AddonObjectParam {

    private final String name;
    private final String beanKey;
    private final int id;

    /**
     * The name becomes a URL template placeholder, and the id is written as decimal text.
     */
    public AddonObjectParam(String name, String beanKey, int id) {
        this.name = name;
        this.beanKey = beanKey;
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public String getBeanKey() {
        return beanKey;
    }

    public int getId() {
        return id;
    }
}
