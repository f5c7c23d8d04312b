// Stand-in for the platform's persistence service: reads and writes DataObjects in an H2 database over JDBC.
package com.adventnet.persistence;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.message.Messenger;
import com.adventnet.persistence.cache.CacheManager;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

import org.h2.jdbcx.JdbcConnectionPool;

/**
 * One database per process: the last instance created is the default one that new Row, MetaDataUtil and
 * UserTransactionImpl use. Writes run on the connection of the thread's transaction (UserTransactionImpl) when
 * there is one, otherwise each write commits on its own. After each write the cache entries of the written tables
 * are dropped and an OperationInfo is published on Messenger topic "PersistenceTopic" (by the transaction's commit,
 * for a write inside one).
 */
public class PersistenceImpl implements Persistence {

	public static final String TOPIC = "PersistenceTopic";

	private static volatile PersistenceImpl defaultInstance;

	private final DataSource dataSource;
	private final Map<String, TableMeta> metaCache = new ConcurrentHashMap<>();

	/** Opens a pooled H2 database (user "sa", empty password), e.g. jdbc:h2:mem:t;DB_CLOSE_DELAY=-1. */
	public PersistenceImpl(String jdbcUrl) {
		this(pool(jdbcUrl));
	}

	public PersistenceImpl(DataSource dataSource) {
		this.dataSource = dataSource;
		try (Connection c = dataSource.getConnection(); Statement s = c.createStatement()) {
			// Keys handed out by new Row; explicit seed ids stay below the start value.
			s.execute("CREATE SEQUENCE IF NOT EXISTS ROW_ID_SEQ START WITH 100000");
		} catch (SQLException e) {
			throw new IllegalStateException("Cannot open the database: " + e.getMessage(), e);
		}
		defaultInstance = this;
	}

	private static DataSource pool(String jdbcUrl) {
		JdbcConnectionPool pool = JdbcConnectionPool.create(jdbcUrl, "sa", "");
		pool.setMaxConnections(64);
		return pool;
	}

	/** The instance created last. */
	public static PersistenceImpl getDefault() {
		PersistenceImpl p = defaultInstance;
		if (p == null) {
			throw new IllegalStateException("No PersistenceImpl has been created");
		}
		return p;
	}

	static TableMeta metaOrNull(String tableName) {
		PersistenceImpl p = defaultInstance;
		return p == null ? null : p.meta(tableName);
	}

	public DataSource getDataSource() {
		return dataSource;
	}

	Connection openConnection() throws SQLException {
		return dataSource.getConnection();
	}

	/** Primary-key columns (upper case, in order) of the table, null when the table does not exist. */
	public List<String> getPrimaryKeyColumns(String tableName) {
		TableMeta m = meta(tableName);
		return m == null ? null : m.primaryKey;
	}

	@Override
	public DataObject constructDataObject() {
		return new WritableDataObject();
	}

	@Override
	public DataObject get(SelectQuery query) throws DataAccessException {
		return read(c -> fetch(c, query));
	}

	@Override
	public DataObject get(String tableName, Criteria criteria) throws DataAccessException {
		return get(allColumns(tableName, criteria));
	}

	/** Row count of the query (its range ignored); a query selecting count() returns that value. */
	public long getCount(SelectQuery query) throws DataAccessException {
		return read(c -> {
			boolean aggregate = false;
			boolean distinct = false;
			for (Column col : query.getSelectColumns()) {
				aggregate |= col.getFunction() != null;
				distinct |= col.isDistinct();
			}
			List<Object> params = new ArrayList<>();
			String sql = aggregate ? SqlBuilder.plain(query, params, true)
					: distinct ? "SELECT COUNT(*) FROM (" + SqlBuilder.plain(query, params, false) + ") C"
					: "SELECT COUNT(*)" + SqlBuilder.fromWhere(query, params);
			try (PreparedStatement ps = prepare(c, sql, params); ResultSet rs = ps.executeQuery()) {
				return rs.next() && rs.getObject(1) != null ? ((Number) rs.getObject(1)).longValue() : 0L;
			}
		});
	}

	@Override
	public DataObject add(DataObject dataObject) throws DataAccessException {
		return persist(dataObject);
	}

	@Override
	public DataObject update(DataObject dataObject) throws DataAccessException {
		return persist(dataObject);
	}

