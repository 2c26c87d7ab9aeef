/*
 * Writes health samples to the Google Fit history of the last signed-in Google account, removes
 * them from it and reads them back, blocking the calling thread on each Fitness task. Sources
 * first get a DataSet from the create functions, whose DataSource carries this app's package name
 * and a stream name per type. They fill it through the add functions and then hand it to one of
 * the insert, update or writer wrappers. Each operation looks up the HistoryClient afresh, so with
 * no signed-in account it does nothing. Insert, delete and read log their failures and return
 * false, nothing or an empty list, while update lets its exceptions through. The one piece of
 * shared state is the weak map that lets hydration builders find their source again when points
 * are added.
 */
package nl.tornebex.healthsync.util

import android.content.Context
import app.health.BloodPressure
import app.health.BloodSugarData
import app.health.BodyComposition
import app.health.DistanceRecord2
import app.health.HeartRateData
import app.health.IntervalRecord
import app.health.MeasurementRecord
import app.health.PointRecord
import app.health.SensorSample
import app.health.SleepSession
import app.health.SleepStage
import app.health.SourcedReading
import app.health.StepRecord
import app.health.TimestampedSample
import app.health.ValueRecord
import app.health.WeightRecord
import app.health.db.HeartPointRegistration
import app.health.db.MoveMinuteRegistration
import com.garmin.fit.Sport
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.fitness.Fitness
import com.google.android.gms.fitness.HistoryClient
import com.google.android.gms.fitness.data.DataPoint
import com.google.android.gms.fitness.data.DataSet
import com.google.android.gms.fitness.data.DataSource
import com.google.android.gms.fitness.data.DataType
import com.google.android.gms.fitness.data.Field
import com.google.android.gms.fitness.data.HealthDataTypes
import com.google.android.gms.fitness.data.HealthFields
import com.google.android.gms.fitness.request.DataDeleteRequest
import com.google.android.gms.fitness.request.DataReadRequest
import com.google.android.gms.fitness.request.DataUpdateRequest
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.File
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.TimeUnit

/**
 * Google Fit as destination and source: the data sets the sources build, and the writers, deletes and
 * reads they call, over the Fitness history of the signed-in Google account. Points written by this app
 * carry its package name, so the deletes and reads of "synced" data only touch those.
 */
object GoogleFitSync {

    /**
     * Maps each hydration DataSet.Builder to the DataSource it was built with, because
     * addVolumePoint receives only the builder. Weak keys let a builder that is no longer used be
     * collected together with its entry. The synchronized wrapper lets several threads register
     * and look up builders.
     */
    private val hydrationSources: MutableMap<DataSet.Builder, DataSource> = Collections.synchronizedMap(WeakHashMap())

    /**
     * Null when no Google account has signed in. Every caller treats that as "skip": insert
     * returns false, read returns an empty list, and delete and update return without doing
     * anything.
     */
    private fun history(context: Context): HistoryClient? =
        GoogleSignIn.getLastSignedInAccount(context)?.let { Fitness.getHistoryClient(context, it) }

    /**
     * Returns at once when the task has already finished, otherwise blocks until it does.
     * Tasks.await refuses to run on the main thread and rethrows a task failure wrapped in
     * ExecutionException; the callers' catch blocks receive both.
     */
    private fun <T> done(task: Task<T>): T = if (task.isComplete) task.result else Tasks.await(task)

    /**
     * One raw source per data type, with "HealthSync - " plus the type's name as its stream name.
     * All points of one type that the app writes therefore share a single stream, whichever
     * function built the set.
     */
    private fun source(context: Context, type: DataType): DataSource =
        DataSource.Builder().setAppPackageName(context.packageName).setDataType(type)
            .setStreamName("HealthSync - ${type.name}").setType(DataSource.TYPE_RAW).build()

    /**
     * A positive span becomes an interval point. When end is at or before start, the point is an
     * instant at start, so a weight taken at time t is passed as (t, t).
     */
    private fun point(set: DataSet, start: Long, end: Long): DataPoint.Builder =
        if (end > start) DataPoint.builder(set.dataSource).setTimeInterval(start, end, TimeUnit.MILLISECONDS)
        else DataPoint.builder(set.dataSource).setTimestamp(start, TimeUnit.MILLISECONDS)

