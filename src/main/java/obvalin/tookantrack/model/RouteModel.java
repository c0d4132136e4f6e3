/*
 * Holds routes parsed from a directions response and derives two things from the first route: a
 * total travel time rounded to whole units of 60, and a PolylineOptions for drawing its overview
 * path. Both methods catch every exception, so a missing route, leg, duration or polyline gives
 * "0" or null instead of throwing.
 */
package obvalin.tookantrack.model;

import android.content.Context;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import obvalin.tookantrack.R;
import obvalin.tookantrack.metering.utils.TrackerMapUtils;

public class RouteModel {
    @SerializedName("routes")
    @Expose
    private List<Route> routes = null;

    public String getEta() {
        try {
            // Only the first route is used; any further routes are ignored.
            List<Leg> legs = routes.get(0).getLeg();
            double eta = 0;
            for (Leg leg : legs) {
                eta = eta + leg.getDuration().getValue();
            }
            // Durations are summed, then divided by 60 before rounding. For example, legs of 300
            // and 150 give 450 / 60 = 7.5, which Math.round turns into "8".
            eta = eta / 60;
            return String.valueOf(Math.round(eta));
        } catch (Exception e) {
            return String.valueOf(0);
        }
    }

    public PolylineOptions getPolylines(Context context) {
        try {
            List<LatLng> list = TrackerMapUtils.decodeDirectionsPolyline(routes.get(0).getOverview_polyline().getPoints());
            PolylineOptions rectLine = new PolylineOptions().width(12).color(ContextCompat.getColor(context, R.color.theme_color));
            // Adds each consecutive pair of decoded points as a segment. A list of zero or one
            // point adds nothing, and the styled but empty line is still returned.
            for (int z = 0; z < list.size() - 1; z++) {
                LatLng src = list.get(z);
                LatLng dest = list.get(z + 1);
                rectLine.add(new LatLng(src.latitude,src.longitude), new LatLng(dest.latitude,dest.longitude));
            }
            return rectLine;
        } catch (Exception e) {
            return null;
        }
    }
}
