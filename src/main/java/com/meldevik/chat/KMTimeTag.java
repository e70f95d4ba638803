package com.meldevik.chat;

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
	 * Formats the duration as minutes:seconds:millis, the minutes counting whole hours as well:
	 * 3,661,500 ms prints 61:01:500.
	 */
	public static String timeToString(long timeSpent){
	    return String.format("%02d:%02d:%03d", timeSpent / 60000, timeSpent / 1000 % 60, timeSpent % 1000);
	}
}