    /**
     * An empty set counts as success without contacting Google Fit, so callers that skipped every
     * zero value still get true.
     */
    private fun insert(context: Context, set: DataSet): Boolean {
        if (set.isEmpty) return true
        return try {
            // No signed-in account makes the insert fail (false), unlike the empty set above.
            val client = history(context) ?: return false
            done(client.insertData(set))
            true
        } catch (e: Exception) {
            // Any exception, including the wrapped task failure from done, is logged with the data
            // type and reported as false rather than thrown.
            Utilities.logMessage(context, "Google Fit insert of ${set.dataType} failed: $e")
            false
        }
    }

    /**
     * Removes the points of every given type in the interval with one request. A missing account
     * or a failure is only logged. Callers that insert afterwards therefore cannot tell whether
     * the old points were really removed, and their new points may add to them.
     */
    private fun delete(context: Context, start: Long, end: Long, vararg types: DataType) {
        try {
            val client = history(context) ?: return
            val request = DataDeleteRequest.Builder().setTimeInterval(start, end, TimeUnit.MILLISECONDS)
            types.forEach { request.addDataType(it) }
            done(client.deleteData(request.build()))
        } catch (e: Exception) {
            Utilities.logMessage(context, "Google Fit delete failed: $e")
        }
    }

    /** This app's points of a type overlapping [start, end]. */
    private fun read(context: Context, type: DataType, start: Long, end: Long): List<DataPoint> {
        return try {
            val client = history(context) ?: return emptyList()
            val request = DataReadRequest.Builder().read(type).setTimeRange(start, end, TimeUnit.MILLISECONDS).build()
            // The read returns every app's points of the type, so only those whose original source
            // has this app's package name are kept.
            done(client.readData(request)).getDataSet(type).dataPoints
                .filter { it.originalDataSource.appPackageName == context.packageName }
        } catch (e: Exception) {
            Utilities.logMessage(context, "Google Fit read of $type failed: $e")
            emptyList()
        }
    }

    /** Start, end and value of the samples the sources hand over. */
    private fun sample(item: Any?): Triple<Long, Long, Float>? = when (item) {
        is HeartRateData -> Triple(item.timestamp, item.endTime, item.bpm.toFloat())
        is StepRecord -> Triple(item.timestamp, item.endTime, item.steps.toFloat())
        is IntervalRecord -> Triple(item.startTime, item.endTime, item.value)
        is SensorSample -> Triple(item.startTime, item.endTime, item.value)
        is SourcedReading -> Triple(item.startTime, item.endTime, item.value)
        is PointRecord -> Triple(item.timestamp, item.endTime, item.value)
        is MeasurementRecord -> Triple(item.timestamp, item.endTime, item.value)
        is ValueRecord -> Triple(item.timestamp, item.endTime, item.value.toFloat())
        is TimestampedSample -> Triple(item.timestamp, item.timestamp, item.value)
        is DistanceRecord2 -> Triple(item.timestamp, item.timestamp, item.distance.toFloat())
        is WeightRecord -> Triple(item.timestamp, item.timestamp, item.weight)
        is BodyComposition -> Triple(item.timestamp, item.timestamp, item.weight)
        else -> null
    }

    /**
     * Builds one set of the given type from a list of mixed sample objects. An item that sample()
     * does not recognise is skipped without notice, and a null list gives an empty set, which
     * insert reports as success. With asInt the value is truncated toward zero for integer fields,
     * so 1234.9 steps are written as 1234.
     */
    private fun writeSamples(context: Context, list: List<*>?, type: DataType, field: Field, asInt: Boolean): Boolean {
        val set = DataSet.create(source(context, type))
        list?.forEach { item ->
            val (start, end, value) = sample(item) ?: return@forEach
            // An item whose end equals its timestamp (weights, distances, timestamped samples)
            // becomes an instant point.
            val builder = point(set, start, end)
            if (asInt) builder.setField(field, value.toInt()) else builder.setField(field, value)
            set.add(builder.build())
        }
        return insert(context, set)
    }

    // ---- data sets and points the sources build ----

