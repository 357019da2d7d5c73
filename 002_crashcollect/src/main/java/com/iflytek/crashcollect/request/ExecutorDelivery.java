/*
 * Process-wide holder for the Handler that carries request results back. postResponse wraps each
 * request and response in a ResponseDeliveryRunnable posted to that handler, so listener callbacks
 * run on the handler's thread. init must be called before any request finishes, because
 * getInstance returns null until then.
 */
package com.iflytek.crashcollect.request;

import android.os.Handler;

public class ExecutorDelivery {

    private final String tag = "ExecutorDelivery";

    private Handler handler;

    private static ExecutorDelivery instance = null;

    private ExecutorDelivery(Handler handler) {
        this.handler = handler;
    }

    public static ExecutorDelivery init(Handler handler) {
        if (instance == null) {
            synchronized (ExecutorDelivery.class) {
                if (instance == null) {
                    instance = new ExecutorDelivery(handler);
                }
            }
        }
        // A controller started again after stop has a new handler thread; the old one has quit.
        instance.handler = handler;
        return instance;
    }

    public static ExecutorDelivery getInstance() {
        return instance;
    }

    public void postResponse(@SuppressWarnings("rawtypes") Request request, Response<?> response) {
        handler.post(new ResponseDeliveryRunnable(this, request, response));

    }
}
