package com.iflytek.ocr;

/**
 * OCR的jni接口类
 * 
 */
public class ocr
{
    /**
     * Every method below is native and resolves against the library loaded here, so it must load
     * before any call. The Initialize and Uninitialize methods are static. The session methods are
     * instance methods, so they need an ocr object. The String handle returned by a SessionBegin
     * call is passed to the matching ImageWrite, SourceWrite, TextWrite, GetResult and SessionEnd
     * calls of the same family. The caller allocates the int[] parameters such as ret, endFlag and
     * resultSize, and the native code writes its results into them. The Javadoc describes ret as a
     * one-element array. Read ret[0] after the call rather than relying only on the return value,
     * because failures are reported there.
     */
    static
    {
        // On Android this looks for libocr.so in the app's native library path. If it is missing,
        // UnsatisfiedLinkError propagates out of class initialisation and any later use of the
        // class fails with NoClassDefFoundError.
        System.loadLibrary("ocr");
    }

    /**
     * 初始OCR模块
     * 
     * @param strServerName 服务器的url地址
     * @param dir 配置文件的存放路径。路径以/结束
     * @param iMaxCache 本地存储最大值。缺省为0，使用系统默认值
     * @return 成功 ：0 失败：返回2200 表示还没有下载处理库，该ocr模块还不可用。<br>
     * 失败：返回2110 表示ocr连接服务器失败，网络错误。<br>
     */
    public static native int OCRInitialize(String strServerName, String dir, int iMaxCache);

    /**
     * 反初始化OCR模块
     * 
     * @return 0：成功
     */
    public static native int OCRUninitialize();
    
    /**
     * 初始ELLE模块
     * 
     * @param strServerName 服务器的url地址
     * @param dir 配置文件的存放路径。路径以/结束
     * @param iMaxCache 本地存储最大值。缺省为0，使用系统默认值
     * @return 成功 ：0 失败：返回2200 表示还没有下载处理库，该ocr模块还不可用。<br>
     * 失败：返回2110 表示ocr连接服务器失败，网络错误。<br>
     */
    public static native int ELLEInitialize(String strServerName, String dir, int iMaxCache);

    /**
     * 反初始化ELLE模块
     * 
     * @return 0：成功
     */
    public static native int ELLEUninitialize();
    
	/**
     * 初始EV模块
     * 
     * @param strServerName 服务器的url地址
     * @param dir 配置文件的存放路径。路径以/结束
     * @param iMaxCache 本地存储最大值。缺省为0，使用系统默认值
     * @return 成功 ：0 失败：返回2200 表示还没有下载处理库，该ocr模块还不可用。<br>
     * 失败：返回2110 表示ocr连接服务器失败，网络错误。<br>
     */
    public static native int EVInitialize(String strServerName, String dir, int iMaxCache);

    /**
     * 反初始化EV模块
     * 
     * @return 0：成功
     */
    public static native int EVUninitialize();
    

    /**
     * 初始SA模块
     * 
     * @param strServerName 服务器的url地址
     * @param dir 配置文件的存放路径。路径以/结束
     * @param iMaxCache 本地存储最大值。缺省为0，使用系统默认值
     * @return 成功 ：0 失败：返回2200 表示还没有下载处理库，该ocr模块还不可用。<br>
     * 失败：返回2110 表示ocr连接服务器失败，网络错误。<br>
     */
    public static native int SAInitialize(String strServerName, String dir, int iMaxCache);

    /**
     * 反初始化SA模块
     * 
     * @return 0：成功
     */
    public static native int SAUninitialize();
    
    
    /**
     * 创建OCR识别会话
     * 
     * @param strSessionBegin 创建识别会话参数<br>
     * | 字段 名称 | 默认值| 说明 |<br>
     * | language | en_us | 语种设置，见语种列表|<br>
     * | area | home      | 场景设置，见场景说明列表|<br>
     * | recognizer_type | recg|文本编码识别选择 recg或unrecg|<br>
     * | unrecg_mode | auto|非编码图片处理模式：single:单文本块处理 /mult:多文本块处理/ auto:自动判定|<br>
     * | encoding | fix_area |川卡前景背景染色图片处理方式 fix_color：带前景背景编码操作 |<br>
     * | ocr_log | none |日志模式。 none ：不记录日志 /errors：记录错误日志 / warnings：记录错误日志和警告日志 /all：全记录 |<br>
     * @param ret 返回值数组[1]，0成功，否则失败
     * @return 成功：返回非零值
     *         失败：返回0
     */
    public native String  OCRSessionBegin(String strSessionBegin, int[] ret);
    
    /**
     * 结束OCR识别会话
     * 
     * @param strSessionHandle 调用OCRSessionBegin返回的值
     * @return 错误码
     */
    public native int OCRSessionEnd(String strSessionHandle);
    
