/*
 * Contract for storing crash reports. Crashes are added, stored records are read back (all of
 * them, the most recent ones, or just a count), records are deleted singly, in bulk or by id, and
 * checkCache moves crash data cached as files into the crash database.
 */
package com.iflytek.crashcollect.crashdata;

import com.iflytek.crashcollect.collectcontrol.CrashInfo;

import java.util.List;

public interface CrashDataManager {
    /**
     * 增加一条崩溃信息
     *
     * @param crashInfo
     */
    public void addCrash(CrashInfo crashInfo);

    /**
     * @return 已有的全部的CRASH信息
     */
    public List<CrashEntity> getAllCrashs();

    /**
     * @param count 获取最近的的count条crash信息，如果小于等于零，则返回10条。
     */
    public List<CrashEntity> getCrash(int count);

    /**
     * 获取crash信息总数
     */
    public int getCrashCnt();

    /**
     * 删除crashEntity代表的crash对象；
     */
    public void delete(CrashEntity crashEntity);

    /**
     * 删除列表crashEntities中的所有crash对象；
     */
    public void delete(List<CrashEntity> crashEntities);

    /**
     * 删除id在ids中的crash对象；
     */
    public void deleteByIds(int[] ids);

    /**
     * 读取缓存目录下面的缓存数据，保存到崩溃信息数据库，并删除已读取的缓存文件
     */
    public void checkCache();

}
