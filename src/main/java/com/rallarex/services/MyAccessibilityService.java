/*
 * Listens for notification-state accessibility events, turns each posted Notification into one
 * backtick-separated string "package`when`text", and broadcasts it inside this app under the
 * "notification_event" extra. onServiceConnected must run first: it sets the event filter and
 * creates the builder that onAccessibilityEvent asks whether a package's notifications are wanted.
 * Missed-call events from a package containing "android.phone" go through buildMissedCallText. All
 * other events go through extractText, which reads the notification's RemoteViews actions by
 * reflection. isRepeated compares each result with the last string sent for that package, held in
 * lastNotifications, so an identical string is not broadcast twice in a row.
 */
package com.rallarex.services;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.content.Intent;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import unnamed.NotificationFrameBuilder;
import unnamed.DebugLog;

@SuppressLint("NewApi")
public class MyAccessibilityService extends AccessibilityService {
	
	/**
	 * Set in onServiceConnected and must exist before onAccessibilityEvent runs; only its
	 * per-package shouldNotify check is used here.
	 */
	NotificationFrameBuilder builder;
	private String[] texts= null;
	String messageFromPattern="\\s*\\bMessage from\\b\\s*";
	String missedCallPattern="\\s*\\bMissed call from\\b\\s*";
	/**
	 * Last string broadcast for each package name. isRepeated reads it, onAccessibilityEvent
	 * writes it after each broadcast, and onDestroy clears it.
	 */
	private Map<String, String> lastNotifications=new HashMap<String, String>();
	
	@Override
	public void onServiceConnected() {
		Log.d("Accessibility service", "***** onServiceConnected");
		Toast.makeText(this, "Kairos notification service started!", Toast.LENGTH_SHORT).show();
		
		AccessibilityServiceInfo info = new AccessibilityServiceInfo();
	    
	    // Only notification state changes are delivered, which matches the event-type check at the
	    // top of onAccessibilityEvent.
	    info.eventTypes = AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED;
	    
	    // Events of the same type are delivered at most once per 100 ms.
	    info.notificationTimeout = 100;
	    info.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;
	    
	    // These values replace the service's declared configuration at run time.
	    setServiceInfo(info);
	      
	    builder=new NotificationFrameBuilder(getApplicationContext());
	    
	    Log.d("Accessibility service", "***** Listner Started");
	  }
	
	@Override
	public void onAccessibilityEvent(AccessibilityEvent event) {
		DebugLog.verbose("Accessibility service", "***** onAccessibilityEvent"+event);
		try{
		 // Both text builders cast getParcelableData() to Notification, so this instanceof check
		 // is what keeps the casts from failing.
		 if (event.getEventType() == AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED && event.getParcelableData() instanceof Notification) {
	            
	            // Logging
	            DebugLog.trace("Accessibility service",AccessibilityEvent.eventTypeToString(event.getEventType()));
	            DebugLog.trace("Accessibility service", " Got event from : "+event.getPackageName()+" -- "+event.getText());
	            
	            DebugLog.info("Accessibility service", "ID :" + event.getEventType() + "\t" + event.getText() + "\t" + event.getPackageName());
				
				
				Intent intent = new Intent("com.kairoswatches.tband.NOTIFICATION_LISTENER_EXAMPLE");
				// Setting the package limits the broadcast to receivers inside this app.
				intent.setPackage(getPackageName());
				// The filter runs before any text is built, so disabled packages skip the
				// reflection work entirely.
				if(!builder.shouldNotify(event.getPackageName().toString())){
					DebugLog.verbose("Accessibility service", " Disabled notification for"+event.getPackageName().toString());
					return;
				}
				String text;
				// event.getText() is a list, so its toString looks like "[Missed call from
				// 5550100]". Phone events without "Missed" go to extractText, which returns null
				// for them, so nothing is sent.
				if(event.getPackageName().toString().contains("android.phone") && event.getText().toString()!=null && event.getText().toString().contains("Missed")){
					text=buildMissedCallText(event,event.getPackageName().toString());
				}else{
					text=extractText(event,event.getPackageName().toString());
				}
				
			   // The stored value changes only after a broadcast, so a skipped repeat leaves the
			   // earlier string in place for the next comparison.
			   if(!isRepeated(event.getPackageName().toString(),text)){    
					if(text!=null){
					DebugLog.verbose("Accessibility service", "Simplified notification is"+text);
					intent.putExtra("notification_event", text);
	                sendBroadcast(intent);
	                // Update last notification.
                    this.lastNotifications.put(event.getPackageName().toString(),text);
					}
				}
		        }
		}catch(Exception e){
			// Any exception while handling an event drops that event: nothing is broadcast and
			// lastNotifications is unchanged.
			e.printStackTrace();
		}
		
	}

