/*
 * Handles out-of-memory crashes by optionally writing a heap dump and saving it with the crash.
 * handleCrash checks the upload strategy for the current network; only when it asks for extended
 * uploads does it run a GC, write an .hprof file under a dump directory and give that path to
 * DumpDataHelper. It then calls onCrashHandled.
 */
package com.iflytek.crashcollect.processor;

import android.content.Context;
import android.os.Debug;

import com.iflytek.crashcollect.collectcontrol.CrashInfo;
import com.iflytek.crashcollect.dump.DumpDataHelper;
import com.iflytek.crashcollect.util.DeviceInfoUtils;
import com.iflytek.crashcollect.i.Logger;
import com.iflytek.crashcollect.util.NetworkUtil;
import com.iflytek.crashcollect.i.f.StringUtil;
import com.iflytek.crashcollect.userstrategy.UserStrategy;
import com.iflytek.crashcollect.userstrategy.UploadType;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * <p>
 *     描述：OutOfMemoryError 的处理
 * </p>
 */
public class OutOfMemoryCrashProcessor extends BaseCrashProcessor {

    private static final String TAG = "OomCrashProcessor";

    @Override
    public void handleCrash(Context context, CrashInfo crashInfo) {
        Logger.debug(TAG, "handleCrash");
        // A null CrashInfo returns before onCrashHandled is called.
        if(crashInfo==null){
            return ;
        }
        handleOutOfMemory(context, crashInfo);
        onCrashHandled();
    }

    private void handleOutOfMemory(Context context, CrashInfo crashInfo){
        Logger.debug(TAG, "handleOutOfMeoery | call gc and dump hproof data");
        if (shouldSaveDump(context)) {
            // The GC runs before the dump so that the heap being written contains fewer
            // unreachable objects.
            System.gc();
            String dumpFile = dumpHprof(context);
            // dumpHprof may return an empty string, and that empty path is still passed to
            // saveDump.
            saveDumpFile(context, crashInfo, dumpFile);
        }else {
            Logger.debug(TAG, "handleOutOfMeoery | it doesnot save dump!");
        }

    }

    private boolean shouldSaveDump(Context context) {
        boolean ret = false;
        // Wi-Fi and mobile networks each have their own upload type, and only UPLOAD_EXTEND allows
        // a dump.
        if (NetworkUtil.isWifi(context)) {// 是否是无线网络
            ret = UserStrategy.getUploadTypeByWifi() == UploadType.UPLOAD_EXTEND;
        } else {
            ret = UserStrategy.getUploadTypeByMobile() == UploadType.UPLOAD_EXTEND;
        }

        return ret;
    }

    private void saveDumpFile(Context context, CrashInfo crashInfo, String dumpFilePath) {
        DumpDataHelper.saveDump(context, crashInfo, dumpFilePath);
    }


    public  String dumpHprof(Context context) {
        // With debug logging off, no file is written and the result is "".
        if (!Logger.isDebugEnabled()) {
            return "";
        }

        String saveDirectory = getDumpDirectory(context);
        // A null version name gives "vnull" through string concatenation.
        String appVersion = "v" + DeviceInfoUtils.getAppVersionName(context);

        SimpleDateFormat df = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.getDefault());
        String dateStr = df.format(new Date());
        StringBuilder sb = new StringBuilder(saveDirectory);
        // For example, package com.sample.app at version 1.2 gives
        // "<dir>dump/dump_com.sample.app_v1.2_<timestamp>.hprof", with the timestamp in the
        // yyyy_MM_dd_HH_mm_ss pattern.
        sb.append("dump_").append(context.getPackageName()).append("_").append(appVersion).append("_").append(dateStr).append(".hprof");
        String dumpFile = sb.toString();

        try {
            File file = new File(saveDirectory);
            if (!file.exists()) {
                file.mkdirs();
            }

            Logger.debug(TAG,"dumpHprofData | save dump to " + dumpFile);
            Debug.dumpHprofData(dumpFile);
        } catch (Throwable e) {
            if (Logger.isDebugEnabled()) {
                Logger.error(TAG,"dumpHprofData error", e);
            }
        }

        return dumpFile;
    }

    private  String getDumpDirectory(Context context) {
        String baseDir;
        // External storage mounted: the strategy work directory, or the external cache directory
        // when it is empty. Otherwise: the app files directory.
        // Without an external cache directory the app files directory is used as well.
        if (DeviceInfoUtils.isSdcardMounted()) {
            baseDir = UserStrategy.getWorkDir();
            if (StringUtil.isEmpty(baseDir)) {
                File cacheDir = context.getExternalCacheDir();
                baseDir = (cacheDir != null ? cacheDir : context.getFilesDir()).getAbsolutePath();
            }
        } else {
            baseDir = context.getFilesDir().getAbsolutePath();
        }
        // This makes sure exactly one separator sits before "dump"; for example both "/x/files"
        // and "/x/files/" become "/x/files/dump/".
        if (!baseDir.endsWith(File.separator)) {
            baseDir += File.separator;
        }

        StringBuilder sb = new StringBuilder(baseDir);
        sb.append("dump").append(File.separator);
        return sb.toString();
    }


}
