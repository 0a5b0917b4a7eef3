/*
 * Stand-in for the device's calendar provider (CalendarContract.AUTHORITY), a part of the phone
 * that can't be had here: keeps in memory the rows inserted into each table (calendars, events,
 * reminders), gives each row the next id of its table, and answers a query with the rows of that
 * table and the columns asked for.
 */
package replacement;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CalendarProvider extends ContentProvider {
    private final Map<String, List<ContentValues>> tables = new HashMap<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        List<ContentValues> rows = tables.computeIfAbsent(uri.getPathSegments().get(0), table -> new ArrayList<>());
        ContentValues row = new ContentValues(values);
        row.put(BaseColumns._ID, rows.size() + 1L);
        rows.add(row);
        return ContentUris.withAppendedId(uri, rows.size());
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        // selection, selectionArgs and sortOrder are ignored: every row of the table comes back in
        // insertion order, unlike Android's calendar provider.
        for (ContentValues row : tables.getOrDefault(uri.getPathSegments().get(0), new ArrayList<>())) {
            MatrixCursor.RowBuilder columns = cursor.newRow();
            for (String column : projection) {
                columns.add(row.get(column));
            }
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Nothing is removed here, 0 every time; update likewise changes nothing, unlike the
        // device's provider.
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