	/**
	 * Returns true when value equals the last string sent for the package. For "com.whatsapp", a
	 * body starting with "Sending video to" is also a repeat when it matches the previous body and
	 * its when field is less than 3000 ms later. Field 1 of the backtick split is the when value
	 * and field 2 is the body.
	 */
	public boolean isRepeated(String packageName,String value) {
		String lastValue = this.lastNotifications.get(packageName);
		DebugLog.debug("Accessibility service","last value :" + lastValue);
		
		if( lastValue != null && lastValue.equals(value)){
			DebugLog.debug("Accessibility service","This is repeating notification.. skipping it :" + value);
			
			return true;
		}
		if(packageName.equals("com.whatsapp") && value.split("`")[2].startsWith("Sending video to")){
		// Example: last "com.whatsapp`1000`Sending video to X" and new "com.whatsapp`2500`Sending
		// video to X" gives 2500-1000=1500 < 3000, so this is a repeat. Storing the new value
		// makes a chain of progress updates each compare with the latest one.
		if(lastValue!=null && lastValue.split("`")[2].equals(value.split("`")[2]) && (Long.valueOf(value.split("`")[1]) - Long.valueOf(lastValue.split("`")[1]))<3000){
			DebugLog.debug("Accessibility service","video upload whatsapp repeated case..");
			DebugLog.debug("Accessibility service","diff:"+(Long.valueOf(value.split("`")[1]) - Long.valueOf(lastValue.split("`")[1])));
			this.lastNotifications.put(packageName,value);
			return true;
		}
		}
		return false;
	}
    
	/**
	 * Builds "package`when`text" from the event's text list, using the notification's when field
	 * rather than the event time, which is only logged. Any exception returns null.
	 */
	private String buildMissedCallText(AccessibilityEvent event,String package_name) {
		
		Notification mnotification=(Notification)event.getParcelableData();
		DebugLog.verbose("Accessibility service", "called");
		String ret=null;
		try{
			DebugLog.verbose("Accessibility service","package name"+event.getPackageName().toString());
			DebugLog.verbose("Accessibility service","package time Date "+formatTime(event.getEventTime(),"dd/MM/yyyy hh:mm:ss.SSS"));
			String data=event.getText().toString();
			// Example: "[Missed call from 5550100]" becomes "[Missed call 5550100]", and removing
			// the brackets below leaves "Missed call 5550100".
			data=data.replace(" from ", " ");
			DebugLog.verbose("data is",data);
			data=data.replace("[","");
			data=data.replace("]","");
			 ret=event.getPackageName().toString()+"`"+ mnotification.when+"`"+data;
		}catch(Exception e){
			e.printStackTrace();
			return null;
		}
		return ret;
	}

