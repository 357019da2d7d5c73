/*
 * Runnable posted by AnrCrashHandler for one copied trace file: it parses the copy only when some
 * line contains the app's package name, then always deletes the copy and clears the owner's
 * pending-task field so the next event starts fresh.
 */
package com.iflytek.crashcollect.trace;

import com.iflytek.crashcollect.i.Logger;
import com.iflytek.crashcollect.util.io.IoUtils;

class AnrParseTask implements Runnable {
	private String filePath;
	final AnrCrashHandler owner;

	public AnrParseTask(AnrCrashHandler owner,String filePath) {
		this.owner=owner;
		this.filePath=filePath;
	}

	public String getFilePath(){
		return filePath;
	}

	@Override
	public void run() {
		Logger.verbose("AnrCrashHandler","handleFileChange | filepath = "+filePath);
		if(owner.hasContainPackage(filePath,owner.context.getPackageName())){
			Logger.verbose("AnrCrashHandler","handleFileChange | it's contains my package, do parse");
			owner.handleTraceFile(filePath);
		}else{
			Logger.verbose("AnrCrashHandler","handleFileChange | it's not contains my package");
		}
		IoUtils.deleteFile(filePath);
		owner.parseTask=null;
	}
}
