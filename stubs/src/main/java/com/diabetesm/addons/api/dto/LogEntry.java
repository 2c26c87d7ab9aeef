/* Stand-in for the DiabetesM add-on API (com.diabetesm.addons.api.dto): one log entry, a glucose reading. */
package com.diabetesm.addons.api.dto;

public class LogEntry {
    public long dateTime;
    public float glucose;

    public LogEntry() {
    }
}
