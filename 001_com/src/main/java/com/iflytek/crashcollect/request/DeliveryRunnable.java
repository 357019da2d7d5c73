/*
 * Hands one finished response back to its request: run checks that both objects exist and that the
 * request was not canceled, then calls onSuccess with the result when the error code is zero, or
 * onFailure with that code otherwise.
 */
package com.iflytek.crashcollect.request;

import com.iflytek.crashcollect.i.Logger;

class DeliveryRunnable implements Runnable{
    
    final ExecutorDelivery delivery;
    
    private final Request request;
    
    private final Response response;

    public DeliveryRunnable(ExecutorDelivery delivery, Request request, Response response) {
        this.delivery = delivery;
        this.request = request;
        this.response = response;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void run() {
        Logger.debug("ExecutorDelivery", "ResponseDeliveryRunnable.run"); 
        
        // A missing request or response ends the run quietly, so neither callback fires.
        if (null == request || null == response) {
            Logger.debug("ExecutorDelivery", "ResponseDeliveryRunnable.run | mRequest or mResponse is null"); 
            return; 
        } 
        
        //如果被取消
        if (request.isCanceled()) {
            Logger.debug("ExecutorDelivery", "ResponseDeliveryRunnable.run | it's canceled, return");
            return; 
        } 
        
        // Success means errorCode is 0, so a null result still goes to onSuccess.
        if (response.isSuccess()){ 
            Logger.debug("ExecutorDelivery", "ResponseDeliveryRunnable.run | deliver succes"); 
            request.onSuccess(response.result); 
        }else{ 
            Logger.debug("ExecutorDelivery", "ResponseDeliveryRunnable.run | deliver error"); 
            request.onFailure(response.errorCode); 
        } 
    } 
}
