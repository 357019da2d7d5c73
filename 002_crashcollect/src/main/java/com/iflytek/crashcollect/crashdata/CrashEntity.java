/*
 * Row model for the t_crash_entity table, mapped field by field through the Table, Id and Column
 * annotations. CrashDataManagerImpl creates one row per distinct crash-stack hash and updates its
 * count on repeats.
 */
package com.iflytek.crashcollect.crashdata;

import com.iflytek.xorm.annotation.Column;
import com.iflytek.xorm.annotation.Id;
import com.iflytek.xorm.annotation.Table;

/**
 * 数据库对象类型，对应t_crash_entity表
 */
@Table(name = "t_crash_entity")
public class CrashEntity {
    /**
     * CrashEntity初始状态
     */
    public static final int STATE_CREATE = 0;
    /**
     * CrashEntity正在上传的状态
     */
    public static final int STATE_UPLOADING = 1;
    /**
     * CrashEntity上传成功的状态
     */
    public static final int STATE_UPLOADED = 2;
    /**
     * Primary key that delete and deleteByIds match on; it is 0 on a freshly constructed entity.
     */
    @Id
    @Column(name = "id")
    private int id;
    /**
     * JSON of the first CrashInfo stored for this stack; repeats do not replace it.
     */
    @Column(name = "crashinfo")
    private String crashinfo;
    /**
     * Holds one of the STATE_ constants; saveOrUpdate sets STATE_CREATE on insert.
     */
    @Column(name = "state")
    private int state;
    /**
     * String hashCode of the crash stack, used as the lookup key for merging repeats.
     */
    @Column(name = "hashcode")
    private int hashcode;
    /**
     * Number of imported occurrences, starting at 1.
     */
    @Column(name = "count")
    private int count;
    /**
     * Epoch milliseconds parsed from the first crash's time, or the import time when parsing
     * fails.
     */
    @Column(name = "createtime")
    private long createtime;

    /**
     * @return id
     */
    public int getId() {
        return id;
    }

    /**
     * 设置id;
     */
    public void setId(int id) {
        this.id = id;
    }

    /**
     * @return crashinfo
     */
    public String getCrashinfo() {
        return crashinfo;
    }

    /**
     * 设置 crashinfo;
     */
    public void setCrashinfo(String crashinfo) {
        this.crashinfo = crashinfo;
    }

    /**
     * @return state
     */
    public int getState() {
        return state;
    }

    /**
     * 设置 state;
     */
    public void setState(int state) {
        this.state = state;
    }

    /**
     * @return hashcode
     */
    public int getHashcode() {
        return hashcode;
    }

    /**
     * 设置 hashcode;
     */
    public void setHashcode(int hashcode) {
        this.hashcode = hashcode;
    }

    /**
     * @return count
     */
    public int getCount() {
        return count;
    }

    /**
     * 设置 count;
     */
    public void setCount(int count) {
        this.count = count;
    }

    /**
     * @return createtime
     */
    public long getCreatetime() {
        return createtime;
    }

    /**
     * 设置 createtime;
     */
    public void setCreatetime(long createtime) {
        this.createtime = createtime;
    }

}
