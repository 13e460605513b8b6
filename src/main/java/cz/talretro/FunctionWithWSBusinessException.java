package cz.talretro;

import cz.talretro.service.WSBusinessException;

/**
 * A function that may throw {@link WSBusinessException}.
 *
 * @param <T> type of the argument
 * @param <R> type of the result
 */
@FunctionalInterface
public interface FunctionWithWSBusinessException<T, R> {

    /**
     * @param t argument
     * @return result
     * @throws WSBusinessException when the function fails
     */
    R apply(T t) throws WSBusinessException;
}