    fun createHeartRateDataSet(context: Context): DataSet = DataSet.create(source(context, DataType.TYPE_HEART_RATE_BPM))
    fun createWeightDataSet(context: Context): DataSet = DataSet.create(source(context, DataType.TYPE_WEIGHT))
    fun createBodyFatDataSet(context: Context): DataSet = DataSet.create(source(context, DataType.TYPE_BODY_FAT_PERCENTAGE))
    /**
     * Distance deltas are in meters, matching addDistancePoint.
     */
    fun createDistanceDataSet(context: Context): DataSet = DataSet.create(source(context, DataType.TYPE_DISTANCE_DELTA))
    fun createStepCountDataSet(context: Context): DataSet = DataSet.create(source(context, DataType.TYPE_STEP_COUNT_DELTA))
    /**
     * Another name for the step-count set; both give a TYPE_STEP_COUNT_DELTA set with the same
     * source.
     */
    fun createStepsDataSet(context: Context): DataSet = createStepCountDataSet(context)
    /**
     * Registers the builder's source in hydrationSources so that addVolumePoint can later create
     * points belonging to it.
     */
    fun createHydrationDataSetBuilder(context: Context): DataSet.Builder =
        source(context, DataType.TYPE_HYDRATION).let { s -> DataSet.builder(s).also { hydrationSources[it] = s } }

    /**
     * The beats per minute arrive as Int but are stored in the float BPM field, e.g. 72 becomes
     * 72.0.
     */
    fun addHeartRatePoint(set: DataSet, start: Long, end: Long, bpm: Int) {
        set.add(point(set, start, end).setField(Field.FIELD_BPM, bpm.toFloat()).build())
    }

    /**
     * Weights are instant points at the given time, in kilograms.
     */
    fun addWeightPoint(set: DataSet, time: Long, kg: Float) {
        set.add(point(set, time, time).setField(Field.FIELD_WEIGHT, kg).build())
    }

    /**
     * Used for body fat: an instant point whose percentage field holds the value as given, e.g.
     * 21.5 for 21.5 %.
     */
    fun addPercentagePoint(set: DataSet, time: Long, percentage: Float) {
        set.add(point(set, time, time).setField(Field.FIELD_PERCENTAGE, percentage).build())
    }

    /**
     * Step counts of zero or less are dropped. The set may stay empty, and insert then returns
     * true without writing.
     */
    fun addStepsDataPoint(context: Context, set: DataSet, start: Long, end: Long, steps: Int) {
        if (steps > 0) set.add(point(set, start, end).setField(Field.FIELD_STEPS, steps).build())
    }

    /**
     * Zero or negative distances are dropped like zero steps, so an activity without distance
     * leaves its distance set empty.
     */
    fun addDistancePoint(context: Context, set: DataSet, start: Long, end: Long, meters: Float) {
        if (meters > 0f) set.add(point(set, start, end).setField(Field.FIELD_DISTANCE, meters).build())
    }

    /**
     * Another name for addDistancePoint with the same arguments.
     */
    fun addDistanceDataPoint(context: Context, set: DataSet, start: Long, end: Long, meters: Float) =
        addDistancePoint(context, set, start, end, meters)

    /**
     * Adds an instant volume point in liters at the given time.
     */
    fun addVolumePoint(builder: DataSet.Builder, time: Long, liters: Float) {
        // When the builder was not made by createHydrationDataSetBuilder, or its entry is gone, a
        // source is built on the spot with only the hydration type.
        val source = hydrationSources[builder] ?: DataSource.Builder().setDataType(DataType.TYPE_HYDRATION).build()
        builder.add(DataPoint.builder(source).setTimestamp(time, TimeUnit.MILLISECONDS).setField(Field.FIELD_VOLUME, liters).build())
    }

    /**
     * These four only insert an already filled set; none of them deletes earlier points first.
     */
    fun insertHeartRate(context: Context, set: DataSet) = insert(context, set)
    fun insertWeightToGoogleFit(context: Context, set: DataSet) = insert(context, set)
    fun insertBodyFat(context: Context, set: DataSet) = insert(context, set)
    fun insertWaterToGoogleFit(context: Context, set: DataSet) = insert(context, set)

    /**
     * Only adds a weight point to the set. Nothing reaches Google Fit until the set is inserted.
     */
    fun writeWeight(set: DataSet, time: Long, kg: Float) = addWeightPoint(set, time, kg)

