/*
 * Base for log upload requests. startRequest builds a multipart body from an XML part describing
 * the device and app plus an optional JSON part from getJsonBody. It then adds client code,
 * timestamp and version to the URL, can gzip and XOR the body, and queues it on the thread pool as
 * a PostRequestTask. The task calls handleResponse or onError on that worker thread, where the
 * reply is unscrambled, parsed by the subclass and posted through ExecutorDelivery. The delivery
 * handler's thread finally reaches the listener through onSuccess or onFailure.
 */
package com.iflytek.crashcollect.request;

import com.iflytek.crashcollect.userstrategy.UserStrategy;
import com.iflytek.crashcollect.userstrategy.UserStrategyInfo;
import com.iflytek.crashcollect.i.EnvironmentInfo;
import com.iflytek.crashcollect.i.Logger;
import com.iflytek.crashcollect.i.i.DataUtil;
import com.iflytek.crashcollect.i.f.StringUtil;
import com.iflytek.crashcollect.i.thread.ThreadPool;
import com.iflytek.crashcollect.xml.XmlDocument;
import com.iflytek.crashcollect.xml.XmlElement;
import com.iflytek.crashcollect.xml.XmlPacker;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 上报log的请求基类
 */
public abstract class BaseLogRequest<T> extends Request<T> {

    /**
     * Raw type, set once in the constructor; it may be null, in which case results are dropped
     * without notice.
     */
    private ResponseListener listener;

    /**
     * Holds the timestamp that keyed the request body; handleResponse reuses it to unscramble the
     * reply, so an instance should carry one request at a time.
     */
    private String gzipKey;

    /**
     * Covers both directions: when set, the request is compressed and XORed, and the reply is
     * expected in the same form.
     */
    private boolean needGzip;

    private String url;

    public BaseLogRequest(String url, ResponseListener<T> listener) {
        // Compression is on unless the three-argument constructor turns it off.
        this(url, listener, true);
    }

    public BaseLogRequest(String url, ResponseListener<T> listener, boolean needGzip) {
        this.url = url;
        this.listener = listener;
        this.needGzip = needGzip;
        gzipKey = "";
    }

    protected String getUrl() {
        return this.url;
    }

    /**
     * Throws IllegalStateException when the XML could not be built; startRequest catches it and
     * reports failure -1.
     */
    protected final byte[] buildBody() {
        String sReq = packRequest();
        if (sReq == null) {
            throw new IllegalStateException("request xml not built");
        }
        byte[] xmlBytes = StringUtil.toUtf8Bytes(sReq);
        byte[] jsonBytes = getJsonBody();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // Parts are written in a fixed order, XML first and then JSON, each framed by writePart
        // with its own type and length.
        if (xmlBytes != null) {
            writePart(baos, xmlBytes, "text/xml");
        }

        if (jsonBytes != null) {
            writePart(baos, jsonBytes, "application/json");
        }

        return baos.toByteArray();
    }

    /**
     * Subclasses override this to add a JSON part; null means the body carries only the XML part.
     */
    protected byte[] getJsonBody() {
        return null;
    }

    protected String getVersion() {
        return "2.0";
    }

    public long startRequest() {
        Logger.debug(logTag, "startRequest");

        // A canceled request returns -1 before anything is built or queued, and the listener gets
        // no callback.
        if (isCanceled()) {
            Logger.debug(logTag, "startRequest | it's canceled ---> return");
            return -1;
        }

        try {
            byte[] body = buildBody();
            // The same sNow string goes into the t parameter and into the XOR key, so both sides
            // of the exchange share one value.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
            String sNow = sdf.format(new Date());

            String baseUrl = getUrl();
            // The query has the form ?c=<client code>&t=<yyyyMMddHHmmss>&v=<version>, with an
            // empty client code and version 2.0 unless a subclass overrides them.
            String sUrl = baseUrl + "?c=" + getClientCode() + "&t=" + sNow + "&v=" + getVersion();
            if (body != null && needGzip) {
                if (Logger.isDebugEnabled()) {
                    String sBody = new String(body);
                    Logger.debug(logTag, "sendRequest | body = " + sBody);
                }
                try {
                    body = DataUtil.gzip(body);
                } catch (Exception e) {
                    Logger.error(logTag, "startRequest | gZip error!", e);
                }
                // The key must be saved before sending, because the reply is unscrambled with the
                // same timestamp.
                gzipKey = sNow;
                // The key is the timestamp string followed by the decimal length of the compressed
                // body; for example, a 120-byte body uses the timestamp with "120" appended.
                body = DataUtil.xor(body, (sNow + body.length).getBytes());
                sUrl += "&gz=1";
            } else {
                sUrl += "&gz=0";
            }

            Logger.debug(logTag, "sendRequest | url = " + sUrl);
            // postRequest only queues the task, so the value returned below marks dispatch, not
            // completion.
            postRequest(sUrl, body);

        } catch (Exception e) {
            Logger.error(logTag, "sendRequest error", e);
            // A build failure is still delivered through the handler, so the listener hears about
            // it on the same thread as any other result.
            deliverFailure(-1);
            return -1;
        }

        // Returns the dispatch time in milliseconds, or -1 when the request was canceled or
        // building failed.
        return System.currentTimeMillis();
    }

