package com.galtenor.staticslio;

import android.content.Context;

import com.galtenor.staticslio.annotation.Column;
import com.galtenor.staticslio.annotation.PrimaryKey;
import com.galtenor.staticslio.bean.StatBean;
import com.galtenor.staticslio.storage.RecordMerger;
import com.galtenor.staticslio.util.AdvLog;
import com.galtenor.staticslio.util.DeviceInfo;

import java.lang.reflect.Field;
import java.util.Map;

public final class StatisticsManager2 {
    private static StatisticsManager2 instance;
    DataManager dataManager; // 通过 DataManager 进行任务调度处理
    RecordMerger store;
    private Context context;
    private String processName; // 进程名称

    private StatisticsManager2(Context context) {
        this.context = context;
        dataManager = DataManager.getInstance(this.context);
        processName = DeviceInfo.getProcessName(this.context);
        store = new RecordMerger(this.context);
    }

    /**
     * Returns null until first called with a non-null context. Once created, later context
     * arguments are ignored.
     */
    public static synchronized StatisticsManager2 getInstance(Context context) {
        if (instance == null) {
            if (context != null) {
                instance = new StatisticsManager2(context);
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
        dataManager.submit(dataManager.new Task() {
            @Override
            protected final void run() {
                AdvLog.debug("AdvStatisticsManager", "setBean: " + bean.getType() + "  " + bean.getAppId());
                AdvLog.debug("AdvStatisticsManager", "checkBeanValue(bean)>>>" + checkBeanValue(bean) + "checkConformControl(bean)>>>" + checkConformControl(bean));


                // 检查数据字段是否有值，且符合控制表
                if (checkBeanValue(bean) && checkConformControl(bean)) {
                    // 查询数据库中已有的记录
                    StatBean oldStatBean = (StatBean) store.query(bean);
                    // An existing record counts only if one of its non-key columns holds a value.
                    if (checkBeanValue(oldStatBean)) {
                        // 已存在记录：合并后写回
                        AdvLog.debug("AdvStatisticsManager", "AdvStatisticsManager setBean  checkBeanValue: true");
                        StatBean mergeBean = RecordMerger.copyAnnotatedFields(oldStatBean, bean);
                        store.saveMerged(mergeBean);
                    } else {
                        AdvLog.debug("AdvStatisticsManager", "AdvStatisticsManager setBean checkBeanValue: false");
                        // 不存在：记录当前时间后直接写入数据库
                        bean.setLastTime(System.currentTimeMillis());
                        store.queryMergedRecords(bean);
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


    static boolean checkBeanValue(StatBean bean) {

        // 任一非主键列有值即返回 true
        Field[] declaredFields = bean.getClass().getDeclaredFields();
        for (Field declaredField : declaredFields) {
            declaredField.setAccessible(true);
            Column column = declaredField.getAnnotation(Column.class);
            PrimaryKey primaryKey = declaredField.getAnnotation(PrimaryKey.class);
            if (column != null && primaryKey == null) {
                try {
                    Object o = declaredField.get(bean);
                    String s = String.valueOf(o);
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
