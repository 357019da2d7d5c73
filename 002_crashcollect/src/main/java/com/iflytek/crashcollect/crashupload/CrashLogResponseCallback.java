/*
 * Adapts a network ResponseListener to an UploadListener for CrashLogUploader. A parsed result
 * goes to handleResponse, which decides between success and failure. A transport error is
 * forwarded as a failure with its error code and no message text.
 */
package com.iflytek.crashcollect.crashupload;

import com.iflytek.crashcollect.i.Logger;
import com.iflytek.crashcollect.request.ParseResult;
import com.iflytek.crashcollect.request.ResponseListener;

class CrashLogResponseCallback
        implements ResponseListener<ParseResult> {
    final CrashLogUploader helper;
    final UploadListener listener;

    CrashLogResponseCallback(CrashLogUploader uploader, UploadListener uploadListener) {
        helper = uploader;
        listener = uploadListener;
    }

    public void onSuccess(ParseResult parseResult) {
        Logger.debug("CrashLogUploadHelper", "uploadCrash.onResponse");
        helper.handleResponse(parseResult, listener);
    }

    public void onFailure(int error) {
        Logger.debug("CrashLogUploadHelper", "uploadCrash.onErrorResponse");
        helper.notifyFailed(listener, error, "");
    }
}