    /** Replaces this app's points in the request's interval, or inserts the data set when there is no request. */
    private fun update(context: Context, request: DataUpdateRequest?, set: DataSet?) {
        // No signed-in account: returns silently. A failing update task is not caught here and
        // reaches the caller.
        val client = history(context) ?: return
        if (request != null) done(client.updateData(request))
        else if (set != null && !set.isEmpty) {
            // Without a request, the update interval runs from the earliest start to the latest
            // end of the set's points. Points 10:00–10:05 and 10:03–10:20 therefore update
            // 10:00–10:20. A null request together with a null or empty set does nothing.
            val start = set.dataPoints.minOf { it.getStartTime(TimeUnit.MILLISECONDS) }
            val end = set.dataPoints.maxOf { it.getEndTime(TimeUnit.MILLISECONDS) }
            done(client.updateData(DataUpdateRequest.Builder().setDataSet(set).setTimeInterval(start, end, TimeUnit.MILLISECONDS).build()))
        }
    }

    /**
     * The three step and distance updaters are all the same call; which data type gets replaced
     * depends only on the request or set passed in.
     */
    fun updateStepsData(context: Context, request: DataUpdateRequest?, set: DataSet?) = update(context, request, set)
    fun updateDistanceData(context: Context, request: DataUpdateRequest?, set: DataSet?) = update(context, request, set)
    fun updateOrInsertSteps(context: Context, request: DataUpdateRequest?, set: DataSet?) = update(context, request, set)

    // ---- writers of sample lists ----

    fun storeHeartRate(context: Context, list: List<*>) = writeSamples(context, list, DataType.TYPE_HEART_RATE_BPM, Field.FIELD_BPM, false)
    /**
     * writeHeartRate and the store functions below all end in writeSamples, so the item types
     * accepted are those known to sample().
     */
    fun writeHeartRate(context: Context, list: List<*>) = storeHeartRate(context, list)
    /**
     * A null list becomes an empty list, which writes nothing and returns true.
     */
    fun writeSleepHeartRate(context: Context, list: List<*>?, sleep: Boolean) = storeHeartRate(context, list ?: emptyList<Any>())
    /**
     * SpO2 goes in as the health oxygen-saturation type, with the value as a float percentage.
     */
    fun storeOsData(context: Context, list: List<*>) =
        writeSamples(context, list, HealthDataTypes.TYPE_OXYGEN_SATURATION, HealthFields.FIELD_OXYGEN_SATURATION, false)
    fun storeDistances(context: Context, list: List<*>) = writeSamples(context, list, DataType.TYPE_DISTANCE_DELTA, Field.FIELD_DISTANCE, false)
    fun storeWeightToGoogleFit(context: Context, list: List<*>) = writeSamples(context, list, DataType.TYPE_WEIGHT, Field.FIELD_WEIGHT, false)

    /**
     * Step samples are written as whole numbers, their float values truncated.
     */
    fun writeSteps(context: Context, list: List<*>, force: Boolean = false) =
        writeSamples(context, list, DataType.TYPE_STEP_COUNT_DELTA, Field.FIELD_STEPS, true)
    /**
     * storeSteps and writeRecords both forward the list to writeSteps.
     */
    fun storeSteps(context: Context, list: List<*>, resetLast: Boolean) = writeSteps(context, list)
    fun writeRecords(context: Context, list: List<*>) = writeSteps(context, list)

    /** One day's steps: this app's steps of that day are replaced by the total; the result is the count written. */
    fun syncDaySteps(context: Context, steps: Int, dayStart: Long, dayEnd: Long, historical: Boolean): Int {
        // The app's step points of the whole day are deleted first, so syncing a day again
        // replaces its total instead of adding to it. This runs even when steps is 0, so a day
        // whose count dropped to 0 is cleared.
        delete(context, dayStart, dayEnd, DataType.TYPE_STEP_COUNT_DELTA)
        val set = createStepCountDataSet(context)
        addStepsDataPoint(context, set, dayStart, dayEnd, steps)
        // 0 when there were no steps or the insert failed. Inserting 5000 steps returns 5000.
        return if (steps > 0 && insert(context, set)) steps else 0
    }

    /** The result is the end of the period written, 0 when nothing was. */
    fun insertSteps(context: Context, steps: Int, start: Long, end: Long, replace: Boolean): Long {
        // Without replace, the new block is added to whatever this app already has in the
        // interval, and the two may overlap.
        if (replace) delete(context, start, end, DataType.TYPE_STEP_COUNT_DELTA)
        val set = createStepCountDataSet(context)
        addStepsDataPoint(context, set, start, end, steps)
        // The caller gets end back, e.g. to continue the next sync from it. Zero steps or a failed
        // insert give 0.
        return if (steps > 0 && insert(context, set)) end else 0L
    }

