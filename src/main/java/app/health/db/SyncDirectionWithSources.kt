package app.health.db

import androidx.room.Embedded
import androidx.room.Junction
import androidx.room.Relation

/**
 * sources holds the DataEntity rows joined to the embedded direction through
 * SyncDirectionSourcesRef, matched via syncDirectionType and entityName.
 */
data class SyncDirectionWithSources(
    @Embedded // columns of SyncDirection
    val syncDirection: SyncDirection,

    @Relation(
        parentColumn = "syncDirectionType", // Column in SyncDirection to match
        entity = DataEntity::class,
        entityColumn = "entityName",  // Column in DataEntity to match
        associateBy = Junction(SyncDirectionSourcesRef::class, parentColumn = "syncDirectionType", entityColumn = "entityName")
    )
    val sources: List<DataEntity>
)
