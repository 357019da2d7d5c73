package com.iflytek.crashcollect.crashupload;

import com.iflytek.crashcollect.dump.DumpEntity;

import java.util.List;

/**
 * Clears the owner's in-flight flag after either outcome. On success, deletion runs first, so the
 * next check will not resend the same dumps.
 */
class DumpUploadListener implements UploadListener {

    final DumpFileUpload owner;
    final List dumps;

    DumpUploadListener(DumpFileUpload file, List<DumpEntity> list){
        owner = file;
        dumps = list;
    }
    @Override
    public void onUploadSuccess() {
        owner.handleUploadSuccess(dumps);
        owner.uploading = false;
    }

    @Override
    public void onUploadFailed(int code, String msg) {
        owner.handleUploadFailed(code, msg);
        owner.uploading = false;
    }
}
