/*
 * Base for asynchronous requests. Subclasses turn raw reply bytes into a result with
 * parseResponse, and the delivery layer calls onSuccess or onFailure unless isCanceled reports
 * true.
 */
package com.iflytek.crashcollect.request;

public abstract class Request<T>{

    private boolean canceled = false;

    protected abstract void onSuccess(T result);

    protected abstract void onFailure(int errorCode);

    protected abstract T parseResponse(byte[] response);

    public boolean isCanceled() {
        return canceled;
    }

    public String getContentType() {
        return "application/x-www-form-urlencoded; charset=UTF-8";
    }

}
