/*
 * Keeps an on-device SQLite store of venue navigation and content data behind static methods.
 * initialize opens the database, creates the tables, attaches the shared menu, coupon, map,
 * analytics and last-change helpers, and compiles reusable insert and delete statements held in
 * static fields. The sync methods read source objects and, for each part whose update flag is zero
 * or more, replace that venue's rows inside one transaction and record the flag in the last-change
 * table. The query methods build SQL text, read rows through a cursor wrapper, and turn them into
 * entities or the flat arrays used for path finding. Every other method needs initialize to have
 * run first.
 */
package com.weltazo.wflibrary.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.support.annotation.Keep;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.weltazo.sdk.FeatureFlags;
import com.weltazo.wflibrary.content.BuildingEntity;
import com.weltazo.wflibrary.content.CategoryEntity;
import com.weltazo.wflibrary.content.CellEntity;
import com.weltazo.wflibrary.content.ConnectionCellEntity;
import com.weltazo.wflibrary.content.ExitCellEntity;
import com.weltazo.wflibrary.content.FacilityEntity;
import com.weltazo.wflibrary.content.MapEntity;
import com.weltazo.wflibrary.content.MediaEntity;
import com.weltazo.wflibrary.content.NoticeEntity;
import com.weltazo.wflibrary.content.ScheduleEntity;
import com.weltazo.wflibrary.content.TagEntity;
import com.weltazo.wflibrary.content.VenueEntity;
import com.weltazo.wflibrary.content.VenueTypeEntity;
import com.weltazo.wflibrary.content.WFSavedLocation;
import com.weltazo.wflibrary.map.SavedLocation;
import com.weltazo.wflibrary.pathfinder.PathCells;
import com.weltazo.wflibrary.pathfinder.PathConnections;
import com.weltazo.wflibrary.pathfinder.PathMaps;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimeZone;

@Keep
public class Database {
	/**
	 * Package-visible so other classes in this package can name the cell table; create, the insert
	 * and delete statements and most cell queries here use it.
	 */
	static final String CELL_TABLE = "cell";
	private static final String DB_NAME = "weltazo";
	private static final String TAG = Database.class.getSimpleName();

	/**
	 * One last-change table shared by the menu, coupon and map helpers built below, so their
	 * update flags and the ones this class records land in the same store. It must stay declared
	 * first, because static initializers run in text order and the next three lines read it.
	 */
	private static final LastChangeTable LAST_CHANGE_DATABASE = new LastChangeTable();
	private static final MenuDao MENU_DATABASE = new MenuDao(Database.LAST_CHANGE_DATABASE);
	private static final CouponDao COUPON_DATABASE = new CouponDao(
			Database.LAST_CHANGE_DATABASE);
	private static final MapTable MAP_DATABASE = new MapTable(Database.LAST_CHANGE_DATABASE);
	/**
	 * Unlike the three helpers above, the analytics helper is built without the last-change table,
	 * so it records no update flags.
	 */
	private static final AnalyticsDao ANALYTICS_DATABASE = new AnalyticsDao();

	/**
	 * The database schema version.
	 */
	private final static int VERSION = 10;

	/**
	 * SQL table data definitions in string literal form.
	 */
	private static final String VENUE_TABLE_DEFINITION = "CREATE TABLE " +
			"IF NOT EXISTS venue (" +
			"venue_id INTEGER NOT NULL PRIMARY KEY, " +
			"venue_name VARCHAR(50) NOT NULL DEFAULT '' COLLATE NOCASE, " +
			" venue_address VARCHAR(255) NOT NULL DEFAULT '' COLLATE NOCASE, " +
			" venue_logo VARCHAR(255) NOT NULL DEFAULT '' COLLATE NOCASE, " +
			"type_id INTEGER NOT NULL DEFAULT '1', " +
			" latitude DOUBLE NOT NULL DEFAULT '0.0', " +
			"longitude DOUBLE NOT NULL DEFAULT '0.0', " +
			" eyeshot_distance INTEGER NOT NULL DEFAULT '0', " +
			"browsable INTEGER NOT NULL DEFAULT '1', " +
			" base_url VARCHAR(255) NOT NULL DEFAULT '' COLLATE NOCASE, " +
			"cms_version INTEGER NOT NULL DEFAULT '0', " +
			"icon_url VARCHAR NOT NULL DEFAULT '', " +
			" config VARCHAR NOT NULL DEFAULT '');";

	/**
	 * Like the venue definition above, every definition in this block starts with CREATE TABLE IF
	 * NOT EXISTS, so create() can run on every initialize without disturbing stored rows. Columns
	 * marked COLLATE NOCASE compare and sort without regard to case, which affects lookups by name
	 * and the ORDER BY clauses on those columns.
	 */
	private static final String VENUE_TYPE_TABLE_DEFINITION = "CREATE TABLE IF NOT EXISTS venue_type " +
			"(type_id INTEGER NOT NULL PRIMARY KEY, " +
			"type_name VARCHAR(255) NOT NULL DEFAULT '' COLLATE NOCASE);";

	private static final String BUILDING_TABLE_DEFINITION = "CREATE TABLE " +
			"IF NOT EXISTS building (" +
			"building_id INTEGER NOT NULL PRIMARY KEY, " +
			"venue_id INTEGER NOT NULL DEFAULT '0', " +
			" building_name VARCHAR(255) NOT NULL DEFAULT '' COLLATE NOCASE, " +
			"latitude DOUBLE NOT NULL DEFAULT '0.0', " +
			" longitude DOUBLE NOT NULL DEFAULT '0.0');";

	private static final String CELL_TABLE_DEFINITION = "CREATE TABLE " +
			"IF NOT EXISTS cell (" +
			"cell_id INTEGER NOT NULL PRIMARY KEY, " +
			"x_coordinate INTEGER NOT NULL default '0', " +
			" y_coordinate INTEGER NOT NULL default '0'," +
			" cell_name VARCHAR NOT NULL default '' COLLATE NOCASE, " +
			" map_id INTEGER NOT NULL default '0', " +
			"portal_type INTEGER NOT NULL default '0', " +
			" exit_type INTEGER NOT NULL default '0');";

	/**
	 * Keyed by an autoincrement _id, so one cell_id may appear in several rows; getExitCellEntity
	 * returns only the first match. connection_cell_id is never bound by insertExitCell, so it
	 * keeps its default of 0.
	 */
	private static final String EXIT_CELL_TABLE_DEFINITION = "CREATE TABLE " +
			"IF NOT EXISTS exit_cell (" +
			"_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
			"cell_id INTEGER NOT NULL DEFAULT '0', " +
			" building_id INTEGER NOT NULL DEFAULT '0', " +
			"latitude DOUBLE NOT NULL DEFAULT '0.0', " +
			" longitude DOUBLE NOT NULL DEFAULT '0.0', " +
			"connection_cell_id INTEGER NOT NULL DEFAULT '0');";

	/**
	 * The only key is the autoincrement _id, which insertConnection never binds. Its INSERT OR
	 * REPLACE therefore finds no conflict and always adds a new row. Duplicates are kept out only
	 * by the venue-wide delete that insertCellData runs before inserting.
	 */
	private static final String CONNECTION_TABLE_DEFINITION = "CREATE TABLE " +
			"IF NOT EXISTS connection (" +
			"_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
			"cell_id INTEGER NOT NULL DEFAULT '0', " +
			"connected_cell_id INTEGER NOT NULL DEFAULT '0', " +
			"cost DOUBLE NOT NULL DEFAULT '0.0', " +
			"node_id INTEGER NOT NULL default '0');";

	/**
	 * node_id is the primary key and insertSchedule is a plain INSERT. Two schedules with the same
	 * node in one batch make execute throw a constraint exception, and the whole cell transaction
	 * then rolls back.
	 */
	private static final String SCHEDULE_TABLE_DEFINITION = "CREATE TABLE " +
			"IF NOT EXISTS schedule" +
			"(node_id INTEGER NOT NULL PRIMARY KEY, " +
			"start_time TEXT, " +
			"end_time TEXT);";

	private static final String CATEGORY_TABLE_DEFINITION = "CREATE TABLE " +
			"IF NOT EXISTS category (" +
			"category_id INTEGER NOT NULL PRIMARY KEY, " +
			"category_name VARCHAR NOT NULL DEFAULT '', " +
			"icon_url VARCHAR NOT NULL DEFAULT '');";

	/**
	 * alt_facility holds 1 when the source name began with "#" and 0 otherwise. tags holds the
	 * facility's tag ids joined with commas, and cursorToFacility splits that text back into a
	 * list.
	 */
	private static final String FACILITY_TABLE_DEFINITION = "CREATE TABLE " +
			"IF NOT EXISTS facility (" +
			"facility_id INTEGER NOT NULL PRIMARY KEY, " +
			"x_coordinate INTEGER NOT NULL DEFAULT '0', " +
			"y_coordinate INTEGER NOT NULL DEFAULT '0', " +
			"cell_id INTEGER NOT NULL DEFAULT '0', " +
			" category_id INTEGER NOT NULL DEFAULT '0', " +
			"facility_name VARCHAR NOT NULL DEFAULT ''," +
			" facility_description TEXT NOT NULL DEFAULT ''," +
			" facility_url VARCHAR NOT NULL DEFAULT ''," +
			" facility_logo VARCHAR NOT NULL DEFAULT '', " +
			"phone_number VARCHAR NOT NULL DEFAULT ''," +
			" map_id INTEGER NOT NULL DEFAULT '0', " +
			"venue_id INTEGER NOT NULL DEFAULT '0', " +
			"alt_facility INTEGER NOT NULL DEFAULT '0', " +
			" url VARCHAR NOT NULL DEFAULT ''," +
			" tags VARCHAR NOT NULL DEFAULT ''," +
			" icon_url " +
			" VARCHAR NOT NULL default '');";

	/**
	 * There are no coordinate columns here. The media queries take x_coordinate and y_coordinate
	 * from the facility row joined on facility_id, so media with no matching facility get no
	 * coordinates from the join.
	 */
	private static final String MULTIMEDIA_TABLE_DEFINITION = "CREATE TABLE " +
			"IF NOT EXISTS multimedia (" +
			"multimedia_id INTEGER NOT NULL PRIMARY KEY, " +
			"m_type INTEGER NOT NULL DEFAULT '0', " +
			"facility_id INTEGER NOT NULL DEFAULT '0', " +
			" cell_id INTEGER NOT NULL DEFAULT '0', " +
			"venue_id INTEGER NOT NULL DEFAULT '0', " +
			" category_id INTEGER NOT NULL DEFAULT '0', " +
			"m_description VARCHAR NOT NULL DEFAULT ''," +
			" m_asset_url VARCHAR NOT NULL DEFAULT ''," +
			" map_id INTEGER NOT NULL DEFAULT '0', " +
			"created TEXT NOT NULL DEFAULT '0000-00-00 00:00:00.00.000', " +
			"modified TEXT NOT NULL DEFAULT '0000-00-00 00:00:00.00.000', " +
			"building_id INTEGER NOT NULL DEFAULT '0', " +
			"name VARCHAR NOT NULL DEFAULT ''" +
			");";

