/* Stand-in for the DiabetesM add-on API (com.diabetesm.addons.api.dto): DiabetesM's last glucose reading. */
package com.diabetesm.addons.api.dto;

public class Configuration {
    public final long calibrationGlucoseTime;
    public final float calibrationGlucose;

    public Configuration(long calibrationGlucoseTime, float calibrationGlucose) {
        this.calibrationGlucoseTime = calibrationGlucoseTime;
        this.calibrationGlucose = calibrationGlucose;
    }
}
