package com.iflytek.crashcollect.crashupload;

import com.iflytek.crashcollect.collectcontrol.CrashInfo;
import com.iflytek.crashcollect.crashupload.config.ServerUrlHolder;
import com.iflytek.crashcollect.util.Logger2;
import com.iflytek.crashcollect.utils.collection.CollectionUtils;
import com.iflytek.crashcollect.request.HttpRequest;
import com.iflytek.crashcollect.request.HttpResponse;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 上传崩溃日志
 *
 */
public class CrashLogUploader {
    private HttpRequest httpRequest;

    /**
     * A null response reports 9999; a non-numeric server code reports -1.
     */
    void handleResponse(HttpResponse response, UploadListener listener) {
        if (response == null) {
            notifyFailed(listener, 9999, "内部错误");
            return;
        }

        if (response.isSuccess()) {
            notifySuccess(listener);
        } else {
            int errorCode = -1;
            try{
                errorCode = Integer.parseInt(response.getCode());
            }catch (Exception e) {
                // 错误码无法解析时使用 -1
            }
            notifyFailed(listener, errorCode, response.getMessage());
        }
    }

    private void notifySuccess(UploadListener listener) {
        Logger2.debug("CrashLogUploadHelper", "notifySuccess");
        if (listener != null) {
            listener.onUploadSuccess();
        }
    }

    void notifyFailed(UploadListener listener, int resultCode, String errorMsg) {
        Logger2.debug("CrashLogUploadHelper", "notifyFailed");
        if (listener != null) {
            listener.onUploadFailed(resultCode, errorMsg);
        }
    }

    /**
     * Null or empty data returns without calling the listener.
     */
    public void uploadCrashLogs(List<CrashInfo> data, UploadListener listener) {
        Logger2.debug("CrashLogUploadHelper", "uplaod");
        if (CollectionUtils.isEmpty(data)) {
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject();
            JSONArray jsonArray = new JSONArray();
            for (CrashInfo info : data) {
                JSONObject json = info.toJSONObject();
                jsonArray.put(json);
            }
            // Request body has the form {"crashlognew": [crash, ...]}.
            jsonObject.putOpt("crashlognew", jsonArray);

            String requestString = jsonObject.toString();

            // Each call replaces the stored request; the callback routes the result back to the
            // given listener.
            httpRequest = new HttpRequest(ServerUrlHolder.getUploadUrl(), requestString, new LogUploadResponseCallback(this, listener));
            httpRequest.execute();
        } catch (Exception e) {
            if (Logger2.isDebugEnabled())
                Logger2.error("CrashLogUploadHelper", "uploadCrash | error", e);
            // Any failure while building or starting the request reports -3 with an empty message.
            notifyFailed(listener, -3, "");
        }

    }
}
