/*
 * Retrofit callback base that routes every reply to one of two abstract hooks, success or failure.
 * onResponse and onFailure first dismiss the shared progress dialog that a constructor may have
 * shown. A reply counts as success only when HTTP succeeds, the body is present and the body's own
 * status is 200; transport errors become code 900 with a message chosen by exception type.
 * fireError may show the message through CommonUtils.snackBar on the Activity's UI thread before
 * calling failure.
 */
package obvalin.tookantrack.retrofit2;

import android.app.Activity;
import android.content.Context;

import java.lang.ref.WeakReference;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import obvalin.tookantrack.model.TrackerBaseModel;
import obvalin.tookantrack.utils.CommonUtils;
import obvalin.tookantrack.utils.TrackerLog;
import obvalin.tookantrack.utils.TrackerProgressDialog;

public abstract class TrackerResponseResolver<T extends TrackerBaseModel> implements Callback<T> {

    private final String NO_INTERNET_MESSAGE = "No internet connection. Please try again later.";
    private final String REMOTE_SERVER_FAILED_MESSAGE = "Application server could not respond. Please try later.";
    public static final String UNEXPECTED_ERROR_OCCURRED = "Something went wrong. Please try again later";

    /**
     * Held weakly so a pending call does not keep the Activity alive; fireError checks it for null
     * before showing anything.
     */
    private WeakReference<Activity> weakActivity = null;
    /**
     * Outlives the Activity: an error response is read with it after the Activity has gone.
     */
    private Context appContext;
    /**
     * Both flags default to false; only the three-argument constructor sets showError, so the
     * other two never show error messages.
     */
    private Boolean showLoading = false;
    private Boolean showError = false;


    public TrackerResponseResolver(Activity activity) {
        this.weakActivity = new WeakReference<>(activity);
        this.appContext = activity.getApplicationContext();
    }

    /**
     * When showLoading is true the shared dialog appears at construction and stays until
     * onResponse or onFailure dismisses it.
     */
    public TrackerResponseResolver(Activity activity, Boolean showLoading) {
        this.weakActivity = new WeakReference<>(activity);
        this.appContext = activity.getApplicationContext();
        this.showLoading = showLoading;
        if (showLoading) {
            TrackerProgressDialog.show(activity);
        }
    }

    public TrackerResponseResolver(Activity activity, Boolean showLoading, Boolean showError) {
        this.weakActivity = new WeakReference<>(activity);
        this.appContext = activity.getApplicationContext();
        this.showLoading = showLoading;
        this.showError = showError;
        if (showLoading) {
            TrackerProgressDialog.show(activity);
        }
    }

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        // Dismisses even when this resolver showed no dialog, because the dialog is one static
        // instance shared by all callers.
        TrackerProgressDialog.dismiss();
        resolve(call, response);
    }

    private void resolve(final Call<T> call, final Response<T> response) {
        // A 2xx reply can still fail: for example, HTTP 200 with a body status of 401 goes to
        // fireError with code 401, which checkAuthorizationError then keeps off screen.
        if (response.isSuccessful() && response.body() != null) {
            TrackerBaseModel baseModel = response.body();
            if (baseModel.getStatus() != 200) {
                fireError(new TrackerAPIError(baseModel.getStatus(), baseModel.getMessage()));
            } else {

                success(response.body());
            }
        } else {
            // Covers non-2xx replies and 2xx replies with no body; the error body is converted
            // using the application context, which remains valid after the Activity is gone.
            fireError(TrackerErrorUtils.parseError(response, appContext));
        }
    }

    public abstract void success(T data);

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        TrackerProgressDialog.dismiss();
        // Every transport failure gets code 900; for example, an UnknownHostException yields the
        // no-internet message.
        fireError(new TrackerAPIError(900, resolveNetworkError(t)));
    }


    public void fireError(final TrackerAPIError trackingApiError) {
        // A toast (CommonUtils.snackBar) is shown only when showError was requested, the Activity
        // still exists and the code is not 401; failure runs in every case.
        if (showError && weakActivity.get() != null && checkAuthorizationError(trackingApiError)) {
            weakActivity.get().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    CommonUtils.snackBar(weakActivity.get(), trackingApiError.getMessage(), 0);
                }
            });
        }
        failure(trackingApiError);
    }

    /**
     * Returns false only for 401, so every other code may be displayed.
     */
    public Boolean checkAuthorizationError(final TrackerAPIError trackingApiError) {
        // Unauthorized errors are not shown to the user
        if (trackingApiError.getStatusCode() == 401) {
            return false;
        }
        return true;
    }

    public abstract void failure(TrackerAPIError trackingApiError);

    /**
     * Timeouts and refused connections share the server message; any other throwable gets the
     * generic message.
     */
    private String resolveNetworkError(Throwable t) {
        TrackerLog.e("resolveNetworkError =", t.toString());
        if (t instanceof UnknownHostException) {
            return NO_INTERNET_MESSAGE;
        } else if (t instanceof SocketTimeoutException) {
            return REMOTE_SERVER_FAILED_MESSAGE;
        } else if (t instanceof ConnectException) {
            return REMOTE_SERVER_FAILED_MESSAGE;
        } else {
            return UNEXPECTED_ERROR_OCCURRED;
        }
    }

}
