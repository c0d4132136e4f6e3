/**
 * Stand-in for Google Play services' maps (not available here): a plain renderer stand-in that
 * keeps what it was given as state that can be read back and draws nothing. A map style, kept as
 * its JSON text without parsing it.
 */
package com.google.android.gms.maps.model;

import android.content.Context;
import android.content.res.Resources;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class MapStyleOptions {

    private final String json;

    public MapStyleOptions(String json) {
        this.json = json;
    }

    /**
     * Reads the whole raw resource as UTF-8 text; throws Resources.NotFoundException when it is
     * missing or cannot be read.
     */
    public static MapStyleOptions loadRawResourceStyle(Context context, int resourceId) {
        InputStream in = context.getResources().openRawResource(resourceId);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return new MapStyleOptions(new String(out.toByteArray(), "UTF-8"));
        } catch (IOException e) {
            throw new Resources.NotFoundException("Cannot read raw resource " + resourceId + ": " + e.getMessage());
        } finally {
            try {
                in.close();
            } catch (IOException ignored) {
                // Nothing left to do with a stream that failed to close.
            }
        }
    }

    public String getJson() {
        return json;
    }
}
