/*
 * Mutable location fix holding a long timestamp and float latitude, longitude, altitude and
 * accuracy, with two text forms for logging. Fields can be filled through the constructors or
 * through the setters afterwards.
 */
package nl.tornebex.healthsync.data;

import android.content.Context;

import androidx.annotation.NonNull;

import java.text.DateFormat;
import java.util.Locale;

@SuppressWarnings({"deprecation", "all"})
public final class LocationData {

    private long start_time;
    private float latitude;
    private float longitude;
    private float altitude;
    private float accuracy;

    public final float getAccuracy() {
        return this.accuracy;
    }
    public final float getAltitude() {
        return this.altitude;
    }

    public final float getLatitude() {
        return this.latitude;
    }

    public final float getLongitude() {
        return this.longitude;
    }

    public final long getStart_time() {
        return this.start_time;
    }

    public final void setAccuracy(float accuracy) {
        this.accuracy = accuracy;
    }

    public final void setAltitude(float altitude) {
        this.altitude = altitude;
    }

    public final void setLatitude(float latitude) {
        this.latitude = latitude;
    }

    public final void setLongitude(float longitude) {
        this.longitude = longitude;
    }

    public final void setStart_time(long start_time) {
        this.start_time = start_time;
    }


    public LocationData(long ts, float lat, float lng, float alt, float acc) {
        this.start_time = ts;
        this.latitude = lat;
        this.longitude=lng;
        this.altitude=alt;
        this.accuracy = acc;
    }

    // Altitude is not given here, so it stays at the float default of 0.
    public LocationData(long ts, float lat, float lng, float acc) {
        this.start_time = ts;
        this.latitude = lat;
        this.longitude=lng;
        this.accuracy = acc;
    }

    // Every field starts at 0 until the setters fill it in.
    public LocationData() {

    }
    @NonNull
    @Override
    public String toString() {
        // Prints start_time as the raw number, unlike the Context overload below.
        return "locdata: at: " + start_time + " lat: " + latitude + " long: "+ longitude + " alt: " + altitude + " acc: " + accuracy;
    }

    @NonNull
    public final String toString(@NonNull Context context) {
        // start_time is passed boxed as a Long, which DateFormat reads as milliseconds since the
        // epoch; it is shown as a short date and time in English, in the device's time zone.
        return "locdata: at: " + DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.ENGLISH).format(start_time)
                + " lat: " + latitude + " long: "+ longitude + " alt: " + altitude + " acc: " + accuracy;
    }

}
