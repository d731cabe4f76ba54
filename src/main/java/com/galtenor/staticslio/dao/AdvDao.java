/*
 * Maps annotated bean classes to rows behind a ContentResolver using reflection, so subclasses get
 * insert, delete, update, state change and query methods without writing SQL. Each operation
 * builds a content URI from the bean class's @Table name. It builds a where clause from the bean's
 * @PrimaryKey fields and takes the selection arguments from those same fields' current values.
 * Writes turn @Column fields into text ContentValues, and reads fill a fresh instance of the
 * bean's class from the cursor. Every public method catches its own exceptions, prints them and
 * returns a default such as null, 0 or an unfilled bean, so callers see failure only through the
 * return value.
 */
package com.galtenor.staticslio.dao;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.galtenor.staticslio.StaticDataContentProvider;
import com.galtenor.staticslio.annotation.Column;
import com.galtenor.staticslio.annotation.PrimaryKey;
import com.galtenor.staticslio.annotation.Table;
import com.galtenor.staticslio.util.AdvLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@SuppressWarnings("all")
public abstract class AdvDao<BaseBean> {
    /**
     * Used only to reach a ContentResolver on each call; the DAO holds no other state between
     * calls.
     */
    protected Context context;

    public AdvDao(Context context) {
        this.context = context;
    }

