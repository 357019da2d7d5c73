/*
 * Chooses how much crash data to send from the current network. The upload type that UserStrategy
 * gives for Wi-Fi or mobile picks FullDataShrink for full or extended uploads and LiteDataShrink
 * for any other value. With no Context the network cannot be checked, so the lite variant is
 * returned.
 */
package com.iflytek.crashcollect.crashupload.shrink;

import android.content.Context;

import com.iflytek.crashcollect.userstrategy.UploadType;
import com.iflytek.crashcollect.userstrategy.UserStrategy;
import com.iflytek.crashcollect.util.NetworkUtil;

/**
 * 原始数据缩小类工厂类
 */
public class DataShrinkFactory {

    public static DataShrink create(Context context) {
        if (context == null) {
            return new LiteDataShrink();
        }
        DataShrink shrink = null;
        int strategy;
        if (NetworkUtil.isWifiConnected(context)) {
            //wifi
            strategy = UserStrategy.getUploadTypeByWifi();
        } else {
            //mobile
            strategy = UserStrategy.getUploadTypeByMobile();
        }

        if (strategy == UploadType.UPLOAD_FULL || strategy == UploadType.UPLOAD_EXTEND) {
            shrink = new FullDataShrink();
        } else {
            shrink = new LiteDataShrink();
        }
        return shrink;
    }

}