	@Override
	public void delete(Criteria criteria) throws DataAccessException {
		String table = criteria == null ? null : criteria.getFirstColumn().getTableAlias();
		if (table == null) {
			throw new DataAccessException("delete needs a criteria on a table column: " + criteria);
		}
		SelectQuery query = allColumns(table, criteria);
		WritableDataObject notice = new WritableDataObject();
		write(c -> {
			WritableDataObject found = fetch(c, query);
			List<Object> params = new ArrayList<>();
			StringBuilder sql = new StringBuilder("DELETE FROM ").append(SqlBuilder.q(table)).append(' ').append(SqlBuilder.q(table))
					.append(" WHERE ");
			SqlBuilder.criteria(criteria, sql, params);
			try (PreparedStatement ps = prepare(c, sql.toString(), params)) {
				ps.executeUpdate();
			}
			for (Iterator<Row> it = found.getRows(table); it.hasNext();) {
				notice.addDeletedRow(it.next());
			}
			return null;
		});
		if (!notice.getOperations().isEmpty()) {
			afterWrite(Set.of(table), notice);
		}
	}

	private static SelectQuery allColumns(String tableName, Criteria criteria) {
		SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
		query.addSelectColumn(Column.getColumn(tableName, "*"));
		query.setCriteria(criteria);
		return query;
	}

