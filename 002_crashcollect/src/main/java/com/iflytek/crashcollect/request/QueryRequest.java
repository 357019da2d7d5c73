/*
 * HTTP request that sends a preset payload as UTF-8 bytes under client code 1002 and hands the
 * response text to ResponseParser, yielding a status and description result.
 */
package com.iflytek.crashcollect.request;

import com.iflytek.crashcollect.i.f.StringUtil;

public class QueryRequest extends BaseLogRequest<ParseResult> {

    private String payload;

    public QueryRequest(String url, String payload, ResponseListener listener) {
        super(url, listener);
        this.payload = payload;
    }

    @Override
    protected ParseResult parseResponse(byte[] bytes) {
        return parseXml(bytes);
    }

    @Override
    protected byte[] getJsonBody() {
        return StringUtil.toUtf8Bytes(payload);
    }

    @Override
    protected String getClientCode() {
        return "1002";
    }

    protected ParseResult parseXml(byte[] data) {
        // new String(data) decodes with the platform default charset.
        return ResponseParser.parse(new String(data));
    }
}
