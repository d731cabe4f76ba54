package com.galtenor.staticslio.storage;

import android.content.Context;
import android.text.TextUtils;

import com.galtenor.staticslio.annotation.Column;
import com.galtenor.staticslio.annotation.PrimaryKey;
import com.galtenor.staticslio.bean.MainNewsBean;
import com.galtenor.staticslio.bean.OperationPointBean;
import com.galtenor.staticslio.bean.StatBean;
import com.galtenor.staticslio.bean.StatisticBean;
import com.galtenor.staticslio.bean.StayTimeBean;
import com.galtenor.staticslio.bean.StreamBean;
import com.galtenor.staticslio.bean.StreamStayTimeBean;
import com.galtenor.staticslio.config.Config;
import com.galtenor.staticslio.dao.AdvDao;
import com.galtenor.staticslio.util.AdvLog;
import com.galtenor.staticslio.util.DeviceInfo;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the upload lines of statistic records and merges records that share
 * their primary keys.
 */
public final class RecordMerger extends AdvDao {

	public RecordMerger(Context context) {
		super(context);
	}

	/**
	 * Queries the records matching the bean and fills in their upload line.
	 * 
	 * @param bean The bean information.
	 * @return The records, or null if there are none.
	 */
	public final List<StatBean> queryMergedRecords(StatBean bean) {
		
		List<StatBean> data = super.findAll(bean);
		// Null rather than an empty list when the query finds nothing.
		if (data == null || data.size() == 0) {
			return null;
		}

		List<StatBean> resultData = new ArrayList<StatBean>();

		String imsi = DeviceInfo.getImsi(context);
		String mainChId = AdvLog.getConfigValue(context, "MainChId");
		String subChId = AdvLog.getConfigValue(context, "SubChId");
		String versionCode = AdvLog.getConfigValue(context, "VersionCode");

		String imei = AdvLog.getImei();
		String ua = AdvLog.getUa();
		String mnc = AdvLog.getMnc();
		
		int type = bean.getType();
		// Each type casts every record to its own bean class, so a list of another class throws
		// ClassCastException. A type not handled here, other than STATISTIC_TYPE, gives an empty
		// list.
		switch (type) {
		case 3000:
			for (StatBean item : data) {
				OperationPointBean data_bean = (OperationPointBean) item;
				// Fields are joined by "||" with no trailing separator, for example
				// "3000||imsi||main||sub||ver||type||count||lastTime"; a null value is written as
				// "null".
				StringBuffer sb = new StringBuffer();
				sb.append("3000||");
				sb.append(imsi + "||");
				sb.append(mainChId + "||");
				sb.append(subChId + "||");
				sb.append(versionCode + "||");
				sb.append(data_bean.operationPointType + "||");
				sb.append(data_bean.operationPointCount + "||");
				sb.append(data_bean.lastTime);
				data_bean.data = sb.toString();
				resultData.add(item);
			}
			break;
		case 3001:
			for (StatBean item : data) {
				StayTimeBean data_bean = (StayTimeBean) item;
				StringBuffer sb = new StringBuffer();
				sb.append("3001||");
				sb.append(imsi + "||");
				sb.append(mainChId + "||");
				sb.append(subChId + "||");
				sb.append(versionCode + "||");
				sb.append(data_bean.stayTimeType + "||");
				sb.append(data_bean.stayTime + "||");
				sb.append(data_bean.lastTime);
				data_bean.data = sb.toString();
				resultData.add(item);
			}
			break;
		case 4000:
			for (StatBean item : data) {
				MainNewsBean data_bean = (MainNewsBean) item;
				StringBuffer sb = new StringBuffer();
				sb.append("4000||");
				sb.append(imsi + "||");
				sb.append(mainChId + "||");
				sb.append(subChId + "||");
				sb.append(versionCode + "||");
				sb.append(data_bean.actionType + "||");
				sb.append(data_bean.position + "||");
				sb.append(data_bean.newsCount + "||");
				sb.append(data_bean.lastTime);
				data_bean.data = sb.toString();
				resultData.add(item);
			}
			break;
		case 4001:
			for (StatBean item : data) {
				StreamBean data_bean = (StreamBean) item;
				StringBuffer sb = new StringBuffer();
				sb.append("4001||");
				sb.append(imsi + "||");
				sb.append(mainChId + "||");
				sb.append(subChId + "||");
				sb.append(versionCode + "||");
				sb.append(data_bean.actionType + "||");
				sb.append(data_bean.channelId + "||");
				sb.append(data_bean.streamCount + "||");
				sb.append(data_bean.lastTime);
				data_bean.data = sb.toString();
				resultData.add(item);
			}
			break;
		case 4002:
			for (StatBean item : data) {
				StreamStayTimeBean data_bean = (StreamStayTimeBean) item;
				StringBuffer sb = new StringBuffer();
				sb.append("4002||");
				sb.append(imsi + "||");
				sb.append(mainChId + "||");
				sb.append(subChId + "||");
				sb.append(versionCode + "||");
				sb.append(data_bean.channelId + "||");
				sb.append(data_bean.stayTime + "||");
				sb.append(data_bean.lastTime);
				data_bean.data = sb.toString();
				resultData.add(item);
			}
			break;
		default:
			break;
		}

		// Runs after the switch and only for STATISTIC_TYPE, which uses the longer line from
		// buildLogLine.
		if (type == Config.STATISTIC_TYPE) {
			for (StatBean item : data) {
				StatisticBean data_bean = (StatisticBean) item;
				StringBuffer sb = buildLogLine(context, data_bean);
				data_bean.data = sb.toString();
				resultData.add(item);
			}
		}

		return resultData;
	}
	
