/*
 * Stores analytics entities as JSON text in an SQLite table keyed by venue and the entity's time,
 * and reads them back per venue or grouped by venue. attach creates the table through the base
 * class and compiles the insert and delete statements, so it must run before insert or
 * deleteOlderThan. Reads rebuild each entity from the data column alone with Gson.
 */
package com.weltazo.wflibrary.database;

import android.database.sqlite.SQLiteStatement;
import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;

import com.google.gson.Gson;
import com.weltazo.wflibrary.analytics.AnalyticsEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * DAO - Data Access Object - for accessing analytics data that are stored in the Android's
 * internal persistent data store.
 */
public final class AnalyticsDao extends EntityTable<AnalyticsEntity> {
  /**
   * Compiled in attach; because the field is static, every instance shares it.
   */
  private static SQLiteStatement insertStatement;
  private static SQLiteStatement deleteStatement;
  private final Gson gson = new Gson();

  @Override
  @NonNull
  @WorkerThread
  public final List<AnalyticsEntity> getByVenue(long venueId) {
    return super.getByVenue(venueId);
  }

  @Override
  final String getTableName() {
    return "analytics";
  }

  @Override
  final String getCreateTableSql() {
    // The timestamp column copies the entity's time so deletes can filter by age without parsing
    // the JSON.
    return "CREATE TABLE IF NOT EXISTS analytics ( " +
        "venue_id INTEGER NOT NULL DEFAULT '0',  " +
        "data VARCHAR NOT NULL default '' COLLATE NOCASE, " +
        "timestamp NUMERIC NOT NULL default '0' );";
  }

  @Override
  final void attach(SqlDatabase database) {
    super.attach(database);
    insertStatement = database.compileStatement(
        "INSERT OR REPLACE INTO analytics(venue_id, data, timestamp) VALUES (?,?,?)"
    );
    deleteStatement = database.compileStatement(
        "DELETE FROM analytics WHERE venue_id = ? AND timestamp <= ?"
    );
  }

  /**
   * Runs in its own transaction; if execute throws, setTransactionSuccessful is skipped and
   * endTransaction rolls the insert back.
   */
  public final void insert(AnalyticsEntity entity, long venueId) {
    database.database.beginTransaction();
    try {
      insertStatement.bindLong(1, venueId);
      insertStatement.bindString(2, gson.toJson(entity));
      insertStatement.bindLong(3, entity.getTime());
      insertStatement.execute();
      database.database.setTransactionSuccessful();
    } finally {
      database.database.endTransaction();
    }
  }

  @Override
  final void insertEntities(List<AnalyticsEntity> entities, long venueId, long timestamp) {
    // This will not work!
    throw new IllegalStateException("Not implemented. Use insert(AnalyticsEntity, long) instead");
  }

  @WorkerThread
  @Override
  final AnalyticsEntity readEntity(CursorWrapper cursor) {
    return parseEntity(cursor);
  }

  /**
   * Sorting by venue then time keeps each list in time order. The map is looked up only when the
   * venue changes, and the starting value of -1 forces the first lookup. Rows for venues 3, 3, 7
   * give {3=[a, b], 7=[c]}.
   */
  public final Map<Long, List<AnalyticsEntity>> getAllGroupedByVenue() {
    Map<Long, List<AnalyticsEntity>> analyticsMap = new HashMap<>();
    List<AnalyticsEntity> list = null;
    long prevVenueId = -1;

    CursorWrapper cursor = database.rawQuery("SELECT * FROM analytics ORDER BY venue_id, timestamp");
    try {
      while (cursor.moveToNext()) {
        long venueId = cursor.getLongByName("venue_id");
        if (prevVenueId != venueId) {
          list = analyticsMap.get(venueId);
          if (list == null) {
            list = new ArrayList<>();
            analyticsMap.put(venueId, list);
          }
          prevVenueId = venueId;
        }
        list.add(parseEntity(cursor));
      }
    } finally {
      closeCursor(cursor);
    }
    return analyticsMap;
  }

  /**
   * Deletes rows at or before the cutoff, so a cutoff of 1000 deletes a row at 1000 but keeps one
   * at 1001.
   */
  public final void deleteOlderThan(long venueId, long timestamp) {
    database.database.beginTransaction();
    try {
      deleteStatement.bindLong(1, venueId);
      deleteStatement.bindLong(2, timestamp);
      deleteStatement.execute();
      database.database.setTransactionSuccessful();
    } finally {
      database.database.endTransaction();
    }
  }

  /**
   * Ignores the venue_id and timestamp columns.
   */
  private AnalyticsEntity parseEntity(CursorWrapper cursor) {
    String data = cursor.getStringByName("data");
    return gson.fromJson(data, AnalyticsEntity.class);
  }
}
