/*
 * Stores favourites as rows of name, path and list position in one table, created on first open at
 * version 1. Each method opens the database and closes it at the end of its try block, so no
 * connection is held between calls.
 */
package database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * Favourite tracks, kept in an SQLite database on the device.
 */
public class FavoriteDatabase extends SQLiteOpenHelper {

    private static final String TABLE = "favorites";

    public FavoriteDatabase(Context context) {
        super(context, "favorites.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // No key or unique constraint: adding the same favourite twice stores two rows.
        db.execSQL("CREATE TABLE " + TABLE + " (name TEXT, path TEXT, position INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public ArrayList<FavoriteItem> getFavorites() {
        ArrayList<FavoriteItem> items = new ArrayList<>();
        try (SQLiteDatabase db = getReadableDatabase();
             Cursor cursor = db.query(TABLE, new String[]{"name", "path", "position"},
                     null, null, null, null, null)) {
            // Rows come in whatever order SQLite returns, as the query has no ORDER BY; an empty
            // table gives an empty list.
            while (cursor.moveToNext()) {
                items.add(new FavoriteItem(cursor.getString(0), cursor.getString(1), cursor.getInt(2)));
            }
        }
        return items;
    }

    public void addFavorite(String name, String path, int position) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("path", path);
        values.put("position", position);
        try (SQLiteDatabase db = getWritableDatabase()) {
            db.insert(TABLE, null, values);
        }
    }

    public void removeFavorite(String name, String path, int position) {
        try (SQLiteDatabase db = getWritableDatabase()) {
            // Deletes every row matching all three values, duplicates included; the position is
            // bound as text, and SQLite's integer affinity on the column lets it match the stored
            // number.
            db.delete(TABLE, "name = ? AND path = ? AND position = ?",
                    new String[]{name, path, String.valueOf(position)});
        }
    }
}
