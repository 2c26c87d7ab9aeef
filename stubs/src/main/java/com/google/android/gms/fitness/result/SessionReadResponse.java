/*
 * Stand-in for Google Fit (com.google.android.gms.fitness): the sessions found by a session read, with
 * the data sets of each.
 */
package com.google.android.gms.fitness.result;

import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.Session;

import java.util.Collections;
import java.util.List;

public final class SessionReadResponse {
    private final List<Session> sessions;

    public SessionReadResponse(List<Session> sessions) {
        this.sessions = sessions;
    }

    public List<Session> getSessions() {
        return sessions;
    }

    public List<DataSet> getDataSet(Session session) {
        return Collections.emptyList();
    }
}
