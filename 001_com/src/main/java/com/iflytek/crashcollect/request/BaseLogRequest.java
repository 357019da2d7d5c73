package com.iflytek.crashcollect.request;

import com.iflytek.crashcollect.util.DeviceInfo;
import com.iflytek.crashcollect.util.Logger2;
import com.iflytek.crashcollect.i.archive.GZipUtil;
import com.iflytek.crashcollect.util.text.StringUtils;
import com.iflytek.crashcollect.util.thread.executor.TaskExecutors;
import com.iflytek.crashcollect.userstrategy.UserStrategy;
import com.iflytek.crashcollect.userstrategy.UserStrategyInfo;
import com.iflytek.crashcollect.xml.JsonBuilder;
import com.iflytek.crashcollect.xml.XmlElement;
import com.iflytek.crashcollect.xml.XmlPacker;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class BaseLogRequest<T> extends Request<T> {
    
    private static final String TAG = "BaseLogRequest";
    
    private String url;
    
    private boolean gzipEnabled;
    
    private ResponseListener<T> listener;
    
    private String requestTime;
    
    public BaseLogRequest(String url, ResponseListener<T> listener) {
    	this(url, listener, true);
    }
    
    public BaseLogRequest(String url, ResponseListener<T> listener, boolean gzipEnabled) {
        super();
        this.url = url; 
        this.listener = listener; 
        this.gzipEnabled = gzipEnabled;
        this.requestTime = "";
    }
    
    void logError(int error, String msg) { 
        Logger2.debug(TAG, "onError | error " + error + ", msg = " + msg); 
        handleError(error); 
    } 
    
    void handleResult(byte[] result) { 
        Logger2.debug(TAG, "result"); 
            
        if (null == result || result.length == 0) { 
            Logger2.debug(TAG, " onResult | result is null"); 
                
            handleError(-2); 
            return; 
        } 
            
        try {
            if (gzipEnabled) {
                Logger2.debug(TAG, "onResult |  isNeedGZip = true"); 
                    
                byte[] inPlaining = GZipUtil.xor(result, (requestTime + result.length).getBytes());
                result = GZipUtil.decompress(inPlaining); 
            } 
                    
            String str_res = result != null ? new String(result) : null; 
            Logger2.debug(TAG, " onResult | str_res =  " + str_res);  
                        
            T data = parseResult(result); 
            deliverResponse(data); 
        } catch (Exception e) { 
            Logger2.error(TAG, "onResult | ungiz or encrypt error", e); 
            deliverError(-3); 
        }
    }
    
    private void handleError(int errorCode) { 
        Logger2.debug(TAG, "occurError | errorCode = " + errorCode); 
            
        deliverError(errorCode); 
    }
    
    private void deliverError(int errorCode){ 
        Response<T> response = Response.ofError(errorCode); 
        ResponseDelivery.getInstance().postResponse(this, response); 
    } 
    
    private void deliverResponse(T data){ 
        Response<T> response = Response.ofResult(data); 
        ResponseDelivery.getInstance().postResponse(this, response); 
    }
        
    private void sendPost(final String url, final byte[] body){ 
        HttpPostTask postTask = new HttpPostTask(this, url, body);
        TaskExecutors.submit(postTask);
    }
    
    private String packRequest() {
        String request = null;
        try{
            JsonBuilder jsonBuilder = new JsonBuilder();
            DeviceInfo deviceInfo = DeviceInfo.getInstance();
            UserStrategyInfo strategyInfo = UserStrategy.getUserStrategyInfo();

            XmlElement reqElement = jsonBuilder.createElement("request");
            reqElement.addSubElement("cmd").setValue("upload");

            XmlElement baseElement = reqElement.addSubElement("base");
            reqElement.addSubElement("param");
            baseElement.addSubElement("aid").setValue(strategyInfo.getAppId());
            baseElement.addSubElement("imei").setValue(deviceInfo.getImei());
            baseElement.addSubElement("imsi").setValue(deviceInfo.getImsi());
            baseElement.addSubElement("caller").setValue("");
            baseElement.addSubElement("osid").setValue("android");
            baseElement.addSubElement("ua").setValue(deviceInfo.getUa());
            baseElement.addSubElement("ap").setValue(deviceInfo.getAp());
            baseElement.addSubElement("uid").setValue(StringUtils.encode(UserStrategy.getUid()));
            baseElement.addSubElement("userid").setValue("");
            baseElement.addSubElement("sid").setValue("");
            baseElement.addSubElement("df").setValue(StringUtils.encode(strategyInfo.getChannelId()));

            String appVersion = strategyInfo.getAppVersion();
            if ( StringUtils.isEmpty(appVersion) ){
                appVersion = deviceInfo.getDefaultAppVersion();
            }
            baseElement.addSubElement("version").setValue(appVersion);
            baseElement.addSubElement("lg").setValue(null);

            request = XmlPacker.pack(jsonBuilder);
        }catch (Throwable e){
            if ( Logger2.isDebug() ){
                Logger2.error(TAG,  "packRequest error", e);
            }
            return null;
        }

        if ( Logger2.isDebug() ){
            Logger2.debug(TAG, "sRequst = " + request);
        }

        return request;
    }
    
    private void packNextPart(ByteArrayOutputStream out, byte[] content, String contentType){ 
        StringBuilder builder = new StringBuilder(); 
        builder.append("--") 
            .append("=====acme_ossp2.0_blc1.0_nextpart=====") 
            .append("\r\n"); 
        builder.append("Content-Type") 
            .append(":") 
            .append(contentType) 
            .append("\r\n"); 
        builder.append("Content-Length") 
            .append(":") 
            .append(content.length) 
            .append("\r\n"); 
        builder.append("\r\n"); 
        byte[] heards = StringUtils.toBytes(builder.toString()); 
        
        builder.delete(0, builder.length()); 
        builder.append("\r\n") 
            .append("=====acme_ossp2.0_blc1.0_nextpart=====") 
            .append("--") 
            .append("\r\n"); 
        byte[] tails = StringUtils.toBytes(builder.toString()); 
        
        out.write(heards, 0, heards.length); 
        Logger2.debug(TAG, "packNextPart | length = " + content.length);
        out.write(content, 0, content.length); 
        out.write(tails, 0, tails.length); 
    } 
    
    protected String getUrl(){
        return url;
    }

    protected final byte[] buildBody() { 
        String sRequst = packRequest();
        byte[] requestData = StringUtils.toBytes(sRequst);
        
        byte[] extraBody = getExtraBody(); 
        
        ByteArrayOutputStream baos = new ByteArrayOutputStream(); 
        if (requestData != null) {
            packNextPart(baos, requestData, "text/xml"); 
        }
        
        if (extraBody != null) { 
            packNextPart(baos, extraBody, "application/json"); 
        }
        
        byte[] body = baos.toByteArray(); 
        return body; 
    }
    
    protected byte[] getExtraBody() { 
        return null;
    } 
    
    protected String getProtocolVersion() {
        return "2.0";
    }
    
    public long startRequest() {
        Logger2.debug(TAG, "startRequest"); 
    	
    	if (isCanceled()) {
            Logger2.debug(TAG, "startRequest | it's canceled ---> return"); 
            return -1;
    	}
    	
    	String url = null;
    	byte[] body = null;
        try { 
            body = buildBody(); 
            
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss"); 
            String time = sdf.format(new Date()); 
            String baseUrl = getUrl(); 
            
            if(body != null && gzipEnabled) {
                if (Logger2.isDebug()) {
                    String str = new String(body);
                    Logger2.debug(TAG, "sendRequest | body = " + str);
                }
                
                byte[] temp;
                try{
                    temp = GZipUtil.compress(body);
                } catch (Exception e) {
                    Logger2.error(TAG, "startRequest | gZip error!", e);
                    temp = body;
                }
                
                requestTime = time;
                byte[] inPlaining = (time + temp.length).getBytes();
                byte[] resByte = GZipUtil.xor(temp, inPlaining);
                body = resByte;
                
                url = baseUrl + "?c=" + getCommandCode() + "&t=" + time + "&v=" + getProtocolVersion() + "&gz=1";
                
            } else {
                url = baseUrl + "?c=" + getCommandCode() + "&t=" + time + "&v=" + getProtocolVersion() + "&gz=0";
            }
        
            Logger2.debug(TAG, "sendRequest | url = " + url); 
            
            sendPost(url, body); 
            return System.currentTimeMillis();
        }catch(Exception e) { 
            Logger2.error(TAG, "sendRequest error", e); 
            deliverError(-1);
        }
        
        return -1;
    }
    
    protected String getCommandCode() { 
        return "";
    } 
    
    @Override 
    protected void onSuccess(T data) { 
        if (null != listener) {
            listener.onSuccess(data);
        }
    } 
    
    @Override 
    protected void onError(int error){ 
        if (null != listener) {
            listener.onError(error);
        }
    } 
    
    @Override
    public String getContentType() { 
        return "multipart/mixed;boundary=\"=====acme_ossp2.0_blc1.0_nextpart=====\"";
    }
}
