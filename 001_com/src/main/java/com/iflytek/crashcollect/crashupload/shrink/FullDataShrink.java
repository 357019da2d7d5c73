package com.iflytek.crashcollect.crashupload.shrink;

import com.iflytek.crashcollect.collectcontrol.CrashInfo;
import com.iflytek.crashcollect.crashdata.CrashEntity;
import com.iflytek.crashcollect.util.Logger2;
import com.iflytek.crashcollect.utils.collection.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

public class FullDataShrink implements ShrinkStrategy {

    private static final String TAG = "c";

    @Override
    public List<CrashInfo> shrink(List<CrashEntity> entities) {
        Logger2.d(TAG, "shrinkDatas");

        // Returns null, not an empty list, for null or empty input. Callers must handle null.
        if (CollectionUtils.isEmpty(entities)) {
            return null;
        }

        List<CrashInfo> result = new ArrayList<CrashInfo>();
        for (CrashEntity entity : entities) {
            // Entries whose JSON fails to parse are skipped, so the result can be shorter than the
            // input.
            CrashInfo crashinfo = CrashInfo.fromJson(entity.getCrashinfo());
            if (crashinfo != null) {
                result.add(crashinfo);
            }
        }
        return result;
    }
}
