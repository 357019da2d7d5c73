/*
 * Serialises a batch of heartbeat records into one JSON object under the "heartbeatlog" key and
 * posts it with a QueryRequest to the configured upload URL. The reply comes back through
 * HeartbeatUploadCallback, which calls either handleResponse or notifyFailed, so a sent batch ends
 * in one UploadListener callback. A failure while building or starting the request is reported at
 * once with code -3.
 */
package com.iflytek.crashcollect.crashupload;

import com.iflytek.crashcollect.baseinfocollect.HeartbeatInfo;
import com.iflytek.crashcollect.crashupload.config.UploadServerConfig;
import com.iflytek.crashcollect.request.ParseResult;
import com.iflytek.crashcollect.request.QueryRequest;
import com.iflytek.crashcollect.i.Logger;
import com.iflytek.crashcollect.util.collection.CollectionUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HeartbeatUploader {

    private QueryRequest request;

    public void upload(List<HeartbeatInfo> heartbeatInfos, final UploadListener uploadListener) {

        // A null or empty list returns without any listener callback, so callers must not wait for
        // a result in that case.
        if (CollectionUtils.isEmpty(heartbeatInfos)) {
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject();
            JSONArray array = new JSONArray();
            for (HeartbeatInfo heartbeatInfo : heartbeatInfos) {
                array.put(heartbeatInfo.toJSONObject());
            }
            jsonObject.putOpt("heartbeatlog", array);
            String data = jsonObject.toString();
            Logger.debug(logTag, "uploadCrash");
            // The request is kept in a field, so a second upload on the same instance replaces the
            // reference to the first.
            request = new QueryRequest(UploadServerConfig.getUploadUrl(), data, new HeartbeatUploadCallback(this, uploadListener));
            request.startRequest();
        } catch (Exception e) {
            if (Logger.isDebugEnabled()) {
                Logger.error(logTag, "uploadCrash | error", e);
            }
            notifyFailed(uploadListener, -3, "");
        }
    }

    void handleResponse(ParseResult parseResult, final UploadListener uploadListener) {
        if (parseResult == null) {
            //上传结果为空
            notifyFailed(uploadListener, 9999, "内部错误");
        } else {

            if (parseResult.isSuccess()) {
                notifySuccess(uploadListener);
            } else {
                // A server code that is not numeric falls back to -1; for example, code "E12"
                // fails parseInt and the listener gets -1 together with the server's message.
                int errorCode = -1;
                try {
                    errorCode = Integer.parseInt(parseResult.getCode());
                } catch (Exception e) {
                    //ig
                }
                notifyFailed(uploadListener, errorCode, parseResult.getMessage());
            }
        }
    }


    /**
     * 上传成功回调
     */
    private void notifySuccess(final UploadListener uploadListener) {
        Logger.debug(logTag, "notifySuccess");
        if (uploadListener != null) {
            uploadListener.onUploadSuccess();
        }
    }

    /**
     * 上传失败回调
     */
    final void notifyFailed(final UploadListener uploadListener, final int errorCode, final String errorMsg) {
        Logger.debug(logTag, "notifyFailed");
        if (uploadListener != null) {
            uploadListener.onUploadFailed(errorCode, errorMsg);
        }
    }

    private static final String logTag = "HeartbeatUploadHelper";

}
