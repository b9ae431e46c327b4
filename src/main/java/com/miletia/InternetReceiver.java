/*
 * Forwards every broadcast it receives as a message with what = 4388 to the static mHandler when
 * one is set. The contents of the intent are not read.
 */
package com.miletia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

public class InternetReceiver extends BroadcastReceiver
{
    
	 public  static   int       nUser = 0;
	 public  static Handler     mHandler =  null;
	 
	 public void onReceive(Context  context,Intent intent)
	  {
		  
		  if( mHandler != null )
		  {
				      Message  msg = new Message();
				      msg.what     =  4388;
				      mHandler.sendMessage(msg);
		  }
		  
	  }

}
