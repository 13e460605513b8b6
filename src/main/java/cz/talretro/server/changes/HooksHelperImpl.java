/*
 * Stores webhook registrations in the hook table and tracks their delivery penalties. Each method
 * runs in its own transaction through HibernateJdbc, and hookFired reads the current penalty in a
 * separate transaction before it writes the new one. Registering a hook turns change watching on
 * for the current company, and removing the last hook turns it off.
 */
package cz.talretro.server.changes;

import cz.talretro.api.ApiHelper;
import cz.talretro.api.changes.Hook;
import cz.talretro.api.changes.HookDataFormat;
import cz.talretro.api.changes.HookPenalty;
import cz.talretro.api.changes.HooksHelper;
import cz.talretro.net.server.events.DbDataChangesWatcher;
import cz.talretro.util.FlexiContainer;
import cz.talretro.util.jdbc.AbstractRowMapper;
import cz.talretro.util.jdbc.JdbcTemplate;
import cz.talretro.util.jdbc.Parameters;
import cz.talretro.util.jdbc.RowMapper;
import cz.talretro.util.jdbc.TxManagerAction;
import cz.talretro.util.jdbc.TxManagerFunction;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Set;

public class HooksHelperImpl implements HooksHelper {
	public static final HooksHelper INSTANCE = new HooksHelperImpl();
	
	/**
	 * penalty_timer is the number of seconds left until last_penalty plus penalty seconds, never
	 * below zero. A penalty of 60 set 30 seconds ago gives 30, and one set 90 seconds ago gives 0.
	 */
	private static final String HOOK_ROW_COLUMNS = "*, " +
            "cast(greatest(0, extract(epoch from last_penalty - clock_timestamp()) + penalty) as integer) as penalty_timer";
	
	static final RowMapper<Hook> HOOK_ROW_MAPPER = new AbstractRowMapper<Hook>() {

		@Override
		public Hook mapRow(ResultSet rs) throws SQLException {
			int id = rs.getInt("idhook");
			String url = rs.getString("url");
			
			String dataFormat = rs.getString("data_format");
			
			int lastVersion = rs.getInt("last_version");
			
			String secKey = rs.getString("sec_key");
			int penalty = rs.getInt("penalty");
			Date lastPenalty = rs.getTimestamp("last_penalty");
			int penalty_timer = rs.getInt("penalty_timer");
            // v3_api is read only when resultContains reports that column in the result set;
            // otherwise the hook is treated as not v3.
            boolean v3Api = resultContains(rs, "v3_api") && rs.getBoolean("v3_api");

			// HookDataFormat.valueOf throws when the stored data_format is not the name of an enum
			// constant.
			return new Hook(v3Api, id, url, HookDataFormat.valueOf(dataFormat), lastVersion, secKey, penalty, lastPenalty, penalty_timer);
		}
	};
	

	public void resetPenalty(final Hook hook) {
		HibernateJdbc.doWithConnection(new TxManagerAction() {
			
			@Override
			public void doInTransaction(JdbcTemplate jdbc) {
				jdbc.update("update hook set penalty = 0 where idhook = ?", Parameters.integer(hook.id));
			}
		});
	}

	public void updateUrl(final Hook hook, final String url) {
		HibernateJdbc.doWithConnection(new TxManagerAction() {
			
			@Override
			public void doInTransaction(JdbcTemplate jdbc) {
				jdbc.update("update hook set url = ? where idhook = ?", Parameters.string(url), Parameters.integer(hook.id));
			}
		});
	}

