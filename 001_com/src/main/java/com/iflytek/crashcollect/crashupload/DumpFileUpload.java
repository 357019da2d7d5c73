/*
 * Uploads stored crash dump records when the user strategy for the current network allows it.
 * checkAndUpload reads the stored entities and hands a copy to the request set by setRequest,
 * along with a DumpUploadListener built from this instance and that list. handleUploadSuccess
 * deletes the entities passed to it from storage. hasNeedUploadData runs the same strategy and
 * emptiness checks without starting an upload.
 */
package com.iflytek.crashcollect.crashupload;

import android.content.Context;

import com.iflytek.crashcollect.dump.DumpDataHelper;
import com.iflytek.crashcollect.dump.DumpEntity;
import com.iflytek.crashcollect.i.Logger;
import com.iflytek.crashcollect.util.NetworkUtil;
import com.iflytek.crashcollect.util.collection.CollectionUtils;
import com.iflytek.crashcollect.userstrategy.UserStrategy;
import com.iflytek.crashcollect.userstrategy.UploadType;

import java.util.ArrayList;
import java.util.List;

public class DumpFileUpload {

    private CrashUpLoadRequest request;
    private Context context;
    /**
     * Stops a second upload from starting while one is in flight. It is volatile so that a value
     * written on another thread is seen here. checkAndUpload sets it to true just before it hands
     * off the request.
     */
    volatile boolean uploading = false;

    public DumpFileUpload(Context con) {
        context = con;
    }

    void handleUploadSuccess(List<DumpEntity> entities) {
        Logger.debug("DumpFileUpload", "handleUpLoadSuccess");
        // An empty list returns without touching storage.
        if (CollectionUtils.isEmpty(entities)) {
            return;
        }
        DumpDataHelper.deleteDumpEntities(context, entities);
    }

    final void handleUploadFailed(int code, String msg) {
        Logger.debug("DumpFileUpload", "handleUploadFailed | code = " + code + ", info = " + msg);
    }

    private boolean isUploadAllowed() {
        int strategy;
        if (NetworkUtil.isWifi(context)) {
            strategy = UserStrategy.getUploadTypeByWifi();
        } else {
            strategy = UserStrategy.getUploadTypeByMobile();
        }
        // Only UPLOAD_EXTEND allows dump uploads, so UPLOAD_FULL or any other strategy for the
        // current network gives false.
        return strategy == UploadType.UPLOAD_EXTEND;
    }


    public void setRequest(CrashUpLoadRequest request) {
        this.request = request;
    }

    public boolean hasNeedUploadData() {

        if (!isUploadAllowed()) {
            return false;
        }

        List<DumpEntity> entities = DumpDataHelper.getDumpEntities(context);
        if (CollectionUtils.isEmpty(entities)) {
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

        List<DumpEntity> entities = DumpDataHelper.getDumpEntities(context);
        if (CollectionUtils.isEmpty(entities)) {
            Logger.debug("DumpFileUpload", "checkAndUpload | dump file is empty");
            return;
        }

        // The request and the listener share this new list, which is separate from the list the
        // helper returned.
        List<DumpEntity> needUploadEntities = new ArrayList<>();
        needUploadEntities.addAll(entities);

        Logger.debug("DumpFileUpload", "checkAndUpload | start upload dump file");
        // With no request set, nothing is sent and uploading stays false, so a later call can try
        // again.
        if (request != null) {
            uploading = true;
            request.uploadDump(needUploadEntities, new DumpUploadListener(this, needUploadEntities));
        }

    }


}
