/*
 * Reads a trace text file line by line and reports its structure to a TraceFileParser. Each
 * process block starts with a "----- pid N at <date> <time> -----" header, followed by a "Cmd
 * line:" line, thread blocks and a "----- end N -----" line. For each header it calls
 * startProcess, for each thread addThread with name, tid, three header lines and stack, and
 * endProcess at the end line; any false return stops the parse. parseTrace wraps a fresh list in a
 * new TraceFileParser and returns that list.
 */
package com.iflytek.crashcollect.trace;

import com.iflytek.crashcollect.i.Logger;
import com.iflytek.crashcollect.util.io.IoUtils;
import com.iflytek.crashcollect.i.f.StringUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AnrTraceParser {
	private final String tag="AnrTraceParser";
	private TraceFileParser collector;

	private void parseFile(String filename, TraceFileParser collector){
		// open the trace file
		Logger.verbose(tag,"parser | filename = "+filename);
		if(StringUtil.isEmpty(filename)){
			return;
		}
		File file = new File(filename);
		if(!file.exists()){
			return;
		}
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(file));
			Pattern processPidAndTimeHeaderPattern =  Pattern.compile("-{5}\\spid\\s\\d+\\sat\\s\\d+-\\d+-\\d+\\s\\d{2}:\\d{2}:\\d{2}\\s-{5}");
			Pattern processTraceEndPattern =  Pattern.compile("-{5}\\send\\s\\d+\\s-{5}");
			Pattern processPkgNamePattern =  Pattern.compile("Cmd\\sline:\\s(\\S+)");
			Pattern threadIdentifierPattern =  Pattern.compile("\".+\"\\s(daemon\\s){0,1}prio=\\d+\\stid=\\d+\\s.*" );
			SimpleDateFormat simpleDateFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
			Object[] matched;

			// The header split on whitespace gives ["-----","pid",pid,"at",date,time,"-----"], so
			// index 2 is the pid and indexes 4 and 5 form the time, parsed in the default time
			// zone.
			while((matched = readUntilMatch(br,new Pattern[]{processPidAndTimeHeaderPattern}))!=null){
				String[] seq=matched[1].toString().split("\\s");
				long pid=Long.parseLong(seq[2]);
				long time=simpleDateFormat.parse(seq[4]+" "+seq[5]).getTime();
				// A header with no later Cmd line ends the whole parse.
				if((matched= readUntilMatch(br,new Pattern[]{processPkgNamePattern}))==null){
					return;
				}
				Matcher matcher = processPkgNamePattern.matcher(matched[1].toString());
				matcher.find();
				String processName=matcher.group(1);
				if(!collector.startProcess(pid,time,processName)){
					return;
				}
				// Inside a process, lines are skipped until a thread identifier or the end line;
				// both patterns are tried, in that order, on each line.
				while((matched=readUntilMatch(br, new Pattern[]{threadIdentifierPattern,processTraceEndPattern}))!=null){
					if(matched[0]==threadIdentifierPattern){
						String identifierString=matched[1].toString();

						Pattern threadNamePattern=Pattern.compile("\".+\"");
						Matcher nameMatcher = threadNamePattern.matcher(identifierString);
						nameMatcher.find();
						// The greedy match spans from the first to the last quote, then the quotes
						// are cut off.
						String threadName=nameMatcher.group();
						threadName=threadName.substring(1,threadName.length()-1);

						// Any "NATIVE" in the identifier line marks the thread as native.
						boolean isNativeThread=identifierString.contains("NATIVE");
						Pattern threadTidPattern= Pattern.compile("tid=\\d+");
						Matcher matcherTid=threadTidPattern.matcher(identifierString);
						matcherTid.find();
						String tidStr=matcherTid.group();
						int tid=Integer.parseInt(tidStr.substring(tidStr.indexOf("=")+1));
						// Argument order matters: the three header lines are read before the stack
						// lines.
						boolean continueParsing = collector.addThread(threadName, tid, readThreadHeader(br),readThreadStack(br), isNativeThread);
						if(!continueParsing) {
							return;
						}
					}else{// next pid must have a '-----end-----' line first
						String endPidStr=matched[1].toString();
						long endPid=Long.parseLong(endPidStr.split("\\s")[2]);
						if(!collector.endProcess(endPid)){
							return;
						}
						// Returns to searching for the next pid header.
						break;
					}
				}
			}
		} catch (Exception e) {
			// Any parse or I/O error is logged and ends parsing; calls already made to the
			// collector are not undone.
			Logger.info(tag,"parser error",e);
		}finally{
			IoUtils.closeQuietly(br);
		}
	}

	/**
	 * Consumes lines until one fully matches one of the patterns and returns {pattern, line}, or
	 * null at end of stream; lines before the match are discarded.
	 */
	protected static Object[] readUntilMatch(BufferedReader br, Pattern[] patterns) throws IOException {
		if(br==null || patterns==null)
			return null;
		String str = null;
		while ((str = br.readLine()) != null) {
			for (Pattern pt : patterns) {
				if (pt.matcher(str).matches()) {
					return new Object[]{pt, str};
				}
			}
		}
		return null;
	}


	/**
	 * Reads exactly the three lines after a thread identifier, each followed by "!@#"; null if the
	 * file ends first.
	 */
	protected static String readThreadHeader(BufferedReader br) throws IOException {
		StringBuffer headerSb=new StringBuffer();
		for (int i = 0; i < 3; i++) {
			String info = null;
			if ((info = br.readLine()) != null) {
				headerSb.append(info).append("!@#");
				continue;
			}
			return null;
		}
		return headerSb.toString();
	}

	protected static String readThreadStack(BufferedReader br) throws IOException {
		StringBuilder stacksSb = new StringBuilder();
		int count=0;
		String info = null;
		// Reads up to the first blank line or end of file. After 100 kept lines, or when a line
		// would bring the text to 10240 characters, lines are still read but dropped; e.g. at 9000
		// characters a 1500-character line is dropped yet a later 200-character line is kept.
		while ((info = br.readLine()) != null && info.trim().length() > 0) {
			if(count==100)
				continue;
			if(stacksSb.length()+info.length()>=10*1024)
				continue;
			stacksSb.append(info).append("!@#");
			count++;
		}
		return stacksSb.toString();
	}

	/**
	 * Returns null for an empty path; otherwise the list handed to the new TraceFileParser.
	 */
	public List<AnrTraceEntity> parseTrace(String filePath) {
		Logger.verbose(tag,"start | filename = "+filePath);
		if(StringUtil.isEmpty(filePath)){
			return null;
		}
		ArrayList<AnrTraceEntity> infos = new ArrayList<AnrTraceEntity>();
		collector = new TraceFileParser(infos);
		parseFile(filePath, collector);
		return infos;
	}
}
