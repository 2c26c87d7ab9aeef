/*
 * Declares the storage contracts for the sync records as bare signatures with no annotations, each
 * interface tied to one record type of this package. Most share one pattern: records go in as a
 * list or vararg, come back whole or by a start and end range, and are removed by one start time
 * or by a range. A few answer only whether a key exists. Nothing here fixes threading or conflict
 * handling; that is left to the implementation paired with each interface.
 */
package app.health.db

/**
 * The DAO interfaces that HSDatabase hands out. Each one lists the methods its Room-generated
 * implementation in this package overrides; the comment on each names that implementation.
 * SyncDao and ArchiveStore are declared with their queries in NutritionRegistrationDao.kt and
 * SyncDirectionDestinationsDao.kt.
 */

/** GarminResyncDaoImpl. */
interface TaskStore {
    fun clear()
    /**
     * Both the day start and the data type name select rows, so one day can hold separate entries
     * for different data types.
     */
    fun query(dayStartTime: Long, dataType: String): List<GarminResyncRegistration>
    fun register(garminResyncRegistration: GarminResyncRegistration)
}

/** HeartPointRegistrationDao. */
interface TagStore {
    fun insertAll(hps: List<HeartPointRegistration>)
    fun deleteById(startTime: Long)
    /**
     * The non-null return type means a range with no match comes back as an empty list.
     */
    fun getRange(startTime: Long, endTime: Long): List<HeartPointRegistration>
}

/** MoveMinuteDao. */
interface RecordDao {
    fun insertAll(mms: List<MoveMinuteRegistration>)
    fun deleteById(startTime: Long)
    fun getInRange(startTime: Long, endTime: Long): List<MoveMinuteRegistration>
}

/** ResyncRegistrationDaoImpl. */
interface ListenerStore {
    /**
     * Returns a list because dayResyncDone is part of the key too, so one day can have more than
     * one row.
     */
    fun getForId(dayStartTime: Long): List<ResyncRegistration>
    fun register(resyncDay: ResyncRegistration)
}

/** RouteDataDao. */
interface BulkWriter {
    fun insertAll(routeDataList: List<RouteData>)
}

/** SleepRegistrationDaoImpl. */
interface FlagStore {
    fun exists(id: String): Boolean
    /**
     * A vararg, so one call can store zero, one or several sleep registrations.
     */
    fun insert(vararg sleepRegistration: SleepRegistration)
    fun deleteById(startTime: Long)
}

/** StepRecordDao_Impl. */
interface RangeDao {
    fun insertAll(vararg stepRecord: StepRecord)
    /**
     * Two ways to remove: every step record between the bounds, or only the one whose timestamp
     * matches.
     */
    fun deleteRange(startTime: Long, endTime: Long)
    fun deleteById(timestamp: Long)
    fun getRange(startTime: Long, endTime: Long): List<StepRecord>
}

/** StravaUpdateDao. */
interface EntryStore {
    fun insert(vararg stravaUpdate: StravaUpdate)
    fun getAll(): Array<StravaUpdate>
    fun delete(vararg stravaUpdate: StravaUpdate)
}

/** UploadRegistrationDao, over SuuntoUploadRegistration. */
interface QueueStore {
    fun deleteById(before: Long)
    fun insert(vararg uploadRegistration: SuuntoUploadRegistration)
    fun update(vararg uploadRegistration: SuuntoUploadRegistration)
    fun getAll(): Array<SuuntoUploadRegistration>
}

/** SyncDirectionDaoImpl. */
interface GroupStore {
    fun getAll(): Array<SyncDirection>
    /**
     * Nullable, so a direction type with no stored row comes back as null.
     */
    fun find(syncDirectionType: String): SyncDirection?
    fun insert(vararg syncDirection: SyncDirection)
}

/** SyncDirectionSourcesDao. */
interface AccountStore {
    fun remove(syncDirectionType: String)
    fun rename(source: String)
    /**
     * Looks up one row by direction type and source name together; null when that pair is not
     * stored.
     */
    fun find(syncDirectionType: String, sourceName: String): SyncDirectionSourcesRef?
    fun insertAll(vararg syncDirectionSourcesRef: SyncDirectionSourcesRef)
    fun findAll(syncDirectionType: String): Array<SyncDirectionSourcesRef>
    fun findByEntity(sourceName: String): Array<SyncDirectionSourcesRef>
    fun listAll(): Array<SyncDirectionSourcesRef>
}

/** SyncDirectionDao2: each direction with its destination entities. */
interface PrefixStore {
    /**
     * Same query shape as SearchDao.search, but each result carries destination entities instead
     * of source entities.
     */
    fun search(syncDirectionType: String): List<SyncDirectionWithDestinations>
}

/** SyncDirectionDao_Impl: each direction with its source entities. */
interface SearchDao {
    fun search(syncDirectionType: String): List<SyncDirectionWithSources>
}

/** MeasureDeduplicator, over WeightDataRecord. */
interface CountedStore {
    fun insertAll(weights: List<WeightDataRecord>)
    fun deleteRange(startTime: Long, endTime: Long)
    fun getAll(): List<WeightDataRecord>
    /**
     * Gives the row count without loading the records.
     */
    fun getCount(): Int
}

/** ActivityIdDao_Impl: activity ids and their route points. */
interface NoteDao {
    fun insert(activityID: String)
    fun addListener(activityIDData: ActivityIDData)
    fun getLocations(activityID: String): List<ActivityWithRouteData>
    fun exists(activityID: String): Boolean
}

/** ActivityRegistrationDaoImpl. */
interface ItemStore {
    fun insert(vararg activityRegistration: ActivityRegistration)
    /**
     * A property rather than a method, so Kotlin callers read it as all and Java callers call
     * getAll().
     */
    val all: List<ActivityRegistration>
    fun exists(id: String): Boolean
    fun deleteById(startTime: Long)
}

/** ActivitySummaryDao. */
interface SessionStore {
    fun insert(activitySummary: ActivitySummary)
    fun getAll(): List<ActivitySummary>
    fun exists(startTime: Long): Boolean
    fun delete(activitySummary: ActivitySummary)
}

/** CorosUploadDao. */
interface ImageStore {
    fun insert(vararg uploadRegistration: CorosUploadRegistration)
    fun getAll(): Array<CorosUploadRegistration>
    fun delete(vararg uploadRegistration: CorosUploadRegistration)
    fun deleteById(activityStartTime: Long)
    fun getCount(): Int
}

/** DataEntityDao. */
interface BatchStore {
    fun insert(vararg dataEntity: DataEntity)
    fun getAllEntries(): Array<DataEntity>
    fun update(vararg dataEntity: DataEntity)
    /**
     * Nullable: null when no entity has that name.
     */
    fun findByName(name: String): DataEntity?
}

/** VirtualActivityDefDao_Impl, over virtua_act_defs; it has no methods. */
interface StorageMarker
