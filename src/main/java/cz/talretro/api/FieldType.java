package cz.talretro.api;

/**
 * Druh udaje ve vlastnosti evidence, podle ktereho se s vlastnosti zachazi zvlast (napr. osobni
 * udaj podle GDPR); v popisu vlastnosti se uvadi jmenem.
 */
public interface FieldType {

    /**
     * @return jmeno druhu udaje
     */
    String name();
}