    /**
     * Insert an item to database
     *
     * @param obj
     * @return the uri of the new added item
     */
    public final Uri insert(BaseBean obj) {
        ContentResolver resolver = context.getContentResolver();
        Uri ret = null;
        try {
            ContentValues values = new ContentValues();
            // Primary-key fields are put into values like any other column, so a non-null key on
            // the bean is sent with the insert.
            toContentValues(obj, values);
            AdvLog.debug("AdvDaoSupport", "insert values=" + values);
            // Stays null if reflection or the provider throws, since the catch below only prints.
            ret = resolver.insert(buildUri(obj), values);
            AdvLog.debug("AdvDaoSupport", "insert>>>> ret:" + ret);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Delete a record from database
     *
     * @param obj
     * @return the number of rows affected
     */
    public final int delete(BaseBean obj) {

        // A null clause means the bean class has no key columns; returning 0 here keeps delete
        // from reaching the provider without a selection.
        String where = buildWhereClause(obj);
        if (where == null) {
            return 0;
        }

        int ret = 0;
        try {
            ContentResolver resolver = context.getContentResolver();

            List whereVal = getKeyValues(obj);
            // Returns 0 without calling the provider when no key value could be read.
            if (whereVal.size() == 0) {
                return 0;
            }
            // The i-th value fills the i-th "?" in where; both lists come from separate walks over
            // getDeclaredFields for @PrimaryKey fields, so the pairing relies on both walks seeing
            // the same order.
            String[] strings = AdvLog.toArray(whereVal);

            ret = resolver.delete(buildUri(obj), where, strings);
            AdvLog.debug("AdvDaoSupport", "delete>>>> where:" + where + " strings:" + whereVal.toString() + "    " + ret);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Update a record in database
     *
     * @param obj
     * @return the number of rows affected
     */
    public final int update(BaseBean obj) {
        // Null means the bean has no @PrimaryKey column, so no row is matched and nothing is updated.
        String where = buildWhereClause(obj);
        if (where == null) {
            return 0;
        }
        ContentValues values = new ContentValues();
        // The values include the primary-key columns too, set to the same values the where clause
        // matches on.
        toContentValues(obj, values);

        int ret = 0;
        try {
            ContentResolver resolver = context.getContentResolver();
            List whereVal = getKeyValues(obj);
            String[] strings = AdvLog.toArray(whereVal);

            ret = resolver.update(buildUri(obj), values, where, strings);
            AdvLog.debug("AdvDaoSupport", "update>>>> ," +
                    "where:" + where + "" +
                    ",strings:" + whereVal +
                    ",count" + ret);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Writes desState to the literal column name "mState", not a name looked up from an
     * annotation, on the rows matching obj's key, and returns the provider's row count.
     */
    public final int updateState(BaseBean obj, int oldState, int desState) {
        String where = buildWhereClause(obj);
        String[] strings = AdvLog.toArray(getKeyValues(obj));
        ContentValues values = new ContentValues();
        values.put("mState", desState);

        int ret = 0;
        try {
            ret = context.getContentResolver().update(buildUri(obj), values, where, strings);
            AdvLog.debug("AdvDaoSupport", "updateState>>>> where:" + where + " oldState:" + oldState + " desState:" + desState + "  count:" + ret);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Query the information of a record
     *
     * @param obj
     * @return a new bean, filled from the record if one was found
     */
    public final BaseBean find(BaseBean obj) {
        // A fresh instance of obj's class is returned even when no row matches, leaving its fields
        // at their defaults; if the class has no accessible no-argument constructor,
        // createInstance gives null and find returns null.
        BaseBean baseBean = (BaseBean) createInstance(obj);

        Cursor cursor = null;
        try {
            String where = buildWhereClause(obj);
            ContentResolver resolver = context.getContentResolver();
            String[] strings = AdvLog.toArray(getKeyValues(obj));
            cursor = resolver.query(buildUri(obj), null, where, strings, null);

            if (cursor != null && cursor.getColumnCount() > 0 && cursor.getCount() > 0) {
                // Only the first matching row is read into the bean.
                cursor.moveToFirst();
                readCursor(cursor, baseBean);
            }
            AdvLog.debug("AdvDaoSupport", "query>>>> where:" + where + " strings:" + strings);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }

        return baseBean;
    }

    /**
     * Query all records in database
     *
     * @param obj
     * @return null or a list of records' info
     */
    public List<BaseBean> findAll(BaseBean obj) {
        // Stays null, not empty, when the table has no rows or the query fails, so callers must
        // check for null.
        List<BaseBean> result = null;
        Cursor cursor = null;
        try {
            // No selection is passed, so every row behind the table URI comes back whatever obj's
            // field values are; obj only supplies the class and table.
            cursor = context.getContentResolver().query(buildUri(obj), null, null, null, null);
            if (cursor != null && cursor.getColumnCount() > 0 && cursor.getCount() > 0) {
                result = new ArrayList<>();
                // A fresh cursor sits before the first row, so moveToNext both advances and tests
                // for the end, reading each row once.
                while (cursor.moveToNext()) {
                    BaseBean baseBean = (BaseBean) createInstance(obj);
                    readCursor(cursor, baseBean);
                    result.add(baseBean);
                }
            }
            if (result != null) {
                AdvLog.debug("AdvDaoSupport", "findAll>>>> result:" + result);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }
        return result;
    }

    /**
     * query by the pkName
     *
     * @param obj
     * @return list or null
     */
    public final List<BaseBean> findByPrimary(BaseBean obj, Map<String, String> dbParams) {
        try {
            // Builds its own selection instead of calling buildWhereClause so that dbParams can
            // override key values: a key column named in dbParams takes the mapped value,
            // otherwise the bean's field value. With keys id then type, field id = 7 and dbParams
            // {type=2}, selection is "id =? and type =? " and args are ["7","2"].
            Field[] fields = obj.getClass().getDeclaredFields();
            StringBuffer sb = new StringBuffer();
            List<String> params = new ArrayList<String>();
            for (Field field : fields) {
                field.setAccessible(true);
                PrimaryKey pk = field.getAnnotation(PrimaryKey.class);
                if (pk != null) {
                    try {
                        Column column = field.getAnnotation(Column.class);
                        // The separator goes before each key after the first, so no trailing "and"
                        // needs trimming here, unlike buildWhereClause.
                        if (sb.length() > 0) {
                            sb.append(" and ");
                        }
                        sb.append(column.name());
                        sb.append(" =? ");
                        if (!dbParams.containsKey(column.name())) {
                            params.add(String.valueOf(field.get(obj)));
                        } else {
                            params.add(dbParams.get(column.name()));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            String selection = sb.toString();
            AdvLog.log("findByPrimary " + selection + "\t" + params);
            String[] selectionArgs = AdvLog.toArray(params);
            // With no @PrimaryKey fields, selection is an empty string and the argument array is
            // empty.
            return findByCondition(obj, selection, selectionArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Query the information with the condition
     */
    private List<BaseBean> findByCondition(BaseBean baseBean, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        // Same null-when-no-rows result as findAll.
        List<BaseBean> result = null;
        try {
            String[] columns = null;
            String orderBy = null;
            cursor = context.getContentResolver().query(
                    buildUri(baseBean), columns, selection, selectionArgs, orderBy);
            if (cursor != null && cursor.getColumnCount() > 0 && cursor.getCount() > 0) {
                result = new ArrayList<BaseBean>();
                while (cursor.moveToNext()) {
                    BaseBean obj = (BaseBean) createInstance(baseBean);
                    readCursor(cursor, obj);
                    result.add(obj);
                }
            }
            AdvLog.debug("AdvDaoSupport", "findByCondition>>>> columns:" + columns +
                    " selection:" + selection +
                    " selectionArgs:" + selectionArgs +
                    " orderBy:" + orderBy + "result:" + result);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /* ==========================================================================
     *                            Private Methods
     * ==========================================================================
     */

    /**
     * Build a Uri of an object
     *
     * @param obj
     * @return
     */
    private static Uri buildUri(Object obj) {
        Uri ret = null;
        try {
            Uri.Builder builder = new Uri.Builder()
                    .scheme(ContentResolver.SCHEME_CONTENT)
                    .authority(StaticDataContentProvider.AUTHORITY);
            Table tab = obj.getClass().getAnnotation(Table.class);
            // A class without @Table falls back to an empty table name.
            ret = builder.appendPath(tab != null ? tab.name() : "").build();

        } catch (Exception e) {
            AdvLog.error(e);
        }

        return ret;
    }

    /**
     * Create an Object, using reflect
     *
     * @param obj
     * @return
     */
    private static Object createInstance(Object obj) {
        Object baseBean = null;
        try {
            // Class.newInstance needs an accessible no-argument constructor; any failure is
            // printed and null is returned.
            baseBean = obj.getClass().newInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return baseBean;
    }

    /**
     * Convert an Object to ContentValues
     *
     * @param obj    the input Object
     * @param values the output
     */
    private static void toContentValues(Object obj, ContentValues values) {
        Field[] fields = obj.getClass().getDeclaredFields();
        for (Field field : fields) {
            field.setAccessible(true);
            Column column = field.getAnnotation(Column.class);
            if (column != null) {
                String columnName = column.name();
                try {
                    // Every value is stored as text, and a null field is left out. readCursor
                    // parses these strings back by field type.
                    if (field.get(obj) == null) continue;
                    String value = String.valueOf(field.get(obj));

                    PrimaryKey pk = field.getAnnotation(PrimaryKey.class);
                    if (pk == null || !pk.primary()) {
                        values.put(columnName, value);
                    } else {
                        values.put(columnName, value);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // Get values of key fields
    private static List getKeyValues(Object obj) {
        // Uses the same field walk as getKeyColumns so that the values line up with the where
        // clause's placeholders.
        Field[] fields = obj.getClass().getDeclaredFields();
        List values = new ArrayList();
        for (Field field : fields) {
            field.setAccessible(true);
            PrimaryKey pk = field.getAnnotation(PrimaryKey.class);
            if (pk != null) {
                try {
                    // String.valueOf turns a null key field into the text "null".
                    values.add(String.valueOf(field.get(obj)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return values;
    }

    // Build the where clause of a given object.
    private static String buildWhereClause(Object obj) {
        // Null, not an empty string, signals a class without key columns; delete and update test
        // for it.
        List whereCol = getKeyColumns(obj);
        if (whereCol == null || whereCol.size() == 0) {
            return null;
        }

        StringBuffer buffer = new StringBuffer();
        Iterator iterator = whereCol.iterator();
        while (iterator.hasNext()) {
            buffer.append(iterator.next());
            buffer.append(" =? and ");
        }
        String ret = null;
        try {
            ret = buffer.toString();
            // Trims the trailing "and " after the last column: keys id and type give "id =? and
            // type =? and ", cut at the last "and " to "id =? and type =? ".
            int index = ret.lastIndexOf("and ");
            ret = ret.substring(0, index);
        } catch (Exception e) {
            AdvLog.error(e);
        }
        return ret;
    }

    /**
     * Get the name list of key column.
     *
     * @param obj
     * @return
     */
    private static List getKeyColumns(Object obj) {
        List columns = null;
        try {
            Field[] fields = obj.getClass().getDeclaredFields();
            columns = new ArrayList();
            for (Field field : fields) {
                field.setAccessible(true);
                PrimaryKey pk = field.getAnnotation(PrimaryKey.class);
                if (pk != null) {
                    try {
                        Column column = field.getAnnotation(Column.class);
                        // A @PrimaryKey field without @Column throws a NullPointerException here,
                        // which is caught, so that field adds no column name.
                        columns.add(column.name());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            AdvLog.error(e);
        }
        return columns;
    }

    /**
     * Read data from the current record, and make it an object
     *
     * @param cursor
     * @param obj
     */
    private static void readCursor(Cursor cursor, Object obj) {
        // The whole loop shares one try, so the first failing field, such as a null or non-numeric
        // value for an int field, stops the fill and leaves that field and later ones at their
        // defaults.
        try {
            Field[] fields = obj.getClass().getDeclaredFields();
            for (Field field : fields) {
                field.setAccessible(true);
                Column column = field.getAnnotation(Column.class);
                if (column != null) {
                    String columnName = column.name();
                    // Values are read as text and parsed by the field's declared type: "42" sets
                    // 42 on an int field, and any type not listed below gets the raw string.
                    String value = cursor.getString(cursor.getColumnIndex(columnName));
                    if (field.getType() == int.class) {
                        field.set(obj, Integer.parseInt(value));
                    } else if (field.getType() == Integer.class) {
                        field.set(obj, Integer.parseInt(value));
                    } else if (field.getType() == long.class) {
                        field.set(obj, Long.parseLong(value));
                    } else if (field.getType() == float.class) {
                        field.set(obj, Float.parseFloat(value));
                    } else if (field.getType() == boolean.class) {
                        // Boolean.parseBoolean gives true only for "true" in any letter case, so a
                        // stored "1" reads back as false.
                        field.set(obj, Boolean.parseBoolean(value));
                    } else {
                        field.set(obj, value);
                    }
                }
            }
        } catch (Exception e) {
            AdvLog.error(e);
        }
    }

}
