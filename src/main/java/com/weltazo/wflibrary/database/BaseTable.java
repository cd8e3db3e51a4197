/*
 * Records, through the shared LastChangeTable, when a venue's rows in this table were last
 * updated, keyed by the table name.
 */
package com.weltazo.wflibrary.database;

abstract class BaseTable<T> extends EntityTable<T> {

    private final LastChangeTable database2;

    BaseTable(LastChangeTable lastChangeTable) {
        this.database2 = lastChangeTable;
    }

    public void pruneTable(long venueId, long lastActionTs) {
        database2.setLastUpdated(getTableName(), venueId, lastActionTs);
    }

}
