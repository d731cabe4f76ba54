/*
 * Reads every row of one table through a ContentResolver and turns each row into a new instance of
 * the DAO's type argument M. A concrete subclass that extends this class with a concrete M fixes
 * both the table, through the @Table annotation on M, and the bean class. createInstance finds
 * that bean class by reflection on the subclass's generic superclass. Row values are read as text
 * and parsed into @Column fields by their declared types, and toContentValues performs the reverse
 * conversion into ContentValues.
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
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * 普通的dao实现类, 按泛型参数M的类型读写数据
 * 
 * @param <M>
 */
public abstract class SimpleDao<M> {
    protected Context context;
    public SimpleDao(Context context){
        this.context = context;
    }

    /*
     * ===================================
     *             Data Methods
     * ===================================
     */
    /**
     * 查询数据库中的所有数据
     * @return
     */
    public final List<M> queryAll(){
        Cursor c = null;
        // Stays null, not empty, when the table has no rows or when the query or the type lookup
        // fails.
        List<M> ret = null;
        try {
            c = context.getContentResolver().query(buildUri(), null, null, null, null);
            if (c != null && c.getColumnCount() > 0 && c.getCount() > 0) {
                ret = new ArrayList<M>();
                while (c.moveToNext()) {
                    // Each row gets its own fresh M, so entries in the list share no state.
                    Object obj = createInstance();
                    readCursor(c, obj);
                    ret.add((M)obj);
                }
            }
        }catch(Exception e) {
            AdvLog.error(e);
        }finally {
            if (c != null){
                c.close();
            }
        }
        
        return ret;
        
    }
    public final Uri buildUri() {
        Uri ret = null;
        try {
            Uri.Builder builder = new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(StaticDataContentProvider.AUTHORITY);
            Object obj = createInstance() ;
            Table tab = obj.getClass().getAnnotation(Table.class);
            ret = builder.appendPath(tab!= null ? tab.name() : "").build();

        }catch(Exception e) {
            AdvLog.error(e);
        }
        return ret;
    }
    private M createInstance() {
        // The generic superclass is parameterized only when the runtime class directly extends
        // SimpleDao with a type argument, as in class FooDao extends SimpleDao<Foo>; a subclass of
        // FooDao sees a plain class here and gets null.
        Type superClass = this.getClass().getGenericSuperclass();
        if (superClass != null && superClass instanceof ParameterizedType){
            Type[] types = ((ParameterizedType) superClass).getActualTypeArguments();
            try {
                // Needs an accessible no-argument constructor on M; failures are printed and fall
                // through to the null return.
                M obj = ((Class<M>) types[0]).newInstance();
                return obj;
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
    
    /*
     * ===================================
     *           Reflect Methods
     * ===================================
     */
    public static void toContentValues(Object obj, ContentValues values) {
        // Reverses readCursor: each non-null @Column field is put as its String.valueOf text, so
        // an int 7 is stored as "7" and a boolean true as "true", which readCursor parses back to
        // 7 and true.
        Field[] fields = obj.getClass().getDeclaredFields();
        for (Field field : fields) {
            field.setAccessible(true);
            Column column = field.getAnnotation(Column.class);
            if (column != null) {
                String columnName = column.name();
                try {
                    // A null field is left out, so its column is not set to the text "null".
                    String value = field.get(obj) == null ? null : String.valueOf(field.get(obj));
                    if(value == null) continue;
                    PrimaryKey pk = field.getAnnotation(PrimaryKey.class);
                    if(pk == null || !pk.primary()) {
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
    
    private static void readCursor(Cursor cursor, Object obj) {
        Field[] fields = obj.getClass().getDeclaredFields();
        for (Field field : fields) {
            field.setAccessible(true);
            Column column = field.getAnnotation(Column.class);
            if (column != null) {
                String columnName = column.name();
                // A missing column, a cursor error, an unparsable value or a null value for a
                // float field leaves only that field at its default.
                try {
                    String value = cursor.getString(cursor.getColumnIndex(columnName));
                    // Parsed by the field's declared type; a boolean field reads true only for the
                    // text "true" in any letter case, so "1" becomes false.
                    if (field.getType() == int.class) {
                        field.set(obj, Integer.parseInt(value));
                    } else if(field.getType() == Integer.class) {
                        field.set(obj, Integer.parseInt(value));
                    } else if(field.getType() == long.class) {
                        field.set(obj, Long.parseLong(value));
                    } else if(field.getType() == float.class) {
                        field.set(obj, Float.parseFloat(value));
                    } else if(field.getType() == boolean.class) {
                        field.set(obj, Boolean.parseBoolean(value));
                    }else {
                        field.set(obj, value);
                    }
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
}
