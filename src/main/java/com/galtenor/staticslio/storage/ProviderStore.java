package com.galtenor.staticslio.storage;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.galtenor.staticslio.bean.AdvCtrlBean;
import com.galtenor.staticslio.dao.SimpleDao;
import com.galtenor.staticslio.util.AdvLog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Stores {@link AdvCtrlBean} records through a ContentProvider.
 */
public final class ProviderStore extends SimpleDao<AdvCtrlBean> {
	
	public ProviderStore(Context context) {
		super(context);
	}

	/**
	 * Insert all records to DB by using ContentProvider.
	 * @param records All records to insert.
	 * @return The Uri of the last inserted record, or null if insert fail.
	 */
	public final Uri insertAll(Map<String, AdvCtrlBean> records) {
		// Each value gets its own ContentValues; map keys are not stored. An exception stops the
		// loop, so rows inserted before it stay and the returned Uri is the last one that
		// succeeded, or null.
		ContentResolver resolver = context.getContentResolver();
		Uri uri = null;
		try {
			for (Iterator<String> i = records.keySet().iterator(); i.hasNext();) {
				ContentValues data = new ContentValues();
				toContentValues(records.get(i.next()), data);
				uri = resolver.insert(buildUri(), data);
			}
		} catch (Exception e) {
			AdvLog.error(e);
		}
		return uri;
	}
	
	/**
	 * Loads all records keyed by "statId,appId", or null if there are none.
	 */
	public final Map<String, AdvCtrlBean> loadAll() {		
		Map<String, AdvCtrlBean> beans = new HashMap<String, AdvCtrlBean>();
		List<AdvCtrlBean> records = queryAll();
		if (records != null && records.size() > 0) {
			for (AdvCtrlBean record : records) {
				// Key is "statId,appId", for example statId 7 and appId 3 give "7,3"; a later
				// record with the same pair replaces the earlier one.
				beans.put(record.statId + "," + record.appId, record);
			}
		} else{
			// Null rather than an empty map when nothing is stored, so callers must check for
			// null.
			return null;
		}
		return beans;
	}
		
	/**
	 * Delete all record in the DB
	 */
	public final int deleteAll() {
		int count = 0;
		try {
			ContentResolver resolver = context.getContentResolver();
			// Null selection and arguments match every row; 0 is returned if the delete throws.
			count = resolver.delete(buildUri(), null, null);
		} catch (Exception e) {
			AdvLog.error(e);
		}
		return count;
	}
}
