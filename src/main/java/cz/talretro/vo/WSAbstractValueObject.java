package cz.talretro.vo;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;

import org.hibernate.Hibernate;

/**
 * Spolecny zaklad hodnotovych objektu mapovanych Hibernatem: ciselne id zaznamu pridelene
 * databazi ({@code -1} u objektu, ktery jeste neni ulozen) a pristup k vlastnostem podle jmena.
 * Sloupec id pojmenuje potomek pres {@code @AttributeOverride(name = "id", ...)}.
 */
@MappedSuperclass
public abstract class WSAbstractValueObject implements WSValueObject {

    /** Id objektu, ktery jeste neni v databazi. */
    public static final int NEW_ID = -1;

    /**
     * IDENTITY means the database assigns the id on insert. Until then the id stays NEW_ID (-1).
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private int id = NEW_ID;

    @Override
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    @Override
    public boolean isPersistent() {
        // Only the id decides. After setId(NEW_ID), a stored object looks new again.
        return id != NEW_ID;
    }

    /**
     * Stejny zaznam: objekt stejne tridy se stejnym id; neulozene objekty jsou stejne jen samy se
     * sebou.
     */
    @Override
    public boolean equalsIgnoreVersion(Object other) {
        if (this == other) {
            return true;
        }
        // Every unsaved object has id -1, so an unsaved object is equal only to itself.
        if (!(other instanceof WSValueObject) || !isPersistent()) {
            return false;
        }
        WSValueObject vo = (WSValueObject) other;
        // getVoClass strips a Hibernate proxy, so a proxy and the loaded object of the same record
        // compare equal.
        return vo.getVoClass() == getVoClass() && vo.getId() == id;
    }

    @Override
    public boolean containsProperty(String propertyName) {
        // A null name, an unknown name or a property without a getter gives false.
        return findReadMethod(propertyName) != null;
    }

    /**
     * @throws IllegalArgumentException kdyz objekt vlastnost nema
     */
    @Override
    public Object getValue(String propertyName) {
        Method getter = findReadMethod(propertyName);
        if (getter == null) {
            throw new IllegalArgumentException("Neznámá vlastnost '" + propertyName + "' objektu "
                    + getVoClass().getSimpleName() + ".");
        }
        try {
            // An exception thrown by the getter arrives wrapped in InvocationTargetException and
            // is kept as the cause.
            return getter.invoke(this);
        } catch (IllegalAccessException | InvocationTargetException e) {
            throw new IllegalStateException("Vlastnost '" + propertyName + "' nelze přečíst.", e);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public Class<? extends WSValueObject> getVoClass() {
        return (Class<? extends WSValueObject>) Hibernate.getClass(this);
    }

    private Method findReadMethod(String propertyName) {
        if (propertyName == null) {
            return null;
        }
        BeanInfo info;
        try {
            // The unproxied class is introspected. Bean properties include "class" from Object and
            // "persistent" from isPersistent, so containsProperty("class") is true.
            info = Introspector.getBeanInfo(getVoClass());
        } catch (IntrospectionException e) {
            throw new IllegalStateException(e);
        }
        for (PropertyDescriptor pd : info.getPropertyDescriptors()) {
            if (pd.getName().equals(propertyName)) {
                return pd.getReadMethod();
            }
        }
        return null;
    }
}
