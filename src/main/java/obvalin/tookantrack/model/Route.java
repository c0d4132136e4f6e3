/*
 * Gson model of one directions route: its legs, read for their durations, and the overview
 * polyline of the whole path, mapped from the JSON names legs and overview_polyline.
 */
package obvalin.tookantrack.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One route of Google's directions response.
 */
public class Route {
    @SerializedName("legs")
    private List<Leg> legs;
    @SerializedName("overview_polyline")
    private OverviewPolyline overview_polyline;

    public List<Leg> getLeg() {
        return legs;
    }

    public OverviewPolyline getOverview_polyline() {
        return overview_polyline;
    }
}
