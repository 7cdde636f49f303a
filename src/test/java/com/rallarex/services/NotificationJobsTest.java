/*
 * Robolectric tests of forwarding phone events to a paired watch simulated through the Watch
 * shadow. The inputs are notification-listener posts, accessibility events, call-state broadcasts
 * and the settings list. Before each test a watch is paired and connected in the background, and
 * its frame log is cleared. Checks read two channels: the notification_event extras this app
 * broadcast, each as package`time`text, and the frames and texts the watch received. The watch
 * side is awaited with waitFor because the link works off the main thread.
 */
package com.rallarex.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static unnamed.TestHost.waitFor;

import android.accessibilityservice.AccessibilityService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RemoteViews;

import com.rallarex.kairoswatches.MainActivity;
import com.rallarex.kairoswatches.R;
import com.rallarex.services.weather.WeatherService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import host.Contacts;
import host.Watch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import unnamed.TestHost;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Watch.Link.class)
public class NotificationJobsTest {
	Context app;
	Watch watch;

	@Before
	public void connect() throws Exception {
		app = RuntimeEnvironment.getApplication();
		watch = Watch.pair("00:11:22:33:1A:2B", "KW 1A2B");
		// Clearing after connecting drops the frames from the connection, so the checks below see
		// only what each test causes.
		TestHost.connectInBackground("00:11:22:33:1A:2B");
		watch.frames.clear();
	}

	private void setting(String key, boolean on) {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(key, on).commit();
	}

	/**
	 * The timestamp is used both as the notification's when and as the post time.
	 */
	private StatusBarNotification sbn(String pkg, String title, String text, int priority, long when) {
		Notification notification = new Notification.Builder(app, "messages").setContentTitle(title)
				.setContentText(text).setPriority(priority).setWhen(when).build();
		return new StatusBarNotification(pkg, pkg, 1, null, 0, 0, notification, Process.myUserHandle(), null, when);
	}

	private NLService listener() {
		NLService service = Robolectric.buildService(NLService.class).create().get();
		// Binds the way the system would before delivering posts.
		service.onBind(new Intent());
		return service;
	}

	/** The notification_event texts this app broadcast, in order. */
	private String sent() {
		StringBuilder events = new StringBuilder();
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			if (intent.hasExtra("notification_event"))
				events.append(intent.getStringExtra("notification_event")).append('|');
		return events.toString();
	}

	private int infoFrames() {
		int count = 0;
		// Locked on the list because the link thread may append frames while the test reads them.
		synchronized (watch.frames) {
			for (byte[] frame : watch.frames)
				if (frame[3] == 1)
					count++;
		}
		return count;
	}

	@Test
	public void postedNotificationsReachTheWatch() throws Exception {
		NLService service = listener();
		// The leading "Message from " is dropped, so the watch shows the title, a colon and the
		// rest of the text.
		service.onNotificationPosted(sbn("com.android.mms", "Mom", "Message from Mom: call me", 0, 1000));
		waitFor(() -> watch.allText().contains("Mom:Mom: call me"));
		assertEquals(1, watch.frames.get(0)[4]);
		watch.texts.clear();
		service.onNotificationPosted(sbn("com.google.android.gm", "Ann", "The report for this quarter is attached to this mail", 0, 2000));
		waitFor(() -> watch.allText().startsWith("Ann:The report for this quarter is attached to this mail"));
		// The 56-character line arrives as two watch texts, the first 46 characters long.
		assertEquals(2, watch.texts.size());
		assertEquals(46, watch.texts.get(0).length());
		int frames = watch.frames.size();
		// Reposting the identical notification with the same time must add no frames, because it
		// is filtered as a repeat.
		service.onNotificationPosted(sbn("com.google.android.gm", "Ann", "The report for this quarter is attached to this mail", 0, 2000));
		ShadowLooper.idleMainLooper();
		assertEquals(frames, watch.frames.size());
	}

	@Test
	public void postsWithoutTitleOrTextDoNotStopTheListener() {
		NLService service = listener();
		service.onNotificationPosted(sbn("com.whatsapp", null, "hi", 0, 1000));
		service.onNotificationPosted(sbn("com.android.mms", "Mom", null, 0, 2000));
		// Only the second post is broadcast, with an empty body after the colon, and neither post
		// stops the listener.
		assertEquals("com.android.mms`2000`Mom:|", sent());
	}

