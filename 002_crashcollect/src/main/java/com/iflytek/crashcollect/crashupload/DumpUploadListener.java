package com.iflytek.crashcollect.crashupload;

import com.iflytek.crashcollect.dump.DumpEntity;

import java.util.List;

class DumpUploadListener
        implements UploadListener {
     final List<DumpEntity> dumps;
     final DumpFileUploader owner;

    DumpUploadListener(DumpFileUploader uploader, List<DumpEntity> dumpList) {
        owner = uploader;
        dumps = dumpList;
    }

    public void onUploadSuccess() {
        // Cleared after handling, so no new batch starts while the sent dumps are still being
        // deleted.
        owner.handleUploadSuccess(dumps);
        owner.uploading = false;
    }

    public void onUploadFailed(int errorCode, String errorInfo) {
        owner.handleUploadFailed(errorCode, errorInfo);
        owner.uploading = false;
    }
}
