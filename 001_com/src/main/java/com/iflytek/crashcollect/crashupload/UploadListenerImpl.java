/*
 * Carries one batch's start time, record ids and JSON length from CrashUploadManager.doUpload to
 * the callbacks that report the upload's outcome.
 */
package com.iflytek.crashcollect.crashupload;

import com.iflytek.crashcollect.i.Logger;

class UploadListenerImpl implements UploadListener{
    final CrashUploadManager uploader;
    final long startTime;
    final int[] uploadedIds;
    final int uploadedLength;

    UploadListenerImpl(CrashUploadManager uploader, long startTime, int[] uploadedIds, int uploadedLength) {
        this.uploader = uploader;
        this.startTime = startTime;
        this.uploadedIds = uploadedIds;
        this.uploadedLength = uploadedLength;
    }
    @Override
    public void onUploadSuccess() {
        Logger.debug("CrashDataUpload", "checkAndUploadImpl.onUploadSuccess");
        // The flag is cleared before the result is reported and the records are deleted, so
        // checkAndUpload can start a new batch as soon as either callback runs.
        uploader.uploading = false;
        uploader.reportUploadResult(startTime, true);
        uploader.handleUploadSuccess(uploadedIds, uploadedLength);
    }

    @Override
    public void onUploadFailed(int resultCode, String msg) {
        Logger.debug("CrashDataUpload", "checkAndUploadImpl.onUploadFailed | code = " + resultCode + ", info = " + msg);
        uploader.uploading = false;
        // On failure no records are deleted and no length is recorded. Only the tracked event and
        // a log line are produced.
        uploader.reportUploadResult(startTime, false);
        uploader.handleUploadFailed(resultCode, msg);
    }
}