	@Test
	public void whatsAppMessagesAreHeldUntilTheSummary() throws Exception {
		NLService service = listener();
		service.onNotificationPosted(sbn("com.whatsapp", "Bob", "hi", 0, 1000));
		service.onNotificationPosted(sbn("com.whatsapp", "Bob", "are you there", 0, 2000));
		// Idling first shows that nothing went out while the messages were held.
		ShadowLooper.idleMainLooper();
		assertEquals(0, infoFrames());
		// The summary post releases only the latest held message.
		service.onNotificationPosted(sbn("com.whatsapp", "WhatsApp", "2 new messages", 0, 3000));
		waitFor(() -> watch.allText().startsWith("Bob:are you there"));
	}

	@Test
	public void disabledSourcesAndForwardingSendNothing() {
		NLService service = listener();
		// With its source off, the first post is not broadcast; with forwarding off, the second is
		// broadcast but no frame reaches the watch.
		setting("message_notification_key", false);
		service.onNotificationPosted(sbn("com.android.mms", "Mom", "hello", 0, 1000));
		setting("pref_service_enable_key", false);
		service.onNotificationPosted(sbn("com.google.android.gm", "Ann", "hello", 0, 1000));
		ShadowLooper.idleMainLooper();
		assertTrue(sent().startsWith("com.google.android.gm`1000`Ann:hello"));
		assertEquals(0, watch.frames.size());
	}

	@Test
	public void heldWhatsAppIsDroppedByOtherAppsAndPriorityOneSendsAtOnce() {
		NLService service = listener();
		service.onNotificationPosted(sbn("com.whatsapp", "Bob", "hi", 0, 1000));
		// A post from another app discards the held message, and priority 1 skips holding and
		// sends at once.
		service.onNotificationPosted(sbn("com.android.mms", "Mom", "hello", 0, 2000));
		service.onNotificationPosted(sbn("com.whatsapp", "Eve", "urgent", 1, 3000));
		assertEquals("com.android.mms`2000`Mom:hello|com.whatsapp`3000`Eve:urgent|", sent());
	}

	@Test
	public void whatsAppVideoUpdatesWithinThreeSecondsAreRepeats() {
		NLService service = listener();
		service.onNotificationPosted(sbn("com.whatsapp", "WhatsApp", "Sending video to Bob", 1, 1000));
		// A video text 2500 ms after the last one (1000 to 3500) counts as a repeat; 6000 ms after
		// (7000) it does not.
		assertTrue(service.isRepeated("com.whatsapp", "com.whatsapp`3500`WhatsApp:Sending video to Bob"));
		assertFalse(service.isRepeated("com.whatsapp", "com.whatsapp`7000`WhatsApp:Sending video to Bob"));

		MyAccessibilityService accessibility = new MyAccessibilityService();
		// Seeds the accessibility service's private map of the last text per package by
		// reflection, since no event is delivered here.
		Map<String, String> last = ReflectionHelpers.getField(accessibility, "lastNotifications");
		last.put("com.whatsapp", "com.whatsapp`1000`Sending video to Bob");
		// An identical text with the same time is a repeat too.
		assertTrue(accessibility.isRepeated("com.whatsapp", "com.whatsapp`1000`Sending video to Bob"));
		assertTrue(accessibility.isRepeated("com.whatsapp", "com.whatsapp`3500`Sending video to Bob"));
		assertFalse(accessibility.isRepeated("com.whatsapp", "com.whatsapp`7000`Sending video to Bob"));
	}

