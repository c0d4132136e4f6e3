/*
 * Keeps one app-wide loading dialog in static fields, so any caller can show it and any other can
 * dismiss it. show reuses a visible dialog and only swaps its text; otherwise it builds a
 * translucent, non-cancelable dialog with a spinning wheel and a dimmed background, catching and
 * logging any failure while building. dismiss does nothing unless show has run and the dialog is
 * visible; it then closes the dialog and clears the reference.
 */
package obvalin.tookantrack.utils;

import android.app.Activity;
import android.app.Dialog;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import obvalin.tookantrack.R;

public class TrackerProgressDialog {
    private static final String TAG = TrackerProgressDialog.class.getSimpleName();
    private static Dialog progressDialog;
    private static Activity activity;
    private static TextView tvProgress;

    /**
     * Shows the progress dialog.
     *
     * @param context the context
     */
    public static void show(Activity context) {
        // Uses the loading-text string resource as the message.
        show(context, context.getString(R.string.tracker_loading_text));
    }

    /**
     * Shows the progress dialog.
     *
     * @param context the context
     * @param message the message that needs to be displayed in progress dialog
     */
    public static void show(Activity context, String message) {
        activity = context;
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                // A second show while the dialog is visible keeps the dialog built for the first
                // Activity and only replaces its text, although the activity field is updated.
                tvProgress.setText(message);
            } else {
                progressDialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
                progressDialog.setContentView(R.layout.tracking_dialog_progress);
                tvProgress = progressDialog.findViewById(R.id.tvProgress);
                tvProgress.setText(message);

                ((TrackerProgressWheel) progressDialog.findViewById(R.id.progress_wheel)).spin();

                final Window window = progressDialog.getWindow();
                WindowManager.LayoutParams wlp = window.getAttributes();

                // The 0.6 dim level takes effect only because FLAG_DIM_BEHIND is added below.
                wlp.dimAmount = 0.6f;

                window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

                // The back key and outside taps cannot close it; only dismiss does.
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
            TrackerLog.e(TAG, "Exception: " + e.getMessage());
        }
    }

    /**
     * Dismisses the progress dialog.
     */
    public static void dismiss() {
        if (activity == null || progressDialog == null || !progressDialog.isShowing()) {
            return;
        }
        try {
            progressDialog.dismiss();
            // Clearing the reference makes the next show build a fresh Dialog rather than reuse
            // the dismissed one.
            progressDialog = null;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
