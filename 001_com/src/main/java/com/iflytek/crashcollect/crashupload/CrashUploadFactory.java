package com.iflytek.crashcollect.crashupload;

import android.content.Context;
import android.os.Handler;

import com.iflytek.crashcollect.crashdata.CrashDataManager;
import com.iflytek.crashcollect.userstrategy.UserStrategy;

public class CrashUploadFactory {
    /**
     * Upload permission is read once here; a later change needs a new uploader, otherwise
     * NoOpUploader is used.
     */
    public static CrashUploader createUploader(Context context, CrashDataManager dataManager, Handler handler) {
        CrashUploader ret = null;
        if (UserStrategy.isEnableUpload()) {
            ret = new CrashUploadImpl(context, dataManager, handler);
        } else {
            ret = new NoOpUploader();
        }
        return ret;
    }
}
