/*
 * Uploads stored crash records in batches of up to ten through a CrashUpLoadRequest.
 * checkAndUpload requires that a request is set, that no upload is running and that the
 * UploadStrategy allows one; it then reads the batch from CrashDataManager, shrinks it to
 * CrashInfo objects and hands them to the request. The volatile uploading flag is set in doUpload
 * and cleared by CrashDataUploadListener when the request reports back. On success that listener
 * also deletes the uploaded rows and records the size sent.
 */
package com.iflytek.crashcollect.crashupload;

import android.content.Context;

import com.iflytek.crashcollect.collectcontrol.CrashInfo;
import com.iflytek.crashcollect.crashdata.CrashDataManager;
import com.iflytek.crashcollect.crashdata.CrashEntity;
import com.iflytek.crashcollect.crashupload.shrink.DataShrinkFactory;
import com.iflytek.crashcollect.crashupload.strategy.UploadStrategy;
import com.iflytek.crashcollect.stats.EventTracker;
import com.iflytek.crashcollect.i.Logger;
import com.iflytek.crashcollect.util.collection.CollectionUtils;
import com.iflytek.crashcollect.i.f.StringUtil;
import com.iflytek.crashcollect.userstrategy.UserStrategy;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class CrashDataUploader {
    /**
     * Batch size for each upload; rows beyond it wait for a later check.
     */
    private final int maxUploadCount = 10;
    private Context context;
    private CrashUpLoadRequest request;
    private CrashDataManager crashDataManager;
    /**
     * Shared with CrashDataUploadListener: it is true from doUpload until the request reports an
     * outcome, and it blocks new uploads in the meantime.
     */
    volatile boolean uploading = false;

    public CrashDataUploader(Context context, CrashDataManager dataManager) {
        this.context = context;
        this.crashDataManager = dataManager;
    }

    public void setUploadRequest(CrashUpLoadRequest crashUpLoadRequest) {
        this.request = crashUpLoadRequest;
    }

    public void checkAndUpload() {
        if (request == null) {
            Logger.debug("CrashDataUpload", "upload | crashUpLoadRequest is null");
            return;
        }
        if (uploading) {
            Logger.debug("CrashDataUpload", "checkAndUpload | it's uploading!");
            return;
        }
        if (!UploadStrategy.getInstance(context).isFitStrategy()) {
            Logger.debug("CrashDataUpload", "checkAndUpload | it's not fit strategory");
            return;
        }
        List<CrashEntity> needUploadList = crashDataManager.getCrash(maxUploadCount);
        if (CollectionUtils.isEmpty(needUploadList)) {
            Logger.debug("CrashDataUpload", "checkAndUpload | upload data is null");
        } else {
            Logger.debug("CrashDataUpload", "checkAndUpload | shrinkDatas!");
            List<CrashInfo> infos = DataShrinkFactory.create(context).shrink(needUploadList);
            doUpload(needUploadList, infos);
        }
    }

    private void doUpload(List<CrashEntity> datas, List<CrashInfo> shrinkedDatas) {
        Logger.debug("CrashDataUpload", "checkAndUploadImpl | uploading");
        uploading = true;
        JSONArray jsonArray = new JSONArray();
        String uid = UserStrategy.getUid();
        for (CrashInfo crashInfo : shrinkedDatas) {
            // Crash infos without a uid get the current one. These are the same objects handed to
            // uploadCrash, so the added uid is part of what is sent.
            if (StringUtil.isEmpty(crashInfo.getUid()))
                crashInfo.setUid(uid);
            jsonArray.put(crashInfo.toJSONObject());
        }
        int[] ids = new int[datas.size()];
        // The JSON text is built only to measure its length in characters, which is recorded
        // against the upload strategy on success; the request itself receives the CrashInfo list.
        String logcontent = jsonArray.toString();
        int uploadLength = logcontent.length();
        for (int i = 0; i < datas.size(); i++) {
            // Ids come from the unshrunk entities, so success deletes every row that was read for
            // this batch.
            ids[i] = datas.get(i).getId();
        }
        long startTime = System.currentTimeMillis();
        UploadListener listener = new CrashDataUploadListener(this, startTime, ids, uploadLength);
        request.uploadCrash(shrinkedDatas, listener);
    }

    public boolean hasNeedUploadData() {
        int totalCount = crashDataManager.getCrashCnt();
        Logger.debug("CrashDataUpload", "hasNeedUploadData | totalCount = " + totalCount);
        if (totalCount == 0) {
            return false;
        }
        // A count of zero or below gives false; only a positive count means data is waiting.
        return totalCount >= 0;
    }

    void handleUploadSuccess(int[] ids, int uploadSize) {
        Logger.debug("CrashDataUpload", "handleUplaodSuccess");
        if (CollectionUtils.isEmpty(ids)) {
            return;
        }
        Logger.debug("CrashDataUpload", "handleUplaodSuccess | upload length = " + uploadSize);
        crashDataManager.deleteByIds(ids);
        // Rows are deleted before the size is recorded, and an empty id array skips both steps.
        UploadStrategy.getInstance(context).recordUploadLength(uploadSize);
    }

    void handleUploadFailed(int errorCode, String errorInfo) {
        Logger.debug("CrashDataUpload", "handleUploadFailed");
    }

    void reportUploadEvent(long startTime, boolean isSuc) {
        Map<String, String> map = new HashMap<>();
        // Duration is wall-clock milliseconds since doUpload started the request, stored as a
        // string along with the true or false result.
        long duration = System.currentTimeMillis() - startTime;
        map.put("duration", duration + "");
        map.put("upload_result", String.valueOf(isSuc));
        EventTracker.trackEventWithProperties(context, "event_crash_upload", map);
    }
}
