/*
 * Reloads preferences on the shared BycGlobal and calls setupAlarm, only when notify is on and
 * isRunning is off. A static flag, cleared two seconds later on the main looper, makes broadcasts
 * in that window do nothing.
 */
package com.renvotra;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class ActionReceiver extends BroadcastReceiver {
	
	BycGlobal ctx;
	 
	static boolean runningActionReceiver = false;
	
	
	@Override
	public void onReceive(Context context, Intent intent) {  
	    ctx = BycGlobal.getInstance();
	    ctx.getPrefs();
	    
	    //prevent servicing repeated actions
	    if (!runningActionReceiver && ctx.notify && !ctx.isRunning) {
	    	 runningActionReceiver = true;	    		
	    	 ctx.setupAlarm();
	    	
	    	 Handler mHandlerTimer = new Handler(Looper.getMainLooper()); 
	         mHandlerTimer.postDelayed(new Runnable() {				
	   			@Override
	   			public void run() {
	   				runningActionReceiver = false;
	   			}
	         }, 2000); 
	    }	    
	}
}
