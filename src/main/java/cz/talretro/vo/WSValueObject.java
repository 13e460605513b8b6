package cz.talretro.vo;

/**
 * A value object: one record of an evidence, persisted by Hibernate.
 */
public interface WSValueObject extends WSIdable {

    /**
     * @return whether the object is stored in the database (it has an id given by the database)
     */
    boolean isPersistent();

    /**
     * Compares two value objects without regard to their version (the optimistic-locking counter).
     *
     * @param other object to compare with
     * @return whether both objects are the same record
     */
    boolean equalsIgnoreVersion(Object other);

    /**
     * @param propertyName name of a property
     * @return whether the object has the property
     */
    boolean containsProperty(String propertyName);

    /**
     * @param propertyName name of a property
     * @return value of the property
     */
    Object getValue(String propertyName);

    /**
     * @return class of the value object (without a Hibernate proxy around it)
     */
    Class<? extends WSValueObject> getVoClass();
}
