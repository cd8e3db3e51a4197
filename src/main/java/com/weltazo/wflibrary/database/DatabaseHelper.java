/*
 * Opens a SQLite database file through an inner SQLiteOpenHelper at schema version 10 and upgrades
 * older files by running an ordered list of schema migrations. When the platform reports an
 * upgrade, the inner helper passes the old and new version numbers to the static migrate method.
 * migrate applies one migration per version step, in ascending order. Each migration alters tables
 * named by Database accessors or by literal names such as coupon, menu, map and last_changes. The
 * outer object owns the inner helper and closes it when it is finalized.
 */
package com.weltazo.wflibrary.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

final class DatabaseHelper {
	/**
	 * The open helper built in the constructor; finalize closes it once and then drops the
	 * reference.
	 */
	SQLiteOpenHelper helper;
	/**
	 * Must stay one more than the number of MIGRATIONS entries, because migrate reads entry
	 * version minus one for each step up to this value; raising it without appending an entry
	 * makes the last step index past the array.
	 */
	private static final int DATABASE_VERSION = 10;

	/**
	 * Entry i upgrades a database from version i + 1 to i + 2, so entries run in array order and
	 * new ones may only be appended; for example an upgrade from 7 to 10 applies entries 6, 7 and
	 * 8.
	 */
	private final static Migration[] MIGRATIONS = new Migration[] {
			new Migration() {
				@Override
				public void apply(final SQLiteDatabase db) {
					// SQLite only lets ADD COLUMN add a NOT NULL column when it carries a non-null
					// default, so every added column declares one and existing rows take that
					// default.
					db.execSQL("ALTER TABLE " + Database.getVenueTable() + " ADD COLUMN base_url VARCHAR(255) NOT NULL DEFAULT '' COLLATE NOCASE");
					db.execSQL("ALTER TABLE " + Database.getVenueTable() + " ADD COLUMN cms_version INTEGER NOT NULL DEFAULT '0'");
					db.execSQL("ALTER TABLE " + Database.getVenueTable() + " ADD COLUMN ble_locator_window INTEGER NOT NULL DEFAULT '0'");
					db.execSQL("ALTER TABLE " + Database.getVenueTable() + " ADD COLUMN wifi_locator_window INTEGER NOT NULL DEFAULT '0'");
					db.execSQL("ALTER TABLE " + Database.getVenueTable() + " ADD COLUMN ble_scan_length DOUBLE NOT NULL DEFAULT '0'");

					db.execSQL("ALTER TABLE " + Database.getMapTable() + " ADD COLUMN template_url VARCHAR NOT NULL DEFAULT '' COLLATE NOCASE");
					db.execSQL("ALTER TABLE " + Database.getMapTable() + " ADD COLUMN modified INTEGER NOT NULL DEFAULT '0'");

					db.execSQL("ALTER TABLE " + Database.getFacilityTable() + " ADD COLUMN url VARCHAR NOT NULL DEFAULT ''");
					db.execSQL("ALTER TABLE " + Database.getFacilityTable() + " ADD COLUMN x_coordinate INTEGER NOT NULL DEFAULT '0'");
					db.execSQL("ALTER TABLE " + Database.getFacilityTable() + " ADD COLUMN y_coordinate INTEGER NOT NULL DEFAULT '0'");

					db.execSQL("ALTER TABLE " + Database.getCouponTable() + " ADD COLUMN x_coordinate INTEGER NOT NULL DEFAULT '0'");
					db.execSQL("ALTER TABLE " + Database.getCouponTable() + " ADD COLUMN y_coordinate INTEGER NOT NULL DEFAULT '0'");

					db.execSQL("ALTER TABLE " + Database.getNoticeTable() + " ADD COLUMN url VARCHAR NOT NULL DEFAULT ''");
					db.execSQL("ALTER TABLE " + Database.getNoticeTable() + " ADD COLUMN display_start INTEGER NOT NULL DEFAULT '0'");
					db.execSQL("ALTER TABLE " + Database.getNoticeTable() + " ADD COLUMN display_end INTEGER NOT NULL DEFAULT '0'");

					db.execSQL("ALTER TABLE " + Database.getMultimediaTable() + " ADD COLUMN facility_id INTEGER NOT NULL DEFAULT '0'");
				}
			},
			new Migration() {
				@Override
				public void apply(final SQLiteDatabase db) {
					db.execSQL("ALTER TABLE " + Database.getMapTable() + " ADD COLUMN map_code VARCHAR(5) NOT NULL DEFAULT '' COLLATE NOCASE");
				}
			},
			new Migration() {
				@Override
				public void apply(final SQLiteDatabase db) {
					db.execSQL("ALTER TABLE " + Database.getMultimediaTable() + " ADD COLUMN name VARCHAR NOT NULL DEFAULT ''");
				}
			},
			new Migration() {
				@Override
				public void apply(final SQLiteDatabase db) {
					db.execSQL(Database.getTagTableDefinition());
					db.execSQL(Database.getMenuTableDefinition());
					db.execSQL("ALTER TABLE " + Database.getFacilityTable() + " ADD COLUMN tags VARCHAR NOT NULL DEFAULT ''");
				}
			},
			new Migration() {
				@Override
				public void apply(final SQLiteDatabase db) {
					db.execSQL("ALTER TABLE " + Database.getVenueTable() + " ADD COLUMN venue_address VARCHAR(255) NOT NULL DEFAULT ''");
				}
			},
			new Migration() {
				@Override
				public void apply(final SQLiteDatabase db) {
					// Removes the venue table together with all its rows; IF EXISTS keeps this
					// step from failing when the table is absent.
					db.execSQL("DROP TABLE IF EXISTS " + Database.getVenueTable());

					db.execSQL("ALTER TABLE " + Database.getCategoryTable() + " ADD COLUMN icon_url VARCHAR NOT NULL DEFAULT ''");
					db.execSQL("ALTER TABLE " + Database.getFacilityTable() + " ADD COLUMN icon_url VARCHAR NOT NULL DEFAULT ''");
					Database.getCouponDatabase();
					db.execSQL("ALTER TABLE coupon ADD COLUMN barcode_image VARCHAR NOT NULL DEFAULT ''");
					Database.getCouponDatabase();
					db.execSQL("ALTER TABLE coupon ADD COLUMN display_start NUMBER DEFAULT '0'");
					Database.getCouponDatabase();
					db.execSQL("ALTER TABLE coupon ADD COLUMN display_end NUMBER DEFAULT '0'");
					Database.getCouponDatabase();
					db.execSQL("ALTER TABLE coupon ADD COLUMN facility_id INTEGER NOT NULL DEFAULT '0'");
					Database.getCouponDatabase();
					db.execSQL("ALTER TABLE coupon ADD COLUMN tags VARCHAR NOT NULL DEFAULT ''");
					Database.getCouponDatabase();
					db.execSQL("ALTER TABLE coupon ADD COLUMN rank INTEGER NOT NULL DEFAULT '0'");
					Database.getCouponDatabase();
					db.execSQL("ALTER TABLE coupon ADD COLUMN our_pick INTEGER NOT NULL DEFAULT '0'");
				}
			},
			new Migration() {
				@Override
				public void apply(final SQLiteDatabase db) {
					Database.getCouponDatabase();
					db.execSQL("ALTER TABLE coupon ADD COLUMN images VARCHAR NOT NULL DEFAULT ''");
				}
			},
			new Migration() {
				@Override
				public void apply(SQLiteDatabase db) {
					final Cursor c = db.rawQuery("PRAGMA table_info(menu)", null);
					while (c.moveToNext()) {
						String name = c.getString(c.getColumnIndex("name"));
						if ("rank".equals(name)) {
							// the column has already been added
							c.close();
							return;
						}
					}

					c.close();
					Database.getMenuDatabase();
					db.execSQL("ALTER TABLE menu ADD COLUMN rank INTEGER NOT NULL DEFAULT '0'");
				}
			},
			new Migration() {
				@Override
				public void apply(final SQLiteDatabase db) {
					Database.getCouponDatabase();
					db.execSQL("ALTER TABLE coupon ADD COLUMN text_redemption_code VARCHAR NOT NULL DEFAULT ''");
					Database.getMapDatabase();
					Database.getLastChangeDatabase();
					// With the stored last-change rows for map removed, a later getLastUpdated for
					// map finds no row and returns 0, for every venue.
					db.execSQL("DELETE FROM last_changes WHERE table_name='map'");
					db.execSQL("ALTER TABLE map ADD COLUMN anchors VARCHAR NOT NULL DEFAULT '' COLLATE NOCASE");
					Database.getCouponDatabase();
					db.execSQL("ALTER TABLE coupon ADD COLUMN online VARCHAR NOT NULL DEFAULT ''");
				}
			}
	};

