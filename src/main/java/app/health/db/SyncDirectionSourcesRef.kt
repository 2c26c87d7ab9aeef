/*
 * Room entity keyed by the pair of direction type and entity name.
 */
package app.health.db

import androidx.room.Entity

@Entity(primaryKeys = ["syncDirectionType", "entityName"])
data class SyncDirectionSourcesRef(
    val syncDirectionType: String,
    val entityName: String,
)
