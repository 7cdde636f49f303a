/*
 * A started Android service that watches phone call state and turns call events into text
 * broadcasts inside the app. onCreate registers an IncomingCall receiver for phone-state
 * broadcasts. The first of those broadcasts attaches a CallStateListener to the telephony service,
 * and from then on that listener compares each new state with lastState to detect ringing, pickup
 * and hangup. Each detected change builds a backtick-separated string of action, time in
 * milliseconds and a description, and sends it as the "notification_event" extra only if
 * NotificationFrameBuilder.shouldNotify allows that action. onDestroy unregisters the receiver and
 * detaches the listener.
 */
package com.rallarex.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.rallarex.kairoswatches.R;

import java.util.Calendar;

import unnamed.DebugLog;
import unnamed.NotificationFrameBuilder;

public class AutoAnswerIntentService extends Service {


    /**
     * Kept as a field so onDestroy can unregister this receiver and reach the listener it created.
     */
    private IncomingCall incomingCallReceiver;
    /**
     * A new instance is built on every call-state change and then asked, per action key, whether
     * that event may be broadcast.
     */
    NotificationFrameBuilder callSettings;
    /**
     * These values are both the first field of each payload and the keys passed to shouldNotify, so
     * changing one changes both.
     */
    public static String pickUpAction = "PICK_UP";
    public static String hangUpAction = "HANG_UP";
    public static String newCallAction = "NEW_CALL";


