package com.iflytek.crashcollect.crashupload.shrink;

import com.iflytek.crashcollect.collectcontrol.CrashInfo;
import com.iflytek.crashcollect.crashdata.CrashEntity;
import com.iflytek.crashcollect.util.Logger2;
import com.iflytek.crashcollect.utils.collection.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

public class LiteDataShrink implements ShrinkStrategy {

    @Override
    public List<CrashInfo> shrink(List<CrashEntity> entities) {
        Logger2.d("LiteDataShrink", "shrinkDatas");

        // Returns null for null or empty input, like FullDataShrink.
        if (CollectionUtils.isEmpty(entities)) {
            return null;
        }

        List<CrashInfo> result = new ArrayList<CrashInfo>();
        for (CrashEntity entity : entities) {
            CrashInfo crashinfo = CrashInfo.fromJson(entity.getCrashinfo());
            if (crashinfo != null) {
                // Parsing matches FullDataShrink. Threads, logcat, setups and op logs are then
                // cleared, and all other fields are kept.
                crashinfo.setThreadsInfos(null);
                crashinfo.setSystemLogCat(null);
                crashinfo.setCrashSetups(null);
                crashinfo.setOpLogs(null);
                result.add(crashinfo);
            }
        }
        return result;
    }
}
