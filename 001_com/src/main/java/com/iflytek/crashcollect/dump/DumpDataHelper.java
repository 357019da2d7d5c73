/*
 * Static entry point that forwards dump save, read and delete calls to one shared DumpDataManager
 * held in a static field. setManager must run first: until then save and delete do nothing and
 * getDumpEntities logs and returns null. The Context arguments are accepted but not used by any of
 * these methods.
 */
package com.iflytek.crashcollect.dump;

import android.content.Context;

import com.iflytek.crashcollect.collectcontrol.CrashInfo;
import com.iflytek.crashcollect.i.Logger;

import java.util.List;

public class DumpDataHelper {

    private static DumpDataManager manager;

    public static void setManager(DumpDataManager m) {
        manager = m;
    }

    /**
     * 保存dump
     */
    public static void saveDump(Context context, CrashInfo crashInfo, String filename) {
        if (manager != null) {
            manager.save(crashInfo, filename);
        }
    }

    /**
     * 读取所有的dump数据
     *
     * @return dump列表,未初始化完成或manager为空时返回null
     */
    public static List<DumpEntity> getDumpEntities(Context context) {
        if (manager != null) {
            return manager.getDumpEntities();
        }
        Logger.info("DumpDataHelper", "getDumpEntities | dumpDataManager is null");
        return null;
    }

    /**
     * 删除dump
     *
     * @param entities 待删除的dump列表
     */
    public static void deleteDumpEntities(Context context, List<DumpEntity> entities) {
        if (manager != null) {
            manager.delete(entities);
        }
    }
}
