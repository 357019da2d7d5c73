/*
 * Parses stored crash records into CrashInfo objects the same way as the full variant, then clears
 * the thread dumps, system logcat, setup steps and operation logs so only the core crash data is
 * uploaded. Null or empty input returns null, and records that fail to parse are skipped.
 */
package com.iflytek.crashcollect.crashupload.shrink;

import com.iflytek.crashcollect.collectcontrol.CrashInfo;
import com.iflytek.crashcollect.crashdata.CrashEntity;
import com.iflytek.crashcollect.i.Logger;
import com.iflytek.crashcollect.util.collection.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

public class LiteDataShrink implements DataShrink {

    @Override
    public List<CrashInfo> shrink(List<CrashEntity> crashEntities) {
        Logger.debug(logTag, "shrinkDatas");
        if (CollectionUtils.isEmpty(crashEntities)) {
            return null;
        }

        List<CrashInfo> crashInfos = new ArrayList<>();

        for (CrashEntity crashEntity : crashEntities) {
            CrashInfo crashInfo = CrashInfo.fromJson(crashEntity.getCrashinfo());
            if (crashInfo != null) {
                // Fields are cleared only after a successful parse, because fromJson can return
                // null.
                crashInfo.setThreadsInfos(null);
                crashInfo.setSystemLogCat(null);
                crashInfo.setCrashSetups(null);
                crashInfo.setOpLogs(null);
                crashInfos.add(crashInfo);
            }
        }
        return crashInfos;
    }

    private static final String logTag = "LiteDataShrink";

}