	public int hookFired(final int id, final long lastVersion, final Set<HookPenalty> penalties) {
		return HibernateJdbc.getWithConnection(new TxManagerFunction<Integer>() {
			
			@Override
			public Integer execute(JdbcTemplate jdbc) {
				int penaltySum = 0;
				boolean isFailure = false;
				
				// The scores of all penalties are summed, and any single failure marks the whole
				// firing as failed; an empty set means success with a sum of zero.
				for(HookPenalty penalty : penalties) {
					penaltySum += penalty.score;
					isFailure |= penalty.isFailure;
				}
				
				// The current penalty is read in its own session and transaction, separate from
				// the update below.
				int newPenalty = HookPenalty.calculate(currentPenalty(id), isFailure, penaltySum);

				// On failure, last_version is left unchanged so the same changes stay pending;
				// only the penalty and its timestamp change.
				if (isFailure) {
					jdbc.update("update hook set last_penalty = current_timestamp, penalty = ? where idhook = ?", 
							Parameters.integer(newPenalty), Parameters.integer(id));
				} else {
					// On success the version advances, and last_penalty is refreshed only while a
					// penalty remains, so a zero penalty keeps the old timestamp.
					String setLastPenaltyTimestamp = newPenalty == 0 ? "" : "last_penalty = current_timestamp, "; 
					jdbc.update("update hook set last_version = ?, "+ setLastPenaltyTimestamp + "penalty = ? where idhook = ?", 
							Parameters.longInt(lastVersion), Parameters.integer(newPenalty), Parameters.integer(id));
				}
				
				return newPenalty;
			}
		});
	}

	int currentPenalty(final int id) {
		return HibernateJdbc.getWithConnection(new TxManagerFunction<Integer>() {
			
			@Override
			public Integer execute(JdbcTemplate jdbc) {			
				return jdbc.queryForInt("select penalty from hook where idhook = ?", Parameters.integer(id));
			}
		});
		
	}
	
	public int hooksCount(boolean applyApiFilter) {
		return HibernateJdbc.getWithConnection(new TxManagerFunction<Integer>() {
			
			@Override
			public Integer execute(JdbcTemplate jdbc) {
				// applyApiFilter selects which WHERE clause ApiHelper supplies.
				return jdbc.queryForInt("select count(*) from hook " + ApiHelper.whereHooksCondition(applyApiFilter));
			}
		});
	}

	@Override
	public List<Hook> getAll(final boolean applyApiFilter) {
		return HibernateJdbc.getWithConnection(new TxManagerFunction<List<Hook>>() {
			
			@Override
			public List<Hook> execute(JdbcTemplate jdbc) {
				return jdbc.query("select " + HOOK_ROW_COLUMNS + " from hook " + ApiHelper.whereHooksCondition(applyApiFilter) + " order by idhook", 
						HOOK_ROW_MAPPER);
			}
		});
	}

	public Hook get(final int id, final boolean applyApiFilter) {
		return HibernateJdbc.getWithConnection(new TxManagerFunction<Hook>() {
			
			@Override
			public Hook execute(JdbcTemplate jdbc) {
				return jdbc.queryForSingle("select " + HOOK_ROW_COLUMNS + " from hook where idhook = ? " + ApiHelper.andHooksCondition(applyApiFilter), 
						HOOK_ROW_MAPPER, null, Parameters.integer(id));
			}
		});
	}

	public void register(final Hook hook) {
		HibernateJdbc.doWithConnection(new TxManagerAction() {
			
			@Override
			public void doInTransaction(JdbcTemplate jdbc) {
				jdbc.update("insert into hook (url, data_format, last_version, sec_key, v3_api) values (?, ?, ?, ?, ?)",
						Parameters.string(hook.url), Parameters.string(hook.dataFormat.name()),
						Parameters.longInt(hook.getLastVersion()), Parameters.string(hook.getSecKey()),
                        Parameters.bool(hook.isV3Api()));
			}
			
		});
		// tell watcher that we want to check changes
		DbDataChangesWatcher watcher = FlexiContainer.getMainComponent(DbDataChangesWatcher.class);
		// Watching is enabled only after the insert transaction has finished.
		watcher.setCurrentCompanyWatchingEnabled(true);		
	}
	
	@Override
	public void deregister(final Hook hook) {
		HibernateJdbc.doWithConnection(new TxManagerAction() {

			@Override
			public void doInTransaction(JdbcTemplate jdbc) {
				jdbc.update("delete from hook where idhook = ?", Parameters.integer(hook.id));
			}
			
		});
		
		// Hooks are counted without the API filter, so watching stays on while any hook of any
		// kind remains.
		boolean isLastHook = hooksCount(false) == 0;
		if (isLastHook) {
			// tell watcher that from now on we don't listen company changes
			DbDataChangesWatcher watcher = FlexiContainer.getMainComponent(DbDataChangesWatcher.class);
			watcher.setCurrentCompanyWatchingEnabled(false);
		}
	}

}