	/**
	 * Builds the upload line of a general statistic record.
	 * @param context The context.
	 * @param data_bean General statistic.
	 * @return Log string.
	 */
	public static StringBuffer buildLogLine(Context context, StatisticBean data_bean) {
		
		String imsi = DeviceInfo.getImsi(context);
		String mainChId = AdvLog.getConfigValue(context, "MainChId");
		String subChId = AdvLog.getConfigValue(context, "SubChId");
		String versionCode = AdvLog.getConfigValue(context, "VersionCode");

		String imei = AdvLog.getImei();
		String ua = AdvLog.getUa();
		String mnc = AdvLog.getMnc();

		StringBuffer sb = new StringBuffer();
		// The field order is the upload format, so reordering these appends changes what each
		// position means.
		sb.append(Config.STATISTIC_TYPE + "||");
		sb.append(imsi + "||");
		sb.append(mainChId + "||");
		sb.append(subChId + "||");
		sb.append(versionCode + "||");
		sb.append(AdvLog.formatId(data_bean.id) + "||");
		sb.append(data_bean.primaryKey1 + "||");
		sb.append(data_bean.primaryKey2 + "||");
		sb.append(data_bean.primaryKey3 + "||");
		sb.append(data_bean.primaryKey4 + "||");
		sb.append(data_bean.intValue0 + "||");
		sb.append(data_bean.intValue1 + "||");
		sb.append(data_bean.intValue2 + "||");
		sb.append(data_bean.intValue3 + "||");
		sb.append(data_bean.intValue4 + "||");
		sb.append(data_bean.intValue5 + "||");
		sb.append(data_bean.intValue6 + "||");
		sb.append(data_bean.intValue7 + "||");
		sb.append(data_bean.intValue8 + "||");
		sb.append(data_bean.intValue9 + "||");
		sb.append(data_bean.longValue1 + "||");
		sb.append(data_bean.longValue2 + "||");
		sb.append(data_bean.stringValue1 + "||");
		sb.append(data_bean.stringValue2 + "||");
		sb.append(imei + "||");
		sb.append(ua + "||");
		sb.append(mnc + "||");
		sb.append(AdvLog.getLogSuffix(context));
		return sb;
	}

