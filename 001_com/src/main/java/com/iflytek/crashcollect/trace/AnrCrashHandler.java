/*
 * Watches /data/anr/ for files closed after writing and turns a trace file that names this app
 * into one ANR CrashInfo for the registered callback. An event on the observer thread copies the
 * file into app storage and posts an AnrParseTask on the Handler after a delay. That task checks
 * the copy for the package name, parses it with AnrTraceParser and asks ProcessUtil for the error
 * state of the failing process before anything is built. lastAnrTime is shared by the event
 * throttle and the duplicate check. init must supply the callback for anything to be reported, and
 * start and stop attach and detach the observer.
 */
package com.iflytek.crashcollect.trace;

import android.app.ActivityManager.ProcessErrorStateInfo;
import android.content.Context;
import android.os.FileObserver;
import android.os.Handler;

import com.iflytek.crashcollect.collector.CrashCallback;
import com.iflytek.crashcollect.collector.CrashCollector;
import com.iflytek.crashcollect.baseinfocollect.ThreadInfo;
import com.iflytek.crashcollect.collectcontrol.CrashInfo;
import com.iflytek.crashcollect.i.Logger;
import com.iflytek.crashcollect.i.DynamicInfoUtils;
import com.iflytek.crashcollect.util.collection.CollectionUtils;
import com.iflytek.crashcollect.util.io.FileUtils;
import com.iflytek.crashcollect.util.io.IoUtils;
import com.iflytek.crashcollect.i.d.ProcessUtil;
import com.iflytek.crashcollect.i.f.StringUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AnrCrashHandler implements CrashCollector {

	/**
	 * Delay before a posted parse task runs; a newer event inside this window cancels the pending
	 * task and replaces it, so a burst of writes leads to one parse.
	 */
	private final int delayMillis=500;
	/**
	 * Trace header time of the last reported ANR; -1 until the first report, so the first event
	 * always passes the 10-second throttle.
	 */
	private long lastAnrTime=-1;

	private AnrFileObserver fileObserver;
	private CrashCallback callback;
	private Handler handler;
	/**
	 * Pending task, if any; package-visible so AnrParseTask can clear it after it runs.
	 */
	AnrParseTask parseTask;
	Context context;
	public AnrCrashHandler(Context context, Handler handler){
		this.context=context;
		this.handler=handler;
	}
	/**
	 * 启动监听ANR日志文件生成
	 */
	private void startMonitor(){
		// Only one observer is created; calling start again while watching just logs.
		if(fileObserver==null){
			fileObserver=new AnrFileObserver(this,"/data/anr/",FileObserver.CLOSE_WRITE);
			fileObserver.startWatching();
			Logger.debug("AnrCrashHandler","startMonitor");
		}else{
			Logger.debug("AnrCrashHandler","startMonitor | anr file observer is exists");
		}
	}
	
	/**
	 * 停止监听
	 */
	private void stopMonitor(){
		if(fileObserver!=null){
			Logger.debug("AnrCrashHandler","stopMonitor");
			fileObserver.stopWatching();
			// Clearing the field makes handleTraceFileEvent drop any late events from the stopped
			// observer.
			fileObserver=null;
		}else{
			Logger.debug("AnrCrashHandler","stopMonitor | it has stopped!");
		}
	}

	/**
	 * 处理ANR文件生成事件
	 */
	synchronized void handleTraceFileEvent(int event, String fileName) {
		// Synchronized on this handler, so two events never interleave their replacement of
		// parseTask.
		Logger.verbose("AnrCrashHandler","handleTraceFileEvent | event = "+event+", path = "+fileName);
		if(fileObserver==null){
			Logger.warn("AnrCrashHandler","handleTraceFileEvent | anrFileObserver is null");
			return;
		}
		if(StringUtil.isEmpty(fileName)){
			Logger.warn("AnrCrashHandler","handleTraceFileEvent | path is null");
			return;
		}

		// 不处理太频繁ANR
		if(Math.abs(System.currentTimeMillis() - lastAnrTime) < 10000){
			Logger.debug("AnrCrashHandler","handleTraceFileEvent | should not process ANR too Fre in 10000L");
			return;
		}
		String anrFilePath= "/data/anr/" +fileName;
		// 不是trace文件忽略
		if(!anrFilePath.contains("trace")){
			Logger.debug("AnrCrashHandler","handleTraceFileEvent | not anr file "+anrFilePath);
			return;
		}
		// Parsing works on the private copy; the task deletes that copy when it finishes.
		String copyPath=copyToCache(anrFilePath);
		if(StringUtil.isEmpty(copyPath)){
			Logger.debug("AnrCrashHandler","handleTraceFileEvent | copyToCache failed");
			return;
		}
		// A task still waiting is cancelled and its copy deleted, so only the newest copy is
		// parsed and the older copy is not left behind.
		if(parseTask!=null){
			String path=parseTask.getFilePath();
			if(handler!=null)
				handler.removeCallbacks(parseTask);
			IoUtils.deleteFile(path);
			Logger.debug("AnrCrashHandler","handleTraceFileEvent | remove parseTask and delete oldpath = "+path);
		}
		this.parseTask=new AnrParseTask(this,copyPath);
		if(handler!=null)
			handler.postDelayed(parseTask,delayMillis);
	}

	private String copyToCache(String oldPath) {
		int pid = android.os.Process.myPid();
		// Name is unique per millisecond and process, e.g. xcrash_trace_<millis>_<pid>.txt under
		// files/xcrash/.
		String newPath= context.getFilesDir().getAbsolutePath()+"/xcrash/"+"xcrash_trace_"+System.currentTimeMillis()+"_"+pid+".txt";
		boolean ret= FileUtils.copyFile(oldPath,newPath);
		Logger.debug("AnrCrashHandler","copyToCache | copy "+oldPath+"--->"+newPath+", ret = "+ ret);
		// An empty path tells the caller the copy failed, and the caller then stops.
		if(!ret)
			newPath="";
		return newPath;
	}

	/**
	 * 处理ANR日志
	 */
	final void handleTraceFile(String filePath) {
		Logger.debug("AnrCrashHandler","handleTraceFile | path = "+filePath);
		List<AnrTraceEntity> traceList = null;
		// Parser failures are logged and treated like an empty result.
		try {
			AnrTraceParser traceFileParser = new AnrTraceParser();
			traceList = traceFileParser.parseTrace(filePath);
		} catch (Throwable e) {
			if(Logger.isDebugEnabled())
				Logger.info("AnrCrashHandler","handleTraceFile error",e);
		}
		if (CollectionUtils.isEmpty(traceList)) {
			Logger.debug("AnrCrashHandler","handleTraceFile | parser trace return null");
			return;
		}
		
		// Reporting also needs the system's error state for this process: a missing state, or one
		// for another pid, ends here with no report.
		ProcessErrorStateInfo errorStateInfo=ProcessUtil.getAnrStateInfo(context,10000L);
		if(errorStateInfo==null){
			Logger.debug("AnrCrashHandler","handleFileChange | proc state is unvisiable!");
		}else if(errorStateInfo.pid!=android.os.Process.myPid()){
			Logger.debug("AnrCrashHandler","handleFileChange | not mind proc!");
		}else{
			Logger.info("AnrCrashHandler","handleFileChange | found visiable anr, start to process!!");
			handleEntities(traceList,errorStateInfo);
		}
	}
	
	/**
	 * 判断日志文件是否包含自己包名的ANR
	 */
	boolean hasContainPackage(String filePath,String packageName){
		// Empty arguments or a missing file give false, so the task skips parsing and only deletes
		// the file.
		boolean ret=false;
		if(StringUtil.isEmpty(filePath) || StringUtil.isEmpty(packageName))
			return ret;
		File file = new File(filePath);
		if(!file.exists()){
			 Logger.debug("AnrCrashHandler","hasContainPackage | "+file+" is not exists");
			return ret;
		}
		BufferedReader br = null;
		try{
			br=new BufferedReader(new FileReader(file));
			String line ;
			// Plain substring scan, line by line, stopping at the first hit.
			while ((line = br.readLine()) != null) {
				if (StringUtil.contains(line, packageName)) {
					ret = true;
					break;
				}
			}
		}catch(Throwable e){
			if(Logger.isDebugEnabled())
				Logger.info("AnrCrashHandler","hasContainPackage error",e);
			// On OutOfMemoryError a collection is requested and the result stays false.
			if(e instanceof OutOfMemoryError){
				System.gc();
				if(Logger.isDebugEnabled())
					Logger.debug("AnrCrashHandler","hasContainPackage it OOM, call System.gc");
			}
		}finally{
			IoUtils.closeQuietly(br);
		}
		return ret;
	}

	private void handleEntities(List<AnrTraceEntity> traceList,ProcessErrorStateInfo errorStateInfo) {
		if (CollectionUtils.isEmpty(traceList) || errorStateInfo == null) {
			return;
		}

		// Without a callback from init nothing can be reported, so no work is done.
		if(callback==null){
			return;
		}

		CrashInfo crashInfo=null;
		// Walks from the last entry back and reports only the first one buildCrashInfo accepts, so
		// at most one ANR is reported per file and a later entry wins over an earlier one.
		for(int i=traceList.size()-1;i>=0;i--){
			AnrTraceEntity entity=traceList.get(i);
			 crashInfo=buildCrashInfo(entity,errorStateInfo);
			if(crashInfo!=null){
				reportCrash(crashInfo);
				break;
			}
		}
	}

	private CrashInfo buildCrashInfo(AnrTraceEntity traceEntity,ProcessErrorStateInfo errorStateInfo){
		if (traceEntity == null || errorStateInfo == null){
			Logger.debug("AnrCrashHandler","handleResult | traceEntity == null || errorStateInfo == null");
			return null;
		}

		String myPkgName=context.getPackageName();
		Logger.debug("AnrCrashHandler","handleResult | myPkgName = "+myPkgName);
		Logger.debug("AnrCrashHandler","handleResult | anrPkgName = "+traceEntity.pkgName);
		long myPid=android.os.Process.myPid();
		long anrPid=traceEntity.getPid();
		Logger.debug("AnrCrashHandler","handleResult | mypid = "+myPid);
		Logger.debug("AnrCrashHandler","handleResult | anrPid = "+anrPid);

		Map<String, ThreadInfo> threads = traceEntity.getThreads();
		// Accepts only entries whose pkgName contains ours and whose pid equals this process; e.g.
		// "com.app:remote" contains "com.app" and passes when the pid matches.
		if(!(StringUtil.isNotEmpty(traceEntity.pkgName) && traceEntity.pkgName.contains(myPkgName)) || anrPid!=myPid){
			Logger.debug("AnrCrashHandler","handleResult | it's not my app anr");
			return null;
		}else if(threads == null || threads.isEmpty()){
			return null;
		}
			
		// The same trace time as the last report means this ANR was already sent.
		if(lastAnrTime==traceEntity.time){
			Logger.warn("AnrCrashHandler","handleResult | lastAnrTime == this anr time");
			return null;
		}
		
		if(Logger.isDebugEnabled()){
			Logger.info("AnrCrashHandler","handleResult | ----------------------ANR Found---------------");
			Logger.info("AnrCrashHandler","handleResult | pid = "+errorStateInfo.pid);
			Logger.info("AnrCrashHandler","handleResult | shortMsg = "+errorStateInfo.shortMsg);
			Logger.info("AnrCrashHandler","handleResult | ----------------------End ANR---------------");
		}

		// A report needs a snapshot of the live threads; an empty snapshot skips this ANR.
		ArrayList<ThreadInfo> threadInfos=DynamicInfoUtils.getAllThreadsInfo();
		if(threadInfos==null || threadInfos.isEmpty()){
			if(Logger.isDebugEnabled())
				Logger.debug("AnrCrashHandler","can't get all thread skip this anr");
			return null;
		}


		long mainThreadId=0;
		String mainThreadName="";
		String mainThreadStack="";
		ThreadInfo mainThread=findMainThread(threadInfos);
		if(mainThread!=null){
			mainThreadId=mainThread.getThreadId();
		}
		if(mainThread!=null){
			mainThreadName=mainThread.getThreadName();
		}
		if(mainThread!=null){
			mainThreadStack=mainThread.getThreadStack();
		}
		 // Newlines become "!@#", the same separator the parser puts between stack lines.
		 String threadStr= escapeNewlines(mainThreadStack);
		 String longMsgStr=escapeNewlines(errorStateInfo.longMsg);
		 String dumpTrace=escapeNewlines(dumpTrace(traceEntity));
		 String shortMsgStr = errorStateInfo.shortMsg;
		// The main thread's id, name and stack come from the live threads of DynamicInfoUtils, not from
		// the trace file.
		CrashInfo crashInfo = new CrashInfo(CrashInfo.ANR_CRASH, "",shortMsgStr, mainThreadId,mainThreadName);
		crashInfo.setAnrmsg(longMsgStr);
		crashInfo.setAnrthread(threadStr);
		crashInfo.setAnrtraces(dumpTrace);
		crashInfo.setThreadsInfos(threadInfos);
		crashInfo.setExname(shortMsgStr);
		// Set only on success, so this value both throttles the next file event and rejects a
		// repeat of this trace time.
		lastAnrTime=traceEntity.time;
		return crashInfo;
	}
	/**
	 * Null or empty input gives "".
	 */
	private String escapeNewlines(String str){
		if(StringUtil.isEmpty(str))
			return "";
		String newStr;
		try{
			newStr=str.replace("\n","!@#");
		}catch(Throwable e){
			newStr="";
		}
		return newStr;
	}

	private void reportCrash(CrashInfo crashInfo){
		if(crashInfo==null)
			return;
		if(callback==null)
			return;
		callback.onCrash(crashInfo);
	}

	private ThreadInfo findMainThread(List<ThreadInfo> list){
		ThreadInfo ret=null;
		for(ThreadInfo t: list){
			String threadName=t.getThreadName();
			// The first thread in list order whose name contains "main" is taken.
			if(StringUtil.contains(threadName,"main")){
				ret=t;
				break;
			}
		}
		return ret;
	}

	private ThreadInfo findMainThreadByKey(Map<String, ThreadInfo> map){
		ThreadInfo ret=null;
		Iterator<String> iterator=map.keySet().iterator();
		while(iterator.hasNext()){
			String key=iterator.next();
			// Matches on the map key; the first key containing "main" in iteration order wins.
			if(StringUtil.contains(key,"main")){
				ret=map.get(key);
				break;
			}
		}
		return ret;
	}


	/**
	 * Builds one text of the trace's threads, main thread first, each as "name"
	 * tid=N:!@#state!@#stack!@#!@#; returns null if building throws.
	 */
	private String dumpTrace(AnrTraceEntity traceEntity) {
		String ret=null;
		Logger.debug("AnrCrashHandler","dumpTrace");
		if(traceEntity==null){
			Logger.debug("AnrCrashHandler","dumpTrace | traceEntity == null");
			return "";
		}
		StringBuffer threadStateSb=new StringBuffer();
		try{
			ThreadInfo mainThread=findMainThreadByKey(traceEntity.getThreads());
			if(mainThread!=null) {
				String threadState = mainThread.getThreadState();
				long threadId=mainThread.getThreadId();
				String threadStack=mainThread.getThreadStack();
				String splitter ="!@#";
				// The main entry is always labelled "main", whatever its key.
				String threadName="main";
				threadStateSb.append("\"").append(threadName).append("\"").append(" ");
				threadStateSb.append("tid=").append(threadId).append(":").append(splitter);
				threadStateSb.append(threadState).append(splitter);
				threadStateSb.append(threadStack);
				threadStateSb.append(splitter).append(splitter);
			}
			Iterator<ThreadInfo> iterator=traceEntity.threads.values().iterator();
			while(iterator.hasNext()){
				ThreadInfo threadInfo=iterator.next();
				String threadName=threadInfo.getThreadName();
				// Skips the main thread already written above; when no main thread was found,
				// every thread is written here.
				if(threadInfo==mainThread)
					continue;
				String threadState= threadInfo.getThreadState();
				long threadId=threadInfo.getThreadId();
				String threadStack=threadInfo.getThreadStack();
				String splitter ="!@#";
				threadStateSb.append("\"").append(threadName).append("\"").append(" ");
				threadStateSb.append("tid=").append(threadId).append(":").append(splitter);
				threadStateSb.append(threadState).append(splitter);
				threadStateSb.append(threadStack);
				threadStateSb.append(splitter).append(splitter);
			}
			ret= threadStateSb.toString();
		}catch(Exception e){
			if(Logger.isDebugEnabled())
				Logger.info("AnrCrashHandler","dumpTrace error",e);
		}
		return ret;
	}


	/******************CrashCollector接口实现写在下面**********************/

	@Override
	public void init(CrashCallback callback) {
		Logger.error("AnrCrashHandler","init");
		// Must be called before start for ANRs to reach the callback.
		this.callback=callback;
	}

	@Override
	public void start() {
		startMonitor();
	}

	@Override
	public void stop() {
		stopMonitor();
	}

}
