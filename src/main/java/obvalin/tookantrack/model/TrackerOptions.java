/*
 * Collects display settings for the tracking map: colours, marker and task icons, map styles, two
 * map keys, a path update interval and three switches. Values go in through setters and come back
 * through getters. Several getters substitute a library resource when the stored id is 0. The two
 * key setters pass the key to CommonUtils.checkNotNull before storing it.
 */
package obvalin.tookantrack.model;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.RawRes;

import obvalin.tookantrack.R;
import obvalin.tookantrack.appdata.TConstants;
import obvalin.tookantrack.utils.CommonUtils;

/**
 * Display settings for the tracker. Colour and icon resource ids left at 0 fall back to library
 * defaults in the getters; the map styles do not.
 */
public class TrackerOptions {

    @ColorRes
    private int polylineColor;
    @ColorRes
    private int etaTextColor;
    @DrawableRes
    private int markerIcon;
    private int resMapStyle;
    private int flightMapStyle;
    private int pathUpdateTimer;
    private int pickIcon;
    private int deliveryIcon;
    private int appointmentIcon;
    /**
     * Starts as true, the only switch here that does. isFlightMapBoolean and isLoaderEnabled both
     * start false.
     */
    private boolean showAgentInfo = true;
    private String flightMapkey;
    private String googleMapKey;
    private boolean isFlightMapBoolean;
    private boolean isLoaderEnabled;


    public int getPolylineColor() {
        // With no setPolylineColor call, or after setPolylineColor(0), this returns
        // R.color.polyline_color. So 0 cannot be kept as an actual choice.
        return polylineColor == 0 ? R.color.polyline_color : polylineColor;
    }

    public int getResMapStyle() {
        return resMapStyle;
    }

    public int getFlightMapStyle() {
        return flightMapStyle;
    }

    public String getFlightMapkey() {
        return flightMapkey;
    }

    public String getGoogleMapKey() {
        return googleMapKey;
    }

    public int getEtaTextColor() {
        return etaTextColor == 0 ? R.color.eta_text_color : etaTextColor;
    }

    public void setPolylineColor(@ColorRes int polylineColor) {
        this.polylineColor = polylineColor;
    }

    public void setEtaTextColor(@ColorRes int etaTextColor) {
        this.etaTextColor = etaTextColor;
    }

    public void setMarkerIcon(@DrawableRes int markerIcon) {
        this.markerIcon = markerIcon;
    }

    public int getMarkerIcon() {
        return markerIcon == 0 ? R.drawable.ic_agent_marker : markerIcon;
    }

    public void setResMapStyle(@RawRes int resMapStyle) {
        this.resMapStyle = resMapStyle;
    }

    public void setFlightMapStyle(int flightMapStyle) {
        this.flightMapStyle = flightMapStyle;
    }

    public void setPathUpdateTimer(int pathUpdateTimer) {
        this.pathUpdateTimer = pathUpdateTimer;
    }

    /**
     * Returned unchanged: 0 when never set, with no unit or range check in this class.
     */
    public int getPathUpdateTimer() {
        return pathUpdateTimer;
    }

    public int getPickIcon() {
        // Falls back to the marker resource held by TConstants.TaskType.PICK_UP.
        // getAppointmentIcon and getDeliveryIcon do the same with their own task types.
        return pickIcon == 0 ? TConstants.TaskType.PICK_UP.markerResourceId : pickIcon;
    }

    public void setPickIcon(int pickIcon) {
        this.pickIcon = pickIcon;
    }

    public int getAppointmentIcon() {
        return appointmentIcon == 0 ? TConstants.TaskType.APPOINTMENT.markerResourceId : appointmentIcon;
    }

    public int getDeliveryIcon() {
        return deliveryIcon == 0 ? TConstants.TaskType.DELIVERY.markerResourceId : deliveryIcon;
    }

    public void setDeliveryIcon(int deliveryIcon) {
        this.deliveryIcon = deliveryIcon;
    }

    public void setAppointmentIcon(int appointmentIcon) {
        this.appointmentIcon = appointmentIcon;
    }

    public boolean getShowAgentInfo() {
        return showAgentInfo;
    }

    public void setShowAgentInfo(boolean showAgentInfo) {
        this.showAgentInfo = showAgentInfo;
    }

    public void setFlightMapkey(String apiKey) {
        // checkNotNull runs before the assignment, so a failing check leaves the previously stored
        // key in place. setGoogleMapKey follows the same order.
        CommonUtils.checkNotNull(apiKey, "FlightMap must not be null");
        this.flightMapkey = apiKey;
    }

    public void setGoogleMapKey(String apiKey) {
        CommonUtils.checkNotNull(apiKey, "Google must not be null");
        this.googleMapKey = apiKey;
    }

    /**
     * Stores the flag despite its name; the value is read back through getFlightMapBoolean.
     */
    public void isFlightMapBoolean(boolean isFlightMapBoolean) {
        this.isFlightMapBoolean = isFlightMapBoolean;
    }
    public boolean getFlightMapBoolean() {
        return isFlightMapBoolean;
    }

    /**
     * Stores the flag; the value is read back through getLoaderEnabledBoolean.
     */
    public void isLoaderEnabled(boolean isLoaderEnabled) {
        this.isLoaderEnabled = isLoaderEnabled;
    }
    public boolean getLoaderEnabledBoolean() {
        return isLoaderEnabled;
    }

}
