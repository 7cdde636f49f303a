/*
 * Receives posted notifications through the listener API, formats each into a
 * "package`when`title:text" string, and broadcasts it to this app under "notification_event".
 * onBind creates the package filter and the pending list that onNotificationPosted uses, so
 * binding must happen before any notification is handled. For packages containing "whatsapp",
 * ordinary messages are held in pendingNotifications, and only the newest is sent when a summary,
 * a "WhatsApp"-titled or a high-priority notification arrives. Any other package sends at once and
 * empties the buffer. lastSent and isRepeated stop the same string from being sent twice in a row
 * for a package.
 */
package com.rallarex.services;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import unnamed.NotificationFrameBuilder;
import unnamed.DebugLog;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class NLService extends NotificationListenerService {

	/**
	 * Rebuilt on every posted notification; null means there is nothing to send this time.
	 */
	private String pendingData = null;
    /**
     * Last string broadcast per package; isRepeated compares against it.
     */
    private Map<String, String> lastSent=new HashMap<String, String>();
	private boolean listening = false;
	ArrayList<StatusBarNotification> pendingNotifications;
	/**
	 * Stays true until a broadcast actually goes out, so a send blocked by isRepeated carries over
	 * to the next notification.
	 */
	private boolean sendPending = false;

	private NotificationFrameBuilder packageFilter;

	 @Override
	 public void onCreate(){ //Service onCreate

	        super.onCreate();
	    }

	 @Override
	 public IBinder onBind(Intent intent){
	        Log.d("NL service","onBind.....");
	        
	        // Both objects are created here rather than in onCreate, so onNotificationPosted
	        // depends on onBind having run.
	        packageFilter = new NotificationFrameBuilder(getApplicationContext());
	        pendingNotifications = new ArrayList<StatusBarNotification>();
	        return super.onBind(intent);
	    }
	 
	@SuppressLint("NewApi")
	@Override
	public void onNotificationPosted(StatusBarNotification sbn) {
		
		// Filter, skip this package name.
		if (!packageFilter.shouldNotify(sbn.getPackageName().toString())) {
			Log.d("NL service", "Notification fail");
			return;
		}
		Log.d("NL service", "Notification pass");

		// A plain substring test, so any package name containing "whatsapp" takes this branch.
		if (sbn.getPackageName().contains("whatsapp")) {
			// WhatsApp: single messages are held until a summary or priority 1 notification arrives.
			DebugLog.verbose("NL service", "onNotification all title:" + sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE, "").toString());
			DebugLog.verbose("NL service", "onNotification all text:" + sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT, "").toString());
			DebugLog.verbose("NL service", "onNotification all length:" + sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT, "").toString().length());
			DebugLog.trace("NL service", "onNotification all priority:" + sbn.getNotification().priority);

			// A summary such as "5 new messages" or "12 new messages" starts with its count. A
			// missing title or text reads as empty.
			if (sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE, "").equals("WhatsApp")
					|| sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT, "").toString().matches("\\d+ new messages.*") || sbn.getNotification().priority == Notification.PRIORITY_HIGH) {
				sendPending = true;
				DebugLog.debug("NL service", "onNotification send start:" + sendPending);
			} else if (!sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT, "").toString().matches("\\d+ new messages.*")
					&& sbn.getNotification().priority != Notification.PRIORITY_HIGH) {

				DebugLog.debug("NL service", "onNotification add case:" + sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT, "").toString());
				// The whole notification is kept, but only the most recently added one is used
				// when the buffer is flushed.
				pendingNotifications.add(sbn);
				if (sbn.getNotification().priority == Notification.PRIORITY_DEFAULT) {
				}
			}
		} else {
			sendPending = true;
			// Held messages are discarded, not sent, when a notification from another package
			// arrives.
			this.pendingNotifications.clear();
		}

		DebugLog.verbose("NL service", "onNotificationPosted size:" + pendingNotifications.size());
		Bundle extras = sbn.getNotification().extras;

		pendingData = null;

		if (sendPending) {
			DebugLog.debug("NL service", "onNotification sending started:");
			if (pendingNotifications.size() > 0) {
				DebugLog.trace("NL service", "create pass for whatsapp");
				// The newest held message is sent instead of the trigger. Example: held "A: hi"
				// then "A: there", followed by a "2 new messages" summary, sends
				// "com.whatsapp`when`A:there" using the held message's own when.
				pendingData = pendingNotifications.get(pendingNotifications.size() - 1).getPackageName().toString() + "`"
						+ pendingNotifications.get(pendingNotifications.size() - 1).getNotification().when
						+ "`"
						+ pendingNotifications.get(pendingNotifications.size() - 1).getNotification().extras.getCharSequence(Notification.EXTRA_TITLE)
						+ ":"
						+ pendingNotifications.get(pendingNotifications.size() - 1).getNotification().extras.getCharSequence(Notification.EXTRA_TEXT, "")
								.toString();
			} else {
				DebugLog.trace("NL service", "create pass else");
				// bigText is preferred over text, and a missing text reads as empty. The "title:"
				// prefix is left out when there is no title.
				if (sbn.getNotification().extras.getCharSequence(Notification.EXTRA_BIG_TEXT) != null) {
					pendingData = sbn.getPackageName().toString() + "`" + sbn.getNotification().when + "`"
							+ (extras.getCharSequence(Notification.EXTRA_TITLE) != null ? extras.getCharSequence(Notification.EXTRA_TITLE) + ":" : "")
							+ extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString();
				} else {
					pendingData = sbn.getPackageName().toString() + "`" + sbn.getNotification().when + "`"
							+ (extras.getCharSequence(Notification.EXTRA_TITLE) != null ? extras.getCharSequence(Notification.EXTRA_TITLE) + ":" : "")
							+ extras.getCharSequence(Notification.EXTRA_TEXT, "").toString();
				}
			}
		} else if (sbn.getNotification().priority == Notification.PRIORITY_HIGH) {
			DebugLog.trace("NL service", "special whatsapp priority 1 case");
			pendingData = sbn.getPackageName().toString() + "`" + sbn.getNotification().when + "`"
					+ (extras.getCharSequence(Notification.EXTRA_TITLE) != null ? extras.getCharSequence(Notification.EXTRA_TITLE) + ":" : "")
					+ extras.getCharSequence(Notification.EXTRA_TEXT, "").toString();
		}else{
			DebugLog.debug("NL service", "onNotification sending hold:");
		}

		// After a successful send the buffer is emptied and sendPending reset. A repeat leaves
		// both unchanged.
		if (pendingData != null && !isRepeated(sbn.getPackageName(), pendingData)) {
			Intent i = new Intent("com.kairoswatches.tband.NOTIFICATION_LISTENER_EXAMPLE");
			i.setPackage(getPackageName());
			i.putExtra("notification_event", pendingData);
			sendBroadcast(i);
			lastSent.put(sbn.getPackageName(), pendingData);
			sendPending = false;
			DebugLog.debug("NL service", "onNotification sending completed:");
			pendingNotifications.clear();
			DebugLog.verbose("NL service", "onNotification notificationData:" + pendingData);
		}

	}

	@Override
	public void onNotificationRemoved(StatusBarNotification sbn) {
		Log.d("NL service","onNotificationRemoved"+ sbn.getNotification());
		
	}
	
	/**
	 * Same rule as the accessibility service's check. Here the body carries the "title:" prefix,
	 * so the video-upload test matches "WhatsApp:Sending video to". A later identical upload body
	 * within 3000 ms of the previous when counts as a repeat and becomes the new stored value.
	 */
	public boolean isRepeated(String packageName,String value) {
		String lastValue = this.lastSent.get(packageName);
		DebugLog.debug("NL service","last value :" + lastValue);
		
		if( lastValue != null && lastValue.equals(value)){
			DebugLog.debug("NL service","This is repeating notification.. skipping it :" + value);
			
			return true;
		}
		if(packageName.equals("com.whatsapp") && value.split("`")[2].startsWith("WhatsApp:Sending video to")){
			if(lastValue!=null && lastValue.split("`")[2].equals(value.split("`")[2]) && (Long.valueOf(value.split("`")[1]) - Long.valueOf(lastValue.split("`")[1]))<3000){
				DebugLog.debug("NL service","video upload whatsapp repeated case..");
				this.lastSent.put(packageName,value);
				return true;
				
			}
		}
		return false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.w("NL service", "onDestroy..");
		// Clearing forgets the last string sent per package, so after a restart the first
		// notification from each package is always sent.
		lastSent.clear();

	}

}
