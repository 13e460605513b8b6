package cz.talretro.service.impl;

import cz.talretro.service.WSBusinessException;

import org.hibernate.Transaction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs a {@link TxAction} in one transaction of the session of the given business logic:
 * commits it when the action ends normally and rolls it back when the action throws.
 */
public class TransactionalProcess {

    private static final Logger LOG = LoggerFactory.getLogger(TransactionalProcess.class);

    private final WSValueObjectBLImpl<?> bl;

    public TransactionalProcess(WSValueObjectBLImpl<?> bl) {
        this.bl = bl;
    }

    /**
     * Runs the action. A {@link Rollback} thrown by the action rolls the transaction back and
     * ends normally; any other failure rolls it back and is passed on.
     */
    public void process(TxAction action) throws WSBusinessException {
        try {
            bl.doBusinessTask(() -> {
                try {
                    // Rollback is checked and cannot leave the lambda. Wrapping it in a private
                    // unchecked signal lets it pass through doBusinessTask and be told apart from
                    // real failures, which propagate unchanged.
                    action.exec();
                } catch (Rollback r) {
                    throw new RollbackSignal(r);
                }
                return null;
            });
        } catch (RollbackSignal s) {
            // uvnitr jiz bezici transakce se odvola az ta
            Transaction tx = bl.getSessionManager().getSession().getTransaction();
            // The transaction is marked rather than rolled back here, and only while it is still
            // active.
            if (tx.isActive()) {
                tx.markRollbackOnly();
            }
            LOG.debug("Transakce odvolana");
        }
    }

    /**
     * Thrown by an action to roll its transaction back without an error.
     */
    public static class Rollback extends Exception {
    }

    /**
     * Private, so no code outside this class can throw or catch the signal.
     */
    private static final class RollbackSignal extends RuntimeException {
        RollbackSignal(Rollback cause) {
            super(cause);
        }
    }
}
