package com.iflytek.crashcollect.crashupload.strategy;

import android.content.Context;
import android.text.format.DateUtils;

import com.iflytek.crashcollect.util.Logger2;
import com.iflytek.crashcollect.userstrategy.UserStrategy;

public class MobileStrategy extends UploadStrategy {  
    
    private static final String TAG = "MobileStrategy";
    
    public MobileStrategy(Context context) {
        super(context);
    }
    
    
    /** 
     *  获取今天已上传的次数 
     *  @return 今天上传次数
     */
    private int getUploadCountToday() { 
        int uploadMobileCountToday = 0; 
        long materLastRequestTime = 0L; 
        try { 
            uploadMobileCountToday = store.getInt("upload_count_today_by_mobile", 0); 
            materLastRequestTime = store.getLong("last_upload_time_by_mobile", 0L); 
        }catch(Throwable e) { 
            if (Logger2.isDebug()) { 
                Logger2.error(TAG, "getUploadCountToday error", e); 
            } 
        } 
        
        if (!DateUtils.isToday(materLastRequestTime)) { 
            uploadMobileCountToday = 0; 
        } 
        
        return uploadMobileCountToday; 
    } 
    
    /** 
     * 获取今天已上传的日志条数
     */
    private int getUploadDatasToday() { 
        int uploadMobileCountToday = 0;
        long materLastRequestTime = 0L;  
        try { 
            uploadMobileCountToday = store.getInt("upload_datas_today_by_mobile", 0); 
            materLastRequestTime = store.getLong("last_upload_time_by_mobile", 0L); 
        }catch(Throwable e) { 
            if (Logger2.isDebug()) { 
                Logger2.error(TAG, "getUploadDatasToday error", e); 
            } 
        } 
        
        if (!DateUtils.isToday(materLastRequestTime)) { 
            uploadMobileCountToday = 0; 
        } 
        
        return uploadMobileCountToday; 
    } 
    
    /** 
     *  获取上传流量
     */
    private long getUploadTrafficsToday() { 
        long uploadMobileTraffics = 0L;
        long materLastRequestTime = 0L;  
        try { 
            uploadMobileTraffics = store.getLong("upload_traffics_today_by_mobile", 0L); 
            materLastRequestTime = store.getLong("last_upload_time_by_mobile", 0L); 
        }catch(Throwable e) { 
            if (Logger2.isDebug()) { 
                Logger2.error(TAG, "getUploadTrafficsToday error", e); 
            } 
        } 
        
        if (!DateUtils.isToday(materLastRequestTime)) { 
            uploadMobileTraffics = 0L; 
        } 
        
        return uploadMobileTraffics; 
    } 

    @Override
    public boolean isFitTimesStrategy() {  
        boolean isFitTimesStrategy = getUploadCountToday() <= UserStrategy.getMaxTimesByMobile();

        Logger2.debug(TAG, "isFitTimesStrategy | ret = " + isFitTimesStrategy);
        
        return isFitTimesStrategy; 
    } 

    @Override
    public boolean isFitDatasStrategy() {
        boolean isFitDatasStrategy = getUploadDatasToday() <= UserStrategy.getMaxDatasByMobile();

        Logger2.debug(TAG, "isFitDatasStrategy | ret = " + isFitDatasStrategy);
        
        return isFitDatasStrategy;
    }

    @Override
    public boolean isFitTrafficsStrategy() {
        boolean isFitTraficsStrategy = getUploadTrafficsToday() <= UserStrategy.getMaxTrafficsByMobile();
        
        Logger2.debug(TAG, "isFitTraficsStrategy | ret = " + isFitTraficsStrategy);
        
        return isFitTraficsStrategy;
    }

    @Override
    public boolean isFitUploadOnlyWifiStrategy() {
	    boolean contrary = !UserStrategy.isUploadOnlyWifi();
	    Logger2.debug(TAG, "isFitUploadOnlyWifiStrategy | uploadOnlyWifi = " + !contrary);
        return contrary;
    }

    @Override
    public void uploadData(int dataSize) {
        int uploadCountTodayByMobile = getUploadCountToday();
        int uploadDatasTodayByMobile = getUploadDatasToday();
        long uploadTrafficsTodayByMobile = getUploadTrafficsToday();
        long uploadTrafficsByMobile = uploadTrafficsTodayByMobile + dataSize;
 
        long nowTime = System.currentTimeMillis();
        
        try {
            store.putInt("upload_count_today_by_mobile", uploadCountTodayByMobile + 1); 
            store.putInt("upload_datas_today_by_mobile", uploadDatasTodayByMobile + 1);
            store.putLong("upload_traffics_today_by_mobile", uploadTrafficsByMobile);
            store.putLong("last_upload_time_by_mobile", nowTime);
        } catch (Throwable e) {
            if (Logger2.isDebug()) {
                Logger2.error(TAG, "uploadData error", e);
            }
        }
    }
}
