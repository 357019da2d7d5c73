/*
 * Catches uncaught Java exceptions across the process and turns each one into a CrashInfo for the
 * registered CrashCallback. init stores the callback, start installs this object as the default
 * uncaught-exception handler and remembers the previous one, and stop puts that previous handler
 * back. When a crash arrives, uncaughtException logs the message and stack, reports them, then
 * hands the exception to the remembered handler. The expected order of calls is init, then start,
 * then stop.
 */
package com.iflytek.crashcollect.e;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.iflytek.crashcollect.collector.CrashCallback;
import com.iflytek.crashcollect.collector.CrashCollector;
import com.iflytek.crashcollect.collectcontrol.CrashInfo;
import com.iflytek.crashcollect.i.Logger;
import com.iflytek.crashcollect.i.f.StringUtil;

public class CrashHandler implements CrashCollector, Thread.UncaughtExceptionHandler {
	private Context context;
	private CrashCallback callback;

	/**
	 * Holds the default handler that was in place before register installed this one, or null if
	 * there was none. stop restores it and uncaughtException calls it last.
	 */
	private Thread.UncaughtExceptionHandler defaultHandler;//系统默认的

	/**
	 * 初始化CrashHandler
	 * 
	 * @param context
	 */
	public CrashHandler(Context context) {
		this.context = context;
	}

	@Override
	public void init(CrashCallback listener) {
		this.callback = listener;
	}

	@Override
	public void start() {
	    //register when start
		register();
	}

	@Override
	public void stop() {
		// 尝试设置为系统默认的异常捕获
		Thread.UncaughtExceptionHandler
				defaultUncaughtExceptionHandler = Thread
						.getDefaultUncaughtExceptionHandler();
		// The handler is restored only when the current default is of this class, matched by class
		// name, so a handler that other code installed later is left in place.
		if (defaultUncaughtExceptionHandler != null
				&& StringUtil.equals(defaultUncaughtExceptionHandler.getClass().getName(), this.getClass().getName())) {
			Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
		}
	}
	
	private void register() {
		Thread.UncaughtExceptionHandler defaultUEH = Thread.getDefaultUncaughtExceptionHandler();		
		// Because the match is by class name, a second start, or another CrashHandler that is
		// already installed, leaves both the default and defaultHandler unchanged. Without this
		// check defaultHandler could end up pointing at a handler of this class.
		if (defaultUEH == null || !StringUtil.equals(defaultUEH.getClass().getName(), this.getClass().getName())) {
			Thread.setDefaultUncaughtExceptionHandler(this);
			defaultHandler = defaultUEH;
		}		
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
    	if (ex == null) {
    	    return;
    	}
    

    	//save java crash
    	String crashMsg = ex.getMessage();
    	// When no thread is passed, the id of the calling thread is used.
    	long crashTid = thread != null ? thread.getId() : Thread.currentThread().getId();
        String javaCrashStack = Log.getStackTraceString(ex);
        if(!TextUtils.isEmpty(javaCrashStack)){
        	// Colons become spaces, so "java.lang.RuntimeException: boom" is stored as
        	// "java.lang.RuntimeException  boom".
        	javaCrashStack = javaCrashStack.replace(':', ' ');
        }
        Logger.info("JavaCrashHandler", "uncaughtException | msg = "+crashMsg+"\nstackTraces = "+javaCrashStack);
        
    	// Without a listener the crash is only logged. The saved defaultHandler is called after it.
    	if (null != callback) {
    		CrashInfo info = new CrashInfo(CrashInfo.JAVA_CRASH, javaCrashStack, crashMsg,
    				crashTid, thread.getName());
    		info.setExname(ex.getClass().getName());
    		callback.onCrash(info);
    	}
    	if (defaultHandler != null) {
    		defaultHandler.uncaughtException(thread, ex);
    	}
	}
}
