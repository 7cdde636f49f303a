/*
 * Started service that, on creation, schedules one timer task seven days ahead. When the task
 * fires, it sets "check_for_update" to true in the shared preferences this service opens, then
 * cancels the timer. The write is posted through handler, which was created when the service was
 * constructed, so it runs on that thread. onDestroy cancels a timer that has not yet fired.
 */
package com.rallarex.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public class TimeService extends Service {

	private Handler handler = new Handler();
	/**
	 * Holds an instance built with new, not by the system, until onCreate replaces it with the
	 * running service.
	 */
	static TimeService instance = new TimeService();
	public Timer timer = null;
	public static SharedPreferences preferences;
	public static SharedPreferences.Editor preferencesEditor;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public static TimeService getInstance(){
		return instance;
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Not restarted after being killed, so a new seven-day wait begins only when the service
		// is created again.
		return Service.START_NOT_STICKY;
	}
	
	@Override
	public void onCreate() {
		Log.w("timer", "oncreate");
		instance = this;
		preferences = getSharedPreferences("kairosPairedDevice", Context.MODE_PRIVATE);
		preferencesEditor = preferences.edit();
		 
		startTimer();
	}
	
	public void startTimer() {
		// 7 * 24 * 3600000 = 604,800,000 ms, which is seven days and still fits in an int.
		Log.w("timer", "startTimer for" + 7 * 24 * 3600000);
		timer = new Timer();
		Log.e("TimeDisplayTimerTask", "TimerStarted");
		timer.schedule(new UpdateCheckTask(), 7 * 24 * 3600000);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The pending check goes with the service, so its timer thread does not outlive it.
		if (timer != null)
			timer.cancel();
	}

	public class UpdateCheckTask extends TimerTask {
		@Override
		public void run() {

			handler.post(new Runnable() {
				@Override
				public void run() {

					Log.e("Udp", "time...");
					preferencesEditor.putBoolean("check_for_update", true);
					preferencesEditor.commit();

						// The timer runs a single task, so it is cancelled and cleared once that
						// task has run.
						if (timer != null) {
							timer.cancel();
							timer = null;
						}
				}
			});

		}
	}
}
