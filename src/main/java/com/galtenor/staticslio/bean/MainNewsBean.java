/*
 * StatBean for main_news_info rows, keyed by appId, state, actionType and position, with newsCount
 * and lastTime as the other mapped columns. next, dataOption, reTryCount and the public data
 * string carry no Column and are not mapped: next links beans into a chain, dataOption starts at 3
 * until resetDataOption sets it to 0, and getType always returns 4000.
 */
package com.galtenor.staticslio.bean;

import com.galtenor.staticslio.annotation.Column;
import com.galtenor.staticslio.annotation.PrimaryKey;
import com.galtenor.staticslio.annotation.Table;

@Table(name = "main_news_info")
public final class MainNewsBean extends StatBean {

    @Column(name = "appid")
    @PrimaryKey(primary = true)
    private int appId;

    /**
     * State is part of the key, so the same appId, actionType and position can hold one row per
     * state.
     */
    @Column(name = "mState")
    @PrimaryKey(primary = true)
    private int state;

    @Column(name = "actionType")
    @PrimaryKey(primary = true)
    public int actionType;

    @Column(name = "position")
    @PrimaryKey(primary = true)
    public int position;

    @Column(name = "newsCount")
    public int newsCount;

    @Column(name = "lastTime")
    public long lastTime;

    private StatBean next = null;
    private int dataOption = 3;
    private int reTryCount = 0;


    public MainNewsBean() {
    }

    @Override
    public final int getAppId() {
        return appId;
    }

    @Override
    public final void setLastTime(long lastTime) {
        this.lastTime = lastTime;
    }

    public String data;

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
    public final int getType() {
        return 4000;
    }
}
