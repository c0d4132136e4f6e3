/**
 * Stand-in for Google Play services' maps (not available here): a plain renderer stand-in that
 * keeps what it was given as state that can be read back and draws nothing. An empty view that
 * owns one GoogleMap; it can be used from layout XML.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final GoogleMap map = new GoogleMap();
    private boolean destroyed;

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Hands the view's map to the callback in a later message on the main thread; nothing is
     * handed over once the view is destroyed.
     */
    public void getMapAsync(final OnMapReadyCallback callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed) {
                    callback.onMapReady(map);
                }
            }
        });
    }

    /** Lifecycle forwarding; the stand-in has nothing to restore. */
    public void onCreate(Bundle savedInstanceState) {
    }

    /** Lifecycle forwarding; the stand-in has nothing to start. */
    public void onResume() {
    }

    /** Lifecycle forwarding; the stand-in has nothing to stop. */
    public void onPause() {
    }

    /** Lifecycle forwarding; pending getMapAsync callbacks are dropped from now on. */
    public void onDestroy() {
        destroyed = true;
    }

    /** Lifecycle forwarding; the stand-in holds no caches. */
    public void onLowMemory() {
    }
}
