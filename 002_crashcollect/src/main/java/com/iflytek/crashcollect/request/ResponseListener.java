/*
 * Callback pair that receives either the parsed response or an integer error code for a request.
 */
package com.iflytek.crashcollect.request;

public interface ResponseListener<T> {

    void onSuccess(T response);

    void onFailure(int errorCode);
}
