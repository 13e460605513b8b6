package cz.talretro.service;

import cz.talretro.dao.WSDaoException;

/**
 * A piece of work run by {@link Executor#doBusinessTask(WSBusinessTxTask)} in one database
 * transaction.
 *
 * @param <T> type of the result
 */
@FunctionalInterface
public interface WSBusinessTxTask<T> {

    /**
     * Does the work inside the transaction.
     *
     * @return result of the work
     * @throws WSBusinessException when the work fails; the transaction is rolled back
     * @throws WSDaoException when the database fails; the transaction is rolled back
     */
    T execute() throws WSBusinessException, WSDaoException;

    /**
     * Runs tasks in a transaction. It is a type of its own, without type parameters, so that a
     * task keeps the type of its result even when the business logic is used as a raw type.
     */
    interface Executor {

        /**
         * Runs the task in one transaction: commits it when the task ends normally, rolls it back
         * when the task throws.
         *
         * @param task the task
         * @param <R> type of the result
         * @return result of the task
         * @throws WSBusinessException when the task or the transaction fails
         */
        <R> R doBusinessTask(WSBusinessTxTask<R> task) throws WSBusinessException;
    }
}
