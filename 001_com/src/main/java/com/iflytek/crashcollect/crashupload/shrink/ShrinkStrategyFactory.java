/*
 * Chooses how much crash data to keep for upload, based on the user strategy for the current
 * network type. It picks full shrinking when that strategy is UPLOAD_FULL or UPLOAD_EXTEND, and
 * lite otherwise.
 */
package com.iflytek.crashcollect.crashupload.shrink;

import android.content.Context;

import com.iflytek.crashcollect.util.NetworkUtil;
import com.iflytek.crashcollect.userstrategy.UserStrategy;
import com.iflytek.crashcollect.userstrategy.UploadType;

public class ShrinkStrategyFactory {


    public static DataShrink createStrategy(Context context) {
        // Without a context the network type can't be checked, so the lite strategy is used by
        // default.
        if (context == null) {
            return new LiteDataShrink();
        }
        int localUpLoadStrategy;
        if (NetworkUtil.isWifi(context)) {
            localUpLoadStrategy = UserStrategy.getUploadTypeByWifi();
        } else {
            localUpLoadStrategy = UserStrategy.getUploadTypeByMobile();
        }

        if (localUpLoadStrategy == UploadType.UPLOAD_FULL
                || localUpLoadStrategy == UploadType.UPLOAD_EXTEND) {
            return new FullDataShrink();
        } else {
            return new LiteDataShrink();
        }
    }
}
