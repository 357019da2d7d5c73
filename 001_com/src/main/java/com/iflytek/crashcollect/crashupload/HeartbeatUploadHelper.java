/*
 * Sends a batch of heartbeat records to the configured upload URL as one JSON object and reports
 * the result to an UploadListener. uploadHeartbeats builds the body and starts a QueryRequest. Its
 * HeartbeatResponseListener sends a parsed reply to handleResponse or a failure code to
 * notifyFailed, and both paths end in the listener's success or failure callback.
 */
package com.iflytek.crashcollect.crashupload;

import com.iflytek.crashcollect.baseinfocollect.HeartbeatInfo;
import com.iflytek.crashcollect.crashupload.config.UploadServerConfig;
import com.iflytek.crashcollect.i.Logger;
import com.iflytek.crashcollect.util.collection.CollectionUtils;
import com.iflytek.crashcollect.request.QueryRequest;
import com.iflytek.crashcollect.request.ParseResult;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HeartbeatUploadHelper {

    private QueryRequest httpRequest;

    void handleResponse(ParseResult response, UploadListener listener) {
        // A missing parse result is reported with code 9999.
        if (response == null) {
            notifyFailed(listener, 9999, "内部错误");
            return;
        }

        if (response.isSuccess()) {
            notifySuccess(listener);
        } else {
            // For example, a code string of "401" is passed on as 401, while a non-numeric or null
            // code leaves -1.
            int respCode = -1;
            try {
                respCode = Integer.parseInt(response.getCode());
            } catch (Exception e) {
                // a non-numeric code is reported as -1
            }
            notifyFailed(listener, respCode, response.getMessage());
        }
    }

    private void notifySuccess(UploadListener listener) {
        Logger.debug("HeartbeatUploadHelper", "notifySuccess");
        if (listener != null) {
            listener.onUploadSuccess();
        }
    }

    final void notifyFailed(UploadListener listener, int code, String msg) {
        Logger.debug("HeartbeatUploadHelper", "notifyFailed");
        if (listener != null) {
            listener.onUploadFailed(code, msg);
        }
    }

    public void uploadHeartbeats(List<HeartbeatInfo> heartbeats, UploadListener listener) {

        // An empty batch returns without any callback, so the listener is never told.
        if (CollectionUtils.isEmpty(heartbeats)) {
            return;
        }


        try {
            JSONObject jsonObject = new JSONObject();
            JSONArray array = new JSONArray();

            for (HeartbeatInfo heartbeat : heartbeats){
                JSONObject heartbeatJson = heartbeat.toJSONObject();
                array.put(heartbeatJson);
            }

            // The body has the form {"heartbeatlog":[...]}, with one element per heartbeat in list
            // order.
            jsonObject.putOpt("heartbeatlog", array);
            String data = jsonObject.toString();
            Logger.debug("HeartbeatUploadHelper", "uploadCrash");
            String url = UploadServerConfig.getUploadUrl();

            // The request is kept in a field, so each call replaces the reference to the previous
            // one.
            httpRequest = new QueryRequest(url, data, new HeartbeatResponseListener(this, listener));
            httpRequest.startRequest();
        } catch (Exception e) {
            if (Logger.isDebugEnabled()) Logger.error("HeartbeatUploadHelper", "uploadCrash | error", e);
            // Any exception while building the JSON or starting the request is reported as code
            // -3.
            notifyFailed(listener, -3, "");
        }
    }
}
