/*
 * Reads the database change log as pages of Change records, switches change logging on or off, and
 * stores how far the change watcher has got. Each operation runs in its own session and
 * transaction through HibernateJdbc. Paging is by the seq column: the caller passes a starting
 * version and receives the current global version, the changes, and, when more exist, the seq to
 * request next.
 */
package cz.talretro.server.changes;

import cz.talretro.api.EvidenceType;
import cz.talretro.api.changes.Change;
import cz.talretro.api.changes.ChangeList;
import cz.talretro.api.changes.ChangeType;
import cz.talretro.api.changes.ChangesHelper;
import cz.talretro.service.EvidenceTypeMapping;
import cz.talretro.sql.ChangeLogServiceManager;
import cz.talretro.util.jdbc.JdbcTemplate;
import cz.talretro.util.jdbc.Parameter;
import cz.talretro.util.jdbc.Parameters;
import cz.talretro.util.jdbc.RecordFilter;
import cz.talretro.util.jdbc.RowMapper;
import cz.talretro.util.jdbc.TxManagerAction;
import cz.talretro.util.jdbc.TxManagerFunction;

import java.sql.Array;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ChangesHelperImpl implements ChangesHelper {
	
	static final private Logger LOG = LoggerFactory.getLogger(ChangesHelperImpl.class);
	
	/**
	 * Page size used when none is given; requested sizes are capped at MAX_COUNT.
	 */
	private static final int DEFAULT_COUNT = 100;
	private static final int MAX_COUNT = 1000;

	public static final ChangesHelper INSTANCE = new ChangesHelperImpl();

	/**
	 * Maps evidence types to their table and module, and is used when the change-log triggers are
	 * installed.
	 */
	private final ChangesMapping mapping = new ChangesMapping();

	private ChangesHelperImpl() {
	}

	@Override
	public long getCurrentGlobalVersion() {
		return HibernateJdbc.getWithConnection(new TxManagerFunction<Long>() {

			@Override
			public Long execute(JdbcTemplate jdbc) {
				return jdbc.queryForLong("select max(seq) from changelog");
			}
		});
	}

	final RowMapper<Change> changeRowMapper = new RowMapper<Change>() {

		@Override
		public Change mapRow(ResultSet rs) throws SQLException {
			return new Change(rs.getLong("seq"), 
					getChangeType(rs.getString("operace")),
					getEvidenceType(rs.getString("evidence")), 
					rs.getInt("id"),
					getExtIds(rs.getArray("extids")),
					rs.getTimestamp("datcas")
					);
		}

		private ChangeType getChangeType(String valueFromDb) {
			// Operation codes are compared case-insensitively: "I" means create, "D" means delete,
			// and any other code, null included, is treated as an update.
			if ("I".equalsIgnoreCase(valueFromDb)) {
				return ChangeType.CREATE;
			} else if ("D".equalsIgnoreCase(valueFromDb)) {
				return ChangeType.DELETE;
			} else {
				return ChangeType.UPDATE;
			}
		}

		private Set<String> getExtIds(Array valueFromDb) throws SQLException {
			// A null array gives an empty set; otherwise the TreeSet removes duplicate ids and
			// sorts them.
			if (valueFromDb == null) {
				return Collections.<String>emptySet();
			}
			String[] array = (String[]) valueFromDb.getArray();
			return new TreeSet<String>(Arrays.asList(array));
		}
	};
	
	private EvidenceType getEvidenceType(String evidenceTagName) {
		try {
			return EvidenceTypeMapping.getEvidenceTypeForTagName(evidenceTagName);
		} catch (NullPointerException e) {
			// Log this as warning and return null
			LOG.warn(e.getMessage());
			return null;
		}
	}
	
	final RecordFilter<Change> unknownChangesFilter = new RecordFilter<Change>() {
		
		@Override
		public boolean accept(Change record) {
			return record.evidenceType != null; 
		}
	};

	public ChangeList listChanges(final Long sinceVersion, final Integer changesCount, final Set<EvidenceType> onlyEvidenceTypes) {
		// Nulls default to version 0, DEFAULT_COUNT rows, and an empty type set meaning all types.
		// The count is clamped to the range 0 to MAX_COUNT, so -5 becomes 0 and 5000 becomes 1000.
		return listChanges0(sinceVersion == null ? 0 : sinceVersion, 
				changesCount == null ? DEFAULT_COUNT : Math.min(Math.max(0, changesCount), MAX_COUNT),
				onlyEvidenceTypes == null ? Collections.<EvidenceType>emptySet() : onlyEvidenceTypes);
	}
	
	private ChangeList listChanges0(final long sinceVersion, final int count, final Set<EvidenceType> onlyEvidenceTypes) {
		return HibernateJdbc.getWithConnection(new TxManagerFunction<ChangeList>() {

			@Override
			public ChangeList execute(JdbcTemplate jdbc) {
				long currentGlobalVersion = jdbc.queryForLong("select max(seq) from changelog");
				
				// The seq comparison is inclusive, so the next version returned below can be
				// passed back as sinceVersion without skipping a change.
				StringBuilder sql = new StringBuilder("select * from changelog where seq >= ?");
				List<Parameter> params = new ArrayList<Parameter>();

				params.add(Parameters.longInt(sinceVersion));
				if (!onlyEvidenceTypes.isEmpty()) {
					sql.append(" and evidence in ").append(toSqlList(onlyEvidenceTypes));
				} else {
					// Without a type filter, rows that have no evidence are still excluded.
					sql.append(" and evidence is not null");
				}
				sql.append(" order by seq limit ?");
				// One extra row is fetched so the method can tell whether another page exists
				// without running a separate count query.
				params.add(Parameters.integer(count + 1));
				
				if (LOG.isTraceEnabled()) {
					LOG.trace(String.format("listChanges(): SQL %s, params: %s", sql, params));
				}
				List<Change> changes = jdbc.query(sql.toString(), changeRowMapper, params);

				if (LOG.isDebugEnabled() && !changes.isEmpty()) {
					LOG.debug(String.format("%d change(s) found: [%d, %d]", changes.size(), changes.get(0).inVersion, changes.get(changes.size() - 1).inVersion));
				}
				// With a count of 100, a 101st row means more data: its seq becomes the next
				// version and only the first 100 rows are returned. Otherwise no next page is
				// flagged and the next version is -1.
				if (changes.size() > count) {
					Change nextChange = changes.get(count);
					return new ChangeList(currentGlobalVersion, true, nextChange.inVersion, changes.subList(0, count));
				} else {
					return new ChangeList(currentGlobalVersion, false, -1, changes);
				}
			}

			private Object toSqlList(Set<EvidenceType> evidences) {
				if (evidences.isEmpty()) {
					throw new IllegalArgumentException("evidences set is empty");
				}
				// Builds a quoted list of evidence paths, so paths a and b give ('a', 'b').
				// setLength cuts off the trailing separator, which is why an empty set is rejected
				// up front.
				final StringBuilder sb = new StringBuilder(16 * evidences.size()).append("(");
				final String itemSep = ", ";
				for(EvidenceType e : evidences) {
					sb.append("'").append(e.getPath()).append("'").append(itemSep);
				}
				sb.setLength(sb.length() - itemSep.length());
				return sb.append(")").toString();
			}
		});
	}

	public boolean isChangelogEnabled() {
		return HibernateJdbc.getWithConnection(new TxManagerFunction<Boolean>() {

			@Override
			public Boolean execute(JdbcTemplate jdbc) {
				ChangeLogServiceManager changeLogServiceManager = new ChangeLogServiceManager(jdbc.connection);
				return changeLogServiceManager.isChangelogEnabled();
			}
		});
	}

	public void enableChangelog() {
		HibernateJdbc.doWithConnection(new TxManagerAction() {

			@Override
			public void doInTransaction(JdbcTemplate jdbc) {
				ChangeLogServiceManager changeLogServiceManager = new ChangeLogServiceManager(jdbc.connection);
				changeLogServiceManager.enableChangelog();
				// the change log trigger goes on the table of each evidence (of its modul)
				for (EvidenceType evidenceType : EvidenceType.values()) {
					TableKey key = mapping.getTableKey(evidenceType);
					// A trigger is installed only when the table-and-module pair maps back to this
					// same evidence type. A table shared by several types is therefore registered
					// once, under the type the reverse lookup returns, and types with no table key
					// are skipped.
					if (key != null && mapping.getEvidenceType(null, key.tabulka, key.modul) == evidenceType) {
						jdbc.queryForInt("select count(*) from changelog_sleduj(?, ?, null, ?)", Parameters.string(key.tabulka),
								Parameters.string(evidenceType.getPath()), Parameters.string(key.modul));
					}
				}
			}
		});
	}

	public void disableChangelog() {
		HibernateJdbc.doWithConnection(new TxManagerAction() {

			@Override
			public void doInTransaction(JdbcTemplate jdbc) {
				ChangeLogServiceManager changeLogServiceManager = new ChangeLogServiceManager(jdbc.connection);
				changeLogServiceManager.disableChangelog();
			}
		});
	}

	/**
	 * Key of the wsetting row that holds the last change-log version the watcher has processed.
	 */
	private static final String LAST_PROCESSED_VERSION_KEY = "eu.flexibee.ChangesWatcher.last";
	
	public long lastWatcherProcessedVersion() {
		return HibernateJdbc.getWithConnection(new TxManagerFunction<Long>() {

			@Override
			public Long execute(JdbcTemplate jdbc) {
				String result = jdbc.queryForString("select hodnota from wsetting where klic = ?", 
						Parameters.string(LAST_PROCESSED_VERSION_KEY));
				// When no value is stored, the current global version is returned, so a fresh
				// watcher starts from the present instead of replaying the whole log; a
				// non-numeric value makes Long.parseLong throw.
				return result == null ? getCurrentGlobalVersion() : Long.parseLong(result);
			}
			
		});
	}

	public void watcherProcessedVersion(final long version) {
		HibernateJdbc.doWithConnection(new TxManagerAction() {
			
			@Override
			public void doInTransaction(JdbcTemplate jdbc) {
				// Update-or-insert: the row is updated when the key exists and inserted otherwise,
				// both within one transaction.
				boolean exists = jdbc.queryForBoolean("select count(*) > 0 from wsetting where klic = ? limit 1", 
						Parameters.string(LAST_PROCESSED_VERSION_KEY));
				if (exists) {
					jdbc.update("update wsetting set hodnota = ? where klic = ?", 
							Parameters.string(Long.toString(version)),
							Parameters.string(LAST_PROCESSED_VERSION_KEY));
				} else {
					jdbc.update("insert into wsetting (klic, hodnota) values (?, ?)", 
							Parameters.string(LAST_PROCESSED_VERSION_KEY),
							Parameters.string(Long.toString(version)));
				}
			}
		});
	}
}
