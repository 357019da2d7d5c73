/*
 * Picks the controller once, at creation: the full CrashUploadImpl when UserStrategy enables
 * upload, otherwise CrashUploadEmptyImpl. A later change to that setting does not affect a
 * controller that already exists.
 */
package com.iflytek.crashcollect.crashupload;

import android.content.Context;
import android.os.Handler;

import com.iflytek.crashcollect.crashdata.CrashDataManager;
import com.iflytek.crashcollect.userstrategy.UserStrategy;

public class CrashUploadFactory {
    public static CrashUploadController createController(Context context,
                                                         CrashDataManager dataManager, Handler handler) {
        CrashUploadController controller = null;
        if (UserStrategy.isEnableUpload()) {
            controller = new CrashUploadImpl(context, dataManager, handler);
        } else {
            controller = new CrashUploadEmptyImpl();
        }
        return controller;
    }
}
