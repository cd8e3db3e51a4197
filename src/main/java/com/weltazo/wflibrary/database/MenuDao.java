/*
 * Stores each venue's menu tree in the menu table and rebuilds it on read. insertEntities first
 * deletes the venue's rows, then walks every top-level item depth-first in one transaction. Menus
 * get full rows and items get only id, type and rank, with ranks numbered in visit order. It then
 * records the update timestamp. getByVenue reads the root rows by rank, and each menu row's
 * comma-separated child ids are resolved again through getById. The static statements are compiled
 * in attach and stay null until it runs, so attach must come before insertEntities.
 */
package com.weltazo.wflibrary.database;

import android.database.sqlite.SQLiteStatement;
import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;

import com.weltazo.wflibrary.content.WFMenuItem;
import com.weltazo.wflibrary.content.WFMenuItem.MenuItemType;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides access to the menu items.
 */
public final class MenuDao extends BaseTable<WFMenuItem> {

    /**
     * Static, so shared by every MenuDao instance; the most recent attach call's compiled
     * statements are the ones used.
     */
    private static SQLiteStatement insertStatement;

    private static SQLiteStatement insertTypeStatement;

    private static SQLiteStatement deleteByIdStatement;

    private static SQLiteStatement deleteByVenueStatement;

    public MenuDao(LastChangeTable lastChangeTable) {
        super(lastChangeTable);
    }

    @Override
    final String getTableName() {
        return "menu";
    }

    @Override
    final String getCreateTableSql() {
        // Item rows are written with only id, type and rank, so their other columns take these
        // defaults.
        return "CREATE TABLE IF NOT EXISTS " + getTableName() + "("
                + "id INTEGER NOT NULL PRIMARY KEY, "
                + "menu_name VARCHAR NOT NULL DEFAULT '', "
                + " menu_icon VARCHAR NOT NULL DEFAULT '', "
                + "menu_items VARCHAR NOT NULL DEFAULT '', "
                + " is_root INTEGER NOT NULL DEFAULT '0', "
                + "tags VARCHAR NOT NULL DEFAULT '', "
                + " venue_id INTEGER NOT NULL DEFAULT '0', "
                + "type VARCHAR NOT NULL DEFAULT '', "
                + " rank INTEGER NOT NULL DEFAULT '0'"
                + ");";
    }

    @WorkerThread
    @Override
    final void attach(SqlDatabase db) {
        super.attach(db);
        // INSERT OR REPLACE makes a repeated id overwrite the earlier row instead of failing on
        // the primary key.
        insertStatement = (db.compileStatement(
                "INSERT OR REPLACE INTO " + getTableName() + " "
                        + "(id, menu_name, menu_icon, menu_items, is_root, tags, venue_id, type, rank) "
                        + "VALUES (?,?,?,?,?,?,?,?,?)"));
        insertTypeStatement = (db.compileStatement(
                "INSERT OR REPLACE INTO " + getTableName() + " "
                        + "(id, type, rank) "
                        + "VALUES (?,?,?)"));
        deleteByIdStatement = (db.compileStatement(
                "DELETE FROM " + getTableName() + " WHERE id = ?"));
        deleteByVenueStatement = (db.compileStatement(
                "DELETE FROM " + getTableName() + " WHERE venue_id = ?"));
    }

    @WorkerThread
    @Override
    public final void insertEntities(List<WFMenuItem> menuItems, long venueId, long lastModTs) {
        // A negative timestamp skips everything: nothing is deleted, inserted or recorded.
        if (lastModTs >= 0) {

            // The delete, inserts and timestamp commit together; if any step throws,
            // endTransaction runs without setTransactionSuccessful and the changes roll back.
            database.database.beginTransaction();
            try {
                // Clears the venue's previous rows so menus missing from the new list do not
                // survive.
                deleteByVenueStatement.bindLong(1, venueId);
                deleteByVenueStatement.execute();

                // Insert the main menu and its children.
                int mainRank = 1;
                // A null list still clears the venue and records the timestamp. The rank carries
                // across top-level items: if the first root menu has two children and there is a
                // second root menu, the ranks are 1, 2, 3 and then 4.
                if (menuItems != null) for (WFMenuItem menuItem : menuItems) {
                    mainRank = bindMenuItem(menuItem, venueId, true, mainRank);
                }
                // Called inside the transaction so the timestamp is only kept if the inserts
                // commit.
                super.pruneTable(venueId, lastModTs);
                database.database.setTransactionSuccessful();
            } finally {
                database.database.endTransaction();
            }
        }
    }

    @WorkerThread
    @Override
    final WFMenuItem readEntity(CursorWrapper wrapper) {
        return readMenuItem(wrapper);
    }

    @WorkerThread
    private WFMenuItem readMenuItem(CursorWrapper wrapper) {
        // valueOf throws if the stored type string matches no MenuItemType constant.
        MenuItemType type = MenuItemType.valueOf(wrapper.getStringByName("type"));

        long id = wrapper.getLongByName("id");
        WFMenuItem menuItem;
        if (type == MenuItemType.MENU) {
            // is_root is stored as 1 or 0 by bindMenuItem.
            boolean isRoot = wrapper.getIntByName("is_root") == 1;
            menuItem = new WFMenuItem(
                    id,
                    wrapper.getStringByName("menu_name"),
                    wrapper.getStringByName("menu_icon"),
                    parseMenuItems(
                            wrapper.getStringByName("menu_items"),
                            isRoot),
                    isRoot,
                    parseIdList(wrapper.getStringByName("tags")),
                    type);
        } else {
            // For non-menu rows only the id from this table is used; the object itself comes from
            // Database.getFacilityByID.
            menuItem = Database.getFacilityByID(id);
        }
        return menuItem;
    }

