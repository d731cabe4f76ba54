/*
 * Cached record that is read from a database Cursor and written back as ContentValues, and that
 * also joins the StatBean chain through next, state and retry count. loadFromCursor and
 * toContentValues use the same seven columns (funid, id, network, data, opcode, time, isold), so a
 * record written and reloaded keeps those values; the other public fields are not handled by
 * either method. The type reported to callers is funId, and the data option is opcode.
 */
package com.galtenor.staticslio.bean;

import android.content.ContentValues;
import android.database.Cursor;

public final class CacheRecord extends StatBean {
    public String id;
    public String sourceTag;
    public String sourceName;
    public String sourceExtra;
    public String extraInfo;
    public String time;
    public int funId;
    public String data;
    public boolean loaded = false;
    public boolean flagged = false;
    public String extraId = "-1";
    public boolean old = false;

    public int network = 0;
    public int opcode = 3;
    public int state = 0;
    public int dataOption = 0;
    public StatBean next;

    @Override
    public final int getType() {
        return funId;
    }

    public CacheRecord() {
    }

    public final void loadFromCursor(Cursor cursor) {
        // A null cursor returns at once and leaves the record, including loaded, unchanged.
        if (cursor == null) return;

        int index;
        // Each column is looked up by name; a column missing from the cursor gives index -1 and
        // leaves the field at its current value, such as opcode at its default 3.
        index = cursor.getColumnIndex("funid");
        if (index != -1) funId = cursor.getInt(index);

        index = cursor.getColumnIndex("id");
        if (index != -1) id = cursor.getString(index);

        index = cursor.getColumnIndex("network");
        if (index != -1) network = cursor.getInt(index);

        index = cursor.getColumnIndex("data");
        if (index != -1) data = cursor.getString(index);

        index = cursor.getColumnIndex("opcode");
        if (index != -1) opcode = cursor.getInt(index);

        index = cursor.getColumnIndex("time");
        if (index != -1) time = cursor.getString(index);

        index = cursor.getColumnIndex("isold");
        // isold is read as an integer and only 1 counts as true, so 0 or 2 both give false.
        if (index != -1) old = cursor.getInt(index) == 1;

        // Set even when some columns were missing, so it only says that a cursor was read.
        loaded = true;
    }

    public final ContentValues toContentValues() {
        ContentValues contentValues = new ContentValues();

        contentValues.put("funid", funId);
        // The boolean stored here is read back in loadFromCursor as an integer compared with 1.
        contentValues.put("isold", old);
        contentValues.put("time", time);
        contentValues.put("id", id);
        contentValues.put("opcode", opcode);
        contentValues.put("network", network);
        contentValues.put("data", data);

        return contentValues;
    }

    @Override
    public final int getDataOption() {
        return opcode;
    }

    @Override
    public final void resetDataOption() {
        opcode = 0;
    }

    @Override
    public final int getState() {
        return state;
    }

    @Override
    public final void setState(int state) {
        this.state = state;
    }

    @Override
    public final int getReTryCount() {
        // The retry count is kept in the field named dataOption, while getDataOption reads opcode.
        return dataOption;
    }

    @Override
    public final void setReTryCount(int count) {
        this.dataOption = count;
    }

    @Override
    public final StatBean getNext() {
        return next;
    }

    @Override
    public final void setNext(StatBean bean) {
        this.next = bean;
    }

    @Override
    public final String getData() {
        return data;
    }

    @Override
    public final void setData(String data) {
        this.data = data;
    }

    @Override
    public final void setLastTime(long time) {
        // Does nothing: this record has no last-time field.
        return;
    }
}