    /**
     * 向后台写入用户的图片
     * 
     * @param strSessionHandle 调用OCRSessionBegin返回的值
     * @param strParameters 操作参数集合<br>
     * | 字段 名称 | 范围                     | 默认值|  说明         |<br>
     * | cmd       | Ready/OK/NOK             | NOK   |  操作命令   |<br>
     * | box       | 左上顶点x,y,右下顶点x,y | 中间0.618区域 | 输入需要后台识别图片的区域 |<br>
     * | box_error | 0-300                    | 50    | 输入区域参数的局差（每个参数误差）|<br>
     * @param imgData  图片数据
     * @param size      图片数据大小
     * @param classtype  图片信息描述。
     * <br> 图片信息包括： type 图片类型,value 图片分辨率  dpi。其中type定义：<br>
     * |寄存器     值 |   作用                    | <br>
     * | TC         8     | 8比特灰度或彩色位图      |<br>
     * | TC_1       1     | 1比特黑白位图            |<br>
     * | TC_8       2     | 8比特灰度或彩色压缩位图  |<br>
     * | TC_24      3     | 24比特灰度或彩色的压缩图 |<br>
     * | TC_TIFF    5     | Tiff压缩文件             |<br>
     * 例如：@@img=data;para=info ；info格式为:";bpp=dpi;classtype"；如@@img=data;para=3;300；
     * @return 错误码
     */
    public native int OCRImageWrite(String strSessionHandle, String strParameters, 
            int classtype, byte[] imgData, int size,int width);

    /**
     * 调用后台识别结果
     * 
     * @param strSessionHandle 调用OCRSessionBegin返回的值
     * @param ret 返回值数组[1]，0成功，否则失败
     * @return 成功：返回识别整体结果（GBK）
     *         失败：ret[0]=-1022 用户无权限
     *               ret[0]=-1023息跟据况模确配
     *               ret[0]=-1024图片过大
     *               ret[0]=-1017表示之前未调用OCRImageWrite
     *               ret[0]=2204 表明服务端未启动，需要重新启动
     *               ret[0]=2220或2221或2222表明网络连接出错，需要再次试一试
     */
    public native String  OCRGetResult(String strSessionHandle, int[] endFlag, int[] ret, int[] resultSize);
    
	/**
     * 调用后台识别结果
     * 
     * @param strSessionHandle 调用OCRSessionBegin返回的值
     * @param outBuf 输出包含图像结果块
     * @param outSize 输入原图像数据和参数，输出整短整图
     * @return 返回值 0为成功，否则为失败
     *               2200:连接指定服务器端管理发送超时错误
     */
    public native int QOCREX(String strSessionHandle, String strParameters, 
            byte[] srcimgdata, int srcimgsize,
            byte[] outBuf, int[] outSize);
    
	/**
     * 一句话ocr接口
     * 前台输入景拍摄的词，离线识别，识别后填写到编码公式输入栏
     * 
     * @param strServerName: 在线时填ip和端口如"192.168.1.1:8000"，该接口自动完成建立session，如果发现长 *           时间没有连接而会话超时，再重新建立会话。如为"LOCAL:"时为本地识别，如果遇到错误码2200 *           表示没有本地识别库。
     * @param strSessionBegin: 识别引擎参数，后期会调整
     * @param imagedata: 图片数据
     * @param resultSize: 输出识别结系数组[1]
     * @return 错误码：
     *         60001：无网络资源
     *         3110：内存不足
     *         60004：表示错误
     *         0：用户会话过期，请重新创建（间隔不能太长，目前10分钟有效）
     */
    public native int QOCR(String strServerName, String strSessionBegin, 
            int classId, byte[] imagedata,int[] resultSize);

    
    /**
     * 创建ELLE识别会话
     * 
     * @param strSessionBegin 创建识别会话参数<br>
     * | 字段 名称 | 默认值| 说明 |<br>
     * | language | en_us | 语种设置，见语种列表|<br>
     * | area | home      | 场景设置，见场景说明列表|<br>
     * | recognizer_type | recg|文本编码识别选择 recg或unrecg|<br>
     * | unrecg_mode | auto|非编码图片处理模式：single:单文本块处理 /mult:多文本块处理/ auto:自动判定|<br>
     * | encoding | fix_area |川卡前景背景染色图片处理方式 fix_color：带前景背景编码操作 |<br>
     * | ocr_log | none |日志模式。 none ：不记录日志 /errors：记录错误日志 / warnings：记录错误日志和警告日志 /all：全记录 |<br>
     * @param ret 返回值数组[1]，0成功，否则失败
     * @return 成功：返回非零值
     *         失败：返回0
     */
    public native String ELLESessionBegin(String strSessionBegin, int[] ret);
    
    /**
     * 结束ELLE识别会话
     * 
     * @param strSessionHandle 调用ELLESessionBegin返回的值
     * @return 错误码
     */
    public native int ELLESessionEnd(String strSessionHandle);
    
    /**
     * 向后台写入用户的图片
     * 
     * @param strSessionHandle 调用ELLESessionBegin返回的值
     * @param strParameters 参数默认
     *        
     *        例如：@@img=data;para=info；
     * @param inBuf  图片数据
     * @param inSize  图片数据大小
     * @param ret  返回值
     *        图片数据正确为0
     */
    public native int ELLEImageWrite(String strSessionHandle, String strParameters,
            byte[] inBuf, int inSize, int ret);

