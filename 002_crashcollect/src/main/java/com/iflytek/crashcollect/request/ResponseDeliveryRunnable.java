/*
 * Runs on the delivery handler's thread and routes one finished Response to its Request. A
 * canceled request gets nothing, a successful response passes its result to onSuccess, and any
 * other response passes its error code to onFailure. Cancellation is checked at delivery time, so
 * a request canceled while its HTTP call was in flight still gets no callback.
 */
package com.iflytek.crashcollect.request;

import com.iflytek.crashcollect.i.Logger;

class ResponseDeliveryRunnable implements Runnable {

    final ExecutorDelivery delivery;

    @SuppressWarnings("rawtypes")
    private final Request request;
    @SuppressWarnings("rawtypes")
    private final Response response;

    @SuppressWarnings("rawtypes")
    public ResponseDeliveryRunnable(ExecutorDelivery delivery, Request request, Response response) {
        this.delivery = delivery;
        this.request = request;
        this.response = response;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void run() {
        Logger.debug("ExecutorDelivery", "ResponseDeliveryRunnable.run");
        // A null request or response is logged and dropped without any callback.
        if (request != null && response != null) {
            if (request.isCanceled()) {
                Logger.debug("ExecutorDelivery", "ResponseDeliveryRunnable.run | it's canceled, return");
                return;
            }

            if (response.isSuccess()) {
                // 处理结果
                Logger.debug("ExecutorDelivery", "ResponseDeliveryRunnable.run | deliver succes");
                request.onSuccess(response.result);
            } else {
                Logger.debug("ExecutorDelivery", "ResponseDeliveryRunnable.run | deliver error");
                request.onFailure(response.errorCode);
            }
        } else {
            Logger.debug("ExecutorDelivery", "ResponseDeliveryRunnable.run | mRequest or mResponse is null");
        }
    }

}
