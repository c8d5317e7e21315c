/*
 * Keeps both values in one private preferences file: the bookmark list as a single JSON array
 * string, rewritten whole on each store, and the prompt flag as a boolean. Bookmarks move only
 * between storage and the static MainActivity.bookmarkCells list. A store writes whatever that
 * list holds at the time, and a read replaces the list.
 */
package com.uk.alarab.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.uk.alarab.MainActivity;
import com.uk.alarab.model.BookmarkCell;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the bookmarks and the first-run prompt's answer across restarts, in SharedPreferences.
 */
public class MyAsyncStorage {
    private static final String PREFERENCES = "MyAsyncStorage";
    private static final String KEY_BOOKMARKS = "bookmarks";
    private static final String KEY_PUSH_NOTIFICATION = "push_notification";

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /** Fills MainActivity.bookmarkCells from storage: an empty list when nothing is stored. */
    public static void readBookmarkList(Context context) {
        // The list is replaced before parsing, so a stored value that fails to parse leaves only
        // the entries read before the failure, or none.
        MainActivity.bookmarkCells = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(preferences(context).getString(KEY_BOOKMARKS, "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                BookmarkCell cell = new BookmarkCell();
                // optString with a null fallback gives null for a missing key, which matches how
                // storeBookmarkList handles null fields.
                cell.id = object.optString("id", null);
                cell.title = object.optString("title", null);
                cell.featuredImage = object.optString("featuredImage", null);
                cell.imageSquare = object.optString("imageSquare", null);
                cell.thumbnail = object.optString("thumbnail", null);
                MainActivity.bookmarkCells.add(cell);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /** Stores MainActivity.bookmarkCells as they are now. */
    public static void storeBookmarkList(Context context) {
        JSONArray array = new JSONArray();
        try {
            for (BookmarkCell cell : MainActivity.bookmarkCells) {
                JSONObject object = new JSONObject();
                // org.json drops a key whose value is null, so a bookmark without a thumbnail is
                // stored without that key.
                object.put("id", cell.id);
                object.put("title", cell.title);
                object.put("featuredImage", cell.featuredImage);
                object.put("imageSquare", cell.imageSquare);
                object.put("thumbnail", cell.thumbnail);
                array.put(object);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Runs even after an exception and writes the entries built so far; apply writes to disk
        // in the background.
        preferences(context).edit().putString(KEY_BOOKMARKS, array.toString()).apply();
    }

    /** True once the first-run notification prompt has been answered. */
    public static boolean readPushNotificationFlag(Context context) {
        // Defaults to false when nothing is stored, as on a first run.
        return preferences(context).getBoolean(KEY_PUSH_NOTIFICATION, false);
    }

    public static void storePushNotificationFlag(Context context, boolean flag) {
        preferences(context).edit().putBoolean(KEY_PUSH_NOTIFICATION, flag).apply();
    }
}
