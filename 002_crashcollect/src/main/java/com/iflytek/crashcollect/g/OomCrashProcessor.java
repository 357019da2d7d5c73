/*
 * Handles out-of-memory crashes by optionally writing a heap dump and attaching its path to the
 * crash record. handleCrash runs dumpOnOom and then onCrashHandled. A dump is attempted only when
 * the upload type for the current network, read from UserStrategy, is UPLOAD_EXTEND. In that case
 * it requests a GC, writes an .hprof file with Debug.dumpHprofData and passes the path to
 * DumpDataHelper.saveDump. The file is written only while debug logging is enabled; otherwise an
 * empty path is saved.
 */
package com.iflytek.crashcollect.g;

import android.content.Context;
import android.os.Debug;

import com.iflytek.crashcollect.collectcontrol.CrashInfo;
import com.iflytek.crashcollect.processor.BaseCrashProcessor;
import com.iflytek.crashcollect.dump.DumpDataHelper;
import com.iflytek.crashcollect.i.DeviceInfoUtils;
import com.iflytek.crashcollect.i.Logger;
import com.iflytek.crashcollect.util.NetworkUtil;
import com.iflytek.crashcollect.i.f.StringUtil;
import com.iflytek.crashcollect.userstrategy.UploadType;
import com.iflytek.crashcollect.userstrategy.UserStrategy;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class OomCrashProcessor extends BaseCrashProcessor {
    @Override
    public void handleCrash(Context context, CrashInfo crashInfo) {
        Logger.debug("OomCrashProcessor", "handleCrash");
        // A null crash returns before onCrashHandled, so that call is skipped too.
        if (crashInfo == null) {
            return;
        }
        
        dumpOnOom(context, crashInfo);

        onCrashHandled();
    }
    
    private boolean isDumpAllowed(Context context) {
    	boolean retVal = false;
    	int uploadType = 0;
        // Wi-Fi and mobile each have their own upload type. Any value other than UPLOAD_EXTEND on
        // the current network means no dump.
        if (NetworkUtil.isWifiConnected(context)) {
            uploadType = UserStrategy.getUploadTypeByWifi();
        } else {
            uploadType = UserStrategy.getUploadTypeByMobile();
        }
        
        if (uploadType == UploadType.UPLOAD_EXTEND) {
        	retVal = true;
        }
    	
    	return retVal;
    }

    private void dumpOnOom(Context context, CrashInfo crashInfo) {
        Logger.debug("OomCrashProcessor", "handleOutOfMeoery | call gc and dump hproof data");
        if (isDumpAllowed(context)) {
            // A collection is requested first so that the dump tends to hold fewer unreachable
            // objects.
            System.gc();
            //dump
            String dumpPath = dumpHprofFile(context);
            //save
            saveDump(context, crashInfo, dumpPath);
        }else {
            Logger.debug("OomCrashProcessor", "handleOutOfMeoery | it doesnot save dump!");
        }        
    }
    
    private void saveDump(Context context, CrashInfo crashInfo, String dumpFilePath) {
        DumpDataHelper.saveDump(context, crashInfo, dumpFilePath);
    }
    
    public String dumpHprofFile(Context context) {
        // With debug logging off, no file is written and "" is returned, and saveDump still
        // receives that empty path.
        if (!Logger.isDebugEnabled()) {
            return "";
        }
        
        //get dump file
        String dir = getDumpDirectory(context);
        String version = "v" + DeviceInfoUtils.getVersionName(context);
        SimpleDateFormat df = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss",
                Locale.getDefault());
        // Example: with package name p and version name 1.2 the file is
        // dump_p_v1.2_yyyy_MM_dd_HH_mm_ss.hprof inside the dump directory, with the time pattern
        // filled in. A null version name turns the middle part into "vnull".
        String dumpFilePath = dir + "dump_" + context.getPackageName() + "_" + version + "_"
                + df.format(new Date()) + ".hprof";
        
        try {
            //dump
            File fileDir = new File(dir);
            // Missing directories are created first. Any failure here or in the dump is caught and
            // logged only when debug logging is on, and the path is returned even if no file was
            // written.
            if (!fileDir.exists()) {
                fileDir.mkdirs();
            }
            Logger.debug("OomCrashProcessor", "dumpHprofData | save dump to " + dumpFilePath);
            Debug.dumpHprofData(dumpFilePath);
        } catch (Throwable e) {
            if (Logger.isDebugEnabled()) {
                Logger.error("OomCrashProcessor", "dumpHprofData error", e);
            }
        }
        
        return dumpFilePath;
    }
    
    /**
     * With external storage enabled, uses the strategy's work directory, or the external cache
     * directory when that is empty. Otherwise uses the internal files directory. The result always
     * ends with "dump" and a separator. Without an external cache directory the internal files
     * directory is used as well.
     */
    private String getDumpDirectory(Context context) {
        String basePath = null;
        if (DeviceInfoUtils.hasExternalStorage()) {
            basePath = UserStrategy.getWorkDir();
            if (StringUtil.isEmpty(basePath)) {
                File cacheDir = context.getExternalCacheDir();
                basePath = (cacheDir != null ? cacheDir : context.getFilesDir()).getAbsolutePath();
            }
        } else {
            basePath = context.getFilesDir().getAbsolutePath();
        }
        // A separator is added only when it is missing, so "/a/b" and "/a/b/" both give
        // "/a/b/dump/".
        if (!basePath.endsWith(File.separator)) {
            basePath += File.separator;
        }
        return basePath + "dump" + File.separator;
    }
}
