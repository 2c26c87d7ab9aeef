package app.health.db

import androidx.annotation.NonNull
import androidx.room.Entity

/**
 * Link / association between a [SyncDirection] and an entity.
 * @property entityName name of the linked entity
 * @property syncDirectionType type of synchronization direction
 */
@Entity(primaryKeys = ["syncDirectionType", "entityName"])
data class SyncDirectionDestinationsRef(@NonNull val syncDirectionType: String, @NonNull val entityName: String)