    /**
     * Returns the menus for a venue.
     *
     * @param venueId unique identifier of the venue to get the menus from.
     * @return the menus for a venue.
     */
    @Override
    @NonNull
    public final List<WFMenuItem> getByVenue(long venueId) {
        List<WFMenuItem> venueMenuItems = new ArrayList<>();
        // Only root rows are selected; their children are reached through the menu_items column,
        // and rank keeps the insertion order.
        CursorWrapper cursor = database.rawQuery("SELECT * FROM " + getTableName()
                + " WHERE is_root = 1 AND venue_id = " + venueId + " ORDER BY rank ASC");
        try {
            while (cursor.moveToNext()) {
                venueMenuItems.add(readMenuItem(cursor));
            }
        } finally {
            // Runs even if reading a row throws, so the cursor is not left open.
            closeCursor(cursor);
        }
        return venueMenuItems;
    }

    /**
     * Stores an embedded menu item structure.
     *
     * @param menuItem that has children, potentially.
     * @param venueId  the unique identifier of the venue.
     * @param isRoot   whether menuItem is a root menu.
     * @param mainRank the rank of menuItem.
     * @return rank for the next element.
     */
    @WorkerThread
    private int bindMenuItem(WFMenuItem menuItem, long venueId, boolean isRoot, int mainRank) {
        List<WFMenuItem> subMenuItems = menuItem.getMenuItems();
        // Items store only id, type and rank; name, icon, children, tags and venue keep their
        // column defaults.
        if (menuItem.getType() == MenuItemType.ITEM) {
            insertTypeStatement.bindLong(1, menuItem.getId());
            insertTypeStatement.bindString(2, menuItem.getType().name());
            insertTypeStatement.bindLong(3, mainRank);
            insertTypeStatement.execute();
        } else {
            List<Long> tags = menuItem.getTags();
            // Tags are joined with commas, so [3, 7] is stored as "3,7"; a null or empty list is
            // stored as "".
            String tagsString = tags == null || tags.isEmpty() ? "" : TextUtils.join(",", tags);

            MenuDao.insertStatement.bindLong(1, menuItem.getId());
            MenuDao.insertStatement.bindString(2, menuItem.getName());
            MenuDao.insertStatement.bindString(3, menuItem.getIconUrl());
            StringBuilder sb = new StringBuilder();
            // Child ids are joined in list order, so children 12 and 15 give "12,15"; the comma is
            // only added from the second id on.
            if (subMenuItems != null && !subMenuItems.isEmpty()) {
                for (WFMenuItem subItem : subMenuItems) {
                    if (sb.length() != 0) sb.append(",");
                    sb.append(subItem.getId());
                }
            }
            MenuDao.insertStatement.bindString(4, sb.toString());
            MenuDao.insertStatement.bindLong(5, isRoot ? 1 : 0);
            MenuDao.insertStatement.bindString(6, tagsString);
            MenuDao.insertStatement.bindLong(7, venueId);
            MenuDao.insertStatement.bindString(8, menuItem.getType().name());
            MenuDao.insertStatement.bindLong(9, mainRank);
            MenuDao.insertStatement.execute();
        }

        // The parent takes its rank before its children, so ranks follow a pre-order walk of the
        // tree.
        mainRank++;

        // Recursive execution of children.
        if (subMenuItems != null) {
            // Children are visited even under an ITEM if it returns a non-null list, and every
            // child is stored as non-root.
            for (WFMenuItem subItem : subMenuItems) {
                mainRank = bindMenuItem(subItem, venueId, false, mainRank);
            }
        }

        // The next free rank, which the caller passes to the next sibling.
        return mainRank;
    }

    /**
     * Parses the menu items based on their identifiers.
     *
     * @param items  of single sub-menu.
     * @param isRoot if menu is root menu.
     * @return a list of menu items for the list given.
     */
    @WorkerThread
    private List<WFMenuItem> parseMenuItems(String items, boolean isRoot) {
        List<WFMenuItem> menuItems = new ArrayList<>();
        boolean addToRoot = true;
        // An empty string yields an empty list and leaves addToRoot true, so nothing is wrapped.
        if (items.length() != 0) {
            // Get identifiers of each embedded item.
            String[] ids = items.split(",");
            for (String id : ids) {
                // Fetch REAL item based on identifier.
                long itemId = Long.parseLong(id);
                WFMenuItem baseItem = getById(itemId);
                // Ids that getById cannot resolve are skipped silently.
                if (baseItem != null) {
                    boolean isMenu = baseItem.getType() == MenuItemType.MENU;
                    // Becomes false as soon as any resolved child is not a MENU. It is updated
                    // before the empty-menu check, so skipped empty menus still count as menus.
                    addToRoot &= isMenu;

                    // Avoid adding empty menus.
                    if (isMenu) {
                        if (baseItem.getMenuItems().isEmpty()) {
                            continue;
                        }
                    }
                    menuItems.add(baseItem);
                }
            }
        }

        // Wraps the items in an inner menu if it is a root level menu and
        // contains items that are not menus.
        if (isRoot && !addToRoot) {
            // A root whose children are [menu A, item B] returns a single unnamed, non-root menu
            // with id 0 that holds both A and B.
            WFMenuItem rootWrap = new WFMenuItem(
                    0,
                    null,
                    null,
                    menuItems,
                    false,
                    null,
                    MenuItemType.MENU);
            menuItems = new ArrayList<>(1);
            menuItems.add(rootWrap);
        }
        return menuItems;
    }

    @Override
    public final void pruneTable(long venueId, long lastActionTs) {
        super.pruneTable(venueId, lastActionTs);
    }
}
