/*
 * Carries the row ids and the JSON length of one crash upload back to its CrashDataUploader. Each
 * outcome first clears the owner's uploading flag so a new check can start, then reports the
 * duration event, then lets the owner handle the result. Only success deletes the uploaded rows
 * and records the size.
 */
package com.iflytek.crashcollect.crashupload;

import com.iflytek.crashcollect.i.Logger;

class CrashDataUploadListener
        implements UploadListener {
    final int[] ids;
    final int length;
    final long startTime;
     final CrashDataUploader owner;

    CrashDataUploadListener(CrashDataUploader uploader, long uploadStartTime, int[] uploadIds, int uploadLength) {
        owner = uploader;
        startTime = uploadStartTime;
        ids = uploadIds;
        length = uploadLength;
    }

    public void onUploadSuccess() {
        Logger.debug("CrashDataUpload", "checkAndUploadImpl.onUploadSuccess");
        owner.uploading = false;
        owner.reportUploadEvent(startTime, true);
        owner.handleUploadSuccess(ids, length);
    }

    public void onUploadFailed(int errorCode, String errorInfo) {
        Logger.debug("CrashDataUpload", "checkAndUploadImpl.onUploadFailed | code = " + errorCode + ", info = " + errorInfo);
        owner.uploading = false;
        owner.reportUploadEvent(startTime, false);
        owner.handleUploadFailed(errorCode, errorInfo);
    }
}