    /**
     * Each reading is an instant point carrying both systolic and diastolic, in the mmHg that
     * Google Fit's blood-pressure fields use.
     */
    fun insertBloodPressureSamples(context: Context, list: List<BloodPressure>): Boolean {
        val set = DataSet.create(source(context, HealthDataTypes.TYPE_BLOOD_PRESSURE))
        list.forEach {
            set.add(point(set, it.timestamp, it.timestamp).setField(HealthFields.FIELD_BLOOD_PRESSURE_SYSTOLIC, it.systolic)
                .setField(HealthFields.FIELD_BLOOD_PRESSURE_DIASTOLIC, it.diastolic).build())
        }
        return insert(context, set)
    }

    /**
     * The glucose value goes into FIELD_BLOOD_GLUCOSE_LEVEL, which Google Fit keeps in mmol/L, as
     * an instant point.
     */
    fun insertBloodSugarSamples(context: Context, list: List<BloodSugarData>): Boolean {
        val set = DataSet.create(source(context, HealthDataTypes.TYPE_BLOOD_GLUCOSE))
        list.forEach { set.add(point(set, it.timestamp, it.timestamp).setField(HealthFields.FIELD_BLOOD_GLUCOSE_LEVEL, it.glucose).build()) }
        return insert(context, set)
    }

    /**
     * Same as insertBloodSugarSamples.
     */
    fun writeBloodSugarData(context: Context, list: List<BloodSugarData>) = insertBloodSugarSamples(context, list)

    // ---- sleep ----

    /** Google Fit's sleep segment types: 1 awake, 2 sleep, 4 light, 5 deep, 6 REM. */
    private fun sleepType(stage: SleepStage): Int = when (stage.level.lowercase()) {
        "awake", "wake" -> 1
        "light" -> 4
        "deep" -> 5
        "rem" -> 6
        else -> 2
    }

    /**
     * With replace, all of this app's sleep segments in the period are deleted before writing.
     */
    fun insertSleep(context: Context, start: Long, end: Long, stages: List<SleepStage>, replace: Boolean): Boolean {
        if (replace) deleteSleep(context, start, end)
        val set = DataSet.create(source(context, DataType.TYPE_SLEEP_SEGMENT))
        // A period without stages becomes one segment of type 2 (sleep) covering it. With stages,
        // only the stages are written, so time between them has no segment.
        if (stages.isEmpty()) set.add(point(set, start, end).setField(Field.FIELD_SLEEP_SEGMENT_TYPE, 2).build())
        // Each stage keeps its own start and end; a stage with no length becomes an instant point.
        stages.forEach { set.add(point(set, it.startTime, it.endTime).setField(Field.FIELD_SLEEP_SEGMENT_TYPE, sleepType(it)).build()) }
        return insert(context, set)
    }

    /** Writes each period with its stages (when asked for); the result is the number of periods written. */
    fun writeSleep(context: Context, periods: List<SleepSession>, withStages: Boolean, replace: Boolean): Int =
        periods.count { period ->
            val stages = if (withStages) period.sleepStages ?: emptyList() else emptyList()
            // count counts the periods whose insert returned true while still writing every
            // period. Three periods with one failing insert give 2.
            insertSleep(context, period.startTime, period.endTime, stages, replace)
        }

    /**
     * A dry run reports how many periods would be written without touching Google Fit. Otherwise
     * the periods are written with replace on.
     */
    fun syncSleepPeriods(context: Context, periods: List<SleepSession>, withStages: Boolean, dryRun: Boolean, goal: Any?): Long =
        (if (dryRun) periods.size else writeSleep(context, periods, withStages, true)).toLong()

    /** Sleep periods of the Samsung store by their times; the result is the latest end written. */
    /** Periods with the stages read for them; the result is the number of periods written. */
    fun writeSleep(context: Context, periods: List<SleepSession>, stages: List<SleepStage>, replace: Boolean): Int =
        periods.count { period ->
            insertSleep(context, period.startTime, period.endTime, stages.filter { it.startTime >= period.startTime && it.endTime <= period.endTime }, replace)
        }

