/*
 * Thin layer over SQLiteDatabase that wraps query results in CursorWrapper and passes no selection
 * arguments, so every value must already be part of the SQL text. It also hands out compiled
 * statements that DAOs keep and reuse.
 */
package com.weltazo.wflibrary.database;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

public final class SqlDatabase
{
    /**
     * Package-visible so DAOs can manage transactions on it directly, as CouponDao.insertEntities
     * does.
     */
    final SQLiteDatabase database;

    SqlDatabase(SQLiteDatabase database)
    {
        this.database = database;
    }

    public final CursorWrapper query(String tableName, String[] columns, String whereClause, String orderBy)
    {
        // groupBy and having are always null here.
        return CursorWrapper.wrap(database.query(tableName, columns, whereClause, null, null, null, orderBy));
    }

    /**
     * Get {@code raw query }
     *
     * @param query query
     * @return wrapped cursor
     */
    public final CursorWrapper rawQuery(String query)
    {
        return CursorWrapper.wrap(database.rawQuery(query, null));
    }

    public final void execSql(String sql)
    {
        database.execSQL(sql);
    }

    public final SQLiteStatement compileStatement(String sql)
    {
        return database.compileStatement(sql);
    }

    public final int delete(String tableName, String whereClause)
    {
        // Returns the number of rows deleted.
        return database.delete(tableName, whereClause, null);
    }
}
