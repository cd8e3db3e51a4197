/*
 * Wraps an Android Cursor and forwards each Cursor call to it, adding getters that find a column
 * by name. wrap is the only way to build one and returns null for a null cursor, so SqlDatabase
 * query results can be null. The by-name getters go through getColumnIndexOrThrow, so a missing
 * column raises IllegalArgumentException rather than reading index -1, which is how CouponDao's
 * readCoupon detects a select list that lacks a column.
 */
package com.weltazo.wflibrary.database;

import android.content.ContentResolver;
import android.database.CharArrayBuffer;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public final class CursorWrapper implements Cursor
{
    /**
     * The delegate that receives every call; it is package-visible, so other code in this package
     * can reach the raw cursor.
     */
    final Cursor cursor;

    @Nullable
    public static CursorWrapper wrap(@Nullable Cursor cursor)
    {
        // A null cursor stays null instead of producing a wrapper around nothing, so callers must
        // handle a null result.
        return cursor == null ? null : new CursorWrapper(cursor);
    }

    /**
     * Private, so wrap, with its null check, is the only way to create an instance.
     */
    private CursorWrapper(Cursor cursor)
    {
        this.cursor = cursor;
    }

    @Override
    public final void close()
    {
        // Closes the underlying cursor; the wrapper holds no resources of its own.
        cursor.close();
    }

    @Override
    public final int getCount()
    {
        return cursor.getCount();
    }

    @Override
    public final boolean isAfterLast()
    {
        return cursor.isAfterLast();
    }

    @Override
    public final boolean isBeforeFirst()
    {
        return cursor.isBeforeFirst();
    }

    @Override
    public final boolean isClosed()
    {
        return cursor.isClosed();
    }

    @Override
    public final boolean isFirst()
    {
        return cursor.isFirst();
    }

    @Override
    public final boolean isLast()
    {
        return cursor.isLast();
    }

    @Override
    public final boolean move(int offset)
    {
        return cursor.move(offset);
    }

    @Override
    public final boolean moveToFirst()
    {
        return cursor.moveToFirst();
    }

    @Override
    public final boolean moveToLast()
    {
        return cursor.moveToLast();
    }

    @Override
    public final boolean moveToNext()
    {
        // Returns false once the cursor moves past the last row, which ends the read loops in
        // CouponDao.
        return cursor.moveToNext();
    }

    @Override
    public final boolean moveToPosition(int position)
    {
        return cursor.moveToPosition(position);
    }

    @Override
    public final boolean moveToPrevious()
    {
        return cursor.moveToPrevious();
    }

    @Override
    public final String toString()
    {
        return cursor.toString();
    }

    @Override
    public final int getPosition()
    {
        return cursor.getPosition();
    }

    @Override
    public final int getColumnIndex(String columnName)
    {
        return cursor.getColumnIndex(columnName);
    }

    @Override
    public final int getColumnIndexOrThrow(String columnName) throws IllegalArgumentException
    {
        return cursor.getColumnIndexOrThrow(columnName);
    }

    @Override
    public final String getColumnName(int columnIndex)
    {
        return cursor.getColumnName(columnIndex);
    }

    @Override
    @NonNull
    public final String[] getColumnNames()
    {
        return cursor.getColumnNames();
    }

    @Override
    public final int getColumnCount()
    {
        return cursor.getColumnCount();
    }

    @Override
    public final void copyStringToBuffer(int columnIndex, CharArrayBuffer buffer)
    {
        cursor.copyStringToBuffer(columnIndex, buffer);
    }

    @Override
    @Deprecated
    public final void deactivate()
    {
        cursor.deactivate();
    }

    @Override
    @Deprecated
    public final boolean requery()
    {
        return cursor.requery();
    }

    @Override
    public final void registerContentObserver(ContentObserver observer)
    {
        cursor.registerContentObserver(observer);
    }

    @Override
    public final void unregisterContentObserver(ContentObserver observer)
    {
        cursor.unregisterContentObserver(observer);
    }

    @Override
    public final void registerDataSetObserver(DataSetObserver observer)
    {
        cursor.registerDataSetObserver(observer);
    }

    @Override
    public final void unregisterDataSetObserver(DataSetObserver observer)
    {
        cursor.unregisterDataSetObserver(observer);
    }

    @Override
    public final void setNotificationUri(ContentResolver cr, Uri uri)
    {
        cursor.setNotificationUri(cr, uri);
    }

    @Override
    @Nullable
    public final Uri getNotificationUri()
    {
        return null;
    }

    @Override
    public final boolean getWantsAllOnMoveCalls()
    {
        return cursor.getWantsAllOnMoveCalls();
    }

    @Override
    public final void setExtras(Bundle extras)
    {
        // Cursor.setExtras exists only from API level 23, so on older devices the extras are
        // dropped without an error.
        if (Build.VERSION.SDK_INT >= 23)
        {
            cursor.setExtras(extras);
        }
    }

    @Override
    public final Bundle getExtras()
    {
        return cursor.getExtras();
    }

    @Override
    public final Bundle respond(Bundle extras)
    {
        return cursor.respond(extras);
    }

    @Override
    public final boolean isNull(int columnIndex)
    {
        return cursor.isNull(columnIndex);
    }

    @Override
    public final byte[] getBlob(int columnIndex)
    {
        return cursor.getBlob(columnIndex);
    }

    @Override
    public final double getDouble(int columnIndex)
    {
        return cursor.getDouble(columnIndex);
    }

    public final double getDoubleByName(String columnName)
    {
        // The index is resolved again on every call, so a loop over many rows repeats the lookup
        // for each column of each row.
        return cursor.getDouble(cursor.getColumnIndexOrThrow(columnName));
    }

    @Override
    public final float getFloat(int columnIndex)
    {
        return cursor.getFloat(columnIndex);
    }

    @Override
    public final int getInt(int columnIndex)
    {
        return cursor.getInt(columnIndex);
    }

    public final int getIntByName(String columnName)
    {
        // Resolves the column by name on each call, in the same way as getDoubleByName.
        return cursor.getInt(cursor.getColumnIndexOrThrow(columnName));
    }

    @Override
    public final long getLong(int columnIndex)
    {
        return cursor.getLong(columnIndex);
    }

    public final long getLongByName(String columnName)
    {
        // Used by CouponDao for ids, ranks and the display-window milliseconds.
        return cursor.getLong(cursor.getColumnIndexOrThrow(columnName));
    }

    @Override
    public final short getShort(int columnIndex)
    {
        return cursor.getShort(columnIndex);
    }

    @Override
    @Nullable
    public final String getString(int columnIndex)
    {
        return cursor.getString(columnIndex);
    }

    @Nullable
    public final String getStringByName(String columnName)
    {
        // Returns null for a NULL column; readCoupon calls split on the tags value without a check
        // and relies on that column being declared NOT NULL.
        return cursor.getString(cursor.getColumnIndexOrThrow(columnName));
    }

    @Override
    public final int getType(int columnIndex)
    {
        throw new IllegalAccessError("Not supported");
    }
}
