/*
 * Uploads stored dump files through a CrashUpLoadRequest, but only while the user strategy for the
 * current network type (Wi-Fi or mobile) is UPLOAD_EXTEND. checkAndUpload reads the dump entities
 * from DumpDataHelper, sends a copy and sets the volatile uploading flag. DumpUploadListener later
 * deletes the sent dumps on success and then clears the flag.
 */
package com.iflytek.crashcollect.crashupload;

import android.content.Context;

import com.iflytek.crashcollect.dump.DumpEntity;
import com.iflytek.crashcollect.dump.DumpDataHelper;
import com.iflytek.crashcollect.i.Logger;
import com.iflytek.crashcollect.util.NetworkUtil;
import com.iflytek.crashcollect.util.collection.CollectionUtils;
import com.iflytek.crashcollect.userstrategy.UploadType;
import com.iflytek.crashcollect.userstrategy.UserStrategy;

import java.util.ArrayList;
import java.util.List;

public class DumpFileUploader {
    private Context context;
    private CrashUpLoadRequest request;
    volatile boolean uploading = false;

    public DumpFileUploader(Context context) {
        this.context = context;
    }

    public void setUploadRequest(CrashUpLoadRequest crashUpLoadRequest) {
        this.request = crashUpLoadRequest;
    }

    /**
     * The strategy is checked first, so a disallowed network reports no data even when dumps
     * exist.
     */
    public boolean hasNeedUploadData() {
        if (!isUploadAllowed()) {
            return false;
        }
        List<DumpEntity> datas = DumpDataHelper.getDumpEntities(context);
        if (CollectionUtils.isEmpty(datas)) {
            Logger.debug("DumpFileUpload", "hasNeedUploadData | dump entity is empty");
            return false;
        }
        return true;
    }

    public void checkAndUpload() {
        if (!isUploadAllowed()) {
            return;
        }
        if (uploading) {
            Logger.debug("DumpFileUpload", "checkAndUpload | uploading");
            return;
        }
        List<DumpEntity> datas = DumpDataHelper.getDumpEntities(context);
        if (CollectionUtils.isEmpty(datas)) {
            Logger.debug("DumpFileUpload", "checkAndUpload | dump file is empty");
            return;
        }
        // The copy is both sent and kept by the listener, so success deletes exactly the dumps
        // that went out.
        List<DumpEntity> datasCopy = new ArrayList();
        datasCopy.addAll(datas);
        Logger.debug("DumpFileUpload", "checkAndUpload | start upload dump file");
        // Without a request nothing is sent and the flag stays clear, so the next check tries
        // again.
        if (request != null) {
            uploading = true;
            request.uploadDump(datasCopy, new DumpUploadListener(this, datasCopy));
        }
    }

    void handleUploadSuccess(List<DumpEntity> dumps) {
        Logger.debug("DumpFileUpload", "handleUpLoadSuccess");
        if (CollectionUtils.isEmpty(dumps)) {
            return;
        }
        DumpDataHelper.deleteDumpEntities(context, dumps);
    }

    /**
     * Failure only logs, and the dumps stay stored for a later attempt.
     */
    void handleUploadFailed(int errorCode, String errorInfo) {
        Logger.debug("DumpFileUpload", "handleUploadFailed | code = " + errorCode + ", info = " + errorInfo);
    }

    private boolean isUploadAllowed() {
        int uploadType;
        if (NetworkUtil.isWifi(context)) {
            uploadType = UserStrategy.getUploadTypeByWifi();
        } else {
            uploadType = UserStrategy.getUploadTypeByMobile();
        }
        return uploadType == UploadType.UPLOAD_EXTEND;
    }
}
