/*
 * Wraps one SQLite database whose three tables are created at schema version 1. Module and Feed
 * rows are keyed by ids from the app metadata, while FeedItem ids come from AUTOINCREMENT. Each
 * paged item list goes through readItems, which joins the visibility and optional unread filters,
 * the caller's clause in parentheses, the sort order and bound LIMIT/OFFSET; readItemRows turns
 * each row into a FeedItem. Only insertFeedItems and deleteFeedItems wrap their writes in a
 * transaction.
 */
package com.appyet.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import app.feed.model.FeedGroupData;

import com.appyet.manager.SettingsManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * The app's SQLite store of modules, feeds and feed items. Item lists leave deleted items and the
 * items of disabled modules out, leave read items out when the user hides them, and follow the
 * user's sort order (0 newest first, 1 oldest first).
 */
public class DataStore extends SQLiteOpenHelper {
    /**
     * Read on every list query for the sort order and the hide-read flag, so a changed setting
     * affects the next query.
     */
    public SettingsManager settings;

    public DataStore(Context context, SettingsManager settings) {
        // Database file tvnews.db, schema version 1.
        super(context, "tvnews.db", null, 1);
        this.settings = settings;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // IsEnabled defaults to 1, so modules inserted without it are enabled.
        db.execSQL("CREATE TABLE Module (ModuleId INTEGER PRIMARY KEY, Guid TEXT, Type TEXT, Name TEXT, Layout TEXT, JsonData TEXT, IsEnabled INTEGER NOT NULL DEFAULT 1)");
        db.execSQL("CREATE TABLE Feed (FeedId INTEGER PRIMARY KEY, ModuleId INTEGER, Guid TEXT, Title TEXT, Link TEXT, FeedType TEXT, ContentHash TEXT)");
        // The flags are 0/1 integers, PubDate holds epoch milliseconds, and ImageLinks holds the
        // links joined by newlines.
        db.execSQL("CREATE TABLE FeedItem (FeedItemId INTEGER PRIMARY KEY AUTOINCREMENT, FeedId INTEGER, Guid TEXT, Title TEXT, Link TEXT, Description TEXT, Author TEXT, PubDate INTEGER,"
                + " EnclosureLink TEXT, EnclosureType TEXT, EnclosureDuration INTEGER, EnclosureCurrentPosition INTEGER, ImageLinks TEXT,"
                + " IsRead INTEGER NOT NULL DEFAULT 0, IsStar INTEGER NOT NULL DEFAULT 0, IsDeleted INTEGER NOT NULL DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    // Modules and feeds

    public void insertModule(Module module) {
        ContentValues values = new ContentValues();
        // The metadata id becomes the primary key; if that id already exists, insert returns -1
        // and leaves the existing row.
        values.put("ModuleId", module.getModuleId());
        values.put("Guid", module.getGuid());
        values.put("Type", module.getType());
        values.put("Name", module.getName());
        values.put("Layout", module.getLayout());
        values.put("JsonData", module.getJsonData());
        getWritableDatabase().insert("Module", null, values);
    }

    public void insertFeed(Feed feed) {
        ContentValues values = new ContentValues();
        values.put("FeedId", feed.getFeedId());
        values.put("ModuleId", feed.getModuleId());
        values.put("Guid", feed.getGuid());
        values.put("Title", feed.getTitle());
        values.put("Link", feed.getLink());
        // Stored by enum name and read back with valueOf in readFeeds, so renaming a constant
        // breaks the rows already stored.
        values.put("FeedType", feed.getFeedType() == null ? null : feed.getFeedType().name());
        getWritableDatabase().insert("Feed", null, values);
    }

    public List<Module> getModules() {
        // Disabled modules are left out; ordering by ModuleId fixes the bottom-bar order.
        return readModules("SELECT * FROM Module WHERE IsEnabled = 1 ORDER BY ModuleId");
    }

    public Module getModule(Long moduleId) {
        // Unlike getModules, this reads the row whatever its IsEnabled is; null when no row
        // matches.
        List<Module> modules = readModules("SELECT * FROM Module WHERE ModuleId = ?", String.valueOf(moduleId));
        return modules.isEmpty() ? null : modules.get(0);
    }

    public void setModuleEnabled(Long moduleId, boolean enabled) {
        // Disabling leaves the module's items stored but hidden by the visibility filter until
        // cleanup deletes them.
        getWritableDatabase().execSQL("UPDATE Module SET IsEnabled = ? WHERE ModuleId = ?", new Object[]{enabled ? 1 : 0, moduleId});
    }

    public void updateModuleLayout(Long moduleId, String layout) {
        getWritableDatabase().execSQL("UPDATE Module SET Layout = ? WHERE ModuleId = ?", new Object[]{layout, moduleId});
    }

    public List<Feed> getFeeds() {
        return readFeeds("SELECT * FROM Feed ORDER BY FeedId");
    }

    public List<Feed> getFeedsByModule(Long moduleId) {
        return readFeeds("SELECT * FROM Feed WHERE ModuleId = ? ORDER BY FeedId", String.valueOf(moduleId));
    }

    public void updateContentHash(Feed feed) {
        getWritableDatabase().execSQL("UPDATE Feed SET ContentHash = ? WHERE FeedId = ?", new Object[]{feed.getContentHash(), feed.getFeedId()});
    }

    /**
     * Removes the items of disabled modules.
     */
    public void cleanup() {
        // Rows are removed, not flagged, so re-enabling the module does not bring them back.
        getWritableDatabase().execSQL("DELETE FROM FeedItem WHERE FeedId IN (SELECT FeedId FROM Feed WHERE ModuleId IN (SELECT ModuleId FROM Module WHERE IsEnabled = 0))");
    }

    // Item lists

    public List<FeedItem> getFeedItemsByModule(Long moduleId, long limit, long offset) {
        // The module is matched through the Feed table; for example, module 4 with feeds 10 and 11
        // lists the items of both feeds.
        return readItems("FeedId IN (SELECT FeedId FROM Feed WHERE ModuleId = ?)", limit, offset, String.valueOf(moduleId));
    }

    public List<FeedItem> getFeedItemsByGroup(FeedGroupData group, long limit, long offset) {
        // One bound placeholder per feed id; an empty group gives "FeedId IN (NULL)", which
        // matches nothing.
        String[] args = new String[group.feedIds.size()];
        for (int i = 0; i < args.length; i++) {
            args[i] = String.valueOf(group.feedIds.get(i));
        }
        return readItems("FeedId IN (" + marks(args.length) + ")", limit, offset, args);
    }

    public List<FeedItem> getAllFeedItems(long limit, long offset) {
        // An always-true clause, leaving only the visibility, read and paging filters.
        return readItems("1 = 1", limit, offset);
    }

    public List<FeedItem> searchFeedItems(String term, long limit, long offset) {
        // The term is wrapped as %term%, so "news" matches any title or description that contains
        // it; SQLite's LIKE ignores case for ASCII letters.
        String like = "%" + term + "%";
        return readItems("Title LIKE ? OR Description LIKE ?", limit, offset, like, like);
    }

    /**
     * The items that match a settings file's query (a WHERE clause over FeedItem).
     */
    public List<FeedItem> getFeedItemsByQuery(String query, long limit, long offset) {
        // The clause is inserted into the SQL as text inside parentheses, so it must be valid SQL
        // over FeedItem's columns.
        return readItems(query, limit, offset);
    }

    /**
     * The items matching the given clause whose ids are among the downloads' ids.
     */
    public List<FeedItem> getDownloadedFeedItems(String where, List<Long> ids, long limit, long offset) {
        String[] args = new String[ids.size()];
        for (int i = 0; i < args.length; i++) {
            args[i] = String.valueOf(ids.get(i));
        }
        // The parentheses keep an OR in the clause from escaping the id filter. For example,
        // "IsStar = 1" with ids 3 and 9 gives "(IsStar = 1) AND FeedItemId IN (?,?)". An empty id
        // list matches nothing.
        return readItems("(" + where + ") AND FeedItemId IN (" + marks(args.length) + ")", limit, offset, args);
    }

    /**
     * The stored state of the given items; nulls and unsaved items are skipped.
     */
    public List<FeedItem> refreshFeedItems(List<FeedItem> items) {
        // A null or negative id marks an item that is not stored, so it is skipped.
        List<String> ids = new ArrayList<>();
        for (FeedItem item : items) {
            if (item != null && item.getFeedItemId() != null && item.getFeedItemId() >= 0) {
                ids.add(String.valueOf(item.getFeedItemId()));
            }
        }
        List<FeedItem> result = new ArrayList<>();
        // Chunks of 500 keep each query under SQLite's bound-parameter limit; 1200 ids run as 500,
        // 500 and 200. The rows skip the visibility filter and come back in no guaranteed order,
        // so the result can differ in order and length from the input.
        for (int i = 0; i < ids.size(); i += 500) {
            List<String> part = ids.subList(i, Math.min(ids.size(), i + 500));
            result.addAll(readItemRows("SELECT * FROM FeedItem WHERE FeedItemId IN (" + marks(part.size()) + ")", part.toArray(new String[0])));
        }
        return result;
    }

    public int getUnreadCount() {
        // COUNT(*) always returns exactly one row, so moveToFirst needs no check.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM FeedItem WHERE IsRead = 0 AND " + VISIBLE, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    // Item changes

    /**
     * Stores the feed's new items (those whose Guid the feed does not hold yet) and gives them
     * their ids; returns how many were new.
     */
    public int insertFeedItems(Feed feed, List<FeedItem> items) {
        SQLiteDatabase db = getWritableDatabase();
        int count = 0;
        // One transaction for the whole batch: on an exception, none of the new items is stored.
        db.beginTransaction();
        try {
            for (FeedItem item : items) {
                // Existing items are matched by FeedId and Guid. A match only copies the stored id
                // onto the item and is not counted, so after the call each item has its id set.
                try (Cursor c = db.rawQuery("SELECT FeedItemId FROM FeedItem WHERE FeedId = ? AND Guid = ?", new String[]{String.valueOf(feed.getFeedId()), item.getGuid()})) {
                    if (c.moveToFirst()) {
                        item.setFeedItemId(c.getLong(0));
                        continue;
                    }
                }
                ContentValues values = new ContentValues();
                values.put("FeedId", feed.getFeedId());
                values.put("Guid", item.getGuid());
                values.put("Title", item.getTitle());
                values.put("Link", item.getLink());
                values.put("Description", item.getDescription());
                values.put("Author", item.getAuthor());
                // Dates are stored as epoch milliseconds; a null date stays NULL, which SQLite
                // sorts first in ascending order.
                values.put("PubDate", item.getPubDate() == null ? null : item.getPubDate().getTime());
                values.put("EnclosureLink", item.getEnclosureLink());
                values.put("EnclosureType", item.getEnclosureType());
                values.put("EnclosureDuration", item.getEnclosureDuration());
                // Joined with a newline; readItemRows splits on the same character.
                values.put("ImageLinks", TextUtils.join("\n", item.getImageLinks()));
                // insert returns the new row id, which is written back onto the item for the
                // caller.
                item.setFeedItemId(db.insert("FeedItem", null, values));
                count++;
            }
            // Without this call, endTransaction rolls back every insert in the batch.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return count;
    }

    public void updateIsStar(Long feedItemId, boolean isStar) {
        update("IsStar", isStar ? 1 : 0, feedItemId);
    }

    public void updateIsRead(FeedItem item, boolean isRead) {
        // Only the stored row changes; the item's own read flag is left as it was.
        update("IsRead", isRead ? 1 : 0, item.getFeedItemId());
    }

    public void updateIsDeleted(FeedItem item, boolean isDeleted) {
        update("IsDeleted", isDeleted ? 1 : 0, item.getFeedItemId());
    }

    public void updateEnclosureCurrentPosition(Long feedItemId, Integer position) {
        // A null position writes NULL, which is read back as null.
        update("EnclosureCurrentPosition", position, feedItemId);
    }

    /**
     * Deletes (or, with isDelete false, restores) the given items; returns how many changed.
     */
    public int deleteFeedItems(List<FeedItem> items, boolean isDelete) {
        SQLiteDatabase db = getWritableDatabase();
        int count = 0;
        db.beginTransaction();
        try {
            for (FeedItem item : items) {
                ContentValues values = new ContentValues();
                values.put("IsDeleted", isDelete ? 1 : 0);
                // The IsDeleted condition counts only real changes: deleting an already deleted
                // item, or restoring one that is present, updates 0 rows. For example, deleting
                // items 1 and 2 when 2 is already deleted returns 1.
                count += db.update("FeedItem", values, "FeedItemId = ? AND IsDeleted = ?",
                        new String[]{String.valueOf(item.getFeedItemId()), isDelete ? "0" : "1"});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return count;
    }

    public void markModuleRead(Long moduleId) {
        // Marks every item of the module read, including deleted and hidden ones.
        getWritableDatabase().execSQL("UPDATE FeedItem SET IsRead = 1 WHERE FeedId IN (SELECT FeedId FROM Feed WHERE ModuleId = ?)", new Object[]{moduleId});
    }

    public void markReadByQuery(String query) {
        // The clause is appended as raw SQL, like getFeedItemsByQuery's, but without the
        // visibility filter.
        getWritableDatabase().execSQL("UPDATE FeedItem SET IsRead = 1 WHERE " + query);
    }

    /**
     * Marks the listed items read; the list's null slots are skipped.
     */
    public void markFeedItemsRead(List<FeedItem> items) {
        // One UPDATE per item, outside a transaction.
        for (FeedItem item : items) {
            if (item != null && item.getFeedItemId() != null) {
                updateIsRead(item, true);
            }
        }
    }

    // Reading rows

    private static final String VISIBLE = "IsDeleted = 0 AND FeedId IN (SELECT FeedId FROM Feed WHERE ModuleId IN (SELECT ModuleId FROM Module WHERE IsEnabled = 1))";

    private List<FeedItem> readItems(String where, long limit, long offset, String... args) {
        // Sort setting 1 gives ASC and any other value DESC; FeedItemId breaks ties so items with
        // the same PubDate keep one order across pages.
        String order = settings.getSortArticleBy() == 1 ? "ASC" : "DESC";
        // limit and offset go last, matching the two final placeholders after the caller's own.
        List<String> all = new ArrayList<>(Arrays.asList(args));
        all.add(String.valueOf(limit));
        all.add(String.valueOf(offset));
        // The visibility filter keeps items that are not deleted and whose feed belongs to an
        // enabled module; hiding read items adds IsRead = 0. For example, limit 20 with offset 40
        // returns the third page of 20.
        return readItemRows("SELECT * FROM FeedItem WHERE " + VISIBLE + (settings.isHideRead() ? " AND IsRead = 0" : "")
                + " AND (" + where + ") ORDER BY PubDate " + order + ", FeedItemId " + order + " LIMIT ? OFFSET ?", all.toArray(new String[0]));
    }

    private List<FeedItem> readItemRows(String sql, String... args) {
        List<FeedItem> items = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery(sql, args)) {
            while (c.moveToNext()) {
                FeedItem item = new FeedItem();
                item.setFeedItemId(c.getLong(c.getColumnIndexOrThrow("FeedItemId")));
                Feed feed = new Feed();
                feed.setFeedId(c.getLong(c.getColumnIndexOrThrow("FeedId")));
                item.setFeed(feed);
                item.setGuid(string(c, "Guid"));
                item.setTitle(string(c, "Title"));
                item.setLink(string(c, "Link"));
                item.setDescription(string(c, "Description"));
                item.setAuthor(string(c, "Author"));
                Long pubDate = number(c, "PubDate");
                item.setPubDate(pubDate == null ? null : new Date(pubDate));
                item.setEnclosureLink(string(c, "EnclosureLink"));
                item.setEnclosureType(string(c, "EnclosureType"));
                // mediaUrl is derived from EnclosureLink, not stored.
                item.setMediaUrl(item.getEnclosureLink() == null ? null : Uri.parse(item.getEnclosureLink()));
                Long duration = number(c, "EnclosureDuration");
                item.setEnclosureDuration(duration == null ? null : duration.intValue());
                Long position = number(c, "EnclosureCurrentPosition");
                item.setEnclosureCurrentPosition(position == null ? null : position.intValue());
                String images = string(c, "ImageLinks");
                // NULL or empty gives an empty list, because splitting "" would yield one empty
                // link.
                item.setImageLinks(TextUtils.isEmpty(images) ? new ArrayList<>() : new ArrayList<>(Arrays.asList(images.split("\n"))));
                // The flags are stored as 0/1, and only 1 reads as true.
                item.setIsRead(c.getInt(c.getColumnIndexOrThrow("IsRead")) == 1);
                item.setIsStar(c.getInt(c.getColumnIndexOrThrow("IsStar")) == 1);
                item.setIsDeleted(c.getInt(c.getColumnIndexOrThrow("IsDeleted")) == 1);
                items.add(item);
            }
        }
        return items;
    }

    private List<Module> readModules(String sql, String... args) {
        List<Module> modules = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery(sql, args)) {
            while (c.moveToNext()) {
                Module module = new Module();
                module.setModuleId(c.getLong(c.getColumnIndexOrThrow("ModuleId")));
                module.setGuid(string(c, "Guid"));
                module.setType(string(c, "Type"));
                module.setName(string(c, "Name"));
                module.setLayout(string(c, "Layout"));
                module.setJsonData(string(c, "JsonData"));
                modules.add(module);
            }
        }
        return modules;
    }

    private List<Feed> readFeeds(String sql, String... args) {
        List<Feed> feeds = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery(sql, args)) {
            while (c.moveToNext()) {
                Feed feed = new Feed();
                feed.setFeedId(c.getLong(c.getColumnIndexOrThrow("FeedId")));
                feed.setModuleId(c.getLong(c.getColumnIndexOrThrow("ModuleId")));
                feed.setGuid(string(c, "Guid"));
                feed.setTitle(string(c, "Title"));
                feed.setLink(string(c, "Link"));
                String type = string(c, "FeedType");
                // valueOf throws for a stored name that is not in the enum.
                feed.setFeedType(type == null ? null : Feed.FeedTypeEnum.valueOf(type));
                feed.setContentHash(string(c, "ContentHash"));
                feeds.add(feed);
            }
        }
        return feeds;
    }

    private void update(String column, Object value, Long feedItemId) {
        // The column name is placed in the SQL text, so callers pass only the literal names used
        // by the update methods above.
        getWritableDatabase().execSQL("UPDATE FeedItem SET " + column + " = ? WHERE FeedItemId = ?", new Object[]{value, feedItemId});
    }

    private static String marks(int count) {
        // One placeholder per argument, so 3 gives "?,?,?". 0 gives "NULL", so "IN (NULL)" stays
        // valid SQL and matches no row.
        return count == 0 ? "NULL" : TextUtils.join(",", Collections.nCopies(count, "?"));
    }

    private static String string(Cursor c, String column) {
        int i = c.getColumnIndexOrThrow(column);
        // A NULL column becomes null rather than a string.
        return c.isNull(i) ? null : c.getString(i);
    }

    private static Long number(Cursor c, String column) {
        int i = c.getColumnIndexOrThrow(column);
        // NULL is checked first, so it stays distinct from a stored 0.
        return c.isNull(i) ? null : c.getLong(i);
    }
}