	/**
	 * Base step with an empty apply; each MIGRATIONS entry overrides it with its own schema
	 * changes.
	 */
	private static class Migration {
		public void apply(final SQLiteDatabase db) { }
	}

	/**
	 * Building the object only creates the open helper; SQLiteOpenHelper opens, creates or
	 * upgrades the file later, when a database is first requested from it.
	 */
	public DatabaseHelper(Context context, final String name) {
		helper = new OpenHelper(context, name, this);
	}

	public static void createTables() {
	}

	/**
	 * Runs each step from oldVersion up to newVersion minus one, applying entry version minus one,
	 * so a database going from 9 to 10 runs only the last entry, and nothing runs when oldVersion
	 * is not below newVersion. SQLiteOpenHelper calls onUpgrade only for an existing file, whose
	 * version is at least 1, so the index never drops below zero.
	 */
	public static void migrate(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
		int version = oldVersion;
		while (version < newVersion) {
			MIGRATIONS[version - 1].apply(db);
			++version;
		}
	}

	@Override
	protected final void finalize() throws Throwable {
		// Closes the helper at most once per object; super.finalize sits in finally so it still
		// runs when close throws.
		try {
			if (helper != null) {
				helper.close();
				helper = null;
			}
		} finally {
			super.finalize();
		}
	}

	/**
	 * Bridges SQLiteOpenHelper callbacks to the static createTables and migrate methods of the
	 * outer class, passing DATABASE_VERSION as the version the file must reach.
	 */
	private final static class OpenHelper extends SQLiteOpenHelper {
		private DatabaseHelper owner;

		public OpenHelper(Context context, final String name, DatabaseHelper owner) {
			super(context, name, null, DATABASE_VERSION);
			this.owner = owner;
		}

		@Override
		public final void onCreate(final SQLiteDatabase db) {
			DatabaseHelper.createTables();
		}

		/**
		 * SQLiteOpenHelper calls this when the stored version is lower than DATABASE_VERSION,
		 * inside the transaction it opens for the upgrade.
		 */
		@Override
		public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			DatabaseHelper.migrate(db, oldVersion, newVersion);
		}

		@Override
		public final void close() {
			// Clears the back reference first; the finally makes super.close run regardless.
			try {
				owner = null;
			} finally {
				super.close();
			}
		}
	}
}
