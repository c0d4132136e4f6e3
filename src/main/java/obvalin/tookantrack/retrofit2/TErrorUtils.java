/*
 * Turns an unsuccessful Retrofit response into a TAPIError, so callers get one error type whatever
 * the server sent.
 */
package obvalin.tookantrack.retrofit2;

import android.content.Context;

import java.lang.annotation.Annotation;

import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.Response;

import obvalin.tookantrack.R;

public class TErrorUtils {
    public static TAPIError parseError(Response<?> response, Context context) {
        // The converter comes from the Retrofit instance built by TRestClient, so error bodies are
        // parsed the same way as successful bodies.
        Converter<ResponseBody, TAPIError> converter = TRestClient.getRetrofitBuilder(context).responseBodyConverter(TAPIError.class, new Annotation[0]);
        try {
            TAPIError error;
            if (response.errorBody() != null) {
                error = converter.convert(response.errorBody());
            } else {
                // With no error body, the HTTP status code and reason phrase are used.
                error = new TAPIError(response.code(), response.message());
            }
            return error;
        } catch (Exception e) {
            // 900 matches the code TResponseResolver uses for network failures; it is replaced by
            // any nonzero HTTP code, so a 500 whose body fails to parse becomes TAPIError(500,
            // reason phrase).
            int statusCode = 900;
            String message = context.getString(R.string.unexpected_error_occurred);
            if (response.code() != 0)
                statusCode = response.code();
            if (response.message() != null && !response.message().isEmpty()) {
                message = response.message();
            }
            return new TAPIError(statusCode, message);
        }
    }
}