    /**
     * Writes each period given by starts and ends as one generic sleep segment, replacing the
     * app's earlier segments there. ends must be at least as long as starts.
     */
    fun syncSleepPeriods(context: Context, store: Any?, starts: LongArray, ends: LongArray, uuids: Array<String>,
                         created: LongArray, updated: LongArray): Long {
        var latest = 0L
        for (i in starts.indices) {
            // latest keeps the largest end among successful writes. Ends 100, 300 and 200, all
            // written, give 300; the result is 0 when none succeed.
            if (insertSleep(context, starts[i], ends[i], emptyList(), true)) latest = maxOf(latest, ends[i])
        }
        return latest
    }

    /**
     * Each of these deletes one data type of this app over the interval, with the failure handling
     * of delete.
     */
    fun deleteSleep(context: Context, start: Long, end: Long) = delete(context, start, end, DataType.TYPE_SLEEP_SEGMENT)
    fun deleteSleepSessionsInPeriod(context: Context, start: Long, end: Long) = deleteSleep(context, start, end)
    fun deleteHeartRate(context: Context, start: Long, end: Long) = delete(context, start, end, DataType.TYPE_HEART_RATE_BPM)
    fun deleteSteps(context: Context, start: Long, end: Long) = delete(context, start, end, DataType.TYPE_STEP_COUNT_DELTA)
    fun deleteDistanceFromGoogleFit(context: Context, start: Long, end: Long) = delete(context, start, end, DataType.TYPE_DISTANCE_DELTA)
    /**
     * Removes only activity segments; their steps and distance are separate types that
     * deleteSyncedActivities removes when asked.
     */
    fun deleteSessions(context: Context, start: Long, end: Long) = delete(context, start, end, DataType.TYPE_ACTIVITY_SEGMENT)

    /** Removes the activities in the period, with their steps and distance when asked for. */
    fun deleteSyncedActivities(context: Context?, start: Long, end: Long, steps: Boolean, distance: Boolean) {
        // A null context does nothing, so callers may pass one that can be missing.
        if (context == null) return
        // Segments go first, then steps and distance, each as its own delete request. One failing
        // does not stop the others.
        deleteSessions(context, start, end)
        if (steps) deleteSteps(context, start, end)
        if (distance) deleteDistanceFromGoogleFit(context, start, end)
    }

    /**
     * Same as deleteSyncedActivities, for a context that is never null.
     */
    fun deleteActivities(context: Context, start: Long, end: Long, steps: Boolean, distance: Boolean) =
        deleteSyncedActivities(context, start, end, steps, distance)

    // ---- heart points and move minutes of this app's activities ----

    fun readHeartPoints(context: Context, start: Long, end: Long): List<HeartPointRegistration> =
        read(context, DataType.TYPE_HEART_POINTS, start, end).map {
            // Each point becomes a registration of its start, its end and its intensity field
            // truncated to Int, so 2.7 becomes 2.
            HeartPointRegistration(it.getStartTime(TimeUnit.MILLISECONDS), it.getEndTime(TimeUnit.MILLISECONDS),
                it.getValue(Field.FIELD_INTENSITY).asFloat().toInt())
        }

    fun readMoveMinutes(context: Context, start: Long, end: Long): List<MoveMinuteRegistration> =
        read(context, DataType.TYPE_MOVE_MINUTES, start, end).map {
            // Each point becomes a registration of its start, its end and its duration field, read
            // as Int.
            MoveMinuteRegistration(it.getStartTime(TimeUnit.MILLISECONDS), it.getEndTime(TimeUnit.MILLISECONDS),
                it.getValue(Field.FIELD_DURATION).asInt())
        }

    /**
     * Sum of heartPoint over the list; 0 when it is empty.
     */
    fun countHeartPoints(list: List<HeartPointRegistration>): Int = list.sumOf { it.heartPoint }

    /** The move minutes in the list. */
    fun countMoveMinutes(list: List<MoveMinuteRegistration>): Int = list.sumOf { it.moveMinute }

    /** Adds the heart points Google Fit lacks over [start, end]. */
    fun insertAdditionalHeartPoints(context: Context, count: Int, registration: HeartPointRegistration, start: Long, end: Long): Boolean {
        // Writes count as one heart-points point spanning start to end, or an instant when end is
        // not after start. Nothing is deleted first.
        val set = DataSet.create(source(context, DataType.TYPE_HEART_POINTS))
        set.add(point(set, start, end).setField(Field.FIELD_INTENSITY, count.toFloat()).build())
        return insert(context, set)
    }

