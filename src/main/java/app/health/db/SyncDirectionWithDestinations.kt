package app.health.db

import androidx.room.Embedded
import androidx.room.Junction
import androidx.room.Relation

/**
 * Destinations are DataEntity rows joined to this direction through
 * SyncDirectionDestinationsRef, matched via syncDirectionType and entityName.
 */
data class SyncDirectionWithDestinations(
    @Embedded val syncDirection: SyncDirection,
    @Relation(
        parentColumn = "syncDirectionType",
        entity = DataEntity::class,
        entityColumn = "entityName",
        associateBy = Junction(
            value = SyncDirectionDestinationsRef::class,
            parentColumn = "syncDirectionType",
            entityColumn = "entityName",
        )
    )
    val destinations: List<DataEntity>
)