	/**
	 * display_start and display_end are compared in getNotices against the current time in whole
	 * seconds. A display_end of 0 means the notice has no end.
	 */
	private static final String NOTICE_TABLE_DEFINITION = "CREATE TABLE " +
			"IF NOT EXISTS notice (" +
			"notice_id INTEGER NOT NULL PRIMARY KEY, " +
			"venue_id INTEGER NOT NULL default '0', " +
			"cell_id INTEGER NOT NULL default '0', " +
			"notice_type INTEGER NOT NULL default '0', " +
			"category_id INTEGER NOT NULL default '0', " +
			"notice_title VARCHAR NOT NULL default '0', " +
			"notice_body TEXT NOT NULL default '', " +
			"created TEXT NOT NULL default '0000-00-00 00:00:00.00.000', " +
			" modified TEXT NOT NULL DEFAULT '0000-00-00 00:00:00.00.000', " +
			"building_id INTEGER NOT NULL DEFAULT '0', " +
			" url VARCHAR NOT NULL DEFAULT ''," +
			" display_start INTEGER NOT NULL DEFAULT '0', " +
			"display_end INTEGER NOT NULL DEFAULT '0');";

	/**
	 * Rows get a fresh autoincrement _id on every insert, and name has no unique constraint. The
	 * default name applies only when the name column is omitted, but insertSavedLocation always
	 * binds it.
	 */
	private static final String SAVED_LOCATIONS_TABLE_DEFINITION = "CREATE TABLE " +
			"IF NOT EXISTS save_locations (" +
			"_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
			"venue_id INTEGER NOT NULL DEFAULT '0', " +
			"building_id INTEGER NOT NULL DEFAULT '0', " +
			" map_id INTEGER NOT NULL DEFAULT '0', " +
			"cell_id INTEGER NOT NULL DEFAULT '0', " +
			" x_coordinate INTEGER NOT NULL DEFAULT '0', " +
			"y_coordinate INTEGER NOT NULL DEFAULT '0', " +
			" name VARCHAR(50) NOT NULL DEFAULT 'My Saved Location' );";

	private static final String TAG_TABLE_DEFINITION = "CREATE TABLE " +
			"IF NOT EXISTS tag " +
			"(tag_id INTEGER NOT NULL PRIMARY KEY, " +
			"name VARCHAR NOT NULL DEFAULT '', " +
			"icon VARCHAR NOT NULL DEFAULT '', " +
			"venue_id INTEGER NOT NULL DEFAULT '0');";

	/**
	 * Database table names in string literal form.
	 */
	private static final String BUILDING_TABLE = "building";

	private static final String EXIT_CELL_TABLE = "exit_cell";

	private static final String CONNECTION_TABLE = "connection";

	private static final String SCHEDULE_TABLE = "schedule";

	private static final String CATEGORY_TABLE = "category";

	private static final String FACILITY_TABLE = "facility";

	private static final String MULTIMEDIA_TABLE = "multimedia";

	private static final String NOTICE_TABLE = "notice";

	private static final String SAVED_LOCATIONS_TABLE = "save_locations";

	private static final String TAG_TABLE = "tag";

	private static final String VENUE_TABLE = "venue";

	private static final String VENUE_TYPE_TABLE = "venue_type";

	/**
	 * Divisor that turns a millisecond clock reading into whole seconds in getNotices.
	 */
	private static final int SECONDS_TO_MILLISECONDS = 1000;

	/**
	 * Both are set only by initialize; before that call they are null and every method that
	 * touches the database fails.
	 */
	private static DatabaseHelper databaseHelper;
	private static SqlDatabase database;
	/**
	 * Each statement is compiled once in initialize and reused. Every caller rebinds all of a
	 * statement's placeholders before execute, so values from an earlier call never carry over.
	 * The same statement object is shared by every caller.
	 */
	private static SQLiteStatement insertVenue;
	private static SQLiteStatement insertVenueType;
	private static SQLiteStatement insertBuilding;
	private static SQLiteStatement insertCell;
	private static SQLiteStatement insertExitCell;
	private static SQLiteStatement insertConnection;
	private static SQLiteStatement insertSchedule;
	private static SQLiteStatement insertCategory;
	private static SQLiteStatement insertFacility;
	private static SQLiteStatement insertMultimedia;
	private static SQLiteStatement insertNotice;
	private static SQLiteStatement insertSavedLocation;
	private static SQLiteStatement insertTag;
	private static SQLiteStatement deleteBuilding;
	private static SQLiteStatement deleteCell;
	private static SQLiteStatement deleteConnection;
	private static SQLiteStatement deleteExitCell;
	private static SQLiteStatement deleteFacility;
	private static SQLiteStatement deleteMultimedia;
	private static SQLiteStatement deleteNotice;
	private static SQLiteStatement deleteTag;
	private static SQLiteStatement deleteSchedule;

	/**
	 * cursorToVenue reads exactly these columns by name; type_id, eyeshot_distance and browsable
	 * are not read back. Callers append their WHERE and ORDER BY text directly, starting with a
	 * space.
	 */
	private static final String selectVenueColumns = " SELECT " + "venue_id" + ", " + "venue_logo" + ", " +
			"venue_name" + ", " + "venue_address" + ", " + "longitude" + ", " + "latitude" + ", "
			+ "base_url" + ", " + "cms_version" + ", " + "icon_url" + ", " + "config" + " FROM venue";

	/**
	 * The text ends at "FROM facility" with no trailing space, so any clause appended to it must
	 * start with a space. cursorToFacility reads these column names.
	 */
	private static final String selectFacilityColumns = "SELECT facility_id, map_id, cell_id, facility_name,  " +
			"facility_logo, facility_url, x_coordinate, y_coordinate, phone_number," +
			" facility_description, category_id, url, tags, icon_url  FROM facility";

	/**
	 * The LEFT OUTER JOIN keeps media rows with no matching facility. Columns that exist in both
	 * tables are qualified with multimedia so the names are not ambiguous. The trailing space lets
	 * WHERE clauses be appended directly.
	 */
	private static final String selectMediaColumnsCMS2 = "SELECT multimedia.map_id, multimedia.cell_id,  " +
			"multimedia_id, m_type, multimedia.category_id, m_description, m_asset_url," +
			" multimedia.venue_id, x_coordinate, y_coordinate, multimedia.facility_id, name  " +
			"FROM multimedia LEFT OUTER JOIN facility ON multimedia.facility_id = facility.facility_id ";

	public static MenuDao getMenuDatabase() {
		return MENU_DATABASE;
	}

	public static CouponDao getCouponDatabase() {
		return COUPON_DATABASE;
	}

	public static MapTable getMapDatabase() {
		return MAP_DATABASE;
	}

	public static AnalyticsDao getAnalyticsDatabase() {
		return ANALYTICS_DATABASE;
	}

	public static LastChangeTable getLastChangeDatabase() {
		return LAST_CHANGE_DATABASE;
	}

	/**
	 * Returns null until initialize has run.
	 */
	public static SqlDatabase getDatabase() {
		return database;
	}