    /** Adds the move minutes Google Fit lacks over [start, end]. */
    fun addMoveMinutes(context: Context, count: Int, registration: MoveMinuteRegistration, start: Long, end: Long): Boolean {
        // Writes count as one move-minutes point in the duration field over the interval, or an
        // instant when end is not after start.
        val set = DataSet.create(source(context, DataType.TYPE_MOVE_MINUTES))
        set.add(point(set, start, end).setField(Field.FIELD_DURATION, count).build())
        return insert(context, set)
    }

    // ---- activities ----

    /** An activity: its segment, with its distance, steps and heart rate where given. */
    fun insertActivitySession(context: Context?, activity: String, tag: Any?, start: Long, end: Long, duration: Long,
                              steps: Int, fitFile: File?, distance: Number, avgHeartRate: Number, maxHeartRate: Number,
                              avgSpeed: Number, maxSpeed: Number, liveData: Any?, locationData: Any?): Boolean {
        // A null context writes nothing and reports failure.
        if (context == null) return false
        val segment = DataSet.create(source(context, DataType.TYPE_ACTIVITY_SEGMENT))
        // The activity name is set through setActivityField, which stores it in Fit's activity
        // field for the segment.
        segment.add(point(segment, start, end).setActivityField(Field.FIELD_ACTIVITY, activity).build())
        val distances = createDistanceDataSet(context)
        // Zero distance or zero steps leave their sets empty; inserting an empty set then counts
        // as success.
        addDistancePoint(context, distances, start, end, distance.toFloat())
        val stepSet = createStepCountDataSet(context)
        addStepsDataPoint(context, stepSet, start, end, steps)
        val heartRates = createHeartRateDataSet(context)
        // Only the average heart rate is written, as one point over the whole activity, and only
        // when it is above 0.
        if (avgHeartRate.toInt() > 0) addHeartRatePoint(heartRates, start, end, avgHeartRate.toInt())
        // The inserts run in this order and && stops at the first false. A failed segment writes
        // nothing else, but a failure further on leaves the earlier sets in Google Fit.
        return insert(context, segment) && insert(context, distances) && insert(context, stepSet) && insert(context, heartRates)
    }

    /**
     * The description goes into the tag slot, and the heart rates are 0, so no heart-rate point is
     * written for these activities.
     */
    fun insertActivity(context: Context, activity: String, description: String?, start: Long, end: Long, duration: Long,
                       steps: Int, avgTemperature: Number, maxAltitude: Number, ascent: Number, maxCadence: Number,
                       distance: Number, avgSpeed: Number, liveData: Any?, locationData: Any?) =
        insertActivitySession(context, activity, description, start, end, duration, steps, null, distance, 0, 0, avgSpeed, 0f, liveData, locationData)

    /**
     * With replace, this app's segments, steps and distance in the period are deleted before the
     * session is written.
     */
    fun storeExercise(context: Context, start: Long, end: Long, name: String?, activity: String, fitFile: File?, steps: Int,
                      replace: Boolean, duration: Number, avgHeartRate: Number, maxHeartRate: Number, avgSpeed: Number,
                      maxSpeed: Number, calories: Number, distance: Number): Boolean {
        if (replace) deleteSyncedActivities(context, start, end, true, true)
        return insertActivitySession(context, activity, name, start, end, duration.toLong(), steps, fitFile, distance,
            avgHeartRate, maxHeartRate, avgSpeed, maxSpeed, null, null)
    }

    /** Samsung exercises by index; the result is the latest end written. */
    fun writeExercises(context: Context, count: Int, starts: LongArray, ends: LongArray, types: IntArray, stepCounts: IntArray,
                       countTypes: IntArray, durations: LongArray, meanHeartRates: Any?, maxHeartRates: Any?,
                       calories: FloatArray, distances: FloatArray, meanSpeeds: FloatArray, maxSpeeds: FloatArray,
                       liveData: Any?, locationData: Any?): Long {
        var latest = 0L
        // At most count exercises, and never more than starts has. Every other array must be at
        // least that long.
        for (i in 0 until minOf(count, starts.size)) {
            // The Samsung type code is turned into a FIT sport and sub-sport, and their FIT
            // profile name becomes the Google Fit activity string.
            val sport = FitExporter.sportFromCode(context, types[i])
            if (insertActivitySession(context, FitExporter.getFitProfileName(sport, FitExporter.subSportFromCode(context, types[i])), null, starts[i], ends[i], durations[i],
                    stepCounts[i], null, distances[i], 0, 0, meanSpeeds[i], maxSpeeds[i], null, null)) latest = maxOf(latest, ends[i])
        }
        return latest
    }

