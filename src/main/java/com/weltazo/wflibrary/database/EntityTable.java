/*
 * Base for DAOs that each own one SQLite table. A subclass supplies the table name, the create
 * statement and the row reader, and the base builds the lookups by id and by venue from them.
 * attach must come first, since it stores the database and creates the table. Each query reads
 * rows through readEntity and closes its cursor in a finally block.
 */
package com.weltazo.wflibrary.database;

import android.database.Cursor;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

import java.util.ArrayList;
import java.util.List;

/**
 * DAO - Data Access Object those that deal with entities that have their own table
 * in SQLite database
 */
abstract class EntityTable<T> {
  /**
   * Null until attach sets it.
   */
  protected SqlDatabase database;

  /**
   * Attaches this table to the database and creates the table if it does not exist.
   * Only callable from within this package.
   */
  @CallSuper
  @WorkerThread
  void attach(SqlDatabase database) {
    this.database = database;
    this.database.execSql(getCreateTableSql());
  }

  @CallSuper
  @WorkerThread
  final void dropTable() {
    database.execSql("DROP TABLE IF EXISTS " + getTableName());
  }

  @WorkerThread
  abstract T readEntity(CursorWrapper cursor);

  @Nullable
  @WorkerThread
  public T getById(long id) {
    CursorWrapper cursor = database.rawQuery("SELECT * FROM " + getTableName() +
                                                 " WHERE id = " + id);
    try {
      // Only the first matching row is read, and no match gives null.
      if (cursor.moveToFirst()) {
        return readEntity(cursor);
      } else return null;
    } finally {
      closeCursor(cursor);
    }
  }

  @NonNull
  @WorkerThread
  public List<T> getByVenue(long venueId) {
    // No match gives an empty list, not null.
    List<T> list = new ArrayList<>();
    CursorWrapper cursor = database.rawQuery("SELECT * FROM " + getTableName() +
                                                 " WHERE venue_id = " + venueId);
    try {
      while (cursor.moveToNext()) list.add(readEntity(cursor));
    } finally {
      closeCursor(cursor);
    }
    return list;
  }

  abstract String getTableName();

  abstract String getCreateTableSql();

  @WorkerThread
  abstract void insertEntities(List<T> entities, long venueId, long timestamp);

  /**
   * Turns comma-separated numbers into longs, so "4,15" becomes [4, 15]. The length check maps an
   * empty string to an empty list, and any non-numeric part throws NumberFormatException.
   */
  public static List<Long> parseIdList(String toParse) {
    String[] parts = new String[0];
    if (toParse.length() != 0) {
      parts = toParse.split(",");
    }
    List<Long> idList = new ArrayList<>();
    for (String part : parts) idList.add(Long.parseLong(part));
    return idList;
  }

  static void closeCursor(Cursor cursor) {
    if (cursor != null && !cursor.isClosed()) cursor.close();
  }
}
