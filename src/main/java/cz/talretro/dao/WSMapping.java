package cz.talretro.dao;

import java.util.Map;

import org.hibernate.MappingException;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.persister.entity.AbstractEntityPersister;
import org.hibernate.persister.entity.EntityPersister;

/**
 * Prevod jmen vlastnosti value objektu na jmena v databazi podle mapovani Hibernate: vlastnost na
 * sloupec, klic {@value #ENTITY} na tabulku tridy.
 */
public class WSMapping {

    /** Jmeno, pod kterym {@link #convertToColumn(String, String)} vraci tabulku tridy. */
    public static final String ENTITY = "entity";

    private final WSHibernateUtil hibernateUtil;

    public WSMapping(WSHibernateUtil hibernateUtil) {
        this.hibernateUtil = hibernateUtil;
    }

    /**
     * @return true, kdyz vlastnost tridy ma v tabulce sloupec (kolekce a nemapovane vlastnosti ne)
     */
    public boolean existsColumn(Class<?> voClass, String propertyName) {
        return convertToColumn(voClass.getName(), propertyName) != null;
    }

    public String convertToColumn(Class<?> voClass, String propertyName) {
        return convertToColumn(voClass.getName(), propertyName);
    }

    /**
     * @param voClassName plne jmeno tridy value objektu
     * @param propertyName vlastnost, nebo {@value #ENTITY} pro tabulku tridy
     * @return sloupec vlastnosti (prvni, ma-li jich vic) nebo tabulka; null, kdyz trida nebo
     *         vlastnost nema mapovani
     */
    public String convertToColumn(String voClassName, String propertyName) {
        // This check comes first, so a property literally named "entity" always yields the table,
        // never a column.
        if (ENTITY.equals(propertyName)) {
            Map<String, String> classMapping = hibernateUtil.getClassMapping(voClassName);
            return classMapping != null ? classMapping.get(ENTITY) : null;
        }
        // A no-op once the factory is built. Without it, getSessionFactory would return null
        // before the first session.
        hibernateUtil.buildSessionFactory();
        try {
            EntityPersister persister = hibernateUtil.getSessionFactory().unwrap(SessionFactoryImplementor.class)
                    .getMetamodel().entityPersister(voClassName);
            if (!(persister instanceof AbstractEntityPersister)) {
                return null;
            }
            String[] columns = ((AbstractEntityPersister) persister).getPropertyColumnNames(propertyName);
            // A property mapped to several columns yields only its first column.
            return columns != null && columns.length > 0 ? columns[0] : null;
        } catch (MappingException e) {
            return null;
        }
    }
}
