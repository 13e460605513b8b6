package cz.talretro.util;

import cz.talretro.vo.WSValueObject;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Prace s vlastnostmi hodnotovych objektu pres reflexi.
 */
public final class WSBeanUtils {

    private WSBeanUtils() {
    }

    /**
     * Vlastnost, kterou objekt nema.
     */
    public static class WSPropertyNotFoundException extends RuntimeException {

        private static final long serialVersionUID = 1L;

        private final String propertyName;

        public WSPropertyNotFoundException(String propertyName, Class<?> beanClass) {
            super("Vlastnost '" + propertyName + "' v " + beanClass.getSimpleName() + " neexistuje.");
            this.propertyName = propertyName;
        }

        /**
         * @return jmeno hledane vlastnosti
         */
        public String getPropertyName() {
            return propertyName;
        }
    }

    /**
     * @return novy prazdny objekt tridy (verejny konstruktor bez parametru)
     */
    public static WSValueObject getVoFromClass(Class<? extends WSValueObject> voClass) {
        try {
            // Needs a no-argument constructor. InvocationTargetException means the constructor
            // itself threw; every failure becomes IllegalStateException.
            return voClass.getDeclaredConstructor().newInstance();
        } catch (InstantiationException | IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            throw new IllegalStateException("Objekt " + voClass.getName() + " nelze vytvořit.", e);
        }
    }

    /**
     * Anotace vlastnosti: na getteru, jinak na stejnojmennem poli tridy nebo jejich predku.
     *
     * @return anotace, nebo null, kdyz ji vlastnost nema
     * @throws WSPropertyNotFoundException kdyz objekt vlastnost nema
     */
    public static Annotation getPropertyAnnotation(String propertyName, Class<? extends Annotation> annotationClass,
            WSValueObject vo) {
        // Properties are looked up on getVoClass(), not on the runtime class.
        Class<?> beanClass = vo.getVoClass();
        PropertyDescriptor pd = findProperty(beanClass, propertyName);
        if (pd == null) {
            throw new WSPropertyNotFoundException(propertyName, beanClass);
        }
        Method getter = pd.getReadMethod();
        // An annotation on the getter takes precedence over one on the field.
        if (getter != null && getter.isAnnotationPresent(annotationClass)) {
            return getter.getAnnotation(annotationClass);
        }
        for (Class<?> c = beanClass; c != null && c != Object.class; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(propertyName);
                // The nearest class declaring the field decides. If that field lacks the
                // annotation, the result is null and superclasses are not searched.
                return field.getAnnotation(annotationClass);
            } catch (NoSuchFieldException e) {
                // pole je az v predkovi
            }
        }
        // Also reached when no class in the hierarchy declares a field of that name.
        return null;
    }

    /**
     * Jmeno vlastnosti pro razeni tak, jak ho ma trida: jmeno zadane v jine velikosti pismen se
     * prevede na skutecne jmeno vlastnosti. Jmeno, ktere trida nezna, vrati beze zmeny (jeho
     * chybu ohlasi kontrola razeni).
     */
    public static String getOrderByPropertyName(String propertyName, Class<?> beanClass) {
        // An exact match needs no case-insensitive search.
        if (propertyName == null || findProperty(beanClass, propertyName) != null) {
            return propertyName;
        }
        String found = null;
        for (PropertyDescriptor pd : getBeanInfo(beanClass).getPropertyDescriptors()) {
            if (pd.getName().equalsIgnoreCase(propertyName)) {
                // Two properties differing only in case are ambiguous, so the input is returned
                // unchanged.
                if (found != null) {
                    return propertyName;
                }
                found = pd.getName();
            }
        }
        return found != null ? found : propertyName;
    }

    private static PropertyDescriptor findProperty(Class<?> beanClass, String propertyName) {
        for (PropertyDescriptor pd : getBeanInfo(beanClass).getPropertyDescriptors()) {
            if (pd.getName().equals(propertyName)) {
                return pd;
            }
        }
        return null;
    }

    private static BeanInfo getBeanInfo(Class<?> beanClass) {
        try {
            // Introspector caches BeanInfo per class, so repeated lookups stay cheap.
            return Introspector.getBeanInfo(beanClass);
        } catch (IntrospectionException e) {
            throw new IllegalStateException(e);
        }
    }
}
