package cz.talretro.service.impl;

import cz.talretro.service.WSBusinessException;

/**
 * Work that {@link TransactionalProcess} runs in one database transaction.
 */
public interface TxAction {

    /**
     * Does the work.
     *
     * @throws WSBusinessException when the work fails; the transaction is rolled back
     * @throws TransactionalProcess.Rollback to roll the transaction back without an error
     */
    void exec() throws WSBusinessException, TransactionalProcess.Rollback;
}
