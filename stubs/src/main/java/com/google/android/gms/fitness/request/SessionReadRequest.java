/*
 * Stand-in for Google Fit (com.google.android.gms.fitness): a read of the sessions in a time interval.
 */
package com.google.android.gms.fitness.request;

import java.util.concurrent.TimeUnit;

public final class SessionReadRequest {
    private SessionReadRequest() {
    }

    public static final class Builder {
        private long startMillis = -1;
        private long endMillis = -1;

        public Builder() {
        }

        public Builder includeActivitySessions() {
            return this;
        }

        public Builder includeSleepSessions() {
            return this;
        }

        public Builder readSessionsFromAllApps() {
            return this;
        }

        public Builder setTimeInterval(long start, long end, TimeUnit unit) {
            startMillis = unit.toMillis(start);
            endMillis = unit.toMillis(end);
            return this;
        }

        public SessionReadRequest build() {
            if (startMillis < 0 || endMillis < startMillis) {
                throw new IllegalStateException("no valid time interval");
            }
            // The request built here carries neither the interval nor the include flags, both of
            // which Google Fit's request keeps.
            return new SessionReadRequest();
        }
    }
}
