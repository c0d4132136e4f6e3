/*
 * Runs metering in the background: each start takes a partial wake lock, cancels any pending
 * self-restart alarm and starts the GPS distance calculator, and the service asks to be restarted
 * as sticky. When its task is removed or it is destroyed, it saves the calculator state. If the
 * database or preferences still say t_on, it sets a one-shot alarm to start itself again about one
 * second later; otherwise it stops the calculator and clears the current path table.
 */
package obvalin.tookantrack.metering;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;

import obvalin.tookantrack.metering.utils.TrackerPrefs;
import obvalin.tookantrack.utils.TrackerLog;

public class TrackerMeteringService extends Service {

	public static final int UPLOAD_PATH_PI_REQUEST_CODE = 112;
	public static final String UPLOAD_PATH = "com.mapmeter.UPLOAD_PATH";
	public static final long ALARM_REPEAT_INTERVAL = 30 * 1000;
	private static final String TAG = TrackerMeteringService.class.getSimpleName();

	private PowerManager.WakeLock pWakeLock;
	private static NotificationChannel notificationChannel;

	public TrackerMeteringService() {
		TrackerLog.e("TrackerMeteringService", " instance created");
	}

	/**
	 * Passes the total distance, last location time and haversine distance saved in preferences to
	 * getInstance, so the calculator resumes from those stored values.
	 */
	public static TrackerGpsDistanceCalculator gpsInstance(Context context) {
		return TrackerGpsDistanceCalculator.getInstance(context, TrackerGpsDistanceCalculator.getTotalDistanceFromSP(context), TrackerGpsDistanceCalculator.getLastLocationTimeFromSP(context),TrackerGpsDistanceCalculator.getTotalHaversineDistanceFromSP(context));
	}


	@Override
	public IBinder onBind(Intent intent) {

		throw new UnsupportedOperationException("Not yet implemented");
	}

	@Override
	public void onCreate() {

	}

	/**
	 * A new wake lock is acquired on each start, after the one of an earlier start is released; the
	 * last one is released in onDestroy.
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		TrackerLog.e(TAG, "onStart");

		/*WAKE LOCK*/
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		if (pWakeLock != null && pWakeLock.isHeld()) {
			pWakeLock.release();
		}
		pWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "OBVALIN");
		pWakeLock.acquire();

		// Cancelling here keeps a restart alarm from an earlier removal from starting the service
		// again.
		cancelAlarm();
		gpsInstance(this).start();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		TrackerLog.e(TAG, "onStartCommand");
		super.onStartCommand(intent, flags, startId);
		// START_STICKY asks the system to recreate the service after it is killed.
		return START_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		TrackerLog.e(TAG, "onTaskRemoved");
		restartServiceViaAlarm();
	}

	public void restartServiceViaAlarm() {
		TrackerLog.e(TAG, "restartServiceViaAlarm");

		// Saving sits in its own try so a failure there doesn't skip the restart decision.
		try {
			gpsInstance(this).saveState();
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {

			String meteringState = TrackerDatabaseMM.getInstance(this).getMetringState();
			String meteringStateSp = TrackerPrefs.with(this).getString("SP_meteringstate", "t_off");
			if ("t_on".equalsIgnoreCase(meteringState) || "t_on".equalsIgnoreCase(meteringStateSp)) {
				Intent restartService = new Intent(getApplicationContext(), this.getClass());
				restartService.setPackage(getPackageName());
				PendingIntent restartServicePI = PendingIntent.getService(getApplicationContext(), 1, restartService, PendingIntent.FLAG_ONE_SHOT);
				AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
				// ELAPSED_REALTIME does not wake the device, so while it sleeps the restart waits
				// until it next wakes.
				alarmService.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1000, restartServicePI);
			} else {
				// With metering off nothing restarts and the current path is discarded.
				gpsInstance(this).stop();
				TrackerDatabaseMM.getInstance(this).deleteCurrentPathTable();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void cancelAlarm() {
		TrackerLog.e(TAG, "cancelAlarm");

		try {
			Intent restartService = new Intent(getApplicationContext(), this.getClass());
			restartService.setPackage(getPackageName());
			// Same intent and request code 1 as restartServiceViaAlarm, so this PendingIntent
			// matches the scheduled one and cancel removes it.
			PendingIntent restartServicePI = PendingIntent.getService(getApplicationContext(), 1, restartService, PendingIntent.FLAG_ONE_SHOT);
			AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
			alarmService.cancel(restartServicePI);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		TrackerLog.e(TAG, "onDestroy");
		// Only the lock from the latest start can still be held here, since onStart releases older
		// ones.
		if (pWakeLock != null) {
			pWakeLock.release();
		}
		stopForeground(true);

		// Destruction also goes through the restart check, so the service comes back while
		// metering is on.
		restartServiceViaAlarm();
	}


}
