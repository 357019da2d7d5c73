/*
 * Sends one POST of a prepared byte body to a URL and reports the outcome to the owning request.
 * The content type comes from the request. A 200 reply is read in full and handed to
 * handleResponse, any other status hands null there, and any exception reports -1 to onError
 * instead.
 */
package com.iflytek.crashcollect.request;

import com.iflytek.crashcollect.i.Logger;

import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

class HttpPostTask implements Runnable {
    
    final BaseLogRequest request;
    
    final String url;
    
    final byte[] body;
    
    HttpPostTask(BaseLogRequest request, String url, byte[] body) {
    	this.request = request;
    	this.url = url;
    	this.body = body;
    }
    
    @Override
    public void run() {
        Logger.debug("BaseLogRequest", "post | url = " + url);   
        
        HttpURLConnection connection = null;
        byte[] result = null;
        try {
            URL url = new URL(this.url);
            connection = (HttpURLConnection)url.openConnection();
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            connection.addRequestProperty("Content-Type", request.getContentType());
            // Both values are milliseconds: up to 30 seconds to connect and 60 for each read
            // before the exception path runs.
            connection.setConnectTimeout(30000); 
            connection.setReadTimeout(60000);
            
            // With a null body the POST goes out with nothing written.
            if (null != body) {
                Logger.debug("BaseLogRequest", "post | postBody.length = " + body.length); 
                DataOutputStream out = new DataOutputStream(connection.getOutputStream()); 
                out.write(body); 
                out.close(); 
            }
            
            int status = connection.getResponseCode(); 
            if (status == HttpURLConnection.HTTP_OK){ 
                result = IoUtils.readAll(connection.getInputStream()); 
            } 
            
            request.handleResponse(result);
        } catch (Exception e) { 
            if (Logger.isDebugEnabled()) {
                Logger.error("BaseLogRequest", "post error", e); 
            }
            request.onError(-1, "network exception");
        } finally {
            // This runs on every path, including after onError.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
