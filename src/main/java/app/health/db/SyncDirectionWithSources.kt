package app.health.db

import androidx.room.DatabaseView
import androidx.room.Embedded
import androidx.room.Relation

/**
 * The inner join drops any SyncDirection without a matching ref row. It yields one row per
 * matching ref.
 */
@DatabaseView("""
    Select * from SyncDirection
    INNER JOIN SyncDirectionDestinationsRef
    ON SyncDirection.syncDirectionType  = SyncDirectionDestinationsRef.syncDirectionType
""")
/**
 * sources holds the SyncDirectionDestinationsRef rows whose syncDirectionType equals the embedded
 * one.
 */
data class SyncDirectionWithSources(
    @Embedded // columns of SyncDirection
    val syncDirection: SyncDirection,

    @Relation(
        parentColumn = "syncDirectionType", // Column in SyncDirection to match
        entityColumn = "syncDirectionType"  // Column in SyncDirectionDestinationsRef to match
    )
    val sources: List<SyncDirectionDestinationsRef>
)
