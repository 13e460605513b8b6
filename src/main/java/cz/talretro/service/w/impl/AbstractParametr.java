package cz.talretro.service.w.impl;

import cz.talretro.api.PropertyDescriptor;

/**
 * Druh parametru firmy: jmeno, pod kterym se hodnota uklada (formular 30042), typ hodnoty a
 * vychozi hodnota, ktera plati, dokud hodnota neni ulozena.
 */
public abstract class AbstractParametr {

    /** Kdo parametr cte. */
    public enum ParametrType {
        /** Chovani serveru. */
        SERVER,
        /** Webove uzivatelske rozhrani (cte je pres evidenci parametru). */
        WUI
    }

    private final String name;
    private final ParametrType parametrType;
    private final PropertyDescriptor.PropertyType propertyType;
    /**
     * This may be null. parseValue is not applied to it.
     */
    private final Object defaultValue;

    /**
     * No argument is checked. A null name reaches getName and toString unchanged.
     */
    protected AbstractParametr(String name, ParametrType parametrType, PropertyDescriptor.PropertyType propertyType,
            Object defaultValue) {
        this.name = name;
        this.parametrType = parametrType;
        this.propertyType = propertyType;
        this.defaultValue = defaultValue;
    }

    /**
     * @return jmeno parametru (ulozene v {@code paramK})
     */
    public String getName() {
        return name;
    }

    public ParametrType getParametrType() {
        return parametrType;
    }

    /**
     * @return typ hodnoty, jak jej popisuje API
     */
    public PropertyDescriptor.PropertyType getPropertyType() {
        return propertyType;
    }

    /**
     * @return hodnota, ktera plati bez ulozene hodnoty; muze byt {@code null}
     */
    public Object getDefaultValue() {
        return defaultValue;
    }

    /**
     * @param hodnota ulozena hodnota (text)
     * @return hodnota v typu parametru
     */
    public abstract Object parseValue(String hodnota);

    /**
     * The parameter prints as its stored name, the same text as getName.
     */
    @Override
    public String toString() {
        return name;
    }
}