	/**
	 * Updates the record of the bean to the given state.
     *
     * @param bean Statistic need to merge.
     * @param state Set it to new state.
	 * @return The change row.
	 */
	public final  int mergeWithState(StatBean bean, int state) {
		// The state is set only for the duration of updateState and then restored, so the caller's
		// bean keeps its state.
		int oldState = bean.getState();
		bean.setState(state);
		int count = updateState(bean, state, oldState);
		bean.setState(oldState);
		return count;
	}

	/**
	 * Merge all the data of state fromState to toState.
     *
     * @param bean Statistic need to merge.
     * @param fromState The origin state need to merge.
     * @param toState The new state to merge.
	 * @return Whether records of state fromState were merged into records of state toState.
	 */

	public final boolean mergeStates(final StatBean bean, final int fromState, final int toState) {


		final Map<String, String> params = new HashMap<String, String>();
		params.put("mState", String.valueOf(fromState));
		List<StatBean> data1 = findByPrimary(bean, params);
		params.clear();
		params.put("mState", String.valueOf(toState));
		List<StatBean> data2 = findByPrimary(bean, params);
		if ((data1 == null || data1.size() == 0)
				&& (data2 == null || data2.size() == 0)) {
			return false;
		}
		
		// With no records in state fromState there is nothing to move, so the result is false.
		if (data1 == null || data1.size() == 0) {
			return false;
		}
		
		boolean isNeedTryAgainToMerge = false;

		if (data2 == null || data2.size() == 0) {

			for (StatBean data1Bean : data1) {
				List<String> statusData1 = getOtherKeyValues(data1Bean,
						"mState");
				// Stops at the first record with no other key values, leaving later records
				// unprocessed; this branch always returns false.
				if (statusData1 == null || statusData1.size() == 0) {
					return isNeedTryAgainToMerge;
				}
				// The bean is set to toState first, so mergeWithState hands updateState fromState and toState
				// and leaves the bean at toState.
				data1Bean.setState(toState);
				int count = mergeWithState(data1Bean, fromState);
				AdvLog.debug("AdvDataImpl", "mergeDataToDB   updataDBState  count=" + count);
			}
		}

		if (data2 != null && data2.size() != 0) {

			for (StatBean data1Bean : data1) {
				List<String> statusData1 = getOtherKeyValues(data1Bean, "mState");
				if (statusData1.size() == 0) {
					return isNeedTryAgainToMerge;
				}
				for (StatBean data2Bean : data2) {
					List<String> statusData2 = getOtherKeyValues(data2Bean,
							"mState");

					if (statusData2 == null || statusData2.size() == 0) {
						return isNeedTryAgainToMerge;
					} else if (statusData1.size() != statusData2.size()) {
						return isNeedTryAgainToMerge;
					} else {
						boolean stateEquals = true;
						// Compares the other key values by position, ignoring case; any mismatch
						// keeps the pair apart.
						for (int i = 0; i < statusData2.size(); i++) {
							if (!statusData1.get(i).equalsIgnoreCase(
									statusData2.get(i))) {
								stateEquals = false;
							}
						}
						if (stateEquals) {

							// The merged row is written with data2's state. The old state is then
							// restored so that delete targets the fromState row.
							int oldState = data1Bean.getState();
							data1Bean.setState(data2Bean.getState());
							// Adds data2's values into data1Bean itself and returns that same
							// bean.
							StatBean newBean = copyAnnotatedFields(data1Bean, data2Bean);
							update(newBean);
							data1Bean.setState(oldState);
							int effectNum = delete(data1Bean);
							// If the fromState row was not removed, the merge reports false.
							if (effectNum == 0) {
								return isNeedTryAgainToMerge;
							}
							// True tells the caller that a pair was merged; break moves on to the
							// next fromState record.
							isNeedTryAgainToMerge = true;
							break;
						}
					}
				}
			}
		}

		return isNeedTryAgainToMerge;

	}
	
