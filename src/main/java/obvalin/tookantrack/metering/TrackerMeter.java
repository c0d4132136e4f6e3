/*
 * Starts and stops metering by writing an on/off state to both the database and preferences, then
 * starting or stopping the metering service. start and stop first clear the cache and the current
 * path table and stop the GPS calculator, so each run begins empty. resume skips that clearing and
 * replays the saved SP_meter_start value.
 */
package obvalin.tookantrack.metering;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import obvalin.tookantrack.metering.datastructure.TrackerGpsState;
import obvalin.tookantrack.metering.utils.TrackerMeteringUtils;
import obvalin.tookantrack.metering.utils.TrackerPrefs;
import obvalin.tookantrack.utils.TrackerLog;

public class TrackerMeter {

	private Context context;
	private static final String TAG = TrackerMeter.class.getSimpleName();

	public TrackerMeter(Context context) {
		this.context = context;
	}

	public void start() {
		initializeStartRideVariables(1);
	}

	/**
	 * SP_meter_start becomes 1 after a successful start and 0 after a successful stop; with the
	 * default 0, resume takes the off path.
	 */
	public void resume() {
		startMeteringService(TrackerPrefs.with(context).getInt("SP_meter_start", 0));
	}

	public void stop() {
		stopMetering();
	}

	private void initializeStartRideVariables(int on) {
		TrackerMeteringUtils.deleteCache(context);
		TrackerDatabaseMM.getInstance(context).deleteCurrentPathTable();
		TrackerMeteringService.gpsInstance(context).stop();
		startMeteringService(on);
	}

	private void startMeteringService(int on) {
		TrackerLog.e(TAG, "startMeteringService: " + on);
		int rowsAffected;
		// Only 1 means start; any other value takes the off path.
		if (on == 1) {
			String meteringState = TrackerDatabaseMM.getInstance(context).getMetringState();
			String meteringStateSp = TrackerPrefs.with(context).getString("SP_meteringstate", "t_off");
			// The tracking value is reset to 0 only when neither store already says t_on, so
			// starting over an ongoing session keeps it.
			if (!"t_on".equalsIgnoreCase(meteringState) && !"t_on".equalsIgnoreCase(meteringStateSp)) {
				TrackerGpsDistanceCalculator.saveTrackingToSP(context, 0);
			}
			rowsAffected = TrackerDatabaseMM.getInstance(context).updateMetringState("t_on");
			TrackerPrefs.with(context).save("SP_meteringstate", "t_on");

			// The service starts only if the database update changed a row, though the preference
			// already says t_on either way.
			if (rowsAffected > 0) {
				context.startService(new Intent(context, TrackerMeteringService.class));
				TrackerPrefs.with(context).save("SP_meter_start", 1);
			} else {
				Toast.makeText(context, "Some error occurred", Toast.LENGTH_SHORT).show();
			}
		} else {
			rowsAffected = TrackerDatabaseMM.getInstance(context).updateMetringState("t_off");
			TrackerPrefs.with(context).save("SP_meteringstate", "t_off");

			if (rowsAffected > 0) {
				context.stopService(new Intent(context, TrackerMeteringService.class));
				TrackerPrefs.with(context).save("SP_meter_start", 0);

			} else {
				Toast.makeText(context, "Some error occurred", Toast.LENGTH_SHORT).show();
			}
			// Saved even when the database update failed.
			TrackerPrefs.with(context).save("SP_gps_state", TrackerGpsState.ZERO_TWO.getOrdinal());

		}
	}

	private void stopMetering() {
		initializeStartRideVariables(0);
	}
}
