package com.iflytek.crashcollect.crashupload.strategy;

import android.content.Context;
import android.text.format.DateUtils;

import com.iflytek.crashcollect.util.Logger2;
import com.iflytek.crashcollect.userstrategy.UserStrategy;

public class WifiStrategy extends UploadStrategy {
    
    private static final String TAG = "WifiStrategy";
    
    public WifiStrategy(Context context) {
        super(context);
    }
    
    /** 
     *  获取今天已上传的次数 
     *  @return 今天上传次数
     */
    private int getUploadCountToday() { 
        int uploadCountToday = 0; 
        long lastUploadTime = 0L; 
        try { 
            uploadCountToday = store.getInt("upload_count_today_by_wiwi", 0); 
            lastUploadTime = store.getLong("last_upload_time_by_wifi", 0L); 
        }catch(Throwable e) { 
            if (Logger2.isDebug()) { 
                Logger2.error(TAG, "getUploadCountToday error", e); 
            } 
        } 
        
        if (!DateUtils.isToday(lastUploadTime)) { 
            uploadCountToday = 0; 
        } 
        
        return uploadCountToday; 
    } 
    
    /** 
     * 获取今天已上传的日志条数
     */
    private int getUploadDatasToday() { 
        int uploadCountToday = 0;
        long lastUploadTime = 0L;  
        try { 
            uploadCountToday = store.getInt("upload_datas_today_by_wifi", 0); 
            lastUploadTime = store.getLong("last_upload_time_by_wifi", 0L); 
        }catch(Throwable e) { 
            if (Logger2.isDebug()) { 
                Logger2.error(TAG, "getUploadDatasToday error", e); 
            } 
        } 
        
        if (!DateUtils.isToday(lastUploadTime)) { 
            uploadCountToday = 0; 
        } 
        
        return uploadCountToday; 
    } 
    
    /** 
     *  获取上传流量
     */
    private long getUploadTrafficsToday() { 
        long uploadTrafficsToday = 0L;
        long lastUploadTime = 0L;  
        try { 
            uploadTrafficsToday = store.getLong("upload_traffics_today_by_wifi", 0L); 
            lastUploadTime = store.getLong("last_upload_time_by_wifi", 0L); 
        }catch(Throwable e) { 
            if (Logger2.isDebug()) { 
                Logger2.error(TAG, "getUploadTrafficsToday error", e); 
            } 
        } 
        
        if (!DateUtils.isToday(lastUploadTime)) { 
            uploadTrafficsToday = 0L; 
        } 
        
        return uploadTrafficsToday; 
    } 

    @Override
    public boolean isFitTimesStrategy() {
        int uploadCountToday = getUploadCountToday();
        boolean isFitTimesStrategy = uploadCountToday <= UserStrategy.getMaxTimesByWifi(); 
        
        Logger2.debug(TAG, "isFitTimesStrategy | ret = " + uploadCountToday + ", maxTimesByWifi = " + UserStrategy.getMaxTimesByWifi());
        
        return isFitTimesStrategy; 
    }

    @Override
    public boolean isFitDatasStrategy() {
        int uploadDatasToday = getUploadDatasToday();
        boolean isFitDatasStrategy = uploadDatasToday <= UserStrategy.getMaxDatasByWifi(); 

        Logger2.debug(TAG, "isFitDatasStrategy | ret = " + uploadDatasToday + ", maxDatasByWifi = " + UserStrategy.getMaxDatasByWifi()); 
            
        return isFitDatasStrategy; 
    }

    @Override
    public boolean isFitTrafficsStrategy() {
        long trafficsByWifi = getUploadTrafficsToday();
        boolean isFitTraficsStrategy = trafficsByWifi <= UserStrategy.getMaxTrafficsByWifi(); 
        
        Logger2.debug(TAG, "isFitTraficsStrategy | ret = " + trafficsByWifi + ", maxTrafficsByWifi = " + UserStrategy.getMaxTrafficsByWifi());  
        
        return isFitTraficsStrategy;
    }

    @Override
    public boolean isFitUploadOnlyWifiStrategy() {
        return true;
    }

    @Override
    public void uploadData(int dataSize) {
        int uploadCountTodayByWifi = getUploadCountToday();
        int uploadDatasTodayByWifi = getUploadDatasToday();
        long uploadTrafficsTodayByWifi = getUploadTrafficsToday();
        long uploadTrafficsByWifi = uploadTrafficsTodayByWifi + dataSize;
        
        long nowTime = System.currentTimeMillis();
        try {
            store.putInt("upload_count_today_by_wiwi", uploadCountTodayByWifi + 1); 
            store.putInt("upload_datas_today_by_wifi", uploadDatasTodayByWifi + 1); 
            store.putLong("upload_traffics_today_by_wifi", uploadTrafficsByWifi); 
            store.putLong("last_upload_time_by_wifi", nowTime); 
        } catch (Throwable e) {
            if (Logger2.isDebug()) {
                Logger2.error(TAG, "uploadData error", e); 
            } 
  
        } 
    }

}