	/** Values of the first column of a plain select (in-memory evaluation of a DerivedColumn). */
	List<Object> firstColumnValues(SelectQuery query) {
		try {
			return read(c -> {
				List<Object> params = new ArrayList<>();
				List<Object> values = new ArrayList<>();
				try (PreparedStatement ps = prepare(c, SqlBuilder.plain(query, params, true), params); ResultSet rs = ps.executeQuery()) {
					while (rs.next()) {
						values.add(rs.getObject(1));
					}
				}
				return values;
			});
		} catch (DataAccessException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	long nextId() {
		try {
			return read(c -> {
				try (Statement s = c.createStatement(); ResultSet rs = s.executeQuery("SELECT NEXT VALUE FOR ROW_ID_SEQ")) {
					rs.next();
					return rs.getLong(1);
				}
			});
		} catch (DataAccessException e) {
			throw new IllegalStateException("Cannot take a row id: " + e.getMessage(), e);
		}
	}

	// ---- connections ----

	private interface Work<T> {
		T run(Connection c) throws SQLException, DataAccessException;
	}

	private <T> T read(Work<T> work) throws DataAccessException {
		Connection bound = UserTransactionImpl.boundConnection();
		try {
			if (bound != null) {
				return work.run(bound);
			}
			try (Connection c = dataSource.getConnection()) {
				return work.run(c);
			}
		} catch (SQLException e) {
			throw new DataAccessException(e.getMessage(), e);
		}
	}

	/** On the thread's transaction, or else all-or-nothing in a transaction of its own. */
	private <T> T write(Work<T> work) throws DataAccessException {
		Connection bound = UserTransactionImpl.boundConnection();
		try {
			if (bound != null) {
				return work.run(bound);
			}
			try (Connection c = dataSource.getConnection()) {
				c.setAutoCommit(false);
				try {
					T result = work.run(c);
					c.commit();
					return result;
				} catch (SQLException | DataAccessException | RuntimeException e) {
					c.rollback();
					throw e;
				} finally {
					c.setAutoCommit(true);
				}
			}
		} catch (SQLException e) {
			throw new DataAccessException(e.getMessage(), e);
		}
	}

	private static PreparedStatement prepare(Connection c, String sql, List<Object> params) throws SQLException {
		PreparedStatement ps = c.prepareStatement(sql);
		for (int i = 0; i < params.size(); i++) {
			ps.setObject(i + 1, SqlBuilder.param(params.get(i)));
		}
		return ps;
	}

	// ---- reading ----

	private WritableDataObject fetch(Connection c, SelectQuery query) throws SQLException, DataAccessException {
		SqlBuilder.Plan plan = SqlBuilder.forRows(query, this);
		WritableDataObject result = new WritableDataObject();
		Map<Table, Set<List<Object>>> seen = new IdentityHashMap<>();
		try (PreparedStatement ps = prepare(c, plan.sql, plan.params); ResultSet rs = ps.executeQuery()) {
			ResultSetMetaData md = rs.getMetaData();
			while (rs.next()) {
				Map<Table, Row> rowsHere = new LinkedHashMap<>();
				Set<Table> withValues = new HashSet<>();
				for (int i = 0; i < plan.items.size(); i++) {
					SqlBuilder.Item item = plan.items.get(i);
					Object value = value(rs, md, i + 1);
					rowsHere.computeIfAbsent(item.table, t -> new Row(t.getTableName(), t.getTableAlias(), meta(t.getTableName())))
							.load(item.column, value);
					if (value != null) {
						withValues.add(item.table);
					}
				}
				for (Map.Entry<Table, Row> e : rowsHere.entrySet()) {
					Row row = e.getValue();
					// A left-joined table without a match gives only nulls: no row.
					if (!withValues.contains(e.getKey())) {
						continue;
					}
					List<Object> key = row.originalKey();
					if (key == null) {
						key = new ArrayList<>();
						for (String col : row.getColumns()) {
							key.add(row.values().get(col));
						}
					}
					if (seen.computeIfAbsent(e.getKey(), t -> new HashSet<>()).add(key)) {
						row.markClean();
						result.addFetchedRow(row);
					}
				}
			}
		}
		return result;
	}

	private static Object value(ResultSet rs, ResultSetMetaData md, int i) throws SQLException {
		switch (md.getColumnType(i)) {
		case Types.CLOB:
		case Types.NCLOB:
			return rs.getString(i);
		case Types.BLOB:
			return rs.getBytes(i);
		default:
			return rs.getObject(i);
		}
	}

	// ---- writing ----

	private DataObject persist(DataObject dataObject) throws DataAccessException {
		WritableDataObject d = (WritableDataObject) dataObject;
		List<ActionInfo> operations = d.getOperations();
		if (operations.isEmpty()) {
			return d;
		}
		List<Row> inserts = new ArrayList<>();
		List<Row> updates = new ArrayList<>();
		List<Row> deletes = new ArrayList<>();
		Set<String> tables = new LinkedHashSet<>();
		for (ActionInfo a : operations) {
			Row r = a.getValue();
			tables.add(r.getOriginalTableName());
			(r.getOperationIndex() == 1 ? inserts : r.getOperationIndex() == 2 ? updates : deletes).add(r);
		}
		List<Row> orderedInserts = parentsFirst(inserts);
		List<Row> orderedDeletes = parentsFirst(deletes);
		java.util.Collections.reverse(orderedDeletes);
		write(c -> {
			// Deletes first: a row deleted and added again with the same key is replaced.
			for (Row r : orderedDeletes) {
				delete(c, r);
			}
			for (Row r : orderedInserts) {
				insert(c, r);
			}
			for (Row r : updates) {
				update(c, r);
			}
			return null;
		});
		DataObject notice = d.writtenCopy();
		d.markWritten();
		afterWrite(tables, notice);
		return d;
	}

	private void afterWrite(Collection<String> tables, DataObject notice) {
		CacheManager.tablesChanged(tables);
		OperationInfo info = new OperationInfo(notice);
		if (!UserTransactionImpl.noteWrite(tables, info)) {
			Messenger.publish(TOPIC, info);
		}
	}

	/** Rows of referenced (parent) tables before the rows that reference them; a cycle keeps the given order. */
	private static List<Row> parentsFirst(List<Row> rows) {
		List<Row> result = new ArrayList<>();
		List<Row> pending = new ArrayList<>(rows);
		while (!pending.isEmpty()) {
			boolean progressed = false;
			for (Iterator<Row> it = pending.iterator(); it.hasNext();) {
				Row r = it.next();
				if (!waitsForParent(r, pending)) {
					result.add(r);
					it.remove();
					progressed = true;
				}
			}
			if (!progressed) {
				result.addAll(pending);
				break;
			}
		}
		return result;
	}

	private static boolean waitsForParent(Row row, List<Row> pending) {
		if (row.meta() == null) {
			return false;
		}
		for (Row p : pending) {
			String parent = Row.upper(p.getOriginalTableName());
			if (p != row && !parent.equals(row.meta().name) && row.meta().parents.contains(parent)) {
				return true;
			}
		}
		return false;
	}

	private static void insert(Connection c, Row row) throws SQLException {
		Map<String, Object> values = row.values();
		List<String> columns = new ArrayList<>();
		for (String col : row.getColumns()) {
			if (values.containsKey(col)) {
				columns.add(col);
			}
		}
		String generated = null;
		if (row.meta() != null) {
			for (String key : row.meta().identityKeys) {
				if (values.get(key) == null) {
					generated = key;
					columns.remove(key);
				}
			}
		}
		StringBuilder sql = new StringBuilder("INSERT INTO ").append(SqlBuilder.q(row.getOriginalTableName()));
		List<Object> params = new ArrayList<>();
		if (columns.isEmpty()) {
			sql.append(" DEFAULT VALUES");
		} else {
			StringBuilder marks = new StringBuilder();
			String sep = "";
			sql.append(" (");
			for (String col : columns) {
				sql.append(sep).append(SqlBuilder.q(col));
				marks.append(sep).append('?');
				params.add(values.get(col));
				sep = ", ";
			}
			sql.append(") VALUES (").append(marks).append(')');
		}
		try (PreparedStatement ps = generated == null ? c.prepareStatement(sql.toString())
				: c.prepareStatement(sql.toString(), new String[] {generated})) {
			for (int i = 0; i < params.size(); i++) {
				ps.setObject(i + 1, SqlBuilder.param(params.get(i)));
			}
			ps.executeUpdate();
			if (generated != null) {
				try (ResultSet keys = ps.getGeneratedKeys()) {
					if (keys.next()) {
						row.load(generated, keys.getLong(1));
					}
				}
			}
		}
	}

	private static void update(Connection c, Row row) throws SQLException, DataAccessException {
		if (row.dirtyColumns().isEmpty()) {
			return;
		}
		StringBuilder sql = new StringBuilder("UPDATE ").append(SqlBuilder.q(row.getOriginalTableName())).append(" SET ");
		List<Object> params = new ArrayList<>();
		String sep = "";
		for (String col : row.dirtyColumns()) {
			sql.append(sep).append(SqlBuilder.q(col)).append(" = ?");
			params.add(row.values().get(col));
			sep = ", ";
		}
		appendKey(sql, row, params);
		try (PreparedStatement ps = prepare(c, sql.toString(), params)) {
			ps.executeUpdate();
		}
	}

	private static void delete(Connection c, Row row) throws SQLException, DataAccessException {
		StringBuilder sql = new StringBuilder("DELETE FROM ").append(SqlBuilder.q(row.getOriginalTableName()));
		List<Object> params = new ArrayList<>();
		appendKey(sql, row, params);
		try (PreparedStatement ps = prepare(c, sql.toString(), params)) {
			ps.executeUpdate();
		}
	}

	private static void appendKey(StringBuilder sql, Row row, List<Object> params) throws DataAccessException {
		List<Object> key = row.originalKey();
		if (key == null) {
			throw new DataAccessException("Table " + row.getOriginalTableName() + " has no primary key: its rows cannot be changed one by one");
		}
		List<String> columns = row.meta().primaryKey;
		for (int i = 0; i < columns.size(); i++) {
			sql.append(i == 0 ? " WHERE " : " AND ").append(SqlBuilder.q(columns.get(i))).append(" = ?");
			params.add(key.get(i));
		}
	}

	// ---- metadata ----

	/** Metadata of the table, null when it does not exist (not cached then). */
	TableMeta meta(String tableName) {
		String name = Row.upper(tableName);
		TableMeta m = metaCache.get(name);
		if (m != null) {
			return m;
		}
		try {
			m = read(c -> loadMeta(c, name));
		} catch (DataAccessException e) {
			throw new IllegalStateException("Cannot read the definition of " + tableName + ": " + e.getMessage(), e);
		}
		if (m != null) {
			metaCache.put(name, m);
		}
		return m;
	}

	private static TableMeta loadMeta(Connection c, String name) throws SQLException {
		List<String> columns = new ArrayList<>();
		Map<String, String> types = new HashMap<>();
		Set<String> identity = new HashSet<>();
		try (PreparedStatement ps = c.prepareStatement("SELECT COLUMN_NAME, DATA_TYPE, IS_IDENTITY FROM INFORMATION_SCHEMA.COLUMNS"
				+ " WHERE TABLE_SCHEMA = CURRENT_SCHEMA AND TABLE_NAME = ? ORDER BY ORDINAL_POSITION")) {
			ps.setString(1, name);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					columns.add(rs.getString(1));
					types.put(rs.getString(1), rs.getString(2));
					if ("YES".equals(rs.getString(3))) {
						identity.add(rs.getString(1));
					}
				}
			}
		}
		if (columns.isEmpty()) {
			return null;
		}
		List<String> primaryKey = new ArrayList<>();
		try (PreparedStatement ps = c.prepareStatement("SELECT k.COLUMN_NAME FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS t"
				+ " JOIN INFORMATION_SCHEMA.KEY_COLUMN_USAGE k ON k.CONSTRAINT_SCHEMA = t.CONSTRAINT_SCHEMA AND k.CONSTRAINT_NAME = t.CONSTRAINT_NAME"
				+ " WHERE t.CONSTRAINT_TYPE = 'PRIMARY KEY' AND t.TABLE_SCHEMA = CURRENT_SCHEMA AND t.TABLE_NAME = ? ORDER BY k.ORDINAL_POSITION")) {
			ps.setString(1, name);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					primaryKey.add(rs.getString(1));
				}
			}
		}
		Set<String> parents = new HashSet<>();
		DatabaseMetaData md = c.getMetaData();
		try (ResultSet rs = md.getImportedKeys(null, c.getSchema(), name)) {
			while (rs.next()) {
				parents.add(rs.getString("PKTABLE_NAME"));
			}
		}
		return new TableMeta(name, columns, types, primaryKey, identity, parents);
	}
}