    /**
     * Returns the contact display name for the given phone number, or null if none is found.
     */
    public static String getContactName(final Context context, final String phoneNumber) {
        // Stays null when the query returns no cursor or no row, or when the lookup throws before
        // a name is read.
        String contactName = null;
        try {
            Log.d("getContactName", " Number : " + phoneNumber);
            // The PhoneLookup filter URI matches contacts by phone number, and Uri.encode keeps
            // characters such as '+' or '#' from breaking the path. The projection asks only for
            // the display name.
            Cursor cursor = context.getContentResolver().query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber)),
                    new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME }, null, null, null);

            if (cursor == null) {
                return null;
            }
            // Only the first matching contact is used; an empty cursor leaves the name null.
            if (cursor.moveToFirst()) {
                contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
            }

            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        } catch (Exception e) {
            // Any exception is logged and swallowed, and the method returns whatever contactName
            // held at that point, normally null.
            Log.d("Exception", " For Number : " + phoneNumber);
            e.printStackTrace();
        }


        return contactName;
    }


    @Override
    public void onCreate() {
        super.onCreate();

        Log.d("AutoAnswerIntent", "Service started");
        // Only ACTION_PHONE_STATE_CHANGED is listened for. Call tracking through the listener
        // starts only once the first such broadcast arrives.
        incomingCallReceiver = new IncomingCall();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        registerReceiver(incomingCallReceiver, intentFilter);

    }

    @Override
    public void onDestroy() {
        Log.e("onDestroy", "AutoAnswerIntentService Destroy");
        super.onDestroy();

        //unregister IncomingCall broadcast receiver
        unregisterReceiver(incomingCallReceiver);
        // and the call listener it registered
        if (incomingCallReceiver.phoneListener != null) {
            ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(incomingCallReceiver.phoneListener, PhoneStateListener.LISTEN_NONE);
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is only started.
        return null;
    }


    public class IncomingCall extends BroadcastReceiver {

        /**
         * Starts at 0, the value of TelephonyManager.CALL_STATE_IDLE, so the first RINGING after
         * start counts as a new call.
         */
        int lastState;
        /**
         * Number of the current incoming call. It is saved when ringing starts, read by the pickup
         * and hangup branches, and set to "0" after a hangup.
         */
        String phoneNumber = "";
        /**
         * Context from the latest broadcast, used for contact lookups inside the listener.
         */
        Context context;
        /** Registered with the telephony service on the first broadcast, and only then. */
        CallStateListener phoneListener;

        @Override
        public void onReceive(Context c, Intent intent) {
            try {
                // Overwritten on every broadcast, not only the first.
                context = c;
                //The following code snippet is used to get the Incoming call information from the Call
                TelephonyManager telephony = (TelephonyManager) c
                        .getSystemService(TELEPHONY_SERVICE);
                if (phoneListener == null) {
                    phoneListener = new CallStateListener();
                    telephony.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
                }

            } catch (Exception e) {
                // Exceptions are logged and not rethrown out of onReceive.
                Log.e("Phone Receive Error", " " + e);
            }
        }

        public void setPhoneNumber(String number) {
            phoneNumber = number;
        }

        class CallStateListener extends PhoneStateListener {
            private CallStateListener() {}

            @Override
            public void onCallStateChanged(int callState, String incomingNumber) {
                callSettings = new NotificationFrameBuilder(getApplicationContext());

                Log.w("AutoAnswer", "Old state:" + lastState);
                Log.w("AutoAnswer", "New state:" + callState);

                // The substitute text is used for the log lines and the new-call payload. The
                // pickup and hangup payloads use the stored phoneNumber instead.
                if (incomingNumber == null){
                    DebugLog.log("AutoAnswer", "Unknown number");
                    incomingNumber = getResources().getString(R.string.new_call_unknown_number);
                }
                // A repeated state sends nothing, so one ring or one answered call yields at most
                // one event.
                if (lastState == callState) {
                    //No change, debounce extras
                    return;
                }
                // RINGING then IDLE is a ring that ended without the call being answered.
                if (lastState == TelephonyManager.CALL_STATE_RINGING
                        && callState == TelephonyManager.CALL_STATE_IDLE) {
                    Log.d("MyPhoneListener", callState + "--CALL HANGUP---" + "1" + incomingNumber);

                    Calendar calendar = Calendar.getInstance();
                    // Uses the number stored when ringing began, not the number passed with this
                    // state change.
                    String name = getContactName(context, phoneNumber);

                    String inCall = "";
                    if (name != null) {
                        // For example, a known contact yields "HANG_UP`<millis>`Hangup Call : "
                        // followed by the name, two spaces and the stored number.
                        inCall = hangUpAction + "`" + calendar.getTimeInMillis() + "`" + "Hangup Call : " + name + "  " + phoneNumber;
                    } else {
                        inCall = hangUpAction + "`" + calendar.getTimeInMillis() + "`" + "Hangup Call : " + phoneNumber;
                    }
                    // Reset so later events do not reuse this call's number.
                    phoneNumber = "0";
                    Intent intent = new Intent("com.kairoswatches.tband.NOTIFICATION_LISTENER_EXAMPLE");
                    // setPackage limits delivery of the broadcast to receivers in this app.
                    intent.setPackage(getPackageName());
                    inCall = inCall + "\n";
                    intent.putExtra("notification_event",
                            inCall);
                    // The intent is always built, but it is sent only if the settings allow the
                    // HANG_UP key.
                    if (callSettings.shouldNotify(hangUpAction)) {
                        sendBroadcast(intent);
                    }
                }

                if ((lastState == TelephonyManager.CALL_STATE_IDLE)
                        && (callState == TelephonyManager.CALL_STATE_RINGING)) {
                    // Setting lastState early makes the later branches compare against RINGING.
                    // None of them match while callState is also RINGING, and the final assignment
                    // stores the same value again.
                    lastState = callState;
                    Log.d("MyPhoneListener", callState + "--NEW CALL RINIGNG---" + incomingNumber);
                    // Stored so the pickup and hangup branches can name the caller.
                    setPhoneNumber(incomingNumber);

                    Calendar calendar = Calendar.getInstance();
                    String name = getContactName(context, incomingNumber);

                    String inCall = "";
                    if (name != null) {
                        inCall = newCallAction + "`" + calendar.getTimeInMillis() + "`" + "Incoming Call From : " + name + incomingNumber;
                    } else {
                        inCall = newCallAction + "`" + calendar.getTimeInMillis() + "`" + "Incoming Call From : " + incomingNumber;
                    }

                    Intent intent = new Intent("com.kairoswatches.tband.NOTIFICATION_LISTENER_EXAMPLE");
                    intent.setPackage(getPackageName());
                    inCall = inCall + "\n";
                    intent.putExtra("notification_event", inCall);
                    if (callSettings.shouldNotify(newCallAction)) {
                        sendBroadcast(intent);
                    }

                }

                // RINGING then OFFHOOK is an incoming call being answered. lastState is still
                // RINGING here, so the OFFHOOK-to-IDLE branch below cannot also fire.
                if (lastState == TelephonyManager.CALL_STATE_RINGING
                        && callState == TelephonyManager.CALL_STATE_OFFHOOK) {
                    Log.d("MyPhoneListener", callState + "--CALL PICKUP---" + incomingNumber);
                    Calendar calendar = Calendar.getInstance();

                    String name = getContactName(context, phoneNumber);

                    String inCall = "";
                    if (name != null) {
                        inCall = pickUpAction + "`" + calendar.getTimeInMillis() + "`" + "Call Pickup : " + name + " " + phoneNumber;
                    } else {
                        inCall = pickUpAction + "`" + calendar.getTimeInMillis() + "`" + "Call Pickup : " + phoneNumber;
                    }

                    Intent intent = new Intent("com.kairoswatches.tband.NOTIFICATION_LISTENER_EXAMPLE");
                    intent.setPackage(getPackageName());
                    inCall = inCall + "\n";
                    intent.putExtra("notification_event", inCall);
                    if (callSettings.shouldNotify(pickUpAction)) {
                        sendBroadcast(intent);
                    }

                }

                // An offhook call has ended. lastState is updated at the end, after all branches
                // have been checked.
                if (lastState == TelephonyManager.CALL_STATE_OFFHOOK
                        && callState == TelephonyManager.CALL_STATE_IDLE) {
                    // An outgoing call goes IDLE, OFFHOOK, IDLE. The first step matches no branch,
                    // and this step reports whatever phoneNumber holds, "" before any incoming
                    // call or "0" after a hangup.
                    Log.d("MyPhoneListener", callState + "--CALL HANGUP---" + "2" + phoneNumber);
                    Calendar calendar = Calendar.getInstance();

                    String name = getContactName(context, phoneNumber);

                    String inCall = "";
                    if (name != null) {
                        inCall = hangUpAction + "`" + calendar.getTimeInMillis() + "`" + "Call hangup : " + name + " " + phoneNumber;
                    } else {
                        inCall = hangUpAction + "`" + calendar.getTimeInMillis() + "`" + "Call hangup : " + phoneNumber;
                    }
                    // Cleared after the event is built, as in the unanswered-ring branch.
                    phoneNumber = "0";
                    Intent intent = new Intent("com.kairoswatches.tband.NOTIFICATION_LISTENER_EXAMPLE");
                    intent.setPackage(getPackageName());
                    inCall = inCall + "\n";
                    intent.putExtra("notification_event", inCall);
                    if (callSettings.shouldNotify(hangUpAction)) {
                        sendBroadcast(intent);
                    }
                }
                // Recorded after every branch has been checked, so each branch tests the state
                // from before this change.
                lastState = callState;
            }
        }
    }


}