    /**
     * Called from PostRequestTask on the worker thread after a network exception; msg is only
     * logged, and the listener sees just the code.
     */
    void onError(int errorCode, String msg) {
        Logger.debug(logTag, "onError | error " + errorCode + ", msg = " + msg);
        reportError(errorCode);
    }

    void handleResponse(byte[] body) {
        // 处理返回结果
        Logger.debug(logTag, "result");
        // An empty reply becomes error -2; this includes a non-200 status, for which
        // PostRequestTask passes null.
        if (body == null || body.length == 0) {
            Logger.debug(logTag, " onResult | result is null");
            reportError(-2);
            return;
        }

        try {
            if (needGzip) {
                Logger.debug(logTag, "onResult |  isNeedGZip = true");
                // Steps run in reverse order of sending: XOR first with the saved timestamp plus
                // the length of the reply as received, then gunzip.
                body = DataUtil.xor(body, (gzipKey + body.length).getBytes());
                body = DataUtil.gunzip(body);
            }

            String str_res = null;
            if (body != null) {
                str_res = new String(body);
            }
            Logger.debug(logTag, " onResult | str_res =  " + str_res);

            // Failures in parsing and in unscrambling both end as failure -3.
            T result = parseResponse(body);
            deliverResult(result);
        } catch (Exception ex) {
            Logger.error(logTag, "onResult | ungiz or encrypt error", ex);
            deliverFailure(-3);
        }
    }

    private void reportError(int errorCode) {
        Logger.debug(logTag, "occurError | errorCode = " + errorCode);
        deliverFailure(errorCode);
    }

    /**
     * Both delivery paths use ExecutorDelivery.getInstance, so ExecutorDelivery.init must have run
     * before any request completes.
     */
    private void deliverFailure(int errorCode) {
        Response response = Response.ofError(errorCode);
        ExecutorDelivery.getInstance().postResponse(this, response);
    }

    private void deliverResult(T result) {
        Response response = Response.ofResult(result);
        ExecutorDelivery.getInstance().postResponse(this, response);
    }

    protected String getClientCode() {
        return "";
    }

    private final String logTag = "BaseLogRequest";

    /**
     * Runs on the delivery handler's thread, called by ResponseDeliveryRunnable.
     */
    @Override
    protected void onSuccess(T result) {
        if (listener != null) {
            listener.onSuccess(result);
        }
    }

    @Override
    protected void onFailure(int errorCode) {
        if (listener != null) {
            listener.onFailure(errorCode);
        }
    }

    /**
     * The HTTP call runs on ThreadPool.executor, so startRequest returns without waiting on the
     * network.
     */
    private void postRequest(String url, byte[] body) {
        PostRequestTask task = new PostRequestTask(this, url, body);
        ThreadPool.executor.submit(task);
    }

