/*
 * Keeps one full-screen loading dialog in static fields, shared by every caller. show either
 * creates and displays it or, if one is already visible, only replaces its text. dismiss closes
 * and forgets it, so the next show builds a new one.
 */
package obvalin.tookantrack.utils;

import android.app.Activity;
import android.app.Dialog;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import obvalin.tookantrack.R;

public class TProgressDialog {
    private static final String TAG = TProgressDialog.class.getSimpleName();
    /**
     * Set by the most recent show; until then dismiss returns at once.
     */
    private static Activity activity;
    private static Dialog progressDialog;
    private static TextView tvProgress;

    public static void show(Activity activity) {
        show(activity, activity.getString(R.string.tracker_loading_text));
    }

    public static void show(Activity context, String message) {
        activity = context;
        try {
            // A second show while visible only changes the text, so overlapping requests share one
            // dialog and the first dismiss closes it for all of them.
            if (progressDialog != null && progressDialog.isShowing()) {
                tvProgress.setText(message);
                return;
            }
            progressDialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
            progressDialog.setContentView(R.layout.tracking_dialog_progress);

            tvProgress = progressDialog.findViewById(R.id.tvProgress);
            tvProgress.setText(message);
            ((TrackerProgressWheel) progressDialog.findViewById(R.id.progress_wheel)).spin();

            Window window = progressDialog.getWindow();
            WindowManager.LayoutParams params = window.getAttributes();
            // Dims the screen behind the dialog to 0.6 of full darkness.
            params.dimAmount = 0.6f;
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

            // Back and outside touches cannot close it, so it stays until dismiss is called.
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
            TLog.e(TAG,"Exception: "+e.getMessage());
        }

    }

    public static void dismiss() {
        if (activity == null)
            return;

        if (progressDialog != null && progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
                // Cleared so the next show builds a fresh dialog instead of updating this one.
                progressDialog = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }
}
