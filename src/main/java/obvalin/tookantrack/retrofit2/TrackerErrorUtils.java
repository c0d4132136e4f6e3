package obvalin.tookantrack.retrofit2;

import android.content.Context;

import java.lang.annotation.Annotation;

import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.Response;

public class TrackerErrorUtils {


    /**
     * Parses the response into a TrackerAPIError
     *
     * @param response response returned from an api end point
     * @param context  context
     * @return a TrackerAPIError object that contains response code and error message
     */
    public static TrackerAPIError parseError(Response<?> response, Context context) {
        // Built from the same Retrofit setup as the calls, so error bodies are parsed with the
        // same converter.
        Converter<ResponseBody, TrackerAPIError> converter = TrackerRestClient.getRetrofitBuilder(context)
                .responseBodyConverter(TrackerAPIError.class, new Annotation[0]);
        try {

            TrackerAPIError error;
            if (response.errorBody() != null) {
                error = converter.convert(response.errorBody());
            } else {
                // Without an error body, the HTTP status line alone describes the error.
                error = new TrackerAPIError(response.code(), response.message());
            }

            return error;
        } catch (Exception e) {

            // 900 is the same code onFailure uses for network failures, so callers see one code
            // for errors that have no HTTP status.
            int code = 900;
            String message = "Something went wrong. Please try again later";

            // A real HTTP code and message replace the defaults whenever they are present.
            if (response.code() != 0) {
                code = response.code();
            }
            if (response.message() != null && !response.message().isEmpty()) {
                message = response.message();
            }
            return new TrackerAPIError(code, message);

        }
    }
}
