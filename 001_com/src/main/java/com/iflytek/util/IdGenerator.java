/*
 * Builds an id from the current time to the millisecond (15 digits) followed by a random number
 * from 100 to 999, giving 18 digits in all, which still fits in a long; generateLongId parses that
 * string and returns 0 if parsing fails.
 */
package com.iflytek.util;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

public class IdGenerator {
	public static String generateId(){
		String time = new SimpleDateFormat("yyMMddHHmmssSSS").format(new Date());
		Random r = new SecureRandom();
		String randomPart = String.valueOf(100 + r.nextInt(900));
		String id = time+randomPart;
		return  id;
	}
	
	
	public static long generateLongId(){
		long value = 0;
		String id = generateId();
		try {
			value = Long.parseLong(id);
		}catch(NumberFormatException e){
			// 解析失败时返回0
		}
		return value;
	}
}
