/*
 * Sends a list of CrashInfo to the configured upload URL as one JSON object holding an array under
 * the key crashlognew. It turns the server's parsed reply into UploadListener calls through
 * CrashLogResponseCallback.
 */
package com.iflytek.crashcollect.crashupload;

import com.iflytek.crashcollect.collectcontrol.CrashInfo;
import com.iflytek.crashcollect.crashupload.config.UploadServerConfig;
import com.iflytek.crashcollect.i.Logger;
import com.iflytek.crashcollect.util.collection.CollectionUtils;
import com.iflytek.crashcollect.request.ParseResult;
import com.iflytek.crashcollect.request.QueryRequest;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CrashLogUploader {
    private QueryRequest httpRequest;

    public void upload(List<CrashInfo> crashLogs, UploadListener listener) {
        Logger.debug("CrashLogUploadHelper", "uplaod");
        // A null or empty list returns without calling the listener, so a caller waiting for an
        // outcome gets none.
        if (CollectionUtils.isEmpty(crashLogs)) {
            return;
        }
        String crashLogStr = null;
        try {
            JSONObject jsonobject = new JSONObject();

            JSONArray jsons = new JSONArray();

            for (CrashInfo crashInfo : crashLogs) {

                jsons.put(crashInfo.toJSONObject());
            }
            jsonobject.putOpt("crashlognew", jsons);

            crashLogStr = jsonobject.toString();

            // The field keeps only the latest request, and each call replaces it.
            httpRequest = new QueryRequest(UploadServerConfig.getUploadUrl(), crashLogStr,
                    new CrashLogResponseCallback(this, listener));

            httpRequest.startRequest();
        } catch (Exception e) {
            if (Logger.isDebugEnabled()) {
                Logger.error("CrashLogUploadHelper", "uploadCrash | error", e);
            }
            // Any exception while building or starting the request is reported as failure code -3.
            notifyFailed(listener, -3, "");
        }
    }

    void handleResponse(ParseResult parseResult, UploadListener listener) {
        if (parseResult == null) {
            // A missing result is reported as code 9999 with a fixed message.
            notifyFailed(listener, 9999, "内部错误");
            return;
        }
        if (parseResult.isSuccess()) {
            notifySuccess(listener);
        } else {
            int code = -1;
            try {
                // The server code arrives as a string; when it is null or not a whole number, such
                // as "E1", the failure carries -1.
                code = Integer.parseInt(parseResult.getCode());
            } catch (Exception ignored) {
            }
            notifyFailed(listener, code, parseResult.getMessage());
        }
    }

    private void notifySuccess(UploadListener listener) {
        Logger.debug("CrashLogUploadHelper", "notifySuccess");
        if (listener != null) {
            listener.onUploadSuccess();
        }
    }

    /**
     * Both notify methods do nothing when the listener is null.
     */
    final void notifyFailed(UploadListener listener, int errorCode, String errorInfo) {
        Logger.debug("CrashLogUploadHelper", "notifyFailed");
        if (listener != null) {
            listener.onUploadFailed(errorCode, errorInfo);
        }
    }
}
