/*
 * Plain holder for one row of the control_adv_info table: the Table and Column annotations map
 * each public field to a column, and appId together with statId forms the key. It does not extend
 * StatBean, so it has no next link, state or retry count.
 */
package com.galtenor.staticslio.bean;

import com.galtenor.staticslio.annotation.Column;
import com.galtenor.staticslio.annotation.PrimaryKey;
import com.galtenor.staticslio.annotation.Table;

@Table(name = "control_adv_info")
public class AdvCtrlBean {
    @PrimaryKey(primary = true)
    @Column(name = "appid")
    public int appId;

    @PrimaryKey(primary = true)
    @Column(name = "statId")
    public int statId;

    @Column(name = "behaveFlag")
    public int behaveFlag;

    @Column(name = "uploadCycle")
    public long uploadCycle;

    @Column(name = "validTime")
    public long validTime;

    /**
     * Leaves every field at zero.
     */
    public AdvCtrlBean() {
    }

    public AdvCtrlBean(int appId, int statId, int behaveFlag, long uploadCycle, long validTime) {
        this.appId = appId;
        this.statId = statId;
        this.behaveFlag = behaveFlag;
        this.uploadCycle = uploadCycle;
        this.validTime = validTime;
    }

    @Override
    public String toString() {
        return "AdvCtrlBean{" +
                "appId=" + appId +
                ", statId=" + statId +
                ", behaveFlag=" + behaveFlag +
                ", uploadCycle=" + uploadCycle +
                ", validTime=" + validTime +
                '}';
    }
}
