/*
 * StatBean for stay_time_info rows, keyed by appId, state and stayTimeType, with stayTime and
 * lastTime as mapped values. data, dataOption, reTryCount and next carry no Column and are not
 * mapped: next chains beans, dataOption starts at 3 until resetDataOption sets it to 0, and
 * getType always returns 3001.
 */
package com.galtenor.staticslio.bean;

import com.galtenor.staticslio.annotation.Column;
import com.galtenor.staticslio.annotation.PrimaryKey;
import com.galtenor.staticslio.annotation.Table;

@Table(name = "stay_time_info")
public final class StayTimeBean extends StatBean {
    @PrimaryKey(primary = true)
    @Column(name = "appid")
    private int appId;

    /**
     * State is part of the key, so one appId and stayTimeType can hold a separate row for each
     * state.
     */
    @PrimaryKey(primary = true)
    @Column(name = "mState")
    private int state;

    @Column(name = "lastTime")
    public long lastTime;

    @PrimaryKey(primary = true)
    @Column(name = "stayTimeType")
    public int stayTimeType;

    @Column(name = "stayTime")
    public long stayTime;

    public String data;
    private int dataOption = 3;
    private int reTryCount = 0;
    private StatBean next = null;

    public StayTimeBean() {
    }

    @Override
    public final int getAppId() {
        return appId;
    }

    @Override
    public final int getDataOption() {
        return dataOption;
    }

    @Override
    public final void resetDataOption() {
        dataOption = 0;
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
        return reTryCount;
    }

    @Override
    public final void setReTryCount(int reTryCount) {
        this.reTryCount = reTryCount;
    }

    @Override
    public final StatBean getNext() {
        return next;
    }

    @Override
    public final void setNext(StatBean next) {
        this.next = next;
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
    public final void setLastTime(long lastTime) {
        this.lastTime = lastTime;
    }

    @Override
    public final String toString() {
        // The output includes next, so every bean chained after this one is printed as well.
        return "StayTimeBean{" +
                "appId=" + appId +
                ", mState=" + state +
                ", lastTime=" + lastTime +
                ", type=" + stayTimeType +
                ", stayTime=" + stayTime +
                ", mDataOption=" + dataOption +
                ", mReTryCount=" + reTryCount +
                ", mNext=" + next +
                ", mData='" + data + '\'' +
                '}';
    }

    @Override
    public final int getType() {
        return 3001;
    }
}
