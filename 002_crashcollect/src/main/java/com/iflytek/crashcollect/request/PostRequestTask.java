/*
 * Performs one HTTP POST on a pool thread: it sends the prepared body with the request's content
 * type, reads the reply when the status is 200, and hands the bytes to
 * BaseLogRequest.handleResponse. Any exception instead goes to onError with -1, so each run ends
 * in one of those two calls.
 */
package com.iflytek.crashcollect.request;

import com.iflytek.crashcollect.i.Logger;
import com.iflytek.crashcollect.util.io.IoUtils;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * http类型请求任务
 */
class PostRequestTask implements Runnable {

    final String url;
    final BaseLogRequest request;
    final byte[] body;

    PostRequestTask(BaseLogRequest request, String url, byte[] body) {
        this.request = request;
        this.url = url;
        this.body = body;
    }

    @Override
    public void run() {
        Logger.debug(logTag, "post | url = " + url);
        HttpURLConnection urlConn = null;
        DataOutputStream dos = null;
        byte[] bytes = null;
        try {
            URL requestURL = new URL(url);
            urlConn = (HttpURLConnection) requestURL.openConnection();
            urlConn.setDoOutput(true);
            urlConn.setDoInput(true);
            urlConn.setUseCaches(false);
            urlConn.setRequestMethod("POST");
            // The content type comes from the request, and BaseLogRequest supplies its multipart
            // boundary here.
            urlConn.addRequestProperty("Content-Type", request.getContentType());
            // 30 s to connect and 60 s to read; a timeout throws and ends in onError(-1).
            urlConn.setConnectTimeout(30000);
            urlConn.setReadTimeout(60000);

            // A null body sends no payload at all.
            if (body != null) {
                Logger.debug(logTag, "post | postBody.length = " + body.length);
                dos = new DataOutputStream(urlConn.getOutputStream());
                dos.write(body);
                dos.close();
            }

            // A non-200 status leaves bytes null, which handleResponse turns into error -2 rather
            // than a network error.
            if (urlConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream inStream = urlConn.getInputStream();
                bytes = StreamUtils.readAllBytes(inStream);
            }
            request.handleResponse(bytes);
        } catch (Exception ex) {
            if (Logger.isDebugEnabled()) {
                Logger.error(logTag, "post error", ex);
            }
            request.onError(-1, "network exception");
        } finally {
            // dos may already be closed after a successful write; closing it again here also
            // covers a failed write.
            IoUtils.closeQuietly(dos);
            if (urlConn != null) {
                urlConn.disconnect();
            }
        }
    }

    private static final String logTag = "BaseLogRequest";
}
