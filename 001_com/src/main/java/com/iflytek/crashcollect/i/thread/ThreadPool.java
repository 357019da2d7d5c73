/*
 * One shared cached pool whose threads come from BlcThreadFactory; idle threads are reused and new
 * ones are created on demand.
 */
package com.iflytek.crashcollect.i.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The threads the log requests are posted on. */
public class ThreadPool {

    public static final ExecutorService executor = Executors.newCachedThreadPool(new BlcThreadFactory());
}