	@Test
	public void missedCallEventsReachTheWatch() throws Exception {
		MyAccessibilityService service = Robolectric.buildService(MyAccessibilityService.class).create().get();
		service.onServiceConnected();
		AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED);
		event.setPackageName("com.android.phone");
		// The text comes from the event, and the time from the attached notification.
		event.getText().add("Missed call from 5551234");
		Notification notification = new Notification.Builder(app, "calls").setWhen(1000).build();
		event.setParcelableData(notification);
		service.onAccessibilityEvent(event);
		// "from" is dropped in the text sent to the watch.
		waitFor(() -> watch.allText().startsWith("Missed call 5551234"));
		assertTrue(service instanceof AccessibilityService);
	}

	/** A view action as older phones keep it: its type field is declared before its value. */
	static class ViewAction {
		int viewId;
	}

	/**
	 * TextAction's fields come after the inherited viewId, giving the order viewId, type, value.
	 */
	static class TextAction extends ViewAction {
		int type;
		Object value;

		TextAction(int viewId, int type, Object value) {
			this.viewId = viewId;
			this.type = type;
			this.value = value;
		}
	}

	private AccessibilityEvent viewEvent(String pkg, Object... actions) {
		Notification notification = new Notification.Builder(app, "messages").setWhen(1000).build();
		// The layout only carries the notification; its action list is replaced by exactly the
		// fake actions passed in.
		notification.contentView = new RemoteViews(app.getPackageName(), R.layout.drawer_list_item);
		ReflectionHelpers.setField(notification.contentView, "mActions", new ArrayList<Object>(Arrays.asList(actions)));
		AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED);
		event.setPackageName(pkg);
		event.setParcelableData(notification);
		return event;
	}

	@Test
	public void viewTextIsReadWhateverTheFieldOrderAndLineCount() {
		MyAccessibilityService service = Robolectric.buildService(MyAccessibilityService.class).create().get();
		service.onServiceConnected();
		service.onAccessibilityEvent(viewEvent("com.android.mms", new TextAction(1, 10, "Mom"), new TextAction(2, 10, "hello")));
		service.onAccessibilityEvent(viewEvent("com.whatsapp", new TextAction(1, 1, true), new TextAction(2, 10, "Bob: hi")));
		// The values of a notification's text actions are joined with newlines in order, and a
		// non-string value arrives as its text, here true.
		assertEquals("com.android.mms`1000`Mom\nhello|com.whatsapp`1000`true\nBob: hi|", sent());
	}

	private void call(int state, String number) {
		TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// Sets the state and number, then sends the phone-state broadcast; idling lets the
		// receiver handle it.
		shadowOf(telephony).setCallState(state, number);
		app.sendBroadcast(new Intent("android.intent.action.PHONE_STATE"));
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void callsReachTheWatchBehindTheirSettings() throws Exception {
		// A fake contacts provider lets the number resolve to a name.
		Robolectric.setupContentProvider(Contacts.class, "com.android.contacts").add("5551234", "Mom");
		Robolectric.buildService(AutoAnswerIntentService.class).create();
		call(TelephonyManager.CALL_STATE_RINGING, "5551234");
		// Ringing sends the contact name followed directly by the number.
		waitFor(() -> watch.allText().startsWith("Incoming Call From : Mom5551234"));
		call(TelephonyManager.CALL_STATE_OFFHOOK, "5551234");
		waitFor(() -> watch.allText().contains("Call Pickup : Mom 5551234"));
		// With hang-up switched off, going idle must send nothing; a later ring with no number
		// shows Unknown number.
		setting("call_hangup_notification_key", false);
		call(TelephonyManager.CALL_STATE_IDLE, "5551234");
		call(TelephonyManager.CALL_STATE_RINGING, null);
		waitFor(() -> watch.allText().contains("Incoming Call From : Unknown number"));
		assertFalse(watch.allText().contains("Call hangup"));
		setting("call_hangup_notification_key", true);
		call(TelephonyManager.CALL_STATE_IDLE, null);
		waitFor(() -> watch.allText().contains("Hangup Call : Unknown number"));
	}

	@Test
	public void oneCallListenerLivesAsLongAsTheService() {
		ServiceController<AutoAnswerIntentService> controller = Robolectric.buildService(AutoAnswerIntentService.class).create();
		call(TelephonyManager.CALL_STATE_RINGING, "5551234");
		call(TelephonyManager.CALL_STATE_IDLE, "5551234");
		// A ring and a hang-up leave exactly one call listener, so events do not register extra
		// listeners.
		assertEquals(1, callListeners());
		controller.destroy();
		// Destroying the service unregisters its listener.
		assertEquals(0, callListeners());
	}

	private int callListeners() {
		// Calls the telephony shadow's listener lookup by reflection to list the call-state
		// listeners.
		Iterable<?> listeners = ReflectionHelpers.callInstanceMethod(shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)),
				"getListenersForFlags", ClassParameter.from(int.class, PhoneStateListener.LISTEN_CALL_STATE));
		int count = 0;
		for (Object listener : listeners)
			count++;
		return count;
	}

	@Test
	public void settingsRowsShowAndWriteTheirPreferences() {
		MainActivity activity = TestHost.startApp();
		activity.selectItem(2);
		ListView list = (ListView) TestHost.shown(activity).getView();
		// One row per source, 11 in all.
		assertEquals(11, list.getAdapter().getCount());
		CheckBox messages = (CheckBox) list.getAdapter().getView(0, null, list).findViewById(R.id.checkBoxApplication);
		// The messages row starts checked, and unchecking it writes false at once.
		assertTrue(messages.isChecked());
		messages.setChecked(false);
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("message_notification_key", true));
		setting("weather_notification_key", true);
		CheckBox weather = (CheckBox) list.getAdapter().getView(10, null, list).findViewById(R.id.checkBoxApplication);
		assertTrue(weather.isChecked());
		weather.setChecked(false);
		// Unchecking the weather row stops the weather service.
		assertEquals(WeatherService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
	}
}
