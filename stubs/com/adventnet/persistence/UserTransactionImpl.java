// Stand-in for the platform's transaction service: a UserTransaction binding one H2 connection to the calling thread.
package com.adventnet.persistence;

import com.adventnet.mfw.message.Messenger;
import com.adventnet.persistence.cache.CacheManager;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

/**
 * Between begin and commit/rollback every PersistenceImpl read and write of the thread runs on one connection
 * of the default PersistenceImpl with autocommit off. The notices of its writes are held: commit publishes them in
 * order, rollback drops them. Rollback without a transaction does nothing.
 */
public final class UserTransactionImpl implements UserTransaction {

	private static final Logger LOGGER = Logger.getLogger(UserTransactionImpl.class.getName());
	private static final UserTransactionImpl INSTANCE = new UserTransactionImpl();
	private static final ThreadLocal<Txn> CURRENT = new ThreadLocal<>();

	private static final class Txn {
		final Connection connection;
		final Set<String> tables = new HashSet<>();
		final List<OperationInfo> notices = new ArrayList<>();
		int status = Status.STATUS_ACTIVE;

		Txn(Connection connection) {
			this.connection = connection;
		}
	}

	private UserTransactionImpl() {
	}

	/** The UserTransaction; it acts on the calling thread's transaction. */
	public static UserTransaction getUserTransaction() {
		return INSTANCE;
	}

	static Connection boundConnection() {
		Txn t = CURRENT.get();
		return t == null ? null : t.connection;
	}

	/** Holds the notice of a write of the thread's transaction until it ends; false when there is none. */
	static boolean noteWrite(Collection<String> tables, OperationInfo notice) {
		Txn t = CURRENT.get();
		if (t == null) {
			return false;
		}
		t.tables.addAll(tables);
		t.notices.add(notice);
		return true;
	}

	@Override
	public void begin() throws NotSupportedException, SystemException {
		if (CURRENT.get() != null) {
			throw new NotSupportedException("The thread already has a transaction (no nesting)");
		}
		try {
			Connection c = PersistenceImpl.getDefault().openConnection();
			c.setAutoCommit(false);
			CURRENT.set(new Txn(c));
		} catch (SQLException e) {
			throw systemException(e);
		}
	}

	@Override
	public void commit() throws RollbackException, SystemException {
		Txn t = CURRENT.get();
		if (t == null) {
			throw new IllegalStateException("No transaction to commit");
		}
		CURRENT.remove();
		try {
			if (t.status == Status.STATUS_MARKED_ROLLBACK) {
				t.connection.rollback();
				CacheManager.tablesChanged(t.tables);
				throw new RollbackException("The transaction was marked for rollback");
			}
			t.connection.commit();
		} catch (SQLException e) {
			rollbackQuietly(t);
			throw systemException(e);
		} finally {
			close(t);
		}
		for (OperationInfo notice : t.notices) {
			Messenger.publish(PersistenceImpl.TOPIC, notice);
		}
	}

	@Override
	public void rollback() throws SystemException {
		Txn t = CURRENT.get();
		if (t == null) {
			// With no transaction bound to the thread this stub returns quietly, unlike JTA's
			// UserTransaction.rollback, which throws IllegalStateException when the thread has no
			// transaction.
			return;
		}
		CURRENT.remove();
		try {
			t.connection.rollback();
		} catch (SQLException e) {
			throw systemException(e);
		} finally {
			// Entries cached from uncommitted rows must go too.
			CacheManager.tablesChanged(t.tables);
			close(t);
		}
	}

	@Override
	public void setRollbackOnly() {
		Txn t = CURRENT.get();
		if (t == null) {
			throw new IllegalStateException("No transaction");
		}
		t.status = Status.STATUS_MARKED_ROLLBACK;
	}

	@Override
	public int getStatus() {
		Txn t = CURRENT.get();
		return t == null ? Status.STATUS_NO_TRANSACTION : t.status;
	}

	@Override
	public void setTransactionTimeout(int seconds) {
		// Transactions are not timed out by this stand-in; the value is accepted and not enforced.
	}

	private static void rollbackQuietly(Txn t) {
		try {
			t.connection.rollback();
		} catch (SQLException e) {
			LOGGER.log(Level.WARNING, "Rollback after a failed commit failed", e);
		}
		CacheManager.tablesChanged(t.tables);
	}

	private static void close(Txn t) {
		try {
			t.connection.setAutoCommit(true);
			t.connection.close();
		} catch (SQLException e) {
			LOGGER.log(Level.WARNING, "Closing the transaction's connection failed", e);
		}
	}

	private static SystemException systemException(SQLException e) {
		SystemException se = new SystemException(e.getMessage());
		se.initCause(e);
		return se;
	}
}
