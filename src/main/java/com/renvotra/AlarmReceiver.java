/*
 * Handles a broadcast, when notify is on and isRunning is off, by fetching one page from pingUrl
 * on a new thread and keeping the lines from a "sidecar-item" line up to a "headspace" line. Two
 * counts are read from that text, stored on the shared BycGlobal and saved with setPrefs. Each
 * count above zero posts its notification, and a zero count cancels it. State passes through the
 * htmlResult field, so readInputStreamToString must finish before checkForNewAlerts and
 * findDataInHtml run. A failed connection or read is logged and changes no counts or
 * notifications.
 */
package com.renvotra;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.CookieHandler;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URL;

public class AlarmReceiver extends BroadcastReceiver {	
	/**
	 * Set in onReceive and read later by the polling thread, so onReceive must run before
	 * PollWebServer.
	 */
	BycGlobal ctx;
	
	/**
	 * The renvotra.pingUrl system property overrides the default address when set.
	 */
	final String pingUrl = System.getProperty("renvotra.pingUrl", "https://www.renvotra.com/set_client?c=m&app=AndroidBackgroundNotify");
	/**
	 * Holds the kept page text between the read and the count lookups; it is null after a failed
	 * read.
	 */
	String htmlResult;
	
	/**
	 * Each marker ends with the opening quote of a data-value attribute, so the count starts right
	 * after the marker.
	 */
	final String subscriptionHtml = "Subscriptions</span><span class=\"ui-indicator indicator-blade\" data-value=\"";
	final String messageHtml = "Private Messages</span><span class=\"ui-indicator indicator-blade\" data-value=\"";

	
	
	@Override
	public void onReceive(Context context, Intent intent) {  				
		ctx = BycGlobal.getInstance();
		ctx.getPrefs();
		
		if (ctx.notify) {
			//prevent receiving alerts when app is active
			if (!ctx.isRunning) {
				
				Handler h = new  Handler(Looper.getMainLooper());  
				h.post(new Thread()  
				{  
					public void run() {  
						if (BycGlobal.debug) { 					
							Toast.makeText(ctx, "AlarmReceiver: onReceive", Toast.LENGTH_LONG).show();  
						}
					}  
				}); 					
				
				//Poll web server in a background thread
				if (ctx.notify) { 
					// onReceive runs on the main thread, where Android disallows network calls, so
					// polling moves to a new thread.
					Thread thread = new Thread() {
					    @Override
					    public void run() {
					        PollWebServer();	
					    }
					};
					thread.start();
				}
			}			
		} 	
	}

	/**
	 * Does nothing when isNetworkAvailableBackground is false. Otherwise it sends one GET and
	 * reads the body only on status 200.
	 */
	public void PollWebServer() {		
		if (ctx.isNetworkAvailableBackground()) {
			if (BycGlobal.debug) { 
				ctx.logIfDebug("from AlarmReceiver");
				
				// This runs on the worker thread, which has no Looper, so the toast is posted to
				// the main looper.
				Handler h = new  Handler(Looper.getMainLooper());  
				h.post(new Thread()  
				{  
					public void run() {  
						Toast.makeText(ctx, "AlarmReceiver: Polling web server", Toast.LENGTH_LONG).show();  
					}  
				});  
			}
			
			// Installed as the process-wide CookieHandler before openConnection, so this request
			// sends and stores cookies through it.
			WebkitCookieManagerProxy coreCookieManager = new WebkitCookieManagerProxy(null, CookiePolicy.ACCEPT_ALL);
		    CookieHandler.setDefault(coreCookieManager);		    
			
		
			URL url;
			HttpURLConnection urlConnection = null;
			// Starts at 0 so that a connection failure never matches HTTP_OK (200) and the read is
			// skipped.
			Integer httpResult = 0;
			try {
				url = new URL(pingUrl);
				urlConnection = (HttpURLConnection) url.openConnection();		
				
				urlConnection.setRequestMethod("GET"); 
		        httpResult = urlConnection.getResponseCode();
			} catch (Exception e) {
				ctx.logError(e);
			}
	
		    if (httpResult == HttpURLConnection.HTTP_OK){
		    	readInputStreamToString(urlConnection);	    	
		    } 
		    
			// urlConnection stays null when the URL or openConnection throws; the exception from
			// that call is caught and logged.
			try {
				urlConnection.disconnect();
			} catch (Exception e) {
				ctx.logError(e);
			}
	   }
	}
	
