/*
 * Runs a JDBC callback inside a transaction on the connection of a newly opened Hibernate session.
 * The session is closed afterwards, even when the callback throws.
 */
package cz.talretro.server.changes;

import cz.talretro.dao.WSHibernateUtil;
import cz.talretro.util.Mutable;
import cz.talretro.util.jdbc.TxManager;
import cz.talretro.util.jdbc.TxManagerAction;
import cz.talretro.util.jdbc.TxManagerFunction;

import java.sql.Connection;
import java.sql.SQLException;

import org.hibernate.Session;
import org.hibernate.jdbc.Work;

final class HibernateJdbc {
	
	private HibernateJdbc() {}

	static <T> T getWithConnection(final TxManagerFunction<T> callback) {
		// The anonymous Work cannot assign a local variable, so the callback's result is carried
		// out through this holder and read after the session has been closed.
		final Mutable<T> result = new Mutable<T>();
		WSHibernateUtil hibUtil = WSHibernateUtil.getDefaultHibernateUtil();
		Session session = hibUtil.openSession();
		try {
			session.doWork(new Work() {
				
				@Override
				public void execute(Connection connection) throws SQLException {
					result.set(TxManager.onetime(() -> connection).getInTransaction(callback));
				}
			});
		} finally {
			hibUtil.closeSession(session);
		}
		return result.get();
	}
	
	static void doWithConnection(final TxManagerAction callback) {
		WSHibernateUtil hibUtil = WSHibernateUtil.getDefaultHibernateUtil();
		Session session = hibUtil.openSession();
		try {
			session.doWork(new Work() {
				
				@Override
				public void execute(Connection connection) throws SQLException {
					// Same as getWithConnection, but for callbacks that return no result.
					TxManager.onetime(() -> connection).doInTransaction(callback);
				}
			});
		} finally {
			hibUtil.closeSession(session);
		}
	}
}