	/**
	 * Merges the column values of the new bean into the old bean.
     *
     * @param oldBean The bean that receives the merged values.
     * @param newBean The bean whose column values are merged.
	 * @return The old bean with the merged values.
	 */
	public static StatBean copyAnnotatedFields(StatBean oldBean, StatBean newBean) {

		try {
			// Only fields declared on the bean's own class are read, not inherited ones.
			Field[] fields = newBean.getClass().getDeclaredFields();
			for (Field f : fields) {
				f.setAccessible(true);
				Column column = f.getAnnotation(Column.class);
				if (column != null) {
					String name = String.valueOf(column.name());
					if (name != null) {
						String value = String.valueOf(f.get(newBean));
						Class<?> type = f.getType();
						// Values rejected by isValidValue are not merged, so the old bean keeps
						// its value for those columns.
						if (AdvLog.isValidValue(value, type)) {
							if (type == int.class) {
								oldBean = setAnnotatedField(oldBean, name,
										Integer.parseInt(value));
							} else if (type == long.class) {
								oldBean = setAnnotatedField(oldBean, name,
										Long.parseLong(value));
							} else if (type == boolean.class) {
								oldBean = setAnnotatedField(oldBean, name,
										Boolean.parseBoolean(value));
							} else {
								oldBean = setAnnotatedField(oldBean, name, value);
							}
						}
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return oldBean;
	}
	
	/**
	 * Set the statistic field by reflection.
     *
     * @param bean Statistic need to set value.
     * @param columnName The field column name.
     * @param newValue The new field value.
	 * @return Modified statistic information depends on newValue and OldValue.
	 */
	private static StatBean setAnnotatedField(StatBean bean, String columnName, Object newValue) {
		try {
			Field[] fields = bean.getClass().getDeclaredFields();
			for (Field field : fields) {
				field.setAccessible(true);
				Column column = field.getAnnotation(Column.class);
				String name = null;
				if (column != null) {
					name = String.valueOf(column.name());
				}
				if (columnName != null && name != null) {
					if (name.equals(columnName)) {
						String oldValue = String.valueOf(field.get(bean));
						// mState is never changed. lastTime and longKey2 take the new value.
						// stringKey1 is appended. Other non-key int and long columns are summed,
						// for example 3 and 4 give 7, and int sums wrap on overflow. Key, boolean
						// and string columns take the new value.
						if (name.equalsIgnoreCase("mState")) {
							// The state column keeps its value.
						} else if (name.equalsIgnoreCase("lastTime")
								|| name.equalsIgnoreCase("longKey2")) {
							// Time columns take the new value instead of a sum
							field.set(bean, Long.valueOf(newValue.toString()));
						} else if(name.equalsIgnoreCase("stringKey1")){
							String resultValue = newValue.toString();
							if(!TextUtils.isEmpty(oldValue)){
								// Old "a" and new "b" give "a,b", capped by truncateValue.
								resultValue = truncateValue(oldValue+","+String.valueOf(resultValue));
							}
							field.set(bean, resultValue);
						}else {
							PrimaryKey primaryKey = field
									.getAnnotation(PrimaryKey.class);
							if (primaryKey == null) {
								if (field.getType() == int.class) {
									int result = Integer.parseInt(oldValue);
									field.set(bean, result
											+ Integer.valueOf(newValue.toString()).intValue());
								} else if (field.getType() == long.class) {
									long result = Long.parseLong(oldValue);
									field.set(bean, result
											+ Long.valueOf(newValue.toString()).longValue());
								} else if (field.getType() == boolean.class) {
									field.set(bean, Boolean.parseBoolean(newValue
											.toString()));
								} else {
									field.set(bean, newValue.toString());
								}
							} else {
								if (field.getType() == int.class) {
									field.set(bean, Integer.valueOf(
											newValue.toString()).intValue());
								} else if (field.getType() == long.class) {
									field.set(bean, Long.valueOf(newValue.toString()).longValue());
								} else if (field.getType() == boolean.class) {
									field.set(bean, Boolean.parseBoolean(newValue
											.toString()));
								} else {
									field.set(bean, newValue.toString());
								}
							}
							return bean;
						}
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return bean;
	}
	
	/**
	 * Shortens a value longer than 8192 characters, first by dropping json
	 * objects and then by cutting at the last ",".
	 */
	private static String truncateValue(String value){
		String result = value;

		if(!TextUtils.isEmpty(value)){		
			// Values of 8192 characters or fewer are returned unchanged.
			if(value.length() > 8192 ){

				result = trimJsonArray(value);		
						
				if(result.length() > 8192 ){

					//Cut string	
					try {	
						if(!result.contains(",")){
							// Without a comma the value can only be cut hard at 8192.
							return result.substring(0, 8192);
						}
						//Intercept to the last ","
						result = result.substring(0, result.lastIndexOf(","));
			
						if(result.length() > 8192 ){
							result = result.substring(0, 8192);
										
							if(result.contains(",")){
								result = result.substring(0, result.lastIndexOf(","));
							}
						}
					} catch (Exception e) {			
						e.printStackTrace();
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Trimming the json array in order to lessen the number of objects in
     * the json array.
	 */
	private static String trimJsonArray(String jsonArrayString){
		if(TextUtils.isEmpty(jsonArrayString)){
			return jsonArrayString;
		}
		if(!jsonArrayString.contains("{") || !jsonArrayString.contains("}")){				
			return jsonArrayString;
		}
		
		String result = jsonArrayString;
		try {
			// Spaces are kept, as string values hold them too.
			result = result.trim();
			
			//Wrap the objects in "[]"
			String jsonString = "[".concat(result).concat("]");
			
			JSONArray jsonArray = null;
			try {
				jsonArray = new JSONArray(jsonString);
			} catch (JSONException e) {			
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			if(jsonArray != null){
				
				int indexStart = 0;
				int countByte = 0;
				//Too much data exceeded length
				int countByteExceed = result.length()- 8192;
				for (int i = jsonArray.length() - 1; i >= 0; i--) {
					
					//Guaranteed not empty
					if(i == 0){
						// The first object is never dropped; if the excess reaches it, the
						// value is kept whole.
						return result;
					}
					
					JSONObject jsonObject = null;
					try {
						jsonObject = jsonArray.getJSONObject(i);
					} catch (JSONException e) {
						return result;
					}
					//Superimposed quantity
					countByte = countByte + jsonObject.toString().length() + 1;
					if(countByte >= countByteExceed){
						indexStart = i;
						break;
					}
				}
				
				//new JSONArray
				JSONArray newJsonArray = new JSONArray();
				for (int i = 0; i < indexStart; i++) {
					JSONObject jsonObject = null;
					try {
						jsonObject = jsonArray.getJSONObject(i);
					} catch (JSONException e) {
						return result;
					}
					newJsonArray.put(jsonObject);
				}
				
				//Trim  begin "[" and end "]"
				String resultArray = newJsonArray.toString();
				// Brackets are removed to return to the stored comma-joined form.
				resultArray = resultArray.substring(1);
				resultArray = resultArray.substring(0, resultArray.length() -1);
				result = resultArray;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}	
						
		return result;
	}
	
	/**
	 * Returns the values of the primary key columns other than the given one.
	 */
	private static List<String> getOtherKeyValues(StatBean bean, String key) {

		// Only fields with both PrimaryKey and Column are read, in declaration order and skipping
		// the given column (ignoring case); a null value becomes "null".
		Field[] fields = bean.getClass().getDeclaredFields();
		List<String> values = new ArrayList<String>();
		StringBuilder primaryKeyName = new StringBuilder();
		for (Field field : fields) {
			field.setAccessible(true);
			PrimaryKey primaryKey = field.getAnnotation(PrimaryKey.class);
			Column column = field.getAnnotation(Column.class);
			if (primaryKey != null && column != null) {
				try {
					if (!column.name().equalsIgnoreCase(key)) {
						String name = String.valueOf(field.get(bean));
						primaryKeyName.append(name);	
						values.add(primaryKeyName.toString());
						primaryKeyName.delete(0, primaryKeyName.length());
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
		return values;
	}

	@Override
	public final List findAll(Object data) {
		// Routing findAll through queryMergedRecords gives callers records with their upload
		// line filled; the argument must be a StatBean.
		return queryMergedRecords((StatBean)data);
	}
}
