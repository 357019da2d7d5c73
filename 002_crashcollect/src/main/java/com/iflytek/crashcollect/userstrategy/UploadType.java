package com.iflytek.crashcollect.userstrategy;

/**
 * 表示上传类型
 */
public class UploadType {

    /**
     * 精简上传
     */
    public static final int UPLOAD_LITE = 0;

    /**
     * 全部上传
     */
    public static final int UPLOAD_FULL = 1;

    /**
     * 扩展上传
     */
    public static final int UPLOAD_EXTEND = 2;

}
