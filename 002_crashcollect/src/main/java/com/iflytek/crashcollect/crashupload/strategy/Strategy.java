/*
 * Contract for per-network upload limits. Callers check each isFit rule before sending and call
 * uploadData with the traffic amount afterwards so the daily counters advance.
 */
package com.iflytek.crashcollect.crashupload.strategy;

public interface Strategy {

    /**
     * 是否符合每日上传次数策略
     */
    boolean isFitTimesStrategy();

    /**
     * 是否符合每日上传条数策略
     */
    boolean isFitDatasStrategy();

    /**
     * 是否符合每日上传流量策略
     */
    boolean isFitTrafficsStrategy();

    /**
     * 是否符合每日wifi环境上传策略
     */
    boolean isFitUploadOnlyWifiStrategy();

    /**
     * 上传
     */
    void uploadData(int traffics);

}
