/*
 * Holds one position fix (latitude, longitude, altitude and accuracy) with its start time, all
 * public and zero unless set.
 */
package nl.tornebex.healthsync.util;

public class LocationData {
    public float latitude = 0.0f;
    public float longitude = 0.0f;
    public float altitude = 0.0f;
    public float accuracy = 0.0f;
    public long start_time = 0;

    public LocationData() {
    }

    /**
     * The text leaves out start_time.
     */
    public String toString() {
        return "lat: " + latitude + " long: " + longitude + " alt: " + altitude + " acc: " + accuracy;
    }

    public LocationData(long start, float lat, float  lon, float alt, float acc) {
        start_time = start;
        latitude = lat;
        longitude = lon;
        altitude = alt;
        accuracy = acc;
    }
}
