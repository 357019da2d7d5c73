package com.iflytek.crashcollect.crashdata;

import com.iflytek.xorm.annotation.Column;
import com.iflytek.xorm.annotation.Id;
import com.iflytek.xorm.annotation.Table;

/**
 * 存储异常信息
 */
@Table(name = "t_crash_entity")
public class CrashEntity {

    /**
     * Upload states. A new row always starts at STATE_CREATE.
     */
    public static final int STATE_CREATE = 0;
    public static final int STATE_UPLOADING = 1;
    public static final int STATE_UPLOADED = 2;

    @Id
    @Column(name="id")
    private int id;

    @Column(name="crashinfo")
    private String crashInfo;

    @Column(name="state")
    private int state;

    /**
     * Hash of the crash stack, used to find an existing row for the same crash.
     */
    @Column(name="hashcode")
    private int hashcode;

    /**
     * Number of times this crash was seen, starting at 1.
     */
    @Column(name="count")
    private int count;

    /**
     * Milliseconds. Clearing by age compares against this value.
     */
    @Column(name="createtime")
    private long createtime;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getCrashinfo() {
        return crashInfo;
    }

    public void setCrashinfo(String crashinfo) {
        this.crashInfo = crashinfo;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getHashcode() {
        return hashcode;
    }

    public void setHashcode(int hashcode) {
        this.hashcode = hashcode;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public long getCreatetime() {
        return createtime;
    }

    public void setCreatetime(long createtime) {
        this.createtime = createtime;
    }


}