	/**
	 * Reads the expanded view, falling back to the normal one, and walks its private action list
	 * by reflection. Each non-numeric "value" becomes one line of notificationText; the first and
	 * latest lines are kept apart. Per-package rules then pick which lines go after
	 * "package`when`". Any exception returns null.
	 */
	public String extractText(AccessibilityEvent event, String package_name) {
		
		texts = new String[9];
		
		DebugLog.verbose("Access", "get noti called");
		Notification mnotification=(Notification)event.getParcelableData();
	    RemoteViews views = mnotification.bigContentView;
	    if (views == null) views = mnotification.contentView;
	    // A notification with neither view yields null, and onAccessibilityEvent then broadcasts
	    // nothing.
	    if (views == null) return null;
	    DebugLog.verbose("Access", "get noti called2");
	    // Use reflection to read the mActions list of the given RemoteViews object.
	    
	    String notificationFirstLine = null;
	    String notificationLastLine = null;
	    String notificationText=null;
	    
	    Class viewsClass = views.getClass();
	    int count=0;
	    Map<Integer,String> resourceIdMap=new HashMap<Integer,String>();
	    String ret=null;
	    try {
	    	// Phone-package events that are not missed calls return null here, so only missed
	    	// calls from that package are forwarded.
	    	if(event.getPackageName().toString().contains("android.phone") && !event.getText().toString().contains("Missed") ){                	 
            	 return null;
            }                
	    	// mActions is a private RemoteViews field. If the running platform lacks it, the
	    	// exception is caught below and the method returns null.
	    	Field actionsField = viewsClass.getDeclaredField("mActions");
	        actionsField.setAccessible(true);
	
	        ArrayList<Object> actions = (ArrayList<Object>) actionsField.get(views);

	        for (Object action : actions) {
	            Field[] fields = action.getClass().getDeclaredFields();
	            // Reflection gives the fields in no set order; "value" sorts after "type" by name,
	            // so sorting in reverse reads the value before the type branch uses it.
	            Arrays.sort(fields, new Comparator<Field>() {
	                @Override
	                public int compare(Field a, Field b) {
	                    return b.getName().compareTo(a.getName());
	                }
	            });
	            // The view id is read from these superclass fields below, after the value and
	            // type.
	            Field[] superclassFields = action.getClass().getSuperclass().getDeclaredFields();
	            Object value = null;
	            // type and viewId start as null for each action, so a missing field in one action
	            // does not carry over the previous action's value.
	            Integer type = null;
	            Integer viewId = null;
	            for (Field field : fields) {
	                field.setAccessible(true);                    
	                if ( field.getName().equals("value")) {
	                	value = field.get(action);
	                	DebugLog.verbose("Accessibility service", "The value  is"+value.toString());
	                	// Numeric strings such as "3" or "-1.5" are not added as lines; "10:45" is
	                	// not numeric and is added.
	                	if(!isNumeric(value.toString())){
	                	if(notificationText!=null){
	                		DebugLog.verbose("Accessibility service", "notification string1, cnt:" + notificationText + "," + 0);
							
							notificationText =notificationText  + "\n" + value.toString();
							DebugLog.verbose("Accessibility service", "notification string2" + notificationText);
	                		notificationLastLine=value.toString();
	                		DebugLog.verbose("end string", value.toString());
	                	}else{
	                		DebugLog.verbose("Accessibility service", "notification string1, cnt:" + notificationText + "," + 0);
	 						
	 						notificationText =value.toString();
	 						DebugLog.verbose("Accessibility service", "notification string2" + notificationText);
	 						notificationFirstLine = value.toString();
	 						DebugLog.verbose("Accessibility service", "start string" + value.toString());
	                	}
	                	}
	                	DebugLog.verbose("Accessibility service", "Value: " + value.toString());
	                } else if (field.getName().equals("type")) {
	                	type = field.getInt(action);
	                	DebugLog.verbose("Accessibility service", "type: "+type.toString() + ",value:" + value.toString());
	                	// For the "com.facebook.orca" and "com.twitter.android" packages, a type
	                	// 10 action adds its value as another line, except the action at count 3,
	                	// which is the fourth.
	                	if(package_name.contains("com.facebook.orca") || package_name.contains("com.twitter.android")){
	                		DebugLog.debug("notification", "facebook/twitter case..");
	                		if(count!=3 && (type == 10)){
	                			if(notificationText!=null){
	                				DebugLog.verbose("Accessibility service", "notification string1, cnt:" + notificationText + "," + 0);
	           						
	           						notificationText = notificationText + "\n" + value.toString();
	           						DebugLog.verbose("Accessibility service", "notification string2" + notificationText);
	        						notificationLastLine=value.toString();
	        						DebugLog.verbose("Accessibility service", "end string" + value.toString());
	        					}else{
	        						DebugLog.verbose("Accessibility service", "notification string1, cnt:" + notificationText + "," + 0);
	        						
	        						notificationText = value.toString();
	        						DebugLog.verbose("Accessibility service", "notification string2" + notificationText);
	        						notificationFirstLine = value.toString();
	        						DebugLog.verbose("Accessibility service", "start string" + value.toString());
	        					}
	                		}
	                	}else if(package_name.equals("com.whatsapp")){
	                		// A type 1 action replaces the last line with the second-to-last
	                		// joined line: "a\nb\nc" gives "b". With fewer than two lines there is
	                		// none, and the last line stays.
	                		if(type == 1 && notificationText != null && notificationText.split("\n").length > 1){
	                			DebugLog.debug("Accessibility service", "Whatsapp video special case..end string is: "+notificationLastLine);
	                			notificationLastLine = notificationText.split("\n")[notificationText.split("\n").length - 2];
	                			DebugLog.debug("Accessibility service", "Whatsapp video special case..new end string is: "+notificationLastLine);
	                		}
	                	}else if(package_name.equals("com.viber.voip")) {
	                		// For "com.viber.voip", every type 10 action adds its value as another
	                		// line, whatever its position.
	                		if (type == 10) {
	                			DebugLog.debug("Accessibility service", "viber special case");
	                			if(notificationText!=null){
	    						DebugLog.verbose("Accessibility service", "notification string1, cnt:" + notificationText + "," + 0);
	    							notificationText = notificationText + "\n" + value.toString();
	    							DebugLog.verbose("Accessibility service", "notification string2" + notificationText);
	    							notificationLastLine=value.toString();
	    							DebugLog.verbose("Accessibility service", "end string" + value.toString());
	    						}else{
	    							DebugLog.verbose("Accessibility service", "notification string1, cnt:" + notificationText + "," + 0);
	    								notificationText = value.toString();
	    								DebugLog.verbose("Accessibility service", "notification string2" + notificationText);
	    								notificationFirstLine = value.toString();
	    								DebugLog.verbose("Accessibility service", "start string" + value.toString());
	    						}
	                		}
	         			}
	                }
	            }
	            DebugLog.trace("count : ", " : "+count);
            
	            // count is raised only after the type branch, so the check above sees the current
	            // action's zero-based index. After the loop, count equals the number of actions.
	            count++;
	            // The view id is declared on the action's superclass.
	            for (Field field : superclassFields) {
	                field.setAccessible(true);
	                if(field.getName().equals("viewId")){
	                	viewId = field.getInt(action);
	                	DebugLog.verbose("Accessibility service", "viewId: "+viewId.toString());
	                }
	            }
	            if(value!=null && type!=null && viewId!=null){
	            // Only the first value seen for each view id is kept, and only for action types 8,
	            // 9 and 10.
	            if( ((type==9) || (type==10) || type==8) && !resourceIdMap.containsKey(viewId)){
	            resourceIdMap.put(viewId, value.toString());			 
	            
	            }
	        }
            
	        }
	        // If no action contributed text, notificationText is null here, the getBytes call
	        // below throws, and the catch returns null.
	        DebugLog.verbose("Accessibility service", "Notification is1: " + notificationText);
	        DebugLog.verbose("Accessibility service", "Notification is2: " + new String(notificationText.getBytes("UTF-8")));
	        byte[] messageInBytes = notificationText.getBytes("UTF-8");
            for(int i=0;i<messageInBytes.length;i++){
             DebugLog.verbose("Accessibility service", " "+ (char)messageInBytes[i]);
             DebugLog.verbose("Accessibility service", Byte.toString(messageInBytes[i]));
            }
	    DebugLog.verbose("Accessibility service","package name"+event.getPackageName().toString());
		DebugLog.verbose("Accessibility service","package time Date "+formatTime(mnotification.when,"dd/MM/yyyy hh:mm:ss.SSS"));
		DebugLog.verbose("Accessibility service","START STRING:"+notificationFirstLine);
		DebugLog.verbose("Accessibility service","END STRING:"+notificationLastLine);
        // The joined lines are picked by fixed position. A first line ending in "unread messages"
        // uses lines[2]. Otherwise a non-numeric lines[2] uses the last line under a "Missed
        // Calls" header, lines[2] itself for the incoming-call text, or else lines[6]. A numeric
        // lines[2] uses lines[5]. Too few lines throws, and the method returns null.
        if(package_name.contains("viber.voip")){
        	String[]  lines=notificationText.split("\n");
        	for (int i = 0; i < lines.length; i++) {
				DebugLog.debug("Accessibility service", i + "," + lines[i]);
			}
        	if( lines[0].endsWith("unread messages")){
        		DebugLog.info("Accessibility service", "44 3:"+lines[2]);
    			ret=event.getPackageName().toString()+"`"+mnotification.when+"`"+notificationFirstLine+":"+lines[2];
    		}else if(!isNumeric(lines[2]) ){
        		if(lines[0].endsWith("Missed Calls")){
        			 ret=event.getPackageName().toString()+"`"+mnotification.when+"`"+notificationFirstLine+":"+notificationLastLine;
        		}else if(lines[2].equals("Incoming Viber call")){
        			 ret=event.getPackageName().toString()+"`"+mnotification.when+"`"+notificationFirstLine+":"+lines[2];
        		}else{
        			DebugLog.info("Accessibility service", "44 1:"+lines[6]);        			
        			ret=event.getPackageName().toString()+"`"+mnotification.when+"`"+notificationFirstLine+":"+lines[6];
        		}
    			
    		}else{
    			DebugLog.info("Accessibility service", "44 2:"+lines[5]);
    			ret=event.getPackageName().toString()+"`"+mnotification.when+"`"+notificationFirstLine+":"+lines[5];
    		}
        }else{
        	
        	// Example: more than five actions with first line "WhatsApp" and last line "hi" give
        	// "pkg`when`hi". With first line "Ann" the result is "pkg`when`Ann:hi".
        	if(count>5){
        		// Use first and last line, or only the last line when the first line names WhatsApp
        		if(!notificationFirstLine.toLowerCase().contains("whatsapp")){
        			ret=event.getPackageName().toString()+"`"+mnotification.when+"`"+notificationFirstLine+":"+notificationLastLine;
        		}else{
        			ret=event.getPackageName().toString()+"`"+mnotification.when+"`"+notificationLastLine;
        		}
        	}else{
        		// With five or fewer actions the whole joined text is sent, newlines included.
        		ret=event.getPackageName().toString()+"`"+mnotification.when+"`"+notificationText;
        	}

        }
	    }catch(Exception e){
	        e.printStackTrace();
	        ret=null;
            DebugLog.debug("notification","Exception getting notification:"+e);
	    }
        return ret;
    }
	
	public static boolean isNumeric(String str)
	{
		// "12" and "-3.5" match; "1,000", "3." and "" do not.
		return str.matches("-?\\d+(\\.\\d+)?");  //match a number with optional '-' and decimal.
	}
	
	/**
	 * A new formatter is built on each call, in the default locale and time zone; it is used here
	 * only for log output.
	 */
	public static String formatTime(long time, String format) {
	    SimpleDateFormat formatter = new SimpleDateFormat(format);
	    Calendar calendar = Calendar.getInstance();
	    calendar.setTimeInMillis(time);
	    return formatter.format(calendar.getTime());
	}
	
	@Override
	public void onInterrupt() {
		Log.d("Accessibility service", "***** onInterrupt");
		
	}
	
	@Override
	public void onDestroy(){
		Log.e("Accessibility service", "MyAccessibilityService Destroy");
		super.onDestroy();
		// Once the map is cleared, a later instance has no history, so the first notification it
		// sees for each package is never treated as a repeat.
		this.lastNotifications.clear();
	}
}
