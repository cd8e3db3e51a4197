/*
 * Stores coupons one venue at a time in the coupon table and reads them back as CouponEntity
 * objects. attach compiles an insert-or-replace statement and a delete-by-venue statement into
 * static fields, so it must run before insertEntities, which clears a venue's rows and rewrites
 * them in one transaction. The tag list, the images list and the online object are flattened to
 * strings on write, and readCoupon parses them back; readCoupon is the row mapping shared by every
 * reader method. The three query methods return only coupons whose display window contains the
 * current time, soonest-ending first.
 */
package com.weltazo.wflibrary.database;

import android.database.sqlite.SQLiteStatement;
import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.weltazo.wflibrary.content.CellEntity;
import com.weltazo.wflibrary.content.CouponEntity;
import com.weltazo.wflibrary.content.FacilityEntity;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CouponDao extends BaseTable
{
    /**
     * Static, so every CouponDao instance shares the statements compiled by the latest attach
     * call; they stay null until attach has run.
     */
    private static SQLiteStatement insertStatement;
    private static SQLiteStatement deleteStatement;

    CouponDao(LastChangeTable lastChangeTable)
    {
        super(lastChangeTable);
    }

    @Override
    final String getTableName()
    {
        return "coupon";
    }

    @Override
    final String getCreateTableSql()
    {
        // Ids, coordinates and the display window are stored as numbers; tags, images and online
        // hold the strings written by insertEntities, where an empty string means none.
        return String.format("CREATE TABLE IF NOT EXISTS %s (" +
                        "coupon_id INTEGER NOT NULL PRIMARY KEY, " +
                        "venue_id INTEGER NOT NULL DEFAULT '0', " +
                        "cell_id INTEGER NOT NULL DEFAULT '0', " +
                        "category_id INTEGER NOT NULL DEFAULT '0', " +
                        "coupon_image VARCHAR NOT NULL DEFAULT '', " +
                        "coupon_name VARCHAR NOT NULL DEFAULT '', " +
                        "coupon_description VARCHAR NOT NULL DEFAULT '', " +
                        "map_id INTEGER NOT NULL DEFAULT '0', " +
                        "created TEXT NOT NULL DEFAULT '0000-00-00 00:00:00.00.000', " +
                        "modified TEXT NOT NULL DEFAULT '0000-00-00 00:00:00.00.000', " +
                        "building_id INTEGER NOT NULL DEFAULT '0', " +
                        "x_coordinate INTEGER NOT NULL DEFAULT '0', " +
                        "y_coordinate INTEGER NOT NULL DEFAULT '0', " +
                        "barcode_image VARCHAR NOT NULL DEFAULT '', " +
                        "text_redemption_code VARCHAR NOT NULL DEFAULT '', " +
                        "display_start NUMBER DEFAULT '0', " +
                        "display_end NUMBER DEFAULT '0', " +
                        "facility_id INTEGER NOT NULL DEFAULT '0', " +
                        "tags VARCHAR NOT NULL DEFAULT '', " +
                        "images VARCHAR NOT NULL DEFAULT '', " +
                        "rank INTEGER NOT NULL DEFAULT '0', " +
                        "our_pick INTEGER NOT NULL DEFAULT '0', " +
                        "online VARCHAR NOT NULL DEFAULT ''" +
                        ");",
                getTableName());
    }

    @WorkerThread
    @Override
    final Object readEntity(CursorWrapper cursor)
    {
        // Lets the base table read rows generically through the same mapping that the query
        // methods in this class use.
        return readCoupon(cursor);
    }

    @WorkerThread
    @Override
    final void attach(SqlDatabase database)
    {
        super.attach(database);
        // Placeholders 1 to 20 follow the column list here, and the bind calls in insertEntities
        // must match it index for index. created and modified are not listed, so they keep their
        // column defaults. A row with the same coupon_id is replaced instead of causing a failure.
        insertStatement = database.compileStatement(
                "INSERT OR REPLACE INTO coupon " +
                        "(coupon_id, cell_id, category_id, coupon_name, coupon_image, coupon_description, map_id, venue_id," +
                        "x_coordinate, y_coordinate, barcode_image, text_redemption_code, facility_id, display_start, display_end, " +
                        "tags, images, rank, our_pick, online) " +
                        "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");

        deleteStatement = database.compileStatement("DELETE FROM coupon WHERE venue_id = ?");
    }

    @WorkerThread
    @Override
    final void insertEntities(List entities, long venueEntity, long timestamp)
    {
        // A negative timestamp makes the whole call do nothing: no rows are deleted, written or
        // pruned.
        if (timestamp >= 0)
        {
            // The delete, the inserts and the pruning share one transaction; if any step throws,
            // endTransaction runs without setTransactionSuccessful and the venue's previous rows
            // stay as they were.
            database.database.beginTransaction();
            try
            {
                // Every row of the venue is removed first, so coupons absent from the new list
                // disappear instead of lingering.
                deleteStatement.bindLong(1, venueEntity);
                deleteStatement.execute();
                Gson gson = new Gson();
                // rank records the position in the input list: for three entities the first gets
                // 0, the second 1 and the third 2, and readCoupon returns that value as the
                // entity's rank.
                long rank = 0L;
                for (Object entity : entities)
                {
                    CouponEntity couponEntity = (CouponEntity) entity;
                    long x = couponEntity.getX();
                    long y = couponEntity.getY();
                    // The facility may be null; then cell_id is written as -1 and the coupon keeps
                    // its own coordinates.
                    FacilityEntity facilityEntity = Database.getFacilityByID(couponEntity.getFacilityId());

                    // without own coordinates the coupon takes those of its facility's cell
                    if ((x == 0) && (y == 0) && (null != facilityEntity))
                    {
                        // Reached only when both of the coupon's coordinates are 0, so a coupon at
                        // (0, 5) keeps its own values.
                        CellEntity ce = Database.getCellEntity(facilityEntity.getCellId());
                        x = ce.getCoordinates().x;
                        y = ce.getCoordinates().y;
                    }

                    String barcode = couponEntity.getBarcode();
                    String textCode = couponEntity.getTextCode();


                    insertStatement.bindLong(1, couponEntity.getId());
                    // -1 marks a coupon whose facility was not found; such rows match no cell in
                    // the joins below, and the left join still returns them.
                    insertStatement.bindLong(2, (facilityEntity != null) ? facilityEntity.getCellId() : -1);
                    insertStatement.bindLong(3, couponEntity.getCategoryId());
                    insertStatement.bindString(4, couponEntity.getTitle());
                    insertStatement.bindString(5, couponEntity.getImageUrl());
                    insertStatement.bindString(6, couponEntity.getDescription());
                    insertStatement.bindLong(7, couponEntity.getMapId());
                    insertStatement.bindLong(8, venueEntity);
                    insertStatement.bindLong(9, x);
                    insertStatement.bindLong(10, y);

                    // A null barcode or text code is stored as an empty string, because these
                    // columns are NOT NULL and bindString rejects null.
                    insertStatement.bindString(11, barcode != null ? barcode : "");
                    insertStatement.bindString(12, textCode != null ? textCode : "");

                    insertStatement.bindLong(13, couponEntity.getFacilityId());
                    insertStatement.bindLong(14, (couponEntity.getDisplayStart()));
                    insertStatement.bindLong(15, (couponEntity.getDisplayEnd()));

                    // Tags are joined with commas, for example [3, 7] becomes "3,7", and
                    // readCoupon splits on the same separator.
                    insertStatement.bindString(16, TextUtils.join(",", couponEntity.getTags()));

                    List<CouponEntity.Image> images = couponEntity.getImages();
                    // Images and online are stored as Gson JSON, or as an empty string when
                    // absent, which readCoupon turns back into null.
                    insertStatement.bindString(17, images != null ? gson.toJson(images) : "");

                    insertStatement.bindLong(18, rank++);
                    // Stored as 1 or 0; readCoupon maps only the value 1 back to true.
                    insertStatement.bindLong(19, couponEntity.isOurPick() ? 1 : 0);

                    CouponEntity.Online online = couponEntity.getOnline();
                    insertStatement.bindString(20, online != null ? gson.toJson(online) : "");

                    insertStatement.execute();
                }
                // Pruning runs inside the same transaction, after the new rows are written.
                super.pruneTable(venueEntity, timestamp);
                database.database.setTransactionSuccessful();
            }
            finally
            {
                database.database.endTransaction();
            }
        }
    }

    /**
     * Builds a CouponEntity from the current row by column name, so the cursor must hold every
     * column read here or getColumnIndexOrThrow throws; the two active-coupon queries select
     * exactly these twenty columns.
     */
    @WorkerThread
    private CouponEntity readCoupon(CursorWrapper cursor)
    {
        Gson gson = new Gson();
        String tagsString = cursor.getStringByName("tags");
        // An empty tags string splits into one empty piece, which the loop skips, giving an empty
        // list; "3,7" gives [3, 7]. The column is NOT NULL, so split is never called on null for
        // rows written by insertEntities.
        String[] tagStrings = tagsString.split(",");
        String imagesString = cursor.getStringByName("images");
        String onlineString = cursor.getStringByName("online");

        List<Long> tags = new ArrayList<>(tagStrings.length);
        for (String tagString : tagStrings)
        {
            if (!TextUtils.isEmpty(tagString))
            {
                // A piece that is not a number makes parseLong throw, which aborts the whole read.
                tags.add(Long.parseLong(tagString));
            }
        }

        // Treated as epoch milliseconds: the queries compare them with System.currentTimeMillis,
        // and they are wrapped in Date below.
        long display_start = cursor.getLongByName("display_start");
        long display_end = cursor.getLongByName("display_end");

        List<CouponEntity.Image> images = null;
        if (!TextUtils.isEmpty(imagesString))
        {
            // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
            // Image objects rather than plain maps.
            Type listType = new TypeToken<ArrayList<CouponEntity.Image>>()
            {}.getType();
            images = gson.fromJson(imagesString, listType);
        }

        CouponEntity.Online online = null;
        if (!TextUtils.isEmpty(onlineString))
        {
            online = gson.fromJson(onlineString, CouponEntity.Online.class);
        }

        // The argument order is fixed by the CouponEntity constructor and differs from the column
        // order of the table.
        CouponEntity entity = new CouponEntity(
                cursor.getLongByName("coupon_id"),
                cursor.getIntByName("category_id"),
                cursor.getStringByName("coupon_name"),
                cursor.getStringByName("coupon_description"),
                cursor.getStringByName("coupon_image"),
                cursor.getStringByName("barcode_image"),
                cursor.getStringByName("text_redemption_code"),
                cursor.getLongByName("venue_id"),
                cursor.getLongByName("facility_id"),
                cursor.getLongByName("cell_id"),
                cursor.getIntByName("x_coordinate"),
                cursor.getIntByName("y_coordinate"),
                new Date(display_start),
                new Date(display_end),
                tags,
                images,
                cursor.getLongByName("rank"),
                1 == cursor.getIntByName("our_pick"),
                cursor.getLongByName("map_id"),
                online);
        return entity;
    }

    @NonNull
    @Override
    public final List<CouponEntity> getByVenue(long venueEntity)
    {
        // Active means display_start <= now < display_end, so a coupon whose end equals now is
        // already excluded. SELECT * supplies every column that readCoupon needs.
        long checkTime = System.currentTimeMillis();
        List<CouponEntity> list = new ArrayList<CouponEntity>();
        CursorWrapper cursor =
                database.rawQuery("SELECT * FROM coupon " +
                        "WHERE venue_id = " + venueEntity +
                        " AND display_start <= " + checkTime + " AND display_end > " + checkTime +
                        " ORDER BY display_end ASC");
        try
        {
            while (cursor.moveToNext())
            {
                CouponEntity entity = readCoupon(cursor);
                list.add(entity);
            }
        }
        finally
        {
            // Closed in finally, so a parse failure inside readCoupon does not leave the cursor
            // open.
            closeCursor(cursor);
        }
        return list;
    }

    public final List<CouponEntity> getActiveCouponsAt(long mapId, int x, int y)
    {
        long checkTime = System.currentTimeMillis();

        // Matches only coupons at exactly (x, y) on the given map. The left join keeps coupons
        // whose cell_id has no cell row, such as the -1 written for an unknown facility.
        CursorWrapper couponWrapper =
                database.rawQuery("SELECT coupon.map_id, coupon.cell_id, " +
                        " coupon_id, category_id, coupon_name, coupon_description, coupon_image, venue_id, coupon.x_coordinate, coupon.y_coordinate, coupon.facility_id, " +
                        "display_start, display_end, barcode_image, text_redemption_code, coupon.tags, images, rank, our_pick, online" +

                        " FROM coupon " +
                        "LEFT OUTER JOIN cell ON cell.cell_id = coupon.cell_id " +

                        " WHERE coupon.map_id = " + mapId + " AND coupon.x_coordinate = " + x + " AND coupon.y_coordinate = " + y +
                        " AND display_start <= " + checkTime + " AND display_end > " + checkTime +
                        " ORDER BY display_end ASC");

        assert couponWrapper != null;
        List<CouponEntity> couponList = new ArrayList<>();
        try
        {
            while (couponWrapper.moveToNext())
            {
                CouponEntity couponEntity = readCoupon(couponWrapper);
                couponList.add(couponEntity);
            }
        }
        finally
        {
            // Closed in finally, as in getByVenue, even when readCoupon throws.
            EntityTable.closeCursor(couponWrapper);
        }
        return couponList;
    }

    public final List<CouponEntity> getActiveCouponsBy(Database.Granularity granularity, long id)
    {
        long checkTime = System.currentTimeMillis();

        // Same select list, time filter and ordering as getActiveCouponsAt, but the granularity
        // chooses which coupon column is compared with id.
        CursorWrapper couponWrapper =
                database.rawQuery("SELECT coupon.map_id, coupon.cell_id, " +
                        " coupon_id, category_id, coupon_name, coupon_description, coupon_image, venue_id, coupon.x_coordinate, coupon.y_coordinate, coupon.facility_id, " +
                        "display_start, display_end, barcode_image, text_redemption_code, coupon.tags, images, rank, our_pick, online" +

                        " FROM coupon " +
                        "LEFT OUTER JOIN cell ON cell.cell_id = coupon.cell_id " +

                        " WHERE coupon." + granularity.getColumnName() + " = " + id +
                        " AND display_start <= " + checkTime + " AND display_end > " + checkTime +
                        " ORDER BY display_end ASC");

        assert couponWrapper != null;
        List<CouponEntity> couponList = new ArrayList<CouponEntity>();
        try
        {
            while (couponWrapper.moveToNext())
            {
                CouponEntity couponEntity = readCoupon(couponWrapper);
                couponList.add(couponEntity);
            }
        }
        finally
        {
            EntityTable.closeCursor(couponWrapper);
        }
        return couponList;
    }

    @Override
    public final void pruneTable(long venueId, long timestamp)
    {
        // Delegates unchanged to the base implementation; this override declares the method public
        // and final.
        super.pruneTable(venueId, timestamp);
    }
}