    /**
     * 打包请求参数
     */
    private String packRequest() {
        // Returns null on any error so that buildBody can signal the failure.
        String sRequst = null;
        try {
            XmlDocument document = new XmlDocument();
            EnvironmentInfo envInfo = EnvironmentInfo.getCurrentInstance();

            XmlElement rootElement = document.createRootElement(NODE_REQUEST);
            UserStrategyInfo userStrategy = UserStrategy.getUserStrategyInfo();

            rootElement.addSubElement(NODE_CMD).setValue("upload");
            XmlElement baseNode = rootElement.addSubElement(NODE_BASE);
            rootElement.addSubElement(NODE_PARAM);// param节点不需要有值

            baseNode.addSubElement(NODE_AID).setValue(userStrategy.getAppId());
            baseNode.addSubElement(NODE_IMEI).setValue(envInfo.getDeviceId());
            baseNode.addSubElement(NODE_IMSI).setValue(envInfo.getSubscriberId());
            baseNode.addSubElement(NODE_CALLER).setValue("");
            baseNode.addSubElement(NODE_OSID).setValue("android");
            baseNode.addSubElement(NODE_USER_AGENT).setValue(envInfo.getBaseInfo());

            baseNode.addSubElement(NODE_ACCESS_POINT).setValue(envInfo.getNetworkType());
            baseNode.addSubElement(NODE_USER_ID).setValue(StringUtil.trimToNull(UserStrategy.getUid()));
            baseNode.addSubElement("userid").setValue("");
            baseNode.addSubElement("sid").setValue("");

            // The uid and channel values go through trimToNull before they are set on their nodes.
            baseNode.addSubElement(NODE_CHANNEL_ID).setValue(StringUtil.trimToNull(userStrategy.getChannelId()));

            // The app version from the user strategy wins; the environment's version is used only
            // when that one is empty.
            String appVersion = userStrategy.getAppVersion();
            if (StringUtil.isEmpty(appVersion)) {
                appVersion = envInfo.getAppVersion();
            }
            baseNode.addSubElement(NODE_APP_VERSION).setValue(appVersion);

            baseNode.addSubElement(NODE_LANGUAGE_CODE).setValue(null);

            // 包装完毕
            sRequst = XmlPacker.pack(document);

        } catch (Throwable e) {
            if (Logger.isDebugEnabled()) {
                Logger.error(logTag, "packRequest error", e);
            }
            return null;
        }

        if (Logger.isDebugEnabled()) {
            Logger.debug(logTag, "sRequst = " + sRequst);
        }

        return sRequst;
    }

    private static final String NODE_REQUEST = "request";
    private static final String NODE_CMD = "cmd";
    private static final String NODE_BASE = "base";
    private static final String NODE_PARAM = "param";
    private static final String NODE_AID = "aid";
    private static final String NODE_IMEI = "imei";
    private static final String NODE_IMSI = "imsi";
    private static final String NODE_CALLER = "caller";
    private static final String NODE_OSID = "osid";
    private static final String NODE_USER_AGENT = "ua";
    private static final String NODE_ACCESS_POINT = "ap";
    private static final String NODE_USER_ID = "uid";
    private static final String NODE_CHANNEL_ID = "df";
    private static final String NODE_APP_VERSION = "version";
    private static final String NODE_LANGUAGE_CODE = "lg";

    @Override
    public String getContentType() {
        // Must equal the boundary that writePart writes, since it is what separates the parts of
        // the body.
        String boundary = "=====iflytek_ydhl_ossp2.0_blc1.0_nextpart=====";
        return "multipart/mixed;boundary=\"" + boundary + "\"";
    }

    /**
     * Each part is framed as a "--boundary" line, Content-Type and Content-Length lines, a blank
     * line, the content, and then a closing CRLF, boundary, "--" and CRLF.
     */
    private void writePart(ByteArrayOutputStream baos, byte[] content, String contentType) {
        String boundary = "=====iflytek_ydhl_ossp2.0_blc1.0_nextpart=====";
        StringBuilder header = new StringBuilder();
        header.append("--");
        header.append(boundary);
        header.append("\r\n");
        header.append("Content-Type");
        header.append(":");
        header.append(contentType);
        header.append("\r\n");
        header.append("Content-Length");
        header.append(":");
        header.append(content.length);
        header.append("\r\n");
        header.append("\r\n");
        byte[] headerBytes = StringUtil.toUtf8Bytes(header.toString());

        header.delete(0, header.length());
        header.append("\r\n");
        header.append(boundary);
        header.append("--");
        header.append("\r\n");
        byte[] footerBytes = StringUtil.toUtf8Bytes(header.toString());

        baos.write(headerBytes, 0, headerBytes.length);
        Logger.debug(logTag, "packNextPart | length = " + content.length);
        baos.write(content, 0, content.length);
        baos.write(footerBytes, 0, footerBytes.length);
    }

}
