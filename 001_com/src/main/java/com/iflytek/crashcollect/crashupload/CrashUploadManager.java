/*
 * Uploads stored crash records in batches and deletes them once the upload succeeds.
 * checkAndUpload reads up to batchSize records and shrinks them into CrashInfo objects. doUpload
 * then sends them as a JSON array through the request given to setUploadRequest, which must be set
 * first. The uploading flag is set in doUpload and cleared by UploadListenerImpl on success or
 * failure, and it blocks a new batch while one is pending. On success the batch's ids are deleted
 * and the JSON length is recorded with the upload strategy. Each result is also tracked as an
 * event with its duration.
 */
package com.iflytek.crashcollect.crashupload;

import android.content.Context;

import com.iflytek.crashcollect.collectcontrol.CrashInfo;
import com.iflytek.crashcollect.crashdata.CrashDataManager;
import com.iflytek.crashcollect.crashdata.CrashEntity;
import com.iflytek.crashcollect.crashupload.shrink.ShrinkStrategyFactory;
import com.iflytek.crashcollect.crashupload.strategy.UploadStrategy;
import com.iflytek.crashcollect.stats.EventTracker;
import com.iflytek.crashcollect.i.Logger;
import com.iflytek.crashcollect.util.collection.CollectionUtils;
import com.iflytek.crashcollect.i.f.StringUtil;
import com.iflytek.crashcollect.userstrategy.UserStrategy;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;

/**
 * 崩溃日志上传管理器
 * 负责崩溃日志的上传，上传成功后删除已上传的日志
 *
 */
public class CrashUploadManager {
    /**
     * The most records read from storage in one upload round.
     */
    private final int batchSize = 10;
    /**
     * It is volatile so that a write from the upload listener's callback is seen by the next
     * checkAndUpload call.
     */
    volatile boolean uploading;
    private Context context;

    private CrashDataManager dataManager;
    private CrashUpLoadRequest uploadRequest;

    public CrashUploadManager(Context context, CrashDataManager dataManager) {
        this.context = context;
        this.dataManager = dataManager;
    }

    private void doUpload(List<CrashEntity> dbDatas, List<CrashInfo> shrinkedDatas) {
        Logger.debug("CrashDataUpload", "checkAndUploadImpl | uploading");
        uploading = true;
        JSONArray jsonArray = new JSONArray();
        String uid = UserStrategy.getUid();
        for (CrashInfo info : shrinkedDatas) {
            // Records that have no uid of their own get the current user's uid before they are
            // serialised.
            if (StringUtil.isEmpty(info.getUid())) {
                info.setUid(uid);
            }
            jsonArray.put(info.toJSONObject());
        }

        // The ids come from the stored records, not from the shrunk list, so the records deleted
        // later are exactly the ones read for this batch.
        final int[] uploadedIds = new int[dbDatas.size()];
        final String uploadDataString = jsonArray.toString();
        for (int i = 0; i < dbDatas.size(); i++) {
            CrashEntity entity = dbDatas.get(i);
            uploadedIds[i] = entity.getId();
        }
        // The character count of the JSON array string is passed to the upload strategy as the
        // uploaded amount when the upload succeeds.
        final int uploadedLength = uploadDataString.length();

        final long startTime = System.currentTimeMillis();
        UploadListener listener = new UploadListenerImpl(this, startTime, uploadedIds, uploadedLength);
        uploadRequest.uploadCrash(shrinkedDatas, listener);
    }

    void handleUploadSuccess(int[] uploadedIds, int uploadedLength) {
        Logger.debug("CrashDataUpload", "handleUplaodSuccess");

        if (CollectionUtils.isEmpty(uploadedIds)) {
            return;
        }

        Logger.debug("CrashDataUpload", "handleUplaodSuccess | upload length = " + uploadedLength);

        // 删除上传成功的数据
        dataManager.deleteByIds(uploadedIds);

        // 记录已上传的数据长度
        UploadStrategy.getInstance(context).recordUploadLength(uploadedLength);
    }

    void handleUploadFailed(int resultCode, String msg) {
        Logger.debug("CrashDataUpload", "handleUploadFailed");
    }

    void reportUploadResult(long startTime, boolean result) {
        HashMap<String, String> map = new HashMap<String, String>();
        // The duration is the milliseconds from the start of doUpload to the callback that reports
        // the result.
        long cost = System.currentTimeMillis() - startTime;
        map.put("duration", "" + cost);
        map.put("upload_result", String.valueOf(result));
        EventTracker.trackEventWithProperties(context, "event_crash_upload", map);
    }

    public void setUploadRequest(CrashUpLoadRequest uploadRequest) {
        this.uploadRequest = uploadRequest;
    }

    public void checkAndUpload() {
        if (uploadRequest == null) {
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

        // 查询需要上传的数据
        List<CrashEntity> dbDatas = dataManager.getCrash(batchSize);
        if (CollectionUtils.isEmpty(dbDatas)) {
            Logger.debug("CrashDataUpload", "checkAndUpload | upload data is null");
            return;
        }

        // 对数据进行处理
        Logger.debug("CrashDataUpload", "checkAndUpload | shrinkDatas!");
        List<CrashInfo> shrinkedDatas = ShrinkStrategyFactory.createStrategy(context).shrink(dbDatas);

        doUpload(dbDatas, shrinkedDatas);
    }

    public boolean hasNeedUploadData() {
        int totalCount = dataManager.getCrashCnt();
        Logger.debug("CrashDataUpload", "hasNeedUploadData | totalCount = " + totalCount);
        // Returns true only for a positive count: zero and negative counts both give false.
        if (totalCount == 0) {
            return false;
        } else {
            return totalCount >= 0;
        }
    }
}
