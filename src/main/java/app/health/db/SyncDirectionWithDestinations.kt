package app.health.db

import androidx.room.Embedded
import androidx.room.Junction
import androidx.room.Relation

/**
 * Destinations are BaseDataType rows joined to this direction through
 * SyncDirectionDestinationsRef, matched via syncDirectionType and dataTypeName.
 */
internal data class SyncDirectionWithDestinations(
    @Embedded val syncDirection: SyncDirectionKey,
    @Relation(
        parentColumn = "syncDirectionType",
        entity = BaseDataType::class,
        entityColumn = "syncDirectionType",
        associateBy = Junction(
            value = SyncDirectionDestinationsRef::class,
            parentColumn = "syncDirectionType",
            entityColumn = "dataTypeName",
        )
    )
    val destinations: List<*>
)
