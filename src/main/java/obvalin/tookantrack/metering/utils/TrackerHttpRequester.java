/*
 * Fetches a URL with a blocking GET and returns the body as a UTF-8 string, with null standing for
 * every kind of failure.
 */
package obvalin.tookantrack.metering.utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain blocking GET; call it off the main thread.
 */
public class TrackerHttpRequester {

    /**
     * Applied separately to connecting and to reading, so a slow call can block for up to 15 s in
     * each phase.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    /**
     * The response body, or null when the request fails or the server answers with an error.
     */
    public String getJSONFromUrl(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // Integer division keeps the whole 2xx range: 204 / 100 is 2, while 301 or 404 give 3
            // or 4 and return null without reading the body.
            if (connection.getResponseCode() / 100 != 2) {
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Copies the stream in 4096-byte chunks until read returns -1 at the end of the
            // stream.
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            in.close();
            return body.toString("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // The finally block runs on every exit, including the early null returns, so the
            // connection is always released.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