	/**
	 * readLine strips line breaks and kept lines are appended as they are, so the kept text is one
	 * line.
	 */
	private void readInputStreamToString(HttpURLConnection urlConnection) {
		BufferedInputStream is = null;
        StringBuffer sb = new StringBuffer();
		BufferedReader br;
		
		// Each blocking read waits at most 5000 ms; a timeout throws into the catch below.
		urlConnection.setReadTimeout(5000);
		
		try {
			is = new BufferedInputStream(urlConnection.getInputStream());
		
			br = new BufferedReader(new InputStreamReader(is));
		    String inputLine;
		    // The start check runs before the stop check, so a "sidecar-item" line is kept and a
		    // line holding both words is dropped.
		    boolean foundSpan = false;
		    // keep only the lines between the sidecar items and the headspace
		    while ((inputLine = br.readLine()) != null) {
		    	if (inputLine.contains("sidecar-item")) {
		    		foundSpan = true;
		    	}
		    	if (inputLine.contains("headspace")) {
		    		foundSpan = false;
		    	}
		    	if (foundSpan) { sb.append(inputLine); }
		    }
        
			htmlResult = sb.toString();
		} catch (Exception e) {
			ctx.logError(e); 
			// A failed read keeps the saved counts and notifications as they are.
			htmlResult = null;
			return;
		} finally {
	        // is stays null when getInputStream throws, so only an opened stream is closed.
	        if (is != null) {
	            try {
	                is.close();
	            } catch (IOException e) {
	    			ctx.logError(e);
	            }
	        }
        }
		
		// Runs only after a whole read.
		checkForNewAlerts();
	}
	
	/**
	 * Both counts are parsed before setPrefs and any notification change. A non-numeric count
	 * makes Integer.valueOf throw, and the catch then skips setPrefs and every notification call.
	 */
	private void checkForNewAlerts() { 
		try {
			ctx.newsubscriptions = Integer.valueOf(findDataInHtml(subscriptionHtml));
			ctx.newmessages = Integer.valueOf(findDataInHtml(messageHtml));
			ctx.setPrefs();
		
			if (BycGlobal.debug) 
				Log.d(BycGlobal.TAG, "checkforNewAlerts: New Subscriptions: " + ctx.newsubscriptions + ", New Messages: " + ctx.newmessages); 
		
			// Example: counts 3 and 0 show the subscription notification and cancel the message
			// notification.
			if (ctx.newsubscriptions > 0) {
				ShowSubscriptionNotification();
			} else {
				RemoveSubscriptionNotification();
			}
			
			if (ctx.newmessages > 0) {
				ShowMsgNotification();
			} else {
				RemoveMsgNotification();
			}
			
		} catch (Exception e) {
			ctx.logError(e);
		}
	}
	
	/**
	 * Returns "0" when the marker is absent. It also returns "0" when htmlResult is null or no
	 * closing quote follows, since substring then throws into the catch. Either way that count is
	 * 0 and its notification is removed.
	 */
	private String findDataInHtml(String findHtml) {
		try {
			//find the count that follows the marker
			int spos = htmlResult.indexOf(findHtml);
			if (spos == -1) { 
				return "0"; 
			} else  {
				spos += findHtml.length();
				// Takes the characters up to the closing quote: 7" gives 7 and 123" gives 123.
				return htmlResult.substring(spos, htmlResult.indexOf("\"", spos));
			} 					
		} catch (Exception e) {
			ctx.logError(e);
			return "0";
		}	
	}
	
