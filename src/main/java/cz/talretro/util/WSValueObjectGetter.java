package cz.talretro.util;

/**
 * Hodnota zjistena z hodnotoveho objektu (napr. klic pro seskupeni).
 *
 * @param <T> typ objektu
 * @param <K> typ hodnoty
 */
public interface WSValueObjectGetter<T, K> {

    K getValue(T vo);
}
