/*
 * Stores map entities in the map table and reads them back either as MapEntity objects or as the
 * compact PathMaps arrays. attach compiles the shared insert and delete statements, and
 * insertEntities uses them to replace a venue's maps inside one transaction before pruning through
 * the base table. Anchor lists are stored as Gson JSON text in the anchors column and parsed back
 * in readMap, which every entity-returning query uses. Lookups by map id fall back to 0, false or
 * a placeholder outside map when no row matches.
 */
package com.weltazo.wflibrary.database;

import android.database.sqlite.SQLiteStatement;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.weltazo.sdk.FeatureFlags;
import com.weltazo.sdk.Weltazo;
import com.weltazo.wflibrary.content.MapEntity;
import com.weltazo.wflibrary.pathfinder.PathMaps;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class MapTable extends BaseTable<MapEntity> {
	private static final String TAG = MapTable.class.getSimpleName();
	/**
	 * Static, so every MapTable shares the statements compiled by the most recent attach call.
	 */
	private static SQLiteStatement insertStatement;
	private static SQLiteStatement deleteStatement;

	@Override
	public MapEntity readEntity(CursorWrapper c) {
		return readMap(c);
	}

	@SuppressWarnings("EmptyMethod")
	@Override
	public void pruneTable(long venueId, long version) {
		super.pruneTable(venueId, version);
	}

	@NonNull
	@Override
	public MapEntity getById(long id) {
		return getMap(id);
	}

	public MapTable(LastChangeTable lastChangeTable) {
		super(lastChangeTable);
	}

	@Override
	String getTableName() {
		return TABLE_NAME;
	}

	@Override
	String getCreateTableSql() {
		return SQL_CREATE_TABLE;
	}

	@Override
	void attach(SqlDatabase database) {
		super.attach(database);
		insertStatement = database.compileStatement(SQL_INSERT_MAP);
		deleteStatement = database.compileStatement(SQL_DELETE_MAP);
	}

	/**
	 * CREATING
	 */
	@Override
	public void insertEntities(List<MapEntity> maps, long venueId, long version) {
		// A negative version skips the whole write, leaving the stored maps untouched and the
		// prune unrun.
		if (version >= 0) {
			// The delete, the inserts and the prune commit together; if any step throws,
			// endTransaction runs without setTransactionSuccessful and all of them roll back.
			database.database.beginTransaction();
			try {
				// Clears every stored map of the venue first, so maps missing from the new list do
				// not survive.
				deleteStatement.bindLong(1, venueId);
				deleteStatement.execute();

				final Gson gson = new Gson();
				for (MapEntity map : maps) {
					if (FeatureFlags.enabled) {
						Log.d(TAG, "- map : " + map.getId() + " - " + map.getName());
						Log.d(TAG, "      : " + map.getScalingFactor());
					}
					// Bind indexes follow the column order of SQL_INSERT_MAP, not that of the
					// table definition, so tile_size is 6 and scaling_factor is 7.
					insertStatement.bindLong(1, map.getId());
					insertStatement.bindLong(2, map.getVenueId());
					insertStatement.bindLong(3, map.getWidth());
					insertStatement.bindLong(4, map.getHeight());
					insertStatement.bindLong(5, map.getFloorNumber());
					insertStatement.bindLong(6, map.getTileSize());
					insertStatement.bindDouble(7, map.getScalingFactor());
					insertStatement.bindLong(8, map.getBuildingId());
					insertStatement.bindString(9, map.getName());
					insertStatement.bindString(10, map.getTemplateURL());
					insertStatement.bindLong(11, map.getModified());
					// bindString rejects null, so a missing map code is stored as an empty string.
					String mapCode = map.getMapCode();
					insertStatement.bindString(12, mapCode != null ? mapCode : "");
					insertStatement.bindString(13, gson.toJson(map.getAnchors()));
					insertStatement.execute();
				}

				// Pruning runs inside the same transaction, after the new rows are written.
				super.pruneTable(venueId, version);

				database.database.setTransactionSuccessful();
			} finally {
				database.database.endTransaction();
			}
		}
	}

	private MapEntity readMap(CursorWrapper cursor) {
		final Gson gson = new Gson();
		// The TypeToken keeps the list's element type so that Gson builds MapEntity.Anchor objects
		// rather than generic maps.
		final Type type = new TypeToken<ArrayList<MapEntity.Anchor>>(){}.getType();
		final String anchorsColumn = cursor.getStringByName(MapTable.KEY_ANCHORS);

		final List<MapEntity.Anchor> anchors;
		// An empty anchors column, which is its default value, gives null anchors rather than an
		// empty list; any other text is parsed by Gson.
		if (!TextUtils.isEmpty(anchorsColumn)) {
			anchors = gson.fromJson(anchorsColumn, type);
		} else {
			anchors = null;
		}

		// No modified or tile size value is set here; getModifiedTime reads modified with its own
		// query.
		final MapEntity.Builder builder = new MapEntity.Builder()
				.setVenueId(cursor.getLongByName(KEY_VENUE_ID))
				.setBuildingId(cursor.getLongByName(KEY_BUILDING_ID))
				.setMapId(cursor.getLongByName(KEY_MAP_ID))
				.setWidth(cursor.getIntByName(KEY_WIDTH))
				.setHeight(cursor.getIntByName(KEY_HEIGHT))
				.setName(cursor.getStringByName(KEY_MAP_NAME))
				.setFloorNumber(cursor.getIntByName(KEY_FLOOR_NUMBER))
				.setScalingFactor(cursor.cursor.getFloat(cursor.cursor.getColumnIndexOrThrow(KEY_SCALING_FACTOR)))
				.setTemplateURL(cursor.getStringByName(KEY_TEMPLATE_URL))
				.setMapCode(cursor.getStringByName(KEY_MAP_CODE));
		// Anchors are set directly on the entity being built, after the chained setters.
		builder.entity.anchors = anchors;
		return builder.build();
	}

	/**
	 * READING
	 */
	public boolean hasMap(long mapId) {
		// Returns true as soon as one row has this id; the select lists only the id column.
		CursorWrapper c = database.rawQuery("SELECT " + KEY_MAP_ID +
				" FROM " + TABLE_NAME +
				" WHERE " + KEY_MAP_ID + " = " + mapId);
		try {
			return c.moveToFirst();
		} finally {
			closeCursor(c);
		}
	}

	@NonNull
	public MapEntity getMap(long mapId) {
		// Limits the query to one row, and because map_id is the primary key at most one row can
		// match anyway.
		CursorWrapper c = CursorWrapper.wrap(database.database.query(TABLE_NAME, COLUMNS, KEY_MAP_ID + " = " + mapId, null, null, null, null, "1"));
		try {
			if (c.moveToFirst()) {
				return readMap(c);
			} else {
				// A missing id yields a placeholder map named outside, with zero ids and sizes and
				// a scaling factor of 1.0, so callers never receive null; its venue is the active
				// venue when one is initialized, and 0 otherwise.
				return new MapEntity.Builder()
						.setVenueId(Weltazo.isVenueInitialized() ? Weltazo.getActiveState().getVenueId() : 0)
						.setBuildingId(0)
						.setMapId(0)
						.setWidth(0)
						.setHeight(0)
						.setName("outside")
						.setFloorNumber(0)
						.setScalingFactor(1.0f)
						.setTemplateURL("")
						.setMapCode("")
						.build();
			}
		} finally {
			closeCursor(c);
		}
	}

	@NonNull
	@Override
	public List<MapEntity> getByVenue(long venueID) {
		// Returns an empty list when the venue has no maps.
		List<MapEntity> mapList = new ArrayList<>();
		CursorWrapper c = database.query(TABLE_NAME, COLUMNS, KEY_VENUE_ID + " = " + venueID, "floor_number");
		assert c != null;
		try {
			while (c.moveToNext()) {
				mapList.add(readMap(c));
			}
		} finally {
			closeCursor(c);
		}

		return mapList;
	}

	public List<MapEntity> getMapsByBuilding(long buildingID) {
		List<MapEntity> mapList = new ArrayList<>();
		// Same read loop as getByVenue, filtered on building_id instead of venue_id.
		CursorWrapper c = database.query(TABLE_NAME, COLUMNS, KEY_BUILDING_ID + " = " + buildingID, "floor_number");
		assert c != null;
		try {
			while (c.moveToNext()) {
				mapList.add(readMap(c));
			}
		} finally {
			closeCursor(c);
		}
		return mapList;
	}

	public long getModifiedTime(long mapId) {
		// modified is not in COLUMNS, so it is fetched here on its own; 0 is returned when the id
		// is unknown.
		CursorWrapper c = database.rawQuery("SELECT " + KEY_MODIFIED +
				" FROM " + TABLE_NAME +
				" WHERE " + KEY_MAP_ID + " = " + mapId);

		try {
			if (c.moveToFirst()) {
				return c.getLongByName(KEY_MODIFIED);
			} else {
				return 0L;
			}
		} finally {
			closeCursor(c);
		}
	}

	public PathMaps getPathMaps() {

		// Reads every stored map across all venues, taking only the id, floor and scaling factor.
		CursorWrapper c = database.query(
				MapTable.TABLE_NAME,
				new String[] {
						MapTable.KEY_MAP_ID,
						MapTable.KEY_FLOOR_NUMBER,
						MapTable.KEY_SCALING_FACTOR
				},
				null, null);
		// Capacity equals the row count, so each row gets its own slot: three rows fill indices 0
		// to 2 and leave size at 3.
		PathMaps pathMaps = new PathMaps(c.getCount());
		try {
			while (c.moveToNext()) {
				long mapId = c.getLongByName(MapTable.KEY_MAP_ID);
				int mapLevel = c.getIntByName(MapTable.KEY_FLOOR_NUMBER);
				// The scaling factor is narrowed from double to float and stored in the costs
				// array.
				float mapCost = (float) c.getDoubleByName(MapTable.KEY_SCALING_FACTOR);
				// The capacity check runs only when FeatureFlags.enabled is set.
				if (FeatureFlags.enabled && pathMaps.size >= pathMaps.capacity) {
					throw new RuntimeException("The number of path maps cannot exceed the initialized length of the maps");
				}
				pathMaps.mapIds[pathMaps.size] = mapId;
				pathMaps.mapLevels[pathMaps.size] = mapLevel;
				pathMaps.costs[pathMaps.size] = mapCost;
				pathMaps.size++;
			}
		} finally {
			closeCursor(c);
		}
		return pathMaps;
	}

	public long getVenueId(long mapId) {
		CursorWrapper c = database.rawQuery("SELECT " + KEY_VENUE_ID +
				" FROM " + TABLE_NAME +
				" WHERE " + KEY_MAP_ID + " = " + mapId);
		try {
			// Returns 0 when no map has this id.
			return c.moveToNext() ? c.getLongByName(KEY_VENUE_ID) : 0;
		} finally {
			closeCursor(c);
		}
	}

	//Map
	private static final String TABLE_NAME                  = "map";
	private static final String KEY_MAP_ID                  = "map_id";
	private static final String KEY_BUILDING_ID             = "building_id";
	private static final String KEY_VENUE_ID                = "venue_id";
	private static final String KEY_WIDTH                   = "width";
	private static final String KEY_HEIGHT                  = "height";
	private static final String KEY_FLOOR_NUMBER            = "floor_number";
	private static final String KEY_SCALING_FACTOR          = "scaling_factor";
	private static final String KEY_MAP_NAME                = "map_name";
    private static final String KEY_TEMPLATE_URL            = "template_url";
	private static final String KEY_MAP_CODE                = "map_code";
	private static final String KEY_MODIFIED                = "modified";
	private static final String KEY_ANCHORS                 = "anchors";

	/**
	 * Columns read by readMap; modified and tile_size are left out.
	 */
	private static final String[] COLUMNS = { KEY_MAP_ID, KEY_BUILDING_ID, KEY_VENUE_ID,
		KEY_WIDTH, KEY_HEIGHT, KEY_FLOOR_NUMBER, KEY_SCALING_FACTOR, KEY_MAP_NAME,
		KEY_TEMPLATE_URL, KEY_MAP_CODE, KEY_ANCHORS
	};

	/**
	 * Because map_id is the primary key, a row with an existing id is replaced, even when it
	 * belongs to another venue.
	 */
	private static final String SQL_INSERT_MAP = "INSERT OR REPLACE INTO " + TABLE_NAME + "("
			+ KEY_MAP_ID + ", "
			+ KEY_VENUE_ID + ", "
			+ KEY_WIDTH + ", "
			+ KEY_HEIGHT + ", "
			+ KEY_FLOOR_NUMBER + ", "
			+ "tile_size,"
			+ KEY_SCALING_FACTOR + ", "
			+ KEY_BUILDING_ID + ", "
			+ KEY_MAP_NAME + ", "
			+ KEY_TEMPLATE_URL + ", "
			+ KEY_MODIFIED + ", "
			+ KEY_MAP_CODE + ", "
			+ KEY_ANCHORS + ") VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";

	private static final String SQL_DELETE_MAP = "DELETE FROM " + TABLE_NAME + " WHERE " + KEY_VENUE_ID + " = ?";

	private static final String SQL_CREATE_TABLE =
			"CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ( "
					+ KEY_MAP_ID + " INTEGER NOT NULL PRIMARY KEY, "
					+ KEY_BUILDING_ID + " integer NOT NULL default '0', "
					+ KEY_VENUE_ID + " INTEGER NOT NULL DEFAULT '0',  "
					+ KEY_WIDTH + " INTEGER NOT NULL default '0',  "
					+ KEY_HEIGHT + " integer NOT NULL default '0',  "
					+ KEY_FLOOR_NUMBER + " INTEGER NOT NULL default '0',  "
					+ "tile_size integer NOT NULL default '0',  "
					+ KEY_SCALING_FACTOR + " DOUBLE NOT NULL default '0.0',  "
					+ KEY_MAP_NAME + " VARCHAR(255) NOT NULL default '' COLLATE NOCASE,  "
                    + KEY_TEMPLATE_URL + " VARCHAR NOT NULL DEFAULT '' COLLATE NOCASE,  "
					+ KEY_MAP_CODE + " VARCHAR(5) NOT NULL DEFAULT '' COLLATE NOCASE, "
					+ KEY_ANCHORS + " VARCHAR NOT NULL DEFAULT '' COLLATE NOCASE, "
					+ KEY_MODIFIED + " INTEGER NOT NULL DEFAULT '0'" +
					" );";
}
