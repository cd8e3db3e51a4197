/*
 * Keeps one last-updated number per pair of table name and venue id in the last_changes table, so
 * other tables can record and look up when their content last changed. attach compiles the upsert
 * statement that setLastUpdated reuses, so attach must run before any write. The general entity
 * methods inherited from EntityTable either throw UnsupportedOperationException or only read the
 * last-updated column.
 */
package com.weltazo.wflibrary.database;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteStatement;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;

import java.util.List;

final class LastChangeTable extends EntityTable<Object> {
	/**
	 * Compiled once in attach and rebound on every setLastUpdated call.
	 */
	private SQLiteStatement upsertStatement;

	@WorkerThread
	@Override
	public Object readEntity(CursorWrapper c) {
		return readLastUpdated(c);
	}

	@CallSuper
	@WorkerThread
	@Override
	void attach(SqlDatabase database) {
		super.attach(database);
		upsertStatement = database.compileStatement(SQL_UPSERT);
	}

	@Override
	String getTableName() {
		return TABLE_NAME;
	}

	@Override
	String getCreateTableSql() {
		return SQL_CREATE_TABLE;
	}

	/**
	 * READING
	 */

	@WorkerThread
	@Override
	public void insertEntities(List<Object> entities, long venueId, final long version) {
		throw new UnsupportedOperationException();
	}

	@WorkerThread
	private static Long readLastUpdated(CursorWrapper c) {
		return c.getLongByName(KEY_LAST_UPDATED);
	}

	@NonNull
	@Override
	public List<Object> getByVenue(long venueId) {
		throw new UnsupportedOperationException();
	}

	@WorkerThread
	public Long getLastUpdated(final String tableName, final long venueId) {
		// The table name is quoted with sqlEscapeString, and String.valueOf turns a null name into
		// the text null instead of failing. The table_name column uses NOCASE, so map and MAP
		// match the same row.
		final CursorWrapper c = database.rawQuery("SELECT " + KEY_LAST_UPDATED + " FROM " + getTableName()
				+ " WHERE " + KEY_TABLE + " = " + DatabaseUtils.sqlEscapeString(String.valueOf(tableName))
				+ " AND " + KEY_VENUE + " = " + venueId + ";");
		// Stays 0 when no row exists for the pair, so a caller cannot tell a missing entry from a
		// stored 0.
		long lastUpdated = 0;
		try {
			if (c.moveToNext()) {
				lastUpdated = readLastUpdated(c);
			}
		} finally {
			closeCursor(c);
		}

		return lastUpdated;
	}

	/**
	 * WRITING
	 */
	@WorkerThread
	public void setLastUpdated(final String table, final long venueId, long lastUpdated) {
		// Because the pair is the primary key, INSERT OR REPLACE overwrites an existing row:
		// storing 1000 and then 2000 for map and venue 5 leaves one row holding 2000.
		upsertStatement.bindString(1, table);
		upsertStatement.bindLong(2, venueId);
		upsertStatement.bindLong(3, lastUpdated);
		upsertStatement.execute();
	}

	@WorkerThread
	@Override
	public Object getById(long id) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Table field names.
	 */
	private static final String KEY_TABLE = "table_name";
	private static final String KEY_VENUE = "venue_id";
	private static final String KEY_LAST_UPDATED = "dLastUpdated";

	private static final String TABLE_NAME = "last_changes";

	private static final String SQL_UPSERT = "INSERT OR REPLACE INTO " + TABLE_NAME + " "
			+ "(" + KEY_TABLE + ", " + KEY_VENUE + ", " + KEY_LAST_UPDATED + ") VALUES "
			+ "(?,?,?)";

	private static final String SQL_CREATE_TABLE =
			"CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
					+ KEY_TABLE + " VARCHAR(100) NOT NULL DEFAULT '' COLLATE NOCASE, "
					+ KEY_VENUE + " INTEGER  NOT NULL DEFAULT '0', "
					+ KEY_LAST_UPDATED + " INTEGER NOT NULL DEFAULT '0', "
					+ "PRIMARY KEY(" + KEY_TABLE + ", " + KEY_VENUE + "));";
}
