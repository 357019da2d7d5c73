/*
 * Passes the callbacks of a heartbeat request on to HeartbeatUploadHelper. A parsed response goes
 * to handleResponse with the stored UploadListener. A transport failure becomes notifyFailed with
 * the given code and an empty message.
 */
package com.iflytek.crashcollect.crashupload;

import com.iflytek.crashcollect.i.Logger;
import com.iflytek.crashcollect.request.ParseResult;
import com.iflytek.crashcollect.request.ResponseListener;

class HeartbeatResponseListener implements ResponseListener<ParseResult> {
    final HeartbeatUploadHelper helper;
    final UploadListener listener;

    HeartbeatResponseListener(HeartbeatUploadHelper h, UploadListener l){
        helper = h;
        listener = l;
    }
    @Override
    public void onSuccess(ParseResult t) {
        Logger.debug("HeartbeatUploadHelper", "uploadCrash.onResponse");
        helper.handleResponse(t, listener);
    }

    @Override
    public void onFailure(int code) {
        Logger.debug("HeartbeatUploadHelper", "uploadCrash.onErrorResponse");
        helper.notifyFailed(listener, code, "");
    }
}
