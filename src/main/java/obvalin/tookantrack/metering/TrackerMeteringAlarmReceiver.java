/*
 * Watches for stalled location updates. On each CHECK_LOCATION broadcast it measures the time
 * since the calculator's last good fix, records a bucketed GPS state in preferences and asks the
 * location fetchers to refresh in the middle buckets. It also keeps in lastLocationTime when
 * cancelNotification last ran, and posts an ongoing error notification once that is five minutes
 * or more ago. Each cancelNotification call both clears the notification and restarts that
 * five-minute count.
 */
package obvalin.tookantrack.metering;

import android.app.LauncherActivity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import obvalin.tookantrack.appdata.TrackerDependencies;
import obvalin.tookantrack.metering.datastructure.TrackerGpsState;
import obvalin.tookantrack.metering.utils.TrackerPrefs;
import obvalin.tookantrack.utils.TrackerLog;

public class TrackerMeteringAlarmReceiver extends BroadcastReceiver {

	private static final String CHECK_LOCATION = "com.mapmeter.CHECK_LOCATION";
	private static final long MINUTE = 60 * 1000;
	private static final long HALF_MINUTE = 30 * 1000;
	private static final long MAX_TIME_BEFORE_LOCATION_UPDATE = MINUTE * 2;
	private static final int NOTIFICATION_ID = 2;
	private static final String NOTIFICATION_CHANNEL_ID = "tracker_location";
    /**
     * Zero until cancelNotification first runs; while it is zero onReceive sends no notification.
     */
    private static long  lastLocationTime = 0;

	public  static void sendNotification(Context context) {
		String message = "error in fetching location";
		Intent notificationIntent = new Intent(context.getApplicationContext(), LauncherActivity.class);
		notificationIntent.setAction(Intent.ACTION_MAIN);
		notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Tapping the notification opens the launcher activity in a new task.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// A device refuses a notification without a small icon (an exception for apps targeting
		// above API 22) and, from API 26, drops one whose channel does not exist.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			notificationManager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL_ID,
					"Location", NotificationManager.IMPORTANCE_DEFAULT));
		}

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
				.setSmallIcon(android.R.drawable.stat_notify_error)
				.setContentTitle(TrackerDependencies.getAppName(context))
				.setStyle(new NotificationCompat.BigTextStyle().bigText(message))
				.setColor(Color.RED)
				.setContentText(message);

		mBuilder.setContentIntent(contentIntent);

		Notification notification = mBuilder.build();
		// Assigning flags replaces every flag the builder set with the ongoing flag alone, so the
		// user can't swipe it away; cancelNotification removes it by the same id.
		notification.flags = Notification.FLAG_ONGOING_EVENT;

		notificationManager.notify(NOTIFICATION_ID, notification);
	}

	public static void cancelNotification(Context context) {
        lastLocationTime = System.currentTimeMillis();
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(NOTIFICATION_ID);
    }

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			String action = intent.getAction();
			if (CHECK_LOCATION.equals(action)) {
                // Time since the last good fix in ms; the thresholds below run from largest down,
                // so each check records one state.
                long timeDifference = (System.currentTimeMillis() - TrackerGpsDistanceCalculator.lastGoodLocationTime);

                if(lastLocationTime > 0){
                    long timeDiff = System.currentTimeMillis() - lastLocationTime;
                    TrackerLog.i("Time difference","=="+timeDiff);
                    if(timeDiff >= 5 * MINUTE){
                        sendNotification(context);
                    }
                }

				// Example: 400000 ms is past 360000, so GREATER_SIX is saved and the last good
				// time is reset to now in memory and preferences; the next check then starts near
				// 0 and lands in ZERO_TWO.
				if(timeDifference >= 6 * MINUTE){
					TrackerPrefs.with(context).save("SP_gps_state", TrackerGpsState.GREATER_SIX.getOrdinal());
					TrackerGpsDistanceCalculator.lastGoodLocationTime = System.currentTimeMillis();
					TrackerGpsDistanceCalculator.saveLastLocationTimeToSP(context, TrackerGpsDistanceCalculator.lastGoodLocationTime);
				} else if(timeDifference > (3 * MINUTE) + HALF_MINUTE){
					if(TrackerPrefs.with(context).getInt("SP_gps_state", TrackerGpsState.ZERO_TWO.getOrdinal())
							!= TrackerGpsState.TWO_LESS_FOUR.getOrdinal()){
						TrackerGpsDistanceCalculator.gpsLocationUpdate.refreshLocationFetchers(context);
					}
					TrackerPrefs.with(context).save("SP_gps_state", TrackerGpsState.GREATER_FOUR.getOrdinal());
				} else if(timeDifference > MAX_TIME_BEFORE_LOCATION_UPDATE){
					TrackerGpsDistanceCalculator.gpsLocationUpdate.refreshLocationFetchers(context);
					TrackerPrefs.with(context).save("SP_gps_state", TrackerGpsState.TWO_LESS_FOUR.getOrdinal());
				} else{
					TrackerPrefs.with(context).save("SP_gps_state", TrackerGpsState.ZERO_TWO.getOrdinal());
				}
			}

		} catch (Exception e) {
			// A failure is only printed, and the broadcast ends with no further state change.
			e.printStackTrace();
		}
	}




}
