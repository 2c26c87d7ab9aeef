/*
 * Records an exercise activity in the local database. It skips ids that are already stored, and
 * otherwise stores the id together with its route points, or the id alone when no route is given.
 */
package nl.tornebex.healthsync

import androidx.health.connect.client.records.ExerciseRoute
import app.health.db.ActivityIDData
import app.health.db.BulkWriter
import app.health.db.NoteDao
import app.health.db.RouteData
import nl.tornebex.healthsync.util.Utilities

internal suspend fun insertActivityCoroutine(
    noteDao: NoteDao,
    activityId: String,
    activity: MainActivity,
    route: ExerciseRoute?,
    bulkWriter: BulkWriter
) {
    // the activity id is stored so the same activity is not inserted twice

    if (noteDao.exists(activityId)) {
        Utilities.logDebug(activity, "hc activity id data already exists for $activityId, skip insert")
    }
    else if (route != null) {
        Utilities.logDebug(activity,"consent from user, process activity with route data, id: $activityId")
        // Each route point becomes one RouteData row owned by activityId, so a route of three
        // points yields three rows, each with its timestamp in epoch milliseconds.
        val routelist = mutableListOf<RouteData>()
        for (routerecord in route.route){
            routelist.add (
                RouteData(
                    ownerIdentifier = activityId,
                    timestamp = routerecord.time.toEpochMilli(),
                    latitude = routerecord.latitude,
                    longitude = routerecord.longitude,
                    altitude = routerecord.altitude?.inMeters  ?: 0.0 // default to zero if not present
                )
            )
        }
        // A route with no points stores nothing, not even the id, so noteDao.exists stays false
        // and a later call can process this activity again.
        if (routelist.size > 0) {
            noteDao.addListener(ActivityIDData(activityId))
            bulkWriter.insertAll(routelist)
            Utilities.logDebug(activity, "stored route data to db for activity with id: $activityId")
        }
    }
    else{
        // no route data: only store the activity id
        noteDao.addListener(ActivityIDData(activityId))
        Utilities.logDebug(activity, "no consent, process activity without route data, id: $activityId")
    }
}
