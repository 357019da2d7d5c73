/*
 * Applies the daily upload limits from UserStrategy while on a mobile network. Three counters
 * (uploads, records, traffic) and the last upload time live in the inherited preferences under
 * mobile-only keys. Each reader returns zero when the last upload was not today, so the limits
 * reset daily without a separate reset step. Callers check the isFit methods before sending and
 * call uploadData afterwards, which raises all counters and stamps the time.
 */
package com.iflytek.crashcollect.crashupload.strategy;

import android.content.Context;
import android.text.format.DateUtils;

import com.iflytek.crashcollect.userstrategy.UserStrategy;
import com.iflytek.crashcollect.i.Logger;

/**
 * 移动网络下的上传策略
 */
public class MobileStrategy extends AbstractStrategy {

    public MobileStrategy(Context context) {
        super(context);
    }

    @Override
    public boolean isFitTimesStrategy() {
        // Strict comparison: with a limit of 5, counts 0 to 4 pass, so the fifth upload of the day
        // is allowed and the sixth is refused.
        boolean ret = getUploadCountToday() < UserStrategy.getMaxTimesByMobile();
        Logger.debug(logTag, "isFitTimesStrategy | ret = " + ret);
        return ret;
    }

    @Override
    public boolean isFitDatasStrategy() {
        // Uses <=, unlike the count check, so with a limit of 100 a day that has already reached
        // 100 records still passes.
        boolean ret = getUploadDatasToday() <= UserStrategy.getMaxDatasByMobile();
        Logger.debug(logTag, "isFitDatasStrategy | ret = " + ret);
        return ret;
    }

    @Override
    public boolean isFitTrafficsStrategy() {
        boolean ret = getUploadTrafficsToday() <= UserStrategy.getMaxTrafficsByMobile();
        Logger.debug(logTag, "isFitTraficsStrategy | ret = " + ret);
        return ret;
    }

    @Override
    public boolean isFitUploadOnlyWifiStrategy() {
        boolean uploadOnlyWifi = UserStrategy.isUploadOnlyWifi();
        // Uploading on mobile passes only when the user has not restricted uploads to Wi-Fi.
        boolean ret = !uploadOnlyWifi;
        Logger.debug(logTag, "isFitUploadOnlyWifiStrategy | uploadOnlyWifi = " + uploadOnlyWifi);
        return ret;
    }

    @Override
    public void uploadData(int traffics) {
        // Each reader zeroes its value when the stored time is from an earlier day, so the first
        // upload of a new day starts from 0 rather than from yesterday's totals.
        int countToday = getUploadCountToday();
        int datasToday = getUploadDatasToday();
        long trafficsToday = getUploadTrafficsToday();

        trafficsToday += traffics;
        countToday++;
        // The record counter grows by one per call, whatever traffic value is passed.
        datasToday++;

        long curTime = System.currentTimeMillis();
        try {
            preferences.putInt(KEY_UPLOAD_COUNT_TODAY, countToday);
            preferences.putInt(KEY_UPLOAD_DATAS_TODAY, datasToday);
            preferences.putLong(KEY_UPLOAD_TRAFFICS_TODAY, trafficsToday);
            // All three counters are judged "today" against this single stamp, so it must be
            // written in the same call as them.
            preferences.putLong(KEY_LAST_UPLOAD_TIME, curTime);
        } catch (Throwable e) {
            if (Logger.isDebugEnabled()) {
                Logger.error(logTag, "uploadData error", e);
            }
        }
    }

    /**
     * 获取移动网络环境下当天已经上传次数
     */
    private int getUploadCountToday() {
        int ret = 0;
        long lastTime = 0;
        try {
            ret = preferences.getInt(KEY_UPLOAD_COUNT_TODAY, ret);
            lastTime = preferences.getLong(KEY_LAST_UPLOAD_TIME, lastTime);
        } catch (Throwable e) {
            if (Logger.isDebugEnabled()) {
                Logger.error(logTag, "getUploadCountToday error", e);
            }
        }
        // DateUtils.isToday compares against the device's current day; the default of 0 is never
        // today, so a missing or unreadable record reads as zero.
        return DateUtils.isToday(lastTime) ? ret : 0;
    }

    /**
     * 获取移动网络环境下当天已经上传条数
     */
    private int getUploadDatasToday() {
        int ret = 0;
        long lastTime = 0;
        try {
            ret = preferences.getInt(KEY_UPLOAD_DATAS_TODAY, ret);
            lastTime = preferences.getLong(KEY_LAST_UPLOAD_TIME, lastTime);
        } catch (Throwable e) {
            if (Logger.isDebugEnabled()) {
                Logger.error(logTag, "getUploadDatasToday error", e);
            }
        }
        return DateUtils.isToday(lastTime) ? ret : 0;
    }

    /**
     * 获取移动网络环境下当天已经上传流量
     */
    private long getUploadTrafficsToday() {
        long ret = 0;
        long lastTime = 0;
        try {
            ret = preferences.getLong(KEY_UPLOAD_TRAFFICS_TODAY, ret);
            lastTime = preferences.getLong(KEY_LAST_UPLOAD_TIME, lastTime);
        } catch (Throwable e) {
            if (Logger.isDebugEnabled()) {
                Logger.error(logTag, "getUploadTrafficsToday error", e);
            }
        }
        return DateUtils.isToday(lastTime) ? ret : 0;
    }

    private static final String logTag = "MobileStrategy";
    private static final String KEY_UPLOAD_COUNT_TODAY = "upload_count_today_by_mobile";
    private static final String KEY_UPLOAD_DATAS_TODAY = "upload_datas_today_by_mobile";
    private static final String KEY_UPLOAD_TRAFFICS_TODAY = "upload_traffics_today_by_mobile";
    private static final String KEY_LAST_UPLOAD_TIME = "last_upload_time_by_mobile";
}
