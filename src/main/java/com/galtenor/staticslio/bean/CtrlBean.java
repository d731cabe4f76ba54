/*
 * Plain value holder for one control entry, filled through its single constructor; it keeps timing
 * values, network, funId and priority, and is not a StatBean.
 */
package com.galtenor.staticslio.bean;

public class CtrlBean {
    public int priority = 0;
    public long validTime;
    public long startTime;
    public long intervalTime;
    public String bn;
    //更新时间
    public String updateTime;
    public int funId;
    public int network;

    /**
     * Argument order differs from field order: startTime comes sixth, after funId, and priority
     * comes last.
     */
    public CtrlBean(long validTime, long intervalTime, String bn, String updateTime, int funId, long startTime, int network, int priority) {
        this.validTime = validTime;
        this.startTime = startTime;
        this.intervalTime = intervalTime;
        this.bn = bn;
        this.updateTime = updateTime;
        this.funId = funId;
        this.network = network;
        this.priority = priority;
    }


    @Override
    public String toString() {
        // Labels each value with an m-prefixed name that differs from the field name.
        return "CtrlBean [mFunID=" + funId + ", mStartTime=" + startTime + ", mValidTime=" + validTime + ", mIntervalTime=" + intervalTime + ", mNetWork=" + network + ", mBn=" + bn + ", mUpdateTime=" + updateTime + ", mPriority=" + priority + "]";
    }
}
