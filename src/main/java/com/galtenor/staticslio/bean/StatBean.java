/*
 * Abstract base for every statistics bean: subclasses supply a type, a data string, state, retry
 * count, data option and a next link that chains beans into a singly linked list. canUpload
 * returns false here, so only subclasses that override it can report a bean as uploadable.
 */
package com.galtenor.staticslio.bean;

/**
 * 统计数据实体抽象类，所有具体数据实例都以此类为根类，提供最基本的属性
 */
public abstract class StatBean {

    public boolean dirty = false;

    /**
     * Read only by getAppId here; subclasses with their own appId field override getAppId.
     */
    private int appId;

    /**
     * 获取数据类型
     *
     * @return 数据类型
     */
    abstract public int getType();

    /**
     * 获取数据来源的统计id
     *
     * @return 来源统计ID
     */
    public int getAppId() {
        return appId;
    }

    public abstract void setNext(StatBean bean);

    public abstract StatBean getNext();

    public abstract String getData();

    public abstract void setData(String data);

    public abstract void setState(int state);

    public abstract int getState();

    /**
     * 设置数据最后一次写入时间
     */
    public abstract void setLastTime(long time);

    /**
     * 获取上传重试次数
     *
     * @return 上传重试次数
     */
    public abstract int getReTryCount();

    public abstract void setReTryCount(int count);

    /**
     * 返回数据库操作option
     *
     * @return 返回对应的option
     */
    public abstract int getDataOption();

    public abstract void resetDataOption();

    /**
     * 自查这个bean是否可以满足上传标准, 可以返回true, 否则返回false
     */
    public boolean canUpload() {
        return false;
    }
}