    /**
     * 调用后台识别结果
     * 
     * @param strSessionHandle 调用ELLESessionBegin返回的值
     * @param ret 返回值数组[1]，0成功，否则失败
     *        ret=60006 表示会话超时，需要新建会话！
     */
    public native String  ELLEGetResult(String strSessionHandle, int[] endFlag, int[] ret);
    
    /**
     * 创建EV识别会话
     * 
     * @param strSessionBegin 创建识别会话参数<br>
     * | 字段 名称 | 默认值| 说明 |<br>
     * | language | en_us | 语种设置，见语种列表|<br>
     * | area | home      | 场景设置，见场景说明列表|<br>
     * | recognizer_type | recg|文本编码识别选择 recg或unrecg|<br>
     * | unrecg_mode | auto|非编码图片处理模式：single:单文本块处理 /mult:多文本块处理/ auto:自动判定|<br>
     * | encoding | fix_area |川卡前景背景染色图片处理方式 fix_color：带前景背景编码操作 |<br>
     * | ocr_log | none |日志模式。 none ：不记录日志 /errors：记录错误日志 / warnings：记录错误日志和警告日志 /all：全记录 |<br>
     * @param ret 返回值数组[1]，0成功，否则失败
     * @return 成功：返回非零值
     *         失败：返回0
     */
    public native String  EVSessionBegin(String strSessionBegin, int[] ret);
    
    /**
     * 结束EV识别会话
     * 
     * @param strSessionHandle 调用EVSessionBegin返回的值
     * @return 错误码
     */
    public native int EVSessionEnd(String strSessionHandle);
    
    /**
     * 向后台写入用户的图片
     * 
     * @param strSessionHandle 调用EVSessionBegin返回的值
     * @param strParameters 参数默认
     *        
     *        例如：@@img=data;para=info；
     * @param inBuf  图片数据
     * @param inSize  图片数据大小
     * @param ret  返回值
     *        图片数据正确为0
     */
    public native int EVImageWrite(String strSessionHandle, String strParameters,
            byte[] inBuf, int inSize, int ret);

    /**
     * 调用后台识别结果
     * 
     * @param strSessionHandle 调用EVSessionBegin返回的值
     * @param ret 返回值数组[1]，0成功，否则失败
     *        ret=60006 表示会话超时，需要新建会话！
     */
    public native String  EVGetResult(String strSessionHandle, int[] endFlag, int[] ret);
    
    /**
     * 创建识别会话
     * 
     * @param strSessionBegin 创建识别会话参数<br>
     * | 字段 名称 | 默认值| 说明 |<br>
     * | language | en_us | 语种设置，见语种列表|<br>
     * | area | home      | 场景设置，见场景说明列表|<br>
     * | recognizer_type | recg|文本编码识别选择 recg或unrecg|<br>
     * | unrecg_mode | auto|非编码图片处理模式：single:单文本块处理 /mult:多文本块处理/ auto:自动判定|<br>
     * | encoding | fix_area |川卡前景背景染色图片处理方式 fix_color：带前景背景编码操作 |<br>
     * | ocr_log | none |日志模式。 none ：不记录日志 /errors：记录错误日志 / warnings：记录错误日志和警告日志 /all：全记录 |<br>
     * @param ret 返回值数组[1]，0成功，否则失败
     * @return 成功：返回非零值
     *         失败：返回0
     */
    public native String  SASessionBegin(String strSessionBegin, int[] ret);
    
    /**
     * 结束识别会话
     * 
     * @param strSessionHandle 调用SASessionBegin返回的值
     * @return 错误码
     */
    public native int SASessionEnd(String strSessionHandle);
    
    /**
     * 向后台写入源文本
     * 
     * @param strSessionHandle 调用SASessionBegin返回的值
     * @param strParameters 参数默认
     *        
     *        例如：@@img=data;para=info；
     * @param inBuf  图片数据
     * @param inSize  图片数据大小
     * @param ret  返回值
     *        图片数据正确为0
     */
    public native int SASourceWrite(String strSessionHandle, String strParameters,
            byte[] inBuf, int inSize, int ret);
    /**
     * 向后台写入用于排版的文本
     * 
     * @param strSessionHandle 调用SASessionBegin返回的值
     * @param strParameters 参数默认
     *        
     *        例如：@@img=data;para=info；
     * @param inBuf  图片数据
     * @param inSize  图片数据大小
     * @param ret  返回值
     *        图片数据正确为0
     */
    public native int SATextWrite(String strSessionHandle, String strParameters,
            byte[] inBuf, int inSize, int ret);

    /**
     * 调用后台识别结果
     * 
     * @param strSessionHandle 调用SASessionBegin返回的值
     * @param ret 返回值数组[1]，0成功，否则失败
     *        ret=60006 表示会话超时，需要新建会话！
     */
    public native String  SAGetResult(String strSessionHandle, int[] endFlag, int[] ret);
    
}
