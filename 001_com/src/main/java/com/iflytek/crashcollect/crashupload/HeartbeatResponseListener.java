package com.iflytek.crashcollect.crashupload;

import com.iflytek.crashcollect.util.Logger2;
import com.iflytek.crashcollect.request.HttpResponse;
import com.iflytek.crashcollect.request.ResponseListener;

/**
 * Passes HttpRequest callbacks to the helper. Transport errors carry only a code, so the message
 * is an empty string.
 */
class HeartbeatResponseListener implements ResponseListener<HttpResponse> {
    final HeartbeatUploadHelper helper;
    final UploadListener listener;

    HeartbeatResponseListener(HeartbeatUploadHelper h, UploadListener l){
        helper = h;
        listener = l;
    }
    @Override
    public void onResponse(HttpResponse t) {
        Logger2.d("HeartbeatUploadHelper", "uploadCrash.onResponse");
        helper.handleResponse(t, listener);
    }

    @Override
    public void onErrorResponse(int code) {
        Logger2.d("HeartbeatUploadHelper", "uploadCrash.onErrorResponse");
        helper.notifyFailed(listener, code, "");
    }
}
