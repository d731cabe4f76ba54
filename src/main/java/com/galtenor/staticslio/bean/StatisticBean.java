/*
 * Generic statistics row for statistics_table_info, keyed by id, state and four priKey columns,
 * with ten int, two long and two string value columns. Like the other StatBean classes it keeps
 * data, dataOption (3 until reset to 0), reTryCount and the next link outside the column mapping.
 * Its type comes from Config.STATISTIC_TYPE, and canUpload decides eligibility from id and
 * primaryKey1.
 */
package com.galtenor.staticslio.bean;

import com.galtenor.staticslio.annotation.Column;
import com.galtenor.staticslio.annotation.PrimaryKey;
import com.galtenor.staticslio.annotation.Table;
import com.galtenor.staticslio.config.Config;

@Table(name = "statistics_table_info")
public final class StatisticBean extends StatBean {

    @Column(name = "id")
    @PrimaryKey(primary = true)
    public int id; //数据ID

    /**
     * State is part of the key, so the same id and priKey values can hold one row per state.
     */
    @Column(name = "mState")
    @PrimaryKey(primary = true)
    private int state;

    @Column(name = "priKey1")
    @PrimaryKey(primary = true)
    public int primaryKey1; //主键1

    @Column(name = "priKey2")
    @PrimaryKey(primary = true)
    public int primaryKey2; //主键2

    @Column(name = "priKey3")
    @PrimaryKey(primary = true)
    public int primaryKey3; //主键3

    @Column(name = "priKey4")
    @PrimaryKey(primary = true)
    public int primaryKey4; //主键4

    /**
     * intKey0 to intKey9, the two long keys and the two string keys are plain value columns, not
     * part of the key.
     */
    @Column(name = "intKey0")
    public int intValue0;

    @Column(name = "intKey1")
    public int intValue1;

    @Column(name = "intKey2")
    public int intValue2;

    @Column(name = "intKey3")
    public int intValue3;

    @Column(name = "intKey4")
    public int intValue4;

    @Column(name = "intKey5")
    public int intValue5;

    @Column(name = "intKey6")
    public int intValue6;

    @Column(name = "intKey7")
    public int intValue7;

    @Column(name = "intKey8")
    public int intValue8;

    @Column(name = "intKey9")
    public int intValue9;

    @Column(name = "longKey1")
    public long longValue1;

    @Column(name = "longKey2")
    public long longValue2;

    @Column(name = "stringKey1")
    public String stringValue1;

    @Column(name = "stringKey2")
    public String stringValue2;

    public String data;
    private int dataOption = 3;
    private int reTryCount = 0;
    private StatBean next = null;
    /**
     * This class's own appId, separate from the private field in StatBean; getAppId below returns
     * this one.
     */
    private int appId;

    public StatisticBean() {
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
        // Does nothing; this bean has no lastTime column.
        return;
    }

    @Override
    public final int getAppId() {
        return appId;
    }

    @Override
    public final String toString() {
        // The output includes next, so printing a bean also prints each bean chained after it.
        return "StatisticBean{" +
                "id=" + id +
                ", mState=" + state +
                ", priKey1=" + primaryKey1 +
                ", priKey2=" + primaryKey2 +
                ", priKey3=" + primaryKey3 +
                ", priKey4=" + primaryKey4 +
                ", intKey0=" + intValue0 +
                ", intKey1=" + intValue1 +
                ", intKey2=" + intValue2 +
                ", intKey3=" + intValue3 +
                ", intKey4=" + intValue4 +
                ", intKey5=" + intValue5 +
                ", intKey6=" + intValue6 +
                ", intKey7=" + intValue7 +
                ", intKey8=" + intValue8 +
                ", intKey9=" + intValue9 +
                ", longKey1=" + longValue1 +
                ", longKey2=" + longValue2 +
                ", stringKey1='" + stringValue1 + '\'' +
                ", stringKey2='" + stringValue2 + '\'' +
                ", mDataOption=" + dataOption +
                ", mReTryCount=" + reTryCount +
                ", mNext=" + next +
                ", mData='" + data + '\'' +
                ", appId=" + appId +
                '}';
    }

    @Override
    public final int getType() {
        // Unlike the other beans, the type is the shared constant Config.STATISTIC_TYPE rather
        // than a literal.
        return Config.STATISTIC_TYPE;
    }

    @Override
    public final boolean canUpload() {
        // Only the top two bits of id may be set: 0x40000000 masks to 0 and goes on, while 5 or
        // 0x40000001 masks to nonzero and returns false.
        if((id & 0x3fffffff) != 0) return false;
        // Among ids that pass the mask, primaryKey1 must be at least 1000: 999 returns false and
        // 1000 returns true.
        return primaryKey1 >= 1000;
    }
}
