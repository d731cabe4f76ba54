/*
 * A ContentProvider that stores the statistics library's records in one SQLite database. On the
 * first open, the helper builds one table per bean class by reflection. Each @Column field gets a
 * TEXT column beside an autoincrement _id. query, insert, update and delete all turn the uri's
 * last path segment into a table through table(), which refuses anything that is not a bean table.
 * The selection and values then go straight to SQLite.
 */
package com.galtenor.staticslio;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.galtenor.staticslio.annotation.Column;
import com.galtenor.staticslio.annotation.Table;
import com.galtenor.staticslio.bean.AdvCtrlBean;
import com.galtenor.staticslio.bean.MainNewsBean;
import com.galtenor.staticslio.bean.OperationPointBean;
import com.galtenor.staticslio.bean.StatisticBean;
import com.galtenor.staticslio.bean.StayTimeBean;
import com.galtenor.staticslio.bean.StreamBean;
import com.galtenor.staticslio.bean.StreamStayTimeBean;

import java.lang.reflect.Field;

/**
 * The library's tables in SQLite, reached as content://AUTHORITY/&lt;table&gt;. Each bean class
 * gives a table named by its @Table, with a text column for each @Column field.
 */
public class StaticDataContentProvider extends ContentProvider {
    /**
     * Static and mutable, set by StatisticsManager.initBasicInfo. Callers that build content uris
     * need it set first.
     */
    public static String AUTHORITY;
    /**
     * Defines both the schema and the set of uris served. A bean added here gets its table only in
     * a newly created database, because version 1 never upgrades.
     */
    private static final Class<?>[] BEANS = {AdvCtrlBean.class, StatisticBean.class, OperationPointBean.class,
            StayTimeBean.class, MainNewsBean.class, StreamBean.class, StreamStayTimeBean.class};
    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        // The database opens lazily on the first getReadableDatabase or getWritableDatabase, so
        // the provider's own onCreate stays cheap.
        helper = new SQLiteOpenHelper(getContext(), "staticslio.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (Class<?> bean : BEANS) {
                    // Every bean must carry @Table. Otherwise getAnnotation returns null and
                    // building the schema throws NullPointerException.
                    StringBuilder sql = new StringBuilder("CREATE TABLE " + bean.getAnnotation(Table.class).name()
                            + " (_id INTEGER PRIMARY KEY AUTOINCREMENT");
                    for (Field field : bean.getDeclaredFields()) {
                        Column column = field.getAnnotation(Column.class);
                        if (column != null) {
                            // Every column is TEXT, whatever the field's Java type. For example,
                            // columns x and y give "CREATE TABLE t (_id INTEGER PRIMARY KEY
                            // AUTOINCREMENT, x TEXT, y TEXT)".
                            sql.append(", ").append(column.name()).append(" TEXT");
                        }
                    }
                    db.execSQL(sql.append(")").toString());
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /**
     * The table the uri names; only the beans' tables are served.
     */
    private static String table(Uri uri) {
        String name = uri.getLastPathSegment();
        for (Class<?> bean : BEANS) {
            if (bean.getAnnotation(Table.class).name().equals(name)) {
                return name;
            }
        }
        // Unknown tables give an IllegalArgumentException rather than an SQL error.
        throw new IllegalArgumentException("Unknown uri " + uri);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // No groupBy or having clause is passed. The selection text goes to SQLite as given, with
        // selectionArgs bound to it.
        return helper.getReadableDatabase().query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = helper.getWritableDatabase().insert(table(uri), null, values);
        // SQLiteDatabase.insert returns -1 on failure, which becomes a null uri. On success the
        // new _id is appended, so row 7 gives .../table/7.
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().delete(table(uri), selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().update(table(uri), values, selection, selectionArgs);
    }
}
