package com.example.changevoice.util2;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public final class MediaPathResolver {

    // Returns the "_data" column of the first matching row, or null.
    public static String getDataColumnPath(final Context context, final Uri uri, final String selection, final String[] selectionArgs) {
        Cursor cursor = null;
        String path = null;
        final String[] projection = {"_data"};
        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            // Only the first row is read. A null cursor or an empty result leaves path null.
            if (cursor != null && cursor.moveToFirst()) {
                path = cursor.getString(cursor.getColumnIndexOrThrow(projection[0]));
            }
        } catch (Exception ex) {
            // Any query failure, including a missing _data column, also returns null.
            ex.printStackTrace();
        } finally {
            // Closed in finally, so the cursor is released on every path.
            if (cursor != null) {
                cursor.close();
            }
        }
        return path;
    }
}
