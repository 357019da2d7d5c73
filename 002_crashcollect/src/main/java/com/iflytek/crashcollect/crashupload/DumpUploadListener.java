package com.iflytek.crashcollect.crashupload;

import com.iflytek.crashcollect.dump.DumpEntity;

import java.util.List;

/**
 * Clears the owner's in-flight flag after either outcome. On success, deletion runs first, so the
 * next check will not resend the same dumps. The owner is a DumpFileUploader or a DumpFileUpload.
 */
class DumpUploadListener
        implements UploadListener {
     final List<DumpEntity> dumps;
     final DumpFileUploader owner;
    final DumpFileUpload file;

    DumpUploadListener(DumpFileUploader uploader, List<DumpEntity> dumpList) {
        owner = uploader;
        file = null;
        dumps = dumpList;
    }

    DumpUploadListener(DumpFileUpload file, List<DumpEntity> list){
        owner = null;
        this.file = file;
        dumps = list;
    }

    public void onUploadSuccess() {
        if (file != null) {
            file.handleUploadSuccess(dumps);
            file.uploading = false;
            return;
        }
        // Cleared after handling, so no new batch starts while the sent dumps are still being
        // deleted.
        owner.handleUploadSuccess(dumps);
        owner.uploading = false;
    }

    public void onUploadFailed(int errorCode, String errorInfo) {
        if (file != null) {
            file.handleUploadFailed(errorCode, errorInfo);
            file.uploading = false;
            return;
        }
        owner.handleUploadFailed(errorCode, errorInfo);
        owner.uploading = false;
    }
}
