package com.meldevik.chat;

import java.text.SimpleDateFormat;
import java.util.Date;

public class KMTimeTag {
	private long oldTime = 0;
	private long timeSpent  = 0;
	
	public void start(){
		oldTime = System.currentTimeMillis();
	}
	
	public long stop(){
		timeSpent =  System.currentTimeMillis() - oldTime;
		return timeSpent;
	}
	
	public String timeStr(){
		return timeToString(timeSpent);
	}
	
	public long timeSpent(){
		return timeSpent;
	}
	
	/**
	 * Formats the duration as a Date in the default time zone, so hours are dropped: 3,661,500 ms
	 * prints 01:01:500 in a whole-hour zone.
	 */
	public static String timeToString(long timeSpent){
		Date date = new Date(timeSpent);
	    SimpleDateFormat df = new java.text.SimpleDateFormat("mm:ss:SSS");
	    return df.format(date);
	}
}