    /**
     * Works like writeExercises but skips exercises that end at or before lastStored unless
     * forceClear is set. The result starts from lastStored, so it comes back unchanged when
     * nothing new is written. With lastStored 1000 and ends 900 and 1500, only the second is
     * written and 1500 is returned.
     */
    fun storeExerciseSessions(context: Context, forceClear: Boolean, count: Int, lastStored: Long, starts: LongArray,
                              ends: LongArray, types: IntArray, stepCounts: IntArray, countTypes: IntArray, durations: LongArray,
                              minHeartRates: Any?, meanHeartRates: Any?, maxHeartRates: Any?, calories: FloatArray,
                              distances: FloatArray, meanSpeeds: FloatArray, maxSpeeds: FloatArray, meanCadences: Any?,
                              maxCadences: Any?, meanRpms: Any?, comments: Any?, liveData: Any?, locationData: Any?,
                              deleteSynced: Boolean): Long {
        var latest = lastStored
        for (i in 0 until minOf(count, starts.size)) {
            // The check is on the end time, so an exercise ending exactly at lastStored counts as
            // already stored.
            if (!forceClear && ends[i] <= lastStored) continue
            // With deleteSynced, the app's segments, steps and distance in the exercise's period
            // are removed before it is written again.
            if (deleteSynced) deleteSyncedActivities(context, starts[i], ends[i], true, true)
            val sport = FitExporter.sportFromCode(context, types[i])
            if (insertActivitySession(context, FitExporter.getFitProfileName(sport, FitExporter.subSportFromCode(context, types[i])), null, starts[i], ends[i], durations[i],
                    stepCounts[i], null, distances[i], 0, 0, meanSpeeds[i], maxSpeeds[i], null, null)) latest = maxOf(latest, ends[i])
        }
        return latest
    }

    /** This app's activity segments in the period. */
    fun getSyncedActivities(context: Context, start: Long, end: Long): List<DataPoint> =
        read(context, DataType.TYPE_ACTIVITY_SEGMENT, start, end)

    /**
     * Same as getSyncedActivities.
     */
    fun readActivitySessions(context: Context, start: Long, end: Long): List<DataPoint> = getSyncedActivities(context, start, end)

    /**
     * Keeps segments whose Fit activity name begins with "biking", such as the road or mountain
     * biking variants.
     */
    fun getSyncedBikingActivities(context: Context, start: Long, end: Long): List<DataPoint> =
        getSyncedActivities(context, start, end).filter { it.getValue(Field.FIELD_ACTIVITY).asActivity().startsWith("biking") }

    /** Whether [start, end] overlaps one of the activities (biking ones only when asked for). */
    fun overlapsExcludedActivity(context: Context, start: Long, end: Long, activities: List<DataPoint>, bikingOnly: Boolean): Boolean =
        activities.any {
            // The overlap test is strict, so periods that only touch do not overlap. An activity
            // 10:00–11:00 and a query 11:00–12:00 give false.
            it.getStartTime(TimeUnit.MILLISECONDS) < end && it.getEndTime(TimeUnit.MILLISECONDS) > start &&
                (!bikingOnly || it.getValue(Field.FIELD_ACTIVITY).asActivity().startsWith("biking"))
        }

    /** The total time of the activities, in minutes. */
    fun sumIntervalValues(context: Context, activities: List<DataPoint>): Int =
        (activities.sumOf { it.getEndTime(TimeUnit.MILLISECONDS) - it.getStartTime(TimeUnit.MILLISECONDS) } / 60000L).toInt()

    /** Whether the user's activity filter keeps a workout of this sport name out of Google Fit. */
    fun checkActivityFilter(context: Context, name: String?, duration: Long, distance: Float, hasGps: Boolean): Boolean {
        // The name is matched to a FIT Sport constant after spaces become underscores, ignoring
        // case, so "Cross country skiing" finds CROSS_COUNTRY_SKIING. A null or unknown name gives
        // a null sport.
        val sport = Sport.values().firstOrNull { it.name.equals(name?.replace(' ', '_'), ignoreCase = true) }
        // The decision itself rests with Utilities.isActivityExcluded, which gets no sub-sport
        // here.
        return Utilities.isActivityExcluded(context, sport, null, duration, distance, hasGps)
    }
}