	/**
	 * Opens or creates the database file, sets the sync mode, creates the tables, attaches the
	 * helper DAOs and compiles every reusable statement, in that order. Opening the file can block
	 * on disk I/O, so this belongs on a worker thread. Call it once before any other method here.
	 * A second call would replace the statement fields without closing the earlier ones.
	 */
	@WorkerThread
	public static void initialize(Context context) {
		if (FeatureFlags.enabled) {
			Log.d(TAG, "Initialize database");
		}
		databaseHelper = new DatabaseHelper(context, DB_NAME);

		// getWritableDatabase creates the file or runs the helper's upgrade path if needed, so the
		// schema work here happens after any upgrade logic in the helper.
		SQLiteDatabase sqLiteDatabase = databaseHelper.helper.getWritableDatabase();
		database = sqLiteDatabase == null ? null : new SqlDatabase(sqLiteDatabase);

		EntityTable.closeCursor(database.rawQuery("PRAGMA synchronous = NORMAL"));
		// Tables must exist before the statements below are compiled, because compiling a
		// statement fails when a table it names is missing.
		create();

		// The helpers receive the same open database. The cell, connection and schedule deletes
		// compiled below also name the map table, which create() does not make, so the compile
		// block has to stay after this point.
		LAST_CHANGE_DATABASE.attach(database);
		MENU_DATABASE.attach(database);
		COUPON_DATABASE.attach(database);
		MAP_DATABASE.attach(database);
		ANALYTICS_DATABASE.attach(database);

		// INSERT OR REPLACE with a primary key bound from the entity works as an upsert keyed on
		// that id. A row with the same id is replaced, not duplicated. The exit-cell and schedule
		// statements use a plain INSERT.
		insertVenueType = database.compileStatement("INSERT OR REPLACE INTO " + VENUE_TYPE_TABLE + " (type_id, type_name) VALUES (?,?)");
		insertVenue = database.compileStatement("INSERT OR REPLACE INTO " + VENUE_TABLE + " (venue_id, venue_name, venue_address, " +
				"venue_logo, type_id, latitude, longitude, eyeshot_distance, browsable, base_url, cms_version, icon_url, config) " +
				" VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)");
		insertBuilding = database.compileStatement("INSERT OR REPLACE INTO " + BUILDING_TABLE + " (building_id, venue_id, building_name, latitude, longitude) VALUES (?,?,?,?,?)");
		insertCell = database.compileStatement("INSERT OR REPLACE INTO " + CELL_TABLE + " (cell_id, x_coordinate, y_coordinate, map_id, portal_type, exit_type) VALUES (?,?,?,?,?,?)");
		insertExitCell = database.compileStatement("INSERT INTO " + EXIT_CELL_TABLE + "(cell_id, building_id, latitude, longitude) VALUES (?,?,?,?)");
		insertConnection = database.compileStatement("INSERT OR REPLACE INTO " + CONNECTION_TABLE + " (cell_id, connected_cell_id, cost, node_id) VALUES (?,?,?,?)");
		// time(?) stores the start and end in SQLite's HH:MM:SS text form, so getTimeExcludedCells
		// can compare them as text with time('now'). Text SQLite cannot read as a time is stored
		// as NULL, and a NULL never satisfies that comparison.
		insertSchedule = database.compileStatement("INSERT INTO " + SCHEDULE_TABLE + " (node_id, start_time, end_time) VALUES (?,time(?),time(?))");
		insertCategory = database.compileStatement("INSERT OR REPLACE INTO " + CATEGORY_TABLE + " (category_id, category_name, icon_url) VALUES (?,?,?)");
		insertFacility = database.compileStatement("INSERT OR REPLACE INTO " + FACILITY_TABLE + " (facility_id, cell_id, category_id, facility_name, " + " facility_url, facility_logo, phone_number, map_id, venue_id, alt_facility, x_coordinate, y_coordinate, url, tags, icon_url, facility_description) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
		insertMultimedia = database.compileStatement("INSERT OR REPLACE INTO " + MULTIMEDIA_TABLE + " (multimedia_id, m_type, cell_id, category_id, m_description, m_asset_url, " + " map_id, venue_id, facility_id, name) VALUES (?,?,?,?,?,?,?,?,?,?)");
		insertNotice = database.compileStatement("INSERT OR REPLACE INTO  " + NOTICE_TABLE + " (notice_id, cell_id, notice_type, category_id, notice_title, notice_body, venue_id, url, display_start,\tdisplay_end ) VALUES (?,?,?,?,?,?,?,?,?,?)");
		insertTag = database.compileStatement("INSERT OR REPLACE INTO " + TAG_TABLE + " (tag_id, name, venue_id, icon) VALUES (?,?,?,?)");
		// _id is not bound, so each execute adds a new row even when an identical location already
		// exists.
		insertSavedLocation = database.compileStatement("INSERT OR REPLACE INTO " + SAVED_LOCATIONS_TABLE + " (venue_id, building_id, map_id, cell_id, x_coordinate, y_coordinate, name) VALUES (?,?,?,?,?,?,?)");

		// Each delete takes one parameter, the venue id, except deleteTag, which takes a tag id.
		deleteBuilding = database.compileStatement("DELETE FROM " + BUILDING_TABLE + " WHERE venue_id = ?");
		// Cells have no venue column, so their venue is reached through the map table. Connections
		// go through cell and map, schedules through connection, cell and map, and exit cells
		// through building. These subqueries read the joined tables as they are at the moment the
		// delete runs.
		deleteCell = database.compileStatement("DELETE FROM " + CELL_TABLE + " WHERE map_id IN (SELECT map_id FROM map WHERE venue_id = ?)");
		deleteConnection = database.compileStatement("DELETE FROM " + CONNECTION_TABLE + " WHERE cell_id IN (SELECT cell_id FROM " + CELL_TABLE + " INNER JOIN map ON " + CELL_TABLE + ".map_id = map.map_id WHERE venue_id = ?)");
		deleteSchedule = database.compileStatement("DELETE FROM " + SCHEDULE_TABLE + " WHERE node_id IN (SELECT node_id FROM " + CONNECTION_TABLE + " INNER JOIN " + CELL_TABLE + " ON " + CONNECTION_TABLE + "." + "cell_id" + " = " + CELL_TABLE + "." + "cell_id" + " INNER JOIN map ON " + CELL_TABLE + ".map_id = map.map_id WHERE venue_id = ?)");
		deleteExitCell = database.compileStatement("DELETE FROM " + EXIT_CELL_TABLE + " WHERE building_id IN (SELECT building_id FROM " + BUILDING_TABLE + " WHERE venue_id = ?)");
		deleteFacility = database.compileStatement("DELETE FROM " + FACILITY_TABLE + " WHERE venue_id = ?");
		deleteMultimedia = database.compileStatement("DELETE FROM " + MULTIMEDIA_TABLE + " WHERE venue_id = ?");
		deleteNotice = database.compileStatement("DELETE FROM " + NOTICE_TABLE + " WHERE venue_id = ?");
		deleteTag = database.compileStatement("DELETE FROM " + TAG_TABLE + " WHERE tag_id = ?");
	}

	/**
	 * Creates every table this class owns. No definition declares a foreign key, so the order only
	 * groups the tables; an existing table is left as it is.
	 */
	@WorkerThread
	private static void create() {
		/**
		 * *****************************************************************************************
		 * Navigation Tables
		 */
		database.execSql(VENUE_TABLE_DEFINITION);
		database.execSql(VENUE_TYPE_TABLE_DEFINITION);
		database.execSql(BUILDING_TABLE_DEFINITION);
		database.execSql(CELL_TABLE_DEFINITION);
		database.execSql(EXIT_CELL_TABLE_DEFINITION);
		database.execSql(CONNECTION_TABLE_DEFINITION);
		database.execSql(SCHEDULE_TABLE_DEFINITION);
		/**
		 * *****************************************************************************************
		 * Content Tables
		 */
		database.execSql(CATEGORY_TABLE_DEFINITION);
		database.execSql(FACILITY_TABLE_DEFINITION);
		database.execSql(MULTIMEDIA_TABLE_DEFINITION);
		database.execSql(NOTICE_TABLE_DEFINITION);
		/**
		 * *****************************************************************************************
		 * Utility Tables
		 */
		database.execSql(SAVED_LOCATIONS_TABLE_DEFINITION);
		database.execSql(TAG_TABLE_DEFINITION);
	}

	/**
	 * Drops the tables this class and the helper DAOs own inside one transaction, so either all of
	 * them go or none do. save_locations is not in the list, so saved locations survive. The
	 * dropped tables are not recreated here; create() has to run again before they are used.
	 */
	@WorkerThread
	private static void dump() {
		database.database.beginTransaction();
		try {
			database.execSql("DROP TABLE IF EXISTS " + VENUE_TABLE);
			database.execSql("DROP TABLE IF EXISTS " + VENUE_TYPE_TABLE);
			database.execSql("DROP TABLE IF EXISTS " + BUILDING_TABLE);
			database.execSql("DROP TABLE IF EXISTS " + CELL_TABLE);
			database.execSql("DROP TABLE IF EXISTS " + EXIT_CELL_TABLE);
			database.execSql("DROP TABLE IF EXISTS " + CONNECTION_TABLE);
			database.execSql("DROP TABLE IF EXISTS " + SCHEDULE_TABLE);
			database.execSql("DROP TABLE IF EXISTS " + CONNECTION_TABLE);
			database.execSql("DROP TABLE IF EXISTS " + CATEGORY_TABLE);
			database.execSql("DROP TABLE IF EXISTS " + FACILITY_TABLE);
			database.execSql("DROP TABLE IF EXISTS " + MULTIMEDIA_TABLE);
			database.execSql("DROP TABLE IF EXISTS " + NOTICE_TABLE);
			database.execSql("DROP TABLE IF EXISTS " + TAG_TABLE);
			MENU_DATABASE.dropTable();
			COUPON_DATABASE.dropTable();
			MAP_DATABASE.dropTable();
			ANALYTICS_DATABASE.dropTable();
			database.database.setTransactionSuccessful();
		} finally {
			database.database.endTransaction();
		}
	}

	/**
	 * Empties venue_type and venue completely, then reloads both from the provider in one
	 * transaction. If any bind or insert throws, endTransaction runs without
	 * setTransactionSuccessful and the old rows come back. No last-change flag is recorded for
	 * these tables.
	 */
	public static void insertInitializationData(VenueProvider venueSource) {
		database.database.beginTransaction();
		try {
			database.delete(VENUE_TYPE_TABLE, null);
			database.delete(VENUE_TABLE, null);
			for (VenueTypeEntity entity : venueSource.getVenueTypes()) {
				insertVenueType.bindLong(1, entity.getTypeId());
				insertVenueType.bindString(2, entity.getName());
				insertVenueType.execute();
			}
			Gson gson = new Gson();

			for (VenueEntity entity : venueSource.getVenues()) {
				// A null config map is stored as the empty string, and cursorToVenue turns empty
				// text back into a null map. A map {"k":"v"} is stored as its Gson JSON text.
				Map<String, String> config = entity.getConfig();
				String configJson = "";
				if (config != null) {
					configJson = gson.toJson(config);
				}
				if (FeatureFlags.enabled) {
					Log.d(TAG, "- venue  : " + entity.getId() + " - " + entity.getName());
					Log.d(TAG, " location: " + entity.getLatitude() + ", " + entity.getLongitude());
					Log.d(TAG, " config  : " + configJson);
				}

				// bindString throws IllegalArgumentException on null, so every string getter used
				// here must return a non-null value. Otherwise the exception escapes and the
				// transaction rolls back.
				insertVenue.bindLong(1, entity.getId());
				insertVenue.bindString(2, entity.getName());
				insertVenue.bindString(3, entity.getAddress());
				insertVenue.bindString(4, entity.getVenueLogo());
				insertVenue.bindLong(5, entity.getVenueType());
				insertVenue.bindDouble(6, entity.getLatitude());
				insertVenue.bindDouble(7, entity.getLongitude());
				insertVenue.bindLong(8, entity.getEyeshotDistance());
				insertVenue.bindLong(9, entity.getBrowsable());
				insertVenue.bindString(10, entity.getBaseURL());
				insertVenue.bindLong(11, entity.getCmsVersion());
				insertVenue.bindString(12, entity.getIconUrl());
				insertVenue.bindString(13, configJson);
				insertVenue.execute();
			}
			database.database.setTransactionSuccessful();
		} finally {
			database.database.endTransaction();
		}
	}

	/**
	 * A negative update flag means nothing changed, and the method returns before opening a
	 * transaction. Otherwise it deletes the venue's buildings, inserts the new ones and records
	 * the flag in the same transaction, so the data and its flag change together. Each row's
	 * venue_id comes from the entity, while the delete and the flag use venueId.
	 */
	public static void insertBuildingData(final BuildingSource buildingSource, final long venueId) {
		if (buildingSource.getUpdateFlag() < 0) {
			return;
		}
		database.database.beginTransaction();
		try {
			deleteBuilding.bindLong(1, venueId);
			deleteBuilding.execute();

			for (BuildingEntity entity : buildingSource.getBuildings()) {
				if (FeatureFlags.enabled) {
					Log.d(TAG, "- building : " + entity.getId() + " - " + entity.getName());
					Log.d(TAG, "           : " + entity.getLatitude() + ", " + entity.getLongitude());
				}

				insertBuilding.bindLong(1, entity.getId());
				insertBuilding.bindLong(2, entity.getVenueId());
				insertBuilding.bindString(3, entity.getName());
				insertBuilding.bindDouble(4, entity.getLatitude());
				insertBuilding.bindDouble(5, entity.getLongitude());
				insertBuilding.execute();
			}
			LAST_CHANGE_DATABASE.setLastUpdated(BUILDING_TABLE, venueId, buildingSource.getUpdateFlag());
			database.database.setTransactionSuccessful();
		} finally {
			database.database.endTransaction();
		}
	}

	/**
	 * Map rows and their update flag are handled by the map helper, which applies the flag itself.
	 */
	public static void insertMapData(MapProvider mapSource, long venueId) {
		MAP_DATABASE.insertEntities(mapSource.getMaps(), venueId, mapSource.getUpdateFlag());
	}

	/**
	 * Cells, exit cells, connections and schedules each have their own flag and are each replaced
	 * only when that flag is zero or more, all in one transaction. For example, with the cell flag
	 * at -1 and the connection flag at 5, only connections are deleted and reinserted, and only
	 * the connection table's last-change value becomes 5.
	 */
	public static void insertCellData(final CellSource cellSource, final long venueId) {
		database.database.beginTransaction();
		try {
			if (cellSource.getCellUpdateFlag() >= 0L) {
				deleteCell.bindLong(1, venueId);
				deleteCell.execute();

				// cell_name is not bound, so stored cells keep the default empty name.
				for (CellEntity entity : cellSource.getCells()) {
					insertCell.bindLong(1, entity.getCellId());
					insertCell.bindLong(2, entity.getX());
					insertCell.bindLong(3, entity.getY());
					insertCell.bindLong(4, entity.getMapId());
					insertCell.bindLong(5, entity.getPortalType());
					insertCell.bindLong(6, entity.getExitType());
					insertCell.execute();
				}
				LAST_CHANGE_DATABASE.setLastUpdated(CELL_TABLE, venueId, cellSource.getCellUpdateFlag());
			}
			if (cellSource.getExitUpdateFlag() >= 0L) {
				// The delete finds old exits through the building table, so it reaches only exits
				// whose buildings are stored for this venue. Buildings are therefore stored first
				// by insertBuildingData.
				deleteExitCell.bindLong(1, venueId);
				deleteExitCell.execute();

				for (ExitCellEntity entity : cellSource.getExits()) {
					insertExitCell.bindLong(1, entity.getCellId());
					insertExitCell.bindLong(2, entity.getBuildingId());
					insertExitCell.bindDouble(3, entity.getLatitude());
					insertExitCell.bindDouble(4, entity.getLongitude());
					insertExitCell.execute();
				}
				LAST_CHANGE_DATABASE.setLastUpdated(EXIT_CELL_TABLE, venueId, cellSource.getExitUpdateFlag());
			}
			if (cellSource.getConnUpdateFlag() >= 0L) {
				// The subquery looks up cells as they stand now. When the cell part ran above,
				// these are the newly inserted cells, so the delete matches connections that start
				// at those cell ids.
				deleteConnection.bindLong(1, venueId);
				deleteConnection.execute();

				for (ConnectionCellEntity entity : cellSource.getConnections()) {
					insertConnection.bindLong(1, entity.getCellId());
					insertConnection.bindLong(2, entity.getConnectedCell());
					insertConnection.bindDouble(3, entity.getCost());
					insertConnection.bindLong(4, entity.getNodeId());
					insertConnection.execute();
				}

				LAST_CHANGE_DATABASE.setLastUpdated(CONNECTION_TABLE, venueId, cellSource.getConnUpdateFlag());
			}
			if (cellSource.getSchelUpdateFlag() >= 0L) {
				// Runs after connections have been replaced, so it matches schedules whose node
				// ids appear on this venue's current connections.
				deleteSchedule.bindLong(1, venueId);
				deleteSchedule.execute();

				for (ScheduleEntity entity : cellSource.getSchedules()) {
					insertSchedule.bindLong(1, entity.getNodeId());
					insertSchedule.bindString(2, entity.getStart());
					insertSchedule.bindString(3, entity.getEnd());
					insertSchedule.execute();
				}

				LAST_CHANGE_DATABASE.setLastUpdated(SCHEDULE_TABLE, venueId, cellSource.getSchelUpdateFlag());
			}
			database.database.setTransactionSuccessful();
		} finally {
			database.database.endTransaction();
		}
	}

	/**
	 * Stores categories, facilities, coupons, media, notices and tags in that order, in one
	 * transaction, each part gated by its own flag. Categories and tags are only upserted, never
	 * deleted first, and the category table has no venue column. Media are stored after facilities
	 * because their cell lookup reads the facility rows written earlier in this same transaction.
	 */
	public static void insertContentData(final ContentSource contentSource, final long venueId) {
		database.database.beginTransaction();
		try {
			if (contentSource.getCategoryUpdateFlag() >= 0L) {
				for (CategoryEntity entity : contentSource.getCategories()) {
					insertCategory.bindLong(1, entity.getId());
					insertCategory.bindString(2, entity.getName());
					insertCategory.bindString(3, entity.getIconUrl());
					insertCategory.execute();
				}

				LAST_CHANGE_DATABASE.setLastUpdated(CATEGORY_TABLE, venueId, contentSource.getCategoryUpdateFlag());
			}
			if (contentSource.getDirectoryUpdateFlag() >= 0L) {
				deleteFacility.bindLong(1, venueId);
				deleteFacility.execute();

				for (FacilityEntity entity : contentSource.getDirectories()) {
					int nameHasPrefix = 0;
					String name = entity.getName();

					// A leading "#" marks the facility with alt_facility = 1, and the stored name
					// becomes the last "#"-separated token. "#Shop" becomes "Shop", and "#A#Shop"
					// gives the tokens "A" and "Shop", leaving "Shop". A bare "#" has no tokens,
					// so the name stays "#".
					if (name.startsWith("#")) {
						nameHasPrefix = 1;
						StringTokenizer tokenizer = new StringTokenizer(name, "#");

						while (tokenizer.hasMoreTokens()) {
							name = tokenizer.nextToken();
						}
					}

					long x = entity.getX();
					long y = entity.getY();

					// Only when both coordinates are 0 are they taken from the facility's cell. If
					// that cell is not stored, getCellEntity returns CellEntity.NULL and its
					// coordinates are used.
					if (x == 0L && y == 0L) {
						CellEntity cellEntity = getCellEntity(entity.getCellId());
						x = cellEntity.getX();
						y = cellEntity.getY();
					}

					insertFacility.bindLong(1, entity.getId());
					insertFacility.bindLong(2, entity.getCellId());
					insertFacility.bindLong(3, entity.getCategoryId());
					insertFacility.bindString(4, name);
					insertFacility.bindString(5, entity.getExternalUrl());
					insertFacility.bindString(6, entity.getLogo());
					insertFacility.bindString(7, entity.getPhoneNumber());
					insertFacility.bindLong(8, entity.getMapId());
					insertFacility.bindLong(9, venueId);
					insertFacility.bindLong(10, nameHasPrefix);
					insertFacility.bindLong(11, x);
					insertFacility.bindLong(12, y);
					insertFacility.bindString(13, entity.getUrl());

					List<Long> tags = entity.getTags();
					// Tag ids are stored as comma-joined text: [3, 7] becomes "3,7", and a null or
					// empty list becomes "".
					insertFacility.bindString(14, (tags != null && !tags.isEmpty() ? TextUtils.join(",", tags) : ""));
					insertFacility.bindString(15, entity.getIconUrl());
					String description = entity.getDescription();
					insertFacility.bindString(16, (description == null ? "" : description));
					insertFacility.execute();
				}
				LAST_CHANGE_DATABASE.setLastUpdated(FACILITY_TABLE, venueId, contentSource.getDirectoryUpdateFlag());
			}
			COUPON_DATABASE.insertEntities(contentSource.getCoupons(), venueId, contentSource.getCouponUpdateFlag());

			if (contentSource.getMediaUpdateFlag() >= 0L) {
				deleteMultimedia.bindLong(1, venueId);
				deleteMultimedia.execute();

				for (MediaEntity entity : contentSource.getMultimedia()) {
					FacilityEntity facilityEntity;
					long facilityID = entity.getFacilityID();
					long cellId;

					// A media item tied to a facility takes that facility's cell when the facility
					// is found, and otherwise keeps its own cell. A facility id of 0 means no
					// facility, so no lookup is made.
					if (facilityID != 0L) {
						facilityEntity = getFacilityByID(facilityID);
						cellId = (facilityEntity != null ? facilityEntity.getCellId() : entity.getCellId());
					} else {
						cellId = entity.getCellId();
					}

					insertMultimedia.bindLong(1, entity.getId());
					insertMultimedia.bindLong(2, entity.getTypeId());
					insertMultimedia.bindLong(3, cellId);
					insertMultimedia.bindLong(4, entity.getCategoryId());
					String description = entity.getDescription();
					insertMultimedia.bindString(5, (description == null ? "" : description));
					insertMultimedia.bindString(6, entity.getUrl());
					insertMultimedia.bindLong(7, entity.getMapId());
					insertMultimedia.bindLong(8, venueId);
					insertMultimedia.bindLong(9, facilityID);
					insertMultimedia.bindString(10, entity.getTitle());
					insertMultimedia.execute();
				}

				LAST_CHANGE_DATABASE.setLastUpdated(MULTIMEDIA_TABLE, venueId, contentSource.getMediaUpdateFlag());
			}

			// Notice start and end come from the entity, and getNotices compares them in seconds.
			// The venue id comes from the parameter, not the entity.
			if (contentSource.getNoticeUpdateFlag() >= 0L) {
				deleteNotice.bindLong(1, venueId);
				deleteNotice.execute();

				for (NoticeEntity entity : contentSource.getNotices()) {
					insertNotice.bindLong(1, entity.getId());
					insertNotice.bindLong(2, entity.getCellId());
					insertNotice.bindLong(3, entity.getType());
					insertNotice.bindLong(4, entity.getCategoryId());
					insertNotice.bindString(5, entity.getTitle());
					insertNotice.bindString(6, entity.getDescription());
					insertNotice.bindLong(7, venueId);
					insertNotice.bindString(8, entity.getDescriptionUrl());
					insertNotice.bindLong(9, entity.getStart());
					insertNotice.bindLong(10, entity.getEnd());
					insertNotice.execute();
				}

				LAST_CHANGE_DATABASE.setLastUpdated(NOTICE_TABLE, venueId, contentSource.getNoticeUpdateFlag());
			}

			if (contentSource.getTagUpdateFlag() >= 0L) {
				for (TagEntity entity : contentSource.getTags()) {
					// Upserted on tag_id, so a tag id already stored under another venue is moved
					// to this venue.
					insertTag.bindLong(1, entity.getId());
					insertTag.bindString(2, entity.getName());
					insertTag.bindLong(3, venueId);
					insertTag.bindString(4, entity.getIconUrl());
					insertTag.execute();
				}

				LAST_CHANGE_DATABASE.setLastUpdated(TAG_TABLE, venueId, contentSource.getTagUpdateFlag());
			}

			database.database.setTransactionSuccessful();
		} finally {
			database.database.endTransaction();
		}
	}

	/**
	 * Runs outside any transaction and adds a new row on every call, even for a name already
	 * saved; renameSavedLocation is the only method here that checks names first. A null name
	 * makes bindString throw.
	 */
	public static void insertSavedLocation(long venueId, long buildingId, long mapId, long cellId, int x, int y, String name) {
		insertSavedLocation.bindLong(1, venueId);
		insertSavedLocation.bindLong(2, buildingId);
		insertSavedLocation.bindLong(3, mapId);
		insertSavedLocation.bindLong(4, cellId);
		insertSavedLocation.bindLong(5, x);
		insertSavedLocation.bindLong(6, y);
		insertSavedLocation.bindString(7, name);

		insertSavedLocation.execute();
	}

	/**
	 * Note the argument order: the venue id comes first here but second in the call to the
	 * last-change table.
	 */
	private static long getLastUpdate(long venueId, String tableName) {
		return LAST_CHANGE_DATABASE.getLastUpdated(tableName, venueId);
	}

	public static List<MapEntity> getAllMapsInVenue(long venueId) {
		return MAP_DATABASE.getByVenue(venueId);
	}

	public static List<MapEntity> getAllMapsInBuilding(final long buildingId) {
		return MAP_DATABASE.getMapsByBuilding(buildingId);
	}

	/**
	 * The LEFT JOINs plus the IS NOT NULL test keep only cells on this map that have at least one
	 * media item, facility or coupon. DISTINCT folds the repeated rows a cell gets from several
	 * matches into one. The column aliases id, x and y are the names read back below.
	 */
	public static List<CellEntity> getAllCellsInMapWithContent(long mapId) {
		String sql = "SELECT DISTINCT  "
				+ "ct.cell_id AS id" + ",  "
				+ "ct.x_coordinate AS x" + ",  "
				+ "ct.y_coordinate AS y" + ",  "
				+ "ct.map_id" + ",  "
				+ "ct.portal_type" + "  "
				+ "FROM cell AS ct  "
				+ "LEFT OUTER JOIN multimedia AS mt ON  "
				+ "ct.cell_id" + " = "
				+ "mt.cell_id" + "  "
				+ "LEFT OUTER JOIN facility AS dt ON "
				+ "ct.cell_id" + " = "
				+ "dt.cell_id" + "  "
				+ "LEFT OUTER JOIN coupon AS cot ON "
				+ "ct.cell_id" + " = "
				+ "cot.cell_id" + "  "
				+ "WHERE  "
				+ "ct.map_id" + " =  "
				+ mapId + " AND  "
				+ "("
				+ "mt.cell_id" + " IS NOT NULL  "
				+ "OR dt.cell_id" + " IS NOT NULL  "
				+ "OR cot.cell_id" + " IS NOT NULL)";

		CursorWrapper cursor = database.rawQuery(sql + "; ");
		List<CellEntity> results = new ArrayList<>();
		try {
			while (cursor.moveToNext()) {
				CellEntity entity = new CellEntity(
						cursor.getLongByName("id"),
						cursor.getIntByName("x"),
						cursor.getIntByName("y"),
						cursor.getLongByName("map_id"),
						cursor.getIntByName("portal_type"));
				results.add(entity);
			}
		} finally {
			EntityTable.closeCursor(cursor);
		}
		return results;
	}

	/**
	 * Builds a comma list of the venue's map ids, so maps 4 and 9 give "map_id IN (4,9)". It
	 * returns cells on those maps whose portal_type is above 0.
	 */
	public static List<CellEntity> getAllPortalCells(long venueId) {
		List<MapEntity> maps = getAllMapsInVenue(venueId);
		StringBuilder mapIds = new StringBuilder();
		for (MapEntity map : maps) {
			if (mapIds.length() > 0) {
				mapIds.append(",");
			}
			mapIds.append(map.getId());
		}

		String sql = "SELECT "
				+ "cell_id, x_coordinate, y_coordinate, map_id, portal_type "
				+ "FROM "
				+ CELL_TABLE
				+ " WHERE "
				+ "portal_type"
				+ " > 0 AND "
				+ "map_id"
				+ " IN ("
				+ mapIds
				+ ")";

		CursorWrapper cursor = database.rawQuery(sql);
		List<CellEntity> results = new ArrayList<>();

		try {
			while (cursor.moveToNext()) {
				CellEntity entity = new CellEntity(
						cursor.getLongByName("cell_id"),
						cursor.getIntByName("x_coordinate"),
						cursor.getIntByName("y_coordinate"),
						cursor.getLongByName("map_id"),
						cursor.getIntByName("portal_type"));
				results.add(entity);
			}
		} finally {
			EntityTable.closeCursor(cursor);
		}
		return results;
	}

	/**
	 * Returns every cell on the map, unordered, whatever its portal_type.
	 */
	public static List<CellEntity> getAllCellsInMap(long mapId) {
		CursorWrapper cursor = database.rawQuery("SELECT "
				+ "cell_id, x_coordinate, y_coordinate, map_id, portal_type "
				+ "FROM "
				+ CELL_TABLE
				+ " WHERE "
				+ "map_id" + " = " + mapId);
		List<CellEntity> results = new ArrayList<>();
		try {
			while (cursor.moveToNext()) {
				CellEntity entity = new CellEntity(
						cursor.getLongByName("cell_id"),
						cursor.getIntByName("x_coordinate"),
						cursor.getIntByName("y_coordinate"),
						cursor.getLongByName("map_id"),
						cursor.getIntByName("portal_type"));
				results.add(entity);
			}
		} finally {
			EntityTable.closeCursor(cursor);
		}
		return results;
	}

	/**
	 * Returns CellEntity.NULL when no cell has this id. insertContentData and getVenueID read
	 * fields from the result without checking which case applied.
	 */
	public static CellEntity getCellEntity(long cellId) {
		CursorWrapper cursor = database.rawQuery("SELECT "
				+ "cell_id, x_coordinate, y_coordinate, map_id, portal_type "
				+ "FROM "
				+ CELL_TABLE
				+ " WHERE " + "cell_id" + " = " + cellId);

		try {
			if (cursor.moveToNext()) {
				return new CellEntity(
						cursor.getLongByName("cell_id"),
						cursor.getIntByName("x_coordinate"),
						cursor.getIntByName("y_coordinate"),
						cursor.getLongByName("map_id"),
						cursor.getIntByName("portal_type"));
			}
		} finally {
			EntityTable.closeCursor(cursor);
		}
		return CellEntity.NULL;
	}

	/**
	 * exit_cell allows several rows per cell_id; only the first row the query returns is used.
	 * ExitCellEntity.NULL means the cell is not an exit.
	 */
	public static ExitCellEntity getExitCellEntity(long cellId) {
		CursorWrapper cursor = database.rawQuery("SELECT "
				+ "cell_id, building_id, latitude, longitude "
				+ "FROM "
				+ EXIT_CELL_TABLE
				+ " WHERE " + "cell_id" + " = " + cellId);

		try {
			if (cursor.moveToNext()) {
				return exitCellToCursor(cursor);
			}
		} finally {
			EntityTable.closeCursor(cursor);
		}
		return ExitCellEntity.NULL;
	}

	public static List<ExitCellEntity> getExitCellsInBuilding(long buildingId) {
		CursorWrapper cursor = database.rawQuery("SELECT "
				+ "cell_id, "
				+ " building_id, latitude, longitude "
				+ "FROM "
				+ EXIT_CELL_TABLE
				+ " WHERE " + "building_id" + " = " + buildingId);
		List<ExitCellEntity> results = new ArrayList<>();
		try {
			while (cursor.moveToNext()) {
				results.add(exitCellToCursor(cursor));
			}
		} finally {
			EntityTable.closeCursor(cursor);
		}
		return results;
	}

	/**
	 * Builds an exit-cell entity from the cursor's current row; the caller positions the cursor
	 * and closes it.
	 */
	private static ExitCellEntity exitCellToCursor(CursorWrapper cursor) {
		return new ExitCellEntity(
				cursor.getLongByName("cell_id"),
				cursor.getLongByName("building_id"),
				cursor.getDoubleByName("latitude"),
				cursor.getDoubleByName("longitude"));
	}

	/**
	 * <p>
	 * Retrieves from the database a {@link com.weltazo.wflibrary.content.MapEntity map} object by the map id.
	 *
	 * @param mapId is the primary key that uniquely identifies the map.
	 * @return a {@link com.weltazo.wflibrary.content.MapEntity map} object for this map id.
	 */
	public static MapEntity getMap(long mapId) {
		return MAP_DATABASE.getMap(mapId);
	}

	public static boolean hasMap(long mapId) {
		return MAP_DATABASE.hasMap(mapId);
	}

	public static long getMapLastUpdated(long mapId) {
		return MAP_DATABASE.getModifiedTime(mapId);
	}

	public static PathMaps getPathMaps() {
		return MAP_DATABASE.getPathMaps();
	}

	/**
	 * Loads every cell into the flat PathCells arrays. Capacity is taken from the cursor's row
	 * count before the loop, so each row has a slot. The capacity check runs only when
	 * FeatureFlags is enabled.
	 */
	public static PathCells getPathCells() {
		CursorWrapper cursor = database.query(CELL_TABLE,
				                                     new String[]{"cell_id", "x_coordinate", "y_coordinate", "map_id", "portal_type"},
				                                     null, null);
		assert cursor != null;

		int count = cursor.getCount();
		PathCells cells = new PathCells(count);
		try {
			while (cursor.moveToNext()) {
				long cellId = cursor.getLongByName("cell_id");
				int xCoordinate = cursor.getIntByName("x_coordinate");
				int yCoordinate = cursor.getIntByName("y_coordinate");
				long mapId = cursor.getLongByName("map_id");
				int portalType = cursor.getIntByName("portal_type");
				if (FeatureFlags.enabled && cells.size >= cells.capacity) {
					throw new RuntimeException("The number of path cells cannot exceed the initialized length of the path");
				}
				cells.cellIds[cells.size] = cellId;
				cells.xCoordinates[cells.size] = xCoordinate;
				cells.yCoordinates[cells.size] = yCoordinate;
				cells.mapIds[cells.size] = mapId;
				// portal_type is stored in the levels array.
				cells.levels[cells.size] = portalType;
				cells.size++;
			}
		} finally {
			EntityTable.closeCursor(cursor);
		}
		return cells;
	}

	/**
	 * The inner joins on both ends keep only connections whose start and end cells are both
	 * stored, so links to cells that are missing are left out of the path graph. The column
	 * aliases start and end are read back below.
	 */
	public static PathConnections getPathConnections() {
		String sql = "SELECT " +
				"conn." + "cell_id" + " AS start, "
				+ "conn." + "connected_cell_id" + " AS end, "
				+ "conn." + "cost" + " "
				+ "FROM " + CONNECTION_TABLE + " conn "
				+ " INNER JOIN " + CELL_TABLE + " s "
				+ "ON conn." + "cell_id" + " = s." + "cell_id" + " "
				+ " INNER JOIN " + CELL_TABLE + " e "
				+ "ON conn." + "connected_cell_id" + " = e." + "cell_id ";

		CursorWrapper cursor = database.rawQuery(sql);
		assert cursor != null;
		int count = cursor.getCount();
		PathConnections connections = new PathConnections(count);
		try {
			while (cursor.moveToNext()) {
				long fromCellId = cursor.getLongByName("start");
				long toCellId = cursor.getLongByName("end");
				// Costs are stored as doubles and narrowed to float for the path arrays.
				float cost = (float) cursor.getDoubleByName("cost");
				if (FeatureFlags.enabled && connections.size >= connections.capacity) {
					throw new RuntimeException("The number of path connections cannot exceed the initialized length of the connections");
				}
				connections.fromCellIds[connections.size] = fromCellId;
				connections.toCellIds[connections.size] = toCellId;
				connections.costs[connections.size] = cost;
				connections.size++;
			}
		} finally {
			EntityTable.closeCursor(cursor);
		}
		return connections;
	}

	/**
	 * Returns cells of connections whose schedule window contains the current time, with the start
	 * included and the end excluded. time('now') is UTC in SQLite, so the stored times are
	 * compared as UTC. With 08:00:00 to 17:00:00, a cell is listed from 08:00:00 up to but not at
	 * 17:00:00. A window whose start is later than its end never matches.
	 */
	public static List<Long> getTimeExcludedCells() {
		String sql = "SELECT DISTINCT cell_id FROM "
				+ "connection INNER JOIN schedule ON connection.node_id = schedule.node_id "
				+ "WHERE time('now') >= start_time "
				+ "AND time('now') < end_time;";

		CursorWrapper cursor = database.rawQuery(sql);
		assert cursor != null;
		List<Long> ids = new ArrayList<>(cursor.getCount());
		try {
			while (cursor.moveToNext()) {
				long cellId = cursor.getLongByName("cell_id");
				ids.add(cellId);
			}
		} finally {
			EntityTable.closeCursor(cursor);
		}
		return ids;
	}

	/**
	 * Returns {scaling_factor, eyeshot_distance} for the map. When the map is missing or has no
	 * matching venue, both values stay 0.
	 */
	public static float[] getEyeshotConfiguration(long mapId) {
		String sql = "SELECT "
				+ "map.scaling_factor, venue.eyeshot_distance "
				+ "FROM map INNER JOIN venue ON map.venue_id = venue.venue_id  "
				+ "WHERE map.map_id = "
				+ mapId;

		CursorWrapper cursor = database.rawQuery(sql);
		float[] eyeshotConfig = new float[2];

		try {
			if (cursor.moveToFirst()) {
				eyeshotConfig[0] = (float) cursor.getDoubleByName("scaling_factor");
				eyeshotConfig[1] = cursor.getIntByName("eyeshot_distance");
			}
		} finally {
			EntityTable.closeCursor(cursor);
		}
		return eyeshotConfig;
	}

	/**
	 * Get facilities belonging to a cell, map, building, venue or category.
	 *
	 * @param granularity the column the id is matched against
	 * @param id          the id to fetch the facilities for
	 * @return the list of facilities matching the id, ordered by name
	 */
	public static List<FacilityEntity> getFacilitiesIn(Granularity granularity, long id) {
		// The granularity's column name is pasted into the SQL. MAP with id 12 gives "WHERE
		// facility.map_id = 12 ORDER BY facility_name ASC".
		String sql = selectFacilityColumns
				+ " WHERE facility."
				+ granularity.getColumnName()
				+ " = "
				+ id
				+ " ORDER BY facility_name ASC";

		CursorWrapper cursor = database.rawQuery(sql);
		assert cursor != null;
		List<FacilityEntity> facilities = new ArrayList<>();
		try {
			while (cursor.moveToNext()) {
				facilities.add(cursorToFacility(cursor));
			}
		} finally {
			EntityTable.closeCursor(cursor);
		}
		return facilities;
	}

	/**
	 * Same as the overload above, with an added facility.venue_id filter, so an id is matched only
	 * inside one venue.
	 */
	public static List<FacilityEntity> getFacilitiesIn(long venueId, Granularity granularity,
	                                                   long id) {
		String sql = selectFacilityColumns
				+ " WHERE facility."
				+ granularity.getColumnName()
				+ " = "
				+ id
				+ " AND "
				+ "facility.venue_id = "
				+ venueId
				+ " ORDER BY facility_name ASC";

		CursorWrapper cursor = database.rawQuery(sql);
		assert cursor != null;
		List<FacilityEntity> facilities = new ArrayList<>();
		try {
			while (cursor.moveToNext()) {
				facilities.add(cursorToFacility(cursor));
			}
		} finally {
			EntityTable.closeCursor(cursor);
		}
		return facilities;
	}

	public static FacilityEntity getClosestFacility(int x, int y, final long mapId,
	                                                final long buildingId) {
		String sql = selectFacilityColumns
				+ "INNER JOIN map ON cell.map_id = map.map_id  "
				+ "WHERE facility.map_id = "
				+ mapId
				+ " AND building_id = "
				+ buildingId
				+ ";";

		// Scans every returned row and keeps the first one with the strictly smallest distance, so
		// ties go to the earliest row. With no rows it returns FacilityEntity.NULL.
		CursorWrapper cursor = database.rawQuery(sql);
		FacilityEntity smallestDistanceFacility = FacilityEntity.NULL;
		int smallestDistance = Integer.MAX_VALUE;

		try {
			if (FeatureFlags.enabled) {
				Log.d(TAG, "smallestDistance = " + smallestDistance);
			}

			while (cursor.moveToNext()) {
				int thisDistance = Database.distance(x, y,
						                                    cursor.getIntByName("x_coordinate"), cursor.getIntByName("y_coordinate"));
				if (FeatureFlags.enabled) {
					Log.d(TAG, "distance = " + thisDistance);
				}
				if (thisDistance < smallestDistance) {
					smallestDistance = thisDistance;
					smallestDistanceFacility = Database.cursorToFacility(cursor);
					if (FeatureFlags.enabled) {
						Log.e(TAG, "smallestDistance = " + thisDistance);
					}
				}
			}
		} finally {
			EntityTable.closeCursor(cursor);
		}
		return smallestDistanceFacility;
	}

	/**
	 * Returns the id of the cell on map id nearest to (x, y), or -1 when the map has no cells.
	 * Ties keep the first row read. For a point (0, 0) and cells at (3, 4) and (6, 8), the
	 * distances are 5 and 10, so the first cell wins.
	 */
	public static long getClosestCell(int x, int y, long id) {
		String sql = "SELECT cell_id, x_coordinate, y_coordinate FROM "
				+ CELL_TABLE
				+ " WHERE map_id = " + id;
		CursorWrapper cursor = database.rawQuery(sql);
		long closest = -1;
		int smallestDistance = Integer.MAX_VALUE;
		try {
			while (cursor.moveToNext()) {
				int thisDistance = Database.distance(x, y,
						                                    cursor.getIntByName("x_coordinate"), cursor.getIntByName("y_coordinate"));
				if (thisDistance < smallestDistance) {
					smallestDistance = thisDistance;
					closest = cursor.getLongByName("cell_id");
				}
			}
		} finally {
			EntityTable.closeCursor(cursor);
		}
		return closest;
	}

	/**
	 * Euclidean distance truncated to an int: (0, 0) to (3, 4) gives 5, and (0, 0) to (1, 1) gives
	 * sqrt(2) ≈ 1.41, which becomes 1. Truncation lets nearby points tie in the closest-point
	 * searches.
	 */
	private static int distance(int x1, int y1, int x2, int y2) {
		int x = x1 - x2;
		int y = y1 - y2;
		return (int) Math.sqrt(x * x + y * y);
	}

	/**
	 * True when at least one facility sits at the cell. Only the first row is checked, so the
	 * ORDER BY has no effect on the result.
	 */
	public static boolean hasFacilitiesAtCell(long cellId) {
		CursorWrapper cursor = database.rawQuery(selectFacilityColumns
				+ " WHERE facility."
				+ "cell_id"
				+ " = "
				+ cellId
				+ " ORDER BY facility_name ASC");

		try {
			return cursor.moveToFirst();
		} finally {
			EntityTable.closeCursor(cursor);
		}
	}

	public static List<FacilityEntity> getFacilitiesAtCell(long cellId) {
		CursorWrapper cursor = database.rawQuery(selectFacilityColumns
				+ " WHERE "
				+ "cell_id"
				+ " = "
				+ cellId
				+ " ORDER BY facility_name ASC");
		assert cursor != null;

		List<FacilityEntity> facilities = new ArrayList<>();
		try {
			while (cursor.moveToNext()) {
				facilities.add(cursorToFacility(cursor));
			}
		} finally {
			EntityTable.closeCursor(cursor);
		}
		return facilities;
	}

	/**
	 * Matches the exact coordinates on the map. Results go into a HashSet, so the name ordering
	 * from SQL is not kept and equal entities collapse into one.
	 */
	public static Set<FacilityEntity> getFacilitiesAtLocation(final long mapId, final int x,
	                                                          final int y) {
		String sql = selectFacilityColumns
				+ " WHERE "
				+ "map_id"
				+ " = "
				+ mapId
				+ " AND "
				+ "x_coordinate"
				+ " = "
				+ x
				+ " AND "
				+ "y_coordinate"
				+ " = "
				+ y
				+ " ORDER BY facility_name ASC";

		CursorWrapper cursor = database.rawQuery(sql);
		Set<FacilityEntity> facilities = new HashSet<>();
		try {
			while (cursor.moveToNext()) {
				facilities.add(cursorToFacility(cursor));
			}
		} finally {
			EntityTable.closeCursor(cursor);
		}
		return facilities;
	}

	/**
	 * Exact match on facility_name, which has no NOCASE collation, so case matters. Only the first
	 * match is returned, or null when none is found. A null name becomes the text "null" through
	 * String.valueOf.
	 */
	public static FacilityEntity getFacilitiesByName(String name) {
		CursorWrapper cursor = database.rawQuery(selectFacilityColumns
				+ " WHERE facility.facility_name = "
				+ DatabaseUtils.sqlEscapeString(String.valueOf(name)));

		try {
			if (!cursor.moveToFirst()) {
				return null;
			}

			return cursorToFacility(cursor);
		} finally {
			EntityTable.closeCursor(cursor);
		}
	}

	/**
	 * Returns null, not a NULL entity, when the id is absent; insertContentData relies on that
	 * null check.
	 */
	public static FacilityEntity getFacilityByID(long facilityID) {
		CursorWrapper cursor = database.rawQuery(selectFacilityColumns
				+ " WHERE facility.facility_id = "
				+ facilityID);

		try {
			if (!cursor.moveToFirst()) {
				return null;
			}

			return cursorToFacility(cursor);
		} finally {
			EntityTable.closeCursor(cursor);
		}
	}

	/**
	 * Splits the stored tag text on commas and skips pieces that are not numbers after printing
	 * their stack trace. "3,x,7" gives [3, 7], and "" gives an empty list.
	 */
	private static FacilityEntity cursorToFacility(CursorWrapper cursor) {
		String tagsString = cursor.getStringByName("tags");
		String[] tags = new String[0];

		if (tagsString.length() != 0) {
			tags = tagsString.split(",");
		}
		List<Long> tagList = new ArrayList<>();

		for (String tag : tags) {
			try {
				tagList.add(Long.parseLong(tag));
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}

		return new FacilityEntity(
				cursor.getLongByName("facility_id"),
				cursor.getLongByName("map_id"),
				cursor.getLongByName("cell_id"),
				cursor.getIntByName("x_coordinate"),
				cursor.getIntByName("y_coordinate"),
				cursor.getStringByName("facility_name"),
				cursor.getStringByName("facility_logo"),
				cursor.getStringByName("facility_url"),
				cursor.getStringByName("phone_number"),
				cursor.getStringByName("facility_description"),
				cursor.getLongByName("category_id"),
				cursor.getStringByName("url"),
				tagList,
				cursor.getStringByName("icon_url"));
	}

	/**
	 * Filters on the multimedia column named by the granularity and orders by media name. getMedia
	 * closes the cursor.
	 */
	public static List<MediaEntity> getMediaIn(Granularity granularity, final long id) {
		String sql = selectMediaColumnsCMS2
				+ " WHERE multimedia."
				+ granularity.getColumnName()
				+ " = "
				+ id
				+ " ORDER BY name";
		CursorWrapper cursor = database.rawQuery(sql);
		return getMedia(cursor);
	}

	/**
	 * Returns the cell's media in the order SQLite gives them, since no ORDER BY is added.
	 */
	public static List<MediaEntity> getMedia(final long cellId) {
		CursorWrapper cursor = database.rawQuery(selectMediaColumnsCMS2
				+ " WHERE multimedia.cell_id = "
				+ cellId);
		return getMedia(cursor);
	}

	/**
	 * Takes ownership of the cursor and always closes it. Coordinates come from the joined
	 * facility row.
	 */
	private static List<MediaEntity> getMedia(CursorWrapper cursor) {
		assert cursor != null;
		List<MediaEntity> results = new ArrayList<>();
		try {
			while (cursor.moveToNext()) {
				results.add(new MediaEntity(
						cursor.getLongByName("multimedia_id"),
						cursor.getIntByName("m_type"),
						cursor.getIntByName("category_id"),
						cursor.getStringByName("m_description"),
						cursor.getStringByName("m_asset_url"),
						cursor.getLongByName("map_id"),
						cursor.getIntByName("venue_id"),
						cursor.getLongByName("cell_id"),
						cursor.getIntByName("x_coordinate"),
						cursor.getIntByName("y_coordinate"),
						cursor.getIntByName("facility_id"),
						cursor.getStringByName("name")));
			}

		} finally {
			EntityTable.closeCursor(cursor);
		}

		return results;
	}

	/**
	 * CELL resolves the cell's map and then the map's venue, MAP asks the map helper, BUILDING
	 * reads the building row, and VENUE returns the id itself. CATEGORY falls to the default and
	 * gives 0.
	 */
	private static long getVenueID(Granularity from, long id) {
		long venueId;
		switch (from) {
			case CELL:
				venueId = MAP_DATABASE.getVenueId(getCellEntity(id).getMapId());
				break;
			case MAP:
				venueId = MAP_DATABASE.getVenueId(id);
				break;
			case BUILDING:
				venueId = getVenueIdByBuildingId(id);
				break;
			case VENUE:
				venueId = id;
				break;
			default:
				venueId = 0;
		}
		return venueId;
	}

	/**
	 * Returns 0 when the building is not stored.
	 */
	private static long getVenueIdByBuildingId(long buildingId) {
		CursorWrapper cursor = database.rawQuery("SELECT " + "venue_id"
				+ " FROM "
				+ BUILDING_TABLE
				+ " WHERE "
				+ "building_id" + " = " + buildingId);

		try {
			if (!cursor.moveToNext()) {
				return 0L;
			}

			return cursor.getLongByName("venue_id");
		} finally {
			EntityTable.closeCursor(cursor);
		}
	}

	/**
	 * COUNT(*) always yields one row, so the result depends only on whether the count is nonzero.
	 */
	public static boolean isExitCell(long cellId) {
		CursorWrapper cursor = database.rawQuery("SELECT COUNT (*) FROM " + EXIT_CELL_TABLE
				+ " where " + "cell_id" + " = " + cellId);

		try {
			return cursor.moveToNext() && (cursor.getInt(0) != 0);
		} finally {
			EntityTable.closeCursor(cursor);
		}
	}

	/**
	 * now is the current time in whole seconds. A notice is returned when display_start < now and
	 * either display_end > now or display_end is 0. With now = 1000, a notice with start 900 and
	 * end 0 is shown, and one with start 1000 is not.
	 */
	public static List<NoticeEntity> getNotices(long venueId) {
		TimeZone gmt = TimeZone.getTimeZone("GMT");
		Calendar cal = Calendar.getInstance(gmt);
		long now = cal.getTimeInMillis() / SECONDS_TO_MILLISECONDS;

		ArrayList<NoticeEntity> notices = new ArrayList<>();
		CursorWrapper cursor = database.rawQuery("SELECT " + "notice_id"
				+ ", " + " notice_type" + ", notice_title" + ", notice_body" + ", url FROM "
				+ NOTICE_TABLE + " WHERE " + "venue_id" + " = " + venueId + " AND "
				+ "display_start" + " < " + now + " AND (display_end > " + now
				+ " OR " + "display_end" + " = 0)");
		assert cursor != null;
		try {
			while (cursor.moveToNext()) {
				notices.add(new NoticeEntity(cursor.getLongByName("notice_id"), cursor.getIntByName("notice_type"),
						cursor.getStringByName("notice_title"), cursor.getStringByName("notice_body"),
						cursor.getStringByName("url"), venueId));
			}
		} finally {
			EntityTable.closeCursor(cursor);
		}
		return notices;
	}

	/**
	 * Venue types are returned sorted by name without regard to case. The same builder is used for
	 * every row, with its entity's fields set before each build().
	 */
	public static List<VenueTypeEntity> getAllVenueTypes() {
		ArrayList<VenueTypeEntity> venues = new ArrayList<>();
		CursorWrapper cursor = database.query(VENUE_TYPE_TABLE,
				                                     new String[]{"type_id", "type_name"}, null, "type_name"
				+ " ASC");
		assert cursor != null;
		try {
			long typeId;
			String name;
			VenueTypeEntity.Builder builder = new VenueTypeEntity.Builder();
			while (cursor.moveToNext()) {
				typeId = cursor.getLongByName("type_id");
				builder.entity.typeId = typeId;
				name = cursor.getStringByName("type_name");
				builder.entity.name = name;
				venues.add(builder.build());
			}
		} finally {
			EntityTable.closeCursor(cursor);
		}
		return venues;
	}

	/**
	 * Only the columns in selectVenueColumns are copied. Type, eyeshot distance and browsable keep
	 * whatever the builder starts with. Empty config text gives a null map, and anything else is
	 * parsed by Gson as a string-to-string map.
	 */
	private static VenueEntity cursorToVenue(CursorWrapper cursor) {
		String configJson = cursor.getStringByName("config");
		Map<String, String> config = null;
		if (!TextUtils.isEmpty(configJson)) {
			config = new Gson().fromJson(configJson, new TypeToken<HashMap<String, String>>() {
			}.getType());
		}

		VenueEntity.Builder builder = new VenueEntity.Builder();
		long venueId = cursor.getLongByName("venue_id");
		builder.entity.venueId = venueId;
		String venueLogo = cursor.getStringByName("venue_logo");
		builder.entity.venueLogo = venueLogo;
		String address = cursor.getStringByName("venue_address");
		builder.entity.address = address;
		double longitude = cursor.getDoubleByName("longitude");
		builder.entity.longitude = longitude;
		double latitude = cursor.getDoubleByName("latitude");
		builder.entity.latitude = latitude;
		String name = cursor.getStringByName("venue_name");
		builder.entity.name = name;
		String baseUrl = cursor.getStringByName("base_url");
		builder.entity.baseURL = baseUrl;
		int cmsVersion = cursor.getIntByName("cms_version");
		builder.entity.cmsVersion = cmsVersion;
		String iconUrl = cursor.getStringByName("icon_url");
		builder.entity.iconUrl = iconUrl;
		builder.entity.config = config;

		return builder.build();
	}

	/**
	 * browsableOnly adds "AND browsable != 0", so any nonzero value counts as browsable. Results
	 * keep the ORDER BY venue_name order because they go into a list.
	 */
	public static List<VenueEntity> getAllVenuesByType(final long typeId,
	                                                   final boolean browsableOnly) {
		ArrayList<VenueEntity> venues = new ArrayList<>();
		String selectionArgs = browsableOnly ? " AND browsable != 0" : "";

		CursorWrapper cursor = database.rawQuery(selectVenueColumns
				+ " WHERE type_id = "
				+ typeId
				+ selectionArgs
				+ " ORDER BY venue_name");
		assert cursor != null;
		try {
			while (cursor.moveToNext()) {
				venues.add(cursorToVenue(cursor));
			}
		} finally {
			EntityTable.closeCursor(cursor);
		}

		return venues;
	}

	/**
	 * Results go into a HashSet, so the ORDER BY venue_name order is not kept in what callers
	 * receive.
	 */
	public static Set<VenueEntity> getAllVenues(final boolean browsableOnly) {
		HashSet<VenueEntity> venues = new HashSet<>();
		String selectionArgs = browsableOnly ? " WHERE browsable != 0" : "";
		CursorWrapper cursor = database.rawQuery(selectVenueColumns + selectionArgs + " ORDER BY venue_name");

		assert cursor != null;
		try {
			while (cursor.moveToNext()) {
				venues.add(cursorToVenue(cursor));
			}
		} finally {
			EntityTable.closeCursor(cursor);
		}
		return venues;
	}

	/**
	 * True when a venue row with this id exists.
	 */
	public static boolean doesVenueExist(final long venueId) {
		CursorWrapper cursor = database.rawQuery(selectVenueColumns
				+ " WHERE venue_id = " + venueId);

		try {
			return cursor.moveToFirst();
		} finally {
			EntityTable.closeCursor(cursor);
		}
	}

	/**
	 * When the venue is missing, it returns an entity from an empty builder instead of null.
	 */
	public static VenueEntity getVenue(final long venueId) {
		CursorWrapper cursor = database.rawQuery(selectVenueColumns
				+ " WHERE venue_id = " + venueId);

		try {
			return cursor.moveToFirst() ?
					       cursorToVenue(cursor) : new VenueEntity.Builder().build();
		} finally {
			EntityTable.closeCursor(cursor);
		}
	}

	/**
	 * Buildings are sorted by name. Each row sets every field on the shared builder before
	 * build(), so no value is left from the row before.
	 */
	public static List<BuildingEntity> getAllBuildingsInVenue(final long venueId) {
		List<BuildingEntity> buildingEntities = new ArrayList<>();

		CursorWrapper cursor = database.query(BUILDING_TABLE,
				                                     new String[]{"venue_id", "building_name", "building_id", "longitude", "latitude"},
				                                     "venue_id = " + venueId, "building_name");
		try {
			BuildingEntity.Builder builder = new BuildingEntity.Builder();
			while (cursor.moveToNext()) {
				builder.withVenueId(cursor.getLongByName("venue_id"))
						.withBuildingId(cursor.getLongByName("building_id"))
						.withLongitude(cursor.getDoubleByName("longitude"))
						.withLatitude(cursor.getDoubleByName("latitude"))
						.withName(cursor.getStringByName("building_name"));
				buildingEntities.add(builder.build());
			}
		} finally {
			EntityTable.closeCursor(cursor);
		}
		return buildingEntities;
	}

	/**
	 * Returns BuildingEntity.NULL when no building has this id.
	 */
	public static BuildingEntity getBuilding(final long buildingId) {
		CursorWrapper cursor = database.query(BUILDING_TABLE,
				                                     new String[]{"venue_id", "building_name", "building_id", "longitude", "latitude"},
				                                     "building_id = " + buildingId, null);

		try {
			BuildingEntity.Builder builder = new BuildingEntity.Builder();
			if (cursor.moveToNext()) {
				builder.withVenueId(cursor.getLongByName("venue_id"))
						.withBuildingId(cursor.getLongByName("building_id"))
						.withLongitude(cursor.getDoubleByName("longitude"))
						.withLatitude(cursor.getDoubleByName("latitude"))
						.withName(cursor.getStringByName("building_name"));
				return builder.build();
			}
		} finally {
			EntityTable.closeCursor(cursor);
		}
		return BuildingEntity.NULL;
	}

	/**
	 * Reads every connection whose starting cell has portal_type 5 and records which building's
	 * map each end lies on. An edge is keyed by the connected cell's building (building1) and
	 * points to the starting cell's building (building2). Pairs inside one building are skipped.
	 * The search then runs from fromBuildingId over this directed graph.
	 */
	public static boolean areBuildingsConnectedIndoors(long fromBuildingId, long toBuildingId) {
		String sql = "SELECT DISTINCT map2.building_id as building1, map1.building_id as building2  "
				+ "FROM cell as cell1  "
				+ "INNER JOIN map AS map1 ON cell1.map_id = map1.map_id  "
				+ "INNER JOIN connection AS connections ON cell1.cell_id = connections.cell_id  "
				+ "INNER JOIN cell AS cell2 ON connections.connected_cell_id = cell2.cell_id  "
				+ "INNER JOIN map AS map2 ON cell2.map_id = map2.map_id  "
				+ "WHERE cell1.portal_type = 5";

		CursorWrapper cursor = database.rawQuery(sql);
		try {
			Map<Long, Set<Long>> graph = new HashMap<>();

			while (cursor.moveToNext()) {
				long buildingId1 = cursor.getLongByName("building1");
				long buildingId2 = cursor.getLongByName("building2");

				if (buildingId1 != buildingId2) {
					Set<Long> neighbors = graph.get(buildingId1);
					if (neighbors == null) {
						neighbors = new HashSet<>();
						graph.put(buildingId1, neighbors);
					}
					neighbors.add(buildingId2);
				}
			}
			return hasPath(graph, fromBuildingId, toBuildingId, new HashSet<Long>());
		} finally {
			EntityTable.closeCursor(cursor);
		}
	}

	/**
	 * Depth-first search over the building graph. The while body always returns, so it acts as a
	 * single if. A start with no outgoing edges gives false. For {1:{2}, 2:{3}}, a search from 1
	 * to 3 finds no direct edge, visits 2, finds 3 there and returns true. Neighbours are removed
	 * from visited when their branch fails, so other branches may try them again.
	 */
	private static boolean hasPath(Map<Long, Set<Long>> graph, long startId, long endId, Set<Long> visited) {
		while (graph.containsKey(startId)) {
			Set<Long> endIds = graph.get(startId);
			visited.add(startId);

			if (endIds.contains(endId)) {
				return true;
			}

			for (Long connectedBuildingId : endIds) {
				if (!visited.contains(connectedBuildingId)) {
					visited.add(connectedBuildingId);
					if (hasPath(graph, connectedBuildingId, endId, visited)) {
						return true;
					} else {
						visited.remove(connectedBuildingId);
					}
				}
			}
			return false;
		}
		return false;
	}

	/**
	 * Categories are global, sorted by name; the table has no venue column.
	 */
	public static List<CategoryEntity> getAllCategories() {
		CursorWrapper cursor = database.rawQuery("SELECT "
				+ "category_id" + ", "
				+ "category_name" + ", "
				+ "icon_url" + " "
				+ "FROM " + CATEGORY_TABLE + " "
				+ "ORDER BY " + "category_name" + " ASC");
		assert cursor != null;
		List<CategoryEntity> categories = new ArrayList<>();

		try {
			while (cursor.moveToNext()) {
				categories.add(new CategoryEntity(
						cursor.getLongByName("category_id"),
						cursor.getStringByName("category_name"),
						cursor.getStringByName("icon_url")));
			}
		} finally {
			EntityTable.closeCursor(cursor);
		}
		return categories;
	}

	/**
	 * Returns null unless exactly one row matches. category_id is the primary key, so that means
	 * the id is not stored.
	 */
	public static String getCategoryNameById(long catId) {
		CursorWrapper cursor = database.rawQuery("SELECT "
				+ "category_name" + " FROM " + CATEGORY_TABLE + " "
				+ "WHERE " + "category_id" + " = " + catId);
		assert cursor != null;
		if (cursor.getCount() != 1) {
			EntityTable.closeCursor(cursor);
			return null;
		}
		cursor.moveToFirst();
		String category = cursor.getStringByName("category_name");
		EntityTable.closeCursor(cursor);
		return category;
	}

	/**
	 * Same lookup as getCategoryNameById, returning the whole category or null when the id is
	 * absent.
	 */
	public static CategoryEntity getCategory(long catId) {
		CursorWrapper cursor = database.rawQuery("SELECT "
				+ "category_id" + ", "
				+ "category_name" + ", "
				+ "icon_url" + " "
				+ "FROM " + CATEGORY_TABLE + " "
				+ "WHERE " + "category_id" + " = " + catId);
		assert cursor != null;
		if (cursor.getCount() != 1) {
			EntityTable.closeCursor(cursor);
			return null;
		}
		cursor.moveToFirst();
		CategoryEntity categoryEntity = new CategoryEntity(
				cursor.getLongByName("category_id"),
				cursor.getStringByName("category_name"),
				cursor.getStringByName("icon_url"));
		EntityTable.closeCursor(cursor);
		return categoryEntity;
	}

	/**
	 * Returns every saved location across all venues, in the order SQLite gives them.
	 */
	public static List<SavedLocation> getAllSavedLocations() {
		CursorWrapper cursor = database.rawQuery("SELECT "
				+ "_id" + ", "
				+ "venue_id" + ", "
				+ "building_id" + ", "
				+ "map_id" + ", "
				+ "cell_id" + ", "
				+ "x_coordinate" + ", "
				+ "y_coordinate" + ", "
				+ "name"
				+ " FROM "
				+ SAVED_LOCATIONS_TABLE);
		List<SavedLocation> immobileFavorites = new ArrayList<>();

		try {
			while (cursor.moveToNext()) {
				immobileFavorites.add(cursorToSavedLocation(cursor));
			}
		} finally {
			EntityTable.closeCursor(cursor);
		}
		return immobileFavorites;
	}

	public static List<SavedLocation> getAllSavedLocationsForVenue(final long venueId) {
		CursorWrapper cursor = database.rawQuery("SELECT "
				+ "_id" + ", "
				+ "venue_id" + ", "
				+ "building_id" + ", "
				+ "map_id" + ", "
				+ "cell_id" + ", "
				+ "x_coordinate" + ", "
				+ "y_coordinate" + ", "
				+ "name"
				+ " FROM "
				+ SAVED_LOCATIONS_TABLE
				+ " WHERE "
				+ "venue_id"
				+ " = " + venueId);
		List<SavedLocation> immobileFavorites = new ArrayList<>();

		try {
			while (cursor.moveToNext()) {
				immobileFavorites.add(cursorToSavedLocation(cursor));
			}
		} finally {
			EntityTable.closeCursor(cursor);
		}

		return immobileFavorites;
	}

	/**
	 * Returns the first location with this exact name, or SavedLocation.NULL. Several rows may
	 * share a name because inserts do not check it. A null name is searched as the text "null".
	 */
	public static SavedLocation getSavedLocation(String name) {
		CursorWrapper cursor = database.rawQuery("SELECT _id, venue_id, building_id, map_id, " +
				"cell_id, x_coordinate, y_coordinate, name" + " FROM " + SAVED_LOCATIONS_TABLE
				+ " where name = " + DatabaseUtils.sqlEscapeString(String.valueOf(name)));
		try {
			if (cursor.moveToNext()) {
				return cursorToSavedLocation(cursor);
			}
		} finally {
			EntityTable.closeCursor(cursor);
		}
		return SavedLocation.NULL;
	}

	/**
	 * True when any saved location already uses this exact name.
	 */
	public static boolean saveLocationExists(String name) {
		CursorWrapper cursor = database.rawQuery("SELECT * FROM " + SAVED_LOCATIONS_TABLE
				+ " where name = " + DatabaseUtils.sqlEscapeString(String.valueOf(name)));
		try {
			return cursor.moveToFirst();
		} finally {
			EntityTable.closeCursor(cursor);
		}
	}

	/**
	 * True when at least one row with this location's id was deleted.
	 */
	public static boolean deleteSavedLocation(WFSavedLocation location) {
		return database.delete(SAVED_LOCATIONS_TABLE, "_id = " + location.getId()) > 0;
	}

	/**
	 * Renames only when no saved location already uses newName, and returns true only if a row
	 * with this id was updated. Renaming a location to its own current name returns false, because
	 * that name already exists.
	 */
	public static boolean renameSavedLocation(WFSavedLocation location, String newName) {
		boolean renamed = false;
		if (!saveLocationExists(newName)) {
			ContentValues values = new ContentValues();
			values.put("name", newName);
			if (database.database.update(SAVED_LOCATIONS_TABLE, values, "_id = " + location.getId(), null) > 0) {
				renamed = true;
			}
		}

		return renamed;
	}

	/**
	 * Copies each saved-location column from the current row into the builder's location before
	 * build().
	 */
	private static SavedLocation cursorToSavedLocation(CursorWrapper cursor) {

		SavedLocation.SavedLocationBuilder builder = new SavedLocation.SavedLocationBuilder();
		long locationId = cursor.getLongByName("_id");
		builder.location.locationId = locationId;
		long venueId = cursor.getLongByName("venue_id");
		builder.location.venueId = venueId;
		long buildingId = cursor.getLongByName("building_id");
		builder.location.buildingId = buildingId;
		long mapId = cursor.getLongByName("map_id");
		builder.location.mapId = mapId;
		long cellId = cursor.getLongByName("cell_id");
		builder.location.cellId = cellId;
		int xCoordinate = cursor.getIntByName("x_coordinate");
		builder.location.xCoordinate = xCoordinate;
		int yCoordinate = cursor.getIntByName("y_coordinate");
		builder.location.yCoordinate = yCoordinate;
		String name = cursor.getStringByName("name");
		builder.location.name = name;

		return builder.build();
	}

	/**
	 * Reads the tag columns by name from a SELECT * row, so the tag table's column names must stay
	 * tag_id, name, icon and venue_id.
	 */
	private static TagEntity cursorToTag(CursorWrapper cursor) {
		return new TagEntity(
				cursor.getLongByName("tag_id"),
				cursor.getStringByName("name"),
				cursor.getStringByName("icon"),
				cursor.getLongByName("venue_id")
		);
	}

	/**
	 * Returns null when no tag has this id.
	 */
	public static TagEntity getTagById(long tagId) {
		String sql = "SELECT * FROM " + TAG_TABLE + " WHERE tag_id = " + tagId;
		CursorWrapper cursor = database.rawQuery(sql);
		try {
			if (!cursor.moveToFirst()) {
				return null;
			}

			return cursorToTag(cursor);
		} finally {
			EntityTable.closeCursor(cursor);
		}
	}

	/**
	 * Returns all tags stored under the venue, in the order SQLite gives them.
	 */
	public static List<TagEntity> getAllTagsInVenue(long venueId) {
		List<TagEntity> tags = new ArrayList<>();
		String sql = "SELECT * FROM " + TAG_TABLE + " WHERE venue_id = " + venueId;
		CursorWrapper cursor = database.rawQuery(sql);
		try {
			while (cursor.moveToNext()) {
				tags.add(cursorToTag(cursor));
			}
		} finally {
			EntityTable.closeCursor(cursor);
		}
		return tags;
	}

	/**
	 * **********************************************************
	 * Database structure getters
	 */

	/**
	 * Get the names of the database tables.
	 */
	static String getVenueTable() {
		return VENUE_TABLE;
	}

	static String getBuildingTable() {
		return BUILDING_TABLE;
	}

	/**
	 * The map and coupon tables have no constant in this class, so their names are literals here.
	 * getLastMapUpdate and getLastCouponUpdate use these names as last-change keys.
	 */
	public static String getMapTable() {
		return "map";
	}

	static String getCellTable() {
		return CELL_TABLE;
	}

	static String getExitCellTable() {
		return EXIT_CELL_TABLE;
	}

	static String getConnectionTable() {
		return CONNECTION_TABLE;
	}

	static String getScheduleTable() {
		return SCHEDULE_TABLE;
	}

	static String getCategoryTable() {
		return CATEGORY_TABLE;
	}

	static String getFacilityTable() {
		return FACILITY_TABLE;
	}

	static String getCouponTable() {
		return "coupon";
	}

	static String getMultimediaTable() {
		return MULTIMEDIA_TABLE;
	}

	static String getNoticeTable() {
		return NOTICE_TABLE;
	}

	static String getTagTable() {
		return TAG_TABLE;
	}

	static String getMenuTable() {
		return "menu";
	}

	/**
	 * Menu table definition handed to the menu helper; like the others, IF NOT EXISTS leaves an
	 * existing table as it is.
	 */
	static String getMenuTableDefinition() {
		return "CREATE TABLE IF NOT EXISTS menu(id INTEGER NOT NULL PRIMARY KEY, menu_name VARCHAR NOT NULL DEFAULT '',  menu_icon VARCHAR NOT NULL DEFAULT '', menu_items VARCHAR NOT NULL DEFAULT '',  is_root INTEGER NOT NULL DEFAULT '0', tags VARCHAR NOT NULL DEFAULT '',  venue_id INTEGER NOT NULL DEFAULT '0', type VARCHAR NOT NULL DEFAULT '',  rank INTEGER NOT NULL DEFAULT '0');";
	}

	static String getTagTableDefinition() {
		return TAG_TABLE_DEFINITION;
	}

	/*
	Last update getters
	 */
	public static long getLastBuildingUpdate(long venueId) {
		// Each getter below reads the flag stored under a table name and venue, the same keys the
		// insert methods write. getLastFacilityUpdate(7) reads the "facility" entry for venue 7.
		return getLastUpdate(venueId, getBuildingTable());
	}

	public static long getLastMapUpdate(long venueId) {
		return getLastUpdate(venueId, getMapTable());
	}

	public static long getLastCellUpdate(long venueId) {
		return getLastUpdate(venueId, getCellTable());
	}

	public static long getLastConnectionUpdate(long venueId) {
		return getLastUpdate(venueId, getConnectionTable());
	}

	public static long getLastExitCellUpdate(long venueId) {
		return getLastUpdate(venueId, getExitCellTable());
	}

	public static long getLastScheduleUpdate(long venueId) {
		return getLastUpdate(venueId, getScheduleTable());
	}

	public static long getLastCategoryUpdate(long venueId) {
		return getLastUpdate(venueId, getCategoryTable());
	}

	public static long getLastFacilityUpdate(long venueId) {
		return getLastUpdate(venueId, getFacilityTable());
	}

	public static long getLastCouponUpdate(long venueId) {
		return getLastUpdate(venueId, getCouponTable());
	}

	public static long getLastMultimediaUpdate(long venueId) {
		return getLastUpdate(venueId, getMultimediaTable());
	}

	public static long getLastNoticeUpdate(long venueId) {
		return getLastUpdate(venueId, getNoticeTable());
	}

	public static long getLastTagUpdate(long venueId) {
		return getLastUpdate(venueId, getTagTable());
	}

	public static long getLastMenuUpdate(long venueId) {
		return getLastUpdate(venueId, getMenuTable());
	}

	/**
	 * Each constant carries the column that the facility and media queries paste into their WHERE
	 * clause, as in "facility.<column> = id".
	 */
	@Keep
	public enum Granularity {
		CELL("cell_id"), MAP("map_id"), BUILDING("building_id"), VENUE("venue_id"), CATEGORY("category_id");
		private final String columnName;

		Granularity(String columnName) {
			this.columnName = columnName;
		}

		public final String getColumnName() {
			return columnName;
		}
	}
}