	/**
	 * Tapping opens MainActivity with FLAG_ACTIVITY_SINGLE_TOP, and auto-cancel removes the
	 * notification. This notification vibrates but sets no sound.
	 */
	private void ShowSubscriptionNotification() {
		try {
			Intent notificationIntent = new Intent(BycGlobal.getInstance(), MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// NOTIFY_SUBSCRIPTIONS_ID is both request code and notification id; the remove method cancels the same
			// id. FLAG_CANCEL_CURRENT replaces any earlier pending intent.
			PendingIntent contentIntent = PendingIntent.getActivity(BycGlobal.getInstance(), BycGlobal.NOTIFY_SUBSCRIPTIONS_ID, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		
			// Notify the user
			NotificationManager nm = (NotificationManager) BycGlobal.getInstance().getSystemService(Context.NOTIFICATION_SERVICE); 
			Resources res = BycGlobal.getInstance().getResources(); 
			Notification.Builder builder = new Notification.Builder(BycGlobal.getInstance());
			builder.setContentIntent(contentIntent)
			            .setContentTitle(BycGlobal.getInstance().getString(R.string.app_name) + " " + BycGlobal.version)
			            .setSmallIcon(R.drawable.ic_action_subscriptions)
			            .setLargeIcon(BitmapFactory.decodeResource(res, R.drawable.ic_launcher))
			            .setWhen(System.currentTimeMillis())
			            .setAutoCancel(true)
			            .setOnlyAlertOnce(true)
			            .setTicker("BYC Replies: " + ctx.newsubscriptions)
			            .setContentText("Subscription Replies: " + ctx.newsubscriptions);
			
			// setOnlyAlertOnce(true) makes later polls that repost this id update the text without
			// vibrating again.
			builder.setDefaults(Notification.DEFAULT_VIBRATE);
			
			// Notification.Builder.build() exists from API 16; older releases offer only
			// getNotification().
			if (Build.VERSION.SDK_INT < 16)
				nm.notify(BycGlobal.NOTIFY_SUBSCRIPTIONS_ID, builder.getNotification());
			else 
				nm.notify(BycGlobal.NOTIFY_SUBSCRIPTIONS_ID, builder.build());
			
		} catch (Exception e) {
			ctx.logError(e);
		}
	}
	
	/**
	 * Differs from the subscription notification by adding the default notification sound, and by
	 * a switch that alerts on every post.
	 */
	private void ShowMsgNotification() {
		try {
			Intent notificationIntent = new Intent(BycGlobal.getInstance(), MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// NOTIFY_MESSAGES_ID is the message request code and id, kept apart from the subscriptions one so both notifications
			// can show at once.
			PendingIntent contentIntent = PendingIntent.getActivity(BycGlobal.getInstance(), BycGlobal.NOTIFY_MESSAGES_ID, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
	
			// Notify the user
			NotificationManager nm = (NotificationManager) BycGlobal.getInstance().getSystemService(Context.NOTIFICATION_SERVICE); 
			Resources res = BycGlobal.getInstance().getResources(); 
			Notification.Builder builder = new Notification.Builder(BycGlobal.getInstance());
			builder.setContentIntent(contentIntent)
			            .setContentTitle(BycGlobal.getInstance().getString(R.string.app_name) + " " + BycGlobal.version)
			            .setSmallIcon(R.drawable.ic_action_message)
			            .setLargeIcon(BitmapFactory.decodeResource(res, R.drawable.ic_launcher))
			            .setWhen(System.currentTimeMillis())
			            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
			            .setAutoCancel(true)
			            .setOnlyAlertOnce(true)
			            .setTicker("BYC Msgs: " + ctx.newmessages)
			            .setContentText("New Messages: " + ctx.newmessages);
			
	        ctx.logIfDebug("AlarmReceiver-ShowAlert: AudibleReminder: " + ctx.audibleReminder);
	        // With audibleReminder on, each poll that reposts this id sounds and vibrates again,
	        // not only the first.
	        if (ctx.audibleReminder) {
	        	builder.setOnlyAlertOnce(false); 
	        }
			
			builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
			
			if (Build.VERSION.SDK_INT < 16)
				nm.notify(BycGlobal.NOTIFY_MESSAGES_ID, builder.getNotification());
			else 
				nm.notify(BycGlobal.NOTIFY_MESSAGES_ID, builder.build());
			
		} catch (Exception e) {
        	ctx.logError(e);
		}
	}
	
	/**
	 * Cancelling an id that is not shown has no effect; errors here are dropped without logging.
	 */
	private void RemoveSubscriptionNotification() {
		try {
		    NotificationManager nMgr = (NotificationManager) BycGlobal.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
		    
		    nMgr.cancel(BycGlobal.NOTIFY_SUBSCRIPTIONS_ID);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Cancels only the message id, so a shown subscription notification stays.
	 */
	private void RemoveMsgNotification() {
		try {
		    NotificationManager nMgr = (NotificationManager) BycGlobal.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
	
		    nMgr.cancel(BycGlobal.NOTIFY_MESSAGES_ID);
		} catch (Exception e) {
		}
	}
}
