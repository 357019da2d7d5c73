/*
 * Adapts the network layer's ResponseListener callbacks to HeartbeatUploader. A parsed result goes
 * to the uploader's handleResponse so its server code can be checked. A transport failure is
 * forwarded to notifyFailed with the error code and an empty message. Either way, the caller's
 * UploadListener is reached only through the uploader.
 */
package com.iflytek.crashcollect.crashupload;

import com.iflytek.crashcollect.request.ParseResult;
import com.iflytek.crashcollect.request.ResponseListener;
import com.iflytek.crashcollect.i.Logger;

class HeartbeatUploadCallback implements ResponseListener<ParseResult> {


    final HeartbeatUploader owner;
    final UploadListener listener;

    HeartbeatUploadCallback(HeartbeatUploader owner, UploadListener listener) {
        this.owner = owner;
        this.listener = listener;
    }

    @Override
    public void onSuccess(ParseResult response) {
        Logger.debug(logTag, "uploadCrash.onResponse");
        owner.handleResponse(response, listener);
    }

    @Override
    public void onFailure(int errorCode) {
        Logger.debug(logTag, "uploadCrash.onErrorResponse");
        owner.notifyFailed(listener, errorCode, "");
    }

    private static final String logTag = "HeartbeatUploadHelper";

}
