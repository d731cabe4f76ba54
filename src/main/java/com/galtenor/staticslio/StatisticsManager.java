/*
 * Entry point of the statistics library, a singleton created from the first non-null context. It
 * keeps the report settings and runs two flows. In the first, upLoadBasicInfoStaticData builds a
 * JSON report, and sendReport posts it on the DataManager thread, rescheduling itself after a
 * failure until its tries run out. In the second, save filters a StatBean, checks it against the
 * freshly loaded control rules, and either merges it into the stored record or inserts it through
 * RecordMerger. setBasicDataUrl and setCheckPeriod must be called before uploading, or posts fail
 * or are never retried.
 */
package com.galtenor.staticslio;

import android.content.Context;
import android.content.SharedPreferences;

import com.galtenor.staticslio.annotation.Column;
import com.galtenor.staticslio.annotation.PrimaryKey;
import com.galtenor.staticslio.bean.StatBean;
import com.galtenor.staticslio.storage.RecordMerger;
import com.galtenor.staticslio.util.AdvLog;
import com.galtenor.staticslio.util.DeviceInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public final class StatisticsManager {
    /**
     * Created once by getInstance. AdvLog also reaches it through getInstance(null).
     */
    private static StatisticsManager instance;
    DataManager dataManager; // 通过 DataManager 进行任务调度处理
    RecordMerger store;
    private Context context;
    private String processName; // 进程名称
    /**
     * These three are static and set only by initBasicInfo. If it is never called, packageName and
     * channel stay null and newUser stays 0.
     */
    private static String packageName;
    private static String channel;
    private static int newUser;
    private int productId;
    /**
     * Insertion-ordered, so the report's common object lists keys in the order they were first
     * put. A second put of the same key replaces its value in place.
     */
    private final Map<String, Object> commonInfo = new LinkedHashMap<>();
    private String basicDataUrl;
    /**
     * Zero until set. At zero the elapsed-time test in the report passes only if the clock has
     * gone back before firstStart.
     */
    private long newUserValidTime;
    /**
     * Both are zero until setCheckPeriod is called, and with checkTimes at zero a failed report is
     * not retried.
     */
    private long checkPeriod;
    private int checkTimes;
    /**
     * Milliseconds since the epoch at the first construction on this install, read back from
     * preferences on later starts.
     */
    private final long firstStart;

    private StatisticsManager(Context context) {
        this.context = context;
        dataManager = DataManager.getInstance(this.context);
        processName = DeviceInfo.getProcessName(this.context);
        store = new RecordMerger(this.context);
        // The library's first start is kept, so that the install counts as new for a while.
        SharedPreferences preferences = context.getSharedPreferences("staticslio", Context.MODE_PRIVATE);
        if (!preferences.contains("firstStart")) {
            // apply writes to disk later, but the in-memory preferences change at once, so the
            // getLong below already sees the new value.
            preferences.edit().putLong("firstStart", System.currentTimeMillis()).apply();
        }
        firstStart = preferences.getLong("firstStart", System.currentTimeMillis());
    }

    /**
     * Sets the provider's authority and keeps the package, channel and new-user flag for the
     * report.
     */
    public static void initBasicInfo(String packageName, String authority, String channel, int newUser) {
        StaticDataContentProvider.AUTHORITY = authority;
        StatisticsManager.packageName = packageName;
        StatisticsManager.channel = channel;
        StatisticsManager.newUser = newUser;
    }

    public final void setProductId(int productId) {
        this.productId = productId;
    }

    public final void putExtra_common_info(String key, String value) {
        commonInfo.put(key, value);
    }

    public final void putExtra_common_info(String key, int value) {
        commonInfo.put(key, value);
    }

    public final String getCommonInfo(String key) {
        Object value = commonInfo.get(key);
        // Ints come back as decimal text, so 42 gives "42". An absent key gives null.
        return value == null ? null : String.valueOf(value);
    }

    public final Context getContext() {
        return context;
    }

    public final void setBasicDataUrl(String url) {
        this.basicDataUrl = url;
    }

    /**
     * The install counts as new for this long after the library's first start.
     */
    public final void setNewUserValidTime(long millis) {
        this.newUserValidTime = millis;
    }

    /**
     * A report that fails to send is tried again after period ms, at most times more times.
     */
    public final void setCheckPeriod(long period, int times) {
        this.checkPeriod = period;
        this.checkTimes = times;
    }

    public final void enableLog(boolean on) {
        AdvLog.enabled = on;
    }

    public final void saveToFile(boolean on) {
        // null turns file output off. Output of any kind still depends on enableLog.
        AdvLog.logFile = on ? new java.io.File(context.getFilesDir(), "staticslio.log") : null;
    }

    /**
     * Sends the basic and new-user info, with the common info, to the basic data URL as JSON, off
     * the main thread.
     */
    public final void upLoadBasicInfoStaticData(String funId, String channel, boolean flag, String subChannel,
                                                boolean isNewUser) {
        JSONObject report = new JSONObject();
        try {
            report.put("productId", productId);
            report.put("packageName", packageName);
            report.put("basicChannel", StatisticsManager.channel);
            report.put("funId", funId);
            report.put("channel", channel);
            report.put("flag", flag);
            report.put("subChannel", subChannel);
            // The report counts as new if the caller says so, if initBasicInfo passed 1, or if
            // less than newUserValidTime ms have passed since firstStart. For example, with a
            // valid time of 86400000, a report 3600000 ms after the first start is new.
            report.put("newUser", isNewUser || newUser == 1
                    || System.currentTimeMillis() - firstStart < newUserValidTime);
            report.put("common", new JSONObject(commonInfo));
        } catch (JSONException e) {
            AdvLog.error(e);
            // A JSON failure drops the report, and nothing is sent.
            return;
        }
        // The first post is scheduled with no delay on the DataManager thread. This method returns
        // before it runs.
        sendReport(report.toString(), checkTimes, 0);
    }

    /**
     * Each attempt is a separate DataManager task, and on failure that task schedules the next
     * attempt with triesLeft one lower. Attempts therefore never overlap, and triesLeft 2 gives at
     * most three posts.
     */
    private void sendReport(final String body, final int triesLeft, long delay) {
        dataManager.submit(dataManager.new Task() {
            @Override
            protected final void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(basicDataUrl).openConnection();
                    // The 15 s limits on connecting and reading bound how long one stuck post can
                    // hold the single DataManager thread, which every other library task shares.
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(15000);
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                    // A fixed length also keeps the connection from sending a failed post again by itself.
                    connection.setFixedLengthStreamingMode(bytes.length);
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(bytes);
                    }
                    // getResponseCode can throw IOException, which skips straight to the retry
                    // check below.
                    int code = connection.getResponseCode();
                    // Codes below 400 are read from the input stream and the others from the error
                    // stream. The error stream may be null, which reads as "".
                    AdvLog.log("upLoadBasicInfoStaticData: " + code + " " + readAll(code < 400
                            ? connection.getInputStream() : connection.getErrorStream()));
                    // Only 200 counts as delivered. Any other code, such as 201 or 500, falls
                    // through to a retry.
                    if (code == HttpURLConnection.HTTP_OK) {
                        return;
                    }
                } catch (IOException e) {
                    AdvLog.error(e);
                }
                // Reached after any non-200 code or an IOException, and at 0 tries left the report
                // is dropped. A RuntimeException skips this point: DataManager logs it and there
                // is no retry.
                if (triesLeft > 0) {
                    // The next try is a new task due after checkPeriod ms, so other queued tasks
                    // can run in between.
                    sendReport(body, triesLeft - 1, checkPeriod);
                }
            }
        }, delay);
    }

    /**
     * Reads the whole stream as UTF-8 text and closes it. A null stream gives "".
     */
    private static String readAll(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int n; (n = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return bytes.toString("UTF-8");
    }

    /**
     * Returns null until first called with a non-null context. Once created, later context
     * arguments are ignored.
     */
    public static synchronized StatisticsManager getInstance(Context context) {
        if (instance == null) {
            if (context != null) {
                instance = new StatisticsManager(context);
            }
        }
        return instance;
    }

    /**
     * Null beans, beans while dataManager is null, and dirty beans are dropped. Other beans are
     * checked and stored inside a DataManager task.
     */
    public final void save(StatBean bean) {
        // 过滤
        if (bean == null || dataManager == null) {
            return;
        }
        if (bean.dirty) {
            AdvLog.log("forbid " + bean);
            return;
        }
        // Everything after the null and dirty checks runs on the DataManager thread, so it sees
        // the control map that was reloaded just before this task.
        dataManager.submit(dataManager.new Task() {
            @Override
            protected final void run() {
                AdvLog.debug("AdvStatisticsManager", "setBean: " + bean.getType() + "  " + bean.getAppId());
                AdvLog.debug("AdvStatisticsManager", "checkBeanValue(bean)>>>" + checkBeanValue(bean) + "checkConformControl(bean)>>>" + checkConformControl(bean));


                // 检查数据字段是否有值，且符合控制表
                if (checkBeanValue(bean) && checkConformControl(bean)) {
                    // 查询数据库中已有的记录
                    StatBean oldStatBean = (StatBean) store.find(bean);
                    // An existing record counts only if one of its non-key columns holds a value.
                    if (checkBeanValue(oldStatBean)) {
                        // 已存在记录：合并后写回
                        AdvLog.debug("AdvStatisticsManager", "AdvStatisticsManager setBean  checkBeanValue: true");
                        // copyAnnotatedFields builds the record to write from the stored one and
                        // the new bean, and update writes it back over the existing record.
                        StatBean mergeBean = RecordMerger.copyAnnotatedFields(oldStatBean, bean);
                        store.update(mergeBean);
                    } else {
                        AdvLog.debug("AdvStatisticsManager", "AdvStatisticsManager setBean checkBeanValue: false");
                        // 不存在：记录当前时间后直接写入数据库
                        bean.setLastTime(System.currentTimeMillis());
                        // Only a new record is stamped with the current time before insertion. A
                        // merged one keeps whatever copyAnnotatedFields gives it.
                        store.insert(bean);
                    }
                }

            }
        });

    }


    /**
     * True only when a control map exists and has at least one entry.
     */
    public final boolean hasControlRules() {
        return dataManager != null && dataManager.controlMap != null && dataManager.controlMap.size() != 0;
    }


    /**
     * Static and package-visible, and save uses it on both the new bean and the stored one. Only
     * fields declared on the bean's own class are seen, not inherited ones. For example, a bean
     * whose only non-key column is a count of 0 returns false.
     */
    static boolean checkBeanValue(StatBean bean) {

        // 任一非主键列有值即返回 true
        Field[] declaredFields = bean.getClass().getDeclaredFields();
        for (Field declaredField : declaredFields) {
            // setAccessible lets private fields be read. Without it, get would throw
            // IllegalAccessException, and the catch would skip that field.
            declaredField.setAccessible(true);
            Column column = declaredField.getAnnotation(Column.class);
            PrimaryKey primaryKey = declaredField.getAnnotation(PrimaryKey.class);
            if (column != null && primaryKey == null) {
                try {
                    Object o = declaredField.get(bean);
                    String s = String.valueOf(o);
                    // The empty values are the texts "null", "0" and "false". A float 0.0 prints
                    // as "0.0", so it counts as set.
                    if (s == null || s.equals("null") || s.equals("0") || s.equals("false")) {
                        continue;
                    }
                    return true;

                } catch (Exception e) {
                    e.printStackTrace();
                    continue;
                }
            }
        }
        return false;


    }


    /**
     * 控制表中是否存在该 bean 的 "类型,appId" 键
     */
    private boolean checkConformControl(StatBean bean) {
        Map controlMap = dataManager.controlMap;
        AdvLog.debug("AdvStatisticsManager", "checkConformControl:" + (bean.getType() + "," + bean.getAppId()));
        // The key is type and appId joined by a comma, so type 3 and appId 42 give "3,42". A null
        // map rejects every bean.
        return controlMap != null && controlMap.containsKey((bean.getType() + "," + bean.getAppId()));


    }


}
