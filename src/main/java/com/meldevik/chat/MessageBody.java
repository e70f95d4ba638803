package com.meldevik.chat;

import android.os.Parcelable;

/**
 * main body to genrate message before message send or after message 
 */
public abstract class MessageBody implements Parcelable {
	
}
