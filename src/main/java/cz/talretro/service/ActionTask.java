package cz.talretro.service;

/**
 * Uloha, ktera provede pojmenovanou akci evidence nad zaznamem
 * ({@link WSValueObjectBL#getActionTask(String, cz.talretro.vo.WSValueObject)}).
 *
 * @param <T> typ zaznamu evidence
 */
@FunctionalInterface
public interface ActionTask<T> {

    /**
     * Provede akci.
     *
     * @param vo zaznam, nad kterym se akce provadi; {@code null} u akce bez zaznamu
     * @throws WSBusinessException kdyz akci nelze provest
     */
    void perform(T vo) throws WSBusinessException;
}
