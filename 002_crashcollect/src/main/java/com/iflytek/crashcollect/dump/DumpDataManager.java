/*
 * Contract for recording a crash's dump file, listing stored dump records and deleting them.
 */
package com.iflytek.crashcollect.dump;

import com.iflytek.crashcollect.collectcontrol.CrashInfo;

import java.util.List;

public interface DumpDataManager {

    void save(CrashInfo crashInfo, String filepath);

    List<DumpEntity> getDumpEntities();

    void delete(List<DumpEntity> dumpEntities);

}
