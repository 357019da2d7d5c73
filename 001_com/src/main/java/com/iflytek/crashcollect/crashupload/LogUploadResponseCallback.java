/*
 * Passes network response callbacks for a crash log upload on to the uploader. A parsed response
 * goes to handleResponse, and a failure goes to notifyFailed, both with the listener given at
 * construction.
 */
package com.iflytek.crashcollect.crashupload;

import com.iflytek.crashcollect.i.Logger;
import com.iflytek.crashcollect.request.ParseResult;
import com.iflytek.crashcollect.request.ResponseListener;

/**
 * 崩溃日志上传的请求回调
 *
 */
class LogUploadResponseCallback implements ResponseListener<ParseResult> {
    final UploadListener listener;
    final CrashLogUploader uploader;

    LogUploadResponseCallback(CrashLogUploader crashLogUploader, UploadListener listener) {
        this.uploader = crashLogUploader;
        this.listener = listener;
    }

    @Override
    public void onSuccess(ParseResult response) {
        Logger.debug("CrashLogUploadHelper", "uploadCrash.onResponse");
        uploader.handleResponse(response, listener);
    }

    @Override
    public void onFailure(int errorCode) {
        Logger.debug("CrashLogUploadHelper", "uploadCrash.onErrorResponse");
        // The error code is passed on with an empty message because the failure callback gives no
        // text.
        uploader.notifyFailed(listener, errorCode, "");
    }
}
