/*
 * Base Retrofit callback that reduces every outcome to one call of success or failure. A
 * constructor may open the shared progress dialog, and both onResponse and onFailure close it
 * first. A result counts as success only when HTTP succeeded, the body is non-null and the body's
 * own status is 200. Any other response becomes a TAPIError parsed by TErrorUtils, and a transport
 * failure becomes code 900 with a message picked by exception type.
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

import obvalin.tookantrack.model.TBaseModel;
import obvalin.tookantrack.utils.TLog;
import obvalin.tookantrack.utils.TProgressDialog;

public abstract class TResponseResolver<T extends TBaseModel> implements Callback<T> {
    private static final String UNEXPECTED_ERROR_OCCURRED = "Something went wrong. Please try again later";
    /**
     * Held weakly so a pending request does not keep a finished screen alive; fireError only reads
     * whether it still exists.
     */
    private WeakReference<Context> weakContext = null;
    /**
     * Outlives any screen: an error response is read with it after the screen has gone.
     */
    private Context appContext;
    /**
     * Stays false unless the three-argument constructor sets it.
     */
    private Boolean showError = false;

    public TResponseResolver(Context context, Boolean showLoading) {
        weakContext = new WeakReference<>(context);
        appContext = context.getApplicationContext();
        // The flag is unboxed here, so it must not be null.
        if (showLoading) {
            if (context instanceof Activity){
                TProgressDialog.show((Activity) context);
            }
        }
    }

    public TResponseResolver(Context context) {
        weakContext = new WeakReference<>(context);
        appContext = context.getApplicationContext();
    }

    public TResponseResolver(Context context, Boolean showLoading, Boolean showError) {
        weakContext = new WeakReference<>(context);
        appContext = context.getApplicationContext();
        this.showError = showError;
        if (showLoading) {
            if (context instanceof Activity){
                TProgressDialog.show((Activity) context);
            }
        }
    }

    public abstract void success(T resource);

    public abstract void failure(TAPIError trackingApiError);

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        // TProgressDialog is static, so this closes whatever loading dialog is showing, including
        // one opened by another request.
        TProgressDialog.dismiss();
        resolve(call, response);
    }

    private void resolve(Call<T> call, Response<T> response) {
        if (response.isSuccessful() && response.body() != null) {
            TBaseModel baseModel = response.body();
            // A transport success can still fail here: HTTP 200 with body status 401 calls
            // fireError with TAPIError(401, body message).
            if (baseModel.getStatus() != 200) {
                fireError(new TAPIError(baseModel.getStatus(), baseModel.getMessage()));
            }else {
                success(response.body());
            }
        } else {
            // Reached for non-2xx codes and for empty bodies; appContext is used because the
            // screen may be gone.
            fireError(TErrorUtils.parseError(response, appContext));
        }
    }

    @Override
    public void onFailure(Call<T> call, Throwable throwable) {
        TProgressDialog.dismiss();
        // Uses the same 900 code as the TErrorUtils fallback.
        fireError(new TAPIError(900, resolveNetworkError(throwable)));
    }

    public void fireError(TAPIError trackingApiError) {
        if (showError && weakContext.get() != null) {
            if (checkAuthorizationError(trackingApiError)) {
            }
        }
        // failure runs for every error, whatever showError is set to.
        failure(trackingApiError);
    }

    public Boolean checkAuthorizationError(TAPIError trackingApiError) {
        // Returns true for every status except 401.
        return trackingApiError.getStatusCode() != 401;
    }

    private String resolveNetworkError(Throwable cause) {
        TLog.e("resolveNetworkError =", cause.toString());
        final String REMOTE_SERVER_FAILED_MESSAGE = "Application server could not respond. Please try later.";
        final String NO_INTERNET_MESSAGE = "No internet connection. Please try again later.";
        // A failed host lookup is reported as no connection; a timeout or refused connection gets
        // the server message, and any other throwable gets the generic text.
        if (cause instanceof UnknownHostException) {
            return NO_INTERNET_MESSAGE;
        } else if (cause instanceof SocketTimeoutException) {
            return REMOTE_SERVER_FAILED_MESSAGE;
        } else if (cause instanceof ConnectException) {
            return REMOTE_SERVER_FAILED_MESSAGE;
        }
        return UNEXPECTED_ERROR_OCCURRED;
    }
}
